/*
 * Scans an AVI file through a direct NIO buffer for JPEG 2000 codestreams, each found as the bytes
 * ff4f ff51 up to the next ffd9, and copies each one into an essence file after a 16-byte header
 * and padding. The first codestream is checked first: its SIZ fields must give 3 components with
 * horizontal subsampling 1,2,2 and a known raster, which picks the VideoFormat. A pool thread then
 * decodes that codestream into a 250-pixel JPEG thumbnail. run() drives doWork(), which shares the
 * scan buffer and the AVI channel with isEmptyBuffer(). Every jump of the AVI channel away from
 * the scan point is undone so that the channel position stays at the end of the buffered window.
 * After the scan, a properties (.vat) file is written and the three output files go to
 * saveEssence.
 */
package com.briberia.apps.hmp.xImport;

import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.tools.ErrorDialog;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.tools.ThreadPool;
import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.swing.JOptionPane;

import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.util.StringFormatException;

import org.apache.log4j.Logger;

/**
 * This class encodes an AVI video to an MJ2K video file, a JPEG thumbnail and a VAT file.<br>
 * The JPEG 2000 codestreams found in the AVI file are copied to the MJ2K file,
 * each one preceded by a 16 bytes header and followed by padding bytes.
 */
public class EncodeAviTask extends XEncodeTask
{
    private static final Logger log = Logger.getLogger(EncodeAviTask.class);//get logger for this class

    /**
     * Window of AVI bytes currently being scanned; doWork consumes it one byte at a time and
     * isEmptyBuffer refills it. The AVI channel position always marks the end of this window,
     * which the offset arithmetic in doWork depends on.
     */
    private java.nio.ByteBuffer buffer=null;
    /**
     * Wraps either the 16-byte frame header or the padding array for each write to the essence
     * channel.
     */
    private java.nio.ByteBuffer out_buf=null;
    /**
     * Size of each scan window; a smaller value only means more refills in isEmptyBuffer, not a
     * different result.
     */
    private static int BUF_SIZE=8192;//default NIO buffer size

    private VideoEssence essence = null;
    private FileInputStream fin_avi = null;
    private FileChannel fChannel_avi = null;
    /**
     * Ysiz of the first codestream's SIZ segment, that is the per-codestream height (243, 288, 540
     * or 720 for the accepted rasters).
     */
    private long img_Raster_V=0;
    private long img_Raster_H=0;
    private long img_components=0;
    /**
     * Stays unknown until the first codestream's raster is matched; its getFormat() then selects
     * the per-frame size limit and the duration rule.
     */
    private VideoFormat img_format=VideoFormat.getUnknownFormat();
    /**
     * Count of codestreams written so far; used as the frame index in each header and, halved for
     * interlaced input, as the frame number shown in progress.
     */
    private int img_number=0;
    private File outFile_j2k = null;
    private FileChannel fChannel_mj2 = null;
    private FileOutputStream fout_mj2 = null;
    private FileOutputStream dos_vat=null;
    private FileOutputStream fout_jpeg = null;
    private FileChannel fChannel_jpeg=null;
    /**
     * Template for the per-frame header. Bytes 0-2 stay 0xff, and doWork rewrites bytes 3-15
     * before each frame is written.
     */
    private byte[] header_buf={(byte)0xff,(byte)0xff,(byte)0xff,0,0,0,0,0,0x01,0x02,  0,0x02,0,0,0,0} ;

    public EncodeAviTask(String name,File firstFile,VideoFormat format)
    {
        super(name,firstFile,format);
    }

    /**
     * Checks if the NIO buffer is empty and needs to be refilled with new data from 
     * the AVI file.
     * <br><br>If the buffer is empty, the file is read into it.
     * @return <code>true</code> if no more data is available in the AVI file
     * @throws java.io.IOException
     */
    private boolean isEmptyBuffer() throws IOException
    {
        // Callers invoke this before every single-byte get, so a refill happens only when the
        // window is fully consumed; otherwise no I/O takes place.
        if(buffer.remaining()<=0)
        {
           buffer.clear();
           //if read does not encounter the end of file, it does a complete refill of the buffer
           if( (fChannel_avi.read(buffer)) == -1)
            {
                log.info("REACHED END OF FILE !");
                // The buffer is left cleared and not flipped; every caller ends the scan on a true
                // result, so it is not read again.
                return true;
            }
            buffer.flip();
        }
        return false ;
    }

