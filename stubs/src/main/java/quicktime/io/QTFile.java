/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * a file named by its path.
 */
package quicktime.io;

import java.io.File;

public class QTFile extends File {

	private static final long serialVersionUID = 1L;

	public QTFile(String path) {
		super(path);
	}
}
