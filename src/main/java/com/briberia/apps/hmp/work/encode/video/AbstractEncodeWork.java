/*
 * Produces the side files of an encode job and packs them into zip archives. createVAT, createClip
 * and createClipList write uid-named properties files (.vat, .clip, .clist), and createThumbnail
 * writes a uid-named JPEG of a movie's first frame. getFileList builds the list of those same
 * uid-named paths, which saveMHC can then zip, while saveEssence zips audio or video files under a
 * type-specific folder. Both archive methods report byte-based progress through the inherited
 * progress and status methods. autoPublish finally queues a publish work for the resulting essence
 * when the autoPublish flag is set.
 */
package com.briberia.apps.hmp.work.encode.video;

import ch.enterag.utils.zip.Zip64File;

import com.briberia.apps.hmp.MovieFrameExtractor;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.work.model.AbstractIOWork;
import com.briberia.apps.hmp.work.publish.AbstractPublishWork;
import com.briberia.apps.hmp.work.publish.PublishMHA;
import com.briberia.apps.hmp.work.publish.PublishMHV;
import com.briberia.apps.hmp.work.ui.panel.WorkQueuePanel;
import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Abstract class for encode work.
 *
 */
public abstract class AbstractEncodeWork extends AbstractIOWork {

    /**
     * Logger.
     */
    private static final Logger
        log = Logger.getLogger(AbstractEncodeWork.class);

    /**
     * Interrupted by the user.
     */
    protected static final String
        INTERRUPTED_BY_THE_USER = "Encode interrupted by the user.";

    /** Default video format. */
    public static final VideoFormat DEFAULT_VIDEO_FORMAT =
        VideoFormat.getVideoFormat(VideoFormat.FORMAT_UNKNOWN);

    private static final long serialVersionUID = -703757591199938619L;

    /** Video format. */
    protected VideoFormat videoFormat;
    /** DataManager. */
    protected DataManager dataMgr;
    /** Whether to auto-publish. */
    protected boolean autoPublish = true;

    /**
     * Constructor.
     */
    public AbstractEncodeWork() {
        // This constructor leaves filename as the superclass set it, so it must be given a value
        // before createClip or createClipList build paths from it.
        super();
        dataMgr = DataManager.getInstance();
        videoFormat = DEFAULT_VIDEO_FORMAT;
    }

    /**
     * Constructor.
     * @param filename Filename.
     */
    public AbstractEncodeWork(String filename) {
        // Delegates to the two-argument constructor with the FORMAT_UNKNOWN default format.
        this(filename, DEFAULT_VIDEO_FORMAT);
    }

    /**
     * Constructor.
     * @param filename Filename.
     * @param videoFormat Video format.
     */
    public AbstractEncodeWork(String filename, VideoFormat videoFormat) {
        super();
        this.filename = filename;
        this.videoFormat = videoFormat;
        // dataMgr holds the shared DataManager instance returned by getInstance.
        dataMgr = DataManager.getInstance();
    }

    /**
     * Sets the video format for this work.
     * @param videoFormat Video format.
     */
    public void setVideoFormat(VideoFormat videoFormat) {
        // No null check is made here. createVAT and createClip take their own videoFormat
        // parameter and do not read this field.
        this.videoFormat = videoFormat;
    }

    /**
     * Gets the video format for this work.
     * @return Video format.
     */
    public VideoFormat getVideoFormat() {
        return videoFormat;
    }

