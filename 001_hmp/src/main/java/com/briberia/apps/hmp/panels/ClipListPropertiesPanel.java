/*
 * Edits one clip list in a dialog: its ID, name, auto play, end behavior and loop count, the order
 * and membership of its clips, and the properties of the selected clip through a
 * ClipPropertiesPanel. An Advanced mode adds a thumbnail, a frame slider with IN/OUT markers, and
 * TRIM, CUT and Play Edit actions. For preview it copies the selected clip into a temporary clip
 * and clip list, both with UID 10000, and mirrors later edits onto them through property
 * listeners. Results from the card (file markers, crop progress, crop completion) come back
 * through one listener on the card, which finishes the trim, play and cut flows. Closing the
 * dialog first checks for clips without fill essence and deletes them once the user confirms.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.FireButtonClickAction;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.JDialogAnimated;
import com.briberia.apps.hmp.JEditableLabel;
import com.briberia.apps.hmp.JThumbPanel;
import com.briberia.apps.hmp.MyBasicSliderUI;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.VideoEssenceHelper;
import com.briberia.apps.hmp.comm.Card;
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
import com.briberia.apps.hmp.ui.SpinnerTableCellEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

/**
 * A dialog that also listens to the selected clip for thumbnail and name changes so the clip list
 * on the left stays current.
 */
