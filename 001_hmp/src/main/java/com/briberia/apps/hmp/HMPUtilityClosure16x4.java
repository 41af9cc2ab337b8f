/*
 * Keeps a button's label in step with a check list. On any property change it scans the model's
 * JCheckBox rows and shows Delete Selected if one is ticked, and Close otherwise.
 */
package com.briberia.apps.hmp;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;

class HMPUtilityClosure16x4 implements PropertyChangeListener {

	final HMPUtilityClosure16 parent;

	private final DefaultListModel model;

	private final JButton deleteAll;

	HMPUtilityClosure16x4(HMPUtilityClosure16 parent, 
			DefaultListModel model, JButton deleteAll) {

		this.parent = parent;
		this.model = model;
		this.deleteAll = deleteAll;

	}

	public void propertyChange(PropertyChangeEvent e) {

		boolean selected = false;
		for(int i = 0; i < model.getSize(); i++) {

			// Scanning stops after the first ticked box; an empty model leaves selected false,
			// giving Close.
			if(selected)
				break;

			// Every model element must be a JCheckBox, or this cast throws.
			JCheckBox chk = (JCheckBox)this.model.getElementAt(i);


			if(chk.isSelected())
				selected = true;
		}

		if(!selected)
			deleteAll.setText("Close");
		else
			deleteAll.setText("Delete Selected");
	}

}
