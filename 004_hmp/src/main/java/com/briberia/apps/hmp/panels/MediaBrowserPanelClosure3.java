/*
 * Property listener that reacts only to audioDescription events. It redraws the audio detail pane
 * for the currently selected audio essence.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.data.AudioEssence;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MediaBrowserPanelClosure3
implements PropertyChangeListener {
    final MediaBrowserPanel this$0;

    MediaBrowserPanelClosure3(MediaBrowserPanel mediaBrowserPanel) {
        this.this$0 = mediaBrowserPanel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (!"audioDescription".equals(evt.getPropertyName())) {
            return;
        }
        // The essence is looked up again from dataMgr by uid; -1 means no selection, and a uid
        // with no essence leaves the pane unchanged.
        if (this$0.currentSelectedAudioUid != -1) {
            AudioEssence essence = this$0.dataMgr.getAudioEssence(this$0.currentSelectedAudioUid);
            if (essence != null) {
                this$0.updateAudioDetailPan(essence);
            }
        }
    }
}
