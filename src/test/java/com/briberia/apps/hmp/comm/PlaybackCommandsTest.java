package com.briberia.apps.hmp.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.briberia.apps.hmp.CardFixture;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.PlaybackStatus;

/**
 * The Playback tab's commands (Cue, Play, Pause, Stop, Cue &amp; Play, Enable Playback Mode) sent through the Card
 * as PlaybackPanel and HMPUtility send them, and the status the stand-in card reports back.
 */
public class PlaybackCommandsTest {

	private CardFixture fixture;
	private Card card;

	@Before
	public void connect() throws Exception {
		fixture = new CardFixture();
		fixture.card.start();
		DataManager dataManager = fixture.connect();
		card = ConnectionManager.getInstance().getCard();
		dataManager.doFullRefresh();
	}

	@After
	public void disconnect() throws Exception {
		try {
			ConnectionManager.getInstance().disconnect();
		}
		finally {
			fixture.card.stop();
		}
	}

	@Test(timeout = 60000)
	public void cuePlayPauseStopShowTheCardsStatus() throws Exception {
		card.commandCueAndWait(0, 401);
		PlaybackStatus cued = card.getPlaybackStatusExtended();
		assertEquals(DensiteManager.CLIP_CUED, card.getPlaybackStatus());
		assertEquals(401, cued.getCurrClipListUid());
		assertEquals(401, cued.getNextClipListUid());
		assertEquals(301, cued.getCurrClipUid());
		assertEquals(0, cued.getClipLoop());

		card.commandPlayAndWait(0);
		assertEquals(DensiteManager.CLIP_PLAYING, card.getPlaybackStatus());
		Thread.sleep(1200);
		card.commandPauseAndWait(0);
		assertEquals(DensiteManager.CLIP_PAUSED, card.getPlaybackStatus());
		assertTrue(card.getPlaybackStatusExtended().getTotalInSecs() >= 1);

		card.commandStopAndWait(0);
		assertEquals(DensiteManager.CLIP_STOPPED, card.getPlaybackStatus());
		assertEquals(-1, card.getPlaybackStatusExtended().getCurrClipListUid());

		card.commandCueplay(0, 401);
		while (card.getPlaybackStatus() != DensiteManager.CLIP_PLAYING) {
			Thread.sleep(100);
		}
		assertEquals(401, card.getPlaybackStatusExtended().getCurrClipListUid());
	}

	@Test(timeout = 60000)
	public void enablePlaybackModeSwitchesTheCardBack() throws Exception {
		card.commandSetCardMode(1);
		while (card.getCardMode() != 1) {
			Thread.sleep(100);
		}
		card.commandSetCardMode(0);
		while (card.getCardMode() != 0) {
			Thread.sleep(100);
		}
	}
}
