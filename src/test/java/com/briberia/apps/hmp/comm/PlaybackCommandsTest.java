/*
 * Drives the card's playback commands against a card fixture and the whole program, started once
 * for the class, and checks the status the card reports after each step. The fixture, the running
 * application and the Card from the ConnectionManager singleton are static and shared by all three
 * tests, so the card's state carries from one test to the next. Each AndWait command is checked at
 * once through getPlaybackStatus, while the extended status is polled until it catches up. The 60
 * second JUnit timeouts end any poll that never succeeds.
 */
package com.briberia.apps.hmp.comm;

import static com.briberia.apps.hmp.ProgramFixture.button;
import static com.briberia.apps.hmp.ProgramFixture.click;
import static com.briberia.apps.hmp.ProgramFixture.find;
import static com.briberia.apps.hmp.ProgramFixture.onEdt;
import static com.briberia.apps.hmp.ProgramFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.briberia.apps.hmp.CardFixture;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ProgramFixture;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.PlaybackStatus;
import com.briberia.apps.hmp.panels.ClipListLibPanel;
import com.briberia.apps.hmp.panels.PlaybackPanel;

/**
 * The Playback tab's commands (Cue, Play, Pause, Stop, Cue &amp; Play, Enable Playback Mode) sent through the Card
 * of the started program as PlaybackPanel and HMPUtility send them, its keys, and the status the stand-in card
 * reports back.
 */
public class PlaybackCommandsTest {

	private static CardFixture fixture;
	private static HMPUtility app;
	private static Card card;

	@BeforeClass
	public static void startProgram() throws Exception {
		fixture = new CardFixture();
		app = ProgramFixture.start(fixture);
		// Fetched after ProgramFixture.start so that it is the Card of the started program's
		// connection.
		card = ConnectionManager.getInstance().getCard();
	}

	@AfterClass
	public static void stopCard() throws Exception {
		// Only the fixture's card is stopped here; nothing in this class disconnects or closes the
		// program.
		fixture.card.stop();
	}

	@Test(timeout = 60000)
	public void cuePlayPauseStopShowTheCardsStatus() throws Exception {
		card.commandCueAndWait(0, 401);
		assertEquals(DensiteManager.CLIP_CUED, card.getPlaybackStatus());
		// the status is queued before the extended status of the same frame
		while (card.getPlaybackStatusExtended().getCurrClipListUid() != 401) {
			Thread.sleep(100);
		}
		PlaybackStatus cued = card.getPlaybackStatusExtended();
		// After a cue, clip list 401 is both the current and the next clip list, with clip 301
		// current and a loop count of 0.
		assertEquals(401, cued.getNextClipListUid());
		assertEquals(301, cued.getCurrClipUid());
		assertEquals(0, cued.getClipLoop());

		card.commandPlayAndWait(0);
		assertEquals(DensiteManager.CLIP_PLAYING, card.getPlaybackStatus());
		// Plays for 1.2 seconds so that the paused position reaches at least one whole second,
		// which the assertion after the pause checks.
		Thread.sleep(1200);
		card.commandPauseAndWait(0);
		assertEquals(DensiteManager.CLIP_PAUSED, card.getPlaybackStatus());
		// The pause command returns once the plain status says paused, but the extended report may
		// still show the playing frame, so it is polled before its position is read.
		while (card.getPlaybackStatusExtended().getPlaybackStatus() != DensiteManager.CLIP_PAUSED) {
			Thread.sleep(50);
		}
		assertTrue(card.getPlaybackStatusExtended().getTotalInSecs() >= 1);

		card.commandStopAndWait(0);
		assertEquals(DensiteManager.CLIP_STOPPED, card.getPlaybackStatus());
		// A stopped card reports -1 as its current clip list uid in the extended status.
		while (card.getPlaybackStatusExtended().getCurrClipListUid() != -1) {
			Thread.sleep(100);
		}

		// commandCueplay does not wait, so the loop needs both the playing status and clip list
		// 401 before the test ends.
		card.commandCueplay(0, 401);
		while (card.getPlaybackStatus() != DensiteManager.CLIP_PLAYING
				|| card.getPlaybackStatusExtended().getCurrClipListUid() != 401) {
			Thread.sleep(100);
		}
	}

	@Test(timeout = 60000)
	public void enablePlaybackModeSwitchesTheCardBack() throws Exception {
		// Mode 1 is the mode RecordCommandsTest enters before recording; each switch shows up only
		// in a later status, hence the polling in both directions.
		card.commandSetCardMode(1);
		while (card.getCardMode() != 1) {
			Thread.sleep(100);
		}
		card.commandSetCardMode(0);
		while (card.getCardMode() != 0) {
			Thread.sleep(100);
		}
	}

	@Test(timeout = 60000)
	public void enterOnASelectedClipListCuesAndPlaysIt() throws Exception {
		// Stopping first means the later wait can only be satisfied by the cue-and-play that the
		// Enter key triggers.
		card.commandStopAndWait(0);
		click(button(app, "Playback"));
		// Clicking the Playback button shows the tab asynchronously, so the panel is looked up
		// again until it is showing.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				PlaybackPanel panel = find(app, PlaybackPanel.class);
				return panel != null && panel.isShowing();
			}
		});
		final JTree tree = find(find(app, PlaybackPanel.class), ClipListLibPanel.class).tree;
		// Selection and focus are changed on the event dispatch thread, as Swing requires; if no
		// row holds clip list 401, nothing is selected and the final wait runs into the timeout.
		onEdt(new Runnable() {
			public void run() {
				for (int row = 0; row < tree.getRowCount(); row++) {
					Object node = ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject();
					if (node instanceof ClipList && ((ClipList) node).getUID() == 401) {
						tree.setSelectionRow(row);
					}
				}
				tree.requestFocus();
			}
		});
		// Robot key events go to whichever component owns focus, so Enter is pressed only after
		// the tree has it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tree.isFocusOwner();
			}
		});
		Robot keyboard = new Robot();
		keyboard.keyPress(KeyEvent.VK_ENTER);
		keyboard.keyRelease(KeyEvent.VK_ENTER);

		while (card.getPlaybackStatus() != DensiteManager.CLIP_PLAYING
				|| card.getPlaybackStatusExtended().getCurrClipListUid() != 401) {
			Thread.sleep(100);
		}
		// Leaves the card stopped for whichever test runs next.
		card.commandStopAndWait(0);
	}
}
