/*
 * Imports a packaged zip onto a card in two phases. run clears the list, opens the package and
 * collects entry names by extension. It then checks the package, reads the clip UID from the first
 * vat or aat entry, sums entry sizes and checks free space. transferFilesToCard builds the essence
 * object, picks a replacement UID when the scanned one is taken, and streams each listed entry to
 * /media/ over FTP, rewriting vat and aat references to the new UID. It relies on the entry list,
 * uid, essenceSize and the video/audio flags that run left behind, and the UID remapping is kept
 * in temp files so a repeated import of the same video source reuses its replacement UID.
 */
package com.briberia.apps.hmp.xImport;

import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.tools.ImageCache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * A queue task whose local checks happen in run, whose card writes happen in transferFilesToCard,
 * and whose cleanup closes the cached zip and marks the task done.
 */
public class ImportTask extends QueueTask {
    private static final Logger log = Logger.getLogger(ImportTask.class);

    // TYPE OF IMPORT OR EXPORT
    public static final int IMPORT_TYPE_CLIPLIST = 0;
    /**
     * Package-private, unlike the clip list constant; buildUploadItemsList recurses with these two
     * so a clip list package also carries its essence files.
     */
    static final int IMPORT_TYPE_VIDEOESSENCE = 1;
    static final int IMPORT_TYPE_AUDIOESSENCE = 2;

    // VARIABLES
    private File inputFile = null; // HMP Package File
    /**
     * Zip entry names in the order buildUploadItemsList adds them; cleared at the start of each
     * run so a rerun does not list entries twice.
     */
    private Vector<String> filesToUpload = new Vector<String>();
    /**
     * Opened in run and closed only in cleanup; buildEssencesFiles still reads vat, aat and jpg
     * entries from it after run has returned.
     */
    private Zip64File zipfile = null; // Cached open zip
    private int importType = IMPORT_TYPE_CLIPLIST; // Import type

    /**
     * Stays -1 unless buildEssencesFiles picks a replacement UID; once set, transferFilesToCard
     * renames every entry and rewrites the NAME references inside vat and aat files.
     */
    private int outputUid = -1; // the new UID of imported items
    /**
     * Sum of getSize over every package entry, not only the listed ones; compared with card free
     * space in both phases.
     */
    private long essenceSize = 0;
    /**
     * Parsed from the first video/<n>.vat or audio/<n>.aat entry, and possibly replaced by a free
     * UID in buildEssencesFiles.
     */
    private int uid = -1;
    /**
     * Source UID whose pending mapping file is deleted after each upload; only the video conflict
     * branch sets it.
     */
    private int pendingSourceUid = -1;
    /**
     * The UID scan stops at the first vat or aat, so at most one of these two flags becomes true,
     * whichever entry comes first in the zip.
     */
    private boolean isContainVideo = false;
    private boolean isContainAudio = false;

    public ImportTask(String name, File inputFile, int importType) {
        super(name);
        this.inputFile = inputFile;
        setEncodingDirectories(null);
        this.importType = importType;
        setStatus("Initialized", 0);
    }

    @Override
    public synchronized void run() {
        try {
            filesToUpload.removeAllElements();
            setStatus("Preparing to upload...", 1);
            zipfile = new Zip64File(inputFile);

            // Build list of files to be uploaded
            buildUploadItemsList(importType);

            // Then, import them
            uploadFiles();

        } catch (Exception e) {
            log.error("run - ", e);
            String errorMessage = "Error encountered...";
            // Only an access-denied message gets a specific status; every other failure, including
            // a non-numeric UID in an entry name, gets the generic one.
            if (e.getMessage() != null && e.getMessage().contains("(Access is denied)")) {
                errorMessage = "Operation cancelled (no write access on source directory)";
            }
            setStatus(errorMessage, 9);
        }
    }

    @Override
    public void cleanup() {
        try {
            // A close failure is only logged, so taskDone is still set afterwards.
            if (zipfile != null) zipfile.close();
        } catch (Exception e) {
            log.error("cleanup - Error closing zip file", e);
        }
        setETA();
        taskDone = true;
    }

