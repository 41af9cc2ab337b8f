package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.ClipVideoElement;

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
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ToolTipManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * This component allow the user to set the autoplay, loop count and end behavior properties of the 
 * dragged clip list on specific predefined values.
 * They are called Field1 only, Field2 only and Frame.
 * They are enabled only when
 * <ul>
 * <li> there is only one clip
 * <li> the video body has an accepted format
 * <li> the clip is 1 frame long
 * </ul>
 */
public class SingleFrameModePanel extends JPanel implements ActionListener
{	
	private static final long serialVersionUID = 1L;
	
	private static final Logger	log = Logger.getLogger(SingleFrameModePanel.class);
	private static final Font defaultPlainFont = new Font("Arial", Font.PLAIN, 12);

	/**
	 * Format codes for which the presets can be enabled. Only contains() is used, so the order of
	 * entries does not matter.
	 */
	private static final List<Integer> acceptedFormat = new ArrayList<Integer>();
	static {
		acceptedFormat.add(Integer.valueOf(0));
		acceptedFormat.add(Integer.valueOf(1));
		acceptedFormat.add(Integer.valueOf(3));
		acceptedFormat.add(Integer.valueOf(2));
	}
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
	private static final String NONE_TOOLTIP = "<HTML>The none radio button is selected when the combination<br>of Autoplay, End Behavior and Loop count<br>do not represent a preset.</HTML>";

	private ButtonGroup radioGroup;
	/**
	 * Index order must match presetCommand and the values returned by getCurrentPreset: 0 Field1,
	 * 1 Field2, 2 Frame, 3 None.
	 */
	private JRadioButton[] fieldMode = new JRadioButton[4];
	private String[] presetCommand = {"Field1", "Field2", "Frame", "None"};
	private Clip clip;
	private ClipList clipList;
	private PropertyChangeListener pcl;

