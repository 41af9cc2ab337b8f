/*
 * Mouse listener that, on a double click, runs the panel's editAudioEssenceAction and then
 * revalidates the audio table.
 */
package com.briberia.apps.hmp.panels;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MediaBrowserPanelClosure10
extends MouseAdapter {
    final MediaBrowserPanel this$0;

    MediaBrowserPanelClosure10(MediaBrowserPanel mediaBrowserPanel) {
        this.this$0 = mediaBrowserPanel;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Every click event with a count of 2 or more matches, so a triple click runs the edit
        // action a second time.
        if (e.getClickCount() >= 2) {
            // The action gets a null event, so it must not read its ActionEvent argument.
            this$0.editAudioEssenceAction.actionPerformed(null);
            this$0.tableAudio.validate();
        }
    }
}
