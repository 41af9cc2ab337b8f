/*
 * A frame that sets its window icon from ImageManager and animates every pack, the first one
 * included. It moves from its current bounds to its preferred size in ten steps over about 200 ms.
 * Start bounds and target size are read on the calling thread. A worker thread then sets each
 * intermediate bounds on the event thread, applies the exact size and validates. Width grows about
 * the centre, and height grows downward unless centerHeight is set.
 */
package com.briberia.apps.hmp;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class JFrameAnimated extends JFrame {
	
	boolean centerHeight = false;
	
	public void setCenterHeight(boolean value) {
		centerHeight = value;
	}
	
	public boolean getCenterHeight() {
		return centerHeight;
	}
	
	public JFrameAnimated(String title) {
		
		super(title);
		
		setIconImage(ImageManager.mirandaIcon.getImage());
		
	}

	private void runOnEdt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch(Exception ex) {
		}
	}

	@Override
	public void pack() {
		
	    Container parent = getParent();
	    if (parent != null && parent.isDisplayable()) {
	      parent.addNotify();
	    }

	    final Dimension newSize = getPreferredSize();
	    // Captured before the worker starts, so the animation begins from the bounds seen at the
	    // moment of the call.
	    final Rectangle startBounds = getBounds();

	    Thread thread = new Thread(new Runnable() {

	      public void run() {

	        final Rectangle bounds = startBounds;

	        int steps = 10;
	        int delay = 200 / steps;

	        // Shrinking from 500 to 400 high gives stepHeight -10; with centerHeight false, stepY
	        // stays 0, so only the bottom edge moves up.
	        int stepWidth = (newSize.width - bounds.width) / steps;
	        int stepHeight = (newSize.height - bounds.height) / steps;

	        int stepX = 0 - (stepWidth / 2);
	        int stepY = 0;
	        
	        if(centerHeight)
	        	stepY = 0 - (stepHeight / 2);

	        // Animate move...
	        for (int step = 0; step<steps; step++) {

	          long start = System.currentTimeMillis();
	          // Copied into final locals because the anonymous Runnable may capture only final
	          // variables.
	          final int x = bounds.x + (step * stepX);
	          final int y = bounds.y + (step * stepY);
	          final int w = bounds.width + (step * stepWidth);
	          final int h = bounds.height + (step * stepHeight);
	          runOnEdt(new Runnable() {
	            public void run() {
	              setBounds(x, y, w, h);
	            }
	          });
	          long end = System.currentTimeMillis();
	          long sleep = (delay - (end - start));

	          // Sleep... 
	          if(step < steps - 1) {
	        	  try {
	        		  Thread.sleep(sleep > 0 ? sleep : 0);
	        	  } catch(Exception ex) {	        		  
	        	  }
	          }
	        }

	        // Done as two invokeAndWait calls, so the exact size is in place before validate lays
	        // out the children.
	        runOnEdt(new Runnable() {
	          public void run() {
	            setBounds(getX(), getY(), newSize.width, newSize.height);
	          }
	        });

	        runOnEdt(new Runnable() {
	          public void run() {
	            validate();
	          }
	        });
	      }
	    });
	    thread.setPriority(Thread.MAX_PRIORITY);
	    thread.start();
	    
	    try {
	    	// Joining on the event thread would deadlock, since the worker waits there in
	    	// invokeAndWait; on that thread pack returns at once and the animation continues.
	    	if (!SwingUtilities.isEventDispatchThread())
	    		thread.join();
	    } catch(Exception ex) {
	    	
	    }
	  }
}
