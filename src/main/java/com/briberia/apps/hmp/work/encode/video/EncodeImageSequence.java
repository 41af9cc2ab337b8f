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
 * publishing an image sequence. The image sequence will be
 * converted to a single mj2 file.
 * 
 * This work is a sub-class of {@link AbstractEncodeImage}.
 */
public class EncodeImageSequence extends AbstractEncodeImage {

	// --------------------------------------
	// Static : Variables
	// --------------------------------------

	private static final long serialVersionUID = -703757591199938619L;
	private static final Logger log = Logger
			.getLogger(EncodeImageSequence.class);

	// --------------------------------------
	// Default Constructors
	// --------------------------------------

	public EncodeImageSequence() {
		super();
	}

	public EncodeImageSequence(String filename) {
		this(filename, DEFAULT_VIDEO_FORMAT);
	}

	public EncodeImageSequence(String filename, VideoFormat videoFormat) {
		super(filename, videoFormat);
	}

	// --------------------------------------
	// Work Handling
	// --------------------------------------

	@Override
	public void onStart() {
		super.onStart();
		try {

			// The videoformat that we'll be
			// encoding to.
			VideoFormat videoFormat = getVideoFormat();

			// Essence Uid
			int essenceUid = dataMgr.getAvailableUID(DataManager.VIDEO);
			// -1 marks "no key" and is passed on as-is when there is no key file.
			int keyUid = -1;

			// Folder
			String folderName = getDir(filename) + File.separator;

			// Get a list of the filenames in this image sequence
			// so we can hand it off to the imagereader to encode
			// into a single mj2 file.
			String[] fileList = EncodeTool.getFilenameList(filename);
			encodeImagesToMJ2(fileList, getVideoFormat());

			// Rename the mj2 file.
			EncodeTool.renameMJ2(fileList[0], essenceUid);
			createVAT(fileList[0], essenceUid, getVideoFormat(),
					fileList.length);
			createThumbnail(fileList[0], folderName, essenceUid);

			// Media UIDs
			int versionUid = dataMgr.getAvailableUID(DataManager.CLIP);
			int mediaUid = dataMgr.getAvailableUID(DataManager.CLIPLIST);

			// Check for a fill and key file.

			if (hasKeyFile()) {
				keyUid = dataMgr.getAvailableUID(DataManager.VIDEO);
				processFillAndKey(videoFormat, keyUid, fileList.length);
			}

			createClip(versionUid, essenceUid, keyUid, videoFormat,
					fileList.length);

			String clipName = EncodeTool.getName(fileList[0]);
			createClipList(mediaUid, versionUid, clipName, 1, 0, 0);

			List<File> metaList = getFileList(folderName, essenceUid, keyUid,
					versionUid, mediaUid);
			filesToDelete.addAll(metaList);

			// For example, folder "/clips/", media UID 42 and first image "shot_0001.tga" give
			// "/clips/[42] shot_0001.mhc".
			String metaName = folderName
					+ "["
					+ mediaUid
					+ "] "
					+ new File(
							EncodeTool.replaceExtension(fileList[0], ".mhc"))
							.getName();
			// A failed save may leave a partial mhc behind, so it is queued for deletion. The
			// rethrow sends control to the outer catch, which skips publishing.
			try {
				saveMHC(metaName, metaList);
			} catch (Exception e) {
				filesToDelete.add(new File(metaName));
				log.error("Error: ", e);
				throw e;
			}

			// Queue up the publishing job.
			WorkQueuePanel.addWork("publish", new PublishMHC(metaName));
			setStatusMessage("Auto published: " + clipName + " (UID "
					+ mediaUid + ")");

		} catch (Exception e) {
			// A failure caused by a user stop is not reported as an error.
			if (!forceStop) {
				log.error("Error: ", e);
				setStatusMessage("Error: " + e);
			}
		} finally {

			if (forceStop) {
				setStatusMessage("Cleaning up temporary files.");
			}

			// Cleanup runs on success, failure and stop alike.
			cleanup();

			if (forceStop) {
				setStatusMessage("Encode interrupted by the user.");
			}

			resetProgress();

			// Done is set after an error too, but never after a user stop.
			if (!forceStop) {
				done = true;
			}

		}
	}

}
