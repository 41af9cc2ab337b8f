/*
 * Models one stored video clip: its format, length in frames, byte sizes, AFD code, validity flags
 * and thumbnails. It is loaded from a Properties record by loadProperties and written back by
 * getNewProperties. Setters for format, description and AFD code fire property-change events and
 * set the dirty flag. commit then pushes the record through DataManager and notifies the essences
 * table model, but only when the flag is set. Duration in seconds, frame rate and bit rate all
 * come from the shared VideoFormat instance. The renderer interfaces read the HTML detail,
 * thumbnails, date and size for table display.
 */
package com.briberia.apps.hmp.data;

import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.ui.renderer.DateRenderer;
import com.briberia.apps.hmp.ui.renderer.DetailRenderer;
import com.briberia.apps.hmp.ui.renderer.FileSizeRenderer;
import com.briberia.apps.hmp.ui.renderer.JAFDPanel;
import com.briberia.apps.hmp.ui.renderer.JThumbPanel;

import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class VideoEssence implements Comparable<VideoEssence>, HMPObjectInterface, VideoProperty, JThumbPanel.IThumbnailRenderer, DetailRenderer.IDetailRenderer, DateRenderer.IDateRenderer, FileSizeRenderer.IFileSizeRenderer, JAFDPanel.IAFDRenderer {

    private static final Logger log = Logger.getLogger(VideoEssence.class);


    // HMP
    private static final String fileExtension = ".vat";
    private static final String fileFolder = "video";
    /**
     * Shared by every instance and returned as-is by getAllFileExtensionAssociated, so a caller
     * that changes the returned list changes it for all essences.
     */
    private static final List<String> fileExtensionAssociated = new ArrayList<>();

    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat( "0.0" );

    /**
     * Validity is a bit mask. The three mask values can be combined, and the resulting 0..7
     * indexes VALIDITY_MESSAGE; for example, 1|4 = 5 selects the integrity and codeblock message.
     */
    public static final byte VALIDITY_OK = 0;
    public static final byte VALIDITY_MASK_INTEGRITY = 1;
    public static final byte VALIDITY_MASK_BIT_RATE = 2;
    public static final byte VALIDITY_MASK_CODEBLOCK = 4;

    // For table rendering
    public static final String[] VALIDITY_MESSAGE = {
            "No Problem",
            "Integrity problem",
            "Bit rate problem",
            "Integrity and Bit rate problem",
            "Codeblock problem",
            "Integrity and Codeblock problem",
            "Bit Rate and Codeblock problem",
            "Integrity, Bit rate and Codeblock problem"};

    static {
        fileExtensionAssociated.add(fileExtension);
        fileExtensionAssociated.add(".mj2");
        fileExtensionAssociated.add(".jpg");
        fileExtensionAssociated.add(".meta");
    }

    private int uid;
    private String filename;
    private int duration; // in frames

    private int start = 0; // position of start mark in frames
    private int stop = 0; // position of stop mark in frames

    private long fileSize; // in bytes
    private long mj2_fileSize = 0l; // in bytes

    /**
     * Starts as the cached unknown format, whose field rate is 0 and whose description is null,
     * until loadProperties or setFormat replaces it.
     */
    private VideoFormat format = VideoFormat.getVideoFormat(VideoFormat.FORMAT_UNKNOWN);
    private int width;
    private int height;
    private long lastModified;
    private String description;
    private int afd_code;

    private String linked_essence = "";
    private byte validity = VALIDITY_OK;
    /**
     * -1 means no metadata; getNewProperties writes that case as an empty METADATA value.
     */
    private int meta = -1;

    /**
     * Set by setFormat, setDescription, setAfdCode and the uid constructor. The start, stop, size,
     * duration and MJ2 size setters leave it alone, so those changes on their own are not saved by
     * commit.
     */
    private boolean dirty = false; // true if information has been modified

    private boolean readOnly = false;

    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    private ImageCache.SmartImage Thumbnail = null;
    private ImageIcon smallThumbnail = null;

    /**
     * A null thumbnail is replaced by the shared no-preview image. The small icon is rebuilt at
     * width 100 with the source aspect ratio; for example, 1920x1080 gives 100x56, because
     * 100*1080/1920 truncates to 56.
     */
    public void setThumbnail(ImageCache.SmartImage thumbnail) {
        Thumbnail = thumbnail;
        if (Thumbnail == null)
            Thumbnail = nopreviewThumb;
        int height = Thumbnail.getIconHeight();
        int width =  Thumbnail.getIconWidth();
        smallThumbnail = new ImageIcon(Thumbnail.getImage().getScaledInstance(100, (100 * height)/width, Image.SCALE_SMOOTH));
    }

    /**
     * Falls back lazily to the no-preview image, which also builds the small icon.
     */
    public ImageCache.SmartImage getThumbnail() {
        if (Thumbnail == null)
            setThumbnail(nopreviewThumb);
        return Thumbnail;
    }

    /**
     * Stays null until setThumbnail or getThumbnail has run once.
     */
    @Override
    public ImageIcon getSmallThumbnail() {
        return smallThumbnail;
    }

    /**
     * Reads the keys written by getNewProperties. DURATION, FORMAT, RASTER_SIZE_H and
     * RASTER_SIZE_V have no default, so a missing or non-numeric value makes parseInt throw
     * NumberFormatException out of this method. A FORMAT outside -1..9 leaves format null.
     */
    public void loadProperties(Properties p) {
        filename = p.getProperty("NAME");
        fileSize = Long.parseLong(p.getProperty("FILE_SIZE", "0"));
        duration = Integer.parseInt(p.getProperty("DURATION"));
        int formatId = Integer.parseInt(p.getProperty("FORMAT"));
        format = VideoFormat.getVideoFormat(formatId);
        width = Integer.parseInt(p.getProperty("RASTER_SIZE_H"));
        height = Integer.parseInt(p.getProperty("RASTER_SIZE_V"));
        // DATE is stored in whole seconds; multiplying by 1000 gives the milliseconds used by
        // getLastModifiedDate.
        lastModified = Long.parseLong(p.getProperty("DATE", "0")) * 1000l;
        description = p.getProperty("DESCRIPTION");
        afd_code = Integer.parseInt(p.getProperty("AFD_CODE", "0"));
        linked_essence = p.getProperty("LINKED_ESSENCE",""); // If there is no linked essence
        validity = Byte.parseByte(p.getProperty("VALIDITY", "0"));

        String readOnlyValue = p.getProperty("READ_ONLY", "0");
        // Only the exact value "1" sets the flag; any other value leaves readOnly as it was.
        if (readOnlyValue != null && readOnlyValue.equals("1")) {
            readOnly = true;
        }
        // getNewProperties writes an empty METADATA value when there is none, which parseInt
        // rejects; the catch maps that case to -1.
        try {
            meta = Integer.parseInt(p.getProperty("METADATA", "-1"));
        } catch (Exception e) {
            log.debug("loadProperties - No Metadata for video essence uid " + uid);
            meta = -1;
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * The uid is set before loading, so the metadata log line in loadProperties reports the right
     * id; dirty stays false.
     */
    public VideoEssence(Properties p, int uid) {
        setUID(uid);
        loadProperties(p);
    }

    /**
     * Creates a new essence named uid plus .mj2 and marks it dirty, so the first commit writes it.
     * Format stays unknown and description null until they are set.
     */
    public VideoEssence(int uid) {
        setUID(uid);
        filename = uid + ".mj2";
        meta = -1;
        dirty = true;
    }

    public void setMJ2FileSize(long fileSize) {
        this.mj2_fileSize = fileSize;
    }

    public long getMJ2FileSize() {
        return mj2_fileSize;
    }

    public void setAfdCode(int afdCode) {
        int old = afd_code;
        afd_code = afdCode;
        dirty = true;
        pcs.firePropertyChange("AFDcode",old,afd_code);
    }

    @Override
    public int getAfdCode() {
        return afd_code;
    }

    /**
     * Splits the code into its low three bits and the value above them. Bit 0x4 of the low bits
     * picks 16:9 over 4:3, and the upper value is appended. For example, 74 gives low bits 2 and
     * upper value 9, so "4:3_9"; 12 gives low bits 4 and upper value 1, so "16:9_1". Any code
     * below 8 returns "Not used".
     */
    public String getAfdCode_String() {
        String ret = "Not used";
        int code = afd_code;
        if (code != 0) {
            int aspectRatio = code & 0x07;
            int active_format_code = code >> 3;
            if (active_format_code != 0)
            {
                if ((aspectRatio & 0x4) == 0)
                    ret = "4:3_";
                else
                    ret = "16:9_";
                if (active_format_code > 0)
                    ret += String.valueOf(code >> 3);
            }
        }
        return ret;
    }

    /**
     * Bytes per second times 8. Example: 12,500,000 bytes over 50 frames of 1080i 50 is 100 fields
     * / 50 = 2 s, giving 50,000,000 bps. With zero duration or a zero field rate, the double
     * division yields infinity or NaN instead of throwing.
     */
    public double getBitrate()
    {
        return getFileSize() / getDurationInSeconds() * 8.0;   // bits per second

    }

    /**
     * Uses binary multiples: above 1,048,576 bps the value is divided by 1,048,576, so 50,000,000
     * bps shows as "47.7 Mbps".
     */
    public String getBitrateString()
    {
        double bitRate = getBitrate();
        String valeur = "";
        if (bitRate > 1024*1024) {
            valeur = DOZENS_FORMAT.format(bitRate/(1024.0*1024.0)) + " Mbps";
        } else if (bitRate > 1024) {
            valeur = DOZENS_FORMAT.format(bitRate/1024.0) + " Kbps";

        } else {
            valeur = DOZENS_FORMAT.format(bitRate) + " bps";
        }
        return valeur;
    }

    public int getFormatNumber() {
        return format.getFormat();
    }

    public VideoFormat getFormat() {
        return format;
    }

    public String getLinked_essence() {
        return linked_essence;
    }

    public void setUID(int uid){
        this.uid=uid;
    }

    public String getDescription(){
        return description;
    }

    /**
     * The displayed name is the description, so it is null until one is loaded or set.
     */
    public String getName() {
        return getDescription();
    }


    public int getStop() {
        return stop;
    }

    /**
     * Not checked against start or duration, and does not set dirty.
     */
    public void setStop(int stop) {
        if (stop != this.stop) {
            this.stop = stop;
        }
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        if (start != this.start) {
            this.start = start;
        }
    }

    public int getDuration(){
        return duration;
    }

    /**
     * Counts fields (frames doubled when interlaced) and divides by the field rate. Example: 100
     * frames of 1080i 59.94 is 200 / 59.94 ≈ 3.34 s, and 100 frames of 720p 50 is 100 / 50 = 2 s.
     */
    public double getDurationInSeconds()
    {
        return (double)(duration * (this.isInterlaced() ? 2 : 1)) / getFieldRate();
    }

    /**
     * Works through the frame rate and matches the field-based form; for example, 100 frames at
     * 1080i 50 is 100 / 25 = 4 s.
     */
    public double getDurationInSeconds(int framesNumber)
    {
        double seconds = 0d;
        double nbFields = (double)framesNumber;
        double frameRate =  getFrameRate();
        seconds = nbFields/frameRate;
        return seconds;
    }

    /**
     * Uses the singular word for 0 and 1 frames; for example, 100 frames at 1080i 59.94 reads "100
     * frames, 3.34 sec".
     */
    public String getDurationDescription()
    {
        DecimalFormat f = new DecimalFormat("0.00");
        int nbFields = duration * (this.isInterlaced() ? 2 : 1);
        return duration + (duration < 2 ? " frame" : " frames") + ", " +f.format((((double)nbFields)/getFieldRate())) + " sec";
    }

    public String getFilename() {
        return filename;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getHeight() {
        return height;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * All four paths are named by uid rather than by filename, with the extensions registered in
     * fileExtensionAssociated.
     */
    public Vector<String> getFileList(){
        Vector<String> v = new Vector<String>();
        v.add(fileFolder + "/" + uid + ".mj2");
        v.add(fileFolder + "/" + uid + ".vat");
        v.add(fileFolder + "/" + uid + ".jpg");
        v.add(fileFolder + "/" + uid + ".meta");
        return v;
    }

    public int getUID(){
        return uid;
    }

    public int getWidth() {
        return width;
    }

    /**
     * The unknown format has a null description, so this returns "Unknown" for it.
     */
    public String getFormatString() {
        String f = format.toString();
        if (f == null)
            f = "Unknown";
        return f;
    }

    public double getFieldRate() {
        return format.getFieldRate();
    }

    /**
     * Interlaced formats carry two fields per frame, so 59.94 fields give 29.97 frames;
     * progressive formats keep the field rate.
     */
    public double getFrameRate() {
        return getFieldRate()/(isInterlaced() ? 2 : 1);
    }

    public boolean isInterlaced() {
        return format.isInterlaced();
    }

    /**
     * DataManager writes the record first, then the table model is notified. dirty is cleared only
     * after both calls return, so if either throws, the essence stays dirty and a later commit
     * tries again.
     */
    public void commit() throws Exception {
        if (dirty) {
            DataManager.getInstance().commit(this);
            DataManager.getInstance().getVideoEssencesTableModel().essenceModified(this.getUID());
            dirty = false; // don't update data again
        }
    }

    public boolean hasLinkedEssence()
    {
        // An empty string means no linked essence; loadProperties defaults the field to empty.
        return !linked_essence.equals(""); // If we see a linked_essence
    }

    /**
     * The format must not be null; width and height are copied from it. The event fires before
     * dirty is set, so listeners may still see the old isDirty value.
     */
    public void setFormat(VideoFormat format) {
        VideoFormat old = this.format;
        this.format = format;
        width = format.getWidth();
        height = format.getHeight();
        pcs.firePropertyChange("format", old, format);
        dirty = true;
    }

    public void setFileSize(long size)
    {
        fileSize = size;
    }

    public void setDuration(int dur)
    {
        duration = dur;
    }

    public void setDescription(String s) {
        String old = description;
        description = s;
        pcs.firePropertyChange("videoDescription", old, description);
        dirty = true;
    }

    public byte getValidity()
    {
        return validity;
    }

    /**
     * Computed by DataManager on each call rather than held here.
     */
    public Set<Clip> getClips()
    {
        return DataManager.getInstance().getReferencedClips(this);
    }

    public String getEncoderRateFactor()
    {
        return format.getEncoderRate();
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property, l);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    /**
     * Orders essences by ascending uid; a null argument returns -1, placing this essence before
     * null.
     */
    public int compareTo(VideoEssence ve)
    {
        if (ve == null)
            return -1;
        return (new Integer(getUID())).compareTo((new Integer(ve.getUID())));
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public String getAttributeFileExtension() {
        return fileExtension;
    }

    @Override
    public List<String> getAllFileExtensionAssociated() {
        return fileExtensionAssociated;
    }

    @Override
    public String getFolder() {
        return fileFolder;
    }

    /**
     * Side effect: lastModified is reset to the current time, stored as whole seconds in DATE.
     * FORMAT goes through getCardOutputFormat, so key format 7 is saved as 3 and reloads as the
     * non-key format.
     */
    @Override
    public Properties getNewProperties() {
        Properties p = new Properties();
        p.setProperty("NAME", filename);
        p.setProperty("VERSION", "100");
        p.setProperty("FILE_SIZE", String.valueOf(fileSize));
        p.setProperty("DURATION", String.valueOf(duration));
        p.setProperty("FORMAT", String.valueOf(format.getCardOutputFormat()));
        p.setProperty("RASTER_SIZE_H", String.valueOf(width));
        p.setProperty("RASTER_SIZE_V", String.valueOf(height));
        lastModified = System.currentTimeMillis();
        p.setProperty("DATE", String.valueOf(lastModified/1000));
        p.setProperty("DESCRIPTION", description == null ? "" : description);
        p.setProperty("AFD_CODE", String.valueOf(afd_code));
        if (meta != -1)
            p.setProperty("METADATA", String.valueOf(meta)); // We have one
        else
            p.setProperty("METADATA", ""); // No meta data

        p.setProperty("LINKED_ESSENCE", linked_essence); // If there is no linked essence
        p.setProperty("VALIDITY", String.valueOf(validity));
        return p;
    }

    public String toString() {
        return getFormatString() + " - "
                + " [" + uid + "] " + description
                + " @ " + getBitrateString();
    }

    private static final String fontRed = "<font color=\"red\">";
    @Override
    public String getTableDetail() {
        StringBuilder b = new StringBuilder();

        b.append("<html><font color=\"black\">");
        b.append("Name:");
        b.append(getDescription());
        b.append(" [ID:");
        b.append(getUID());
        b.append("]<br>");
        b.append("Duration:");
        b.append(DECIMAL_FORMAT.format(getDurationInSeconds()));
        b.append(" s (");
        b.append(getDuration());
        b.append(" frame");
        b.append((getDuration() > 1 ? "s)" : ")"));
        b.append("<br>");
        b.append("Format:");
        b.append(getFormatString());
        b.append("<br>");
        b.append("Bitrate:");
        b.append(getBitrateString());
        b.append("<br>");
        byte validity = getValidity();
        if (validity != VALIDITY_OK) {
            b.append(fontRed);
            b.append(VALIDITY_MESSAGE[validity]);
        }

        return b.toString();
    }

    /**
     * Shared placeholder used whenever no thumbnail has been supplied.
     */
    static final ImageCache.SmartImage nopreviewThumb = ImageManager.nopreviewThumb;

    private static final DecimalFormat DOZENS_FORMAT = new DecimalFormat("0.0");

    /**
     * lastModified is in milliseconds; a missing DATE loads as the epoch.
     */
    public Date getLastModifiedDate() {
        return new Date(lastModified);
    }
}
