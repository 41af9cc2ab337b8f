package com.briberia.apps.hmp.panels;

import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.Import.MorganAviFile;
import com.briberia.apps.hmp.JThumbPanel;
import com.briberia.apps.hmp.MovieFrameExtractor;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Adds a preview and format detect panel to the file browser
 *
 */
public class ExtraDetailsAccessory extends JPanel implements PropertyChangeListener
{
    private static final long serialVersionUID = 1L;
    private static Logger log = Logger.getLogger( ExtraDetailsAccessory.class );
    /** the preview thumbnail */
    private JThumbPanel thumb = new JThumbPanel( 80, 60, true );
    /** The format detected */
    private JLabel resolutionLbl = new JLabel("", SwingConstants.CENTER);
    /** the combo box to select the bitrate when importing 720 and 1080 */
    private JComboBox combBitRate = new JComboBox();
    /** the check box to overwrite the UID of an existing file with the imported item */
    private JCheckBox chkOverwrite = new JCheckBox("<html>Overwrite UID if exists<br>on card");
    /** The selected format for the import */
    private int selectedImportFormat = -1;
    /** The file chosen last: a movie's frame is shown only while it is */
    private File selectedFile;
    

    /**
     * Constructor for the accessory panel
     * @param fc the file chooser to investigate
     */
    public ExtraDetailsAccessory(JFileChooser fc)
    {
        // Registering with the chooser makes propertyChange run for every chooser property change,
        // but only selection changes are acted on.
        fc.addPropertyChangeListener( this );

        setPreferredSize(new Dimension(160, 250));
        setLayout(new FlowLayout());
        setBorder( BorderFactory.createTitledBorder( "Import Parameters" ) );

        thumb.setAlignmentX( Component.CENTER_ALIGNMENT );
        combBitRate.setAlignmentX( Component.CENTER_ALIGNMENT );
        // The 150-pixel label width fits inside the 160-pixel panel so the detected-format text
        // stays on one centred line.
        resolutionLbl.setPreferredSize(new Dimension(150, 20));

        // Only the thumbnail and the label are placed in the panel here.
        add(thumb);
        add(resolutionLbl);
    }

    /**
     * implements PropertyChangeListener to detect file selection in
     * the JFileChooser
     */
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();
        // The small throbber icon is shown beside "Please wait..." while a file is examined and is
        // cleared again once a result or error text is set.
        final ImageIcon icon = new ImageIcon( HMPUtility.class.getResource( "images/throbber_small.gif" ) );
        
