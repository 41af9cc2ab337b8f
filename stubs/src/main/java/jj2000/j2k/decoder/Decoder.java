/*
 * Stand-in for jj2000.j2k.decoder.Decoder of the patched JJ2000 the program was built with:
 * replaces the members EncodeAVI and xImport/EncodeAviTask call (getAllParameters, the
 * ParameterList constructor, getExitCode, run, getImage, closeInputStream), handing the
 * decoding on to the reader chain of jj2000 5.2. It shadows the jar's class of the same name.
 * It opens no window and never calls System.exit: run() decodes the "-i" file (a raw
 * codestream or a JP2 file) into an image that getImage() returns. A raw codestream with
 * subsampled chroma (the 4:2:2 Y, Cb, Cr frames of the HMP card) is turned into RGB here,
 * as jj2000's image producer only takes components of equal size.
 */
package jj2000.j2k.decoder;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jj2000.disp.BlkImgDataSrcImageProducer;
import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.io.BEBufferedRandomAccessFile;
import jj2000.j2k.io.RandomAccessIO;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

import org.apache.log4j.Logger;

import colorspace.ColorSpace;
import colorspace.ColorSpaceMapper;

public class Decoder implements Runnable {

	private static final Logger log = Logger.getLogger(Decoder.class);

	/** The options read by this class: name, syntax, description, default value. */
	private static final String[][] pinfo = {
		{"i", "<filename>", "The JPEG 2000 file to decode: a raw codestream or a JP2 file.", null},
		{"rate", "<decoding rate in bpp>", "The number of bits per pixel to read from the codestream; -1 reads it all.", "-1"},
		{"nbytes", "<decoding rate in bytes>", "The number of bytes to read from the codestream; -1 reads it all.", "-1"},
		{"parsing", "[on|off]", "Reads the codestream in the progression order when on.", "on"},
		{"ncb_quit", "<max number of code blocks>", "Stops after this many code blocks; -1 for no limit.", "-1"},
		{"l_quit", "<max number of layers>", "Stops after this many quality layers; -1 for no limit.", "-1"},
		{"m_quit", "<max number of bit planes>", "Stops after this many bit planes; -1 for no limit.", "-1"},
		{"poc_quit", "[on|off]", "Stops at the first progression order change.", "off"},
		{"comp_transf", "[on|off]", "Applies the inverse component transform the codestream asks for.", "on"},
		{"cdstr_info", "[on|off]", "Collects information about the codestream while reading it.", "off"},
		{"nocolorspace", "[on|off]", "Ignores the colour boxes of a JP2 file.", "off"},
		{"colorspace_debug", "[on|off]", "Prints debugging information about the colour space mapping.", "off"}
	};

	private final ParameterList pl;
	private RandomAccessIO in;
	private BufferedImage image;
	private int exitCode = 0;

	/**
	 * @param pl The options, at least "-i" (the file to decode), with the defaults of
	 * getAllParameters() as its parent list.
	 */
	public Decoder(ParameterList pl) {
		this.pl = pl;
	}

	/**
	 * Decodes from an already open input instead of the "-i" file. Used by the QuickTime
	 * stand-in (quicktime.std.image.DSequence) to decode a codestream held in memory.
	 */
	public Decoder(ParameterList pl, RandomAccessIO in) {
		this.pl = pl;
		this.in = in;
	}

	/**
	 * @return The option information of this class and of the jj2000 modules it uses:
	 * each row holds the name, syntax, description and default value (or null) of an option.
	 */
	public static String[][] getAllParameters() {
		// Unlike jj2000's Decoder, these rows have no "o", "u", "v" or "verbose" option. No output
		// file, usage text or version text is produced, and such options get no default.
		final List<String[]> all = new ArrayList<String[]>();
		final String[][][] infos = {
			pinfo,
			BitstreamReaderAgent.getParameterInfo(),
			EntropyDecoder.getParameterInfo(),
			ROIDeScaler.getParameterInfo(),
			Dequantizer.getParameterInfo(),
			InvCompTransf.getParameterInfo(),
			HeaderDecoder.getParameterInfo(),
			ColorSpaceMapper.getParameterInfo()
		};
		for (String[][] info : infos) {
			if (info != null) {
				for (String[] row : info)
					all.add(row);
			}
		}
		return all.toArray(new String[all.size()][]);
	}

