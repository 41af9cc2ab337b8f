/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Creates the alarms of a service and turns alarm configuration changes into parameters.
 */
package com.briberia.icontrol.service;

import com.briberia.icontrol.service.alarm.DensiteGPISupportedAlarm;
import com.briberia.icontrol.service.alarm.LEDConfigSupportedAlarm;
import com.briberia.icontrol.service.alarm.OverallStatusSupportedAlarm;
import com.briberia.icontrol.service.alarm.StatusLogAlarm;
import java.util.List;
import java.util.Map;

public class ServiceAlarmHandler {
	public static DensiteGPISupportedAlarm createGPIAlarm(String key, String title, String device, Map<String, ServiceAlarm2> alarms) {
		DensiteGPISupportedAlarm alarm = new DensiteGPISupportedAlarm(key, title, device);
		alarms.put(key, alarm);
		return alarm;
	}

	public static OverallStatusSupportedAlarm createOverallStatusAlarm_Critical(String key, String title, String device,
			Map<String, ServiceAlarm2> alarms) {
		OverallStatusSupportedAlarm alarm = new OverallStatusSupportedAlarm(key, title, device);
		alarms.put(key, alarm);
		return alarm;
	}

	/** The plug-in passes the number of states and the levels; the stand-in keeps none of them. */
	public static StatusLogAlarm createOverallStatusAlarm(String key, String title, String device, int states, byte level,
			boolean enabled, byte ledLevel, boolean ledEnabled, Map<String, ServiceAlarm2> alarms) {
		StatusLogAlarm alarm = new StatusLogAlarm(key, title, device);
		alarms.put(key, alarm);
		return alarm;
	}

	public static StatusLogAlarm createTextAlarm(String key, String title, String device, Map<String, ServiceAlarm2> alarms) {
		StatusLogAlarm alarm = new StatusLogAlarm(key, title, device);
		alarms.put(key, alarm);
		return alarm;
	}

	public static LedStatusAlarm createLedStatusAlarm(String device) {
		return new LedStatusAlarm(device);
	}

	/** Publishes the LED level of each changed alarm as the parameter "<alarm key>_LEDLevel". */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void addServiceAlarmCommandToMap(List changedAlarms, Map map) {
		for (Object o : changedAlarms) {
			LEDConfigSupportedAlarm alarm = (LEDConfigSupportedAlarm) o;
			map.put(alarm.getKey() + "_LEDLevel", new MTParameter(Integer.valueOf(alarm.getLEDLevel()), 1, true, 2));
		}
	}
}