        // This is the property name JFileChooser fires when the selected file changes; all other
        // chooser events fall through untouched.
        if (prop.equals( "SelectedFileChangedProperty" ))
        {
            final File f = (File) e.getNewValue();
            // The new value is stored before any branch, including null, so background movie
            // callbacks can compare by identity and discard results for a selection that is no
            // longer current.
            selectedFile = f;
            if (f!=null)
            {
                // Lowercasing the name makes the extension tests case-insensitive, e.g. "CLIP.MOV"
                // becomes "clip.mov" and takes the movie branch.
                String path = f.getName().toLowerCase();

                ImageCache.SmartImage img = null;
                if( path.endsWith( ".tga" ) || path.endsWith( ".jpg" ) || path.endsWith( ".bmp" ) )
                {
                    chkOverwrite.setVisible( false );
                    try
                    {
                        thumb.setThumb( (BufferedImage) null );
                        resolutionLbl.setIcon( icon );
                        resolutionLbl.setText( "Please wait..." );
                        // The still is loaded on the calling thread through ImageCache; a null
                        // result leaves the preview blank and the label at "Please wait...".
                        img = ImageCache.getImage( f.toURI().toURL() );

                        if( img!=null )
                        {
                            thumb.setThumb( img.getImage() );
                            // Stills offer the key formats too, so a 1080-high image gets a
                            // four-entry list. For example, a 1920x1080 image yields format 3 and
                            // the label "1920x1080", while an 800x600 image yields -1 and
                            // "Unsupported: 800x600".
                            setOptions( img.getIconHeight(), true );
                            if( selectedImportFormat!=-1 )
                                resolutionLbl.setText( img.getIconWidth() + "x" + img.getIconHeight() );
                            else resolutionLbl.setText( "Unsupported: " + img.getIconWidth() + "x" + img.getIconHeight() );
                        }
                        resolutionLbl.setIcon( null );
                    }
                    catch( Exception e1 )
                    {
                        // Any failure while loading or measuring the still is only printed to
                        // standard error.
                        e1.printStackTrace();
                    }
                }
                else if( path.endsWith( ".mov" ) || path.endsWith( ".mp4" ) || path.endsWith( ".jp2" ) )
                {
                    chkOverwrite.setVisible( false );
                    thumb.setThumb( (BufferedImage) null );
                    resolutionLbl.setIcon( icon );
                    resolutionLbl.setText( "Please wait..." );

                    (new Thread( new Runnable() {
                        public void run()
                        {
                            try
                            {
                                final MovieFrameExtractor mfe = new MovieFrameExtractor(f);
                                // A frame from the middle of the clip is used as the preview, e.g.
                                // 100 frames gives frame 100/2+1 = 51.
                                final BufferedImage bimg = mfe.getFrame(mfe.getFrameCount()/2+1);
                                // invokeAndWait makes the worker block until the event thread has
                                // applied the frame, so all Swing updates happen on the event
                                // thread.
                                SwingUtilities.invokeAndWait( new Runnable() {
                                    public void run()
                                    {
                                        // If another file was chosen meanwhile, this result
                                        // belongs to an old selection and is dropped.
                                        if( f!=selectedFile )
                                            return;
                                        thumb.setThumb( bimg );
                                        // Key formats are offered only when the path ends in
                                        // ".jp2"; .mov and .mp4 get the two plain formats.
                                        setOptions( bimg.getHeight(), f.toString().endsWith(".jp2") );

                                        // On success the label shows the format name plus the
                                        // frame count, e.g. the 1080 default name followed by "
                                        // [250 frames]".
                                        if( selectedImportFormat!=-1 )
                                            resolutionLbl.setText( "<html><center>"+VideoEssence.FORMAT_STRINGS[selectedImportFormat]+" [" + mfe.getFrameCount() + " frames]</center>" );
                                        else resolutionLbl.setText( "Unsupported: " + bimg.getWidth() + "x" + bimg.getHeight() );
                                        resolutionLbl.setIcon( null );
                                    }
                                } );
                            }
                            catch (final Exception e2)
                            {
                                // Failures are reported back asynchronously, again only if the
                                // failing file is still the current selection.
                                SwingUtilities.invokeLater( new Runnable() {
                                    public void run()
                                    {
                                        if( f!=selectedFile )
                                            return;
                                        resolutionLbl.setText( "Unsupported file" );
                                        System.out.println(e2);
                                        resolutionLbl.setIcon( null );
                                        combBitRate.setVisible( false );
                                    }
                                } );
                            }
                        }
                    }, "Mov Properties" )).start();
                }
                else if (path.endsWith( ".avi" ))
                {
                    chkOverwrite.setVisible( false );
                    try
                    {
                        thumb.setThumb( (BufferedImage) null );
                        resolutionLbl.setIcon( icon );
                        resolutionLbl.setText( "Please wait..." );
                        
                        // Only the AVI header is read, synchronously, for raster size and frame
                        // count; no frame is decoded, so the generic no-preview image is shown and
                        // key formats are excluded.
                        MorganAviFile maf = new MorganAviFile(f.getAbsoluteFile().toString());
                        thumb.setThumb( ImageManager.nopreviewThumb.getImage() );
                        setOptions( maf.getRasterHeight(), false );
                        if( selectedImportFormat!=-1 )
                            resolutionLbl.setText( "<html><center>"+maf.getRasterWidth() + "x" + maf.getRasterHeight() + " [" + maf.getFrameCount() + " frames]</center>" );
                        else resolutionLbl.setText( "Unsupported: " + maf.getRasterWidth() + "x" + maf.getRasterHeight() );
                    }
                    catch (Exception ex)
                    {
                        resolutionLbl.setText( "Problem parsing file" );
                        log.error("Error parsing file for attributes", ex );
                    }
                    finally
                    {
                        // The throbber is cleared whether parsing succeeded or fell into the error
                        // branch.
                        resolutionLbl.setIcon( null );
                    }
                }
                else if (path.endsWith( ".mhv" ))
                {
                    // The UID-overwrite option is made visible only for .mhv archives and is
                    // hidden again if the archive cannot be read.
                    chkOverwrite.setVisible( true );
                    //zip file - check its contents
                    thumb.setThumb( (BufferedImage) null );
                    resolutionLbl.setIcon( icon );
                    resolutionLbl.setText( "Please wait..." );
                    // These are declared outside the try so the finally block can close whatever
                    // was opened.
                    String vFullPath = null;
                    String vatFullPath = null;
                    Zip64File zin = null;
                    InputStream in = null;
                    try
                    {
                        zin = new Zip64File( f ); 
                        List<FileEntry> hdrList = zin.getListFileEntries();
                        Iterator<FileEntry> ziterator = hdrList.iterator();
                        FileEntry ze = null;
                        int format = -1;
                        // The first entry under "video/" ending in ".vat" is taken. Its base name
                        // is parsed as the format number, e.g. "video/3.vat" gives 3. A
                        // non-numeric name throws NumberFormatException, which lands in the catch
                        // below.
                        while ( ziterator.hasNext() ) 
                        {
                            ze = ziterator.next();
                            if ( ze.getName().endsWith( ".vat" ) && ze.getName().startsWith( "video/" ))
                            {
                                vatFullPath = ze.getName();
                                int len = vatFullPath.lastIndexOf( "/" );
                                int len2 = vatFullPath.lastIndexOf( "." );
                                format = Integer.valueOf( vatFullPath.substring( len + 1, len2 ) );
                                break;
                            }
                        }
                        
                        // Throwing here routes to the shared catch, which logs the problem and
                        // hides the combo and the overwrite option.
                        if (vatFullPath==null)
                        {
                            thumb.setThumb( (BufferedImage) null );
                            resolutionLbl.setText( "Can't import selected file" );
                            throw new Exception( "bad MHV file: doesn't have VAT file." );
                        }
                        
                        in = zin.openEntryInputStream( vatFullPath );
                        Properties props = new Properties();
                        props.load( in );
                        // The VAT properties plus the name-derived number build the essence, and
                        // its format becomes the selection directly. setOptions is not called, so
                        // no bit-rate choice is offered for archives.
                        VideoEssence ESS = new VideoEssence(props, format);
                        selectedImportFormat = ESS.getFormat();

                        // A second pass over the same entry list looks for the first JPEG under
                        // "video/", compared case-insensitively, to use as the preview.
                        ziterator = hdrList.iterator();
                        ze = null;
                        while ( ziterator.hasNext() ) 
                        {
                            ze = ziterator.next();
                            if ( ze.getName().toLowerCase().endsWith( ".jpg" ) && ze.getName().toLowerCase().startsWith( "video/" ) )
                            {
                                vFullPath = ze.getName();
                                break;
                            }
                        }
                        if (vFullPath != null)
                        {
                            // The embedded JPEG is decoded with ImageIO straight from the archive
                            // entry stream.
                            BufferedImage bimg = ImageIO.read( zin.openEntryInputStream( vFullPath ) );
                            thumb.setThumb( bimg );
                            resolutionLbl.setText( "Preview MHV" );
                        }
                        else
                        {
                            thumb.setThumb( ImageManager.nopreviewThumb.getImage() );
                            resolutionLbl.setText( "Preview MHV" );
                        }
                        // This replaces the "Preview MHV" text set just above, so the label
                        // finally shows the archive's format name.
                        resolutionLbl.setText( ESS.getFormatString() );
                        resolutionLbl.setIcon( null );
                        combBitRate.setVisible( false );
                    }
                    catch (Exception e1)
                    {
                        log.error( "propertyChange - Error processing .mhv", e1 );
                        thumb.setThumb( (BufferedImage) null );
                        resolutionLbl.setText( "Can't import selected file" );
                        resolutionLbl.setIcon( null );
                        combBitRate.setVisible( false );
                        chkOverwrite.setVisible( false );
                    }
                    finally
                    {
                        // The entry stream is closed before the archive, and errors raised while
                        // closing are ignored.
                        try
                        {
                            if (in!=null)
                                in.close();
                            if (zin!=null)
                                zin.close();
                        }
                        catch (IOException ex){}
                    }
                }
                else 
                {
                    // Any other extension gets no preview and a refusal message, and the bit-rate
                    // combo is hidden.
                    thumb.setThumb( (BufferedImage) null );
                    resolutionLbl.setText( "Can't import selected file" );
                    resolutionLbl.setIcon( null );
                    combBitRate.setVisible( false );
                }
            }
        }
    }

    /**
     * Set's the preview format options for the format detected
     * @param height the media height
     * @param includeKeys toggles the options for the Key formats
     */
    private void setOptions( int height, boolean includeKeys )
    {
        // The guard skips building the debug string when debug logging is off.
        if (log.isDebugEnabled())
            log.debug( "setOptions - height:" + height + " includKeys:" + includeKeys );     
        // Only the height decides the format; width is ignored. 1080 gives formats 3,2 (plus 7,6
        // with keys) defaulting to 3, 720 gives 5,4 (plus 9,8) defaulting to 5, 486 gives 0, 576
        // gives 1, and anything else gives -1.
        Vector v = new Vector();
        switch (height)
        {
            case 1080:
                v.add( VideoEssence.FORMAT_STRINGS[3] );
                v.add( VideoEssence.FORMAT_STRINGS[2] );
                if (includeKeys)
                {
                    v.add( VideoEssence.FORMAT_STRINGS[7] );
                    v.add( VideoEssence.FORMAT_STRINGS[6] );
                }
                // Each call builds a fresh combo from the list and stores it in the field; the
                // listener below is attached to that new instance.
                combBitRate = new JComboBox( v );
                combBitRate.setAlignmentX( Component.CENTER_ALIGNMENT );

                combBitRate.addItemListener( new java.awt.event.ItemListener()
                {
                    public void itemStateChanged( ItemEvent e )
                    {
                        // A change of choice fires both a DESELECTED and a SELECTED event, and
                        // only the SELECTED one updates the format.
                        if( e.getStateChange()==ItemEvent.SELECTED )
                        {
                            if( e.getItem() instanceof String )
                            {
                                String s = (String)e.getItem();
                                if( s.equals( VideoEssence.FORMAT_STRINGS[3] ) )
                                    selectedImportFormat = 3;
                                else if( s.equals( VideoEssence.FORMAT_STRINGS[2] ) )
                                    selectedImportFormat = 2;
                                else if( s.equals( VideoEssence.FORMAT_STRINGS[7] ) )
                                    selectedImportFormat = 7;
                                else if( s.equals( VideoEssence.FORMAT_STRINGS[6] ) )
                                    selectedImportFormat = 6;
                                
                                // The label is switched to the name of the newly picked format.
                                resolutionLbl.setText( VideoEssence.FORMAT_STRINGS[selectedImportFormat] );
                            }
                        }
                    }
                } );
                // This default matches the combo's first entry, which a combo built from a
                // non-empty Vector starts out selecting, so the field and the visible choice agree
                // before any user pick.
                selectedImportFormat = 3;
                // Lays out the panel's children again after the combo's visibility and contents
                // change.
                doLayout();
                combBitRate.setVisible( true );
                break;

            case 720:
                v.add( VideoEssence.FORMAT_STRINGS[5] );
                v.add( VideoEssence.FORMAT_STRINGS[4] );
                if (includeKeys)
                {
                    v.add( VideoEssence.FORMAT_STRINGS[9] );
                    v.add( VideoEssence.FORMAT_STRINGS[8] );
                }
                // The 720 case repeats the 1080 set-up with the 720 format indices 5,4 and key
                // indices 9,8.
                combBitRate = new JComboBox( v );
                combBitRate.setAlignmentX( Component.CENTER_ALIGNMENT );

                combBitRate.addItemListener( new java.awt.event.ItemListener()
                {
                    public void itemStateChanged( ItemEvent e )
                    {
                        if( e.getStateChange()==ItemEvent.SELECTED )
                        {
                            if( e.getItem() instanceof String )
                            {
                                String s = (String)e.getItem();
                                if( s.equals( VideoEssence.FORMAT_STRINGS[5] ) )
                                    selectedImportFormat = 5;
                                else if( s.equals( VideoEssence.FORMAT_STRINGS[4] ) )
                                    selectedImportFormat = 4;
                                else if( s.equals( VideoEssence.FORMAT_STRINGS[9] ) )
                                    selectedImportFormat = 9;
                                else if( s.equals( VideoEssence.FORMAT_STRINGS[8] ) )
                                    selectedImportFormat = 8;
                                
                                resolutionLbl.setText( VideoEssence.FORMAT_STRINGS[selectedImportFormat] );
                            }
                        }
                    }
                } );
                // As with 1080, the default equals the first list entry, format 5.
                selectedImportFormat = 5;
                doLayout();
                combBitRate.setVisible( true );
                break;

            // A 486-line frame maps to format 0 with no bit-rate choice, so the combo is hidden.
            case 486:
                selectedImportFormat = 0;
                combBitRate.setVisible( false );
                break;

            // A 576-line frame maps to format 1, again without a choice.
            case 576:
                selectedImportFormat = 1;
                combBitRate.setVisible( false );
                break;

            default:
                // -1 marks an unsupported height; propertyChange tests for it to print the
                // "Unsupported: WxH" text.
                selectedImportFormat = -1;
                combBitRate.setVisible( false );
                break;
        }
    }

    /**
     * @return the selected, or detected, format
     */
    public int getSelectedFormat()
    {
        // Returns -1 when nothing supported was detected, otherwise an index into
        // VideoEssence.FORMAT_STRINGS. It reflects the latest detection or the user's later combo
        // pick, whichever came last.
        return selectedImportFormat;
    }

    /**
     * @return whether to overwrite the UID if it exists on the card
     */
    public boolean overwriteDestination()
    {
        // Reports the check box state at the time of the call; it is only made visible for .mhv
        // selections.
        return chkOverwrite.isSelected();
    }
}
