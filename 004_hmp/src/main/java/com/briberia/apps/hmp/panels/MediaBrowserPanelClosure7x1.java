/*
 * Menu action that creates a new clip list holding one new clip. The format is read from the
 * clicked menu item's action command. Both objects are registered and committed, then handed with
 * the format to MediaBrowserPanel.access$14, and a disk usage request follows. Any failure inside
 * the try is reported in an error dialog.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.tools.ErrorDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

class MediaBrowserPanelClosure7x1
extends AbstractAction {
    private static final long serialVersionUID = 1L;
    final MediaBrowserPanelClosure7 this$1;

    MediaBrowserPanelClosure7x1(MediaBrowserPanelClosure7 parent, String name) {
        super(name);
        this.this$1 = parent;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The cast sits outside the try, so a source that is not a JMenuItem throws rather than
        // showing the dialog.
        JMenuItem item = (JMenuItem)event.getSource();
        try {
            // A non-numeric action command throws NumberFormatException, which the catch below
            // reports as an I/O error.
            int format = Integer.valueOf(item.getActionCommand());
            MediaBrowserPanel.access$12().info("New ClipList format: " + format);
            ClipList clipList = new ClipList();
            // Each object gets a uid from getAvailableUID before it is built; the clip goes into
            // the list before either is added.
            clipList.setUID(MediaBrowserPanel.access$13(this$1.this$0).getAvailableUID(3));
            Clip clip = new Clip(MediaBrowserPanel.access$13(this$1.this$0).getAvailableUID(2));
            clipList.addClip(clip);
            MediaBrowserPanel.access$13(this$1.this$0).add(clipList);
            MediaBrowserPanel.access$13(this$1.this$0).add(clip);
            // The clip is committed before the list that contains it.
            clip.commit();
            clipList.commit();
            MediaBrowserPanel.access$14(this$1.this$0, clipList, format);
            MediaBrowserPanel.access$15(this$1.this$0).commandGetDiskUsage();
            return;
        }
        catch (Exception exc) {
            ErrorDialog.showErrorDialog(MediaBrowserPanel.access$16(this$1.this$0), "I/O error", "An error has occured while editing ClipList.", exc);
            return;
        }
    }
}
