/*
 * Immutable snapshot of disk space figures, in whatever unit the caller supplies, with used space
 * derived as the sum of the clip, video and audio sizes.
 */
package com.briberia.apps.hmp.data;

/**
 * 
 * Keeps track of disk usage.
 *
 *
 */
public class DiskUsage {
	
	private long freeSpace = 0;
	private long audioSize = 0;
	private long clipSize = 0;
	private long videoSize = 0;
    
	/**
	 * Argument order is free, clip, video, audio, unlike the field order; a negative free space is
	 * stored as 0, while the other sizes are kept as given.
	 */
	public DiskUsage(long freeSpace, long clipSize, long videoSize, long audioSize) {
		super();
		this.freeSpace = (freeSpace>0)? freeSpace:0;
		this.clipSize = clipSize;
		this.videoSize = videoSize;
		this.audioSize = audioSize;
	}


	/**
	 * @return the free
	 */
	public long getFreeSpace() {
		return freeSpace;
	}

	/**
	 * @return the audioSize
	 */
	public long getAudioSize() {
		return audioSize;
	}


	/**
	 * @return the clipSize
	 */
	public long getClipSize() {
		return clipSize;
	}

	/**
	 * @return the videoSize
	 */
	public long getVideoSize() {
		return videoSize;
	}


	/**
	 * Get used bytes.
	 */
	public long getUsedSpace(){
		return (audioSize+clipSize+videoSize);
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("freeSpace = ");
		sb.append(freeSpace);
		sb.append(", clipSize = ");
		sb.append(clipSize);
		sb.append(", videoSize = ");
		sb.append(videoSize);
		sb.append(", audioSize = ");
		sb.append(audioSize);
		
		return  sb.toString();
	}

}
