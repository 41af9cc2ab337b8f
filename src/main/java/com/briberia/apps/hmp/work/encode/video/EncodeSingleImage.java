package com.briberia.apps.hmp.work.encode.video;

import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.work.publish.PublishMHC;
import com.briberia.apps.hmp.work.ui.panel.WorkQueuePanel;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class provides the automated process of encoding, registering and
 * publishing a single image. A clip version and a clip list are created for
 * this particular clip.
 * 
 * This is a sub-class of {@link AbstractEncodeImage}.
 */

public class EncodeSingleImage extends AbstractEncodeImage {

	// --------------------------------------
	// Static : Variables
	// --------------------------------------

	private static final long serialVersionUID = -248602701837067394L;
	private static final Logger log = Logger
			.getLogger(EncodeSingleImage.class);

	// --------------------------------------
	// Work Handling
	// --------------------------------------

	@Override
	public void onStart() {
		// The parent call clears forceStop, so it must run before any step that polls it; a work
		// stopped earlier can then run again.
		super.onStart();
		try {

			// The videoformat that we'll be
			// encoding to.
			VideoFormat videoFormat = getVideoFormat();

			// Essence Uid
			int essenceUid = dataMgr.getAvailableUID(DataManager.VIDEO);
			// Stays -1 when there is no key file, and is passed as -1 to createClip and
			// getFileList.
			int keyUid = -1;

			// Folder
			String folderName = getDir(filename) + File.separator;
			encodeImageToMJ2(filename, getVideoFormat());

			// Rename the mj2 file.
			EncodeTool.renameMJ2(filename, essenceUid);
			createVAT(filename, essenceUid, getVideoFormat(), 1);
			createThumbnail(filename, folderName, essenceUid);

			// Media UIDs
			int versionUid = dataMgr.getAvailableUID(DataManager.CLIP);
			int mediaUid = dataMgr.getAvailableUID(DataManager.CLIPLIST);

			// Check for a fill and key file.

			if (hasKeyFile()) {
				keyUid = dataMgr.getAvailableUID(DataManager.VIDEO);
				processFillAndKey(videoFormat, keyUid, 1);
			}

			createClip(versionUid, essenceUid, keyUid, videoFormat, 1);

			String clipName = EncodeTool.getName(filename);
			createClipList(mediaUid, versionUid, clipName, 1, 0, 0);

			List<File> metaList = getFileList(folderName, essenceUid, keyUid,
					versionUid, mediaUid);

			// The published .mhc name carries the list UID in brackets; for example, folder "/a/",
			// UID 42 and "clip.png" give "/a/[42] clip.mhc".
			String metaName = folderName
					+ "["
					+ mediaUid
					+ "] "
					+ new File(EncodeTool.replaceExtension(filename, ".mhc"))
							.getName();
			// If saving fails, the partly written .mhc and all metadata files are queued for
			// deletion before rethrowing, so cleanup() in the finally block removes them.
			try {
				saveMHC(metaName, metaList);
			} catch (Exception e) {
				log.error("Error ", e);
				filesToDelete.add(new File(metaName));
				filesToDelete.addAll(metaList);
				throw e;
			}

			// On success only the metadata files are queued for deletion; the .mhc stays on disk
			// for the queued PublishMHC job.
			filesToDelete.addAll(metaList);

			// Queue up the publishing job.
			WorkQueuePanel.addWork("publish", new PublishMHC(metaName));
			setStatusMessage("Auto published: " + clipName + " (UID "
					+ mediaUid + ")");
			resetProgress();

		} catch (Exception e) {
			// Failures after a user stop are expected, so they are neither logged nor shown.
			if (!forceStop) {
				log.error("Error: ", e);
				setStatusMessage("Error: " + e);
			}
		} finally {

			if (forceStop) {
				setStatusMessage("Cleaning up temporary files.");
			}

			cleanup();

			if (forceStop) {
				setStatusMessage("Encode interrupted by the user.");
			}

			resetProgress();

			// After a stop, done stays false, so WorkQueue puts this work back at the front of its
			// ready queue. Any other outcome, including an error, marks it done and it is not
			// retried.
			if (!forceStop) {
				done = true;
			}

		}
	}

	// --------------------------------------
	// Default Constructors
	// --------------------------------------

	public EncodeSingleImage() {
		super();
	}

	public EncodeSingleImage(String filename) {
		super(filename);
	}

	public EncodeSingleImage(String filename, VideoFormat videoFormat) {
		super(filename, videoFormat);
	}

	// --------------------------------------
	// Encode To MJ2
	// --------------------------------------

	public void encodeImageToMJ2(String filename, VideoFormat videoFormat)
			throws Exception {
		// Wraps the single file as a one-element list for the multi-image encoder.
		encodeImagesToMJ2(new String[] { filename }, videoFormat);
	}

}
