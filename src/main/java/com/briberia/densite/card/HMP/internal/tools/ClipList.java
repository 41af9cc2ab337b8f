/*
 * Represents a numbered list of clips whose contents arrive as properties. retrieveInfo asks the
 * manager to fetch the list info. retrieveInfoDone then reads the CLIP1, CLIP2, ... ids, resolves
 * each one to a shared Clip through the manager, and may replace the name. Total duration and
 * frame rate are derived from those clips, and lists compare by uid.
 */
package com.briberia.densite.card.HMP.internal.tools;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ClipList extends AbstractMedia implements Comparable<ClipList> {
	
	private static final NumberFormat m4Digitformat = new DecimalFormat("0000");

	private static final Logger log = Logger.getLogger(ClipList.class);
	
	// Property string
	private static final String CLIP_PROP = "CLIP";
	private static final String NAME_PROP = "NAME";
	
	private int uid;
	private String name;
	private List<Clip> clips;
	private long totalDuration;
	
	// String representing this clip list
	private String displayString;
	
	private ClipListManager clipListManager;
	
	public ClipList(int uid, String name, ClipListManager clm) {
		clips = new ArrayList<Clip>();
		totalDuration = -1;
		this.clipListManager = clm;
		this.uid = uid;
		setName(name);
	}

	@Override
	public void retrieveInfo() {
		log.debug("retrieveInfo - UID = "+uid);
		clipListManager.retrieveClipListInfo(uid);
	}
	
	@Override
	protected void retrieveInfoDone() {
		// Get the details from properties
		int index = 1;
		// Indexes are read from 1 upward and stop at the first missing one, so entries after a gap
		// are not read.
		while(prop.containsKey(CLIP_PROP+index)){
			Integer clipID = Integer.valueOf(prop.getProperty(CLIP_PROP+index));
			// getClip creates the Clip on first use, so lists naming the same id share one object.
			clips.add(clipListManager.getClip(clipID));
			index++;
		}
		
		if(prop.containsKey(NAME_PROP)) {
			setName(prop.getProperty(NAME_PROP));
		}
	}
	
	private void setName(String name) {
		this.name = name;
		// Pads the uid to four digits, so uid 7 with name Intro displays as "[0007] Intro".
		displayString = "["+m4Digitformat.format(this.uid)+"] "+name;
	}

	public List<Clip> getClips() {
		return clips;
	}
	
	public long getTotalDuration() {
		long tmp = 0;
		// The total stays 0 until every clip has its info, and it is recomputed on each call.
		if(hasReceivedAllClipInfo()) {
			for(Clip c : clips) {
				tmp+= c.getOverallDuration();
			}
		}
		
		totalDuration = tmp;
		return totalDuration;
	}

	public double getFrameRate() {
		// The first clip's rate stands for the whole list; an empty list gives -1.
		if(!clips.isEmpty()) {
			return clips.get(0).getFrameRate();
		}else {
			return -1;
		}
	}
	
	

	@Override
	public String toString() {
		return displayString;
	}

	public int getUid() {
		return uid;
	}

	@Override
	public int compareTo(ClipList o) {
		return (new Integer(uid)).compareTo(new Integer(o.getUid()));
	}
	
	public ClipListDetail getClipListDetail() {
		// An empty list yields null rather than an empty detail.
		if(this.clips.size() == 0) {
			return null;
		}
		
		ClipListDetail cld = new ClipListDetail();
		List<ClipDetail> listClipDetail = new ArrayList<ClipDetail>();
		for(Clip c : clips) {
			listClipDetail.add(c.getClipDetail());
		}
		cld.setClipDetail(listClipDetail);
		return cld;
	}

	/**
	 * Also true for a list with no clips, since none is missing info.
	 */
	public boolean hasReceivedAllClipInfo() {
		for(Clip c : clips) {
			if(!c.isInfoReceived()) {
				return false;
			}
		}
		return true;
	}
}
