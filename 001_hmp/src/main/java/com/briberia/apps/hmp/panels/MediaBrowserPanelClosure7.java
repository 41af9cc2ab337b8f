/*
 * Reacts to selection changes in the audio table. It detaches pclAudio from the previously
 * selected essence and looks up the newly selected row's essence by uid. If that essence has
 * clips, it records the uid, attaches pclAudio to it, and updates the count label, library buttons
 * and detail pane. Otherwise it removes audiousedinlistPanJs from tabAudioPan.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.model.AudioEssenceTableModel;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class MediaBrowserPanelClosure7 implements ListSelectionListener
{
    final MediaBrowserPanel panel;

    MediaBrowserPanelClosure7(MediaBrowserPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void valueChanged(ListSelectionEvent evt)
    {
        // Map the selected view row to its model index.
        int modelRow = panel.tableAudio.convertRowIndexToModel(panel.tableAudio.getSelectedRow());

        // A negative model row returns here, before any listener or uid is changed.
        if (modelRow < 0)
            return;

        if (panel.currentSelectedAudioUid != -1)
        {
            // The old uid is read before it is overwritten below, so the listener comes off the
            // right essence.
            final AudioEssence previousEssence = panel.dataMgr.getAudioEssence(panel.currentSelectedAudioUid);

            if (previousEssence != null)
                previousEssence.removePropertyChangeListener(panel.pclAudio);
        }

        final AudioEssenceTableModel aTM = (AudioEssenceTableModel) panel.tableAudio.getModel();
        final Integer uid = (Integer) aTM.getValueAt(modelRow, -1);
        final AudioEssence essence = panel.dataMgr.getAudioEssence(uid);

        if (essence != null && essence.getClips() != null)
        {
            panel.currentSelectedAudioUid = uid;
            essence.addPropertyChangeListener(panel.pclAudio);
            int selCnt = panel.tableAudio.getSelectedRowCount();
            int itemCnt = panel.tableAudio.getRowCount();

            if (selCnt > 1)
            {
                panel.audioListCnt.setText(itemCnt + " items (" + selCnt + " selected)");
            }
            else
            {
                // Three rows give "3 items", and one row gives "1 item".
                panel.audioListCnt.setText(itemCnt + " item" + (itemCnt > 1 ? "s" : ""));
            }

            panel.updateLibraryButtons();

            panel.updateAudioDetailPan(essence);

            panel.audiousedinlistPanJs.validate();
            panel.tabAudioPan.validate();
        }
        else
        {
            // On this path currentSelectedAudioUid keeps the old uid, although its listener was
            // already removed above.
            panel.tabAudioPan.remove(panel.audiousedinlistPanJs);
        }
    }
}
