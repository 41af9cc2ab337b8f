/*
 * Presents a vector of AudioEssence objects as a read-only three-column Swing table: a small
 * thumbnail, an HTML details string and the file size. The row vector is swapped wholesale by
 * updateDataVector or grown by addRow, and each fires the matching table event so attached views
 * repaint. getValueAt builds every cell from the row's essence on each call.
 */
package com.briberia.apps.hmp.model;

import com.briberia.apps.hmp.data.AudioEssence;

import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

public class AudioEssenceTableModel extends DefaultTableModel {
	private static final long serialVersionUID = 1L;
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");
	private static final Logger log = Logger.getLogger(VideoEssenceTableModel.class);

	String[] colNames = { "Essence", "Details", "Size" };

	/**
	 * The caller's vector itself becomes the row storage, so later changes the caller makes to it
	 * reach the table but fire no event on their own.
	 */
	public void updateDataVector(Vector<AudioEssence> dataVector) {
		this.dataVector = dataVector;
		fireTableDataChanged();
	}

	public void addRow(AudioEssence essence) {
		// The size is read before adding, so it is the index of the new last row in the insert
		// event.
		int update_row = dataVector.size();
		dataVector.add(essence);
		fireTableRowsInserted(update_row, update_row);
	}

	@Override
	public int getColumnCount() {
		if (colNames != null)
			return colNames.length;
		else
			return 0;
	}

	@Override
	public String getColumnName(int column) {
		if (column < colNames.length) {
			return colNames[column];
		} else {
			return null;
		}
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (dataVector.size() == 0)
			return null;

		AudioEssence essence = (AudioEssence) dataVector.get(row);
		if (essence == null) {
			return null;
		}

		// Column -1 lies outside the visible columns and yields the essence UID instead of a cell
		// value.
		if (column == -1) {
			return essence.getUID();
		}

		switch (column) {
		case 0:
			return essence.getSmallThumbnail();
		case 1:
			// The pattern "0.0" keeps one decimal place, so a 12.46 s essence shows "Duration:12.5
			// s".
			String tmp = "<html><font color=\"black\">";

			tmp += "Name:";
			tmp += essence.getDescription();
			tmp += " [ID:";
			tmp += String.valueOf(essence.getUID());
			tmp += "]<br>";

			tmp += "Duration:";
			tmp += DECIMAL_FORMAT.format(essence.getDurationInSeconds());
			tmp += " s<br>";
			return tmp;
		case 2:
			return essence.getFileSize();
		default:
			return null;
		}
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
