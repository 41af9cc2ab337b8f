/*
 * Checks that the panel's clip tree lists clip lists in case-insensitive name order and that the
 * "Sort by" button toggles between ID order and name order. A fixture service is started in
 * playback and wired both ways to a proxy: the proxy takes every batch of parameters the service
 * publishes, and its parameter requests go back to the service. The panel is built and queried on
 * the event thread through invokeAndWait. Clip lists and clips are then added, and the library is
 * loaded, before the tree is read.
 */
package com.briberia.densite.card.HMP.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briberia.densite.card.HMP.ServiceFixture;
import com.briberia.icontrol.service.MTServiceProxy;

/**
 * The panel's clip tree: clip lists with their clips, sorted by name (ignoring case) or by ID.
 */
public class ClipTreeSortTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServiceFixture host;
	private HMP1801_95 panel;

	@After
	public void stop() throws Exception {
		if (panel != null) {
			// The panel is null when the test failed before building it; it is torn down on the
			// event thread, before the host stops.
			SwingUtilities.invokeAndWait(() -> panel.removeConfigPanel());
		}
		host.stop();
	}

	@Test
	public void clipTreeIsSortedByNameOrById() throws Exception {
		System.setProperty("java.awt.headless", "true");
		host = new ServiceFixture(tmp.getRoot(), "hmp-slot3");
		MTServiceProxy proxy = new MTServiceProxy();
		// The service's published parameters go to the proxy, and the proxy's requests go back to
		// the service.
		host.service.addStateListener(proxy::update);
		proxy.setParameterSetter(host.service::setParameter);
		host.startInPlayback();
		host.service.allDataArrived();
		SwingUtilities.invokeAndWait(() -> {
			panel = new HMP1801_95();
			panel.setProxy(proxy);
		});
		// Discards the commands queued so far; the test does not inspect them.
		host.service.takePendingCommands();

		// The mixed-case names make each order distinct: ignoring case gives Alpha, beta, Zeta; ID
		// order gives beta, Zeta, Alpha; plain String order would give Alpha, Zeta, beta, because
		// 'Z' sorts before 'b'.
		host.addClipList(401, "beta", 301);
		host.addClipList(402, "Zeta", 302, 303);
		host.addClipList(403, "Alpha", 304);
		for (int uid = 301; uid <= 304; uid++) {
			host.addClip(uid, "clip " + uid, 30, 30, 1, 0);
		}
		host.loadLibrary();

		SwingUtilities.invokeAndWait(() -> {
			// An empty prefix matches any component that is not a button, so this returns the
			// first JTree found.
			JTree tree = find(panel, JTree.class, "");
			AbstractButton sort = find(panel, AbstractButton.class, "Sort by");
			assertEquals(List.of("[0403] Alpha", "[0401] beta", "[0402] Zeta"), children((TreeNode) tree.getModel().getRoot()));
			// Child 2 in name order is Zeta (402), and its clips are expected in ID order.
			assertEquals(List.of("[0302] clip 302", "[0303] clip 303"),
					children(((TreeNode) tree.getModel().getRoot()).getChildAt(2)));

			// The first click switches to ID order, and the second click returns to name order.
			sort.doClick();
			assertEquals(List.of("[0401] beta", "[0402] Zeta", "[0403] Alpha"), children((TreeNode) tree.getModel().getRoot()));
			sort.doClick();
			assertEquals(List.of("[0403] Alpha", "[0401] beta", "[0402] Zeta"), children((TreeNode) tree.getModel().getRoot()));
		});
	}

	/**
	 * Gives the text of each direct child, in the model's order.
	 */
	private static List<String> children(TreeNode node) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < node.getChildCount(); i++) {
			list.add(node.getChildAt(i).toString());
		}
		return list;
	}

	/** The first component of the given type in c whose text (for a button) starts with text. */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			// Only buttons are filtered by text; any other component of the requested type matches
			// at once.
			if (type.isInstance(child) && (!(child instanceof AbstractButton) || ((AbstractButton) child).getText().startsWith(text))) {
				return type.cast(child);
			}
			// The search is depth-first, so a match nested in an earlier child wins over a later
			// sibling.
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
