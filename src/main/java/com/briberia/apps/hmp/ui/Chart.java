package com.briberia.apps.hmp.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A horizontal stacked bar chart: each {@link ChartElement} takes a share of the width
 * in proportion to its size, painted in its colour.
 */
public class Chart extends JComponent {

	private static final long serialVersionUID = 1L;

	private List<ChartElement> elements = new Vector<ChartElement>();

	private int minimumWidth = 3;

	public Chart() {
		setPreferredSize(new Dimension(250, 18));
	}

	/**
	 * Sets the smallest width in pixels drawn for an element whose size is not 0,
	 * so that small elements stay visible (0 draws every element to scale).
	 */
	public void setMinimumWidth(int minimumWidth) {
		this.minimumWidth = minimumWidth;
	}

	public void setChartElements(List<ChartElement> elements) {
		this.elements = elements;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Insets insets = getInsets();
		int width = getWidth() - insets.left - insets.right;
		int height = getHeight() - insets.top - insets.bottom;
		long total = 0;
		for (ChartElement element : elements) {
			total += element.size;
		}
		int x = insets.left;
		if (total > 0) {
			for (int i = 0; i < elements.size(); i++) {
				ChartElement element = elements.get(i);
				int w = (int) Math.round((double) width * element.size / total);
				if (element.size > 0 && w < minimumWidth) {
					w = minimumWidth;
				}
				if (i == elements.size() - 1) {
					w = insets.left + width - x;
				}
				g.setColor(element.color);
				g.fillRect(x, insets.top, Math.max(0, w), height);
				x += w;
			}
		}
		g.setColor(Color.GRAY);
		g.drawRect(insets.left, insets.top, width - 1, height - 1);
	}
}
