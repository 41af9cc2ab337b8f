/*
 * Table model that shows VideoEssence objects, stored as row objects, in four read-only columns.
 * The Details column is built with a StringBuffer as an HTML block of name, duration in seconds
 * and frames, format, bit rate and, when validity is non-zero, a red warning. Column -1 returns
 * the UID.
 */
package com.briberia.apps.hmp.model;

import com.briberia.apps.hmp.data.VideoEssence;

import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class VideoEssenceTableModel extends DefaultTableModel
{
	private static final long serialVersionUID = 1L;

	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");
			
	private String[] colNames = { 
			"Essence", "Details", "AFD Code", "Size" };

	public void updateDataVector(Vector<VideoEssence> dataVector) {
		this.dataVector = dataVector;
		this.fireTableDataChanged();
	}

	/**
	 * Appends the essence as a single row object and reports its index; with 5 rows, row 5 is
	 * signalled.
	 */
	public void addRow(VideoEssence mxf) {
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
		if (column < this.colNames.length)
			return this.colNames[column];
		return null;
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Returning early avoids calling get on an empty vector.
		if(dataVector.size() == 0) // Empty table
			return null;
		
		VideoEssence je = (VideoEssence)dataVector.get(row);

		if (je == null)
			return null;

		if (column == -1)
			return je.getUID();

		switch (column) {
		case 0:
			return je.getSmallThumbnail();
		case 1: {
			
			StringBuffer str = new StringBuffer();
			str.append("<html><font color=\"black\">");

			str.append("Name:")					.append(je.getDescription())				.append(" [ID:")					.append(je.getUID())							.append("]<br>");		
			// Example: 50 frames lasting 2.0 seconds gives "Duration:2.0 s (50 frames)"; 1 or
			// fewer frames gives "frame)".
			str.append("Duration:")				.append(DECIMAL_FORMAT.format(je.getDurationInSeconds()))
												.append(" s (")
												.append(je.getDuration())
												.append(" frame")
												.append((je.getDuration() > 1) ? "s)" : ")")
												.append("<br>");
												
			str.append("Format:")				.append(je.getFormatString())				.append("<br>");	
			str.append("Bitrate:")				.append(je.getBitrateString())				.append("<br>");

			// 0 adds nothing, 1 flags integrity, 2 flags bit rate, and any other non-zero value
			// flags both.
			int validity = je.getValidity();
			if(validity != 0)
			{
				str.append("<font color=\"red\">");
			
				if( validity== 1)
				{
					str.append("Integrity problem");
				}
				else if(validity == 2)
				{
					str.append("Bit rate problem");
				}
				else
				{
					str.append("Integrity and bit rate problem");
				}
			}
			
			return str.toString();
		}
		case 2:
			// The AFD code is returned exactly as the essence gives it.
			return je.getAfdCode();
		case 3:
			return je.getFileSize();
		default:
			return null;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}	
}
