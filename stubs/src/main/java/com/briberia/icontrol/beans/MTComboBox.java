/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A combo box bound to a choice parameter; sends the index chosen (or its text, see setSendString).
 */
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTChoice;
import com.briberia.icontrol.service.MTChoiceInfo;
import java.awt.BorderLayout;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;

public class MTComboBox extends MTBean {
	private static final long serialVersionUID = 1L;

	private final JComboBox<String> combo = new JComboBox<String>();
	private boolean sendString;
	private boolean fixedTitle;

	public MTComboBox() {
		setLayout(new BorderLayout(4, 0));
		add(titleLabel, BorderLayout.WEST);
		add(combo, BorderLayout.CENTER);
		combo.setFont(MTBeanConstants.fnt10);
		combo.addActionListener(e -> {
			if (combo.getSelectedIndex() >= 0) {
				send(sendString ? combo.getSelectedItem() : Integer.valueOf(combo.getSelectedIndex()));
			}
		});
	}

	protected void showInfo(Object info) {
		if (!(info instanceof MTChoiceInfo)) {
			return;
		}
		MTChoiceInfo ci = (MTChoiceInfo) info;
		combo.removeAllItems();
		if (ci.choices != null) {
			for (MTChoice c : ci.choices) {
				combo.addItem(c == null ? "" : c.name);
			}
		}
		if (!fixedTitle) {
			titleLabel.setText(ci.name);
		}
	}

	protected void showValue(Object value) {
		if (value instanceof Integer) {
			int i = ((Integer) value).intValue();
			combo.setSelectedIndex(i >= 0 && i < combo.getItemCount() ? i : -1);
		}
		else if (value != null) {
			combo.setSelectedItem(value.toString());
		}
	}

	public void setFramed(boolean framed) {
		setBorder(framed ? BorderFactory.createEtchedBorder() : null);
	}

	/** Inset of the control in its cell: the stand-in has none. */
	public void setUseInset(boolean useInset) {
	}

	/** Time to wait for the service's answer: the stand-in does not wait. */
	public void setTimeoutMillis(int millis) {
	}

	public void setTitle(String title) {
		fixedTitle = true;
		titleLabel.setText(title);
	}

	/** Sends the text of the choice instead of its index. */
	public void setSendString(boolean sendString) {
		this.sendString = sendString;
	}
}
