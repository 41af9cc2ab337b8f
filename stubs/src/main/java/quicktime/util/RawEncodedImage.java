/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * a block of image memory: the compressed bytes of a sample, or the pixels of a PixMap.
 */
package quicktime.util;

import java.nio.ByteBuffer;

import quicktime.QTException;

public class RawEncodedImage {

	private ByteBuffer buffer;

	/**
	 * @param buffer The memory, read and written big-endian.
	 */
	public RawEncodedImage(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * @return The memory of the handle (not a copy).
	 */
	public static RawEncodedImage fromQTHandle(QTHandle handle) {
		return new RawEncodedImage(ByteBuffer.wrap(handle.getData()));
	}

	/**
	 * @return A copy of the memory.
	 */
	public byte[] getBytes() {
		final byte[] bytes = new byte[buffer.capacity()];
		((ByteBuffer) buffer.duplicate().clear()).get(bytes);
		return bytes;
	}

	/**
	 * Copies ints out of the memory.
	 * @param offset The byte offset in the memory to start from.
	 */
	public void copyToArray(int offset, int[] dst, int dstOffset, int length) {
		((ByteBuffer) buffer.duplicate().position(offset)).asIntBuffer().get(dst, dstOffset, length);
	}

	/**
	 * Copies ints into the memory (DSequence uses it to write decompressed pixels).
	 * @param offset The byte offset in the memory to start at.
	 */
	public void copyFromArray(int offset, int[] src, int srcOffset, int length) {
		((ByteBuffer) buffer.duplicate().position(offset)).asIntBuffer().put(src, srcOffset, length);
	}

	public void disposeQTObject() throws QTException {
		buffer = null;
	}
}
