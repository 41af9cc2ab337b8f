/*
 * Wraps a ClipEditPanel and keeps a property listener attached to one current clip. When that clip
 * changes a watched property, the listener pushes it back into the editor. For name and timing
 * properties it also invalidates the media browser's video, audio and clip-list tables. selectClip
 * and selectClipRow both move the listener to a new clip, but only selectClip updates the editor.
 * clean detaches the listener from the current clip.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

public class ClipPropertiesPanel extends JXPanel {

    private static final long serialVersionUID = 320L;
    private static Logger log = Logger.getLogger(ClipPropertiesPanel.class);
    private Clip clip;
    private PropertyChangeListener pcl;
    private ClipEditPanel clipEditPanel;
    private ClipListPropertiesPanel clipListPropertiesPanel;
    private SingleFrameModePanel singleFrameModePanel;
    private final HMPUtility hmp;
    private JPanel core;

    public ClipPropertiesPanel(HMPUtility hmp, ClipList clipList, ClipListPropertiesPanel clipListPropertiesPanel) {
        this.hmp = hmp;
        this.clipListPropertiesPanel = clipListPropertiesPanel;
        // The listener is created before any clip can be set, so setClip never adds a null
        // listener.
        initPropertyChangeListener();
        clipEditPanel = new ClipEditPanel();
        core = new JPanel(new BorderLayout());
        core.add(clipEditPanel, BorderLayout.CENTER);
        setLayout(new BorderLayout());
        add(core, BorderLayout.CENTER);
    }

    /**
     * The listener moves only when the clip identity changes. Passing the same clip again
     * refreshes the editor without adding the listener twice. Passing null detaches it and hands
     * null to the editor.
     */
    private void setClip(Clip clip) {
        log.info("setClip - clip: " + clip);
        Clip prev = this.clip;
        if (prev != clip) {
            if (this.clip != null) {
                this.clip.removePropertyChangeListener(pcl);
            }
        }
        this.clip = clip;
        if (prev != clip) {
            if (this.clip != null) {
                this.clip.addPropertyChangeListener(pcl);
            }
        }
        clipEditPanel.setClip(this.clip);
    }

    public void setFormatFilter(int formatFilter) {
        clipEditPanel.setFormatFilter(formatFilter);
    }

    /**
     * Public twin of setClip with the same steps, so it refreshes the editor even when the clip is
     * unchanged.
     */
    public void selectClip(Clip clip) {
        log.info("selectClip - clip: " + clip);
        Clip prev = this.clip;
        if (prev != clip) {
            if (this.clip != null) {
                this.clip.removePropertyChangeListener(pcl);
            }
        }
        this.clip = clip;
        if (prev != clip) {
            if (this.clip != null) {
                this.clip.addPropertyChangeListener(pcl);
            }
        }
        clipEditPanel.setClip(this.clip);
    }

    /**
     * Moves the listener but leaves the editor alone. The editor keeps its old clip until
     * selectClip is called or a watched property of the new clip fires.
     */
    public void selectClipRow(Clip clip) {
        log.info("selectClipRow - clip: " + clip);
        Clip prev = this.clip;
        if (prev != clip) {
            if (this.clip != null) {
                this.clip.removePropertyChangeListener(pcl);
            }
        }
        this.clip = clip;
        if (prev != clip) {
            if (this.clip != null) {
                this.clip.addPropertyChangeListener(pcl);
            }
        }
    }

    private void initPropertyChangeListener() {
        pcl = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent pce) {

                Object source = pce.getSource();
                if (source instanceof Clip) {
                    Clip clip = (Clip) source;
                    String propertyName = pce.getPropertyName();
                    log.warn("propertyChange - propertyName = " + propertyName);
                    // Changes to essence bodies only refresh the editor. The branch below also
                    // invalidates the three browser tables so their layout is recomputed.
                    if ("videoEssenceBody".equals(propertyName) || "audioEssenceBody".equals(propertyName)) {
                        setClip(clip);
                    } else if ("name".equals(propertyName) || "stop".equals(propertyName) || "start".equals(propertyName) || "bodyLoop".equals(propertyName) || "fadeIn".equals(propertyName)
                            || "fadeOut".equals(propertyName) || "holdFirst".equals(propertyName) || "holdLast".equals(propertyName) || "bodyVJoint".equals(propertyName)) {
                        setClip(clip);
                        hmp.getMediaBrowserPanel().tableVideo.invalidate();
                        hmp.getMediaBrowserPanel().tableAudio.invalidate();
                        hmp.getMediaBrowserPanel().tableClipList.invalidate();
                    }
                }
            }
        };
    }

    /**
     * Detaches the listener from the current clip; the clip field itself is not cleared.
     */
    public void clean() {
        if (clip != null) {
            clip.removePropertyChangeListener(pcl);
        }
        if (singleFrameModePanel != null) {
            singleFrameModePanel.clean();
        }
    }

    public void setSummaryEditable(boolean b) {
        clipEditPanel.setSummaryEditable(b);
    }

}
