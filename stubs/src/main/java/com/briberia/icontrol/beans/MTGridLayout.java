/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A grid of rows x cols equal cells; each component covers the cells of its MTGridLayoutConstraint (a component
 * added without one covers the whole grid).
 */
package com.briberia.icontrol.beans;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class MTGridLayout implements LayoutManager2 {
	private final int rows;
	private final int cols;
	private final Map<Component, MTGridLayoutConstraint> constraints = new HashMap<Component, MTGridLayoutConstraint>();

	public MTGridLayout(int rows, int cols) {
		this.rows = Math.max(1, rows);
		this.cols = Math.max(1, cols);
	}

	public void addLayoutComponent(Component comp, Object constraint) {
		if (constraint instanceof MTGridLayoutConstraint) {
			constraints.put(comp, (MTGridLayoutConstraint) constraint);
		}
		else {
			constraints.put(comp, new MTGridLayoutConstraint(0, 0, rows, cols));
		}
	}

	public void addLayoutComponent(String name, Component comp) {
		addLayoutComponent(comp, null);
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	private Dimension size(Container parent, boolean preferred) {
		int cellW = 0;
		int cellH = 0;
		for (Component c : parent.getComponents()) {
			MTGridLayoutConstraint k = constraints.get(c);
			if (k == null || !c.isVisible()) {
				continue;
			}
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			cellW = Math.max(cellW, (d.width + Math.max(1, k.width) - 1) / Math.max(1, k.width));
			cellH = Math.max(cellH, (d.height + Math.max(1, k.height) - 1) / Math.max(1, k.height));
		}
		Insets in = parent.getInsets();
		return new Dimension(cellW * cols + in.left + in.right, cellH * rows + in.top + in.bottom);
	}

	public Dimension preferredLayoutSize(Container parent) {
		return size(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return size(parent, false);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		double cellW = (parent.getWidth() - in.left - in.right) / (double) cols;
		double cellH = (parent.getHeight() - in.top - in.bottom) / (double) rows;
		for (Component c : parent.getComponents()) {
			MTGridLayoutConstraint k = constraints.get(c);
			if (k == null) {
				continue;
			}
			int x = in.left + (int) Math.round(k.col * cellW);
			int y = in.top + (int) Math.round(k.row * cellH);
			int w = (int) Math.round((k.col + k.width) * cellW) + in.left - x;
			int h = (int) Math.round((k.row + k.height) * cellH) + in.top - y;
			c.setBounds(x, y, Math.max(0, w), Math.max(0, h));
		}
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}
