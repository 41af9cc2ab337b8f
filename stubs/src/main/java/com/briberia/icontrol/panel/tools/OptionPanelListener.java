/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 */
package com.briberia.icontrol.panel.tools;

public interface OptionPanelListener {
	/** The user entered key to activate the option of source. */
	void sendOptionKeyMessage(OptionPanel source, String key);

	void cancelOption(OptionPanel source);
}