	/**
	 * Ctor
	 * Initialize variables. Build components.
	 */
	public SingleFrameModePanel(ClipList clipList)
	{
		log.debug("<init>");
		this.clipList = clipList;
		setLayout(new GridBagLayout());
		setAlignmentX(Component.LEFT_ALIGNMENT);
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		
		initComponents();
		
		gbc.gridy++;
		for (int i=0; i < fieldMode.length; i++ )
		{
			add(fieldMode[i], gbc);
			gbc.gridx++;
		}
		
		setBorder(BorderFactory.createTitledBorder("Still Freeze Mode"));
		// The same listener is registered on the clip list and on the current clip, so a change to
		// either re-evaluates enabling and selection.
		pcl = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				selectFreezeMode();
			}
		};
		this.clipList.addPropertyChangeListener(pcl);
	}

	/**
	 * @one_line build and initialize components
	 */
	private void initComponents() {
		log.debug("initComponents");
		radioGroup = new ButtonGroup();
		fieldMode[0] = new JRadioButton("Field 1 only");
		fieldMode[1] = new JRadioButton("Field 2 only");
		fieldMode[2] = new JRadioButton("Frame");
		fieldMode[3] = new JRadioButton("None");
		// None is never enabled for the user. It is only selected by code, and because it shares
		// the ButtonGroup, selecting it clears the preset buttons.
		fieldMode[3].setEnabled(false);
		fieldMode[3].setToolTipText(NONE_TOOLTIP);
		for (int i = 0; i < fieldMode.length; i++)
		{
			fieldMode[i].setFont(defaultPlainFont);
			fieldMode[i].setActionCommand(presetCommand[i]);
			radioGroup.add(fieldMode[i]);
			fieldMode[i].addActionListener(this);
		}
	}

	/**
	 * handle radio button action
	 * @one_line Performs radio button action
	 * @param event action event
	 */
	public void actionPerformed(ActionEvent event) {
		// Actions are ignored until setClip has been called. Calling setSelected from code does
		// not fire an ActionEvent, so selectFreezeMode does not re-enter applyPreset.
		if (clip != null)
		{
			Object source = event.getSource();
			if (log.isDebugEnabled() && (source instanceof AbstractButton))
			{
				AbstractButton absButton = (AbstractButton)source;
				log.debug("actionPerformed - " + absButton.getText() + " selected="+absButton.isSelected());
			}
			if (source instanceof JRadioButton)
			{
				JRadioButton rb = (JRadioButton) source;
				String command = rb.getActionCommand();
				applyPreset(command);
			}
			else
			{
				log.warn("actionPerformed - Unknown source "+ source);
			}
		}
	}

	/**
	 * calls clipList.commit() if the command is valid
	 * @param command Command to be performed
	 */
	private void applyPreset(String command)
	{
		if (command != null) {
			log.debug("applyPreset - " + command); 
			boolean doCommit= true;
			// Each preset writes fixed values. For example, Field1 sets autoplay on, loop count 1
			// and end behavior 2, and Field2 differs only in end behavior 1.
			if (command.equals(presetCommand[0])) { // field 1
				clipList.setAutoPlay(true);
				clipList.setLoopCount(1);
				clipList.setEndBehavior(2);
			} else if (command.equals(presetCommand[1])) { // field 2
				clipList.setAutoPlay(true);
				clipList.setLoopCount(1);
				clipList.setEndBehavior(1);
			} else if (command.equals(presetCommand[2])) { // frame
				// Frame leaves end behavior unchanged, matching getCurrentPreset, which ignores
				// end behavior when loop count is 0.
				clipList.setAutoPlay(true);
				clipList.setLoopCount(0);
			} else {
				log.warn("applyPreset - received invalid command '"+ command +"'");
				doCommit = false;
			}
			if (doCommit)
			{
				try
				{
					clipList.commit();
				}
				catch (Exception exc)
				{
					// A commit failure is only logged; the user gets no message.
					log.error("applyPreset - Unable to commit clipList");
				}
			}
		}
	}
	
	/**
	 * @one_line Sets active clip
	 * @param clip Clip
	 */
	public void setClip(Clip clip) {
		if (log.isDebugEnabled())
		{
			log.debug("setClip - " + clip);
		}
		// Detach from the previous clip so its changes no longer drive this panel.
		if (this.clip != null)
		{
			this.clip.removePropertyChangeListener(pcl);
		}
		this.clip = clip;
		// The clip must not be null because it is dereferenced here.
		this.clip.addPropertyChangeListener(pcl);
		selectFreezeMode();
	}

	/**
	 * @one_line Sets enabled status of Mode buttons
	 * @param enabled will be set on fieldMode button enabled
	 */
	private void setFieldsEnabled(boolean enabled)
	{
		if (log.isDebugEnabled())
		{
			log.debug("setFieldsEnabled - " + enabled);
		}
		// Stops before the last index, so the None button keeps its permanently disabled state.
		for (int i = 0; i < fieldMode.length-1; i++)
		{
			fieldMode[i].setEnabled(enabled);
		}
	}
	
	/**
	 * @return true if the clip properties matches the criteria for the preset of this panel.
	 * @see SingleFrameModePanel
	 */
	private boolean isModeEnabled()
	{
		if ((clip != null) && (clipList != null)) {
			// Requires exactly one clip; an empty list or two or more clips disables the presets.
			if (clipList.getClips().size() != 1) 
				return false;
			ClipVideoElement cve = clip.getVideoBody();
			int format = cve.getFormat();
			if (!acceptedFormat.contains(format) 
					|| (cve.getOverallDuration(clip.getBodyLoop()) != 1))
			{
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	private void selectFreezeMode()
	{
		boolean isDebugEnabled = log.isDebugEnabled();
		boolean modeEnabled = isModeEnabled();
		if (isDebugEnabled) {
			log.debug("selectFreezeMode - isModeEnabled = " + modeEnabled);
		}
		if (modeEnabled) {
			setToolTip(null);
		} else {
			setToolTip(NOT_ENABLED_TOOLTIP);
			// ToolTipManager is shared, so this 10 second dismiss delay applies to every tooltip
			// in the application.
			ToolTipManager.sharedInstance().setDismissDelay(10000);
		}
		setFieldsEnabled(modeEnabled);
		if (modeEnabled)
		{
			int currentPreset = getCurrentPreset();
			if (isDebugEnabled)
			{
				log.debug("selectFreezeMode - currentPreset = " + currentPreset);
			}
			if (currentPreset >= 0)
			{
				fieldMode[currentPreset].setSelected(true);
			} else {
				fieldMode[3].setSelected(true);
			}
		} else {
			setFieldsEnabled(false);
			fieldMode[3].setSelected(true);
		}
	}
	/**
	 * Sets the tooltip of the preset buttons (not the "None" button).
	 * @param tooltip tooltip text, or null to remove it
	 */
	private void setToolTip(String tooltip) {
		for (int i = 0; i < fieldMode.length-1; i++)
		{
			fieldMode[i].setToolTipText(tooltip);
		}
	}
	/**
	 * @return field1 = 0, field2 = 1, frame = 2, none = -1
	 */
	private int getCurrentPreset()
	{
		// Returns -1 for any combination that is not a preset. For example, autoplay on, loop
		// count 1 and end behavior 3 gives -1, while loop count 0 gives Frame whatever the end
		// behavior is.
		int currentPreset = -1;
		boolean autoPlay = clipList.getAutoPlay() == 1;
		int loopCount = clipList.getLoopCount();
		int endBehavior = clipList.getEndBehavior();
		
		if (autoPlay) {
			if (loopCount == 1) {
				if (endBehavior == 2){
					currentPreset = 0;
				} else if (endBehavior == 1) {
					currentPreset = 1;
				}
			} else if (loopCount == 0) {
				currentPreset = 2;
			}
		}
		return currentPreset; 
	}
	
	/**
	 * Removes listeners
	 */
	public void clean() {
		log.debug("clean");
		// Must be called when the panel is discarded; otherwise the clip list and clip keep a
		// reference to it through pcl.
		clipList.removePropertyChangeListener(pcl);
		if (clip != null)
		{
			clip.removePropertyChangeListener(pcl);
		}
	}
	/**
	 * @one_line Info/debug helper
	 * @param args unused
	 */
	public static void main(String[] args)
	{
		BasicConfigurator.configure();
		JFrame frm = new JFrame();
		SingleFrameModePanel sfmp = new SingleFrameModePanel(new ClipList());
		sfmp.setClip(new Clip(0));
		frm.add(sfmp);
		frm.pack();
		frm.setVisible(true);
	}
}
