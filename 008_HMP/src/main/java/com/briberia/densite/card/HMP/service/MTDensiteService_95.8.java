package com.briberia.densite.card.HMP.service;

import com.briberia.densite.card.HMP.data.ClipMetadata;
import com.briberia.densite.card.HMP.data.RootNode;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.card.HMP.internal.tools.ClipListManager;
import com.briberia.densite.card.HMP.internal.tools.ClipListManagerOwner;
import com.briberia.densite.card.HMP.internal.tools.PreloadManager;
import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.densite.core.services.MTDensiteCardService2;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.module.msb.api.MSBAdapterParent;
import com.briberia.module.msb.relation.MSBRelationInterface;
import com.briberia.module.ralm.interfaces.RALMClassOwner;
import com.briberia.module.thumbnail.ThumbnailClass;
import com.briberia.module.thumbnail.interfaces.ThumbnailClassOwner;
import com.briberia.streaming.tools.MTRawDataProducer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MTDensiteService_95 extends MTDensiteCardService2 implements HMP1801_0095Interface,
        MSBRelationInterface, MSBAdapterParent, MTRawDataProducer,
        RALMClassOwner, ThumbnailClassOwner, ClipListManagerOwner, PreloadManager.PreloadManagerOwner {
    private static final Logger log = Logger.getLogger(MTDensiteService_95.class);

    private Map<Integer, RootNode> mRootNodes = new HashMap<Integer, RootNode>();

    private byte[] mAFDLineInsert = new byte[6];
    private byte[] mDMLineInsert = new byte[6];
    private byte[] mTCLineInsert = new byte[6];
    private byte[] mVideoMetadataBytes = new byte[19];

    private ThumbnailClass thClass = new ThumbnailClass(this);

    private int mAFDVidResSel = 0;
    private int mDMVidResSel = 0;
    private int mTCVidResSel = 0;
    private int mServiceVersion;
    private int mFreezeMode = -1;

    private List<Byte> mClipListInfoBytes = null;
    private int mClipListInfoSequence = -1;

    private int mAFDInsert = -1;

    private Map<Integer, String> mClipNameTable = new HashMap<Integer, String>();
    private Map<Integer, Properties> mClipListInformationMap = new HashMap<Integer, Properties>();
    private Map<Integer, ClipMetadata> mClipMetaInformationMap = new HashMap<Integer, ClipMetadata>();

    private int mDMInsert = -1;
    private int mTCInsert = -1;
    private int mCCInsert = -1;
    private int mNDInsert = -1;

    private boolean mSD525MetadataLineConflict = false;
    private boolean mSD625MetadataLineConflict = false;

    private byte mDMPacketSDIDLineInsert;

    private byte mTCDuplicate;
    private MTParameter mTCDuplicateInfo;

    private List<Byte> mClipMediaQueryBytes = null;
    private int mClipMediaQuerySequence = -1;

    private int mPostRecordProgress = -1;

    private ClipListManager clipListManager = new ClipListManager(this);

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
        switch (message.opcode) {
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

            case 0x49504547:
                thClass.setData(message.message);
                break;

            default:
                return false;
        }
        return false;
    }

    private boolean _1193(byte[] message, Map<String, MTParameter> exMap) {
        mPostRecordProgress = message[0];
        exMap.put("postRecProg", new MTParameter(new Integer(mPostRecordProgress), 1, true, 2));
        return true;
    }

    private boolean _1195(byte[] message, Map<String, MTParameter> exMap) {// clip name, null terminated
        String name = new String(message);
        name = name.substring(0, name.length() - 1);
        exMap.put("fnamelbl", new MTParameter(name, 4, true, 2));
        return true;
    }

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

    private boolean _119A(byte[] m, Map<String, MTParameter> exMap) {  // clip media query completed
        int numberOfMsgs = ((m[0] & 0xff) << 8) | (m[1] & 0xff);

        byte[] clipMediaQueryByte = null;
        int status = (mClipMediaQuerySequence + 1 == numberOfMsgs) ? 1 : 0;

        if (status == 1) {
            if (mClipMediaQueryBytes != null) {
                clipMediaQueryByte = new byte[mClipMediaQueryBytes.size()];

                for (int i = 0; i < mClipMediaQueryBytes.size(); i++) {
                    clipMediaQueryByte[i] = ((Byte) mClipMediaQueryBytes.get(i)).byteValue();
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

                        mClipNameTable.put(new Integer(Integer.parseInt(idStr)), name);
                    }

                    exMap.put("clipNameInfo", new MTParameter(mClipNameTable, 12, true, 2));
                } catch (Exception e) {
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

    private boolean _1191(byte[] message, Map<String, MTParameter> exMap) {// video metadata insertion settings
        mVideoMetadataBytes = message;

        if (mAFDInsert != ((mVideoMetadataBytes[1] >> 0) & 0x3)) {
            mAFDInsert = (int) ((int) (mVideoMetadataBytes[1] >> 0) & 0x03);
            exMap.put("vAfdInsertion", new MTParameter(new Integer(mAFDInsert), 1, true, 1));
        }

        if (mDMInsert != ((mVideoMetadataBytes[1] >> 2) & 0x1)) {
            mDMInsert = (int) ((int) (mVideoMetadataBytes[1] >> 2) & 0x01);
            exMap.put("dmInsert", new MTParameter(new Integer(mDMInsert), 1, true, 1));
        }

        if (mTCInsert != ((mVideoMetadataBytes[1] >> 3) & 0x1)) {
            mTCInsert = (int) ((int) (mVideoMetadataBytes[1] >> 3) & 0x01);
            exMap.put("tcInsert", new MTParameter(new Integer(mTCInsert), 1, true, 1));
        }

        if (mCCInsert != ((mVideoMetadataBytes[1] >> 4) & 0x1)) {
            mCCInsert = (int) ((int) (mVideoMetadataBytes[1] >> 4) & 0x01);
            exMap.put("ccInsert", new MTParameter(new Integer(mCCInsert), 1, true, 1));
        }

        if (mNDInsert != ((mVideoMetadataBytes[1] >> 5) & 0x1)) {
            mNDInsert = (int) ((int) (mVideoMetadataBytes[1] >> 5) & 0x01);
            exMap.put("ndInsert", new MTParameter(new Integer(mNDInsert), 1, true, 1));
        }

        for (int i = 0; i < 6; i++) {
            mAFDLineInsert[i] = mVideoMetadataBytes[i + 2];

            if (mAFDVidResSel == i) {
                exMap.put("afdLine-", new MTParameter(new Integer((int) (mAFDLineInsert[i] - AFD_LINE_RANGE[i].mMin)), 1, true, 1));
            }
        }

        for (int i = 0; i < 6; i++) {
            mDMLineInsert[i] = mVideoMetadataBytes[i + 8];

            if (mDMVidResSel == i) {
                exMap.put("dmLine-", new MTParameter(new Integer((int) (mDMLineInsert[i] - DM_LINE_RANGE[i].mMin)), 1, true, 1));
            }
        }

        mDMPacketSDIDLineInsert = mVideoMetadataBytes[14];
        exMap.put("dmPacketsdid", new MTParameter(new Integer((int) (mDMPacketSDIDLineInsert - DM_PACKETSDID_RANGE.mMin)), 1, true, 1));

        // TC lines in bytes 15 to 17, the remaining resolutions share byte 17
        for (int i = 0; i < 6; i++) {
            int byteIdx = i + 15;

            if (byteIdx >= 18) {
                byteIdx = 17;
            }

            mTCLineInsert[i] = mVideoMetadataBytes[byteIdx];

            if (mTCVidResSel == i) {
                exMap.put("tcLine-", new MTParameter(new Integer((int) (mTCLineInsert[i] - TC_LINE_RANGE[i].mMin)), 1, true, 1));
            }
        }

        //MD 18
        mTCDuplicate = mVideoMetadataBytes[18];

        boolean duplicateActive = ((mTCInsert == 1) && (mTCLineInsert[0] < 19) && (mTCLineInsert[1] < 19));

        if (mTCDuplicateInfo.isEnabled() != duplicateActive) {
            mTCDuplicateInfo.setEnabled(duplicateActive);
            exMap.put("tcDuplicate_INFO", mTCDuplicateInfo);
        }

        if (!duplicateActive && mTCDuplicate == 1) {
            setTCDuplicateLine("tcDuplicate", new Integer(0));
        }

        exMap.put("tcDuplicate", new MTParameter(new Integer((int) (mTCDuplicate)), 1, true, 1));

        checkMetadataLineConflict(exMap);

        return true;
    }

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

    private void getClipListInfo(String type, Object val) {
        if (mServiceVersion >= 400) {
            mClipListInfoBytes = null;
            int clipListUid = ((Integer) val).intValue();
            byte[] msg = new byte[4];
            msg[0] = (byte) 0x11;
            msg[1] = (byte) 0x8A;
            msg[2] = (byte) (clipListUid >> 8);
            msg[3] = (byte) (clipListUid);
            setCommand(0x118A, msg, "clipLstInf", true);
        }
    }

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

    private boolean _118C(byte[] m, Map<String, MTParameter> exMap) {  // clip list info completed
        int numberOfMsgs = ((m[0] & 0xff) << 8) | (m[1] & 0xff);
        int status = ((mClipListInfoSequence + 1) == numberOfMsgs) ? 1 : 0;

        if (status == 1) {
            if (mClipListInfoBytes != null) {
                String CLIP_LIST_ID_PROP = "CLIP_LIST_ID";
                String CLIP_PROP = "CLIP";
                try {
                    int index = 1;
                    Properties clipListProp = convertByteVectorToProperties(mClipListInfoBytes);

                    Integer uid = Integer.valueOf(clipListProp.getProperty(CLIP_LIST_ID_PROP));
                    clipListManager.clipListFinishedLoaded(uid, clipListProp);

                    if (clipListProp.containsKey(CLIP_LIST_ID_PROP)) {
                        Integer listID = Integer.valueOf(clipListProp.getProperty(CLIP_LIST_ID_PROP));

                        while (clipListProp.containsKey(CLIP_PROP + index)) {
                            Integer clipID = Integer.valueOf(clipListProp.getProperty(CLIP_PROP + index));

                            if (mRootNodes.containsKey(listID)) {
                                RootNode rn = ((RootNode) mRootNodes.get(listID));

                                if (!rn.mElement.contains(clipID)) {
                                    rn.mElement.add(clipID);
                                }
                            }

                            index++;
                        }

                        exMap.put("clipLst", new MTParameter(mRootNodes, 1, true, 1));
                        clipListProp.put("CLIP_NUM", new Integer(index - 1).toString());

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

    private boolean _11A3(byte[] m, Map<String, MTParameter> exMap) {  // clip metadata presence reply
        int clipUid = ((m[0] & 0xff) << 8) | (m[1] & 0xff);

        boolean afdPresence = m[2] == 1;
        boolean dolbyMetadataPresence = m[3] == 1;
        boolean timeCodePresence = m[4] == 1;
        boolean closedCapPresence = m[5] == 1;
        boolean nameDropperPresence = m[6] == 1;

        Integer tmpId = new Integer(clipUid);
        ClipMetadata newMeta = new ClipMetadata(afdPresence, dolbyMetadataPresence, timeCodePresence, closedCapPresence, nameDropperPresence);
        ClipMetadata cm = (ClipMetadata) mClipMetaInformationMap.get(tmpId);

        boolean needUpdate = false;

        needUpdate = (cm == null ||
                afdPresence != cm.isAfdPresence() || dolbyMetadataPresence != cm.isDolbyMetadataPresence() ||
                timeCodePresence != cm.isTimecodePresence() || closedCapPresence != cm.isClosedCapPresence() || nameDropperPresence != cm.isNameDropperPresence());

        if (needUpdate) {
            mClipMetaInformationMap.put(tmpId, newMeta);
            exMap.put("dMetaPresInf", new MTParameter(mClipMetaInformationMap, 12, true, 1));
        }

        return true;
    }

    private boolean _118E(byte[] message, Map<String, MTParameter> exMap) {// freeze mode status
        int curFreezeMode = (int) message[0];

        if (mFreezeMode != curFreezeMode) {
            mFreezeMode = curFreezeMode;
            exMap.put("freezelbl", new MTParameter(new Integer(curFreezeMode), 1, true, 2));
        }

        return true;
    }

}
