/*
 * Paints one BufferedImage in a Swing component and, while reflection is on, a flipped, faded and
 * blurred copy below it. paintComponent saves the Graphics2D transform and shifts to the centering
 * offset. It draws the image, then shifts and flips the transform for the reflection, and restores
 * the saved transform at the end. The gap, fadeHeight and opacity fields are read on every paint,
 * and the setters do not call repaint.
 */
package com.briberia.apps.hmp;

import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.JComponent;

public class ReflectImage extends JComponent {
	private static final long serialVersionUID = 1L;

	private BufferedImage image = null;
	private boolean hasReflection = true;

	private int gap = 0;
	private float fadeHeight = 0.75f;
	private float opacity = 0.6f;
	
	/**
	 * change reflection mode
	 * @param mode true=reflection, false=noreflection
	 */
	public void setReflection(boolean mode) {
		hasReflection = mode;
	}
	
	public boolean getReflection() {
		return hasReflection; 
	}
	
	public ReflectImage() {
		this(true);
	}
	/**
	 * constructor
	 * @param mode true=reflection, false=noreflection
	 */
	public ReflectImage(boolean mode) {
		super();
		setReflection(mode);
		setOpaque(false);
	}

	/**
	 * This constructor leaves hasReflection at its default of true and does not call
	 * setOpaque(false).
	 */
	public ReflectImage(ImageCache.SmartImage icon) {
		super();
		try {
			if(icon != null)
				image = icon.getImage();
		} catch (Exception e) {
			 e.printStackTrace();
		}
	}

	public int getGap() {
		return gap;
	}

	/**
	 * set gap between image and reflected image.
	 * @param gap
	 */
	public void setGap(int gap) {
		this.gap = gap;
	}

	public float getFadeHeight() {
		return fadeHeight;
	}

	/**
	 * set fade height factor of shadow. 0.0 < v < 1.0
	 * @param fadeHeight
	 */
	public void setFadHeight(float fadeHeight) {
		this.fadeHeight = fadeHeight;
	}
	
	public float getOpacity() {
		return opacity;
	}
	/*
	 * opacity of the reflection
	 */
	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}
	
	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}
	
	/**
	 * Overrides JComponent's size, so the component reports the image height, or 1 when there is
	 * no image.
	 */
	public int getHeight() {
		if(image != null)
			return image.getHeight(); 
		return 1;
	}
	
	public int getWidth() {
		if(image != null)
			return image.getWidth();
		return 1;
	}
	/**
	 * overrides paintComponent
	 */
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;

		// With no image, getWidth and getHeight return 1, so this fills a 1x1 square in the
		// current color.
		if (image == null) {
			g2.fillRect(0, 0, this.getWidth(), this.getHeight());
			return;
		}
		
		/* canvas cx & cy */
		int cw = this.getWidth();
		int ch = this.getHeight();

		/* image cx & cy */
		int iw = image.getWidth();
		int ih = image.getHeight();

		// save original transformation
		AffineTransform at = g2.getTransform();

		// Because getWidth and getHeight return the image size, cw equals iw and ch equals ih, so
		// this offset is (0,0).
		g2.translate((cw - iw) / 2 , (ch - ih) / 2);
		// draw image
		g2.drawImage(image, null, null);

		// draw reflection
		if(hasReflection) {
			// After this shift and the flip, source row y lands at 2*ih+gap-y. With ih=100 and
			// gap=5, row 99 lands at 106 and row 0 at 205, so the reflection starts about gap
			// pixels below the image.
			g2.translate(0, 2 * ih + gap);
			g2.scale(1, -1); // flip vertically
	
			BufferedImage reflectionImage = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);
			Graphics2D reflectionG2 = reflectionImage.createGraphics();
	
			// draws original image
			reflectionG2.drawRenderedImage(image, null);
	
			// fades shadow image (exactly translucent gradient)
			reflectionG2.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
			// DST_IN scales the copy's alpha by the paint's alpha. With the defaults and ih=100,
			// rows 0 to 75 become fully transparent, and alpha then rises to 0.6 at row 100, the
			// row drawn nearest the image.
			reflectionG2.setPaint(new GradientPaint(
					0f, ih * fadeHeight, new Color(0f, 0f, 0f, 0f),
					0f, ih, new Color(0f, 0f, 0f, opacity)));
			// fades alpha
			reflectionG2.fillRect(0, 0, iw, ih);
			
			reflectionG2.dispose();
	
			// blurizing filter
			float[] elements = {
					0.05472157f, 0.11098164f, 0.05472157f,
					0.11098164f, 0.22508352f, 0.11098164f,
					0.05472157f, 0.11098164f, 0.05472157f
			};
	
			// The nine weights sum to about 0.888, so the blurred reflection is also slightly
			// weaker than its input.
			BufferedImageOp blurFilter = new ConvolveOp(new Kernel(
					3, 3, elements));
			g2.drawRenderedImage(blurFilter.filter(reflectionImage, null), null);
		}
		
		// roll back to original transformation
		g2.setTransform(at);
			
	}

}
