/*
 * Drives the Backup tab of a running program, started once for the class against one CardFixture
 * card shared by every test. Export tests pick a target through the file chooser, start the export
 * and compare the written zip with the card's files. The import test builds a zip from the card's
 * own files, alters the card, imports, and checks that the card folder and DataManager match the
 * archive again.
 */
package com.briberia.apps.hmp.panels;

import static com.briberia.apps.hmp.ProgramFixture.answer;
import static com.briberia.apps.hmp.ProgramFixture.button;
import static com.briberia.apps.hmp.ProgramFixture.choose;
import static com.briberia.apps.hmp.ProgramFixture.click;
import static com.briberia.apps.hmp.ProgramFixture.components;
import static com.briberia.apps.hmp.ProgramFixture.find;
import static com.briberia.apps.hmp.ProgramFixture.onEdt;
import static com.briberia.apps.hmp.ProgramFixture.properties;
import static com.briberia.apps.hmp.ProgramFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briberia.apps.hmp.CardFixture;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ProgramFixture;
import com.briberia.apps.hmp.data.DataManager;

/**
 * The Backup tab: Export writes the card's media to an .mhb archive; Import restores one (deletes the card's media,
 * uploads the archive's, refreshes the library).
 */
public class BackupPanelTest {

	/**
	 * Archive entry names are flat file names; path maps each onto its place in the card folder.
	 */
	private static final String[] LIBRARY = { "201.aat", "201.wav", "101.jpg", "101.mj2", "101.vat", "301.clip", "401.clist" };

	private static CardFixture card;
	private static HMPUtility app;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startProgram() throws Exception {
		card = new CardFixture();
		app = ProgramFixture.start(card);
	}

	@AfterClass
	public static void stopCard() throws Exception {
		card.card.stop();
	}

	private static BackupPanel backupTab() throws Exception {
		click(button(app, "Backup"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(app, BackupPanel.class) != null;
			}
		});
		return find(app, BackupPanel.class);
	}

	private static void waitForLabel(final BackupPanel panel, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Component c : components(panel)) {
					// isShowing is required too, so a label that exists but is hidden does not
					// count.
					if (c instanceof JLabel && text.equals(((JLabel) c).getText()) && c.isShowing()) {
						return true;
					}
				}
				return false;
			}
		});
	}

	private static String path(String name) {
		if (name.endsWith(".clip") || name.endsWith(".clist")) {
			return name;
		}
		// For example, 201.wav maps to audio/201.wav, 101.vat to video/101.vat, and 301.clip stays
		// at the folder root.
		return (name.endsWith(".aat") || name.endsWith(".wav") ? "audio/" : "video/") + name;
	}

	/** Chooses the archive, starts the export and waits until it has ended, its buttons enabled again. */
	private static void export(final BackupPanel panel, File archive) throws Exception {
		click(button(panel, "Browse"));
		choose(archive);
		click(button(panel, "Start Export Process"));
		// the click is queued before this: once it has run, the buttons stay disabled until the export ends
		onEdt(new Runnable() {
			public void run() {
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return button(panel, "Browse").isEnabled();
			}
		});
	}

	@Test(timeout = 60000)
	public void exportWritesTheCardToAnMhbArchive() throws Exception {
		BackupPanel panel = backupTab();
		File archive = new File(tmp.getRoot(), "card.mhb");
		click(button(panel, "Export"));
		export(panel, archive);
		waitForLabel(panel, "Export completed");

		ZipFile zip = new ZipFile(archive);
		try {
			for (String name : LIBRARY) {
				// Each entry must match the card's file byte for byte, and the size check below
				// rules out extra entries.
				assertArrayEquals(name, Files.readAllBytes(new File(card.media, path(name)).toPath()),
						zip.getInputStream(zip.getEntry(name)).readAllBytes());
			}
			assertEquals(LIBRARY.length, zip.size());
		}
		finally {
			zip.close();
		}
	}

	@Test(timeout = 60000)
	public void exportAfterARefusedPlaceWritesTheArchive() throws Exception {
		BackupPanel panel = backupTab();
		click(button(panel, "Export"));
		// a folder that is a plain file can't be written
		File refused = new File(tmp.newFile("plain"), "card.mhb");
		export(panel, refused);
		waitForLabel(panel, "Not completed");
		// Nothing is left at the refused place, and the second export below shows the panel still
		// exports after the failure.
		assertFalse(refused.exists());

		File archive = new File(tmp.newFolder("good"), "card.mhb");
		export(panel, archive);
		waitForLabel(panel, "Export completed");
		ZipFile zip = new ZipFile(archive);
		assertEquals(LIBRARY.length, zip.size());
		zip.close();
	}

	@Test(timeout = 60000)
	public void importReplacesTheCardWithTheArchive() throws Exception {
		File archive = tmp.newFile("restore.mhb");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
		// STORED entries need their size and CRC set before putNextEntry; the archive is built
		// before the card is altered, so it holds the library as it stood.
		for (String name : LIBRARY) {
			byte[] content = Files.readAllBytes(new File(card.media, path(name)).toPath());
			ZipEntry entry = new ZipEntry(name);
			CRC32 crc = new CRC32();
			crc.update(content);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(content.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(content);
		}
		zip.close();
		// Video 106 exists only on the card and 401.clist is changed, so the import must delete
		// the first and bring back the archive's 401.clist.
		card.video(106, 3, "Not in the archive", 1024);
		card.text("401.clist", "NAME=Changed\nCLIP1=301\n");

		BackupPanel panel = backupTab();
		click(button(panel, "Import"));
		click(button(panel, "Browse Archive"));
		choose(archive);
		click(button(panel, "Start Import Process"));
		answer("The HMP-1801 content will be erased", "Yes");
		waitForLabel(panel, "Import completed");

		assertFalse(new File(card.media, "video/106.mj2").exists());
		assertFalse(new File(card.media, "video/106.vat").exists());
		for (String name : LIBRARY) {
			assertTrue(name, new File(card.media, path(name)).exists());
		}
		// The card file and DataManager both hold the archive's name again, so the library was
		// refreshed after the upload.
		assertEquals("Test list", properties(new File(card.media, "401.clist")).getProperty("NAME"));
		assertEquals("Test list", DataManager.getInstance().getClipList(401).getName());
		assertEquals(null, DataManager.getInstance().getVideoEssence(106));
	}
}
