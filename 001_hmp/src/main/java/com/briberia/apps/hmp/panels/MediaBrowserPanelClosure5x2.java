/*
 * Action that passes false to access$8 on the panel, renames the shared clip list order action
 * "Order: " plus its own name, and re-sorts the clip lists.
 */
package com.briberia.apps.hmp.panels;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MediaBrowserPanelClosure5x2 extends AbstractAction {
   private static final long serialVersionUID = 1L;
   final MediaBrowserPanelClosure5 closure;

   MediaBrowserPanelClosure5x2(MediaBrowserPanelClosure5 closure, String name) {
      super(name);
      this.closure = closure;
   }

   public void actionPerformed(ActionEvent e) {
      MediaBrowserPanel.access$8(this.closure.panel, false);
      // Both clip list order choices rewrite this shared label, so it shows the last one run.
      this.closure.panel.sortClipListOrderAction.putValue("Name", "Order: " + this.getValue("Name"));
      this.closure.panel.callSortClipListFunction();
   }
}
