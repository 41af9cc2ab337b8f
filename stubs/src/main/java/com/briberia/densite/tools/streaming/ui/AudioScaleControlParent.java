/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * The owner of an AudioScaleControl.
 */
package com.briberia.densite.tools.streaming.ui;

public interface AudioScaleControlParent {
	void refreshScale();

	void setAudioScaleIndex(int index);
}
