/*
 * Swing control panel for a card that plays and records clips. It builds tabs for status,
 * settings, clips, recording, thumbnail preview, audio meters, options, presets and info, then
 * keeps them in step with card parameters. Values arrive two ways. ProxyProcessorImpl.newVal
 * reacts to single keyed updates registered in setupProxyProcessors. notifyAllDataArrived and
 * notifyUpdateDataArrived pull parameters through proxy to refresh tables, the clip tree and
 * durations. User actions go out through setParameter, mostly from actionPerformed, the audio
 * table models and the option panels. Shared state such as mCardMode, serviceVersion, the clip
 * maps and the selected ids ties these paths together. updatePanelWithServiceVersion runs
 * setupClips and trims features by version, and updateCardMode then swaps the playback and record
 * layouts and moves the single player component between panels.
 */
package com.briberia.densite.card.HMP.ui;

import com.briberia.densite.card.HMP.data.ClipMetadata;
import com.briberia.densite.card.HMP.data.RootNode;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.tools.streaming.ui.AlmPlayer;
import com.briberia.densite.tools.streaming.ui.AudioScaleControl;
import com.briberia.densite.tools.streaming.ui.AudioScaleControlParent;
import com.briberia.densite.tools.streaming.ui.ThumbnailPlayer;
import com.briberia.icontrol.beans.BeanConfirmationListener;
import com.briberia.icontrol.beans.DashItemInfo;
import com.briberia.icontrol.beans.DashItemStatus;
import com.briberia.icontrol.beans.MTBChoice;
import com.briberia.icontrol.beans.MTButtonChoice;
import com.briberia.icontrol.beans.MTComboBox;
import com.briberia.icontrol.beans.MTDashBoard3;
import com.briberia.icontrol.beans.MTSliderH;
import com.briberia.icontrol.beans.ProxyProcessor;
import com.briberia.icontrol.beans.view.CheckBox2;
import com.briberia.icontrol.beans.view.CustomizedRadio;
import com.briberia.icontrol.panel.MTGenericPanel;
import com.briberia.icontrol.panel.MultiMenuCollapsablePanel;
import com.briberia.icontrol.panel.tools.OptionPanel;
import com.briberia.icontrol.panel.tools.OptionPanelListener;
import com.briberia.icontrol.service.LEX;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.log4j.Logger;
import com.briberia.icontrol.beans.ProxyProcessorListener;
import com.briberia.icontrol.beans.view.SelectableObject;
import com.briberia.icontrol.beans.view.SelectionListener;
import com.briberia.icontrol.service.IC_StringKeys;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import com.briberia.densite.coreconstants.VideoResolution;
import com.briberia.icontrol.beans.MTGridLayout;
import java.awt.Container;
import java.awt.Dimension;
import javax.swing.tree.TreePath;
import com.briberia.icontrol.service.MTParameter;
import java.awt.Insets;
import java.util.Collection;
import java.util.StringTokenizer;
import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import com.briberia.icontrol.beans.DashItemInterface;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import javax.swing.BoxLayout;
import javax.swing.tree.TreeSelectionModel;
import java.awt.Graphics;
import java.awt.Graphics2D;
import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import com.briberia.icontrol.beans.MTCheckBox;
import java.beans.PropertyVetoException;
import com.briberia.icontrol.beans.GenericProxyProcessor;
import com.briberia.icontrol.beans.MTColorBoxStatus;
import com.briberia.icontrol.beans.MTStatusLabel;
import com.briberia.icontrol.beans.MTText;
import javax.swing.border.TitledBorder;
import java.awt.MediaTracker;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Set;
import javax.swing.text.Position;
import java.awt.event.ItemEvent;
import javax.swing.event.TreeSelectionEvent;

