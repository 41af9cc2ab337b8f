/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * a movie read from a file. Only JPEG 2000 still files (.jp2, .jpx, .j2c, .j2k) open, as a
 * movie of one frame with one video track; any other file (.mov, .mp4, ...) makes fromFile
 * throw a QTException.
 */
package quicktime.std.movies;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.media.Media;

public class Movie {

	private static final Logger log = Logger.getLogger(Movie.class);

	/** The codec type code of Motion JPEG 2000, 'mjp2'. */
	private static final int MJP2 = 0x6D6A7032;
	/** The type of the JP2 box that holds the codestream, 'jp2c'. */
	private static final int JP2C = 0x6A703263;

	private Track track;

	private Movie(Track track) {
		this.track = track;
	}

	/**
	 * Reads a JPEG 2000 file as a movie of one frame. The size of the frame is read from the
	 * SIZ marker segment of the codestream; the frame itself is decoded by DSequence.
	 * @throws QTException If the file is not a JPEG 2000 file or cannot be read.
	 */
	public static Movie fromFile(OpenMovieFile file) throws QTException {
		final String name = file.getFile().getName().toLowerCase();
		if (!(name.endsWith(".jp2") || name.endsWith(".jpx") || name.endsWith(".j2c") || name.endsWith(".j2k")))
			throw new QTException("Cannot open " + file.getFile() + ": only JPEG 2000 files (.jp2, .jpx, .j2c, .j2k) can be read without QuickTime");

		final byte[] data = file.readAll();
		final ByteBuffer b = ByteBuffer.wrap(data);
		try {
			final int soc = codestreamStart(b);
			if (b.getShort(soc) != (short) 0xFF4F || b.getShort(soc + 2) != (short) 0xFF51)
				throw new QTException("No JPEG 2000 codestream in " + file.getFile());
			// SIZ: marker, Lsiz, Rsiz, Xsiz, Ysiz, XOsiz, YOsiz, ...
			final int width = b.getInt(soc + 8) - b.getInt(soc + 16);
			final int height = b.getInt(soc + 12) - b.getInt(soc + 20);
			log.debug("Opened " + file.getFile() + ": a " + width + "x" + height + " JPEG 2000 frame");
			return new Movie(new Track(new Media(new ImageDescription(MJP2, width, height), data)));
		}
		catch (IndexOutOfBoundsException e) {
			throw new QTException("Truncated JPEG 2000 file " + file.getFile(), e);
		}
	}

	/**
	 * @return The position of the codestream: 0 for a raw codestream, the content of the
	 * 'jp2c' box for a JP2 or JPX file.
	 */
	private static int codestreamStart(ByteBuffer b) throws QTException {
		int pos = 0;
		while (b.getShort(pos) != (short) 0xFF4F) {
			// A box: length (1 = a 64 bit length follows the type), type, content
			final long length = b.getInt(pos) & 0xFFFFFFFFL;
			final int headerLength = length == 1 ? 16 : 8;
			if (b.getInt(pos + 4) == JP2C)
				return pos + headerLength;
			final long boxLength = length == 1 ? b.getLong(pos + 8) : length;
			if (boxLength < headerLength)
				throw new QTException("No JPEG 2000 codestream found");
			pos += boxLength;
		}
		return pos;
	}

	/**
	 * Does nothing: the stand-in always decodes at full quality.
	 */
	public void setPlayHints(int flags, int flagsMask) {
	}

	/**
	 * @return The movie's only track, its video track.
	 */
	public Track getIndTrackType(int index, int trackType, int flags) {
		// Ignores all three arguments; QuickTime returns the index-th track of the given type.
		return track;
	}

	public void disposeQTObject() throws QTException {
		track = null;
	}
}
