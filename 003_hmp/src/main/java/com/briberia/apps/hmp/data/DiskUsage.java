/*
 * Snapshot of disk free space and the space taken by clips, video and audio. Negative free space
 * is stored as zero, and used space is the sum of the three sizes.
 */
package com.briberia.apps.hmp.data;

public class DiskUsage {
  private long freeSpace = 0;
  private long audioSize = 0;
  private long clipSize = 0;
  private long videoSize = 0;

  public DiskUsage(long free, long clip, long video, long audio) {
    freeSpace = (free > 0 ? free : 0);
    clipSize = clip;
    videoSize = video;
    audioSize = audio;
  }

  public long getFreeSpace() {
    return freeSpace;
  }

  public long getAudioSize() {
    return audioSize;
  }

  public long getClipSize() {
    return clipSize;
  }

  public long getVideoSize() {
    return videoSize;
  }

  /**
   * The three sizes are not clamped, so a negative size lowers this sum.
   */
  public long getUsedSpace() {
    return (audioSize + clipSize + videoSize);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("freeSpace = ");
    sb.append(freeSpace);
    sb.append(", clipSize = ");
    sb.append(clipSize);
    sb.append(", videoSize = ");
    sb.append(videoSize);
    sb.append(", audioSize = ");
    sb.append(audioSize);
    return sb.toString();
  }
}