    /**
     * Adds matching entry names for one import type. Each pattern is tested against the whole
     * lower-cased name, so 'video/12.VAT' matches and 'video/12.vat.bak' does not. For a clip list
     * it adds clist and clip entries and then recurses, so the list holds clip files first, then
     * audio, then video.
     */
    public void buildUploadItemsList(int importType) {

        // Look for files that match the extension of this event type
        if (importType == IMPORT_TYPE_VIDEOESSENCE) {
            for (FileEntry entry : zipfile.getListFileEntries()) {
                if (entry.getName().toLowerCase().matches(".*(\\.mj2)|.*(\\.meta)|.*(\\.vat)|.*(\\.jpg)")) {
                    filesToUpload.add(entry.getName());
                }
            }
        } else if (importType == IMPORT_TYPE_AUDIOESSENCE) {
            for (FileEntry entry : zipfile.getListFileEntries()) {
                if (entry.getName().toLowerCase().matches(".*(\\.wav)|.*(\\.aat)")) {
                    filesToUpload.add(entry.getName());
                }
            }
        } else if (importType == IMPORT_TYPE_CLIPLIST) {
            for (FileEntry entry : zipfile.getListFileEntries()) {
                if (entry.getName().toLowerCase().matches(".*(\\.clist)|.*(\\.clip)")) {
                    filesToUpload.add(entry.getName());
                }
            }

            // Now, import video and audio of the package
            buildUploadItemsList(IMPORT_TYPE_AUDIOESSENCE);
            buildUploadItemsList(IMPORT_TYPE_VIDEOESSENCE);
        }
    }

    /**
     * Checks and measures the package without writing to the card. A clip list package is parsed
     * into a ClipList, and an IOException or a UID of -1 ends the method with status 5 and error
     * code 2. The ClipList becomes encodedEssence.
     */
    public void uploadFiles() throws Exception {
        log.info("Uploading files");

        long totalSize=0;

        isContainVideo = false;
        isContainAudio = false;

        if (importType == IMPORT_TYPE_CLIPLIST) {
            // Check that the package holds a valid clist
            ClipList clist = null;
            try {
                clist = new ClipList(zipfile);
            } catch (IOException e) {
                setStatus("Invalid ClipList package file", 5);
                setErrorCode(2);
                return;
            }
            if (clist.getUID() == -1) {
                setStatus("Invalid ClipList package file", 5);
                setErrorCode(2);
                return;
            }

            // Now import clist
            encodedEssence = clist;
        }

        setStatus("Pre-upload checks...",1);

        // Scan the package entries to figure out clip UID
        uid = -1;
        essenceSize = 0;
        // Every entry is visited: the UID comes from the first vat or aat match only, while
        // essenceSize adds up all entries.
        for (FileEntry entry : zipfile.getListFileEntries()) {
            log.info("importVideoEssence - "+ entry);

            // First find the UID, needed to generate names for stripped files
            if (uid==-1) {
                String filename = entry.getName();
                // Example: 'video/1234.vat' is 14 characters, so substring(6, 10) gives '1234'. A
                // name like 'video/a.vat' makes parseInt throw, which run reports as a generic
                // error.
                if (filename.length()>6) {
                    if (filename.startsWith("video/") && filename.endsWith(".vat")) {
                        isContainVideo=true;
                        uid = Integer.parseInt(filename.substring(6, filename.length() - 4));
                    } else if (filename.startsWith("audio/") && filename.endsWith(".aat")) {
                        isContainAudio=true;
                        uid = Integer.parseInt(filename.substring(6, filename.length() - 4));
                    }
                }
            }
            essenceSize += entry.getSize();
        }

        // Abort immediately when no VAT or AAT file was found
        if (uid==-1)
            throw new Exception("Import file doesn't contain a VAT or AAT file.");

        if (uid!=-1) {
            setStatus("Checking available space...", 1);
            // On shortfall checkDiskSpace has already shown a dialog and set error code 1;
            // returning here skips the upload status and progress reset.
            if (!checkDiskSpace(essenceSize)) return;
        }

        setStatus("Uploading files",8);
        log.info("total to upload: "+ totalSize +" bytes");
        setMaxProgress(totalSize);
        setProgress(0);
    }

