/*
 * Provides a dialog for editing one clip list: summary fields for its ID, name, auto play, end
 * behavior and loop count, a list of its clips with add, delete and reorder buttons, the
 * properties panel of the selected clip, and an advanced trim view. Each summary edit writes to
 * the ClipList and commits it at once. Entering advanced mode copies the selected clip into a
 * temporary clip and clip list under DataManager.TEMP_CLIP_ID, commits them and cues them on the
 * card, so moving the slider jogs the card through the clip's frames. Trim, cut, entering and
 * leaving advanced mode, and slider jogs hold advancedLock, so their card command sequences don't
 * interleave. Closing checks for clips without a fill essence, then removes the dialog's listeners
 * and stops the card.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.FireButtonClickAction;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.JDialogAnimated;
import com.briberia.apps.hmp.JEditableLabel;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.VideoEssenceHelper;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.comm.JogUtility;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipFileMarker;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.ClipVideoElement;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.tools.RegexFormatter;
import com.briberia.apps.hmp.tools.ThreadPool;
import com.briberia.apps.hmp.ui.MyBasicSliderUI;
import com.briberia.apps.hmp.ui.SpinnerTableCellEditor;
import com.briberia.apps.hmp.ui.renderer.JThumbPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

/**
 * The dialog is itself a listener on the selected clip (see propertyChange), so it can refresh the
 * thumbnail and the list entries when that clip changes.
 */
