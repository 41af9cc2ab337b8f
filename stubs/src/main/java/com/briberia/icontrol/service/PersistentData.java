/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Service attributes kept by the host between runs; the plug-in only passes it on.
 */
package com.briberia.icontrol.service;

import java.io.Serializable;

public class PersistentData implements Serializable {
	private static final long serialVersionUID = 1L;
}
