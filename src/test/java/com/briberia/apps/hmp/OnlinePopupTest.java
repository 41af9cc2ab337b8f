package com.briberia.apps.hmp;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.model.HMPConnection;
import com.briberia.apps.hmp.ui.panel.ConnectionManagerPanel;

/**
 * The Online button's popup of the main window, as a user meets it: saved connections added, edited, removed in
 * "Manage Connections..." and connected to, and "About".
 */
public class OnlinePopupTest {

	private static CardFixture fixture;
	private static HMPUtility app;

	@BeforeClass
	public static void startCardAndProgram() throws Exception {
		// Set before the program starts, so anything it reads from user.home starts from an empty
		// directory.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		fixture = new CardFixture();
		fixture.card.start();
		Thread start = new Thread(new Runnable() {
			public void run() {
				HMPUtility.main(new String[0]);
			}
		}, "start");
		start.setDaemon(true);
		start.start();
		JOptionPane prompt = null;
		while ((prompt = HMPUtilityStartTest.findPrompt("Enter the card IP address:")) == null) {
			Thread.sleep(200);
		}
		// A final copy, so the anonymous Runnable can read it.
		final JOptionPane answer = prompt;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Fills the field and clicks OK in one event-thread task, so the answer is in
				// place before OK is handled.
				find(answer, JTextField.class, null).setText("127.0.0.1");
				find(answer, AbstractButton.class, "OK").doClick();
			}
		});
		app = HMPUtility.getInstance();
		waitConnected("127.0.0.1");
	}

	@Test(timeout = 120000)
	public void savedConnectionIsAddedEditedRemovedAndConnectedTo() throws Exception {
		ConnectionManagerPanel manager = manageConnections();
		save(manager, "127.0.0.1");
		save(manager, "10.0.0.9");
		save(manager, "10.0.0.7");
		press(manager, "Close");
		manager = manageConnections();
		JList list = find(manager, JList.class, null);
		select(list, 1);
		press(manager, "Load");
		save(manager, "10.0.0.8");
		select(list, 2);
		press(manager, "Delete");
		press(manager, "Close");

		HMPConnection[] saved = app.loadConnections();
		assertEquals(2, saved.length);
		assertEquals("127.0.0.1", saved[0].getAddress());
		assertEquals("10.0.0.8", saved[1].getAddress());
		assertEquals("10.0.0.8", saved[1].getName());

		// Goes offline first, then reconnects by choosing a saved entry by its popup label.
		choose("Go Offline");
		choose("Connect to: 10.0.0.8");
		// Waits only for isOnline, not for the control link, before checking the address.
		while (!HMPUtility.isOnline()) {
			Thread.sleep(100);
		}
		assertEquals("10.0.0.8", ConnectionManager.getInstance().getCurrentIP());
		choose("Go Offline");
		choose("Connect to: 127.0.0.1");
		waitConnected("127.0.0.1");
	}

	@Test(timeout = 60000)
	public void aboutShowsTheAboutBox() throws Exception {
		choose("About");
		AboutDialog about = null;
		while ((about = find(null, AboutDialog.class, null)) == null) {
			Thread.sleep(100);
		}
		assertEquals("About HMP-18x1 ingest and configuration utility", about.getTitle());
		// A final copy, so the dialog can be hidden on the event thread.
		final AboutDialog shown = about;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				shown.setVisible(false);
			}
		});
	}

	/**
	 * choose returns before the click runs, so the panel is polled for until it shows.
	 */
	private static ConnectionManagerPanel manageConnections() throws Exception {
		choose("Manage Connections...");
		ConnectionManagerPanel manager = null;
		while ((manager = find(null, ConnectionManagerPanel.class, null)) == null) {
			Thread.sleep(100);
		}
		return manager;
	}

	/**
	 * Both checks are needed: a link that is up may still be to the previous address.
	 */
	private static void waitConnected(String address) throws Exception {
		while (!ConnectionManager.getInstance().isDensiteConnected() || !address.equals(ConnectionManager.getInstance().getCurrentIP())) {
			Thread.sleep(100);
		}
	}

	/**
	 * Opens the Online button's popup and chooses an item (later, as the item may open a modal dialog).
	 */
	private static void choose(String item) throws Exception {
		// The button's text is Online or Offline depending on the state, so whichever is showing
		// is pressed.
		press(app, find(app, AbstractButton.class, "Online") != null ? "Online" : "Offline");
		JMenuItem menuItem = null;
		while ((menuItem = find(null, JMenuItem.class, item)) == null) {
			Thread.sleep(100);
		}
		final JMenuItem chosen = menuItem;
		// Clicking later means a modal dialog opened by the item blocks the event thread, not this
		// test thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// as a mouse click on the item does: close the popup, then act
				MenuSelectionManager.defaultManager().clearSelectedPath();
				chosen.getParent().setVisible(false);
				chosen.doClick();
			}
		});
	}

	private static void save(ConnectionManagerPanel manager, final String address) throws Exception {
		// The panel's first showing text field is taken as the address field.
		final JTextField field = find(manager, JTextField.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				field.setText(address);
			}
		});
		press(manager, "Save");
	}

	private static void select(final JList list, final int index) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				list.setSelectedIndex(index);
			}
		});
	}

	/**
	 * There is no waiting here: if the button is not showing, find returns null and the click
	 * fails inside invokeAndWait.
	 */
	private static void press(Component root, String text) throws Exception {
		final AbstractButton button = find(root, AbstractButton.class, text);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/**
	 * The first showing component of a type (with that text, for buttons and menu items) under root, or in any
	 * window when root is null.
	 */
	static <T> T find(Component root, Class<T> type, String text) {
		// With no root, every window is searched, in the order Window.getWindows returns them.
		List<Component> roots = new ArrayList<Component>();
		if (root != null) {
			roots.add(root);
		}
		else {
			for (Window w : Window.getWindows()) {
				roots.add(w);
			}
		}
		for (Component r : roots) {
			T found = search(r, type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T> T search(Component c, Class<T> type, String text) {
		// A non-null text is compared through an AbstractButton cast, so text suits only buttons
		// and menu items; a component is tested before its children, depth first.
		if (c.isShowing() && type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = search(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
