/*
 * Snapshot of playback progress: the timecode position, the current and next clip list, the
 * current clip, loop counters and a status code. The position is kept as hours, minutes, seconds
 * and frames, and totals in seconds and frames are derived from it using frameRate; these are
 * cached in fields but recomputed by each total getter. The copy constructor and clone produce a
 * separate instance, and equals and hashCode compare every field except playbackStatus, including
 * the cached totals.
 */
package com.briberia.apps.hmp.data;

/**
 * 
 * Status of what is being played, give position, current clip, currentcliplist
 * and next one (if any), loop counters, ...
 * 
 *
 */
public class PlaybackStatus{

	/** Loop counters */
	private int cliploop = 0, cliplistloop = 0;

	/**
	 * posFrame is public while the other position fields are private, so it can change without the
	 * cached totals being refreshed; the total getters recompute them on each call.
	 */
	public int posFrame = 0;
	
	private int posSecond = 0;
	private int posMinute = 0;
	private int posHour = 0;

	/**
	 * Frames per second used to convert posFrame into seconds; it is 0 until setFrameRate is
	 * called and is not a constructor argument.
	 */
	private double frameRate = 0;
	// Derived values from current time
	private double totalInSecs = 0;
	private double totalInFrames = 0;

	/** Current played Clip uid */
	private int currClipUid = -1;
	
	/** Current played ClipList uid */
	private int currClipListUid = -1; 

	/** Next played ClipList uid */
	private int nextClipListUid = -1; 
	
	/** Received current uid from the card */
	private int rcvdCurrUid = -1;
	
	private int playbackStatus = -1;

	/**
	 * The time is set before any frame rate is known, so on a new object the totals cached here
	 * are computed with a rate of 0; the total getters recompute them once setFrameRate has been
	 * called.
	 */
	public PlaybackStatus(int currClipListUid, int nextClipListUid, int currClipUid, int cliploop, int posHour, int posMin, int posSec, int posFrame, int cliplistLoop, int status) {
		super();

		this.playbackStatus = status;

		this.setCurrTime(posHour, posMin, posSec, posFrame);


		// Setting UIDs...
		this.setCurrClipListUid(currClipListUid);
		this.setNextClipListUid(nextClipListUid);
		this.setCurrClipUid(currClipUid);
		this.setClipLoop(cliploop);
		this.setClipListLoop(cliplistLoop);
	}

	/**
	 * frameRate and rcvdCurrUid are not constructor arguments, so they are copied after the
	 * delegated constructor runs.
	 */
	public PlaybackStatus(PlaybackStatus rs){
		this(rs.currClipListUid, rs.nextClipListUid, rs.currClipUid, rs.cliploop, rs.posHour, rs.posMinute, rs.posSecond, rs.posFrame, rs.cliplistloop, rs.playbackStatus);
		this.setFrameRate(rs.frameRate);
		this.setRcvdCurrUid(rs.rcvdCurrUid);
	}

	/**
	 * @return the rcvdCurrUid
	 */
	public int getRcvdCurrUid() {
		return rcvdCurrUid;
	}

	/**
	 * @param rcvdCurrUid the rcvdCurrUid to set
	 */
	public void setRcvdCurrUid(int rcvdCurrUid) {
		this.rcvdCurrUid = rcvdCurrUid;
	}

	/**
	 * 
	 * @param posHour
	 * @param posMin
	 * @param posSec
	 * @param posFrame
	 */
	public void setCurrTime(int posHour, int posMin, int posSec, int posFrame){
		this.posFrame = posFrame;
		this.posSecond = posSec;
		this.posMinute = posMin;
		this.posHour = posHour;

		// Example at 30 frames per second: 0:01:02 frame 15 gives 60 + 2 + 15/30 = 62.5 seconds,
		// and 62.5 × 30 = 1875 frames. posFrame is divided as a double because frameRate is a
		// double.
		totalInSecs = (this.posHour*3600)+(this.posMinute*60)+this.posSecond+(this.posFrame/frameRate);
		totalInFrames = totalInSecs * frameRate;
	}

	/**
	 * 
	 * @return
	 */
	public double getTotalInSecs(){
		// Recomputes both totals rather than returning the cache, so a frame rate set after
		// setCurrTime is taken into account; getTotalInFrames does the same.
		this.totalInSecs = (this.posHour*3600)+(this.posMinute*60)+this.posSecond+(this.posFrame/frameRate);
		this.totalInFrames = totalInSecs * frameRate;
		return totalInSecs;
	}

