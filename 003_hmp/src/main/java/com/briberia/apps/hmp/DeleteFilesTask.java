/*
 * Deletes a list of remote files over FTP on its own thread, started by HMPUtilityClosure16x3. It
 * shows a throbber on the pressed button and borrows an FTP client from the device manager. It
 * deletes each name separately and hands the client back in finally. If any delete worked it
 * cleans corrupted lists, then it hides the dialog and sets the refresh-complete action.
 */
package com.briberia.apps.hmp;

import com.enterprisedt.net.ftp.FTPClient;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;

class DeleteFilesTask implements Runnable {

	final HMPUtilityClosure16x3 confirm;
	private final JButton button;
	private final Vector filesToDelete;
	private final JDialogAnimated pop;

	DeleteFilesTask(HMPUtilityClosure16x3 _confirm, JButton b, Vector filesToDelete, JDialogAnimated pop) {
		this.confirm = _confirm;
		this.button = b;
		this.filesToDelete = filesToDelete;
		this.pop = pop;
	}

	public synchronized void run() {

		button.setIcon(HMPUtility.getThrobberIcon());
		button.setText("Deleting...");

		Iterator<String> it = null;
		FTPClient ftp = null;
		boolean clear = false;
		String item = "";
		try {

			ftp = HMPUtility.getDeviceManager(confirm.action.utility).getFTPClient(1);

			it = filesToDelete.iterator();
			while (it.hasNext()) {
				
				try {

				item = it.next();
				ftp.delete(item);
				HMPUtility.getLogger().info("deleted file: " + item);
				// Set only after a successful delete, so a run where every delete fails skips
				// cleanCorruptedLists.
				clear = true;
				} catch (Exception ee) {
					System.out.println("failed to delete file " + item + ", its ok... continuing.");
					ee.printStackTrace();
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {
			HMPUtility.getDeviceManager(confirm.action.utility).releaseFTPClient(ftp);
		}

		if (clear)
		{
			HMPUtility.getFileManager(confirm.action.utility).cleanCorruptedLists();
			
		}
		
			pop.setVisible(false);
			HMPUtility.getActionHolder(confirm.action.utility)
			.setAction(confirm.action.utility.refreshCompleteAction);
		
		

	}

}
