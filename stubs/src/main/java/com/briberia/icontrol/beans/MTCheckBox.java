/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A check box bound to an on/off parameter; sends 1 or 0.
 */
package com.briberia.icontrol.beans;

import java.awt.BorderLayout;
import java.beans.PropertyVetoException;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;

public class MTCheckBox extends MTBean {
	private static final long serialVersionUID = 1L;

	private final JCheckBox box = new JCheckBox();

	public MTCheckBox() {
		setLayout(new BorderLayout());
		add(box, BorderLayout.CENTER);
		box.setFont(MTBeanConstants.fnt10);
		box.addActionListener(e -> send(Integer.valueOf(box.isSelected() ? 1 : 0)));
	}

	protected void showInfo(Object info) {
		box.setText(infoName(info));
	}

	protected void showValue(Object value) {
		if (value instanceof Number) {
			box.setSelected(((Number) value).intValue() != 0);
		}
		else if (value instanceof Boolean) {
			box.setSelected(((Boolean) value).booleanValue());
		}
	}

	public void setFramed(boolean framed) throws PropertyVetoException {
		setBorder(framed ? BorderFactory.createEtchedBorder() : null);
	}
}
