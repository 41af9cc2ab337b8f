/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Description of a choice parameter (the value of its *_INFO parameter).
 */
package com.briberia.icontrol.service;

import java.io.Serializable;

public class MTChoiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public int defaultIndex;
	public MTChoice[] choices;
	public boolean isActive = true;

	public MTChoiceInfo() {
	}

	public MTChoiceInfo(String name) {
		this.name = name;
	}

	public MTChoiceInfo(String name, int defaultIndex, MTChoice[] choices, boolean isActive) {
		this.name = name;
		this.defaultIndex = defaultIndex;
		this.choices = choices;
		this.isActive = isActive;
	}
}
