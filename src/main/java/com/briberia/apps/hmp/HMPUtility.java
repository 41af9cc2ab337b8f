/*
 * Main Swing window of a desktop tool that manages media on a remote card reached through a
 * ConnectionManager, with FTP transfers and a separate vdcp status link. The static block sets up
 * log4j. main reads the version, builds the single frame on the event thread, asks for an IPv4
 * address and goes online. The frame rebuilds its centre area whenever a tab button is pressed,
 * and it reacts to property-change events from the DataManager and the Card. It queues encode,
 * transfer and export jobs on two WorkQueuePanels found by the keys "encode" and "publish". Saved
 * connections and the online state are kept as properties files under the application folder; the
 * static online helpers need app to be set first.
 */
package com.briberia.apps.hmp;

import com.enterprisedt.net.ftp.FTPClient;
import com.l2fprod.common.swing.JDirectoryChooser;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.CardOption;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.DensiteStatus;
import com.briberia.apps.hmp.data.Version;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.model.HMPConnection;
import com.briberia.apps.hmp.panels.BackupPanel;
import com.briberia.apps.hmp.panels.CardSummaryPanel;
import com.briberia.apps.hmp.panels.InitializationMessagePanel;
import com.briberia.apps.hmp.panels.MediaBrowserPanel;
import com.briberia.apps.hmp.panels.PlaybackPanel;
import com.briberia.apps.hmp.panels.PleaseWaitPanel;
import com.briberia.apps.hmp.panels.RecordPanel;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.tools.ThreadPool;
import com.briberia.apps.hmp.ui.button.PopupButton;
import com.briberia.apps.hmp.ui.panel.AudioFileSelectionPanel;
import com.briberia.apps.hmp.ui.panel.ConnectionManagerPanel;
import com.briberia.apps.hmp.ui.panel.FileEntry;
import com.briberia.apps.hmp.ui.panel.FileSelectionPanel;
import com.briberia.apps.hmp.ui.panel.PublishFileSelectionPanel;
import com.briberia.apps.hmp.ui.panel.VideoFileSelectionPanel;
import com.briberia.apps.hmp.work.encode.audio.EncodeMultiChannelAudio;
import com.briberia.apps.hmp.work.encode.audio.EncodeSingleAudio;
import com.briberia.apps.hmp.work.encode.video.AbstractEncodeWork;
import com.briberia.apps.hmp.work.encode.video.EncodeAVI;
import com.briberia.apps.hmp.work.encode.video.EncodeImageSequence;
import com.briberia.apps.hmp.work.encode.video.EncodeMOV;
import com.briberia.apps.hmp.work.encode.video.EncodeSingleImage;
import com.briberia.apps.hmp.work.publish.AbstractPublishWork;
import com.briberia.apps.hmp.work.publish.ExportMHX;
import com.briberia.apps.hmp.work.publish.PublishMHA;
import com.briberia.apps.hmp.work.publish.PublishMHC;
import com.briberia.apps.hmp.work.publish.PublishMHV;
import com.briberia.apps.hmp.work.publish.PublishMXF;
import com.briberia.apps.hmp.work.ui.panel.WorkQueuePanel;
import com.briberia.apps.hmp.work.validation.ArchiveValidator;
import com.briberia.apps.hmp.work.validation.AudioValidator;
import com.briberia.apps.hmp.work.validation.VideoValidator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import jwrapper.jwutils.JWSystem;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.AlternateRowHighlighter;
import org.jdesktop.swingx.decorator.Highlighter;

/**
 * The frame is used as a single instance: main stores it in app, and the static helpers (isOnline,
 * setOnline, getInstance) all reach the card and panels through that field.
 */
public class HMPUtility extends JFrame {
	/**
	 * Name of the system property that may point to a log4j properties file.
	 */
	public static final String LOG4J_CONFIG = "log4j.config";

	static {
		// First check to see if a log4j config was defined, use that if it is
		// available
		String log4jConfig = System.getProperty(LOG4J_CONFIG);
		// The external config is used only if the property is set and the file exists. Otherwise a
		// console appender is built below, so a wrong path quietly falls back to console logging.
		if (log4jConfig != null && new File(log4jConfig).exists()) {
			System.out.println("Using log4j config: " + log4jConfig);
			PropertyConfigurator.configure(log4jConfig);
		} else {
			// Otherwise just set up a simple console output
			PatternLayout layout = new PatternLayout(
					"%d{HH:mm:ss,SSS} [%t] %-5p %c %x - %m%n");
			// Each line is printed as time with milliseconds, thread name, level padded to five
			// characters, logger name, NDC and message.
			BasicConfigurator.configure(new ConsoleAppender(layout));
			final org.apache.log4j.Logger log = org.apache.log4j.Logger
					.getRootLogger();
			// INFO on the root logger drops every log.debug call in this class unless an external
			// config lowers the level.
			log.setLevel(Level.INFO);
		}

	}

	/**
	 * Matches the value used by several nested actions; it only matters for Java serialization of
	 * the frame.
	 */
	private static final long serialVersionUID = 320L;
	/**
	 * Loggers for the whole class, nested listeners and static methods included.
	 */
	private static final Logger log = Logger.getLogger(HMPUtility.class);
	/**
	 * Placeholder until main replaces it with the full version string. main does this before the
	 * frame is built, so the title made in the constructor already carries the real version.
	 */
	private static String version = "v511";
	/**
	 * Set once inside main's invokeAndWait. Every static accessor below dereferences it, so none
	 * may run before the constructor has finished.
	 */
	private static HMPUtility app;

	/**
	 * Holds the "online" flag and last "address"; resolved through getConfigPath(filename).
	 */
	private static final String CONFIG_FILE = "hmp-app.conf";
	/**
	 * Holds the saved connection list as conn-N.name / conn-N.addr pairs.
	 */
	private static final String CONN_FILE = "hmp-conn.conf";

	/**
	 * Address passed to ConnectionManager.connect. It is set by setMainAddress or by one of the
	 * connect menu actions, and it is saved by saveOnlineState while online.
	 */
	private String hostAddress = null;

	/**
	 * Font applied to the floating message banner by initMessageBox.
	 */
	public final Font defaultBoldFont = new Font("Arial", Font.BOLD, 12);

	/**
	 * Proposed color scheme for highlighting tables
	 */
	public static final Highlighter[] TABLE_HIGHLIGHTER = (
			new Highlighter[] { new AlternateRowHighlighter(Color.WHITE,
					new Color(243, 247, 251), Color.BLACK) });

	/**
	 * Animated icon shown on the "Delete Selected" button while the delete thread runs.
	 */
	private static ImageCache.SmartImage smallThrobber = ImageManager.smallThrobber;
	/**
	 * Static because getTitleString is static. Starts empty, so the title has no bracketed prefix
	 * until the card reports a "hostname".
	 */
	private static String hostName = "";

	// Main JPanel holding everything
	public JXPanel mainPanel;

	// Play/Pause/Stop panel
	private PlaybackPanel playbackPanel;

	// Card summary panel
	private CardSummaryPanel cardSummaryPanel;

	//Card initialization status
	private boolean initialized = false;

	/**
	 * Last value of the "CardMode" event. It is compared with Card.MODE_PLAYBACK and
	 * Card.MODE_RECORD to choose which tab to open after initialization when no tab was
	 * remembered.
	 */
	private int cardMode = 0;

	// Please wait and refresh panel
	private PleaseWaitPanel pleaseWaitPanel;

	// Toolbar panel
	private JPanel selectTabPanel;

	// Library panel
	private MediaBrowserPanel mediaBrowserPanel;

	// Transfer queue panel
	private JComponent taskPanel;
	/**
	 * Both are created in getWorkQueuePanel. publishPanel also carries the yellow "tasks
	 * suspended" banner set from playback status events.
	 */
	private WorkQueuePanel encodePanel, publishPanel;

	// Record panel
	private RecordPanel recordPanel;

	// Backup panel
	private JPanel backupPanel = new BackupPanel();

	// Tab buttons
	private JToggleButton playbackbtn;

	/**
	 * Set when a refresh must wait until playback stops: after a vdcp disconnect, or when the
	 * first status seen is not stopped. It is cleared once the stopped status triggers that
	 * refresh.
	 */
	private boolean isNeedRefreshOnFirstStop = false;
	/**
	 * True until the first "playbackStatus" event after each connect; setOnlinex sets it back to
	 * true before connecting.
	 */
	private boolean isFirstPass = true;

	/**
	 * Public so other panels can press the Library tab.
	 */
	public JToggleButton librarybtn;
	private JToggleButton recordbtn;
	private JToggleButton queuebtn;
	private JToggleButton backupbtn;
	/**
	 * Opens the online/offline popup built in getOnlinePopupListener; its text and icon follow the
	 * online state.
	 */
	private PopupButton onlineButton;


	// Refresh button
	private JButton refreshbtn;
	/**
	 * Tab remembered by Refresh All so that tab is reopened when the "initialization" event
	 * arrives. It is null when the Jobs or Backup tab was showing.
	 */
	private JToggleButton currentBtn;

	// Status bar
	private ColoredCircleIcon ftpStatusIcon = new ColoredCircleIcon(Color.GRAY,
			12);
	/**
	 * The label's icon is the shared ColoredCircleIcon, so changing ftpStatusIcon.color recolours
	 * it on the next repaint.
	 */
	private JLabel ftpStatusBar = new JLabel("", ftpStatusIcon,
			SwingConstants.LEFT);
	/**
	 * Recoloured from the connection state through getDensiteConnectionColor.
	 */
	private ColoredCircleIcon vdcpStatusIcon = new ColoredCircleIcon(
			Color.GRAY, 12);
	private JLabel vdcpStatusBar = new JLabel("", vdcpStatusIcon,
			SwingConstants.LEFT);
	/**
	 * -1 means no status has been received yet, and 0 means stopped. Backup, Refresh All and the
	 * plain banners depend on 0. The values 4 and 5 select the recording wording.
	 */
	private int playbackStatus = -1;

	// Disolve Message Box
	private JXPanel msgBox = new JXPanel();
	/**
	 * Placeholder text; setMessage overwrites it before the banner is ever made visible.
	 */
	private JLabel messageBox = new JLabel("HELLO MAN!");
	/**
	 * Shown beside a banner only when setMessage is asked for it; pressing it sends Stop to the
	 * card.
	 */
	private JButton messageStopButton = new JButton();
	/**
	 * Pending fade-out for the current banner. Each new message cancels it, so an older timer
	 * cannot hide a newer message.
	 */
	private TimerTask tt = null;

	// JDirectoryChooser
	private JDirectoryChooser dirchooser = new JDirectoryChooser();

	// Data management

	private DataManager dataMgr = null;

	// Online state
	private boolean online = true;

	// File selection dialog
	private JDialog fileSelectionDialog;
	/**
	 * Written by the accept or cancel listener while a modal file dialog is open, and read once
	 * setVisible(true) returns. It decides whether the selected entries become tasks.
	 */
	private boolean fileSelectionState;

	/**
	 * Connection Manager
	 */
	private ConnectionManager connectionManager;
	/**
	 * Cached from ConnectionManager.getCard() in setDataManager, initCardListener and on
	 * disconnect events. getCard() returns this cached reference.
	 */
	private Card card;

	/**
	 * PropertyChangeListener for dataMgr clip list loading.
	 */
	private PropertyChangeListener dataPcl = new PropertyChangeListener() {

		// "ClipsLoaded" is accepted but ignored. For "CliplistsLoaded" the count label drops its
		// icon and shows the size with plural handling: 1 gives "1 item", while 0 or 3 give "0
		// items" and "3 items". The clip list table is then repainted and re-sorted. The null
		// check covers events that arrive before the constructor has built the browser panel.
		public void propertyChange(PropertyChangeEvent evt) {

			String propertyName = evt.getPropertyName();
			if ("ClipsLoaded".equals(propertyName)) {
			} else if ("CliplistsLoaded".equals(propertyName)) {
				log.debug("dataPcl - loadCliplists = " + evt.getNewValue());
				int cliplistCnt = getDataManager().getClipLists().size();
				if (mediaBrowserPanel != null) {
					mediaBrowserPanel.clipListCnt.setIcon(null);
					if (cliplistCnt == 1) {
						mediaBrowserPanel.clipListCnt
								.setText(cliplistCnt + " item");
					} else {
						mediaBrowserPanel.clipListCnt.setText(cliplistCnt
								+ " items");
					}
					mediaBrowserPanel.tableClipList.repaint();
					mediaBrowserPanel.callSortClipListFunction();
				}
			}
		}

	};

