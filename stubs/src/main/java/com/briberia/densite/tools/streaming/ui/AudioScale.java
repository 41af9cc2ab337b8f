/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * The scale an audio meter draws with (the type AlmPlayer.getAudioScale() returns); shared by meters.
 */
package com.briberia.densite.tools.streaming.ui;

public class AudioScale {
	private int index;

	public void setIndex(int index) {
		this.index = index;
	}
}