    /**
     * Save MHC.
     * @param mhcFilename MHC filename.
     * @param mhcFileList File list.
     */
    protected void saveMHC(String mhcFilename, List<File> mhcFileList)
            throws Exception, IOException {
        Zip64File mhcZipFile = null;

        int fileLength = 0;

        // A null name, a null list or an empty list only logs an error and returns without an
        // archive and without throwing, unlike saveEssence, which throws on an empty list.
        if (mhcFilename == null || mhcFileList == null ||
                mhcFileList.size() < 1) {
            log.error("Could not create clip-list archive!");
            return;
        }

        log.debug("Creating archive '" + mhcFilename + "'...");

        /* first, estimate max length of the zip file */
        try {
            // Sums the sizes of the existing files as the progress maximum; null or missing files
            // add nothing, e.g. files of 1000 and 500 bytes plus a missing one give 1500.
            for (File file : mhcFileList) {
                if (file != null && file.exists()) {
                    fileLength += file.length();
                }
            }
        } catch (Exception e) {
            log.error("Error: ", e);
        }

        setMaxProgress(0, fileLength);
        setStatusMessage("Creating clip-list ("
                + mhcFileList.size() + " files, " + fileLength + " bytes)");

        /* create zip archive */
        try {
            /* remove pre-existing archive */
            File zip = new File(mhcFilename);
            // An older archive of the same name is deleted first, so the new archive holds only
            // this list's entries.
            if (zip.exists()) {
                log.debug("Clip-list archive already exists, removing!");
                zip.delete();
            }

            try {
                mhcZipFile = new Zip64File(mhcFilename);
                Iterator<File> i = mhcFileList.iterator();
                long lTotalReadSoFar = 0L;
                while (i.hasNext()) {
                    File file = i.next();
                    // Null entries are skipped quietly.
                    if (file == null) {
                        continue;
                    }
                    // A missing file is only logged here; the FileInputStream opened below then
                    // throws FileNotFoundException, which the catch logs and rethrows, stopping
                    // the archive at that entry.
                    if (!file.exists()) {
                        log.error("File '" + file +  "' could not be found!");
                    }
                    // The entry name is the bare file name; .jpg, .vat and .mj2 files go under
                    // video/ and all others, e.g. .clip and .clist, stay at the archive root, so
                    // 42.vat becomes video/42.vat.
                    String filepath = file.getName();

                    if (filepath.endsWith(".jpg")) {
                        filepath = "video/" + filepath;
                    } else if (filepath.endsWith(".vat")) {
                        filepath = "video/" + filepath;
                    } else if (filepath.endsWith(".mj2")) {
                        filepath = "video/" + filepath;
                    }
                    log.debug("Archiving file '" + file + "' to '" + filepath + "'...");
                    setStatusMessage("Compressing " + file.toString());

                    // The running byte count is passed in and the count returned by
                    // appendtoZipFile is added to it, so lTotalReadSoFar accumulates across all
                    // files.
                    lTotalReadSoFar += appendtoZipFile(mhcZipFile,
                            filepath, new FileInputStream(file),
                            ZipEntry.DEFLATED, lTotalReadSoFar);
                }
                // Progress is set to the full estimated total once every entry is written.
                setProgress(fileLength);
            } catch (Exception e) {
                log.error("Could not open MHC archive: " + e);
                throw e;
            } finally {
                // The archive is closed on both success and failure; an exception from close
                // reaches the outer catch.
                if (mhcZipFile != null) {
                    mhcZipFile.close();
                }
            }
        } catch (Exception e) {
            // Every failure is logged again here and rethrown, so the caller always sees it.
            log.error("Error: ", e);
            throw e;
        }
    }

