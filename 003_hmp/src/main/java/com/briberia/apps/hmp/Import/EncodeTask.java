/*
 * Imports one video into a new essence, either from a .mov/.mp4 movie or from a numbered image
 * sequence, and later uploads the result to the card over FTP. run picks the importer from the
 * file extension. Each importer does the same steps in order: it reserves a UID, opens the essence
 * output and hands frames to a small pool of EncoderThread workers that write per-frame .p2ko
 * files (plus .p2ke for interlaced input). It then merges those files in frame order into the
 * essence, writes a 250-pixel JPEG thumbnail on its own thread and stores a .vat properties
 * description. The output File fields and filesToDelete are shared with cleanup, which deletes
 * them, and with transferFilesToCard, which sends the outputs to the card's video directory.
 * forceStop is polled between steps, and setStatus and setErrorCode report progress and outcome.
 */
package com.briberia.apps.hmp.Import;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.MovieFrameExtractor;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.tools.ErrorDialog;
import com.briberia.apps.hmp.tools.ImageCache;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Each instance is built for one starting file and one format. run performs the import once and
 * then idles until quit or forceStop, so the outputs stay on disk for transferFilesToCard.
 */
public class EncodeTask extends QueueTask 
{
    private static final Logger log = Logger.getLogger(EncodeTask.class);
    
    /**
     * if this task is encoding an image sequence, this is the first file of the image sequence
     * if this task is encoding a mov file, this is the mov file
     */
    protected File firstFile = null;
    //the format of the video to encode
    private VideoFormat format = VideoFormat.getVideoFormat(-1);
    
    /**
     * Files created during encoding process
     */
    protected File outFile_mj2 = null;
    /**
     * Thumbnail written as <uid>.jpg next to the source. It stays null until an import reaches the
     * thumbnail step, and cleanup deletes it only when it is set.
     */
    protected File outFile_jpg = null;
    /**
     * Description properties file <uid>.vat. transferFilesToCard sends it before the thumbnail and
     * the essence.
     */
    protected File outFile_vat = null;    
    /**
     * Intermediate per-frame .p2ko/.p2ke paths are queued here as frames are dispatched. The merge
     * deletes them as it reads them, and cleanup tries again. File.delete returns false for a path
     * already removed, so cleanup logs those entries too.
     */
    protected Vector<File> filesToDelete = new Vector<File>();
    
    /**
     *
     * Constructor
     */
    public EncodeTask(String priority, File firstFile, VideoFormat format) 
    {
        super(priority);
        
        this.firstFile = firstFile;
        this.format = format;
        
        // The source folder is registered as the encoding directory, and both importers also write
        // every output and intermediate file into that folder.
        setEncodingDirectories(new File[] { firstFile.getParentFile() });
        setStatus("Initialized.", 0);
    }
    
    /**
     * Main method of the class - basically implements the Runnable interface
     */
    @Override
    public synchronized void run() 
    {
        try
        {
            // A null firstFile means there is nothing to import, so the task only waits five
            // seconds and returns.
            if (firstFile != null)
            {
                startTimestamp = System.currentTimeMillis();
                
                // Matching is done on the lower-cased name, so any name ending in .mov or .mp4
                // (e.g. CLIP.MP4) takes the movie path. Anything else, such as shot_0001.tga, is
                // treated as one file of an image sequence.
                if (firstFile.getName().toLowerCase().matches(".*(\\.mov)|.*(\\.mp4)"))
                    importMovFile(firstFile);
                else
                {
                    // Only the sequence path clears the intermediate list first; the movie path
                    // appends to whatever the list already holds.
                    filesToDelete.removeAllElements();
                    importImageSequence(firstFile);
                }
                
                // Whether the import succeeded or not, run stays alive and polls every second
                // until quit or forceStop is set. wait releases this object's monitor, so the
                // synchronized cleanup can run meanwhile, set quit and end the loop within about a
                // second.
                do
                {
                    wait(1000L);
                } while (!quit && !forceStop);
                return;
            }
            
            wait(5000L);
        }
        catch (Exception e)
        {
            // Any exception either importer lets through ends up here. The message text decides
            // which status the user sees, and cleanup then deletes the outputs and marks the task
            // done.
            log.error("run - Exception in Encode Task", e);
            
            String errorMessage;
            
            // The check is a substring test, so any exception whose message contains this text
            // gets the write-access status instead of the generic one.
            if (e.getMessage() != null && e.getMessage().contains("(Access is denied)"))
                errorMessage = "Operation Cancelled. No write access on source directory.";
            else
                errorMessage = "Error encountered...";
            
            setStatus(errorMessage, 9);
            cleanup();
        }
    }
    
    /**
     *
     * Cleaning
     */
    @Override
    public synchronized void cleanup() 
    {
        //delete all encoded output files
        if (outFile_mj2!=null) outFile_mj2.delete();
        // Each output is deleted only if the import got far enough to assign it. File.delete just
        // returns false when the file is absent.
        if (outFile_jpg!=null) outFile_jpg.delete();
        if (outFile_vat!=null) outFile_vat.delete(); 
        
        //delete intermediate encoded frame files
        for(File f : filesToDelete)
            if (!f.delete())
                log.error("Cleanup - Unable to delete file "+f);
        
        // Setting quit ends the polling loop in run. taskDone and a zero ETA report completion
        // even when cleanup follows an error.
        quit = true;
        setETA(0);
        taskDone = true;
    }
    
    /**
     * Transfers all the result files to the card.
     */
    @Override
    public void transferFilesToCard() throws FTPException, IOException
    {
        // With no card attached there is nothing to send, so the task is reported as finished at
        // once.
        if (card==null)
        {
            setStatus("Transfer Done.", 7);
            return;
        }
        FTPClient client=null;
        try
        {
            // One FTP client is borrowed from the card for all three uploads, and the finally
            // block hands it back whether the transfers succeed or throw.
            client = card.getFTPClient(1);
            
            long transferredSize = 0;
            overallTotal = 0;
            //determine total size so we can provide accurate progress feedback
            if (outFile_jpg != null) transferredSize += outFile_jpg.length();
            if (outFile_mj2 != null) transferredSize += outFile_mj2.length();
            if (outFile_vat != null) transferredSize += outFile_vat.length();
            // Before each upload the progress range is reset to that file's length and progress to
            // zero, so the bar shows per-file progress rather than overall progress.
            setMaxProgress(outFile_vat.length());
            setProgress(0);

            // Files go in the order description, thumbnail, essence, each only if it exists
            // locally, and all into the card's video directory.
            if (outFile_vat.exists())
            {
                setStatus("Transferring description file...", 6);
                transferFile(outFile_vat, "video", client);
            }
            setMaxProgress(outFile_jpg.length());
            setProgress(0);

            if (outFile_jpg.exists())
            {
                setStatus("Transferring thumbnail...", 6);
                transferFile(outFile_jpg, "video", client);
            }
            setMaxProgress(outFile_mj2.length());
            setProgress(0);
            if (outFile_mj2.exists())
            {
                setStatus("Transferring essence file...", 6);
                transferFile(outFile_mj2, "video", client);
            }
            
            // When encodedUid is -1 the status omits it; otherwise it names the UID the importer
            // assigned.
            if (encodedUid == -1)
                setStatus("Transfer Done.", 7);
            else
                setStatus("Transfer of UID " + encodedUid + " Done.", 7);
                
            // reload disk usage
            card.commandGetDiskUsage();
        }
        finally
        {
            // The ETA is cleared and the client released even when an upload throws, and the
            // exception still reaches the caller.
            setETA(0);
            card.releaseFTPClient(client);
        }
    }
    
