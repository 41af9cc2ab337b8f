/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * What the host knows of the card a service drives (the type of MTDensiteCardService2.data).
 */
package com.briberia.densite.core.services;

import java.io.Serializable;

public class DensiteCardData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** the service's token, also the name of its persistence folder */
	public String token;
	/** the frame slot of the card */
	public int slot;
}
