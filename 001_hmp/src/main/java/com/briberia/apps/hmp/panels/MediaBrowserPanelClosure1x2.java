/*
 * Action that passes false to access$0 on the panel, renames the shared video order action "Order:
 * " plus this action's own name, and re-sorts the video list.
 */
package com.briberia.apps.hmp.panels;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MediaBrowserPanelClosure1x2 extends AbstractAction {
   private static final long serialVersionUID = 1L;
   final MediaBrowserPanelClosure closure;

   MediaBrowserPanelClosure1x2(MediaBrowserPanelClosure closure, String name) {
      super(name);
      this.closure = closure;
   }

   public void actionPerformed(ActionEvent e) {
      MediaBrowserPanel.access$0(this.closure.panel, false);
      // The shared label always shows whichever order choice ran last, for example "Order: X" for
      // an action named X.
      this.closure.panel.sortVideoOrderAction.putValue("Name", "Order: " + this.getValue("Name"));
      this.closure.panel.callSortVideoFunction();
   }
}
