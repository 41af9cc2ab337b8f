package com.briberia.apps.hmp;

import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;

import java.util.Set;

public class AudioEssenceHelper {

	private DataManager dataMgr = DataManager.getInstance();
	
	public AudioEssenceHelper() {

	}


	public int getReferencedClipsSize(int essenceID) {

		Set<Clip> clips = getReferencedClips(essenceID);

		if (clips != null)
			return clips.size();

		return 0;

	}


	public Set<Clip> getReferencedClips(int essenceID) {

		AudioEssence ae = dataMgr.getAudioEssence(essenceID);

		if (ae != null)
			return ae.getClips();

		return null;

	}

	public VideoEssence getLinkedVideoEssences(int essenceID) {

		AudioEssence ae = dataMgr.getAudioEssence(essenceID);

		if (ae != null && ae.hasLinkedEssence()) {
			String linkedEssenceString = ae.getLinked_essence();
			String [] f = linkedEssenceString.split("\\.");
			int videoEssenceID = new Integer(f[0]);
			return dataMgr.getVideoEssence(videoEssenceID);
			}
		
		return null;
		
	}



}
