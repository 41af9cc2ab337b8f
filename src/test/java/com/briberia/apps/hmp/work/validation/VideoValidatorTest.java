package com.briberia.apps.hmp.work.validation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.ui.panel.FileEntry;
import com.briberia.apps.hmp.work.MediaFixture;

/**
 * The checks of the video encode dialogs: the type of file, the raster of its pictures, the codec of an AVI
 * and the JPEG 2000 code blocks, each refusal with its message.
 */
public class VideoValidatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void acceptsEachSupportedTypeAtASupportedRaster() throws Exception {
		File png = tmp.newFile("a.png"), jpg = tmp.newFile("b.jpg"), bmp = tmp.newFile("c.bmp"), tga = tmp.newFile("d.tga");
		File jp2 = tmp.newFile("e.jp2"), avi = tmp.newFile("f.avi");
		ImageIO.write(MediaFixture.picture(720, 486, 0), "png", png);
		ImageIO.write(MediaFixture.picture(720, 576, 0), "jpg", jpg);
		ImageIO.write(MediaFixture.picture(1280, 720, 0), "bmp", bmp);
		ImageIO.write(MediaFixture.picture(1920, 1080, 0), "tga", tga);
		MediaFixture.jp2(jp2, MediaFixture.picture(720, 486, 0), "128 32");
		MediaFixture.avi(avi, VideoFormat.getVideoFormat(VideoFormat.FORMAT_1080_50i), 1, "mj2c");
		for (File file : new File[] { png, jpg, bmp, tga, jp2, avi }) {
			FileEntry entry = validate(file);
			assertTrue(file.getName(), entry.isValid());
			assertNull(entry.getMessages());
		}
	}

	@Test
	public void refusesOtherRastersWithTheSupportedOnes() throws Exception {
		File jpg = tmp.newFile("small.jpg");
		ImageIO.write(MediaFixture.picture(720, 480, 0), "jpg", jpg);
		FileEntry entry = validate(jpg);
		assertFalse(entry.isValid());
		assertArrayEquals(new String[] { "Invalid Dimension [w,h] = [720,480]",
				"Supported Dimension: [720,486], [720,576], [1280,720], [1920,1080]" }, entry.getMessages());
	}

	@Test
	public void refusesFilesItCannotEncode() throws Exception {
		File gif = tmp.newFile("a.gif");
		ImageIO.write(MediaFixture.picture(720, 486, 0), "gif", gif);
		assertArrayEquals(new String[] { "Unsupported file" }, validate(gif).getMessages());

		// a QuickTime movie cannot be opened without QuickTime
		File mov = tmp.newFile("a.mov");
		Files.write(mov.toPath(), new byte[] { 0, 0, 0, 20, 'f', 't', 'y', 'p', 'q', 't', ' ', ' ', 0, 0, 2, 0, 'q', 't', ' ', ' ' });
		FileEntry entry = validate(mov);
		assertFalse(entry.isValid());
		assertTrue(entry.getMessages()[0], entry.getMessages()[0].startsWith("Unable to read file"));
	}

	@Test
	public void refusesAviOfAnotherCodec() throws Exception {
		File avi = tmp.newFile("mjpeg.avi");
		MediaFixture.avi(avi, VideoFormat.getVideoFormat(VideoFormat.FORMAT_SD_525), 1, "MJPG");
		assertArrayEquals(new String[] { "The Avi doesn't use MJ2 codec" }, validate(avi).getMessages());
	}

	@Test
	public void refusesJpeg2000WithOtherCodeBlocks() throws Exception {
		File jp2 = tmp.newFile("a.jp2");
		MediaFixture.jp2(jp2, MediaFixture.picture(720, 486, 0), "64 64");
		assertArrayEquals(new String[] { "Unsupported JPEG2000 codeblock size" }, validate(jp2).getMessages());

		// an AVI whose first codestream has 128x64 code blocks: the COD exponents follow the 0xFF52 marker by 10 bytes
		File avi = tmp.newFile("b.avi");
		MediaFixture.avi(avi, VideoFormat.getVideoFormat(VideoFormat.FORMAT_SD_525), 1, "mj2c");
		byte[] content = Files.readAllBytes(avi.toPath());
		int cod = 0;
		while (!(content[cod] == (byte) 0xFF && content[cod + 1] == 0x52)) {
			cod++;
		}
		assertEquals(3, content[cod + 11]);
		RandomAccessFile raf = new RandomAccessFile(avi, "rw");
		try {
			raf.seek(cod + 11);
			raf.write(4);
		}
		finally {
			raf.close();
		}
		assertArrayEquals(new String[] { "Unsupported JPEG2000 codeblock size" }, validate(avi).getMessages());
	}

	private static FileEntry validate(File file) {
		FileEntry entry = new FileEntry(file, new VideoValidator());
		entry.validate();
		return entry;
	}
}
