/*
 * Replacement of SwingX's JXPanel. The program was built on a patched SwingX
 * whose JXPanel had disolveIn()/disolveOut(); no registry serves it. This class
 * stands in for org.jdesktop.swingx.JXPanel of SwingX 0.9.1 with only the members
 * the program calls: the constructors, setAlpha/getAlpha and the two fades, which
 * run on a Swing Timer so that they can be started from any thread.
 */
package org.jdesktop.swingx;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

public class JXPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final int FADE_STEPS = 10;
	private static final int FADE_DELAY = 30;

	private float alpha = 1.0f;
	private Timer fadeTimer;

	public JXPanel() {
		super();
	}

	public JXPanel(LayoutManager layout) {
		super(layout);
	}

	public void setAlpha(float alpha) {
		// Out-of-range alpha is clamped here; SwingX's JXPanel throws IllegalArgumentException for
		// values outside 0 to 1.
		this.alpha = Math.max(0.0f, Math.min(1.0f, alpha));
		repaint();
	}

	public float getAlpha() {
		return alpha;
	}

	/**
	 * Fades the panel in, from its current alpha to opaque.
	 */
	public void disolveIn() {
		fadeTo(1.0f);
	}

	/**
	 * Fades the panel out, from its current alpha to transparent.
	 */
	public void disolveOut() {
		fadeTo(0.0f);
	}

	private synchronized void fadeTo(final float target) {
		if (fadeTimer != null) {
			fadeTimer.stop();
		}
		final float step = (target - alpha) / FADE_STEPS;
		fadeTimer = new Timer(FADE_DELAY, null);
		fadeTimer.addActionListener(new ActionListener() {
			private int count = 0;

			public void actionPerformed(ActionEvent e) {
				count++;
				if (count >= FADE_STEPS) {
					((Timer) e.getSource()).stop();
					setAlpha(target);
				}
				else {
					setAlpha(alpha + step);
				}
			}
		});
		fadeTimer.start();
	}

	/**
	 * Below alpha 1 what lies behind shows through, so Swing must paint it first.
	 */
	@Override
	public boolean isOpaque() {
		return super.isOpaque() && alpha >= 1.0f;
	}

	@Override
	public void paint(Graphics g) {
		if (alpha >= 1.0f) {
			super.paint(g);
		}
		else if (alpha > 0.0f) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			super.paint(g2);
			g2.dispose();
		}
	}
}
