/*
 * Callbacks from the steps of ImportManager's import; a true boolean status marks a failed step.
 */
package com.briberia.apps.hmp.backup;

import java.util.EventListener;

public interface ImportManagerListener extends EventListener
{
	public void uploadProgress(double pc);
	public void uploadProgressSize(long bytes);
	public void validateArchiveSize(boolean status);
	public void archiveTooBig(long sizeOfArchive);
	public void deleteRemoteFiles(boolean status);
	public void uploadDone(boolean status);
	public void refreshDone(boolean status);
	/**
	 * Receives 0, 1 or 2 for ok, error or cancelled.
	 */
	public void importDone(int importStatus);
}
