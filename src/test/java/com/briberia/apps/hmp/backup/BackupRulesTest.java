/*
 * Each test goes online to the card fixture before it runs and disconnects and stops the card
 * after it. The test drives BackupManager into a temporary folder and, from the listener's sizing
 * callback, appends to the card's video file. The backup's end state, its validation flag and the
 * missing archive are then checked.
 */
package com.briberia.apps.hmp.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briberia.apps.hmp.CardFixture;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.data.DataManager;

/**
 * A backup refuses a download whose length differs from the size the card gave for the file.
 */
public class BackupRulesTest {

	/**
	 * A fresh folder for each test, removed after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CardFixture card;

	@Before
	public void goOnline() throws Exception {
		card = new CardFixture();
		card.card.start();
		DataManager dataMgr = card.connect();
	}

	@After
	public void goOffline() throws Exception {
		ConnectionManager.getInstance().disconnect();
		card.card.stop();
	}

	@Test(timeout = 60000)
	public void backupFailsWhenAFileGrowsBetweenSizingAndDownload() throws Exception {
		// One slot: a second backupDone would make add throw.
		final BlockingQueue<Integer> done = new ArrayBlockingQueue<Integer>(1);
		final boolean[] validationFailed = new boolean[1];
		File archive = new File(tmp.getRoot(), "card.mhb");
		BackupManager backup = new BackupManager();
		backup.setDestinationDirectory(archive);
		backup.addListener(new BackupManagerListener() {
			public void calculateRemoteSize(boolean error) {
				// the sizes are taken: the card's video now grows before it is downloaded
				try {
					// Opened in append mode, so the file grows by exactly 100 bytes past the size
					// just taken.
					OutputStream out = new FileOutputStream(new File(card.media, "video/101.mj2"), true);
					out.write(new byte[100]);
					out.close();
				}
				catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}

			public void validateDownload(boolean error) {
				validationFailed[0] = error;
			}

			public void backupDone(int state) {
				done.add(state);
			}

			public void listRemoteFile(boolean error) {
			}

			public void downloadAllFiles(boolean error) {
			}

			public void archive(boolean error) {
			}

			public void downloadProgress(double progress) {
			}

			public void downloadProgressSize(long unscaledValue) {
			}

			public void archiveProgress(double value) {
			}
		});
		backup.start();

		// poll returns null after 30 s, so a backup that never ends fails the assertion instead of
		// hanging.
		assertEquals(Integer.valueOf(BackupManager.STATE_ERROR), done.poll(30, TimeUnit.SECONDS));
		assertTrue(validationFailed[0]);
		// A refused download leaves no archive behind.
		assertFalse(archive.exists());
	}
}
