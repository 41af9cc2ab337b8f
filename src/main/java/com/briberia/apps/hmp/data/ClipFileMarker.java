/*
 * Holds one clip uid together with long start and stop positions for its fill and its key. All
 * five values are set in the constructor and only read afterwards through getters, and toString
 * formats them on one line.
 */
package com.briberia.apps.hmp.data;

public class ClipFileMarker {

	private int uid;
	private long fillStartPos, fillStopPos, keyStartPos, keyStopPos;

	public ClipFileMarker(int uid, long fillStartPos, long fillStopPos,
			long keyStartPos, long keyStopPos) {
		this.uid = uid;
		this.fillStartPos = fillStartPos;
		this.fillStopPos = fillStopPos;
		this.keyStartPos = keyStartPos;
		this.keyStopPos = keyStopPos;
	}

	/**
	 * @return the fillStartPos
	 */
	public long getFillStartPos() {
		return fillStartPos;
	}

	/**
	 * @return the fillStopPos
	 */
	public long getFillStopPos() {
		return fillStopPos;
	}

	/**
	 * @return the keyStartPos
	 */
	public long getKeyStartPos() {
		return keyStartPos;
	}

	/**
	 * @return the keyStopPos
	 */
	public long getKeyStopPos() {
		return keyStopPos;
	}

	/**
	 * @return the uid
	 */
	public int getUid() {
		return uid;
	}

	/**
	 * For example, uid 3 with positions 0, 100, 100 and 200 prints "Clip uid = 3,
	 * Fill[Start,Stop]=[0,100], Key[Start,Stop]=[100,200]".
	 */
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("Clip uid = ").append(uid);
		str.append(", Fill[Start,Stop]=[").append(fillStartPos).append(',');
		str.append(fillStopPos).append("], Key[Start,Stop]=[");
		str.append(keyStartPos).append(',').append(keyStopPos).append(']');
		return str.toString();
	}
}
