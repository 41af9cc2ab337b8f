package com.briberia.densite.card.HMP.internal.tools;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Detail of one clip of a clip list, as sent in the dClipListDetail parameter.
 */
public class ClipDetail implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private static final NumberFormat m4Digitformat = new DecimalFormat("0000");
	
	private int uid;
	private String name;
	private int bodyLoop; // Video Body loop count
	private String durationText; // Overall Duration as hh:mm:ss:ff
	
	public ClipDetail(int uid, String name, int bodyLoop, String durationText) {
		this.uid = uid;
		this.name = name;
		this.bodyLoop = bodyLoop;
		this.durationText = durationText;
	}
	
	/**
	 * One line: "[uid] name", loop count and duration, separated by tabs.
	 */
	@Override
	public String toString() {
		return "["+m4Digitformat.format(uid)+"] "+name+"\t"+bodyLoop+"\t"+durationText;
	}
}
