/*
 * Gathers the constants that code for the HMP1801-0095 card shares: parameter keys and their _INFO
 * companions, display strings, numeric codes with the dense indices they map to, per-format value
 * ranges, and method IDs with their two-byte forms. It holds no state and no behaviour.
 * Implementers inherit these fields together with those of ThumbnailKeys, TAKE_CONTROL_KEYS and
 * AudioOption_KEYS. Many values only make sense in pairs, such as a raw code and its lookup table
 * or a method ID and its byte pair, so one side cannot change without the other. Two tables pair
 * labels with handler method names held as plain strings, which the compiler never checks against
 * any method. For every array only the reference is final, so a write to an element is seen by
 * every implementer.
 */
package com.briberia.densite.card.HMP.interfaces;

import com.briberia.densite.card.HMP.data.MetaDataLineRangeDef;
import com.briberia.densite.coreconstants.AudioOption_KEYS;
import com.briberia.densite.coreconstants.TAKE_CONTROL_KEYS;
import com.briberia.densite.coreconstants.ThumbnailKeys;
import com.briberia.icontrol.service.LEX;

/**
 * Interface class for HMP1801-0095 card specifying its constants.
 **/
public interface HMP1801_0095Interface extends ThumbnailKeys, TAKE_CONTROL_KEYS, AudioOption_KEYS {
    
    
    // HMP specific keys
    
    final static String HMP_REARS[] = {"HMP-1801-DRP", "HMP-1801-3SRP", "HMP-1801-2OUT-3SRP", LEX.GenericKeys[46], "Undefined Rear"};
    final static String NO_DEFAULT_CLIP = "No default clip";
    /**
     * Card-side code for an absent rear; it is the last index of HMP_REAR_CARD_TO_SERVICE, whose
     * entry 7 yields REAR_NO_REAR, so this value and that table must stay in step.
     */
    final static int NO_REAR =7;
    /**
     * REAR_DRP through REAR_UNDEFINED are positions 0 to 4 of HMP_REARS in its order, so each
     * selects its display name: REAR_NO_REAR (3) picks the LEX.GenericKeys[46] entry and
     * REAR_UNDEFINED (4) picks "Undefined Rear".
     */
    final static int REAR_DRP = 0;
    final static int REAR_3SRP = 1;
    final static int REAR_2OUT_3SRP = 2;
    final static int REAR_NO_REAR = 3;
    final static int REAR_UNDEFINED = 4;
    /**
     * Translates the rear code reported by the card, used as the array index, into a REAR_
     * constant that then indexes HMP_REARS. Only codes 0 to 7 have entries: 0, 1, 4 and 7 map to
     * DRP, 3SRP, 2OUT_3SRP and NO_REAR, and 2, 3, 5 and 6 fall back to REAR_UNDEFINED. Example:
     * code 4 gives REAR_2OUT_3SRP (2), and HMP_REARS[2] is "HMP-1801-2OUT-3SRP".
     */
    final static int HMP_REAR_CARD_TO_SERVICE[] = {REAR_DRP, REAR_3SRP, REAR_UNDEFINED, REAR_UNDEFINED, REAR_2OUT_3SRP, REAR_UNDEFINED, REAR_UNDEFINED, REAR_NO_REAR};
    final static long MODE_CHANGE_GRACE_PERIOD = 20000;
    /**
     * Suffix joined to a parameter key to form its companion key, so LOAD_FACTORY_INFO below
     * becomes "dLoadFactory_INFO". Several later keys spell "_INFO" out literally instead, and a
     * change to INFO would not reach them.
     */
    final static String INFO = "_INFO";

    /**
     * Key and companion pairs like this one repeat below; renaming a base key also renames its
     * _INFO key, because the companion is built by concatenation when the interface is
     * initialized.
     */
    final static String LOAD_FACTORY = "dLoadFactory";
    final static String LOAD_FACTORY_INFO = LOAD_FACTORY + INFO;

    final static String LOCAL_CONFIG = "dLocalConfig";
    final static String LOCAL_CONFIG_INFO = LOCAL_CONFIG + INFO;

    final static String INPUT_SELECTION = "dInputSelState";
    final static String INPUT_SELECTION_INFO = INPUT_SELECTION + INFO;

    final static String INPUT_STATUS_1 = "avStatusIn1";
    final static String INPUT_STATUS_1_INFO = INPUT_STATUS_1 + INFO;

    final static String INPUT_STATUS_2 = "avStatusIn2";
    final static String INPUT_STATUS_2_INFO = INPUT_STATUS_2 + INFO;

    final static String REAR_TYPE = "dRearType";
    final static String REAR_TYPE_INFO = REAR_TYPE + INFO;

    final static String REF_PRESENCE = "avRefPres";
    final static String REF_PRESENCE_INFO = REF_PRESENCE + INFO;
    
    final static String NAME_DROPPER_PRESENCE = "vNameDropperPres";
    
    /**
     * Written out in full with no base key constant beside them, unlike the pairs built from INFO.
     */
    final static String LTC_MONITORING_INFO = "dLTCMonitoring_INFO";
    final static String DVITC_MONITORING_INFO = "dDVITCMonitoring_INFO";

    final static String TC_URS_MONITORING = "dTcURSMonitoring";
    final static String TC_URS_MONITORING_INFO = TC_URS_MONITORING + INFO;

    final static String SMPTE_318_Status = "aSMPTE318Status";
    
    final static String SMPTE_318_Status_INFO = SMPTE_318_Status + INFO;
    
    final static String SPG_OPTION_STATUS = "dSPGOptionStatus";
    /**
     * Appends the literal "_INFO" rather than INFO; the result equals SPG_OPTION_STATUS + INFO,
     * but it would not follow a change to INFO.
     */
    final static String SPG_OPTION_STATUS_INFO = SPG_OPTION_STATUS + "_INFO";

    final static String SPG_OPTION_KEY = "dSPGOptionKey";

    final static String SPG_OPTION_CANCEL = "dSPGOptionCancel";

    final static String SERVICE_VERSION = "dServiceVersion";

    /**
     * Common prefix of INPUT_STATUS_1 and INPUT_STATUS_2: appending "1" gives "avStatusIn1" and
     * "2" gives "avStatusIn2".
     */
    final static String INPUT_STATUS = "avStatusIn";
    final static String INPUT_STATUS_INFO = INPUT_STATUS + INFO;

    final static String FRAME_TIMING_HOR = "vHOutTiming";
    final static String FRAME_TIMING_VER = "vVOutTiming";

    final static String KEY_OFFSET_HOR = "vHKeyTiming";
    final static String KEY_OFFSET_VER = "vVKeyTiming";

    /**
     * One detection key per audio group; its four entries match MAX_AUDIO_GROUP_NUM, so 0-based
     * group 2 reads "aDetectGrp3".
     */
    final static String AUD_GRPS[] = {"aDetectGrp1", "aDetectGrp2", "aDetectGrp3", "aDetectGrp4"};
    
    /**
     * The base key "avRefOrigin" appears only as a literal in setPublicMethods, where it is paired
     * with "setRefSource".
     */
    final static String REF_ORIGIN_INFO = "avRefOrigin_INFO";

    final static String REF_MODE = "vRefMode";
    final static String REF_MODE_INFO = REF_MODE + INFO;

    final static String TC_SOURCE = "dTimecodeSrc";
    final static String TC_SOURCE_INFO = TC_SOURCE + INFO;

    final static String STR_INPUT_110 = "110 Ohm Input";
    final static String STR_INPUT_75 = "75 Ohm Input";
    final static String STR_AES3 = "AES3";
    final static String STR_AES3id ="AES3id";
    final static String STR_WORD_CLOCK = "WORD CLOCK";
    final static String STR_PAL = "PAL";
    final static String STR_NTSC = "NTSC";
    final static String STR_None = "None";

    /**
     * CARD_IP_ADDR is paired with "setIPAddress" in setDeclaredMethods, so renaming that handler
     * also needs the string there changed.
     */
    final static String CARD_IP_ADDR = "dIPAddress";
    final static String CARD_IP_MASK = "dIPMask";
    final static String CARD_IP_GATEWAY = "dIPGateway";
    final static String CARD_MAC_ADDRESS = "dMACAddress";
    final static String CARD_RESET = "dReset";
    /**
     * Paired with "setResetIPConfig" in setDeclaredMethods.
     */
    final static String RESET_IP_CONFIG = "dResetIPConfig";
    /**
     * HOSTNAME and ETH_SPEED_DUPLEX appear in setPublicMethods, paired with "setHostName" and
     * "setEthSpeed".
     */
    final static String HOSTNAME = "dHostName";

    final static String ETH_SPEED_DUPLEX = "dEthSpeed";
    final static String ETH_SPEED_DUPLEX_INFO = ETH_SPEED_DUPLEX + INFO;

