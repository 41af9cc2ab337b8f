/*
 * A Swing panel in which the user picks a bit rate and a field rate, and which turns a video
 * file's frame size plus those two choices into a VideoFormat. A file lookup gets one frame image,
 * either a middle frame of a JPEG 2000 movie or the image loaded through ImageCache, and passes
 * its width and height to the size lookup. The videoFormat field is shared state. Each file lookup
 * resets it, a matching size overwrites it, and the no-argument getter returns it. The combo
 * selections are read at lookup time, so results follow whatever is selected at that moment.
 */
package com.briberia.apps.hmp.ui.panel;

import com.briberia.apps.hmp.MovieFrameExtractor;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.work.validation.VideoValidator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class VideoFormatPanel extends JPanel
{

    static final long        serialVersionUID     = 7693671548361683171L;

    private static final Logger log                  = Logger.getLogger( VideoFormatPanel.class );

    /**
     * Holds the latest lookup result. The size lookup only assigns it when a known frame size
     * matches, so an unmatched size leaves whatever was there before.
     */
    private VideoFormat      videoFormat;

    private JComboBox        bitRate;

    private JComboBox        fieldRate;

    /**
     * The combo items are these same String objects, and getVideoFormat(int, int) matches the
     * selection with equals, so the leading spaces are part of the match key as well as the
     * displayed text.
     */
    private static String    FIELD_RATE_50       = " 50 Hz";

    private static String    FIELD_RATE_60       = " 60 Hz";

    /**
     * BITRATE_60 is offered only with 50 Hz and BITRATE_70 only with 60 Hz. The lookup tests only
     * for BITRATE_100, so either lower choice takes the same branch.
     */
    private static String    BITRATE_60          = "  60 Mbps";

    private static String    BITRATE_70          = "  70 Mbps";

    private static String    BITRATE_100         = " 100 Mbps";


    /**
     * Constructor
     */
    public VideoFormatPanel()
    {
        initUIComponent();
    }


    /**
     * Label column: column 0, left-aligned, never stretched, with 9 pixels of extra internal
     * width.
     */
    private GridBagConstraints getLabelConstraints( int y )
    {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = y;
        gridBagConstraints.ipadx = 9;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        return gridBagConstraints;
    }


    /**
     * Field column: column 1 takes all spare width (weightx 1) and fills it horizontally, so both
     * combos widen with the panel.
     */
    private GridBagConstraints getFieldConstraints( int y )
    {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = y;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0;
        return gridBagConstraints;
    }


    private GridBagConstraints getMessageLabelConstraints( int y )
    {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = y;
        gridBagConstraints.ipadx = 9;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        return gridBagConstraints;
    }


    /**
     * weighty 1 gives this last row all spare vertical height, which keeps the rows above packed
     * at the top while the note wraps downward from its top-left corner.
     */
    private GridBagConstraints getMessageFieldConstraints( int y )
    {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = y;
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        return gridBagConstraints;
    }


    protected void initUIComponent()
    {
        log.debug( "Constructing a new VideoFormatPanel" );
        setLayout( new GridBagLayout() );
        setBorder( new EmptyBorder( 9, 9, 9, 22 ) );

        // initialize child components
        Dimension newSize = new Dimension( 200, 150 );
        setPreferredSize( newSize );
        setMaximumSize( newSize );

        Dimension dimension = new Dimension( 80, 24 );

        bitRate = new JComboBox();
        bitRate.setPreferredSize( dimension );
        bitRate.addItem( BITRATE_70 );
        bitRate.addItem( BITRATE_100 );

        fieldRate = new JComboBox();
        fieldRate.setPreferredSize( dimension );
        fieldRate.addItem( FIELD_RATE_50 );
        fieldRate.addItem( FIELD_RATE_60 );
        // The listener is attached before the setSelectedIndex calls below, so selecting 60 Hz
        // there runs it and rebuilds bitRate with 70 and 100 Mbps.
        fieldRate.addActionListener( getFieldRateActionListener() );

        // add components
        add( new JLabel( "Bit Rate:" ), getLabelConstraints( 0 ) );
        add( bitRate, getFieldConstraints( 0 ) );
        add( new JLabel( "Field Rate:" ), getLabelConstraints( 1 ) );
        add( fieldRate, getFieldConstraints( 1 ) );

        // Gap
        add( new JLabel( "   " ), getLabelConstraints( 2 ) );
        add( new JLabel( "   " ), getFieldConstraints( 2 ) );

        // Message
        add( new JLabel( "Note:" ), getMessageLabelConstraints( 3 ) );
        add( new JLabel(
                "<html>The bit-rate and field-rate apply to all selected HD media and not to SD media.</html>" ),
                getMessageFieldConstraints( 3 ) );

        // Index 1 is the 100 Mbps item in both item lists the listener can build.
        bitRate.setSelectedIndex( 1 );
        fieldRate.setSelectedIndex( 1 );

        // Before any lookup, the getter returns the format for index -1.
        videoFormat = VideoFormat.getVideoFormat( -1 );
    }


    private ActionListener getFieldRateActionListener()
    {
        return new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // the lower bit rate choice depends on the selected field rate
                if( ((JComboBox) e.getSource()).getSelectedIndex() == 0 )
                {
                    // Index 0 is 50 Hz, whose lower choice is 60 Mbps. The else branch gives 70
                    // Mbps for 60 Hz.
                    bitRate.removeAllItems();
                    bitRate.addItem( BITRATE_60 );
                    bitRate.addItem( BITRATE_100 );
                }
                else
                {
                    bitRate.removeAllItems();
                    bitRate.addItem( BITRATE_70 );
                    bitRate.addItem( BITRATE_100 );
                }
                // After every rebuild 100 Mbps is reselected, so any field-rate change resets the
                // bit rate to 100 Mbps and drops an earlier lower pick.
                bitRate.setSelectedIndex( 1 );
            }
        };
    }


    /**
     * Gets VideFormat object based on the frame size of the supplied video file.
     * 
     * @param file
     * @return VideoFormat for the specified File
     */
    public VideoFormat getVideoFormat( File file )
    {
        // Resetting first means a file that fails to load, yields no image, or has an unmatched
        // size returns the index -1 format and not the previous file's result.
        videoFormat = VideoFormat.getVideoFormat( -1 );
        VideoFormat retval = videoFormat;
        BufferedImage image = null;
        try
        {
            if( VideoValidator.isJPEG2000( file ) )
            {
                MovieFrameExtractor extractor = new MovieFrameExtractor( file );
                // Takes a frame near the middle. For example, with 100 frames this requests frame
                // 51, and with 0 frames it requests frame 1.
                image = extractor.getFrame( (extractor.getFrameCount() / 2) + 1 );
            }
            else
            {
                // Forcing a cache update makes the file be read again rather than reusing a cached
                // image for the same URL. The flag is cleared again right after the read.
                ImageCache.setForceCacheUpdate( true );
                image = ImageCache.getImage( file.toURI().toURL() ).getImage();
                ImageCache.setForceCacheUpdate( false );
            }
            if( image != null )
                retval = getVideoFormat( image.getWidth(), image.getHeight() );
        }
        catch( Exception xcp )
        {
            // Any failure is only logged. The method still returns the reset format.
            log.error( "Error: ", xcp );
        }
        return retval;
    }


    /**
     * Gets VideFormat object based on the supplied video width and height.
     * 
     * @param width
     * @param height
     * @return VideoFormat
     */
    public VideoFormat getVideoFormat( int width, int height )
    {
        // Only exact frame sizes match. The 720x486 and 720x576 sizes ignore the combos, while
        // 1280x720 and 1920x1080 also use them. For example, 1920x1080 with 50 Hz and 100 Mbps
        // gives index 3, and with 60 Hz and 70 Mbps gives index 6. Any other size returns
        // videoFormat unchanged, which on a direct call is the earlier result.
        switch( height )
        {
            case 486:
                if( width == 720 )
                {
                    videoFormat = VideoFormat.getVideoFormat( 0 );
                }
                break;
            case 576:
                if( width == 720 )
                {
                    videoFormat = VideoFormat.getVideoFormat( 1 );
                }
                break;
            case 720:
                if( width == 1280 )
                {
                    // Anything other than 50 Hz, which here means 60 Hz, falls to the else-if,
                    // where 100 Mbps picks index 4 and the lower rate picks index 8.
                    if( fieldRate.getSelectedItem().equals( FIELD_RATE_50 ) )
                    {
                        if( bitRate.getSelectedItem().equals( BITRATE_100 ) )
                            videoFormat = VideoFormat.getVideoFormat( 5 );
                        else
                            videoFormat = VideoFormat.getVideoFormat( 9 );
                    }
                    else if( bitRate.getSelectedItem().equals( BITRATE_100 ) )
                        videoFormat = VideoFormat.getVideoFormat( 4 );
                    else
                        videoFormat = VideoFormat.getVideoFormat( 8 );
                }
                break;
            case 1080:
                if( width == 1920 )
                {
                    if( fieldRate.getSelectedItem().equals( FIELD_RATE_50 ) )
                    {
                        if( bitRate.getSelectedItem().equals( BITRATE_100 ) )
                            videoFormat = VideoFormat.getVideoFormat( 3 );
                        else
                            videoFormat = VideoFormat.getVideoFormat( 7 );
                    }
                    else if( bitRate.getSelectedItem().equals( BITRATE_100 ) )
                        videoFormat = VideoFormat.getVideoFormat( 2 );
                    else
                        videoFormat = VideoFormat.getVideoFormat( 6 );
                }
                break;
        }
        return videoFormat;
    }


    /**
     * Gets the most recently determined VideFormat object.
     * 
     * @return VideoFormat
     */
    public VideoFormat getVideoFormat()
    {
        // Nothing is recomputed here, so combo changes made after the last lookup are not
        // reflected until a new lookup runs.
        log.debug( "Getting video format: " + videoFormat );
        return videoFormat;
    }

}
