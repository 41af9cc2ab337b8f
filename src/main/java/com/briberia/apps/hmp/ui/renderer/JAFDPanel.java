package com.briberia.apps.hmp.ui.renderer;

import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Works both as a standalone panel and as a table cell renderer. As a renderer it returns a
 * separate shared label, not this panel.
 */
public class JAFDPanel extends JPanel implements TableCellRenderer {

    private static final long serialVersionUID = 320L;

    private JLabel lbl = new JLabel();

    private ImageCache.SmartImage imgAfd = null;

    private String afd_string = "";

    private JLabel renderComponent = new JLabel("",null,SwingConstants.CENTER);

    public JAFDPanel() {
        super();
        this.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        lbl.setVerticalTextPosition(JLabel.BOTTOM);
        lbl.setHorizontalTextPosition(JLabel.CENTER);
        lbl.setOpaque(true);
        this.add(lbl);
        setAFD(0);
    }

    /**
     * Shows the image and label for the given AFD code.
     *
     * @param AFD the AFD code; 0 or less means no selection
     */
    public void setAFD(int AFD) {
        // Bit 0x4 picks 16:9 or 4:3, and the bits from 3 upward give the number. For example, 13
        // gives "16_9_1.gif" with label "16:9_1", and 10 gives "4_3_1.gif".
        if (AFD > 0) {
            String AFDString = (AFD&0x4)!=0?"16_9_":"4_3_";
            AFDString += (AFD >> 3);
            String imageFileName = AFDString + ".gif";

            afd_string = (AFD&0x4)!=0?"16:9_":"4:3_";
            afd_string += (AFD >> 3);
            // If the image fails to load, there is no icon, but the text is still set.
            try{
                imgAfd = ImageCache.getImage(getClass().getResource("/com/briberia/apps/hmp/afd/images/" + imageFileName));
            }catch(Exception e) {
                imgAfd = null;
            }
        } else {
            imgAfd = ImageCache.getImage(getClass().getResource("/com/briberia/apps/hmp/afd/images/noselection.gif"));
            afd_string = "No Selection";
        }

        ImageIcon icon = null;
        int w = 0;
        int h = 0;
        if (imgAfd != null) {
            BufferedImage buff = imgAfd.getImage();
            w = buff.getWidth();
            h = buff.getHeight();
            // Landscape images are scaled to width 80, others to height 55, using integer
            // division. For example, 160x90 becomes 80x45 and 90x120 becomes 41x55.
            if(w > h) {
                icon = new ImageIcon(buff.getScaledInstance(80, 80*h/w,Image.SCALE_SMOOTH));
            }else{
                icon = new ImageIcon(buff.getScaledInstance(55*w/h,55,Image.SCALE_SMOOTH));
            }

        }

        lbl.setIcon(icon);
        lbl.setText(afd_string);

        repaint();
    }


    /**
     * Returns the component used for drawing the cell.  This method is
     * used to configure the renderer appropriately before drawing.
     *
     * @param table      the <code>JTable</code> that is asking the
     *                   renderer to draw; can be <code>null</code>
     * @param value      the value of the cell to be rendered.      It is
     *                   up to the specific renderer to interpret
     *                   and draw the value.  For example, if
     *                   <code>value</code>
     *                   is the string "true", it could be rendered as a
     *                   string or it could be rendered as a check
     *                   box that is checked.
     * @param isSelected true if the cell is to be rendered with the
     *                   selection highlighted; otherwise false
     * @param hasFocus   if true, render cell appropriately.  For example,
     *                   put a special border on the cell, if the cell can be
     *                   edited, render in the color used to indicate
     *                   editing
     * @param row        the row index of the cell being drawn.  When
     *                   drawing the header, the value of
     *                   <code>row</code> is -1
     * @param column     the column index of the cell being drawn
     * @return the component used for drawing the cell
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if(value == null) return null;
        if (value instanceof IAFDRenderer) {
            // A value that is not an IAFDRenderer must be a Number, or the cast throws. setAFD
            // also updates and repaints this panel on every cell drawn.
            setAFD(((IAFDRenderer)value).getAfdCode());
        }else{
            setAFD(((Number)value).intValue());
        }

        ImageIcon icon = null;
        int w = 0;
        int h = 0;
        if (imgAfd != null) {
            BufferedImage buff = imgAfd.getImage();
            w = buff.getWidth();
            h = buff.getHeight();
            if(w > h) {
                icon = new ImageIcon(buff.getScaledInstance(80, 80*h/w,Image.SCALE_SMOOTH));
            }else{
                icon = new ImageIcon(buff.getScaledInstance(55*w/h,55,Image.SCALE_SMOOTH));
            }
        }
        // One label is reused for every cell, so all its properties are set again on each call.
        renderComponent.setText(afd_string);
        renderComponent.setIcon(icon);
        renderComponent.setVerticalTextPosition(JLabel.BOTTOM);
        renderComponent.setHorizontalTextPosition(JLabel.CENTER);
        renderComponent.setOpaque(true);

        return renderComponent;
    }


    public interface IAFDRenderer {
        public int getAfdCode();
    }
}
