/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 */
package com.briberia.icontrol.beans.view;

public interface SelectionListener {
	/** The user selected index (CheckBox2: 1 checked, 0 not checked) in source. */
	void select(SelectableObject source, int index);
}
