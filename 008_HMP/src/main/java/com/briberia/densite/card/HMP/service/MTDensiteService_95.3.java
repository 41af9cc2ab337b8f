package com.briberia.densite.card.HMP.service;
import com.briberia.densite.card.HMP.data.RootNode;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.card.HMP.internal.tools.ClipListManagerOwner;
import com.briberia.densite.card.HMP.internal.tools.PreloadManager;
import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.densite.core.services.MTDensiteCardService2;
import com.briberia.densite.coreconstants.VideoResolution;
import com.briberia.icontrol.service.LEX;
import com.briberia.icontrol.service.MTChoice;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTSliderInfo;
import com.briberia.icontrol.service.MTStatusInfo;
import com.briberia.icontrol.service.alarm.StatusLogAlarm;
import com.briberia.icontrol.service.cardcontrol.ServiceConstants;
import com.briberia.module.msb.SDI_MSBAdapter;
import com.briberia.module.msb.api.MSBAdapterParent;
import com.briberia.module.msb.relation.MSBRelationInterface;
import com.briberia.module.ralm.RALMClass;
import com.briberia.module.ralm.interfaces.RALMClassOwner;
import com.briberia.module.thumbnail.interfaces.ThumbnailClassOwner;
import com.briberia.streaming.tools.MTRawDataProducer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Service code for the HMP.
 */
