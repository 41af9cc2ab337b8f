/*
 * Static lookups that fetch an audio essence by ID from the DataManager singleton and return its
 * clips, their count, or the video essence its linked-essence string points to. A missing audio
 * essence yields null, or 0 for the count.
 */
package com.briberia.apps.hmp;

import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;

import java.util.Set;

public class AudioEssenceHelper {

	
	public AudioEssenceHelper() {

	}


	public static int getReferencedClipsSize(int essenceID) {

		Set<Clip> clips = getReferencedClips(essenceID);

		// An unknown ID makes getReferencedClips return null, so it counts as zero clips.
		if (clips != null)
			return clips.size();

		return 0;

	}


	public static Set<Clip> getReferencedClips(int essenceID) {

		AudioEssence ae = DataManager.getInstance().getAudioEssence(essenceID);

		if (ae != null)
			return ae.getClips();

		return null;

	}

	public static VideoEssence getLinkedVideoEssences(int essenceID) {

		AudioEssence ae = DataManager.getInstance().getAudioEssence(essenceID);

		if (ae != null && ae.hasLinkedEssence()) {
			String linkedEssenceString = ae.getLinked_essence();
			// The dot is escaped because split takes a regex, so "42.1" yields ID 42.
			String [] f = linkedEssenceString.split("\\.");
			int videoEssenceID = new Integer(f[0]);
			return DataManager.getInstance().getVideoEssence(videoEssenceID);
			}
		
		return null;
		
	}



}
