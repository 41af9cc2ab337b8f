/*
 * Shows a grid of selectable picture panels, one per AFD choice plus a "No AFD" entry, and reports
 * the chosen code to property-change listeners under "AFDvalue". A static block loads the images
 * and caption attributes once. The constructor then builds either two columns (4:3 and 16:9, 20
 * panels) or only the 16:9 column (10 panels). showDialog wraps the panel in a modal dialog,
 * preselects the current code and blocks; mouse clicks call selectPanel, which marks the choice
 * with a flagged red PanelBorder. Apply and OK fire the event, a double click presses OK, and OK
 * or Cancel then run cleanUp to detach listeners and dispose the dialog.
 */
package com.briberia.apps.hmp.afd;

import com.briberia.apps.hmp.FireButtonClickAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.text.AttributedString;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
  * A GUI class that allows user to choose an AFD. The user has 2 modes of operation:<br>
  * <ul>
  * <li>It either allows user to show all AFD values (4:3 and 16:9 frames)</li>
  * <li>OR only allow to choose AFD values for the 16:9 frame</li>
  * </ul>
  */
public class AFDSelectionPanelSMPTE extends JPanel
{	
	/**
	 * The first ten names are the 4:3 pictures and the last ten the 16:9 ones; position i is the
	 * key in mapImages and must match caption AFD_STR2[i].
	 */
	private final static String[] imageNames = 
	{
		"4_3_2.gif", "4_3_3.gif", "4_3_4.gif", "4_3_8.gif", "4_3_9.gif", "4_3_10.gif", "4_3_11.gif", "4_3_13.gif", "4_3_14.gif", "4_3_15.gif",
		"16_9_2.gif", "16_9_3.gif", "16_9_4.gif", "16_9_8.gif", "16_9_9.gif", "16_9_10.gif", "16_9_11.gif", "16_9_13.gif", "16_9_14.gif", "16_9_15.gif",		
	};	
	
	/**
	 * Captions, index-aligned with imageNames; setText joins the two parts of a row with one
	 * space.
	 */
	public static final String[][] AFD_STR2 =
	{
		{"16:9 LB Top Image","in a 4:3 Frame"},
		{"14:9 LB Top Image","in a 4:3 Frame"},
		{">16:9 LB Center Image","in a 4:3 Frame"},
		{"4:3 FF Image","in a 4:3 Frame"}, 
		{"4:3 FF Image","in a 4:3 Frame"},
		{"16:9 LB Image", "in a 4:3 Frame"},
		{"14:9 LB Image", "in a 4:3 Frame"},
		{"4:3 Image S&P 14:9","in a 4:3 Frame"},
		{"16:9 LB Image S&P 14:9", "in a 4:3 Frame"},
		{"16:9 LB Image S&P 4:3", "in a 4:3 Frame"},
		{"16:9 FF Image", "in a 16:9 Frame"}, 
		{"14:9 PB Image", "in a 16:9 Frame"},
		{">16:9 LB Center Image","in a 16:9 Frame"},
		{"16:9 FF Image", "in a 16:9 Frame"}, 
		{"4:3 PB Image", "in a 16:9 Frame"},
		{"Protected 16:9 FF Image", "in a 16:9 Frame"},
		{"14:9 PB Image", "in a 16:9 Frame"},
		{"4:3 PB Image S&P 14:9", "in a 16:9 Frame"},
		{"16:9 Image S&P 14:9", "in a 16:9 Frame"},
		{"16:9 Image S&P 4:3", "in a 16:9 Frame"}
	};	
	
	/**
	 * Row 0 feeds the 4:3 column and row 1 the 16:9 column; element i is both the number label of
	 * grid row i and the indx folded into that panel's afdcode.
	 */
	private static final int[][] NORMALIZED =
	{
		{  2,	3,	4,	8,	9,	10,	11,	13,	14,	15  }, 	{  2,	3,	4,	8,	9,	10,	11,	13,	14,	15  },
	};

