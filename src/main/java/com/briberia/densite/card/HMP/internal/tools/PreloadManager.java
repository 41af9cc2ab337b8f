package com.briberia.densite.card.HMP.internal.tools;

import com.briberia.icontrol.service.MTChoice;
import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The PreloadManager class is responsible to keep the Preload number up to date with preload using clip list UID as persite the Preload.
 * The preload is using the internal index 1..N with 0 being considering empty.
 *
 */

public class PreloadManager {
	private static final Logger log = Logger.getLogger(PreloadManager.class);
	private static final int INIT 	 	= 0;
	private static final int LOADING 	= 1;
	private static final int LOADED 	= 2;
	private static final int READY 		= 3;
	
	private static final String PERSISTENCE_KEY="dPreloadConfig";
	private static final int NB_PRELOAD = 14;
	
	/**
	 * Indexed by the state constants, so the order must match INIT..READY.
	 */
	private final String[] TXT_STATE = new String[] {	"INIT",
														"LOADING",
														"LOADED",
														"READY"};

	/**
	 * Current state of the preload manager... INIT, LOADING, LOADED, READY
	 */
	private int state;
	/**
	 * Array that hold for each preload, the index of the clip list manager 
	 */
	private int			[] preloadClipListIndex;
	/**
	 * Array that hold for each preload, the UID of the clip list preloaded 
	 */
	private int			[] preloadUid;
	/**
	 * Array that hold for each preload, the UID of the clip list read from persistence 
	 */
	private int			[] persistenceUid;
	
	private boolean persistenceProcessed;
	private boolean hasPersistence;
	
	private ClipListManager		clipListManager;
	private PreloadManagerOwner	owner;
	
	public PreloadManager(PreloadManagerOwner pmo) {
		log.debug("PreloadManager<Init>");
		preloadClipListIndex = new int[NB_PRELOAD];
		preloadUid 			 = new int[NB_PRELOAD];
		persistenceUid		 = new int[NB_PRELOAD];
		persistenceProcessed = false;
		hasPersistence		 = false;
		
		owner = pmo;
		setCurrentState(INIT);
		// -1 means no clip list UID, and index 0 means EMPTY.
		for(int i = 0; i < NB_PRELOAD; i++) {
			preloadUid[i] = -1;
			persistenceUid[i] = -1;
			preloadClipListIndex[i] = 0;
		}
	}
	
	public void setClipListManager(ClipListManager clm) {
		clipListManager = clm;
	}
	
