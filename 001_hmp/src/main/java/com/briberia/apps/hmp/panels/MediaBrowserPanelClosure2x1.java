/*
 * Action that passes 0 to access$2 on the panel, renames the shared video sort action "Sort: "
 * plus its own name, and re-sorts the video list.
 */
package com.briberia.apps.hmp.panels;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MediaBrowserPanelClosure2x1 extends AbstractAction {
   private static final long serialVersionUID = 1L;
   final MediaBrowserPanelClosure2 closure;

   MediaBrowserPanelClosure2x1(MediaBrowserPanelClosure2 closure, String name) {
      super(name);
      this.closure = closure;
   }

   public void actionPerformed(ActionEvent e) {
      MediaBrowserPanel.access$2(this.closure.panel, 0);
      // Each of the video sort choices rewrites this same shared label, so it names the last
      // choice made.
      this.closure.panel.sortVideoAction.putValue("Name", "Sort: " + this.getValue("Name"));
      this.closure.panel.callSortVideoFunction();
   }
}