	/**
	 * 
	 * @return
	 */
	public double getTotalInFrames(){
		this.totalInSecs = (this.posHour*3600)+(this.posMinute*60)+this.posSecond+(this.posFrame/frameRate);
		this.totalInFrames = totalInSecs * frameRate;
		return totalInFrames;
	}


	/**
	 * 
	 * @return
	 */
	public int[] getCurrTime(){
		// Returns a new array ordered hour, minute, second, frame; changing it does not alter this
		// status.
		return new int[]{this.posHour, this.posMinute,this.posSecond,this.posFrame};
	}

	/**
	 * 
	 * @param currClipUid
	 */
	public void setCurrClipUid(int currClipUid) {
		this.currClipUid = currClipUid;
	}
	/**
	 * 
	 * @return
	 */
	public int getCurrClipUid() {
		return currClipUid;
	}

	/**
	 * 
	 * @param currClipListUid
	 */
	public void setCurrClipListUid(int currClipListUid) {
		this.currClipListUid = currClipListUid;
	}
	/**
	 * 
	 * @return
	 */
	public int getCurrClipListUid() {
		return currClipListUid;
	}

	/**
	 * 
	 * @param nextClipListUid
	 */
	public void setNextClipListUid(int nextClipListUid) {
		this.nextClipListUid = nextClipListUid;
	}
	/**
	 * 
	 * @return
	 */
	public int getNextClipListUid() {
		return nextClipListUid;
	}

	/**
	 * 
	 * @param cliploop
	 */
	public void setClipLoop(int cliploop) {
		this.cliploop = cliploop;
	}
	/**
	 * 
	 * @return
	 */
	public int getClipLoop() {
		return cliploop;
	}

	/**
	 * 
	 * @param cliplistloop
	 */
	public void setClipListLoop(int cliplistloop) {
		this.cliplistloop = cliplistloop;
	}
	/**
	 * 
	 * @return
	 */
	public int getClipListLoop() {
		return cliplistloop;
	}

	/**
	 * 
	 * @return
	 */
	public double getFrameRate() {
		return frameRate;
	}

	/**
	 * 
	 * @param frameRate
	 */
	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	/**
	 * 
	 * @return
	 */
	public int getPlaybackStatus() {
		// Only the constructor sets this code; there is no setter.
		return playbackStatus;
	}

	@Override
	public String toString(){
		String s = "";
		// Example: 1 h, 2 min, 3 s, frame 4 gives "01:02:03.04"; values of 100 or more print with
		// extra digits.
		s += String.format("%02d:%02d:%02d.%02d",posHour,posMinute,posSecond,posFrame);

		return s;
	}

	@Override
	public PlaybackStatus clone(){
		// Builds the copy through the copy constructor rather than Object.clone.
		return new PlaybackStatus(this);
	}




	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + cliplistloop;
		result = prime * result + cliploop;
		result = prime * result + currClipListUid;
		result = prime * result + currClipUid;
		long temp;
		temp = Double.doubleToLongBits(frameRate);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + nextClipListUid;
		result = prime * result + posFrame;
		result = prime * result + posHour;
		result = prime * result + posMinute;
		result = prime * result + posSecond;
		result = prime * result + rcvdCurrUid;
		temp = Double.doubleToLongBits(totalInFrames);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(totalInSecs);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlaybackStatus other = (PlaybackStatus) obj;
		if (cliplistloop != other.cliplistloop)
			return false;
		if (cliploop != other.cliploop)
			return false;
		if (currClipListUid != other.currClipListUid)
			return false;
		if (currClipUid != other.currClipUid)
			return false;
		if (Double.doubleToLongBits(frameRate) != Double
				.doubleToLongBits(other.frameRate))
			return false;
		if (nextClipListUid != other.nextClipListUid)
			return false;
		if (posFrame != other.posFrame)
			return false;
		if (posHour != other.posHour)
			return false;
		if (posMinute != other.posMinute)
			return false;
		if (posSecond != other.posSecond)
			return false;
		if (rcvdCurrUid != other.rcvdCurrUid)
			return false;
		if (Double.doubleToLongBits(totalInFrames) != Double
				.doubleToLongBits(other.totalInFrames))
			return false;
		if (Double.doubleToLongBits(totalInSecs) != Double
				.doubleToLongBits(other.totalInSecs))
			return false;
		return true;
	}
}
