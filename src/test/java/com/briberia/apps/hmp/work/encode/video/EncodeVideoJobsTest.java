/*
 * Checks the video encode jobs end to end on a card fixture that goes online once for the class.
 * Two WorkQueuePanels, one for encode and one for publish, are created, registered and started.
 * encodeAndPublish adds a job to the encode queue and waits for it. It then expects exactly one
 * new PublishMHC in the publish queue and checks the archive that transfer names. Next it waits
 * for the transfer and confirms the card's media folder and DataManager's clip list table both
 * hold the clip list. checkArchive and checkFields walk the archive's zip entries and the mj2
 * field headers, using the vat attributes to check heights and field counts. A separate test
 * checks which file the File Info accessory describes.
 */
package com.briberia.apps.hmp.work.encode.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import com.briberia.apps.hmp.CardFixture;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.panels.ExtraDetailsAccessory;
import com.briberia.apps.hmp.work.MediaFixture;
import com.briberia.apps.hmp.work.model.AbstractIOWork;
import com.briberia.apps.hmp.work.model.Work;
import com.briberia.apps.hmp.work.model.WorkQueue;
import com.briberia.apps.hmp.work.publish.PublishMHC;
import com.briberia.apps.hmp.work.tools.JP2Tools;
import com.briberia.apps.hmp.work.ui.panel.WorkQueuePanel;
import com.briberia.apps.hmp.work.validation.ArchiveValidator;

/**
 * The video encode jobs of the Jobs tab, run by the encode queue as WorkQueuePanel runs them: each writes a
 * clip-list archive, queues its transfer, and the transfer queue publishes it to the stand-in card, whose
 * library then lists the new clip list.
 */
public class EncodeVideoJobsTest {

	/**
	 * The fixture: card.card is its card and card.media its media folder.
	 */
	private static CardFixture card;
	private static WorkQueuePanel encodePanel;
	private static WorkQueuePanel publishPanel;
	private static DataManager dataMgr;