    final static String ETH_PORT_STATUS2 = "dEthPortStatus2";
    final static String ETH_PORT_STATUS2_INFO = ETH_PORT_STATUS2 + INFO;

    final static String ETH_PORT_BAUD_RATE = "dEthBaudRate";
    final static String ETH_PORT_BAUD_RATE_INFO = ETH_PORT_BAUD_RATE + INFO;

    final static String ETH_PORT_DUPLEX_TYPE = "dEthDuplexType";
    final static String ETH_PORT_DUPLEX_TYPE_INFO = ETH_PORT_DUPLEX_TYPE + INFO;

    /**
     * Paired with "setURS" in setPublicMethods.
     */
    final static String URS_TYPE = "dUrsType";


    final static String CPU_USAGE = "dCpuUsage";
    final static String LOAD_AVERAGE_1MIN = "dLoadAverage1Min";
    final static String LOAD_AVERAGE_5MIN = "dLoadAverage5Min";
    final static String LOAD_AVERAGE_15MIN = "dLoadAverage15Min";
    final static String MEM_USAGE = "dMemUsage";
    final static String MEM_USAGE_CF_FILE_SYS = "dMemUsageFlashFileSys";
    final static String MEM_USAGE_CF_MEDIA = "dMemUsageFlashMedia";
    final static String MEM_USAGE_CF_UBOOT = "dMemUsageFlashUBoot";
    final static String MEM_USAGE_CF_BOOT_DSK0 = "dMemUsageFlashBootDsk0";
    final static String HARDWARE_CONFIG = "dHardConfig";
    /**
     * CPU_MSG, VIDEO_INFO_LABEL and AUDIO_INFO_LABEL are paired with "refreshCPU", "getVatInfo"
     * and "getAatInfo" in setDeclaredMethods.
     */
    final static String CPU_MSG = "dCpMsg";
    final static String CLIP_INFO_LABEL = "dClipInf_";
    final static String VIDEO_INFO_LABEL = "dVatInf";
    final static String AUDIO_INFO_LABEL = "dAatInf";
    final static String CLIP_METADATA_PRESENCE_LABEL = "dMetaPresInf";
    final static String REF_MISMATCH_LABEL = "vRefMismatch";
    /**
     * MEDIA_QUERY, CLIP_QUERY and MEDIA_AUDIO_QUERY are paired with "getMediaQuery",
     * "getClipMediaQuery" and "refreshAudioList" in setDeclaredMethods.
     */
    final static String MEDIA_QUERY = "dMediaQuery";
    final static String CLIP_QUERY = "dClipQuery";
    final static String MEDIA_AUDIO_QUERY = "dMediaAudioQuery";

    /**
     * Both GPI labels end in PARAM_KEY_SPLIT_CHAR ("-"), as do GRP_ENABLE_LABEL,
     * AUD_ABUS_SEL_SRC_A_LABEL, AFD_LINE_LABEL and others below, so splitting such a key on that
     * character separates the label from what follows it.
     */
    final static String GPI_IO_CMD_PLAY_LABEL = "gpiCmd-";
    final static String GPI_IO_CLIP_LABEL = "gpiClip-";

    /**
     * VDCP_CMD is a prefix of each of the seven keys after it, and VDCP_CMD_CUE is a prefix of the
     * three cue variants that follow it ("vdcpCmdCue&Play" starts with "vdcpCmdCue"). Any prefix
     * test on these keys must therefore check the longer keys first.
     */
    final static String VDCP_CMD = "vdcpCmd";
    final static String VDCP_CMD_CUE = "vdcpCmdCue";
    final static String VDCP_CMD_STOP = "vdcpCmdStop";
    final static String VDCP_CMD_PLAY = "vdcpCmdPlay";
    final static String VDCP_CMD_PAUSE = "vdcpCmdPause";
    final static String VDCP_CMD_CUE_PLAY = "vdcpCmdCue&Play";
    final static String VDCP_CMD_CUE_RCP200 = "vdcpCmdCueRcp200";
    final static String VDCP_CMD_CUE_PLAY_RCP200 = "vdcpCmdCueAndPlayRcp200";

    /**
     * Paired with "setDefaultClip" in setDeclaredMethods.
     */
    final static String DEFAULT_CLIP = "dDefaultClip";
    final static String DEFAULT_CLIP_INFO = DEFAULT_CLIP + INFO;

    final static String CUE_STATUS = "vCueStatus";
    final static String CUE_STATUS_INFO = CUE_STATUS + INFO;

    final static String CLIP_STATE = "vClipState";
    final static String CLIP_LIST_PLAYING_NAME = "vClipListPlayingName";
    final static String CLIP_PLAYING_NAME = "vClipPlayingName";

    final static String PLAY_STATUS = "vPlayStatus";
    final static String PLAY_STATUS_INFO = PLAY_STATUS + INFO;

    final static String PAUSE_STATUS = "vPauseStatus";
    final static String PAUSE_STATUS_INFO = PAUSE_STATUS + INFO;

    final static String STOP_STATUS = "vStopStatus";
    final static String STOP_STATUS_INFO = STOP_STATUS + INFO;
    
    final static String MEDIA_QUERY_SEQUENCE_STATUS = "dMediaQuerySeqStatus";
    final static String MEDIA_AUDIO_QUERY_SEQUENCE_STATUS = "dMediaAudioQuerySeqStatus";
    final static String CLIP_INFO_SEQUENCE_STATUS = "dClipInfoSeqStatus";
    final static String VIDEO_INFO_SEQUENCE_STATUS = "dVatInfoSeqStatus";
    final static String AUDIO_INFO_SEQUENCE_STATUS = "dAatInfoSeqStatus";

    final static String GRP_ENABLE_LABEL = "aGrpEnable-";

    /**
     * Paired with "setOutputConfig" in setDeclaredMethods.
     */
    final static String OUTPUT_CONFIG = "vOutputConfig";
    final static String OUTPUT_CONFIG_INFO = OUTPUT_CONFIG + INFO;

    final static String AFD_INSERTION_PLAY_LABEL = "vAfdInsertion";
    final static String AFD_LINE_LABEL = "afdLine-";
    final static String DM_LINE_LABEL = "dmLine-";
    final static String TC_LINE_LABEL = "tcLine-";

    final static String METER_ENABLED_ALL = "aMeter_E";
    final static String AUD_ABUS_SEL_SRC_A_LABEL = "aBusSelSrcACH-";

    final static String DURATION_LABEL = "vPlaybackDura";

    final static String CARD_MODE_LABEL = "cardMode";
    final static String RECORD_AUDIO_CAPTURE_LABEL = "audioCap";

    final static String PROTOCOL_NAME = "Protocol";
    /**
     * Paired with "updateProtocolSelection" in setDeclaredMethods.
     */
    final static String PROTOCOL_SELECTION = "dProtocolSelect";
    final static String PROTOCOL_SELECTION_INFO = PROTOCOL_SELECTION + INFO;
    final static String PROTOCOL_CHOICES[] = {"Oxtel", "VDCP"};
    /**
     * Indexes PROTOCOL_CHOICES, so the default is "Oxtel" at index 0 and index 1 is "VDCP";
     * reordering the array changes the default.
     */
    final static int PROTOCOL_DEFAULT = 0;

    /**
     * Index 0 is "OFF", and index n from 1 to 8 names embedded channels 2n-1 and 2n. So index 3 is
     * "Embedded CH 5&6", and index 8 reaches channel 16, the value of MAX_CHANNEL_NUM.
     */
    final static String RALM_CH[] = {"OFF", "Embedded CH 1&2","Embedded CH 3&4","Embedded CH 5&6","Embedded CH 7&8",
        "Embedded CH 9&10","Embedded CH 11&12","Embedded CH 13&14","Embedded CH 15&16"};

    /**
     * Each licensed option has a status, a key and a cancel key. FILLKEY_OPTION_KEY,
     * RECORD_OPTION_KEY and _3D_OPTION_KEY are paired with "setFillKeyKey", "setRecordKey" and
     * "set3DKey" in setDeclaredMethods, and the audio option key appears there only as the literal
     * "dAudOptionKeys".
     */
    final static String FILLKEY_OPTION_STATUS = "dFillKeyOptionStatus";
    final static String FILLKEY_OPTION_KEY = "dFillKeyOptionKeys";
    final static String FILLKEY_OPTION_CANCEL = "dFillKeyOptionCancel";

    final static String RECORD_OPTION_STATUS = "dRecOptionStatus";
    final static String RECORD_OPTION_KEY = "dRecOptionKeys";
    final static String RECORD_OPTION_CANCEL = "dRecOptionCancel";

