/*
 * Static helpers that convert between frame counts, seconds and hh:mm:ss:ff strings for six format
 * codes. getFrameRateFromFormat divides a field rate by the number of fields per frame. The
 * frame-count formatTime splits a count into seconds and leftover frames, and the other formatTime
 * lays these out as text.
 */
package com.briberia.densite.card.HMP.internal.tools;

import org.apache.log4j.Logger;

public class HMP1801_ToolClass
{
	private static Logger log = Logger.getLogger(HMP1801_ToolClass.class);
	
	/**
	 * Both arrays are indexed by format code 0 to 5 and must stay the same length.
	 */
	private static final double[] FORMAT_FIELD_RATE =
		{59.94, 50.0, 59.94, 50.0, 59.94, 50.0};
	
	private static final double[] FORMAT_FIELDS =
		{2.0, 2.0, 2.0, 2.0, 1.0, 1.0};
	
	/**
	 * Gets the frame rate from format, or 0 if the format is out of range.
	 */
	public static double getFrameRateFromFormat(final int format)
	{
		if(format >= 0 && format <= 5)
		{
			// Format 0 gives 59.94 / 2 = 29.97 fps and format 4 gives 59.94 / 1 = 59.94 fps.
			return FORMAT_FIELD_RATE[format]/FORMAT_FIELDS[format];
		}
		log.error("getFrameRateFromFormat - out of range, must be 0 to 5, received :"+format);
		return 0;
	}
	
	/**
	 * Convert frame to second.
	 */
	public static double convertFrameToSecond(final long frameNumber, final double frameRate)
	{
		return (double)frameNumber / frameRate;
	}
	
	/**
	 * Convert time to frame.
	 */
	public static long convertTimeToFrame(final int hours, final int minutes, final int seconds, final int frames, final double frameRate) {
		// Example at 25 fps: 0h 1m 2s 5f gives 62 s plus 0.2 s, and 62.2 * 25 rounds to 1555
		// frames; rounding absorbs the error from fractional rates.
		double totalSeconds = (hours * 3600) + (minutes * 60) + seconds;
		totalSeconds += HMP1801_ToolClass.convertFrameToSecond(frames, frameRate);
		return Math.round(totalSeconds * frameRate);
	}
	
	/**
	 * Format time as hh:mm:ss:ff.
	 */
	public static String formatTime(final double seconds, final double modFrames)
	{
		// Seconds are truncated to whole units, and the frame field arrives already computed.
		int h = ((int) (seconds)) / 3600;
	    int m = (((int) (seconds) % 3600) / 60);
	    int s = ((int) (seconds) % 60);
	    int f = (int) ( modFrames);
	    
	    return String.format("%02d:%02d:%02d:%02d", h, m, s, f);	
	}
	
	/**
	 * Format a frame count as hh:mm:ss:ff.
	 */
	public static String formatTime(final long frames, final double frameRate)
	{
		// Example: 1555 frames at 25 fps leave 1555 % 25 = 5 frames over 62.2 s, which formats as
		// 00:01:02:05; with fractional rates the remainder is truncated.
		double modFrames = frames % frameRate;
		double seconds = HMP1801_ToolClass.convertFrameToSecond(frames, frameRate);
		return HMP1801_ToolClass.formatTime(seconds, modFrames);
	}
}
