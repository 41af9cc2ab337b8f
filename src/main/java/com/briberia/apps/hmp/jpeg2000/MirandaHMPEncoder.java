package com.briberia.apps.hmp.jpeg2000;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jj2000.j2k.codestream.writer.FileCodestreamWriter;
import jj2000.j2k.codestream.writer.HeaderEncoder;
import jj2000.j2k.encoder.Encoder;
import jj2000.j2k.encoder.EncoderSpecs;
import jj2000.j2k.entropy.encoder.EntropyCoder;
import jj2000.j2k.entropy.encoder.PostCompRateAllocator;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.Tiler;
import jj2000.j2k.image.forwcomptransf.ForwCompTransf;
import jj2000.j2k.quantization.quantizer.Quantizer;
import jj2000.j2k.roi.encoder.ROIScaler;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.analysis.ForwardWT;

import org.apache.log4j.Logger;

/**
 * Encodes one frame, or one field of an interlaced frame, of a BufferedImage into a raw
 * JPEG 2000 codestream (no JP2 file format boxes) as played by the HMP card.
 * 
 * The components are the 10 bit YCbCr 4:2:2 samples delivered by the BufferedImageReader,
 * coded with 128x32 code blocks at the given rate (bits per pixel of the coded picture).
 */
public class MirandaHMPEncoder {

	private static final Logger log = Logger.getLogger(MirandaHMPEncoder.class);

	private final String bitRate;
	private final ParameterList pl;

	/**
	 * @param bitRate The target rate in bits per pixel (the jj2000 'rate' option)
	 */
	public MirandaHMPEncoder(String bitRate) {
		this.bitRate = bitRate;

		final ParameterList defaults = new ParameterList();
		for (String[] param : Encoder.getAllParameters()) {
			if (param[3] != null)
				defaults.put(param[0], param[3]);
		}

		this.pl = new ParameterList(defaults);
		pl.put("rate", bitRate);
		pl.put("Cblksiz", "128 32");
		pl.put("Mct", "off");
		pl.put("file_format", "off");
	}

	public String getBitRate() {
		return bitRate;
	}

	/**
	 * Encodes the image (or one of its fields) into a JPEG 2000 codestream.
	 * 
	 * @param img The source picture
	 * @param interlaced True to code only one field (half the lines) of the picture
	 * @param topField True for the top field, false for the bottom field (ignored when not interlaced)
	 * @param isStudioRGB True if the RGB values of the picture are studio range
	 * @return The codestream, starting with the SOC marker
	 */
	public byte[] run(BufferedImage img, boolean interlaced, boolean topField, boolean isStudioRGB) throws IOException {
		final long start = System.currentTimeMillis();
		final BufferedImageReader reader = new BufferedImageReader(img, interlaced, topField, isStudioRGB);

		try {
			final int nc = reader.getNumComps();
			final boolean[] isOrigSigned = new boolean[nc];
			for (int c = 0; c < nc; c++) {
				isOrigSigned[c] = reader.isOrigSigned(c);
			}

			final Tiler tiler = new Tiler(reader, 0, 0, 0, 0, 0, 0);
			final EncoderSpecs encSpec = new EncoderSpecs(tiler.getNumTiles(), nc, reader, pl);

			final ForwCompTransf fctransf = new ForwCompTransf(tiler, encSpec);
			final ImgDataConverter converter = new ImgDataConverter(fctransf);
			final ForwardWT dwt = ForwardWT.createInstance(converter, pl, encSpec);
			final Quantizer quant = Quantizer.createInstance(dwt, encSpec);
			final ROIScaler rois = ROIScaler.createInstance(quant, pl, encSpec);
			final EntropyCoder ecoder = EntropyCoder.createInstance(rois, pl, encSpec.cblks, encSpec.pss, encSpec.bms,
					encSpec.mqrs, encSpec.rts, encSpec.css, encSpec.sss, encSpec.lcs, encSpec.tts);

			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final FileCodestreamWriter writer = new FileCodestreamWriter(out, Integer.MAX_VALUE);
			final PostCompRateAllocator ralloc = PostCompRateAllocator.createInstance(ecoder, pl,
					pl.getFloatParameter("rate"), writer, encSpec);

			final HeaderEncoder headenc = new HeaderEncoder(reader, isOrigSigned, dwt, tiler, encSpec, rois, ralloc, pl);
			ralloc.setHeaderEncoder(headenc);
			headenc.encodeMainHeader();
			ralloc.initialize();
			headenc.reset();
			headenc.encodeMainHeader();
			writer.commitBitstreamHeader(headenc);

			ralloc.runAndWrite();
			writer.close();

			if (log.isDebugEnabled())
				log.debug("run - " + out.size() + " bytes in " + (System.currentTimeMillis() - start) + " ms");

			return out.toByteArray();
		}
		finally {
			reader.close();
		}
	}
}
