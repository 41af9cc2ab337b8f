/*
 * Tests the publish rules against a card fixture that one class-level setup brings online, fully
 * refreshes, and exports from: audio essence 201 into an mha archive and clip list 401 into an mhc
 * archive, both in a temporary folder. All tests share that card, its data manager and both
 * archive files. Each work goes through run, which gives it a queue of its own, polls until it is
 * done, and fails with the work's status message if it is not. Results are checked straight on the
 * card's media folder, reading its .clist, .clip and .vat files as Java properties. The UID test
 * fills the card's audio UIDs and then frees 201, so it changes the shared card.
 */
package com.briberia.apps.hmp.work.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briberia.apps.hmp.CardFixture;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.work.model.Work;
import com.briberia.apps.hmp.work.model.WorkQueue;

/**
 * The rules a transfer rests on: which UID each archive entry lands on, how the references between the entries of a
 * clip-list archive follow the new UIDs, and the free-space check before any upload.
 */
public class PublishRulesTest {

	/**
	 * The folder is class-wide, so the archives exported once in the setup stay for every test and
	 * are deleted after the last one.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static CardFixture card;
	private static DataManager dataMgr;
	private static File mha, mhc;

	@BeforeClass
	public static void goOnlineAndExport() throws Exception {
		card = new CardFixture();
		card.card.start();
		// connect returns the data manager that the tests query and change. The full refresh loads
		// the card's items, so that getAudioEssence(201) and getClipList(401) find them.
		dataMgr = card.connect();
		dataMgr.doFullRefresh();

		String run = String.valueOf(System.nanoTime());
		mha = new File(tmp.getRoot(), "audio-" + run + ".mha");
		mhc = new File(tmp.getRoot(), "list-" + run + ".mhc");
		// run blocks until each export is done, so every test finds both archive files already
		// written.
		run(new ExportMHX("export", tmp.getRoot(), mha.getName(), card(), dataMgr.getAudioEssence(201)));
		run(new ExportMHX("export", tmp.getRoot(), mhc.getName(), card(), dataMgr.getClipList(401)));
	}

	@AfterClass
	public static void goOffline() throws Exception {
		// The connection is closed first, while the card it talks to is still running.
		ConnectionManager.getInstance().disconnect();
		card.card.stop();
	}

	private static Card card() {
		return ConnectionManager.getInstance().getCard();
	}

	/** Runs one work in a queue of its own, as the Jobs tab's queue runs it. */
	private static void run(Work work) throws Exception {
		WorkQueue queue = new WorkQueue();
		queue.addWork(work);
		queue.doRun();
		// Polls every 100 ms for at most 30 seconds; if the work has not finished by then, the
		// assertion below fails with its status message.
		long end = System.currentTimeMillis() + 30000;
		while (!work.isDone() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// The queue is stopped whether or not the work finished, so it is not left running after
		// the call.
		queue.doStop();
		assertTrue(work.getStatusMessage(), work.isDone());
	}

	/**
	 * The path is relative to the card's media folder, for example "video/101.vat". The stream is
	 * closed in the finally block even when load throws.
	 */
	private static Properties properties(String path) throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream(new File(card.media, path));
		try {
			p.load(in);
		}
		finally {
			in.close();
		}
		return p;
	}

	@Test(timeout = 120000)
	public void anEntryKeepsAFreeUidAndOtherwiseGetsAFreeUidOfItsType() throws Exception {
		// 201 is taken on the card: every other audio UID is taken too, but one
		List<Integer> resumeUids = dataMgr.getCurrentResumeIDList();
		// Takes the first UID from 4242 upward that the card's resume UID list does not hold; for
		// example, with 4242 and 4243 listed, free is 4244.
		int free = 4242;
		while (resumeUids.contains(free)) {
			free++;
		}
		// Every other UID from 1 to 9999 that has no essence gets one, so free is the only audio
		// UID left in that range, and the archive's entry, whose 201 is taken, must land there.
		for (int uid = 1; uid <= 9999; uid++) {
			if (uid != free && dataMgr.getAudioEssence(uid) == null) {
				dataMgr.add(new AudioEssence(uid));
			}
		}
		PublishMHA work = new PublishMHA(mha.getPath());
		try {
			run(work);
		}
		finally {
			// The data manager is refreshed from the card even when run fails, so the rest of the
			// test sees the card's contents.
			dataMgr.doFullRefresh();
		}
		// The message lists the audio folder's files, so a failure shows which UID the entry
		// landed on instead.
		assertTrue(work.getStatusMessage() + java.util.Arrays.toString(new File(card.media, "audio").list()), new File(card.media, "audio/" + free + ".wav").exists());
		assertTrue(new File(card.media, "audio/" + free + ".aat").exists());

		// once 201 is free, the entry keeps it
		dataMgr.deleteAudio(dataMgr.getAudioEssence(201));
		assertFalse(new File(card.media, "audio/201.wav").exists());
		run(new PublishMHA(mha.getPath()));
		assertTrue(new File(card.media, "audio/201.wav").exists());
		assertTrue(new File(card.media, "audio/201.aat").exists());
	}

	@Test(timeout = 120000)
	public void clipListArchiveReferencesFollowTheNewUids() throws Exception {
		// Publishing the clip-list archive must add a new clip list, and the clip, video and audio
		// it references, under new UIDs.
		run(new PublishMHC(mhc.getPath()));

		String clipList = null;
		// Any .clist other than 401.clist counts as the published one; if there are several, the
		// last one listed wins.
		for (String name : card.media.list()) {
			if (name.endsWith(".clist") && !name.equals("401.clist")) {
				clipList = name;
			}
		}
		Properties list = properties(clipList);
		String clip = list.getProperty("CLIP1");
		assertNotEquals("301", clip);
		Properties clipProperties = properties(clip + ".clip");
		// The clip's NAME must carry the new UID: a clip landing on 302 must be named "Clip 302".
		assertEquals("Clip " + clip, clipProperties.getProperty("NAME"));
		String video = clipProperties.getProperty("VIDEO_BODY");
		String audio = clipProperties.getProperty("AUDIO");
		assertNotEquals("101", video);
		assertNotEquals("201", audio);
		// The video's .vat must name its .mj2 by the new UID. Both the .mj2 and the .jpg must
		// exist under that UID, and 101.mj2 must still be there beside them.
		assertEquals(video + ".mj2", properties("video/" + video + ".vat").getProperty("NAME"));
		assertTrue(new File(card.media, "video/" + video + ".mj2").exists());
		assertTrue(new File(card.media, "video/" + video + ".jpg").exists());
		assertTrue(new File(card.media, "audio/" + audio + ".wav").exists());
		assertTrue(new File(card.media, "audio/" + audio + ".aat").exists());
		assertTrue(new File(card.media, "video/101.mj2").exists());
	}

	@Test(timeout = 60000)
	public void transferIsRefusedWithoutTheFreeSpace() throws Exception {
		// Asks the card for its disk usage first, so getFreeSpace reports a fresh figure.
		card().commandGetDiskUsageAndWait();
		long freeSpace = card().getDiskUsage().getFreeSpace();
		PublishMHA work = new PublishMHA(mha.getPath());

		// A need 1 GiB beyond the free space is refused, with the cancel message set as the work's
		// status; a need of one byte passes.
		assertFalse(work.checkDiskSpace(freeSpace + (1L << 30)));
		assertTrue(work.getStatusMessage(), work.getStatusMessage().startsWith("Operation cancelled (not enough free space)"));
		assertTrue(work.checkDiskSpace(1));
	}
}
