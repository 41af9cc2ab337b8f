package com.briberia.densite.card.HMP.service;
import com.briberia.densite.card.HMP.data.MetaDataLineRangeDef;
import com.briberia.densite.card.HMP.data.RootNode;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.card.HMP.internal.tools.ClipList;
import com.briberia.densite.card.HMP.internal.tools.ClipListManagerOwner;
import com.briberia.densite.card.HMP.internal.tools.PreloadManager;
import com.briberia.densite.core.services.MTDensiteCardService2;
import com.briberia.densite.coreconstants.ThumbnailKeys;
import com.briberia.densite.coreconstants.VideoResolution;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.ServiceAlarm2;
import com.briberia.icontrol.service.ServiceAlarmGroup;
import com.briberia.icontrol.service.cardcontrol.DensiteByteParser;
import com.briberia.module.api.GenericParamInterface;
import com.briberia.module.msb.MSBRelationCommand;
import com.briberia.module.msb.SDI_MSBAdapter;
import com.briberia.module.msb.api.MSBAdapterParent;
import com.briberia.module.msb.relation.MSBRelationInterface;
import com.briberia.module.msb.relation.MSBRelationListener;
import com.briberia.module.ralm.interfaces.RALMClassOwner;
import com.briberia.module.thumbnail.ThumbnailClass;
import com.briberia.module.thumbnail.interfaces.ThumbnailClassOwner;
import com.briberia.streaming.tools.MTRawDataProducer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Card service of the HMP DENSITE card. It builds the configuration commands of the card
 * (metadata, audio, GPI, frame timing, reference, ...) and sends them to the card.
 */
