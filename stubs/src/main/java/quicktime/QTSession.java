/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * open() and close() of the QuickTime session. The stand-in needs no native session, so
 * both do nothing.
 */
package quicktime;

public class QTSession {

	private QTSession() {
	}

	/**
	 * Declares no QTException, unlike QuickTime for Java, whose open() throws it when QuickTime
	 * cannot start.
	 */
	public static void open() {
	}

	public static void close() {
	}
}
