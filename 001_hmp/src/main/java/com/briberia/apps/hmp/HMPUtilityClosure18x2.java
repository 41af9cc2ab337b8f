/*
 * Switches the card to playback mode. It then takes the panel from HMPUtility.access$8 out of the
 * main panel and hands a new PleaseWaitPanel to HMPUtility.access$30. The panel from
 * HMPUtility.access$17 gets a status message and is placed in the BorderLayout centre.
 */
package com.briberia.apps.hmp;

import com.briberia.apps.hmp.panels.PleaseWaitPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class HMPUtilityClosure18x2 extends AbstractAction {

	private static final long serialVersionUID = 1L;
	
	final HMPUtilityClosure18 parent;

	HMPUtilityClosure18x2(HMPUtilityClosure18 parent, String name) {
		super(name);
		this.parent = parent;
	}

	public void actionPerformed(ActionEvent e) {
		
		// 0 selects playback mode
		HMPUtility.access$3(parent.utility).commandSetCardMode(0);
		// Removing the old panel first keeps it out of the container, so only the wait panel is
		// added back in its place.
		parent.utility.mainPanel.remove(HMPUtility.access$8(parent.utility));
		HMPUtility.access$30(parent.utility, new PleaseWaitPanel());
		HMPUtility.access$17(parent.utility).setStatus("Changing Card Mode",
		"Switching to Playback mode. Please Wait...");
		parent.utility.mainPanel.add(HMPUtility.access$17(parent.utility), BorderLayout.CENTER);
 	}
};
