/*
 * Runs a full data refresh, reloads disk data in the card summary and invalidates the three media
 * browser tables. It then fires an initialization change from false to true on the card's property
 * support, so listeners learn the refresh ended.
 */
package com.briberia.apps.hmp;

class HMPUtilityClosure3 implements Runnable {

	final HMPUtility utility;

	HMPUtilityClosure3(HMPUtility hmpUtility) {

		this.utility = hmpUtility;

	}

	public void run() {

		utility.dataMgr.doFullRefresh();

		utility.cardSummaryPanel.refreshDiskData();

		utility.mediaBrowserPanel.tableVideo.invalidate();
		utility.mediaBrowserPanel.tableAudio.invalidate();
		utility.mediaBrowserPanel.tableClipList.invalidate();

		utility.card.pcs.firePropertyChange("initialization",
		    "false", "true");

	} // HMPUtilityClosure3.run
} // HMPUtilityClosure3
