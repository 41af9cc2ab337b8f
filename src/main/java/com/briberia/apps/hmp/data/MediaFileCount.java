package com.briberia.apps.hmp.data;

/**
 * 
 * Object containing information about the number of media file .
 * on the device.
 * 
 *
 */
public class MediaFileCount {

	private int cliplistCount = 0;
	private int videoEssenceCount = 0;
	private int audioEssenceCount = 0;

	public MediaFileCount(int cliplistCount, int videoEssenceCount, int audioEssenceCount) {
		super();
		this.cliplistCount = cliplistCount;
		this.videoEssenceCount = videoEssenceCount;
		this.audioEssenceCount = audioEssenceCount;
	}

	/**
	 * @return the cliplistCount
	 */
	public int getCliplistCount() {
		return cliplistCount;
	}

	/**
	 * @param cliplistCount the cliplistCount to set
	 */
	public void setCliplistCount(int cliplistCount) {
		this.cliplistCount = cliplistCount;
	}

	/**
	 * @return the videoEssenceCount
	 */
	public int getVideoEssenceCount() {
		return videoEssenceCount;
	}

	/**
	 * @param videoEssenceCount the videoEssenceCount to set
	 */
	public void setVideoEssenceCount(int videoEssenceCount) {
		this.videoEssenceCount = videoEssenceCount;
	}

	/**
	 * @return the audioEssenceCount
	 */
	public int getAudioEssenceCount() {
		return audioEssenceCount;
	}

	/**
	 * @param audioEssenceCount the audioEssenceCount to set
	 */
	public void setAudioEssenceCount(int audioEssenceCount) {
		this.audioEssenceCount = audioEssenceCount;
	}
}
