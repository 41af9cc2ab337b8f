/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A control that reports selections to SelectionListeners (CheckBox2, CustomizedRadio).
 */
package com.briberia.icontrol.beans.view;

public interface SelectableObject {
	void addSelectionListener(SelectionListener listener);
}