	/**
	 * Filled once by loadImages and shared by every instance; keys are Integer positions into
	 * imageNames.
	 */
	private static HashMap mapImages = new HashMap();
	/**
	 * Static, so setBG on any ImagePanel changes the value every panel's getBG returns.
	 */
	private static Color bg = new Color(175, 139, 189);
	/**
	 * Font, size and colour applied to every caption's AttributedString.
	 */
	private static HashMap attStringMapProperty = new HashMap();

	private final static String TXT_APPLY 	= "Apply";
	private final static String TXT_REMOVE	= "No AFD";
	private final static String TXT_OK 		= "OK";
	private final static String TXT_CLOSE 	= "Cancel";

	private JPanel pnlControl;

	private JPanel pnlImages;	
	/**
	 * Holds 20 panels in show-all mode and 10 otherwise; in 16:9-only mode entry i shows the
	 * picture and caption at position i + 10.
	 */
	private ImagePanel[] pnlSelections;
	private ImagePanel pnlNoSelection;

	private AFDMouseListener  mlistener = new AFDMouseListener();
	private AFDClickListener  clistener = new AFDClickListener();
	
	private JButton btnClose;
	private JButton btnOK;
	private JButton btnRemove;
	private JButton btnApply;

	private boolean armed;
	/**
	 * armedIndex keeps what getSelectedPanelIndex returned at the last setArmed call, -1 when
	 * nothing was selected.
	 */
	private int selectedIndex = -1, armedIndex = -1;
	private boolean showAllAFD;
	private AFDPanelDialog afdDialog;
	private static final int MAX_AFD_16_9 = 10; // offset of the 16:9 entries when only those are shown

	/**
	 * The panel whose afdcode Apply and OK report; stays null until a selectPanel call matches
	 * something.
	 */
	private ImagePanel selectedPanel = null;
	
	/**
	 * Static initialisers run in text order, so mapImages and imageNames already exist when
	 * loadImages runs here.
	 */
	static // static initilisation
	{
		attStringMapProperty.put (TextAttribute.FAMILY, "SansSerif");
		attStringMapProperty.put (TextAttribute.SIZE, new Float(10) );
		attStringMapProperty.put (TextAttribute.FOREGROUND, Color.BLACK);

		loadImages();		
	}	
		
/**
 * The layout mode is fixed here, because initComponents builds the whole grid once from it.
 */
public AFDSelectionPanelSMPTE(boolean showAllAFD)
{
	this.showAllAFD = showAllAFD;
	initComponents();	
}
	
/**
 * Gets the index of the selected panel
 *
 * @return The selected index value
 */
	private int getSelectedPanelIndex() 
	{
		// Returns the first panel whose border carries the selected flag. In 16:9-only mode the
		// position is shifted by MAX_AFD_16_9, so both modes use the AFD_STR2 scale; for example
		// panel 3 gives 13.
		int i = -1;
		for (int j = 0; j < pnlSelections.length; j++) 
		{
			if (((PanelBorder) pnlSelections[j].getBorder()).isSelected) 
			{
				i = j;
				break;
			}
		}
		if (i == -1) return -1;

		return showAllAFD ? i : i + MAX_AFD_16_9;
	}
	
	public ImagePanel getArmedPanel()
	{
		// Undoes the offset added by getArmedPanelIndex, so index 13 in 16:9-only mode maps back
		// to pnlSelections[3].
		int i = getArmedPanelIndex();
		if (i == -1)
			return null;
		return pnlSelections[showAllAFD ? i : i - MAX_AFD_16_9];
	}
	
	public int getArmedPanelIndex() 
	{		
		// Same scan as getSelectedPanelIndex, but it tests the armed flag.
		int i = -1;
		for( int j = 0; j < pnlSelections.length; j++) 
		{
			if( ((PanelBorder) pnlSelections[ j ].getBorder()).armed )
			{
				i = j;
				break;	
			}
		}
		if (i == -1) 
			return -1;
		
		return showAllAFD ? i : i + MAX_AFD_16_9;
	} 	