    final static String _3D_OPTION_STATUS = "d3DOptionStatus";
    final static String _3D_OPTION_KEY = "d3DOptionKeys";
    final static String _3D_OPTION_CANCEL = "d3DOptionCancel";

    final static String OUTPUT_FORMAT_STR_LABEL = "vOutFormatStr";

    /**
     * Written as literals; FILLKEY_OPTION_STATUS_INFO equals FILLKEY_OPTION_STATUS + INFO, while
     * AUDIO_OPTION_STATUS_INFO has no base key constant here.
     */
    final static String AUDIO_OPTION_STATUS_INFO = "dAudOptionStatus_INFO";
    final static String FILLKEY_OPTION_STATUS_INFO = "dFillKeyOptionStatus_INFO";

    final static String PLAYBACK_NEXT_CLIP_LIST_NAME = "dNextClipListName";
    final static String PLAYBACK_LOADED_CLIP_LIST_NAME = "dLoadedClipListName";
    final static String PLAYBACK_LOADED_CLIP_LIST_ID = "dLoadedClipListID";
    final static String PLAYBACK_CURRENT_CLIP_ID = "dCurrentClipID";
    final static String PLAYBACK_CURRENT_CLIP_LOOP_COUNT = "dCurrentClipLoopCount";
    final static String PLAYBACK_CURRENT_PLAYBACK_POSITION = "dCurrentPlaybackPosition";
    final static String PLAYBACK_TOTAL_DURATION = "dTotalPlaybackDuration";
    /**
     * Paired with "setClipListSelected" in setDeclaredMethods.
     */
    final static String CLIP_LIST = "dClipList";
    final static String CLIP_LIST_DETAIL = "dClipListDetail";
    final static String REFRESH_ALL_CLIP_LIST = "dRefreshAllClipList";
    final static String REFRESH_IN_PROGRESS = "dRefreshInProgress";
    /**
     * Spelled out, but equal to REFRESH_IN_PROGRESS + INFO.
     */
    final static String REFRESH_IN_PROGRESS_INFO = "dRefreshInProgress_INFO";
    final static String PRELOAD_CONFIG = "dPreloadConfig";
    final static String PRELOAD_TAKE = "dTakePreload";
    final static String AFD_VIDEO_RES_LABEL = "AFDVideoFormat";
    final static String DM_VIDEO_RES_LABEL = "DMVideoFormat";
    final static String TC_VIDEO_RES_LABEL = "TCVideoFormat";
    final static String FREEZE_MODE_LABEL = "freezelbl";
    final static String AUTO_PLAY_LABEL = "autoPlay";
    final static String RECORD_BIT_RATE_SD_LABEL = "recbitrateSD";
    final static String RECORD_BIT_RATE_HD_LABEL = "recbitrateHD";
    final static String AUD_ABUS_SEL_SRC_EMB_LABEL = "aBusSelSrcEmdCH-";
    final static String GPI_IO_CMD_REC_LABEL = "recGpiCmd-";
    final static String AFD_INSERTION_REC_LABEL = "afdInsertRec";
    final static String CC_LABEL = "closeCap";
    final static String ND_LABEL = "namedrop";
    final static String TC_LABEL = "timeCode";
    final static String DOLBY_INPUT_SELECT_LABEL = "dolbyInSel";
    final static String DOLBY_ENABLE_LABEL = "dolbyEn";
    final static String LOW_MEM_THRESHOLD_LABEL = "memThresh";
    final static String START_RECORDING_LABEL = "startRecord";
    final static String STOP_RECORDING_LABEL = "stopRecord";
    final static String JOG_LABEL = "jogRecord";
    final static String AFD_PRES_LABEL = "afdPres";
    final static String DOLBY_METADATA_PRES_LABEL = "dlyMetaPres";
    final static String TIMECODE_PRES_LABEL = "TCPres";
    final static String CC_PRES_LABEL = "ccPres";
    final static String ND_PRES_LABEL = "ndPres";
    /**
     * Sixteen keys, one for each LEX.GenericKeys entry 122 to 129 and 192 to 199 with "Type"
     * appended, matching MAX_CHANNEL_NUM. The array is read when this interface is initialized, so
     * GenericKeys must hold at least 200 entries by then or initialization throws.
     */
    final static String AUDIO_TYPE_PRES[] = {
        LEX.GenericKeys[122] + "Type", LEX.GenericKeys[123] + "Type", LEX.GenericKeys[124] + "Type", LEX.GenericKeys[125] + "Type",
        LEX.GenericKeys[126] + "Type", LEX.GenericKeys[127] + "Type", LEX.GenericKeys[128] + "Type", LEX.GenericKeys[129] + "Type",
        LEX.GenericKeys[192] + "Type", LEX.GenericKeys[193] + "Type", LEX.GenericKeys[194] + "Type", LEX.GenericKeys[195] + "Type",
        LEX.GenericKeys[196] + "Type", LEX.GenericKeys[197] + "Type", LEX.GenericKeys[198] + "Type", LEX.GenericKeys[199] + "Type",
    };
    /**
     * Eight names. The first six follow TIMING_FORMAT_BB59 to TIMING_FORMAT_TL720_50 in order, so
     * a timing format value picks its name, while the DARS and word clock names at 6 and 7 lie
     * past MAX_TIMING_FORMAT_NUM.
     */
    final static String OUTPUT_FORMAT_STR[] = {"Black Burst 59.94", "Black Burst 50", "Tri-Level 1080i 59.94", "Tri-Level 1080i 50", "Tri-Level 720p 59.94", "Tri-Level 720p 50", "DARS 40KHZ", "Word Clock 48 kHz"};
    final static String CLIP_LIST_INFO_SEQUENCE_LABEL = "clipLstInfSeq";
    /**
     * Paired with "getClipListInfo" in setDeclaredMethods.
     */
    final static String CLIP_LIST_INFO_LABEL = "clipLstInf";
    final static String CLIP_LIST_LABEL = "clipLst";
    final static String CLIP_NAME_INFO_LABEL = "clipNameInfo";

    final static String CURRENT_PRESET = "dCurrentPreset";
    final static String USER_CONFIG_SAVE = "uUC";
    final static String USER_CONFIG_SAVE_INFO = USER_CONFIG_SAVE + INFO;
    final static String SAVE_CONFIG = "dSaveConfig";
    final static String SAVE_CONFIG_INFO = SAVE_CONFIG + INFO;
    final static String USER_CONFIG_LOAD = "dLoadConfig";
    final static String USER_CONFIG_LOAD_INFO = USER_CONFIG_LOAD + INFO;
    /**
     * Paired with "setUserMode" in setDeclaredMethods.
     */
    final static String USER_MODE = "dUserMode";
    final static String USER_MODE_INFO = USER_MODE + INFO;

    /**
     * Five entries from LEX.GenericKeys indices 84 to 87 and 115; USER_CONFIG_SEL_RCP_I takes the
     * same indices from LEX.GenericKeys_RCP, so the two arrays line up position for position.
     */
    final static String USER_CONFIG_SEL_I[] ={
        LEX.GenericKeys[84], LEX.GenericKeys[85], LEX.GenericKeys[86], LEX.GenericKeys[87],LEX.GenericKeys[115]
    };

    final static String USER_CONFIG_SEL_RCP_I[] ={
        LEX.GenericKeys_RCP[84], LEX.GenericKeys_RCP[85], LEX.GenericKeys_RCP[86], LEX.GenericKeys_RCP[87],LEX.GenericKeys_RCP[115]
    };

    /**
     * Puts "Custom" and "Factory" ahead of the same five entries as USER_CONFIG_SEL_I, so user
     * configuration i sits at preset index i + 2; both USER_CONFIG_SEL_I[0] and
     * CURRENT_PRESETS_I[2] are LEX.GenericKeys[84].
     */
    final static String CURRENT_PRESETS_I[] = {"Custom", "Factory", LEX.GenericKeys[84], LEX.GenericKeys[85], LEX.GenericKeys[86], LEX.GenericKeys[87],LEX.GenericKeys[115]};

    final static String DM_INSERTION_LABEL = "dmInsert";
    final static String TC_INSERTION_LABEL = "tcInsert";
    final static String CC_INSERTION_LABEL = "ccInsert";
    final static String ND_INSERTION_LABEL = "ndInsert";
    final static String SD525_INSERTION_CONFLICT = "dSD525InsertionConflict";
    final static String SD625_INSERTION_CONFLICT = "dSD625InsertionConflict";
    final static String DM_PACKETSDID_LINE_RANGE_LABEL = "dmPacketsdid";
    final static String TC_DUPLICATE_LABEL = "tcDuplicate";
    final static String ALARM_INPUT_LOSS_LABEL = "inLoss";
    final static String ALARM_LOW_MEM_LABEL = "lowMem";
    final static String ALARM_OUT_OF_MEM_LABEL = "outOfMem";
    final static String CLIP_MEDIA_QUERY_LABEL = "clipMedia";
    final static String INPUT_FORMAT_LABEL = "inputFormat";
    final static String LOW_MEM_STATUS_LABEL = "lowmem";
    /**
     * Paired with "setRecordNameTag" in setDeclaredMethods.
     */
    final static String FILENAME_LABEL = "fnamelbl";
    final static String PARAM_KEY_SPLIT_CHAR = "-";
    final static String POST_RECORD_PROGRESS_LABEL = "postRecProg";

