/*
 * Opens a dialog with a fresh audio selection panel, where the chosen audio only sets a still
 * image's length and is not encoded. Accept asks for confirmation; on Yes it closes the dialog and
 * attaches the panel's file entries to the still image entry. Cancel only closes and disposes of
 * the dialog.
 */
package com.briberia.apps.hmp.ui.action;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ui.panel.AudioFileSelectionPanel;
import com.briberia.apps.hmp.ui.panel.FileEntry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class StillImageAdaptationAction
        extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private FileEntry stillImageFileEntry = null;

    /**
     * The entry that receives the chosen audio entries when the user accepts; actionPerformed
     * calls it without a null check.
     */
    public StillImageAdaptationAction(FileEntry stillImageFileEntry) {
        this.stillImageFileEntry = stillImageFileEntry;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        final String dialogTitle = "Audio selection for video adaptation (AUDIO WON'T BE ENCODED, used for length adaptation only)";
        // A new panel is built on every invocation, so no earlier selection carries over.
        final AudioFileSelectionPanel panel = new AudioFileSelectionPanel();
        panel.configureForAudioEncode(false);
        final JDialog tmpDialog = HMPUtility.getDialogInstance(dialogTitle, panel);

        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                int response = JOptionPane.showConfirmDialog(HMPUtility.getInstance(), "You are about to change the still image essence.\nDo you want to continue?", "Still image length adaptation",
                                                             JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                // Answering No leaves the dialog open, so the user can change the selection.
                if (response == JOptionPane.YES_OPTION) {
                    tmpDialog.setVisible(false);
                    tmpDialog.dispose();
                    // Entries are read after dispose; the panel object still keeps its selection
                    // state.
                    FileEntry[] fileEntries = panel.getFileEntries();
                    stillImageFileEntry.setEmbeddedEntry(fileEntries);
                }
            }
        };
        ActionListener cancelListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                tmpDialog.setVisible(false);
                tmpDialog.dispose();
            }
        };

        // Both listeners are wired before the dialog is shown.
        panel.setAcceptActionListener(listener);
        panel.setCancelActionListener(cancelListener);
        tmpDialog.setVisible(true);
    }

}
