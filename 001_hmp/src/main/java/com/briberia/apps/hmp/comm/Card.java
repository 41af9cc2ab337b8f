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
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.sadun.util.TelnetInputStreamConsumer;
import org.sadun.util.UnixLoginHandler;

public class Card 
{
    //	DEFINITIONS

    private static final Logger log = Logger.getLogger(Card.class);
    /**
     * Each count is both the number of worker threads for that kind of load and the threshold for
     * using them: only lists with more uids than this are loaded in parallel.
     */
    private static final int NB_CLIP_LOADING_THREAD = 4;
    private static final int NB_VIDEO_LOADING_THREAD = 4;
    private static final int NB_AUDIO_LOADING_THREAD = 4;
    private static final int NB_CLIPLIST_LOADING_THREAD = 4;
    private static final int NB_THUMBNAIL_LOADING_THREAD = 6;
    
    /**
     * These names are used both to match events from the managers and to re-fire them on pcs, so a
     * listener registers with the same name the card sends.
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
    
    //INSTANCE VARIABLES
    private String name = "<unassigned>";
    private String address;
    private String frameAddress;
    private long diskSize;
    private boolean allowEditing = true;
    private boolean allowAudioEditing = false;
    /**
     * pcs is public, so outside code can register on or fire through it directly, besides using
     * the add and remove methods below.
     */
    public PropertyChangeSupport  pcs = new PropertyChangeSupport(this); 
    private FTPManager ftpMgr;
    private DensiteManager densiteMgr;
    private PropertyChangeListener densitePcl;
    private PropertyChangeListener ftpPcl;
    private DiskUsage currentDiskUsage;
    private ClipFileMarker currentClipFileMarker;
    private DensiteStatus vdcpConnectionStatus;
    private int cardMode = -1;
    private int lowDiskSpaceAlarm = 0;
    private int noDiskSpaceAlarm = 0;
    private PlaybackStatus playbackPositionStatus;
    private int playbackStatus = -1;
    private int cropDoneErrCode;
    private int cropProgress;
    private int postRecordProgress;
    private CardOption cardOption;
    private String recordNameTag = "";
    private int playbackError = -1;
    private String ftpConnectionStatus = "";
    
    //METHODS
    public Card(String address)
    {
        // Both managers talk to the same address. The slot is set to -1 before the status is read.
        // A placeholder DiskUsage and CardOption are stored so the getters return objects before
        // the card reports anything. Listeners are registered last, after every field they write
        // has a value.
        ftpMgr = new FTPManager(address);
        densiteMgr = new DensiteManager(address);
        this.address = address;
        cardOption = new CardOption((byte)0);
        densiteMgr.setSlot(-1);
        vdcpConnectionStatus = densiteMgr.getDensiteStatus();
        currentDiskUsage = new DiskUsage(1L,0L,0L,0L);
        initializeListeners();
    }
    
    private void initializeListeners()
    {
      // Each listener forwards manager events to this Card's setters, which re-fire them on pcs
      // under the same property names. The names compared here must match the ones the managers
      // fire.
      ftpPcl = new PropertyChangeListener()
      {
          public void propertyChange(PropertyChangeEvent event)
          {
              String prop = event.getPropertyName();
              if (PROP_FTP_STATUS.equals(prop))
              {
                  // The new value is expected to be non-null, because toString is called on it
                  // directly.
                  setFtpConnectionStatus(event.getNewValue().toString());
              }                   
          }
      };
      densitePcl = new PropertyChangeListener()
      {
          public void propertyChange(PropertyChangeEvent event)
          {
              String prop = event.getPropertyName();
              if (PROP_PLAYBACK_STATUS_EXTENDED.equals(prop))
              {
                  // The casts assume each property carries the type used here; every int-valued
                  // property must arrive as an Integer.
                  setPlaybackStatusExtended((PlaybackStatus)event.getNewValue());
              }
              else if (PROP_PLAYBACK_STATUS.equals(prop))
              {
                  setPlaybackStatus(((Integer)event.getNewValue()).intValue());
              }
              else if (PROP_FILE_MARKER.equals(prop))
              {
                  ClipFileMarker cfm = (ClipFileMarker)event.getNewValue();
                  setClipFileMarker(cfm);
              }  
              else if (PROP_VDCP_STATUS.equals(prop))
              {
                  setVdcpConnectionStatus((DensiteStatus) event.getNewValue());
              }
              else if (PROP_CARD_MODE.equals(prop))
              {
                  setCardMode(((Integer)event.getNewValue()).intValue());
              }
              else if (PROP_LOW_DISK_SPACE.equals(prop))
              {
                  setLowDiskSpaceAlarm(((Integer)event.getNewValue()).intValue());
              }
              else if (PROP_NO_DISK_SPACE.equals(prop))
              {
                  setNoDiskSpaceAlarm(((Integer)event.getNewValue()).intValue());
              }
              else if (PROP_CROP_DONE.equals(prop))
              {
                  setCropDone(((Integer)event.getNewValue()).intValue());
              }
              else if (PROP_CROP_PROGRESS.equals(prop))
              {
                  setCropProgress(((Integer)event.getNewValue()).intValue());
              }
              else if (PROP_POST_RECORD_PROGRESS.equals(prop))
              {
                  setPostRecordProgress(((Integer)event.getNewValue()).intValue());
              }
              else if (PROP_RECORD_NAME_TAG.equals(prop))
              {
                  setRecordNameTag(event.getNewValue().toString());
              }
              else if (PROP_PLAYBACK_ERROR.equals(prop))
              {
                  setPlaybackError(((Integer)event.getNewValue()).intValue());
              }
              else if (PROP_DISK_USAGE.equals(prop))
              {
                  DiskUsage du = (DiskUsage)event.getNewValue();
                  setDiskUsage(du);
              }
              else if (PROP_CARD_OPTION.equals(prop))              
              {
              	  setCardOption((CardOption)event.getNewValue());
              }
          }
      };
      densiteMgr.addPropertyChangeListener(densitePcl);
      ftpMgr.addPropertyChangeListener(ftpPcl);

    }
    
    private void setDiskUsage(DiskUsage du)
    {
    	DiskUsage oldDu = currentDiskUsage;
    	currentDiskUsage = du;
    	pcs.firePropertyChange(PROP_DISK_USAGE, oldDu, currentDiskUsage);
    }

    /** 
     * Get the DiskUsage of the card
     * 
     * @return The DiskUsage object which stores disk status information
     */
    public DiskUsage getDiskUsage()
    {
        return currentDiskUsage;
    }
   
    private void setClipFileMarker(ClipFileMarker cfm)
    {
        ClipFileMarker oldMarker = currentClipFileMarker;
        currentClipFileMarker = cfm;
        // The old value is passed as null so PropertyChangeSupport delivers the event even when
        // the new marker equals the previous one.
        pcs.firePropertyChange(PROP_FILE_MARKER, null, currentClipFileMarker);
    }

    /** 
     * Get the last ClipFileMarker from the card
     * 
     * @return the ClipFileMarker received 
     */
    public ClipFileMarker getClipFileMarker()
    {
        return currentClipFileMarker;
    }

    private void setVdcpConnectionStatus(DensiteStatus status)
    {
        DensiteStatus old_v_status = vdcpConnectionStatus;
        vdcpConnectionStatus = status;
        pcs.firePropertyChange(PROP_VDCP_STATUS, old_v_status, vdcpConnectionStatus);
    }

    /** 
     * Get the current VDCP connection status of the card
     * 
     * @return The VDCP connection status
     */
    public String getVDCPConnectionStatus()
    {
       // vdcpConnectionStatus starts as the manager's status at construction and is replaced only
       // by VDCP status events.
       return vdcpConnectionStatus.getConnectionStatus();
    }

    private void setCardMode(int mode)
    {
        int old_mode = cardMode;
        cardMode = mode;
        // The int overload of firePropertyChange sends nothing when old and new are equal; this
        // holds for every int setter here, so listeners only hear actual changes.
        pcs.firePropertyChange(PROP_CARD_MODE, old_mode, cardMode);
    }

    /** 
     * Get the current CardMode of the card
     * 
     * @return The CardMode as an int
     */
    public int getCardMode()
    {
        return cardMode;
    }

    private void setLowDiskSpaceAlarm(int status_low)
    {
        int old_low = lowDiskSpaceAlarm;
        lowDiskSpaceAlarm = status_low;
        pcs.firePropertyChange(PROP_LOW_DISK_SPACE, old_low, lowDiskSpaceAlarm);
    }

    /** 
     * Get the Low Disk Space Alarm Status
     * 
     * @return Low Disk Space Alarm status as an int
     */
    public int getLowDiskSpaceAlarm()
    {
        return lowDiskSpaceAlarm;
    }

    private void setNoDiskSpaceAlarm(int status_no)
    {
        int old_no = noDiskSpaceAlarm;
        noDiskSpaceAlarm = status_no;
        pcs.firePropertyChange(PROP_NO_DISK_SPACE, old_no, noDiskSpaceAlarm);
    }
    
    /** 
     * Get the No Disk Space Alarm Status
     * @return No Disk Space Alarm status as an int
     */
    public int getNoDiskSpaceAlarm()
    {
        return noDiskSpaceAlarm;
    }

