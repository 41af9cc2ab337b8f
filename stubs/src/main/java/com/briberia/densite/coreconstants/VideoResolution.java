/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Names of the video formats, indexed like the plug-in's per-format tables (525, 625, 1080i 59.94, 1080i 50,
 * 720p 59.94, 720p 50).
 */
package com.briberia.densite.coreconstants;

public class VideoResolution {
	public static final String[] VIDEO_RESOLUTION_NAME = { "525i 59.94", "625i 50", "1080i 59.94", "1080i 50", "720p 59.94", "720p 50" };
}
