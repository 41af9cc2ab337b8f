/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * One button per choice of a choice parameter; a click sends the index of its choice, after the confirmation
 * asked by the BeanConfirmationListener, if any.
 */
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTChoiceInfo;
import java.awt.GridLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;

public class MTButtonChoice extends MTBean {
	private static final long serialVersionUID = 1L;

	private BeanConfirmationListener confirmationListener;

	public MTButtonChoice() {
		setLayout(new GridLayout(1, 0, 4, 0));
	}

	protected void showInfo(Object info) {
		if (!(info instanceof MTChoiceInfo)) {
			return;
		}
		MTChoiceInfo ci = (MTChoiceInfo) info;
		removeAll();
		int n = ci.choices == null ? 0 : ci.choices.length;
		for (int i = 0; i < n; i++) {
			final Integer index = Integer.valueOf(i);
			JButton b = new JButton(ci.choices[i] == null ? "" : ci.choices[i].name);
			b.setFont(MTBeanConstants.fnt10);
			b.setEnabled(isEnabled());
			b.addActionListener(e -> clicked(index));
			add(b);
		}
		revalidate();
	}

	private void clicked(Integer index) {
		if (confirmationListener != null) {
			String[] msg = confirmationListener.getConfirmationMessage(this, index);
			if (msg != null && JOptionPane.showConfirmDialog(this, msg[1], msg[0], JOptionPane.YES_NO_OPTION)
					!= JOptionPane.YES_OPTION) {
				return;
			}
		}
		send(index);
	}

	protected void showValue(Object value) {
	}

	public void setBeanConfirmationListener(BeanConfirmationListener listener) {
		confirmationListener = listener;
	}

	public void setEnable(boolean enable) {
		setEnabled(enable);
	}
}