	/**
	 * A fresh folder for each test's input files, removed afterwards by JUnit.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void goOnline() throws Exception {
		card = new CardFixture();
		card.card.start();
		dataMgr = card.connect();
		dataMgr.doFullRefresh();

		// the two queues of the Jobs tab, as HMPUtility makes them, both started
		encodePanel = WorkQueuePanel.getEncodeWorkQueuePanel("Encode Tasks", null);
		publishPanel = WorkQueuePanel.getPublishWorkQueuePanel("Transfer Tasks", null);
		// Both panels are registered under their lookup names before either queue starts running.
		WorkQueuePanel.setWorkQueuePanelLookup("encode", encodePanel);
		WorkQueuePanel.setWorkQueuePanelLookup("publish", publishPanel);
		encodePanel.getWorkQueue().doRun();
		publishPanel.getWorkQueue().doRun();
	}

	@AfterClass
	public static void goOffline() throws Exception {
		ConnectionManager.getInstance().disconnect();
		card.card.stop();
	}

	@Test(timeout = 120000)
	public void imageSequenceIsEncodedAndPublished() throws Exception {
		VideoFormat format = VideoFormat.getVideoFormat(VideoFormat.FORMAT_SD_525);
		File folder = tmp.newFolder();
		// Writes shot_0001.png to shot_0003.png; the job is given only the first file, yet the
		// test expects a duration of 3, so the job finds the rest of the numbered sequence from
		// it.
		for (int i = 1; i <= 3; i++) {
			ImageIO.write(MediaFixture.picture(720, 486, i), "png", new File(folder, "shot_000" + i + ".png"));
		}
		EncodeImageSequence work = new EncodeImageSequence(new File(folder, "shot_0001.png").getPath());
		work.setVideoFormat(format);

		ClipList clipList = encodeAndPublish(work);

		VideoEssence video = clipList.getClipsVector().get(0).getVideoBody().getFillEssence();
		assertEquals(3, video.getDuration());
		assertEquals(VideoFormat.FORMAT_SD_525, video.getFormat().getFormat());
		// Published essence files are named by essence uid under video/ in the card's media
		// folder, with a .jpg thumbnail beside the .mj2.
		assertTrue(new File(card.media, "video/" + video.getUID() + ".mj2").isFile());
		assertTrue(new File(card.media, "video/" + video.getUID() + ".jpg").isFile());
	}

	@Test(timeout = 120000)
	public void stillTargaWithAlphaIsEncodedAsFillAndKeyAndPublished() throws Exception {
		File still = tmp.newFile("still.tga");
		BufferedImage img = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_ARGB);
		img.getGraphics().drawImage(MediaFixture.picture(1280, 720, 1), 0, 0, null);
		// Overwrites the left 640 columns of all 720 rows with 0, which is fully transparent, so
		// the image carries real alpha; the test then expects a key essence.
		img.setRGB(0, 0, 640, 720, new int[640 * 720], 0, 640);
		// ImageIO.write returns false when no writer handles the format, so this asserts that a
		// TGA writer is present.
		assertTrue(ImageIO.write(img, "tga", still));
		EncodeSingleImage work = new EncodeSingleImage(still.getPath());
		work.setVideoFormat(VideoFormat.getVideoFormat(VideoFormat.FORMAT_720_50p));

		ClipList clipList = encodeAndPublish(work);

		Clip clip = clipList.getClipsVector().get(0);
		VideoEssence key = clip.getVideoBody().getKeyEssence();
		assertNotNull(key);
		assertEquals(1, clip.getVideoBody().getFillEssence().getDuration());
		assertTrue(new File(card.media, "video/" + key.getUID() + ".mj2").isFile());
	}

	@Test(timeout = 120000)
	public void motionJpeg2000AviIsEncodedAndPublished() throws Exception {
		File avi = tmp.newFile("clip.avi");
		// A 3-frame AVI whose stream is tagged mj2c, in the same SD 625 format the job is set to.
		MediaFixture.avi(avi, VideoFormat.getVideoFormat(VideoFormat.FORMAT_SD_625), 3, "mj2c");
		EncodeAVI work = new EncodeAVI(avi.getPath());
		work.setVideoFormat(VideoFormat.getVideoFormat(VideoFormat.FORMAT_SD_625));

		ClipList clipList = encodeAndPublish(work);

		VideoEssence video = clipList.getClipsVector().get(0).getVideoBody().getFillEssence();
		assertEquals(3, video.getDuration());
		assertEquals(VideoFormat.FORMAT_SD_625, video.getFormat().getFormat());
		// the thumbnail is the first field decoded by the jj2000 Decoder replacement
		BufferedImage thumb = ImageIO.read(new File(card.media, "video/" + video.getUID() + ".jpg"));
		assertEquals(250, thumb.getWidth());
		// Shifting the ARGB pixel right by 16 and masking it with 0xFF keeps its red channel,
		// which must exceed 150 at (240, 100).
		assertTrue((thumb.getRGB(240, 100) >> 16 & 0xFF) > 150);
	}

	/** The dialog's File Info shows the file chosen last, not a movie chosen before it whose frame came later. */
	@Test(timeout = 120000)
	public void fileInfoShowsTheFileChosenLast() throws Exception {
		final File movie = tmp.newFile("movie.jp2"), still = tmp.newFile("still.jpg");
		MediaFixture.jp2(movie, MediaFixture.picture(1920, 1080, 0), "128 32");
		ImageIO.write(MediaFixture.picture(720, 576, 1), "jpg", still);
		final ExtraDetailsAccessory details = new ExtraDetailsAccessory();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				details.setFile(movie);
				details.setFile(still);
			}
		});
		// Joins every thread named "Mov Properties" so that any work started for the movie has
		// finished before the label is read. A late result from that work would otherwise
		// overwrite the still's size.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Mov Properties"))
				thread.join();
		}
		final JLabel[] label = new JLabel[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Component 3 of the accessory is the label expected to show the still's 720x576
				// size.
				label[0] = (JLabel) details.getComponent(3);
			}
		});
		assertEquals("720x576", label[0].getText());
	}

	/**
	 * Runs the work in the encode queue, checks its archive, waits for the transfer the work queued and
	 * returns the clip list the library lists for it.
	 */
	private ClipList encodeAndPublish(AbstractEncodeWork work) throws Exception {
		WorkQueue transfers = publishPanel.getWorkQueue();
		// Records the transfer queue's size before adding the work, so the transfer this job adds
		// must sit at that index.
		int queued = transfers.getSize();
		encodePanel.addWork(work);
		waitDone(work);
		assertEquals("the encode job queued no transfer: " + work.getStatusMessage(), queued + 1, transfers.getSize());
		Work transfer = transfers.getWork(queued);
		assertTrue(transfer instanceof PublishMHC);

		File archive = new File(((AbstractIOWork) transfer).getFilename());
		// Archive names look like "[1234] name.mhc", and group 1 yields the clip list uid 1234.
		Matcher name = Pattern.compile("\\[(\\d+)\\] .*\\.mhc").matcher(archive.getName());
		assertTrue(archive.getName(), name.matches());
		int uid = Integer.parseInt(name.group(1));
		checkArchive(archive, uid);

		waitDone(transfer);
		// The transfer must end with this exact status message, not merely be done.
		assertEquals("Publish completed successfully!", transfer.getStatusMessage());
		assertTrue(new File(card.media, uid + ".clist").isFile());
		ClipList clipList = dataMgr.getClipList(uid);
		assertNotNull(clipList);
		// Checks that the library's table model lists the clip list, not just that DataManager can
		// find it.
		assertTrue(dataMgr.getClipListTableModel().getDataVector().contains(clipList));
		return clipList;
	}

	/** The archive holds the clip list, its clip and each essence's mj2, vat and thumbnail; every field has 128x32 code blocks. */
	private static void checkArchive(File archive, int uid) throws IOException {
		assertTrue(ArchiveValidator.validateCodeblock(archive));
		List<String> names = new ArrayList<String>();
		Zip64File zip = new Zip64File(archive);
		try {
			for (FileEntry entry : zip.getListFileEntries()) {
				names.add(entry.getName());
			}
			assertTrue(names.toString(), names.contains(uid + ".clist"));
			int essences = 0;
			for (String name : names) {
				if (name.endsWith(".mj2")) {
					// Removes ".mj2" (4 characters), so "video/77.mj2" gives the base "video/77"
					// for its .vat and .jpg.
					String base = name.substring(0, name.length() - 4);
					assertTrue(names.toString(), names.contains(base + ".vat") && names.contains(base + ".jpg"));
					assertTrue(name, name.startsWith("video/"));
					checkFields(zip, name, base + ".vat");
					essences++;
				}
			}
			// An archive without any mj2 essence fails here even if its clip list entry exists.
			assertTrue(names.toString(), essences > 0);
		}
		finally {
			zip.close();
		}
	}

	/** Each 16 byte header of the mj2 gives the length of the codestream after it; the count of fields matches the vat. */
	private static void checkFields(Zip64File zip, String mj2, String vat) throws IOException {
		Properties attributes = new Properties();
		InputStream in = zip.openEntryInputStream(vat);
		try {
			attributes.load(in);
		}
		finally {
			in.close();
		}
		// The raster height from the vat decides the expected field height and how many fields
		// there are per frame.
		int height = Integer.parseInt(attributes.getProperty("RASTER_SIZE_V"));
		int fields = 0;
		in = zip.openEntryInputStream(mj2);
		try {
			byte[] header = new byte[16];
			while (readFully(in, header)) {
				// The first three bytes of every 16-byte header must all be 0xFF.
				assertEquals(0xFFFFFF, (header[0] & 0xFF) << 16 | (header[1] & 0xFF) << 8 | (header[2] & 0xFF));
				// Bytes 12 to 15 of the header form a big-endian count of 4-byte words; a count of
				// 100 means a 400-byte codestream follows.
				byte[] codestream = new byte[4 * ((header[12] & 0xFF) << 24 | (header[13] & 0xFF) << 16 | (header[14] & 0xFF) << 8 | (header[15] & 0xFF))];
				assertTrue(readFully(in, codestream));
				assertTrue(JP2Tools.isCodeblockValid(JP2Tools.findCodeblock(codestream)));
				// Bytes 12 to 15 of the codestream must give the field height: 720 for a 720-line
				// raster, otherwise half the raster, so 486 gives 243.
				assertEquals(height == 720 ? 720 : height / 2, (codestream[12] & 0xFF) << 24 | (codestream[13] & 0xFF) << 16 | (codestream[14] & 0xFF) << 8 | (codestream[15] & 0xFF));
				fields++;
			}
		}
		finally {
			in.close();
		}
		// Duration times fields per frame: a 720-line raster stores 1 per frame and others 2, so a
		// 3-frame SD essence needs 6 fields.
		assertEquals(Integer.parseInt(attributes.getProperty("DURATION")) * (height == 720 ? 1 : 2), fields);
	}

	/**
	 * Returns false if the stream ends before the buffer is full. That ends the header loop in
	 * checkFields, or fails its codestream assertion.
	 */
	private static boolean readFully(InputStream in, byte[] buf) throws IOException {
		int n = 0;
		while (n < buf.length) {
			int r = in.read(buf, n, buf.length - n);
			if (r < 0) {
				return false;
			}
			n += r;
		}
		return true;
	}

	/**
	 * Polls until the queue marks the work done; only the test's timeout ends a job that never
	 * finishes.
	 */
	private static void waitDone(Work work) throws InterruptedException {
		while (!work.isDone()) {
			Thread.sleep(100);
		}
	}
}
