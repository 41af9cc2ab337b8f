/*
 * A JPanel that, while its working flag is set, paints a percentage string near its right edge and
 * a 3-pixel progress bar along its bottom, over its normal children. Callers set the fraction
 * through setProgress, either directly or as current over max. getInsets enlarges the bottom inset
 * so that layout leaves room for the bar.
 */
package com.briberia.apps.hmp.work.ui.renderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.text.DecimalFormat;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class ProgressPanel extends JPanel {

	private static final long serialVersionUID = 6406221788324317307L;

	/**
	 * Logging
	 */
	private static final Logger log = Logger.getLogger(ProgressPanel.class);
	
	/**
	 * Height of optional progress bar
	 */
	private static final int BAR = 3;

	/**
	 * State
	 */
	private boolean started = false;

	private boolean working = false;

	/**
	 * Completion fraction, where 1.0 means done; paint formats it as a percentage and uses it to
	 * scale the filled width of the bar.
	 */
	private double pct = 0.0;

	public ProgressPanel() {
		super();
	}

	/**
	 * 
	 * @param progress
	 */
	public ProgressPanel(double progress){
		super();
		this.setProgress(progress);
	}

	/**
	 * 
	 * @param current
	 * @param max
	 */
	public ProgressPanel(long current, long max){
		super();
		
		if (log.isDebugEnabled()) {
			log.debug("Setting progress: " + current + " of " + max);
		}
		
		// Here max is not checked: 0 over 0 gives NaN, which setProgress(double) resets to 0.
		this.setProgress((double)current / (double) max);
	}    

	/**
	 * 
	 * @param current
	 * @param max
	 */
	public void setProgress(long current, long max) {
		
		if (log.isDebugEnabled()) {
			log.debug("Setting progress: " + current + " of " + max);
		}		
		
		// Guarded division: 3 of 12 gives 0.25, and a max of 0 gives 0.
		if (max != 0){
			this.setProgress((double)current / (double) max);
		} else {
			this.setProgress(0);
		}
	}

	/**
	 * 
	 * @param pct
	 */
	public void setProgress(double pct){
		
		if (Double.isNaN(pct)) {
			log.warn("setProgress - Received NaN, reseting to 0");
			pct = 0;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Setting progress: " + pct);
		}		
		
		// The value is stored without clamping, and repaint schedules a redraw so it shows.
		this.pct = pct;
		repaint();
	}

	/**
	 * 
	 * @param started
	 */
	public void setStarted(boolean started) {
		this.started = started;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * 
	 * @param working
	 */
	public void setWorking(boolean working) {
		// The working flag gates all the custom painting in paint.
		this.working = working;
	}

	public boolean isWorking() {
		return working;
	}

	@Override
	public Insets getInsets(){
		Insets i = super.getInsets();
		if (i == null) {
			// These fallback insets apply only if the superclass returns null.
			i = new Insets(1,4,1,1);
		}
		// Adds the bar height to the bottom inset so child components are laid out above the bar.
		i.bottom += BAR ;
		return i;
	}

	@Override
	public void paint(Graphics g){
		super.paint(g);
		if (isWorking()){

			//paint the text
			g.setColor(this.getForeground());
			// A percent pattern in DecimalFormat multiplies by 100, so 0.256 prints "25.6 %". The
			// text is drawn 50 px from the right edge, just below the vertical centre.
			g.drawString(new DecimalFormat("##0.0 %").format(pct), getWidth() - 50, getHeight() / 2 + 4);

			//paint the progress bar
			Insets insets = getInsets();

			int border = 1;

			int width = getWidth() - 1;

			int x = insets.left + border + 2;

			int y = getHeight() - insets.bottom - border - 1;

			// Example: a panel 300 px wide with left and right insets of 2 gives width 299, x 5
			// and w = 299-5-2-3-1 = 288.
			int w = width - x - insets.right - BAR - 1;

			int h = BAR;

			// Truncated to whole pixels: pct 0.5 with w 288 fills 144 px.
			int completed = (int)(w * pct);

			/*
			 * Paint background
			 */
			g.setColor(new Color(255,233,233));
			g.fillRect(x, y, w, h);

			/*
			 * Paint progress
			 */
			g.setColor(new Color(200,100,100));
			g.fillRect(x, y, completed, h);

			/*
			 * Paint the border
			 */
			g.setColor(Color.BLACK);
			// The outline is drawn last, so it sits over both the background and the fill.
			g.drawRect(x, y, w, h);
		}
	}	
}
