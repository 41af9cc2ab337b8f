package com.briberia.apps.hmp.ui;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * A cell editor that edits with the given JSpinner. The editor component is always that
 * same spinner; a null table or value is accepted (JEditableLabel asks with both null).
 */
public class SpinnerTableCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	private final JSpinner spinner;

	public SpinnerTableCellEditor(JSpinner spinner) {
		this.spinner = spinner;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		if (value != null) {
			spinner.setValue(value);
		}
		return spinner;
	}

	public Object getCellEditorValue() {
		return spinner.getValue();
	}
}
