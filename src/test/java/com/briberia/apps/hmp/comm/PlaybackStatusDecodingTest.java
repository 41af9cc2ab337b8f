/*
 * Feeds hand-written card frames straight into DensiteManager's _111F and _119E handlers and
 * checks the properties they fire, with no socket or read loop involved. Each decode builds a
 * fresh manager through listen, whose listener pushes every event onto the shared events queue.
 * decode111F then drains that queue until three distinct property names have arrived, and the
 * file-marker test takes a single event. Blocking takes on the queue are bounded only by each
 * test's timeout.
 */
package com.briberia.apps.hmp.comm;

import static org.junit.Assert.assertEquals;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import com.briberia.apps.hmp.data.ClipFileMarker;
import com.briberia.apps.hmp.data.PlaybackStatus;

/**
 * Decoding of the card's 0x111F status (state, clip lists, clip, loops, time code, error and its text) and of its
 * 0x119E file markers, from the test vectors of card-protocol.md 2.6.
 */
public class PlaybackStatusDecodingTest {

	/**
	 * JUnit builds a new test instance per method, so each test starts with this empty, while the
	 * several decodes within one test share it.
	 */
	private final BlockingQueue<PropertyChangeEvent> events = new LinkedBlockingQueue<PropertyChangeEvent>();

