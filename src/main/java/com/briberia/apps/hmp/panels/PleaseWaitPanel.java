/*
 * Black status panel with an animated throbber, a bold headline and five smaller status lines that
 * are animated in when their text changes. One property change listener is registered with the
 * DataManager singleton and with the current card. For each loading or conversion event it updates
 * a pair of stage flags and then rebuilds every small line from those flags. The lines keep a
 * fixed order, and the audio line appears only when the card's option reports audio, which moves
 * the later lines up one slot.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.data.CardOption;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

public class PleaseWaitPanel 
extends ConnectionDependentPanel {
	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(PleaseWaitPanel.class);
	
	private JLabel bigStatus;
	
	/**
	 * Five slots are enough for updatePleaseWaitPanel, which writes at most five lines (audio,
	 * video, clip lists, thumbnails, conversion), so its index stays within 0 to 4.
	 */
	private JLabel[] smallStatus = new JLabel[5];

	/**
	 * Each label sits in its own panel, which setStatus validates and calls disolveIn on whenever
	 * that line's text changes.
	 */
	private JXPanel[] smallStatusPanel = new JXPanel[5];
	
	/**
	 * A "Loading" event resets the matching flag to false and a "Loaded" event sets it to true;
	 * false is shown with a trailing ellipsis, true with "Completed."
	 */
	private boolean audioLoadStatus = false;
	private boolean videoLoadStatus = false;
	private boolean cliplistLoadStatus = false;
	private boolean thumbnailLoadStatus = false;
	/**
	 * Becomes true on either conversion event and is never reset, so once a conversion has been
	 * seen its line keeps showing.
	 */
	private boolean isUpgradingVersion = false;
	private boolean upgradeVersionStatus = false;

	private PropertyChangeListener densitePcl;
	
	public JLabel throbber;
	/**
	 * Repaints the throbber each time the shared throbber image changes, which is what animates
	 * it.
	 */
	private ImageCache.ImageListener mainThrobberImageListener = new ImageCache.ImageListener(){
		public void imageChanged(ImageCache.SmartImage si) {
			throbber.repaint();
		}
	};
		
	public PleaseWaitPanel(){
		super();
		throbber = new JLabel("", ImageManager.mainThrobber, JLabel.RIGHT);
		ImageManager.mainThrobber.addImageListener(mainThrobberImageListener);
		throbber.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
		throbber.setAlignmentY(Component.CENTER_ALIGNMENT);
		throbber.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		
		bigStatus = new JLabel("", JLabel.LEFT);
		bigStatus.setFont(new Font("Arial", Font.BOLD, 16));
		bigStatus.setAlignmentY(Component.CENTER_ALIGNMENT);
		bigStatus.setAlignmentX(Component.CENTER_ALIGNMENT);
		bigStatus.setForeground(Color.white);
		
		for (int i = 0; i < smallStatus.length; i++){
			smallStatus[i] = new JLabel("", JLabel.LEFT);
			smallStatus[i].setFont(new Font("Arial", Font.PLAIN, 12));
			smallStatus[i].setForeground(Color.white);
			smallStatus[i].setAlignmentY(Component.CENTER_ALIGNMENT);
			smallStatus[i].setAlignmentX(Component.LEFT_ALIGNMENT);
			
			smallStatusPanel[i] = new JXPanel();
			smallStatusPanel[i].setAlignmentY(Component.CENTER_ALIGNMENT);
			smallStatusPanel[i].setAlignmentX(Component.LEFT_ALIGNMENT);
			
			smallStatusPanel[i].setOpaque(false);
			smallStatusPanel[i].setLayout(new BorderLayout());
		
			smallStatusPanel[i].add(smallStatus[i], BorderLayout.LINE_START);


		}
		
		setLayout(new GridBagLayout());
		
		// one constraints object is shared, so earlier settings carry over
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		// The ipadx of 10 set here also applies to the headline, the empty label and every status
		// row.
		gbc.ipadx = 10;
		add(throbber, gbc);
	
		gbc.gridx = 1;
		gbc.gridy = 1;
		add(bigStatus, gbc);
		
		// An empty label in column 0, widened by the inherited ipadx, gives the grid a narrow
		// column to the left of the content.
		gbc.gridx = 0;
		gbc.gridy = 2;
		JLabel dummy = new JLabel("");
		add(dummy, gbc);
		
		for (int i = 0; i < smallStatus.length; i++){
			gbc.gridx = 1;
			gbc.gridy = 2+i;
			// HORIZONTAL fill stretches each row panel to the column width, so its left-anchored
			// label lines up with the rows above and below.
			gbc.fill = GridBagConstraints.HORIZONTAL;
			
			add(smallStatusPanel[i], gbc);
		}
		
		setOpaque(true);
		setBackground(Color.black);	
		
		initListeners();
	}
	
	/**
	 * Adds the same listener to the card, and does nothing while card or densitePcl is null;
	 * densitePcl only exists after initListeners has run in the constructor.
	 */
	protected void initCardListener(){
		if (card != null && densitePcl != null)
			card.addPropertyChangeListener(densitePcl);
	}
	
	/**
	 * All five lines are blanked first, so text left from an earlier status does not remain under
	 * the new headline.
	 */
	public void setStatus(String bigStatus, String smallStatus0){
		clearStatus();
		
		this.bigStatus.setText(bigStatus);
		setStatus(0, smallStatus0);
	}
	
	public void setStatus(String smallStatus0){
		setStatus(0, smallStatus0);
	}

	public void clearStatus(){
		for (int i = 0; i < smallStatus.length; i++){
			setStatus(i, "");
		}
	}
	
	/**
	 * Indices past the last slot are ignored, and val must be non-null because equals is called on
	 * it. Returning early on identical text means a line that did not change is not animated
	 * again, even though updatePleaseWaitPanel rewrites every line on each event.
	 */
	public void setStatus(int which, String val){
		if (which >= smallStatus.length)
			return;
		
		if (val.equals(smallStatus[which].getText())){
			return;
		}
		
		smallStatus[which].setText(val);
		smallStatusPanel[which].validate();
		smallStatusPanel[which].disolveIn();
	}
	
	private void initListeners(){
		// Dispatches on the property name; unmatched names, and "ClipsLoading", change nothing and
		// trigger no redraw.
		densitePcl = new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent e) {
				String property = e.getPropertyName();
				
				if ("AudioEssencesLoading".equals(property)){
					log.debug("dataPcl.propertyChange - loadingAudioEssences = " + e.getNewValue());
					audioLoadStatus = false;
					updatePleaseWaitPanel();
				}else if ("VideoEssencesLoading".equals(property)){
					log.debug("dataPcl - loadingVideoEssences = " + e.getNewValue());
					videoLoadStatus = false;
					updatePleaseWaitPanel();
				}else if ("ClipsLoading".equals(property)){
					// clip loading is not shown on this panel
				}else if ("CliplistsLoading".equals(property)){
					log.debug("dataPcl.propertyChange - loadingCliplists = " + e.getNewValue());
					cliplistLoadStatus = false;
					updatePleaseWaitPanel();
				}else if ("ThumbnailsLoading".equals(property)){
					log.debug("dataPcl.propertyChange - loadingThumbnails = " + e.getNewValue());
					thumbnailLoadStatus = false;
					updatePleaseWaitPanel();
				}else if ("ConvertClipsStarted".equals(property)){
					log.debug("dataPcl.propertyChange - ConvertClipsStarted = " + e.getNewValue());
					// Turns the conversion line on in its in-progress state.
					isUpgradingVersion = true;
					upgradeVersionStatus = false;
					updatePleaseWaitPanel();
				}else if ("AudioEssencesLoaded".equals(property)){
					log.debug("dataPcl.propertyChange - loadAudioEssences = " + e.getNewValue());
					audioLoadStatus = true;
					updatePleaseWaitPanel();
				}else if ("VideoEssencesLoaded".equals(property)){
					log.debug("dataPcl.propertyChange - loadedVideoEssences = " + e.getNewValue());
					videoLoadStatus = true;
					updatePleaseWaitPanel();
				}else if ("CliplistsLoaded".equals(property)){
					log.debug("dataPcl - loadCliplists = " + e.getNewValue());
					cliplistLoadStatus = true;
					updatePleaseWaitPanel();
				}else if ("ThumbnailsLoaded".equals(property)){
					log.debug("dataPcl.propertyChange - loadedThumbnails = " + e.getNewValue());
					thumbnailLoadStatus = true;
					updatePleaseWaitPanel();
				}else if ("ConvertClipsCompleted".equals(property)){
					log.debug("dataPcl.propertyChange - ConvertClipsCompleted = " + e.getNewValue());
					isUpgradingVersion = true;
					upgradeVersionStatus = true;
					updatePleaseWaitPanel();
				}else if ("CardOption".equals(property)){
					// The new value must be a CardOption or the cast fails. The redraw picks up a
					// changed audio option, which adds or removes the audio line.
					CardOption co = (CardOption) e.getNewValue();
					log.debug("cardPropertyChangeListener.propertyChange - " + co);
					updatePleaseWaitPanel();
				}
			}
		};
		
		
		DataManager.getInstance().addPropertyChangeListener(densitePcl);
		// The card may still be null at this point; initCardListener attaches the listener once a
		// card is available.
		if (card != null)
			card.addPropertyChangeListener(densitePcl);
	}
	
	private void updatePleaseWaitPanel(){
		// will rewrite the please wait panel based on current data status
		log.debug("updatePleaseWaitPanel");

		String audioMessage = "";
		String videoMessage = "";
		String cliplistsMessage = "";
		String thumbnailMessage = "";
		String upgradeMessage = "";
		
		int index = 0;
		// Requires a non-null card and card option. With audio, the lines are audio 0, video 1,
		// clip lists 2, thumbnails 3 and conversion 4; without audio each line moves up one slot,
		// so conversion uses slot 3.
		if (card.getCardOption().getAudioOption()){
			if (audioLoadStatus){
				audioMessage = "Loading Audio Essences. Completed.";
			}else{
				audioMessage = "Loading Audio Essences...";
			}
			setStatus(index++, audioMessage);
		}
		
		if (videoLoadStatus){
			videoMessage = "Loading Video Essences. Completed.";
		}else{
			videoMessage = "Loading Video Essences...";
		}
		setStatus(index++, videoMessage);
		
		if (cliplistLoadStatus){
			cliplistsMessage = "Loading Clip Lists. Completed.";
		}else{
			cliplistsMessage = "Loading Clip Lists...";
		}
		setStatus(index++, cliplistsMessage);
		
		if (thumbnailLoadStatus){
			thumbnailMessage = "Loading Thumbnails. Completed.";
		}else{
			thumbnailMessage = "Loading Thumbnails...";
		}
		setStatus(index++, thumbnailMessage);

		// The conversion line is added last, and only after a conversion event has arrived.
		if (isUpgradingVersion){
			if (upgradeVersionStatus){
				upgradeMessage = "Converting files from previous version. Completed.";
			}else{
				upgradeMessage = "Converting files from previous version...";
			}
			setStatus(index++, upgradeMessage);
		}
	}

}