	/**
	 * @return 0 when nothing went wrong, otherwise 1 (run() could not decode the file).
	 */
	public int getExitCode() {
		return exitCode;
	}

	/**
	 * Decodes the whole image. On failure the error is logged, the input is closed, the exit
	 * code becomes 1 and getImage() returns null.
	 */
	public void run() {
		// Unlike jj2000's Decoder, run() does not check the options against these lists. An
		// unknown or misspelt option is ignored instead of failing the decode.
		try {
			if (in == null)
				in = new BEBufferedRandomAccessFile(pl.getParameter("i"), "r");
			image = decode();
		}
		catch (Throwable e) {
			// jj2000 reports a file that is no JPEG 2000 file with a java.lang.Error
			log.error("Cannot decode the JPEG 2000 image " + (pl.getParameter("i") != null ? pl.getParameter("i") : "data"), e);
			exitCode = 1;
			closeInputStream();
		}
	}

	/**
	 * @return The image decoded by run() (RGB), or null when it has not been decoded.
	 */
	public BufferedImage getImage() {
		return image;
	}

	/**
	 * Closes the file or stream the codestream was read from.
	 */
	public void closeInputStream() {
		if (in != null) {
			try {
				in.close();
			}
			catch (IOException e) {
				log.warn("Cannot close the JPEG 2000 input", e);
			}
			in = null;
		}
	}

	private BufferedImage decode() throws Exception {
		// A JP2 file holds the codestream in a box: skip the boxes before it
		final FileFormatReader ffReader = new FileFormatReader(in);
		ffReader.readFileFormat();
		if (ffReader.JP2FFUsed)
			in.seek(ffReader.getFirstCodeStreamPos());

		final HeaderInfo hi = new HeaderInfo();
		final HeaderDecoder hd = new HeaderDecoder(in, pl, hi);
		final DecoderSpecs decSpec = hd.getDecoderSpecs();
		final int[] depth = new int[hd.getNumComps()];
		for (int c = 0; c < depth.length; c++)
			depth[c] = hd.getOriginalBitDepth(c);

		// Codestream -> code blocks -> wavelet coefficients -> image samples
		final BitstreamReaderAgent breader = BitstreamReaderAgent.createInstance(in, hd, pl, decSpec,
				pl.getBooleanParameter("cdstr_info"), hi);
		final EntropyDecoder entdec = hd.createEntropyDecoder(breader, pl);
		final ROIDeScaler roids = hd.createROIDeScaler(entdec, pl, decSpec);
		final Dequantizer deq = hd.createDequantizer(roids, depth, decSpec);
		final InverseWT invWT = InverseWT.createInstance(deq, decSpec);
		invWT.setImgResLevel(breader.getImgRes());
		final ImgDataConverter converter = new ImgDataConverter(invWT, 0);
		BlkImgDataSrc src = new InvCompTransf(converter, decSpec, depth, pl);

		// The colour boxes of a JP2 file: channel order, subsampling, palette and colour space
		if (ffReader.JP2FFUsed && !pl.getBooleanParameter("nocolorspace")) {
			final ColorSpace csMap = new ColorSpace(in, hd, pl);
			src = hd.createChannelDefinitionMapper(src, csMap);
			src = hd.createResampler(src, csMap);
			src = hd.createPalettizedColorSpaceMapper(src, csMap);
			src = hd.createColorSpaceMapper(src, csMap);
		}

		// A raw codestream with subsampled colour components (the 4:2:2 frames of the card)
		if (isSubsampled(src))
			return toRGB(src);

		// Pull every pixel through the chain now, so the image is complete when returned
		final Image produced = BlkImgDataSrcImageProducer.createImage(src);
		final PixelGrabber grabber = new PixelGrabber(produced, 0, 0, -1, -1, true);
		grabber.grabPixels();
		if ((grabber.getStatus() & ImageObserver.ALLBITS) == 0)
			throw new IOException("The JPEG 2000 image could not be decoded completely (status " + grabber.getStatus() + ")");
		final int w = grabber.getWidth();
		final int h = grabber.getHeight();
		final BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		result.setRGB(0, 0, w, h, (int[]) grabber.getPixels(), 0, w);
		log.debug("Decoded a " + w + "x" + h + " JPEG 2000 image with " + depth.length + " components");
		return result;
	}

