/*
 * Presents a vector of VideoEssence objects as a read-only four-column Swing table: thumbnail, an
 * HTML details block, AFD code and file size. The details block combines description, UID,
 * duration in seconds and frames, format and bitrate, and adds a red warning when the essence
 * reports a nonzero validity code. updateDataVector swaps in the caller's vector and addRow
 * appends to it, each firing the event that attached views listen for.
 */
package com.briberia.apps.hmp.model;

import com.briberia.apps.hmp.data.VideoEssence;

import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

public class VideoEssenceTableModel extends DefaultTableModel {
	private static final long serialVersionUID = 1L;
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");
	private static final Logger log = Logger.getLogger(VideoEssenceTableModel.class);

	private String[] colNames = { "Essence", "Details", "AFD Code", "Size" };

	public void updateDataVector(Vector<VideoEssence> dataVector) {
		this.dataVector = dataVector;
		fireTableDataChanged();
	}

	public void addRow(VideoEssence essence) {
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
		if (column < colNames.length)
			return colNames[column];
		else
			return null;
	}

	/**
	 * Bit 2 picks the aspect prefix and the value shifted right by 3 gives the number: 0x4C (76)
	 * has bit 2 set and 76 >> 3 = 9, giving "16:9_9", while 0x20 gives "4:3_4". Values 0 to 7
	 * return "Not used", and a negative value keeps only the prefix, as -1 gives "16:9_".
	 */
	private String parse_afdcode(int value) {
		String text = "Not used";

		if (value == 0 || (value >> 3) == 0)
			return text;

		if ((value & 0x04) == 0) {
			text = "4:3_";
		} else {
			text = "16:9_";
		}

		if ((value >> 3) > 0)
			text += String.valueOf((value >> 3));

		return text;
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (dataVector.size() == 0)
			return null;

		VideoEssence essence = (VideoEssence) dataVector.get(row);
		if (essence == null) {
			return null;
		}

		if (column == -1) {
			return essence.getUID();
		}

		switch (column) {
		case 0:
			return essence.getSmallThumbnail();
		case 1:
			StringBuffer tmp = new StringBuffer();
			tmp.append("<html><font color=\"black\">");

			tmp.append("Name:");
			tmp.append(essence.getDescription());
			tmp.append(" [ID:");
			tmp.append(essence.getUID());
			tmp.append("]<br>");

			tmp.append("Duration:");
			tmp.append(DECIMAL_FORMAT.format(essence.getDurationInSeconds()));
			tmp.append(" s (");
			tmp.append(essence.getDuration());
			tmp.append(" frame");
			// A count of 1 or less gets no plural: 1 gives "(1 frame)", 25 gives "(25 frames)".
			tmp.append((essence.getDuration() > 1 ? "s)" : ")"));
			tmp.append("<br>");

			tmp.append("Format:");
			tmp.append(essence.getFormatString());
			tmp.append("<br>");

			tmp.append("Bitrate:");
			tmp.append(essence.getBitrateString());
			tmp.append("<br>");

			// Validity 0 adds nothing; 1 and 2 each name one problem, and any other value reports
			// both.
			int valid = essence.getValidity();
			if (valid != 0) {
				tmp.append("<font color=\"red\">");

				if (valid == 1)
					tmp.append("Integrity problem");
				else if (valid == 2)
					tmp.append("Bit rate problem");
				else
					tmp.append("Integrity and bit rate problem");
			}

			return tmp.toString();
		case 2:
			// This column holds the AFD value exactly as the essence returns it.
			return essence.getAfdCode();
		case 3:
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
