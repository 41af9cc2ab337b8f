/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A dashboard item showing a status parameter with one host icon per state; the stand-in shows text only.
 */
package com.briberia.icontrol.beans;

public class DashItemInfo extends DashItemStatus {
	public DashItemInfo(String paramID, String paramIDInfo, int[] iconIds) {
		super(paramID, paramIDInfo, 0);
	}
}