    @Override
    public void transferFilesToCard() throws FTPException, Exception {
        if (!connectionManager.isConnected()) {
            setStatus("Transfer completed",7);
            return;
        }

        if (!checkDiskSpace(essenceSize)) return;

        // build the essence for the imported files
        buildEssencesFiles();

        FTPClient ftpClient = null;
        overallTotal = 0;
        InputStream stream=null;
        // A second handle on the same package, opened here and closed in finally, separate from
        // the field that cleanup closes.
        Zip64File zipfile = null;
        try {
           ftpClient = getCard().getFTPClient(1);

            // PROCESS THE FILES TO BE UPLOADED
            zipfile = new Zip64File(inputFile);
            for (String filename : filesToUpload) {
                String path = "/media/";
                // Names with a '..' segment, split on either slash, are skipped, so the
                // destination path keeps the /media/ prefix as its parent.
                if (hasParentSegment(filename)) {
                    log.warn("transferFilesToCard - Skipping entry outside media folder: " + filename);
                    continue;
                }
                long fileSize = zipfile.getFileEntry(filename).getSize();
                stream = zipfile.openEntryInputStream(filename);

                String newName = filename;
                // Rename example: with outputUid 57, 'video/1234.vat' keeps its first six
                // characters 'video/', adds 57, then the text from the first dot, giving
                // 'video/57.vat'.
                if (outputUid!=-1) {
                    int ext = filename.indexOf('.');
                    newName = filename.substring(0,6)+outputUid+filename.substring(ext, filename.length());
                    // Only vat and aat entries are rewritten; mj2, meta, jpg, wav and the other
                    // listed entries are uploaded byte for byte under the new name.
                    if (filename.endsWith(".vat") || filename.endsWith(".aat")) {
                        // If vat or aat, load properties
                        // change internal reference
                        Properties vat = new Properties();
                        vat.load(stream);
                        if (filename.endsWith(".vat")) {
                            // change internal reference
                            vat.setProperty("NAME", outputUid +".mj2");

                            // METADATA is replaced only when present and non-empty, the same rule
                            // buildEssencesFiles applies to its copy.
                            Object meta = vat.get("METADATA");
                            if (meta!=null && meta.toString().length()>0) {
                                vat.setProperty("METADATA", new Integer(outputUid).toString());
                            }

                        } else {
                            // change internal reference
                            vat.setProperty("NAME", outputUid +".wav");
                        }

                        // Upload the rewritten properties instead of the original entry
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // store adds a comment line with the current date, so the uploaded file
                        // differs from the package entry; fileSize is reset to the new byte count
                        // for progress.
                        vat.store(out, " Last updated " + new Date());
                        byte[] buf = out.toByteArray();

                        stream = new ByteArrayInputStream(buf);
                        fileSize = buf.length;
                    }
                }

                // Checked again on the renamed name. The stream is closed and nulled so the
                // finally block does not close it a second time.
                if (hasParentSegment(newName)) {
                    log.warn("transferFilesToCard - Skipping entry outside media folder: " + newName);
                    stream.close();
                    stream = null;
                    continue;
                }

                // Progress is per file: its maximum is reset for each entry.
                setMaxProgress(fileSize);
                setProgress(0);

                String destinationName = path + newName;
                setStatus("Uploading file "+ newName, 6);

                transfertFile(stream,destinationName,null,ftpClient);

                // clean up temporary pending UID file
                cleanupPendingUID(pendingSourceUid);
            }

            // refresh disk usage
            getCard().commandGetDiskUsage();
            setStatus("Import completed",7);
        } finally {
            // Runs whether the loop finished or threw: the FTP client is released, then any open
            // stream and the second zip handle are closed.
            if (ftpClient!=null)  getCard().releaseFTPClient(ftpClient);
            if (stream != null)stream.close();
            if (zipfile != null) zipfile.close();
        }

    }

