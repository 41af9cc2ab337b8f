/*
 * Holds the metadata of one audio essence: file name, version, size, duration, channel count,
 * modification time, description, PCM config and linked essence. loadProperties reads these from a
 * Properties set and getNewProperties writes them back under the same upper-case keys. The dirty
 * flag decides whether commit hands the object to DataManager. A full-size thumbnail and a
 * 55-pixel-high copy are kept side by side, and only description changes are announced to property
 * listeners.
 */
package com.briberia.apps.hmp.data;

import com.enterprisedt.net.ftp.FTPClient;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Represents an HMP audio essence file
 * 
 */
public class AudioEssence implements Comparable<AudioEssence>,
			HMPObjectInterface {

  private static final Logger log = Logger.getLogger(AudioEssence.class);

  private static final String fileExtension = ".aat";
  private static final String fileFolder = "audio";
  
  private static final List<String> fileExtensionAssociated =
					  new ArrayList<String>();

  // frame rates (x100) indexed by fps index
  static int[] audio_frate;

  static {
    fileExtensionAssociated.add(".aat");
    fileExtensionAssociated.add(".wav");
    audio_frate = new int[] {2997, 2500, 2997, 2500, 5994, 5000, 2997, 2500, 5994, 5000};
  }

  private int uid;
  private Set<Clip> clips = new HashSet<Clip>();
  private boolean dirty = false;
  public Boolean isSelected = false;

  /**
   * Fallback image: setThumbnail substitutes it whenever it is given null, so Thumbnail is never
   * left null once a constructor has run.
   */
  private ImageCache.SmartImage audioThumb = ImageManager.audioThumb;
  private boolean isCorrupted = false;

  private String filename; // The audio file name
  private int version;
  private long fileSize;
  private float duration;
  private int channelCount;
  private long lastModified;
  private String description;
  /**
   * New essences start with "0", but loadProperties replaces it with "" when the key is absent.
   */
  private String pcmConfig = "0"; // default PCM parameter
  private String linked_essence = "";

  int riff_ChunkID;
  int riff_ChunkSize;
  int riff_Format;

  int fmt_ChunkID;
  int fmt_ChunkSize;
  int fmt_AudioFormat;
  int fmt_NumChannels;
  int fmt_SampleRate;
  int fmt_ByteRate;
  int fmt_BlockAlign;
  int fmt_BitsPerSample;
  int fmt_ext_Size;
  int fmt_ext_ValidBitsPerSample;
  int fmt_ext_ChannelMask;
  byte[] fmt_ext_SubFormat;

  int fact_ChunkID;
  int fact_ckSize;
  int fact_SampleLength;

  int data_ChunkID;
  int data_ChunkSize;

  private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  ImageCache.SmartImage Thumbnail = null;
  ImageIcon smallThumbnail = null;


  /**
   * Scales to a fixed height of 55 keeping the aspect ratio with integer arithmetic, e.g. a
   * 160x120 image gives width 160*55/120 = 73; the small icon is rebuilt on every call.
   */
  public void setThumbnail(ImageCache.SmartImage thumb) {
    Thumbnail = thumb;
    if (Thumbnail == null) {
	Thumbnail = audioThumb;
    }
    int imgW = Thumbnail.getIconWidth();
    int imgH = Thumbnail.getIconHeight();
    Image img = Thumbnail.getImage();
    int height = 55;
    int width = imgW * height / imgH;
    img = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
    smallThumbnail = new ImageIcon(img);
  }

  public ImageCache.SmartImage getThumbnail() {
    if (Thumbnail == null) {
	setThumbnail(audioThumb);
    }
    return Thumbnail;
  }

  public ImageIcon getSmallThumbnail() {
    return smallThumbnail;
  }

  public String getLinked_essence() {
    return linked_essence;
  }

  /**
   * Marks the new essence dirty so the first commit sends it to DataManager; the file name is
   * derived from the uid, e.g. uid 7 gives "7.wav".
   */
  public AudioEssence(int uid) {
    setUID(uid);
    filename = uid + ".wav";
    setThumbnail(audioThumb);
    dirty = true;
  }

  public int getFormatNumber() {
    return 0;
  }

  public String getFormatString() {
    return "Wave";
  }
  
  /**
   * Unlike the uid-only constructor this leaves dirty false, since the values came from stored
   * properties.
   */
  public AudioEssence(Properties clipProps, int uid) {
    setUID(uid);
    loadProperties(clipProps);
    setThumbnail(audioThumb);
  }

  /**
   * VERSION, FILE_SIZE, NB_CHANNELS and DATE have no default, so a missing or non-numeric value
   * makes the parse throw NumberFormatException; only DURATION, PCM_CONFIG and LINKED_ESSENCE fall
   * back to defaults.
   */
  public void loadProperties(Properties clipProps) {
    log.debug("loadProperties");

    filename = clipProps.getProperty("NAME");
    version = Integer
              .parseInt(clipProps.getProperty("VERSION"));
    fileSize = Long.parseLong(clipProps.getProperty("FILE_SIZE"));
    duration = Float.parseFloat(clipProps.getProperty("DURATION", "0.00"));
    channelCount = Integer.parseInt(clipProps.getProperty("NB_CHANNELS"));
    // DATE is held in seconds; multiplying by 1000 turns it into the milliseconds used by
    // lastModified, and getNewProperties divides by 1000 again.
    lastModified = Long.parseLong(clipProps.getProperty("DATE")) * 1000;
    description = clipProps.getProperty("DESCRIPTION");
    pcmConfig = clipProps.getProperty("PCM_CONFIG", "");
    linked_essence = clipProps.getProperty("LINKED_ESSENCE", "");
    
  }

  // the clip is an audio clip
  public boolean hasLinkedEssence() {
    return ! linked_essence.equals("");
  }

  /**
   * dirty is cleared only after DataManager.commit returns, so if it throws the flag stays set and
   * a later commit retries.
   */
  public void commit() throws Exception {
    if (dirty) {
      DataManager.getInstance().commit(this);
      dirty = false;
    }
  }

  /**
   * Overide interface method
   * @see com.briberia.apps.hmp.data.HMPObjectInterface#putPropertiesFile(com.enterprisedt.net.ftp.FTPClient)  
   */
  public void putPropertiesFile(FTPClient ftp) throws IOException {
  }
  
  public void setUID(int uid) {
    this.uid = uid;
  }

  public int getUID() {
    return uid;
  }

  public int getChannelCount() {
    return channelCount;
  }

  public void setChannelCount(int chan) {
    channelCount = chan;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String descr) {
    String old = description;
    description = descr;
    pcs.firePropertyChange("audioDescription", old, description);
  }

  public String getFilename() {
    return filename;
  }

  public String getName() {
    return getDescription();
  }

  public void setFilename(String fn) {
    filename = fn;
  }

  public long getFileSize() {
    return fileSize;
  }

  public void setFileSize(long size) {
    fileSize = size;
  }

  /**
   * Return the list of files associated to this audioEssence' clip
   */
  public Vector<String> getFileList() {
    Vector<String> fileList = new Vector<String>();
    // Paths are built from the uid and the fixed folder, not from the filename field, e.g. uid 7
    // gives "audio/7.wav" and "audio/7.aat".
    fileList.add(fileFolder + "/" + uid + ".wav");
    fileList.add(fileFolder + "/" + uid + fileExtension);
    return fileList;
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long modTime) {
    lastModified = modTime;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public float getDuration() {
    return duration;
  }

  /**
   * Return duration in seconds
   */
  public float getDurationInSeconds() {
    return getDuration();
  }

  /**
   * Multiplies seconds by the x100 rate and divides by 100, truncating toward zero, e.g. 2.5 s at
   * index 0 gives 2.5*2997/100 = 74.925, returned as 74.
   */
  public int getDurationInFrames(int fps_index) {
    int audio_frate_val = 0;
    float dur_sec = getDuration();
    // An index past the end of the table yields 0 frames; a negative index is not checked and
    // throws ArrayIndexOutOfBoundsException.
    if(fps_index < audio_frate.length)
        audio_frate_val = (int)((dur_sec * audio_frate[fps_index])/100.0F);
    return audio_frate_val;
  }

  public void setDuration(float duration) {
    this.duration = duration;
  }

  public String getDurationDescription() {
    DecimalFormat df = new DecimalFormat("0.00");
    return df.format(duration) + " sec";
  }

  public boolean removeClip(Clip clip) {
    return clips.remove(clip);
  }

  public void clearClips() {
    clips.clear();
  }

  /**
   * The result comes from DataManager, not from the clips field, so removeClip, clearClips and
   * setClips do not change what this returns.
   */
  public Set<Clip> getClips() {
    return DataManager.getInstance().getReferencedClips(this);
  }

  public void setClips(Set<Clip> s) {
    clips = s;
  }

  public String toString() {
    // The uids 10000 and -1 are shown as "---"; any other uid gives e.g. "[7] Intro".
    if ((uid != 10000) && (uid != -1)) {
	return "[" + uid + "] " + description;
    } else {
	return "---";
    }
  }

  public void addPropertyChangeListener(String name,
			      PropertyChangeListener l) {
    pcs.addPropertyChangeListener(name, l);
  }
  public void removePropertyChangeListener(String name,
				 PropertyChangeListener l) {
    pcs.removePropertyChangeListener(name, l);
  }
  public void addPropertyChangeListener(PropertyChangeListener l) {
    pcs.addPropertyChangeListener(l);
  }
  public void removePropertyChangeListener(PropertyChangeListener l) {
    pcs.removePropertyChangeListener(l);
  }


  public int compareTo(AudioEssence ae) {
    // sort by UID
    if (ae == null) {
	return -1;
    }
    // Ascending by UID; equal UIDs return 0.
    return new Integer(getUID()).compareTo(new Integer(ae.getUID()));
  }

  public boolean isCorrupted(){
      return isCorrupted;
  }

  public void setCorrupted(boolean isCorrupted){
      this.isCorrupted = isCorrupted;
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
  /**
   * Return the folder name containing the audio essence files
   */
  public String getFolder() {
	  return fileFolder;
  }

  @Override
  /**
   * Returns the properties to be saved to the ".aat" files corresponding
   * to this object
   */
  public Properties getNewProperties() {
      Properties properties = new Properties();
      
      // Commons properties     
      properties.setProperty("NAME", filename);
      properties.setProperty("VERSION", "100");
      properties.setProperty("FILE_SIZE", String.valueOf(fileSize));
      properties.setProperty("DURATION", String.valueOf(duration));
      properties.setProperty("NB_CHANNELS", String.valueOf(channelCount));
      // Building the properties stamps lastModified with the current time as a side effect, so
      // calling this changes getLastModified.
      lastModified = System.currentTimeMillis();
      properties.setProperty("DATE", String.valueOf(lastModified/1000));
      properties.setProperty("DESCRIPTION", description == null ? "" : description);

      // Audio specific properties
      properties.setProperty("PCM_CONFIG", pcmConfig);
      properties.setProperty("LINKED_ESSENCE", linked_essence);

      return properties;
  }
}
