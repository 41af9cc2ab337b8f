package com.briberia.apps.hmp.backup;

import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.tools.MyFTPProgressMonitor;
import com.briberia.apps.hmp.work.validation.ArchiveValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

/**
 * Replaces the card's media with an archive's content. It validates, deletes non-default files,
 * uploads by extension into the root, audio and video directories, then refreshes DataManager.
 */
public class ImportManager
{
	public final static int STATUS_OK = 0;
	public final static int STATUS_ERROR = 1;
	public final static int STATUS_CANCELLED = 2;

	private static final Logger log = Logger
			.getLogger(ImportManager.class);

	private Zip64File zipFile = null;
	private File archiveFile = null;

	private List<String> audioFiles = new ArrayList<String>();
	private List<String> videoFiles = new ArrayList<String>();
	private List<String> mediaFiles = new ArrayList<String>();
	
	private List<Integer> invalidVideoIds = new ArrayList<Integer>();
	private Map<Integer, Properties> overwrittenVat = new HashMap<Integer, Properties>();
	
	private int unknownFilesInArchive = 0;

	// Progress thread
	private MyFTPProgressMonitor progressMonitor = new MyFTPProgressMonitor();

	private Thread progressThread;

	private DataManager dataMgr;

	// Data
	private long sizeToTransfer = 0;

	private FTPClient ftp = null;
	private EventListenerList listenerList = new EventListenerList();

	private volatile boolean forceStop = false;
	private volatile boolean isInRefresh = false;
	private volatile boolean isDeleting = false;

	public ImportManager()
	{
		dataMgr = DataManager.getInstance();
	}

	/**
	 * Force the import process to stop.
	 */
	public void stop()
	{
		// isInRefresh is true when the process is finished and doing the refresh
		// of the DataManager. Stopping is ignored then, and while deleting, to
		// prevent breaking the import process
		if ( !isInRefresh && !isDeleting )
		{
			forceStop = true;

			// ftp holds whichever client the current step borrowed, so this aborts a delete
			// listing or an upload in progress.
			if ( ftp != null )
				ftp.cancelTransfer();
		}
	}

	/**
	 * Runs after a cancel during delete or upload. It clears the partial import from the card,
	 * ignoring delete failures, then refreshes the model.
	 */
	private void postUserCancelCleanup()
	{
		try
		{
			deleteRemoteFiles();
		}
		catch ( Exception e )
		{
			// If exception, ignore. Whatever is on the card will persist...
		}

		refreshCard();

		// Need to update disk usage on card
		getCard().commandGetDiskUsage();
	}

