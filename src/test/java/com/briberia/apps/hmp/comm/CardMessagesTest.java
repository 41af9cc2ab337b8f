/*
 * Two checks that need no running card. The version rule is asked of the ConnectionManager
 * singleton after its owner version is set. A disk-usage message is handed straight to
 * DensiteManager, and the DiskUsage it publishes is caught through a property-change listener.
 */
package com.briberia.apps.hmp.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.briberia.apps.hmp.data.DiskUsage;
import com.briberia.apps.hmp.data.Version;

/**
 * Rules going online rests on: the version check of the card's DEV_ID and the decoding of its messages.
 */
public class CardMessagesTest {

	@Test
	public void onlyCardsOfTheOwnersMajorAndMinorVersionAreAccepted() {
		ConnectionManager manager = ConnectionManager.getInstance();
		manager.setOwnerVersion(new Version(5, 0, 3, 0));
		assertTrue(manager.isCardVersionCompatible(Version.getVersionFromDensite((byte) 5, (byte) 0)));
		assertFalse(manager.isCardVersionCompatible(Version.getVersionFromDensite((byte) 5, (byte) 1)));
		assertFalse(manager.isCardVersionCompatible(Version.getVersionFromDensite((byte) 4, (byte) 0)));
	}

	@Test(timeout = 10000)
	public void diskUsageMessageGivesFreeClipVideoAndAudioBytes() throws Exception {
		DensiteManager densite = new DensiteManager("127.0.0.1");
		final BlockingQueue<Object> values = new ArrayBlockingQueue<Object>(1);
		// offer drops any value after the first while the single slot is full, so only the first
		// published value is checked.
		densite.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				values.offer(evt.getNewValue());
			}
		});
		// opcode 0x119C, then free 7e9, clip 4096, video 1 MiB, audio 0 (card-protocol vector)
		byte[] message = { 0x11, (byte) 0x9C, 0, 0, 0, 1, (byte) 0xA1, 0x3B, (byte) 0x86, 0, 0, 0, 0, 0, 0, 0, 0x10, 0,
				0, 0, 0, 0, 0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// Called directly on the message bytes, with no network in between.
		densite._119C(message);
		// null after 5 s if nothing was published, which fails the test.
		DiskUsage usage = (DiskUsage) values.poll(5, TimeUnit.SECONDS);
		assertEquals(7000000000L, usage.getFreeSpace());
		assertEquals(4096L, usage.getClipSize());
		assertEquals(1048576L, usage.getVideoSize());
		assertEquals(0L, usage.getAudioSize());
	}
}