    /**
     * Saves the given files into an essence archive.
     * @param destFile Destination archive.
     * @param fileList Files to add.
     * @param essence Essence (AudioEssence or VideoEssence).
     */
    protected void saveEssence(File destFile, Vector<File> fileList, Object essence)
            throws Exception
    {
        Zip64File av = null;

        File saveFile = destFile;

        log.info("Number of files to add to zip: " + fileList.size());
        // Calling size() means a null list fails with NullPointerException, and an empty list is
        // rejected with an exception before anything is deleted.
        if (fileList.size() == 0) {
            log.error("saveEssence - fileList is empty");
            throw new Exception("fileList is empty");
        }

        setStatusMessage("Saving essence file...");

        String zipDir = null;
        // The essence type picks the entry folder; any other type, null included, aborts before
        // the old archive is removed.
        if (essence instanceof AudioEssence) {
            zipDir = "audio/";
        } else if (essence instanceof VideoEssence) {
            zipDir = "video/";
        } else {
            log.error("ABORTED: essence not instanceof AudioEssence or "
                    + "VideoEssence");
            throw
                new Exception("ABORTED: essence not instanceof AudioEssence or "
                        + "VideoEssence");
        }

        try {
            log.info("Estimate max limit for the progressbar");
            /* estimate the length of the files to archive */
            int fileLength = 0;
            for (File file : fileList) {
                if (file != null) {
                    fileLength += file.length();
                }
            }

            /* remove the previous file if it exists */
            if (saveFile.exists()) {
                setStatusMessage("Removing previous essence...");

                // The previous archive is removed before the new one is opened, so a failure later
                // leaves no old archive in place.
                saveFile.delete();
            }

            long lLength = 0L;
            long totalReadSoFar = 0L;
            // This long total of all file sizes is the progress maximum set once the archive is
            // open.
            Iterator<File> it = fileList.iterator();
            while (it.hasNext()) {
                File f = it.next();
                lLength += f.length();
            }

            try {
                av = new Zip64File(saveFile);
                setMaxProgress(0, lLength);

                for (File file : fileList) {
                    if (file != null) {
                        // Entries are the folder plus the bare name, e.g. a VideoEssence and
                        // clip.mj2 give video/clip.mj2.
                        String zipEntry = zipDir + file.getName();

                        int zipFlag = ZipEntry.DEFLATED;

                        // Files of length zero are not added; File.length() also returns 0 for a
                        // missing file, so missing files are skipped rather than failing.
                        if (file.length() > 0) {
                            setStatusMessage("Compressing " + file.toString());
                            totalReadSoFar += appendtoZipFile(av,
                                    zipEntry, new FileInputStream(file),
                                    zipFlag, totalReadSoFar);
                        }
                    }
                }
                setProgress(lLength);
            } catch (Exception e) {
                // While forceStop is set the failure is not logged, but destFile is still put into
                // filesToDelete and the exception is rethrown.
                if (!forceStop) {
                    log.error(
                        "saveEssence - Error writing zip file", e);
                }
                filesToDelete.add(destFile);

                throw e;
            }
            log.info("Finished local saving of essence "
                    + saveFile.getName());
        } finally {
            // A failure while closing is only logged, so after a successful write the method still
            // returns normally, and after a failed write the original exception is what
            // propagates.
            if (av != null) {
                try {
                    av.close();
                } catch (Exception e) {
                    log.error(
                        "saveEssence - Unable to close zip file", e);
                }
            }
        }
    }

    /**
     * Creates a new VAT file.
     * @param mpegVideoFilename MPEG essence filename.
     * @param uid Unique ID.
     * @param videoFormat Video format.
     */
    protected void createVAT(String mpegVideoFilename, int uid, VideoFormat videoFormat) {
        // Uses a duration of one frame.
        createVAT(mpegVideoFilename, uid, videoFormat, 1);
    }

