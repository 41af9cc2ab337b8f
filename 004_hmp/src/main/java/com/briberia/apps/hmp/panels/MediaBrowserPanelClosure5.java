/*
 * Focus traversal policy that makes the clip list table the default focus target; all other
 * traversal is inherited from the layout policy.
 */
package com.briberia.apps.hmp.panels;

import java.awt.Component;
import java.awt.Container;

import javax.swing.LayoutFocusTraversalPolicy;

class MediaBrowserPanelClosure5
extends LayoutFocusTraversalPolicy {
    private static final long serialVersionUID = 1L;
    final MediaBrowserPanel this$0;

    MediaBrowserPanelClosure5(MediaBrowserPanel mediaBrowserPanel) {
        this.this$0 = mediaBrowserPanel;
    }

    @Override
    public Component getDefaultComponent(Container aContainer) {
        return this$0.tableClipList;
    }
}
