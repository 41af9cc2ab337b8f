/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * an off-screen graphics world that a DSequence decompresses frames into.
 */
package quicktime.qd;

import quicktime.QTException;

public class QDGraphics {

	private PixMap pixMap;

	public QDGraphics(QDRect bounds) {
		this.pixMap = new PixMap(bounds);
	}

	public PixMap getPixMap() {
		return pixMap;
	}

	public void disposeQTObject() throws QTException {
		pixMap = null;
	}
}
