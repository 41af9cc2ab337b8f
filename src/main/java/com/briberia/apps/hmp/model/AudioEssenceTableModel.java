/*
 * Presents AudioEssence objects as rows of a read-only Swing table. Each row holds one
 * AudioEssence object rather than a vector of cells, so getValueAt returns the whole essence for
 * every visible column and whatever renders the cells must pick out what to show. Rows arrive
 * either as a whole replacement vector or one at a time, and each change fires the matching table
 * event. essenceModified finds a row by UID to repaint it.
 */
package com.briberia.apps.hmp.model;

import com.briberia.apps.hmp.data.AudioEssence;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class AudioEssenceTableModel extends DefaultTableModel {
    private static final long serialVersionUID = 1L;

	public static final String COL_ESSENCE = "Essence";
	public static final String COL_DETAILS = "Details";
	public static final String COL_LAST_MODIFIED = "Last Modified Date";
	public static final String COL_SIZE = "Size";
	
	/**
	 * Only these three names become columns, because getColumnCount and getColumnName read this
	 * array; the last-modified constant is not among them.
	 */
	private String[] colNames = new String[]{COL_ESSENCE, COL_DETAILS,
			COL_SIZE};

    public AudioEssenceTableModel() {
        super();
    }
    
    @SuppressWarnings("unchecked")
	public void updateDataVector(final Vector<AudioEssence> l) {
        // The caller's vector itself becomes the backing store, not a copy, so later edits the
        // caller makes to it show up without any event.
        super.dataVector = (Vector) l;
        fireTableDataChanged();
    }
    
    @SuppressWarnings("unchecked")
	public void addRow(AudioEssence e) {
    	// The size before the add is the new row's index: with 4 rows the essence lands at index 4
    	// and the event covers rows 4 to 4.
    	int last = super.dataVector.size();
    	((Vector) super.dataVector).add(e);
    	fireTableRowsInserted(last, last);
    }



    /* (non-Javadoc)
     * @see javax.swing.table.DefaultTableModel#getColumnCount()
     */
    public int getColumnCount() {
        if (colNames != null) {
            return colNames.length;
        }
        return 0;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.DefaultTableModel#getColumnName(int)
     */
    public String getColumnName(int columnIndex) {
        if (columnIndex < this.colNames.length) {
            return colNames[columnIndex];
        }
        return null;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.DefaultTableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // With no rows, any index gives null instead of throwing.
        if (dataVector.size() == 0) {
            return null;
        }
        
        Object val = null;
        AudioEssence essence = (AudioEssence) (Object) dataVector.get(rowIndex);
        if (essence != null) {
            val = essence;
            // Column -1 is not a visible column; it is a side request for the essence's UID in
            // place of the object.
            if (columnIndex == -1) {
                val = essence.getUID();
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
     * This is called when the given essence has been modified.
     */
    public void essenceModified(final int essenceUID) {
        
        if (dataVector.size() == 0) {
            return;
        }
        
        // This is a linear scan by UID, and it stops at the first match, so only that row is
        // refreshed.
        for (int i = 0; i < dataVector.size(); i++) {
            AudioEssence al = (AudioEssence) (Object) dataVector.get(i);
            if (al.getUID() == essenceUID) {
                fireTableRowsUpdated(i, i);
                return;
            }
        }

    }

}
