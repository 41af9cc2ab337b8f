/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * one sample of a media: its data and its description.
 */
package quicktime.std.movies.media;

import quicktime.std.image.ImageDescription;
import quicktime.util.QTHandle;

public class MediaSample {

	public final QTHandle data;
	public final ImageDescription description;

	public MediaSample(QTHandle data, ImageDescription description) {
		this.data = data;
		this.description = description;
	}
}
