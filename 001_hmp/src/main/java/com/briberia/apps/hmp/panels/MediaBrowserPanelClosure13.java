/*
 * Handles mouse clicks on labels that stand for a clip list. On a click count of two or more, it
 * looks up the list whose uid is kept in the label's accessible name and selects it in the
 * library.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.data.ClipList;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

class MediaBrowserPanelClosure13 extends MouseAdapter {
   final MediaBrowserPanel panel;

   MediaBrowserPanelClosure13(MediaBrowserPanel panel) {
      super();
      this.panel = panel;
   }

   @Override
   public void mouseClicked(MouseEvent me) {
      // The event source must be a JLabel, or the cast throws.
      JLabel label = (JLabel)me.getSource();
      if(me.getClickCount() >= 2) {
         // the label's accessible name carries the clip list uid
         ClipList clipList = this.panel.dataMgr.getClipList(Integer.valueOf(label.getAccessibleContext().getAccessibleName()));
         this.panel.selectClipListFromLib(clipList);
      }
   }
}
