package com.briberia.apps.hmp.comm;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.CardOption;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipFileMarker;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.DensiteStatus;
import com.briberia.apps.hmp.data.DiskUsage;
import com.briberia.apps.hmp.data.MediaFileCount;
import com.briberia.apps.hmp.data.PlaybackStatus;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.tools.ImageCache;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Card {
    private static final Logger log = Logger.getLogger(Card.class);
	  
	/**
	 * close() is a no-op, so closing this wrapper leaves the wrapped stream open. The caller keeps
	 * ownership of that stream.
	 */
	public static class NoCloseInputStream extends DataInputStream {
        public NoCloseInputStream(InputStream in) {
            super(in);
        }
        public void close() throws IOException {
            // Do nothing
        }
    }
	
	/**
	 * close() neither flushes nor closes the wrapped stream. The owner must flush and close it.
	 */
	public static class NoCloseOutputStream extends DataOutputStream {
        public NoCloseOutputStream(OutputStream out) {
            super(out);
        }
        public void close() throws IOException {
            // Do nothing
        }
    }
	
	//FTP threads
	private static final int NB_CLIP_LOADING_THREAD = 4;
	/**
	 * Each NB_* value is both the thread count and the threshold. A list must be strictly larger
	 * than it to be loaded in parallel.
	 */
	private static final int NB_VIDEO_LOADING_THREAD = 4;
	private static final int NB_AUDIO_LOADING_THREAD = 4;
	private static final int NB_CLIPLIST_LOADING_THREAD = 4;
	private static final int NB_THUMBNAIL_LOADING_THREAD = 6;
	
	/**
	 * Upper bound in ms for every *AndWait method. It is static and not final, so it applies to
	 * all cards.
	 */
	private static int WAIT_TIME = 2000;
    
	//
	//Property Change Support Field Names
    public static final String PROP_DISK_USAGE = "DiskUsage";
    public static final String PROP_MEDIA_FILE_COUNT = "MediaFileCount";
    public static final String PROP_FILE_MARKER = "ClipFileMarkers";
    public static final String PROP_VDCP_STATUS = "vdcpConnectionStatus";
    public static final String PROP_CARD_MODE = "CardMode";
    public static final String PROP_LOW_DISK_SPACE = "LowDiskSpaceAlarm";
    public static final String PROP_NO_DISK_SPACE = "NoDiskSpaceAlarm";
    public static final String PROP_PLAYBACK_STATUS_EXTENDED = "playbackStatusExtended";
    public static final String PROP_PLAYBACK_STATUS = "playbackStatus";
    public static final String PROP_CROP_DONE = "cropDone";
    public static final String PROP_CROP_PROGRESS = "cropProgress";
    public static final String PROP_POST_RECORD_PROGRESS = "PostRecordProgress";
    public static final String PROP_CARD_OPTION = "CardOption";
    public static final String PROP_RECORD_NAME_TAG = "RecordNameTag";
    public static final String PROP_PLAYBACK_ERROR = "playbackError";
    public static final String PROP_FTP_STATUS = "ftpConnectionStatus";
    public static final String PROP_HOSTNAME = "hostname";
    public static final String PROP_CLIPLIST_ADDED_ON_CARD = "clipListAdded";

    public static final int MODE_PLAYBACK = 0;
    public static final int MODE_RECORD = 1;
    
    private String address;
    private String frameAddress;
    //Number of bytes
    private long diskSize;
    
    private MediaFileCount mediaFileCount = new MediaFileCount(0, 0, 0);
    
    private boolean allowEditing = true;
    private boolean allowAudioEditing = false;
    
    /**
     * Public so that callers may add listeners directly. Per-property registration goes through
     * addPropertyChangeListener(String, ...).
     */
    public PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    
    private FTPManager ftpMgr;
    private DensiteManager densiteMgr;
    
    private PropertyChangeListener densitePcl;
    private PropertyChangeListener ftpPcl;
    
    private DiskUsage currentDiskUsage;
  	private ClipFileMarker currentClipFileMarker;
  	private DensiteStatus vdcpConnectionStatus;
    private int cardMode = -1;
    private int lowMem = 0;
    private int outOfMem = 0;
    private PlaybackStatus playbackPositionStatus;
    /**
     * -1 means no status has been received yet. It is not > 0, so it counts as not in playback.
     */
    private int playbackStatus = -1;
    private int cropDoneErrCode;
    private int cropProgress;
    private int postRecordProgress;
    private CardOption cardOption;
    private String hostName = "";
    private String recordNameTag = "";
    private int playbackError = -1;
    
    private String ftpConnectionStatus = "";

    private JogUtility jogUtil;
    
    private Object stopMonitor = new Object();
    private Object cueMonitor = new Object();
    private Object pauseMonitor = new Object();
    private Object playMonitor = new Object();
    private Object fileMarkerMonitor = new Object();
    private Object diskUsageMonitor = new Object();
    
    //Used to tell if there error related to connecting disconnecting
    //to the card
    private boolean hasConnectionErrors = false;
    
    /**
     * Package-private, so cards are created only inside this package.
     */
    Card(String address) {
    	super();
    	initCard(address);
    }
    
    /**
     * The managers must exist before the listeners are built, because initializeListeners
     * registers on both. Events fired before that registration are not seen.
     */
    private void initCard(String address) {
    	ftpMgr = new FTPManager(address);
    	densiteMgr = new DensiteManager(address);
    	this.address = address;
    	cardOption = new CardOption((byte)0);
    	vdcpConnectionStatus = densiteMgr.getDensiteStatus();
    	currentDiskUsage = new DiskUsage(1,0,0,0);
    	// The shared JogUtility is handed this card. commandStop cancels its jog.
    	jogUtil = JogUtility.getInstance();
    	jogUtil.setCard(this);
    	
    	initializeListeners();
	}
    
    public void resetConnectionErrors() {
    	hasConnectionErrors = false;
    }
    
    public boolean hasConnectionErrors() {
    	return(hasConnectionErrors);
    }
    
    /**
     * Synchronized on the card, unlike stopFTP, which makes the same release call.
     */
    public synchronized void closeFTPConnections() {
    	if(ftpMgr != null) {
    		log.debug("Releasing all FTP connections!");
    		ftpMgr.releaseAllFTPClients(-1);
    	}
    }
    
    public void stopDensite() {
    	if(densiteMgr != null) {
	    	log.debug("Stopping densite manager!");
	    	densiteMgr.stopDensite();
    	}
    }
    
    public void stopFTP() {
    	if(ftpMgr != null) {
	    	log.debug("Releasing all FTP connections!");
	    	ftpMgr.releaseAllFTPClients(-1);
    	}
    }
    
    /**
     * FTP is stopped before its listener is removed, so a final status change can still reach this
     * card. Densite is stopped and unhooked before cleanup.
     */
    public void releaseCard() {
    	log.debug("Releasing card!");
    	stopFTP();
    	
    	if(ftpPcl != null) {
    		log.debug("Removing FTP listener!");
    		ftpMgr.removePropertyChangeListener(ftpPcl);
    	}
    	
    	stopDensite();
    	if(densitePcl != null) {
    		log.debug("Removing Densite listener!");
    		densiteMgr.removePropertyChangeListener(densitePcl);
    	}
    	densiteMgr.cleanup();
    }
    
    /**
     * Both listeners cast newValue to the type each property is expected to carry. A value of
     * another type throws ClassCastException, and a null Integer throws on unboxing.
     */
    private void initializeListeners() {
    	ftpPcl = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				String propertyName = evt.getPropertyName();
				if(Card.PROP_FTP_STATUS.equals(propertyName)) {
					// A null status value throws here, because toString is called on it.
					Card.this.setFtpConnectionStatus(evt.getNewValue().toString());
				}
			}
		};
		    	   
    	densitePcl = new PropertyChangeListener() {
    		public void propertyChange(PropertyChangeEvent evt) {
    		    String propertyName = evt.getPropertyName();
    		     //State variables
    		      if(Card.PROP_PLAYBACK_STATUS_EXTENDED.equals(propertyName)) {
    		        Card.this.setPlaybackStatusExtended((PlaybackStatus)evt.getNewValue());
    		      } 
    		      
    		      else if(Card.PROP_PLAYBACK_STATUS.equals(propertyName)) {
    		        Card.this.setPlaybackStatus((Integer)evt.getNewValue());
    		      } 
      		      
    		      else if(Card.PROP_FILE_MARKER.equals(propertyName)) {
    		        ClipFileMarker fileMarker = (ClipFileMarker)evt.getNewValue();
    		        Card.this.setClipFileMarker(fileMarker);
    		      } 
    		      
    		      else if(Card.PROP_VDCP_STATUS.equals(propertyName)) {
    		        Card.this.setVdcpConnectionStatus((DensiteStatus)evt.getNewValue());
    		      } 

    		      else if(Card.PROP_CARD_MODE.equals(propertyName)) {
    		        Card.this.setCardMode((Integer)evt.getNewValue());
    		      } 
    		      
    		      else if(Card.PROP_LOW_DISK_SPACE.equals(propertyName)) {
    		        Card.this.setLowDiskSpaceAlarm((Integer)evt.getNewValue());
    		      } 
    		      
    		      else if(Card.PROP_NO_DISK_SPACE.equals(propertyName)) {
    		        // Ignored: the alarm is computed locally from the disk usage
    		      } 
    			  
    			  else if(Card.PROP_CROP_DONE.equals(propertyName)) {
    				Card.this.setCropDone((Integer)evt.getNewValue());
    			  }
    			  
    			  else if(Card.PROP_CROP_PROGRESS.equals(propertyName)) {
    				Card.this.setCropProgress((Integer)evt.getNewValue());
    			  }

        		  else if(Card.PROP_POST_RECORD_PROGRESS.equals(propertyName)) {
        			Card.this.setPostRecordProgress((Integer)evt.getNewValue());
      			  }
        		  
        		  else if(Card.PROP_RECORD_NAME_TAG.equals(propertyName)) {
        			Card.this.setRecordNameTag(evt.getNewValue().toString());
      			  }
        		  
        		  else if(Card.PROP_PLAYBACK_ERROR.equals(propertyName)) {
        			Card.this.setPlaybackError((Integer)evt.getNewValue());
      			  }
        		  
        		  else if(Card.PROP_DISK_USAGE.equals(propertyName)) {
        			DiskUsage du = (DiskUsage)evt.getNewValue();
        			Card.this.setDiskUsage(du);
        		  }
        		    		  
    			  else if(Card.PROP_CARD_OPTION.equals(propertyName)) {
    				Card.this.setCardOption((CardOption)evt.getNewValue());
    			  }
            
        		  else if(Card.PROP_HOSTNAME.equals(propertyName)) {
        			Card.this.setHostName((String)evt.getNewValue());
        		  }
        		  
        		  else if("clipAdded".equals(propertyName)) {
        			 // "clipAdded" and "PartitionSize" are matched by literal name rather than by
        			 // constant.
        			 Card.this.setClipAdded((Integer)evt.getNewValue());
        		  }
           		  else if("PartitionSize".equals(propertyName)) {
           			// The partition size arrives as a Long in 1024-byte units, and setDiskSize
           			// converts it to bytes.
           			Long size = (Long)evt.getNewValue();
           			Card.this.setDiskSize(size.longValue());
           		  }
              	  else if(Card.PROP_MEDIA_FILE_COUNT.equals(propertyName)) {
               		MediaFileCount mediaFileCount = (MediaFileCount)evt.getNewValue();
               		Card.this.setMediaFileCount(mediaFileCount);
               	  }
    		}
    	};
    	
    	// Registered last, after every field the handlers touch has been set.
    	densiteMgr.addPropertyChangeListener(densitePcl);
    	ftpMgr.addPropertyChangeListener(ftpPcl);
    }
    
    //
    //Getters and Setters
    //
    public void setDiskUsage(DiskUsage du) {
    	//Notify listeners of the new disk usage
		DiskUsage oldDiskUsage = currentDiskUsage;
		// The field is replaced before the waiters in commandGetDiskUsageAndWait are woken, so
		// they read the new value.
		currentDiskUsage = du;
		synchronized (diskUsageMonitor) {
			diskUsageMonitor.notifyAll();
		}
		// PropertyChangeSupport drops the event when old and new are equal and non-null.
		pcs.firePropertyChange(PROP_DISK_USAGE, oldDiskUsage, currentDiskUsage);

		//Send alarm when disk space reached its limit
    	if(diskSize > 0) {
    		// The no-space alarm is computed only once a partition size is known. Before that it
    		// is held at 0. A free space of 0 or less raises it to 1.
    		setNoDiskSpaceAlarm(currentDiskUsage.getFreeSpace() > 0 ? 0 : 1);
    	}
    	else {
    		setNoDiskSpaceAlarm(0);
    	}
    }
    
    public DiskUsage getDiskUsage() {
        return(currentDiskUsage);
    }

    private void setClipFileMarker(ClipFileMarker fm) {
    	currentClipFileMarker = fm;
    	// A null old value makes every marker fire, even one equal to the last, so listeners see
    	// each reply.
    	pcs.firePropertyChange(PROP_FILE_MARKER, null, currentClipFileMarker);
    	//Unblock commandsAndWait
    	synchronized (fileMarkerMonitor) {
    		fileMarkerMonitor.notifyAll();
		}
    }
    
    public ClipFileMarker getClipFileMarker() {
    	return(currentClipFileMarker);
    }

    private void setVdcpConnectionStatus(DensiteStatus ds) {
    	vdcpConnectionStatus = ds;
    	pcs.firePropertyChange(PROP_VDCP_STATUS, null, vdcpConnectionStatus);
    }
    
    public String getDensiteConnectionMessage() {
    	return(vdcpConnectionStatus.getConnectionMessage());
    }

    private void setCardMode(int n) {
    	int oldCardMode = cardMode;
    	cardMode = n;
    	pcs.firePropertyChange(PROP_CARD_MODE, oldCardMode, cardMode);
    }
    
    public int getCardMode() {
    	return(cardMode);
    }
    
    private void setLowDiskSpaceAlarm(int n) {
        int oldLowMem = lowMem;
    	lowMem = n;
    	pcs.firePropertyChange(PROP_LOW_DISK_SPACE, oldLowMem, lowMem);
    }
    
    public int getLowDiskSpaceAlarm() {
        return(lowMem);
    }

    private void setNoDiskSpaceAlarm(int n) {
    	int oldOutOfMemValue = outOfMem;
    	outOfMem = n;
    	pcs.firePropertyChange(PROP_NO_DISK_SPACE, oldOutOfMemValue, outOfMem);
    }

    public int getNoDiskSpaceAlarm() {
        return(outOfMem);
    }
    
    /**
     * The extended status carries the current clip's uid. The frame rate is replaced by that
     * clip's field rate before listeners see it. A null pbs throws here.
     */
    private void setPlaybackStatusExtended(PlaybackStatus pbs) {
      //play position of current clip
    	PlaybackStatus oldPlaybackStatus = playbackPositionStatus;
    	playbackPositionStatus = pbs;

    	int clipUid = playbackPositionStatus.getCurrClipUid();
    	Clip c = DataManager.getInstance().getClip(clipUid);
    	if (c != null) {
    		// If DataManager does not know the uid, the frame rate is left as the card sent it.
    		playbackPositionStatus.setFrameRate(c.getFieldRate());
    	}
    	pcs.firePropertyChange(PROP_PLAYBACK_STATUS_EXTENDED, oldPlaybackStatus, playbackPositionStatus);
    }

    public PlaybackStatus getPlaybackStatusExtended() {
      return(playbackPositionStatus);
    }

    /**
     * This is the link between the card's status reports and the *AndWait methods.
     */
    private void setPlaybackStatus(int status) {
      //status of playback (stop/pause/play/cue)
    	int oldPlaybackStatus = playbackStatus;
    	playbackStatus = status;

    	// a command was completed so we notify anybody having called commandAndWait methods
    	switch(status) {
    	// Waiters are woken on every report, even when the status is unchanged. The int event
    	// below fires only when the value actually changes.
    	case DensiteManager.CLIP_STOPPED : // stop
    		synchronized (stopMonitor) {
    			stopMonitor.notifyAll();
    		}
    		break;
    	case DensiteManager.CLIP_PAUSED : // pause
    		synchronized (pauseMonitor) {
    			pauseMonitor.notifyAll();
    		}
    		break;
    	case DensiteManager.CLIP_PLAYING : // play
    		synchronized (playMonitor) {
    			playMonitor.notifyAll();
    		}
    		break;
    	case DensiteManager.CLIP_CUED : // cue
    		synchronized (cueMonitor) {
    			cueMonitor.notifyAll();
    		}
    		break;
      	default :
      		break;
    	}
    	// The event goes out after the waiters are notified, so a woken caller may run before the
    	// listeners have seen the new status.
    	pcs.firePropertyChange(PROP_PLAYBACK_STATUS, oldPlaybackStatus, playbackStatus);
    }

    public int getPlaybackStatus() {
      return (playbackStatus);
    }
    
    private void setCropDone(int i) {
    	cropDoneErrCode = i;
        // The old value is fixed at -1, so every result fires except a new value of -1.
        pcs.firePropertyChange(PROP_CROP_DONE, -1, cropDoneErrCode);
    }

    public int getCropDone() {
        return(cropDoneErrCode);
    }
    
    private void setCropProgress(int n) {
    	int oldProgress = cropProgress;
    	cropProgress = n;
        pcs.firePropertyChange(PROP_CROP_PROGRESS, oldProgress, cropProgress);
    }

    public int getCropProgress() {
        return(cropProgress);
    }

    private void setPostRecordProgress(int n) {
    	int oldPostRecordProgress = postRecordProgress;
    	postRecordProgress = n;
        pcs.firePropertyChange(PROP_POST_RECORD_PROGRESS, oldPostRecordProgress, postRecordProgress);
    }

    public int getPostRecordProgress() {
        return(postRecordProgress);
    }
    
    private void setCardOption(CardOption newOpt) {
    	CardOption oldOpt = cardOption;
    	cardOption = newOpt;
    	pcs.firePropertyChange(PROP_CARD_OPTION, oldOpt, cardOption);
    }

    public CardOption getCardOption() {
        return(cardOption);
    }

    private void setHostName(String newName) {
    	String oldHostName = hostName;
    	hostName = newName;
        pcs.firePropertyChange(PROP_HOSTNAME, oldHostName, hostName);
    }
    
    public String getHostName() {
    	return(hostName);
    }
    
    /**
     * The old value is null, so each uid is forwarded even when it repeats.
     */
    private void setClipAdded(Integer uid) {
    	//Forward the clip added notification to listeners
		pcs.firePropertyChange(PROP_CLIPLIST_ADDED_ON_CARD, null, uid);
    }
    
    private void setRecordNameTag(String newTag) {
    	String oldTag = recordNameTag;
    	recordNameTag = newTag;
        pcs.firePropertyChange(PROP_RECORD_NAME_TAG, oldTag, recordNameTag);
    }
    
    public String getRecordNameTag() {
    	return(recordNameTag);
    }
    
    private void setPlaybackError(int errno) {
    	int oldErrNo = playbackError;
    	playbackError = errno;
        pcs.firePropertyChange(PROP_PLAYBACK_ERROR, oldErrNo, playbackError);
    }

    public int getPlaybackError() {
        return(playbackError);
    }

    private void setFtpConnectionStatus(String newConnectionStatus) {
    	String oldStatus = ftpConnectionStatus;
    	ftpConnectionStatus = newConnectionStatus;

    	pcs.firePropertyChange(PROP_FTP_STATUS, oldStatus, ftpConnectionStatus);
    }
    
    public String getFtpConnectionStatus() {
    	return(ftpConnectionStatus);
    }
    
    /**
     * Will return a FTPClient ready to use...<br>
     * Mode is : <br>
     * - 1 : for writing files, refused while the card is playing<br>
     * - 0 : for reading files
     * @param mode : will throw an Exception if the card is in playback & connection request is 1
     * @return a FTPClient
     * @throws FTPException if connecting in mode 1 while the card is in playback
     */
    public FTPClient getFTPClient(int mode) throws FTPException {
    	// FTP connection for writing is not allowed in PLAYBACK
    	if (mode == FTPManager.WRITE && playbackStatus > 0) {
    		// Any status above zero blocks write connections, as isInPlayback does. playbackStatus
    		// starts at -1, so writes are allowed until the card first reports.
    		throw (new FTPException("FTP connection is not allowed in playback mode or record mode"));
    	}
    	return(ftpMgr.getFTPClient(mode));
    }
    
    /**
     * Releases a given FTPClient<br>
     * @param ftp FTPClient Object
     */
    public void releaseFTPClient(FTPClient ftp) {
    	ftpMgr.releaseFTPClient(ftp);
    }
    
    /**
     * Releases all FTPClient for a given mode<br>
     * @param mode connection mode
     */
    public void releaseAllFTPClients(int mode) {
    	ftpMgr.releaseAllFTPClients(mode);
    }
    
    /**
     * @return Total number of open FTP connection
     */
    public int getFTPConnectionCount() {
    	return(ftpMgr.getFTPConnectionCount());
    }
    
   public int getDensiteConnectionState() {
	  return densiteMgr.getDensiteConnectionState(); 
   }
   
   /**
    * Will get the FTP connection status<br>
    * @return FTP connection status
    */
    public String getFTPConnectionStatus() {
    	return(ftpMgr.getFTPConnectionStatus());
    }
    
    /**
     * c is in units of 1024 bytes, and diskSize is kept in bytes. Example: 500000 becomes
     * 512,000,000. Because c is a long, the product does not overflow at these sizes.
     */
    public void setDiskSize(long c) {
 		Long oldDiskSize = new Long(diskSize);
 		diskSize = c * 1024;
 		pcs.firePropertyChange("diskSize", oldDiskSize, Long.valueOf(diskSize));
    }
       
	public void setMediaFileCount(MediaFileCount mediaFileCount) {
		MediaFileCount oldFileCount = this.mediaFileCount;
		this.mediaFileCount = mediaFileCount;
		
		pcs.firePropertyChange(PROP_MEDIA_FILE_COUNT, oldFileCount, mediaFileCount);
	}

	public MediaFileCount getMediaFileCount() {
		return mediaFileCount;
	}
	
   /**
    * Return IP address of the card
    * @return IP address
    */
	public String getAddress() {
		return address;
	}
	
	public String getFrameAddress() {
		return frameAddress;
	}
	
	/**
	 * Clamped to 0..100. Example: 250,000,000 free of 1,000,000,000 gives 25. With diskSize 0, a
	 * positive free space gives Infinity and then 100, and a free space of 0 gives NaN and then 0.
	 */
	public int getPercentFreeSpace() {
		//Return a percentage between 0 and 100...
		return(Math.max(0, Math.min(100, (int)(100 * ((double)currentDiskUsage.getFreeSpace() / (double)diskSize)))));
	}
	
	public long getDiskSize() {
		return diskSize;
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
	
	public synchronized void setAllowEditing(boolean allowed) {
		allowEditing = allowed;
	}

	public synchronized void setAllowAudioEditing(boolean allowed) {
		allowAudioEditing = allowed;
	}
	
	public synchronized boolean isEditingAllowed() {
		return(allowEditing);
	}

	public synchronized boolean isAudioEditingAllowed() {
		return(allowAudioEditing);
	}
	
	public boolean isInPlayback() {
		return (playbackStatus > 0);
	}
	
	/**
	 * Splits a directory listing into uids that have both an ext1 and an ext2 file, and adds
	 * everything else to corrupted. Example with ".vat"/".mj2" and files 12.vat, 12.mj2, 12.jpg,
	 * 13.vat, 13.jpg, x.mj2: returns [12]; corrupted gets x.mj2, 13.jpg and 13.vat; 12.jpg is left
	 * alone. The order of the result follows HashMap iteration, not the listing.
	 */
	private List<Integer> validateExtensionFiles(List<String> files, String ext1, String ext2, List<String> corrupted) {
        // A null listing returns null rather than an empty list, and corrupted is left untouched.
        if (files == null) return null;
        List<Integer> result = new ArrayList<Integer>();
        HashMap<Integer,String> goodAudioFiles = new HashMap<Integer,String>();
        HashMap<Integer,String> goodVideoFiles = new HashMap<Integer,String>();
        List<String> uncheckedFiles = new ArrayList<String>();
        int ext1len = ext1.length();
        int ext2len = ext2.length();
        // A name is parsed only up to its ext1/ext2 suffix, so "1.2.vat" fails parseInt and is
        // reported. A duplicate stem such as "7.vat" and "007.vat" maps to the same key, and the
        // later name replaces the earlier one.
        for (String fn : files) {
            //  first, split files of both extensions in separate maps, names that are not numbers are corrupted
            if (fn.endsWith(ext1)) {
                String audioFileName = fn.substring(0, fn.length() - ext1len);
                try {
                    Integer id = Integer.parseInt(audioFileName);
                    goodAudioFiles.put(id, fn);
                } catch (NumberFormatException e) {
                   log.warn("validateExtensionFiles - Found an invalid file : " + audioFileName + ", setting as corrupted");
                    corrupted.add(fn);
                }
            } else if (fn.endsWith(ext2)) {
                String videoFileName = fn.substring(0, fn.length() - ext2len);
                try {
                    Integer id = Integer.parseInt(videoFileName);
                    goodVideoFiles.put(id, fn);
                } catch (NumberFormatException e) {
                    log.warn("validateExtensionFiles - Found an invalid file : " + videoFileName + ", setting as corrupted");
                    corrupted.add(fn);
                }
            } else {
                // Any other extension is kept aside only if the part before the first dot is a
                // number. Names with no dot at all are reported at once.
                int dotpos = fn.indexOf('.');
                if (dotpos < 0) {
                    corrupted.add(fn);
                    continue;
                }
                String digitsOnly = fn.substring(0, dotpos);
                try {
                    //  check that the name is a number
                    Integer.parseInt(digitsOnly);
                    uncheckedFiles.add(fn);
                } catch (NumberFormatException e) {
                    log.warn("validateExtensionFiles - Found an invalid file : " + digitsOnly + ", setting as corrupted");
                    corrupted.add(fn);
                }
            }
        }
        //  find ext1/ext2 files pairs
        for (Integer ai : goodAudioFiles.keySet()) {
            // A uid counts as good only when both maps hold it. After this step and the removal
            // below, no uid remains in both maps.
            if (goodVideoFiles.get(ai) != null) {
                result.add(ai);
            }
        }
        //  remove all found pairs
        for (Integer ai : result) {
            goodAudioFiles.remove(ai);
            goodVideoFiles.remove(ai);
        }
        //  other files of an unpaired uid are corrupted too
        List<String> toDelete = new ArrayList<String>();
        // Every entry in uncheckedFiles has a dot and a numeric stem, because that was checked
        // when it was added. Its siblings (thumbnails, metadata) are reported along with the
        // unpaired uid.
        Iterator<Integer> unpairedIds = goodAudioFiles.keySet().iterator();
        while(unpairedIds.hasNext()) {
            Integer id = unpairedIds.next();
            for (String others : uncheckedFiles) {
                int dotPos = others.indexOf('.');
                String digitsOnly = others.substring(0, dotPos);
                try {
                     if (Integer.parseInt(digitsOnly) == id.intValue()) {
                         corrupted.add(others);
                         toDelete.add(others);
                     }
                }
                catch (NumberFormatException e) {
                    ;
                }
            }
            // Matched names are removed so that a later uid pass does not report them a second
            // time.
            for (String zi : toDelete) {
                uncheckedFiles.remove(zi);
            }
            toDelete.clear();
        }
        unpairedIds = goodVideoFiles.keySet().iterator();
        while(unpairedIds.hasNext()) {
            Integer id = unpairedIds.next();
            for (String others : uncheckedFiles) {
                int dotPos = others.indexOf('.');
                String digitsOnly = others.substring(0, dotPos);
                try {
                     if (Integer.parseInt(digitsOnly) == id.intValue()) {
                         corrupted.add(others);
                         toDelete.add(others);
                     }
                }
                catch (NumberFormatException e) {
                    ;
                }
            }
            for (String zi : toDelete) {
                uncheckedFiles.remove(zi);
            }
            toDelete.clear();
        }
        //  add unpaired files to corrupted files
        corrupted.addAll(goodAudioFiles.values());
        // The unpaired ext1/ext2 files themselves are added last. corrupted is not locked here, so
        // this must run before any loader thread shares the list.
        corrupted.addAll(goodVideoFiles.values());
        return result;
    }

	/** 
	 * 
	 * @param rawFileList raw result of the FTPClient dir parsing
	 * @return file list without the files of the videos currently being captured.
	 * Name is given by <video uid>.<extension>
	 */
	private List<String> filterVideoFileOnID(List<String> rawFileList) {
		return (filterCardFilesOnID(rawFileList, DataManager.getInstance().getCurrentResumeVideoID()));
	}

	/** 
	 * 
	 * @param rawFileList raw result of the FTPClient dir parsing
	 * @return file list without the files of the audio currently being captured.
	 * Name is given by <audio uid>.<extension>
	 */
	private List<String> filterAudioFileOnID(List<String> rawFileList) {
		return (filterCardFilesOnID(rawFileList, DataManager.getInstance().getCurrentResumeAudioID()));
	}

	/** 
	 * 
	 * @param rawFileList raw result of the FTPClient dir parsing
	 * @param uidlist uid list of excluded files(File being captured and will be tested by future FTP tasks)
	 * @return file list without excluded uid setting
	 */
	private List<String> filterCardFilesOnID(List<String> rawFileList , List<Integer> uidlist) {
		// Drops names whose numeric stem is in uidlist, the uids still being captured. Example:
		// ["7.vat", "7.mj2", "8.vat"] with uidlist [7] gives ["8.vat"].
		int endId = 0;
		List<String> result = new ArrayList<String>();
		for (String fn : rawFileList) {
			endId = fn.indexOf('.');
			// names without a numeric uid are kept so that they get reported later
			if (endId < 0) {
				result.add(fn);
				continue;
			}
			int currUid;
			try {
				currUid = Integer.parseInt(fn.substring(0, endId));
			} catch (NumberFormatException e) {
				result.add(fn);
				continue;
			}
			// currUid is boxed to Integer for contains, so the match is by value.
			if (!uidlist.contains(currUid)) {
				result.add(fn);
			}
		}
		return (result);
	}

	/**
	 * Will command the densite interface to read ACQ Marks for uid received in parameter<br>
	 * @param uid : Clip uid to query
	 * 
	 */
	private void commandGetFileMarkersForClip(int uid) {
		densiteMgr.getFileMarkersForClip(uid);
	}
	
	/**
	 * Will command the densite interface to read ACQ Marks for uid received in parameter<br>
	 * @param uid : Clip uid to query<br>
	 * @return can either return<br>
	 * the ClipFileMarker object 
	 * OR null if the wait was interrupted<br>
	 */
	public ClipFileMarker commandGetFileMarkersForClipAndWait(int uid) {
		// The monitor is taken before the command is sent. A reply notified on the listener thread
		// cannot arrive between the send and the wait, because notifyAll needs this same monitor.
		synchronized (fileMarkerMonitor) {
			commandGetFileMarkersForClip(uid);
			try {
				// The wait ends after at most WAIT_TIME ms whether or not a marker arrived.
				// Nothing distinguishes a timeout from a reply.
				fileMarkerMonitor.wait(WAIT_TIME);
				// On a timeout this returns the last marker received, which may belong to another
				// uid or be null.
				return(getClipFileMarker());
			} catch (InterruptedException e) {
				 log.error("commandGetFileMarkersForClipAndWait - Interrupted while waiting for FILE MARKERS to complete", e);
			}			
		}
		// Null is returned only when the wait is interrupted. The interrupt is logged and not
		// passed on.
		return(null);
	}

	/**
	 * Will command the densite interface to read Record Name Tag
	 * 
	 */
	public void commandGetRecordNameTag() {
		densiteMgr.getRecordNameTag();
	}
	
	/**
	 * Will command the densite interface to get Disk Usage of this card
	 */
	public void commandGetDiskUsage() {
		densiteMgr.getDiskUsage();
	}
	
	/**
	 * Will command the densite interface to get Disk Usage of this card
	 * and wait for the answer at most <b> WAIT_TIME </b> milliseconds
	 */
	public void commandGetDiskUsageAndWait() {
		// Same pattern as the marker wait: setDiskUsage notifies this monitor. The caller reads
		// getDiskUsage afterwards and may still see the previous value if WAIT_TIME ran out.
		synchronized (diskUsageMonitor) {
			commandGetDiskUsage();
			try {
				diskUsageMonitor.wait(WAIT_TIME);
			} catch (InterruptedException e) {
				 log.error("commandGetDiskUsageAndWait - Interrupted while waiting to complete", e);
			}
		}
	}
	
	/**
	 * Will command the densite interface to read the host name
	 * 
	 */
	public void commandGetHostName() {
		densiteMgr.getHostName();
	}

	/**
	 * Will command the densite interface to set Record Name Tag
	 * 
	 */
	public void commandSetRecordNameTag(String tag) {
		densiteMgr.setRecordNameTag(tag);
	}
	
	/**
	 * 
	 * @param uid uid of the clip to be cut
	 * @param inPoint
	 * @param outPoint
	 */
	public void commandCut(int uid, int inPoint, int outPoint) {
		densiteMgr.cut(uid, inPoint, outPoint);
	}
	
	/**
	 * Will cue a Clip to passed in frame<br>
	 * @param port the port
	 * @param id the clip list's id
	 */
	private void commandCue(int port, int id) {
		densiteMgr.cue(port, id);	
	}

	/**
	 * Will cue a Clip to passed in frame and wait until the command is completed (with a timeout of WAIT_TIME)<br>
	 * @param port the port
	 * @param id the clip list's id
	 */
	public void commandCueAndWait(int port, int id) {
		synchronized (cueMonitor) {
			commandCue(port, id);
			try {
				// Any CUED status wakes this wait, including one caused by another command or
				// port.
				cueMonitor.wait(WAIT_TIME);
			} catch (InterruptedException e) {
				 log.error("commandCueAndWait - Interrupted while waiting for CUE to complete", e);
			}
		}
		 log.error("commandCueAndWait - Returning");
	}

	/**
	 * Will cue a Clip and play directly<br>
	 * @param port the port
	 * @param id the clip list's id
	 */
	public void commandCueplay(int port, int id) {
		densiteMgr.cueplay(port, id);
	}

	/**
	 * Will cue a Clip and play directly and wait until it get response<br>
	 * WARNING: Will time out after WAIT_TIME
	 */
	public void commandCueplayAndWait(int port, int id) {
		// Waits on playMonitor, so it returns on the first PLAYING status from any source, or
		// after WAIT_TIME.
		synchronized (playMonitor) {
			commandCueplay(port, id);
			try {
				playMonitor.wait(WAIT_TIME);
			} catch (InterruptedException e) {
				 log.error("commandJogAbsoluteAndWait - Interrupted while waiting for CUE PLAY to complete", e);
			}
		}
	}
	
	/**
	 * Will play a Clip<br>
	 * @param port the port
	 */
	private void commandPlay(int port) {
		densiteMgr.play(port);			
	}
	
	/**
	 * Will play a Clip and wait until command has been completed<br>
	 * @param port the port
	 */
	public void commandPlayAndWait(int port) {
		synchronized(playMonitor) {
			commandPlay(port);
			try {
				playMonitor.wait(WAIT_TIME);
			} catch (InterruptedException e) {
				log.error("commandJogAbsoluteAndWait - Interrupted while waiting for PLAY to complete", e);
			}
		}
	}

	/**
	 * Will send a JogAbsolute command to the densite interface<br>
	 * @param newPos (frame position)
	 */
	private void commandJogAbsolute(long newPos) {
		densiteMgr.jogAbsolute(newPos);			
	}
	
	/**
	 * Sends a jog command and waits for the card to report the pause state,
	 * at most WAIT_TIME milliseconds<br>
	 * 
	 * @param newPos : frame position new play head
	 */
	void commandJogAbsoluteAndWait(long newPos) {
		// A jog is taken as complete when the card reports PAUSED, so any pause status also ends
		// this wait.
		synchronized(pauseMonitor) {
			commandJogAbsolute(newPos);
			try {
				pauseMonitor.wait(WAIT_TIME);
			} catch (InterruptedException e) {
				 log.error("commandJogAbsoluteAndWait - Interrupted while waiting for PAUSE to complete", e);
			}
		}
	}
	
	/**
	 * Will set play head to pause position.<br>
	 * @param port the port
	 */
	private void commandPause(int port) {
		densiteMgr.pause(port);			
	}
	
	/**
	 * Will set play head to pause position, wait until command has been completed and then return<br>
	 * @param port the port
	 */
	public void commandPauseAndWait(int port) {
		synchronized(pauseMonitor) {
			commandPause(port);
			try {
				pauseMonitor.wait(WAIT_TIME);
			} catch (InterruptedException e) {
				 log.error("commandStillAndWait - Interrupted while waiting for PAUSE to complete", e);
			}
		}
	}

	/**
	 * Will record a clip..<br>
	 * @param port the port
	 */
	public void commandRecord(int port) {
		densiteMgr.record(port);			
	}
	
	/**
	 * The shared jog is cancelled before the stop is sent.
	 */
	private void commandStop(int port) {
		jogUtil.cancelJog();	
		densiteMgr.stop(port);			
	}
	
	public void commandStopAndWait(int port) {
		// commandStop runs inside the monitor, so the STOPPED notification cannot be delivered
		// before the wait begins.
		synchronized(stopMonitor) {
			commandStop(port);
			try {
				stopMonitor.wait(WAIT_TIME);
			} catch (InterruptedException e) {
				 log.error("commandStopAndWait - Interrupted while waiting for STOP to complete", e);
			}
		}
	}

	/**
	 * Used to report that a new clip was added in the card<br>
	 * @param uid
	 */
	public void commandClipAdded(int uid) {
		densiteMgr.clip_added(uid);			
	}
	
	/**
	 * Used to report that a clip was deleted in the card<br>
	 * @param uid
	 */
	public void commandClipDeleted(int uid) {
		densiteMgr.clip_deleted(uid);			
	}
	
	/**
	 * Get mode of the card<br>
	 */
	public void commandGetCardMode() {
		densiteMgr.getCardMode();			
	}

	/**
	 * Get status of the card<br>
	 */
	public void commandGetCardStatus() {
		densiteMgr.getCardStatus();
	}

	/**
	 * Command to check if the connection to the card is still ok
	 */
	public void commandDoCommTest() {
		densiteMgr.doCommTest();
	}
	
	/**
	 * Set mode of the card<br>
	 * @see (MODE_XXXXX)
	 */
	public void commandSetCardMode(int mode) {
		densiteMgr.setCardMode(mode);
	}
	
	public void commandGetPlaybackMode() {
		densiteMgr.getPlaybackMode();
	}
	
	public void commandGetCardOptions() {
		densiteMgr.getCardOptions();
	}

	public void startDensite() {
		densiteMgr.startDensite();
	}
	
	/**
	 * Local thread class used to load Thumbnail files
	 *
	 */
	public class ThumbnailLoadingThread extends Thread {
		/**
		 * One instance per sublist. Each thread borrows its own READ connection and writes into
		 * the shared map under its lock.
		 */
		private List<Integer> listUid;
		//Set the vector to be synchronized to avoid corruption
		private final Map<Integer,ImageCache.SmartImage> outputMap;
	
		public ThumbnailLoadingThread(List<Integer> uid, Map<Integer,ImageCache.SmartImage> result, String name) {
			super(name);
			listUid = uid;
			outputMap = result;
		}
		
		public void run() {
			FTPClient ftp = null;
			try {
				ftp = getFTPClient(FTPManager.READ);
				ftp.setProgressMonitor(ftpMgr.recvProgress);
				ftp.chdir("video");
				for(int uid : listUid) {
				    try {
						// ImageCache's force flag is static and is toggled around each fetch. The
						// image is read through an ftp URL, not through the client opened above.
						ImageCache.setForceCacheUpdate(true);
						ImageCache.SmartImage thumbnail = ImageCache.getImage(new URL("ftp://" + FTPManager.USERNAME + ':' + FTPManager.PASSWORD
								+ '@' + ftpMgr.getAddress() + "/video/" + uid + ".jpg"));
						ImageCache.setForceCacheUpdate(false);
						synchronized (outputMap) {
							outputMap.put(uid, thumbnail);
						}
				    } catch (Exception e) {
					    log.error("ThumbnailLoadingThread.run - error loading essence " + uid, e);
				    }
				}
			} catch (Exception e) {
				 log.error("ThumbnailLoadingThread.run", e);
			} finally {
				if (ftp != null) {
					releaseFTPClient(ftp);
				}
			}
		}
	}

	/**
	 * Local thread class used to load video essence files
	 *
	 */
	public class VideoEssenceLoadingThread extends Thread {
		private List<Integer> listUid;
		//Set the vector to be synchronized to avoid corruption
		private final List<VideoEssence> outputList;
		private final List<String> corrupted;
	
		public VideoEssenceLoadingThread(List<Integer> uid, List<VideoEssence> result, List<String> badFiles, String name) {
			super(name);
			listUid = uid;
			outputList = result;
			corrupted = badFiles;
		}
		
		/**
		 * A 550 reply marks the uid's files as corrupted, and the loop carries on. Any other FTP
		 * or IO error ends the thread's remaining uids and sets hasConnectionErrors. Other errors,
		 * such as a bad .vat, mark the uid as corrupted.
		 */
		public void run() {
			FTPClient ftp = null;
			try {
				ftp = getFTPClient(FTPManager.READ);
				ftp.setProgressMonitor(ftpMgr.recvProgress);
				ftp.chdir("video");
				for(int uid : listUid) {
					try {
						VideoEssence essence = loadVideoEssence(ftp, uid);

						synchronized (outputList) {
							outputList.add(essence);							
						}
					} catch (FTPException fe) {
						if (fe.getReplyCode() == 550) {
							log.warn("VideoEssenceLoadingThread - ", fe);
							// File unavailable: the video is treated as corrupted
							handleCorruptedVideo(corrupted, ftp, uid);
						} else {
							throw fe;
						}
					} catch (IOException ioe) {
						throw ioe;
					} catch( Exception e) {
						log.error("VideoEssenceLoadingThread.run - Corrupted essence " + uid, e);
						handleCorruptedVideo(corrupted, ftp, uid);
					}
				}
			} catch (FTPException e) {
				// hasConnectionErrors is only ever set to true by loaders. resetConnectionErrors
				// is what clears it, and callers read it after the join.
				hasConnectionErrors = true;
			    log.error("VideoEssenceLoadingThread.run", e);
			} catch (IOException e) {
				hasConnectionErrors = true;
			    log.error("VideoEssenceLoadingThread.run", e);
			} catch (Exception e) {
			    log.error("VideoEssenceLoadingThread.run", e);
			} finally {
				if (ftp != null) releaseFTPClient(ftp);
			}
		}
	}

	/**
	 * Local thread class used to delete files
	 *
	 */
	public class FileDeleteThread extends Thread {
		private List<String> listFiles;
		private String folder;
		private final List<String> errorsList;
	
		public FileDeleteThread(List<String> listfiles, String folder, List<String> result, String name) {
			super(name);
			this.listFiles = listfiles;
			this.folder = folder;
			this.errorsList = result;
		}
		
		public void run() {
			FTPClient ftp = null;
			try {
				// A WRITE client is refused while the card is in playback. That lands in the catch
				// below, so the whole sublist is reported as failed.
				ftp = getFTPClient(FTPManager.WRITE);
				if(folder != null) {
					ftp.chdir(folder);
				}
				List<String> failedList = new ArrayList<String>();
				for(String filename : listFiles) {
						if(!delete(filename, ftp)) {
							failedList.add(filename);
						}
				}
				synchronized (errorsList) {
					errorsList.addAll(failedList);
				}
			} catch (Exception e) {
				// On any failure every file of this sublist is reported, including ones already
				// deleted.
				synchronized (errorsList) {
					errorsList.addAll(listFiles);
				}
			} finally {
				if (ftp != null) releaseFTPClient(ftp);
			}
		}
	}

	/**
	 * Local thread class used to load ClipList
	 *
	 */
	public class ClipListLoadingThread extends Thread {
		/**
		 * Unlike the video loader, no reply code is spared. A missing .clist aborts this thread's
		 * remaining uids.
		 */
		private List<Integer> listUid;
		//Set the vector to be synchronized to avoid corruption
		private final List<ClipList> outputList;
		private final List<String> corrupted;
	
		public ClipListLoadingThread(List<Integer> uid, List<ClipList> result, List<String>badFiles, String name) {
			super(name);
			listUid = uid;
			outputList = result;
			corrupted = badFiles;
		}
		
		public void run() {
			FTPClient ftp = null;
			try {
			    ftp = getFTPClient(FTPManager.READ);
				ftp.setProgressMonitor(ftpMgr.recvProgress);
				for(int uid : listUid) {
					try {
						ClipList cliplist = loadClipList(ftp, uid); 
						synchronized (outputList) {
							outputList.add(cliplist);
						}
					} catch (FTPException fe) {
						throw fe;
					} catch (IOException ioe) {
						throw ioe;
					} catch (Exception e) {
						log.error("ClipListLoadingThread.run - error loading clip list " + uid, e);
						synchronized (corrupted) {
							corrupted.add(uid + ".clist");
						}
					}
				}
			} catch (FTPException e) {
				hasConnectionErrors = true;
			    log.error("ClipListLoadingThread.run", e);
			} catch (IOException e) {
				hasConnectionErrors = true;
			    log.error("ClipListLoadingThread.run", e);
			} catch (Exception e) {
			    log.error("ClipListLoadingThread.run", e);
			} finally {
			    if (ftp != null) releaseFTPClient(ftp);
			}
		}
	}

	/**
	 * Local thread class used to load Clip
	 *
	 */
	public class ClipLoadingThread extends Thread {
		/**
		 * The client keeps its starting directory, so .clip files are read from wherever the READ
		 * connection starts.
		 */
		private List<Integer> listUid;
		//Set the vector to be synchronized to avoid corruption
		private final List<Clip> outputList;
		private final List<String> corrupted;
	
		public ClipLoadingThread(List<Integer> uid, List<Clip> result, List<String> badFiles, String name) {
			super(name);
			listUid = uid;
			outputList = result;
			corrupted = badFiles;
		}
		
		public void run() {
			FTPClient ftp = null;
			try {
				ftp = getFTPClient(FTPManager.READ);
				ftp.setProgressMonitor(ftpMgr.recvProgress);
				for(int uid : listUid) {
					try {
						Clip clip = loadClip(ftp, uid);

						synchronized (outputList) {
							outputList.add(clip);
						}
					} catch (FTPException fe) {
						throw fe;
					} catch (IOException ioe) {
						throw ioe;
					} catch (Exception e) {
						synchronized (corrupted) {
							corrupted.add(uid + ".clip");
						}
						log.error("ClipLoadingThread.run - Corrupted clip " + uid, e);
					}
				}
			} catch (FTPException e) {
				hasConnectionErrors = true;
			    log.error("ClipLoadingThread.run", e);
			} catch (IOException e) {
				hasConnectionErrors = true;
			    log.error("ClipLoadingThread.run", e);
			} catch (Exception e) {
			    log.error("ClipLoadingThread.run", e);
			} finally {
			    if (ftp != null) {
			        releaseFTPClient(ftp);
			    }
			}
		}
	}

	/**
	 * Local thread class used to load AudioEssence from a list of uids
	 */
	public class AudioEssenceLoadingThread extends Thread {
		private List<Integer> listUid;
		//Set the vector to be synchronized to avoid corruption
		private final List<AudioEssence> outputList;
		private final List<String> corrupted;
	
		public AudioEssenceLoadingThread(List<Integer> uid, List<AudioEssence> result, List<String> corruptedList, String name) {
			super(name);
			listUid = uid;
			outputList = result;
			corrupted = corruptedList;
		}
		
		public void run() {
			FTPClient ftp = null;
			try {
				ftp = getFTPClient(FTPManager.READ);
				ftp.setProgressMonitor(ftpMgr.recvProgress);
				ftp.chdir("audio");
				for(int uid : listUid) {
					try {
						AudioEssence essence = loadAudioEssence(ftp, uid);
						synchronized (outputList) {
							outputList.add(essence);
						}
					} catch (FTPException fe) {
						throw fe;
					} catch (IOException ioe) {
						throw ioe;
					} catch(Exception e ) {
						log.error("AudioEssenceLoadingThread.run - Corrupted essence " + uid, e);
						// Both files of the pair are reported together, because the pair is only
						// usable as a whole.
						synchronized (corrupted) {
							corrupted.add(uid + ".aat");
							corrupted.add(uid + ".wav");
						}
					}
				}
			} catch (FTPException e) {
				hasConnectionErrors = true;
				log.error("AudioEssenceLoadingThread.run", e);
			} catch (IOException e) {
				hasConnectionErrors = true;
				log.error("AudioEssenceLoadingThread.run", e);
			} catch (Exception e) {
				log.error("AudioEssenceLoadingThread.run", e);
			} finally {
				if (ftp != null) {
					releaseFTPClient(ftp);
				}
			}
		}
	}
	
	// ===================================================================================
	// card functionalities
	// ===================================================================================
	
	/**
	 * Loads all thumbnails of the video folder
	 * @return Mapping of uid / thumbnail
	 */
	public Map<Integer,ImageCache.SmartImage> loadAllThumbnails() {
		// The parallel path is chosen on the raw .jpg count, not on the number of numeric uids.
		long start = 0;
		long end = 0;
		Map<Integer,ImageCache.SmartImage> result = new HashMap<Integer,ImageCache.SmartImage>();
		
		if (log.isDebugEnabled()) {
			log.debug("loadAllThumbnails - BEGIN");
			start = System.currentTimeMillis();
		}
		
		FTPClient ftp = null;
		
		try {
			ftp = getFTPClient(FTPManager.READ);
			ftp.setProgressMonitor(ftpMgr.recvProgress);
			ftp.chdir("video");

			List<String> jpgFiles = filterVideoFileOnID(Arrays.asList(ftp.dir("*.jpg")));
			
		    List<Integer> thumbnailUids = new ArrayList<Integer>();
		    for (String fname : jpgFiles) {
		    	// Strips ".jpg": "42.jpg" gives "42". A non-numeric name is skipped without being
		    	// reported.
		    	int endId = fname.length() - 4;
		        String idStr = fname.substring(0, endId);
		        try {
		            Integer uid = Integer.parseInt(idStr);
	                thumbnailUids.add(uid);
		        }
		        catch (NumberFormatException nfe) {
		            continue;
		        }
		    }
		    if(jpgFiles.size() > NB_THUMBNAIL_LOADING_THREAD) {
				result.putAll(startThreadedThumbnailLoad(thumbnailUids));
		    } else {
				// The first failure ends the loop and the partial map is returned.
				ImageCache.setForceCacheUpdate(true);			
				for(int uid : thumbnailUids) {
					ImageCache.SmartImage thumbnail = ImageCache.getImage(new URL("ftp://" + FTPManager.USERNAME + ':' + FTPManager.PASSWORD
							+ '@' + ftpMgr.getAddress() + "/video/" + uid + ".jpg"));
					result.put(uid, thumbnail);
				}
				ImageCache.setForceCacheUpdate(false);
		    }
		} catch (Exception e) {
			 log.error("loadAllThumbnails - Exception while loading AudioEssences", e);
		} finally {
			if (ftp != null) releaseFTPClient(ftp);
		}
		
		
		if (log.isDebugEnabled()) {
			end = System.currentTimeMillis();
			log.debug("loadAllThumbnails - END, completed in " + (end - start) + " ms");
		}
		
		return(result);
	}
	
	/**
	 * Loads all Video essence files
	 * @param corruptedFiles already blacklisted files
	 * @return List of VideoEssence
	 */
	public List<VideoEssence> loadAllVideoEssences(List<String> corruptedFiles) {
		long start = 0;
		long end = 0;
		List<VideoEssence> result = new ArrayList<VideoEssence>();
		
		if (log.isDebugEnabled()) {
			log.debug("loadAllVideoEssences - BEGIN");
			start = System.currentTimeMillis();
		}
		
		FTPClient ftp = null;
		
		try {
			ftp = getFTPClient(FTPManager.READ);
			ftp.setProgressMonitor(ftpMgr.recvProgress);
			ftp.chdir("video");
						
			// Files of clips still being captured are dropped before validation, so they are not
			// reported as corrupted.
			List<String> videoFiles = filterVideoFileOnID(Arrays.asList(ftp.dir()));
			// Mutates corruptedFiles with unpaired or badly named files before any essence is
			// read.
			List<Integer> videoUidList = validateExtensionFiles(videoFiles, ".vat", ".mj2", corruptedFiles);
						
			if(videoUidList.size() > NB_VIDEO_LOADING_THREAD) {
				result.addAll(startThreadedVideoLoad(videoUidList, corruptedFiles));
			} else {
		        for(int uid : videoUidList) {
		        	try {
						VideoEssence essence = loadVideoEssence(ftp, uid);
						result.add(essence);
		        	} catch(FTPException e) {
						// A 550 on a paired uid means one of its files could not be read, so the
						// uid is reported. Other FTP errors end the loop.
						if (e.getReplyCode() == 550) {
							// vat file corrupted (attempt to access non-existent file)
							handleCorruptedVideo(corruptedFiles, ftp, uid);
						} else {
							throw e;
						}
					} catch(IOException ioe) {
						throw ioe;
		        	} catch(Exception e) {
						handleCorruptedVideo(corruptedFiles, ftp, uid);
						log.error("loadAllVideoEssences - Corrupted .vat file for id " + uid, e);
		        	}
		        }
			}
		} catch (FTPException e) {
			hasConnectionErrors = true;
			log.error("loadAllVideoEssences - Exception while loading VideoEssences", e);
		} catch (IOException e) {
			hasConnectionErrors = true;
			log.error("loadAllVideoEssences - Exception while loading VideoEssences", e);
		} catch (Exception e) {
			log.error("loadAllVideoEssences - Exception while loading VideoEssences", e);
		} finally {
			if (ftp != null) releaseFTPClient(ftp);
		}
		
		
		if (log.isDebugEnabled()) {
			end = System.currentTimeMillis();
			log.debug("loadAllVideoEssences - END, completed in " + (end - start) + " ms");
		}
		
		return(result);
	}

	/**
	 * Loads specified video essence file
	 * @param uid
	 * @return a VideoEssence
	 */
	public VideoEssence loadVideoEssence(int uid, List<String> corrupted) {
		// Requires .mj2 to exist. The thumbnail is optional and is attached only when the .jpg
		// exists and loads.
		VideoEssence result = null;
		FTPClient ftp = null;
		
		try {
			ftp = getFTPClient(FTPManager.READ);
			ftp.chdir("video");
						
			if (ftp.exists(uid + ".mj2")) {
				result = loadVideoEssence(ftp, uid);
				ImageCache.SmartImage smi = null;
				if (ftp.exists(uid + ".jpg")) {
				    ImageCache.setForceCacheUpdate(true);
					smi = ImageCache.getImage(new URL("ftp://" + FTPManager.USERNAME + ':' + FTPManager.PASSWORD
							+ '@' + ftpMgr.getAddress() + "/video/" + uid + ".jpg"));
					ImageCache.setForceCacheUpdate(false);
				} else {
					log.warn("loadVideoEssence - Unable to retrieve thumbnail for video uid " + uid);
				}
				if(smi != null) {
				    result.setThumbnail(smi);
				}
			} else {
				throw new Exception("File " + uid + ".mj2 does not exist");
			}
		} catch (Exception e) {
            log.error("loadVideoEssence - Error retrieving video essence " + uid);
            if (corrupted != null && ftp != null) {
                String vat = uid + ".vat";
                String mj2 = uid + ".mj2";
                try {
                    boolean vatExists = ftp.exists(vat);
                    boolean mj2Exists = ftp.exists(mj2);
                    // If both files are present, nothing is reported. The result may be non-null
                    // if the essence loaded and only the thumbnail failed.
                    if (vatExists && mj2Exists) {
                        return result;
                    }
                    String jpg = uid + ".jpg";
                    String meta = uid + ".meta";
                    if (vatExists) corrupted.add(vat);
                    if (mj2Exists) corrupted.add(mj2);
                    if (ftp.exists(jpg)) corrupted.add(jpg);
                    if (ftp.exists(meta)) corrupted.add(meta);
                }
                catch (Exception e2) {
                    log.error("loadVideoEssence - Exception while listing corrupted files", e2);
                }
            }
		} finally {
			// This runs even after the return inside the catch. ftp is null here only if
			// getFTPClient itself threw.
			releaseFTPClient(ftp);
		}
				
		return(result);
	}
	
	/**
	 * Loads a video essence file
	 */
	public VideoEssence loadVideoEssence(FTPClient ftp, int uid) throws Exception {
		log.debug("loadVideoEssence " + uid);

		// The client must already be in the video directory. The .vat is parsed as a Properties
		// file through an InputStream, so it is read as ISO-8859-1.
		byte[] vatFile = ftp.get(uid + ".vat");
						
		Properties props = new Properties();
		props.load(new ByteArrayInputStream(vatFile));

		VideoEssence essence = new VideoEssence(props, uid);
		// A missing .mj2 makes size() throw, so a lone .vat does not load.
		essence.setMJ2FileSize(ftp.size(uid + ".mj2"));
		
		return(essence);
	}

	/**
	 * Loads all clip list files
	 */
	public List<ClipList> loadAllClipLists(List<String> corruptedFiles) {
		long start = 0;
		long end = 0;
		List<ClipList> result = new ArrayList<ClipList>();
		
		if (log.isDebugEnabled()) {
			log.debug("loadAllClipLists - BEGIN");
			start = System.currentTimeMillis();
		}
		
		FTPClient ftp = null;
		
		try {
			//Retrieve a free FTP client
			ftp = getFTPClient(FTPManager.READ);
			ftp.setProgressMonitor(ftpMgr.recvProgress);
			
			// No chdir: the clip lists are listed in the connection's starting directory.
			List<String> listRaw = Arrays.asList(ftp.dir("*.clist"));		
						
			List<Integer> listUid = new ArrayList<Integer>();
			for(String filename : listRaw) {
				try {
					// Strips ".clist": "15.clist" gives "15".
					String uidstr = filename.substring(0, filename.length() - 6);
					
					listUid.add(Integer.valueOf(uidstr));
				} catch( NumberFormatException nfe ) {
				    //  error in parsing file id
                    log.warn("loadAllClipLists - Found invalid cliplist name : " + filename + " setting as corrupted");
                    corruptedFiles.add(filename);
				}
			}
			
			//Starts loading the clip list
			if(listUid.size() > NB_CLIPLIST_LOADING_THREAD) {
				result.addAll(startThreadedClipListLoad(listUid, corruptedFiles));
			} else {
				for(int uid : listUid) {
					try {
						ClipList clipList = loadClipList(ftp, uid);
						result.add(clipList);
					} catch( FTPException e ) {
						// FTP and IO errors abort the sequential loop, and hasConnectionErrors is
						// set below. Only parse errors mark a single file.
						throw e;
					} catch (IOException ioe) {
						throw ioe;
					} catch( Exception e ) {
						String fileName = uid + ".clist";
						log.warn("loadAllClipLists - Found corrupted clip list file : " + fileName  + " setting as corrupted", e);
						corruptedFiles.add(fileName);
					}
				}
			}
		} catch (FTPException e) {
			hasConnectionErrors = true;
			log.error("loadAllClipLists - Exception while loading ClipLists", e);
		} catch (IOException e) {
			hasConnectionErrors = true;
			log.error("loadAllClipLists - Exception while loading ClipLists", e);
		} catch (Exception e) {
			log.error("loadAllClipLists - Exception while loading ClipLists", e);
		} finally {
			if (ftp != null) {
				releaseFTPClient(ftp);
			}
		}
		
		if (log.isDebugEnabled()) {
			end = System.currentTimeMillis();
			log.debug("loadAllClipLists - END, completed in " + (end - start) + " ms");
		}
		
		return(result);
	}
	
	/**
	 * Loads a specific clip list
	 * @param uid
	 * @return ClipList object
	 */
	public ClipList loadClipList(int uid) throws Exception {
		// Uses the starting directory of a fresh READ client. Errors are logged and rethrown.
		FTPClient ftp = null;
		ClipList clipList = null;
		
		try {
			//Retrieve a free FTP client
		    ftp = getFTPClient(FTPManager.READ);
			clipList = loadClipList(ftp, uid);
		} catch( Exception e ) {
			log.error("loadClipList - Error retrieving ClipList " + uid);
			throw e;
		} finally {
			if (ftp != null) {
				releaseFTPClient(ftp);
			}
		}
							
		return(clipList);
	}
	
	/**
	 * Loads clip list file
	 * @param uid
	 * @return ClipList object
	 */
	public ClipList loadClipList(FTPClient ftpClient, int uid) throws IOException, FTPException {
		byte[] clistFile = ftpClient.get(uid + ".clist");

		Properties props = new Properties();
		props.load(new ByteArrayInputStream(clistFile));

		return( new ClipList(props, uid));
	}
	
	/**
	 * Loads all clip files
	 */
	public List<Clip> loadAllClips(List<String> corruptedFiles) {
		long start = 0;
		long end = 0;
		List<Clip> result = new ArrayList<Clip>();
		
		if (log.isDebugEnabled()) {
			log.debug("loadAllClips - BEGIN");
			start = System.currentTimeMillis();
		}
		
		FTPClient ftp = null;
		
		try {
			//Retrieve a free FTP client
			ftp = getFTPClient(FTPManager.READ);
			ftp.setProgressMonitor(ftpMgr.recvProgress);
			
			List<String> listRaw = Arrays.asList(ftp.dir("*.clip"));
						
			List<Integer> listUid = new ArrayList<Integer>();
			for(String filename : listRaw) {
				try {
					// Strips ".clip": "15.clip" gives "15".
					String uidstr = filename.substring(0, filename.length() - 5);
					
					listUid.add(Integer.parseInt(uidstr));
				} catch (NumberFormatException nfe) {
                    //  error in parsing file id
                    log.warn("loadAllClips - Found invalid clip name : " + filename + " setting as corrupted");
                    corruptedFiles.add(filename);
				}
			}
			
			//Starts loading the clips
			if(listUid.size() > NB_CLIP_LOADING_THREAD) {
				result.addAll(startThreadedClipLoad(listUid, corruptedFiles));
			} else {
				for(int uid : listUid) {
					try {
						Clip clip = loadClip(ftp, uid);
						result.add(clip);
					} catch (FTPException fe) {
						throw fe;
					} catch( IOException ioe) {
						throw ioe;
					} catch (Exception e) {
						String fileName = uid + ".clip";
                        //  corrupted clip file
                        log.warn("loadAllClips - Found corrupted clip file : " + fileName  + " setting as corrupted", e);
                        corruptedFiles.add(fileName);
					}
				}
			}
		} catch (FTPException e) {
			hasConnectionErrors = true;
			log.error("loadAllClips - Exception while loading Clips", e);
		} catch (IOException e) {
			hasConnectionErrors = true;
			log.error("loadAllClips - Exception while loading Clips", e);
		} catch (Exception e) {
			log.error("loadAllClips - Exception while loading Clips", e);
		} finally {
			if (ftp != null) {
				releaseFTPClient(ftp);
			}
		}
		
		if (log.isDebugEnabled()) {
			end = System.currentTimeMillis();
			log.debug("loadAllClips - END, completed in " + (end - start) + " ms");
		}
		
		return(result);
	}
	
	/**
	 * Loads a specific clip
	 * @param uid
	 * @return Clip object
	 */
	public Clip loadClip(int uid) throws Exception {
		FTPClient ftp = null;
		Clip clip = null;
		
		try {
			//Retrieve a free FTP client
			ftp = getFTPClient(FTPManager.READ);
			
			clip = loadClip(ftp, uid);
		} catch( Exception e ) {
			log.error("loadClip - Exception loading clip " + uid, e);
			throw e;
		} finally {
			if (ftp != null) {
				releaseFTPClient(ftp);
			}
		}
							
		return(clip);
	}
	
	/**
	 * Loads clip file
	 * @param uid
	 * @return Clip object
	 */
	public Clip loadClip(FTPClient ftp, int uid) throws FTPException, IOException {
		byte[] clipFile = ftp.get(uid + ".clip");
				
		Properties props = new Properties();
		props.load(new ByteArrayInputStream(clipFile));
		
		return(new Clip(props, uid));
	}
	/**
	 * Equal uids do nothing. A WRITE client is needed, so this throws while the card is in
	 * playback.
	 */
	public void renameClipList(int oldUid, int newUid) throws IOException, FTPException {
		if (oldUid != newUid) {
			FTPClient ftpClient = null;
			try {
				ftpClient = this.getFTPClient(FTPManager.WRITE);
				ftpClient.rename(oldUid + ".clist", newUid + ".clist");
			} finally {
				this.releaseFTPClient(ftpClient);
			}
		}
	}
	
	/**
	 * Delete a list of file name within a folder video,audio or media for instance
	 * @param folder target folder
	 * @param fileToDelete file to delete
	 * @return list of file for which deletion didn't succeed
	 */
	public List<String> delete(String folder, List<String> fileToDelete) {
		// Returns the files that could not be deleted. An empty result means every file is gone or
		// was never there.
		List<String> failedList = new ArrayList<String>();
		FTPClient ftpClient = null;
		try {
			ftpClient = getFTPClient(FTPManager.WRITE);
			if(folder != null) {
				ftpClient.chdir(folder);
			}
		} catch(Exception e) {
			log.error("delete - Unable to initialise ftp " + folder);
            if(ftpClient != null ) releaseFTPClient(ftpClient); 
			// If setup fails, the caller's own list object is returned as the failure list.
			return (fileToDelete);
		}
		for( String fn : fileToDelete) {
			if(!delete(fn, ftpClient)) {
				failedList.add(fn);
			}
		}
		releaseFTPClient(ftpClient);
		return failedList;
	}
	
	/**
	 * will delete the file corresponding to fullPathName<br>
	 * Make sure that the current directory is the one specified otherwise files will not be supressed<br>
	 * @param fullPathName the file name, relative to the current directory
	 * @param ftpClient the FTP client to use
	 * @return false if the file is present and its deletion failed, true otherwise
	 */
	public boolean delete(String fullPathName, FTPClient ftpClient) {
		// A file that is already missing counts as deleted. Names are relative to the client's
		// current directory.
		if(ftpMgr.isFilePresent(fullPathName, ftpClient)) {
			try {
				ftpClient.delete(fullPathName);
			} catch (Exception e) {
				return(false);
			}
		}
		return(true);
	}
	
	/**
	 * Load all corresponding audio essence described in the card folder
	 * @return List of AudioEssence
	 */
	public List<AudioEssence> loadAllAudioEssences(List<String> corruptedFiles) {
		// Unlike the other loaders, per-uid FTP and IO errors here are logged and the loop
		// continues. The outer catch sets hasConnectionErrors for any exception.
		long start = 0;
		long end = 0;
		
		List<AudioEssence> result = new ArrayList<AudioEssence>();
		
		if (log.isDebugEnabled()) {
			log.debug("loadAllAudioEssences - BEGIN");
			start = System.currentTimeMillis();
		}
		
		FTPClient ftp = null;
		
		try {
			ftp = getFTPClient(FTPManager.READ);
			ftp.setProgressMonitor(ftpMgr.recvProgress);
			ftp.chdir("audio");

			List<String> audioFiles = filterAudioFileOnID(Arrays.asList(ftp.dir()));
			List<Integer> audioUidList = validateExtensionFiles(audioFiles, ".aat", ".wav", corruptedFiles);

			if(audioUidList.size() > NB_AUDIO_LOADING_THREAD) {
				result.addAll(startThreadedAudioLoad(audioUidList, corruptedFiles));
			} else {
				for(Integer uid : audioUidList) {
					try {
						AudioEssence essence = loadAudioEssence(ftp, uid.intValue());
						result.add(essence);
					}
					catch (FTPException fe) {
						hasConnectionErrors = true;
						log.error("loadAllAudioEssences - Unable to load essence for id " + uid, fe);
					}
					catch (IOException ioe) {
						hasConnectionErrors = true;
						log.error("loadAllAudioEssences - Unable to load essence for id " + uid, ioe);
					}
					catch(Exception e ) {
						corruptedFiles.add(uid + ".aat");
						corruptedFiles.add(uid + ".wav");
						log.error("loadAllAudioEssences - Corrupted .aat file for id " + uid, e);
					}
				}
			}
		} catch (Exception e) {
			hasConnectionErrors = true;
			log.error("loadAllAudioEssences - Exception while loading AudioEssences", e);
		} finally {
			if (ftp != null) {
				releaseFTPClient(ftp);
			}
		}

		if (log.isDebugEnabled()) {
			end = System.currentTimeMillis();
			log.debug("loadAllAudioEssences - END, completed in " + (end - start) + " ms");
		}
		
		return(result);
	}
			
	/**
	 * Starts a threaded ClipList file load
	 * @param listUid uid list of the files to be loaded
	 */
	private List<ClipList> startThreadedClipListLoad(List<Integer> listUid, List<String> corrupted) {
		// Splits listUid into NB_CLIPLIST_LOADING_THREAD slices. It is only called when the list
		// is larger than that, so every slice holds at least one uid.
		int threads = NB_CLIPLIST_LOADING_THREAD;
		int size = listUid.size();
		Thread[] thread = new Thread[threads];
		List<ClipList> result = new ArrayList<ClipList>();

		log.debug("startThreadedClipListLoad - complete list size " + size);

		//Split the loading in NB_CLIPLIST_LOADING_THREAD thread for an equal share of the work
		for(int i=0;i<threads;i++) {
			List<Integer> subList = new ArrayList<Integer>();
			
			// Each slice gets size/threads uids, and the last also takes the remainder. Example:
			// 10 uids over 4 threads gives 2, 2, 2 and 4.
			int startIndex = (size/threads)*i;
			int stopIndex = (size/threads)*(i+1);
			
			if(i==(threads-1)) {
				stopIndex = size;
			}
			
			subList.addAll(listUid.subList(startIndex, stopIndex));

			if (log.isDebugEnabled()) {
				log.debug("startThreadedClipListLoad - Thread" + i + " working list size:" + subList.size());
			}
			thread[i] = new ClipListLoadingThread(subList, result, corrupted, "ClipListLoadingThread-" + i);
			thread[i].start();
		}

		//Waits for the threads to terminate
		for(int i=0;i<threads;i++) {
			try {
				// join makes every write to result visible here. An interrupted join moves on to
				// the next thread.
				thread[i].join();
			} catch (InterruptedException e) {
				log.error("startThreadedClipListLoad - Error in thread" + i, e);
			}
		}

		return(result);
	}
	
	/**
	 * Starts a threaded Clip file load
	 * @param listUid uid list of the files to be loaded
	 */
	private List<Clip> startThreadedClipLoad(List<Integer> listUid, List<String> corrupted) {
		int threads = NB_CLIP_LOADING_THREAD;
		int size = listUid.size();
		Thread[] thread = new Thread[threads];
		List<Clip> result = new ArrayList<Clip>();

		log.debug("startThreadedClipLoad - complete list size " + size);

		//Split the loading in NB_CLIP_LOADING_THREAD thread for an equal share of the work
		for(int i=0;i<threads;i++) {
			List<Integer> subList = new ArrayList<Integer>();
			
			int startIndex = (size/threads)*i;
			int stopIndex = (size/threads)*(i+1);
			
			if(i==(threads-1)) {
				stopIndex = size;
			}
			
			subList.addAll(listUid.subList(startIndex, stopIndex));

			if (log.isDebugEnabled()) {
				log.debug("startThreadedClipLoad - Thread" + i + " working list size:" + subList.size());
			}
			thread[i] = new ClipLoadingThread(subList, result, corrupted, "ClipLoadingThread-" + i);
			thread[i].start();
		}

		//Waits for the threads to terminate
		for(int i=0;i<threads;i++) {
			try {
				thread[i].join();
			} catch (InterruptedException e) {
				log.error("startThreadedClipLoad - Error in thread" + i, e);
			}
		}

		return(result);
	}
	
	/**
	 * Starts a threaded video file load
	 * @param listUid uid list of the files to load
	 */
	private List<VideoEssence> startThreadedVideoLoad(List<Integer> listUid, List<String> corrupted) {
		// Same split as the clip-list loader. Threads share result and corrupted, and each locks
		// them around its writes.
		int threads = NB_VIDEO_LOADING_THREAD;
		int size = listUid.size();
		Thread[] thread = new Thread[threads];
		List<VideoEssence> result = new ArrayList<VideoEssence>();

		log.debug("startThreadedVideoLoad - complete list size " + size);

		//Split the loading in NB_VIDEO_LOADING_THREAD thread for an equal share of the work
		for(int i=0;i<threads;i++) {
			List<Integer> subList = new ArrayList<Integer>();
			
			int startIndex = (size/threads)*i;
			int stopIndex = (size/threads)*(i+1);
			
			if(i==(threads-1)) {
				stopIndex = size;
			}
			
			subList.addAll(listUid.subList(startIndex, stopIndex));

			if (log.isDebugEnabled()) {
				log.debug("startThreadedVideoLoad - Thread" + i + " working list size:" + subList.size());
			}
			thread[i] = new VideoEssenceLoadingThread(subList, result, corrupted, "VideoLoadingThread-" + i);
			thread[i].start();
		}

		//Waits for the threads to terminate
		for(int i=0;i<threads;i++) {
			try {
				thread[i].join();
			} catch (InterruptedException e) {
				log.error("startThreadedVideoLoad - Error in thread" + i, e);
			}
		}

		return(result);
	}
	
	/**
	 * Starts a threaded audio file load
	 * @param listUid uid list of the files to load
	 */
	private List<AudioEssence> startThreadedAudioLoad(List<Integer> listUid, List<String> corrupted) {
		int threads = NB_AUDIO_LOADING_THREAD;
		int size = listUid.size();
		Thread[] thread = new Thread[threads];
		List<AudioEssence> result = new ArrayList<AudioEssence>();

		log.debug("startThreadedAudioLoad - complete list size " + size);

		//Split the loading in NB_AUDIO_LOADING_THREAD thread for an equal share of the work
		for(int i=0;i<threads;i++) {
			List<Integer> subList = new ArrayList<Integer>();
			
			int startIndex = (size/threads)*i;
			int stopIndex = (size/threads)*(i+1);
			
			if(i==(threads-1)) {
				stopIndex = size;
			}
			
			subList.addAll(listUid.subList(startIndex, stopIndex));

			if( log.isDebugEnabled() ) {
				 log.debug("startThreadedAudioLoad - Thread" + i + " working list size:" + subList.size());
			}
			thread[i] = new AudioEssenceLoadingThread(subList, result, corrupted, "AudioLoadingThread-" + i);
			thread[i].start();
		}

		//Waits for the threads to terminate
		for(int i=0;i<threads;i++) {
			try {
				thread[i].join();
			} catch (InterruptedException e) {
				log.error("startThreadedAudioLoad - Error in thread" + i, e);
			}
		}

		return(result);
	}
	
	/**
	 * Starts threaded jpeg image files decoding
	 * @param listUid uid list of the files to load and convert into image
	 */
	private Map<Integer,ImageCache.SmartImage> startThreadedThumbnailLoad(List<Integer> listUid) {
		// The caller's threshold counts .jpg names, not uids, so slices can be empty. With 7 files
		// but only 5 numeric uids, 5/6 is 0, so the first five threads get nothing and the last
		// gets all 5.
		int threads = NB_THUMBNAIL_LOADING_THREAD;
		int size = listUid.size();
		Thread[] thread = new Thread[threads];
		Map<Integer,ImageCache.SmartImage> result = new HashMap<Integer,ImageCache.SmartImage>();

		log.debug("startThreadedThumbnailLoad - complete list size " + size);
		
		//Split the loading in NB_THUMBNAIL_LOADING_THREAD thread for an equal share of the work
		for(int i=0;i<threads;i++) {
			List<Integer> subList = new ArrayList<Integer>();
			
			int startIndex = (size/threads)*i;
			int stopIndex = (size/threads)*(i+1);
			
			if(i==(threads-1)) {
				stopIndex = size;
			}
			
			subList.addAll(listUid.subList(startIndex, stopIndex));

			if (log.isDebugEnabled()) {
				log.debug("startThreadedThumbnailLoad - Thread" + i + " working list size:" + subList.size());
			}

			thread[i] = new ThumbnailLoadingThread(subList, result, "ThumbnailLoadingThread-" + i);
			thread[i].start();
		}

		//Waits for the threads to terminate
		for(int i=0;i<threads;i++) {
			try {
				thread[i].join();
			} catch (InterruptedException e) {
				log.error("startThreadedThumbnailLoad - Error in thread" + i, e);
			}
		}

		return(result);
	}
	
	/**
	 * Delete a list of file name within a folder video,audio or media for instance
	 * @param fileToDelete file to delete
	 * @param folder target folder
	 * @return list of file for which deletion didn't succeed
	 */
	public List<String> startThreadedFileDelete(List<String> fileToDelete, String folder) {
		// Runs at most NB_CLIP_LOADING_THREAD threads and never more than there are files. An
		// empty list starts no thread and returns an empty list.
		List<String> failedList = new ArrayList<String>();		
		int totalFile = fileToDelete.size();
		int threads = NB_CLIP_LOADING_THREAD;
		
		// Example: 3 files use 3 threads of one file each, and 6 files use 4 threads of 1, 1, 1
		// and 3.
		if(totalFile < threads) {
			threads = totalFile;
		}
		
		Thread[] thread = new Thread[threads];

		//Split the deletion in threads for an equal share of the work
		for(int i=0;i<threads;i++) {
			List<String> subList = new ArrayList<String>();
			
			int startIndex = (totalFile/threads)*i;
			int stopIndex = (totalFile/threads)*(i+1);
			
			if(i==(threads-1)) {
				stopIndex = totalFile;
			}
			
			subList.addAll(fileToDelete.subList(startIndex, stopIndex));

			if (log.isDebugEnabled()) {
				log.debug("startThreadedFileDelete - Thread" + i + " working list size:" + subList.size());
			}
			
			// The "media/" prefix only names the thread. The actual chdir uses folder relative to
			// the client's starting directory.
			String folderString = "media/";
			if(folder != null) {
				folderString += folder + "/";
			}
			
			thread[i] = new FileDeleteThread(subList, folder, failedList, "DeleteThread(" + folderString + ")-" + i);
			thread[i].start();
		}

		//Waits for the threads to terminate
		for(int i=0;i<threads;i++) {
			try {
				thread[i].join();
			} catch (InterruptedException e) {
				log.error("startThreadedFileDelete - Error in thread" + i, e);
			}
		}

		return failedList;
	}
					
	/**
	 * Loads the audio essence of a given uid
	 * @param corruptedFiles List with corrupted audio file to be modified if necessary
	 * @return AudioEssence
	 */
	public AudioEssence loadAudioEssence(int uid, List<String> corruptedFiles) {
		// Requires the .wav to exist. On failure both .aat and .wav are reported, whether or not
		// each exists, unless both are present.
		AudioEssence result = null;
		FTPClient ftp = null;
		
		try {
			ftp = getFTPClient(FTPManager.READ);
			ftp.chdir("audio");
				
			if(ftp.exists(uid + ".wav")) {					
				result = loadAudioEssence(ftp, uid);
			} else {
				throw new Exception("File " + uid + ".wav does not exist");
			}
		} catch( Exception e) {
			log.error("Error retrieving AudioEssence " + uid);
            if (corruptedFiles != null && ftp != null) {
                try {
                    String aat = uid + ".aat";
                    String wav = uid + ".wav";
                    boolean aatExists = ftp.exists(aat);
                    boolean wavExists = ftp.exists(wav);
                    if (aatExists && wavExists) {
                        return result;
                    }
                    corruptedFiles.add(aat);
                    corruptedFiles.add(wav);
                }
                catch (Exception e2) {
                    log.error("loadAudioEssence - Exception while listing corrupted files", e2);
                }
            }
		} finally {
			releaseFTPClient(ftp);
		}
				
		return(result);
	}

	/**
	 * Loads an audio essence file
	 * @return AudioEssence
	 */
	public AudioEssence loadAudioEssence(FTPClient ftp, int uid) throws FTPException, IOException,Exception {
		log.debug("getAudioEssence " + uid);

		// The client must already be in the audio directory. Only the .aat is read; the .wav is
		// not opened.
		byte[] aatFile = ftp.get(uid + ".aat");
				
		Properties props = new Properties();
		props.load(new ByteArrayInputStream(aatFile));
		
		AudioEssence essence = new AudioEssence(props, uid);
		
		return(essence);
	}
		
	/**
	 * Any error, including failing to get a client, is wrapped in a single Exception. The name is
	 * relative to the client's starting directory.
	 */
	public boolean isFileExist(String fileName) throws Exception {
	    FTPClient ftp = null;

	    try {
	        ftp = getFTPClient(FTPManager.READ);
	        return ftp.exists(fileName);
	    } catch (Exception e) {
	        throw new Exception("Exception checking file existance", e);
	    } finally {
	        if (ftp != null) {
	            releaseFTPClient(ftp);
	        }
	    }
	}

	/**
	 * .vat and .mj2 are always reported. .jpg and .meta are reported only if the existence check
	 * succeeded.
	 */
	private void handleCorruptedVideo(List<String> corrupted, FTPClient ftp, int uid) {
		boolean jpgExists = false;
		boolean metaExists = false;
		try {
			jpgExists = ftp.exists(uid + ".jpg");
			metaExists = ftp.exists(uid + ".meta");
		} catch (Exception e) {}
		// Locked because several video loader threads share this list.
		synchronized (corrupted) {
			corrupted.add(uid + ".vat");
			corrupted.add(uid + ".mj2");
			if (jpgExists) {
				corrupted.add(uid + ".jpg");
			}
			if (metaExists) {
				corrupted.add(uid + ".meta");
			}
		}
	}
    
	/**
	 * Send a file through FTP
	 * @param sourceFullPath the full path of the file to get on the source system (local PC or other card)
	 * @param destFullPath the full path the file will have on the target system (local PC or other card)
	 * @param stream
	 * @param ftp
	 * @param pm progress monitor
	 * @throws FTPException
	 * @throws IOException
	 */
	public void putFile(String sourceFullPath, String destFullPath, InputStream stream, FTPClient ftp, FTPProgressMonitor pm) throws FTPException, IOException {
		ftpMgr.putFile(sourceFullPath, destFullPath, stream, ftp, pm);
	}
	
    /**
     * Send a file through FTP
     * @param sourceFullPath the full path of the file to get on the source system (local PC or other card)
     * @param destFullPath the full path the file will have on the target system (local PC or other card)
     * @param stream
     * @param ftp
     * @throws FTPException
     * @throws IOException
     */
	public void putFile(String sourceFullPath, String destFullPath, InputStream stream, FTPClient ftp) throws FTPException, IOException {
		ftpMgr.putFile(sourceFullPath, destFullPath, stream, ftp);
	}

	/**
	 * Retrieve a file through FTP
	 * @param sourceFullPath the full path of the file to get on the source system (local PC or other card)
	 * @param directory the destination directory
	 * @param stream
     * @throws FTPException
     * @throws IOException
	 */
	public void getFile(String sourceFullPath, String directory, OutputStream stream, FTPClient ftp) throws IOException, FTPException {
		ftpMgr.getFile(sourceFullPath, directory, stream, ftp);
	}

	/**
	 * Retrieve a file through FTP
	 * @param sourceFullPath the full path of the file to get on the source system (local PC or other card)
	 * @param directory the destination directory
	 * @param stream
	 * @param pm progress monitor
     * @throws FTPException
     * @throws IOException
	 */
	public void getFile(String sourceFullPath, String directory, OutputStream stream, FTPClient ftp, FTPProgressMonitor pm) throws IOException, FTPException {
		ftpMgr.getFile(sourceFullPath, directory, stream, ftp, pm);
	}
	
}
