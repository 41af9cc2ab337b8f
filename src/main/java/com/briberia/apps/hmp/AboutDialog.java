/*
 * Builds a modal, non-resizable about box whose panel paints the picture at its top-left corner
 * and then the text inside the given rectangle. The panel's preferred size covers both, and a
 * mouse click or Escape hides the dialog.
 */
package com.briberia.apps.hmp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * About box: the picture with the version text drawn in the given rectangle
 * (which may lie beside the picture). Closes on a mouse click or Escape.
 */
public class AboutDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public AboutDialog(Frame owner, String title, final ImageIcon picture, final Rectangle textBounds, final String text) {
		super(owner, title, true);
		JPanel content = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				picture.paintIcon(this, g, 0, 0);
				g.setColor(Color.BLACK);
				FontMetrics fm = g.getFontMetrics();
				// The baseline centres the text vertically in the rectangle: for y 100, height 20,
				// ascent 12 and descent 4 it is 100 + (20 + 12 - 4) / 2 = 114.
				g.drawString(text, textBounds.x, textBounds.y + (textBounds.height + fm.getAscent() - fm.getDescent()) / 2);
			}
		};
		content.setBackground(Color.WHITE);
		// The union lets the panel grow to take in text that lies outside the picture: a 200x100
		// picture and text at (210, 40, 80, 20) give 290x100.
		Rectangle all = textBounds.union(new Rectangle(0, 0, picture.getIconWidth(), picture.getIconHeight()));
		content.setPreferredSize(new Dimension(all.x + all.width, all.y + all.height));
		content.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				setVisible(false);
			}
		});
		// WHEN_IN_FOCUSED_WINDOW makes Escape work even when the panel itself does not hold the
		// focus.
		content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
		content.getActionMap().put("close", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		setContentPane(content);
		setResizable(false);
		pack();
	}
}
