/*
 * Drives the running program through the Swing fixture. Each test opens the Video tab of the
 * Library, picks a row by uid and presses a button. It then checks the card's media folder, an
 * exported archive or the table's row order. The program and card are made once and shared by
 * every test, so whatever one test leaves (101 renamed, 102 deleted) is seen by the others in
 * whichever order JUnit runs them. Each check compares only the rows it names.
 */
package com.briberia.apps.hmp.panels;

import static com.briberia.apps.hmp.ProgramFixture.answer;
import static com.briberia.apps.hmp.ProgramFixture.button;
import static com.briberia.apps.hmp.ProgramFixture.click;
import static com.briberia.apps.hmp.ProgramFixture.components;
import static com.briberia.apps.hmp.ProgramFixture.edit;
import static com.briberia.apps.hmp.ProgramFixture.exportTo;
import static com.briberia.apps.hmp.ProgramFixture.menu;
import static com.briberia.apps.hmp.ProgramFixture.onEdt;
import static com.briberia.apps.hmp.ProgramFixture.properties;
import static com.briberia.apps.hmp.ProgramFixture.rows;
import static com.briberia.apps.hmp.ProgramFixture.selectAndClick;
import static com.briberia.apps.hmp.ProgramFixture.tab;
import static com.briberia.apps.hmp.ProgramFixture.waitFor;
import static com.briberia.apps.hmp.ProgramFixture.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.List;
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
import com.briberia.apps.hmp.afd.AFDSelectionPanelSMPTE;

/**
 * The Video tab of the Library, used from the main window: Edit (description, Change AFD), Delete, Export to .mhv
 * and Sort, each reaching its result on the stand-in card's folder.
 */
public class VideoEssencesTest {

	private static CardFixture card;
	private static HMPUtility app;
	/**
	 * Its tableVideo is read directly to find and select rows by uid.
	 */
	private static MediaBrowserPanel library;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startProgram() throws Exception {
		card = new CardFixture();
		// Distinct names let the sort test tell "A video" (103) and "B video" (104) apart.
		card.video(102, 5, "Zeta video", 2048);
		card.video(103, 2, "A video", 2048);
		card.video(104, 4, "B video", 2048);
		app = ProgramFixture.start(card);
		library = app.getMediaBrowserPanel();
	}

	/**
	 * Clicks Library first, so each test starts from the Library view whatever the previous test
	 * left open.
	 */
	private static Container videoTab() throws Exception {
		click(button(app, "Library"));
		return tab(library, "Video");
	}

	@AfterClass
	public static void stopCard() throws Exception {
		card.card.stop();
	}

	@Test(timeout = 60000)
	public void editWritesDescriptionAndAfdToTheVat() throws Exception {
		Container videos = videoTab();
		selectAndClick(library.tableVideo, 101, videos, "Edit");
		final VideoPropertiesPanel dialog = ProgramFixture.window(VideoPropertiesPanel.class);
		edit(dialog, "Description:", "New name");
		assertEquals("New name", properties(new File(card.media, "video/101.vat")).getProperty("DESCRIPTION"));

		click(button(dialog, "Change AFD"));
		final Window afd = window("Select AFD");
		// A one-element array, because the anonymous Runnable can only capture a final local; it
		// carries the chosen AFD code out of the EDT.
		final int[] code = new int[1];
		onEdt(new Runnable() {
			public void run() {
				for (Component c : components(afd)) {
					// Takes the first image panel with a nonzero code and fires mouseClicked on
					// each of its listeners as a single click at (5,5). It then returns, so only
					// one panel is chosen.
					if (c instanceof AFDSelectionPanelSMPTE.ImagePanel && ((AFDSelectionPanelSMPTE.ImagePanel) c).afdcode != 0) {
						code[0] = ((AFDSelectionPanelSMPTE.ImagePanel) c).afdcode;
						for (MouseListener l : c.getMouseListeners()) {
							l.mouseClicked(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
						}
						return;
					}
				}
			}
		});
		click(button(afd, "OK"));
		// The AFD code is checked by polling the .vat, unlike the description, which is read
		// straight after the edit.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return String.valueOf(code[0]).equals(properties(new File(card.media, "video/101.vat")).getProperty("AFD_CODE"));
			}
		});
		click(button(dialog, "Close"));
	}

	@Test(timeout = 60000)
	public void deleteRemovesTheVideoFromTheCard() throws Exception {
		Container videos = videoTab();
		selectAndClick(library.tableVideo, 102, videos, "Delete");
		answer("Are you sure you want to delete the video essence", "Yes");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Waits until the table no longer lists 102 before the file checks below.
				return !rows(library.tableVideo).contains(102);
			}
		});
		assertFalse(new File(card.media, "video/102.vat").exists());
		assertFalse(new File(card.media, "video/102.mj2").exists());
		// 101's mj2 must survive, showing that Delete touches only the selected essence.
		assertTrue(new File(card.media, "video/101.mj2").exists());
	}

	@Test(timeout = 60000)
	public void exportWritesAnMhvArchive() throws Exception {
		final File dir = tmp.newFolder();
		Container videos = videoTab();
		selectAndClick(library.tableVideo, 101, videos, "Export");
		File archive = exportTo(dir);
		assertTrue(archive.getName(), archive.getName().endsWith(".mhv"));
		ZipFile zip = new ZipFile(archive);
		try {
			assertEquals(4096, zip.getEntry("video/101.mj2").getSize());
			assertTrue(zip.getEntry("video/101.vat") != null);
			assertTrue(zip.getEntry("video/101.jpg") != null);
			assertEquals(3, zip.size());
		}
		finally {
			zip.close();
		}
	}

	@Test(timeout = 60000)
	public void sortOrdersTheVideosByNameFormatAndOrder() throws Exception {
		final Container videos = videoTab();
		// The sort and order buttons are found by their current label, which follows the last menu
		// choice. So each click must use the label the previous step produced: "Sort: By UID"
		// becomes "Sort: By Name".
		click(button(videos, "Sort: By UID"));
		menu("By Name");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				List<Integer> uids = rows(library.tableVideo);
				return uids.indexOf(103) < uids.indexOf(104) && uids.indexOf(104) < uids.indexOf(101);
			}
		});
		click(button(videos, "Sort: By Name"));
		menu("By SDI Output Format");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return rows(library.tableVideo).indexOf(101) < rows(library.tableVideo).indexOf(104);
			}
		});
		click(button(videos, "Order: Ascending"));
		menu("Descending");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				List<Integer> uids = rows(library.tableVideo);
				// Descending by SDI output format, 104 comes before 101, reversing the ascending
				// check above, and 103 comes last.
				return uids.indexOf(104) < uids.indexOf(101) && uids.indexOf(101) < uids.indexOf(103);
			}
		});
		assertTrue(button(videos, "Sort: By SDI Output Format") != null);
		assertTrue(button(videos, "Order: Descending") != null);
	}
}
