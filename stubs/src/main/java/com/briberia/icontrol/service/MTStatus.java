/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * One state of a status parameter: its text and its level (-1 none, 0 off, 1 ok, 2 warning, 3 error).
 */
package com.briberia.icontrol.service;

import java.io.Serializable;

public class MTStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	public String message;
	/** text given to remote (RCP) clients; may be null */
	public String rcpMessage;
	public int level;

	public MTStatus(String message, String rcpMessage, int level) {
		this.message = message;
		this.rcpMessage = rcpMessage;
		this.level = level;
	}
}
