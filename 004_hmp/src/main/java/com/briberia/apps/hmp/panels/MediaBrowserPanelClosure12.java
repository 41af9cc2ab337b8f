/*
 * Mouse listener that holds a reference to its MediaBrowserPanel; its click handler takes no
 * action.
 */
package com.briberia.apps.hmp.panels;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MediaBrowserPanelClosure12
extends MouseAdapter {
    final MediaBrowserPanel this$0;

    MediaBrowserPanelClosure12(MediaBrowserPanel mediaBrowserPanel) {
        this.this$0 = mediaBrowserPanel;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }
}
