/*
 * Runs MediaBrowserPanel.access$22 on the audio table, then fires "loadAudioEssences" through the
 * pcs of the object returned by access$15. Any exception is shown in an error dialog.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.tools.ErrorDialog;

import java.awt.Cursor;

class MediaBrowserPanelClosure13x1 implements Runnable {
   final MediaBrowserPanelClosure13 closure;

   MediaBrowserPanelClosure13x1(MediaBrowserPanelClosure13 closure) {
      super();
      this.closure = closure;
   }

   public void run() {
      try {
         MediaBrowserPanel.access$22(this.closure.panel, this.closure.panel.tableAudio);
         // The old and new values differ, so PropertyChangeSupport delivers the event rather than
         // dropping it as unchanged.
         MediaBrowserPanel.access$15(this.closure.panel).pcs.firePropertyChange("loadAudioEssences", "false", "true");
      } catch (Exception xcpt) {
         ErrorDialog.showErrorDialog(MediaBrowserPanel.access$16(this.closure.panel), "I/O error", "An error has occured while deleting.", xcpt);
      } finally {
         // The finally block restores the default cursor whether the work succeeded or failed.
         this.closure.panel.setCursor(Cursor.getDefaultCursor());
      }

   }
}
