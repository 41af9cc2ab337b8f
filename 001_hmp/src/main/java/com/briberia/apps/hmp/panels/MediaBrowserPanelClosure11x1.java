/*
 * Runnable that, when run, calls MediaBrowserPanel.access$20 on the panel reached through the
 * clip-list selection listener it holds.
 */
package com.briberia.apps.hmp.panels;

class MediaBrowserPanelClosure11x1 implements Runnable {
   final MediaBrowserPanelClosure11 closure;

   MediaBrowserPanelClosure11x1(MediaBrowserPanelClosure11 closure) {
      super();
      this.closure = closure;
   }

   public void run() {
      MediaBrowserPanel.access$20(this.closure.panel);
   }
}