	/**
	 * PropertyChangeListener for card informations,
	 * playback, ftp and vdcp status.
	 */
	private PropertyChangeListener cardPropertyChangeListener = new PropertyChangeListener() {
		// Central dispatcher for card events. Each branch is keyed on the property name and
		// updates status-bar icons, tab buttons, action enablement or banners. "initialization" is
		// the event that finally swaps the please-wait panel for a tab.
		public void propertyChange(PropertyChangeEvent evt) {
			String propertyName = evt.getPropertyName();
			if ("ftpConnectionStatus".equals(propertyName)) {
				log.debug("cardPropertyChangeListener.propertyChange - ftpConnectionStatus = "
						+ evt.getNewValue());
				// The icon is green when at least one FTP connection is open and grey otherwise;
				// the label shows whatever text the event carries.
				if (getCard().getFTPConnectionCount() > 0) {
					ftpStatusIcon.color = Color.GREEN;
				} else {
					ftpStatusIcon.color = Color.GRAY;
				}
				ftpStatusBar.setText(String.valueOf(evt.getNewValue()));
			} else if ("vdcpConnectionStatus".equals(propertyName)) {
				log.debug("cardPropertyChangeListener.propertyChange - vdcpConnectionStatus = "
						+ evt.getNewValue());
				// The new value must be a DensiteStatus, otherwise the cast throws.
				DensiteStatus ds = (DensiteStatus) evt.getNewValue();

				int state = ds.getConnectionState();
				boolean isDensiteConnected = ds.isConnected();
				// Edge detection against the previous event. Going from disconnected to connected
				// starts a background full refresh. Going the other way clears the playback panel
				// and defers a refresh until the next stopped status.
				if (isDensiteConnected && !previousIsDensiteConnected) {
					initRefreshThread();
				} else if (!isDensiteConnected && previousIsDensiteConnected){
					isNeedRefreshOnFirstStop = true;
					playbackPanel.clean();
				}
				previousIsDensiteConnected = isDensiteConnected;

				vdcpStatusBar.setText(ds.getConnectionMessage());
				vdcpStatusIcon.color = HMPUtility
						.getDensiteConnectionColor(state);
				vdcpStatusBar.repaint();
				// Transport and cue actions stay usable while connecting as well as when
				// connected, and are disabled in every other state.
				boolean enabled = state == DensiteStatus.STATE_CONNECTED
						|| state == DensiteStatus.STATE_CONNECTING;
				playbackPanel.cueClipAction.setEnabled(enabled);
				playAction.setEnabled(enabled);
				pauseAction.setEnabled(enabled);
				stopAction.setEnabled(enabled);
				// Any state other than connected removes the transfer banner: an empty message
				// that fades after 100 ms.
				if (state != DensiteStatus.STATE_CONNECTED) {
					publishPanel.setMessage("", 100, false);
				}
				log.info("vdcpConnectionStatus - changed to: "
						+ ds.getConnectionMessage());
			} else if ("playbackStatus".equals(propertyName)) {
				log.debug("cardPropertyChangeListener.propertyChange - playbackStatus = "
						+ evt.getNewValue());
				// Unboxing cast: the event value must be a non-null Integer.
				playbackStatus = (Integer) evt.getNewValue();
				mediaBrowserPanel.updateLibraryButtons();
				// The current status is passed to releaseAllFTPClients on every status change.
				getCard().releaseAllFTPClients(playbackStatus);
				backupbtn.setEnabled(playbackStatus == 0);
				// Backup is enabled only when stopped. A deferred refresh runs on the first
				// stopped status and the flag is then cleared, so it runs once.
				if (playbackStatus == 0) {
					backupbtn.setToolTipText("");
					if (isNeedRefreshOnFirstStop) {
						initRefreshThread();
						isNeedRefreshOnFirstStop = false;
					}
				} else {
					// If the very first status after connecting is not stopped, "initialization"
					// is fired at once so the please-wait panel is replaced, and a full refresh is
					// deferred until playback stops.
					if (isFirstPass) {
						isNeedRefreshOnFirstStop = true;
						getCard().pcs.firePropertyChange(
								"initialization", "false", "true");
					}
					backupbtn
							.setToolTipText("Backup available when playback is STOPPED");
				}
				// While the card is not stopped, the transfer queue shows a persistent gold banner
				// with a Stop button; a duration of 0 keeps it until replaced. Status 4 or 5
				// selects the recording wording, and any other positive value the playback
				// wording.
				if (playbackStatus > 0) {
					publishPanel.setMessageColors(Color.black, new Color(255,
							215, 0, 255));
					if (card.getPlaybackStatus() == 4
							|| card.getPlaybackStatus() == 5) {
						publishPanel
								.setMessage(
										"Transfer tasks suspended during record, stop recording for full control.   ",
										0, true);
					} else {
						publishPanel
								.setMessage(
										"Transfer tasks suspended during playback, stop playback for full control.   ",
										0, true);
					}
				} else {
					publishPanel.setMessage("", 100, false);
				}
				isFirstPass = false;
			} else if ("initialization".equals(propertyName)) {
				log.debug("cardPropertyChangeListener.propertyChange - initialization = "
						+ evt.getNewValue());
				// This event can be fired from worker threads (initRefreshThread, Refresh All), so
				// all Swing work is moved to the event thread. The handler deals with corrupted
				// files, re-sorts the three tables and removes the please-wait panel if it is
				// still attached.
				initialized = true;
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						log.info("<init>.initialization finished - calling garbage collector");
						cleanGarbageCollector();
						mediaBrowserPanel.tableVideo.repaint();
						mediaBrowserPanel.tableAudio.repaint();
						mediaBrowserPanel.callSortVideoFunction();
						mediaBrowserPanel.callSortAudioFunction();
						mediaBrowserPanel.callSortClipListFunction();
						if (pleaseWaitPanel != null
								&& pleaseWaitPanel.getParent() != null) {
							// When a refresh is still pending, an InitializationMessagePanel is
							// shown first and its action reopens the tab. Otherwise the tab is
							// reopened directly. The order is the remembered tab, then playback or
							// record by cardMode.
							if (isNeedRefreshOnFirstStop) {
								mainPanel.remove(pleaseWaitPanel);
								InitializationMessagePanel imp = new InitializationMessagePanel();
								mainPanel.add(imp, BorderLayout.CENTER);
								mainPanel.validate();
								mainPanel.repaint();
								imp.requestFocusInWindow();
								imp.addActionListener(new ActionListener() {
									public void actionPerformed(
											ActionEvent actionevent1) {
										if (currentBtn != null) {
											// doClick(100) presses the toggle button for 100 ms,
											// which runs that tab's listener and rebuilds
											// mainPanel.
											currentBtn.doClick(100);
										} else if (cardMode == Card.MODE_PLAYBACK) {
											playbackbtn.doClick(100);
										} else if (cardMode == Card.MODE_RECORD) {
											recordbtn.doClick(100);
										}
									}
								});
							} else {
								if (currentBtn != null) {
									currentBtn.doClick(100);
								} else if (cardMode == Card.MODE_PLAYBACK) {
									playbackbtn.doClick(100);
								} else if (cardMode == Card.MODE_RECORD) {
									recordbtn.doClick(100);
								}
							}
						}
						// Refresh All follows the stopped state once a status is known; while the
						// status is still -1 its enablement is left as it is.
						if (playbackStatus != -1) {
							if (playbackStatus == 0) {
								setRefreshAllEnabled(true);
							} else {
								setRefreshAllEnabled(false);
							}
						}
					}
				});
			} else if ("CardOption".equals(propertyName)) {
				CardOption cardOption = (CardOption) evt.getNewValue();
				log.debug("cardPropertyChangeListener.propertyChange - "
						+ cardOption);
				// Hiding Record while it may be the visible tab would strand the user, so after
				// initialization the view switches to Playback.
				boolean recordOption = cardOption.getRecordOption();
				if (recordOption) {
					recordbtn.setVisible(true);
				} else {
					recordbtn.setVisible(false);
					if (initialized)
						playbackbtn.doClick(100);
				}
				mediaBrowserPanel.updateLibraryButtons();
			} else if ("hostname".equals(propertyName)) {
				// The title is rebuilt from the static hostName and version.
				hostName = (String) evt.getNewValue();
				setTitle(HMPUtility.getTitleString());
			} else if ("slot".equals(propertyName)) {
			} else if ("CardMode".equals(propertyName)) {
				// Tabs are switched only after initialization; before that, the please-wait panel
				// must stay. Both modes then ask the card for its playback mode, and only playback
				// mode also runs the corrupted-file check.
				HMPUtility.this.cardMode = (Integer) evt.getNewValue();
				if (HMPUtility.this.cardMode == Card.MODE_PLAYBACK) {
					if (initialized) {
						playbackbtn.doClick();
					}
					getCard().commandGetPlaybackMode();
					cleanGarbageCollector();
				} else if (HMPUtility.this.cardMode == Card.MODE_RECORD) {
					if (initialized) {
						recordbtn.doClick();
					}
					getCard().commandGetPlaybackMode();
				}
			}
		}
	};
	/**
	 * Defaults to false, so the first connected vdcp status counts as a new connection and starts
	 * a refresh.
	 */
	private boolean previousIsDensiteConnected;

	/**
	 * Runs a full data refresh on the ThreadPool and skips it while offline. It ends by firing
	 * "initialization" on the card's property support, and the listener above then rebuilds the
	 * tab on the event thread.
	 */
	private void initRefreshThread() {
		Runnable run = new Runnable() {
			public void run() {
				if (isOnline()) {
					getDataManager().doFullRefresh();
					cardSummaryPanel.refreshDiskData();
					mediaBrowserPanel.tableVideo.invalidate();
					mediaBrowserPanel.tableAudio.invalidate();
					mediaBrowserPanel.tableClipList.invalidate();
					getCard().pcs.firePropertyChange("initialization", "false",
							"true");
				}
			}
		};
		ThreadPool.start(run, "Initialization Thread");
	}

	/**
	 * Set the data manager to be used for retrieving data to the
	 * <code>dataMgr</code>.
	 * 
	 * @param dataMgr
	 *            The data manager to set.
	 */
	public synchronized void setDataManager(DataManager dataMgr) {
		// Registers dataPcl on the data manager, caches the card and listens for CARD_CONNECTED. A
		// true value re-attaches the card listener to the current card; false only refreshes the
		// cached reference. If a connection already exists at registration time, the listener is
		// attached at once.
		this.dataMgr = dataMgr;
		log.info("<init> - Adding property change listener 1");
		dataMgr.addPropertyChangeListener(dataPcl);
		log.info("<init> - Adding property change listener 2");
		card = connectionManager.getCard();
		synchronized (connectionManager) {
			connectionManager
					.addPropertyChangeListener(new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							if (evt.getPropertyName().equals(
									ConnectionManager.CARD_CONNECTED)) {
								if ((Boolean) evt.getNewValue()) {
									initCardListener();
								} else {
									card = connectionManager.getCard();
								}
							}
						}
					});
			if (connectionManager.isConnected()) {
				initCardListener();
			}
		}
	}

	/**
	 * Remove-then-add keeps exactly one registration of cardPropertyChangeListener on the card
	 * even when connect events repeat.
	 */
	private void initCardListener() {
		card = connectionManager.getCard();
		this.card.removePropertyChangeListener(cardPropertyChangeListener);
		this.card.addPropertyChangeListener(cardPropertyChangeListener);
	}

	/**
	 * Synchronized with setDataManager, so callers see the card reference cached there.
	 */
	public synchronized Card getCard() {
		return card;
	}

	/**
	 * Get the data manager currently in use.
	 * 
	 * @return The data manager currently in use.
	 */
	public synchronized DataManager getDataManager() {
		// May be read from worker threads (refresh, delete thread), hence the monitor.
		return dataMgr;
	}

	/**
	 * Create new application.
	 */
	public HMPUtility() {
		// The title is computed from the static fields, which main has already filled with the
		// version.
		super(HMPUtility.getTitleString());
		connectionManager = ConnectionManager.getInstance();
		DataManager dataManager = DataManager.getInstance();
		log.info("HMPUtility <init>");
		setIconImage(ImageManager.mirandaIcon.getImage());

		// Setup the properties
		setDataManager(dataManager);
		log.info("<init> - Added property change listener 2");

		// Define up the initial layout
		taskPanel = getWorkQueuePanel(true);
		mediaBrowserPanel = new MediaBrowserPanel(this);
		cardSummaryPanel = new CardSummaryPanel();
		recordPanel = new RecordPanel(this);

		mainPanel = new JXPanel(new BorderLayout());

		// 70% of screen width by 80% of height, e.g. 1920x1080 gives 1344x864. The later
		// setLocation(50, 50) overrides the centring.
		setPreferredSize(getDesktopSize(0.7, 0.8));
		setLocationRelativeTo(null);
		setLocation(50, 50);

		mainPanel.setLayout(new BorderLayout());

		// Select panel
		selectTabPanel = new JPanel();

		// Playback button
		playbackbtn = new JToggleButton("Playback");
		// Every tab listener follows the same pattern: select itself, clear mainPanel, re-add the
		// tab bar and its own panel, deselect the other tabs, then validate and repaint. Because
		// removeAll clears everything, each tab must re-add the card summary panel if it wants it.
		playbackbtn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				playbackbtn.getModel().setSelected(true);
				mainPanel.removeAll();
				mainPanel.add(selectTabPanel, BorderLayout.NORTH);
				mainPanel.add(playbackPanel, BorderLayout.CENTER);
				queuebtn.getModel().setSelected(false);
				librarybtn.getModel().setSelected(false);
				recordbtn.getModel().setSelected(false);
				backupbtn.getModel().setSelected(false);
				setMessage("", 100, false);
				mainPanel.validate();
				mainPanel.repaint();
				playbackPanel.requestFocusInWindow();
			}
		});
		// Tab bar order: Playback, Record, Library, Jobs, Backup, Refresh All, Online.
		selectTabPanel.add(playbackbtn);

		// Record Button
		recordbtn = new JToggleButton("Record");
		recordbtn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				recordbtn.getModel().setSelected(true);
				mainPanel.removeAll();
				mainPanel.add(selectTabPanel, BorderLayout.NORTH);
				mainPanel.add(recordPanel, BorderLayout.CENTER);
				mainPanel.add(cardSummaryPanel, BorderLayout.SOUTH);
				recordPanel.invalidate();
				cardSummaryPanel.invalidate();
				queuebtn.getModel().setSelected(false);
				librarybtn.getModel().setSelected(false);
				playbackbtn.getModel().setSelected(false);
				backupbtn.getModel().setSelected(false);
				setMessage("", 100, false);
				cardSummaryPanel.updateDiskUsageComponent();
				if (mediaBrowserPanel.getParent() == null) {
					cardSummaryPanel.disolveIn();
				}
				mainPanel.validate();
				mainPanel.repaint();
				recordPanel.requestFocusInWindow();
			}
		});
		selectTabPanel.add(recordbtn);

		// Library button
		librarybtn = new JToggleButton("Library");
		librarybtn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				librarybtn.getModel().setSelected(true);
				mainPanel.removeAll();
				mainPanel.add(selectTabPanel, BorderLayout.NORTH);
				mainPanel.add(mediaBrowserPanel, BorderLayout.CENTER);
				mainPanel.add(cardSummaryPanel, BorderLayout.SOUTH);
				// Entering the Library while the card is not stopped shows a persistent gold
				// banner. Status 4 or 5 selects the recording text; 0 clears the banner after 100
				// ms.
				if (getCard().getPlaybackStatus() > 0) {
					setMessageColors(Color.black, new Color(255, 215, 0, 255));
					if (getCard().getPlaybackStatus() == 4
							|| getCard().getPlaybackStatus() == 5) {
						setMessage(
								"Limited library operation during record, please stop recording for full control",
								0, true);
					} else {
						setMessage(
								"Limited library operation during playback, please stop playback for full control",
								0, true);
					}
				} else {
					setMessage("", 100, false);
				}
				mediaBrowserPanel.invalidate();
				cardSummaryPanel.invalidate();
				queuebtn.getModel().setSelected(false);
				recordbtn.getModel().setSelected(false);
				playbackbtn.getModel().setSelected(false);
				backupbtn.getModel().setSelected(false);
				cardSummaryPanel.updateDiskUsageComponent();
				if (recordPanel.getParent() == null) {
					cardSummaryPanel.disolveIn();
				}
				mainPanel.validate();
				mainPanel.repaint();
				mediaBrowserPanel.requestFocusInWindow();
			}
		});
		selectTabPanel.add(librarybtn);

		// Queue button
		queuebtn = new JToggleButton("Jobs");
		queuebtn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				queuebtn.getModel().setSelected(true);
				mainPanel.removeAll();
				mainPanel.add(selectTabPanel, BorderLayout.NORTH);
				mainPanel.add(taskPanel, BorderLayout.CENTER);
				mainPanel.add(cardSummaryPanel, BorderLayout.SOUTH);
				mediaBrowserPanel.invalidate();
				cardSummaryPanel.invalidate();
				setMessage("", 100, false);
				librarybtn.getModel().setSelected(false);
				recordbtn.getModel().setSelected(false);
				playbackbtn.getModel().setSelected(false);
				backupbtn.getModel().setSelected(false);
				cardSummaryPanel.updateDiskUsageComponent();
				mainPanel.validate();
				mainPanel.repaint();
				taskPanel.requestFocusInWindow();
			}
		});
		selectTabPanel.add(queuebtn);

		// Backup button
		backupbtn = new JToggleButton("Backup");
		// Backup shows no card summary and leaves any existing banner as it is.
		backupbtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				backupbtn.setSelected(true);
				mainPanel.removeAll();
				mainPanel.add(selectTabPanel, BorderLayout.NORTH);
				mainPanel.add(backupPanel, BorderLayout.CENTER);
				queuebtn.getModel().setSelected(false);
				librarybtn.getModel().setSelected(false);
				recordbtn.getModel().setSelected(false);
				playbackbtn.getModel().setSelected(false);
				mainPanel.validate();
				mainPanel.repaint();
				backupPanel.requestFocusInWindow();
			}
		});
		selectTabPanel.add(backupbtn);

		// Refresh all button
		refreshbtn = new JButton(refreshCompleteAction);
		// Refresh All starts disabled; it is enabled only after initialization reports a stopped
		// card.
		setRefreshAllEnabled(false);
		selectTabPanel.add(refreshbtn);
		
		// Online button
		onlineButton = (PopupButton) WorkQueuePanel.getPopupButton("Online");
		onlineButton.addActionListener(getOnlinePopupListener());
		selectTabPanel.add(onlineButton);

		mainPanel.add(selectTabPanel, BorderLayout.NORTH);

		// Please wait panel
		pleaseWaitPanel = new PleaseWaitPanel();
		pleaseWaitPanel.setStatus("Getting Card Information", "Connecting...");
		mainPanel.add(pleaseWaitPanel, BorderLayout.CENTER);

		playbackPanel = new PlaybackPanel(this);

		getContentPane().add(mainPanel, BorderLayout.CENTER);

		JPanel statusBar = new JPanel(new BorderLayout());
		statusBar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		// Initial status texts are read from the card cached by setDataManager above.
		ftpStatusBar.setText(getCard().getFTPConnectionStatus());
		statusBar.add(ftpStatusBar, BorderLayout.NORTH);
		vdcpStatusBar.setText(getCard().getDensiteConnectionMessage());
		statusBar.add(vdcpStatusBar, BorderLayout.SOUTH);
		getContentPane().add(statusBar, BorderLayout.SOUTH);

		pack();
		// Runs after pack(); adds the hidden banner overlay to the layered pane.
		initMessageBox();
		// Starts the five-second comm-test loop. online starts true, so polling begins
		// immediately.
		cardChecker.start();
	}

	/**
	 * The popup is rebuilt on every click. Online, it offers only "Go Offline". Offline, it offers
	 * the current IP first and then every saved connection with its index into loadConnections.
	 * Connection management and About always follow a separator.
	 */
	private ActionListener getOnlinePopupListener() {
		return new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JPopupMenu popup = new JPopupMenu();
				JMenuItem menuItem = null;
				if (isOnline()) {
					popup.add(new JMenuItem(getOfflineAction("Go Offline", "images/x-task.png")));
				} else {
					String address = ConnectionManager.getInstance().getCurrentIP();
					popup.add(new JMenuItem(getOnlineActionSingleConnection("Connect to: "+address, "images/x-task.png")));
					HMPConnection[] conns = loadConnections();
					for (int i = 0; conns != null && i < conns.length; i++) {
						popup.add(new JMenuItem(getOnlineAction("Connect to: "+conns[i].getName(), "images/x-task.png", i)));
					}
				}
				popup.addSeparator();
				popup.add(new JMenuItem(getManageConnectionAction("Manage Connections...", "images/x-conn.png")));
				popup.add(new JMenuItem(aboutAction));

				JButton button = (JButton)ae.getSource();
				popup.show(button, 0, button.getHeight());
			}
		};
	}

	/**
	 * The connection list is read again at click time and indexed by idx. The address then becomes
	 * hostAddress before the static setOnline connects.
	 */
	private Action getOnlineAction(String str, String iconResource, final int idx) {
		return new AbstractAction(str, WorkQueuePanel.loadIcon(iconResource)) {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent ae) {
				log.info("Going online (with connection "+idx+")!");
				HMPConnection[] con = loadConnections();
				hostAddress = con[idx].getAddress();
				log.info("Setting host address to: "+hostAddress);
				HMPUtility.setOnline(true);
			}
		};
	}

	/**
	 * Reconnects to the address the ConnectionManager currently reports.
	 */
	private Action getOnlineActionSingleConnection(String str, String iconResource) {
		return new AbstractAction(str, WorkQueuePanel.loadIcon(iconResource)) {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent ae) {
				hostAddress = ConnectionManager.getInstance().getCurrentIP();
				log.info("Setting host address to: "+hostAddress);
				HMPUtility.setOnline(true);
			}
		};
	}

	/**
	 * Asks for confirmation only when the publish queue is running. Any answer other than
	 * U.NO_OPTION goes offline, which also stops that queue in setOnlinex.
	 */
	private Action getOfflineAction(String str, String iconResource) {
		return new AbstractAction(str, WorkQueuePanel.loadIcon(iconResource)) {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent ae) {
				WorkQueuePanel wqp = WorkQueuePanel.lookupWorkQueuePanel("publish");
				boolean doOffline = true;
				if (wqp != null && wqp.isQueueRunning()) {
					String message = "Transfer tasks queue is running, going offline will stop the queue.\nDo you want to go offline?";
					int confirm = U.ask(HMPUtility.this, message);
					doOffline = (confirm != U.NO_OPTION);
				}
				if (doOffline) {
					log.info("Going offline!");
					HMPUtility.setOffline(true);
				}
			}
		};
	}

	/**
	 * Modal 500x350 dialog; setVisible blocks until the panel closes it through the dialog
	 * reference it receives.
	 */
	private Action getManageConnectionAction(String str, String iconResource) {
		return new AbstractAction(str, WorkQueuePanel.loadIcon(iconResource)) {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent ae) {
				log.info("Managing connections!");
				JDialog dialog = new JDialog(getInstance(), "Manage Connections", true);
				ConnectionManagerPanel panel = new ConnectionManagerPanel();
				panel.setDialog(dialog);
				dialog.setLayout(new BorderLayout());
				dialog.add(panel, BorderLayout.CENTER);
				dialog.setSize(500, 350);
				dialog.setVisible(true);
			}
		};
	}

	/**
	 * Get the encode button listener.
	 * 
	 * @return The listener.
	 */
	private ActionListener getEncodeButtonListener() {
		// The encode button opens a menu of three actions, each of which shows its own file
		// dialog.
		return new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JPopupMenu popup = new JPopupMenu();
				JMenuItem menuItem = null;
				popup.add(new JMenuItem(getEncodeImageSequenceAction("Image Sequence", "images/x-task.png")));
				popup.add(new JMenuItem(getEncodeVideoAction("Video", "images/x-task.png")));
				popup.add(new JMenuItem(getEncodeAudioAction("Audio", "images/x-task.png")));
				JButton button = (JButton)ae.getSource();
				popup.show(button, 0, button.getHeight());
			}
		};
	}

	/**
	 * Get the publish button listener.
	 * 
	 * @return The listener.
	 */
	private ActionListener getPublishButtonListener() {
		// The chosen entries are read right after browsing returns. Each entry is validated, and
		// only valid ones become tasks, chosen by archive type. MHV and MHC must pass the
		// codeblock check; MHA and MXF are queued without it. Other types are skipped. Files that
		// fail the check are collected for one warning dialog. The last path is saved only when
		// files were returned.
		return new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// create the publish dialog and link up the listeners/etc
				log.debug("===> " + "Transfer - File Selection");
				PublishFileSelectionPanel publishFileSelectionPanel = new PublishFileSelectionPanel();
				publishFileSelectionPanel.configureForPublish();
				publishFileSelectionPanel.loadLastPath("publish.archive");
				publishFileSelectionPanel.startFileBrowsing(HMPUtility
						.getInstance());
				FileEntry[] files = publishFileSelectionPanel.getFileEntries();
				if (files != null) {
					// Save the last path used
					publishFileSelectionPanel
							.saveLastPath("publish.archive");
					List<File> evilFiles = new ArrayList<File>();
					for (int i = 0; i < files.length; i++) {
						files[i].validate();
						AbstractPublishWork work = null;
						if (files[i].isValid()) {

							File file = files[i].getFile();
							if (ArchiveValidator.isMHV(file)) {
								log.debug("Adding an MHV task");
								if (ArchiveValidator
										.validateCodeblock(file)) {
									work = new PublishMHV(
											files[i].getPath());
								} else {
									evilFiles.add(file);
									work = null;
								}
							} else if (ArchiveValidator.isMHA(file)) {
								log.debug("Adding an MHA task");
								work = new PublishMHA(files[i]
										.getPath());
							} else if (ArchiveValidator.isMHC(file)) {
								log.debug("Adding an MHC task");
								if (ArchiveValidator
										.validateCodeblock(file)) {
									work = new PublishMHC(
											files[i].getPath());
								} else {
									evilFiles.add(file);
									work = null;
								}
							} else if (ArchiveValidator.isMXF(file)) {
								log.debug("Adding an MXF task");
								work = new PublishMXF(files[i]
										.getPath());
							}
							if (work != null) {
								publishPanel.addWork(work);
							}
						}
					}
					if (evilFiles.size() > 0) {
						StringBuilder sb = new StringBuilder();
						// The warning wording is singular for one rejected file and plural
						// otherwise, followed by one file name per line.
						if (evilFiles.size() == 1) {
							sb.append("This file has unsupported JPEG2000 codeblock size.\n");
							sb.append("It needs to be reingested from the original source\n");
							sb.append("and won't be added to the transfer list.\n\n");
						} else {
							sb.append("The following files have unsupported JPEG2000 codeblock size.\n");
							sb.append("They need to be reingested from the original source\n");
							sb.append("and won't be added to the transfer list.\n\n");
						}
						for (File evilFile : evilFiles) {
							sb.append(evilFile.getName());
							sb.append('\n');
						}
						U.warnmsg(HMPUtility.getInstance(), sb .toString());
					}
					publishFileSelectionPanel.cleanup();
				}

			}
		};
	}

	/**
	 * Modal 800x500 dialog owned by the main frame. When a panel is given, its cleanup runs on
	 * windowClosed, which fires after the accept or cancel listener disposes the dialog.
	 */
	public static JDialog getDialogInstance(String title, final FileSelectionPanel comp) {
		JDialog dialog = new JDialog(getInstance(), title, true);
		dialog.setLayout(new BorderLayout());
		dialog.setSize(800, 500);
		if (comp != null) {
			dialog.add(comp, BorderLayout.CENTER);
			dialog.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent e) {
					comp.cleanup();
				}
			});
		}
		return dialog;
	}

	/**
	 * Only valid image files become EncodeImageSequence tasks, each with the video format the
	 * panel reports for that file. Nothing is queued unless the dialog was accepted.
	 */
	private Action getEncodeImageSequenceAction(String str,
			String iconResource) {
		return new AbstractAction(str, WorkQueuePanel.loadIcon(iconResource)) {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent ae) {
				// create the dialog and link up the listeners/etc
				String title = "Encode Image Sequences";
				log.debug("===> " + title);
				VideoFileSelectionPanel videoFileSelectionPanel = new VideoFileSelectionPanel();
				videoFileSelectionPanel.configureForImageSequenceEncode();
				videoFileSelectionPanel.setAcceptActionListener(getAcceptActionListener());
				videoFileSelectionPanel.setCancelActionListener(getCancelActionListener());
				videoFileSelectionPanel.loadLastPath("encode.image-sequence");
				fileSelectionDialog = getDialogInstance(title, videoFileSelectionPanel);
				fileSelectionDialog.setVisible(true);
				if (fileSelectionState) {
					videoFileSelectionPanel.saveLastPath("encode.image-sequence");
					FileEntry[] files = videoFileSelectionPanel.getFileEntries();
					log.debug("Entries = "+files);
					// Add the works to the queue
					if (files != null) {
						AbstractEncodeWork work = null;
						for (int i = 0; i < files.length; i++) {
							if (files[i].isValid()) {
								if (VideoValidator.isImageFile(files[i].getFile())) {
									log.debug("Adding an Image Sequence task");
									work = new EncodeImageSequence(files[i].getPath());
									work.setVideoFormat(videoFileSelectionPanel.getVideoFormat(files[i].getFile()));
									encodePanel.addWork(work);
								}
							}
						}
					}
				}
			}
		};
	}

	/**
	 * Each valid entry is mapped to an AVI, MOV or single-image task by file type, gets its video
	 * format and is queued on the encode panel.
	 */
	private Action getEncodeVideoAction(String str, String iconResource) {
		return new AbstractAction(str, WorkQueuePanel.loadIcon(iconResource)) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent ae) {
				// create the dialog and link up the listeners/etc
				String title = "Encode Video";
				log.debug("===> " + title);
				VideoFileSelectionPanel videoFileSelectionPanel = new VideoFileSelectionPanel();
				videoFileSelectionPanel.configureForVideoEncode();
				videoFileSelectionPanel.setAcceptActionListener(getAcceptActionListener());
				videoFileSelectionPanel.setCancelActionListener(getCancelActionListener());
				videoFileSelectionPanel.loadLastPath("encode.video");
				fileSelectionDialog = getDialogInstance(title, videoFileSelectionPanel);
				fileSelectionDialog.setVisible(true);
				if (fileSelectionState) {
					videoFileSelectionPanel.saveLastPath("encode.video");
					FileEntry[] files = videoFileSelectionPanel.getFileEntries();
					if (files != null) {
						AbstractEncodeWork work = null;
						for (int i = 0; i < files.length; i++) {
							if (files[i].isValid()) {
								if (VideoValidator.isAVI(files[i].getFile())) {
									log.debug("Adding an AVI task");
									work = new EncodeAVI(files[i].getPath());
								} else if (VideoValidator.isMOV(files[i].getFile())) {
									log.debug("Adding an MOV task");
									work = new EncodeMOV(files[i].getPath());
								} else if (VideoValidator.isImageFile(files[i].getFile())) {
									log.debug("Adding an video task");
									work = new EncodeSingleImage(files[i].getPath());
								}
								if (work != null) {
									work.setVideoFormat(videoFileSelectionPanel.getVideoFormat(files[i].getFile()));
									encodePanel.addWork(work);
								}
							}
						}
					}
				}
			}
		};
	}

	/**
	 * Multi-file mode queues one EncodeSingleAudio per valid WAV entry. Multi-channel mode queues
	 * a single task that receives the whole entry array.
	 */
	private Action getEncodeAudioAction(String str, String iconResource) {
		return new AbstractAction(str, WorkQueuePanel.loadIcon(iconResource)) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent ae) {
				// create the dialog and link up the listeners/etc
				String title = "Encode Audio";
				log.debug("===> " + title);
				AudioFileSelectionPanel audioFileSelectionPanel = new AudioFileSelectionPanel();
				audioFileSelectionPanel.configureForAudioEncode();
				audioFileSelectionPanel.setAcceptActionListener(getAcceptActionListener());
				audioFileSelectionPanel.setCancelActionListener(getCancelActionListener());
				audioFileSelectionPanel.loadLastPath("encode.audio");
				fileSelectionDialog = getDialogInstance(title, audioFileSelectionPanel);
				fileSelectionDialog.setVisible(true);
				if (fileSelectionState) {
					audioFileSelectionPanel.saveLastPath("encode.audio");
					FileEntry[] files = audioFileSelectionPanel.getFileEntries();
					if (files != null) {
						if (audioFileSelectionPanel.isMultiFileMode()) {
							for (int i = 0; i < files.length; i++) {
								if (files[i].isValid()) {
									if (AudioValidator.isWAV(files[i].getFile())) {
										EncodeSingleAudio work = new EncodeSingleAudio(files[i].getFile());
										encodePanel.addWork(work);
									}
								}
							}
						} else if (audioFileSelectionPanel.isMultiChannelMode()) {
							EncodeMultiChannelAudio work = new EncodeMultiChannelAudio(files);
							encodePanel.addWork(work);
						}
					}
				}

			}
		};
	}

	/**
	 * Hides and disposes the shared dialog, clears the field and records acceptance. The modal
	 * setVisible call in the encode action then returns and reads fileSelectionState.
	 */
	private ActionListener getAcceptActionListener() {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				log.debug("File slection dialog 'ACCEPT' was clicked!");
				fileSelectionDialog.setVisible(false);
				fileSelectionDialog.dispose();
				fileSelectionDialog = null;
				fileSelectionState = true;
			}
		};
	}

	/**
	 * Same closing steps as accept, but records a cancel, so no tasks are added.
	 */
	private ActionListener getCancelActionListener() {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				log.debug("File slection dialog 'CANCEL' was clicked!");
				fileSelectionDialog.setVisible(false);
				fileSelectionDialog.dispose();
				fileSelectionDialog = null;
				fileSelectionState = false;
			}
		};
	}

	/**
	 * Creates the encode and transfer work queue panels.
	 * 
	 * @param stacked
	 *            Whether to place the queues in a split pane.
	 * @return The panel holding both queues.
	 */
	private JComponent getWorkQueuePanel(boolean stacked) {
		// Create the work queues
		encodePanel = WorkQueuePanel.getEncodeWorkQueuePanel("Encode Tasks",
				"images/x-blocks.png");
		// The two panels are registered under "encode" and "publish". Other code, including
		// setOnlinex, main and the export actions, finds them through lookupWorkQueuePanel or
		// addWork with those keys.
		publishPanel = WorkQueuePanel.getPublishWorkQueuePanel(
				"Transfer Tasks", "images/x-injest.gif");

		// Set the lookup links
		WorkQueuePanel.setWorkQueuePanelLookup("encode",
				encodePanel);
		WorkQueuePanel.setWorkQueuePanelLookup("publish",
				publishPanel);

		encodePanel.setWorkButtonText("Encode");
		encodePanel.setWorkButtonListener(getEncodeButtonListener());
		publishPanel.setWorkButtonText("Transfer");
		publishPanel.setWorkButtonListener(getPublishButtonListener());
		// The constructor passes true, so the split pane branch is the one used; the grid branch
		// stacks the queues in two equal rows.
		if (!stacked) {
			// Setup the panel with some of our own layout
			taskPanel = new JPanel();
			taskPanel.setLayout(new GridLayout(0, 1, 0, 0));
			taskPanel.add(encodePanel);
			taskPanel.add(publishPanel);
		} else {
			// Setup a split pane
			Dimension minimumSize = new Dimension(400, 46);
			// The small minimum height lets the divider push either queue down to a strip of 46
			// pixels.
			encodePanel.setMinimumSize(minimumSize);
			publishPanel.setMinimumSize(minimumSize);
			JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			splitPane.setTopComponent(encodePanel);
			splitPane.setBottomComponent(publishPanel);
			splitPane.setDividerLocation(0.5D);
			splitPane.setResizeWeight(0.5D);
			splitPane.setOneTouchExpandable(true);
			splitPane.setContinuousLayout(true);
			// Doubles the look-and-feel divider width with truncation, e.g. 5 becomes (int) 10.5 =
			// 10.
			splitPane.setDividerSize((int) (splitPane.getDividerSize() * 2.1D));
			taskPanel = splitPane;
		}

		// return the generated panels;
		return taskPanel;
	}

	/**
	 * <p>
	 * Method to create a dimension that holds the size for the screen times
	 * the values passed in. For example will scale the desktopsize to whatever
	 * comes in.
	 * </p>
	 * 
	 * @param widthMult
	 *            The width multiplier.
	 * @param heightMult
	 *            The height multiplier.
	 * @return The Dimension size of the screen times the multipliers.
	 * 
	 */
	private Dimension getDesktopSize(double widthMult, double heightMult) {
		// Toolkit returns a new Dimension, so scaling it in place does not affect later calls.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Casting truncates, e.g. 1366 * 0.7 = 956.2 becomes 956.
		screenSize.width = (int) (screenSize.width * widthMult);
		screenSize.height = (int) (screenSize.height * heightMult);
		return screenSize;
	}

	/**
	 * Initializes the Message Box.
	 */
	private void initMessageBox() {
		// The label is transparent so the panel's translucent background shows behind the text.
		messageBox.setOpaque(false);
		messageBox.setHorizontalTextPosition(SwingConstants.CENTER);
		msgBox.setOpaque(true);
		msgBox.setLayout(new BorderLayout());
		// Layer 2 sits above the default content layer, so the banner floats over whatever tab is
		// showing without joining its layout.
		getLayeredPane().add(msgBox, new Integer(2));
		msgBox.setVisible(false);
		msgBox.add(messageBox, BorderLayout.CENTER);
		// The banner's Stop button sends the same stop command as the playback controls and then
		// fades the banner out.
		messageStopButton.setAction(new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent arg0) {
				stopAction.actionPerformed(null);
				msgBox.disolveOut();
			}
		});
		messageStopButton.setVisible(false);
		messageStopButton.setIcon(ImageCache.getImage(getClass().getResource(
				"images/stop_small.png")));
		messageStopButton.setText("");
		msgBox.add(messageStopButton, BorderLayout.EAST);
		msgBox.validate();
		// Default gold with alpha 117 (about 46% opaque). The tabs pass alpha 255 for their
		// persistent warnings.
		setMessageColors(Color.black, new Color(255, 215, 0, 117));
		setMessageFont(defaultBoldFont);
	}

	/**
	 * Sets the message box colors.
	 * 
	 * @param text
	 * @param bg
	 */
	private void setMessageColors(Color text, Color bg) {
		// Text colour goes on the label and background on the container, because the label itself
		// is not opaque.
		messageBox.setForeground(text);
		msgBox.setBackground(bg);
	}

	private void setMessageFont(Font f) {
		messageBox.setFont(f);
	}

	/**
	 * Sets a message to be displayed on the message box among with a fade
	 * in/out animation. The message disappears gracefully after the
	 * specified time.
	 * 
	 * @param message
	 *            The message to display.
	 * @param milis
	 *            The time it will be displayed on screen before disappearing
	 *            gracefully; zero or less keeps it displayed.
	 * @param showStop
	 *            Whether to show or not the STOP button besides the message.
	 */
	private void setMessage(String message, long milis, boolean showStop) {
		// Shows and fades in the banner even for empty text. Tabs use this with "" and 100 ms to
		// dismiss an old banner quickly.
		messageBox.setText(message);
		messageStopButton.setVisible(showStop);
		msgBox.validate();
		msgBox.setVisible(true);
		msgBox.disolveIn();
		// The banner is 130% of the label's preferred width and 125% of its height, centred
		// horizontally just below the tab bar. For example, a 200x16 label gives a 260x20 box at x
		// = frameWidth/2 - 130.
		int width = (int) (messageBox.getPreferredSize().width * 1.3f);
		int height = (int) (messageBox.getPreferredSize().height * 1.25f);
		msgBox.setBounds(getWidth() / 2 - width / 2, (int) selectTabPanel
				.getPreferredSize().getHeight(), width, height);
		msgBox.doLayout();
		// A positive duration schedules a fade-out and replaces any pending one; zero or less only
		// cancels the pending fade, so the banner stays.
		if (milis > 0) {
			if (tt != null) {
				tt.cancel();
			}
			tt = new TimerTask() {
				public void run() {
					msgBox.disolveOut();
				}
			};
			new Timer().schedule(tt, milis);
		} else {
			if (tt != null) {
				tt.cancel();
			}
		}
	}

	/**
	 * Closing the window asks for confirmation while FTP connections are open: one gives "is one
	 * FTP connection" and 3 give "are 3 FTP connections". Any answer but Yes returns and keeps the
	 * frame open. Otherwise the frame is disposed and the JVM exits.
	 */
	public void dispose() {
		int count = getCard().getFTPConnectionCount();
		if (count > 0) {
			int ret = JOptionPane.showConfirmDialog(this, "There "
					+ (count > 1 ? "are " + count + " FTP connections"
							: "is one FTP connection")
					+ " open.  If you continue, you may lose some "
					+ "data.  Do you want to proceed anyway?",
					"Ongoing transfers", JOptionPane.YES_NO_OPTION);
			if (ret != JOptionPane.YES_OPTION) {
				return;
			}
		}
		super.dispose();
		System.exit(0);
	}

	/**
	 * Set the look and feel.
	 * 
	 * @param className
	 *            The name of the class for L and F.
	 */
	public static void newLookAndFeel(String className) {
		// On any failure the error is logged and the current look and feel stays.
		try {
			log.info("newLookAndFeel - setting L&F to " + className);
			UIManager.setLookAndFeel(className);
		} catch (Exception e) {
			log.error("newLookAndFeel", e);
		}
	}

	/**
	 * Opens a dialog listing every corrupted item, all ticked. Items are clip lists, clips, then
	 * video and audio essences prefixed "video/" and "audio/", and each label is used as the FTP
	 * path to delete. cleanGarbageCollector calls it directly or installs it as the Refresh
	 * button's action.
	 */
	public AbstractAction deleteCorruptedFilesAction = new AbstractAction(
			"Delete Corrupted files") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent actionevent) {
			final JDialogAnimated pop = new JDialogAnimated(HMPUtility.this,
					"Corrupted items detected");

			// set a layout
			BorderLayout bl = new BorderLayout();
			bl.setHgap(5);
			bl.setVgap(10);
			pop.setLayout(bl);

			// set the size
			pop.setPreferredSize(new Dimension(480, 300));

			// create the other components
			JLabel areyousure = new JLabel(
					"The following files are corrupted on the HMP1801, should we delete?");

			// add the other components
			pop.add(areyousure, BorderLayout.NORTH);

			// create the list of thingies to delete
			final DefaultListModel model = new DefaultListModel();
			// The model holds JCheckBox elements, which the selection listener below casts back to
			// read their state.
			final CheckBoxList checkList = new CheckBoxList(model);
			pop.add(new JScrollPane(checkList), BorderLayout.CENTER);

			// and some buttons
			JPanel p = new JPanel();
			GridLayout buttonGrid = new GridLayout(0, 4);
			p.setLayout(buttonGrid);
			buttonGrid.setHgap(5);
			buttonGrid.setVgap(10);
			p.add(new JButton(new AbstractAction("Unselect All") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					// Select and unselect only flip the check state and repaint.
					for (int n = 0; n < model.getSize(); ++n) {
						checkList.setElementSelected(n, false);
					}
					checkList.repaint();
				}
			}));
			p.add(new JButton(new AbstractAction("Select All") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					for (int n = 0; n < model.getSize(); ++n) {
						checkList.setElementSelected(n, true);
					}
					checkList.repaint();
				}
			}));
			p.add(new JLabel());
			// The button label doubles as a mode flag: "Close" when nothing is ticked, "Delete
			// Selected" otherwise. Its action reads that label to decide what to do.
			final JButton deleteAll = (JButton)p.add(new JButton(
					new AbstractAction("Delete Selected") {
						private static final long serialVersionUID = 1L;

						public void actionPerformed(ActionEvent e) {
							final Vector<String> filesToDelete = new Vector<String>();
							// Selected labels are copied before the thread starts, so later clicks
							// in the list do not change the batch.
							for (int n = 0; n < model.getSize(); ++n) {
								if (checkList.isElementSelected(n)) {
									filesToDelete.add(checkList.getElementLabel(n));
								}
							}
							final JButton source = (JButton)e.getSource();

							final Thread deleteThread = new Thread(
									new Runnable() {
										public synchronized void run() {
											source.setIcon(smallThrobber);
											source.setText("Deleting...");
											FTPClient ftpClient = null;
											String filename = "";
											boolean somethingWasDeleted = false;
											try {
												// One FTP client serves the whole batch. A failed
												// delete is logged and the loop goes on to the next
												// file. The client is released in finally even when
												// getting it fails.
												ftpClient = getCard().getFTPClient(1);
												for (String fname : filesToDelete) {
													try {
														filename = fname;
														ftpClient.delete(filename);
														log.info("deleted file: " + filename);
														somethingWasDeleted = true;
													} catch (Exception ex) {
														log.warn("deleteThread.run - failed to delete file "+filename+", its ok... continuing.", ex);
													}
												}
											} catch (Exception ex) {
												log.error("deleteThread.run - ", ex);
											} finally {
												getCard().releaseFTPClient(ftpClient);
											}
											// Corrupted lists are cleared only when at least one
											// delete succeeded. The dialog then closes and the
											// Refresh button gets its normal action back.
											if (somethingWasDeleted) {
												getDataManager().cleanCorruptedLists();
											}

											pop.setVisible(false);
											refreshbtn.setAction(refreshCompleteAction);
										}
									});
							// "Close" means nothing is ticked: the dialog closes, the corrupted
							// lists are cleared without any FTP call, and Refresh is restored.
							if (source.getText().equals("Close")) {
								pop.setVisible(false);
								getDataManager().cleanCorruptedLists();
								refreshbtn.setAction(refreshCompleteAction);
							} else {
								deleteThread.start();
							}
						}
					}));
			// Stops scanning at the first ticked box. With none ticked the button switches to
			// "Close".
			checkList.addPropertyChangeListener("checkBoxSelectChange",
					new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent e) {
							boolean someIsSelected = false;
							for (int n = 0; n < model.getSize() && !someIsSelected; ++n) {
								JCheckBox checkBox = (JCheckBox)model.getElementAt(n);
								someIsSelected = checkBox.isSelected();
							}
							if (!someIsSelected) {
								deleteAll.setText("Close");
							} else {
								deleteAll.setText("Delete Selected");
							}
						}
					});
			pop.add(p, java.awt.BorderLayout.SOUTH);

			// put in all of the locations...
			Vector<String> filenames = new Vector<String>();
			// Names are gathered from the four corrupted lists in a fixed order, and the essence
			// entries get their folder prefix.
			List<String> list = getDataManager().getCorruptedClipLists();
			List<String> corruptedClips = getDataManager().getCorruptedClips();
			List<String> corruptedVideos = getDataManager().getCorruptedVideoEssences();
			List<String> corruptedAudios = getDataManager().getCorruptedAudioEssences();
			for (String cliplistUID : list) {
				filenames.add(cliplistUID);
			}
			for (String clipUID : corruptedClips) {
				filenames.add(clipUID);
			}
			for (String videoUID : corruptedVideos) {
				filenames.add("video/"+videoUID);
			}
			for (String audioUID : corruptedAudios) {
				filenames.add("audio/"+audioUID);
			}
			for (String filename : filenames) {
				model.addElement(new JCheckBox(filename, true));
			}

			pop.pack();
			pop.setLocationRelativeTo(HMPUtility.this);
			pop.setVisible(true);
		}
	};

	/**
	 * Returns early when the data manager reports no corrupted files. In playback the Refresh
	 * button is swapped to the delete action and a warning is shown, because deleting is deferred
	 * until playback ends. Otherwise the delete dialog opens at once.
	 */
	public void cleanGarbageCollector() {
		if (!getDataManager().hasCorruptedFile()) {
			log.info("cleanGarbageCollector - nothing to delete");
			return;
		}
		if (getCard().isInPlayback()) {
			refreshbtn.setAction(deleteCorruptedFilesAction);
			JOptionPane.showMessageDialog(
					this,
					"Corrupted files were detected.\n"
							+ "After exiting playback mode, please press Refresh button to delete them.",
					"Delete corrupted files", JOptionPane.WARNING_MESSAGE);
			log.info("cleanGarbageCollector - currupted files detected but cleanup not allowed in PLAYBACK/RECORD mode");
		} else {
			deleteCorruptedFilesAction.actionPerformed(null);
		}
	}

	/**
	 * Resolves the name against the package's absolute resource folder. A missing resource gives a
	 * null URL.
	 */
	public ImageIcon loadImageResource(String string) {
		URL url = getClass().getResource(
				"/com/briberia/apps/hmp/" + string);
		return new ImageIcon(url);
	}

	public MediaBrowserPanel getMediaBrowserPanel() {
		return mediaBrowserPanel;
	}

	public CardSummaryPanel getCardSummaryPanel() {
		return cardSummaryPanel;
	}

	public int getCardMode() {
		return cardMode;
	}

	public int getPlaybackStatus() {
		return playbackStatus;
	}

	public void enableRecordButton(boolean b) {
		recordbtn.setEnabled(b);
	}

	public void enablePlaybackButton(boolean b) {
		playbackbtn.setEnabled(b);
	}

	/**
	 * Locks every tab except Backup and the Refresh button while a backup runs, and unlocks them
	 * when called with false.
	 */
	public void disableButtonForBackupProcess(boolean b) {
		recordbtn.setEnabled(!b);
		playbackbtn.setEnabled(!b);
		librarybtn.setEnabled(!b);
		refreshbtn.setEnabled(!b);
		queuebtn.setEnabled(!b);
	}

	/**
	 * Null until main has built the frame.
	 */
	public static HMPUtility getInstance() {
		return app;
	}

	public static class VideoEssenceFileFilter extends FileFilter {
		public boolean accept(File path) {
			// Directories are always accepted so the chooser can navigate. Files match the
			// extension in any letter case.
			if (path.isDirectory()) {
				return true;
			}
			String lowercase = path.getName().toLowerCase();
			return lowercase.endsWith(".mhv");
		}

		public String getDescription() {
			return "HMP-18xx video essences (*.mhv)";
		}
	}

	/**
	 * Same rules as the video filter, for the audio extension.
	 */
	public static class AudioEssenceFileFilter extends FileFilter {
		public boolean accept(File path) {
			if (path.isDirectory()) {
				return true;
			}
			String lowercase = path.getName().toLowerCase();
			return lowercase.endsWith(".mha");
		}

		public String getDescription() {
			return "HMP-18xx audio essences (*.mha)";
		}
	}

	/**
	 * For example, hostName "studio1" and version "v511" give "[studio1] HMP-18x1 Media Manager
	 * v511". An empty or null host name drops the bracketed part.
	 */
	private static String getTitleString() {
		StringBuilder sb = new StringBuilder();
		if (HMPUtility.hostName != null && HMPUtility.hostName.length()>0) {
			sb.append('[');
			sb.append(HMPUtility.hostName);
			sb.append(']');
			sb.append(' ');
		}
		sb.append("HMP-18x1 Media Manager");
		sb.append(' ');
		sb.append(version);
		return sb.toString();
	}

	/**
	 * Joins the FTP library's version numbers with dots, e.g. {2, 1, 0} gives "2.1.0".
	 */
	private static String ftpVersion() {
		String version = "";
		int[] versions = FTPClient.getVersion();
		if (versions != null) {
			for (int n = 0; n < versions.length; ++n) {
				version += versions[n];
				if (n < versions.length - 1) {
					version += ".";
				}
			}
		}
		// A null or empty version array gives "?.?".
		return version.length() > 0 ? version : "?.?";
	}

	/**
	 * Instance state behind the static isOnline and isOffline; the card checker reads it directly.
	 */
	private boolean isOnlinex() {
		return online;
	}

	private boolean isOfflinex() {
		return !online;
	}

	/**
	 * Going online resets isFirstPass and connects to hostAddress. Going offline stops the publish
	 * queue, disconnects, switches to Jobs and empties the tables. Both paths then save the state,
	 * set the tab buttons and revalidate the publish start button. An exception is logged and
	 * skips the remaining steps.
	 */
	private void setOnlinex(boolean onlinePar) {
		try {
			online = onlinePar;
			if (online) {
				isFirstPass = true;
				connectionManager.connect(hostAddress);
				this.onlineButton.setText("Online");
				this.onlineButton.setIcon(WorkQueuePanel.loadIcon("images/x-online.png"));
			} else {
				// The queue is stopped before disconnecting, so transfers do not keep running on a
				// closed connection.
				WorkQueuePanel wqp = WorkQueuePanel.lookupWorkQueuePanel("publish");
				if (wqp != null) {
					wqp.getModel().doStop();
				}
				connectionManager.disconnect();
				queuebtn.doClick();
				dataMgr.cleanAllTable();
				mediaBrowserPanel.tableVideo.invalidate();
				mediaBrowserPanel.tableAudio.invalidate();
				mediaBrowserPanel.tableClipList.invalidate();
				this.onlineButton.setText("Offline");
				this.onlineButton.setIcon(WorkQueuePanel.loadIcon("images/x-offline.png"));
			}
			// Saving happens after connect and disconnect, so the stored flag reflects the
			// requested state.
			saveOnlineState(online);
			setButtonState(online);
			WorkQueuePanel wqp = WorkQueuePanel.lookupWorkQueuePanel("publish");
			if (wqp != null) {
				wqp.validateStartButton();
			}
		} catch (Exception ex) {
			log.error(ex);
		}
	}

	/**
	 * Plain inversion that delegates to setOnlinex.
	 */
	private void setOfflinex(boolean offlinePar) {
		setOnlinex(!offlinePar);
	}

	/**
	 * Online enables every tab. Refresh additionally needs a stopped card (status 0), so it stays
	 * off while the status is unknown or playing.
	 */
	private void setButtonState(boolean b) {
		recordbtn.setEnabled(b);
		librarybtn.setEnabled(b);
		queuebtn.setEnabled(b);
		refreshbtn.setEnabled(b && playbackStatus==0);
		backupbtn.setEnabled(b);
		playbackbtn.setEnabled(b);
	}

	/**
	 * These static wrappers dereference app, so they are valid only after main has created the
	 * frame.
	 */
	public static boolean isOnline() {
		return HMPUtility.getInstance().isOnlinex();
	}

	public static boolean isOffline() {
		return HMPUtility.getInstance().isOfflinex();
	}

	public static void setOnline(boolean onlinePar) {
		HMPUtility.getInstance().setOnlinex(onlinePar);
	}

	public static void setOffline(boolean offlinePar) {
		HMPUtility.getInstance().setOfflinex(offlinePar);
	}

	/**
	 * An interrupt is swallowed and the method simply returns early.
	 */
	private static void sleep(long miliseconds) {
		try {
			log.info("Offline, sleeping " + miliseconds + " ms!");
			Thread.sleep(miliseconds);
			log.info("Waking up!");
		} catch (InterruptedException iex) {
		}
	}

	/**
	 * A missing or unreadable file gives an empty Properties, so callers get defaults. The static
	 * monitor is shared with saveProperties, so a load and a save do not interleave within this
	 * process.
	 */
	public static synchronized Properties loadProperties(String filename) {
		Properties props = new Properties();
		InputStream inputStream = null;
		@SuppressWarnings("unused")
		InputStream inputStream2 = null;
		try {
			String configPath = getConfigPath(filename);
			inputStream = new FileInputStream(configPath);
			props.load(inputStream);
			inputStream.close();
		} catch (IOException ioe) {
			// do nothing...
		} finally {
		}
		log.debug("Loading properties: " + filename + "'");
		return props;
	}

	/**
	 * The file is created if absent, then overwritten with the current date as the header comment.
	 * IO errors are logged and not rethrown.
	 */
	public static synchronized void saveProperties(Properties props,
			String filename) {
		OutputStream outStream = null;
		InputStream inputStream = null;
		log.debug("Saving properties: '" + filename + "'");
		try {
			String configPath = getConfigPath(filename);
			File configFile = new File(configPath);
			if (!configFile.exists()) {
				configFile.createNewFile();
			}
			outStream = new FileOutputStream(configPath);
			props.store(outStream, (new Date()).toString());
			outStream.close();
		} catch (IOException ioe) {
			log.error("Filename = '" + filename + "'");
			log.error("Error: ", ioe);
		}
	}

	/**
	 * Reads conn-0, conn-1 and so on, and stops at the first index missing a name or an address.
	 * With conn-0 and conn-2 present, only conn-0 is returned. With none present it returns null
	 * rather than an empty array.
	 */
	public synchronized HMPConnection[] loadConnections() {
		Properties props = loadProperties(HMPUtility.CONN_FILE);
		HMPConnection[] ret = null;
		boolean finished = false;
		InputStream inputStream = null;
		int i = 0;
		List<HMPConnection> list = new ArrayList<HMPConnection>();
		while (!finished) {
			String cName = props.getProperty("conn-"+i+".name");
			String cAddress = props.getProperty("conn-"+i+".addr");
			if (cName != null && cAddress != null) {
				list.add(new HMPConnection(cName, cAddress));
				i++;
			} else {
				break;
			}
		}
		if (list.size() > 0) {
			ret = list.toArray(new HMPConnection[]{});
		}
		return ret;
	}


	/**
	 * The old file is deleted first so removed entries do not survive. A null array leaves no
	 * file, and the next load then returns null.
	 */
	public synchronized void saveConnections(HMPConnection[] con) {
		File file = new File(getConfigPath(HMPUtility.CONN_FILE));
		if (file.exists() && file.isFile()) {
			file.delete();
		}
		if (con != null) {
			Properties props = new Properties();

			for (int i=0;i<con.length;i++) {
				props.setProperty("conn-"+i+".name", con[i].getName());
				props.setProperty("conn-"+i+".addr", con[i].getAddress());
			}
			saveProperties(props, HMPUtility.CONN_FILE);
		}
	}

	/**
	 * Read-modify-write keeps other keys in the file. The address is written only when going
	 * online, so the last address stays after going offline.
	 */
	public synchronized void saveOnlineState(boolean onlinePar) {
		Properties props = loadProperties(HMPUtility.CONFIG_FILE);
		props.setProperty("online", ""+onlinePar);
		if (onlinePar) {
			props.setProperty("address", hostAddress);
		}
		saveProperties(props, HMPUtility.CONFIG_FILE);
	}

	/**
	 * A missing "online" key counts as false.
	 */
	public synchronized boolean loadOnlineState() {
		Properties props = loadProperties(HMPUtility.CONFIG_FILE);
		InputStream inputStream = null;
		boolean finished = false;
		int i = 0;
		String isOnline = props.getProperty("online", "false");
		boolean ret = Boolean.parseBoolean(isOnline);
		log.debug("Loading online state: "+ret+"'");
		return ret;
	}

	/**
	 * Used by main before setOnline(true), so the first connect goes to the typed address.
	 */
	public synchronized void setMainAddress(String address) {
		hostAddress = address;
	}

	/**
	 * Appends "HMP-Utility" to JWSystem's application folder, adding a separator only if needed,
	 * and creates the folder on first use. Config files and transfer resume files live here.
	 */
	public static String getConfigPath() {
		String folder = JWSystem.getAppFolder().getAbsolutePath();
		folder += (folder.endsWith(File.separator)? "HMP-Utility":File.separatorChar+"HMP-Utility");
		File dir = new File(folder);
		if (!dir.exists()) {
			log.debug("Creating temporary directory: '"+dir+"'");
			dir.mkdirs();
		}
		log.debug("Returning: "+folder);
		return folder;
	}

	/**
	 * Disconnected is red, connecting yellow, connected green, and any other state grey.
	 */
	private static Color getDensiteConnectionColor(int k) {
		switch (k) {
		case DensiteStatus.STATE_DISCONNECTED:
			return Color.RED;
		case DensiteStatus.STATE_CONNECTING:
			return Color.yellow;
		case DensiteStatus.STATE_CONNECTED:
			return Color.GREEN;
		default:
			return Color.GRAY;
		}
	}

	/**
	 * Joins the config folder and the file name with exactly one separator.
	 */
	public static String getConfigPath(String filename) {
		String configPath = getConfigPath();
		if (!configPath.endsWith(File.separator)) {
			configPath += File.separator;
		}
		configPath += filename;
		return configPath;
	}

	/**
	 * Enables or disables the action, not the button, so the change holds even while the button
	 * carries this action.
	 */
	public void setRefreshAllEnabled(boolean b) {
		refreshCompleteAction.setEnabled(b);
	}

	/**
	 * Refresh All records the current enablement of the editing flags and transport actions,
	 * disables them, and swaps the visible tab for a new please-wait panel. It then refreshes on a
	 * "refresh" thread. The "initialization" event it fires reopens the remembered tab, and the
	 * finally block restores the recorded states on the event thread.
	 */
	private Action refreshCompleteAction = new AbstractAction(
			"Refresh All") {
		private static final long serialVersionUID = 320L;
		// Fields of the action object that carry the states from the click to the restore step on
		// the worker thread. The import and delete flags keep their initial true.
		boolean cueClipStatus = true;
		boolean playStatus = true;
		boolean pauseStatus = true;
		boolean stopStatus = true;
		boolean importMediaStatus = true;
		boolean deleteEssenceStatus = true;
		boolean allowEditingStatus = true;
		boolean allowAudioEditingStatus  = true;

		public void actionPerformed(ActionEvent e) {
			try {
				setMessage("", 10, false);
				log.info("entering refresh mode");
				log.info("refreshAction - disabling all commands");
				// States are read before anything is disabled, so the restore puts back what the
				// user had.
				allowEditingStatus = getCard().isEditingAllowed();
				allowAudioEditingStatus = getCard().isAudioEditingAllowed();
				cueClipStatus = playbackPanel.cueClipAction
						.isEnabled();
				playStatus = playAction.isEnabled();
				pauseStatus = pauseAction.isEnabled();
				stopStatus = stopAction.isEnabled();
				getCard().setAllowEditing(false);
				playbackPanel.cueClipAction.setEnabled(false);
				playAction.setEnabled(false);
				pauseAction.setEnabled(false);
				stopAction.setEnabled(false);
				importVideoMediaAction.setEnabled(false);
				mediaBrowserPanel.deleteVideoEssenceAction
						.setEnabled(false);
				mediaBrowserPanel.deleteAudioEssenceAction
						.setEnabled(false);
				// The first visible of playback, record or library is remembered as currentBtn.
				// With Jobs or Backup showing, currentBtn is null and the remove below targets the
				// playback panel, which is not attached then.
				JXPanel currentPanel = playbackPanel;
				if (playbackPanel.getParent() != null) {
					currentPanel = playbackPanel;
					currentBtn = playbackbtn;
				} else if (recordPanel.getParent() != null) {
					currentPanel = recordPanel;
					currentBtn = recordbtn;
				} else if (mediaBrowserPanel.getParent() != null) {
					currentPanel = mediaBrowserPanel;
					currentBtn = librarybtn;
				} else {
					currentBtn = null;
				}
				mainPanel.remove(currentPanel);
				pleaseWaitPanel = new PleaseWaitPanel();
				pleaseWaitPanel.setStatus(
						"Refreshing Card Information", "Connecting...");
				mainPanel.add(pleaseWaitPanel, BorderLayout.CENTER);
				mainPanel.validate();
				// The refresh runs off the event thread. Its Runnable is called directly with
				// run(), so the refresh and the "initialization" event happen on this "refresh"
				// thread.
				new Thread(new Runnable() {
					public void run() {
						try {
							setRefreshAllEnabled(false);
							Runnable run = new Runnable() {
								public void run() {
									getDataManager().doFullRefresh();
									mediaBrowserPanel.tableVideo
											.invalidate();
									mediaBrowserPanel.tableAudio
											.invalidate();
									cardSummaryPanel.refreshDiskData();
									getCard().pcs
											.firePropertyChange(
													"initialization",
													"false",
													"true");
								}
							};
							run.run();

						} catch (Exception ex) {
							log.error("refresh - ", ex);
						} finally {
							log.info("refreshAction - restoring all commands");
							// Restoration is posted to the event thread and runs even when the
							// refresh throws.
							EventQueue
									.invokeLater(new Runnable() {
										public void run() {
											getCard()
													.setAllowEditing(
															allowEditingStatus);
											getCard()
													.setAllowAudioEditing(
															allowAudioEditingStatus);
											playbackPanel.cueClipAction
													.setEnabled(cueClipStatus);
											playAction
													.setEnabled(playStatus);
											pauseAction
													.setEnabled(pauseStatus);
											stopAction
													.setEnabled(stopStatus);
											importVideoMediaAction
													.setEnabled(importMediaStatus);
											mediaBrowserPanel.deleteVideoEssenceAction
													.setEnabled(deleteEssenceStatus);
											mediaBrowserPanel.deleteAudioEssenceAction
													.setEnabled(deleteEssenceStatus);

										}
									});
						}
					}
				}, "refresh").start();

			} catch (Exception ex) {
				log.error("refreshaction -", ex);
			}
		}
	};

	/**
	 * Play, pause and stop each send the card command with argument 0 and are enabled or disabled
	 * by the vdcp status branch.
	 */
	public Action playAction = new AbstractAction("Play",
			ImageCache.getImage(getClass().getResource(
					"images/play_small.png"))) {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent arg0) {
			getCard().commandPlayAndWait(0);
		}
	};

	public Action pauseAction = new AbstractAction("Pause",
			ImageCache.getImage(getClass().getResource(
					"images/pause_small.png"))) {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent arg0) {
			getCard().commandPauseAndWait(0);
		}
	};

	public Action stopAction = new AbstractAction("Stop",
			ImageCache.getImage(getClass().getResource(
					"images/stop_small.png"))) {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent arg0) {
			getCard().commandStopAndWait(0);
		}
	};

	/**
	 * Has no effect when triggered; Refresh All disables and re-enables it.
	 */
	public Action importVideoMediaAction = new AbstractAction("Import") {
		private static final long serialVersionUID = 320L;
		public void actionPerformed(ActionEvent e) {
		}
	};

	/**
	 * Works in two passes over the selected rows. The first builds each "[UID] description.mhv"
	 * name and rejects the whole export with one warning if any name fails the Windows file-name
	 * check. The second asks for a directory and queues one ExportMHX per row on the "publish"
	 * queue, then shows the Jobs tab.
	 */
	public Action exportVideoAction = new AbstractAction("Export") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {

			String name;
			JTable table = mediaBrowserPanel.tableVideo;
			int rows[] = table.getSelectedRows();
			// With no selected rows it does nothing.
			if (rows.length == 0) {
				return;
			}
			VideoEssence videoE;
			FileFilter videoEssencefilter = null;
			List<String> invalidName = new ArrayList<String>();
			// The value at column -1 is cast to Integer and used as the lookup key for the
			// essence.
			for (int i = 0; i < rows.length; i++) {
				videoE = getDataManager().getVideoEssence(
						(Integer) table.getValueAt(rows[i], -1));
				name = "[" + videoE.getUID() + "] " + videoE.getDescription()
						+ ".mhv";
				if (!U.validateWindowsFileName(name)) {
					invalidName.add(name);
				}
			}
			if (invalidName.size() > 0) {
				String list = "";
				for (String badFile : invalidName) {
					list += "    - " + badFile + "\n";
				}
				String message = "File" + (invalidName.size() == 1 ? "\n" : "s\n")
						+ list
						+ "contain"
						+ (invalidName.size() == 1 ? "" : "s")
						+ " one or more invalid character in  * | \\ / : \" < > ?\n"
						+ "Please correct the name"
						+ (invalidName.size() == 1 ? "" : "s")
						+ " before continuing";
				JOptionPane.showMessageDialog(HMPUtility.this, message,
						"Invalid character in filename",
						JOptionPane.WARNING_MESSAGE);
				return;
			}

			// The chooser starts in the working directory each time. A cancel returns before any
			// task is queued.
			dirchooser.setCurrentDirectory(new File("."));
			dirchooser.setDialogTitle("Select save directory");
			dirchooser.setAcceptAllFileFilterUsed(false);
			int returnVal = dirchooser.showOpenDialog(null);
			if (returnVal == JDirectoryChooser.APPROVE_OPTION) {
				log
						.info("Video Export Selected Directory: "
								+ dirchooser.getSelectedFile());
			} else {
				log.info("User cancelled export");
				return;
			}
			File f = dirchooser.getSelectedFile();
			for (int i = 0; i < rows.length; i++) {
				videoE = getDataManager().getVideoEssence(
						(Integer) table.getValueAt(rows[i], -1));
				// The task label shortens long directories to their first 11 characters plus
				// "...". For example, "C:\media\exports" (16 characters) shows as "C:\media\ex..."
				// followed by the separator and the file name.
				int length = f.toString().length();
				String ellipsis = "";
				if (length > 11) {
					length = 11;
					ellipsis = "...";
				}
				name = "[" + videoE.getUID() + "] "
						+ videoE.getDescription() + ".mhv";
				String displayName = f.toString().substring(0, length)
						+ ellipsis + File.separator + name;

				WorkQueuePanel.addWork(
						"publish", new ExportMHX(
						"Exporting video essence to " + displayName, f, name,
						card, videoE));
			}
			// Switches to Jobs so the queued exports are visible.
			queuebtn.doClick();
		}
	};

	/**
	 * Same two-pass flow as the video export, for selected audio rows with the ".mha" extension.
	 */
	public Action exportAudioAction = new AbstractAction("Export") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			JXTable table = mediaBrowserPanel.tableAudio;
			AudioEssence audioE = null;
			int rows[] = table.getSelectedRows();
			if (rows.length == 0) {
				return;
			}
			String name = "";

			FileFilter audioEssencefilter = null;
			List<String> invalidName = new ArrayList<String>();
			for (int i = 0; i < rows.length; i++) {
				audioE = getDataManager()
						.getAudioEssence(
								(Integer) table.getValueAt(rows[i], -1));

				name = "[" + audioE.getUID() + "] "
						+ audioE.getDescription() + ".mha";
				if (!U.validateWindowsFileName(name)) {
					invalidName.add(name);
				}
			}
			if (invalidName.size() > 0) {
				String list = "";
				for (String badFile : invalidName) {
					list += "    - " + badFile + "\n";
				}
				String message = "File" + (invalidName.size() == 1 ? "\n" : "s\n")
						+ list
						+ "contain"
						+ (invalidName.size() == 1 ? "" : "s")
						+ " one or more invalid character in  * | \\ / : \" < > ?\n"
						+ "Please correct the name"
						+ (invalidName.size() == 1 ? "" : "s")
						+ " before continuing";
				JOptionPane.showMessageDialog(HMPUtility.this, message,
						"Invalid character in filename",
						JOptionPane.WARNING_MESSAGE);
				return;
			}

			// f stays null when the chooser is cancelled, and the null check below then skips
			// queueing and the tab switch.
			File f = null;
			dirchooser.setCurrentDirectory(new File("."));
			dirchooser.setDialogTitle("Select save directory");
			dirchooser.setAcceptAllFileFilterUsed(false);
			int returnVal = dirchooser.showOpenDialog(null);
			if (returnVal == JDirectoryChooser.APPROVE_OPTION) {
				log
						.info("Video Export Selected Directory: "
								+ dirchooser.getSelectedFile());
				f = dirchooser.getSelectedFile();
			} else {
				log.info("User cancelled export");
			}
			// Labels are shortened to 11 characters plus "..." as in the video export.
			if (f != null) {
				for (int i = 0; i < rows.length; i++) {
					audioE = getDataManager().getAudioEssence(
							(Integer) table.getValueAt(rows[i], -1));
					int length = f.toString().length();
					String ellipsis = "";
					if (length > 11) {
						length = 11;
						ellipsis = "...";

					}
					name = "[" + audioE.getUID() + "] "
							+ audioE.getDescription() + ".mha";
					String displayName = f.toString().substring(0, length)
							+ ellipsis + File.separator + name;
					WorkQueuePanel
							.addWork("publish", new ExportMHX(
							"Exporting video essence to " + displayName, f,
							name, card, audioE));
				}
				queuebtn.doClick();
			}

		}

	};

	/**
	 * Same two-pass flow for selected clip lists with the ".mhc" extension, queued as ExportMHX
	 * tasks on "publish".
	 */
	public Action exportClipListAction = new AbstractAction("Export") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			JXTable table = mediaBrowserPanel.tableClipList;
			ClipList clipList = null;
			int rows[] = table.getSelectedRows();
			if (rows.length == 0) {
				return;
			}
			String name = "";

			FileFilter clipListFilefilter = null;
			List<String> invalidName = new ArrayList<String>();
			for (int i = 0; i < rows.length; i++) {
				clipList = getDataManager().getClipList(
						(Integer) table.getValueAt(rows[i], -1));

				name = "[" + clipList.getUID() + "] "
						+ clipList.getDescription() + ".mhc";
				if (!U.validateWindowsFileName(name)) {
					invalidName.add(name);
				}
			}
			if (invalidName.size() > 0) {
				String list = "";
				for (String badFile : invalidName) {
					list += "    - " + badFile + "\n";
				}
				String message = "File" + (invalidName.size() == 1 ? "\n" : "s\n")
						+ list
						+ "contain"
						+ (invalidName.size() == 1 ? "" : "s")
						+ " one or more invalid character in  * | \\ / : \" < > ?\n"
						+ "Please correct the name"
						+ (invalidName.size() == 1 ? "" : "s")
						+ " before continuing";
				JOptionPane.showMessageDialog(HMPUtility.this, message,
						"Invalid character in filename",
						JOptionPane.WARNING_MESSAGE);
				return;
			}

			File f = null;
			FileEntry entries[] = null;

			dirchooser.setCurrentDirectory(new File("."));
			dirchooser.setDialogTitle("Select save directory");
			dirchooser.setAcceptAllFileFilterUsed(false);
			int returnVal = dirchooser.showOpenDialog(null);
			if (returnVal == JDirectoryChooser.APPROVE_OPTION) {
				log
						.info("Video Export Selected Directory: "
								+ dirchooser.getSelectedFile());
				f = dirchooser.getSelectedFile();
			} else {
				log.info("User cancelled export");
			}
			// The variable is reset before the second pass, which fetches each clip list again by
			// row.
			clipList = null;
			if (f != null) {
				for (int i = 0; i < rows.length; i++) {
					clipList = getDataManager()
							.getClipList(
									(Integer) table.getValueAt(rows[i], -1));
					int length = f.toString().length();
					String ellipsis = "";
					if (length > 11) {
						length = 11;
						ellipsis = "...";

					}
					name = "[" + clipList.getUID() + "] "
							+ clipList.getDescription() + ".mhc";
					String displayName = f.toString().substring(0, length)
							+ ellipsis + File.separator + name;
					WorkQueuePanel
							.addWork("publish", new ExportMHX(
							"Exporting video essence to " + displayName, f,
							name, card, clipList));
				}
				queuebtn.doClick();

			}
		}
	};

	/**
	 * The dialog is built once on first use and reused on every later click.
	 */
	Action aboutAction = new AbstractAction("About") {
		private AboutDialog dialog;

		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent ae) {
			if (dialog == null) {
				Image i = new ImageIcon(getClass().getResource(
						"images/HMP_picture.jpg")).getImage();
				// Scales the picture to 347x443 with smooth scaling before building the dialog.
				i = i.getScaledInstance(347, 443, Image.SCALE_SMOOTH);
				ImageIcon icon = new ImageIcon(i);

				dialog = new AboutDialog(
						HMPUtility.this,
						"About HMP-18x1 ingest and configuration utility",
						icon, new Rectangle(350, 25, 150, 20),
						"Version 2.00");
				// get screen size to center the window
				Dimension screenSize = Toolkit.getDefaultToolkit()
						.getScreenSize();
				// Centres the dialog on the screen, e.g. a 500x500 dialog on a 1920x1080 screen
				// goes to (710, 290).
				int x = (screenSize.width - dialog.getWidth()) / 2;
				int y = (screenSize.height - dialog.getHeight()) / 2;
				dialog.setLocation(x, y);
			}
			dialog.setVisible(true);
		}
	};

	// Thread to check periodically the status of the card
	private Thread cardChecker = new Thread(new Runnable() {
		// The loop never ends. Every five seconds it sends a comm test while online and only
		// sleeps while offline. A failed sleep is logged and the loop continues.
		public synchronized void run() {
			for (;;) {
				if (isOnlinex()) {
					getCard().commandDoCommTest();
				}
				try {
					// Fixed 5000 ms period, as in the thread's name.
					Thread.sleep(5000);
				} catch (Exception e) {
					log
							.error(
									"Couldn't sleep for 5sec in Card Checker thread",
									e);
				}
			}
		}
	}, "Card Checker (every 5 secs)");

	/**
	 * Inner class to allow for a colored circle to be painted within an
	 * ImageIcon.
	 */
	public static class ColoredCircleIcon implements Icon {
		/**
		 * The enclosing frame writes this field directly to recolour the status icons, and a
		 * repaint of the owning label makes the change visible.
		 */
		private Color color;
		private int size;

		/**
		 * Size is the diameter in pixels; the status bar uses 12.
		 */
		public ColoredCircleIcon(java.awt.Color clr, int sz) {
			color = clr;
			size = sz;
		}

		/**
		 * Method paintIcon.
		 * 
		 * @param component
		 *            is the component that the icon is supposed to be painted
		 *            on.
		 *            This is not used in the painting of the icon.
		 * @param graphics
		 *            is the graphics to use when returning.
		 * @param x
		 *            is the x coordinate in the component to place the upper
		 *            left corner of the icon.
		 * @param y
		 *            is the y coordinate in the component to place the upper
		 *            left corner of the icon.
		 * 
		 * @see javax.swing.Icon#paintIcon(java.awt.Component, Graphics, int, int)
		 */
		public void paintIcon(Component component, Graphics graphics, int x,
				int y) {
			// Draws at the icon origin (0, 0) of the given graphics and ignores the x and y
			// arguments.
			Graphics2D g2 = (Graphics2D) graphics;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// A vertical gradient runs from the darker colour at the bottom (y = size) to the
			// brighter colour near the top (y = size / 8). For size 12 that is y = 12 to y = 1
			// because of integer division.
			g2.setPaint(new GradientPaint(0f, size, color.darker(), 0f, size
					/ 8, color.brighter()));
			g2.fillOval(0, 0, size, size);
			// A black outline over the filled circle.
			g2.setColor(Color.BLACK);
			g2.drawOval(0, 0, size, size);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

		}

		/**
		 * Method getIconWidth.
		 * 
		 * @return int is the size plus one.
		 * @see javax.swing.Icon#getIconWidth()
		 */
		public int getIconWidth() {
			// One pixel larger than the diameter, because drawOval's outline reaches x = size and
			// y = size.
			return (size + 1);
		}

		/**
		 * Method getIconHeight.
		 * 
		 * @return int is the size plus one.
		 * @see javax.swing.Icon#getIconHeight()
		 */
		public int getIconHeight() {
			// Same one-pixel margin as the width.
			return (size + 1);

		}
	}

	/**
	 * Start-up order: set the system look and feel, read the version, set HMPUtility.version and
	 * the connection manager's owner version, and delete stale resume files. The frame is then
	 * built on the event thread. Only after that does it prompt for an address and go online,
	 * because the static helpers need app.
	 */
	public static void main(String args[]) {

		HMPUtility.newLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		// Fallback version if the properties resource is missing or unreadable.
		Version version = new Version(5, 0, 3, 0);
		Properties props = new Properties();
		try {
			props.load(HMPUtility.class.getResourceAsStream("version.properties"));
			version = Version.getVersionFromResourceFile(props.getProperty("version"), props.getProperty("build"));
		} catch (Exception ex) {
			log.error("Unable to read the firmware version", ex);
		}
		String nightly = "";
		try {
			// A "nightly" value that parses as true appends " (Beta Version)" to the version
			// string.
			if (props.getProperty("nightly")!=null&& Boolean.parseBoolean(props.getProperty("nightly"))) {
				nightly = " (Beta Version)";
			}
		} catch (Exception ex) {
			log.error("Unable to read 'nightly' property", ex);
		}
		// Set before the frame exists, so the window title includes the full version.
		HMPUtility.version = version.toStringFull()+nightly;
		ConnectionManager.getInstance().setOwnerVersion(version);

		// Set before any encoding starts.
		System.setProperty("jj2000.j2k.entropy.encoder.StdEntropyCoder.nthreads", "0");

		System.out.println("#################################");
		System.out.println("*** Version " + HMPUtility.version + " ***");
		System.out.println("#################################");
		log.info("Using edtFTPj version " + HMPUtility.ftpVersion() + " ("
				+ FTPClient.getBuildTimestamp() + ")");
		try {
			// Removes resume files older than a day before any transfer can create new ones.
			HMPUtility.cleanupResumeFiles();
			// invokeAndWait blocks until the frame is built and visible, so app is non-null for
			// everything below.
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					long t1 = System.currentTimeMillis();
					HMPUtility.app = new HMPUtility();
					HMPUtility.app.setDefaultCloseOperation(HMPUtility.DISPOSE_ON_CLOSE);

					HMPUtility.app.pack();
					HMPUtility.app.setVisible(true);
					long t2 = System.currentTimeMillis();
					log.debug("main - Initializing HMPUtility took "+(t2-t1)+" ms");
				}
			});
			log.debug("main - Starting Densite");
			String address = "";
			Pattern p = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
			// Asks again, pre-filled with the last entry, until the input matches. Cancelling the
			// dialog returns null and exits the JVM.
			for (;;) {
				address = JOptionPane.showInputDialog("Enter the card IP address:", address);
				if (address==null)	{System.exit(0);}
				if (p.matcher(address).matches()) break;
			}
			app.setMainAddress(address);
			setOnline(true);
			WorkQueuePanel wqp = WorkQueuePanel.lookupWorkQueuePanel("publish");
			// Polls every 100 ms until the "publish" queue is registered, then updates its start
			// button for the new online state.
			while (wqp==null) {
				wqp = WorkQueuePanel.lookupWorkQueuePanel("publish");
				sleep(100);
			}
			wqp.validateStartButton();
		} catch (InterruptedException iex) {
			log.fatal("main", iex);
		} catch (InvocationTargetException ivtex) {
			log.fatal("main", ivtex);
		} catch (NoClassDefFoundError err) {
			log.fatal("main", err);
		}
		catch (UnsatisfiedLinkError err) {
			log.fatal("main", err);
		}
	}

	/**
	 * Checks the working folder for temporary transfer resume files which
	 * are older than a day old and deletes them.
	 */
	private static void cleanupResumeFiles() {
		// Deletes ".resume" files in the config folder that were last modified more than a day
		// ago. Any failure, including a folder that cannot be listed, is logged and start-up
		// continues.
		try {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".resume");
				}
			};

			File dir = new File(HMPUtility.getConfigPath());
			File[] contents = dir.listFiles(filter);

			// 24 * 60 * 60 * 1000 = 86,400,000 ms.
			final long oneDayInMilliseconds = 24 * 60 * 60 * 1000;

			long now = System.currentTimeMillis();
			// A file modified 25 hours ago has a difference of 90,000,000, which is above the
			// limit, so it is deleted; one modified 23 hours ago is kept.
			for (File file : contents) {
				long timeDiff = now - file.lastModified();
				if (timeDiff > oneDayInMilliseconds) {
					// this file is more than a day old, delete it
					file.delete();
				}

			}
		} catch (Exception e) {
			log.error("Error cleaning up resume files", e);
		}
	}
}
