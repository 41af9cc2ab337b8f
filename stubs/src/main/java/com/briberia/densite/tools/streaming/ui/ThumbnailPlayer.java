/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * An RTSP thumbnail player. No streaming here: it shows a label and keeps what it is given.
 */
package com.briberia.densite.tools.streaming.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class ThumbnailPlayer extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(ThumbnailPlayer.class);

	private final String name;
	private String url;

	public ThumbnailPlayer(String name) {
		super(new BorderLayout());
		this.name = name;
		add(new JLabel("Thumbnail " + name + " (no streaming)", JLabel.CENTER), BorderLayout.CENTER);
	}

	public void setPlayerSize(int width, int height) {
		setPreferredSize(new Dimension(width, height));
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

	public void cleanUp() {
		url = null;
	}
}
