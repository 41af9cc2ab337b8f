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

public class MTDensiteService_95 extends MTDensiteCardService2 implements HMP1801_0095Interface,
		MSBRelationInterface, MSBAdapterParent, MTRawDataProducer, RALMClassOwner, ThumbnailClassOwner,
		ClipListManagerOwner, PreloadManager.PreloadManagerOwner
{
	
	private static final Logger		log											= Logger
			.getLogger(MTDensiteService_95.class);
	
	private static final String		REGEX_WINDOWS_INVALID_FILENAME				= "\\*|\\||\\\\|/|:|\"|<|>|\\?";				//$NON-NLS-1$
	
	private static final Pattern	invalidFilenameCharacter					= Pattern
			.compile(REGEX_WINDOWS_INVALID_FILENAME);
	
	private static boolean			isSolo										= Boolean
			.getBoolean("icontrol.solo");											//$NON-NLS-1$
	
	private static final String		CLIP_STATES[]								= { "No Clip Cued", "Clip Cued", "Clip Playing",
			"Clip Paused", "Clip Stopped", "Recording", "Post Recording"																};
	
	private static final int		SUPPRTED_MAJOR								= 5;
	
	private boolean					isVersionSupport3D							= false;
	
	private List<Byte>				mAudioInfoBytes								= null;
	
	private int						mAudioInfoSequence;
	
	private byte					mAlarmBytes[][]								= new byte[5][3];
	
	private String					audioTokens[];
	
	private int						audOption									= -1;
	
	private int						mOutput2Source								= -1;
	
	private List<Byte>				mParentInfoBytes							= null;
	
	private int						mParentInfoSequence;
	
	private Map<Integer, RootNode>	mRootNodes									= new HashMap<Integer, RootNode>();
	
	private StatusLogAlarm			clipState;
	
	private StatusLogAlarm			alarmPlayingClipListName;
	
	private StatusLogAlarm			alarmPlayingClipName;
	
	private String					clipStateTextAlarm;
	
	private String					playingClipListValue;
	
	private String					playingClipValue;
	
	private Map<String, Integer>	dataToSave									= new HashMap<String, Integer>();
	
	private int						mDefaultClip								= -1;
	
	private int						dvitcpresence								= -1;
	
	private int						mExtRefStatus								= -1;
	
	private int						fillkeyOption								= -1;
	
	private boolean					isModeChanging								= false;
	
	private int						mGPIConfig[][]								= new int[6][2];
	
	private byte					mGPIConfigBytes[][]							= new byte[6][];
	
	private int						mRefInputFormat								= -1;
	
	private byte[]					mInputStatusBytes;
	
	private boolean					isLoaded;
	
	private boolean					isMySlot									= true;
	
	private int						linkStatus									= -1;
	
	private DensiteGPISupportedAlarm	mLogIDRefMismatch;
	
	private DensiteGPISupportedAlarm	mLogIDRefPres;
	
	private DensiteGPISupportedAlarm	mLogIDInputLoss;
	
	private DensiteGPISupportedAlarm	mLogIDLowMem;
	
	private DensiteGPISupportedAlarm	mLogIDOutOfMem;
	
	private OverallStatusSupportedAlarm			logID_AudGrp[]								= new OverallStatusSupportedAlarm[4];
	
	// Overall status
	private OverallStatusSupportedAlarm			logID_afd;
	
	private OverallStatusSupportedAlarm			logID_dolby;
	
	private OverallStatusSupportedAlarm			logID_tc;
	
	private OverallStatusSupportedAlarm			logID_cc;
	
	private OverallStatusSupportedAlarm			logID_nd;
	
	private StatusLogAlarm			logID_inputFormat;
	
	private StatusLogAlarm			logID_outputFormat;
	
	private MTStatusInfo			mInputFormatInfo;
	
	private MTStatusInfo			mOutputFormatInfo;
	
	private int						ltcpresence									= -1;
	
	private byte					mAFDLineInsert[]							= new byte[6];
	
	private byte					mDMLineInsert[]								= new byte[6];
	
	// TC line insert
	private byte					mTCLineInsert[]								= new byte[6];
	
	private byte					mVideoMetadataBytes[]						= new byte[19];
	
	private List<Byte>				mVideoAudioInfoBytes						= null;
	
	private int						mVideoAudioInfoSequence;
	
	private List<Byte>				mMediaQueryBytes							= null;
	
	private int						mMediaQuerySequence;
	
	private RALMClass				ralmClass									= new RALMClass(this);
	
	private ThumbnailClass			thClass										= new ThumbnailClass(this);
	
	private SDI_MSBAdapter			msbAdapter;
	
	private int						mAFDVidResSel								= 0;
	
	private int						mDMVidResSel								= 0;
	
	private int						mTCVidResSel								= 0;
	
	private boolean					noLock;
	
	private int						mOutFormat_playmode							= -1;
	
	private int						mOutFormat									= -1;
	
	private int						mRefMismatch								= -1;
	
	private byte[]					mPlayBackBytes;
	
	private int						mPlaybackStatus								= -1;
	
	private boolean					prossPostInitInProgress						= false;
	
	private int						mRearType									= -1;
	
	private int						refMode										= -1;
	
	private int						mRefSource									= -1;
	
	// registered service commands
	private Map<String, Method>		serviceCommands								= new HashMap<String, Method>();
	
	private int						mServiceVersion;
	
	private int						userMode									= 0;
	
	private int						speed										= -1;
	
	private Object					syncWait									= new Object();
	
	private int						tcpresence									= -10;
	
	// timecode source
	
	private int						tcSource									= -1;
	
	private byte					mKeyOffsetOutBytes[][]						= new byte[6][4];
	
	private byte					mFrameTimingBytes[][]						= new byte[6][6];
	
	private int						ursFormat_val								= -1;
	
	private int						ursStatus									= -1;
	
	private List<Byte>				mVideoInfoBytes								= null;
	
	private int						mVideoInfoSequence;
	
	private int						mIsCued										= -1;
	
	private int						mCuedParentID								= -1;
	
	private int						mState										= 0;
	
	private int						mIsPaused									= -1;
	
	private int						mIsPlaying									= -1;
	
	private int						mIsStopped									= -1;
	
	private byte					mAudioSrcSelByte[];
	
	private int						mAudioSrcSelInt[]							= new int[16];
	
	private int						chMute[]									= new int[16];
	
	private int						grpMute[]									= null;
	
	private int						mPlayBackFrame;
	
	private int						mPlayBackPosSec;
	
	private int						mPlayBackPosMin;
	
	private int						mPlayBackPosHour;
	
	private int						mCardMode									= -1;
	
	private int						mParentID;
	
	private int						mPreviousParentID							= -1;
	
	private int						mCurrentClipID								= -1;
	
	private int						mPreviousClipId								= -1;
	
	private int						mCurrentClipLoopCount;
	
	private int						mPreviousClipLoopCount						= -1;
	
	private int						mInputFormat								= -1;
	
	private int						mAudioInputGroupStatus[]					= { 0, 0, 0, 0, 0, 0 };
	
	private int						mSDBitRate									= -1;
	
	private int						mHDBitRate									= -1;
	
	private int						mAudioCapture								= -1;
	
	private byte					mRecordAudioSrcByte[]						= new byte[8];
	
	private int						mCCEnable									= -1;
	
	private int						mTCEnable									= -1;
	
	private int						mNDEnable									= -1;
	
	private int						mMemThreshold								= -1;
	
	private int						mAFDRecEnable								= -1;
	
	private int						mDolbyEnable								= -1;
	
	private int						mDolbyInput									= -1;
	
	private int						mAFDPres									= -1;
	
	private int						mDolbyMetaPres								= -1;
	
	private int						mTCPres										= -1;
	
	private int						mCCPres										= -1;
	
	private int						mNDPres										= -1;
	
	private int						mFreezeMode									= -1;
	
	private int						mIsRecording								= -1;
	
	private int						mIsPostRecording							= -1;
	
	private List<Byte>				mClipListInfoBytes							= null;
	
	private int						mClipListInfoSequence						= -1;
	
	private int						mRecordOption								= -1;
	
	private int						m3DOption									= -1;
	
	private int						MAX_AUDIO_GROUP_NUM							= 0;
	
	private int						mAFDInsert									= -1;
	
	private Map<Integer, String>	mClipNameTable								= new HashMap<Integer, String>();
	
	private Map<Integer, Properties>	mClipListInformationMap						= new HashMap<Integer, Properties>();
	
	private Map<Integer, Properties>	mClipInformationMap							= new HashMap<Integer, Properties>();
	
	private Map<Integer, ClipMetadata>	mClipMetaInformationMap						= new HashMap<Integer, ClipMetadata>();
	
	private Map<Integer, Properties>	mVideoInformationMap						= new HashMap<Integer, Properties>();
	
	private Map<Integer, Properties>	mAudioInformationMap						= new HashMap<Integer, Properties>();
	
	private int						mDMInsert									= -1;
	
	private int						mTCInsert									= -1;
	
	private int						mCCInsert									= -1;
	
	private int						mNDInsert									= -1;
	
	private boolean					mSD525MetadataLineConflict					= false;
	
	private boolean					mSD625MetadataLineConflict					= false;
	
	private NumberFormat			m2Digitformat								= new DecimalFormat("00"); //$NON-NLS-1$
	
	private NumberFormat			m4Digitformat								= new DecimalFormat("0000"); //$NON-NLS-1$
	
	private Object					mClipInfoLock								= new Object();
	
	private byte					mDMPacketSDIDLineInsert;
	
	private byte					mTCDuplicate;
	
	private MTParameter				mTCDuplicateInfo;
	
	private String					PLAYBACK_GPI_COMMAND_STR[]					= { "OFF", "CUE", "PLAY", "PAUSE", "STOP" };
	
	private int						GPI_DENSITE_IDX_TO_PANEL_IDX[][]				= { { 1, 2, 3, 4, 0 } };
	
	private int						GPI_PANEL_IDX_TO_DENSITE_IDX[][]				= { { 4, 0, 1, 2, 3 } };
	
	private List<Byte>				mClipMediaQueryBytes						= null;
	
	private int						mClipMediaQuerySequence						= -1;
	
	// memory warning states
	private byte					mLowMemStatus;
	
	private byte					mOutOfMemStatus;
	
	private final byte				NULL_CHAR									= 0;
	
	private int						mPostRecordProgress							= -1;
	
	private int						fsVertDelay[]								= new int[6];
	
	private int						fsHorizDelay[]								= new int[6];
	
	private int						keyVertDelay[]								= new int[6];
	
	private int						keyHorizDelay[]								= new int[6];
	
	private int						internalRefUsed								= -1;
	
	private Timer						modeTimer;
	
	// ClipList
	private int							currentClipListIndexSelected				= 0;
	
	private int							currentClipListIdSelected					= -1;
	
	private ClipListDetail				currentClipListDetail						= null;
	
	private ClipListManager				clipListManager								= new ClipListManager(this);
	
	private PreloadManager				preloadManager								= new PreloadManager(this);
	
	
	public MTDensiteService_95() throws RemoteException
	{
		// link the clip list and preload managers to each other
		clipListManager.setPreloadManager(preloadManager);
		preloadManager.setClipListManager(clipListManager);
		initialization();
		msbAdapter = new SDI_MSBAdapter(this);
		createServiceAlarmHandler();
	}
	
	private boolean _0009(MTDensiteCommand message, Map<String, MTParameter> exMap)
	{
		byte m[] = message.message;
		if (m.length != 1)
		{
			return false;
		}
		
		checkLedAlarm(this.cardLedAlarm, getLedNativeValue((message.message[0] >> 3) & 3), exMap);
		
		int curRearType = m[0] & 0x07;
		mRearType = HMP_REAR_CARD_TO_SERVICE[curRearType];
		
		exMap.put("dRearType", ServiceConstants.IntegerParams[mRearType]);

		if (mCardMode == 1)
		{
			if (mRearType == 3)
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
		
		refreshInputStatus(exMap);
		
		return true;
	}
	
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
	
	
	
	private boolean _1001(byte[] m, Map<String, MTParameter> exMap)
	{
		byte[] tmp = new byte[5];
		
		for (int i = 0; i < m.length && i < tmp.length; i++)
		{
			tmp[i] = m[i];
		}
		return thClass.processMessage(0, tmp, exMap);
	}
	
	private boolean _1007(byte[] m, Map<String, MTParameter> exMap)
	{
		if (m.length >= 18)
		{
			exMap.put("dIPAddress", new MTParameter(readIP(m, 0), 1, true, 1));
			exMap.put("dIPMask", new MTParameter(readIP(m, 4), 1, true, 1));
			exMap.put("dIPGateway", new MTParameter(readIP(m, 8), 1, true, 1));
			exMap.put("dMACAddress", new MTParameter(readMAC(m, 12), 1, true, 1));
			
		}
		
		return true;
	}
	
	private boolean _1013(byte m[], Map<String, MTParameter> exMap)
	{
		showMessage("0x1013 GPI_IO_CONFIG", m);
		if (m.length < 1)
		{
			return false;
		}
		int gpiIdx = m[0];
		
		if (gpiIdx > -1)
		{
			if (gpiIdx >= mGPIConfigBytes.length)
			{
				return false;
			}
			mGPIConfigBytes[gpiIdx] = m;
			processGPI(gpiIdx, exMap);
		}
		else
		{
			// negative index: the message holds the configuration of all GPIs
			if (m.length < 1 + 6 * 5)
			{
				return false;
			}
			int idxStart = 1;
			for (int i = 0; i < 6; i++)
			{
				mGPIConfigBytes[i] = new byte[6];
				System.arraycopy(m, idxStart, mGPIConfigBytes[i], 1, 5);
				mGPIConfigBytes[i][0] = (byte) i;
				processGPI(i, exMap);
				idxStart += 5;
			}
		}
		
		return true;
	}
	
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
	
	private boolean _1051(byte[] m, Map<String, MTParameter> exMap)
	{
		if (m.length >= 14)
		{
			exMap.put("dHardConfig", new MTParameter(m, 1, true, 1));
		}
		return true;
	}
	
	private byte[] _10A1_converter(byte[] m)
	{
		byte[] tmpData = new byte[5];
		byte b0 = m[0];
		
		if (mServiceVersion < 300)
		{
			b0 = (byte) (b0 & 0x0F);
		}
		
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
					tmpData[idx] = (byte) (tmpData[idx] & 0x0F);
					
					tmpData[idx] = (byte) (tmpData[idx] | 0x80);
					idx++;
				}
				else
				{
					log.error("_10A1_converter - More channel activated than available ALM");
				}
			}
			pos = (byte) (pos << 1);
		}
		
		tmpData[4] = m[1];
		return tmpData;
	}
	
	private boolean _10A1(byte[] m, Map<String, MTParameter> exMap)
	{
		int unused = 0;
		byte[] tmpData = (mServiceVersion >= 400) ? m : _10A1_converter(m);
		return ralmClass.processMessage(unused, tmpData, exMap);
	}
	
	
	
	private boolean _1111(byte[] m, Map<String, MTParameter> exMap)
	{
		if (mCardMode == 0)
		{
			mInputStatusBytes = m;
			refreshInputStatus(exMap);
		}
		return true;
	}
	
	private boolean _1116(byte[] m, Map<String, MTParameter> exMap)
	{
		final int mCurDefaultClip = (((m[0] & 0xFF) << 8) | (m[1] & 0xFF));
		if (this.mDefaultClip != mCurDefaultClip)
		{
			this.mDefaultClip = mCurDefaultClip;
			String title = "No default clip";
			//if there is a root node with the default clip number, then use its name
			if (mRootNodes.containsKey(new Integer(mDefaultClip)))
			{
				title = "[" + m4Digitformat.format(mDefaultClip) + "]" + mRootNodes.get(new Integer(mDefaultClip)).mName; //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			exMap.put("dDefaultClip", new MTParameter(title, 4, true, 1));
		}
		
		return true;
	}
	
	private boolean _1119(byte[] m, Map<String, MTParameter> exMap)
	{
		final int SIZE_ONE_DELAY_MSG = 6;
		
		if (m.length < SIZE_ONE_DELAY_MSG)
		{
			return false;
		}
		
		if (m[0] > 0)
		{
			
		}
		else
		{
			int byteIdx = 2, format = -1;
			if (m.length > SIZE_ONE_DELAY_MSG)
			{
				if (m.length < byteIdx + 6 * 4)
				{
					return false;
				}
				// get all
				for (int i = 0; i < 6; i++)
				{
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
	
	private void processFSTiming(int format, Map<String, MTParameter> map)
	{
		try
		{
			if (format < 0 || format >= 6)
			{
				return;
			}
			
			boolean isChanged = false;
			
			int vert = DensiteByteParser.get2BytesVal(mFrameTimingBytes[format][2], mFrameTimingBytes[format][3]) + Math.abs(VERT_FRAMEDELAY_MINMAX[format][0]);
			if (vert != fsVertDelay[format])
			{
				this.fsVertDelay[format] = vert;
				isChanged = true;
			}
			int horiz = DensiteByteParser.get2BytesVal(mFrameTimingBytes[format][4], mFrameTimingBytes[format][5]);
			if (horiz != fsHorizDelay[format])
			{
				this.fsHorizDelay[format] = horiz;
				isChanged = true;
			}
			
			if (isChanged)
			{
				updateFSTimingVal(map);
			}
		}
		catch (Exception e)
		{
			log.error("processFSTiming - ", e); //$NON-NLS-1$
		}
	}
	
	private void updateFSTimingINFO(Map<String, MTParameter> exMap)
	{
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
	
}
