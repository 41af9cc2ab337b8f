package com.briberia.apps.hmp.data;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

/**
 * The file markers a card reports (0x119E) replace the clip's own and are written with it (VIDEO_FILL_* and
 * VIDEO_KEY_*), so that the card reads them back from the clip file.
 */
public class ClipFileMarkerTest {

	@Test
	public void markersFromTheCardAreSavedWithTheClipAndReadBack() {
		Properties stored = new Properties();
		stored.setProperty("NAME", "Clip 7");
		stored.setProperty("AUDIO", "");
		stored.setProperty("VIDEO_FILL_START_POSITION", "1");
		stored.setProperty("VIDEO_FILL_STOP_POSITION", "2");
		Clip clip = new Clip(stored, 7);

		// Arguments are UID, fill start, fill stop, key start and key stop, as the saved
		// properties show.
		clip.setFileMarkers(new ClipFileMarker(7, 100, 200, 300, 400));
		Properties saved = clip.getNewProperties();
		assertEquals("100", saved.getProperty("VIDEO_FILL_START_POSITION"));
		assertEquals("200", saved.getProperty("VIDEO_FILL_STOP_POSITION"));
		assertEquals("300", saved.getProperty("VIDEO_KEY_START_POSITION"));
		assertEquals("400", saved.getProperty("VIDEO_KEY_STOP_POSITION"));

		// A new Clip built from the saved properties reads the markers back: index 0 is fill
		// start, 3 is key stop.
		long[] reread = new Clip(saved, 7).getFileMarkers();
		assertEquals(100, reread[0]);
		assertEquals(400, reread[3]);
	}
}
