/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A group of alarms (a tree of leaf alarms and sub-groups). It is kept in the service's parameter table,
 * so it is an MTParameter whose value is the group itself.
 */
package com.briberia.icontrol.service;

import java.util.ArrayList;
import java.util.List;

public class ServiceAlarmGroup extends MTParameter {
	private static final long serialVersionUID = 1L;

	private final String key;
	private final String title;
	private final boolean root;
	private final List<ServiceAlarm2> leaves = new ArrayList<ServiceAlarm2>();
	private final List<ServiceAlarmGroup> groups = new ArrayList<ServiceAlarmGroup>();

	public ServiceAlarmGroup(String key, String title) {
		this(key, title, false);
	}

	public ServiceAlarmGroup(String key, String title, boolean root) {
		super(null, 12);
		this.key = key;
		this.title = title;
		this.root = root;
	}

	@Override
	public Object getValue() {
		return this;
	}

	public void addLeafAlarm(ServiceAlarm2 alarm) {
		leaves.add(alarm);
	}

	public void addAlarmGroup(ServiceAlarmGroup group) {
		groups.add(group);
	}

	@Override
	public String toString() {
		return (root ? "root " : "") + "alarm group " + key + " (" + title + "): " + leaves.size() + " alarms, " + groups.size() + " groups";
	}
}