    /**
     * Builds a jj2000 ParameterList holding every decoder parameter that has a default (column 3
     * of getAllParameters), then parses a two-word argument list naming the file as input. Returns
     * null when parsing fails or the constructed Decoder reports a non-zero exit code; otherwise
     * it runs the decoder, logs any Throwable, and still returns the decoder so the caller can
     * read its image.
     */
    public Decoder getDecoderJ2KImage(File j2kImage)
    {
        Decoder decoder;
        ParameterList defaults;
        ParameterList pl;
        /* Get default parameter values */
        defaults = new ParameterList();
        for(int i=(Decoder.getAllParameters().length - 1);i >= 0;i--)
        {
            String[][] pinfo = Decoder.getAllParameters();
            if(pinfo[i][3] != null) /* != null ==> has default value */
            defaults.put(pinfo[i][0],pinfo[i][3]);
        }
        String[] argv = new String[]{"-i" ,j2kImage.toString() };
        /* Create parsing ParameterList instance, with 'defaults' as parent */
        pl = new ParameterList(defaults);
        /* Parse the command-line and options file */
        try { pl.parseArgs(argv); }
        catch(StringFormatException e)
        {
            log.error("getJ2KImage - An error occured while parsing the arguments",e);
            return null;
        }
        /* Create a Decoder instance with those parameters */
        decoder = new Decoder(pl);
        /* Check exit code value */
        if(decoder.getExitCode() != 0)
        { /* Abort decoding, no image is available */ return null; }
        try { decoder.run(); }
        catch(Throwable t)
        { log.error("getJ2KImage",t); }
        finally
        {
            if(decoder.getExitCode() != 0)
            {
            }
        }
        return decoder;
    }

    /**
     * Synchronized because wait() needs the monitor. Only names ending in ".avi" (case-sensitive)
     * reach doWork; either way the thread then polls every second until the inherited quit or
     * forceStop flag is set, so it stays alive while a transfer is pending.
     */
    public synchronized void run()
    {
        try
        {
            if(firstFile==null)
            {
                // With no input file the task idles for five seconds and ends without setting a
                // status.
                wait(5000);
                return;
            }
            startTimestamp=System.currentTimeMillis();

            if( firstFile.getName().endsWith(".avi"))
                doWork();
            do
                wait(1000);
            while( !quit && !forceStop );
        }
        catch(Exception e)
        {
            log.error("run - Exception in EncodeAviTask",e);
            String s = "Error encountered...";//default status message
            //if not enough permissions to cancel
            if( e.getMessage() != null && e.getMessage().contains("(Access is denied)"))
                s="Operation Cancelled. No write access on source directory.";
            else
                s="Error encountered...";
            setStatus(s,9);
        }
    }