    /**
     * Creates a new VAT file.
     * @param mpegVideoFilename MPEG essence filename.
     * @param uid Unique ID.
     * @param videoFormat Video format.
     * @param numberOfFrames Number of frames.
     */
    protected void createVAT(String mpegVideoFilename, int uid,
            VideoFormat videoFormat, int numberOfFrames) {
        boolean debug = log.isDebugEnabled();

        log.debug("Creating VAT file...");

        // The .mj2 and .vat paths come from the directory of mpegVideoFilename and the uid, not
        // from its name, e.g. /clips/movie.mpg with uid 42 gives /clips/42.mj2 and /clips/42.vat.
        String dir = new File(mpegVideoFilename).getParent();
        String name = new File(mpegVideoFilename).getName();
        File mj2file = new File(dir + File.separator + uid + ".mj2");
        File vatFile = new File(dir + File.separator + uid + ".vat");
        long lastModified = 0;
        long now = System.currentTimeMillis();

        if (debug) {
            log.debug(" >> Filename       : " + mpegVideoFilename);
            log.debug(" >> UID            : " + uid);
            log.debug(" >> Dir            : " + dir);
            log.debug(" >> Name           : " + name);
            log.debug(" >> MJ2            : " + mj2file);
            log.debug(" >> MJ2 exists     : " + mj2file.exists());
            log.debug(" >> MJ2 size       : " + mj2file.length());
            log.debug(" >> VAT            : " + vatFile);
            log.debug(" >> Modified       : " + now);
        }

        // The .mj2 file should exist before this call, since FILE_SIZE is read from it and
        // File.length() yields 0 for a missing file.
        Properties vatProperties = new Properties();

        vatProperties.setProperty("NAME", "" + uid + ".mj2");
        vatProperties.setProperty("VERSION", "100");
        vatProperties.setProperty("FILE_SIZE", "" + mj2file.length());
        vatProperties.setProperty("DURATION", "" + numberOfFrames);
        // DATE is whole seconds, so 12345678 ms becomes "12345".
        vatProperties.setProperty("DATE", String.valueOf(now / 1000));
        // DESCRIPTION keeps the source file name with its extension.
        vatProperties.setProperty("DESCRIPTION", name);
        vatProperties.setProperty("LINKED_ESSENCE", "");
        // Format and raster size come from the videoFormat parameter, which hides the field of the
        // same name.
        vatProperties.setProperty("FORMAT", "" + videoFormat.getCardOutputFormat());
        vatProperties.setProperty("RASTER_SIZE_H", "" + videoFormat.getWidth());
        vatProperties.setProperty("RASTER_SIZE_V", "" + videoFormat.getHeight());
        vatProperties.setProperty("AFD_CODE", "0");
        vatProperties.setProperty("METADATA", "");

        // Properties.store writes key=value lines in ISO 8859-1 under a comment holding the
        // current date; an IOException is only logged, so the caller gets no signal of failure.
        try {
            FileOutputStream fos = new FileOutputStream(vatFile);
            vatProperties.store(fos, " Last updated " + new Date());
            fos.close();
        } catch (IOException e) {
            log.error("importImageSequence.<Runnable>.run", e);
        }
    }

