/*
 * Shows the channel count, sample rate, sample size and length of an audio file picked in a file
 * selection, read through javax.sound's AudioSystem. The constructor starts it empty by way of
 * clearSelection, which is setFile(null).
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.data.Clip;

import java.awt.Dimension;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * File info panel of the audio file selection: shows the format of the chosen WAV file
 * (channels, sample rate, bits per sample, duration), the audio counterpart of
 * {@link ExtraDetailsAccessory}.
 */
public class AudioAccessory extends JPanel implements FileSelectionAccessory {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(AudioAccessory.class);

	private JLabel channelsLbl = new JLabel();

	private JLabel sampleRateLbl = new JLabel();

	private JLabel bitsLbl = new JLabel();

	private JLabel durationLbl = new JLabel();

	public AudioAccessory() {
		Dimension size = new Dimension(200, 150);
		setPreferredSize(size);
		setMaximumSize(size);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(9, 9, 9, 22), BorderFactory
				.createTitledBorder(" File Info ")));

		add(Box.createVerticalStrut(10));
		add(channelsLbl);
		add(sampleRateLbl);
		add(bitsLbl);
		add(durationLbl);
		add(Box.createVerticalGlue());

		clearSelection();
	}

	public void clearSelection() {
		setFile(null);
	}

	public void setFile(File file) {
		// Each label is reset to a single space rather than to empty text, so it keeps a line's
		// height, and values from the previous file are gone before the new one is read or fails.
		channelsLbl.setText(" ");
		sampleRateLbl.setText(" ");
		bitsLbl.setText(" ");
		durationLbl.setText(" ");
		if (file == null) {
			return;
		}
		try {
			AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(file);
			AudioFormat format = fileFormat.getFormat();
			channelsLbl.setText("Channels: " + format.getChannels());
			sampleRateLbl.setText("Sample rate: " + Math.round(format.getSampleRate()) + " Hz");
			bitsLbl.setText("Bits: " + format.getSampleSizeInBits());
			// The length is shown only when the file reports a frame count: for example, 441000
			// frames at 44100 frames per second give 10.0 seconds for Clip.getSecondsInString.
			if (fileFormat.getFrameLength() != AudioSystem.NOT_SPECIFIED) {
				durationLbl.setText("Duration: " + Clip.getSecondsInString(fileFormat.getFrameLength() / (double) format.getFrameRate()));
			}
		}
		catch (Exception e) {
			// On any failure, such as an unsupported format or an unreadable file, the other lines
			// stay blank and the first one carries the message.
			log.warn("setFile - cannot read the audio format of " + file, e);
			channelsLbl.setText("Unsupported audio file");
		}
	}
}
