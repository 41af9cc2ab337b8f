/*
 * Shows a fixed, read-only reference dialog listing suggested encoding bitrates for each video
 * configuration on two outputs. init builds a header made of an info icon and a wrapped text, a
 * four-row table filled from static arrays, and a Close button that disposes the window. The first
 * table column uses an inner renderer that forces the bold header font onto each of its cells.
 * main opens the dialog with no owner frame.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.JDialogAnimated;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class BitrateInformationDialog extends JDialogAnimated
{
    private static final long serialVersionUID = 1L;
    
    private JTable table;
    
    /**
     * These three strings are shared by every row that uses them, so changing one changes all of
     * those cells.
     */
    private static final String STR_FAST = "100.0 Mbps";
    private static final String STR_SLOW_50 = "60.0 Mbps";
    private static final String STR_SLOW_60 = "70.0 Mbps";
    
    /**
     * The single-space header leaves the row-label column visually untitled. Each row of data must
     * have one entry per column, three in all.
     */
    private static final String[] columns = new String[] 
    { 
        " ", "Output #1", "Output #2" 
    };
    
    /**
     * JTable(Object[][], Object[]) wraps these arrays directly and leaves cells editable. An edit
     * calls setValueAt, which writes into this static array, so it would also show in dialogs
     * opened later.
     */
    private static final Object[][] data = new Object[][] 
    { 
        { " Fill & Key (60 Hz)",    STR_FAST,   STR_SLOW_60 }, 
        { " 3D (60 Hz)",            STR_SLOW_60, STR_SLOW_60 }, 
        { " Fill & Key (50 Hz)",    STR_FAST, STR_SLOW_50 },
        { " 3D (50 Hz)",            STR_SLOW_50, STR_SLOW_50 }
    };
    
    /**
     * The HTML wrapper lets the JLabel wrap the sentence over several lines instead of cutting it
     * off at the dialog width.
     */
    private static final String labelText = "<HTML>Choose the encoding bitrate in function of the type of video and audio configuration you will have.</HTML>";
    private static final Font headerFont = new Font ("Arial", Font.BOLD, 14);
    
    
    /**
     * Constructor
     * 
     * @param parent
     */
    public BitrateInformationDialog (Frame parent)
    {
        super (parent, "Bitrate Information");
        
        init ();
    }
    
    private void init ()
    {
        // Panel properties
        setPreferredSize (new Dimension (420, 250));
        // Combined with the fixed preferred size of 420x250, the layout below never has to adapt
        // to resizing.
        setResizable (false);
        
        // Label properties
        JLabel text = new JLabel (labelText);
        text.setFont (new Font ("Arial", Font.BOLD, 14));
        
        // Table properties
        table = new JTable (data, columns);
        table.setBorder (BorderFactory.createEtchedBorder ());
        table.setRowHeight (20);
        
        // Table ScrollPanel properties
        JScrollPane scrollPane = new JScrollPane ();
        // The 20-pixel empty top border separates the table from the header text.
        scrollPane.setBorder (BorderFactory.createEmptyBorder (20, 0, 0, 0));
        scrollPane.setViewportView (table);
        
        // This renderer will be set to the first column to show it differently
        BoldTableCellRenderer renderer = new BoldTableCellRenderer ();
        // Only column 0, the row labels, uses the bold renderer; the bitrate columns keep the
        // table default.
        table.getColumnModel ().getColumn (0).setCellRenderer (renderer);
        table.getTableHeader ().setFont (BitrateInformationDialog.headerFont);
        
        // Margin used in the main panel border
        final int margin = 10;
        
        // Create the close button
        JButton okButton = new JButton ("Close");
        okButton.addActionListener (new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Disposing frees the window's resources, unlike a plain hide.
                dispose ();
            }
        });
        
        // Panels 
        JPanel mainPanel = new JPanel ();
        mainPanel.setLayout (new BorderLayout ());
        mainPanel.setBorder (new EmptyBorder (margin, margin, margin, margin));
        
        JLabel icon = new JLabel (ImageManager.windowsInfo);
        icon.setBorder (BorderFactory.createEmptyBorder (0, 0, 0, 10));
        JPanel headerPanel = new JPanel ();
        headerPanel.setLayout (new BorderLayout ());
        headerPanel.add (icon, BorderLayout.WEST);
        headerPanel.add (text, BorderLayout.CENTER);
        
        JPanel oPanel = new JPanel ();
        oPanel.setLayout (new BorderLayout ());
        oPanel.add (okButton, BorderLayout.EAST);
        
        mainPanel.add (headerPanel, BorderLayout.NORTH);
        mainPanel.add (scrollPane, BorderLayout.CENTER);
        mainPanel.add (oPanel, BorderLayout.SOUTH);
        
        // Add the main panel
        add (mainPanel);
        // pack sizes the window from the preferred size set at the start of init.
        pack ();
    }
    
    
    public static void main (String[] args)
    {
        new BitrateInformationDialog (null).setVisible (true);
    }
    
    /**
     * Inner class to render the bold cells
     */
    class BoldTableCellRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;
        
        public BoldTableCellRenderer ()
        {
            super ();
            setFont (BitrateInformationDialog.headerFont);
            
        }
        
        @Override
        public void setValue (Object v)
        {
            // DefaultTableCellRenderer resets the font to the table's font in
            // getTableCellRendererComponent before it calls setValue, so setting it here is what
            // keeps each label cell bold.
            setFont (BitrateInformationDialog.headerFont);
            super.setValue (v);
        }
    }
}
