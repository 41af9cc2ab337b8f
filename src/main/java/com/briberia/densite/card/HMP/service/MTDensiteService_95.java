package com.briberia.densite.card.HMP.service;

import com.briberia.densite.card.HMP.data.ClipMetadata;
import com.briberia.densite.card.HMP.data.RootNode;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.card.HMP.internal.tools.ClipListDetail;
import com.briberia.densite.card.HMP.internal.tools.ClipListManager;
import com.briberia.densite.card.HMP.internal.tools.ClipListManagerOwner;
import com.briberia.densite.card.HMP.internal.tools.PreloadManager;
import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.densite.core.services.MTDensiteCardService2;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTSliderInfo;
import com.briberia.icontrol.service.MTStatusInfo;
import com.briberia.icontrol.service.alarm.DensiteGPISupportedAlarm;
import com.briberia.icontrol.service.alarm.OverallStatusSupportedAlarm;
import com.briberia.icontrol.service.alarm.StatusLogAlarm;
import com.briberia.icontrol.service.cardcontrol.DensiteByteParser;
import com.briberia.icontrol.service.cardcontrol.ServiceConstants;
import com.briberia.module.msb.SDI_MSBAdapter;
import com.briberia.module.msb.api.MSBAdapterParent;
import com.briberia.module.msb.relation.MSBRelationInterface;
import com.briberia.module.ralm.RALMClass;
import com.briberia.module.ralm.interfaces.RALMClassOwner;
import com.briberia.module.thumbnail.ThumbnailClass;
import com.briberia.module.thumbnail.interfaces.ThumbnailClassOwner;
import com.briberia.streaming.tools.MTRawDataProducer;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import com.briberia.icontrol.service.MTChoice;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.ServiceAlarmHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;
import com.briberia.densite.coreconstants.VideoResolution;
import com.briberia.icontrol.service.LEX;
import com.briberia.icontrol.service.MTParamInfo;
import com.briberia.icontrol.service.MTStatus;
import com.briberia.icontrol.service.ServiceAlarmGroup;
import com.briberia.icontrol.service.IC_StringKeys;
import com.briberia.densite.card.HMP.internal.tools.Clip;
import com.briberia.densite.card.HMP.internal.tools.ClipList;
import com.briberia.densite.core.services.LatchUtilities;
import com.briberia.densite.card.HMP.data.MetaDataLineRangeDef;
import com.briberia.icontrol.service.alarm.LEDConfigSupportedAlarm;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import net.jini.core.entry.Entry;
import net.jini.lookup.entry.ServiceInfo;
import com.briberia.densite.core.services.api.MTDensiteService;
import com.briberia.icontrol.service.PersistentData;
import com.briberia.module.msb.MSBRelationCommand;
import com.briberia.module.msb.MSBRelationData;
import com.briberia.streaming.tools.MTRawDataConsumer;
import java.util.TimerTask;
import net.jini.lookup.JoinManager;
import com.briberia.densite.coreconstants.ThumbnailKeys;
import com.briberia.icontrol.service.ServiceAlarm2;
import com.briberia.module.api.GenericParamInterface;
import com.briberia.module.msb.relation.MSBRelationListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Matcher;

/**
 * Service code for the HMP.
 *
 * Card service of the HMP DENSITE card. It builds the configuration commands of the card
 * (metadata, audio, GPI, frame timing, reference, ...) and sends them to the card.
 */
