/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A text field bound to a text parameter; sends its text on Enter.
 */
package com.briberia.icontrol.beans;

import java.awt.BorderLayout;
import javax.swing.JTextField;

public class MTText extends MTBean {
	private static final long serialVersionUID = 1L;

	private final JTextField field = new JTextField();

	public MTText() {
		setLayout(new BorderLayout(4, 0));
		add(titleLabel, BorderLayout.WEST);
		add(field, BorderLayout.CENTER);
		field.setFont(MTBeanConstants.fnt10);
		field.setForeground(MTBeanConstants.TEXTFIELD_FORECOLOR);
		field.addActionListener(e -> send(field.getText()));
	}

	protected void showInfo(Object info) {
		titleLabel.setText(infoName(info));
	}

	protected void showValue(Object value) {
		field.setText(value == null ? "" : value.toString());
	}

	/** Width of the field, in characters. */
	public void setCharNumber(int chars) {
		field.setColumns(chars);
	}
}
