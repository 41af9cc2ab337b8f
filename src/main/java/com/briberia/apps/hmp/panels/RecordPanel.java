/*
 * Builds the Swing tab that lets a user start a recording on the connected card, edit the
 * recording's name tag, and watch its progress in a coloured thumbnail. One listener on the
 * inherited card receives property-change events. Through them it swaps between the record view
 * and an "enable record mode" view, changes the record button between record and stop, and gates
 * recording on three flags. A second card listener locks name editing while the player is not
 * stopped. When a recording ends, the clip uid captured while recording is used once to load the
 * new clip list.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.JEditableLabel;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.DensiteManager;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.PlaybackStatus;
import com.briberia.apps.hmp.tools.RegexFormatter;
import com.briberia.apps.hmp.ui.document.JTextFieldLimit;
import com.briberia.apps.hmp.ui.renderer.JThumbPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

/**
 * Holds the two alternative contents, mainRecordWindow and switchToRecordPanel; only one is
 * attached at a time, chosen by the last CardMode event.
 */
public class RecordPanel extends ConnectionDependentPanel {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(RecordPanel.class);
	/**
	 * Used only for unique names: a record press at 14:05:09 sends a tag ending in "_14h05m09",
	 * after "CLIP_" and the date.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd_HH'h'mm'm'ss");
	private JPanel mainRecordWindow;
	private JPanel switchToRecordPanel;
	private JButton switchToRecordButton;
	// 0 = video mode, 1 = record mode
	private int cardMode = Card.MODE_PLAYBACK;

	private JButton recordBtn;
	/**
	 * Its value is written both by the user (pushed to the card) and by RecordNameTag events from
	 * the card.
	 */
	public JEditableLabel jNameTag = null;

	private JThumbPanel thumb = null;
	private JLabel currTime = new JLabel();
	private JLabel lblTitle = new JLabel();
	private JCheckBox chkUniqueNameMode = new JCheckBox();
	private boolean isUniqueNameModeEnabled = false;

	private final HMPUtility hmp;

