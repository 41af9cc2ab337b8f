/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A parameter value published by a service: the value, its type code (1 value, 4 string, 5 boolean, 12 map,
 * 21 slider info, 22 choice info, 23 status info, 24 string info), enabled flag and access (1 read-only, 2 read-write).
 */
package com.briberia.icontrol.service;

import java.io.Serializable;

public class MTParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Object value;
	private final int type;
	private boolean enabled = true;
	private final int access;

	public MTParameter(Object value) {
		this(value, 1, true, 1);
	}

	public MTParameter(Object value, int type) {
		this(value, type, true, 1);
	}

	public MTParameter(Object value, boolean enabled, int access) {
		this(value, 1, enabled, access);
	}

	public MTParameter(Object value, int type, boolean enabled, int access) {
		this.value = value;
		this.type = type;
		this.enabled = enabled;
		this.access = access;
	}

	public Object getValue() {
		return value;
	}

	public int getIntValue() {
		return ((Number) value).intValue();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return "MTParameter[" + value + ", type " + type + (enabled ? "" : ", disabled") + ", access " + access + "]";
	}
}