public class HMP1801_95 extends MultiMenuCollapsablePanel 
							implements HMP1801_0095Interface, 
										ActionListener, 
										AudioScaleControlParent, 
										OptionPanelListener, 
										TreeSelectionListener {
	// -----------------------------------------------------
	// Tree node
	private class TreeNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = 1L;
		/**
		 * Label shown in the tree, kept apart from the user object, which holds the numeric id
		 * used for sorting and selection. switchClipsSort and addNodeToTreeView read this text
		 * directly and strip the bracketed id prefix to compare names.
		 */
		private String mToString;
		/**
		 * One of ISROOT, ISCLIP_LIST or ISCLIP. displayClipProperties switches on it to choose
		 * between the clip list dialog and the clip dialog.
		 */
		private int mNodeType;

		public TreeNode(Object obj, String str, int nodeType) {
			super(obj);
			mToString = str;
			mNodeType = nodeType;
		}

		/**
		 * JTree renders nodes through toString, so returning the stored label makes the tree show
		 * "[0007] Name" instead of the Integer user object.
		 */
		public String toString() {
			return mToString;
		}

		public int getNodeType() {
			return mNodeType;
		}
	}
	
	private static final long serialVersionUID = -3387117286988329330L;
	///////////////////////////////////////////////////////////////////
	// Log4J Logger
	private static Logger log = Logger.getLogger(HMP1801_95.class);
	/**
	 * Used by formatTime to split a hundredths-of-a-second count into hours, minutes and seconds.
	 */
	private static int SEC_PER_HOUR = 3600;
	private static int SEC_PER_MIN = 60;
	/**
	 * Labels for the two options of each per-meter radio; refreshAlmMMRadio reapplies them with
	 * the second option enabled or disabled.
	 */
	private static final String[] ALM_PLAYER_TXT = { "OFF", "RALM" };
	private static final String BE_CAREFUL_AUDIO = "Warning: If you disable the Audio option, you will need to enter the license key again to reactivate it.";
	private static final String BE_CAREFUL_FILLKEY = "Warning: If you disable the Fill & Key option, you will need to enter the license key again to reactivate it.";
	private static final String BE_CAREFUL_RECORD = "Warning: If you disable the Record option, you will need to enter the license key again to reactivate it.";
	private static final String BE_CAREFUL_3D = "Warning: If you disable the 3D option, you will need to enter the license key again to reactivate it.";
	/**
	 * Positions in the vdcpCmd array: 6 holds the id of the playing clip, 7 the id of the cued
	 * clip, and 8 a status code that indexes MSG_STATUSES.
	 */
	private static final int ID = 6;
	private static final int CUED_ID = 7;
	private static final int CLIP_STATUS_ID = 8;
	/**
	 * Position 0 of vdcpCmd; a value of 1 means a clip list is cued.
	 */
	private static final int CUE = 0;
	private static final int LINE_STATUS = 0;
	private static final int LINE_SETTING = 1;
	private static final int LINE_CLIPS = 3;
	private static final int LINE_RECORD = 4;
	private static final int LINE_LOAD_APPLET = 5;
	private static final int LINE_REF = 7;
	private static final int LINE_THUMB = 8;
	private static final int LINE_RALM = 9;
	private static final int LINE_FACTORY = 11;
	private static final int LINE_OPT = 12;
	private static final int LINE_ALARMS = 13;
	private static final int LINE_INFO = 14;
	private static final int LINE_AUDIO = 9;
	private static final int LINES_DB = 3;
	
	private static final int LINES = 25;
	/**
	 * Status texts indexed by vdcpCmd[CLIP_STATUS_ID]; both VDCP handlers check the code against
	 * the array length before indexing. The last entry is not a card status but the prompt that
	 * doCue and doCueAndPlay show when no clip list is selected.
	 */
	private static final String MSG_STATUSES[] = {
		"Command succeeded", // 0
		"Invalid data in set_playback_mode message", // 1
		"Unknown command", // 2
		"Received a command other than STOP during the cueing of a clip", // 3
		"Invalid clip (clip missing or corrupt)", // 4
		"Received a PAUSE command while in CUE", // 5
		"Attempted to cue a clip in a different format from the clip already playing (you must send a STOP command before)", // 6
		"Received a PLAY command while already in PLAY and no clip cued", // 7
		"Received a PAUSE command while already in PAUSE state", // 8
		"Received a command other than CUE while in STOP state", // 9
		"Reference mismatch", // 10
		"Genlock glitch", // 11
		"No reference", // 12
		"Codec programing failed", // 13
		"Read video essence file failed", // 14
		"Audio error", // 15
		"Received Record command while already in Record state", // 16
		"Received a command other then Record while in Stop", // 17
		"Error during record setup", // 18
		"Received a Stop command while previous record clean up not completed", // 19
		"No signal at input", // 20
		"Initialization of video record failed", // 21
		"Initialization of audio record failed", // 22
		"Initialization of metadata record failed", // 23
		"Out of memory (no space left on the Compact Flash)", // 24
		"Record stopped because the CF was busy", // 25
		"Select a clip" // 26
	};
	
	/**
	 * Index of that last prompt entry, 26 for the 27-entry array, so adding statuses at the end
	 * would shift which text this selects.
	 */
	private static final int CUE_FIRST_INDEX = MSG_STATUSES.length-1;
	private static final String OPTION_ACT_AUDIO = "Audio Option is Activated";
	private static final String OPTION_ACT_FILLKEY = "Fill & Key Option is Activated";
	private static final String OPTION_ACT_RECORD = "Record Option is Activated";
	private static final String OPTION_ACT_3D = "3D Option is Activated";
	
	private static final String OPTION_NACT_AUDIO = "Audio Option is not Activated";
	private static final String OPTION_NACT_FILLKEY = "Fill & Key Option is not Activated";
	private static final String OPTION_NACT_RECORD = "Record Option is not Activated";
	private static final String OPTION_NACT_3D = "3D Option is not Activated";
	/**
	 * Further vdcpCmd flag positions, where a value of 1 means the state is active: 1 play, 2
	 * pause, 3 stop, 4 recording, 5 the phase after a recording stops.
	 */
	private static final int PAUSE_IDX = 2;
	private static final int PLAY_IDX = 1;
	private static final int RECORD_IDX = 4;
	private static final int POST_RECORD_IDX = 5;
	private static final int STOP = 3;
	private static final String STR_STATE_ERROR = "ERROR...";
	private static final String STR_STATE_PAUSED = "PAUSED...";
	private static final String STR_STATE_PLAYING = "PLAYING...";
	private static final String STR_STATE_READY = "READY...";
	private static final String STR_STATE_RECORDING = "RECORDING...";
	private static final String TXT_ACTIVATION_AUDIO = "Audio activation";
	private static final String TXT_ACTIVATION_FILLKEY = "Fill & Key activation";
	private static final String TXT_ACTIVATION_RECORD = "Record activation";
	private static final String TXT_ACTIVATION_3D = "3D activation";
	private static final String TXT_OPTION_AUDIO = "HMP-1801-OPT-AUD8(8 channels audio playback option).\nHMP-1801-OPT-AUD8 is a software option that enables the playback and embedding of 8 channels audio for the HMP-1801 card.\nFor additional details, please consult our Web site at http://www.vendor.example.\n\nTo activate the option on this card, please contact Example Corp Customer Service at +1-555-010-0000, and specify card serial number: ";
	private static final String TXT_OPTION_FILLKEY = "HMP-1801-OPT-KEY(Fill & Key playback option).\nHMP-1801-OPT-KEY is a software option that enables the playback of fill & key on the outputs of the HMP-1801 card.\nFor additional details, please consult our Web site at http://www.vendor.example.\n\nTo activate the option on this card, please contact Example Corp Customer Service at +1-555-010-0000, and specify card serial number: ";
	private static final String TXT_OPTION_RECORD = "HMP-1801-OPT-INPUT(Record option).\nHMP-1801-OPT-INPUT is a software option that enables recording in the HMP-1801 card.\nFor additional details, please consult our Web site at http://www.vendor.example.\n\nTo activate the option on this card, please contact Example Corp Customer Service at +1-555-010-0000, and specify card serial number: ";
	private static final String TXT_OPTION_3D = "HMP-1801-OPT-3D(Stereoscopic Playback Option).\nHMP-1801-OPT-3D is a software option that enables the playback of stereoscopic clips on the outputs of the HMP-1801 card.\nFor additional details, please consult our Web site at http://www.vendor.example.\n\nTo activate the option on this card, please contact Example Corp Customer Service at +1-555-010-0000, and specify card serial number: ";
	private static final String ALIGNMENT_NOTE = "<html><font size=3 color=#0000FF>Note:</font><br><font size=2 color=#0000FF>Timing values can only be changed while in stop state.</font></HTML>";
	private static final String MSG_CONFIRM_REBOOT = " <HTML>Changing IP settings will reboot the card, any playing clip will be stopped.<BR>The new parameters are:<BR>Host name: HMP1801<BR>IP address: 192.168.3.2<BR>Mask: 255.255.0.0<BR>Gateway: 0.0.0.0<BR><BR>Do you want to continue?<BR><HTML>";
	/**
	 * Shared formatters configured in the static block below: one decimal for load averages and
	 * megabytes, two decimals for gigabytes.
	 */
	private static DecimalFormat decimalTimingFormat;
	private static DecimalFormat decimalTimingFormat2;
    /**
     * Row indices into WIDTH_PLAYER and HEIGHT_PLAYER; resizePlayer picks one from videoFormat.
     */
    private static final int IDX_PLAYER_SIZE_SD	  = 0;
    private static final int IDX_PLAYER_SIZE_HD1080= 2;
    private static final int IDX_PLAYER_SIZE_HD720 = 3;
    // rows: video format group, columns: thumbnail size
    private static final int[][] HEIGHT_PLAYER = {
                    {60, 120, 240},  // SD

                    {60, 120, 216},
                    
                    {67, 135, 216},  // HD 1080
                    
                    {60, 120, 216}  // HD 720
                    
                    };
                    
    /**
     * Pixel size given to each of the four AlmPlayer meters in setupALM.
     */
    private static final int METER_H = 267;
    private static final int METER_W = 100;
    /**
     * Labels of the thumbnail player radio; processMMClick stops the player on index 0 and starts
     * it on index 1.
     */
    private static final String[] mmRadioLabels = { "OFF", "Thumbnail" };
    /**
     * Player widths in pixels; the row comes from IDX_PLAYER_SIZE_* and the column is thumbSize, 0
     * to 2. Together with HEIGHT_PLAYER, row 2 column 1 gives a 240 by 135 player.
     */
    private static final int[][] WIDTH_PLAYER = {{80, 160, 320},  // SD
                    {106, 213, 384},
                    {120, 240, 384},  // HD 1080
                    {106, 213, 384}  // HD 720
                    		};
    // Frame durations in seconds
    // This value is used for frame duration calculation from the frame count.
    private static final double[] FRAME_DURATION = {0.033366700033366704,    // 29.97 fps
											    	0.04,                    // 25 fps
											    	0.033366700033366704,    // 29.97 fps
											    	0.04,                    // 25 fps
    												0.033366700033366704,    // 29.97 fps
                    								0.04};                   // 25 fps
   	
    /**
     * Node type codes stored in TreeNode.mNodeType; the root uses ISROOT, clip lists ISCLIP_LIST
     * and clips ISCLIP.
     */
    private static final int ISCLIP = 2;
    private static final int ISCLIP_LIST = 1;
    private static final int ISROOT = 0;
    private static final int PLAYER_ENABLED = 1;
    private static final int PLAYER_DISABLED = 0;
    private static final String CLIP_PROP = "clip";
    private static final String CLIP_LIST_PROP = "cliplist";
    private static final String VIDEO_PROP = "video";
    private static final String VIDEO_KEY_PROP = "videoKey";
    private static final String AUDIO_PROP = "audio";
    private static final int TIMING_FORMAT_BB59 = 0;
    private static final int TIMING_FORMAT_BB50 = 1;
    private static final int TIMING_FORMAT_TL1080_59 = 2;
    private static final int TIMING_FORMAT_TL1080_50 = 3;
    private final String factoryPresetsLbl = "Factory/Presets";
    private JLabel presetsWarningLabel;
    /**
     * Set by doRecord when recording is requested and cleared by processRecordVDCP once the card
     * reports the recording flag.
     */
    private boolean mEnterName = false;
    // Set while the superclass processes all arrived data
    private boolean allDataInProgress;
    ///////////////////////////////////////////////////////////////////
    // UI controls
    private JButton applyButton;
    /**
     * Scale control bound to the first meter's audio scale, which the other three meters share, so
     * one control adjusts all four.
     */
    private AudioScaleControl asc;
    /**
     * True when dAudOptionStatus is non-zero; drives the audio option panel and the enabling of
     * the audio tabs.
     */
    private boolean audioOption;
    // Main tab buttons
    private JButton mBtnCue;
    private JButton mBtnCueAndPlay;
    private JButton mBtnLoadApplet;
    //Factory Settings
    private MTButtonChoice btnLoadFact;
    //User Presets
    private JPanel framePresets;
    private JPanel presetsPanel;
    private MTGenericPanel.InsetBorderedPanel afdGroupPane;
    private MTComboBox cmbUserConfig;
    private MTButtonChoice btnUserLoad;
    private MTButtonChoice btnUserSave;
    private JButton mBtnPause;
    private JButton mBtnPlay;
    private JButton mBtnRefresh;
    private JButton mBtnProp;
    private JButton mBtnRefreshCPUStatus;
    private JButton[] mBtnReset;
    private JButton mBtnSwitchSort;
    /**
     * Chooses whether addNodeToTreeView inserts lists by name or by id; switchClipsSort flips it
     * and reorders the existing nodes.
     */
    private boolean isClipSortedByName = true;
    private JButton mBtnResetIpConfig;
    private JButton mBtnStopPlay;
    private JButton mBtnStopRec;
    private JButton mBtnStartRec;
    private JButton mCancelButton;
    private CheckBox2 chkTakeControl;

    
    private BeanConfirmationListenerImpl confirmatonListener;
    private JLabel cpuUsage;
    private boolean fillkeyOption;
    // Record panel variables
    private boolean mRecordOption = false;
    private boolean _3DOption;
    private JLabel hc_cfSize;
    private JLabel hc_ramSize;
    private ImageIcon mImgPause;
    private ImageIcon mImgPlay;
    private ImageIcon mImgStop;
    private ImageIcon mImgRec;
    // Applet attributes
    private String jnlpAppletURL;
    /**
     * Kept so removeConfigPanel can destroy the launched process when the panel is torn down.
     */
    private Process jnlpProcess;
    private JLabel la_1_min;
    private JLabel la_15_min;
    private JLabel la_5_min;
    private JTextField lblRearType;
    /**
     * Kept in a field because the partition size arrives in dHardConfig and the usage in dCpMsg;
     * updateMemUsageMedia needs both and runs when either arrives.
     */
    private int mediaPartitionSize;
    /**
     * Guard so processMMClick starts the thumbnail player only once while it is already running.
     */
    private boolean mediaPlayerStarted;
    private int mediaUsage;
    private JLabel memUsage;
    private JLabel memUsageCF_Boot0;
    private JLabel memUsageCF_FileSystem;
    private JLabel memUsageCF_Media;
    /**
     * Last value per meter for the four METER_ENABLED keys; -1 until the first message, which
     * processAudio treats as "nothing received yet".
     */
    private int[] meterStatus;
    /**
     * Option selected on each meter radio: 0 stops the meter, 1 starts it.
     */
    private int[] mmAlmDisplay;
    private CustomizedRadio[] mmAlmRadio;
    /**
     * Option selected on the thumbnail radio; updateCardMode and tabSelected force it to 1 when
     * the player is shown in record mode.
     */
    private int mmDisplay;
    private CustomizedRadio mmRadio;
    private MTComboBox mmThumbnailSource;
    private boolean[] mmRadioStates;
    private JPanel mSettingPane;
    private JTabbedPane mSettingTab;
    private JLabel nrOfClips;
    private JPanel pnlAudioOutput;
    // status fields
    private JPanel pnlDB_Title;
    // Info tab
    private JPanel pnlInfoTab;
    private JPanel pnlTake;
	// Proxy Processors stuff
	private ProxyProcessorImpl ppImpl;
    private SelectionListenerImpl selListener;
    /**
     * Read from dServiceVersion in updatePanelWithServiceVersion; the thresholds 300, 400, 500 and
     * 510 decide which tabs and fields remain. It stays 0 until that parameter is read.
     */
    private int serviceVersion;
    /**
     * Last vThumb_M value, -1 until received; 0 disables the second thumbnail option.
     */
    private int streamEnableVal;
    private JLabel tabName;
    private ThumbnailPlayer mPlayer;
    /**
     * Column index into the player size tables, -1 until vThumb_F arrives; resizePlayer does
     * nothing while it is -1.
     */
    private int thumbSize;
    /**
     * Clip lists keyed by id; replaced wholesale from clipLst or dMediaQuery and cleared by
     * refreshList. processPlayVDCP does nothing while it is empty.
     */
    private Map<Integer, RootNode> mRootNodeList = new HashMap<>();
    private JTextField txtCued;
    private JTextField txtCurrentAction;
    private JTextArea txtPlaybackStatus;
    private JTextArea txtRecordStatus;
    private JTextField txtPlaybackDuration;
    private JTextField txtRecordDuration;
    private String txtGate;
    private JTextField txtGateway;
    private String txtHostN;
    private JTextField txtHostname;
    private String txtIP;
    // IP settings
    private JTextField txtIPAddress;
    private JTextField txtIPMask;
    private JLabel txtIPStatus;
    private String txtMask;
    /**
     * Last vdcpCmd array received; read by both VDCP handlers, including when dMediaAudioQuery
     * arrives without a new array.
     */
    private int[] vdcpCmd;
    /**
     * Last vOutFormat value, -1 until received; it selects the player size row.
     */
    private int videoFormat;
    private AlmPlayer[] vuMeters;
    private JPanel mAFDLineRangePane;
    private JPanel mVideoPlaybackTab;
    private MTBChoice mSettingOutputConfig;
    boolean startupTh = true;
    /**
     * Emb. Audio output to Audio File table structure
     */
    private EmbOutputToAudioFile mPlaybackAudioData;
    private JTable mAudioChSelTable;
    private AudioFileToEmbOutput mRecordAudioData;
    /*
     * Audio channel group enable
     */
    private EnableChannels mGrpTableData;
    private JTable mAudioGrpEnTable;
    /**=================================================================*/
    /**=======================C L I P   P R O P E R T I E S=============*/
    /**=================================================================*/
    /*========== clip and clip list information frame ==========*/
    private JDialog mClipPropertiesFrame = null;
    private JDialog mClipListPropertiesFrame = null;
    // Cliplist
    private Properties mClipProp = null;
    private Properties mClipListProp = null;
    private Properties mVideoProp = null;
    private Properties mVideoKeyProp = null;
    private Properties mAudioProp = null;
    /*
     * Number of available inputs
     */
    private int mMaximumAudioChannels = 16;
    private int mMaximumAudioGroups = 4;
    private JTabbedPane mRefTabPane;
    private MTGenericPanel.InsetBorderedPanel timingPane;
    private MTGenericPanel.InsetBorderedPanel keyOffsetPane;
    private MTSliderH mKeyOffsetVerSlider;
    private MTSliderH mKeyOffsetHorSlider;
    // -1 until the card mode is known
    private int mCardMode = -1;
    // Card mode
    // Playback
    // Playback panel
    private JPanel mPlaybackPanel;
    private JTabbedPane mPlaybackTab;
    private JButton mPlayBackButton;
    private JButton mRecordButton;
    private JLabel mModeChangeWarningRecord;
    private JLabel mModeChangeWarningPlayback;
    /**
     * Shown beside the indeterminate progress bar during a mode change; setCardMode adds both to
     * the target panel.
     */
    private JLabel mPleaseWait = new JLabel("Please wait while the card switches mode...");
    private JTabbedPane mRecordTab;
    private JScrollPane mScrollClipPane = null;
    /**
     * Root of the clip tree with user object -1; its children are clip list nodes, or flat clip
     * nodes when added by addClipToTreeView.
     */
    private TreeNode mRootNode;
    private JTree mTreeView;
    private DefaultTreeModel mTreeModel;
    private JTabbedPane mGeneralTab;
    private JPanel mRecordPanel;
    private JPanel mRecordGroupPanel;
    private MTGenericPanel.InsetBorderedPanel mPlaybackGroupPanel;
    // Holds clip list informations.
    private Map<Integer, Properties> mClipListInfoTable = new HashMap<>();
    // Holds selected clip list ID.
    private int mSelectedClipListID = -1;
    // Holds selected clip ID.
    private int mSelectedClipID = -1;
    private MTGenericPanel.InsetBorderedPanel mDMLineRangePane;
    private MTGenericPanel.InsetBorderedPanel mTCLineRangePane;
    private JLabel mAncMessage;
    private boolean isSD525MetadataLineConflict = false;
    private boolean isSD625MetadataLineConflict = false;
    private JPanel mOppRecordTab;
    private JPanel oppFillKeyTab;
    private JPanel opp3DTab;
    private OptionPanel mOppRecord;
    private OptionPanel oppAudioProcamp;
    private OptionPanel oppFillKey;
    private OptionPanel opp3D;
    private JTabbedPane paneOptions;
    // Images
    private ImageIcon mImgJogFor;
    private ImageIcon mImgJogBack;
    private MTGenericPanel.InsetBorderedPanel mCCPane;
    private MTGenericPanel.InsetBorderedPanel mNDPane;
    private JPanel mANCTab;
    private JTextField mTxtCurrentRecordAction;
    /**
     * Clip names keyed by clip id from clipNameInfo; addNodeToTreeView leaves out and logs any
     * clip whose id has no entry here.
     */
    private Map<Integer, String> mClipNameTable = new HashMap<>();
    /**
     * Tells info replies which dialog to refresh: true for the clip list dialog, false for the
     * clip dialog.
     */
    private boolean mIsClipList = false;
    /**
     * Used only in indeterminate mode during a card mode change, so its 0 to 100 range is not
     * shown.
     */
    private JProgressBar mProgressBar = new JProgressBar(0, 100);
    private JPanel mThumbnailPanel;
    /**
     * Set to 4 when idle, 5 while the record flag is set, 6 while the post-record flag is set, and
     * -1 in playback mode; updatePostRecordProgress shows progress only at 6.
     */
    private int mRecordState;
    // Holds clip informations.
    private Map<Integer, Properties> mClipInformationMap = new HashMap<>();
    // Holds video informations.
    private Map<Integer, Properties> mVideoInformationMap = new HashMap<>();
    // Holds audio informations.
    private Map<Integer, Properties> mAudioInformationMap = new HashMap<>();
    /**
     * Presence flags per clip id from dMetaPresInf; when an entry exists, displayClipInfo adds the
     * Metadata group and makes the dialog taller.
     */
    private Map<Integer, ClipMetadata> mClipMetaInformationMap = new HashMap<>();
    /**
     * One-shot timers of 20 seconds started by setCardMode; if no cardMode update stops them
     * first, actionPerformed calls restoreCardModeTimeout.
     */
    private Timer mPlayBackButtonTimer;
    private Timer mRecordButtonTimer;
    /*****************************************************************/
    /*=================== HMP-1801 Dashboard Errors ==================*/
    /*****************************************************************/
    private DashItemStatus refStatus;
    private DashItemStatus lc;
    private DashItemStatus ou1Mismatch;
    private DashItemStatus out1;
    private DashItemStatus in;
    private DashItemStatus lowMem;
    private DashItemInfo cue;
    private MTDashBoard3 dashBoard;
    /**
     * Pads ids to at least four digits, so 7 becomes "0007" and 12345 keeps all five digits.
     */
    private static NumberFormat clipIdFormat = new DecimalFormat("0000");

    static {
        // NumberFormat.getInstance follows the default locale, so the decimal separator does too;
        // the cast assumes a DecimalFormat is returned. With "#.#", 1.23 prints as "1.2" and 5.0
        // as "5".
        decimalTimingFormat = (DecimalFormat) NumberFormat.getInstance();
        decimalTimingFormat.applyPattern("#.#");
        decimalTimingFormat2 = (DecimalFormat) NumberFormat.getInstance();
        decimalTimingFormat2.applyPattern("#.##");
    }

	/**
	 * Clamps val into [min, max]: 150 with bounds 0 and 100 gives 100, and 42 is returned
	 * unchanged.
	 */
	private static int checkRange(int val, int min, int max) {
		if (val < min)
			return min;
		else if (val > max)
			return max;
		else
			return val;
	}

	/**
	 * Masks each byte to 0..255 before combining so a negative signed byte does not sign-extend;
	 * msb 0x01 and lsb 0xF4 give 256 + 244 = 500.
	 */
	private static int get2BytesUnsigned(byte msb, byte lsb) {
		return (((int) msb & 0xff) << 8) | ((int) lsb & 0xff);
	}

	private class BeanConfirmationListenerImpl implements BeanConfirmationListener {
		
		/**
		 * Returns a {title, message} pair for the three preset buttons. The load and save messages
		 * are picked from the LEX arrays using the current dUserMode value read through getValue;
		 * any other source gets null.
		 */
		public String[] getConfirmationMessage(ProxyProcessor source, Object valueToSend) {
			
			if( source == btnLoadFact ) {
				return new String[] {"Load Factory Settings Confirmation", LEX.LOAD_FACTORY_WARNING_MSG};
			}
			else if( source == btnUserLoad ) {
			    int userMode = getValue("dUserMode");
				return new String[] {"Load User Settings Confirmation", LEX.LOAD_USERS_WARNING_MSG[userMode]};
			}
			else if( source == btnUserSave ) {
			    int userMode = getValue("dUserMode");
				return new String[] {"Save User Settings Confirmation", LEX.SAVE_USERS_WARNING_MSG[userMode]};
			}
			
			return null;
		}
	}

	private class InnerTextField extends JTextField {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Installs the length-limited document, so a field of this type accepts at most 16
		 * characters; the hostname field uses it.
		 */
		protected Document createDefaultModel() {
			return new SrcDestChannelDocument();
		}  	
	}	

	/**
	 * Disables the refresh button while the card reports a refresh in progress, so a second
	 * refresh cannot be requested until dRefreshInProgress returns to 0.
	 */
	private void refreshClipListStatus(boolean isRefreshing) 
	{
		if (isRefreshing) 
		{
			mBtnRefresh.setEnabled(false);
			mBtnRefresh.setText("Refreshing...");
		} 
		else 
		{
			mBtnRefresh.setEnabled(true);
			mBtnRefresh.setText("Refresh Clip List");
		}
	}

	private class ProxyProcessorImpl implements ProxyProcessorListener 
	{
		/**
		 * Info updates need no action; only value updates are handled in newVal.
		 */
		public void newInfo(String newInf, Object newVal) 
		{}
		
		@SuppressWarnings("unchecked")
		public void newVal(String newInf, Object newVal) 
		{
			if (newInf != null)
			{
				if (newInf.equals("dCpMsg")) 
				{
					processCpuMsg((byte[])newVal);
				}
				else if (newInf.equals("dHardConfig")) 
				{
					processHardwareMsg((byte[])newVal);
				}
				else if (newInf.equals("vdcpCmd")) 
				{
					// The same array feeds playback or record processing depending on mCardMode;
					// while the mode is still -1 it is only stored.
					vdcpCmd = (int[])newVal;
					if (mCardMode == 0)
					{
						processPlayVDCP();
					}
					else if (mCardMode == 1)
					{
						processRecordVDCP();
					}
				}
				else if (newInf.equals("dMediaAudioQuery")) 
				{
					// No new array comes with this key; the VDCP handlers re-run on the stored
					// vdcpCmd so the cued and playing names are resolved again after a media
					// query.
					if (mCardMode == 0)
					{
						processPlayVDCP();
					}
					else if (mCardMode == 1)
					{
						processRecordVDCP();
					}
				}
				else if (newInf.equals("dVatInf")) 
				{
					log.debug("ProxyProcessorImpl.newVal - VIDEO_INFO_LABEL");
					
					// Non-map values are ignored, so the previous cache and display stay as they
					// were.
					if(newVal instanceof java.util.HashMap)
					{
						mVideoInformationMap = (java.util.HashMap<Integer, Properties>)newVal;
						
						displayClipInfo(mSelectedClipID);					
					}
				}
				else if (newInf.equals("dAatInf")) 
				{
					log.debug("ProxyProcessorImpl.newVal - AUDIO_INFO_LABEL");
					
					if(newVal instanceof java.util.HashMap)
					{
						mAudioInformationMap = (java.util.HashMap<Integer, Properties>)newVal;
						
						displayClipInfo(mSelectedClipID);					
					}
				}
				else if (newInf.equals("cardMode")) 
				{
					if(newVal instanceof Integer)
					{
						int v = ((Integer)newVal).intValue();

						// Only a real change triggers the layout rebuild. updateCardMode itself
						// returns early while allDataInProgress is set, and notifyAllDataArrived
						// calls it again afterwards.
						if (mCardMode != v)
						{
							mCardMode = v;
							updateCardMode();
						}

						if (log.isDebugEnabled())
							log.debug("ProxyProcessorImpl.newVal - CARD_MODE_LABEL, mode=" + v);
					}
				}
				else if (newInf.equals("clipLstInf")) 
				{
					if(newVal instanceof java.util.HashMap)
					{
						mClipListInfoTable = (java.util.HashMap<Integer, Properties>)newVal;
						
						// The clip list dialog is refreshed only when it is the active dialog;
						// otherwise the table is just cached for the next open.
						if (mIsClipList)
							displayClipListInfo();
					}
				}
				else if (newInf.equals("dClipInf_")) 
				{
					if(newVal instanceof java.util.HashMap)
					{
						mClipInformationMap = (java.util.HashMap<Integer, Properties>)newVal;

						// For the clip dialog the reply also requests the video, key and audio
						// essence info it references; those replies call displayClipInfo again
						// with fuller data.
						if (mIsClipList)
						{
							displayClipListInfo();
						}
						else 
						{
							displayClipInfo(mSelectedClipID);
							queryAudioVideoInfo(mSelectedClipID);							
						}
					}
				}
				else if (newInf.equals("dMetaPresInf")) 
				{
					if(newVal instanceof java.util.HashMap)
					{
						mClipMetaInformationMap = (java.util.HashMap<Integer, ClipMetadata>)newVal;
						
						if (!mIsClipList)
						{
							displayClipInfo(mSelectedClipID);
						}
					}
				}
				else if (newInf.equals("dIPAddress")) 
				{
					txtIP = newVal.toString();
					txtIPAddress.setText(txtIP);

					// The launch location is derived from the card address each time the address
					// changes, and loadApplet reads it when the button is pressed.
					jnlpAppletURL = "http://" + txtIP + "/applet/HMPUtility.jnlp";
				}
				else if (newInf.equals("dIPMask")) 
				{
					txtMask = newVal.toString();
					txtIPMask.setText(txtMask);
				}
				else if (newInf.equals("dIPGateway")) 
				{
					txtGate = newVal.toString();
					txtGateway.setText(txtGate);
				}
				else if (newInf.equals("dHostName")) 
				{
					txtHostN = newVal.toString();
					txtHostname.setText(txtHostN);
				}
				else if (newInf.equals("vThumb_F")) 
				{
					// A changed thumbnail size picks a new column in the size tables.
					int v = ((Integer)newVal).intValue();

					if (thumbSize != v) {
						thumbSize = v;
						resizePlayer();
					}
				}
				else if (newInf.equals("vOutFormat")) 
				{
					// A changed output format picks a new row in the size tables.
					int v = ((Integer)newVal).intValue();

					if (videoFormat != v) {
						videoFormat = v;
						resizePlayer();
					}
				}
				else if (newInf.equals("vThumb_M")) 
				{
					// The stream-enable value updates the radio options and may stop the player.
					int value = ((Integer)newVal).intValue();

					if (streamEnableVal != value) {
						streamEnableVal = value;
						processVideo();
					}
				}
				else if (newInf.equals("dRearType")) 
				{
					updateRear(((Integer)newVal).intValue());
				}
				else if (newInf.equals("serialNumber")) 
				{
					String serial = (String)newVal;

					// The serial number is shown by all four option panels for the licence text.
					oppAudioProcamp.setSerialNumber(serial);
					oppFillKey.setSerialNumber(serial);
					mOppRecord.setSerialNumber(serial);
					opp3D.setSerialNumber(serial);
				}
				else if (newInf.equals("dAudOptionStatus")) 
				{
					// Non-zero means licensed. Tab 9 and the Audio sub-tab at index 1 of the
					// current mode's settings pane follow it.
					audioOption = ((Integer)newVal).intValue() != 0;
					oppAudioProcamp.setOptionEnabled(audioOption);
					if (pnlAudioOutput != null)
						pnlTabs[9].setEnabled(audioOption);
					if (!isSolo) pnlTabs[9].setEnabled(audioOption);
					if (mCardMode == 0)
						mPlaybackTab.setEnabledAt(1, audioOption);
					else
						mRecordTab.setEnabledAt(1, audioOption);
				}
				else if (newInf.equals("dFillKeyOptionStatus")) 
				{
					fillkeyOption = ((Integer)newVal).intValue() != 0;
					oppFillKey.setOptionEnabled(fillkeyOption);
				}
				else if (newInf.equals("dRecOptionStatus")) 
				{
					// A licensed record option enables record tab 4 and the mode button. Record
					// settings and Storage are enabled only when the card is also in record mode.
					// If tab 4 was selected and the option is off, selection falls back to tab 0.
					mRecordOption = ((Integer)newVal).intValue() != 0;
					mOppRecord.setOptionEnabled(mRecordOption);	
					
					pnlTabs[4].setEnabled(mRecordOption);
					if (pnlTabs[4].isSelected() && !mRecordOption)
					{
						pnlTabs[0].setSelected(true);
					}
					if (mRecordButton != null)
						mRecordButton.setEnabled(mRecordOption);
					mSettingTab.setEnabledAt (mSettingTab.indexOfTab("Record"), mRecordOption && (mCardMode == 1));
					mGeneralTab.setEnabledAt(mGeneralTab.indexOfTab("Storage"), mRecordOption && (mCardMode == 1));
					if (mRecordOption && (mCardMode == 1))
						mSettingTab.setSelectedIndex(mSettingTab.indexOfTab("Record"));
					else
						mSettingTab.setSelectedIndex(mSettingTab.indexOfTab("Playback"));
				}
				else if (newInf.equals("d3DOptionStatus")) 
				{
					_3DOption = ((Integer)newVal).intValue() != 0;
					opp3D.setOptionEnabled(_3DOption);
				}
				else if (newInf.equals("dTakeStreamCtrlSlot")) 
				{
					int slot = ((Integer)newVal).intValue();
					// Slot 0 is shown as NONE; any other slot number is shown as is.
					chkTakeControl.setCheckBoxText("Take Control From Slot [ " + (slot == 0 ? "NONE":String.valueOf(slot)) + " ]");
				}
				else if (newInf.equals("dTakeStreamCtrl")) 
				{
					chkTakeControl.updateValue(new int[] {((Integer)newVal).intValue()});
				}
				else if (newInf.equals("rtspURL_Thumb")) 
				{
					mPlayer.setURL((String)newVal);
				}
				else if (newInf.equals("clipNameInfo")) 
				{
					log.debug("ProxyProcessorImpl.newVal - CLIP_NAME_INFO_LABEL");
					
					// Names are replaced wholesale; populateTreeView then adds any list not yet
					// present, now that its clip names can be resolved.
					mClipNameTable = (HashMap<Integer, String>)newVal;

					populateTreeView();
				}
				else if (newInf.equals("dSD525InsertionConflict")) 
				{
					// update the line conflict[SD525] message
					Boolean isConflict = (Boolean)newVal;
					// Unboxing throws if the reply is not a Boolean; the flag then feeds the
					// combined conflict message.
					isSD525MetadataLineConflict = (boolean)isConflict;
					displayMetadataLineConflict();
				}
				else if (newInf.equals("dSD625InsertionConflict")) 
				{
					// update the line conflict[SD625] message
					Boolean isConflict =  (Boolean)newVal;
					isSD625MetadataLineConflict = (boolean)isConflict;
					displayMetadataLineConflict();
				}
				else if (newInf.equals("dRefreshInProgress")) 
				{
					if (mBtnRefresh != null)
					{
						// Any non-zero value means a refresh is running.
						boolean isRefreshing = ((Integer)newVal).intValue() != 0;
						refreshClipListStatus(isRefreshing);
					}
				}
				else 
				{
					// Checks the four meter-enable keys. A change is applied through processAudio,
					// and the return skips the URL check below.
					for (int i = 0; i < 4; i++)	
					{
						if (newInf.equals(IC_StringKeys.METER_ENABLED[i])) 
						{
							int value = ((Integer)newVal).intValue();

							if (meterStatus[i] != value)
							{
								meterStatus[i] = value;
								processAudio(i);
							}
							return;
						}
					}

					if (newInf.equals("rtspURL_Audio")) 
					{
						// One address per meter, in meter order; the array must hold at least four
						// entries.
						String v[] = (String[])newVal;
						for(int i = 0; i < 4; i++)	
						{
							vuMeters[i].setURL(v[i]);
						}
						return;
					}
				}

			}	
		}							
	}	

	/**
	 * Builds one message from both flags: only SD525 gives "SD525 metadata conflict, please
	 * consult the user manual.", both give "SD525 and SD625 ..." and neither clears the label.
	 */
	private void displayMetadataLineConflict() 
	{
		String msg = "";
		if (isSD525MetadataLineConflict || isSD625MetadataLineConflict)
		{
			if (isSD525MetadataLineConflict && !isSD625MetadataLineConflict)
			{
				msg = "SD525";
			}
			else if (!isSD525MetadataLineConflict && isSD625MetadataLineConflict)
			{
				msg = "SD625";
			}
			else 
			{
				msg = "SD525 and SD625";
			}
			msg += " metadata conflict, please consult the user manual.";
		}
		mAncMessage.setText(msg);
	}

	private class SelectionListenerImpl implements SelectionListener 
	{	

		/**
		 * Routes radio and checkbox selections by source identity. The take-control checkbox sends
		 * its index to the card, the per-meter radios are found by search, and unknown sources are
		 * ignored.
		 */
		public void select(SelectableObject source, int selectedIndex) 
		{
			if(source == mmRadio) 
			{
				mmDisplay = selectedIndex;
				processMMClick();
				return;
			}

			if (source == chkTakeControl) 
			{
				try 
				{
					// The checkbox display is not changed here; it follows the dTakeStreamCtrl
					// reply handled in newVal.
					setParameter("dTakeStreamCtrl", "SET", new Integer(selectedIndex));
				} 
				catch (Exception ex) 
				{
					log.error("SelectionListenerImpl.select TAKE_STREAMING_CONTROL", ex);
				}	
				return;
			}

			if(source == mmRadio) 
			{
				mmDisplay = selectedIndex;
				processMMClick();
				return;	
			}

			// Stays -1 unless the source is one of the four meter radios, in which case nothing
			// after the return runs.
			int idx = -1;

			for (int i = 0; i < 4; i++)	
			{
				if(source == mmAlmRadio[i]) 
				{
					idx = i;
				}
			}

			if (idx == -1)
				return;

			mmAlmDisplay[idx] = selectedIndex;
			processAlmMMClick(idx);
		}					
	}					

	// Document that accepts at most 16 characters
	private class SrcDestChannelDocument extends PlainDocument 
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Rejects the whole insertion when the result would exceed 16 characters rather than
		 * truncating: with 14 characters present, pasting 3 inserts nothing. A null string is
		 * ignored.
		 */
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException 
		{
			// the given string is null
			if (str == null) return; 

			int len = getLength();

			if ((len > 16) || (len + str.length() > 16))
				return;

			super.insertString(offs, str, a);
		}
	}	

	private class EmbOutputToAudioFile extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;
		/**
		 * These initializers size the arrays from the outer mMaximumAudioChannels, and the
		 * constructor then replaces them with maxChannelNum.
		 */
		private String[] columnNames = new String[mMaximumAudioChannels];
		private Object[][] data = new Object[9][mMaximumAudioChannels];
		private int mMaxChNum = mMaximumAudioChannels;
		
		/**
		 * Builds 9 rows, matching the row header "Off" plus sources 1 to 8, and one column per
		 * destination channel labelled from "1". Every cell starts false.
		 */
		public EmbOutputToAudioFile(int maxChannelNum)
		{
			columnNames = new String[maxChannelNum];
			data = new Object[9][maxChannelNum];
			mMaxChNum = maxChannelNum;

			for (int i = 0; i < mMaxChNum; i++)
			{
				columnNames[i] = new Integer(i + 1).toString();
			}

			for (int i = 0; i <= 8; i++) {
				for (int j = 0; j < mMaxChNum; j++)
				{
					data[i][j] = new Boolean(false);	
				}
			}
		}

		public int getColumnCount() 
		{
			return columnNames.length;
		}

		public int getRowCount() 
		{
			return data.length;
		}

		public String getColumnName(int col) 
		{
			return columnNames[col];
		}

		public Object getValueAt(int row, int col) 
		{
			return data[row][col];
		}

		/**
		 * Row 0 holds Boolean values, so JTable renders and edits the cells as check boxes.
		 */
		public Class<?> getColumnClass(int c) 
		{
			return getValueAt(0, c).getClass();
		}

		public boolean isCellEditable(int row, int col) 
		{
			return true;
		}

		/**
		 * Keeps one true cell per column: setValueAt(3, 5) marks row 3 of column 5 and clears rows
		 * 0 to 8 elsewhere in it. The model has no repaint of its own, so the call repaints the
		 * enclosing panel.
		 */
		public void setValueAt(int row, int col) 
		{
			data[row][col] = new Boolean(true);

			for (int i = 0; i <= 8; i++) {
				if (i != row)
					data[i][col] = new Boolean(false);	
			}

			repaint();
		}

		/**
		 * A click does not change the stored cells. It sends the row index as the source for
		 * channel col, for example "aBusSelSrcACH-0" for the first column, and the check mark
		 * moves when updatePlayBackAudio reads the value back.
		 */
		public void setValueAt(Object value, int row, int col) 
		{	
			try
			{
				setParameter("aBusSelSrcACH-" + col, "SET", new Integer(row));
			}
			catch (Exception e)
			{
				log.error("sendOptionKeyMessage AUD_ABUS_SEL_SRC_A_LABEL" + col, e);
			}
		}
	}

    /**
     * Record routing grid of 17 rows, "Off" plus sources 1 to 16, by 8 destination columns; all
     * cells start false.
     */
    private class AudioFileToEmbOutput extends AbstractTableModel {

        private static final long serialVersionUID = 1L;
        private String[] columnNames = new String[8];
        private Object[][] data = new Object[17][8];

        public AudioFileToEmbOutput() {
            for (int i = 0; i < 8; i++) {
                columnNames[i] = new Integer(i + 1).toString();
            }

            for (int i = 0; i <= 16; i++) {
                for (int j = 0; j < 8; j++) {
                    data[i][j] = new Boolean(false);
                }
            }
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public int getRowCount() {
            return data.length;
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @Override
        public Object getValueAt(int row, int col) {
            return data[row][col];
        }

        @Override
        public Class<?> getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return true;
        }

        /**
         * Same one-true-per-column rule as the playback model; row must be within 0 to 16.
         */
        public void setValueAt(int row, int col) {
            data[row][col] = new Boolean(true);
            for (int i = 0; i <= 16; i++) {
                if (i != row) {
                    data[i][col] = new Boolean(false);
                }
            }
            repaint();
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            try {
                setParameter("aBusSelSrcEmdCH-" + col, "SET", new Integer(row));
            } catch (Exception ex) {
                log.error("sendOptionKeyMessage AUD_ABUS_SEL_SRC_EMB_LABEL" + col, ex);
            }
        }
    }

    /**
     * Arrays are sized from the outer mMaximumAudioGroups when the model is built, so that field
     * must hold the group count before construction, as updatePanelWithServiceVersion sets it.
     */
    private class EnableChannels extends AbstractTableModel {

        private static final long serialVersionUID = 1L;
        private String[] columnNames = new String[mMaximumAudioGroups];
        private Object[] data = new Object[mMaximumAudioGroups];
        private int mMaxAudioGroups = mMaximumAudioGroups;

        public EnableChannels(int maxGrp) {
            mMaxAudioGroups = maxGrp;
            for (int i = 0; i < mMaxAudioGroups; i++) {
                columnNames[i] = "Group " + new Integer(i + 1).toString();
            }

            for (int i = 0; i < mMaxAudioGroups; i++) {
                data[i] = new Boolean(false);
            }
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public int getRowCount() {
            return data.length;
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        /**
         * The value depends only on the column, one Boolean per audio group.
         */
        @Override
        public Object getValueAt(int row, int col) {
            return data[col];
        }

        @Override
        public Class<?> getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return true;
        }

        /**
         * Local update used when a group enable value is read back from the card.
         */
        public void setValueAt(boolean val, int col) {
            data[col] = new Boolean(val);
            repaint();
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            try {
                setParameter("aGrpEnable-" + col, "SET", value);
            } catch (Exception ex) {
                log.error("sendOptionKeyMessage GRP_ENABLE_LABEL" + col, ex);
            }
        }
    }

    /**
     * List renderer that copies the table header's border, colours and font so the JList row
     * headers look like the column headers.
     */
    private class RowHeaderRenderer extends JLabel implements ListCellRenderer {

        private static final long serialVersionUID = 1L;

        RowHeaderRenderer(JTable table) {
            JTableHeader header = table.getTableHeader();
            setOpaque(true);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setHorizontalAlignment(CENTER);
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            setFont(header.getFont());
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            setText((value == null) ? "" : value.toString());
            return this;
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Implement actionPerformed for local player
    @Override
    public void actionPerformed(ActionEvent ae) {
        // One listener serves every button and both mode timers; sources are compared by identity,
        // and the reset-counter buttons are found by a search in the last branch.
        if (ae.getSource() == mBtnCue) {
            doCue();
        } else if (ae.getSource() == mBtnCueAndPlay) {
            doCueAndPlay();
        } else if (ae.getSource() == mBtnPlay) {
            doPlay();
        } else if (ae.getSource() == mBtnStopPlay || ae.getSource() == mBtnStopRec) {
            // Start Record stays disabled after a stop until processRecordVDCP sees the idle state
            // again.
            mBtnStartRec.setEnabled(false);
            doStop();
        } else if (ae.getSource() == mBtnPause) {
            doPause();
        } else if (ae.getSource() == mBtnStartRec) {
            doRecord();
        } else if (ae.getSource() == mBtnLoadApplet) {
            loadApplet(jnlpAppletURL);
        } else if (ae.getSource() == mBtnRefresh) {
            refreshList();
        } else if (ae.getSource() == mBtnProp) {
            displayClipProperties();
        } else if (ae.getSource() == mBtnSwitchSort) {
            switchClipsSort();
        } else if (ae.getSource() == applyButton) {
            applySettings();
        } else if (ae.getSource() == mPlayBackButton) {
            try {
                setCardMode(0);
            } catch (Exception ex) {
                log.error("sendIP", ex);
            }
        } else if (ae.getSource() == mRecordButton) {
            setCardMode(1);
        } else if (ae.getSource() == mCancelButton) {
            // Cancel restores the last values received from the card, discarding the user's edits.
            txtIPAddress.setText(txtIP);
            txtIPMask.setText(txtMask);
            txtGateway.setText(txtGate);
            txtHostname.setText(txtHostN);
        } else if (ae.getSource() == mBtnResetIpConfig) {
            // Factory IP reset asks for confirmation first; YES sends dResetIPConfig with no value
            // and shows the reboot notice.
            if (JOptionPane.showConfirmDialog(this,
                    " <HTML>Changing IP settings will reboot the card, any playing clip will be stopped.<BR>"
                    + "The new parameters are:<BR>Host name: HMP1801<BR>IP address: 192.168.3.2<BR>Mask: 255.255.0.0<BR>Gateway: 0.0.0.0<BR><BR>"
                    + "Do you want to continue?<BR><HTML>") == JOptionPane.YES_OPTION) {
                try {
                    setParameter("dResetIPConfig", "SET", null);
                    txtIPStatus.setText("The card will reboot shortly...");
                } catch (Exception ex) {
                    log.error("sendIP", ex);
                }
            }
        } else if (ae.getSource() == mBtnRefreshCPUStatus) {
            try {
                // Sending dCpMsg asks for fresh CPU data, which comes back through newVal; the
                // clip list is refreshed as well.
                setParameter("dCpMsg", "SET", null);
                refreshList();
            } catch (Exception ex) {
                log.error("sendIP", ex);
            }
        } else if (ae.getSource() == mPlayBackButtonTimer) {
            // The timer fired before any cardMode update stopped it, so the mode change is treated
            // as failed.
            restoreCardModeTimeout(0);
        } else if (ae.getSource() == mRecordButtonTimer) {
            restoreCardModeTimeout(1);
        } else {
            int idx = -1;
            for (int i = 0; i < 4; i++) {
                if (ae.getSource() == mBtnReset[i]) {
                    idx = i;
                }
            }
            // Only a reset button sets idx; any other unmatched source does nothing.
            if (idx != -1) {
                vuMeters[idx].resetCounter();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Reorders the clip tree nodes by name or by ID
    private void switchClipsSort() {
        // The button names the ordering the next click switches to, so while sorted by name it
        // offers "Sort by ID".
        isClipSortedByName = !isClipSortedByName;
        if (isClipSortedByName) {
            mBtnSwitchSort.setText("Sort by ID");
        } else {
            mBtnSwitchSort.setText("Sort by name");
        }

        // The button is disabled while the nodes are moved, then enabled again.
        mBtnSwitchSort.setEnabled(false);
        int childCount = mRootNode.getChildCount();
        // Exchange sort over the root's children: each position i is compared with every later
        // node j, and an out-of-order pair swaps places through remove and insert.
        for (int i = 0; i < childCount; i++) {
            TreeNode movingNode = (TreeNode) mRootNode.getChildAt(i);
            for (int j = i + 1; j < childCount; j++) {
                TreeNode currentNode = (TreeNode) mRootNode.getChildAt(j);
                if (isClipSortedByName) {
                    // Drops the "[0012] " prefix and lowercases, so "[0012] Intro" compares as
                    // "intro".
                    String currentnameWithoutID = currentNode.mToString
                            .substring(currentNode.mToString.indexOf(' ') + 1);
                    String currentnameWithoutIDLower = currentnameWithoutID
                            .toLowerCase();
                    String movingnodeNameLower = movingNode.mToString.substring(
                            movingNode.mToString.indexOf(' ') + 1)
                            .toLowerCase();
                    if (movingnodeNameLower.compareTo(currentnameWithoutIDLower) > 0) {
                        mRootNode.remove(currentNode);
                        mTreeModel.insertNodeInto(currentNode, mRootNode, i);
                        mRootNode.remove(movingNode);
                        mTreeModel.insertNodeInto(movingNode, mRootNode, j);
                        // After the swap the node now at position i becomes the one compared with
                        // the remaining nodes.
                        movingNode = currentNode;
                    }
                } else {
                    Integer id = (Integer) currentNode.getUserObject();
                    if (((Integer) movingNode.getUserObject()).intValue() > id.intValue()) {
                        mRootNode.remove(currentNode);
                        mTreeModel.insertNodeInto(currentNode, mRootNode, i);
                        mRootNode.remove(movingNode);
                        mTreeModel.insertNodeInto(movingNode, mRootNode, j);
                        movingNode = currentNode;
                    }
                }
            }
        }
        mBtnSwitchSort.setEnabled(true);
        // reload notifies the tree of all structural edits at once, which collapses expanded
        // lists.
        mTreeModel.reload();
    }

    ////////////////////////////////////////////////////////////////////
    // Restores the mode buttons when a card mode change timed out
    private void restoreCardModeTimeout(int failedCardMode) {
        // Hides the wait indicators and shows the button and warning for the attempted mode again
        // so the user can retry; the record button is enabled only if the record option is
        // licensed.
        if (mProgressBar != null) {
            mProgressBar.setVisible(false);
        }
        if (mPleaseWait != null) {
            mPleaseWait.setVisible(false);
        }

        if (failedCardMode == 1) {
            if (mRecordButton != null) {
                mRecordButton.setEnabled(mRecordOption);
                mRecordButton.setVisible(true);
            }
            mModeChangeWarningRecord.setVisible(true);
        } else if (failedCardMode == 0) {
            if (mPlayBackButton != null) {
                mPlayBackButton.setVisible(true);
            }
            mModeChangeWarningPlayback.setVisible(true);
        }
    }

    // 0 for playback mode, 1 for record mode
    private void setCardMode(int mode) {
        // The bar and label are placed on the panel of the requested mode, at the same constraint
        // the mode button used, so they take its place.
        mProgressBar.setIndeterminate(true);
        mPleaseWait.setFont(MTBeanConstants.fnt12);

        if (mode == 0) {
            mPlaybackPanel.add(mProgressBar, new MTGridLayoutConstraint(19, 7,
                    2, 8));
            mPlaybackPanel.add(mPleaseWait, new MTGridLayoutConstraint(17, 4, 2,
                    16));
            if (mPlayBackButton != null) {
                mPlayBackButton.setVisible(false);
            }
            mModeChangeWarningPlayback.setVisible(false);
        } else if (mode == 1) {
            mRecordPanel.add(mProgressBar,
                    new MTGridLayoutConstraint(19, 7, 2, 8));
            mRecordPanel.add(mPleaseWait, new MTGridLayoutConstraint(17, 4, 2,
                    16));
            if (mRecordButton != null) {
                mRecordButton.setVisible(false);
            }
            mModeChangeWarningRecord.setVisible(false);
        }
        mProgressBar.setVisible(true);
        mPleaseWait.setVisible(true);

        try {
            if (mode == 0) {
                // Restarting means the 20 seconds count from this request, not from an earlier
                // one.
                if (mPlayBackButtonTimer.isRunning()) {
                    mPlayBackButtonTimer.stop();
                }
                mPlayBackButtonTimer.start();
            } else {
                if (mRecordButtonTimer.isRunning()) {
                    mRecordButtonTimer.stop();
                }
                mRecordButtonTimer.start();
            }
            // updateCardMode hides the wait indicators when the new mode arrives; if nothing
            // arrives, the timer restores the button.
            setParameter("cardMode", "SET", new Integer(mode));

            log.warn("setCardMode - mode=" + mode);
        } catch (Exception ex) {
            log.error("Failed to set card mode to " + mode + " mode", ex);
        }
    }

    /**
     * Each row pairs propLbl[i] = {label, unit} with propKey[i] = {property key, source tag}; the
     * tag selects which cached Properties to read. Rows sit at i*2, and a missing key shows ": Not
     * used". For example BODY_FADE_IN "12" with unit "frames" shows ": 12 frames".
     */
    private void displayGenericInfo(String[][] propLbl, String[][] propKey, JPanel panel) {
        for (int i = 0; i < propLbl.length; i++) {
            JLabel lbl = new JLabel(propLbl[i][0]);
            Font fnt = new Font("Default", Font.BOLD, 12);
            lbl.setFont(fnt);
            lbl.setForeground(new Color(125, 125, 125));
            panel.add(lbl, new MTGridLayoutConstraint(i * 2, 1, 2, 6));
            String value = ": " + "Not used";
            if (propKey[i][1].equals("clip")) {
                if (mClipProp != null) {
                    if (mClipProp.containsKey(propKey[i][0])) {
                        // A loop count of "0" is shown as a continuous loop instead of "0 times".
                        if (propKey[i][0].equals("BODY_LOOP")) {
                            if (mClipProp.getProperty(propKey[i][0]).equals("0")) {
                                value = ": " + "Continuous loop";
                            } else {
                                value = ": " + mClipProp.getProperty(propKey[i][0]) + " " + propLbl[i][1];
                            }
                        } else {
                            value = ": " + mClipProp.getProperty(propKey[i][0]) + " " + propLbl[i][1];
                        }
                    }
                }
            } else if (propKey[i][1].equals("audio")) {
                if (mAudioProp != null) {
                    if (mAudioProp.containsKey(propKey[i][0])) {
                        value = ": " + mAudioProp.getProperty(propKey[i][0]) + " " + propLbl[i][1];
                    }
                }
            } else if (propKey[i][1].equals("video")) {
                if (mVideoProp != null) {
                    if (mVideoProp.containsKey(propKey[i][0])) {
                        // The numeric code goes through parse_afdcode; a value that does not parse
                        // is logged and shown as "Not used". No space is added before the unit in
                        // this case.
                        if (propKey[i][0].equals("AFD_CODE")) {
                            String afdStr = "Not used";
                            try {
                                String prop = mVideoProp.getProperty(propKey[i][0]);
                                int afdCode = Integer.parseInt(prop);
                                afdStr = parse_afdcode(afdCode);
                            } catch (NumberFormatException e) {
                                log.warn("displayGenericInfo - Unable to parse property AFD_CODE", e);
                            }
                            value = ": " + afdStr + propLbl[i][1];
                        } else if (propKey[i][0].equals("DESCRIPTION")) {
                            // Essence descriptions are prefixed with the bracketed VIDEO_ID, for
                            // example ": [42] Logo".
                            value = ": [" + mVideoProp.getProperty("VIDEO_ID") + "] "
                                    + mVideoProp.getProperty(propKey[i][0]) + " " + propLbl[i][1];
                        } else {
                            value = ": " + mVideoProp.getProperty(propKey[i][0]) + " " + propLbl[i][1];
                        }
                    }
                }
            } else if (propKey[i][1].equals("videoKey")) {
                if (mVideoKeyProp != null) {
                    if (mVideoKeyProp.containsKey(propKey[i][0])) {
                        if (propKey[i][0].equals("DESCRIPTION")) {
                            value = ": [" + mVideoKeyProp.getProperty("VIDEO_ID") + "] "
                                    + mVideoKeyProp.getProperty(propKey[i][0]) + " " + propLbl[i][1];
                        } else {
                            value = ": " + mVideoKeyProp.getProperty(propKey[i][0]) + " "
                                    + propLbl[i][1];
                        }
                    }
                }
            } else if (propKey[i][1].equals("cliplist")) {
                if (mClipListProp != null) {
                    if (mClipListProp.containsKey(propKey[i][0])) {
                        value = ": " + mClipListProp.getProperty(propKey[i][0]) + " " + propLbl[i][1];
                    }
                }
            }
            JLabel valueLbl = new JLabel(value);
            valueLbl.setFont(MTBeanConstants.fnt12);
            panel.add(valueLbl, new MTGridLayoutConstraint(i * 2, 6, 2, 6));

        }
    }

    // Queries audio and video info of selected clip
    private void queryAudioVideoInfo(int clipUid) {
        // Requests video, key and audio essence info for the clip's referenced ids; the replies
        // arrive as dVatInf and dAatInf in newVal and re-render the dialog.
        String VIDEO_ID_PROP = "VIDEO_BODY";
        String VIDEO_KEY_ID_PROP = "KEY_BODY";
        String AUDIO_ID_PROP = "AUDIO";

        Properties clipProp = new Properties();
        Properties ci = mClipInformationMap
                .get(new Integer(clipUid));
        if (ci != null) {
            clipProp = ci;
        }

        // An empty id string means the clip has no such essence, so no request is sent.
        if (clipProp.containsKey(VIDEO_ID_PROP)
                && clipProp.getProperty(VIDEO_ID_PROP).length() > 0) {
            Integer videoUid = Integer.valueOf(clipProp
                    .getProperty(VIDEO_ID_PROP));
            getVatInfo(videoUid);
        }
        if (clipProp.containsKey(VIDEO_KEY_ID_PROP)
                && clipProp.getProperty(VIDEO_KEY_ID_PROP).length() > 0) {
            Integer videoUid = Integer.valueOf(clipProp
                    .getProperty(VIDEO_KEY_ID_PROP));
            getVatInfo(videoUid);
        }
        if (clipProp.containsKey(AUDIO_ID_PROP)
                && clipProp.getProperty(AUDIO_ID_PROP).length() > 0) {
            Integer audioUid = Integer.valueOf(clipProp
                    .getProperty(AUDIO_ID_PROP));
            getAatInfo(audioUid);
        }
    }

	/**
	 * Resolves the clip and its essence properties into the shared fields, then rebuilds the clip
	 * dialog if it exists. Any failure is logged and leaves the dialog as it was.
	 */
	private void displayClipInfo(int uid) {
		try {
			String[][] clipPropLbl = { { "AFD Insertion", "" } };
			String[][] clipPropKey = { { "AFD_CODE", "video" } };

			String[][] positionPropLbl = { { "X Offset", "pixels" }, { "Y Offset", "lines" } };

			String[][] positionPropKey = { { "FILL_POSITION_X", "clip" }, { "FILL_POSITION_Y", "clip" } };

			String[][] bodyPropLbl;
			String[][] bodyPropKey;

			int startIndex = 0;
			// From version 300 the body group starts with two essence description rows, so the
			// arrays hold 8 rows instead of 6.
			if (serviceVersion >= 300) {
				bodyPropLbl = new String[8][2];
				bodyPropKey = new String[8][2];
				bodyPropLbl[startIndex][0] = "Video Essence Output#1";
				bodyPropLbl[startIndex][1] = "";
				bodyPropKey[startIndex][0] = "DESCRIPTION";
				bodyPropKey[startIndex++][1] = "video";

				bodyPropLbl[startIndex][0] = "Video Essence Output#2";
				bodyPropLbl[startIndex][1] = "";
				bodyPropKey[startIndex][0] = "DESCRIPTION";
				bodyPropKey[startIndex++][1] = "videoKey";
			} else {
				bodyPropLbl = new String[6][2];
				bodyPropKey = new String[6][2];
			}
			bodyPropLbl[startIndex][0] = "Hold First Duration";
			bodyPropLbl[startIndex][1] = "frames";
			bodyPropKey[startIndex][0] = "BODY_HOLD_FIRST";
			bodyPropKey[startIndex++][1] = "clip";

			bodyPropLbl[startIndex][0] = "Fade-In Duration";
			bodyPropLbl[startIndex][1] = "frames";
			bodyPropKey[startIndex][0] = "BODY_FADE_IN";
			bodyPropKey[startIndex++][1] = "clip";

			bodyPropLbl[startIndex][0] = "Hold Last Duration";
			bodyPropLbl[startIndex][1] = "frames";
			bodyPropKey[startIndex][0] = "BODY_HOLD_LAST";
			bodyPropKey[startIndex++][1] = "clip";

			bodyPropLbl[startIndex][0] = "Fade-Out Duration";
			bodyPropLbl[startIndex][1] = "frames";
			bodyPropKey[startIndex][0] = "BODY_FADE_OUT";
			bodyPropKey[startIndex++][1] = "clip";

			bodyPropLbl[startIndex][0] = "V Joint";
			bodyPropLbl[startIndex][1] = "frames";
			bodyPropKey[startIndex][0] = "BODY_V_JOINT";
			bodyPropKey[startIndex++][1] = "clip";

			bodyPropLbl[startIndex][0] = "Play Loop";
			bodyPropLbl[startIndex][1] = "times";
			bodyPropKey[startIndex][0] = "BODY_LOOP";
			bodyPropKey[startIndex++][1] = "clip";

			String[][] audPropLbl = { { "Audio Essence", "" } };
			String[][] audPropKey = { { "DESCRIPTION", "audio" } };

			String videoBodyKey = "VIDEO_BODY";
			String audioKey = "AUDIO";

			Integer tmpUid = new Integer(uid);
			Properties ci = mClipInformationMap.get(tmpUid);
			// An unknown clip renders nothing; the dClipInf_ reply calls this method again once
			// the data is cached.
			if (ci == null)
				return;
			mClipProp = ci;

			mVideoProp = new Properties();
			// A missing key yields null, which Integer.valueOf rejects with NumberFormatException,
			// so the empty Properties stays and every field reads "Not used".
			String strVideoUid = (String) mClipProp.get(videoBodyKey);
			try {
				Integer videoUid = Integer.valueOf(strVideoUid);
				Properties tmpProp = mVideoInformationMap.get(videoUid);
				if (tmpProp != null)
					mVideoProp = tmpProp;
			} catch (NumberFormatException ne) {
			}

			mVideoKeyProp = new Properties();
			String strVideoKeyUid = (String) mClipProp.get("KEY_BODY");
			try {
				Integer videoUid = Integer.valueOf(strVideoKeyUid);
				Properties tmpProp = mVideoInformationMap.get(videoUid);
				if (tmpProp != null)
					mVideoKeyProp = tmpProp;
			} catch (NumberFormatException ne) {
			}

			mAudioProp = new Properties();
			String strAudioUid = (String) mClipProp.get(audioKey);
			try {
				Integer audioUid = Integer.valueOf(strAudioUid);
				Properties tmpProp = mAudioInformationMap.get(audioUid);
				if (tmpProp != null)
					mAudioProp = tmpProp;
			} catch (NumberFormatException ne) {
			}

			// The caches above are updated even with no dialog open; rendering happens only when
			// one exists.
			if (mClipPropertiesFrame != null) {
				ClipMetadata cm = mClipMetaInformationMap.get(tmpUid);
				boolean isMetadataInfoAvailable = (cm != null);

				Container container = mClipPropertiesFrame.getContentPane();
				container.removeAll();

				JPanel panel = new JPanel();
				Dimension dim = mClipPropertiesFrame.getSize();
				// With metadata the grid grows to 44 rows and the dialog to 600 pixels high.
				// Without it, 34 rows and 500 pixels.
				if (isMetadataInfoAvailable) {
					panel.setLayout(new MTGridLayout(44, 12));
					mClipPropertiesFrame.setSize(dim.width, 600);
				} else {
					panel.setLayout(new MTGridLayout(34, 12));
					mClipPropertiesFrame.setSize(dim.width, 500);
				}

				int line = 0;
				int rowCount;

				// Groups stack downward: line advances by each group's rowCount, so Clip takes
				// rows 0 to 3 and Image Position rows 4 to 7.
				rowCount = 4;

				MTGenericPanel.InsetBorderedPanel clipPanel = createGroupPane(panel, "Clip", rowCount, 12, line, 0,
						rowCount, 12);
				changePanelTitleSetting(clipPanel);
				displayClipNameInfo(clipPanel);
				displayGenericInfo(clipPropLbl, clipPropKey, clipPanel); // AFD
				line += rowCount;

				MTGenericPanel.InsetBorderedPanel imgPosPanel = createGroupPane(panel, "Image Position", rowCount,
						12, line, 0, rowCount, 12);
				changePanelTitleSetting(imgPosPanel);
				displayGenericInfo(positionPropLbl, positionPropKey, imgPosPanel);
				line += rowCount;

				if (serviceVersion >= 300) {
					rowCount = 8 + 6 + 3 + 3;
				} else {
					rowCount = 8 + 4 + 3 + 1;
				}
				MTGenericPanel.InsetBorderedPanel bodyPanel = createGroupPane(panel, "Body", rowCount, 12, line, 0,
						rowCount, 12);
				changePanelTitleSetting(bodyPanel);

				displayGenericInfo(bodyPropLbl, bodyPropKey, bodyPanel);
				int tmpLine = (serviceVersion >= 300) ? 16 : 12;
				// for Video Format (Resolution)
				displayVideoFormatInfo(bodyPanel, tmpLine);

				// for Duration
				tmpLine += 2;
				displayDurationInfo(bodyPanel, tmpLine);

				line += rowCount;

				rowCount = 4;
				MTGenericPanel.InsetBorderedPanel audioPanel = createGroupPane(panel, "Audio", rowCount, 12, line, 0,
						rowCount, 12);
				changePanelTitleSetting(audioPanel);

				// The essence description row exists only from version 300, which pushes the end
				// behaviour row from 0 to 2.
				if (serviceVersion >= 300) {
					displayGenericInfo(audPropLbl, audPropKey, audioPanel);
				}

				int tmpLineAudio = 0;
				if (serviceVersion >= 300) {
					tmpLineAudio = 2;
				}
				// for Audio End Behavior
				displayAudioEndBehaviorInfo(audioPanel, tmpLineAudio);

				if (isMetadataInfoAvailable) {
					line += rowCount;
					rowCount = 11;

					MTGenericPanel.InsetBorderedPanel metadataPanel = createGroupPane(panel, "Metadata", rowCount,
							12, line, 0, rowCount, 12);
					changePanelTitleSetting(metadataPanel);

					displayVideoMetadata(cm, metadataPanel);
				}

				container.add(panel, "Center");
				// validate lays out the replaced content so the open dialog shows it without a
				// resize.
				mClipPropertiesFrame.validate();
			}
		} catch (Exception e) {
			log.error("displayClipInfo - Error displaying information for clip " + uid, e);
		}
	}

	private void displayVideoMetadata(ClipMetadata cm, JPanel panel) {
		JLabel lblAfd = new JLabel("AFD Presence");
		JLabel lblDolby = new JLabel("Dolby Metadata Presence");
		JLabel lblTc = new JLabel("Timecode Presence");
		JLabel lblCc = new JLabel("Closed Caption Presence");
		JLabel lblNd = new JLabel("Name Dropper Presence");
		Font fnt = new Font("Default", Font.BOLD, 12);
		lblAfd.setFont(fnt);
		lblDolby.setFont(fnt);
		lblTc.setFont(fnt);
		lblCc.setFont(fnt);
		lblNd.setFont(fnt);

		lblAfd.setForeground(new Color(125, 125, 125));
		lblDolby.setForeground(new Color(125, 125, 125));
		lblTc.setForeground(new Color(125, 125, 125));
		lblCc.setForeground(new Color(125, 125, 125));
		lblNd.setForeground(new Color(125, 125, 125));

		String value = ": " + (cm.isAfdPresence() ? "Yes" : "No");
		JLabel valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);

		panel.add(lblAfd, new MTGridLayoutConstraint(1, 1, 2, 6));
		panel.add(valueLbl, new MTGridLayoutConstraint(1, 6, 2, 6));

		value = ": " + (cm.isDolbyMetadataPresence() ? "Yes" : "No");
		valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);

		panel.add(lblDolby, new MTGridLayoutConstraint(3, 1, 2, 6));
		panel.add(valueLbl, new MTGridLayoutConstraint(3, 6, 2, 6));

		value = ": " + (cm.isTimecodePresence() ? "Yes" : "No");
		valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);

		panel.add(lblTc, new MTGridLayoutConstraint(5, 1, 2, 6));
		panel.add(valueLbl, new MTGridLayoutConstraint(5, 6, 2, 6));

		value = ": " + (cm.isClosedCapPresence() ? "Yes" : "No");
		valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);

		panel.add(lblCc, new MTGridLayoutConstraint(7, 1, 2, 6));
		panel.add(valueLbl, new MTGridLayoutConstraint(7, 6, 2, 6));

		value = ": " + (cm.isNameDropperPresence() ? "Yes" : "No");
		valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);

		panel.add(lblNd, new MTGridLayoutConstraint(9, 1, 2, 6));
		panel.add(valueLbl, new MTGridLayoutConstraint(9, 6, 2, 6));
	}

	private void displayVideoFormatInfo(JPanel panel, int line) {
		String title = "Video Format";
		String key = "VIDEO_FORMAT";

		JLabel lbl = new JLabel(title);
		Font fnt = new Font("Default", Font.BOLD, 12);
		lbl.setFont(fnt);
		lbl.setForeground(new Color(125, 125, 125));
		panel.add(lbl, new MTGridLayoutConstraint(line, 1, 2, 6));

		String value = ": Not used";
		if (mClipProp != null && mClipProp.containsKey(key)) {
			// The stored format index selects a name from VideoResolution.VIDEO_RESOLUTION_NAME.
			int index = Integer.parseInt(mClipProp.getProperty(key));
			value = ": " + VideoResolution.VIDEO_RESOLUTION_NAME[index];
		}
		JLabel valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);
		panel.add(valueLbl, new MTGridLayoutConstraint(line, 6, 2, 6));
	}

	private void displayDurationInfo(JPanel panel, int line) {
		String title = "Duration";
		String key1 = "VIDEO_BODY_START";
		String key2 = "VIDEO_BODY_STOP";

		JLabel lbl = new JLabel(title);
		Font fnt = new Font("Default", Font.BOLD, 12);
		lbl.setFont(fnt);
		lbl.setForeground(new Color(125, 125, 125));
		panel.add(lbl, new MTGridLayoutConstraint(line, 1, 2, 6));

		String value = ": Not used";
		if (mClipProp != null && mClipProp.containsKey(key1) && mClipProp.containsKey(key2)) {
			// Frame count times FRAME_DURATION[format] times 100 gives hundredths: 250 frames at
			// index 1 give 0.04 * 250 * 100 = 1000, shown "00:00:10.00"; 300 frames at index 0
			// give 1001, shown "00:00:10.01". VIDEO_FORMAT must be present and within the table.
			int duration = Integer.parseInt(mClipProp.getProperty(key2)) - Integer.parseInt(mClipProp.getProperty(key1));
			int format = Integer.parseInt(mClipProp.getProperty("VIDEO_FORMAT"));

			// duration in hundredths of a second
			duration = (int) (FRAME_DURATION[format] * duration * 100);

			value = ": " + formatTime(duration);
		}
		JLabel valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);
		panel.add(valueLbl, new MTGridLayoutConstraint(line, 6, 2, 6));
	}

	private void displayAudioEndBehaviorInfo(JPanel panel, int line) {
		String title = "Audio End Behavior";
		String key = "AUDIO_VIDEO_LENGTH_MISMATCH";

		String[] audioEndBehavior = { "Audio follows video", "Video holds until audio ends" };

		JLabel lbl = new JLabel(title);
		Font fnt = new Font("Default", Font.BOLD, 12);
		lbl.setFont(fnt);
		lbl.setForeground(new Color(125, 125, 125));
		panel.add(lbl, new MTGridLayoutConstraint(line, 1, 2, 6));

		String value = ": Not used";
		if (mClipProp != null && mClipProp.containsKey(key)) {
			try {
				// A non-numeric or out-of-range value is swallowed and the row keeps ": Not used";
				// 0 and 1 are the two valid indices.
				int index = Integer.parseInt(mClipProp.getProperty(key));
				value = ": " + audioEndBehavior[index];
			} catch (Exception e) {
			}
		}
		JLabel valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);
		panel.add(valueLbl, new MTGridLayoutConstraint(line, 6, 2, 6));
	}

	private void displayClipNameInfo(JPanel panel) {
		String title = "Name";
		String key = "NAME";
		int line = 2;

		JLabel lbl = new JLabel(title);
		Font fnt = new Font("Default", Font.BOLD, 12);
		lbl.setFont(fnt);
		lbl.setForeground(new Color(125, 125, 125));
		panel.add(lbl, new MTGridLayoutConstraint(line, 1, 2, 6));

		String value = ": Not used";
		if (mClipProp != null && mClipProp.containsKey(key)) {
			// Uses mSelectedClipID rather than the uid passed to displayClipInfo;
			// displayClipProperties sets both to the same clip.
			value = ": [" + mSelectedClipID + "] " + mClipProp.getProperty(key);
		}
		JLabel valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);
		panel.add(valueLbl, new MTGridLayoutConstraint(line, 6, 2, 6));
	}

	/**
	 * Splits hundredths of a second: 366150 gives hour 1, minute 1, second 1 and fraction 50,
	 * formatted "01:01:01.50".
	 */
	private String formatTime(long time) {
		NumberFormat format = new DecimalFormat("00");
		int hour = (int) (time / 100 / SEC_PER_HOUR);
		int min = (int) (((time / 100) % SEC_PER_HOUR) / SEC_PER_MIN);
		int sec = (int) (((time / 100) % SEC_PER_HOUR) % SEC_PER_MIN);
		int frac = (int) (time % 100);

		return format.format(hour) + ":" + format.format(min) + ":" + format.format(sec) + "." + format.format(frac);
	}

	/**
	 * Rebuilds the clip list dialog from the cached list properties and the first clip of the
	 * selected list. Errors are logged without touching the dialog further.
	 */
	private void displayClipListInfo() {
		try {
			String[][] clipListPropLbl = { { "Number of clips", "" } };
			String[][] clipListPropKey = { { "CLIP_NUM", "cliplist" } };

			mClipListProp = new Properties();
			Properties tmpProp = mClipListInfoTable.get(new Integer(mSelectedClipListID));
			if (tmpProp != null)
				mClipListProp = tmpProp;

			TreePath path = mTreeView.getSelectionPath();
			if (path != null) {
				Object[] obj = path.getPath();
				TreeNode selectedNode = (TreeNode) obj[obj.length - 1];
				String name = selectedNode.getFirstChild().toString();
				// Takes characters 1 to 4 of the first child's label, relying on formatClipName's
				// four-digit layout: "[0012] Intro" gives 12.
				mSelectedClipID = Integer.parseInt(name.substring(1, 5));
			}

			mClipProp = new Properties();
			tmpProp = mClipInformationMap.get(new Integer(mSelectedClipID));
			if (tmpProp != null)
				mClipProp = tmpProp;

			Container container = mClipListPropertiesFrame.getContentPane();
			container.removeAll();
			JPanel panel = new JPanel();

			panel.setLayout(new MTGridLayout(10, 12));

			MTGenericPanel.InsetBorderedPanel clipListPanel = createGroupPane(panel, "Clip List", 10, 12, 0, 0, 10, 12);
			changePanelTitleSetting(clipListPanel);

			displayGenericInfo(clipListPropLbl, clipListPropKey, clipListPanel);

			displayEndClipBehaviorInfo(clipListPanel);

			displayAutoPlayInfo(clipListPanel);

			displayLoopCountInfo(clipListPanel);

			displayVideoFormatInfo(clipListPanel, 8);

			container.add(panel, "Center");
			mClipListPropertiesFrame.validate();
		} catch (Exception e) {
			log.error("displayClipListInfo - ", e);
		}
	}

	private void displayEndClipBehaviorInfo(JPanel panel) {
		String title = "End Clip Behavior";
		String key = "END_CLIP_BEHAVIOR";

		String[] endClipBehavior = { "Black", "Hold last frame", "Cue first frame" };

		int line = 2;

		JLabel lbl = new JLabel(title);
		Font fnt = new Font("Default", Font.BOLD, 12);
		lbl.setFont(fnt);
		lbl.setForeground(new Color(125, 125, 125));
		panel.add(lbl, new MTGridLayoutConstraint(line, 1, 2, 6));

		String value = ": Not used";
		// Relies on mClipListProp being non-null; displayClipListInfo assigns it before calling
		// this helper.
		if (mClipListProp.containsKey(key)) {
			int idx = Integer.parseInt(mClipListProp.getProperty(key));
			// Index 0 shows black, 1 hold last frame, 2 cue first frame.
			value = ": " + endClipBehavior[idx];
		}
		JLabel valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);
		panel.add(valueLbl, new MTGridLayoutConstraint(line, 6, 2, 6));
	}

    /**
     * To display the auto play info
     */
    private void displayAutoPlayInfo(JPanel panel) {
        String title = "Auto play";
        String key = "AUTO_PLAY";
        String[] autoPlay = {"Off", "On"};

        int line = 4;

        JLabel lbl = new JLabel(title);
        Font fnt = new Font("Default", Font.BOLD, 12);
        lbl.setFont(fnt);
        lbl.setForeground(new Color(125, 125, 125));
        panel.add(lbl, new MTGridLayoutConstraint(line, 1, 2, 6));

        String value = ": Not used";
        if (mClipListProp.containsKey(key)) {
            int idx = Integer.parseInt(mClipListProp.getProperty(key));
            // Index 0 shows Off and 1 shows On.
            value = ": " + autoPlay[idx];
        }

        JLabel valueLbl = new JLabel(value);
        valueLbl.setFont(MTBeanConstants.fnt12);
        panel.add(valueLbl, new MTGridLayoutConstraint(line, 6, 2, 6));
    }

    /**
     * To display the loop count info
     */
    private void displayLoopCountInfo(JPanel panel) {

        String title = "Loop Count";
        String key = "LOOP_COUNT";

        int line = 6;

        JLabel lbl = new JLabel(title);
        Font fnt = new Font("Default", Font.BOLD, 12);
        lbl.setFont(fnt);
        lbl.setForeground(new Color(125, 125, 125));
        panel.add(lbl, new MTGridLayoutConstraint(line, 1, 2, 6));

        String value = ": Not used";
        if (mClipListProp.containsKey(key)) {
            int idx = Integer.parseInt(mClipListProp.getProperty(key));
            value = ": ";
            // A loop count of 0 is shown as Infinite; any other count is printed as a number.
            value += (idx == 0) ? "Infinite" : new Integer(idx).toString();
        }

        JLabel valueLbl = new JLabel(value);
        valueLbl.setFont(MTBeanConstants.fnt12);
        panel.add(valueLbl, new MTGridLayoutConstraint(line, 6, 2, 6));
    }

    /**
     * Change panel title setting
     */
    private void changePanelTitleSetting(MTGenericPanel.InsetBorderedPanel panel) {

        // Sets a bold 12-point title font on the panel's titled border and sets the same border
        // again on the panel.
        Font fnt = new Font("DEFAULT", Font.BOLD, 12);
        panel.border.setTitleFont(fnt);
        panel.setBorder(panel.border);
    }

    /**
     * Cancel button is pressed
     */
    public void cancelOption(OptionPanel source) {
    }

    /**
     * Decodes a packed code: zero, or a code whose value shifted right by 3 is 0, means not used.
     * Bit 2 picks the aspect and the shifted value is appended. 72 gives "4:3_9", 76 gives
     * "16:9_9", and 5 gives "Not used".
     */
    private String parse_afdcode(int code) {
        String ret = "Not used";

        // If Code is 0 or (Code >> 3) is 0 then the AFD code is not used ..
        if (code == 0 || ((code >> 3) == 0))
            return ret;

        // Otheriwse, if we have a valid AFD code, then process ..

        // Bit 2 says if the video is 4:3 (0) or 16:9 (1)
        if ((code & 0x4) == 0) {
            ret = "4:3_";
        } else {
            ret = "16:9_";
        }

        // Bits 3,4,5 say what is the real AFD code, (see SMPTE_RP0186
        // recommendations for details) and publish that code.
        if ((code >> 3) > 0) {
            ret += String.valueOf(code >> 3);
        }
        return ret;
    }

    public void refreshScale() {

        // Every one of the four meters redraws its scale after a ballistics change.
        for (int i = 0; i < 4; i++) {
            vuMeters[i].refreshScale();
        }
    }

    @Override
    public void removeConfigPanel() {

        // Superclass teardown runs first, then players, radios, the external process and listeners
        // are released.
        super.removeConfigPanel();

        if (mPlayer != null) {
            mPlayer.cleanUp();
            mPlayer = null;
        }

        if (chkTakeControl != null) {
            chkTakeControl.killIt();
            chkTakeControl = null;
        }

        if (mmRadio != null) {
            mmRadio.killIt();
            mmRadio = null;
        }

        // destroy asks the process to end; exitValue then only checks whether it already has,
        // throwing IllegalThreadStateException while it is still running.
        if (jnlpProcess != null) {
            jnlpProcess.destroy();
            try {
                jnlpProcess.exitValue();
            } catch (IllegalThreadStateException e) {
                log.debug("removeConfigPanel - media utility has not exited yet");
            }
            jnlpProcess = null;
        }

        // Listeners are removed so the detached buttons no longer call back into this panel.
        if (mBtnLoadApplet != null)
            mBtnLoadApplet.removeActionListener(this);
        if (mBtnCue != null)
            mBtnCue.removeActionListener(this);
        if (mBtnCueAndPlay != null)
            mBtnCueAndPlay.removeActionListener(this);
        if (mBtnPlay != null)
            mBtnPlay.removeActionListener(this);
        if (mBtnStopPlay != null)
            mBtnStopPlay.removeActionListener(this);
        if (mBtnPause != null)
            mBtnPause.removeActionListener(this);
        if (mBtnProp != null)
            mBtnProp.removeActionListener(this);
        if (mBtnRefresh != null)
            mBtnRefresh.removeActionListener(this);
        if (mCancelButton != null)
            mCancelButton.removeActionListener(this);

        if (applyButton != null)
            applyButton.removeActionListener(this);
        if (mBtnSwitchSort != null)
            mBtnSwitchSort.removeActionListener(this);
        if (mBtnResetIpConfig != null)
            mBtnResetIpConfig.removeActionListener(this);
        if (mBtnRefreshCPUStatus != null)
            mBtnRefreshCPUStatus.removeActionListener(this);
        if (mPlayBackButton != null)
            mPlayBackButton.removeActionListener(this);
        if (mRecordButton != null)
            mRecordButton.removeActionListener(this);
        if (mBtnStartRec != null)
            mBtnStartRec.removeActionListener(this);
        if (mBtnStopRec != null)
            mBtnStopRec.removeActionListener(this);

        // Relies on setupALM having created the four meters; each is cleaned up and its slot
        // cleared.
        for (int i = 0; i < vuMeters.length; i++) {
            if (vuMeters[i] != null) {
                vuMeters[i].cleanUp();
            }
            vuMeters[i] = null;
        }

        if (mmAlmRadio != null) {
            for (int i = 0; i < mmAlmRadio.length; i++) {
                if (mmAlmRadio[i] != null) {
                    mmAlmRadio[i].killIt();
                    mmAlmRadio[i] = null;
                }
            }
        }
        for (int i = 0; i < mBtnReset.length; i++)
            mBtnReset[i].removeActionListener(this);

        // With the listener removed, a timer still pending can no longer call
        // restoreCardModeTimeout on a torn-down panel.
        if (mRecordButtonTimer != null) {
            mRecordButtonTimer.removeActionListener(this);
            mRecordButtonTimer = null;
        }
        if (mPlayBackButtonTimer != null) {
            mPlayBackButtonTimer.removeActionListener(this);
            mPlayBackButtonTimer = null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.briberia.icontrol.panel.tools.OptionPanelListener#sendOptionKeyMessage(com.briberia.icontrol.panel.tools.OptionPanel,
     *      java.lang.String)
     */
    public void sendOptionKeyMessage(OptionPanel source, String key) {

        // Each option panel maps to its own key parameter; the card's reply updates the option
        // status through newVal.
        if (source == oppAudioProcamp) {
            try {
                setParameter("dAudOptionKeys", "SET", key);
            } catch (Exception ex) {
                log.error("sendOptionKeyMessage", ex);
            }
        } else if (source == oppFillKey) {
            try {
                setParameter("dFillKeyOptionKeys", "SET", key);
            } catch (Exception ex) {
                log.error("sendOptionKeyMessage", ex);
            }
        } else if (source == mOppRecord) {

            try {

                setParameter("dRecOptionKeys", "SET", key);
            } catch (Exception ex) {

                log.error("sendOptionKeyMessage", ex);
            }
        } else if (source == opp3D) {

            try {

                setParameter("d3DOptionKeys", "SET", key);
            } catch (Exception ex) {

                log.error("sendOptionKeyMessage", ex);
            }
        }
    }

    public void setAudioScaleIndex(int scaleIdx) {

        // All four meters take the same scale index, so they stay aligned.
        vuMeters[0].setAudioScaleIndex(scaleIdx);
        for (int i = 1; i < 4; i++) {
            vuMeters[i].setAudioScaleIndex(scaleIdx);
        }
    }

    /**
     * Adds a caption at column 3 and a bordered value label at column 12 on the same line, and
     * returns the value label for later updates.
     */
    private JLabel addLabel(JPanel p, int line, String txt) {

        JLabel lbl = new JLabel(txt);
        lbl.setFont(MTBeanConstants.fnt10);
        p.add(lbl, new MTGridLayoutConstraint(line, 3, 2, 9));

        lbl = new JLabel();
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        lbl.setFont(MTBeanConstants.fnt10);
        lbl.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        p.add(lbl, new MTGridLayoutConstraint(line, 12, 2, 5));

        return lbl;
    }

    private void applySettings() {

        try {

            // The hostname is checked and sent first; applyIPSetting then validates and confirms
            // the address fields separately.
            String txt = txtHostname.getText();
            if (!isHostnameValid(txt)) {
                JOptionPane
                        .showMessageDialog(
                                this,
                                "Only hyphens, letters and numbers are allowed in the 'Hostname' field. Hyphens are not allowed at the start or the end of the host name",
                                "Invalid Hostname", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Cuts the name to 16 characters, the same limit the hostname field's document
            // enforces.
            if (txt.length() > 16)
                txt = txt.substring(0, 16);
            setParameter("dHostName", "SET", txt);
            applyIPSetting();

        } catch (Exception ex) {
            log.error("applyHostnameSetting", ex);
        }
    }

    private void applyIPSetting() {

        // The address is checked first, then gateway and mask together, each with its own error
        // message.
        boolean valid = isIPValid(txtIPAddress.getText());
        if (valid) {

            valid = isIPValid(txtGateway.getText()) && isIPValid(txtIPMask.getText());
            if (valid) {

                StringBuffer buf = new StringBuffer();
                buf
                        .append("<HTML>Changing IP settings will reboot the card. Any playing clip will be stopped.<BR>");
                buf.append("The new parameters are:<BR>");
                buf.append("Host name: ");
                buf.append(txtHostname.getText());
                buf.append("<BR>IP address: ");
                buf.append(txtIPAddress.getText());
                buf.append("<BR>Mask: ");
                buf.append(txtIPMask.getText());
                buf.append("<BR>Gateway: ");
                buf.append(txtGateway.getText());
                buf.append("<BR><BR>Do you want to continue?<BR></HTML>");

                // 0 is JOptionPane.YES_OPTION; No or Cancel sends nothing.
                if (JOptionPane.showConfirmDialog(this, buf.toString()) == 0) {

                    sendIP();
                }
            } else {

                JOptionPane.showMessageDialog(this, "Gateway address or mask is invalid.");
            }
        } else {

            JOptionPane.showMessageDialog(this, "IP address is invalid.");
        }
    }

    private JButton createButton(ImageIcon img) {

        // Image buttons get zero margins and this panel as listener; removeConfigPanel removes the
        // listener again.
        JButton btn = new JButton();
        btn.setIcon(img);
        btn.addActionListener(this);
        btn.setMargin(new Insets(0, 0, 0, 0));

        return btn;
    }

    private JButton createButton(String str) {

        JButton btn = new JButton(str);
        btn.setFont(MTBeanConstants.fnt10);
        btn.addActionListener(this);
        btn.setMargin(new Insets(0, 0, 0, 0));

        return btn;
    }

    private JLabel createLabel(String title) {

        JLabel lbl = new JLabel(title);
        lbl.setFont(MTBeanConstants.fnt10);

        return lbl;
    }

    private RootNode findClip(int clipID) {

        // Linear search over the lists by mID; returns null when the id is unknown, which the VDCP
        // handler reports as not found.
        Collection<RootNode> col = mRootNodeList.values();
        for (RootNode clip : col) {
            if (clipID == clip.mID) {
                return clip;
            }
        }

        return null;
    }

    private byte[] getIPAddress(String text) {
        StringTokenizer stToken = new StringTokenizer(text, ".");
        if (stToken.countTokens() == 4) {
            try {
                byte[] toSendIP = new byte[4];
                int i = 0;
                while (stToken.hasMoreTokens())
                    toSendIP[i++] = (byte) Integer.parseInt(stToken
                            .nextToken());
                return toSendIP;
            } catch (Exception ex) {
                log.error("selectText", ex);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns -1 when the parameter is missing or its value cannot be read as an Integer.
     */
    private int getValue(String key) {
        try {
            MTParameter param = (MTParameter) proxy.getParameter(key);
            if (param == null)
                return -1;
            else
                return ((Integer) param.getValue()).intValue();
        } catch (Exception eX) {
            return -1;
        }
    }

    private boolean isIPValid(String txt) {

        if (txt != null) {
            // Checks only the shape: four dot-separated groups of one to three digits.
            return txt.matches("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
        } else {
            return false;
        }
    }

    /**
     * Check the validity of the Hostname against Hyphens, letters and numbers
     * and validate it
     *
     * @param txt the string to check
     * @return boolean
     */
    private boolean isHostnameValid(String txt) {
        if (txt != null) {
            // The whole string must match. A single character is allowed; otherwise it must end
            // with a letter or digit, so "ab-" fails. The leading \b makes "-ab" fail too, and the
            // empty string fails.
            return txt.matches("\\b([a-zA-Z0-9]|[a-zA-Z0-9-]*[a-zA-Z0-9])\\b");
        } else {
            return false;
        }
    }

    private void processAlmMMClick(int i) {

        // Mirrors the selection on the radio, then stops the meter for 0 or starts it for 1.
        mmAlmRadio[i].updateValue(new int[]{mmAlmDisplay[i]});
        if (mmAlmDisplay[i] == 0) {
            vuMeters[i].stop();
        } else if (mmAlmDisplay[i] == 1) {
            vuMeters[i].start();
        }

    }

    /**
     * -1 means no status yet. 0 forces the meter display off and disables the RALM option; a
     * positive status re-enables the option but leaves the user's choice alone.
     */
    private void processAudio(int idx) {

        if (meterStatus[idx] != -1) { // First message was already received.

            if (meterStatus[idx] == 0) {
                mmAlmDisplay[idx] = 0;
                processAlmMMClick(idx);
                refreshAlmMMRadio(idx);
            } else if (meterStatus[idx] > 0) {
                refreshAlmMMRadio(idx);
            }
        }
    }

    private void processCpuMsg(byte[] m) {

        // Byte layout: 0 CPU percent; 1-2, 3-4 and 5-6 load averages in hundredths; 7 memory
        // percent; 8 file system percent; 9 media percent; 11 boot area percent. The array must
        // hold at least 12 bytes.
        int tmp = (((int) m[0]) & 0xff);
        tmp = checkRange(tmp, 0, 100);
        cpuUsage.setText(String.valueOf(tmp) + " %");

        tmp = get2BytesUnsigned(m[1], m[2]);
        // Load averages arrive in hundredths: 123 shows "1.2" with the one-decimal format.
        la_1_min.setText(decimalTimingFormat.format(tmp / 100.0));

        tmp = get2BytesUnsigned(m[3], m[4]);
        la_5_min.setText(decimalTimingFormat.format(tmp / 100.0));

        tmp = get2BytesUnsigned(m[5], m[6]);
        la_15_min.setText(decimalTimingFormat.format(tmp / 100.0));

        // Memory usage
        tmp = (((int) m[7]) & 0xff);
        tmp = checkRange(tmp, 0, 100);
        memUsage.setText(String.valueOf(tmp) + " %");

        tmp = (((int) m[8]) & 0xff);
        tmp = checkRange(tmp, 0, 100);
        memUsageCF_FileSystem.setText(String.valueOf(tmp) + " %");

        tmp = (((int) m[9]) & 0xff);
        tmp = checkRange(tmp, 0, 100);
        mediaUsage = tmp;
        // Media usage is combined with the partition size from the hardware message to show
        // percent and size together.
        updateMemUsageMedia(mediaPartitionSize, mediaUsage);

        tmp = (((int) m[11]) & 0xff);
        tmp = checkRange(tmp, 0, 100);
        memUsageCF_Boot0.setText(String.valueOf(tmp) + " %");
    }

    private void processHardwareMsg(byte[] m) {

        // Bytes 0-1 hold RAM in megabytes; bytes 2-3 hold the storage size, in megabytes unless
        // byte 14 is 1, in which case it is already gigabytes.
        int tmp = get2BytesUnsigned(m[0], m[1]);
        hc_ramSize.setText(String.valueOf(tmp) + " MB");

        tmp = get2BytesUnsigned(m[2], m[3]);
        boolean isCFSizeInGB = (m.length >= 15 && m[14] == 1);
        if (!isCFSizeInGB)
            tmp /= 1024;
        hc_cfSize.setText(String.valueOf(tmp) + " GB");

        // In the gigabyte case the partition size is multiplied by 1024, so mediaPartitionSize
        // holds megabytes either way for updateMemUsageMedia.
        tmp = get2BytesUnsigned(m[6], m[7]);
        if (isCFSizeInGB)
            tmp *= 1024;
        mediaPartitionSize = tmp;
        updateMemUsageMedia(mediaPartitionSize, mediaUsage);
    }

    private void processMMClick() {

        // In solo mode the thumbnail player is never started or stopped from here.
        if (isSolo)
            return;

        mmRadio.updateValue(new int[]{mmDisplay});
        if (mmDisplay == 0) {
            mPlayer.stop();
            mediaPlayerStarted = false;
        } else if ((mmDisplay == 1 || mmDisplay == 2) && !mediaPlayerStarted) {
            mediaPlayerStarted = true;
            mPlayer.start();
        }
    }

    /**
     * Resolves the cued and the playing clip ids in vdcpCmd to names through findClip, fills the
     * cue and action fields, then shows the status text for the current mode. Nothing is done
     * until both a command array and the clip lists exist.
     */
    private void processPlayVDCP() {

        if (vdcpCmd == null || mRootNodeList.size() <= 0)
            return;

        if (vdcpCmd[CUE] == 1) { // Cued clip
            RootNode clip = findClip(vdcpCmd[CUED_ID]);
            if (clip != null) {
                txtCued.setText("Next Cued : " + clip.mID + " - "
                        + clip.mName);
            } else {
                txtCued.setText("Next Cued : Cued clip not found. Click \"Refresh List\".");
            }
        } else {
            txtCued.setText("Next Cued : Empty");
        }

        // Play takes precedence over pause when both flags are set; an unknown id shows an error
        // instead of a name.
        if (vdcpCmd[PLAY_IDX] == 1 || vdcpCmd[PAUSE_IDX] == 1) { // Clip is playing or paused
            RootNode clip = findClip(vdcpCmd[ID]);
            if (clip != null) {
                String txt;
                if (vdcpCmd[PLAY_IDX] == 1) {
                    txt = "PLAYING...";
                } else {
                    txt = "PAUSED...";
                }
                txt += " " + clip.mID + " - " + clip.mName;
                txtCurrentAction.setText(txt);
            } else {
                txtCurrentAction.setText("ERROR..... Clip not found!");
            }
        } else {
            if (vdcpCmd[CUE] == 1) { // Cued
                txtCurrentAction.setText("READY...");
            } else {
                txtCurrentAction.setText("");
            }
        }
        // The stop flag is checked last so it clears whatever action text the branches above set.
        if (vdcpCmd[STOP] == 1) { // Stopped
            txtCurrentAction.setText("");
        }

        // Only codes below the array length are shown; otherwise the previous status stays.
        if (vdcpCmd[CLIP_STATUS_ID] < MSG_STATUSES.length) {
            if (mCardMode == 0) {
                txtPlaybackStatus.setText("Status: " + MSG_STATUSES[vdcpCmd[CLIP_STATUS_ID]]);
            } else if (mCardMode == 1) {
                txtRecordStatus.setText("Status: " + MSG_STATUSES[vdcpCmd[CLIP_STATUS_ID]]);
            }
        }
    }

    /**
     * Maps the record flags to mRecordState and the action text; only the idle branch re-enables
     * Start Record, which actionPerformed disabled on stop.
     */
    private void processRecordVDCP() {
    	if (vdcpCmd != null) {
    		// Process recording
    		if (vdcpCmd[RECORD_IDX] == 1) {
    			mRecordState = 5;
    			mTxtCurrentRecordAction.setText("RECORDING...");
    			if (mEnterName) {
    				mEnterName = false;
    			} 
    		} else {
    			if (vdcpCmd[POST_RECORD_IDX] == 1) {
    				mRecordState = 6;
    			} else {
    				mRecordState = 4;
    				mBtnStartRec.setEnabled(true);
    				mTxtCurrentRecordAction.setText("READY...");
    			}
    		}
    		// The status code must lie within MSG_STATUSES in both directions before it is shown.
    		if (vdcpCmd[CLIP_STATUS_ID] < MSG_STATUSES.length && vdcpCmd[CLIP_STATUS_ID] > -1) {
    			txtRecordStatus.setText("Status: " + MSG_STATUSES[vdcpCmd[CLIP_STATUS_ID]]);
    		}
    	}
    }

    /**
     * -1 means vThumb_M has not arrived. Disabling stops a running player and resets the display
     * to option 0 before the radio is refreshed.
     */
    private void processVideo() {
    	// streamEnable 
    	if (streamEnableVal != -1){
    		if (streamEnableVal == 0) {
    			// disable
    			if (mmDisplay != 0) {
    				mmDisplay = 0;
    				mPlayer.stop();
    				mediaPlayerStarted = false;
    			}
    			this.refreshMMRadio();
    		}	
    		else if (streamEnableVal != 0) {
    			this.refreshMMRadio();
    		}
    	}
    }

    private void refreshAlmMMRadio(int idx) {
    	// The OFF option stays enabled; the RALM option is disabled while the meter's status is 0.
    	boolean[] b =  {true, (meterStatus[idx]==0) ? false : true};
   	    mmAlmRadio[idx].updateGui(ALM_PLAYER_TXT, b, true);
    }

    private void refreshMMRadio() {
		// The second option is disabled while streaming is off (0); the current selection is
		// reapplied afterwards.
		mmRadioStates = new boolean[]{true, 
			(streamEnableVal == 0) ? false : true};
		mmRadio.updateGui(mmRadioLabels, mmRadioStates, true);
		mmRadio.updateValue(new int[]{
				mmDisplay});
    }

    /**
     * Waits until both size and format are known. Format 6 keeps the current size; 0 and 1 use the
     * SD row, 2 and 3 the HD 1080 row, and any other format the HD 720 row. Format 2 with
     * thumbSize 1 gives 240 by 135.
     */
    private void resizePlayer() {
    	if (thumbSize != -1 && videoFormat != -1){
    		if (videoFormat == 6) {
    			return;
    		}
    		// pick the size row for the video format
    		int sizeRow = -1;
    		if (videoFormat == 0 || videoFormat == 1) {
    			sizeRow = IDX_PLAYER_SIZE_SD;
    		} else if (videoFormat == 2 || videoFormat == 3) {
    			sizeRow = IDX_PLAYER_SIZE_HD1080;
    		} else {
    			sizeRow = IDX_PLAYER_SIZE_HD720;
    		}
				
			if (sizeRow != -1) {
				mPlayer.setPlayerSize(WIDTH_PLAYER[sizeRow][thumbSize],HEIGHT_PLAYER[sizeRow][thumbSize]);
				mPlayer.repaint();
			}
    	}
    }  

    private void sendIP()
    {
    	// All three fields are sent as one value of three byte arrays; applyIPSetting has already
    	// checked their shape.
    	byte[] ip = getIPAddress(txtIPAddress.getText());
    	byte[] mask = getIPAddress(txtIPMask.getText());
    	byte[] gateway = getIPAddress(txtGateway.getText());
    	try {
    		setParameter("dIPAddress", 
    				"SET",
    				new byte[][]{ip, mask, gateway });
    		txtIPStatus.setText("The card will reboot shortly...");
    	} catch (Exception ex) {
    		log.error("sendIP", ex);
    	}
    }

	/**
	 * Builds the RALM tab: four meters sharing one audio scale, a radio and reset button per
	 * meter, a scale control, and remote-control combos for the meter-enable keys. meterStatus and
	 * mmAlmDisplay start at -1 for no data yet.
	 */
	private void setupALM() {
		JPanel pnlALM = insertTab(9, 
				"RALM", 12, 4);
		meterStatus = new int[] { -1, -1, -1, -1 };
		// ALM Player
		this.mmAlmDisplay = new int[] { -1, -1, -1, -1 };
		this.mmAlmRadio = new CustomizedRadio[4];
		
		this.mBtnReset = new JButton[4];
		
		JPanel pnlMeters = new JPanel();
		pnlMeters.setLayout(new GridLayout(1,4));
		pnlALM.add(pnlMeters, new MTGridLayoutConstraint(0, 0, 7, 4));
		
		// init vuMeters
		vuMeters = new AlmPlayer[4];
		vuMeters[0] = new AlmPlayer("HMP1801_0");
		vuMeters[0].setPlayerSize(METER_W, METER_H);
		vuMeters[0].setHorizontalRendererAlignment(SwingConstants.CENTER);
		pnlMeters.add(vuMeters[0]);
		for (int i=1; i<4; i++) {
			// Meters 1 to 3 are built on meter 0's audio scale, so one scale change reaches all
			// four.
			vuMeters[i] = new AlmPlayer("HMP1801_" + i, vuMeters[0].getAudioScale());
			vuMeters[i].setPlayerSize(METER_W, METER_H);
			vuMeters[i].setHorizontalRendererAlignment(SwingConstants.CENTER);
			pnlMeters.add(vuMeters[i]);
		}
		
		String[] channels = new String[]{
				"RALM 1", "RALM 2", "RALM 3", "RALM 4"
		};
		
		JPanel pnlClient = new JPanel();
		pnlClient.setLayout(new BoxLayout(pnlClient, BoxLayout.X_AXIS));
		
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setFont(MTBeanConstants.fnt10);
		pnlClient.add(tabbedPane);
		
		JPanel pnlActivation = new JPanel();
		tabbedPane.addTab("RALM Connections", pnlActivation);
		pnlActivation.setLayout(new MTGridLayout(1,4));
		
		for (int i=0; i<4; i++) {
			// Each radio has two options, OFF and RALM, both enabled and starting on OFF;
			// selections go through selListener.
			this.mmAlmRadio[i] = new CustomizedRadio(channels[i], 4, 1, 
		      	  new int[][]{
		      		  {	0, 0 },
		      		  {	1, 0 }
		      	  });
			String[] lbls = 
				new String[]{
					"OFF", "RALM"
			};
		    boolean[] stats =
		    	  new boolean[]{
				      true,
					  true
			};
		    
		    mmAlmRadio[i].updateGui(lbls, stats, true);
		    mmAlmRadio[i].updateValue(new int[]{
		    		0,
			  });
		      
		    mmAlmRadio[i].addSelectionListener(selListener);
		    mBtnReset[i] = new JButton("Reset counter");
			mBtnReset[i].setMargin(new Insets(0,0,0,0));
			mBtnReset[i].setFont(MTBeanConstants.fnt10);
			mBtnReset[i].addActionListener(this);
		    // The reset button sits inside the radio's own panel, and actionPerformed finds it by
		    // position in mBtnReset.
		    mmAlmRadio[i].getInsidePanel().add(mBtnReset[i], new MTGridLayoutConstraint(3, 0, 1, 1));
			pnlActivation.add(mmAlmRadio[i],new MTGridLayoutConstraint(0,i,1,1));
		}
		
		asc = new AudioScaleControl(vuMeters[0].getAudioScale(), this, true);
		JPanel ppnl = new JPanel();
		ppnl.setLayout(new MTGridLayout(6, 1));
		ppnl.add(asc, new MTGridLayoutConstraint(0, 0, 5, 1));
		tabbedPane.addTab("Meter Ballistics Config", ppnl);
		
		
		// ALM Card Control
		pnlALM.add(pnlClient, new MTGridLayoutConstraint(7, 0, 3, 4));
		
		String groupTitle = "RALM Remote Control";
		JPanel pnlCardControl = createGroupPane(pnlALM, groupTitle, 3,21, 10, 0, 2, 4);
		try {
			MTComboBox cmb;
			// One combo per meter-enable key, two per column; each waits 4000 ms on its request.
			cmb = (MTComboBox)insertItem(
				 pnlCardControl,
				 IC_StringKeys.METER_ENABLED[0],
				 IC_StringKeys.METER_ENABLED_INFO[0],
				 0, 0, 1, 10, 7
			);
			cmb.setFramed(false);

			cmb.setUseInset(false);
			cmb.setCellsForComponents(1, 3);
			cmb.setTimeoutMillis(4000);
			
			cmb = (MTComboBox)insertItem(
					 pnlCardControl,
					 IC_StringKeys.METER_ENABLED[1],
					 IC_StringKeys.METER_ENABLED_INFO[1],
					 1, 0, 1, 10, 7
				);
			cmb.setFramed(false);

			cmb.setUseInset(false);
			cmb.setCellsForComponents(1, 3);
			cmb.setTimeoutMillis(4000);
			
			cmb = (MTComboBox)insertItem(
					pnlCardControl,
					IC_StringKeys.METER_ENABLED[2],
					IC_StringKeys.METER_ENABLED_INFO[2],
					0, 11, 1, 10, 7
			   );
			cmb.setFramed(false);
			
			cmb.setUseInset(false);
			cmb.setCellsForComponents(1, 3);
			cmb.setTimeoutMillis(4000);
			
			cmb = (MTComboBox)insertItem(
					pnlCardControl,
					IC_StringKeys.METER_ENABLED[3],
					IC_StringKeys.METER_ENABLED_INFO[3],
					1, 11, 1, 10, 7
				);
			cmb.setFramed(false);

			cmb.setUseInset(false);
			cmb.setCellsForComponents(1, 3);
			cmb.setTimeoutMillis(4000);
			
			cmb = (MTComboBox)insertItem(
					pnlCardControl,
					"aMeter_freq",
					"aMeter_freq_INFO",
					2, 0, 1, 10, 7
				);
			cmb.setFramed(false);

			cmb.setUseInset(false);
			cmb.setCellsForComponents(1, 3);
		} catch (Exception e) {
			log.error("setupALM - ", e);
		}
	}

    /**
     * Builds the Playback tab: clip tree, list and transport buttons, and the cue, action and
     * status fields. updatePanelWithServiceVersion calls it, and the icons from initButtonIcons
     * must already be loaded.
     */
    private void setupClips() {
        mPlaybackPanel = insertTab(3, "Playback",
        			40, 22);
        mPlaybackGroupPanel = createGroupPane(mPlaybackPanel, "Playback",
				40, 22,
				0, 0, 
				40, 22);
       
        // The root's user object is -1, which getSelectedClipListID never returns for a real list
        // because only the root's children count as lists.
        mRootNode = new TreeNode((Integer)(-1), "Clips", ISROOT);
        mTreeModel = new DefaultTreeModel(mRootNode);
        mTreeView = new JTree(mTreeModel);
        mTreeView.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        MouseListener ml = new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent me) {
            // A double click opens the same properties dialog as the Properties button.
            if (me.getClickCount() > 1) {
              displayClipProperties();
            }
          }
        };
        mTreeView.addMouseListener(ml);
        
        mScrollClipPane = new JScrollPane(mTreeView);      
        mPlaybackGroupPanel.add(mScrollClipPane, 
           new MTGridLayoutConstraint(2, 0, 18, 22));
        
        mBtnCue = createButton("Cue");
        mBtnCueAndPlay = createButton("Cue & Play");
        mBtnPlay = createButton(mImgPlay);
        mBtnStopPlay = createButton(mImgStop);
        mBtnPause = createButton(mImgPause);
        
        mBtnRefresh = createButton("Refresh Clip List");
        mBtnSwitchSort = createButton("Sort by IDs");
        boolean isRefreshing = false;
        try {
          // Reads the current refresh state so the button's label and enabled state are right from
          // the start, before any dRefreshInProgress update.
          isRefreshing = ((MTParameter)getProxy().getParameter("dRefreshInProgress")).getIntValue() != 0;
        } catch(Exception e) {
        	log.error("setupClips - ", e);
        }
        refreshClipListStatus(isRefreshing);
        
        mBtnProp = createButton("Properties");
        

        mPlaybackGroupPanel.add(mBtnRefresh, 
           new MTGridLayoutConstraint(0, 0, 2, 6));
        mPlaybackGroupPanel.add(mBtnProp, 
           new MTGridLayoutConstraint(0, 6, 2, 6));
        mPlaybackGroupPanel.add(mBtnSwitchSort, 
           new MTGridLayoutConstraint(0, 12, 2, 4));
        
        mPlaybackGroupPanel.add(mBtnCue, 
           new MTGridLayoutConstraint(20, 0, 2, 4));
        mPlaybackGroupPanel.add(mBtnCueAndPlay, 
           new MTGridLayoutConstraint(20, 4, 2, 5));
        mPlaybackGroupPanel.add(mBtnPlay, 
           new MTGridLayoutConstraint(22, 0, 2, 3));        
        mPlaybackGroupPanel.add(mBtnPause, 
           new MTGridLayoutConstraint(22, 3, 2, 3));
        mPlaybackGroupPanel.add(mBtnStopPlay, 
           new MTGridLayoutConstraint(22, 6, 2, 3));
        // Cued
        txtCued = new JTextField();
        txtCued.setEditable(false);
        txtCued.setBorder(
              BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        mPlaybackGroupPanel.add(txtCued, 
           new MTGridLayoutConstraint(31, 0, 2, 22));
        
        // Playback duration
        txtPlaybackDuration = new JTextField();
        txtPlaybackDuration.setEditable(false);
        txtPlaybackDuration.setBorder(
              BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        mPlaybackGroupPanel.add(txtPlaybackDuration, 
           new MTGridLayoutConstraint(29, 0, 2, 6));   

        // The name of the clip playing
        txtCurrentAction = new JTextField();
        txtCurrentAction.setEditable(false);
        txtCurrentAction.setBorder(
        	  BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        mPlaybackGroupPanel.add(txtCurrentAction, 
           new MTGridLayoutConstraint(29, 6, 2, 16));
        
        txtPlaybackStatus = new JTextArea();
        txtPlaybackStatus.setOpaque(false);
        txtPlaybackStatus.setEditable(false);
        txtPlaybackStatus.setWrapStyleWord(true);
        txtPlaybackStatus.setLineWrap(true);
        txtPlaybackStatus.setBorder(
              BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        mPlaybackGroupPanel.add(txtPlaybackStatus, 
           new MTGridLayoutConstraint(33, 0, 6, 22));
    }

	/**
	 * Creates the dashboard items, registers them as components so they receive data, and shows
	 * five categories; updatePanelWithServiceVersion may switch to seven.
	 */
	private void setupDB() {
		try {
			dashBoard = new MTDashBoard3();
						
			refStatus   = new DashItemStatus("avRefPres", "avRefPres_INFO", 13);			
			lc          = new DashItemStatus("dLocalConfig", "dLocalConfig_INFO", 69);
			ou1Mismatch = new DashItemStatus("vRefMismatch", "vRefMismatch_INFO", 12);
			out1        = new DashItemStatus("vOutFormat", "vOutFormat_INFO", 12);
			in          = new DashItemStatus("inputFormat", "inputFormat_INFO", 0);
			lowMem      = new DashItemStatus("lowmem", "lowmem_INFO", 88);
			
			int[] icons =
				new int[]{79, 81, 78, 80, 79, 86, 87};
			cue = new DashItemInfo("vCueStatus", "vCueStatus_INFO", icons);
		
			super.components.add(refStatus);
			super.components.add(lc);
			super.components.add(ou1Mismatch);
			super.components.add(out1);
			super.components.add(in);
			super.components.add(lowMem);
			super.components.add(cue);
			
			dashBoard.setCategories(new DashItemInterface[]{
					lc, refStatus, ou1Mismatch, cue, out1});
			pnlDB_Title.add(dashBoard, new MTGridLayoutConstraint(0, 0, 7, 1));
			super.components.add(dashBoard);		
		} catch (Exception e) {
			log.error("setupDB - ", e);
		}
	}

	private void setupInfoTab() {
		final String groupTitle = "Info";
		pnlInfoTab = insertTab(14, groupTitle,
				23, 36);
		
		JLabel lbl = new JLabel("Rear Type:");
		lbl.setHorizontalAlignment(SwingConstants.LEADING);
		pnlInfoTab.add(lbl,
				new MTGridLayoutConstraint(1, 0, 1, 10));
		// Read-only field that updateRear fills with the rear name and colours red when no rear or
		// an undefined rear is reported.
		lblRearType = new JTextField();
		lblRearType.setFont(MTBeanConstants.fnt10);
		lblRearType.setEditable(false);
		pnlInfoTab.add(lblRearType,
				new MTGridLayoutConstraint(1, 14, 1, 22));
	}

	public void addInfoTab(JPanel pnl, String tabName) {
		// The added panel fills the area below the rear type row.
		pnlInfoTab.add(pnl, new MTGridLayoutConstraint(2, 0, 12, 
				36));		
	}	

	public void showInfoTab() {
		// Index 14 matches the insertTab position used in setupInfoTab.
		pnlTabs[14].setSelected(true);
	}

	private class JVerticalLabel extends JLabel {
		/**
		 * Serial version ID
		 */
		private static final long serialVersionUID = 1L;

		public JVerticalLabel(String s) {
			super(s);
			// The preferred size is taken from the unrotated text and fixed there, so later text
			// changes do not resize the label.
			setPreferredSize(super.getPreferredSize());
		}

		public void paintComponent(Graphics g) {
			// Draws the text rotated by -90 degrees
			Graphics2D g2d = (Graphics2D) g;
			// Moves the origin down and right, then rotates by -90 degrees so the text reads
			// bottom to top along the left edge.
			g2d.translate(12, 150);
			g2d.rotate(Math.toRadians(-90));
			g2d.drawString(super.getText(), 0, 0);
		}

	}

	/**
	 * Adds Audio, Fill & Key and Record option tabs, each with an OptionPanel whose key
	 * submissions reach sendOptionKeyMessage; the 3D panel is built and given the same listener.
	 */
	private void setupOptionPanel() {
		JPanel pnlOptions = insertTab(12, "Options", 1, 1);
		paneOptions = new JTabbedPane();
		pnlOptions.add(paneOptions, new MTGridLayoutConstraint(0, 0, 1, 1));
		JPanel option3 = createTab(paneOptions, "Audio", 13, 1);
		oppAudioProcamp = new OptionPanel(10, 4, "Audio activation",
				"HMP-1801-OPT-AUD8(8 channels audio playback option).\n"
				+ "HMP-1801-OPT-AUD8 is a software option that enables the playback and embedding of 8 channels audio for the HMP-1801 card.\n"
				+ "For additional details, please consult our Web site at http://www.vendor.example.\n\n"
				+ "To activate the option on this card, please contact Acme Systems Customer Service at "
				+ "+1-555-0100, and specify card serial number: ",
				"Warning: If you disable the Audio option, you will need to enter the license key again to reactivate it.",
				"Audio Option is Activated", "Audio Option is not Activated");
		oppAudioProcamp.setOptionPanelListener(this);
		option3.add(oppAudioProcamp, new MTGridLayoutConstraint(0, 0, 8, 1));

		oppFillKeyTab = createTab(paneOptions, "Fill & Key", 13, 1);
		oppFillKey = new OptionPanel(10, 4, "Fill & Key activation",
				"HMP-1801-OPT-KEY(Fill & Key playback option).\n"
				+ "HMP-1801-OPT-KEY is a software option that enables the playback of fill & key on the outputs of the HMP-1801 card.\n"
				+ "For additional details, please consult our Web site at http://www.vendor.example.\n\n"
				+ "To activate the option on this card, please contact Acme Systems Customer Service at "
				+ "+1-555-0100, and specify card serial number: ",
				"Warning: If you disable the Fill & Key option, you will need to enter the license key again to reactivate it.",
				"Fill & Key Option is Activated", "Fill & Key Option is not Activated");
		oppFillKey.setOptionPanelListener(this);
		oppFillKeyTab.add(oppFillKey, new MTGridLayoutConstraint(0, 0, 8, 1));
		
		mOppRecordTab = createTab(paneOptions, "Record", 13, 1);
		mOppRecord = new OptionPanel(10, 4, "Record activation",
				"HMP-1801-OPT-INPUT(Record option).\n"
				+ "HMP-1801-OPT-INPUT is a software option that enables recording in the HMP-1801 card.\n"
				+ "For additional details, please consult our Web site at http://www.vendor.example.\n\n"
				+ "To activate the option on this card, please contact Acme Systems Customer Service at "
				+ "+1-555-0100, and specify card serial number: ",
				"Warning: If you disable the Record option, you will need to enter the license key again to reactivate it.",
				"Record Option is Activated", "Record Option is not Activated");
		mOppRecord.setOptionPanelListener(this);
		mOppRecordTab.add(mOppRecord, new MTGridLayoutConstraint(0, 0, 8, 1));

		opp3D = new OptionPanel(10, 4, "3D activation",
				"HMP-1801-OPT-3D(Stereoscopic Playback Option).\n"
				+ "HMP-1801-OPT-3D is a software option that enables the playback of stereoscopic clips on the outputs of the HMP-1801 card.\n"
				+ "For additional details, please consult our Web site at http://www.vendor.example.\n\n"
				+ "To activate the option on this card, please contact Acme Systems Customer Service at "
				+ "+1-555-0100, and specify card serial number: ",
				"Warning: If you disable the 3D option, you will need to enter the license key again to reactivate it.",
				"3D Option is Activated", "3D Option is not Activated");
		opp3D.setOptionPanelListener(this);
	}

	private void setupPlayBack() {
		JPanel tab = new JPanel();
		mSettingTab.addTab("Playback", tab);
		tab.setLayout(new MTGridLayout(46, 24));

		// The Playback settings page holds Video, Audio, ANC and GPI sub-tabs in that order, so
		// Audio is index 1 as used by the option handling in newVal.
		mPlaybackTab = new JTabbedPane();
		tab.add(mPlaybackTab, new MTGridLayoutConstraint(0, 0, 46, 24));
		mPlaybackTab.setFont(MTBeanConstants.fnt10);

		setupPlaybackVideo(mPlaybackTab);
		setupPlaybackAudio(mPlaybackTab);
		setupPlayBackANC(mPlaybackTab);
		setupPlayBackGPI(mPlaybackTab);
	}

	/**
	 * mode is the card's current mode as used by setCardMode (0 playback, 1 record). The panel of
	 * the other mode gets the button offering the switch, and the current mode's button and
	 * warning are hidden.
	 */
	private void addCardModeButton(int mode) {
		if (mPlayBackButton != null) {
			mPlayBackButton.setVisible(false);
		}
		if (mRecordButton != null) {
			mRecordButton.setVisible(false);
		}
		mModeChangeWarningPlayback.setVisible(false);
		mModeChangeWarningRecord.setVisible(false);
		MTGridLayoutConstraint buttonConstraint = new MTGridLayoutConstraint(19, 7, 2, 8);
		MTGridLayoutConstraint warningConstraint = new MTGridLayoutConstraint(16, 1, 1, 25);
		// 1 = playback mode, 0 = record mode
		if (mode == 1) {

			mPlayBackButton.setFont(MTBeanConstants.fnt10);
			mPlaybackPanel.add(mModeChangeWarningPlayback, warningConstraint);
			mPlaybackPanel.add(mPlayBackButton, buttonConstraint);

			mPlayBackButton.setVisible(true);
			mModeChangeWarningPlayback.setVisible(true);
		} else if (mode == 0) {

			mRecordButton.setFont(MTBeanConstants.fnt10);
			mRecordPanel.add(mModeChangeWarningRecord, warningConstraint);
			mRecordPanel.add(mRecordButton, buttonConstraint);

			// The switch to record mode can be offered only when the record option is licensed.
			mRecordButton.setEnabled(mRecordOption);
			mRecordButton.setVisible(true);
			mModeChangeWarningRecord.setVisible(true);

		}
	}

	private void setupRecord() {
		JPanel tab = new JPanel();
		// Record settings page with Video, Audio, ANC and GPI sub-tabs; its tab is enabled only in
		// record mode.
		mSettingTab.addTab("Record", tab);

		tab.setLayout(new MTGridLayout(46, 24));

		mRecordTab = new JTabbedPane();
		tab.add(mRecordTab, new MTGridLayoutConstraint(0, 0, 46, 24));
		mRecordTab.setFont(MTBeanConstants.fnt10);

		setupRecordVideo(mRecordTab);
		setupRecordAudio(mRecordTab);
		setupRecordAnc(mRecordTab);
		setupRecordGPI(mRecordTab);
	}

	private void setupGeneral() {
		JPanel tab = new JPanel();
		mSettingTab.addTab("General", tab);

		tab.setLayout(new MTGridLayout(24, 10));

		mGeneralTab = new JTabbedPane();
		tab.add(mGeneralTab, new MTGridLayoutConstraint(0, 0, 24, 10));
		mGeneralTab.setFont(MTBeanConstants.fnt10);

		// Network, Storage and Protocol sub-tabs in that order; updateCardMode and the version
		// handling enable or remove them by title.
		setupGeneralNetwork(mGeneralTab);
		setupGeneralStorage(mGeneralTab);
		setupGeneralProtocol(mGeneralTab);

	}

	private void setupGeneralStorage(JTabbedPane tab) {
		JPanel storageTab = new JPanel();
		tab.addTab("Storage", storageTab);

		storageTab.setLayout(new MTGridLayout(24, 10));

		/*
		 * Memory threshold
		 */
		insertItem(storageTab, "memThresh", "memThresh_INFO", 0, 0, 4, 10, 5);
	}

	private void setupGeneralProtocol(JTabbedPane tab) {
		JPanel panel = new JPanel();
		tab.addTab("Protocol", panel);

		panel.setLayout(new MTGridLayout(30, 10));

		JPanel protoPanel = createGroupPane(panel, "Protocol", 30, 10, 0, 0, 4, 10);
	
		/*
		 * Select the protocol to be used by the card
		 */
		MTComboBox cbx= (MTComboBox) insertItem(protoPanel, "dProtocolSelect", "dProtocolSelect_INFO", 0, 0, 30, 10, 7);
		cbx.setFramed(false);
		cbx.setCellsForComponents(4, 20);
	}

	/**
	 * Hostname, address, mask and gateway fields with Cancel, Apply and factory reset buttons;
	 * newVal fills the fields and actionPerformed handles the buttons.
	 */
	private void setupGeneralNetwork(JTabbedPane tab) {
		JPanel networkTab = new JPanel();
		tab.addTab("Network", networkTab);

		networkTab.setLayout(new MTGridLayout(24, 10));

		JLabel lbl = new JLabel("Hostname");
		lbl.setFont(MTBeanConstants.fnt10);
		networkTab.add(lbl, new MTGridLayoutConstraint(4, 2, 1, 3));
		// Uses the 16-character document so the hostname cannot grow past what applySettings would
		// send.
		txtHostname = new InnerTextField();
		txtHostname.setFont(MTBeanConstants.fnt10);
		networkTab.add(txtHostname, new MTGridLayoutConstraint(4, 5, 1, 3));

		lbl = new JLabel("IP Address");
		lbl.setFont(MTBeanConstants.fnt10);
		networkTab.add(lbl, new MTGridLayoutConstraint(5, 2, 1, 3));
		txtIPAddress = new JTextField();
		txtIPAddress.setFont(MTBeanConstants.fnt10);
		networkTab.add(txtIPAddress, new MTGridLayoutConstraint(5, 5, 1, 3));

		lbl = new JLabel("Mask");
		lbl.setFont(MTBeanConstants.fnt10);
		networkTab.add(lbl, new MTGridLayoutConstraint(6, 2, 1, 3));
		txtIPMask = new JTextField();
		txtIPMask.setFont(MTBeanConstants.fnt10);
		networkTab.add(txtIPMask, new MTGridLayoutConstraint(6, 5, 1, 3));

		lbl = new JLabel("Gateway");
		lbl.setFont(MTBeanConstants.fnt10);
		networkTab.add(lbl, new MTGridLayoutConstraint(7, 2, 1, 3));
		txtGateway = new JTextField();
		txtGateway.setFont(MTBeanConstants.fnt10);
		networkTab.add(txtGateway, new MTGridLayoutConstraint(7, 5, 1, 3));

		mCancelButton = new JButton("Cancel");
		mCancelButton.setFont(MTBeanConstants.fnt10);
		networkTab.add(mCancelButton, new MTGridLayoutConstraint(9, 2, 1, 3));
		mCancelButton.addActionListener(this);

		applyButton = new JButton("Apply");
		applyButton.setFont(MTBeanConstants.fnt10);
		networkTab.add(applyButton, new MTGridLayoutConstraint(9, 5, 1, 3));
		applyButton.addActionListener(this);

		mBtnResetIpConfig = new JButton("Reset IP configuration to factory defaults...");
		mBtnResetIpConfig.setFont(MTBeanConstants.fnt10);
		networkTab.add(mBtnResetIpConfig, new MTGridLayoutConstraint(11, 2, 1, 6));
		mBtnResetIpConfig.addActionListener(this);
		
		MTComboBox cmb= (MTComboBox) insertItem(networkTab, "dEthSpeed", "dEthSpeed_INFO", 13, 2, 1, 6, 7);
		cmb.setFramed(false);
		cmb.setUseInset(false);

		txtIPStatus = new JLabel();
		txtIPStatus.setHorizontalAlignment(JLabel.CENTER);
		txtIPStatus.setFont(MTBeanConstants.fnt10);
		networkTab.add(txtIPStatus, new MTGridLayoutConstraint(15, 2, 1, 6));
	}

	private void setupPlaybackAudio(JTabbedPane tab) {
		JPanel audioTab = new JPanel();
		tab.addTab("Audio", audioTab);

		audioTab.setLayout(new MTGridLayout(50, 24));
		// The channel count is set before the model is built, because the model sizes itself from
		// it.
		mMaximumAudioChannels = 16;
		mPlaybackAudioData = new EmbOutputToAudioFile(mMaximumAudioChannels);
		mAudioChSelTable = new JTable(mPlaybackAudioData);
		mAudioChSelTable.getTableHeader().setReorderingAllowed(false);
		mAudioChSelTable.setRowSelectionAllowed(false);
		mAudioChSelTable.getTableHeader().setResizingAllowed(false);

		JScrollPane scrollChSel = new JScrollPane(mAudioChSelTable);

		// Nine row headers, "Off" and sources 1 to 8, match the nine model rows.
		ListModel lm1 = new AbstractListModel() {
			/**
			 * Serial version ID
			 */
			private static final long serialVersionUID = 1L;
			String[] headers = { "Off", "1", "2", "3", "4", "5", "6", "7", "8" };

			public int getSize() {
				return headers.length;
			}

			public Object getElementAt(int index) {
				return headers[index];
			}
		};

		JList rowHeader = new JList(lm1);
		rowHeader.setFixedCellWidth(31);
		// Row header height matches the table rows so each label lines up with its row.
		rowHeader.setFixedCellHeight(mAudioChSelTable.getRowHeight());
		rowHeader.setCellRenderer(new RowHeaderRenderer(mAudioChSelTable));
		scrollChSel.setRowHeaderView(rowHeader);

		audioTab.add(scrollChSel, new MTGridLayoutConstraint(10, 1, 20, 22));

		// adding some text for source and destination
		JLabel inputCh = new JLabel("Destination Audio Channels");
		audioTab.add(inputCh, new MTGridLayoutConstraint(3, 8, 2, 10));

		JVerticalLabel fileCh = new JVerticalLabel("Audio Input Channels");
		audioTab.add(fileCh, new MTGridLayoutConstraint(10, 0, 20, 4));

		mMaximumAudioGroups = 4;
		// The group count is set on the line above first, since EnableChannels sizes its arrays
		// from it.
		mGrpTableData = new EnableChannels(mMaximumAudioGroups);
		mAudioGrpEnTable = new JTable(mGrpTableData);
		mAudioGrpEnTable.getTableHeader().setReorderingAllowed(false);
		mAudioGrpEnTable.setRowSelectionAllowed(false);
		mAudioGrpEnTable.getTableHeader().setResizingAllowed(false);

		// No scrollbars: the group table is placed to show fully within its cell.
		JScrollPane scrollGrpEn = new JScrollPane(mAudioGrpEnTable,
				JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		ListModel lm2 = new AbstractListModel() {
			/**
			 * Serial version ID
			 */
			private static final long serialVersionUID = 1L;
			String[] headers = { "En" };

			public int getSize() {
				return headers.length;
			}

			public Object getElementAt(int index) {
				return headers[index];
			}
		};

		JList rowHeader1 = new JList(lm2);
		rowHeader1.setFixedCellWidth(31);
		rowHeader1.setFixedCellHeight(mAudioChSelTable.getRowHeight());
		rowHeader1.setCellRenderer(new RowHeaderRenderer(mAudioChSelTable));
		scrollGrpEn.setRowHeaderView(rowHeader1);
		
		scrollGrpEn.setAutoscrolls(false);
		audioTab.add(scrollGrpEn, new MTGridLayoutConstraint(6, 1, 4, 22));
	}

	/**
	 * Six GPI rows, each pairing a command combo with a clip combo at rows 5, 10, ... 30, aligned
	 * with the GPI labels.
	 */
	private void setupPlayBackGPI(JTabbedPane tab) {
		JPanel gpiTab = new JPanel();
		tab.addTab("GPI", gpiTab);
		gpiTab.setLayout(new MTGridLayout(75, 22));

		// Label
		JLabel lbl = createLabel("GPI ID");
		gpiTab.add(lbl, new MTGridLayoutConstraint(0, 0, 4, 2));

		// GPI 1
		lbl = createLabel("GPI 1");
		gpiTab.add(lbl, new MTGridLayoutConstraint(5, 0, 4, 2));

		// GPI 2
		lbl = createLabel("GPI 2");
		gpiTab.add(lbl, new MTGridLayoutConstraint(10, 0, 4, 2));

		// GPI 3
		lbl = createLabel("GPI 3");
		gpiTab.add(lbl, new MTGridLayoutConstraint(15, 0, 4, 2));

		// GPI 4
		lbl = createLabel("GPI 4");
		gpiTab.add(lbl, new MTGridLayoutConstraint(20, 0, 4, 2));

		// GPI 5
		lbl = createLabel("GPI 5");
		gpiTab.add(lbl, new MTGridLayoutConstraint(25, 0, 4, 2));

		// GPI 6
		lbl = createLabel("GPI 6");
		gpiTab.add(lbl, new MTGridLayoutConstraint(30, 0, 4, 2));

		// GPI IN Function
		lbl = createLabel("GPI IN Function");
		gpiTab.add(lbl, new MTGridLayoutConstraint(0, 2, 4, 5));

		// Clip to cue
		lbl = createLabel("Clip to CUE");
		gpiTab.add(lbl, new MTGridLayoutConstraint(0, 7, 4, 6));

		// Command
		MTComboBox cmb;
		for (int i = 0; i < 6; i++) {
			// Row (1 + i) * 5 puts GPI i+1 on the same line as its label: i = 0 lands on row 5.
			cmb = (MTComboBox) insertItem(gpiTab, "gpiCmd-" + i, "gpiCmd-" + i +"_INFO", (1 + i) * 5, 2, 4, 9, 7);
			cmb.setUseInset(false);
			cmb.setFramed(false);
			cmb.setCellsForComponents(0, 1);
			
			/*
			 * Clip id
			 */
			cmb = (MTComboBox) insertItem(gpiTab, "gpiClip-" + i, "gpiClip-" + i +"_INFO", (1 + i) * 5, 11, 4, 10, 7);
			cmb.setUseInset(false);
			cmb.setFramed(false);
			cmb.setCellsForComponents(0, 1);
			// The clip combo sends its selection as a string rather than an index.
			cmb.setSendString(true);
		}
	}

    /**
     * Stacks AFD, Time Code, Closed Captions, metadata and Name Dropper groups at rows 0, 11, 23,
     * 31 and 43, with the conflict message at row 51.
     */
    private void setupPlayBackANC(JTabbedPane tab)
    {
        mANCTab = new JPanel();
        tab.addTab("ANC", mANCTab);
        mANCTab.setLayout(new MTGridLayout(54, 22));

        mAFDLineRangePane = createGroupPane(mANCTab, "AFD", 11, 22, 0, 0, 11, 22);
        MTComboBox cmb = (MTComboBox) insertItem(mAFDLineRangePane, "vAfdInsertion", "vAfdInsertion_INFO", 0, 0, 4, 14, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);
        cmb = (MTComboBox)insertItem(mAFDLineRangePane, "AFDVideoFormat", "AFDVideoFormat_INFO", 4, 0, 4, 14, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);
        cmb = (MTComboBox)insertItem(mAFDLineRangePane, "afdLine-", "afdLine-_INFO", 4, 14, 4, 4, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(0, 4);

        mTCLineRangePane = createGroupPane(mANCTab, "Time Code", 12, 22, 11, 0, 12, 22);
        cmb = (MTComboBox)insertItem(mTCLineRangePane, "tcInsert", "tcInsert_INFO", 0, 0, 4, 14, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);
        cmb = (MTComboBox)insertItem(mTCLineRangePane, "TCVideoFormat", "TCVideoFormat_INFO", 4, 0, 4, 14, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);
        cmb = (MTComboBox)insertItem(mTCLineRangePane, "tcLine-", "tcLine-_INFO", 4, 14, 4, 4, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(0, 4);
        MTCheckBox cb = (MTCheckBox)insertItem(mTCLineRangePane, "tcDuplicate", "tcDuplicate_INFO", 8, 0, 4, 14, 2);
        try 
        {
			cb.setFramed(false);
		} 
        catch (PropertyVetoException e) 
        {
        	log.error("setupPlayBackANC - Error on Checkbox tcDuplicate", e);
		}

        mCCPane = createGroupPane(mANCTab, "Closed Captions", 8, 22, 23, 0, 8, 22);
        cmb = (MTComboBox)insertItem(mCCPane, "ccInsert", "ccInsert_INFO", 0, 0, 4, 14, 7);
        cmb.setFramed(false); 
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);

        mDMLineRangePane = createGroupPane(mANCTab, "Dolby Metadata", 12, 22, 31, 0, 12, 22);
        cmb = (MTComboBox) insertItem(mDMLineRangePane, "dmInsert", "dmInsert_INFO", 0, 0, 4, 14, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);
        cmb = (MTComboBox)insertItem(mDMLineRangePane, "DMVideoFormat", "DMVideoFormat_INFO", 4, 0, 4, 14, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);
        cmb = (MTComboBox)insertItem(mDMLineRangePane, "dmLine-", "dmLine-_INFO", 4, 14, 4, 4, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(0, 4);
        cmb = (MTComboBox)insertItem(mDMLineRangePane, "dmPacketsdid", "dmPacketsdid_INFO", 8, 0, 4, 14, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);

        mNDPane = createGroupPane(mANCTab, "Name Dropper", 8, 22, 43, 0, 8, 22);
        cmb = (MTComboBox) insertItem(mNDPane, "ndInsert", "ndInsert_INFO", 0, 0, 4, 14, 7);
		cmb.setFramed(false);
		cmb.setUseInset(false);
		cmb.setCellsForComponents(8, 6);

        // Red message label filled by displayMetadataLineConflict; an empty text hides the
        // warning.
        mAncMessage = new JLabel();
        mAncMessage.setFont(MTBeanConstants.fnt12);
        mAncMessage.setForeground(Color.RED);
		mANCTab.add(mAncMessage, new MTGridLayoutConstraint(51, 0, 2, 22));
    }

    private void setupPlaybackVideo(JTabbedPane tab)
    {
        mVideoPlaybackTab = new JPanel();
        tab.addTab("Video", mVideoPlaybackTab);
        mVideoPlaybackTab.setLayout(new MTGridLayout(46, 24));

        JPanel playbackPane = createGroupPane(mVideoPlaybackTab, "Playback", 6, 24, 0, 0, 6, 24);
        // Default clip combo sending its selection as a string.
        MTComboBox cmb = (MTComboBox)insertItem(playbackPane, "dDefaultClip", "dDefaultClip_INFO", 0, 0, 5, 24, 7);
        cmb.setFramed(false);
        cmb.setCellsForComponents(4, 20);
        cmb.setSendString(true);

        // Kept in a field so versions below 300 can remove it.
        mSettingOutputConfig = (MTBChoice)insertItem(mVideoPlaybackTab, "vOutputConfig", "vOutputConfig_INFO", 6, 0, 8, 24, 4);
    }

    private void setupRecordVideo(JTabbedPane tab)
    {
        JPanel videoTab = new JPanel();
        tab.addTab("Video", videoTab);
        videoTab.setLayout(new MTGridLayout(46, 24));

        insertItem(videoTab, "recbitrateSD", "recbitrateSD_INFO", 0, 0, 6, 24, 5);
        insertItem(videoTab, "recbitrateHD", "recbitrateHD_INFO", 6, 0, 6, 24, 5);
    }

    private void setupRecordAudio(JTabbedPane tab)
    {
        try
        {
            JPanel audioTab = new JPanel();
            tab.addTab("Audio", audioTab);
            audioTab.setLayout(new MTGridLayout(35, 24));

            // Audio capture enable checkbox above the routing table.
            MTCheckBox cb = (MTCheckBox)insertItem(audioTab, "audioCap", "audioCap_INFO", 1,8,2,10,2);
            cb.setFramed(false);

            mRecordAudioData = new AudioFileToEmbOutput();
            JTable chSelTable = new JTable(mRecordAudioData);
            chSelTable.getTableHeader().setReorderingAllowed(false);
            chSelTable.setRowSelectionAllowed(false);
            chSelTable.getTableHeader().setResizingAllowed(false);

            JScrollPane scrollChSel = new JScrollPane(chSelTable);
            ListModel lm1 = new AbstractListModel()
            {
				private static final long serialVersionUID = 1L;
				// Seventeen row headers, "Off" and sources 1 to 16, match the record model's 17
				// rows.
				String[] headers = { "Off","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16"};
                public int getSize() { return headers.length; }
                public Object getElementAt(int index) { return headers[index]; }
            };

            JList rowHeader1 = new JList(lm1);
            rowHeader1.setFixedCellWidth(31);
            rowHeader1.setFixedCellHeight(chSelTable.getRowHeight());
            rowHeader1.setCellRenderer(new RowHeaderRenderer(chSelTable));
            scrollChSel.setRowHeaderView(rowHeader1);

            audioTab.add(scrollChSel, new MTGridLayoutConstraint(7, 6, 25, 12));

            JLabel inputCh = new JLabel("Destination Audio Channels");
            audioTab.add(inputCh, new MTGridLayoutConstraint(4, 8, 2, 10));

            JVerticalLabel fileCh = new JVerticalLabel("Audio Input Channels");
            audioTab.add(fileCh, new MTGridLayoutConstraint(12, 4, 20, 4));
        }
        catch (PropertyVetoException e)
        {
            log.error("setupRecordAudio - ", e);
        }
    }

    private void setupRecordGPI(JTabbedPane tab)
    {
        JPanel gpiTab = new JPanel();
        tab.addTab("GPI", gpiTab);
        gpiTab.setLayout(new MTGridLayout(75, 22));

        JLabel lbl = createLabel("GPI ID");
        gpiTab.add(lbl, new MTGridLayoutConstraint(0, 6, 4, 2));
        lbl = createLabel("GPI 1");
        gpiTab.add(lbl, new MTGridLayoutConstraint(5, 6, 4, 2));
        lbl = createLabel("GPI 2");
        gpiTab.add(lbl, new MTGridLayoutConstraint(10, 6, 4, 2));
        lbl = createLabel("GPI 3");
        gpiTab.add(lbl, new MTGridLayoutConstraint(15, 6, 4, 2));
        lbl = createLabel("GPI 4");
        gpiTab.add(lbl, new MTGridLayoutConstraint(20, 6, 4, 2));
        lbl = createLabel("GPI 5");
        gpiTab.add(lbl, new MTGridLayoutConstraint(25, 6, 4, 2));
        lbl = createLabel("GPI 6");
        gpiTab.add(lbl, new MTGridLayoutConstraint(30, 6, 4, 2));

        lbl = createLabel("GPI IN Function");
        gpiTab.add(lbl, new MTGridLayoutConstraint(0, 10, 4, 5));
        for(int i = 0 ; i < 6; i++)
        {
            // Six command combos on the same rows as the GPI 1 to 6 labels.
            MTComboBox cmb = (MTComboBox)insertItem(gpiTab, "recGpiCmd-"+i, "recGpiCmd-"+i+"_INFO", (1+i)*5,10,4,5,7);
            cmb.setUseInset(false);
            cmb.setFramed(false);
            cmb.setCellsForComponents(0,1);
        }
    }

    private void setupRecordAnc(JTabbedPane tab)
    {
        JPanel ancTab = new JPanel();
        tab.addTab("ANC", ancTab);
        ancTab.setLayout(new MTGridLayout(54, 22));

        // AFD
        afdGroupPane = createGroupPane(ancTab, "AFD", 10, 22, 0, 0, 10, 22);
        MTComboBox cmb = (MTComboBox)insertItem(afdGroupPane, "afdInsertRec", "afdInsertRec_INFO", 0, 0, 4, 10, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(6, 4);

        // Time Code
        JPanel tc = createGroupPane(ancTab, "Time Code", 10, 22, 10, 0, 10, 22);
        cmb = (MTComboBox)insertItem(tc, "timeCode", "timeCode_INFO", 0, 0, 4, 10, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(6, 4);

        // Closed Captions
        JPanel cc = createGroupPane(ancTab, "Closed Captions", 10, 22, 20, 0, 10, 22);
        cmb = (MTComboBox)insertItem(cc, "closeCap", "closeCap_INFO", 0, 0, 4, 10, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(6, 4);

        // Dolby Metadata
        JPanel dolby = createGroupPane(ancTab, "Dolby Metadata (SMPTE2020)", 12, 22, 30, 0, 12, 22);
        cmb = (MTComboBox)insertItem(dolby, "dolbyEn", "dolbyEn_INFO", 0, 0, 4, 10, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(6, 4);
        cmb = (MTComboBox)insertItem(dolby, "dolbyInSel", "dolbyInSel_INFO", 4, 0, 4, 10, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(6, 4);

        // Name Dropper
        JPanel nd = createGroupPane(ancTab, "Name Dropper", 10, 22, 42, 0, 10, 22);
        cmb = (MTComboBox)insertItem(nd, "namedrop", "namedrop_INFO", 0, 0, 4, 10, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(6, 4);
    }

    private void setupPresetsPanel() throws Exception
    {
        // Factory load button plus user preset selector and load/save buttons, each load or save
        // asking for confirmation through the shared listener.
        presetsPanel = insertTab(11, "Factory/Presets", 15, 6);
        JPanel pnl = presetsPanel;

        confirmatonListener = new BeanConfirmationListenerImpl();
        btnLoadFact = (MTButtonChoice) insertItem(pnl, "dLoadFactory", "dLoadFactory_INFO", 1, 2, 2, 2, 18);
        btnLoadFact.setBeanConfirmationListener(confirmatonListener);

        framePresets = createGroupPane(pnl, "User Presets", 10, 10, 4, 1, 3, 4);
        cmbUserConfig = (MTComboBox)insertItem(framePresets, "dUserMode", "dUserMode_INFO", 1, 2, 4, 6, 7);
        cmbUserConfig.setUseInset(false);
        cmbUserConfig.setFramed(false);
        cmbUserConfig.setCellsForComponents(0, 1);
        btnUserLoad = (MTButtonChoice)insertItem(framePresets, "dLoadConfig", "dLoadConfig_INFO", 5,0,6,5,18);
        btnUserLoad.setOpaque(false);
        btnUserLoad.setBeanConfirmationListener(confirmatonListener);
        btnUserSave = (MTButtonChoice)insertItem(framePresets, "dSaveConfig", "dSaveConfig_INFO",5,5,6,5,18);
        btnUserSave.setOpaque(false);
        btnUserSave.setBeanConfirmationListener(confirmatonListener);
        
        presetsWarningLabel = new JLabel("Warning: Presets cannot be changed while in playback.");
        presetsWarningLabel.setFont(MTBeanConstants.fnt10);
        // Shown by setPresetsPanelState while playback is active.
        presetsWarningLabel.setForeground(Color.YELLOW);
        presetsWarningLabel.setVisible(false);

        pnl.add(presetsWarningLabel, new MTGridLayoutConstraint(8, 1, 1, 9));
    }

    // Loading presets is blocked while the current action shows playback
    private void setPresetsPanelState()
    {
        // Playback is detected from the action text, so "READY..." for a cued list also blocks
        // loading presets.
        boolean isInPlayBack = this.txtCurrentAction.getText().contains("PLAYING...") ||
                this.txtCurrentAction.getText().contains("PAUSED...") ||
                this.txtCurrentAction.getText().contains("READY...");

        if(isInPlayBack)
        {
            this.btnLoadFact.setEnable(false);
            this.btnUserLoad.setEnable(false);
            presetsWarningLabel.setVisible(true);
        }
        else
        {
            this.btnLoadFact.setEnable(true);
            this.btnUserLoad.setEnable(true);
            presetsWarningLabel.setVisible(false);
        }
    }

    private void setupApplet() throws Exception
    {
        JPanel appletPnl = insertTab(5, "Media Manager", 40, 23);
        // Button that launches the media utility through loadApplet.
        mBtnLoadApplet = new JButton("Load Media Management Utility...");
        mBtnLoadApplet.setFont(MTBeanConstants.fnt10);
        appletPnl.add(mBtnLoadApplet, new MTGridLayoutConstraint(19, 5, 2, 12));
        mBtnLoadApplet.addActionListener(this);
        mBtnLoadApplet.setEnabled(true);
        mBtnLoadApplet.setVisible(true);
    }

	/**
	 * Registers one processor per card key with the shared ppImpl, so every value update reaches
	 * newVal with its key.
	 */
	private void setupProxyProcessors()
	{
		GenericProxyProcessor pp;
		pp = new GenericProxyProcessor("rtspURL_Thumb", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("dRearType", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("vThumb_F", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("vThumb_M", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("dTakeStreamCtrlSlot", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("dTakeStreamCtrl", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dIPAddress", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dIPMask", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dIPGateway", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dMACAddress", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dMediaQuery", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dMediaAudioQuery", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("vdcpCmd", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("dHostName", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("dCpMsg", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("dHardConfig", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("vOutFormat", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dClipInf_", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dMetaPresInf", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("clipLstInf", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dVatInf", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dAatInf", ppImpl);
		super.components.add(pp);

		pp = new GenericProxyProcessor("rtspURL_Audio", ppImpl);
		super.components.add(pp);

		// One processor for each meter-enable key, matched by the loop at the end of newVal.
		for (int i=0; i<4; i++)
		{
			pp = new GenericProxyProcessor(IC_StringKeys.METER_ENABLED[i], ppImpl);
			super.components.add(pp);
		}
		
		pp = new GenericProxyProcessor("serialNumber", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dAudOptionStatus", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dFillKeyOptionStatus", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dRecOptionStatus", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("d3DOptionStatus", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("clipNameInfo", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("cardMode", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dSD525InsertionConflict", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dSD625InsertionConflict", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dRefreshInProgress", ppImpl);
		super.components.add(pp);
	}

	private void setupRefPanel() throws Exception
	{
		// Reference tab with a presence group and origin settings, and a Timing tab holding fill
		// output and key offset groups.
		JPanel refPnl = insertTab(7, "Reference", 40, 23);
		mRefTabPane = new JTabbedPane();
		refPnl.add(mRefTabPane, new MTGridLayoutConstraint(0,0,40,23));
		mRefTabPane.setFont(MTBeanConstants.fnt10);
		MTGenericPanel.InsetBorderedPanel refPane;
		JPanel tab1 = new JPanel();
		mRefTabPane.addTab("Reference", tab1);
		tab1.setLayout(new MTGridLayout(15,10));
		refPane = createGroupPane(tab1, "Reference", 15, 10, 0, 0, 15, 10);
		{
			MTGenericPanel.InsetBorderedPanel refStatusPane = createGroupPane(refPane, "Reference Presence", 2, 5, 1, 2, 2, 5);
			{
				insertItem(refStatusPane, "dRefExtPres", "dRefExtPres_INFO", 0, 0, 1, 5, 0);
				insertItem(refStatusPane, "dRefURSPres", "dRefURSPres_INFO", 1, 0, 1, 5, 0);
			}
			insertItem(refPane, "avRefOrigin", "avRefOrigin_INFO", 3, 2, 4, 5, 4);
			insertItem(refPane, "dUrsType", "dUrsType_INFO", 7, 2, 3, 5, 4);
		}

		JPanel tab2 = new JPanel();
		mRefTabPane.addTab("Timing", tab2);
		tab2.setLayout(new MTGridLayout(17,10));
		timingPane = createGroupPane(tab2, "Timing", 20, 10, 0, 0, 17, 10);
		{
			MTGenericPanel.InsetBorderedPanel fillOutPane = createGroupPane(timingPane, "Fill Output", 7, 10, 1, 0, 7, 10);
			{
				insertItem(fillOutPane, "vVOutTiming0", "vVOutTiming0_INFO", 0, 0, 3, 10, 5);
				insertItem(fillOutPane, "vHOutTiming0", "vHOutTiming0_INFO", 3, 0, 3, 10, 5);
			}
			keyOffsetPane = createGroupPane(timingPane, "Key Offset", 7, 10, 8, 0, 7, 10);
			{
				// The key offset sliders are kept in fields so versions below 300 can remove them.
				mKeyOffsetVerSlider = (MTSliderH) insertItem(keyOffsetPane, "vVKeyTiming", "vVKeyTiming_INFO", 0, 0,
								3, 10, 5);
				mKeyOffsetHorSlider = (MTSliderH) insertItem(keyOffsetPane, "vHKeyTiming", "vHKeyTiming_INFO", 3, 0, 3,
								10, 5);
			}
			JLabel txt = new JLabel("<html><font size=3 color=#0000FF>Note:</font>"+
					"<br><font size=2 color=#0000FF>Timing values can only be changed while in stop state.</font></HTML>");
			timingPane.add(txt, new MTGridLayoutConstraint(16, 0, 2, 10));
		}

	}

	private void setupStatusPanel()
	{
		// Status tab: Ethernet status, plus hardware labels filled by processCpuMsg and
		// processHardwareMsg.
		JPanel pnlX = insertTab(0, "Status", 1, 1);
		JTabbedPane pane = new JTabbedPane();
		pnlX.add(pane, new MTGridLayoutConstraint(0, 0, 1, 1));
		pane.setFont(MTBeanConstants.fnt10); 
		JPanel pnl;
		MTStatusLabel lbl;
		
		pnl = new JPanel();
		pane.addTab("Ethernet", pnl);
		pnl.setLayout(new MTGridLayout(14, 10));
		lbl = (MTStatusLabel) insertItem(pnl, "dEthPortStatus2", "dEthPortStatus2_INFO", 1, 2, 1, 6, 11);
		lbl.setCellsForComponents(1, 2);
		
		pnl = new JPanel();
		pane.addTab("Hardware", pnl);
		pnl.setLayout(new MTGridLayout(36, 20));
		cpuUsage = addLabel(pnl, 2, "CPU Usage");
		la_1_min = addLabel(pnl, 4, "Load Average 1 min");
		la_5_min = addLabel(pnl, 6, "Load Average 5 min");
		la_15_min = addLabel(pnl, 8, "Load Average 15 min");
		memUsage = addLabel(pnl, 10, "Memory usage");
		memUsageCF_FileSystem = addLabel(pnl, 12, "CompactFlash File System Usage");
		memUsageCF_Media = addLabel(pnl, 14, "CompactFlash Media Usage");
		memUsageCF_Boot0 = addLabel(pnl, 16, "User Memory Parameters Usage");
		// Holds the count written by updateNrOfClips.
		nrOfClips = addLabel(pnl, 18, "Number of clip lists present on CF");
		
		mBtnRefreshCPUStatus = new JButton("Refresh CPU Status");
		mBtnRefreshCPUStatus.setFont(MTBeanConstants.fnt10);
		pnl.add(mBtnRefreshCPUStatus, new MTGridLayoutConstraint(21, 6, 2, 8));
		mBtnRefreshCPUStatus.addActionListener(this);
		
		hc_ramSize = addLabel(pnl, 25, "RAM Size");
		hc_cfSize = addLabel(pnl, 27, "CompactFlash Size");
	}

	private void setupThumbnailPanel()
	{
		// -1 marks size and stream state unknown until their first updates arrive.
		thumbSize = -1;
		streamEnableVal = -1;
		mThumbnailPanel = insertTab(8, "Thumbnail", 36, 3);
		// The thumbnail tab is disabled in solo mode, matching processMMClick, which does nothing
		// then.
		pnlTabs[8].setEnabled(!isSolo);
		mPlayer = new ThumbnailPlayer("HMP1801");
		mThumbnailPanel.add(mPlayer, new MTGridLayoutConstraint(0, 0, 25, 3));
		insertItem(mThumbnailPanel, "vThumb_M", "vThumb_M_INFO", 25, 0, 5, 1, 4);
		insertItem(mThumbnailPanel, "vThumb_F", "vThumb_F_INFO", 25, 1, 5, 1, 4);
		
		MTComboBox cmb;
		cmb = (MTComboBox) insertItem(mThumbnailPanel, "vThumb_Q", "vThumb_Q_INFO", 30, 0, 2, 1, 7);
		try {
			cmb.setFramed(false);
			cmb.setCellsForComponents(3, 5);	//move label
			cmb.setTitle("Quality");
		} catch (Exception e) {
			log.error("setupThumbnailPanel - Error on ComboBox vThumb_Q", e);
		}
		cmb = (MTComboBox) insertItem(mThumbnailPanel, "vThumb_R", "vThumb_R_INFO", 30, 1, 2, 1, 7);
		try {
			cmb.setFramed(false);
			cmb.setCellsForComponents(3, 5);	//move label
			cmb.setTitle("Refresh Rate");
		} catch (Exception e) {
			log.error("setupThumbnailPanel - Unable to initialize Thumbnail Rate combobox", e);
		}
		// Kept in a field so record mode and old versions can hide the source selector.
		mmThumbnailSource = (MTComboBox) insertItem(mThumbnailPanel, "vThumb_S", "vThumb_S_INFO", 30, 2, 2, 1, 7);
		try {
			mmThumbnailSource.setFramed(false);
			mmThumbnailSource.setCellsForComponents(3, 5);	//move label
			mmThumbnailSource.setTitle("Thumbnail Source");
		} catch (Exception e) {
			log.error("setupThumbnailPanel - Unable to initialize Thumbnail Source combobox", e);
		}
		
		// 2-way player selector
		mmRadio = new CustomizedRadio("Player", 2, 1, new int[][] 
		{
				{ 0, 0 }, { 1, 0 }
		});
		// Both player options start enabled with OFF selected; refreshMMRadio later disables the
		// second while streaming is off.
		mmRadioStates = new boolean[] 
		{
				true, true
		};
		mmRadio.updateGui(mmRadioLabels, mmRadioStates, true);
		mmRadio.updateValue(new int[] { 0 });
		mmRadio.addSelectionListener(selListener);
		mThumbnailPanel.add(mmRadio, new MTGridLayoutConstraint(25, 2, 5, 1));
		
		pnlTake = new JPanel();
		pnlTake.setLayout(new BoxLayout(pnlTake, BoxLayout.X_AXIS));
		TitledBorder takeBorder = BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                "Streaming priority control",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                MTBeanConstants.fnt10);
		pnlTake.setBorder(takeBorder);
		mThumbnailPanel.add(pnlTake, new MTGridLayoutConstraint(32, 0, 4, 3));
		// The checkbox label is replaced when dTakeStreamCtrlSlot arrives; the panel is shown only
		// when dTakeAccess is 1.
		chkTakeControl = new CheckBox2("Take control from slot [N/A]", 1, 1, 0, 0, false, null);
		chkTakeControl.addSelectionListener(selListener);
		pnlTake.add(chkTakeControl);
	}

	/**
	 * Builds the Record tab. Adding mPlayer here removes it from the thumbnail panel, since a
	 * Swing component has one parent; updateCardMode and tabSelected move it back as needed.
	 */
	private void setupRecordPanel() {
		thumbSize = -1;
		streamEnableVal = -1;
		mRecordPanel = insertTab(4, "Record", 40, 22);		

		mRecordGroupPanel = createGroupPane(mRecordPanel, "Record", 44, 22, 0, 0, 40, 22);
		{
			mRecordGroupPanel.add(mPlayer, new MTGridLayoutConstraint(1, 0, 23, 22));
			MTText text = (MTText) insertItem(mRecordGroupPanel, "fnamelbl", "fnamelbl_INFO", 26, 0, 2, 22, 9);
			text.setCharNumber(32);
			text.setCellsForComponents(6, 16);
			txtRecordDuration = new JTextField();
			txtRecordDuration.setEditable(false);	//only for display
			txtRecordDuration.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			txtRecordDuration.setHorizontalAlignment(JTextField.CENTER);
			mRecordGroupPanel.add(txtRecordDuration, new MTGridLayoutConstraint(28, 0, 2, 6));
			mTxtCurrentRecordAction = new JTextField();
			mTxtCurrentRecordAction.setEditable(false);	//only for display
			mTxtCurrentRecordAction.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			mTxtCurrentRecordAction.setHorizontalAlignment(JTextField.CENTER);
			mRecordGroupPanel.add(mTxtCurrentRecordAction, new MTGridLayoutConstraint(28, 6, 2, 16));
			mBtnStartRec = createButton(mImgRec);
			mRecordGroupPanel.add(mBtnStartRec, new MTGridLayoutConstraint(24, 6, 2, 4));
			mBtnStopRec = createButton(mImgStop);
			mRecordGroupPanel.add(mBtnStopRec, new MTGridLayoutConstraint(24, 10, 2, 4));
			
			txtRecordStatus = new JTextArea();
			txtRecordStatus.setOpaque(false);
			txtRecordStatus.setEditable(false);
			txtRecordStatus.setWrapStyleWord(true);
			txtRecordStatus.setLineWrap(true);
			txtRecordStatus.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			mRecordGroupPanel.add(txtRecordStatus, new MTGridLayoutConstraint(30, 0, 4, 22));
			
			MTGenericPanel.InsetBorderedPanel status = createGroupPane(mRecordGroupPanel, "Status", 10, 22, 34, 0, 10, 22);
			{
				insertItem(status, "afdPres", "afdPres_INFO", 0, 0, 2, 7, 0);
				insertItem(status, "dlyMetaPres", "dlyMetaPres_INFO", 2, 0, 2, 7, 0);
				insertItem(status, "TCPres", "TCPres_INFO", 4, 0, 2, 7, 0);
				insertItem(status, "ccPres", "ccPres_INFO", 6, 0, 2, 7, 0);
				insertItem(status, "ndPres", "ndPres_INFO", 8, 0, 2, 7, 0);
				
				// The aess array configures sixteen status boxes from AUDIO_TYPE_PRES.
				int len=16;
				MTColorBoxStatus[] aess = new MTColorBoxStatus[16];			
				try {
					for(int i=0;i<len;i++)
					{
						aess[i]= new MTColorBoxStatus();
						aess[i].setParamID(AUDIO_TYPE_PRES[i]);
						aess[i].setParamIDInfo(AUDIO_TYPE_PRES[i]+"_INFO");
						aess[i].setLabel(String.valueOf(i+1));
					}
				} catch (Exception e) {
					log.error("setupRecordPanel - ", e);
				}
				JPanel grid = new JPanel();
				grid.setLayout(new MTGridLayout(4, 20));
				{
					try {
						// Four channels per pass: i = 8 fills row 2, columns 9, 12, 15 and 18,
						// labelled 9 to 12.
						for(int i=0;i<16;i+=4)
						{
							MTColorBoxStatus box;
							box=(MTColorBoxStatus) insertItem(grid, AUDIO_TYPE_PRES[i+0], AUDIO_TYPE_PRES[i+0]+"_INFO", i/4, 9, 1, 2, 12);
							box.setLabel(String.valueOf(i+1));
							box=(MTColorBoxStatus) insertItem(grid, AUDIO_TYPE_PRES[i+1], AUDIO_TYPE_PRES[i+1]+"_INFO", i/4, 12, 1, 2, 12);
							box.setLabel(String.valueOf(i+2));
							box=(MTColorBoxStatus) insertItem(grid, AUDIO_TYPE_PRES[i+2], AUDIO_TYPE_PRES[i+2]+"_INFO", i/4, 15, 1, 2, 12);
							box.setLabel(String.valueOf(i+3));
							box=(MTColorBoxStatus) insertItem(grid, AUDIO_TYPE_PRES[i+3], AUDIO_TYPE_PRES[i+3]+"_INFO", i/4, 18, 1, 2, 12);
							box.setLabel(String.valueOf(i+4));
						}
					} catch (Exception e) {
						log.error("setupRecordPanel - ", e);
					}
				}
				// Row titles match the grid rows filled above: row i covers channels 4i+1 to 4i+4.
				String[] titles = new String[] {"Audio (CH 1-4)", "Audio (CH 5-8)", "Audio (CH 9-12)", "Audio (CH 13-16)"};				
				for (int i = 0; i < 4; i++) {
					grid.add(createLabel(titles[i]),
							new MTGridLayoutConstraint(
									i, 0, 1, 8));
				}
				status.add(grid, new MTGridLayoutConstraint(0, 9, 10, 13));
			}
		}
	}

	private void updateMemUsageMedia(int aMediaPartitionSize, int aMediaUsage)
	{
		double size_Mb;
		StringBuilder sb;

		// Percent of the partition in megabytes: 25 % of 2000 gives 500.0, shown "25% (500 MB)".
		// 50 % of 4096 gives 2048.0, above 1024, shown "50% (2 GB)".
		size_Mb = (aMediaUsage * aMediaPartitionSize) / 100.0;
		
		sb = new StringBuilder();
		
		sb.append(String.valueOf(aMediaUsage));
		sb.append("% (");

		if (size_Mb <= 1024.0)
		{
			sb.append(decimalTimingFormat.format(size_Mb));
			
			sb.append(" MB)");
		}
		else
		{
			sb.append(decimalTimingFormat2.format(size_Mb/1024.0));
			
			sb.append(" GB)");
		}
		
		memUsageCF_Media.setText(sb.toString());
	}

	private void updateNrOfClips()
	{
		// The count is the number of clip lists in mRootNodeList, not of individual clips.
		if (mRootNodeList != null && nrOfClips != null)
		{
			log.debug("updateNrOfClips - mRootNodeList not null");
			
			nrOfClips.setText(String.valueOf(mRootNodeList.size()));
		}
	}

	private void updateRear(int rearType)
	{
		// rearType indexes HMP_REARS directly, so it must be within that array.
		lblRearType.setText(HMP_REARS[rearType]);
		
		if ((rearType == REAR_NO_REAR) || (rearType == REAR_UNDEFINED))
			lblRearType.setForeground(Color.RED);
		else
			lblRearType.setForeground(MTBeanConstants.TEXTFIELD_FORECOLOR);
	}

	/**
	 * Loads the transport and jog icons from classpath resources; it must run before any
	 * createButton(ImageIcon) call, which initComponents ensures.
	 */
	private void initButtonIcons()
	{
		MediaTracker m = new MediaTracker(this);  //loads the button icons
	          
        String imgpathname;

        Class<?> _cl = getClass();
                  
        imgpathname = "/com/briberia/icontrol/images/png/general/play_small.png";
                  
        mImgPlay = new ImageIcon(_cl.getResource(imgpathname));
        m.addImage(mImgPlay.getImage(), 0);
       
        imgpathname = "/com/briberia/icontrol/images/png/general/pause_small.png";
        mImgPause = new ImageIcon(_cl.getResource(imgpathname));
        m.addImage(mImgPause.getImage(), 0);	
	                  
        imgpathname = "/com/briberia/icontrol/images/png/general/stop_small.png";
        mImgStop = new ImageIcon(_cl.getResource(imgpathname));
        m.addImage(mImgStop.getImage(), 0);
       
        imgpathname = "/com/briberia/icontrol/images/png/general/rec_small.png";
        mImgRec = new ImageIcon(_cl.getResource(imgpathname));
        m.addImage(mImgRec.getImage(), 0);		

        imgpathname = "/com/briberia/icontrol/images/png/general/jogForward.png";
        mImgJogFor = new ImageIcon(_cl.getResource(imgpathname));
        m.addImage(mImgJogFor.getImage(), 0);

        imgpathname = "/com/briberia/icontrol/images/png/general/jogBack.png";
        mImgJogBack = new ImageIcon(_cl.getResource(imgpathname));
        m.addImage(mImgJogBack.getImage(), 0);
	}

	protected void initComponents() 
	{
		// Order matters: icons before buttons, listeners before the tabs that register them,
		// processors before data arrives, and timers last.
		initButtonIcons();

		// initialise objects used when notifications are received
		selListener = new SelectionListenerImpl();
		// Created before setupProxyProcessors, which hands it to every processor.
		ppImpl = new ProxyProcessorImpl();
		
		// Unknown size and format keep resizePlayer idle until both values arrive.
		thumbSize = -1;
		videoFormat = -1;

		setupProxyProcessors();
		
		try
		{
			int column = 46;
	
			initCollapseableLayout(20, 25, 1, 3, 0, 14, new double[] {15.0, 20.0, 5.0, 80.0}, new boolean[] {true, false, true, false});
	
			pnlDB_Title = new JPanel();
			pnlDB_Title.setLayout(new MTGridLayout(9,1));
			
			tabName = new JLabel();
			pnlDB_Title.add(tabName, new MTGridLayoutConstraint(7,0,2,1));
			tabName.setHorizontalAlignment(SwingConstants.CENTER);
						
			addInsideRightPanel(pnlDB_Title, new MTGridLayoutConstraint(0,0,3,1));

			mSettingPane = insertTab(1, "Setting", column, 23);
			
			mSettingTab = new JTabbedPane();

			mSettingPane.add(mSettingTab, new MTGridLayoutConstraint(0, 0, column, 23));
			
			mSettingTab.setFont(MTBeanConstants.fnt10);
			
			// The mode buttons are created here but placed by addCardModeButton once the card mode
			// is known.
			mPlayBackButton = new JButton("Enable Playback");
			
			mPlayBackButton.addActionListener(this);
			
			mRecordButton = new JButton("Enable Record");
			
			mRecordButton.addActionListener(this);
			
			String msg = "This operation will interrupt the card's output for a few seconds...";
			
			mModeChangeWarningRecord = new JLabel(msg);
			mModeChangeWarningRecord.setFont(new Font("Default", Font.BOLD, 12));
			mModeChangeWarningRecord.setForeground(Color.BLUE);
			
			mModeChangeWarningPlayback = new JLabel(msg);
			mModeChangeWarningPlayback.setFont(new Font("Default", Font.BOLD, 12));
			mModeChangeWarningPlayback.setForeground(Color.BLUE);
			
			setupDB();

			setupRefPanel();
			
			setupThumbnailPanel();
			
			
			setupALM();

			
			setupOptionPanel();
			
			setupStatusPanel();
			
			setupInfoTab();
			
			
			setupPlayBack();
			setupGeneral();
			
			// setupRecordPanel runs after setupThumbnailPanel because it reuses mPlayer and resets
			// thumbSize and streamEnableVal to -1.
			setupRecordPanel();
			setupRecord();
			
			setupPresetsPanel();
			
			setupApplet();
			
			addAlarmControl(tabsPanel, 13, 0, 1, 1, "HMP1801_95", 10, true);
			
			setSize(530, 530);
			
			// 20-second one-shot timers; updateCardMode stops the matching one when the new mode
			// arrives.
			mPlayBackButtonTimer = new Timer(20000, this);
			
			mPlayBackButtonTimer.setRepeats(false);
			
			mRecordButtonTimer = new Timer(20000, this);
			
			mRecordButtonTimer.setRepeats(false);
		}
		catch (Exception ex)
		{
			log.error("initComponents", ex);
		}
	}

	private void updateCardMode()
	{
		try
		{
			// While the superclass replays all data, mode changes are deferred;
			// notifyAllDataArrived calls this method again after updatePanelWithServiceVersion has
			// run setupClips.
			if (allDataInProgress)
			{
				return;
			}
			if (mCardMode == -1)
			{
				log.warn("updateCardMode - mCardMode= -1");
				
				return;
			}
			
			// Stopping the timer for the arrived mode keeps it from firing restoreCardModeTimeout
			// afterwards.
			if (mCardMode == 0)
			{
				if (mPlayBackButtonTimer.isRunning())
				{
					mPlayBackButtonTimer.stop();
				}
			}
			else
			{
				if (mRecordButtonTimer.isRunning())
				{
					mRecordButtonTimer.stop();
				}
			}
			
			addCardModeButton(mCardMode);
			
			// Only the settings page for the current mode is enabled; Record and Storage may
			// already be removed on older versions, hence the -1 checks.
			mSettingTab.setEnabledAt(mSettingTab.indexOfTab("Playback"), mCardMode == 0);
			
			if (mSettingTab.indexOfTab("Record") != -1)
			{
				mSettingTab.setEnabledAt(mSettingTab.indexOfTab("Record"), mCardMode == 1);
			}
			
			if (mGeneralTab.indexOfTab("Storage") != -1)
			{
				mGeneralTab.setEnabledAt(mGeneralTab.indexOfTab("Storage"), mCardMode == 1);
			}
			
			mProgressBar.setVisible(false);
			
			mPleaseWait.setVisible(false);

			if (mCardMode == 1)
			{
				// Record mode: the playback group is kept at a zero-size constraint and the record
				// group is restored, the player is moved into it and started, and any open
				// properties dialogs are closed.
				mmThumbnailSource.setVisible(false);
				
				mRecordState = 4;

				if (mPlaybackGroupPanel != null)
				{
					mPlaybackPanel.remove(mPlaybackGroupPanel);
				}
				
				mPlaybackPanel.add(mPlaybackGroupPanel, new MTGridLayoutConstraint(0, 0, 0, 0));
				
				if (mRecordGroupPanel != null)
				{
					mRecordPanel.remove(mRecordGroupPanel);
				}
				
				mRecordPanel.add(mRecordGroupPanel, new MTGridLayoutConstraint(0, 0, 40, 22));
				
				mSettingTab.setSelectedIndex(mSettingTab.indexOfTab("Record"));
				
				mRecordGroupPanel.add(mPlayer, new MTGridLayoutConstraint(1, 0, 23, 22));
				
				// Forcing option 1 makes processMMClick start the player in the record view.
				mmDisplay = 1;
				
				processMMClick();
				
				if (mClipPropertiesFrame != null)
				{
					mClipPropertiesFrame.dispose();
					
					mClipPropertiesFrame = null;
				}
				
				if (mClipListPropertiesFrame != null)
				{
					mClipListPropertiesFrame.dispose();
					
					mClipListPropertiesFrame = null;
				}
			}
			else
			{
				// Playback mode reverses the layout, returns the player to the thumbnail tab, and
				// repopulates the tree before resolving the current VDCP state.
				mmThumbnailSource.setVisible(true);
				
				mRecordState = -1;

				if (mPlaybackGroupPanel != null)
				{
					mPlaybackPanel.remove(mPlaybackGroupPanel);
				}
				
				mPlaybackPanel.add(mPlaybackGroupPanel, new MTGridLayoutConstraint(0, 0, 40, 22));
				
				if (mRecordGroupPanel != null)
				{
					mRecordPanel.remove(mRecordGroupPanel);
				}
				
				mRecordPanel.add(mRecordGroupPanel, new MTGridLayoutConstraint(0, 0, 0, 0));
				
				mSettingTab.setSelectedIndex(mSettingTab.indexOfTab("Playback"));
				
				mGeneralTab.setSelectedIndex(mGeneralTab.indexOfTab("Network"));
				
				mThumbnailPanel.add(mPlayer, new MTGridLayoutConstraint(0, 0, 25, 3));
				
				processMMClick();
			
				populateTreeView();
				
				processPlayVDCP();
			}
			
			if (pnlTabs[7] != null)
			{
				// The Reference tab is enabled only in playback mode.
				pnlTabs[7].setEnabled((mCardMode == 0));
			}
			
			// Paints immediately with the current graphics instead of waiting for a repaint, when
			// the panel is showing.
			Graphics g = this.getGraphics();
			
			if (g != null)
			{
				this.paintComponent(g);
			}
		}
		catch (Exception e)
		{
			log.error("updateCardMode-", e);
		}

	}

	private void updateTakeAccess()
	{
		try
		{
			// The take-control panel is shown only when dTakeAccess equals 1; a missing parameter
			// leaves it unchanged.
			MTParameter p =  (MTParameter)proxy.getParameter("dTakeAccess");
			
			if (p != null)
			{
				pnlTake.setVisible((Integer)p.getValue() == 1);
			}
		}
		catch (RemoteException e)
		{
			log.error("updateTakeAccess - Problem retrieving parameter dTakeAccess", e);
		}
	}

	private void updateTreeView()
	{
		try
		{
			// Replaces the list map from clipLst, adds missing lists to the tree and updates the
			// count; VDCP processing runs even without the parameter.
			MTParameter p =  (MTParameter)proxy.getParameter("clipLst");
			
			if (p != null)
			{
				mRootNodeList = (HashMap)p.getValue();

				populateTreeView();
				updateNrOfClips();

			}
		
			processPlayVDCP();
	
		}
		catch (RemoteException e)
		{
			log.error("updateTreeView - Problem retrieving parameter clipLst", e);
		}	
	}

	private void updateTreeViewOld()
	{ 
		try
		{
			// Replaces the list map with the dMediaQuery value and adds each entry as a flat clip
			// node, skipping ids already shown. It runs after updateTreeView, so its map replaces
			// the one read there.
			MTParameter p =  (MTParameter)proxy.getParameter("dMediaQuery");
			
			if (p != null)
			{
				mRootNodeList = (HashMap)p.getValue();
				
				if (mRootNodeList.size() > 0)
				{
					Collection<Integer> keySet = mRootNodeList.keySet();
					
					for (Integer clipId : keySet)
					{
						RootNode node = mRootNodeList.get(clipId);
					
						addClipToTreeView(node);
					}
				}
				
				updateNrOfClips();
			}
		}
		catch (RemoteException e)
		{
			log.error("updateTreeViewOld - Problem retrieving parameter dMediaQuery", e);
		}
	}

	private void populateTreeView()
	{
		// addNodeToTreeView skips lists already present, so repeated calls only add new ones.
		if (mRootNodeList.size() > 0)
		{
			Set<Integer> keySet = mRootNodeList.keySet();
			
			for (Integer clipId : keySet)
			{
				RootNode node = mRootNodeList.get(clipId);
				
				addNodeToTreeView(node);
			}
		}
	}

	private void updateClipListInfo()
	{
		try
		{
			// Replaces the list info table when the parameter exists; displayClipListInfo reads it
			// later.
			MTParameter p =  (MTParameter)proxy.getParameter("clipLstInf");

			if (p != null)
			{
				mClipListInfoTable = (HashMap)p.getValue();

			}
		}
		catch (RemoteException e)
		{
			log.error("updateClipListInfo - Problem retrieving parameter clipLstInf", e);
		}
	}

	/**
	 * For id 7 and name "Intro" gives "[0007] Intro"; displayClipListInfo parses the id back from
	 * this layout.
	 */
	private static String formatClipName(int id, String name)
	{
		// Use clipIdFormat to format id
		StringBuilder sb = new StringBuilder();
		
		sb.append('[');
		sb.append(clipIdFormat.format(id));
		sb.append("] ");
		sb.append(name);
		
		return sb.toString();
	}

	private void addNodeToTreeView(RootNode node)
	{
		// The "[0007]" prefix is the duplicate key: a list whose prefix already starts a root
		// child is not added again.
		NumberFormat format = new DecimalFormat("0000");
		
		StringBuilder formattedId = new StringBuilder();
		
		formattedId.append('[');
		formattedId.append(format.format(node.mID));
		formattedId.append(']');
		
		if (hasNoRootChildStartingWith(formattedId.toString()))
		{
			TreeNode clipListNode = new TreeNode(new Integer(node.mID),
					formatClipName(node.mID, node.mName), ISCLIP_LIST);
			
			// Clips whose names are not yet known are logged and left out; a list left with no
			// children is not inserted at all.
			if (node.mElement.size() > 0)
			{
				Collection<Integer> elements = node.mElement;
				
				for (Integer clipId : elements)
				{
					if (mClipNameTable.containsKey(clipId))
					{
						String name = mClipNameTable.get(clipId);
						
						TreeNode clipNode = new TreeNode(clipId, formatClipName(clipId, name), ISCLIP);
						
						clipListNode.add(clipNode);
					}
					else
					{
						log.error("name of " + clipId + " was not found");
					}
				}
			}
			if (!isClipSortedByName)
			{
				if (clipListNode.getChildCount() > 0)
				{
					// Counts the leading children with a smaller id and stops at the first that is
					// not: with ids 2, 5 and 9 present, id 6 is inserted at index 2. This assumes
					// the children are already in id order.
					Enumeration e = mRootNode.children();
					
					int index = 0;
					
					while (e.hasMoreElements())
					{
						TreeNode tmpNode = (TreeNode) e.nextElement();
						
						Integer id = (Integer) tmpNode.getUserObject();
						
						if (node.mID > id.intValue())
						{
							index++;	
						}
						else
						{
							break;
						}
					}
					mTreeModel.insertNodeInto(clipListNode, mRootNode, index);
					
					// Each insertion reloads the model, which collapses any expanded lists.
					mTreeModel.reload();
				}
				else
				{
					log.debug("root node " + clipListNode.toString() + " does not have any leaves");
				}
			}
			else
			{
				if (clipListNode.getChildCount() > 0)
				{
					// Same placement by lowercased name without the id prefix, assuming the
					// children are already in name order.
					Enumeration e = mRootNode.children();
					int index = 0;
					while (e.hasMoreElements())
					{
						TreeNode tmpNode = (TreeNode) e.nextElement();
						String nameWithoutID = tmpNode.mToString.substring(tmpNode.mToString.indexOf(' ') + 1);
						String nameWithoutIDLower = nameWithoutID.toLowerCase();
						String nodeNameLower = node.mName.toLowerCase();
						if (nodeNameLower.compareTo(nameWithoutIDLower) > 0)
						{
							index++;	
						}
						else
						{
							break;
						}
					}
					mTreeModel.insertNodeInto(clipListNode, mRootNode, index);
					
					mTreeModel.reload();
				}
				else
				{
					log.debug("root node " + clipListNode.toString() + " does not have any leaves");
				}
			}
		}
	}

	// Returns true when no child of the root starts with the given prefix
	private boolean hasNoRootChildStartingWith(String prefix)
	{
		// Compares against each root child's label, so "[0007]" matches "[0007] Intro".
		Enumeration enumeration = mRootNode.children();
		
		while (enumeration.hasMoreElements())
		{
			TreeNode node = (TreeNode) enumeration.nextElement();

			if (node.toString().startsWith(prefix))
			{
				return false;
			}
		}
		return true;
	}

	private void addClipToTreeView(RootNode node)
	{
		NumberFormat format = new DecimalFormat("0000");
		// getNextMatch searches only the rows currently shown, starting at row 0, for a label
		// beginning with the bracketed id.
		TreePath path = mTreeView.getNextMatch("[" + format.format(node.mID) + "]", 0, Position.Bias.Forward);
		
		if (path == null)
		{
			// Flat clip nodes go straight under the root with type ISCLIP.
			TreeNode root = new TreeNode(new Integer(node.mID),
					"[" + format.format(node.mID) + "] " + node.mName, ISCLIP);

			mRootNode.add(root);
			
			((DefaultTreeModel)mTreeView.getModel()).reload();
		}
	}

	/**
	 * Full refresh: the superclass replays all data with allDataInProgress set, then take access,
	 * version-dependent layout, audio routing, durations, card mode, clip tree, list info and
	 * post-record progress are updated in that order.
	 */
	@Override
	protected void notifyAllDataArrived()
	{
		try
		{
			try
			{
				// Marks the replay so card mode updates arriving during it are deferred by
				// updateCardMode.
				allDataInProgress = true;

				super.notifyAllDataArrived();
			
				allDataInProgress = false;
			} 
			catch (Exception e)
			{
				log.error("notifyAllDataArrived", e);
			}
			
			updateTakeAccess();

			// Runs before updateCardMode because it builds the playback panel with setupClips and
			// may force mode 0 on old versions.
			updatePanelWithServiceVersion();
			
			updatePlayBackAudio();
			
			updateDuration();
			
			updateCardMode();
			
			updateRecordAudio();
			
			updateTreeView();
			
			updateTreeViewOld();
			
			updateClipListInfo();
			
			updatePostRecordProgress();
		} 
		catch (Exception e)
		{
			log.error("notifyAllDataArrived", e);
		}
		
		//set visibility of take button
		try
		{
			MTParameter p =  (MTParameter)proxy.getParameter("dTakeAccess");
			
			if (p != null)
			{
				pnlTake.setVisible((Integer)p.getValue() == 1);
			}
		}
		catch (Exception e)
		{
			log.error("notifyAllDataArrived", e);
		}
	}

	private void updateDuration()
	{
		try
		{
			// The same duration value is written to both the playback and the record field.
			MTParameter p =  (MTParameter)proxy.getParameter("vPlaybackDura");
			
			if (p != null)
			{
				if (txtPlaybackDuration != null)
				{
					txtPlaybackDuration.setText((String)p.getValue());
				}
				
				if (txtRecordDuration != null)
				{
					txtRecordDuration.setText((String)p.getValue());
				}
			}
		}
		catch (RemoteException e)
		{
			log.error("updateDuration - ", e);
		}
	}

	private void updatePlayBackAudio(){


    	try{
    		// Each channel's source row is read back and marked with the one-true-per-column
    		// setter, so the table follows the card after a click.
    		for(int i = 0; i < mMaximumAudioChannels; i++){
    			MTParameter p = (MTParameter)proxy.getParameter("aBusSelSrcACH-" + i);
    			if(p != null){
    				int col = i;
    				int row = ((Integer)p.getValue()).intValue();
    				mPlaybackAudioData.setValueAt(row, col);
    			}
    		}

    		for(int i = 0; i < mMaximumAudioGroups; i++){
    			MTParameter p = (MTParameter)proxy.getParameter("aGrpEnable-" + i);
    			if(p != null){
    				// Group enables are read back as Booleans into the single value per column.
    				boolean val = ((Boolean)p.getValue()).booleanValue();
    				mGrpTableData.setValueAt(new Boolean(val), i);
    			}
    		}
    	} catch (RemoteException e) {
    		log.error( "updatePlayBackAudio - ", e );
    	} //catch

    }

	private void updateRecordAudio(){

    	try{
    		// Reads back the source row for each of the 8 record destinations.
    		for(int i = 0; i < 8; i++){
    			MTParameter p = (MTParameter)proxy.getParameter("aBusSelSrcEmdCH-" + i);
    			if(p != null){
    				int col = i;
    				int row = ((Integer)p.getValue()).intValue();
    				mRecordAudioData.setValueAt(row, col);
    			}
    		}



    	} catch (RemoteException e) {
    		log.error( "updateRecordAudio - ", e );
    	}
    }

    private void updatePostRecordProgress(){
    	try{
    		MTParameter p = (MTParameter)proxy.getParameter("postRecProg");
    		// Progress is shown only in state 6, the post-record phase set by processRecordVDCP.
    		if(p != null && mRecordState == 6){ // Recording is stopping
    			int progress = ((Integer)p.getValue()).intValue();
    			mTxtCurrentRecordAction.setText("STOPPING; PLEASE WAIT..." + progress + "%");
    		}
    	} catch (RemoteException e) {
    		log.error( "updatePostRecordProgress - ", e );
    	}
    }

    /**
     * Reads dServiceVersion and trims the interface by threshold, then builds the clip panel and
     * processes the current VDCP state. Version 350, for example, applies the below-400 changes
     * but not the below-300 ones.
     */
    private void updatePanelWithServiceVersion(){
    	try{
    		MTParameter p = (MTParameter)proxy.getParameter("dServiceVersion");
    		if(p != null){
    			serviceVersion = ((Integer)p.getValue()).intValue();

    			// From 500 the Protocol tab exists, enabled only from 510.
    			if(serviceVersion >= 500){
    				mGeneralTab.setEnabledAt(mGeneralTab.indexOfTab("Protocol"), (serviceVersion >= 510));
    			}

    			// Below 400 the card is treated as playback-only: mode 0 is forced, five dashboard
    			// categories are shown, and the Name Dropper group is hidden.
    			if(serviceVersion < 400){
    				mCardMode = 0;
    				dashBoard.setCategories(new DashItemInterface[] {lc,refStatus,ou1Mismatch,cue,out1});
	    			dashBoard.processAllData();
	    			mNDPane.setVisible(false);
    			}
    			else {
    				dashBoard.setCategories(new DashItemInterface[] {lc,refStatus,ou1Mismatch,cue,out1, in, lowMem});
    				dashBoard.processAllData();
     			}

    			// The clip panel is built here once the version is known, then filled according to
    			// mode.
    			setupClips();
    			if(mCardMode == 0){
    				populateTreeView();
    				processPlayVDCP();
    			} else if(mCardMode == 1){
    				processRecordVDCP();
    			}

    			// Below 400 the record features, storage, presets, cue-and-play and three ANC
    			// groups are removed, the action field is widened, and the meter radios are
    			// retitled as channel pairs.
    			if(serviceVersion < 400){
    				paneOptions.remove(mOppRecordTab);
    				mSettingTab.removeTabAt(mSettingTab.indexOfTab("Record"));
    				removeTabWithoutReordering(4) ;
    				mSettingTab.validate();

    				 // Remove duration and update status box

    				 txtPlaybackDuration.setVisible(false);
    				 mPlaybackGroupPanel.remove(txtCurrentAction);
    				 mPlaybackGroupPanel.add(txtCurrentAction,new MTGridLayoutConstraint(29,0,2,22));
    				 mPlaybackGroupPanel.validate();
    				 mPlaybackGroupPanel.repaint();

    			 	mmThumbnailSource.setVisible(false);
    			 	mGeneralTab.remove(mGeneralTab.indexOfTab("Storage"));
	    			framePresets.setVisible(false);
	    			String[] channels = {"CH 1&2", "CH 3&4", "CH 5&6", "CH 7&8"};
	    			for(int i = 0; i < mmAlmRadio.length; i++){
	    				mmAlmRadio[i].updateTitle(channels[i]);
	    			}
	    			mBtnCueAndPlay.setVisible(false);
	    			mANCTab.remove(mTCLineRangePane);
	    			mANCTab.remove(mCCPane);
	    			mANCTab.remove(mDMLineRangePane);
    			}


    			// Below 300 fill & key, output config, ANC and key offset are removed, and the
    			// audio tables shrink to 8 channels and 2 groups.
    			if(serviceVersion < 300){
    				paneOptions.remove(oppFillKeyTab);
    				if(pnlTabs[4]!= null) pnlTabs[4].setEnabled(false);
    				if(mSettingTab.indexOfTab("Record")!= -1) mSettingTab.remove(mSettingTab.indexOfTab("Record"));
    				mVideoPlaybackTab.remove(mSettingOutputConfig);
			   		// Each count is set before its model is rebuilt, because the models size
			   		// themselves from these fields.
			   		mMaximumAudioChannels = 8;
			   		mPlaybackAudioData = new EmbOutputToAudioFile(mMaximumAudioChannels);
			   		mAudioChSelTable.setModel(mPlaybackAudioData);

			   		mMaximumAudioGroups = 2;
			   		mGrpTableData = new EnableChannels(mMaximumAudioGroups);
			   		mAudioGrpEnTable.setModel(mGrpTableData);
			   		mSettingOutputConfig.setVisible(false);
			   		mPlaybackTab.remove(mPlaybackTab.indexOfTab("ANC"));
			   		keyOffsetPane.remove(mKeyOffsetVerSlider);
			   		keyOffsetPane.remove(mKeyOffsetHorSlider);
			   		timingPane.remove(keyOffsetPane);

    			}


    			// Above 100 the meter tab stays available except in solo mode; at 100 or below the
    			// meter and options tabs are both disabled.
    			if(serviceVersion > 100){


    				JPanel pnlA=new JPanel();
    				pnlA.setLayout (new MTGridLayout(40,13));
    				JLabel lbl = createLabel(" Audio essence");
    				pnlA.add(lbl,new MTGridLayoutConstraint(0,0,2,13));
    				lbl = createLabel(" Audio End Behavior");
    				pnlA.add(lbl,new MTGridLayoutConstraint(5,0,2,13));
    				if(isSolo){
    					pnlTabs[9].setEnabled(false);
    				}
    			}
    			else {
    				pnlTabs[9].setEnabled(false);
    				pnlTabs[12].setEnabled(false);
    			}
    			// The Setting tab is enabled once the version has been read.
    			pnlTabs[1].setEnabled(true);
    		}//if p
    	}//try
    	catch (Exception e) {
    		log.error( "updatePanelWithServiceVersion - ", e );
    	} //catch
    }

    @Override
    protected void notifyUpdateDataArrived(){
    	// Lighter refresh for incremental updates: no version or card mode handling, only routing,
    	// durations, the clip tree, list info and progress.
    	super.notifyUpdateDataArrived();
    	updatePlayBackAudio();
	    updateDuration();
	    updateRecordAudio();
	    updateTreeView();
	    updateTreeViewOld();
	    updateClipListInfo();
	    updatePostRecordProgress();

	}    

	protected void tabSelected(MultiMenuCollapsablePanel.Toggle t){
		// In record mode the single player follows the selected tab: Thumbnail or Record takes the
		// component and display option 1, then processMMClick starts it if needed.
		tabName.setText(t.getText());
		if((mCardMode == 1)&&(!isSolo)){
			if(t.getText().equals("Thumbnail")){
				if((mThumbnailPanel != null) && (mPlayer != null)){
					mThumbnailPanel.add(mPlayer,new MTGridLayoutConstraint(0,0,25,3));
					mmDisplay = 1;
					mThumbnailPanel.validate();
					mThumbnailPanel.invalidate();
					mThumbnailPanel.repaint();
					processMMClick();
				}
			}
			else {
				if(t.getText().equals("Record")){
		    		if((mRecordGroupPanel != null)&&(mPlayer != null)){
		    			mRecordGroupPanel.add(mPlayer,new MTGridLayoutConstraint(1,0,23,22));
		    			mmDisplay = 1;
			    		mRecordGroupPanel.validate();
			    		mRecordGroupPanel.invalidate();
			    		mRecordGroupPanel.repaint();
			    		processMMClick() ;
		    		}
    			}
			}
		}
	}

    /**
     * Get the clip list id to cue or play. If the selected node is not a list it displays "To cue or play select a List"
     *
     * @return clip list id or -1 if no list is selected
     */
    private int getSelectedClipListID(){
    	// Only direct children of the root count as lists. Their user object is an Integer id, or
    	// an int array whose first entry is the id. Selecting a clip shows a prompt and returns
    	// -1.
    	int clipListID = -1;
    	TreePath path = mTreeView.getSelectionPath();
        if (path != null) { //path is null when nothing is selected
            Object[] obj = path.getPath();
            TreeNode selectedNode = (TreeNode)obj[obj.length - 1];

        	if(selectedNode.getParent() == mRootNode){

        		if(selectedNode.getUserObject().getClass() == Integer.class){
        			clipListID = ((Integer)selectedNode.getUserObject()).intValue();
        		} else {
        			clipListID = ((int[])selectedNode.getUserObject())[0];
        		}
        	} else {
        		txtPlaybackStatus.setText("Status: " + "To cue or play select a List");
        	}
        }

    	return clipListID;
    }

    private void doCue(){
    	int clipListID = getSelectedClipListID();
        if (clipListID != -1) {
	        // The list id goes out as a string; -1 shows the "Select a clip" prompt instead.
	        String valToSend = new Integer(clipListID).toString();
	        sendVDCP("vdcpCmdCue", valToSend);
        } else {
        	txtPlaybackStatus.setText( MSG_STATUSES[CUE_FIRST_INDEX]);
        }
    }

    private void doCueAndPlay(){
		int clipListID = getSelectedClipListID();
	   	if (clipListID != -1) {
		   	String valToSend = new Integer(clipListID).toString();
		   	// Same as doCue but with the combined cue-and-play command.
		   	sendVDCP("vdcpCmdCue&Play", valToSend);
		} else {
			txtPlaybackStatus.setText(MSG_STATUSES[CUE_FIRST_INDEX]);
		}
    }

    private void doPause(){

        // Pause, play and stop carry no value; the card answers through vdcpCmd.
        sendVDCP("vdcpCmdPause", null);
    }

    private void doPlay(){

        sendVDCP("vdcpCmdPlay", null);
    }

    private void doStop(){

        sendVDCP("vdcpCmdStop", null);
    }

    private void doRecord(){

        // mEnterName is set after the request and cleared when the recording flag is reported.
        sendVDCP("startRecord", null);
        mEnterName = true;
    }

    private void getAatInfo(Integer audioUid){
    	try {
    		// Negative ids are not requested; the reply arrives as dAatInf and re-renders the clip
    		// dialog.
    		if(audioUid.intValue() >= 0){
    			setParameter("dAatInf","SET",audioUid);
    		}
    	} catch (Exception ex){
    		log.error( "getAatInfo", ex);
    	}
    }

    private void getVatInfo(Integer videoUid){
    	try {
    		// Used for both the fill and the key essence; replies land in the same video map.
    		if(videoUid.intValue() >= 0){
    			setParameter("dVatInf","SET",videoUid);
    		}
    	} catch (Exception ex){
    		log.error( "getVatInfo", ex);
    	}
    }

    private void getClipMetaInfo(){
    	try {
    		// Requests presence flags for the selected clip; the reply adds the Metadata group.
    		if(mSelectedClipID >= 0){
    			setParameter("dMetaPresInf","SET",new Integer(mSelectedClipID));
    		}
    	} catch (Exception ex){
    		log.error( "getClipMetaInfo", ex);
    	}
    }

    private void getClipInfo(){
    	try {
    		// Requests the selected clip's properties; the reply caches them and triggers the
    		// essence requests.
    		if(mSelectedClipID >= 0){
    			setParameter("dClipInf_","SET",new Integer(mSelectedClipID));
    		}
    	} catch (Exception ex){
    		log.error( "getClipInfo", ex);
    	}
    }

    private void getClipListInfo(){
    	try {
    		// Requests the selected list's properties; the reply refreshes the clip list dialog if
    		// active.
    		if(mSelectedClipListID >= 0){
    			setParameter("clipLstInf","SET",new Integer(mSelectedClipListID));
    		}
    	} catch (Exception ex){
    		log.error( "getClipInfo", ex);
    	}
    }

    void loadApplet(String jnlpUrl) {
    	// A null location means no address has arrived yet; the process is kept in jnlpProcess for
    	// teardown.
    	if(jnlpUrl!= null){
    		try{
    			// the location is passed as a single argument so it cannot add options to the command
        		jnlpProcess=Runtime.getRuntime().exec(new String[] {"javaws", jnlpUrl});
    		} catch(Exception ex) {
    			log.error( "loadApplet", ex);
    			JOptionPane.showMessageDialog(this,"Unable to load HMP-1801 Applet\n "+ ex.toString());
    		}
    	} else {
    		JOptionPane.showMessageDialog(this,"Unable to load HMP-1801 Applet, check the card's IP configuration.");
    	}
    }

    void refreshList(){
    	try {
    		// Clears the local caches and the tree, then asks the card to resend media, clip and
    		// audio data; open dialogs are redrawn from whatever remains cached.
    		mRootNodeList.clear();
    		mRootNode.removeAllChildren();
    		mClipListInfoTable.clear();
    		mClipNameTable.clear();
    		setParameter("dMediaQuery","SET", null);
    		setParameter("dClipQuery","SET", null);
    		setParameter("dMediaAudioQuery","SET", null);
    		if((mClipPropertiesFrame != null) && (mClipPropertiesFrame.isShowing())) displayClipProperties();
    		if((mClipListPropertiesFrame != null) && (mClipListPropertiesFrame.isShowing())) displayClipListInfo();
    	} catch (Exception ex){
    		log.error("refreshList", ex );
    	}
    }

    private void refreshTreeView(){
        // Collapses from the last row upward so collapsing one row does not shift the indices of
        // rows still to be visited.
        for (int row = mTreeView.getRowCount() - 1; row >= 0; --row) {
            mTreeView.collapseRow(row);
        }
    }

    private void sendVDCP(String cmd, Object val){
    	try{


    		// The status is cleared first so an earlier message does not remain after a new
    		// command; the next vdcpCmd update fills it.
    		txtPlaybackStatus.setText("");


    	    setParameter(cmd, "SET", val);


    	} catch (Exception ex){
    		log.error( "doPlay", ex );
    	} //catch

    }

	/**
	 * Opens a new modeless dialog for the selected node, disposing the previous one. It requests
	 * fresh info, then renders whatever is cached; the replies render again. The dialog must exist
	 * before rendering, since displayClipInfo draws only into an open dialog.
	 */
	private void displayClipProperties(){
    	TreePath path = mTreeView.getSelectionPath();
        if (path != null) { //path is null when nothing is selected
            Object[] obj = path.getPath();
            TreeNode selectedNode = (TreeNode)obj[obj.length - 1];

            int nodeType = selectedNode.getNodeType();
            switch(nodeType){
            case ISCLIP_LIST: // clip list node
            	// A list selection records the list id and opens the list dialog; the first clip's
            	// info is requested too.
            	mSelectedClipListID = ((Integer)selectedNode.getUserObject()).intValue();
            	if(mSelectedClipListID >= 0){
            		mIsClipList = true;
            		if(mClipListPropertiesFrame != null) mClipListPropertiesFrame.dispose();
            		mClipListPropertiesFrame = new JDialog(JOptionPane.getFrameForComponent(this),"Clip List Properties",false);
            		mClipListPropertiesFrame.setSize(300,150);
	        		mClipListPropertiesFrame.setResizable(false);
	        		//No location, put it in the center
            		mClipListPropertiesFrame.setLocationRelativeTo(null);
            		getClipListInfo();
            		getClipInfo();
            		displayClipListInfo();
            		mClipListPropertiesFrame.setVisible(true);
            	}
            	break;
            case ISCLIP: // clip node
            	// A clip selection records both the parent list id and the clip id; the parent's
            	// user object must be an Integer.
            	mSelectedClipListID = ((Integer)((TreeNode)selectedNode.getParent()).getUserObject()).intValue();
            	mSelectedClipID = ((Integer)selectedNode.getUserObject()).intValue();
            	if(mSelectedClipID >= 0){
            		mIsClipList = false;
            		if(mClipPropertiesFrame != null) mClipPropertiesFrame.dispose();
            		mClipPropertiesFrame = new JDialog(JOptionPane.getFrameForComponent(this),"Clip Properties",false);
            		mClipPropertiesFrame.setSize(500,500);
	        		mClipPropertiesFrame.setResizable(false);
	        		//No location, put it in the center
            		mClipPropertiesFrame.setLocationRelativeTo(null);
            		getClipMetaInfo();
            		getClipInfo();
            		displayClipInfo(mSelectedClipID);
            		mClipPropertiesFrame.setVisible(true);
            	}
            	break;
            default:
            	break;
            }
        }
    }

    /**
     * Tree selection changes need no action; selection is read when a button is pressed.
     */
    public void valueChanged(TreeSelectionEvent event){}

    /**
     * Refreshes the presets panel when the "Factory/Presets" toggle changes state.
     */
    @Override
    public void itemStateChanged(ItemEvent itemEvent){
    	// Only the toggle whose text is "Factory/Presets" refreshes the preset buttons; every
    	// event is then passed on to the superclass.
    	if(itemEvent.getSource().getClass() == MultiMenuCollapsablePanel.Toggle.class){
    		MultiMenuCollapsablePanel.Toggle tgSource = (MultiMenuCollapsablePanel.Toggle)itemEvent.getSource();
    		if(tgSource.getText().compareTo("Factory/Presets") == 0){
    			setPresetsPanelState();
    		}
    	}
    	super.itemStateChanged(itemEvent);
    }
}