	// handle property change events
	private PropertyChangeListener pcl = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent pce) {
			// Events arrive from the card; each branch reads getNewValue() with the type that
			// property is expected to carry.
			String propName = pce.getPropertyName();

			if ("PostRecordProgress".equals(propName)) {
				log.debug("pcl.propertyChange - PostRecordProgress = " + pce.getNewValue());
				setThumbnailText("Please wait... " + pce.getNewValue().toString() + "%", SwingConstants.CENTER);
			} else if ("RecordNameTag".equals(propName)) {
				log.debug("pcl - RecordNameTag = " + pce.getNewValue());

				// Keeping the tag here lets the title and the unchecked unique-name box restore
				// the last known name.
				mRecordNameTag = pce.getNewValue().toString();

				if (jNameTag != null)
					jNameTag.setValue(mRecordNameTag);

			} else if ("playbackStatusExtended".equals(propName)) {
				// The button choice reads the card's own status, not the event value, after the
				// thumbnail and time label are updated.
				setCurrPlaybackStatus((PlaybackStatus) pce.getNewValue());
				// playback status: 4 = recording, 5 = post record
				if (card.getPlaybackStatus() == DensiteManager.CLIP_RECORD)
					recordBtn.setAction(hmp.stopAction);
				else if (card.getPlaybackStatus() == DensiteManager.CLIP_POST_RECORD) {// Record not enabled during post record
					// During post-record the button shows Record again but stays disabled, because
					// this flag joins the AND in isRecordEnabled().
					recordBtn.setAction(recordAction);
					isRecordEnabledPostRecord = false;
					recordAction.setEnabled(isRecordEnabled());
				} else {
					// Any other status clears the post-record block; recording may still be
					// blocked by the space flag.
					recordBtn.setAction(recordAction);
					isRecordEnabledPostRecord = true;
					recordAction.setEnabled(isRecordEnabled());
				}
			} else if ("NoDiskSpaceAlarm".equals(propName)) {
				// The new value must be an Integer; 0 means space is available and any other value
				// disables recording.
				isRecordEnabledSpaceAvail = (Integer) pce.getNewValue() == 0;
				recordAction.setEnabled(isRecordEnabled());
			} else if ("CardMode".equals(propName)) {
				// Swapping children after layout needs the validate and repaint below, or the old
				// pane stays on screen.
				cardMode = (Integer) pce.getNewValue();
				// Switch main pane of this tab
				removeAll();
				if (cardMode == Card.MODE_RECORD)
					add(mainRecordWindow, BorderLayout.CENTER);
				else
					add(switchToRecordPanel, BorderLayout.CENTER);
				// Moves focus to the switch button or the record button, matching the pane just
				// attached.
				requestFocusInWindow();
				validate();
				repaint();
			}
		}
	};

	private String mRecordNameTag = "Recorded By HMP";
	/**
	 * The three flags are ANDed by isRecordEnabled(); they are volatile because they are written
	 * from event callbacks.
	 */
	private volatile boolean isRecordEnabledTransfer = true;
	private volatile boolean isRecordEnabledPostRecord = true;
	private volatile boolean isRecordEnabledSpaceAvail = true;

	/**
	 * -1 means no recording is pending; otherwise it holds the uid seen while recording, consumed
	 * once the card is stopped.
	 */
	private int lastRecordedUid = -1;

	private Action recordAction = new AbstractAction("Record", ImageManager.recSmall) {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent event) {
			log.info("recordAction - Button Record Pressed");
			// In unique mode the tag is sent first, so the card already has the new name when the
			// record command follows.
			if (isUniqueNameModeEnabled)
				card.commandSetRecordNameTag("CLIP_" + dateFormatter.format(new Date(System.currentTimeMillis())));

			card.commandRecord(0);
		}
	};

	/**
	 * The card may not yet exist here, so card-dependent set-up is guarded or deferred to
	 * initCardListener().
	 */
	public RecordPanel(final HMPUtility hmp) {
		this.hmp = hmp;

		recordBtn = new JButton(recordAction);

		// Thumbnail
		thumb = new JThumbPanel(350, 263, true);
		thumb.setTextColor(Color.white);
		// Starts with a blank 250x140 image so the thumbnail has content before any status event.
		setThumbnail(new BufferedImage(250, 140, BufferedImage.TYPE_INT_ARGB));
		setThumbnailText("Not Recording", SwingConstants.CENTER);

		JPanel thumbPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		thumbPanel.add(thumb);

		// The field's document is a JTextFieldLimit built with 32, and the factory returns one
		// shared RegexFormatter over U.REGEX_WINDOWS_INVALID_FILENAME for every request.
		JTextFieldLimit limit = new JTextFieldLimit(32);

		JFormattedTextField.AbstractFormatterFactory fmtfact = new JFormattedTextField.AbstractFormatterFactory() {

			JFormattedTextField.AbstractFormatter fmt = new RegexFormatter(U.REGEX_WINDOWS_INVALID_FILENAME, true);

			@Override
			public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField source) {
				return fmt;
			}
		};

		JFormattedTextField field = new JFormattedTextField();
		field.setDocument(limit);
		field.setFormatterFactory(fmtfact);
		field.setColumns(50);

		// Name tag
		jNameTag = new JEditableLabel("Recording Name:", new String(mRecordNameTag), new DefaultCellEditor(field));
		jNameTag.setFont(new java.awt.Font("Arial", Font.PLAIN, 16));
		// Only non-null "value" changes are sent to the card, so the card's tag follows user
		// edits.
		jNameTag.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (event.getPropertyName().equals("value")) {
					if (event.getNewValue() != null) {
						mRecordNameTag = event.getNewValue().toString();
						card.commandSetRecordNameTag(mRecordNameTag);
					}
				}
			}
		});
		jNameTag.setErrorTooltipText("You entered one ore more invalid character * | \\ / : \" < > ?");

		// Editing is allowed only while the card reports stopped; with no card it starts disabled.
		if (card != null)
			jNameTag.setEnabled(card.getPlaybackStatus() == DensiteManager.CLIP_STOPPED);
		else
			jNameTag.setEnabled(false); // Disabled by default

		JPanel nameTagPanel = new JPanel();
		nameTagPanel.setLayout(new FlowLayout());
		nameTagPanel.setPreferredSize(new Dimension(400, 50));
		jNameTag.setPreferredSize(new Dimension(550, 30));
		jNameTag.setColors(Color.WHITE, Color.BLACK);
		nameTagPanel.add(jNameTag);

		// Control Panel (Record Only)
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.PAGE_AXIS));

		// Group: record button and current time
		JPanel recordRowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		currTime = new JLabel("Current position (HH:MM:SS)");
		currTime.setFont(new Font("Arial", Font.PLAIN, 12));

		recordRowPanel.add(currTime);
		recordRowPanel.add(recordBtn);
		controlPanel.setPreferredSize(new Dimension(150, 50));

		controlPanel.add(recordRowPanel);

		// Title
		lblTitle.setFont(new java.awt.Font("Arial", Font.BOLD, 24)); // NOI18N
		lblTitle.setForeground(Color.white);

		JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		setTitle("Record Panel");
		titlePanel.add(lblTitle);
		titlePanel.setOpaque(true);
		titlePanel.setBackground(Color.BLACK);
		thumbPanel.setOpaque(true);
		thumbPanel.setBackground(Color.BLACK);

		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(thumbPanel, BorderLayout.CENTER);

		// Name tag panel
		JPanel nameTagRowPanel = new JPanel(new BorderLayout());
		nameTagRowPanel.add(jNameTag, BorderLayout.SOUTH);

		chkUniqueNameMode.setBackground(Color.BLACK);
		chkUniqueNameMode.setForeground(Color.WHITE);
		chkUniqueNameMode.setFont(jNameTag.getFont());
		chkUniqueNameMode.setText("Use unique record name : CLIP_YYYY-MM-DD_HHhMMmSS");
		chkUniqueNameMode.setHorizontalTextPosition(SwingConstants.LEFT);
		chkUniqueNameMode.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// While checked, the label shows a placeholder and cannot be edited; unchecking
				// restores the stored tag.
				isUniqueNameModeEnabled = e.getStateChange() == ItemEvent.SELECTED;
				jNameTag.setEnabled(!isUniqueNameModeEnabled);
				if (isUniqueNameModeEnabled)
					jNameTag.setValue("Name will be given on each Record");
				else
					jNameTag.setValue(mRecordNameTag);
			}

		});

		nameTagRowPanel.add(chkUniqueNameMode, BorderLayout.NORTH);
		nameTagRowPanel.setOpaque(true);
		nameTagRowPanel.setBackground(Color.BLACK);

		JPanel nameTagWrapperPanel = new JPanel(new FlowLayout());
		nameTagWrapperPanel.setBackground(Color.BLACK);
		nameTagWrapperPanel.add(nameTagRowPanel);

		centerPanel.add(nameTagWrapperPanel, BorderLayout.SOUTH);

		// add each main panel
		JPanel mainWindow = new JPanel(new BorderLayout());
		mainWindow.add(titlePanel, BorderLayout.NORTH);
		mainWindow.add(centerPanel, BorderLayout.CENTER);
		mainWindow.add(controlPanel, BorderLayout.SOUTH);

		// Initialize main panel
		mainRecordWindow = new JPanel();
		mainRecordWindow.setLayout(new BorderLayout());
		mainRecordWindow.add(mainWindow, BorderLayout.CENTER);

		// initSwitchToRecordPanel
		initSwitchToRecordPanel();

		// default layout
		setLayout(new BorderLayout());
		// The record view is attached by default until the first CardMode event picks the pane.
		add(mainRecordWindow, BorderLayout.CENTER);
	}

	@Override
	protected void initCardListener() {
		card.addPropertyChangeListener(pcl);
		// Registered in addition to pcl, which does not handle plain "playbackStatus", so name
		// editing and the unique-name box are locked during any non-stopped status.
		card.addPropertyChangeListener("playbackStatus", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Enable record name tag editing only when player is idle
				int playbackStatus = (Integer) evt.getNewValue();

				// Unique mode keeps the label disabled even when stopped, matching the checkbox
				// handler.
				jNameTag.setEnabled(!isUniqueNameModeEnabled && playbackStatus == DensiteManager.CLIP_STOPPED);
				chkUniqueNameMode.setEnabled(playbackStatus == DensiteManager.CLIP_STOPPED);

			}
		});
	}

	private void initSwitchToRecordPanel() {
		JLabel warningLabel = new JLabel("This operation will interrupt the card's output for a few seconds...");
		warningLabel.setForeground(Color.YELLOW);
		warningLabel.setFont(new Font("Arial", Font.BOLD, 16));
		switchToRecordPanel = new JXPanel(new GridBagLayout());
		switchToRecordPanel.setBackground(Color.BLACK);
		switchToRecordPanel.setOpaque(true);

		switchToRecordButton = new JButton(new AbstractAction("Enable Record Mode") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// After the command, the content shows a wait panel until a CardMode event
				// replaces it with one of the two panes.
				card.commandSetCardMode(Card.MODE_RECORD);

				// switching to Record mode...
				removeAll();
				PleaseWaitPanel p = new PleaseWaitPanel();
				p.setStatus("Changing Card Mode", "Switching to Record mode. Please Wait...");
				add(p, BorderLayout.CENTER);
				validate();
				repaint();
			}
		});

		// Layout
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.insets = new Insets(0, 0, 15, 0);
		switchToRecordPanel.add(warningLabel, gc);
		gc.gridy = 1;
		switchToRecordPanel.add(switchToRecordButton, gc);
	}

	/**
	 * Focus goes to the control that applies in the current card mode.
	 */
	@Override
	public boolean requestFocusInWindow() {
		if (cardMode == Card.MODE_PLAYBACK)
			return switchToRecordButton.requestFocusInWindow();
		else
			return recordBtn.requestFocusInWindow();
	}

	public String getTitle() {
		return lblTitle.getText();
	}

	public void setTitle(String title) {
		lblTitle.setText(title);
	}

	private void setThumbnail(BufferedImage thumbnail) {
		// Creates a 400x300 panel only if none exists yet; the constructor creates a 350x263 one
		// first.
		if (thumb == null)
			thumb = new JThumbPanel(400, 300, true);
		// The text colour is reset to white on every call, so callers needing another colour must
		// set it afterwards.
		thumb.setTextColor(Color.white);
		thumb.setAlignmentX((float) 0.5);
		thumb.setAlignmentY((float) 0.5);
		thumb.setThumb(thumbnail);
		thumb.invalidate();
		// Validates this tab and, if present, the main panel so the new image is laid out.
		this.validate(); // update/repaint screen
		if (hmp.mainPanel != null)
			hmp.mainPanel.validate();
	}

	/**
	 * Recording is allowed only when no post-record is running, the transfer flag is set and disk
	 * space is available.
	 */
	private boolean isRecordEnabled() {
		return isRecordEnabledPostRecord && isRecordEnabledTransfer && isRecordEnabledSpaceAvail;
	}

	private void setCurrPlaybackStatus(PlaybackStatus newStatus) {

		// A null status is ignored entirely, leaving the label and thumbnail as they were.
		if (newStatus != null) {
			currTime.setText("Current position (" + newStatus.toString() + ")");

			if (card.getPlaybackStatus() == DensiteManager.CLIP_STOPPED) {
				// A uid other than -1 means a recording just finished, so its clip is fetched
				// before the view is reset.
				if (lastRecordedUid != -1) {
					setThumbnailText("Updating clip...", SwingConstants.CENTER);
					// Retrieving newly recorded clip
					try {
						DataManager.getInstance().loadNewCliplist(lastRecordedUid);
					} catch (Exception e) {
						log.error("setCurrPlaybackStatus - Unable to retrieve newly recorded clip " + lastRecordedUid, e);
						U.warnmsg(this, "Unable to load the newly recorded clip from card.\nIt won't appear in the lists.\nTry Refresh all.");
					}
					// Cleared even after a failed load, so the fetch runs only once per recording.
					lastRecordedUid = -1;
					setTitle("Record Panel");
				}
				setThumbnail(new BufferedImage(250, 140, BufferedImage.TYPE_INT_ARGB));
				setThumbnailText("Not Recording", SwingConstants.CENTER);
				recordAction.setEnabled(isRecordEnabled());
			} else if (card.getPlaybackStatus() == DensiteManager.CLIP_RECORD) {
				// Recording is shown as a dark red 250x140 fill.
				BufferedImage img = new BufferedImage(250, 140, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = (Graphics2D) img.getGraphics();
				g.setColor(new Color(153, 9, 0)); // recording background color
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
				g.dispose();

				setThumbnail(img);

				// Refreshed on every recording update; for uid 12 and the default tag the title
				// becomes "Recording  [12] Recorded By HMP".
				lastRecordedUid = newStatus.getRcvdCurrUid();

				setThumbnailText("Recording", SwingConstants.CENTER);
				setTitle("Recording  [" + lastRecordedUid + "] " + mRecordNameTag);
			} else if (card.getPlaybackStatus() == DensiteManager.CLIP_POST_RECORD) {
				BufferedImage img = new BufferedImage(250, 140, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = (Graphics2D) img.getGraphics();
				g.setColor(new Color(0xFF, 0xD7, 0x00)); // post-record background color
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
				g.dispose();

				setThumbnail(img);
				// Set after setThumbnail, which resets the colour to white; black text stays
				// readable on the yellow fill.
				thumb.setTextColor(Color.BLACK);
				setThumbnailText("Please wait...", SwingConstants.CENTER);
				recordAction.setEnabled(isRecordEnabled());
			}
		}
	}

	/**
	 * Without a position, text is right-aligned.
	 */
	public void setThumbnailText(String newText) {
		setThumbnailText(newText, SwingConstants.RIGHT);
	}

	/**
	 * Every call also resets the font to Arial bold 36, so earlier font changes do not persist.
	 */
	public void setThumbnailText(String newText, int position) {
		thumb.setFont(new java.awt.Font("Arial", Font.BOLD, 36)); // NOI18N
		thumb.setText(newText, position);
		thumb.validate();
	}

}
