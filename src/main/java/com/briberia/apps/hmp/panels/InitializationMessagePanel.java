/*
 * Shows a black panel with a message in white 16-point text above a single OK button. Callers
 * never touch the button directly: listeners are attached and removed through the panel, and focus
 * requests on the panel are passed on to the button.
 */
package com.briberia.apps.hmp.panels;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InitializationMessagePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * The default text is HTML, so the label honours the CENTER and BR tags and shows the note as
	 * two lines.
	 */
	private String message = "<HTML>" +
			"<CENTER>Please note the card is currently busy either playing or recording a clip list." +
			"<BR>The refresh of the clip list view will be automatically done on the next STOP command." +
			"</HTML>";
	private JButton button = new JButton("OK");
	
	public InitializationMessagePanel(){
		init();
	}
	
	/**
	 * The message must be stored before init runs, because init reads it once to build the label;
	 * changing it afterwards has no effect.
	 */
	public InitializationMessagePanel(String message){
		this.message = message;
		
		init();
	}
	
	private void init(){
		setLayout(new GridBagLayout());
		
		JLabel label = new JLabel(message);
		label.setFont(new Font("Arial", Font.PLAIN, 16));
		label.setForeground(Color.WHITE);
		
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// The 15-pixel bottom inset separates the label from the button, and it carries over to
		// the button because the same constraints object is reused.
		gridBagConstraints.insets = new Insets(0, 0, 15, 0);
		add(label, gridBagConstraints);
		
		gridBagConstraints.gridy++;
		// The label stretches across the column, while NONE keeps the button at its preferred size
		// below it.
		gridBagConstraints.fill = GridBagConstraints.NONE;
		add(button, gridBagConstraints);
		
		setOpaque(true);
		setBackground(Color.black);	
	}
	
	public void addActionListener(ActionListener l){
		button.addActionListener(l);
	}
	
	public void removeActionListener(ActionListener l){
		button.removeActionListener(l);
	}

	/**
	 * Focus goes to the button rather than the panel, so the button can be activated from the
	 * keyboard as soon as the panel is shown.
	 */
	public boolean requestFocusInWindow() {
		return button.requestFocusInWindow();
	}

}
