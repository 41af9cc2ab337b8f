/*
 * Callback that receives the selection panel whenever its current choice is applied.
 */
package com.briberia.apps.hmp.afd;

public interface AFDSelectionListener {
	public void afdApply(AFDSelectionPanel panel);
}
