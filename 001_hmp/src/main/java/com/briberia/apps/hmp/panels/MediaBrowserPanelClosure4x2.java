/*
 * Action that passes 1 to access$6 on the panel, renames the shared audio sort action "Sort: "
 * plus its own name, and re-sorts the audio list.
 */
package com.briberia.apps.hmp.panels;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MediaBrowserPanelClosure4x2 extends AbstractAction {
   private static final long serialVersionUID = 1L;
   final MediaBrowserPanelClosure4 closure;

   MediaBrowserPanelClosure4x2(MediaBrowserPanelClosure4 closure, String name) {
      super(name);
      this.closure = closure;
   }

   public void actionPerformed(ActionEvent e) {
      MediaBrowserPanel.access$6(this.closure.panel, 1);
      // Both audio sort choices rewrite this shared label, so it names the last choice made.
      this.closure.panel.sortAudioAction.putValue("Name", "Sort: " + this.getValue("Name"));
      this.closure.panel.callSortAudioFunction();
   }
}
