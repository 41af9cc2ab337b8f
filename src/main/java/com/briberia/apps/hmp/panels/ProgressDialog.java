/*
 * AWT dialog with a text label above a progress bar that starts indeterminate. setMaximum switches
 * the bar to determinate. setValue then moves the bar and shows the text last given to setText
 * followed by a percentage.
 */
package com.briberia.apps.hmp.panels;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.apache.log4j.Logger;

public class ProgressDialog
	extends Dialog {
	private static final Logger log = Logger.getLogger(ProgressDialog.class);

	
	private static final long serialVersionUID = 320L;

	/**
	 * The padded default text widens the label's preferred size, which sets the dialog's width
	 * when it is packed.
	 */
	private JLabel label = new JLabel("Info                                                    ");

	private JProgressBar progressBar = new JProgressBar();
	
	private String status;
	
	public ProgressDialog(JDialog parent) {
		super(parent);

		this.setSize(250, 100);
		setResizable(true);
        setLayout(new GridLayout(2, 1));
        
        progressBar.setIndeterminate(true);
        progressBar.setBorder(BorderFactory
                .createEmptyBorder(15, 15, 15, 15));
        progressBar.setDoubleBuffered(true);
		
        label.setBorder(BorderFactory
                .createEmptyBorder(15, 15, 15, 15));
        label.setDoubleBuffered(true);
        label.setOpaque(true);
        
        add(label);
        add(progressBar);
        
		// pack resizes the dialog to the preferred sizes of its two rows, replacing the 250x100
		// set above.
		pack();
	}    

	public void setMaximum(final int max) {
		log.info("ProgressDialog.setMaximum: " + max);

		// Queued on the event thread, so it may be called from any thread; the bar stays
		// indeterminate until this runs.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				progressBar.setMaximum(max);
				progressBar.setIndeterminate(false);
			}
		});
	}
	
	/**
	 * Unlike the other setters, this updates the label on the calling thread. It also keeps the
	 * text so setValue can rebuild the label with the percentage appended.
	 */
	public void setText(String status) {
		log.debug("ProgressDialog.setText - " + status);
		label.setText(status);
		this.status = status;
		label.invalidate();
	}

	public void setValue(final int value) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				progressBar.setValue(value);
            	// The percentage is value over the current maximum, rounded. For example, value 30
            	// with maximum 120 gives "status 25%".
            	label
				.setText(status
						+ " "
						+ (Math.round(Math.abs(value * 100.0 / progressBar.getMaximum())))
						+ "%");
			}
		});
	}

}
