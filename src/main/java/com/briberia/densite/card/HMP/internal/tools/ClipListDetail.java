/*
 * Serializable holder for a clip list's per-clip details, as built by ClipList. getClipCount gives
 * 0 while no list is set, and toString prints one ClipDetail per line.
 */
package com.briberia.densite.card.HMP.internal.tools;

import java.io.Serializable;
import java.util.List;

public class ClipListDetail implements Serializable{
	private static final long serialVersionUID = 1L;
	private List<ClipDetail> clipDetail;

	public List<ClipDetail> getClipDetail() {
		return clipDetail;
	}

	public void setClipDetail(List<ClipDetail> clipDetail) {
		this.clipDetail = clipDetail;
	}
	
	public int getClipCount() {
		return clipDetail != null ? clipDetail.size() : 0;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for(ClipDetail cd : clipDetail) {
			sb.append(cd);
			sb.append('\n');
		}
		return sb.toString();
	}
	
	
}
