package com.briberia.densite.card.HMP.service;
import com.briberia.densite.card.HMP.data.RootNode;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.card.HMP.internal.tools.ClipListManager;
import com.briberia.densite.card.HMP.internal.tools.ClipListManagerOwner;
import com.briberia.densite.card.HMP.internal.tools.PreloadManager;
import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.densite.core.services.MTDensiteCardService2;
import com.briberia.icontrol.service.MTChoice;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.ServiceAlarmHandler;
import com.briberia.icontrol.service.alarm.DensiteGPISupportedAlarm;
import com.briberia.icontrol.service.alarm.OverallStatusSupportedAlarm;
import com.briberia.icontrol.service.cardcontrol.DensiteByteParser;
import com.briberia.icontrol.service.cardcontrol.ServiceConstants;
import com.briberia.module.msb.api.MSBAdapterParent;
import com.briberia.module.msb.relation.MSBRelationInterface;
import com.briberia.module.ralm.interfaces.RALMClassOwner;
import com.briberia.module.thumbnail.interfaces.ThumbnailClassOwner;
import com.briberia.streaming.tools.MTRawDataProducer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MTDensiteService_95 extends MTDensiteCardService2 implements HMP1801_0095Interface, MSBRelationInterface, MSBAdapterParent, MTRawDataProducer, RALMClassOwner, ThumbnailClassOwner, ClipListManagerOwner,
        PreloadManager.PreloadManagerOwner {
    private static final Logger log = Logger.getLogger(MTDensiteService_95.class);

    /**
     * determines if the card version supports 3D
     */
    private boolean isVersionSupport3D = false;

    private byte[][] mAlarmBytes = new byte[5][3];

    private int audOption = -1;
    private List<Byte> mParentInfoBytes = null;

    private int mParentInfoSequence;
    private Map<Integer, RootNode> mRootNodes = new HashMap<Integer, RootNode>();

    private int mDefaultClip = -1;
    private int fillkeyOption = -1;
    private int mRefInputFormat = -1;
    private byte[] mInputStatusBytes;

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

    private byte[] mAFDLineInsert = new byte[6];

    private List<Byte> mMediaQueryBytes = null;
    private int mMediaQuerySequence;

    private int mAFDVidResSel = 0;
    private byte[] mPlayBackBytes;
    private int mRefSource = -1;
    private int mServiceVersion;
    private byte[][] mKeyOffsetOutBytes = new byte[6][4];
    private int ursFormat_val = -1;
    private byte[] mAudioSrcSelByte;
    private int[] mAudioSrcSelInt = new int[16];
    private int[] grpMute = null;
    private int mCardMode = -1;
    private int mInputFormat = -1;
    private int[] mAudioInputGroupStatus = {0, 0, 0, 0, 0, 0};
    private int mAFDPres = -1;
    private int mDolbyMetaPres = -1;
    private int mTCPres = -1;
    private int mCCPres = -1;
    private int mNDPres = -1;
    private int mRecordOption = -1;
    private int m3DOption = -1; //for cards that support 3D.
    private int MAX_AUDIO_GROUP_NUM = 0;
    private Map<Integer, String> mClipNameTable = new HashMap<Integer, String>();
    private Map<Integer, Properties> mClipInformationMap = new HashMap<Integer, Properties>();
    private NumberFormat m4Digitformat = new DecimalFormat("0000");
    private byte mLowMemStatus;
    private byte mOutOfMemStatus;
    private int[] keyVertDelay = new int[6];
    private int[] keyHorizDelay = new int[6];
    private ClipListManager clipListManager = new ClipListManager(this);

    private class NodeComparator implements Comparator<RootNode> {
        public int compare(RootNode first, RootNode second) {
            return first.mName.compareTo(second.mName);
        }
    }



    private boolean _111C(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        mAlarmBytes[pMsg[0]] = pMsg;
        alarmCommandList.clear();
        int val = pMsg[1];

        DensiteGPISupportedAlarm alarm = null;

        switch (pMsg[0]) {
            case 0:
                alarm = mLogIDRefPres;
                break;
            case 1:
                alarm = mLogIDRefMismatch;
                break;
            case 2:
                alarm = mLogIDInputLoss;
                break;
            case 3:
                alarm = mLogIDLowMem;
                break;
            case 4:
                alarm = mLogIDOutOfMem;
                break;
            default:
                break;

        }

        if (alarm != null) {
            checkAlarmConfig(alarm, val, alarmCommandList);
        }

        if (allDataReady && alarmCommandList.size() > 0) {

            synchronized (ServiceStateTable) {
                ServiceAlarmHandler.addServiceAlarmCommandToMap(alarmCommandList, ServiceStateTable);
            }

            notifyProxyListeners();
            ServiceStateTable.clear();
        }

        int gsmStatus = -1;

        if (mCardMode == 0) {
            gsmStatus = mRefInputFormat >= 19 ? 1 : 0;
            dispatchAlarm(mLogIDRefPres, gsmStatus);

            if (mInputStatusBytes != null) {
                dispatchAlarm(mLogIDRefMismatch, mInputStatusBytes[4]);
            }
        } else {
            gsmStatus = -1;
            dispatchAlarm(mLogIDRefPres, gsmStatus);
            dispatchAlarm(mLogIDRefMismatch, gsmStatus);
        }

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

    private boolean _111F(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap)
    {
        mPlayBackBytes = pMsg;
        return processPlayBackBytes(pExchangeParamMap);
    }

    private boolean _1125(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        int curRefSource = checkRange(pMsg[0], 0, 3);
        if (mRefSource != curRefSource) {
            mRefSource = curRefSource;
            pExchangeParamMap.put("avRefOrigin", ServiceConstants.IntegerParams[curRefSource]);
            return true;
        }
        return false;
    }

    private boolean _1128(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        ursFormat_val = checkRange(pMsg[0], 0, 2);
        pExchangeParamMap.put("dUrsType", ServiceConstants.IntegerParams[ursFormat_val]);

        MTParameter refOriginParam = (MTParameter) parameters.get("avRefOrigin_INFO");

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
        mMediaQuerySequence = (pMsg[0] & 0xFF) << 8 | pMsg[1] & 0xFF;

        if (mMediaQueryBytes == null) {
            mMediaQueryBytes = new Vector<Byte>();
        }

        for (int i = 2; i < pMsg.length; i++) {
            mMediaQueryBytes.add(new Byte(pMsg[i]));
        }

        return false;
    }

    private boolean _1132(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        List<MTDensiteCommand> cmdList = new ArrayList<MTDensiteCommand>();

        int numberOfMsgs = (pMsg[0] & 0xFF) << 8 | pMsg[1] & 0xFF;
        int status = mMediaQuerySequence + 1 == numberOfMsgs ? 1 : 0;

        if (numberOfMsgs == 0 && mMediaQuerySequence == 0) {
            // Starting to request all the clip list

            clipListManager.startRetrieveClipListInfo();

        } else if (status == 1) {

            byte[] mediaInfoByte = new byte[mMediaQueryBytes.size()];
            for (int i = 0; i < mMediaQueryBytes.size(); i++) {
                mediaInfoByte[i] = mMediaQueryBytes.get(i).byteValue();
            }

            String parentInfoString = new String(mediaInfoByte);
            String[] param = parentInfoString.split("\\\0");
            RootNode[] parentArray = new RootNode[param.length];

            for (int i = 0; i < param.length; i++) {
                String name = "No Name";
                String idStr = "0000";

                if (param[i].length() > 4) {

                    name = param[i].substring(0, param[i].length() - 4);
                }

                if (param[i].length() >= 4) {
                    idStr = param[i].substring(param[i].length() - 4, param[i].length());
                }

                int id = Integer.parseInt(idStr);
                parentArray[i] = new RootNode(name, id);

                // Create the commands to get all the clip information
                if (mServiceVersion >= 400) {
                    clipListManager.addClipList(id, name);
                } else {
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

            mRootNodes.clear();
            for (int i = 0; i < parentArray.length; i++) {
                if (parentArray[i] != null) {
                    mRootNodes.put(new Integer(parentArray[i].mID), parentArray[i]);
                }
            }

            if (mServiceVersion < 400) {
                MTParameter mediaQuery = new MTParameter(mRootNodes, 1, true, 1);
                pExchangeParamMap.put("dMediaQuery", mediaQuery);
            }

            for (int i = 0; i < 6; i++) {
                updateGPIRootNode(i, pExchangeParamMap);
            }

            updateDefaultRootNode(pExchangeParamMap);

            for (int i = 0; i < 6; i++) {
                processGPI(i, pExchangeParamMap);
            }

            processPlayBackBytes(pExchangeParamMap);

            mMediaQueryBytes.clear();
            return true;
        }
        return false;
    }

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

        map.put("dDefaultClip_INFO", new MTParameter(info, 22, true, 2));

        if (mRootNodes.containsKey(new Integer(mDefaultClip))) { // avoid
            // NullPointerException
            String title = "[" + m4Digitformat.format(mDefaultClip) + "]" + mRootNodes.get(new Integer(mDefaultClip)).mName;
            map.put("dDefaultClip", new MTParameter(title, 4, true, 1));
        }

    }

    private void initProtocolSelectionModel(Map<String, MTParameter> exchangeParamMap) {
        MTChoiceInfo info = new MTChoiceInfo("Protocol");
        info.choices = new MTChoice[PROTOCOL_CHOICES.length];

        for (int i = 0; i < PROTOCOL_CHOICES.length; i++) {
            info.choices[i] = new MTChoice(PROTOCOL_CHOICES[i], null, true);
        }
        exchangeParamMap.put("dProtocolSelect", new MTParameter(0, true, 2));
        exchangeParamMap.put("dProtocolSelect_INFO", new MTParameter(info, 22, true, 1));
    }

    private void updateProtocolSelection(String pParamName, Object pParamValue) {
        if ((pParamName != null) && (pParamValue != null)) {
            setSerialProtocol(pParamName, validateProtocol((Integer) pParamValue));
        }
    }

    private void getSerialProtocol(String pParamName) {
        byte[] msg = new byte[2];
        msg[0] = GET_SERIAL_PROTOCOL_BYTE[0];
        msg[1] = GET_SERIAL_PROTOCOL_BYTE[1];

        if (log.isDebugEnabled()) {
            log.debug("Getting SERIAL_PROTOCOL!");
        }
        setCommand(0x11A7, msg, pParamName, true);
    }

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

    private int validateProtocol(int pProtocol) {
        int actual = 0;

        if (pProtocol < 0 || pProtocol >= PROTOCOL_CHOICES.length) {
            log.warn("Unknown protocol value '" + pProtocol + "'");
        } else {
            actual = pProtocol;
        }

        return actual;
    }

    private boolean _11A8(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        if (log.isDebugEnabled()) {
            log.debug("Processing '0x11A8' (SERIAL_PROTOCOL) message!");
        }

        int protocol = validateProtocol(pMsg[0] & 0xff);
        pExchangeParamMap.put("dProtocolSelect", new MTParameter(protocol));
        return true;
    }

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

    private boolean _1147(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        int numberOfMsgs = (pMsg[0] & 0xFF) << 8 | pMsg[1] & 0xFF;
        int status = mParentInfoSequence + 1 == numberOfMsgs ? 1 : 0;

        if (mParentInfoBytes.size() == 0) {
            log.warn("_1147 - Received CLIP_INFO_COMPLETED, but no data present");
            return false;
        }

        if (status == 1) {
            try {

                Properties clipProp = convertByteVectorToProperties(mParentInfoBytes);
                {

                    String strClipUid = clipProp.getProperty("CLIP_ID");
                    Integer uid = Integer.valueOf(strClipUid);

                    if (mServiceVersion >= 400) {
                        clipListManager.clipFinishedLoaded(uid, clipProp);

                        if (clipListManager.isLoadingClipInfoDone()) {
                            mClipInformationMap = clipListManager.getClipMap();
                            mClipNameTable = clipListManager.getClipNameMap();

                            pExchangeParamMap.put("clipNameInfo", new MTParameter(mClipNameTable, 12, true, 2));
                        }

                    } else {
                        mClipInformationMap.put(uid, clipProp);
                    }

                    MTParameter clipInformationParam = new MTParameter(mClipInformationMap, 12, true, 1);
                    pExchangeParamMap.put("dClipInf_", clipInformationParam);
                }
            } catch (Exception ie) {
                log.error("_1147 - Error loading properties for clip ", ie);
            }
            mParentInfoBytes.clear();
            return true;
        }
        return false;
    }




    private boolean _1149(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        mAudioSrcSelByte = pMsg;
        int tmp;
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

    private boolean _114C(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        int tmp;
        for (int i = 0; i < MAX_AUDIO_GROUP_NUM; i++) {
            tmp = pMsg[i] & 0x01;
            if (grpMute[i] != tmp) {
                grpMute[i] = tmp;
                pExchangeParamMap.put("aGrpEnable-" + i, new MTParameter(new Boolean(tmp != 0), 1, true, 1));
            }
        }
        return true;
    }

    private boolean _1154(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        if (audOption != pMsg[0] >> 0) {
            audOption = (pMsg[0] >> 0) & 0x01;
            pExchangeParamMap.put("dAudOptionStatus", new MTParameter(new Integer(audOption), 1, true, 1));
        }

        if (fillkeyOption != pMsg[0] >> 1) {
            fillkeyOption = (pMsg[0] >> 1) & 0x01;
            pExchangeParamMap.put("dFillKeyOptionStatus", new MTParameter(new Integer(fillkeyOption), 1, true, 1));
            checkTimingsEnable(pExchangeParamMap);
        }

        if (mRecordOption != pMsg[0] >> 2) {
            mRecordOption = (pMsg[0] >> 2) & 0x01;
            pExchangeParamMap.put("dRecOptionStatus", new MTParameter(new Integer(mRecordOption), 1, true, 1));
        }

        if (isVersionSupport3D) {
            if (m3DOption != pMsg[0] >> 3) {
                m3DOption = (pMsg[0] >> 3) & 0x01;
                pExchangeParamMap.put("d3DOptionStatus", new MTParameter(new Integer(m3DOption), 1, true, 1));

            }
        }

        return true;
    }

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


    private boolean _1159(byte[] pMsg, Map<String, MTParameter> pExchangeParamMap) {
        // 0xFF applies the offsets to every format
        int format = pMsg[0] & 0xff;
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


}
