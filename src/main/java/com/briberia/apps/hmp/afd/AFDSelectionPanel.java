/*
 * Builds a Swing panel of clickable image tiles, one per AFD framing format, laid out by
 * GridBagLayout in columns for 4:3 and/or 16:9 frames beside a column of AFD numbers, with OK,
 * Cancel and Apply buttons below. Clicking a tile arms it (red border). The selected tile has a
 * blue border and is set through showDialog or setRealSelectedIndex. OK, Apply, or a double-click
 * on an unselected tile calls the registered AFDSelectionListener; OK and the double-click then
 * call cleanUp, which detaches listeners and disposes the dialog opened by showDialog. Tile
 * positions differ from the format indexes callers use: in the 16:9-only mode, position p stands
 * for format p + 8.
 */
package com.briberia.apps.hmp.afd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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

public class AFDSelectionPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Values for showMode: all fourteen formats, only the eight 4:3-frame formats, or only the six
	 * 16:9-frame formats.
	 */
	public static final int SHOW_MODE_ALL = 0;
	public static final int SHOW_MODE_43 = 1;
	public static final int SHOW_MODE_169 = 2;

	/**
	 * Position i here, key i of mapImages and row i of AFD_STR2 all describe the same format: 0 to
	 * 7 are 4:3 frames and 8 to 13 are 16:9 frames.
	 */
	static private final String imageNames[] = new String[]
		                                           { "00__4_3_FF_img_in_a_4_3_frm.gif",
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
                                                     "14__16_9_img_S&P_4_3_in_a_16_9_frm.gif"
		                                            };

	/**
	 * Two caption parts per format, joined with a space by ImagePanel.setText.
	 */
	public static final String[][] AFD_STR2 = new String[][] {
		{"4:3 FF Image", "in a 4:3 Frame"},
		{"16:9 LB Image", "in a 4:3 Frame"},
		{"14:9 LB Image", "in a 4:3 Frame"},
		{"4:3 Image S&P 14:9", "in a 4:3 Frame"},
		{"16:9 LB Image S&P 14:9", "in a 4:3 Frame"},
		{">16:9 LB Center Image", "in a 4:3 Frame"},
		{"16:9 LB Top Image", "in a 4:3 Frame"},
		{"14:9 LB Top Image", "in a 4:3 Frame"},
		{"16:9 FF Image", "in a 16:9 Frame"},
		{"4:3 PB Image", "in a 16:9 Frame"},
		{"14:9 PB Image", "in a 16:9 Frame"},
		{"16:9 Image S&P 14:9", "in a 16:9 Frame"},
		{"4:3 PB Image S&P 14:9", "in a 16:9 Frame"},
		{"16:9 Image S&P 4:3", "in a 16:9 Frame"},
	};

	/**
	 * Numbers shown in the AFD column when normalized is set: row 0 labels the eight 4:3 rows in
	 * order and row 1 the six 16:9 rows; otherwise each row shows its own index.
	 */
	static final private int[][] NORMALIZED = new int[][] {
		new int[] {8, 10, 11, 13, 14, 4, 2, 3},
		new int[] {8, 9, 11, 14, 13, 15},
	};

	/**
	 * Filled once by loadImages from the static block and shared by every instance.
	 */
	static private HashMap<Integer, Image> mapImages = new HashMap<Integer, Image>();
	static private Color bg = new Color(175, 139, 189);
	/**
	 * Font family, size and colour applied to every tile caption.
	 */
	static private HashMap<TextAttribute, Object> attStringMapProperty = new HashMap<TextAttribute, Object>();

	static {
		attStringMapProperty.put(TextAttribute.FAMILY, "SansSerif");
		attStringMapProperty.put(TextAttribute.SIZE, new Float(10));
		attStringMapProperty.put(TextAttribute.FOREGROUND, Color.BLACK);

		// Works because imageNames and mapImages are declared above this block, and static
		// initialisers run in textual order.
		loadImages();
	}
	
	private static final String TXT_APPLY = "Apply";
	private static final String TXT_OK = "OK";
	private static final String TXT_CLOSE = "Cancel";
	
	private JPanel pnlControl, pnlImages;
	/**
	 * Tiles in display order; the index here is the position, which equals the format index except
	 * in SHOW_MODE_169, where it is the format index minus 8.
	 */
	private ImagePanel[] pnlSelections;
	private AFDMouseListener mlistener = new AFDMouseListener();
	private AFDClickListener clistener = new AFDClickListener();
	private JButton btnClose, btnOK, btnApply;
	private boolean armed;
	/**
	 * selectedIndex is a tile position already clamped by checkSelIdx; armedIndex is a format
	 * index taken from getSelectedPanelIndex.
	 */
	private int selectedIndex = -1, armedIndex = -1;
	
	private AFDPanelDialog afdDialog;
	private AFDSelectionListener listener;
	private boolean normalized, include16_9_10;
	private int showMode = SHOW_MODE_169;
	
	/**
	 * full true shows every format and false only the 16:9-frame formats; the labels show plain
	 * row indexes.
	 */
	public AFDSelectionPanel(boolean full) {
		this(full, false);
	}

	public AFDSelectionPanel(boolean full, boolean normalized) {
		this.showMode = full ? SHOW_MODE_ALL : SHOW_MODE_169;
		this.normalized = normalized;
		initComponents();
	}

	public AFDSelectionPanel(boolean full, boolean normalized, boolean include16_9_10) {
		this.showMode = full ? SHOW_MODE_ALL : SHOW_MODE_169;
		this.normalized = normalized;
		this.include16_9_10 = include16_9_10;
		initComponents();
	}
	
	/**
	 * Always uses the NORMALIZED labels; showMode takes one of the SHOW_MODE constants.
	 */
	public AFDSelectionPanel(int showMode, boolean include16_9_10) {
		this.normalized = true;
		this.showMode = showMode;
		this.include16_9_10 = include16_9_10;
		initComponents();
	}

	public void setAFDSelectionListener(AFDSelectionListener l) {
		this.listener = l;
	}
	
	/**
	 * Scans the tile borders for the first selected one and turns its position into a format
	 * index, e.g. position 2 in SHOW_MODE_169 gives 10; returns -1 when no tile is selected.
	 */
	private int getSelectedPanelIndex() {
		int i = -1;
		for (int k = 0; k < pnlSelections.length; k++) {
			if (((PanelBorder) pnlSelections[k].getBorder()).isSelected) {
				i = k;
				break;
			}
		}

		if (i == -1) return -1;
		
		return showMode != SHOW_MODE_169 ? i : (i + 8);
	}

	/**
	 * Same scan for the armed tile, one that was clicked but is not yet selected.
	 */
	public int getArmedPanelIndex() {
		int i = -1;
		for (int k = 0; k < pnlSelections.length; k++) {
			if (((PanelBorder) pnlSelections[k].getBorder()).isArmed()) {
				i = k;
				break;
			}
		}

		if (i == -1) return -1;
		
		return showMode != SHOW_MODE_169 ? i : (i + 8);
	}

	/**
	 * Arms or disarms the currently selected tile, converting its format index back to a position
	 * (format 10 in SHOW_MODE_169 is position 2); does nothing when no tile is selected.
	 */
	void setArmed(boolean a) {
		armed = a;
		armedIndex = getSelectedPanelIndex();
		if (armedIndex == -1) return;
		((PanelBorder) pnlSelections[showMode != SHOW_MODE_169 ? armedIndex : (armedIndex - 8)].getBorder()).setArmed(armed);
	}
		
	/**
	 * Adds a centred header or AFD-number label at grid cell (x, y); these labels are not in
	 * pnlSelections, so the selection scans never see them.
	 */
	private JLabel addLabel(String lbl, int x, int y) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x; c.gridy = y;
		c.fill = GridBagConstraints.BOTH;
		JLabel jlabel = new JLabel(lbl);
		pnlImages.add(jlabel, c);
		jlabel.setHorizontalAlignment(SwingConstants.CENTER);
		jlabel.setBorder(new PanelBorder(Color.BLACK, 2));
		
		return jlabel;
	}

	/**
	 * Must run after showMode, normalized and include16_9_10 are set, since they fix the tile
	 * count and the layout.
	 */
	private void initComponents() {
		pnlControl = new JPanel();
		pnlImages = new JPanel();
		pnlImages.setLayout(new GridBagLayout());
		
		// Tile count is 14 in SHOW_MODE_ALL, 6 in SHOW_MODE_169 and 8 in SHOW_MODE_43, plus one
		// extra AFD 10 tile outside SHOW_MODE_43; e.g. SHOW_MODE_169 with include16_9_10 gives 7.
		int ql = showMode == SHOW_MODE_ALL ? 14 : (showMode == SHOW_MODE_169 ? 6 : 8);
		if (showMode != SHOW_MODE_43 && include16_9_10) ql++;
		
		pnlSelections = new ImagePanel[ql];
		
		addLabel("AFD", 0, 0).setPreferredSize(new Dimension(30, 30));
		if (showMode == SHOW_MODE_ALL) {
			addLabel("4:3", 1, 0).setPreferredSize(new Dimension(200, 30));
			addLabel("16:9", 2, 0).setPreferredSize(new Dimension(200, 30));
		} else if (showMode == SHOW_MODE_43) {
			addLabel("4:3", 1, 0).setPreferredSize(new Dimension(200, 30));
		} else {
			addLabel("16:9", 1, 0).setPreferredSize(new Dimension(200, 30));
		}

		// A second AFD header over column 3, added only when normalized.
		if (showMode == SHOW_MODE_ALL && normalized) {
			addLabel("AFD", 3, 0).setPreferredSize(new Dimension(30, 30));
		}
		
		if (showMode == SHOW_MODE_ALL) {
			// Eight 4:3 tiles in column 1, grid rows 1 to 8, with 2-pixel borders.
			for (int i = 0; i <= 7; i++) {
				/// 4:3 AFD
				addLabel(String.valueOf(normalized ? NORMALIZED[0][i] : i), 0, i + 1).setPreferredSize(new Dimension(30, 120));
				
				// the 4:3 frame images
				pnlSelections[i] = new ImagePanel(3);
				pnlSelections[i].setPreferredSize(new Dimension(200, 120));
				pnlSelections[i].setText(AFD_STR2[i]);
				pnlSelections[i].setImage(mapImages.get(new Integer(i)));
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 1; c.gridy = i + 1;
				c.fill = GridBagConstraints.BOTH;
				pnlImages.add(pnlSelections[i], c);		
				pnlSelections[i].addMouseListener(mlistener);
				pnlSelections[i].setBorder(new PanelBorder(Color.BLACK, 2));
			}	
			
			// i is the grid row and j the position and format index, 8 to 13; these tiles go in
			// column 2, with their AFD numbers in column 3.
			for (int i = 0, j = 8; i < 6; i++, j++) {
				/// 16:9 AFD
				addLabel(String.valueOf(normalized ? NORMALIZED[1][i] : i), 3, i + 1).setPreferredSize(new Dimension(30, 120));
				
				// to include the 16:9 frame images
				pnlSelections[j] = new ImagePanel(3);
				pnlSelections[j].setPreferredSize(new Dimension(200, 120));
				pnlSelections[j].setText(AFD_STR2[j]);
				pnlSelections[j].setImage(mapImages.get(new Integer(j)));
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 2; c.gridy = i + 1;
				c.fill = GridBagConstraints.BOTH;
				pnlImages.add(pnlSelections[j], c);		
				pnlSelections[j].addMouseListener(mlistener);
				pnlSelections[j].setBorder(new PanelBorder(Color.BLACK, 3));				
			}
			
			if (include16_9_10) {
				// AFD=10
				addLabel(String.valueOf(10), 3, 7).setPreferredSize(new Dimension(30, 120));

				// Position 14 reuses the caption and image of format 8 under the label 10.
				pnlSelections[14] = new ImagePanel(3);
				pnlSelections[14].setPreferredSize(new Dimension(200, 120));
				pnlSelections[14].setText(AFD_STR2[8]);
				pnlSelections[14].setImage(mapImages.get(new Integer(8))); // 0 based
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 2; c.gridy = 7;
				c.fill = GridBagConstraints.BOTH;
				pnlImages.add(pnlSelections[14], c);		
				pnlSelections[14].addMouseListener(mlistener);
				pnlSelections[14].setBorder(new PanelBorder(Color.BLACK, 3));
			}
		} else if (showMode == SHOW_MODE_169) {
			// Positions 0 to 5 show formats 8 to 13 (j), an offset that getSelectedPanelIndex
			// undoes by adding 8.
			for (int i = 0, j = 8; i < 6; i++, j++) {
				addLabel(String.valueOf(normalized ? NORMALIZED[1][i] : i), 0, i + 1).setPreferredSize(new Dimension(30, 120));
				
				pnlSelections[i] = new ImagePanel(3);
				pnlSelections[i].setPreferredSize(new Dimension(200, 120));
				pnlSelections[i].setText(AFD_STR2[j]);
				pnlSelections[i].setImage(mapImages.get(new Integer(j)));
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 1; c.gridy = i + 1;
				c.fill = GridBagConstraints.BOTH;
				pnlImages.add(pnlSelections[i], c);		
				pnlSelections[i].addMouseListener(mlistener);
				pnlSelections[i].setBorder(new PanelBorder(Color.BLACK, 3));
			}

			if (include16_9_10) {
				addLabel(String.valueOf(10), 0, 7).setPreferredSize(new Dimension(30, 120));

				// Position 6 likewise reuses the caption and image of format 8.
				pnlSelections[6] = new ImagePanel(3);
				pnlSelections[6].setPreferredSize(new Dimension(200, 120));
				pnlSelections[6].setText(AFD_STR2[8]);
				pnlSelections[6].setImage(mapImages.get(new Integer(8))); // 0 based
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 1; c.gridy = 7;
				c.fill = GridBagConstraints.BOTH;
				pnlImages.add(pnlSelections[6], c);		
				pnlSelections[6].addMouseListener(mlistener);
				pnlSelections[6].setBorder(new PanelBorder(Color.BLACK, 3));				
			}
		} else if (showMode == SHOW_MODE_43) {
			// Only the eight 4:3 tiles, each at a position equal to its format index.
			for (int i = 0; i <= 7; i++) {
				addLabel(String.valueOf(normalized ? NORMALIZED[0][i] : i), 0, i + 1).setPreferredSize(new Dimension(30, 120));
				
				pnlSelections[i] = new ImagePanel(3);
				pnlSelections[i].setPreferredSize(new Dimension(200, 120));
				pnlSelections[i].setText(AFD_STR2[i]);
				pnlSelections[i].setImage(mapImages.get(new Integer(i)));
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 1; c.gridy = i + 1;
				c.fill = GridBagConstraints.BOTH;
				pnlImages.add(pnlSelections[i], c);		
				pnlSelections[i].addMouseListener(mlistener);
				pnlSelections[i].setBorder(new PanelBorder(Color.BLACK, 2));
			}		
		}
		
		setLayout(new BorderLayout());
		
		JScrollPane jsp = new JScrollPane();
		add(jsp, BorderLayout.CENTER);
		jsp.setViewportView(pnlImages);
		
		add(pnlControl, BorderLayout.SOUTH);
		
		/// add control buttons
		btnClose = new JButton(TXT_CLOSE);
		btnOK = new JButton(TXT_OK);
		btnApply = new JButton(TXT_APPLY);
		// One listener serves all three buttons and tells them apart by their text.
		btnClose.addActionListener(clistener);
		btnOK.addActionListener(clistener);
		btnApply.addActionListener(clistener);
		btnClose.setFont(Constants.fnt10);
		btnOK.setFont(Constants.fnt10);
		btnApply.setFont(Constants.fnt10);
		pnlControl.add(btnOK);
		pnlControl.add(btnClose);
		pnlControl.add(btnApply);		
	}
	
	/**
	 * sel is a format index. The dialog is modal, so setVisible blocks until cleanUp disposes it
	 * or the user closes it; that is why the selection is marked before that call.
	 */
	public void showDialog(Component c, String title, int sel, int w, int h) {
		selectedIndex = checkSelIdx(sel);
		afdDialog = new AFDPanelDialog(c, title, true, this);
		// Replaces the size that pack chose in the dialog constructor.
		afdDialog.setSize(w, h);
		selectPanel();
		afdDialog.setVisible(true);
		afdDialog = null;
	}

	private void selectPanel() {
		// Requires selectedIndex to be a valid position. Marks that tile selected and clears the
		// selected and armed state on every other tile; lastSelected points at it so the next
		// click on another tile disarms it.
		PanelBorder pb = ((PanelBorder) pnlSelections[selectedIndex].getBorder());
		mlistener.lastSelected = pnlSelections[selectedIndex];
		pb.setSelected(true);
		for (int i = 0; i < selectedIndex; i++) {
			pb = ((PanelBorder) pnlSelections[i].getBorder());
			pb.setSelected(false);
		}
		
		for (int i = selectedIndex+1; i < pnlSelections.length; i++) {
			pb = ((PanelBorder) pnlSelections[i].getBorder());
			pb.setSelected(false);			
		}
	}
	
	/**
	 * Takes a format index, stores its clamped position and repaints, without opening a dialog.
	 */
	public void setRealSelectedIndex(int sel) {
		selectedIndex = checkSelIdx(sel);
		selectPanel();
		repaint();
	}
	
	/**
	 * Converts a format index to a tile position: subtracts 8 in SHOW_MODE_169, raises negatives
	 * to 0, and in that mode caps at 5, or at 6 with the extra tile. For example, 20 gives 12,
	 * capped to 6, and 3 gives 0. Other modes have no upper cap, so callers must pass an index
	 * that exists.
	 */
	private int checkSelIdx(int sel) {
		int idx = showMode != SHOW_MODE_169 ? sel : (sel - 8);
		if (idx < 0) idx = 0;
		if (showMode == SHOW_MODE_169) {
			if (include16_9_10) {
				idx = idx > 6 ? 6 : idx;
			} else {
				idx = idx > 5 ? 5 : idx;
			}
		}
		return idx;
	}
	/**
	 * Returns the tile position, not the format index.
	 */
	public int getRealSelectedIndex() { return selectedIndex; }
	public void refreshSelectedIndex() {
		selectPanel();
		repaint();
	}
	/**
	 * Detaches the tile listeners and the Close and OK listeners, drops the listener so later
	 * button presses do nothing, and disposes an open dialog, which ends the modal wait in
	 * showDialog.
	 */
	public void cleanUp() {
		for (int i = 0; i < pnlSelections.length; i++) {
			pnlSelections[i].removeMouseListener(mlistener);
		}
		btnClose.removeActionListener(clistener);
		btnOK.removeActionListener(clistener);
		listener = null;
		if (afdDialog != null) {
			afdDialog.dispose();
			afdDialog = null;
		}
	}

	/**
	 * Loads each GIF from the classpath directory in array order and stores its Image under its
	 * position.
	 */
	private static void loadImages() {
		for (int i = 0; i < imageNames.length; i++) {
			ImageIcon ii = new ImageIcon(AFDSelectionPanel.class
			        .getResource("/com/briberia/icontrol/images/afd/" + imageNames[i]));
			mapImages.put(new Integer(i), ii.getImage());
		}
	}

	/**
	 * Tile that fills its inset area with bg, then draws its image and caption; gap is the inset
	 * in pixels.
	 */
	private class ImagePanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		Image img;
		AttributedString attrStr;
		int gap = 0;
		boolean active = true;
		
		ImagePanel(int gap) {
			this.gap = gap;
		}
		
		boolean isActive() { return active; }
		
		void setImage(Image img) {
			this.img = img;
		}
		
		void setText(String[] s) {
			attrStr = new AttributedString(s[0] + ' ' + s[1], attStringMapProperty);
		}
		
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			g.setColor(bg);
			// Inset by gap (3) so the border, at most 3 pixels thick and already painted by
			// super.paint, is not covered.
			g.fillRect(gap, gap, getWidth() - 2 * gap, getHeight() - 2 * gap);
			if (img != null) {
				// Draws the image at its natural size, offset 6 pixels for gap 3; the caption
				// baseline sits 6 pixels above the bottom and is drawn only when there is an
				// image.
				g.drawImage(img, 2 * gap, 2 * gap, null);
				if (attrStr != null) {
					g.setColor(Color.black);
					((Graphics2D) g).drawString(attrStr.getIterator(), gap, getHeight() - 2 * gap);
				}
			}
		}
	}

	/**
	 * Remembers the last clicked tile so that only one tile is armed at a time.
	 */
	private class AFDMouseListener extends MouseAdapter {
		JPanel lastSelected;
		
		@Override
		public void mouseClicked(MouseEvent me) {
			ImagePanel ip = (ImagePanel) me.getSource();
			if (!ip.isActive()) return;

			PanelBorder pb = (PanelBorder) ip.getBorder();
			// A click on the selected tile leaves it unarmed.
			if (!pb.isSelected) pb.setArmed(true);
			if (lastSelected != null && lastSelected != ip) {
				((PanelBorder) lastSelected.getBorder()).setArmed(false);
				lastSelected.repaint();
			}
			lastSelected = ip;
			ip.repaint();
			
			// A double-click on an unselected tile applies and closes at once, like OK, but only
			// when a listener is set.
			if (!pb.isSelected && me.getClickCount() > 1) {
				if (listener != null) {
					listener.afdApply(AFDSelectionPanel.this);
					cleanUp();
				}				
			}
		}
	}
	
	private class AFDClickListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			JButton jb = (JButton) e.getSource();
			if (jb == null) return;
			
			if (jb.getText().equals(TXT_APPLY)) {
				if (listener != null) {
					listener.afdApply(AFDSelectionPanel.this);
				}
			} else if (jb.getText().equals(TXT_CLOSE)) {
				if (listener != null) {
					cleanUp();
				}
			} else if (jb.getText().equals(TXT_OK)) {
				if (listener != null) {
					listener.afdApply(AFDSelectionPanel.this);
					cleanUp();
				}
			}
		}
	}

	/**
	 * LineBorder whose colour shows the tile state: red when armed, otherwise blue when selected,
	 * otherwise the colour it was built with.
	 */
	private class PanelBorder extends LineBorder {
		private static final long serialVersionUID = 1L;
		private boolean isSelected, isArmed;
		Color unselectedColor = Color.DARK_GRAY;
		final Color selectedColor = Color.BLUE, armedColor = Color.RED;
		
		public PanelBorder(Color color, int thickness) {
			super(color, thickness);
			unselectedColor = color;
		}
		
		void setSelected(boolean sel) {
			// Runs when the selected state changes or the tile is armed, so selecting or
			// deselecting always clears arming; the colour then comes from the selection alone.
			if (isSelected != sel || isArmed) {
				isArmed = false;
				isSelected = sel;
				refreshColor();
				lineColor = isSelected ? selectedColor : unselectedColor;
			}
		}

		void refreshColor() {
			lineColor = isArmed ? armedColor : (isSelected ? selectedColor : unselectedColor);
		}
		
		/**
		 * Only recolours on an actual change; arming takes colour precedence over selection.
		 */
		void setArmed(boolean sel) {
			if (isArmed != sel) {
				isArmed = sel;
				refreshColor();
			}
		}

		boolean isArmed() { return isArmed; }
	}	

	/**
	 * Shared fonts; the buttons use fnt10.
	 */
	public static class Constants {
		public static final Font fnt6 = new Font("Default", Font.PLAIN, 6),
				fnt7 = new Font("Default", Font.PLAIN, 7),
				fnt8 = new Font("Default", Font.PLAIN, 8),
				fnt9 = new Font("Default", Font.PLAIN, 9),
				fnt10 = new Font("Default", Font.PLAIN, 10),
				fnt14 = new Font("Default", Font.PLAIN, 14),
				fnt12 = new Font("Default", Font.PLAIN, 12),
				fnt11 = new Font("Default", Font.PLAIN, 11);
	}
	
	/**
	 * Dialog owned by the frame around c; it holds the panel, is centred on c and is packed to the
	 * panel's preferred size.
	 */
	private class AFDPanelDialog extends JDialog {
		private static final long serialVersionUID = 1L;
		
		public AFDPanelDialog(Component c, String title, boolean modal, AFDSelectionPanel panel) {
			super(JOptionPane.getFrameForComponent(c), title, modal);
			Container cont = getContentPane();
			cont.setLayout(new BorderLayout());
			cont.add(panel);
			// Takes orientation from c, or from the dialog's own root pane when c is null.
			applyComponentOrientation((c == null ? getRootPane() : c).getComponentOrientation());
			setLocationRelativeTo(c);
			pack();
		}
	}
}
