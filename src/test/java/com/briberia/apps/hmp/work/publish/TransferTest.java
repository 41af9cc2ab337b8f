/*
 * Drives the running program through its Jobs tab against a card fixture. A class-level setup adds
 * video 105 to the card, starts the program, queues four ExportMHX works on the publish queue,
 * then presses Start Tasks and waits until every one is done. The tests pick archives in the
 * Transfer dialog with choose, wait for the queue to grow by that many works, start it, and check
 * the card's media folder and the library tables. New UIDs are found by listing the card's folders
 * before and after and taking the names that appeared. Both tests share the one queue, so each
 * remembers the queue size it started at and looks only at works from that index on.
 */
package com.briberia.apps.hmp.work.publish;

import static com.briberia.apps.hmp.ProgramFixture.button;
import static com.briberia.apps.hmp.ProgramFixture.choose;
import static com.briberia.apps.hmp.ProgramFixture.click;
import static com.briberia.apps.hmp.ProgramFixture.find;
import static com.briberia.apps.hmp.ProgramFixture.onEdt;
import static com.briberia.apps.hmp.ProgramFixture.properties;
import static com.briberia.apps.hmp.ProgramFixture.rows;
import static com.briberia.apps.hmp.ProgramFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briberia.apps.hmp.CardFixture;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ProgramFixture;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.panels.MediaBrowserPanel;
import com.briberia.apps.hmp.panels.PleaseWaitPanel;
import com.briberia.apps.hmp.work.MediaFixture;
import com.briberia.apps.hmp.work.encode.video.AbstractEncodeImage;
import com.briberia.apps.hmp.work.encode.video.EncodeTool;
import com.briberia.apps.hmp.work.model.Work;
import com.briberia.apps.hmp.work.model.WorkQueue;
import com.briberia.apps.hmp.work.ui.panel.WorkQueuePanel;

/**
 * Jobs tab, Transfer: archives exported from the card by the program's own Export (ExportMHX) are picked in the
 * Transfer dialog and published back to the card under new UIDs, and an MXF that the card ingests is listed
 * when the card announces it; the queue's Start, Stop, Remove and Move, and the resume of an interrupted upload.
 */
