/*
 * Backs up the card's media files into one local zip archive by running five steps on a background
 * thread started by start(): list the remote files over FTP, fetch each file's remote size,
 * download the files in three parallel threads into a temporary working folder, compare local and
 * remote sizes, then store every file uncompressed in the archive. The steps share the file lists,
 * totalSize and the working folder, so setDestinationDirectory must be called before start. After
 * each step, registered listeners are told whether it failed. stop() sets a flag that the steps
 * poll; the run then ends with STATE_CANCELLED and its partial output is deleted.
 */
package com.briberia.apps.hmp.backup;

import ch.enterag.utils.zip.EntryOutputStream;
import ch.enterag.utils.zip.Zip64File;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.briberia.apps.hmp.comm.Card;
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
import java.util.zip.ZipOutputStream;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

/**
 * Backup system use 5 steps for its actions.
 * </br></br>
 * 
 * First, we list the remote directories of the card over FTP to build the list of the files to download.
 * Default files (ids 1 to 5, and 10000) are ruled out by the process and will not appears on the list.</br></br>
 * 
 * Second, we connect to the card to obtain the transfer total size using {@link FTPClient#size(String)}. 
 * </br></br>
 * 
 * Third, we download the files. If any file can't be downloaded, the backup process stops in error.
 * During the transfer, the client can choose to stop the download. When this happen, 
 * all files already downloaded are deleted.</br></br>
 * 
 * Fourth, we check that every downloaded file has its remote size.</br></br>
 * 
 * Fifth, we zip the files into a single entity.  
 * 
 */
public class BackupManager {

	/** Backup ended OK */
	public static final int STATE_OK = 0;
	/** Backup ended in ERROR */
	public static final int STATE_ERROR = 1;
	/** Backup ended CANCELLED by the user */
	public static final int STATE_CANCELLED = 2;
	
	private static final Logger log = Logger.getLogger(BackupManager.class);

	/**
	 * Remote directory names relative to the FTP login directory; the empty media name means the
	 * login directory itself, so no chdir is done for it.
	 */
	private static final String AUDIO_DIRECTORY = "audio";
	private static final String VIDEO_DIRECTORY = "video";
	private static final String MEDIA_DIRECTORY = "";

	/**
	 * A 2 MiB read buffer for each archived entry; archive progress is reported once per chunk of
	 * this size.
	 */
	private static final int ZIP_BUFFER_SIZE = 1024 * 1024 * 2;

	/**
	 * Both are set by setDestinationDirectory; the working folder sits next to the archive in the
	 * same parent directory.
	 */
	private File archiveFile;
	private File workingFolder;
	
	private DataManager dataMgr;

	private Thread progressThread;

	private Card card; 

	/**
	 * The per-directory lists each feed one download thread; allFileList holds them in audio,
	 * video, media order, which is the order used for validation and archiving.
	 */
	private List<RemoteFile> audioFileList = new ArrayList<RemoteFile>();
	private List<RemoteFile> videoFileList = new ArrayList<RemoteFile>();
	private List<RemoteFile> mediaFileList = new ArrayList<RemoteFile>();
	private List<RemoteFile> allFileList = new ArrayList<RemoteFile>();

	/**
	 * totalSize is the sum of remote sizes and the denominator of both the download and archive
	 * progress ratios; sizeZipDone counts bytes written to the archive across all entries.
	 */
	private long totalSize = 0;
	private double sizeZipDone = 0;

	/**
	 * Listeners are called from the backup thread and the progress thread, not from the caller's
	 * thread.
	 */
	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Every FTP client used by this class is taken from this card and returned to it with
	 * releaseFTPClient.
	 */
	public BackupManager() {

		dataMgr = DataManager.getInstance();
		card = dataMgr.getCard();

	}

