package com.briberia.densite.card.HMP.service;
import com.briberia.densite.card.HMP.data.RootNode;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.card.HMP.internal.tools.Clip;
import com.briberia.densite.card.HMP.internal.tools.ClipList;
import com.briberia.densite.card.HMP.internal.tools.ClipListDetail;
import com.briberia.densite.card.HMP.internal.tools.ClipListManager;
import com.briberia.densite.card.HMP.internal.tools.ClipListManagerOwner;
import com.briberia.densite.card.HMP.internal.tools.PreloadManager;
import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.densite.core.services.LatchUtilities;
import com.briberia.densite.core.services.MTDensiteCardService2;
import com.briberia.icontrol.service.MTChoice;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.alarm.StatusLogAlarm;
import com.briberia.icontrol.service.cardcontrol.DensiteByteParser;
import com.briberia.icontrol.service.cardcontrol.ServiceConstants;
import com.briberia.module.msb.api.MSBAdapterParent;
import com.briberia.module.msb.relation.MSBRelationInterface;
import com.briberia.module.ralm.interfaces.RALMClassOwner;
import com.briberia.module.thumbnail.interfaces.ThumbnailClassOwner;
import com.briberia.streaming.tools.MTRawDataProducer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MTDensiteService_95 extends MTDensiteCardService2 implements HMP1801_0095Interface, MSBRelationInterface, MSBAdapterParent,
		MTRawDataProducer, RALMClassOwner, ThumbnailClassOwner, ClipListManagerOwner, PreloadManager.PreloadManagerOwner {
	private static final Logger log = Logger.getLogger(MTDensiteService_95.class);

	private Map<Integer, RootNode> mRootNodes = new HashMap<>();

	private StatusLogAlarm clipState;
	private StatusLogAlarm alarmPlayingClipListName;
	private StatusLogAlarm alarmPlayingClipName;

	/**
	 * The last dispatched clip state alarm text
	 */
	private String clipStateTextAlarm;
	private String playingClipListValue;
	private String playingClipValue;

	private Map<String, Integer> dataToSave = new HashMap<String, Integer>();

	// load data stuff
	private int[][] mGPIConfig = new int[6][2];
	private byte[][] mGPIConfigBytes = new byte[6][];
	private byte[] mInputStatusBytes;
	private List<Byte> mMediaQueryBytes = null;
	private byte[] mPlayBackBytes;
	private int mPlaybackStatus = -1;

	private boolean prossPostInitInProgress;

	// state variables
	private int mRearType = -1;
	private int mServiceVersion;
	private int mIsCued = -1;
	private int mCuedParentID = -1;
	private int mState = 0;
	private int mIsPaused = -1;
	private int mIsPlaying = -1;
	private int mIsStopped = -1;
	private int[] grpMute = null;
	private int mPlayBackFrame;
	private int mPlayBackPosSec;
	private int mPlayBackPosMin;
	private int mPlayBackPosHour;

	private int mCardMode = -1;

	/**
	 * The unique ID of the parent clip list
	 */
	private int mParentID;
	private int mPreviousParentID = -1;

	/**
	 * The unique ID of the current playing clip
	 */
	private int mCurrentClipID = -1;
	private int mPreviousClipId = -1;

	/**
	 * The number representing the current clip loop
	 */
	private int mCurrentClipLoopCount;
	private int mPreviousClipLoopCount = -1;


	private int mIsRecording = -1;
	private int mIsPostRecording = -1;

	private int MAX_AUDIO_GROUP_NUM = 0;

	private NumberFormat m2Digitformat = new DecimalFormat("00");
	private NumberFormat m4Digitformat = new DecimalFormat("0000");

	// idx of density is key, and idx of panel is value
	private int[][] GPI_DENSITE_IDX_TO_PANEL_IDX = { { 1, 2, 3, 4, 0 } /* Playout Trigger GPI mapping */
	};

	private int currentClipListIndexSelected = 0;
	private int currentClipListIdSelected = -1;

	private ClipListDetail currentClipListDetail = null;

	private ClipListManager clipListManager = new ClipListManager(this);
	private PreloadManager preloadManager = new PreloadManager(this);

	// -------------------------------- START global methods
	// --------------------------------

	private void processGPI(int idx, final Map<String, MTParameter> exMap) {
		if (mGPIConfigBytes[idx] == null)
			return;

		if (mMediaQueryBytes == null || mGPIConfigBytes[idx].length <= 0) {
			return;
		}

		byte[] cfg = mGPIConfigBytes[idx];
		int cmd = cfg[2];
		if (mGPIConfig[idx][0] != cmd) {
			mGPIConfig[idx][0] = cmd;
			if (cmd < 0) // unassigned
			{
			} else {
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

			updateGPIRootNode(cfg[0], exMap);
		}

		int clipID = ((cfg[3] & 0xff) << 8) | (cfg[4] & 0xff);
		RootNode clip = null;

		if (clipID != 0x270f) {
			if (mGPIConfig[idx][1] != clipID) {
				mGPIConfig[idx][1] = clipID;

				clip = (RootNode) mRootNodes.get(new Integer(clipID));
			}
		} else {
			if (mRootNodes.keySet().size() > 0) {
				Iterator<Integer> iter = mRootNodes.keySet().iterator();
				clip = (RootNode) mRootNodes.get(iter.next());
				mGPIConfig[idx][1] = clip.mID;
			}
		}
		if (clip != null) {
			exMap.put("gpiClip-" + idx,
					new MTParameter("[" + m4Digitformat.format(clip.mID) + "]" + clip.mName, 4, true, 1));
		}
	}

	private boolean processPlayBackBytes(final Map<String, MTParameter> exMap) {
		int[] status = null;
		if (mPlayBackBytes != null) {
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
				if (mIsPlaying != 1 && mIsPaused != 1 && mIsStopped != 1)
					mCuedParentID = ((mPlayBackBytes[1] & 0xFF) << 8) | (mPlayBackBytes[2] & 0xFF);
				else
					mCuedParentID = ((mPlayBackBytes[3] & 0xFF) << 8) | (mPlayBackBytes[4] & 0xFF);
			} // end of if (mIsCued == 1)

			mPreviousParentID = mParentID;
			mParentID = DensiteByteParser.get2BytesVal(mPlayBackBytes[1], mPlayBackBytes[2]);

			if (mServiceVersion >= 400) {
				mPreviousClipId = mCurrentClipID;
				mCurrentClipID = DensiteByteParser.get2BytesVal(mPlayBackBytes[7], mPlayBackBytes[8]);

				mPreviousClipLoopCount = mCurrentClipLoopCount;
				// The current clip loop count is read as 32 bits
				mCurrentClipLoopCount = ((mPlayBackBytes[9] & 0xFF) << 24) | ((mPlayBackBytes[10] & 0xFF) << 16)
						| ((mPlayBackBytes[11] & 0xFF) << 8) | (mPlayBackBytes[12] & 0xFF);

				log.debug("_111F - Current clip Loop Count = " + mCurrentClipLoopCount);
				// At this point mCurrentClipLoopCount is 0-indexed, increment
				// it to be 1-indexed
				mCurrentClipLoopCount++;
			}

			mState = mPlayBackBytes[5];

			if (mIsPlaying == 1) {
				mPlaybackStatus = 2;
			} else if (mIsPaused == 1) {
				mPlaybackStatus = 3;
			} else if (mIsStopped == 1) {
				mPlaybackStatus = 4;
			} else if (mIsCued == 1) {
				mPlaybackStatus = 1; // cued
			}

			if (mServiceVersion >= 400) {
				processRecordBytes(exMap);
			}

			if (mState == -1) {
				mState = 0;
			}

			status = new int[] { mIsCued, mIsPlaying, mIsPaused, mIsStopped, mIsRecording, mIsPostRecording, mParentID, mCuedParentID, mState };

			exMap.put("vCueStatus", (MTParameter) ServiceConstants.IntegerParams[mPlaybackStatus]);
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

	private void processPlaybackModeRCP200(Map<String, MTParameter> exMap) {

		exMap.put("dLoadedClipListID", new MTParameter(new Integer(mParentID).intValue()));

		RootNode clipList = findClipList(mParentID);
		if (clipList != null) {
			exMap.put("dLoadedClipListName", new MTParameter(clipList.mName));
		} else {
			exMap.put("dLoadedClipListName", new MTParameter("EMPTY"));
		}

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

		mState = DensiteByteParser.get2BytesVal(mPlayBackBytes[5], mPlayBackBytes[6]);

		byte[] loopNum = new byte[4];

		for (int i = 0; i < loopNum.length; i++)
			loopNum[i] = mPlayBackBytes[9 + i];

		mPlayBackFrame = mPlayBackBytes[13];
		mPlayBackPosSec = mPlayBackBytes[14];
		mPlayBackPosMin = mPlayBackBytes[15];
		mPlayBackPosHour = mPlayBackBytes[16];

		if ((mPlayBackFrame >= 0 && mPlayBackFrame <= 29) && (mPlayBackPosSec >= 0 && mPlayBackPosSec <= 59)
				&& (mPlayBackPosMin >= 0 && mPlayBackPosMin <= 59) && (mPlayBackPosHour >= 0 && mPlayBackPosHour <= 23)) {
			String duration = m2Digitformat.format(mPlayBackPosHour) + ":" + m2Digitformat.format(mPlayBackPosMin) + ":"
					+ m2Digitformat.format(mPlayBackPosSec) + "." + m2Digitformat.format(mPlayBackFrame);

			exMap.put("vPlaybackDura", new MTParameter(duration, 4, true, 2));
		}

	}

	private void processPlayBackStatus() {
		String txt = "Stopped";
		String playingClipList = "N/A";
		String playingClip = "N/A";

		if (mIsPlaying == 1 || mIsPaused == 1 || mIsCued == 1) {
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

	private int getCardStatusAlarmValue(String state) {
		if (state.indexOf("Stopped") >= 0)
			return 3;
		if (state.indexOf("Paused") >= 0 || state.indexOf("Stopping") >= 0)
			return 4;
		return 0;
	}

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

	private void refreshCPU(String type, Object val) {
		// request the CPU status
		byte[] msg = new byte[2];
		msg[0] = (byte) 0x10;
		msg[1] = (byte) 0x27;

		setCommand(0x1027, msg, "dCpMsg", false);
	}

	private void refreshInputStatus(final Map<String, MTParameter> exMap) {
		if ((mRearType == -1) || (mInputStatusBytes == null))
			return;

		processInputStatus(exMap);
		processRefMismatch(exMap);
	}

	private void saveData() {
		if (allDataReady && !prossPostInitInProgress) {
			LatchUtilities.writePersistentData(data.token, dataToSave);
		}
	}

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

	private void setBytes(byte[][] parts, String key, int idx) {
		byte[] msg = new byte[15];
		msg[0] = (byte) 0x10;
		msg[1] = (byte) 0x08;

		System.arraycopy(parts[0], 0, msg, 2, 4);
		System.arraycopy(parts[1], 0, msg, 6, 4);
		System.arraycopy(parts[2], 0, msg, 10, 4);

		msg[14] = (byte) 0x01;

		setCommand(0x1008, msg, key, false);
	}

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

		byte checkSum = (byte) getChecksum(msg);

		msg[14] = checkSum;

		setCommand(0x1120, msg, "vdcpCmdCue", false);
	}

	private void setCueRcp200(String type, Object val) {
		log.debug("setCueRcp200 - " + type + " " + val);
		setCue(type, currentClipListIdSelected);
	}

	private void setGrpEnable(String key, String type, Object val) {
		boolean v = ((Boolean) val).booleanValue();

		int index = Integer.parseInt(key.split("-")[1]);

		byte[] msg = new byte[MAX_AUDIO_GROUP_NUM + 2];

		msg[0] = SET_AUDIO_CONFIG_BYTE[0];
		msg[1] = SET_AUDIO_CONFIG_BYTE[1];

		for (int i = 0; i < MAX_AUDIO_GROUP_NUM; i++)
			msg[2 + i] = (byte) grpMute[i];

		msg[2 + index] = (byte) (v ? 1 : 0);

		setCommand(0x1145, msg, key, false);
	}

	private void setIPAddress(String type, Object val) {
		byte[][] parts = (byte[][]) val;
		setBytes(parts, "dIPAddress", 0x02);
	}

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

}
