package com.briberia.densite.card.HMP.service;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.card.HMP.internal.tools.ClipListManagerOwner;
import com.briberia.densite.card.HMP.internal.tools.PreloadManager;
import com.briberia.densite.core.services.MTDensiteCardService2;
import com.briberia.icontrol.service.LEX;
import com.briberia.icontrol.service.MTChoice;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTParamInfo;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTSliderInfo;
import com.briberia.icontrol.service.MTStatus;
import com.briberia.icontrol.service.MTStatusInfo;
import com.briberia.icontrol.service.ServiceAlarmGroup;
import com.briberia.icontrol.service.ServiceAlarmHandler;
import com.briberia.icontrol.service.alarm.DensiteGPISupportedAlarm;
import com.briberia.icontrol.service.alarm.OverallStatusSupportedAlarm;
import com.briberia.icontrol.service.alarm.StatusLogAlarm;
import com.briberia.module.msb.api.MSBAdapterParent;
import com.briberia.module.msb.relation.MSBRelationInterface;
import com.briberia.module.ralm.RALMClass;
import com.briberia.module.ralm.interfaces.RALMClassOwner;
import com.briberia.module.thumbnail.interfaces.ThumbnailClassOwner;
import com.briberia.streaming.tools.MTRawDataProducer;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MTDensiteService_95 extends MTDensiteCardService2 implements HMP1801_0095Interface, MSBRelationInterface,
        MSBAdapterParent, MTRawDataProducer, RALMClassOwner, ThumbnailClassOwner, ClipListManagerOwner,
        PreloadManager.PreloadManagerOwner {

    private static final Logger log = Logger.getLogger(MTDensiteService_95.class);

    private StatusLogAlarm clipState;
    private StatusLogAlarm alarmPlayingClipListName;
    private StatusLogAlarm alarmPlayingClipName;
    private int[][] mGPIConfig = new int[6][2]; // maxGPI = 6

    private DensiteGPISupportedAlarm mLogIDRefMismatch;
    private DensiteGPISupportedAlarm mLogIDRefPres;
    private DensiteGPISupportedAlarm mLogIDInputLoss;
    private DensiteGPISupportedAlarm mLogIDLowMem;
    private DensiteGPISupportedAlarm mLogIDOutOfMem;
    private OverallStatusSupportedAlarm[] logID_AudGrp = new OverallStatusSupportedAlarm[4];
    private OverallStatusSupportedAlarm logID_afd;
    private OverallStatusSupportedAlarm logID_dolby;
    private OverallStatusSupportedAlarm logID_tc;
    private OverallStatusSupportedAlarm logID_cc;
    private OverallStatusSupportedAlarm logID_nd;
    private StatusLogAlarm logID_inputFormat;
    private StatusLogAlarm logID_outputFormat;

    private byte[] mAFDLineInsert = new byte[6];
    private byte[] mDMLineInsert = new byte[6];
    private byte[] mTCLineInsert = new byte[6];

    private RALMClass ralmClass = new RALMClass(this);

    private int mAFDVidResSel = 0;
    private int mDMVidResSel = 0;
    private int mTCVidResSel = 0;

    private Map<String, Method> serviceCommands = new HashMap<>();

    private int mServiceVersion;
    private List<Byte> mVideoInfoBytes = null;
    private int [] mAudioSrcSelInt = new int[16];
    private int [] chMute = new int[16];
    private int mPlayBackFrame;
    private int mPlayBackPosSec;
    private int mPlayBackPosMin;
    private int mPlayBackPosHour;
    private int mCardMode = -1;

    private int MAX_AUDIO_GROUP_NUM = 0;

    // playback GPI IN Actions
    private String[] PLAYBACK_GPI_COMMAND_STR = {
            "OFF",
            "CUE",
            "PLAY",
            "PAUSE",
            "STOP"
    };

    private int[] fsVertDelay = new int[6];
    private int[] fsHorizDelay = new int[6];
    private int[] keyVertDelay = new int[6];
    private int[] keyHorizDelay = new int[6];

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
        chInf.choices = new MTChoice[PLAYBACK_GPI_COMMAND_STR.length];
        for (int i = 0; i < PLAYBACK_GPI_COMMAND_STR.length; i++) {
            chInf.choices[i] = new MTChoice(PLAYBACK_GPI_COMMAND_STR[i], null, true);
        }
        gpiIOParam = new MTParameter(chInf, 22, true, 2);

        for (int i = 0; i < 6; i++) {
            paramHash.put("gpiCmd-" + i + "_INFO", gpiIOParam);
        }
        // END Video GPI Command Mode

        /*
         * Video GPI Command Clip
         */
        for (int i = 0; i < 6; i++) {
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
        for (int i = 0; i < MAX_AUDIO_GROUP_NUM; i++) {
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
        if (mServiceVersion >= 300) {
            mVideoInfoBytes = null;
            int videoUid = ((Integer) val).intValue();
            byte[] msg = new byte[4];
            msg[0] = 0x11;
            msg[1] = 91;
            int mask = 0xff;
            msg[2] = (byte) ((videoUid >> 8) & mask);
            msg[3] = (byte) ((videoUid >> 0) & mask);
            setCommand(4443, msg, "dVatInf", true);
        }
    }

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

        parameters.put("dServiceAlarmGroup", alarmGrp);

        mapAccessAlarms.put(cardLedAlarm.getKey(), cardLedAlarm);
    }

    private void initialization() {
        try {
            // declare all Java methods for set command
            Class[] params = {Class.forName("java.lang.String"), Class.forName("java.lang.Object")};
            for (int i = 0; i < setDeclaredMethods.length; i++) registerHandler(serviceCommands,
                    setDeclaredMethods[i][0], setDeclaredMethods[i][1], params);
            // declare public Java methods for set command
            for (int i = 0; i < setPublicMethods.length; i++) registerHandler(serviceCommands,
                    setPublicMethods[i][0], setPublicMethods[i][1], params);
        } catch(Exception ex) {
            log.error("init", ex);
        }

        for (int i = 0; i < 6; i++) mAFDLineInsert[i] = AFD_LINE_RANGE[i].mDefault;
        for (int i = 0; i < 6; i++) mDMLineInsert[i] = DM_LINE_RANGE[i].mDefault;
        for (int i = 0; i < 6; i++) mTCLineInsert[i] = TC_LINE_RANGE[i].mDefault;

        for (int i = 0; i < 16; i++) {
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

        mPlayBackFrame = -1; // use for initialization
        mPlayBackPosSec = -1; // use for initialization
        mPlayBackPosMin = -1; // use for initialization
        mPlayBackPosHour = -1; // use for initialization

        for (int i = 0; i < 6; i++) {
            fsVertDelay[i] = -1;
            fsHorizDelay[i] = -1;
            keyVertDelay[i] = -1;
            keyHorizDelay[i] = -1;
        }

        ralmClass.setRefreshRates(10, 7, 5);
    }
}
