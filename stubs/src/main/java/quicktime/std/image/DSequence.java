/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * a decompression sequence that decodes JPEG 2000 frames (a JP2 file or a raw codestream)
 * with jj2000 5.2, through the jj2000.j2k.decoder.Decoder stand-in, into the ARGB pixels of
 * a QDGraphics.
 */
package quicktime.std.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;

import org.apache.log4j.Logger;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.util.RawEncodedImage;

public class DSequence {

	private static final Logger log = Logger.getLogger(DSequence.class);

	private QDGraphics port;
	private final QDRect srcRect;

	/**
	 * @param desc The description of the frames.
	 * @param port Where the frames are decompressed to.
	 * @param srcRect The part of the frame to decompress: from the top left corner.
	 * @param matrix Unused, MovieFrameExtractor passes null.
	 * @param mask Unused, MovieFrameExtractor passes null.
	 * @param flags Unused.
	 * @param accuracy Unused: jj2000 decodes at full quality.
	 * @param codec Unused: always jj2000.
	 */
	public DSequence(ImageDescription desc, QDGraphics port, QDRect srcRect, Object matrix, Object mask,
			int flags, int accuracy, CodecComponent codec) {
		this.port = port;
		this.srcRect = srcRect;
	}

	/**
	 * Decodes one frame into the pixels of the QDGraphics.
	 * @param data The compressed frame.
	 * @param similarity Unused.
	 * @throws QTException If the frame cannot be decoded.
	 */
	public void decompressFrameS(RawEncodedImage data, int similarity) throws QTException {
		final ParameterList defaults = new ParameterList();
		for (String[] param : Decoder.getAllParameters()) {
			if (param[3] != null)
				defaults.put(param[0], param[3]);
		}
		final Decoder decoder = new Decoder(new ParameterList(defaults),
				new ISRandomAccessIO(new ByteArrayInputStream(data.getBytes())));
		decoder.run();
		final BufferedImage image = decoder.getImage();
		decoder.closeInputStream();
		if (decoder.getExitCode() != 0 || image == null)
			throw new QTException("Cannot decode the JPEG 2000 frame");

		final int w = Math.min(srcRect.getWidth(), image.getWidth());
		final int h = Math.min(srcRect.getHeight(), image.getHeight());
		final int rowBytes = port.getPixMap().getRowBytes();
		final RawEncodedImage pixels = port.getPixMap().getPixelData();
		final int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			image.getRGB(0, y, w, 1, row, 0, w);
			pixels.copyFromArray(y * rowBytes, row, 0, w);
		}
		log.debug("Decompressed a " + w + "x" + h + " frame");
	}

	/**
	 * Does nothing: each frame is decoded completely by decompressFrameS.
	 */
	public void flush() throws QTException {
	}

	public void disposeQTObject() throws QTException {
		port = null;
	}
}
