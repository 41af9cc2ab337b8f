/*
 * Ticks every checkbox in a CheckBoxList when the action fires, walking the indices of the shared
 * list model and then repainting so the ticked boxes show at once.
 */
package com.briberia.apps.hmp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;

class HMPUtilityClosure16x2 extends AbstractAction {

	private static final long serialVersionUID = 1L;

	final HMPUtilityClosure16 parent;

	private final DefaultListModel model;

	private final CheckBoxList checkList;


	HMPUtilityClosure16x2(HMPUtilityClosure16 parent, String name,
			DefaultListModel model, CheckBoxList checkList) {

		super(name);
		this.parent = parent;

		this.model = model;
		this.checkList = checkList;

	}


	public void actionPerformed(ActionEvent e) {

		// The loop bound comes from the model's size, so the model and the check list must hold
		// the same rows; an empty model ticks nothing but still repaints.
		for(int i = 0; i < model.getSize(); i++)
			checkList.setElementSelected(i, true);
		checkList.repaint();

	}
}
