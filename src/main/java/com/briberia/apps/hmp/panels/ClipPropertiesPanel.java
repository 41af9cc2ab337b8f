/*
 * Shows the properties of one selected clip in an edit panel and a single-frame-mode panel, and
 * keeps them current by listening to that clip. Selecting a clip moves one shared listener from
 * the previous clip to the new one. An essence-body change reloads both subpanels, while a change
 * to a field shown in the media browser also invalidates its video, audio and clip-list tables.
 * Call clean when the panel is discarded.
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

  /**
   * Clip currently registered with pcl, or null before any selection.
   */
  private Clip clip;
  /**
   * Created once in the constructor, so the same instance can be removed from the old clip and
   * added to the new one.
   */
  private PropertyChangeListener pcl;

  private ClipEditPanel clipEditPanel;
  private ClipListPropertiesPanel clipListPropertiesPanel;
  private SingleFrameModePanel singleFrameModePanel;
  private final HMPUtility hmp;

  private JPanel core;

  public ClipPropertiesPanel(HMPUtility hmp, ClipList clipList,
      ClipListPropertiesPanel clipListPropertiesPanel) {
    this.hmp = hmp;
    this.clipListPropertiesPanel = clipListPropertiesPanel;
    initPropertyChangeListener();
    clipEditPanel = new ClipEditPanel();

    core = new JPanel(new BorderLayout());
    core.add(clipEditPanel, BorderLayout.CENTER);
    singleFrameModePanel = new SingleFrameModePanel(clipList, this.clipListPropertiesPanel);
    core.add(singleFrameModePanel, BorderLayout.SOUTH);

    setLayout(new BorderLayout());
    add(core, BorderLayout.CENTER);
  }

  private void setClip(Clip clip) {
    log.info("setClip - clip: " + clip);

    Clip previousClip = this.clip;

    // this.clip still holds the previous clip here; changing registrations only when the clip
    // really differs keeps a reselected clip from getting pcl added a second time.
    if (previousClip != clip && this.clip != null)
      this.clip.removePropertyChangeListener(pcl);

    this.clip = clip;

    if (previousClip != clip && this.clip != null)
      this.clip.addPropertyChangeListener(pcl);

    clipEditPanel.setClip(clip);
    singleFrameModePanel.setClip(clip);
  }

  public void setFormatFilter(int formatFilter) {
    clipEditPanel.setFormatFilter(formatFilter);
  }

  public void selectClip(Clip clip) {
    log.info("selectClip - clip: " + clip);
    Clip previousClip = this.clip;

    if (previousClip != clip && this.clip != null)
      this.clip.removePropertyChangeListener(pcl);

    this.clip = clip;

    if (previousClip != clip && this.clip != null)
      this.clip.addPropertyChangeListener(pcl);

    clipEditPanel.setClip(clip);
    singleFrameModePanel.setClip(clip);
  }

  /**
   * Moves the listener like selectClip, but the subpanels keep showing what they had until a later
   * property change calls setClip.
   */
  public void selectClipRow(Clip clip) {
    log.info("selectClipRow - clip: " + clip);
    Clip previousClip = this.clip;

    if (previousClip != clip && this.clip != null)
      this.clip.removePropertyChangeListener(pcl);

    this.clip = clip;

    if (previousClip != clip && this.clip != null)
      this.clip.addPropertyChangeListener(pcl);
  }

  private void initPropertyChangeListener() {
    pcl = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof Clip) {
          Clip clip = (Clip) evt.getSource();
          String pName = evt.getPropertyName();
          log.warn("propertyChange - propertyName = " + pName);

          // Events from sources other than a Clip, and property names not listed, are ignored;
          // essence-body changes reload the subpanels without touching the tables.
          if ("videoEssenceBody".equals(pName) || "audioEssenceBody".equals(pName)) {
            setClip(clip);
          } else if ("name".equals(pName) || "stop".equals(pName) || "start".equals(pName)
              || "bodyLoop".equals(pName) || "fadeIn".equals(pName)
              || "fadeOut".equals(pName) || "holdFirst".equals(pName)
              || "holdLast".equals(pName) || "bodyVJoint".equals(pName)) {
            // Clip properties shown in the media browser tables changed
            setClip(clip);
            // invalidate only marks each table's layout as needing validation; it does not repaint
            // by itself.
            hmp.getMediaBrowserPanel().tableVideo.invalidate();
            hmp.getMediaBrowserPanel().tableAudio.invalidate();
            hmp.getMediaBrowserPanel().tableClipList.invalidate();
          }
        }
      }
    };
  }

  /**
   * Detaches pcl from the current clip and delegates to singleFrameModePanel.clean; the clip field
   * itself stays set.
   */
  public void clean() {
    if (clip != null)
      clip.removePropertyChangeListener(pcl);

    if (singleFrameModePanel != null)
      singleFrameModePanel.clean();
  }

  public void setSummaryEditable(boolean b) {
    clipEditPanel.setSummaryEditable(b);
  }

}