public class TransferTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static CardFixture card;
	private static HMPUtility app;
	private static WorkQueuePanel transfers;
	private static File mhv, mha, mhc, big;

	@BeforeClass
	public static void startProgramAndExport() throws Exception {
		card = new CardFixture();
		// Video 105 is added before the program starts, so the program's first load lists it; it
		// is exported as big for the resume test.
		card.video(105, 3, "Big video", 1 << 20);
		app = ProgramFixture.start(card);
		transfers = WorkQueuePanel.lookupWorkQueuePanel("publish");
		File dir = tmp.newFolder();
		String run = String.valueOf(System.nanoTime());
		DataManager dataMgr = DataManager.getInstance();
		mhv = export(dir, "video-" + run + ".mhv", dataMgr.getVideoEssence(101));
		mha = export(dir, "audio-" + run + ".mha", dataMgr.getAudioEssence(201));
		mhc = export(dir, "list-" + run + ".mhc", dataMgr.getClipList(401));
		big = export(dir, "big-" + run + ".mhv", dataMgr.getVideoEssence(105));
		// The exports run only once Start Tasks is pressed. Waiting on allDone(0) and then
		// pressing Stop Tasks leaves the queue idle with all four archives written.
		click(button(transfers, "Start Tasks"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return allDone(0);
			}
		});
		click(button(transfers, "Stop Tasks"));
	}

	@AfterClass
	public static void stopCard() throws Exception {
		card.card.stop();
	}

	/**
	 * Queues an export of item into dir under name and returns where the file will be. The file
	 * exists only after the queue has run the work.
	 */
	private static File export(File dir, String name, Object item) {
		transfers.addWork(new ExportMHX("Exporting " + name, dir, name, ConnectionManager.getInstance().getCard(), item));
		return new File(dir, name);
	}

	/**
	 * True when every work from index from to the end is done, and also true when from is at or
	 * past the queue's size.
	 */
	private static boolean allDone(int from) {
		WorkQueue queue = transfers.getWorkQueue();
		for (int i = from; i < queue.getSize(); i++) {
			if (!queue.getWork(i).isDone()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies the names into an ArrayList, so callers can remove and add names; Arrays.asList alone
	 * would not allow that.
	 */
	private static List<String> list(String folder) {
		return new ArrayList<String>(Arrays.asList(new File(card.media, folder).list()));
	}

	/**
	 * Returns the part before the first dot of the first file with extension that is in folder now
	 * but not in before. For example, if 4100.vat is new, ".vat" gives "4100". Throws an
	 * AssertionError when no such file appeared.
	 */
	private static String added(List<String> before, String folder, String extension) {
		List<String> now = list(folder);
		now.removeAll(before);
		for (String name : now) {
			if (name.endsWith(extension)) {
				return name.substring(0, name.indexOf('.'));
			}
		}
		throw new AssertionError("no new " + extension + " in " + now);
	}

	/** The clip list the card made of ingest.mxf (named after it), -1 if there is none. */
	private static int ingested() throws Exception {
		// Reads each .clist in the media root as properties and returns the UID in the file name
		// of the first one whose NAME is "ingest".
		for (String name : list(".")) {
			if (name.endsWith(".clist") && "ingest".equals(properties(new File(card.media, name)).getProperty("NAME"))) {
				return Integer.parseInt(name.substring(0, name.indexOf('.')));
			}
		}
		return -1;
	}

	@Test(timeout = 120000)
	public void transferPublishesTheArchivesUnderNewUidsAndRefreshKeepsThem() throws Exception {
		// an MXF and its essences: two SD 625 frames coded by the program's own encode into ingest.mj2, and a WAV
		File mxf = new File(mhv.getParentFile(), "ingest.mxf");
		// The MXF file itself is 3000 zero bytes.
		Files.write(mxf.toPath(), new byte[3000]);
		File png = new File(mhv.getParentFile(), "ingest.png");
		// The picture is 720 by 576, the frame size of SD 625.
		ImageIO.write(MediaFixture.picture(720, 576, 1), "png", png);
		new AbstractEncodeImage().encodeImagesToMJ2(new String[] { png.getPath(), png.getPath() }, VideoFormat.getVideoFormat(VideoFormat.FORMAT_SD_625));
		MediaFixture.wav(new File(mhv.getParentFile(), "ingest.wav"), 2, 16, 3840);
		// Snapshots of the card's folders taken before the transfer; added compares against them
		// to find the new UIDs.
		List<String> videos = list("video"), audios = list("audio"), root = list(".");
		// The four transfer works take indexes first to first + 3 of the shared queue.
		final int first = transfers.getWorkQueue().getSize();

		click(button(app, "Jobs"));
		click(button(transfers, "Transfer"));
		// Each picked file becomes one work, so the queue grows by four.
		choose(mhv, mha, mhc, mxf);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return transfers.getWorkQueue().getSize() == first + 4;
			}
		});
		click(button(transfers, "Start Tasks"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return allDone(first);
			}
		});
		click(button(transfers, "Stop Tasks"));
		for (int i = first; i < first + 4; i++) {
			// Every work, the MXF included, must end with the same success status.
			assertEquals("Publish completed successfully!", transfers.getWorkQueue().getWork(i).getStatusMessage());
		}
		// the card ingests the MXF into a clip list named after it and announces it (0x1151): the library lists it
		final MediaBrowserPanel library = app.getMediaBrowserPanel();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The clip list appears only once the card has ingested the MXF, so this polls;
				// until then, ingested returns -1.
				return rows(library.tableClipList).contains(ingested());
			}
		});
		int ingested = ingested();
		// Follows the ingest clip list to its clip, and from the clip to its video and audio UIDs.
		String ingestClipUid = properties(new File(card.media, ingested + ".clist")).getProperty("CLIP1");
		Properties ingestClip = properties(new File(card.media, ingestClipUid + ".clip"));
		int ingestVideo = Integer.parseInt(ingestClip.getProperty("VIDEO_BODY"));
		int ingestAudio = Integer.parseInt(ingestClip.getProperty("AUDIO"));
		assertTrue(rows(library.tableVideo).contains(ingestVideo));
		assertTrue(rows(library.tableAudio).contains(ingestAudio));
		// the ingest's files count as there before, so that what follows finds the archives' items
		root.addAll(Arrays.asList(ingested + ".clist", ingestClipUid + ".clip"));
		videos.addAll(Arrays.asList(ingestVideo + ".mj2", ingestVideo + ".vat", ingestVideo + ".jpg"));
		audios.addAll(Arrays.asList(ingestAudio + ".wav", ingestAudio + ".aat"));

		// Two videos and two audios are new: one of each from its own archive and one of each from
		// the clip list's items. added takes whichever is listed first, so video and audio may be
		// either one.
		String video = added(videos, "video", ".vat");
		String audio = added(audios, "audio", ".aat");
		String clipList = added(root, ".", ".clist");
		String clip = added(root, ".", ".clip");
		// Two new videos of three files each (.mj2, .vat, .jpg) make 6; two new audios of two
		// files each (.wav, .aat) make 4.
		assertEquals(videos.size() + 6, list("video").size());
		assertEquals(audios.size() + 4, list("audio").size());
		Properties list = properties(new File(card.media, clipList + ".clist"));
		Properties clipProperties = properties(new File(card.media, clip + ".clip"));
		assertEquals(clip, list.getProperty("CLIP1"));
		assertTrue(list("video").contains(clipProperties.getProperty("VIDEO_BODY") + ".mj2"));
		assertTrue(list("audio").contains(clipProperties.getProperty("AUDIO") + ".wav"));
		assertTrue(list("video").contains(video + ".mj2"));
		assertTrue(list("audio").contains(audio + ".wav"));
		// The MXF itself ends up in the card's drop folder.
		assertTrue(new File(card.media, "drop/ingest.mxf").exists());

		assertTrue(rows(library.tableVideo).contains(Integer.valueOf(video)));
		assertTrue(rows(library.tableAudio).contains(Integer.valueOf(audio)));
		assertTrue(rows(library.tableClipList).contains(Integer.valueOf(clipList)));

		// Refresh All reloads the library. It counts as finished when the button is enabled again
		// and no PleaseWaitPanel is showing, and the new UIDs must still be listed afterwards.
		click(button(app, "Refresh All"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return button(app, "Refresh All").isEnabled() && find(app, PleaseWaitPanel.class) == null;
			}
		});
		assertTrue(rows(library.tableVideo).contains(Integer.valueOf(video)));
		assertTrue(rows(library.tableAudio).contains(Integer.valueOf(audio)));
		assertTrue(rows(library.tableClipList).contains(Integer.valueOf(clipList)));
		assertTrue(rows(library.tableClipList).contains(ingested));
		assertTrue(rows(library.tableVideo).contains(ingestVideo));
		assertFalse(DataManager.getInstance().hasCorruptedFile());
	}

	@Test(timeout = 120000)
	public void queueMovesRemovesAndResumesAnInterruptedUpload() throws Exception {
		// an upload of big.mhv interrupted half way: its UID mapping kept in the resume file, the first half of the
		// file on the card (marked, to tell a resumed upload from a new one)
		int uid = DataManager.getInstance().getAvailableUID(DataManager.VIDEO);
		Properties resume = new Properties();
		resume.setProperty("video.105", String.valueOf(uid));
		HMPUtility.saveProperties(resume, EncodeTool.getResumeFilename(big.getPath()));
		// The half is cut from 105.mj2 with its bytes overwritten by 0x55. An upload that starts
		// again would write the original bytes over them, so only a resumed upload leaves the
		// marked half. With 1001 bytes, the first 500 are written.
		byte[] whole = Files.readAllBytes(new File(card.media, "video/105.mj2").toPath());
		byte[] resumed = whole.clone();
		Arrays.fill(resumed, 0, whole.length / 2, (byte) 0x55);
		OutputStream half = new FileOutputStream(new File(card.media, "video/" + uid + ".mj2"));
		half.write(resumed, 0, whole.length / 2);
		half.close();
		List<String> videos = list("video");
		final int first = transfers.getWorkQueue().getSize();

		click(button(app, "Jobs"));
		click(button(transfers, "Transfer"));
		// Two works are added: the audio at index first and big at first + 1.
		choose(mha, big);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return transfers.getWorkQueue().getSize() == first + 2;
			}
		});
		final WorkQueue queue = transfers.getWorkQueue();
		final Work audioWork = queue.getWork(first), bigWork = queue.getWork(first + 1);
		final JList works = find(transfers, JList.class);
		// The selection is changed on the event thread, as Swing requires. Move Task Up then puts
		// big before the audio work, and Move Task Down puts it back.
		onEdt(new Runnable() {
			public void run() {
				works.setSelectedIndex(first + 1);
			}
		});
		click(button(transfers, "Move Task Up"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return queue.getWork(first) == bigWork;
			}
		});
		click(button(transfers, "Move Task Down"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return queue.getWork(first + 1) == bigWork;
			}
		});
		// Selects the audio work, back at index first again, so Remove Task takes it out and big
		// moves to first.
		onEdt(new Runnable() {
			public void run() {
				works.setSelectedIndex(first);
			}
		});
		click(button(transfers, "Remove Task"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return queue.getSize() == first + 1;
			}
		});
		assertSame(bigWork, queue.getWork(first));
		// getWorkIndex gives -1 for a work that is no longer in the queue.
		assertEquals(-1, queue.getWorkIndex(audioWork));

		// Only big runs. It must resume: the marked first half stays as it is and the rest of the
		// file follows it.
		click(button(transfers, "Start Tasks"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bigWork.isDone();
			}
		});
		click(button(transfers, "Stop Tasks"));
		assertEquals("Publish completed successfully!", bigWork.getStatusMessage());
		assertArrayEquals(resumed, Files.readAllBytes(new File(card.media, "video/" + uid + ".mj2").toPath()));
		assertTrue(new File(card.media, "video/" + uid + ".vat").exists());
		// Only the .vat is new in the video folder, because the half .mj2 was there before the
		// snapshot was taken.
		assertEquals(videos.size() + 1, list("video").size());
		// The resume file must be gone once the upload has completed.
		assertFalse(new File(HMPUtility.getConfigPath(EncodeTool.getResumeFilename(big.getPath()))).exists());
	}
}
