/*
 * Drives the Library's Clip Lists tab through the program's own windows and checks each result
 * directly in the card's media folder. Setup adds six video essences, ids 110 to 115 for formats 0
 * to 5, plus clip 302 with list 402 to delete and clip 303 with list 403 to edit. The program and
 * card are started once for the class, so tests that create lists compare against a snapshot taken
 * first rather than a fixed count. clipLists and clip read the folder, the latter following a
 * list's CLIPn entry to its clip file.
 */
package com.briberia.apps.hmp.panels;

import static com.briberia.apps.hmp.ProgramFixture.answer;
import static com.briberia.apps.hmp.ProgramFixture.button;
import static com.briberia.apps.hmp.ProgramFixture.click;
import static com.briberia.apps.hmp.ProgramFixture.edit;
import static com.briberia.apps.hmp.ProgramFixture.exportTo;
import static com.briberia.apps.hmp.ProgramFixture.find;
import static com.briberia.apps.hmp.ProgramFixture.menu;
import static com.briberia.apps.hmp.ProgramFixture.onEdt;
import static com.briberia.apps.hmp.ProgramFixture.properties;
import static com.briberia.apps.hmp.ProgramFixture.selectAndClick;
import static com.briberia.apps.hmp.ProgramFixture.tab;
import static com.briberia.apps.hmp.ProgramFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import javax.swing.JList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briberia.apps.hmp.CardFixture;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ProgramFixture;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoFormat;

/**
 * The Clip Lists tab of the Library, used from the main window: New (each format), Edit (ClipListPropertiesPanel),
 * Delete and Export to .mhc, each reaching its result on the stand-in card's folder.
 */
public class ClipListsTest {

	private static CardFixture card;
	private static HMPUtility app;
	private static MediaBrowserPanel library;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startProgram() throws Exception {
		card = new CardFixture();
		for (int format = 0; format < 6; format++) {
			// Essence id 110 + format pairs each id with its format; format 3, for instance, gets
			// essence 113.
			card.video(110 + format, format, "Format " + format, 1024);
		}
		card.text("302.clip", "NAME=Clip 302\nVIDEO_BODY=101\nBODY_LOOP=1\nAUDIO=\n");
		card.text("402.clist", "NAME=List to delete\nCLIP1=302\n");
		card.text("303.clip", "NAME=Clip 303\nVIDEO_BODY=101\nBODY_LOOP=1\nAUDIO=\n");
		card.text("403.clist", "NAME=List to edit\nCLIP1=303\n");
		app = ProgramFixture.start(card);
		library = app.getMediaBrowserPanel();
	}

	@AfterClass
	public static void stopCard() throws Exception {
		card.card.stop();
	}

	private static Container clipListTab() throws Exception {
		click(button(app, "Library"));
		return tab(library, "Clip Lists");
	}

