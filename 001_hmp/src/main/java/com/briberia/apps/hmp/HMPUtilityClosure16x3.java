/*
 * Deletes the files whose boxes are ticked in a check list, or simply closes the dialog when the
 * pressed button reads Close. Labels of the ticked rows are copied on the calling thread. A
 * background thread then deletes each one by name through an FTP client and carries on past single
 * failures. It returns the client in a finally block and cleans corrupted lists only if some
 * delete succeeded. Finally it hides the dialog and sets the refresh-complete action on the object
 * from HMPUtility.access$34.
 */
package com.briberia.apps.hmp;

import com.enterprisedt.net.ftp.FTPClient;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;

class HMPUtilityClosure16x3 extends AbstractAction {

	private static final long serialVersionUID = 1L;

	final HMPUtilityClosure16 parent;

	private final DefaultListModel model;

	private final CheckBoxList checkList;

	private final JDialogAnimated pop;

	HMPUtilityClosure16x3(HMPUtilityClosure16 parent, String name,
			DefaultListModel model, CheckBoxList checkList,
			JDialogAnimated pop) {

		super(name);
		this.parent = parent;

		this.model = model;
		this.checkList = checkList;

		this.pop = pop;

	}

	public void actionPerformed(ActionEvent e) {

		// Labels are gathered before the thread starts, so ticks changed later do not alter what
		// gets deleted.
		final Vector<String> filesToDelete = new Vector<String>();
		String file = "";
		for(int i = 0; i < this.model.getSize(); i++) {
			if(checkList.isElementSelected(i)) {
				file = checkList.getElementLabel(i);
				filesToDelete.add(file);
			}
		}

		// The cast throws ClassCastException if the event came from anything other than a JButton.
		final JButton b = (JButton) e.getSource();

		Thread deleteThread = new Thread(new Runnable() {

			public synchronized void run() {

				b.setIcon(HMPUtility.access$33());
				b.setText("Deleting...");

				FTPClient  ftp = null;

				boolean clear = false;
				try {

					// The client is taken inside the try so the finally block hands it back
					// whatever happens during the deletes.
					ftp = HMPUtility.access$3(parent.utility).getFTPClient(1);

					Iterator<String> it = filesToDelete.iterator();

					String item = "";
					while(it.hasNext()) {

						try {

							item = it.next();
							ftp.delete(item);
							HMPUtility.access$0().info("deleted file: " + item);
							clear = true;

						} catch(Exception ex) {

							System.out.println("failed to delete file " + item + ", its ok... continuing.");
							ex.printStackTrace();

						}
					}

				} catch (Exception e) {

					e.printStackTrace();

				} finally {

					HMPUtility.access$3(parent.utility).releaseFTPClient(ftp);
				}

				// clear is true only if at least one delete went through, so the lists are not
				// cleaned when nothing changed on the server.
				if(clear)
					HMPUtility.access$1(parent.utility).cleanCorruptedLists();

				pop.setVisible(false);

				HMPUtility.access$34(parent.utility).setAction(parent.utility.refreshCompleteAction);

			}

		});


		// With the Close label nothing is deleted, yet the same clean-up and action swap run here
		// on the calling thread.
		if(b.getText().equals("Close")) {

			pop.setVisible(false);

			HMPUtility.access$1(parent.utility).cleanCorruptedLists();
			HMPUtility.access$34(parent.utility).setAction(parent.utility.refreshCompleteAction);

		} else {

			deleteThread.start();

		}



	}
}
