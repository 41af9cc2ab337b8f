package com.briberia.apps.hmp.tools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Content of an {@link ErrorDialog}: the error message, an OK button and, when there is
 * a detail (text or stack trace), a "Details" button that shows or hides it.
 */
public class ErrorReportPane extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JButton okButton = new JButton("OK");

	private final JButton detailsButton = new JButton("Details >>");

	private final JScrollPane detailsPane;

	public ErrorReportPane(String message, Throwable errorDetail) {
		this(message, toText(errorDetail));
	}

	public ErrorReportPane(String message, String errorDetail) {
		super(new BorderLayout(10, 10));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JTextArea messageArea = new JTextArea(message, 0, 40);
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);
		messageArea.setEditable(false);
		messageArea.setOpaque(false);
		messageArea.setFont(UIManager.getFont("Label.font"));
		// size it once so that its preferred height counts the wrapped lines
		messageArea.setSize(messageArea.getPreferredSize());
		add(new JLabel(UIManager.getIcon("OptionPane.errorIcon")), BorderLayout.WEST);
		add(messageArea, BorderLayout.CENTER);

		JTextArea detailsArea = new JTextArea(errorDetail, 12, 60);
		detailsArea.setEditable(false);
		detailsArea.setCaretPosition(0);
		detailsPane = new JScrollPane(detailsArea);
		detailsPane.setVisible(false);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		if (errorDetail != null && errorDetail.length() > 0) {
			buttons.add(detailsButton);
		}
		buttons.add(okButton);

		JPanel south = new JPanel(new BorderLayout());
		south.add(buttons, BorderLayout.NORTH);
		south.add(detailsPane, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
	}

	/** The stack trace of the given throwable as text, or null. */
	static String toText(Throwable t) {
		if (t == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Makes this pane the content of the dialog, wires its buttons, sizes and places the dialog. */
	public void attachToDialog(Window parent, final JDialog dialog) {
		dialog.setContentPane(this);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.getRootPane().setDefaultButton(okButton);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		detailsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				detailsPane.setVisible(!detailsPane.isVisible());
				detailsButton.setText(detailsPane.isVisible() ? "Details <<" : "Details >>");
				dialog.pack();
			}
		});
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}
}
