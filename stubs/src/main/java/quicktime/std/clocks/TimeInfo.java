/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * the media time of a sample.
 */
package quicktime.std.clocks;

public class TimeInfo {

	public final int time;

	public TimeInfo(int time) {
		this.time = time;
	}
}
