/*
 * Bridges the backup and import managers to Swing views. It creates one BackupManager and one
 * ImportManager, registers itself as listener on both, and re-fires each callback as a
 * PropertyChangeEvent under the PROP_ names below. Progress callbacks are moved onto the event
 * dispatch thread before firing. Step-done callbacks fire on whatever thread the manager calls
 * from, which for imports is ImportManager's worker thread. Export needs setOutputArchive before
 * startBackup; import needs selectImportArchive before startImport.
 */
package com.briberia.apps.hmp.backup;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

public class BackupModel implements BackupManagerListener, ImportManagerListener
{
	public static final String PROP_EXPORT_DOWNLOAD_PROGRESS = "downloadProgress";
	public static final String PROP_EXPORT_DOWNLOAD_PROGRESS_SIZE = "downloadProgressSize";
	public static final String PROP_EXPORT_ARCHIVE_PROGRESS = "archiveProgress";
	public static final String PROP_EXPORT_LIST_REMOTE_FILES_DONE = "exportListRemoteFilesDone";
	public static final String PROP_EXPORT_CALCULATE_SIZE_DONE = "exportCalculateSizeDone";
	public static final String PROP_EXPORT_DOWNLOAD_DONE = "exportDownloadDone";
	public static final String PROP_EXPORT_VALIDATE_SIZE_DONE = "exportValidateSizeDone";
	public static final String PROP_EXPORT_ARCHIVE_DONE = "exportArchiveDone";
	public static final String PROP_EXPORT_BACKUP_DONE = "exportBackupDone";

	public static final String PROP_IMPORT_UPLOAD_PROGRESS = "importUploadProgress";
	public static final String PROP_IMPORT_UPLOAD_PROGRESS_SIZE = "importUploadProgressSize";
	public static final String PROP_IMPORT_VALIDATE_DONE = "importValidateDone";
	public static final String PROP_IMPORT_DELETE_DONE = "importDeleteDone";
	public static final String PROP_IMPORT_UPLOAD_DONE = "importUploadDone";
	public static final String PROP_IMPORT_ARCHIVE_TOO_BIG = "importArchiveTooBig";
	public static final String PROP_IMPORT_REFRESH_DONE = "importRefreshDone";
	public static final String PROP_IMPORT_DONE = "importDone";

	private BackupManager backupManager;
	private ImportManager importManager;
	private File outputArchive;

	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	/**
	 * Last value fired for each progress property. PropertyChangeSupport compares old and new
	 * values, so repeating an equal value fires no event.
	 */
	private double downloadProgress = 0;
	private long downloadProgressSize = 0;
	private double archiveProgress = 0;
	private double uploadProgress = 0;

	public BackupModel()
	{
		backupManager = new BackupManager();
		importManager = new ImportManager();

		backupManager.addListener(this);
		importManager.addListener(this);
	}

	/**
	 * The chosen file is also handed to BackupManager as its destination directory; startBackup
	 * does not start the backup until this has been set to non-null.
	 */
	public void setOutputArchive(File archive)
	{
		outputArchive = archive;
		backupManager.setDestinationDirectory(outputArchive);
	}

	public File getOutputArchive()
	{
		return outputArchive;
	}

	public void selectImportArchive(File archiveToImport)
	{
		importManager.setFileToImport(archiveToImport);
	}

	public void startImport()
	{
		importManager.start();;
	}

	public void stopImport()
	{
		importManager.stop();;
	}

	public void startBackup()
	{
		// Progress is reset even when no output archive is set, so views clear their bars. If a
		// bar already reads 0.0, the two Double values are equal and no event fires.
		setDownloadProgress(0.0);
		setArchiveProgress(0.0);
		
		if ( outputArchive != null )
			backupManager.start();
	}

	public void stopBackup()
	{
		backupManager.stop();
	}

	private void setDownloadProgress(double pc)
	{
		final double oldDownloadProgress = downloadProgress;
		downloadProgress = pc;
		
		pcs.firePropertyChange(PROP_EXPORT_DOWNLOAD_PROGRESS, Double.valueOf(oldDownloadProgress), downloadProgress);		
	}

	private void setDownloadProgressSize(long bytes)
	{
		// The old size is boxed as a Double and the new one as a Long, which never compare equal,
		// so an event fires on every call, even for an unchanged size.
		final double oldSize = downloadProgressSize;
		downloadProgressSize = bytes;
		
		pcs.firePropertyChange(PROP_EXPORT_DOWNLOAD_PROGRESS_SIZE, Double.valueOf(oldSize), bytes);		
	}

	private void setUploadProgress(double pc)
	{
		final double oldUploadProgress = uploadProgress;
		uploadProgress = pc;
		
		pcs.firePropertyChange(PROP_IMPORT_UPLOAD_PROGRESS, Double.valueOf(oldUploadProgress), uploadProgress);		
	}