    final static int NO_INPUT_INDEX = 6;
    final static int ALARM_MSG_SIZE = 3;
    /**
     * The alarm numbers NO_REFERENCE to OUT_OF_MEM run from 0 to 4, which makes five alarms, the
     * value of MAX_ALARM_NUM.
     */
    final static int MAX_ALARM_NUM = 5;
    final static int NO_REFERENCE = 0;
    final static int REF_MISMATCH = 1;
    final static int NO_INPUT = 2;
    final static int LOW_MEMORY = 3;
    final static int OUT_OF_MEM = 4;
    /**
     * MEM_IS_LOW and MEM_IS_OUT share the value 1, so they cannot be told apart by value alone.
     */
    final static int MEM_IS_LOW = 1;
    final static int MEM_IS_OUT = 1;

    final static int MAX_DOLBY_INPUT_SELECT = 9;
    final static int VIDEO_METADATA_MSG_SIZE = 19;

    /**
     * AUD_GRPS holds MAX_AUDIO_GROUP_NUM keys, and RALM_CH and AUDIO_TYPE_PRES cover
     * MAX_CHANNEL_NUM channels, so changing these counts also means changing those arrays.
     */
    final static int MAX_CHANNEL_NUM = 16;
    final static int MAX_AUDIO_GROUP_NUM = 4;
    final static int MAX_FILE_CHANNEL_NUM = 8;
    final static int MAX_GPI_NUM = 6;
    final static int GPI_CONFIG_LENGTH = 5;

    final static int KEY_OFFSET_BYTE_NUM = 4;
    final static int FRAME_TIMING_BYTE_NUM = 6;

     /**
     * GPI command type definition
     */
    final static int GPI_PLAYBACK_CUE_CMD = 0x0;
    /**
     * Playback commands use 0 to 4 and 6. The record commands below reuse 3 and 4 for stop and off
     * and add 5, so 5 occurs only among record commands, and 0, 1, 2 and 6 only among playback
     * commands.
     */
    final static int GPI_PLAYBACK_PLAY_CMD = 0x1;
    final static int GPI_PLAYBACK_PAUSE_CMD = 0x2;
    final static int GPI_PLAYBACK_STOP_CMD = 0x3;
    final static int GPI_PLAYBACK_OFF_CMD = 0x4;
    final static int GPI_PLAYBACK_CUE_PLAY_CMD = 0x6;

    final static int GPI_RECORD_STOP_CMD =0x3;
    final static int GPI_RECORD_OFF_CMD = 0x4;
    final static int GPI_RECORD_CMD = 0x5;

    /**
     * SOFTWARE Version constants
     */
    final static int VERSION_1_0 = 100;
    /**
     * Versions are encoded as major times 100 plus minor times 10, so VERSION_5_1 is 510 and
     * compares above VERSION_5_0 (500) as a plain integer.
     */
    final static int VERSION_2_0 = 200;
    final static int VERSION_3_0 = 300;
    final static int VERSION_4_0 = 400;
    final static int VERSION_5_0 = 500;
    final static int VERSION_5_1 = 510;

    /**
     * PLAYBACK_MODE and RECORD_MODE are 0 and 1, so MAX_CARD_MODE_NUM (2) counts them and fits an
     * array with one slot per mode.
     */
    final static int PLAYBACK_MODE = 0x00;
    final static int RECORD_MODE = 0x01;
    final static int MAX_CARD_MODE_NUM = 2;

    /**
     * ClipStatus constants
     */
    final static int CUED_CLIP_BIT = 0;
    /**
     * These are bit positions, tested with a mask of 1 << bit; for example RECORD_CLIP_BIT 6 gives
     * the mask 0x40. Positions 4 and 5 have no constant.
     */
    final static int PLAYING_CLIP_BIT = 1;
    final static int PAUSED_CLIP_BIT = 2;
    final static int STOPPED_CLIP_BIT = 3;
    final static int RECORD_CLIP_BIT = 6;
    final static int POST_RECORD_CLIP_BIT = 7;

    /**
     * These status values differ from the bit positions above: CUED_STATUS is 1 while
     * CUED_CLIP_BIT is 0, and RECORD_STATUS is 5 while RECORD_CLIP_BIT is 6, so the two sets
     * cannot be swapped.
     */
    final static int CUED_STATUS = 0x01;
    final static int PLAYING_STATUS = 0x02;
    final static int PAUSED_STATUS = 0x03;
    final static int STOPPED_STATUS = 0x04;
    final static int RECORD_STATUS = 0x05;
    final static int POST_RECORD_STATUS = 0x06;

    /**
     * Timing Format constants
     */
    final static int TIMING_FORMAT_BB59 = 0x00;
    /**
     * Formats 0 to 5 make MAX_TIMING_FORMAT_NUM and match the six rows of each *_MINMAX table
     * below. TIMING_FORMAT_ALL (0xff) lies outside that range, and using it as a row index would
     * throw.
     */
    final static int TIMING_FORMAT_BB50 = 0x01;
    final static int TIMING_FORMAT_TL1080_59 = 0x02;
    final static int TIMING_FORMAT_TL1080_50 = 0x03;
    final static int TIMING_FORMAT_TL720_59 = 0x04;
    final static int TIMING_FORMAT_TL720_50 = 0x05;
    final static int TIMING_FORMAT_ALL = 0xff;
    final static int MAX_TIMING_FORMAT_NUM = 6;

    /**
     * Reference input
     */
    final static int REF_IN_BB_59 = 0;
    /**
     * The raw reference codes are sparse (0 to 5, 12, 16, 18 to 20, 23 to 28), while the _IDX
     * constants below number them densely from 0. For example, REF_DARS_48 (12) corresponds to
     * REF_DARS_IDX (6), and REF_WORLD_CLOCK (16) corresponds to REF_WORLD_CLOCK_IDX (7).
     */
    final static int REF_IN_BB_50 = 1;
    final static int REF_IN_TL_1080_59 = 2;
    final static int REF_IN_TL_1080_50 = 3;
    final static int REF_IN_TL_720_59 = 4;
    final static int REF_IN_TL_720_50 = 5;
    final static int REF_DARS_48 = 12;
    final static int REF_WORLD_CLOCK = 16;

    final static int REF_IN_URS_525 = 18;
    final static int REF_IN_URS_625 = 19;
    final static int REF_IN_URS_AUDIO = 20;
    final static int REF_IN_525_FREERUN = 23;
    final static int REF_IN_625_FREERUN = 24;
    final static int REF_IN_AUDIO_FREERUN = 25;

    final static int REF_IN_URS_525_FREERUN = 26;
    final static int REF_IN_URS_625_FREERUN = 27;
    final static int REF_IN_URS_AUDIO_FREERUN = 28;

    /**
     * Dense indices from 0 to 20. REF_IN_URS_525_AUDIO_IDX and REF_IN_URS_625_AUDIO_IDX exist only
     * as indices, and NO_LOCK_IDX (19) and NO_REF_IDX (20) follow all the others, so a table with
     * one entry per index needs 21 entries.
     */
    final static int REF_IN_BB_59_IDX = 0;
    final static int REF_IN_BB_50_IDX = 1;
    final static int REF_IN_TL_1080_59_IDX = 2;
    final static int REF_IN_TL_1080_50_IDX = 3;
    final static int REF_IN_TL_720_59_IDX = 4;
    final static int REF_IN_TL_720_50_IDX = 5;
    final static int REF_DARS_IDX = 6;
    final static int REF_WORLD_CLOCK_IDX = 7;

    final static int REF_IN_URS_525_IDX = 8;
    final static int REF_IN_URS_625_IDX = 9;
    final static int REF_IN_URS_AUDIO_IDX = 10;
    final static int REF_IN_525_FREERUN_IDX = 11;
    final static int REF_IN_625_FREERUN_IDX =12;
    final static int REF_IN_AUDIO_FREERUN_IDX = 13;
    final static int REF_IN_URS_525_FREERUN_IDX = 14;
    final static int REF_IN_URS_625_FREERUN_IDX = 15;
    final static int REF_IN_URS_AUDIO_FREERUN_IDX = 16;
    final static int REF_IN_URS_525_AUDIO_IDX = 17;
    final static int REF_IN_URS_625_AUDIO_IDX = 18;

