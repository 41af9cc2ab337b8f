/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 */
package com.briberia.densite.core.services.api;

public interface MTDensiteService {
	/** The card's LED value for a GSM alarm level: the stand-in card uses the same values. */
	static byte getCardValFromGSMAlamLevel(byte level) {
		return level;
	}
}
