package com.briberia.densite.card.HMP.service;
import com.briberia.densite.card.HMP.data.RootNode;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.card.HMP.internal.tools.ClipListManager;
import com.briberia.densite.card.HMP.internal.tools.ClipListManagerOwner;
import com.briberia.densite.card.HMP.internal.tools.PreloadManager;
import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.densite.core.services.MTDensiteCardService2;
import com.briberia.densite.core.services.api.MTDensiteService;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.PersistentData;
import com.briberia.icontrol.service.alarm.LEDConfigSupportedAlarm;
import com.briberia.icontrol.service.cardcontrol.DensiteByteParser;
import com.briberia.module.msb.MSBRelationCommand;
import com.briberia.module.msb.MSBRelationData;
import com.briberia.module.msb.SDI_MSBAdapter;
import com.briberia.module.msb.api.MSBAdapterParent;
import com.briberia.module.msb.relation.MSBRelationInterface;
import com.briberia.module.ralm.RALMClass;
import com.briberia.module.ralm.interfaces.RALMClassOwner;
import com.briberia.module.thumbnail.ThumbnailClass;
import com.briberia.module.thumbnail.interfaces.ThumbnailClassOwner;
import com.briberia.streaming.tools.MTRawDataConsumer;
import com.briberia.streaming.tools.MTRawDataProducer;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import net.jini.lookup.JoinManager;

import org.apache.log4j.Logger;

