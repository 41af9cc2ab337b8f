/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Asked by an MTButtonChoice before it sends a value.
 */
package com.briberia.icontrol.beans;

public interface BeanConfirmationListener {
	/** {title, message} of the confirmation to ask, or null to send without asking. */
	String[] getConfirmationMessage(ProxyProcessor source, Object valueToSend);
}