    final static int NO_LOCK_IDX = 19;
    final static int NO_REF_IDX = 20;

    final static int LOCKED_ON_REF = 0x01;

    /**
     * External Reference input
     */
    final static int EXT_REF_BB_59 = 0;
    /**
     * EXT_REF codes 0 to 5 equal REF_IN_BB_59 to REF_IN_TL_720_50 value for value, and NO_EXT_REF
     * takes the next number, 6.
     */
    final static int EXT_REF_BB_50 = 1;
    final static int EXT_REF_TL_1080_59 = 2;
    final static int EXT_REF_TL_1080_50 = 3;
    final static int EXT_REF_TL_720_59 = 4;
    final static int EXT_REF_TL_720_50 = 5;
    final static int NO_EXT_REF = 6;

    /**
     * These equal REF_IN_URS_525, REF_IN_URS_625, REF_IN_URS_AUDIO and the three
     * REF_IN_URS_*_FREERUN codes, so a value from either list compares equal to the other.
     */
    final static int URS_525 = 18;
    final static int URS_625 = 19;
    final static int URS_AUDIO = 20;
    final static int URS_525_FREERUN = 26;
    final static int URS_625_FREERUN = 27;
    final static int URS_AUDIO_FREERUN = 28;

    /**
     * URS indices run densely from 0 to 5, with NO_URS_IDX (6) after them; entries 3 and 4 exist
     * only as indices, with no raw URS code here.
     */
    final static int URS_525_IDX = 0;
    final static int URS_625_IDX = 1;
    final static int URS_AUDIO_IDX = 2;
    final static int URS_525_AUDIO_IDX = 3;
    final static int URS_625_AUDIO_IDX = 4;
    final static int URS_AUDIO_FREERUN_IDX =5;

    final static int NO_URS_IDX = 6;

    /**
     * URS_FREERUN, URS_PRESENT and LOCKED_ON_REF all equal 0x01, so they cannot be told apart by
     * value.
     */
    final static int URS_FREERUN =   0x01;
    final static int URS_PRESENT = 0x01;

    final static int REF_SOURCE_AUTO =0;
    final static int REF_SOURCE_USE_EXT = 1;
    final static int REF_SOURCE_USE_URS = 2;
    final static int REF_SOURCE_USE_INTERNE = 3;

    /**
     * Method control state message
     */
    final static byte[] SET_CUE_STATE = {2, 10, 32, 36};
    /**
     * The play, pause, stop and record messages are five bytes long and share their first three
     * bytes, differing only in the last two; the cue and jog messages are four bytes long.
     */
    final static byte[] SET_PLAY_STATE = {2, 2, 16, 1, -17};
    final static byte[] SET_PAUSE_STATE = {2, 2, 16, 4, -20};
    final static byte[] SET_STOP_STATE = {2, 2, 16, 0, -16};
    final static byte[] SET_RECORD_STATE = {2, 2, 16, 2, -18};
    final static byte[] SET_JOG_STATE = {2, 6, 16, 7};
    final static byte[] SET_JOG_ABS_STATE = {2, 6, 16, 11};
    /**
     * VDCP Method control state message
     */
    final static byte[] SET_CUE_PLAY_STATE = {2, 10, 32, 0x53};

    final static int MAX_PAYLOAD_SIZE = 8;
    final static int COMPLETE = 1;
    final static int INCOMPLETE = 0;

    /**
     * One {min, max} row per timing format 0 to 5. Vertical delay runs from -N to N-1 for N = 525,
     * 625, 1125, 1125, 750 and 750, so TIMING_FORMAT_TL1080_59 (2) allows -1125 to 1124.
     */
    final static int VERT_FRAMEDELAY_MINMAX[][] = {{-525, 524},{-625, 624},{-1125, 1124},{-1125, 1124},{-750, 749},{-750, 749}};
    /**
     * Horizontal delay starts at 0 for every format; the top is 2199 for format 2 and 1727 for
     * TIMING_FORMAT_BB50 (1).
     */
    final static int HORI_FRAMEDELAY_MINMAX[][] = {{0, 1715},{0,1727},{0, 2199},{0, 2639},{0, 1649},{ 0, 1979}};
    /**
     * Vertical key offset stays within -5 to 5 for all six formats. The horizontal maximum of
     * 1440, 1920 or 1280 is shared by each pair of formats: 0 and 1, 2 and 3, 4 and 5.
     */
    final static int VERT_KEYOFFSET_MINMAX[][] = {{-5, 5},{-5, 5},{-5, 5},{-5, 5},{-5, 5},{-5, 5}};
    final static int HORI_KEYOFFSET_MINMAX[][] = {{0, 1440},{0, 1440},{0, 1920},{0, 1920},{0, 1280},{0, 1280}};

    /**
     * Option numbers 0 to 3 equal the bit positions AUDIO_BIT to _3D_BIT below, so option i is
     * tested with the mask 1 << i; the fill key option (1) uses 0x02 and the 3D option (3) uses
     * 0x08.
     */
    final static int AUDIO_OPTION = 0;
    final static int FILLKEY_OPTION = 1;
    final static int RECORD_OPTION = 2;
    final static int _3D_OPTION = 3;

    final static int AUDIO_BIT = 0;
    final static int FILLKEY_BIT = 1;
    final static int RECORD_BIT = 2;
    final static int _3D_BIT = 3;

    /**
     * Record configuration constants
     */
    final static int AFD_INSERT_BIT = 0;
    /**
     * Insertion flags sit at bits 0, 2, 3, 4 and 5, and bit 1 has no constant. AFD_INSERT_MASK
     * (0xfc) keeps bits 2 to 7 and clears bits 0 and 1, so 0x3d AND 0xfc gives 0x3c, which drops
     * the AFD bit.
     */
    final static int DM_INSERT_BIT = 2;
    final static int TC_INSERT_BIT = 3;
    final static int CC_INSERT_BIT = 4;
    final static int ND_INSERT_BIT = 5;

    final static int AFD_INSERT_MASK = 0xfc;

    /**
     * The gaps between these offsets give 1 byte for output, 1 for insertions, 6 for AFD lines (2
     * to 7), 6 for DM lines (8 to 13), 1 for the packet SDID (14), 3 for timecode lines (15 to 17)
     * and 1 for duplicate (18). The last offset, 18, is one below VIDEO_METADATA_MSG_SIZE (19).
     */
    final static int OUTPUT_BYTE = 0;
    final static int INSERTIONS_BYTE = 1;
    final static int AFD_LINE_INSERT_BYTE = 2;
    final static int DM_LINE_INSERT_BYTE = 8;
    final static int DM_PACKETSDID_BYTE = 14;
    final static int TC_LINE_INSERT_BYTE = 15;
    final static int TC_DUPLICATE_BYTE = 18;
    final static int ID_SIZE = 4;
    final static int NUM_CARD_MODE_RECEIVED_IN_CHANGE = 2;
    final static int MIN_ENCODING_BIT_RATE = 1;
    /**
     * Ordered so that the faster setting has the smaller number: FAST 5, MEDIUM 7, SLOW 10.
     */
    final static int REFRESH_RATE_SLOW = 10;
    final static int REFRESH_RATE_MEDIUM = 7;
    final static int REFRESH_RATE_FAST = 5;


    // Method IDs
    final static int CARD_OPTIONS_INT = 0x1154;/* 4436*/
    /**
     * For many features three IDs are consecutive: the GET_ ID, the unprefixed ID and the SET_ ID,
     * as in 0x1164, 0x1165 and 0x1166 for AFD insertion. A COMPLETED ID follows some unprefixed
     * ones, as CLIPINFO_INT 0x1146 is followed by CLIPINFO_COMPLETED_INT 0x1147.
     */
    final static int AFD_INSERTION_INT = 0x1165;/* 4453*/
    final static int AFD_RECORD_OPTIONS_INT = 0x117f;/* 4479*/
    final static int ALARM_CONFIG_INT = 0x111c;/* 4380*/
    final static int AUDIO_CONFIG_INT = 0x114c;/* 4428*/
    final static int AUDIOINFO_INT = 0x115f;/* 4447*/
    final static int AUDIOINFO_COMPLETED_INT = 0x1160;/* 4448*/
    final static int AUDIO_PRESENCE_INT = 0x1187;/* 4487*/
    final static int AUDIO_RECORD_OPTIONS_INT = 0x1173;/* 4467*/
    final static int AUDIO_SOURCES_INT = 0x1149;/* 4425*/
    final static int CARD_MODE_INT = 0x116b;/* 4459*/
    final static int CC_RECORD_OPTIONS_INT = 0x1179;/* 4473*/
    final static int CLIP_ADDED_INT = 0x1151;/* 4433*/
    final static int CLIP_DELETED_INT = 0x1152;/* 4434*/
    final static int CLIPINFO_INT = 0x1146;/* 4422*/
    final static int CLIPINFO_COMPLETED_INT = 0x1147;/* 4423*/
    final static int CLIPS_WITH_AUDIO_INT = 0x1162;/* 4450*/
    final static int CLIPS_WITH_AUDIO_COMPLETED_INT = 0x1163;/* 4451*/
    final static int CPU_STATUS_INT = 0x1028;/* 4136*/
    final static int CROP_ESSENCE_INT = 0x116d;/* 4461*/
    final static int CROP_ESSENCE_DONE_INT = 0x116e;/* 4462*/
    final static int CTRL_PORT_CONFIG_INT = 0x114f;/* 4431*/
    final static int DATE_INT = 0x104b;/* 4171*/
    final static int DEFAULT_CLIP_ID_INT = 0x1116;/* 4374*/
    final static int DOLBY_METADATA_RECORD_OPTIONS_INT = 0x1176;/* 4470*/

