/*
 * Adapts QueueTask objects to a read-only five-column Swing table. Each row stores one task, and
 * getValueAt asks that task for the field its column shows. Tasks enter through whole-vector
 * replacement or addRow and leave through removeRow, while updateRow signals that one column of a
 * task needs redrawing. removeRow and updateRow both locate a task by reference identity (==), not
 * equals, and column -1 returns the task itself.
 */
package com.briberia.apps.hmp.model;

import com.briberia.apps.hmp.xImport.QueueTask;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * This adapts the QueueTasks so that they can be represented correctly in a
 * TableModel.
 */
public class TaskTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * Column 0 has a blank header and shows the task's status; this order must match the switch in
     * getValueAt.
     */
    private String[] colNames = new String[] { " ", "Task", "Status", "Progress",
            "Time Left" };

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.DefaultTableModel#getColumnCount()
     */
    public int getColumnCount() {
        return colNames.length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.DefaultTableModel#getColumnName(int)
     */
    public String getColumnName(int columnIndex) {
        if (columnIndex < colNames.length) {
            return colNames[columnIndex];
        }
        return null;
    }
    
    /**
     * Replace the existing <code>dataVector</code> with the given one.
     * @param tasks a non-<code>null</code> <code>Vector</code> of <code>QueueTask</code>s.
     */
    @SuppressWarnings("unchecked")
    public void updateDataVector(final Vector<QueueTask> tasks) {
        // The given vector is kept by reference and must not be null, since later calls use its
        // size and contents directly.
        super.dataVector = (Vector) tasks;
        fireTableDataChanged();
    }
    
    @SuppressWarnings("unchecked")
    public void addRow(QueueTask t) {
        // The row count before the add is the new row's index; with 3 tasks the event covers rows
        // 3 to 3.
        int tableRows = dataVector.size();
        ((Vector) super.dataVector).add(t);
        fireTableRowsInserted(tableRows, tableRows);
    }
    
    public void removeRow(QueueTask t) {
        int i = 0;
        // The labelled break stops at the first identical task, so only that row is removed.
        // DefaultTableModel.removeRow also fires the rows-deleted event, and a task not found
        // leaves the table untouched.
        loop: for (QueueTask qt : (Vector<QueueTask>) (Vector) super.dataVector) {
            if (qt == t) {
                super.removeRow(i);
                break loop;
            }
            i++;
        }
    }
    
    public void updateRow(QueueTask t, int column) {
        int i = 0;
        // There is no break, so a task held in several rows gets a cell-updated event for each of
        // them, with the same column.
        for (QueueTask qt : (Vector<QueueTask>) (Vector) super.dataVector) {
            if (qt == t) {
                fireTableCellUpdated(i, column);
            }
            i++;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.DefaultTableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
    	// rowIndex must be a valid row, because there is no empty check here and Vector.get throws
    	// for an index out of range.
    	QueueTask qt = (QueueTask) (Object) dataVector.get(rowIndex);
        Object o = null;
        
        
        // Column -1 returns before the null check, so a null row gives back null.
        if (columnIndex == -1) 
        	return qt;
        
        
        if (qt != null) {
            switch (columnIndex) {
            case 0:
                o = qt.getStatus();
                break;
            case 1:
                o = qt.getName();
                break;
            case 2:
                o = qt.getStatusMessage();
                break;
            case 3:
                o = qt.getProgressPercent();
                break;
            case 4:
                o = qt.getETA();
                break;
            // Any column past 4 leaves the value null.
            default:
            }
        }
        return o;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.DefaultTableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

}
