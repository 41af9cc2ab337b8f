package com.briberia.apps.hmp.backup;

import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.FTPManager;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.tools.MyFTPProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

/**
 * This class manages the import of a ZIP archive onto the card: existing
 * files on the card are deleted, then the archive's files are uploaded.
 * 
 */
public class ImportManager {
	// status reported through the import listener
	public static final int STATUS_OK = 0;
	public static final int STATUS_ERROR = 1;
	public static final int STATUS_CANCELLED = 2;
	/** A log4j Logger */
	private static final Logger log = Logger.getLogger(ImportManager.class);
	// the zip file containing the card's backup (file to import)
	private Zip64File zipFile = null;
	// the archive to import
	private File archiveFile = null;
	// list of files to send to card
	private List<String> audioFiles = new ArrayList<String>();
	private List<String> videoFiles = new ArrayList<String>();
	private List<String> mediaFiles = new ArrayList<String>(); // .CLIST &
																// .CLIP
	// number of unknown files in archive
	private int unknownFilesInArchive = 0;
	// to monitor the ftp progress
	private MyFTPProgressMonitor progressMonitor = new MyFTPProgressMonitor();
	// the thread used to report the ftp progress
	private Thread progressThread;
	// reference to the DataManager
	private DataManager dataMgr;
	// reference to the card object
	private Card card;
	// the size of the export to import to card
	private long sizeToTransfer = 0;
	// used to connect to the FTP Server of the card
	private FTPClient ftp = null;
	// hold the listeners listening to the ImportManager events
	private EventListenerList listenerList = new EventListenerList();
	// a flag to abort the process
	private volatile boolean forceStop = false;
	// a flag to know if we are in refresh mode
	private volatile boolean isInRefresh = false;
	// a flag to know if we are deleting files
	private volatile boolean isDeleting = false;

	/**
	 * We need access to the DataManager as we'll need to schedule
	 * a refresh after a card has been restored.
	 */
	public ImportManager() {
		dataMgr = DataManager.getInstance();
		card = dataMgr.getCard();
	} //end ctor

	/**
	 * Allow other components to force the stop of the import
	 */
	public void stop() {
		if (!isInRefresh && !isDeleting) {
			forceStop = true;
			// this will close the ftp connection which will cause an exception
			// that we will need to catch
			if (ftp != null) {
				ftp.cancelTransfer();
			}
		}
	} //end stop

	/**
	 * User cancelled during transfer, cleanup! We remove all files from the
	 * card and refresh device.
	 */
	private void postUserCancelCleanup() {
		// delete anything copied to the card so far
		try {
			deleteRemoteFiles();
		} catch (Exception e) {
			/* Don't do anything, the user cancelled. */
		}
		// refresh card after that
		refreshCard();
		// update the disk usage
		card.commandGetDiskUsage();
	} //end postUserCancelCleanup

