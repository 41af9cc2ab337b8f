/*
 * A file selection panel backed by an ArchiveValidator. configureForPublish sets up the shared
 * chooser for transfers: an all-files filter, one filter for each of four extensions, and a
 * combined filter over those four, with the chooser's built-in accept-all filter turned off.
 */
package com.briberia.apps.hmp.ui.panel;

import com.briberia.apps.hmp.work.validation.ArchiveValidator;

import javax.swing.JFileChooser;

public class PublishFileSelectionPanel extends FileSelectionPanel {

	private static final long serialVersionUID = -4959445634356708903L;

	public PublishFileSelectionPanel() {
		super(new ArchiveValidator());
	}

	public void configureForPublish() {

		JFileChooser chooser = getFileChooser();

		ExtensionFilter f0 = ExtensionFilter.ALL_FILES;
		ExtensionFilter f1 = new ExtensionFilter("Miranda HMP Video File", ".mhv");
		ExtensionFilter f2 = new ExtensionFilter("Miranda HMP Audio File", ".mha");
		ExtensionFilter f3 = new ExtensionFilter("Miranda HMP Clip-list File", ".mhc");
		ExtensionFilter f4 = new ExtensionFilter("Material Exchange Format", ".mxf");
		// Combines f1 to f4 so that a single choice lists every transferable type.
		ExtensionFilter f5 = new ExtensionFilter("All Transferable Files", f1, f2, f3, f4);

		chooser.setDialogTitle("Transfer Files");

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
