package com.briberia.densite.card.HMP.service;

import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.card.HMP.internal.tools.ClipListManagerOwner;
import com.briberia.densite.card.HMP.internal.tools.PreloadManager;
import com.briberia.densite.core.services.MTDensiteCardService2;
import com.briberia.densite.coreconstants.VideoResolution;
import com.briberia.icontrol.service.IC_StringKeys;
import com.briberia.icontrol.service.LEX;
import com.briberia.icontrol.service.MTChoice;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTParamInfo;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTStatus;
import com.briberia.icontrol.service.MTStatusInfo;
import com.briberia.module.msb.api.MSBAdapterParent;
import com.briberia.module.msb.relation.MSBRelationInterface;
import com.briberia.module.ralm.interfaces.RALMClassOwner;
import com.briberia.module.thumbnail.interfaces.ThumbnailClassOwner;
import com.briberia.streaming.tools.MTRawDataProducer;
import java.util.Map;

public class MTDensiteService_95 extends MTDensiteCardService2 implements HMP1801_0095Interface,
        MSBRelationInterface, MSBAdapterParent, MTRawDataProducer, RALMClassOwner,
        ThumbnailClassOwner, ClipListManagerOwner, PreloadManager.PreloadManagerOwner {

    private static final String[] CLIP_STATES = {"No Clip Cued", "Clip Cued", "Clip Playing", "Clip Paused", "Clip Stopped", "Recording", "Post Recording"};

    private MTStatusInfo mInputFormatInfo;
    private MTStatusInfo mOutputFormatInfo;
    private int mServiceVersion;
    private boolean isLoaded;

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
        stInfo.status = new MTStatus[7];
        stInfo.status[0] = new MTStatus(LEX.GenericKeys[79], null, 1);
        stInfo.status[1] = new MTStatus(LEX.GenericKeys[80], null, 1);
        stInfo.status[2] = new MTStatus("1080i 59.94", null, 1);
        stInfo.status[3] = new MTStatus("1080i 50", null, 1);
        stInfo.status[4] = new MTStatus("720p 59.94", null, 1);
        stInfo.status[5] = new MTStatus("720p 50", null, 1);
        stInfo.status[6] = new MTStatus("NONE", null, -1);
        paramHash.put("vOutFormat_INFO", new MTParameter(stInfo,23,true,1));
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
        mInputFormatInfo = stInfo;// kept for later input format updates

        // add memory status
        stInfo = new MTStatusInfo();
        stInfo.name = "Memory Level";
        stInfo.status = new MTStatus[2];
        stInfo.status[0] = new MTStatus("OK", null, 1);
        stInfo.status[1] = new MTStatus("Low", null, 3);
        paramHash.put("lowmem_INFO", new MTParameter(stInfo,23,true,1));

        chInf = new MTChoiceInfo();
        chInf.name = "Refresh status";
        chInf.choices = new MTChoice[2];
        chInf.choices[0] = new MTChoice("Refresh", "Refresh", true);
        chInf.choices[1] = new MTChoice("Refreshing...", "Refreshing...", true);
        paramHash.put("dRefreshInProgress_INFO", new MTParameter(chInf,22,true,2));
    }

    // Load factory settings
    private void loadFactory( Object val, String type, String key ) {
        int v = ((Integer) val).intValue();
        if (v < 0 || v > 1) return;
        if (type.equalsIgnoreCase("SET") || type.equalsIgnoreCase("INC")) {
            long t = System.currentTimeMillis();
            if ((t - lastLoadTime) < 1000) return;  // ignore repeated requests within one second
            lastLoadTime = t;
            isLoaded = true;
            synchronized (ServiceStateTable) {
                ServiceStateTable.put("dLoadFactory", getLoad_V(null));
            }
            notifyProxyListeners();
            byte[] msg = new byte[2];
            msg[0] = (byte) 0x00;
            msg[1] = (byte) 0x1C;
            setCommand(0x1C, msg, key, false);
            isLoaded = false;
            waitAndSendNo("dLoadFactory");
        }
    }

}
