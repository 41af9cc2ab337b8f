package com.briberia.apps.hmp.data;

import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.tools.ImageCache;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class VideoEssence implements Comparable<VideoEssence>, HMPObjectInterface {

	private static final Logger log = Logger.getLogger(VideoEssence.class);

	private static final String fileExtension = ".vat";
	
	private static final String fileFolder = "video";

	/**
	 * List of all file extensions associated with a VideoEssence
	 */
	private static final List<String> fileExtensionAssociated = new ArrayList<String>();
	static {
		fileExtensionAssociated.add(fileExtension);		// VideoEssence attribute file
		fileExtensionAssociated.add(".mj2");			// MJPEG2000 file
		fileExtensionAssociated.add(".jpg");			// Thumbnail file
		fileExtensionAssociated.add(".meta"); 			// Metadata file
	}
	
	public static final int	FORMAT_UNKNOWN			= -1;
	public static final int FORMAT_SD_525 			= 0;
	public static final int FORMAT_SD_625 			= 1;
	public static final int FORMAT_1080_59_94i 		= 2;
	public static final int FORMAT_1080_50i 		= 3;
	public static final int FORMAT_720_59_94p 		= 4;
	public static final int FORMAT_720_50p 			= 5;
	public static final int FORMAT_Key_1080_59_94i 	= 6;
	public static final int FORMAT_Key_1080_50i		= 7;
	public static final int FORMAT_Key_720_59_94p 	= 8;
	public static final int FORMAT_Key_720_50p 		= 9;
	public static final int LAST_FORMAT 			= 9;

	public static final int VALIDITY_OK				= 0;
	public static final int VALIDITY_INTEGRITY		= 1;
	public static final int VALIDITY_BIT_RATE		= 2;
	
	// Human readable values for the video formats
	public static final String[] FORMAT_STRINGS = {
		"SD 525",
		"SD 625",
		"1080i 59.94",
		"1080i 50",
		"720p 59.94",
		"720p 50",
		"Key 1080i 59.94",
		"Key 1080i 50",
		"Key 720p 59.94",
		"Key 720p 50"
	};

	/**
	 * Tells the field rate associated with a video format.
	 */
	public static final double[] FORMAT_FIELD_RATES = {
		59.94,	// FORMAT_SD_525
		50.0,	// FORMAT_SD_625
		59.94,	// FORMAT_1080_59_94i
		50.0,	// FORMAT_1080_50i
		59.94,	// FORMAT_720_59_94p
		50.0,	// FORMAT_720_50p
		59.94,	// FORMAT_Key_1080_59_94i
		50.0,	// FORMAT_Key_1080_50i
		59.94,	// FORMAT_Key_720_59_94p
		50.0	// FORMAT_Key_720_50p
	};
	
	public static final int[] FORMAT_WIDTHS = {
	    720,	// FORMAT_SD_525
	    720,	// FORMAT_SD_625
	    1920,	// FORMAT_1080_59_94i
	    1920,	// FORMAT_1080_50i
	    1280,	// FORMAT_720_59_94p
	    1280,	// FORMAT_720_50p
	    1920,	// FORMAT_Key_1080_59_94i
	    1920,	// FORMAT_Key_1080_50i
	    1280,	// FORMAT_Key_720_59_94p
	    1280	// FORMAT_Key_720_50p
    };

	public static final int[] FORMAT_HEIGHTS = {
	    486,	// FORMAT_SD_525
	    576,	// FORMAT_SD_625
	    1080,	// FORMAT_1080_59_94i
	    1080,	// FORMAT_1080_50i
	    720,	// FORMAT_720_59_94p
	    720,	// FORMAT_720_50p
	    1080,	// FORMAT_Key_1080_59_94i
	    1080,	// FORMAT_Key_1080_50i
	    720,	// FORMAT_Key_720_59_94p
	    720		// FORMAT_Key_720_50p
    };
	
    /**
     * Sized for LAST_FORMAT + 1 entries. All FORMAT_* tables are indexed by the same format number
     * and must stay parallel and of equal length.
     */
    private static final String[] ENCODER_RATES = new String[10];
    static {
        for (int format = 0; format <= LAST_FORMAT; format++) {
            // Each entry is bits per pixel per frame: a bitrate ceiling (25 Mbps for the 720-wide
            // SD formats, 100 Mbps otherwise, with 1 Mbps = 1024*1024) divided by frame rate,
            // width and height. A height of 720 marks progressive formats, which use the field
            // rate as the frame rate. For FORMAT_1080_50i: 104857600 / 25 / 1920 / 1080 ≈ 2.0227.
            // For FORMAT_720_50p: 104857600 / 50 / 1280 / 720 ≈ 2.2756.
            ENCODER_RATES[format] = String.valueOf(
            		(FORMAT_WIDTHS[format] == 720 ? 25d : 100d) * 1024d * 1024d / //absolute max ofevery clip in Mbps
            		(FORMAT_FIELD_RATES[format] / (FORMAT_HEIGHTS[format] == 720 ? 1d : 2d)) / //division factor of framerate from fields
                    (double)FORMAT_WIDTHS[format] / (double)FORMAT_HEIGHTS[format] //divided by the resolution of the format
            );
        }
    }

    private static final String[] ENCODER_RATES_KEY = new String[10];
    static {
        for (int format = 0; format <= LAST_FORMAT; format++) {
            // Same formula as ENCODER_RATES, but the non-SD ceiling is 50 Mbps instead of 100. SD
            // entries are identical in both tables.
            ENCODER_RATES_KEY[format] = String.valueOf(
            		(FORMAT_WIDTHS[format] == 720 ? 25d : 50d) * 1024d * 1024d / //absolute max ofevery clip in Mbps
            		(FORMAT_FIELD_RATES[format] / (FORMAT_HEIGHTS[format] == 720 ? 1d : 2d)) / //division factor of framerate from fields
                    (double)FORMAT_WIDTHS[format] / (double)FORMAT_HEIGHTS[format] //divided by the resolution of the format
            );
        }
    }
	
	static final ImageCache.SmartImage nopreviewThumb = ImageManager.nopreviewThumb;
	
	/**
	 * Store any Clip using this videoEssence
	 */
	private Set<Clip> clips = new HashSet<Clip>();
	
	private int uid;
	
	private String filename;
	
	private int duration;
	
	/**
	 * The index of first usable frame.
	 */
	private int start = 0;
	
	/**
	 * The index of last usable frame.
	 */
	private int stop = 0;
	
	private long fileSize;
	
	private int format = FORMAT_UNKNOWN;
	
	private int width;
	
	private int height;
	
	private long lastModified;
	
	private String description;
	
	private int afd_code;
	
	private String linked_essence = "";
	
	private int validity = VALIDITY_OK;
	
	private int meta = -1;
	
	private boolean dirty = false;
	
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	
	// Image object used to contain the mini preview for the video
	private ImageCache.SmartImage Thumbnail = null;
	
	// Icon object used to contain a smaller mini preview for the video
	private ImageIcon smallThumbnail = null;

	/**
	 * A null image is replaced by the no-preview image. The small copy is 100 px wide with the
	 * aspect ratio kept by integer division, so 640x360 becomes 100x56.
	 */
	public void setThumbnail(ImageCache.SmartImage Thumbnail) {
		this.Thumbnail = Thumbnail;
		if (this.Thumbnail == null) this.Thumbnail = nopreviewThumb;
		
		int height = this.Thumbnail.getIconHeight();
		int width = this.Thumbnail.getIconWidth();
		
		smallThumbnail = new ImageIcon(this.Thumbnail.getImage().getScaledInstance(100, height * 100 / width, java.awt.Image.SCALE_SMOOTH));
	}
	
	public ImageCache.SmartImage getThumbnail() {
		// The first call creates both the placeholder and the small thumbnail.
		if (Thumbnail == null) setThumbnail(nopreviewThumb);
		return Thumbnail;
	}
	
	
	/**
	 * This stays null until setThumbnail or getThumbnail has run once.
	 */
	public ImageIcon getSmallThumbnail() {
		return smallThumbnail;
	}

	public void loadProperties(Properties properties, boolean loadAll) {
		filename = properties.getProperty("NAME");
		// Missing FILE_SIZE, DURATION, FORMAT, RASTER_SIZE_H, RASTER_SIZE_V or DATE makes parsing
		// throw NumberFormatException. The raster size is taken from the file, not from the format
		// tables.
		fileSize = Long.parseLong(properties.getProperty("FILE_SIZE"));
    	duration = Integer.parseInt(properties.getProperty("DURATION"));
    	format = Integer.parseInt(properties.getProperty("FORMAT"));
    	width = Integer.parseInt(properties.getProperty("RASTER_SIZE_H"));
    	height = Integer.parseInt(properties.getProperty("RASTER_SIZE_V"));
    	// DATE is stored in seconds. Multiplying by 1000 with a long literal keeps the arithmetic
    	// in long milliseconds.
    	lastModified = Long.parseLong(properties.getProperty("DATE")) * 1000l;
    	description = properties.getProperty("DESCRIPTION");
    	
        afd_code = Integer.parseInt(properties.getProperty("AFD_CODE", "0"));
        linked_essence = properties.getProperty("LINKED_ESSENCE", "");
        validity = Integer.parseInt(properties.getProperty("VALIDITY", "0"));
        
        // getNewProperties writes an empty METADATA for -1, and parsing that empty string throws.
        // The catch is what maps it back to -1.
        try {
        	meta = Integer.parseInt(properties.getProperty("METADATA", "-1"));
        }
        catch (Exception e) {
        	meta = -1;
        }
	}
	
	/**
	 * Loads a new VideoEssence
	 * @param properties
	 * @param uid
	 */
	public VideoEssence(Properties properties, int uid) {
		
		setUID(uid);
		
    	loadProperties(properties, true);
    }
	
	/**
     * Creates a new VideoEssence 
     */
	public VideoEssence(int uid) {
		this.setUID(uid);
		filename = uid + ".mj2";
		meta = -1;
		// A new essence has not been written yet, so it starts dirty and the first commit()
		// persists it.
		dirty = true;
	}
	

	public void setAfdCode(int afd_code) {
		int tmp = this.afd_code;
        this.afd_code = afd_code;
        dirty = true;
		pcs.firePropertyChange("AFDcode", tmp, afd_code);
    }

    /**
     * Returns an integer representing the AFD code: bit 2 gives the aspect ratio (0 = 4:3, 1 = 16:9)
     * and the bits above the lower three represent the framing code.
     * @return
     * The AFD code
     */
    public int getAfdCode() {
    	return afd_code;
    }
    
    
    public String getAfdCode_String() {
		String ris="Not used";
		
		int code=this.afd_code;
		int framingCode=0;
		int aspectRatio=0;
		
		// Codes 0 to 7 have no bits above the lower three and are shown as "Not used". For
		// example, 10 gives "4:3_1" and 13 gives "16:9_1".
		if (code==0 || (code>>3) ==0)
			return ris;
				
		aspectRatio= code & 0x04; //only take the third bit to determine the aspect ratio
		if (aspectRatio==0) //it's 4:3
			ris="4:3_";
		else				//it's 16:9
			ris="16:9_";
		
		framingCode=code>>3; //strip out all the bits but the remaining ones. they represent the framing code;
		if (framingCode >0)
			ris=ris+String.valueOf(framingCode);
		
		return ris;
	}

    
    public double getBitrate() {
    	// This is bytes per second times 8. For example, 12,500,000 bytes over 250 frames of 1080i
    	// 50 gives 10 s and 10,000,000 bps. With an unknown format the duration is infinite and
    	// this returns 0. With zero frames the result is infinite, or NaN when the size is also 0.
    	return getFileSize() / getDurationInSeconds() * 8d;
    }
    
    public String getBitrateString() {
    	
    	double bitrate=getBitrate();
    	String ris="";
    	// Thresholds are binary, so 10,000,000 bps is shown as "9.5 Mbps".
    	if (bitrate>1024*1024)
    		ris=DOZENS_FORMAT.format(bitrate/(1024*1024))+" Mbps";
    	else
    		if (bitrate>1024)
        		ris=DOZENS_FORMAT.format(bitrate/(1024))+" Kbps";
    		else
    			ris=DOZENS_FORMAT.format(bitrate)+" bps";

        	return ris;
    	
    	
    }


    /**
     * Returns the video format number
     * @return
     */
    public int getFormatNumber() {
		return format;
	}
    
    
    /**
     * Returns the video format number
     * @return
     */
    public int getFormat() {
		return getFormatNumber();
	}

    /**
     * Returns the String containing the link to the name of the linked object.
     */
    public String getLinked_essence() {
		return linked_essence;
	}


    public void setUID(int uid) {
		this.uid = uid;
	}


	@Override
    public String toString() {
        return (
        		getFormatString() + " - " +
        		" [" + uid + "] " +
        		description
        		);
    }


	public String getDescription() {
		return description;
	}
	
	public String getName() {
		return getDescription();
	}


	/**
     * Returns the index of the last usable frame.
     * @return
     */
	public int getStop() {
		return stop;
	}
    
    
	
	public void setStop(int stop) {
		if (stop == this.stop) return;
		this.stop = stop;
	}


	/**
     * Returns the index of the first usable frame
     * @return
     */
	public int getStart() {
		return start;
	}
	


	public void setStart(int start) {
		if (start == this.start) return;
		this.start = start;
	}


	/**
     * Tells the number of frame
     * @return
     */
	public int getDuration() {
		return duration;
	}
	
	
	/**
     * Returns the duration of the essence in seconds
     * @return
     */
    public double getDurationInSeconds() {
    	// Duration is counted in frames, and an interlaced frame holds two fields. For example,
    	// 250 frames at 1080i 50 is 500 fields / 50 = 10 s.
    	return ((double) duration) * (isInterlaced() ? 2 : 1) / getFieldRate();
    }
    
    
    public double getDurationInSeconds(int duration) {
    	double ris = 0d;
    	ris=duration/getFrameRate();
    	return ris;
    }


    /**
     * Tells the duration of the clip in frames and in seconds as string
     * @return
     */
    public String getDurationDescription() {
    	DecimalFormat DozensFormat=new DecimalFormat("0.00");
    	// Converts frames to fields so that dividing by the field rate gives seconds. One frame of
    	// 1080i 50 reads "1 frame, 0.04 sec".
    	int f = duration * (isInterlaced() ? 2 : 1);
    	return (duration + (duration < 2 ? " frame, " : " frames, ") +
    			(DozensFormat.format((double)f/getFieldRate()) + " sec"));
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


	public Vector<String> getFileList() {
		Vector<String> ris = new Vector<String>();
    	
    	// Paths are built from the uid, not from filename, and use the same four extensions as
    	// fileExtensionAssociated.
    	ris.add(fileFolder+"/" + uid + ".mj2");
    	ris.add(fileFolder+"/" + uid + ".vat");
    	ris.add(fileFolder+"/" + uid + ".jpg");
    	ris.add(fileFolder+"/" + uid + ".meta");
    	
    	return ris;
	}


	public int getUID() {
		return uid;
	}


	public int getWidth() {
		return width;
	}
	
	/**
	 * Tells the format of the videoEssence as String
	 * @return
	 */
	public String getFormatString() {
		String ris = "Unknown";
		if (format >= 0 && format < FORMAT_STRINGS.length) 
			ris = FORMAT_STRINGS[format];
		return ris;
	}
	
	/**
	 * Returns the field rate of the essence.
	 * @return
	 * The field rate (fields per second)
	 */
	public double getFieldRate() {
		if (format >= 0 && format < FORMAT_STRINGS.length)
			return FORMAT_FIELD_RATES[format];
		return 0;
	}
	
	
	
	// Returns the frame rate of the format
	public double getFrameRate() {
		return getFieldRate() / (isInterlaced() ? 2 : 1);
	}

	/**
	 * Returns true if the essence is interlaced, false otherwise.
	 * @return
	 * true if the essence is interlaced, false otherwise
	 */
	public boolean isInterlaced() {
		// A height of 720 means progressive. Unknown formats report false, and getFieldRate
		// reports 0 for them.
		if (format >= 0 && format < FORMAT_STRINGS.length)
			return FORMAT_HEIGHTS[format] != 720;
		return false;
	}
	
	

	/**
     *  Commits any pending changes through the DataManager.
	 * @throws Exception 
     */
    public void commit() throws Exception {
    	// The dirty flag is cleared only after the DataManager commit returns, so an exception
    	// leaves the essence dirty for a later retry.
    	if (dirty) {
            DataManager.getInstance().commit(this);
            dirty = false;
        }
    }
    
    public boolean hasLinkedEssence() {
    	return (!linked_essence.equals(""));
    }
    

    /**
     * The format must be in 0..LAST_FORMAT. FORMAT_UNKNOWN throws ArrayIndexOutOfBoundsException
     * before any field changes except format itself. Width and height are updated before the event
     * fires, so listeners see a matching raster.
     */
    public void setFormat(int format) {
    	int tmp = this.format;
    	this.format = format;
    	width = FORMAT_WIDTHS[format];
    	height = FORMAT_HEIGHTS[format];
        // PropertyChangeSupport skips the event when the old and new values are equal.
        pcs.firePropertyChange("format", tmp, format);
        dirty = true;
    }

    /**
     * File size, duration, start and stop do not mark the essence dirty and fire no events. Start
     * and stop are also not written by getNewProperties.
     */
    public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}


	
    public void setDescription(String description) {
        String tmp = this.description;
        this.description = description;
        pcs.firePropertyChange("videoDescription", tmp, description);
        dirty = true;
    }
 
	
    /**
     * Tells the Validity State of the VideoEssence
     * @return	VALIDITY_OK, VALIDITY_INTEGRITY or VALIDITY_BIT_RATE
     */
    public int getValidity(){
    	return validity;
    }
	


	
	/**
	 * Internal method to add clip to the List
	 * @param clip
	 * A Clip referenced by this VideoEssence.
	 */
	private synchronized boolean addClip(Clip clip) {
		if (clip.getUID()!=10000) // UID 10000 is never added
			return clips.add(clip);
		else
			return false;
	}
	
	
	/**
	 * Internal method to remove a Clip from the List 
	 * @param clip
	 * A Clip to be removed from the reference list.
	 */
	private synchronized boolean removeClip(Clip clip) {
		return clips.remove(clip);
	}
	
	
	private synchronized void clearClips() {
		clips.clear();
	}
	
	    
    
    public Set<Clip> getClips() {
    	return DataManager.getInstance().getReferencedClips(this);
    }
    
    /**
     * Returns the rate factor of a VideoAssets in order to limit the bitrate of the essence to its video format capabilities
     */
    public String getEncoderRateFactor(boolean keyDiffusionPurpouse) {
        // An unknown format falls back to the SD 525 rate, even when the key rate is requested.
        String rate = ENCODER_RATES[0];
        if (format >= 0 && format < FORMAT_STRINGS.length) 
        	rate = keyDiffusionPurpouse ? ENCODER_RATES_KEY[format] : ENCODER_RATES[format];
        return rate;
    }
    
    // Event handling methods

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

	public int compareTo(VideoEssence videoEssence) {
		// A null argument sorts after every essence. Ordering uses the UID alone.
		if (videoEssence == null) return -1;
		return new Integer(this.getUID()).compareTo(new Integer(videoEssence.getUID()));
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}
	
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	/**
	 * @return the <attribute> .vat file name extension for a video object
	 */
	public String getAttributeFileExtension() {
		return fileExtension;
	}

	/**
	 * @return Returns all the file extension associated with this object
	 */
	public List<String> getAllFileExtensionAssociated() {
		// This returns the shared static list, so a change made by a caller affects every
		// instance.
		return fileExtensionAssociated;
	}

	/**
	 * Returns the folder where the video files are located
	 * @return the folder where to store the video files
	 */
	public String getFolder() {
		return fileFolder;
	}
	

	@Override
	public Properties getNewProperties() {
		Properties properties = new Properties();
		properties.setProperty("NAME", filename);
		properties.setProperty("VERSION", "100");
		properties.setProperty("FILE_SIZE", String.valueOf(fileSize));
		properties.setProperty("DURATION", String.valueOf(duration));
		properties.setProperty("FORMAT", String.valueOf(format));
		properties.setProperty("RASTER_SIZE_H", String.valueOf(width));
		properties.setProperty("RASTER_SIZE_V", String.valueOf(height));
		// Building the properties stamps lastModified with the current time. Only whole seconds
		// are saved, so a reload yields a multiple of 1000 ms.
		lastModified = System.currentTimeMillis();
		properties.setProperty("DATE", String.valueOf(lastModified / 1000l));
		// A null description is left out, and loadProperties then reads it back as null.
		if (description != null)
			properties.setProperty("DESCRIPTION", description);
		properties.setProperty("AFD_CODE", String.valueOf(afd_code));
		if (meta != -1)
			properties.setProperty("METADATA", String.valueOf(meta));
		else
			properties.setProperty("METADATA", "");
		properties.setProperty("LINKED_ESSENCE", linked_essence);
		properties.setProperty("VALIDITY", String.valueOf(validity));
		return properties;
	}

	/**
	 * A decimal format with one decimal digit
	 */
	private static final DecimalFormat DOZENS_FORMAT = new DecimalFormat("0.0");

}
