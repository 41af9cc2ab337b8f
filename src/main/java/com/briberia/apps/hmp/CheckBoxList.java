/*
 * Shows a list of check boxes whose renderer returns the model's own JCheckBox, restyled in the
 * list's colours, so each box's checked state is what gets painted. A press inside a cell flips
 * that box through setElementSelected, which fires "checkBoxSelectChange" and repaints.
 */
package com.briberia.apps.hmp;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

/**
 * A list whose model elements are JCheckBoxes. A click on an entry toggles its box
 * and fires the property change "checkBoxSelectChange".
 */
public class CheckBoxList extends JList<JCheckBox> {

	private static final long serialVersionUID = 1L;

	public CheckBoxList(ListModel<JCheckBox> model) {
		super(model);
		setCellRenderer(new ListCellRenderer<JCheckBox>() {
			public Component getListCellRendererComponent(JList<? extends JCheckBox> list, JCheckBox box, int index, boolean isSelected, boolean cellHasFocus) {
				box.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
				box.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
				box.setFont(list.getFont());
				box.setEnabled(list.isEnabled());
				return box;
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				// locationToIndex returns the nearest cell even for a point below the last entry,
				// and -1 for an empty list; the bounds test keeps a press on empty space from
				// toggling the last box.
				if (index >= 0 && getCellBounds(index, index).contains(e.getPoint())) {
					setElementSelected(index, !isElementSelected(index));
				}
			}
		});
	}

	public boolean isElementSelected(int index) {
		return getModel().getElementAt(index).isSelected();
	}

	public void setElementSelected(int index, boolean selected) {
		JCheckBox box = getModel().getElementAt(index);
		boolean old = box.isSelected();
		box.setSelected(selected);
		// When old and new values are equal, firePropertyChange sends no event.
		firePropertyChange("checkBoxSelectChange", old, selected);
		repaint();
	}

	public String getElementLabel(int index) {
		return getModel().getElementAt(index).getText();
	}
}