	void setArmed(boolean b)
	{
		// Arms the currently selected panel, not an arbitrary one; with no selection only the flag
		// changes. Because that border is also selected, refreshColor gives it the
		// armed-and-selected colour.
		armed = b;			
		armedIndex = getSelectedPanelIndex();
		if (armedIndex == -1)
			return;
		((PanelBorder) pnlSelections[showAllAFD ? armedIndex : armedIndex - MAX_AFD_16_9].getBorder()).setArmed(armed);
	}

private JLabel addLabel(String text, int col, int row)
{
	// Places a centred label in the given grid cell of pnlImages with a black 2-pixel PanelBorder,
	// and returns it so the caller can size it.
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.gridx = col;
	gbc.gridy = row;
	gbc.fill = GridBagConstraints.BOTH;
	
	JLabel lbl = new JLabel(text);
	pnlImages.add(lbl, gbc);

	lbl.setHorizontalAlignment(SwingConstants.CENTER);
	lbl.setBorder( new PanelBorder(Color.BLACK, 2));
	
	return lbl;
}
/**
 * Custom component initialization
 */
private void initComponents() 
{
	pnlControl = new JPanel();
	pnlImages = new JPanel();
	pnlImages.setLayout(new GridBagLayout());
	// The array size must match the number of panels the loops below create.
	pnlSelections = (ImagePanel[]) new ImagePanel[showAllAFD ? 20 : 10];
	
	// putting static labels
	addLabel("AFD",		0, 0 ) .setPreferredSize( new Dimension(30, 30) );
	// Header row 0 puts AFD numbers in columns 0 and 3, 4:3 pictures in column 1 and 16:9 pictures
	// in column 2; in 16:9-only mode the 16:9 header moves to column 1.
	if (showAllAFD)
		addLabel("4:3", 	1, 0 ) .setPreferredSize( new Dimension(205,30) );

	addLabel("16:9", 	showAllAFD ? 2 : 1, 0) .setPreferredSize( new Dimension(205,30) );
	
	if (showAllAFD)
		addLabel("AFD", 	3, 0) .setPreferredSize( new Dimension(30,30) );
	
	// Row 1 holds the "No AFD" choice, flanked by "0" labels and spanning two columns.
	addLabel("0",		0, 1 ) .setPreferredSize( new Dimension(30,50) );
	addLabel("0",		3, 1 ) .setPreferredSize( new Dimension(30,50) );
	
	// setImage with false and 0 gives this panel afdcode 0, the code that selectPanel(int) treats
	// as no AFD.
	this.pnlNoSelection = new ImagePanel(3);
	this.pnlNoSelection.setPreferredSize( new Dimension(205,120) );
	this.pnlNoSelection.setText( new String [] { TXT_REMOVE, ""});
	this.pnlNoSelection.setImage( new ImageIcon(AFDSelectionPanelSMPTE.class.getResource
		("/com/briberia/apps/hmp/afd/images/noselection.gif")).getImage(), false, 0);
	this.pnlNoSelection.addMouseListener(this.mlistener);
	this.pnlNoSelection.setBorder( new PanelBorder(Color.BLACK, 2));
	
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.gridx = 1; gbc.gridy = 1; gbc.gridwidth = 2; 
	gbc.fill = GridBagConstraints.BOTH;
	
	this.pnlImages.add(this.pnlNoSelection, gbc);	
	
	// Choice rows start at 2 because rows 0 and 1 are taken by the headers and the "No AFD" row.
	int rowOffset = 2;
	if (showAllAFD)
	{	
		// 4:3 column: is169 is false, so afdcode is indx << 3; for example indx 10 gives 80.
		for (int i = 0; i < 10; i++) 
		{
			addLabel( String.valueOf(NORMALIZED[0][i]),		0, i + rowOffset) .setPreferredSize( new Dimension(30, 120) );
			
			pnlSelections[ i ] = new ImagePanel(3);		
			pnlSelections[ i ].setPreferredSize( new Dimension(205,120) );
			pnlSelections[ i ].setText( AFD_STR2[i] );
			pnlSelections[ i ].setImage((Image) mapImages.get(new Integer(i)), false, NORMALIZED[0][i]);

			GridBagConstraints gbc2 = new GridBagConstraints();
			gbc2.gridx = 1; gbc2.gridy = i + rowOffset;  gbc2.fill = GridBagConstraints.BOTH;
			pnlImages.add( pnlSelections[ i ], gbc2 );
			pnlSelections[ i ].addMouseListener( mlistener);
			pnlSelections[ i ].setBorder( new PanelBorder( Color.BLACK, 2));
		}
		
		// j walks 10..19 to fill the second half of pnlSelections with the 16:9 pictures and
		// captions. is169 adds 4, so indx 10 gives 84.
		for (int i = 0, j = 10; i < 10; i++, j++) 
		{
			addLabel( String.valueOf((NORMALIZED[1][i])),		3, i + rowOffset) .setPreferredSize( new Dimension(30, 120) );
			
			pnlSelections[ j ] = new ImagePanel(3);
			pnlSelections[ j ].setPreferredSize( new Dimension(205,120));
			pnlSelections[ j ].setText( AFD_STR2[j] );
			pnlSelections[ j ].setImage((Image) mapImages.get(new Integer(j)), true, NORMALIZED[1][i]);

			GridBagConstraints gbc2 = new GridBagConstraints();
			gbc2.gridx = 2; 	gbc2.gridy = i + rowOffset;  gbc2.fill = GridBagConstraints.BOTH;
			pnlImages.add( pnlSelections[ j ], gbc2 );
			pnlSelections[ j ].addMouseListener( mlistener);
			pnlSelections[ j ].setBorder( new PanelBorder(Color.BLACK, 3));
		}
	}
	else
	{
		// 16:9-only mode: panel i shows entry j = i + 10 in column 1, the same offset the index
		// getters add and remove with MAX_AFD_16_9.
		for (int i = 0, j = 10; i < 10; i++, j++) 
		{
			addLabel( String.valueOf(NORMALIZED[1][i]),		0, i + rowOffset) .setPreferredSize( new Dimension(30, 120) );
			
			pnlSelections[ i ] = new ImagePanel(3);		
			pnlSelections[ i ].setPreferredSize( new Dimension(205,120) );
			pnlSelections[ i ].setText( AFD_STR2[j] );
			pnlSelections[ i ].setImage((Image) mapImages.get(new Integer(j)), true, NORMALIZED[1][i]);

			GridBagConstraints gbc2 = new GridBagConstraints();
			gbc2.gridx = 1; gbc2.gridy = i + rowOffset;  gbc2.fill = GridBagConstraints.BOTH;
			pnlImages.add( pnlSelections[ i ], gbc2 );
			pnlSelections[ i ].addMouseListener( mlistener);
			pnlSelections[ i ].setBorder( new PanelBorder(Color.BLACK, 3));
		}		
	}

	this.setLayout(new BorderLayout());

	JScrollPane pnlScr = new JScrollPane();
	
	add (pnlScr, BorderLayout.CENTER);
	pnlScr.setViewportView(pnlImages);
	
	// A replacement scrollbar, so that one arrow step moves 50 pixels and one page step moves 400.
	JScrollBar bar = new JScrollBar(SwingConstants.VERTICAL);
	bar.setUnitIncrement(50);
	bar.setBlockIncrement(400);
	pnlScr.setVerticalScrollBar(bar);
	
	add (pnlControl, BorderLayout.SOUTH);
	
	// All three buttons share clistener, which tells them apart by their text, so the texts must
	// stay equal to the TXT_ constants.
	btnClose = new JButton();	
	btnOK = new JButton();
	btnApply = new JButton();
	
	btnClose.setText(TXT_CLOSE);
	btnOK.setText(TXT_OK);
	btnApply.setText(TXT_APPLY);
	
	btnClose.addActionListener(clistener);	
	btnOK.addActionListener(clistener);
	btnApply.addActionListener(clistener);
	
	pnlControl.add(btnOK);
	pnlControl.add(btnClose);
	pnlControl.add(btnApply);
}

/**
 * The dialog is modal, so setVisible blocks until Cancel or OK run cleanUp and dispose it. Escape
 * and Enter are bound to actions built from btnClose and btnOK.
 */
public void showDialog( Component owner, String title, int currentAFD, int width, int height)
{
	afdDialog = new AFDPanelDialog(owner, title, true, this);
	afdDialog.setSize(width, height);
	JComponent rootPane = afdDialog.getRootPane();
	rootPane.getActionMap().put("Cancel", new FireButtonClickAction(btnClose));
	rootPane.getActionMap().put("Ok", new FireButtonClickAction(btnOK));
	rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
	rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Ok");

	// Preselecting before setVisible makes the current code visible as soon as the dialog opens.
	selectPanel(currentAFD);
	
	afdDialog.setLocationRelativeTo(null);
	afdDialog.setVisible(true);
	
	owner = afdDialog = null;
}

private void selectPanel(int afdcode)
{
	// Code 0 picks the "No AFD" panel but leaves every border as it is. Any other code is compared
	// with each panel's afdcode; for example 68 (4 | 8 << 3) matches the 16:9 panel with indx 8. A
	// code that matches nothing leaves the selection unchanged.
	if(afdcode == 0) // special
		selectedPanel = pnlNoSelection;
	else
	{
		for(int i = 0; i < pnlSelections.length; i++)
		{
			if(pnlSelections[i].afdcode == afdcode)
				selectPanel(pnlSelections[i]);
		}
	}
}

private void selectPanel(ImagePanel pn)
{
	// The selected flag lives on the border, so a fresh red border flagged selected marks the
	// choice. Fresh black borders on the other panels clear their flags, which keeps at most one
	// panel in pnlSelections flagged.
	selectedPanel = pn;	
	PanelBorder selectedBorder = new PanelBorder(Color.RED, 2);
	selectedBorder.isSelected = true;
	selectedPanel.setBorder(selectedBorder);

	if(pn != pnlNoSelection)
		pnlNoSelection.setBorder(new PanelBorder(Color.BLACK, 2));
		
	for(int i = 0; i < pnlSelections.length; i++)
	{
		 if(pnlSelections[i] != pn)
		 	pnlSelections[i].setBorder(new PanelBorder(Color.BLACK, 2));
	}	
}
 
public void set43ImagePanelEnabled(boolean b)
{
	// Only in show-all mode, where entries 0..9 are the 4:3 column; it sets their active flag and
	// repaints.
	if (pnlSelections == null || !showAllAFD)
		return;
	
	for (int i = 0; i < 10; i++) 
	{
		pnlSelections[ i ].active = b;
	}
	repaint();
}

// releases the listeners and disposes the dialog
public void cleanUp()
{
	// Runs on Cancel and OK: detaches the mouse listener from pnlSelections and the action
	// listener from the buttons, then disposes the dialog if one is open.
	for (int i = 0; i < pnlSelections.length; i++) 
		pnlSelections[i].removeMouseListener(mlistener);

	btnApply.removeActionListener(clistener);
	btnClose.removeActionListener(clistener);	
	btnOK.removeActionListener(clistener);
	
	if (afdDialog != null)
	{
		afdDialog.dispose();
		afdDialog = null;
	}
}

//------- inner class begins --------

private class AFDPanelDialog extends JDialog
{
	public AFDPanelDialog(Component owner, String title, boolean modal, AFDSelectionPanelSMPTE afd)
	{
		// The dialog's owner is the frame that contains owner; pack sizes it first, and showDialog
		// then overrides the size.
		super(JOptionPane.getFrameForComponent(owner), title, modal);
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(afd);
		pack();
	}
}

private static void loadImages()
{
	// Each name is resolved as a class-path resource under the images folder and stored under its
	// array position.
	for(int i = 0; i < imageNames.length; i++)
	{
		ImageIcon ii = new ImageIcon(AFDSelectionPanelSMPTE.class.getResource
			("/com/briberia/apps/hmp/afd/images/" + imageNames[i]));
		mapImages.put(new Integer(i), ii.getImage());
	}
}

/** a sub-class customised borderline that changes color with selection
  */
private class PanelBorder extends LineBorder
{
	/**
	 * isSelected is read by getSelectedPanelIndex and armed by getArmedPanelIndex.
	 */
	boolean isSelected, armed;
	Color unselectedColor = Color.DARK_GRAY;
	final Color selectedColor = Color.BLUE, armedColor = Color.RED, armedSelectedColor = Color.MAGENTA;
		
