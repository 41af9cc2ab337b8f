/*
 * Turns an AFD code into a thumbnail image and a text name, shown on the panel's own label and
 * also in table cells when used as a renderer. setAFD derives an image resource name and display
 * string from the code's bits, loads the image through ImageCache and scales it to fit 80 by 55
 * pixels. The renderer method calls setAFD, so rendering a cell also changes what the panel shows,
 * then repeats the scaling for a separate shared label that is reused for every cell.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.JXPanel;

/**
 * A panel and table cell renderer to display AFD's
 *
 */
public class JAFDPanel extends JXPanel implements TableCellRenderer
{
    private static final long serialVersionUID = 320L;
    /** the single label on the panel */
    private  JLabel lbl = new JLabel();
    /** Image for the selected AFD */
    private  ImageCache.SmartImage imgAfd = null;
    /** String description of AFD */
    private  String afd_string = "";
    /** JLabel to display */
    JLabel renderComponent = new JLabel( "", null, SwingConstants.CENTER );
    
    /**
     * Constructor for the panel
     */
    public JAFDPanel()
    {
        // The 5-pixel empty border pads the label away from the panel edges.
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        lbl.setVerticalTextPosition(SwingConstants.BOTTOM);
        lbl.setHorizontalTextPosition(SwingConstants.CENTER);
        lbl.setOpaque(true);
        add(lbl);
        // The panel starts in the no-selection state, showing the "noselection" image and "No
        // Selection".
        setAFD(0);
    }
   
    /**
     * sets the selected AFD
     * @param afd the AFD as a code byte
     */
    public void setAFD( int afd )
    {
        String name, img_name;
        
        // Zero and negative codes both count as no selection.
        if (afd>0)
        {
            // Bit 0x04 picks the 16:9 or 4:3 family, and the code shifted right by 3 is appended;
            // 0x0C (12) gives 12&4=4, so "16_9_", then 12>>3=1, so "16_9_1.gif" and the text
            // "16:9_1".
            img_name = ((afd&0x04)!=0) ? "16_9_" : "4_3_"; 
            img_name += (afd>>3);
            name = img_name + ".gif";
            
            afd_string = ((afd&0x04)!=0) ? "16:9_" : "4:3_";
            afd_string += (afd>>3);
            
            try
            {
                // Images are looked up as classpath resources by the derived name.
                URL url = getClass().getResource( "/com/briberia/apps/hmp/afd/images/" + name );
                imgAfd = ImageCache.getImage( url );
            }
            catch (Exception e)
            {
                // A failed load leaves no image, so the label shows only the text.
                imgAfd = null;
            }
        }
        else
        {   //no selection
            imgAfd = ImageCache.getImage( getClass().getResource( "/com/briberia/apps/hmp/afd/images/noselection.gif" ) );
            afd_string = "No Selection";
        }

        ImageIcon icon = null;
        int width, height, desiredWidth=0, desiredHeight=0;
        
        if (imgAfd!=null)
        {
            BufferedImage buf = imgAfd.getImage();
            width = buf.getWidth();
            height = buf.getHeight();
            
            // Landscape images are fitted to 80 pixels wide, others to 55 pixels high, keeping the
            // aspect ratio; a 160x90 image becomes 80x(80*90/160)=80x45, and a 100x110 image
            // becomes (55*100/110)x55=50x55.
            if(width>height)
            {
                desiredWidth = 80;
                desiredHeight = (desiredWidth * height) / width;
                icon = new ImageIcon( buf.getScaledInstance( desiredWidth, desiredHeight, Image.SCALE_SMOOTH ) );
            }
            else
            {
                desiredHeight = 55;
                desiredWidth = (desiredHeight * width) / height;
                icon = new ImageIcon( buf.getScaledInstance( desiredWidth, desiredHeight, Image.SCALE_SMOOTH ) );
            }
        }
        
        lbl.setIcon(icon);
        lbl.setText(afd_string);
        repaint();
    }

    /**
     * Returns a JLabel with the AFD's name and its thumbnail
     */
    public Component getTableCellRendererComponent( JTable table, 
                                                    Object    value, 
                                                    boolean   isSelected,
                                                    boolean   hasFocus, 
                                                    int       row, 
                                                    int       column )
    {
        // A null cell value yields no component.
        if ( value == null ) 
        {
            return null;
        }
        else
        {
            // The value must be a Number, since it is cast before its code is passed to setAFD.
            setAFD( ((Number)value).intValue() );

            ImageIcon icon = null;
            int width, height, desiredWidth=0, desiredHeight=0;

            if (imgAfd!=null)
            {
                BufferedImage buf = imgAfd.getImage();
                width = buf.getWidth();
                height = buf.getHeight();

                if(width>height)
                {
                    desiredWidth = 80;
                    desiredHeight = (desiredWidth * height) / width;
                    icon = new ImageIcon( buf.getScaledInstance( desiredWidth, desiredHeight, Image.SCALE_SMOOTH ) );
                }
                else
                {
                    desiredHeight = 55;
                    desiredWidth = (desiredHeight * width) / height;
                    icon = new ImageIcon( buf.getScaledInstance( desiredWidth, desiredHeight, Image.SCALE_SMOOTH ) );
                }
            }
            
            // One label instance is returned for every cell, so its text and icon are reset on
            // each call.
            renderComponent.setText( afd_string );
            renderComponent.setIcon( icon );
            renderComponent.setVerticalTextPosition(SwingConstants.BOTTOM);
            renderComponent.setHorizontalTextPosition(SwingConstants.CENTER);
            renderComponent.setOpaque(true);

            return renderComponent;
        }
    }
}