	/**
	 * Start the import
	 */
	public void start() {
		// The flags are reset here, on the caller's thread, so a stop() that arrives before the
		// worker thread runs sees the new state.
		forceStop = false;
		isInRefresh = false;
		isDeleting = false;
		//start a thread so the calling UI/Thread do not have to sit around
		//and wait for this to finish; results are reported through the listeners.
		new Thread(new Runnable() {
			public void run() {
				// Clears lists and counters left by a previous run. Don't call start() again while
				// a run is in progress, because both worker threads would share these fields.
				cleanup();
				try {
				// validate the archive
				try {
					buildFileList();
					// do we have enough room on card ?
					long diskSize = card.getDiskSize();
					// sizeToTransfer includes unknown entries that are never uploaded, so this
					// check counts their bytes too.
					if (sizeToTransfer > diskSize) {
						notifyArchiveTooBig(sizeToTransfer);
						notifyImportDone(STATUS_ERROR);
						return;
					} else {
						notifyValidateArchive(false);
					}
				} catch (Exception e) {
					notifyValidateArchive(true);
					notifyImportDone(STATUS_ERROR);
					return;
				}
				// delete existing files on card
				try {
					// While isDeleting is true, stop() is ignored, so the deletion runs until it
					// finishes or fails.
					isDeleting = true;
					deleteRemoteFiles();
					isDeleting = false;
					notifyDeleteRemoteFiles(false);
				} catch (Exception e) {
					notifyDeleteRemoteFiles(true);
					if (forceStop) {
						notifyImportDone(STATUS_CANCELLED);
						postUserCancelCleanup();
					} else {
						notifyImportDone(STATUS_ERROR);
					}
					return;
				}
				// put files on card
				try {
					transferFiles();
					notifyUploadDone(false);
				} catch (Exception e) {
					// there was an error
					notifyUploadDone(true);
					if (forceStop) {
						notifyImportDone(STATUS_CANCELLED);
						postUserCancelCleanup();
					} else {
						notifyImportDone(STATUS_ERROR);
					}
					return;
				}
				// now that all files are transfered, refresh the card
				isInRefresh = true;
				refreshCard();
				// notify we refreshed
				notifyRefreshDone(false);
				card.commandGetDiskUsage();
				// we got here, we are done!
				notifyImportDone(STATUS_OK);
				} finally {
					// This runs on every return path above, including the early returns after a
					// failed validation, so each run closes its archive handle.
					if (zipFile != null) {
						try {
							zipFile.close();
						} catch (IOException e) {
							log.error("start - closing the archive", e);
						}
						zipFile = null;
					}
				}
			} //end run()
		}).start();
	} //end start

	/**
	 * Used to set the archive to import
	 * 
	 * @param file
	 *            - the archive to import to card
	 */
	public void setFileToImport(File file) {
		archiveFile = file;
	} //end setFileToImport

	/**
	 * Clean up any previous run's information
	 */
	private void cleanup() {
		// Stops a progress thread that a previous run may have left running.
		if (progressThread != null) {
			progressThread.interrupt();
		}
		progressMonitor.reset();
		audioFiles.clear();
		videoFiles.clear();
		mediaFiles.clear();
		unknownFilesInArchive = 0;
		sizeToTransfer = 0;
	} //end cleanup

	/**
	 * Build the list of files to import to the card
	 * 
	 * @throws Exception
	 *             - when the archive cannot be opened or read
	 */
	private void buildFileList() throws Exception {
		// check if the archive is readable
		try {
			// The opened archive is kept in zipFile for putFiles and is closed in start()'s
			// finally block.
			zipFile = new Zip64File(archiveFile);
		} catch (Exception e) {
			log.error("buildFileList - ", e);
			throw e;
		}
		// sort the archive entries by file type
		try {
			@SuppressWarnings("unchecked")
			List<FileEntry> listFileEntries = zipFile.getListFileEntries();
			log.info("buildFileList - " + listFileEntries.size()
					+ " file in archive");
			for (FileEntry entry : listFileEntries) {
				String fileName = entry.getName();
				if (isMediaFile(fileName)) {
					mediaFiles.add(fileName);
				}
				else if (isAudioFile(fileName)) {
					audioFiles.add(fileName);
				} //end if audio file
				else if (isVideoFile(fileName)) {
					videoFiles.add(fileName);
				} //end else if video file
				else {// File type we don't understand
					log.warn("buildFileList - Unknown file type : " + fileName);
					unknownFilesInArchive++;
				} //end else unknown file
				// Every entry's size is added, including unknown ones. Progress fractions and the
				// disk size check are both based on this total.
				sizeToTransfer += entry.getSize();
			} //end for each file in list

			int numberOfFiles = mediaFiles.size() + audioFiles.size()
					+ videoFiles.size();
			log.info("buildFileList - Need to transfer " + numberOfFiles
					+ " files totalizing " + sizeToTransfer + " bytes");

			// We found unknown files! Log it
			if (unknownFilesInArchive != 0) {
				log.error("builtFileList - Found " + unknownFilesInArchive
						+ " invalid file in archive");
			} //end if found unknown files
		} //end try
		catch (Exception e) {
			log.error("buildFileList - ", e);
			throw e;
		}
	} //end buildFileList

