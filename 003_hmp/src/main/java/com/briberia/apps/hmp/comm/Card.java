/*
 * Models one card reached at a single address through two channels: an FTP manager for file
 * transfer and a DensiteManager for control commands and status reports. Status reports arrive as
 * property change events from the command manager, are stored in fields here and rebroadcast under
 * the same property names through pcs; playback-state reports also wake threads blocked in the
 * *AndWait commands. The load methods list files on the card, pair or filter them by numeric uid,
 * and parse descriptor files as Java Properties into Clip, ClipList, VideoEssence or AudioEssence
 * objects, splitting lists above a threshold across worker threads. Files that cannot be paired or
 * parsed are appended to a caller-supplied corrupted list, and the delete methods remove files
 * through a write client.
 */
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
import com.briberia.apps.hmp.data.PlaybackStatus;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.Color;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Until loadCardInfo succeeds, the slot stays -1, diskSize stays 0 and the name stays
 * "<unassigned>", because the constructor only seeds placeholders; status fields fill in as the
 * command manager fires events.
 */
public class Card {

    private static final Logger log = Logger.getLogger(Card.class);
    
    /**
     * Each NB_* value is both the size above which a bulk load switches to worker threads and the
     * number of workers then started; lists at or below it load one by one on the caller's single
     * FTP client. Thumbnails compare the raw .jpg listing length rather than the parsed uid count.
     */
    private static final int NB_CLIP_LOADING_THREAD = 4;
    private static final int NB_VIDEO_LOADING_THREAD = 4;
    private static final int NB_AUDIO_LOADING_THREAD = 4;
    private static final int NB_CLIPLIST_LOADING_THREAD = 4;
    private static final int NB_THUMBNAIL_LOADING_THREAD = 6;
    
    /**
     * Milliseconds, passed to Object.wait, bounding how long each *AndWait method blocks for the
     * card's confirming report; when it expires the method returns with no signal that the state
     * was not reached.
     */
    private static int WAIT_TIME = 2000;

    /**
     * These names are used in both directions: the managers fire events under them, the listeners
     * below dispatch on them, and each setter refires under the same name on pcs, so a listener on
     * this card registers for the same strings the managers use.
     */
    public static final String PROP_DISK_USAGE = "DiskUsage";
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

    // Card fields.
    private String name = "<unassigned>";
    private String address;
    private String frameAddress;
    /**
     * Stays 0 until card.nfo is parsed; getPercentFreeSpace divides by it.
     */
    private long diskSize;         // in bytes
    private boolean allowEditing = true;
    private boolean allowAudioEditing = false;

    // Property change support.
    public PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    private FTPManager ftpMgr;
    private DensiteManager densiteMgr;
    private PropertyChangeListener densitePcl;
    private PropertyChangeListener ftpPcl;
    
    /**
     * Replaced, never mutated, by each disk usage report; the constructor seeds a placeholder so
     * getDiskUsage and getPercentFreeSpace never see null before the first report.
     */
    private DiskUsage currentDiskUsage;

    // Last file marker received from the card.
    private ClipFileMarker currentClipFileMarker;

    /**
     * Seeded from the command manager in the constructor so getVDCPConnectionStatus has an object
     * to query before the first status event.
     */
    private DensiteStatus vdcpConnectionStatus;
    
    /**
     * -1 means no mode has been reported yet; any later value is exactly what the card sent.
     */
    private int cardMode = -1;
    /**
     * lowMem and outOfMem hold the raw integer values of the low and no disk space alarms as
     * reported.
     */
    private int lowMem = 0;
    private int outOfMem = 0;

    /**
     * Null until the first extended playback report arrives.
     */
    private PlaybackStatus playbackPositionStatus;
    /**
     * Starts at -1; the switch in setPlaybackStatus treats 0 as stopped, 1 as paused and 3 as
     * cued, and any value above 0 counts as in playback for isInPlayback and getFTPClient.
     */
    private int playbackStatus = -1;
    
    /**
     * Only ever written from crop completion reports; getCropDone returns the last code received,
     * or 0 if none.
     */
    private int cropDoneErrCode;
    private int cropProgress;
    private int postRecordProgress;
    
    /**
     * Replaced wholesale by each option report; starts from a CardOption built from a zero byte.
     */
    private CardOption cardOption = null;
    
    private String recordNameTag = "";

    private int playbackError = -1;

    private String ftpConnectionStatus = "";
    
    /**
     * One lock per awaited outcome: a *AndWait method holds its lock while sending the command and
     * waiting, and the matching setter notifies that lock, so a waiter wakes only for its own kind
     * of report.
     */
    private Object stopMonitor = new Object();
    private Object cueMonitor = new Object();
    private Object pauseMonitor = new Object();
    private Object fileMarkerMonitor = new Object();

    /**
     * Both managers are built for the same address first, then placeholders (slot -1, zero option
     * byte, current connection status, placeholder disk usage) are set so getters return usable
     * values early; listeners are attached last, after every field they write exists.
     */
    public Card(String address) {
        ftpMgr = new FTPManager(address);
        densiteMgr = new DensiteManager(address);
        this.address = address;
        cardOption = new CardOption((byte)0);
        densiteMgr.setSlot(-1);
        vdcpConnectionStatus = densiteMgr.getDensiteStatus();
        currentDiskUsage = new DiskUsage(1, 0, 0, 0);
        
        initializeListeners();
    }

