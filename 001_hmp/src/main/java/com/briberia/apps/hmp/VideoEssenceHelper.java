/*
 * Answers questions about a video essence by looking it up through the DataManager singleton:
 * which clips reference it, how many there are, and which audio essence it is linked to. Each call
 * fetches the essence afresh and returns null when no essence has the given id.
 */
package com.briberia.apps.hmp;

import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;

import java.util.Set;

import org.apache.log4j.Logger;

public class VideoEssenceHelper {

	//==========================================
	//  CLASS DECLARATIONS
	//========================================== 
	private static final Logger log = Logger.getLogger(VideoEssenceHelper.class);
	
	/**
	 * Taken once per helper instance, so every lookup goes to the same DataManager.
	 */
	private DataManager dataMgr = DataManager.getInstance(); 
	
	//==========================================
	//  CONSTRUCTOR
	//==========================================
	public VideoEssenceHelper() {
	}
	
	//==========================================
	//  PUBLIC METHODS
	//==========================================
	/**
	 * Returns the number of clips referencing the given video essence.
	 * 
	 * @param videoEssenceId
	 * @return the number of referencing clips, or 0 if none are known
	 */
	public int getReferencedClipsSize(int videoEssenceId) {
		Set<Clip> referencedClips = getReferencedClips(videoEssenceId);
		// A null set, whether for an unknown id or because getClips returned null, counts as 0.
		if (referencedClips != null)
			return referencedClips.size();
		return 0;
	} 
	
	public Set<Clip> getReferencedClips(int videoEssenceId) {
		Set<Clip> referencedClips = null;
		VideoEssence videoEssence = dataMgr.getVideoEssence(videoEssenceId);
		if (videoEssence != null) {
			// Returns the essence's own set as given, without copying it.
			referencedClips = videoEssence.getClips();
		}
		return referencedClips;
	}
	
	public AudioEssence getLinkedAudioEssences(int videoEssenceId) {
		AudioEssence optionallyLinkedAudioEssence = null;
		VideoEssence videoEssence = dataMgr.getVideoEssence(videoEssenceId);
		if (videoEssence != null && videoEssence.hasLinkedEssence()) {
			String linked_essence = videoEssence.getLinked_essence();
			// Only the text before the first dot is used as the audio essence id, so "12.3" gives
			// 12. A non-numeric prefix throws NumberFormatException.
			int audioEssenceId = new Integer(linked_essence.split("\\.")[0]);
			optionallyLinkedAudioEssence = dataMgr.getAudioEssence(audioEssenceId);
		}
		return optionallyLinkedAudioEssence;
	}
}
