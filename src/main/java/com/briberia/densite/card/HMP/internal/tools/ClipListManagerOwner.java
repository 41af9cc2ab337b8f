/*
 * Callbacks a ClipListManager uses to send info requests and to report its busy state.
 */
package com.briberia.densite.card.HMP.internal.tools;

public interface ClipListManagerOwner {
	public void retrieveClipListInfo(int clipListUid);
	public void retrieveClipInfo(int clipUid);
	public void refreshStatus(boolean activeProcessing);
}
