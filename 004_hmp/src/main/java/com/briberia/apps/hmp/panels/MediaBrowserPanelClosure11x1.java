/*
 * Runnable that calls MediaBrowserPanel.access$21 with the panel and its video table, then fires a
 * loadVideoEssences change. Any exception is reported in an I/O error dialog. The finally block
 * runs in every case and restores the default cursor and the playback and record buttons.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.tools.ErrorDialog;

import java.awt.Cursor;

class MediaBrowserPanelClosure11x1
implements Runnable {
    final MediaBrowserPanelClosure11 this$1;

    MediaBrowserPanelClosure11x1(MediaBrowserPanelClosure11 param1) {
        this$1 = param1;
    }

    @Override
    public void run() {
        try {
            MediaBrowserPanel.access$21(this$1.this$0, this$1.this$0.tableVideo);
            // The old and new values differ, so listeners are notified every time.
            MediaBrowserPanel.access$15(this$1.this$0).pcs.firePropertyChange("loadVideoEssences", "false", "true");
            return;
        }
        catch (Exception exc) {
            ErrorDialog.showErrorDialog(MediaBrowserPanel.access$16(this$1.this$0), "I/O error", "An error has occured while deleting.", exc);
            return;
        }
        finally {
            // This runs after both the try return and the catch return, so the UI is never left
            // with a busy cursor or disabled buttons.
            this$1.this$0.setCursor(Cursor.getDefaultCursor());
            MediaBrowserPanel.access$16(this$1.this$0).enablePlaybackButton(true);
            MediaBrowserPanel.access$16(this$1.this$0).enableRecordButton(true);
        }
    }
}