    /**
     * Written in decimal: 4174 is 0x104e, between GET_ETH_SPEED_INT 4173 and SET_ETH_SPEED_INT
     * 4175.
     */
    final static int ETH_SPEED_INT = 4174;
    final static int ETH_STATS_INT = 4140;
    final static int ETH_STATUS_INT = 4138;
    final static int FS_TIMING_INT = 0x1119;/* 4377*/
    final static int GPI_STATUS_INT = 4420;
    final static int GPIO_CONFIG_INT = 0x1013;/* 4115*/
    final static int HOSTNAME_INT = 0x1141;/* 4417*/
    final static int HW_CONFIG_INT = 0x1051;/* 4177*/
    final static int INPUT_FORMAT_INT = 0x1185;/* 4485*/
    final static int INPUT_STATUS_INT = 0x1111;/* 4369*/
    final static int IP_CONFIG_INT = 0x1007;/* 4103*/
    final static int LOW_MEMORY_THRESHOLD_INT = 0x1182;/* 4482*/
    final static int MEDIA_QUERY_INT = 0x1131;/* 4401*/
    final static int MEDIA_QUERY_COMPLETED_INT = 0x1132;/* 4402*/
    final static int METADATA_PRESENCE_INT = 0x1189;/* 4489*/
    final static int METERS_CONFIG_INT = 0x10a1;/* 4257*/
    final static int METERS_VALUES_INT = 4259;
    final static int MSB_OUTPUT_INT = 0x112e;/* 4398*/
    /**
     * 4392 is 0x1128, between GET_URS_FORMAT_INT 4391 and SET_URS_FORMAT_INT 4393.
     */
    final static int URS_FORMAT_INT = 4392;
    final static int NTP_CONFIG_INT = 0x1045;/* 4165*/
    final static int OUTPUT2_MODE_INT = 0x1113;/* 4371*/
    final static int OUTPUT_2_CONFIG_INT = 0x1159;/* 4441*/
    final static int OUTPUT_2_SOURCE_INT = 0x1168;/* 4456*/
    final static int PLAYBACK_MODE_INT = 0x111f;/* 4383*/
    final static int RECORD_BIT_RATE_INT = 0x1170;/* 4464*/
    final static int REF_SOURCE_INT = 0x1125;/* 4389*/
    final static int RESET_IP_CONFIG_INT = 4105;
    final static int TC_RECORD_OPTIONS_INT = 0x117c;/* 4476*/
    final static int THUMBNAIL_CONFIG_INT = 0x1001;/* 4097*/
    final static int TIME_INT = 0x1048;/* 4168*/
    final static int VIDEOINFO_INT = 0x115c;/* 4444*/
    final static int VIDEOINFO_COMPLETED_INT = 0x115d;/* 4445*/
    final static int VIDEO_METADATA_INT = 0x1157;/* 4439*/
    final static int FREEZE_MODE_INT = 0x118e;/* 4494*/
    final static int CLIP_LIST_INFO_INT = 0x118b;/* 4491*/
    final static int CLIP_LIST_INFO_COMPLETED_INT = 0x118c;/* 4492*/
    final static int VIDEO_METADATA_V2_INT = 0x1191;/* 4497*/
    final static int CLIP_MEDIA_QUERY_INT = 0x1199;/* 4505*/
    final static int CLIP_MEDIA_QUERY_COMPLETED_INT = 0x119a;/* 4506*/
    final static int RECORD_NAME_TAG_INT = 0x1195;/* 4501*/
    final static int POST_RECORD_PROGRESS_INT = 0x1193;/* 4499*/
    final static int NAME_DROPPER_RECORD_OPTIONS_INT = 0x11a0;/* 4512*/
    final static int CLIP_METADATA_PRESENCE_INT = 0x11a3;/* 4515*/
    final static int SERIAL_PROTOCOL_INT = 0x11a8;/* 4520*/
    final static int GET_AFD_INSERTION_INT = 0x1164;/* 4452*/
    final static int GET_AFD_RECORD_OPTIONS_INT = 0x117e;/* 4478*/
    final static int GET_ALARM_CONFIG_INT = 0x111b;/* 4379*/
    final static int GET_AUDIO_CONFIG_INT = 0x114b;/* 4427*/
    final static int GET_AUDIOINFO_INT = 0x115e;/* 4446*/
    final static int GET_AUDIO_PRESENCE_INT = 0x1186;/* 4486*/
    final static int GET_AUDIO_RECORD_OPTIONS_INT = 0x1172;/* 4466*/
    final static int GET_AUDIO_SOURCES_INT = 0x1148;/* 4424*/
    final static int GET_CARD_MODE_INT = 0x116a;/* 4458*/
    final static int GET_CARD_OPTIONS_INT = 0x1153;/* 4435*/
    final static int GET_CC_RECORD_OPTIONS_INT = 0x1178;/* 4472*/
    final static int GET_CLIPINFO_INT = 0x1145;/* 4421*/
    final static int GET_CLIPS_WITH_AUDIO_INT = 0x1161;/* 4449*/
    final static int GET_CPU_STATUS_INT = 0x1027;/* 4135*/
    final static int GET_CTRL_PORT_CONFIG_INT = 0x114e;/* 4430*/
    final static int GET_DATE_INT = 0x104a;/* 4170*/
    final static int GET_DEFAULT_CLIP_ID_INT = 0x1115;/* 4373*/
    final static int GET_DOLBY_METADATA_RECORD_OPTIONS_INT = 0x1175;/* 4469*/
    final static int GET_ETH_SPEED_INT = 4173;
    final static int GET_ETH_STATS_INT = 4139;
    final static int GET_ETH_STATUS_INT = 4137;
    final static int GET_FS_TIMING_INT = 0x1118;/* 4376*/
    final static int GET_GPI_STATUS_INT = 4419;
    final static int GET_GPIO_CONFIG_INT = 0x1012;/* 4114*/
    final static int GET_HOSTNAME_INT = 0x1140;/* 4416*/
    final static int GET_HW_CONFIG_INT = 0x1050;/* 4176*/
    final static int GET_INPUT_FORMAT_INT = 0x1184;/* 4484*/
    final static int GET_INPUT_STATUS_INT = 0x1110;/* 4368*/
    final static int GET_IP_CONFIG_INT = 0x1006;/* 4102*/
    final static int GET_LOW_MEMORY_THRESHOLD_INT = 0x1181;/* 4481*/
    final static int GET_MEDIA_QUERY_INT = 0x1130;/* 4400*/
    final static int GET_METADATA_PRESENCE_INT = 0x1188;/* 4488*/
    final static int GET_METERS_CONFIG_INT = 0x10a0;/* 4256*/
    final static int GET_MSB_OUTPUT_INT = 0x112d;/* 4397*/
    final static int GET_NTP_CONFIG_INT = 0x1044;/* 4164*/
    final static int GET_OUTPUT2_MODE_INT = 0x1112;/* 4370*/
    final static int GET_OUTPUT_2_CONFIG_INT = 0x1158;/* 4440*/
    final static int GET_OUTPUT_2_SOURCE_INT = 0x1167;/* 4455*/
    final static int GET_PLAYBACK_MODE_INT = 0x111e;/* 4382*/
    final static int GET_RECORD_BIT_RATE_INT = 0x116f;/* 4463*/
    final static int GET_REF_SOURCE_INT = 0x1124;/* 4388*/
    final static int GET_TC_RECORD_OPTIONS_INT = 0x117b;/* 4475*/
    /**
     * The thumbnail IDs run 4096 (0x1000) for the getter, 4097 (0x1001) for THUMBNAIL_CONFIG_INT
     * and 4098 for the setter, and the header uses 4099.
     */
    final static int GET_THUMBNAIL_CONFIG_INT = 4096;
    final static int GET_THUMBNAIL_HEADER_INT = 4099;
    final static int GET_TIME_INT = 0x1047;/* 4167*/
    final static int GET_URS_FORMAT_INT = 4391;
    final static int GET_VIDEOINFO_INT = 0x115b;/* 4443*/
    final static int GET_VIDEO_METADATA_INT = 0x1155;/* 4437*/
    final static int GET_FREEZE_MODE_INT = 0x118d;/* 4493*/
    final static int GET_CLIP_LIST_INFO_INT = 0x118a;/* 4490*/
    final static int GET_VIDEO_METADATA_V2_INT = 0x1190;/* 4496*/
    final static int GET_CLIP_MEDIA_QUERY_INT = 0x1198;/* 4504*/
    final static int GET_RECORD_NAME_TAG_INT = 0x1194;/* 4500*/
    final static int GET_NAME_DROPPER_RECORD_OPTIONS_INT = 0x119f;/* 4511*/
    final static int GET_CLIP_METADATA_PRESENCE_INT = 0x11a2;/* 4514*/
    final static int GET_SERIAL_PROTOCOL_INT = 0x11a7;/* 4519*/
    final static int SET_AFD_INSERTION_INT = 0x1166;/* 4454*/
    final static int SET_AFD_RECORD_OPTIONS_INT = 0x1180;/* 4480*/
    final static int SET_ALARM_CONFIG_INT = 0x111d;/* 4381*/
    final static int SET_AUDIO_CONFIG_INT = 0x114d;/* 4429*/
    final static int SET_AUDIO_RECORD_OPTIONS_INT = 0x1174;/* 4468*/
    final static int SET_AUDIO_SOURCES_INT = 4426;
    final static int SET_CARD_MODE_INT = 0x116c;/* 4460*/
    final static int SET_CC_RECORD_OPTIONS_INT = 0x117a;/* 4474*/
    final static int SET_CTRL_PORT_CONFIG_INT = 0x1150;/* 4432*/
    final static int SET_DATE_INT = 0x104c;/* 4172*/
    final static int SET_DEFAULT_CLIP_ID_INT = 0x1117;/* 4375*/
    final static int SET_DOLBY_METADATA_RECORD_OPTIONS_INT = 0x1177;/* 4471*/
    final static int SET_ETH_SPEED_INT = 4175;
    final static int SET_FS_TIMING_INT = 0x111a;/* 4378*/