    /**
     * Builds the two adapters that translate manager events into calls on this card's private
     * setters; events whose names match no branch are ignored.
     */
    private void initializeListeners() {
        ftpPcl = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                final String propname = evt.getPropertyName();
                if (PROP_FTP_STATUS.equals(propname)) {
                    // toString requires the event to carry a non-null value; a null would throw
                    // inside the listener.
                    setFtpConnectionStatus(evt.getNewValue().toString());
                }
            }
        };
        
        densitePcl = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                final String propname = evt.getPropertyName();

                if (PROP_PLAYBACK_STATUS_EXTENDED.equals(propname)) {
                    // Each branch casts the event's new value to the type its setter takes; the
                    // Integer branches unbox, so an event carrying null or another type throws
                    // inside the listener and that report is lost.
                    setPlaybackStatusExtended((PlaybackStatus)evt.getNewValue());
                } 
                else if (PROP_PLAYBACK_STATUS.equals(propname)) {
                    setPlaybackStatus((Integer)evt.getNewValue());
                }
                else if (PROP_FILE_MARKER.equals(propname)) {
                    ClipFileMarker fileMarker = (ClipFileMarker)evt.getNewValue();
                    setClipFileMarker(fileMarker);
                } 
                else if (PROP_VDCP_STATUS.equals(propname)) {
                    setVdcpConnectionStatus((DensiteStatus)evt.getNewValue());
                }
                else if ((PROP_CARD_MODE.equals(propname))) {
                    setCardMode((Integer)evt.getNewValue());
                }
                else if (PROP_LOW_DISK_SPACE.equals(propname)) {
                    setLowDiskSpaceAlarm((Integer)evt.getNewValue());
                }
                else if (PROP_NO_DISK_SPACE.equals(propname)) {
                    setNoDiskSpaceAlarm((Integer)evt.getNewValue());
                }
                else if (PROP_CROP_DONE.equals(propname)) {
                    setCropDone((Integer)evt.getNewValue());
                }
                else if (PROP_CROP_PROGRESS.equals(propname)) {
                    setCropProgress((Integer)evt.getNewValue());
                }
                else if (PROP_POST_RECORD_PROGRESS.equals(propname)) {
                    setPostRecordProgress((Integer)evt.getNewValue());
                }
                else if (PROP_RECORD_NAME_TAG.equals(propname)) {
                    setRecordNameTag(evt.getNewValue().toString());
                } else if (PROP_PLAYBACK_ERROR.equals(propname)) {
                    setPlaybackError((Integer)evt.getNewValue());
                }
                else if (PROP_DISK_USAGE.equals(propname)) {
                    DiskUsage diskUsage = (DiskUsage)evt.getNewValue();
                    setDiskUsage(diskUsage);
                }
                else if (PROP_CARD_OPTION.equals(propname)) {
                    setCardOption((CardOption)evt.getNewValue());
                }
            }
        };
        
        // From this point the managers may call these listeners on whichever thread fires their
        // events, and that is the thread on which the setters and the monitor notifications run.
        densiteMgr.addPropertyChangeListener(densitePcl);
        ftpMgr.addPropertyChangeListener(ftpPcl);
    }

    /**
     * Whether a repeated report is delivered depends on DiskUsage.equals, because
     * PropertyChangeSupport drops events whose old and new values are non-null and equal.
     */
    private void setDiskUsage(DiskUsage usage) {
        DiskUsage oldval = currentDiskUsage;
        currentDiskUsage = usage;
        pcs.firePropertyChange(PROP_DISK_USAGE, oldval, currentDiskUsage);        
    }

    public DiskUsage getDiskUsage() {
        return currentDiskUsage;
    }

    /**
     * Fires with a null old value so every marker report is delivered, even one equal to the last;
     * the field is written before notifyAll so the thread woken in
     * commandGetFileMarkersForClipAndWait reads the new marker.
     */
    private void setClipFileMarker(ClipFileMarker clipFileMarker) {
        currentClipFileMarker = clipFileMarker;
        pcs.firePropertyChange(PROP_FILE_MARKER, null, currentClipFileMarker);
        synchronized(fileMarkerMonitor) {
        	fileMarkerMonitor.notifyAll();
        }
    }

    public ClipFileMarker getClipFileMarker() {
        return currentClipFileMarker;
    }

  private void setVdcpConnectionStatus(DensiteStatus newval) {
      DensiteStatus oldval = vdcpConnectionStatus;
      vdcpConnectionStatus = newval;
      pcs.firePropertyChange(PROP_VDCP_STATUS, oldval, vdcpConnectionStatus);
  }

  /**
   * Delegates to the stored status object, which is replaced by each connection status event.
   */
  public String getVDCPConnectionStatus() {
      return vdcpConnectionStatus.getConnectionStatus();
  }

  /**
   * For this and the other int setters, an unchanged value produces no event, since
   * PropertyChangeSupport drops events whose old and new values are equal; e.g. two mode reports
   * of 2 in a row fire only once.
   */
  private void setCardMode(int newval) {
    int oldval = cardMode;
    cardMode = newval;
    pcs.firePropertyChange(PROP_CARD_MODE, oldval, cardMode);
  }

  public int getCardMode() {
    return cardMode;
  }

  private void setLowDiskSpaceAlarm(int newval) {
    int oldval = lowMem;
    lowMem = newval;
    pcs.firePropertyChange(PROP_LOW_DISK_SPACE, oldval, lowMem);
  }

  public int getLowDiskSpaceAlarm() {
      return lowMem;
  }

  private void setNoDiskSpaceAlarm(int newval) {
    int oldval = outOfMem;
    outOfMem = newval;
    pcs.firePropertyChange(PROP_NO_DISK_SPACE, oldval, outOfMem);
  }

  public int getNoDiskSpaceAlarm() {
      return outOfMem;
  }

  /**
   * Looks up the reported current clip in DataManager and, when found, copies its field rate into
   * the status object as its frame rate before rebroadcasting, mutating the event's own object; an
   * unknown uid leaves the rate as the card reported it. A null status would throw at the uid
   * lookup.
   */
  private void setPlaybackStatusExtended(PlaybackStatus newval) {
    PlaybackStatus oldval = playbackPositionStatus;
    playbackPositionStatus = newval;

    Clip clip = DataManager.getInstance().getClip(playbackPositionStatus.getCurrClipUid());
    if (clip != null) {
        playbackPositionStatus.setFrameRate(clip.getFieldRate());
    }

    pcs.firePropertyChange(PROP_PLAYBACK_STATUS_EXTENDED, oldval, playbackPositionStatus);
  }

  public PlaybackStatus getPlaybackStatusExtended() {
    return playbackPositionStatus;
  }

  /**
   * Stores and rebroadcasts the plain playback state, then wakes the waiters for that state.
   */
  private void setPlaybackStatus(int newval) {
    int oldval = playbackStatus;
    playbackStatus = newval;
    pcs.firePropertyChange(PROP_PLAYBACK_STATUS, oldval, playbackStatus);
    
    // Wake up threads waiting for the card to reach the new state.
    switch (playbackStatus) {
    case 0: // stopped
    	synchronized(stopMonitor) {
    		stopMonitor.notifyAll();
    	}
    	break;
    case 1: // paused
    	synchronized(pauseMonitor) {
    		pauseMonitor.notifyAll();
    	}
    	break;
    case 3: // cued
    	synchronized(cueMonitor) {
    		cueMonitor.notifyAll();
    	}
    	break;
    }

  }

  public int getPlaybackStatus() {
    return playbackStatus;
  }

  /**
   * Fires with a fixed old value of -1 so each completion is delivered, including a repeat of the
   * previous error code; only a reported -1 is dropped as unchanged.
   */
  private void setCropDone(int newval) {
      cropDoneErrCode = newval;
      pcs.firePropertyChange(PROP_CROP_DONE, -1, cropDoneErrCode);
  }

  public int getCropDone() {
      return cropDoneErrCode;
  }

  /**
   * Progress setters keep the previous value as old, so identical consecutive progress reports
   * fire only once.
   */
  private void setCropProgress(int newval) {
      int oldval = cropProgress;
      cropProgress = newval;
      pcs.firePropertyChange(PROP_CROP_PROGRESS, oldval, cropProgress);
  }

  public int getCropProgress() {
      return cropProgress;
  }

  private void setPostRecordProgress(int newval) {
      int oldval = postRecordProgress;
      postRecordProgress = newval;
      pcs.firePropertyChange(PROP_POST_RECORD_PROGRESS, oldval, postRecordProgress);
  }

  public int getPostRecordProgress() {
      return postRecordProgress;
  }

  /**
   * Delivery of repeated options depends on CardOption.equals, for the same reason as disk usage.
   */
  private void setCardOption(CardOption newval) {
      CardOption oldval = cardOption;
      cardOption = newval;
      pcs.firePropertyChange(PROP_CARD_OPTION, oldval, cardOption);
  }

  public CardOption getCardOption() {
      return cardOption;
  }

  private void setRecordNameTag(String newval) {
    String oldval = recordNameTag;
    recordNameTag = newval;
    pcs.firePropertyChange(PROP_RECORD_NAME_TAG, oldval, recordNameTag);
  }

  public String getRecordNameTag() {
    return recordNameTag;
  }

  private void setPlaybackError(int newval) {
      int oldval = playbackError;
      playbackError = newval;
      pcs.firePropertyChange(PROP_PLAYBACK_ERROR, oldval, playbackError);
  }

  public int getPlaybackError() {
    return playbackError;
  }

  private void setFtpConnectionStatus(String newval) {
      String oldval = ftpConnectionStatus;
      ftpConnectionStatus = newval;
      pcs.firePropertyChange(PROP_FTP_STATUS, oldval, ftpConnectionStatus);
  }

  public String getFtpConnectionStatus() {
      return ftpConnectionStatus;
  }

  // type 0 is a read client, type 1 a write client
  public FTPClient getFTPClient(int type) throws FTPException, IOException {
      // Write clients are refused whenever the last reported state is above 0; e.g. state 1
      // throws, while -1 (never reported) and 0 (stopped) pass through. Read clients are never
      // refused here.
      if (type == 1 && playbackStatus > 0) {
          throw new IOException("FTP connection is not allowed in playback mode or record mode");
      }
      return ftpMgr.getFTPClient(type);
  }

  /**
   * Hands the client back to the FTP manager; every method here that obtains a client releases it
   * in a finally block.
   */
  public void releaseFTPClient(FTPClient ftp) {
      ftpMgr.releaseFTPClient(ftp);
  }

  public void releaseAllFTPClients(int type) {
      ftpMgr.releaseAllFTPClients(type);
  }

  public int getFTPConnectionCount() {
      return ftpMgr.getFTPConnectionCount();
  }

  /**
   * Both connection accessors below delegate to the managers and may differ from the event-driven
   * ftpConnectionStatus and vdcpConnectionStatus fields held here.
   */
  public Color getVDCPConnected() {
      return densiteMgr.getVDCPConnected();
  }

  public String getFTPConnectionStatus() {
      return ftpMgr.getFTPConnectionStatus();
  }

  /**
   * Accessor: get card name.
   *
   * @return card name
   */
  public String getName() {
    return name;
  }

  /**
   * Mutator: set card name.
   *
   * @param newName
   *            new card name
   */
  public void setName(String newName) {
    String oldName = name;
    name = newName;
    // Fires under the literal "hostname", not a PROP_ constant, so listeners must register for
    // that name to see renames.
    pcs.firePropertyChange("hostname", oldName, newName);
  }

  /**
   * Mutator: set card disk size.
   *
   * @param newDiskSize
   *            the disk size in bytes
   */
  public void setDiskSize(long newDiskSize) {
    // Boxed longs let PropertyChangeSupport compare the values; setting the same size again
    // produces no event.
    Long oldval = new Long(diskSize);
    diskSize = newDiskSize;
    pcs.firePropertyChange("diskSize", oldval, new Long(newDiskSize));
  }

  /**
   * Accessor: get card address.
   *
   * @return card address
   */
  public String getAddress() {
    return address;
  }

  /**
   * Accessor: get card frame address.
   *
   * @return card frame address
   */
  public String getFrameAddress() {
    return frameAddress;
  }

  /**
   * Accessor: Get percent free space.
   *
   * @return card percent free disk space
   */
  public int getPercentFreeSpace() {
    // Free space divided by diskSize, times 100, truncated and clamped to 0..100; e.g. 250000 free
    // of 1000000 gives 25. While diskSize is still 0, a positive free space divides to infinity,
    // casts to Integer.MAX_VALUE and clamps to 100, and zero free space gives NaN, which casts to
    // 0.
    return Math.max(0, Math.min(100, (int)(100.0 * (currentDiskUsage.getFreeSpace() / (double)diskSize))));
  }

  /**
   * Accessor: Get total disk size.
   *
   * @return disk size
   */
  public long getDiskSize() {
    return diskSize;
  }

  public void addPropertyChangeListener(final String property, final PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(property, listener);
  }

  public void removePropertyChangeListener(final String property, final PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(property, listener);
  }

  public void addPropertyChangeListener(final PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(final PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(listener);
  }

  /**
   * The editing flags are synchronized on the card itself so a change made on one thread is
   * visible to readers on another.
   */
  public synchronized void setAllowEditing(boolean allow) {
    allowEditing = allow;
  }

  public synchronized void setAllowAudioEditing(boolean allow) {
      allowAudioEditing = allow;
  }

  public synchronized boolean isEditingAllowed() {
    return allowEditing;
  }

  public synchronized boolean isAudioEditingAllowed() {
      return allowAudioEditing;
  }

  /**
   * Reads the cached state; false before any report (-1) and when stopped (0).
   */
  public boolean isInPlayback() {
      return (playbackStatus > 0);
  }

  /**
   * Loads card information (SLOT, MEDIA_PART_SIZE and NAME)
   */
  public void loadCardInfo() {
    // Fetches card.nfo with a read client and applies SLOT, MEDIA_PART_SIZE and NAME in that
    // order; any failure is only logged, and steps already done stay applied, e.g. a valid SLOT
    // with a missing MEDIA_PART_SIZE sets the slot but leaves disk size and name unchanged.
    FTPClient ftp = null;
    byte data[];

    try { 
        ftp = ftpMgr.getFTPClient(0);
        ftp.setProgressMonitor(ftpMgr.recvProgress);
        data = ftp.get("card.nfo");
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(data));
        // A missing SLOT hands null to parseInt, which throws NumberFormatException; the catch
        // below logs it.
        densiteMgr.setSlot(Integer.parseInt(props.getProperty("SLOT")));
        // Scaled by 1024 before being stored as the byte count, e.g. 500 becomes 512000.
        setDiskSize(Long.parseLong(props.getProperty("MEDIA_PART_SIZE")) * 1024);
        // NAME is optional; without it the card is named "<unknown>".
        setName(props.getProperty("NAME", "<unknown>"));
    }
    catch (Exception e) {
        log.error("loadCardInfo - Error loading card information", e);
    }
    finally {
        if (ftp != null) {
            releaseFTPClient(ftp);
        }
    }
  }

  /**
   * Loads card information (SLOT, MEDIA_PART_SIZE and NAME) from given ftp client, if it's null then a new FTPClient is
   * used.
   * @param reuse the FTP client to use, if null then a new ftpClient is used
   */
  public void loadCardInfo(FTPClient reuse) {

      FTPClient client = null;
      byte data[];
      // Records whether this method obtained the client, so only a client it allocated is released
      // and a caller's client stays open and owned by the caller.
      boolean alloc = false;
      log.info("loadCardInfo");
	// Brackets the load with two events whose differing string values always pass
	// PropertyChangeSupport's equality check; the closing event uses a different property name and
	// fires after the finally block, even when loading failed.
	pcs.firePropertyChange("loadingCardInfo", "false", "true");

      try { 
	      client = reuse;

	      if (client == null) {
		  client = ftpMgr.getFTPClient(0);
		  alloc = true;
	      }

	      // The receive progress monitor is installed on a reused client too, replacing any
	      // monitor the caller had set.
	      client.setProgressMonitor(ftpMgr.recvProgress);
	      data = client.get("card.nfo");

	      Properties props = new Properties();
	      props.load(new ByteArrayInputStream(data));

	      densiteMgr.setSlot(Integer.parseInt(props.getProperty("SLOT")));
	      setDiskSize(Long.parseLong(props.getProperty("MEDIA_PART_SIZE")) * 1024);
	      setName(props.getProperty("NAME", "<unknown>"));
      }
      catch (IOException ioe) {
          log.error("loadCardInfo", ioe);
      }
      catch (FTPException fe) {
          log.error("loadCardInfo", fe);
      }
      catch (Exception e) {
          log.error("loadCardInfo", e);
      }
      finally {
          if (alloc) {
              releaseFTPClient(client);
          }
      }
    	pcs.firePropertyChange("loadCardInfo", "false", "true");
  }

  /**
   * This method validates files belonging to a certain extension(fileExt). 
   * A valid file has an equivalent file ending with fileAltExt (same id).
   * All other files are invalid and are added to corrupted list.
   * If a file is a valid file but its content is corrupted this code does not do that kind of check. 
   * Calling method must directly handle that exception.
   * 
   * @param fileList
   * @param fileExt
   * @param fileAltExt
   * @param corrupted
   * @return uids having both files, null if fileList is null
   */
	private List<Integer> validateExtensionFiles(String[] fileList, String fileExt, String fileAltExt, List<String> corrupted) {
    	// Names are matched against the main extension first, then the alternate one; the text
    	// before the extension must parse as an int uid or the file is marked corrupted. Results
    	// are appended to the caller's list, which is never cleared here.
    	if (fileList == null) {
    		return null;
    	}
    	
    	List<Integer> validFiles = new ArrayList<Integer>();
    	// Keyed by uid, so two names parsing to the same uid, e.g. "7.vat" and "07.vat", keep only
    	// the later name; the earlier one is neither valid nor reported.
    	HashMap<Integer,String> mainFiles = new HashMap<Integer,String>();
    	HashMap<Integer,String> authFiles = new HashMap<Integer,String>();
    	List<String> unknownFiles = new ArrayList<String>();
    	
    	int mainFileLen = fileExt.length();
    	int authFileLen = fileAltExt.length();
    	
    	// sort main & alternate files
    	for (String fileName : fileList) {
    		if (fileName.endsWith(fileExt)) {
    			String uidStr = fileName.substring(0, fileName.length() - mainFileLen);
    			try {
    				mainFiles.put(Integer.parseInt(uidStr), fileName);
    			} catch (NumberFormatException nfe) {
    				log.warn("validateExtensionFiles - Found an invalid file : " + uidStr + ", setting as corrupted");
    				corrupted.add(fileName);
    			}
    		} else if (fileName.endsWith(fileAltExt)) {
    			String uidStr = fileName.substring(0, fileName.length() - authFileLen);
    			try {
    				authFiles.put(Integer.parseInt(uidStr), fileName);
    			} catch (NumberFormatException nfe) {
    				log.warn("validateExtensionFiles - Found an invalid file : " + uidStr + ", setting as corrupted");
    				corrupted.add(fileName);
    			}
    		} else {
    			// A file with neither extension is kept aside only when its text before the first
    			// dot is an int; it may belong to a uid checked below. A name with no dot at all
    			// is corrupted outright.
    			int index = fileName.indexOf('.');
    			if (index < 0) {
    				corrupted.add(fileName);
    			} else {
    				String uidStr = fileName.substring(0, index);
    				try {
    					Integer.parseInt(uidStr);
    					// This file might be part of a pair of main / alternate files
    					unknownFiles.add(fileName);
    				} catch (NumberFormatException nfe) {
    					log.warn("validateExtensionFiles - Found an invalid file : " + uidStr + ", setting as corrupted");
    					corrupted.add(fileName);
    				}
    			}
    		}
    	}

    	// retain intersection 
    	for (Integer uid : mainFiles.keySet()) {
    		if (authFiles.get(uid) != null) {
    			validFiles.add(uid);
    		}
    	}
    	// remove from main and auth list
    	for (Integer uid : validFiles) {
    		mainFiles.remove(uid);
    		authFiles.remove(uid);
    	}
    	
    	// Companion files whose uid has only one of the two extensions are corrupted along with
    	// it; companions of a paired uid, or of a uid with neither extension, are not reported.
    	List<String> unknownOrCorruptedFiles = new ArrayList<String>();
    	// find same index in unknownFiles list
    	for (Integer uid : mainFiles.keySet()) {
    		for (String filename : unknownFiles) {
    			String startnum = filename.substring(0, filename.indexOf('.'));
    			try {
    				// is this a known uid?
    				if (Integer.parseInt(startnum) == uid) {
    					// linked to an unpaired main file
    					corrupted.add(filename);
    					unknownOrCorruptedFiles.add(filename);
    				}
    			} catch (NumberFormatException nfe) {
    				// cannot happen, the prefix was already validated above
				}
    		}
    		// remove all unknown files which had a known main file
    		for (String filename : unknownOrCorruptedFiles) {
    			unknownFiles.remove(filename);
    		}
    		unknownOrCorruptedFiles.clear();
		}
    	for (Integer uid : authFiles.keySet()) {
    		for (String filename : unknownFiles) {
    			String startnum = filename.substring(0, filename.indexOf('.'));
    			try {
    				// is this a known uid?
    				if (Integer.parseInt(startnum) == uid) {
    					// linked to an unpaired alternate file
    					corrupted.add(filename);
    					unknownOrCorruptedFiles.add(filename);
    				}
    			} catch (NumberFormatException nfe) {
    				// cannot happen, the prefix was already validated above
				}
    		}
    		// remove all unknown files
    		for (String filename : unknownOrCorruptedFiles) {
    			unknownFiles.remove(filename);
    		}
    		unknownOrCorruptedFiles.clear();
		}

    	// add all remaining unmapped files to corrupted list
		corrupted.addAll(mainFiles.values());
		corrupted.addAll(authFiles.values());
    	
    	return validFiles;
    }
    
    /**
     * Lists *.jpg in the video folder, takes each name minus its last four characters as a uid and
     * silently skips names that do not parse, then fetches each image through ImageCache by an ftp
     * URL built from the manager's credentials and address. Failures are logged and whatever
     * loaded before them is returned.
     */
    public Map<Integer, ImageCache.SmartImage> loadAllThumbnails() {
    
        long beginTime = 0;
        long endTime = 0;

        Map<Integer, ImageCache.SmartImage> result = new HashMap<Integer, ImageCache.SmartImage>();

        if (log.isDebugEnabled()) {
            log.debug("getAllThumbnails - BEGIN");
            beginTime = System.currentTimeMillis();
        }

        FTPClient client = null;

        try {
            client = getFTPClient(0);
            client.setProgressMonitor(ftpMgr.recvProgress);
            client.chdir("video");
            
            // get thumbnail files and infer uid list
            String[] fileList = client.dir("*.jpg");
            List<Integer> uidList = new ArrayList<Integer>();
            
            for (String fileName : fileList) {
            	String uidString = fileName.substring(0, fileName.length() - 4);
            	try {
            		uidList.add(Integer.valueOf(Integer.parseInt(uidString)));
            	} catch (NumberFormatException nfe) {
            		// ignore file
				}
            }

            // The threaded path is chosen on the raw listing length, so skipped names still count;
            // with fewer uids than threads the earlier workers get empty chunks and the last one
            // takes them all, e.g. 5 uids over 6 workers.
            if (fileList.length > NB_THUMBNAIL_LOADING_THREAD) {
            	result.putAll(startThreadedThumbnailLoad(uidList));
            } else {
                ImageCache.SmartImage imageIcon;
            	// Load thumbnails in the same thread
                for (Integer uid : uidList) {
                    // The image comes through its own URL connection; client only serves to list
                    // the folder.
                    imageIcon = ImageCache.getImage(new URL("ftp://" + FTPManager.USERNAME + ':' + FTPManager.PASSWORD + '@' + ftpMgr.getAddress() + "/video/" + uid + ".jpg"));
                    result.put(uid, imageIcon);
                }
            }
        } catch(Exception e) {
            log.error("getAllThumbnails - Exception while loading AudioEssences", e);
        } finally {
            if (client != null) {
                releaseFTPClient(client);
            }
        }
        
        if (log.isDebugEnabled()) {
            endTime = System.currentTimeMillis();
            log.debug("getAllThumbnails - END, completed in " + (endTime - beginTime) + " ms");
        }

        return result;
    }

    /**
     * Pairs .vat descriptors with .mj2 media in the video folder through validateExtensionFiles,
     * then parses each pair's .vat; unpaired or unparseable files go into corrupted. A connection
     * or listing failure is logged and an empty or partial list returned.
     */
    public List<VideoEssence> loadAllVideoEssences(List<String> corrupted) {

        long beginTime = 0;
        long endTime = 0;

        List<VideoEssence> result = new ArrayList<VideoEssence>();

        if (log.isDebugEnabled()) {
            log.debug("getAllVideoEssences - BEGIN");
            beginTime = System.currentTimeMillis();
        }

        FTPClient client = null;

        try {
            client = getFTPClient(0);
            client.setProgressMonitor(ftpMgr.recvProgress);
            client.chdir("video");
            
            String[] fileList = client.dir();
            List<Integer> uidList = validateExtensionFiles(fileList, ".vat", ".mj2", corrupted);
            
            // More than four pairs go to worker threads, each with its own client; otherwise the
            // client already positioned in the video folder loads them one at a time.
            if (uidList.size() > NB_VIDEO_LOADING_THREAD) {
            	result.addAll(startThreadedVideoLoad(uidList, corrupted));
            } else {
            	// Load VideoEssences in the same thread
                for (Integer uid : uidList) {
                    try {
                    	VideoEssence ve = loadVideoEssence(client, uid);
                    	result.add(ve);
                    }
                    catch (FTPException fe) {
                    	log.error("getAllVideoEssences - Unable to load essence for id " + uid, fe);
                    } catch (IOException ioe) {
                    	log.error("getAllVideoEssences - Unable to load essence for id " + uid, ioe);
                    } catch (Exception e) {
                        // The pair is reported together with any same-uid .jpg and .meta found in
                        // the listing, since they belong to an essence that could not be built.
                        corrupted.add(uid + ".vat");
                        corrupted.add(uid + ".mj2");
                        boolean jpegFound = false;
                        boolean metaFound = false;
                        // Any jpeg file or meta file will be corrupted now as well.
                        for (String file : fileList) {
                            int tmpIndex = file.indexOf('.');
                            Integer tmpuid = Integer.valueOf(Integer.parseInt(file.substring(0, tmpIndex)));
                            if (tmpuid.equals(uid)) {
                                if (file.endsWith(".jpg")) {
                                    jpegFound = true;
                                }
                                if (file.endsWith(".meta")) {
                                    metaFound = true;
                                }
                                // Scanning stops once both companions have been seen.
                                if (metaFound && jpegFound) {
                                    // got both files already. No need to continue parsing dir content.
                                    break;
                                }
                            }
                        }
                        if (jpegFound) {
                            corrupted.add(uid + ".jpg");
                        }
                        if (metaFound) {
                            corrupted.add(uid + ".meta");
                        }

                        log.error("getAllVideoEssences - Corrupted .vat file for id " + uid, e);
                    } 
                }
            }
        }
        catch(Exception e) {
            log.error("getAllVideoEssences - Exception while loading VideoEssences", e);
        }
        finally {
            if (client != null) {
                releaseFTPClient(client);
            }
        }
        
        if (log.isDebugEnabled()) {
            endTime = System.currentTimeMillis();
            log.debug("getAllVideoEssences - END, completed in " + (endTime - beginTime) + " ms");
        }

        return result;
    }

    /**
     * Get individual video essence from the card. Method opens a new ftp connection.
     * 
     * @param uid
     * @return VideoEssence if loading goes well, otherwise null
     */
    public VideoEssence loadVideoEssence(int uid, List<String> corrupted) {
    	VideoEssence result = null;
	FTPClient ftp = null;
        try {
            ftp = getFTPClient(0);
            ftp.chdir("video");
            
            String mj2Name = uid + ".mj2";
            
            // check that the .mj2 file is present,
            // the content of the files is not checked here. 
            boolean validFlag = ftp.exists(mj2Name);
            // Missing media is raised as an exception so it goes through the same corrupted-file
            // handling as a parse error.
            if(!validFlag) {
            	throw new Exception("File " + mj2Name + " does not exist");
            }
            
            result = loadVideoEssence(ftp, uid);
            ImageCache.SmartImage smartImage = null;
            // Retrieve media thumbnail.
            validFlag = ftp.exists(uid + ".jpg");
            // A missing thumbnail only logs a warning; the essence is returned without one.
            if (validFlag) {
               smartImage = ImageCache.getImage(new URL("ftp://" + FTPManager.USERNAME + ':' + FTPManager.PASSWORD + '@' + ftpMgr.getAddress() + "/video/" + uid + ".jpg"));
            } else {
            	log.warn("getVideoEssence - Unable to retrieve thumbnail for video uid " + uid);
            }
            if(smartImage != null) {
            	result.setThumbnail(smartImage); 
            }
        }
        catch(Exception e) {
            log.error("getVideoEssence - Error retrieving video essence " + uid);
            if(corrupted != null && ftp != null) {
            	boolean hasVat = false;
            	boolean hasMj2 = false;
            	String vatName = uid + ".vat";
            	String mj2Name = uid + ".mj2";
            	try {
					hasVat = ftp.exists(vatName);
					hasMj2 = ftp.exists(mj2Name);
					// Returning here still runs the finally block that releases the client; result
					// holds the essence when the failure came after parsing, null otherwise.
					if(hasVat && hasMj2) {
						// files are ok...
						return result;
					}
					// one of them is missing: mark the existing files of this uid as corrupted
					String xName = uid + ".jpg";
					String yName = uid + ".meta";
					if(hasVat) {
						corrupted.add(vatName);
					}
					if(hasMj2) {
						corrupted.add(mj2Name);
					}
					if(ftp.exists(xName)) {
						corrupted.add(xName);
					}
					if(ftp.exists(yName)) {
						corrupted.add(yName);
					}
				} catch (Exception e1) {
					// Don't know how to handle file manage issues this. Just log it.
				    log.error("loadVideoEssence - Exception while listing corrupted files", e1);
				}
				
            	
            }
            
        }
        finally {
        	releaseFTPClient(ftp);
        }
        
        return result;
    }
    
    /**
     * Get individual video essence from the card. Method requires active ftp connection.
     * 
     * @param uid
     * @return Video Essence
     * @throws Exception
     */
    public VideoEssence loadVideoEssence(FTPClient ftp, int uid) throws Exception {
    	// The client must already be in the video folder, as every caller here arranges; uid.vat
    	// is parsed as Properties and the .mj2 size is read from the server. Exceptions propagate
    	// so callers can separate transfer errors from parse errors.
    	log.debug("getVideoEssence " + uid);
     
    	VideoEssence result = null;
        byte data[] = ftp.get(uid + ".vat");
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(data));
        result = new VideoEssence(props, uid);
        
        // Set the size of the MJ2 file on the card.
        result.setMJ2FileSize(ftp.size(uid + ".mj2"));

         return result;
    }

    /**
     * Get all the clip list definition from Card.
     *
     * @return list of cliplist definitions
     */
    public List<ClipList> loadAllClipLists(List<String> corrupted) {
        // Lists *.clist in the client's starting directory, with no chdir, and parses each as a
        // ClipList; the uid is the name minus its six-character suffix, e.g. "42.clist" gives 42,
        // and a name that does not parse is reported as corrupted.
        long beginTime = 0;
        long endTime = 0;

        List<ClipList> result = new ArrayList<ClipList>();

        if (log.isDebugEnabled()) {
            log.debug("getAllClipLists - BEGIN");
            beginTime = System.currentTimeMillis();
        }

        FTPClient client = null;

        try {
            // Get all the ClipLists available.
            client = getFTPClient(0);
            client.setProgressMonitor(ftpMgr.recvProgress);
            String[] fileList = client.dir("*.clist");

            List<Integer> uidList = new ArrayList<Integer>();

            // Build a list of all the clipLists
            for(String fileName : fileList) {
                try {
                    uidList.add(Integer.valueOf(fileName.substring(0, fileName.length() - 6)));
                }
                catch (NumberFormatException e) {
                    log.warn("getAllClipLists - Found invalid cliplist name : " + fileName + " setting as corrupted");
                    corrupted.add(fileName);
                }
            }

            // Same threshold rule as the other loaders; inline, only a non-transfer exception
            // marks the .clist corrupted, while FTP and IO errors just skip the uid.
            if (uidList.size() > NB_CLIPLIST_LOADING_THREAD) {
            	result.addAll(startThreadedClipListLoad(uidList, corrupted));
            } else {
            	// Load ClipLists in the same thread
	            for(Integer uid : uidList) {
	                try {
	                    result.add(loadClipList(client, uid));
	                }
	                catch (FTPException fe) {
	                    log.warn("getAllClipLists - Unable to load clip list file for id " + uid, fe);
	                } catch (IOException ioe) {
	                    log.warn("getAllClipLists - Unable to load clip list file for id " + uid, ioe);
	                } catch (Exception e) {
	                	String fileName = uid.toString() + ".clist";
	                    log.warn("getAllClipLists - Found corrupted clip list file : " + fileName + " setting as corrupted", e);
	                    corrupted.add(fileName);
	                } 
	            }
            }
        }
        catch(Exception e) {
            log.error("getAllClipLists - Exception while loading ClipLists", e);
        }
        finally {
            if (client != null) {
                releaseFTPClient(client);
            }
        }

        if (log.isDebugEnabled()) {
            endTime = System.currentTimeMillis();
            log.debug("getAllClipLists - END, completed in " + (endTime - beginTime) + " ms");
        }

        return result;
    }

    /**
     * Get individual clip list from the card. Method opens a new ftp connection.
     *
     * @param uid
     * @throws Exception
     */
    public ClipList loadClipList(int uid) throws Exception {
    	// Unlike the single essence loaders, this logs and rethrows so the caller sees the
    	// failure; the client is released either way.
    	ClipList result = null;
	FTPClient ftp = null;
        try {
            ftp = getFTPClient(0);
            result = loadClipList(ftp, uid);
        }
        catch(Exception e) {
            log.error("getClipList - Error retrieving ClipList " + uid);
	    throw e;
        }
        finally {
            if (ftp != null) {
            	releaseFTPClient(ftp);
            }
        }
        
        return result;
    }
    
    /**
     * Get individual clip list from the card. Method requires active ftp connection.
	 *
     * @param uid
     * @return ClipList
     * @throws Exception
     */
    public ClipList loadClipList(FTPClient ftp, int uid) throws IOException, FTPException {
        // Reads from the client's current directory; FTP, IO and ClipList construction exceptions
        // all propagate.
        ClipList result = null;
        byte data[] = ftp.get(uid + ".clist");
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(data));
        result = new ClipList(props, uid);
        return result;
    } 

    /**
     * Get all the clips on Card.
     *
     * @return list of clips
     */
    public List<Clip> loadAllClips(List<String> corrupted) {
        // Same flow as loadAllClipLists for *.clip files, stripping the five-character suffix,
        // e.g. "42.clip" gives 42.
        long beginTime = 0;
        long endTime = 0;

        List<Clip> result = new ArrayList<Clip>();

        if (log.isDebugEnabled()) {
            log.debug("getAllClips - BEGIN");
            beginTime = System.currentTimeMillis();
        }

        FTPClient client = null;

        try {
            // Get all the Clips available.
            client = getFTPClient(0);
            client.setProgressMonitor(ftpMgr.recvProgress);
            
            String[] fileList = client.dir("*.clip");
            List<Integer> uidList = new ArrayList<Integer>();

            // Build a list of all the clips
            for(String fileName : fileList) {
                try {
                    uidList.add(Integer.valueOf(fileName.substring(0, fileName.length() - 5)));
                }
                catch (NumberFormatException e) {
                    log.warn("getAllClips - Found invalid clip name : " + fileName + " setting as corrupted");
                    corrupted.add(fileName);
                }
            }

            if (uidList.size() > NB_CLIP_LOADING_THREAD) {
            	result.addAll(startThreadedClipLoad(uidList, corrupted));
            } else {
            	// Load Clips in the same thread
	            for(Integer uid : uidList) {
	                try {
	                    result.add(loadClip(client, uid));
	                }
	                catch (FTPException fe) {
	                    log.warn("getAllClips - Unable to load clip file for id " + uid, fe);
	                } catch (IOException ioe) {
	                    log.warn("getAllClips - Unable to load clip file for id " + uid, ioe);
	                } catch (Exception e) {
	                	String fileName = uid.toString() + ".clip";
	                    log.warn("getAllClips - Found corrupted clip file : " + fileName + " setting as corrupted", e);
	                    corrupted.add(fileName);
	                } 
	            }
            }
        }
        catch(Exception e) {
            log.error("getAllClips - Exception while loading Clips", e);
        }
        finally {
            if (client != null) {
                releaseFTPClient(client);
            }
        }
        
        if (log.isDebugEnabled()) {
            endTime = System.currentTimeMillis();
            log.debug("getAllClips - END, completed in " + (endTime - beginTime) + " ms");
        }

        return result;
    }

    /**
     * Get individual clip from the card. Method opens a new ftp connection.
     *
     * @param uid
     * @throws Exception
     */
    public Clip loadClip(int uid) throws Exception {
    	// Logs and rethrows like loadClipList(int), releasing its client in the finally block.
    	Clip result = null;
	FTPClient ftp = null;
        try {
            ftp = getFTPClient(0);
            result = loadClip(ftp, uid);
        }
        catch (Exception e) {
            log.error("loadClip - Exception loading clip " + uid, e);
            throw e;
        } finally {
            if (ftp != null) {
            	releaseFTPClient(ftp);
            }
        }
        return result;
    }

    /**
     * Get individual clip definition from the card. Method requires active ftp connection.
     *
     * @param uid
     * @return Clip 
     * @throws Exception
     */
    public Clip loadClip(FTPClient ftp, int uid) throws FTPException, IOException {
    	Clip result = null;
    	
        // Reads from the client's current directory; FTP, IO and Clip construction exceptions
        // propagate.
        byte data[] = ftp.get(uid + ".clip");
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(data));
        result = new Clip(props, uid);
        return result;
    }

    /**
     * Rename clist file with new uid name. 
     * 
     * @param oldUid
     * @param newUid
     * @throws IOException
     * @throws FTPException
     */
    public void renameClipList(int oldUid, int newUid) throws IOException, FTPException {
    	
    	// Equal uids return before any connection is made; otherwise a write client is used, so
    	// this throws IOException while the card is in playback.
    	if(oldUid == newUid) return;
    	
    	FTPClient ftpClient = null;
    	try {
        	ftpClient = getFTPClient(1);
        	String oldFile = oldUid + ".clist";
        	String newFile = newUid + ".clist";
        	ftpClient.rename(oldFile, newFile);
        	
        } finally {
        	releaseFTPClient(ftpClient);
        	
        }
        
    }

    /**
     * Delete the list of files which are passed in param
     *
     * @param folder name of the folder where files should be
     * @param fileNameList name of the files to be deleted
     * @return list of file names which could not be deleted.
     */
    public List<String> delete(String folder, List<String> fileNameList) {
    
        // Returns the names that failed; if the write client cannot be obtained or the folder
        // cannot be entered, the whole input list comes back as failed, e.g. while the card is in
        // playback.
        List<String> errors = new ArrayList<String>();
        FTPClient client = null;

        try {
            client = getFTPClient(1);

            if (folder != null) {
                client.chdir(folder);
            }
        }
        catch (Exception e) {
            log.error("delete - Unable to initialise ftp " + folder);
            if (client != null) {
                releaseFTPClient(client);
            }
            return fileNameList;
        }

        for (String s : fileNameList) {
            // Each file is tried on its own, and an absent file counts as deleted.
            if (!delete(s, client)) {
                errors.add(s);
            }
        }

        releaseFTPClient(client);

        return errors;
    }

    /** 
     * Function that tries to delete a file ONLY IF IT EXISTS.
     * 
     * @param fileName the name of the file.
     * @param client the ftp client to use.
     * @return false if the deletion of an existing file failed
     */
    public boolean delete(String fileName, FTPClient client) {
        // Starts true so a file that is not present counts as deleted; only an exception while
        // deleting a present file yields false.
        boolean result = true;
        if (ftpMgr.isFilePresent(fileName, client)) {
            try {
                client.delete(fileName);
            } 
            catch (Exception e) {
                result = false;
            }
        } 
        
        return result;
    }

    
	/**
     * Get all the Audio essences from the card
     * 
     * @param corrupted list of corrupted files (it's ok if it's empty)
     * @return list of audio essence
     */
    public List<AudioEssence> loadAllAudioEssences(List<String> corrupted) {
    
        // Pairs .aat descriptors with .wav audio in the audio folder and parses each .aat, with
        // the same threshold, threading and error split as the video loader; a corrupt descriptor
        // reports only the pair, with no companion scan.
        long beginTime = 0;
        long endTime = 0;

        List<AudioEssence> result = new ArrayList<AudioEssence>();

        if (log.isDebugEnabled()) {
            log.debug("getAllAudioEssences - BEGIN");
            beginTime = System.currentTimeMillis();
        }

        FTPClient client = null;

        try {
            // connection to the card
            client = getFTPClient(0);
            client.setProgressMonitor(ftpMgr.recvProgress);
           
            // Move to audio folder
            client.chdir("audio");

          	List<Integer> uidList = validateExtensionFiles(client.dir(), ".aat", ".wav", corrupted);
            
            if (uidList.size() > NB_AUDIO_LOADING_THREAD) {
            	List<AudioEssence> audioFiles = startThreadedAudioLoad(uidList, corrupted);
            	result.addAll(audioFiles);
            } else {
            	// Load Files in the same thread
            	AudioEssence ae;
            	Integer uid;
                for (Iterator<Integer> iter = uidList.iterator(); iter.hasNext();) {
                	uid = iter.next();
                    try {
                        ae = loadAudioEssence(client, uid);
                        result.add(ae);
                    }
                    catch (FTPException fe) {
                        log.error("loadAllAudioEssences - Unable to load essence for id " + uid, fe);
                    } catch (IOException ioe) {
                        log.error("loadAllAudioEssences - Unable to load essence for id " + uid, ioe);
                    } catch (Exception e) {
                            corrupted.add(uid+".aat");
                            corrupted.add(uid+".wav");
                            log.error("loadAllAudioEssences - Corrupted .aat file for id " + uid, e);
                    }
                }
            }
        } 
        
        catch (Exception e) {
            log.error("loadAllAudioEssences - Exception while loading AudioEssences", e);
        } 
        finally {
            if (client != null) {
                releaseFTPClient(client);
            }

        }

        if (log.isDebugEnabled()) {
            endTime = System.currentTimeMillis();
            log.debug("getAllAudioEssences - END, completed in " + (endTime - beginTime) + " ms");
        }

        return result;
    }
    
    
    /**
     * 
     * @param listToLoad
     * @param corrupted
     * @return
     */
    private List<ClipList> startThreadedClipListLoad(List<Integer> listToLoad, List<String> corrupted) {
    	
    	// Divide the list into chunks than can be worked on threads. 

    	int nbThread = NB_CLIPLIST_LOADING_THREAD;
		// Splits the uids into contiguous chunks of size/threads each, the last taking the
		// remainder; e.g. 10 uids over 4 workers gives 2, 2, 2 and 4.
		int nbToLoad = listToLoad.size();

		Thread[] threads = new Thread[nbThread];
		// Shared by all workers, which add to it under its own lock; the order follows completion,
		// not uid order.
		ArrayList<ClipList> result = new ArrayList<ClipList>();
		
		log.debug("startThreadedClipListLoad - complete list size " + nbToLoad);

		for (int i = 0; i < nbThread; i++) {
			
			List<Integer> tmpList = new ArrayList<Integer>();
			int beginIndex = (nbToLoad / nbThread) * i;
			int endIndex = (nbToLoad / nbThread) * (i + 1);
			
			if (i == nbThread - 1) {
				endIndex = nbToLoad;
			}
			
			tmpList.addAll(listToLoad.subList(beginIndex, endIndex));
			if(log.isDebugEnabled()) {
				log.debug("startThreadedClipListLoad - Thread" + i + " working list size:" + tmpList.size());
			}
			threads[i]= new ClipListLoadingThread(tmpList, result, corrupted, "ClipListLoadingThread-" + i);
			threads[i].start();
		}
		
		// Joins every worker before returning so the list is complete; an interrupted join is
		// logged and the loop moves on to the next thread.
		for (int i = 0; i < nbThread; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException ie) {
				log.error("startThreadedClipListLoad - Error in thread" + i, ie);
			}
		}
		
		return result;
    }
    
    
    /**
     * 
     * @param listToLoad
     * @param corrupted
     * @return
     */
    private List<Clip> startThreadedClipLoad(List<Integer> listToLoad, List<String> corrupted) {
    	
    	// Divide the list into chunks than can be worked on threads. 

    	int nbThread = NB_CLIP_LOADING_THREAD;
		// Same chunking as the clip list loader, e.g. 9 uids over 4 workers gives 2, 2, 2 and 3.
		int nbToLoad = listToLoad.size();

		Thread[] threads = new Thread[nbThread];
		// Filled by the workers under its own lock; the caller only reads it after every join.
		ArrayList<Clip> result = new ArrayList<Clip>();
		
		log.debug("startThreadedClipLoad - complete list size " + nbToLoad);

		for (int i = 0; i < nbThread; i++) {
			
			List<Integer> tmpList = new ArrayList<Integer>();
			int beginIndex = (nbToLoad / nbThread) * i;
			int endIndex = (nbToLoad / nbThread) * (i + 1);
			
			if (i == nbThread - 1) {
				endIndex = nbToLoad;
			}
			
			tmpList.addAll(listToLoad.subList(beginIndex, endIndex));
			if(log.isDebugEnabled()) {
				log.debug("startThreadedClipLoad - Thread" + i + " working list size:" + tmpList.size());
			}
			threads[i]= new ClipLoadingThread(tmpList, result, corrupted, "ClipLoadingThread-" + i);
			threads[i].start();
		}
		
		for (int i = 0; i < nbThread; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException ie) {
				log.error("startThreadedClipLoad - Error in thread" + i, ie);
			}
		}
		
		return result;
    }

    
    /**
     * 
     * @param listToLoad
     * @param corrupted
     * @return
     */
    private List<VideoEssence> startThreadedVideoLoad(List<Integer> listToLoad, List<String> corrupted) {
    	
    	// Divide the list into chunks than can be worked on threads. 

    	int nbThread = NB_VIDEO_LOADING_THREAD;
		// Same chunking over NB_VIDEO_LOADING_THREAD workers; corrupted is shared with them and
		// guarded by its own lock.
		int nbToLoad = listToLoad.size();

		Thread[] threads = new Thread[nbThread];
		ArrayList<VideoEssence> result = new ArrayList<VideoEssence>();
		
		log.debug("startThreadedVideoLoad - complete list size " + nbToLoad);

		for (int i = 0; i < nbThread; i++) {
			
			List<Integer> tmpList = new ArrayList<Integer>();
			int beginIndex = (nbToLoad / nbThread) * i;
			int endIndex = (nbToLoad / nbThread) * (i + 1);
			
			if (i == nbThread - 1) {
				endIndex = nbToLoad;
			}
			
			tmpList.addAll(listToLoad.subList(beginIndex, endIndex));
			if(log.isDebugEnabled()) {
				log.debug("startThreadedVideoLoad - Thread" + i + " working list size:" + tmpList.size());
			}
			threads[i]= new VideoEssenceLoadingThread(tmpList, result, corrupted, "VideoLoadingThread-" + i);
			threads[i].start();
		}
		
		for (int i = 0; i < nbThread; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException ie) {
				log.error("startThreadedVideoLoad - Error in thread" + i, ie);
			}
		}
		
		return result;
    }
     
    /**
     * 
     * @param listToLoad
     * @param corrupted
     * @return
     */
    private List<AudioEssence> startThreadedAudioLoad(List<Integer> listToLoad, List<String> corrupted) {
    	
    	// Divide the list into chunks than can be worked on threads. 

    	int nbThread = NB_AUDIO_LOADING_THREAD;
		// Same chunking over NB_AUDIO_LOADING_THREAD workers.
		int nbToLoad = listToLoad.size();

		Thread[] threads = new Thread[nbThread];
		ArrayList<AudioEssence> result = new ArrayList<AudioEssence>();
		
		log.debug("startThreadedAudioLoad - complete list size " + nbToLoad);

		for (int i = 0; i < nbThread; i++) {
			
			List<Integer> tmpList = new ArrayList<Integer>();
			int beginIndex = (nbToLoad / nbThread) * i;
			int endIndex = (nbToLoad / nbThread) * (i + 1);
			
			if (i == nbThread - 1) {
				endIndex = nbToLoad;
			}
			
			tmpList.addAll(listToLoad.subList(beginIndex, endIndex));
			if(log.isDebugEnabled()) {
				log.debug("startThreadedAudioLoad - Thread" + i + " working list size:" + tmpList.size());
			}
			threads[i]= new AudioEssenceLoadingThread(tmpList, result, corrupted, "AudioLoadingThread-" + i);
			threads[i].start();
		}
		
		for (int i = 0; i < nbThread; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException ie) {
				log.error("startThreadedAudioLoad - Error in thread" + i, ie);
			}
		}
		
		return result;
    }
    
	/**
	 * 
	 * @param listToLoad
	 * @return
	 */
	private Map<Integer, ImageCache.SmartImage> startThreadedThumbnailLoad(List<Integer> listToLoad) { 
		
		// Divide the list into chunks than can be worked on threads. 

		int nbThread = NB_THUMBNAIL_LOADING_THREAD;
		// Six workers, with the same contiguous split; when there are fewer uids than workers, all
		// but the last get empty chunks.
		int nbToLoad = listToLoad.size();

		Thread[] threads = new Thread[nbThread];
		// A plain HashMap that the workers only write while synchronized on it.
		HashMap<Integer, ImageCache.SmartImage> result = new HashMap<Integer, ImageCache.SmartImage>();
		
		log.debug("startThreadedThumbnailLoad - complete list size " + nbToLoad);

		for (int i = 0; i < nbThread; i++) {
			
			List<Integer> tmpList = new ArrayList<Integer>();
			int beginIndex = (nbToLoad / nbThread) * i;
			int endIndex = (nbToLoad / nbThread) * (i + 1);
			
			if (i == nbThread - 1) {
				endIndex = nbToLoad;
			}
			
			tmpList.addAll(listToLoad.subList(beginIndex, endIndex));
			if(log.isDebugEnabled()) {
				log.debug("startThreadedThumbnailLoad - Thread" + i + " working list size:" + tmpList.size());
			}
			threads[i]= new ThumbnailLoadingThread(tmpList, result, "ThumbnailLoadingThread-" + i);
			threads[i].start();
		}
		
		for (int i = 0; i < nbThread; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException ie) {
				log.error("startThreadedThumbnailLoad - Error in thread" + i, ie);
			}
		}
		
		return result;
	}

   

	/**
     * 
     * @param listFileToDelete
     * @param folder
     * @return list of file names which could not be deleted
     */
    public List<String> startThreadedFileDelete(List<String> listFileToDelete, String folder) { 
    	
    	// Divide the list into chunks than can be worked on threads. 
    	ArrayList<String> listError = new ArrayList<String>();
		// At most four workers, capped at the file count so none is empty; an empty list starts no
		// worker and returns an empty error list. E.g. 3 files give 3 workers with one file each.
		int nbToLoad = listFileToDelete.size();
		int nbThread = 4;
		
		if (nbToLoad < nbThread) {
			nbThread = nbToLoad;
		}

		Thread[] threads = new Thread[nbThread];
		
		for (int i = 0; i < nbThread; i++) {
			
			List<String> tmpList = new ArrayList<String>();
			int beginIndex = (nbToLoad / nbThread) * i;
			int endIndex = (nbToLoad / nbThread) * (i + 1);
			
			if (i == nbThread - 1) {
				endIndex = nbToLoad;
			}
			
			tmpList.addAll(listFileToDelete.subList(beginIndex, endIndex));
			if(log.isDebugEnabled()) {
				log.debug("startThreadedFileDelete - Thread" + i + " working list size:" + tmpList.size());
			}
			
			// The prefix only labels the thread; the worker changes into folder itself, not into
			// this prefix.
			String threadPrefix = "";
			if(folder==null) {
				threadPrefix = "media/";
			} else {
				threadPrefix = "media/" + folder + "/";
			}
			threads[i]= new FileDeleteThread(tmpList , folder, listError, "DeleteThread(" + threadPrefix + ")-" + i);
			threads[i].start();
		}
		
		for (int i = 0; i < nbThread; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException ie) {
				log.error("startThreadedFileDelete - Error in thread" + i, ie);
			}
		}
		
		// Every worker has been joined, so the list holds all reported failures.
		return listError;
    }
    
	/**
	 * Get individual audio essence from the card. Method opens a new ftp connection.
	 * 
	 * @param uid
	 * @param corrupted list of files, if some files are corrupt this method adds them here
	 * @return audioEssence corresponding to the uid passed in parameter, null if something went wrong.
	 */
	public AudioEssence loadAudioEssence(int uid, List<String> corrupted) {
		// Opens a read client in the audio folder, requires the .wav to exist and parses the .aat;
		// returns null on any failure. With a corrupted list and either file missing, both names
		// are reported, including the absent one; when both exist nothing is reported.
		AudioEssence result = null;
		FTPClient ftp = null;
		try {

			// connection to the card
			ftp = getFTPClient(0);
			
			// Move to audio folder
			ftp.chdir("audio");
			
			// check if .wav file is present
            boolean validFlag = ftp.exists(uid + ".wav");
            if(!validFlag) {
            	throw new Exception("File " + uid + ".wav does not exist");
            }
            
            result = loadAudioEssence(ftp, uid);
		}
		catch(Exception e) {
                    log.error("Error retrieving AudioEssence " + uid);
                    if(corrupted != null && ftp != null) {
                    	try {
                    		String aFile = uid+ ".aat";
                    		String wFile = uid+ ".wav";
                    		boolean aExist = ftp.exists(aFile);
                    		boolean wExist = ftp.exists(wFile);
                    		if(aExist && wExist) {
                    			// both are here
                    			return result;
                    		} else {
                    			corrupted.add(aFile);
                    			corrupted.add(wFile);
                    		}
                    	} catch (Exception e1) {
                    		// this is probably disconnection, log error 
                    		log.error("loadAudioEssence - Exception while listing corrupted files", e1);
                    	}
                    }
		}
		finally {
            releaseFTPClient(ftp);
        }
		
		return result;
	}
    
	 /**
	  * Get individual audio essence from the card. Method requires active ftp connection.
	  *
	  * @param uid
	  * @return AudioEssence 
	 * @throws Exception
	  */
	public AudioEssence loadAudioEssence(FTPClient ftp, int uid) throws Exception {
		// The client must already be in the audio folder; transfer and parse exceptions propagate
		// to the caller.
		log.debug("getAudioEssence " + uid);
		AudioEssence result = null;
	    byte data[] = ftp.get(uid + ".aat");
	    Properties props = new Properties();
	    props.load(new ByteArrayInputStream(data));
	    result = new AudioEssence(props, uid);
	     
	    return result;
	}
    
    

    /**
     * Check if file exists or not
     * 
     * @param fileToCheck Name of file to check
     * @return true if file exists
     */
    public boolean isFileExist(String fileToCheck) throws Exception {
    
        FTPClient client = null;
        boolean result = false;

        try {
            // Uses a fresh read client in its starting directory; any failure, including a refused
            // connection, is rethrown wrapped with the original as cause.
            client = getFTPClient(0);
            result = client.exists(fileToCheck);
        }
        catch (Exception e) {
        	throw new Exception("Exception checking file existance", e);
        }
        finally {
            if (client != null) {
                releaseFTPClient(client);
            }
        }
        
        return result;
    }


    /**
     * Hook to the FTPManager putFile command.
     */
    public void putFile(
    		String localDir,
    		String remoteDir,
    		InputStream input,
    		FTPClient client,
    		FTPProgressMonitor monitor) throws FTPException, IOException {
    	// Passes straight to the FTP manager; the caller supplies the client and keeps ownership
    	// of it and of the stream.
    	ftpMgr.putFile(localDir, remoteDir, input, client, monitor);
    }

    /**
     * Hook to the FTPManager putFile command.
     */
    public void putFile(
    		String localDir,
    		String remoteDir,
    		InputStream input,
    		FTPClient client) throws FTPException, IOException {
    	ftpMgr.putFile(localDir, remoteDir, input, client);
    }

    /**
     * Hook to the FTPManager getFile command.
     */
    public void getFile(
    		String localDir,
    		String remoteDir,
    		OutputStream output,
    		FTPClient client) throws IOException, FTPException {
    	// Same delegation for downloads; the output stream is not closed here.
    	ftpMgr.getFile(localDir, remoteDir, output, client);
    }

    /**
     * Hook to the FTPManager getFile command.
     */
    public void getFile(String localDir, String remoteDir, OutputStream output, FTPClient client, FTPProgressMonitor monitor)
            throws IOException, FTPException {
        ftpMgr.getFile(localDir, remoteDir, output, client, monitor);
    }

    /*
     * Send a command to the card.
     */
    private void commandGetFileMarkersForClip(int uid) {
        densiteMgr.getFileMarkersForClip(uid);
    }

    /*
     * Send a command to the card and wait till the update is received.
     */
    public ClipFileMarker commandGetFileMarkersForClipAndWait(int uid) {
    	// Sends while holding fileMarkerMonitor, so setClipFileMarker cannot notify until wait
    	// releases the lock and the reply cannot slip in before the wait. After WAIT_TIME with no
    	// reply, the last stored marker is returned, which may belong to an earlier request or be
    	// null; interruption returns null.
    	synchronized(fileMarkerMonitor) {
    		commandGetFileMarkersForClip(uid);
    		try {
    			fileMarkerMonitor.wait(WAIT_TIME);
    			return this.getClipFileMarker();
    		} catch (final InterruptedException e) {
    			log.error("commandGetFileMarkersForClipAndWait - Interrupted while waiting for FILE MARKERS to complete", e);
    			return null;
    		}

    	}
    }
    /*
     * Send a command to the card.
     */
    public void commandGetRecordNameTag() {
        densiteMgr.getRecordNameTag();
    }

    /*
     * Send a command to the card.
     */
    public void commandGetDiskUsage() {
        densiteMgr.getDiskUsage();
    }

    /*
     * Send a command to the card.
     */
    public void commandSetRecordNameTag(String name) {
        densiteMgr.setRecordNameTag(name);
    }

    /*
     * Send a command to the card.
     */
    public void commandCut(int uid, int start, int stop) {
        log.info("Sent CUT for clip " + uid + "[start,stop]=[" + start + "," + stop + "]");
        densiteMgr.cut(uid, start, stop);
    }

    /*
     * Send a command to the card.
     */
    public void commandCue(int uid, int startPos) {
        // The log shows startPos, not uid.
        log.info("Sent CUE to the card with id " + startPos);
        densiteMgr.cue(uid, startPos);
    }

    /*
     * Send a command to the card and wait till the update is received.
     */
    public void commandCueAndWait(int uid, int startPos) {
    	// Same lock-then-send pattern; returns when the card reports state 3 or after WAIT_TIME,
    	// with no indication which happened.
    	synchronized(cueMonitor) {
    		commandCue(uid, startPos);
    		try {
    			cueMonitor.wait(WAIT_TIME);
        	} catch (final InterruptedException e) {
        		log.error("commandCueAndWait - Interrupted while waiting for CUE to complete", e);
        	}
        }
    }

    /*
     * Send a command to the card.
     */
    public void commandCueplay(int uid, int startPos) {
        densiteMgr.cueplay(uid, startPos);
    }

    /*
     * Send a command to the card.
     */
    public void commandPlay(int speed) {
        log.info("Sent PLAY to the card");
        densiteMgr.play(speed);
    }

    /*
     * Send a command to the card.
     */
    public void commandJogAbsolute(long jogPos) {
        densiteMgr.jogAbsolute(jogPos);
    }

    /*
     * Send a command to the card and wait till the update is received.
     */
    public void commandJogAbsoluteAndWait(long jogPos) {
    	// Waits on the pause monitor, so it returns when the card next reports state 1 or after
    	// WAIT_TIME.
    	synchronized(pauseMonitor) {
    		commandJogAbsolute(jogPos);
    		try {
    			pauseMonitor.wait(WAIT_TIME);
        	} catch (final InterruptedException e) {
        		log.error("commandJogAbsoluteAndWait - Interrupted while waiting for PAUSE to complete", e);
        	}
    	}
    }

    /*
     * Send a command to the card unless it is already paused (1) or cued (3).
     */
    public boolean commandPause(int pausemode) {
        // Reads the state from the command manager rather than the cached playbackStatus; the
        // return value tells whether the command was sent.
        int status = densiteMgr.getPlaybackStatus();
        if ((status != 1) && (status != 3)) {
            densiteMgr.pause(pausemode);
            return true;
        } else {
            return false;
        }
    }

    /*
     * Send a command to the card and wait till the update is received.
     */
    public void commandPauseAndWait(int pausemode) {
    	// Holds pauseMonitor across the check and the send; when the card is already paused or
    	// cued nothing is sent and it returns at once instead of waiting out the timeout.
    	synchronized(pauseMonitor) {
    		if (commandPause(pausemode) == false) {
    			return;
    		}
        
    		try {
    			pauseMonitor.wait(WAIT_TIME);
    		} catch (final InterruptedException e) {
    			log.error("commandStillAndWait - Interrupted while waiting for PAUSE to complete", e);
    		}
    	}
    }

    /*
     * Send a command to the card.
     */
    public void commandRecord(int uid) {
        densiteMgr.record(uid);
    }

    /*
     * Send a command to the card unless it is already stopped (0).
     */
    public boolean commandStop(int stopmode) {
    	// Nothing is sent when the manager already reports state 0; the result tells
    	// commandStopAndWait whether to wait.
    	int status = densiteMgr.getPlaybackStatus();
        if (status == 0) {
        	return false;
        }
        else {
        	densiteMgr.stop(stopmode);
            return true;
        }
    }

    /*
     * Send a command to the card and wait till the update is received.
     */
    public void commandStopAndWait(int stopmode) {
    	// Returns immediately when already stopped; otherwise wakes on a state 0 report or after
    	// WAIT_TIME.
    	synchronized(stopMonitor) {
    		if (commandStop(stopmode) == false) {
    			return;
    		}
        
    		try {
    			stopMonitor.wait(WAIT_TIME);
    		} catch (final InterruptedException e) {
    			log.error("commandStopAndWait - Interrupted while waiting for STOP to complete", e);
    		}
    	}
    }

    /**
     * This and the following commands are one-way: replies, if any, come back only through the
     * listener events handled above.
     */
    public void commandClipAdded(int i) {
        densiteMgr.clip_added(i);
    }

    public void commandClipDeleted(int i) {
        densiteMgr.clip_deleted(i);
    }

    public void commandGetCardMode() {
        densiteMgr.getCardMode();
    }

    public void commandGetCardStatus() {
        densiteMgr.getCardStatus();
    }

    public void commandDoCommTest() {
        densiteMgr.doCommTest();
    }

    public void commandSetCardMode(int i) {
        densiteMgr.setCardMode(i);
    }

    public void commandGetPlaybackMode() {
        densiteMgr.getPlaybackMode();
    }

    public void commandGetCardOptions() {
        densiteMgr.getCardOptions();
    }
    
    public void startDensite(){
    	densiteMgr.startDensite();
    }

    /**
     * Class implementing Ability to load a bunch of media thumbnails retrieved from FTP.
     */
    public class ThumbnailLoadingThread extends Thread {
	 private List<Integer> listUid;
	 private final Map<Integer, ImageCache.SmartImage> outputMap;
	 
	 public ThumbnailLoadingThread(List<Integer> uidList, Map<Integer, ImageCache.SmartImage> outPutMap, String threadName){
		 super(threadName);
		 this.listUid = uidList;
		 this.outputMap = outPutMap;
	 }

	 /**
	  * Opens its own read client, one per worker, and fetches each uid's image by URL; a failure
	  * on one uid is logged and the rest continue, while failing to get or position the client
	  * leaves this whole chunk unloaded.
	  */
	 public void run() {

	        ImageCache.SmartImage imageIcon;
	        FTPClient ftp = null;

	        try {
	            ftp = getFTPClient(0);
	            ftp.setProgressMonitor(ftpMgr.recvProgress);
	            ftp.chdir("video");

	            // Retrieve media thumbnails.
	            for (Integer uid : listUid) {
	            	try {
	                imageIcon = ImageCache.getImage(new URL("ftp://" + FTPManager.USERNAME + ':' + FTPManager.PASSWORD + '@' + ftpMgr.getAddress() + "/video/" + uid + ".jpg"));
	                // The map is shared with the other workers, so each put is synchronized on it.
	                synchronized (outputMap) {
	                	outputMap.put(uid, imageIcon);
	                }
	            	} catch (Exception e) {
	            		log.error("ThumbnailLoadingThread.run - error loading essence " + uid, e);
	            	}
	            }
	        }
	        catch (Exception e) {
	            log.error("ThumbnailLoadingThread.run", e);
	        }
	        finally {
	            if (ftp != null) {
	                releaseFTPClient(ftp);
	            }
	        }
	    }
    }
    
    /**
     * Class implementing Ability to load a bunch of video Files retrieved from FTP.
     */
    public class VideoEssenceLoadingThread extends Thread {
		private List<Integer> listUid;
		private final List<VideoEssence> outputList;
                private final List<String> corrupted;
		 public VideoEssenceLoadingThread(List<Integer> uidList, List<VideoEssence> outPutList, List<String> corrupted, String threadName){
			 super(threadName);
			 this.listUid = uidList;
			 this.outputList = outPutList;
                         this.corrupted = corrupted;
		 }

		 /**
		  * Per uid, FTP and IO errors just skip it; any other exception marks .vat and .mj2
		  * corrupted, plus .jpg and .meta when the server reports them present.
		  */
		 public void run() {

		        FTPClient ftp = null;

		        try {
		            ftp = getFTPClient(0);
		            ftp.setProgressMonitor(ftpMgr.recvProgress);
		            ftp.chdir("video");
		            VideoEssence ve;
		            // Retrieve video essences.
		            for (Integer uid : listUid) {
		            	try {
		            		ve = loadVideoEssence(ftp, uid);
		            		synchronized (outputList) {
		            			outputList.add(ve);
		            		}
		            	} catch (FTPException fe) {
		            		log.error("VideoEssenceLoadingThread.run - error loading essence " + uid, fe);
		            	} catch (IOException ioe) {
		            		log.error("VideoEssenceLoadingThread.run - error loading essence " + uid, ioe);
		            	} catch (Exception e) {
		            		log.error("VideoEssenceLoadingThread.run - Corrupted essence " + uid, e);
		            		boolean jpg = false;
		            		boolean meta = false;
		            		// A failed existence check leaves its flag false, so that companion is
		            		// then not reported.
		            		try {
		            			jpg = ftp.exists(uid+".jpg");
		            			meta = ftp.exists(uid+".meta");
		            		} catch (Exception e2) {
		            		}
		            		
		            		// The corrupted list is shared across workers and with the caller, so
		            		// additions go under its lock in one block.
		            		synchronized(corrupted) {
		            			corrupted.add(uid + ".vat");
				                corrupted.add(uid + ".mj2");
				                if(jpg) corrupted.add(uid + ".jpg");
				                if(meta) corrupted.add(uid + ".meta");
		            		}
		            		
		            	}
		            }
		        } catch (Exception e) {
		            log.error("VideoEssenceLoadingThread.run", e);
		        }
		        finally {
		            if (ftp != null) {
		                releaseFTPClient(ftp);
		            }
		        }

		 }
    }

    /**
     * Class implementing Ability to load a bunch of clip retrieved from FTP.
     */
    public class ClipLoadingThread extends Thread {
		private List<Integer> listUid;
		private final List<Clip> outputList;
                private final List<String> corrupted;
		 public ClipLoadingThread(List<Integer> listUid, List<Clip> outPutList, List<String> corrupted, String threadName){
			 super(threadName);
			 this.listUid = listUid;
			 this.outputList = outPutList;
                         this.corrupted = corrupted;
		 }

		 /**
		  * No chdir here: clips are read from the client's starting directory, as in loadAllClips.
		  */
		 public void run() {

		        FTPClient ftp = null;
		        
		        try {
		            ftp = getFTPClient(0);
		            ftp.setProgressMonitor(ftpMgr.recvProgress);

		            // Retrieve clips.
		            Clip myClip;
                            for (Integer uid : listUid) {
	            		try {
	            			myClip = loadClip(ftp, uid);
	            			synchronized (outputList) {
	            				outputList.add(myClip);
	            			}
	            		} catch (FTPException fe) {
		            		log.error("ClipLoadingThread.run - error loading clip " + uid, fe);
	            		} catch (IOException ioe) {
		            		log.error("ClipLoadingThread.run - error loading clip " + uid, ioe);
	            		} catch (Exception e) {
                                        // Only non-transfer exceptions mark the .clip corrupted;
                                        // FTP and IO errors leave the file unreported.
                                        synchronized(corrupted) {
                                            corrupted.add(uid+".clip");
                                        }
                                        log.error("ClipLoadingThread.run - Corrupted clip " + uid, e);
	            		} 
	            	
                            }

		            
		        }
		        catch (Exception e) {
		            log.error("ClipLoadingThread.run", e);
		        }
		        finally {
		            if (ftp != null) {
		                releaseFTPClient(ftp);
		            }
		        }
		 }
    }
    
    /**
     * Class implementing Ability to load a bunch of clip list retrieved from FTP.
     */
	public class ClipListLoadingThread extends Thread {
    
		private List<Integer> listUid;
		private final List<ClipList> outputList;
                private final List<String> corrupted;
	 
		 public ClipListLoadingThread(List<Integer> listUid, List<ClipList> outPutList, List<String> corrupted, String threadName){
			 super(threadName);
			 this.listUid = listUid;
			 this.outputList = outPutList;
                         this.corrupted = corrupted;
		 }

		/**
		 * Reads .clist files from the client's starting directory; one bad uid does not stop the
		 * rest of the chunk.
		 */
		public void run() {

		        FTPClient ftp = null;

		        try {
		            ftp = getFTPClient(0);
		            ftp.setProgressMonitor(ftpMgr.recvProgress);

		            // Retrieve clip lists.
		            ClipList newClipList;
                            for (Integer uid : listUid) {
					            	try {
					                    newClipList = loadClipList(ftp, uid);
					                    synchronized(outputList) {
					                    	outputList.add(newClipList);
					                    }
					            	} catch (FTPException fe) {
					            		log.error("ClipListLoadingThread.run - error loading clip list " + uid, fe);
					            	} catch (IOException ioe) {
					            		log.error("ClipListLoadingThread.run - error loading clip list " + uid, ioe);
					            	} catch (Exception e) {
					            		log.error("ClipListLoadingThread.run - error loading clip list " + uid, e);
                                                                synchronized(corrupted) {
                                                                    corrupted.add(uid+".clist");
                                                                }
                                                              
					            	}
                            }

		            
		        }
		        catch (Exception e) {
		            log.error("ClipListLoadingThread.run", e);
		        }
		        finally {
		            if (ftp != null) {
		                releaseFTPClient(ftp);
		            }
		        }
		 }
	}

	/**
     * Class implementing Ability to load a bunch of Audio Files retrieved from FTP.
     */
    public class AudioEssenceLoadingThread extends Thread {
    
		private List<Integer> listUid;
		private final List<AudioEssence> outputList;
                private final List<String> corrupted;
	 
		 public AudioEssenceLoadingThread(List<Integer> uidList, List<AudioEssence> outPutList, List<String> corrupted, String threadName){
			 super(threadName);
			 this.listUid = uidList;
			 this.outputList = outPutList;
                         this.corrupted = corrupted;
		 }

		/**
		 * Moves into the audio folder first because loadAudioEssence(FTPClient, int) reads
		 * relative names.
		 */
		public void run() {

		        FTPClient ftp = null;

		        try {
		            ftp = getFTPClient(0);
		            ftp.setProgressMonitor(ftpMgr.recvProgress);
		            
		            // Move to audio folder
		            ftp.chdir("audio");

		            // Retrieve audio essences.
		            AudioEssence ae;
                            for (Integer uid : listUid) {
					            	try {
					            		ae = loadAudioEssence(ftp, uid);
					                    synchronized(outputList) {
					                    	outputList.add(ae);
					                    }
					            	} catch (FTPException fe) {
					            		log.error("AudioEssenceLoadingThread.run - error loading essence " + uid, fe);
					            	} catch (IOException ioe) {
					            		log.error("AudioEssenceLoadingThread.run - error loading essence " + uid, ioe);
					            	} catch (Exception e) {
					            		log.error("AudioEssenceLoadingThread.run - Corrupted essence " + uid, e);
                                                                // Both the descriptor and its audio are reported,
                                                                // under the shared list's lock.
                                                                synchronized(corrupted) {
                                                                    corrupted.add(uid+".aat");
                                                                    corrupted.add(uid+".wav");
                                                                }
					            	}
                            }
		        } catch (Exception e) {
		            log.error("AudioEssenceLoadingThread.run", e);
		        } finally {
		            if (ftp != null) {
		                releaseFTPClient(ftp);
		            }
		        }

		 }
    }
    
