/*
 * Selection listener for the audio table that moves the panel's audio property listener from the
 * previously selected essence to the newly selected one. It then refreshes the item-count label,
 * the library buttons and the audio detail pane.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.model.AudioEssenceTableModel;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class MediaBrowserPanelClosure11
implements ListSelectionListener {
    final MediaBrowserPanel this$0;

    MediaBrowserPanelClosure11(MediaBrowserPanel mediaBrowserPanel) {
        this.this$0 = mediaBrowserPanel;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        int row = this$0.tableAudio.convertRowIndexToModel(this$0.tableAudio.getSelectedRow());
        // A negative index means nothing is selected; the method returns before it changes any
        // listener or label.
        if (row < 0) {
            return;
        }
        // A uid of -1 means no essence was selected before. Removing pclAudio from the old essence
        // keeps its later changes from refreshing details it no longer owns.
        if (this$0.currentSelectedAudioUid != -1) {
            AudioEssence oldEssence = this$0.dataMgr.getAudioEssence(this$0.currentSelectedAudioUid);
            if (oldEssence != null) {
                oldEssence.removePropertyChangeListener(this$0.pclAudio);
            }
        }
        // The model is asked for column -1, and the result is cast to Integer and used as the
        // essence uid.
        Integer audioEssenceUid = (Integer)((AudioEssenceTableModel)this$0.tableAudio.getModel()).getValueAt(row, -1);
        AudioEssence essence = this$0.dataMgr.getAudioEssence(audioEssenceUid);
        // If the uid has no essence or the essence has no clips, the used-in-list panel is taken
        // out of the audio tab and nothing else is refreshed.
        if (essence == null || essence.getClips() == null) {
            this$0.tabAudioPan.remove(this$0.audiousedinlistPanJs);
            return;
        }
        this$0.currentSelectedAudioUid = audioEssenceUid;
        essence.addPropertyChangeListener(this$0.pclAudio);
        int selected = this$0.tableAudio.getSelectedRowCount();
        int total = this$0.tableAudio.getRowCount();
        // For example, 5 rows with 3 selected gives "5 items (3 selected)"; 1 row with one
        // selected gives "1 item".
        if (selected > 1) {
            this$0.audioListCnt.setText(total + " items (" + selected + " selected)");
        } else {
            this$0.audioListCnt.setText(total + " item" + (total > 1 ? "s" : ""));
        }
        this$0.updateLibraryButtons();
        this$0.updateAudioDetailPan(essence);
        // Validation comes after the detail pane update so the new content is laid out.
        this$0.audiousedinlistPanJs.validate();
        this$0.tabAudioPan.validate();
    }
}