public class MTDensiteService_95
        extends MTDensiteCardService2
        implements HMP1801_0095Interface, MSBRelationInterface, MSBAdapterParent, MTRawDataProducer
        , RALMClassOwner, ThumbnailClassOwner, ClipListManagerOwner, PreloadManager.PreloadManagerOwner
{
    private static final Logger log = Logger.getLogger(MTDensiteService_95.class);

    private List<Byte>        mAudioInfoBytes = null;
    private int               mAudioInfoSequence;

    private int mOutput2Source = -1;

    private Map<Integer, RootNode> mRootNodes = new HashMap<Integer, RootNode>(); // <uid, RootNode>

    private int fillkeyOption = -1;
    private boolean isModeChanging = false;
    private int[][] mGPIConfig = new int[6][2];

    private boolean isLoaded;

    private boolean isMySlot = true;

    private StatusLogAlarm logID_outputFormat;
    private MTStatusInfo mOutputFormatInfo;

    private byte[] mAFDLineInsert = new byte[6];
    private byte[] mDMLineInsert = new byte[6];

    private byte[] mTCLineInsert = new byte[6];

    private List<Byte> mVideoAudioInfoBytes = null;
    private int          mVideoAudioInfoSequence;
    private List<Byte> mMediaQueryBytes = null;
    private RALMClass ralmClass = new RALMClass( this );

    private SDI_MSBAdapter msbAdapter;

    private int mAFDVidResSel = 0;
    private int mDMVidResSel = 0;
    private int mTCVidResSel = 0;

    private Timer modeTimer;

    private boolean noLock;

    private int mOutFormat_playmode = -1;
    private int mOutFormat = -1;
    private int mRefMismatch = -1;

    private int       mServiceVersion;

    private List<Byte> mVideoInfoBytes = null;
    private int          mVideoInfoSequence;
    private int           mCardMode  = -1; // Initally set to invalid value to make sure the mode is propagated
    private int           mInputFormat  = -1; // Initally set to invalid value to make sure the input is propagated

    private Map<Integer, Properties> mVideoInformationMap = new HashMap<Integer, Properties>(); // <videoUid, videoPropertiesObject>
    private Map<Integer, Properties> mAudioInformationMap = new HashMap<Integer, Properties>(); // <audioUid, audioPropertiesObject>

    private NumberFormat m4Digitformat = new DecimalFormat( "0000" );
    private MTParameter mTCDuplicateInfo;
    private int[] keyVertDelay = new int[ 6 ];
    private int[] keyHorizDelay = new int[ 6 ];

    private int internalRefUsed = -1;

    private void updateKeyTimingINFO( Map<String, MTParameter> exMap )
    {
        if ( mOutFormat == -1 )
        {
            // Don't modify the limits if we don't know the format
            return;
        }

        MTParameter p = (MTParameter) parameters.get( "vVKeyTiming_INFO" );
        if ( p != null && p.getValue() != null )
        {
            MTSliderInfo slInfo = (MTSliderInfo) p.getValue();
            slInfo.min = VERT_KEYOFFSET_MINMAX[ mOutFormat ][ 0 ];
            slInfo.max = VERT_KEYOFFSET_MINMAX[ mOutFormat ][ 1 ];

            exMap.put( "vVKeyTiming_INFO", p );
        }

        p = (MTParameter) parameters.get( "vHKeyTiming_INFO" );
        if ( p != null && p.getValue() != null )
        {
            MTSliderInfo slInfo = (MTSliderInfo) p.getValue();
            slInfo.min = HORI_KEYOFFSET_MINMAX[ mOutFormat ][ 0 ];
            slInfo.max = HORI_KEYOFFSET_MINMAX[ mOutFormat ][ 1 ];

            exMap.put( "vHKeyTiming_INFO", p );
        }
    }

    private void updateKeyTimingVal( Map<String, MTParameter> exMap )
    {
        if ( mOutFormat == -1 )
        {
            // Don't modify the values if we don't know the format
            return;
        }

        // Check if we have the key timing
        if ( keyVertDelay[ mOutFormat ] == -1 || keyHorizDelay[ mOutFormat ] == - 1 )
        {
            return;
        }

        exMap.put( "vVKeyTiming", new MTParameter( new Integer( keyVertDelay[ mOutFormat ] ), 1, true, 1  ) );
        exMap.put( "vHKeyTiming", new MTParameter( new Integer( keyHorizDelay[ mOutFormat ] ), 1, true, 1  ) );
    }

    /**
     * Accumulate a chunk of the video property list bytes
     */
    private boolean _115C(
            byte[] payload
            , Map<String, MTParameter> exMap
    )
    {
        mVideoInfoSequence = ( (payload[ 0 ] & 0xFF) << 8 ) | (payload[ 1 ] & 0xFF);
        if ( mVideoInfoBytes == null )
        {
            mVideoInfoBytes =  new Vector<Byte>();
        }

        for ( int i = 2; i < payload.length ; i++ )
        {
            mVideoInfoBytes.add( new Byte( payload[ i ] ) );
        }

        return ( false );
    }


    /**
     * Store the received video information into a Properties object
     */
    @SuppressWarnings( { "unchecked" } )
    private boolean _115D(
            byte[] payload
            , Map<String, MTParameter> exMap
    )
    {
        int numberOfMsgs = ( (payload[ 0 ] & 0xFF) << 8 ) | (payload[ 1 ] & 0xFF);
        boolean status = (mVideoInfoSequence + 1 == numberOfMsgs);
        if ( status )
        {
            try
            {
                Properties videoProp = convertByteVectorToProperties( mVideoInfoBytes );

                // Add in to the map, with uid as key
                String strUid = (String) videoProp.getProperty( "VIDEO_ID" );
                Integer uid = Integer.valueOf( strUid );
                mVideoInformationMap.put( uid, videoProp );
                exMap.put( "dVatInf", new MTParameter( mVideoInformationMap, 12, true, 1 ) );
                mVideoInfoBytes.clear();
            }

            catch ( Exception e )
            {
                // Print an error and continue, not critical
                log.error( "_1147 - Error loading properties for video", e );
            }

            mVideoInfoBytes.clear();
        }

        return status;
    }

    /**
     * Accumulate a chunk of the audio property list bytes
     */
    private boolean _115F(
            byte[] payload
            , Map<String, MTParameter> exMap
    )
    {
        mAudioInfoSequence = ( (payload[ 0 ] & 0xFF) << 8 ) | (payload[ 1 ] & 0xFF);
        if ( mAudioInfoBytes == null )
        {
            mAudioInfoBytes =  new Vector<Byte>();
        }

        for ( int i = 2; i < payload.length ; i++ )
        {
            mAudioInfoBytes.add( new Byte( payload[ i ] ) );
        }

        return ( false );
    }

    /**
     * Store the received audio information into a Properties object
     */
    @SuppressWarnings( { "unchecked" } )
    private boolean _1160(
            byte[] payload
            , Map<String, MTParameter> exMap
    )
    {
        int numberOfMsgs = ( (payload[ 0 ] & 0xFF) << 8 ) | (payload[ 1 ] & 0xFF);
        boolean status = (mAudioInfoSequence + 1 == numberOfMsgs);
        if ( status )
        {
            try
            {
                Properties audioProp = convertByteVectorToProperties( mAudioInfoBytes );

                // Add in to the map, with uid as key
                String strAudioUid = (String) audioProp.getProperty( "AUDIO_ID" );
                Integer uid = Integer.valueOf( strAudioUid );
                mAudioInformationMap.put( uid, audioProp );
                exMap.put( "dAatInf", new MTParameter( mAudioInformationMap, 12, true, 1 ) );
            }

            catch ( Exception e )
            {
                // Print an error and continue, not critical
                log.error( "_1147 - Error loading properties for audio", e );
            }

            mAudioInfoBytes.clear();
        }

        return status;
    }

    /**
     * Accumulate a chunk of the clip info bytes
     */
    private boolean _1162(
            byte[] payload
            , Map<String, MTParameter> exMap
    )
    {
        mVideoAudioInfoSequence = ( (payload[ 0 ] & 0xFF) << 8 ) | (payload[ 1 ] & 0xFF);
        if ( mVideoAudioInfoBytes == null )
        {
            mVideoAudioInfoBytes =  new Vector<Byte>();
        }

        for ( int i = 2; i < payload.length ; i++ )
        {
            mVideoAudioInfoBytes.add( new Byte( payload[ i ] ) );
        }

        return ( false );
    }


    @SuppressWarnings( { "unchecked" } )
    private boolean _1163(
            byte[] payload
            , Map<String, MTParameter> exMap
    )
    {
        int numberOfMsgs = ( (payload[ 0 ] & 0xFF) << 8 ) | (payload[ 1 ] & 0xFF);
        boolean status = (mVideoAudioInfoSequence + 1 == numberOfMsgs);
        if ( status )
        {
            if ( mVideoAudioInfoBytes != null )
            {
                ArrayList<Integer> mediaInfoArray = new ArrayList<Integer>( mVideoAudioInfoBytes.size() / 2 );
                // Each uid is two bytes, high byte first
                for ( int i=0; i + 1 < mVideoAudioInfoBytes.size(); i++ )
                {
                    int uid = ( mVideoAudioInfoBytes.get( i ).intValue() & 0xFF ) << 8 |
                            ( mVideoAudioInfoBytes.get( ++i ).intValue() & 0xFF ) << 0;

                    mediaInfoArray.add( new Integer( uid ) );
                }

                exMap.put( "dMediaAudioQuery", new MTParameter( mediaInfoArray, 1, true, 1 ) );
            }
        }

        return status;
    }


    private boolean _1165( byte[] payload, Map<String, MTParameter> exMap )
    {
        exMap.put( "vAfdInsertion", new MTParameter( new Integer( payload[ 0 ] ), 1, true, 1 ) );

        return true;
    }

    /**
     * Propagate the correct output2 source
     */
    private boolean _1168(
            byte[] payload
            , Map<String, MTParameter> exMap
    )
    {
        if ( mOutput2Source != (payload[ 0 ] & 1) )
        {
            mOutput2Source = payload[ 0 ] & 1;
            exMap.put( "vOutputConfig", new MTParameter( new Integer( mOutput2Source ), 1, true, 1 ) );
        }

        return true;
    }

    private boolean _116B(byte[] message, Map<String, MTParameter> exMap )
    {
        List<MTDensiteCommand> cmds = null;

        if ( modeTimer != null )
        {
            modeTimer.cancel();
        }

        int curMode = ( message[ 0 ] & 1 );
        log.info( "_116B - Card mode set to : " + curMode );

        mCardMode = curMode;
        exMap.put( "cardMode", new MTParameter( new Integer( mCardMode ), 1, true, 1 ) );

        // Update active format based on the current mode the HMP is sitting in
        if ( mCardMode == 0 )
        {
            // Play mode, use playmode output
            mOutFormat = mOutFormat_playmode;
        }

        else
            {
            // Record mode, use input format
            mOutFormat = mInputFormat;
        }

        if ( mOutFormat != -1 )
        {
            exMap.put( "vOutFormat", ServiceConstants.IntegerParams[mOutFormat] );

            // Log a status which has the information we just sent out
            dispatchAlarm( logID_outputFormat, mOutputFormatInfo.status[ mOutFormat ].message );
        }

        switch ( mCardMode )
        {
            case 0:
            {
                // Init play mode
                cmds = getPlaybackInitializationCommands();
            }

            break;

            case 1:
            {
                // Init record mode
                cmds = getRecordInitializationCommands();
            }

            break;

            default:
            {
                log.error( "_116B - Unknown card mode " + mCardMode );
                return( false );
            }
        }

        if ( cmds != null )
        {
            cmds.addAll( getCommonInitializationCommands() );

            for ( int i = 0; i < cmds.size() ; i++ )
            {
                MTDensiteCommand cmd = cmds.get( i );
                setCommand( cmd, cmd.toString() );
            }
        }

        isModeChanging = false;

        updateDashboardIcons( exMap );

        return ( true );
    }

    private void updateDashboardIcons( Map<String, MTParameter> exMap )
    {
        // Set the dashboard parameters accordingly.
        MTParameter p = (MTParameter) parameters.get( "lowmem_INFO" );
        p.setEnabled( mCardMode == 1 );
        exMap.put( "lowmem_INFO", p );

        // We need to disable the input icon is the card is playing back video
        p = (MTParameter) parameters.get( "inputFormat_INFO" );
        p.setEnabled( mCardMode == 1 );
        exMap.put( "inputFormat_INFO", p );

        // Opposite of input icon
        p = (MTParameter) parameters.get( "avRefPres_INFO" );
        p.setEnabled( mCardMode == 0 );
        exMap.put( "avRefPres_INFO", p );

        // Opposite of input icon
        p = (MTParameter) parameters.get( "vRefMismatch_INFO" );
        p.setEnabled( mCardMode == 0 );
        exMap.put( "vRefMismatch_INFO", p );

        // Opposite of input icon
        p = (MTParameter) parameters.get( "vOutFormat_INFO" );
        p.setEnabled( mCardMode == 0 );
        exMap.put( "vOutFormat_INFO", p );
    }

    // Firmware below version 400 sends an extra leading byte, which is stripped here
    private boolean _10A3( final byte[] payload )
    {
        if ( mServiceVersion < 400 )
        {
            byte[] tmpData = new byte[ payload.length - 1 ];
            System.arraycopy( payload, 1, tmpData, 0, tmpData.length );
            ralmClass.almData( tmpData );
        }

        else
        {
            ralmClass.almData( payload );
        }

        return ( false );
    }

    private void updateGPIRootNode( final int idx, Map<String, MTParameter> exMap )
    {
        if ( mGPIConfig[ idx ][ 0 ] == -1 && mMediaQueryBytes != null )
        {
            return;
        }

        MTParameter p = (MTParameter)parameters.get( "gpiClip-" + idx + "_INFO" );
        if ( mGPIConfig[ idx ][ 0 ] == 0 || mGPIConfig[ idx ][ 0 ] == 6 )
        {
            // Enable the choices
            MTChoiceInfo info = (MTChoiceInfo)p.getValue();
            info.isActive = true;
            p.setEnabled( true );

            // Update the label now
            info.choices = new MTChoice[ mRootNodes.size() ];
            Iterator<Integer> it = mRootNodes.keySet().iterator();
            int idxChoice = 0;
            while ( it.hasNext() )
            {
                RootNode clip = mRootNodes.get( it.next() );
                info.choices[ idxChoice ] = new MTChoice( '[' + m4Digitformat.format( clip.mID ) + "]" + clip.mName
                        , null, true
                );
                idxChoice++;
            }
        }

        else
        {
            // Parameter is to empty
            MTChoiceInfo info = (MTChoiceInfo)p.getValue();
            info.isActive = false;
            p.setEnabled( false );
            info.choices = new MTChoice[ 1 ];
            info.choices[ 0 ] = new MTChoice( "", null, true );
        }

        exMap.put( "gpiClip-" + idx + "_INFO", p );
    }

    private void checkMSBStatus()
    {
        msbAdapter.signalStatusChanged( mRefMismatch == 1 || noLock );
    }

    private void checkTimingsEnable( Map<String, MTParameter> exMap )
    {
        if ( internalRefUsed == -1 || fillkeyOption == -1 )
        {
            // Don't enable or disable, we need both information
            return;
        }

        if ( !isServiceInitialized() )
        {
            // Only call if we are initialized
            return;
        }


        // Check for internal ref
        boolean enable = internalRefUsed == 0;
        changeParameterInfo( exMap, "vVOutTiming0_INFO", enable, null );
        changeParameterInfo( exMap, "vHOutTiming0_INFO", enable, null );

        enable = ( internalRefUsed == 0 && fillkeyOption == 1 );
        changeParameterInfo( exMap, "vVKeyTiming_INFO", enable, null );
        changeParameterInfo( exMap, "vHKeyTiming_INFO", enable, null );
    }

        // Find clip list structure with the right Id number

    private RootNode findClipList( final int clipID )
    {
        return mRootNodes.get( new Integer( clipID ) );
    }

    /**
     * Ask the card for specific audio information
     */
    private void getAatInfo( String type, Object val )
    {
        // Query specific audio information only from service version 300 on
        if (mServiceVersion >= 300)
        {
            mAudioInfoBytes = null;

            int audioUid = ((Integer) val).intValue();
            byte[] msg = new byte[ 4 ];
            msg[ 0 ] = (byte) 0x11;
            msg[ 1 ] = (byte) 0X5E;
            msg[ 2 ] = (byte) ( audioUid >> 8 );
            msg[ 3 ] = (byte) audioUid;
            setCommand( 4446, msg, "dAatInf", true );
        }
    }

    private int getChecksum( final byte[] msg )
    {
        int x;

        // 2's complement checksum
        x = 0;
        for ( int i = 4 ; i < 15 ; i++ )
                {
                    x += msg[ i ];
        }

        x ^= 0xFFFFffff;
        x += 1;
        return ( x );
    }

    private boolean getControlSlot( byte[] payload, Map<String, MTParameter> exMap )
    {
        isMySlot = payload[ 0 ] == data.slot;
        exMap.put( "dTakeStreamCtrlSlot", new MTParameter( new Integer( payload[ 0 ] ), 1, true, 1 ) );
        exMap.put( "dTakeStreamCtrl", new MTParameter( new Integer( isMySlot ? 1 : 0 ), 1, true, 1 ) );
        return ( true );
    }

    private Object getLoad_V( Object item )
    {
        Integer val;

        if ( isLoaded )
                {
            val = new Integer( 1 );
        }

        else
                {
            val = new Integer( 0 );
        }

        return ( new MTParameter( val, 1, true, 2 ) );
    }

    /**
     * Builds the metadata insertion parameters
     */
    private void getMetaDataInfos( Map<String, MTParameter> paramHash )
    {
        // Shared off/on choices ( not a parameter type, re-used )
        final MTChoice[] onOffChoice =
                {
                        new MTChoice(LEX.GenericKeys[19], null, true)
                        , new MTChoice( LEX.GenericKeys[ 18 ], null, true )
        };

        MTChoiceInfo chInf = new MTChoiceInfo();

        ///// AFD META DATA /////
        /**
         *  Determines whether data is inserted and in what fashion
         *  Radio buttons representing the states to use
         */
        chInf.name = "Insertion";

        // Service versions below 400 use the off/on choices, later ones add a fixed and an auto mode
        if ( mServiceVersion < 400 )
        {
            chInf.choices = onOffChoice;
        }

        else
            {
            chInf.choices = new MTChoice[3];
            chInf.choices[0] = new MTChoice(LEX.GenericKeys[19], null, true);
            chInf.choices[1] = new MTChoice("Fixed", null, true);
            chInf.choices[2] = new MTChoice("Auto", null, true);
        }


        MTParameter param = new MTParameter( chInf, 22, true, 2 );
        paramHash.put( "vAfdInsertion_INFO", param );

        // Resolution choice
        chInf = new MTChoiceInfo();
        chInf.name = "Line Insert";
        chInf.choices = new MTChoice[ 6 ];

        for ( int i = 0; i < 6 ; i++ )
                {
            chInf.choices[ i ] = new MTChoice( VideoResolution.VIDEO_RESOLUTION_NAME[ i ], "" + i, true );
        }

        param = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "AFDVideoFormat_INFO", param );

        // Initialize from default value
        mAFDVidResSel = setMetaDataVideoRes( new Integer( 0 ), AFD_LINE_RANGE, "AFDVideoFormat", "afdLine-", mAFDLineInsert );
        paramHash.put( "AFDVideoFormat", new MTParameter( new Integer( mAFDVidResSel ), 1, true, 1 ) );

        ///// DM metadata /////
        chInf = new MTChoiceInfo();

        chInf.name = "Insertion";

        chInf.choices = onOffChoice;

        param = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "dmInsert_INFO", param );

        // Resolution choice
        chInf = new MTChoiceInfo();

        chInf.name = "Line Insert";

        chInf.choices = new MTChoice[ 6 ];
        for ( int i = 0; i < 6 ; i++ )
                {
            chInf.choices[ i ] = new MTChoice( VideoResolution.VIDEO_RESOLUTION_NAME[ i ], "" + i, true );
        }

        param = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "DMVideoFormat_INFO", param );

        // Initialize from default value
        mDMVidResSel = setMetaDataVideoRes( new Integer( 0 ), DM_LINE_RANGE, "DMVideoFormat", "dmLine-", mDMLineInsert );
        paramHash.put( "DMVideoFormat", new MTParameter( new Integer( mDMVidResSel ), 1, true, 1 ) );

        // Initialize Packet SDID choice.
        int idx = 0;
        chInf = new MTChoiceInfo();

        chInf.name = "Packet SDID";
        chInf.choices = new MTChoice[ DM_PACKETSDID_RANGE.mMax - DM_PACKETSDID_RANGE.mMin + 1 ];

        for ( int i = DM_PACKETSDID_RANGE.mMin ; i <= DM_PACKETSDID_RANGE.mMax ; i++ )
                {
            chInf.choices[ idx ] = new MTChoice( new Integer( i ).toString(), null, true );
            idx++;
        }

        paramHash.put( "dmPacketsdid_INFO", new MTParameter( chInf, 22, true, 2 ) );
        paramHash.put( "dmPacketsdid", new MTParameter( new Integer( DM_PACKETSDID_RANGE.mDefault ), 1, true, 2 ) );

        ///// Time code metadata /////
        chInf = new MTChoiceInfo();

        chInf.name = "Insertion";

        chInf.choices = onOffChoice;

        param = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "tcInsert_INFO", param );

        // Duplicate definition (SD Only)
        chInf = new MTChoiceInfo();

        chInf.name = "Duplicate (SD Only)";

        chInf.choices = onOffChoice;

        mTCDuplicateInfo = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "tcDuplicate_INFO", mTCDuplicateInfo );

        // Resolution choice
        chInf = new MTChoiceInfo();

        chInf.name = "Line Insert";

        chInf.choices = new MTChoice[ 6 ];
        for ( int i = 0; i < 6 ; i++ )
                {
            chInf.choices[ i ] = new MTChoice( VideoResolution.VIDEO_RESOLUTION_NAME[ i ], "" + i, true );
        }

        param = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "TCVideoFormat_INFO", param );

        // Initialize from default value
        mTCVidResSel = setMetaDataVideoRes( new Integer( 0 ), TC_LINE_RANGE, "TCVideoFormat", "tcLine-", mTCLineInsert );
        paramHash.put( "TCVideoFormat", new MTParameter( new Integer( mTCVidResSel ), 1, true, 1 ) );

        ///// Closed caption metadata /////
        chInf = new MTChoiceInfo();

        chInf.name = "Insertion";

        chInf.choices = onOffChoice;

        param = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "ccInsert_INFO", param );

        ///// Non dynamic data /////
        chInf = new MTChoiceInfo();

        chInf.name = "Insertion";

        chInf.choices = onOffChoice;

        param = new MTParameter( chInf, 22, true, 2 );

        paramHash.put( "ndInsert_INFO", param );
    }

}
