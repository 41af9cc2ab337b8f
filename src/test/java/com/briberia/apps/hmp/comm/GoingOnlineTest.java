package com.briberia.apps.hmp.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.briberia.apps.hmp.CardFixture;
import com.briberia.apps.hmp.data.DataManager;

/**
 * Going online to the stand-in card: the full refresh loads the card's library, and the control link comes back
 * after the card closes it.
 */
public class GoingOnlineTest {

	private CardFixture fixture;

	@Before
	public void startCard() throws Exception {
		fixture = new CardFixture();
		fixture.card.start();
	}

	@After
	public void stopCard() throws Exception {
		// Disconnect before stopping the card, so the ConnectionManager.getInstance() reached by
		// the next test starts from a closed link.
		ConnectionManager.getInstance().disconnect();
		fixture.card.stop();
	}

	@Test(timeout = 60000)
	public void fullRefreshLoadsTheLibrary() throws Exception {
		DataManager dataMgr = fixture.connect();
		dataMgr.doFullRefresh();

		assertEquals("Test video", dataMgr.getVideoEssence(101).getDescription());
		assertEquals(2, dataMgr.getAudioEssence(201).getChannelCount());
		assertEquals(101, dataMgr.getClip(301).getVideoBody().getFillEssence().getUID());
		assertEquals("Test list", dataMgr.getClipList(401).getName());
		assertTrue(!dataMgr.hasCorruptedFile());
	}

	@Test(timeout = 60000)
	public void theControlLinkComesBackAfterTheCardClosesIt() throws Exception {
		fixture.connect();
		// Kept from the first session: the loop below reads this same Card after the card
		// restarts, so it passes only if that object reconnects by itself.
		Card card = ConnectionManager.getInstance().getCard();
		// the card closes the link while nothing is sent; its next session reports the option bits set here
		fixture.card.stop();
		fixture.card.setOptions(0x04);
		fixture.card.start();
		// Ends only once the restarted card's options reach this Card; if the link never comes
		// back, the 60 s timeout fails the test.
		while (!card.getCardOption().getRecordOption()) {
			Thread.sleep(100);
		}
	}
}