    private void setPlaybackStatusExtended(PlaybackStatus position)
    {
        PlaybackStatus oldPosition = playbackPositionStatus;
        playbackPositionStatus = position;
        // The new status must be non-null. When DataManager knows its clip, the frame rate is
        // overwritten with that clip's field rate before listeners see it; otherwise the received
        // rate stays.
        Clip clip = DataManager.getInstance().getClip(playbackPositionStatus.getCurrClipUid());
        if (clip != null)
        {
            playbackPositionStatus.setFrameRate(clip.getFieldRate());
        }
        pcs.firePropertyChange(PROP_PLAYBACK_STATUS_EXTENDED, oldPosition, playbackPositionStatus);
    }

    /** 
     * Get the current playback position
     * of the card
     * 
     * @return The playback status (stores clip uid and position)
     */
    public PlaybackStatus getPlaybackStatusExtended()
    {
        return playbackPositionStatus;
    }

    private void setPlaybackStatus(int newPlaybackStatus)
    {
        int oldPlaybackStatus = playbackStatus;
        playbackStatus = newPlaybackStatus;
        pcs.firePropertyChange(PROP_PLAYBACK_STATUS, oldPlaybackStatus, playbackStatus);
    }

    /** 
     * Get the current playback status of the card
     * 
     * @return The playback status
     */
    public int getPlaybackStatus()
    {
        return playbackStatus;
    }

    private void setCropDone(int err_code)
    {
        cropDoneErrCode = err_code;
        // The old value is fixed at -1, so every crop-done code is delivered, even a repeat of the
        // last one. The exception is -1 itself, which the int overload drops as unchanged.
        pcs.firePropertyChange(PROP_CROP_DONE, -1, cropDoneErrCode);
    }

    /**
     * Get the crop done error code
     * 
     * @return The crop error code error if any
     */
    public int getCropDone()
    {
        return cropDoneErrCode;
    }

    private void setCropProgress(int new_progress)
    {
        int old_progress = cropProgress;
        cropProgress = new_progress;
        pcs.firePropertyChange(PROP_CROP_PROGRESS, old_progress, cropProgress);
    }

    /**
     * Get the progress of crop operation being executed
     * 
     * @return The current progress of the crop operation
     */
    public int getCropProgress()
    {
        return cropProgress;
    }

    private void setPostRecordProgress(int progress)
    {
        int oldProgess = postRecordProgress;
        postRecordProgress = progress;
        pcs.firePropertyChange(PROP_POST_RECORD_PROGRESS, oldProgess, postRecordProgress);
    }

    /**
     * Get the Post Record progress
     * 
     * @return The progress of the clip being processed
     */
    public int getPostRecordProgress()
    {
        return postRecordProgress;
    }

    private void setCardOption(CardOption option)
    {
        CardOption oldOption = cardOption;
        cardOption = option;
        pcs.firePropertyChange(PROP_CARD_OPTION, oldOption, cardOption);
    }

    /**
     * Get the CardOption of the Card
     * 
     * @return The CardOption object
     */
    public CardOption getCardOption()
    {
        return cardOption;
    } 

    private void setRecordNameTag(String nameTag)
    {
        String oldTag = recordNameTag;
        recordNameTag = nameTag;
        pcs.firePropertyChange(PROP_RECORD_NAME_TAG, oldTag, recordNameTag);
    }
    
    /**
     * Get the last Name Tag in use on the Card
     * 
     * @return The name tag as String
     */
    public String getRecordNameTag()
    {
        return recordNameTag;
    }
    
    private void setPlaybackError(int error_code)
    {
        int oldError = playbackError;
        playbackError = error_code;
        pcs.firePropertyChange(PROP_PLAYBACK_ERROR, oldError, playbackError);
    }
    
    /**
     * Get the last Playback error
     * 
     * @return The error code
     */
    public int getPlaybackError()
    {
        return playbackError;
    }
    
    private void updateFTPSpeed()
    {
        this.ftpMgr.limitTransfer(playbackStatus == 2);
    }

    private void setFtpConnectionStatus(String status)
    {
        String oldFtpConnectionStatus = ftpConnectionStatus;
        ftpConnectionStatus = status;
        pcs.firePropertyChange(PROP_FTP_STATUS, oldFtpConnectionStatus, ftpConnectionStatus );
    }

    /**
     * Get the FTP connection status
     * 
     * @return The status as a String
     */
    public String getFtpConnectionStatus()
    {
        return ftpConnectionStatus;
    }

    /**
     * Obtain an {@link FTPClient} to the Card's file system
     * @param mode the connection mode; mode 1 is refused while the card is in playback or record
     * @return an {@link FTPClient} to the Card's file system
     * @throws FTPException 
     * @throws IOException 
     */
    public FTPClient getFTPClient(int mode) throws FTPException, IOException
    {
        // Mode 1 is refused while playbackStatus > 0. The initial -1 (no status yet) and 0 both
        // allow it. Mode 0 is never refused here.
        if (mode == 1 && playbackStatus > 0)
        {
            throw new IOException("FTP connection is not allowed in playback mode or record mode");
        }
        return ftpMgr.getFTPClient(mode);
    }

    /**
     * Release an {@link FTPClient} previously obtained from this Card
     * @param client the {@link FTPClient} being returned
     */
    public void releaseFTPClient(FTPClient client)
    {
        ftpMgr.releaseFTPClient(client);
    }

    /**
     * Call this method to diconnect and free resources in use by 
     * {@link FTPClient} of the FTPManager
     * @param mode the connection mode of the clients to release
     */
    public void releaseAllFTPClients(int mode)
    {
        ftpMgr.releaseAllFTPClients(mode);
    }

  /**
   * Return the number of FTP client connections
   */
  public int getFTPConnectionCount()
  {
    return ftpMgr.getFTPConnectionCount();
  }

  /**
   * Get the Color Status of current VDCP Connection
   * @return the Color indicating the connection status
   */
  public Color getVDCPConnected()
  {
    return densiteMgr.getVDCPConnected();
  }
  
  /**
   * Get the status of current FTP Connection
   * @return the connection status as reported by the FTP manager
   */
  public String getFTPConnectionStatus()
  {
    return ftpMgr.getFTPConnectionStatus();
  }

  /**
   * Get the hostname of the card
   * @return hostname
   */
  public String getName()
  {
    return name;
  }

  /**
   * Set the hostname of the Card
   * 
   * @param name given String name of Card
   */
  public void setName(String name)
  {
    String oldName = this.name;
    this.name = name;
    // Listeners receive this as "hostname"; setting the same name again fires nothing.
    pcs.firePropertyChange("hostname", oldName, name);

  }

  /**
   * Set the maximum disk size of the Card
   * @param diskSize the disk size
   */
  public void setDiskSize(long diskSize)
  {
    // The sizes are boxed so listeners receive Long values; an unchanged size fires nothing.
    Long oldDiskSize = new Long(this.diskSize);
    this.diskSize = diskSize;
    pcs.firePropertyChange("diskSize", oldDiskSize, new Long(diskSize));
  }

  /**
   * Get the card's IP address
   * 
   * @return the address of the card
   */
  public String getAddress()
  {
    return address;
  }

  /**
   * Get the Card's frame address (i.e. "1.1.0.0")
   * 
   * @return frame address as String
   */
  public String getFrameAddress()
  {
    return frameAddress;
  }

