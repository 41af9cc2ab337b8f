/*
 * Reacts to selection changes in the video table. It detaches the panel's pclVideo listener from
 * the essence recorded in currentSelectedVideoUid, then reads the uid of the selected model row.
 * If that essence exists and has a non-null clip collection, it follows the essence and updates
 * the count label, library buttons and detail pane. Otherwise it removes the detail pane. The
 * detach must come before the new uid is stored, because it uses the old uid.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.model.VideoEssenceTableModel;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class MediaBrowserPanelClosure4 implements ListSelectionListener {
   final MediaBrowserPanel panel;

   MediaBrowserPanelClosure4(MediaBrowserPanel panel) {
      super();
      this.panel = panel;
   }

   public void valueChanged(ListSelectionEvent lse) {
      // With no selection the model row stays 0, so the uid of the first model row is looked up.
      int rowIndex = 0;
      if(this.panel.tableVideo.getSelectedRow() != -1) {
         // The view row is mapped to the model row because a sorted table can show rows in a
         // different order than the model holds them.
         rowIndex = this.panel.tableVideo.convertRowIndexToModel(this.panel.tableVideo.getSelectedRow());
      }

      // detach the listener from the previously selected essence
      if(this.panel.currentSelectedVideoUid != -1) {
         VideoEssence videoEssence = this.panel.dataMgr.getVideoEssence(this.panel.currentSelectedVideoUid);
         if(videoEssence != null) {
            videoEssence.removePropertyChangeListener(this.panel.pclVideo);
         }
      }

      // column -1 holds the uid
      Integer uid = (Integer)((VideoEssenceTableModel)this.panel.tableVideo.getModel()).getValueAt(rowIndex, -1);
      VideoEssence videoEssence = this.panel.dataMgr.getVideoEssence(uid);
      if(videoEssence != null && videoEssence.getClips() != null) {
         // The uid is updated only on this path. If the lookup fails, the old uid stays stored
         // even though its listener was just removed.
         this.panel.currentSelectedVideoUid = uid;
         videoEssence.addPropertyChangeListener(this.panel.pclVideo);
         int selRow = this.panel.tableVideo.getSelectedRowCount();
         int cnt = this.panel.tableVideo.getRowCount();
         if(selRow > 1) {
            this.panel.videoListCnt.setText(cnt + " items (" + selRow + " selected)");
         } else {
            // For example, 4 rows with 2 selected give "4 items (2 selected)", and a single row
            // gives "1 item".
            this.panel.videoListCnt.setText(cnt + " item" + (cnt > 1?"s":""));
         }

         this.panel.updateLibraryButtons();
         this.panel.updateVideoDetailPan(videoEssence);
         // Both containers are validated so the refreshed detail pane is laid out.
         this.panel.videousedinlistPanJs.validate();
         this.panel.tabVideoPan.validate();
      } else {
         this.panel.tabVideoPan.remove(this.panel.videousedinlistPanJs);
      }

   }
}
