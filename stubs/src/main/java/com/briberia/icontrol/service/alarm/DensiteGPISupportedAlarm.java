/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * An alarm the card reports on its GPI/LED outputs.
 */
package com.briberia.icontrol.service.alarm;

public class DensiteGPISupportedAlarm extends LEDConfigSupportedAlarm {
	private static final long serialVersionUID = 1L;

	public DensiteGPISupportedAlarm(String key, String title, String device) {
		super(key, title, device);
	}
}
