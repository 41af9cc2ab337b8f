/*
 * Builds a Swing panel of AFD preview tiles, each an image with a two-part caption, arranged in a
 * 4:3-frame column and a 16:9-frame column, with a number label beside each tile and OK, Cancel
 * and Apply buttons underneath. A tile click arms it with a red border, and a confirmed selection
 * shows blue. The buttons and double-clicks report the choice to an AFDSelectionListener.
 * showDialog places the panel in a modal dialog that stays open until cleanUp disposes it. Images
 * and caption attributes are loaded once per class, and tile state lives in each tile's
 * PanelBorder.
 */
package com.briberia.apps.hmp.afd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

/**
 * External indices run 0-7 for the 4:3 tiles and 8-13 for the 16:9 tiles, matching AFD_STR2 and
 * the image map; in SHOW_MODE_169 the tiles occupy panel positions 0-5, so methods add or subtract
 * 8 when crossing between the two numberings.
 */
public class AFDSelectionPanel extends JPanel
{
	/**
	 * ALL shows both columns, 43 only the eight 4:3 tiles, 169 only the six 16:9 tiles; the
	 * boolean constructors choose only ALL or 169.
	 */
	public static final int SHOW_MODE_ALL  = 0;
	public static final int SHOW_MODE_43   = 1;
	public static final int SHOW_MODE_169  = 2;
	
	/**
	 * Position here matches the AFD_STR2 row used for the same tile; loadImages keys each loaded
	 * image by this position.
	 */
	private static final String[] imageNames 
	= {
		"00__4_3_FF_img_in_a_4_3_frm.gif",
		"01__16_9_LB_img_in_a_4_3_frm.gif",
		"02__14_9_LB_img_in_a_4_3_frm.gif",
		"03__4_3_img_S&P_14_9_in_a_4_3_frm.gif",
		"04__16_9_LB_img_S&P_14_9_in_a_4_3_frm.gif",
		"08__16_9_LB_center_img_in_a_4_3_frm.gif",
		"06__16_9_LB_top_img_in_a_4_3_frm.gif",
		"07__14_9_LB_top_img_in_a_4_3_frm.gif",
		"10__16_9_FF_img_in_a_16_9_frm.gif",
		"09__4_3_PB_img_in_a_16_9_frm.gif",
		"11__14_9_PB_img_in_a_16_9_frm.gif",
		"13__16_9_img_S&P_14_9_in_a_16_9_frm.gif",
		"12__4_3_PB_img_S&P_14_9_in_a_16_9_frm.gif",
		"14__16_9_img_S&P_4_3_in_a_16_9_frm.gif",
	};
	
	/**
	 * Rows 0-7 describe 4:3 frames and rows 8-13 16:9 frames; ImagePanel.setText joins each pair
	 * with one space.
	 */
	public static final String[][] AFD_STR2
	= {
		{ "4:3 FF Image", "in a 4:3 Frame" },
		{ "16:9 LB Image", "in a 4:3 Frame" },
		{ "14:9 LB Image", "in a 4:3 Frame" },
		{ "4:3 Image S&P 14:9", "in a 4:3 Frame" },

		{ "16:9 LB Image S&P 14:9", "in a 4:3 Frame" }, 
		{ ">16:9 LB Center Image", "in a 4:3 Frame" }, 
		{ "16:9 LB Top Image", "in a 4:3 Frame" }, 
		{ "14:9 LB Top Image", "in a 4:3 Frame" }, 

		{ "16:9 FF Image", "in a 16:9 Frame" },
		{ "4:3 PB Image", "in a 16:9 Frame" }, 
		{ "14:9 PB Image", "in a 16:9 Frame" }, 
		{ "16:9 Image S&P 14:9", "in a 16:9 Frame" }, 

		{ "4:3 PB Image S&P 14:9", "in a 16:9 Frame" }, 
		{ "16:9 Image S&P 4:3", "in a 16:9 Frame" },		
	};
	