    final static int SET_GPIO_CONFIG_INT = 4116;
    final static int SET_HOSTNAME_INT = 4418;
    final static int SET_IP_CONFIG_INT = 4104;
    final static int SET_LOW_MEMORY_THRESHOLD_INT = 4483;
    final static int SET_METERS_CONFIG_INT = 4258;
    final static int SET_MSB_OUTPUT_INT = 0x112f;/* 4399*/
    final static int SET_NTP_CONFIG_INT = 0x1046;/* 4166*/
    final static int SET_OUTPUT2_MODE_INT = 0x1114;/* 4372*/
    final static int SET_OUTPUT_2_CONFIG_INT = 0x115a;/* 4442*/
    final static int SET_OUTPUT_2_SOURCE_INT = 0x1169;/* 4457*/
    final static int SET_PLAYBACK_MODE_INT = 0x1120;/* 4384*/
    final static int SET_RECORD_BIT_RATE_INT = 0x1171;/* 4465*/
    final static int SET_REF_SOURCE_INT = 0x1126;/* 4390*/
    final static int SET_TC_RECORD_OPTIONS_INT = 0x117d;/* 4477*/
    final static int SET_THUMBNAIL_CONFIG_INT = 4098;
    final static int SET_TIME_INT = 0x1049;/* 4169*/
    final static int SET_URS_FORMAT_INT = 4393;
    final static int SET_VIDEO_METADATA_INT = 0x1156;/* 4438*/
    final static int SET_FREEZE_MODE_INT = 0x118f;/* 4495*/
    /**
     * Lies outside the 0x10xx and 0x11xx ranges: 264 is 0x0108, which is why SET_OPTION_KEY_BYTE
     * is {1, 8}.
     */
    final static int SET_OPTION_KEY_INT = 264;
    final static int SET_VIDEO_METADATA_V2_INT = 0x1192;/* 4498*/
    final static int SET_RECORD_NAME_TAG_INT = 0x1196;/* 4502*/
    final static int SET_NAME_DROPPER_RECORD_OPTIONS_INT = 0x11a1;/* 4513*/
    final static int SET_SERIAL_PROTOCOL_INT = 0x11a9;/* 4521*/

    /**
     * Each byte pair here and in the GET_ list is the method ID of the same name split big-endian,
     * high byte first. Java bytes are signed, so low bytes of 0x80 and above show as negative:
     * {17, -128} is 0x11 and 0x80, which gives 0x1180, SET_AFD_RECORD_OPTIONS_INT. A changed ID
     * needs its pair recomputed.
     */
    final static byte  SET_AFD_INSERTION_BYTE[] = {17, 102};
    final static byte  SET_AFD_RECORD_OPTIONS_BYTE[] = {17, -128};
    final static byte  SET_ALARM_CONFIG_BYTE[] = {17, 29};
    final static byte  SET_AUDIO_CONFIG_BYTE[] = {17, 77};
    final static byte  SET_AUDIO_RECORD_OPTIONS_BYTE[] = {17, 116};
    final static byte  SET_AUDIO_SOURCES_BYTE[] = {17, 74};
    final static byte  SET_CARD_MODE_BYTE[] = {17, 108};
    final static byte  SET_CC_RECORD_OPTIONS_BYTE[] = {17, 122};
    final static byte  SET_CTRL_PORT_CONFIG_BYTE[] = {17, 80};
    final static byte  SET_DATE_BYTE[] = {16, 76};
    final static byte  SET_DEFAULT_CLIP_ID_BYTE[] = {17, 23};
    final static byte  SET_DOLBY_METADATA_RECORD_OPTIONS_BYTE[] = {17, 119};
    final static byte  SET_ETH_SPEED_BYTE[] = {16, 79};
    final static byte  SET_FS_TIMING_BYTE[] = {17, 26};
    final static byte  SET_GPIO_CONFIG_BYTE[] = {16, 20};
    final static byte  SET_HOSTNAME_BYTE[] = {17, 66};
    final static byte  SET_IP_CONFIG_BYTE[] = {16, 8};
    final static byte  SET_LOW_MEMORY_THRESHOLD_BYTE[] = {17, -125};
    /**
     * -94 + 256 = 162 = 0xa2, so this pair is 0x10a2 = 4258, the decimal SET_METERS_CONFIG_INT.
     */
    final static byte  SET_METERS_CONFIG_BYTE[] = {16, -94};
    final static byte  SET_MSB_OUTPUT_BYTE[] = {17, 47};
    final static byte  SET_NTP_CONFIG_BYTE[] = {16, 70};
    final static byte  SET_OUTPUT2_MODE_BYTE[] = {17, 20};
    final static byte  SET_OUTPUT_2_CONFIG_BYTE[] = {17, 90};
    final static byte  SET_OUTPUT_2_SOURCE_BYTE[] = {17, 105};
    final static byte  SET_PLAYBACK_MODE_BYTE[] = {17, 32};
    final static byte  SET_RECORD_BIT_RATE_BYTE[] = {17, 113};
    final static byte  SET_REF_SOURCE_BYTE[] = {17, 38};
    final static byte  SET_TC_RECORD_OPTIONS_BYTE[] = {17, 125};
    final static byte  SET_THUMBNAIL_CONFIG_BYTE[] = {16, 2};
    final static byte  SET_TIME_BYTE[] = {16, 73};
    final static byte  SET_URS_FORMAT_BYTE[] = {17, 41};
    final static byte  SET_VIDEO_METADATA_BYTE[] = {17, 86};
    final static byte  SET_FREEZE_MODE_BYTE[] = {17, -113};
    final static byte  SET_OPTION_KEY_BYTE[] = {1, 8};
    final static byte  SET_VIDEO_METADATA_V2_BYTE[] = {17, -110};
    final static byte  SET_RECORD_NAME_TAG_BYTE[] = {17, -106};
    final static byte  SET_NAME_DROPPER_RECORD_OPTIONS_BYTE[] = {17, -95};
    final static byte  SET_SERIAL_PROTOCOL_BYTE[] = {17, -87};

