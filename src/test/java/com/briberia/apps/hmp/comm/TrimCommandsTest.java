/*
 * Exercises jog, trim, cut and play-edit through the Card and DataManager on a card fixture
 * started, connected and fully refreshed before each test. The disconnect happens in a try block
 * and the card is stopped in finally. Each test reads clip 301 or clip list 401 from the refreshed
 * data and checks either the card's reported status, a property change it fires, or the properties
 * file a commit writes into the fixture's media folder. Waits on asynchronous reports poll, and
 * the 60 second timeouts end them.
 */
package com.briberia.apps.hmp.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.briberia.apps.hmp.CardFixture;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipFileMarker;
import com.briberia.apps.hmp.data.DataManager;

/**
 * The clip list editor's advanced view, as ClipListPropertiesPanel joins Card, JogUtility and Clip: jog of the cued
 * clip, TRIM (IN/OUT and the card's file markers stored in the clip), CUT (crop of the essence), Play Edit.
 */
public class TrimCommandsTest {

	private CardFixture fixture;
	private Card card;
	private DataManager dataMgr;

	@Before
	public void connect() throws Exception {
		fixture = new CardFixture();
		fixture.card.start();
		DataManager dataManager = fixture.connect();
		card = ConnectionManager.getInstance().getCard();
		dataMgr = dataManager;
		dataMgr.doFullRefresh();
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
	public void jogPausesOnTheFrameAsked() throws Exception {
		card.commandCueAndWait(0, 401);
		// jogAndWait returns once the plain status is paused; the extended position is read only
		// after the poll below.
		JogUtility.getInstance().jogAndWait(42);
		assertEquals(DensiteManager.CLIP_PAUSED, card.getPlaybackStatus());
		// the card's report gives the pause state before its position
		while (card.getPlaybackStatusExtended().getPlaybackStatus() != DensiteManager.CLIP_PAUSED) {
			Thread.sleep(50);
		}
		Clip clip = dataMgr.getClip(301);
		// The extended total counts fields, so dividing by fields per frame gives frames; for
		// example 84 fields at 2 per frame gives 42.
		double frames = card.getPlaybackStatusExtended().getTotalInFrames() / clip.getVideoBody().getFieldsPerFrame();
		assertEquals(42, frames, 0.01);
	}

	@Test(timeout = 60000)
	public void fileMarkersWaitEndsWhenTheCardIsGone() throws Exception {
		// With the card stopped before the request, no markers arrive, and the test checks that
		// the wait gives up within 20 seconds instead of blocking until the timeout.
		fixture.card.stop();
		long start = System.currentTimeMillis();
		card.commandGetFileMarkersForClipAndWait(301);
		assertTrue(System.currentTimeMillis() - start < 20000);
	}

	@Test(timeout = 60000)
	public void trimStoresInOutAndTheCardsFileMarkers() throws Exception {
		Clip clip = dataMgr.getClip(301);
		clip.getVideoBody().setStart(10);
		clip.getVideoBody().setStop(100);
		// Run after the new IN and OUT so that the body's derived values match them before the
		// commit.
		clip.getVideoBody().updateValuesOnDurationChange();
		card.commandStopAndWait(0);
		clip.commit();
		ClipFileMarker markers = card.commandGetFileMarkersForClipAndWait(301);
		assertEquals(301, markers.getUid());
		// The clip is committed a second time so that 301.clip holds the markers alongside IN and
		// OUT.
		clip.setFileMarkers(markers);
		clip.commit();

		Properties stored = load("301.clip");
		assertEquals("10", stored.getProperty("VIDEO_BODY_START"));
		assertEquals("100", stored.getProperty("VIDEO_BODY_STOP"));
		assertEquals(String.valueOf(markers.getFillStopPos()), stored.getProperty("VIDEO_FILL_STOP_POSITION"));
	}

	@Test(timeout = 60000)
	public void cutCropsTheEssenceToInOut() throws Exception {
		final BlockingQueue<Integer> cropDone = new LinkedBlockingQueue<Integer>();
		card.addPropertyChangeListener(Card.PROP_CROP_DONE, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				cropDone.add((Integer) evt.getNewValue());
			}
		});
		card.commandStopAndWait(0);
		card.commandCut(301, 10, 100);
		// take() blocks until the card fires PROP_CROP_DONE; the value it carries must be 0.
		assertEquals(Integer.valueOf(0), cropDone.take());

		Clip clip = dataMgr.reloadClip(301);
		// Cropping from frame 10 to frame 100 inclusive leaves 100 - 10 + 1 = 91 frames, in both
		// the clip and its essence.
		assertEquals(91, clip.getDuration());
		assertEquals(91, clip.getVideoBody().getEssenceDuration());
	}

	@Test(timeout = 60000)
	public void playEditPlaysTheTemporaryClipList() throws Exception {
		// Builds a clip and a clip list that both use TEMP_CLIP_ID, with video essence 101 and
		// audio essence 201 trimmed to 10..100. Both are committed before the cue-and-play that
		// names that uid.
		Clip clip10k = new Clip(DataManager.TEMP_CLIP_ID);
		clip10k.setVideoBodyEssence(101, false);
		clip10k.setAudioBodyEssence(201);
		clip10k.getVideoBody().setStart(10);
		clip10k.getVideoBody().setStop(100);
		com.briberia.apps.hmp.data.ClipList clist10k = new com.briberia.apps.hmp.data.ClipList();
		clist10k.setUID(DataManager.TEMP_CLIP_ID);
		clist10k.addClip(clip10k);
		clip10k.commit();
		clist10k.commit();

		card.commandCueplay(0, DataManager.TEMP_CLIP_ID);
		// commandCueplay does not wait, so the extended status is polled until it shows playing.
		while (card.getPlaybackStatusExtended().getPlaybackStatus() != DensiteManager.CLIP_PLAYING) {
			Thread.sleep(100);
		}
		assertEquals(DataManager.TEMP_CLIP_ID, card.getPlaybackStatusExtended().getCurrClipListUid());
		card.commandPauseAndWait(0);
		assertEquals(DensiteManager.CLIP_PAUSED, card.getPlaybackStatus());
	}

	/**
	 * Reads a committed properties file from the fixture's media folder, closing the stream even
	 * if parsing fails.
	 */
	private Properties load(String name) throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream(new File(fixture.media, name));
		try {
			p.load(in);
		}
		finally {
			in.close();
		}
		return p;
	}
}
