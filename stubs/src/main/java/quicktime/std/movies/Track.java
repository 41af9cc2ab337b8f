/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * a track of a movie and its media.
 */
package quicktime.std.movies;

import quicktime.std.movies.media.Media;

public class Track {

	private final Media media;

	Track(Media media) {
		this.media = media;
	}

	public Media getMedia() {
		return media;
	}
}
