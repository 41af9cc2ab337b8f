/*
 * Swing action with an empty click handler that carries the HMPUtility instance other actions
 * reach through its utility field.
 */
package com.briberia.apps.hmp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class HMPUtilityClosure16 extends AbstractAction {

	final HMPUtility utility;
	private static final long serialVersionUID = 320L;
	
	HMPUtilityClosure16(HMPUtility _utility, String text) {

		super(text);
		this.utility = _utility;
	}

	public void actionPerformed(ActionEvent e) {

	}

}
