/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * An alarm that counts in the overall status of the card.
 */
package com.briberia.icontrol.service.alarm;

import com.briberia.icontrol.service.ServiceAlarm2;

public class OverallStatusSupportedAlarm extends ServiceAlarm2 {
	private static final long serialVersionUID = 1L;

	public OverallStatusSupportedAlarm(String key, String title, String device) {
		super(key, title, device);
	}
}
