/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A card panel with a menu of tabs: the toggles pnlTabs on the left, the panel given to addInsideRightPanel at
 * the top, and the content of the selected tab (tabsPanel) below it.
 */
package com.briberia.icontrol.panel;

import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public abstract class MultiMenuCollapsablePanel extends MTGenericPanel implements ItemListener {
	private static final long serialVersionUID = 1L;

	/** The menu button of a tab. */
	public static class Toggle extends JToggleButton {
		private static final long serialVersionUID = 1L;

		public Toggle() {
			setFont(MTBeanConstants.fnt12);
			setHorizontalAlignment(SwingConstants.LEFT);
		}
	}

	/** the menu buttons, by tab index */
	protected Toggle[] pnlTabs = new Toggle[0];
	/** the content of the tabs (one card per tab) */
	protected JPanel tabsPanel;

	private JPanel menuPanel;
	private JPanel rightPanel;
	private final Map<Integer, JPanel> tabs = new TreeMap<Integer, JPanel>();
	private ButtonGroup group = new ButtonGroup();

	/**
	 * Lays out the menu, the right panel (a rightRows x rightCols grid) and the tabs firstTab..lastTab. rows, cols,
	 * weights and collapsed describe the host's proportions and collapsed menus: the stand-in does not use them.
	 */
	protected void initCollapseableLayout(int rows, int cols, int rightCols, int rightRows, int firstTab, int lastTab,
			double[] weights, boolean[] collapsed) {
		removeAll();
		setLayout(new BorderLayout(4, 4));
		menuPanel = new JPanel(new GridLayout(0, 1, 0, 2));
		JPanel west = new JPanel(new BorderLayout());
		west.add(menuPanel, BorderLayout.NORTH);
		rightPanel = new JPanel(new MTGridLayout(rightRows, rightCols));
		tabsPanel = new JPanel(new CardLayout());
		JPanel center = new JPanel(new BorderLayout());
		center.add(rightPanel, BorderLayout.NORTH);
		center.add(tabsPanel, BorderLayout.CENTER);
		add(west, BorderLayout.WEST);
		add(center, BorderLayout.CENTER);

		group = new ButtonGroup();
		pnlTabs = new Toggle[lastTab + 1];
		for (int i = firstTab; i <= lastTab; i++) {
			pnlTabs[i] = new Toggle();
			pnlTabs[i].addItemListener(this);
			group.add(pnlTabs[i]);
		}
	}

	/** The content panel (a rows x cols grid) of tab index, titled title; replaces the tab's former content. */
	protected JPanel insertTab(int index, String title, int rows, int cols) {
		JPanel p = new JPanel(new MTGridLayout(rows, cols));
		JPanel old = tabs.put(Integer.valueOf(index), p);
		if (old != null) {
			tabsPanel.remove(old);
		}
		tabsPanel.add(p, String.valueOf(index));
		pnlTabs[index].setText(title);
		rebuildMenu();
		int selected = selectedIndex();
		if (selected < 0 || index < selected) {
			pnlTabs[index].setSelected(true);
		}
		else if (selected == index) {
			showTab(index);
		}
		return p;
	}

	/** Removes tab index; the other tabs keep their indexes. */
	protected void removeTabWithoutReordering(int index) {
		JPanel p = tabs.remove(Integer.valueOf(index));
		if (p != null) {
			tabsPanel.remove(p);
		}
		if (pnlTabs[index].isSelected()) {
			group.clearSelection();
		}
		rebuildMenu();
	}

	protected void addInsideRightPanel(JPanel panel, MTGridLayoutConstraint constraint) {
		rightPanel.add(panel, constraint);
	}

	/**
	 * The alarm configuration tab (index tabIndex) of the panel named panelName. parent, row, col, width, rows and
	 * visible are the host's placement: the stand-in has no alarm configuration and shows a label.
	 */
	protected void addAlarmControl(JPanel parent, int tabIndex, int row, int col, int width, String panelName, int rows,
			boolean visible) {
		JPanel p = insertTab(tabIndex, "Alarms", 1, 1);
		p.add(new JLabel("Alarm configuration of " + panelName + ": not available here", SwingConstants.CENTER),
				new MTGridLayoutConstraint(0, 0, 1, 1));
	}

	private void rebuildMenu() {
		menuPanel.removeAll();
		for (Integer i : tabs.keySet()) {
			menuPanel.add(pnlTabs[i.intValue()]);
		}
		menuPanel.revalidate();
		menuPanel.repaint();
	}

	private int selectedIndex() {
		for (Integer i : tabs.keySet()) {
			if (pnlTabs[i.intValue()].isSelected()) {
				return i.intValue();
			}
		}
		return -1;
	}

	private void showTab(int index) {
		((CardLayout) tabsPanel.getLayout()).show(tabsPanel, String.valueOf(index));
	}

	/** Shows the tab whose toggle was selected. */
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() != ItemEvent.SELECTED) {
			return;
		}
		for (int i = 0; i < pnlTabs.length; i++) {
			if (pnlTabs[i] == e.getSource()) {
				showTab(i);
				tabSelected(pnlTabs[i]);
			}
		}
	}

	/** Called when the user selects a tab. */
	protected void tabSelected(Toggle toggle) {
	}
}
