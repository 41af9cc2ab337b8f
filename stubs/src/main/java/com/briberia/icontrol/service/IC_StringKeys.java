/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Parameter keys of the audio-meter (RALM) module.
 */
package com.briberia.icontrol.service;

public class IC_StringKeys {
	public static final String[] METER_ENABLED = { "aMeter_E1", "aMeter_E2", "aMeter_E3", "aMeter_E4" };
	public static final String[] METER_ENABLED_INFO = { "aMeter_E1_INFO", "aMeter_E2_INFO", "aMeter_E3_INFO", "aMeter_E4_INFO" };
}