public class ClipListPropertiesPanel extends JDialogAnimated implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(ClipListPropertiesPanel.class);

	// Java / Swing
	private JThumbPanel thumb;

	// Model
	private ClipList clipList = null;
	/**
	 * Set to the first clip in the constructor and replaced only through setSelectedClip, which
	 * moves the property listeners from the old clip to the new one.
	 */
	private Clip selectedClip = null;
	/**
	 * Slider values are frames times 100, so frame 12 sits at value 1200. It is created only when
	 * an advanced view with more than one frame is built, so it stays null until then.
	 */
	private JSlider slider;	
	
	// GUI Components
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
	/**
	 * Its text doubles as state: "Play Edit" means idle, "Setting markers..." means waiting for
	 * file markers, and "Stop" means the preview is playing.
	 */
	private final JButton playEdit = new JButton();

	// Variables
	private PropertyChangeListener pcl;
	/**
	 * Copies hold, fade, joint and loop edits from the selected clip to clip10k. It is created
	 * once in startAdvanced and reused for every later start.
	 */
	private PropertyChangeListener pclClip10k;
	/**
	 * Copies autoplay, end behavior and loop count changes from the edited clip list to clist10k,
	 * then commits clist10k.
	 */
	private PropertyChangeListener pclClipList10k;

	/**
	 * The IN and OUT markers, in frames. setTimeIn rejects a value above timeOut and setTimeOut
	 * rejects one below timeIn, so the large initial timeOut lets the first IN be accepted.
	 * initStatusTimes replaces both with the clip's start and stop.
	 */
	private int timeIn = 0;
	private int timeOut = 999999999;
	/**
	 * Cleared only when the card reports file markers for UID 10000. While it is set, Play Edit
	 * asks for markers before it plays.
	 */
	private boolean clip10kMarkersDirty = false; //is set when timein or time out have changed
	/**
	 * Cleared when the card reports file markers for any UID other than 10000. TRIM uses it to
	 * decide between asking for markers and clearing its throbber at once.
	 */
	private boolean clipMarkersDirty = false;
	
	// GUI
	private ClipPropertiesPanel clipEditPanel;
	private JXPanel videoEditView = new JXPanel();
	/**
	 * Switched only in doAdvancedAction. Both initVideoEditView and setSelectedClip check it to
	 * decide whether to build the editor and the temporary clip.
	 */
	private Boolean showAdvanced = false; //the advanced panel is hidden at start
	/**
	 * Set by the read-only essence checks. Any essence with UID 0 or 1 (audio UID 0) keeps CUT
	 * disabled, both in initVideoEditButtons and in enableSeekButtons.
	 */
	private Boolean enableCrop = false; //activate crop depending on essence used on the clip & not on 0 essence
	private JButton advancedBtn = new JButton();
	private JButton addButton = new JButton();
	private JButton deleteButton = new JButton();
	private JButton upBtn = new JButton();
	private JButton downBtn = new JButton();	
	/**
	 * When false, toggling the mode resizes the dialog with setCenterHeight and pack. When true,
	 * only validate is called.
	 */
	private boolean quickAdvancedSwitch = false;
	/**
	 * Shows the clips of clipList through ClipCellRenderer. Changing its selection swaps the
	 * selected clip and rebuilds the center view.
	 */
	private JList list = new JList();
	
	//Data
	private ClipList clist10k = null;
	/**
	 * The clip copy that Play Edit cues. Marker replies for UID 10000 go to this object, and
	 * setTimeIn and setTimeOut push the markers into its video body.
	 */
	private Clip clip10k = null;

	// Misc
	private boolean isDisposed = false;
	private final HMPUtility hmp;
	private DataManager dataMgr;
	private Card card;

	/**
	 * smallThrobber2 is an animated image, so each frame change repaints the button showing it.
	 * The other two listeners do the same for CUT and Play Edit.
	 */
	private ImageCache.ImageListener trimThrobberListener = new ImageCache.ImageListener() {
		@Override
		public void imageChanged(ImageCache.SmartImage image) {
			if (trim == null) { return; }
			trim.repaint();
		}
	};

	private ImageCache.ImageListener cutThrobberListener = new ImageCache.ImageListener() {
		@Override
		public void imageChanged(ImageCache.SmartImage image) {
			if (cutButton == null) { return; }
			cutButton.repaint();
		}
	};
	
	private ImageCache.ImageListener playEditThrobberListener = new ImageCache.ImageListener() {
		@Override
		public void imageChanged(ImageCache.SmartImage image) {
			if (playEdit == null) {return; }
			playEdit.repaint();
		}
	};


	/**
	 * Builds the whole dialog. Card listeners come first, then the clip panel, the list property
	 * editors with a model listener that keeps them in sync, the right-hand panel with Advanced
	 * and Close, and the clip list with Up/Down/Add/Del. The list selection listener is added
	 * after the first refreshList, so the initial selection does not rebuild the view. Throws when
	 * the clip list has no first clip.
	 */
	public ClipListPropertiesPanel(HMPUtility hmp, ClipList clist, int formatfilter) throws Exception {
		super();
		this.hmp = hmp;
		this.dataMgr = DataManager.getInstance();
		this.card = dataMgr.getCard();
		
		// We dont want JFrame.EXIT_ON_CLOSE on a JDialog
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// Listener
		initListeners();

		// Panels which fills the view
		clipEditPanel = new ClipPropertiesPanel(hmp, clist);		
		clipList = clist;
		// From here on selectedClip is never null, since the constructor throws otherwise and
		// later code calls its methods without checks.
		selectedClip = clipList.getFirstClip();		
		
		if (selectedClip == null) {
			throw new Exception("Corrupted ClipList");
		}
		
		// The format filter goes to the clip panel before the first clip is selected there.
		clipEditPanel.setFormatFilter(formatfilter);
		clipEditPanel.selectClip(selectedClip);
		// Built while showAdvanced is false, so this is the empty simple-mode center.
		videoEditView = initVideoEditView();
		videoEditView.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 5));

		add(videoEditView, BorderLayout.CENTER);

		// Start Top Bar
		String displayName = "";
		if (selectedClip != null) { displayName = selectedClip.toString(); }
		setTitle("Editing Clip List: " + displayName);
		
		//ClipList Description -- "ClipList Name"
		String cname = clipList.getName();
		// Names are checked with the invalid-Windows-filename pattern, and jname shows the
		// matching error tooltip when the pattern rejects input.
		JFormattedTextField textfield = new JFormattedTextField( new RegexFormatter(U.REGEX_WINDOWS_INVALID_FILENAME, true));
		textfield.setText(cname);
		
		// Each JEditableLabel fires a "value" property change when editing ends. The listeners
		// below copy that value into the clip list and commit it.
		final JEditableLabel jname = new JEditableLabel("ClipList Name:", cname, new DefaultCellEditor(textfield));
		jname.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// The new name is applied and committed without comparing it to the old one, and
				// the title shows clipList.toString() afterwards.
				if (evt.getPropertyName().equals("value")) {
					// The previous value is not used here
					// We get the new value and just force its use.
					clipList.setName(evt.getNewValue().toString());
					
					setTitle("Editing Clip List: " + clipList.toString());
					
					try {
						clipList.commit();						
					} catch (Exception e) {
						log.error("jName.propertyChange", e);
						U.errmsg("Couldn't update Clip List Description\nPlease try again.");
					}
				}
			}
		});
		jname.setErrorTooltipText("You entered one ore more invalid character * | \\ / : \" < > ?");

		//ClipList UID -- "ClipList ID"		
		final int uid = clipList.getUID();		
		// The UID editor takes an integer field four wide. A change is checked, may overwrite
		// another list, and is then applied through DataManager.
		final JEditableLabel jId = new JEditableLabel("Clip List ID:", uid, new DefaultCellEditor(new JEditableLabel.IntTextField(uid, 4)));
		jId.setFont(new Font("Arial", Font.BOLD, 16));
		
		jId.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Every rejected or failed path puts the label back to the list's current UID, so
				// the label never shows an ID the list does not have.
				if (evt.getPropertyName().equals("value")) {					
					JEditableLabel source = (JEditableLabel)evt.getSource();
					int newUid = -1;

					try{
						newUid = Integer.parseInt(evt.getNewValue().toString());
						// UIDs 0 and 1 are refused. For example, entering 1 shows a warning and
						// restores the previous ID.
						if(newUid == 0 || newUid == 1){
							U.warnmsg("ID 0 and 1 are reserved, please enter an other value");	
							source.setValue(clipList.getUID());
							return;
						}
							
					}
					catch(NumberFormatException exception){
						U.warnmsg("Error parsing the new ID, please enter a numeric value");
						source.setValue(clipList.getUID());
						return;
					}
					
					// Previous Uid = uid of the cliplist before renaming
					// newUid = uid of either a non existing cliplist or
					//				a cliplist to be overwritten					
							
					boolean result = true;
										
					// Ask before overwriting another clip list with the requested UID
					ClipList checkMe = dataMgr.getClipList(newUid);
					// Only a different list holding the requested ID needs confirmation. When the
					// ID resolves to this same list, the change goes through without a prompt.
					if(checkMe != null && checkMe != clipList){						
						if(U.ask("Clip list ID requested ("+newUid+") exists already, Overwrite?")== JOptionPane.YES_OPTION)
							result = true;
						else{
							source.setValue(clipList.getUID());
							result = false;
						}							
					}
					
						
					if(result){
						
						try {
					
							// The conflicting list is deleted before the rename so that newUid is
							// free when changeClipListUid runs. If either step throws, the label
							// is reset.
							if(checkMe != null && checkMe != clipList){
								
								// Free the requested UID by deleting the clip list that uses it
								dataMgr.deleteClipList(checkMe);
								
							}
				
							
							// The rename goes through DataManager, which takes the old and new
							// UIDs, and is not set on the list object directly.
							dataMgr.changeClipListUid(clipList.getUID(), newUid);
							
						} catch (Exception e) {
							U.errmsg("Couldn't change Clip list's UID\n" + e.getMessage());
							source.setValue(clipList.getUID());
						}
					}
				}
			}
		});
		
		//ClipList AutoPlay -- "Auto play"
		final JComboBox cbAutoPlay = new JComboBox();
		// The combo index doubles as the stored value: index 0 is "No" and index 1 is "Yes", so
		// getAutoPlay selects the matching item.
		cbAutoPlay.insertItemAt("No", 0);
		cbAutoPlay.insertItemAt("Yes", 1);
		cbAutoPlay.setSelectedIndex(clipList.getAutoPlay());

		String ap = "No";
		// Any positive auto play value shows "Yes".
		if (clipList.getAutoPlay() > 0) { ap = "Yes"; }

		final JEditableLabel jautoPlay = new JEditableLabel("Auto Play:", ap, new DefaultCellEditor(cbAutoPlay));
		jautoPlay.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("value")) {
					if (evt.getNewValue().equals("Yes")) {
						clipList.setAutoPlay(true);
					} else {
						clipList.setAutoPlay(false);
					}
					try {
						clipList.commit();
					} catch (Exception e) {
						log.error("jAutoPlay.propertyChange", e);
						U.errmsg("Couldn't update Auto Play parameter on Clip List.\nPlease try again.");
					}

				}
			}
		});

		//ClipList End Behavior "End Behavior"
		final JComboBox cbEndBehavior = new JComboBox();
		// Indexes 0, 1 and 2 match the end behavior codes written back by the listener below, for
		// example "Hold last frame" is 1.
		cbEndBehavior.insertItemAt("Black", 0);
		cbEndBehavior.insertItemAt("Hold last frame", 1);
		cbEndBehavior.insertItemAt("Cue first frame", 2);
		cbEndBehavior.setSelectedIndex(clipList.getEndBehavior());

		String eb = cbEndBehavior.getSelectedItem().toString();

		final JEditableLabel jEndBehavior = new JEditableLabel("End Behavior:", eb,	new DefaultCellEditor(cbEndBehavior));
		jEndBehavior.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("value")) {
					// The mapping goes by display text, so any other text leaves the end behavior
					// unchanged but still commits.
					String val = evt.getNewValue().toString(); 

					if (val.equals("Black")) {
						clipList.setEndBehavior(0);
					} else if (val.equals("Hold last frame")) {
						clipList.setEndBehavior(1);
					} else if (val.equals("Cue first frame")) {
						clipList.setEndBehavior(2);
					}
					try {
						clipList.commit();
					} catch (Exception e) {
						log.error("jEndBehavior.propertyChange", e);
						U.errmsg("Couldn't update End Behavior parameter on Clip List.\nPlease try again.");
					}
				}
			}
		});


		//ClipList Loop Count "Loop Count"
		final JSpinner spinner = new JSpinner(new SpinnerNumberModel(clipList.getLoopCount(), 0, 10000, 1)); 
		// The spinner allows 0 to 10000 in steps of 1. LoopEditor is given " times" and
		// "Continuous Play", and the listener below maps that text back to 0.
		spinner.setEditor(new Clip.LoopEditor(spinner, " times", "Continuous Play"));
		
		final SpinnerTableCellEditor editor = new SpinnerTableCellEditor(spinner);
		// The label starts from the integer loop count, and later edits arrive as the editor's
		// text.
		final Integer integer = clipList.getLoopCount();
		
		final JEditableLabel jLoopCount = new JEditableLabel("Loop Count:",integer, editor);
			
		jLoopCount.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("value")) {
					// "Continuous Play" stores 0. Any other text is turned into the count by
					// U.getCharDec before it is committed.
					String val = evt.getNewValue().toString(); 				

					if (val.equals("Continuous Play")) {
						clipList.setLoopCount(0);
					} else {
						clipList.setLoopCount(U.getCharDec(val));
					}
					try {
						clipList.commit();
					} catch (Exception e) {
						log.error("jLoopCount.propertyChange", e);
						U.errmsg("Couldn't update End Behavior parameter on Clip List.\nPlease try again.");
					}
				}
			}
		});
		
		// Keeps the three editors in step when the model changes elsewhere, for example through
		// the temporary list listeners. New values are cast to Integer and used as combo indexes
		// or the spinner value.
		clipList.addPropertyChangeListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				String p = evt.getPropertyName();
				if(p.equals("autoplay")){
					cbAutoPlay.setSelectedIndex((Integer)evt.getNewValue());
					jautoPlay.refreshValue();
				}
				else if(p.equals("endBehavior")){
					cbEndBehavior.setSelectedIndex((Integer)evt.getNewValue());
					jEndBehavior.refreshValue();
				}
				else if(p.equals("loopCount")){
					spinner.setValue(evt.getNewValue());
					jLoopCount.refreshValue();
				}
			}
		});
		
		JPanel clipListPropPanel = new JPanel();
		clipListPropPanel.setLayout(new BoxLayout(clipListPropPanel, BoxLayout.Y_AXIS));
		
		jId.setAlignmentX(Component.LEFT_ALIGNMENT);
		jname.setAlignmentX(Component.LEFT_ALIGNMENT);
		jautoPlay.setAlignmentX(Component.LEFT_ALIGNMENT);
		jEndBehavior.setAlignmentX(Component.LEFT_ALIGNMENT);
		jLoopCount.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		clipListPropPanel.add(jId);
		clipListPropPanel.add(jname);
		clipListPropPanel.add(jautoPlay);
		clipListPropPanel.add(jEndBehavior);
		clipListPropPanel.add(jLoopCount);
		
		clipListPropPanel.add(new JLabel(" Clips in List:"));

		JXPanel jXPanel = new JXPanel();
		jXPanel.setLayout(new BoxLayout(jXPanel, BoxLayout.PAGE_AXIS));
		
		// This replaces the BoxLayout set on the line above, so the panel ends up with a
		// BorderLayout of Advanced on top, the clip panel in the center and Close at the bottom.
		jXPanel.setLayout(new BorderLayout());
		
		advancedBtn = new JButton(new AbstractAction("Advanced") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				doAdvancedAction();
			}
		});
		advancedBtn.setHorizontalTextPosition(SwingConstants.LEFT);
		advancedBtn.setVerticalTextPosition(SwingConstants.CENTER);
		advancedBtn.setIcon(hmp.loadImageResource("images/nextnext.png"));
		jXPanel.add(advancedBtn, BorderLayout.NORTH);
				
		//must be the same dimension in advanced or simple mode.
		jXPanel.setPreferredSize(new Dimension(400, 560));	
		// The fixed size keeps the right-hand column the same in simple and advanced modes, so
		// pack only grows the center.
		jXPanel.setMaximumSize(jXPanel.getPreferredSize());
		jXPanel.setMinimumSize(jXPanel.getPreferredSize());
		
		jXPanel.add(clipEditPanel, BorderLayout.CENTER);

		JPanel btnPnl = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOk = new JButton(new AbstractAction("Close") {
			private static final long serialVersionUID = 1L;
					
			public void actionPerformed(ActionEvent ae) {
				dispose();					
			}
		});			
		
		// ESCAPE clicks Close and so runs dispose with its invalid-clip check. ENTER clicks the
		// Advanced/Simple toggle.
		getRootPane().getActionMap().put("Cancel", new FireButtonClickAction(btnOk)); 
		this.getRootPane().getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "Cancel");
		this.getRootPane().getActionMap().put("Ok", new FireButtonClickAction(advancedBtn));
		this.getRootPane().getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"), "Ok");
		
		btnPnl.add(btnOk);
		jXPanel.add(btnPnl, BorderLayout.SOUTH);
		add(clipListPropPanel, BorderLayout.NORTH);
		
		add(jXPanel, BorderLayout.EAST);
		
		// Listening to the first clip lets propertyChange refresh the thumbnail and list when the
		// clip changes.
		if (selectedClip != null) {
			selectedClip.addPropertyChangeListener(this);
		}
		
		// The list shows about three thumbnails at once, and the vertical scroll bar appears when
		// the clip list is longer.
		list.setVisibleRowCount(3);
		
		JPanel jListAndArrows = new JPanel(new BorderLayout());
		
		list.setLayoutOrientation(JList.VERTICAL);
		JScrollPane listScroller = new JScrollPane(list);
		listScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		listScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		listScroller.getHorizontalScrollBar().setUnitIncrement(20);
		listScroller.getHorizontalScrollBar().setBlockIncrement(60);
		jListAndArrows.add(listScroller, BorderLayout.CENTER);
		
		JPanel arrowPanel = new JPanel();
		upBtn.setAction(new AbstractAction("Up") {
			private static final long serialVersionUID = 1L;
			
			public void actionPerformed(ActionEvent e) {						
				doUpAction();
			}
		});
		downBtn.setAction(new AbstractAction("Down") {
			private static final long serialVersionUID = 1L;
			
			public void actionPerformed(ActionEvent e) {						
				doDownAction();
			}
		});
		
		arrowPanel.add(upBtn);
		arrowPanel.add(downBtn);
		jListAndArrows.add(arrowPanel, BorderLayout.NORTH);
			
		JPanel addDelBtnPanel = new JPanel();
		addButton.setAction(new AbstractAction("Add") {
			private static final long serialVersionUID = 1L;
								
			public void actionPerformed(ActionEvent e) {						
				doAddAction();
			}
		});
		addDelBtnPanel.add(addButton);
		deleteButton.setAction(new AbstractAction("Del") {
			private static final long serialVersionUID = 1L;
			
			public void actionPerformed(ActionEvent e) {						
				doDeleteAction();
			}
		});
		
		addDelBtnPanel.add(deleteButton);
		jListAndArrows.add(addDelBtnPanel, BorderLayout.SOUTH);
		
		add(jListAndArrows, BorderLayout.WEST);
		
		// Fills the list and selects index 0 before any selection listener exists.
		refreshList(-1);
		
		// Adjusting events are skipped and an empty selection is ignored, so only a final, real
		// selection changes the selected clip.
		list.addListSelectionListener(new ListSelectionListener() {			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				JList theList = (JList) e.getSource();
				if (!e.getValueIsAdjusting()) {
					if(theList.getSelectedIndex() != -1){
				
						// The DataManager copy for the clip's UID is used when there is one, and
						// the list's own object otherwise, so edits go to the instance the data
						// manager holds.
						Clip c = (Clip)theList.getModel().getElementAt(theList.getSelectedIndex());						
						Clip reloaded = dataMgr.getClip(c.getUID());
						if(reloaded == null){
							setSelectedClip(c);
						}
						else{
							setSelectedClip(reloaded);
						}
												
						// The center is rebuilt for the new clip, then the clip panel fades in.
						if (videoEditView != null) {
							remove(videoEditView);
						}
												
						videoEditView = initVideoEditView();
						add(videoEditView, BorderLayout.CENTER);
						clipEditPanel.disolveIn();
						validate();
					}					
				}
			}
		});
	}

	/**
	 * Builds the preview pair: a ClipList and a Clip with UID 10000. The clip takes the selected
	 * clip's fill, key and audio essences and its start and stop, with fades, holds, joint and
	 * body loop set to 0. It hooks the mirror listeners, commits both, stops channel 0 and cues
	 * the list one second later on a pool thread. Errors during commit or cue are only logged.
	 */
	private synchronized boolean startAdvanced() {		

		boolean res = true;
		clist10k = new ClipList();
		clist10k.setLoopCount(clipList.getLoopCount());
		clist10k.setEndBehavior(clipList.getEndBehavior());
		// The fixed UID 10000 is what the card listener and the cut warning use to tell the
		// preview clip from real clips.
		clist10k.setUID(10000);
		
		clip10k = new Clip(10000);
		
		VideoEssence fe = selectedClip.getVideoBody().getFillEssence();
		VideoEssence ke = selectedClip.getVideoBody().getKeyEssence();
		// A missing essence is passed as -1 to setVideoBodyEssence. The boolean selects fill
		// (false) or key (true).
		int uid1 = -1;
		int uid2 = -1;

		if (fe != null) {
			uid1 = fe.getUID();
		}

		if (ke != null) {
			uid2 = ke.getUID();
		}

		clip10k.setVideoBodyEssence(uid1, false);
		clip10k.setVideoBodyEssence(uid2, true);
		
		clip10k.setAudioBodyEssence(selectedClip.getAudioBodyUID());
		clip10k.setBodyLoop(0);
		ClipVideoElement videoBody10k = clip10k.getVideoBody();
		ClipVideoElement videoBody = selectedClip.getVideoBody();
		
		// Only the range is copied. The timing extras start at 0 and follow the selected clip only
		// when it later fires holdFirst, fadeIn and similar events.
		videoBody10k.setStart(videoBody.getStart());
		videoBody10k.setStop(videoBody.getStop());
		videoBody10k.setFadeIn(0);
		videoBody10k.setFadeOut(0);
		videoBody10k.setHoldFirst(0);
		videoBody10k.setHoldLast(0);
		videoBody10k.setBodyVJoint(0);

		// Both listeners are created once and reused, so starting again installs the same
		// instances, which the remove calls can then find.
		if (pclClipList10k == null) {
			pclClipList10k = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Only Integer values are mirrored. An event with any other new value is
					// ignored and nothing is committed.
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
		
		// Unlike the list listener, this one changes clip10k in memory only. The clip is committed
		// later by doPlayEditAction.
		if (pclClip10k == null) {
			pclClip10k = new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					
					// Update "technical" clip
					if ("holdFirst".equals(evt.getPropertyName())) {
						Integer value = (Integer) evt.getNewValue();
						if (log.isDebugEnabled()) log.debug("pclClip10k.propertyChange - Updated Hold First to " + value);
						clip10k.getVideoBody().setHoldFirst(value);					
					} else if ("holdLast".equals(evt.getPropertyName())) {
						Integer value = (Integer) evt.getNewValue();
						if (log.isDebugEnabled()) log.debug("pclClip10k.propertyChange - Updated Hold Last to " + value);
						clip10k.getVideoBody().setHoldLast(value);					
					} else if ("fadeIn".equals(evt.getPropertyName())) {
						Integer value = (Integer) evt.getNewValue();
						if (log.isDebugEnabled()) log.debug("pclClip10k.propertyChange - Updated Fade In to " + value);
						clip10k.getVideoBody().setFadeIn(value);				
					} else if ("fadeOut".equals(evt.getPropertyName())) {						 
						Integer value = (Integer) evt.getNewValue();
						if (log.isDebugEnabled()) log.debug("pclClip10k.propertyChange - Updated Fade Out to " + value);
						clip10k.getVideoBody().setFadeOut(value);					
					} else if ("bodyVJoint".equals(evt.getPropertyName())) {
						Integer value = (Integer) evt.getNewValue();
						if (log.isDebugEnabled()) log.debug("pclClip10k.propertyChange - Updated Body V Joint to " + value);
						clip10k.getVideoBody().setBodyVJoint(value);
					} else if ("bodyLoop".equals(evt.getPropertyName())) {						
						Integer value = (Integer) evt.getNewValue();
						if (log.isDebugEnabled()) log.debug("pclClip10k.propertyChange - Updated Body Loop to " + value);
						clip10k.setBodyLoop(value);
					}
				}				
			};
		}
			
		// The listeners are added after clip10k is fully set up, so events fired by the setup
		// above are not mirrored.
		selectedClip.addPropertyChangeListener(pclClip10k);
		clipList.addPropertyChangeListener(pclClipList10k);
		clist10k.addClip(clip10k);
		
		try {
			clip10k.commit();
			clist10k.commit();
			// Playback on channel 0 is stopped first. The cue waits one second on a pool thread,
			// so the UI thread is not blocked.
			card.commandStop(0);
						
			ThreadPool.start(new Runnable() {
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (Exception e) { }
					card.commandCue(0, clist10k.getUID());
				}
			}, "Cue timer thread");
			
		} catch (Exception e) {
			log.error("startAdvanced", e);			
		}
		
		return res;
	}

	/**
	 * Stops channel 0 and detaches the two mirror listeners. The preview clip and list objects
	 * stay as they are, and a later startAdvanced replaces them.
	 */
	private boolean stopAdvanced() {
		boolean res = true;
		card.commandStop(0);
		selectedClip.removePropertyChangeListener(pclClip10k);
		clipList.removePropertyChangeListener(pclClipList10k);
		return res;
	}

	/**
	 * Writes the clip's timecode for a frame count plus the raw count, for example a timecode
	 * followed by "(F 250)". With no selected clip the label is cleared.
	 */
	private void displayTime(long duration, JLabel target) {
		String res = "";
		if (selectedClip != null) {
			res = selectedClip.getDurationInTimecode(duration) + " (F " + duration + ")";		
		}
		target.setText(res);
	}

	private void displayTimeIn(long duration) {
		displayTime(duration, timeInLabel);
	}

	private void displayTimeOut(long duration) {
		displayTime(duration, timeOutLabel);
	}

	private void displayCurrTime(long duration) {
		displayTime(duration, currTimeLabel);
	}

	/**
	 * Moves the IN marker if it is not past OUT. For example, with timeOut 100, setTimeIn(120)
	 * returns false and changes nothing. Setting the current value again returns true without
	 * marking anything dirty. A real change marks both marker flags dirty, updates clip10k's start
	 * and redraws the label.
	 */
	private boolean setTimeIn(int atime) {

		// IN equal to OUT is allowed, which gives a one-frame range.
		if (atime > timeOut) {
			return false;
		}

		else if (timeIn == atime) {
			// already set, ignore
			return true;
		}

		// Both flags are set because the preview clip and the selected clip each need fresh file
		// markers after the range changes.
		clip10kMarkersDirty = true;
		clipMarkersDirty = true;
		timeIn = atime;

		// The preview clip follows at once. The selected clip gets the new start only on TRIM or
		// CUT.
		if (clip10k != null) {
			clip10k.getVideoBody().setStart(timeIn);
		}

		displayTimeIn(timeIn);
		return true;
	}

	/**
	 * The mirror of setTimeIn: rejects OUT below IN and ignores a repeated value. Otherwise it
	 * marks both flags dirty and pushes the stop into clip10k.
	 */
	private boolean setTimeOut(int atime) {

		if (atime < timeIn) {
			return false;
		}

		else if (timeOut == atime) {
			// already set, ignore
			return true;
		}

		clip10kMarkersDirty = true;				
		clipMarkersDirty = true;
		timeOut = atime;

		if (clip10k != null) {
			clip10k.getVideoBody().setStop(timeOut);
		}

		displayTimeOut(timeOut);
		return true;
	}

	/**
	 * Moves this dialog's listener from the old clip to the new one, and moves the preview
	 * listener only in advanced mode. In advanced mode it checks the new clip's essences: a
	 * failure clicks the toggle, which returns to simple mode; success rebuilds the editor and
	 * restarts the preview for the new clip. Then it sets the CUT enable state from the read-only
	 * checks.
	 */
	private void setSelectedClip(Clip c) {
		if(selectedClip != null){

			selectedClip.removePropertyChangeListener(this);

			// pclClip10k is always removed from the old clip but added to the new one only when
			// advanced mode is on, so simple mode never mirrors edits.
			if(pclClip10k != null){		
				selectedClip.removePropertyChangeListener(pclClip10k);

				if(showAdvanced){ 
					c.addPropertyChangeListener(pclClip10k);
				}			
			}
		}
		
		selectedClip = c;
		selectedClip.addPropertyChangeListener(this);
		clipEditPanel.selectClip(selectedClip);
		
		// These checks are stricter than those in doAdvancedAction: key frames must match exactly
		// and audio may differ by at most 0.020 s, not 1 frame and 0.040 s.
		if(showAdvanced){ 
			boolean doSimple = false;
			
			VideoEssence fillEssence = selectedClip.getVideoBody().getFillEssence();
			VideoEssence keyEssence = selectedClip.getVideoBody().getKeyEssence();		
			AudioEssence audio = selectedClip.getAudioBodyEssence();
			
			// Without fill essence nothing else is checked, and the fill-based checks below are
			// skipped because fillEssence is null.
			if(!selectedClip.hasFillEssence()){
				doSimple = true;
				U.errmsg("Can't go to Advanced mode: No video essence selected");				
			}
			else{
				if(selectedClip.hasKeyEssence() && fillEssence.getDuration() != keyEssence.getDuration()){
					doSimple = true;						
					U.errmsg("Can't go to Advanced mode: Fill & Key Essences don't have the same number of frames");
					log.info("Fill frames: "+fillEssence.getDuration()+" key frames: "+keyEssence.getDuration());				
				}
				
				// Durations are compared in seconds. For example, video of 10.000 s and audio of
				// 10.030 s differ by 0.030 s, which is over 0.020 and forces simple mode.
				if(selectedClip.hasAudioEssence() && Math.abs(fillEssence.getDurationInSeconds() - audio.getDurationInSeconds()) > .020){						
					doSimple = true;
					U.errmsg("Can't go to Advanced mode: Video & Audio Essences don't have the same number of frames");
					log.info("Fill frames: "+fillEssence.getDuration()+" Audio frames: "+audio.getDurationInFrames(fillEssence.getFormat()));
					log.info("Time difference: "+(fillEssence.getDurationInSeconds() - audio.getDurationInSeconds())+" seconds");
				}
			}
			
			// doClick runs doAdvancedAction while showAdvanced is true, so that skips its checks,
			// switches to simple mode and stops the preview.
			if(doSimple){
				advancedBtn.doClick();				
			}
			else {
				if (videoEditView != null) {
					remove(videoEditView);					
					videoEditView = initVideoEditView();	
					add(videoEditView, BorderLayout.CENTER);				
					validate();
				}
				
				// The order matters: the new view creates or keeps the slider, refreshSlider sets
				// its range for the new clip, startAdvanced builds a new clip10k, and only then
				// does doGoInAction jump to IN.
				refreshSlider();
				startAdvanced();
				doGoInAction();
			}
			// The read-only checks run even when simple mode was just forced. The first matching
			// essence decides, and CUT is enabled only when none match.
			if(selectedClip.hasFillEssence() && (fillEssence.getUID() == 0 || fillEssence.getUID() == 1)){
				U.warnmsg("Video essence " + fillEssence.getUID() + " is read only and cannot be cropped.\nDisabling Crop");
				enableCrop = false;
			}
			else if(selectedClip.hasAudioEssence() && audio.getUID() == 0){
				U.warnmsg("Audio essence 0 ais read only and cannot be cropped.\nDisabling Crop");
				enableCrop = false;
			}
			else if(selectedClip.hasKeyEssence() && (keyEssence.getUID() == 0 || keyEssence.getUID() == 1)){
				U.warnmsg("Video essence " + keyEssence.getUID() + " is read only and cannot be cropped.\nDisabling Crop");
				enableCrop = false;
			}				
			else{
				enableCrop = true;
			}
			cutButton.setEnabled(enableCrop);
		}
			
		setTitle("Editing Clip List: " + selectedClip.toString());
	}

	/**
	 * Reacts only to events from the current selected clip. Events from a clip that was replaced
	 * but is still firing are ignored.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == selectedClip) {
			// A finished thumbnail refresh updates the advanced thumbnail and the list icons. A
			// name change only needs the list.
			if("refreshThumbnailDone".equals(evt.getPropertyName())){
				// Refresh View
				setThumbnail(selectedClip);			
				refreshList(-1);
			}
			else if ("name".equals(evt.getPropertyName())) {
				refreshList(-1);
			}
		}			
	}

	/**
	 * In simple mode it returns an empty panel. In advanced mode it builds a 350x263 thumbnail on
	 * a black 460x390 area and, below it, the time labels, slider and buttons, unless the clip is
	 * a single frame.
	 */
	private JXPanel initVideoEditView() {

		JXPanel jpanelResult = new JXPanel(new BorderLayout());

		// initStatusTimes must come before initSlider: it resets timeIn and timeOut from the clip,
		// while the slider range is read from the clip again.
		if(showAdvanced) {
			thumb = new JThumbPanel(350, 263, true);
			thumb.setAlignmentX(Component.CENTER_ALIGNMENT);
			setThumbnail(selectedClip);
		
			JPanel jp2 = new JPanel(new GridBagLayout());
		
			GridBagConstraints gc = new GridBagConstraints();
			gc.gridx = 0;
			gc.gridy = 1;
			gc.ipadx = 10; 
			
			jp2.setBackground(Color.black);
			jp2.setOpaque(true);
			jp2.add(thumb, gc);
			
			jp2.setPreferredSize(new Dimension(460, 390));
			jp2.setMinimumSize(jp2.getPreferredSize());
			
			jpanelResult.add(jp2, BorderLayout.CENTER);
		
			JXPanel advancedPanel = new JXPanel(new BorderLayout());
			advancedPanel.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));
		
			// A clip of 0 or 1 frames shows a message in place of the controls, so the slider and
			// seek buttons are not built for it.
			if(selectedClip.getDuration() > 1) {
				advancedPanel.add(initStatusTimes(), BorderLayout.NORTH);
				advancedPanel.add(initSlider(), BorderLayout.CENTER);
				advancedPanel.add(initVideoEditButtons(), BorderLayout.SOUTH);
			}
			else{
				JLabel singleFrameError = new JLabel("Clip is only 1 frame");
				singleFrameError.setFont(hmp.defaultBoldFont);
				singleFrameError.setHorizontalAlignment(SwingConstants.CENTER);
				advancedPanel.add(singleFrameError, BorderLayout.NORTH);
				advancedPanel.add(Box.createVerticalStrut(50), BorderLayout.CENTER);
			}
			
			jpanelResult.add(advancedPanel, BorderLayout.SOUTH);
		}
		
		return jpanelResult;
	}

	/**
	 * Does nothing until the advanced thumbnail exists. The AFD code comes from the fill essence
	 * when there is one, and the audio badge is shown when an audio essence exists.
	 */
	private void setThumbnail(Clip clip){
		
		if(thumb != null){
			thumb.setThumb(clip.getThumbnail().getImage());	
			if(clip.getVideoBody().getFillEssence() != null){
				thumb.setAFD(clip.getVideoBody().getFillEssence().getAfdCode());
			}
			
			thumb.setHasAudio(clip.getAudioBodyEssence() != null);
		}
	}
	
	/**
	 * Lays out four groups side by side: -5/-1/Go IN/Set IN, Play Edit, +1/+5/Set OUT/Go OUT, and
	 * TRIM/CUT. It also registers the throbber repaint listeners and applies the current CUT
	 * enable state.
	 */
	private JXPanel initVideoEditButtons() {
		JXPanel res = new JXPanel(new GridLayout(1, 4, 2, 2));

		JXPanel panel1 = new JXPanel(new GridLayout(2, 2, 5, 2));
		JXPanel panel2 = new JXPanel(new GridLayout(1, 1, 5, 2));
		JXPanel panel3 = new JXPanel(new GridLayout(2, 2, 5, 2));
		JXPanel panel4 = new JXPanel(new BorderLayout());
		

		// Seek steps are in slider units, so -500 moves back 5 frames. JSlider clamps the value to
		// its range at either end.
		minus5.setAction(new AbstractAction("-5") {
			private static final long serialVersionUID = 1L;
			
			public void actionPerformed(ActionEvent e2) {
				slider.setValue(slider.getValue() - 500);
			}
		});

		minus1.setAction(new AbstractAction("-1") {
			private static final long serialVersionUID = 1L;
			
			public void actionPerformed(ActionEvent e2) {
				slider.setValue(slider.getValue() - 100);
			}
		});

		goIn.setAction(new AbstractAction("Go IN") {
			private static final long serialVersionUID = 1L;
			
			public void actionPerformed(ActionEvent e2) {
				doGoInAction();
			}
		});

		// The marker frame is the slider value divided by 100, while the model keeps the raw
		// slider value. For example, value 1234 gives timeIn 12 and inner value 1234.
		setIn.setAction(new AbstractAction("Set IN") {
			private static final long serialVersionUID = 1L;
								
			public void actionPerformed(ActionEvent e2) {
				if(setTimeIn(slider.getValue() / 100)){
					// The inner values drive the marker drawing, Go IN and Go OUT, and the frame
					// range that CUT sends, so they are changed only when setTimeIn accepts the
					// frame.
					MyBoundedRangeModel model = (MyBoundedRangeModel)slider.getModel();
					model.setInnerValue1(slider.getValue());
					slider.repaint();
				}
				else{
					U.warnmsg("The Set-In position must be less or equal to the Set-Out position");
				}
			}
		});

		plus1.setAction(new AbstractAction("+1") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e2) {
				slider.setValue(slider.getValue() + 100);
			}
		});

		plus5.setAction(new AbstractAction("+5") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e2) {				
				slider.setValue(slider.getValue() + 500);
			}
		});

		setOut.setAction(new AbstractAction("Set OUT") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e2) {
				if(setTimeOut(slider.getValue() / 100)){
					MyBoundedRangeModel model = (MyBoundedRangeModel)slider.getModel();
					model.setInnerValue2(slider.getValue());
					slider.repaint();
				}
				else{
					U.warnmsg("The Set-Out position must be greater or equal to the Set-In position");
				}
			}
		});

		// Jumps to the stored OUT position. The slider's change listener then shows the time and
		// may jog the card.
		goOut.setAction(new AbstractAction("Go OUT") {
			private static final long serialVersionUID = 1L;
			
			public void actionPerformed(ActionEvent e2) {
				MyBoundedRangeModel model = (MyBoundedRangeModel)slider.getModel();
				slider.setValue(model.getInnerValue2());
			}
		});

		// The listeners are added each time the buttons are built and removed in dispose.
		ImageManager.smallThrobber2.addImageListener(trimThrobberListener);
		ImageManager.smallThrobber2.addImageListener(cutThrobberListener);
		ImageManager.smallThrobber2.addImageListener(playEditThrobberListener);

		trim.setAction(new AbstractAction("TRIM") {
			private static final long serialVersionUID = 1L;
					
			public void actionPerformed(ActionEvent e2) {
				doTrimAction();
			}	
		}); 

		cutButton.setAction(new AbstractAction("CUT") {					
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e2) {
				doCutAction();
			}
		});

		// CUT starts disabled unless the last read-only check allowed cropping.
		cutButton.setEnabled(enableCrop);

		playEdit.setAction(new AbstractAction("Play Edit") {
			private static final long serialVersionUID = 1L;
			
			public void actionPerformed(ActionEvent e2) {
				doPlayEditAction();
			}	
		}); 
		
		
		panel1.add(minus5);
		panel1.add(minus1);
		panel1.add(goIn);
		panel1.add(setIn);

		panel3.add(plus1);
		panel3.add(plus5);
		panel3.add(setOut);
		panel3.add(goOut);

		panel4.add(trim, BorderLayout.WEST);
		panel4.add(cutButton, BorderLayout.CENTER);
				
		panel2.add(playEdit);

		res.add(panel1);
		res.add(panel2);
		res.add(panel3);
		res.add(panel4);
		
		return res;
	}

	/**
	 * Locks or unlocks the seek and edit controls together while a crop or marker request runs.
	 * CUT comes back only if cropping is also allowed.
	 */
	private void enableSeekButtons(boolean enable) {
		minus5.setEnabled(enable);
		minus1.setEnabled(enable);
		plus1.setEnabled(enable);
		plus5.setEnabled(enable);
		goIn.setEnabled(enable);
		goOut.setEnabled(enable);
		setIn.setEnabled(enable);
		setOut.setEnabled(enable);
		trim.setEnabled(enable);
		cutButton.setEnabled(enable&&enableCrop);
		slider.setEnabled(enable);
	}
	

	/**
	 * Besides the layout, it resets timeIn and timeOut straight from the clip's video body,
	 * without the range checks or dirty flags of setTimeIn and setTimeOut.
	 */
	private JXPanel initStatusTimes() {
		
		final JXPanel panel = new JXPanel(new BorderLayout());
		
		panel.add(timeInLabel, BorderLayout.WEST);
		panel.add(currTimeLabel, BorderLayout.CENTER);
		panel.add(timeOutLabel, BorderLayout.EAST);
		
		currTimeLabel.setHorizontalAlignment(SwingConstants.CENTER);
				
		timeIn = selectedClip.getVideoBody().getStart();
		timeOut = selectedClip.getVideoBody().getStop();
		
		displayTimeIn(timeIn);
		displayTimeOut(timeOut);
		displayCurrTime(0);
				
		return panel;
	}

	/**
	 * Creates a new slider each time the advanced view is built. Its listener shows the current
	 * frame and, for some card playback states, jogs the card to that frame.
	 */
	private JXPanel initSlider() {
		
		JXPanel panel = new JXPanel(new BorderLayout());

		slider = new JSlider();
			
		refreshSlider();
		
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				displayCurrTime(slider.getValue() / 100);
				
				// The jog is sent only when the status is positive and not 2. Other states update
				// only the label.
				if(card.getPlaybackStatus() >0 && card.getPlaybackStatus() != 2){
					card.commandJogAbsolute(slider.getValue() / 100);
				}
			}
		});

		slider.setOpaque(true);
		// The listener is already attached, so moving the value to 0 also updates the current time
		// label if the value changed.
		slider.setValue(0);               
		panel.add(slider, BorderLayout.NORTH);
		
		return panel;
	}
	
	/**
	 * Rebuilds the slider for the selected clip with a model that also holds the IN and OUT marker
	 * positions, then sets ticks and three labels. Any exception is logged and leaves the slider
	 * as it was.
	 */
	private void refreshSlider(){
		try{
			if(slider != null){
				// The custom UI is installed only once, presumably to draw the markers the model
				// holds.
				if(slider.getUI() instanceof MyBasicSliderUI == false){
					slider.setUI(new MyBasicSliderUI(slider));
				}					
				
				// For an essence of 250 frames the range is 0 to 24900. A 0-frame essence gives
				// -100, which the next check replaces with 100.
				int stop = (selectedClip.getVideoBody().getEssenceDuration()-1)*100;
				
				if(stop < 0) {
					stop = 100;
				}
				
				// The model starts at 0 with extent 0, and its inner values are the clip's start
				// and stop times 100. For example, start 10 and stop 200 give 1000 and 20000.
				MyBoundedRangeModel model = new MyBoundedRangeModel(0, 0, stop, selectedClip.getVideoBody().getStart()*100, selectedClip.getVideoBody().getStop()*100);				
				slider.setModel(model);
							
				int tickFrequency = stop / 10; // one major tick per tenth of the slider range
				
				// With stop 24900: major ticks every 2490 and minor every 249. For stop 100 the
				// minor spacing is 1.
				slider.setMinorTickSpacing(tickFrequency / 10);
				slider.setMajorTickSpacing(tickFrequency);
		
				slider.setPaintTicks(true);
				
				// Labels are put at the start, the middle and the end. The middle and end texts
				// come from the clip's duration minus one frame in seconds.
				Hashtable labelTable = new Hashtable();
				labelTable.put( new Integer( 0 ), new JLabel("00:00:00.0") );
				labelTable.put(new Integer( stop / 2 ), new JLabel(Clip.getSecondsInString(Double.valueOf(selectedClip.getDurationInSeconds(selectedClip.getDuration()-1) / 2.0))) );
				labelTable.put(new Integer( stop), new JLabel(Clip.getSecondsInString(Double.valueOf(selectedClip.getDurationInSeconds(selectedClip.getDuration()-1))) ));				
				
				slider.setLabelTable( labelTable );
				slider.setPaintLabels(true);
				slider.repaint();
			}
		}
		catch(Exception e){
			log.error("refreshSlider - Exception while refreshing slider", e);
		}
	}
	
	/**
	 * Creates the single card listener that finishes long operations: file marker replies commit
	 * the markers and resume TRIM or Play Edit, crop progress drives the CUT button, and crop
	 * completion reloads the clip. It is registered on the card at once and removed by
	 * cleanListeners.
	 */
	private void initListeners() {
		pcl = new PropertyChangeListener() {
		
			public void propertyChange(PropertyChangeEvent evt) {
				// A marker reply always targets one clip: UID 10000 means the preview clip, any
				// other UID is looked up in DataManager. Each route clears its own dirty flag.
				if(evt.getPropertyName().equals("ClipFileMarkers")) {					
					ClipFileMarker cfm = (ClipFileMarker)evt.getNewValue();					
					int uid = cfm.getUid();
					Clip targetClip;
					
					// The preview reply clears clip10kMarkersDirty, and a later Play Edit then
					// cues without asking for markers again.
					if(uid == 10000){
						targetClip = clip10k;
						clip10kMarkersDirty = false;
					}else{
						targetClip = dataMgr.getClip(uid);
						clipMarkersDirty = false;
					}
					
					targetClip.setFileMarkers(cfm);
					try {
						targetClip.commit();						
					} catch (Exception e) {							
						log.error("Error committing clip " + targetClip.getUID(), e);								
					}
					
					// A reply for the selected clip ends the TRIM wait by clearing the throbber.
					// That Runnable runs on a pool thread when called on the event thread, and
					// directly otherwise.
					if (uid == selectedClip.getUID()) {
						
						Runnable r = new Runnable(){
							public void run() {								
								trim.setIcon(null);  // force stop the throbber on the trim button
							}
						};
						
						if (EventQueue.isDispatchThread()){
							ThreadPool.start(r, "TRIM clip selection");
						} else{
							r.run();
						}
						
					}else if(uid == 10000){
						// A reply for the preview clip finishes the Play Edit started while
						// markers were dirty: it cue-plays the preview list and switches the
						// button to "Stop".
						card.commandCueplay(0, clist10k.getUID());
						playEdit.setText("Stop"); 
						playEdit.setIcon(null);						
					}
				} else if("cropProgress".equals(evt.getPropertyName())) {	
					// Values below 100 show the percent on CUT. On the first such event, CUT gets
					// the throbber and the seek buttons and Play Edit are locked, while CUT itself
					// is enabled so it shows the progress.
					Integer percent = (Integer)evt.getNewValue();
					
					if(percent < 100) {
						// Comparing against the throbber keeps the lock-up step to the first
						// progress event only.
						if(cutButton.getIcon() != ImageManager.smallThrobber2) {
							cutButton.setIcon(ImageManager.smallThrobber2);	
							enableSeekButtons(false);
							playEdit.setEnabled(false);
							cutButton.setEnabled(true);
						}
						
						// Because the text is now a percent, doCutAction sees it is not "CUT" and
						// ignores more clicks until cropDone.
						cutButton.setText(percent + "%");
						cutButton.invalidate();											
					}
				}
				else if("cropDone".equals(evt.getPropertyName())){
					
					// cropDone arrives for both success and failure, so the controls are unlocked
					// first. A non-zero code is then shown to the user.
					cutButton.setIcon(null);
					cutButton.setText("CUT");
					enableSeekButtons(true);
					playEdit.setEnabled(true);
					
					// Received either crop finished or crop errors notifications
					Integer errCode = (Integer)evt.getNewValue();
					
					// Error codes are reported only by number. The reload below runs anyway, so
					// the dialog shows what the data manager holds.
					if(errCode != 0){
						U.errmsg("Failed to perform crop, error code: " + errCode);
					}
					
					// The clip is reloaded because the crop changed its essence. setSelectedClip
					// then re-wires the listeners and, in advanced mode, rebuilds the editor for
					// the new length.
					try {
						Clip c = dataMgr.reloadClip(selectedClip.getUID());
						setSelectedClip(c);
						refreshList(-1);
						
						// Reset the in/out markers to the reloaded clip
						setTimeIn(selectedClip.getVideoBody().getStart());
						// OUT is set after IN. Each setter checks against the other's current
						// value, so a new IN beyond the old OUT is rejected by setTimeIn.
						setTimeOut(selectedClip.getVideoBody().getStop());
						
					} catch (Exception e) {
						log.error("Crop Done - Exception reloading clip after crop", e);
						U.errmsg("Error reloading clip after crop.\nParameters may not be accurate until 'Refresh All' is called.");
					}
				}			
			}
		};
		card.addPropertyChangeListener(pcl);
	}
	
	/**
	 * Detaches everything dispose must undo: the card listener, this dialog and the preview
	 * listener from the selected clip, and the preview listener from the clip list.
	 */
	private void cleanListeners() {	
		if(pcl != null) {
			card.removePropertyChangeListener(pcl);
		}
			
		if(selectedClip != null) {
			selectedClip.removePropertyChangeListener(this);
		}
		if(pclClip10k != null && selectedClip != null) {
			selectedClip.removePropertyChangeListener(pclClip10k);			
			selectedClip.removePropertyChangeListener(this);
		}
		
		if(pclClipList10k != null && clipList != null) {
			clipList.removePropertyChangeListener(pclClipList10k);
		}
	}

	/**
	 * Writes the IN and OUT markers into the selected clip on a pool thread and commits it. If its
	 * markers are dirty, the card is asked for new file markers and the throbber stays until the
	 * reply reaches the card listener. Otherwise the throbber is cleared at once.
	 */
	private void doTrimAction() {
		try {
			// The throbber is set on the calling thread before the work starts, so it is visible
			// for the whole trim.
			trim.setIcon(ImageManager.smallThrobber2);
			// The work runs off the calling thread. A commit failure is only logged, and the
			// marker request still follows.
			ThreadPool.start(new Runnable() {
				public void run() {											
					selectedClip.getVideoBody().setStart(timeIn);
					selectedClip.getVideoBody().setStop(timeOut);					
					selectedClip.getVideoBody().updateValuesOnDurationChange();
					
					try {
						selectedClip.commit();						
					} catch (Exception e) {							
						log.error("Error Committing clip " + selectedClip.getUID(), e);								
					}
					
					// The clip's file markers are refreshed only when IN or OUT changed since the
					// last reply for a non-preview clip.
					if(clipMarkersDirty){
						card.commandGetFileMarkersForClip(selectedClip.getUID());
					} else{
						trim.setIcon(null);
					}
				}
			}, "TRIM Thread"); 		
		} catch (Exception e1) {				
			log.error("trim.actionPerformed - Exception in TRIM", e1);
		}
	}

	/**
	 * Crop done by Advanced portion of Properties Panel
	 */
	
	private void doCutAction() {
		// Cuts the fill essence to the marked range after the user confirms, since the essence is
		// changed for good and other clips using it are deleted. On a pool thread it applies the
		// markers to the clip and commits it, stops channel 0, and, once the card reports playback
		// status 0, deletes the other referencing clips and sends the cut. Exceptions are logged.
		try {
			// CUT shows a percent while a crop runs, so any text other than "CUT" means a crop is
			// still in progress and the click is ignored.
			if (!cutButton.getText().equals("CUT")) { // is it busy?
				return;
			}
			
			// The range comes from the model's inner values. For example, inner values 1200 and
			// 24000 give frames 12 and 240.
			MyBoundedRangeModel model = (MyBoundedRangeModel)slider.getModel();
			final int start = model.getInnerValue1() / 100;
			final int stop = model.getInnerValue2() / 100;
			String title = "Cutting Video Essence";
			
			final ClipVideoElement localVideoBody = selectedClip.getVideoBody();
			VideoEssence fillEssence = localVideoBody.getFillEssence();
			
			if (fillEssence != null) {
				
				final VideoEssenceHelper vessHelper = new VideoEssenceHelper();
				// With no referencing clips nothing happens: no prompt and no cut.
				int nClips = vessHelper.getReferencedClipsSize(fillEssence.getUID());				
				if (nClips > 0) {
					String message = "";
					int selection;
										
					// When more than one clip uses the essence, the warning lists the other clip
					// lists and their clips. The preview clip 10000 and the selected clip are left
					// out.
					if (nClips > 1) {
						// At most 10 clips are written into the warning. The count below covers
						// the rest.
						int max = 10; // Display function: change this value to display more Clip Lists
												
						//Collect alternate (than selectedClip) clipsLists + count Clips						
						int totalClipAlt = 0;
						int totalClipListsAlt = 0; 
						List<ClipList> clipListsAlt = new ArrayList<ClipList>();
						
						// The first pass counts the other clips and collects their owner lists
						// once each, in order of first appearance.
						for(Clip clip : fillEssence.getClips()){
							if(clip.getUID() == 10000 || clip.getUID() == selectedClip.getUID()) { continue; }
							totalClipAlt++;
							
							if(!clipListsAlt.contains(clip.clipListOwner)){
								totalClipListsAlt++;
								clipListsAlt.add(clip.clipListOwner);
							}
						}
						
						StringBuffer details = new StringBuffer();
						int maxCopy = max;
						int totalClipDisp = 0;
						totalClipListsAlt = 0;
						
						// The second pass writes each owner list and its clips until 10 clips have
						// been written. For example, with 13 other clips, 10 are listed and the
						// message adds "(plus 3 more clip)".
						for(ClipList cl : clipListsAlt){
							if(maxCopy <= 0) { break; } 							
							totalClipListsAlt++;
							
							details.append("\n- ClipList : [");
							details.append(cl.getUID());
							details.append("] ");
							details.append(cl.getDescription());
							
							for(Clip clip : fillEssence.getClips()){						
								if(clip.clipListOwner != cl || clip.getUID() == selectedClip.getUID()) { continue; }
								if(maxCopy <= 0) { break; }
								if(clip.getUID() == 10000) { continue; }
								maxCopy--;
								totalClipDisp++;
								details.append("\n        - Clip : [");
								details.append(clip.getUID());
								details.append("] ");
								details.append(clip.getDescription());
							}
						}
							
						message = "*** WARNING *** \n";
						message += "Cutting this video essence will affect permanently the original essence";
						message += "\nand references to the following Clip List"+(nClips > 1 ? "s" : "")+" will be removed:\n";
						message += details.toString();
						
						// Shown only when the cap cut the listing short.
						if(totalClipDisp < totalClipAlt) {
							message += "\n(plus " + (totalClipAlt - totalClipDisp)+ " more clip)";
						}
						message += "\n\nWould you like to continue?"; 
					}
					else {
						message = "*** Warning ***\nCutting this video essence will affect permanently the original essence.";
						message += "\n\nWould you like to continue?";
					}
										
					
					// The dialog is modal on the calling thread, and any answer but Yes leaves
					// everything unchanged.
					selection = JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					
					if(selection != JOptionPane.YES_OPTION){
						return;
					}
					
					// The markers are applied here too, so the committed clip matches the cut
					// range even without a TRIM.
					ThreadPool.start(new Runnable() {
						public void run() {
							log.info("Performing cut on clip " + selectedClip.getUID() + " from frames " + start + " to " + stop);
							cutButton.setEnabled(false);
							// timeIn and timeOut are used here, while start and stop come from the
							// slider model. Both normally hold the same frames because Set IN and
							// Set OUT update both.
							localVideoBody.setStart(timeIn);
							localVideoBody.setStop(timeOut);					
							localVideoBody.updateValuesOnDurationChange();
							
							try {
								selectedClip.commit();						
							} catch (Exception e) {							
								log.error("Error Committing clip " + selectedClip.getUID(), e);								
							}
							
							// A one-shot listener on "playbackStatus": the cut is sent only after
							// the card reports status 0 following the stop below. Other states
							// leave it registered and waiting.
							PropertyChangeListener preCutListener = new PropertyChangeListener() {
								@Override
								public void propertyChange(PropertyChangeEvent evt) {
									Integer state = (Integer)evt.getNewValue();
									
									// Status 0 triggers the steps in order: delete the other clips
									// that use the essence, refresh the list, then send the cut
									// for the selected clip.
									if(state == 0) {
										try{
											
											// Remove the other clips referencing this fill essence
											
											List<Clip> clipsToDel = new ArrayList<Clip>();											
											// The referencing clips are read again at this point,
											// and only the selected clip's UID is skipped.
											VideoEssence ve = selectedClip.getVideoBody().getFillEssence();
											for(Clip clip_ : ve.getClips()){
												if(clip_.getUID() == selectedClip.getUID()) { continue; }												
												clipsToDel.add(clip_);
											}
											
											dataMgr.deleteClip(clipsToDel);
											
											refreshList(-1);											
											// The reported progress then arrives as cropProgress
											// and cropDone events on the card listener.
											card.commandCut(selectedClip.getUID(), start, stop);
										}
										catch(Exception e){
											log.error("Exception removing clip reference before CUT (cut not done)", e);
											cutButton.setEnabled(true);
										}
										finally{
											// It removes itself once status 0 has been seen,
											// whether the deletion and cut succeeded or threw.
											card.removePropertyChangeListener("playbackStatus", this);
										}
									}
								}
							};
							// The listener is added before the stop command, so the status change
							// caused by the stop cannot be missed.
							card.addPropertyChangeListener("playbackStatus", preCutListener);
							card.commandStop(0);
							
						}
					}, "Cut Action"); 
				}
			}
		} catch (Exception e1) {
			log.error("doCutAction", e1);
		}
	}
	
	
	/**
	 * Toggles between simple and advanced mode. Before entering advanced mode it checks that the
	 * card is not in record mode and that fill, key and audio durations agree, and it decides
	 * whether cropping is allowed. Entering starts the preview and fades in the editor; leaving
	 * stops the preview. Add and Delete are enabled only in simple mode.
	 */
	private void doAdvancedAction(){

		boolean doSimpleInverse = false;		
		
		// The current center view is removed first, even when a failed check returns below.
		if(videoEditView != null) {
			remove(videoEditView);
		}
		// Checks run only when entering advanced mode. Leaving is never blocked.
		if(!showAdvanced){ //prepare to enable
			VideoEssence fillEssence = selectedClip.getVideoBody().getFillEssence();
			VideoEssence keyEssence = selectedClip.getVideoBody().getKeyEssence();		
			AudioEssence audio = selectedClip.getAudioBodyEssence();		
			
			
			// Card mode 1 is the record mode named in the message and blocks advanced mode. The
			// checks form an else-if chain, so the first failure decides the message.
			if(hmp.getCardMode() == 1) {
				doSimpleInverse = true;
				U.errmsg("Can't go to Advanced mode while card is in Record Mode.");
			}			
			else if(!selectedClip.hasFillEssence()){
				doSimpleInverse = true;
				U.errmsg("Can't go to Advanced mode: No video essence selected for main playback");				
			}
			else if(selectedClip.hasKeyEssence() && Math.abs(fillEssence.getDuration() - keyEssence.getDuration()) > 1){
				doSimpleInverse = true;						
				U.errmsg("Can't go to Advanced mode: Fill & Key Essences don't have the same number of frames");
				log.info("Fill frames: "+fillEssence.getDuration()+" key frames: "+keyEssence.getDuration());				
			}			
			else if(selectedClip.hasAudioEssence() && Math.abs(fillEssence.getDurationInSeconds() - audio.getDurationInSeconds()) > .040){						
				doSimpleInverse = true;
				U.errmsg("Can't go to Advanced mode: Video & Audio Essences don't have the same number of frames");
				log.info("Fill frames: "+fillEssence.getDuration()+" Audio frames: "+audio.getDurationInFrames(fillEssence.getFormat()));
				log.info("Time difference: "+(fillEssence.getDurationInSeconds() - audio.getDurationInSeconds())+" seconds");
			}
			else if(fillEssence.getUID() == 0 || fillEssence.getUID() == 1){				
				U.warnmsg("Video essence " + fillEssence.getUID() + " is read only and cannot be cropped.\nDisabling Crop");
				enableCrop = false;
			}
			else if(selectedClip.hasAudioEssence() && audio.getUID() == 0){
				U.warnmsg("Audio essence 0 ais read only and cannot be cropped.\nDisabling Crop");
				enableCrop = false;
			}
			else if(selectedClip.hasKeyEssence() && (keyEssence.getUID() == 0 || keyEssence.getUID() == 1)){
				U.warnmsg("Video essence " + keyEssence.getUID() + " is read only and cannot be cropped.\nDisabling Crop");
				enableCrop = false;
			}				
			else{
				enableCrop = true;
			}
		}		
		
		
		// A failed check leaves showAdvanced and the preview unchanged. The read-only warnings
		// above set only enableCrop and let the switch go ahead.
		if(doSimpleInverse) {
			return;
		}
		
		// The flag is flipped before the view is rebuilt, since initVideoEditView reads it.
		showAdvanced = !showAdvanced;
		
		
		// The preview list is set up first. startAdvanced must run before doGoInAction, which
		// moves the slider and may jog the card.
		if(showAdvanced){							
			if (startAdvanced() == false) {
				return;
			}
			
			advancedBtn.setText("Simple");			
			advancedBtn.setIcon(hmp.loadImageResource("images/prevprev.png"));
			advancedBtn.setHorizontalTextPosition(SwingConstants.RIGHT);
			
			videoEditView = initVideoEditView();				
			add(videoEditView, BorderLayout.CENTER);
			// The view starts almost transparent so that disolveIn can fade it in.
			videoEditView.setAlpha(0.01f);
			doGoInAction();
			// The clip list cannot gain or lose clips while the preview copy exists.
			deleteButton.setEnabled(false);
			addButton.setEnabled(false);
		} else {			
			advancedBtn.setText("Advanced");
			advancedBtn.setIcon(hmp.loadImageResource("images/nextnext.png"));
			advancedBtn.setHorizontalTextPosition(SwingConstants.LEFT);
			// Channel 0 is stopped and the mirror listeners are detached when returning to simple
			// mode.
			stopAdvanced();
			deleteButton.setEnabled(true);
			addButton.setEnabled(true);
		}
		
		// Resizes the window to fit the new center, then fades the view in.
		if(!quickAdvancedSwitch) {
			setCenterHeight(true);
			pack();
			
			videoEditView.disolveIn();
		}
		else {
			validate();
			videoEditView.disolveIn();
		}
	}
	
	/**
	 * Moves the selected clip one place up in the model, moves the list selection with it,
	 * refreshes and commits. For example, index 2 of 5 becomes 1, and index 0 stays 0.
	 */
	private void doUpAction() {
		if (selectedClip != null) {
			clipList.moveUp(selectedClip);
			int idx = list.getSelectedIndex();
			// The first entry cannot move further up, so its index is kept.
			idx = idx > 0 ? idx-1 : idx;
			list.setSelectedIndex(idx);
			list.setSelectedValue(selectedClip, true);
			refreshList(-1);

			try {
				clipList.commit();
			} catch (Exception e) {
				log.error("doUpAction", e);
			}
		}
	}

	/**
	 * Moves the selected clip one place down, with the same selection handling and commit as
	 * doUpAction. The last index is kept.
	 */
	private void doDownAction() {
		if (selectedClip != null) {
			clipList.moveDown(selectedClip);

			int idx = list.getSelectedIndex();
			// For a list of 5, index 3 becomes 4 and index 4 stays 4.
			idx = (idx < (list.getModel().getSize()-1))?idx+1:idx;
			list.setSelectedIndex(idx);
			list.setSelectedValue(selectedClip, true);
			refreshList(-1);

			try {
				clipList.commit();
			} catch (Exception e) {
				log.error("doDownAction", e);
			}
		}
	}

	/**
	 * Appends a new empty clip with a free clip UID to the list and the data manager, commits the
	 * list, then selects the clip so that it becomes the selected clip.
	 */
	private void doAddAction() {
		// A new clip has no fill essence, so it counts as invalid on close unless one is assigned.
		int newUID = dataMgr.getAvailableUID("clip");

		Clip toAdd = new Clip(newUID);

		clipList.addClip(toAdd);
		dataMgr.add(toAdd);
		try {
			clipList.commit();
		} catch (Exception e) {
			log.error("doAddAction", e);
		}

		refreshList(-1);

		// Selecting it fires the list listener, which swaps the selected clip and rebuilds the
		// view.
		list.setSelectedValue(toAdd, true);
	}

	/*
	 * Deletes the selected clip from the clipList.
	 * A clip list always keeps at least one clip.
	 */
	private void doDeleteAction(){
		// Deletes the selected list entry when the list has more than one clip, then selects the
		// entry before it. For example, deleting index 3 selects index 2, and deleting index 0
		// selects the new index 0. The clip is then deleted from the data manager and the list is
		// committed.
		if (list.getModel().getSize() <= 1){
			U.errmsg("Clip lists should have a minimum of one clip.\nCan't delete selected clip.");
		}
		else {
			Clip toDelete = (Clip)list.getSelectedValue();
			
			clipList.removeClip(toDelete);
			
			int idx = list.getSelectedIndex();
			
			refreshList(-1);
			
			// The index is read before the refresh, because refreshList can change the selection.
			if(idx <= 0) idx = 0;
			else idx--;
						
			list.setSelectedIndex(idx);

			try {
				dataMgr.deleteClip(toDelete);
				clipList.commit();
			} catch (Exception e) {
				log.error("doDeleteAction - Error deleting clip from cliplist", e);
			}
		}
	}

	/**
	 * One button runs three steps of the preview. In "Play Edit" it commits the preview clip and
	 * either asks for markers first (the card listener then plays) or cue-plays at once. In "Stop"
	 * it stills channel 0 and unlocks the controls. Nothing happens before the preview exists or
	 * while markers are pending.
	 */
	private void doPlayEditAction() {		
		if (clist10k != null) {
			try {
				// The text is compared exactly, so "Setting markers..." matches neither branch and
				// clicks are ignored until the reply arrives.
				if (playEdit.getText().equals("Play Edit")) {	
					clip10k.commit();
					// Dirty markers need a marker request for UID 10000. The controls stay locked
					// until the card listener starts playback.
					if(clip10kMarkersDirty){
						card.commandGetFileMarkersForClip(clip10k.getUID());
						playEdit.setText("Setting markers...");
						playEdit.setIcon(ImageManager.smallThrobber2);	
						enableSeekButtons(false);
					}
					else{
						card.commandCueplay(0, clist10k.getUID());
						playEdit.setText("Stop"); 
						playEdit.setIcon(null);						
					}
										
				} else if (playEdit.getText().equals("Stop")) {					
					// Still is sent, not stop, so the preview stays cued and Play Edit can start
					// it again.
					card.commandStill(0);					
					playEdit.setText("Play Edit");
					enableSeekButtons(true);
				}
			} catch (Exception e) {
				log.error("doPlayEditAction", e);			
			}
		}
	}

	/**
	 * Moves the slider to the stored IN position, which updates the time label and may jog the
	 * card. It does nothing before a slider exists.
	 */
	private void doGoInAction() {
		if(slider != null) {
			MyBoundedRangeModel model = (MyBoundedRangeModel)slider.getModel();
			slider.setValue(model.getInnerValue1());
		}	
	}
	
	/**
	 * One label and one panel are reused for every cell, as usual for Swing renderers. Each call
	 * resets the icon, text and colors before returning the same panel.
	 */
	private class ClipCellRenderer implements ListCellRenderer {

		/**
		 * Created once per renderer, and refreshList creates a new renderer on every call.
		 */
		JLabel lbl = new JLabel("", null, SwingConstants.CENTER);
		JPanel pan = new JPanel();
		
		public ClipCellRenderer() {
			pan.setBorder(BorderFactory.createEmptyBorder(5, 5, 2, 5));
			pan.setOpaque(true);
			pan.setLayout(new BorderLayout());
			lbl.setOpaque(true);
			lbl.setIconTextGap(0);
			lbl.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			lbl.setVerticalTextPosition(SwingConstants.BOTTOM);
			lbl.setHorizontalTextPosition(SwingConstants.CENTER);
			pan.add(lbl, BorderLayout.CENTER);
		}
		
		/*
		 * This method finds the image and text corresponding to the selected value
		 * and returns the panel, set up to display the text and image.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			
			// A null value returns an empty label and not the shared panel.
			Clip tmpClip = (Clip)value;
			
			if(tmpClip != null) {
				Image tmpImage = null;
			
				tmpImage = tmpClip.getThumbnail().getImage();
				
				// Scale down the image
				Image scaledImage = tmpImage.getScaledInstance(85, 64, java.awt.Image.SCALE_SMOOTH);
				// The thumbnail is scaled to 85x64 on every paint of the cell, with SCALE_SMOOTH.
				ImageIcon icon = new ImageIcon(scaledImage);
	
				//Setup of label and icon
				pan.setBackground(isSelected ? new Color(128,0,128) : Color.WHITE);
				// A selected cell is purple with white text; any other cell is white with black
				// text.
				lbl.setIcon(icon);
				lbl.setText(tmpClip.getName());
				lbl.setBackground(isSelected ? new Color(128,0,128) : Color.WHITE);
				lbl.setForeground(isSelected ? Color.WHITE : Color.BLACK);
				
				pan.setSize(85, 85);
				pan.setPreferredSize(new Dimension(85, 85));
				
				return pan;
			}
			
			// An empty label is returned for null entries, so an empty cell draws nothing.
			return new JLabel();
		}
	}

	

	/**
	 * Reloads the list from the clip list's vector and selects the same index again, or index 0
	 * when nothing was selected. A selection change then runs the list listener. The argument is
	 * not read.
	 */
	@SuppressWarnings("unchecked")
	public void refreshList(int forceLastSelected){
		
		// The index is saved first because setListData clears the selection.
		int selected = list.getSelectedIndex();
		list.setCellRenderer(new ClipCellRenderer());
		
		if (list != null){
			list.setListData(clipList.getClipsVector());
		}			
		
		// Index 0 is selected when nothing was selected, so the list always has a selection while
		// it has entries.
		if(selected == -1){
			selected = 0;
		}
		
		list.setSelectedIndex(selected);
		
		list.invalidate();
		validate();						
	}
	
	/**
	 * Returns the clips of this list that have no fill essence, in list order. It is empty when
	 * clipList is null.
	 */
	private List<Clip> getInvalidClips(){
		List<Clip> clips = new ArrayList<Clip>();
		
		if(clipList != null) {
			for(Clip clip: clipList.getClipsVector()) {
				if(!clip.hasFillEssence()) {
					clips.add(clip);
				}
			}
		}
		
		return clips;		
	}
	
	/**
	 * Removes the given clips from the list and commits the list before deleting them from the
	 * data manager. A commit failure is only logged and the deletions still happen.
	 */
	private void processDeleteInvalidClips(List<Clip> invalidClips){
		
		for(Clip clip: invalidClips) {			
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
	 * 
	 * @return True if the user confirms that he wants to quit the panel and proceed with deletion if needed, false otherwise
	 */
	private boolean validateClipsBeforeClose() {
		// Asks about clips without fill essence before closing. With none it returns true. If
		// every clip is invalid the whole clip list is deleted, otherwise only the invalid clips
		// are. Declining returns false and the dialog stays open.
		String askUser;
		boolean deleteCliplist = false;
		
		List<Clip> invalidClips = getInvalidClips();
		int nbInvalidClip = invalidClips.size();
		
		if(invalidClips.size() == 0) {
			return true;
		}
		// All clips invalid means the list itself is deleted. For 3 such clips the text reads
		// "delete the clip list and the 3 invalid clips", and for 1 it reads "and the invalid
		// clip".
		if(nbInvalidClip == clipList.getClipsVector().size()) {
			deleteCliplist = true;
			
			askUser = "All the clips in the clip list are invalid "+
					 "(no fill essence), the application will delete the clip list and the%s invalid clip%s.\nDo you want to continue?";
			String s = (nbInvalidClip>1?"s":"");
			String plural = String.format(askUser, (nbInvalidClip>1?" "+nbInvalidClip:""),s);						
			askUser = plural;
		}
		else {
			askUser = "There is %s invalid clip%s (no fill essence) in the cliplist, the application will delete %s.\nDo you want to continue?";
			
			// For a partial case with one invalid clip the text reads "There is 1 invalid clip ...
			// will delete it", and for two or more it uses "clips" and "them".
			if(nbInvalidClip == 1){
				askUser = String.format(askUser, nbInvalidClip, "", "it") ;
			}
			else{
				askUser = String.format(askUser, nbInvalidClip, "s", "them") ;
			}
		} 
		
		// The dialog title is singular for exactly one invalid clip.
		int response = JOptionPane.showConfirmDialog(this, askUser, invalidClips.size() == 1 ? "Invalid clip" : "Invalid clips", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		
		if(response != JOptionPane.YES_OPTION) {
			
			return false;
		}

		
		// The clip list is deleted only after a Yes, and the choice between deleting the list and
		// deleting single clips was made above.
		if (deleteCliplist) {
			dataMgr.deleteClipList(clipList);
		}
		else {
			processDeleteInvalidClips(invalidClips);
		}
		
		return true;		
	}
	
	/**
	 * Runs cleanup once: checks invalid clips (a No keeps the dialog open, since super.dispose is
	 * not reached), removes the throbber, card and clip listeners, cleans the clip panel and stops
	 * channel 0. With DISPOSE_ON_CLOSE, closing the window comes here too.
	 */
	@Override
	public void dispose() {
		// After the first full pass, later calls skip the check and cleanup and only dispose the
		// window.
		if (!isDisposed) {
			
			// Returning here is the only way the dialog stays open after Close, ESCAPE or the
			// window's close button.
			if(!validateClipsBeforeClose()){
				return;
			}
			
			ImageManager.smallThrobber2.removeImageListener(trimThrobberListener);
			ImageManager.smallThrobber2.removeImageListener(cutThrobberListener);
			ImageManager.smallThrobber2.removeImageListener(playEditThrobberListener);
			// The card listener must go before the window closes, because card events for markers
			// and crops would otherwise reach a closed dialog.
			cleanListeners();
			
			if (clipEditPanel != null) {
				clipEditPanel.clean();
			}
			// Any preview or playback on channel 0 is stopped when the dialog closes.
			card.commandStop(0);
			isDisposed = true;
		}
		// Called on every path except a declined validation, including repeat calls after
		// isDisposed is set.
		super.dispose();
	}
}
