/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Fonts and colours of the beans.
 */
package com.briberia.icontrol.beans;

import java.awt.Color;
import java.awt.Font;

public class MTBeanConstants {
	public static final Font fnt10 = new Font("Dialog", Font.PLAIN, 10);
	public static final Font fnt12 = new Font("Dialog", Font.PLAIN, 12);
	public static final Color TEXTFIELD_FORECOLOR = new Color(0, 0, 128);

	/** Colour of a status level (MTStatus.level): 1 ok, 2 warning, 3 error, anything else none. */
	public static Color levelColor(int level) {
		switch (level) {
			case 1:
				return new Color(0, 160, 0);
			case 2:
				return new Color(230, 150, 0);
			case 3:
				return Color.RED;
			default:
				return Color.GRAY;
		}
	}
}
