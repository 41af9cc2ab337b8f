/*
 * Reacts to selection changes in the clip list table. It moves the panel's shared pclClipList
 * listener from the previously followed clip list and its clips to the newly selected ones, then
 * updates the count label and library buttons and shows the detail pane.
 * currentSelectedClipListUid is the state shared with the panel, with -1 meaning no list is
 * followed. It must be read before it is overwritten, or the old listeners could not be detached.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.model.ClipListTableModel;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class MediaBrowserPanelClosure11 implements ListSelectionListener {
   final MediaBrowserPanel panel;

   MediaBrowserPanelClosure11(MediaBrowserPanel panel) {
      super();
      this.panel = panel;
   }

   public void valueChanged(ListSelectionEvent lse) {
      if(this.panel.tableClipList.getSelectedRow() == -1) {
         // With no row selected only the detail pane is removed. The stored uid and the listeners
         // stay as they are.
         this.panel.tabClipListPan.remove(this.panel.clipusedinlistPanJs);
      } else {
         // detach listeners from the previously selected clip list
         if(this.panel.currentSelectedClipListUid != -1) {
            ClipList clipList = this.panel.dataMgr.getClipList(this.panel.currentSelectedClipListUid);
            if(clipList != null) {
               clipList.removePropertyChangeListener(this.panel.pclClipList);
               for(Clip clip : clipList.getClipsVector()) {
                  if(clip != null) {
                     clip.removePropertyChangeListener(this.panel.pclClipList);
                  }
               }
            }
         }

         // The view row is mapped to the model row because a sorted table can show rows in a
         // different order than the model holds them.
         int rowIndex = this.panel.tableClipList.convertRowIndexToModel(this.panel.tableClipList.getSelectedRow());
         // column -1 holds the uid
         Integer uid = (Integer)((ClipListTableModel)this.panel.tableClipList.getModel()).getValueAt(rowIndex, -1);
         ClipList clipList = this.panel.dataMgr.getClipList(uid);
         // The uid is stored even when the lookup above returns null, so a later selection will
         // try to detach from it.
         this.panel.currentSelectedClipListUid = uid;
         int selRow = this.panel.tableClipList.getSelectedRowCount();
         int cnt = this.panel.tableClipList.getRowCount();
         if(selRow > 1) {
            this.panel.clipListCnt.setText(cnt + " items (" + selRow + " selected)");
         } else {
            // For example, 5 rows with 3 selected give "5 items (3 selected)", and a single row
            // gives "1 item".
            this.panel.clipListCnt.setText(cnt + " item" + (cnt > 1?"s":""));
         }

         this.panel.updateLibraryButtons();
         if(clipList != null) {
            clipList.addPropertyChangeListener(this.panel.pclClipList);
            for(Clip clip : clipList.getClipsVector()) {
               if(clip != null) {
                  clip.addPropertyChangeListener(this.panel.pclClipList);
               }
            }

            // A z-order of -1 means the pane is not yet a child, so it is added only once.
            if(this.panel.tabClipListPan.getComponentZOrder(this.panel.clipusedinlistPanJs) == -1) {
               this.panel.tabClipListPan.add(this.panel.clipusedinlistPanJs, "East");
            }

            this.panel.updateClipListDetailPan(clipList);
         }

         // Both containers are validated so the layout picks up any add or detail update made
         // above.
         this.panel.clipusedinlistPanJs.validate();
         this.panel.tabClipListPan.validate();
      }

   }
}