    /**
     * encode the video and store result on local disk
     * @param movFile mov file to import
    */
    private void importMovFile(File movFile) throws Exception
    {
        // This outer try only adds logging and the QuickTime message for ClassNotFoundException
        // before rethrowing, so run still sees every failure.
        try
        {
            //get some information from the file
            MovieFrameExtractor mfe = new MovieFrameExtractor(movFile.getAbsolutePath());
            
            //initialize local variables
            EncoderThread [] encoderThreads = new EncoderThread[3];
            
            FileInputStream fis = null;
            DataInputStream dis = null;
            byte[] completeFile = null;            
            BufferedImage bim = null;
            long totalEncodedSize = 0;
            DataOutputStream dos_mj2 = null;
            // The output fields are reset so that cleanup only ever deletes files that this call
            // creates.
            outFile_mj2 = null;
            outFile_jpg = null;
            outFile_vat = null;
                        
            // forceStop is checked before each costly step. A cancel sets the cancel status and
            // error code 1, then returns normally, which leaves run waiting for quit.
            if (forceStop)
            {
                setStatus("Operation Cancelled by user", 9);
                setErrorCode(1);
                return;
            }
            
            //generate the filename for the essence
            log.info("importMovFile - Creating new essence...");
            setStatus("Creating new essence...", 1);
            // A fresh video UID is requested from the data manager, and the essence filename
            // derived from it names the output placed beside the movie.
            VideoEssence essence = new VideoEssence(dataMgr.getAvailableUID("video"));
            outFile_mj2 = new File(movFile.getParentFile(), essence.getFilename());
            // idx counts frames for the extractor and starts at 1, while the loop counter i and
            // the intermediate file numbers start at 0. cnt is the counter passed to each worker.
            int idx=1, estimatedNbFrames=mfe.getFrameCount(), cnt=0;
            
            try
            {
                // The progress range is the extractor's frame count, which also bounds the encode
                // loop and the merge loop.
                setMaxProgress(estimatedNbFrames);
                
                if (forceStop)
                {
                    setStatus("Operation Cancelled by user", 9);
                    setErrorCode(1);
                    return;
                }
                
                long startEncode = System.currentTimeMillis();
                
                boolean interlaced = false;
                // Frame 1 is read here for the height test and the thumbnail. It is read again as
                // the first frame of the encode loop, because idx is still 1 there.
                bim = mfe.getFrame(idx);
                int imageHeight = bim.getHeight();
                //check if this is a progressive frame
                interlaced = (imageHeight!=720);            
                boolean even_odd = false;
                // Format, key flag, duration and size estimate are set only while the new essence
                // has no format yet.
                if (essence.getFormat().isUnknownFormat())
                {
                    essence.setFormat(format);
                    // even_odd comes from the chosen format's key flag and is passed to
                    // getEncoderRateFactor for every frame.
                    even_odd = format.isKey();
                    
                    setStatus("Checking available space...", 1);
                    essence.setDuration(mfe.getFrameCount());
                    //compute rough estimate of encoded file size
                    encodedEssenceApproxSize = ((long) ((bim.getWidth()==720?25L:100L) * 1024L * 1024L * essence.getDuration() * 1.01 / (8.0*essence.getFrameRate())));
                    // The estimate above takes 25 when the first frame is 720 wide and 100
                    // otherwise, multiplies by 1024*1024, the duration and 1.01, then divides by 8
                    // times the frame rate. For example, 100 * 1048576 * 300 * 1.01 / (8 * 30) =
                    // 132,382,720 for 300 frames at a rate of 30. If the card reports less free
                    // space than the estimate, the user is asked whether to continue.
                    if (card.getDiskUsage().getFreeSpace() < encodedEssenceApproxSize)
                    {
                        // Only an explicit No cancels. Yes, or closing the dialog (which returns
                        // CLOSED_OPTION), falls to default and the import continues.
                        switch (JOptionPane.showConfirmDialog(HMPUtility.getInstance(),
                                ("You may not have enough disk space to import this essence.\n\n"
                                + ("\tWorst case final size of this essence: ") + U.formatDiskSize(encodedEssenceApproxSize)+"\n"
                                + ("\tFree space left on disk: ") + U.formatDiskSize(card.getDiskUsage().getFreeSpace()) + "\n\n"
                                + "If you are importing an essence that has a low level of details (constant\n"
                                + "colors across the screen, recurrent blocs in the image, etc.) the compressor\n"
                                + "might be able to fit the essence in the free space left.  If you continue with\n"
                                + "the import process, there is a possibility that it will fail.  Do you want to continue?\n"),
                                "Low disk space on the card",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE))
                        {
                            case JOptionPane.NO_OPTION:
                                setStatus("Operation Cancelled. Not enough free space.", 9);
                                setErrorCode(1);
                                return;
                            default:
                                break;
                        }
                    }
                }
                                
                //create the output for the mj2 file 
                dos_mj2 = new DataOutputStream(new FileOutputStream(outFile_mj2));

                // The essence output is already open at this point, so this cancel path closes it
                // before returning.
                if (forceStop)
                {
                    setStatus("Operation Cancelled by user", 9);
                    setErrorCode(1);
                    dos_mj2.close();
                    return;
                }
                
                // The thumbnail is named from the UID, e.g. 42.jpg, and sits in the movie's
                // folder.
                outFile_jpg = new File(movFile.getParentFile(), essence.getUID()+".jpg");
                final DataOutputStream dos_jpg = new DataOutputStream(new FileOutputStream(outFile_jpg));
                // The first frame is captured in a final local for the anonymous thread, which
                // scales and writes the JPEG while the frames are being encoded. This path starts
                // the thread but never joins it.
                final BufferedImage thumbnail = bim;
                Thread t = new Thread()
                {
                    public void run()
                    {
                        // The encoder writes straight into the thumbnail file stream, and the
                        // thread flushes and closes that stream itself.
                        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(dos_jpg);
                        int width = thumbnail.getWidth();
                        int height = thumbnail.getHeight();
                        // The larger side becomes 250 and the other is scaled with integer
                        // division. 1920x1080 gives 250x140 (1080*250/1920 = 140.6, truncated),
                        // 480x640 gives 187x250, and a square image gives 250x250.
                        int destWidth = (width>=height?250:width*250/height);//keep aspect ratio and put 250 for biggest dimension
                        int destHeight = (height>=width?250:height*250/width);
                        // getScaledInstance returns a plain Image. When it is not a BufferedImage
                        // it is drawn onto a new RGB buffer, because encode takes a BufferedImage.
                        Image compresedImage = thumbnail.getScaledInstance(destWidth, destHeight, 0);
                        if (!(compresedImage instanceof BufferedImage))
                        {
                            BufferedImage bufImg = new BufferedImage(destWidth, destHeight, BufferedImage.TYPE_INT_RGB);
                            bufImg.getGraphics().drawImage(compresedImage, 0, 0, null);
                            compresedImage = (Image)bufImg;
                        }

                        try
                        {
                            encoder.encode((BufferedImage)compresedImage);
                            dos_jpg.flush();
                            dos_jpg.close();
                        }
                        catch (IOException e)
                        {
                            // A failed thumbnail write is only logged, and the import continues
                            // with whatever the file holds.
                            log.error("importMovFile.<Runnable>.run", e);
                        }
                    }
                };
                t.setName("Saving thumbnail");
                t.start();
                
                //do each frame encoding in thread until last frame is encoded
                for(int i=0 ; i< estimatedNbFrames; i++)
                {
                    // A cancel in the middle of the loop returns without stopping the workers
                    // here; the finally block below sets their terminate flags.
                    if (forceStop)
                    {
                        setStatus("Operation Cancelled by user", 9);
                        setErrorCode(1);
                        return;
                    }
                    
                    setStatus("Importing frame "+i+"...", 2);
                    // Progress is 1-based, so once frame 0 is dispatched the bar shows 1 of the
                    // frame count.
                    setProgress(i+1);
                    //prepare for deletion after encoding
                    filesToDelete.add(new File(movFile.toString()+"_"+i+".p2ko"));
                    // Both intermediate names are queued for every frame so cleanup can find them,
                    // even though the merge reads the .p2ke only for interlaced input. Each name
                    // is the movie's full path plus _i, e.g. clip.mov_7.p2ko.
                    filesToDelete.add(new File(movFile.toString()+"_"+i+".p2ke"));
                    
                    //get image for encoding and reserve a thread for encoding it
                    EncoderThread et = null; //reserve a thread
                    // Scans the three slots in order and takes the first usable one. An empty slot
                    // gets a new EncoderThread, status 0 is reused directly, status 2 is reused
                    // after its encoded size is added to totalEncodedSize, and status 3 aborts the
                    // import with that worker's exception as the cause. Any other status skips the
                    // slot. The 200 ms sleep follows every scan, including the one that found a
                    // slot.
                    while (et == null)
                    {
                        for(int idxEnc=0; idxEnc<encoderThreads.length ; idxEnc++)
                        {
                            if (encoderThreads[idxEnc]==null)
                            {
                                encoderThreads[idxEnc] = new EncoderThread();
                                et = encoderThreads[idxEnc];
                                break;
                            }
                            int curStatus = encoderThreads[idxEnc].getStatus();
                            if (curStatus==0)
                            {
                                et = encoderThreads[idxEnc];
                                break;
                            }
                            else if (curStatus==2)
                            {
                                totalEncodedSize += encoderThreads[idxEnc].getEncodedSize();
                                et = encoderThreads[idxEnc];
                                break;
                            }
                            else if (curStatus==3)
                            {
                                throw new Exception("Encoder thread failed", encoderThreads[idxEnc].exception);
                            }
                        }
                        try{Thread.sleep(200);}catch(Exception e){}
                    }
  
                    //prepare thread
                    synchronized(et)
                    {
                        // Parameters are set while this worker's monitor is held, which notify
                        // requires. A NEW thread is started; a thread that has already started is
                        // woken by notify on its own monitor to take the next job.
                        et.setName("Encoding frame " + i);
                        // idx advances here, so loop frame i is extractor frame i+1.
                        BufferedImage bim2 = mfe.getFrame(idx++); 

                        // The .tga name is built from the same movie path and index as the
                        // .p2ko/.p2ke names queued above. cnt and interlaced go to the worker
                        // along with the image.
                        et.setParams(movFile.toString()+"_"+i+".tga", bim2, essence.getEncoderRateFactor(even_odd), cnt, interlaced);
                        if (et.getState()==Thread.State.NEW)
                        {
                            et.start(); //start thread
                        }
                        else
                        {
                            et.notify();
                        }                        
                    }
                    // cnt steps by two per interlaced frame, so frames 0, 1, 2 get cnt 0, 2, 4;
                    // for progressive frames they get 0, 1, 2.
                    cnt++;
                    if (interlaced) cnt++;
                }
                
                // Every worker is told to terminate before any is joined, so no join waits on a
                // worker that has not yet been signalled.
                for (int i=0; i<encoderThreads.length; i++)
                {
                    if (encoderThreads[i]!=null)
                    {
                        encoderThreads[i].setTerminate(true);
                    }
                }                
                for (int i=0; i<encoderThreads.length; i++)
                {
                    if (encoderThreads[i]!=null)
                    {
                        try
                        {
                            encoderThreads[i].join();
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupted join is only logged, and the merge goes ahead.
                            log.error("run - interrupted in join", e);
                        }
                    }
                }
                long endEncode = System.currentTimeMillis();                
                log.debug("Encoded all frames in "+(endEncode-startEncode)+"ms");
                
                long startMerge = System.currentTimeMillis();
                int imageFileNumber=0;
                long totalSize=0;
                //merge files, in order of frame, into single output
                try
                {
                    fis = null;
                    dis = null;
                    completeFile = null;
                    
                    for(imageFileNumber=0 ; imageFileNumber<estimatedNbFrames ;imageFileNumber++ )    
                    {
                        // Each frame's .p2ko is read whole, deleted and appended to the essence.
                        // For interlaced input its .p2ke follows, so the essence holds the frames
                        // in index order with each .p2ko part before its .p2ke part.
                        String p2kFileName = movFile.getAbsolutePath() + "_" + String.valueOf(imageFileNumber) + ".p2ko";
                        fis = new FileInputStream(p2kFileName);
                        dis = new DataInputStream(fis);

                        completeFile = new byte[dis.available()];
                        dis.readFully(completeFile);
                        totalSize += completeFile.length;

                        dis.close();
                        fis.close();
                        
                        //delete the p2k file
                        (new File(p2kFileName)).delete();
                        
                        //write to merged out file
                        dos_mj2.write(completeFile);

                        if (interlaced)
                        {
                            p2kFileName = movFile.getAbsolutePath() + "_" + String.valueOf(imageFileNumber) + ".p2ke";
                            fis = new FileInputStream(p2kFileName);
                            dis = new DataInputStream(fis);

                            completeFile = new byte[dis.available()];
                            dis.readFully(completeFile);
                            totalSize += completeFile.length;

                            dis.close();
                            fis.close();
                            
                            //delete the p2k file
                            (new File(p2kFileName)).delete();
                            
                            //write to merged out file
                            dos_mj2.write(completeFile);
                        }
                    }
                    long endMerge = System.currentTimeMillis();                
                    log.debug("Merged all frames in "+(endMerge-startMerge)+"ms");
                }
                catch(Exception e)
                {
                    // imageFileNumber is declared outside this try so the log names the frame
                    // whose intermediate failed, e.g. a missing clip.mov_12.p2ko, before the
                    // exception is rethrown.
                    log.error("Couldn't merge files for frame " + imageFileNumber, e);
                    throw e;
                }

                //generate description file
                outFile_vat = new File(movFile.getParentFile(), essence.getUID()+".vat");
                // The movie's file name becomes the description, and Properties.store writes the
                // essence properties with a comment line that carries the current date.
                FileOutputStream fos = new FileOutputStream(outFile_vat);
                essence.setDescription(movFile.getName());                
                essence.getNewProperties().store(fos," Last updated "+new Date());
                final FileOutputStream fos_final = fos;
                // The stream is closed at once and fos cleared; a failure to close is only logged.
                try { fos_final.flush(); fos_final.close(); fos = null; } catch (IOException e) { log.error("importMovFile.<Runnable>.run", e);}
                
                // When saveResult is set, the three outputs go to saveEssence in the order
                // essence, thumbnail, description.
                Vector<File> filesToSaveLocally = new Vector<File> (Arrays.asList(new File[] { outFile_mj2, outFile_jpg, outFile_vat }));
                if (saveResult)
                {
                    setStatus("Saving imported Essence locally...", 5);
                    setErrorCode(0);
                    saveEssence(movFile, filesToSaveLocally, essence);
                }
                // encodedUid and encodedEssence are set only after every output has been written,
                // so the transfer status names a UID only for a completed import.
                encodedUid = essence.getUID();
                encodedEssence = essence;
                setStatus("Waiting to transfer...", 8);
            }
            catch (Exception e)
            {
                log.error("Exception while importing MOV file", e);
                throw e;
            }
            finally
            {
                // Whatever the outcome, the essence stream is flushed and closed with errors
                // ignored, and every worker is told to terminate without being joined.
                try
                {
                    if (dos_mj2!=null)
                    {
                        dos_mj2.flush();
                        dos_mj2.close();                       
                    }
                } catch (Exception e){}
                for (int i=0; i<encoderThreads.length ; i++)
                {
                    if (encoderThreads[i]!=null)
                    {
                        encoderThreads[i].setTerminate(true);
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.error("importMovFile - Exception encountered", e);
            // A ClassNotFoundException is reported to the user as a missing QuickTime library
            // before being rethrown.
            if (e instanceof ClassNotFoundException)
            {
                U.errmsg(HMPUtility.getInstance(), "Cannot find QuickTime Library.\nThe selected file (" + movFile.getName() + ") requires QuickTime to be installed.");
            }
            throw e;
        }
    }
    
    /**
     * 
     * User has selected a TGA or IMG sequence to be imported so we will import the image
     * sequence represented by the TGA or IMG file    
     * @param lastSelectedFile
     * @throws Exception
     */
    private void importImageSequence(File lastSelectedFile) throws Exception
    {
        // The system property hmp.j2kencoder.evenFirst is read here only to log it; nothing else
        // in this method depends on it.
        if (Boolean.getBoolean("hmp.j2kencoder.evenFirst"))
        {
            log.info("importImageSequence - encoding even field first");
        }

        //some variables used but need to be declared out of the main part
        EncoderThread[] encoderThreads = new EncoderThread[4];
        // spaceProblem and essenceInProcess live outside the try so the final block can remove the
        // new essence from the data manager after a space failure or a cancel.
        boolean spaceProblem = false;
        VideoEssence essenceInProcess = null;
       
        // The streams are declared outside the try so the outer finally can close whichever ones
        // were opened.
        DataOutputStream dos_jpg = null;
        DataOutputStream dos_mj2 = null;
        FileOutputStream fos = null;
        try
        {
            if (forceStop)
            {
                setStatus("Operation Cancelled by user", 9);
                setErrorCode(1);
                return;
            }
            setStatus("Detecting filename pattern...", 1);
            File dataDir = lastSelectedFile.getParentFile();

            //compute filename pattern for sequence
            final Pattern pattern = Pattern.compile("(.*\\D)(\\d+)(\\..*)");
            // The pattern needs a non-digit, then digits, then a dot and an extension.
            // shot_0042.tga gives prefix shot_, digits 0042 (padding length 4) and suffix .tga.
            // Names such as 0042.tga or clip.tga do not match and are imported as a single frame.
            String input = lastSelectedFile.getName();
            Matcher matcher = pattern.matcher(input);
            boolean noMatch = !matcher.matches();
            String prefix;
            int paddingLength;
            String suffix;
            DecimalFormat df;
            if (noMatch)
            {
                // no pattern matched - treat as a single output file
                log.info("importImageSequence - Filename pattern not matched in '" + input + "', importing as single frame");
            }
            // With no match, the whole name becomes the prefix, with no digits and an empty
            // suffix.
            prefix = noMatch ? input : matcher.group(1);
            paddingLength = noMatch ? 0 : matcher.group(2).length();
            suffix = noMatch ? "" : matcher.group(3);
            log.info("prefix=" + prefix + " numberLength=" + paddingLength + " extension=" + suffix);

            // create decimal format for filename numbers
            // also create a string of all 0s the same length as the number in the filename
            String padding = "00000000000000".substring(0, paddingLength);
            // padding is a run of zeros as long as the matched digits, e.g. 0000. It serves as the
            // DecimalFormat pattern, so 7 formats as 0007, and also builds the index-0 file name.
            df = new DecimalFormat(padding);
            
            if(forceStop)
            {
                setStatus("Operation Cancelled by user", 9);
                setErrorCode(1);
                return;
            }

            //generate the filename for the essence
            log.info("importImageSequence - Creating new essence...");
            setStatus("Creating new essence...", 1);
            // essenceInProcess keeps a reference for the final block, which may delete this
            // essence again.
            essenceInProcess = new VideoEssence(dataMgr.getAvailableUID("video"));
            VideoEssence essence = essenceInProcess;
            // imageFileNumber starts at 1 and becomes 0 only if a zero-numbered file exists.
            // frames counts the dispatched files and later becomes the stored duration.
            int imageFileNumber = 1, cnt = 0;
            long totalEncodedSize = 0;
            int frames = 0;            
            outFile_mj2 = new File(lastSelectedFile.getParentFile(), essence.getFilename());
            BufferedImage frameImage = null;
            File inputFile = null;
            File [] inputFiles = null;
            int fileOffset=0;
            long totalSize;
            try
            {
                setStatus("Counting number of images in sequence...", 1);
                //check if the files should start from 0 or 1 (can be at either 0 or 1 but not both since 0 would be considered)
                File testfile_start_0 = new File(dataDir, prefix + padding + suffix);
                // A sequence may start at index 0 (shot_0000.tga) or at 1. When the 0 file exists
                // it wins, and index 1 is checked only otherwise.
                if (!noMatch && testfile_start_0.exists())
                {
                    log.info("imageFileNumber = 0");
                    imageFileNumber = 0;
                }
                if(imageFileNumber != 0 && !noMatch)
                {
                    File testfile_start_1 = new File(dataDir, prefix + df.format(imageFileNumber) + suffix);
                    // If neither index 0 nor index 1 exists, the selected file is imported alone,
                    // even though its name matched.
                    if (!testfile_start_1.exists())
                    {
                        log.info("importImageSequence - Filename '" + input + "' matched pattern, but still treating as single file " +
                                "because there are no images at indices 0 or 1");
                        noMatch = true;
                    }
                }
                    
                // start and totalCount bracket the sequence; after the scan, totalCount holds the
                // last existing index.
                int start = imageFileNumber; //remember file number where we started
                int totalCount = imageFileNumber; //number of the last file of the sequence
                
                if (!noMatch)
                {
                    // Walks upward from the start index until a file is missing, then steps back
                    // one. With shot_0001 to shot_0120 present, the probe stops at 0121 and
                    // totalCount ends at 120. The first gap ends the sequence.
                    while(true)
                    {
                        String filename = noMatch ? input : (prefix + df.format(totalCount) + suffix);
                        File imageFile = new File(dataDir, filename);
                        log.info("importImageSequence - looking for: " + imageFile);
                        if(!imageFile.exists())
                        {
                            //we are stopping as file does not exist
                            log.info("importImageSequence - Stopping as file does not exist: " + imageFile);
                            totalCount--; //to get to the last file that exists
                            log.info("importImageSequence - Last Targa: " + totalCount);
                            break;
                        }
                        totalCount++;
                    }
                }

                // A sequence of one file is handled like an unmatched name.
                if (start == totalCount)
                    noMatch = true;

                // The frame count is totalCount - start + 1, e.g. 120 for indices 1 to 120. It
                // also sizes inputFiles, which records each dispatched file in order for the
                // merge.
                setMaxProgress(totalCount-start+1);

                boolean interlaced ;
                inputFiles = new File[totalCount-start+1];

                if (forceStop)
                {
                    setStatus("Operation Cancelled by user", 9);
                    setErrorCode(1);
                    return;
                }
                
                long startEncode = System.currentTimeMillis();

                //get first frame to detect the image size
                byte[] completeFile = null;
                MovieFrameExtractor mfe = null;
                
                String first_filename = noMatch ? input : (prefix + df.format(imageFileNumber) + suffix);
                File first_imageFile = new File(dataDir, first_filename);

                // The first image comes from the image cache when it can be read there. Otherwise
                // frame 1 of a MovieFrameExtractor on that file is tried, and a failure is only
                // logged.
                Icon icon = ImageCache.getImage(first_imageFile.toURI().toURL());
                if (icon == null)
                {
                    try
                    {
                        mfe = new MovieFrameExtractor(first_imageFile.getAbsolutePath());
                        icon = new ImageIcon(mfe.getFrame(1));
                    }
                    catch(Exception e)
                    {
                        log.info(e);
                    }
                }

                // The height of this first image drives the interlace test below, and its width
                // drives the size estimate.
                int height = icon.getIconHeight();

                boolean even_odd = false;
                if (essence.getFormat().isUnknownFormat())
                {
                    even_odd = format.isKey();
                    essence.setFormat(format);

                    setStatus("Checking available space...", 1);

                    // Duration is set to the frame count before the estimate so the same formula
                    // as the movie path applies.
                    essence.setDuration(totalCount-start+1);
                    //compute rough estimate of encoded file size
                    encodedEssenceApproxSize = ((long) ((icon.getIconWidth()==720?25L:100L) * 1024L * 1024L * essence.getDuration() * 1.01 / (8.0*essence.getFrameRate())));
                    // Uses the same estimate and prompt as the movie path, based on the first
                    // image's width and the sequence length; here the dialog has no parent window.
                    if (card.getDiskUsage().getFreeSpace() < encodedEssenceApproxSize)
                    {
                        switch (JOptionPane.showConfirmDialog(null,
                                ("You may not have enough disk space to import this essence.\n\n"
                                + ("\tWorst case final size of this essence: ") + U.formatDiskSize(encodedEssenceApproxSize)+"\n"
                                + ("\tFree space left on disk: ") + U.formatDiskSize(card.getDiskUsage().getFreeSpace()) + "\n\n"
                                + "If you are importing an essence that has a low level of details (constant\n"
                                + "colors across the screen, recurrent blocs in the image, etc.) the compressor\n"
                                + "might be able to fit the essence in the free space left.  If you continue with\n"
                                + "the import process, there is a possibility that it will fail.  Do you want to continue?\n"),
                                "Low disk space on the card",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE))
                        {
                            case JOptionPane.NO_OPTION:
                                setStatus("Operation Cancelled. Not enough free space.", 9);
                                setErrorCode(1);
                                return;
                            default:
                                break;
                        }
                    }
                }

                //create the output for the mj2 file
                dos_mj2 = new DataOutputStream(new FileOutputStream(outFile_mj2));

                if (forceStop)
                {
                    setStatus("Operation Cancelled by user", 9);
                    setErrorCode(1);
                    return;
                }

                //check if this is a progressive frame
                interlaced = (height!=720);
                // As in the movie path, height 720 is progressive and any other height interlaced.
                // e keeps a worker failure found while reserving a slot, so dispatching stops and
                // the error is reported after the workers are joined.
                Exception e = null;
                //encode in threads!
                //do each frame encoding in thread until last frame is encoded
                outer:
                while (true)
                {
                    // A cancel returns from inside the loop; the finally block below sets the
                    // workers' terminate flags.
                    if(forceStop)
                    {
                        setStatus("Operation Cancelled by user", 9);
                        setErrorCode(1);
                        return;
                    }
                    // The loop ends once fileOffset passes the last slot of inputFiles, that is,
                    // after totalCount - start + 1 files.
                    if (fileOffset>(totalCount-start))
                    {
                        break;
                    }
                    // Files are taken in index order. For a single file the selected name is used,
                    // and the loop leaves after one pass.
                    String filename = noMatch ? input : (prefix + df.format(imageFileNumber) + suffix);
                    inputFile = new File(dataDir, filename);
                    inputFiles[fileOffset++] = inputFile;

                    setStatus("Importing "+inputFile+"...", 2);
                    // Progress is set to the file index itself, so a sequence starting at 0 shows
                    // 0 for its first file.
                    setProgress(imageFileNumber);

                    //prepare for deletion after encoding
                    String p2koFilename = inputFile.toString().toLowerCase().replaceAll("(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ko");
                    // Intermediate names come from the lower-cased input path with its image
                    // extension swapped, so C:\Shots\A_0001.TGA gives c:\shots\a_0001.p2ko and
                    // .p2ke. When no extension is replaced, e.g. for a .png, the suffix is
                    // appended instead, so a queued name never equals the source file that cleanup
                    // would delete.
                    String p2keFilename = inputFile.toString().toLowerCase().replaceAll("(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ke");
                    //if we couldn't replace and inputFile contains the string, just append .p2ko, .p2ke to the end prevent deletion of the original file
                    if(p2koFilename.toLowerCase().equals(inputFile.toString().toLowerCase())) p2koFilename = p2koFilename + ".p2ko";
                    if(p2keFilename.toLowerCase().equals(inputFile.toString().toLowerCase())) p2keFilename = p2keFilename + ".p2ke";
                    filesToDelete.add(new File(p2koFilename));
                    filesToDelete.add(new File(p2keFilename));

                    EncoderThread et = null; //reserve a thread
                    // Uses the same slot scan as the movie path, over four workers. Here a failed
                    // worker (status 3) is taken as the slot and its exception kept in e, and
                    // after the 200 ms sleep the method leaves the outer loop instead of throwing.
                    while (et == null)
                    {
                        for(int idxEnc=0; idxEnc<encoderThreads.length ; idxEnc++)
                        {
                            if (encoderThreads[idxEnc]==null)
                            {
                                encoderThreads[idxEnc] = new EncoderThread();
                                et = encoderThreads[idxEnc];
                                break;
                            }
                            else
                            {
                                int curStatus = encoderThreads[idxEnc].getStatus();
                                switch(curStatus)
                                {
                                case 0:
                                    et = encoderThreads[idxEnc];
                                    break;
                                case 2:
                                    totalEncodedSize += encoderThreads[idxEnc].getEncodedSize();
                                    et = encoderThreads[idxEnc];
                                    break;
                                case 3:
                                    e = encoderThreads[idxEnc].exception;
                                    et = encoderThreads[idxEnc];
                                    break;
                                }
                                // The break inside the switch only leaves the switch, so this
                                // second break stops the slot scan once a slot has been chosen.
                                if (et!=null)
                                {
                                    break;
                                }
                            }
                        }
                        try{Thread.sleep(200);}catch(Exception ex){}
                        //if there is an error, immediately stop procression
                        if (e!=null)
                        {
                            break outer;
                        }
                    }
                    
                    synchronized(et)
                    {                        
                        et.setName("Encoding " + (interlaced?"interlaced":"progressive") + " frame "+cnt);

                        // A .jp2 input is decoded to an image through MovieFrameExtractor before
                        // being handed over; other inputs are passed by absolute path with 0 where
                        // an image would go. The test is case-sensitive on the path as given.
                        if (inputFile.toString().endsWith(".jp2"))
                        {
                            //generate image
                            try
                            {
                                mfe = new MovieFrameExtractor(inputFile.getAbsolutePath());
                                frameImage = mfe.getFrame(1);
                                et.setParams(inputFile.toString(), frameImage, essence.getEncoderRateFactor(even_odd), cnt, interlaced);
                            }
                            catch(Exception ex)
                            {
                                // A decode failure ends the import with error code 3. The finally
                                // block still closes the essence stream and sets the workers'
                                // terminate flags.
                                log.info("unrecoverable error for encode task: "+ex);
                                setStatus("Unrecoverable error", 5);
                                setErrorCode(3);
                                return;
                            }
                        }
                        else
                        {
                            try
                            {
                                et.setParams(inputFile.getAbsolutePath(), 0, essence.getEncoderRateFactor(even_odd), cnt, interlaced);
                            }
                            catch(Exception ex)
                            {
                                // A failure while setting path parameters is only logged, and the
                                // worker is still started or notified.
                                log.error("importImageSequence - ", ex);
                            }
                        }
                        // A new worker is started; otherwise it is woken through the monitor held
                        // here, as in the movie path.
                        if (et.getState()==Thread.State.NEW)
                        {
                            et.start(); //start thread
                        }
                        else
                        {
                            et.notify();
                        }
                    }
                    
                    // cnt steps by two for interlaced frames, and frames counts the files
                    // dispatched.
                    cnt++;
                    if (interlaced) cnt++;
                    frames++;
                    if (noMatch)
                        break;
                    else
                        imageFileNumber++;
                }
                
                // Terminate flags are set on all workers before any join, as in the movie path.
                for (int i=0; i<encoderThreads.length; i++)
                {
                    if (encoderThreads[i]!=null)
                    {
                        encoderThreads[i].setTerminate(true);
                    }
                }

                for (int i=0; i<encoderThreads.length; i++)
                {
                   if (encoderThreads[i]!=null)
                   {
                        try
                        {
                            encoderThreads[i].join();
                        }
                        catch (InterruptedException ex)
                        {
                            log.error("run - interrupted in join", ex);
                        }
                    }
                }
                
                // After all workers have stopped, a recorded failure decides the status. An
                // IOException whose message is exactly this out-of-space text gets error code 4;
                // anything else gets code 3. The essence stream is closed, and cleanup deletes the
                // outputs and intermediates.
                if (e!=null)
                {
                    log.error("importImageSequence - Error catched while encoding ", e);
                    if ((e instanceof IOException) && (e.getMessage().equals("There is not enough space on the disk")) )
                    {
                        setStatus("Missing disk space. Please do some cleanup.", 9);
                        setErrorCode(4);
                    }
                    else
                    {
                        setStatus("Error while encoding image sequence", 9);
                        setErrorCode(3);
                    }
                    
                    //delete all files processed including partial output
                    try{ dos_mj2.close();} catch(Exception ex) {}
                    cleanup();
                    return;
                }
                long endEncode = System.currentTimeMillis();
                System.out.println("Encoded all frames in "+(endEncode-startEncode)+"ms");
                
                long startMerge = System.currentTimeMillis();
                int idxMerge = 0;
                totalSize=0;
                
                //merge files, in order of frame, into single output
                try
                {
                    FileInputStream fis = null;
                    DataInputStream dis = null;
                    completeFile=null;

                    // The merge stops at the first unused slot of inputFiles. Each file's .p2ko,
                    // then its .p2ke when interlaced, is read whole, deleted and appended, and
                    // totalSize becomes the essence's stored file size.
                    for(idxMerge=0 ; idxMerge<inputFiles.length && (inputFiles[idxMerge]!=null) ; idxMerge++ )    
                    {
                        String p2kFileName = inputFiles[idxMerge].toString().toLowerCase().replaceAll("(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ko");
                        fis = new FileInputStream(p2kFileName);
                        dis = new DataInputStream(fis);

                        completeFile = new byte[dis.available()];
                        dis.readFully(completeFile);
                        totalSize += completeFile.length;

                        dis.close();
                        fis.close();
                        
                        //delete the p2k file
                        (new File(p2kFileName)).delete();
                        
                        //write to merged out file
                        dos_mj2.write(completeFile);

                        if (interlaced)
                        {
                            p2kFileName = inputFiles[idxMerge].toString().toLowerCase().replaceAll("(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ke");
                            fis = new FileInputStream(p2kFileName);
                            dis = new DataInputStream(fis);

                            completeFile = new byte[dis.available()];
                            dis.readFully(completeFile);
                            totalSize += completeFile.length;

                            dis.close();
                            fis.close();
                            
                            //delete the p2k file
                            (new File(p2kFileName)).delete();
                            
                            //write to merged out file
                            dos_mj2.write(completeFile);
                        }
                    }
                    long endMerge = System.currentTimeMillis();
                    System.out.println("Merged all frames in "+(endMerge-startMerge)+"ms");
                }
                catch(Exception ex)
                {
                    // idxMerge is the failing position in inputFiles, counted from 0.
                    System.out.print("Couldn't merge files for frame " + idxMerge);
                    ex.printStackTrace();
                    throw ex;
                }
            }
            finally
            {
                // Even when the merge threw, the essence stream is flushed and closed before the
                // thumbnail and description are built, and the workers are told to terminate.
                if (dos_mj2!=null)
                {
                    dos_mj2.flush();
                    dos_mj2.close();
                }
                for (int i=0; i<encoderThreads.length; i++)
                {
                    if (encoderThreads[i]!=null)
                    {
                        encoderThreads[i].setTerminate(true);
                    }
                }
            }

            //if user force this process to stop, do it
            if (forceStop)
            {
                // Because forceStop is set, the outer finally also asks the data manager to delete
                // the new essence.
                setStatus("Operation Cancelled by user", 9);
                setErrorCode(1);
                return;
            }

            //use a frame from the middle of the sequence for thumbnail
            log.info("importImageSequence - Generating thumbnail");
            // The thumbnail source is index (imageFileNumber - 1) / 2, where imageFileNumber is
            // one past the last index after the loop. For files 1 to 120 this is 120 / 2 = 60
            // (shot_0060.tga); for files 0 to 119 it is 119 / 2 = 59.
            String filename = noMatch ? input: prefix + df.format((imageFileNumber-1)/2) + suffix;
            File imageFile = new File(dataDir, filename);
            setStatus("Generating thumbnail from "+imageFile+"...", 2);

            ImageIcon icon = null;
            // The cache is tried first. The extractor is used only when the cache returns nothing,
            // and a failure there is only logged.
            ImageCache.SmartImage img = ImageCache.getImage(imageFile.toURI().toURL());

            if (img == null)
            {
                try
                {
                    MovieFrameExtractor mfe = new MovieFrameExtractor(imageFile.getAbsolutePath());
                    icon = new ImageIcon(mfe.getFrame(1));
                }
                catch(Exception e)
                {
                    log.info(e);
                }
            }
            else
                icon = new ImageIcon(img.getImage());
            final ImageIcon image = icon;

            log.info("importImageSequence - Basing thumbnail ("+imageFileNumber+") on " +  imageFile.toURI().toURL());
            outFile_jpg = new File(imageFile.getParentFile(), essence.getUID()+".jpg");
            // The JPEG is encoded into memory first, so the same bytes can be written to <uid>.jpg
            // and also decoded back into the essence's thumbnail.
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            dos_jpg = new DataOutputStream(new FileOutputStream(outFile_jpg));

            final DataOutputStream dos_jpg_final = dos_jpg;
            //create the jpg in a separate thread
            Thread t = new Thread()
            {
                public void run()
                {
                    JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(bos);
                    int width = image.getIconWidth();
                    int height = image.getIconHeight();
                    // The dimensions use the same 250-pixel fit with integer division as the movie
                    // thumbnail, e.g. 1920x1080 becomes 250x140.
                    int destWidth = (width>=height?250:width*250/height);//keep aspect ratio and put 250 for biggest dimension
                    int destHeight = (height>=width?250:height*250/width);
                    Image compresedImage = image.getImage().getScaledInstance(destWidth, destHeight, 0);
                    if (!(compresedImage instanceof BufferedImage))
                    {
                        BufferedImage bufImg = new BufferedImage(destWidth, destHeight, BufferedImage.TYPE_INT_RGB);
                        bufImg.getGraphics().drawImage(compresedImage, 0, 0, null);
                        compresedImage = (Image)bufImg;
                    }

                    try
                    {
                        encoder.encode((BufferedImage)compresedImage);

                        dos_jpg_final.write(bos.toByteArray());
                        dos_jpg_final.close();
                        // The thread attaches the thumbnail to the essence. The method joins this
                        // thread before dataMgr.add, so the thumbnail is in place by then unless
                        // encoding failed.
                        ImageCache.SmartImage thumbnail = ImageCache.readImageFromInputStream(new ByteArrayInputStream(bos.toByteArray()), essence.getUID()+".jpg");
                        essence.setThumbnail(thumbnail);
                    }
                    catch (IOException e)
                    {
                        log.error("importImageSequence.<Runnable>.run", e);
                    }
                }
            };
            t.setName("Saving thumbnail");
            t.start();
            
            //if user force this process to stop, do it
            if (forceStop)
            {
                setStatus("Operation Cancelled by user", 9);
                setErrorCode(1);
                return;
            }

            setStatus("Generating essence attribute file...", 2);
            // The stored size is the sum of the merged intermediate bytes, and the duration
            // becomes the number of dispatched frames, replacing the value set for the estimate.
            essence.setFileSize(totalSize);
            essence.setDuration(frames);

            //description file
            essence.setDescription(noMatch ? input : (prefix + padding + suffix));
            // The description is the index-0 style name (e.g. shot_0000.tga for a sequence
            // shot_0001 onward), or the selected name for a single file. The .vat is written next
            // to the thumbnail source image.
            outFile_vat = new File(imageFile.getParentFile(), essence.getUID()+".vat");
            fos = new FileOutputStream(outFile_vat);
            essence.getNewProperties().store(fos, " Last updated "+new Date());
            final FileOutputStream fos_final = fos;
            // The description stream is closed at once and fos cleared, so the finally block skips
            // it; a failure to close is only logged.
            try { fos_final.flush(); fos_final.close(); fos = null; } catch (IOException e) { log.error("importImageSequence.<Runnable>.run", e); }

            //if user force this process to stop, do it
            if (forceStop)
            {
                setStatus("Operation Cancelled by user", 9);
                setErrorCode(1);
                return;
            }
                        
            // The final space check uses actual sizes: merged bytes plus the thumbnail and
            // description lengths. Failing it sets spaceProblem, which makes the outer finally
            // delete the new essence from the data manager.
            if (card.getDiskUsage().getFreeSpace()<totalSize + outFile_jpg.length() + outFile_vat.length())
            {
                JOptionPane.showMessageDialog(null,
                        "There is no more free disk space on the card.\nThe import of the essence will be aborted.",
                        "Low disk space on the card",
                        JOptionPane.WARNING_MESSAGE);
                log.warn("No more free disk space on the card, the import of the essence will be aborted");
                spaceProblem = true;
                setStatus("Operation Cancelled. Not enough free space.", 9);
                setErrorCode(4);
                return;
            }

            //if user force this process to stop, do it
            if (forceStop)
            {
                setStatus("Operation Cancelled by user", 9);
                setErrorCode(1);
                return;
            }

            //wait thumbnail to be finished
            try
            {
                // Waits for the thumbnail thread so the essence is complete before dataMgr.add; an
                // interrupted join is ignored.
                t.join();
            }
            catch (Exception ex)
            {
            }
            // Unlike the movie path, the sequence path registers the essence with the data manager
            // itself.
            dataMgr.add(essence);
            log.info("importImageSequence.<Runnable>.run - Done!");
            Vector<File> filesToSaveLocally = new Vector<File> (Arrays.asList(new File[] { outFile_mj2, outFile_jpg, outFile_vat }));
            if (saveResult)
            {
                setStatus("Saving imported Essence locally...", 5);
                setErrorCode(0);
                try
                {
                    // A local save failure ends the import with error code 1, before encodedUid
                    // and encodedEssence are assigned.
                    saveEssence(lastSelectedFile, filesToSaveLocally, essence);
                }
                catch(Exception ex)
                {
                    setStatus("Unable to save file locally", 9);
                    setErrorCode(1);
                    return;
                }
            }
            encodedUid = essence.getUID();
            encodedEssence = essence;
            setStatus("Waiting to transfer...", 8);
        }
        catch (IOException e)
        {
            // Only IOException is handled here; any other exception passes up to run. The
            // access-denied text gets its own status, and any other I/O error becomes a read error
            // with code 2.
            if (e.getMessage().contains("(Access is denied)"))
                setStatus("Operation Cancelled. No write access on source directory.", 9);
            else
            {
                setStatus("Operation Cancelled. READ error.", 9);
                setErrorCode(2);
            }
            log.error("importImageSequence.<Runnable>.run", e);
        }
        finally
        {
            try
            {
                // Each stream is closed in its own try, so a failure to close one does not leave
                // the others open.
                if (dos_jpg!=null)
                {
                    dos_jpg.close();
                    dos_jpg = null;
                }
            } catch (IOException e) {log.error("importImageSequence.<Runnable>.run", e);}
            try
            {
                if (fos!=null)
                {
                    fos.close();
                    fos = null;
                }
            } catch (IOException e) {log.error("importImageSequence.<Runnable>.run", e);}
            try
            {
                if (dos_mj2!=null)
                {
                    dos_mj2.close();
                    dos_mj2 = null;
                }
            }
            catch (IOException e) {log.error("importImageSequence.<Runnable>.run", e);}

            // After a space failure or a cancel, the partly created essence is removed through the
            // data manager. A failure there is shown in an error dialog, including the FTP reply
            // code when it is an FTPException.
            if (spaceProblem || forceStop)
            {
                try
                {
                    dataMgr.deleteVideo(essenceInProcess);
                }
                catch (Exception e)
                {
                    log.error("deleteEssenceAction.actionPerformed", e);
                    ErrorDialog.showErrorDialog((JFrame) null, "Error deleting media",
                            "An error has occurred while deleting the media. " + ((e instanceof FTPException) ?
                            "FTP reply code: " + ((FTPException)e).getReplyCode() : ""),
                            e);
                }
            }
            // The card is told to reload its video essences on every exit from this method,
            // whether by success, cancel or error.
            card.pcs.firePropertyChange("loadVideoEssences", "false", "true");
        }
    }

}