	/**
	 * Set the destination file name and pick a free temp folder name for the
	 * download. 
	 * 
	 * @param archiveFile where the backup is to be done
	 */
	public void setDestinationDirectory(File archiveFile) {

		this.archiveFile = archiveFile;

		// The candidate name is the archive's parent directory plus "tmp_hmp_" and a random long,
		// for example a parent "/backups" gives "/backups/tmp_hmp_123".
		String destinationPath = this.archiveFile.getAbsolutePath();
		String tmp = new File(destinationPath).getParent();
		Random rand = new Random(System.currentTimeMillis());

		// The null test forces at least one pick, and the loop repeats until no file of that name
		// exists; the folder itself is created later, in downloadAllFiles.
		while (workingFolder == null || workingFolder.exists()) {
			workingFolder = new File(tmp + "/tmp_hmp_" + rand.nextLong());
		}
		
	}

	/**
	 * Start the backup process.
	 */
	public void start() {

		// Reset here so that an earlier stop() does not cancel this run.
		forceStop = false;

		// The pipeline runs on its own thread, so start returns at once and results arrive only
		// through listener callbacks.
		Thread t = new Thread(new Runnable() {
			public void run() {
				
				try{

					// These name the flag passed to each step's listener callback: true means the
					// step failed.
					boolean failed = true;
					boolean notFailed = false;

					// Clean any previous run
					cleanup();

					// List remote files
					try {
						// Each step follows the same pattern: report its outcome; on cancellation
						// also report STATE_CANCELLED and delete the working folder and archive;
						// on any other exception report STATE_ERROR and stop.
						listRemoteFiles();
						notifyListRemoteFiles(notFailed);
					} catch (UserStoppedException e) {
						notifyListRemoteFiles(failed);
						notifyBackupDone(STATE_CANCELLED);
						doCleanupAfterForceStop();
						return;
					} catch (Exception e) {
						notifyListRemoteFiles(failed);
						notifyBackupDone(STATE_ERROR);
						return;
					}

					// Calculate remote size
					try {
						calculateSizeToTransfer();
						notifyCalculateRemoteSize(notFailed);
					} catch (UserStoppedException e) {
						notifyCalculateRemoteSize(failed);
						notifyBackupDone(STATE_CANCELLED);
						doCleanupAfterForceStop();
						return;
					} catch (Exception e) {
						notifyCalculateRemoteSize(failed);
						notifyBackupDone(STATE_ERROR);
						return;
					}

					// Download them
					try {
						downloadAllFiles();
						notifyDownloadAllFiles(notFailed);
					} catch (UserStoppedException e) {
						notifyDownloadAllFiles(failed);
						notifyBackupDone(STATE_CANCELLED);
						doCleanupAfterForceStop();
						return;
					} catch (Exception e) {
						notifyDownloadAllFiles(failed);
						notifyBackupDone(STATE_ERROR);
						return;
					}

					// Validate files
					if (!validateDownload()){
						// Validation throws nothing, so a size mismatch is the only way this step
						// fails.
						notifyValidateDownload(failed);
						notifyBackupDone(STATE_ERROR);
						return;
					} else {
						notifyValidateDownload(notFailed);
					}

					// Archive them
					try {
						archive();
						notifyArchive(notFailed);
					} catch (UserStoppedException e) {
						notifyArchive(failed);
						notifyBackupDone(STATE_CANCELLED);
						doCleanupAfterForceStop();
						return;
					} catch (Exception e) {
						notifyArchive(failed);
						notifyBackupDone(STATE_ERROR);
						return;
					}

					// Reached only when all five steps have succeeded.
					notifyBackupDone(STATE_OK);

				} catch (Exception e){}
			}
		}, "BackupManager Thread");
		t.start();

	}

	/**
	 * Volatile because stop() writes it on the caller's thread while the backup and download
	 * threads read it through testForceStop.
	 */
	private volatile boolean forceStop = false;
	/**
	 * Cancellation is cooperative: the flag takes effect at the next testForceStop check, and each
	 * download thread's FTP client is also asked to cancel its current transfer so a large file
	 * does not hold up the stop.
	 */
	public void stop(){

		forceStop = true;
		// If the download is in progress, cancel it
		if (downloadThread != null)
			for (FileDownloadThread t : downloadThread)
				if (t != null)
					t.cancel();
		
	}
	
	/**
	 * Deletes the working folder's direct entries, then the folder, then any partial archive, so a
	 * cancelled run leaves none of its output behind.
	 */
	public void doCleanupAfterForceStop(){
		
		if(workingFolder.exists()){
			File[] list = workingFolder.listFiles();
			for(File f : list)
				f.delete();
			workingFolder.delete();
		}
		
		if(archiveFile.exists())
			archiveFile.delete();
		
	}
	
