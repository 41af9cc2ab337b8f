/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Description of a plain (string) parameter (the value of its *_INFO parameter).
 */
package com.briberia.icontrol.service;

import java.io.Serializable;

public class MTParamInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;

	public MTParamInfo(String name) {
		this.name = name;
	}
}
