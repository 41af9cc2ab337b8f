/*
 * Turns count-change events from the three media lists into refreshed count labels on the panel,
 * then re-sorts the list that changed. Each known property name maps to one label and one sort
 * call, and any other property name is ignored.
 */
package com.briberia.apps.hmp.panels;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MediaBrowserPanelClosure implements PropertyChangeListener {
   final MediaBrowserPanel panel;

   MediaBrowserPanelClosure(MediaBrowserPanel panel) {
      super();
      this.panel = panel;
   }

   public void propertyChange(PropertyChangeEvent evt) {
      String prop = evt.getPropertyName();
      int cnt;
      if("AudioEssenceCount".equals(prop)) {
         // The new value must be an Integer, because a null would fail on unboxing. The icon is
         // cleared so the label shows only the count text.
         cnt = (Integer)evt.getNewValue();
         this.panel.audioListCnt.setIcon(null);
         // Only a count of exactly 1 gets the singular, so 0 reads "0 items" and 1 reads "1 item".
         if(cnt == 1) {
            this.panel.audioListCnt.setText(cnt + " item");
         } else {
            this.panel.audioListCnt.setText(cnt + " items");
         }

         // The sort runs after the label update on every count change for this list.
         this.panel.callSortAudioFunction();
      } else if("ClipListCount".equals(prop)) {
         cnt = (Integer)evt.getNewValue();
         this.panel.clipListCnt.setIcon(null);
         if(cnt == 1) {
            this.panel.clipListCnt.setText(cnt + " item");
         } else {
            this.panel.clipListCnt.setText(cnt + " items");
         }

         this.panel.callSortClipListFunction();
      } else if("VideoEssenceCount".equals(prop)) {
         cnt = (Integer)evt.getNewValue();
         this.panel.videoListCnt.setIcon(null);
         if(cnt == 1) {
            this.panel.videoListCnt.setText(cnt + " item");
         } else {
            this.panel.videoListCnt.setText(cnt + " items");
         }

         this.panel.callSortVideoFunction();
      }

   }
}