	/**
	 * Called between steps and per file or chunk; it turns the stop flag into an exception that
	 * unwinds to the matching handler in start().
	 */
	private void testForceStop() throws UserStoppedException{
		
		if(forceStop)
			throw new UserStoppedException();
		
	}
	
	/**
	 * Must run before listing, because the lists are only ever appended to; it also stops a
	 * progress thread left running from an earlier run.
	 */
	private void cleanup() {

		if (progressThread != null)
			progressThread.interrupt();
		
		allFileList.clear();
		audioFileList.clear();
		videoFileList.clear();
		mediaFileList.clear();

		totalSize = 0;
		sizeZipDone = 0;
			
	}

	/**
	 * Builds the three lists, filtering each listing by extension, by isDefaultFile and by
	 * isInsideWorkingFolder; for example, in audio "12.wav" is kept, "3.wav" is a default file and
	 * "12.mp3" has the wrong extension. A listing failure is logged and rethrown, so start reports
	 * STATE_ERROR.
	 */
	private void listRemoteFiles() throws Exception {

		FileListBuilder fileListBuilder = new FileListBuilder();

		long start = System.currentTimeMillis();

		// First, the audio files
		try {
			List<String> audioFiles = fileListBuilder.getAudioDirectory();
			for (String file : audioFiles)
				if (isAudioValid(file) && isInsideWorkingFolder(file))
					audioFileList.add(new RemoteFile(file, AUDIO_DIRECTORY));
		} catch (Exception e) {

			log.error("listRemoteFiles - Error occured listing audio files ", e);
			throw e;
		}

		testForceStop();
		
		// Second, the video files
		try {
			List<String> videoFiles = fileListBuilder.getVideoDirectory();
			for (String file : videoFiles)
				if (isVideoValid(file) && isInsideWorkingFolder(file))
					videoFileList.add(new RemoteFile(file, VIDEO_DIRECTORY));
		} catch (Exception e) {

			log.error("listRemoteFiles - Error occured listing video files ", e);
			throw e;
		}

		testForceStop();
		
		// Third, the clip/clipList files
		try {
			List<String> mediaFiles = fileListBuilder.getMediaDirectory();
			for (String file : mediaFiles)
				if (isMediaValid(file) && isInsideWorkingFolder(file))
					mediaFileList.add(new RemoteFile(file, MEDIA_DIRECTORY));
		} catch (Exception e) {

			log.error("listRemoteFiles - Error occured listing clip/cliplist files ", e);
			throw e;
		}

		testForceStop();
		
		long end = System.currentTimeMillis();

		// Add all files in order
		allFileList.addAll(audioFileList);
		allFileList.addAll(videoFileList);
		allFileList.addAll(mediaFileList);

		log.info("listRemoteFiles - Listed all remote files in " + timeConverter(end - start) + ", there is " + allFileList.size() + " files.");

	}

	/**
	 * One FTP session queries every size, and the order matters because the chdir calls are
	 * relative: media sizes are read in the login directory, then the client moves into audio,
	 * then "../video". Each size is stored on its RemoteFile for validateDownload.
	 */
	private void calculateSizeToTransfer() throws Exception {

		long start = System.currentTimeMillis();

		FTPClient ftp = null;

		try {

			// Login at the FTP
			ftp = card.getFTPClient(0);

			totalSize += calculateRemoteSizeOfList(mediaFileList, ftp);
			ftp.chdir(AUDIO_DIRECTORY);
			totalSize += calculateRemoteSizeOfList(audioFileList, ftp);
			ftp.chdir("../" + VIDEO_DIRECTORY);
			totalSize += calculateRemoteSizeOfList(videoFileList, ftp);


		} catch (Exception e) {
			log.error("calculateSizeToTransfer - Unable to calculate total size to transfer ", e);
			throw e;
		} finally {
			if(ftp != null)
				card.releaseFTPClient(ftp);
		}

		long end = System.currentTimeMillis();

		log.info("calculateSizeToTransfer - Calculated Total size in " + timeConverter(end - start) + ". There is " + totalSize + " bytes");

	}

