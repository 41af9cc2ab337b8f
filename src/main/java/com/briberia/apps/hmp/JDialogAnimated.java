/*
 * A dialog whose first pack sizes it at once and whose later packs animate its bounds toward the
 * new preferred size. Each pack2 run resizes in ten steps from a worker thread, each step going
 * through setBoundsOnEdt, and then snaps to the exact size and validates on the event dispatch
 * thread.
 */
package com.briberia.apps.hmp;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class JDialogAnimated extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Cleared by the first pack, so only the first pack skips the animation.
	 */
	private boolean isFirstPack = true;

	/**
	 * When true, the top edge also shifts by half of each height step; when false, the top edge
	 * stays fixed and only the bottom moves.
	 */
	private boolean centerHeight = false;

	public void setCenterHeight(boolean centerHeight) {
		this.centerHeight = centerHeight;
	}

	public boolean getCenterHeight() {
		return this.centerHeight;
	}
	

	public JDialogAnimated() {
		super();
	}

	public JDialogAnimated(Frame f, String title) {
		super(f, title);
	}	

	@Override
	public void pack() {
		if (isFirstPack) {
			super.pack();
			isFirstPack = false;
		} else {
			pack2();
		}
	}

	public void pack2() {
		final int numIterations = 10;
		Container parent = this.getParent();
		if (parent != null && parent.isDisplayable()) {
			parent.addNotify();
		}
		final Dimension newDim = getPreferredSize();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Rectangle currentBound = getBounds();

				int totalMills = 200;
				// 200 ms spread over ten steps gives 20 ms per step, minus the time each setBounds
				// took.
				int millisDelay = totalMills / numIterations;
				// For 200x100 growing to 305x100: widthIncrement = 10 (integer division drops the
				// 5), x = -5; at step 9 the width is 290 and the left edge has moved 45 px left.
				// The final setBounds then sets 305 exactly.
				int widthIncrement = (newDim.width - currentBound.width) / numIterations;
				int heightIncrement = (newDim.height - currentBound.height) / numIterations;
				int x = 0 - (widthIncrement / 2);
				int y = 0;

				if (centerHeight) {
					y = 0 - (heightIncrement / 2);
				}

				for (int i = 0; i < numIterations; ++i) {
					long startTime = System.currentTimeMillis();
					setBoundsOnEdt(currentBound.x + (x * i), currentBound.y + (y * i), currentBound.width + (widthIncrement * i), currentBound.height + (heightIncrement * i));
					long delay = millisDelay - (System.currentTimeMillis() - startTime);
					if (i < numIterations - 1) { 
						try {
							Thread.sleep(delay > 0 ? delay : 0);
						} catch (Exception e) {
							;
						}
					}
				}
				// Ensure we're exactly the size needed.
				setBoundsOnEdt(JDialogAnimated.this.getX(), JDialogAnimated.this.getY(), newDim.width, newDim.height);
				// Layout runs once, after the final size, rather than at each step.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						validate(); // triggers layout
					}
				});

			}
		});
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
		// On the event dispatch thread the caller must not wait, because setBoundsOnEdt on the
		// worker blocks until that same thread runs it; other callers wait until the animation
		// ends.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				thread.join();
			} catch (Exception e) {
				;
			}
		}
	}

	/**
	 * Runs the call at once if already on the event dispatch thread; otherwise it blocks the
	 * worker until the dispatch thread has applied the bounds, which keeps the steps in order.
	 */
	private void setBoundsOnEdt(final int x, final int y, final int w, final int h) {
		Runnable r = new Runnable() {
			public void run() {
				setBounds(x, y, w, h);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				;
			}
		}
	}
}
