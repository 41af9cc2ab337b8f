/*
 * Encodes a synthetic 720x486 gradient as one field with MirandaHMPEncoder, checks the raw
 * codestream's header, size and code-block, then decodes it with JJ2000 and compares it with the
 * even rows of the source picture.
 */
package com.briberia.apps.hmp.jpeg2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.util.ParameterList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briberia.apps.hmp.work.tools.JP2Tools;

public class MirandaHMPEncoderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void encodesOneFieldAsRawCodestreamWith128x32CodeBlocks() throws Exception {
		final int w = 720, h = 486, fieldH = h / 2;
		final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Red rises with x and green with y over 0 to 255, blue stays at 128; at x = 719
				// the red term is 719 * 255 / 719 = 255.
				img.setRGB(x, y, (x * 255 / (w - 1)) << 16 | (y * 255 / (h - 1)) << 8 | 128);
			}
		}

		final byte[] cs = new MirandaHMPEncoder("2.0").run(img, true, true, false);

		// raw codestream: SOC then SIZ, whose Ysiz is the field height
		assertEquals(0xFF4F, ByteBuffer.wrap(cs, 0, 2).getShort() & 0xFFFF);
		assertEquals(0xFF51, ByteBuffer.wrap(cs, 2, 2).getShort() & 0xFFFF);
		// In SIZ, after the marker and the two-byte Lsiz and Rsiz fields, Xsiz sits at offset 8
		// and Ysiz at offset 12, four bytes each.
		assertEquals(w, ByteBuffer.wrap(cs, 8, 4).getInt());
		assertEquals(fieldH, ByteBuffer.wrap(cs, 12, 4).getInt());
		// The bound is two bits per field pixel: 2.0 * 720 * 243 / 8 = 43,740 bytes.
		assertTrue(cs.length <= 2.0 * w * fieldH / 8);

		final byte[] codeblock = JP2Tools.findCodeblock(cs);
		assertNotNull(codeblock);
		assertTrue(JP2Tools.isCodeblockValid(codeblock));

		// decode it back and compare it with the top field of the picture
		final File in = tmp.newFile("field.j2c");
		final OutputStream os = new FileOutputStream(in);
		try {
			os.write(cs);
		}
		finally {
			os.close();
		}
		final ParameterList defaults = new ParameterList();
		// Each parameter's default, at index 3 of its description, goes into a list that pl falls
		// back on, so only the input file needs setting.
		for (String[] param : Decoder.getAllParameters()) {
			if (param[3] != null)
				defaults.put(param[0], param[3]);
		}
		final ParameterList pl = new ParameterList(defaults);
		pl.put("i", in.getPath());
		final Decoder decoder = new Decoder(pl);
		decoder.run();
		assertEquals(0, decoder.getExitCode());
		final BufferedImage field = (BufferedImage) decoder.getImage();
		decoder.closeInputStream();
		assertEquals(fieldH, field.getHeight());
		long error = 0;
		for (int y = 0; y < fieldH; y++) {
			for (int x = 0; x < w; x++) {
				int a = field.getRGB(x, y), b = img.getRGB(x, 2 * y);
				for (int shift = 0; shift < 24; shift += 8) {
					error += Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF));
				}
			}
		}
		// The sum covers three channels per pixel, so this requires a mean absolute error below 8
		// per channel.
		assertTrue("mean error " + (double) error / (3 * w * fieldH), error < 8L * 3 * w * fieldH);
	}

}
