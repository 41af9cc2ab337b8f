/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * the media of a video track. The stand-in's media is one JPEG 2000 frame: one sample of
 * one time unit, whose data is the whole file.
 */
package quicktime.std.movies.media;

import quicktime.std.clocks.TimeInfo;
import quicktime.std.image.ImageDescription;
import quicktime.util.QTHandle;

public class Media {

	private final ImageDescription description;
	private final byte[] data;

	public Media(ImageDescription description, byte[] data) {
		this.description = description;
		this.data = data;
	}

	public int getSampleCount() {
		return 1;
	}

	public int getDuration() {
		return 1;
	}

	/**
	 * @param sampleNum The sample number, from 1.
	 */
	public TimeInfo sampleNumToMediaTime(int sampleNum) {
		return new TimeInfo(sampleNum - 1);
	}

	/**
	 * @return The sample (the only one) with a new handle on its data.
	 */
	public MediaSample getSample(int maxSizeToGrow, int time, int maxNumberOfSamples) {
		// Ignores its arguments; QuickTime reads the sample at the given media time.
		return new MediaSample(new QTHandle(data), description);
	}
}
