/*
 * Disables the refresh-complete action and starts a pooled task named updatelink. That task
 * refreshes data, invalidates the video and audio tables, reloads disk data and fires the
 * initialization change. On the event thread, it then restores editing flags and the enabled state
 * of the play, pause, stop, import and delete actions from values held on the parent.
 */
package com.briberia.apps.hmp;

import com.briberia.apps.hmp.panels.PlaybackPanel;
import com.briberia.apps.hmp.tools.ThreadPool;

import java.awt.EventQueue;

class HMPUtilityClosure3x1 implements Runnable {

	final HMPUtilityClosure3 parent;

	HMPUtilityClosure3x1(HMPUtilityClosure3 parent) {

		this.parent = parent;

	}

	public void run() {

		try {

			parent.utility.refreshCompleteAction.setEnabled(false);

			ThreadPool.start(new Runnable() {

				public void run() {

					HMPUtility.access$1(parent.utility).doFullRefresh();
					HMPUtility.access$2(parent.utility).tableVideo.invalidate();
					HMPUtility.access$2(parent.utility).tableAudio.invalidate();
					HMPUtility.access$31(parent.utility).refreshDiskData();
					HMPUtility.access$3(parent.utility).pcs
					.firePropertyChange("initialization", "false", "true");

				}

			}, "updatelink");

		} catch(Exception xcpt) {

			// Only a failure while handing the task to ThreadPool is caught here; exceptions
			// thrown later inside the pooled runnable are outside this block.
			HMPUtility.access$0().error("refresh - ", xcpt);

		} finally {

			HMPUtility.access$0().info("refreshAction - restoring all commands");

			// Queued with invokeLater so the actions are changed on the event dispatch thread;
			// being in finally, it runs even if starting the task threw.
			EventQueue.invokeLater(new Runnable() {

				public void run() {

					HMPUtility.access$3(parent.utility).setAllowEditing(parent.allowEditingStatus);
					HMPUtility.access$3(parent.utility).setAllowAudioEditing(parent.allowAudioEditingStatus);

					// The cue action exists only on PlaybackPanel, so the check skips it when
					// another panel is current.
					if(HMPUtility.access$8(parent.utility) instanceof PlaybackPanel)
						((PlaybackPanel)HMPUtility.access$8(parent.utility)).cueClipAction.setEnabled(parent.cueClipStatus);
					parent.utility.playAction.setEnabled(parent.playStatus);
					parent.utility.pauseAction.setEnabled(parent.pauseStatus);
					parent.utility.stopAction.setEnabled(parent.stopStatus);

					parent.utility.importVideoMediaAction.setEnabled(parent.importMediaStatus);
					// Both delete actions take their state from the single saved flag
					// deleteEssenceStatus.
					HMPUtility.access$2(parent.utility).deleteVideoEssenceAction.setEnabled(parent.deleteEssenceStatus);
					HMPUtility.access$2(parent.utility).deleteAudioEssenceAction.setEnabled(parent.deleteEssenceStatus);
					
				}
				
			});
		}
	}
}
