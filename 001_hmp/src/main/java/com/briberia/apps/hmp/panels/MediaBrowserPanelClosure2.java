/*
 * On a click count of two or more in the video table, it runs the edit-video action and then
 * revalidates the table.
 */
package com.briberia.apps.hmp.panels;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MediaBrowserPanelClosure2 extends MouseAdapter {
   final MediaBrowserPanel panel;

   MediaBrowserPanelClosure2(MediaBrowserPanel panel) {
      super();
      this.panel = panel;
   }

   @Override
   public void mouseClicked(MouseEvent me) {
      if(me.getClickCount() >= 2) {
         // The edit action receives a null event, so it must not rely on its argument.
         this.panel.editVideoEssenceAction.actionPerformed(null);
         this.panel.tableVideo.validate();
      }

   }
}
