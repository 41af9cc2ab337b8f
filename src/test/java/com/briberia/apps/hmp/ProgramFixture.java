package com.briberia.apps.hmp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import com.briberia.apps.hmp.panels.PleaseWaitPanel;
import com.briberia.apps.hmp.work.ui.panel.WorkQueuePanel;

/**
 * The program started as a user starts it (HMPUtility.main, the address prompt answered with 127.0.0.1) against
 * the stand-in card of a CardFixture, and the few moves a user makes in its windows: clicking a button, answering a
 * dialog, picking files, editing a JEditableLabel.
 */
public class ProgramFixture {

	/**
	 * Bound on every waitFor, in milliseconds.
	 */
	private static final long TIMEOUT = 30000;

	/**
	 * Starts the card and the program; returns once the first refresh is done (its "please wait" panel gone and
	 * Refresh All enabled).
	 */
	public static HMPUtility start(CardFixture fixture) throws Exception {
		fixture.card.start();
		Thread start = new Thread(new Runnable() {
			public void run() {
				HMPUtility.main(new String[0]);
			}
		}, "start");
		// Daemon, so a main still blocked in a dialog does not keep the JVM alive.
		start.setDaemon(true);
		start.start();
		final Window prompt = window("Enter the card IP address:");
		// JOptionPane resets its value when its dialog is shown, so an answer given at once could
		// be lost.
		Thread.sleep(300);
		onEdt(new Runnable() {
			public void run() {
				find(prompt, JTextField.class).setText("127.0.0.1");
				button(prompt, "OK").doClick();
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				HMPUtility app = HMPUtility.getInstance();
				// The first refresh is done once the main window exists, Refresh All is enabled
				// and no please-wait panel is left.
				return app != null && button(app, "Refresh All").isEnabled() && find(app, PleaseWaitPanel.class) == null;
			}
		});
		return HMPUtility.getInstance();
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				// The failure lists each showing window by its title or class, plus any message,
				// to show what held the wait up.
				StringBuilder shown = new StringBuilder("timed out waiting; windows showing:");
				for (Window w : Window.getWindows()) {
					if (w.isShowing()) {
						JOptionPane pane = find(w, JOptionPane.class);
						shown.append(" [").append(w instanceof Dialog ? ((Dialog) w).getTitle() : w.getClass().getSimpleName())
								.append(pane != null ? ": " + pane.getMessage() : "").append(']');
					}
				}
				throw new AssertionError(shown.toString());
			}
			// The condition is polled every 100 ms on this thread, not on the event dispatch
			// thread.
			Thread.sleep(100);
		}
	}

	public static void onEdt(Runnable r) throws Exception {
		// EventQueue.invokeAndWait throws when called on the dispatch thread itself. Callers that
		// may already be on it go through components instead.
		EventQueue.invokeAndWait(r);
	}

	/** Clicks without waiting: the click may open a modal dialog. */
	public static void click(final AbstractButton b) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** root and every component below it, depth first, as the event dispatch thread sees them. */
	public static List<Component> components(final Container root) {
		final List<Component> all = new ArrayList<Component>();
		// On the dispatch thread the tree is walked at once, since onEdt cannot be used there.
		if (EventQueue.isDispatchThread()) {
			collect(root, all);
		}
		else {
			try {
				onEdt(new Runnable() {
					public void run() {
						collect(root, all);
					}
				});
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return all;
	}

	private static void collect(Container root, List<Component> all) {
		all.add(root);
		for (Component c : root.getComponents()) {
			if (c instanceof Container) {
				collect((Container) c, all);
			}
			else {
				all.add(c);
			}
		}
	}

	public static <T extends Component> T find(Container root, Class<T> type) {
		// Unlike OnlinePopupTest.find, hidden components count too. The first in depth-first order
		// wins, root included.
		for (Component c : components(root)) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
		}
		return null;
	}

	public static AbstractButton button(Container root, String text) {
		for (Component c : components(root)) {
			// The text must match exactly. Returns null when no button matches.
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
		}
		return null;
	}

	/** Selects the tab (title without its padding) of the first JTabbedPane below root; returns what it shows. */
	public static Container tab(Container root, final String title) throws Exception {
		final JTabbedPane tabs = find(root, JTabbedPane.class);
		// An array lets the runnable hand the index back. With no match the index stays 0 and the
		// first tab is selected. With several matches the last one wins.
		final int[] index = new int[1];
		onEdt(new Runnable() {
			public void run() {
				for (int i = 0; i < tabs.getTabCount(); i++) {
					if (title.equals(tabs.getTitleAt(i).trim())) {
						index[0] = i;
					}
				}
				tabs.setSelectedIndex(index[0]);
			}
		});
		return (Container) tabs.getComponentAt(index[0]);
	}

	/** Selects the row of the library table that shows the object of the given UID. */
	public static void select(final JTable table, final int uid) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				// Every matching row is selected in turn, so with duplicate UIDs the last one
				// stays selected.
				for (int i = 0; i < table.getRowCount(); i++) {
					if (((Integer) table.getValueAt(i, -1)) == uid) {
						table.setRowSelectionInterval(i, i);
					}
				}
			}
		});
	}

	/**
	 * Selects the row of the given UID and clicks the button once the selection has enabled it (a table update
	 * may clear a fresh selection, as a user would notice).
	 */
	public static void selectAndClick(final JTable table, final int uid, Container root, String text) throws Exception {
		final AbstractButton b = button(root, text);
		final boolean[] clicked = new boolean[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				select(table, uid);
				// invokeLater, not onEdt, because the click may open a modal dialog. A check still
				// pending after the 200 ms is seen on a later try, and the clicked flag keeps a
				// late runnable from clicking twice.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						int row = table.getSelectedRow();
						if (!clicked[0] && row >= 0 && ((Integer) table.getValueAt(row, -1)) == uid && b.isEnabled()) {
							clicked[0] = true;
							b.doClick();
						}
					}
				});
				Thread.sleep(200);
				return clicked[0];
			}
		});
	}

	/** The UIDs shown by a library table, top to bottom. */
	public static List<Integer> rows(final JTable table) throws Exception {
		final List<Integer> uids = new ArrayList<Integer>();
		onEdt(new Runnable() {
			public void run() {
				for (int i = 0; i < table.getRowCount(); i++) {
					uids.add((Integer) table.getValueAt(i, -1));
				}
			}
		});
		return uids;
	}

	/** Clicks the item of the showing popup menu. */
	public static void menu(final String text) throws Exception {
		final JMenuItem[] item = new JMenuItem[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					for (Component c : components(w)) {
						// Only showing items count, so the items of a closed popup are skipped.
						if (c instanceof JMenuItem && c.isShowing() && text.equals(((JMenuItem) c).getText())) {
							item[0] = (JMenuItem) c;
							return true;
						}
					}
				}
				return false;
			}
		});
		// click, not onEdt, because the item may open a modal dialog.
		click(item[0]);
	}

	/** Waits for a showing dialog whose title, or JOptionPane message, is the given text. */
	public static Window window(final String text) throws Exception {
		final Window[] found = new Window[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w instanceof Dialog) {
						JOptionPane pane = find(w, JOptionPane.class);
						// A title must match exactly, while a message need only start with text.
						// String.valueOf keeps a null message from throwing.
						if (text.equals(((Dialog) w).getTitle())
								|| (pane != null && String.valueOf(pane.getMessage()).startsWith(text))) {
							found[0] = w;
							return true;
						}
					}
				}
				return false;
			}
		});
		return found[0];
	}

	public static <T extends Window> T window(final Class<T> type) throws Exception {
		final Window[] found = new Window[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && type.isInstance(w)) {
						found[0] = w;
						return true;
					}
				}
				return false;
			}
		});
		return type.cast(found[0]);
	}

	/**
	 * Answers the showing dialog holding text with the button, after the dialog has settled as it has for a user
	 * (JOptionPane resets its value when its dialog is shown).
	 */
	public static void answer(String text, String buttonText) throws Exception {
		final AbstractButton b = button(window(text), buttonText);
		Thread.sleep(300);
		onEdt(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** Picks the files in the file chooser the program shows and approves them. */
	public static void choose(final File... files) throws Exception {
		final JFileChooser[] chooser = new JFileChooser[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w instanceof Dialog && find(w, JFileChooser.class) != null) {
						chooser[0] = find(w, JFileChooser.class);
						return true;
					}
				}
				return false;
			}
		});
		onEdt(new Runnable() {
			public void run() {
				// At least one file is needed, and files[0] picks the folder, so all files should
				// share a parent. A single-selection chooser gets only files[0].
				chooser[0].setCurrentDirectory(files[0].getParentFile());
				if (chooser[0].isMultiSelectionEnabled()) {
					chooser[0].setSelectedFiles(files);
				}
				else {
					chooser[0].setSelectedFile(files[0]);
				}
				chooser[0].approveSelection();
			}
		});
	}

	/**
	 * Answers the Export dialog with a folder, runs the transfer queue until the archive stands there, and
	 * returns it.
	 */
	public static File exportTo(final File dir) throws Exception {
		choose(dir);
		final WorkQueuePanel transfers = WorkQueuePanel.lookupWorkQueuePanel("publish");
		click(button(transfers, "Start Tasks"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// dir must exist and be empty beforehand, because the wait ends when the queue
				// holds one finished item and the folder holds exactly one file.
				return transfers.getWorkQueue().getSize() == 1 && transfers.getWorkQueue().getWork(0).isDone()
						&& dir.listFiles().length == 1;
			}
		});
		click(button(transfers, "Stop Tasks"));
		return dir.listFiles()[0];
	}

	/** Edits the JEditableLabel of the given key as its edit and save icons do. */
	public static void edit(final Container root, final String key, final Object value) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				JEditableLabel label = label(root, key);
				label.enterEditMode();
				label.setEditorValue(value);
				label.leaveEditMode(true);
			}
		});
	}

	private static JEditableLabel label(Container root, String key) {
		// Returns the first label with this key, or null when there is none.
		for (Component c : components(root)) {
			if (c instanceof JEditableLabel && key.equals(((JEditableLabel) c).getKey())) {
				return (JEditableLabel) c;
			}
		}
		return null;
	}

	/** The attributes (.vat, .aat, .clip, .clist) of a card file. */
	public static Properties properties(File file) throws Exception {
		// The stream is closed even when load fails.
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			p.load(in);
		}
		finally {
			in.close();
		}
		return p;
	}
}
