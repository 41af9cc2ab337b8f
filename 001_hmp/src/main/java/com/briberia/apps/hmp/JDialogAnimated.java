/*
 * A dialog that sizes itself normally on its first pack and animates later packs toward its
 * preferred size in ten steps of about 20 ms. Width grows about the centre by moving x left half a
 * width step per step. Height grows downward unless centerHeight is set, in which case it is
 * centred too. A worker thread applies each bounds change on the event thread with invokeAndWait,
 * and a caller off the event thread waits for it to finish.
 */
package com.briberia.apps.hmp;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class JDialogAnimated extends JDialog {
	
	boolean centerHeight = false;
	
	public void setCenterHeight(boolean value) {
		centerHeight = value;
	}
	
	public boolean getCenterHeight() {
		return centerHeight;
	}
	
	public JDialogAnimated() {}
	
	public JDialogAnimated(Frame owner, String title) {
		
		super(owner,title);
		
	}

	/**
	 * Flipped after the first pack so the initial layout is applied at once, without animation.
	 */
	private boolean isFirstPack = true;
	
	@Override
	public void pack() {
		
		// the first pack sizes normally, later ones animate
		if(isFirstPack) {
			
			super.pack();
			isFirstPack = false;
			
		} else {
			
			pack2();
		}
	}
	
	public void pack2() {
		
	    Container parent = getParent();
	    if (parent != null && parent.isDisplayable()) {
	      parent.addNotify();
	    }

	    // The target size is read on the calling thread before the worker starts.
	    final Dimension newSize = getPreferredSize();

	    Thread thread = new Thread(new Runnable() {

	      public void run() {

	        Rectangle bounds = getBounds();

	        int steps = 10;
	        int delay = 200 / steps;

	        // Integer division: growing from 300 to 405 wide gives stepWidth 10 and stepX -5, so
	        // step 9 shows width 390 and x 45 left of the start.
	        int stepWidth = (newSize.width - bounds.width) / steps;
	        int stepHeight = (newSize.height - bounds.height) / steps;

	        int stepX = 0 - (stepWidth / 2);
	        int stepY = 0;
	        
	        if(centerHeight)
	        	stepY = 0 - (stepHeight / 2);

	        // Animate move...
	        for (int step = 0; step<steps; step++) {

	          long start = System.currentTimeMillis();
	          final Rectangle stepBounds = new Rectangle(bounds.x + (step * stepX), bounds.y + (step * stepY), bounds.width + (step * stepWidth), bounds.height + (step * stepHeight));
	          runOnEdt(new Runnable() {
	            public void run() {
	              setBounds(stepBounds);
	            }
	          });
	          long end = System.currentTimeMillis();
	          // Each step takes about delay ms in total, counting the time invokeAndWait took; a
	          // negative remainder becomes zero, and no sleep follows the last step.
	          long sleep = (delay - (end - start));

	          // Sleep... 
	          if(step < steps - 1) {
	        	  try {
	        		  Thread.sleep(sleep > 0 ? sleep : 0);
	        	  } catch(Exception ex) {	        		  
	        	  }
	          }
	        }

	        runOnEdt(new Runnable() {
	          public void run() {
	            // Keeps the last x and y but sets the exact target size, making up the remainder
	            // lost to integer division, such as 390 to 405 in the example.
	            setBounds(getX(), getY(), newSize.width, newSize.height);

	            validate();
	          }
	        });
	      }
	    });
	    thread.setPriority(Thread.MAX_PRIORITY);
	    thread.start();
	    
	    try {
	    	// Joining on the event thread would deadlock, since the worker waits there in
	    	// invokeAndWait; on that thread pack2 returns at once and the animation runs on.
	    	if (!SwingUtilities.isEventDispatchThread())
	    		thread.join();
	    } catch(Exception ex) {
	    	
	    }
	  }

	/**
	 * Exceptions from invokeAndWait, including interruption, are dropped, so a failed step is
	 * skipped and the loop continues.
	 */
	private static void runOnEdt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch(Exception ex) {
		}
	}
}
