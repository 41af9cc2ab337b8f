/*
 * Shows how the connected card's disk is used, as a chart with four parts: clip lists, video
 * essences, audio essences and free space. A red "No more space" badge sits to the right of the
 * chart. The constructor builds both listeners and the layout. initCardListener attaches the
 * listeners to the inherited card for "DiskUsage" and "NoDiskSpaceAlarm", but only while
 * ConnectionManager reports a connection. refreshDiskData asks the card for its usage, and a
 * "DiskUsage" change then leads to updateDiskUsageComponent, which rebuilds the chart. The alarm
 * value, and an unknown disk size, decide through showNoMoreSpace whether the badge is displayed.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.DiskUsageComponent;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.MediaFileCount;
import com.briberia.apps.hmp.ui.ChartElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

public class CardSummaryPanel extends ConnectionDependentPanel
{
    private static final long serialVersionUID = 320L;
    private static Logger log = Logger.getLogger (CardSummaryPanel.class);
    private DiskUsageComponent diskUsage = new DiskUsageComponent ();
    private JXPanel noMoreSpacePanel;
    /**
     * This starts as true so that the showNoMoreSpace(false) call in the constructor sees a change
     * and runs disolveOut. If it started as false, that call would do nothing.
     */
    private boolean isNoMoreSpaceDisplayed = true;
    private DataManager dataMgr;
    private PropertyChangeListener diskUsageListener;
    private PropertyChangeListener noSpaceListener;
    
    
    public CardSummaryPanel ()
    {
        JLabel noMoreSpaceLabel = new JLabel ("No more space");
        noMoreSpaceLabel.setForeground (Color.RED);
        noMoreSpaceLabel.setFont (new Font ("Arial", Font.BOLD, 14));
        final int borderWidth = 2;
        noMoreSpaceLabel.setBorder (BorderFactory.createEmptyBorder (borderWidth, borderWidth, borderWidth, borderWidth));
        
        JPanel auxPanel = new JPanel ();
        auxPanel.setBorder (BorderFactory.createLineBorder (Color.RED, 2));
        auxPanel.add (noMoreSpaceLabel);
        noMoreSpacePanel = new JXPanel ();
        
        noMoreSpacePanel.add (auxPanel);

        dataMgr = DataManager.getInstance ();
        
        // Object creation
        diskUsageListener = new PropertyChangeListener ()
        {
            @Override
            public void propertyChange (PropertyChangeEvent evt)
            {
                updateDiskUsageComponent ();
            }
        };
        
        noSpaceListener = new PropertyChangeListener ()
        {
            @Override
            public void propertyChange (PropertyChangeEvent evt)
            {
                // The alarm's new value must be an Integer, and the cast fails otherwise. Any
                // nonzero value shows the badge; 0 hides it.
                boolean showNoMoreSpace = (((Integer) evt.getNewValue ()).intValue () != 0);
                showNoMoreSpace (showNoMoreSpace);
            }
        };
        
        //
        // Panel layout
        //
        GridBagConstraints gridBagConstraints = new GridBagConstraints ();
        // With full weights and BOTH fill, the chart takes all spare space in the first column and
        // spans every row.
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;

        add (diskUsage, gridBagConstraints);
        
        //
        // East: no more space message
        //
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        add (noMoreSpacePanel, gridBagConstraints);
        showNoMoreSpace (false);
        
        // Initialize content
        refreshDiskData ();
    }
    
    @Override
    protected void initCardListener ()
    {
        if (ConnectionManager.getInstance ().isConnected ())
        {
            card.addPropertyChangeListener ("DiskUsage", diskUsageListener);
            card.addPropertyChangeListener ("NoDiskSpaceAlarm", noSpaceListener);
        }
    }
    
    
    public void refreshDiskData ()
    {   
        if (card != null)
        {
            card.commandGetDiskUsage ();
        }
    }
    
    public synchronized void updateDiskUsageComponent ()
    {
        log.debug ("updateDiskUsageComponent");
        // The chart is cleared before the card check, so with no card it is left empty and not
        // showing stale data.
        diskUsage.reset ();
        
        //
        // Nothing to show without a card
        //
        if (card == null)
        {
            log.debug ("updateDiskUsageComponent - No card, aborting");
            return;
        }
        
        //
        // Look for the metrics of dir contents
        //
        
        //
        // Lookup if the lists are available in DataManager for quick data retrieval
        //
        int numClipLists = dataMgr.getClipLists ().size ();
        int numVideoEssences = dataMgr.getVideoEssences ().size ();
        int numAudioEssences = dataMgr.getAudioEssences ().size ();
        
        //
        // If all the essences are 0 (there is no data loaded in the DM) we ask
        // to the card to get the quick data.
        //
        if ( (numClipLists == 0) && (numVideoEssences == 0) && (numAudioEssences == 0))
        {
            MediaFileCount mediaFileCount = card.getMediaFileCount ();
            numClipLists = mediaFileCount.getCliplistCount ();
            numVideoEssences = mediaFileCount.getVideoEssenceCount ();
            numAudioEssences = mediaFileCount.getAudioEssenceCount ();
        }
        
        //
        // Used space by Clip lists
        ChartElement element = new ChartElement (numClipLists + " Clip lists", card.getDiskUsage ().getClipSize (), new Color (105, 105, 0));
        // The parts are added in the order clip lists, video, audio, free space, and that order
        // decides how they appear in the chart and legend.
        diskUsage.addElement (element);
        
        // Used space by Video essences
        element = new ChartElement (numVideoEssences + " Video essences", card.getDiskUsage ().getVideoSize (), new Color (0, 75, 155));
        diskUsage.addElement (element);
        
        // Used space by Audio essences
        element = new ChartElement (numAudioEssences + " Audio essences", card.getDiskUsage ().getAudioSize (), new Color (255, 128, 0));
        diskUsage.addElement (element);
            
        // Free space
        element = new ChartElement ("Free space (" + card.getPercentFreeSpace () + "%)", card.getDiskUsage ().getFreeSpace (), new Color (240, 240, 240));
        diskUsage.addElement (element);
        
        //
        // The disk size is available only if there are not playback channels
        //
        if (card.getDiskSize () == 0)
        {
            diskUsage.setInfo ("<html><Center>" + "Capacity" + "<br>" + "N/A");
            diskUsage.setToolTipText ("Capacity will be available as soon as card playback goes to STOP");
            
            // Hide the no more space panel
            showNoMoreSpace (false);
        }
        else
        {
            diskUsage.setInfo ("<html><Center>" + "Capacity" + "<br>" + U.formatDiskSize (card.getDiskSize ()));
            // Passing null removes the tooltip that explained the N/A capacity.
            diskUsage.setToolTipText (null);
        }

        //
        // Update the chart component legend contents
        // and force it to refresh the bar charts
        //
        diskUsage.updateLegend ();
        diskUsage.updateChartComponent ();
        diskUsage.repaint ();
    }
    
    /**
     * Hides or shows the "No more space" panel
     * 
     * @param flag true to show the panel, false otherwise
     */
    private void showNoMoreSpace (boolean flag)
    {
        // The state changes only when it differs, so repeated alarm events with the same value do
        // not call disolveIn or disolveOut again.
        if (isNoMoreSpaceDisplayed != flag)
        {
            isNoMoreSpaceDisplayed = flag;
            
            if (isNoMoreSpaceDisplayed)
            {
                noMoreSpacePanel.disolveIn ();
            }
            else
            {
                noMoreSpacePanel.disolveOut ();
            }
        }
    }
}
