package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.tools.ErrorDialog;

import java.awt.Cursor;

class MediaBrowserPanelClosure29x1
implements Runnable {
    final MediaBrowserPanel$29 this$1;

    MediaBrowserPanelClosure29x1(MediaBrowserPanel$29 param1) {
        this$1 = param1;
    }

    @Override
    public void run() {
        try {
            // Deletion comes first, so listeners reload the audio essences only after a delete
            // that did not throw.
            this$1.this$0.deleteAudioEssences(this$1.this$0.tableAudio);
            this$1.this$0.card.pcs.firePropertyChange("loadAudioEssences", "false", "true");
            return;
        }
        catch (Exception exc) {
            ErrorDialog.showErrorDialog(this$1.this$0.hmp, "I/O error", "An error has occured while deleting.", exc);
            return;
        }
        finally {
            this$1.this$0.setCursor(Cursor.getDefaultCursor());
            this$1.this$0.hmp.enablePlaybackButton(true);
            this$1.this$0.hmp.enableRecordButton(true);
        }
    }
}