    /**
     * Example: 'video/../x.vat' splits into 'video', '..', 'x.vat' and returns true;
     * 'video/..x.vat' has no segment equal to '..' and returns false.
     */
    private static boolean hasParentSegment(String name) {
        for (String segment : name.split("[/\\\\]")) {
            if (segment.equals("..")) return true;
        }
        return false;
    }

    public long getFileSize(String filename, FTPClient ftpClient) throws FTPException, Exception {
        // Falls back to FTP client 0, while uploads in transferFilesToCard use client 1.
        if (ftpClient==null) ftpClient=getCard().getFTPClient(0);
        return ftpClient.size(filename);
    }

    /**
     * Asks the card for disk usage and waits, then compares free space with size. On shortfall it
     * shows a modal warning with both sizes, sets status 9 and error code 1, and returns false so
     * the caller stops.
     */
    private boolean checkDiskSpace(long size) {
        // check free memory
        getCard().commandGetDiskUsageAndWait();
        if (getCard().getDiskUsage().getFreeSpace() < size) {
            JOptionPane.showMessageDialog((JFrame) null, "The essence is " + U.formatDiskSize(size) + ", "
                    + "which is more than the remaining space on the card (" + U.formatDiskSize(getCard().getDiskUsage().getFreeSpace()) + ")."
                    + "\n"
                    + "The import of the essence will be aborted.", "Low disk space on the card", JOptionPane.WARNING_MESSAGE);
            setStatus("Operation cancelled (not enough free space)",9);
            setErrorCode(1);
            return false;
        }
        return true;
    }