	private void setUploadProgressSize(long bytes)
	{
		// No upload size is kept; the null old value makes PropertyChangeSupport fire on every
		// call.
		pcs.firePropertyChange(PROP_IMPORT_UPLOAD_PROGRESS_SIZE, null, bytes);		
	}

	private void setArchiveProgress(double pc)
	{
		final double oldArchiveProgress = archiveProgress;
		archiveProgress = pc;
		
		pcs.firePropertyChange(PROP_EXPORT_ARCHIVE_PROGRESS, Double.valueOf(oldArchiveProgress), archiveProgress);		
	}

	@Override
	public void downloadProgress(final double pc)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				setDownloadProgress(pc);
			}
		};

		// Runs inline when already on the event dispatch thread and otherwise queues it, so
		// listeners get these progress events on that thread and in call order.
		if ( EventQueue.isDispatchThread() )
			runnable.run();
		else
			EventQueue.invokeLater(runnable);
	}

	@Override
	public void downloadProgressSize(final long bytes)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				setDownloadProgressSize(bytes);
			}
		};

		if ( EventQueue.isDispatchThread() )
			runnable.run();
		else
			EventQueue.invokeLater(runnable);
	}

	/**
	 * ImportManager's progress thread calls this about every 100 ms with bytes sent divided by
	 * sizeToTransfer; for example, 50,000 of 200,000 bytes gives 0.25.
	 */
	@Override
	public void uploadProgress(final double pc)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				setUploadProgress(pc);
			}
		};

		if ( EventQueue.isDispatchThread() )
			runnable.run();
		else
			EventQueue.invokeLater(runnable);
	}

	@Override
	public void uploadProgressSize(final long bytes)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				setUploadProgressSize(bytes);
			}
		};

		if ( EventQueue.isDispatchThread() )
			runnable.run();
		else
			EventQueue.invokeLater(runnable);
	}

	@Override
	public void archiveProgress(final double pc)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				setArchiveProgress(pc);
			}
		};

		if ( EventQueue.isDispatchThread() )
			runnable.run();
		else
			EventQueue.invokeLater(runnable);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		pcs.removePropertyChangeListener(listener);
	}

	/////////////////////////////////////////////////////
	// BackupManagerListener
	/////////////////////////////////////////////////////
	@Override
	public void listRemoteFile(boolean status)
	{
		// Step results are fired with a null old value, so every call produces an event, even one
		// repeating the last status. Unlike progress, they are not moved to the event dispatch
		// thread.
		pcs.firePropertyChange(PROP_EXPORT_LIST_REMOTE_FILES_DONE, null, status);
	}

	@Override
	public void calculateRemoteSize(boolean status)
	{
		pcs.firePropertyChange(PROP_EXPORT_CALCULATE_SIZE_DONE, null, status);
	}

	@Override
	public void downloadAllFiles(boolean status)
	{
		pcs.firePropertyChange(PROP_EXPORT_DOWNLOAD_DONE, null, status);
	}

	@Override
	public void validateDownload(boolean status)
	{
		pcs.firePropertyChange(PROP_EXPORT_VALIDATE_SIZE_DONE, null, status);
	}

	@Override
	public void archive(boolean status)
	{
		pcs.firePropertyChange(PROP_EXPORT_ARCHIVE_DONE, null, status);
	}

	@Override
	public void backupDone(int statusCode)
	{
		pcs.firePropertyChange(PROP_EXPORT_BACKUP_DONE, null, statusCode);
	}

	/////////////////////////////////////////////////////
	// ImportManagerListener
	/////////////////////////////////////////////////////
	@Override
	public void validateArchiveSize(boolean status)
	{
		// ImportManager passes false when the archive was read and fits, and true when reading
		// failed or the user declined to continue.
		pcs.firePropertyChange(PROP_IMPORT_VALIDATE_DONE, null, status);
	}

	@Override
	public void archiveTooBig(long bytesToTransfer)
	{
		// Sent when the summed entry sizes exceed the card's disk size. ImportManager then ends
		// the import with STATUS_ERROR and does not call validateArchiveSize.
		pcs.firePropertyChange(PROP_IMPORT_ARCHIVE_TOO_BIG, null, bytesToTransfer);
	}

	@Override
	public void deleteRemoteFiles(boolean status)
	{
		pcs.firePropertyChange(PROP_IMPORT_DELETE_DONE, null, status);
	}

	@Override
	public void uploadDone(boolean status)
	{
		pcs.firePropertyChange(PROP_IMPORT_UPLOAD_DONE, null, status);
	}

	@Override
	public void refreshDone(boolean status)
	{
		pcs.firePropertyChange(PROP_IMPORT_REFRESH_DONE, null, status);
	}

	@Override
	public void importDone(int status)
	{
		// Status is ImportManager's STATUS_OK (0), STATUS_ERROR (1) or STATUS_CANCELLED (2);
		// cancelled is reported before the card cleanup and refresh run.
		pcs.firePropertyChange(PROP_IMPORT_DONE, null, status);
	}
}
