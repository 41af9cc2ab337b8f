/*
 * A frame with the Miranda window icon whose every pack animates its bounds toward the preferred
 * size in ten steps over about 200 ms, using the same step arithmetic as JDialogAnimated. Here
 * setBounds and validate run directly on the worker thread, and pack always waits for that thread
 * before it returns.
 */
package com.briberia.apps.hmp;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JFrame;

public class JFrameAnimated extends JFrame {
	private static final long serialVersionUID = 1L;

	private boolean centerHeight = false;

	public void setCenterHeight(boolean centerHeight) {
		this.centerHeight = centerHeight;
	}

	public boolean getCenterHeight() {
		return this.centerHeight;
	}

	public JFrameAnimated(String title) {
		super(title);
		this.setIconImage(ImageManager.mirandaIcon.getImage());
	}

	@Override
	public void pack() {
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
				int millisDelay = totalMills / numIterations;

				// Growing from 400 to 500 wide gives widthIncrement 10 and x = -5, so the frame
				// widens 10 px and moves 5 px left per step; the call after the loop sets the
				// exact size.
				int widthIncrement = (newDim.width - currentBound.width) / numIterations;
				int heightIncrement = (newDim.height - currentBound.height) / numIterations;

				int x = 0 - (widthIncrement / 2);
				int y = 0;

				if (centerHeight) {
					y = 0 - (heightIncrement / 2);
				}

				for (int i = 0; i < numIterations; ++i) {
					long startTime = System.currentTimeMillis();
					setBounds(currentBound.x + (x * i), currentBound.y + (y * i), currentBound.width + (widthIncrement * i), currentBound.height + (heightIncrement * i));
					long delay = millisDelay - (System.currentTimeMillis() - startTime);
					if (i < numIterations - 1) { // don't sleep after the last iteration.
						try {
							Thread.sleep(delay > 0 ? delay : 0);
						} catch (Exception e) {
							;
						}
					}
				}
				// Ensure we're exactly the size needed.
				setBounds(JFrameAnimated.this.getX(), JFrameAnimated.this.getY(), newDim.width, newDim.height);

				validate(); // triggers layout
			}
		});
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
		// pack always joins, so the caller sees the final bounds as soon as it returns.
		try {
			thread.join();
		} catch (Exception e) {
			;
		}
	}
}
