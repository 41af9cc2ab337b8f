/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * The MSB relation data of a service; only passed through here.
 */
package com.briberia.module.msb;

import java.io.Serializable;

public class MSBRelationData implements Serializable {
	private static final long serialVersionUID = 1L;
}
