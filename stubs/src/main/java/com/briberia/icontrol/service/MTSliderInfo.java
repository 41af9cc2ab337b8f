/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Description of a slider parameter (the value of its *_INFO parameter).
 */
package com.briberia.icontrol.service;

import java.io.Serializable;

public class MTSliderInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public double min;
	public double max;
	public double step;
	public int scale;
	public double defaultValue;
	public String unit;

	public MTSliderInfo(String name, double min, double max, double step, int scale, double defaultValue, String unit) {
		this.name = name;
		this.min = min;
		this.max = max;
		this.step = step;
		this.scale = scale;
		this.defaultValue = defaultValue;
		this.unit = unit;
	}
}