    /**
     * Creates a new CLIP file.
     * @param uid Unique ID.
     * @param videoClipUid Unique ID of the video clip.
     * @param keyClipUid Unique ID of the key clip.
     * @param videoFormat Video format.
     * @param numberOfFrames Number of frames.
     */
    protected void createClip(int uid, int videoClipUid,
            int keyClipUid, VideoFormat videoFormat, int numberOfFrames) {
        long lastModified = 0;
        long now = System.currentTimeMillis();

        log.debug("Creating CLIP file...");

        // The .clip file is written next to this work's filename, not next to the movie file.
        String parentDir = new File(filename).getParent();
        String clipFile = parentDir + File.separator + uid + ".clip";

        log.debug(" >> Filename       : " + filename);
        log.debug(" >> Modified       : " + now);

        Properties clipProperties = new Properties();

        // All three durations equal numberOfFrames, and the body start and stop span frames 0 to
        // numberOfFrames-1, e.g. 250 frames give 0 and 249.
        clipProperties.setProperty("VIDEO_BODY_DURATION", "" + numberOfFrames);
        clipProperties.setProperty("KEY_BODY_DURATION", "" + numberOfFrames);
        clipProperties.setProperty("OVERALL_DURATION", "" + numberOfFrames);
        clipProperties.setProperty("BODY_V_JOINT", "0");
        clipProperties.setProperty("BODY_LOOP", "1");
        clipProperties.setProperty("VIDEO_FILL_START_POSITION", "0");
        clipProperties.setProperty("VIDEO_FILL_STOP_POSITION", "0");
        clipProperties.setProperty("VIDEO_BODY", "" + videoClipUid);
        // A negative keyClipUid means no key and writes an empty KEY_BODY; getFileList adds key
        // files only for keyFileUid above 0.
        clipProperties.setProperty("KEY_BODY", (keyClipUid < 0) ? "" : "" + keyClipUid);
        clipProperties.setProperty("BODY_FADE_IN", "0");
        clipProperties.setProperty("BODY_FADE_OUT", "0");
        clipProperties.setProperty("CHECKSUM", "0");
        clipProperties.setProperty("NAME", "Clip " + uid);
        clipProperties.setProperty("DATE", String.valueOf(now / 1000));
        // Video and key share the card output format of the given videoFormat.
        clipProperties.setProperty("VIDEO_FORMAT", "" + videoFormat.getCardOutputFormat());
        clipProperties.setProperty("KEY_FORMAT", "" + videoFormat.getCardOutputFormat());
        clipProperties.setProperty("AUDIO_VIDEO_LENGTH_MISMATCH", "");
        clipProperties.setProperty("AUDIO", "");
        clipProperties.setProperty("KEY_BODY_START", "0");
        clipProperties.setProperty("KEY_BODY_STOP", ""+(numberOfFrames-1));
        clipProperties.setProperty("VIDEO_BODY_START", "0");
        clipProperties.setProperty("VIDEO_BODY_STOP", ""+(numberOfFrames-1));
        clipProperties.setProperty("BODY_HOLD_FIRST", "0");
        clipProperties.setProperty("BODY_HOLD_LAST", "0");
        clipProperties.setProperty("VERSION", "100");
        clipProperties.setProperty("FILL_POSITION_Y", "0");
        clipProperties.setProperty("FILL_POSITION_X", "0");
        clipProperties.setProperty("VIDEO_KEY_STOP_POSITION", "0");
        clipProperties.setProperty("VIDEO_KEY_START_POSITION", "0");

        // Write errors are only logged.
        try {
            FileOutputStream fos = new FileOutputStream(clipFile);
            clipProperties.store(fos, " Last updated " + new Date());
            fos.close();
        } catch (IOException e) {
            log.error("Error: ", e);
        }
    }

    /**
     * Creates a new CLIST file.
     * @param uid Unique ID.
     * @param clipUid Unique ID of the clip.
     * @param description Description.
     */
    protected void createClipList(int uid, int clipUid, String description) {
        // Defaults to an endClipBehavior of 1, an autoPlay of 0 and a loopCount of 0.
        createClipList(uid, clipUid, description, 1, 0, 0);
    }

    /**
     * Creates a new CLIST file.
     * @param uid Unique ID.
     * @param clipUid Unique ID of the clip.
     * @param description Description.
     * @param endClipBehavior End of clip behavior.
     * @param autoPlay AutoPlay.
     * @param loopCount Loop count.
     */
    protected void createClipList(int uid, int clipUid,
            String description, int endClipBehavior, int autoPlay, int loopCount) {
        long lastModified = 0;
        long now = System.currentTimeMillis();

        log.debug("Creating CLIST file...");

        // The .clist file is also placed next to this work's filename.
        String parentDir = new File(filename).getParent();
        String clipListFilename = parentDir + File.separator + uid + ".clist";

        log.debug(" >> Filename       : " + filename);
        log.debug(" >> Name           : " + description);
        log.debug(" >> Modified       : " + now);

        Properties clipListProperties = new Properties();

        clipListProperties.setProperty("END_CLIP_BEHAVIOR", "" + endClipBehavior);
        // The list always holds a single clip, stored as CLIP1.
        clipListProperties.setProperty("CLIP1", "" + clipUid);
        clipListProperties.setProperty("AUTO_PLAY", "" + autoPlay);
        clipListProperties.setProperty("VERSION", "100");
        clipListProperties.setProperty("LOOP_COUNT", "" + loopCount);
        clipListProperties.setProperty("DATE", String.valueOf(now / 1000));
        // description must not be null, since Properties, being a Hashtable, rejects null values
        // with NullPointerException.
        clipListProperties.setProperty("NAME", description);

        try {
            FileOutputStream fos = new FileOutputStream(clipListFilename);
            clipListProperties.store(fos, " Last updated " + new Date());
            fos.close();
        } catch (IOException e) {
            log.error("Error: ", e);
        }
    }

