package com.briberia.apps.hmp.ui.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * This panel is used to contain an "Audio Format" check box that
 * allows the end-user to configure the file selection panel for a single multi-
 * channel encode.
 * 
 * <br><br>
 * The panel is embedded into the file selection panel.
 */
public class AudioFormatPanel extends JPanel {
	/** Serialization ID */
	static final long serialVersionUID = 7693671548361683171L;

	private static final Logger log = Logger.getLogger(AudioFormatPanel.class);
	
	private JCheckBox audioFormat;
	
	/** Simple Panel Constructor that calls the class initializer. */
	public AudioFormatPanel() {
		super();
		initUIComponent();
	}
	
	private GridBagConstraints getCheckboxFieldConstraints() {
		GridBagConstraints gridCons = new GridBagConstraints();
		gridCons.gridx   = 0;
		gridCons.gridy   = 0;
		gridCons.ipadx   = 0;
		gridCons.ipady   = 9;
		gridCons.anchor  = GridBagConstraints.WEST;
		gridCons.fill    = GridBagConstraints.HORIZONTAL;
		gridCons.weightx = 1;
		gridCons.weighty = 0;
		return gridCons;
	}
	
	private GridBagConstraints getMessageFieldConstraints() {
		GridBagConstraints gridCons = new GridBagConstraints();
		gridCons.gridx   = 0;
		gridCons.gridy   = 1;
		gridCons.ipadx   = 0;
		gridCons.ipady   = 9;
		gridCons.anchor  = GridBagConstraints.NORTHWEST;
		gridCons.fill    = GridBagConstraints.HORIZONTAL;
		gridCons.weightx = 1;
		gridCons.weighty = 1;
		return gridCons;
	}
	
	/** Initializer for all elements of the UI panel. */
	protected void initUIComponent() {
		log.debug("Constructing a new VideoFormatPanel");
		this.setLayout(new GridBagLayout());
		this.setBorder(new EmptyBorder(9, 9, 9, 22));

		Dimension dim = new Dimension(200, 150);
		this.setPreferredSize(dim);
		this.setMaximumSize(dim);
		
		audioFormat = new JCheckBox("Single multi-channel WAV audio");
		audioFormat.setBorder(null);
		audioFormat.setSelected(false);
		JLabel l = new JLabel("<html>This will allow you to assign a WAV file to each channel.</html>");
		
		this.add(audioFormat,  getCheckboxFieldConstraints());
		this.add(l,            getMessageFieldConstraints());
	}
	
	/**
	 * Adds an action listener to the audio check box used to configure the
	 * file selection panel for a single multi-channel encode.
	 * 
	 * @param listener - swing action listener 
	 */
	public void setActionListener(ActionListener listener) {
		if(audioFormat != null){
			if(listener != null){
				log.debug("Adding action listener!");
				audioFormat.addActionListener(listener);
			}
		}
	}


}
