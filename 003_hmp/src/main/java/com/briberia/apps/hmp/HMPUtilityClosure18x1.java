/*
 * Action that asks the device manager to put the card into record mode (argument 1). It then takes
 * the playback panel out of the main panel and puts a new please-wait panel in the centre. The
 * wait panel is stored in HMPUtility and read back from there when it is added.
 */
package com.briberia.apps.hmp;

import com.briberia.apps.hmp.panels.PleaseWaitPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class HMPUtilityClosure18x1 extends AbstractAction {
	private static final long serialVersionUID = 1L;

	final HMPUtilityClosure18 action;
	
	HMPUtilityClosure18x1(HMPUtilityClosure18 _action, String text) {

		super(text);
		this.action = _action;
	}

	public void actionPerformed(ActionEvent e) {
		
		
		// 1 switches the card to record mode
		HMPUtility.getDeviceManager(action.utility).commandSetCardMode(1);

		action.utility.mainPanel.remove(HMPUtility.getPlaybackPanel(action.utility));
		PleaseWaitPanel waitPanel = new PleaseWaitPanel();
		HMPUtility.setPleaseWaitPanel(action.utility, waitPanel);
		HMPUtility.getPleaseWaitPanel(action.utility).setStatus("Changing Card Mode",
				"Switching to Record mode. Please Wait...");
		action.utility.mainPanel.add(HMPUtility.getPleaseWaitPanel(action.utility), BorderLayout.CENTER);

	}
}
