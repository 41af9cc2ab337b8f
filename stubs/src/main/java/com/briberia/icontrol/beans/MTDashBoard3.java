/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * The dashboard: one label per item, refreshed whenever parameters arrive.
 */
package com.briberia.icontrol.beans;

import java.awt.GridLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MTDashBoard3 extends JPanel implements ProxyProcessor {
	private static final long serialVersionUID = 1L;

	private DashItemInterface[] items = new DashItemInterface[0];
	private JLabel[] labels = new JLabel[0];

	public MTDashBoard3() {
		setLayout(new GridLayout(0, 2, 6, 0));
	}

	public void setCategories(DashItemInterface[] categories) {
		removeAll();
		items = categories;
		labels = new JLabel[categories.length];
		for (int i = 0; i < categories.length; i++) {
			labels[i] = new JLabel();
			labels[i].setFont(MTBeanConstants.fnt10);
			add(labels[i]);
		}
		processAllData();
		revalidate();
	}

	/** Shows the current state of every item. */
	public void processAllData() {
		for (int i = 0; i < items.length; i++) {
			labels[i].setText(items[i].getDashText());
			labels[i].setForeground(items[i].getDashColor());
		}
	}

	/** The items take their parameters themselves (they are registered before the dashboard). */
	public void processParameter(String paramID, Object value) {
		processAllData();
	}
}
