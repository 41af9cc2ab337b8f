/*
 * Property listener that reacts only to videoDescription events. It redraws the video detail pane
 * for the currently selected video essence.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.data.VideoEssence;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MediaBrowserPanelClosure2
implements PropertyChangeListener {
    final MediaBrowserPanel this$0;

    MediaBrowserPanelClosure2(MediaBrowserPanel mediaBrowserPanel) {
        this.this$0 = mediaBrowserPanel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (!"videoDescription".equals(evt.getPropertyName())) {
            return;
        }
        // The essence is fetched again by the stored uid instead of being read from the event; -1
        // means no video is selected, and a missing essence is skipped.
        if (this$0.currentSelectedVideoUid != -1) {
            VideoEssence essence = this$0.dataMgr.getVideoEssence(this$0.currentSelectedVideoUid);
            if (essence != null) {
                this$0.updateVideoDetailPan(essence);
            }
        }
    }
}
