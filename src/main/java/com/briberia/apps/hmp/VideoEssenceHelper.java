package com.briberia.apps.hmp;

import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;

import java.util.Set;

public class VideoEssenceHelper {

	// Easy method to get the size of referenced clips.
	public static int getReferencedClipsSize(int id) {
		// getReferencedClips returns null for an unknown id, which is counted here as 0.
		Set clipSet = getReferencedClips(id);
		if(clipSet!=null)
			return clipSet.size();
		return 0;
	}


	// Easy method to get all referenced clips.
	public static Set<Clip> getReferencedClips(int id) {
		VideoEssence ve = DataManager.getInstance().getVideoEssence(id);
		if(ve!=null)
			return ve.getClips();
		// An unknown id gives null, not an empty set.
		return null;
	}
	
	// Easy method to get linked audio essence
	public static AudioEssence getLinkedAudioEssences(int id){
		VideoEssence ve = DataManager.getInstance().getVideoEssence(id);
		if(ve!=null && ve.hasLinkedEssence()){
			String linkedEssenceString = ve.getLinked_essence();
			// Only the text before the first dot is taken as the audio essence id. A non-numeric
			// prefix throws NumberFormatException.
			int audioEssenceID = new Integer(linkedEssenceString.split("\\.")[0]);
			return DataManager.getInstance().getAudioEssence(audioEssenceID);
		}
		return null;
	}

}