	/**
	 * Kept in a field so that stop() can reach the threads and cancel their transfers.
	 */
	private FileDownloadThread[] downloadThread = null;
	private static final int NUM_THREAD = 3;
	/**
	 * Each thread gets its own progress monitor and its own error list. A progress thread sums the
	 * three monitors' byte counts every 100 ms and reports the total. After all threads have
	 * joined, a user stop is reported before any download errors.
	 */
	private void downloadAllFiles() throws Exception {

		try{
		
			// Ensure the temp directory is created
			workingFolder.mkdir();
	
			long start = System.currentTimeMillis();
	
			final List<RemoteFile> videoErrors = new ArrayList<RemoteFile>();
			final List<RemoteFile> mediaErrors = new ArrayList<RemoteFile>();
			final List<RemoteFile> audioErrors = new ArrayList<RemoteFile>();
	
			// Create and start the thread
			downloadThread = new FileDownloadThread[NUM_THREAD];
			final MyFTPProgressMonitor[] monitors = new MyFTPProgressMonitor[NUM_THREAD];
			for(int i=0; i < NUM_THREAD; i++)
				monitors[i] = new MyFTPProgressMonitor();
			downloadThread[0] = new FileDownloadThread("[Backup] Download Video files", videoFileList, monitors[0], videoErrors);
			downloadThread[1] = new FileDownloadThread("[Backup] Download Clip/ClipList files", mediaFileList, monitors[1], mediaErrors);
			downloadThread[2] = new FileDownloadThread("[Backup] Download Audio files", audioFileList, monitors[2], audioErrors);
			for(int i=0; i < NUM_THREAD; i++)
				downloadThread[i].start();
	
			progressThread = new Thread(new Runnable() {
				public void run() {
	
					try {
						while (true) {
	
							double done = 0;
							for (int i = 0; i < NUM_THREAD; i++)
								done += monitors[i].getBytesTransfered();
	
							notifyDownloadProgress(done);
							Thread.sleep(100);
	
						}
					} catch (InterruptedException ie) {return;}
	
				}
			}, "Download Progress Monitor Thread");
			progressThread.start();
	
			try {
				for (int i=0; i< NUM_THREAD; i++)
					downloadThread[i].join();
			} catch (Exception e) {}
	
			// A stop is reported as a cancellation even when some files also ended up on an error
			// list.
			for (int i=0; i < NUM_THREAD; i++)
				if(downloadThread[i].isStoppedByUser())
					throw new UserStoppedException();
			
			// Manage any error occured
			if (videoErrors.size() != 0 || mediaErrors.size() != 0 || audioErrors.size() != 0)
				throw new Exception("Exception occured while downloading files from card");
	
			// Just so they are at 100%
			progressThread.interrupt();
			// Reports totalSize so listeners see a ratio of exactly 1, whatever the monitors last
			// summed.
			notifyDownloadProgress(totalSize);
	
			long end = System.currentTimeMillis();
	
			log.info("downloadAllFiles - All files downloaded in " + timeConverter(end - start) + ".");
		
		} catch(Exception e){
		
			// Any failure, cancellation included, stops the progress thread before the exception
			// is rethrown.
			if (progressThread != null)
				progressThread.interrupt();
			throw e;
		
		}

	}

	/**
	 * Compares each local file's length with the size fetched in step two; for example, remote
	 * 1048576 against local 1040000 marks that file, and then the method returns false. A missing
	 * local file has length 0. All mismatches are logged together in one message.
	 */
	private boolean validateDownload() {

		List<RemoteFile> wrongFiles = new ArrayList<RemoteFile>();

		for (RemoteFile file : allFileList) {
			file.localSize = file.localFile.length();
			if (file.localSize != file.remoteSize)
				wrongFiles.add(file);
		}

		if (wrongFiles.size() != 0) {
			StringBuffer msg = new StringBuffer();

			msg.append("Following file seems corrupted : \n");
			for (RemoteFile file : wrongFiles) {
				msg.append(file.fileName);
				msg.append(" [Remote Size, Downloaded Size] = [");
				msg.append(file.remoteSize);
				msg.append(',');
				msg.append(file.localSize);
				msg.append("]\n");
			}

			log.error("validateDownload - " + msg.toString());

			return false;
		}

		log.info("validateDownload - All files valid");
		return true;
	}

