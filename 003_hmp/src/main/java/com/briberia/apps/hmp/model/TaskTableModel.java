/*
 * Table model for a list of QueueTask objects, each stored directly as a row object in five
 * read-only columns. removeRow and updateRow locate a task by identity (==) rather than equals,
 * then turn it into a row index for DefaultTableModel's events. getValueAt returns the task's
 * getter values unchanged, and column -1 returns the task itself.
 */
package com.briberia.apps.hmp.model;

import com.briberia.apps.hmp.Import.QueueTask;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class TaskTableModel extends DefaultTableModel 
{
	private static final long serialVersionUID = 1L;

	private String[] colNames = { 
			" ", "Task", "Status", "Progress", "Time Left"	};

	@Override
	public int getColumnCount() 
	{
		return colNames.length;
	}
	
	@Override
	public String getColumnName(int column) 
	{
		if (column < colNames.length)
			return colNames[column];
		return null;
	}

	public void updateDataVector(Vector<QueueTask> dataVector) 
	{
		this.dataVector = dataVector;
		fireTableDataChanged();
	}

	public void addRow(QueueTask task) 
	{
		int size = this.dataVector.size();
		dataVector.add(task);
		fireTableRowsInserted(size, size);
	}

	@SuppressWarnings("unchecked")
	public void removeRow(QueueTask task)
	{
		int index = 0;
		// Only the first identical instance is removed, through the superclass removeRow(int),
		// which also fires the deletion; a task that is not present changes nothing.
		for(QueueTask qT: (Vector<QueueTask>) dataVector)
		{
			if(qT == task)
			{
				removeRow(index);
				break;
			}
			index++;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void updateRow(QueueTask task, int column)
	{
		int row = 0;
		// There is no break, so every row holding this same instance gets an update event for the
		// column.
		for (QueueTask qT : (Vector<QueueTask>) dataVector) 
		{
			if (qT == task) 
			{
				fireTableCellUpdated(row, column);
			}

			row++;
		}
	}
	
	@Override
	public Object getValueAt(int row, int column) 
	{
		// Row must be a valid index, since get is called before any check.
		QueueTask task = (QueueTask)dataVector.get(row);
		Object ret = null;
		
		// Returned before the null check, so this can be null when the row holds null.
		if (column == -1)
			return task;
		
		if(task != null)
		{
			// A column outside 0 to 4 leaves ret null.
			switch(column)
			{
				case 0: // Status
					ret = task.getStatus();
					break;
					
				case 1: // Name
					ret = task.getName();
					break;
					
				case 2: // Status string
					ret = task.getStatusMessage();
					break;
					
				case 3: // Progress
					ret = task.getProgressPercent();
					break;

				case 4: // ETA
					ret = task.getETA();
					break;
			}
		}
		
		return ret;
	}

	@Override
	public boolean isCellEditable(int row, int column) 
	{
		return false;
	}
}
