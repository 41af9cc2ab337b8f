/*
 * Wraps a vector of QueueTask objects as a read-only five-column Swing table of status, name,
 * status message, progress percent and time left. Tasks are matched by identity, not equals, when
 * a row is removed or a cell is signalled as changed, so callers must pass the very object that
 * was added. updateDataVector and addRow fire table events as they change the vector.
 */
package com.briberia.apps.hmp.model;

import com.briberia.apps.hmp.Import.QueueTask;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class TaskTableModel extends DefaultTableModel {
	private static final long serialVersionUID = 1L;
	private String[] colNames = { "", "Task", "Status", "Progress", "Time Left" };

	@Override
	public int getColumnCount() {
		return colNames.length;
	}

	@Override
	public String getColumnName(int column) {
		if (column < colNames.length)
			return colNames[column];
		else
			return null;
	}

	public void updateDataVector(Vector<QueueTask> dataVector) {
		this.dataVector = dataVector;
		fireTableDataChanged();
	}

	public void addRow(QueueTask task) {
		int update_row = dataVector.size();
		dataVector.add(task);
		fireTableRowsInserted(update_row, update_row);
	}

	public void removeRow(QueueTask task) {
		int i = 0;
		// Only the first identical entry is removed; the loop breaks at once because
		// removeRow(int) changes the vector being iterated.
		for (QueueTask q_task : (Vector<QueueTask>) dataVector) {
			if (q_task == task) {
				removeRow(i);
				break;
			}
			i++;
		}
	}

	public void updateRow(QueueTask task, int column) {
		int i = 0;
		// Every identical entry gets an update event for the given column, and nothing fires when
		// the task is absent.
		for (QueueTask q_task : (Vector<QueueTask>) dataVector) {
			if (q_task == task) {
				fireTableCellUpdated(i, column);
			}
			i++;
		}
	}

	@Override
	public Object getValueAt(int row, int column) {
		QueueTask task = (QueueTask) dataVector.get(row);
		Object value = null;

		// Column -1 returns the task object itself rather than a cell value.
		if (column == -1)
			return task;

		if (task != null) {
			switch (column) {
			case 0:
				value = task.getStatus();
				break;
			case 1:
				value = task.getName();
				break;
			case 2:
				value = task.getStatusMessage();
				break;
			case 3:
				value = task.getProgressPercent();
				break;
			case 4:
				value = task.getETA();
				break;
			}
		}

		return value;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
