/*
 * Models one stored video essence identified by a UID: its file name, size, duration, format,
 * raster, AFD code, validity and metadata reference. These are read from and written to a
 * Properties attribute set. Rates, interlacing and durations in seconds come from its VideoFormat,
 * and bitrate is file size over that duration. The format, description and AFD setters fire change
 * events and mark the object dirty. commit passes a dirty object to the DataManager singleton and
 * then clears the flag. Its files are named by UID in the "video" folder.
 */
package com.briberia.apps.hmp.data;

import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class VideoEssence implements Comparable<VideoEssence>, HMPObjectInterface, VideoProperty {
	
  private final static Logger log = Logger.getLogger(VideoEssence.class);
  private final static String fileExtension    = ".vat";
  private final static String fileFolder       = "video";
  /**
   * Shared static list, returned as-is by getAllFileExtensionAssociated.
   */
  private final static List<String> fileExtensionAssociated= new ArrayList<String>();
  static {
	  fileExtensionAssociated.add(".vat");
	  fileExtensionAssociated.add(".mj2");
	  fileExtensionAssociated.add(".jpg");
	  fileExtensionAssociated.add(".meta");
  }
  
  public static final int VALIDITY_OK         = 0;
  public static final int VALIDITY_INTEGRITY  = 1;
  public static final int VALIDITY_BIT_RATE   = 2;
  
  final static ImageCache.SmartImage nopreviewThumb=ImageManager.nopreviewThumb;

  private int uid;
  private String filename;                        
  private int duration;
  private int start = 0;
  private int stop = 0;
  private long  fileSize;
  private long mj2_fileSize = 0;
  private VideoFormat   format = VideoFormat.getVideoFormat(-1);
  private int width;
  private int height;
  private long lastModified;
  private String description;
  private int afd_code;
  private String linked_essence = "";
  private int validity = VALIDITY_OK;          // 0 = Ok 1= Integrity problem 2 = Bitrate problem
  /**
   * -1 means no metadata. It is written out as an empty METADATA value.
   */
  private int meta = -1;
  
  /**
   * Set by the format, description and AFD setters and by the UID-only constructor. Cleared by
   * commit.
   */
  private boolean dirty = false;
  private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  private ImageCache.SmartImage Thumbnail=null;
  private ImageIcon  smallThumbnail=null;

  private static final DecimalFormat DOZENS_FORMAT = new DecimalFormat("0.0");
  
  /** setThumbnail
  *  
  *   falls back to the no-preview image when null and keeps a 100 pixel wide scaled copy
  */
  public void setThumbnail(ImageCache.SmartImage thumb) {
	  Thumbnail=thumb;
	  
	  if (Thumbnail==null)
		  Thumbnail=nopreviewThumb;
	  
	  // The height is scaled to keep the aspect ratio, so 720x576 becomes 100x80 in integer
	  // arithmetic.
	  int orig_h=Thumbnail.getIconHeight();
	  int orig_w=Thumbnail.getIconWidth();
	  smallThumbnail= new ImageIcon(Thumbnail.getImage().getScaledInstance(100, orig_h*100/orig_w, Image.SCALE_SMOOTH));
  }
  
  /**
   * Lazily falls back to the no-preview image, which also builds the small copy.
   */
  public ImageCache.SmartImage getThumbnail() {
	  if (Thumbnail==null){
	  
		  setThumbnail(nopreviewThumb);
	  }
	  
	  return Thumbnail;
  }
  
  /**
   * Stays null until setThumbnail or getThumbnail has run.
   */
  public ImageIcon getSmallThumbnail() {
	  return smallThumbnail;
  }
  
  public void loadProperties(Properties properties, boolean forceLoading) {
    // NAME, FILE_SIZE, DURATION, FORMAT, the raster sizes and DATE are required: a missing numeric
    // key throws NumberFormatException. The forceLoading argument plays no part.
    filename =      properties.getProperty("NAME");
    fileSize =      Long.parseLong(properties.getProperty("FILE_SIZE"));

    duration =      Integer.parseInt(properties.getProperty("DURATION"));
    format =        VideoFormat.getVideoFormat(Integer.parseInt(properties.getProperty("FORMAT")));
    width =         Integer.parseInt(properties.getProperty("RASTER_SIZE_H"));
    height =        Integer.parseInt(properties.getProperty("RASTER_SIZE_V"));
    // DATE is stored in seconds and kept here in milliseconds.
    lastModified =  Long.parseLong(properties.getProperty("DATE"))*1000;
    description =   properties.getProperty("DESCRIPTION");

    afd_code =      Integer.parseInt(properties.getProperty("AFD_CODE", "0"));

    linked_essence= properties.getProperty("LINKED_ESSENCE", "");
    validity =      Integer.parseInt(properties.getProperty("VALIDITY", "0"));

    // getNewProperties writes an empty METADATA for -1. Parsing "" throws, and this catch turns it
    // back into -1.
    try {
      meta =      Integer.parseInt(properties.getProperty("METADATA", "-1"));
    } catch (Exception e) {
      log.debug("loadProperties - No Metadata for video essence uid "+uid);
      meta = -1;
    }
  }

  public VideoEssence(Properties properties, int uid) {
    setUID(uid);
    loadProperties(properties, true);
  }

  public VideoEssence(int uid) {
	  setUID(uid);
	  // A new essence is named after its UID and starts dirty, so the first commit persists it.
	  filename=uid+".mj2";
	  meta = -1;
	  dirty=true;
  }
  
  public void setMJ2FileSize(long Fsize) {
	  mj2_fileSize = Fsize;
  };
  
  public long getMJ2FileSize() {
	  return mj2_fileSize;
  };
  

  public void setAfdCode( int afdCode ) {
    int old= afd_code;
    afd_code= afdCode;
    dirty=true;
    pcs.firePropertyChange("AFDcode", old, afd_code);
  }
  
  public int getAfdCode() {
    return afd_code ;
  }

  // bit 2 selects 16:9 versus 4:3, bits 3 and up hold the code value
  public String getAfdCode_String() {
    String answer= "Not used";
    int afdCode= (int) afd_code;
    // Zero, and any value below 8, has no code bits. For example, 76 has bit 2 set and 76 >> 3 =
    // 9, giving "16:9_9".
    if (afdCode==0)
      return answer;
    if ( (afdCode >> 3) == 0 )
      return answer;
    // ok, there is an afdCode
    if ( (afdCode & 4) ==0 )
      answer="4:3_";
    else 
      answer="16:9_";
    if ( ( afdCode >> 3) > 0 )
      answer=answer+String.valueOf( afdCode >> 3 );
    
    return answer;
  }    
    
  public double getBitrate() {
	  // Bytes times 8 over seconds. For example, 15,000,000 bytes over 10 s gives 12,000,000 bps.
	  // A zero duration yields an infinite or NaN double rather than an exception.
	  double b=(double)getFileSize()/getDurationInSeconds()*8;
    
	  return b;
  }

  public String getBitrateString() {
    double mbps= getBitrate();
    String mbpsS="";

    // Units are powers of 1024, so 12,000,000 bps shows as "11.4 Mbps".
    if (mbps>1048576 )
      mbpsS= DOZENS_FORMAT.format(mbps/1048576) + " Mbps";
    else {
      if (mbps>1024)
        mbpsS= DOZENS_FORMAT.format(mbps/1024) + " Kbps";
      else
        mbpsS=DOZENS_FORMAT.format(mbps) + " bps";
    }

    return mbpsS;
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

  public void setUID(int uid) {
    this.uid = uid;
  }

  
  public String getDescription() {
    return description;
  }
  
  
  @Override
  public String getName() {
    return getDescription();
  }  

  
  public int getStop() {
    return stop;
  }
  
  public void  setStop( int stop ) {
    if ( stop != this.stop ) {
      this.stop= stop;
    }
  }
  
  public int getStart() {
    return start;
  }
  
  public void setStart( int start ) {
    if ( start != this.start ) {
      this.start = start;
    }
  }

  
  public int getDuration() {
    return duration;
  }

  public double getDurationInSeconds() {
    // Duration is counted in frames, so it is converted to fields first. For example, 250
    // interlaced frames at 50 fields/s give 10 s.
    return duration * (isInterlaced() ? 2 : 1) / getFieldRate();
  }
  
  public double getDurationInSeconds(int frames) {
	  double r= 0;
	  r = (double) frames / getFrameRate();;
	  
	  return r;
  }
  
  public String getDurationDescription() {
    DecimalFormat df = new DecimalFormat("0.00");
    
    // For example, one interlaced frame at 50 fields/s reads "1 frame, 0.04 sec".
    int fieldsDuration = duration * (isInterlaced() ? 2 : 1);
    
    return duration + (duration < 2 ? " frame, " : " frames, ") + 
      df.format(fieldsDuration / getFieldRate()) + " sec";
  }

  
  public  String getFilename() {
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
   * Paths are built from the UID, not from filename, and are relative to the essence folder.
   */
  public Vector<String> getFileList(){
    Vector<String> files = new Vector<String>();
    files.add(fileFolder+"/" + uid + ".mj2");
    files.add(fileFolder+"/" + uid + ".vat");
    files.add(fileFolder+"/" + uid + ".jpg");
    files.add(fileFolder+"/" + uid + ".meta");
    return files;

  }
  public int getUID() {
    return uid;
  }

  
  public int getWidth() {
    return width;
  }


  public String getFormatString() {
    String ret = format.toString();
    if(ret == null)
      return "Unknown";
    else
      return ret;
  }

  
  public double getFieldRate() {  	  
    return format.getFieldRate();
  }
  
  public double getFrameRate() {
    // Halved for interlaced formats, where two fields make one frame.
    return getFieldRate() / (isInterlaced() ? 2 : 1);
  }

  public boolean isInterlaced() {
    return format.isInterlaced();
  }
  
  public void commit() throws Exception {
    // The flag is cleared only after DataManager.commit returns, so a thrown exception leaves the
    // essence dirty.
    if (dirty) {
      DataManager.getInstance().commit(this);
      dirty = false;
    }
  }

  public boolean hasLinkedEssence() {
    return !linked_essence.equals("");
  }

  public void setFormat(VideoFormat format)   {
    VideoFormat old = this.format;
    this.format = format;
    // Width and height always follow the new format.
    width = format.getWidth();
    height = format.getHeight();
    pcs.firePropertyChange("format", old, format);
    dirty = true;
  }

  /**
   * Unlike setFormat, this and setDuration neither fire events nor mark the object dirty, so on
   * their own they give commit nothing to write.
   */
  public void setFileSize( long fSize) {
    fileSize= fSize;
  }
  
  public void setDuration( int duration ) {
    this.duration= duration;
  }
  
  public void setDescription( String description ) {
    String old = this.description;
    this.description = description;
    // Listeners receive this change under the name "videoDescription".
    pcs.firePropertyChange("videoDescription", old, description);
    dirty = true;
  }

  public int getValidity() {
    return validity;
  }

  public Set<Clip> getClips() {
    return DataManager.getInstance().getReferencedClips(this);
  }

  public String getEncoderRateFactor(boolean createEssence) {
    return format.getEncoderRate();
  }
  
  public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(property, listener);
  }

  public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(property, listener);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(listener);
  }

  
  public int compareTo(VideoEssence object) {
    // Orders by UID ascending, and places any essence before null.
    if (object == null)
      return -1;
    return new Integer(getUID()).compareTo(new Integer(object.getUID()));
  }

  @Override
  public boolean isDirty() {
    return dirty;
  }
  
  @Override  
  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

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

  @Override
  public Properties getNewProperties() {
    // Writes the keys loadProperties reads, plus VERSION. A null description is written as "".
    Properties properties = new Properties();
    
    properties.setProperty("NAME", filename);
    properties.setProperty("VERSION", "100");
    properties.setProperty("FILE_SIZE", String.valueOf(fileSize));

    properties.setProperty("DURATION", String.valueOf(duration));
    properties.setProperty("FORMAT", String.valueOf(format.getCardOutputFormat()));
    properties.setProperty("RASTER_SIZE_H", String.valueOf(width));
    properties.setProperty("RASTER_SIZE_V", String.valueOf(height));
    // Saving stamps the current time in seconds, which updates lastModified as a side effect.
    lastModified = System.currentTimeMillis();
    properties.setProperty("DATE", String.valueOf(lastModified / 1000));
    properties.setProperty("DESCRIPTION", description == null ? "" : description);

    properties.setProperty("AFD_CODE", String.valueOf(afd_code));
    
    if (meta != -1) 
      properties.setProperty("METADATA", String.valueOf(meta));
    else 
      properties.setProperty("METADATA", "");

    properties.setProperty("LINKED_ESSENCE", linked_essence);
    properties.setProperty("VALIDITY", String.valueOf(validity));
    
    return properties;
  }

  public String toString(){
    // Combines format, UID, description and the formatted bitrate.
    return getFormatString()+" - "+" ["+uid+"] "+description+" @ "+getBitrateString();  
  }
}
