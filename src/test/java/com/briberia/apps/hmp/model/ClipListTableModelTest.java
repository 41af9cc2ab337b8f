package com.briberia.apps.hmp.model;

import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.Test;

import com.briberia.apps.hmp.data.ClipList;

/**
 * A clip list committed off the Swing thread (TRIM, CUT and Play Edit commit from their own threads while
 * ClipList.commit holds the list's lock) reaches the library table on the Swing thread, so painting the table,
 * which needs that lock, cannot deadlock with the commit.
 */
public class ClipListTableModelTest {

	@Test(timeout = 10000)
	public void aCommittedClipListIsAnnouncedOnTheSwingThread() throws Exception {
		ClipList clipList = new ClipList();
		clipList.setUID(401);
		Vector<ClipList> rows = new Vector<ClipList>();
		rows.add(clipList);
		ClipListTableModel model = new ClipListTableModel();
		model.updateDataVector(rows);
		final BlockingQueue<Boolean> onSwingThread = new LinkedBlockingQueue<Boolean>();
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				onSwingThread.add(SwingUtilities.isEventDispatchThread());
			}
		});

		// Called on the test thread, as a commit from TRIM or CUT would call it; the event must
		// still reach listeners on the Swing thread.
		model.clipListModified(401);
		// take() blocks until the event arrives; if it never does, the 10 s timeout fails the
		// test.
		assertTrue(onSwingThread.take());
	}
}