	/**
	 * Replaces any existing archive and writes the entries in allFileList order with the STORED
	 * method, naming each by its remote file name. Each local file is deleted once its entry is
	 * written.
	 */
	private void archive() throws Exception {

		Zip64File zip = null;
		
		try {

			long start = System.currentTimeMillis();
			sizeZipDone = 0;

			if (archiveFile.exists())
				archiveFile.delete();

			zip = new Zip64File(archiveFile);

			for (RemoteFile file : allFileList) {

				FileInputStream fis = new FileInputStream(file.localFile);
				appendtoZipFile(zip, file.fileName, fis, ZipOutputStream.STORED);
				file.localFile.delete();

			}

			// File.delete removes a directory only when it is empty, which is why this comes after
			// the per-file deletes.
			workingFolder.delete();

			notifyArchiveProgress(1.0);

			long end = System.currentTimeMillis();

			log.info("archive - Done in " + timeConverter(end - start));

		} catch (Exception e) {
			log.error("archive - ", e);
			throw e;
		} finally{
			// Closing in finally also runs on cancellation; the partial archive is then removed by
			// doCleanupAfterForceStop.
			if(zip != null)
				zip.close();
		}

	}

	/**
	 * Each extension filter first rejects default files, so "4.aat" is dropped even though .aat is
	 * an accepted audio extension.
	 */
	private boolean isAudioValid(String dirStr) {

		if(isDefaultFile(dirStr))
			return false;
		else if (dirStr.endsWith(".aat") || dirStr.endsWith(".wav"))
			return true;
		else
			return false;

	}

	private boolean isVideoValid(String dirStr) {

		if(isDefaultFile(dirStr))
			return false;
		else if (dirStr.endsWith(".vat") || dirStr.endsWith(".mj2") || dirStr.endsWith(".jpg") || dirStr.endsWith(".meta"))
			return true;
		else
			return false;

	}

	private boolean isMediaValid(String dirStr) {

		if(isDefaultFile(dirStr))
			return false;
		else if (dirStr.endsWith(".clip") || dirStr.endsWith(".clist"))
			return true;
		else
			return false;

	}
	
	/**
	 * Resolves the name against the working folder and accepts it only if the canonical result
	 * lies strictly below that folder: "12.wav" passes, while "../12.wav" and "." fail. An
	 * IOException counts as outside.
	 */
	private boolean isInsideWorkingFolder(String fileName) {

		try {
			String base = workingFolder.getCanonicalPath();
			String target = new File(workingFolder, fileName).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}

	}

	/**
	 * The text before the first dot is read as a numeric id: "3.clip" and "10000.clist" are
	 * default, and so are ids of 0 or below such as "0.wav", while "12.wav" is not. A name with no
	 * dot, a leading dot or a non-numeric prefix such as "a1.wav" is never default.
	 */
	public static boolean isDefaultFile(String dirStr) {

		int dotIndex = dirStr.indexOf('.');
		if (dotIndex > 0) {
			String id = dirStr.substring(0, dotIndex);
			try {
				int fileId = Integer.parseInt(id);
				return(fileId <= 5 || fileId == 10000);
			} catch (Exception e) { return false; }
		} else
			return false;
		
	}

	/**
	 * Checks the stop flag before each size request, so cancellation during sizing happens between
	 * files. Each file keeps its own size, and the returned value is their sum.
	 */
	private long calculateRemoteSizeOfList(List<RemoteFile> filesList, FTPClient ftpClient) throws Exception{


		long size = 0;

		for (RemoteFile file : filesList){
			testForceStop();
			file.remoteSize = ftpClient.size(file.fileName);
			size += file.remoteSize;
		}

		return size;
		
	}
	
	/**
	 * fileName is relative to directory, and localFile is fixed at construction from the current
	 * working folder, so the lists must be built after setDestinationDirectory.
	 */
	private class RemoteFile {

		public String fileName;
		public String directory;
		public File localFile;

		public long remoteSize = 0;
		public long localSize = 0;