    /**
     * Creates a thumbnail (JPG) of the first frame of the video sequence.
     * @param mpegVideoFilename Video filename.
     * @param mpegVideoDir Directory of the video.
     * @param uid Unique ID.
     */
    protected void createThumbnail(String mpegVideoFilename, String mpegVideoDir, int uid) {
        log.debug("Creating JPEG thumbnail...");
        log.debug(" >> Filename  : " + mpegVideoFilename);
        log.debug(" >> DIR       : " + mpegVideoDir);
        log.debug(" >> UID       : " + uid);

        File thumbnailFile = null;
        File mj2File = new File(mpegVideoFilename);
        ImageIcon scaledIcon = null;

        // The force-update flag is on only around the getImage call and is reset right after it.
        ImageCache.setForceCacheUpdate(true);

        try {
            ImageCache.SmartImage cachedImage =
            ImageCache.getImage(mj2File.toURI().toURL());

            ImageCache.setForceCacheUpdate(false);

            // When the cache gives nothing, frame 1 is taken from the movie; if that fails, the
            // error is logged at info level and no thumbnail is written.
            if (cachedImage == null) {
                try {
                    scaledIcon =
                            new ImageIcon(new MovieFrameExtractor(
                                mj2File.getAbsolutePath()).getFrame(1));
                } catch (Exception e) {
                    log.info(e);
                    return;
                }
            } else {
                scaledIcon =
                        new ImageIcon(cachedImage.getImage());
            }

            // The thumbnail is named uid.jpg beside the movie file, the same name getFileList
            // uses.
            thumbnailFile = new File(mj2File.getParentFile(), uid + ".jpg");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(baos);
            ImageIcon icon = scaledIcon;

            int origW = icon.getIconWidth();
            int origH = icon.getIconHeight();
            int maxSizeThumbnail = 250;

            // The longer side becomes 250 and the other is scaled by integer division, e.g.
            // 720x576 gives 250 and 576*250/720 = 200, and a square image gives 250x250.
            int newW = origW >= origH ? maxSizeThumbnail : origW * maxSizeThumbnail / origH;
            int newH = origH >= origW ? maxSizeThumbnail : origH * maxSizeThumbnail / origW;
            Image scaledImage = icon.getImage().getScaledInstance(newW, newH, 0);

            // An image that getScaledInstance returns but that is not a BufferedImage is drawn
            // onto a new RGB BufferedImage, since the JPEG encoder needs one.
            if (!(scaledImage instanceof BufferedImage)) {
                BufferedImage bufferdImage = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
                Graphics g = bufferdImage.getGraphics();
                g.drawImage(scaledImage, 0, 0, null);
                scaledImage = bufferdImage;
            }

            // The JPEG is encoded fully into memory first and then written to the file in one
            // call.
            encoder.encode((BufferedImage)scaledImage);
            DataOutputStream dout=new DataOutputStream(
                    new FileOutputStream(thumbnailFile));
            dout.write(baos.toByteArray());
            dout.close();
        } catch (MalformedURLException e) {
            log.error("Error: " + e);
        } catch (ImageFormatException e) {
            log.error("Error: " + e);
        } catch (IOException e) {
            log.error("Error: " + e);
        }
    }

    /**
     * Gets the directory for a movie clip.
     * @param videoFilename Path of the video file.
     * @return Parent directory of the video file.
     */
    protected File getDir(String videoFilename) {
        // The result is the parent directory; a bare name with no directory has a null parent, and
        // new File(null) then throws NullPointerException.
        File videoFile = new File(videoFilename);
        return new File(videoFile.getParent());
    }

