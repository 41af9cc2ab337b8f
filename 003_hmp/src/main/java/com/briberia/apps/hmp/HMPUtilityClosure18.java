/*
 * Action that runs the audio import action synchronously. Unless the import panel reports a
 * cancellation, it then clicks the queue button, holding it pressed for 100 milliseconds.
 */
package com.briberia.apps.hmp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class HMPUtilityClosure18 extends AbstractAction {
	private static final long serialVersionUID = 1L;

	final HMPUtility utility;
	
	HMPUtilityClosure18(HMPUtility _utility, String text) {

		super(text);
		this.utility = _utility;
	}

	public void actionPerformed(ActionEvent e) {
		
		// do import...
		utility.importPanel.importAudioAction.actionPerformed(null);
		
		// queue...
		if (!utility.importPanel.importActionCancelled)
			utility.queuebtn.doClick(100);

	}
	
}
