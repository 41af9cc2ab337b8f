/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * the description of the frames of a video track: codec type and size.
 */
package quicktime.std.image;

import quicktime.qd.QDRect;

public class ImageDescription {

	private final int cType;
	private final int width;
	private final int height;

	/**
	 * @param cType The codec type code, e.g. 'mjp2'.
	 */
	public ImageDescription(int cType, int width, int height) {
		this.cType = cType;
		this.width = width;
		this.height = height;
	}

	public int getCType() {
		return cType;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public QDRect getBounds() {
		return new QDRect(width, height);
	}
}
