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

public class HMP1801_95 extends MultiMenuCollapsablePanel 
							implements HMP1801_0095Interface, 
										ActionListener, 
										AudioScaleControlParent, 
										OptionPanelListener, 
										TreeSelectionListener {
	private class TreeNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = 1L;
		private String mToString;
		private int mNodeType;

		public TreeNode(Object obj, String str, int nodeType) {
			super(obj);
			mToString = str;
			mNodeType = nodeType;
		}

		public String toString() {
			return mToString;
		}

		public int getNodeType() {
			return mNodeType;
		}
	}
	
	private static final long serialVersionUID = -3387117286988329330L;
	private static Logger log = Logger.getLogger(HMP1801_95.class);
	private static int SEC_PER_HOUR = 3600;
	private static int SEC_PER_MIN = 60;
	private static final String[] ALM_PLAYER_TXT = { "OFF", "RALM" };
	private static final String BE_CAREFUL_AUDIO = "Warning: If you disable the Audio option, you will need to enter the license key again to reactivate it.";
	private static final String BE_CAREFUL_FILLKEY = "Warning: If you disable the Fill & Key option, you will need to enter the license key again to reactivate it.";
	private static final String BE_CAREFUL_RECORD = "Warning: If you disable the Record option, you will need to enter the license key again to reactivate it.";
	private static final String BE_CAREFUL_3D = "Warning: If you disable the 3D option, you will need to enter the license key again to reactivate it.";
	private static final int ID = 6;
	private static final int CUED_ID = 7;
	private static final int CLIP_STATUS_ID = 8;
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
	
	private static final int CUE_FIRST_INDEX = MSG_STATUSES.length-1;
	private static final String OPTION_ACT_AUDIO = "Audio Option is Activated";
	private static final String OPTION_ACT_FILLKEY = "Fill & Key Option is Activated";
	private static final String OPTION_ACT_RECORD = "Record Option is Activated";
	private static final String OPTION_ACT_3D = "3D Option is Activated";
	
	private static final String OPTION_NACT_AUDIO = "Audio Option is not Activated";
	private static final String OPTION_NACT_FILLKEY = "Fill & Key Option is not Activated";
	private static final String OPTION_NACT_RECORD = "Record Option is not Activated";
	private static final String OPTION_NACT_3D = "3D Option is not Activated";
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
	private static DecimalFormat decimalTimingFormat;
	private static DecimalFormat decimalTimingFormat2;
    private static final int IDX_PLAYER_SIZE_SD	  = 0;
    private static final int IDX_PLAYER_SIZE_HD1080= 2;
    private static final int IDX_PLAYER_SIZE_HD720 = 3;
    private static final int[][] HEIGHT_PLAYER = {
                    {60, 120, 240},  // SD

                    {60, 120, 216},
                    
                    {67, 135, 216},  // HD 1080
                    
                    {60, 120, 216}  // HD 720
                    
                    };
                    
    private static final int METER_H = 267;
    private static final int METER_W = 100;
    private static final String[] mmRadioLabels = { "OFF", "Thumbnail" };
    private static final int[][] WIDTH_PLAYER = {{80, 160, 320},  // SD
                    {106, 213, 384},
                    {120, 240, 384},  // HD 1080
                    {106, 213, 384}  // HD 720
                    		};
    // Frame durations in seconds
    private static final double[] FRAME_DURATION = {0.033366700033366704,    // 29.97 fps
											    	0.04,                    // 25 fps
											    	0.033366700033366704,    // 29.97 fps
											    	0.04,                    // 25 fps
    												0.033366700033366704,    // 29.97 fps
                    								0.04};                   // 25 fps
   	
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
    private boolean mEnterName = false;
    private boolean allDataInProgress;
    private JButton applyButton;
    private AudioScaleControl asc;
    private boolean audioOption;
    private JButton mBtnCue;
    private JButton mBtnCueAndPlay;
    private JButton mBtnLoadApplet;
    private MTButtonChoice btnLoadFact;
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
    private boolean mRecordOption = false;
    private boolean _3DOption;
    private JLabel hc_cfSize;
    private JLabel hc_ramSize;
    private ImageIcon mImgPause;
    private ImageIcon mImgPlay;
    private ImageIcon mImgStop;
    private ImageIcon mImgRec;
    private String jnlpAppletURL;
    private Process jnlpProcess;
    private JLabel la_1_min;
    private JLabel la_15_min;
    private JLabel la_5_min;
    private JTextField lblRearType;
    private int mediaPartitionSize;
    private boolean mediaPlayerStarted;
    private int mediaUsage;
    private JLabel memUsage;
    private JLabel memUsageCF_Boot0;
    private JLabel memUsageCF_FileSystem;
    private JLabel memUsageCF_Media;
    private int[] meterStatus;
    private int[] mmAlmDisplay;
    private CustomizedRadio[] mmAlmRadio;
    private int mmDisplay;
    private CustomizedRadio mmRadio;
    private MTComboBox mmThumbnailSource;
    private boolean[] mmRadioStates;
    private JPanel mSettingPane;
    private JTabbedPane mSettingTab;
    private JLabel nrOfClips;
    private JPanel pnlAudioOutput;
    private JPanel pnlDB_Title;
    private JPanel pnlInfoTab;
    private JPanel pnlTake;
	private ProxyProcessorImpl ppImpl;
    private SelectionListenerImpl selListener;
    private int serviceVersion;
    private int streamEnableVal;
    private JLabel tabName;
    private ThumbnailPlayer mPlayer;
    private int thumbSize;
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
    private JTextField txtIPAddress;
    private JTextField txtIPMask;
    private JLabel txtIPStatus;
    private String txtMask;
    private int[] vdcpCmd;
    private int videoFormat;
    private AlmPlayer[] vuMeters;
    private JPanel mAFDLineRangePane;
    private JPanel mVideoPlaybackTab;
    private MTBChoice mSettingOutputConfig;
    boolean startupTh = true;
    private EmbOutputToAudioFile mPlaybackAudioData;
    private JTable mAudioChSelTable;
    private AudioFileToEmbOutput mRecordAudioData;
    private EnableChannels mGrpTableData;
    private JTable mAudioGrpEnTable;
    private JDialog mClipPropertiesFrame = null;
    private JDialog mClipListPropertiesFrame = null;
    private Properties mClipProp = null;
    private Properties mClipListProp = null;
    private Properties mVideoProp = null;
    private Properties mVideoKeyProp = null;
    private Properties mAudioProp = null;
    private int mMaximumAudioChannels = 16;
    private int mMaximumAudioGroups = 4;
    private JTabbedPane mRefTabPane;
    private MTGenericPanel.InsetBorderedPanel timingPane;
    private MTGenericPanel.InsetBorderedPanel keyOffsetPane;
    private MTSliderH mKeyOffsetVerSlider;
    private MTSliderH mKeyOffsetHorSlider;
    private int mCardMode = -1;
    private JPanel mPlaybackPanel;
    private JTabbedPane mPlaybackTab;
    private JButton mPlayBackButton;
    private JButton mRecordButton;
    private JLabel mModeChangeWarningRecord;
    private JLabel mModeChangeWarningPlayback;
    private JLabel mPleaseWait = new JLabel("Please wait while the card switches mode...");
    private JTabbedPane mRecordTab;
    private JScrollPane mScrollClipPane = null;
    private TreeNode mRootNode;
    private JTree mTreeView;
    private DefaultTreeModel mTreeModel;
    private JTabbedPane mGeneralTab;
    private JPanel mRecordPanel;
    private JPanel mRecordGroupPanel;
    private MTGenericPanel.InsetBorderedPanel mPlaybackGroupPanel;
    private Map<Integer, Properties> mClipListInfoTable = new HashMap<>();
    private int mSelectedClipListID = -1;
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
    private ImageIcon mImgJogFor;
    private ImageIcon mImgJogBack;
    private MTGenericPanel.InsetBorderedPanel mCCPane;
    private MTGenericPanel.InsetBorderedPanel mNDPane;
    private JPanel mANCTab;
    private JTextField mTxtCurrentRecordAction;
    private Map<Integer, String> mClipNameTable = new HashMap<>();
    private boolean mIsClipList = false;
    private JProgressBar mProgressBar = new JProgressBar(0, 100);
    private JPanel mThumbnailPanel;
    private int mRecordState;
    private Map<Integer, Properties> mClipInformationMap = new HashMap<>();
    private Map<Integer, Properties> mVideoInformationMap = new HashMap<>();
    private Map<Integer, Properties> mAudioInformationMap = new HashMap<>();
    private Map<Integer, ClipMetadata> mClipMetaInformationMap = new HashMap<>();
    private Timer mPlayBackButtonTimer;
    private Timer mRecordButtonTimer;
    private DashItemStatus refStatus;
    private DashItemStatus lc;
    private DashItemStatus ou1Mismatch;
    private DashItemStatus out1;
    private DashItemStatus in;
    private DashItemStatus lowMem;
    private DashItemInfo cue;
    private MTDashBoard3 dashBoard;
    private static NumberFormat clipIdFormat = new DecimalFormat("0000");

    static {
        decimalTimingFormat = (DecimalFormat) NumberFormat.getInstance();
        decimalTimingFormat.applyPattern("#.#");
        decimalTimingFormat2 = (DecimalFormat) NumberFormat.getInstance();
        decimalTimingFormat2.applyPattern("#.##");
    }

	private static int checkRange(int val, int min, int max) {
		if (val < min)
			return min;
		else if (val > max)
			return max;
		else
			return val;
	}

	private static int get2BytesUnsigned(byte msb, byte lsb) {
		return (((int) msb & 0xff) << 8) | ((int) lsb & 0xff);
	}

	private class BeanConfirmationListenerImpl implements BeanConfirmationListener {
		
		public String[] getConfirmationMessage(ProxyProcessor source, Object valueToSend) {
			
			if( source == btnLoadFact ) {
				return new String[] {"Load Factory Settings Confirmation", LEX.LOAD_FACTORY_WARNING_MSG};
			}
			else if( source == btnUserLoad ) {
			    int x = getValue("dUserMode");
				return new String[] {"Load User Settings Confirmation", LEX.LOAD_USERS_WARNING_MSG[x]};
			}
			else if( source == btnUserSave ) {
			    int x = getValue("dUserMode");
				return new String[] {"Save User Settings Confirmation", LEX.SAVE_USERS_WARNING_MSG[x]};
			}
			
			return null;
		}
	}
}