public class MTDensiteService_95 extends MTDensiteCardService2
                                                              implements HMP1801_0095Interface,
                                                                         MSBRelationInterface,
                                                                         MSBAdapterParent,
                                                                         MTRawDataProducer,
                                                                         RALMClassOwner,
                                                                         ThumbnailClassOwner,
                                                                         ClipListManagerOwner,
                                                                         PreloadManager.PreloadManagerOwner
{

    // a logger
    private static final Logger log = Logger.getLogger( MTDensiteService_95.class);

    /** the data waiting to be saved */
    private Map<String, Integer> dataToSave = new HashMap<>();

    private static final Pattern invalidFilenameCharacter = Pattern.compile("\\*|\\||\\\\|/|:|\"|<|>|\\?");

    /**
     * A matrix where GPI input rising edge triggers, and associated clip playout
     * for clip play type triggers are stored
     */
    private int[][] mGPIConfig = new int[6][2];

    /**
     * An array of 6 AFD line bytes. The purpose of this array is to send one single command
     * while allowing the user to change only one parameter.
     */
    private byte[] mAFDLineInsert = new byte[6];

    /**
     * An array of 19 bytes corresponding to the general video metadata. Every command
     * that modifies one of these parameters would modify only the byte associated,
     * but will send all the bytes in one single command (SET_VIDEO_METADATA_V2).
     */
    private byte[] mVideoMetadataBytes = new byte[19];

    /** the thumbnail class */
    private ThumbnailClass thClass = new ThumbnailClass( this);
    
    private SDI_MSBAdapter msbAdapter; 
    
    /**
     * Maps the GPI panel index to the card GPI command, per card mode
     */
    private int[][] GPI_PANEL_IDX_TO_DENSITE_IDX = {
                                                {4, 0, 1, 2, 3},
                                                };
    /** the preload manager */
    private PreloadManager preloadManager = new PreloadManager( this);

    /** the fields of the AFDLIM table */
    private int mAFDVidResSel = 0, mDMVidResSel = 0, mTCVidResSel = 0;
    
    /** the fields for the video source data */
    private int mOutFormat = -1;

    /** the fields for the ref table */
    private int refMode = -1;
    
	/** service version */
	private int mServiceVersion;
    private int mRefSource = -1;

    /** the ethernet speed */
    private int speed = -1;

    /** the bytes reflecting the frame timing and key offset values */
    private byte[][] mFrameTimingBytes = new byte[6][6];
    private byte[][] mKeyOffsetOutBytes = new byte[6][4];
    
    /**
     * A byte array at index i determines the source linked to audio channel i (-1 when disabled)
     */
    private byte[] mAudioSrcSelByte;
    
    /** a byte array at index i determines the record audio source for the i record channel */
    private byte[] mRecordAudioSrcByte = new byte[8];
    
    private int ursFormat_val = -1;
    
    /** the default Globals fields */
    private int mCardMode = -1, mAudioCapture = -1;


    /**
     * Sends the video metadata with byte 1 changed: its low bits replaced when bitSet is negative,
     * otherwise one bit inserted. The stored metadata bytes are left unchanged.
     */

    public void setMetadataInsertion( String key, Object value, int bitSet)
    {
        // Command
        byte[] msg_1 = new byte[21];
        msg_1[0] = (byte)SET_VIDEO_METADATA_V2_BYTE[0];
        msg_1[1] = (byte)SET_VIDEO_METADATA_V2_BYTE[1];

        // setting XXX LIM registers depending on command
        for (int i = 0; i < 19; i++)
        {
            msg_1[2 + i] = (byte)mVideoMetadataBytes[i];
        }

        // Last step: modify bitwise...
        if (bitSet < 0)
        {
            msg_1[3] = (byte) (msg_1[3] & 0xFC | ((Integer)value).intValue());
        }
        else
        {
            // Important: the private byte array must be UNCHANGED!
            msg_1[3] = (byte)DensiteByteParser.insertBitInByte(mVideoMetadataBytes[1], (Integer)value, bitSet);
        }

        //      Send data ...
        setCommand(0x1192, msg_1, key, false);
    }


    /**
     * Function used to set one single AFD (resolution selectable via the vid res combo below) byte per
     * commands. care should be taken to supply a byte array already filled with existing settings
     */
    public void setAFDLine( String key, String n, Object value)
    {

        // Command
        byte[] msg_1 = new byte[9];
        msg_1[0] = (byte)SET_VIDEO_METADATA_BYTE[0] ; // Set command

        msg_1[1] = (byte)SET_VIDEO_METADATA_BYTE[1];

        msg_1[2] = (byte)0;

        // setting XXX LIM registers depending on command
        for (int i = 0; i < 6; i++)
        {
            msg_1[3 + i] = (byte)mAFDLineInsert[i];
        }

        // Only the message is modified, not the private byte array (INDEX 3-> AFD LIM)
        msg_1[3 + mAFDVidResSel] = (byte)(((Integer)value).intValue() + AFD_LINE_RANGE[mAFDVidResSel].mMin);

        //      Send data ...
        setCommand(0x1156, msg_1, key, false);

    }


    /**
     * Sets the AFD line of the selected resolution and sends the video metadata
     */

    public void setAFDLine(String key, Object value)
    {

        mVideoMetadataBytes[2+mAFDVidResSel] = (byte) (((Integer)value).intValue() + AFD_LINE_RANGE[mAFDVidResSel].mMin);

        // Send data ...
        setVideoMetadata(key);
    }



    public void setDMLine(String key, Object value)
    {

        mVideoMetadataBytes[8+mDMVidResSel] = (byte) (((Integer)value).intValue() + DM_LINE_RANGE[mDMVidResSel].mMin);

        // Send data ...
        setVideoMetadata(key);
    }

    public void setDMPacketSDIDLine(String key, Object value)
    {

        mVideoMetadataBytes[14] = (byte) (((Integer)value).intValue() + DM_PACKETSDID_RANGE.mMin);

        // Send data ...
        setVideoMetadata(key);
    }
    

    public void setTCLine(String key, Object value)
    {
        if (mTCVidResSel < 2)
        {
            mVideoMetadataBytes[15+mTCVidResSel] = (byte) (((Integer)value).intValue() + TC_LINE_RANGE[mTCVidResSel].mMin);
        }
        else
        {
            mVideoMetadataBytes[17] = (byte) (((Integer)value).intValue() + TC_LINE_RANGE[mTCVidResSel].mMin);
        }
        // Send data ...
        setVideoMetadata(key);
    }


    public void setTCDuplicateLine(String key, Object value)
    {
        mVideoMetadataBytes[18] = (byte) ((Integer)value).intValue();

        // Send data ...
        setVideoMetadata(key);
    }


    /**
     * Function send only the video line metadata command to the card via sending it the whole
     * byte container.
     */
    public void setVideoMetadata(String key)
    {
        // Command
        byte[] msg_1 = new byte[21];
        msg_1[0] = (byte)SET_VIDEO_METADATA_V2_BYTE[0] ; // Set command
        msg_1[1] = (byte)SET_VIDEO_METADATA_V2_BYTE[1];

        // setting XXX LIM registers depending on command
        for (int i = 0; i < 19; i++)
        {
            msg_1[2 + i] = (byte)mVideoMetadataBytes[i];
        }
        //      Send data ...
        setCommand(0x1192, msg_1, key, false);
    }



    /**
     * Audio source selection of one channel
     */
    public void setChannel(String key, String n, Object value)
    {
        int par = (Integer)value;
        int chan = Integer.parseInt(key.split("-")[1]);


        // Command
        byte[] msg_1 = new byte[2 + mAudioSrcSelByte.length];
        msg_1[0] = (byte)SET_AUDIO_SOURCES_BYTE[0] ; // Set command
        msg_1[1] = (byte)SET_AUDIO_SOURCES_BYTE[1];

        for (int i = 0; i < mAudioSrcSelByte.length; i++)
        {
            msg_1[2 + i] = (byte)mAudioSrcSelByte[i];
        }
        // minus one!! Since combo box starts at index 1 (0 is for 'disabled'), the corresponding byte is decremented to preserve consistancy
        // with disabled / file source interpretation with card
        msg_1[chan+2] = (par == 0) ? (byte)0xFF : (byte)(par-1);

        //      Send data ...
        setCommand(0x114A, msg_1, key, false);
    }

    /**
     * Record audio source of one channel, sent along with the audio capture property
     */

    public void setFileChannel(String key, String n, Object value)
    {
        int par = (Integer)value;
        int chan = Integer.parseInt(key.split("-")[1]);


        // Command
        byte[] msg_1 = new byte[3+mRecordAudioSrcByte.length];
        msg_1[0] = (byte)SET_AUDIO_RECORD_OPTIONS_BYTE[0] ; // REC_AUDIO_SRC set command
        msg_1[1] = (byte)SET_AUDIO_RECORD_OPTIONS_BYTE[1];
        msg_1[2] = (byte)mAudioCapture;
        for (int i = 0; i < mRecordAudioSrcByte.length; i++)
        {
            msg_1[3 + i] = (byte)mRecordAudioSrcByte[i];
        }
        // minus one!! Since combo box starts at index 1 (0 is for 'disabled'), the corresponding byte is decremented to preserve consistancy
        // with standard 0 to 7 interpretation with card
        msg_1[3+chan] = (byte) (par-1);
        //      Send data ...
        setCommand(0x1174, msg_1, key, false);
    }


    /**
     * Record audio capture setting
     * @param key the parameter key
     * @param value new value
     */

    public void setRecordAudioCapture(String key, Object value)
    {
        int par = (Integer)value;
        // Command
        byte[] msg_1 = new byte[3+mRecordAudioSrcByte.length];
        msg_1[0] = (byte)SET_AUDIO_RECORD_OPTIONS_BYTE[0] ; // REC_AUDIO_SRC set command
        msg_1[1] = (byte)SET_AUDIO_RECORD_OPTIONS_BYTE[1];
        msg_1[2] = (byte)par;
        for (int i = 0; i < mRecordAudioSrcByte.length; i++)
        {
            msg_1[3 + i] = (byte)mRecordAudioSrcByte[i];
        }
        //      Send data ...
        setCommand(0x1174, msg_1, key, false);
    }


    /**
     * Default clip setting. This sets the default clip that starts automatically at startup
     */

    public void setDefaultClip(String n, Object value)
    {
        int clipIndex = 65535;
        byte[] msg_1;
        // "No default clip" keeps 65535, i.e. no clip of interest
        if (!(value.equals("No default clip")))
        {
            String clipID = (((String)value).split("\\]"))[0].split("\\[")[1];
            clipIndex = Integer.parseInt(clipID);
        }


        // Command
        msg_1 = new byte[4];
        msg_1[0] = (byte)SET_DEFAULT_CLIP_ID_BYTE[0] ; // Set command
        msg_1[1] = (byte)SET_DEFAULT_CLIP_ID_BYTE[1];
        msg_1[2] = (byte)(clipIndex >> 8);
        msg_1[3] = (byte)clipIndex;

        //      Send data ...
        setCommand(0x1117, msg_1, "dDefaultClip", false);
    }


    /**
     * Ethernet speed setting
     */

    public void setEthSpeed(String n, Object value)
    {
        // New speed value
        int newVal = DensiteByteParser.getNewIntVal(n, (Integer)value, speed, 0, 4);

        if (newVal == Integer.MAX_VALUE)
        {
            return;
        }

        // Command
        byte[] msg_1 = new byte[3];
        msg_1[0] = 0x10 ; // Set command
        msg_1[1] = 0x4F;
        msg_1[2] = (byte)newVal;

        //      Send data ...
        setCommand(0x104F, msg_1, "dEthSpeed", false);
    }

    /**
     * Sets the clip played by a GPI input
     * @param key the parameter key, ending with "-" and the GPI index
     */

    public void setGPIClip(String key, String n, Object value)
    {
        int index = Integer.parseInt(key.split("-")[1]);
        String clipID = (((String)value).split("\\]"))[0].split("\\[")[1];
        int clipIndex = Integer.parseInt(clipID);

        byte[] msg_1 = new byte[7];
        msg_1[0] = (byte)SET_GPIO_CONFIG_BYTE[0] ; // Set command
        msg_1[1] = (byte)SET_GPIO_CONFIG_BYTE[1];
        msg_1[2] = (byte)index;
        msg_1[3] = 0;
        msg_1[4] = (byte)mGPIConfig[index][0];
        msg_1[5] = (byte)(clipIndex >> 8);
        msg_1[6] = (byte)clipIndex;

        //      Send data ...
        setCommand(0x1014, msg_1, key, false);
    }

    
    public void setGPIPlayCMD(String key, String n, Object value)
    {
        int i = Integer.parseInt(key.split("-")[1]); 
        int gpiCMD = GPI_PANEL_IDX_TO_DENSITE_IDX[mCardMode][((Integer)value).intValue()];
        byte[] msg_1;
        if (gpiCMD != 0 && gpiCMD != 6)
        {
            msg_1 = new byte[5];
            msg_1[2] = (byte)i;
            msg_1[3] = (byte)0;
        }
        else // include the playlist clip id.
        {
            msg_1 = new byte[7];
            msg_1[2] = (byte)i;
            msg_1[3] = (byte)0;
            int listIdx = (mGPIConfig[i][1] != -1) ? mGPIConfig[i][1] : 0;
            msg_1[5] = (byte)(listIdx >> 8);
            msg_1[6] = (byte)listIdx;
        }

        msg_1[4] = (byte)gpiCMD;
        msg_1[0] = (byte)SET_GPIO_CONFIG_BYTE[0] ; // Set command
        msg_1[1] = (byte)SET_GPIO_CONFIG_BYTE[1];

        showMessage("0x1014 SET_GPI_IO_CONFIG (PLAY)", msg_1);

        //      Send data ...
        setCommand(0x1014, msg_1, key, false);
    }



    public void setGPIRecCMD(String key, String n, Object value)
    {
        int i = Integer.parseInt(key.split("-")[1]);
        int gpiCMD = GPI_PANEL_IDX_TO_DENSITE_IDX[mCardMode][((Integer)value).intValue()];

        byte[] msg_1 = new byte[6];
        msg_1[0] = (byte)SET_GPIO_CONFIG_BYTE[0];
        msg_1[1] = (byte)SET_GPIO_CONFIG_BYTE[1];
        msg_1[2] = (byte)i;
        msg_1[3] = (byte)0;
        msg_1[4] = (byte)gpiCMD;
        msg_1[5] = (byte)0;

        showMessage("0x1014 SET_GPI_IO_CONFIG (REC)", msg_1);

        //      Send data ...
        setCommand(0x1014, msg_1, key, false);
    }


    /**
     * Host name setting
     */

    public void setHostName(String n, Object value)
    {
        String str = (String)value;
        if (str == null)
        {
            return;
        }

        byte[] host = str.getBytes();

        // Command
        byte[] msg_1 = new byte[3 + host.length];
        msg_1[0] = (byte)SET_HOSTNAME_BYTE[0] ;
        msg_1[1] = (byte)SET_HOSTNAME_BYTE[1];

        for (int i = 0; i < host.length; i++)
        {
            msg_1[2 + i] = (byte)host[i];
        }
        // NULL termination byte
        msg_1[host.length + 2] = 0;

        //      Send data ...

        setCommand(0x1142, msg_1, "dHostName", false);
    }


    /**
     * Frame timing vertical setting, only sent in card mode 0
     */

    private void setFrameTimingVert(String key, String n, Object value)
    {
        if (mCardMode != 0)
        {
            return;
        }
        int fmt = mOutFormat;
        if (fmt < 0 || fmt >= 6)
        {
            return;
        }

        int newVal = ((Integer)value).intValue();

        // HMP format values, not those... (minus offset)
        newVal -= Math.abs(VERT_FRAMEDELAY_MINMAX[fmt][0]);

        // Command
        byte[] msg_1 = new byte[8];
        msg_1[0] = (byte)SET_FS_TIMING_BYTE[0] ;
        msg_1[1] = (byte)SET_FS_TIMING_BYTE[1];
        msg_1[2] = 0; // LUT index
        msg_1[3] = (byte)fmt;

        // Insert 2 bytes
        msg_1[4] = DensiteByteParser.set2BytesVal(newVal)[0];
        msg_1[5] = DensiteByteParser.set2BytesVal(newVal)[1];

        // Preserve other 2 bytes
        msg_1[6] = (byte)mFrameTimingBytes[fmt][4];
        msg_1[7] = (byte)mFrameTimingBytes[fmt][5];

        //      Send data ...
        setCommand(0x111A, msg_1, key, false);
    }


    /**
     * Frame timing horizontal setting, only sent in card mode 0
     */

    private void setFrameTimingHori(String key, String n, Object value)
    {
        if (mCardMode != 0)
        {
            return;
        }
        int fmt = mOutFormat;
        if (fmt < 0 || fmt >= 6)
        {
            return;
        }

        int newVal = (Integer)value;

        // Command
        byte[] msg_1 = new byte[8];
        msg_1[0] = (byte)SET_FS_TIMING_BYTE[0] ;
        msg_1[1] = (byte)SET_FS_TIMING_BYTE[1];
        msg_1[2] = 0; // LUT index
        msg_1[3] = (byte)fmt;

        // First enter preserve bytes
        msg_1[4] = (byte)mFrameTimingBytes[fmt][2];
        msg_1[5] = (byte)mFrameTimingBytes[fmt][3];

        // Then write 2 bytes
        msg_1[6] = DensiteByteParser.set2BytesVal(newVal)[0];
        msg_1[7] = DensiteByteParser.set2BytesVal(newVal)[1];

        //      Send data ...
        setCommand(0x111A, msg_1, key, false);
    }


    /**
     * Output key offset (horizontal) -> 4 bytes!
     */

    private void setKeyOffsetHori(String key, String n, Object value)
    {
        if (mCardMode != 0)
        {
            return;
        }

        int fmt = mOutFormat;
        if (fmt < 0 || fmt >= 6)
        {
            return;
        }

        int newVal = (Integer)value;

        // Command
        byte[] msg_1 = new byte[7];
        msg_1[0] = (byte)SET_OUTPUT_2_CONFIG_BYTE[0] ;
        msg_1[1] = (byte)SET_OUTPUT_2_CONFIG_BYTE[1];
        msg_1[2] = (byte)fmt;

        // First enter preserve 2 bytes
        msg_1[3] = (byte)mKeyOffsetOutBytes[fmt][0];
        msg_1[4] = (byte)mKeyOffsetOutBytes[fmt][1];

        // Then write 2 bytes
        msg_1[5] = DensiteByteParser.set2BytesVal(newVal)[0];
        msg_1[6] = DensiteByteParser.set2BytesVal(newVal)[1];

        //      Send data ...
        setCommand(0x115A, msg_1, key, false);
    }


    /**
     * ... vertical, See above
     */

    private void setKeyOffsetVert(String key, String n, Object value)
    {
        if (mCardMode != 0)
        {
            return;
        }

        int fmt = mOutFormat;
        if (fmt < 0 || fmt >= 6)
        {
            return;
        }

        int newVal = ((Integer)value).intValue();

        newVal -= Math.abs(VERT_KEYOFFSET_MINMAX[fmt][0]);

        // Command
        byte[] msg_1 = new byte[7];
        msg_1[0] = (byte)SET_OUTPUT_2_CONFIG_BYTE[0] ;
        msg_1[1] = (byte)SET_OUTPUT_2_CONFIG_BYTE[1];
        msg_1[2] = (byte)fmt;

        // Write first 2 bytes
        msg_1[3] = DensiteByteParser.set2BytesVal(newVal)[0];
        msg_1[4] = DensiteByteParser.set2BytesVal(newVal)[1];

        // Last 2 bytes preserved...
        msg_1[5] = (byte)mKeyOffsetOutBytes[fmt][2];
        msg_1[6] = (byte)mKeyOffsetOutBytes[fmt][3];

        //      Send data ...
        setCommand(0x115A, msg_1, key, false);
    }


    /**
     * setRecordNameTag: message sent to update the record name tag
     */
    private void setRecordNameTag(String n, Object value)
    {
        // Command
        byte[] msg_1 = new byte[35];  // Maximum 32 bytes for name + final 0
        msg_1[0] = (byte)SET_RECORD_NAME_TAG_BYTE[0] ; // Set command
        msg_1[1] = (byte)SET_RECORD_NAME_TAG_BYTE[1];

        // Make sure the String is not longer than the allowed number of bytes
        String str = (String)value;
        if ((str.getBytes()).length > 32)
        {
            return;
        }

        // Non-accepted filename characters
        Matcher itemMatcher = invalidFilenameCharacter.matcher(str);
        boolean matchFound = itemMatcher.find();
        if (matchFound)
        {
            return;
        }


        for (int i = 0; i < (str.getBytes()).length; i++)
        {
            msg_1[2 + i] = (byte)(str.getBytes())[i];
        }


        // Ending 0 must be added here to satisfy command syntax
        msg_1[(str.getBytes()).length + 2] = 0;



        //      Send data ...
        setCommand(0x1196, msg_1, "fnamelbl", false);
    }



    @Override
    public HashMap setMSBRelationCommand( MSBRelationCommand msbRelationCommand)
    {
		return msbAdapter.setMSBRelationCommand( msbRelationCommand);
    }


    public void setOutputConfig( String n, Object value)
    {
        byte[] data = new byte[] {0x11, 0x69, ((Integer)value).byteValue()} ;
        setCommand( 0x1169, data, "vOutputConfig", true);
    }
    
    /**
     * refMode, setting Local or External
     */

    public void setRefMode(String n, Object value)
    {
        int newRef =  DensiteByteParser.getNewIntVal(n, (Integer)value, refMode, 0, 1);
        if (newRef == Integer.MAX_VALUE)
        {
            return;
        }

        // Command
        byte[] msg_1 = new byte[3];
        msg_1[0] = 0x11; // Set command prefix
        msg_1[1] = 0x2C;
        msg_1[2] = (byte)newRef;

        //      Send data ...
        setCommand(0x112c, msg_1, "avRefOrigin", false);
    }


    /**
     * refSource, setting Black / Color bar
     */

    public void setRefSource(String n, Object value)
    {
        int newRef =  DensiteByteParser.getNewIntVal(n, (Integer)value, mRefSource, 0, 3);
        if (newRef == Integer.MAX_VALUE)
        {
            return;
        }

        // Command
        byte[] msg_1 = new byte[3];
        msg_1[0] = 0x11; // Set command prefix
        msg_1[1] = 0x26;
        msg_1[2] = (byte)newRef;

        //      Send data ...
        setCommand(0x1126, msg_1, "avRefOrigin", false);
    }


    /**
     * Function called by the GUI to set the MSBInterface object.
     */
    public void setRelationListener(MSBRelationListener rtl)
    {
    	msbAdapter.setRelationListener( rtl);
    }


    /**
     * setSPGKey
     */
    public void setSPGKey(String key, Object value)
    {
        String txtNum = (String)value;

        // Only a key of 8 hexadecimal digits is sent
        if (txtNum.length() != 8)
        {
            return;
        }

        byte[] msg = new byte[7];
        msg[0] = 0x1;
        msg[1] = 0x8;
        msg[2] = 0x0;

        for (int i = 0; i < 4; i++)
        {
            int val = Integer.decode("0x"+txtNum.substring(i*2, (i*2)+2)).intValue();
            msg[3+i] = (byte)val;
        }

        //      Send data ...
        setCommand(0x108, msg, key, false);
    }


    /**
     * setURS
     * This function is called by the GUI to set universal reference signal (URS) format
     */
    public void setURS(String n, Object value)
    {
        int newVal = DensiteByteParser.getNewIntVal(n, (Integer)value, ursFormat_val, 0, 2);

        if (newVal == Integer.MAX_VALUE)
        {
            return;
        }

        // Command
        byte[] msg_1 = new byte[3];
        msg_1[0] = 0x11;
        msg_1[1] = 0x29;
        msg_1[2] = (byte)newVal;

        //      Send data ...
        setCommand(0x1129, msg_1, "dUrsType", false);
    }

    /**
     * Class NodeCompaparator to compare instance of RootNode
     */
    private class NodeComparator implements Comparator<RootNode>
    {
        public int compare( RootNode p1, RootNode p2)
        {
            return p1.mName.compareTo(p2.mName);
        }
    }


    /**
     * Convert a vector of bytes representing a property file into a property instance.
     * Every 0 byte is replaced by a line feed.
     * @param byteVector List of bytes from the card
     * @return the new property
     */
    private Properties convertByteVectorToProperties( List<Byte> byteVector) throws IOException
    {
        byte[] infoByte = new byte[byteVector.size()];
        for (int i=0; i < byteVector.size(); i++)
        {
            infoByte[i] = byteVector.get(i).byteValue();
            if (infoByte[i] == 0)
            {
                infoByte[i] = '\n';
            }
        }
        ByteArrayInputStream clipByteStream = new ByteArrayInputStream( infoByte);
        Properties prop = new Properties();
        prop.load( clipByteStream);
        return prop;
    }
    
    
    /**
     * Agent method to allow a class to access changeParameterInfo
     * @param map
     * @param name
     * @param removeOther
     * @param providerName
     */
    public void changeParameterI( Map map, String name, boolean removeOther, String providerName)
    {
        changeParameterInfo( map, name, removeOther, providerName);
    }
    
    /**
     * Agent method for subclasses
     * @param serviceAlarm
     * @param value
     * @param timeStamp
     */
    public void dispatchServiceAlarm( ServiceAlarm2 serviceAlarm, int value, long timeStamp)
    {
    	dispatchAlarm( serviceAlarm, value, timeStamp);
    }

    public void dispatchServiceAlarm( ServiceAlarm2 serviceAlarm, String value, long timeStamp)
    {
    	dispatchAlarm( serviceAlarm, value, timeStamp);
    }

    public Map<String, ServiceAlarmGroup> getParameters()
    {
    	return parameters;
    }

    public void notifyParameters( Map map)
    {
    	synchronized( ServiceStateTable)
    	{
    		ServiceStateTable.putAll( map);
    	}
    	notifyProxy();
    }

    public void setCardCommand( GenericParamInterface source, int opCode, byte[] data, String option, boolean removeOption)
    {
    	setCommand( opCode, data, option, removeOption);
    }
    
    /**
     * saveRALMData - receives the agent data to save once all the data is ready.
     * Agent method for RALMClass.
     * @param source is the agent requesting the change.
     * @param map is the map of data to save.
     */
    public void saveRALMData( GenericParamInterface source, Map map)
    {
        if (allDataReady)
        {
            dataToSave.putAll(map);
            saveData();
        }
    }

    /**
     * Sends an alarm configuration command, converted to the old format for service versions below 400
     */
    public void setRALMCommand( GenericParamInterface source, byte[] data, String key)
    {
        byte[] localData = getRALMCommandCurrentVersion( data);
        byte[] msg = new byte[2 + localData.length];
        msg[0] = 0x10;
        msg[1] = (byte)0xA2;
        System.arraycopy( localData, 0, msg, 2, localData.length);
        setCommand( 0x10A2, msg, key, false);
    }

    private byte[] getRALMCommandCurrentVersion( byte[] data)
    {
        return mServiceVersion >= 400 ? data : convertAlmConfigData( data);
    }

    public void setStartAudioDynamicALM( GenericParamInterface source, byte[] data, String key)
    {
    }

    /**
     * Converts the alarm configuration to the old 2 bytes format: one bit per enabled channel
     * of the 4 first entries, followed by the fifth byte
     */
    private byte[] convertAlmConfigData( byte[] toConvert)
    {
        byte[] tmpData = new byte[2];
        for (int i = 0; i < 4; i++)
        {
            if ((toConvert[i] & 0x80) != 0)
            {
                int channel = toConvert[i] & 0xF;
                tmpData[0] |= 1 << channel;
            }
        }
        tmpData[1] = toConvert[4];
        return tmpData;
    }

    /**
     * Requests the JPEG header of the thumbnail source currently selected
     */
    public void getJPEGHeader( GenericParamInterface source, int sid)
    {
        byte[] thByte = thClass.getThumbnailConfigBytes();
        byte src = 0;
        if (thByte != null)
        {
            src = thByte[4];
            byte[] msg = new byte[3];
            msg[0] = 0x10;
            msg[1] = 0x03;
            msg[2] = src;
            setCommand( 0x1003, msg, "GET_HEADER", false);
            return;
        }
        log.warn("getJPEGHeader - requesting JPEGHeader before knowing which source is selected, command 0x1003 not sent.");
    }

    public void saveThumbnailData( GenericParamInterface source, Map map)
    {
        if (allDataReady)
        {
            dataToSave.putAll(map);
            saveData();
        }
    }

    public void setThumbnailCommand( GenericParamInterface source, byte[] data, String key)
    {
        byte[] msg = new byte[data.length + 2];
        msg[0] = 0x10;
        msg[1] = 0x02;
        System.arraycopy( data, 0, msg, 2, data.length);
        setCommand( 0x1002, msg, key, false);
    }

    public Object setGenericParam( GenericParamInterface source, Object key, Object val, Map map)
    {
        return null;
    }

    public Object getGenericParam( GenericParamInterface source, Object key)
    {
        return null;
    }

    public void setPreloadConfig( String n, Object value)
    {
        if (value instanceof int[])
        {
            preloadManager.setPreloadIndex( (int[])value);
        }
    }

    public void updatePreloadConfig( int[] preloadClipListIndex)
    {
        log.debug("updatePreloadConfig - Updating preloadConfig");
        synchronized( ServiceStateTable)
        {
            ServiceStateTable.put( "dPreloadConfig", new MTParameter( preloadClipListIndex, 1));
        }
        notifyProxy();
    }

    protected Class<?>[] getSpecificCodebaseClasses()
    {
        return new Class[] { HMP1801_0095Interface.class, ThumbnailKeys.class, MetaDataLineRangeDef.class, VideoResolution.class, ClipList.class};
    }
}
