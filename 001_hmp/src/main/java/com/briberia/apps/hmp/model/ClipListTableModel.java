/*
 * Shows a vector of ClipList objects as a read-only six-column Swing table: a thumbnail taken from
 * the first clip, an HTML summary, the clip count, then the UID, name and last-modified values as
 * they are. The column names sit in a static array shared by every instance. Rows are replaced
 * through updateDataVector or appended through addRow, each firing the matching table event, and
 * getValueAt derives each cell from the clip list on every call.
 */
package com.briberia.apps.hmp.model;

import com.briberia.apps.hmp.data.ClipList;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

public class ClipListTableModel extends DefaultTableModel {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(VideoEssenceTableModel.class);

	static String[] colNames = { "Thumbnail", "Details", "Clip Count", "uid", "name", "lastmodified" };

	public void updateDataVector(Vector<ClipList> dataVector) {
		this.dataVector = dataVector;
		fireTableDataChanged();
	}

	public void addRow(ClipList clip) {
		int update_row = dataVector.size();
		dataVector.add(clip);
		fireTableRowsInserted(update_row, update_row);
	}

	@Override
	public int getColumnCount() {
		return colNames.length;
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

		ClipList clip = (ClipList) dataVector.get(row);
		if (clip == null) {
			return null;
		}

		if (column == -1) {
			// Column -1 lies outside the visible columns and returns the UID boxed as an Integer.
			return new Integer(clip.getUID());
		}

		switch (column) {
		case 0:
			// A list without a first clip gets an empty thumbnail cell.
			if (clip.getFirstClip() != null)
				return clip.getFirstClip().getSmallThumbnail();
			return null;
		case 1:
			String tmp = "<html><font color=\"black\">";

			tmp += "Name:";
			tmp += clip.getName();
			tmp += " [ID:";
			tmp += String.valueOf(clip.getUID());
			tmp += "]<br>";

			tmp += "Clips contained:";
			tmp += clip.getClips().size();
			tmp += "<br>";

			tmp += "Format:";
			tmp += clip.getFormatString();
			tmp += "<br>";

			String autoPlayText = "";
			// Loop count 0 reads as continuous playback and 1 as "1 loop"; any other count is
			// printed with "loops", so 3 gives "3 loops".
			if (clip.getLoopCount() == 0)
				autoPlayText += "Continous playback";
			else if (clip.getLoopCount() == 1)
				autoPlayText += "1 loop";
			else
				autoPlayText += clip.getLoopCount() + " loops";

			tmp += "AutoPlay:";
			tmp += (clip.isAutoPlay() ? "Yes" : "No");
			tmp += " - ";
			tmp += autoPlayText;
			tmp += "<br>";

			autoPlayText = "";
			// Only end behavior codes 0 and 2 have their own text; every other code, 1 included,
			// reads as holding the last frame.
			switch (clip.getEndBehavior()) {
			case 0:
				autoPlayText = "Output black on end";
				break;
			case 2:
				autoPlayText = "Cue first frame on end";
				break;
			default:
				autoPlayText = "Hold last frame on end";
				break;
			}
			tmp += autoPlayText;

			return tmp + "</html>";
		case 2:
			// The count is boxed as a Long here, while the summary in column 1 prints the same
			// size as text.
			return new Long(clip.getClips().size());
		case 3:
			return new Integer(clip.getUID());
		case 4:
			return clip.getName();
		case 5:
			return clip.getLastModified();
		default:
			return null;
		}
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