    /**
     * Same encoding as the SET_ pairs: {17, 100} is 0x11 and 0x64, which gives 0x1164,
     * GET_AFD_INSERTION_INT.
     */
    final static byte  GET_AFD_INSERTION_BYTE[] = {17, 100};
    final static byte  GET_AFD_RECORD_OPTIONS_BYTE[] = {17, 126};
    final static byte  GET_ALARM_CONFIG_BYTE[] = {17, 27};
    final static byte  GET_AUDIO_CONFIG_BYTE[] = {17, 75};
    final static byte  GET_AUDIOINFO_BYTE[] = {17, 94};
    /**
     * -122 + 256 = 134 = 0x86, giving 0x1186, GET_AUDIO_PRESENCE_INT.
     */
    final static byte  GET_AUDIO_PRESENCE_BYTE[] = {17, -122};
    final static byte  GET_AUDIO_RECORD_OPTIONS_BYTE[] = {17, 114};
    final static byte  GET_AUDIO_SOURCES_BYTE[] = {17, 72};
    final static byte  GET_CARD_MODE_BYTE[] = {17, 106};
    final static byte  GET_CARD_OPTIONS_BYTE[] = {17, 83};
    final static byte  GET_CC_RECORD_OPTIONS_BYTE[] = {17, 120};
    final static byte  GET_CLIPINFO_BYTE[] = {17, 69};
    final static byte  GET_CLIPS_WITH_AUDIO_BYTE[] = {17, 97};
    final static byte  GET_CPU_STATUS_BYTE[] = {16, 39};
    final static byte  GET_CTRL_PORT_CONFIG_BYTE[] = {17, 78};
    final static byte  GET_DATE_BYTE[] = {16, 74};
    final static byte  GET_DEFAULT_CLIP_ID_BYTE[] = {17, 21};
    final static byte  GET_DOLBY_METADATA_RECORD_OPTIONS_BYTE[] = {17, 117};
    final static byte  GET_ETH_SPEED_BYTE[] = {16, 77};
    final static byte  GET_ETH_STATS_BYTE[] = {16, 43};
    final static byte  GET_ETH_STATUS_BYTE[] = {16, 41};
    final static byte  GET_FS_TIMING_BYTE[] = {17, 24};
    /**
     * {17, 67} is 0x1143 = 4419, which matches the decimal GET_GPI_STATUS_INT.
     */
    final static byte  GET_GPI_STATUS_BYTE[] = {17, 67};
    final static byte  GET_GPIO_CONFIG_BYTE[] = {16, 18};
    final static byte  GET_HOSTNAME_BYTE[] = {17, 64};
    final static byte  GET_HW_CONFIG_BYTE[] = {16, 80};
    final static byte  GET_INPUT_FORMAT_BYTE[] = {17, -124};
    final static byte  GET_INPUT_STATUS_BYTE[] = {17, 16};
    final static byte  GET_IP_CONFIG_BYTE[] = {16, 6};
    final static byte  GET_LOW_MEMORY_THRESHOLD_BYTE[] = {17, -127};
    final static byte  GET_MEDIA_QUERY_BYTE[] = {17, 48};
    final static byte  GET_METADATA_PRESENCE_BYTE[] = {17, -120};
    final static byte  GET_METERS_CONFIG_BYTE[] = {16, -96};
    final static byte  GET_MSB_OUTPUT_BYTE[] = {17, 45};
    final static byte  GET_NTP_CONFIG_BYTE[] = {16, 68};
    final static byte  GET_OUTPUT2_MODE_BYTE[] = {17, 18};
    final static byte  GET_OUTPUT_2_CONFIG_BYTE[] = {17, 88};
    final static byte  GET_OUTPUT_2_SOURCE_BYTE[] = {17, 103};
    final static byte  GET_PLAYBACK_MODE_BYTE[] = {17, 30};
    final static byte  GET_RECORD_BIT_RATE_BYTE[] = {17, 111};
    final static byte  GET_REF_SOURCE_BYTE[] = {17, 36};
    final static byte  GET_TC_RECORD_OPTIONS_BYTE[] = {17, 123};
    final static byte  GET_THUMBNAIL_CONFIG_BYTE[] = {16, 0};
    final static byte  GET_THUMBNAIL_HEADER_BYTE[] = {16, 3};
    final static byte  GET_TIME_BYTE[] = {16, 71};
    final static byte  GET_URS_FORMAT_BYTE[] = {17, 39};
    final static byte  GET_VIDEOINFO_BYTE[] = {17, 91};
    final static byte  GET_VIDEO_METADATA_BYTE[] = {17, 85};
    final static byte  GET_FREEZE_MODE_BYTE[] = {17, -115};
    final static byte  GET_CLIP_LIST_INFO_BYTE[] = {17, -118};
    final static byte  GET_VIDEO_METADATA_V2_BYTE[] = {17, -112};
    final static byte  GET_CLIP_MEDIA_QUERY_BYTE[] = {17, -104};
    final static byte  GET_RECORD_NAME_TAG_BYTE[] = {17, -108};
    final static byte  GET_NAME_DROPPER_RECORD_OPTIONS_BYTE[] = {17, -97};
    final static byte  GET_SERIAL_PROTOCOL_BYTE[] = {17, -89};

    /**
    * Maps labels to the names of the declared methods handling them.
    */
    final static String setDeclaredMethods[][] = {
        {CARD_IP_ADDR, "setIPAddress"},
        {DEFAULT_CLIP, "setDefaultClip"},
        {MEDIA_QUERY, "getMediaQuery"},
        {CLIP_QUERY, "getClipMediaQuery"},
        {MEDIA_AUDIO_QUERY, "refreshAudioList"},
        {RESET_IP_CONFIG, "setResetIPConfig"},
        {CPU_MSG, "refreshCPU"},
        {VIDEO_INFO_LABEL, "getVatInfo"},
        {AUDIO_INFO_LABEL, "getAatInfo"},
        {CLIP_LIST_INFO_LABEL, "getClipListInfo"},
        {OUTPUT_CONFIG, "setOutputConfig"},
        {"dAudOptionKeys" , "setAudioKey"},
        {FILLKEY_OPTION_KEY , "setFillKeyKey"},
        {RECORD_OPTION_KEY , "setRecordKey"},
        {_3D_OPTION_KEY , "set3DKey"},
        {USER_MODE, "setUserMode"},
        {FILENAME_LABEL, "setRecordNameTag"},
        {CLIP_LIST, "setClipListSelected"},
        {PROTOCOL_SELECTION, "updateProtocolSelection"},
    };

    /**
    * Maps labels to the names of the public methods handling them.
    */
    final static String setPublicMethods[][] = {
        {"avRefOrigin", "setRefSource"},
        {URS_TYPE, "setURS"},
        {HOSTNAME , "setHostName"},
        {ETH_SPEED_DUPLEX , "setEthSpeed"},
    };


    /**
     * Six ranges, the same count as MAX_TIMING_FORMAT_NUM; in each entry the third byte lies
     * between the first two, as in (9, 20, 10). The objects are created once when the interface is
     * initialized and shared by every reader.
     */
    final static MetaDataLineRangeDef DM_LINE_RANGE[] = {
        new MetaDataLineRangeDef((byte)12, (byte)19, (byte)12),
        new MetaDataLineRangeDef((byte)8, (byte)22, (byte)8),
        new MetaDataLineRangeDef((byte)9, (byte)20, (byte)10),
        new MetaDataLineRangeDef((byte)9, (byte)20, (byte)10),
        new MetaDataLineRangeDef((byte)9, (byte)20, (byte)10),
        new MetaDataLineRangeDef((byte)9, (byte)20, (byte)10)
    };

    /**
     * A single range instead of a per-entry array: from 1 to 9, with 1 as its third value.
     */
    final static MetaDataLineRangeDef DM_PACKETSDID_RANGE = new MetaDataLineRangeDef((byte)1, (byte)9, (byte)1);


    final static MetaDataLineRangeDef TC_LINE_RANGE[] = {
        new MetaDataLineRangeDef((byte)10, (byte)20, (byte)14),
        new MetaDataLineRangeDef((byte)7, (byte)22, (byte)19),
        new MetaDataLineRangeDef((byte)9, (byte)9, (byte)9),
        new MetaDataLineRangeDef((byte)9, (byte)9, (byte)9),
        new MetaDataLineRangeDef((byte)9, (byte)9, (byte)9),
        new MetaDataLineRangeDef((byte)9, (byte)9, (byte)9)
    };

    /**
     * Every AFD range ends at 19, and only the start and the third value differ between entries,
     * as in entry 1's (8, 19, 10).
     */
    final static MetaDataLineRangeDef AFD_LINE_RANGE[] = {
        new MetaDataLineRangeDef((byte)12, (byte)19, (byte)12),
        new MetaDataLineRangeDef((byte)8, (byte)19, (byte)10),
        new MetaDataLineRangeDef((byte)9, (byte)19, (byte)11),
        new MetaDataLineRangeDef((byte)9, (byte)19, (byte)11),
        new MetaDataLineRangeDef((byte)9, (byte)19, (byte)11),
        new MetaDataLineRangeDef((byte)9, (byte)19, (byte)11)
    };
}
