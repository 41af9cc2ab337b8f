/*
 * Supplies the divider for PlaybackPanel's split pane; its empty setBorder drops every border
 * passed in, leaving the one-pixel divider bare.
 */
package com.briberia.apps.hmp.panels;

import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

// split pane divider that never draws a border
class PlaybackPanelClosure5x1 extends BasicSplitPaneDivider {
	private static final long serialVersionUID = 1L;

	PlaybackPanelClosure5x1(BasicSplitPaneUI ui) {
		super(ui);
	}

	@Override
	public void setBorder(Border b) {
	}
}