    public void doWork() throws Exception
    {
        int n;
        File inFile=firstFile;
        long start_time, end_er_time;
        log.info("importAviMorgan - started");
        // Cleared on entry and again in finally, so a stop request from an earlier run cannot
        // cancel this one.
        forceStop=false;//clear force stop flag

        boolean frame_start=true;
        int  temp;
        int nr_frames=0;
        long imageEnd, imageStart, imageSize, scanPositionAtFirstFrame, scanPosition;
        int first_frame_field=0;
        int transfer_to_card=1;
        long all_frame_size=0, mj2_size=0;
        boolean not_completed=true;
        boolean interlaced=true;

        try
        {
            // The AVI parser is used only for the frame count, which sets the maximum progress
            // value, and for the frame rate, which separates the 25/50 Hz formats from the others.
            MorganAviFile f = new MorganAviFile( inFile.getAbsolutePath() );
            setMaxProgress( f.getFrameCount());

            setStatus("Creating temporary video esence file...",1);

            buffer=ByteBuffer.allocateDirect(BUF_SIZE);
            fin_avi = new FileInputStream(inFile);
            fChannel_avi = fin_avi.getChannel();

            // A fresh UID from the data manager names every output file; the essence file is
            // created next to the input file.
            essence=new VideoEssence(dataMgr.getAvailableUID(DataManager.VIDEO));
            outFile_mj2 = new File(inFile.getParent(), essence.getFilename());
            fout_mj2 = new FileOutputStream(outFile_mj2);
            fChannel_mj2 = fout_mj2.getChannel();

            start_time = System.currentTimeMillis();

            buffer.clear();
            if( (fChannel_avi.read(buffer)) == -1)
            {
                log.info("COULD READ NO DATA FROM THIS FILE!");
                setStatus("Couldn't read data from file",9);
                setErrorCode(2);//can't read data from file
                return;
            }
            buffer.flip();

            //read RIFF txt, valid AVI files must begin with RIFF
            if(frame_start==true
            && !(buffer.get() == 82 && buffer.get() == 73 && buffer.get() == 70 && buffer.get() == 70))
            {
                log.error("validateSingleFile - file "+inFile.getName()+" BAD FILE");
                JOptionPane.showMessageDialog(null,
                    "File "+inFile.getName()+" is not a valid AVI file."+
                    "\nThe import will be aborted.", "Import error",JOptionPane.ERROR_MESSAGE);
                setStatus("Operation Cancelled. Invalid AVI file.",9);
                setErrorCode(1);//generic error
                return;
            }

            // The four signature bytes were consumed by get(), so the file is read again from
            // offset 0. This keeps the window starting at a known file offset for the position
            // arithmetic below.
            fChannel_avi.position(0);//move input file to start
            buffer.clear();
            if( (fChannel_avi.read(buffer)) == -1)
            {
                log.info("COULD READ NO DATA FROM THIS FILE!");
                JOptionPane.showMessageDialog(null,
                    "Can not read data from file "+inFile.getName()+
                    "\nThe import will be aborted.", "Import error",JOptionPane.ERROR_MESSAGE);
                setStatus("Operation Cancelled. Can not read data from file "+inFile.getName(),9);
                setErrorCode(1);//generic error
                return;
            }
            buffer.flip();

            not_completed=true;
            // Each pass copies one codestream or ends the scan. Any failed marker byte restarts
            // the search at the byte after it.
            while(not_completed)
            {
                // A stop request is checked once per codestream, so cancellation takes effect
                // between frames, never in the middle of a copy.
                if(forceStop)
                {
                    setStatus("Operation Cancelled by user",9);
                    setErrorCode(1);//generic error
                    return;
                }

                //search for the next JPEG 2000 SOC marker ff4f, starting with its 0xff byte
                for(temp=0; temp != 0x00ff; temp=((buffer.get())&0x00ff))
                {
                    if(isEmptyBuffer()== true) { not_completed=false; break; }
                }
                if(isEmptyBuffer() == true) { not_completed=false; continue; }

                //found 0xff, check to see if you found SOC as well (part of pattern ff4f)

                if( ((buffer.get())&0x00ff) != 0x004f)
                { continue; }
                if(isEmptyBuffer() == true) { not_completed=false; continue; }

                //verify ff51 byte pattern
                if( ((buffer.get())&0x00ff) != 0x00ff)
                { continue; }
                if(isEmptyBuffer() == true) { not_completed=false; continue; }

                if( ((buffer.get())&0x00ff) != 0x0051)
                { continue; }
                //here you have found one pattern

                //now pattern is: ff4f ff51, wait for ff d9 -image length
                //keep the last position for image length computation
                imageStart=fChannel_avi.position()-buffer.limit()+buffer.position()-4;
                if(isEmptyBuffer() == true) { not_completed=false; continue; }

                // temp acts as a sliding window over the last two bytes. Example: reading ff then
                // d9 gives 0xff, then (0xff<<8)|0xd9 = 0xffd9, which ends the loop.
                temp=((buffer.get())&0x00ff) ;
                while(temp!=0x00ffd9)//jpeg 2000 end of codestream
                {
                    temp = temp << 8 ;
                    if(isEmptyBuffer() == true) { not_completed=false; break; }
                    temp = temp | (((buffer.get())&0x00ff));
                    temp = temp&0x00ffff;//keep lowest 16 bits only
                }
                // End of file inside a codestream stops the scan, and the partial codestream is
                // not written.
                if(not_completed==false) { continue;}
                //found ff d9 -end of image

                imageEnd = fChannel_avi.position() - (long)buffer.limit() + (long)buffer.position();
                imageSize = imageEnd - imageStart;

                // A negative size is only logged here; the imageSize<1 check further down stops
                // the import.
                if(imageSize<0)
                {
                    log.error("ERROR: image_size<0, file position="+fChannel_avi.position()+
                    " image_begin="+imageStart+" image_end="+imageEnd+" buffer.capacity="+buffer.capacity()+
                    " buffer.position="+buffer.position());
                }

                //read first image to get image size 
                if(frame_start==true)
                {
                    frame_start=false;
                    if(imageSize<50)
                    {//all jpeg2000 images are longer than 50 bytes
                        log.error("first image size <50 bytes, can not extract SIZ properties");
                                ErrorDialog.showErrorDialog((Frame) null,"Invalid AVI file.",
                                "The first frame in file is invalid.","Frame size < 50 bytes.");
                        setStatus("Operation Cancelled. Invalid AVI file.",9);
                        setErrorCode(1);//generic error
                        return;
                    }
                    else
                    {//read the first 50 bytes of jpeg2000 codestream to extract SIZ so you can figure out the image properties
                        // The positional read starts at the SIZ marker (imageStart+2) and does not
                        // move the channel position. From there, offsets 6-9 hold Xsiz, 10-13
                        // Ysiz, 38-39 Csiz, and each component then has three bytes Ssiz, XRsiz,
                        // YRsiz starting at 40.
                        java.nio.ByteBuffer buffer50b = java.nio.ByteBuffer.allocate(50);
                        n=fChannel_avi.read( buffer50b,imageStart+2);
                        if(n<49)
                        {
                            log.error("can not read SIZ properties from first image");
                            ErrorDialog.showErrorDialog((Frame) null,"Invalid AVI file.",
                                "The first frame in file is invalid.","Can not extract SIZ properties from frame header.");
                            setStatus("Operation Cancelled. Invalid AVI file.",9);
                            setErrorCode(1);//generic error
                            return;
                        }
                        //copy first image to a temporary file

                        //move pointer in AVI to beginning of first image
                        scanPositionAtFirstFrame=fChannel_avi.position();
                        fChannel_avi.position(imageStart);
                        ByteBuffer[] temp_buf50b =new java.nio.ByteBuffer[ 1];
                        byte[] buf_50b_copy=new byte[(int)imageSize];
                        temp_buf50b[0]=java.nio.ByteBuffer.wrap(buf_50b_copy);
                        n=(int) fChannel_avi.read(temp_buf50b,0,1);
                        //move pointer in AVI to like you never touched it
                        fChannel_avi.position(scanPositionAtFirstFrame);

                        //save temporary file to disk
                        outFile_j2k = new File(inFile.getParentFile() , essence.getUID()+".j2k");
                        // The temporary codestream file is registered for deletion; it exists only
                        // so the decoder can open the first frame.
                        filesToDelete.add(outFile_j2k);
                        DataOutputStream dos = new DataOutputStream(new FileOutputStream(outFile_j2k));
                        dos.write(buf_50b_copy);
                        dos.close();

                        final Decoder decoder = getDecoderJ2KImage(outFile_j2k);

                        final Image img = decoder.getImage();

                        // Read straight from SIZ because interlaced is only cleared later, in the
                        // raster checks. ByteBuffer.getInt is big-endian by default, which matches
                        // SIZ. Only a 1280x720 raster counts as progressive for the thumbnail.
                        final boolean temp_interlaced= interlaced && !(buffer50b.getInt(6)==1280 && buffer50b.getInt(10)==720);
                        outFile_jpg = new File(inFile.getParentFile(), essence.getUID()+".jpg");
                        final ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // The stream is opened on this thread but written and closed on the pool
                        // thread, which runs alongside the rest of doWork.
                        final DataOutputStream dos_jpg= new DataOutputStream(new FileOutputStream(outFile_jpg));
                        ThreadPool.start(new Runnable(){
                            @Override
                                public void run()
                                {
                                        JPEGImageEncoder jpegEnc = JPEGCodec.createJPEGEncoder(out) ;
                                        int img_width=img.getWidth(null);
                                        int img_height=img.getHeight(null);

                                        // The longer side becomes 250 pixels, and for interlaced
                                        // fields the other side is doubled to undo the field
                                        // height. Example: 1920x540 interlaced gives width 250 and
                                        // height 540*2*250/1920 = 140 after integer division.
                                        int width=img_width>=img_height? 250 : img_width*250/img_height * (temp_interlaced==true?2:1);
                                        int height=img_height>=img_width? 250 : img_height * (temp_interlaced==true?2:1)*250/img_width;
                                        Image image=img.getScaledInstance(width,height, 0);

                                        // getScaledInstance need not return a BufferedImage, and
                                        // the encoder takes only a BufferedImage, so the scaled
                                        // image is drawn into an RGB one.
                                        if( false == (image instanceof BufferedImage))
                                        {
                                            BufferedImage bi = new BufferedImage(width, height,BufferedImage.TYPE_INT_RGB);
                                            bi.getGraphics().drawImage(image, 0, 0, null);
                                            image=bi;
                                        }

                                        try
                                        {
                                            jpegEnc.encode((BufferedImage)image);
                                            dos_jpg.write(out.toByteArray());
                                            dos_jpg.close();
                                            // The thumbnail is loaded back from the same JPEG
                                            // bytes that went to disk, so the essence holds
                                            // exactly what was saved.
                                            ImageCache.SmartImage sp=ImageCache.readImageFromInputStream(
                                                    new ByteArrayInputStream(out.toByteArray()),essence.getUID()+".jpg");
                                            essence.setThumbnail(sp);
                                        }
                                        catch (ImageFormatException ex) { log.error("importTargaSequence.<Runnable>.run",ex);}
                                        catch (IOException ex)  {log.error("importTargaSequence.<Runnable>.run",ex); }
                                        finally { decoder.closeInputStream(); }
                               }
                            },"Saving thumbnail");

                        //--find image properties from SIZ marker for getting interlaced status and format
                        img_Raster_H=(long)((int)buffer50b.get(6)&0x00ff)<<24;
                        img_Raster_H|=(long)((int)buffer50b.get(7)&0x00ff)<<16;
                        img_Raster_H|=(long)((int)buffer50b.get(8)&0x00ff)<<8;
                        img_Raster_H|=(long)((int)buffer50b.get(9)&0x00ff);

                        img_Raster_V=(long)((int)buffer50b.get(10)&0x00ff)<<24;
                        img_Raster_V|=(long)((int)buffer50b.get(11)&0x00ff)<<16;
                        img_Raster_V|=(long)((int)buffer50b.get(12)&0x00ff)<<8;
                        img_Raster_V|=(long)((int)buffer50b.get(13)&0x00ff);

                        log.info("img_Raster_H="+img_Raster_H+
                            " img_Raster_V="+img_Raster_V);

                        // Csiz is the two bytes at 38-39; only the value 3 passes the check below.
                        img_components=(long)((int)buffer50b.get(38)<<8&~0);
                        img_components|=(long)((int)buffer50b.get(39)&~0);
                        log.info("img_components="+img_components);
                        //only 3 components with 4:2:2 subsampling are supported
                        if(img_components!=3
                        || ((int)buffer50b.get(41)&~0) !=1
                        || ((int)buffer50b.get(44)&~0) !=2
                        || ((int)buffer50b.get(47)&~0) !=2  )
                        {
                            log.error("Error! Input file is not supported!  Images subsampling is not 4:2:2. \n");

                            ErrorDialog.showErrorDialog((Frame) null,"Format not supported",
                                "The format of the selected image(s) is not supported.","Images subsampling must be 4:2:2");
                            setStatus("Operation Cancelled. Format not supported.",9);
                            setErrorCode(1);//generic error
                            return;
                        }

                        // Rasters are matched per codestream, so for interlaced formats Ysiz is a
                        // field height, e.g. 243 lines for a 486-line frame.
                        if(img_Raster_H==720 && img_Raster_V==243)
                        {
                            img_format=VideoFormat.getVideoFormat(0);
                            log.info("525 (Format 0): 720x486 \n");
                        }
                        else if(img_Raster_H==720 && img_Raster_V==288)
                        {
                            img_format=VideoFormat.getVideoFormat(1);
                            log.info("625 (Format 1): 720x576 \n");
                        }
                        else if(img_Raster_H==1920 && img_Raster_V==540)
                        {
                            // The rate must equal 25.0 exactly; any other rate, not only 29.97,
                            // selects format 2. The 720p branch below uses the same rule with
                            // 50.0.
                            if(f.getFrameRate()==25.0)
                            {
                                //OK, input file is supported. Processing it...
                                img_format=VideoFormat.getVideoFormat(3);
                                log.info("1080i50 (Format 3): 1920x1080\n");
                            }
                            else
                            {
                                img_format=VideoFormat.getVideoFormat(2);
                                log.info("1080i59.94 (Format 2): 1920x1080\n");
                            }
                        }
                        else if(img_Raster_H==1280 && img_Raster_V==720)
                        {//HD 720p format
                            if( f.getFrameRate() == 50.0) //50 fps
                            {
                                img_format=VideoFormat.getVideoFormat(5);
                                log.info("720p50 (Format 5): 1280x720\n");
                            }
                            else //59.94
                            {
                                img_format=VideoFormat.getVideoFormat(4);
                                log.info("720p59.94 (Format 4): 1280x720\n");
                            }
                            // Only 720p is progressive; this changes the frame numbering in
                            // progress and the duration computed later.
                            interlaced=false;
                        }
                        else
                        {
                            log.error("Error! Input file is not supported!  Images raster not supported.");
                            ErrorDialog.showErrorDialog((Frame) null,"Format not supported",
                                "The format of the selected image(s) is not supported.","Image format must be 1920x1080, 1280x720, 720x486 or 720x576");
                            setStatus("Operation Cancelled. Format not supported.",9);
                            setErrorCode(1);//generic error
                            return;
                        }
                    }
                }// if(frame_start==true)

                // Interlaced input stores one field per codestream, so two codestreams make one
                // frame. Example: img_number 5 shows frame 5/2+1 = 3.
                setStatus("Extracting frame #"+(img_number/(interlaced==true?2:1)+1)+
                    " from file...",1);
                setProgress(img_number/(interlaced==true?2:1)+1);

                if(imageSize<1)  //0 bytes sized file
                {
                    log.error("Error! Frame size is zero.");
                    ErrorDialog.showErrorDialog((Frame) null,"Invalid frame size.",
                        "A frame size too small was detected.",
                        "Bitrate must be <=100 Mbits for HD formats and <=25 Mbits for SD formats.");
                    setStatus("Operation Cancelled. Invalid frame size.",9);
                    setErrorCode(1);//generic error
                    return;
                }

                //ajdust frame_size. add_bytes are the bytes added
                int add_bytes=((int)imageSize+16)%32 ;
                int add_array_size=0;
                if(add_bytes>0) add_array_size=32-add_bytes;
                byte[] add_array=new byte[ add_array_size];

                // Frame plus padding is a multiple of 16, so this divides exactly into 4-byte
                // words. Example: (5000+8)/4 = 1252.
                int data_size=((int)imageSize+add_array.length)/4;

                //mj2 rules for max frame size
                boolean size_check_ok=false;
                long full_frame_size=imageSize+16+add_array.length;//mj2 header(16 bytes)+ frame + padding bytes
                // Format 0 tests the bare codestream size and the others the full size with header
                // and padding. Any getFormat() value outside 0-5 leaves size_check_ok false and
                // stops the import.
                switch(img_format.getFormat())
                {
                    case 0:
                        if(imageSize<=54610) size_check_ok=true;
                        break;
                    case 1:
                        if(full_frame_size<=65535) size_check_ok=true;
                        break;
                    case 2:
                        if(full_frame_size<=218450) size_check_ok=true;
                        break;
                    case 3:
                        if(full_frame_size<=262140) size_check_ok=true;
                        break;
                    case 4:
                        if(full_frame_size<=218450) size_check_ok=true;
                        break;
                    case 5:
                        if(full_frame_size<=262140) size_check_ok=true;
                        break;
                }
                if(size_check_ok==false)
                {
                    log.error("Error! Input file is not supported! Frame size too big.");
                    ErrorDialog.showErrorDialog((Frame) null,"Format not supported",
                        "A frame size too big was detected.",
                        "Bitrate must be <=100 Mbits for HD formats and <=25 Mbits for SD formats.");
                    setStatus("Large frame found. Bitrate must be <=100 Mbits for HD formats and <=25 Mbits for SD formats.",9);
                    setErrorCode(3);//invalid format or bitrate
                    return;
                }

                // now create 16 bytes header then write  the frame+add_array to file
                // ie create file size multiple of 4 bytes
                int family=1;
                int brand=2;
                int str_raster=0;//start from begining
                // Maps the field or frame height to the raster code stored in header byte 9.
                switch((int)img_Raster_V)
                {
                    case 243: str_raster=0; break;
                    case 288: str_raster=1; break;
                    case 540: str_raster=2; break;
                    case 720: str_raster=5; break;//HD; 1280x720
                    default: str_raster=2; break;
                };

                //0xf0 or 0xf1, depending on the toggled first field flag
                header_buf[3] = (byte)(first_frame_field==0 ? 0xf0 : 0xf1);
                header_buf[4] = (byte)(img_number >>> 24 & 0xff) ;
                header_buf[5] = (byte)(img_number >>> 16 & 0xff) ;
                header_buf[6] = (byte)(img_number >>> 8 & 0xff) ;
                header_buf[7] = (byte)(img_number >>> 0 & 0xff) ;
                header_buf[8] = (byte)(family) ;
                header_buf[9] = (byte)(str_raster);
                header_buf[10] = 0;
                header_buf[11] = (byte)(brand) ;
                header_buf[12] = (byte)(data_size >>> 24 & 0xff) ;
                header_buf[13] = (byte)(data_size >>> 16 & 0xff) ;
                header_buf[14] = (byte)(data_size >>> 8 & 0xff) ;
                header_buf[15] = (byte)(data_size >>> 0 & 0xff) ;

                out_buf=ByteBuffer.wrap(header_buf);
                n=fChannel_mj2.write(out_buf);
                // mj2_size is put back to its earlier value for now and only moved forward once
                // the frame itself has been copied. Net effect: it is the running total of bytes
                // written to the essence file.
                long temp_muj2_size=mj2_size;
                mj2_size += out_buf.limit();
                long mj2_size_after_header = mj2_size;
                mj2_size = temp_muj2_size;//return to prev value - kind of a cache

                //write frame bytes to mj2 file
                scanPosition=fChannel_avi.position();

                //copy the image from the AVI file into the mj2 file
                fChannel_avi.position(imageStart);

                n=0;
                long image_size_local=imageSize;
                // transferFrom writes at an explicit offset and leaves the essence channel's own
                // position unchanged. The loop repeats because one call may move fewer bytes than
                // asked.
                long curr_pos=fChannel_mj2.position();
                while(n<image_size_local)
                {
                    temp=(int) fChannel_mj2.transferFrom(fChannel_avi,
                        curr_pos,image_size_local);
                    n+=temp;
                    image_size_local-=temp;
                    curr_pos+=temp;
                }

                // Both positions are restored: the AVI channel back to the end of the scan window,
                // and the essence channel to the end of the copied frame so the padding lands
                // after it.
                fChannel_avi.position(scanPosition);
                fChannel_mj2.position(curr_pos);
                mj2_size=mj2_size_after_header+imageSize;//compute total mj2 size

                all_frame_size += imageSize;//compute total media data size in AVI

                //write padding bytes to mj2 file
                out_buf=ByteBuffer.wrap(add_array);
                n=fChannel_mj2.write(out_buf);

                //force writting to disk
                fChannel_mj2.force(false);
                mj2_size += out_buf.limit();

                nr_frames++;
                img_number++;
                // Alternates the header flag between 0xf0 and 0xf1 from one codestream to the
                // next.
                first_frame_field=(first_frame_field==1) ? 0:1;///toggle first_frame_field

                // Checked after each frame against the bytes written so far. YES keeps a local
                // copy and stops further checks; NO cancels. Closing the dialog falls through, so
                // the question comes again after the next frame.
                if(transfer_to_card == 1 &&
                    (getCard().getDiskUsage().getFreeSpace() < mj2_size))
                {
                    int reply = JOptionPane.showConfirmDialog(null,
                        "There is not enough free disk space on the card.\n" +
                        "The essence will not be transferred to card.\n\n"+
                        "Do you want to finish essence creation\n"+
                        "and keep a local copy of it?",
                        "Import video essence",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);

                    switch(reply)
                    {
                        case JOptionPane.YES_OPTION:
                            transfer_to_card = 0;
                            saveResult = true;
                            break;
                        case JOptionPane.NO_OPTION:
                            setStatus("Operation Cancelled. Not enough free space",9);
                            return;
                    }
                }
            }//while not_completed
            log.info("FINISHED PARSING AVI file");
            log.info("nr_frames="+nr_frames+" all_frame_size[bytes]="+all_frame_size+
                " mj2_size[bytes]="+mj2_size+
                " file_reported size[bytes]="+fChannel_mj2.size());
            end_er_time = System.currentTimeMillis();
            log.info("COPY NIO BUFFER time[ms]="+(end_er_time-start_time));

            // The scan ended without copying any codestream, so no output files are produced.
            if(img_number==0)
            {
                log.info("No frame found");
                JOptionPane.showMessageDialog(null,
                    "No frame could be extracted from file "+inFile.getName()+
                    "\nThe import will be aborted.", "Import error",JOptionPane.ERROR_MESSAGE);
                return;
            }

            // ********************* finished media data processing ************

            if(fChannel_mj2!=null) fChannel_mj2.close();
            if(fout_mj2!=null) fout_mj2.close();
            if(fChannel_jpeg!=null) fChannel_jpeg.close();
            if(fout_jpeg!=null) fout_jpeg.close();

            //check to see if we were signaled to stop thread
            if(forceStop) return;

            setStatus("Generating essence attribute file...",2);

            essence.setFileSize(outFile_mj2.length());
            // Progressive formats 4 and 5 store one frame per codestream; the others store fields,
            // so two codestreams make one frame. Example: 101 fields give a duration of 50.
            essence.setDuration(
                    (img_format.getFormat()==5 ||
                    img_format.getFormat()==4
                    ) ? img_number : img_number/2 );
            essence.setDescription(inFile.getName());
            essence.setFormat(img_format);

            outFile_vat=new File(inFile.getParentFile(),essence.getUID()+".vat");
            dos_vat=new FileOutputStream(outFile_vat);
            // The essence properties are written with a comment line that carries the current
            // time.
            essence.getNewProperties().store(dos_vat," Last updated "+new Date());
            try
            {
                if(dos_vat!=null)
                {
                    dos_vat.flush();
                    dos_vat.close();
                }
            }
            catch(IOException ex) {log.error("importTargaSequence.<Runnable>.run",ex);}

            // The list order is essence file, thumbnail, properties file.
            Vector<File> outputFiles= new Vector<File>(Arrays.asList(
                    new File[] {outFile_mj2,outFile_jpg,outFile_vat}));

            // Set when the user chose to keep a local copy in the free-space dialog; saveEssence
            // receives the source file, the outputs and the essence.
            if(saveResult == true)
            {
                setStatus("Saving imported Essence locally...",5);
                setErrorCode(0);//clear error code
                saveEssence(firstFile,outputFiles,essence);
            }

            // Published in inherited fields so that whoever picks up the result of the task can
            // find the new essence.
            encodedUid=essence.getUID();
            encodedEssence=essence;

            if(transfer_to_card == 0)
            {
                // The local-only path returns here; the finally block then runs cleanup() because
                // transfer_to_card is 0.
                setStatus("Local encode of UID "+encodedUid+" done.",7);
                return;//no need to wake the clean-up thread
            }
            // Otherwise the task stays in this status while run() keeps the thread waiting, until
            // quit or forceStop is set.
            setStatus("Waiting to transfer...",8);
        }
        catch(Exception e)
        {
            log.error("doWork - ",e);
            // run() catches the rethrown exception and turns it into a status message.
            throw e;//throw to up level
        }
        finally
        {
            //release buffers
            buffer=null;
            // Both buffers are dropped so the direct buffer can be reclaimed; System.gc() below
            // asks for that collection.
            out_buf=null;

            // Each stream is closed in its own try so that one failure cannot leave the others
            // open. Closing a stream that is already closed has no effect.
            try {if(fin_avi!=null) fin_avi.close(); }
            catch(IOException ex) {log.error("importAvi.<Runnable>.run",ex);}
            try {if(fChannel_avi!=null) fChannel_avi.close(); }
            catch(IOException ex) {log.error("importAvi.<Runnable>.run",ex);}
            try {if(fout_mj2!=null) fout_mj2.close(); }
            catch(IOException ex) {log.error("importAvi.<Runnable>.run",ex);}
            try {if(fChannel_mj2!=null) fChannel_mj2.close(); }
            catch(IOException ex) {log.error("importAvi.<Runnable>.run",ex);}
            try { if(dos_vat!=null) {dos_vat.close(); dos_vat=null;}
            }
            catch(IOException ex) {log.error("importTargaSequence.<Runnable>.run",ex);}
            // Cleared so a stop request for this run does not carry over into a later doWork call.
            forceStop=false;
            System.gc();
            //explicitly run the clean-up when the essence is kept locally
            if(transfer_to_card == 0 ) cleanup();
        }
    }
}
