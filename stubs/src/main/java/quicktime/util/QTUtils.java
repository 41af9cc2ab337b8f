/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * fromOSType, the four characters of a type code such as 'mjp2'.
 */
package quicktime.util;

public class QTUtils {

	private QTUtils() {
	}

	public static String fromOSType(int type) {
		return new String(new char[] {(char) (type >>> 24 & 0xFF), (char) (type >>> 16 & 0xFF), (char) (type >>> 8 & 0xFF), (char) (type & 0xFF)});
	}
}
