/*
 * Table model that lists ClipList objects as row objects in six read-only columns. The Details
 * column builds an HTML summary of name, clip count, format, autoplay and loop settings, and end
 * behaviour. Columns 2 to 5 expose raw values, and column -1 returns the UID.
 */
package com.briberia.apps.hmp.model;

import com.briberia.apps.hmp.data.ClipList;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class ClipListTableModel extends DefaultTableModel 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so every instance of this model shares the same column names.
	 */
	static String[] colNames = { "Thumbnail", "Details", "Clip Count", "uid", "name", "lastmodified" };

	public void updateDataVector(Vector<ClipList> dataVector) 
	{
		this.dataVector = dataVector;
		this.fireTableDataChanged();
	}

	public void addRow(ClipList mxf) {
		int nRows = this.dataVector.size();
		this.dataVector.add(mxf);
		this.fireTableRowsInserted(nRows, nRows);
	}

	@Override
	public int getColumnCount() {
		return ClipListTableModel.colNames.length;
	}

	@Override
	public String getColumnName(int column) {
		if (column < ClipListTableModel.colNames.length)
			return ClipListTableModel.colNames[column];
		return null;
	}

	@Override
	public Object getValueAt(int row, int column) 
	{
		if(dataVector.size() == 0) // Empty table
			return null;
		
		ClipList je = (ClipList)dataVector.get(row);

		if (je == null)
			return null;

		if (column == -1)
			return new Integer(je.getUID());

		switch (column) 
		{
			case 0:	// Thumbnail
				// The thumbnail comes from the first clip, and is null when the list has no first
				// clip.
				return (je.getFirstClip() != null ? je.getFirstClip().getSmallThumbnail() : null);
				
			case 1:	// Details	
				String details = "";
				details += "<html><font color=\"black\">";
				
				// Name
				details += "Name:"				+	je.getName()				+	" [ID:"				+	je.getUID()					+	"]<br>";
				
				// Clip count
				details += "Clips contained:"	+	je.getClips().size()													+	"<br>";
				
				// Format
				details += "Format:"			+	je.getFormatString()													+	"<br>";
				
				// Playback behaviour
				String loopString = "";
				
				// A loop count of 0 means continuous playback, 1 uses the singular, and 3 gives "3
				// loops".
				if(je.getLoopCount() == 0)
					loopString = "Continous playback";
				else if(je.getLoopCount() == 1)
					loopString = "1 loop";
				else
					loopString = je.getLoopCount() + " loops";

				// Example: "AutoPlay:Yes - 3 loops".
				details += "AutoPlay:"			+	(je.isAutoPlay() ? "Yes": "No")											+	" - "	+	loopString								+	"<br>";

				// End behaviour
				String endString = "";
				
				// Only 0 and 2 have their own text; 1 and any other value fall to holding the last
				// frame.
				switch(je.getEndBehavior())
				{
					case 0:
						endString = "Output black on end";
						break;
							
					case 2:
						endString = "Cue first frame on end";
						break;
						
					default:
						endString = "Hold last frame on end";
						break;
				}
				
				details += endString;
				
				details	+= "</html>";

				return details;
				
			case 2: // Clip Count
				// The clip count is returned as a Long, while column 3 gives an Integer.
				return new Long(je.getClips().size());
				
			case 3: // uid
				return new Integer(je.getUID());
				
			case 4: // name
				return je.getName();
				
			case 5: // last modified
				return je.getLastModified();
				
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
