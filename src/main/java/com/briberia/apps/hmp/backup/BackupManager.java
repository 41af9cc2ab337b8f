/*
 * Runs a backup of a card over FTP on a background thread. It lists audio, video and clip files,
 * sums their remote sizes, and downloads them with three parallel threads into a temporary folder
 * with a random name. It then checks each local length against the remote size and packs the files
 * into a Zip64 archive, deleting each local copy once it is added. Each phase reports success or
 * failure to registered listeners, then backupDone gets a state constant. A stop makes the next
 * checkpoint throw UserStoppedException, which reports cancellation and deletes the temporary
 * files and the archive. setDestinationDirectory must be called before start.
 */
package com.briberia.apps.hmp.backup;

import ch.enterag.utils.zip.EntryOutputStream;
import ch.enterag.utils.zip.Zip64File;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.tools.MyFTPProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipException;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

public class BackupManager {

	private final static Logger log = Logger.getLogger(BackupManager.class);

	/**
	 * State codes passed to backupDone: OK after all phases succeed, ERROR after a failed phase,
	 * CANCELLED after a user stop.
	 */
	public static final int STATE_OK = 0;
	public static final int STATE_ERROR = 1;
	public static final int STATE_CANCELLED = 2;

	private static final String AUDIO_DIRECTORY = "audio";
	private static final String VIDEO_DIRECTORY = "video";
	/**
	 * Empty name means clip files are sized and fetched in the FTP client's starting directory;
	 * FileDownloadThread skips chdir when the directory is empty.
	 */
	private static final String MEDIA_DIRECTORY = "";
	/**
	 * 2048 * 1024 = 2 MiB read buffer, allocated per zip entry copy.
	 */
	private static final int ZIP_BUFFER_SIZE = 2048 * 1024;

	private ConnectionManager cm = ConnectionManager.getInstance();

	// List of files on card
	private List<RemoteFile> audioFileList = new ArrayList<RemoteFile>();
	private List<RemoteFile> videoFileList = new ArrayList<RemoteFile>();
	private List<RemoteFile> mediaFileList = new ArrayList<RemoteFile>();
	/**
	 * Holds the audio, video and media entries in that order; validation and archiving walk this
	 * list.
	 */
	private List<RemoteFile> allFileList = new ArrayList<RemoteFile>();
	private DataManager dataMgr;

	private File archiveFile;
	private File workingFolder;

	/**
	 * Sum of remote sizes, used as the denominator of both download and archive progress ratios;
	 * stays 0 until calculateSizeToTransfer succeeds.
	 */
	private long totalSize = 0;
	/**
	 * Running count of bytes written into the zip across all entries, so archive progress spans
	 * the whole backup, not one file.
	 */
	private double sizeZipDone = 0;

	private EventListenerList listenerList = new EventListenerList();
	private static final int NUM_THREAD = 3;
	private FileDownloadThread[] downloadThread = null;

	// Used to keep track of the progress
	private Thread progressThread;
	/**
	 * Volatile so a stop() from the caller's thread is seen by the backup and download threads at
	 * their next testForceStop.
	 */
	private volatile boolean forceStop = false;

