/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * An alarm of a service: its key, title and device, and the last state dispatched to it.
 */
package com.briberia.icontrol.service;

import java.io.Serializable;

public class ServiceAlarm2 implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String key;
	private final String title;
	private final String device;
	private int status = -1;
	private String text;
	private long timeStamp;

	public ServiceAlarm2(String key, String title, String device) {
		this.key = key;
		this.title = title;
		this.device = device;
	}

	public String getKey() {
		return key;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	public String toString() {
		return device + "/" + key + " (" + title + "): status " + status + (text != null ? ", " + text : "") + ", at " + timeStamp;
	}
}
