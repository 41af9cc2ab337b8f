package com.briberia.densite.card.HMP.service;
import com.briberia.densite.card.HMP.data.MetaDataLineRangeDef;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.card.HMP.internal.tools.ClipListManager;
import com.briberia.densite.card.HMP.internal.tools.ClipListManagerOwner;
import com.briberia.densite.card.HMP.internal.tools.PreloadManager;
import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.densite.core.services.LatchUtilities;
import com.briberia.densite.core.services.MTDensiteCardService2;
import com.briberia.icontrol.service.LEX;
import com.briberia.icontrol.service.MTChoice;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTSliderInfo;
import com.briberia.icontrol.service.MTStatus;
import com.briberia.icontrol.service.MTStatusInfo;
import com.briberia.icontrol.service.alarm.LEDConfigSupportedAlarm;
import com.briberia.module.msb.SDI_MSBAdapter;
import com.briberia.module.msb.api.MSBAdapterParent;
import com.briberia.module.msb.relation.MSBRelationInterface;
import com.briberia.module.ralm.RALMClass;
import com.briberia.module.ralm.interfaces.RALMClassOwner;
import com.briberia.module.thumbnail.ThumbnailClass;
import com.briberia.module.thumbnail.interfaces.ThumbnailClassOwner;
import com.briberia.streaming.tools.MTRawDataProducer;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jini.core.entry.Entry;
import net.jini.lookup.entry.ServiceInfo;

import org.apache.log4j.Logger;

