/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder (removed from the JDK in Java 7):
 * replaces the one member the program calls, encode(BufferedImage), handing the encoding on
 * to the javax.imageio "jpg" writer.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGImageEncoder {

	private final OutputStream dest;

	JPEGImageEncoder(OutputStream dest) {
		this.dest = dest;
	}

	/**
	 * Writes the image to the stream as a JPEG file (ImageIO's default quality, 0.75).
	 * The stream is not closed.
	 * @throws ImageFormatException If no JPEG writer takes this type of image.
	 */
	public void encode(BufferedImage bi) throws IOException, ImageFormatException {
		// Unlike the JDK encoder, an image with alpha fails here, because ImageIO's JPEG writer
		// refuses alpha on current JDKs.
		if (!ImageIO.write(bi, "jpg", dest))
			throw new ImageFormatException("Cannot write an image of type " + bi.getType() + " as JPEG");
	}
}
