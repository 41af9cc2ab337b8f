/*
 * Shows the edit panel for one clip and keeps it in step with that clip's property changes. The
 * three select methods move one shared PropertyChangeListener from the clip held before to the new
 * one, so in the shown code only the current clip reports to this panel. The listener then pushes
 * the clip back into the ClipEditPanel. For most field edits it also invalidates the media
 * browser's three tables. clean() detaches the listener from the held clip.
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
	/**
	 * Built once in the constructor and reused for every clip, so the instance removed is the same
	 * one that was added.
	 */
	private PropertyChangeListener pcl ;
	
	private ClipEditPanel clipEditPanel;
	private ClipListPropertiesPanel clipListPropertiesPanel ;
	private SingleFrameModePanel singleFrameModePanel;

	
	private final HMPUtility hmp;
    
	private JPanel core;
	
	public ClipPropertiesPanel(HMPUtility hmp, ClipList clipList, ClipListPropertiesPanel clpp) {
		this.hmp=hmp;
		this.clipListPropertiesPanel = clpp;
		// The listener has to exist before any select method registers it on a clip.
		initPropertyChangeListener();
		clipEditPanel = new ClipEditPanel(clpp);
		core = new JPanel(new BorderLayout());
		core.add(clipEditPanel, BorderLayout.CENTER);
		
		// layout
		this.setLayout(new BorderLayout());
		this.add(core, BorderLayout.CENTER);
	}

	/**
	 * Both tests compare with the old clip. The first check of clip still sees the old value and
	 * detaches from it; the second sees the new value and attaches. Setting the same clip again,
	 * as the listener does, therefore only refreshes the edit panel and adds no second
	 * registration. Passing null detaches and leaves no clip observed.
	 */
	private void setClip(Clip newClip) {
		log.info("setClip - clip: "+newClip);

		Clip oldClip = clip;

		if (oldClip != newClip && clip != null)
			clip.removePropertyChangeListener(pcl);

		this.clip = newClip;
		
		if (oldClip != newClip && clip != null)
			clip.addPropertyChangeListener(pcl);
		
		clipEditPanel.setClip(newClip);
	}
	
	
	public void setFormatFilter(int type) {
		clipEditPanel.setFormatFilter(type);
	}

	
	/**
	 * Select a clip
	 */
	public void selectClip(final Clip newClip) {
		// Same listener hand-over as setClip, used from outside this class to change the shown
		// clip.
		log.info("selectClip - clip: "+newClip);

		Clip oldClip = clip;

		if (oldClip != newClip && clip != null)
			clip.removePropertyChangeListener(pcl);

		this.clip = newClip;
		
		if (oldClip != newClip && clip != null)
			clip.addPropertyChangeListener(pcl);
		
		clipEditPanel.setClip(newClip);
	}
	
	
	/**
	 * Moves the listener like selectClip but never passes the clip to clipEditPanel, so the edit
	 * panel keeps what it showed before.
	 */
	public void selectClipRow(Clip newClip) {
		log.info("selectClipRow - clip: "+newClip);

		Clip oldClip = clip;

		if (oldClip != newClip && clip != null)
			clip.removePropertyChangeListener(pcl);

		this.clip = newClip;
		
		if (oldClip != newClip && clip != null)
			clip.addPropertyChangeListener(pcl);
		
	}
	

	private void initPropertyChangeListener() {
		pcl = new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				 // catches the change to properties of the current Video Clip
				
				if(evt.getSource() instanceof Clip) {

					Clip clip = (Clip) evt.getSource();
					String propertyName = evt.getPropertyName();

					log.warn("propertyChange - propertyName = "+propertyName);

					// The event source is the clip already held, so setClip only refreshes the
					// edit panel here and the listener stays where it is.
					if ("videoEssenceBody".equals(propertyName) || 
							"audioEssenceBody".equals(propertyName)) {
						setClip(clip);
					}
					else if("name".equals(propertyName) ||
							"stop".equals(propertyName) ||
							"start".equals(propertyName) || 
							"bodyLoop".equals(propertyName) ||
							"fadeIn".equals(propertyName) ||
							"fadeOut".equals(propertyName) ||
							"holdFirst".equals(propertyName) ||
							"holdLast".equals(propertyName) ||
							"bodyVJoint".equals(propertyName)
					) {
						// Edits to the name, the timing and similar fields also invalidate the
						// video, audio and clip-list tables of the media browser, so they lay out
						// again with the new values.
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
	 * Only detaches pcl; the clip field keeps its value.
	 */
	public void clean() {
		if(clip != null)
			clip.removePropertyChangeListener(pcl);
		if (singleFrameModePanel != null)
			singleFrameModePanel.clean();
	}
	
	

	/**
	 * 
	 * @param editable - true to indicate that one can edit the clip file summary.  False if not. 
	 */
	public void setSummaryEditable(boolean editable) {
		clipEditPanel.setSummaryEditable(editable);
	}
}
