/*
 * Refreshes the panel's audio detail pane when a watched audio essence reports an
 * "audioDescription" change, re-reading the selected essence from dataMgr instead of using the
 * event's values.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.data.AudioEssence;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MediaBrowserPanelClosure6 implements PropertyChangeListener
{
    final MediaBrowserPanel panel;

    MediaBrowserPanelClosure6(MediaBrowserPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if ("audioDescription".equals(evt.getPropertyName()))
        {
            // A uid of -1 skips the lookup, and a null lookup result leaves the pane unchanged.
            if (panel.currentSelectedAudioUid != -1)
            {
                AudioEssence essence = panel.dataMgr.getAudioEssence(panel.currentSelectedAudioUid);

                if (essence != null)
                    panel.updateAudioDetailPan(essence);
            }
        }
    }
}
