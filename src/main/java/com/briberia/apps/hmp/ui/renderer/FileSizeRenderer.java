/*
 * Shows values implementing IFileSizeRenderer as the text U.formatDiskSize returns for their size,
 * in 16-point bold, right-aligned; other values keep the default rendering.
 */
package com.briberia.apps.hmp.ui.renderer;

import com.briberia.apps.hmp.U;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the size of a file using the U.formatDiskSize method
 * 
 */
public class FileSizeRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private static final Font defaultFont = new Font("Arial", java.awt.Font.BOLD, 16);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {

		// Colors and default text come from the superclass; the branch below only replaces text,
		// font and alignment.
		Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

		if (value instanceof IFileSizeRenderer) {

			setText(U.formatDiskSize(((IFileSizeRenderer) value).getFileSize()));
			setFont(defaultFont);
			setHorizontalAlignment(RIGHT);

		}

		return comp;
	}

	/**
	 * Implemented by row values that expose a file size as a long.
	 */
	public interface IFileSizeRenderer {
		public long getFileSize();
	}

}