	/**
	 * Numbers shown in the label column when normalized: row 0 labels the eight 4:3 tiles top to
	 * bottom, row 1 the six 16:9 tiles, so the first 16:9 tile reads 8 instead of 0.
	 */
	private static final int NORMALIZED[][] = {
		{8, 10, 11, 13, 14, 4, 2, 3},
		{8, 9, 11, 14, 13, 15}
	};
	
	/**
	 * Integer position to Image, shared by every instance and filled once by the static
	 * initializer.
	 */
	private static HashMap mapImages = new HashMap();
	private static Color bg = new Color(175, 139, 189);
	/**
	 * Caption text attributes: 10-point SansSerif in black.
	 */
	private static HashMap attStringMapProperty = new HashMap();         

	static
	{
		attStringMapProperty.put(TextAttribute.FAMILY, "SansSerif");
		attStringMapProperty.put(TextAttribute.SIZE, new Float(10));
		attStringMapProperty.put(TextAttribute.FOREGROUND, Color.BLACK);
		
		loadImages();
	}

	private JPanel pnlControl;
	private JPanel pnlImages;
	/**
	 * Array position is the panel position, which differs from the external index in 16:9-only
	 * mode.
	 */
	private ImagePanel[] pnlSelections;

	private AFDMouseListener mlistener = new AFDMouseListener();
	private AFDClickListener clistener = new AFDClickListener();

	private static final String TXT_APPLY = "Apply";
	private static final String TXT_OK = "OK";
	private static final String TXT_CLOSE = "Cancel";

	private JButton btnClose, btnOK, btnApply;
	/**
	 * Last value given to setArmed; it is applied to the border of the selected tile.
	 */
	private boolean armed;
	/**
	 * Panel position of the confirmed tile as returned by checkSelIdx; stays -1 until showDialog
	 * or setRealSelectedIndex sets it.
	 */
	private int selectedIndex = -1;
	/**
	 * External index of the selected tile at the last setArmed call, or -1 when none was selected.
	 */
	private int armedIndex = -1;
		
	private AFDPanelDialog afdDialog;
	
	private AFDSelectionListener listener;
	
	/**
	 * Passing false yields the 16:9-only view with labels 0-5 instead of normalized codes.
	 */
	public AFDSelectionPanel(boolean showAll)
	{
		this(showAll, false);
	}
	
	public AFDSelectionPanel(boolean showAll, boolean normalized)
	{
		showMode = showAll ? SHOW_MODE_ALL : SHOW_MODE_169;
		this.normalized = normalized;
		initComponents();
	}
	
	public AFDSelectionPanel(boolean showAll, boolean normalized, boolean include16_9_10)
	{
		showMode = showAll ? SHOW_MODE_ALL : SHOW_MODE_169;
		this.normalized = normalized;
		this.include16_9_10 = include16_9_10;
		initComponents();
	}
	

	
	/**
	 * Always uses normalized labels; include16_9_10 adds an extra tile except in SHOW_MODE_43,
	 * where the tile count is not extended.
	 */
	public AFDSelectionPanel(int showMode, boolean include16_9_10)
	{
		this.showMode = showMode;
		this.normalized = true;
		this.include16_9_10 = include16_9_10;
		initComponents();
	}
	