	private static List<String> clipLists() {
		// The folder is listed afresh on each call, so the result reflects files written since the
		// last one.
		return Arrays.asList(card.media.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".clist");
			}
		}));
	}

	private static Properties clip(Properties clipList, int index) throws Exception {
		// CLIPn entries hold clip ids, so index 1 of a list with CLIP1=303 reads 303.clip.
		return properties(new File(card.media, clipList.getProperty("CLIP" + index) + ".clip"));
	}

	@Test(timeout = 120000)
	public void newMakesAClipListOfEachFormat() throws Exception {
		for (int format = 0; format < 6; format++) {
			// Copied before New, so the difference below isolates the one list this pass created
			// even though other tests share the folder.
			List<String> before = new ArrayList<String>(clipLists());
			click(button(clipListTab(), "New"));
			menu(VideoFormat.FORMAT_STRINGS[format]);
			final ClipListPropertiesPanel dialog = ProgramFixture.window(ClipListPropertiesPanel.class);
			edit(dialog, "Video essence Output#1", DataManager.getInstance().getVideoEssence(110 + format));
			click(button(dialog, "Close"));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !dialog.isShowing();
				}
			});

			List<String> created = new ArrayList<String>(clipLists());
			created.removeAll(before);
			assertEquals(1, created.size());
			Properties clip = clip(properties(new File(card.media, created.get(0))), 1);
			// For format 3 the new list's first clip must name VIDEO_BODY 113 and VIDEO_FORMAT 3.
			assertEquals(String.valueOf(110 + format), clip.getProperty("VIDEO_BODY"));
			assertEquals(String.valueOf(format), clip.getProperty("VIDEO_FORMAT"));
		}
	}

	@Test(timeout = 60000)
	public void closingTheInvalidClipsQuestionKeepsTheListAndItsEditor() throws Exception {
		List<String> before = new ArrayList<String>(clipLists());
		click(button(clipListTab(), "New"));
		menu(VideoFormat.FORMAT_STRINGS[0]);
		final ClipListPropertiesPanel dialog = ProgramFixture.window(ClipListPropertiesPanel.class);
		click(button(dialog, "Close"));
		// the clip has no fill essence: the user closes the question's window instead of answering
		final Window question = ProgramFixture.window("All the clips in the clip list are invalid");
		Thread.sleep(300);
		onEdt(new Runnable() {
			public void run() {
				// WINDOW_CLOSING is the event the title-bar close sends, dispatched on the Swing
				// thread as a real one would be.
				question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING));
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !question.isShowing();
			}
		});
		// The pause lets any reaction to the closed question happen before the checks that the
		// editor is still open and the new list still present.
		Thread.sleep(500);
		assertTrue(dialog.isShowing());
		List<String> created = new ArrayList<String>(clipLists());
		created.removeAll(before);
		assertEquals(1, created.size());

		click(button(dialog, "Close"));
		// Answering Yes this time ends the editor and removes the new list, so the folder count
		// returns to the snapshot.
		answer("All the clips in the clip list are invalid", "Yes");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing() && clipLists().size() == before.size();
			}
		});
	}

	@Test(timeout = 60000)
	public void editWritesTheListAndItsClipRows() throws Exception {
		selectAndClick(library.tableClipList, 403, clipListTab(), "Edit");
		final ClipListPropertiesPanel dialog = ProgramFixture.window(ClipListPropertiesPanel.class);
		edit(dialog, "ClipList Name:", "My list");
		edit(dialog, "Auto Play:", "Yes");
		edit(dialog, "End Behavior:", "Black");
		edit(dialog, "Loop Count:", 2);
		edit(dialog, "Clip name", "My clip");
		edit(dialog, "Play count", 3);
		edit(dialog, "Audio essence", DataManager.getInstance().getAudioEssence(201));
		Properties list = properties(new File(card.media, "403.clist"));
		assertEquals("My list", list.getProperty("NAME"));
		// The file values show the mapping: Auto Play Yes is written as 1, End Behavior Black as
		// 0, and Play count goes to the clip's BODY_LOOP.
		assertEquals("1", list.getProperty("AUTO_PLAY"));
		assertEquals("0", list.getProperty("END_CLIP_BEHAVIOR"));
		assertEquals("2", list.getProperty("LOOP_COUNT"));
		Properties clip = properties(new File(card.media, "303.clip"));
		assertEquals("My clip", clip.getProperty("NAME"));
		assertEquals("3", clip.getProperty("BODY_LOOP"));
		assertEquals("201", clip.getProperty("AUDIO"));

		click(button(dialog, "Add"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return properties(new File(card.media, "403.clist")).getProperty("CLIP2") != null;
			}
		});
		// The added clip's id is not known beforehand, so it is read from the list file.
		final String added = properties(new File(card.media, "403.clist")).getProperty("CLIP2");
		edit(dialog, "Video essence Output#1", DataManager.getInstance().getVideoEssence(101));
		assertEquals("101", properties(new File(card.media, added + ".clip")).getProperty("VIDEO_BODY"));
		// Up moves the added clip into CLIP1 and Down returns it to CLIP2, each move awaited in
		// the list file.
		click(button(dialog, "Up"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return added.equals(properties(new File(card.media, "403.clist")).getProperty("CLIP1"));
			}
		});
		click(button(dialog, "Down"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return added.equals(properties(new File(card.media, "403.clist")).getProperty("CLIP2"));
			}
		});
		onEdt(new Runnable() {
			public void run() {
				// After Down, row 0 is clip 303 again, so Del removes it: the added clip becomes
				// CLIP1, CLIP2 disappears and 303.clip is deleted.
				find(dialog, JList.class).setSelectedIndex(0);
			}
		});
		click(button(dialog, "Del"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return added.equals(properties(new File(card.media, "403.clist")).getProperty("CLIP1"));
			}
		});
		assertNull(properties(new File(card.media, "403.clist")).getProperty("CLIP2"));
		assertFalse(new File(card.media, "303.clip").exists());

		// Changing the id renames the list's file from 403.clist to 77.clist.
		edit(dialog, "Clip List ID:", "77");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new File(card.media, "77.clist").exists();
			}
		});
		assertFalse(new File(card.media, "403.clist").exists());
		click(button(dialog, "Close"));
	}

	@Test(timeout = 60000)
	public void deleteRemovesTheListAndItsClip() throws Exception {
		selectAndClick(library.tableClipList, 402, clipListTab(), "Delete");
		answer("Are you sure you want to delete the following Clip Lists", "Yes");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !new File(card.media, "402.clist").exists() && !new File(card.media, "302.clip").exists();
			}
		});
		// Deleting list 402 removes its clip 302 but neither the video essence 101 it used nor the
		// other list 401.
		assertTrue(new File(card.media, "video/101.mj2").exists());
		assertTrue(new File(card.media, "401.clist").exists());
	}

	@Test(timeout = 60000)
	public void exportWritesAnMhcArchive() throws Exception {
		final File dir = tmp.newFolder();
		selectAndClick(library.tableClipList, 401, clipListTab(), "Export");
		File archive = exportTo(dir);
		assertTrue(archive.getName(), archive.getName().endsWith(".mhc"));
		ZipFile zip = new ZipFile(archive);
		try {
			// Unlike the flat names of a backup archive, essences sit under video/ and audio/
			// here; seven entries means the list, its one clip and five essence files, nothing
			// more.
			for (String entry : new String[] { "401.clist", "301.clip", "video/101.mj2", "video/101.vat", "video/101.jpg",
					"audio/201.wav", "audio/201.aat" }) {
				assertTrue(entry, zip.getEntry(entry) != null);
			}
			assertEquals(7, zip.size());
		}
		finally {
			zip.close();
		}
	}
}
