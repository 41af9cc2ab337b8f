/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * The meter-ballistics control of the audio meters. No streaming here: it shows a label only.
 */
package com.briberia.densite.tools.streaming.ui;

import java.awt.BorderLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AudioScaleControl extends JPanel {
	private static final long serialVersionUID = 1L;

	public AudioScaleControl(AudioScale scale, AudioScaleControlParent parent, boolean editable) {
		super(new BorderLayout());
		add(new JLabel("Meter ballistics: not available (no streaming)", JLabel.CENTER), BorderLayout.CENTER);
	}
}
