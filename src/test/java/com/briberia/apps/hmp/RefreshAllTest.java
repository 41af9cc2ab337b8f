/*
 * Clicks Refresh All in a program already started by ProgramFixture and follows the refresh it
 * triggers. A listener on the card's property changes samples the Import action on the event
 * dispatch thread when "initialization" fires. The corrupted-files dialog is then answered with
 * one entry unticked, and the files left on the card are checked. Once Import is enabled again,
 * the reloaded DataManager and the disk-usage legend are checked.
 */
package com.briberia.apps.hmp;

import static com.briberia.apps.hmp.ProgramFixture.button;
import static com.briberia.apps.hmp.ProgramFixture.click;
import static com.briberia.apps.hmp.ProgramFixture.find;
import static com.briberia.apps.hmp.ProgramFixture.onEdt;
import static com.briberia.apps.hmp.ProgramFixture.waitFor;
import static com.briberia.apps.hmp.ProgramFixture.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JLabel;

import org.junit.Test;

import com.briberia.apps.hmp.data.DataManager;

/**
 * Refresh All from the main window: the library is reloaded, the disk-usage panel shows the card's figures, and the
 * corrupted files found are offered in the "Delete corrupted files" dialog, which deletes the ticked ones. The
 * commands taken away during the refresh come back once it has ended.
 */
public class RefreshAllTest {

	@Test(timeout = 120000)
	public void refreshShowsDiskUsageAndDeletesTickedCorruptedFiles() throws Exception {
		final CardFixture card = new CardFixture();
		final HMPUtility app = ProgramFixture.start(card);
		// The damage is made only after start has waited out the first refresh, so only the
		// clicked refresh can find it.
		card.corruptedItems();
		// An array so the listener can write to it; it stays null if no "initialization" event
		// arrives.
		final Boolean[] importEnabledWhenRefreshEnds = new Boolean[1];
		app.getCard().pcs.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("initialization".equals(evt.getPropertyName())) {
					try {
						onEdt(new Runnable() {
							public void run() {
								importEnabledWhenRefreshEnds[0] = app.importVideoMediaAction.isEnabled();
							}
						});
					}
					catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			}
		});

		click(button(app, "Refresh All"));
		// Waits up to 30 s for a showing dialog whose title or option-pane message matches.
		final Window dialog = window("Corrupted items detected");
		final CheckBoxList list = find(dialog, CheckBoxList.class);
		final List<String> offered = new ArrayList<String>();
		onEdt(new Runnable() {
			public void run() {
				// The labels are read and the tick removed on the event dispatch thread, where the
				// list's model is kept.
				for (int i = 0; i < list.getModel().getSize(); i++) {
					offered.add(list.getElementLabel(i));
				}
				list.setElementSelected(offered.indexOf("audio/666.wav"), false);
			}
		});
		// Four offered: the three deleted below plus the unticked audio file; on failure the
		// message shows the whole list.
		assertEquals(offered.toString(), 4, offered.size());
		assertTrue(offered.contains("video/555.vat"));
		assertTrue(offered.contains("302.clip"));
		assertTrue(offered.contains("402.clist"));

		// click returns at once, so the dialog's closing is polled for before the card's files are
		// checked.
		click(button(dialog, "Delete Selected"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing();
			}
		});
		assertFalse(new File(card.media, "video/555.vat").exists());
		assertFalse(new File(card.media, "302.clip").exists());
		assertFalse(new File(card.media, "402.clist").exists());
		// The unticked file stays, and 401.clist, never offered, is left untouched.
		assertTrue(new File(card.media, "audio/666.wav").exists());
		assertTrue(new File(card.media, "401.clist").exists());
		// The value sampled when the refresh announced its end must be false; Import comes back
		// only afterwards.
		assertFalse("Import was given back before the refresh ended", importEnabledWhenRefreshEnds[0]);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.importVideoMediaAction.isEnabled();
			}
		});
		DataManager dataMgr = DataManager.getInstance();
		assertEquals("Test list", dataMgr.getClipList(401).getName());
		assertEquals(201, dataMgr.getClip(301).getAudioBodyUID());
		// The reloaded data: the list name, the clip's audio body and a 160-pixel-wide thumbnail.
		assertEquals(160, dataMgr.getVideoEssence(101).getThumbnail().getImage().getWidth());

		final DiskUsageComponent diskUsage = find(app.getCardSummaryPanel(), DiskUsageComponent.class);
		final List<String> legend = new ArrayList<String>();
		// The legend fills in after the refresh, so its labels are re-read until there are five
		// and the clip-list line shows one list.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				onEdt(new Runnable() {
					public void run() {
						legend.clear();
						for (Component c : ProgramFixture.components(diskUsage)) {
							if (c instanceof JLabel) {
								legend.add(((JLabel) c).getText());
							}
						}
					}
				});
				return legend.size() == 5 && legend.get(1).startsWith("1 Clip lists: ");
			}
		});
		// Order of the labels: capacity, clip lists, video, audio, free space.
		assertTrue(legend.toString(), legend.get(0).startsWith("<html><Center>Capacity<br>"));
		assertTrue(legend.toString(), legend.get(2).startsWith("1 Video essences: 5."));
		assertTrue(legend.toString(), legend.get(3).startsWith("1 Audio essences: 1."));
		assertTrue(legend.toString(), legend.get(4).startsWith("Free space ("));
	}
}