	public void setAFDSelectionListener(AFDSelectionListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Finds the first border flagged selected and adds 8 in 16:9 mode, so panel position 2 reports
	 * 10; -1 means no tile is selected.
	 */
	private int getSelectedPanelIndex()
	{
		int i=-1;
		for(int j=0; j<pnlSelections.length; j++)
			if(((PanelBorder)pnlSelections[j].getBorder()).isSelected)
			{
				i = j;
				break;
			}
		if(i == -1)
			return -1;
		
		return showMode == SHOW_MODE_169 ? i + 8 : i;
	}
	
	/**
	 * Same scan for the armed flag, i.e. the clicked but unconfirmed tile; the extra tile reports
	 * 14 both in ALL mode and in 16:9 mode (position 6 + 8).
	 */
	public int getArmedPanelIndex()
	{
		int i=-1;
		for(int j=0; j<pnlSelections.length; j++)
			if(((PanelBorder)pnlSelections[j].getBorder()).armed)
			{
				i = j;
				break;
			}
		if(i == -1)
			return -1;
		
		return showMode == SHOW_MODE_169 ? i + 8 : i;
	}
	
	/**
	 * Arms or disarms the currently selected tile, not the clicked one, and does nothing when no
	 * tile is selected; the caller must repaint.
	 */
	void setArmed(boolean armed)
	{
		this.armed = armed;
		armedIndex = getSelectedPanelIndex();
		// the selected index is offset by 8 in 16:9 mode; convert back to the panel position
		int panelIndex = showMode == SHOW_MODE_169 ? armedIndex - 8 : armedIndex;
		if(armedIndex != -1 && panelIndex >= 0)
			((PanelBorder)pnlSelections[panelIndex].getBorder()).setArmed(this.armed);
	}
	

	/**
	 * Puts a centered label with a black 2-pixel PanelBorder in the given grid cell and returns it
	 * so the caller can size it.
	 */
	private JLabel addLabel(String text, int gridx, int gridy)
	{
		GridBagConstraints constraints =  new GridBagConstraints();
		constraints.gridx = gridx;constraints.gridy = gridy;
		constraints.fill = GridBagConstraints.BOTH;
		JLabel label = new JLabel(text);
		pnlImages.add(label, constraints);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setBorder(new PanelBorder(Color.BLACK, 2));
		return label;
	}
	
	/**
	 * Needs showMode, normalized and include16_9_10 already set, since they decide the tile count,
	 * which columns appear and which numbers label the rows.
	 */
	private  void initComponents()
	{
		pnlControl = new JPanel();
		pnlImages = new JPanel();
		
		pnlImages.setLayout(new GridBagLayout());
		
		// For example ALL with include16_9_10 gives 15 tiles (positions 0-13 plus 14), and 169
		// with it gives 7.
		int length = showMode == SHOW_MODE_ALL ? 14 
				: showMode == SHOW_MODE_169 ? 6 : 8;
		if(showMode != SHOW_MODE_43 && include16_9_10)
			length++;				
		pnlSelections = new ImagePanel[length];
		
		addLabel("AFD", 0, 0).setPreferredSize(new Dimension(30, 30));
		if(showMode == SHOW_MODE_ALL)
		{
						
			addLabel("4:3", 1, 0).setPreferredSize(new Dimension(200, 30));
			addLabel("16:9", 2, 0).setPreferredSize(new Dimension(200, 30));	
		}
		else if(showMode == SHOW_MODE_43)
		{
			addLabel("4:3", 1, 0).setPreferredSize(new Dimension(200, 30));
		}
		else
			addLabel("16:9", 1, 0).setPreferredSize(new Dimension(200, 30));
		
		// The right-hand header appears only when normalized, although the number labels in column
		// 3 are added either way.
		if(showMode == SHOW_MODE_ALL && normalized)
			addLabel("AFD", 3, 0).setPreferredSize(new Dimension(30, 30));
		
		GridBagConstraints constraints;
		if(showMode == SHOW_MODE_ALL)
		{
			// 4:3 tiles go to column 1, grid rows 1-8, with 2-pixel borders; caption, image and
			// array position all use i.
			for(int i=0; i<=7; i++)
			{			
				addLabel(String.valueOf(normalized ? NORMALIZED[0][i] : i), 0, i+1).setPreferredSize(new Dimension(30, 120));;
				
				pnlSelections[i] = new ImagePanel(3);
				pnlSelections[i].setPreferredSize(new Dimension(200, 120));
				pnlSelections[i].setText(AFD_STR2[i]);
				pnlSelections[i].setImage((Image)mapImages.get(new Integer(i)), true);
				constraints =  new GridBagConstraints();
				constraints.gridx = 1;constraints.gridy = i+1;
				constraints.fill = GridBagConstraints.BOTH;
				pnlImages.add(pnlSelections[i], constraints);
				pnlSelections[i].addMouseListener(mlistener);
				pnlSelections[i].setBorder(new PanelBorder(Color.BLACK, 2));
			}
			
			// i counts grid rows while j is both the external index and the array position,
			// placing the 16:9 tiles at positions 8-13 in column 2 with 3-pixel borders.
			for(int i=0, j=8; 
				i<6; 
				i++, j++)
			{			
				addLabel(String.valueOf(normalized ? NORMALIZED[1][i] : i), 3, i+1).setPreferredSize(new Dimension(30, 120));;
				
				pnlSelections[j] = new ImagePanel(3);
				pnlSelections[j].setPreferredSize(new Dimension(200, 120));
				pnlSelections[j].setText(AFD_STR2[j]);
				pnlSelections[j].setImage((Image)mapImages.get(new Integer(j)), true);
				constraints =  new GridBagConstraints();
				constraints.gridx = 2;constraints.gridy = i+1;
				constraints.fill = GridBagConstraints.BOTH;
				pnlImages.add(pnlSelections[j], constraints);
				pnlSelections[j].addMouseListener(mlistener);
				pnlSelections[j].setBorder(new PanelBorder(Color.BLACK, 3));
			}
			
			// The extra tile reuses caption and image 8 but is labeled 10, sitting at position 14
			// in grid row 7.
			if(include16_9_10)
			{
				addLabel(String.valueOf(10), 3, 7).setPreferredSize(new Dimension(30, 120));;
				pnlSelections[14] = new ImagePanel(3);
				pnlSelections[14].setPreferredSize(new Dimension(200, 120));
				pnlSelections[14].setText(AFD_STR2[8]);
				pnlSelections[14].setImage((Image)mapImages.get(new Integer(8)), true);
				constraints =  new GridBagConstraints();
				constraints.gridx = 2;constraints.gridy = 7;
				constraints.fill = GridBagConstraints.BOTH;
				pnlImages.add(pnlSelections[14], constraints);
				pnlSelections[14].addMouseListener(mlistener);
				pnlSelections[14].setBorder(new PanelBorder(Color.BLACK, 3));
			}
		}
		else if(showMode == SHOW_MODE_169)
		{
			// Array position is i while j picks caption and image 8-13; this split is why other
			// methods shift by 8 in this mode.
			for(int i=0, j=8; 
				i<6; 
				i++, j++)
			{			
				addLabel(String.valueOf(normalized ? NORMALIZED[1][i] : i), 0, i+1).setPreferredSize(new Dimension(30, 120));;
				
				pnlSelections[i] = new ImagePanel(3);
				pnlSelections[i].setPreferredSize(new Dimension(200, 120));
				pnlSelections[i].setText(AFD_STR2[j]);
				pnlSelections[i].setImage((Image)mapImages.get(new Integer(j)), true);
				constraints =  new GridBagConstraints();
				constraints.gridx = 1;constraints.gridy = i+1;
				constraints.fill = GridBagConstraints.BOTH;
				pnlImages.add(pnlSelections[i], constraints);
				pnlSelections[i].addMouseListener(mlistener);
				pnlSelections[i].setBorder(new PanelBorder(Color.BLACK, 3));
			}
			
			if(include16_9_10)
			{
				addLabel(String.valueOf(10), 0, 7).setPreferredSize(new Dimension(30, 120));;
				pnlSelections[6] = new ImagePanel(3);
				pnlSelections[6].setPreferredSize(new Dimension(200, 120));
				pnlSelections[6].setText(AFD_STR2[8]);
				pnlSelections[6].setImage((Image)mapImages.get(new Integer(8)), true);
				constraints =  new GridBagConstraints();
				constraints.gridx = 1;constraints.gridy = 7;
				constraints.fill = GridBagConstraints.BOTH;
				pnlImages.add(pnlSelections[6], constraints);
				pnlSelections[6].addMouseListener(mlistener);
				pnlSelections[6].setBorder(new PanelBorder(Color.BLACK, 3));
			}
		}		
		else if(showMode == SHOW_MODE_43)
			for(int i=0; 
				i<=7; 
				i++)
			{			
				addLabel(String.valueOf(normalized ? NORMALIZED[0][i] : i), 0, i+1).setPreferredSize(new Dimension(30, 120));;
				pnlSelections[i] = new ImagePanel(3);
				pnlSelections[i].setPreferredSize(new Dimension(200, 120));
				pnlSelections[i].setText(AFD_STR2[i]);
				pnlSelections[i].setImage((Image)mapImages.get(new Integer(i)), true);
				constraints =  new GridBagConstraints();
				constraints.gridx = 1;constraints.gridy = i+1;
				constraints.fill = GridBagConstraints.BOTH;
				pnlImages.add(pnlSelections[i], constraints);
				pnlSelections[i].addMouseListener(mlistener);
				pnlSelections[i].setBorder(new PanelBorder(Color.BLACK, 2));
			}
			
		// The tile grid scrolls in the center and the buttons sit below it.
		setLayout(new BorderLayout());
		JScrollPane scrollImages = new JScrollPane();
		add(scrollImages, BorderLayout.CENTER);
		scrollImages.setViewportView(pnlImages);
		add(pnlControl, BorderLayout.SOUTH);

		btnClose = new JButton(TXT_CLOSE);
		btnOK = new JButton(TXT_OK);
		btnApply = new JButton(TXT_APPLY);		

		// link up button listeners
		btnClose.addActionListener(clistener);
		btnOK.addActionListener(clistener);
		btnApply.addActionListener(clistener);		

		// set button fonts
		btnClose.setFont(Constants.fnt10);
		btnOK.setFont(Constants.fnt10);
		btnApply.setFont(Constants.fnt10);

		pnlControl.add(btnOK);
		pnlControl.add(btnClose);
		pnlControl.add(btnApply);			
	}	

	/**
	 * Clamps the requested external index, selects that tile and then blocks in setVisible until
	 * the modal dialog closes, normally through cleanUp; width and height are set after the dialog
	 * packs itself, so they replace the packed size.
	 */
	public void showDialog(
			Component parent, String title, 
			int selectIndex, int width, int height) 
	{
		selectedIndex = checkSelIdx(selectIndex);
		afdDialog = new AFDPanelDialog(parent, title, true, this);
						
		afdDialog.setSize(width, height);
		selectPanel();
		afdDialog.setVisible(true);
		// Reached only after the modal dialog closes; clearing the reference keeps a later cleanUp
		// from disposing it again.
		afdDialog = null;
	}

	/**
	 * Marks selectedIndex as selected and every other tile unselected; setSelected also drops any
	 * armed state, so pending red highlights vanish. selectedIndex must be a valid panel position.
	 */
	private void selectPanel()
	{	
		PanelBorder border = (PanelBorder)pnlSelections[selectedIndex].getBorder();
		// The next click on another tile disarms this one instead of an older tile.
		mlistener.lastSelected = pnlSelections[selectedIndex];
		border.setSelected(true);
		for(int i=0; i<selectedIndex; i++)
			((PanelBorder)pnlSelections[i].getBorder()).setSelected(false); 
		for(int i=selectedIndex+1; i<pnlSelections.length; i++)
			((PanelBorder)pnlSelections[i].getBorder()).setSelected(false); 					
	}
	
	/**
	 * Takes an external index but stores the panel position, then repaints to show the new
	 * borders.
	 */
	public void setRealSelectedIndex(int index)
	{
		selectedIndex = checkSelIdx(index);
		selectPanel();
		this.repaint();
	}
	
	/**
	 * In 16:9 mode subtracts 8, raises negatives to 0 and caps at the last tile (5, or 6 with the
	 * extra tile): 10 gives 2, 3 gives 0, 20 gives 5. Other modes only raise negatives to 0, so
	 * callers must stay below the tile count.
	 */
	private int checkSelIdx(int index)
	{
		int ret = (showMode == SHOW_MODE_169 ?  
				index - 8 : index);
		if(ret < 0)
			ret = 0;
		if(showMode == SHOW_MODE_169)
		{
			ret = include16_9_10 ? (ret > 6 ? 6 : ret) 
					: (ret > 5 ? 5 : ret);
		}	
		return ret;
	}
	
	/**
	 * Returns the panel position; in 16:9 mode it is 8 less than the index given to
	 * setRealSelectedIndex.
	 */
	public int getRealSelectedIndex()
	{
		return selectedIndex;
	}
	
	/**
	 * Reapplies the stored selection, which also clears any armed highlight.
	 */
	public void refreshSelectedIndex()
	{	
		selectPanel();
		this.repaint();
	}
	
	/**
	 * Detaches the tile mouse handlers and the Cancel and OK handlers, drops the listener and
	 * disposes an open dialog, which ends the modal wait in showDialog; afterwards tile clicks no
	 * longer arm anything.
	 */
	public void cleanUp()
	{
		for(int i=0; i<pnlSelections.length; i++)			
			pnlSelections[i].removeMouseListener(mlistener);
		// remove button listeners
		btnClose.removeActionListener(clistener);
		btnOK.removeActionListener(clistener);		
		listener = null;
		if(afdDialog != null)
		{
			afdDialog.dispose();
			afdDialog = null;
		}
	}
	
	/**
	 * Loads each image from the classpath by absolute resource path, keyed by its position in
	 * imageNames.
	 */
	private static void loadImages()
	{
		ImageIcon icon = null;
		for(int i=0; i<imageNames.length; i++)
		{			
			icon = new ImageIcon(AFDSelectionPanel.class.getResource( "/com/briberia/icontrol/images/afd/" + imageNames[i]));    	

			mapImages.put(new Integer(i), icon.getImage());
		}		
	}
	
	// private listener classes
	private class AFDClickListener implements ActionListener {

		/**
		 * Without a listener no button does anything, Cancel included; Apply notifies and keeps
		 * the dialog open, OK notifies and then closes it.
		 */
		public void actionPerformed(ActionEvent e) {

			JButton button = (JButton)e.getSource();
			if(button == null)
				return;

			if(button.getText().equals(TXT_APPLY))
			{
				if(listener != null)
					listener.afdApply(AFDSelectionPanel.this);
			}
			else if(button.getText().equals(TXT_CLOSE))
			{
				if(listener != null)				
					cleanUp();
			}
			else if(button.getText().equals(TXT_OK))
			{
				if(listener != null)
				{
					listener.afdApply(AFDSelectionPanel.this);
					cleanUp();	
				}
				
			}
		}
	}
	
	/**
	 * A mouse listener class.
	 */
	private class AFDMouseListener extends MouseAdapter {

		/**
		 * Tile whose armed flag is cleared when a different tile is clicked; selectPanel also sets
		 * it.
		 */
		JPanel lastSelected;

		/**
		 * Mouse clicked callback method.
		 * 
		 * @param e the mouse event class
		 */
		public void mouseClicked(MouseEvent e) {
			
			// The cast relies on this listener being attached only to ImagePanels, as
			// initComponents does.
			ImagePanel pnlImage = (ImagePanel)e.getSource();
			if(!pnlImage.isActive())
				return;
			
			PanelBorder border = (PanelBorder)pnlImage.getBorder();
			// change border highlighting
			if(!border.isSelected)
			{
				border.setArmed(true);
			}
			// Keeps at most one tile armed through clicks by disarming and repainting the previous
			// one.
			if(lastSelected != null && lastSelected != pnlImage)
			{
				((PanelBorder)lastSelected.getBorder()).setArmed(false);
				lastSelected.repaint();
			}
			lastSelected = pnlImage;
			pnlImage.repaint();
			// A double-click on an unselected tile confirms at once, just as OK does.
			if(!border.isSelected && e.getClickCount()>1 
				&& listener != null)
			{
				listener.afdApply(AFDSelectionPanel.this);
				cleanUp();	
			}	
		}
	}

	// private panel classes
	private class ImagePanel extends JPanel
	{
		Image img;
		boolean is169;
		AttributedString attrStr;
		
		/**
		 * Inset used for the background, the image offset and the caption position.
		 */
		int gap = 0;

		boolean active = true;

		ImagePanel()
		{
			this(0);
		}

		ImagePanel(int gap)
		{
			super();

			this.gap = gap;
		}

		boolean isActive()
		{
			return active;
		}

		void setImage(Image img, boolean is169)
		{
			this.img = img;
			this.is169 = is169;
		}
		
		void setText(String[] txts)
		{
			attrStr = new AttributedString(txts[0] + ' ' + txts[1], attStringMapProperty);
		}

		/**
		 * With gap 3 on a 200x120 tile, the background fills 194x114 from (3,3), the image starts
		 * at (6,6) and the caption baseline sits at y 114.
		 */
		public void paint(Graphics g) 
		{  
			super.paint(g);			
			g.setColor(bg); 			
			g.fillRect(gap, gap, this.getWidth() - 2*gap, this.getHeight() - 2*gap); 
			
			
			if(img != null)
			{
				// The image is drawn at its natural size, not scaled to the tile.
				g.drawImage(img, gap*2, gap*2, null);
				
				// The caption is drawn only when an image exists.
				if(attrStr != null)
				{
					g.setColor(Color.black);
					((Graphics2D)g).drawString(attrStr.getIterator(), gap, 
						this.getHeight() - 2 *gap);
				}
			}
		}		
	}
	
	/**
	 * lineColor reflects state by priority: red when armed, else blue when selected, else the
	 * constructor color.
	 */
	private class PanelBorder extends LineBorder
	{
		boolean isSelected;
		boolean armed;
		
		/**
		 * Replaced by the constructor argument.
		 */
		Color unselectedColor = Color.DARK_GRAY;
				
		final Color selectedColor = Color.BLUE;
		final Color armedColor = Color.RED;
		
		public PanelBorder(Color unselectedColor, int thickness)
		{
			super(unselectedColor, thickness);
			
			this.unselectedColor = unselectedColor;
		}
		
		/**
		 * Acts only when the selection changes or the tile is armed, and both cases clear armed so
		 * the color falls back to blue or the unselected color; the caller must repaint.
		 */
		void setSelected(boolean isSelected)
		{
			if(this.isSelected != isSelected 
				|| armed)
			{
				armed = false;
				this.isSelected = isSelected;
				refreshColor();
				lineColor = this.isSelected ? 
					selectedColor : unselectedColor;
			}
					
		}

		void refreshColor()
		{
			lineColor = armed ? armedColor : 
				isSelected ? selectedColor : unselectedColor;
		}
		
		/**
		 * No change when the flag already matches; the caller must repaint.
		 */
		void setArmed(boolean armed)
		{
			if(this.armed != armed)
			{
				this.armed = armed;
				refreshColor();
			}					
		}
		
		boolean isArmed()
		{
			return armed;
		}
		
	
	}
	
	private class AFDPanelDialog extends JDialog {

		public AFDPanelDialog(Component c, String title, boolean modal, AFDSelectionPanel p) {
			// Uses the Frame ancestor of c as owner, or JOptionPane's shared root frame when there
			// is none.
			super(JOptionPane.getFrameForComponent(c), title, modal);
			
			Container contentPane = getContentPane();
			contentPane.setLayout(new BorderLayout());
			contentPane.add(p);

			// Copies the orientation of the parent component, or of this dialog's root pane when
			// the parent is null.
			ComponentOrientation o = (c == null ?
					getRootPane() : c).getComponentOrientation();
			applyComponentOrientation(o);

			setLocationRelativeTo(c);
			// Sizes the dialog to the panel's preferred size; showDialog then replaces it with
			// setSize.
			pack();
		}
	}
	
	/**
	 * Shared fonts; the buttons use fnt10.
	 */
	public static class Constants 
	{
		public static final Font fnt6 = new Font("Default", Font.PLAIN, 6);
		public static final Font fnt7 = new Font("Default", Font.PLAIN, 7);
		public static final Font fnt8 = new Font("Default", Font.PLAIN, 8);
		public static final Font fnt9 = new Font("Default", Font.PLAIN, 9);
		public static final Font fnt10 = new Font("Default", Font.PLAIN, 10);
		public static final Font fnt14 = new Font("Default", Font.PLAIN, 14);
		public static final Font fnt12 = new Font("Default", Font.PLAIN, 12);
		public static final Font fnt11 = new Font("Default", Font.PLAIN, 11);
	
	}
	
	/**
	 * Field initializers run before any constructor body despite being declared last, so each
	 * constructor's assignments replace these defaults before initComponents reads them.
	 */
	private int showMode = SHOW_MODE_169;
	private boolean normalized;
	private boolean include16_9_10;
}
