/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A small box in the colour of a status parameter's level, with a label.
 */
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTStatusInfo;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import javax.swing.JLabel;

public class MTColorBoxStatus extends MTBean {
	private static final long serialVersionUID = 1L;

	private final JLabel box = new JLabel();
	private MTStatusInfo info;

	public MTColorBoxStatus() {
		setLayout(new BorderLayout(2, 0));
		box.setOpaque(true);
		box.setBackground(Color.GRAY);
		box.setPreferredSize(new Dimension(10, 10));
		add(box, BorderLayout.WEST);
		add(titleLabel, BorderLayout.CENTER);
	}

	public void setLabel(String label) {
		titleLabel.setText(label);
	}

	protected void showInfo(Object newInfo) {
		if (newInfo instanceof MTStatusInfo) {
			info = (MTStatusInfo) newInfo;
		}
	}

	protected void showValue(Object value) {
		int level = -1;
		if (value instanceof Integer && info != null && info.status != null) {
			int i = ((Integer) value).intValue();
			if (i >= 0 && i < info.status.length && info.status[i] != null) {
				level = info.status[i].level;
				box.setToolTipText(info.status[i].message);
			}
		}
		box.setBackground(MTBeanConstants.levelColor(level));
	}
}
