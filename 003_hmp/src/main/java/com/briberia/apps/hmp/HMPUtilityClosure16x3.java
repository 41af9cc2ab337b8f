/*
 * Button action for the file-delete dialog. On a click it gathers the labels of the checked rows
 * of the checkbox list into a Vector. It then either closes the dialog or starts a DeleteFilesTask
 * on a new thread. Its action field leads back to the HMPUtility instance used for manager
 * lookups.
 */
package com.briberia.apps.hmp;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;

class HMPUtilityClosure16x3 extends AbstractAction {

	final HMPUtilityClosure16 action;
	private static final long serialVersionUID = 1L;
	
	private final DefaultListModel model;
	private final CheckBoxList checkList;
	private final JDialogAnimated pop;

	HMPUtilityClosure16x3(HMPUtilityClosure16 action, String name, 
			DefaultListModel se1,	CheckBoxList cb, JDialogAnimated pop) {
		super(name);
		this.action = action;
		this.model = se1;
		this.checkList = cb;
		this.pop = pop;
	}

	public void actionPerformed(ActionEvent evt2) {

		Vector<String> filesToDelete = new Vector<String>();

		int itemsInList = model.getSize();

		String file = "";

		// Loops over the model's size, so the model and the checkbox list must hold the same rows.
		for (int ii = 0; ii < itemsInList; ii++) {
			if (checkList.isElementSelected(ii)) {

				file = (String) checkList.getElementLabel(ii);
				filesToDelete.add(file);

			}
		}

		final JButton b = (JButton) evt2.getSource();
		final Thread deleteThread = new Thread(new DeleteFilesTask(this, b, filesToDelete, pop));

		// A button labelled Close skips deletion and refreshes at once, and any other label starts
		// the background delete.
		if (b.getText().equals("Close"))
		{
			pop.setVisible(false);
			HMPUtility.getFileManager(action.utility).cleanCorruptedLists();
			HMPUtility.getActionHolder(action.utility)
				.setAction(action.utility.refreshCompleteAction);
		}
		else
			deleteThread.start();

	}

}
