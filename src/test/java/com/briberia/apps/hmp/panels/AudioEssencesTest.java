package com.briberia.apps.hmp.panels;

import static com.briberia.apps.hmp.ProgramFixture.answer;
import static com.briberia.apps.hmp.ProgramFixture.button;
import static com.briberia.apps.hmp.ProgramFixture.click;
import static com.briberia.apps.hmp.ProgramFixture.edit;
import static com.briberia.apps.hmp.ProgramFixture.exportTo;
import static com.briberia.apps.hmp.ProgramFixture.properties;
import static com.briberia.apps.hmp.ProgramFixture.rows;
import static com.briberia.apps.hmp.ProgramFixture.selectAndClick;
import static com.briberia.apps.hmp.ProgramFixture.tab;
import static com.briberia.apps.hmp.ProgramFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briberia.apps.hmp.CardFixture;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ProgramFixture;

/**
 * The Audio tab of the Library, used from the main window: Edit, Delete and Export to .mha, each reaching its result
 * on the stand-in card's folder.
 */
public class AudioEssencesTest {

	/**
	 * One program and card serve every test; Edit and Export use audio 202, added here, and Delete
	 * removes 201, so no test relies on another's result.
	 */
	private static CardFixture card;
	private static HMPUtility app;
	private static MediaBrowserPanel library;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startProgram() throws Exception {
		card = new CardFixture();
		// Written before the program starts, so the first refresh loads audio 202; the export test
		// checks these 512 bytes.
		card.write("audio/202.wav", new byte[512]);
		card.text("audio/202.aat", "NAME=202.wav\nVERSION=100\nFILE_SIZE=512\nDURATION=6.0\nNB_CHANNELS=2\nDATE=1700000000\n"
				+ "DESCRIPTION=Other audio\nPCM_CONFIG=0\nLINKED_ESSENCE=\n");
		app = ProgramFixture.start(card);
		library = app.getMediaBrowserPanel();
	}

	@AfterClass
	public static void stopCard() throws Exception {
		card.card.stop();
	}

	private static Container audioTab() throws Exception {
		// Each test opens the Library first, so it does not depend on where the previous one left
		// the window.
		click(button(app, "Library"));
		return tab(library, "Audio");
	}

	@Test(timeout = 60000)
	public void editWritesTheNameToTheAat() throws Exception {
		selectAndClick(library.tableAudio, 202, audioTab(), "Edit");
		AudioPropertiesPanel dialog = ProgramFixture.window(AudioPropertiesPanel.class);
		// The dialog's Name field is stored as DESCRIPTION; NAME in the .aat stays the .wav file
		// name.
		edit(dialog, "Name:", "Renamed audio");
		assertEquals("Renamed audio", properties(new File(card.media, "audio/202.aat")).getProperty("DESCRIPTION"));
		click(button(dialog, "Close"));
	}

	@Test(timeout = 60000)
	public void deleteRemovesTheAudioAndItsReferenceInTheClip() throws Exception {
		selectAndClick(library.tableAudio, 201, audioTab(), "Delete");
		// Answers Yes in the confirmation dialog showing "The audio essence".
		answer("The audio essence", "Yes");
		// The table is polled until 201 is gone before the files are checked.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !rows(library.tableAudio).contains(201);
			}
		});
		assertFalse(new File(card.media, "audio/201.aat").exists());
		assertFalse(new File(card.media, "audio/201.wav").exists());
		// The clip that used 201 keeps its video and gets an empty AUDIO entry.
		assertEquals("", properties(new File(card.media, "301.clip")).getProperty("AUDIO"));
		assertEquals("101", properties(new File(card.media, "301.clip")).getProperty("VIDEO_BODY"));
	}

	@Test(timeout = 60000)
	public void exportWritesAnMhaArchive() throws Exception {
		final File dir = tmp.newFolder();
		selectAndClick(library.tableAudio, 202, audioTab(), "Export");
		File archive = exportTo(dir);
		assertTrue(archive.getName(), archive.getName().endsWith(".mha"));
		ZipFile zip = new ZipFile(archive);
		try {
			// The archive holds exactly the .wav and the .aat, under audio/ as on the card.
			assertEquals(512, zip.getEntry("audio/202.wav").getSize());
			assertTrue(zip.getEntry("audio/202.aat") != null);
			assertEquals(2, zip.size());
		}
		finally {
			zip.close();
		}
	}
}
