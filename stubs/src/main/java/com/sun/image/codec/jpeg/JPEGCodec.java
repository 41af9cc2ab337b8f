/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec (removed from the JDK in Java 7): replaces
 * the one member the program calls, createJPEGEncoder(OutputStream), handing the encoding on
 * to the javax.imageio JPEG writer (see JPEGImageEncoder).
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	private JPEGCodec() {
	}

	/**
	 * @param dest The stream the JPEG data is written to.
	 * @return An encoder writing JPEG images to dest.
	 */
	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
		return new JPEGImageEncoder(dest);
	}
}
