/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * The card LED status alarm (the plug-in's cardLedAlarm).
 */
package com.briberia.icontrol.service;

public class LedStatusAlarm extends ServiceAlarm2 {
	private static final long serialVersionUID = 1L;

	public LedStatusAlarm(String device) {
		super("cardLedStatus", "Card Status LED", device);
	}
}