public class MTDensiteService_95 extends MTDensiteCardService2 implements HMP1801_0095Interface, MSBRelationInterface,
        MSBAdapterParent, MTRawDataProducer, RALMClassOwner, ThumbnailClassOwner, ClipListManagerOwner, PreloadManager.PreloadManagerOwner {
    private static final Logger log = Logger.getLogger(MTDensiteService_95.class);

    private Map<Integer,RootNode> mRootNodes = new HashMap<Integer,RootNode>();
    private boolean isModeChanging = false;
    
    private boolean isLoaded ;
    
    private byte[] mAFDLineInsert = new byte[6];
    private byte[] mDMLineInsert = new byte[6];
    private byte[] mTCLineInsert = new byte[6];
    
    private List<Byte> mVideoAudioInfoBytes = null;
    private int mVideoAudioInfoSequence;
    private List<Byte> mMediaQueryBytes = null;
    private int mMediaQuerySequence;

    private RALMClass ralmClass = new RALMClass(this);
    private ThumbnailClass thClass = new ThumbnailClass(this);

    private SDI_MSBAdapter msbAdapter;
    
    private int mAFDVidResSel = 0;
    private int mDMVidResSel = 0;
    private int mTCVidResSel = 0;
    private Map<String, Method> serviceCommands = new HashMap<String, Method>();

    private int mServiceVersion;

	private int userMode = 0;
	
    private int mSDBitRate = -1; //record bit rate
    private int mHDBitRate = -1;
    
    private int mDolbyEnable = -1;
    private int mDolbyInput = -1;
    
    private Map<Integer, String> mClipNameTable = new HashMap<Integer, String>();
    private Object mClipInfoLock = new Object();
    private List<Byte> mClipMediaQueryBytes = null;
    private int mClipMediaQuerySequence = -1;
    
    private Timer modeTimer;
    
    private ClipListManager clipListManager = new ClipListManager(this);
    
    private PreloadManager preloadManager = new PreloadManager(this);
    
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
        if (paramID != null && paramID instanceof String)
        {
        	String key = (String)paramID;
            if (key.equals("AFDVideoFormat"))
            {
            	mAFDVidResSel =  setMetaDataVideoRes(val,AFD_LINE_RANGE,"AFDVideoFormat", "afdLine-",mAFDLineInsert);
            }
            else if (key.startsWith("afdLine-"))
            {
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
            	int uid = preloadManager.getPreloadUid((Integer) val);
            	setCueAndPlay(type,uid);
            }
        }
    }

	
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
	
	
private void setFreeze(String key, Object val) {
		int mode  = ((Integer)val).intValue();
		byte[] msg = new byte[3];
		msg[0] = SET_FREEZE_MODE_BYTE[0];
		msg[1] = SET_FREEZE_MODE_BYTE[1];
		msg[2] = (byte)mode;
		setCommand(4495, msg, key, false);
	}


    private void setJog(String key, Object val) {
        int frameOffset  = ((Integer)val).intValue();
        byte[] msg = new byte[11];
        msg[0] = SET_PLAYBACK_MODE_BYTE[0];
        msg[1] = SET_PLAYBACK_MODE_BYTE[1];
        System.arraycopy(SET_JOG_STATE, 0, msg, 2, SET_JOG_STATE.length);
        byte[] frameOffsetByte = DensiteByteParser.intToByteArray(frameOffset);
        System.arraycopy(frameOffsetByte, 0, msg, 2 + SET_JOG_STATE.length,
                frameOffsetByte.length);
        setCommand(4384, msg, key, false);
    }
    
    private void setPlayBackState(String key, byte[] recordState) {
        byte[] msg = new byte[15];
        msg[0] = SET_PLAYBACK_MODE_BYTE[0];
        msg[1] = SET_PLAYBACK_MODE_BYTE[1];
        System.arraycopy(recordState, 0, msg, 2, recordState.length);
        setCommand(4384, msg, key, false);
    }
    

    private void setDolbyInput(String key,  Object val) {
    	int input = ((Integer) val).intValue() + 1;
    	byte[] msg = new byte[4];
    	msg[0] = SET_DOLBY_METADATA_RECORD_OPTIONS_BYTE[0];
    	msg[1] = SET_DOLBY_METADATA_RECORD_OPTIONS_BYTE[1];
    	msg[2] = (byte) mDolbyEnable;
    	msg[3] = (byte) input;
    	setCommand(4471, msg, key, false);
    }
    private void setDolbyEnable(String key,  Object val) {
    	int enable = ((Integer) val).intValue();
    	byte[] msg = new byte[4];
    	msg[0] = SET_DOLBY_METADATA_RECORD_OPTIONS_BYTE[0];
    	msg[1] = SET_DOLBY_METADATA_RECORD_OPTIONS_BYTE[1];
    	msg[2] = (byte) enable;
    	msg[3] = (byte) mDolbyInput;
    	setCommand(4471, msg, key, false);
    }
    
    private void setAFDRec(String key, Object val) {
    	int disable = ((Integer) val).intValue();
    	byte[] msg = new byte[3];
    	msg[0] = SET_AFD_RECORD_OPTIONS_BYTE[0];
    	msg[1] = SET_AFD_RECORD_OPTIONS_BYTE[1];
    	msg[2] = (byte) disable;
    	setCommand(4480, msg, key, false);
    }

    private void setLowMemThresh(String key, Object val) {
    	int threshold = ((Integer) val).intValue();
    	byte[] msg = new byte[3];
    	msg[0] = SET_LOW_MEMORY_THRESHOLD_BYTE[0];
    	msg[1] = SET_LOW_MEMORY_THRESHOLD_BYTE[1];
    	msg[2] = (byte) threshold;
    	setCommand(4483, msg, key, false);
    }

    private void setCC(String key, Object val) {
    	int disable = ((Integer) val).intValue();
    	byte[] msg = new byte[3];
    	msg[0] = SET_CC_RECORD_OPTIONS_BYTE[0];
    	msg[1] = SET_CC_RECORD_OPTIONS_BYTE[1];
    	msg[2] = (byte) disable;
    	setCommand(4474, msg, key, false);
    }


    private void setTC(String key, Object val) {
    	int disable = ((Integer) val).intValue();
    	byte[] msg = new byte[3];
    	msg[0] = SET_TC_RECORD_OPTIONS_BYTE[0];
    	msg[1] = SET_TC_RECORD_OPTIONS_BYTE[1];
    	msg[2] = (byte) disable;
    	setCommand(4477, msg, key, false);
    }

    private void setND(String key, Object val) {
    	int disable = ((Integer) val).intValue();
    	byte[] msg = new byte[3];
    	msg[0] = SET_NAME_DROPPER_RECORD_OPTIONS_BYTE[0];
    	msg[1] = SET_NAME_DROPPER_RECORD_OPTIONS_BYTE[1];
    	msg[2] = (byte) disable;
    	setCommand(4513, msg, key, false);
    }
      
    
    
    
    /**
     * Sets the record bit rate based on the recbitrateHD or recbitrateSD widget
     * change the other widget must keep it's bitrate setting
     */
    private void setRecordBitRate(String key, Object val) {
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
    
    private void getCardMode() {
        MTDensiteCommand cmd = createCommand(GET_CARD_MODE_BYTE, 10);
        setCommand(cmd, cmd.toString());
    }


    protected void showMessage(String op, byte[] b)
	{
		String bits = null;
		if (log.isDebugEnabled())
		{
			if (b != null)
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

	public void changeAlarmLEDEnabled(LEDConfigSupportedAlarm alarm, boolean enabled)
	{
		byte level = 0;
		if (enabled)
		{
			level = MTDensiteService.getCardValFromGSMAlamLevel(alarm.getLEDLevel());
		}
		setLedLevel(alarm,level);
	}
	
	public void changeAlarmLEDLevel(LEDConfigSupportedAlarm alarm, byte level) 
	{
		level = MTDensiteService.getCardValFromGSMAlamLevel(level);
		setLedLevel(alarm,level);
	}
	
	@Override
	protected void stopCommand()
	{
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

	public boolean isServiceInitialized() {
		return allDataReady;
	}

	public void refreshAudioList(String type, Object val) {
		if(mServiceVersion>200) {
			mVideoAudioInfoBytes = null;
			mVideoAudioInfoSequence = 0;
			byte[]m=new byte[2]; m[0]=17;m[1]=97;
			setCommand(4449,m, "dMediaAudioQuery",false);
		}
	}
	
	public synchronized void getMediaQuery(String type, Object val) {
	    if(clipListManager.startLoadingClip()) {
            mMediaQueryBytes = null;
            mMediaQuerySequence = 0;
            synchronized (mClipInfoLock) {
                mClipNameTable.clear();
                mRootNodes.clear();
            }
            byte[]m=new byte[2]; m[0]=GET_MEDIA_QUERY_BYTE[0];m[1]=GET_MEDIA_QUERY_BYTE[1];
            setCommand(4400,m,"dMediaQuery",false);
	    }
	}
	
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

    
    public void getClipInfo(String type, Object val) {
    	int id = ((Integer)val).intValue();
        byte[] m = new byte[4]; m[0] = GET_CLIPINFO_BYTE[0];m[1] = GET_CLIPINFO_BYTE[1];
        m[2] = DensiteByteParser.intToByteArray(id)[2]; m[3] = DensiteByteParser.intToByteArray(id)[3];
        setCommand(4421, m, "dClipInf_", false);
	}

	public void removeConsumer(MTRawDataConsumer mtrdc) {
		// nothing to do
	}
    
	public void setAFDInsertion(String type, Object val) {
		byte[] m = new byte[3];
		m[0] = SET_AFD_INSERTION_BYTE[0];
		m[1] = SET_AFD_INSERTION_BYTE[1];
		m[2] = ((Integer)val).byteValue();
		setCommand(4454,m,"vAfdInsertion",false);      
	}
}
