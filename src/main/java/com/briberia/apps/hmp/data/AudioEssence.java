/*
 * Represents one audio item keyed by an integer uid, whose stored attributes travel as a
 * Properties set: loadProperties reads the keys and getNewProperties writes the same keys back.
 * Editing the description marks the object dirty and notifies property listeners. commit then
 * hands the object to the DataManager and refreshes its row in the audio table model. The
 * thumbnail, HTML detail, file size and date getters feed the Swing renderer interfaces it
 * implements, and getFileList names the two files kept per uid under the audio folder.
 */
package com.briberia.apps.hmp.data;

import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.ui.renderer.DateRenderer;
import com.briberia.apps.hmp.ui.renderer.DetailRenderer;
import com.briberia.apps.hmp.ui.renderer.FileSizeRenderer;
import com.briberia.apps.hmp.ui.renderer.JThumbPanel;

import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class AudioEssence implements Comparable<AudioEssence>,
		HMPObjectInterface, JThumbPanel.IThumbnailRenderer,
		DetailRenderer.IDetailRenderer, FileSizeRenderer.IFileSizeRenderer,
		DateRenderer.IDateRenderer {
	private static final Logger log = Logger.getLogger(AudioEssence.class);

	private static final String fileExtension = ".aat";
	private static final String fileFolder = "audio";
	/**
	 * Shared by every instance and returned as-is by getAllFileExtensionAssociated.
	 */
	private static final List<String> fileExtensionAssociated;

	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat(
			"0.0");

	static {
		fileExtensionAssociated = new ArrayList<String>();
		fileExtensionAssociated.add(".aat");
		fileExtensionAssociated.add(".wav");
	}

	/**
	 * Indexed by the format number from VideoFormat in getDurationInFrames, where each entry is
	 * divided by 100.
	 */
	static int audio_frate[] =
		    { 2997, 2500, 2997, 2500, 5994, 5000, 2997, 2500, 5994, 5000 };

	private int uid;
	// Master clips are added to this essence
	private Set<Clip> clips = new HashSet<Clip>();
	/**
	 * Set by the uid constructor and setDescription, and cleared only after a successful commit;
	 * the other setters leave it unchanged.
	 */
	private boolean dirty;
	public Boolean isSelected;

	private ImageCache.SmartImage Thumbnail;

	/**
	 * A null image falls back to the default audio thumbnail. The small icon is scaled to 55
	 * pixels high with the width kept in proportion using integer math, so a 110x80 image gives
	 * 110*55/80 = 75 pixels wide.
	 */
	public void setThumbnail(ImageCache.SmartImage image) {
		Thumbnail = image;
		if (Thumbnail == null)
			Thumbnail = audioThumb;
		int h = Thumbnail.getIconHeight();
		int w = Thumbnail.getIconWidth();
		smallThumbnail = new ImageIcon(Thumbnail.getImage().getScaledInstance(
				w * 55 / h, 55, Image.SCALE_SMOOTH));
	}

	public ImageCache.SmartImage getThumbnail() {
		if (Thumbnail == null)
			setThumbnail(audioThumb);
		return Thumbnail;
	}

	private ImageIcon smallThumbnail;
	/**
	 * Field initializers run before constructor bodies, so this is already assigned when either
	 * constructor calls setThumbnail.
	 */
	private ImageCache.SmartImage audioThumb = ImageManager.audioThumb;
	private boolean isCorrupted;

	public ImageIcon getSmallThumbnail() {
		return smallThumbnail;
	}

	private String filename;
	private int version;
	private long fileSize;
	private float duration;
	private int channelCount;
	private long lastModified;
	private String description;
	private String pcmConfig;
	private String linked_essence; // if non-empty then this WAV file has
									// combined audio channels from an other WAV

	public String getLinked_essence() {
		return linked_essence;
	}

	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public AudioEssence(int uid) {
		isCorrupted = false;
		pcmConfig = "0";
		linked_essence = "";

		this.setUID(uid);
		// The default file name comes from the uid, e.g. uid 42 gives "42.wav".
		filename = uid + ".wav";
		this.setThumbnail(audioThumb);
		isSelected = false;
		dirty = true; // on the fly creation without properties

	}

	public int getFormatNumber() {
		return 0;
	}

	public String getFormatString() {
		return "Wave";
	}

	/**
	 * Leaves dirty false because the values come from stored properties; the pcmConfig and
	 * linked_essence defaults set here are overwritten by loadProperties.
	 */
	public AudioEssence(Properties gProps, int uid) {
		isCorrupted = false;
		pcmConfig = "0";
		linked_essence = "";
		this.setUID(uid);
		loadProperties(gProps);
		this.setThumbnail(audioThumb);
		isSelected = false;
	}

	public void loadProperties(Properties gProps) {
		log.debug("loadProperties");
		filename = gProps.getProperty("NAME");
		// Missing numeric keys other than NB_CHANNELS fall back to zero; a malformed value throws
		// NumberFormatException.
		version = Integer.parseInt(gProps.getProperty("VERSION", "0"));
		fileSize = Long.parseLong(gProps.getProperty("FILE_SIZE", "0"));
		duration = Float.parseFloat(gProps.getProperty("DURATION", "0.00"));
		// NB_CHANNELS has no default, so an absent key passes null to parseInt and throws
		// NumberFormatException.
		channelCount = Integer.parseInt(gProps.getProperty("NB_CHANNELS"));
		// DATE is stored in seconds and converted to milliseconds here, e.g. 1500 becomes 1500000.
		lastModified = Long.parseLong(gProps.getProperty("DATE", "0")) * 1000;
		description = gProps.getProperty("DESCRIPTION", "");
		pcmConfig = gProps.getProperty("PCM_CONFIG", "");
		// An absent key yields "", which keeps hasLinkedEssence false.
		linked_essence = gProps.getProperty("LINKED_ESSENCE", "");
	}

	public boolean hasLinkedEssence() {
		return !linked_essence.equals("");
	}

	/**
	 * Does nothing when clean. dirty is cleared only after both the DataManager commit and the
	 * table notification return, so if either throws, the object stays dirty and a later commit
	 * tries again.
	 */
	public void commit() throws Exception {
		if (dirty) {
			DataManager.getInstance().commit(this);
			DataManager.getInstance().getAudioEssencesTableModel()
					.essenceModified(uid);
			dirty = false;
		}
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

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public String getDescription() {
		// getName and getTableDetail go through this fallback, so they never show null.
		return description != null ? description : "No Description";
	}

	public void setDescription(String description) {
		String oldDescription = this.description;
		this.description = description;
		dirty = true;
		// PropertyChangeSupport sends no event when the old and new values are equal and non-null.
		pcs.firePropertyChange("audioDescription", oldDescription, description);
	}

	public String getFilename() {
		return filename;
	}

	public String getName() {
		return getDescription();
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Built from the uid, not from filename, so the paths match the default name but not one
	 * changed through setFilename.
	 */
	public Vector<String> getFileList() {
		Vector<String> list = new Vector<String>();
		list.add("audio/" + uid + ".wav");
		list.add("audio/" + uid + ".aat");
		return list;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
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

	public float getDurationInSeconds() {
		return getDuration();
	}

	/**
	 * Multiplies the duration in seconds by the table entry, divides by 100 and truncates. For
	 * example, 2.0 s with an entry of 2500 gives 2.0*2500/100 = 50 frames. A format number at or
	 * past the table length yields 0.
	 */
	public int getDurationInFrames(VideoFormat format) {
		int f = format.getFormat();
		float s = getDuration();
		int frames = 0;
		if (f < audio_frate.length)
			frames = (int) (s * audio_frate[f] / 100);
		return frames;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	/**
	 * For example, a duration of 3.5 gives "3.50 sec".
	 */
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
	 * Queries the DataManager instead of returning the local clips set, so removeClip, clearClips
	 * and setClips do not change what this returns.
	 */
	public Set<Clip> getClips() {
		return DataManager.getInstance().getReferencedClips(this);
	}

	public void setClips(Set<Clip> clips) {
		this.clips = clips;
	}

	public String toString() {
		// uids 10000 and -1 print as "---"; other uids print as "[uid] description", e.g. "[7]
		// Intro".
		if (uid != 10000 && uid != -1) {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append('[');
			strBuilder.append(uid);
			strBuilder.append("] ");
			strBuilder.append(description);
			return strBuilder.toString();
		} else
			return "---";
	}

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(propertyName, listener);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	@Override
	public int compareTo(AudioEssence e) {
		if (e == null)
			return -1;
		return new Integer(this.getUID()).compareTo(new Integer(e.getUID()));

	}

	public boolean isCorrupted() {
		return isCorrupted;
	}

	public void setCorrupted(boolean isCorrupted) {
		this.isCorrupted = isCorrupted;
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

	@Override
	public Properties getNewProperties() {
		Properties props = new Properties();
		props.setProperty("NAME", filename);
		props.setProperty("VERSION", "100");
		props.setProperty("FILE_SIZE", String.valueOf(fileSize));
		props.setProperty("DURATION", String.valueOf(duration));
		props.setProperty("NB_CHANNELS", String.valueOf(channelCount));
		lastModified = System.currentTimeMillis();
		// stored as seconds since the Unix epoch
		props.setProperty("DATE", String.valueOf(lastModified / 1000));
		// A null description is written as "" because Properties.setProperty throws on null
		// values.
		props.setProperty("DESCRIPTION", description == null ? "" : description);

		props.setProperty("PCM_CONFIG", pcmConfig);
		props.setProperty("LINKED_ESSENCE", linked_essence);

		return props;

	}

	// ------- Detail Renderer Implementation ------

	public String getTableDetail() {
		// Builds an HTML fragment for the detail renderer with the name, the uid and the duration
		// to one decimal, e.g. 12.34 shows as "12.3 s".
		StringBuilder str = new StringBuilder();
		str.append("<html><font color=\"black\">");
		str.append("Name:");
		str.append(this.getDescription());
		str.append(" [ID:");
		str.append(String.valueOf(this.getUID()));
		str.append("]<br>");
		str.append("Duration:");
		str.append(DECIMAL_FORMAT.format(this.getDurationInSeconds()));
		str.append(" s<br>");

		return str.toString();

	}

	@Override
	public Date getLastModifiedDate() {
		// lastModified is in milliseconds, which is what the Date constructor expects.
		return new Date(lastModified);
	}

}