	private static boolean isSubsampled(BlkImgDataSrc src) {
		for (int c = 0; c < src.getNumComps(); c++) {
			if (src.getCompSubsX(c) != 1 || src.getCompSubsY(c) != 1)
				return true;
		}
		return false;
	}

	/**
	 * Makes an RGB image of three Y, Cb, Cr components (studio range, ITU-R BT.601 below
	 * 1280 pixels wide, BT.709 above) whose chroma is subsampled, which the image producer of
	 * jj2000 refuses: each chroma sample is repeated over the pixels it covers.
	 */
	private static BufferedImage toRGB(BlkImgDataSrc src) throws IOException {
		if (src.getNumComps() != 3)
			throw new IOException("Cannot show " + src.getNumComps() + " subsampled components as RGB");
		final int w = src.getImgWidth();
		final int h = src.getImgHeight();
		final int x0 = src.getImgULX();
		final int y0 = src.getImgULY();

		// Every component at full resolution, as 8 bit values
		final int[][] planes = new int[3][w * h];
		final Coord numTiles = src.getNumTiles(null);
		for (int ty = 0; ty < numTiles.y; ty++) {
			for (int tx = 0; tx < numTiles.x; tx++) {
				src.setTile(tx, ty);
				for (int c = 0; c < 3; c++) {
					final int sx = src.getCompSubsX(c);
					final int sy = src.getCompSubsY(c);
					final int cw = src.getTileCompWidth(src.getTileIdx(), c);
					final int ch = src.getTileCompHeight(src.getTileIdx(), c);
					final int culx = src.getCompULX(c);
					final int culy = src.getCompULY(c);
					final int fp = src.getFixedPoint(c);
					final int nb = src.getNomRangeBits(c);
					final DataBlkInt request = new DataBlkInt();
					request.w = cw;
					request.h = ch;
					final DataBlkInt blk = (DataBlkInt) src.getInternCompData(request, c);
					for (int j = 0; j < ch; j++) {
						for (int i = 0; i < cw; i++) {
							// The samples are centred on 0: shift them back and scale to 8 bits
							int v = (blk.data[blk.offset + j * blk.scanw + i] >> fp) + (1 << (nb - 1));
							v = nb > 8 ? v >> (nb - 8) : v << (8 - nb);
							for (int y = Math.max((culy + j) * sy, y0); y < Math.min((culy + j + 1) * sy, y0 + h); y++) {
								for (int x = Math.max((culx + i) * sx, x0); x < Math.min((culx + i + 1) * sx, x0 + w); x++)
									planes[c][(y - y0) * w + (x - x0)] = v;
							}
						}
					}
				}
			}
		}

		final boolean hd = w >= 1280;
		final float crR = hd ? 1.793f : 1.596f;
		final float cbG = hd ? 0.213f : 0.392f;
		final float crG = hd ? 0.533f : 0.813f;
		final float cbB = hd ? 2.112f : 2.017f;
		final int[] rgb = new int[w * h];
		for (int p = 0; p < rgb.length; p++) {
			final float y = 1.164f * (planes[0][p] - 16);
			final int cb = planes[1][p] - 128;
			final int cr = planes[2][p] - 128;
			rgb[p] = clamp(y + crR * cr) << 16 | clamp(y - cbG * cb - crG * cr) << 8 | clamp(y + cbB * cb);
		}
		final BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		result.setRGB(0, 0, w, h, rgb, 0, w);
		log.debug("Decoded a " + w + "x" + h + " JPEG 2000 image with subsampled Y, Cb, Cr components");
		return result;
	}

	private static int clamp(float v) {
		return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
	}
}
