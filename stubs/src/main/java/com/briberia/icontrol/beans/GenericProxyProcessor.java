/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Hands the value and description of one parameter to a listener.
 */
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTParameter;

public class GenericProxyProcessor implements ProxyProcessor {
	private final String paramID;
	private final ProxyProcessorListener listener;

	public GenericProxyProcessor(String paramID, ProxyProcessorListener listener) {
		this.paramID = paramID;
		this.listener = listener;
	}

	public void processParameter(String id, Object value) {
		Object v = value instanceof MTParameter ? ((MTParameter) value).getValue() : value;
		if (paramID.equals(id)) {
			listener.newVal(id, v);
		}
		else if ((paramID + "_INFO").equals(id)) {
			listener.newInfo(id, v);
		}
	}
}
