/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 */
package com.briberia.icontrol.beans;

public interface ProxyProcessorListener {
	/** The description (*_INFO) of a parameter changed; value is the description. */
	void newInfo(String paramID, Object value);

	/** A parameter changed; value is its value (not the MTParameter). */
	void newVal(String paramID, Object value);
}
