/*
 * Runnable that, when run, passes the panel held by its MediaBrowserPanelClosure10 to
 * MediaBrowserPanel.access$20.
 */
package com.briberia.apps.hmp.panels;

class MediaBrowserPanelClosure10x1
implements Runnable {
    final MediaBrowserPanelClosure10 this$1;

    MediaBrowserPanelClosure10x1(MediaBrowserPanelClosure10 param1) {
        this$1 = param1;
    }

    @Override
    public void run() {
        MediaBrowserPanel.access$20(this$1.this$0);
    }
}
