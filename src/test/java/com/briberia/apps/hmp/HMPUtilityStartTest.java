/*
 * Runs the program's main on its own thread and polls the open windows until the card-address
 * prompt appears, then checks that the main window is showing and that its title carries 5.0.3.
 */
package com.briberia.apps.hmp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * The program's own start builds the main window, then asks for the card's address.
 */
public class HMPUtilityStartTest {

	@Test(timeout = 60000)
	public void startBuildsMainWindowAndAsksForTheCardAddress() throws Exception {
		Thread start = new Thread(new Runnable() {
			public void run() {
				HMPUtility.main(new String[0]);
			}
		}, "start");
		// As a daemon, the thread running main does not keep the JVM alive after the test ends.
		start.setDaemon(true);
		start.start();

		JOptionPane prompt = null;
		// Polls every 200 ms; only the test timeout ends this loop if the prompt never appears.
		while (prompt == null) {
			Thread.sleep(200);
			prompt = findPrompt("Enter the card IP address:");
		}
		HMPUtility app = HMPUtility.getInstance();
		assertNotNull(app);
		assertTrue(app.isShowing());
		assertTrue(app.getTitle().contains("5.0.3"));
	}

	/**
	 * Returns the option pane of a showing dialog whose content pane's first child is a
	 * JOptionPane with exactly this message, or null; OnlinePopupTest uses it too.
	 */
	static JOptionPane findPrompt(String message) {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				JDialog dialog = (JDialog) window;
				if (dialog.getContentPane().getComponentCount() > 0
						&& dialog.getContentPane().getComponent(0) instanceof JOptionPane) {
					JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
					if (message.equals(pane.getMessage())) {
						return pane;
					}
				}
			}
		}
		return null;
	}
}
