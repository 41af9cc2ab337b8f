/*
 * Deletes the files that an encode of a mov source leaves behind. onStart adds nothing to the
 * inherited start-up. cleanup removes the three output-file fields that have been set, then every
 * file queued in filesToDelete. cleanup is synchronized on the work object, so two threads cannot
 * run it at the same time.
 */
package com.briberia.apps.hmp.work.encode.video;

import com.briberia.apps.hmp.data.HMPObjectInterface;
import com.briberia.apps.hmp.data.VideoFormat;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Encode work for mov files. Keeps track of the temporary output files and
 * deletes them on cleanup.
 */
public class EncodeMOV extends AbstractEncodeWork {

	// --------------------------------------
	// Static : Variables
	// --------------------------------------

	private static final long serialVersionUID = -703757591199938619L;
	private static final Logger log = Logger.getLogger(EncodeMOV.class);

	// --------------------------------------
	// Local : Variables
	// --------------------------------------

	protected boolean saveResult = false;
	/**
	 * A field left null means that output was never made, and cleanup skips it.
	 */
	protected File outFile_mj2 = null;
	protected File outFile_jpg = null;
	protected File outFile_vat = null;

	/**
	 * Holds extra files to remove on cleanup, and entries stay in it after they are deleted.
	 */
	protected Vector<File> filesToDelete = new Vector<File>();

	protected int encodedUid = -1;
	protected HMPObjectInterface encodedEssence = null;
	protected long encodedEssenceApproxSize = 0;

	// --------------------------------------
	// Default Constructors
	// --------------------------------------

	public EncodeMOV() {
		super();
	}

	public EncodeMOV(String filename) {
		this(filename, DEFAULT_VIDEO_FORMAT);
	}

	public EncodeMOV(String filename, VideoFormat videoFormat) {
		super(filename, videoFormat);
	}

	// --------------------------------------
	// Work Handling
	// --------------------------------------

	@Override
	public void onStart() {
		super.onStart();

	}

	// --------------------------------------
	// Cleanup
	// --------------------------------------

	@Override
	public synchronized void cleanup() {

		// The results of these three deletes are ignored, and only failures for queued files are
		// logged.
		if (outFile_mj2 != null) {
			outFile_mj2.delete();
		}

		if (outFile_jpg != null) {
			outFile_jpg.delete();
		}

		if (outFile_vat != null) {
			outFile_vat.delete();
		}

		// A queued file that is already gone makes delete return false, so it is logged as
		// undeletable.
		Iterator<File> iterator = filesToDelete.iterator();
		while (iterator.hasNext()) {
			File file = iterator.next();
			if (!file.delete()) {
				log.error("Cleanup - Unable to delete file " + file);
			}
		}
	}
}