    /**
     * Fills encodedEssence and encodedUid from the package's vat or aat, with NAME and METADATA
     * pointing at the final UID. It returns early for clip lists, whose essence uploadFiles
     * already set, and when no UID was scanned.
     */
    private void buildEssencesFiles() throws Exception {
        if (uid==-1 || importType==IMPORT_TYPE_CLIPLIST) return;

        // Package entries are still named by the source UID, so the reads below use oldUID even
        // after uid changes.
        int oldUID = uid;

        // Check to make sure UID isn't already taken
        setStatus("Looking for UID conflicts...", 6);

        // A video conflict means the data manager already has an essence with this UID and
        // overwrite is off.
        if (isContainVideo) {
            // We are importing video
            if (DataManager.getInstance().getVideoEssence(uid)!=null && !getOverWriteUID()) {
                // Remembered so transferFilesToCard deletes this source's mapping after each
                // upload.
                pendingSourceUid = uid; // source
                // Reuse a pending UID if one was saved for this source
                uid = getPendingUID(uid);
                // A missing or unreadable mapping yields -1, so a new UID is allocated and saved
                // under the source UID; an import of the same source before that file is deleted
                // reuses it.
                if (uid<=0) {
                    uid = dataMgr.getAvailableUID(DataManager.VIDEO);
                    savePendingUID(oldUID, uid);
                }
                // Setting outputUid makes transferFilesToCard rename the uploaded entries to
                // match.
                outputUid = uid;
            }

            setStatus("Creating essence...",6);
            VideoEssence vat = new VideoEssence(uid);
            Properties pvat = new Properties();

            pvat.load(zipfile.openEntryInputStream("video/"+ oldUID +".vat"));

            Object meta = pvat.get("METADATA");
            if (meta!=null && meta.toString().length()>0) {
                pvat.setProperty("METADATA", new Integer(uid).toString());
            }

            pvat.setProperty("NAME", uid +".mj2");
            vat.loadProperties(pvat);

            try {
                // A missing or unreadable thumbnail is logged and the essence is kept without one.
                vat.setThumbnail(ImageCache.readImageFromInputStream(zipfile.openEntryInputStream("video/"+ oldUID +".jpg"), oldUID+".jpg"));
            } catch (Exception e) {
                log.warn("uploadFiles - Unable to load thumbnail from zip file", e);
            }

            encodedEssence = vat;
        }
        else if (isContainAudio)  {
            // We are importing audio
            if (dataMgr.getAudioEssence(uid)!=null && !getOverWriteUID())
            {
                // Audio conflicts always take a fresh UID; no pending mapping is saved for audio.
                uid = dataMgr.getAvailableUID(DataManager.AUDIO);
                outputUid = uid;
            }

            setStatus("Creating essence...",6);
            AudioEssence aat = new AudioEssence(uid);
            Properties paat = new Properties();
            paat.load(zipfile.openEntryInputStream("audio/"+ oldUID +".aat"));
            paat.setProperty("NAME", uid +".wav");
            aat.loadProperties(paat);

            encodedEssence = aat;
        }
        // Equals outputUid when a conflict was resolved, and the scanned UID otherwise.
        encodedUid = uid;
    }
    /**
     * Returns the saved replacement UID for a source UID, or -1 when none is saved or it can't be
     * read; errors are only logged.
     */
    private int getPendingUID(int uid) {
        int newuid=-1;
        log.debug("Seeking pending UID: "+ uid);
        try {
            File pendingUIDFile = new File(getPendingUIDFileName(uid));
            log.debug("Reading file: "+ pendingUIDFile);
            newuid = readPendingUIDValue(pendingUIDFile);
        } catch (Exception e) {log.error("Error: ", e);}
        log.debug("Returning with UID: "+ newuid);
        return newuid;
    }
    /**
     * createNewFile succeeds only when no file exists yet, so an existing mapping is never
     * overwritten.
     */
    private void savePendingUID(int uid, int newuid) {
        log.debug("Saving pending UID: "+ uid);
        try {
            File pendingUIDFile = new File(getPendingUIDFileName(uid));
            if (pendingUIDFile.createNewFile()) {
                log.debug("Writing file: "+ pendingUIDFile);
                writePendingUIDValue(pendingUIDFile, uid, newuid);
            }
        } catch (Exception e) {log.error("Error: ", e);}
    }
    /**
     * Parses the first line as an integer; an empty file makes readLine return null, parseInt
     * throw and the result stay -1.
     */
    private int readPendingUIDValue (File f1){
        InputStream is=null;
        InputStreamReader isr=null;
        BufferedReader br=null;
        String s=null;
        int newuid=-1;
        try {
            is=new FileInputStream(f1);
            isr=new InputStreamReader(is);
            br=new BufferedReader(isr);
            s=br.readLine();
            br.close();
            newuid=Integer.parseInt(s);
        } catch (Exception e){log.error("Error: ", e);}
        return newuid;
    }
    private void writePendingUIDValue (File f1, int uid, int newuid){
        OutputStream os=null;
        OutputStreamWriter osw=null;
        BufferedWriter bw=null;
        try {
            os=new FileOutputStream(f1);
            osw=new OutputStreamWriter(os);
            bw=new BufferedWriter(osw);
            // The file holds only newuid as decimal text, with no newline.
            bw.write(""+newuid);
            bw.close();
        } catch (Exception e){log.error("Error: ", e);}
    }
    /**
     * Builds <tmpdir>/HMP-Utility/<uid>.uid and creates the folder if needed; uid 1234 gives
     * .../HMP-Utility/1234.uid.
     */
    private String getPendingUIDFileName(int uid) {
        String fileseparator = ""+File.separatorChar;
        String dir=System.getProperty("java.io.tmpdir");
        String uidfilename = uid + ".uid";

        // create directory to save UID files
        File hmpFile=new File(dir+fileseparator+"HMP-Utility");
        if (! hmpFile.exists()) {
            log.debug("Creating temporary directory: "+ hmpFile);
            hmpFile.mkdirs();
        }
        return dir+fileseparator+"HMP-Utility"+fileseparator+uidfilename;
    }

    private void cleanupPendingUID(int uid) {
        try {
            File pendingUIDFile = new File(getPendingUIDFileName(uid));
            log.debug("Deleting file: "+ pendingUIDFile);
            // The delete result is ignored, so an absent file is not treated as an error.
            pendingUIDFile.delete();
        } catch (Exception e) {log.error("Error: ", e);}
    }

}