	/**
	 * This method deletes all media files from the card except the default ones
	 */
	private void deleteRemoteFiles() throws Exception {
		long beginTime = System.currentTimeMillis();
		try {
			// The session starts in the card's root. Every chdir below is relative, so the order
			// is fixed: root, audio, video, audio again, then root.
			ftp = card.getFTPClient(FTPManager.WRITE);
			// digest the list of files in root to prevent the server from
			// falling
			// asleep to the next ftp command
			String[] rootDirEntries = ftp.dir();
			// same thing for audio directory
			ftp.chdir("audio");
			String[] audioDirEntries = ftp.dir();
			// now digest video directory list
			ftp.chdir("../video");
			String[] videoDirEntries = ftp.dir();
			// now all three directories are entriely cached, delete our files
			// delete all files of video directory from card
			deleteFiles(videoDirEntries, ftp);

			// now delete audio files from audio directory
			ftp.chdir("../audio");
			deleteFiles(audioDirEntries, ftp);

			// now delete audio files and .clip files from root
			ftp.cdup();
			// Directory names in the root listing carry none of the matched extensions, so the
			// audio and video directories are never deleted.
			deleteFiles(rootDirEntries, ftp);

		} //end try
		catch (Exception e) {
			log.error("deleteRemoteFiles - ", e);
			// notify the caller
			throw e;
		} //end catch
		finally {
			// The client is always handed back to the card. The ftp field still refers to it
			// afterwards.
			if (ftp != null) {
				card.releaseFTPClient(ftp);
			} //end if ftp client not released
		} //end finally
		long endTime = System.currentTimeMillis();
		log.info("deleteRemoteFiles - Done in "
				+ timeConverter(endTime - beginTime));
	} //end deleteRemoteFiles

	/**
	 * Transfer the files from Export archive to card
	 */
	private void transferFiles() throws Exception {
		long beginTime = System.currentTimeMillis();
		try {
			// start listener progress thread
			progressThread = new Thread(new Runnable() {

				public void run() {
					try {
						while (true) {
							double progress = progressMonitor
									.getBytesTransfered();
							notifyImportProgress(progress);
							Thread.sleep(100);
						} //end forever loop
					} //end try
					catch (InterruptedException e) {
					} //end catch
				} //end run
			}, "Download Progress Monitor Thread");
			// Polls the monitor every 100 ms until it is interrupted in the finally block.
			// Listener progress calls therefore run on this thread, not the import thread.
			progressThread.start();
			// The client is requested as WRITE, so releaseAllFTPClients can cancel it, and stop()
			// can cancel it through the ftp field.
			ftp = card.getFTPClient(FTPManager.WRITE);
			ftp.setProgressMonitor(progressMonitor);

			// send clip and clip list files first
			putFiles(mediaFiles, ftp);

			// send audio files second
			ftp.chdir("audio");
			putFiles(audioFiles, ftp);

			// send video files last
			ftp.chdir("../video");
			putFiles(videoFiles, ftp);

			// make sure we notify the listener that we are at 100%
			notifyImportProgress(sizeToTransfer);
		} //end try
		catch (Exception e) {
			log.error("transferFiles - Error transfering files ", e);
			// notify the caller
			throw e;
		} //end catch
		finally {
			if (progressThread != null) {
				progressThread.interrupt();
			} //end if
			// give this ftp client back to the ftp pool
			card.releaseFTPClient(ftp);
		} //end finally
		long endTime = System.currentTimeMillis();
		log.info("transferFiles - Done in "
				+ timeConverter(endTime - beginTime));
	} //end transferFiles