    /**
     * Returns the file description.
     * @param videoFilename Path of the video file.
     * @return File name without its extension.
     */
    protected String getDescription(String videoFilename) {
        String clipDescription = null;
        String descr = new File(videoFilename).getName();
        // A dot left at the end by the extension replacement is trimmed, e.g. "clip." becomes
        // "clip".
        descr = EncodeTool.replaceExtension(descr, "");

        if (descr.endsWith(".")) {
            clipDescription= descr.substring(0, descr.length() - 1);
        } else {
            clipDescription = descr;
        }

        return clipDescription;
    }

    /**
     * Gets the list of files.
     * @param dirName Directory name.
     * @param fileUid File UID.
     * @param keyFileUid Key file UID.
     * @param clipFileUid Clip UID.
     * @param clistFileUid CList UID.
     * @return List of files.
     */
    protected List<File> getFileList(String dirName, int fileUid, int keyFileUid, int clipFileUid, int clistFileUid)
    {
        List<File> fileList = new ArrayList<File>();

        // dirName is joined to the uid with no separator added, so it must end with one, e.g.
        // "/clips/" and 42 give "/clips/42.mj2".
        File mj2File = new File(dirName + fileUid + ".mj2");
        File keyFile = new File(dirName + keyFileUid + ".mj2");
        File jpgFile = new File(dirName  + fileUid + ".jpg");
        File keyJpgFile = new File(dirName + keyFileUid + ".jpg");
        File vatFile = new File(dirName + fileUid + ".vat");
        File keyVatFile = new File(dirName + keyFileUid + ".vat");
        File clipFile = new File(dirName + clipFileUid + ".clip");
        File clistFile = new File(dirName + clistFileUid + ".clist");

        // Paths are listed without any existence check, in the order essence, key, clip, clip
        // list; saveMHC then logs and fails on the first file it cannot open.
        fileList.add(mj2File);
        fileList.add(jpgFile);
        fileList.add(vatFile);

        // Key files are listed only for a positive keyFileUid.
        if (keyFileUid > 0) {
            fileList.add(keyFile);
            fileList.add(keyJpgFile);
            fileList.add(keyVatFile);
        }

        fileList.add(clipFile);
        fileList.add(clistFile);

        return fileList;
    }

    /**
     * Auto-publish file.
     * @param publishDir Destination file or directory.
     * @param sourceMedia Source media (AudioEssence or VideoEssence).
     */
    protected void autoPublish(File publishDir, Object sourceMedia) {
        AbstractPublishWork publishWork = null;
        String publishFilename = null;
        String proxyFilename = null;

        log.debug("Auto-publish...");

        // With the flag off nothing is published and nothing is queued.
        if (autoPublish) {
            // A file argument is replaced by its parent directory, e.g. /out/a.mhc becomes /out.
            if (!publishDir.isDirectory()) {
                publishDir = publishDir.getParentFile();
            }

            if (sourceMedia instanceof AudioEssence) {
                AudioEssence audio = (AudioEssence)sourceMedia;
                // The audio archive name uses the AudioEssence's string form.
                publishFilename = publishDir.getAbsolutePath() + File.separator
                    + audio + ".mha";
                publishWork = new PublishMHA(publishFilename);
            } else if (sourceMedia instanceof VideoEssence) {
                VideoEssence video = (VideoEssence)sourceMedia;
                // The video name combines UID and description, e.g. UID 7 and "Intro" give "[7]
                // Intro.mhv".
                publishFilename =  publishDir.getAbsolutePath() + File.separator
                    + "[" + video.getUID() + "] " + video.getDescription() + ".mhv";
                publishWork = new PublishMHV(publishFilename);
            }

            setStatusMessage("Auto published: " + publishFilename);

            // The publish work built above for an audio or video source is queued under the
            // "publish" key.
            WorkQueuePanel.addWork("publish", publishWork);
        }
    }
}
