/*
 * Uploads a file and its encoded companion files to the card's /media/ folders over one FTP write
 * client. onStart resets the stop flags and byte counters and calls transferFilesToCard. That
 * method checks the connection, the required files and the disk space, then sends the .mj2a, .wav
 * and .mj2 files to ext and the original file last to drop. sendFile skips files that do not exist
 * and sends nothing more once a user stop or watchdog interrupt is flagged.
 */
package com.briberia.apps.hmp.work.publish;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.comm.FTPManager;
import com.briberia.apps.hmp.work.encode.video.EncodeTool;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;

/**
 * Publish MXF files.
 */
public class PublishMXF extends AbstractPublishWork
{
    private static final long serialVersionUID = -703757591199938619L;
    private static final Logger log = Logger.getLogger(PublishMXF.class);
    private static final String REMOTE_PATH = "/media/";


    public PublishMXF()
    {
    }


    public PublishMXF(String filename)
    {
        log.debug("Creating an MXF work unit!");

        this.filename = filename;
    }


    /**
     * Publish a MXF file!
     */
    @Override
    public void onStart()
    {
        log.debug("Starting work unit...");
        this.forceStop = false;
        // Both stop flags and the stored transfer exception are cleared so an earlier run does not
        // affect this one.
        this.isInterruptedByWatchdog = false;
        this.transferException = null;

        try
        {
            // Initialize the bytes transferred counters.
            totalBytesTransferred = 0L;
            currentFileBytesTransferred = 0L;

            // Checks that fail inside transferFilesToCard only set a status message and return, so
            // they still end with done set true here.
            transferFilesToCard(filename);

            // If it was stopped by the watchdog or by a forced stop, don't change the value of "done"!
            if (!forceStop && !isInterruptedByWatchdog)
                done = true;
        }
        catch(FTPException fe)
        {
            // An FTP error shows its message but leaves done unchanged, unlike other errors.
            setStatusMessage(fe.getMessage());
        }
        catch(Exception e)
        {
            if (!forceStop && !isInterruptedByWatchdog)
            {
                log.error("Error: ", e);
                setStatusMessage("Error: " + e.getMessage());
                done = true;
            }
        }
        finally
        {
            if (forceStop)
            {
                setStatusMessage("Transfer interrupted by the user.");
            }
            // When both flags are set, the watchdog message is written last and is the one left
            // showing.
            if (isInterruptedByWatchdog)
            {
                setStatusMessage("FTP not available");
            }

            resetProgress();
        }
    }


    protected void transferFilesToCard(String originalFilename) throws Exception
    {
        long requiredSpace = 0L;

        if (!ConnectionManager.getInstance().isConnected())
        {
            setStatusMessage("No access to card, stopping!");
            return;
        }

        String mj2Name = EncodeTool.replaceExtension(originalFilename, ".mj2");
        String wavName = EncodeTool.replaceExtension(originalFilename, ".wav");
        String mj2aName = EncodeTool.replaceExtension(originalFilename, ".mj2a");

        File orgFile = new File(originalFilename);
        File mj2File = new File(mj2Name);
        File wavFile = new File(wavName);
        File mj2aFile = new File(mj2aName);

        // Check for required files.
        File[] requiredFiles = { orgFile, mj2File }; // every file that *must* exist
        // The original and .mj2 files must exist, be regular files and be readable; the first
        // failed check stops the publish. Their sizes start the space total.
        for (int f = 0; f < requiredFiles.length; f++)
        {
            if (!requiredFiles[f].exists() )
            {
                setStatusMessage("Missing required file '" + requiredFiles[f] + "'");
                return;
            }
            else if (!requiredFiles[f].isFile() )
            {
                setStatusMessage(requiredFiles[f] + " is not a valid file!");
                return;
            }
            else if (! requiredFiles[f].canRead() )
            {
                setStatusMessage(requiredFiles[f] + " is not readable!");
                return;
            }
            requiredSpace += requiredFiles[f].length();
        }

        // Collect optionnal file sizes
        if (wavFile.exists() && wavFile.canRead())
            requiredSpace += wavFile.length();

        if (mj2aFile.exists() && mj2aFile.canRead())
            requiredSpace += mj2aFile.length();

        // Optional .wav and .mj2a files were added only when present and readable; e.g. a 10 MB
        // original, 4 MB .mj2 and 2 MB .wav need 16 MB.
        log.debug("Required size = " + requiredSpace);

        if (!checkDiskSpace(requiredSpace))
        {
            setStatusMessage("Not enough disk space on card (require " + requiredSpace + " bytes)");
            return;
        }

        // A null client ends the publish without a status message.
        FTPClient ftp = getCard().getFTPClient(FTPManager.WRITE);
        if(ftp == null)
            return;

        // Progress runs over the bytes to upload, the same total used for the disk space check.
        setMaxProgress(0L, requiredSpace);

        setStatusMessage("Sending files...");

        /* ================== This is the order for transfer! ==============*/

        try
        {
            // 1. mj2a file
            // 2. audio file
            // 3. mj2 file
            // 4. original file, last
            sendFile("ext", mj2aFile, ftp); // mj2a
            sendFile("ext", wavFile, ftp); // wav
            // The original follows this .mj2 into drop, so it appears there only after all its
            // companions are in ext.
            sendFile("ext", mj2File, ftp); // mj2

            // original file goes into the drop folder
            sendFile("drop", orgFile, ftp); // original

            log.debug("Completed file uploads!");

            // Disk usage is requested from the card only after every upload returns without error.
            getCard().commandGetDiskUsage();
            setStatusMessage("Publish completed successfully!");
        }
        finally
        {
            getCard().releaseFTPClient(ftp);
        }
    }


    /**
     * Uploads one local file to /media/<folder>/<name>, e.g. /media/ext/clip.mj2; a missing file
     * is skipped, which is how absent optional files are passed over.
     */
    private void sendFile(String remoteFolder, File fileToSend, FTPClient ftp) throws Exception
    {
        FileInputStream fileInputStream = null;

        if (forceStop || isInterruptedByWatchdog)
            return;
        if (fileToSend.exists())
        {
            setStatusMessage("Sending file '" + fileToSend + "'");
            fileInputStream = new FileInputStream(fileToSend);
            String remotePath = REMOTE_PATH + remoteFolder + '/' + fileToSend.getName();
            transfertFile(fileInputStream,remotePath, null, ftp);
            fileInputStream.close();
        }
    }


}
