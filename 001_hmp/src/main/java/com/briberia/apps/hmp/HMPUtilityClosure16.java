package com.briberia.apps.hmp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Runs the import panel's video import and, unless it was cancelled,
 * clicks the queue button.
 *
 *
 */
class HMPUtilityClosure16 extends AbstractAction {

	private static final long serialVersionUID = 1L;

	final HMPUtility utility;
	
	HMPUtilityClosure16(HMPUtility hmpUtililty, String name) {
		super(name);
		this.utility = hmpUtililty;
	}

    public void actionPerformed(ActionEvent e) {
    	
    	// The import runs with a null event; the queue button is clicked only if the panel's
    	// cancel flag is still false after it returns.
    	utility.importPanel.importVideoAction.actionPerformed(null);
    	if(!utility.importPanel.importActionCancelled)
    		utility.queuebtn.doClick(100);
    	
    }
    

} // HMPUtilityClosure16
