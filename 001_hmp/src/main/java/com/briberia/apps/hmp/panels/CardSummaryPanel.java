/*
 * Shows a disk usage chart for the card held by DataManager. The constructor registers a
 * "DiskUsage" listener on that card, adds the chart, then calls refreshDiskData, which only asks
 * the card for fresh figures. When the card fires "DiskUsage", the listener calls
 * updateDiskUsageComponent. That method clears the chart and adds four segments: clip lists, video
 * essences and audio essences, labelled with counts from DataManager, plus free space. Segment
 * sizes come from the card's usage figures.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.DiskUsageComponent;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.data.DataManager;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Panel that Obtains the information from DataManager and shows a summary of
 * used and free space
 */
public class CardSummaryPanel extends JPanel {

    private static final long serialVersionUID = 320L;
    private static Logger log = Logger.getLogger(CardSummaryPanel.class);
    public DiskUsageComponent diskUsage = new DiskUsageComponent();
    private Card card;
    /**
     * Singleton reference used both to obtain the card and to count clip lists and essences on
     * every rebuild.
     */
    private DataManager dataMgr = DataManager.getInstance();
    /**
     * Kept in a field so the listener object registered on the card stays reachable from the
     * panel.
     */
    private PropertyChangeListener pcl;

    /**
     * Creates a new instance of CardSummaryPanel
     */
    public CardSummaryPanel() {
        // Read once; the chart follows this card object even if DataManager later hands out
        // another one.
        card = dataMgr.getCard();

        // update the diskusage component when disk stats change
        pcl = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateDiskUsageComponent();
            }
        };
        // Registered before refreshDiskData is called at the end of the constructor, so the
        // "DiskUsage" event caused by that first request reaches updateDiskUsageComponent.
        card.addPropertyChangeListener("DiskUsage", pcl);
        //*******************************************  GUI *****************************************
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        add(diskUsage, gbc);
        diskUsage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // checks the disk space
        refreshDiskData();
    }

    /**
     * Refresh the information on the capacity/usage in the card
     */
    public void refreshDiskData() {
        // Sends the request and returns; the chart changes only when the card later fires
        // "DiskUsage".
        card.commandGetDiskUsage();
    }

    /**
     * Refills the disk usage component with the actual card information
     */
    public synchronized void updateDiskUsageComponent() {
        log.info("updateDiskUsageComponent");

        // The reset comes before the null check, so with no card the chart is left empty rather
        // than showing stale segments.
        diskUsage.reset();

        if (card == null) {
            log.debug("updateDiskUsageComponent - No card, aborting");
            return;
        }

        DiskUsageComponent.Element e;
        int cliplistCount;

        // cliplistCount is reused for all three counts; each count only labels its segment, while
        // the segment size comes from the card's usage figures.
        cliplistCount = dataMgr.getClipLists().size();
        e = diskUsage.new Element(cliplistCount + " Clip lists", card.getDiskUsage().getClipSize(), new Color(105, 105, 0));

        diskUsage.addElement(e);

        cliplistCount = dataMgr.getVideoEssences().size();
        e = diskUsage.new Element(cliplistCount + " Video essences", card.getDiskUsage().getVideoSize(), new Color(0, 75, 155));

        diskUsage.addElement(e);

        cliplistCount = dataMgr.getAudioEssences().size();
        e = diskUsage.new Element(cliplistCount + " Audio essences", card.getDiskUsage().getAudioSize(), new Color(255, 128, 0));

        diskUsage.addElement(e);

        Color COLOR_AVAILABLE = new Color(240, 240, 240);
        // Label includes the card's free percentage, e.g. a card reporting 40 becomes "Free space
        // (40%)", drawn in light grey.
        e = diskUsage.new Element("Free space (" + card.getPercentFreeSpace() + "%)", card.getDiskUsage().getFreeSpace(), COLOR_AVAILABLE);
        diskUsage.addElement(e);
        // The centre text is HTML so "Capacity" and the formatted size sit on two centred lines.
        diskUsage.setInfo("<html><Center>Capacity<br>" + U.formatDiskSize(card.getDiskSize()));
        // Legend and chart are rebuilt only after all four elements are added, then repainted
        // once.
        diskUsage.updateLegend();
        diskUsage.updateChartComponent();
        diskUsage.repaint();
    }
}
