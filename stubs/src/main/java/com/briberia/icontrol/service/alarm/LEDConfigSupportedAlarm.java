/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * An alarm whose card LED level can be configured.
 */
package com.briberia.icontrol.service.alarm;

import com.briberia.icontrol.service.ServiceAlarm2;

public class LEDConfigSupportedAlarm extends ServiceAlarm2 {
	private static final long serialVersionUID = 1L;

	private byte ledLevel;

	public LEDConfigSupportedAlarm(String key, String title, String device) {
		super(key, title, device);
	}

	public byte getLEDLevel() {
		return ledLevel;
	}

	public void setLEDLevel(byte ledLevel) {
		this.ledLevel = ledLevel;
	}
}