	/**
	 * Import the selected archive file on the Card.
	 */
	public void start()
	{
		forceStop = false;
		isInRefresh = false;
		isDeleting = false;

		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// These are passed to notify methods, where true means failure. So ok is false and
				// error is true.
				boolean ok = false;
				boolean error = true;

				cleanup();

				try
				{

				//////////////////////////////////////////////
				// Step 1 : Build file list
				//////////////////////////////////////////////
				try
				{
					buildFileList();

					// Validate enough space on card
					long diskSize = getCard().getDiskSize();
					// Every archive entry counts here, including unknown types that are never
					// uploaded.
					if ( sizeToTransfer > diskSize )
					{
						// Archive is too big for the card
						notifyArchiveTooBig(sizeToTransfer);
						notifyImportDone(ImportManager.STATUS_ERROR);

						return;
					}

					notifyValidateArchive(ok);
				}
				catch ( Exception e )
				{
					notifyValidateArchive(error);
					notifyImportDone(ImportManager.STATUS_ERROR);

					return;
				}

				//////////////////////////////////////////////
				// Step 2 : Delete remote files
				//////////////////////////////////////////////
				try
				{
					// While this is true, stop() ignores requests.
					isDeleting = true;

					deleteRemoteFiles();
					
					isDeleting = false;

					notifyDeleteRemoteFiles(ok);
				}
				catch ( Exception e )
				{
					notifyDeleteRemoteFiles(error);

					if ( forceStop )
					{
						notifyImportDone(ImportManager.STATUS_CANCELLED);
						postUserCancelCleanup();
					}
					else
						notifyImportDone(ImportManager.STATUS_ERROR);

					return;
				}

				//////////////////////////////////////////////
				// Step 3 : Import the files
				//////////////////////////////////////////////
				try
				{
					transferFiles();
					notifyUploadDone(ok);
				}
				catch ( Exception e )
				{
					notifyUploadDone(error);

					if ( forceStop )
					{
						notifyImportDone(ImportManager.STATUS_CANCELLED);
						postUserCancelCleanup();
					}
					else
						notifyImportDone(ImportManager.STATUS_ERROR);

					return;
				}

				//////////////////////////////////////////////
				// Step 4 : Refresh the DataManager
				//////////////////////////////////////////////
				isInRefresh = true; // Makes sure not to interrupt the process...
				// From here on stop() is ignored, so the model always ends up refreshed.
				refreshCard();

				// To avoid user cancelling the import just as it is to finish,
				// refreshCard will always take place no matter what, this is
				// what marks it as done on the interface (important for
				// robustness)
				notifyRefreshDone(ok);

				// Need to update disk usage on card
				getCard().commandGetDiskUsage();
				
				//////////////////////////////////////////////
				// Step 5 : Import Done
				//////////////////////////////////////////////
				notifyImportDone(ImportManager.STATUS_OK);
				}
				finally
				{
					// Runs on every exit, including early returns, because the archive stays open
					// for putFiles.
					closeArchive();
				}
			}
		});

		t.start();
	}

	/**
	 * Set which archive file to import
	 * 
	 * @param archiveFile
	 */
	public void setFileToImport(File archiveFile)
	{
		this.archiveFile = archiveFile;
	}

	/**
	 * Resets all members before starting the import
	 */
	private void cleanup()
	{
		if ( progressThread != null )
			progressThread.interrupt();

		progressMonitor.reset();

		audioFiles.clear();
		videoFiles.clear();
		mediaFiles.clear();
		invalidVideoIds.clear();
		overwrittenVat.clear();
		unknownFilesInArchive = 0;
		sizeToTransfer = 0;
	}

	/**
	 * Closes the archive file opened for the import, if any
	 */
	private void closeArchive()
	{
		if ( zipFile != null )
		{
			try { zipFile.close(); } catch ( Exception e ) { log.error("closeArchive - ", e); }
			zipFile = null;
		}
	}

	/**
	 * This function will build the file list cache
	 * @throws Exception
	 */
	private void buildFileList()
			throws Exception
	{
		try
		{
			zipFile = new Zip64File(archiveFile);
		}
		catch ( Exception e )
		{
			log.error("buildFileList - ", e);
			throw e;
		}

		try
		{
			List<FileEntry> files = zipFile.getListFileEntries();
			log.info("buildFileList - " + files.size() + " file in archive");

			for ( FileEntry entry : files )
			{
				String filename = entry.getName();

				// Checked in the order media, audio, video. Extension alone decides the upload
				// directory.
				if ( isMediaFile(filename) )
					mediaFiles.add(filename);
				else if ( isAudioFile(filename) )
					audioFiles.add(filename);
				else if ( isVideoFile(filename) )
				{
					// Check for unsupported JPEG2000 Codeblock size
					if ( filename.endsWith(".mj2") )
					{
						if ( !ArchiveValidator
								.validateCodeblockFromStream(zipFile.openEntryInputStream(filename)) )
						{
							// The id is the name before the first dot, for example "123.mj2" gives
							// 123. A non-numeric name throws and fails step 1.
							Integer videoId = Integer.parseInt(filename.substring(0, filename.indexOf('.')));
							invalidVideoIds.add(videoId);
						}
					}

					videoFiles.add(filename);
				}
				else
				{
					log.warn("buildFileList - Unknown file type : " + filename);
					unknownFilesInArchive++;
				}

				sizeToTransfer += entry.getSize();
			}

			// If any invalid essence was found, warn the user
			if ( invalidVideoIds.size() > 0 )
			{
				StringBuilder sb = new StringBuilder();
				
				if ( invalidVideoIds.size() == 1 )
				{
					sb.append("This video essence has unsupported JPEG2000 codeblock size.\n");
					sb.append("It needs to be reingested from the original source\n");
					sb.append("and will be identified as invalid under the video tab.\n\n");
				}
				else
				{
					sb.append("The following video essences have unsupported JPEG2000 codeblock size.\n");
					sb.append("They need to be reingested from the original source\n");
					sb.append("and will be identified as invalid under the video tab.\n\n");
				}
				
				sb.append("Do you want to continue the import process?\n");
				
				for ( Integer videoId : invalidVideoIds )
				{
					// Need to change flag
					InputStream is = null;

					try
					{
						String vatFilename = videoId + ".vat";
						is = zipFile.openEntryInputStream(vatFilename);
						Properties prop = new Properties();
						prop.load(is);

						// Sets the bit with value 4 and keeps the others. A missing flag gives
						// "4", and 1 becomes "5".
						int validityFlag = Integer.parseInt(prop.getProperty("VALIDITY", "0"));
						validityFlag |= 4;
						prop.setProperty("VALIDITY", Integer.toString(validityFlag));

						// putFiles uploads these properties in place of the archive's .vat entry
						// for this id.
						overwrittenVat.put(videoId, prop);
						
						sb.append('\n');
						sb.append('[');
						sb.append(videoId);
						sb.append("] ");
						sb.append(prop.getProperty("DESCRIPTION"));
						
					}
					catch ( Exception e )
					{
						// This id gets no override and no line in the dialog. The import
						// continues.
						log.error("Exception writing properties for video id " + videoId, e);
					}
					finally
					{
						if ( is != null )
						{
							try { is.close();	} catch ( Exception e ) {}
						}
					}
				}
				
				// Shown modally from the import thread. Only an explicit No cancels. Closing the
				// dialog returns CLOSED_OPTION and the import continues.
				int confirm = JOptionPane.showConfirmDialog(HMPUtility.getInstance(), 
						sb.toString(), 
						"Warning", 
						JOptionPane.YES_NO_OPTION, 
						JOptionPane.WARNING_MESSAGE);
				
				// If NO is selected, cancel import
				if ( confirm == JOptionPane.NO_OPTION )
					throw new Exception("Cancelled by user");
			}
			
			int totalMediaItems = mediaFiles.size() + audioFiles.size() + videoFiles.size();
			log.info("buildFileList - Need to transfer " + totalMediaItems + " files totalizing "
					+ sizeToTransfer + " bytes");
			
			if ( unknownFilesInArchive != 0 )
				log.error("builtFileList - Found " + unknownFilesInArchive + " invalid file in archive");
			
		}
		catch ( Exception e )
		{
			log.error("buildFileList - ", e);
			throw e;
		}
	}

	/**
	 * This method will create the list of files to delete and do so.
	 * 
	 * @throws Exception
	 */
	private void deleteRemoteFiles()
			throws Exception
	{
		long t1 = System.currentTimeMillis();

		try
		{
			// Root and audio are listed before moving, so all chdirs are relative to the client's
			// starting directory. Deletion then runs video, audio, root.
			ftp = getCard().getFTPClient(1);

			// List Root Directory
			String[] rootFiles = ftp.dir();

			// List Audio Directory
			ftp.chdir("audio");
			String[] audioFiles = ftp.dir();

			// Clear Video Directory
			ftp.chdir("../video");
			deleteFiles(ftp.dir(), ftp);

			// Clear Audio Directory
			ftp.chdir("../audio");
			deleteFiles(audioFiles, ftp);

			// Clear Root Directory
			ftp.cdup();
			deleteFiles(rootFiles, ftp);
		}
		catch ( Exception e )
		{
			log.error("deleteRemoteFiles - ", e);
			throw e;
		}
		finally
		{
			if ( ftp != null )
				getCard().releaseFTPClient(ftp);
		}

		long t2 = System.currentTimeMillis();

		log.info("deleteRemoteFiles - Done in " + timeConverter(t2 - t1));
	}

	/**
	 * This method will actually transfer all the files over.
	 */
	private void transferFiles()
			throws Exception
	{
		long t1 = System.currentTimeMillis();

		try
		{
			// Start progress thread
			progressThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						while ( true )
						{
							double read = progressMonitor.getBytesTransfered();
							notifyImportProgress(read);

							Thread.sleep(100);
						}
					}
					catch ( InterruptedException e )
					{
						// Ending thread gracefully
					}
				}
			}, "Download Progress Monitor Thread");

			progressThread.start();

			// Stored in the field so stop() can cancel this transfer.
			ftp = getCard().getFTPClient(1);

			// Track the transfer with our progress monitor
			ftp.setProgressMonitor(progressMonitor);

			// Put all media files
			putFiles(mediaFiles, ftp);

			// Put all audio files
			ftp.chdir("audio");
			putFiles(audioFiles, ftp);

			// Put all video files
			ftp.chdir("../video");
			putFiles(videoFiles, ftp);

			// Make sure that progress is 100% for UI
			notifyImportProgress(sizeToTransfer);
		}
		catch ( Exception e )
		{
			log.error("transferFiles - Error transfering files ", e);
			throw e;
		}
		finally
		{
			if ( progressThread != null )
				progressThread.interrupt();

			getCard().releaseFTPClient(ftp);
		}

		long t2 = System.currentTimeMillis();

		log.info("transferFiles - Done in " + timeConverter(t2 - t1));
	}

	/**
	 * This will refresh the DataManager after the import processs
	 */
	private void refreshCard()
	{
		DataManager.getInstance().doFullRefresh();
	}

	/**
	 * Delete the audio, video and media files in the list, except the files
	 * installed by default on the HMP.
	 * 
	 * @param files
	 *            list of files on the FTP Server (Card)
	 * @throws IOException
	 * @throws FTPException
	 */
	private void deleteFiles(String[] files, FTPClient client)
			throws FTPException, IOException
	{
		for ( String filename : files )
		{
			// "10000.clip" and "notes.txt" are kept, while "12.wav" is deleted.
			if ( validateFileToDelete(filename) )
				client.delete(filename);
		}
	}

	private boolean validateFileToDelete(String filename)
	{
		// Accept audio, media and video files that are not default files
		return (isAudioFile(filename) || isMediaFile(filename) || isVideoFile(filename))
				&& !BackupManager.isDefaultFile(filename);
	}

	/**
	 * Put all files in a list on the Card (Using FTP)
	 * 
	 * @param files
	 *            list of filenames
	 * @throws FTPException
	 * @throws IOException
	 */
	private void putFiles(List<String> files, FTPClient client)
			throws FTPException, IOException
	{
		// Loop on files
		for ( String filename : files )
		{
			// Send to FTP server
			InputStream is = null;
			
			// A replaced .vat is serialized again from its Properties, with a date comment line.
			// If the id cannot be parsed, the archive entry is used unchanged.
			if ( filename.endsWith(".vat") )
			{
				try
				{
					// Was this file reloaded into memory?
					int videoId = Integer.parseInt(filename.substring(0, filename.indexOf('.')));
					Properties prop = overwrittenVat.get(videoId);
					
					if ( prop != null )
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						prop.store(baos, new Date().toString());
						is = new ByteArrayInputStream(baos.toByteArray());
					}
				}
				catch ( Exception e )
				{
					log.error("putFiles - ", e);
				}
			}

			if ( is == null )
				is = zipFile.openEntryInputStream(filename);

			// The entry name becomes the remote name in the current directory.
			client.put(is, filename);

			// Close the inputstream
			is.close();
		}
	}

	private boolean isAudioFile(String filename)
	{
		return (filename.endsWith(".aat") || filename.endsWith(".wav"));
	}

	private boolean isVideoFile(String filename)
	{
		return (filename.endsWith(".mj2") || filename.endsWith(".jpg")
				|| filename.endsWith(".vat") || filename.endsWith(".meta"));
	}

	private boolean isMediaFile(String filename)
	{
		return (filename.endsWith(".clip") || filename.endsWith(".clist"));
	}

	private String timeConverter(long millis)
	{
		long milliseconds = millis % 1000;
		long second = (millis / 1000) % 60;
		long minute = (millis / 1000 / 60) % 60;

		// TODO : Plus loin qu'une heure

		StringBuilder res = new StringBuilder();

		if ( minute != 0 )
		{
			res.append(minute);
			res.append("min,");
			res.append(second);
			res.append('.');
			res.append(milliseconds);
			res.append('s');
		}
		else if ( second != 0 )
		{
			res.append(second);
			res.append('.');
			res.append(milliseconds);
			res.append('s');
		}
		else
		{
			res.append(milliseconds);
			res.append(" ms");
		}

		return res.toString();
	}

	////////////////////////////////////////////////////
	//
	// Notification section
	//
	////////////////////////////////////////////////////

	/**
	 * Propagate the progress of the import, as a fraction of the total size
	 * to transfer and as the number of bytes transferred.
	 * 
	 * @param progress
	 */
	private void notifyImportProgress(double progress)
	{
		for ( ImportManagerListener l : getListeners() )
		{
			// Fraction of the archive size, for example 50 MB sent of 200 MB reports 0.25.
			l.uploadProgress(progress / sizeToTransfer);
			l.uploadProgressSize((long) progress);
		}
	}

	private void notifyRefreshDone(boolean status)
	{
		for ( ImportManagerListener l : getListeners() )
			l.refreshDone(status);
	}

	private void notifyImportDone(int statusCode)
	{
		for ( ImportManagerListener l : getListeners() )
			l.importDone(statusCode);
	}

	////////////////////////////////////////////////////
	//
	// Listener section
	//
	////////////////////////////////////////////////////

	public void addListener(ImportManagerListener l)
	{
		listenerList.add(ImportManagerListener.class, l);
	}

	private ImportManagerListener[] getListeners()
	{
		return listenerList.getListeners(ImportManagerListener.class);
	}

	private void notifyValidateArchive(boolean status)
	{
		for ( ImportManagerListener l : getListeners() )
			l.validateArchiveSize(status);
	}

	private void notifyArchiveTooBig(long archiveSize)
	{
		for ( ImportManagerListener l : getListeners() )
			l.archiveTooBig(archiveSize);
	}

	private void notifyDeleteRemoteFiles(boolean status)
	{
		for ( ImportManagerListener l : getListeners() )
			l.deleteRemoteFiles(status);
	}

	private void notifyUploadDone(boolean status)
	{
		for ( ImportManagerListener l : getListeners() )
			l.uploadDone(status);
	}

	/**
	 * @return the Card model attached to the current connection. If no
	 *         connection, better have a check in exception handling down the
	 *         chain...
	 */
	private Card getCard()
	{
		return ConnectionManager.getInstance().getCard();
	}
}
