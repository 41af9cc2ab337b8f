/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Radio buttons bound to a choice parameter; sends the index chosen.
 */
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTChoiceInfo;
import java.awt.GridLayout;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class MTBChoice extends MTBean {
	private static final long serialVersionUID = 1L;

	private JRadioButton[] buttons = new JRadioButton[0];
	private ButtonGroup group = new ButtonGroup();

	public MTBChoice() {
		setLayout(new GridLayout(0, 1));
	}

	protected void showInfo(Object info) {
		if (!(info instanceof MTChoiceInfo)) {
			return;
		}
		MTChoiceInfo ci = (MTChoiceInfo) info;
		removeAll();
		group = new ButtonGroup();
		int n = ci.choices == null ? 0 : ci.choices.length;
		buttons = new JRadioButton[n];
		for (int i = 0; i < n; i++) {
			final Integer index = Integer.valueOf(i);
			buttons[i] = new JRadioButton(ci.choices[i] == null ? "" : ci.choices[i].name);
			buttons[i].setFont(MTBeanConstants.fnt10);
			buttons[i].setEnabled(isEnabled() && (ci.choices[i] == null || ci.choices[i].active));
			buttons[i].addActionListener(e -> send(index));
			group.add(buttons[i]);
			add(buttons[i]);
		}
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ci.name, 0, 0, MTBeanConstants.fnt10));
		revalidate();
	}

	protected void showValue(Object value) {
		if (value instanceof Integer) {
			int i = ((Integer) value).intValue();
			if (i >= 0 && i < buttons.length) {
				buttons[i].setSelected(true);
			}
		}
	}
}