	public PanelBorder(Color color, int thickness) 
	{
		super(color, thickness);
       	// Keeps the construction colour so that refreshColor can restore it when both flags are
       	// cleared.
       	unselectedColor = color;        
	}
		
	void setSelected(boolean b)
	{
		// Returns early only when the state is unchanged and the border is not armed; otherwise it
		// clears the armed flag as well.
		if (isSelected == b && (!armed))
			return;

		armed = false;
		isSelected = b;
		refreshColor();
	}

	void refreshColor()
	{
		// Order of precedence: armed and selected gives magenta, armed alone red, selected alone
		// blue, and otherwise the construction colour, written into LineBorder's lineColor.
		if (armed) 
		{
			lineColor = armedColor;		 
			
			if (isSelected) 		
				lineColor = armedSelectedColor;		 
		} 
		else if (isSelected) 
		{
			lineColor = selectedColor;
		} 
		else 
		{
			lineColor = unselectedColor;
		}
	}

	void setArmed(boolean b)
	{
		if (armed == b)
			return;

		armed = b;
		refreshColor();
	}

	boolean isArmed()
	{
		return armed;
	}
}

private class AFDClickListener implements ActionListener
{
	public void actionPerformed(ActionEvent evt) 
	{
		
		// Only the three buttons carry this listener, so the source is always a JButton, and the
		// branch is chosen by its text.
		JButton btn = (JButton) evt.getSource();
			
		if (btn != null) 
		{
			if (btn.getText().equals(TXT_APPLY)) 
			{
				// The old value -1 never equals an afdcode, which is never negative, so
				// PropertyChangeSupport delivers the event even when the same code is applied
				// again.
				if (selectedPanel != null)
					firePropertyChange("AFDvalue", -1, selectedPanel.afdcode);
			}
			else if (btn.getText().equals(TXT_CLOSE)) 
				cleanUp();
			else if (btn.getText().equals(TXT_OK)) 
			{
				if (selectedPanel != null)
					firePropertyChange("AFDvalue", -1, selectedPanel.afdcode);

				cleanUp();
			}
		}
  	}
}

private class AFDMouseListener extends MouseAdapter
{
	JPanel lastSelected;
	public void mouseClicked(MouseEvent evt)
	{
		// This listener is only added to ImagePanels, so the cast holds. A second click presses
		// OK, shown pressed for 100 ms, which reports the choice and closes.
		ImagePanel panel = (ImagePanel) evt.getSource();
		selectPanel(panel);
		panel.repaint();

		if (evt.getClickCount() > 1)
			btnOK.doClick(100);
	}
}

public class ImagePanel extends JPanel
{
	/**
	 * img keeps the original; the border draws a BufferedImage copy made by toBufferedImage.
	 */
	Image img;
	public boolean is169;
	public int indx;
	public int afdcode = 0;
	AttributedString attrStr;	
	