		public RemoteFile(String fileName, String directory) {

			this.fileName = fileName;
			this.directory = directory;
			this.localFile = new File(workingFolder.getAbsolutePath() + "/" + fileName);

		}

		@Override
		public String toString(){

			StringBuffer buff = new StringBuffer();

			buff.append("[");
			buff.append(directory);
			buff.append('/');
			buff.append(fileName);
			buff.append(',');
			buff.append(remoteSize);
			buff.append("bytes]");

			return buff.toString();
		}

	}

	/**
	 * Downloads one list in sequence over its own FTP client. A failed file is recorded and the
	 * rest still run, while a failure to connect or change directory marks the whole list as
	 * failed.
	 */
	private class FileDownloadThread extends Thread {

		private List<RemoteFile> toDownload;
		private final List<RemoteFile> downloadErrors;
		private final FTPProgressMonitor progressMonitor;

		/**
		 * Read by downloadAllFiles only after join, which makes this thread's write visible there.
		 */
		private boolean stoppedByUser = false;

		/**
		 * Held in a field so that cancel(), called from stop() on another thread, can reach the
		 * active client.
		 */
		private FTPClient ftp = null;

		public FileDownloadThread(String name, List<RemoteFile> toDownload, FTPProgressMonitor progressMonitor, List<RemoteFile> downloadErrors) {
			super(name);
			this.toDownload = toDownload;
			this.downloadErrors = downloadErrors;
			this.progressMonitor = progressMonitor;
		}

		public boolean isStoppedByUser(){
			return stoppedByUser;
		}
		
		public void cancel(){

			if(ftp != null)
				ftp.cancelTransfer();
		}

		@Override
		public void run() {

			try {
				long start = System.currentTimeMillis();
	
				FileOutputStream fos = null;
	
				String dir = "";
				// Every file in a list shares one directory, so the first element's is used. An
				// empty list returns at once with no errors, so an empty directory does not fail
				// the backup.
				if (toDownload.size() > 0){
					dir = toDownload.get(0).directory;
				}else{
					log.info("FileDownloadThread.run - No Files to download");
					return;
				}
	
				try {
	
					ftp = card.getFTPClient(0);
					// Media files have an empty directory and are fetched from the login directory
					// without a chdir.
					if (dir.length() > 0)
						ftp.chdir(dir);
					ftp.setProgressMonitor(progressMonitor);
	
				} catch (Exception e) {
					synchronized(downloadErrors){
						downloadErrors.addAll(toDownload);
					}
					if(ftp != null)
						card.releaseFTPClient(ftp);
					return;
				}
	
				if (ftp != null) {
	
					for (RemoteFile file : toDownload) {
	
						// A stop ends the loop between files through the UserStoppedException
						// handler below.
						testForceStop();
						
						try {
	
							// Checked again here because each file name becomes a local path.
							if (!isInsideWorkingFolder(file.fileName))
								throw new IOException("Invalid file name: " + file.fileName);
							File destinationFile = new File(workingFolder.getAbsolutePath() + "/" + file.fileName);
							fos = new FileOutputStream(destinationFile);
							ftp.get(fos, file.fileName);
							Thread.yield();
	
						} catch (Exception e) {
							downloadErrors.add(file);
						} finally {
							try {
								if (fos != null)
									fos.close();
							} catch (Exception e) {
							}
						}
	
					}
	
				}
	
				long end = System.currentTimeMillis();
	
				log.info("FileDownloadThread.run - Downloaded in " + timeConverter(end - start));
			
			} catch (UserStoppedException e) {
				// This is the flag downloadAllFiles reads after join to report the run as
				// cancelled.
				stoppedByUser = true;
				return;
			} finally {
				if(ftp != null)
					card.releaseFTPClient(ftp);
			}

		}

	}