/**
 * Deletes a bunch of files over FTP, collecting the names that could not be deleted.
 */
public class FileDeleteThread extends Thread{
    
	private List<String> listFiles;
	private String folder;
	private final List<String> errorsList;
 
	 public FileDeleteThread(List<String> fileList, String folder, List<String> errorsList, String threadName){
		 super(threadName);
		 this.listFiles = fileList;
		 this.folder = folder;
		 this.errorsList = errorsList;
	 }

	/**
	 * Uses a write client, so during playback getFTPClient throws and every file in this chunk is
	 * reported as failed.
	 */
	public void run() {

	        FTPClient ftp = null;

	        try {
	            ftp = getFTPClient(1);
	            
	            if (folder != null) {
	                ftp.chdir(folder);
	            }
	       		// Failures are collected locally and merged into the shared list under its lock
	       		// once, at the end.
	       		List<String> temporaryErrorList = new ArrayList();
                for (String fileName : listFiles) {
		            if (!delete(fileName, ftp)) {
	                		temporaryErrorList.add(fileName);
		            }
	            }
                synchronized (errorsList) {
                	errorsList.addAll(temporaryErrorList);
	            }
	        }
	     	catch(Exception e) {
	     		synchronized (errorsList) {
	     			// On any exception the whole chunk is reported, regardless of how far the loop
	     			// had got.
	     			errorsList.addAll(listFiles);
	     		}
	    	} finally {
	            if (ftp != null) {
	                releaseFTPClient(ftp);
	            }
	        }
	 }

}

    /**
     * Input stream whose close() does nothing.
     */
    public static class NoCloseInputStream extends DataInputStream {
        public NoCloseInputStream(InputStream stream) {
            super(stream);
        }

        /**
         * Does nothing, so the wrapped stream stays open for whoever created it; that owner must
         * close it.
         */
        public void close() throws IOException {
        }
    }

    /**
     * Output stream whose close() does nothing.
     */
    public static class NoCloseOutputStream extends DataOutputStream {
        public NoCloseOutputStream(OutputStream stream) {
            super(stream);
        }

        /**
         * Neither flushes nor closes the wrapped stream; callers that need the data pushed through
         * must call flush themselves.
         */
        public void close() throws IOException {
        }
    }

    
}