	/**
	 * A DensiteManager as a new connection has it (nothing decoded yet), whose properties go to events.
	 */
	private DensiteManager listen() {
		DensiteManager densite = new DensiteManager("127.0.0.1");
		densite.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				events.add(evt);
			}
		});
		return densite;
	}

	@Test(timeout = 10000)
	public void statesClipListsClipLoopsAndTimeCode() throws Exception {
		// params keeps LEN bytes after the four-byte header: byte 3 is 0x17, and 0x17 & 0x3F is
		// 23, so of these 28 bytes indices 4 through 26 reach _111F and the last byte never does.
		Map<String, Object> cued = decode111F("02 00 05 17 11 1F 01 04 D2 04 D2 00 00 00 37 00 00 00 00 03 02 01 00 00 00 00 00 38");
		assertEquals(DensiteManager.CLIP_CUED, cued.get("playbackStatus"));
		PlaybackStatus status = (PlaybackStatus) cued.get("playbackStatusExtended");
		assertEquals(1234, status.getCurrClipListUid());
		assertEquals(1234, status.getNextClipListUid());
		assertEquals(55, status.getCurrClipUid());
		assertEquals("00:01:02.03", status.toString());

		Map<String, Object> playing = decode111F("02 00 05 17 11 1F 02 04 D2 FF FF 00 00 00 37 00 00 00 01 0C 05 00 00 00 00 00 02 6F");
		assertEquals(DensiteManager.CLIP_PLAYING, playing.get("playbackStatus"));
		status = (PlaybackStatus) playing.get("playbackStatusExtended");
		assertEquals(-1, status.getNextClipListUid());
		assertEquals(1, status.getClipLoop());
		assertEquals(2, status.getClipListLoop());
		assertEquals("00:00:05.12", status.toString());

		assertEquals(DensiteManager.CLIP_PAUSED, decode111F("02 00 05 17 11 1F 04 04 D2 FF FF 00 00 00 37 00 00 00 00 0A 00 00 00 00 00 00 00 67").get("playbackStatus"));

		Map<String, Object> recording = decode111F("02 00 05 13 11 1F 40 01 41 FF FF 00 00 01 42 00 00 00 00 00 09 00 00 16");
		assertEquals(DensiteManager.CLIP_RECORD, recording.get("playbackStatus"));
		assertEquals(321, ((PlaybackStatus) recording.get("playbackStatusExtended")).getRcvdCurrUid());
		assertEquals(0, ((PlaybackStatus) recording.get("playbackStatusExtended")).getClipListLoop());

		assertEquals(DensiteManager.CLIP_POST_RECORD, decode111F("02 00 05 17 11 1F 80 01 41 FF FF 00 00 01 42 00 00 00 00 00 00 00 00 00 00 00 00 51").get("playbackStatus"));
	}

	@Test(timeout = 10000)
	public void stoppedForgetsTheClipListsAndUnknownStatesStop() throws Exception {
		// Apart from the final byte, which params drops, this frame differs from the cued one only
		// in its seventh byte, so the -1 values below come from the decoded state and not from the
		// clip fields.
		Map<String, Object> stopped = decode111F("02 00 05 17 11 1F 08 04 D2 04 D2 00 00 00 37 00 00 00 00 03 02 01 00 00 00 00 00 00");
		assertEquals(DensiteManager.CLIP_STOPPED, stopped.get("playbackStatus"));
		PlaybackStatus status = (PlaybackStatus) stopped.get("playbackStatusExtended");
		assertEquals(-1, status.getCurrClipListUid());
		assertEquals(-1, status.getNextClipListUid());
		assertEquals(-1, status.getCurrClipUid());

		assertEquals(DensiteManager.CLIP_STOPPED, decode111F("02 00 05 17 11 1F 10 04 D2 FF FF 00 00 00 37 00 00 00 00 0A 00 00 00 00 00 00 00 00").get("playbackStatus"));
	}

	@Test(timeout = 10000)
	public void errorCodesAndTheirTexts() throws Exception {
		assertEquals("No error.", errorText(decode111F("02 00 05 17 11 1F 08 FF FF FF FF 00 00 FF FF 00 00 00 00 00 00 00 00 00 00 00 00 50")));
		assertEquals("ERROR: Invalid clip.", errorText(decode111F("02 00 05 17 11 1F 08 FF FF FF FF 00 04 FF FF 00 00 00 00 00 00 00 00 00 00 00 00 54")));
		assertEquals("ERROR: Record stopped because the Compact Flash was busy.", errorText(decode111F("02 00 05 17 11 1F 08 FF FF FF FF 00 19 FF FF 00 00 00 00 00 00 00 00 00 00 00 00 00")));
		// For this value and for FF FE below, the decoder must still hand back an index inside
		// PLAYBACK_ERROR, or the array lookup in errorText would throw instead of yielding the
		// unknown-error text.
		assertEquals("ERROR: Unknown error type.", errorText(decode111F("02 00 05 17 11 1F 08 FF FF FF FF 00 1A FF FF 00 00 00 00 00 00 00 00 00 00 00 00 00")));
		assertEquals("ERROR: Unknown error type.", errorText(decode111F("02 00 05 17 11 1F 08 FF FF FF FF FF FE FF FF 00 00 00 00 00 00 00 00 00 00 00 00 00")));
	}

	@Test(timeout = 10000)
	public void fileMarkersOfAClip() throws Exception {
		listen()._119E(params("02 00 05 24 11 9E 12 34 00 00 00 00 00 00 00 64 00 00 00 00 00 00 00 C8 00 00 00 00 00 00 01 2C 00 00 00 01 00 00 00 00 00"));
		PropertyChangeEvent evt = events.take();
		assertEquals("ClipFileMarkers", evt.getPropertyName());
		ClipFileMarker markers = (ClipFileMarker) evt.getNewValue();
		assertEquals(0x1234, markers.getUid());
		assertEquals(100, markers.getFillStartPos());
		assertEquals(200, markers.getFillStopPos());
		assertEquals(300, markers.getKeyStartPos());
		// 0x100000000 is 2^32, one past the unsigned 32-bit range, so the key stop position has to
		// be read and kept as a long.
		assertEquals(0x100000000L, markers.getKeyStopPos());
	}

	private static String errorText(Map<String, Object> decoded) {
		// A playbackError that was never fired would fail here on unboxing null.
		return DensiteManager.PLAYBACK_ERROR[(Integer) decoded.get("playbackError")];
	}

	/**
	 * Decodes one 0x111F frame as DensiteManager.decode hands it on, as the first status of a connection, and
	 * collects the three properties it fires.
	 */
	private Map<String, Object> decode111F(String frame) throws Exception {
		listen()._111F(params(frame));
		Map<String, Object> fired = new HashMap<String, Object>();
		// Counts distinct property names, so a name fired twice overwrites its earlier value and
		// the loop keeps waiting; if fewer than three names ever arrive, take blocks until the
		// test times out.
		while (fired.size() < 3) {
			PropertyChangeEvent evt = events.take();
			fired.put(evt.getPropertyName(), evt.getNewValue());
		}
		return fired;
	}

	/**
	 * The opcode and parameters of a frame (LEN bytes from index 4), as DensiteManager.decode passes them on.
	 */
	private static byte[] params(String frame) {
		byte[] b = DensiteFramesTest.bytes(frame);
		// Masking with 0x3F drops the top two bits of byte 3 before it is used as a length; a
		// frame shorter than 4 + LEN would be padded with zeros by copyOfRange.
		return Arrays.copyOfRange(b, 4, 4 + (b[3] & 0x3F));
	}
}
