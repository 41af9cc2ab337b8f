package com.briberia.densite.card.HMP.service;

import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.card.HMP.internal.tools.ClipListManagerOwner;
import com.briberia.densite.card.HMP.internal.tools.PreloadManager;
import com.briberia.densite.core.services.LatchUtilities;
import com.briberia.densite.core.services.MTDensiteCardService2;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTStatusInfo;
import com.briberia.icontrol.service.alarm.DensiteGPISupportedAlarm;
import com.briberia.icontrol.service.alarm.OverallStatusSupportedAlarm;
import com.briberia.icontrol.service.alarm.StatusLogAlarm;
import com.briberia.icontrol.service.cardcontrol.ServiceConstants;
import com.briberia.module.msb.SDI_MSBAdapter;
import com.briberia.module.msb.api.MSBAdapterParent;
import com.briberia.module.msb.relation.MSBRelationInterface;
import com.briberia.module.ralm.RALMClass;
import com.briberia.module.ralm.interfaces.RALMClassOwner;
import com.briberia.module.thumbnail.ThumbnailClass;
import com.briberia.module.thumbnail.interfaces.ThumbnailClassOwner;
import com.briberia.streaming.tools.MTRawDataProducer;
import java.util.Map;

public class MTDensiteService_95 extends MTDensiteCardService2
		implements HMP1801_0095Interface, MSBRelationInterface, MSBAdapterParent, MTRawDataProducer, RALMClassOwner, ThumbnailClassOwner, ClipListManagerOwner, PreloadManager.PreloadManagerOwner {
	
	// Alarm members
	private DensiteGPISupportedAlarm mLogIDRefMismatch;
	private DensiteGPISupportedAlarm mLogIDRefPres;
	private DensiteGPISupportedAlarm mLogIDInputLoss;
	private OverallStatusSupportedAlarm[] logID_AudGrp = new OverallStatusSupportedAlarm[4];
	private OverallStatusSupportedAlarm logID_afd;
	private OverallStatusSupportedAlarm logID_dolby;
	private OverallStatusSupportedAlarm logID_tc;
	private OverallStatusSupportedAlarm logID_cc;
	private OverallStatusSupportedAlarm logID_nd;
	private StatusLogAlarm logID_inputFormat;
	private StatusLogAlarm logID_outputFormat;
	private MTStatusInfo mInputFormatInfo;
	private MTStatusInfo mOutputFormatInfo;
	private int ltcpresence = -1;
	private byte[] mAFDLineInsert = new byte[6];
	private byte[] mDMLineInsert = new byte[6];
	private byte[] mTCLineInsert = new byte[6];
	private RALMClass ralmClass = new RALMClass(this);
	private ThumbnailClass thClass = new ThumbnailClass(this);
	private SDI_MSBAdapter msbAdapter;
	private boolean noLock;
	private boolean prossPostInitInProgress;
	private int mRearType = -1;
	private int tcpresence = -10;
	private int tcSource = -1;
	private PreloadManager preloadManager = new PreloadManager(this);

	private int[] mAudioInputGroupStatus = {0, 0, 0, 0, 0, 0};
	private int mSDBitRate = -1; 					// Bit Rate for SD (1 byte)
	private int mHDBitRate = -1; 					// Bit Rate for HD (1 byte)
	private int mAudioCapture = -1; 				// Audio capture
	private byte[] mRecordAudioSrcByte = new byte[8]; 	// record audio source, one byte per channel
	private int mCCEnable = -1; 					// (byte)
	private int mTCEnable = -1; 					// (byte)
	private int mNDEnable = -1;
	private int mMemThreshold = -1; 				// Memory Low Threshold
	private int mAFDRecEnable = -1; 				// afdInsertRec
	private int mDolbyEnable = -1; 					// dolbyEn
	private int mDolbyInput = -1; 					// dolbyInSel
	private int mAFDPres = -1; 						// afdPres 0 = no, 1 = yes
	private int mDolbyMetaPres = -1; 				// dlyMetaPres 0 = no, 1 = yes
	private int mTCPres = -1; 						// TC is present 0 = no, 1 = yes
	private int mCCPres = -1; 						// CC is present 0 = no, 1 = yes
	private int mNDPres = -1; 						// ND is present 0 = no, 1 = yes


	private int dvitcpresence = -1;
	private int mExtRefStatus = -1; 		// dRefExtPres
	private int mRefInputFormat = -1; 		// avRefPres
	private byte[] mInputStatusBytes; 		// rear panel REF status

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
				dispatchAlarm(logID_AudGrp[i], (isOn == 1 ? 0 : 1));
			}
		}
		return true;
	}

	private boolean _1182(byte[] message, Map<String, MTParameter> exMap) {
		int curThreshold = message[0];
		if (curThreshold != mMemThreshold) {
			mMemThreshold = curThreshold;
			exMap.put("memThresh", new MTParameter(new Integer(mMemThreshold), 1, true, 2));
		}
		return true;
	}

	private boolean _117F(byte[] message, Map<String, MTParameter> exMap) {
		int curAFD = message[0];
		if (curAFD != mAFDRecEnable) {
			mAFDRecEnable = curAFD;
			exMap.put("afdInsertRec", new MTParameter(new Integer(mAFDRecEnable), 1, true, 2));
		}
		return true;
	}

	private boolean _117C(byte[] message, Map<String, MTParameter> exMap) {
		int curTC = message[0];
		if (curTC != mTCEnable) {
			mTCEnable = curTC;
			exMap.put("timeCode", new MTParameter(new Integer(mTCEnable), 1, true, 2));
		}
		return true;
	}

	private boolean _1179(byte[] message, Map<String, MTParameter> exMap) {
		int curCC = message[0];
		if (curCC != mCCEnable) {
			mCCEnable = curCC;
			exMap.put("closeCap", new MTParameter(new Integer(mCCEnable), 1, true, 2));
		}
		return true;
	}

	private boolean _11A0(byte[] message, Map<String, MTParameter> exMap) {
		int curND = message[0];
		if (curND != mNDEnable) {
			mNDEnable = curND;
			exMap.put("namedrop", new MTParameter(new Integer(mNDEnable), 1, true, 2));
		}
		return true;
	}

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

	private void processRefInputFormat(Map<String, MTParameter> exMap) {
		int curRefInFormatIdx;
		if (mRearType == 3) {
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
			if ((mRefInputFormat < 19) && (curRefInFormatIdx < 19) && (mRefInputFormat != -1)) {
			// no alarm for switching between non-BB signals
			} else {
				dispatchAlarm(mLogIDRefPres, (curRefInFormatIdx >= 19 ? 1 : 0));
			}
			if ((curRefInFormatIdx == 19) || (mRefInputFormat == 19) || (mRefInputFormat == -1)) {
				noLock = (curRefInFormatIdx == 19);
				checkMSBStatus();
			}
			mRefInputFormat = curRefInFormatIdx;
			exMap.put("avRefPres", ServiceConstants.IntegerParams[curRefInFormatIdx]);			
		}
	}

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

	private int ursStatus = -1; 			// dRefURSPres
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

	private int mCardMode = -1; 			// opm
	private int mInputFormat = -1; 			// sdi input format

	private boolean _1185(byte[] message, Map<String, MTParameter> exMap) {
		showMessage("_1185",message);
		if (mCardMode != 1) return true;  // only handled in card mode 1

		int curInputFormat = message[0];

		if (curInputFormat < 0) {
			curInputFormat = 6;
		}

		if (mInputFormat != curInputFormat) {
			mInputFormat = curInputFormat;
			mOutFormat = mInputFormat;
			if (mRearType == 3) {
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

	private int mOutFormat_playmode = -1; 	// Out Format OPM0
	private int mOutFormat = -1;
	private void processOutFormat(Map<String, MTParameter> exMap) {
		if (mCardMode != 0) return;  // only handled in card mode 0
		int curOutFormat = mInputStatusBytes[3];

		if (mOutFormat_playmode != curOutFormat) {
			mOutFormat_playmode = curOutFormat;

			mOutFormat = mOutFormat_playmode;
			exMap.put("vOutFormat", ServiceConstants.IntegerParams[mOutFormat]);			
			exMap.put("vOutFormatStr", ServiceConstants.IntegerParams[mOutFormat]);			
			exMap.put("afdLine-", new MTParameter(
					new Integer(mAFDLineInsert[mOutFormat]-AFD_LINE_RANGE[mOutFormat].mMin), 1, true, 1));
			exMap.put("tcLine-", new MTParameter(
					new Integer(mTCLineInsert[mOutFormat]-TC_LINE_RANGE[mOutFormat].mMin), 1, true, 1));
			exMap.put("dmLine-", new MTParameter(
					new Integer(mDMLineInsert[mOutFormat]-DM_LINE_RANGE[mOutFormat].mMin), 1, true, 1));
			dispatchAlarm(logID_outputFormat, mOutputFormatInfo.status[mOutFormat].message);
			ralmClass.setVideoFormat(mOutFormat);
			thClass.setVideoFormat(this.mOutFormat, -1);
			updateFSTimingINFO(exMap);
			updateFSTimingVal(exMap);
			updateKeyTimingINFO(exMap);
			updateKeyTimingVal(exMap);
		} 
	}

	private int mRefMismatch = -1; 			// vRefMismatch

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

	private int internalRefUsed = -1;
	private void processUsedRef(Map<String, MTParameter> map) {
		boolean isRefInFreerun = (((mInputStatusBytes[0] & 0x7f) >= 23) ? true : false); // Freerun status  
		internalRefUsed = (isRefInFreerun ?  1 : 0);
	}

    protected void processInputStatus(Map<String, MTParameter> exMap)
    {
        processRefInputFormat(exMap);    	
        processExtRefStatus(exMap);
        processURSStatus(exMap);
        processOutFormat(exMap);
        processUsedRef(exMap);
        checkTimingsEnable(exMap);
    }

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

    protected void processSPGRefStatuses(Map<String, MTParameter> exMap) {}

	@Override
	protected void processPostInit() {
		super.processPostInit();
		
		msbAdapter.initAdapter();
		checkMSBStatus();  	
		synchronized (ServiceStateTable) {
			// format has been read, check timings
			checkTimingsEnable(ServiceStateTable);
		}
		initServiceAlarmHandler(data.token, alarmGrp);
		Map<String, Integer> savedData = LatchUtilities.readPersistentData(data.token);
		if (savedData!= null){
			prossPostInitInProgress = true;
			thClass.processPostInit(savedData);
			ralmClass.processPostInit(savedData);
			preloadManager.processPostInit(savedData);
			prossPostInitInProgress = false;
		}
		
		MTParameter param = new MTParameter(preloadManager.getPreloadIndexes(), 1);
		synchronized (ServiceStateTable) {
			ServiceStateTable.put("dPreloadConfig", param);			
		}
	}

}
