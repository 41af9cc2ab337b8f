/*
 * Holds one clip's details, which are filled in from a properties set once its info arrives.
 * retrieveInfo asks the ClipListManager to fetch the info. When setProperties is later called,
 * retrieveInfoDone parses the name, the durations in frames, the loop count and the format, and
 * derives the frame rate from the format. getClipDetail turns these into a ClipDetail whose
 * overall duration is shown as hh:mm:ss:ff.
 */
package com.briberia.densite.card.HMP.internal.tools;

import org.apache.log4j.Logger;

public class Clip extends AbstractMedia{
	
	private static final Logger log = Logger.getLogger(Clip.class);
	private int uid;
	private String name;
	private long overallDuration; // Overall Duration in frame
	private long videoBodyDuration; // Video Body Duration in frame
	private int bodyLoop; // Video Body loop count
	private int videoFormat; // Video Format
	private double frameRate;
	private ClipListManager clipListManager;
	
	public Clip(int uid, ClipListManager clm) {
		this.uid = uid;
		this.clipListManager = clm;
	}
	
	public int getUid() {
		return uid;
	}

	
	@Override
	public void retrieveInfo() {
		log.debug("retrieveInfo - UID = "+uid);
		clipListManager.retrieveClipInfo(uid);
	}

	@Override
	protected void retrieveInfoDone() {
		// Get the details from properties
		name = prop.get("NAME").toString();
		videoBodyDuration = Long.parseLong(prop.getProperty("VIDEO_BODY_DURATION"));
		overallDuration = Long.parseLong(prop.getProperty("OVERALL_DURATION"));
		// A non-positive overall duration falls back to the body duration, so a clip reporting 0
		// overall and 300 body counts as 300 frames.
		if(overallDuration <= 0) {
			overallDuration = videoBodyDuration;
		}
		bodyLoop = Integer.parseInt(prop.getProperty("BODY_LOOP"));
		videoFormat = Integer.parseInt(prop.getProperty("VIDEO_FORMAT"));
		// Format codes outside 0 to 5 give a frame rate of 0.
		frameRate = HMP1801_ToolClass.getFrameRateFromFormat(videoFormat);
	}

	public String getName() {
		return name;
	}
	
	public long getOverallDuration() {
		return overallDuration;
	}

	public long getVideoBodyDuration() {
		return videoBodyDuration;
	}

	public int getBodyLoop() {
		return bodyLoop;
	}

	public int getVideoFormat() {
		return videoFormat;
	}

	public double getFrameRate() {
		return frameRate;
	}
	
	public ClipDetail getClipDetail(){
		// Format 1 gives 50/2 = 25 fps, so 150 frames display as 00:00:06:00.
		String display = HMP1801_ToolClass.formatTime(overallDuration, frameRate);
		return new ClipDetail(uid, name, bodyLoop, display);
	}

	public interface ClipOwner{
		public void retrieveClipInfo(int uid);
	}
}
