/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * The activation panel of a licensed option: its description, the card's serial number, whether the option is
 * active, and a field to enter an activation key.
 */
package com.briberia.icontrol.panel.tools;

import com.briberia.icontrol.beans.MTBeanConstants;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class OptionPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final String activatedText;
	private final String notActivatedText;
	private final JLabel statusLabel = new JLabel();
	private final JLabel serialLabel = new JLabel("Serial number: -");
	private final JTextField keyField = new JTextField(10);
	private OptionPanelListener listener;

	/** rows, cols: the host's grid for the panel; the stand-in lays it out by itself. */
	public OptionPanel(int rows, int cols, String title, String text, String warning, String activated, String notActivated) {
		super(new BorderLayout(4, 4));
		activatedText = activated;
		notActivatedText = notActivated;
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title, 0, 0, MTBeanConstants.fnt10));

		JTextArea description = new JTextArea(text + "\n\n" + warning);
		description.setEditable(false);
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		description.setOpaque(false);
		description.setFont(MTBeanConstants.fnt10);
		add(description, BorderLayout.CENTER);

		JButton activate = new JButton("Activate");
		activate.addActionListener(e -> {
			if (listener != null) {
				listener.sendOptionKeyMessage(this, keyField.getText().trim());
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> {
			keyField.setText("");
			if (listener != null) {
				listener.cancelOption(this);
			}
		});
		JPanel keyPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		keyPanel.add(new JLabel("Key:"));
		keyPanel.add(keyField);
		keyPanel.add(activate);
		keyPanel.add(cancel);

		JPanel south = new JPanel(new GridLayout(0, 1));
		south.add(serialLabel);
		south.add(statusLabel);
		south.add(keyPanel);
		add(south, BorderLayout.SOUTH);
		setOptionEnabled(false);
	}

	public void setOptionPanelListener(OptionPanelListener listener) {
		this.listener = listener;
	}

	public void setOptionEnabled(boolean enabled) {
		statusLabel.setText(enabled ? activatedText : notActivatedText);
	}

	public void setSerialNumber(String serial) {
		serialLabel.setText("Serial number: " + serial);
	}
}
