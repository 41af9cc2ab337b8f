/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * the pixels of an off-screen QDGraphics, 32 bit ARGB, one int per pixel, rows not padded.
 */
package quicktime.qd;

import java.nio.ByteBuffer;

import quicktime.util.RawEncodedImage;

public class PixMap {

	private final int rowBytes;
	private final RawEncodedImage pixelData;

	PixMap(QDRect bounds) {
		this.rowBytes = bounds.getWidth() * 4;
		this.pixelData = new RawEncodedImage(ByteBuffer.allocate(rowBytes * bounds.getHeight()));
	}

	/**
	 * @return The number of bytes of one row of pixels.
	 */
	public int getRowBytes() {
		return rowBytes;
	}

	/**
	 * @return The pixels themselves (not a copy): DSequence writes into them.
	 */
	public RawEncodedImage getPixelData() {
		return pixelData;
	}
}
