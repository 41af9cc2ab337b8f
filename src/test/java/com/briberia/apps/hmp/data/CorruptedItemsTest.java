/*
 * Builds a card with the items from CardFixture.corruptedItems plus three hand-written files, runs
 * a full refresh, and checks both the corrupted names DataManager reports and what it still loads.
 */
package com.briberia.apps.hmp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.briberia.apps.hmp.CardFixture;
import com.briberia.apps.hmp.comm.ConnectionManager;

/**
 * Which items a full refresh reports as corrupted (and offers in the "Delete corrupted files" dialog) and which it
 * still loads.
 */
public class CorruptedItemsTest {

	private CardFixture card;

	@Before
	public void startCard() throws Exception {
		card = new CardFixture();
		card.corruptedItems();
		// Clip 303 names audio 888 and list 404 names clip 999, neither of which exists; list 403
		// holds clip 303, and all three are expected among the corrupted items.
		card.text("303.clip", "NAME=Clip 303\nVIDEO_BODY=101\nBODY_LOOP=1\nAUDIO=888\n");
		card.text("403.clist", "NAME=List of a clip whose audio is missing\nCLIP1=303\n");
		card.text("404.clist", "NAME=List of a missing clip\nCLIP1=999\n");
		card.card.start();
	}

	@After
	public void stopCard() throws Exception {
		ConnectionManager.getInstance().disconnect();
		card.card.stop();
	}

	@Test(timeout = 60000)
	public void refreshReportsUnpairedFilesAndItemsWhoseReferencesAreMissing() throws Exception {
		DataManager dataMgr = card.connect();
		dataMgr.doFullRefresh();

		// Compared as sets, so order and duplicates in the returned lists do not matter.
		assertEquals(new HashSet<String>(Arrays.asList("555.vat")), new HashSet<String>(dataMgr.getCorruptedVideoEssences()));
		assertEquals(new HashSet<String>(Arrays.asList("666.wav")), new HashSet<String>(dataMgr.getCorruptedAudioEssences()));
		assertEquals(new HashSet<String>(Arrays.asList("302.clip", "303.clip")), new HashSet<String>(dataMgr.getCorruptedClips()));
		assertEquals(new HashSet<String>(Arrays.asList("402.clist", "403.clist", "404.clist")),
				new HashSet<String>(dataMgr.getCorruptedClipLists()));
		assertNotNull(dataMgr.getClipList(401));
		assertNotNull(dataMgr.getClip(301));
		// List 404, whose clip is missing, is reported and not loaded, while list 401 and clip 301
		// still load.
		assertNull(dataMgr.getClipList(404));
		assertEquals(1, dataMgr.getVideoEssences().size());
		assertEquals(1, dataMgr.getAudioEssences().size());
	}
}
