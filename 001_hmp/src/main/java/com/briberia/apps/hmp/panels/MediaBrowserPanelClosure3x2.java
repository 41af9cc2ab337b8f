/*
 * Action that passes false to access$4 on the panel, renames the shared audio order action "Order:
 * " plus its own name, and re-sorts the audio list.
 */
package com.briberia.apps.hmp.panels;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MediaBrowserPanelClosure3x2 extends AbstractAction {
   private static final long serialVersionUID = 1L;
   final MediaBrowserPanelClosure3 closure;

   MediaBrowserPanelClosure3x2(MediaBrowserPanelClosure3 closure, String name) {
      super(name);
      this.closure = closure;
   }

   public void actionPerformed(ActionEvent e) {
      MediaBrowserPanel.access$4(this.closure.panel, false);
      // Both audio order choices rewrite this shared label, so it shows the last one run.
      this.closure.panel.sortAudioOrderAction.putValue("Name", "Order: " + this.getValue("Name"));
      this.closure.panel.callSortAudioFunction();
   }
}
