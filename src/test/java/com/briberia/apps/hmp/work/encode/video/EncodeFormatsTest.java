package com.briberia.apps.hmp.work.encode.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.ui.panel.VideoFormatPanel;
import com.briberia.apps.hmp.work.MediaFixture;

/**
 * Every choice of the encode dialog (raster of the picture, field rate, bit rate) gives its output format,
 * and a still of each image type is encoded in it: the vat names the card's format and raster, the mj2
 * holds one codestream per field (two per frame, but one for 720p).
 */
public class EncodeFormatsTest {

	/**
	 * Each call of the test gets a fresh temporary folder, so every row below encodes into a
	 * folder of its own.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 300000)
	public void eachFormatOfTheDialogIsEncoded() throws Exception {
		// width, height, field rate choice (0 = 50 Hz, 1 = 60 Hz), bit rate choice (1 = 100 Mbps), format, card format
		int[][] choices = {
			{ 720, 486, 1, 0, VideoFormat.FORMAT_SD_525, 0 },
			{ 720, 486, 1, 1, VideoFormat.FORMAT_SD_525, 0 },
			{ 720, 576, 0, 0, VideoFormat.FORMAT_SD_625, 1 },
			{ 720, 576, 0, 1, VideoFormat.FORMAT_SD_625, 1 },
			{ 1280, 720, 1, 1, VideoFormat.FORMAT_720_59_94p, 4 },
			{ 1280, 720, 0, 1, VideoFormat.FORMAT_720_50p, 5 },
			{ 1280, 720, 1, 0, VideoFormat.FORMAT_Key_720_59_94p, 4 },
			{ 1280, 720, 0, 0, VideoFormat.FORMAT_Key_720_50p, 5 },
			{ 1920, 1080, 1, 1, VideoFormat.FORMAT_1080_59_94i, 2 },
			{ 1920, 1080, 0, 1, VideoFormat.FORMAT_1080_50i, 3 },
			{ 1920, 1080, 1, 0, VideoFormat.FORMAT_Key_1080_59_94i, 2 },
			{ 1920, 1080, 0, 0, VideoFormat.FORMAT_Key_1080_50i, 3 },
		};
		// Types cycle by row index (i % 5): png on rows 0, 5 and 10, jpg on 1, 6 and 11, bmp on 2
		// and 7, tga on 3 and 8, jp2 on 4 and 9. Every type is encoded in at least two formats.
		String[] types = { "png", "jpg", "bmp", "tga", "jp2" };
		for (int i = 0; i < choices.length; i++) {
			int[] c = choices[i];
			String type = types[i % types.length];
			File folder = tmp.newFolder();
			File still = new File(folder, "still." + type);
			if (type.equals("jp2"))
				MediaFixture.jp2(still, MediaFixture.picture(c[0], c[1], i), "128 32");
			else
				assertTrue(ImageIO.write(MediaFixture.picture(c[0], c[1], i), type, still));

			// the option panel of the encode dialog
			VideoFormatPanel options = new VideoFormatPanel();
			// The first combo box in component order is taken as the bit rate and any later one as
			// the field rate. If the panel reorders them, the two choices swap.
			JComboBox<?> bitRate = null, fieldRate = null;
			for (Component k : options.getComponents()) {
				if (k instanceof JComboBox) {
					if (bitRate == null)
						bitRate = (JComboBox<?>) k;
					else
						fieldRate = (JComboBox<?>) k;
				}
			}
			fieldRate.setSelectedIndex(c[2]);
			bitRate.setSelectedIndex(c[3]);
			VideoFormat format = options.getVideoFormat(still);
			// This label names the row in every assertion message, so a failure shows which choice
			// broke.
			String choice = c[0] + "x" + c[1] + " " + fieldRate.getSelectedItem() + bitRate.getSelectedItem() + " " + type;
			assertEquals(choice, c[4], format.getFormat());

			EncodeSingleImage work = new EncodeSingleImage(still.getPath());
			work.setVideoFormat(format);
			work.onStart();
			assertTrue(choice + ": " + work.getStatusMessage(), work.isDone());

			// The still is the only other file in the fresh folder, so exactly one archive must
			// appear.
			File[] archives = folder.listFiles((dir, name) -> name.endsWith(".mhc"));
			assertEquals(choice, 1, archives.length);
			Zip64File zip = new Zip64File(archives[0]);
			try {
				Properties vat = new Properties();
				// This stays -1 if the archive has no mj2 entry, and then the field count
				// assertion fails.
				int fields = -1;
				for (FileEntry entry : zip.getListFileEntries()) {
					InputStream in = zip.openEntryInputStream(entry.getName());
					try {
						if (entry.getName().endsWith(".vat"))
							vat.load(in);
						else if (entry.getName().endsWith(".mj2"))
							fields = countFields(in, c[1]);
					}
					finally {
						in.close();
					}
				}
				assertEquals(choice, String.valueOf(c[5]), vat.getProperty("FORMAT"));
				assertEquals(choice, String.valueOf(c[0]), vat.getProperty("RASTER_SIZE_H"));
				assertEquals(choice, String.valueOf(c[1]), vat.getProperty("RASTER_SIZE_V"));
				// 720-line rows are coded one codestream per frame; the other rasters use two
				// fields per frame.
				assertEquals(choice, c[1] == 720 ? 1 : 2, fields);
			}
			finally {
				zip.close();
			}
		}
	}

	/** Counts the codestreams of an mj2, checking that each codes a field (or a 720p frame) of the raster. */
	private static int countFields(InputStream in, int height) throws Exception {
		int fields = 0;
		byte[] header = new byte[16];
		// A 16-byte header precedes each codestream. The loop ends when fewer than 16 bytes
		// remain.
		while (in.readNBytes(header, 0, 16) == 16) {
			// Bytes 12 to 15 are a big-endian count of 4-byte units. For example, 00 00 01 00
			// gives 256 * 4 = 1024 bytes.
			int length = 4 * ((header[12] & 0xFF) << 24 | (header[13] & 0xFF) << 16 | (header[14] & 0xFF) << 8 | (header[15] & 0xFF));
			byte[] codestream = in.readNBytes(length);
			int ysiz = (codestream[12] & 0xFF) << 24 | (codestream[13] & 0xFF) << 16 | (codestream[14] & 0xFF) << 8 | (codestream[15] & 0xFF);
			// The codestream height must be half the raster for fields (486 to 243, 576 to 288,
			// 1080 to 540) and the full 720 for 720p.
			assertEquals(height == 720 ? 720 : height / 2, ysiz);
			fields++;
		}
		return fields;
	}
}
