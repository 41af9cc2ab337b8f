/*
 * Dialog that edits one clip list: its ID, name, auto play, end behaviour and loop count, the
 * order and membership of its clips, and, in advanced mode, the IN and OUT frames of the selected
 * clip. Each edit goes into the ClipList or Clip objects and is committed at once, DataManager
 * resolves UIDs and deletions, and Card receives playback and cut commands on channel 0. Advanced
 * mode builds a temporary list and clip with UID 10000 that mirror the selected clip, so the
 * slider and Play Edit can preview on the card before TRIM or CUT writes to the real clip. Slow
 * card work runs on background threads, advancedLock keeps advanced start and stop from
 * overlapping, and cut progress comes back through a card property listener.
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
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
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
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

/**
 * Also listens to the selected clip, so thumbnail and name changes on that clip refresh the list
 * on the left.
 */
public class ClipListPropertiesPanel extends JDialogAnimated implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private static Logger		log = Logger.getLogger(ClipListPropertiesPanel.class);

	// Components of the panel
	private JThumbPanel thumb;
	/**
	 * The list being edited; set once in the constructor and committed after each change this
	 * dialog makes to it.
	 */
	private ClipList clipList		= null;
	/**
	 * Clip shown in the summary and the edit view. Replace it only through setSelectedClip, which
	 * moves this dialog's listener, and in advanced mode the temporary-clip listener, from the old
	 * clip to the new one.
	 */
	private Clip selectedClip		= null;

	// Time Codes
	private JSlider slider;			// Slider used to set the IN and OUT points
	/**
	 * Show the IN, OUT and current slider positions as timecode followed by the frame number;
	 * filled by displayTime.
	 */
	private JLabel timeInLabel		= new JLabel("");
	private JLabel timeOutLabel		= new JLabel("");
	private JLabel currTimeLabel	= new JLabel("");
	// Buttons for slider
	private final JButton cutButton  = new JButton();
	/**
	 * The edit buttons are final fields because initVideoEditButtons replaces their actions each
	 * time the edit view is rebuilt, and enableSeekButtons and the card listener reach them by
	 * field.
	 */
	private final JButton trim    	  = new JButton();
	private final JButton minus1      = new JButton();
	private final JButton minus5      = new JButton();
	private final JButton plus1       = new JButton();
	private final JButton plus5       = new JButton();
	private final JButton setIn      = new JButton();
	private final JButton goIn       = new JButton();
	private final JButton setOut     = new JButton();
	private final JButton goOut      = new JButton();
	private final JButton playEdit    = new JButton();

	// Listeners
	private PropertyChangeListener pcl;
	/**
	 * Both listeners are created lazily by startAdvanced and kept for later entries into advanced
	 * mode; they forward changes from the real clip and list to the temporary ones.
	 */
	private PropertyChangeListener pclClip10k;;
	private PropertyChangeListener pclClipList10k;

	// Values for Time in and Time out (in frames)
	private int timeIn = 0;
	/**
	 * The large start value lets setTimeIn accept any frame until initStatusTimes loads the
	 * selected clip's real stop frame.
	 */
	private int timeOut = 999999999;

	/**
	 * Set by setTimeIn and setTimeOut; Play Edit clears the first after fetching markers for the
	 * temporary clip, TRIM clears the second after fetching them for the real clip.
	 */
	private boolean clip10kMarkersDirty = false;
	private boolean clipMarkersDirty = false;

	// General ClipList Side Panel
	private ClipPropertiesPanel clipPropertiesPanel;
	private JXPanel videoEditView = new JXPanel();
	private boolean showAdvanced = false;			// true if video edit view is visible
	/**
	 * Whether CUT may be enabled; false when any essence of the selected clip has one of the
	 * read-only UIDs named in the warnings.
	 */
	private boolean enableCrop = false;
	private JButton advancedBtn = new JButton();

	// Left side Clip list buttons and variables
	private JButton addButton = new JButton();
	private JButton deleteButton = new JButton();
	private JButton upBtn = new JButton();
	private JButton downBtn = new JButton();

	/**
	 * When false, switching mode re-packs the dialog to its new size; when true only validate
	 * runs.
	 */
	private boolean quickAdvancedSwitch = false;

	// Clip List Variables
	private JList list = new JList();

	// Hidden ClipList when going into advanced mode
	private ClipList clist10k = null;
	/**
	 * Null until advanced mode is first entered; stopAdvanced leaves both in place, so
	 * resumePlayingTempClip and cropDone can still reach them.
	 */
	private Clip clip10k = null;

	/**
	 * Guards the close cleanup so listeners are removed and the card stopped only once.
	 */
	private boolean isDisposed = false;

	/**
	 * The five header labels, enabled and disabled together by setSummaryEditable.
	 */
	private List<JEditableLabel> listJEditableLabel = new ArrayList<JEditableLabel>();

	private final HMPUtility hmp;

	private DataManager dataMgr;

	private Card card;

	/**
	 * True while a cut runs. Written by the cut thread and the card listener and read by the
	 * start-advanced thread, which skips cueing the temporary list while it is set.
	 */
	private volatile boolean isInCut = false;

	/**
	 * Held by the background start and stop runs so a stop queued behind a start cannot interleave
	 * with its commits and cue.
	 */
	private Object advancedLock = new Object();

	/*
	 * Constructor
	 */
	public ClipListPropertiesPanel(Frame owner, ClipList clipList, int formatFilter) throws Exception {
		// Builds the dialog top to bottom: header labels in the north, the list and its buttons in
		// the west, the summary panel with Advanced and Close in the east, and the edit view in
		// the centre, which stays empty until advanced mode. Throws when the list has no first
		// clip.
		super(owner, "");

		hmp = HMPUtility.getInstance();
		dataMgr = DataManager.getInstance();
		card = dataMgr.getCard();

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Must run after card is set above, because it registers the crop listener on the card.
		initListeners();		// Create PropertyChangeListeners

		// Summary Panel
		clipPropertiesPanel = new ClipPropertiesPanel(hmp, clipList, this);

		// Get first clip in list to display in summary panel and video edit view
		this.clipList = clipList;
		selectedClip = this.clipList.getFirstClip();
		// A list with no clips cannot be edited here, so construction fails and the caller gets
		// the exception.
		if (selectedClip == null) {
			throw new Exception("Corrupted ClipList");
		}

		// Select first clip
		clipPropertiesPanel.setFormatFilter(formatFilter);
		clipPropertiesPanel.selectClip(selectedClip);

		// Video Editing View
		videoEditView = initVideoEditView();
		videoEditView.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 5));
		add(videoEditView, BorderLayout.CENTER);

		// Title
		String title = "";
		if (selectedClip != null)
			title = selectedClip.toString();

		setTitle( "Editing Clip List: " + title );

		// ClipList Name
		String name = this.clipList.getName();
		// The formatter rejects characters the regex marks as invalid in Windows file names, and
		// the label shows the error tooltip set below.
		JFormattedTextField textField = new JFormattedTextField(new RegexFormatter(U.REGEX_WINDOWS_INVALID_FILENAME, true));
		textField.setText(name);
		final JEditableLabel jName = new JEditableLabel("ClipList Name:", name, new DefaultCellEditor(textField));
		listJEditableLabel.add(jName);
		jName.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(evt.getPropertyName().equals("value")) {
					// Set Name on ClipList
					clipList.setName(evt.getNewValue().toString());

					// Set Title of window to new name
					setTitle( "Editing Clip List: " + clipList.toString() );
					try {
						clipList.commit();
					} catch (Exception e1) {
						log.error("jName.propertyChange", e1);
						U.errmsg(ClipListPropertiesPanel.this, "Couldn't update Clip List Description\nPlease try again.");
					}
				}
			}
		});

		jName.setErrorTooltipText("You entered one ore more invalid character * | \\ / : \" < > ?");
		// ClipList Unique ID
		final int id = this.clipList.getUID();
		// The ID editor accepts up to four digits; the listener below rejects non-numeric input
		// and the reserved IDs 0 and 1 by putting the current UID back in the label.
		final JEditableLabel jID = new JEditableLabel("Clip List ID:", id, new DefaultCellEditor(new JEditableLabel.IntTextField(id, 4)));
		listJEditableLabel.add(jID);
		jID.setFont(new Font("Arial",Font.BOLD,16));
		jID.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(evt.getPropertyName().equals("value")) {
					JEditableLabel label = (JEditableLabel) evt.getSource();
					int iValue = -1;
					// Get Integer value of new ID
					try {
						iValue = Integer.parseInt(evt.getNewValue().toString());
					}
					catch (NumberFormatException nfe) {
						U.warnmsg(ClipListPropertiesPanel.this, "Error parsing the new ID, please enter a numeric value");
						label.setValue(clipList.getUID());
						return;
					}

					// Ensure that the new clip list UID is not 0 or 1 (reserved values)
					if (iValue == 0 || iValue == 1) {
						U.warnmsg(ClipListPropertiesPanel.this, "ID 0 and 1 are reserved, please enter an other value");
						label.setValue(clipList.getUID());
						return;
					}

					boolean doChange = false;

					// Ensure that a clip list with the new ID doesn't already exist
					ClipList existingClipList = dataMgr.getClipList(iValue);
					// Finding the list itself under the new ID counts as free. Another owner needs
					// confirmation, where U.ask returning 0 counts as yes.
					if (existingClipList == null || existingClipList == clipList) {
						doChange = true;
					}
					else {
						// A clip list with this ID already exists, make user confirm the overwrite
						if (U.ask(ClipListPropertiesPanel.this, "Clip list ID requested (" + iValue + ") exists already, Overwrite?") == 0) {
							doChange = true;
						}
						else {
							label.setValue(clipList.getUID());
						}
					}

					if (doChange) {
						try {
							// The other list with the target ID is deleted before the rename, so
							// the two UIDs never coexist; any failure puts the old UID back in the
							// label.
							if (existingClipList != null && existingClipList != clipList) {
								dataMgr.deleteClipList(existingClipList);
							}
							dataMgr.changeClipListUid(clipList.getUID(), iValue);
						}
						catch (Exception e) {
							U.errmsg(ClipListPropertiesPanel.this, "Couldn't change Clip list's UID\n" + e.getMessage());
							label.setValue(clipList.getUID());
						}
					}
				}
			}
		});

		// ClipList AutoPlay
		final JComboBox cbAutoPlay = new JComboBox();
		cbAutoPlay.insertItemAt("No" , 0);
		cbAutoPlay.insertItemAt("Yes", 1);
		// The combo index is taken directly from getAutoPlay, so only 0 and 1 are expected; the
		// label text is "Yes" for any positive value.
		cbAutoPlay.setSelectedIndex(clipList.getAutoPlay());
		String autoPlayText = "No";
		if(clipList.getAutoPlay() > 0) {
			autoPlayText = "Yes";
		}

		final JEditableLabel jautoPlay = new JEditableLabel( "Auto Play:", autoPlayText, new DefaultCellEditor(cbAutoPlay));
		listJEditableLabel.add(jautoPlay);
		jautoPlay.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(evt.getPropertyName().equals("value")) {
					// Set new static autoplay value on ClipList
					if(evt.getNewValue().equals("Yes")) {
						clipList.setAutoPlay(true);
					} else {
						clipList.setAutoPlay(false);
					}
					try{
						clipList.commit();
					} catch (Exception e1) {
						log.error("jAutoPlay.propertyChange", e1);
						U.errmsg(ClipListPropertiesPanel.this, "Couldn't update Auto Play" +
								" parameter on Clip List.\nPlease try again.");
					}
				}
			}
		});

		// ClipList EndBehavior (Black, Hold last frame or Cue first frame)
		final JComboBox cbEndBehavior = new JComboBox();
		cbEndBehavior.insertItemAt("Black", 0);
		cbEndBehavior.insertItemAt("Hold last frame", 1);
		cbEndBehavior.insertItemAt("Cue first frame", 2);
		cbEndBehavior.setSelectedIndex(clipList.getEndBehavior());
		// The label starts with the combo text for the stored value, for example 2 shows "Cue
		// first frame"; the listener maps the three strings back to 0, 1 and 2.
		String endBehaviorText = cbEndBehavior.getSelectedItem().toString();
		final JEditableLabel jEndBehavior = new JEditableLabel("End Behavior:", endBehaviorText, new DefaultCellEditor(cbEndBehavior));
		listJEditableLabel.add(jEndBehavior);
		jEndBehavior.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(evt.getPropertyName().equals("value")) {
					String newValue = evt.getNewValue().toString();
					// Set end behavior param on clipList
					if (newValue.equals("Black")) {
						clipList.setEndBehavior(0);
					} else if (newValue.equals("Hold last frame")) {
						clipList.setEndBehavior(1);
					} else if (newValue.equals("Cue first frame")) {
						clipList.setEndBehavior(2);
					}
					try{
						clipList.commit();
					} catch (Exception e1) {
						log.error("jEndBehavior.propertyChange", e1);
						U.errmsg(ClipListPropertiesPanel.this, "Couldn't update End Behavior" +
								" parameter on Clip List.\nPlease try again.");
					}
				}
			}
		});

		// ClipList Loops
		final JSpinner spinner = new JSpinner(new SpinnerNumberModel(clipList.getLoopCount(),(int)0,(int)10000,(int)1));
        // Loop count runs from 0 to 10000 in steps of 1; the editor is given the suffix " times"
        // and the text "Continuous Play", and the listener turns that text back into 0.
        spinner.setEditor(new Clip.LoopEditor(spinner, " times", "Continuous Play"));
        SpinnerTableCellEditor stce = new SpinnerTableCellEditor(spinner);
		Integer loopCount = clipList.getLoopCount();
		final JEditableLabel jLoopCount = new JEditableLabel( "Loop Count:", loopCount, stce);
		listJEditableLabel.add(jLoopCount);
		jLoopCount.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(evt.getPropertyName().equals("value")) {
					// Set new loop count on clipList
					String newValue = evt.getNewValue().toString();
					if(newValue.equals("Continuous Play")) {
						clipList.setLoopCount(0);
					} else {
						// Any other text is handed to U.getCharDec to obtain the count before
						// committing.
						clipList.setLoopCount(U.getCharDec(newValue));
					}
					try{
						clipList.commit();
					} catch (Exception e1) {
						log.error("jLoopCount.propertyChange", e1);
						U.errmsg(ClipListPropertiesPanel.this, "Couldn't update Loop Count" +
								" parameter on Clip List.\nPlease try again.");
					}
				}
			}
		});

		// ClipList Property Listener
		clipList.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent pce) {
				// Keeps the three editors in step when the list's values change from elsewhere;
				// each new value is cast to Integer and used as the combo index or spinner value.
				String propertyName = pce.getPropertyName();
				if(propertyName.equals("autoplay")) {
					cbAutoPlay.setSelectedIndex((Integer)pce.getNewValue());
					jautoPlay.refreshValue();
				}
				else if(propertyName.equals("endBehavior")) {
					cbEndBehavior.setSelectedIndex((Integer)pce.getNewValue());
					jEndBehavior.refreshValue();
				}
				else if(propertyName.equals("loopCount")) {
					spinner.setValue(pce.getNewValue());
					jLoopCount.refreshValue();
				}
			}
		});

		// Info Labels here pack them all in a JPanel
		JPanel pInfo = new JPanel();
		pInfo.setLayout(new BoxLayout(pInfo, BoxLayout.Y_AXIS));
		jID.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		jName.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		jautoPlay.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		jEndBehavior.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		jLoopCount.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		pInfo.add(jID);
		pInfo.add(jName);
		pInfo.add(jautoPlay);
		pInfo.add(jEndBehavior);
		pInfo.add(jLoopCount);

		// Add description Line with no padding
		pInfo.add(new JLabel(" Clips in List:"));

		final JXPanel pSplit = new JXPanel();
		pSplit.setLayout( new BoxLayout( pSplit, BoxLayout.PAGE_AXIS ) );
		pSplit.setLayout( new BorderLayout(  ) );
		// Toggles between the summary view and the advanced edit view; doAdvancedAction also
		// changes this button's text and icon.
		advancedBtn = new JButton(new AbstractAction("Advanced") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				doAdvancedAction();
			}
		});

		advancedBtn.setHorizontalTextPosition(JButton.LEFT);
		advancedBtn.setVerticalTextPosition(JButton.CENTER);
		advancedBtn.setIcon( hmp.loadImageResource("images/nextnext.png"));

		pSplit.add(advancedBtn, BorderLayout.NORTH);
		pSplit.setPreferredSize(new Dimension(400, 560));
		pSplit.setMaximumSize(pSplit.getPreferredSize());
		pSplit.setMinimumSize(pSplit.getPreferredSize());

		pSplit.add(clipPropertiesPanel, BorderLayout.CENTER);

		JPanel pClose = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		JButton close = new JButton(new AbstractAction("Close") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed( ActionEvent e ) {
				dispose();
			}
		});

		/**
		 * Handle the ESC key
		 */
		Action escapeAction = new FireButtonClickAction( close );
		// Escape clicks Close, which runs dispose and therefore the invalid-clip check.
		getRootPane().getActionMap().put("Cancel", escapeAction);
		getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "Cancel" );

		/**
		 * Handles the ENTER key
		 */
		Action enterAction = new FireButtonClickAction( advancedBtn );
		// Enter clicks the Advanced button, toggling advanced mode from anywhere in the window.
		getRootPane().getActionMap().put("Ok", enterAction);
		getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "Ok" );

		pClose.add(close);
		pSplit.add(pClose, BorderLayout.SOUTH);


		/*
		 *  Position the different panels
		 */
		add( pInfo,		BorderLayout.NORTH);
		add( pSplit,	BorderLayout.EAST );

		// Lets propertyChange refresh the list when the first clip's thumbnail or name changes.
		if (selectedClip != null)
			selectedClip.addPropertyChangeListener(this);

		// Clip List Panel
		list.setVisibleRowCount( 3 );
		JPanel pList = new JPanel(new BorderLayout());
		list.setLayoutOrientation(JList.VERTICAL);
		JScrollPane pScroll = new JScrollPane(list);
		pScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		pScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		pScroll.getHorizontalScrollBar().setUnitIncrement(20);
		pScroll.getHorizontalScrollBar().setBlockIncrement(60);

		pList.add( pScroll, BorderLayout.CENTER);

		// Left panel: Up/Down buttons
		JPanel pUpDown = new JPanel( );
		upBtn.setAction(new AbstractAction("Up") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed( ActionEvent e ) {
				doUpAction();
			}
		});

		downBtn.setAction(new AbstractAction("Down") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed( ActionEvent e ) {
				doDownAction();
			}
		});

		pUpDown.add( upBtn );
		pUpDown.add( downBtn );
		pList.add( pUpDown, BorderLayout.NORTH);

		// Left panel: Add / Delete panel
		JPanel pAddDel = new JPanel( );

		addButton.setAction(new AbstractAction("Add") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed( ActionEvent e ) {
				doAddAction();
			}
		});

		pAddDel.add( addButton );
		deleteButton.setAction( new AbstractAction("Del") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed( ActionEvent e ) {
				doDeleteAction();
			}
		});

		pAddDel.add( deleteButton );
		pList.add( pAddDel, BorderLayout.SOUTH);

		add( pList,	BorderLayout.WEST );

		// Fills the list and selects row 0 before the selection listener exists, so construction
		// does not rebuild the edit view a second time.
		refreshList(-1);

		// Once the list is created, handle its selection events
		list.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged( ListSelectionEvent e ) {

				JList list = (JList)e.getSource();
				// If not in transition
				if ( ! e.getValueIsAdjusting() ) {

					// Skips the cleared-selection state -1 that setListData can cause.
					if (list.getSelectedIndex() != -1) {
						Clip newClip = (Clip) list.getModel().getElementAt( list.getSelectedIndex() );
						// Uses the DataManager's copy of the clip when one exists under the same
						// UID, otherwise the list's own object.
						Clip master = dataMgr.getClip(newClip.getUID());
						if(master == null){
							setSelectedClip( newClip );
						}
						else{
							setSelectedClip( master );
						}

						// Rebuilds the centre view for the new clip and fades the summary panel
						// in.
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
		} );

	}


	/*
	 * Creates the temporary clip list (UID 10000) mirroring the selected clip and cues it on the card
	 */
	private   synchronized boolean startAdvanced() {
		// Builds list 10000 with the real list's loop count and end behaviour, holding clip 10000
		// with the same fill, key and audio essences and start and stop frames. It then hooks
		// forwarding listeners, commits and cues in the background, and locks the summary. Returns
		// true in every path shown.
		boolean result = true;
		clist10k = new ClipList();
		clist10k.setLoopCount(clipList.getLoopCount());
		clist10k.setEndBehavior(clipList.getEndBehavior());
		clist10k.setUID(10000);

		clip10k = new Clip(10000);

		// Transfer Essences from Original clip to new clip.
		VideoEssence fillEssence = selectedClip.getVideoBody().getFillEssence();
		VideoEssence keyEssence = selectedClip.getVideoBody().getKeyEssence();
		int fillUid = -1;
		int keyUid = -1;
		if (fillEssence != null)
			fillUid = fillEssence.getUID();
		if (keyEssence != null)
			keyUid = keyEssence.getUID();
		// An absent essence is passed as UID -1; the boolean marks the key essence.
		clip10k.setVideoBodyEssence(fillUid, false);
		clip10k.setVideoBodyEssence(keyUid, true);
		clip10k.setAudioBodyEssence(selectedClip.getAudioBodyUID());
		clip10k.setBodyLoop(0);
		ClipVideoElement body = clip10k.getVideoBody();
		ClipVideoElement prevBody = selectedClip.getVideoBody();
		body.setStart(prevBody.getStart());
		body.setStop(prevBody.getStop());
		// Fades, holds, body joint and body loop are zeroed so the preview covers only the start
		// to stop range.
		body.setFadeIn(0);
		body.setFadeOut(0);
		body.setHoldFirst(0);
		body.setHoldLast(0);
		body.setBodyVJoint(0);
		if (pclClipList10k == null) {
			pclClipList10k = new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent pce) {
					// Only Integer values are forwarded; a non-Integer autoplay value from the
					// real list is ignored here. Every forwarded change is committed to the
					// temporary list straight away.
					if(pce.getNewValue() instanceof Integer) {
						Integer newValue = (Integer) pce.getNewValue();
						if("autoplay".equals(pce.getPropertyName())){
							clist10k.setAutoPlay(newValue.intValue());
						}
						else if("endBehavior".equals(pce.getPropertyName())) {
							clist10k.setEndBehavior(newValue);
						}
						else if("loopCount".equals(pce.getPropertyName())) {
							clist10k.setLoopCount(newValue);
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

				@Override
				public void propertyChange(PropertyChangeEvent pce) {
					if("bodyLoop".equals(pce.getPropertyName())) {
						Integer newValue = (Integer) pce.getNewValue();
						if(log.isDebugEnabled()) {
							log.debug("pclClip10k.propertyChange - Updated Body Loop to " + newValue);
						}
						clip10k.setBodyLoop(newValue);
					}
				}
			};
		}
		// From here on, body-loop changes on the real clip and list-level changes reach the
		// temporary copies.
		selectedClip.addPropertyChangeListener(pclClip10k);
		clipList.addPropertyChangeListener(pclClipList10k);
		clist10k.addClip(clip10k);
		ThreadPool.start(new Runnable() {

			@Override
			public void run() {
				// Stops channel 0, commits the clip before the list that holds it, then cues the
				// list; a commit failure is logged and the list is not cued.
				synchronized(advancedLock) {
					card.commandStopAndWait(0);
					try {
						clip10k.commit();
						clist10k.commit();
						// A running cut owns the card, so the temporary list is not cued over it.
						if (!isInCut)
							card.commandCueAndWait(0, clist10k.getUID());
					} catch (Exception e) {
						log.error("Unable to commit temporary clip for Advanced Mode");
					}
				}
			}
		}, "Start advanced Mode");
		// In advanced mode the header labels and Up/Down are disabled, so list-level values stay
		// as the temporary list was built from them.
		setSummaryEditable(false);
		return result;
	}

	/**
	 * The card stop and the re-enabling of the summary happen later on a pool thread under
	 * advancedLock, while the forwarding listeners are removed at once on the calling thread.
	 * Always returns true.
	 */
	private boolean stopAdvanced() {
		ThreadPool.start(new Runnable() {

			@Override
			public void run() {
				synchronized(advancedLock) {
					card.commandStopAndWait(0);

					setSummaryEditable(true);
				}
			}
		}, "Stop Advanced Mode");

		selectedClip.removePropertyChangeListener(pclClip10k);
		clipList.removePropertyChangeListener(pclClipList10k);
		return true;
	}


	/**
	 * Also passes the flag to the summary panel; Add and Del are switched separately by
	 * doAdvancedAction.
	 */
	private void setSummaryEditable(boolean isEnable) {
		clipPropertiesPanel.setSummaryEditable(isEnable);
		for(Iterator<JEditableLabel> it = listJEditableLabel.iterator(); it.hasNext();) {
			JEditableLabel label = it.next();
			label.setEnabled(isEnable);
		}
		upBtn.setEnabled(isEnable);
		downBtn.setEnabled(isEnable);
	}

	/**
	 * The text is the clip's timecode for the frame plus its number, for example frame 120 gives
	 * the timecode followed by " (F 120)"; with no selected clip the label is cleared.
	 */
	private void displayTime(long frame, JLabel label) {
		String timecode = "";
		if (selectedClip != null) {
			timecode = selectedClip.getDurationInTimecode( frame );
			timecode += " (F " + frame + ")";
		}
		label.setText(timecode);
	}

	/**
	 * 	When ever the time in for the clip is changed this
	 * 	method is called.
	 * 	@param frame
	 */
	private void displayTimeIn( long frame ) {
		displayTime(frame, timeInLabel);
	}

	/**
	 * 	When ever the timeout for the clip is changed this
	 * 	method is called.
	 * 	@param frame
	 */
	private void displayTimeOut( long frame ) {
		displayTime(frame, timeOutLabel);
	}

	/**
	 * 	When ever the time that the card is currently on is changed this
	 * 	method is called.
	 * 	@param frame
	 */
	private void displayCurrTime( long frame ) {
		displayTime(frame, currTimeLabel);
	}

	/**
	 * Call this method to set the time in frame for the slider
	 * @param frame : frame that will be set for time in
	 * @return true if the sets succeeds
	 */
	private boolean setTimeIn(int frame) {

		// IN may not pass OUT: with timeOut 200, frame 250 returns false and Set IN shows a
		// warning. An unchanged frame returns true without marking anything dirty.
		if (frame > timeOut) {
			return false;
		}

		if (timeIn == frame) {
			return true;
		}

		// Both dirty flags are set because the markers of the temporary and of the real clip now
		// both need fetching again.
		clip10kMarkersDirty = true;
		clipMarkersDirty = true;
		timeIn = frame;

		// The temporary clip follows at once so the next Play Edit previews the new range; the
		// real clip changes only on TRIM or CUT.
		if (clip10k != null) {
			clip10k.getVideoBody().setStart(timeIn);
		}

		// Display the label accordingly
		displayTimeIn( timeIn );

		return true;
	}

	/**
	 * OUT may not go below IN: with timeIn 40, frame 30 returns false. Apart from that it mirrors
	 * setTimeIn, moving the temporary clip's stop frame.
	 */
	private boolean setTimeOut(int frame) {

		if (frame < timeIn) {
			return false;
		}

		if (timeOut == frame) {
			return true;
		}

		clip10kMarkersDirty = true;
		clipMarkersDirty = true;
		timeOut = frame;
		if (clip10k != null) {
			clip10k.getVideoBody().setStop(timeOut);
		}

		// Display the label accordingly
		displayTimeOut( timeOut );
		return true;
	}

	/**
	 * Moves listeners from the old clip to the new one before switching. In advanced mode it
	 * checks the new clip again, rebuilds the edit view and restarts the temporary list, or leaves
	 * advanced mode when the checks fail.
	 */
	private void setSelectedClip(Clip newClip) {

		if (selectedClip != null) {
			selectedClip.removePropertyChangeListener(this);

			if (pclClip10k != null) {
				selectedClip.removePropertyChangeListener(pclClip10k);
				// The temporary-clip listener moves only while in advanced mode; startAdvanced
				// below adds it to the new clip again.
				if (showAdvanced)
					newClip.addPropertyChangeListener(pclClip10k);
			}
		}

		selectedClip = newClip;
		selectedClip.addPropertyChangeListener(this);

		clipPropertiesPanel.selectClip(selectedClip);

		if (showAdvanced) {
			boolean quitAdvanced = false;
			VideoEssence fill = selectedClip.getVideoBody().getFillEssence();
			VideoEssence key = selectedClip.getVideoBody().getKeyEssence();
			AudioEssence audio = selectedClip.getAudioBodyEssence();

			// Needs a fill essence, exactly equal fill and key frame counts, and video and audio
			// within 0.02 seconds; doAdvancedAction's entry check allows 1 frame and 0.04 seconds.
			if (!selectedClip.hasFillEssence()) {
				U.errmsg(this, "Can't go to Advanced mode: No video essence selected");
				quitAdvanced = true;
			} else {
				if (selectedClip.hasKeyEssence()) {
					if (fill.getDuration() != key.getDuration()) {
						U.errmsg(this, "Can't go to Advanced mode: Fill & Key Essences don't have the same number of frames");
						log.info("Fill frames: " + fill.getDuration() + " key frames: " + key.getDuration());
						quitAdvanced = true;
					}
				}

				if (selectedClip.hasAudioEssence()) {
					if (Math.abs(fill.getDurationInSeconds() - audio.getDurationInSeconds()) > 0.02) {
						U.errmsg(this, "Can't go to Advanced mode: Video & Audio Essences don't have the same number of frames");
						log.info("Fill frames: " + fill.getDuration() + " Audio frames: " + audio.getDurationInFrames(fill.getFormat()));
						log.info("Time difference: " + (fill.getDurationInSeconds() - audio.getDurationInSeconds()) + " seconds");
						quitAdvanced = true;
					}
				}
			}

			// Clicking the button runs doAdvancedAction with showAdvanced true, which takes its
			// leaving branch and calls stopAdvanced.
			if (quitAdvanced) {
				advancedBtn.doClick();
			} else {

				if (videoEditView != null) {
					remove(videoEditView);
					videoEditView = initVideoEditView();
					add(videoEditView, BorderLayout.CENTER);
					validate();
				}

				refreshSlider();
				startAdvanced();

				// Puts the slider at the new clip's IN marker.
				doGoInAction();
			}

			// Fill UIDs 0 and 1, audio UID 0 and key UIDs 0 and 1 turn crop off with a warning;
			// the first match wins, and with none CUT becomes available again.
			if (selectedClip.hasFillEssence() && (fill.getUID() == 0 || fill.getUID() == 1)) {
				U.warnmsg(this, "Video essence " + fill.getUID() + " is read only and cannot be cropped.\nDisabling Crop");
				enableCrop = false;
			}
			else if (selectedClip.hasAudioEssence() && (audio.getUID() == 0)) {
				U.warnmsg(this, "Audio essence 0 ais read only and cannot be cropped.\nDisabling Crop");
				enableCrop = false;
			}
			else if (selectedClip.hasKeyEssence() && (key.getUID() == 0 || key.getUID() == 1)) {
				U.warnmsg(this, "Video essence " + key.getUID() + " is read only and cannot be cropped.\nDisabling Crop");
				enableCrop = false;
			} else {
				enableCrop = true;
			}
			cutButton.setEnabled(enableCrop);

		}

		// Title
		setTitle( "Editing Clip List: " + selectedClip.toString() );
	}

	@Override
	public void propertyChange(PropertyChangeEvent arg0) {
		// Only events from the current clip count, because a clip that was replaced may still
		// fire.
		if (arg0.getSource() == selectedClip) {
			if ("refreshThumbnailDone".equals(arg0.getPropertyName())) {
				setThumbnail(selectedClip);
				refreshList(-1);
			} else if ("name".equals(arg0.getPropertyName())) {
				refreshList(-1);
			}
		}
	}

	/**
	 * In simple mode it returns an empty panel. In advanced mode it adds a 350 by 263 thumbnail on
	 * black, then either the time labels, slider and edit buttons, or a one-frame notice.
	 */
	private JXPanel initVideoEditView() {
		final JXPanel pVideoEdit = new JXPanel(new BorderLayout());

		if(showAdvanced) {
			thumb = new JThumbPanel(350, 263, true);

			thumb.setAlignmentX(CENTER_ALIGNMENT);

			setThumbnail(selectedClip);

			final JPanel pThumb = new JPanel(new GridBagLayout());
			GridBagConstraints g = new GridBagConstraints();
			g.gridx = 0;
			g.gridy = 1;
			g.ipadx = 10;
			pThumb.setBackground(Color.black);
			pThumb.setOpaque(true);
			pThumb.add(thumb, g);
			pThumb.setPreferredSize(new Dimension(460, 390));
			pThumb.setMinimumSize(pThumb.getPreferredSize());
			pVideoEdit.add(pThumb, BorderLayout.CENTER);

			JXPanel pBottomContainer = new JXPanel(new BorderLayout());
			pBottomContainer.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));

			/*
			 * 5) Slider to set the IN and OUT time codes
			 */

			if(selectedClip.getDuration() > 1){
				// initStatusTimes must run before initSlider so timeIn and timeOut hold the new
				// clip's values when the slider appears.
				pBottomContainer.add( initStatusTimes(), BorderLayout.NORTH );
				pBottomContainer.add( initSlider() , BorderLayout.CENTER );
				/*
				 * 6) These buttons will set the Time In and Time Out for the clip
				 */
				pBottomContainer.add( initVideoEditButtons(), BorderLayout.SOUTH);
			}else{
				// A clip of one frame or less gets no slider, which leaves the slider field from
				// an earlier build in place.
				JLabel lbl = new JLabel("Clip is only 1 frame");
				lbl.setFont(hmp.defaultBoldFont);
				lbl.setHorizontalAlignment(JLabel.CENTER);
				pBottomContainer.add(lbl, BorderLayout.NORTH);
				pBottomContainer.add( Box.createVerticalStrut(50) , BorderLayout.CENTER );
			}

			pVideoEdit.add(pBottomContainer, BorderLayout.SOUTH);
		}
		return pVideoEdit;
	}

	/**
	 * Does nothing outside advanced mode, when thumb has never been created; the AFD code is set
	 * only when there is a fill essence.
	 */
	private void setThumbnail(Clip clip) {
		if (thumb != null) {
			thumb.setThumb(clip.getThumbnail().getImage());
			if (clip.getVideoBody().getFillEssence() != null) {
				thumb.setAFD(clip.getVideoBody().getFillEssence().getAfdCode());
			}
			thumb.setHasAudio(clip.getAudioBodyEssence() != null);
		}
	}

	/**
	 * Four columns: seek and IN buttons, Play Edit, seek and OUT buttons, then TRIM and CUT.
	 * Slider values are frames times 100, so each button moves the slider by 100 per frame.
	 */
	private JXPanel initVideoEditButtons() {
		final JXPanel controlPanel = new JXPanel(new GridLayout(1, 4, 2, 2));
		final JXPanel p1 = new JXPanel(new GridLayout(2, 2, 5, 2));
		final JXPanel p2 = new JXPanel(new GridLayout(1, 1, 5, 2));
		final JXPanel p3 = new JXPanel(new GridLayout(2, 2, 5, 2));
		final JXPanel p4 = new JXPanel(new BorderLayout());

		// Example: at slider value 3700 (frame 37), -5 sets 3200, which is frame 32.
		minus5.setAction(new AbstractAction("-5") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// (-5 frames)
				slider.setValue(slider.getValue() - 500);

			}
		});

		minus1.setAction(new AbstractAction("-1") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// (-1 frame)
				slider.setValue(slider.getValue() - 100);

			}
		});

		goIn.setAction(new AbstractAction("Go IN") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				doGoInAction();
			}
		});

		setIn.setAction(new AbstractAction("Set IN") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Converts the slider value to a frame, 3750 giving frame 37, and on success moves
				// the model's IN marker to the slider value so the painted marker follows.
				if (setTimeIn(slider.getValue() / 100)) {
					MyBoundedRangeModel model = (MyBoundedRangeModel)(slider.getModel());
					model.setInnerValue1(slider.getValue());
					slider.repaint();
				} else {
					U.warnmsg(ClipListPropertiesPanel.this, "The Set-In position must be less or equal to the Set-Out position");
				}
			}
		});

		plus1.setAction(new AbstractAction("+1") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// (+1 frame)
				slider.setValue(slider.getValue() + 100);
			}
		});

		plus5.setAction(new AbstractAction("+5") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// (+5 frames)
				slider.setValue(slider.getValue() + 500);

			}
		});

		setOut.setAction(new AbstractAction("Set OUT") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {

				// Same as Set IN for the OUT marker, which is what Go OUT and CUT read back.
				if (setTimeOut(slider.getValue() / 100)) {
					MyBoundedRangeModel model = (MyBoundedRangeModel)(slider.getModel());
					model.setInnerValue2(slider.getValue());
					slider.repaint();
				} else {
					U.warnmsg(ClipListPropertiesPanel.this, "The Set-Out position must be greater or equal to the Set-In position");
				}
			}
		});

		goOut.setAction(new AbstractAction("Go OUT") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Go to out point
				MyBoundedRangeModel model = (MyBoundedRangeModel)(slider.getModel());
				// Jumping to the OUT marker triggers the slider listener, which updates the
				// current time and may jog the card.
				slider.setValue(model.getInnerValue2());
			}
		});

		// The throbber image is animated, so each button that may show it is repainted on every
		// image change.
		ImageManager.smallThrobber2.addImageListener(trimThrobberListener);
		ImageManager.smallThrobber2.addImageListener(cutThrobberListener);
		ImageManager.smallThrobber2.addImageListener(playEditThrobberListener);

		trim.setAction(new AbstractAction("TRIM") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				doTrimAction();
			}
		});

		cutButton.setAction(new AbstractAction("CUT") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				doCutAction();
			}
		});

		// CUT is only available when the essences can be cropped
		cutButton.setEnabled(enableCrop);

		// The text of this button, "Play Edit" or "Stop", decides what doPlayEditAction does.
		playEdit.setAction(new AbstractAction("Play Edit") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				doPlayEditAction();
			}
		});

		p1.add(minus5);
		p1.add(minus1);
		p1.add(goIn);
		p1.add(setIn);
		p3.add(plus1);
		p3.add(plus5);
		p3.add(setOut);
		p3.add(goOut);
		p4.add(trim,BorderLayout.WEST);
		p4.add(cutButton,BorderLayout.CENTER);

		p2.add(playEdit);
		controlPanel.add(p1);
		controlPanel.add(p2);
		controlPanel.add(p3);
		controlPanel.add(p4);
		return controlPanel;
	}

	/**
	 * CUT is enabled only when the flag and enableCrop are both true; Play Edit is left alone so
	 * it can stop a running preview.
	 */
	private void enableSeekButtons(boolean b) {
		minus5.setEnabled(b);
		minus1.setEnabled(b);
		plus1.setEnabled(b);
		plus5.setEnabled(b);
		goIn.setEnabled(b);
		goOut.setEnabled(b);
		setIn.setEnabled(b);
		setOut.setEnabled(b);
		trim.setEnabled(b);

		cutButton.setEnabled(b && enableCrop);

		slider.setEnabled(b);
	}

	/**
	 * Used by TRIM, which also blocks Play Edit while it commits.
	 */
	private void enableAllSeekButtons(boolean b) {
		enableSeekButtons(b);
		playEdit.setEnabled(b);
	}

	/**
	 * Creates the panel for displaying time
	 * information about the clip
	 * @return parent container with all components
	 */
	private JXPanel initStatusTimes() {

		JXPanel timeCodeHolder = new JXPanel(new BorderLayout());
		/*
		 * Time In
		 * Current Time
		 * Time Out
		 */
		timeCodeHolder.add(timeInLabel,BorderLayout.WEST);
		timeCodeHolder.add(currTimeLabel,BorderLayout.CENTER);
		timeCodeHolder.add(timeOutLabel,BorderLayout.EAST);
		currTimeLabel.setHorizontalAlignment(JLabel.CENTER);


		// Resets the IN and OUT frames from the selected clip's body, dropping any unsaved markers
		// of the previous clip.
		timeIn = selectedClip.getVideoBody().getStart();
		timeOut = selectedClip.getVideoBody().getStop();
		displayTimeIn( timeIn );
		displayTimeOut( timeOut );
		displayCurrTime( 0 );

		return timeCodeHolder;
	}

	/**
	 * The slider's model and UI come from refreshSlider; the listener only reports and jogs.
	 */
	private JXPanel initSlider() {
		JXPanel holder = new JXPanel(new BorderLayout());
		// Create the slider
		slider = new JSlider();


		refreshSlider();

		// Handles when the slider is changed
		slider.addChangeListener( new ChangeListener() {
			@Override
			public void stateChanged( ChangeEvent e ) {

				// slider values are frames * 100 the following will divide the value by 100
				// Display the label accordingly
				displayCurrTime( slider.getValue() / 100 );

				// Jogs only when the card's playback status is positive and not 2; otherwise the
				// move just updates the label.
				if (card.getPlaybackStatus() > 0
						&& card.getPlaybackStatus() != 2) {
					card.commandJogAbsolute(slider.getValue() / 100);
				}
			}
		});

		slider.setOpaque(true);

		// The min will always be zero
		slider.setValue(0);
		// Setting 0 after the listener is attached fires it once, so the current-time label starts
		// at frame 0.
		holder.add(slider,BorderLayout.NORTH);
		return holder;
	}

	/**
	 * Does nothing until initSlider has created the slider. Errors are logged and leave the slider
	 * as it was.
	 */
	private void refreshSlider() {
		try {
			if(slider != null){
				if(!(slider.getUI() instanceof MyBasicSliderUI)) {
					slider.setUI(new MyBasicSliderUI(slider));
				}
				// Example: an essence of 251 frames gives maxVal 25000, frame 250 at scale 100. A
				// duration of 0 would give -100, so maxVal becomes 100.
				int maxVal = (selectedClip.getVideoBody().getEssenceDuration() - 1) * 100;
				if (maxVal < 0) {
					maxVal = 100;
				}
				// The two inner values are the IN and OUT markers at clip start and stop times
				// 100; Set IN, Set OUT, Go IN, Go OUT and CUT all read or write them.
				MyBoundedRangeModel model = new MyBoundedRangeModel(0, 0, maxVal, selectedClip.getVideoBody().getStart() * 100, selectedClip.getVideoBody().getStop() * 100);
				slider.setModel(model);
				// Example: maxVal 25000 gives major ticks every 2500 and minor ticks every 250,
				// about ten of each.
				int majorTick = maxVal / 10;
				int minorTick = majorTick / 10;
				slider.setMinorTickSpacing(minorTick);
				slider.setMajorTickSpacing(majorTick);
				slider.setPaintTicks(true);
				Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
				labelTable.put( new Integer( 0 ), new JLabel( "00:00:00.0" ) );
				// Three labels: zero, the midpoint and the end, written as seconds strings from
				// the clip's duration minus one frame.
				labelTable.put( new Integer( maxVal / 2 ), new JLabel( Clip.getSecondsInString(Double.valueOf(selectedClip.getDurationInSeconds(selectedClip.getDuration() - 1) / 2.0)) ) );
				labelTable.put( new Integer( maxVal ), new JLabel( Clip.getSecondsInString(Double.valueOf(selectedClip.getDurationInSeconds(selectedClip.getDuration() - 1))) ) );
				slider.setLabelTable( labelTable );
				slider.setPaintLabels(true);
				slider.repaint();
			}
		} catch (Exception e) {
			log.error("refreshSlider - Exception while refreshing slider", e);
		}

	}

	/**
	 * Each throbber listener checks its button for null before repainting it.
	 */
	private ImageCache.ImageListener trimThrobberListener = new ImageCache.ImageListener() {
		@Override
		public void imageChanged(ImageCache.SmartImage image) {
			if (trim == null) {
				return;
			}
			trim.repaint();
		}
	};

	private ImageCache.ImageListener cutThrobberListener = new ImageCache.ImageListener() {
		@Override
		public void imageChanged(ImageCache.SmartImage image) {
			if (cutButton == null) {
				return;
			}
			cutButton.repaint();
		}
	};

	private ImageCache.ImageListener playEditThrobberListener = new ImageCache.ImageListener() {
		@Override
		public void imageChanged(ImageCache.SmartImage image) {
			if (playEdit == null) {
				return;
			}
			playEdit.repaint();
		}
	};



	/**
	 * Registers one listener on the card for the whole dialog; cropProgress and cropDone are the
	 * events of the cut started by doCutAction, and dispose removes the listener through
	 * cleanListeners.
	 */
	private void initListeners()
	{
		pcl = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {

				if("cropProgress".equals(evt.getPropertyName())) {
					Integer crop = (Integer) evt.getNewValue();
					// Progress of 100 or more is ignored; cropDone ends the cut.
					if (crop.intValue() < 100) {
						// The icon check makes the switch happen once per cut; later events only
						// change the percentage text, which also makes doCutAction ignore clicks.
						if (cutButton.getIcon() != ImageManager.smallThrobber2) {
							cutButton.setIcon(ImageManager.smallThrobber2);
							enableSeekButtons(false);
							playEdit.setEnabled(false);
							// Crop needs the button to be enabled.
							cutButton.setEnabled(true);
						}
						cutButton.setText(crop + "%");
					}
				} else if("cropDone".equals(evt.getPropertyName())) {
					// Restores the buttons first, then reports any non-zero error code without
					// stopping the reload below.
					cutButton.setIcon(null);
					cutButton.setText("CUT");
					enableSeekButtons(true);
					playEdit.setEnabled(true);
					int errorCode = (Integer) evt.getNewValue();
					if(errorCode != 0){
						U.errmsg(ClipListPropertiesPanel.this, "Failed to perform crop, error code: " + errorCode);
					}
					// After the cut, the clip is reloaded from DataManager, made current through
					// setSelectedClip, and its start and stop become the IN and OUT; the temporary
					// list is then cued again.
					try {
						card.commandStopAndWait(0);
						Clip newClip = dataMgr.reloadClip(selectedClip.getUID());
						setSelectedClip(newClip);
						refreshList(-1);
						setTimeIn(selectedClip.getVideoBody().getStart());
						setTimeOut(selectedClip.getVideoBody().getStop());
						card.commandCueAndWait(0, clist10k.getUID());
					} catch (Exception e) {
						log.error("Crop Done - Exception reloading clip after crop", e);
						U.errmsg(ClipListPropertiesPanel.this, "Error reloading clip after crop.\nParameters may not be accurate until " +
								"'Refresh All' is called.");
					}
					// Cleared in both outcomes so the start-advanced thread can cue again.
					ClipListPropertiesPanel.this.isInCut = false;
				}
			}
		};
		card.addPropertyChangeListener(pcl);
	}

	/**
	 * The clip listeners come off only when pclClip10k exists, which means advanced mode was
	 * entered at least once.
	 */
	private void cleanListeners(){
		if (pcl != null)
			card.removePropertyChangeListener(pcl);

		if (pclClip10k != null && selectedClip != null) {
			selectedClip.removePropertyChangeListener(pclClip10k);
			selectedClip.removePropertyChangeListener(this);
		}

		if (pclClipList10k != null && clipList != null) {
			clipList.removePropertyChangeListener(pclClipList10k);
		}

	}

	/**
	 * Writes IN and OUT into the real clip on a pool thread, commits it, refreshes its file
	 * markers from the card when they are dirty, and then cues the temporary clip at the slider
	 * frame again.
	 */
	private void doTrimAction() {
		try {
			trim.setIcon(ImageManager.smallThrobber2);

			ThreadPool.start(new Runnable() {

				@Override
				public void run() {
					// All edit controls, Play Edit included, stay off until the thread finishes;
					// an exception before the end leaves them off.
					enableAllSeekButtons(false);
					selectedClip.getVideoBody().setStart(timeIn);
					selectedClip.getVideoBody().setStop(timeOut);
					selectedClip.getVideoBody().updateValuesOnDurationChange();
					card.commandStopAndWait(0);

					try {
						selectedClip.commit();
					} catch (Exception e) {
						log.error("Error Committing clip " + selectedClip.getUID(), e);
					}

					// Markers are used only when the card returns some whose UID matches the clip;
					// otherwise the flag stays set and the next TRIM tries again.
					if (clipMarkersDirty) {
						ClipFileMarker markers = card.commandGetFileMarkersForClipAndWait(selectedClip.getUID());
						if (markers != null && markers.getUid() == selectedClip.getUID()) {
							selectedClip.setFileMarkers(markers);
							try {
								selectedClip.commit();
								clipMarkersDirty = false;
							} catch (Exception e) {
								log.error("Error committing clip " + selectedClip.getUID(), e);
							}
						} else {
							log.error("doTrimAction - Failed to retrieve file markers");
						}
					}

					// Jogs to the slider's current frame, for example slider 3700 gives frame 37,
					// so the card shows what the slider shows.
					card.commandCueAndWait(0, clip10k.getUID());
					card.commandJogAbsoluteAndWait(slider.getValue() / 100);
					trim.setIcon(null);
					enableAllSeekButtons(true);
				}
			}, "TRIM Thread");

		} catch (Exception e1) {
			log.error("trim.actionPerformed - Exception in TRIM", e1);
		}
	}

	/**
	 * Permanently crops the fill essence to the IN and OUT markers, after warning about other
	 * clips that share it. Then every other clip on that essence is deleted and the card is sent
	 * the cut; completion arrives through the card listener.
	 */
	private void doCutAction() {
		try {

			// While a cut runs the button shows a percentage, so clicks are ignored until cropDone
			// restores "CUT".
			if (!cutButton.getText().equals("CUT")) {
				return;
			}

			final MyBoundedRangeModel model = (MyBoundedRangeModel)slider.getModel();
			// Example: marker values 1200 and 4800 crop frames 12 to 48.
			final int cropIn = model.getInnerValue1() / 100;
			final int cropOut = model.getInnerValue2() / 100;

			// Check that essence is not in use
			String title = "Cutting Video Essence";
			final ClipVideoElement body = selectedClip.getVideoBody();
			VideoEssence fillEssence = body.getFillEssence();
			if(fillEssence != null) {
				VideoEssenceHelper helper = new VideoEssenceHelper();
				// With a count of zero nothing happens. One reference gets a short warning; more
				// list the other clips.
				int cliplistCount = helper.getReferencedClipsSize(fillEssence.getUID());
				if(cliplistCount > 0) {
					if (cliplistCount > 1) {
						String dialogMessage = "";

						// Collect the ClipLists owning the other clips that use this essence
						List<ClipList> cliplistArray = new ArrayList<ClipList>();
						int otherClips = 0;
						int otherClipsCliplists = 0;
						// The temporary clip 10000 and the selected clip are left out; each owning
						// list is recorded once.
						for (Clip clip : fillEssence.getClips()) {
							if (clip.getUID() == 10000 || clip.getUID() == selectedClip.getUID())
								continue;

							otherClips++;
							if (!cliplistArray.contains(clip.clipListOwner)) {
								otherClipsCliplists++;
								cliplistArray.add(clip.clipListOwner);
							}
						}

						// Only display up to 10 clip references
						StringBuffer listRefs = new StringBuffer();
						// At most 10 clip lines are listed. Example: 14 other clips give 10 lines
						// and "(plus 4 more clip)".
						int refLimit = 10;
						int totalClips = 0;
						int totalLists = 0;
						for (ClipList clipListRef : cliplistArray) {
							if (refLimit <= 0) {
								break;
							}
							totalLists++;
							listRefs.append("\n" + "- ClipList : [");
							listRefs.append(clipListRef.getUID());
							listRefs.append("] ");
							listRefs.append(clipListRef.getDescription());
							for (Clip clip : fillEssence.getClips()) {
								if (clip.clipListOwner == clipListRef
										&& clip.getUID() != selectedClip.getUID()) {
									if (refLimit <= 0) {
										break;
									}
									if(clip.getUID() == 10000) {
										continue;
									}
									refLimit--;
									totalClips++;
									listRefs.append("\n" + "        - Clip : [");
									listRefs.append(clip.getUID());
									listRefs.append("] ");
									listRefs.append(clip.getDescription());
								}
							}
						}

						String pattern = "*** WARNING *** \n"
								+ "Cutting this video essence will affect permanently the original essence\n"
								+ "and references to the following Clip List%s will be removed:\n";
						// The plural "s" follows the reference count, not the number of lists
						// shown.
						dialogMessage = String.format(pattern, (cliplistCount > 1 ? "s" : ""));
						dialogMessage += listRefs.toString();
						if (totalClips < otherClips) {
							dialogMessage += "\n(plus " + (otherClips - totalClips) + " more clip)";
						}
						dialogMessage += "\n\nWould you like to continue?";

						if (JOptionPane.showConfirmDialog(this, dialogMessage, title,
								JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
							return;
						}
					} else {
						String dialogMessage = "*** Warning ***\n"
								+ "Cutting this video essence will affect permanently the original essence."
								+ "\n\nWould you like to continue?";
						if (JOptionPane.showConfirmDialog(this, dialogMessage, title,
								JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
							return;
						}
					}

					// On a pool thread: mark the cut as running, stop the card, commit the IN and
					// OUT, delete every clip on the essence except the selected one, then send the
					// cut.
					ThreadPool.start(new Runnable() {
						@Override
						public void run() {
							log.info("Performing cut on clip " + selectedClip.getUID() + " from frames " + cropIn + " to " + cropOut);
							isInCut = true;
							cutButton.setEnabled(false);
							card.commandStopAndWait(0);
							body.setStart(timeIn);
							body.setStop(timeOut);
							body.updateValuesOnDurationChange();

							try {
								selectedClip.commit();
							} catch (Exception e) {
								log.error("Error Committing clip " + selectedClip.getUID(), e);
							}

							try {
								List<Clip> itemsToRemove = new ArrayList<Clip>();

								for (Clip essenceClip : selectedClip.getVideoBody().getFillEssence().getClips()) {
									if (essenceClip.getUID() != selectedClip.getUID())
										itemsToRemove.add(essenceClip);
								}

								dataMgr.deleteClip(itemsToRemove);
								refreshList(-1);
								// Only the request is sent here; isInCut and the button are reset
								// by the cropDone event, or in the catch below if the deletions
								// fail.
								card.commandCut(selectedClip.getUID(), cropIn, cropOut);
							} catch (Exception e) {
								log.error("Exception removing clip reference before CUT (cut not done)", e);
								cutButton.setEnabled(true);
								isInCut = false;
							}
						}
					}, "Cut Action");
				}
			}
		} catch (Exception e1) {
			log.error("doCutAction", e1);
		}
	}

	/**
	 * Checks entry into advanced mode, then flips showAdvanced, starts or stops the temporary
	 * list, updates the button and Add/Del, and resizes the dialog. The edit view is removed first
	 * in both directions.
	 */
	private void doAdvancedAction() {

		// Remove video edit view from panel
		if (videoEditView != null) {
			remove(videoEditView);
		}

		// Go to Advanced check
		if (!showAdvanced) {
			VideoEssence fill = selectedClip.getVideoBody().getFillEssence();
			VideoEssence key = selectedClip.getVideoBody().getKeyEssence();
			AudioEssence audio = selectedClip.getAudioBodyEssence();
			// Card mode 1, which the message calls Record Mode, blocks entry; so do a missing fill
			// essence, fill and key differing by more than 1 frame, and video and audio more than
			// 0.04 seconds apart.
			if (hmp.getCardMode() == 1) {
				U.errmsg(this, "Can't go to Advanced mode while card is in Record Mode.");
				return;
			} else {
				if (!selectedClip.hasFillEssence()) {
					U.errmsg(this, "Can't go to Advanced mode: No video essence selected for main playback");
					return;
				}

				if (selectedClip.hasKeyEssence()
						&& Math.abs(fill.getDuration() - key.getDuration()) > 1) {
					U.errmsg(this, "Can't go to Advanced mode: Fill & Key Essences don't have the same number of frames");
					log.info("Fill frames: " + fill.getDuration() + " key frames: " + key.getDuration());
					return;
				}

				if (selectedClip.hasAudioEssence() && Math.abs(fill.getDurationInSeconds() - audio.getDurationInSeconds()) > 0.04) {
					U.errmsg(this, "Can't go to Advanced mode: Video & Audio Essences don't have the same number of frames");
					log.info("Fill frames: " + fill.getDuration() + " Audio frames: " + audio.getDurationInFrames(fill.getFormat()));
					log.info("Time difference: " + (fill.getDurationInSeconds() - audio.getDurationInSeconds()) + " seconds");
					return;
				}
			}

			// Fill is sure to exist here, so its UID is checked without hasFillEssence; the order
			// matches setSelectedClip.
			if (fill.getUID() == 0 || fill.getUID() == 1) {
				U.warnmsg(this, "Video essence " + fill.getUID() + " is read only and cannot be cropped.\nDisabling Crop");
				enableCrop = false;
			}
			else if (selectedClip.hasAudioEssence() && (audio.getUID() == 0)) {
				U.warnmsg(this, "Audio essence 0 ais read only and cannot be cropped.\nDisabling Crop");
				enableCrop = false;
			}
			else if (selectedClip.hasKeyEssence() && (key.getUID() == 0 || key.getUID() == 1)) {
				U.warnmsg(this, "Video essence " + key.getUID() + " is read only and cannot be cropped.\nDisabling Crop");
				enableCrop = false;
			} else {
				enableCrop = true;
			}
		}


		//Flip Switch
		showAdvanced = !showAdvanced;

		// If moving into advance
		if(showAdvanced){
			// Set up the temporary clip list before entering Advance Mode
			if (!startAdvanced()) {
				return;
			}

			// startAdvanced has already queued the cue; the view is built after it so the slider
			// is ready for Go IN.
			advancedBtn.setText("Simple");
			advancedBtn.setIcon( hmp.loadImageResource("images/prevprev.png" ));
			advancedBtn.setHorizontalTextPosition(JButton.RIGHT);

			// Create Video edit view
			videoEditView = initVideoEditView();
			add(videoEditView, BorderLayout.CENTER);
			videoEditView.setAlpha(0.01f);
			doGoInAction();

			// Add and Del stay off in advanced mode so the list does not change while the
			// temporary clip mirrors the selected one.
			deleteButton.setEnabled(false);
			addButton.setEnabled(false);

		}
		else{
			advancedBtn.setText("Advanced");
			advancedBtn.setIcon( hmp.loadImageResource("images/nextnext.png" ));
			advancedBtn.setHorizontalTextPosition(JButton.LEFT);

			// Stops the card and unlocks the summary through the background run in stopAdvanced.
			stopAdvanced();
			deleteButton.setEnabled(true);
			addButton.setEnabled(true);
		}


		// Re-layout the dialog and fade in the video edit view
		if(!quickAdvancedSwitch) {
			// The dialog is re-packed because adding or removing the edit view changes its size.
			setCenterHeight(true);
			pack();
			videoEditView.disolveIn();
		}
		else{
			validate();
			videoEditView.disolveIn();
		}
	}

	/**
	 * Moves the clip up in the list first, then points the selection at it again and commits the
	 * new order; a failed commit is only logged.
	 */
	private void doUpAction() {
		if (selectedClip != null) {
			clipList.moveUp(selectedClip);
			int index = list.getSelectedIndex();
			// Example: a clip at row 3 becomes row 2; row 0 stays 0. setSelectedValue then looks
			// the clip up in the old list data.
			if(index > 0) {
				index--;
			}
			list.setSelectedIndex(index);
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
	 * Mirrors doUpAction; the last row stays where it is.
	 */
	private void doDownAction() {
		if (selectedClip != null) {
			clipList.moveDown( selectedClip );
			int index = list.getSelectedIndex();
			if(index < list.getModel().getSize() - 1) {
				index++;
			}
			list.setSelectedIndex(index);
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
	 * Gets a free clip UID from DataManager, registers the clip in both the list and DataManager,
	 * and selecting it makes it the edited clip through the selection listener.
	 */
	private void doAddAction() {
		int uid = dataMgr.getAvailableUID("clip");
		Clip newClip = new Clip(uid);
		clipList.addClip(newClip);
		dataMgr.add( newClip );
		try {
			clipList.commit();
		} catch (Exception e) {
			log.error("doAddAction", e);
		}
		refreshList(-1);
		list.setSelectedValue(newClip, true);
	}

	/**
	 * A list always keeps at least one clip, which the constructor also requires.
	 */
	private void doDeleteAction() {
		if (list.getModel().getSize() <= 1) {
			U.errmsg(this, "Clip lists should have a minimum of one clip.\nCan't delete selected clip.");
		}
		else {
			Clip selectedClip = (Clip)list.getSelectedValue();
			// Remove Clip from client list
			clipList.removeClip(selectedClip);
			int index = list.getSelectedIndex();
			refreshList(-1);
			// Selects the row above the deleted one, or row 0 when the first row was removed.
			if(index <= 0) {
				index = 0;
			}
			else {
				index--;
			}
			list.setSelectedIndex(index);

			// The clip has already left the list, so a failure here is only logged.
			try { // Commit removal to HMP
				dataMgr.deleteClip(selectedClip);
				clipList.commit();
			} catch (Exception e) {
				log.error("doDeleteAction - Error deleting clip from cliplist", e);
			}
		}
	}

	/**
	 * Does nothing before advanced mode has built the temporary list. Uses the button text as its
	 * state: Play Edit commits and cues the preview, Stop pauses it.
	 */
	private void doPlayEditAction() {
		if (clist10k != null) {
			try {
				if (playEdit.getText().equals("Play Edit")) {
					enableSeekButtons(false);
					new Thread(new Runnable() {
						public void run() {
							card.commandStopAndWait(0);

							try {
								clip10k.commit();
							} catch (Exception e) {
								log.error("Error committing clip " + clip10k.getUID(), e);
							}

							// Markers are fetched only after the commit so the card has the
							// current range; a UID mismatch keeps the flag set for the next try.
							if (clip10kMarkersDirty) {
								// Once clip is committed, we need to retreive markers from HMP
								playEdit.setText("Setting markers...");
								playEdit.setIcon(ImageManager.smallThrobber2);
								ClipFileMarker markers = card.commandGetFileMarkersForClipAndWait(clip10k.getUID());
								if (markers != null && markers.getUid() == clip10k.getUID()) {
									clip10k.setFileMarkers(markers);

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
							// Plays the whole temporary list, so its loop count and end behaviour
							// apply to the preview.
							card.commandCueplay(0, clist10k.getUID());
							playEdit.setText("Stop");
							playEdit.setIcon(null);
						}
					}).start();
				} else if (playEdit.getText().equals("Stop")) {
					// Pauses rather than stops, then gives the seek controls back.
					new Thread(new Runnable() {
						public void run() {
							playEdit.setText("Stopping...");
							card.commandPauseAndWait(0);
							playEdit.setText("Play Edit");
							enableSeekButtons(true);
						}
					}).start();
				}
			} catch (Exception e1) {
				log.error("doPlayEditAction", e1);
			}
		}
	}

	/**
	 * Does nothing before initSlider has run; moving the slider triggers its listener, which shows
	 * the frame and may jog the card.
	 */
	private void doGoInAction() {
		if(slider != null) {
			MyBoundedRangeModel model = (MyBoundedRangeModel)(slider.getModel());
			slider.setValue(model.getInnerValue1());
		}
	}

	/**
	 * Keeps the current selection, or row 0 when nothing is selected; the index argument is not
	 * read.
	 */
	public void refreshList(int index) {
		int selected = list.getSelectedIndex();

		list.setCellRenderer(new ClipCellRenderer());

		if(list != null) {
			list.setListData(clipList.getClipsVector());
		}
		// When the selected row changes, the list's selection listener runs and rebuilds the edit
		// view.
		if(selected == -1) {
			selected = 0;
		}
		list.setSelectedIndex(selected);

		list.invalidate();
		validate();


	}

	/**
	 * Reuses one panel and label for every row, as Swing renderers are only used to paint.
	 */
	private class ClipCellRenderer implements ListCellRenderer {

		JLabel component = new JLabel("", null, SwingConstants.CENTER);
		JPanel pan = new JPanel();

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

		/**
		 * This is the only method defined by ListCellRenderer.  We just
		 * reconfigure the Jlabel each time we're called.
		 */
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

			Clip clip = (Clip) value;
			if ( clip != null ) {

				ImageIcon tmpicon = null;

				Image img = clip.getThumbnail().getImage();
				// The thumbnail is scaled to 85 by 64 on each paint, which fits the 85 by 85 cell
				// with room for the name.
				ImageIcon scaled = new ImageIcon(img.getScaledInstance(85, 64, Image.SCALE_SMOOTH));

				// Selected rows are purple with white text, others white with black text.
				pan.setBackground(isSelected ? new Color(128,0,128) : Color.white);
				component.setIcon(scaled);
				component.setText(clip.getName());
				component.setBackground(isSelected ? new Color(128,0,128) : Color.white);
				component.setForeground(isSelected ? Color.white : Color.black);
				pan.setSize(85, 85);
				pan.setPreferredSize(new Dimension(85, 85));
				return pan;
			}

			// A null value gets an empty label.
			return new JLabel();
		}

	}

	/**
	 * Gets a list of the clips with invalid parameters (no fill essence)
	 * @return
	 */
	private List<Clip> getInvalidClips() {
		// Clips without a fill essence; empty when there is no clip list.
		List<Clip> clipList;

		clipList = new ArrayList<Clip>();

		if (this.clipList != null) {
			for(Clip clip : this.clipList.getClipsVector()) {
				if (!clip.hasFillEssence()) {
					clipList.add(clip);
				}
			}
		}

		return clipList;
	}

	/**
	 * Removes the clips from the list, commits the list, and only then deletes them through
	 * DataManager; a failed commit is logged and the deletion still runs.
	 */
	private void processDeleteInvalidClips(List<Clip> clipList) {
		//For every invalid clip, remove from client side list
		for(Clip clip : clipList) {
			this.clipList.removeClip(clip);
		}
		try {
			this.clipList.commit();
		} catch (Exception e) {
			log.error("Error Committing clip list " + this.clipList.getUID(), e);
		}

		//Finally, remove the invalid clips from the HMP
		dataMgr.deleteClip(clipList);
	}

	/**
	 * Validate the invalid clips and asks a confirmation to the user
	 * if there is invalid clip in the list
	 * @return true if it's okay to close the window
	 */
	private boolean validateClipsBeforeClose() {
		// Returns true when there is nothing invalid. Otherwise it asks, and on yes deletes the
		// invalid clips, or the whole list if every clip is invalid.
		List<Clip> invalidClips = getInvalidClips();
		int clipCount = invalidClips.size();
		int remainingCount;
		String msg = "";
		String invalidTitlePlural = "Invalid clips";
		String invalidTitle = "Invalid clip";

		if (invalidClips.size() == 0) {
			return true;
		}

		boolean deleteWholeList = false;
		// Example: 3 invalid out of 5 gives "There is 3 invalid clips ... will delete them."
		if (clipCount == clipList.getClipsVector().size()) {
			deleteWholeList = true;
			remainingCount = 1;
			String pattern = "All the clips in the clip list are invalid (no fill essence), the application " +
					"will delete the clip list and the%s invalid clip%s.\n" +
					"Do you want to continue?";
			String s = "";
			if (clipCount > 1) {
				s = "s";
			}
			String pad = "";
			if (clipCount > 1) {
				pad += " " + clipCount;
			}
			// With all clips invalid, one clip reads "the invalid clip" and three read "the 3
			// invalid clips".
			msg = String.format(pattern, pad, s);
		}
		else {
			String pattern = "There is %s invalid clip%s (no fill essence) in the cliplist, the application " +
					"will delete %s.\n" + "Do you want to continue?";
			if (clipCount == 1) {
				msg = String.format(pattern, clipCount, "", "it");
			} else {
				msg = String.format(pattern, clipCount, "s", "them");
			}
		}

		int response = JOptionPane.showConfirmDialog(this, msg,
				(invalidClips.size() == 1 ? invalidTitle : invalidTitlePlural),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		// Closing the question or choosing No keeps the window open; any other answer deletes.
		switch(response) {
		case JOptionPane.CLOSED_OPTION:
		case JOptionPane.NO_OPTION:
			return false;
		default:
			if (deleteWholeList) {
				// Remove clipList from HMP and from MainPanel
				dataMgr.deleteClipList(clipList);
			} else {
				processDeleteInvalidClips(invalidClips);
			}
			return true;
		}
	}

	@Override
	public void dispose() {
		// Returning early when the user declines leaves the window open, since super.dispose is
		// skipped.
		if(!isDisposed){
			// Check for invalid clips before closing
			if (!validateClipsBeforeClose()) {
				return;
			}

			ImageManager.smallThrobber2.removeImageListener(trimThrobberListener);
			ImageManager.smallThrobber2.removeImageListener(cutThrobberListener);
			ImageManager.smallThrobber2.removeImageListener(playEditThrobberListener);
			cleanListeners();
			if(clipPropertiesPanel != null)
				clipPropertiesPanel.clean();
			// Stops channel 0 so no preview keeps running after the dialog closes.
			card.commandStop(0);
			isDisposed = true;
		}
		super.dispose();
	}

	/**
	 * In advanced mode it stops the card only when playback status is non-zero and resets Play
	 * Edit and the seek controls.
	 */
	public void stopPlayingTempClip() {
		if(showAdvanced) {
			if (card.getPlaybackStatus() != 0) {
				card.commandStopAndWait(0);
			}
			playEdit.setText("Play Edit");
			enableSeekButtons(true);
		}
	}

	/**
	 * Cues the temporary clip again and jogs to the slider's frame, as at the end of TRIM.
	 */
	public void resumePlayingTempClip() {
		if(showAdvanced) {
			card.commandCueAndWait(0, clip10k.getUID());
			card.commandJogAbsoluteAndWait(slider.getValue() / 100);
		}
	}
}