public class MTDensiteService_95
extends MTDensiteCardService2
implements 	HMP1801_0095Interface, MSBRelationInterface, MSBAdapterParent,
			MTRawDataProducer, RALMClassOwner, ThumbnailClassOwner,
			ClipListManagerOwner, PreloadManager.PreloadManagerOwner
{
	private static final Logger log = Logger.getLogger(MTDensiteService_95.class);

	private static boolean isSolo = Boolean.getBoolean("icontrol.solo");
	
	// handle the second configuration dialog of Version 5
	private boolean isVersionSupport3D = false;
	
	// our alarms internal state as bytes for easy set
	private byte[][] mAlarmBytes = new byte[5][3];
	
	// our audio tokens
	private String[] audioTokens;
	
	// handle the persistent data
	private Map<String, Integer> dataToSave = new HashMap<String, Integer>();
	
	// indicate that a mode change was done
	private boolean isModeChanging = false;

	// audio meters handling
	private RALMClass ralmClass = new RALMClass(this);

	// thumbnail handling
	private ThumbnailClass thClass = new ThumbnailClass(this);
	
	// MSB adapter
	private SDI_MSBAdapter msbAdapter;
	
	// used to know which array of enums for each param
	private int mServiceVersion;
	
	// store or load the current mixer configuration
	private int userMode = 0;
	
	// to sync on something
	private Object syncWait = new Object();

	// group mute info
	private int[] grpMute = null;

	// current card mode
	private int mCardMode = -1;

	// number of audio groups supported by the card version
	private int MAX_AUDIO_GROUP_NUM = 0;

	// updates occurs in protocol String for RCP-200 VDCP
	private String[] PLAYBACK_GPI_COMMAND_STR = new String[] { "OFF","CUE","PLAY","PAUSE","STOP" };
	// matrices used to get the proper protocol subset (each protocol can have a different subset shown)
	private int[][] GPI_DENSITE_IDX_TO_PANEL_IDX = new int[][] {{ 1,2,3,4,0 }};  // from density command to panel select
	private int[][] GPI_PANEL_IDX_TO_DENSITE_IDX = new int[][] {{ 4,0,1,2,3 }};  // from panel select wide to density command

	// used to check the active clip id when we do cue & play with RCP-200
	private int currentClipListIdSelected = -1;

	// clip list handling
	private ClipListManager clipListManager = new ClipListManager(this);

	
	protected void doExtraInit()
	{
		// initialize our adapters
		msbAdapter.setData(data);
		msbAdapter.initializeParameters("HMP-1801", "HMP-1801", "HMP-1801");
		
		entrys = getEntries();

		LatchUtilities.createDirectoryForCard(data.token);
		
		Map<String, Integer> savedData = LatchUtilities.readPersistentData(data.token);
		if (savedData != null) dataToSave.putAll(savedData);
		
		initAlarms(getDeviceName());
		init();
	}
	

	/**  
	 *   @return List of all the alarms supported by this card 
	*/
	protected Set<String> getAlarmSet() 		
	{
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
		int idx = -1;
		if( alarm.getKey().equals("avRefPres") ) idx = 0;
		else if( alarm.getKey().equals("avRefMis") ) idx = 1;
		else if( alarm.getKey().equals("lowMem") ) idx = 3;
		else if( alarm.getKey().equals("inLoss") ) idx = 2;
		else if( alarm.getKey().equals("outOfMem") ) idx = 4;

		byte[] msg = new byte[5];
		msg[0] = SET_ALARM_CONFIG_BYTE[0];
		msg[1] = SET_ALARM_CONFIG_BYTE[1];
		msg[2] = (byte)idx;
		msg[3] = level;
		msg[4] = mAlarmBytes[idx][2];

		setCommand(4381, msg, alarm.getKey(), false);
	}

	
	private void setResetIPConfig(String type, Object val)
	{
		byte[] msg = new byte[2];
		msg[0] = 16;
		msg[1] = 9;

		setCommand(4105, msg, "dResetIPConfig", false);
	}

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

	private void updateUI(Map<String, MTParameter> param)
	{
		synchronized (ServiceStateTable) {
			ServiceStateTable.putAll(param);
		}
		notifyProxy();
	}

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
		log.info("Service HMP-1801 Started");
        setThreadCodebase();
        
		String name = "HMP-1801";
		String comment = "High Definition Media Player Series";
		ServiceInfo serviceInfo = createServiceInfo("HMP-1801", "HMP-1801", "1.00", "0864-9900-100", "1.0.0");
		String serviceUI = "HMP1801_95";
		
		parseVersion();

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
				MAX_AUDIO_GROUP_NUM = 2;
				mCardMode = 0;
			}
			else if (majorVersion == 2) {
				mServiceVersion = 200;
				MAX_AUDIO_GROUP_NUM = 2;
				mCardMode = 0;
			}
			else if (majorVersion == 3) {
				mServiceVersion = 300;
				MAX_AUDIO_GROUP_NUM = 4;
				mCardMode = 0;
			}
			else if (((majorVersion >= 4) && (majorVersion <= 5)) || (majorVersion==9)) {

				if ((majorVersion == 4) || (majorVersion==9)) {
					mServiceVersion = 400;
				} else if (majorVersion == 5){
					mServiceVersion = 500;
				}

				MAX_AUDIO_GROUP_NUM = 4;

				// modify the Playback GPI mode
				PLAYBACK_GPI_COMMAND_STR = new String[] {"OFF","CUE","CUE & PLAY","PLAY","PAUSE","STOP"};

				GPI_DENSITE_IDX_TO_PANEL_IDX = new int[][] {{ 1,3,4,5,0,-1,2 },{ -1,-1,-1,2,0,1,-1 } };  // from density command to panel select
				GPI_PANEL_IDX_TO_DENSITE_IDX = new int[][] {{ 4,0,6,1,2,3 },{ 4,5,3 }};  // from panel select wide to density command

                if (middleVersion>=1){
                    // newer firmware revision
                    mServiceVersion = 510;
                }
			}

			// handle the second configuration panel
			isVersionSupport3D = (majorVersion >= 5) && (majorVersion!=9);				

			// initialize group mute array
			grpMute = new int[MAX_AUDIO_GROUP_NUM];
		}
		
		Entry[] ent = createEntries(name, comment, name, serviceInfo, serviceUI, HMP1801_0095Interface.class);
		return ent;
	}

	/**
	 * Base commands to send to HMP-1801 during initialization when in Playback mode
	 */
	protected List<MTDensiteCommand> getPlaybackInitializationCommands()
	{
		List<MTDensiteCommand> lst = new ArrayList<MTDensiteCommand>();

		// check if we changed the mode, we will still need to send a few command this time
		if ((isModeChanging) && (isSolo==false))
		{
			byte[] lastConfig = thClass.getThumbnailConfigBytes();
			
			byte[] msg = new byte[] {	SET_THUMBNAIL_CONFIG_BYTE[0], SET_THUMBNAIL_CONFIG_BYTE[1], 
					lastConfig[0], lastConfig[1], lastConfig[2], lastConfig[3], lastConfig[4] };
			lst.add(createCommand(msg, 20));
		}

		// basic / advanced playback commands
		lst.add(createCommand( GET_REF_SOURCE_BYTE, 10));
		lst.add(createCommand( GET_URS_FORMAT_BYTE, 10));
		lst.add(createCommand( new byte[] {GET_FS_TIMING_BYTE[0],GET_FS_TIMING_BYTE[1],0,-1}, 10));
		lst.add(createCommand( GET_DEFAULT_CLIP_ID_BYTE, 10));
		lst.add(createCommand( GET_INPUT_STATUS_BYTE, 10));
		if (mServiceVersion > 100)	{	// v1 is not using those 
			lst.add(createCommand( GET_AUDIO_CONFIG_BYTE, 10));
			lst.add(createCommand( GET_AUDIO_SOURCES_BYTE, 10));
		}
		if (mServiceVersion > 200)	{ 	// v3 is using those 
			for (int i=0; i<6; i++)
				lst.add(createCommand( new byte[] {GET_OUTPUT_2_CONFIG_BYTE[0], GET_OUTPUT_2_CONFIG_BYTE[1], (byte)i }, 10));
			lst.add(createCommand( GET_OUTPUT_2_SOURCE_BYTE, 10));
			lst.add(createCommand( GET_AFD_INSERTION_BYTE, 10));
		}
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
		param.put("vOutFormatStr_INFO", new MTParameter(stInfo, 23, true, 1));

		MTChoiceInfo chInf = new MTChoiceInfo();
		chInf.name = "Reference Source";
		chInf.choices = new MTChoice[4];
		chInf.choices[0] = new MTChoice(LEX.GenericKeys[75], null, true);
		chInf.choices[1] = new MTChoice(LEX.GenericKeys[76], null, true);
		chInf.choices[2] = new MTChoice(LEX.GenericKeys[77], null, true);
		chInf.choices[3] = new MTChoice("Internal", null, true);
		param.put("avRefOrigin_INFO", new MTParameter(chInf, 22, true, 2));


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
		
		param.put("dRefreshInProgress", new MTParameter( 0 ));

		return param;
	}
}