	/**
	 * This method refresh the mode card UI
	 */
	private void refreshCard() {
		// refresh the mod
		DataManager dataMgr;
		dataMgr = DataManager.getInstance();
		dataMgr.doFullRefresh();
	} //end refreshCard

	/**
	 * Delete a list of files from card
	 * 
	 * @param fileEntries
	 *            - list of files to delete
	 * @throws IOException 
	 * @throws FTPException 
	 */
	private void deleteFiles(String[] fileEntries, FTPClient ftp)
			throws FTPException, IOException {
		for (String filename : fileEntries) {
			// does this file needs to be deleted?
			if (validateFileToDelete(filename)) {
				ftp.delete(filename);
			}
		} //end for each file entry
	} //end deleteFiles


	/**
	 * Test if the filename is a media file that is not one of the default files.
	 * 
	 * @param filename
	 *            -name of the file to test
	 * @return - true is filename needs to be deleted
	 */
	private boolean validateFileToDelete(String filename) {
		// Only names with one of the matched extensions are deleted. Default files are kept even
		// when their extension matches.
		return (isAudioFile(filename) || isMediaFile(filename) || isVideoFile(filename))
				&& !BackupManager.isDefaultFile(filename);
	} //end of validateFileToDelete

	/**
	 * Helper method to send a bunch of archive files to card
	 * 
	 * @param fileList
	 *            - list of files from archive to send to card
	 * @throws IOException
	 *             - when an IO exception occurs
	 * @throws FTPException
	 *             - When FTP transfert to card fails
	 */
	private void putFiles(List<String> fileList, FTPClient ftp)
			throws FTPException, IOException {
		for (String fileName : fileList) {
			// Each entry name is used unchanged as the remote file name in the current directory.
			// Entries are opened one at a time.
			InputStream in = zipFile.openEntryInputStream(fileName);
			ftp.put(in, fileName);
			in.close();
		} //end for each FileEntry
	} //end putFiles

	/**
	 * Determines if the filename is that of an audio file.
	 * 
	 * @param filename
	 *            - the name of the file
	 * @return - true is the filename is that of an audio file
	 */
	private boolean isAudioFile(String filename) {
		// Matching is case-sensitive, so ".WAV" is not audio. In an archive it counts as unknown,
		// and on the card it is not deleted.
		return filename.endsWith(".aat") || filename.endsWith(".wav");
	} //end isAudioFile

	/**
	 * Determines if the filename is that of a video file.
	 * 
	 * @param filename
	 *            - the name of the file
	 * @return - true is the filename is that of video file
	 */
	private boolean isVideoFile(String filename) {
		// ".jpg" and ".meta" count as video files, so they are uploaded to and deleted from the
		// video directory.
		return filename.endsWith(".mj2") || filename.endsWith(".jpg")
				|| filename.endsWith(".vat") || filename.endsWith(".meta");
	} //end isVideoFile

	/**
	 * Determines if the filename is a clip or clip list
	 * 
	 * @param filename
	 *            - the name of the file
	 * @return - true is the filename is a clip or clip list
	 */
	private boolean isMediaFile(String filename) {
		// Clips and clip lists are uploaded to and deleted from the card's root.
		return filename.endsWith(".clip") || filename.endsWith(".clist");
	} //end isMediaFile

	/**
	 * Time conversion helper
	 * 
	 * @param time
	 *            - a duration in milliseconds
	 * @return - the duration as readable text
	 */
	private String timeConverter(long time) {
		// For example, 75250 ms gives 1 minute, 15 s and 250 ms, printed as "1min,15.250s".
		// Minutes wrap at 60, so hours are not shown.
		long millis = time % 1000;
		long sec = (time / 1000) % 60;
		long minute = (time / 1000 / 60) % 60;
		StringBuffer buf = new StringBuffer();
		if (minute != 0) {
			buf.append(minute);
			buf.append("min,");
			buf.append(sec);
			buf.append('.');
			buf.append(millis);
			buf.append('s');
		} else if (sec != 0) {
			buf.append(sec);
			buf.append('.');
			buf.append(millis);
			buf.append('s');
		} else {
			buf.append(millis);
			buf.append(" ms");
		}
		return buf.toString();
	} //end timeConverter