	/**
	 * Called in post init... some persistent preload may have been loaded
	 * @param savedData persisted clip list UID of each preload
	 */
	public void processPostInit(Map<String, Integer> savedData) {
		log.debug("PreloadManager.processPostInit");
		for(int i = 0; i < NB_PRELOAD; i++) {
			// Keys run from dPreloadConfig0 to dPreloadConfig13. Any key found marks persistence
			// as present.
			Integer uid = savedData.get(PERSISTENCE_KEY + i);
			if(uid == null) {
				persistenceUid[i] = -1;
			} else {
				persistenceUid[i] = uid;
				hasPersistence = true;
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("PreloadManager.processPostInit - Persistence Preload " + buildPreloadString(persistenceUid));
		}
		persistenceProcessed = true;
		processPreload();
	}

	/**
	 * Notifies the start of the LOADING of the clip list
	 */
	public void notifyClipListLoading() {
		log.debug("PreloadManager.notifyClipListLoading");
		setCurrentState(LOADING);
	}
	
	/**
	 * Notifies that the clip list is LOADED
	 */
	public void notifyClipListLoaded() {
		log.debug("PreloadManager.notifyClipListLoaded");
		setCurrentState(LOADED);
		processPreload();
	}
	
	private void setCurrentState(int s) {
		state = s;
		if(log.isDebugEnabled()) {
			String txtState = "";
			if(state >= 0 && state < TXT_STATE.length) {
				txtState = TXT_STATE[state];
			} else {
				txtState = "UNKNOWN (" + state + ')';
			}
			log.debug("setCurrentState - " + "State = " + txtState);
		}
	}
	
	private void processPreload() {
		// Runs only once both the clip list is LOADED and persistence has been read, so whichever
		// of processPostInit or notifyClipListLoaded comes last applies the preload and moves to
		// READY.
		if(state == LOADED && persistenceProcessed) {
			if(hasPersistence) {
				boolean allClipListPresent = comparePreloadWithClipList();
				if(allClipListPresent) {
					log.debug("PreloadManager.processPreload - Has persistance and all clip list are there, apply preload");
					applyPersistencePreload(); 
				} else {
					log.debug("PreloadManager.processPreload - Has persistance and missing clip list, overwrite by fill in UID order");
					fillPreloadInUIDOrder();
				}
			} else {
				log.debug("PreloadManager.processPreload - No persistence found, fill in UID order");
				fillPreloadInUIDOrder();				
			}
			setCurrentState(READY);
		} else {
			log.debug("PreloadManager.processPreload - Do nothing, not in LOADED state or Persistence not read yet");
		}
	}
	
	private void fillPreloadInUIDOrder() {
		log.debug("PreloadManager.fillPreloadInUIDOrder - Retrieving clip list");
		List<ClipList> list = clipListManager.getClipLists();
		// The lock on the returned list is held while filling and recalculating indexes.
		// Persistence is written after it is released.
		synchronized(list) {
			int count = 0;
			// Slots take clip lists in the order getClipLists returns them. Only the first
			// NB_PRELOAD are used, and the break stops count at 14.
			for(ClipList cl : list) {
				preloadUid[count++] = cl.getUid();
				if(count > NB_PRELOAD - 1) {
					break;
				}
			}
			// Slots beyond the number of clip lists are cleared to -1. With 3 clip lists, slots
			// 3..13 become -1.
			for(int i = count; i < NB_PRELOAD; i++) {
				preloadUid[i] = -1;
			}
			recalculateClipListIndex();
		}
		writeToPersistence();
	}
	
	/**
	 * Nothing is written back here, since the data came from persistence.
	 */
	private void applyPersistencePreload() {
		log.debug("PreloadManager.applyPersistencePreload - Apply the persistence to the current Preload");
		
		for(int i = 0; i < NB_PRELOAD; i++) {
			preloadUid[i] = persistenceUid[i];
		}
		recalculateClipListIndex();
	}
	
	public void updateParameter( Map<String, MTParameter> exMap ) {
		exMap.put(PERSISTENCE_KEY, new MTParameter(preloadClipListIndex, 1));
	}
	
	public void updateParameterInfo( Map<String, MTParameter> exMap ) {
		
		List<ClipList> clipLists = clipListManager.getClipLists();
		
		int size = clipLists.size();
		// One extra slot, because choice 0 is EMPTY and choice k matches preload index k.
		MTChoice[] choices = new MTChoice[size + 1]; // Add an empty choice
	
		int count = 1;
		
		choices[0] = new MTChoice("EMPTY", "EMPTY", true);
		
		for (ClipList cl : clipLists) {
			choices[count++] = new MTChoice(cl.toString(), cl.toString(), true);
		}
		
		MTChoiceInfo info = new MTChoiceInfo("Clip List", 0, choices, true);		
		exMap.put(PERSISTENCE_KEY + "_INFO", new MTParameter(info, 22));
		
		//Recalculate the preload indexes in regards to the clip lists available
		recalculateClipListIndex();
		
		updateParameter(exMap);
		
		if(log.isDebugEnabled())
			log.debug("PreloadManager.updateParameterInfo - " + buildPreloadIndexString());
	}
	

	private void writeToPersistence() {
		if(log.isDebugEnabled()) {
			log.debug("PreloadManager.writeToPersistence - Writing data to persistence");
			log.debug("PreloadManager.writeToPersistence - " + buildPreloadString());
		}
		Map<String, Integer> toSave = new HashMap<String, Integer>();
		for(int i = 0; i < NB_PRELOAD; i++) {
			toSave.put(PERSISTENCE_KEY + i, preloadUid[i]);
		}
		owner.writePreloadPersistence(toSave);
		owner.updatePreloadConfig(preloadClipListIndex);
	}
	
	/**
	 * A single persisted UID missing from the clip lists makes this return false, and the whole
	 * preload is then refilled rather than only that slot. Slots holding -1 are skipped.
	 */
	private boolean comparePreloadWithClipList() {
		for(int i = 0; i < NB_PRELOAD; i++) {
			if(persistenceUid[i] >= 0) {
				if(clipListManager.getClipList(persistenceUid[i]) == null) {
					log.warn("PreloadManager.comparePreloadWithClipList - Cannot find clip list " + persistenceUid[i] + " that is present as preload, all preload will be erased");
					return false;
				}
			}
		}
		log.debug("PreloadManager.comparePreloadWithClipList - All Clip list required by preload present");
		return true;
	}
	

	/**
	 * Sets the clip list index of each preload
	 * @param aPreloadClipListIndex new clip list index of each preload
	 */
	public void setPreloadIndex(int[] aPreloadClipListIndex) {

		if(log.isDebugEnabled()) {
			log.debug("PreloadManager.setPreloadIndex - Current indexes= " + buildPreloadString(preloadClipListIndex) + " new Indexes= " + buildPreloadString(aPreloadClipListIndex));
		}
		
		// The caller's array itself is kept, so later changes the caller makes to it show up here.
		preloadClipListIndex = aPreloadClipListIndex;
		
		//When recalculating the UID, this method will take in accoutn Empty, that's wy index = amount of clip list + 1
		recalculateClipListUid();
		
		//Write the data in the persistence
		writeToPersistence(); //preloads are read from parameters and saved directly into persistence
	}
	
	public int[] getPreloadIndexes() {
		// Returns the internal array, so callers see and can change the live indexes.
		return preloadClipListIndex;
	}
	
	/**
	 * Recalculate the Preload index for the persitence preload.
	 */
	public void recalculateClipListIndex() {
		log.debug("PreloadManager.recalculateClipListIndex - Map Preload index to correspond to UID");
		for(int i = 0; i < NB_PRELOAD; i++) {
			if(preloadUid[i] >= 0) { 
				// Index 0 means EMPTY, so a UID at list position 2 gives preload index 3.
				preloadClipListIndex[i] = clipListManager.getIndexOfClipListUid(preloadUid[i]) + 1; //Plus one because Empty is 0 in persitence settings.
			} else {
				preloadClipListIndex[i] = 0; //Explicitely mark as nothing
			}
		}
	}
	
	public void recalculateClipListUid() {
		log.debug("PreloadManager.recalculateClipListUid - Map UID to correspond the current index");
		for(int i = 0; i < NB_PRELOAD; i++) {
			int clipListIndex = preloadClipListIndex[i];
			if(clipListIndex == 0) {
				preloadUid[i] = -1;
			} else {
				// Reverses the +1 offset. Each index must be 0 or 1..number of clip lists, and the
				// array must hold NB_PRELOAD entries.
				ClipList cl = clipListManager.getClipLists().get(clipListIndex - 1);
				preloadUid[i] = cl.getUid();				
			}
		}
	}
	

	private String buildPreloadString(int[] arrayToDisplay) {
		StringBuilder sb = new StringBuilder();
		int size = arrayToDisplay.length;
		sb.append('[');
		for(int i = 0; i < size; i++) {
			sb.append(arrayToDisplay[i]);
			if(i < size - 1) {
				sb.append(',');
			}
		}
		sb.append(']');
		return sb.toString(); 
	}
	
	private String buildPreloadString() {
		return "Preload UID = " + buildPreloadString(preloadUid);
	}
	
	private String buildPreloadIndexString() {
		return "Preload Index = " + buildPreloadString(preloadClipListIndex);
	}

	
	/**
	 * 
	 * @param preloadIndex Clip list Index of the Preload Possible value is 0..13
	 * @return The UID of the preload at the following index
	 */
	public int getPreloadUid(int preloadIndex) {
		// preloadIndex must be 0..13. Returns -1 for an empty slot.
		return preloadUid[preloadIndex];
	}
	
	/**
	 * The owner is notify that the persistence has been updated and must safe those data to the persistence service
	 */
	public interface PreloadManagerOwner {
		public void writePreloadPersistence(Map<String, Integer> persistenceData);
		public void updatePreloadConfig(int[] preloadIndexes);
	}
}
