/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * An item of the dashboard (MTDashBoard3).
 */
package com.briberia.icontrol.beans;

import java.awt.Color;

public interface DashItemInterface {
	/** What the dashboard shows for the item. */
	String getDashText();

	Color getDashColor();
}
