/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A label showing a status parameter: the text of the MTStatus of its value, in the colour of its level.
 */
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTStatus;
import com.briberia.icontrol.service.MTStatusInfo;
import java.awt.BorderLayout;
import javax.swing.JLabel;

public class MTStatusLabel extends MTBean {
	private static final long serialVersionUID = 1L;

	private final JLabel valueLabel = new JLabel();
	private MTStatusInfo info;

	public MTStatusLabel() {
		setLayout(new BorderLayout(4, 0));
		add(titleLabel, BorderLayout.WEST);
		add(valueLabel, BorderLayout.CENTER);
		valueLabel.setFont(MTBeanConstants.fnt10);
	}

	protected void showInfo(Object newInfo) {
		titleLabel.setText(infoName(newInfo));
		if (newInfo instanceof MTStatusInfo) {
			info = (MTStatusInfo) newInfo;
		}
	}

	protected void showValue(Object value) {
		if (value instanceof Integer && info != null && info.status != null) {
			int i = ((Integer) value).intValue();
			if (i >= 0 && i < info.status.length && info.status[i] != null) {
				MTStatus s = info.status[i];
				valueLabel.setText(s.message);
				valueLabel.setForeground(MTBeanConstants.levelColor(s.level));
				return;
			}
		}
		valueLabel.setText(String.valueOf(value));
		valueLabel.setForeground(MTBeanConstants.TEXTFIELD_FORECOLOR);
	}
}
