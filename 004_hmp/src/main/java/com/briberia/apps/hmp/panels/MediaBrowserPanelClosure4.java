/*
 * Property listener for the selected clip list. It refreshes the clip list detail pane on name,
 * loop, thumbnail and list name events. It also keeps pclClipList attached to clips as they are
 * added and removed. Any other property name is ignored.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.data.Clip;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MediaBrowserPanelClosure4
implements PropertyChangeListener {
    final MediaBrowserPanel this$0;

    MediaBrowserPanelClosure4(MediaBrowserPanel mediaBrowserPanel) {
        this.this$0 = mediaBrowserPanel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("refreshThumbnailDone".equals(evt.getPropertyName()) || "name".equals(evt.getPropertyName()) || "bodyLoop".equals(evt.getPropertyName()) || "ClipListName".equals(evt.getPropertyName())) {
            this$0.updateClipListDetailPan(this$0.dataMgr.getClipList(this$0.currentSelectedClipListUid));
        } else if ("ClipAdded".equals(evt.getPropertyName())) {
            Clip clip = (Clip)evt.getNewValue();
            clip.addPropertyChangeListener(this$0.pclClipList);
            this$0.updateClipListDetailPan(this$0.dataMgr.getClipList(this$0.currentSelectedClipListUid));
        } else if ("ClipRemoved".equals(evt.getPropertyName())) {
            Clip clip = (Clip)evt.getNewValue();
            clip.removePropertyChangeListener(this$0.pclClipList);
            this$0.updateClipListDetailPan(this$0.dataMgr.getClipList(this$0.currentSelectedClipListUid));
        }
    }
}
