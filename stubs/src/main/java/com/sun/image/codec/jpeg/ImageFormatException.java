/*
 * Stand-in for com.sun.image.codec.jpeg.ImageFormatException (removed from the JDK in Java 7):
 * the unchecked exception JPEGImageEncoder.encode throws for an image it cannot write as JPEG.
 */
package com.sun.image.codec.jpeg;

/**
 * The JDK class extends RasterFormatException, but this one extends RuntimeException directly, so
 * a catch of RasterFormatException does not catch it.
 */
public class ImageFormatException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ImageFormatException(String message) {
		super(message);
	}
}