	/**** Zip64 manipulation ****/
	/**
	 * Exception that is thrown if the BackupManager was interrupted
	 */
	private class UserStoppedException extends Exception{
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Copies the stream into a new entry in 2 MiB chunks, adds each chunk to sizeZipDone and
	 * reports sizeZipDone/totalSize; for example, with totalSize 10 MiB and 3 MiB written across
	 * all entries, the ratio is 0.3. The stop check after each chunk throws UserStoppedException,
	 * which passes the logging handlers. The finally block closes both streams on every path.
	 */
	protected void appendtoZipFile(Zip64File zip, String sEntryName, InputStream inputStream, int iCompressionMethod) throws Exception {

		byte[] buffer = new byte[ZIP_BUFFER_SIZE];
		EntryOutputStream eos = null;
		long lTotal = 0;
		try {
			eos = zip.openEntryOutputStream(sEntryName, iCompressionMethod, null);
			int iRead = inputStream.read(buffer);
			while (iRead >= 0) {
				eos.write(buffer, 0, iRead);
				lTotal += iRead;
				sizeZipDone += iRead;
				
				notifyArchiveProgress(sizeZipDone / totalSize);
				testForceStop();
				
				iRead = inputStream.read(buffer);
			}

			inputStream.close();
			eos.close();

		} catch (ZipException e) {
			log.error("appendtoZipFile - " + e.getClass().getName() + ": " + e.getMessage(), e);
			throw e;
		} catch (FileNotFoundException e) {
			log.error("appendtoZipFile - " + e.getClass().getName() + ": " + e.getMessage(), e);
			throw e;
		} catch (IOException e) {
			log.error("appendtoZipFile - " + e.getClass().getName() + ": " + e.getMessage(), e);
			throw e;
		} finally {
			
			try{
				inputStream.close();
				if (eos != null)
					eos.close();
			}catch(Exception ex){}
		
		}
		
	}

	/****
	 * Event Listener
	 ****/
	public void addListener(BackupManagerListener l) {

		listenerList.add(BackupManagerListener.class, l);

	}

	private BackupManagerListener[] getListeners() {

		return listenerList.getListeners(BackupManagerListener.class);

	}

	private void notifyListRemoteFiles(boolean failed) {

		for (BackupManagerListener l : getListeners())
			l.listRemoteFile(failed);
	
	}

	private void notifyCalculateRemoteSize(boolean failed) {

		for (BackupManagerListener l : getListeners())
			l.calculateRemoteSize(failed);

	}

	private void notifyDownloadAllFiles(boolean failed) {

		for (BackupManagerListener l : getListeners())
			l.downloadAllFiles(failed);

	}

	private void notifyValidateDownload(boolean failed) {

		for (BackupManagerListener l : getListeners())
			l.validateDownload(failed);

	}

	private void notifyArchive(boolean failed) {

		for (BackupManagerListener l : getListeners())
			l.archive(failed);

	}

	private void notifyBackupDone(int status) {

		for (BackupManagerListener l : getListeners())
			l.backupDone(status);

	}

	/**
	 * Sends both the fraction of totalSize and the raw byte count, for example 5000000 of 20000000
	 * bytes gives 0.25 and 5000000.
	 */
	private void notifyDownloadProgress(double bytesDone) {

		for (BackupManagerListener l : getListeners()) {
			l.downloadProgress(bytesDone/ totalSize);
			l.downloadProgressSize((long)bytesDone);
		}
	}

	private void notifyArchiveProgress(double ratio) {

		for (BackupManagerListener l : getListeners())
			l.archiveProgress(ratio);

	}

	/**
	 * Return a formated time string with the format {minute}min,{second}.{msecond}s,
	 * {second}.{msecond}s or {msecond} ms
	 * @param timeInMillis time to be formated
	 * @return formated time string
	 */
	private String timeConverter(long timeInMillis) {

		// For example, 83456 ms gives "1min,23.456s", and 450 gives "450 ms".
		long milli = timeInMillis % 1000;
		long sec = (timeInMillis / 1000) % 60;
		long min = (timeInMillis / 1000 / 60) % 60;

		StringBuffer buffer = new StringBuffer();
		if (min != 0) {
			buffer.append(min);
			buffer.append("min,");
			buffer.append(sec);
			buffer.append('.');
			buffer.append(milli);
			buffer.append('s');
		} else if (sec != 0) {
			buffer.append(sec);
			buffer.append('.');
			buffer.append(milli);
			buffer.append('s');
		} else {
			buffer.append(milli);
			buffer.append(" ms");
		}

		return buffer.toString();
	
	}

}
