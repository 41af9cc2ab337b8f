/*
 * Menu action that passes 1 and the panel to access$10, copies its own title into the label of the
 * panel's sort action, and then asks the panel to sort its clip list.
 */
package com.briberia.apps.hmp.panels;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MediaBrowserPanelClosure6x2 extends AbstractAction
{
    private static final long serialVersionUID = 1L;
    final MediaBrowserPanelClosure6 owner;

    MediaBrowserPanelClosure6x2(MediaBrowserPanelClosure6 owner, String defaultTitle)
    {
        super(defaultTitle);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        MediaBrowserPanel.access$10(owner.panel, 1);
        // The label is set before sorting, so it already shows the chosen title when
        // callSortClipListFunction runs.
        owner.panel.sortClipListAction.putValue(AbstractAction.NAME, "Sort: " + getValue(AbstractAction.NAME));
        owner.panel.callSortClipListFunction();
    }
}