	//Event managing stuff
	/**
	 * Notify import listeners of import progress
	 * 
	 * @param progress
	 *            - import progress in number of bytes
	 */
	private void notifyImportProgress(double progress) {
		for (ImportManagerListener listener : getListeners()) {
			// Gives a fraction of the total; for example, 5000000 of 20000000 bytes gives 0.25.
			// With an empty archive this is 0/0, which in double arithmetic is NaN, not an
			// exception.
			listener.uploadProgress(progress / sizeToTransfer);
			listener.uploadProgressSize((long) progress);
		}
	} //end notifyImportProgress

	/**
	 * Notify listeners refresh was done
	 * 
	 * @param isFailed
	 *            - true is refresh failed
	 */
	private void notifyRefreshDone(boolean isFailed) {
		ImportManagerListener[] listeners = getListeners();
		for (ImportManagerListener listener : listeners) {
			listener.refreshDone(isFailed);
		} //end for each listener
	} //end notifyRefreshDone

	/**
	 * Notify listeners import operation done
	 * 
	 * @param status
	 *            - STATUS_OK, STATUS_ERROR or STATUS_CANCELLED
	 */
	private void notifyImportDone(int status) {
		ImportManagerListener[] listeners = getListeners();
		for (ImportManagerListener listener : listeners) {
			listener.importDone(status);
		} //end for each listener
	} //end notifyImportDone

	/**
	 * Add a listener to the list
	 * 
	 * @param listener
	 *            - listener to add
	 */
	public void addListener(ImportManagerListener listener) {
		listenerList.add(ImportManagerListener.class, listener);
	} //end addListener

	/**
	 * Return the list of registered listeners
	 * 
	 * @return array of registered listeners.
	 */
	private ImportManagerListener[] getListeners() {
		// Listeners are called on the import or progress thread, not the Swing event thread.
		return listenerList.getListeners(ImportManagerListener.class);
	} //end getListeners

	/**
	 * Notify the listener that the validating archive is done and if it failed
	 * 
	 * @param isFailed
	 *            - true if validating archive failed
	 */
	private void notifyValidateArchive(boolean isFailed) {
		ImportManagerListener[] listeners = getListeners();
		for (ImportManagerListener listener : listeners) {
			listener.validateArchiveSize(isFailed);
		} //end for each listener
	} //end notifyValidateArchive

	/**
	 * Notify listner the archive is too big to fit on card
	 * 
	 * @param size
	 *            - the size of the archive that's too big to fit on card
	 */
	private void notifyArchiveTooBig(long size) {
		ImportManagerListener[] listeners = getListeners();
		for (ImportManagerListener listener : listeners) {
			listener.archiveTooBig(size);
		} //end for
	} //end notifyArchiveTooBig

	/**
	 * Notify listeners that the deletion of previous remote file was done and
	 * if it failed
	 * 
	 * @param isFailed
	 *            - true if deleting remote files failed
	 */
	private void notifyDeleteRemoteFiles(boolean isFailed) {
		ImportManagerListener[] listeners = getListeners();
		for (ImportManagerListener listener : listeners) {
			listener.deleteRemoteFiles(isFailed);
		} //end for each listener
	} //end notifyDeleteRemoteFiles

	/**
	 * Notify any listeners that uploading files from archive file is done
	 * 
	 * @param isFailed
	 *            - true if failed to upload files
	 */
	private void notifyUploadDone(boolean isFailed) {
		ImportManagerListener[] listeners = getListeners();
		for (ImportManagerListener listener : listeners) {
			listener.uploadDone(isFailed);
		} //end for
	} //end notifyUploadDone

} //end class ImportManager
