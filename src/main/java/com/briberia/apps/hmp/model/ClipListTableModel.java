/*
 * Presents ClipList objects as rows of a read-only three-column Swing table. Each row stores one
 * ClipList, and getValueAt returns that list for every visible column or its UID for column -1.
 * Rows come from a whole replacement vector or from addRow, and each fires the matching event.
 * clipListModified finds a row by UID and queues a row-updated event on the Swing event thread
 * instead of firing it directly.
 */
package com.briberia.apps.hmp.model;

import com.briberia.apps.hmp.data.ClipList;

import java.awt.EventQueue;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class ClipListTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;
    
    public static final String COL_THUMBNAIL = "Thumbnail";
    public static final String COL_DETAILS = "Details";
    public static final String COL_LAST_MODIFIED_TIME = "Last Modified Date";
    public static final String COL_CLIP_COUNT = "Clip Count";
    
    /**
     * The array is static, so every instance shares the same columns; the last-modified-time
     * constant is declared but is not shown as a column.
     */
    private static String[] colNames = new String[] {COL_THUMBNAIL, COL_DETAILS,
            COL_CLIP_COUNT};

    public ClipListTableModel() {
        super();
    }
    
    @SuppressWarnings("unchecked")
	public void updateDataVector(final Vector<ClipList> l) {
        // The caller's vector is kept by reference, so changes made to it later bypass the table
        // events.
        super.dataVector = (Vector) l;
        fireTableDataChanged();
    }

    
    @SuppressWarnings("unchecked")
	public void addRow(ClipList cl) {
    	// The size before the add is the new row's index; for example, 2 existing rows put the new
    	// list at index 2.
    	int last = super.dataVector.size();
    	((Vector) super.dataVector).add(cl);
    	fireTableRowsInserted(last, last);
    }
    
    /* (non-Javadoc)
     * @see javax.swing.table.DefaultTableModel#getColumnCount()
     */
    public int getColumnCount() {
        return colNames.length;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.DefaultTableModel#getColumnName(int)
     */
    public String getColumnName(int columnIndex) {
        if (columnIndex < colNames.length) {
            return colNames[columnIndex];
        }
        return null;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.DefaultTableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // An empty model answers null for any cell rather than letting Vector.get throw.
        if (dataVector.size() == 0) {
            return null;
        }
        
        Object val = null;
        ClipList cl = (ClipList) (Object) dataVector.get(rowIndex);
        if (cl != null) {
            val = cl;
            if (columnIndex == -1) {
                // Column -1 is a side channel that yields the UID boxed as an Integer rather than
                // the ClipList.
                val = new Integer(cl.getUID());
            }
            
        }
        return val;
    }
 
    /* (non-Javadoc)
     * @see javax.swing.table.DefaultTableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }


    /**
     * This is called when the given clip list has been modified.
     */
    public void clipListModified(final int clipListUID) {
        
        if (dataVector.size() == 0) {
            return;
        }
        
        for (int i = 0; i < dataVector.size(); i++) {
            ClipList cl = (ClipList) (Object) dataVector.get(i);
            if (cl.getUID() == clipListUID) {
                // on the Swing thread: the caller (ClipList.commit) holds the clip list's lock, which painting needs
                final int row = i;
                // The row is copied into a final local because the anonymous Runnable cannot read
                // the changing loop variable. Since the event is only queued, this method returns
                // before the table hears of the change.
                EventQueue.invokeLater(new Runnable() { public void run() { fireTableRowsUpdated(row, row); } });
                return;
            }
        }

    }

}
