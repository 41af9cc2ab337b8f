/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Shared parameter instances.
 */
package com.briberia.icontrol.service.cardcontrol;

import com.briberia.icontrol.service.MTParameter;

public class ServiceConstants {
	/** IntegerParams[i] is a read-only value parameter holding i. */
	public static final MTParameter[] IntegerParams = new MTParameter[256];

	static {
		for (int i = 0; i < IntegerParams.length; i++) {
			IntegerParams[i] = new MTParameter(Integer.valueOf(i), 1, true, 1);
		}
	}
}
