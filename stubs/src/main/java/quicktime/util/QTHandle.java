/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * a block of data, here the bytes of one media sample.
 */
package quicktime.util;

import quicktime.QTException;

public class QTHandle {

	private byte[] data;

	public QTHandle(byte[] data) {
		this.data = data;
	}

	/**
	 * Does nothing: the data is a Java array, which QuickTime cannot move.
	 */
	public void lock() {
	}

	byte[] getData() {
		return data;
	}

	public void disposeQTObject() throws QTException {
		data = null;
	}
}
