/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * An RTSP audio meter. No streaming here: it shows a label and keeps what it is given.
 */
package com.briberia.densite.tools.streaming.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class AlmPlayer extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(AlmPlayer.class);

	private final String name;
	private final AudioScale scale;
	private final JLabel label;
	private String url;

	public AlmPlayer(String name) {
		this(name, new AudioScale());
	}

	public AlmPlayer(String name, AudioScale scale) {
		super(new BorderLayout());
		this.name = name;
		this.scale = scale;
		label = new JLabel("<html>Audio meter " + name + "<br>(no streaming)</html>", JLabel.CENTER);
		add(label, BorderLayout.CENTER);
	}

	public AudioScale getAudioScale() {
		return scale;
	}

	public void setPlayerSize(int width, int height) {
		setPreferredSize(new Dimension(width, height));
	}

	public void setHorizontalRendererAlignment(int alignment) {
		label.setHorizontalAlignment(alignment);
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void start() {
		log.info("start - " + name + ": no streaming of " + url);
	}

	public void stop() {
		log.debug("stop - " + name);
	}

	public void resetCounter() {
	}

	public void refreshScale() {
	}

	public void setAudioScaleIndex(int index) {
		scale.setIndex(index);
	}

	public void cleanUp() {
		url = null;
	}
}
