/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * the checked exception of the QuickTime calls.
 */
package quicktime;

public class QTException extends Exception {

	private static final long serialVersionUID = 1L;

	public QTException(String message) {
		super(message);
	}

	public QTException(String message, Throwable cause) {
		super(message, cause);
	}
}
