/*
 * Shows the text from getTableDetail() left-aligned for values implementing IDetailRenderer; other
 * values keep the default rendering.
 */
package com.briberia.apps.hmp.ui.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DetailRenderer extends DefaultTableCellRenderer {
	
	private static final long serialVersionUID = 1L;


    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {

		Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		
		// The font stays as the superclass set it, so these cells use the table's normal font.
		if (value instanceof IDetailRenderer) {
			
			setText(((IDetailRenderer)value).getTableDetail());
			setHorizontalAlignment(LEFT);
		}
		
		return comp;
	}

    public interface IDetailRenderer {
    	public String getTableDetail();
    }
}
