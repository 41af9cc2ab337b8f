/*
 * Builds a Swing picker for AFD codes: a scrollable grid of image tiles, one per AFD value, plus a
 * "No AFD" tile, with OK, Cancel and Apply buttons below. A static initializer loads twenty GIFs
 * once into a shared map, and the constructor lays out either both the 4:3 and 16:9 columns or
 * only the 16:9 column. showDialog wraps the panel in a modal dialog and preselects a code, and
 * each click moves the selection through selectPanel. Apply or OK report the chosen tile's packed
 * code as an "AFDvalue" property change. OK and Cancel end in cleanUp, which detaches listeners
 * and disposes the dialog so the blocked showDialog call returns.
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
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Panel used to select AFD modes
 */
public class AFDSelectionPanelSMPTE extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Order matters: image i is stored under key i in mapImages and pairs with AFD_STR2[i];
	 * entries 0 to 9 are the 4:3 set and 10 to 19 the 16:9 set.
	 */
	private static final String[] imageNames = new String[] {
		"4_3_2.gif",
		"4_3_3.gif", 
		"4_3_4.gif",
		"4_3_8.gif",
		"4_3_9.gif",
		"4_3_10.gif",
		"4_3_11.gif",
		"4_3_13.gif",
		"4_3_14.gif",
		"4_3_15.gif",
		"16_9_2.gif", 
		"16_9_3.gif",
		"16_9_4.gif",
		"16_9_8.gif",
		"16_9_9.gif",
		"16_9_10.gif",
		"16_9_11.gif",
		"16_9_13.gif",
		"16_9_14.gif",
		"16_9_15.gif" };
	
	/**
	 * AFD descriptions, first 10 for 4:3 frames, last 10 for 16:9 frames:
	 * [0]: image description
	 * [1]: frame description
	 */
	public static final String[][] AFD_STR2 =
    {
        {"16:9 LB Top Image","in a 4:3 Frame"},
        {"14:9 LB Top Image","in a 4:3 Frame"},
        {">16:9 LB Center Image","in a 4:3 Frame"},
        {"4:3 FF Image","in a 4:3 Frame"},
        {"4:3 FF Image","in a 4:3 Frame"},
        {"16:9 LB Image","in a 4:3 Frame"},
        {"14:9 LB Image","in a 4:3 Frame"},
        {"4:3 Image S&P 14:9","in a 4:3 Frame"},
        {"16:9 LB Image S&P 14:9","in a 4:3 Frame"},
        {"16:9 LB Image S&P 4:3","in a 4:3 Frame"},

        {"16:9 FF Image","in a 16:9 Frame"},
        {"14:9 PB Image","in a 16:9 Frame"},
        {">16:9 LB Center Image","in a 16:9 Frame"},
        {"16:9 FF Image","in a 16:9 Frame"},
        {"4:3 PB Image","in a 16:9 Frame"},
        {"Protected 16:9 FF Image","in a 16:9 Frame"},
        {"14:9 PB Image","in a 16:9 Frame"},
        {"4:3 PB Image S&P 14:9","in a 16:9 Frame"},
        {"16:9 Image S&P 14:9","in a 16:9 Frame"},
        {"16:9 Image S&P 4:3","in a 16:9 Frame"}
    } ;
	
    /**
     * AFD values per tile, row 0 for the 4:3 column and row 1 for the 16:9 column; entry i goes
     * with image and text index i in the 4:3 column and i + 10 in the 16:9 column. Values within a
     * row are distinct, so each packed code matches at most one tile.
     */
    private final static int [][] NORMALIZED =
    	{
        {2, 3, 4, 8, 9, 10, 11, 13, 14, 15},
        {2, 3, 4, 8, 9, 10, 11, 13, 14, 15}
    	};
	
	/**
	 * used to store images and associate them with AFDs.
	 */
    private static HashMap<Integer, Image> mapImages = new HashMap<Integer, Image>(); 
    
    /**
     * default background color of image panels
     */
    private static Color bg = new Color(175, 139,189);	
    
    /**
     * properties for labels
     */
    private static HashMap<TextAttribute,Object> attStringMapProperty = new HashMap<TextAttribute,Object>();
    
    /**
     * Button captions double as action keys: AFDClickListener tells the buttons apart by comparing
     * their text with these constants, so changing a caption here changes both.
     */
    private final static String TXT_APPLY = "Apply";
    
    private final static String TXT_OK = "OK";
    
    private final static String TXT_CLOSE = "Cancel";
    
    
	private JPanel pnlControl;
	private JPanel pnlImages;
	/**
	 * Tiles in grid order; 20 entries when both columns are shown, else the 10 16:9 tiles, so its
	 * indices can differ from the flat 0 to 19 index used by the tables.
	 */
	private ImagePanel[] pnlSelections;
	/**
	 * Kept apart from pnlSelections, so index lookups never see the No AFD tile.
	 */
	private ImagePanel pnlNoSelection;  
	private AFDMouseListener mlistener = new AFDMouseListener();
	private AFDClickListener clistener = new AFDClickListener();
	private JButton btnClose;
	private JButton btnOK;
	private JButton btnApply;
	
	/**
	 * Last value passed to setArmed; armedIndex is the flat index of the selected tile at that
	 * call.
	 */
	private boolean armed;
	private int armedIndex = -1;	
	private boolean showAllAFD; 

	/**
	 * Holds a dialog while showDialog runs, until showDialog returns or cleanUp disposes it.
	 */
	private AFDPanelDialog afdDialog;

	/**
	 * Tile count per aspect group and the offset of the 16:9 entries in the flat 20-entry tables.
	 */
	private static final int MAX_AFD_16_9 = 10; 
	
	/**
	 * Tile whose code Apply and OK report; null until a selection is made.
	 */
	private ImagePanel selectedPanel = null; 
	
	static {
        // Shared attributes for each tile's AttributedString: SansSerif, 10 point, black.
        attStringMapProperty.put(TextAttribute.FAMILY, "SansSerif");
        attStringMapProperty.put(TextAttribute.SIZE, new Float(10.0));
        attStringMapProperty.put(TextAttribute.FOREGROUND, Color.BLACK);
        
        // Runs once per class load, so every instance shares the same Image objects.
        loadImages();
	}		
	
	/**
	 * Constructor
	 * @param all if true, list all AFDs (4:3 and 16:9)
	 */
	public AFDSelectionPanelSMPTE(boolean all) {
		
		super();
		
		this.showAllAFD = all;
		
		// showAllAFD must be set first, since initComponents sizes and fills the grid from it.
		initComponents();
	}	

	/**
	 * @return selected panel AFD index flat wh or -1 if none selected;
	 */
	private int getSelectedPanelIndex() {

		int panelNum = -1;
		
		for (int index=0;index<pnlSelections.length;index++) {
			
			// Each tile in pnlSelections gets a PanelBorder, so the cast holds; the first tile
			// whose border is flagged selected wins.
			if (((PanelBorder)pnlSelections[index].getBorder()).isSelected) {
				panelNum = index;
				break;
			}
		}
		
		// Maps a grid index back to the flat index: in 16:9-only mode grid tile 3 becomes 13,
		// matching AFD_STR2[13].
		if (panelNum == -1)
			return -1;
		else
			return showAllAFD ? panelNum : panelNum + MAX_AFD_16_9;
	}
	
	/**
	 * @return armed panel
	 */
	public ImagePanel getArmedPanel() {
		
		int armedIndex = getArmedPanelIndex();
		
		if (armedIndex == -1)
			return null;
		
		// Reverses the offset added by getArmedPanelIndex, so flat 13 maps back to grid tile 3 in
		// 16:9-only mode.
		return pnlSelections[showAllAFD ? armedIndex : armedIndex - MAX_AFD_16_9];
	}
	
	/**
	 * @return armed panel index flat wh or -1 if none armed;
	 */
	public int getArmedPanelIndex() {

		int panelNum = -1;
		
		for (int index=0;index<pnlSelections.length;index++) {
			
			// Searches the borders for the armed flag rather than reading the armedIndex field, so
			// the result follows the borders as they are now.
			if (((PanelBorder)pnlSelections[index].getBorder()).isArmed()) {
				panelNum = index;
				break;
			}
		}
		
		if (panelNum == -1)
			return -1;
		else
			return showAllAFD ? panelNum : panelNum + MAX_AFD_16_9;
	}	
	
	/**
	 * @param armed
	 */
	void setArmed(boolean armed) {

		this.armed = armed;
		// The arm state goes to the selected tile's border; with no selected tile the flag is only
		// recorded. Because selectPanel replaces borders, a later selection starts unarmed.
		armedIndex = getSelectedPanelIndex();  
		if (armedIndex != -1)
			((PanelBorder) pnlSelections[showAllAFD ? armedIndex : armedIndex - MAX_AFD_16_9].getBorder()).setArmed(this.armed);
	}
	
	/**
	 * Add a label in the grid at position given
	 * @param strText
	 * @param x column (0 based
	 * @param y line (0 based)
	 * @return label
	 */
	private JLabel addLabel(String strText, int x, int y){

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x; c.gridy = y;
		c.fill = GridBagConstraints.BOTH;
			JLabel lbl = new JLabel(strText);
			pnlImages.add(lbl, c);
			lbl.setHorizontalAlignment(SwingConstants.CENTER);
			// Header and AFD-number cells get a PanelBorder too, but they are not in
			// pnlSelections, so selection lookups skip them.
			lbl.setBorder(new PanelBorder(Color.BLACK, 2));	

		return lbl;
	}
	
	/**
	 * Initialize all components.
	 */
	private  void initComponents() { 

		pnlControl = new JPanel();
		
		//Image Panels
		pnlImages = new JPanel();		
			pnlImages.setLayout(new GridBagLayout());
		// Ten slots for the 16:9-only view, twenty when the 4:3 tiles fill slots 0 to 9 and the
		// 16:9 tiles 10 to 19.
		pnlSelections = new ImagePanel[showAllAFD? MAX_AFD_16_9*2 : MAX_AFD_16_9];
				
		//labels
		addLabel("AFD",0,0).setPreferredSize(new Dimension(30,30));
		if (showAllAFD) {
			addLabel("4:3",1,0).setPreferredSize(new Dimension(205,30));
		}
		// The 16:9 header moves to column 1 when the 4:3 column is absent.
		addLabel("16:9", showAllAFD ? 2 : 1,0).setPreferredSize(new Dimension(205,30));
		if (showAllAFD) {
			addLabel("AFD",3,0).setPreferredSize(new Dimension(30,30));
		}	  	

		//No AFD
		addLabel("0", 0,1).setPreferredSize(new Dimension(30,50));
		addLabel("0", 3,1).setPreferredSize(new Dimension(30,50));
		pnlNoSelection = new ImagePanel(SwingConstants.BOTTOM);
		pnlNoSelection.setPreferredSize(new Dimension(205,120));
		pnlNoSelection.setText(new String[]{"No AFD",""});	
		// setImage with is169 false and index 0 gives this tile afdcode 0, the value showDialog
		// and selectPanel use for "No AFD".
		pnlNoSelection.setImage(new ImageIcon(AFDSelectionPanelSMPTE.class.getResource("/com/briberia/apps/hmp/afd/images/noselection.gif")).getImage(),false, 0);
		pnlNoSelection.addMouseListener(mlistener);
		pnlNoSelection.setBorder(new PanelBorder(Color.BLACK,2));		
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 1; c.gridy = 1;
			// Spans columns 1 and 2 so it sits above both tile columns when both are shown.
			c.gridwidth = 2;
			c.fill = GridBagConstraints.BOTH;
			pnlImages.add(pnlNoSelection, c);  	
	
		// Row 0 holds headers and row 1 the "No AFD" tile, so AFD tiles start at row 2.
		int row = 2; 
		
		if (showAllAFD) {
			
			//4:3	 	
				for (int i = 0; i < MAX_AFD_16_9; i++) {

					addLabel(String.valueOf(NORMALIZED[0][i]), 0, i + row).setPreferredSize(new Dimension(30,120));		  		
					
					pnlSelections[i] = new ImagePanel(SwingConstants.BOTTOM);
					pnlSelections[i].setPreferredSize(new Dimension(205,120));
					pnlSelections[i].setText(AFD_STR2[i]);
					// 4:3 tiles pass is169 false, so the first one, AFD 2, gets afdcode 2 << 3 =
					// 16.
					pnlSelections[i].setImage(mapImages.get(new Integer(i)),false,NORMALIZED[0][i]);
						GridBagConstraints c2 = new GridBagConstraints();
						c2.gridx = 1; c2.gridy = i+row;
						c2.fill = GridBagConstraints.BOTH;
						pnlImages.add(pnlSelections[i], c2);
					pnlSelections[i].addMouseListener(mlistener);
					pnlSelections[i].setBorder(new PanelBorder(Color.BLACK,2));	   			  			  		
				}
				
			//16:9	 	
				for (int i = 0, j = MAX_AFD_16_9; i < MAX_AFD_16_9; i++, j++) {
					
					addLabel(String.valueOf(NORMALIZED[1][i]), 3, i + row).setPreferredSize(new Dimension(30,120));
					
					pnlSelections[j] = new ImagePanel(SwingConstants.BOTTOM);
					pnlSelections[j].setPreferredSize(new Dimension(205,120));
					pnlSelections[j].setText(AFD_STR2[j]);
					// 16:9 tiles read images and text from the second half of the tables (index j)
					// and pass is169 true; AFD 10 here packs to 4 | 10 << 3 = 84.
					pnlSelections[j].setImage(mapImages.get(new Integer(j)),true,NORMALIZED[1][i]);
						GridBagConstraints c2 = new GridBagConstraints();
						c2.gridx = 2; c2.gridy = i+row;
						c2.fill = GridBagConstraints.BOTH;
						pnlImages.add(pnlSelections[j], c2);	   			  			  		
					pnlSelections[j].addMouseListener(mlistener);
					pnlSelections[j].setBorder(new PanelBorder(Color.BLACK,3));	   			  			  		
				}	 	
		}
		else { //show only 16:9 AFD

			for (int i=0, j=MAX_AFD_16_9;i<MAX_AFD_16_9;i++, j++) {
				
				addLabel(String.valueOf(NORMALIZED[1][i]), 0, i + row).setPreferredSize(new Dimension(30,120));
				
				// Grid slot i holds flat entry j = i + 10, which is why the index getters add or
				// subtract MAX_AFD_16_9 in this mode.
				pnlSelections[i] =  new ImagePanel(SwingConstants.BOTTOM);
				pnlSelections[i].setPreferredSize(new Dimension(205,120));
				pnlSelections[i].setText(AFD_STR2[j]);
				pnlSelections[i].setImage(mapImages.get(new Integer(j)),true, NORMALIZED[1][i]);
  				GridBagConstraints c2 = new GridBagConstraints();
				c2.gridx = 1; c2.gridy = i+row;
				c2.fill = GridBagConstraints.BOTH;
				pnlImages.add(pnlSelections[i], c2);
				pnlSelections[i].addMouseListener(mlistener);
				pnlSelections[i].setBorder(new PanelBorder(Color.BLACK,3));
			}  			
		}
		
		//Container
		setLayout(new BorderLayout());

		// scrollbars
    	JScrollPane scpList = new JScrollPane();
    	add(scpList, BorderLayout.CENTER);
		scpList.setViewportView(pnlImages);
		// A custom scroll bar replaces the default to scroll 50 pixels per arrow step and 400 per
		// page.
		JScrollBar sb = new JScrollBar(JScrollBar.VERTICAL);
		sb.setUnitIncrement(50);
		sb.setBlockIncrement(400);
		scpList.setVerticalScrollBar(sb);  			 	
		
		add(pnlControl, BorderLayout.SOUTH);
        //controls	
	   	btnClose = new JButton(TXT_CLOSE);
	   	btnOK = new JButton(TXT_OK);
	   	btnApply = new JButton(TXT_APPLY);
		// All three buttons share one listener that tells them apart by caption.
		btnClose.addActionListener(clistener);
		btnOK.addActionListener(clistener);
		btnApply.addActionListener(clistener);
		pnlControl.add(btnOK);
		pnlControl.add(btnClose);
		pnlControl.add(btnApply);

	}

	/**
	 * @param Parent
	 * @param strTitle
	 * @param AFDCode initial code to be selected (0 for "No AFD").
	 * @param width
	 * @param height
	 */
	public void showDialog(Component Parent, String strTitle, int AFDCode, int width, int height) {

    	// The panel is added to a fresh dialog on each call; modal is true, so setVisible below
    	// blocks until the dialog is hidden or disposed.
    	afdDialog = new AFDPanelDialog(Parent, strTitle, true, this);      	

		afdDialog.setSize(width, height);
		//CancelListener
      	javax.swing.JComponent rootPane = afdDialog.getRootPane();  			  			
		// Escape and Enter anywhere in the focused dialog map to actions built from the Cancel and
		// OK buttons.
		rootPane.getActionMap().put("Cancel", new FireButtonClickAction(btnClose));
		rootPane.getActionMap().put("Ok", new FireButtonClickAction(btnOK));
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), "Cancel");  				
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), "Ok");  				
		
		// Preselection must happen before setVisible, since the modal call does not return until
		// the dialog closes.
		selectPanel(AFDCode);
		
		// A null reference centers the dialog on the screen.
		afdDialog.setLocationRelativeTo(null);
      	afdDialog.setVisible(true);
      	
      	// Reached only after the dialog closes; cleanUp may already have cleared the field.
      	afdDialog = null;
	}

	/**
	 * @param AFDCode AFD code to be selected, 0 if "No AFD"
	 */
	private void selectPanel(int AFDCode) {
		
		// AFDCode is the packed value from setImage, not the bare AFD number: 16:9 AFD 10 is
		// passed as 84. Code 0 records the No AFD tile as selected without changing any border,
		// and a code that matches no tile leaves selectedPanel as it was.
		if (AFDCode == 0) {
			selectedPanel = pnlNoSelection; 
		}
		else {
			for (int index=0; index<pnlSelections.length; index++) {
				if (pnlSelections[index].afdcode == AFDCode) {
					selectPanel(pnlSelections[index]);
				}
			}  
		}
	}

	private void selectPanel(ImagePanel panel) {

		selectedPanel = panel;
		
		// A fresh border flagged selected; its line stays red, the constructor color, until
		// setArmed changes its armed state and refreshColor runs.
		PanelBorder selectedBorder = new PanelBorder(Color.RED,2);
		selectedBorder.isSelected = true;
		selectedPanel.setBorder(selectedBorder);

		if (panel != pnlNoSelection) {
			// Every other tile, and the No AFD tile unless it is the one chosen, gets a new plain
			// black border, which clears any selected or armed flag and sets 16:9 tiles from
			// thickness 3 to 2.
			pnlNoSelection.setBorder(new PanelBorder(Color.BLACK,2));
		}
		
		for (int i=0;i<pnlSelections.length;i++) {
			if (pnlSelections[i] != panel) {
				pnlSelections[i].setBorder(new PanelBorder(Color.BLACK,2));
			}
		}
	}
	
	/**
	 * The 4:3 tiles occupy slots 0 to 9 only in both-column mode, so nothing happens in 16:9-only
	 * mode. The flag is stored on each tile, and the repaint refreshes the view.
	 */
	public void set43ImagePanelEnabled(boolean active) {
		
		if ( (pnlSelections != null) && showAllAFD) {
			
			for(int i = 0; i < MAX_AFD_16_9; i++) {
				pnlSelections[i].active = active;
			}
			
			repaint();
		}
	}	
	
	/**
	 * Clean up usage of dialog;
	 */
	public void cleanUp() {
		
		// Runs on OK and Cancel; disposing the dialog ends the modal setVisible in showDialog.
		for (int i=0;i<pnlSelections.length;i++) {
			pnlSelections[i].removeMouseListener(mlistener);
		}
		btnApply.removeActionListener(clistener);
		btnClose.removeActionListener(clistener);
		btnOK.removeActionListener(clistener);

		if (afdDialog != null) {
			afdDialog.dispose();
			afdDialog = null;
		}
	}
	
	/**
	 * load all images
	 */
	private static void loadImages() {
	    ImageIcon image;
		
		// Keys are boxed indices 0 to 19 in imageNames order, the same keys initComponents reads
		// back.
		for (int i=0;i<imageNames.length;i++ ) {
			image = new ImageIcon(AFDSelectionPanelSMPTE.class.getResource("/com/briberia/apps/hmp/afd/images/" + imageNames[i]));
			mapImages.put(new Integer(i), image.getImage());
		}		
	}	
	
	/**
	 * dialog used to select an AFD code
	 */
	private class AFDPanelDialog extends JDialog {

		private static final long serialVersionUID = 1L;

		/**
		 * @param Parent
		 * @param strTitle
		 * @param modal
		 * @param panel
		 */
		public AFDPanelDialog(Component Parent, String strTitle, boolean modal, AFDSelectionPanelSMPTE panel) {
			
			// getFrameForComponent resolves the owning frame from the given component, falling
			// back to the shared root frame when there is none.
			super(JOptionPane.getFrameForComponent(Parent), strTitle, modal);
			
	    	Container contentPane = getContentPane();
	    	contentPane.setLayout(new BorderLayout());
	    	contentPane.add(panel);
		    // pack sizes the dialog to the panel; showDialog then overrides this with the
		    // requested width and height.
		    pack();						
		}					
	}
	
    /**
     * border with background image (centered)
     */
    public class CentredBackgroundBorder implements Border {
    	
        private final BufferedImage image;

        /**
         * @param image 
         */
        public CentredBackgroundBorder(BufferedImage image) {
            this.image = image;
            
        }

    	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {

            if (image == null)
            	return;
            
            // Centers the image in the border area: for w 205 and an image 150 wide, xCent is x +
            // 27, since integer division drops the half pixel. An image larger than the area gets
            // a negative offset and overhangs on both sides.
            int xCent = x + (w - image.getWidth())  / 2; 
            int yCent = y + (h - image.getHeight()) / 2;
            g.drawImage(image, xCent, yCent, null);
        }
    	
    	/**
    	 * Zero insets mean the border adds no space; the image is painted over the component's own
    	 * area.
    	 */
    	public Insets getBorderInsets(Component c) {
    		return new Insets(0, 0, 0, 0);
    	}

    	public boolean isBorderOpaque() {   		
    		return true;
    	}
    }	

	
	/**
	 * Panel showing an image and some or no descriptive text. 
	 *
	 */
	public class ImagePanel extends JPanel{

		private static final long serialVersionUID = 1L;

		Image img;

		public boolean is169;

		public int indx;

		public int afdcode = 0;
		
		AttributedString attrStr;
		
		int gap = 0;
		
		boolean active = true;

		String PanelText = "";
		
		JPanel imgPanel;

		JLabel lblPanel;
			
		/**
		 * bg is static, so setBG changes the color for every ImagePanel of every instance.
		 */
		Color getBG() {
			return bg;
		}

		void setBG(Color color) {
			bg = color;
		}
		
		ImagePanel() {
			
			this(0);
		}

		/**
		 * Constructor, image in the center and description text below.
		 * @param position stored as gap
		 */
		ImagePanel(int position) {

			super();
			
			this.gap = position;
			this.setLayout(new BorderLayout());

			imgPanel = new JPanel();
			// The image area is 90 of the tile's 120 pixels in height; the label below takes the
			// rest.
			imgPanel.setPreferredSize(new Dimension(205,90));
			imgPanel.setOpaque(true);

			lblPanel = new JLabel();
			lblPanel.setOpaque(true);

			add(imgPanel , BorderLayout.CENTER);
			add(lblPanel, BorderLayout.SOUTH);
		}    		
		
		boolean isActive() {
	        return active;
	    }		    
		
		
		/**
		 * For images that are not a BufferedImage, grabs one pixel at the top left with forceRGB
		 * false, so the grabber reports the image's own color model and its alpha support. An
		 * interrupted grab is ignored and the color model is read anyway.
		 */
		public boolean hasAlpha(Image image) {
			
			if (image instanceof BufferedImage) {
				BufferedImage bimage = (BufferedImage)image;
				return bimage.getColorModel().hasAlpha();
			}

			PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
			try {
				pg.grabPixels();
			} 
			catch (InterruptedException e) {
				//ignore
			}
			
			return pg.getColorModel().hasAlpha();
		}	   
		
		public BufferedImage toBufferedImage(Image image) {

			if (image instanceof BufferedImage) {
				return (BufferedImage)image;
			}

			if (image == null)
				return null;
			
			// Passing through ImageIcon waits for the image to load, so getWidth(null) and
			// getHeight(null) below return its size rather than -1 for an image still loading.
			Image img = new ImageIcon(image).getImage();
			
			boolean hasAlpha = hasAlpha(img);

			BufferedImage bimage = null;
			
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			
			try {
				// Create a buffered image with a format that's compatible with the screen
				
				int transparency = Transparency.OPAQUE;
				
				// Alpha images get BITMASK transparency, keeping fully transparent pixels;
				// otherwise the copy is opaque.
				if (hasAlpha) {
					transparency = Transparency.BITMASK;
				}

				// Create the buffered image
				GraphicsDevice gs = ge.getDefaultScreenDevice();
				
				GraphicsConfiguration gc = gs.getDefaultConfiguration();
				
				// In headless mode the screen lookup throws, bimage stays null and the fallback
				// below is used.
				bimage = gc.createCompatibleImage(img.getWidth(null), img.getHeight(null), transparency);
				
			} 
			catch (HeadlessException e) {
				
				//doesn't work: running in Headless mode 
			}
			
			// Default-color-model fallback, with ARGB only when the source has alpha.
			if (bimage == null) {
				
				// Create a buffered image using the default color model
				int type = BufferedImage.TYPE_INT_RGB;
				
				if (hasAlpha) {
					type = BufferedImage.TYPE_INT_ARGB;
				}
				
				bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), type);
			}

			// Copy image to buffered image
			Graphics g = bimage.createGraphics();

			// Paint the image onto the buffered image
			g.drawImage(img, 0, 0, null);
			
			// Releases the graphics context created for the copy.
			g.dispose();

			return bimage;
		}		
		
		
		/**
		 * Assign an image. 
		 * @param img
		 * @param is169 
		 * @param indx
		 */
		void setImage(Image img, boolean is169, int indx) {


			this.img = img;
			// toBufferedImage returns null for a null image and the border then paints nothing;
			// the image panel is hidden in that case as well.
			imgPanel.setBorder(new CentredBackgroundBorder(toBufferedImage(img)));

			if (img == null) {
			    imgPanel.setVisible(false);
			}
			else {
			    imgPanel.setVisible(true);
			}

			this.is169 = is169;
			this.indx  = indx; 
			// bit 2 marks a 16:9 frame, the AFD value starts at bit 3
			this.afdcode = is169 ? 4 : 0;			
			// Worked example: 16:9 with AFD 9 gives 4 | 9 << 3 = 4 | 72 = 76, while 4:3 AFD 9
			// gives 72. AFD values up to 15 keep the result below 128.
			this.afdcode |= indx << 3;
		}

		/**
		 * Assign labels. 
		 * @param strText labels text: [0] row 0 is aspect ratio, [1] is description .
 		 */
		void setText (String[] strText) {


			// strText needs at least two entries; the AttributedString gets the shared font
			// attributes, while the label shows the same joined text as a plain string. No AFD's
			// empty second entry leaves a trailing space.
			this.attrStr = new AttributedString(strText[0] + ' ' +strText[1], attStringMapProperty);

			PanelText = strText[0] + ' ' +strText[1];
			
			lblPanel.setHorizontalAlignment(SwingUtilities.CENTER);
			lblPanel.setText(PanelText);
		}

		public void paint(Graphics g) {

			super.paint(g);

		}
	}   
	
    /**
     * border with line and selection state
     */
    private class PanelBorder extends LineBorder {

		private static final long serialVersionUID = 1L;
    	/**
    	 * isSelected is set directly by selectPanel and read by getSelectedPanelIndex; isArmed
    	 * changes only through setArmed.
    	 */
    	boolean isSelected;
    	boolean isArmed;
    	/**
    	 * Holds the color passed to the constructor, restored when neither flag is set.
    	 */
    	Color  unselectedColor = Color.DARK_GRAY;
    	final Color selectedColor = Color.BLUE;
    	final Color armedColor = Color.RED;
    	final Color armedSelectedColor = Color.MAGENTA;
    	
    	/**
    	 * @param color 
    	 * @param thickness 
    	 */
    	public PanelBorder(Color color, int thickness) {
    		super(color, thickness);
    		unselectedColor = color;
    	}  	
    	
    	
    	/**
    	 * Precedence: armed and selected gives magenta, armed alone red, selected alone blue,
    	 * neither the constructor color. It writes the inherited lineColor field, which LineBorder
    	 * paints with.
    	 */
    	void refreshColor() {
    		if (isArmed) {
    			lineColor = armedColor;
    			if (isSelected) {
    				lineColor = armedSelectedColor;
    			}
    		}
    		else {
    			if (isSelected) {
    				lineColor = selectedColor;
    			}
    			else {
        			lineColor = unselectedColor;
    			}
    		}		
    	}
    	
    	void setArmed(boolean isArmed) {
    		// Recolors only on a real change, so setting the same state twice leaves the line
    		// color alone.
    		if (this.isArmed != isArmed) {
    			this.isArmed = isArmed;
    			refreshColor();
    		}
    	}
    	
    	boolean isArmed() {
    		return isArmed;
    	}
    	
    }
    
    private class AFDClickListener implements ActionListener { 
    	
    	public void actionPerformed(ActionEvent e) {
    		
    		// This listener is added only to the three buttons, so the cast holds.
    		JButton source = (JButton)e.getSource();
    		
    		if (source != null ) {
    			if (source.getText().equals(TXT_APPLY)) {
    				// The old value -1 never equals a packed code, which is 0 or more, so the
    				// event fires on every Apply even if the same code was sent before. Apply
    				// leaves the dialog open.
    				if (selectedPanel != null)
    					firePropertyChange("AFDvalue", -1, selectedPanel.afdcode); 				
    			}
    			else if (source.getText().equals(TXT_CLOSE)) {
    				// Cancel reports nothing and only closes.
    				cleanUp();
    			}
    			else if (source.getText().equals(TXT_OK)) {
    				// OK reports like Apply, then closes; with no selection it only closes.
    				if (selectedPanel != null)
    					firePropertyChange("AFDvalue", -1, selectedPanel.afdcode); 				    				
    				cleanUp();
    			}   			
    		}
    	}
    }
	
    /**
     * selects the clicked panel, a double click confirms with OK
     */
    private class AFDMouseListener extends MouseAdapter {
    	
	    public  void mouseClicked(MouseEvent e) {
	    	
	    	// This listener is added only to ImagePanel tiles in this class, so the cast holds.
	    	ImagePanel source = (ImagePanel)e.getSource();
	    	
	    	selectPanel(source);

	    	source.repaint();
	    	
	    	// The first click of a double click has already selected the tile, so the second
	    	// confirms it; doClick shows the OK button pressed for 100 ms before firing its
	    	// listener.
	    	if (e.getClickCount() > 1) {
	    			    		
	    		btnOK.doClick(100);
	    	}	    	
        }	    
    }    
}