public class MTDensiteService_95 extends MTDensiteCardService2 implements HMP1801_0095Interface,
		MSBRelationInterface, MSBAdapterParent, MTRawDataProducer, RALMClassOwner, ThumbnailClassOwner,
		ClipListManagerOwner, PreloadManager.PreloadManagerOwner
{
	
	// a logger
	private static final Logger		log											= Logger
			.getLogger(MTDensiteService_95.class);
	
	/**
	 * Regular expression that matches any one of the characters * | \ / : " < > ?.
	 * setRecordNameTag refuses any record name that contains one of them.
	 */
	private static final String		REGEX_WINDOWS_INVALID_FILENAME				= "\\*|\\||\\\\|/|:|\"|<|>|\\?";				//$NON-NLS-1$
	
	/**
	 * Compiled once and shared by every instance. A Matcher is created per call, so concurrent use
	 * of the Pattern itself is allowed.
	 */
	private static final Pattern	invalidFilenameCharacter					= Pattern
			.compile(REGEX_WINDOWS_INVALID_FILENAME);
	
	/**
	 * Boolean.getBoolean is true only when the system property icontrol.solo exists and equals
	 * "true", ignoring case. When it is true, the thumbnail configuration and meter configuration
	 * set commands are left out of the initialization lists.
	 */
	private static boolean			isSolo										= Boolean
			.getBoolean("icontrol.solo");											//$NON-NLS-1$
	
	/**
	 * Texts indexed by mPlaybackStatus: 0 no clip cued, 1 cued, 2 playing, 3 paused, 4 stopped, 5
	 * recording and 6 post recording. The same order is used for the statuses of vCueStatus_INFO
	 * in getInitParamInfo.
	 */
	private static final String		CLIP_STATES[]								= { "No Clip Cued", "Clip Cued", "Clip Playing",
			"Clip Paused", "Clip Stopped", "Recording", "Post Recording"																};
	
	private static final int		SUPPRTED_MAJOR								= 5;
	
	// handle the second configuration dialog of Version 5
	/**
	 * determines if the card version supports 3D
	 */
	private boolean					isVersionSupport3D							= false;
	
	/**
	 * Payload bytes of the audio info chunks (0x115F), after the two sequence bytes. They are
	 * parsed as properties in _1160. getAatInfo sets the list to null before each request so that
	 * a new list is started.
	 */
	private List<Byte>				mAudioInfoBytes								= null;
	
	/**
	 * Sequence number of the last audio info chunk. _1160 treats the transfer as complete only
	 * when this number plus one equals the message count.
	 */
	private int						mAudioInfoSequence;
	
	// our alarms internal state as bytes for easy set
	private byte					mAlarmBytes[][]								= new byte[5][3];
	
	// our audio tokens
	private String					audioTokens[];
	
	/**
	 * Audio option bit (bit 0 of the card options reply 0x1154). The value is -1 until the first
	 * reply arrives.
	 */
	private int						audOption									= -1;
	
	/**
	 * Output 2 source (bit 0 of 0x1168). The initial -1 guarantees that the first reply is
	 * reported.
	 */
	private int						mOutput2Source								= -1;
	
	/**
	 * Payload bytes of the clip info chunks (0x1146). They are parsed as properties when 0x1147
	 * reports that the count is complete.
	 */
	private List<Byte>				mParentInfoBytes							= null;
	
	private int						mParentInfoSequence;
	
	/**
	 * Clip lists (root nodes) keyed by id. The map is rebuilt by _1132 and cleared by
	 * getMediaQuery. Because it is a HashMap, choice lists built by iterating it, and the "first"
	 * node taken in processGPI, follow hash order, not insertion or name order.
	 */
	private Map<Integer, RootNode>	mRootNodes									= new HashMap<Integer, RootNode>();
	
	/**
	 * Overall status alarm for the card state. processPlayBackStatus dispatches it only when the
	 * state text changes.
	 */
	private StatusLogAlarm			clipState;
	
	/**
	 * Text alarms naming the playing clip list (this field) and the playing clip (the next field).
	 * Each is dispatched only when its text changes.
	 */
	private StatusLogAlarm			alarmPlayingClipListName;
	
	private StatusLogAlarm			alarmPlayingClipName;
	
	/**
	 * The last dispatched clip state alarm text
	 */
	private String					clipStateTextAlarm;
	
	/**
	 * Last clip list name and clip name dispatched. They are compared with the new text so that an
	 * alarm is sent only on a change; null forces the first dispatch.
	 */
	private String					playingClipListValue;
	
	private String					playingClipValue;
	
	// handle the persistent data
	/** the data waiting to be saved */
	private Map<String, Integer>	dataToSave									= new HashMap<String, Integer>();
	
	/**
	 * Default clip id from the last 0x1116 reply. The initial -1 differs from any 16-bit id, so
	 * the first reply is always reported.
	 */
	private int						mDefaultClip								= -1;
	
	/**
	 * VITC presence. Only processTCAlarm reads it, together with ltcpresence.
	 */
	private int						dvitcpresence								= -1;
	
	/**
	 * External reference status index (0..6) from input status byte 1. The value is -1 until the
	 * first input status arrives.
	 */
	private int						mExtRefStatus								= -1;
	
	/**
	 * Fill & Key option bit (bit 1 of 0x1154). checkTimingsEnable needs it to be known, not -1,
	 * before it enables or disables any timing slider.
	 */
	private int						fillkeyOption								= -1;
	
	// indicate that a mode change was done
	private boolean					isModeChanging								= false;
	
	// load data stuff
	/**
	 * A matrix where GPI input rising edge triggers, and associated clip playout
	 * for clip play type triggers are stored
	 */
	private int						mGPIConfig[][]								= new int[6][2];
	
	/**
	 * Raw GPI configuration per GPI, in the layout read by processGPI: byte 0 GPI index, byte 2
	 * card command, bytes 3-4 clip id, high byte first. Entries are null until 0x1013 delivers
	 * them.
	 */
	private byte					mGPIConfigBytes[][]							= new byte[6][];
	
	/**
	 * Reference status index into avRefPres_INFO, worked out by processRefInputFormat. 19 means no
	 * lock, 20 no rear, and -1 means not yet known.
	 */
	private int						mRefInputFormat								= -1;
	
	/**
	 * Last input status payload (0x1111). It is only taken in play mode. Byte 0 is the reference
	 * format, 1 the external reference, 2 URS, 3 the output format and 4 the reference mismatch.
	 */
	private byte[]					mInputStatusBytes;
	
	/**
	 * True only for the short span in loadFactory, loadConfig and saveConfig between publishing
	 * the parameter and sending the command. getLoad_V therefore reports 1 during that span and 0
	 * otherwise.
	 */
	private boolean					isLoaded;
	
	/**
	 * Whether the slot that holds stream control, as sent in the pseudo message 0xFFFFFFFE, equals
	 * this card's slot.
	 */
	private boolean					isMySlot									= true;
	
	/**
	 * Ethernet link status (0..4) from 0x102A. The initial -1 makes the first value count as a
	 * change.
	 */
	private int						linkStatus									= -1;
	
	// Alarm members
	private DensiteGPISupportedAlarm	mLogIDRefMismatch;
	
	/**
	 * Reference presence and mismatch alarms. initAlarms always creates them; the input loss and
	 * memory alarms below are created only when mServiceVersion is 400 or more and stay null
	 * otherwise.
	 */
	private DensiteGPISupportedAlarm	mLogIDRefPres;
	
	private DensiteGPISupportedAlarm	mLogIDInputLoss;
	
	private DensiteGPISupportedAlarm	mLogIDLowMem;
	
	private DensiteGPISupportedAlarm	mLogIDOutOfMem;
	
	/**
	 * One critical overall-status alarm per audio group (four). They are created only from service
	 * version 400, and _1187 raises one when its group status is not 1.
	 */
	private OverallStatusSupportedAlarm			logID_AudGrp[]								= new OverallStatusSupportedAlarm[4];
	
	// Overall status
	private OverallStatusSupportedAlarm			logID_afd;
	
	/**
	 * Dolby, time code, closed caption and namedropper presence alarms (this field and the next
	 * three). They are created only from version 400, and each is raised when the matching
	 * presence value is not 1.
	 */
	private OverallStatusSupportedAlarm			logID_dolby;
	
	private OverallStatusSupportedAlarm			logID_tc;
	
	private OverallStatusSupportedAlarm			logID_cc;
	
	private OverallStatusSupportedAlarm			logID_nd;
	
	/**
	 * Text alarms for the input and output format. The text is taken from the status message at
	 * the current format index.
	 */
	private StatusLogAlarm			logID_inputFormat;
	
	private StatusLogAlarm			logID_outputFormat;
	
	/**
	 * The Input Format status info built in getInitParamInfo. It is kept so that the status text
	 * at a format index can be dispatched as alarm text.
	 */
	private MTStatusInfo			mInputFormatInfo;
	
	private MTStatusInfo			mOutputFormatInfo;
	
	/**
	 * LTC presence, read only by processTCAlarm.
	 */
	private int						ltcpresence									= -1;
	
	/**
	 * An array of 6 AFD line bytes. The purpose of this array is to send one single command
	 * while allowing the user to change only one parameter.
	 */
	private byte					mAFDLineInsert[]							= new byte[6];
	
	/**
	 * DM (Dolby metadata) line per resolution. It starts at the range defaults and is refreshed
	 * from bytes 8-13 of the video metadata reply.
	 */
	private byte					mDMLineInsert[]								= new byte[6];
	
	// TC line insert
	private byte					mTCLineInsert[]								= new byte[6];
	
	/**
	 * An array of 19 bytes corresponding to the general video metadata. Every command
	 * that modifies one of these parameters would modify only the byte associated,
	 * but will send all the bytes in one single command (SET_VIDEO_METADATA_V2).
	 */
	private byte					mVideoMetadataBytes[]						= new byte[19];
	
	/**
	 * Clip uid bytes of the 0x1162 chunks (two bytes per uid). _1163 turns them into the
	 * dMediaAudioQuery list.
	 */
	private List<Byte>				mVideoAudioInfoBytes						= null;
	
	private int						mVideoAudioInfoSequence;
	
	/**
	 * Media query chunk bytes. Null means no media query has been started, and processGPI and
	 * updateGPIRootNode test for null so that GPI clip names wait until clip lists are known.
	 * _1132 clears the list but leaves it non-null.
	 */
	private List<Byte>				mMediaQueryBytes							= null;
	
	private int						mMediaQuerySequence;
	
	// audio meters handling
	private RALMClass				ralmClass									= new RALMClass(this);
	
	// thumbnail handling
	/** the thumbnail class */
	private ThumbnailClass			thClass										= new ThumbnailClass(this);
	
	// MSB adapter
	private SDI_MSBAdapter			msbAdapter;
	
	/** the fields of the AFDLIM table */
	private int						mAFDVidResSel								= 0;
	
	/**
	 * Selected resolution index (0..5) of the DM line editor; the next field is the same for the
	 * TC line editor. setMetaDataVideoRes sets both.
	 */
	private int						mDMVidResSel								= 0;
	
	private int						mTCVidResSel								= 0;
	
	/**
	 * True while the reference status is 19 (no lock). checkMSBStatus passes it to the MSB
	 * adapter.
	 */
	private boolean					noLock;
	
	/**
	 * Output format reported by input status byte 3 in play mode. _116B copies it into mOutFormat
	 * when the card enters mode 0.
	 */
	private int						mOutFormat_playmode							= -1;
	
	/** the fields for the video source data */
	private int						mOutFormat									= -1;
	
	/**
	 * Reference mismatch value from input status byte 4. The value is -1 until the reference
	 * format is known.
	 */
	private int						mRefMismatch								= -1;
	
	/**
	 * Last 0x111F payload. Byte 0 holds the state flags, bytes 1-2 the parent list, 3-4 the cued
	 * list and 5-6 the state. From version 400 it also holds the clip id in 7-8, the loop count in
	 * 9-12 and the frame, seconds, minutes and hours in 13-16.
	 */
	private byte[]					mPlayBackBytes;
	
	/**
	 * Index into CLIP_STATES, worked out by processPlayBackBytes and overridden by
	 * processRecordBytes.
	 */
	private int						mPlaybackStatus								= -1;
	
	/**
	 * Set while processPostInit replays saved data into the thumbnail, meter and preload managers.
	 * saveData writes nothing meanwhile, so the replay does not write back what it is reading.
	 */
	private boolean					postInitInProgress							= false;
	
	// state variables
	private int						mRearType									= -1;
	
	/** the fields for the ref table */
	private int						refMode										= -1;
	
	/**
	 * Reference source (0..3) from 0x1125. setRefSource also uses it as the current value for
	 * relative changes.
	 */
	private int						mRefSource									= -1;
	
	// registered service commands
	private Map<String, Method>		serviceCommands								= new HashMap<String, Method>();
	
	// used to know which array of enums for each param
	/** service version */
	private int						mServiceVersion;
	
	// store or load the current mixer configuration
	private int						userMode									= 0;
	
	/** the ethernet speed */
	private int						speed										= -1;
	
	// to sync on something
	private Object					syncWait									= new Object();
	
	/**
	 * Starts at -10, a value processTCAlarm never computes (it computes only 0 or 1), so the first
	 * computation always counts as a change.
	 */
	private int						tcpresence									= -10;
	
	// timecode source
	
	private int						tcSource									= -1;
	
	/** the bytes reflecting the frame timing and key offset values */
	private byte					mKeyOffsetOutBytes[][]						= new byte[6][4];
	
	/**
	 * Frame timing bytes per output format (six formats): [0] LUT index, [1] format, [2-3]
	 * vertical, [4-5] horizontal. The setters copy the half they do not change from here.
	 */
	private byte					mFrameTimingBytes[][]						= new byte[6][6];
	
	/**
	 * URS format (0..2) from 0x1128. setURS uses it as the current value.
	 */
	private int						ursFormat_val								= -1;
	
	/**
	 * URS presence index (0..6) from input status byte 2.
	 */
	private int						ursStatus									= -1;
	
	/**
	 * Video info chunk bytes (0x115C) and the sequence of the last chunk (next field). _115D
	 * parses them.
	 */
	private List<Byte>				mVideoInfoBytes								= null;
	
	private int						mVideoInfoSequence;
	
	/**
	 * Cued flag (bit 0 of playback byte 0). The playing, paused and stopped flags are bits 1, 2
	 * and 3; -1 means no playback message yet.
	 */
	private int						mIsCued										= -1;
	
	/**
	 * List id cued next. It comes from bytes 1-2 when the list is only cued, and from bytes 3-4
	 * when a list is also playing, paused or stopped.
	 */
	private int						mCuedParentID								= -1;
	
	/**
	 * Playback state. It is byte 5 of the playback message (16-bit bytes 5-6 from version 400),
	 * and -1 is changed to 0.
	 */
	private int						mState										= 0;
	
	/**
	 * Paused, playing and stopped flags (this field and the next two), each 0 or 1 once the first
	 * playback message has been read.
	 */
	private int						mIsPaused									= -1;
	
	private int						mIsPlaying									= -1;
	
	private int						mIsStopped									= -1;
	
	/**
	 * A byte array at index i determines the source linked to audio channel i (-1 when disabled)
	 */
	private byte					mAudioSrcSelByte[];
	
	/**
	 * Panel index of the source of each of 16 audio channels: 0 disabled, otherwise the card
	 * source plus one. The initial -1 makes the first 0x1149 reply report every channel.
	 */
	private int						mAudioSrcSelInt[]							= new int[16];
	
	/**
	 * Per-channel mute state, set to -1 in initialization.
	 */
	private int						chMute[]									= new int[16];
	
	// group mute info
	private int						grpMute[]									= null;
	
	/**
	 * Playback position frame, seconds, minutes and hours (this field and the next three). They
	 * are -1 until a version 400 playback message supplies bytes 13-16.
	 */
	private int						mPlayBackFrame;
	
	private int						mPlayBackPosSec;
	
	private int						mPlayBackPosMin;
	
	private int						mPlayBackPosHour;
	
	// current card mode
	/** the default Globals fields */
	private int						mCardMode									= -1;
	
	/**
	 * The unique ID of the parent clip list
	 */
	private int						mParentID;
	
	/**
	 * Parent list id before the last playback message. processPlayBackBytes compares it with
	 * mParentID to decide whether the clip list detail must be fetched again.
	 */
	private int						mPreviousParentID							= -1;
	
	/**
	 * The unique ID of the current playing clip
	 */
	private int						mCurrentClipID								= -1;
	
	/**
	 * Clip id before the last playback message. A difference from mCurrentClipID means the
	 * previous clip has just finished.
	 */
	private int						mPreviousClipId								= -1;
	
	/**
	 * The number representing the current clip loop
	 */
	private int						mCurrentClipLoopCount;
	
	/**
	 * Loop count before the last playback message, already shifted to 1-based like
	 * mCurrentClipLoopCount.
	 */
	private int						mPreviousClipLoopCount						= -1;
	
	/**
	 * Input format in record mode: 0..5 known formats, 6 no input. A negative card byte is stored
	 * as 6.
	 */
	private int						mInputFormat								= -1;
	
	/**
	 * Six status bytes compared with the first six bytes of 0x1187. The first four are the audio
	 * group statuses, and bytes 4-5 also carry the non-PCM mask.
	 */
	private int						mAudioInputGroupStatus[]					= { 0, 0, 0, 0, 0, 0 };
	
	/**
	 * SD record bit rate as sent by the card, which is one higher than the panel index. The next
	 * field is the same for HD.
	 */
	private int						mSDBitRate									= -1;
	
	private int						mHDBitRate									= -1;
	
	/**
	 * Audio capture setting (byte 0 of 0x1173). setFileChannel resends it with every source
	 * change.
	 */
	private int						mAudioCapture								= -1;
	
	/** a byte array at index i determines the record audio source for the i record channel */
	private byte					mRecordAudioSrcByte[]						= new byte[8];
	
	/**
	 * Record extraction flags for CC, TC and ND (this field and the next two). Each is -1 until
	 * its reply arrives, so the first reply is always reported.
	 */
	private int						mCCEnable									= -1;
	
	private int						mTCEnable									= -1;
	
	private int						mNDEnable									= -1;
	
	/**
	 * Low memory threshold (0x1182).
	 */
	private int						mMemThreshold								= -1;
	
	/**
	 * AFD record, Dolby enable and Dolby input settings (this field and the next two).
	 * setDolbyInput and setDolbyEnable resend the cached half of the pair.
	 */
	private int						mAFDRecEnable								= -1;
	
	private int						mDolbyEnable								= -1;
	
	private int						mDolbyInput									= -1;
	
	/**
	 * Presence flags from 0x1189 for AFD, Dolby metadata, TC, CC and ND (this field and the next
	 * four). 1 means present, and _111C uses them to rebuild the alarms.
	 */
	private int						mAFDPres									= -1;
	
	private int						mDolbyMetaPres								= -1;
	
	private int						mTCPres										= -1;
	
	private int						mCCPres										= -1;
	
	private int						mNDPres										= -1;
	
	/**
	 * Freeze mode (0x118E).
	 */
	private int						mFreezeMode									= -1;
	
	/**
	 * Recording (bit 6) and post recording (bit 7) of playback byte 0 (this field and the next).
	 */
	private int						mIsRecording								= -1;
	
	private int						mIsPostRecording							= -1;
	
	/**
	 * Clip list info chunk bytes (0x118B) and the sequence of the last chunk (next field).
	 * getClipListInfo resets the list to null.
	 */
	private List<Byte>				mClipListInfoBytes							= null;
	
	private int						mClipListInfoSequence						= -1;
	
	/**
	 * Record option (bit 2 of 0x1154); the next field is the 3D option (bit 3), which is read only
	 * when the version supports 3D.
	 */
	private int						mRecordOption								= -1;
	
	private int						m3DOption									= -1;
	
	// number of audio groups supported by the card version
	private int						mAudioGroupNum								= 0;
	
	/**
	 * AFD insertion mode: the two low bits of metadata byte 1 (0 off, 1 and 2 the two non-off
	 * modes offered from version 400).
	 */
	private int						mAFDInsert									= -1;
	
	/**
	 * Clip names by id. The map is filled from clip media query replies or taken from the clip
	 * list manager, and cleared by getMediaQuery.
	 */
	private Map<Integer, String>	mClipNameTable								= new HashMap<Integer, String>();
	
	/**
	 * Clip list properties by id, replaced by the manager's map when all clip lists are loaded.
	 */
	private Map<Integer, Properties>	mClipListInformationMap						= new HashMap<Integer, Properties>();
	
	/**
	 * Clip properties by id. Before version 400 _1147 adds to it; later it is replaced by the
	 * manager's map.
	 */
	private Map<Integer, Properties>	mClipInformationMap							= new HashMap<Integer, Properties>();
	
	/**
	 * Metadata presence per clip id. _11A3 replaces an entry only when a flag differs.
	 */
	private Map<Integer, ClipMetadata>	mClipMetaInformationMap						= new HashMap<Integer, ClipMetadata>();
	
	/**
	 * Video and audio properties by uid (this field and the next), published as dVatInf and
	 * dAatInf.
	 */
	private Map<Integer, Properties>	mVideoInformationMap						= new HashMap<Integer, Properties>();
	
	private Map<Integer, Properties>	mAudioInformationMap						= new HashMap<Integer, Properties>();
	
	/**
	 * DM, TC, CC and ND insertion bits of metadata byte 1 (bits 2, 3, 4 and 5), one per field.
	 */
	private int						mDMInsert									= -1;
	
	private int						mTCInsert									= -1;
	
	private int						mCCInsert									= -1;
	
	private int						mNDInsert									= -1;
	
	/**
	 * Current SD 525 and SD 625 metadata line conflict flags, so that only changes are published.
	 */
	private boolean					mSD525MetadataLineConflict					= false;
	
	private boolean					mSD625MetadataLineConflict					= false;
	
	/**
	 * "00" pads to two digits, for example 7 gives "07", for the playback position. The next field
	 * pads clip ids to four digits, for example 42 gives "0042".
	 */
	private NumberFormat			m2Digitformat								= new DecimalFormat("00"); //$NON-NLS-1$
	
	private NumberFormat			m4Digitformat								= new DecimalFormat("0000"); //$NON-NLS-1$
	
	/**
	 * Lock held by getMediaQuery while it clears the clip name table and the root nodes.
	 */
	private Object					mClipInfoLock								= new Object();
	
	/**
	 * DM packet SDID byte (metadata byte 14).
	 */
	private byte					mDMPacketSDIDLineInsert;
	
	/**
	 * TC duplicate flag (metadata byte 18).
	 */
	private byte					mTCDuplicate;
	
	/**
	 * The tcDuplicate_INFO parameter object itself. _1191 switches its enabled state and re-puts
	 * the same object into the exchange map.
	 */
	private MTParameter				mTCDuplicateInfo;
	
	// playback GPI IN Actions
	// updates occurs in protocol String for RCP-200 VDCP
	private String					PLAYBACK_GPI_COMMAND_STR[]					= { "OFF", "CUE", "PLAY", "PAUSE", "STOP" };
	
	// matrices used to get the proper protocol subset (each protocol can have a different subset shown)
	// idx of density is key, and idx of panel is value
	private int						GPI_DENSITE_IDX_TO_PANEL_IDX[][]				= { { 1, 2, 3, 4, 0 } };
	
	/**
	 * Maps the GPI panel index to the card GPI command, per card mode
	 */
	private int						GPI_PANEL_IDX_TO_DENSITE_IDX[][]				= { { 4, 0, 1, 2, 3 } };
	
	/**
	 * Clip media query chunk bytes and the sequence of the last chunk (next field), completed by
	 * 0x119A.
	 */
	private List<Byte>				mClipMediaQueryBytes						= null;
	
	private int						mClipMediaQuerySequence						= -1;
	
	// memory warning states
	private byte					mLowMemStatus;
	
	private byte					mOutOfMemStatus;
	
	private final byte				NULL_CHAR									= 0;
	
	/**
	 * Post record progress (signed byte of 0x1193).
	 */
	private int						mPostRecordProgress							= -1;
	
	/**
	 * Frame sync vertical and horizontal delays per format (this field and the next), in panel
	 * units. -1 means not yet read.
	 */
	private int						fsVertDelay[]								= new int[6];
	
	private int						fsHorizDelay[]								= new int[6];
	
	/**
	 * Key offset vertical and horizontal delays per format (this field and the next). -1 means not
	 * yet read.
	 */
	private int						keyVertDelay[]								= new int[6];
	
	private int						keyHorizDelay[]								= new int[6];
	
	/**
	 * 1 when the reference is in free run (raw code 23 or more), 0 otherwise, and -1 before the
	 * first input status.
	 */
	private int						internalRefUsed								= -1;
	
	/**
	 * Timer started by setCardMode that asks for the card mode again after 20 s. _116B cancels it
	 * when the mode reply arrives.
	 */
	private Timer						modeTimer;
	
	// ClipList
	private int							currentClipListIndexSelected				= 0;
	
	// used to check the active clip id when we do cue & play with RCP-200
	private int							currentClipListIdSelected					= -1;
	
	/**
	 * Clip list detail of the loaded list. It is set to null while the clip list manager processes
	 * an update.
	 */
	private ClipListDetail				currentClipListDetail						= null;
	
	// clip list handling
	private ClipListManager				clipListManager								= new ClipListManager(this);
	
	/** the preload manager */
	private PreloadManager				preloadManager								= new PreloadManager(this);
	
	
	/**
	 * Builds the service: it links the two managers, fills the tables and sentinels, creates the
	 * MSB adapter and the alarm handler. Version-dependent setup happens later in getEntries.
	 */
	public MTDensiteService_95() throws RemoteException
	{
		// link the clip list and preload managers to each other
		clipListManager.setPreloadManager(preloadManager);
		// Each manager needs a reference to the other, so both are linked before initialization
		// registers the setters.
		preloadManager.setClipListManager(clipListManager);
		// Registers the reflected setters and sets the -1 sentinels. It must run before any
		// message arrives, because handlers compare new values with these sentinels.
		initialization();
		// The adapter is created here and given card data later in doExtraInit.
		msbAdapter = new SDI_MSBAdapter(this);
		// Creates the service alarm handler.
		createServiceAlarmHandler();
	}
	
	/**
	 * Reply 0x0009 (to 0x0008): one byte with the rear type in bits 0-2 and the LED level in bits
	 * 3-4. For example 0x1A gives LED (0x1A >> 3) & 3 = 3 and rear index 0x1A & 7 = 2.
	 */
	private boolean _0009(MTDensiteCommand message, Map<String, MTParameter> exMap)
	{
		byte m[] = message.message;
		// Any payload length other than one byte is rejected, and nothing is updated.
		if (m.length != 1)
		{
			return false;
		}
		
		// The LED level is turned into the native value and checked against the card LED alarm
		// before the rear type is decoded.
		checkLedAlarm(this.cardLedAlarm, getLedNativeValue((message.message[0] >> 3) & 3), exMap);
		
		int curRearType = m[0] & 0x07;
		// Maps the card's rear code to the service's rear constant; the result indexes
		// ServiceConstants.IntegerParams.
		mRearType = HMP_REAR_CARD_TO_SERVICE[curRearType];
		
		exMap.put("dRearType", ServiceConstants.IntegerParams[mRearType]);

		// In record mode a rear change also changes the input format shown: without a rear, status
		// 7 ("No rear"); otherwise the stored format, which is re-sent only when it is above 0.
		if (mCardMode == 1)
		{
			if (mRearType == REAR_NO_REAR)
			{
				exMap.put("inputFormat", new MTParameter(new Integer(7), 1, true, 2));
				dispatchAlarm(logID_inputFormat, mInputFormatInfo.status[7].message);
			}
			else if (mInputFormat > 0)
			{
				exMap.put("inputFormat", new MTParameter(new Integer(mInputFormat), 1, true, 2));
				dispatchAlarm(logID_inputFormat, mInputFormatInfo.status[mInputFormat].message);
			}
		}
		
		// Re-evaluates the reference and output statuses, which depend on the rear type. This does
		// nothing until an input status has arrived.
		refreshInputStatus(exMap);
		
		return true;
	}
	
	/**
	 * Serial number reply: the four parts from DensiteByteParser are shown as first+second "-"
	 * third+fourth. A null parse returns false and reports nothing.
	 */
	private boolean _0104(byte m[], Map<String, MTParameter> exMap)
	{
		String x[] = DensiteByteParser.parseSerialNumber(m);
		if (x != null)
		{
			exMap.put("serialNumber", new MTParameter(x[0] + x[1] + "-" + x[2] + x[3], 1, true, 1));
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Thumbnail reply 0x1001. The payload is copied into a zeroed five-byte buffer, so the
	 * thumbnail class always receives five bytes: shorter payloads are padded with 0 and longer
	 * ones cut.
	 */
	private boolean _1001(byte[] m, Map<String, MTParameter> exMap)
	{
		byte[] tmp = new byte[5];
		
		for (int i = 0; i < m.length && i < tmp.length; i++)
		{
			tmp[i] = m[i];
		}
		return thClass.processMessage(0, tmp, exMap);
	}
	
	/**
	 * IP configuration reply: bytes 0-3 address, 4-7 mask, 8-11 gateway, 12-17 MAC.
	 */
	private boolean _1007(byte[] m, Map<String, MTParameter> exMap)
	{
		// A payload shorter than 18 bytes updates nothing, yet the method still returns true.
		if (m.length >= 18)
		{
			exMap.put("dIPAddress", new MTParameter(readIP(m, 0), 1, true, 1));
			exMap.put("dIPMask", new MTParameter(readIP(m, 4), 1, true, 1));
			exMap.put("dIPGateway", new MTParameter(readIP(m, 8), 1, true, 1));
			exMap.put("dMACAddress", new MTParameter(readMAC(m, 12), 1, true, 1));
			
		}
		
		return true;
	}
	
	/**
	 * GPI configuration reply. Byte 0 is a signed GPI index: 0..5 carries the whole message for
	 * one GPI, and a negative value means the message holds all six GPIs.
	 */
	private boolean _1013(byte m[], Map<String, MTParameter> exMap)
	{
		showMessage("0x1013 GPI_IO_CONFIG", m);
		// An empty payload is rejected before byte 0 is read.
		if (m.length < 1)
		{
			return false;
		}
		// m[0] is a signed byte, so 0x80..0xFF arrive here as negative values and take the all-GPI
		// branch.
		int gpiIdx = m[0];
		
		if (gpiIdx > -1)
		{
			// Indexes 6..127 are rejected, because only six GPIs are stored.
			if (gpiIdx >= mGPIConfigBytes.length)
			{
				return false;
			}
			// The single-GPI message is stored whole; its byte 0 is the GPI index that processGPI
			// and updateGPIRootNode read.
			mGPIConfigBytes[gpiIdx] = m;
			processGPI(gpiIdx, exMap);
		}
		else
		{
			// negative index: the message holds the configuration of all GPIs
			if (m.length < 1 + 6 * 5)
			{
				// The all-GPI form needs byte 0 plus six blocks of five bytes, 31 bytes in all.
				return false;
			}
			int idxStart = 1;
			for (int i = 0; i < 6; i++)
			{
				// Each block is rebuilt into the single-GPI layout with the index in byte 0, so
				// processGPI reads both forms the same way. For example GPI 2 is taken from bytes
				// 11..15.
				mGPIConfigBytes[i] = new byte[6];
				System.arraycopy(m, idxStart, mGPIConfigBytes[i], 1, 5);
				mGPIConfigBytes[i][0] = (byte) i;
				processGPI(i, exMap);
				idxStart += 5;
			}
		}
		
		return true;
	}
	
	/**
	 * CPU status reply. The whole payload is published when it has at least 12 bytes; from version
	 * 400, bytes 12 and 13 are the low memory and out of memory flags, where 1 raises the alarm.
	 */
	private boolean _1028(byte[] m, Map<String, MTParameter> exMap)
	{
		if (m.length >= 12)
		{
			exMap.put("dCpMsg", new MTParameter(m, 1, true, 1));
		}
		if (mServiceVersion >= 400 && m.length >= 14)
		{
			mLowMemStatus = m[12];
			dispatchAlarm(mLogIDLowMem, mLowMemStatus == 1 ? 1 : 0);
			exMap.put("lowmem", new MTParameter(new Integer(mLowMemStatus), 1, true, 1));
			mOutOfMemStatus = m[13];
			dispatchAlarm(mLogIDOutOfMem, mOutOfMemStatus == 1 ? 1 : 0);
		}
		return true;
	}
	
	/**
	 * Ethernet link status. The byte goes through checkRange with bounds 0 and 4, the indexes of
	 * dEthPortStatus2_INFO, and is published only when it changes.
	 */
	private boolean _102A(byte[] m, Map<String, MTParameter> exMap)
	{
		final int tmp = checkRange(m[0], 0, 4);
		if (this.linkStatus != tmp)
		{
			this.linkStatus = tmp;
			exMap.put("dEthPortStatus2", ServiceConstants.IntegerParams[tmp]);
		}
		
		return true;
	}
	
	/**
	 * Ethernet speed setting, also passed through checkRange with bounds 0..4. Returns false when
	 * unchanged, so the exchange map gets no entry then.
	 */
	private boolean _104E(byte[] m, Map<String, MTParameter> exMap)
	{
		final int tmp = checkRange(m[0], 0, 4);
		if (this.speed != tmp)
		{
			this.speed = tmp;
			exMap.put("dEthSpeed", ServiceConstants.IntegerParams[this.speed]);
			return true;
		}
		return false;
	}
	
	/**
	 * Hardware configuration: the raw payload is published when it has at least 14 bytes,
	 * otherwise nothing.
	 */
	private boolean _1051(byte[] m, Map<String, MTParameter> exMap)
	{
		if (m.length >= 14)
		{
			exMap.put("dHardConfig", new MTParameter(m, 1, true, 1));
		}
		return true;
	}
	
	/**
	 * Converts the meter configuration of firmware before version 400 (a bit mask of enabled
	 * channels in byte 0, a second byte in byte 1) into the five-byte form: up to four channel
	 * numbers with bit 7 set, then byte 1. For example 0x05 gives {0x80, 0x82, 0, 0, m[1]}.
	 */
	private byte[] _10A1_converter(byte[] m)
	{
		byte[] tmpData = new byte[5];
		byte b0 = m[0];
		
		if (mServiceVersion < 300)
		{
			// Below service version 300 only channels 0..3 can be enabled, so the upper bits are
			// cleared.
			b0 = (byte) (b0 & 0x0F);
		}
		
		// pos becomes (byte) 0x80, that is -128, after seven shifts. Both operands are
		// sign-extended, so b0 & pos still tests bit 7 alone.
		byte pos = 0x01; //bit 0
		int idx = 0; //index incremented each time a set bit is found
		
		for (int i = 0; i < 8; i++)
		{
			if ((b0 & pos) != 0)
			{
				if (idx < 4)
				{
					// channel number with the high bit set
					tmpData[idx] = (byte) i;
					// Keeps the channel number in the low nibble and then sets bit 7, which
					// convertAlmConfigData reads as "enabled".
					tmpData[idx] = (byte) (tmpData[idx] & 0x0F);
					
					tmpData[idx] = (byte) (tmpData[idx] | 0x80);
					idx++;
				}
				else
				{
					// Only four meters exist; a fifth set bit is logged and dropped.
					log.error("_10A1_converter - More channel activated than available ALM");
				}
			}
			pos = (byte) (pos << 1);
		}
		
		// The second byte of the old format becomes the fifth byte of the new one.
		tmpData[4] = m[1];
		return tmpData;
	}
	
	/**
	 * Meter configuration reply. From version 400 the payload is already in the five-byte form;
	 * older payloads are converted first.
	 */
	private boolean _10A1(byte[] m, Map<String, MTParameter> exMap)
	{
		byte[] tmpData = (mServiceVersion >= 400) ? m : _10A1_converter(m);
		return ralmClass.processMessage(0, tmpData, exMap);
	}
	
	
	
	/**
	 * Input status reply. It is used only in play mode (mode 0); in record mode the input format
	 * comes from 0x1185 instead.
	 */
	private boolean _1111(byte[] m, Map<String, MTParameter> exMap)
	{
		if (mCardMode == 0)
		{
			mInputStatusBytes = m;
			refreshInputStatus(exMap);
		}
		return true;
	}
	
	/**
	 * Default clip id, two bytes high first. For example 0x00 0x2A gives 42. It is published only
	 * when it changes.
	 */
	private boolean _1116(byte[] m, Map<String, MTParameter> exMap)
	{
		final int mCurDefaultClip = (((m[0] & 0xFF) << 8) | (m[1] & 0xFF));
		if (this.mDefaultClip != mCurDefaultClip)
		{
			this.mDefaultClip = mCurDefaultClip;
			// Shown when the id is not a known clip list, which includes 65535, the value
			// setDefaultClip sends for no default.
			String title = "No default clip";
			//if there is a root node with the default clip number, then use its name
			if (mRootNodes.containsKey(new Integer(mDefaultClip)))
			{
				// Label in the same "[0042]Name" form as the default clip choices, so the panel
				// can match it.
				title = "[" + m4Digitformat.format(mDefaultClip) + "]" + mRootNodes.get(new Integer(mDefaultClip)).mName; //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			exMap.put("dDefaultClip", new MTParameter(title, 4, true, 1));
		}
		
		return true;
	}
	
	/**
	 * Frame timing reply. Byte 0 is the LUT index; a six-byte payload holds one format (byte 1)
	 * and its four timing bytes, and a longer one holds four bytes for each of the six formats
	 * starting at byte 2.
	 */
	private boolean _1119(byte[] m, Map<String, MTParameter> exMap)
	{
		final int SIZE_ONE_DELAY_MSG = 6;
		
		// Fewer than six bytes cannot hold even one format, so the message is rejected.
		if (m.length < SIZE_ONE_DELAY_MSG)
		{
			return false;
		}
		
		// A LUT index above 0 is accepted but nothing is stored.
		if (m[0] > 0)
		{
			
		}
		else
		{
			int byteIdx = 2, format = -1;
			if (m.length > SIZE_ONE_DELAY_MSG)
			{
				// The all-format form needs 2 + 6 * 4 = 26 bytes. For example format 3 is read
				// from bytes 14..17.
				if (m.length < byteIdx + 6 * 4)
				{
					return false;
				}
				// get all
				for (int i = 0; i < 6; i++)
				{
					// Every format gets the LUT byte of the message and its own index in byte 1,
					// the same layout as a single-format reply.
					mFrameTimingBytes[i][0] = m[0];
					mFrameTimingBytes[i][1] = (byte) i;
					mFrameTimingBytes[i][2] = m[byteIdx++];
					mFrameTimingBytes[i][3] = m[byteIdx++];
					mFrameTimingBytes[i][4] = m[byteIdx++];
					mFrameTimingBytes[i][5] = m[byteIdx++];
					processFSTiming(i, exMap);
				}
			}
			else
			{
				format = m[1];
				// A format byte outside 0..5 would index past the six stored formats, so the
				// message is rejected.
				if (format < 0 || format >= mFrameTimingBytes.length)
				{
					return false;
				}
				mFrameTimingBytes[format][0] = m[0];
				mFrameTimingBytes[format][1] = m[1];
				mFrameTimingBytes[format][2] = m[2];
				mFrameTimingBytes[format][3] = m[3];
				mFrameTimingBytes[format][4] = m[4];
				mFrameTimingBytes[format][5] = m[5];
				processFSTiming(format, exMap);
			}
		}
		
		return true;
	}
	
	/**
	 * Decodes the stored timing bytes of one format into panel values and publishes them only when
	 * one of them changed.
	 */
	private void processFSTiming(int format, Map<String, MTParameter> map)
	{
		try
		{
			if (format < 0 || format >= 6)
			{
				return;
			}
			
			boolean isChanged = false;
			
			// The vertical value is shifted by the absolute table minimum so that the panel value
			// is not negative. With a minimum of -10, a card value of 3 becomes 13.
			// setFrameTimingVert subtracts the same amount.
			int vert = DensiteByteParser.get2BytesVal(mFrameTimingBytes[format][2], mFrameTimingBytes[format][3]) + Math.abs(VERT_FRAMEDELAY_MINMAX[format][0]);
			if (vert != fsVertDelay[format])
			{
				this.fsVertDelay[format] = vert;
				isChanged = true;
			}
			// The horizontal value is used as is, without an offset.
			int horiz = DensiteByteParser.get2BytesVal(mFrameTimingBytes[format][4], mFrameTimingBytes[format][5]);
			if (horiz != fsHorizDelay[format])
			{
				this.fsHorizDelay[format] = horiz;
				isChanged = true;
			}
			
			if (isChanged)
			{
				// Only the current output format's values are published; changes for other formats
				// are kept until processOutFormat switches to them.
				updateFSTimingVal(map);
			}
		}
		catch (Exception e)
		{
			// Exceptions from the byte parser or the tables are logged so that one bad message
			// does not stop message handling.
			log.error("processFSTiming - ", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Points the frame timing sliders at the ranges of the current output format. It changes the
	 * MTSliderInfo objects held in parameters in place and re-puts them so the panel reloads them.
	 */
	private void updateFSTimingINFO(Map<String, MTParameter> exMap)
	{
		// With an unknown format the previous ranges stay.
		if (mOutFormat < 0 || mOutFormat >= 6)
		{
			return;
		}
		
		MTParameter p;
		MTSliderInfo slInfo;
		p = parameters.get("vVOutTiming0_INFO");
		if (p != null && p.getValue() != null)
		{
			slInfo = (MTSliderInfo) p.getValue();
			slInfo.min = VERT_FRAMEDELAY_MINMAX[mOutFormat][0];
			slInfo.max = VERT_FRAMEDELAY_MINMAX[mOutFormat][1];
			exMap.put("vVOutTiming0_INFO", p);
		}
		
		p = parameters.get("vHOutTiming0_INFO");
		if (p != null && p.getValue() != null)
		{
			slInfo = (MTSliderInfo) p.getValue();
			slInfo.min = HORI_FRAMEDELAY_MINMAX[mOutFormat][0];
			slInfo.max = HORI_FRAMEDELAY_MINMAX[mOutFormat][1];
			exMap.put("vHOutTiming0_INFO", p);
		}
	}
	
	/**
	 * Publishes the frame timing of the current output format, but only once both of its values
	 * have been read (neither is -1).
	 */
	private void updateFSTimingVal(Map<String, MTParameter> exMap)
	{
		log.debug("updateFSTimingVal - mOutFormat=" + mOutFormat); //$NON-NLS-1$
		if (mOutFormat < 0 || mOutFormat >= 6)
		{
			return;
		}
		
		if (fsVertDelay[mOutFormat] != -1 && fsHorizDelay[mOutFormat] != -1)
		{
			exMap.put("vVOutTiming0", new MTParameter(new Integer(fsVertDelay[mOutFormat]), 1, true, 1));
			exMap.put("vHOutTiming0", new MTParameter(new Integer(fsHorizDelay[mOutFormat]), 1, true, 1));
		}
	}
	
    /**
     * Class NodeCompaparator to compare instance of RootNode
     */
    private class NodeComparator implements Comparator<RootNode> {
        /**
         * Orders clip lists by name with String.compareTo, which is case-sensitive: "Zeta" sorts
         * before "alpha".
         */
        public int compare(RootNode first, RootNode second) {
            return first.mName.compareTo(second.mName);
        }
    }

    /**
     * Alarm configuration reply: byte 0 is the alarm index and byte 1 its value. The message is
     * kept per index, and setLedLevel later reuses its byte 2. Afterwards every alarm is
     * re-dispatched from the cached state.
     */
    private boolean _111C(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        // pMsg[0] must be 0..4, the size of mAlarmBytes.
        mAlarmBytes[pMsg[0]] = pMsg;
        // alarmCommandList is shared, so it is emptied before this message's commands are
        // collected.
        alarmCommandList.clear();
        int val = pMsg[1];

        DensiteGPISupportedAlarm alarm = null;

        switch (pMsg[0]) {
            case NO_REFERENCE:
                alarm = mLogIDRefPres;
                break;
            case REF_MISMATCH:
                alarm = mLogIDRefMismatch;
                break;
            case NO_INPUT:
                alarm = mLogIDInputLoss;
                break;
            case LOW_MEMORY:
                alarm = mLogIDLowMem;
                break;
            case OUT_OF_MEM:
                alarm = mLogIDOutOfMem;
                break;
            default:
                break;

        }

        if (alarm != null) {
            // checkAlarmConfig compares the card's value with the alarm's configuration and adds
            // any command needed to alarmCommandList.
            checkAlarmConfig(alarm, val, alarmCommandList);
        }

        // The commands go to the proxy only once all initial data is ready. The state table is
        // cleared after notifying so that they are not sent twice.
        if (allDataReady && alarmCommandList.size() > 0) {

            synchronized (ServiceStateTable) {
                ServiceAlarmHandler.addServiceAlarmCommandToMap(alarmCommandList, ServiceStateTable);
            }

            notifyProxyListeners();
            ServiceStateTable.clear();
        }

        int gsmStatus = -1;

        // In play mode the reference presence alarm is raised for status 19 or 20 (no lock, no
        // rear), and the mismatch alarm takes input status byte 4.
        if (mCardMode == 0) {
            gsmStatus = mRefInputFormat >= 19 ? 1 : 0;
            dispatchAlarm(mLogIDRefPres, gsmStatus);

            if (mInputStatusBytes != null) {
                dispatchAlarm(mLogIDRefMismatch, mInputStatusBytes[4]);
            }
        } else {
            // In record mode the reference alarms do not apply and get -1.
            gsmStatus = -1;
            dispatchAlarm(mLogIDRefPres, gsmStatus);
            dispatchAlarm(mLogIDRefMismatch, gsmStatus);
        }

        // The input, memory, audio group and metadata alarms exist only from version 400. In
        // record mode they are raised from the cached flags (1 on the memory flags; not 1 on the
        // presence flags). In play mode they get -1.
        if (mServiceVersion >= 400)
        {
            if (mCardMode == 1) {
                gsmStatus = mInputFormat != 6 ? 0 : 1;
                dispatchAlarm(mLogIDInputLoss, gsmStatus);

                gsmStatus = mLowMemStatus == 1 ? 1 : 0;
                dispatchAlarm(mLogIDLowMem, gsmStatus);

                gsmStatus = mOutOfMemStatus == 1 ? 1 : 0;
                dispatchAlarm(mLogIDOutOfMem, gsmStatus);

                for (int i = 0; i < 4; i++) {
                    // Group status 1 means present, so it gives alarm value 0; anything else
                    // raises the alarm.
                    gsmStatus = mAudioInputGroupStatus[i] == 1 ? 0 : 1;
                    dispatchAlarm(logID_AudGrp[i], gsmStatus);
                }

                gsmStatus = mAFDPres == 1 ? 0 : 1;
                dispatchAlarm(logID_afd, gsmStatus);

                gsmStatus = mDolbyMetaPres == 1 ? 0 : 1;
                dispatchAlarm(logID_dolby, gsmStatus);

                gsmStatus = mCCPres == 1 ? 0 : 1;
                dispatchAlarm(logID_cc, gsmStatus);

                gsmStatus = mTCPres == 1 ? 0 : 1;
                dispatchAlarm(logID_tc, gsmStatus);

                gsmStatus = mNDPres == 1 ? 0 : 1;
                dispatchAlarm(logID_nd, gsmStatus);
            } else {
                gsmStatus = -1;
                dispatchAlarm(mLogIDInputLoss, gsmStatus);
                dispatchAlarm(mLogIDLowMem, gsmStatus);
                dispatchAlarm(mLogIDOutOfMem, gsmStatus);

                for (int i = 0; i < 4; i++) {
                    dispatchAlarm(logID_AudGrp[i], gsmStatus);
                }

                dispatchAlarm(logID_afd, gsmStatus);
                dispatchAlarm(logID_dolby, gsmStatus);
                dispatchAlarm(logID_cc, gsmStatus);
                dispatchAlarm(logID_tc, gsmStatus);
                dispatchAlarm(logID_nd, gsmStatus);
            }

        }

        return true;
    }

    /**
     * Playback status reply. The payload is kept for later re-processing (for example after the
     * clip lists load in _1132) and decoded now.
     */
    private boolean _111F(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap)
    {
        mPlayBackBytes = pMsg;
        return processPlayBackBytes(pExchangeParamMap);
    }

    /**
     * Reference source, passed through checkRange with bounds 0..3. Returns false when unchanged.
     */
    private boolean _1125(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        int curRefSource = checkRange(pMsg[0], 0, 3);
        if (mRefSource != curRefSource) {
            mRefSource = curRefSource;
            pExchangeParamMap.put("avRefOrigin", ServiceConstants.IntegerParams[curRefSource]);
            return true;
        }
        return false;
    }

    /**
     * URS format (0..2). Choice 2 of avRefOrigin_INFO is active only when the URS format is not 0.
     */
    private boolean _1128(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        ursFormat_val = checkRange(pMsg[0], 0, 2);
        pExchangeParamMap.put("dUrsType", ServiceConstants.IntegerParams[ursFormat_val]);

        // avRefOrigin_INFO must already be in parameters (getParamInfos puts it there). Its choice
        // object is changed in place and re-sent.
        MTParameter refOriginParam = parameters.get("avRefOrigin_INFO");

        MTChoiceInfo chInfo = (MTChoiceInfo) refOriginParam.getValue();
        chInfo.choices[2].active = ursFormat_val != 0;

        pExchangeParamMap.put("avRefOrigin_INFO", refOriginParam);
        return true;
    }

    /**
     * Store ClipList information from the media query
     *
     * @param pMsg             message bytes: sequence number followed by a chunk of data
     * @param pExchangeParamMap List of parameters update on the interface
     * @return always false
     */
    private boolean _1131(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        // Media query chunk: bytes 0-1 are the sequence number (high first), and the rest is
        // appended. Returns false because nothing is published until 0x1132.
        mMediaQuerySequence = (pMsg[0] & 0xFF) << 8 | pMsg[1] & 0xFF;

        if (mMediaQueryBytes == null) {
            mMediaQueryBytes = new Vector<Byte>();
        }

        for (int i = 2; i < pMsg.length; i++) {
            mMediaQueryBytes.add(new Byte(pMsg[i]));
        }

        return false;
    }

    /**
     * Media query completion: bytes 0-1 are the number of chunks sent. The data is parsed only
     * when the last chunk's sequence plus one equals that count; for example three chunks have
     * sequences 0, 1, 2 and count 3.
     */
    private boolean _1132(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        List<MTDensiteCommand> cmdList = new ArrayList<MTDensiteCommand>();

        int numberOfMsgs = (pMsg[0] & 0xFF) << 8 | pMsg[1] & 0xFF;
        // 1 when the count matches the last chunk, 0 otherwise.
        int status = mMediaQuerySequence + 1 == numberOfMsgs ? 1 : 0;

        // A count of 0 while the sequence is still the 0 set by getMediaQuery starts the clip list
        // manager's retrieval with no clip list added here.
        if (numberOfMsgs == 0 && mMediaQuerySequence == 0) {
            // Starting to request all the clip list

            clipListManager.startRetrieveClipListInfo();

        } else if (status == 1) {

            byte[] mediaInfoByte = new byte[mMediaQueryBytes.size()];
            for (int i = 0; i < mMediaQueryBytes.size(); i++) {
                mediaInfoByte[i] = mMediaQueryBytes.get(i).byteValue();
            }

            // Decoded with the platform default charset. Entries are separated by NUL bytes, and
            // each is a name followed by a four-digit id.
            String parentInfoString = new String(mediaInfoByte);
            // The pattern is a backslash followed by NUL, a regex that matches the NUL character.
            // String.split drops trailing empty strings.
            String[] param = parentInfoString.split("\\\0");
            RootNode[] parentArray = new RootNode[param.length];

            for (int i = 0; i < param.length; i++) {
                String name = "No Name";
                String idStr = "0000";

                // The name is all but the last four characters. "Promo0042" gives "Promo"; an
                // entry of exactly four characters keeps "No Name".
                if (param[i].length() > 4) {

                    name = param[i].substring(0, param[i].length() - 4);
                }

                // The last four characters are the id. An entry shorter than four keeps "0000",
                // that is id 0.
                if (param[i].length() >= 4) {
                    idStr = param[i].substring(param[i].length() - 4, param[i].length());
                }

                // Non-digit id characters make Integer.parseInt throw NumberFormatException, which
                // is not caught in this method.
                int id = Integer.parseInt(idStr);
                parentArray[i] = new RootNode(name, id);

                // Create the commands to get all the clip information
                if (mServiceVersion >= 400) {
                    // From version 400 the clip list manager collects the lists and requests their
                    // info itself; older firmware gets one GET_CLIPINFO command per list, built
                    // here.
                    clipListManager.addClipList(id, name);
                } else {
                    // Takes bytes 2 and 3 of DensiteByteParser.intToByteArray(id) as the id field
                    // of the command.
                    cmdList.add(createCommand(new byte[]{GET_CLIPINFO_BYTE[0], GET_CLIPINFO_BYTE[1],
                            DensiteByteParser.intToByteArray(id)[2], DensiteByteParser.intToByteArray(id)[3]}, 10));

                }
            }

            if (mServiceVersion >= 400) {
                clipListManager.startRetrieveClipListInfo();
            } else {
                for (int i = 0; i < cmdList.size(); i++) {
                    MTDensiteCommand cmd = cmdList.get(i);
                    setCommand(cmd, cmd.toString());
                }
            }

            // sort before mapping
            Arrays.sort(parentArray, new NodeComparator());

            // The root nodes are replaced as a whole. Null slots are skipped.
            mRootNodes.clear();
            for (int i = 0; i < parentArray.length; i++) {
                if (parentArray[i] != null) {
                    mRootNodes.put(new Integer(parentArray[i].mID), parentArray[i]);
                }
            }

            // Only firmware before version 400 publishes the raw root node map; later ones publish
            // through the clip list info path.
            if (mServiceVersion < 400) {
                pExchangeParamMap.put("dMediaQuery", new MTParameter(mRootNodes, 1, true, 1));
            }

            // Now that names are known, the GPI clip choices and the default clip choices are
            // rebuilt, and the stored GPI and playback messages are decoded again so that names
            // appear in their status.
            for (int i = 0; i < 6; i++) {
                updateGPIRootNode(i, pExchangeParamMap);
            }

            updateDefaultRootNode(pExchangeParamMap);

            for (int i = 0; i < 6; i++) {
                processGPI(i, pExchangeParamMap);
            }

            processPlayBackBytes(pExchangeParamMap);

            // Cleared but not set to null, so processGPI and updateGPIRootNode now treat the media
            // query as done.
            mMediaQueryBytes.clear();
            return true;
        }
        return false;
    }

    /**
     * Builds the default clip choice list from the root nodes as "[0042]Name". From version 510 a
     * leading "No default clip" choice shifts every clip list to the next index.
     */
    private void updateDefaultRootNode(Map<String, MTParameter> map) {
        MTChoiceInfo info;
        MTChoice noDefaultChoice = null;
        int nbChoices = mRootNodes.size();

        if (mServiceVersion >= 510) {
            // add a choice for no default clip
            nbChoices++;
            noDefaultChoice = new MTChoice("No default clip", null, true);
        }

        info = new MTChoiceInfo();
        info.name = "Default clip";
        info.choices = new MTChoice[nbChoices];

        Iterator<Integer> it = mRootNodes.keySet().iterator();
        int idxChoice = 0;
        if (noDefaultChoice != null) {
            info.choices[idxChoice++] = noDefaultChoice;
        }
        while (it.hasNext()) {
            RootNode clip = mRootNodes.get(it.next());
            info.choices[idxChoice] = new MTChoice("[" + m4Digitformat.format(clip.mID) + "]" + clip.mName, null, true);
            idxChoice++;
        }

        // The selected title is re-sent only when the current default id is a known clip list;
        // otherwise the panel keeps its previous title.
        map.put("dDefaultClip_INFO", new MTParameter(info, 22, true, 2));

        if (mRootNodes.containsKey(new Integer(mDefaultClip))) { // avoid
            // NullPointerException
            String title = "[" + m4Digitformat.format(mDefaultClip) + "]" + mRootNodes.get(new Integer(mDefaultClip)).mName;
            map.put("dDefaultClip", new MTParameter(title, 4, true, 1));
        }

    }

    /**
     * Builds the serial protocol choices from PROTOCOL_CHOICES and selects index 0 until the card
     * reports its protocol.
     */
    private void initProtocolSelectionModel(Map<String, MTParameter> exchangeParamMap) {
        MTChoiceInfo info = new MTChoiceInfo("Protocol");
        info.choices = new MTChoice[PROTOCOL_CHOICES.length];

        for (int i = 0; i < PROTOCOL_CHOICES.length; i++) {
            info.choices[i] = new MTChoice(PROTOCOL_CHOICES[i], null, true);
        }
        exchangeParamMap.put("dProtocolSelect", new MTParameter(0, true, 2));
        exchangeParamMap.put("dProtocolSelect_INFO", new MTParameter(info, 22, true, 1));
    }

    /**
     * Sends the chosen protocol after validateProtocol. A null name or value does nothing.
     */
    private void updateProtocolSelection(String pParamName, Object pParamValue) {
        if ((pParamName != null) && (pParamValue != null)) {
            setSerialProtocol(pParamName, validateProtocol((Integer) pParamValue));
        }
    }

    /**
     * Asks the card for its serial protocol (opcode 0x11A7). The reply 0x11A8 is handled in _11A8.
     */
    private void getSerialProtocol(String pParamName) {
        byte[] msg = new byte[2];
        msg[0] = GET_SERIAL_PROTOCOL_BYTE[0];
        msg[1] = GET_SERIAL_PROTOCOL_BYTE[1];

        if (log.isDebugEnabled()) {
            log.debug("Getting SERIAL_PROTOCOL!");
        }
        setCommand(0x11A7, msg, pParamName, true);
    }

    /**
     * Sends the serial protocol as one byte after the opcode bytes (opcode 0x11A9).
     */
    private void setSerialProtocol(String pParamName, int pProtocol) {
        byte[] msg = new byte[3];
        msg[0] = SET_SERIAL_PROTOCOL_BYTE[0];
        msg[1] = SET_SERIAL_PROTOCOL_BYTE[1];
        msg[2] = (byte) pProtocol;

        if (log.isDebugEnabled()) {
            log.debug("Getting SERIAL_PROTOCOL!");
        }
        setCommand(0x11A9, msg, pParamName, false);
    }

    /**
     * Protocol indexes outside PROTOCOL_CHOICES are logged and replaced by 0. For example, with
     * three choices, 7 becomes 0.
     */
    private int validateProtocol(int pProtocol) {
        int actual = 0;

        if (pProtocol < 0 || pProtocol >= PROTOCOL_CHOICES.length) {
            log.warn("Unknown protocol value '" + pProtocol + "'");
        } else {
            actual = pProtocol;
        }

        return actual;
    }

    /**
     * Serial protocol reply. The byte is read unsigned, so 0xFF is 255 and is replaced by 0 in
     * validateProtocol.
     */
    private boolean _11A8(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        if (log.isDebugEnabled()) {
            log.debug("Processing '0x11A8' (SERIAL_PROTOCOL) message!");
        }

        int protocol = validateProtocol(pMsg[0] & 0xff);
        pExchangeParamMap.put("dProtocolSelect", new MTParameter(protocol));
        return true;
    }

    /**
     * Host name reply: the bytes before the first NUL. {'a','b',0,'x'} gives "ab", and a first
     * byte of 0 gives "N/A".
     */
    private boolean _1141(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        int lstIndex = -1;
        for (int i = 0; i < pMsg.length; i++) {
            if (pMsg[i] == 0) {
                break;
            } else {
                lstIndex = i;
            }
        }

        String hostName = "N/A";
        if (lstIndex != -1) {
            hostName = new String(pMsg, 0, lstIndex + 1);
        }
        pExchangeParamMap.put("dHostName", new MTParameter(hostName, 1, true, 1));
        return true;
    }

    /**
     * Clip info chunk: bytes 0-1 are the sequence, and the rest is appended until 0x1147.
     */
    private boolean _1146(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        mParentInfoSequence = (pMsg[0] & 0xFF) << 8 | pMsg[1] & 0xFF;

        if (mParentInfoBytes == null) {
            mParentInfoBytes = new Vector<Byte>();
        }

        for (int i = 2; i < pMsg.length; i++) {
            mParentInfoBytes.add(new Byte(pMsg[i]));
        }
        return false;
    }

    /**
     * Clip info completion. When the count matches, the bytes are parsed as properties keyed by
     * their CLIP_ID.
     */
    private boolean _1147(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        int numberOfMsgs = (pMsg[0] & 0xFF) << 8 | pMsg[1] & 0xFF;
        int status = mParentInfoSequence + 1 == numberOfMsgs ? 1 : 0;

        // Fails if the list was never created, and returns false when it is empty.
        if (mParentInfoBytes.size() == 0) {
            log.warn("_1147 - Received CLIP_INFO_COMPLETED, but no data present");
            return false;
        }

        if (status == 1) {
            try {

                // NUL bytes become line breaks, so each NUL-terminated "KEY=value" is one
                // property.
                Properties clipProp = convertByteVectorToProperties(mParentInfoBytes);
                {

                    String strClipUid = clipProp.getProperty("CLIP_ID");
                    // A missing CLIP_ID makes Integer.valueOf(null) throw NumberFormatException,
                    // which is caught below; the bytes are still cleared.
                    Integer uid = Integer.valueOf(strClipUid);

                    if (mServiceVersion >= 400) {
                        // From version 400 the clip list manager stores the clip; once every
                        // requested clip is loaded, its maps replace the local ones and the clip
                        // names are published.
                        clipListManager.clipFinishedLoaded(uid, clipProp);

                        if (clipListManager.isLoadingClipInfoDone()) {
                            mClipInformationMap = clipListManager.getClipMap();
                            mClipNameTable = clipListManager.getClipNameMap();

                            pExchangeParamMap.put("clipNameInfo", new MTParameter(mClipNameTable, 12, true, 2));
                        }

                    } else {
                        mClipInformationMap.put(uid, clipProp);
                    }

                    pExchangeParamMap.put("dClipInf_", new MTParameter(mClipInformationMap, 12, true, 1));
                }
            } catch (Exception ie) {
                log.error("_1147 - Error loading properties for clip ", ie);
            }
            // Clearing lets the next clip's chunks start empty.
            mParentInfoBytes.clear();
            return true;
        }
        return false;
    }

    /**
     * Audio source per channel: card byte -1 (0xFF) is disabled and becomes panel 0; any other
     * source s becomes s + 1, for example 3 becomes 4. The raw bytes are kept for setChannel.
     */
    private boolean _1149(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        mAudioSrcSelByte = pMsg;
        int tmp;
        // The payload is indexed against a 16-entry array, so at most 16 channels fit.
        for (int i = 0; i < mAudioSrcSelByte.length; i++) {
            tmp = pMsg[i];
            if (pMsg[i] == -1) {
                tmp = 0;
            } else {
                tmp += 1;
            }

            if (mAudioSrcSelInt[i] != tmp) {
                mAudioSrcSelInt[i] = tmp;
                pExchangeParamMap.put("aBusSelSrcACH-" + i, ServiceConstants.IntegerParams[tmp]);
            }
        }
        return true;
    }

    /**
     * Audio group enables: bit 0 of each of the first mAudioGroupNum bytes, reported per group
     * only when it changes.
     */
    private boolean _114C(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        int tmp;
        for (int i = 0; i < mAudioGroupNum; i++) {
            tmp = pMsg[i] & 0x01;
            if (grpMute[i] != tmp) {
                grpMute[i] = tmp;
                pExchangeParamMap.put("aGrpEnable-" + i, new MTParameter(new Boolean(tmp != 0), 1, true, 1));
            }
        }
        return true;
    }

    /**
     * Card option bits: bit 0 audio, bit 1 Fill & Key, bit 2 record, bit 3 3D. Each is stored as 0
     * or 1 and published.
     */
    private boolean _1154(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        if (audOption != pMsg[0] >> 0) {
            audOption = (pMsg[0] >> 0) & 0x01;
            pExchangeParamMap.put("dAudOptionStatus", new MTParameter(new Integer(audOption), 1, true, 1));
        }

        if (fillkeyOption != pMsg[0] >> 1) {
            fillkeyOption = (pMsg[0] >> 1) & 0x01;
            pExchangeParamMap.put("dFillKeyOptionStatus", new MTParameter(new Integer(fillkeyOption), 1, true, 1));
            // The Fill & Key option decides whether the key timing sliders may be enabled, so the
            // timings are re-checked.
            checkTimingsEnable(pExchangeParamMap);
        }

        if (mRecordOption != pMsg[0] >> 2) {
            mRecordOption = (pMsg[0] >> 2) & 0x01;
            pExchangeParamMap.put("dRecOptionStatus", new MTParameter(new Integer(mRecordOption), 1, true, 1));
        }

        // The 3D bit is read only for firmware majors 5 and up (other than 9), where
        // isVersionSupport3D is true.
        if (isVersionSupport3D) {
            if (m3DOption != pMsg[0] >> 3) {
                m3DOption = (pMsg[0] >> 3) & 0x01;
                pExchangeParamMap.put("d3DOptionStatus", new MTParameter(new Integer(m3DOption), 1, true, 1));

            }
        }

        return true;
    }

    /**
     * AFD line reply (old format): byte 0 is skipped, and bytes 1..6 are one line per resolution.
     */
    private boolean _1157(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        int byteIdx = 0;
        for (int i = 0; i < 6; i++) {
            byteIdx++;
            mAFDLineInsert[i] = pMsg[byteIdx];
            if (mAFDVidResSel == i) {
                pExchangeParamMap.put("afdLine-", new MTParameter(new Integer(mAFDLineInsert[i] - AFD_LINE_RANGE[i].mMin), 1, true, 1));
            }
        }
        return true;
    }

    /**
     * Key offset reply: byte 0 is the format, and bytes 1-2 vertical and 3-4 horizontal offset.
     */
    private boolean _1159(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        // 0xFF applies the offsets to every format
        int format = pMsg[0] & 0xff;
        // A format must be 0..5 to index the six stored formats; 255 (0xFF) applies the same
        // offsets to all six.
        if (format < 255) {
            mKeyOffsetOutBytes[format][0] = pMsg[1];
            mKeyOffsetOutBytes[format][1] = pMsg[2];
            mKeyOffsetOutBytes[format][2] = pMsg[3];
            mKeyOffsetOutBytes[format][3] = pMsg[4];
            processKeyTiming(format, pExchangeParamMap);
        } else if (format == 255) {
            for (int i = 0; i < 6; i++) {
                mKeyOffsetOutBytes[i][0] = pMsg[1];
                mKeyOffsetOutBytes[i][1] = pMsg[2];
                mKeyOffsetOutBytes[i][2] = pMsg[3];
                mKeyOffsetOutBytes[i][3] = pMsg[4];
                processKeyTiming(i, pExchangeParamMap);
            }
        }

        return true;
    }

    /**
     * Decodes one format's key offset into panel values, shifting the vertical one by the absolute
     * table minimum as the frame timing does, and publishes only when something changed.
     */
    private void processKeyTiming(int format, Map<String, MTParameter> map) {
        try {
            boolean isChanged = false;

            int vert = DensiteByteParser.get2BytesVal(mKeyOffsetOutBytes[format][0], mKeyOffsetOutBytes[format][1]) + Math.abs(VERT_KEYOFFSET_MINMAX[format][0]);

            if (vert != keyVertDelay[format]) {
                keyVertDelay[format] = vert;
                isChanged = true;
            }

            int horiz = DensiteByteParser.get2BytesVal(mKeyOffsetOutBytes[format][2], mKeyOffsetOutBytes[format][3]);
            if (horiz != keyHorizDelay[format]) {
                keyHorizDelay[format] = horiz;
                isChanged = true;
            }

            if (isChanged) {
                updateKeyTimingVal(map);
            }
        } catch (Exception e) {
            log.error("processFSTiming - ", e);
        }
    }

    /**
     * Points the key offset sliders at the current output format's ranges, changing the stored
     * slider infos in place.
     */
    private void updateKeyTimingINFO( Map<String, MTParameter> exMap )
    {
        if ( mOutFormat < 0 || mOutFormat >= 6 )
        {
            // Don't modify the limits if we don't know the format
            return;
        }

        MTParameter p = parameters.get( "vVKeyTiming_INFO" );
        if ( p != null && p.getValue() != null )
        {
            MTSliderInfo slInfo = (MTSliderInfo) p.getValue();
            slInfo.min = VERT_KEYOFFSET_MINMAX[ mOutFormat ][ 0 ];
            slInfo.max = VERT_KEYOFFSET_MINMAX[ mOutFormat ][ 1 ];

            exMap.put( "vVKeyTiming_INFO", p );
        }

        p = parameters.get( "vHKeyTiming_INFO" );
        if ( p != null && p.getValue() != null )
        {
            MTSliderInfo slInfo = (MTSliderInfo) p.getValue();
            slInfo.min = HORI_KEYOFFSET_MINMAX[ mOutFormat ][ 0 ];
            slInfo.max = HORI_KEYOFFSET_MINMAX[ mOutFormat ][ 1 ];

            exMap.put( "vHKeyTiming_INFO", p );
        }
    }

    /**
     * Publishes the key offsets of the current output format once both are known.
     */
    private void updateKeyTimingVal( Map<String, MTParameter> exMap )
    {
        if ( mOutFormat < 0 || mOutFormat >= 6 )
        {
            // Don't modify the values if we don't know the format
            return;
        }

        // Check if we have the key timing
        if ( keyVertDelay[ mOutFormat ] == -1 || keyHorizDelay[ mOutFormat ] == - 1 )
        {
            return;
        }

        exMap.put( "vVKeyTiming", new MTParameter( new Integer( keyVertDelay[ mOutFormat ] ), 1, true, 1  ) );
        exMap.put( "vHKeyTiming", new MTParameter( new Integer( keyHorizDelay[ mOutFormat ] ), 1, true, 1  ) );
    }

    /**
     * Accumulate a chunk of the video property list bytes
     */
    private boolean _115C(
            byte[] payload
            , Map<String, MTParameter> exMap
    )
    {
        // Video info chunk: bytes 0-1 are the sequence, and the rest is appended until 0x115D.
        mVideoInfoSequence = ( (payload[ 0 ] & 0xFF) << 8 ) | (payload[ 1 ] & 0xFF);
        if ( mVideoInfoBytes == null )
        {
            mVideoInfoBytes =  new Vector<Byte>();
        }

        for ( int i = 2; i < payload.length ; i++ )
        {
            mVideoInfoBytes.add( new Byte( payload[ i ] ) );
        }

        return ( false );
    }

    /**
     * Store the received video information into a Properties object
     */
    @SuppressWarnings( { "unchecked" } )
    private boolean _115D(
            byte[] payload
            , Map<String, MTParameter> exMap
    )
    {
        // Video info completion. When the count matches, the properties are stored under their
        // VIDEO_ID and the whole map is published. Returns whether the transfer was complete.
        int numberOfMsgs = ( (payload[ 0 ] & 0xFF) << 8 ) | (payload[ 1 ] & 0xFF);
        boolean status = (mVideoInfoSequence + 1 == numberOfMsgs);
        if ( status )
        {
            try
            {
                Properties videoProp = convertByteVectorToProperties( mVideoInfoBytes );

                // Add in to the map, with uid as key
                String strUid = videoProp.getProperty( "VIDEO_ID" );
                // A missing or non-numeric VIDEO_ID throws here; the exception is logged and the
                // bytes are cleared anyway.
                Integer uid = Integer.valueOf( strUid );
                mVideoInformationMap.put( uid, videoProp );
                exMap.put( "dVatInf", new MTParameter( mVideoInformationMap, 12, true, 1 ) );
                mVideoInfoBytes.clear();
            }

            catch ( Exception e )
            {
                // Print an error and continue, not critical
                log.error( "_1147 - Error loading properties for video", e );
            }

            mVideoInfoBytes.clear();
        }

        return status;
    }

    /**
     * Accumulate a chunk of the audio property list bytes
     */
    private boolean _115F(
            byte[] payload
            , Map<String, MTParameter> exMap
    )
    {
        // Audio info chunk, collected the same way as the video chunks.
        mAudioInfoSequence = ( (payload[ 0 ] & 0xFF) << 8 ) | (payload[ 1 ] & 0xFF);
        if ( mAudioInfoBytes == null )
        {
            mAudioInfoBytes =  new Vector<Byte>();
        }

        for ( int i = 2; i < payload.length ; i++ )
        {
            mAudioInfoBytes.add( new Byte( payload[ i ] ) );
        }

        return ( false );
    }

    /**
     * Store the received audio information into a Properties object
     */
    @SuppressWarnings( { "unchecked" } )
    private boolean _1160(
            byte[] payload
            , Map<String, MTParameter> exMap
    )
    {
        // Audio info completion: the properties are stored under their AUDIO_ID and the audio map
        // is published.
        int numberOfMsgs = ( (payload[ 0 ] & 0xFF) << 8 ) | (payload[ 1 ] & 0xFF);
        boolean status = (mAudioInfoSequence + 1 == numberOfMsgs);
        if ( status )
        {
            try
            {
                Properties audioProp = convertByteVectorToProperties( mAudioInfoBytes );

                // Add in to the map, with uid as key
                String strAudioUid = audioProp.getProperty( "AUDIO_ID" );
                Integer uid = Integer.valueOf( strAudioUid );
                mAudioInformationMap.put( uid, audioProp );
                exMap.put( "dAatInf", new MTParameter( mAudioInformationMap, 12, true, 1 ) );
            }

            catch ( Exception e )
            {
                // Print an error and continue, not critical
                log.error( "_1147 - Error loading properties for audio", e );
            }

            mAudioInfoBytes.clear();
        }

        return status;
    }

    /**
     * Accumulate a chunk of the clip info bytes
     */
    private boolean _1162(
            byte[] payload
            , Map<String, MTParameter> exMap
    )
    {
        // Chunk of the list of clips with audio: bytes 0-1 are the sequence, and the rest is uids.
        mVideoAudioInfoSequence = ( (payload[ 0 ] & 0xFF) << 8 ) | (payload[ 1 ] & 0xFF);
        if ( mVideoAudioInfoBytes == null )
        {
            mVideoAudioInfoBytes =  new Vector<Byte>();
        }

        for ( int i = 2; i < payload.length ; i++ )
        {
            mVideoAudioInfoBytes.add( new Byte( payload[ i ] ) );
        }

        return ( false );
    }

    @SuppressWarnings( { "unchecked" } )
    private boolean _1163(
            byte[] payload
            , Map<String, MTParameter> exMap
    )
    {
        // When complete, every two bytes form a uid, high byte first: 0x01 0x2C gives 300. An odd
        // trailing byte is ignored.
        int numberOfMsgs = ( (payload[ 0 ] & 0xFF) << 8 ) | (payload[ 1 ] & 0xFF);
        boolean status = (mVideoAudioInfoSequence + 1 == numberOfMsgs);
        if ( status )
        {
            if ( mVideoAudioInfoBytes != null )
            {
                ArrayList<Integer> mediaInfoArray = new ArrayList<Integer>( mVideoAudioInfoBytes.size() / 2 );
                // Each uid is two bytes, high byte first
                for ( int i=0; i + 1 < mVideoAudioInfoBytes.size(); i++ )
                {
                    int uid = ( mVideoAudioInfoBytes.get( i ).intValue() & 0xFF ) << 8 |
                            ( mVideoAudioInfoBytes.get( ++i ).intValue() & 0xFF ) << 0;

                    mediaInfoArray.add( new Integer( uid ) );
                }

                exMap.put( "dMediaAudioQuery", new MTParameter( mediaInfoArray, 1, true, 1 ) );
            }
        }

        return status;
    }

    /**
     * AFD insertion reply (old format): the signed byte is published as is.
     */
    private boolean _1165( byte[] payload, Map<String, MTParameter> exMap )
    {
        exMap.put( "vAfdInsertion", new MTParameter( new Integer( payload[ 0 ] ), 1, true, 1 ) );

        return true;
    }

    /**
     * Propagate the correct output2 source
     */
    private boolean _1168(
            byte[] payload
            , Map<String, MTParameter> exMap
    )
    {
        // Output 2 source: bit 0 only, published on change.
        if ( mOutput2Source != (payload[ 0 ] & 1) )
        {
            mOutput2Source = payload[ 0 ] & 1;
            exMap.put( "vOutputConfig", new MTParameter( new Integer( mOutput2Source ), 1, true, 1 ) );
        }

        return true;
    }

    /**
     * Card mode reply. It cancels the pending mode check, stores the mode (bit 0), chooses which
     * format counts as output, requests that mode's settings plus the common ones, and updates
     * which dashboard icons are enabled.
     */
    private boolean _116B(byte[] message, Map<String, MTParameter> exMap )
    {
        List<MTDensiteCommand> cmds = null;

        if ( modeTimer != null )
        {
            // The reply arrived, so the 20 s fallback query started by setCardMode is no longer
            // needed.
            modeTimer.cancel();
        }

        // Mode 0 is playback and mode 1 is record, matching the cardMode_INFO choices.
        int curMode = ( message[ 0 ] & 1 );
        log.info( "_116B - Card mode set to : " + curMode );

        mCardMode = curMode;
        exMap.put( "cardMode", new MTParameter( new Integer( mCardMode ), 1, true, 1 ) );

        // Update active format based on the current mode the HMP is sitting in
        if ( mCardMode == 0 )
        {
            // Play mode, use playmode output
            mOutFormat = mOutFormat_playmode;
        }

        else
            {
            // Record mode, use input format
            mOutFormat = mInputFormat;
        }

        // With the format still -1 nothing is published, since -1 cannot index the status list.
        if ( mOutFormat != -1 )
        {
            exMap.put( "vOutFormat", ServiceConstants.IntegerParams[mOutFormat] );

            // Log a status which has the information we just sent out
            dispatchAlarm( logID_outputFormat, mOutputFormatInfo.status[ mOutFormat ].message );
        }

        switch ( mCardMode )
        {
            case 0:
            {
                // Init play mode
                cmds = getPlaybackInitializationCommands();
            }

            break;

            case 1:
            {
                // Init record mode
                cmds = getRecordInitializationCommands();
            }

            break;

            default:
            {
                log.error( "_116B - Unknown card mode " + mCardMode );
                return( false );
            }
        }

        if ( cmds != null )
        {
            // The mode commands come first and the common ones after. isModeChanging is still true
            // while the lists are built, so the playback list re-sends the thumbnail configuration
            // and the common list leaves out GET_THUMBNAIL_CONFIG.
            cmds.addAll( getCommonInitializationCommands() );

            for ( int i = 0; i < cmds.size() ; i++ )
            {
                MTDensiteCommand cmd = cmds.get( i );
                setCommand( cmd, cmd.toString() );
            }
        }

        // Cleared only after both lists are built, because both read it.
        isModeChanging = false;

        updateDashboardIcons( exMap );

        return ( true );
    }

    /**
     * Enables the icons that apply to the current mode: memory and input in record mode,
     * reference, mismatch and output format in play mode. These infos must already be in
     * parameters.
     */
    private void updateDashboardIcons( Map<String, MTParameter> exMap )
    {
        // Set the dashboard parameters accordingly.
        MTParameter p = parameters.get( "lowmem_INFO" );
        p.setEnabled( mCardMode == 1 );
        exMap.put( "lowmem_INFO", p );

        // We need to disable the input icon is the card is playing back video
        p = parameters.get( "inputFormat_INFO" );
        p.setEnabled( mCardMode == 1 );
        exMap.put( "inputFormat_INFO", p );

        // Opposite of input icon
        p = parameters.get( "avRefPres_INFO" );
        p.setEnabled( mCardMode == 0 );
        exMap.put( "avRefPres_INFO", p );

        // Opposite of input icon
        p = parameters.get( "vRefMismatch_INFO" );
        p.setEnabled( mCardMode == 0 );
        exMap.put( "vRefMismatch_INFO", p );

        // Opposite of input icon
        p = parameters.get( "vOutFormat_INFO" );
        p.setEnabled( mCardMode == 0 );
        exMap.put( "vOutFormat_INFO", p );
    }

    // Firmware below version 400 sends an extra leading byte, which is stripped here
    private boolean _10A3( final byte[] payload )
    {
        // Meter data. Firmware below service version 400 sends an extra first byte, which is
        // stripped. Returns false because the data goes straight to the meter class.
        if ( mServiceVersion < 400 )
        {
            byte[] tmpData = new byte[ payload.length - 1 ];
            System.arraycopy( payload, 1, tmpData, 0, tmpData.length );
            ralmClass.almData( tmpData );
        }

        else
        {
            ralmClass.almData( payload );
        }

        return ( false );
    }

    /**
     * Rebuilds the clip choice of one GPI. Clip lists can be chosen only when the GPI command
     * takes a clip; otherwise a single empty, disabled choice is set.
     */
    private void updateGPIRootNode( final int idx, Map<String, MTParameter> exMap )
    {
        // A GPI whose command is still unknown is left alone once a media query exists.
        if ( mGPIConfig[ idx ][ 0 ] == -1 && mMediaQueryBytes != null )
        {
            return;
        }

        MTParameter p = parameters.get( "gpiClip-" + idx + "_INFO" );
        // Card commands 0 and 6 are the ones that cue a clip. With the version 4 table, 0 shows as
        // CUE and 6 as CUE & PLAY.
        if ( mGPIConfig[ idx ][ 0 ] == 0 || mGPIConfig[ idx ][ 0 ] == 6 )
        {
            // Enable the choices
            MTChoiceInfo info = (MTChoiceInfo)p.getValue();
            // The MTChoiceInfo stored in parameters is changed in place and then re-sent.
            info.isActive = true;
            p.setEnabled( true );

            // Update the label now
            info.choices = new MTChoice[ mRootNodes.size() ];
            Iterator<Integer> it = mRootNodes.keySet().iterator();
            int idxChoice = 0;
            while ( it.hasNext() )
            {
                RootNode clip = mRootNodes.get( it.next() );
                info.choices[ idxChoice ] = new MTChoice( '[' + m4Digitformat.format( clip.mID ) + "]" + clip.mName
                        , null, true
                );
                idxChoice++;
            }
        }

        else
        {
            // Parameter is to empty
            MTChoiceInfo info = (MTChoiceInfo)p.getValue();
            info.isActive = false;
            p.setEnabled( false );
            info.choices = new MTChoice[ 1 ];
            info.choices[ 0 ] = new MTChoice( "", null, true );
        }

        exMap.put( "gpiClip-" + idx + "_INFO", p );
    }

    private void checkMSBStatus()
    {
        // The MSB status is abnormal when the reference mismatches (1) or there is no lock.
        msbAdapter.signalStatusChanged( mRefMismatch == 1 || noLock );
    }

    /**
     * Enables the frame timing sliders only without an internal (free run) reference, and the key
     * sliders only when, in addition, the Fill & Key option is active.
     */
    private void checkTimingsEnable( Map<String, MTParameter> exMap )
    {
        // Both values must be known; otherwise the sliders stay as they are.
        if ( internalRefUsed == -1 || fillkeyOption == -1 )
        {
            // Don't enable or disable, we need both information
            return;
        }

        // Before all data is ready the change is not made; processPostInit calls this again.
        if ( !isServiceInitialized() )
        {
            // Only call if we are initialized
            return;
        }


        // Check for internal ref
        boolean enable = internalRefUsed == 0;
        changeParameterInfo( exMap, "vVOutTiming0_INFO", enable, null );
        changeParameterInfo( exMap, "vHOutTiming0_INFO", enable, null );

        enable = ( internalRefUsed == 0 && fillkeyOption == 1 );
        changeParameterInfo( exMap, "vVKeyTiming_INFO", enable, null );
        changeParameterInfo( exMap, "vHKeyTiming_INFO", enable, null );
    }

        // Find clip list structure with the right Id number

    private RootNode findClipList( final int clipID )
    {
        // Returns null for an unknown clip list id.
        return mRootNodes.get( new Integer( clipID ) );
    }

    /**
     * Ask the card for specific audio information
     */
    private void getAatInfo( String type, Object val )
    {
        // Query specific audio information only from service version 300 on
        if (mServiceVersion >= 300)
        {
            // Resets the chunk list so that the reply's chunks start a new collection.
            mAudioInfoBytes = null;

            int audioUid = ((Integer) val).intValue();
            byte[] msg = new byte[ 4 ];
            msg[ 0 ] = GET_AUDIOINFO_BYTE[0];
            msg[ 1 ] = GET_AUDIOINFO_BYTE[1];
            // Two-byte uid, high byte first; uids above 65535 lose their upper bits.
            msg[ 2 ] = (byte) ( audioUid >> 8 );
            msg[ 3 ] = (byte) audioUid;
            // 4446 is 0x115E, whose final reply getReceptionOpcode maps to 0x1160.
            setCommand( 4446, msg, "dAatInf", true );
        }
    }

    /**
     * Checksum of a 15-byte playback mode message: the signed bytes 4..14 are summed and negated
     * (XOR with all ones, then plus one). A sum of 0x23 gives -0x23, whose low byte 0xDD makes the
     * low byte of the total 0.
     */
    private int getChecksum( final byte[] msg )
    {
        int x;

        // 2's complement checksum
        x = 0;
        // The array must have at least 15 bytes. Byte 14, where the result goes, is still 0 when
        // this is called, so it adds nothing.
        for ( int i = 4 ; i < 15 ; i++ )
                {
                    x += msg[ i ];
        }

        x ^= 0xFFFFffff;
        x += 1;
        return ( x );
    }

    private boolean getControlSlot( byte[] payload, Map<String, MTParameter> exMap )
    {
        // Pseudo message 0xFFFFFFFE: byte 0 is the slot that has stream control; control is ours
        // when it equals this card's slot.
        isMySlot = payload[ 0 ] == data.slot;
        exMap.put( "dTakeStreamCtrlSlot", new MTParameter( new Integer( payload[ 0 ] ), 1, true, 1 ) );
        exMap.put( "dTakeStreamCtrl", new MTParameter( new Integer( isMySlot ? 1 : 0 ), 1, true, 1 ) );
        return ( true );
    }

    /**
     * Loading state for the load, save and factory parameters: 1 while isLoaded is true, otherwise
     * 0.
     */
    private Object getLoad_V( Object item )
    {
        Integer val;

        if ( isLoaded )
                {
            val = new Integer( 1 );
        }

        else
                {
            val = new Integer( 0 );
        }

        return ( new MTParameter( val, 1, true, 2 ) );
    }

    /**
     * Builds the metadata insertion parameters
     */
    private void getMetaDataInfos( Map<String, MTParameter> paramHash )
    {
        // Shared off/on choices ( not a parameter type, re-used )
        final MTChoice[] onOffChoice =
                {
                        new MTChoice(LEX.GenericKeys[19], null, true)
                        , new MTChoice( LEX.GenericKeys[ 18 ], null, true )
        };

        // One MTChoiceInfo object is reused for each block below; a new one is created before the
        // next block fills it.
        MTChoiceInfo chInf = new MTChoiceInfo();

        ///// AFD META DATA /////
        /**
         *  Determines whether data is inserted and in what fashion
         *  Radio buttons representing the states to use
         */
        chInf.name = "Insertion";

        // Service versions below 400 use the off/on choices, later ones add a fixed and an auto mode
        if ( mServiceVersion < 400 )
        {
            // Below version 400 AFD insertion is off/on. From 400 it has three modes, matching the
            // two-bit AFD field decoded in _1191 and written by setMetadataInsertion.
            chInf.choices = onOffChoice;
        }

        else
            {
            chInf.choices = new MTChoice[3];
            chInf.choices[0] = new MTChoice(LEX.GenericKeys[19], null, true);
            chInf.choices[1] = new MTChoice("Fixed", null, true);
            chInf.choices[2] = new MTChoice("Auto", null, true);
        }


        MTParameter param = new MTParameter( chInf, 22, true, 2 );
        paramHash.put( "vAfdInsertion_INFO", param );

        // Resolution choice
        chInf = new MTChoiceInfo();
        chInf.name = "Line Insert";
        chInf.choices = new MTChoice[ 6 ];

        for ( int i = 0; i < 6 ; i++ )
                {
            chInf.choices[ i ] = new MTChoice( VideoResolution.VIDEO_RESOLUTION_NAME[ i ], "" + i, true );
        }

        param = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "AFDVideoFormat_INFO", param );

        // Initialize from default value
        mAFDVidResSel = setMetaDataVideoRes( new Integer( 0 ), AFD_LINE_RANGE, "AFDVideoFormat", "afdLine-", mAFDLineInsert );
        paramHash.put( "AFDVideoFormat", new MTParameter( new Integer( mAFDVidResSel ), 1, true, 1 ) );

        ///// DM metadata /////
        chInf = new MTChoiceInfo();

        chInf.name = "Insertion";

        chInf.choices = onOffChoice;

        param = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "dmInsert_INFO", param );

        // Resolution choice
        chInf = new MTChoiceInfo();

        chInf.name = "Line Insert";

        chInf.choices = new MTChoice[ 6 ];
        for ( int i = 0; i < 6 ; i++ )
                {
            chInf.choices[ i ] = new MTChoice( VideoResolution.VIDEO_RESOLUTION_NAME[ i ], "" + i, true );
        }

        param = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "DMVideoFormat_INFO", param );

        // Initialize from default value
        mDMVidResSel = setMetaDataVideoRes( new Integer( 0 ), DM_LINE_RANGE, "DMVideoFormat", "dmLine-", mDMLineInsert );
        paramHash.put( "DMVideoFormat", new MTParameter( new Integer( mDMVidResSel ), 1, true, 1 ) );

        // Initialize Packet SDID choice.
        int idx = 0;
        chInf = new MTChoiceInfo();

        chInf.name = "Packet SDID";
        // One choice per SDID value from the range minimum to its maximum, inclusive: a range of
        // 1..9 gives nine choices.
        chInf.choices = new MTChoice[ DM_PACKETSDID_RANGE.mMax - DM_PACKETSDID_RANGE.mMin + 1 ];

        for ( int i = DM_PACKETSDID_RANGE.mMin ; i <= DM_PACKETSDID_RANGE.mMax ; i++ )
                {
            chInf.choices[ idx ] = new MTChoice( new Integer( i ).toString(), null, true );
            idx++;
        }

        paramHash.put( "dmPacketsdid_INFO", new MTParameter( chInf, 22, true, 2 ) );
        // Starts with the range default; _1191 later sends the card's value as an offset from the
        // minimum.
        paramHash.put( "dmPacketsdid", new MTParameter( new Integer( DM_PACKETSDID_RANGE.mDefault ), 1, true, 2 ) );

        ///// Time code metadata /////
        chInf = new MTChoiceInfo();

        chInf.name = "Insertion";

        chInf.choices = onOffChoice;

        param = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "tcInsert_INFO", param );

        // Duplicate definition (SD Only)
        chInf = new MTChoiceInfo();

        chInf.name = "Duplicate (SD Only)";

        chInf.choices = onOffChoice;

        // Kept in a field because _1191 switches it on and off depending on whether duplication is
        // allowed.
        mTCDuplicateInfo = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "tcDuplicate_INFO", mTCDuplicateInfo );

        // Resolution choice
        chInf = new MTChoiceInfo();

        chInf.name = "Line Insert";

        chInf.choices = new MTChoice[ 6 ];
        for ( int i = 0; i < 6 ; i++ )
                {
            chInf.choices[ i ] = new MTChoice( VideoResolution.VIDEO_RESOLUTION_NAME[ i ], "" + i, true );
        }

        param = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "TCVideoFormat_INFO", param );

        // Initialize from default value
        mTCVidResSel = setMetaDataVideoRes( new Integer( 0 ), TC_LINE_RANGE, "TCVideoFormat", "tcLine-", mTCLineInsert );
        paramHash.put( "TCVideoFormat", new MTParameter( new Integer( mTCVidResSel ), 1, true, 1 ) );

        ///// Closed caption metadata /////
        chInf = new MTChoiceInfo();

        chInf.name = "Insertion";

        chInf.choices = onOffChoice;

        param = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "ccInsert_INFO", param );

        ///// Non dynamic data /////
        chInf = new MTChoiceInfo();

        chInf.name = "Insertion";

        chInf.choices = onOffChoice;

        param = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "ndInsert_INFO", param );
    }

    /**
     * PlayBack
     *
     * @param paramHash parameter hash of infos.
     */
    private void getPlayBackParamVideoInfos(Map<String, MTParameter> paramHash) {
        MTChoiceInfo chInf;
        MTParamInfo strInf;
        MTParameter param;
        MTParameter gpiIOParam;

        MTChoice[] onOffChoice;
        // The same off/on array object is used as the choices of several infos below.
        onOffChoice = new MTChoice[2];
        onOffChoice[0] = new MTChoice(LEX.GenericKeys[19], null, true);
        onOffChoice[1] = new MTChoice(LEX.GenericKeys[18], null, true);

        /*
         * Output Config
         */
        chInf = new MTChoiceInfo();
        chInf.name = "Output Config";
        chInf.choices = new MTChoice[2];
        chInf.choices[0] = new MTChoice("Auto", "Auto", true);
        chInf.choices[1] = new MTChoice("Copy of Output #1", "Copy of Output #1", true);
        param = new MTParameter(chInf, 22, true, 2);
        paramHash.put("vOutputConfig_INFO", param);

        /*
         * Freeze
         */
        chInf = new MTChoiceInfo();
        chInf.name = "Freeze";
        chInf.choices = new MTChoice[2];
        chInf.choices[0] = new MTChoice("Field", "Auto", true);
        chInf.choices[1] = new MTChoice("Frame", "Frame", true);
        param = new MTParameter(chInf, 22, true, 2);
        paramHash.put("freezelbl_INFO", param);

        /*
         * Auto Play
         */
        chInf = new MTChoiceInfo();
        chInf.name = "Auto Play";
        chInf.choices = onOffChoice;
        param = new MTParameter(chInf, 22, true, 2);
        paramHash.put("autoPlay_INFO", param);

        /*
         * Video GPI Command Mode
         */
        chInf = new MTChoiceInfo();
        chInf.name = "GPI";
        // Five or six GPI commands, depending on whether getEntries replaced
        // PLAYBACK_GPI_COMMAND_STR with the version 4 list.
        chInf.choices = new MTChoice[PLAYBACK_GPI_COMMAND_STR.length];
        for (int i = 0; i < PLAYBACK_GPI_COMMAND_STR.length; i++) {
            chInf.choices[i] = new MTChoice(PLAYBACK_GPI_COMMAND_STR[i], null, true);
        }
        // All six gpiCmd infos share this one parameter object.
        gpiIOParam = new MTParameter(chInf, 22, true, 2);

        for (int i = 0; i < 6; i++) {
            paramHash.put("gpiCmd-" + i + "_INFO", gpiIOParam);
        }
        // END Video GPI Command Mode

        /*
         * Video GPI Command Clip
         */
        for (int i = 0; i < 6; i++) {
            // Each GPI gets its own clip info object, since updateGPIRootNode changes each one
            // separately.
            chInf = new MTChoiceInfo();
            chInf.name = "GPI";
            chInf.choices = new MTChoice[1];
            chInf.choices[0] = new MTChoice("CLIP", null, true);
            gpiIOParam = new MTParameter(chInf, 22, true, 2);
            paramHash.put("gpiClip-" + i + "_INFO", gpiIOParam);
        }
        // END Video GPI Command Clip

        chInf = new MTChoiceInfo();
        chInf.name = LEX.GenericTitles[61];
        chInf.choices = onOffChoice;
        param = new MTParameter(chInf, 22, true, 2);
        // Infos only for the groups the firmware has: 2, 4 or none.
        for (int i = 0; i < mAudioGroupNum; i++) {
            paramHash.put("aGrpEnable-" + i + "_INFO", param);
        }

        /*
         * Duration
         */
        strInf = new MTParamInfo("Duration");
        paramHash.put("vPlaybackDura_INFO", new MTParameter(strInf, 24, true, 1));
        paramHash.put("vPlaybackDura", new MTParameter("00:00:00", 4, true, 2));
    }

    /**
     * Record
     *
     * @param paramHash parameter hash of infos.
     */
    private void getRecordParamVideoInfos(Map<String, MTParameter> paramHash) {
        MTChoiceInfo chInf;
        MTSliderInfo slInfo;
        MTStatusInfo stInfo;
        MTStatus[] status;
        MTParamInfo strInf;
        MTParameter gpiIOParam;

        MTChoice[] onOffChoice;
        onOffChoice = new MTChoice[2];
        onOffChoice[0] = new MTChoice(LEX.GenericKeys[19], null, true);
        onOffChoice[1] = new MTChoice(LEX.GenericKeys[18], null, true);

        /*
         * SD Encoding Bit Rate
         */
        slInfo = new MTSliderInfo("SD\u00a0Encoding Bit Rate", 1.0, 100.0, 1.0, 100, 25.0, LEX.GenericUnits[13]);
        // Record bit rate slider. The card counts from 1, so _1170 subtracts one for the panel and
        // setRecordBitRate adds it back.
        paramHash.put("recbitrateSD_INFO", new MTParameter(slInfo, 21, true, 1));

        /*
         * HD Encoding Bit Rate
         */
        slInfo = new MTSliderInfo("HD\u00a0Encoding Bit Rate", 1.0, 100.0, 1.0, 100, 100.0, LEX.GenericUnits[13]);
        paramHash.put("recbitrateHD_INFO", new MTParameter(slInfo, 21, true, 1));

        /*
         * Free Space Threshold
         */
        slInfo = new MTSliderInfo("Remaining free space threshold", 0.0, 100.0, 1.0, 100, 0.0, "%");
        paramHash.put("memThresh_INFO", new MTParameter(slInfo, 21, true, 1));

        chInf = new MTChoiceInfo();

        /*
         * Record AFD
         */
        chInf = new MTChoiceInfo();
        chInf.name = "Extraction";
        chInf.choices = onOffChoice;
        paramHash.put("afdInsertRec_INFO", new MTParameter(chInf, 22, true, 2));

        /*
         * Close Captions
         */
        chInf = new MTChoiceInfo();
        chInf.name = "Extraction";
        chInf.choices = onOffChoice;
        paramHash.put("closeCap_INFO", new MTParameter(chInf, 22, true, 2));

        /*
         * TimeCode (SDI)
         */
        chInf = new MTChoiceInfo();
        chInf.name = "Extraction";
        chInf.choices = onOffChoice;
        paramHash.put("timeCode_INFO", new MTParameter(chInf, 22, true, 2));


        /*
         * Audio Capture
         */
        chInf = new MTChoiceInfo();
        chInf.name = "Audio Capture";
        chInf.choices = onOffChoice;
        paramHash.put("audioCap_INFO", new MTParameter(chInf, 22, true, 2));

        /*
         * SDID
         */
        chInf = new MTChoiceInfo();
        chInf.name = "Packet SDID";
        // Dolby input choices "1".."9"; the panel index is the card input minus one (see _1176 and
        // setDolbyInput).
        chInf.choices = new MTChoice[9];
        for(int i = 0; i < 9; i++)
            chInf.choices[i] = new MTChoice((new Integer(i + 1)).toString(), null, true);
        paramHash.put("dolbyInSel_INFO", new MTParameter(chInf, 22, true, 2));

        /*
         * Enable Extraction
         */
        chInf = new MTChoiceInfo();
        chInf.name = "Extraction";
        chInf.choices = onOffChoice;
        paramHash.put("dolbyEn_INFO", new MTParameter(chInf, 22, true, 2));

        /*
         * Namedrop Extraction
         */
        chInf = new MTChoiceInfo();
        chInf.name = "Extraction";
        chInf.choices = onOffChoice;
        paramHash.put("namedrop_INFO", new MTParameter(chInf, 22, true, 2));

        /*
         * Video GPI Command
         */
        chInf = new MTChoiceInfo();
        chInf.name = "GPI";
        // Record GPI commands. From version 4, GPI_PANEL_IDX_TO_DENSITE_IDX[1] maps OFF, RECORD
        // and STOP to card commands 4, 5 and 3.
        chInf.choices = new MTChoice[3];
        chInf.choices[0] = new MTChoice("OFF", null, true);
        chInf.choices[1] = new MTChoice("RECORD", null, true);
        chInf.choices[2] = new MTChoice("STOP", null, true);
        gpiIOParam = new MTParameter(chInf, 22, true, 2);

        for (int i = 0; i < 6; i++) {
            paramHash.put("recGpiCmd-" + i + "_INFO", gpiIOParam);
        }
        // END Video GPI Command

        /*
         * AFD Presence
         */
        stInfo = new MTStatusInfo();
        stInfo.name = "AFD";
        status = new MTStatus[2];
        status[0] = new MTStatus("Absent", null, 3);
        status[1] = new MTStatus("Present", null, 1);
        stInfo.status = status;
        paramHash.put("afdPres_INFO", new MTParameter(stInfo, 23, true, 1));

        /*
         * Dolby Metadata Presence
         */
        stInfo = new MTStatusInfo();
        stInfo.name = "Dolby Metadata";
        status = new MTStatus[2];
        status[0] = new MTStatus("Absent", null, 3);
        status[1] = new MTStatus("Present", null, 1);
        stInfo.status = status;
        paramHash.put("dlyMetaPres_INFO", new MTParameter(stInfo, 23, true, 1));

        /*
         * Time Code Presence
         */
        stInfo = new MTStatusInfo();
        stInfo.name = "Time Code";
        status = new MTStatus[2];
        status[0] = new MTStatus("Absent", null, 3);
        status[1] = new MTStatus("Present", null, 1);
        stInfo.status = status;
        paramHash.put("TCPres_INFO", new MTParameter(stInfo, 23, true, 1));

        /*
         * CC Presence
         */
        stInfo = new MTStatusInfo();
        stInfo.name = "Closed Captions";
        status = new MTStatus[2];
        status[0] = new MTStatus("Absent", null, 3);
        status[1] = new MTStatus("Present", null, 1);
        stInfo.status = status;
        paramHash.put("ccPres_INFO", new MTParameter(stInfo, 23, true, 1));

        /*
         * Namedropper Presence
         */
        stInfo = new MTStatusInfo();
        stInfo.name = "Namedropper";
        status = new MTStatus[2];
        status[0] = new MTStatus("Absent", null, 3);
        status[1] = new MTStatus("Present", null, 1);
        stInfo.status = status;
        paramHash.put("ndPres_INFO", new MTParameter(stInfo, 23, true, 1));

        /*
         * File Name Label
         */
        strInf = new MTParamInfo("Recording Name:");
        paramHash.put("fnamelbl_INFO", new MTParameter(strInf, 24, true, 1));

        /*
         * Audio Selection Status
         */
        for (int i = 0; i < 16; i++) {
            stInfo = new MTStatusInfo();
            status = new MTStatus[4];
            status[0] = new MTStatus("Off", null, 3);
            status[1] = new MTStatus("PCM", null, 1);
            status[2] = new MTStatus("Off", null, 3);
            status[3] = new MTStatus("Non-PCM", null, 2);
            stInfo.status = status;
            paramHash.put(AUDIO_TYPE_PRES[i] + "_INFO", new MTParameter(stInfo, 23, true, 1));
        }
    }

    private void getVatInfo(String type, Object val) {
        // Video info requests need service version 300.
        if (mServiceVersion >= 300) {
            mVideoInfoBytes = null;
            int videoUid = ((Integer) val).intValue();
            byte[] msg = new byte[4];
            msg[0] = GET_VIDEOINFO_BYTE[0];
            msg[1] = GET_VIDEOINFO_BYTE[1];
            int mask = 0xff;
            msg[2] = (byte) ((videoUid >> 8) & mask);
            msg[3] = (byte) ((videoUid >> 0) & mask);
            // 4443 is 0x115B, whose final reply getReceptionOpcode maps to 0x115D.
            setCommand(4443, msg, "dVatInf", true);
        }
    }

    /**
     * Creates the alarms, registering them in mapAccessAlarms. The input, memory, audio group and
     * metadata alarms exist only from version 400, so mServiceVersion must already be set by
     * getEntries.
     */
    private void initAlarms(String device) {
        mLogIDRefPres = ServiceAlarmHandler.createGPIAlarm("avRefPres", "No Reference", device, mapAccessAlarms);
        mLogIDRefMismatch = ServiceAlarmHandler.createGPIAlarm("avRefMis", "Reference Mismatch", device, mapAccessAlarms);

        if (mServiceVersion >= 400) {
            mLogIDInputLoss = ServiceAlarmHandler.createGPIAlarm("inLoss", "Input Loss", device, mapAccessAlarms);
            mLogIDLowMem = ServiceAlarmHandler.createGPIAlarm("lowMem", "Low Memory", device, mapAccessAlarms);
            mLogIDOutOfMem = ServiceAlarmHandler.createGPIAlarm("outOfMem", "Out of Memory", device, mapAccessAlarms);
            logID_AudGrp[0] = ServiceAlarmHandler.createOverallStatusAlarm_Critical(AUD_GRPS[0], LEX.GenericLogTitles[18], device, mapAccessAlarms);
            logID_AudGrp[1] = ServiceAlarmHandler.createOverallStatusAlarm_Critical(AUD_GRPS[1], LEX.GenericLogTitles[19], device, mapAccessAlarms);
            logID_AudGrp[2] = ServiceAlarmHandler.createOverallStatusAlarm_Critical(AUD_GRPS[2], LEX.GenericLogTitles[20], device, mapAccessAlarms);
            logID_AudGrp[3] = ServiceAlarmHandler.createOverallStatusAlarm_Critical(AUD_GRPS[3], LEX.GenericLogTitles[21], device, mapAccessAlarms);

            logID_afd = ServiceAlarmHandler.createOverallStatusAlarm_Critical("dAFDStatus", "AFD Presence", device, mapAccessAlarms);
            logID_dolby = ServiceAlarmHandler.createOverallStatusAlarm_Critical("vDOLBYPres", "Dolby Metadata Presence", device, mapAccessAlarms);
            logID_tc = ServiceAlarmHandler.createOverallStatusAlarm_Critical("vSdiTimecode", "Time Code Presence", device, mapAccessAlarms);
            logID_cc = ServiceAlarmHandler.createOverallStatusAlarm_Critical("dCCPresence", "CC Presence", device, mapAccessAlarms);
            logID_nd = ServiceAlarmHandler.createOverallStatusAlarm_Critical("vNameDropperPres", "Namedropper Presence", device, mapAccessAlarms);
        }

        clipState = ServiceAlarmHandler.createOverallStatusAlarm("vClipState", "Card Status", device, 5, (byte) -1, true, (byte) -1, true, mapAccessAlarms);
        alarmPlayingClipListName = ServiceAlarmHandler.createTextAlarm("vClipListPlayingName", "Clip list playing", device, mapAccessAlarms);
        alarmPlayingClipName = ServiceAlarmHandler.createTextAlarm("vClipPlayingName", "Clip playing", device, mapAccessAlarms);

        logID_inputFormat = ServiceAlarmHandler.createTextAlarm("inputFormat", "Input Format", device, mapAccessAlarms);
        logID_outputFormat = ServiceAlarmHandler.createTextAlarm("vOutFormatStr", "Output Format", device, mapAccessAlarms);

        // Builds the alarm tree: the reference alarms, from version 400 the input and memory
        // alarms plus the two subgroups, then the clip status, text, format and LED alarms.
        alarmGrp = new ServiceAlarmGroup("dServiceAlarmGroup", device, true);
        alarmGrp.addLeafAlarm(mLogIDRefPres);
        alarmGrp.addLeafAlarm(mLogIDRefMismatch);

        if (mServiceVersion >= 400) {
            alarmGrp.addLeafAlarm(mLogIDInputLoss);
            alarmGrp.addLeafAlarm(mLogIDLowMem);
            alarmGrp.addLeafAlarm(mLogIDOutOfMem);

            ServiceAlarmGroup grpAudioGrpPres = new ServiceAlarmGroup("GRP_PRESENCE", "Audio Group Presence");
            alarmGrp.addAlarmGroup(grpAudioGrpPres);
            for (int i = 0; i < 4; i++)
                grpAudioGrpPres.addLeafAlarm(logID_AudGrp[i]);

            ServiceAlarmGroup grpMetadataGrpPres = new ServiceAlarmGroup("GRP_METADATA", "Metadata Presence");
            alarmGrp.addAlarmGroup(grpMetadataGrpPres);
            grpMetadataGrpPres.addLeafAlarm(logID_afd);
            grpMetadataGrpPres.addLeafAlarm(logID_dolby);
            grpMetadataGrpPres.addLeafAlarm(logID_tc);
            grpMetadataGrpPres.addLeafAlarm(logID_cc);
            grpMetadataGrpPres.addLeafAlarm(logID_nd);
        }
        alarmGrp.addLeafAlarm(clipState);
        alarmGrp.addLeafAlarm(alarmPlayingClipListName);
        alarmGrp.addLeafAlarm(alarmPlayingClipName);
        alarmGrp.addLeafAlarm(logID_inputFormat);
        alarmGrp.addLeafAlarm(logID_outputFormat);

        cardLedAlarm = ServiceAlarmHandler.createLedStatusAlarm(device);
        alarmGrp.addLeafAlarm(cardLedAlarm);

        // The group is also stored as a parameter so that it can be reached under
        // dServiceAlarmGroup.
        parameters.put("dServiceAlarmGroup", alarmGrp);

        mapAccessAlarms.put(cardLedAlarm.getKey(), cardLedAlarm);
    }

    /**
     * Registers the reflected setters and sets every cache to its "unknown" value before messages
     * can arrive.
     */
    private void initialization() {
        try {
            // declare all Java methods for set command
            Class[] params = {Class.forName("java.lang.String"), Class.forName("java.lang.Object")};
            // Each name pair in setDeclaredMethods and setPublicMethods is registered with the
            // parameter types (String, Object); setParam finds them by key and invokes them with
            // (type, value).
            for (int i = 0; i < setDeclaredMethods.length; i++) registerHandler(serviceCommands,
                    setDeclaredMethods[i][0], setDeclaredMethods[i][1], params);
            // declare public Java methods for set command
            for (int i = 0; i < setPublicMethods.length; i++) registerHandler(serviceCommands,
                    setPublicMethods[i][0], setPublicMethods[i][1], params);
        } catch(Exception ex) {
            // A lookup failure is logged, and the remaining initialization still runs.
            log.error("init", ex);
        }

        // Line caches start at each range's default so that a setter sent before the card replies
        // carries sensible values.
        for (int i = 0; i < 6; i++) mAFDLineInsert[i] = AFD_LINE_RANGE[i].mDefault;
        for (int i = 0; i < 6; i++) mDMLineInsert[i] = DM_LINE_RANGE[i].mDefault;
        for (int i = 0; i < 6; i++) mTCLineInsert[i] = TC_LINE_RANGE[i].mDefault;

        for (int i = 0; i < 16; i++) {
            // -1 marks "not yet received", so the first reply for every channel is reported.
            mAudioSrcSelInt[i]= -1; // use for initialization
            chMute[i]= -1;
        }
        for (int i = 0; i < 6; i++)
            for (int j = 0; j < 2; j++)
                mGPIConfig[i][j] = -1; // use for initialization

        mAFDVidResSel = 0;
        mDMVidResSel = 0;
        mTCVidResSel = 0;

        mCardMode = -1;

        // -1 keeps the position invalid until a playback message supplies it.
        mPlayBackFrame = -1; // use for initialization
        mPlayBackPosSec = -1; // use for initialization
        mPlayBackPosMin = -1; // use for initialization
        mPlayBackPosHour = -1; // use for initialization

        for (int i = 0; i < 6; i++) {
            // -1 keeps updateFSTimingVal and updateKeyTimingVal silent for a format until both its
            // values are read.
            fsVertDelay[i] = -1;
            fsHorizDelay[i] = -1;
            keyVertDelay[i] = -1;
            keyHorizDelay[i] = -1;
        }

        // Sets the meter refresh rates.
        ralmClass.setRefreshRates(10, 7, 5);
    }

    private void getInitParamInfo(Map<String, MTParameter> paramHash) {
        int i;
        MTStatusInfo stInfo;
        MTChoiceInfo chInf;
        MTParamInfo stringInfo;
        MTStatus[] status;

        MTChoice[] onOffChoice = new MTChoice[2];
        onOffChoice[0] = new MTChoice(LEX.GenericKeys[19], null, true);
        onOffChoice[1] = new MTChoice(LEX.GenericKeys[18], null, true);

        // Rear Type status call
        stInfo = new MTStatusInfo();
        stInfo.name = LEX.GenericTitles[31];
        // Rear type statuses; _0009 publishes an index into this list.
        status = new MTStatus[HMP_REARS.length];
        status[0] = new MTStatus(HMP_REARS[0], HMP_REARS[0], 1);
        status[1] = new MTStatus(HMP_REARS[1], HMP_REARS[1], 1);
        status[2] = new MTStatus(HMP_REARS[2], HMP_REARS[2], 1);
        status[3] = new MTStatus(LEX.GenericKeys[46], LEX.GenericKeys_RCP[46], 3);
        status[4] = new MTStatus("Undefined Rear", "UNDEF", 3);
        stInfo.status = status;
        paramHash.put("dRearType_INFO", new MTParameter(stInfo,23,true,1));


        // SPG Option status
        stInfo = new MTStatusInfo();
        stInfo.name = LEX.GenericTitles[72];
        status = new MTStatus[2];
        status[0] = new MTStatus("SPG Option is Not Activated", null, 2);
        status[1] = new MTStatus("SPG Option is Activated", null, 1);
        stInfo.status = status;
        paramHash.put("dSPGOptionStatus_INFO", new MTParameter(stInfo,23,true,1));

        // Reference presence
        stInfo = new MTStatusInfo();
        stInfo.name = "Reference";
        // Indexes follow processRefInputFormat: raw codes 0..5 map to 0..5, 12 to 6, 16 to 7,
        // 18..20 to 8..10, 23..28 to 11..16, then 19 no lock and 20 no rear. Entries are assigned
        // out of order but cover all 21 slots.
        status = new MTStatus[21];
        status[0] = new MTStatus("Black Burst 59.94", null, 1);
        status[1] = new MTStatus("Black Burst 50", null, 1);
        status[2] = new MTStatus("Tri-Level 1080i 59.94", null, 1);
        status[3] = new MTStatus("Tri-Level 1080i 50", null, 1);
        status[4] = new MTStatus("Tri-Level 720p 59.94", null, 1);
        status[5] = new MTStatus("Tri-Level 720p 50", null, 1);
        status[6] = new MTStatus("DARS 48 kHz", null, 1);
        status[7] = new MTStatus("Word Clock", null, 1);
        status[8] = new MTStatus("URS 525", null, 1);
        status[9] = new MTStatus("URS 625", null, 1);
        status[10] = new MTStatus("URS Audio", null, 1);
        status[17] = new MTStatus("URS 525 + Audio", null, 1);
        status[18] = new MTStatus("URS 625 + Audio", null, 1);
        status[11] = new MTStatus("525 Internal", null, 2);
        status[12] = new MTStatus("625 Internal", null, 2);
        status[13] = new MTStatus("Audio Internal", null, 2);
        status[14] = new MTStatus("URS 525 Internal", null, 2);
        status[15] = new MTStatus("URS 625 Internal", null, 2);
        status[16] = new MTStatus("URS Audio Internal", null, 2);
        status[19] = new MTStatus("No Lock", null, 3);
        status[20] = new MTStatus("No Rear", null, 3);
        stInfo.status = status;
        paramHash.put("avRefPres_INFO", new MTParameter(stInfo,23,true,1));

        // External reference presence
        stInfo = new MTStatusInfo();
        stInfo.name = LEX.GenericTitles[32];
        // External reference statuses: the low three bits of input status byte 1, where 6 and
        // above, or no valid bit, show "No Signal".
        stInfo.status = new MTStatus[7];
        stInfo.status[0] = new MTStatus("Black Burst 59.94", null, 1);
        stInfo.status[1] = new MTStatus("Black Burst 50", null, 1);
        stInfo.status[2] = new MTStatus("Tri-Level 1080i 59.94", null, 1);
        stInfo.status[3] = new MTStatus("Tri-Level 1080i 50", null, 1);
        stInfo.status[4] = new MTStatus("Tri-Level 720p 59.94", null, 1);
        stInfo.status[5] = new MTStatus("Tri-Level 720p 50", null, 1);
        stInfo.status[6] = new MTStatus("No Signal", null, 3);
        paramHash.put("dRefExtPres_INFO", new MTParameter(stInfo,23,true,1));

        stInfo = new MTStatusInfo();
        stInfo.name = "URS Presence";
        // URS statuses, indexed by the mapping in processURSStatus, with 6 for no signal or an
        // unknown code.
        stInfo.status = new MTStatus[7];
        stInfo.status[0] = new MTStatus("URS 525", null, 1);
        stInfo.status[1] = new MTStatus("URS 625", null, 1);
        stInfo.status[2] = new MTStatus("URS Audio", null, 1);
        stInfo.status[3] = new MTStatus("URS 525 + Audio", null, 1);
        stInfo.status[4] = new MTStatus("URS 625 + Audio", null, 1);
        stInfo.status[5] = new MTStatus("URS Audio Internal", null, 1);
        stInfo.status[6] = new MTStatus("No Signal", null, 3);
        paramHash.put("dRefURSPres_INFO", new MTParameter(stInfo,23,true,1));

        //Output 1 ref mismatch
        status = new MTStatus[3];
        // Index 0 OK, 1 mismatch and 2 N/A, taken straight from input status byte 4.
        status[1]= new MTStatus(LEX.GenericKeys[1], null, 3);
        status[0] = new MTStatus(LEX.GenericKeys[267], null, 1);
        status[2] = new MTStatus("N/A", null, 0);
        stInfo = new MTStatusInfo();
        stInfo.name = "Output 1 Ref Mismatch";
        stInfo.status = status;
        paramHash.put("vRefMismatch_INFO", new MTParameter(stInfo,23,true,1));



        //TC(LTC) status
        stInfo = new MTStatusInfo();
        stInfo.name = "LTC Status";
        stInfo.status = new MTStatus[4];
        stInfo.status[0] = new MTStatus("Valid", null, 1);
        stInfo.status[1] = new MTStatus("Phase Error", null, 3);
        stInfo.status[2] = new MTStatus("Frame Error", null, 3);
        stInfo.status[3] = new MTStatus("Absent", null, 3);
        paramHash.put("dLTCMonitoring_INFO", new MTParameter(stInfo,23,true,1));

        //VITC status
        stInfo = new MTStatusInfo();
        stInfo.name = "VITC Status";
        stInfo.status = new MTStatus[3];
        stInfo.status[0] = new MTStatus("Valid", null, 1);
        stInfo.status[1] = new MTStatus("Frame Error", null, 3);
        stInfo.status[2] = new MTStatus("Absent", null, 3);

        paramHash.put("dDVITCMonitoring_INFO", new MTParameter(stInfo,23,true,1));

        //TC(URS) status
        stInfo = new MTStatusInfo();
        stInfo.name = "TC (URS) Status";
        stInfo.status = new MTStatus[3];
        stInfo.status[0] = new MTStatus("Valid", null, 1);
        stInfo.status[1] = new MTStatus("Frame Error", null, 3);
        stInfo.status[2] = new MTStatus("Absent", null, 3);
        paramHash.put("dTcURSMonitoring_INFO", new MTParameter(stInfo,23,true,1));


        // SMPTE-318 detection status
        stInfo = new MTStatusInfo();
        stInfo.name = "SMPTE-318 Detected";
        stInfo.status = new MTStatus[2];
        stInfo.status[0] = new MTStatus(LEX.GenericKeys[19], null, 0);
        stInfo.status[1] = new MTStatus(LEX.GenericKeys[18], null, 1);
        paramHash.put("aSMPTE318Status_INFO", new MTParameter(stInfo,23,true,1));

        // Load Factory Settings choice
        chInf = new MTChoiceInfo();
        chInf.name = LEX.GenericTitles[28];
        chInf.choices = new MTChoice[2];
        chInf.choices[0] = new MTChoice(LEX.GenericKeys[32], LEX.GenericKeys_RCP[32], true);
        chInf.choices[1] = new MTChoice(LEX.GenericKeys[33], LEX.GenericKeys_RCP[33], true);
        paramHash.put("dLoadFactory_INFO", new MTParameter(chInf,22,true,2));

        // config select status
        stInfo = new MTStatusInfo();
        stInfo.name = LEX.GenericTitles[259];
        stInfo.status = new MTStatus[2];
        stInfo.status[0] = new MTStatus(LEX.GenericKeys[19], null, 1);
        stInfo.status[1] = new MTStatus(LEX.GenericKeys[18], null, 2);
        paramHash.put("dLocalConfig_INFO", new MTParameter(stInfo,23,true,1));

        // URS Type
        chInf = new MTChoiceInfo();
        chInf.name = LEX.GenericTitles[56];
        chInf.choices = new MTChoice[3];
        chInf.choices[0] = new MTChoice(LEX.GenericKeys[19], LEX.GenericKeys_RCP[19], true);
        chInf.choices[1] = new MTChoice("URS 29.97 Hz", "2997 Hz", true);
        chInf.choices[2] = new MTChoice("URS 25 Hz", "25 Hz", true);
        paramHash.put("dUrsType_INFO", new MTParameter(chInf,22,true,2));

        // Ethernet Status
        stInfo = new MTStatusInfo();
        stInfo.name = "Ethernet Status";
        // Ethernet statuses for the values 0..4 that _102A accepts.
        status = new MTStatus[5];
        status[0] = new MTStatus("Link is down", null, 3);
        status[1] = new MTStatus("100BASE-T - Full duplex", null, 1);
        status[2] = new MTStatus("100BASE-T - Half duplex", null, 1);
        status[3] = new MTStatus("10BASE-T - Full duplex", null, 1);
        status[4] = new MTStatus("10BASE-T - Half duplex", null, 1);
        stInfo.status = status;
        paramHash.put("dEthPortStatus2_INFO", new MTParameter(stInfo,23,true,1));

        chInf = new MTChoiceInfo();
        chInf.name = "Eth Speed & Duplex";
        chInf.choices = new MTChoice[5];
        chInf.choices[0] = new MTChoice("Autonegotiate", "AUTO", true);
        chInf.choices[1] = new MTChoice("100BASE-TX full duplex", null, true);
        chInf.choices[2] = new MTChoice("100BASE-TX half duplex", null, true);
        chInf.choices[3] = new MTChoice("10BASE-T full duplex", null, true);
        chInf.choices[4] = new MTChoice("10BASE-T half duplex", null, true);
        paramHash.put("dEthSpeed_INFO", new MTParameter(chInf,22,true,2));

        // Out Format status
        stInfo = new MTStatusInfo();
        stInfo.name = LEX.GenericTitles[91];
        // Output formats 0..5 plus 6 "NONE".
        stInfo.status = new MTStatus[7];
        stInfo.status[0] = new MTStatus(LEX.GenericKeys[79], null, 1);
        stInfo.status[1] = new MTStatus(LEX.GenericKeys[80], null, 1);
        stInfo.status[2] = new MTStatus("1080i 59.94", null, 1);
        stInfo.status[3] = new MTStatus("1080i 50", null, 1);
        stInfo.status[4] = new MTStatus("720p 59.94", null, 1);
        stInfo.status[5] = new MTStatus("720p 50", null, 1);
        stInfo.status[6] = new MTStatus("NONE", null, -1);
        paramHash.put("vOutFormat_INFO", new MTParameter(stInfo,23,true,1));
        // Kept so that the output format text at an index can be dispatched as alarm text.
        mOutputFormatInfo = stInfo;// kept for later output format updates

        // Thumbnail Memory Select Choice
        chInf = new MTChoiceInfo();
        chInf.name = LEX.GenericTitles[61];
        chInf.choices = new MTChoice[2];
        chInf.choices[0] = new MTChoice(LEX.GenericKeys[19], null, true);
        chInf.choices[1] = new MTChoice(LEX.GenericKeys[91], LEX.GenericKeys_RCP[91], true);
        paramHash.put("vThumb_M_INFO", new MTParameter(chInf,22,true,2));

        // Thumbnail Size Select Choice
        chInf = new MTChoiceInfo();
        chInf.name = LEX.GenericTitles[65];
        chInf.choices = new MTChoice[3];
        chInf.choices[0] = new MTChoice(LEX.GenericKeys[92], LEX.GenericKeys_RCP[92], true);
        chInf.choices[1] = new MTChoice(LEX.GenericKeys[93], LEX.GenericKeys_RCP[93], true);
        chInf.choices[2] = new MTChoice(LEX.GenericKeys[94], LEX.GenericKeys_RCP[94], true);
        paramHash.put("vThumb_F_INFO", new MTParameter(chInf,22,true,2));

        // Thumbnail Quality Select Choice
        chInf = new MTChoiceInfo();
        chInf.name = LEX.GenericTitles[62];
        chInf.choices = new MTChoice[3];
        chInf.choices[0] = new MTChoice(LEX.GenericKeys[95], LEX.GenericKeys_RCP[95], true);
        chInf.choices[1] = new MTChoice(LEX.GenericKeys[96], LEX.GenericKeys_RCP[96], true);
        chInf.choices[2] = new MTChoice(LEX.GenericKeys[97], LEX.GenericKeys_RCP[97], true);
        paramHash.put("vThumb_Q_INFO", new MTParameter(chInf,22,true,2));

        // Thumbnail Rate Select Choice
        chInf = new MTChoiceInfo();
        chInf.name = LEX.GenericTitles[63];
        // Thumbnail rate: "Fast" and then 1 to 10 seconds.
        chInf.choices = new MTChoice[11];
        chInf.choices[0] = new MTChoice("Fast", LEX.GenericKeys_RCP[98], true);
        for (i = 1; i < 11; i++) {
            chInf.choices[i] = new MTChoice(i + " sec", null, true);
        }
        paramHash.put("vThumb_R_INFO", new MTParameter(chInf,22,true,2));


        // Thumbnail Source Select Choice
        chInf = new MTChoiceInfo();
        chInf.name = "Source";
        chInf.choices = new MTChoice[2];
        chInf.choices[0] = new MTChoice("Output #1", "Output #1", true);
        chInf.choices[1] = new MTChoice("Output #2", "Output #2", true);
        paramHash.put("vThumb_S_INFO", new MTParameter(chInf,22,true,2));

        // RTSP URL
        stringInfo = new MTParamInfo(LEX.GenericTitles[66]);
        paramHash.put("rtspURL_Thumb_INFO", new MTParameter(stringInfo,24,true,1));

        // Clip cue status
        stInfo = new MTStatusInfo();
        stInfo.name = "Card Status";

        stInfo.status = new MTStatus[7];
        stInfo.status[0] = new MTStatus(CLIP_STATES[0], null, 0);
        stInfo.status[1] = new MTStatus(CLIP_STATES[1], null, 1);
        stInfo.status[2] = new MTStatus(CLIP_STATES[2], null, 1);
        stInfo.status[3] = new MTStatus(CLIP_STATES[3], null, 1);
        stInfo.status[4] = new MTStatus(CLIP_STATES[4], null, 1);
        stInfo.status[5] = new MTStatus(CLIP_STATES[5], null, 1);
        stInfo.status[6] = new MTStatus(CLIP_STATES[6], null, 1);
        paramHash.put("vCueStatus_INFO", new MTParameter(stInfo,23,true,1));

        for (i = 0; i < 4; i++) {
            chInf = new MTChoiceInfo();
            chInf.name = "RALM " + (i + 1);
            int len = RALM_CH.length;
            // Firmware below service version 300 is offered only the first five meter channels.
            if( mServiceVersion < 300 ){    // older service versions offer only the first 5 choices
                len = 5;
            }
            chInf.choices = new MTChoice[len];
            for (int j = 0; j < len; j++) {
                chInf.choices[j] = new MTChoice(RALM_CH[j], RALM_CH[j], true);
            }
            paramHash.put(IC_StringKeys.METER_ENABLED_INFO[i], new MTParameter(chInf,22,true,2));
        }

        // Meter frequency
        chInf = new MTChoiceInfo();
        chInf.name = LEX.GenericTitles[234];
        chInf.choices = new MTChoice[3];
        chInf.choices[0] = new MTChoice(LEX.GenericKeys[241], null, true);
        chInf.choices[1] = new MTChoice(LEX.GenericKeys[93], null, true);
        chInf.choices[2] = new MTChoice(LEX.GenericKeys[242], null, true);
        paramHash.put("aMeter_freq_INFO", new MTParameter(chInf,22,true,2));

        // Audio Option status
        stInfo = new MTStatusInfo();
        stInfo.name = LEX.GenericTitles[72];
        status = new MTStatus[2];
        status[0] = new MTStatus(LEX.GenericKeys[103], null, 2);
        status[1] = new MTStatus(LEX.GenericKeys[104], null, 1);
        stInfo.status = status;
        paramHash.put("dAudOptionStatus_INFO", new MTParameter(stInfo,23,true,1));

        // Fill & Key Option Status
        stInfo = new MTStatusInfo();
        stInfo.name = "Fill & Key Option";
        status = new MTStatus[2];
        status[0] = new MTStatus("Fill & Key Option is Not Activated", null, 2);
        status[1] = new MTStatus("Fill & Key Option is Activated", null, 1);
        stInfo.status = status;
        paramHash.put("dFillKeyOptionStatus_INFO", new MTParameter(stInfo,23,true,1));

        // Mode Select Choice
        chInf = new MTChoiceInfo();
        chInf.name = LEX.GenericTitles[60];
        // Five user configuration slots, matching the 0..4 range of setUserMode.
        chInf.choices = new MTChoice[5];
        for (i = 0; i < chInf.choices.length; i++) {
            chInf.choices[i] = new MTChoice(USER_CONFIG_SEL_I[i], USER_CONFIG_SEL_RCP_I[i], true);
        }
        paramHash.put("dUserMode_INFO", new MTParameter(chInf,22,true,2));

        // Save Config select
        chInf = new MTChoiceInfo();
        chInf.name = LEX.GenericTitles[59];
        chInf.choices = new MTChoice[2];
        chInf.choices[0] = new MTChoice("Save...", LEX.GenericKeys_RCP[89], true);
        chInf.choices[1] = new MTChoice(LEX.GenericKeys[90], LEX.GenericKeys_RCP[90], true);
        paramHash.put("dSaveConfig_INFO", new MTParameter(chInf,22,false,2));

        // Load Config select 1
        chInf = new MTChoiceInfo();
        chInf.name = LEX.GenericTitles[58];
        chInf.choices = new MTChoice[2];
        chInf.choices[0] = new MTChoice("Load...", LEX.GenericKeys_RCP[88], true);
        chInf.choices[1] = new MTChoice(LEX.GenericKeys[33], LEX.GenericKeys_RCP[33], true);
        paramHash.put("dLoadConfig_INFO", new MTParameter(chInf,22,true,2));

        // Input Format status
        stInfo = new MTStatusInfo();
        stInfo.name = "Input Format";
        // Indexes 0..5 are the video resolutions, 6 no input and 7 no rear, as published by _0009
        // and _1185.
        stInfo.status = new MTStatus[8];
        stInfo.status[0] = new MTStatus(VideoResolution.VIDEO_RESOLUTION_NAME[0], null, 1);
        stInfo.status[1] = new MTStatus(VideoResolution.VIDEO_RESOLUTION_NAME[1], null, 1);
        stInfo.status[2] = new MTStatus(VideoResolution.VIDEO_RESOLUTION_NAME[2], null, 1);
        stInfo.status[3] = new MTStatus(VideoResolution.VIDEO_RESOLUTION_NAME[3], null, 1);
        stInfo.status[4] = new MTStatus(VideoResolution.VIDEO_RESOLUTION_NAME[4], null, 1);
        stInfo.status[5] = new MTStatus(VideoResolution.VIDEO_RESOLUTION_NAME[5], null, 1);
        stInfo.status[6] = new MTStatus("No input", null, 3);
        stInfo.status[7] = new MTStatus("No rear", null, 3);

        paramHash.put("inputFormat_INFO", new MTParameter(stInfo,23,true,1));
        // Kept so that the input format text at an index can be dispatched as alarm text.
        mInputFormatInfo = stInfo;// kept for later input format updates

        // add memory status
        stInfo = new MTStatusInfo();
        stInfo.name = "Memory Level";
        // Status 1 "Low" matches the low memory flag of the CPU status reply.
        stInfo.status = new MTStatus[2];
        stInfo.status[0] = new MTStatus("OK", null, 1);
        stInfo.status[1] = new MTStatus("Low", null, 3);
        paramHash.put("lowmem_INFO", new MTParameter(stInfo,23,true,1));

        chInf = new MTChoiceInfo();
        chInf.name = "Refresh status";
        // The two choices show whether a clip list refresh is running (see refreshStatus).
        chInf.choices = new MTChoice[2];
        chInf.choices[0] = new MTChoice("Refresh", "Refresh", true);
        chInf.choices[1] = new MTChoice("Refreshing...", "Refreshing...", true);
        paramHash.put("dRefreshInProgress_INFO", new MTParameter(chInf,22,true,2));
    }

    // Load factory settings
    private void loadFactory( Object val, String type, String key ) {
        // Only 0 and 1 are valid values, and only SET and INC requests act.
        int v = ((Integer) val).intValue();
        if (v < 0 || v > 1) return;
        if (type.equalsIgnoreCase("SET") || type.equalsIgnoreCase("INC")) {
            long t = System.currentTimeMillis();
            // lastLoadTime is shared with loadConfig and saveConfig, so any of the three ignores
            // requests within one second of the last one.
            if ((t - lastLoadTime) < 1000) return;  // ignore repeated requests within one second
            lastLoadTime = t;
            // The parameter is published as 1 while the command is sent, then set back to 0 a
            // second later by waitAndSendNo.
            isLoaded = true;
            synchronized (ServiceStateTable) {
                ServiceStateTable.put("dLoadFactory", getLoad_V(null));
            }
            notifyProxyListeners();
            byte[] msg = new byte[2];
            msg[0] = (byte) 0x00;
            msg[1] = (byte) 0x1C;
            // Opcode 0x1C with its two opcode bytes.
            setCommand(0x1C, msg, key, false);
            isLoaded = false;
            waitAndSendNo("dLoadFactory");
        }
    }

	// -------------------------------- START global methods
	// --------------------------------

	private void processGPI(int idx, final Map<String, MTParameter> exMap) {
		// Decodes one GPI's stored configuration into the panel's command index and clip label.
		// Nothing is done until both the configuration and a media query exist, because the clip
		// names come from the query.
		if (mGPIConfigBytes[idx] == null)
			return;

		if (mMediaQueryBytes == null || mGPIConfigBytes[idx].length <= 0) {
			return;
		}

		byte[] cfg = mGPIConfigBytes[idx];
		// Byte 2 is the card command. A negative value means unassigned and publishes no command.
		int cmd = cfg[2];
		if (mGPIConfig[idx][0] != cmd) {
			mGPIConfig[idx][0] = cmd;
			if (cmd < 0) // unassigned
			{
			} else {
				// The mapping row follows the card mode; row 1 (record) exists only after
				// getEntries installs the version 4 tables. With mode -1 neither branch publishes.
				if (mCardMode == 0) // playout
					exMap.put("gpiCmd-" + idx,
							new MTParameter(new Integer(GPI_DENSITE_IDX_TO_PANEL_IDX[mCardMode][cmd]), 1,
									true, 1));

				if (mCardMode == 1) { // record
					exMap.put("recGpiCmd-" + idx,
							new MTParameter(new Integer(GPI_DENSITE_IDX_TO_PANEL_IDX[mCardMode][cmd]), 1,
									true, 1));

				}

			}

			// Byte 0 of the stored configuration is the GPI index, so the clip choice list of the
			// same GPI is rebuilt for the new command.
			updateGPIRootNode(cfg[0], exMap);
		}

		// Clip id, two bytes high first. For example 0x00 0x2A gives 42.
		int clipID = ((cfg[3] & 0xff) << 8) | (cfg[4] & 0xff);
		RootNode clip = null;

		// The id 0x270f is replaced by the first root node in map order, and that node's id is
		// stored. Other ids are looked up only when they change.
		if (clipID != 0x270f) {
			if (mGPIConfig[idx][1] != clipID) {
				mGPIConfig[idx][1] = clipID;

				clip = mRootNodes.get(new Integer(clipID));
			}
		} else {
			if (mRootNodes.keySet().size() > 0) {
				Iterator<Integer> iter = mRootNodes.keySet().iterator();
				clip = mRootNodes.get(iter.next());
				mGPIConfig[idx][1] = clip.mID;
			}
		}
		// An unknown id finds no node, and then no clip label is sent.
		if (clip != null) {
			exMap.put("gpiClip-" + idx,
					new MTParameter("[" + m4Digitformat.format(clip.mID) + "]" + clip.mName, 4, true, 1));
		}
	}

	/**
	 * Decodes the stored playback message into flags, ids and a status index, publishes them and
	 * updates the status alarms. From version 400 it also decodes record state, clip, loop and
	 * position. Returns false when no message has arrived yet.
	 */
	private boolean processPlayBackBytes(final Map<String, MTParameter> exMap) {
		int[] status = null;
		if (mPlayBackBytes != null) {
			// Byte 0: bit 0 cued, bit 1 playing, bit 2 paused, bit 3 stopped. The byte is
			// sign-extended, but shifting right and masking with 1 still reads the right bit.
			int tmp = mPlayBackBytes[0] & 0x1;

			if (mIsCued != tmp) {
				mIsCued = tmp;
			}

			tmp = mPlayBackBytes[0] >> 1 & 0x1;

			if (mIsPlaying != tmp) {
				mIsPlaying = tmp;
			}

			tmp = mPlayBackBytes[0] >> 2 & 0x1;

			if (mIsPaused != tmp) {
				mIsPaused = tmp;
			}

			tmp = mPlayBackBytes[0] >> 3 & 0x1;

			if (mIsStopped != tmp) {
				mIsStopped = tmp;
			}

			if (mIsCued == 1) {
				// Only cued: bytes 1-2 hold the cued list. Otherwise bytes 3-4 hold the list cued
				// after the current one.
				if (mIsPlaying != 1 && mIsPaused != 1 && mIsStopped != 1)
					mCuedParentID = ((mPlayBackBytes[1] & 0xFF) << 8) | (mPlayBackBytes[2] & 0xFF);
				else
					mCuedParentID = ((mPlayBackBytes[3] & 0xFF) << 8) | (mPlayBackBytes[4] & 0xFF);
			} // end of if (mIsCued == 1)

			// The old parent is kept so that a list change can be detected further down.
			mPreviousParentID = mParentID;
			mParentID = DensiteByteParser.get2BytesVal(mPlayBackBytes[1], mPlayBackBytes[2]);

			if (mServiceVersion >= 400) {
				mPreviousClipId = mCurrentClipID;
				// Clip id in bytes 7-8; the previous id is kept to detect the end of a clip.
				mCurrentClipID = DensiteByteParser.get2BytesVal(mPlayBackBytes[7], mPlayBackBytes[8]);

				mPreviousClipLoopCount = mCurrentClipLoopCount;
				// The current clip loop count is read as 32 bits
				mCurrentClipLoopCount = ((mPlayBackBytes[9] & 0xFF) << 24) | ((mPlayBackBytes[10] & 0xFF) << 16)
						| ((mPlayBackBytes[11] & 0xFF) << 8) | (mPlayBackBytes[12] & 0xFF);

				// Loop count, bytes 9-12 high first, is zero-based on the card. After the
				// increment, loop 0 is shown as 1.
				log.debug("_111F - Current clip Loop Count = " + mCurrentClipLoopCount);
				// At this point mCurrentClipLoopCount is 0-indexed, increment
				// it to be 1-indexed
				mCurrentClipLoopCount++;
			}

			mState = mPlayBackBytes[5];

			// Priority: playing, then paused, stopped, cued, none. Flags 0x03 (cued and playing)
			// give 2, "Clip Playing".
			if (mIsPlaying == 1) {
				mPlaybackStatus = 2;
			} else if (mIsPaused == 1) {
				mPlaybackStatus = 3;
			} else if (mIsStopped == 1) {
				mPlaybackStatus = 4;
			} else if (mIsCued == 1) {
				mPlaybackStatus = 1; // cued
			} else {
				mPlaybackStatus = 0; // no clip cued
			}

			if (mServiceVersion >= 400) {
				// From version 400 the record bits can replace the status with 5 or 6, and the
				// state becomes two bytes.
				processRecordBytes(exMap);
			}

			if (mState == -1) {
				mState = 0;
			}

			// Order of the vdcpCmd array: cued, playing, paused, stopped, recording, post
			// recording, parent, cued parent, state.
			status = new int[] { mIsCued, mIsPlaying, mIsPaused, mIsStopped, mIsRecording, mIsPostRecording, mParentID, mCuedParentID, mState };

			exMap.put("vCueStatus", ServiceConstants.IntegerParams[mPlaybackStatus]);
			// Runs after the flags and ids are final, because it builds the status texts from
			// them.
			processPlayBackStatus();

			exMap.put("vdcpCmd", (new MTParameter(status, 1, true, 1)));

			if (mServiceVersion >= 400) {
				processPlaybackModeRCP200(exMap);

				// Do not process playback status if ClipListManager is
				// processing an update
				if (clipListManager.isProcessingUpdate()) {
					currentClipListDetail = null;
				} else {
					// ClipListDetail needs to be update only if
					// current clip list is different than previous one,
					// otherwise just update the current one (e.g. on a second
					// loop)
					if ((mPreviousParentID != mParentID) || (currentClipListDetail == null)) {
						if (log.isDebugEnabled()) {
							log.debug("_111F - PLAYBACK_MODE previous cliplist= " + mPreviousParentID + " current=" + mParentID);
						}
						currentClipListDetail = clipListManager.getClipListDetail(mParentID);

						if (log.isDebugEnabled()) {
							log.debug("_111F - PLAYBACK_MODE ClipListDetail=\n" + currentClipListDetail);
						}
					}
				}

				exMap.put("dClipListDetail", new MTParameter(currentClipListDetail, 1));
			}

			return true;
		}

		return false;
	}

	/**
	 * Publishes the RCP-200 view of playback: loaded and next list names ("EMPTY" when none), the
	 * current clip and its loop count, and the position and duration texts from the clip list
	 * manager.
	 */
	private void processPlaybackModeRCP200(Map<String, MTParameter> exMap) {

		exMap.put("dLoadedClipListID", new MTParameter(new Integer(mParentID).intValue()));

		RootNode clipList = findClipList(mParentID);
		if (clipList != null) {
			exMap.put("dLoadedClipListName", new MTParameter(clipList.mName));
		} else {
			exMap.put("dLoadedClipListName", new MTParameter("EMPTY"));
		}

		// The next list is shown only when it differs from the loaded one; if its id is unknown,
		// no entry is put and the panel keeps the old name.
		if (mCuedParentID != mParentID && (mParentID >= 0)) {
			RootNode nextClipList = findClipList(mCuedParentID);
			if (nextClipList != null) {
				exMap.put("dNextClipListName", new MTParameter(nextClipList.mName));
			}
		} else {
			exMap.put("dNextClipListName", new MTParameter("EMPTY"));
		}

		// When currentClipID is different from previousClipID, it means the clip has just finished playing
		// Therefore we need to grab current loop count from the previous clip ID
		if (mCurrentClipID != mPreviousClipId) {
			// The clip just changed, so the previous clip's final loop count is pushed at once
			// through notifyParameters, before the new clip's count in the exchange map replaces
			// it.
			Clip previousClip = clipListManager.getClip(mPreviousClipId);

			// Only refresh previousClip info if previous loop count for previous Clip is different
			// than current loop count received in Playback message
			if (previousClip != null && previousClip.getBodyLoop() != mPreviousClipLoopCount) {

				Map<String, MTParameter> map = new HashMap<String, MTParameter>();

				map.put("dCurrentClipLoopCount", new MTParameter(previousClip.getBodyLoop()));

				notifyParameters(map);

			}

		}

		exMap.put("dCurrentClipID", new MTParameter(mCurrentClipID));
		exMap.put("dCurrentClipIDSTR", new MTParameter(String.valueOf(mCurrentClipID)));

		exMap.put("dCurrentClipLoopCount", new MTParameter(mCurrentClipLoopCount));
		exMap.put("dCurrentClipLoopCountSTR", new MTParameter(String.valueOf(mCurrentClipLoopCount)));

		// The position text is computed by the clip list manager from the list, clip, loop and
		// position fields.
		String currentPosition = clipListManager.getCurrentPositionFormatted(mParentID, mCurrentClipID, mCurrentClipLoopCount, mPlayBackPosHour,
				mPlayBackPosMin, mPlayBackPosSec, mPlayBackFrame);
		exMap.put("dCurrentPlaybackPosition", new MTParameter(currentPosition));

		String totalDuration = clipListManager.getTotalDurationFormatted(mParentID);
		exMap.put("dTotalPlaybackDuration", new MTParameter(totalDuration));

	}

	/**
	 * Callback from PreloadManager.
	 * 
	 */
	public void writePreloadPersistence(Map<String, Integer> data) {
		// Preload settings are persisted only after all initial data has arrived.
		if (allDataReady) {
			dataToSave.putAll(data);
			saveData();
		}
	}

	/**
	 * Request the information of the clip list with the given uid.
	 * 
	 * @param uid
	 */
	public void retrieveClipListInfo(int uid) {
		// Requests one clip list's info; the command's id field takes bytes 2 and 3 of
		// DensiteByteParser.intToByteArray(uid).
		byte[] uidByte = DensiteByteParser.intToByteArray(uid);

		byte[] cmdByte = new byte[4];
		cmdByte[0] = GET_CLIP_LIST_INFO_BYTE[0];
		cmdByte[1] = GET_CLIP_LIST_INFO_BYTE[1];
		cmdByte[2] = uidByte[2];
		cmdByte[3] = uidByte[3];

		MTDensiteCommand cmd = createCommand(cmdByte, 10);
		setCommand(cmd, cmd.toString());
	}

	/**
	 * Request the information of the clip with the given uid.
	 * 
	 * @param uid
	 */
	public void retrieveClipInfo(int uid) {
		// Requests one clip's info, encoding the uid the same way.
		byte[] uidByte = DensiteByteParser.intToByteArray(uid);

		byte[] cmdByte = new byte[4];
		cmdByte[0] = GET_CLIPINFO_BYTE[0];
		cmdByte[1] = GET_CLIPINFO_BYTE[1];
		cmdByte[2] = uidByte[2];
		cmdByte[3] = uidByte[3];

		MTDensiteCommand cmd = createCommand(cmdByte, 10);
		setCommand(cmd, cmd.toString());
	}

	/**
	 * Notifies whether a refresh is in progress.
	 * 
	 * @param isRefreshing
	 */
	public void refreshStatus(boolean isRefreshing) {
		// Publishes 1 while a refresh runs and 0 when it ends, matching the two dRefreshInProgress
		// choices.
		int val = isRefreshing ? 1 : 0;
		Map<String, MTParameter> map = new HashMap<String, MTParameter>();
		map.put("dRefreshInProgress", new MTParameter(val));
		notifyParameters(map);
	}

	/**
	 * Update clip list info.
	 * 
	 * @param exMap
	 */
	private void updateClipListInfo(Map<String, MTParameter> exMap) {
		// Rebuilds the clip list choices, using each list's toString as label and value, lets the
		// preload manager update its own infos, and re-applies the selected index so the selected
		// id follows the new list.
		List<ClipList> clipLists = clipListManager.getClipLists();

		int size = clipLists.size();
		MTChoice[] choices = new MTChoice[size];
		int count = 0;

		for (ClipList cl : clipLists) {
			choices[count++] = new MTChoice(cl.toString(), cl.toString(), true);
		}

		MTChoiceInfo info = new MTChoiceInfo("Clip List", 0, choices, true);
		exMap.put("dClipList_INFO", new MTParameter(info, 22));

		preloadManager.updateParameterInfo(exMap);

		setClipListSelected("dClipList", currentClipListIndexSelected);
	}

	/**
	 * Stores the selected index and looks up its uid in the clip list manager. An index out of
	 * range gives id -1 and a warning. A null value does nothing.
	 */
	private void setClipListSelected(String key, Object val) {
		if (val != null) {
			Map<String, MTParameter> exMap = new HashMap<String, MTParameter>();
			currentClipListIndexSelected = ((Integer) val).intValue();

			List<ClipList> clipLists = clipListManager.getClipLists();
			ClipList cl = currentClipListIndexSelected >= 0 && currentClipListIndexSelected < clipLists.size()
					? clipLists.get(currentClipListIndexSelected) : null;
			if (cl != null) {
				currentClipListIdSelected = cl.getUid();
			} else {
				log.warn("setClipListSelected - Unable to retrieve clip list uid of selected index " + currentClipListIndexSelected);
				currentClipListIdSelected = -1;
			}

			exMap.put("dClipList", new MTParameter(currentClipListIndexSelected));
			notifyParameters(exMap);
		}
	}

	/**
	 * Process some record bytes
	 */
	private void processRecordBytes(final Map<String, MTParameter> exMap) {
		// Record bits of playback byte 0: bit 6 recording and bit 7 post recording. They take
		// priority over the playback status computed earlier.
		int tmp = mPlayBackBytes[0] >> 6 & 0x1;

		if (mIsRecording != tmp) {
			mIsRecording = tmp;
		}

		tmp = mPlayBackBytes[0] >> 7 & 0x1;

		if (mIsPostRecording != tmp) {
			mIsPostRecording = tmp;
		}

		if (mIsRecording == 1) {
			mPlaybackStatus = 5; // recording
		} else if (mIsPostRecording == 1) {
			mPlaybackStatus = 6; // stopping
		}

		// From version 400 the state is two bytes, 5-6, replacing the one-byte value read before.
		mState = DensiteByteParser.get2BytesVal(mPlayBackBytes[5], mPlayBackBytes[6]);

		byte[] loopNum = new byte[4];

		for (int i = 0; i < loopNum.length; i++)
			loopNum[i] = mPlayBackBytes[9 + i];

		// Position bytes: 13 frame, 14 seconds, 15 minutes, 16 hours.
		mPlayBackFrame = mPlayBackBytes[13];
		mPlayBackPosSec = mPlayBackBytes[14];
		mPlayBackPosMin = mPlayBackBytes[15];
		mPlayBackPosHour = mPlayBackBytes[16];

		// Published only when every field is in range (frames 0..29). Frame 5, seconds 30, minutes
		// 2 and hours 1 give "01:02:30.05".
		if ((mPlayBackFrame >= 0 && mPlayBackFrame <= 29) && (mPlayBackPosSec >= 0 && mPlayBackPosSec <= 59)
				&& (mPlayBackPosMin >= 0 && mPlayBackPosMin <= 59) && (mPlayBackPosHour >= 0 && mPlayBackPosHour <= 23)) {
			String duration = m2Digitformat.format(mPlayBackPosHour) + ":" + m2Digitformat.format(mPlayBackPosMin) + ":"
					+ m2Digitformat.format(mPlayBackPosSec) + "." + m2Digitformat.format(mPlayBackFrame);

			exMap.put("vPlaybackDura", new MTParameter(duration, 4, true, 2));
		}

	}

	/**
	 * Builds the card status text and the playing list and clip names, and dispatches each alarm
	 * only when its text changed.
	 */
	private void processPlayBackStatus() {
		String txt = "Stopped";
		String playingClipList = "N/A";
		String playingClip = "N/A";

		if (mIsPlaying == 1 || mIsPaused == 1 || mIsCued == 1) {
			// While playing or paused the loaded list is named; while only cued, the cued list is
			// named. For example "Playing Promo - 42".
			int id = mIsPlaying == 1 || mIsPaused == 1 ? mParentID : mCuedParentID;

			RootNode clipList = findClipList(id);
			Clip clip = clipListManager.getClip(mCurrentClipID);

			StringBuilder sb = new StringBuilder();

			if (mIsPlaying == 1)
				sb.append("Playing ");
			else if (mIsPaused == 1)
				sb.append("Paused ");
			else
				sb.append("Cued ");

			if (clipList == null) {
				sb.append("but clip list ID (");
				sb.append(id);
				sb.append(") was not found. ");
			} else {
				sb.append(clipList.mName);
				sb.append(" - ");
				sb.append(clipList.mID);
				playingClipList = clipList.mName;
			}

			if (clip != null) {
				playingClip = clip.getName();
			}

			txt = sb.toString();
		} else if (mIsStopped == 1) {
			txt = "Stopped";
		} else if (mIsRecording == 1) {
			txt = "Recording";
		} else if (mIsPostRecording == 1) {
			txt = "Stopping";
		}

		// Dispatching only on change avoids repeating the alarm for every playback message.
		if (clipStateTextAlarm == null || (!clipStateTextAlarm.equals(txt))) {
			clipStateTextAlarm = txt;

			int errorValue = getCardStatusAlarmValue(txt);
			dispatchAlarm(clipState, errorValue, txt);
		}

		if (playingClipListValue == null || (!playingClipListValue.equals(playingClipList))) {
			playingClipListValue = playingClipList;
			dispatchAlarm(alarmPlayingClipListName, playingClipListValue);
		}

		if (playingClipValue == null || (!playingClipValue.equals(playingClip))) {
			playingClipValue = playingClip;
			dispatchAlarm(alarmPlayingClipName, playingClipValue);
		}
	}

	/**
	 * Alarm level from the status text: "Stopped" gives 3, "Paused" or "Stopping" gives 4, and
	 * anything else 0.
	 */
	private int getCardStatusAlarmValue(String state) {
		if (state.indexOf("Stopped") >= 0)
			return 3;
		if (state.indexOf("Paused") >= 0 || state.indexOf("Stopping") >= 0)
			return 4;
		return 0;
	}

	/**
	 * Four unsigned bytes from idx, passed through checkRange (0..255) and joined with dots.
	 */
	private String readIP(byte[] bytes, int idx) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < 3; i++) {
			int part = checkRange(bytes[idx + i] & 0xff, 0, 255);
			sb.append(part);
			sb.append('.');
		}

		int part = checkRange(bytes[idx + 3] & 0xff, 0, 255);
		sb.append(part);

		return sb.toString();
	}

	/**
	 * Six bytes as lowercase hex joined with colons. Bytes are not zero-padded, so 0x0A prints as
	 * "a".
	 */
	private String readMAC(byte[] bytes, int idx) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < 5; i++) {
			String part = Integer.toHexString(bytes[idx + i] & 0xff);
			sb.append(part);
			sb.append(':');
		}

		String part = Integer.toHexString(bytes[idx + 5] & 0xff);
		sb.append(part);

		return sb.toString();
	}

	/**
	 * Asks for the CPU status; 0x1027 has the reply 0x1028 in getReceptionOpcode.
	 */
	private void refreshCPU(String type, Object val) {
		// request the CPU status
		byte[] msg = new byte[2];
		msg[0] = GET_CPU_STATUS_BYTE[0];
		msg[1] = GET_CPU_STATUS_BYTE[1];

		setCommand(0x1027, msg, "dCpMsg", false);
	}

	/**
	 * The rear type and an input status are both needed, since the reference and output statuses
	 * depend on them.
	 */
	private void refreshInputStatus(final Map<String, MTParameter> exMap) {
		if ((mRearType == -1) || (mInputStatusBytes == null))
			return;

		// processInputStatus runs first because processRefMismatch acts only once a reference
		// format is known.
		processInputStatus(exMap);
		processRefMismatch(exMap);
	}

	/**
	 * Writes the collected data to the card's persistent file, but not before all data is ready or
	 * during the post-init replay.
	 */
	private void saveData() {
		if (allDataReady && !postInitInProgress) {
			LatchUtilities.writePersistentData(data.token, dataToSave);
		}
	}

	/**
	 * Option key setters: index 0 audio, 1 Fill & Key, 2 record and 3 3D, the same order as the
	 * card option bits.
	 */
	private void setAudioKey(String type, Object val) {
		setKey("dAudOptionKeys", 0, val);
	}

	private void setFillKeyKey(String type, Object val) {
		setKey("dFillKeyOptionKeys", 1, val);
	}

	private void setRecordKey(String type, Object val) {
		setKey("dRecOptionKeys", 2, val);
	}

	private void set3DKey(String type, Object val) {
		setKey("d3DOptionKeys", 3, val);
	}

	/**
	 * IP configuration command (15 bytes): two opcode bytes, four bytes each of address, mask and
	 * gateway from parts[0..2], then a final 1.
	 */
	private void setBytes(byte[][] parts, String key, int idx) {
		byte[] msg = new byte[15];
		msg[0] = SET_IP_CONFIG_BYTE[0];
		msg[1] = SET_IP_CONFIG_BYTE[1];

		System.arraycopy(parts[0], 0, msg, 2, 4);
		System.arraycopy(parts[1], 0, msg, 6, 4);
		System.arraycopy(parts[2], 0, msg, 10, 4);

		msg[14] = (byte) 0x01;

		setCommand(0x1008, msg, key, false);
	}

	/**
	 * Cue command (15 bytes): opcode, cue state, the clip id as decimal text padded with spaces to
	 * eight bytes, then the checksum. Id 42 is sent as "42" followed by six spaces.
	 */
	private void setCue(String type, Object val) {

		byte[] msg = new byte[15];

		msg[0] = SET_PLAYBACK_MODE_BYTE[0];
		msg[1] = SET_PLAYBACK_MODE_BYTE[1];

		System.arraycopy(SET_CUE_STATE, 0, msg, 2, SET_CUE_STATE.length);

		byte[] clipIDByte = String.valueOf(val).getBytes();

		byte[] payload = new byte[8];
		Arrays.fill(payload, (byte) 32);

		// Write clip ID in the payload
		System.arraycopy(clipIDByte, 0, payload, 0, clipIDByte.length);

		System.arraycopy(payload, 0, msg, 6, 8);

		// The checksum covers bytes 4..14 and goes in byte 14 last.
		msg[14] = (byte) getChecksum(msg);

		setCommand(0x1120, msg, "vdcpCmdCue", false);
	}

	/**
	 * The RCP-200 cue ignores its own value and cues the selected clip list; with none selected,
	 * "-1" is sent.
	 */
	private void setCueRcp200(String type, Object val) {
		log.debug("setCueRcp200 - " + type + " " + val);
		setCue(type, currentClipListIdSelected);
	}

	/**
	 * Group enable: the current enables of all groups are copied and only the group numbered in
	 * the key ("aGrpEnable-N") is changed.
	 */
	private void setGrpEnable(String key, String type, Object val) {
		boolean v = ((Boolean) val).booleanValue();

		int index = Integer.parseInt(key.split("-")[1]);

		byte[] msg = new byte[mAudioGroupNum + 2];

		msg[0] = SET_AUDIO_CONFIG_BYTE[0];
		msg[1] = SET_AUDIO_CONFIG_BYTE[1];

		for (int i = 0; i < mAudioGroupNum; i++)
			msg[2 + i] = (byte) grpMute[i];

		msg[2 + index] = (byte) (v ? 1 : 0);

		setCommand(0x114D, msg, key, false);
	}

	/**
	 * The value must be the three byte arrays of address, mask and gateway.
	 */
	private void setIPAddress(String type, Object val) {
		byte[][] parts = (byte[][]) val;
		setBytes(parts, "dIPAddress", 0x02);
	}

	/**
	 * Option key: exactly eight hex digits are sent as four bytes; other lengths are ignored.
	 * "0A1B2C3D" gives 0x0A 0x1B 0x2C 0x3D, and a non-hex digit throws NumberFormatException.
	 */
	private void setKey(String key, int idx, Object val) {
		String v = (String) val;

		if (v.length() == 8) {
			byte[] msg = new byte[7];
			msg[0] = SET_OPTION_KEY_BYTE[0];
			msg[1] = SET_OPTION_KEY_BYTE[1];
			msg[2] = (byte) idx;

			for (int i = 0; i < 4; i++) {
				msg[3 + i] = (byte) Integer.decode("0x" + v.substring(i * 2, i * 2 + 2)).intValue();
			}

			setCommand(0x0108, msg, key, false);
		}
	}

	// -------------------------------- END global methods
	// --------------------------------

	protected void doExtraInit()
	{
		// initialize our adapters
		msbAdapter.setData(data);
		// The MSB adapter needs the card data set just before it.
		msbAdapter.initializeParameters("HMP-1801", "HMP-1801", "HMP-1801");
		
		// getEntries sets mServiceVersion, so it must run before initAlarms, which creates alarms
		// depending on the version.
		entrys = getEntries();

		// The card's directory must exist before its persistent data is read and later written.
		LatchUtilities.createDirectoryForCard(data.token);
		
		Map<String, Integer> savedData = LatchUtilities.readPersistentData(data.token);
		// Saved values are merged first so that saveData writes them back along with new ones.
		if (savedData != null) dataToSave.putAll(savedData);
		
		initAlarms(getDeviceName());
		init();
	}

	/**  
	 *   @return List of all the alarms supported by this card 
	*/
	protected Set<String> getAlarmSet() 		
	{
		// Keys of the five GPI alarms; setLedLevel maps each to its card index.
		Set<String> set = new HashSet<String>();
		set.add("avRefPres");
		set.add("avRefMis");
		set.add("lowMem");
		set.add("inLoss");
		set.add("outOfMem");
		return set;
	}

	/**
	 * Sends the LED level of one of our alarms to the card
	 */
	protected void setLedLevel(LEDConfigSupportedAlarm alarm, byte level)
	{
		// Maps the alarm key to the card index. Byte 4 repeats byte 2 of the last alarm
		// configuration reply for that index, so the alarm's other setting is kept.
		int idx = -1;
		if( alarm.getKey().equals("avRefPres") ) idx = NO_REFERENCE;
		else if( alarm.getKey().equals("avRefMis") ) idx = REF_MISMATCH;
		else if( alarm.getKey().equals("lowMem") ) idx = LOW_MEMORY;
		else if( alarm.getKey().equals("inLoss") ) idx = NO_INPUT;
		else if( alarm.getKey().equals("outOfMem") ) idx = OUT_OF_MEM;

		byte[] msg = new byte[5];
		msg[0] = SET_ALARM_CONFIG_BYTE[0];
		msg[1] = SET_ALARM_CONFIG_BYTE[1];
		msg[2] = (byte)idx;
		msg[3] = level;
		msg[4] = mAlarmBytes[idx][2];

		// 4381 is 0x111D, the set command matching the alarm configuration read with 0x111B.
		setCommand(4381, msg, alarm.getKey(), false);
	}

	/**
	 * Resets the IP configuration: opcode bytes 0x10 0x09, sent as 4105, that is 0x1009.
	 */
	private void setResetIPConfig(String type, Object val)
	{
		byte[] msg = new byte[2];
		msg[0] = 16;
		msg[1] = 9;

		setCommand(4105, msg, "dResetIPConfig", false);
	}

	/**
	 * Cue & play: the same layout as setCue but with the cue & play state, sent with opcode 4384
	 * (0x1120), as setCue is.
	 */
	private void setCueAndPlay(String type, Object val)
	{
		byte[] msg = new byte[15];
		msg[0] = SET_PLAYBACK_MODE_BYTE[0];
		msg[1] = SET_PLAYBACK_MODE_BYTE[1];
		System.arraycopy(SET_CUE_PLAY_STATE, 0, msg, 2, SET_CUE_PLAY_STATE.length);

		// convert the Integer to String then to byte[8]
		String payloadStr = String.valueOf(val);
		byte[] payloadByte = payloadStr.getBytes();
		byte[] payload = new byte[8];
		Arrays.fill(payload, (byte) ' ');
		System.arraycopy(payloadByte,0,payload,0,payloadByte.length);

		// then copy into our message array
		System.arraycopy(payload, 0, msg, 6, 8);
		msg[14] = (byte) getChecksum(msg);

		setCommand(4384, msg, "vdcpCmdCue&Play", false);

	}

	/**
	 * Like setCueRcp200, it ignores its own value and uses the selected clip list id.
	 */
	private void setCueAndPlayRcp200(String type, Object val)
	{
		log.debug("setCueAndPlayRcp200 - " + type + " " + val);

		// use our previously stored cliplist Selected Id to send our step 1 and step 2 commands
		setCueAndPlay(type,currentClipListIdSelected);
	}

	/**
	 * Update UI and internal video range values when video standard change
	 * @param val
	 * @param range
	 * @param keyRes
	 * @param keyLine
	 * @param lineVal
	 * @return index of the res wanted
	 */
	private int setMetaDataVideoRes(Object val, MetaDataLineRangeDef[] range, String keyRes, String keyLine, byte[] lineVal)
	{
		Map<String, MTParameter> param = new HashMap<String, MTParameter>();

		int tmp = ((Integer)val).intValue();
		int size = range[tmp].mMax - range[tmp].mMin + 1;
		int idx = 0;
		MTChoiceInfo chInf = new MTChoiceInfo();
		chInf.name = "Range";
		chInf.choices = new MTChoice[size];
		for (int i=range[tmp].mMin; i<=range[tmp].mMax; i++) {
			chInf.choices[idx] = new MTChoice(new Integer(i).toString(), null, true);
			idx++;
		}
		param.put(keyLine+"_INFO", new MTParameter(chInf, 22, true, 2));
		param.put(keyLine, new MTParameter((new Integer(lineVal[tmp]-range[tmp].mMin)), 1, true, 2));
		param.put(keyRes, new MTParameter(val, 1, true, 2));
		updateUI(param);

		return tmp;
	}

	/**
	 * Puts the map into the state table under its lock and notifies the proxy.
	 */
	private void updateUI(Map<String, MTParameter> param)
	{
		synchronized (ServiceStateTable) {
			ServiceStateTable.putAll(param);
		}
		notifyProxy();
	}

	/**
	 * Waits up to one second on syncWait, then publishes the parameter again, now as 0 because
	 * isLoaded was cleared.
	 */
	private void waitAndSendNo(String key)
	{
		try{
			synchronized (syncWait){
				syncWait.wait(1000);
			}
			synchronized (ServiceStateTable){
				if(ServiceStateTable.get(key) != null)
					ServiceStateTable.remove(key);
				ServiceStateTable.put(key, getLoad_V(null));
			}
			notifyProxyListeners();
		}catch (InterruptedException ie){
			log.error("waitAndSendNo - ", ie);
		}
	}

	public String getDeviceName()	{ return "HMP-1801"; 	}

	/**
	 * Logic to determine the card version and get the proper Entry[] array 
	 * @return Entry[]
	 */
	protected Entry[] getEntries() 
	{
		// Works out the panel and service version from the firmware major version; most version
		// tests elsewhere read the values set here.
		log.info("Service HMP-1801 Started");
        setThreadCodebase();
        
		String name = "HMP-1801";
		String comment = "High Definition Media Player Series";
		ServiceInfo serviceInfo = createServiceInfo("HMP-1801", "HMP-1801", "1.00", "0864-9900-100", "1.0.0");
		String serviceUI = "HMP1801_95";
		
		parseVersion();

		// Major 0 gets service version 400 and nothing else: the audio group count stays 0 and
		// grpMute is not created.
		if (majorVersion == 0) {
			mServiceVersion = 400;
		}
		else if ( (majorVersion > 5) && (majorVersion!=9) ) { 
            serviceUI = "FirmwareWarningPanel";
            canProcessUpdate = false;
            mServiceVersion = -1;
        }
		else {

			if (majorVersion == 1) {
				mServiceVersion = 100;
				mAudioGroupNum = 2;
				mCardMode = 0;
			}
			else if (majorVersion == 2) {
				mServiceVersion = 200;
				mAudioGroupNum = 2;
				mCardMode = 0;
			}
			else if (majorVersion == 3) {
				mServiceVersion = 300;
				mAudioGroupNum = 4;
				mCardMode = 0;
			}
			else if (((majorVersion >= 4) && (majorVersion <= 5)) || (majorVersion==9)) {

				// Majors 4 and 9 are treated alike as version 400, and 5 as 500.
				if ((majorVersion == 4) || (majorVersion==9)) {
					mServiceVersion = 400;
				} else if (majorVersion == 5){
					mServiceVersion = 500;
				}

				mAudioGroupNum = 4;

				// modify the Playback GPI mode
				PLAYBACK_GPI_COMMAND_STR = new String[] {"OFF","CUE","CUE & PLAY","PLAY","PAUSE","STOP"};

				// Card command to panel index per mode: in play mode card 6 shows as 2 (CUE &
				// PLAY) and 4 as 0 (OFF); -1 marks card commands with no panel entry.
				GPI_DENSITE_IDX_TO_PANEL_IDX = new int[][] {{ 1,3,4,5,0,-1,2 },{ -1,-1,-1,2,0,1,-1 } };  // from density command to panel select
				// Panel index to card command: play panel 2 sends 6, and record panels OFF, RECORD
				// and STOP send 4, 5 and 3.
				GPI_PANEL_IDX_TO_DENSITE_IDX = new int[][] {{ 4,0,6,1,2,3 },{ 4,5,3 }};  // from panel select wide to density command

                // A middle version of 1 or more on majors 4, 5 and 9 gives 510, which adds the "No
                // default clip" choice and the serial protocol.
                if (middleVersion>=1){
                    // newer firmware revision
                    mServiceVersion = 510;
                }
			}

			// handle the second configuration panel
			isVersionSupport3D = (majorVersion >= 5) && (majorVersion!=9);				

			// initialize group mute array
			grpMute = new int[mAudioGroupNum];
		}
		
		// Returns the entries for the chosen panel.
		return createEntries(name, comment, name, serviceInfo, serviceUI, HMP1801_0095Interface.class);
	}

	/**
	 * Base commands to send to HMP-1801 during initialization when in Playback mode
	 */
	protected List<MTDensiteCommand> getPlaybackInitializationCommands()
	{
		// Playback mode settings to request, growing with the service version.
		List<MTDensiteCommand> lst = new ArrayList<MTDensiteCommand>();

		// check if we changed the mode, we will still need to send a few command this time
		if ((isModeChanging) && (isSolo==false))
		{
			// After a mode change the last thumbnail configuration is sent back to the card,
			// unless solo.
			byte[] lastConfig = thClass.getThumbnailConfigBytes();
			
			byte[] msg = new byte[] {	SET_THUMBNAIL_CONFIG_BYTE[0], SET_THUMBNAIL_CONFIG_BYTE[1], 
					lastConfig[0], lastConfig[1], lastConfig[2], lastConfig[3], lastConfig[4] };
			lst.add(createCommand(msg, 20));
		}

		// basic / advanced playback commands
		lst.add(createCommand( GET_REF_SOURCE_BYTE, 10));
		lst.add(createCommand( GET_URS_FORMAT_BYTE, 10));
		// Frame timing request for LUT 0 with format byte -1 (0xFF); _1119 accepts both the
		// one-format and the all-format reply.
		lst.add(createCommand( new byte[] {GET_FS_TIMING_BYTE[0],GET_FS_TIMING_BYTE[1],0,-1}, 10));
		lst.add(createCommand( GET_DEFAULT_CLIP_ID_BYTE, 10));
		lst.add(createCommand( GET_INPUT_STATUS_BYTE, 10));
		if (mServiceVersion > 100)	{	// v1 is not using those 
			lst.add(createCommand( GET_AUDIO_CONFIG_BYTE, 10));
			lst.add(createCommand( GET_AUDIO_SOURCES_BYTE, 10));
		}
		if (mServiceVersion > 200)	{ 	// v3 is using those 
			// One output 2 request per format index 0..5.
			for (int i=0; i<6; i++)
				lst.add(createCommand( new byte[] {GET_OUTPUT_2_CONFIG_BYTE[0], GET_OUTPUT_2_CONFIG_BYTE[1], (byte)i }, 10));
			lst.add(createCommand( GET_OUTPUT_2_SOURCE_BYTE, 10));
			lst.add(createCommand( GET_AFD_INSERTION_BYTE, 10));
		}
		// Version 400 reads the 19-byte V2 video metadata; version 300 reads the older per-format
		// metadata.
		if (mServiceVersion > 300)	{ 	// v4 is using those 
			lst.add(createCommand( new byte[] {GET_VIDEO_METADATA_V2_BYTE[0], GET_VIDEO_METADATA_V2_BYTE[1], 0 }, 10));
			lst.add(createCommand( new byte[] {GET_VIDEO_METADATA_V2_BYTE[0], GET_VIDEO_METADATA_V2_BYTE[1], 1 }, 10));
			lst.add(createCommand( GET_FREEZE_MODE_BYTE, 10));
		}
		else if (mServiceVersion > 200) { 	// v3 is using those 

			// video metadata start line
			lst.add(createCommand( new byte[] {GET_VIDEO_METADATA_BYTE[0], GET_VIDEO_METADATA_BYTE[1], 0 }, 10));
			lst.add(createCommand( new byte[] {GET_VIDEO_METADATA_BYTE[0], GET_VIDEO_METADATA_BYTE[1], 1 }, 10));
		}

		return lst;
	}

	/**
	 * Base commands to send to HMP-1801 during initialization when in record mode
	 */
	protected List<MTDensiteCommand> getRecordInitializationCommands()
	{
		// In record mode the thumbnail configuration is set to fixed bytes, added last and only
		// when not solo.
		byte[] msg = new byte[] {	SET_THUMBNAIL_CONFIG_BYTE[0], SET_THUMBNAIL_CONFIG_BYTE[1], 
				1, 1, 1, 0, 0 };

		List<MTDensiteCommand> lst = new ArrayList<MTDensiteCommand>();
		
		lst.add(createCommand( GET_RECORD_BIT_RATE_BYTE, 10));
		lst.add(createCommand( GET_AUDIO_RECORD_OPTIONS_BYTE, 10));
		lst.add(createCommand( GET_DOLBY_METADATA_RECORD_OPTIONS_BYTE, 10));
		lst.add(createCommand( GET_CC_RECORD_OPTIONS_BYTE, 10));
		lst.add(createCommand( GET_TC_RECORD_OPTIONS_BYTE, 10));
		lst.add(createCommand( GET_AFD_RECORD_OPTIONS_BYTE, 10));
		lst.add(createCommand( GET_LOW_MEMORY_THRESHOLD_BYTE, 10));
		lst.add(createCommand( GET_RECORD_NAME_TAG_BYTE, 10));
		lst.add(createCommand( GET_AUDIO_PRESENCE_BYTE, 10));
		lst.add(createCommand( GET_METADATA_PRESENCE_BYTE, 10));
		lst.add(createCommand( GET_NAME_DROPPER_RECORD_OPTIONS_BYTE, 10));
		lst.add(createCommand( GET_INPUT_FORMAT_BYTE, 10));

		if (isSolo==false) lst.add(createCommand(msg, 20));

		return lst;
	}

	/**
	 * common HMP-1801 initialization that does not depends on the device mode
	 * @return command[] required to initialize the card
	 */
	protected List<MTDensiteCommand> getCommonInitializationCommands()
	{
		List<MTDensiteCommand> lst = new ArrayList<MTDensiteCommand>();

		// always do these first
		lst.add(createCommand( new byte[] {0, 8}, 10));
		lst.add(createCommand( new byte[] {1, 3}, 10));

		// version dependants 
		if (mServiceVersion >= 200) {
			lst.add(createCommand( GET_CARD_OPTIONS_BYTE, 10));
		}

		// static timeline thumbnail could be changed before source detection, wait for changes...
		if (!isModeChanging)	lst.add(createCommand( GET_THUMBNAIL_CONFIG_BYTE, 10));

		lst.add(createCommand( GET_IP_CONFIG_BYTE, 10));
		lst.add(createCommand( GET_HOSTNAME_BYTE, 10));
		lst.add(createCommand( GET_ETH_SPEED_BYTE, 10));
		lst.add(createCommand( GET_ETH_STATUS_BYTE, 10));
		lst.add(createCommand( GET_CPU_STATUS_BYTE, 10));
		lst.add(createCommand( GET_HW_CONFIG_BYTE, 10));

		if (mServiceVersion >= 300) {
			lst.add(createCommand( GET_CLIPS_WITH_AUDIO_BYTE, 10));
		}

		// MeterConfig & Meter Access
		if ((mServiceVersion >= 200) && (isSolo==false)) {
			
			// A known meter configuration is sent to the card; otherwise it is read from the card.
			byte[] almConfig = ralmClass.getMeterConfigBytes();
			if (almConfig != null)
			{
				byte[] msg = new byte[almConfig.length+2];
				msg[0] = SET_METERS_CONFIG_BYTE[0];
				msg[1] = SET_METERS_CONFIG_BYTE[1];
				for (int i=0; i<almConfig.length; i++)
					msg[2+i] = almConfig[i];
				
				lst.add(createCommand(msg, 20));
			}
			else lst.add(createCommand( GET_METERS_CONFIG_BYTE, 10));
		}

		// alarms status.
		final int ALARM_COUNT = (mServiceVersion >= 400 ? 5 : 2); 
		for (int i=0; i<ALARM_COUNT; i++)
		{
			byte[] tmpCmd = { GET_ALARM_CONFIG_BYTE[0], GET_ALARM_CONFIG_BYTE[1], (byte)i };
			lst.add(createCommand( tmpCmd, 10));
		}

		// GPI start/stop
		for (int i=0; i<6; i++)
		{
			// One GPI configuration request per GPI 0..5.
			byte[] tmpCmd = new byte[] { GET_GPIO_CONFIG_BYTE[0], GET_GPIO_CONFIG_BYTE[1], (byte)i };
			lst.add(createCommand(tmpCmd, 10));
		}

		// cue & play
		lst.add(createCommand( GET_PLAYBACK_MODE_BYTE, 10));

		// media query or nothing to get clip lists
        if (clipListManager.startLoadingClip()) {
            log.info("CLIP LOADING REQUESTED");

            lst.add(createCommand(GET_MEDIA_QUERY_BYTE, 10));
			if (mServiceVersion >= 400) {
			}
        }

		// get supported Protocol List
		if (mServiceVersion >= 510) {
			// Serial protocols exist only from version 510.
			lst.add(createCommand( GET_SERIAL_PROTOCOL_BYTE, 10));
		}


		return lst;
	}

	/**
	 * Creates initialization commands to retrieve settings from the HMP-1801 device.
	 * @return command[] required to initialize the card
	 */
	protected MTDensiteCommand[] getInitializationCommands()
	{
		// From version 400 only the card mode is requested; _116B then requests the rest for that
		// mode.
		List<MTDensiteCommand> lst = new ArrayList<MTDensiteCommand>();

		// start with the card info to detect the card mode
		if (mServiceVersion >= 400) {
			lst.add(createCommand( GET_CARD_MODE_BYTE, 10));
		}
		else {
			// dual mode not available before version 4
			lst.addAll(getPlaybackInitializationCommands());
			lst.addAll(getCommonInitializationCommands());
		}

		MTDensiteCommand[] cmds = new MTDensiteCommand[lst.size()];
		lst.toArray(cmds);
		return cmds;
	}

	@Override
	protected HashMap<String, MTParameter> getParamInfos()
	{
		// Builds every parameter info. mServiceVersion and mAudioGroupNum must already be set,
		// since several builders read them.
		HashMap<String, MTParameter> param = new HashMap<String, MTParameter>();
		
		getInitParamInfo(param);
		
		MTStatusInfo stInfo = new MTStatusInfo();
		stInfo.name = "Output Format";
		stInfo.status = new MTStatus[6];
		for (int i=0; i<6; i++) {
			stInfo.status[i] = new MTStatus(OUTPUT_FORMAT_STR[i],
											null, 
											1);
		} 
		// Output format names for the output format status text.
		param.put("vOutFormatStr_INFO", new MTParameter(stInfo, 23, true, 1));

		MTChoiceInfo chInf = new MTChoiceInfo();
		chInf.name = "Reference Source";
		chInf.choices = new MTChoice[4];
		chInf.choices[0] = new MTChoice(LEX.GenericKeys[75], null, true);
		chInf.choices[1] = new MTChoice(LEX.GenericKeys[76], null, true);
		chInf.choices[2] = new MTChoice(LEX.GenericKeys[77], null, true);
		chInf.choices[3] = new MTChoice("Internal", null, true);
		// Reference source choices; _1128 turns choice 2 on or off.
		param.put("avRefOrigin_INFO", new MTParameter(chInf, 22, true, 2));


		// Timing sliders start with the ranges of format 0; updateFSTimingINFO and
		// updateKeyTimingINFO switch them when the output format is known.
		MTSliderInfo slInfo = new MTSliderInfo(	LEX.GenericTitles[52],
												VERT_FRAMEDELAY_MINMAX[0][0], VERT_FRAMEDELAY_MINMAX[0][1],
												1.0, 100, 0.0, LEX.GenericUnits[7] );
		param.put("vVOutTiming0_INFO", new MTParameter(slInfo, 21, true, 1));

		slInfo = new MTSliderInfo(	LEX.GenericTitles[53],
									HORI_FRAMEDELAY_MINMAX[0][0], HORI_FRAMEDELAY_MINMAX[0][1],
									1.0, 100, 0.0, LEX.GenericUnits[12] );
		param.put("vHOutTiming0_INFO", new MTParameter(slInfo, 21, true, 1));

		slInfo = new MTSliderInfo(	LEX.GenericTitles[52],
									VERT_KEYOFFSET_MINMAX[0][0], VERT_KEYOFFSET_MINMAX[0][1],
									1.0, 100, 0.0, LEX.GenericUnits[7] );
		param.put("vVKeyTiming_INFO", new MTParameter(slInfo, 21, true, 1));

		slInfo = new MTSliderInfo(	LEX.GenericTitles[53],
									HORI_KEYOFFSET_MINMAX[0][0], HORI_KEYOFFSET_MINMAX[0][1],
									1.0, 100, 0.0, LEX.GenericUnits[12] );
		param.put("vHKeyTiming_INFO", new MTParameter(slInfo, 21, true, 1));

		try
		{
			// RTSP addresses use this host's address and the card token; the four audio tokens are
			// token_1_A to token_4_A.
			String rtspStr = InetAddress.getLocalHost().getHostAddress();
			param.put("rtspURL_Thumb", 	new MTParameter("rtsp://" + rtspStr + "/" + data.token,
											1, 
											true,
											1 ));

			audioTokens = new String[] {
					data.token + "_1_A", data.token + "_2_A",
					data.token + "_3_A", data.token + "_4_A"
			};
			
			String[] ALM_RTSP = {	"rtsp://" + rtspStr + "/" + audioTokens[0],
									"rtsp://" + rtspStr + "/" + audioTokens[1],
									"rtsp://" + rtspStr + "/" + audioTokens[2],
									"rtsp://" + rtspStr + "/" + audioTokens[3] };

			param.put("rtspURL_Audio", 	new MTParameter(ALM_RTSP,
											4, 
											true,
											1 ));

			ralmClass.setAudioTokens(audioTokens);
			thClass.setToken(data.token);
		}
		catch(Exception e)
		{}
		
		param.put("dLoadFactory", 	new MTParameter(new Integer(0),
							1, true, 2 ));
		
		param.put("dLocalConfig", 	new MTParameter(new Integer(0),
							1, true, 1		));
		
		// The service version as chosen by getEntries.
		param.put("dServiceVersion", 	new MTParameter(new Integer(mServiceVersion),
				1, true, 1			));

		chInf = new MTChoiceInfo();
		chInf.name = "Card Mode";
		chInf.choices = new MTChoice[2];
		chInf.choices[0] = new MTChoice("Playback",	null, true);
		chInf.choices[1] = new MTChoice("Record",	null, true);
		param.put("cardMode_INFO", new MTParameter(chInf, 22, true, 2) );
		
		param.put("dUserMode", 	new MTParameter(new Integer(userMode),
							1, true, 2		));
		
		param.put("dLoadConfig", 	new MTParameter(new Integer(0),
							1, true, 2		));
		param.put("dSaveConfig", 	new MTParameter(new Integer(0),
							1, true, 2		));
		
		getPlayBackParamVideoInfos(param);
		getRecordParamVideoInfos(param);
		getMetaDataInfos(param);
		initProtocolSelectionModel(param);
		
		// Starts as 0, that is no refresh running.
		param.put("dRefreshInProgress", new MTParameter( 0 ));

		return param;
	}

    /**
     * Maps a request opcode to the opcode that ends its reply; -1 for others. Requests answered in
     * chunks map to the completion message: 0x1130 to 0x1132, not the chunk 0x1131. Both 0x1155
     * and 0x1156 end with 0x1157.
     */
    protected int getReceptionOpcode(int opc) {
        switch (opc) {
            case 0x0008:
                return 0x0009;
            case 0x0103:
                return 0x0104;
            case 0x1000:
                return 0x1001;
            case 0x1006:
                return 0x1007;
            case 0x1012:
                return 0x1013;
            case 0x1027:
                return 0x1028;
            case 0x1029:
                return 0x102A;
            case 0x104D:
                return 0x104E;
            case 0x1050:
                return 0x1051;
            case 0x10A0:
                return 0x10A1;
            case 0x1110:
                return 0x1111;
            case 0x1115:
                return 0x1116;
            case 0x1118:
                return 0x1119;
            case 0x111B:
                return 0x111C;
            case 0x111E:
                return 0x111F;
            case 0x1124:
                return 0x1125;
            case 0x1127:
                return 0x1128;
            case 0x1130:
                return 0x1132;
            case 0x1140:
                return 0x1141;
            case 0x1145:
                return 0x1147;
            case 0x1148:
                return 0x1149;
            case 0x114B:
                return 0x114C;
            case 0x1153:
                return 0x1154;
            case 0x1155:
                return 0x1157;
            case 0x1156:
                return 0x1157;
            case 0x1158:
                return 0x1159;
            case 0x115B:
                return 0x115D;
            case 0x115E:
                return 0x1160;
            case 0x1161:
                return 0x1163;
            case 0x1164:
                return 0x1165;
            case 0x1167:
                return 0x1168;
            case 0x116A:
                return 0x116B;
            case 0x116F:
                return 0x1170;
            case 0x1172:
                return 0x1173;
            case 0x1175:
                return 0x1176;
            case 0x1178:
                return 0x1179;
            case 0x117B:
                return 0x117C;
            case 0x117E:
                return 0x117F;
            case 0x1181:
                return 0x1182;
            case 0x1184:
                return 0x1185;
            case 0x1186:
                return 0x1187;
            case 0x1188:
                return 0x1189;
            case 0x118A:
                return 0x118C;
            case 0x118D:
                return 0x118E;
            case 0x1190:
                return 0x1191;
            case 0x1194:
                return 0x1195;
            case 0x1198:
                return 0x119A;
            case 0x119F:
                return 0x11A0;
            default:
                return -1;
        }
    }

    @SuppressWarnings("unchecked")
    protected boolean messageReceived(MTDensiteCommand message, Map exMap) {
        // Each opcode goes to its handler, and the handler's result is returned. Raw thumbnail
        // data and unknown opcodes return false.
        switch (message.opcode) {
            // Pseudo opcode -2, which carries the stream control slot instead of a card message.
            case 0xFFFFFFFE:
                return (getControlSlot(message.message, (Map<String, MTParameter>) exMap));
            case 0x0009:
                return (_0009(message, (Map<String, MTParameter>) exMap));
            case 0x0104:
                return (_0104(message.message, (Map<String, MTParameter>) exMap));
            case 0x1001:
                return (_1001(message.message, (Map<String, MTParameter>) exMap));
            case 0x1007:
                return (_1007(message.message, (Map<String, MTParameter>) exMap));
            case 0x1013:
                return (_1013(message.message, (Map<String, MTParameter>) exMap));
            case 0x1028:
                return (_1028(message.message, (Map<String, MTParameter>) exMap));
            case 0x102A:
                return (_102A(message.message, (Map<String, MTParameter>) exMap));
            case 0x104E:
                return (_104E(message.message, (Map<String, MTParameter>) exMap));
            case 0x1051:
                return (_1051(message.message, (Map<String, MTParameter>) exMap));
            case 0x10A1:
                return (_10A1(message.message, (Map<String, MTParameter>) exMap));
            case 0x10A3:
                return (_10A3(message.message));
            case 0x1111:
                return (_1111(message.message, (Map<String, MTParameter>) exMap));
            case 0x1116:
                return (_1116(message.message, (Map<String, MTParameter>) exMap));
            case 0x1119:
                return (_1119(message.message, (Map<String, MTParameter>) exMap));
            case 0x111C:
                return (_111C(message.message, (Map<String, MTParameter>) exMap));
            case 0x111F:
                return (_111F(message.message, (Map<String, MTParameter>) exMap));
            case 0x1125:
                return (_1125(message.message, (Map<String, MTParameter>) exMap));
            case 0x1128:
                return (_1128(message.message, (Map<String, MTParameter>) exMap));
            case 0x1131:
                return (_1131(message.message, (Map<String, MTParameter>) exMap));
            case 0x1132:
                return (_1132(message.message, (Map<String, MTParameter>) exMap));
            case 0x1141:
                return (_1141(message.message, (Map<String, MTParameter>) exMap));
            case 0x1146:
                return (_1146(message.message, (Map<String, MTParameter>) exMap));
            case 0x1147:
                return (_1147(message.message, (Map<String, MTParameter>) exMap));
            case 0x1149:
                return (_1149(message.message, (Map<String, MTParameter>) exMap));
            case 0x114C:
                return (_114C(message.message, (Map<String, MTParameter>) exMap));
            case 0x1154:
                return (_1154(message.message, (Map<String, MTParameter>) exMap));
            case 0x1157:
                return (_1157(message.message, (Map<String, MTParameter>) exMap));
            case 0x1159:
                return (_1159(message.message, (Map<String, MTParameter>) exMap));
            case 0x115C:
                return (_115C(message.message, (Map<String, MTParameter>) exMap));
            case 0x115D:
                return (_115D(message.message, (Map<String, MTParameter>) exMap));
            case 0x115F:
                return (_115F(message.message, (Map<String, MTParameter>) exMap));
            case 0x1160:
                return (_1160(message.message, (Map<String, MTParameter>) exMap));
            case 0x1162:
                return (_1162(message.message, (Map<String, MTParameter>) exMap));
            case 0x1163:
                return (_1163(message.message, (Map<String, MTParameter>) exMap));
            case 0x1165:
                return (_1165(message.message, (Map<String, MTParameter>) exMap));
            case 0x1168:
                return (_1168(message.message, (Map<String, MTParameter>) exMap));
            case 0x116B:
                return (_116B(message.message, (Map<String, MTParameter>) exMap));
            case 0x1170:
                return (_1170(message.message, (Map<String, MTParameter>) exMap));
            case 0x1173:
                return (_1173(message.message, (Map<String, MTParameter>) exMap));
            case 0x1176:
                return (_1176(message.message, (Map<String, MTParameter>) exMap));
            case 0x1179:
                return (_1179(message.message, (Map<String, MTParameter>) exMap));
            case 0x117C:
                return (_117C(message.message, (Map<String, MTParameter>) exMap));
            case 0x117F:
                return (_117F(message.message, (Map<String, MTParameter>) exMap));
            case 0x1182:
                return (_1182(message.message, (Map<String, MTParameter>) exMap));
            case 0x1185:
                return (_1185(message.message, (Map<String, MTParameter>) exMap));
            case 0x1187:
                return (_1187(message.message, (Map<String, MTParameter>) exMap));
            case 0x1189:
                return (_1189(message.message, (Map<String, MTParameter>) exMap));
            case 0x118B:
                return (_118B(message.message, (Map<String, MTParameter>) exMap));
            case 0x118C:
                return (_118C(message.message, (Map<String, MTParameter>) exMap));
            case 0x118E:
                return (_118E(message.message, (Map<String, MTParameter>) exMap));
            case 0x1191:
                return (_1191(message.message, (Map<String, MTParameter>) exMap));
            case 0x1193:
                return (_1193(message.message, (Map<String, MTParameter>) exMap));
            case 0x1195:
                return (_1195(message.message, (Map<String, MTParameter>) exMap));
            case 0x1199:
                return (_1199(message.message, (Map<String, MTParameter>) exMap));
            case 0x119A:
                return (_119A(message.message, (Map<String, MTParameter>) exMap));
            case 0x11A0:
                return (_11A0(message.message, (Map<String, MTParameter>) exMap));
            case 0x11A3:
                return (_11A3(message.message, (Map<String, MTParameter>) exMap));
            case 0x11A8:
                return (_11A8(message.message, (Map<String, MTParameter>) exMap));

            // Raw thumbnail data is handed to the thumbnail class.
            case 0x49504547:
                thClass.setData(message.message);
                break;

            default:
                return false;
        }
        return false;
    }

    private boolean _1193(byte[] message, Map<String, MTParameter> exMap) {
        // Post record progress as a signed byte, published as is.
        mPostRecordProgress = message[0];
        exMap.put("postRecProg", new MTParameter(new Integer(mPostRecordProgress), 1, true, 2));
        return true;
    }

    /**
     * Record name, NUL terminated: the last character is dropped. The payload must hold at least
     * the terminator, since an empty one makes substring throw.
     */
    private boolean _1195(byte[] message, Map<String, MTParameter> exMap) {// clip name, null terminated
        String name = new String(message);
        name = name.substring(0, name.length() - 1);
        exMap.put("fnamelbl", new MTParameter(name, 4, true, 2));
        return true;
    }

    /**
     * Clip media query chunk: bytes 0-1 are the sequence, and the rest is appended until 0x119A.
     */
    private boolean _1199(byte[] m, Map<String, MTParameter> exMap) {  // one chunk of the clip media query reply
        mClipMediaQuerySequence = ((m[0] & 0xff) << 8) | (m[1] & 0xff);

        if (mClipMediaQueryBytes == null) {
            mClipMediaQueryBytes = new Vector<Byte>();
        }

        for (int i = 2; i < m.length; i++) {
            mClipMediaQueryBytes.add(new Byte(m[i]));
        }

        return false;
    }

    /**
     * Clip media query completion. When the count matches, each NUL-separated "name" + four-digit
     * id is added to the clip name table, for example "Intro0007" gives 7 mapped to "Intro".
     */
    private boolean _119A(byte[] m, Map<String, MTParameter> exMap) {  // clip media query completed
        int numberOfMsgs = ((m[0] & 0xff) << 8) | (m[1] & 0xff);

        byte[] clipMediaQueryByte = null;
        int status = (mClipMediaQuerySequence + 1 == numberOfMsgs) ? 1 : 0;

        if (status == 1) {
            if (mClipMediaQueryBytes != null) {
                clipMediaQueryByte = new byte[mClipMediaQueryBytes.size()];

                for (int i = 0; i < mClipMediaQueryBytes.size(); i++) {
                    clipMediaQueryByte[i] = mClipMediaQueryBytes.get(i).byteValue();
                }

                try {
                    String clipInfoStr = new String(clipMediaQueryByte);
                    String clipInfo[] = clipInfoStr.split("\\\0");
                    // each entry is the clip name followed by a 4 digit id
                    for (int i = 0; i < clipInfo.length; i++) {
                        String name = "No Name";
                        String idStr = "0000";

                        if (clipInfo[i].length() > 4) {
                            name = clipInfo[i].substring(0, clipInfo[i].length() - 4);
                        }

                        if (clipInfo[i].length() >= 4) {
                            idStr = clipInfo[i].substring(clipInfo[i].length() - 4, clipInfo[i].length());
                        }

                        // Entries are added or replaced; the table is not cleared here, so names
                        // of removed clips stay until getMediaQuery clears it.
                        mClipNameTable.put(new Integer(Integer.parseInt(idStr)), name);
                    }

                    exMap.put("clipNameInfo", new MTParameter(mClipNameTable, 12, true, 2));
                } catch (Exception e) {
                    // A bad id is logged, and entries parsed before it stay in the table.
                    log.error("_119A - Exception in CLIP_MEDIA_QUERY_COMPLETED", e);
                }
            }

            if (mClipMediaQueryBytes != null) {
                mClipMediaQueryBytes.clear();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * V2 video metadata. Byte 1 bits 0-1 are AFD, 2 DM, 3 TC, 4 CC and 5 ND; bytes 2-7 AFD lines,
     * 8-13 DM lines, 14 SDID, 15-17 TC lines and 18 TC duplicate. For example byte 1 = 0x2D gives
     * AFD 1, DM 1, TC 1, CC 0, ND 1.
     */
    private boolean _1191(byte[] message, Map<String, MTParameter> exMap) {// video metadata insertion settings
        // The message array itself becomes the cache that the line setters change and
        // setVideoMetadata sends; it must have at least 19 bytes.
        mVideoMetadataBytes = message;

        if (mAFDInsert != ((mVideoMetadataBytes[1] >> 0) & 0x3)) {
            mAFDInsert = (mVideoMetadataBytes[1] >> 0) & 0x03;
            exMap.put("vAfdInsertion", new MTParameter(new Integer(mAFDInsert), 1, true, 1));
        }

        if (mDMInsert != ((mVideoMetadataBytes[1] >> 2) & 0x1)) {
            mDMInsert = (mVideoMetadataBytes[1] >> 2) & 0x01;
            exMap.put("dmInsert", new MTParameter(new Integer(mDMInsert), 1, true, 1));
        }

        if (mTCInsert != ((mVideoMetadataBytes[1] >> 3) & 0x1)) {
            mTCInsert = (mVideoMetadataBytes[1] >> 3) & 0x01;
            exMap.put("tcInsert", new MTParameter(new Integer(mTCInsert), 1, true, 1));
        }

        if (mCCInsert != ((mVideoMetadataBytes[1] >> 4) & 0x1)) {
            mCCInsert = (mVideoMetadataBytes[1] >> 4) & 0x01;
            exMap.put("ccInsert", new MTParameter(new Integer(mCCInsert), 1, true, 1));
        }

        if (mNDInsert != ((mVideoMetadataBytes[1] >> 5) & 0x1)) {
            mNDInsert = (mVideoMetadataBytes[1] >> 5) & 0x01;
            exMap.put("ndInsert", new MTParameter(new Integer(mNDInsert), 1, true, 1));
        }

        for (int i = 0; i < 6; i++) {
            mAFDLineInsert[i] = mVideoMetadataBytes[i + 2];

            if (mAFDVidResSel == i) {
                // Only the selected resolution's line is shown, as an offset from its range
                // minimum.
                exMap.put("afdLine-", new MTParameter(new Integer(mAFDLineInsert[i] - AFD_LINE_RANGE[i].mMin), 1, true, 1));
            }
        }

        for (int i = 0; i < 6; i++) {
            mDMLineInsert[i] = mVideoMetadataBytes[i + 8];

            if (mDMVidResSel == i) {
                exMap.put("dmLine-", new MTParameter(new Integer(mDMLineInsert[i] - DM_LINE_RANGE[i].mMin), 1, true, 1));
            }
        }

        mDMPacketSDIDLineInsert = mVideoMetadataBytes[14];
        exMap.put("dmPacketsdid", new MTParameter(new Integer(mDMPacketSDIDLineInsert - DM_PACKETSDID_RANGE.mMin), 1, true, 1));

        // TC lines in bytes 15 to 17, the remaining resolutions share byte 17
        for (int i = 0; i < 6; i++) {
            // Formats 0 and 1 have their own TC bytes 15 and 16; formats 2 to 5 all read byte 17.
            int byteIdx = i + 15;

            if (byteIdx >= 18) {
                byteIdx = 17;
            }

            mTCLineInsert[i] = mVideoMetadataBytes[byteIdx];

            if (mTCVidResSel == i) {
                exMap.put("tcLine-", new MTParameter(new Integer(mTCLineInsert[i] - TC_LINE_RANGE[i].mMin), 1, true, 1));
            }
        }

        //MD 18
        mTCDuplicate = mVideoMetadataBytes[18];

        // Duplication is allowed only with TC insertion on and both SD TC lines (formats 0 and 1)
        // below 19.
        boolean duplicateActive = ((mTCInsert == 1) && (mTCLineInsert[0] < 19) && (mTCLineInsert[1] < 19));

        if (mTCDuplicateInfo.isEnabled() != duplicateActive) {
            mTCDuplicateInfo.setEnabled(duplicateActive);
            exMap.put("tcDuplicate_INFO", mTCDuplicateInfo);
        }

        // When duplication is not allowed but still set, a command clears it; setTCDuplicateLine
        // also sets byte 18 of the cached message to 0.
        if (!duplicateActive && mTCDuplicate == 1) {
            setTCDuplicateLine("tcDuplicate", new Integer(0));
        }

        exMap.put("tcDuplicate", new MTParameter(new Integer((int) (mTCDuplicate)), 1, true, 1));

        // Re-checks line conflicts with the new settings.
        checkMetadataLineConflict(exMap);

        return true;
    }

    /**
     * Checks both SD formats (0 and 1) for two active metadata types on the same line, and
     * publishes each flag only when it changes.
     */
    private void checkMetadataLineConflict(Map<String, MTParameter> exMap) {
        boolean sdConflict[] = new boolean[2];
        boolean tcInsertion = mTCInsert == 1;
        boolean tcDuplicate = mTCDuplicate == 1;
        boolean afdInsertion = mAFDInsert != 0;
        boolean dolbyInsertion = mDMInsert == 1;
        boolean ndInsertion = mNDInsert == 1;

        for (int i = 0; i < 2; i++) {
            sdConflict[i] = isMetadataHasConflict(tcInsertion, tcDuplicate, afdInsertion, dolbyInsertion, ndInsertion,
                    mTCLineInsert[i], mAFDLineInsert[i], mDMLineInsert[i]);
        }

        if (sdConflict[0] != mSD525MetadataLineConflict) {
            mSD525MetadataLineConflict = sdConflict[0];
            exMap.put("dSD525InsertionConflict", new MTParameter(new Boolean(mSD525MetadataLineConflict), 5, true, 1));
        }

        if (sdConflict[1] != mSD625MetadataLineConflict) {
            mSD625MetadataLineConflict = sdConflict[1];
            exMap.put("dSD625InsertionConflict", new MTParameter(new Boolean(mSD625MetadataLineConflict), 5, true, 1));
        }
    }

    private boolean isMetadataHasConflict(boolean tcInsertion, boolean tcDuplicate, boolean afdInsertion, boolean dolbyInsertion, boolean ndInsertion, int tcLine, int afdLine, int dolbyLine) {
        // To make the code more clear and readable we create for each metadata
        // a two elements array one with its line number the other its active state.
        int[] lines = {
                tcLine, // main TC line
                tcLine + 2, // TC duplicate line is main line + 2,
                afdLine,
                dolbyLine,
                18      //ND line
        };
        boolean[] isActive = {
                tcInsertion,
                tcInsertion && tcDuplicate,
                afdInsertion,
                dolbyInsertion,
                ndInsertion
        };

        // TC main and duplicate line cannot be 21
        if ((isActive[0] && (lines[0] == 21))
                || (isActive[1] && (lines[1] == 21))) {
            return true;
        }

        // Finally, we compare all line numbers between them.
        for (int i = 0; i < 5; i++) {
            for (int j = i; j < 5; j++) {
                // the TC main/duplicate pair and the AFD/Dolby pair are not compared.
                if (i != j) {
                    if (!((i == 0) && (j == 1))) {
                        if (!((i == 2) && (j == 3))) {
                            if (isActive[i] && isActive[j]) {
                                if (lines[i] == lines[j]) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Requests one clip list's info from version 400: a two-byte uid, opcode 0x118A, final reply
     * 0x118C.
     */
    private void getClipListInfo(String type, Object val) {
        if (mServiceVersion >= 400) {
            mClipListInfoBytes = null;
            int clipListUid = ((Integer) val).intValue();
            byte[] msg = new byte[4];
            msg[0] = GET_CLIP_LIST_INFO_BYTE[0];
            msg[1] = GET_CLIP_LIST_INFO_BYTE[1];
            msg[2] = (byte) (clipListUid >> 8);
            msg[3] = (byte) (clipListUid);
            setCommand(0x118A, msg, "clipLstInf", true);
        }
    }

    /**
     * Clip list info chunk: bytes 0-1 are the sequence, and the rest is appended until 0x118C.
     */
    private boolean _118B(byte[] m, Map<String, MTParameter> exMap) {  // one chunk of the clip list info reply
        mClipListInfoSequence = ((m[0] & 0xff) << 8) | (m[1] & 0xff);

        if (mClipListInfoBytes == null) {
            mClipListInfoBytes = new Vector<Byte>();
        }

        for (int i = 2; i < m.length; i++) {
            mClipListInfoBytes.add(new Byte(m[i]));
        }

        return false;
    }

    /**
     * Clip list info completion. The properties are handed to the clip list manager, their CLIP1,
     * CLIP2, ... ids are added to the matching root node, and once all lists are loaded the list
     * choices are rebuilt.
     */
    private boolean _118C(byte[] m, Map<String, MTParameter> exMap) {  // clip list info completed
        int numberOfMsgs = ((m[0] & 0xff) << 8) | (m[1] & 0xff);
        int status = ((mClipListInfoSequence + 1) == numberOfMsgs) ? 1 : 0;

        if (status == 1) {
            if (mClipListInfoBytes != null) {
                String CLIP_LIST_ID_PROP = "CLIP_LIST_ID";
                String CLIP_PROP = "CLIP";
                try {
                    int index = 1;
                    // Chunks are joined and parsed after NUL bytes become line breaks.
                    Properties clipListProp = convertByteVectorToProperties(mClipListInfoBytes);

                    Integer uid = Integer.valueOf(clipListProp.getProperty(CLIP_LIST_ID_PROP));
                    clipListManager.clipListFinishedLoaded(uid, clipListProp);

                    if (clipListProp.containsKey(CLIP_LIST_ID_PROP)) {
                        Integer listID = Integer.valueOf(clipListProp.getProperty(CLIP_LIST_ID_PROP));

                        // Clips are read in order until the first missing CLIPn. CLIP1..CLIP3
                        // leave index at 4, so CLIP_NUM becomes "3".
                        while (clipListProp.containsKey(CLIP_PROP + index)) {
                            Integer clipID = Integer.valueOf(clipListProp.getProperty(CLIP_PROP + index));

                            if (mRootNodes.containsKey(listID)) {
                                RootNode rn = mRootNodes.get(listID);

                                // An id already in the node is not added again, so re-reading a
                                // list does not duplicate clips.
                                if (!rn.mElement.contains(clipID)) {
                                    rn.mElement.add(clipID);
                                }
                            }

                            index++;
                        }

                        exMap.put("clipLst", new MTParameter(mRootNodes, 1, true, 1));
                        clipListProp.put("CLIP_NUM", new Integer(index - 1).toString());

                        // Only when every requested list has arrived are the manager's map and the
                        // new choices published.
                        if (clipListManager.isLoadingClipListInfoDone()) {
                            mClipListInformationMap = clipListManager.getClipListMap();
                            exMap.put("clipLstInf", new MTParameter(mClipListInformationMap, 12, true, 1));

                            updateClipListInfo(exMap);
                        }
                    }
                } catch (Exception e) {
                    log.error("_118C - Error building the Properties of clip list", e);
                }
            }

            if (mClipListInfoBytes != null) {
                mClipListInfoBytes.clear();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Requests one clip's metadata presence from version 400 (opcode 0x11A2); the reply is handled
     * by _11A3.
     */
    private void getClipMetadataPresence(String type, Object val) {
        if (mServiceVersion >= 400) {
            int clipUid = ((Integer) val).intValue();
            byte[] msg = new byte[4];
            msg[0] = (byte) 0x11;
            msg[1] = (byte) 0xA2;
            msg[2] = (byte) (clipUid >> 8);
            msg[3] = (byte) (clipUid);
            setCommand(0x11A2, msg, "dMetaPresInf", true);
        }
    }

    /**
     * Metadata presence of one clip: bytes 0-1 clip uid, then one byte each for AFD, Dolby, TC, CC
     * and ND, where 1 means present.
     */
    private boolean _11A3(byte[] m, Map<String, MTParameter> exMap) {  // clip metadata presence reply
        int clipUid = ((m[0] & 0xff) << 8) | (m[1] & 0xff);

        boolean afdPresence = m[2] == 1;
        boolean dolbyMetadataPresence = m[3] == 1;
        boolean timeCodePresence = m[4] == 1;
        boolean closedCapPresence = m[5] == 1;
        boolean nameDropperPresence = m[6] == 1;

        Integer tmpId = new Integer(clipUid);
        ClipMetadata newMeta = new ClipMetadata(afdPresence, dolbyMetadataPresence, timeCodePresence, closedCapPresence, nameDropperPresence);
        ClipMetadata cm = mClipMetaInformationMap.get(tmpId);

        boolean needUpdate = false;

        // The map is republished only when the clip is new or one of its flags differs.
        needUpdate = (cm == null ||
                afdPresence != cm.isAfdPresence() || dolbyMetadataPresence != cm.isDolbyMetadataPresence() ||
                timeCodePresence != cm.isTimecodePresence() || closedCapPresence != cm.isClosedCapPresence() || nameDropperPresence != cm.isNameDropperPresence());

        if (needUpdate) {
            mClipMetaInformationMap.put(tmpId, newMeta);
            exMap.put("dMetaPresInf", new MTParameter(mClipMetaInformationMap, 12, true, 1));
        }

        return true;
    }

    /**
     * Freeze mode byte, published on change.
     */
    private boolean _118E(byte[] message, Map<String, MTParameter> exMap) {// freeze mode status
        int curFreezeMode = (int) message[0];

        if (mFreezeMode != curFreezeMode) {
            mFreezeMode = curFreezeMode;
            exMap.put("freezelbl", new MTParameter(new Integer(curFreezeMode), 1, true, 2));
        }

        return true;
    }

	/**
	 * Metadata presence in record mode. TC, CC and ND each come in two bytes that are ORed; a
	 * present flag (1) clears the alarm and any other value raises it.
	 */
	private boolean _1189(byte[] msg, Map<String, MTParameter> exMap) {
		int curAFDPres = msg[0];
		if (mAFDPres != curAFDPres) {
			mAFDPres = curAFDPres;
			exMap.put("afdPres", new MTParameter(new Integer(mAFDPres), 1, true, 2));
			dispatchAlarm(logID_afd, (mAFDPres == 1 ? 0 : 1));
		}
		int curDolbyMetaPres = msg[1];
		if (mDolbyMetaPres != curDolbyMetaPres) {
			mDolbyMetaPres = curDolbyMetaPres;
			exMap.put("dlyMetaPres", new MTParameter(new Integer(mDolbyMetaPres), 1, true, 2));
			dispatchAlarm(logID_dolby, (mDolbyMetaPres == 1 ? 0 : 1));
		}
		int curTCPres = msg[2] | msg[3];
		if (mTCPres != curTCPres) {
			mTCPres = curTCPres;
			exMap.put("TCPres", new MTParameter(new Integer(mTCPres), 1, true, 2));
			dispatchAlarm(logID_tc, (mTCPres == 1 ? 0 : 1));
		}
		int curCCPres = msg[4] | msg[5];
		if (mCCPres != curCCPres) {
			mCCPres = curCCPres;
			exMap.put("ccPres", new MTParameter(new Integer(mCCPres), 1, true, 2));
			dispatchAlarm(logID_cc, (mCCPres == 1 ? 0 : 1));
		}
		int curNDPres = msg[6] | msg[7];
		if (mNDPres != curNDPres) {
			mNDPres = curNDPres;
			exMap.put("ndPres", new MTParameter(new Integer(mNDPres), 1, true, 2));
			dispatchAlarm(logID_nd, (mNDPres == 1 ? 0 : 1));
		}
		return true;
	}

	/**
	 * Audio presence in record mode. When any of the first six bytes changed, each of the 16
	 * channels gets its status from the group flag and the non-PCM mask in bytes 4-5. Payloads
	 * under six bytes are rejected.
	 */
	private boolean _1187(byte[] message, Map<String, MTParameter> exMap) {
		boolean changed = false;
		int[] isNonPCM = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		if (message.length < 6) return false;

		for (int i = 0; i < mAudioInputGroupStatus.length; i++) {
			if (mAudioInputGroupStatus[i] != message[i]) {
				mAudioInputGroupStatus[i] = message[i];
				changed = true;
			}
		}

		if (changed) {
			// bytes 4 and 5 hold one non-PCM bit per audio channel
			int allNonPCM = message[4] << 8 | message[5] & 0xff;
			allNonPCM &= 0xffff;
			int pos = 1;
			// Bit i marks channel i as non-PCM (2). With bytes 0x00 0x05 and group 0 present,
			// channels 0..3 give 3, 1, 3, 1: non-PCM, PCM, non-PCM, PCM.
			for (int i = 0; i < 16; i++) {
				if ((allNonPCM & pos) > 0) {
					isNonPCM[i] = 2;
				}
				pos <<= 1;
			}
			for (int i = 0; i < 4; i++) {
				int isOn = mAudioInputGroupStatus[i];
				exMap.put(AUDIO_TYPE_PRES[i * 4 + 0], new MTParameter(new Integer(isNonPCM[i * 4 + 0] | isOn), 1, true, 2));
				exMap.put(AUDIO_TYPE_PRES[i * 4 + 1], new MTParameter(new Integer(isNonPCM[i * 4 + 1] | isOn), 1, true, 2));
				exMap.put(AUDIO_TYPE_PRES[i * 4 + 2], new MTParameter(new Integer(isNonPCM[i * 4 + 2] | isOn), 1, true, 2));
				exMap.put(AUDIO_TYPE_PRES[i * 4 + 3], new MTParameter(new Integer(isNonPCM[i * 4 + 3] | isOn), 1, true, 2));
				// A group value of 1 means present and clears its alarm.
				dispatchAlarm(logID_AudGrp[i], (isOn == 1 ? 0 : 1));
			}
		}
		return true;
	}

	private boolean _1182(byte[] message, Map<String, MTParameter> exMap) {
		// Low memory threshold byte, published on change.
		int curThreshold = message[0];
		if (curThreshold != mMemThreshold) {
			mMemThreshold = curThreshold;
			exMap.put("memThresh", new MTParameter(new Integer(mMemThreshold), 1, true, 2));
		}
		return true;
	}

	/**
	 * AFD extraction setting in record mode.
	 */
	private boolean _117F(byte[] message, Map<String, MTParameter> exMap) {
		int curAFD = message[0];
		if (curAFD != mAFDRecEnable) {
			mAFDRecEnable = curAFD;
			exMap.put("afdInsertRec", new MTParameter(new Integer(mAFDRecEnable), 1, true, 2));
		}
		return true;
	}

	/**
	 * TC extraction setting in record mode.
	 */
	private boolean _117C(byte[] message, Map<String, MTParameter> exMap) {
		int curTC = message[0];
		if (curTC != mTCEnable) {
			mTCEnable = curTC;
			exMap.put("timeCode", new MTParameter(new Integer(mTCEnable), 1, true, 2));
		}
		return true;
	}

	/**
	 * CC extraction setting in record mode.
	 */
	private boolean _1179(byte[] message, Map<String, MTParameter> exMap) {
		int curCC = message[0];
		if (curCC != mCCEnable) {
			mCCEnable = curCC;
			exMap.put("closeCap", new MTParameter(new Integer(mCCEnable), 1, true, 2));
		}
		return true;
	}

	/**
	 * Namedropper extraction setting in record mode.
	 */
	private boolean _11A0(byte[] message, Map<String, MTParameter> exMap) {
		int curND = message[0];
		if (curND != mNDEnable) {
			mNDEnable = curND;
			exMap.put("namedrop", new MTParameter(new Integer(mNDEnable), 1, true, 2));
		}
		return true;
	}

	/**
	 * Dolby reply: byte 0 enable and byte 1 input. The panel shows the input minus one (input 1 is
	 * index 0).
	 */
	private boolean _1176(byte[] message, Map<String, MTParameter> exMap) {
		int curDolbyEnable = message[0];
		int curDolbyInput = message[1];
		if (curDolbyInput != mDolbyInput) {
			mDolbyInput = curDolbyInput;
			exMap.put("dolbyInSel", new MTParameter(new Integer(curDolbyInput - 1), 1, true, 2));
		}
		if (curDolbyEnable != mDolbyEnable) {
			mDolbyEnable = curDolbyEnable;
			exMap.put("dolbyEn", new MTParameter(new Integer(mDolbyEnable), 1, true, 2));
		}
		return true;
	}

	/**
	 * Record audio: byte 0 is capture, and bytes 1-8 the source of each record channel. The panel
	 * value is the source plus one, so -1 shows as 0. The payload needs nine bytes.
	 */
	private boolean _1173(byte[] message, Map<String, MTParameter> exMap) {
		int curCapture = message[0];
		if (curCapture != mAudioCapture) {
			mAudioCapture = curCapture;
			exMap.put("audioCap", new MTParameter(new Integer(mAudioCapture), 1, true, 2));
		}
		System.arraycopy(message, 1, mRecordAudioSrcByte, 0, 8);
		for (int i = 0; i < mRecordAudioSrcByte.length; i++) {
			exMap.put("aBusSelSrcEmdCH-" + i, ServiceConstants.IntegerParams[mRecordAudioSrcByte[i] + 1]);
		}
		return true;
	}

	/**
	 * Record bit rates: byte 0 SD and byte 1 HD, each shown as value minus one.
	 */
	private boolean _1170(byte[] message, Map<String, MTParameter> exMap) {
		int curSDBitRate = message[0];
		if (curSDBitRate != mSDBitRate) {
			mSDBitRate = curSDBitRate;
			exMap.put("recbitrateSD", new MTParameter(new Integer(mSDBitRate - 1), 1, true, 2));
		}
		int curHDBitRate = message[1];
		if (curHDBitRate != mHDBitRate) {
			mHDBitRate = curHDBitRate;
			exMap.put("recbitrateHD", new MTParameter(new Integer(mHDBitRate - 1), 1, true, 2));
		}
		return true;
	}

	/**
	 * Turns input status byte 0 into the avRefPres status index. No rear gives 20, bit 7 clear
	 * gives 19 (no lock), otherwise the low seven bits are mapped (for example 12 to 6). Codes not
	 * listed keep their raw value as the index.
	 */
	private void processRefInputFormat(Map<String, MTParameter> exMap) {
		int curRefInFormatIdx;
		if (mRearType == REAR_NO_REAR) {
			curRefInFormatIdx = 20;
		} else if ((mInputStatusBytes[0] & 0x80) == 0) {
			curRefInFormatIdx = 19;
		} else {
			curRefInFormatIdx = mInputStatusBytes[0] & 0x7f;
			switch (curRefInFormatIdx) {
			case 0: curRefInFormatIdx =  0; break;
			case 1: curRefInFormatIdx =  1; break;
			case 2: curRefInFormatIdx =  2; break;
			case 3: curRefInFormatIdx =  3; break;
			case 4: curRefInFormatIdx =  4; break;
			case 5: curRefInFormatIdx =  5; break;
			case 12: curRefInFormatIdx =  6; break;
			case 16: curRefInFormatIdx =  7; break;
			case 18: curRefInFormatIdx =  8; break;
			case 19: curRefInFormatIdx =  9; break;
			case 20: curRefInFormatIdx =  10; break;
			case 23: curRefInFormatIdx =  11; break;
			case 24: curRefInFormatIdx =  12; break;
			case 25: curRefInFormatIdx =  13; break;
			case 26: curRefInFormatIdx =  14; break;
			case 27: curRefInFormatIdx =  15; break;
			case 28: curRefInFormatIdx =  16; break;
			}
		}

		if (mRefInputFormat != curRefInFormatIdx) {
			// Changes between two locked formats raise no alarm; the alarm is sent on the first
			// reading or when lock is gained or lost.
			if ((mRefInputFormat < 19) && (curRefInFormatIdx < 19) && (mRefInputFormat != -1)) {
			// no alarm for switching between non-BB signals
			} else {
				dispatchAlarm(mLogIDRefPres, (curRefInFormatIdx >= 19 ? 1 : 0));
			}
			// noLock is updated only when entering or leaving 19, or on the first reading, and the
			// MSB status follows it.
			if ((curRefInFormatIdx == 19) || (mRefInputFormat == 19) || (mRefInputFormat == -1)) {
				noLock = (curRefInFormatIdx == 19);
				checkMSBStatus();
			}
			mRefInputFormat = curRefInFormatIdx;
			exMap.put("avRefPres", ServiceConstants.IntegerParams[curRefInFormatIdx]);			
		}
	}

	/**
	 * External reference from input status byte 1: bit 7 marks a valid signal, the low three bits
	 * give the format, and 6 or more, or no valid bit, gives 6 "No Signal".
	 */
	private void processExtRefStatus(Map<String, MTParameter> exMap) {
		int curExtRefStatus;
		if (((mInputStatusBytes[1] >> 7) & 1) == 0) {
			curExtRefStatus = 6;
		} else {
			curExtRefStatus = mInputStatusBytes[1] & 7;
			if (curExtRefStatus >= 6) curExtRefStatus = 6;
		}

		if (mExtRefStatus != curExtRefStatus) {
			mExtRefStatus = curExtRefStatus;
			exMap.put("dRefExtPres", ServiceConstants.IntegerParams[curExtRefStatus]);	
		} 
	}

	/**
	 * URS from input status byte 2: with bit 7 set, the low six bits 18, 19, 20, 26, 27, 28 map to
	 * 0..5; anything else, or no bit 7, gives 6.
	 */
	private void processURSStatus(Map<String, MTParameter> exMap) {
		int curURSStatus;
		if (((mInputStatusBytes[2] >> 7) & 1) == 0) {
			curURSStatus = 6;
		} else {
			curURSStatus = mInputStatusBytes[2] & 63;
			switch (curURSStatus) {
			case 18: curURSStatus = 0; break;
			case 19: curURSStatus = 1; break;
			case 20: curURSStatus = 2; break;
			case 26: curURSStatus = 3; break;
			case 27: curURSStatus = 4; break;
			case 28: curURSStatus = 5; break;
			default: curURSStatus = 6; break;
			}
		} 

		if (ursStatus != curURSStatus) {
			ursStatus = curURSStatus;
			exMap.put("dRefURSPres", ServiceConstants.IntegerParams[curURSStatus]);	
		} 
	}

	/**
	 * Input format in record mode only. The input format also becomes the output format, and both
	 * texts, the input loss alarm and the meter and thumbnail formats follow it.
	 */
	private boolean _1185(byte[] message, Map<String, MTParameter> exMap) {
		showMessage("_1185",message);
		if (mCardMode != 1) return true;  // only handled in card mode 1

		int curInputFormat = message[0];

		// A negative byte (0x80..0xFF) is treated as 6, no input.
		if (curInputFormat < 0) {
			curInputFormat = 6;
		}

		if (mInputFormat != curInputFormat) {
			mInputFormat = curInputFormat;
			mOutFormat = mInputFormat;
			// Without a rear, status 7 "No rear" is shown whatever format was reported.
			if (mRearType == REAR_NO_REAR) {
				exMap.put("inputFormat", new MTParameter(new Integer(7), 1, true, 2));
				dispatchAlarm(logID_inputFormat, mInputFormatInfo.status[7].message);
			} else {
				exMap.put("inputFormat", new MTParameter(new Integer(mInputFormat), 1, true, 2));
				dispatchAlarm(logID_inputFormat, mInputFormatInfo.status[mInputFormat].message);
			}
			exMap.put("vOutFormat", ServiceConstants.IntegerParams[mOutFormat]);
			dispatchAlarm(logID_outputFormat, mOutputFormatInfo.status[mOutFormat].message);
			dispatchAlarm(mLogIDInputLoss, (mInputFormat != 6 ? 0 : 1));
			ralmClass.setVideoFormat(this.mOutFormat);
			thClass.setVideoFormat(this.mOutFormat, -1);
		}

		return true;
	}

	/**
	 * Output format in play mode from input status byte 3. On change, the metadata lines, texts,
	 * meter and thumbnail formats and the timing ranges and values all switch to the new format.
	 */
	private void processOutFormat(Map<String, MTParameter> exMap) {
		if (mCardMode != 0) return;  // only handled in card mode 0
		int curOutFormat = mInputStatusBytes[3];

		if (mOutFormat_playmode != curOutFormat) {
			mOutFormat_playmode = curOutFormat;

			mOutFormat = mOutFormat_playmode;
			exMap.put("vOutFormat", ServiceConstants.IntegerParams[mOutFormat]);			
			exMap.put("vOutFormatStr", ServiceConstants.IntegerParams[mOutFormat]);			
			// Line values exist only for formats 0..5; format 6 ("NONE") skips them.
			if (mOutFormat < 6) {
				exMap.put("afdLine-", new MTParameter(
						new Integer(mAFDLineInsert[mOutFormat]-AFD_LINE_RANGE[mOutFormat].mMin), 1, true, 1));
				exMap.put("tcLine-", new MTParameter(
						new Integer(mTCLineInsert[mOutFormat]-TC_LINE_RANGE[mOutFormat].mMin), 1, true, 1));
				exMap.put("dmLine-", new MTParameter(
						new Integer(mDMLineInsert[mOutFormat]-DM_LINE_RANGE[mOutFormat].mMin), 1, true, 1));
			}
			dispatchAlarm(logID_outputFormat, mOutputFormatInfo.status[mOutFormat].message);
			ralmClass.setVideoFormat(mOutFormat);
			thClass.setVideoFormat(this.mOutFormat, -1);
			updateFSTimingINFO(exMap);
			updateFSTimingVal(exMap);
			updateKeyTimingINFO(exMap);
			updateKeyTimingVal(exMap);
		} 
	}

	/**
	 * Reference mismatch from input status byte 4, published and dispatched on change once a
	 * reference format is known; the MSB status follows it.
	 */
	private void processRefMismatch(Map<String, MTParameter> exMap) {
		if (this.mRefInputFormat != -1) {
			int curRefMismatch = mInputStatusBytes[4];
			if (mRefMismatch != curRefMismatch) {
				mRefMismatch = curRefMismatch;
				exMap.put("vRefMismatch", ServiceConstants.IntegerParams[mRefMismatch]);
				dispatchAlarm(mLogIDRefMismatch, curRefMismatch);
				checkMSBStatus();
			} 
		}
	}

	private void processUsedRef(Map<String, MTParameter> map) {
		// Raw reference codes 23 and above are the internal (free run) ones, mapped to statuses 11
		// to 16.
		boolean isRefInFreerun = (((mInputStatusBytes[0] & 0x7f) >= 23) ? true : false); // Freerun status  
		internalRefUsed = (isRefInFreerun ?  1 : 0);
	}

    /**
     * Order matters: checkTimingsEnable comes last because it reads internalRefUsed, which
     * processUsedRef has just set.
     */
    protected void processInputStatus(Map<String, MTParameter> exMap)
    {
        processRefInputFormat(exMap);    	
        processExtRefStatus(exMap);
        processURSStatus(exMap);
        processOutFormat(exMap);
        processUsedRef(exMap);
        checkTimingsEnable(exMap);
    }

	/**
	 * TC presence: source 0 needs both LTC and VITC, 1 only LTC, 2 only VITC. It runs once a
	 * source or a reference format is known.
	 */
	protected void processTCAlarm() {
		if (tcSource != -1 || mRefInputFormat != -1 ) {
			int tmp = 0;
			if (tcSource == 0) {
				tmp = (ltcpresence != 0 && dvitcpresence != 0) ? 1 : 0;
			} else if (tcSource == 1) {
				tmp = (ltcpresence != 0) ? 1 : 0;
			} else if (tcSource == 2) {
				tmp = (dvitcpresence != 0) ? 1 : 0;
			}
			if (tcpresence != tmp) {
				tcpresence = tmp;
			}
		}
	}

    /**
     * No SPG reference statuses to process.
     */
    protected void processSPGRefStatuses(Map<String, MTParameter> exMap) {}

	@Override
	protected void processPostInit() {
		// The base post-init runs first, then the MSB adapter and timing checks that need all
		// initial data.
		super.processPostInit();
		
		msbAdapter.initAdapter();
		checkMSBStatus();  	
		// The timings are checked straight into the state table, since all data is now ready and
		// checkTimingsEnable no longer skips.
		synchronized (ServiceStateTable) {
			// format has been read, check timings
			checkTimingsEnable(ServiceStateTable);
		}
		initServiceAlarmHandler(data.token, alarmGrp);
		Map<String, Integer> savedData = LatchUtilities.readPersistentData(data.token);
		if (savedData!= null){
			// Saved thumbnail, meter and preload settings are replayed with saving blocked, so the
			// replay does not write back what it reads.
			postInitInProgress = true;
			thClass.processPostInit(savedData);
			ralmClass.processPostInit(savedData);
			preloadManager.processPostInit(savedData);
			postInitInProgress = false;
		}
		
		// Publishes the preload indexes after the replay so the panel shows the restored ones.
		MTParameter param = new MTParameter(preloadManager.getPreloadIndexes(), 1);
		synchronized (ServiceStateTable) {
			ServiceStateTable.put("dPreloadConfig", param);			
		}
	}

    /**
     * Applies one panel change. A reflected handler registered for the key is tried first and ends
     * the call on success; a failing invoke is logged and falls through to the other handling.
     */
    protected void setParam(Object paramID, String type, Object val) {
    	if (log.isDebugEnabled()) 
    		log.debug("Setting param '"+ paramID +"' with '" + val+"'");
    	
		synchronized (serviceCommands) 
		{
	        Object obj = serviceCommands.get(paramID);
	        if (obj != null)
	        {
	        	Method m =(Method)obj;
	        	try
	        	{
					m.invoke(this,new Object[] { type,val });
					return;
	        	}
	        	catch (Exception e)
	        	{
	        		log.error("setParam", e);
	        	}
	        }
	
	        // Load factory is handled separately and does not end the call.
	        if (paramID != null && paramID instanceof String)
	        {
	        	String key = (String)paramID;
	        	if (key.equalsIgnoreCase("dLoadFactory"))
	        	{
	        		loadFactory(val,type,key);
	        	}
	        }
	        
	        if (paramID instanceof String) {
	        	String key = (String)paramID;
	        	if (key.equals("dLoadConfig"))
	            {
	        		// User modes are 0..4, so load and save act for every valid slot.
	        		if(userMode<5){
	        			loadConfig(val,type,key);
	        		}
	            }
	            else if (key.equals("dSaveConfig") )
	            {
	        		if(userMode<5){
	        			saveConfig(val,type,key);
	        		}
	            }
	        	// The meter and thumbnail classes claim their own keys, and a claimed key ends the
	        	// call.
	        	if (ralmClass != null && ralmClass.setParam(paramID, type, val))
	        	{
	        		return;
	        	}
	        	if (thClass != null && thClass.setParam(paramID, type, val))
	        	{
	        		return;
	        	}
			}
		}
        // The remaining keys are matched in order, by exact name or by prefix, outside the lock.
        if (paramID != null && paramID instanceof String)
        {
        	String key = (String)paramID;
            if (key.equals("AFDVideoFormat"))
            {
            	mAFDVidResSel =  setMetaDataVideoRes(val,AFD_LINE_RANGE,"AFDVideoFormat", "afdLine-",mAFDLineInsert);
            }
            else if (key.startsWith("afdLine-"))
            {
            	// From version 400 AFD lines go through the V2 metadata block; older firmware uses
            	// the one-line AFD command.
            	if(mServiceVersion>=400)
                    setAFDLine(key, val);
            	else
            		setAFDLine(key,type,val);
            }
            else if (key.equals("DMVideoFormat"))
            {
            	mDMVidResSel = setMetaDataVideoRes(val,DM_LINE_RANGE,"DMVideoFormat", "dmLine-",mDMLineInsert);
            }
            else if (key.startsWith("dmLine-"))
            {
            	setDMLine(key, val);
            }
            else if (key.startsWith("dmPacketsdid"))
            {
            	setDMPacketSDIDLine(key, val);
            }
            else if (key.equals("TCVideoFormat"))
            {
            	mTCVidResSel  = setMetaDataVideoRes(val,TC_LINE_RANGE,"TCVideoFormat", "tcLine-",mTCLineInsert);
            }
            else if (key.startsWith("tcLine-"))
            {
            	setTCLine(key, val);
            }
            else if (key.startsWith("tcDuplicate"))
            {
            	setTCDuplicateLine(key, val);
            }
            else if (key.startsWith("aBusSelSrcACH-"))
            {
            	setChannel(key, type, val);
            }
            else if (key.startsWith("aGrpEnable-"))
            {
            	setGrpEnable(key, type, val);
            }
            else if (key.startsWith("gpiClip-"))
            {
            	setGPIClip(key, type, val);
            }
            else if (key.startsWith("gpiCmd-"))
            {
            	setGPIPlayCMD(key, type, val);
            }
            else if (key.equals("vdcpCmdCue"))
            {
            	setCue(type,val);
            }
            else if (key.equals("vdcpCmdCueRcp200"))
            {
            	setCueRcp200(type,val);
            }
            else if (key.equals("vdcpCmdStop"))
            {
                log.debug("Received STOP Command");
                setPlayBackState(key, SET_STOP_STATE);
            }
            else if (key.equals("vdcpCmdPlay"))
            {
                log.debug("Received PLAY Command");
                setPlayBackState(key, SET_PLAY_STATE);
            }
            else if (key.equals("vdcpCmdPause"))
            {
                log.debug("Received PAUSE Command");
                setPlayBackState(key, SET_PAUSE_STATE);
            }
            else if (key.equals("jogRecord"))
            {
                setJog(key, val);
            }
            else if (key.equals("vdcpCmdCue&Play"))
            {
            	setCueAndPlay(type,val);
            }
            else if (key.equals("vdcpCmdCueAndPlayRcp200"))
            {
            	setCueAndPlayRcp200(type,val);
            } 
            else if (key.startsWith("vHOutTiming0"))
            {
                setFrameTimingHori(key, type, val);
            } 
            else if (key.startsWith("vVOutTiming0"))
            {
                setFrameTimingVert(key, type, val);
            } 
            else if (key.startsWith("vHKeyTiming"))
            {
                setKeyOffsetHori(key, type, val);
            }
            else if (key.startsWith("vVKeyTiming"))
            {
                setKeyOffsetVert(key, type, val);
            }
            else if (key.startsWith("cardMode"))
            {
                setCardMode(key, val);
            }
            else if (key.equals("recbitrateHD") || key.equals("recbitrateSD"))
            {
            	setRecordBitRate(key, val);
            }  
            else if (key.startsWith("aBusSelSrcEmdCH-"))
            {
            	setFileChannel(key, type, val);
            }
            else if (key.startsWith("audioCap"))
            {
            	setRecordAudioCapture(key,val);           	
            }
            else if (key.equals("closeCap"))
            {
            	setCC(key, val);
            }
            else if (key.equals("timeCode"))
            {
            	setTC(key, val);
            }
            else if (key.equals("namedrop"))
            {
            	setND(key, val);
            }
            else if (key.equals("dolbyInSel"))
            {
            	setDolbyInput(key, val);
            }
            else if (key.equals("dolbyEn"))
            {
            	setDolbyEnable(key, val);
            }
            else if (key.equals("memThresh"))
            {
            	setLowMemThresh(key, val);
            }
            else if (key.equals("afdInsertRec"))
            {
            	setAFDRec(key, val);
            }
            else if (key.startsWith("recGpiCmd-"))
            {
            	
            	setGPIRecCMD(key, type, val);
            }
            else if(key.equals("startRecord"))
            {
                setPlayBackState(key, SET_RECORD_STATE);
            }
            else if(key.equals("stopRecord"))
            {
                setPlayBackState(key, SET_STOP_STATE);
            }
            else if(key.equals("freezelbl"))
            {
            	setFreeze(key, val);
            }
            else if(key.equals("vAfdInsertion")) {
            	if(mServiceVersion<400) {
            		setAFDInsertion(type,val);
            	}
            	else {
            		setMetadataInsertion(key,val,-1);
            	}
            }
            else if(key.equals("dmInsert")) {
            	setMetadataInsertion(key,val,2);
            }
            else if(key.equals("tcInsert")) {
            	setMetadataInsertion(key,val,3);
            }
            else if(key.equals("ccInsert")) {
            	setMetadataInsertion(key,val,4);
            }
            else if(key.equals("ndInsert")) {
            	setMetadataInsertion(key,val,5);
            }
            else if(key.equals("dClipInf_")) {
            	getClipInfo(type, val);
            }
            else if(key.equals("dMetaPresInf")) {
            	getClipMetadataPresence(type,val);
            }
            else if(key.equals("dRefreshAllClipList")) {
            	getMediaQuery(null, null);
            }
            else if(key.equals("dPreloadConfig")) {
            	setPreloadConfig(type,val);
            }
            else if(key.equals("dTakePreload")) {
            	// A preload index is turned into its clip list uid, which is then cued and played.
            	int uid = preloadManager.getPreloadUid((Integer) val);
            	setCueAndPlay(type,uid);
            }
        }
    }

	/**
	 * Load configuration from the current user slot: opcode bytes 0x11 0x33 (4403, that is 0x1133)
	 * and the slot number. It shares the one-second guard and the 1-then-0 feedback of
	 * loadFactory.
	 */
	public void loadConfig(Object val, String type, String key)
	{
		int v = ((Integer)val).intValue(); // just to test data
		if (v<0 || v>1)
		{
			return;
		}
		
		if (type.equalsIgnoreCase("SET") || type.equalsIgnoreCase("INC"))
		{
			long t = System.currentTimeMillis();
			if (t - lastLoadTime < 1000)
			{
				return;
			}
			lastLoadTime = t;

			isLoaded = true ;
			synchronized (ServiceStateTable)
			{
				ServiceStateTable.put(key, getLoad_V(null));
			}
			notifyProxyListeners();
			
			byte[] msg = new byte[3];
			msg[0] = 17;
			msg[1] = 51;
			msg[2]=(byte)userMode;
			setCommand(4403, msg, key,false);
			isLoaded = false ;
			waitAndSendNo(key);
		}
	}

	/**
	 * Save configuration to the current user slot: opcode bytes 0x11 0x34 (4404, that is 0x1134).
	 * It has the same guard and feedback as loadConfig.
	 */
	public void saveConfig(Object val, String type, String key)
	{
		int v = ((Integer)val).intValue(); // just to test data
		if (v<0 || v>1)
		{
			return;
		}
		
		if (type.equalsIgnoreCase("SET") || type.equalsIgnoreCase("INC"))
		{
			long t = System.currentTimeMillis();
			if (t - lastLoadTime < 1000)
			{
				return;
			}
			lastLoadTime = t;

			isLoaded = true ;
			synchronized (ServiceStateTable)
			{
				ServiceStateTable.put(key, getLoad_V(null));
			}
			notifyProxyListeners();
			
			byte[] msg = new byte[3];
			msg[0] = 17;
			msg[1] = 52;
			msg[2]=(byte)userMode;
			setCommand(4404, msg, key,false);
			isLoaded = false ;
			waitAndSendNo(key);
		}
	}

	private void setUserMode(String type, Object val)
	{
		// getNewIntVal gives the new user mode within 0..4; Integer.MAX_VALUE is taken as "no
		// change" and nothing is done.
		int v = DensiteByteParser.getNewIntVal(type, ((Integer)val).intValue(), userMode, 0, 4);
		if (v == Integer.MAX_VALUE)
		{
			return;
		}
		userMode = v;
		synchronized (ServiceStateTable)
		{
			ServiceStateTable.put("dUserMode", new MTParameter(new Integer(userMode), 1, true, 2));
		}
		notifyProxy();
	}

/**
 * Freeze mode: one byte after the opcode, sent as 4495 (0x118F).
 */
private void setFreeze(String key, Object val) {
		int mode  = ((Integer)val).intValue();
		byte[] msg = new byte[3];
		msg[0] = SET_FREEZE_MODE_BYTE[0];
		msg[1] = SET_FREEZE_MODE_BYTE[1];
		msg[2] = (byte)mode;
		setCommand(4495, msg, key, false);
	}

    /**
     * Jog (11 bytes): opcode, jog state, the frame offset bytes, and the checksum in byte 10.
     */
    private void setJog(String key, Object val) {
        int frameOffset  = ((Integer)val).intValue();
        byte[] msg = new byte[11];
        msg[0] = SET_PLAYBACK_MODE_BYTE[0];
        msg[1] = SET_PLAYBACK_MODE_BYTE[1];
        System.arraycopy(SET_JOG_STATE, 0, msg, 2, SET_JOG_STATE.length);
        byte[] frameOffsetByte = DensiteByteParser.intToByteArray(frameOffset);
        System.arraycopy(frameOffsetByte, 0, msg, 2 + SET_JOG_STATE.length,
                frameOffsetByte.length);
        // getChecksum reads up to index 14, so it runs on a 15-byte copy whose extra bytes are 0.
        msg[10] = (byte) getChecksum(Arrays.copyOf(msg, 15));
        setCommand(4384, msg, key, false);
    }

    /**
     * Plays, pauses, stops or records by state bytes only; the clip and checksum bytes stay 0.
     */
    private void setPlayBackState(String key, byte[] recordState) {
        byte[] msg = new byte[15];
        msg[0] = SET_PLAYBACK_MODE_BYTE[0];
        msg[1] = SET_PLAYBACK_MODE_BYTE[1];
        System.arraycopy(recordState, 0, msg, 2, recordState.length);
        setCommand(4384, msg, key, false);
    }

    /**
     * Dolby input: the panel index plus one, sent with the cached enable. If the enable is still
     * -1 it goes out as 0xFF.
     */
    private void setDolbyInput(String key,  Object val) {
    	int input = ((Integer) val).intValue() + 1;
    	byte[] msg = new byte[4];
    	msg[0] = SET_DOLBY_METADATA_RECORD_OPTIONS_BYTE[0];
    	msg[1] = SET_DOLBY_METADATA_RECORD_OPTIONS_BYTE[1];
    	msg[2] = (byte) mDolbyEnable;
    	msg[3] = (byte) input;
    	setCommand(4471, msg, key, false);
    }

    /**
     * Dolby enable, sent with the cached input.
     */
    private void setDolbyEnable(String key,  Object val) {
    	int enable = ((Integer) val).intValue();
    	byte[] msg = new byte[4];
    	msg[0] = SET_DOLBY_METADATA_RECORD_OPTIONS_BYTE[0];
    	msg[1] = SET_DOLBY_METADATA_RECORD_OPTIONS_BYTE[1];
    	msg[2] = (byte) enable;
    	msg[3] = (byte) mDolbyInput;
    	setCommand(4471, msg, key, false);
    }

    /**
     * AFD extraction (4480, that is 0x1180).
     */
    private void setAFDRec(String key, Object val) {
    	int enable = ((Integer) val).intValue();
    	byte[] msg = new byte[3];
    	msg[0] = SET_AFD_RECORD_OPTIONS_BYTE[0];
    	msg[1] = SET_AFD_RECORD_OPTIONS_BYTE[1];
    	msg[2] = (byte) enable;
    	setCommand(4480, msg, key, false);
    }

    /**
     * Low memory threshold (4483, that is 0x1183).
     */
    private void setLowMemThresh(String key, Object val) {
    	int threshold = ((Integer) val).intValue();
    	byte[] msg = new byte[3];
    	msg[0] = SET_LOW_MEMORY_THRESHOLD_BYTE[0];
    	msg[1] = SET_LOW_MEMORY_THRESHOLD_BYTE[1];
    	msg[2] = (byte) threshold;
    	setCommand(4483, msg, key, false);
    }

    /**
     * CC extraction (4474, that is 0x117A).
     */
    private void setCC(String key, Object val) {
    	int enable = ((Integer) val).intValue();
    	byte[] msg = new byte[3];
    	msg[0] = SET_CC_RECORD_OPTIONS_BYTE[0];
    	msg[1] = SET_CC_RECORD_OPTIONS_BYTE[1];
    	msg[2] = (byte) enable;
    	setCommand(4474, msg, key, false);
    }

    /**
     * TC extraction (4477, that is 0x117D).
     */
    private void setTC(String key, Object val) {
    	int enable = ((Integer) val).intValue();
    	byte[] msg = new byte[3];
    	msg[0] = SET_TC_RECORD_OPTIONS_BYTE[0];
    	msg[1] = SET_TC_RECORD_OPTIONS_BYTE[1];
    	msg[2] = (byte) enable;
    	setCommand(4477, msg, key, false);
    }

    /**
     * Namedropper extraction (4513, that is 0x11A1).
     */
    private void setND(String key, Object val) {
    	int enable = ((Integer) val).intValue();
    	byte[] msg = new byte[3];
    	msg[0] = SET_NAME_DROPPER_RECORD_OPTIONS_BYTE[0];
    	msg[1] = SET_NAME_DROPPER_RECORD_OPTIONS_BYTE[1];
    	msg[2] = (byte) enable;
    	setCommand(4513, msg, key, false);
    }

    /**
     * Sets the record bit rate based on the recbitrateHD or recbitrateSD widget
     * change the other widget must keep it's bitrate setting
     */
    private void setRecordBitRate(String key, Object val) {
        // Panel index plus one is the card's bit rate. The other standard's rate is resent from
        // the cache, so one command carries both.
        int bitRate = ((Integer)val).intValue()+1;
        byte[] msg = new byte[4];
        msg[0] = SET_RECORD_BIT_RATE_BYTE[0];
        msg[1] = SET_RECORD_BIT_RATE_BYTE[1];
        if(key.equals("recbitrateHD")) {
        	msg[2] = (byte) mSDBitRate;
        	msg[3] = (byte) bitRate;
        }else {
        	msg[2] = (byte) bitRate;
        	msg[3] = (byte) mHDBitRate;
        }
        setCommand(4465, msg, key, false);   
    }

     /**
      * Sends the new card mode and starts a 20 s timer that asks for the mode again if no reply
      * cancels it first. isModeChanging makes _116B's lists re-send the thumbnail configuration.
      */
     private void setCardMode(String key, Object val) {
        int mode = ((Integer)val).intValue();
        byte[] msg = new byte[3];
        msg[0] = SET_CARD_MODE_BYTE[0];
        msg[1] = SET_CARD_MODE_BYTE[1];
        msg[2] = (byte) mode;
        if(log.isInfoEnabled()) {
            log.info("setCardMode - Mode : " + (mode == 0 ? "Playback (" : "Record (") + mode + ")");
        }
        if(modeTimer != null) {
            modeTimer.cancel();
        }
        // new Timer() runs its task on a non-daemon thread.
        modeTimer = new Timer();
        TimerTask modeCheckTask = new TimerTask() {
            @Override
            public void run() {
                getCardMode();
                log.warn("setCardMode - Didn't received CARD_MODE 20000 ms after sending SET_CARD_MODE, sending a GET_CARD_MODE to know the current state");
            }
        };
        modeTimer.schedule(modeCheckTask, 20000L);
        isModeChanging = true;
        setCommand(4460, msg, key, false);   
    }

    /**
     * Asks for the card mode again; the reply goes through _116B.
     */
    private void getCardMode() {
        MTDensiteCommand cmd = createCommand(GET_CARD_MODE_BYTE, 10);
        setCommand(cmd, cmd.toString());
    }

    /**
     * Debug dump: the first two bytes as the opcode in hex, then each further byte in hex, as a
     * signed int and as eight bits. 0x05 prints "00000101".
     */
    protected void showMessage(String op, byte[] b)
	{
		String bits = null;
		if (log.isDebugEnabled())
		{
			if (b != null && b.length > 1)
			{
				log.debug(op + " message '0x"+Integer.toHexString(b[0]& 0xff).toUpperCase() +
                                   Integer.toHexString(b[1]& 0xff).toUpperCase()+ "'");
				for (int j=2; j<b.length; j++)
				{
					bits = Integer.toBinaryString(b[j]&0xff);
                    log.debug("  Param ["+j+"] 0x"+Integer.toHexString(b[j]&0xff) +
                            " (int=" + b[j] +
                            ", bits=" + "00000000".substring(0, 8 - bits.length()) + bits + ")");
				}
			}
		}
	}

	public void addConsumer(MTRawDataConsumer mtrdc)
	{
		
	}

	/**
	 * A disabled alarm sends LED level 0; an enabled one sends its configured level converted to
	 * the card value.
	 */
	public void changeAlarmLEDEnabled(LEDConfigSupportedAlarm alarm, boolean enabled)
	{
		byte level = 0;
		if (enabled)
		{
			level = MTDensiteService.getCardValFromGSMAlamLevel(alarm.getLEDLevel());
		}
		setLedLevel(alarm,level);
	}

	/**
	 * Converts the level to the card value before sending.
	 */
	public void changeAlarmLEDLevel(LEDConfigSupportedAlarm alarm, byte level) 
	{
		level = MTDensiteService.getCardValFromGSMAlamLevel(level);
		setLedLevel(alarm,level);
	}

	@Override
	protected void stopCommand()
	{
		// Base shutdown first, then the adapters are released and set to null.
		super.stopCommand();
		
		msbAdapter.cleanUp();
		msbAdapter = null;
		if (ralmClass != null)
		{
			ralmClass.cleanUp();
			ralmClass = null;
		}
		if (thClass != null)
		{
			thClass.cleanUp();
			thClass = null;
		}
		
	}

	@Override
	protected boolean writeServiceAttributes(PersistentData state)
	{
		// The MSB adapter writes its attributes before the base class's.
		msbAdapter.writeServiceAttributes(state);
          
		return super.writeServiceAttributes(state);
	}

	public JoinManager getJoinManager()
	{
		return joinManager;
	}

	public MSBRelationCommand getMSBRelationCommand(Map params) {
		return msbAdapter.getMSBRelationCommand(params);
	}

	public MSBRelationData getMSBRelationData() {
		return msbAdapter.getMSBRelationData();
	}

	public String getToken() {
		return msbAdapter.getToken();
	}

	public boolean isConsumer(MTRawDataConsumer mtrdc)
	{
		return false;
	}

	public boolean isPersistenceRequired() {
		return msbAdapter.isPersistenceRequired();
	}

	/**
	 * Initialized means all initial data has arrived.
	 */
	public boolean isServiceInitialized() {
		return allDataReady;
	}

	/**
	 * Asks for the list of clips with audio from service version 300: opcode bytes 0x11 0x61
	 * (4449, that is 0x1161), with the reply ending at 0x1163. The buffer and sequence are reset
	 * first.
	 */
	public void refreshAudioList(String type, Object val) {
		if(mServiceVersion>200) {
			mVideoAudioInfoBytes = null;
			mVideoAudioInfoSequence = 0;
			byte[]m=new byte[2]; m[0]=17;m[1]=97;
			setCommand(4449,m, "dMediaAudioQuery",false);
		}
	}

	/**
	 * Starts a new media query when the clip list manager agrees. Names and root nodes are cleared
	 * under mClipInfoLock, and mMediaQueryBytes is set to null so GPI decoding waits for the new
	 * lists.
	 */
	public synchronized void getMediaQuery(String type, Object val) {
	    if(clipListManager.startLoadingClip()) {
            mMediaQueryBytes = null;
            mMediaQuerySequence = 0;
            synchronized (mClipInfoLock) {
                mClipNameTable.clear();
                mRootNodes.clear();
            }
            byte[]m=new byte[2]; m[0]=GET_MEDIA_QUERY_BYTE[0];m[1]=GET_MEDIA_QUERY_BYTE[1];
            // 4400 is 0x1130, whose final reply getReceptionOpcode maps to 0x1132.
            setCommand(4400,m,"dMediaQuery",false);
	    }
	}

	/**
	 * Clip media query from version 400: 4504 is 0x1198, whose final reply is 0x119A.
	 */
	public synchronized void getClipMediaQuery(String type, Object val) {
        if(mServiceVersion >= 400) {
        	mClipMediaQueryBytes = null;
        	mClipMediaQuerySequence = 0;
        	byte[] m = new byte[2]; 
        	m[0] = GET_CLIP_MEDIA_QUERY_BYTE[0];
        	m[1] = GET_CLIP_MEDIA_QUERY_BYTE[1];
        	setCommand(4504, m, "dClipQuery", false);
        }
    }

    /**
     * Requests one clip's info: 4421 is 0x1145, whose final reply is 0x1147.
     */
    public void getClipInfo(String type, Object val) {
    	int id = ((Integer)val).intValue();
        byte[] m = new byte[4]; m[0] = GET_CLIPINFO_BYTE[0];m[1] = GET_CLIPINFO_BYTE[1];
        m[2] = DensiteByteParser.intToByteArray(id)[2]; m[3] = DensiteByteParser.intToByteArray(id)[3];
        setCommand(4421, m, "dClipInf_", false);
	}

	public void removeConsumer(MTRawDataConsumer mtrdc) {
		// nothing to do
	}

	/**
	 * Old AFD insertion command, one value byte (4454, that is 0x1166), used below version 400.
	 */
	public void setAFDInsertion(String type, Object val) {
		byte[] m = new byte[3];
		m[0] = SET_AFD_INSERTION_BYTE[0];
		m[1] = SET_AFD_INSERTION_BYTE[1];
		m[2] = ((Integer)val).byteValue();
		setCommand(4454,m,"vAfdInsertion",false);      
	}

    /**
     * Sends the video metadata with byte 1 changed: its low bits replaced when bitSet is negative,
     * otherwise one bit inserted. The stored metadata bytes are left unchanged.
     */

    public void setMetadataInsertion( String key, Object value, int bitSet)
    {
        // Command
        byte[] msg_1 = new byte[21];
        // 21 bytes: two opcode bytes followed by the 19 cached metadata bytes.
        msg_1[0] = SET_VIDEO_METADATA_V2_BYTE[0];
        msg_1[1] = SET_VIDEO_METADATA_V2_BYTE[1];

        // setting XXX LIM registers depending on command
        for (int i = 0; i < 19; i++)
        {
            // The cache is copied so that changing byte 1 of the message leaves the cache as the
            // card last reported it.
            msg_1[2 + i] = mVideoMetadataBytes[i];
        }

        // Last step: modify bitwise...
        if (bitSet < 0)
        {
            // Negative bitSet replaces the two AFD bits: (byte & 0xFC) | value. Byte 0x2D with
            // value 2 becomes 0x2E.
            msg_1[3] = (byte) (msg_1[3] & 0xFC | ((Integer)value).intValue());
        }
        else
        {
            // Important: the private byte array must be UNCHANGED!
            msg_1[3] = (byte)DensiteByteParser.insertBitInByte(mVideoMetadataBytes[1], (Integer)value, bitSet);
        }

        //      Send data ...
        setCommand(0x1192, msg_1, key, false);
    }

    /**
     * Function used to set one single AFD (resolution selectable via the vid res combo below) byte per
     * commands. care should be taken to supply a byte array already filled with existing settings
     */
    public void setAFDLine( String key, String type, Object value)
    {

        // Command
        byte[] msg_1 = new byte[9];
        // Old AFD line command: opcode, a 0 byte, then the six cached AFD lines.
        msg_1[0] = SET_VIDEO_METADATA_BYTE[0] ; // Set command

        msg_1[1] = SET_VIDEO_METADATA_BYTE[1];

        msg_1[2] = (byte)0;

        // setting XXX LIM registers depending on command
        for (int i = 0; i < 6; i++)
        {
            // Only the message gets the new line; the cache keeps the card's value until the reply
            // 0x1157 updates it.
            msg_1[3 + i] = mAFDLineInsert[i];
        }

        // Only the message is modified, not the private byte array (INDEX 3-> AFD LIM)
        msg_1[3 + mAFDVidResSel] = (byte)(((Integer)value).intValue() + AFD_LINE_RANGE[mAFDVidResSel].mMin);

        //      Send data ...
        setCommand(0x1156, msg_1, key, false);

    }

    /**
     * Sets the AFD line of the selected resolution and sends the video metadata
     */

    public void setAFDLine(String key, Object value)
    {

        // The new line is the panel index plus the range minimum, written into the cached block,
        // which is then sent whole.
        mVideoMetadataBytes[2+mAFDVidResSel] = (byte) (((Integer)value).intValue() + AFD_LINE_RANGE[mAFDVidResSel].mMin);

        // Send data ...
        setVideoMetadata(key);
    }

    public void setDMLine(String key, Object value)
    {

        // DM lines are bytes 8..13 of the block.
        mVideoMetadataBytes[8+mDMVidResSel] = (byte) (((Integer)value).intValue() + DM_LINE_RANGE[mDMVidResSel].mMin);

        // Send data ...
        setVideoMetadata(key);
    }

    public void setDMPacketSDIDLine(String key, Object value)
    {

        // The SDID is byte 14, as an offset from the SDID range minimum.
        mVideoMetadataBytes[14] = (byte) (((Integer)value).intValue() + DM_PACKETSDID_RANGE.mMin);

        // Send data ...
        setVideoMetadata(key);
    }

    public void setTCLine(String key, Object value)
    {
        // Formats 0 and 1 have TC bytes 15 and 16; formats 2 to 5 share byte 17, as _1191 reads
        // them.
        if (mTCVidResSel < 2)
        {
            mVideoMetadataBytes[15+mTCVidResSel] = (byte) (((Integer)value).intValue() + TC_LINE_RANGE[mTCVidResSel].mMin);
        }
        else
        {
            mVideoMetadataBytes[17] = (byte) (((Integer)value).intValue() + TC_LINE_RANGE[mTCVidResSel].mMin);
        }
        // Send data ...
        setVideoMetadata(key);
    }

    public void setTCDuplicateLine(String key, Object value)
    {
        // Byte 18 is set to the value as given (0 or 1).
        mVideoMetadataBytes[18] = (byte) ((Integer)value).intValue();

        // Send data ...
        setVideoMetadata(key);
    }

    /**
     * Function send only the video line metadata command to the card via sending it the whole
     * byte container.
     */
    public void setVideoMetadata(String key)
    {
        // Command
        byte[] msg_1 = new byte[21];
        // Sends the whole cached metadata block (opcode 0x1192), so every line setter changes one
        // byte and resends all 19.
        msg_1[0] = SET_VIDEO_METADATA_V2_BYTE[0] ; // Set command
        msg_1[1] = SET_VIDEO_METADATA_V2_BYTE[1];

        // setting XXX LIM registers depending on command
        for (int i = 0; i < 19; i++)
        {
            msg_1[2 + i] = mVideoMetadataBytes[i];
        }
        //      Send data ...
        setCommand(0x1192, msg_1, key, false);
    }

    /**
     * Audio source selection of one channel
     */
    public void setChannel(String key, String type, Object value)
    {
        // The key ends with the channel ("aBusSelSrcACH-N"). mAudioSrcSelByte must have come from
        // a 0x1149 reply.
        int par = (Integer)value;
        int chan = Integer.parseInt(key.split("-")[1]);


        // Command
        byte[] msg_1 = new byte[2 + mAudioSrcSelByte.length];
        msg_1[0] = SET_AUDIO_SOURCES_BYTE[0] ; // Set command
        msg_1[1] = SET_AUDIO_SOURCES_BYTE[1];

        for (int i = 0; i < mAudioSrcSelByte.length; i++)
        {
            // Panel 0 becomes 0xFF (disabled), and panel p becomes source p - 1: panel 4 sends
            // source 3.
            msg_1[2 + i] = mAudioSrcSelByte[i];
        }
        // minus one!! Since combo box starts at index 1 (0 is for 'disabled'), the corresponding byte is decremented to preserve consistancy
        // with disabled / file source interpretation with card
        msg_1[chan+2] = (par == 0) ? (byte)0xFF : (byte)(par-1);

        //      Send data ...
        setCommand(0x114A, msg_1, key, false);
    }

    /**
     * Record audio source of one channel, sent along with the audio capture property
     */

    public void setFileChannel(String key, String type, Object value)
    {
        // Record source: the cached capture byte plus the eight sources, with the channel from the
        // key changed to panel value minus one (panel 0 becomes -1, that is 0xFF).
        int par = (Integer)value;
        int chan = Integer.parseInt(key.split("-")[1]);


        // Command
        byte[] msg_1 = new byte[3+mRecordAudioSrcByte.length];
        msg_1[0] = SET_AUDIO_RECORD_OPTIONS_BYTE[0] ; // REC_AUDIO_SRC set command
        msg_1[1] = SET_AUDIO_RECORD_OPTIONS_BYTE[1];
        msg_1[2] = (byte)mAudioCapture;
        for (int i = 0; i < mRecordAudioSrcByte.length; i++)
        {
            msg_1[3 + i] = mRecordAudioSrcByte[i];
        }
        // minus one!! Since combo box starts at index 1 (0 is for 'disabled'), the corresponding byte is decremented to preserve consistancy
        // with standard 0 to 7 interpretation with card
        msg_1[3+chan] = (byte) (par-1);
        //      Send data ...
        setCommand(0x1174, msg_1, key, false);
    }

    /**
     * Record audio capture setting
     * @param key the parameter key
     * @param value new value
     */

    public void setRecordAudioCapture(String key, Object value)
    {
        // Record audio capture, sent with the cached eight sources unchanged.
        int par = (Integer)value;
        // Command
        byte[] msg_1 = new byte[3+mRecordAudioSrcByte.length];
        msg_1[0] = SET_AUDIO_RECORD_OPTIONS_BYTE[0] ; // REC_AUDIO_SRC set command
        msg_1[1] = SET_AUDIO_RECORD_OPTIONS_BYTE[1];
        msg_1[2] = (byte)par;
        for (int i = 0; i < mRecordAudioSrcByte.length; i++)
        {
            msg_1[3 + i] = mRecordAudioSrcByte[i];
        }
        //      Send data ...
        setCommand(0x1174, msg_1, key, false);
    }

    /**
     * Default clip setting. This sets the default clip that starts automatically at startup
     */

    public void setDefaultClip(String type, Object value)
    {
        // 65535 is sent when the value is "No default clip"; otherwise the id is parsed from the
        // "[0042]Name" label.
        int clipIndex = 65535;
        byte[] msg_1;
        // "No default clip" keeps 65535, i.e. no clip of interest
        if (!(value.equals("No default clip")))
        {
            // Split at "]" gives "[0042", split at "[" gives "0042", which is 42.
            String clipID = (((String)value).split("\\]"))[0].split("\\[")[1];
            clipIndex = Integer.parseInt(clipID);
        }


        // Command
        msg_1 = new byte[4];
        msg_1[0] = SET_DEFAULT_CLIP_ID_BYTE[0] ; // Set command
        msg_1[1] = SET_DEFAULT_CLIP_ID_BYTE[1];
        // Two bytes, high first: 65535 goes out as 0xFF 0xFF.
        msg_1[2] = (byte)(clipIndex >> 8);
        msg_1[3] = (byte)clipIndex;

        //      Send data ...
        setCommand(0x1117, msg_1, "dDefaultClip", false);
    }

    /**
     * Ethernet speed setting
     */

    public void setEthSpeed(String type, Object value)
    {
        // New speed value
        int newVal = DensiteByteParser.getNewIntVal(type, (Integer)value, speed, 0, 4);

        // Integer.MAX_VALUE from getNewIntVal means no valid new speed, and nothing is sent.
        if (newVal == Integer.MAX_VALUE)
        {
            return;
        }

        // Command
        byte[] msg_1 = new byte[3];
        msg_1[0] = SET_ETH_SPEED_BYTE[0] ; // Set command
        msg_1[1] = SET_ETH_SPEED_BYTE[1];
        msg_1[2] = (byte)newVal;

        //      Send data ...
        setCommand(0x104F, msg_1, "dEthSpeed", false);
    }

    /**
     * Sets the clip played by a GPI input
     * @param key the parameter key, ending with "-" and the GPI index
     */

    public void setGPIClip(String key, String type, Object value)
    {
        // GPI from the key, clip id from the "[0042]Name" label; the GPI's current command is
        // resent with the new clip.
        int index = Integer.parseInt(key.split("-")[1]);
        String clipID = (((String)value).split("\\]"))[0].split("\\[")[1];
        int clipIndex = Integer.parseInt(clipID);

        byte[] msg_1 = new byte[7];
        msg_1[0] = SET_GPIO_CONFIG_BYTE[0] ; // Set command
        msg_1[1] = SET_GPIO_CONFIG_BYTE[1];
        msg_1[2] = (byte)index;
        msg_1[3] = 0;
        msg_1[4] = (byte)mGPIConfig[index][0];
        msg_1[5] = (byte)(clipIndex >> 8);
        msg_1[6] = (byte)clipIndex;

        //      Send data ...
        setCommand(0x1014, msg_1, key, false);
    }

    public void setGPIPlayCMD(String key, String type, Object value)
    {
        // Panel index to card command through the row of the current mode. Only card commands 0
        // and 6 (cue and cue & play) carry a clip id, the stored one or 0.
        int i = Integer.parseInt(key.split("-")[1]); 
        int gpiCMD = GPI_PANEL_IDX_TO_DENSITE_IDX[mCardMode][((Integer)value).intValue()];
        byte[] msg_1;
        if (gpiCMD != 0 && gpiCMD != 6)
        {
            msg_1 = new byte[5];
            msg_1[2] = (byte)i;
            msg_1[3] = (byte)0;
        }
        else // include the playlist clip id.
        {
            msg_1 = new byte[7];
            msg_1[2] = (byte)i;
            msg_1[3] = (byte)0;
            // With no stored clip (-1) clip 0 is sent.
            int listIdx = (mGPIConfig[i][1] != -1) ? mGPIConfig[i][1] : 0;
            msg_1[5] = (byte)(listIdx >> 8);
            msg_1[6] = (byte)listIdx;
        }

        msg_1[4] = (byte)gpiCMD;
        msg_1[0] = SET_GPIO_CONFIG_BYTE[0] ; // Set command
        msg_1[1] = SET_GPIO_CONFIG_BYTE[1];

        showMessage("0x1014 SET_GPI_IO_CONFIG (PLAY)", msg_1);

        //      Send data ...
        setCommand(0x1014, msg_1, key, false);
    }

    public void setGPIRecCMD(String key, String type, Object value)
    {
        // Record GPI command through row 1 of the table, for example RECORD (panel 1) sends card
        // command 5. The last byte is 0.
        int i = Integer.parseInt(key.split("-")[1]);
        int gpiCMD = GPI_PANEL_IDX_TO_DENSITE_IDX[mCardMode][((Integer)value).intValue()];

        byte[] msg_1 = new byte[6];
        msg_1[0] = SET_GPIO_CONFIG_BYTE[0];
        msg_1[1] = SET_GPIO_CONFIG_BYTE[1];
        msg_1[2] = (byte)i;
        msg_1[3] = (byte)0;
        msg_1[4] = (byte)gpiCMD;
        msg_1[5] = (byte)0;

        showMessage("0x1014 SET_GPI_IO_CONFIG (REC)", msg_1);

        //      Send data ...
        setCommand(0x1014, msg_1, key, false);
    }

    /**
     * Host name setting
     */

    public void setHostName(String type, Object value)
    {
        // A null value sends nothing.
        String str = (String)value;
        if (str == null)
        {
            return;
        }

        // Encoded with the platform default charset and followed by a NUL byte.
        byte[] host = str.getBytes();

        // Command
        byte[] msg_1 = new byte[3 + host.length];
        msg_1[0] = SET_HOSTNAME_BYTE[0] ;
        msg_1[1] = SET_HOSTNAME_BYTE[1];

        for (int i = 0; i < host.length; i++)
        {
            msg_1[2 + i] = host[i];
        }
        // NULL termination byte
        msg_1[host.length + 2] = 0;

        //      Send data ...

        setCommand(0x1142, msg_1, "dHostName", false);
    }

    /**
     * Frame timing vertical setting, only sent in card mode 0
     */

    private void setFrameTimingVert(String key, String type, Object value)
    {
        // Frame timings are set only in play mode and for a known output format.
        if (mCardMode != 0)
        {
            return;
        }
        int fmt = mOutFormat;
        if (fmt < 0 || fmt >= 6)
        {
            return;
        }

        // The panel value is shifted back by the absolute table minimum that processFSTiming
        // added.
        int newVal = ((Integer)value).intValue();

        // HMP format values, not those... (minus offset)
        newVal -= Math.abs(VERT_FRAMEDELAY_MINMAX[fmt][0]);

        // Command
        byte[] msg_1 = new byte[8];
        msg_1[0] = SET_FS_TIMING_BYTE[0] ;
        msg_1[1] = SET_FS_TIMING_BYTE[1];
        // LUT index 0 and the current format.
        msg_1[2] = 0; // LUT index
        msg_1[3] = (byte)fmt;

        // Insert 2 bytes
        msg_1[4] = DensiteByteParser.set2BytesVal(newVal)[0];
        msg_1[5] = DensiteByteParser.set2BytesVal(newVal)[1];

        // Preserve other 2 bytes
        msg_1[6] = mFrameTimingBytes[fmt][4];
        msg_1[7] = mFrameTimingBytes[fmt][5];

        //      Send data ...
        setCommand(0x111A, msg_1, key, false);
    }

    /**
     * Frame timing horizontal setting, only sent in card mode 0
     */

    private void setFrameTimingHori(String key, String type, Object value)
    {
        // Horizontal frame timing, play mode and a known format only; the vertical bytes are
        // preserved from the cache.
        if (mCardMode != 0)
        {
            return;
        }
        int fmt = mOutFormat;
        if (fmt < 0 || fmt >= 6)
        {
            return;
        }

        int newVal = (Integer)value;

        // Command
        byte[] msg_1 = new byte[8];
        msg_1[0] = SET_FS_TIMING_BYTE[0] ;
        msg_1[1] = SET_FS_TIMING_BYTE[1];
        msg_1[2] = 0; // LUT index
        msg_1[3] = (byte)fmt;

        // First enter preserve bytes
        msg_1[4] = mFrameTimingBytes[fmt][2];
        msg_1[5] = mFrameTimingBytes[fmt][3];

        // Then write 2 bytes
        msg_1[6] = DensiteByteParser.set2BytesVal(newVal)[0];
        msg_1[7] = DensiteByteParser.set2BytesVal(newVal)[1];

        //      Send data ...
        setCommand(0x111A, msg_1, key, false);
    }

    /**
     * Output key offset (horizontal) -> 4 bytes!
     */

    private void setKeyOffsetHori(String key, String type, Object value)
    {
        // Horizontal key offset, play mode and a known format only. The cached vertical bytes are
        // sent first, then the new value (opcode 0x115A).
        if (mCardMode != 0)
        {
            return;
        }

        int fmt = mOutFormat;
        if (fmt < 0 || fmt >= 6)
        {
            return;
        }

        int newVal = (Integer)value;

        // Command
        byte[] msg_1 = new byte[7];
        msg_1[0] = SET_OUTPUT_2_CONFIG_BYTE[0] ;
        msg_1[1] = SET_OUTPUT_2_CONFIG_BYTE[1];
        msg_1[2] = (byte)fmt;

        // First enter preserve 2 bytes
        msg_1[3] = mKeyOffsetOutBytes[fmt][0];
        msg_1[4] = mKeyOffsetOutBytes[fmt][1];

        // Then write 2 bytes
        msg_1[5] = DensiteByteParser.set2BytesVal(newVal)[0];
        msg_1[6] = DensiteByteParser.set2BytesVal(newVal)[1];

        //      Send data ...
        setCommand(0x115A, msg_1, key, false);
    }

    /**
     * ... vertical, See above
     */

    private void setKeyOffsetVert(String key, String type, Object value)
    {
        // Vertical key offset: the table offset is removed, the new value sent first, then the
        // cached horizontal bytes.
        if (mCardMode != 0)
        {
            return;
        }

        int fmt = mOutFormat;
        if (fmt < 0 || fmt >= 6)
        {
            return;
        }

        int newVal = ((Integer)value).intValue();

        newVal -= Math.abs(VERT_KEYOFFSET_MINMAX[fmt][0]);

        // Command
        byte[] msg_1 = new byte[7];
        msg_1[0] = SET_OUTPUT_2_CONFIG_BYTE[0] ;
        msg_1[1] = SET_OUTPUT_2_CONFIG_BYTE[1];
        msg_1[2] = (byte)fmt;

        // Write first 2 bytes
        msg_1[3] = DensiteByteParser.set2BytesVal(newVal)[0];
        msg_1[4] = DensiteByteParser.set2BytesVal(newVal)[1];

        // Last 2 bytes preserved...
        msg_1[5] = mKeyOffsetOutBytes[fmt][2];
        msg_1[6] = mKeyOffsetOutBytes[fmt][3];

        //      Send data ...
        setCommand(0x115A, msg_1, key, false);
    }

    /**
     * setRecordNameTag: message sent to update the record name tag
     */
    private void setRecordNameTag(String type, Object value)
    {
        // Command
        byte[] msg_1 = new byte[35];  // Maximum 32 bytes for name + final 0
        // 35 bytes: two opcode bytes, up to 32 name bytes and a NUL; bytes after the name stay 0.
        msg_1[0] = SET_RECORD_NAME_TAG_BYTE[0] ; // Set command
        msg_1[1] = SET_RECORD_NAME_TAG_BYTE[1];

        // Make sure the String is not longer than the allowed number of bytes
        String str = (String)value;
        // Names longer than 32 bytes in the default charset are not sent.
        if ((str.getBytes()).length > 32)
        {
            return;
        }

        // Non-accepted filename characters
        Matcher itemMatcher = invalidFilenameCharacter.matcher(str);
        // A name containing a character the pattern matches is not sent.
        boolean matchFound = itemMatcher.find();
        if (matchFound)
        {
            return;
        }


        for (int i = 0; i < (str.getBytes()).length; i++)
        {
            msg_1[2 + i] = (str.getBytes())[i];
        }


        // Ending 0 must be added here to satisfy command syntax
        msg_1[(str.getBytes()).length + 2] = 0;



        //      Send data ...
        setCommand(0x1196, msg_1, "fnamelbl", false);
    }

    /**
     * Passed on to the MSB adapter.
     */
    @Override
    public HashMap setMSBRelationCommand( MSBRelationCommand msbRelationCommand)
    {
		return msbAdapter.setMSBRelationCommand( msbRelationCommand);
    }

    public void setOutputConfig( String type, Object value)
    {
        // Output 2 source as one byte (0x1169).
        byte[] data = new byte[] {SET_OUTPUT_2_SOURCE_BYTE[0], SET_OUTPUT_2_SOURCE_BYTE[1], ((Integer)value).byteValue()} ;
        setCommand( 0x1169, data, "vOutputConfig", true);
    }

    /**
     * refMode, setting Local or External
     */

    public void setRefMode(String type, Object value)
    {
        // Reference mode 0..1, sent with opcode bytes 0x11 0x2C. getNewIntVal returning
        // Integer.MAX_VALUE skips it.
        int newRef =  DensiteByteParser.getNewIntVal(type, (Integer)value, refMode, 0, 1);
        if (newRef == Integer.MAX_VALUE)
        {
            return;
        }

        // Command
        byte[] msg_1 = new byte[3];
        msg_1[0] = 0x11; // Set command prefix
        msg_1[1] = 0x2C;
        msg_1[2] = (byte)newRef;

        //      Send data ...
        setCommand(0x112c, msg_1, "avRefOrigin", false);
    }

    /**
     * refSource, setting Black / Color bar
     */

    public void setRefSource(String type, Object value)
    {
        // Reference source 0..3 (0x1126), computed from the cached mRefSource.
        int newRef =  DensiteByteParser.getNewIntVal(type, (Integer)value, mRefSource, 0, 3);
        if (newRef == Integer.MAX_VALUE)
        {
            return;
        }

        // Command
        byte[] msg_1 = new byte[3];
        msg_1[0] = SET_REF_SOURCE_BYTE[0]; // Set command prefix
        msg_1[1] = SET_REF_SOURCE_BYTE[1];
        msg_1[2] = (byte)newRef;

        //      Send data ...
        setCommand(0x1126, msg_1, "avRefOrigin", false);
    }

    /**
     * Function called by the GUI to set the MSBInterface object.
     */
    public void setRelationListener(MSBRelationListener rtl)
    {
    	// The adapter keeps the listener.
    	msbAdapter.setRelationListener( rtl);
    }

    /**
     * setSPGKey
     */
    public void setSPGKey(String key, Object value)
    {
        // Sends an SPG key like setKey with option index 0 (opcode bytes 0x01 0x08); only eight
        // hex digits are accepted.
        String txtNum = (String)value;

        // Only a key of 8 hexadecimal digits is sent
        if (txtNum.length() != 8)
        {
            return;
        }

        byte[] msg = new byte[7];
        msg[0] = 0x1;
        msg[1] = 0x8;
        msg[2] = 0x0;

        for (int i = 0; i < 4; i++)
        {
            int val = Integer.decode("0x"+txtNum.substring(i*2, (i*2)+2)).intValue();
            msg[3+i] = (byte)val;
        }

        //      Send data ...
        setCommand(0x108, msg, key, false);
    }

    /**
     * setURS
     * This function is called by the GUI to set universal reference signal (URS) format
     */
    public void setURS(String type, Object value)
    {
        // URS format 0..2 (0x1129), computed from the cached ursFormat_val.
        int newVal = DensiteByteParser.getNewIntVal(type, (Integer)value, ursFormat_val, 0, 2);

        if (newVal == Integer.MAX_VALUE)
        {
            return;
        }

        // Command
        byte[] msg_1 = new byte[3];
        msg_1[0] = SET_URS_FORMAT_BYTE[0];
        msg_1[1] = SET_URS_FORMAT_BYTE[1];
        msg_1[2] = (byte)newVal;

        //      Send data ...
        setCommand(0x1129, msg_1, "dUrsType", false);
    }

    /**
     * Convert a vector of bytes representing a property file into a property instance.
     * Every 0 byte is replaced by a line feed.
     * @param byteVector List of bytes from the card
     * @return the new property
     */
    private Properties convertByteVectorToProperties( List<Byte> byteVector) throws IOException
    {
        // Each NUL becomes a newline, so "CLIP_ID=42\0NAME=x\0" loads as two properties.
        // Properties.load on a stream reads ISO-8859-1.
        byte[] infoByte = new byte[byteVector.size()];
        for (int i=0; i < byteVector.size(); i++)
        {
            infoByte[i] = byteVector.get(i).byteValue();
            if (infoByte[i] == 0)
            {
                infoByte[i] = '\n';
            }
        }
        ByteArrayInputStream clipByteStream = new ByteArrayInputStream( infoByte);
        Properties prop = new Properties();
        prop.load( clipByteStream);
        return prop;
    }

    /**
     * Agent method to allow a class to access changeParameterInfo
     * @param map
     * @param name
     * @param removeOther
     * @param providerName
     */
    public void changeParameterI( Map map, String name, boolean removeOther, String providerName)
    {
        // Lets helper classes call the inherited changeParameterInfo.
        changeParameterInfo( map, name, removeOther, providerName);
    }

    /**
     * Agent method for subclasses
     * @param serviceAlarm
     * @param value
     * @param timeStamp
     */
    public void dispatchServiceAlarm( ServiceAlarm2 serviceAlarm, int value, long timeStamp)
    {
    	// Lets helper classes dispatch alarms with a timestamp.
    	dispatchAlarm( serviceAlarm, value, timeStamp);
    }

    public void dispatchServiceAlarm( ServiceAlarm2 serviceAlarm, String value, long timeStamp)
    {
    	// Text form of the alarm dispatch.
    	dispatchAlarm( serviceAlarm, value, timeStamp);
    }

    public Map<String, ServiceAlarmGroup> getParameters()
    {
    	// The parameter map itself, not a copy.
    	return parameters;
    }

    public void notifyParameters( Map map)
    {
    	// Merges the map into the state table under its lock and notifies the proxy.
    	synchronized( ServiceStateTable)
    	{
    		ServiceStateTable.putAll( map);
    	}
    	notifyProxy();
    }

    public void setCardCommand( GenericParamInterface source, int opCode, byte[] data, String option, boolean removeOption)
    {
    	// The source is not used; the command goes to setCommand as given.
    	setCommand( opCode, data, option, removeOption);
    }

    /**
     * saveRALMData - receives the agent data to save once all the data is ready.
     * Agent method for RALMClass.
     * @param source is the agent requesting the change.
     * @param map is the map of data to save.
     */
    public void saveRALMData( GenericParamInterface source, Map map)
    {
        // Meter data is saved only after all initial data has arrived.
        if (allDataReady)
        {
            dataToSave.putAll(map);
            saveData();
        }
    }

    /**
     * Sends an alarm configuration command, converted to the old format for service versions below 400
     */
    public void setRALMCommand( GenericParamInterface source, byte[] data, String key)
    {
        // Meter configuration from the meter class, converted for old firmware and sent with
        // opcode 0x10A2.
        byte[] localData = getRALMCommandCurrentVersion( data);
        byte[] msg = new byte[2 + localData.length];
        msg[0] = SET_METERS_CONFIG_BYTE[0];
        msg[1] = SET_METERS_CONFIG_BYTE[1];
        System.arraycopy( localData, 0, msg, 2, localData.length);
        setCommand( 0x10A2, msg, key, false);
    }

    private byte[] getRALMCommandCurrentVersion( byte[] data)
    {
        // From version 400 the five-byte form is sent unchanged; older firmware gets the two-byte
        // form.
        return mServiceVersion >= 400 ? data : convertAlmConfigData( data);
    }

    public void setStartAudioDynamicALM( GenericParamInterface source, byte[] data, String key)
    {
    }

    /**
     * Converts the alarm configuration to the old 2 bytes format: one bit per enabled channel
     * of the 4 first entries, followed by the fifth byte
     */
    private byte[] convertAlmConfigData( byte[] toConvert)
    {
        // Turns the five-byte form back into the old one: one bit per enabled entry's channel,
        // then byte 4. {0x80, 0x82, 0, 0, 5} gives {0x05, 5}.
        byte[] tmpData = new byte[2];
        for (int i = 0; i < 4; i++)
        {
            if ((toConvert[i] & 0x80) != 0)
            {
                int channel = toConvert[i] & 0xF;
                // |= narrows back to a byte, so only channels 0..7 can be represented.
                tmpData[0] |= 1 << channel;
            }
        }
        tmpData[1] = toConvert[4];
        return tmpData;
    }

    /**
     * Requests the JPEG header of the thumbnail source currently selected
     */
    public void getJPEGHeader( GenericParamInterface source, int sid)
    {
        // The thumbnail source is byte 4 of the thumbnail configuration. Without a configuration
        // no header request is sent and a warning is logged.
        byte[] thByte = thClass.getThumbnailConfigBytes();
        byte src = 0;
        if (thByte != null)
        {
            src = thByte[4];
            byte[] msg = new byte[3];
            msg[0] = GET_THUMBNAIL_HEADER_BYTE[0];
            msg[1] = GET_THUMBNAIL_HEADER_BYTE[1];
            msg[2] = src;
            setCommand( 0x1003, msg, "GET_HEADER", false);
            return;
        }
        log.warn("getJPEGHeader - requesting JPEGHeader before knowing which source is selected, command 0x1003 not sent.");
    }

    public void saveThumbnailData( GenericParamInterface source, Map map)
    {
        // Thumbnail data is saved only after all initial data has arrived.
        if (allDataReady)
        {
            dataToSave.putAll(map);
            saveData();
        }
    }

    public void setThumbnailCommand( GenericParamInterface source, byte[] data, String key)
    {
        // Prefixes the thumbnail configuration with its opcode bytes and sends it (0x1002).
        byte[] msg = new byte[data.length + 2];
        msg[0] = SET_THUMBNAIL_CONFIG_BYTE[0];
        msg[1] = SET_THUMBNAIL_CONFIG_BYTE[1];
        System.arraycopy( data, 0, msg, 2, data.length);
        setCommand( 0x1002, msg, key, false);
    }

    public Object setGenericParam( GenericParamInterface source, Object key, Object val, Map map)
    {
        // No generic parameters are supported; always null.
        return null;
    }

    public Object getGenericParam( GenericParamInterface source, Object key)
    {
        // Always null as well.
        return null;
    }

    public void setPreloadConfig( String type, Object value)
    {
        // Only an int[] of preload indexes is accepted; other values are ignored.
        if (value instanceof int[])
        {
            preloadManager.setPreloadIndex( (int[])value);
        }
    }

    public void updatePreloadConfig( int[] preloadClipListIndex)
    {
        // Publishes new preload indexes straight to the state table and notifies the proxy.
        log.debug("updatePreloadConfig - Updating preloadConfig");
        synchronized( ServiceStateTable)
        {
            ServiceStateTable.put( "dPreloadConfig", new MTParameter( preloadClipListIndex, 1));
        }
        notifyProxy();
    }

    protected Class<?>[] getSpecificCodebaseClasses()
    {
        // Classes whose codebase must be exported with the service.
        return new Class[] { HMP1801_0095Interface.class, ThumbnailKeys.class, MetaDataLineRangeDef.class, VideoResolution.class, ClipList.class};
    }
}
