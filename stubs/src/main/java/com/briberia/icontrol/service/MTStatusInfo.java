/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Description of a status parameter (the value of its *_INFO parameter): one MTStatus per value.
 */
package com.briberia.icontrol.service;

import java.io.Serializable;

public class MTStatusInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public MTStatus[] status;
}
