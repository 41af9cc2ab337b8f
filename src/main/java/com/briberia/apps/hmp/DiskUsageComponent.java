/*
 * Lays out disk usage as an info label on the left, a Chart in the centre and a legend row below.
 * Callers reset(), add elements, then call updateLegend() and updateChartComponent(), since adding
 * alone changes neither view. The chart gets a copy of the list, though not of its elements, so a
 * later reset or add leaves what it paints unchanged until the next update.
 */
package com.briberia.apps.hmp;

import com.briberia.apps.hmp.ui.Chart;
import com.briberia.apps.hmp.ui.ChartElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Disk usage of the card: the capacity text on the left, a stacked bar of the
 * elements (clip lists, video, audio, free space) and a legend with their sizes below it.
 */
public class DiskUsageComponent extends JPanel {

	private static final long serialVersionUID = 1L;

	private Vector<ChartElement> elements = new Vector<ChartElement>();

	private Chart chart = new Chart();

	private JLabel info = new JLabel("", JLabel.CENTER);

	private JPanel legend = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));

	public DiskUsageComponent() {
		super(new BorderLayout(10, 4));
		chart.setPreferredSize(new Dimension(300, 20));
		add(info, BorderLayout.WEST);
		add(chart, BorderLayout.CENTER);
		add(legend, BorderLayout.SOUTH);
	}

	public void reset() {
		elements.clear();
	}

	public void addElement(ChartElement element) {
		elements.add(element);
	}

	public void setInfo(String html) {
		info.setText(html);
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		info.setToolTipText(text);
		chart.setToolTipText(text);
	}

	public void updateLegend() {
		// Clearing before rebuilding makes each call replace the legend entries instead of
		// appending to them.
		legend.removeAll();
		for (ChartElement element : elements) {
			legend.add(new JLabel(element.label + ": " + U.formatDiskSize(element.size), new ColorIcon(element.color), JLabel.LEFT));
		}
		legend.revalidate();
	}

	public void updateChartComponent() {
		chart.setChartElements(new Vector<ChartElement>(elements));
		chart.repaint();
	}

	/** Colour square shown in front of each legend entry. */
	private static class ColorIcon implements Icon {

		private final Color color;

		ColorIcon(Color color) {
			this.color = color;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(color);
			g.fillRect(x, y, 10, 10);
			// The outline spans x to x + 9, the same 10 pixels as the fill.
			g.setColor(Color.GRAY);
			g.drawRect(x, y, 9, 9);
		}

		public int getIconWidth() {
			return 10;
		}

		public int getIconHeight() {
			return 10;
		}
	}
}
