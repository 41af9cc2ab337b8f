/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * One entry of a choice list.
 */
package com.briberia.icontrol.service;

import java.io.Serializable;

public class MTChoice implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	/** name given to remote (RCP) clients; may be null */
	public String rcpName;
	public boolean active;

	public MTChoice(String name, String rcpName, boolean active) {
		this.name = name;
		this.rcpName = rcpName;
		this.active = active;
	}

	@Override
	public String toString() {
		return name;
	}
}