	/**
	 * Stored from the constructor argument; every panel here passes 3.
	 */
	int gap = 0;

	boolean active = true;
	String PanelText = "";
	JPanel imgPanel;  
	JLabel lblPanel;
	
	/**
	 * getBG and setBG read and write the outer class's static bg, not a per-panel field.
	 */
	Color getBG()
	{
		return bg;
	}
	
	void setBG(Color bg)
	{
		AFDSelectionPanelSMPTE.bg = bg;
	}

	ImagePanel()
	{
		this(0);
	}
	
	/**
	 * The picture is drawn in the 205x90 centre panel through its border, and the caption label
	 * sits below it.
	 */
	ImagePanel(int gap) 
	{
		this.gap = gap;
		setLayout(new BorderLayout() );		
		
		this.imgPanel = new JPanel();
		this.imgPanel.setPreferredSize( new Dimension(205, 90) );
		this.imgPanel.setOpaque(true);
		this.lblPanel = new JLabel();
		this.lblPanel.setOpaque(true);
		
		add(this.imgPanel, BorderLayout.CENTER);
		add(this.lblPanel, BorderLayout.SOUTH);
	}
	
	boolean isActive()
	{
		return active;
	}
	
	public boolean hasAlpha(Image im) 
	{
		// A BufferedImage reports alpha through its colour model; any other image has one pixel
		// grabbed to obtain its colour model, and an interrupt is ignored.
		if (im instanceof BufferedImage)
			return ((BufferedImage) im).getColorModel().hasAlpha();
		
	    PixelGrabber pg = new PixelGrabber(im, 0, 0, 1, 1, false);
	    try 
	    {
	    	pg.grabPixels();
	    } 
	    catch (InterruptedException e) { }
	    ColorModel cm = pg.getColorModel();
	    
	    return cm.hasAlpha();
	}

