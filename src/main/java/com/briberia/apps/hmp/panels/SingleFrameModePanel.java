/*
 * Shows a titled row of four radio buttons that map a clip list's autoplay, loop count and end
 * behavior onto three still-freeze presets plus a "None" choice that users cannot pick. One
 * listener, pcl, is registered on the clip list and on the current clip, and any change on either
 * re-runs selectFreezeMode. That method enables the three preset buttons only when isModeEnabled
 * holds, then selects the button that matches the list's settings, or "None". Clicking a button
 * does nothing until setClip has supplied a clip; after that applyPreset writes the preset's
 * settings and commits them. clean detaches pcl from both sources.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.ClipVideoElement;
import com.briberia.apps.hmp.data.VideoFormat;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ToolTipManager;

import org.apache.log4j.Logger;

public class SingleFrameModePanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(SingleFrameModePanel.class);
	
	private static final Font defaultPlainFont = new Font("Arial", Font.PLAIN, 12);
	/**
	 * Format codes accepted for the still freeze mode, filled once by the static block;
	 * isModeEnabled checks the video body's format code against this list.
	 */
	private static final List<Integer> acceptedFormat = new ArrayList<Integer>(); 
	private static final String NOT_ENABLED_TOOLTIP =
			"<HTML>" + 
			"The Still Freeze mode is <b>enabled</b> when <b>all</b> these conditions are met:<br>" +
			"&nbsp;- <b>1 clip</b> in the clip list.<br>" +
			"&nbsp;- The video body is <b>interlaced</b>.<br>" +
			"&nbsp;- The clip is <b>1 frame</b> :<br>" +
			"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- Body Frame Marker in/out equals<br>" +
			"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- Body Hold First/Last = 0<br>" +
			"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- Body Play count = 1<br>" +
			"</HTML>";
	
	private static final String NONE_TOOLTIP =
			"<HTML>" + 
			"The none radio button is selected when the combination<br>" +
			"of Autoplay, End Behavior and Loop count<br>" +
			"do not represent a preset." +
			"</HTML>";

	// video format types accepted for the still freeze mode
	static {
		acceptedFormat.add(Integer.valueOf(0));
		acceptedFormat.add(Integer.valueOf(1));
		acceptedFormat.add(Integer.valueOf(3));
		acceptedFormat.add(Integer.valueOf(2));
	}
	
	private ButtonGroup radioGroup;
	private JRadioButton[] fieldMode = new JRadioButton[4];
	/**
	 * Index-aligned with fieldMode: each button's action command is the entry at its own index, so
	 * applyPreset can tell which button was clicked by comparing against these strings.
	 */
	private String[] presetCommand = new String[] {"Field1", "Field2", "Frame", "None"};
	
	private Clip clip;
	private ClipList clipList;
	private PropertyChangeListener pcl;
	private ClipListPropertiesPanel clipListPropertiesPanel;
	
	public SingleFrameModePanel(ClipList clipList, ClipListPropertiesPanel clipListPropertiesPanel) {
		log.debug("<init>");
		this.clipList = clipList;
		this.clipListPropertiesPanel = clipListPropertiesPanel;
		
		this.setLayout(new GridBagLayout());
		this.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.LINE_START;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		
		gc.gridx = 0;
		gc.gridy = 0;
		// Must run before the loop below, because the fieldMode slots stay null until
		// initComponents fills them.
		initComponents();
		
		// The buttons go in row 1, and gridx moves one column per button, so all four sit side by
		// side.
		gc.gridy++;
		for(int i=0; i<fieldMode.length; i++) {
			this.add(fieldMode[i], gc);
			gc.gridx++;
		}
			
		this.setBorder(BorderFactory.createTitledBorder("Still Freeze Mode"));
		
		pcl = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				selectFreezeMode();			
			}
		};
		clipList.addPropertyChangeListener(pcl);
	}

	private void initComponents() {
		log.debug("initComponents");
		radioGroup = new ButtonGroup();
		
		fieldMode[0] = new JRadioButton("Field 1 only");
		fieldMode[1] = new JRadioButton("Field 2 only");
		fieldMode[2] = new JRadioButton("Frame");
		fieldMode[3] = new JRadioButton("None");
		// "None" is never enabled by setFieldsEnabled, which only touches indexes 0 to 2, so only
		// code can select it.
		fieldMode[3].setEnabled(false);
		fieldMode[3].setToolTipText(NONE_TOOLTIP);
		
		for(int i=0;i<fieldMode.length; i++) {
			fieldMode[i].setFont(defaultPlainFont);
			fieldMode[i].setActionCommand(presetCommand[i]);
			radioGroup.add(fieldMode[i]);
			fieldMode[i].addActionListener(this);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Clicks are ignored until setClip has run. Calling setSelected from code does not fire an
		// ActionEvent, so selectFreezeMode cannot loop back into this method.
		if(clip!=null) {

			Object source = e.getSource();
			
			if(log.isDebugEnabled()) {
				if(source instanceof AbstractButton) {
					AbstractButton b = (AbstractButton) source;
					log.debug("actionPerformed - " + b.getText() + " selected=" + b.isSelected());
				}
			}
			
			if (source instanceof JRadioButton) {
				JRadioButton radioButton = (JRadioButton) source;
				applyPreset(radioButton.getActionCommand());
			} else {
				log.warn("actionPerformed - Unknown source " + source);
			}
			
		}
	}
	
	/**
	 * Playback of the temp clip is stopped before the list changes and resumed afterwards. Resume
	 * also runs when the command is unknown and when commit throws, because that exception is
	 * caught and only logged.
	 */
	private void applyPreset(String command) {
		
		if(command!=null) {
			log.debug("applyPreset - " + command);
			
			boolean commit= true;
			
			clipListPropertiesPanel.stopPlayingTempClip();
			
			if(command.equals(presetCommand[0])) {
				clipList.setAutoPlay(true);
				clipList.setLoopCount(1);
				clipList.setEndBehavior(ClipList.END_BEHAVIOR_CUE_FIRST_FRAME);
			} else
			if(command.equals(presetCommand[1])) {
				clipList.setAutoPlay(true);
				clipList.setLoopCount(1);
				clipList.setEndBehavior(ClipList.END_BEHAVIOR_HOLD_LAST_FRAME);
			} else
			if(command.equals(presetCommand[2])) {
				clipList.setAutoPlay(true);
				clipList.setLoopCount(0);
			} else {
				log.warn("applyPreset - received invalid command '" + command + "'");
				commit = false;
			}
			
			if(commit)
				try {
					clipList.commit();
				} catch (Exception e) {
					log.error("applyPreset - Unable to commit clipList");
				}
			
			clipListPropertiesPanel.resumePlayingTempClip();
		}
	}
	
	public void setClip(Clip clip) {
		if(log.isDebugEnabled()) {
			log.debug("setClip - " + clip);
		}
		
		// Moves pcl from the previous clip to the new one, so only the current clip triggers
		// refreshes; the refresh then runs at once so the buttons reflect the new clip.
		if(this.clip!=null) {
			this.clip.removePropertyChangeListener(pcl);
		}
		
		this.clip = clip;
		this.clip.addPropertyChangeListener(pcl);

		selectFreezeMode();
	}
	
	private void setFieldsEnabled(boolean enabled) {
		if(log.isDebugEnabled()) {
			log.debug("setFieldsEnabled - " + enabled);
		}
		for(int i=0; i<3; i++)
			fieldMode[i].setEnabled(enabled);
	}
	
	/**
	 * True only when a clip and a list are set, the list holds exactly one clip, the body's format
	 * code is in acceptedFormat, and the body's overall duration for the clip's body loop equals
	 * 1.
	 */
	private boolean isModeEnabled() {
		if(clip==null || clipList==null) {
			return false;
		} else {
			// must be only one clip in the list !
			if(clipList.getClips().size()!=1)
				return false;
			
			ClipVideoElement vb = clip.getVideoBody();
			VideoFormat fmt = vb.getFormat();
			// 1 frame
			if(!acceptedFormat.contains(fmt.getFormat()) || vb.getOverallDuration(clip.getBodyLoop())!=1) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	private void selectFreezeMode(){
		boolean debug = log.isDebugEnabled();
		
		boolean enabled = isModeEnabled();
		if(debug) {
			log.debug("selectFreezeMode - isModeEnabled = " + enabled);
		}
		
		if(enabled) {
			setToolTip(null);
		} else {
			setToolTip(NOT_ENABLED_TOOLTIP);
			// The shared ToolTipManager is application-wide, so this 10000 ms dismiss delay
			// applies to every tooltip and not only these buttons.
			ToolTipManager.sharedInstance().setDismissDelay(10000);
		}

		setFieldsEnabled(enabled);
		if(enabled) {
			int currentPreset = getCurrentPreset();
			if(debug) {
				log.debug("selectFreezeMode - currentPreset = " + currentPreset);
			}
			if(currentPreset>=0)
				fieldMode[currentPreset].setSelected(true);
			else
				fieldMode[3].setSelected(true);
		}
		else {
			setFieldsEnabled(false);
			fieldMode[3].setSelected(true);
		}
	}
	
	private void setToolTip(String tooltip) {
		for(int i=0;i<3;i++)
			fieldMode[i].setToolTipText(tooltip);
	}

	/**
	 * Returns the fieldMode index matching the list's settings, or -1. For example, autoplay 1
	 * with loop 1 and END_BEHAVIOR_HOLD_LAST_FRAME gives 1 ("Field 2 only"), while autoplay 1 with
	 * loop 2 gives -1, which selectFreezeMode shows as "None".
	 */
	private int getCurrentPreset() {
		int mode =-1;
		boolean autoPlay = clipList.getAutoPlay()==1;
		int loopCount = clipList.getLoopCount();
		int endBehaviour = clipList.getEndBehavior();
		if(autoPlay) {
			if(loopCount==1) {
				if(endBehaviour == ClipList.END_BEHAVIOR_CUE_FIRST_FRAME) {
					mode = 0;
				} else 
				if(endBehaviour == ClipList.END_BEHAVIOR_HOLD_LAST_FRAME) {
					mode = 1;
				}
			} else 
			if(loopCount==0) {
				mode = 2;
			}
		}
		return mode;
	}
	
	public void clean() {
		log.debug("clean");
		clipList.removePropertyChangeListener(pcl);
		clip.removePropertyChangeListener(pcl);
	}
}