public class ClipListPropertiesPanel extends JDialogAnimated implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(ClipListPropertiesPanel.class);

	private JThumbPanel thumb;
	private ClipList clipList = null;
	private Clip selectedClip = null;
	/**
	 * Slider positions are frame numbers times 100, so value 1234 is frame 12. The field stays
	 * null until an advanced view is built for a clip of more than one frame.
	 */
	private JSlider slider;
	
	private JLabel timeInLabel = new JLabel("");
	private JLabel timeOutLabel = new JLabel("");
	private JLabel currTimeLabel = new JLabel("");
	private final JButton cutButton = new JButton();
	private final JButton trim = new JButton();
	private final JButton minus1 = new JButton();
	private final JButton minus5 = new JButton();
	private final JButton plus1 = new JButton();
	private final JButton plus5 = new JButton();
	private final JButton setIn = new JButton();
	private final JButton goIn = new JButton();
	private final JButton setOut = new JButton();
	private final JButton goOut = new JButton();
	private final JButton playEdit = new JButton();
	private final JButton closebtn;

	/**
	 * Card listener for crop progress and completion; it is registered first in the constructor
	 * and removed in cleanListeners.
	 */
	private PropertyChangeListener pcl; 
	/**
	 * Forwards body loop changes from the selected clip to the temporary clip while in advanced
	 * mode. It is created once and reused, so the same instance can later be removed.
	 */
	private PropertyChangeListener pclClip10k;
	/**
	 * Forwards autoplay, end behavior and loop count changes from the real clip list to the
	 * temporary clip list, and commits the temporary list each time.
	 */
	private PropertyChangeListener pclClipList10k;
	/**
	 * Keeps the summary editors in step when the clip list reports its own autoplay, endBehavior
	 * or loopCount changes.
	 */
	private PropertyChangeListener pclClipListInfo;
	
	/**
	 * In and out marks, in frames, for the advanced view. Because the out mark starts very large,
	 * setTimeIn accepts any value until initStatusTimes loads the clip's real start and stop.
	 */
	private int timeIn=0, timeOut=999999999;
	/**
	 * Set by every in/out change. Play edit re-fetches the temporary clip's file markers only
	 * while this is true, and clears it after a successful commit.
	 */
	private boolean clip10kMarkersDirty = false;
	/**
	 * Plays the same role for the real clip: TRIM re-fetches and commits its file markers only
	 * while this is set.
	 */
	private boolean clipMarkersDirty = false;
	private ClipPropertiesPanel clipPropertiesPanel;
	/**
	 * Center view. It holds nothing in simple mode, and the thumbnail, times, slider and edit
	 * buttons in advanced mode. It is rebuilt, not updated, whenever the clip or the mode changes.
	 */
	private JXPanel videoEditView = new JXPanel();
	/**
	 * True while the advanced trim view is shown; doAdvancedAction is the method that toggles it.
	 */
	private boolean showAdvanced = false;
	/**
	 * Gates the CUT button; it is set once advanced mode has accepted a clip.
	 */
	private boolean enableCrop = false;
	
	private JButton advancedBtn = new JButton();  
	private JButton addButton = new JButton();
	private JButton deleteButton = new JButton();
	private JButton upBtn = new JButton();
	private JButton downBtn = new JButton();
	/**
	 * When true, a mode toggle only revalidates the dialog instead of re-packing it.
	 */
	private boolean quickAdvancedSwitch = false;
	
	private JList list = new JList();
	private ClipList clist10k = null;  // Temporary clip list for play edit / trim operations
	private Clip clip10k = null;       // Temporary clip for play edit / trim operations
	/**
	 * Makes the cleanup in dispose run once, since dispose can be called again after the
	 * invalid-clip check has kept the dialog open.
	 */
	private boolean isDisposed = false;
	
	/**
	 * Every summary editor, so setSummaryEditable can enable or disable them together.
	 */
	private List<JEditableLabel> listJEditableLabel = new ArrayList<JEditableLabel>();

	private final HMPUtility hmp;
	private DataManager dataMgr;
	private JogUtility jogUtility;
	
	/** Indicates we're currently performing the cut operation (and cannot jog) */
	private volatile boolean isInCut = false; 
	/**
	 * Serializes card command sequences. startAdvanced, the worker in stopAdvanced, TRIM, CUT and
	 * each slider jog take this lock, so a jog can't slip between a stop and a cue.
	 */
	private Object advancedLock = new Object();
	
	/**
	 * Creates the panel
	 * 
	 * @param parent frame that owns this panel
	 * @param cl clip list to show parameters for
	 * @param formatFilter format filter passed to the clip properties panel
	 * @throws Exception if the clip list has no first clip
	 */
	public ClipListPropertiesPanel(Frame parent, ClipList cl, int formatFilter) throws Exception {
		super(parent ,"");
		hmp = HMPUtility.getInstance();
		dataMgr = DataManager.getInstance();
		jogUtility = JogUtility.getInstance();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The crop listener is placed on the card before anything else is built.
		initListeners();
		
		clipPropertiesPanel = new ClipPropertiesPanel(hmp, cl, this);
		clipList = cl;
		// The first clip becomes the initial selection; construction fails for a clip list that
		// has no clips.
		selectedClip = clipList.getFirstClip();
		if (selectedClip == null) throw new Exception("Corrupted ClipList");
		
		clipPropertiesPanel.setFormatFilter(formatFilter);
		clipPropertiesPanel.selectClip(selectedClip);
		
		// Built while showAdvanced is still false, so this is an empty placeholder for the center
		// area.
		videoEditView = initVideoEditView();
		videoEditView.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 5));
		add(videoEditView, BorderLayout.CENTER);

		String genName="";
		if (selectedClip != null) {
			genName = selectedClip.toString();
		}
		setTitle("Editing Clip List: " + genName);

		//ClipList name
		final String name = cl.getName();
		JFormattedTextField nameFormattedTextField = null;
		nameFormattedTextField = new JFormattedTextField(
				new RegexFormatter(U.REGEX_WINDOWS_INVALID_FILENAME, true));
		nameFormattedTextField.setText(name);

		// Each JEditableLabel fires a "value" property change when an edit is accepted. This
		// listener stores the new name, updates the title and commits the list.
		final JEditableLabel jName = new JEditableLabel("ClipList Name:", name, new DefaultCellEditor(nameFormattedTextField));
		listJEditableLabel.add(jName);
		jName.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("value")) {
					clipList.setName(evt.getNewValue().toString());
					setTitle("Editing Clip List: " + clipList.toString());
					try {
						clipList.commit();
					} catch (Exception e) {
						log.error("jName.propertyChange", e);
						U.errmsg(ClipListPropertiesPanel.this, "Couldn't update Clip List Description\nPlease try again.");
					}
				}
			}
		});
		jName.setErrorTooltipText("You entered one ore more invalid character * | \\ / : \" < > ?");
		
		//ClipList ID
		final int uid = cl.getUID();
		JTextField idFormattedTextField = null;
		idFormattedTextField = new JEditableLabel.IntTextField(uid, 4);
		
		final JEditableLabel jId = new JEditableLabel("Clip List ID:", uid, new DefaultCellEditor(idFormattedTextField));
		listJEditableLabel.add(jId);
		jId.setFont(new Font("Arial", Font.BOLD, 16));
		jId.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// A non-numeric entry restores the current UID. If another clip list already owns
				// the new ID, the user is asked: a reply of 0 deletes that other list before the
				// UID change, and any other reply restores the label. Entering the list's own ID
				// skips the question.
				if (evt.getPropertyName().equals("value")) {
					final JEditableLabel label = (JEditableLabel) evt.getSource();
					int newValue = -1;
					try {
						newValue = Integer.parseInt(evt.getNewValue().toString());
					} catch (NumberFormatException ne) {
						U.warnmsg(ClipListPropertiesPanel.this, "Error parsing the new ID, please enter a numeric value");
						label.setValue(clipList.getUID());
						return;
					}
					boolean continueChange = true;
					ClipList newClipList = dataMgr.getClipList(newValue);
					if (newClipList!=null && newClipList!=clipList) {
						if (U.ask(ClipListPropertiesPanel.this, 
								"Clip list ID requested (" + newValue + ") exists already, Overwrite?") == 0) {
							
							continueChange = true;
						} else {
							continueChange = false;
							label.setValue(clipList.getUID());
						}
					}

					if (continueChange) {
						try {
							if (newClipList!=null && newClipList!=clipList) {
								dataMgr.deleteClipList(newClipList);
							}
							// The renumbering goes through the data manager, not through the list
							// directly. On failure, the label goes back to the current UID.
							dataMgr.changeClipListUid(clipList.getUID(), newValue);
							
						} catch (Exception e) {
							U.errmsg(ClipListPropertiesPanel.this, "Couldn't change Clip list's UID\n" + e.getMessage());
							label.setValue(clipList.getUID());
						}
					}
				}		
			}
		});
		
		//Auto Play
		final JComboBox cbAutoPlay = new JComboBox();
		cbAutoPlay.insertItemAt("No", 0);
		cbAutoPlay.insertItemAt("Yes", 1);
		// The auto play value is used directly as the combo index, so 0 selects No and 1 selects
		// Yes.
		cbAutoPlay.setSelectedIndex(cl.getAutoPlay());
		
		String autoPlayValue="No";
		// The label shows Yes for any positive value.
		if (cl.getAutoPlay()>0) autoPlayValue="Yes";
		
		final JEditableLabel jautoPlay = new JEditableLabel("Auto Play:", autoPlayValue, new DefaultCellEditor(cbAutoPlay));
		listJEditableLabel.add(jautoPlay);
		jautoPlay.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("value")) {
					// Only the item Yes turns auto play on; any other item turns it off.
					if (evt.getNewValue().equals("Yes")) {
						clipList.setAutoPlay(true);
					} else {
						clipList.setAutoPlay(false);
					}
					try {
						clipList.commit();
					} catch (Exception e) {
						log.error("jAutoPlay.propertyChange", e);
						U.errmsg(ClipListPropertiesPanel.this, "Couldn't update Auto Play parameter on Clip List.\nPlease try again.");
					}
				}
			}
		});

		//End Behavior
		final JComboBox cbEndBehavior = new JComboBox();
		cbEndBehavior.insertItemAt("Black", 0);
		cbEndBehavior.insertItemAt("Hold last frame", 1);
		cbEndBehavior.insertItemAt("Cue first frame", 2);
		// The end behavior value is used directly as the item index, matching the order of the
		// three items above. The pclClipListInfo listener relies on the same mapping.
		cbEndBehavior.setSelectedIndex(cl.getEndBehavior());
		
		String endBehaviorValue = cbEndBehavior.getSelectedItem().toString();
		
		final JEditableLabel jEndBehavior = new JEditableLabel("End Behavior:", endBehaviorValue, new DefaultCellEditor(cbEndBehavior));
		listJEditableLabel.add(jEndBehavior);
		jEndBehavior.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("value")) {
					// Maps the displayed text back to the ClipList constant. Text matching none of
					// the three leaves the value unchanged, but the list is still committed.
					final String value = evt.getNewValue().toString();
					if (value.equals("Black")) {
						clipList.setEndBehavior(ClipList.END_BEHAVIOR_BLACK);
					}else if (value.equals("Hold last frame")) {
						clipList.setEndBehavior(ClipList.END_BEHAVIOR_HOLD_LAST_FRAME);
					} else if (value.equals("Cue first frame")) {
						clipList.setEndBehavior(ClipList.END_BEHAVIOR_CUE_FIRST_FRAME);
					}
					try {
						clipList.commit();
					} catch (Exception e) {
						log.error("jEndBehavior.propertyChange", e);
						U.errmsg(ClipListPropertiesPanel.this, "Couldn't update End Behavior parameter on Clip List.\nPlease try again.");
					}
				}
			}
		});

		//Loop Count
		final JSpinner spinner = new JSpinner(new SpinnerNumberModel(cl.getLoopCount(),0,10000,1));
		spinner.setEditor(new Clip.LoopEditor(spinner, " times", "Continuous Play")); 
		SpinnerTableCellEditor loopCountCellEditor = new SpinnerTableCellEditor(spinner);
		final Integer intValue = cl.getLoopCount();
		
		final JEditableLabel jLoopCount = new JEditableLabel("Loop Count:", intValue, loopCountCellEditor);
		listJEditableLabel.add(jLoopCount);
		jLoopCount.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("value")) {
					final String value = evt.getNewValue().toString();
					// The text Continuous Play maps back to 0; any other text goes through
					// U.getCharDec before it is stored.
					if (value.equals("Continuous Play")) {
						clipList.setLoopCount(0);
					}else {
						clipList.setLoopCount(U.getCharDec(value));
					}
					try {
						clipList.commit();
					} catch (Exception e) {
						log.error("jLoopCount.propertyChange", e);
						U.errmsg(ClipListPropertiesPanel.this, "Couldn't update End Behavior parameter on Clip List.\nPlease try again.");
					}
				}
			}
		});
		
		// Copies changes reported by the clip list itself into the combo boxes and spinner, then
		// has each label re-read its shown value. The listener is removed in cleanListeners.
		pclClipListInfo  = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				String property = evt.getPropertyName();
				if (property.equals("autoplay")) {
					cbAutoPlay.setSelectedIndex((Integer) evt.getNewValue());
					jautoPlay.refreshValue();
				} else if (property.equals("endBehavior")) {
					cbEndBehavior.setSelectedIndex((Integer) evt.getNewValue());
					jEndBehavior.refreshValue();
				} else if (property.equals("loopCount")) {
					spinner.setValue(evt.getNewValue());
					jLoopCount.refreshValue();
				}
			}
		};
		clipList.addPropertyChangeListener(pclClipListInfo);

		//Put ClipList info on the top
		JPanel listPanel = new JPanel();
		listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
		jId.setAlignmentX(LEFT_ALIGNMENT);
		jName.setAlignmentX(LEFT_ALIGNMENT);
		jautoPlay.setAlignmentX(LEFT_ALIGNMENT);
		jEndBehavior.setAlignmentX(LEFT_ALIGNMENT);
		jLoopCount.setAlignmentX(LEFT_ALIGNMENT);
		listPanel.add(jId);
		listPanel.add(jName);
		listPanel.add(jautoPlay);
		listPanel.add(jEndBehavior);
		listPanel.add(jLoopCount);
		listPanel.add(new JLabel(" Clips in List:"));
		
		//Clip panel for Edit, trim etc etc 
		JXPanel clipPanel = new JXPanel();
		clipPanel.setLayout(new BoxLayout(clipPanel, BoxLayout.PAGE_AXIS));
	    clipPanel.setLayout(new BorderLayout());
	    // Toggles between simple and advanced mode; doAdvancedAction flips this button's text and
	    // icon.
	    advancedBtn = new JButton(new AbstractAction("Advanced") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt) {
				doAdvancedAction();
			}
		});
	    advancedBtn.setHorizontalTextPosition( SwingConstants.LEFT );
	    advancedBtn.setVerticalTextPosition( SwingConstants.CENTER );
	    advancedBtn.setIcon(hmp.loadImageResource("images/nextnext.png"));
	    clipPanel.add(advancedBtn, BorderLayout.NORTH);  

	    // Giving the clip properties column equal preferred, minimum and maximum sizes fixes it at
	    // 400 by 560.
	    clipPanel.setPreferredSize(new Dimension(400, 560));
	    clipPanel.setMaximumSize(clipPanel.getPreferredSize());
	    clipPanel.setMinimumSize(clipPanel.getPreferredSize());

	    clipPanel.add(clipPropertiesPanel, BorderLayout.CENTER);
	    
	    //close button
	    JPanel closepanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	    closebtn = new JButton(new AbstractAction("Close") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		});
		//Escape closes the dialog, Enter toggles advanced mode
		ActionMap actionMap = getRootPane().getActionMap();
		actionMap.put("Cancel", new FireButtonClickAction(closebtn)); 
      	getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW). 
       		put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel"); 
      	actionMap.put("Ok", new FireButtonClickAction(advancedBtn)); 
      	getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW). 
       		put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Ok");
	    closepanel.add(closebtn);
	    
	    clipPanel.add(closepanel, BorderLayout.SOUTH);  
	   
	    add(listPanel, BorderLayout.NORTH);
	    add(clipPanel, BorderLayout.EAST);

	    // The dialog listens to the selected clip for thumbnail and name changes; setSelectedClip
	    // moves this registration when the selection changes.
	    if (selectedClip != null) {
	    	selectedClip.addPropertyChangeListener(this);
	    }
	    
	    //Set up the list with its buttons
	    list.setVisibleRowCount(3);
		JPanel southPanelList = new JPanel();
		southPanelList.setLayout(new BorderLayout());
		list.setLayoutOrientation(JList.VERTICAL);

		JScrollPane scrollPaneList = new JScrollPane(list);
		scrollPaneList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPaneList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPaneList.getHorizontalScrollBar().setUnitIncrement(20);
		scrollPaneList.getHorizontalScrollBar().setBlockIncrement(60);

		southPanelList.add(scrollPaneList, BorderLayout.CENTER);
		JPanel centerButtonPanel = new JPanel();
		upBtn.setAction(new AbstractAction("Up") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt) {
				doUpAction();
			}
		});
		downBtn.setAction(new AbstractAction("Down") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt) {
				doDownAction();
			}
		});

		centerButtonPanel. add(upBtn);
		centerButtonPanel.add(downBtn);
		southPanelList.add(centerButtonPanel, BorderLayout.NORTH);

		JPanel addDeletePanel = new JPanel();
		addButton.setAction(new AbstractAction("Add") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt) {
				doAddAction();
			}
		});
		addDeletePanel.add(addButton);

		deleteButton.setAction(new AbstractAction("Del") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt) {
				doDeleteAction();
			}
		});
		addDeletePanel.add(deleteButton);
		southPanelList.add(addDeletePanel, BorderLayout.SOUTH);

		add(southPanelList, BorderLayout.WEST);
		
		// This first fill runs before the selection listener below is added, so selecting index 0
		// here doesn't rebuild the view.
		refreshList();
		//Listen to selection changes in the clip list
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				JList list = (JList) e.getSource();
	        	if (e.getValueIsAdjusting() == false) {
		            int index = list.getSelectedIndex();
		            if (index != -1) {
		            	Clip c = (Clip)list.getModel().getElementAt(index);
		            	Clip clip = dataMgr.getClip(c.getUID());
		            	if (clip==null){
		            		//clip has been deleted since ClipList was loaded
		            		setSelectedClip(c);
		            	} else {
		            		setSelectedClip(clip);
		            	}
		            	if (videoEditView != null) {
		        			remove(videoEditView);
		        			
		        		}
		            	videoEditView = initVideoEditView();	        	
		        		add(videoEditView, BorderLayout.CENTER);
		            	clipPropertiesPanel.disolveIn();
		            	validate();
		            }
	        	}	
	        }
	    });
		
		// pack sizes the dialog around all four regions. Focus then goes to the Advanced button,
		// which Enter also triggers.
		pack();
		advancedBtn.requestFocusInWindow();
	}
	
	/**
	 * Creates the temporary clip lists structure and starts advanced mode
	 * @return true
	 */
	private synchronized boolean startAdvanced() {
		boolean success = true;

		// The temporary list copies the loop count and end behavior. The list and its single clip
		// both use DataManager.TEMP_CLIP_ID.
		clist10k = new ClipList();
		clist10k.setLoopCount(clipList.getLoopCount());
		clist10k.setEndBehavior(clipList.getEndBehavior());
		clist10k.setUID(DataManager.TEMP_CLIP_ID);
		
		clip10k = new Clip(DataManager.TEMP_CLIP_ID);
		//Copy essence and size info from actual clip
		VideoEssence fillEss = selectedClip.getVideoBody().getFillEssence();
		VideoEssence keyEss = selectedClip.getVideoBody().getKeyEssence();
		// A missing fill or key essence is passed on as -1.
		int fillUid = -1;
		int keyUid = -1;
		if (fillEss != null) fillUid = fillEss.getUID();
		if (keyEss != null) keyUid = keyEss.getUID();

		clip10k.setVideoBodyEssence(fillUid, false);
		clip10k.setVideoBodyEssence(keyUid, true);
		clip10k.setAudioBodyEssence(selectedClip.getAudioBodyUID());
		clip10k.setBodyLoop(0); //looping will happen by the clip List

		ClipVideoElement body10k = clip10k.getVideoBody();
		ClipVideoElement body = selectedClip.getVideoBody();
		// Only the start and stop marks are copied from the real body; fades, holds and the video
		// joint are zeroed on the copy.
		body10k.setStart(body.getStart());	
		body10k.setStop(body.getStop());		
		body10k.setFadeIn(0);
		body10k.setFadeOut(0);
		body10k.setHoldFirst(0);
		body10k.setHoldLast(0);
		body10k.setBodyVJoint(0);

		// The forwarding listeners are created on first use and then kept, so stopAdvanced and
		// setSelectedClip can remove the same instances later.
		if (pclClipList10k == null) {
			pclClipList10k = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// Only Integer values are forwarded, and each forwarded change is committed to
					// the temporary list at once.
					if (evt.getNewValue() instanceof Integer) {
						Integer value = (Integer) evt.getNewValue();
						if ("autoplay".equals(evt.getPropertyName())) {
							clist10k.setAutoPlay(value.intValue());
						} else if ("endBehavior".equals(evt.getPropertyName())) {
							clist10k.setEndBehavior(value);
						} else if ("loopCount".equals(evt.getPropertyName())) {
							clist10k.setLoopCount(value);
						}
						try {
							clist10k.commit();
						} catch (Exception e) {
							log.error("pclClipList10k.propertyChange - Unable to commit temporary clip");
						}
					}
				}
			};
		}

		if (pclClip10k == null) {
			pclClip10k = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if ("bodyLoop".equals(evt.getPropertyName())) {
						final Integer value = (Integer) evt.getNewValue();
						if (log.isDebugEnabled()) log.debug("pclClip10k.propertyChange - Updated Body Loop to " + value);
						clip10k.setBodyLoop(value);
					}
				}
			};
		}

		// From here on, the real clip and clip list push their changes into the temporary copies.
		selectedClip.addPropertyChangeListener(pclClip10k);
		clipList.addPropertyChangeListener(pclClipList10k);	
		
		clist10k.addClip(clip10k);
		log.debug("startAdvanced.run - BEGIN");
		
		// While a cut is running the card is left alone: the temporary copies are still committed,
		// but the stop and the cue are skipped.
		synchronized(advancedLock) {
			if (isInCut != true) {
				log.debug("startAdvanced.run - Stopping playback");
				getCard().commandStopAndWait(0);
			}

			try {
				//this is a clip within a new clip list
				//we need to commit that too
				log.debug("startAdvanced.run - Commiting temporary clip");
				// The clip is committed before the list that contains it.
				clip10k.commit();
				clist10k.commit();
		
				if (isInCut != true) {
					log.debug("startAdvanced.run - Cueing temporary clip");
					getCard().commandCueAndWait(0, clist10k.getUID());
				} else {
					log.debug("startAdvanced.run - Not doing anything since we still in CUT");
				}
				log.debug("startAdvanced.run - FINISHED");
			} catch (Exception e) {
				log.error("Unable to commit temporary clip for Advanced Mode");
			}
		}
		
		// The summary fields stay locked while the temporary copies mirror them.
		setSummaryEditable(false);
		return success;
	}
	
	/**
	 * Stops the temporary clip list playback and removes listeners
	 * @return true on success
	 */
	private boolean stopAdvanced() {
		// The card stop runs on a pool thread under advancedLock. It therefore waits for any TRIM
		// or CUT sequence that holds the lock, and the summary fields reopen only after the stop.
		ThreadPool.start(new Runnable() {
			public void run() {
				synchronized(advancedLock) {
					getCard().commandStopAndWait(0);
					setSummaryEditable(true);
				}
			}
		}, "Stop Advanced Mode");
		
		// The listeners are removed at once on the caller's thread, which can be before the stop
		// has run.
		selectedClip.removePropertyChangeListener(pclClip10k);
		clipList.removePropertyChangeListener(pclClipList10k);	
	
		return true;
	}
	
	/**
	 * Enables/disables the summary fields on this screen
	 * @param editable - to enable/disable them
	 * 
	 * Used when starting advanced operation, since all params are inherited
	 * from the main ClipList/Clip
	 */
	private void setSummaryEditable(boolean editable) {
		clipPropertiesPanel.setSummaryEditable(editable);
		for (JEditableLabel label : listJEditableLabel) {
			label.setEnabled(editable);
		}

		upBtn.setEnabled(editable);
		downBtn.setEnabled(editable);
	}
	
	/**
	 * Shows the frame as the selected clip's timecode followed by "(F frame)", for example "(F
	 * 250)" for frame 250. With no selected clip, the label is cleared.
	 */
	private void displayTime(long l, JLabel label){
		String time = "";
		if (selectedClip!=null) time=selectedClip.getDurationInTimecode(l) + " (F " + l + ")";
		label.setText(time);
	}
	
	private void displayTimeIn(long l){
		displayTime(l, timeInLabel);
	}
		
	private void displayTimeOut(long l){
		displayTime(l, timeOutLabel);
	}
	
	private void displayCurrTime(long l){
		displayTime(l, currTimeLabel);
	}
	

	/**
	 * Sets the TimeIn
	 * @param value timein in frames
	 * @return true if time in allowed
	 */
	private boolean setTimeIn(int value){
		// Rejects an in mark that is after the out mark (in 120 with out 100 fails) but allows in
		// equal to out. An unchanged value returns true without marking anything dirty. A new mark
		// goes straight into the temporary clip's body when that clip exists.
		if (value>timeOut) return false;
		if (timeIn == value) return true;  // Nothing to do
		
		clip10kMarkersDirty = true;
		clipMarkersDirty = true;
		timeIn = value;
		if (clip10k!=null) clip10k.getVideoBody().setStart(timeIn);
		displayTimeIn(timeIn);
		return true;
	}
	
	/**
	 * Sets the TimeOut
	 * @param value timeout in frames
	 * @return true if time out allowed
	 */
	private boolean setTimeOut(int value){
		// Mirror of setTimeIn: out 80 with in 100 fails, out equal to in is allowed, and an
		// unchanged value changes nothing.
		if (value < timeIn) return false;
		if (timeOut == value) return true; // Nothing to do

		clip10kMarkersDirty = true;
		clipMarkersDirty = true;
		timeOut = value;
		if (clip10k!=null) clip10k.getVideoBody().setStop(timeOut);
		displayTimeOut(timeOut);
		return true;
	}

	/**
	 * handles the selection of a clip 
	 * @param c - The clip to load properties from
	 */
	private void setSelectedClip(Clip c) {
		// remove old listeners from clip
		if (selectedClip != null) {
			// When leaving a clip, both the dialog listener and the body loop forwarder are
			// detached. In advanced mode, the forwarder is attached to the new clip before that
			// clip becomes selected.
			selectedClip.removePropertyChangeListener(this);
			if (pclClip10k!=null) {
				selectedClip.removePropertyChangeListener(pclClip10k);

				if (showAdvanced == true) {
					c.addPropertyChangeListener(pclClip10k);
				}
			}
		}

		selectedClip = c;
		selectedClip.addPropertyChangeListener(this);
		clipPropertiesPanel.selectClip(selectedClip);

		/*
		 * If in advanced mode, we need to check the essences on the new clip
		 */
		if (showAdvanced==true) {
			// Advanced mode stays on across selections only if the new clip passes checks like
			// those for entering it. Here the fill and key frame counts must be exactly equal, and
			// the audio tolerance is 0.02 seconds.
			boolean invalidClip = false;

			VideoEssence fillEssence = null;
			VideoEssence keyEssence = null;
			AudioEssence audioEssence = null;

			fillEssence = selectedClip.getVideoBody().getFillEssence();
			keyEssence = selectedClip.getVideoBody().getKeyEssence();
			audioEssence = selectedClip.getAudioBodyEssence();

			if (!selectedClip.hasFillEssence()) {
				invalidClip = true;
				U.errmsg(this, "Can't go to Advanced mode: No video essence selected");
			} else {
				if (selectedClip.hasKeyEssence() && fillEssence.getDuration() != keyEssence.getDuration()) {
					invalidClip = true;
					U.errmsg(this, "Can't go to Advanced mode: Fill & Key Essences don't have the same number of frames");
					log.info("Fill frames: " + fillEssence.getDuration() + " key frames: " + keyEssence.getDuration()); 
				}
				if (selectedClip.hasAudioEssence() && 
						(Math.abs(fillEssence.getDurationInSeconds() - audioEssence.getDurationInSeconds()) > 0.02) ) {
					invalidClip = true;
					// tolerance is in seconds
					U.errmsg(this, "Can't go to Advanced mode: Video & Audio Essences don't have the same number of frames");
					log.info("Fill frames: " + fillEssence.getDuration() + " Audio frames: " + audioEssence.getDurationInFrames(fillEssence.getFormat())); 
					log.info("Time difference: " + (fillEssence.getDurationInSeconds() - audioEssence.getDurationInSeconds()) + " seconds"); 
				}
			}
			
			/*
			 * if there's an invalid essence in the clip, leave advanced mode,
			 * do not process the clip!
			 */
			if (invalidClip) {
				// Clicking Advanced runs doAdvancedAction, which, with showAdvanced true, switches
				// back to simple mode.
				advancedBtn.doClick();
			} else {
				/*
				 * Update the video preview layout 
				 */
				if (videoEditView != null) {
					remove(videoEditView);
					videoEditView = initVideoEditView();	        	
					add(videoEditView, BorderLayout.CENTER);

					validate();
				}

				/*
				 * Initialize advanced mode components based on the new clip
				 */
				refreshSlider();
				startAdvanced();
				doGoInAction();
			}

			enableCrop  = true;	
		}

		setTitle("Editing Clip List: " + selectedClip.toString());	
	}
	
	/**
	 * Property change listener on Clip
	 * Listens for change in refresh thumbnail or name
	 * @param evt PropertyChangeEvent
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Only events from the currently selected clip are handled. A finished thumbnail refresh
		// updates the advanced view's image and the list; a name change updates only the list.
		if (evt.getSource() == selectedClip) {
			if ("refreshThumbnailDone".equals(evt.getPropertyName())) {
				setThumbnail(selectedClip);
				refreshList();

			}
			else if ("name".equals(evt.getPropertyName())) {
				refreshList();
			}
		}
	}
	

	/**
	 * Builds a fresh panel on every call; in simple mode it stays empty.
	 */
	private JXPanel initVideoEditView() {
		JXPanel videoEditView = new JXPanel(new BorderLayout());

		if (showAdvanced==true) {
			//add thumbnail data info panel
			thumb = new JThumbPanel(350,263,true);
			thumb.setAlignmentX(Component.CENTER_ALIGNMENT);
			setThumbnail(selectedClip);
			JPanel imagePanel=new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();

			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.ipadx = 10;
			imagePanel.setBackground(Color.black);
			imagePanel.setOpaque(true);
			imagePanel.add(thumb,gbc);
			imagePanel.setPreferredSize(new Dimension(460,390 ));
			imagePanel.setMinimumSize(imagePanel.getPreferredSize());
			videoEditView.add(imagePanel,BorderLayout.CENTER);
			JXPanel controlPanel = new JXPanel(new BorderLayout());
			controlPanel.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));

			// Trimming needs at least two frames; a one-frame clip gets a notice instead of the
			// times, slider and buttons.
			if (selectedClip.getDuration()>1) {
				controlPanel.add(initStatusTimes(), BorderLayout.NORTH);
				controlPanel.add(initSlider(), BorderLayout.CENTER);
				controlPanel.add(initVideoEditButtons(), BorderLayout.SOUTH);
			} else {
				JLabel tooFewFrames = new JLabel("Clip is only 1 frame");
				tooFewFrames.setFont(hmp.defaultBoldFont);
				tooFewFrames.setHorizontalAlignment(JLabel.CENTER);
				controlPanel.add(tooFewFrames, BorderLayout.NORTH);
				controlPanel.add(Box.createVerticalStrut(50), BorderLayout.CENTER);
			}

			videoEditView.add(controlPanel, BorderLayout.SOUTH);
		}

		return videoEditView;
	}
	

	
	/**
	 * Does nothing before an advanced view has created a thumbnail panel. The AFD code is set only
	 * when a fill essence exists, and the audio flag follows whether an audio essence is attached.
	 */
	private void setThumbnail(Clip c) {
		if (thumb!=null) {
			thumb.setThumb(c.getThumbnail().getImage());
			
			if (c.getVideoBody().getFillEssence()!=null) {
				thumb.setAFD(c.getVideoBody().getFillEssence().getAfdCode());
			}
			thumb.setHasAudio(c.getAudioBodyEssence()!=null);
		}
	}

	/**
	 * Each button's Action is replaced on every build, because the button fields are final and
	 * outlive the rebuilt views.
	 */
	private JXPanel initVideoEditButtons(){
		JXPanel playPanel;
		JXPanel videoEditButtons = new JXPanel(new GridLayout(1,4,2,2));
		JXPanel inButtons = new JXPanel(new GridLayout(2,2,5,2));
		playPanel =  new JXPanel(new GridLayout(1,1,5,2));
		JXPanel outButtons = new JXPanel(new GridLayout(2,2,5,2));
		JXPanel trimCutPanel = new JXPanel(new BorderLayout());
		
		// The seek buttons move in slider units: 500 is 5 frames and 100 is one frame. The
		// slider's change listener then displays the new frame and jogs the card to it.
		minus5.setAction(new AbstractAction("-5") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt) {
				slider.setValue(slider.getValue()-500);	
			}
		});

		minus1.setAction(new AbstractAction("-1") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt) {
				slider.setValue(slider.getValue()-100);	
			}
		});

		goIn.setAction(new AbstractAction("Go IN") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt) {
				//go To in point
				doGoInAction();
			}
		});

		setIn.setAction(new AbstractAction("Set IN") {
			private static final long serialVersionUID = 1L;
			// The slider value divided by 100 gives the frame; for example, 4560 becomes frame 45.
			// On success, the slider's in marker is set to the exact slider value so it is drawn
			// there.
			public void actionPerformed(ActionEvent evt) {
				//set Timein
				if (setTimeIn(slider.getValue()/100)) {
					((MyBoundedRangeModel)slider.getModel()).setInnerValue1(slider.getValue());
					slider.repaint();
				} else {
					U.warnmsg(ClipListPropertiesPanel.this, "The Set-In position must be less or equal to the Set-Out position");
				}
			}
		});

		plus1.setAction(new AbstractAction("+1") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt) {
				slider.setValue(slider.getValue()+100);	
			}
		});

		plus5.setAction(new AbstractAction("+5") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt) {
				slider.setValue(slider.getValue()+500);	
			}
		});


		setOut.setAction(new AbstractAction("Set OUT") {
			private static final long serialVersionUID = 1L;
			// The out mark is taken the same way as Set IN, from the slider value divided by 100.
			// On success, the second marker moves to the slider position.
			public void actionPerformed(ActionEvent evt) {
				//set Timeout
				if (setTimeOut(slider.getValue()/100)) {
					((MyBoundedRangeModel)slider.getModel()).setInnerValue2(slider.getValue());
					slider.repaint();
				} else {
					U.warnmsg(ClipListPropertiesPanel.this, "The Set-Out position must be greater or equal to the Set-In position");
				}
			}
		});

		goOut.setAction(new AbstractAction("Go OUT") {
			private static final long serialVersionUID = 1L;
			// Jumps to the stored out marker; the value change then displays that frame and jogs
			// the card to it, as any slider move does.
			public void actionPerformed(ActionEvent evt) {
				//go To out point
				MyBoundedRangeModel model = (MyBoundedRangeModel)slider.getModel();
				slider.setValue(model.getInnerValue2());	
			}
		});
		
		// Whenever the shared throbber image changes, each of these listeners repaints its button,
		// which animates the icon on whichever button shows it. dispose removes them.
		ImageManager.smallThrobber2.addImageListener(trimThrobberListener);
		ImageManager.smallThrobber2.addImageListener(cutThrobberListener);
		ImageManager.smallThrobber2.addImageListener(playEditThrobberListener);
		
		trim.setAction(new AbstractAction("TRIM") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt) {
				doTrimAction();
			}
		});
	
		cutButton.setAction(new AbstractAction("CUT") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt) {
				doCutAction();
			}
		});
		// CUT starts enabled only once advanced mode has validated a clip.
		cutButton.setEnabled(enableCrop);
	

		playEdit.setAction(new AbstractAction("Play Edit") {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent evt) {
				doPlayEditAction();
			}
		});

		inButtons.add(minus5);
		inButtons.add(minus1);
		inButtons.add(goIn);
		inButtons.add(setIn);
		
		outButtons.add(plus1);
		outButtons.add(plus5);
		outButtons.add(setOut);
		outButtons.add(goOut);
		
		trimCutPanel.add(trim, BorderLayout.WEST);
		trimCutPanel.add(cutButton, BorderLayout.CENTER);
		
		playPanel.add(playEdit);

		videoEditButtons.add(inButtons);
		videoEditButtons.add(playPanel);
		videoEditButtons.add(outButtons);
		videoEditButtons.add(trimCutPanel);	
		return videoEditButtons;
	}
	

	/**
	 * Locks every control that could move the slider, change the marks, close the dialog or switch
	 * mode while a card operation runs. CUT stays off unless enableCrop is set. Play Edit is left
	 * alone, so it can still be clicked to stop playback.
	 */
	private void enableSeekButtons(boolean state){
		minus5.setEnabled(state);
		minus1.setEnabled(state);
		plus1.setEnabled(state);
		plus5.setEnabled(state);
		goIn.setEnabled(state);
		goOut.setEnabled(state);
		setIn.setEnabled(state);
    	setOut.setEnabled(state);
		trim.setEnabled(state);
		cutButton.setEnabled(state && enableCrop);
		slider.setEnabled(state);
		closebtn.setEnabled(state);

		advancedBtn.setEnabled(state);
	}
	
	/**
	 * Used by trim and cut, which also lock Play Edit.
	 */
	private void enableAllSeekButtons(boolean state) {
		enableSeekButtons(state);
		playEdit.setEnabled(state);		
	}
	
	private JXPanel initStatusTimes(){
		JXPanel timePanel = new JXPanel(new BorderLayout());
		timePanel.add(timeInLabel, BorderLayout.WEST);
		timePanel.add(currTimeLabel, BorderLayout.CENTER);
		timePanel.add(timeOutLabel, BorderLayout.EAST);
		currTimeLabel.setHorizontalAlignment(JLabel.CENTER);
		
		//store TimeIn and TimeOut
		timeIn = selectedClip.getVideoBody().getStart();
		timeOut = selectedClip.getVideoBody().getStop();
		displayTimeIn(timeIn);
		displayTimeOut(timeOut);
		displayCurrTime(0);
		return timePanel;
	}

	private JXPanel initSlider(){
		JXPanel sliderPanel = new JXPanel(new BorderLayout());
		slider = new JSlider();
		refreshSlider();
		slider.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent arg0) {
				// Shows the frame (slider value / 100). Unless a cut is in progress, it also jogs
				// the card to that frame while holding advancedLock, so the jog waits for any
				// running trim, cut or mode change.
				displayCurrTime(slider.getValue()/100);
				if (!isInCut) {
					synchronized(advancedLock) {
						jogUtility.jog(slider.getValue()/100);
					}
				}
			}
		});
		slider.setOpaque(true);
		slider.setValue(0);	
		sliderPanel.add(slider, BorderLayout.NORTH);
		return sliderPanel;
	}

	private void refreshSlider() {
		try {				
			if (slider != null) {
				//we need to use our inherited UI class for sliders
				if (!(slider.getUI() instanceof MyBasicSliderUI)){
					slider.setUI(new MyBasicSliderUI(slider));
				}
				
				// The range ends at the last frame times 100: an essence of 250 frames gives
				// 24900. A zero-length essence would give -100, which is replaced by 100.
				int maxDuration = (selectedClip.getVideoBody().getEssenceDuration() * 100)-100;
				if (maxDuration<0) maxDuration = 100;
				/* relative coordinates are used in the slider between 0 and maximum */
				MyBoundedRangeModel model = new MyBoundedRangeModel(0,0,maxDuration, selectedClip.getVideoBody().getStart()*100, selectedClip.getVideoBody().getStop()*100);

				
				// The model is created with 0 as its minimum and initial value and maxDuration as
				// its maximum. The clip's start and stop, times 100, become the inner in and out
				// markers.
				slider.setModel(model);
				//have 10 ticks
				//normally this would be 1/10 * length of vid but have a *100 added too
				int step = maxDuration/10;
				slider.setMinorTickSpacing(step/10);
				slider.setMajorTickSpacing(step);
				slider.setPaintTicks(true);
				// Labels sit at the start, the middle and the end. The end text is the duration up
				// to the clip's last frame index, and the middle text is half of that.
				Hashtable labelTable = new Hashtable();
				labelTable.put(new Integer( 0 ), new JLabel("00:00:00.0") );
				labelTable.put(new Integer( maxDuration/2 ), 
						new JLabel(Clip.getSecondsInString(selectedClip.getDurationInSeconds(selectedClip.getDuration()-1)/2.0)) );
				labelTable.put(new Integer( maxDuration), 
						new JLabel(Clip.getSecondsInString(selectedClip.getDurationInSeconds(selectedClip.getDuration()-1))) );
				slider.setLabelTable( labelTable );
				slider.setPaintLabels(true);
				slider.repaint();
			}
		} catch (Exception e) {
			log.error("refreshSlider - Exception while refreshing slider", e);
		}

	}
	
	private void initListeners() {
		pcl  = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Progress below 100 replaces the CUT text with a percentage, such as 42%. At 100
				// the text is left as it is until cropDone arrives.
				if ("cropProgress".equals(evt.getPropertyName())) {
					final Integer value= (Integer) evt.getNewValue();
					if (value<100) cutButton.setText(value.toString() + "%");
				} else if ("cropDone".equals(evt.getPropertyName())) {
					cutButton.setIcon(null);
					cutButton.setText("CUT");	
					enableAllSeekButtons(true);

					int error = (Integer) evt.getNewValue();
					if (error != 0) {
						U.errmsg(ClipListPropertiesPanel.this,"Failed to perform crop, error code: "+error);
					}
					
					try {
					//if we are here, we should try refreshing data
					Clip tempClip = dataMgr.reloadClip(selectedClip.getUID());
					setSelectedClip(tempClip);
					refreshList();
					setTimeIn(selectedClip.getVideoBody().getStart());
					setTimeOut(selectedClip.getVideoBody().getStop());
					getCard().commandCueAndWait(0, clist10k.getUID());
					} catch (Exception e) {
						log.error("Crop Done - Exception reloading clip after crop",e);
						U.errmsg(ClipListPropertiesPanel.this, "Error reloading clip after crop.\nParameters may not be accurate until 'Refresh All' is called.");
					}
					isInCut = false;

					
				}
			}
		};
		// Registered on the card current at construction; cleanListeners removes it from whatever
		// card getCard returns at that point.
		getCard().addPropertyChangeListener(pcl);
	}
	
	/**
	 * Detaches everything this dialog attached to the card, the selected clip and the clip list.
	 * Each removal is guarded, so this works whether or not advanced mode was ever entered.
	 */
	private void cleanListeners() {
		if (pcl!=null) {
			getCard().removePropertyChangeListener(pcl);
			pcl = null;
		}
		if (selectedClip!=null) {
			if (pclClip10k!=null) selectedClip.removePropertyChangeListener(pclClip10k);
			selectedClip.removePropertyChangeListener(this);
		}
		if (pclClipList10k!=null && clipList!=null) {
			clipList.removePropertyChangeListener(pclClipList10k);
		}
		if (pclClipListInfo!=null && clipList!=null) {
			clipList.removePropertyChangeListener(pclClipListInfo);
		}
	}
	
    /**
     * The throbber and the control lock are applied on the calling thread; the card work runs on a
     * pool thread.
     */
    private void doTrimAction() {
 		try {
			trim.setIcon(ImageManager.smallThrobber2);
			enableAllSeekButtons(false);
			
			ThreadPool.start(new Runnable() {
				
				public void run() {
					log.debug("TRIM.run - BEGIN - Waiting for advanced to complete");
					//we want to do this in the background so there's NO chance we are
					//in the middle of trimming AND doing commands on the card
					synchronized(advancedLock) {
						log.debug("TRIM.run - Advanced mode is completed, starting trim procedure");
						// The marks are applied to the real clip only here. Until TRIM runs,
						// moving the slider and setting marks change only the temporary clip.
						selectedClip.getVideoBody().setStart(timeIn);
						selectedClip.getVideoBody().setStop(timeOut);
						selectedClip.getVideoBody().updateValuesOnDurationChange();

						log.debug("TRIM.run - Stopping card");
						// The card is stopped before the clip is committed.
						getCard().commandStopAndWait(0);
						
						try {
							log.debug("TRIM.run - FTP commit of clip to adjust timein/timeout");
							selectedClip.commit();
						} catch (Exception e) {
							log.error("Error Committing clip " + selectedClip.getUID(), e);
						}
	
						// Changing the marks changes the clip's file markers, which are read back
						// from the card. They are accepted only if they carry this clip's UID, and
						// the dirty flag is cleared only after they are committed.
						if (clipMarkersDirty) {
							//now, because we've changed timein/out, the clip file markers need to be updated
							log.debug("TRIM.run - Retrieve file markers");
							ClipFileMarker cfm = getCard().commandGetFileMarkersForClipAndWait(selectedClip.getUID());
							
							if (cfm != null && cfm.getUid() == selectedClip.getUID()) {
								selectedClip.setFileMarkers(cfm);
								
								try {
									log.debug("TRIM.run - FTP commit of clip to adjust file markers");
									selectedClip.commit();
									clipMarkersDirty = false;
								} catch (Exception e) {
									log.error("Error committing clip " + selectedClip.getUID(), e);
								}
							} else {
								log.error("doTrimAction - Failed to retrieve file markers");
							}
						}

						// Cues the temporary clip again; its UID is the TEMP_CLIP_ID shared with
						// the temporary list. The card is then jogged back to the slider position
						// and the controls come back.
						log.debug("TRIM.run - Cueing clip");
						getCard().commandCueAndWait(0, clip10k.getUID());
						log.debug("TRIM.run - Jog to last position");
						jogUtility.jogAndWait(slider.getValue()/100);
						trim.setIcon(null);
						enableAllSeekButtons(true);
						log.debug("TRIM.run - FINISHED");
					}
				}
			}, "TRIM Thread");
	 	
		} catch (Exception e1) {
			// Only failures while scheduling the work end up here; errors in the pool thread are
			// logged there.
			log.error("trim.actionPerformed - Exception in TRIM", e1);
		}
	 	
    }

	private ImageCache.ImageListener trimThrobberListener = new ImageCache.ImageListener() {

		public void imageChanged(ImageCache.SmartImage changedImage) {
			if (trim==null) return;
			trim.repaint(); //Note should only repaint the SMALL rectangle where throbber is!
		}

	};

	private ImageCache.ImageListener cutThrobberListener = new ImageCache.ImageListener() {

		public void imageChanged(ImageCache.SmartImage changedImage) {
			if (cutButton==null) return;
			cutButton.repaint(); //Note should only repaint the SMALL rectangle where throbber is!
		}

	};

	private ImageCache.ImageListener playEditThrobberListener = new ImageCache.ImageListener() {

		public void imageChanged(ImageCache.SmartImage changedImage) {
			if (playEdit==null) return;
			playEdit.repaint(); //Note should only repaint the SMALL rectangle where throbber is!
		}
	};
	
	/**
	 * Cuts the fill essence to the in/out points marked on the slider
	 */
	private void doCutAction() {
		try {
			// The text is exactly CUT only when idle; during a cut it shows progress, so further
			// clicks return here.
			if (!cutButton.getText().equals("CUT")) {
				return; //we are already cutting, don't let another operation begin
			}

			final MyBoundedRangeModel model = (MyBoundedRangeModel)slider.getModel();
			// The cut range comes from the slider markers in frames; for example, inner value
			// 12300 is frame 123.
			final int timein  = model.getInnerValue1()/100;
			final int timeout = model.getInnerValue2()/100;
			String title = "Cutting Video Essence";
			
			final ClipVideoElement body = selectedClip.getVideoBody();
			VideoEssence fillEssence = body.getFillEssence();
			if (fillEssence==null) { 
				return;
			}
			// The confirmation depends on how many clips reference the fill essence: more than one
			// gets a list of the affected clip lists and clips, and exactly one gets a short
			// warning.
			int referCount = VideoEssenceHelper.getReferencedClipsSize(fillEssence.getUID());
			if (referCount > 0) {
				// This essence is referenced by at least one clip
				// Display warning message
				if (referCount>1) {
					String message = "";
					List<ClipList> clipListsAffected = new ArrayList<ClipList>();
					int nbClipAffected = 0, nbClipListAffected = 0;
					// Counts the other clips, skipping the temporary clip and this one, and
					// collects each distinct owning clip list.
					for (Clip otherClip : fillEssence.getClips()) {
						if (otherClip.getUID()==DataManager.TEMP_CLIP_ID || otherClip.getUID()==selectedClip.getUID()) continue; 
							nbClipAffected++;
							if (!clipListsAffected.contains(otherClip.clipListOwner)) { 
								nbClipListAffected++;
								clipListsAffected.add(otherClip.clipListOwner);
							}
						} 

					StringBuilder str = new StringBuilder();
					int clipCount = 0;
					int nbCliplistsReferencingWithinList = 0;
					int maxDisplayed=10;  // at most this many clips are listed
					// Lists clip lists and their clips until ten clips have been shown. For
					// example, with 14 other clips, 10 are listed and the note adds "(plus 4 more
					// clip)".
					for (ClipList jcl : clipListsAffected) {
						if (maxDisplayed <= 0) break;
						nbCliplistsReferencingWithinList++;
						str.append("\n- ClipList : [").append(jcl.getUID()).append("] ").append(jcl.getDescription());
						for (Clip otherClip : fillEssence.getClips()) {
							if (otherClip.clipListOwner != jcl || otherClip.getUID()==selectedClip.getUID()) continue;
							if (maxDisplayed <= 0) {
								break;
							}
							if (otherClip.getUID()==DataManager.TEMP_CLIP_ID) continue;
							maxDisplayed--;
							clipCount++;
							str.append("\n        - Clip : [").append(otherClip.getUID()).append("] ").append(otherClip.getDescription());
						}
					}
						
					message =  "*** WARNING *** \n" +
						"Cutting this video essence will affect permanently the original essence\n" + 
						"and references to the following Clip List" + (referCount>1?"s":"") + " will be removed:\n" + str.toString();
					
					if (clipCount < nbClipAffected) {
						message+="\n(plus "+(nbClipAffected-clipCount)+" more clip)";
					}
					message +="\n\nWould you like to continue?";
					
					int answer =  JOptionPane.showConfirmDialog(this, message, title, 
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

					if (answer != JOptionPane.YES_OPTION) return;
				} else {
					// Single clip reference, so safe to delete all references
					
					int answer =  JOptionPane.showConfirmDialog(this,
							"*** Warning ***\n" +
							"Cutting this video essence will affect permanently the original essence." +
							"\n\nWould you like to continue?", 
							title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					
					if (answer != JOptionPane.YES_OPTION) return;	
				}
	
				// The cut runs on a pool thread that holds advancedLock for the whole sequence.
				ThreadPool.start(new Runnable() {
					
					public void run() {
						log.info("Performing cut on clip " + selectedClip.getUID() + " from frames " + timein + " to " + timeout);
						synchronized(advancedLock) {
						
							// All controls lock except CUT itself, which shows the throbber and
							// later the progress text.
							cutButton.setIcon(ImageManager.smallThrobber2);
							enableAllSeekButtons(false);
							cutButton.setEnabled(true);
		
							// isInCut stops slider jogs and makes startAdvanced skip its card
							// commands until the cropDone event clears it.
							isInCut = true;
		
							// Stop the card before cutting
							getCard().commandStopAndWait(0);  	 		
							
							//set start and stop from the marked in/out points and commit
							body.setStart(timeIn);
							// The body gets its start and stop and its dependent values are
							// recomputed; the clip is committed before the card is told to cut.
							body.setStop(timeOut);
							body.updateValuesOnDurationChange();
							
							try {
								selectedClip.commit();
							} catch (Exception e) {
								log.error("Error Committing clip " + selectedClip.getUID(), e);
							}

							
							//delete those clips using this essence, since the original
							//essence itself is going to be changed, those clips NEED to go
							try {
								List<Clip> toDelete = new ArrayList<Clip>();
							
								for (Clip otherClip : selectedClip.getVideoBody().getFillEssence().getClips()) {
									if (otherClip.getUID() != selectedClip.getUID()) {
										toDelete.add(otherClip);
									}
								}
								dataMgr.deleteClip(toDelete);
								refreshList();
		
								enableAllSeekButtons(false);
								cutButton.setEnabled(true);
								cutButton.setIcon(ImageManager.smallThrobber2);
		
								// Progress and completion come back as cropProgress and cropDone
								// events, handled by the card listener from initListeners.
								getCard().commandCut(selectedClip.getUID(), timein, timeout);
							} catch (Exception e) {
								// If removing the references fails, the cut command is not sent
								// and the controls are restored.
								log.error("Exception removing clip reference before CUT (cut not done)", e);
								isInCut = false;
								cutButton.setIcon(null);
								enableAllSeekButtons(true);
							}
						}
					}
				}, "Cut Action");
			}

		} catch (Exception e) {
			log.error("doCutAction", e);
		}
	}
	
	/**
	 * Entering advanced mode requires, in order: the card not in mode 1, a fill essence, a key
	 * essence within one frame of the fill, and audio within 0.04 seconds of the fill. The first
	 * failing check shows a message and leaves the mode unchanged. Leaving advanced mode has no
	 * checks.
	 */
	private void doAdvancedAction() {
		if (videoEditView != null) {
			remove(videoEditView);
		} 

		if (showAdvanced==false) {
			VideoEssence fillEssence = null;
			VideoEssence keyEssence = null;
			AudioEssence audioEssence = null;

			fillEssence = selectedClip.getVideoBody().getFillEssence();
			keyEssence = selectedClip.getVideoBody().getKeyEssence();
			audioEssence = selectedClip.getAudioBodyEssence();


			if (hmp.getCardMode()==1) { // record mode
				U.errmsg(this, "Can't go to Advanced mode while card is in Record Mode.");
				return;
			}
			if (!selectedClip.hasFillEssence()) {
				U.errmsg(this, "Can't go to Advanced mode: No video essence selected for main playback");
				return;
			}
			if (selectedClip.hasKeyEssence() && Math.abs(fillEssence.getDuration() - keyEssence.getDuration()) > 1) {
				U.errmsg(this, "Can't go to Advanced mode: Fill & Key Essences don't have the same number of frames");
				log.info("Fill frames: " + fillEssence.getDuration() + " key frames: " + keyEssence.getDuration()); 
				return;
			}

			if (selectedClip.hasAudioEssence()) {
				double difference = Math.abs(fillEssence.getDurationInSeconds() - audioEssence.getDurationInSeconds());
				// tolerance is in seconds
				if (difference > 0.04) {
					U.errmsg(this, "Can't go to Advanced mode: Video & Audio Essences don't have the same number of frames");
					log.info("Fill frames: " + fillEssence.getDuration() + " Audio frames: " + audioEssence.getDurationInFrames(fillEssence.getFormat())); 
					log.info("Time difference: " + (fillEssence.getDurationInSeconds() - audioEssence.getDurationInSeconds()) + " seconds"); 
					return;
				}
			}

			enableCrop = true;				
		}

		// Entering builds the temporary copies, then the advanced view, which starts nearly
		// transparent so it can dissolve in. It then jumps to the in mark and disables Add and
		// Del. Leaving stops the temporary playback and re-enables Add and Del.
		showAdvanced = !showAdvanced;
		if (showAdvanced==true) {
			if (startAdvanced() == false){
				return;
			}
			advancedBtn.setText("Simple");
			advancedBtn.setIcon(hmp.loadImageResource("images/prevprev.png"));
			advancedBtn.setHorizontalTextPosition(SwingConstants.RIGHT);
			videoEditView  = initVideoEditView();
			add(videoEditView, BorderLayout.CENTER);
			/* Start almost transparent so the view can dissolve in */
			videoEditView.setAlpha(0.01f);
			doGoInAction();
			deleteButton.setEnabled(false);
			addButton.setEnabled(false);
		} else {
			advancedBtn.setText("Advanced");
			advancedBtn.setIcon(hmp.loadImageResource("images/nextnext.png"));
			advancedBtn.setHorizontalTextPosition(SwingConstants.LEFT);
			stopAdvanced();
			deleteButton.setEnabled(true);
			addButton.setEnabled(true);
		}
		// Normally the dialog is re-packed so its height fits the new center view.
		if (!quickAdvancedSwitch){
			setCenterHeight(true);  // Needed to allow the frame to resize itself vertically
			pack();
			videoEditView.disolveIn();
		} else {
			validate();
			videoEditView.disolveIn();	
		}
	}

	/**
	 * Performs the UP action in the Clip list
	 */
	private void doUpAction() {
		// Moves the clip in the list model, keeps the selection on it (one row up unless it is
		// already first), refreshes and commits. For example, moving the clip at index 2 selects
		// index 1.
		if (selectedClip == null) return;
		clipList.moveUp(selectedClip);
		int selected = list.getSelectedIndex();
		// only move the selection if safe!
		if (selected>0) selected--;
		list.setSelectedIndex(selected);
		// And force it to show
		list.setSelectedValue(selectedClip, true);
		refreshList();
		
		try {
			clipList.commit();
		} catch (Exception e) {
			log.error("doUpAction", e);
		}
	}
	
	/**
	 * Performs the DOWN action in the Clip  list
	 */
	private void doDownAction() {
		// Mirror of doUpAction; at the last index the selection stays where it is.
		if (selectedClip == null) return;
		clipList.moveDown(selectedClip);
		int selected = list.getSelectedIndex();
		// only increment the selected value if safe!
		if (selected<list.getModel().getSize()-1) selected++;
		list.setSelectedIndex(selected);
		// And force it to show
		list.setSelectedValue(selectedClip, true);
		refreshList();
		
		try {
			clipList.commit();
		} catch (Exception e) {
			log.error("doDownAction", e);
		}
	}
	
	
	/**
	 * Adds a new clip with a new UID 
	 */
	private void doAddAction(){
		// The new clip gets the next free clip UID, is added to both the list and the data
		// manager, and the list is committed. It has no fill essence, so the check at close flags
		// it unless one is set first.
		int uid = dataMgr.getAvailableUID(DataManager.CLIP);
		Clip newClip = new Clip(uid);
		clipList.addClip(newClip);
		dataMgr.add(newClip);
		try {
			clipList.commit();
		} catch (Exception e) {
			log.error("doAddAction", e);
		}

		refreshList();
		//force selection of new clip and make sure it shows
		list.setSelectedValue(newClip,true);
	}
	
	/**
	 * Deletes a clip from the list
	 */
	private void doDeleteAction(){
		//check size!
		if (list.getModel().getSize()<=1) {
			U.errmsg(this, "Clip lists should have a minimum of one clip.\nCan't delete selected clip.");
			return;
		}	
		
		//In the event of a delete we need to remember where we are in the list
		//and select the previous entry after the deletion
		Clip clipToDelete = (Clip) list.getSelectedValue();
		// The clip is removed from the list model before the selection index is read. The previous
		// row is then selected (row 0 stays 0), and only then is the clip deleted from the data
		// manager and the list committed.
		clipList.removeClip(clipToDelete);
		int selectedIndex = list.getSelectedIndex();
		refreshList();
		if (selectedIndex<=0) {
			selectedIndex=0;
		} else {
			selectedIndex--;
		}
		list.setSelectedIndex(selectedIndex);

		try {
			dataMgr.deleteClip(clipToDelete);
			clipList.commit();
			
		}catch (Exception e) {
			log.error("doDeleteAction - Error deleting clip from cliplist", e);

		}
	}

	/**
	 * play edit */
	private void doPlayEditAction(){
		// Does nothing until advanced mode has built the temporary list. The button text acts as
		// the state: Play Edit starts, Stop pauses, and the passing texts Setting markers... and
		// Stopping... make clicks do nothing.
		if (clist10k==null) return;
		try {
			if (playEdit.getText().equals("Play Edit")) {

				enableSeekButtons(false);

				(new Thread(new Runnable() {

					// On a new thread: stop the card, commit the temporary clip, and refresh its
					// file markers if the marks changed (accepted only when they carry its UID).
					// Then cue and play the temporary list and offer Stop.
					public void run() {

						// Stop the card before cueing the temporary clip list
						getCard().commandStopAndWait(0);

						try {
							clip10k.commit();
						} catch (Exception e) {
							log.error("Error committing clip " + clip10k.getUID(), e);
						}

						if (clip10kMarkersDirty) {
							// Get the file markers if necessary before attempting to play the temporary clip
							playEdit.setText("Setting markers...");
							playEdit.setIcon(ImageManager.smallThrobber2);
							ClipFileMarker cfm = getCard().commandGetFileMarkersForClipAndWait(clip10k.getUID());
							
							if (cfm != null && cfm.getUid() == clip10k.getUID()) {
								clip10k.setFileMarkers(cfm);
								
								try {
									clip10k.commit();
									clip10kMarkersDirty = false;
								} catch (Exception e) {
									log.error("Error committing clip " + clip10k.getUID(), e);
								}
						
							} else {
								log.error("PLAY EDIT - Unable to retrieve temporary clip file markers");
							}
						}

						getCard().commandCueplay(0, clist10k.getUID());
						playEdit.setText("Stop");
						playEdit.setIcon(null);

					}
				})).start();

			} else if (playEdit.getText().equals("Stop")) {

				(new Thread(new Runnable() {

					// Pauses rather than stops, then unlocks the seek controls.
					public void run() {

						playEdit.setText("Stopping...");
						getCard().commandPauseAndWait(0);
						playEdit.setText("Play Edit");
						enableSeekButtons(true);

					}
				})).start();

			}
		} catch (Exception e1) {
			log.error("doPlayEditAction", e1);
		}
	}
	
	/**
	 * Moves the slider to the in marker, which also displays that frame and jogs the card to it;
	 * before the slider exists, this does nothing.
	 */
	private void doGoInAction(){
		if (slider!= null) {
			MyBoundedRangeModel model = (MyBoundedRangeModel)slider.getModel();
			slider.setValue(model.getInnerValue1());
		}
	}
	
	/**
	 * Update the list if clips are added or removed
	 * Also updates the names
	 */
	public void refreshList() {
		// keep selected
		
		int currentSelect = list.getSelectedIndex();
		// A new renderer is installed on each refresh.
		ListCellRenderer render = new ClipCellRenderer();
		list.setCellRenderer(render);
		// setListData replaces the model and clears the selection. Re-selecting the old index (or
		// 0 when nothing was selected) therefore reaches the selection listener, which re-reads
		// the clip and rebuilds the center view.
		if (list != null) list.setListData(clipList.getClipsVector());
		if (currentSelect == -1) currentSelect = 0;
		list.setSelectedIndex(currentSelect);
		list.invalidate();
		validate();

	}

	/**
	 * Return a list of invalid clips from the selected cliplist 
	 * A clip is invalid if it doesn't have a fill essence
	 * @return list of invalid clip
	 */
	private List<Clip> getInvalidClips() {
		// A clip counts as invalid when it has no fill essence. With no clip list, the result is
		// empty.
		List<Clip> invalidClips = new ArrayList<Clip>();
		if (clipList != null) {
			for (Clip clip : clipList.getClipsVector()) {
				if (!clip.hasFillEssence()) {
					invalidClips.add(clip);
				}
			}
		} 
		return invalidClips;
	}
	
	/**
	 * Delete the invalid clips and commit the clip list
	 * @param invalidClips list of invalid clips
	 */
	private void processDeleteInvalidClips(List<Clip> invalidClips) {
	
		// Clips are removed from the list and the list is committed before the clips themselves
		// are deleted. A commit failure is only logged, and the deletion still happens.
		for (Clip clip : invalidClips) {
			clipList.removeClip(clip);
		}
		
		try {
			clipList.commit();
			
		} catch (Exception e) {
			log.error("Error Committing clip list " + clipList.getUID(), e);
		}
		dataMgr.deleteClip(invalidClips);
	}
	
	/**
	 * Deletes the invalid clips and the cliplist if they are all invalid
	 * before closing.
	 * @return false if the user aborted the close
	 */
	private boolean validateClipsBeforeClose() {
		// Returns true at once when every clip is valid; otherwise it asks once. For example, 3 of
		// 3 invalid reads "the clip list and the 3 invalid clips", 1 of 1 reads "the invalid
		// clip", and 2 of 5 reads "There is 2 invalid clips ... delete them".
		List<Clip> invalidClips = getInvalidClips();
	
		final int invalidClipsCount = invalidClips.size();

		//Everything is OK
		if (invalidClips.size()==0) {
			return true;
		} 

		boolean allClipsInvalid = false;
		String message = "";
		/*
		 * Check if all the clips are invalid
		 */
		if (invalidClipsCount == clipList.getClipsVector().size()) {
			String template = "All the clips in the clip list are invalid (no fill essence), "
				            + "the application will delete the clip list and the%s invalid clip%s.\n"
				            + "Do you want to continue?";
			final String S = invalidClipsCount > 1 ? "s" : ""; //plural
			final String count = invalidClipsCount > 1 ? " " + invalidClipsCount : "";
			message = String.format(template, count, S);
			allClipsInvalid = true;
		} else {
			String template = "There is %s invalid clip%s (no fill essence) in the cliplist, "
											+ "the application will delete %s.\nDo you want to continue?";
			if (invalidClipsCount == 1) {
				message = String.format(template, invalidClipsCount, "", "it");
			} else {
				message = String.format(template, invalidClipsCount, "s", "them");
			}
		}
		
		

		//process user response, no = close aborted
		int choice = JOptionPane.showConfirmDialog(this, message, 
				invalidClips.size()==1?"Invalid clip":"Invalid clips", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

		// Any answer other than Yes returns false, which keeps the dialog open.
		if (choice != JOptionPane.YES_OPTION) {
			return false;
		}

		/*
		 *  Confirmation provided by user on deletion, process deletion here
		 */
		if (allClipsInvalid) {
			/* All clips are invalid so remove the cliplist and then all the clips */
			dataMgr.deleteClipList(clipList);
		} else {
			processDeleteInvalidClips(invalidClips);
		}
		
		return true;
	}
	
	/**
	 * The cleanup runs once. If the user declines the invalid-clip deletion, the method returns
	 * before super.dispose, so the dialog stays open. Otherwise the throbber and data listeners
	 * are removed, the properties panel is cleaned and the card is stopped.
	 */
	public void dispose() {
		if (!isDisposed) {
			if (validateClipsBeforeClose()==false) return;
			
			//Stop listening to throbber
			ImageManager.smallThrobber2.removeImageListener(trimThrobberListener);
			ImageManager.smallThrobber2.removeImageListener(cutThrobberListener);
			ImageManager.smallThrobber2.removeImageListener(playEditThrobberListener);
			
			cleanListeners();
			if (clipPropertiesPanel!=null) {
				clipPropertiesPanel.clean();
				clipPropertiesPanel = null;
			}
			getCard().commandStopAndWait(0);
			isDisposed = true;
		}
		super.dispose();
	}
	
	/**
	 * Stops playing temp clip
	 */
	public void stopPlayingTempClip() {
		if (showAdvanced==true) {
			// Stops the card only when its playback status is non-zero, then resets Play Edit and
			// unlocks the seek controls.
			if (getCard().getPlaybackStatus() != 0) {
				getCard().commandStopAndWait(0);
			}
			playEdit.setText("Play Edit");
			enableSeekButtons(true);
		}
		
	}
	
	/**
	 * Restore to temp clip position
	 */
	public void resumePlayingTempClip() {
		if (showAdvanced==true) {
			// Cues the temporary clip's UID, which equals the temporary list's, and jogs back to
			// the slider's frame.
			getCard().commandCueAndWait(0, clip10k.getUID());
			jogUtility.jogAndWait(slider.getValue()/100);
		}
	}
	
	/**
	 * Returns the card object to use for commands
	 * @return the card
	 */
	private Card getCard() {
		// The card is looked up on every call, so commands go to the card the connection manager
		// holds at that moment.
		return ConnectionManager.getInstance().getCard();
	}
	
    /**
     * One JLabel inside one padded panel is reused for every cell and restyled on each call. The
     * thumbnail is scaled to 85 by 64 with the name below it; selected cells get a purple
     * background with white text, others a white background with black text.
     */
    private class ClipCellRenderer implements ListCellRenderer {

        private JLabel component = new JLabel("",null, JLabel.CENTER);
        private JPanel pan = new JPanel();

        public ClipCellRenderer() {
        	pan.setBorder(BorderFactory.createEmptyBorder(5, 5, 2, 5));
        	pan.setOpaque(true);
        	pan.setLayout(new BorderLayout());
            component.setOpaque(true);
            component.setIconTextGap(0);
            component.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            component.setVerticalTextPosition(SwingConstants.BOTTOM);
            component.setHorizontalTextPosition(SwingConstants.CENTER);
            pan.add(component, BorderLayout.CENTER);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        	
        	Clip clip = (Clip) value;
        	
           	// A null value renders as an empty label.
           	if (clip==null) {
        		return new JLabel();
        	}

        	ImageIcon imgIcon = null;
        	
           	Image image = null;
        	
			image = clip.getThumbnail().getImage();
			imgIcon = new ImageIcon( image.getScaledInstance(85,64, Image.SCALE_SMOOTH));
			
			if (isSelected) {
            	pan.setBackground(new Color(128,0,128));
                component.setIcon(imgIcon);
                component.setText(clip.getName());
                component.setBackground(new Color(128,0,128));
                component.setForeground(Color.white);
                
            } else {
                
            	pan.setBackground(Color.white);
            	
            	component.setIcon(imgIcon);
                
                component.setText(clip.getName());
                
                component.setBackground(Color.white);
                component.setForeground(Color.black);
               
            }
            
        	// do this to set the outside panel size
			pan.setSize(85, 85);
			// The panel is fixed at 85 by 85, which sets the size of each row.
			pan.setPreferredSize(new Dimension(85, 85));

        	return pan;
        }
    }

}
