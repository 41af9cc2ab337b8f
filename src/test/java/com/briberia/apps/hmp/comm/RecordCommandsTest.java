/*
 * Runs a whole recording on a card fixture that is started, connected and refreshed before each
 * test and torn down after it. The test enters card mode 1, sets a name tag and blocks until the
 * card's RecordNameTag property change delivers it. It then records until the extended status
 * shows the record state, takes the clip list uid the card reports at that point, and stops.
 * Finally DataManager loads that uid and the test checks that the clip list carries the tag as its
 * name.
 */
package com.briberia.apps.hmp.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.briberia.apps.hmp.CardFixture;
import com.briberia.apps.hmp.data.DataManager;

/**
 * The Record tab's job, as RecordPanel joins Card and DataManager, on a stand-in card whose record option this
 * test sets: Enable Record Mode, name tag, Record, Stop, then loading the recorded clip list the card announced.
 */
public class RecordCommandsTest {

	private CardFixture fixture;
	private Card card;

	@Before
	public void connect() throws Exception {
		fixture = new CardFixture();
		// Set before start(); the test's first assertion expects the card to report the record
		// option as on.
		fixture.card.setOptions(0x04);
		fixture.card.start();
		DataManager dataManager = fixture.connect();
		card = ConnectionManager.getInstance().getCard();
		dataManager.doFullRefresh();
	}

	@After
	public void disconnect() throws Exception {
		try {
			// The finally block stops the card even when disconnect throws, so a failed test does
			// not leave the fixture running.
			ConnectionManager.getInstance().disconnect();
		}
		finally {
			fixture.card.stop();
		}
	}

	@Test(timeout = 60000)
	public void recordingIsLoadedAsANewClipList() throws Exception {
		// The queue lets the test block in take() until the listener, on whatever thread fires it,
		// hands over the new tag.
		final BlockingQueue<String> tags = new LinkedBlockingQueue<String>();
		card.addPropertyChangeListener("RecordNameTag", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				tags.add(String.valueOf(evt.getNewValue()));
			}
		});
		assertTrue(card.getCardOption().getRecordOption());
		card.commandSetCardMode(1);
		while (card.getCardMode() != 1) {
			Thread.sleep(100);
		}
		card.commandSetRecordNameTag("Take 1");
		assertEquals("Take 1", tags.take());

		card.commandRecord(0);
		while (card.getPlaybackStatusExtended().getPlaybackStatus() != DensiteManager.CLIP_RECORD) {
			Thread.sleep(100);
		}
		// Read while the card reports recording; this uid is later loaded as the new clip list.
		int recorded = card.getPlaybackStatusExtended().getRcvdCurrUid();
		// Records for half a second so that the loaded clip's first clip has a positive duration,
		// as the last assertion requires.
		Thread.sleep(500);
		card.commandStopAndWait(0);
		assertEquals(DensiteManager.CLIP_STOPPED, card.getPlaybackStatus());

		DataManager.getInstance().loadNewCliplist(recorded);
		assertEquals("Take 1", DataManager.getInstance().getClipList(recorded).getName());
		assertTrue(DataManager.getInstance().getClipList(recorded).getFirstClip().getDuration() > 0);
	}
}