	public  BufferedImage toBufferedImage( Image image )
	{
		if (image instanceof BufferedImage)
		{
			return (BufferedImage) image;
		}
		
		if (image == null)
			return null;

		// Wrapping in ImageIcon waits for loading to finish, so getWidth(null) and getHeight(null)
		// below return real sizes.
		image = new ImageIcon(image).getImage();
		
	    boolean hasAlpha = hasAlpha(image);

	    // Create a buffered image with a format that's compatible with the screen
	    BufferedImage bi = null;
	    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	    
	    try 
	    {
	        // Determine the type of transparency of the new buffered image
	    	int transparency = Transparency.OPAQUE;
	        // Images with alpha get BITMASK transparency; all others get OPAQUE.
	        if (hasAlpha)
	        {
	            transparency = Transparency.BITMASK;
	        }

	        // Create the buffered image
	        GraphicsDevice gs = ge.getDefaultScreenDevice();
	        GraphicsConfiguration gc = gs.getDefaultConfiguration();
	        bi = gc.createCompatibleImage(image.getWidth(null), image.getHeight(null), transparency);
	    } 
	    catch (HeadlessException e) 
	    {
	        // The system does not have a screen
	    }
	    
	    // Reached when no screen is available; it falls back to ARGB or RGB depending on alpha.
	    if (bi == null) 
	    {
	        // Create a buffered image using the default color model
	    	int type = BufferedImage.TYPE_INT_RGB;
	        if (hasAlpha)
	        {
	            type = BufferedImage.TYPE_INT_ARGB;
	        }
	        
	        bi = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
	    }

		// Copy image to buffered image
	    Graphics graph = bi.createGraphics();

	    // Paint the image onto the buffered image
	    graph.drawImage(image, 0, 0, null);
	    graph.dispose();

	    return bi;
	} 	
	
