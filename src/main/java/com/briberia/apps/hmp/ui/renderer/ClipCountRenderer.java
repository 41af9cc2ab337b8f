/*
 * Table cell renderer that shows the clip count of values implementing IClipCountRenderer in bold,
 * right-aligned text; other values keep the default rendering.
 */
package com.briberia.apps.hmp.ui.renderer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ClipCountRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    private static final Font defaultFont = new Font("Arial", Font.BOLD, 14);

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {

        // The superclass call sets colors and default text first, then the overrides below replace
        // text, alignment and font on this same component.
        Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

        if (value instanceof IClipCountRenderer) {

            int clipCount = ((IClipCountRenderer) value).getClipCount();
            // Only counts above 1 get the plural: 2 shows "2 clips", while 1 and 0 both use
            // "clip".
            if (clipCount > 1) {
                setText(clipCount + " clips");
            } else {
                setText(clipCount + " clip");
            }

            setHorizontalAlignment(RIGHT);
            setFont(defaultFont);
        }

        return comp;
    }

    /**
     * Implemented by row values that can report a clip count.
     */
    public interface IClipCountRenderer {
        public int getClipCount();
    }
}
