/*
 * Shows the last-modified date of values implementing IDateRenderer as bold, centered text,
 * formatted by one shared SimpleDateFormat; other values keep the default rendering.
 */
package com.briberia.apps.hmp.ui.renderer;

import java.awt.Component;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DateRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;
	private static final Font defaultFont = new Font("Arial", java.awt.Font.BOLD, 14);

	private static final String datePattern = "yyyy.MM.dd";
	private static final String timePattern = "HH:mm:ss";
	private static final String dateTimePattern = "yyyy.MM.dd HH:mm:ss";

	/**
	 * The pattern gives a four-digit year, month and day separated by dots, then 24-hour time with
	 * seconds.
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(dateTimePattern);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {

		// Defaults for colors and text are applied first, and the branch below then overrides
		// text, alignment and font.
		Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

		if (value instanceof IDateRenderer) {

			setText(getText(((IDateRenderer) value).getLastModifiedDate()));
			setHorizontalAlignment(CENTER);
			setFont(defaultFont);

		}

		return comp;
	}

	private String getText(Date date) {
		return dateTimeFormat.format(date);
	}

	/**
	 * Implemented by row values that carry a last-modified Date.
	 */
	public interface IDateRenderer {
		public Date getLastModifiedDate();
	}
}
