/*
 * Displays a buffered image as a Swing component and can paint a mirrored, faded and slightly
 * blurred copy of it below the original. The image comes from a constructor or setImage, and the
 * reflection is controlled by hasReflection, gap, fadeHeight and opacity. All drawing happens in
 * paintComponent, which shifts and flips the shared Graphics2D transform and restores it before
 * returning.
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
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.JComponent;

public class ReflectImage extends JComponent {

	/**
	 * Stays null unless set; when null, paintComponent only fills a 1x1 rectangle in the current
	 * colour.
	 */
	private BufferedImage image = null;
	private boolean hasReflection = true;
	/**
	 * Pixels left empty between the bottom of the image and the top of its reflection.
	 */
	private int gap = 0;
	/**
	 * Fraction of the image height at which the reflection's fade begins; with 0.75 and a
	 * 100-pixel image, the gradient runs from row 75 to row 100 of the unflipped copy.
	 */
	private float fadeHeight = 0.75f;
	/**
	 * Alpha reached at the edge of the reflection nearest the original image.
	 */
	private float opacity = 0.6f;

	public void setReflection(boolean hasReflection) { this.hasReflection = hasReflection; }
	public boolean getReflection() { return hasReflection; }

	public ReflectImage() {
		this(true);
	}

	public ReflectImage(boolean hasReflection) {
		setReflection(hasReflection);
		setOpaque(false);
	}

	/**
	 * Any exception thrown by getImage is printed and leaves image null.
	 */
	public ReflectImage(ImageCache.SmartImage image) {
		try {
			if (image != null) this.image = image.getImage();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getGap() {
		return gap;
	}

	public void setGap( int gap ) {
		this.gap = gap;
	}

	public float getFadeHeight() {
		return fadeHeight;
	}

	public void setFadHeight( float fadeHeight ) {
		this.fadeHeight = fadeHeight;
	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity( float opacity ) {
		this.opacity = opacity;
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage( BufferedImage image ) {
		this.image = image;
	}

	/**
	 * Reports the image's size rather than the laid-out size; width behaves the same way.
	 */
	public int getHeight() {
		if ( image != null )
			return image.getHeight();
		return 1;
	}

	public int getWidth() {
		if ( image != null )
			return image.getWidth();
		return 1;
	}

	@Override
	public void paintComponent( Graphics g ) {
		Graphics2D g2d = ( Graphics2D ) g;

		if ( image == null ) {
			g2d.fillRect( 0, 0, getWidth(), getHeight() );
		}
		else {
			int compWidth = getWidth();
			int compHeight = getHeight();
			int imgWidth = image.getWidth();
			int imgHeight = image.getHeight();

			AffineTransform at = g2d.getTransform();

			// With the getWidth and getHeight overrides above, both offsets come to 0.
			g2d.translate( ( compWidth - imgWidth ) / 2, ( compHeight - imgHeight ) / 2 );

			// Paint the normal image first
			g2d.drawImage( image, null, null );

			// Skip the reflection if hasReflection is false
			if ( !hasReflection ) {
				// The Graphics object is shared with later painting, so the saved transform must
				// be put back on every exit path.
				g2d.setTransform(at);
				return;
			}

			// Need to move my 0,0 to draw next part under the above part
			g2d.translate( 0, imgHeight * 2 + gap );

			// reflect about the xaxis at current new 0,0
			g2d.scale( 1, -1 );

			// Create transparent image, draw the image and gradient reflection on it
			BufferedImage reflectionImg = new BufferedImage( imgWidth, imgHeight, BufferedImage.TYPE_INT_ARGB );

			Graphics2D gTmp = reflectionImg.createGraphics();
			gTmp.drawRenderedImage( image, null );
			// DST_IN keeps the copied pixels but scales their alpha by the paint's alpha. Above
			// fadeHeight the acyclic gradient is fully transparent, so those rows vanish. Toward
			// the bottom, alpha rises to opacity, and after the flip that bottom row sits next to
			// the original.
			gTmp.setComposite( AlphaComposite.getInstance( AlphaComposite.DST_IN ) );
			gTmp.setPaint( new GradientPaint( 0, imgHeight * fadeHeight, new Color( 0.0f, 0.0f, 0.0f, 0.0f ), 0, imgHeight, new Color( 0.0f, 0.0f, 0.0f, opacity ) ) );
			gTmp.fillRect( 0, 0, imgWidth, imgHeight );
			gTmp.dispose();

			// Blur the image slightly (otherwise text is just too clear)
			float blurArray[] = { 0.05472157f, 0.11098164f, 0.05472157f, 0.11098164f, 0.22508352f, 0.11098164f, 0.05472157f, 0.11098164f, 0.05472157f };
			Kernel blur = new Kernel( 3, 3, blurArray );
			// ConvolveOp built this way zero-fills the one-pixel border it cannot convolve.
			ConvolveOp cop = new ConvolveOp( blur );

			// Now that it is blurred, draw it to the screen
			g2d.drawRenderedImage( cop.filter( reflectionImg, null ), null );

			g2d.setTransform( at );
		}
	}
}
