/*
 * Exports a video essence, audio essence or clip list from the card into one local zip archive.
 * onStart drives the work: buildDownloadItemsList collects remote paths for the object, and for a
 * clip list also for every clip and essence it refers to. downloadFiles sizes and fetches them
 * over one FTP read client into randomly prefixed local files. saveCompressedFile packs those
 * files into outFile and names each entry by its remote path, relying on filesToDownload and
 * filesToZip being in the same order.
 */
package com.briberia.apps.hmp.work.publish;

import ch.enterag.utils.zip.Zip64File;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.FTPManager;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ExportMHX extends AbstractPublishWork
{
    private static final long serialVersionUID = -684534684385463458L;
    private static final Logger log = Logger.getLogger(ExportMHX.class);

    /** The local directory to copy the export files. */
    private File outDirectory = null;
    /** The only out file to gather all exported files. */
    private File outFile = null;
    /**
     * The VideoEssence, AudioEssence or ClipList to export; buildDownloadItemsList adds nothing
     * for any other type, so the archive would be empty.
     */
    private Object objToExport = null;

    /**
     * Remote paths such as video/7.mj2, relative to the card's FTP root; missing optional files
     * are removed before download, and the remaining order fixes both download and zip entry
     * order.
     */
    private Vector<String> filesToDownload = new Vector<String>();
    /**
     * Local copies added in filesToDownload order, one per downloaded path, so the two can be
     * walked side by side when zipping.
     */
    private Vector <File> filesToZip = new Vector <File>();

    /**
     * UIDs whose files are already queued, so an essence shared by several clips is listed only
     * once.
     */
    private List<Integer> videoUid = new ArrayList<Integer>();
    private List<Integer> audioUid = new ArrayList<Integer>();

    public ExportMHX()
    {
    }

    public ExportMHX(final String workType, final File outDir, final String filename, final Card card, final Object objToExport)
    {
        super(filename);
        this.outDirectory = outDir;
        this.objToExport = objToExport;
        this.outFile = new File(outDirectory.toString() + File.separator + filename);
    }

    /**
     * Export a MHX file!
     */
    @Override
    public void onStart()
    {
        log.debug("Starting...");
        this.forceStop = false;
        try
        {
            filesToDownload.removeAllElements();
            setStatusMessage("Building file list to download...");
            buildDownloadItemsList(objToExport);
            downloadFiles();
            // Zipping is skipped after a user stop; downloaded files still go through cleanup in
            // the finally block.
            if (!this.forceStop)
                saveCompressedFile();
        }
        catch(Exception e)
        {
            // Errors caused by a user stop, such as a cancelled transfer, are not reported as
            // failures.
            if(!forceStop)
            {
                setStatusMessage("Error : " + e.getMessage());
                log.error("Error :", e);
            }
        }
        finally
        {
            if (forceStop)
                setStatusMessage("Cleaning up downloaded files.");
            cleanup();
            resetProgress();
            if (forceStop)
                setStatusMessage("Transfer interrupted by the user.");
        }

        done = true;
    }


    private void downloadFiles() throws Exception
    {
        log.info("downloading files");

        Iterator it = filesToDownload.iterator();
        totalBytesTransferred = 0L;
        currentFileBytesTransferred  = 0L;
        long totalSize = 0;

        FTPClient ftp;
        try
        {
            // The same read client serves sizing and every download and is released in the final
            // finally block; a connection failure is rethrown to onStart.
            ftp = getCard().getFTPClient(FTPManager.READ);
        }
        catch (Exception e)
        {
            log.info("Couldn't connect: " + e);
            throw e;
        }

        setStatusMessage("Predownload checks...");

        while(it.hasNext())
        {
            try
            {
                String fname = (String) it.next();

                // First pass sums remote sizes for the progress maximum. A missing .meta or .jpg
                // file is dropped from the list, while a missing required file is only logged and
                // stays in it.
                if(ftp.exists(fname))
                {
                    totalSize += getFileSize(fname, ftp);
                }
                else
                {
                    if(isOptionalFile(fname))
                        it.remove();
                    else
                        log.error("downloadFiles - Required file don`t exist " + fname);
                }
                log.info("downloading file: " + fname);
            }
            catch(Exception e)
            {
                log.error("Couldn't get file sizes: " + e);
            }
        }

        log.info("Total to download: " + totalSize + " bytes");
        setMaxProgress(0,totalSize);

        FileOutputStream fos = null;
        try
        {
            String[] pathSplit;
            File f;
            String filename, fname;

            it = filesToDownload.iterator();
            // The monitor reports bytes of the current file only, so progress is the finished
            // files' total plus that count: after a 100-byte file and 40 bytes of the next,
            // progress is 140. A user stop cancels the running transfer from inside this callback.
            FTPProgressMonitor pm = new FTPProgressMonitor()
            {
                @Override
                public void bytesTransferred(long count)
                {
                    currentFileBytesTransferred = count;
                    setProgress(totalBytesTransferred + currentFileBytesTransferred);
                    if(forceStop)
                        ftp.cancelTransfer();
                }
            };
            ftp.setProgressMonitor(pm);
            while(it.hasNext())
            {
                fname = (String)it.next();
                pathSplit = fname.split("/");
                // The local name is the last path segment, e.g. 12.mj2 from video/12.mj2, prefixed
                // with a random fraction so two remote files with the same last segment get
                // different local files.
                filename = pathSplit[pathSplit.length-1];
                f = new File(outDirectory.toString() + File.separator + Math.random() + filename);
                fos = new FileOutputStream(f);
                // Registered for deletion before downloading, so a partial file is also removed if
                // getFile fails.
                filesToDelete.add(f);
                filesToZip.add(f);

                log.debug("Remote file: " + fname);
                setStatusMessage("Downloading file: " + fname);
                getCard().getFile(null, fname, fos, ftp, pm);
                totalBytesTransferred += currentFileBytesTransferred;
                fos.close();
                fos = null;
            }
        }
        finally
        {
            if (fos != null)
                try
                {
                    fos.close();
                }
                catch(Exception exception)
                {
                }

            getCard().releaseFTPClient(ftp);
        }
    }

    /**
     * Asks the FTP client for the remote file's size; when no client is passed, a read client is
     * taken from the card.
     */
    public long getFileSize(String filename, FTPClient ftpClient) throws FTPException, IOException
    {
        long size = 0;
        FTPClient ftp = ftpClient;
        if(ftp == null)
            ftp = getCard().getFTPClient(FTPManager.READ);

        size = ftp.size(filename);

        return size;
    }

    /**
     * Appends the remote paths needed for obj. A video essence adds four files and an audio
     * essence two, once per UID; a clip list adds its .clist file, a .clip file for each clip, and
     * recurses into each clip's audio, fill and key essences when present.
     */
    public void buildDownloadItemsList(Object obj)
    {
        if(obj instanceof VideoEssence)
        {
            VideoEssence video = (VideoEssence) obj;
            if(!videoUid.contains(video.getUID()))
            {
                filesToDownload.add("video/" + video.getUID() + ".mj2");
                filesToDownload.add("video/" + video.getUID() + ".jpg");
                filesToDownload.add("video/" + video.getUID() + ".vat");
                filesToDownload.add("video/" + video.getUID() + ".meta");
                videoUid.add(video.getUID());
            }
        }
        else if(obj instanceof AudioEssence)
        {
            AudioEssence audio = (AudioEssence) obj;
            if(!audioUid.contains(audio.getUID()))
            {
                filesToDownload.add("audio/" + audio.getUID() + ".wav");
                filesToDownload.add("audio/" + audio.getUID() + ".aat");
                audioUid.add(audio.getUID());
            }
        }
        else if(obj instanceof ClipList)
        {
            ClipList clipList = (ClipList) obj;
            // Clip list and clip files sit in the FTP root, unlike essence files, and are not
            // deduplicated.
            filesToDownload.add(clipList.getUID() + ".clist");
            Clip clip = null;
            Iterator it = clipList.getClips().iterator();
            while(it.hasNext())
            {
                int cpUid = ((Integer)it.next()).intValue();
                clip = DataManager.getInstance().getClip(cpUid);
                filesToDownload.add(clip.getUID() + ".clip");
                if(clip.getAudioBodyEssence() != null)
                    buildDownloadItemsList(clip.getAudioBodyEssence());
                if(clip.getVideoBody().getFillEssence() != null)
                    buildDownloadItemsList(clip.getVideoBody().getFillEssence());
                if(clip.getVideoBody().getKeyEssence() != null)
                    buildDownloadItemsList(clip.getVideoBody().getKeyEssence());
            }

        }
    }

    /**
     * Writes every non-empty downloaded file into a Zip64 archive at outFile, replacing any
     * existing file, with progress counted in bytes of the local files.
     */
    public void saveCompressedFile() throws Exception
    {
        log.info("Saving zip file '" + outFile.toString() + "'");
        setStatusMessage("Saving compressed file: " + outFile.toString());

        Iterator itFilesToZip = filesToZip.iterator();
        Iterator itFileToDownload = filesToDownload.iterator();
        FileInputStream fin = null;
        Zip64File zipOutputFile = null;

        if (outFile.exists())
            outFile.delete();

        try
        {
            zipOutputFile = new Zip64File(outFile.toString());
            long totalSize = 0L;
            for(File file : filesToZip)
                totalSize += file.length();
            setMaxProgress(0,totalSize);
            long bytesZipped = 0;

            while (itFilesToZip.hasNext())
            {
                File fileToZip = (File) itFilesToZip.next();
                // Advanced even when the file is skipped below, which keeps the local file and its
                // remote name paired.
                String fileToDownload = (String) itFileToDownload.next();

                if (fileToZip.length() > 0)
                {
                    // The random prefix only precedes the name, so the suffix test still works.
                    // These files are loaded as properties, and a non-empty LINKED_ESSENCE value
                    // is blanked and the local copy rewritten with Properties.store before it is
                    // zipped.
                    if(fileToZip.getName().endsWith(".aat") || fileToZip.getName().endsWith(".vat"))
                    {
                        FileInputStream fip = new FileInputStream(fileToZip);
                        Properties pro = new Properties();
                        pro.load(fip);
                        fip.close();
                        if(pro.getProperty("LINKED_ESSENCE", "").length() != 0)
                        {
                            FileOutputStream fop = new FileOutputStream(fileToZip);
                            pro.setProperty("LINKED_ESSENCE", "");
                            pro.store(fop, "");
                            fop.close();
                        }
                    }
                    setStatusMessage("Compressing: " + fileToZip.toString());
                    fin = new FileInputStream(fileToZip);
                    // appendtoZipFile gets the remote path as entry name, the open stream and the
                    // bytes zipped so far; its result is added to that count.
                    bytesZipped += appendtoZipFile(zipOutputFile, fileToDownload, fin, 0, bytesZipped);
                }
            }
            setProgress(totalSize);
            zipOutputFile.close();
            setStatusMessage("Exporting completed successfully (" + outFile.toString() + ")");
        }
        catch (Exception e)
        {
            filesToDelete.add(outFile);
            throw e;
        }
        finally
        {
            try
            {
                if (zipOutputFile != null)
                    zipOutputFile.close();
            }
            catch (Exception exception) {}
        }
    }

    /**
     * Only .meta and .jpg files may be missing on the card; the suffix is tested without the dot.
     */
    private static boolean isOptionalFile(String openpath)
    {
        return openpath.endsWith("meta") || openpath.endsWith("jpg");
    }
}

// end of ExportMHX.java
////////////////////////////////////////////////////////////////////////////////
