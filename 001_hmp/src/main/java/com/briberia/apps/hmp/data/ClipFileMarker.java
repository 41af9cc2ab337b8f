/*
 * Immutable holder tying a clip uid to the start and stop positions of its fill range and its key
 * range; positions are stored exactly as passed, with no check that start precedes stop.
 */
package com.briberia.apps.hmp.data;

/**
 * Holds the 'fill' and 'key' positions for a clip
 */
public class ClipFileMarker {

  private long fillStartPos;
  private long fillStopPos;
  private long keyStartPos;
  private long keyStopPos;
  private int uid;

  public ClipFileMarker(int uid,
			long fillStartPos, long fillStopPos,
			long keyStartPos, long keyStopPos) {
    this.uid = uid;
    this.fillStartPos = fillStartPos;
    this.fillStopPos = fillStopPos;
    this.keyStartPos = keyStartPos;
    this.keyStopPos = keyStopPos;
  }

  public long getFillStartPos() {
    return fillStartPos;
  }

  public long getFillStopPos() {
    return fillStopPos;
  }

  public long getKeyStartPos() {
    return keyStartPos;
  }

  public long getKeyStopPos() {
    return keyStopPos;
  }

  public int getUid(){
    return uid;
  }
  /**
   * Example: uid 3, fill 0 to 100 and key 100 to 200 give "Clip uid = 3, Fill[Start,Stop]=[0,100],
   * Key[Start,Stop]=[100,200]".
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Clip uid = ");
    buf.append(uid);
    buf.append(", Fill[Start,Stop]=[");
    buf.append(fillStartPos);
    buf.append(',');
    buf.append(fillStopPos);
    buf.append("], Key[Start,Stop]=[");
    buf.append(keyStartPos);
    buf.append(',');
    buf.append(keyStopPos);
    buf.append(']');
    return buf.toString();
  }
}
