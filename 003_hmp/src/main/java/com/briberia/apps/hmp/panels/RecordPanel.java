/*
 * Builds a Swing panel that shows the recording state of the card held by DataManager, and lets
 * the user start a recording and set its name tag. Listeners registered in the constructor, on the
 * card and on the import panel, turn playback status, post-record progress, name tag, disk-space
 * and file-transfer events into updates of the thumbnail, title and position label. They also swap
 * the button between the record action and hmp's stop action. Three volatile flags must all be
 * true for the record action to be enabled. When status returns to 0 after a recording, the clip
 * uid remembered while recording is loaded through DataManager and then cleared.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.JEditableLabel;
import com.briberia.apps.hmp.JThumbPanel;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.PlaybackStatus;
import com.briberia.apps.hmp.tools.RegexFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

public class RecordPanel extends JXPanel {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(RecordPanel.class);
	
	private JLabel currTime;
	private JLabel lblTitle;
	public JEditableLabel jNameTag = null;
	private JThumbPanel thumb = null; 
	
	private final HMPUtility hmp;
	private final Card card;
	
	private PropertyChangeListener pcl;
	private PropertyChangeListener pclImport;
	
	/**
	 * Default tag shown until the card reports one. It is updated from the card's "RecordNameTag"
	 * events and from edits in jNameTag, and it is appended to the title while recording.
	 */
	private String mRecordNameTag = "Recorded By HMP"; 
	
	/**
	 * Each flag clears one reason to block recording: a running file transfer, post-record
	 * processing (status 5) and the disk-space alarm. isRecordEnabled ANDs all three.
	 */
	private volatile boolean isRecordEnabledTransfer = true;
	private volatile boolean isRecordEnabledPostRecord = true;
	private volatile boolean isRecordEnabledSpaceAvail = true;
	
	/**
	 * Uid of the clip being recorded, captured while status is 4. -1 means no clip is waiting to
	 * be loaded once status returns to 0.
	 */
	private int lastRecordedUid = -1;
	
	private JButton recordBtn;
	
	public RecordPanel(HMPUtility hmp) {
		super();
		currTime = new JLabel();
		lblTitle = new JLabel();
		this.hmp = hmp;

		// The panel binds to the single card from DataManager, and every listener and command
		// below uses this instance.
		card = DataManager.getInstance().getCard();
		pcl = new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				final String propertyName = evt.getPropertyName();
				if("PostRecordProgress".equals(propertyName))
				{
					log.debug("pcl.propertyChange - PostRecordProgress = " + evt.getNewValue());
					// The progress value is shown as text on the thumbnail; a new value of 40
					// gives "Please wait... 40%".
					setThumbnailText("Please wait... " + evt.getNewValue().toString() + "%", JLabel.CENTER);
				}
				else
				if("RecordNameTag".equals(propertyName))
				{
					log.debug("pcl - RecordNameTag = " + evt.getNewValue());
					mRecordNameTag = evt.getNewValue().toString();
					// jNameTag is only created further down the constructor, so an event arriving
					// before then updates just the field.
					if(jNameTag != null)
					{
						jNameTag.setValue(mRecordNameTag);
					}
				}
				else
				if("playbackStatusExtended".equals(propertyName))
				{
					// The display is refreshed first, then the button is chosen from the card's
					// current status rather than from the event value.
					setCurrPlaybackStatus((PlaybackStatus) evt.getNewValue());
					// 4 = recording, 5 = post-record processing
					if(card.getPlaybackStatus() == 4)
					{
						// During recording the same button runs hmp's stopAction, so one button
						// toggles between start and stop.
						recordBtn.setAction(RecordPanel.this.hmp.stopAction);
					}
					else if(card.getPlaybackStatus() == 5)
					{
						recordBtn.setAction(recordAction);
						// Status 5 clears its flag so record stays disabled; any other status
						// except 4 sets it again.
						isRecordEnabledPostRecord = false;
						recordAction.setEnabled(isRecordEnabled());
					}
					else
					{
						recordBtn.setAction(recordAction);
						isRecordEnabledPostRecord = true;
						recordAction.setEnabled(isRecordEnabled());
					}
				}
				else
					if("NoDiskSpaceAlarm".equals(propertyName))
					{
						// An alarm value of 0 means space is available. Any other integer disables
						// recording, and a non-Integer value makes the cast throw.
						isRecordEnabledSpaceAvail = (Integer) evt.getNewValue() == 0 ? true:false;
						recordAction.setEnabled( isRecordEnabled() );
					}
					
			}
			
		};
		card.addPropertyChangeListener(pcl);		
		
		pclImport = new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				final String propertyName = evt.getPropertyName();

				if("transferingFiles".equals(propertyName))
				{
					final boolean isTransfering = (Boolean)evt.getNewValue();
					isRecordEnabledTransfer = !isTransfering; 
					recordAction.setEnabled(isRecordEnabled());
				}
			}
		};
		// The import panel's "transferingFiles" events block recording while files transfer, so
		// hmp.getImportPanel() must already exist when this panel is built.
		this.hmp.getImportPanel().addPropertyChangeListener(pclImport);		
		
		// recordAction is an instance field initializer, which Java runs before the constructor
		// body, so it is already set here and in the listeners above.
		recordBtn = new JButton(recordAction);
		
		///---------------------- Image thumb panel -----------------------############
		thumb = new JThumbPanel(350, 263, true);
		thumb.setTextColor(Color.white);
		// A blank transparent 250x140 image is the idle thumbnail, the same one
		// setCurrPlaybackStatus restores at status 0.
		setThumbnail(new BufferedImage(250, 140, BufferedImage.TYPE_INT_ARGB));
		setThumbnailText("Not Recording", JLabel.CENTER);
		JPanel thumbPan = new JPanel(new FlowLayout(FlowLayout.CENTER));
		thumbPan.add(thumb);
		
		///---------------------- Record Name tag field ----------------------------############ 
		JFormattedTextField nameTagFTF = new JFormattedTextField(
				new RegexFormatter(U.REGEX_WINDOWS_INVALID_FILENAME, true));
		nameTagFTF.setColumns(32);
		// The editor's formatter is built from U.REGEX_WINDOWS_INVALID_FILENAME; the error tooltip
		// below lists the characters it rejects.
		jNameTag = new JEditableLabel("Recording Name:", new String(mRecordNameTag), new DefaultCellEditor(nameTagFTF));
		
		 jNameTag.addPropertyChangeListener(new PropertyChangeListener() {
			 
			    public void propertyChange(PropertyChangeEvent evt) {
			        // Only a committed "value" change is handled: the tag is stored locally and
			        // sent to the card with commandSetRecordNameTag.
			        if (evt.getPropertyName().equals("value")){
			        	mRecordNameTag = evt.getNewValue().toString();
			        	card.commandSetRecordNameTag(mRecordNameTag);
			        }
			    }
			    
			});
		 
		jNameTag.setErrorTooltipText("You entered one ore more invalid character * | \\ / : \" < > ?");
		
		// This listens only to the plain "playbackStatus" property, so the tag can be edited at
		// status 0 and is locked otherwise.
		card.addPropertyChangeListener("playbackStatus", new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				
				int status = (Integer)evt.getNewValue();
				jNameTag.setEnabled(status == 0);
			}
		});
		// Set the enable status on the name tag (editable only when stopped)
		jNameTag.setEnabled( card.getPlaybackStatus() == 0);
		
		JPanel nameTagPanel = new JPanel();
		nameTagPanel.setLayout(new FlowLayout());
		nameTagPanel.setPreferredSize(new Dimension(250,50));
		jNameTag.setPreferredSize(new Dimension(300,50));
		jNameTag.setColors(Color.WHITE, Color.BLACK);
		nameTagPanel.add(jNameTag);
		
		///---------------------- Time and button panel -----------------------############
		JPanel currTimePanel = new JPanel();
		currTimePanel.setLayout(new BoxLayout(currTimePanel, BoxLayout.PAGE_AXIS));
		
		///--------- Current time panel ----------------
		JPanel timePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		
		// setCurrPlaybackStatus overwrites this placeholder with the position text from each
		// status event.
		currTime = new JLabel("Current position (HH:MM:SS)");
		currTime.setFont(new Font("Arial", Font.PLAIN, 12));
		
		timePanel.add(currTime);
		timePanel.add(recordBtn);
		currTimePanel.setPreferredSize(new Dimension(150, 50));
		currTimePanel.add(timePanel);

		///--------- main layout ----------------
		setLayout(new BorderLayout());

		lblTitle.setFont(new Font("Arial", Font.BOLD, 24));
		lblTitle.setForeground(Color.white);
		JPanel titlePan = new JPanel(new FlowLayout(FlowLayout.CENTER));
		// setCurrPlaybackStatus changes this to "Recording  [uid] tag" at status 4 and back to
		// this text after the clip is loaded.
		setTitle("Record Panel");
		
		titlePan.add(lblTitle);
		titlePan.setOpaque(true);
		titlePan.setBackground(Color.black);
		
		thumbPan.setOpaque(true);
		thumbPan.setBackground(Color.black);
		
		JPanel thumbTagPanel = new JPanel(new BorderLayout());
		thumbTagPanel.add(thumbPan, BorderLayout.CENTER);
		JPanel nameTagTempPanel = new JPanel(new FlowLayout());
		// A Swing component has only one parent, so this add moves jNameTag from nameTagPanel into
		// the black strip under the thumbnail.
		nameTagTempPanel.add(jNameTag);
		nameTagTempPanel.setOpaque(true);
		nameTagTempPanel.setBackground(Color.black);
		thumbTagPanel.add(nameTagTempPanel, BorderLayout.SOUTH);
		
		// Layout: title at the top, thumbnail with name tag in the centre, position label and
		// record button at the bottom.
		JPanel root = new JPanel(new BorderLayout());
		root.add(titlePan, BorderLayout.NORTH);
		root.add(thumbTagPanel, BorderLayout.CENTER);
		root.add(currTimePanel, BorderLayout.SOUTH);
		
		add(root, BorderLayout.CENTER);
	}
	
	public String getTitle()
	{
		return lblTitle.getText();
	}
	
	public void setTitle(String s)
	{
		lblTitle.setText(s);
	}
	
	/**
	 * Sets the image, resets the text colour to white and revalidates this panel and
	 * hmp.mainPanel, when present, so the new image is laid out.
	 */
	private void setThumbnail(BufferedImage img)
	{
		if(thumb == null)
		{
			thumb = new JThumbPanel(400, 300, true);
		}
		thumb.setTextColor(Color.white);
		
		thumb.setAlignmentX(Component.CENTER_ALIGNMENT);
		thumb.setAlignmentY(Component.CENTER_ALIGNMENT);
		thumb.setThumb(img);
		
		thumb.invalidate();
		validate();
		if(hmp.mainPanel != null)
			hmp.mainPanel.validate();
	}
	
	/**
	 * Example: a running transfer makes this false, so the action stays disabled even with space
	 * available and no post-record processing.
	 */
	private boolean isRecordEnabled()
	{
		return isRecordEnabledPostRecord && isRecordEnabledTransfer && isRecordEnabledSpaceAvail;
	}
	
	/**
	 * Trace: status 4 with uid 12 paints red, stores 12 and titles "Recording  [12] tag". Status 5
	 * paints gold. Status 0 loads clip list 12, resets the uid to -1 and restores the idle title
	 * and image.
	 */
	private void setCurrPlaybackStatus( PlaybackStatus ps )
	{
		// A null event value leaves the whole display unchanged, including the position label.
		if(ps==null) return;

		currTime.setText("Current position (" + ps.toString() + ")");
	
		// The branch uses the card's status code, not the PlaybackStatus object, which only
		// supplies the position text and uid.
		if(card.getPlaybackStatus() == 0)
		{
			if(lastRecordedUid != -1) //reset title and image 
			{
				setThumbnailText("Updating clip...", JLabel.CENTER);
				
				try {
					// On failure the error is logged and shown, but the uid is still reset below,
					// so the load is not retried on later stopped events.
					DataManager.getInstance().loadNewCliplist(lastRecordedUid);
				} catch (Exception e) {
					log.error("setCurrPlaybackStatus - Unable to retrieve newly recorded clip " + lastRecordedUid, e);
					U.warnmsg(this, "Unable to load the newly recorded clip from card.\nIt won't appear in the lists.\nTry Refresh all.");
				}
				
				lastRecordedUid = -1;
				setTitle("Record Panel");
			}
			setThumbnail(new BufferedImage(250, 140, BufferedImage.TYPE_INT_ARGB));
			setThumbnailText("Not Recording", JLabel.CENTER);
			recordAction.setEnabled(isRecordEnabled());
		}
		else if(card.getPlaybackStatus() == 4)
		{
			BufferedImage img = new BufferedImage(250, 140, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g;

			g = (Graphics2D)img.getGraphics();
            // A dark red fill marks an active recording.
            g.setColor(new Color(153, 9, 0));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
			setThumbnail(img);

			lastRecordedUid = ps.getRcvdCurrUid();
			setThumbnailText("Recording", JLabel.CENTER);
			setTitle("Recording  [" + lastRecordedUid + "] " + mRecordNameTag );
		}
		else if(card.getPlaybackStatus() == 5)
		{
            BufferedImage img = new BufferedImage(250, 140, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g;

            g = (Graphics2D)img.getGraphics();
            // A gold fill marks post-record processing.
            g.setColor(new Color(255, 215, 0));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            setThumbnail(img);
			
            // This must follow setThumbnail, which resets the text colour to white; black text is
            // then drawn on the gold background.
            thumb.setTextColor(Color.black);

			setThumbnailText("Please wait...", JLabel.CENTER);
			recordAction.setEnabled(isRecordEnabled());
		}
	}
	
	/**
	 * The one-argument overload right-aligns the text.
	 */
	public void setThumbnailText(String s)
	{
		setThumbnailText(s, JLabel.RIGHT);
	}
	
	public void setThumbnailText(String s, int align)
	{
		// Every call resets the thumbnail font to Arial bold 36.
		thumb.setFont(new Font("Arial", Font.BOLD, 36) );
		thumb.setText(s, align);
		
		thumb.validate();
	}
	
	private Action recordAction = new AbstractAction("Record", ImageManager.recSmall) {
		private static final long serialVersionUID = 320L;

		@Override
		public void actionPerformed(ActionEvent evt) {
			
			log.info("recordAction - Button Record Pressed");
			// Always sends commandRecord(0); whether the button can fire is governed by setEnabled
			// calls driven by the three flags.
			card.commandRecord(0);
		}
	};
		
}
