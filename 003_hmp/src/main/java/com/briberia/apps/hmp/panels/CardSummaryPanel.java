/*
 * Displays how the card's disk is split between clip lists, video essences, audio essences and
 * free space, next to a red "No more space" notice. The constructor registers two listeners on the
 * Card held by DataManager. "DiskUsage" events rebuild the chart through updateDiskUsageComponent,
 * and "NoDiskSpaceAlarm" events fade the notice in or out. refreshDiskData only sends a request to
 * the card. The chart is filled later, by the listener, once the card's reply fires "DiskUsage".
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.DiskUsageComponent;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.data.DataManager;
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

public class CardSummaryPanel extends JXPanel {
	private static final long serialVersionUID = 320L;
	private static Logger log = Logger.getLogger(CardSummaryPanel.class);
	private DiskUsageComponent diskUsage = new DiskUsageComponent();
	/**
	 * Holds the red-bordered message. It starts hidden and is dissolved in or out only by the
	 * alarm listener.
	 */
	private JXPanel noMoreSpacePanel;

	private Card card;
	private DataManager dataMgr;
	/**
	 * Both listeners are registered on card in the constructor, under "DiskUsage" and
	 * "NoDiskSpaceAlarm" respectively.
	 */
	private PropertyChangeListener diskUsageListener, noSpaceListener;

	public CardSummaryPanel() {
		JLabel message = new JLabel("No more space");
		message.setForeground(Color.RED);
		message.setFont(new Font("Arial", Font.BOLD, 14));
		int p = 2;
		message.setBorder(BorderFactory.createEmptyBorder(p, p, p, p));
		JPanel p1 = new JPanel();
		p1.setBorder(BorderFactory.createLineBorder(Color.RED, 2));
		p1.add(message);
		
		noMoreSpacePanel = new JXPanel();
		noMoreSpacePanel.add(p1);
		
		dataMgr = DataManager.getInstance();
		this.card = dataMgr.getCard();
		
		// This will trigger when DiskUsage is updated from Card
		diskUsageListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
					CardSummaryPanel.this.updateDiskUsageComponent();
			}
		};
		
		// This will trigger when NoDiskSpaceAlarm is updated from Card
		noSpaceListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// The new value is cast to Integer. A value of 0 hides the notice, and any other
				// value shows it.
				if((Integer)evt.getNewValue()==0)
					noMoreSpacePanel.disolveOut();
				else
					noMoreSpacePanel.disolveIn();
			}
		};

		card.addPropertyChangeListener("DiskUsage", diskUsageListener);
		card.addPropertyChangeListener("NoDiskSpaceAlarm", noSpaceListener);

		// Construct the UI
		GridBagConstraints c = new GridBagConstraints();
		// The chart sits in column 0, spans all rows, takes the spare space and fills both ways,
		// so it grows with the panel.
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		add(diskUsage, c);
		// The notice goes in column 1 at its natural size, pinned to the east edge. The weights
		// set above still apply to it.
		c.gridx = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		add(noMoreSpacePanel, c);
		
		// Hidden at start, so the notice appears only after the card reports a nonzero alarm.
		noMoreSpacePanel.disolveOut();
		
		// Initialize the panel
		refreshDiskData();
	}
	
	public void refreshDiskData() {
		// Trigger a reply from the card
		card.commandGetDiskUsage();
	}

	/**
	 * synchronized, so overlapping calls on this panel cannot interleave the reset with adding the
	 * four elements.
	 */
	public synchronized void updateDiskUsageComponent() {
		log.info("updateDiskUsageComponent");

		// Cleared first, so each update replaces the slices instead of appending four more.
		diskUsage.reset();
		
		// If the card has been removed, this panel is abandoned
		if (card == null) {
			log.debug("updateDiskUsageComponent - No card, aborting");
			return;
		}

		// Each slice label pairs an item count from DataManager with a size reported by the card.
		// For example, 3 clip lists give the label "3 Clip lists", sized by getClipSize.
		int nb = dataMgr.getClipLists().size();
		ChartElement e = new ChartElement(nb + " Clip lists",	card.getDiskUsage().getClipSize(), new Color(105, 105, 0));
		diskUsage.addElement(e);
		
		nb = dataMgr.getVideoEssences().size();
		e = new ChartElement(nb + " Video essences",	card.getDiskUsage().getVideoSize(), new Color(0, 75, 155));
		diskUsage.addElement(e);
		
		nb = dataMgr.getAudioEssences().size(); 
		e = new ChartElement(nb + " Audio essences",	card.getDiskUsage().getAudioSize(), new Color(255, 128, 0));
		diskUsage.addElement(e);
		// The free-space label carries the card's percentage, for example "Free space (40%)", and
		// its slice is sized by getFreeSpace.
		e = new ChartElement("Free space (" + card.getPercentFreeSpace() + "%)", card.getDiskUsage().getFreeSpace(), new Color(240, 240, 240));
		diskUsage.addElement(e);
		
		// The legend and chart are rebuilt only after all four elements and the capacity text are
		// set, and are then repainted.
		diskUsage.setInfo("<html><Center>Capacity<br>" + U.formatDiskSize(card.getDiskSize()));
		diskUsage.updateLegend();
		diskUsage.updateChartComponent();
		diskUsage.repaint();
		
	}

}
