/*
 * Runnable that copies the status flags held on outer.this$1 onto the editing setters. It also
 * sets the enabled state of the cue, play, pause, stop, import and delete-essence actions.
 */
package com.briberia.apps.hmp;

/**
 * Applies the collected editing and playback statuses to the corresponding actions.
 */
class HMPUtilityClosure3x1x1 implements Runnable
{
  private final HMPUtility$3$1 outer;

  HMPUtilityClosure3x1x1(final HMPUtility$3$1 outer)
  {
    this.outer = outer;
  }

  public void run()
  {
    // The fields are read when run executes, so the values applied are the ones the flags hold
    // then, not when the closure was built.
    HMPUtility.access$3(HMPUtility$3.access$0(outer.this$1)).setAllowEditing(outer.this$1.allowEditingStatus);
    HMPUtility.access$3(HMPUtility$3.access$0(outer.this$1)).setAllowAudioEditing(
        outer.this$1.allowAudioEditingStatus);
    HMPUtility.access$8(HMPUtility$3.access$0(outer.this$1)).cueClipAction.setEnabled(outer.this$1.cueClipStatus);
    HMPUtility$3.access$0(outer.this$1).playAction.setEnabled(outer.this$1.playStatus);
    HMPUtility$3.access$0(outer.this$1).pauseAction.setEnabled(outer.this$1.pauseStatus);
    HMPUtility$3.access$0(outer.this$1).stopAction.setEnabled(outer.this$1.stopStatus);
    HMPUtility$3.access$0(outer.this$1).importVideoMediaAction.setEnabled(outer.this$1.importMediaStatus);
    // One flag, deleteEssenceStatus, drives both the video and the audio delete actions.
    HMPUtility.access$2(HMPUtility$3.access$0(outer.this$1)).deleteVideoEssenceAction
        .setEnabled(outer.this$1.deleteEssenceStatus);
    HMPUtility.access$2(HMPUtility$3.access$0(outer.this$1)).deleteAudioEssenceAction
        .setEnabled(outer.this$1.deleteEssenceStatus);
  }
}
