/*
 * A file selection panel backed by a VideoValidator, with two ways to set up the shared chooser.
 * The video-encode setup offers image formats, AVI and a combined filter. The image-sequence setup
 * offers image formats only and turns multi-selection off. Both add an all-files filter and
 * disable the chooser's built-in accept-all filter.
 */
package com.briberia.apps.hmp.ui.panel;

import com.briberia.apps.hmp.work.validation.VideoValidator;

import javax.swing.JFileChooser;

public class VideoFileSelectionPanel extends FileSelectionPanel {

	private static final long serialVersionUID = -4959445634356708903L;

	public VideoFileSelectionPanel() {
		super(new VideoValidator());
	}

	public void configureForVideoEncode() {

		JFileChooser chooser = getFileChooser();

		ExtensionFilter f0 = ExtensionFilter.ALL_FILES;
		ExtensionFilter f1 = new ExtensionFilter("Bitmap Image File", ".bmp");
		ExtensionFilter f2 = new ExtensionFilter("Targa Graphic", ".tga");
		ExtensionFilter f3 = new ExtensionFilter("JPEG Image File", new String[] {
			".jpg", ".jpeg", ".jpf"
		});
		ExtensionFilter f4 = new ExtensionFilter("JPEG 2000 Image File", new String[] {
			".jp2", ".jpx"
		});
		ExtensionFilter f5 = new ExtensionFilter("Audio/Video Interleave File", ".avi");
		// Merges f1 to f5 into one filter for every listed video input type.
		ExtensionFilter f6 = new ExtensionFilter("All Video Files", f1, f2, f3, f4, f5);

		chooser.setDialogTitle("Video Files");

		chooser.addChoosableFileFilter(f0);
		chooser.addChoosableFileFilter(f1);
		chooser.addChoosableFileFilter(f2);
		chooser.addChoosableFileFilter(f3);
		chooser.addChoosableFileFilter(f4);
		chooser.addChoosableFileFilter(f5);
		chooser.addChoosableFileFilter(f6);

		chooser.setFileHidingEnabled(true);
		chooser.setAcceptAllFileFilterUsed(false);

	}

	public void configureForImageSequenceEncode() {
		JFileChooser chooser = getFileChooser();

		ExtensionFilter f0 = ExtensionFilter.ALL_FILES;
		ExtensionFilter f1 = new ExtensionFilter("Bitmap Image File", ".bmp");
		ExtensionFilter f2 = new ExtensionFilter("Targa Graphic", ".tga");
		ExtensionFilter f3 = new ExtensionFilter("JPEG Image File", new String[] {
			".jpg", ".jpeg", ".jpf"
		});
		ExtensionFilter f4 = new ExtensionFilter("JPEG 2000 Image File", new String[] {
			".jp2", ".jpx"
		});
		// Merges the four image filters into one.
		ExtensionFilter f5 = new ExtensionFilter("All Image Files", f1, f2, f3, f4);

		chooser.setDialogTitle("Image Sequence Files");
		// With multi-selection off, processSelectedFiles wraps getSelectedFile into a one-element
		// array instead of calling getSelectedFiles.
		chooser.setMultiSelectionEnabled(false);

		chooser.addChoosableFileFilter(f0);
		chooser.addChoosableFileFilter(f1);
		chooser.addChoosableFileFilter(f2);
		chooser.addChoosableFileFilter(f3);
		chooser.addChoosableFileFilter(f4);
		chooser.addChoosableFileFilter(f5);

		chooser.setFileHidingEnabled(true);
		chooser.setAcceptAllFileFilterUsed(false);
	}
}
