/*
 * Swing table model that shows AudioEssence objects in three read-only columns. The essences
 * themselves are the rows in DefaultTableModel's dataVector, rather than per-row vectors.
 * getValueAt casts each row back to build the cell value, and column -1 is an extra lookup that
 * returns the UID.
 */
package com.briberia.apps.hmp.model;

import com.briberia.apps.hmp.data.AudioEssence;

import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class AudioEssenceTableModel extends DefaultTableModel 
{
	private static final long serialVersionUID = 1L;
	
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");

	String[] colNames = { 
			"Essence", "Details", "Size" };

	/**
	 * Keeps the caller's vector itself as the backing store; later changes made directly to it
	 * fire no table events.
	 */
	public void updateDataVector(Vector<AudioEssence> dataVector) {
		this.dataVector = dataVector;
		this.fireTableDataChanged();
	}

	/**
	 * Appends the essence as a single row object and signals the new last index; with 3 rows, row
	 * 3 is reported.
	 */
	public void addRow(AudioEssence mxf) {
		int nRows = this.dataVector.size();
		this.dataVector.add(mxf);
		this.fireTableRowsInserted(nRows, nRows);
	}

	@Override
	public int getColumnCount() {
		if (colNames != null)
			return colNames.length;
		return 0;
	}

	@Override
	public String getColumnName(int column) {
		// Any index of 3 or more gets null.
		if (column < this.colNames.length)
			return this.colNames[column];
		return null;
	}

	@Override
	public Object getValueAt(int row, int column) 
	{
		// Returning early avoids calling get on an empty vector.
		if(dataVector.size() == 0) // Empty table
			return null;
		
		AudioEssence je = (AudioEssence)dataVector.get(row);

		if (je == null)
			return null;

		if (column == -1)
			return je.getUID();

		switch (column) {
		case 0:
			return je.getSmallThumbnail();
		case 1:
		{
			String str = "";
			str += "<html><font color=\"black\">";
	
			str += "Name:"					+		je.getDescription()				+		" [ID:"					+		je.getUID()											+ "]<br>";		
			// One decimal place, for example 2.06 seconds shows as "2.1 s".
			str += "Duration:"				+	DECIMAL_FORMAT.format(je.getDurationInSeconds())							+		" s<br>";
			
			return str;
		}
		case 2:
			return je.getFileSize();
		default:
			return null;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) 
	{
		return false;
	}
}