  /**
   * Generate the list.vat files from the *.vat files within the media folder
   */
  public void generateListVat()
  {
    String[] commands = new String[] {
       "cd video",
       "cat *.vat > list.vat",
       "exit"};
       
    try
    {          
      // This opens a telnet session on port 23 and logs in. It then sends each command and waits
      // for either the shell prompt or "ERROR" in the output.
      Socket sock = new Socket(address, 23);
      UnixLoginHandler loginHandler = new UnixLoginHandler(sock);
      loginHandler.setSendInitialCRLF(false);
      TelnetInputStreamConsumer telnet = loginHandler.doLogin("media", "<password>");

      // send each command and log the outcome
      for (int i=0; i<commands.length; ++i)
      {
        String lineToSend = commands[i];
        // A new auto-flushing writer is created on the same socket stream for each command, so
        // each println reaches the card before the wait below.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()), true);
        pw.println(lineToSend);

        // verify the return code
        TelnetInputStreamConsumer.ContainsStringCriterium success = new
          TelnetInputStreamConsumer.ContainsStringCriterium("bash-2.05b$");
        TelnetInputStreamConsumer.ContainsStringCriterium failure = new TelnetInputStreamConsumer.ContainsStringCriterium("ERROR"); 
        TelnetInputStreamConsumer.Criterium[] arCriteria = new TelnetInputStreamConsumer.Criterium[] {
          success, failure
        };
        TelnetInputStreamConsumer.OrCriterium orCriterium = new TelnetInputStreamConsumer.OrCriterium(arCriteria);
        // Each command's wait is bounded by the timeout set here.
        telnet.setConsumptionOperationsTimeout(10L);
        telnet.consumeByCriteria(orCriterium);
        // The OrCriterium is read back as a CompositeCriterium to learn which string ended the
        // wait. Any outcome other than the prompt is logged as a failure, and the next command is
        // still sent.
        TelnetInputStreamConsumer.CompositeCriterium composite = (TelnetInputStreamConsumer.CompositeCriterium)orCriterium;        
        if (composite.getHoldingCriterium() == success)
        {   
          if (log.isDebugEnabled()) log.debug("generateListVat - " + commands[i] + " sent");
        }
        else
        {
          log.error("generateListVat - " + commands[i] + " failed");
        }
      }          
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Get the percent space available on the Card
   * 
   * @return percent space available as int between 0 and 100
   */
  public int getPercentFreeSpace()
  {
    // Example: free space 250 with diskSize 1000 gives 25. Until loadCardInfo sets diskSize it is
    // 0. Because the division is done in double, 0/0 gives NaN, which casts to 0, while a positive
    // free space gives Infinity, which casts to Integer.MAX_VALUE and is clamped to 100.
    return Math.max(0, Math.min(100, (int)(100.0 *
      ((double)currentDiskUsage.getFreeSpace() / diskSize))));
  }

  /**
   * Get the card's max disk size
   * 
   * @return disk size
   */
  public long getDiskSize()
  {
    return diskSize;
  }

  /**
   * Register a listener for changes of the named property of the Card
   * @param name the property name
   * @param pc PropertyChangeListener used to listen for property change
   */
  public void addPropertyChangeListener(String name, PropertyChangeListener pc)
  {
    pcs.addPropertyChangeListener(name, pc);
  }

  
  /**
   * Remove the listener registered for a property change
   * @param name the property name
   * @param pc PropertyChangeListener used to listen for property change
   */
  public void removePropertyChangeListener(String name, PropertyChangeListener pc)
  {
    pcs.removePropertyChangeListener(name, pc);
  }
  /**
   * Register a listener for changes of any property of the Card
   * @param pc PropertyChangeListener used to listen for property change
   */
  public void addPropertyChangeListener(PropertyChangeListener pc)
  {
    pcs.addPropertyChangeListener(pc);
  }

  /**
   * Remove the listener registered for a property change
   * @param pc PropertyChangeListener used to listen for property change
   */
  public void removePropertyChangeListener(PropertyChangeListener pc)
  {
    pcs.removePropertyChangeListener(pc);
  }
  
  /**
   * (De)activate (un)desired editing operations.
   * @param active the (de)activation state of editing operations 
   */
  synchronized public void setAllowEditing(boolean active)
  {
    // The editing flags are read and written under this Card's monitor, so a change made on one
    // thread is seen by the next check on another.
    this.allowEditing = active;
  }
  
  /**
   * (De)activate (un)desired audio editing operations.
   * @param active the (de)activation state of audio editing operations
   */
  synchronized public void setAllowAudioEditing(boolean active)
  {
    this.allowAudioEditing = active;
  }
  
  /**
   * Check if the card is currently in an "editing allowed" state
   * @return true if editing is allowed on the Card
   */
  synchronized public boolean isEditingAllowed()
  {
    return allowEditing;
  }
  
  /**
   * Check if the card is currently in an "audio editing allowed" state
   * @return true if audio editing is allowed on the Card
   */
  synchronized public boolean isAudioEditingAllowed()
  {
    return allowAudioEditing;
  }
  
  /**
   * Find out if the card is currently in playback
   * @return true if the playback status is greater than 0
   */
  public boolean isInPlayback()
  {
    // The initial -1, before any status arrives, counts as not in playback.
    return playbackStatus > 0;
  }
  
  /**
   * Load the Card information, such as the slot address and disk size
   */
  public void loadCardInfo()
  {
    FTPClient c = null;
    try
    {
      // Mode 0 is used, which getFTPClient allows during playback and record.
      c = ftpMgr.getFTPClient(0);
      c.setProgressMonitor(ftpMgr.recvProgress);
      
      byte[] buffer = c.get("card.nfo");
      Properties pty = new Properties();
      pty.load( new ByteArrayInputStream(buffer) );
      
      densiteMgr.setSlot(Integer.parseInt(pty.getProperty("SLOT")));
      // MEDIA_PART_SIZE is multiplied by 1024, so 500 becomes 512000. A missing SLOT or
      // MEDIA_PART_SIZE throws NumberFormatException, which is caught below. Since the slot is
      // applied first, it keeps its new value even if the size fails to parse.
      setDiskSize(Long.parseLong(pty.getProperty("MEDIA_PART_SIZE")) * 1024);
      setName(pty.getProperty("NAME", "<unknown>"));
    } catch (Exception e)
    {
      log.error("loadCardInfo - Error loading card information",e);
    } finally
    {
      if (c != null) this.releaseFTPClient(c);
    }
  }
    
  /**
   * Load the Card information, such as the slot address and disk size
   */
  public void loadCardInfo(FTPClient c)
  {
    // Listeners get "loadingCardInfo" before the read and "loadCardInfo" after it, even when
    // loading failed. Old and new values differ, so both events are always delivered.
    log.info("loadCardInfo");
    boolean mine=false;
    
    // Notify listeners that the card information is being loaded
    pcs.firePropertyChange("loadingCardInfo", "false", "true");
    try {
      // mine records whether this method obtained the client, and only then does finally release
      // it. A client passed in by the caller stays open for the caller to release.
      if (c == null) { c = ftpMgr.getFTPClient(0); mine=true; }
      c.setProgressMonitor(ftpMgr.recvProgress);

      byte[] buffer = c.get("card.nfo");
      Properties pty = new Properties();
      pty.load( new ByteArrayInputStream(buffer) );

      densiteMgr.setSlot(Integer.parseInt(pty.getProperty("SLOT")));
      setDiskSize(Long.parseLong(pty.getProperty("MEDIA_PART_SIZE")) * 1024);
      setName(pty.getProperty("NAME", "<unknown>"));
    } catch (IOException ioe) {
      log.error("loadCardInfo",ioe);
    } catch (FTPException ftpe){
      log.error("loadCardInfo",ftpe);
    } catch (Exception e) {
      log.error("loadCardInfo",e);
    } finally {
    	if (mine) this.releaseFTPClient(c);
    }
    // Notify listeners that the card information has been loaded
	pcs.firePropertyChange("loadCardInfo", "false", "true");
  }

  
  /**
   * Verifiy and validate a list of file names by matching pairs of files
   * with common prefix but different extensions. 
   * <br><b>i.e. 
   * <br>1.extA<br>1.extB<br>would be validated while<br>
   * 1.extA<br>2.extB<br>would be left unpaired</b>
   * @param listFileToValidate raw list of all the files available on Card
   * @param extA file extension of one type of file
   * @param extB file extension of another type of file
   * @param corruptedFiles list of files with invalid names or invalid with the
   * process
   * @return list of uid of all the validated files
   */
  private List<Integer> validateExtensionFiles(String[] listFileToValidate, 
      String extA, String extB, List<String> corruptedFiles)
  {
    // A null listing yields null rather than an empty list. corruptedFiles must be non-null
    // whenever a name can fail to parse, since failures are added to it directly.
    if (listFileToValidate == null) return null;
    List<Integer> validatedUid = new ArrayList<Integer>();
    Map<Integer, String> mapExtA = new HashMap<Integer, String>();
    Map<Integer, String> mapExtB = new HashMap<Integer, String>();
    List<String> remainingFiles = new ArrayList<String>();
    int lengthExtA = extA.length();
    int lengthExtB = extB.length();
    
    // Loop over the raw, unfiltered list
    for (String fileName: listFileToValidate)
    {
      // Extension A is tested first, so a name ending in both extensions is treated as A. The uid
      // is the text before the extension, e.g. "12.vat" gives 12. Two names that parse to the same
      // number, such as "012.vat" and "12.vat", collide in the map: the later one replaces the
      // earlier, which is then neither validated nor marked corrupted.
      if (fileName.endsWith(extA)) // extension A
      {
        String tempUid = fileName.substring(0,fileName.length() - lengthExtA);
        try
        {
          mapExtA.put(Integer.parseInt(tempUid), fileName);
        }
        catch (NumberFormatException nfe)  // file named incorrectly
        {
          log.warn("validateExtensionFiles - Found an invalid file : " + tempUid + ", setting as corrupted");
          corruptedFiles.add(fileName);
        }
      }
      else if (fileName.endsWith(extB)) // extension B
      {
        String tempUid = fileName.substring(0,fileName.length() - lengthExtB);
        try
        {
          mapExtB.put(Integer.parseInt(tempUid), fileName);
        }
        catch (NumberFormatException nfe)  // file named incorrectly
        {
          log.warn("validateExtensionFiles - Found an invalid file : " + tempUid + ", setting as corrupted");
          corruptedFiles.add(fileName);
        }
      }
      else // other "unusual" extension types
      {
        // A name with any other extension is kept aside only if the text before its first dot
        // parses as an int. For example, "12.jpg" is kept, while "abc.jpg" and "README" are marked
        // corrupted.
        int pos = fileName.indexOf('.'); 
        if (pos < 0)
        {
         corruptedFiles.add(fileName);
        }
        else
        {
          String tempUid = fileName.substring(0,pos);           
          try
          {
            Integer.parseInt(tempUid);
            remainingFiles.add(fileName);
          }
          catch (NumberFormatException nfe)  // file named incorrectly
          {
            log.warn("validateExtensionFiles - Found an invalid file : " + tempUid + ", setting as corrupted");
            corruptedFiles.add(fileName);
          } // end try
        }
      }       
    }
    
    // Now match pairs of files having same prefix (same Uid) but different
    // extension    
    for (Integer uid : mapExtA.keySet())
    {
      // First match all equal prefix file with "known" extensions
      if (mapExtB.get(uid) != null)
        validatedUid.add(uid);
    }
    
    // Remove from the hash map the validated file
    for (Integer uid: validatedUid)
    {
      // Validated uids are removed only after the pairing loop, because removing from mapExtA
      // while iterating its keySet would throw ConcurrentModificationException.
      mapExtA.remove(uid);
      mapExtB.remove(uid);
    }
    
    //now match pair of files having same prefix (same Uid) but different 
    // extension with other existing files
    List<String> removeFile = new ArrayList<String>();
    // A leftover file that shares a uid with an unpaired A or B file belongs to a broken set and
    // is marked corrupted too. For example, "13.vat" with no "13.mj2" also pulls "13.jpg" into
    // corruptedFiles. By contrast, "12.jpg" next to a valid 12 pair stays untouched and is never
    // reported.
    for (Integer uid : mapExtA.keySet())
    {
      for (String fileName: remainingFiles)
      {
        String tempUid = fileName.substring(0,fileName.indexOf('.'));
        try
        {
          // parseInt returns an int, so uid is unboxed and the comparison is numeric, not by
          // reference.
          if (Integer.parseInt(tempUid) == uid)
          {
            corruptedFiles.add(fileName);
            removeFile.add(fileName);
          }
        } catch (NumberFormatException e) { }
      }// end inner for loop
      // remove from the list file which were found with matching Uid
      for (String fileName: removeFile)
      {
        // Matches are collected in removeFile and removed after the inner loop, because removing
        // from remainingFiles during the for-each would throw ConcurrentModificationException.
        // removeFile is cleared afterwards so one uid's matches are not removed again for the next
        // uid.
        remainingFiles.remove(fileName);
      }
      removeFile.clear();
    }// end outer for loop
    for (Integer uid : mapExtB.keySet())
    {
      for (String fileName: remainingFiles)
      {
        String tempUid = fileName.substring(0,fileName.indexOf('.'));
        try
        {
          if (Integer.parseInt(tempUid) == uid)
          {
            corruptedFiles.add(fileName);
            removeFile.add(fileName);
          }
        } catch (NumberFormatException e) { }
      }// end inner for loop
      // remove from the list file which were found with matching Uid
      for (String fileName: removeFile)
      {
        remainingFiles.remove(fileName);
      }
      removeFile.clear();
    }// end outer for loop
    
    // Mark unpaired files as corrupted
    corruptedFiles.addAll(mapExtA.values());
    corruptedFiles.addAll(mapExtB.values());
    // The order of the returned uids follows HashMap iteration, not the listing order or numeric
    // order.
    return validatedUid;
  }

  /**
   * Get all the thumbnails available on the card
   * @return map of the thumbnails by uid
   */
  public Map<Integer, ImageCache.SmartImage> loadAllThumbnails()
  {
    long elapsedTime = 0;
    long startTime = 0;
    Map<Integer, ImageCache.SmartImage> allThumbnails = new HashMap<Integer, ImageCache.SmartImage>();
    if (log.isDebugEnabled()) 
    {
      log.debug("getAllThumbnails - BEGIN");
      startTime = System.currentTimeMillis();
    }
    FTPClient  c = null;
    try
    {
      c = getFTPClient(0);
      c.setProgressMonitor(ftpMgr.recvProgress);
      c.chdir("video");
      String[] listFiles = c.dir("*.jpg");
      List<Integer> listThumbUid = new ArrayList<Integer>();
      for (String file: listFiles)
      {
        // The last four characters (".jpg") are dropped. Non-numeric names are skipped without
        // being reported.
        String uid = file.substring(0, file.length() - 4); // don't include '.jpg' 
        try
        {
          listThumbUid.add(Integer.valueOf(uid));
        }
        catch (NumberFormatException nfe) {}
      }
      // The threshold compares the raw listing length, not the count of numeric uids.
      if (listFiles.length > NB_THUMBNAIL_LOADING_THREAD)
      {
        allThumbnails.putAll(startThreadedThumbnailLoad(listThumbUid));
      }
      else
      {
        for (Integer uid: listThumbUid)
         {
           ImageCache.SmartImage img = ImageCache.getImage(new URL("ftp://" + FTPManager.USERNAME + ':' + FTPManager.PASSWORD + '@' + ftpMgr.getAddress() + "/video/" + uid + ".jpg"));
           allThumbnails.put(uid, img);
         }
      }
    }
    catch (Exception e)
    {
      log.error("getAllThumbnails - Exception while loading AudioEssences", e);
    }
    finally 
    { 
      if (c != null) releaseFTPClient(c); 
    }
    if (log.isDebugEnabled()) 
    {
    long endTime = System.currentTimeMillis();
    elapsedTime = endTime - startTime;
    log.debug("getAllThumbnails - END, completed in " + elapsedTime + " ms");
    }
    return allThumbnails;
  }
  
  /**
   * Load in a list all the {@link VideoEssence} existing on the card. A list
   * of corrupted file(s) name(s) also need to be passed to find out if any
   * corrupted files exist. If so, it will be populated by this method with
   * the appropriate corrupted file(s) name(s).
   * @param corruptedFiles Initialized list of string object to which corrupted
   * file names will be added to.
   * @return A list of existing VideoEssence on the Card
   */
  public List<VideoEssence> loadAllVideoEssences(List<String> corruptedFiles)
  {
    long elapsedTime = 0;
    long startTime = 0;
    List<VideoEssence> allVdoEss = new ArrayList<VideoEssence>();
    if (log.isDebugEnabled()) 
    {
      log.debug("getAllVideoEssences - BEGIN");
      startTime = System.currentTimeMillis();
    }
    FTPClient  c = null;
    try
    {
      c = getFTPClient(0);
      c.setProgressMonitor(ftpMgr.recvProgress);
      c.chdir("video");
      String[] listFiles = c.dir();
      // The pairs are .vat with .mj2. Unpaired or non-numeric names go to corruptedFiles, which
      // therefore must be non-null.
      List<Integer> listVdoUid = validateExtensionFiles(listFiles, ".vat", ".mj2", corruptedFiles);
      // Above NB_VIDEO_LOADING_THREAD uids, the work moves to worker threads, each with its own
      // client. Otherwise uids load one after another on c, and the first failing uid ends the
      // loop, keeping only the essences loaded so far.
      if (listVdoUid.size() > NB_VIDEO_LOADING_THREAD)
      {
        allVdoEss.addAll(startThreadedVideoLoad(listVdoUid));
      }
      else
      {
        for (Integer uid: listVdoUid)
        {
          allVdoEss.add(loadVideoEssence(c, uid));
        }
      }
    }
    catch (Exception e)
    {
      log.error("getAllVideoEssences - Exception while loading AudioEssences", e);
    }
    finally 
    { 
      if (c != null) releaseFTPClient(c); 
    }
    if (log.isDebugEnabled()) 
    {
    long endTime = System.currentTimeMillis();
    elapsedTime = endTime - startTime;
    log.debug("getAllVideoEssences - END, completed in " + elapsedTime + " ms");
    }
    return allVdoEss;
  }

  /**
   * Load in a video essence
   * @param uid
   * @param corruptedFiles a non null list to aid in deleting corrupted files
   * @return the video essence, or null if it couldn't be loaded
   */
  public VideoEssence loadVideoEssence(int uid, List<String> corruptedFiles)
  {
    VideoEssence vdoBE = null;
    FTPClient c= null;
    try
    {
      c = getFTPClient(0);
      c.chdir("video");
      // The .mj2 file must exist, even though only the .vat file is read here.
      if (!c.exists(uid + ".mj2")) 
      {
        throw new Exception("File " + uid + ".mj2 does not exist");
      }
      vdoBE = loadVideoEssence(c, uid);
      ImageCache.SmartImage img = null;
      if (c.exists(uid + ".jpg"))
      {
        img = ImageCache.getImage(new URL("ftp://" + FTPManager.USERNAME + ':' + FTPManager.PASSWORD + '@' + ftpMgr.getAddress() + "/video/" + uid + ".jpg"));
      }
      else
      {
        log.warn("getVideoEssence - Unable to retrieve thumbnail for video uid " + uid);
      }
      if (img != null) vdoBE.setThumbnail(img);
    }
    catch (Exception e)
    {
      log.error("getVideoEssence - Error retrieving video essence " + uid);
      try
      {
        if (corruptedFiles != null && c != null)
        {
          String jpgName = "", vatName = "", mj2Name = "", metaName = "";
          vatName = uid + ".vat";
          mj2Name = uid + ".mj2";
          
          boolean vatExist = c.exists(vatName);
          boolean mj2Exist = c.exists(mj2Name);
          // Both files present means the failure was not a missing file, so nothing is marked.
          // Returning from inside the catch still runs the finally block.
          if (vatExist && mj2Exist) // non corrupted file detected, return
            return vdoBE;
          else // at least one file doesn't exist
          {
            jpgName = uid + ".jpg";
            metaName = uid + ".meta";
            // Otherwise any surviving companions (.vat, .mj2, .jpg, .meta) are listed so the whole
            // set can be deleted together.
            if (vatExist)
              corruptedFiles.add(vatName);
            if (mj2Exist)
              corruptedFiles.add(mj2Name);
            if (c.exists(jpgName))
              corruptedFiles.add(jpgName);
            if (c.exists(metaName))
              corruptedFiles.add(metaName);
          }
        }
      } // end try
      catch (Exception e1)
      {
        log.error("loadVideoEssence - Exception while listing corrupted files", e1);
      }
    }
    finally 
    {
      releaseFTPClient(c);
    }
    return vdoBE;
  }
  
  /**
   * Load a video essence without closing the given FTP client
   * @param c
   * @param uid
   * @return An initialized Video Essence object
   * @throws Exception
   */
  public VideoEssence loadVideoEssence(FTPClient c, int uid) throws Exception
  {
     if (log.isDebugEnabled()) log.debug("getVideoEssence " + uid);
      byte[] buffer = c.get(uid + ".vat");
      Properties pty = new Properties();
      pty.load( new ByteArrayInputStream(buffer) );
      return new VideoEssence(pty, uid);
  }
  
  /**
   * Load all the ClipList from the card
   * @return List of ClipList
   */
  public List<ClipList> loadAllClipLists(List<String> corruptedFiles)
  {
    long elapsedTime = 0;
    long startTime = 0;
    List<ClipList> allClipLists = new ArrayList<ClipList>();
    if (log.isDebugEnabled()) 
    {
      log.debug("getAllClipLists - BEGIN");
      startTime = System.currentTimeMillis();
    }
    FTPClient  c = null;
      try
      {
        c = getFTPClient(0);
        c.setProgressMonitor(ftpMgr.recvProgress);
        String[] clipListFileName = c.dir("*.clist");
        List<Integer> clipListUid = new ArrayList<Integer>();
        int uid;
        for (String clipListName: clipListFileName)
        {
          try 
          {
            // The substring drops the six characters of ".clist", so "42.clist" gives uid 42. The
            // listing is taken in the client's starting directory, with no chdir.
            uid = Integer.valueOf(clipListName.substring(0, clipListName.length() - 6));
            clipListUid.add(uid);
          } catch (NumberFormatException e0)
          {
            log.warn("getAllClipLists - Found invalid cliplist name : " + clipListName + " setting as corrupted");
            corruptedFiles.add(clipListName);
          }
        }// end for loop
        // Above NB_CLIPLIST_LOADING_THREAD uids the load is threaded; otherwise the first failing
        // cliplist ends the sequential loop.
        if (clipListUid.size() > NB_CLIPLIST_LOADING_THREAD)
          allClipLists.addAll(startThreadedClipListLoad(clipListUid));
        else
        {
          for (Integer clipListID: clipListUid)
          {
            allClipLists.add(loadClipList(c, clipListID));
          }
        }
      }
      catch (Exception e)
      {
        log.error("getAllClipLists - Exception while loading ClipLists", e);
      }
      finally 
      { 
        if (c != null) releaseFTPClient(c); 
      }
    if (log.isDebugEnabled()) 
    {
      long endTime = System.currentTimeMillis();
      elapsedTime = endTime - startTime;
      log.debug("getAllClipLists - END, completed in " + elapsedTime + " ms");
    }
    return allClipLists;
  }
  
  /**
   * Load the ClipList with the given uid from the card
   * @return ClipList
   * @throws Exception If any error loading occurs
   */
  public ClipList loadClipList(int uid) throws Exception
  {
    FTPClient  c = null;
    ClipList cl = null;
    try
    {
      c = getFTPClient(0);
      cl = loadClipList(c, uid);
    }
    catch (Exception e)
    {
      log.error("getClipList - Error retrieving ClipList " + uid);
      // The failure is logged here and rethrown to the caller; the client is still released by
      // finally.
      throw e;
    }
    finally 
    { 
      if (c != null) releaseFTPClient(c); 
    }
    return cl;
  }
  
  /**
   * Load a {@link ClipList} with a given uid
   * @param c FTP Client (must not be closed from within this method)
   * @param uid uid of the cliplist to load
   * @return ClipList object
   * @throws IOException
   * @throws FTPException
   */
  public ClipList loadClipList(FTPClient c, int uid) throws IOException, FTPException
  {
    byte[] buffer = c.get(uid + ".clist");
    Properties pty = new Properties();
    pty.load( new ByteArrayInputStream(buffer) );
    return new ClipList(pty, uid);
  }
  
  public List<Clip> loadAllClips(List<String> corruptedFiles)
  {
    long elapsedTime = 0;
    long startTime = 0;
    List<Clip> allClips = new ArrayList<Clip>();
    if (log.isDebugEnabled()) 
    {
      log.debug("getAllClips - BEGIN");
      startTime = System.currentTimeMillis();
    }
    FTPClient  c = null;
      try
      {
        c = getFTPClient(0);
        c.setProgressMonitor(ftpMgr.recvProgress);
        String[] clipFileName = c.dir("*.clip");
        List<Integer> clipUid = new ArrayList<Integer>();
        int uid;
        for (String clipName: clipFileName)
        {
          try 
          {
            // The substring drops the five characters of ".clip", so "7.clip" gives uid 7.
            uid = Integer.valueOf(clipName.substring(0, clipName.length() - 5));
            clipUid.add(uid);
          } catch (NumberFormatException e0)
          {
            log.warn("getAllClips - Found invalid clip name : " + clipName + " setting as corrupted");
            corruptedFiles.add(clipName);
          }
        }// end for loop
        // Above NB_CLIP_LOADING_THREAD uids the load is threaded; otherwise the first failing clip
        // ends the sequential loop.
        if (clipUid.size() > NB_CLIP_LOADING_THREAD)
        {
          allClips.addAll(startThreadedClipLoad(clipUid));
        }
        else
        {
          for (Integer clipID: clipUid)
          {
            allClips.add(loadClip(c, clipID));
          }
        }
      }
      catch (Exception e)
      {
        log.error("getAllClips - Exception while loading Clips", e);
      }
      finally 
      { 
        if (c != null) releaseFTPClient(c); 
      }
    if (log.isDebugEnabled()) 
    {
      long endTime = System.currentTimeMillis();
      elapsedTime = endTime - startTime;
      log.debug("getAllClips - END, completed in " + elapsedTime + " ms");
    }
    return allClips;
  }
  
  public Clip loadClip(int uid) throws Exception
  {
    FTPClient  c = null;
    Clip tempClip = null;
    try
    {
      c = getFTPClient(0);
      tempClip = loadClip(c, uid);
    } 
    catch (Exception e)
    {
      log.error("loadClip - Exception loading clip " + uid, e);
      // The exception is rethrown after logging, and the client is released in finally either way.
      throw e;
    }
    finally 
    { 
      if (c != null) releaseFTPClient(c); 
    }
    
    
    return tempClip;
  }
  
  public Clip loadClip(FTPClient c, int uid) throws FTPException, IOException
  {
    byte[] buffer = c.get(uid + ".clip");
    Properties pty = new Properties();
    pty.load( new ByteArrayInputStream(buffer) );
    return new Clip(pty, uid);
  }
    
  /**
   * Rename an existing {@link ClipList}
   * @param from the uid of the cliplist being renamed
   * @param to the uid of the cliplist which is to be renamed to
   * @throws IOException
   * @throws FTPException
   */
  public void renameClipList(int from, int to) throws IOException, FTPException
  {
    // Renaming to the same uid does nothing and takes no client. The rename uses mode 1, so
    // getFTPClient refuses it during playback or record.
    if (from != to)
    {
      FTPClient c = null;
      try
      {
        c = getFTPClient(1);
        c.rename(from + ".clist", to + ".clist");
      }
      finally 
      {
        releaseFTPClient(c);
      }
    }
  }
  
  /** 
   * This method insures to delete a file from the server (card) within a given
   * working directory. If no working directory is given, the file will be 
   * looked for within the current directory (which is the media folder).
   * The method checks if the file exists before issuing a delete command
   * in order to avoid exceptions if the file doesn't exist.
   * @param workingDir the working directory in which the file is located (can be
   * null if nothing is given. e.g.: "audio")
   * @param listFiles the names of the files to delete
   * @return the files which couldn't be deleted
   */
  public List<String> delete(String workingDir, List<String> listFiles)
  {
    List<String> errorFiles = new ArrayList<String>();
    FTPClient c = null;
    try
    {
      // Mode 1 is refused during playback or record. In that case, or if the chdir fails, the
      // whole input list comes back as failed.
      c = getFTPClient(1);
      if (workingDir != null)
      {
        c.chdir(workingDir);
      } 
    } catch (Exception e) 
    {
      log.error("delete - Unable to initialise ftp " + workingDir); 
      if (c != null) releaseFTPClient(c);
      return listFiles;
    }    
    // All files are deleted in order on this one client.
    for (String file: listFiles)
    {
      if (!delete(file, c))
        errorFiles.add(file);
    }
    releaseFTPClient(c);// release FTP before exiting
    return errorFiles;
  }
  
  public boolean delete(String uid, FTPClient c)
  {
    // A file that is not present counts as deleted. Only an exception from the delete itself makes
    // this return false.
    if (ftpMgr.isFilePresent(uid, c)) // file exists ?
    {
      try
      {
        c.delete(uid);
        return true;
      } catch (Exception e) { }
    }
    else
      return true;
    return false;
  }
    
  public List<AudioEssence> loadAllAudioEssences(List<String> corruptedFiles)
  {
    
    long elapsedTime = 0;
    long startTime = 0;
    List<AudioEssence> allAudioEss = new ArrayList<AudioEssence>();
    if (log.isDebugEnabled()) 
    {
      log.debug("getAllAudioEssences - BEGIN");
      startTime = System.currentTimeMillis();
    }
    FTPClient  c = null;
    try
    {
      c = getFTPClient(0);
      c.setProgressMonitor(ftpMgr.recvProgress);
      c.chdir("audio");
      String[] listFiles = c.dir();
      // The pairs are .aat with .wav, read from the "audio" directory.
      List<Integer> listAudioUid = validateExtensionFiles(listFiles, ".aat", ".wav", corruptedFiles);
      // Above NB_AUDIO_LOADING_THREAD uids the load is threaded; otherwise the first failing uid
      // ends the loop, keeping the essences loaded so far.
      if (listAudioUid.size() > NB_AUDIO_LOADING_THREAD)
      {
        allAudioEss.addAll(startThreadedAudioLoad(listAudioUid));
      }
      else
      {
        for (Integer uid: listAudioUid)
        {
          allAudioEss.add(loadAudioEssence(c, uid));
        }
      }
    }
    catch (Exception e)
    {
      log.error("getAllAudioEssences - Exception while loading AudioEssences", e);
    }
    finally 
    { 
      if (c != null) releaseFTPClient(c); 
    }
    if (log.isDebugEnabled()) 
    {
    long endTime = System.currentTimeMillis();
    elapsedTime = endTime - startTime;
    log.debug("getAllAudioEssences - END, completed in " + elapsedTime + " ms");
    }
    return allAudioEss;
  }
  
  private List<ClipList> startThreadedClipListLoad(List<Integer> allClipListUid)
  {
    int nbThreads = NB_CLIPLIST_LOADING_THREAD;
    int totalListSize = allClipListUid.size();
    Thread[] tabThread = new Thread[nbThreads];
    // All workers share this list and add to it under its own lock. The resulting order depends on
    // thread timing, not on the uid order.
    List<ClipList> listOutputClipList = new ArrayList<ClipList>();
    ClipListLoadingThread thread;
    if (log.isDebugEnabled()) log.debug("startThreadedClipListLoad - complete list size " + totalListSize);  
    for (int i = 0; i < nbThreads; ++i)
    {
      List<Integer> partialList = new ArrayList<Integer>();
      // Each thread gets totalListSize / nbThreads entries and the last thread also takes the
      // remainder. Example: 10 uids over 4 threads give the ranges [0,2), [2,4), [4,6) and [6,10).
      // This is only called with more entries than threads, so no range is empty.
      int offsetBegin = (totalListSize / nbThreads) * i;
      int offsetEnd = (totalListSize / nbThreads) * (i + 1);
      if (i == nbThreads - 1) offsetEnd = totalListSize;
      partialList.addAll(allClipListUid.subList(offsetBegin, offsetEnd));
      if (log.isDebugEnabled()) log.debug("startThreadedClipListLoad - Thread" + i + " working list size:" + partialList.size());
      thread = new ClipListLoadingThread(partialList,
                                      listOutputClipList,
                                      "ClipListLoadingThread-" + i);
      tabThread[i] = thread;
      tabThread[i].start(); 
      
    }
    for (int i = 0; i < nbThreads; ++i) 
    {
      try 
      {
        // An interrupted join stops waiting for that worker only, so the returned list may not yet
        // hold everything that worker loads.
        tabThread[i].join();
      } catch (InterruptedException e) 
      {
        log.error("startThreadedClipListLoad - Error in thread" + i, e);
      }
    }
    return listOutputClipList;
  }
  
  private List<Clip> startThreadedClipLoad(List<Integer> allClipUid)
  {
    int nbThreads = NB_CLIP_LOADING_THREAD;
    int totalListSize = allClipUid.size();
    Thread[] tabThread = new Thread[nbThreads];
    List<Clip> listOutputClip = new ArrayList<Clip>();
    ClipLoadingThread thread;
    if (log.isDebugEnabled()) log.debug("startThreadedClipLoad - complete list size " + totalListSize);  
    for (int i = 0; i < nbThreads; ++i)
    {
      List<Integer> partialList = new ArrayList<Integer>();
      // Same split as the cliplist loader: for example, 7 uids give [0,1), [1,2), [2,3) and [3,7).
      int offsetBegin = (totalListSize / nbThreads) * i;
      int offsetEnd = (totalListSize / nbThreads) * (i + 1);
      if (i == nbThreads - 1) offsetEnd = totalListSize;
      partialList.addAll(allClipUid.subList(offsetBegin, offsetEnd));
      if (log.isDebugEnabled()) log.debug("startThreadedClipLoad - Thread" + i + " working list size:" + partialList.size());
      thread = new ClipLoadingThread(partialList,
                                      listOutputClip,
                                      "ClipLoadingThread-" + i);
      tabThread[i] = thread;
      tabThread[i].start(); 
      
    }
    for (int i = 0; i < nbThreads; ++i) 
    {
      try 
      {
        tabThread[i].join();
      } catch (InterruptedException e) 
      {
        log.error("startThreadedClipLoad - Error in thread" + i, e);
      }
    }
    return listOutputClip;
  }
  
  private List<VideoEssence> startThreadedVideoLoad(List<Integer> allVideoUid)
  {
    int nbThreads = NB_VIDEO_LOADING_THREAD;
    int totalListSize = allVideoUid.size();
    Thread[] tabThread = new Thread[nbThreads];
    List<VideoEssence> listOutputVideo = new ArrayList<VideoEssence>();
    VideoEssenceLoadingThread thread;
    if (log.isDebugEnabled()) log.debug("startThreadedVideoLoad - complete list size " + totalListSize);  
    for (int i = 0; i < nbThreads; ++i)
    {
      List<Integer> partialList = new ArrayList<Integer>();
      // Same split: each thread gets size / 4 uids and the last thread gets the rest.
      int offsetBegin = (totalListSize / nbThreads) * i;
      int offsetEnd = (totalListSize / nbThreads) * (i + 1);
      if (i == nbThreads - 1) offsetEnd = totalListSize;
      partialList.addAll(allVideoUid.subList(offsetBegin, offsetEnd));
      if (log.isDebugEnabled()) log.debug("startThreadedVideoLoad - Thread" + i + " working list size:" + partialList.size());
      thread = new VideoEssenceLoadingThread(partialList,
                                      listOutputVideo,
                                      "VideoLoadingThread-" + i);
      tabThread[i] = thread;
      tabThread[i].start(); 
      
    }
    for (int i = 0; i < nbThreads; ++i) 
    {
      try 
      {
        tabThread[i].join();
      } catch (InterruptedException e) 
      {
        log.error("startThreadedVideoLoad - Error in thread" + i, e);
      }
    }
    return listOutputVideo;
  }
  
  private List<AudioEssence> startThreadedAudioLoad(List<Integer> allAudioUid)
  {
    int nbThreads = NB_AUDIO_LOADING_THREAD;
    int totalListSize = allAudioUid.size();
    Thread[] tabThread = new Thread[nbThreads];
    List<AudioEssence> listOutputAudio = new ArrayList<AudioEssence>();
    AudioEssenceLoadingThread thread;
    if (log.isDebugEnabled()) log.debug("startThreadedAudioLoad - complete list size " + totalListSize);  
    for (int i = 0; i < nbThreads; ++i)
    {
      List<Integer> partialList = new ArrayList<Integer>();
      // Same split as the other loaders: the last thread picks up the remainder of size / 4.
      int offsetBegin = (totalListSize / nbThreads) * i;
      int offsetEnd = (totalListSize / nbThreads) * (i + 1);
      if (i == nbThreads - 1) offsetEnd = totalListSize;
      partialList.addAll(allAudioUid.subList(offsetBegin, offsetEnd));
      if (log.isDebugEnabled()) log.debug("startThreadedAudioLoad - Thread" + i + " working list size:" + partialList.size());
      thread = new AudioEssenceLoadingThread(partialList,
                                      listOutputAudio,
                                      "AudioLoadingThread-" + i);
      tabThread[i] = thread;
      tabThread[i].start(); 
      
    }
    for (int i = 0; i < nbThreads; ++i) 
    {
      try 
      {
        tabThread[i].join();
      } catch (InterruptedException e) 
      {
        log.error("startThreadedAudioLoad - Error in thread" + i, e);
      }
    }
    return listOutputAudio;
  }
  
  private Map<Integer, ImageCache.SmartImage> startThreadedThumbnailLoad(List<Integer> allThumbUid)
  {
    int nbThreads = NB_THUMBNAIL_LOADING_THREAD;
    int totalListSize = allThumbUid.size();
    Thread[] tabThread = new Thread[nbThreads];
    // HashMap is not thread-safe, so workers put into it under the map's own lock.
    Map<Integer, ImageCache.SmartImage> mapOutputThumb = new HashMap<Integer, ImageCache.SmartImage>();
    ThumbnailLoadingThread thread;
    if (log.isDebugEnabled()) log.debug("startThreadedThumbnailLoad - complete list size " + totalListSize);  
    for (int i = 0; i < nbThreads; ++i)
    {
      List<Integer> partialList = new ArrayList<Integer>();
      // This is entered when the raw *.jpg listing exceeds NB_THUMBNAIL_LOADING_THREAD, but only
      // numeric names reach this list, so it can be shorter than nbThreads. Example: 5 uids give 5
      // / 6 = 0 per thread, so the first five threads get empty ranges and the last takes all 5.
      int offsetBegin = (totalListSize / nbThreads) * i;
      int offsetEnd = (totalListSize / nbThreads) * (i + 1);
      if (i == nbThreads - 1) offsetEnd = totalListSize;
      partialList.addAll(allThumbUid.subList(offsetBegin, offsetEnd));
      if (log.isDebugEnabled()) log.debug("startThreadedThumbnailLoad - Thread" + i + " working list size:" + partialList.size());
      thread = new ThumbnailLoadingThread(partialList,
                                      mapOutputThumb,
                                      "ThumbnailLoadingThread-" + i);
      tabThread[i] = thread;
      tabThread[i].start(); 
      
    }
    for (int i = 0; i < nbThreads; ++i) 
    {
      try 
      {
        tabThread[i].join();
      } catch (InterruptedException e) 
      {
        log.error("startThreadedThumbnailLoad - Error in thread" + i, e);
      }
    }
    return mapOutputThumb;
  }
 
  public List<String> startThreadedFileDelete(List<String> listSrcFiles, String workingDir)
  {
    List<String> errorFiles = new ArrayList<String>();
    int nbFiles = listSrcFiles.size();
    int maxThreads = 4;
    // The thread count is capped by the number of files. An empty list starts no threads, never
    // reaches the division, and returns an empty error list. Example: 5 files use 4 threads with
    // ranges [0,1), [1,2), [2,3) and [3,5).
    if (nbFiles < maxThreads) maxThreads = nbFiles;
    Thread[] tabThread;
    int nbThreads = maxThreads;
    tabThread = new Thread[nbThreads];
    FileDeleteThread thread;
    for (int i = 0; i < nbThreads; ++i)
    {
      List<String> partialList = new ArrayList<String>();
      int offsetBegin = (nbFiles / nbThreads) * i;
      int offsetEnd = (nbFiles / nbThreads) * (i + 1);
      if (i == nbThreads - 1) offsetEnd = nbFiles;
      partialList.addAll(listSrcFiles.subList(offsetBegin, offsetEnd));
      if (log.isDebugEnabled()) log.debug("startThreadedFileDelete - Thread" + i + " working list size:" + partialList.size());
      String threadName = "media/" + ((workingDir != null)?(workingDir + "/"):""); 
      thread = new FileDeleteThread(partialList, workingDir, errorFiles,"DeleteThread(" + threadName + ")-" + i);
      tabThread[i] = thread;
      tabThread[i].start(); 
      
    }
    for (int i = 0; i < nbThreads; ++i) 
    {
      try 
      {
        tabThread[i].join();
      } catch (InterruptedException e) 
      {
        log.error("startThreadedFileDelete - Error in thread" + i, e);
      }
    }
    return errorFiles;
  }
  
  /**
   * Load an audio essence file given the file Uid
   * @param uid file uid
   * @param corruptedFiles Initialized String List containing the file name,
   * if we have to log as corrupted file.
   * @return The {@link AudioEssence} object initialized with the Uid
   */
  public AudioEssence loadAudioEssence(int uid, List<String> corruptedFiles)
  {
    FTPClient c = null;
    AudioEssence tempAE = null;
    try
    {
      c = getFTPClient(0);
      c.chdir("audio");
      // Only the .wav file is checked up front; a missing .aat surfaces as an exception from the
      // load itself.
      if(!c.exists(uid + ".wav"))
        throw new Exception("File " + uid + ".wav does not exist");
      else
        tempAE = loadAudioEssence(c, uid);
    } 
    catch (Exception e)
    {
      log.error("Error retrieving AudioEssence " + uid);
      try
      {
        if (corruptedFiles != null && c != null)
        {
          String aatName = "", wavName = "";
          aatName = uid + ".aat";
          wavName = uid + ".wav";
          boolean aatExist = c.exists(aatName), wavExist = c.exists(wavName);
          // Both names are added when either file is missing, including the one that does not
          // exist. delete(String, FTPClient) treats an absent file as deleted.
          if (!aatExist || !wavExist) // at least 1 file is not present on card with matching uid
          {
            corruptedFiles.add(aatName);
            corruptedFiles.add(wavName);
          }
        } // end if 
      } catch (Exception e1)
      {
        log.error("loadAudioEssence - Exception while listing corrupted files", e1);
      }
    }
    finally {releaseFTPClient(c);}
    return tempAE;
  }
  
  /**
   * Load a new AudioEssence without closing the FTP connection
   * @param c
   * @param uid
   * @return the loaded AudioEssence
   * @throws Exception
   */
  public AudioEssence loadAudioEssence(FTPClient c, int uid) throws Exception
  {
    if (log.isDebugEnabled()) log.debug("getAudioEssence " + uid);
    byte[] buffer = c.get(uid + ".aat");
    Properties pty = new Properties();
    pty.load( new ByteArrayInputStream(buffer) );
    return new AudioEssence(pty, uid);
  }

  /**
   * Verify if a given file exists. (e.g.: mediafolder/audio/123.wav)
   * @param name The file name to look for on the card
   * @return true if the file exist, otherwise false
   * @throws Exception 
   */
  public boolean isFileExist(String name) throws Exception
  {
    FTPClient c = null;
    try
    {
      c = getFTPClient(0);
      // The path is resolved against the client's starting directory, so files in subfolders need
      // their folder prefix, e.g. "audio/123.wav".
      return c.exists(name);
    }
    catch (Exception e)
    {
      throw new Exception("Exception checking file existance", e);
    }
    finally 
    { 
      if (c != null) releaseFTPClient(c); 
    }
  }
  public void putFile(String filenameLocal, String filenameRemote,
                      InputStream is, FTPClient client, FTPProgressMonitor loadProgress)
                      throws FTPException, IOException 
  {
    ftpMgr.putFile(filenameLocal, filenameRemote, is, client, loadProgress);
  }
  
  public void putFile(String filenameLocal, String filenameRemote,
              InputStream is, FTPClient client) throws FTPException, IOException 
  {
    ftpMgr.putFile(filenameLocal, filenameRemote, is, client);
  }
  
  public void getFile(String filenameLocal, String filenameRemote, OutputStream os, FTPClient client) 
  throws IOException, FTPException
  {
    ftpMgr.getFile(filenameLocal, filenameRemote, os, client);
  }
  
  public void getFile(String filenameLocal, String filenameRemote, OutputStream os, FTPClient client, FTPProgressMonitor loadProgress) 
      throws IOException, FTPException
  {
    ftpMgr.getFile(filenameLocal, filenameRemote, os, client, loadProgress);
  }
  
  /**
   * Send the command to get File markers for a given clip
   * 
   * @param clipUid
   *            the clip uid to get file markers for
   */
  public void commandGetFileMarkersForClip(int clipUid)
  {
      densiteMgr.getFileMarkersForClip(clipUid);
  }

  /**
   * Send the command to get the NameTag
   */
  public void commandGetRecordNameTag()
  {
      densiteMgr.getRecordNameTag();
  }

  /**
   * Sends the command to get Disk Usage
   */
  public void commandGetDiskUsage()
  {
      densiteMgr.getDiskUsage();
  }

  /**
   * Send the command to set the Name Tag
   * 
   * @param tag
   *            the Name Tag to use
   */
  public void commandSetRecordNameTag(String tag)
  {
      densiteMgr.setRecordNameTag(tag);
  }

  /**
   * Send the command to cut a clip from an in-point to an out-point
   * 
   * @param clipUid
   *          the uid of the clip to cut
   * @param inPoint
   *          the new in-point
   * @param outPoint
   *          the new out-point
   */
  public void commandCut(int clipUid, int inPoint, int outPoint)
  {
  	densiteMgr.cut(clipUid, inPoint, outPoint);
  }
  
  /**
   * Send the command to go into a cue state for a given clip at a given position
   * 
   * @param clipUid
   *            the uid to cue
   * @param pos
   *            the position to cue
   */
  public void commandCue(int clipUid, int pos)
  {
      densiteMgr.cue(clipUid, pos);
  }

  /**
   * Send the command to cue and playOut a given clip at a given position
   * 
   * @param clipUid
   *            the uid to cueplay
   * @param pos
   *            the position to cueplay
   */
  public void commandCueplay(int clipUid, int pos)
  {
      densiteMgr.cueplay(clipUid, pos);
  }
  
  /**
   * Send the command to play out a given Clip
   * 
   * @param clipUid
   */
  public void commandPlay(int clipUid)
  {
      densiteMgr.play(clipUid);
  }

  /**
   * Send the command to jog to a given position on the current playing clip
   * 
   * @param jogPos
   *            the position to jog to
   */
  public void commandJogAbsolute(long jogPos)
  {
      densiteMgr.jogAbsolute(jogPos);
  }
  
  /**
   * Send the command to enter STILL state on a given Clip
   * 
   * @param clipUid
   */
  public void commandStill(int clipUid)
  {
      densiteMgr.still(clipUid);
  }
  
  /**
   * Send the command to record
   * @param dur the duration to record for
   * 
   */
  public void commandRecord(int dur)
  {
      densiteMgr.record(dur);
  }
  
  /**
   * Send the command to stop the current operation (playback or record)
   * 
   * @param clipUid
   */
  public void commandStop(int clipUid)
  {
      densiteMgr.stop(clipUid);
  }
  
  /**
   * Send the command to notify the card that a new clip has been added 
   * 
   * @param clipUid
   */
  public void commandClipAdded(int clipUid)
  {
      densiteMgr.clip_added(clipUid);
  }
  
  /**
   * Send the command to notify the card that a clip has been deleted 
   * 
   * @param clipUid
   */
  public void commandClipDeleted(int clipUid)
  {
      densiteMgr.clip_deleted(clipUid);
  }
  
  /**
   * Send the command to get the current Card Mode.
   */
  public void commandGetCardMode()
  {
      densiteMgr.getCardMode();
  }
  
  /**
   * Send the command to get the current Status of the card
   */
  public void commandGetCardStatus()
  {
      densiteMgr.getCardStatus();
  }
  
  /**
   * Send the command to perform a comm test.
   */
  public void commandDoCommTest()
  {
      densiteMgr.doCommTest();
  }
  
  /**
   * Send the command to set a new Card Mode.
   * @param mode the mode value
   */
  public void commandSetCardMode(int mode)
  {
      densiteMgr.setCardMode(mode);
  }

  /**
   * Send the command to get the current state of the Card's Playback
   */
  public void commandGetPlaybackMode()
  {
      densiteMgr.getPlaybackMode();
  }

  /**
   * Send the command to get the Card Options which are on or off
   */
  public void commandGetCardOptions()
  {
      densiteMgr.getCardOptions();
  }
  
  /**
   * Start the Densite manager of this card.
   */
  public void startDensite()
  {
      densiteMgr.startDensite();
  }
  
  /**
   * Handy inner class which enable multi threaded file deletion
   * @see {@link Card#startThreadedFileDelete(List, String)}
   */
  public class FileDeleteThread extends Thread 
  {
    private List<String> listFiles;
    private String workingDir;
    private final List<String> errorsList;
    
    public FileDeleteThread(List<String> listFiles, String workingDir, List<String> errorsList, String threadName) 
    {
      super(threadName);
      this.listFiles = listFiles;
      this.workingDir = workingDir;
      this.errorsList = errorsList;
    }
    
    @Override
    public void run()
    {
      FTPClient c = null;
      try
      {
         // This uses mode 1, like delete(String, List), and getFTPClient refuses mode 1 while
         // playbackStatus > 0. That refusal lands in the catch below, which reports this thread's
         // whole chunk as failed.
         c = getFTPClient(1);
         if (workingDir != null)
         {
           c.chdir(workingDir);
         } 
         // Failures are gathered locally and appended in one synchronized step, so the shared list
         // is locked once per thread rather than once per file.
         List<String> tempErrorList = new ArrayList<String>();
         for (String col: listFiles)
         {
           if (!delete(col, c))
             tempErrorList.add(col);
         }
         // Log the failures to the shared list (outputs)
         synchronized (errorsList)
         {
           errorsList.addAll(tempErrorList);
         }
      }catch (Exception e) 
      {
        synchronized(errorsList)
        {
          // Any exception here, even one raised after some deletes succeeded, reports every file
          // in this chunk as failed.
          errorsList.addAll(listFiles); // add all of them as errors
        }
      }
      finally
      {
        if (c != null) releaseFTPClient(c);
      }
    }
  }
  
  /**
   * Handy inner class which enable multi threaded file Loading
   * @see {@link Card#startThreadedAudioLoad(List)} for example
   */
  public class AudioEssenceLoadingThread extends Thread 
  {
    private List<Integer> listUid;
    private final List<AudioEssence> outputList;
    
    public AudioEssenceLoadingThread(List<Integer> listUid, List<AudioEssence> outputList, String threadName) 
    {
      super(threadName);
      this.listUid = listUid;
      this.outputList = outputList;
    }
    
    public void run()
    {
      FTPClient  c = null;
      try
      {
         // If the client cannot be obtained or the chdir fails, this worker returns early. Its
         // whole chunk is then absent from the output, and nothing is added to any corrupted list.
         c = getFTPClient(0);
         c.setProgressMonitor(ftpMgr.recvProgress);
         c.chdir("audio");
      }catch (Exception e) 
      {
        log.error("startThreadedVideoEssenceLoad<Thread1>", e);
        if (c != null) releaseFTPClient(c);
        return;
      }
      for (Integer uid: listUid)
      {
        try
        {
          // A uid that fails is logged and skipped; the rest of the chunk still loads on the same
          // client.
          AudioEssence ae = loadAudioEssence(c, uid);
          synchronized (outputList)
          {
            outputList.add(ae);
          }
        } catch (Exception e1)
        {
          log.error("startThreadedVideoEssenceLoad<Thread1> - error loading essence " + uid, e1);
        }
      }
      releaseFTPClient(c);
    }
  }
  
  /**
   * Handy inner class which enable multi threaded Thumbnail file Loading
   * @see {@link Card#startThreadedThumbnailLoad(List)} for example
   */
  public class ThumbnailLoadingThread extends Thread 
  {
    private List<Integer> listUid;
    private final Map<Integer, ImageCache.SmartImage> outputMap;
    
    public ThumbnailLoadingThread(List<Integer> listUid, Map<Integer, ImageCache.SmartImage> outputMap, String threadName) 
    {
      super(threadName);
      this.listUid = listUid;
      this.outputMap = outputMap;
    }
    
    public void run()
    {
      FTPClient  c = null;
      try
      {
        c = getFTPClient(0);
        c.setProgressMonitor(ftpMgr.recvProgress);
        c.chdir("video");
      }catch (Exception e) 
      {
        log.error("ThumbnailLoadingThread.run", e);
        if (c != null) releaseFTPClient(c);
        return;
      }
      for (Integer uid: listUid)
      {
        try
        {
          ImageCache.SmartImage img = ImageCache.getImage(new URL("ftp://" + FTPManager.USERNAME + ':' + FTPManager.PASSWORD + '@' + ftpMgr.getAddress() + "/video/" + uid + ".jpg"));
          synchronized (outputMap)
          {
            outputMap.put(uid, img);
          }
        } catch (Exception e1)
        {
          log.error("ThumbnailLoadingThread.run - error loading essence " + uid, e1);
        }
      }
      releaseFTPClient(c);
    }
  }
  
  /**
   * Handy inner class which enable multi threaded Video file Loading
   * @see {@link Card#startThreadedVideoLoad(List)} for example
   */
  public class VideoEssenceLoadingThread extends Thread 
  {
    private List<Integer> listUid;
    private final List<VideoEssence> outputList;
    
    public VideoEssenceLoadingThread(List<Integer> listUid, List<VideoEssence> outputList, String threadName) 
    {
      super(threadName);
      this.listUid = listUid;
      this.outputList = outputList;
    }
    
    public void run()
    {
      FTPClient  c = null;
      try
      {
         c = getFTPClient(0);
         c.setProgressMonitor(ftpMgr.recvProgress);
         c.chdir("video");
      }catch (Exception e) 
      {
        log.error("startThreadedVideoEssenceLoad<Thread1>", e);
        if (c != null) releaseFTPClient(c);
        return;
      }
      for (Integer uid: listUid)
      {
        try
        {
          VideoEssence ae = loadVideoEssence(c, uid);
          synchronized (outputList)
          {
            outputList.add(ae);
          }
        } catch (Exception e1)
        {
          log.error("startThreadedVideoEssenceLoad<Thread1> - error loading essence " + uid, e1);
        }
      }
      releaseFTPClient(c);
    }
  }
  
  /**
   * Handy inner class which enable multi threaded Clip Loading
   * @see {@link Card#startThreadedClipLoad(List)} for example
   */
  public class ClipLoadingThread extends Thread 
  {
    private List<Integer> listUid;
    private final List<Clip> outputList;
    
    public ClipLoadingThread(List<Integer> listUid, List<Clip> outputList, String threadName) 
    {
      super(threadName);
      this.listUid = listUid;
      this.outputList = outputList;
    }
    
    public void run()
    {
      FTPClient  c = null;
      try
      {
        c = getFTPClient(0);
        c.setProgressMonitor(ftpMgr.recvProgress);
      }catch (Exception e) 
      {
        log.error("ClipLoadingThread.run", e);
        if (c != null) releaseFTPClient(c);
        return;
      }
      for (Integer uid: listUid)
      {
        try
        {
          // Clips are read from the client's starting directory, since this worker does no chdir.
          Clip clip = loadClip(c, uid);
          synchronized (outputList)
          {
            outputList.add(clip);
          }
        } catch (Exception e1)
        {
          log.error("ClipLoadingThread.run - error loading clip " + uid, e1);
        }
      }
      releaseFTPClient(c);
    }
  }
  
  /**
   * Handy inner class which enable multi threaded ClipList Loading
   * @see {@link Card#startThreadedClipListLoad(List)} for example
   */
  public class ClipListLoadingThread extends Thread 
  {
    private List<Integer> listUid;
    private final List<ClipList> outputList;
    
    public ClipListLoadingThread(List<Integer> listUid, List<ClipList> outputList, String threadName) 
    {
      super(threadName);
      this.listUid = listUid;
      this.outputList = outputList;
    }
    
    public void run()
    {
      FTPClient  c = null;
      try
      {
        c = getFTPClient(0);
        c.setProgressMonitor(ftpMgr.recvProgress);
      }catch (Exception e) 
      {
        log.error("ClipListLoadingThread.run",e);
        if (c != null) releaseFTPClient(c);
        return;
      }
      for (Integer uid: listUid)
      {
        try
        {
          // Cliplists are likewise read from the starting directory, with no chdir.
          ClipList clip = loadClipList(c, uid);
          synchronized (outputList)
          {
            outputList.add(clip);
          }
        } catch (Exception e1)
        {
          log.error("ClipListLoadingThread.run - error loading clip list " + uid, e1);
        }
      }
      releaseFTPClient(c);
    }
  }
  
  // Streams whose close() does nothing, so the underlying stream stays open
  // and can be reused
  public static class NoCloseInputStream extends DataInputStream 
  {
    /**
     * close() on this stream leaves the wrapped stream open, so the same underlying stream can be
     * wrapped and read again.
     */
    public NoCloseInputStream(InputStream in) 
    {
        super(in);
    }

    @Override
    public void close() throws IOException { }
  }
  
  public static class NoCloseOutputStream extends DataOutputStream
  {
    /**
     * close() on this stream leaves the wrapped stream open; flush it explicitly if buffered
     * output must reach the underlying stream.
     */
    public NoCloseOutputStream(OutputStream out)
    {
      super(out);
    }
    @Override
    public void close() throws IOException {}
  }
}
