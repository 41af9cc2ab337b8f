/*
 * Loads clip lists and then their clips, one request at a time, through the owner. A caller first
 * runs startLoadingClip, which resets all state, then registers lists with addClipList and calls
 * startRetrieveClipListInfo. Each reply arrives through clipListFinishedLoaded, which stores it
 * and requests the next list. Once every list is in, their clips are collected and fetched the
 * same way through clipFinishedLoaded. A timer drops any media that has no reply within five
 * seconds and moves on. When all clips are loaded the busy flag is cleared and the owner is told;
 * the query methods then compute positions and durations.
 */
package com.briberia.densite.card.HMP.internal.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ClipListManager {
	
	private static final Logger log = Logger.getLogger(ClipListManager.class);
	
	// Status flags 
	private boolean isProcessingUpdate = false;
	
	/**
	 * Start time of the current load, used only to log how long the whole load took.
	 */
	private long timeStartProcessing = 0;
	
	private boolean isLoadingClipInfo = false;
	
	private boolean isLoadingClipInfoDone = false;
	
	private boolean isLoadingClipListInfo = false;
	
	private boolean isLoadingClipListInfoDone = false;
	
	/**
	 * Every registered list stays here after its reply and is skipped once its info is received;
	 * only a timeout removes an entry.
	 */
	private List<ClipList> unreceivedClipLists = new Vector<ClipList>();
	
	private List<ClipList> receivedClipLists = new Vector<ClipList>();
	
	/**
	 * Keyed by uid, holding each registered list whether it has loaded or not.
	 */
	private Map<Integer, ClipList> clipListsMap = new HashMap<Integer, ClipList>();
	
	private List<Clip> unreceivedClips = new Vector<Clip>();
	
	private List<Clip> receivedClips = new Vector<Clip>();
	
	/**
	 * Holds each Clip made by getClip, so one uid maps to one shared object.
	 */
	private Map<Integer, Clip> clipsMap = new HashMap<Integer, Clip>();
	
	/**
	 * Raw reply properties per uid, returned as is by getClipListMap and getClipMap.
	 */
	private Map<Integer, Properties> clipListInfoMap = new HashMap<Integer, Properties>();
	
	private Map<Integer, Properties> clipInfoMap = new HashMap<Integer, Properties>();
	
	private Map<Integer, String> clipNameMap = new HashMap<Integer, String>();
	
	private PreloadManager preloadManager;
	
	private ClipListManagerOwner owner;
	
	
	/**
	 * Replaced by a new Timer before each request, because a cancelled java.util.Timer cannot
	 * schedule again.
	 */
	private Timer timeoutTimer = new Timer();

	public ClipListManager(ClipListManagerOwner o) {
		log.debug("ClipListManager<Init>");
		this.owner = o;
	}
	
	public void setClipListManagerOwner(ClipListManagerOwner o) {
		this.owner = o;
	}

	public void setPreloadManager(PreloadManager pm) {
		preloadManager = pm;
	}

	/**
	 * New collections are created rather than cleared, so maps and lists already handed out by the
	 * getters keep the previous load's data.
	 */
	public boolean startLoadingClip() {
		if(isProcessingUpdate) {
			return false;
		}
		log.debug("startLoadingClip - BEGIN");
		
		if(preloadManager != null) {
			preloadManager.notifyClipListLoading();
		}else {
			log.warn("startLoadingClip - PreloadManager not found");
		}
		
		unreceivedClipLists = new Vector<ClipList>();
		receivedClipLists = new Vector<ClipList>();
		clipListsMap = new HashMap<Integer, ClipList>();
		unreceivedClips = new Vector<Clip>();
		receivedClips = new Vector<Clip>();
		clipsMap = new HashMap<Integer, Clip>();
		clipListInfoMap = new HashMap<Integer, Properties>();
		clipInfoMap = new HashMap<Integer, Properties>();
		clipNameMap = new HashMap<Integer, String>();
		isLoadingClipInfo = false;
		isLoadingClipInfoDone = false;
		isLoadingClipListInfo = false;
		isLoadingClipListInfoDone = false;
		
		setProcessingUpdate(true);
		timeStartProcessing = System.currentTimeMillis();
		
		return true;
	}

	public void addClipList(int uid, String name) {
		// Only uids 0 to 9999 are accepted, which fits the four-digit display in ClipList.
		if(uid >= 0 && uid < 10000) {
			ClipList cl = new ClipList(uid, name, this);
			ClipList old = clipListsMap.put(uid, cl);
			// A repeated uid replaces the earlier list in both the map and the pending list.
			if(old!=null){
				log.warn("ClipListManager.addClipList - Clip "+uid+" was already in list, overwriting it");
				unreceivedClipLists.remove(old);
			}
			unreceivedClipLists.add(cl);
		}else {
			log.warn("addClipList - Invalid clip id received : id="+uid+", name="+name);
		}
	}

	public void startRetrieveClipListInfo() {
		log.debug("startRetrieveClipListInfo - ClipList qty to retrieve = "+unreceivedClipLists.size());
		isLoadingClipListInfo = true;
		retrieveOneClipListInfo();
	}
	
	private void retrieveOneClipListInfo() {
		
		// Sends the next pending list request and returns false, or returns true once no list is
		// left without info.
		isLoadingClipListInfoDone = retrieveMediaInfo(unreceivedClipLists);
		
		if(isLoadingClipListInfoDone) {
			log.debug("retrieveOneClipListInfo - Finished loading all clip list, starting retrieving clips");
			
			// Order the list of clip list
			Collections.sort(receivedClipLists);
			
			if(preloadManager != null) {
				preloadManager.notifyClipListLoaded();
			}else {
				log.warn("retrieveOneClipListInfo - PreloadManager not found");
			}
			
			buildClips();
		}
	}

	public void clipListFinishedLoaded(int uid, Properties prop) {
		// Cancel the timer that will remove the clip if no answer is received
		timeoutTimer.cancel();
		
		log.debug("clipListFinishedLoaded - UID = "+uid);
		// Get the ClipList object from the map and set the Properties
		ClipList cl = clipListsMap.get(uid);
		cl.setProperties(prop);
		// Add the clip list to the received list
		receivedClipLists.add(cl);
		
		// After the reply is kept, the next list is requested, so the lists load strictly one
		// after another.
		clipListInfoMap.put(uid, prop);
		
		// Go to the next cliplist
		retrieveOneClipListInfo();
	}
	
	private void buildClips() {
		// Clips are queued in list order; a clip shared by two lists is queued twice but requested
		// once, because the second entry already has its info.
		unreceivedClips = new ArrayList<Clip>();
		for(ClipList cl : receivedClipLists) {
			List<Clip> tmp = cl.getClips();
			for(Clip c : tmp) {
				clipsMap.put(c.getUid(), c);
			}
			unreceivedClips.addAll(tmp);
		}
		
		startRetrieveClipInfo();
	}
	
	public void startRetrieveClipInfo() {
		log.debug("startRetrieveClipInfo - Clip qty to retrieve = "+unreceivedClips.size());
		retrieveOneClipInfo();
	}
	
	private void retrieveOneClipInfo() {
		// Same step as for lists: it requests the next clip, or reports that all clips are done.
		isLoadingClipInfoDone = retrieveMediaInfo(unreceivedClips);
		
		if(isLoadingClipInfoDone) {
			long t1 = System.currentTimeMillis();
			log.debug("retrieveOneClipInfo - Finished loading all clips, all the data was retrieved in "+(t1-timeStartProcessing)+" ms");

			// Reports the idle state to the owner and allows the next startLoadingClip.
			setProcessingUpdate(false);
		}
	}
	
	public void clipFinishedLoaded(int uid, Properties prop) {
		log.debug("clipFinishedLoaded - UID = "+uid);
		
		timeoutTimer.cancel();
		
		// Get the Clip object from the map and set the Properties
		Clip c = clipsMap.get(uid);
		c.setProperties(prop);
		
		clipInfoMap.put(uid, prop);
		// getName is read only after setProperties has parsed it.
		clipNameMap.put(uid, c.getName());
		
		// Go to the next clip
		retrieveOneClipInfo();
	}
	
	/**
	 * Finds the first entry without info, arms a five-second timeout for it, sends its request and
	 * returns false. It returns true when every entry has info, which includes an empty list. On
	 * timeout the entry is removed and the step for that list runs again to pick the next pending
	 * entry; the Runnable's run is called directly, so that step runs on the timer's thread.
	 */
	private boolean retrieveMediaInfo(final List<? extends AbstractMedia> mediaList) {
		log.debug("retrieveMediaInfo");
		for(final AbstractMedia m : mediaList) {
			if(!m.isInfoReceived()) {
				timeoutTimer.cancel();
				timeoutTimer = new Timer();
				
				// Drop the media and move on if no answer arrives in time
				 timeoutTimer.schedule( 
				         new TimerTask() { 
				             @Override 
				             public void run() { 
				            	 log.debug("########### MEDIA REMOVED "+m);
				            	 mediaList.remove(m);
				                 
				                 new Thread(
								    	new Runnable() {
						            	 public void run(){
						            		 // The identity check picks which step resumes: the
						            		 // clip-list step for unreceivedClipLists and the clip
						            		 // step for anything else.
						            		 if(mediaList == unreceivedClipLists) {
						            			 retrieveOneClipListInfo();
						            		 }else {
						            			 retrieveOneClipInfo();
						            		 }
						            	 }
								    	 
								     }).run();
				             } 
				         }, 5000); 
				 
				// The request is sent only after the timer is armed, so even an immediate reply
				// finds a timer to cancel.
				m.retrieveInfo();
				return false;
			}
		}
		
		return true;
	}

	public void retrieveClipListInfo(int clipListUid) {
		owner.retrieveClipListInfo(clipListUid);
	}

	public void retrieveClipInfo(int clipUid) {
		owner.retrieveClipInfo(clipUid);
	}

	/**
	 * Yields null for an unknown uid or for a list with no clips.
	 */
	public ClipListDetail getClipListDetail(int uid) {
		ClipList cl = clipListsMap.get(uid);
		if(cl != null) {
			return cl.getClipListDetail();
		}else {
			log.warn("getClipListDetail - Don't have the information on clip list "+uid+" yet");
		}
		
		return null;
	}
	
	/**
	 * Gives -1 when the uid is unknown or its list never received a reply.
	 */
	public int getIndexOfClipListUid(int uid) {
		ClipList cl = getClipList(uid);
		return receivedClipLists.indexOf(cl);
	}
	
	private void setProcessingUpdate(boolean b) {
		isProcessingUpdate = b;
		owner.refreshStatus(isProcessingUpdate);
	}
	
	public boolean isProcessingUpdate() {
		return isProcessingUpdate;
	}

	public boolean isLoadingClipListInfoDone() {
		return isLoadingClipListInfoDone;
	}

	public boolean isLoadingClipInfoDone() {
		return isLoadingClipInfoDone;
	}
	
	public Map<Integer, Properties> getClipListMap(){
		return clipListInfoMap;
	}
	
	public Map<Integer, Properties> getClipMap(){
		return clipInfoMap;
	}
	
	public Map<Integer, String> getClipNameMap(){
		return clipNameMap;
	}
	
	public ClipList getClipList(int uid) {
		return clipListsMap.get(uid);
	}
	
	/**
	 * The first call for a uid creates and registers the Clip; later calls return the same object.
	 */
	public Clip getClip(int uid) {
		if(clipsMap.get(uid) == null) {
			clipsMap.put(uid, new Clip(uid, this));
		}
		return clipsMap.get(uid);
	}

	public List<ClipList> getClipLists() {
		return receivedClipLists;
	}
	
	/**
	 * A position that can't be computed shows as 00:00:00:00.
	 */
	public String getCurrentPositionFormatted(int clipListID, int currentClipId, int currentClipLoopCount, int h, int m, int s, int f) {
		long totalFrameUpToClip = getCurrentPosition(clipListID, currentClipId, currentClipLoopCount, h, m, s, f);
		if(totalFrameUpToClip < 0) {
			return "00:00:00:00";
		}
		
		ClipList cl = getClipList(clipListID);
			
		return HMP1801_ToolClass.formatTime(totalFrameUpToClip, cl.getFrameRate());
	}
	
	
	/**
	 * Returns the position in the clip list in frames, or -1 if it can't be computed.
	 */
	public long getCurrentPosition(int clipListID, int currentClipId, int currentClipLoopCount, int h, int m, int s, int f) {
		
		try {
			ClipList cl = getClipList(clipListID);
			if(cl == null || !cl.hasReceivedAllClipInfo()) {
				return -1;
			}
			List<Clip> clips = cl.getClips();
			
			long totalFrameUpToClip = 0;
			double frameRate = 0;

			// Example: clips A of 300 frames and B, with B playing at 00:00:02:05 at 25 fps, give
			// 300 + (2 + 5/25) * 25 = 355 frames.
			for(Clip c : clips) {
				if(c.getUid() != currentClipId) {
					// The clip is not the currently playing one, just keep adding the total duration
					totalFrameUpToClip += c.getOverallDuration();
					
				}else {
					// The currently playing clip is this one, add the current clip duration than get out of the loop
					frameRate = c.getFrameRate();
					
					// Calculate how many frames there is in the already played clip
					long currentlyPlayingFrame = HMP1801_ToolClass.convertTimeToFrame(h, m, s, f, frameRate);
					
					// Add the currently played frames to the totalFrameUpToClip
					totalFrameUpToClip += (currentlyPlayingFrame);
					return totalFrameUpToClip;
				}
			}	
		}catch (Exception e) {
			// Any exception here is logged and the method yields -1.
			log.error("calculateCurrentPosition", e);
		}
		
		// Also reached when currentClipId is not in the list.
		return -1;
	}

	/**
	 * An unknown list shows as 00:00:00:00, and a list still loading sums to 0 frames.
	 */
	public String getTotalDurationFormatted(int clipListID) {
		ClipList cl = getClipList(clipListID);
		
		if(cl == null) {
			return "00:00:00:00";
		}
		
		long totalDuration = cl.getTotalDuration();
		double frameRate = cl.getFrameRate();
		
		return HMP1801_ToolClass.formatTime(totalDuration, frameRate);
	}
	
}
