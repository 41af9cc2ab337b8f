/*
 * Runnable that, for the HMPUtility reached through a RefreshTask, does a full file refresh,
 * invalidates both tables, refreshes disk data, then fires an initialization change from false to
 * true.
 */
package com.briberia.apps.hmp;

class HMPUtilityClosure3x1x2 implements Runnable {
	final RefreshTask task;

	HMPUtilityClosure3x1x2(RefreshTask task) {
		this.task = task;
	}

	public void run() {

		HMPUtility.getFileManager(task.action.utility).doFullRefresh();

		HMPUtility.getTablePanel(task.action.utility).tableVideo.invalidate();
		HMPUtility.getTablePanel(task.action.utility).tableAudio.invalidate();
		
		HMPUtility.getDiskDataManager(task.action.utility).refreshDiskData();
		
		HMPUtility.getDeviceManager(task.action.utility).pcs
		
		.firePropertyChange("initialization", "false", "true");
		
	}
}
