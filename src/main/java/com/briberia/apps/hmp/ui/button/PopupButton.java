/*
 * Java Swing button that reserves room on its right edge for a popup icon, which starts as a down
 * arrow and can be replaced with setPopupIcon. It paints a gray and white divider line with the
 * icon beside it. getInsets widens the right inset by the icon width plus two SPACE gaps and
 * records the unwidened inset in rightInset, which paint reads to place the divider.
 */
package com.briberia.apps.hmp.ui.button;

import com.briberia.apps.hmp.work.ui.panel.WorkQueuePanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class PopupButton extends JButton {
	private static final long serialVersionUID = 3477431222195780000L;

	private static final int SPACE = 5;

	private ImageIcon icon;

	private int rightInset = 0;

	public PopupButton(String text) {
		super(text);
		initComponent();
	}

	protected void initComponent() {
		setFocusPainted(false);
		icon = WorkQueuePanel.loadIcon("images/down_arrow.png");
	}

	public void setPopupIcon(ImageIcon icon) {
		this.icon = icon;
		validate();
		repaint();
	}

	public Insets getInsets() {
		Insets insets = super.getInsets();
		if (icon != null) {
			rightInset = insets.right;
			insets.right += icon.getIconWidth() + (2 * SPACE);
		}
		return insets;
	}

	public void paint(Graphics g) {
		Object focusString = null;

		Insets insets = getInsets();
		// With width 100, base right inset 4 and a 16-pixel icon, insets.right is 4+16+10=30, so
		// the divider is at x=100-30+4=74 and the icon starts at 79.
		int x = getWidth() - insets.right + rightInset;
		int y1 = 2;
		int y2 = getHeight() - y1 - 2;
		super.paint(g);
		g.setColor(Color.GRAY);
		g.drawLine(x, y1, x, y2);
		g.setColor(Color.WHITE);
		g.drawLine(x + 1, y1, x + 1, y2);
		icon.paintIcon(this, g, x + SPACE, (getHeight() - icon.getIconHeight()) / 2);
	}
}
