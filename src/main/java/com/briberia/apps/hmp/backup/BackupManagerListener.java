/*
 * Callbacks from BackupManager: one per phase with an error flag, a final state code, and download
 * and archive progress as ratios or byte counts.
 */
package com.briberia.apps.hmp.backup;

import java.util.EventListener;

public interface BackupManagerListener extends EventListener {
	public void listRemoteFile(boolean error);
	public void calculateRemoteSize(boolean error);
	public void downloadAllFiles(boolean error);
	public void validateDownload(boolean error);
	public void archive(boolean error);
	public void backupDone(int state);
	public void downloadProgress(double progress);
	public void downloadProgressSize(long unscaledValue);
	public void archiveProgress(double value);
}
