package com.briberia.apps.hmp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Runs the import panel's clip list import and, unless it was cancelled,
 * clicks the queue button.
 *
 *
 */
class HMPUtilityClosure18 extends AbstractAction {

	private static final long serialVersionUID = 1L;

	final HMPUtility utility;

	HMPUtilityClosure18(HMPUtility hmpUtility, String name) {
		super(name);
		this.utility = hmpUtility;
	}

    public void actionPerformed(ActionEvent e) {
    	
    	// The clip list import runs with a null event; the queue button is clicked only if the
    	// panel's cancel flag is still false after it returns.
    	utility.importPanel.importClipListAction.actionPerformed(null);
    	if(!utility.importPanel.importActionCancelled)
    		utility.queuebtn.doClick(100);
    		
    	
    }
    

} // HMPUtilityClosure18