	/**
	 * localFile is built from workingFolder when the entry is created, so workingFolder must
	 * already be set when listing runs.
	 */
	private class RemoteFile {
		public String fileName;
		public String directory;
		public long remoteSize = 0;
		public File localFile;
		public long localSize = 0;
		public RemoteFile(String fileName, String directory) {
			this.fileName = fileName;
			this.directory = directory;
			this.localFile = new File(workingFolder.getAbsolutePath() + '/' + fileName);
		}
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append('[');
			sb.append(directory);
			sb.append('/');
			sb.append(fileName);
			sb.append(',');
			sb.append(remoteSize);
			sb.append("bytes]");
			return sb.toString();
		}
	}

	public BackupManager() {
		dataMgr = DataManager.getInstance();
	}

	/**
	 * The working folder is a sibling of the archive named tmp_hmp_ plus a random long, retried
	 * until the name is unused; it is only created later, in downloadAllFiles.
	 */
	public void setDestinationDirectory(File archive) {
		this.archiveFile = archive;
		String tmp = this.archiveFile.getAbsolutePath();
		String parentDir = tmp.substring(0, tmp.lastIndexOf(File.separatorChar));
		Random r = new Random(System.currentTimeMillis());
		do {
			this.workingFolder = new File(parentDir + "/" + "tmp_hmp_" + r.nextLong());
		} while(this.workingFolder.exists());
	}

	/**
	 * Phases run strictly in order, each needing the previous one's results. A failed phase sends
	 * its own notification with true, then backupDone ERROR without deleting temporary files. Only
	 * a cancel calls doCleanupAfterForceStop.
	 */
	public void start(){
		this.forceStop = false;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Resets lists and totals so the same manager can be started again without
					// mixing in a previous run's entries.
					cleanup();
					try {
						listRemoteFiles();
						notifyListRemoteFiles(false);
					} catch (UserStoppedException use) {
						notifyListRemoteFiles(true);
						notifyBackupDone(STATE_CANCELLED);
						doCleanupAfterForceStop();
						return;
					} catch (Exception e) {
						notifyListRemoteFiles(true);
						notifyBackupDone(STATE_ERROR);
						return;
					}

					try {
						calculateSizeToTransfer();
						notifyCalculateRemoteSize(false);
					} catch (UserStoppedException use) {
						notifyCalculateRemoteSize(true);
						notifyBackupDone(STATE_CANCELLED);
						doCleanupAfterForceStop();
						return;
					} catch (Exception e) {
						notifyCalculateRemoteSize(true);
						notifyBackupDone(STATE_ERROR);
						return;
					}

					try {
						downloadAllFiles();
						notifyDownloadAllFiles(false);
					} catch (UserStoppedException use) {
						notifyDownloadAllFiles(true);
						notifyBackupDone(STATE_CANCELLED);
						doCleanupAfterForceStop();
						return;
					} catch (Exception e) {
						notifyDownloadAllFiles(true);
						notifyBackupDone(STATE_ERROR);
						return;
					}

					// A size mismatch is reported as an error without deleting the downloaded
					// files.
					if(!validateDownload()) {
						notifyValidateDownload(true);
						notifyBackupDone(STATE_ERROR);
						return;
					}
					notifyValidateDownload(false);

					try {
						archive();
						notifyArchive(false);
					} catch (UserStoppedException use) {
						notifyArchive(true);
						notifyBackupDone(STATE_CANCELLED);
						doCleanupAfterForceStop();
						return;
					} catch (Exception e) {
						notifyArchive(true);
						notifyBackupDone(STATE_ERROR);
						return;
					}

					notifyBackupDone(STATE_OK);
				} catch(Exception e) {}
			}
		}, "BackupManager Thread");
		t.start();
	}

	/**
	 * Setting the flag alone would wait for the current transfer to finish, so active transfers
	 * are also cancelled; each download thread then hits testForceStop before its next file.
	 */
	public void stop() {
		forceStop = true;
		if(downloadThread != null) {
			for(FileDownloadThread dt : downloadThread) {
				if(dt != null) {
					dt.cancel();
				}
			}
		}
	}

	/**
	 * Deletes only entries directly inside the working folder, then the folder itself and any
	 * partial archive.
	 */
	public void doCleanupAfterForceStop() {
		if(this.workingFolder.exists()) {
			File[] list = this.workingFolder.listFiles();
			for(File f : list) {
				f.delete();
			}
			this.workingFolder.delete();
		}
		if(this.archiveFile.exists()) {
			this.archiveFile.delete();
		}
	}

	private void testForceStop() throws UserStoppedException {
		if(forceStop) throw new UserStoppedException();
	}

	/**
	 * Interrupts a progress thread left from an earlier run so it stops sending download progress.
	 */
	private void cleanup() {
		if(progressThread != null) {
			progressThread.interrupt();
		}
		allFileList.clear();
		audioFileList.clear();
		videoFileList.clear();
		mediaFileList.clear();
		totalSize = 0;
		sizeZipDone = 0;
	}

	/**
	 * Each category keeps only files whose extension it expects and that are not the default file;
	 * a stop is checked between categories.
	 */
	private void listRemoteFiles() throws Exception {
		FileListBuilder fileLister = new FileListBuilder();
		List<String> tmpList;

		long beginTime = System.currentTimeMillis();
		// Audio Files
		try {
			tmpList = fileLister.getAudioDirectory();
			for (String file : tmpList) {
				if(this.isAudioValid(file)) {
					audioFileList.add(new RemoteFile(file, AUDIO_DIRECTORY));
				}
			}
		} catch (Exception e) {
			log.error("listRemoteFiles - Error occured listing audio files ",
					e);
			throw e;
		}
		testForceStop();

		// Video Files
		try {
			tmpList = fileLister.getVideoDirectory();
			for (String file : tmpList) {
				if(this.isVideoValid(file)) {
					videoFileList.add(new RemoteFile(file, VIDEO_DIRECTORY));
				}
			}
		} catch (Exception e) {
			log.error("listRemoteFiles - Error occured listing video files ",
					e);
			throw e;
		}
		testForceStop();

		// Media Files
		try {
			tmpList = fileLister.getMediaDirectory();
			for (String file : tmpList) {
				if(this.isMediaValid(file)) {
					mediaFileList.add(new RemoteFile(file, MEDIA_DIRECTORY));
				}
			}
		} catch (Exception e) {
			log.error(
					"listRemoteFiles - Error occured listing clip/cliplist files ",
					e);
			throw e;
		}
		testForceStop();
		long endTime = System.currentTimeMillis();

		allFileList.addAll(audioFileList);
		allFileList.addAll(videoFileList);
		allFileList.addAll(mediaFileList);

		log.info("listRemoteFiles - Listed all remote files in "
				+ timeConverter((endTime - beginTime))
				+ ", there is " + allFileList.size() + " files.");
	}

	/**
	 * The chdirs are relative: media is sized in the starting directory, then audio, then
	 * ../video, so this order must match the directory layout. Example: media 100 + audio 200 +
	 * video 700 bytes gives totalSize 1000.
	 */
	private void calculateSizeToTransfer() throws Exception {
		long beginTime = System.currentTimeMillis();
		FTPClient ftp = null;
		try {
			long localTotalSize = 0;
			// The client is released in finally, so a thrown error or a stop in
			// calculateRemoteSizeOfList does not leak it.
			ftp = getCard().getFTPClient(0);
			localTotalSize += calculateRemoteSizeOfList(mediaFileList, ftp);
			ftp.chdir(AUDIO_DIRECTORY);
			localTotalSize += calculateRemoteSizeOfList(audioFileList, ftp);
			ftp.chdir("../" + VIDEO_DIRECTORY);
			localTotalSize += calculateRemoteSizeOfList(videoFileList, ftp);
			this.totalSize = localTotalSize;
		} catch (Exception e) {
			log.error(
					"calculateSizeToTransfer - Unable to calculate total size to transfer ",
					e);
			throw e;
		} finally {
			if(ftp != null)
				getCard().releaseFTPClient(ftp);
		}

		long endTime = System.currentTimeMillis();

		log.info("calculateSizeToTransfer - Calculated Total size in "
				+ timeConverter((endTime - beginTime)) + ". There is "
				+ this.totalSize + " bytes");
	}

	private void downloadAllFiles() throws Exception {
		try {
			workingFolder.mkdir();

			long beginTime = System.currentTimeMillis();

			List<RemoteFile> videoErrors = new ArrayList<RemoteFile>();
			List<RemoteFile> mediaErrors = new ArrayList<RemoteFile>();
			List<RemoteFile> audioErrors = new ArrayList<RemoteFile>();

			// Initialize download threads
			this.downloadThread = new FileDownloadThread[NUM_THREAD];

			// One monitor per download thread; the progress thread sums their byte counts, since
			// each FTP client reports only its own transfers.
			final MyFTPProgressMonitor[] monitors = new MyFTPProgressMonitor[NUM_THREAD];
			for(int i = 0; i < NUM_THREAD; i++)
				monitors[i] = new MyFTPProgressMonitor();
			// Each thread gets one category list and its own error list, so the threads share no
			// list while downloading.
			this.downloadThread[0] = new FileDownloadThread("[Backup] Download Video files", videoFileList, monitors[0], videoErrors);
			this.downloadThread[1] = new FileDownloadThread("[Backup] Download Clip/ClipList files", mediaFileList, monitors[1], mediaErrors);
			this.downloadThread[2] = new FileDownloadThread("[Backup] Download Audio files", audioFileList, monitors[2], audioErrors);
			for(int i = 0; i < NUM_THREAD; i++)
				this.downloadThread[i].start();

			this.progressThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Polls every 100 ms until interrupted; the interrupt comes after all
					// downloads succeed, on any failure, or from cleanup on the next start.
					while(true) {
						try {
							double sum = 0;
							for(int i = 0; i < NUM_THREAD; i++)
								sum += monitors[i].getBytesTransfered();
							notifyDownloadProgress(sum);
							Thread.sleep(100);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			}, "Download Progress Monitor Thread");
			this.progressThread.start();

			// Start waiting for all thread to complete download
			try {
				// All threads must finish before their error lists and stop flags are read.
				for(int i = 0; i < NUM_THREAD; i++)
					this.downloadThread[i].join();
			} catch (Exception e) {
				//Were interrupted
			}

			// Check whether a thread was stopped by the user
			for(int i = 0; i < NUM_THREAD; i++)
				if(this.downloadThread[i].isStoppedByUser()) throw new UserStoppedException();

			// A single failed file in any category fails the whole phase. On success, a final
			// progress of totalSize is sent so listeners see exactly 1.0, whatever the monitors
			// last reported.
			if(videoErrors.size() == 0
					&& mediaErrors.size() == 0
					&& audioErrors.size() == 0) {
				this.progressThread.interrupt();
				notifyDownloadProgress(totalSize);
				long endTime = System.currentTimeMillis();
				log.info("downloadAllFiles - All files downloaded in "
						+ timeConverter((endTime - beginTime)) + '.');
			} else {
				throw new Exception(
						"Exception occured while downloading files from card");
			}
		} catch(Exception e) {
			if(this.progressThread != null) {
				this.progressThread.interrupt();
			}
			throw e;
		}
	}

	/**
	 * A file that was never written has length 0 and so fails unless its remote size was also 0.
	 */
	private boolean validateDownload(){
		List<RemoteFile> invalidFiles = new ArrayList<RemoteFile>();
		for(RemoteFile f : this.allFileList) {
			f.localSize = f.localFile.length();
			if(f.localSize != f.remoteSize) {
				// File is corrupted
				invalidFiles.add(f);
			}
		}

		if(invalidFiles.size() != 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("Following file seems corrupted : \n");
			for(RemoteFile rf : invalidFiles) {
				sb.append(rf.fileName);
				sb.append(" [Remote Size, Downloaded Size] = [");
				sb.append(rf.remoteSize);
				sb.append(',');
				sb.append(rf.localSize);
				sb.append("]\n");
			}
			log.error("validateDownload - " + sb.toString());
			return false;
		} else {
			log.info("validateDownload - All files valid");
			return true;
		}
	}

	/**
	 * Local files are deleted as they are zipped, so a failure part way leaves only the files not
	 * yet archived in the working folder.
	 */
	private void archive() throws Exception {
		Zip64File zout = null;
		try {
			long beginTime = System.currentTimeMillis();

			InputStream input;
			this.sizeZipDone = 0;

			// Removes an existing archive so Zip64File starts from an empty file and does not
			// append to an old one.
			if(archiveFile.exists()) {
				archiveFile.delete();
			}
			zout = new Zip64File(archiveFile);

			for (RemoteFile remote : allFileList) {
				input = new FileInputStream(remote.localFile);
				// Compression level 0 is passed for every entry, and the entry name is the bare
				// file name without its category directory.
				appendtoZipFile(zout, remote.fileName, input, 0);
				// Once added to zip file we can safely delete the local file
				remote.localFile.delete();
			}
			// This succeeds only if every local file was deleted, leaving the folder empty.
			this.workingFolder.delete();
			// Forces the final archive progress to 1 after the last entry.
			notifyArchiveProgress(1);
			long endTime = System.currentTimeMillis();
			log.info("archive - Done in "
					+  timeConverter((endTime - beginTime)));
		} catch (Exception e) {
			log.error("archive - ", e);
			throw e;
		} finally {
			if(zout != null)
				zout.close();
		}
	}

	private boolean isAudioValid(String f) {
		if (isDefaultFile(f))
			return false;

		if (!f.endsWith(".aat") && !f.endsWith(".wav"))
			return false;

		return true;
	}

	private boolean isVideoValid(String f) {
		if (isDefaultFile(f))
			return false;
		if (!f.endsWith(".vat") && !f.endsWith(".mj2")
				&& !f.endsWith(".jpg") && !f.endsWith(".meta"))
			return false;

		return true;
	}

	private boolean isMediaValid(String f) {
		if (isDefaultFile(f))
			return false;
		if (!f.endsWith(".clip") && !f.endsWith(".clist"))
			return false;
		return true;
	}

	/**
	 * The text before the first dot must parse as the integer 10000. Example: "10000.wav" and
	 * "010000.aat" give true; "abc.wav", ".wav" (dot at index 0) and "10000" (no dot) give false.
	 */
	public static boolean isDefaultFile(String fileName) {
		int idx = fileName.indexOf('.');
		if (idx > 0) {
			String fn = fileName.substring(0, idx);
			try {
				int fileId = Integer.parseInt(fn);
				if (fileId == 10000)
					return true;
				return false;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Stores each file's remote size on its entry, which validateDownload compares later; names
	 * are resolved against the client's current directory, so the caller must chdir first.
	 */
	private long calculateRemoteSizeOfList(List<RemoteFile> files, FTPClient ftp)
			throws Exception {
		long size = 0;
		for(RemoteFile file : files) {
			testForceStop();
			file.remoteSize = ftp.size(file.fileName);
			size += file.remoteSize;
		}
		return size;
	}

	/**
	 * Copies the stream into one entry in 2 MiB chunks. After each chunk, archive progress is
	 * sizeZipDone / totalSize; for example, 1 MiB written of a 4 MiB total gives 0.25. The input
	 * is closed in finally on every exit, including a stop.
	 */
	protected void appendtoZipFile(Zip64File zout, String entryName, InputStream input, int compressionLevel) throws Exception {
		byte[] tmpBuf = new byte[ZIP_BUFFER_SIZE];
		int len;
		EntryOutputStream ezout = null;
		long sum = 0;
		try {
			ezout = zout.openEntryOutputStream(entryName, compressionLevel, null);
			len = input.read(tmpBuf);
			while (len >= 0) {
				// Write & Calculate the amount of byte written so far
				ezout.write(tmpBuf, 0, len);
				sum += len;
				this.sizeZipDone += len;

				notifyArchiveProgress(this.sizeZipDone / this.totalSize);
				// A stop is checked after each chunk, so a cancel takes effect within one 2 MiB
				// write rather than at the end of a large file.
				testForceStop();
				len = input.read(tmpBuf);
			}
			input.close();
			ezout.close();
		} catch (ZipException ze) {
			log.error("appendtoZipFile - " + ze.getClass().getName() + ": "
					+ ze.getMessage(), ze);
			throw ze;
		} catch (FileNotFoundException e) {
			log.error("appendtoZipFile - " + e.getClass().getName() + ": "
					+ e.getMessage(), e);
			throw e;
		} catch (IOException e) {
			log.error("appendtoZipFile - " + e.getClass().getName() + ": "
					+ e.getMessage(), e);
			throw e;
		} finally {
			try {
				input.close();
				if(ezout != null)
					ezout.close();
			} catch (Exception ignore) {
			}
		}
	}

	public void addListener(BackupManagerListener ml) {
		this.listenerList.add(BackupManagerListener.class, ml);
	}

	private BackupManagerListener[] getListeners() {
		return this.listenerList
				.getListeners(BackupManagerListener.class);
	}

	private void notifyListRemoteFiles(boolean error) {
		BackupManagerListener[] listeners = getListeners();
		for (BackupManagerListener ml : listeners) {
			ml.listRemoteFile(error);
		}
	}

	private void notifyCalculateRemoteSize(boolean error) {
		BackupManagerListener[] listeners = getListeners();
		for (BackupManagerListener ml : listeners) {
			ml.calculateRemoteSize(error);
		}
	}

	private void notifyDownloadAllFiles(boolean error) {
		BackupManagerListener[] listeners = getListeners();
		for (BackupManagerListener ml : listeners) {
			ml.downloadAllFiles(error);
		}
	}

	private void notifyValidateDownload(boolean error) {
		BackupManagerListener[] listeners = getListeners();
		for (BackupManagerListener ml : listeners) {
			ml.validateDownload(error);
		}
	}

	private void notifyArchive(boolean error) {
		BackupManagerListener[] listeners = getListeners();
		for (BackupManagerListener ml : listeners) {
			ml.archive(error);
		}
	}

	private void notifyBackupDone(int state) {
		BackupManagerListener[] listeners = getListeners();
		for (BackupManagerListener ml : listeners) {
			ml.backupDone(state);
		}
	}

	/**
	 * Sends both the ratio against totalSize and the raw byte count; the byte count is truncated
	 * to a long.
	 */
	private void notifyDownloadProgress(double unscaledValue) {
		for (BackupManagerListener ml : getListeners()) {
			ml.downloadProgress(unscaledValue/ (double) this.totalSize);
			ml.downloadProgressSize((long)unscaledValue);
		}
	}

	private void notifyArchiveProgress(double value) {
		BackupManagerListener[] listeners = getListeners();
		for (BackupManagerListener ml : listeners) {
			ml.archiveProgress(value);
		}
	}

	/**
	 * Formats elapsed milliseconds for log lines; hours are dropped by the modulo. Example: 75250
	 * gives minutes 1, seconds 15, millis 250, so "1min,15.250s"; 800 gives "800 ms".
	 */
	private String timeConverter(long time) {
		long millis = time % 1000;
		long seconds = (time / 1000) % 60;
		long minutes = (time / 1000) / 60 % 60;
		StringBuilder sb = new StringBuilder();
		if (minutes != 0) {
			sb.append(minutes);
			sb.append("min,");
			sb.append(seconds);
			sb.append('.');
			sb.append(millis);
			sb.append('s');
		} else {
			if (seconds != 0) {
				sb.append(seconds);
				sb.append('.');
				sb.append(millis);
				sb.append('s');
			} else {
				sb.append(millis);
				sb.append(" ms");
			}
		}
		return sb.toString();
	}

	private Card getCard() {
		return cm.getCard();
	}

	/**
	 * Downloads one category list with its own FTP client. A failed file is recorded in the error
	 * list and the loop goes on; a stop ends the loop and sets stoppedByUser. The client is
	 * released in finally.
	 */
	private class FileDownloadThread extends Thread {

		private List<RemoteFile> toDownload;
		private final List<RemoteFile> downloadErrors;
		private final FTPProgressMonitor progressMonitor;
		private boolean stoppedByUser = false;
		private FTPClient ftp = null;

		public FileDownloadThread(String name,
				List<RemoteFile> toDownload,
				FTPProgressMonitor progressMonitor,
				List<RemoteFile> downloadErrors) {
			super(name);
			this.toDownload = toDownload;
			this.downloadErrors = downloadErrors;
			this.progressMonitor = progressMonitor;
		}

		/**
		 * Read by downloadAllFiles after join, which turns a true value into a cancellation of the
		 * whole backup.
		 */
		public boolean isStoppedByUser() {
			return this.stoppedByUser;
		}

		/**
		 * Only acts once this thread holds a client; a stop before that is caught by testForceStop
		 * instead.
		 */
		public void cancel() {
			if(this.ftp != null)
				ftp.cancelTransfer();
		}

		@Override
		public void run() {
			try {
				long startTime = System.currentTimeMillis();
				String current = "";
				if(this.toDownload.size() <= 0) {
					log.info("FileDownloadThread.run - No Files to download");
					return;
				} else {
					// The directory is taken from the first entry, since every entry in one list
					// shares the same category directory.
					current = this.toDownload.get(0).directory;
				}

				try {
					ftp = getCard().getFTPClient(0);
					if(current.length() > 0) {
						ftp.chdir(current);
					}
					ftp.setProgressMonitor(this.progressMonitor);
				} catch (Exception e) {
					// On exception, re-add all file pending to be downloaded to
					// error list
					// This is thread-safe
					synchronized (this.downloadErrors) {
						this.downloadErrors.addAll(this.toDownload);
					}
					if(ftp != null) getCard().releaseFTPClient(ftp);
					return;
				}

				FileOutputStream output = null;
				if (ftp != null) {
					for (RemoteFile file : toDownload) {
						// The stop is checked before each file, so a cancelled transfer ends the
						// loop at the next iteration.
						testForceStop();
						try {
							// Try to download file
							File df = new File(workingFolder.getAbsolutePath() + "/" + file.fileName);
							output = new FileOutputStream(df);
							// Bytes received are counted by the progress monitor set on this
							// client, which the progress thread polls.
							ftp.get(output, file.fileName);
							Thread.yield();
						} catch (Exception e) {
							// Error occured on the particular file, add it to
							// error list
							this.downloadErrors.add(file);
						} finally {
							try {
								if(output != null)
									output.close();
							} catch (Exception ignore) {}
						}
					}
				}

				long endTime = System.currentTimeMillis();
				log.info("FileDownloadThread.run - Downloaded in "
						+ timeConverter((endTime - startTime)));
			} catch (UserStoppedException use) {
				this.stoppedByUser = true;
			} finally {
				// Runs on a normal end, a stop, or the empty-list return; the connection-error
				// path releases the client itself before returning.
				if(ftp != null) getCard().releaseFTPClient(ftp);
			}
		}
	}

	/**
	 * Thrown by testForceStop to unwind any phase once stop() has set the flag.
	 */
	private class UserStoppedException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
