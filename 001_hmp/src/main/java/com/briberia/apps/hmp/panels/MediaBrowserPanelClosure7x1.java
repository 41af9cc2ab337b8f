/*
 * Menu action that builds a new clip list holding one fresh clip. The menu item's action command
 * supplies an integer format value. Both objects take uids from access$13, are added to it and are
 * committed. Then access$14 receives the list with that value, and access$15 is asked for disk
 * usage.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.tools.ErrorDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

class MediaBrowserPanelClosure7x1 extends AbstractAction
{
    private static final long serialVersionUID = 1L;
    final MediaBrowserPanelClosure7 owner;

    MediaBrowserPanelClosure7x1(MediaBrowserPanelClosure7 owner, String defaultTitle)
    {
        super(defaultTitle);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        JMenuItem item = (JMenuItem) evt.getSource();

        try
        {
            // A non-numeric action command throws NumberFormatException here, and the catch below
            // reports it through the same error dialog.
            int filterCriteria = Integer.valueOf(item.getActionCommand());
            MediaBrowserPanel.access$12().info("New ClipList format: "+filterCriteria);
            ClipList clist = new ClipList();
            clist.setUID(MediaBrowserPanel.access$13(owner.panel).getAvailableUID("clist"));
            Clip c = new Clip(MediaBrowserPanel.access$13(owner.panel).getAvailableUID("CLIP"));
            clist.addClip(c);
            MediaBrowserPanel.access$13(owner.panel).add(clist);
            MediaBrowserPanel.access$13(owner.panel).add(c);
            // Both objects are added to access$13 before either commit runs.
            c.commit();
            clist.commit();
            MediaBrowserPanel.access$14(owner.panel, clist, filterCriteria);
            MediaBrowserPanel.access$15(owner.panel).commandGetDiskUsage();
        }
        catch (Exception xcpt)
        {
            // Any exception from the steps above ends up here, including one thrown after the adds
            // have already happened.
            ErrorDialog.showErrorDialog(MediaBrowserPanel.access$16(owner.panel),
                    "I/O error",
                    "An error has occured while editing ClipList.", xcpt);
        }
    }
}
