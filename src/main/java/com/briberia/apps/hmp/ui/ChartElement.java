package com.briberia.apps.hmp.ui;

import java.awt.Color;

/**
 * One bar of a stacked bar chart drawn by {@link Chart}: a label, a size and a colour.
 * Size and colour are changed in place by the callers, then the chart is repainted.
 */
public class ChartElement {

	public String label;

	public long size;

	public Color color;

	public ChartElement(String label, long size, Color color) {
		this.label = label;
		this.size = size;
		this.color = color;
	}
}