	void setImage( Image im, boolean is169, int indx)
	{
		this.img = im; // transferred to CentredBackgroundBorder

		// A null image gives a border that paints nothing, and the picture panel is also hidden.
		this.imgPanel.setBorder( new CentredBackgroundBorder( toBufferedImage ( im )) );
		if (im == null)
			this.imgPanel.setVisible(false);
		else
			this.imgPanel.setVisible(true);
		
		this.is169 = is169;
		this.indx = indx;
		
		// For example is169 true with indx 8 gives 4 | 64 = 68, and the "No AFD" panel gives 0.
		afdcode = this.is169 ? 4 : 0; 
		afdcode |= (this.indx << 3);
	}
	
	void setText( String[] parts )
	{
		// parts must hold at least two strings; both the attributed copy and the label text are
		// the two parts joined with one space.
		attrStr = new AttributedString( parts[0] + ' ' + parts[1], attStringMapProperty  );
		PanelText = parts[0] + ' ' +parts[1];

		this.lblPanel.setHorizontalAlignment( SwingConstants.CENTER );
		this.lblPanel.setText(PanelText);
	}

	@Override
	public void paint(Graphics g)
	{
			super.paint(g);
	}
}

public class CentredBackgroundBorder implements Border
{
	private final BufferedImage image;
	
	public CentredBackgroundBorder(BufferedImage image) 
	{
		this.image = image;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) 
	{
		if (image == null)
			return;
		
		// Centres the picture in the component; for example width 205 and image width 181 gives x2
		// = x + 12. Larger images get negative offsets and are clipped evenly.
		int x2 = x +  (width - image.getWidth()) / 2;
		int y2 = y + (height - image.getHeight()) / 2;
		g.drawImage(image, x2, y2, null);
	}

	public Insets getBorderInsets(Component c) 
	{
		// Zero insets mean the picture takes no layout space and is drawn over the panel's own
		// area.
		return new Insets(0, 0, 0, 0);
	}

	public boolean isBorderOpaque() 
	{
		return true;
	}
}

}
