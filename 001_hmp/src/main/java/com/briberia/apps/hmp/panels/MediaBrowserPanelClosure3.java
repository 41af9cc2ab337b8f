/*
 * When a "videoDescription" property change arrives, it reloads the essence stored as the panel's
 * current video selection and refreshes the video detail pane from it.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.data.VideoEssence;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MediaBrowserPanelClosure3 implements PropertyChangeListener {
   final MediaBrowserPanel panel;

   MediaBrowserPanelClosure3(MediaBrowserPanel panel) {
      super();
      this.panel = panel;
   }

   public void propertyChange(PropertyChangeEvent evt) {
      String prop = evt.getPropertyName();
      // A uid of -1 means no video is being followed, so nothing is refreshed.
      if("videoDescription".equals(prop) && this.panel.currentSelectedVideoUid != -1) {
         VideoEssence videoEssence = this.panel.dataMgr.getVideoEssence(this.panel.currentSelectedVideoUid);
         // When the lookup returns null, the refresh is skipped.
         if(videoEssence != null) {
            this.panel.updateVideoDetailPan(videoEssence);
         }
      }

   }
}
