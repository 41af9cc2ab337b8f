/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Something that takes the parameters a service publishes (a bean, a dashboard item, a GenericProxyProcessor).
 */
package com.briberia.icontrol.beans;

public interface ProxyProcessor {
	/** A parameter published by the service; value is what the service published (an MTParameter). */
	void processParameter(String paramID, Object value);
}
