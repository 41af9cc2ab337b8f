package com.briberia.densite.card.HMP.internal.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briberia.densite.card.HMP.ServiceFixture;
import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.densite.core.services.LatchUtilities;

/**
 * The 14 preloads: restored from the card's persistent data once the clip lists are loaded, and written back
 * through the service when they change.
 */
public class PreloadManagerTest {

	private static final String TOKEN = "hmp-slot3";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServiceFixture host;

	@After
	public void stopService() {
		host.stop();
	}

	@Test
	public void persistedPreloadsAreRestoredAndChangesWrittenBack() throws Exception {
		Map<String, Integer> saved = new HashMap<String, Integer>();
		saved.put("dPreloadConfig0", 402);
		saved.put("dPreloadConfig1", 401);
		startWithLibrary(saved, 402, 401);

		// preload -> index of its clip list in UID order, 1-based (0 is empty)
		assertArrayEquals(preloads(2, 1), (int[]) host.value("dPreloadConfig"));
		host.service.setParameter("dTakePreload", "SET", 0);
		List<MTDensiteCommand> sent = host.service.takePendingCommands();
		assertEquals("cue & play of clip list 402", "402     ", new String(sent.get(0).message, 6, 8, "US-ASCII"));

		host.service.setParameter("dPreloadConfig", "SET", preloads(0, 0, 1));
		Map<String, Integer> written = LatchUtilities.readPersistentData(TOKEN);
		assertEquals(Integer.valueOf(-1), written.get("dPreloadConfig0"));
		assertEquals(Integer.valueOf(401), written.get("dPreloadConfig2"));
		assertArrayEquals(preloads(0, 0, 1), (int[]) host.value("dPreloadConfig"));
	}

	@Test
	public void preloadsOfAMissingClipListAreRefilledInUidOrder() throws Exception {
		Map<String, Integer> saved = new HashMap<String, Integer>();
		saved.put("dPreloadConfig0", 999);
		saved.put("dPreloadConfig1", 401);
		startWithLibrary(saved, 403, 401);

		assertArrayEquals(preloads(1, 2), (int[]) host.value("dPreloadConfig"));
		Map<String, Integer> written = LatchUtilities.readPersistentData(TOKEN);
		assertEquals(Integer.valueOf(401), written.get("dPreloadConfig0"));
		assertEquals(Integer.valueOf(403), written.get("dPreloadConfig1"));
		assertEquals(Integer.valueOf(-1), written.get("dPreloadConfig2"));
	}

	/** Starts a service of TOKEN whose persistent data hold saved, and loads a library of the given clip lists. */
	private void startWithLibrary(Map<String, Integer> saved, int... clipLists) throws Exception {
		host = new ServiceFixture(tmp.getRoot(), TOKEN);
		LatchUtilities.writePersistentData(TOKEN, saved);
		host.startInPlayback();
		host.service.allDataArrived();
		for (int uid : clipLists) {
			host.addClipList(uid, "list " + uid, uid - 100);
			host.addClip(uid - 100, "clip " + (uid - 100), 30, 30, 1, 0);
		}
		host.loadLibrary();
	}

	private static int[] preloads(int... first) {
		int[] all = new int[14];
		System.arraycopy(first, 0, all, 0, first.length);
		return all;
	}
}
