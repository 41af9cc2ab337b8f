/*
 * Builds and runs the main window of a desktop utility that drives a remote media card. main
 * creates a Card for the host given as the first argument (or a built-in default) and hands it to
 * the shared DataManager. It then builds the frame on the event thread and starts the card's
 * command link and an initial refresh in the thread pool. The frame shows one panel at a time in
 * the centre of mainPanel, chosen by toggle buttons, with a please-wait panel until the card fires
 * "initialization". Property change listeners on the card and DataManager turn named events into
 * status colours, table row insertions, counters and the enabled state of the transport actions.
 * Refresh, export and corrupted-file deletion hand work to background threads, and a checker
 * thread pings the card every five seconds.
 */
package com.briberia.apps.hmp;

import com.enterprisedt.net.ftp.FTPClient;
import com.l2fprod.common.swing.JDirectoryChooser;
import com.briberia.apps.hmp.Import.ExportTask;
import com.briberia.apps.hmp.Import.ImportPanel;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.DensiteManager;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.CardOption;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.panels.BackupPanel;
import com.briberia.apps.hmp.panels.CardStatusFeedback;
import com.briberia.apps.hmp.panels.CardSummaryPanel;
import com.briberia.apps.hmp.panels.MediaBrowserPanel;
import com.briberia.apps.hmp.panels.PlaybackPanel;
import com.briberia.apps.hmp.panels.PleaseWaitPanel;
import com.briberia.apps.hmp.panels.RecordPanel;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.tools.ThreadPool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.AlternateRowHighlighter;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterPipeline;

/**
 * @category HMPUtility -- This class implements the application startup. It
 *           also manages panel switching and the placement of the status bar.
 * 
 */

public class HMPUtility extends JFrameAnimated {
	private static final long serialVersionUID = 320L;
	private static final Logger log = Logger.getLogger(HMPUtility.class);

	/*************************************************************************
	 * Global variables
	 */
	private static final String version = "v4.00";
	/**
	 * The title joins version and build with a "b", so the frame title ends in "v4.00b363"; main
	 * prints both values in its console banner.
	 */
	private static final String build = "363";

	/**
	 * Set only inside main's invokeAndWait block, so getInstance returns null until the frame has
	 * been constructed.
	 */
	private static HMPUtility app;


	/**
	 * Setup the logger and table highlighters.
	 */
	static {
		// Log lines carry time to the millisecond, thread name, level, logger and message, and go
		// to the console.
		PatternLayout layout = new PatternLayout(
				"%d{HH:mm:ss,SSS} [%t] %-5p %c %x - %m%n");
		BasicConfigurator.configure(new ConsoleAppender(layout));
		// At INFO the root logger disables debug, so every log.isDebugEnabled() guard in this
		// class is false unless the level is changed here.
		Logger.getRootLogger().setLevel(Level.INFO);

		// Table rows alternate between white and a pale blue-gray of (243, 247, 251), with black
		// text on both.
		AlternateRowHighlighter altColor = new AlternateRowHighlighter(
				Color.WHITE, new Color(243, 247, 251), Color.BLACK);

		// The blank static final is assigned here because the static block runs before any
		// instance exists; tables elsewhere share this one pipeline.
		TABLE_HIGHLIGHTER = new HighlighterPipeline(
				new Highlighter[] { altColor });
		 // Both throbber fields point at the same image: smallThrobber marks list counters that
		 // are still loading, and smallThrobber2 is shown on the delete button while files are
		 // removed.
		 smallThrobber = ImageManager.smallThrobber;
		 smallThrobber2 = ImageManager.smallThrobber;

	}

	/*************************************************************************
	 * Application-wide GUI resources
	 */

	/** Font used for application slogans and messages */
	public final Font defaultBoldFont = new Font("Arial", Font.BOLD, 12);

	/** Application-wide table Highlighter pipeline */
	public static final HighlighterPipeline TABLE_HIGHLIGHTER;

    public static final int FORMAT_SD_525=0;
    public static final int FORMAT_SD_625=1; 
    public static final int FORMAT_1080_59_94i=2;
    public static final int FORMAT_1080_50i=3;
    public static final int FORMAT_720_59_94p=4;
    public static final int FORMAT_720_50p=5;

    
    
	private static  ImageCache.SmartImage smallThrobber;
	private static  ImageCache.SmartImage smallThrobber2;

	/*************************************************************************
	 * GUI components
	 */

	/** Holds all of the Densite commands */
	Card card;

	/** Holds a reference to all GUI panels */
	public JXPanel mainPanel;
	
	/**
	 * Stays false until the card fires "initialization". The CardOption and CardMode handlers
	 * check it so that they only click a tab once the first load has finished.
	 */
	private boolean initialized = false;
	
	/**
	 * 0 means playback and 1 means record, as set by the "CardMode" event. After initialization it
	 * picks which tab to click when no earlier tab was remembered.
	 */
	private int cardMode = 0;
	
	/**
	 * Holds either the real PlaybackPanel or a black placeholder with an "Enable Playback Mode"
	 * button, depending on card mode; recordPanel swaps the same way.
	 */
	private JXPanel playbackPanel;
	/**
	 * Keeps the real panel so it can be put back after the placeholder; recordPanelInstance does
	 * the same for recording.
	 */
	private PlaybackPanel playbackPanelInstance;
	CardSummaryPanel cardSummaryPanel;

	/**
	 * A new instance replaces this field at start-up, at each full refresh and at each mode
	 * switch. The loading events write progress into whichever instance is current.
	 */
	private PleaseWaitPanel pleaseWaitPanel;
	/**
	 * cardStatusFeedback1 shows the playback status and current clip. cardStatusFeedback2 is set
	 * to null in the constructor, so cued-clip updates skip it.
	 */
	private CardStatusFeedback cardStatusFeedback1;
	private CardStatusFeedback cardStatusFeedback2;
	
	private JPanel selectTabPanel;
	MediaBrowserPanel mediaBrowserPanel;
	ImportPanel importPanel;
	
	private JXPanel recordPanel;
	private JPanel backupPanel = new BackupPanel();
	private RecordPanel recordPanelInstance;
		
	/** Buttons on application screen */
	private JToggleButton playbackbtn;
	public JToggleButton librarybtn;
	private JToggleButton recordbtn;
	JToggleButton queuebtn;
	private JToggleButton backupBtn;
	private JButton refreshbtn;
	private JToggleButton currentBtn; //used to reselect the same mode after full refresh of card

	/** Connection status indicators */
	private ColoredCircleIcon ftpStatusIcon = new ColoredCircleIcon(Color.GRAY, 12);
	/**
	 * The FTP and VDCP labels form the two-line status bar at the bottom of the frame; their
	 * circle colours change in the card listener.
	 */
	private JLabel ftpStatusBar = new JLabel("", ftpStatusIcon, SwingConstants.LEFT);
	private ColoredCircleIcon vdcpStatusIcon = new ColoredCircleIcon(Color.GRAY, 12);
	private JLabel vdcpStatusBar = new JLabel("", vdcpStatusIcon, SwingConstants.LEFT);
	/**
	 * Stays -1 until the first "playbackStatus" event; the initialization handler skips its status
	 * display while it is still -1. Any other value is used as an index into the status text
	 * arrays.
	 */
	private int playbackStatus = -1;
	/**
	 * -1 means no current clip; pendClipID uses -1 the same way for no cued clip.
	 */
	private int currClipID = -1;
	private int pendClipID = -1;
	/**
	 * Floats on the frame's layered pane just below the tab bar; setMessage fills and places it.
	 */
	private JXPanel msgBox = new JXPanel();
	private JLabel messageBox = new JLabel("HELLO MAN!");
	private JButton messageStopButton = new JButton();
	/**
	 * Holds the pending auto-hide task. Each setMessage cancels it so that an older timer cannot
	 * fade out newer text.
	 */
	private TimerTask tt = null;
	/**
	 * Shared by the three export actions, each of which resets the start directory to "." and sets
	 * the title before showing it.
	 */
	private JDirectoryChooser dirchooser = new JDirectoryChooser();

	DataManager dataMgr = null;

	/*************************************************************************
	 * Property change listeners
	 */

	/** Listen to changes in the DataManager */
	private PropertyChangeListener dataPcl = new PropertyChangeListener() {
		// "ClipsLoaded" is ignored. "CliplistsLoaded" drops the loading throbber from the
		// clip-list counter, shows the final count and re-sorts the table.
		public void propertyChange(PropertyChangeEvent evt) {
			final String propertyName = evt.getPropertyName();
			if ("ClipsLoaded".equals(propertyName)) {
			} else if ("CliplistsLoaded".equals(propertyName)) {
				if (log.isDebugEnabled()) log
						.debug("dataPcl - loadCliplists = "
								+ evt.getNewValue());
				// Example: a size of 1 shows "1 item" and a size of 3 shows "3 items".
				int clsiz = dataMgr.getClipLists().size();
				// This listener is registered in the constructor before mediaBrowserPanel is
				// created, so events can arrive while the field is still null.
				if(mediaBrowserPanel != null) {
					mediaBrowserPanel.clipListCnt.setIcon(null);
					if (clsiz == 1) mediaBrowserPanel.clipListCnt.setText(clsiz+" item"); else 
						mediaBrowserPanel.clipListCnt.setText(clsiz+" items");
					mediaBrowserPanel.tableClipList.repaint();
					mediaBrowserPanel.callSortClipListFunction();
				}
			}
		}
	};

	/** Listen to the card for Densite-based changes */
	private PropertyChangeListener cardPropertyChangeListener = new PropertyChangeListener() {
		// Dispatches on the event's property name. Branches that touch Swing run on whatever
		// thread the card fires from, except initialization, which queues its UI work on the event
		// thread.
		public void propertyChange(PropertyChangeEvent evt) {
			final String propertyName = evt.getPropertyName();
			if ("ftpConnectionStatus".equals(propertyName)) {
				if (log.isDebugEnabled()) log
						.debug("cardPropertyChangeListener.propertyChange - ftpConnectionStatus = "
								+ evt.getNewValue());
				
				// Green when at least one FTP connection is open and gray at zero. The label shows
				// the event's new value as text.
				if (card.getFTPConnectionCount() > 0) {
					ftpStatusIcon.color=Color.GREEN;
				} else {
					ftpStatusIcon.color=Color.GRAY;
				}
				ftpStatusBar.setText(String.valueOf(evt.getNewValue()));
			} else if ("vdcpConnectionStatus".equals(propertyName)) {
				if (log.isDebugEnabled()) log
						.debug("cardPropertyChangeListener.propertyChange - vdcpConnectionStatus = "
								+ evt.getNewValue());

				// Text and colour come from the card. The transport controls are enabled only for
				// the GREEN or YELLOW constants, compared by identity, so the card must return
				// those exact Color instances.
				String vdcpConnectionStatus = card.getVDCPConnectionStatus();
				vdcpStatusBar.setText(vdcpConnectionStatus);
				vdcpStatusIcon.color=card.getVDCPConnected();
				vdcpStatusBar.repaint();
				boolean libControlsEnabled = (vdcpStatusIcon.color==Color.GREEN || vdcpStatusIcon.color==Color.YELLOW);
				// The check is false while the record-mode placeholder replaces the playback
				// panel, so the cue action is touched only on the real panel.
				if (playbackPanel instanceof PlaybackPanel) {
					((PlaybackPanel)playbackPanel).cueClipAction.setEnabled(libControlsEnabled);
				}				
				playAction.setEnabled(libControlsEnabled);
				pauseAction.setEnabled(libControlsEnabled);
				stopAction.setEnabled(libControlsEnabled);				
				log.info("vdcpConnectionStatus - changed to: "+vdcpConnectionStatus);

			} else if ("playbackStatus".equals(propertyName)) {
				if (log.isDebugEnabled()) log
						.debug("cardPropertyChangeListener.propertyChange - playbackStatus = "
								+ evt.getNewValue());
				// The boxed Integer is unboxed and used directly as an index into CLIP_STATUS and
				// CLIP_DETAILED_STATUS, so it must fall within both arrays.
				playbackStatus = (Integer)evt.getNewValue();
				log.info("PLAYBACK_MODE message - playbackStatus: " + DensiteManager.CLIP_STATUS[playbackStatus] + " ["+playbackStatus+"]");
				mediaBrowserPanel.updateLibraryButtons();
				card.releaseAllFTPClients(playbackStatus);
				cardStatusFeedback1.setTitle(DensiteManager.CLIP_DETAILED_STATUS[playbackStatus]);
				// The clip description is refreshed only when a current clip id has already
				// arrived.
				if (currClipID!=-1) {
					Clip currClip = dataMgr.getClip(currClipID);
					cardStatusFeedback1.setDescription(currClip);
				}
				// backup is only allowed while stopped (status 0)
				backupBtn.setEnabled(playbackStatus == 0);
				if (playbackStatus == 0) {
					backupBtn.setToolTipText("");
				} else {
					backupBtn.setToolTipText("Backup available when playback is STOPPED");
				}
				
				// Status 0 shows red, 1 shows orange with the flag set, 2 shows green and 3 shows
				// orange without the flag. Any other value, for example 4 or 5, falls to gray.
				switch (playbackStatus) {
				case 0: cardStatusFeedback1.setIndicatorColor(Color.red, false); break;
				case 1: cardStatusFeedback1.setIndicatorColor(new Color(255,167,0), true); break;
				case 2: cardStatusFeedback1.setIndicatorColor(Color.green, false); break;
				case 3: cardStatusFeedback1.setIndicatorColor(new Color(255,167,0), false); break;
				default: cardStatusFeedback1.setIndicatorColor(Color.gray, false);
				}
				
			} else if ("currentClipId".equals(propertyName)) {
				if (log.isDebugEnabled()) log
						.debug("cardPropertyChangeListener.propertyChange - currentClipId = "
								+ evt.getNewValue());
				// Only stored here; the feedback panel shows the clip on the next playbackStatus
				// or initialization event.
				int currentClipId = ((Integer)evt.getNewValue()).intValue();
				log.info("PLAYBACK_MODE message - currentClipId: " + currentClipId);
				currClipID=currentClipId;
			} else if ("cuedClipId".equals(propertyName)) {
				if (log.isDebugEnabled()) log
						.debug("cardPropertyChangeListener.propertyChange - cuedClipId = "
								+ evt.getNewValue());
				int cuedClipId = ((Integer)evt.getNewValue()).intValue();
				log.info("PLAYBACK_MODE message - cuedClipId: " + cuedClipId);
				// -1 means nothing is cued, and the second feedback panel is updated only when it
				// exists.
				pendClipID=cuedClipId;
				if (pendClipID != -1) {
					if (cardStatusFeedback2 != null) {
						cardStatusFeedback2.setTitle("Cued up Next");
						cardStatusFeedback2.setDescription(dataMgr.getClip(pendClipID));
					}
				}
			} else if ("NoDiskSpaceAlarm".equals(propertyName)) {
				// Both disk space alarms are only logged; no UI reacts to them here.
				log.info("NO MORE SPACE!!!");
			} else if ("LowDiskSpaceAlarm".equals(propertyName)) {
				log.info("LOW ON SPACE!!!");
			} else if ("loadingCardInfo".equals(propertyName)) {
				if (log.isDebugEnabled()) log
						.debug("cardPropertyChangeListener.propertyChange - loadingCardInfo = "
								+ evt.getNewValue());
				// The three loading branches clear the please-wait panel and write the current
				// stage into it.
				synchronized (pleaseWaitPanel) {
					if (pleaseWaitPanel != null) {
						pleaseWaitPanel.clearStatus();
						pleaseWaitPanel.setStatus("Loading Card Details...");
						pleaseWaitPanel.repaint();
					}
				}
			} else if ("loadCardInfo".equals(propertyName)) {
				if (log.isDebugEnabled()) log
						.debug("cardPropertyChangeListener.propertyChange - loadCardInfo = "
								+ evt.getNewValue());
				synchronized (pleaseWaitPanel) {
					if (pleaseWaitPanel != null) {
						pleaseWaitPanel.clearStatus();
						pleaseWaitPanel.setStatus("Loading Card Details... Done.");
						pleaseWaitPanel.repaint();
					}
				}
			} else if ("loadingThumbnails".equals(propertyName)) {
				if (log.isDebugEnabled()) log
						.debug("cardPropertyChangeListener.propertyChange - loadingThumbnails = "
								+ evt.getNewValue());
				synchronized (pleaseWaitPanel) {
					if (pleaseWaitPanel != null) {
						pleaseWaitPanel.clearStatus();
						pleaseWaitPanel.setStatus("Loading Thumbnails...");
					}
				}
			} else if ("AddedVideoEssence".equals(propertyName)) {
				if (log.isDebugEnabled()) log
						.debug("cardPropertyChangeListener.propertyChange - AddedVideoEssence = "
								+ evt.getNewValue());
				// The old and new counts mark the inserted row range, so a change from 10 to 12
				// reports rows 10 to 12. The throbber stays on the counter until the matching
				// load-finished event removes it.
				try {
					int oldcnt = ((Integer)evt.getOldValue()).intValue();
					int newcnt = ((Integer)evt.getNewValue()).intValue();
					// If the model is not a DefaultTableModel, or either value is not an Integer,
					// the exception is swallowed and neither the table nor the counter changes.
					DefaultTableModel model = (DefaultTableModel)mediaBrowserPanel.tableVideo.getModel();
					if (model != null) model.fireTableRowsInserted(oldcnt,newcnt);
					if(mediaBrowserPanel.videoListCnt.getIcon() == null) mediaBrowserPanel.videoListCnt.setIcon(smallThrobber);
					if (newcnt == 1) mediaBrowserPanel.videoListCnt.setText(newcnt+" item"); else 
						mediaBrowserPanel.videoListCnt.setText(newcnt+" items");
				} catch (Exception e) {
					// ignored
				}

			} else if ("AddedAudioEssence".equals(propertyName)) {
				if (log.isDebugEnabled()) log
						.debug("cardPropertyChangeListener.propertyChange - AddedAudioEssence = "
								+ evt.getNewValue());
				try {
					int oldcnt = ((Integer)evt.getOldValue()).intValue();
					int newcnt = ((Integer)evt.getNewValue()).intValue();
					DefaultTableModel model = (DefaultTableModel)mediaBrowserPanel.tableAudio.getModel();
					if (model != null) model.fireTableRowsInserted(oldcnt,newcnt);
					if(mediaBrowserPanel.audioListCnt.getIcon() == null) mediaBrowserPanel.audioListCnt.setIcon(smallThrobber);
					if (newcnt == 1) mediaBrowserPanel.audioListCnt.setText(newcnt+" item"); else 
						mediaBrowserPanel.audioListCnt.setText(newcnt+" items");
				} catch (Exception e) {
					// ignored
				}
			} else if ("AddedClipList".equals(propertyName)) {
				if (log.isDebugEnabled()) log
						.debug("cardPropertyChangeListener.propertyChange - AddedClipList = "
								+ evt.getNewValue());

				// Same steps as the essence branches, applied to the clip-list table and its
				// counter.
				try {
					int oldcnt = ((Integer)evt.getOldValue()).intValue();
					int newcnt = ((Integer)evt.getNewValue()).intValue();
					DefaultTableModel model = (DefaultTableModel)mediaBrowserPanel.tableClipList.getModel();
					if (model != null) model.fireTableRowsInserted(oldcnt,newcnt);
					if(mediaBrowserPanel.clipListCnt.getIcon() == null) mediaBrowserPanel.clipListCnt.setIcon(smallThrobber);
					if (newcnt == 1) mediaBrowserPanel.clipListCnt.setText(newcnt+" item"); else 
						mediaBrowserPanel.clipListCnt.setText(newcnt+" items");
				} catch (Exception e) {
					// ignored
				}

			} else if ("initialization".equals(propertyName)) {
				if (log.isDebugEnabled()) log
						.debug("cardPropertyChangeListener.propertyChange - initialization = "
								+ evt.getNewValue());
				// Set at once so that later CardOption and CardMode events may switch tabs. The UI
				// work is queued on the event thread because a full refresh fires this event from
				// a pool thread.
				initialized=true;
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						log.info(		"<init>.initialization finished - calling garbage collector");
						// Checks for corrupted files and, outside playback, opens the delete
						// dialog.
						cleanGarbageCollector();//trigger this once initialization is done
						mediaBrowserPanel.tableVideo.repaint();
						mediaBrowserPanel.tableAudio.repaint();
						mediaBrowserPanel.callSortVideoFunction();
						mediaBrowserPanel.callSortAudioFunction();
						mediaBrowserPanel.callSortClipListFunction();

						// Runs only while the please-wait panel is still on screen. It first
						// clicks the tab remembered by a refresh, otherwise Playback for mode 0 or
						// Record for mode 1, pressing the button for 100 ms.
						if (pleaseWaitPanel!=null && pleaseWaitPanel.getParent()!=null) {
							if(currentBtn!=null) {
								currentBtn.doClick(100);
							} else if(cardMode == 0) {
								playbackbtn.doClick(100);
							} else if(cardMode == 1) {
								recordbtn.doClick(100);
							}
						}
						// Refresh is enabled only when the card is stopped (status 0) and disabled
						// in any other state.
						if (playbackStatus!=-1) {
							cardStatusFeedback1.setTitle(DensiteManager.CLIP_DETAILED_STATUS[playbackStatus]);
							cardStatusFeedback1.setDescription(dataMgr.getClip(currClipID));
							if (playbackStatus == 0) {
								refreshCompleteAction.setEnabled(true);
							} else {
								refreshCompleteAction.setEnabled(false);
							}
						}
					}
				});

			} else if("CardOption".equals(propertyName)) {
				// Without the record option the Record button is hidden, and once initialized the
				// Playback tab is forced so a hidden tab cannot stay selected.
				CardOption cardopt = (CardOption)evt.getNewValue();
				if (log.isDebugEnabled()) log.debug("cardPropertyChangeListener.propertyChange - "+cardopt);
				if(cardopt.getRecordOption()) {
					recordbtn.setVisible(true);
				} else {
					recordbtn.setVisible(false);
					if(initialized) playbackbtn.doClick(100);
				}
				mediaBrowserPanel.updateLibraryButtons();
			} else if ("videoDescription".equals(evt.getPropertyName())) {
				
			} else if ("audioDescription".equals(evt.getPropertyName())) {
				
			}
		}
	};

	
	/*************************************************************************
	 * Actions
	 */

	public Action refreshCompleteAction = new AbstractAction("Refresh All") {
		private static final long serialVersionUID = 320L;
		// These fields save the enabled state of each control at the start of a refresh, and
		// restoreCommands writes them back. importMediaStatus and deleteEssenceStatus are never
		// reassigned, so restoreCommands always re-enables those actions.
		boolean cueClipStatus=true;
		boolean playStatus=true;
		boolean pauseStatus=true;
		boolean stopStatus=true;
		boolean importMediaStatus=true;
		boolean deleteEssenceStatus=true;
		boolean allowEditingStatus=true;
		boolean allowAudioEditingStatus=true;
			
		public void actionPerformed(ActionEvent evt) {
			try {
				// An empty message with a 10 ms timer clears any overlay text that is showing.
				setMessage("", 10, false);
				
				log.info("entering refresh mode");
				log.info("refreshAction - disabling all commands");
				// The enabled states are captured before anything is disabled, so the restore puts
				// back the pre-refresh state.
				allowEditingStatus = card.isEditingAllowed();
				allowAudioEditingStatus = card.isAudioEditingAllowed();
				if (playbackPanel instanceof PlaybackPanel) {
					cueClipStatus=((PlaybackPanel)playbackPanel).cueClipAction.isEnabled();
				} else {
					cueClipStatus=false;
				}
				playStatus=playAction.isEnabled();
				pauseStatus=pauseAction.isEnabled();
				stopStatus=stopAction.isEnabled();
				// Editing and every transport, import and delete control stay off while the card
				// data reloads.
				card.setAllowEditing(false);
				if (playbackPanel instanceof PlaybackPanel) {
					((PlaybackPanel)playbackPanel).cueClipAction.setEnabled(false);
				}				
				playAction.setEnabled(false);
				pauseAction.setEnabled(false);
				stopAction.setEnabled(false);
				importVideoMediaAction.setEnabled(false);
				mediaBrowserPanel.deleteVideoEssenceAction.setEnabled(false);
				mediaBrowserPanel.deleteAudioEssenceAction.setEnabled(false);

				// Finds the panel on screen by checking which one has a parent, and remembers its
				// button so the initialization handler can reopen the same tab. When none matches,
				// currentBtn is null and the tab falls back to cardMode.
				JXPanel currentPanel = playbackPanel;
				if (playbackPanel.getParent() != null) {
					currentPanel = playbackPanel;
					currentBtn=playbackbtn;
				} else if (recordPanel.getParent() != null) {
					currentPanel = recordPanel;
					currentBtn=recordbtn;					
				} else if (mediaBrowserPanel.getParent() != null) {
					currentPanel = mediaBrowserPanel;
					currentBtn=librarybtn;
				} else if (importPanel.getParent() != null){
					currentPanel = importPanel;
					currentBtn=queuebtn;					
				} else {
					currentBtn = null;					
				}
				
				mainPanel.remove(currentPanel);
				pleaseWaitPanel = new PleaseWaitPanel();
				pleaseWaitPanel.setStatus("Refreshing Card Information", "Connecting...");

				mainPanel.add(pleaseWaitPanel, BorderLayout.CENTER);
				mainPanel.validate();

				// The "refresh" thread only hands the work to the ThreadPool as "updatelink", so
				// the full reload runs off the event thread. Firing "initialization" reruns the
				// initialization handler, which reselects the tab and decides whether refresh is
				// enabled again.
				new Thread(new Runnable() {
					public void run() {
						try {
							// Refresh stays disabled until the initialization handler enables it,
							// which it does only when status is 0.
							refreshCompleteAction.setEnabled(false);
							ThreadPool.start(new Runnable() {
								public void run() {
									try {
									dataMgr.doFullRefresh();
									mediaBrowserPanel.tableVideo.invalidate();
									mediaBrowserPanel.tableAudio.invalidate();
									cardSummaryPanel.refreshDiskData();
			                        card.pcs.firePropertyChange("initialization", "false", "true");			
									} finally {
										// Inside finally, so the controls come back even when the
										// reload throws.
										restoreCommands();
									}
								}
							}, "updatelink");
						} catch (Exception e) {
							log.error("refresh - ",e);
							restoreCommands();
						}
					}
				}, "refresh").start();
			} catch (Exception e) {
				log.error("refreshaction -",e);
			}
		}

		// Queued on the event thread because it is called from the pool thread or the refresh
		// thread.
		private void restoreCommands() {
							log.info("refreshAction - restoring all commands");
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									card.setAllowEditing(allowEditingStatus);
									card.setAllowAudioEditing(allowAudioEditingStatus);		
									if (playbackPanel instanceof PlaybackPanel) {
										((PlaybackPanel)playbackPanel).cueClipAction.setEnabled(cueClipStatus);
									}
									playAction.setEnabled(playStatus);
									pauseAction.setEnabled(pauseStatus);
									stopAction.setEnabled(stopStatus);
									importVideoMediaAction.setEnabled(importMediaStatus);
									mediaBrowserPanel.deleteVideoEssenceAction.setEnabled(deleteEssenceStatus);
									mediaBrowserPanel.deleteAudioEssenceAction.setEnabled(deleteEssenceStatus);									
								}
							});
		}
	};

	/**
	 * Play, pause and stop all pass 0 to the card command. Their icons load from the images folder
	 * beside the runtime class.
	 */
	public Action playAction =  new AbstractAction("Play",
			ImageCache.getImage(getClass().getResource("images/play_small.png"))) {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent evt) {
			card.commandPlay(0);
		}
	};

	public Action pauseAction =  new AbstractAction("Pause", ImageCache
			.getImage(getClass().getResource("images/pause_small.png"))) {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent evt) {
			card.commandPause(0);
		}
	};

	public Action stopAction = new AbstractAction("Stop", ImageCache
			.getImage(getClass().getResource("images/stop_small.png"))) {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent evt) {
			card.commandStop(0);
		}
	};

	public Action importVideoMediaAction = new HMPUtilityClosure16(this, "Import");

	/**
	 * Runs the import panel's own action, then switches to the Jobs tab unless that action set its
	 * cancelled flag.
	 */
	public Action importVideoAction = new AbstractAction("Import") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			importPanel.importVideoAction.actionPerformed(null);				
			if (!importPanel.importActionCancelled) queuebtn.doClick(100);
		}
	};


	
	public Action importAudioAction = new HMPUtilityClosure18(this, "Import");

	public Action importClipListAction = new AbstractAction("Import") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			importPanel.importClipListAction.actionPerformed(null);				
			if (!importPanel.importActionCancelled) queuebtn.doClick(100);
		}
	};

	/**
	 * Queues one ExportTask per selected video row and shows the Jobs tab. Nothing is queued when
	 * no row is selected, a file name fails the check, or the directory dialog is cancelled.
	 */
	public Action exportVideoAction = new AbstractAction("Export")  {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			JXTable table = mediaBrowserPanel.tableVideo;
			int[] recs = table.getSelectedRows();
			File save = null;
			if (recs.length == 0)
				return;

			List<String> badfns = new ArrayList<String>();
			for (int i = 0; i < recs.length; i++) {
				// The value at column -1 is taken as the essence id for the DataManager lookup.
				VideoEssence video = dataMgr.getVideoEssence((Integer) (table
						.getValueAt(recs[i], -1)));
				// File names take the form "[uid] description.mhv", so uid 7 with description
				// "news" gives "[7] news.mhv".
				String fn = "[" + video.getUID()
						+ "] " + video.getDescription() + ".mhv";
				if (!U.validateWindowsFileName(fn))
					badfns.add(fn);
			}
			// All names are checked before anything is queued. Example: one bad name gives "File",
			// the name indented on its own line, "contain one or more invalid character…", and
			// "Please correct the name before continuing".
			if (badfns.size() > 0) {
				String msg = "";
				for (String s : badfns)
					msg += "    - " + s + "\n";
				msg = "File" + ((badfns.size() == 1) ? "\n" : "s\n") + msg
						+ "contain" + ((badfns.size() == 1) ? "" : "s")
						+ " one or more invalid character in  * | \\ / : \" < > ?\n"+
						"Please correct the name" + ((badfns.size() == 1) ? "" : "s") + " before continuing";
		        JOptionPane.showMessageDialog(HMPUtility.this, 
		        	    msg, 
		        	    "Invalid character in filename",
		        	    JOptionPane.WARNING_MESSAGE);
				return;
			}

			dirchooser.setCurrentDirectory(new File("."));
			dirchooser.setDialogTitle("Select save directory");
			dirchooser.setAcceptAllFileFilterUsed(false);
			
			int returnVal = dirchooser.showOpenDialog(null);
			if (returnVal == JDirectoryChooser.APPROVE_OPTION) {
				log.info("Video Export Selected Directory: "
						+ dirchooser.getSelectedFile());
				save = dirchooser.getSelectedFile();
			} else {
				log.info("User cancelled export");
				return;
			}

			for (int i = 0; i < recs.length; i++) {
				VideoEssence video = dataMgr.getVideoEssence((Integer) (table
						.getValueAt(recs[i], -1)));
				// Shortens the directory only for the task label: a path longer than 11 characters
				// keeps its first 11 and adds "...". So "C:\exports\video" (16 characters) becomes
				// "C:\exports\..." before the separator and file name; the task itself still gets
				// the full directory.
				int l = save.toString().length();
				String end = "";
				if (l > 11) {
					l = 11;
					end = "...";
				}
				String fn = ("[" + video.getUID() + "] " + video.getDescription() + ".mhv");
				String tmps = save.toString().substring(0, l) + end
						+ File.separator + fn;
				ExportTask et = new ExportTask("Exporting video essence to "
						+ tmps, save, fn, card, video);

				importPanel.addTask(et);
			}

			// Shows the Jobs tab so the queued exports are visible.
			queuebtn.doClick();
		}
	};

	/**
	 * Same flow as the video export, using the audio table and the ".mha" extension.
	 */
	public Action exportAudioAction = new AbstractAction("Export") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			JXTable table = mediaBrowserPanel.tableAudio;
			int[] recs = table.getSelectedRows();
			File save = null;
			if (recs.length == 0)
				return;

			List<String> badfns = new ArrayList<String>();
			for (int i = 0; i < recs.length; i++) {
				AudioEssence audio = dataMgr.getAudioEssence((Integer) (table
						.getValueAt(recs[i], -1)));
				String fn = "[" + audio.getUID()
						+ "] " + audio.getDescription() + ".mha";
				if (!U.validateWindowsFileName(fn))
					badfns.add(fn);
			}
			if (badfns.size() > 0) {
				String msg = "";
				for (String s : badfns)
					msg += "    - " + s + "\n";
				msg = "File" + ((badfns.size() == 1) ? "\n" : "s\n") + msg
						+ "contain" + ((badfns.size() == 1) ? "" : "s")
						+ " one or more invalid character in  * | \\ / : \" < > ?\n"+
						"Please correct the name" + ((badfns.size() == 1) ? "" : "s") + " before continuing";
		        JOptionPane.showMessageDialog(HMPUtility.this, 
		        	    msg, 
		        	    "Invalid character in filename",
		        	    JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			dirchooser.setCurrentDirectory(new File("."));
			dirchooser.setDialogTitle("Select save directory");
			dirchooser.setAcceptAllFileFilterUsed(false);
	
			int returnVal = dirchooser.showOpenDialog(null);
			if (returnVal == JDirectoryChooser.APPROVE_OPTION) {
				log.info("Video Export Selected Directory: "
						+ dirchooser.getSelectedFile());
				save = dirchooser.getSelectedFile();
			} else {
				log.info("User cancelled export");
				return;
			}

			for (int i = 0; i < recs.length; i++) {
				AudioEssence audio = dataMgr.getAudioEssence((Integer) (table
						.getValueAt(recs[i], -1)));
				int l = save.toString().length();
				String end = "";
				if (l > 11) {
					l = 11;
					end = "...";
				}
				String fn = ("[" + audio.getUID() + "] " + audio.getDescription() + ".mha");
				String tmps = save.toString().substring(0, l) + end
						+ File.separator + fn;
				ExportTask et = new ExportTask("Exporting audio essence to "
						+ tmps, save, fn, card, audio);

				importPanel.addTask(et);
			}

			queuebtn.doClick();
		}
	};

	/**
	 * Same flow again for the clip-list table, using the ".mhc" extension and the clip list as the
	 * export source.
	 */
	public Action exportClipListAction = new AbstractAction("Export") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			JXTable table = mediaBrowserPanel.tableClipList;
			int[] recs = table.getSelectedRows();
			File save = null;
			if (recs.length == 0)
				return;

			List<String> badfns = new ArrayList<String>();
			for (int i = 0; i < recs.length; i++) {
				ClipList clp = dataMgr.getClipList((Integer) (table
						.getValueAt(recs[i], -1)));
				String fn = ("[" + clp.getUID() + "] " + clp.getDescription() + ".mhc");
				if (!U.validateWindowsFileName(fn))
					badfns.add(fn);
			}
			if (badfns.size() > 0) {
				String msg = "";
				for (String s : badfns)
					msg += "    - " + s + "\n";
				msg = "File" + ((badfns.size() == 1) ? "\n" : "s\n") + msg
						+ "contain" + ((badfns.size() == 1) ? "" : "s")
						+ " one or more invalid character in  * | \\ / : \" < > ?\n"+
						"Please correct the name" + ((badfns.size() == 1) ? "" : "s") + " before continuing";
		        JOptionPane.showMessageDialog(HMPUtility.this, 
		        	    msg, 
		        	    "Invalid character in filename",
		        	    JOptionPane.WARNING_MESSAGE);
				return;
			}

			dirchooser.setCurrentDirectory(new File("."));
			dirchooser.setDialogTitle("Select save directory");
			dirchooser.setAcceptAllFileFilterUsed(false);

			int returnVal = dirchooser.showOpenDialog(null);
			if (returnVal == JDirectoryChooser.APPROVE_OPTION) {
				log.info("Video Export Selected Directory: "
						+ dirchooser.getSelectedFile());
				save = dirchooser.getSelectedFile();
			} else {
				log.info("User cancelled export");
				return;
			}

			for (int i = 0; i < recs.length; i++) {
				ClipList clp = dataMgr.getClipList((Integer) (table
						.getValueAt(recs[i], -1)));
				int l = save.toString().length();
				String end = "";
				if (l > 11) {
					l = 11;
					end = "...";
				}
				String fn = ("[" + clp.getUID() + "] " + clp.getDescription() + ".mhc");
				String tmps = save.toString().substring(0, l) + end
						+ File.separator + fn;

				ExportTask et = new ExportTask("Exporting audio essence to "
						+ tmps, save, fn, card, clp);

				importPanel.addTask(et);
			}

			queuebtn.doClick();
		}
	};

	/**
	 * The dialog is built on first use with its picture scaled to 347x443 and centred on the
	 * screen. Later clicks reuse it.
	 */
	Action aboutAction = new AbstractAction("About") {
		private static final long serialVersionUID = 320L;
		private AboutDialog dialog;

		public void actionPerformed(ActionEvent evt) {
			if (dialog == null) {
				Image img = new ImageIcon(getClass().getResource("images/HMP_picture.jpg")).getImage()
						.getScaledInstance(347, 443, Image.SCALE_SMOOTH);
				ImageIcon icon = new ImageIcon(img);
				dialog = new AboutDialog(HMPUtility.this, "About HMP-18x1 ingest and configuration utility", icon,
						new Rectangle(350, 25, 150, 20), "Version 2.00");
				// center the dialog on the screen
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
				int x = (screen.width - dialog.getWidth()) / 2;
				int y = (screen.height - dialog.getHeight()) / 2;
				dialog.setLocation(x, y);
			}
			dialog.setVisible(true);
		}
	};

	/*************************************************************************
	 * Threads
	 */
	private Thread cardChecker = new Thread(new Runnable() {
		// Sends a communication test to the card, sleeps five seconds and repeats forever. An
		// interrupted sleep is printed and the loop carries on.
		public synchronized void run() {
			while (true) {
				card.commandDoCommTest();
				try {
					Thread.sleep(5000);
				} catch (Exception ex) {
					ex.printStackTrace();
					System.out.println("Couldn't sleep for 5sec in Card Checker thread");
				}
			}
		}}, "Card Checker (every 5 secs)");

	/**
	 * Called by main after the card's command link has started; the work runs in the thread pool
	 * under the name "Initialization Thread".
	 */
	private void initRefreshThread() {
		ThreadPool.start(new HMPUtilityClosure3(this), "Initialization Thread");
	}
	
	/*************************************************************************
	 * Constructor
	 */

	public HMPUtility(DataManager dataMgr) {

		super("HMP-18x1 ingest and configuration utility " + version + "b" + build);
		log.info("HMPUtility <init>");
		
		this.setIconImage(ImageManager.mirandaIcon.getImage());
							
		this.dataMgr = dataMgr;
		// main sets the card on the DataManager before constructing the frame, so this lookup
		// returns that card.
		card = dataMgr.getCard();

		
		log.info("<init> - Adding property change listener 1");
		card.addPropertyChangeListener(cardPropertyChangeListener);
		dataMgr.addPropertyChangeListener(dataPcl);
		log.info("<init> - Adding property change listener 2");
		// Rebuilds the panels when the card reports a mode. In mode 0 the record tab gets a
		// placeholder and the real playback panel returns; in mode 1 the reverse happens.
		card.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				final String propertyName = evt.getPropertyName();
				if ("slot".equals(propertyName)) {
				} else if ("hostname".equals(propertyName)) {
				} else if ("CardMode".equals(propertyName)) {
					int newmode = (Integer)evt.getNewValue();
					
					cardMode=newmode;
					
					// One warning label is built per event and placed on whichever placeholder is
					// created.
					JLabel msg = new JLabel("This operation will interrupt the card's output for a few seconds...");
					msg.setForeground(Color.YELLOW);
					msg.setFont(new Font("Arial", Font.BOLD, 16));
							
					GridBagConstraints gbc = new GridBagConstraints();
					gbc.gridx = 0;
					gbc.gridy = 0;
					gbc.insets = new Insets(0, 0, 15, 0);
					
					if(cardMode == 0) {
						mainPanel.remove(recordPanel);
						recordPanel = new JXPanel(new GridBagLayout());
						recordPanel.setBackground(Color.BLACK);
						recordPanel.setOpaque(true);

						JButton chMode = new JButton(new AbstractAction("Enable Record Mode") {
							private static final long serialVersionUID = 1L;
							public void actionPerformed(ActionEvent e) {
								// Asks the card to change mode and shows a please-wait panel. The
								// panels themselves are swapped in this listener when a CardMode
								// event arrives.
								card.commandSetCardMode(1);
								mainPanel.remove(recordPanel);
								pleaseWaitPanel = new PleaseWaitPanel();
								pleaseWaitPanel.setStatus("Changing Card Mode", "Switching to Record mode. Please Wait...");
								mainPanel.add(pleaseWaitPanel, BorderLayout.CENTER);
							}						
						});	

						recordPanel.add(msg, gbc);
						gbc.gridy = 1;
						recordPanel.add(chMode, gbc);
						mainPanel.remove(playbackPanel);
						playbackPanel = playbackPanelInstance;
						// The tab is clicked only after initialization; playback mode also asks
						// the card for its playback mode and checks for corrupted files.
						if(initialized) playbackbtn.doClick();
						card.commandGetPlaybackMode();
						cleanGarbageCollector();
						mainPanel.validate();
					} else if(cardMode == 1) {
						mainPanel.remove(playbackPanel);
						playbackPanel = new JXPanel(new GridBagLayout());
						playbackPanel.setBackground(Color.BLACK);
						playbackPanel.setOpaque(true);
						
						JButton chMode = new JButton(new AbstractAction("Enable Playback Mode") {
							private static final long serialVersionUID = 1L;
							public void actionPerformed(ActionEvent e) {
								card.commandSetCardMode(0);
								mainPanel.remove(playbackPanel);
								pleaseWaitPanel = new PleaseWaitPanel();
								pleaseWaitPanel.setStatus("Changing Card Mode", "Switching to Playback mode. Please Wait...");
								mainPanel.add(pleaseWaitPanel, BorderLayout.CENTER);
							}						
						});
							
						playbackPanel.add(msg, gbc);
						gbc.gridy = 1;
						playbackPanel.add(chMode, gbc);
						
						mainPanel.remove(recordPanel);
						recordPanel = recordPanelInstance;
						if(initialized) recordbtn.doClick();
						card.commandGetPlaybackMode();
						mainPanel.validate();
					}
				}
				
			}});
		log.info("<init> - Added property change listener 2");
				
		// The panels are created after the listeners are registered. MediaBrowserPanel and
		// RecordPanel take this frame as their argument.
		importPanel = new ImportPanel();
		mediaBrowserPanel = new MediaBrowserPanel(this);
		cardSummaryPanel = new CardSummaryPanel(); 
		recordPanelInstance = new RecordPanel(this);
		recordPanel = recordPanelInstance;
		
		mainPanel = new JXPanel(new BorderLayout());
		// 850x520 is both the preferred and the minimum size of the content area.
		mainPanel.setPreferredSize(new Dimension(850, 520));
		mainPanel.setMinimumSize(mainPanel.getPreferredSize());
		mainPanel.setLayout(new BorderLayout());
		
		selectTabPanel = new JPanel();
		playbackbtn = new JToggleButton("Playback");
		
		// Every tab listener follows the same pattern. It selects its own button, clears
		// mainPanel, adds the tab bar and its panel, deselects the other buttons, fades the new
		// view in, and repacks only when the window is not maximized.
		playbackbtn
		.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				playbackbtn.getModel().setSelected(true);
				mainPanel.removeAll();			
				mainPanel.add(selectTabPanel, BorderLayout.NORTH);
				mainPanel.add(playbackPanel, BorderLayout.CENTER);
				mainPanel.remove(pleaseWaitPanel);
				mainPanel.remove(mediaBrowserPanel);
				mainPanel.remove(cardSummaryPanel);
				mainPanel.remove(recordPanel);

				queuebtn.getModel().setSelected(false);
				librarybtn.getModel().setSelected(false);
				recordbtn.getModel().setSelected(false);
				backupBtn.getModel().setSelected(false);
				
				setMessage("", 100, false);
				
				mainPanel.disolveIn();
				mainPanel.validate();
				if (getExtendedState() == Frame.NORMAL) pack();
			}
		});
		
		
		
		selectTabPanel.add(playbackbtn);
		recordbtn = new JToggleButton("Record");
		recordbtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				recordbtn.getModel().setSelected(true);
				mainPanel.removeAll();			
				mainPanel.add(selectTabPanel, BorderLayout.NORTH);
				mainPanel.add(recordPanel, BorderLayout.CENTER);
				// Record, Library and Jobs also show the card summary panel along the bottom.
				mainPanel.add(cardSummaryPanel, BorderLayout.SOUTH);

				recordPanel.invalidate();
				cardSummaryPanel.invalidate();
				queuebtn.getModel().setSelected(false);
				librarybtn.getModel().setSelected(false);
				playbackbtn.getModel().setSelected(false);
				backupBtn.getModel().setSelected(false);
				setMessage("", 100, false);
				cardSummaryPanel.updateDiskUsageComponent();
				if(mediaBrowserPanel.getParent() == null) cardSummaryPanel.disolveIn();
				
				mainPanel.remove(pleaseWaitPanel);
				mainPanel.remove(playbackPanel);
				mainPanel.remove(mediaBrowserPanel);
				mainPanel.disolveIn();
				mainPanel.validate();
				if (getExtendedState() == Frame.NORMAL) pack();
			}
		});
		selectTabPanel.add(recordbtn);
		librarybtn = new JToggleButton("Library");
		librarybtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				librarybtn.getModel().setSelected(true);
				mainPanel.removeAll();			
				mainPanel.add(selectTabPanel, BorderLayout.NORTH);
				mainPanel.add(mediaBrowserPanel, BorderLayout.CENTER);
				mainPanel.add(cardSummaryPanel, BorderLayout.SOUTH);
				
				// Any status above 0 shows a persistent gold message with the stop button, since
				// time 0 sets no auto-hide. For example, status 2 shows the playback warning, and
				// status 0 clears the message.
				if(card.getPlaybackStatus() > 0) {
					setMessageColors(Color.black,new Color(255,215,0,255));
					// statuses 4 and 5 are the record states
					if (card.getPlaybackStatus() == 4 || card.getPlaybackStatus() == 5) {
						setMessage("Limited library operation during record, please stop recording for full control",0,true);
					} else {
						setMessage("Limited library operation during playback, please stop playback for full control",0,true);
					}					
				} else {
					setMessage("", 100, false);
				}
				mediaBrowserPanel.invalidate();
				cardSummaryPanel.invalidate();
				queuebtn.getModel().setSelected(false);
				recordbtn.getModel().setSelected(false);
				playbackbtn.getModel().setSelected(false);
				backupBtn.getModel().setSelected(false);
				cardSummaryPanel.updateDiskUsageComponent();
				if(recordPanel.getParent() == null) cardSummaryPanel.disolveIn();
				mainPanel.disolveIn();
				mainPanel.validate();
				if (getExtendedState() == Frame.NORMAL) pack();
			}
		});
		selectTabPanel.add(librarybtn);
		queuebtn = new JToggleButton("Jobs");
		queuebtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				queuebtn.getModel().setSelected(true);
				mainPanel.removeAll();
				mainPanel.add(selectTabPanel, BorderLayout.NORTH);
				mainPanel.add(importPanel, BorderLayout.CENTER);
				mainPanel.add(cardSummaryPanel, BorderLayout.SOUTH);
				
				mediaBrowserPanel.invalidate();
				cardSummaryPanel.invalidate();
				setMessage("", 100, false);
				librarybtn.getModel().setSelected(false);
				recordbtn.getModel().setSelected(false);
				playbackbtn.getModel().setSelected(false);
				backupBtn.getModel().setSelected(false);
				cardSummaryPanel.updateDiskUsageComponent();
				mainPanel.disolveIn();
				mainPanel.validate();

				if (getExtendedState() == Frame.NORMAL) pack();
			}
		});
		selectTabPanel.add(queuebtn);	
		
		// Backup shows only the backup panel, without the card summary.
		backupBtn = new JToggleButton("Backup");
		
		backupBtn
		.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				backupBtn.setSelected(true);
				mainPanel.removeAll();
				mainPanel.add(selectTabPanel, BorderLayout.NORTH);
				mainPanel.add(backupPanel, BorderLayout.CENTER);
				queuebtn.getModel().setSelected(false);
				librarybtn.getModel().setSelected(false);
				recordbtn.getModel().setSelected(false);
				playbackbtn.getModel().setSelected(false);
				mainPanel.disolveIn();
				mainPanel.validate();

				if (getExtendedState() == Frame.NORMAL) pack();
			}
		});
		
		selectTabPanel.add(backupBtn);
			
		// Refresh starts disabled; the initialization handler enables it once the card reports
		// stopped.
		refreshbtn = new JButton(refreshCompleteAction);
		refreshCompleteAction.setEnabled(false);
		selectTabPanel.add(refreshbtn);
		mainPanel.add(selectTabPanel, BorderLayout.NORTH);
		
		// The first please-wait panel fills the centre until the first initialization event clicks
		// a tab.
		pleaseWaitPanel = new PleaseWaitPanel();
		pleaseWaitPanel.setStatus("Getting Card Information", "Connecting...");

		mainPanel.add(pleaseWaitPanel, BorderLayout.CENTER);
		
		cardStatusFeedback1 = new CardStatusFeedback("");
		cardStatusFeedback2 = null;
		
		playbackPanelInstance = new PlaybackPanel(this);
		playbackPanel = playbackPanelInstance;
		
		
		getContentPane().setMinimumSize(mainPanel.getMinimumSize());
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		JPanel status = new JPanel(new BorderLayout());
		status.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		
		// The status bar starts from the card's current connection text; FTP sits on the top line
		// and VDCP on the bottom.
		ftpStatusBar.setText(card.getFTPConnectionStatus());
		status.add(ftpStatusBar, BorderLayout.NORTH);
		
		vdcpStatusBar.setText(card.getVDCPConnectionStatus());
		status.add(vdcpStatusBar, BorderLayout.SOUTH);
		getContentPane().add(status, BorderLayout.SOUTH);
		pack();

		// The checker thread starts last, after the window and message box exist.
		initMessageBox();
		setLocationRelativeTo(null);
		cardChecker.start();
	}

	
	/**
	 * The message box sits on layer 2 of the layered pane so it draws above the content. Its stop
	 * button runs stopAction and then fades the box out.
	 */
	private void initMessageBox() {
		messageBox.setOpaque(false);
		messageBox.setHorizontalTextPosition(SwingConstants.CENTER);
		msgBox.setOpaque(true);
		msgBox.setLayout(new BorderLayout());
		getLayeredPane().add(msgBox, new Integer(2));
		msgBox.setVisible(false);
		msgBox.add(messageBox, BorderLayout.CENTER);

		messageStopButton.setAction(new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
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
		
		// The default background is gold with alpha 117, so the content shows through. The Library
		// tab switches it to a fully opaque gold.
		setMessageColors(Color.black,new Color(255,215,0,117));
		setMessageFont(defaultBoldFont);
	}

	private void setMessageColors(Color color, Color bg) {
		messageBox.setForeground(color);
		msgBox.setBackground(bg);
	}

	private void setMessageFont(Font f) {
		messageBox.setFont(f);
	}

	/**
	 * The box is sized to 1.3 times the label's preferred width and 1.25 times its height, centred
	 * horizontally just below the tab bar. For example, a 200x16 label gives a 260x20 box.
	 */
	private void setMessage(String msg, long time, boolean operation) {
		messageBox.setText(msg);
		messageStopButton.setVisible(operation);
		msgBox.validate();
		msgBox.setVisible(true);
		msgBox.disolveIn();
		int w = (int) (messageBox.getPreferredSize().width * 1.3F);
		int h = (int) (messageBox.getPreferredSize().height * 1.25F);
		msgBox.setBounds(getWidth() / 2 - w / 2, (int) selectTabPanel
				.getPreferredSize().getHeight(), w, h);
		msgBox.doLayout();

		// A positive time schedules a fade-out after that many milliseconds on a new Timer. Zero
		// or less cancels any pending fade, so the text stays until replaced.
		if (time > 0) {
			if (tt != null)
				tt.cancel();
			tt = new TimerTask() {
				public void run() {
					msgBox.disolveOut();
				}
			};
			new Timer().schedule(tt, time);
		} else {
			if (tt != null)
				tt.cancel();
		}
	}

	/**
	 * With FTP connections open the user must confirm first: a count of 2 reads "There are 2 FTP
	 * connections open", and a count of 1 reads "There is one FTP connection open". Answering
	 * anything but Yes keeps the window.
	 */
	@Override
	public void dispose() {
		int count = card.getFTPConnectionCount(); 
		if (count>0) {
			int result = JOptionPane.showConfirmDialog(this, "There "+(count>1 ? "are "+count+" FTP connections" : "is one FTP connection")+" open.  If you continue, you may lose some data.  Do you want to proceed anyway?", "Ongoing transfers", JOptionPane.YES_NO_OPTION);
			if (result != JOptionPane.YES_OPTION) return;
		}
		super.dispose();
		// Ends the JVM, which also stops the endless card checker thread.
		System.exit(0);
	}

	/**
	 * A failed look-and-feel change is logged and the current one stays.
	 */
	public static void newLookAndFeel(String laf) {
		try {
			log.info("newLookAndFeel - setting L&F to " + laf);
			UIManager.setLookAndFeel(laf);
		} catch (Exception ex) {
			log.error("newLookAndFeel", ex);
		}
	}
	
	/**
	 * Does nothing without corrupted files. During playback it turns the Refresh button into the
	 * delete action and warns the user; otherwise it opens the delete dialog at once.
	 */
	public void cleanGarbageCollector() {
		if (!dataMgr.hasCorruptedFile()) {
			log.info("cleanGarbageCollector - nothing to delete");
			return;
		}
		
		if(card.isInPlayback()) {
			refreshbtn.setAction(deleteCorruptedFilesAction);
			JOptionPane.showMessageDialog(this,
					"Corrupted files were detected.\n"+
					"After exiting playback mode, please press Refresh button to delete them.",
					"Delete corrupted files",
					JOptionPane.WARNING_MESSAGE);
			
			log.info("cleanGarbageCollector - currupted files detected but cleanup not allowed in PLAYBACK/RECORD mode");
			return;
		} 
		
		deleteCorruptedFilesAction.actionPerformed(null);
	}
	
	/**
	 * Lists every corrupted item with a check box, checked by default. Clip lists and clips are
	 * shown as given, while video and audio essences get "video/" and "audio/" prefixes, and the
	 * labels are used as the FTP paths to delete.
	 */
	public AbstractAction deleteCorruptedFilesAction = new AbstractAction("Delete Corrupted files") {
		private static final long serialVersionUID = 1L;
		public void actionPerformed(ActionEvent ev) {
			final JDialogAnimated dp = new JDialogAnimated(HMPUtility.this, "Corrupted items detected");
			BorderLayout bl = new BorderLayout();
			bl.setHgap(5);
			bl.setVgap(10);
			dp.setLayout(bl);
			dp.setPreferredSize(new Dimension(480,300));
			dp.add(new JLabel("The following files are corrupted on the HMP1801, should we delete?"), BorderLayout.NORTH);
			final DefaultListModel jlm = new DefaultListModel();
			final CheckBoxList jlst = new CheckBoxList(jlm);
			dp.add(new JScrollPane(jlst), BorderLayout.CENTER);
			JPanel bp = new JPanel();
			GridLayout gl = new GridLayout(0,4);
			bp.setLayout(gl);
			gl.setHgap(5);
			gl.setVgap(10);
			bp.add(new JButton(new AbstractAction("Unselect All") {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					for(int i=0;i<jlm.getSize();i++) {
						jlst.setElementSelected(i, false);
					}
					jlst.repaint();
				}}));
			bp.add(new JButton(new AbstractAction("Select All") {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					for(int i=0;i<jlm.getSize();i++) {
						jlst.setElementSelected(i, true);
					}
					jlst.repaint();
				}}));
			bp.add(new JLabel());
			// Collects the labels of the checked rows. When nothing is checked the button reads
			// "Close" and only closes the dialog and cleans the lists; otherwise a thread deletes
			// each file over FTP.
			final JButton agree = new JButton(new AbstractAction("Delete Selected") {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					final Vector<String> filewipelist = new Vector<String>();
					String tmp = "";
					for(int i=0;i<jlm.getSize();i++) {
						if(jlst.isElementSelected(i)) {
							tmp = jlst.getElementLabel(i);
							filewipelist.add(tmp);
						}
					}
					final JButton source = (JButton)e.getSource();
					Thread t = new Thread(new Runnable() {
						public synchronized void run() {
							source.setIcon(smallThrobber2);
							source.setText("Deleting...");
							FTPClient ftpcli = null;
							boolean analyze = false;
							try {
								ftpcli = card.getFTPClient(1);
								String fn = "";
								for(Iterator<String> it = filewipelist.iterator();it.hasNext();) {
									// A failure on one file is printed and skipped, so the
									// remaining files are still tried.
									try {
										fn = it.next();
										ftpcli.delete(fn);
										log.info("deleted file: " + fn);
										analyze = true;
									} catch (Exception ex) {
										System.out.println("failed to delete file " + fn + ", its ok... continuing.");
										ex.printStackTrace();
									}
								}
							} catch (Exception ex1) {
								ex1.printStackTrace();
							} finally {
								// Inside finally, so the FTP client is handed back even when
								// fetching it or deleting fails.
								card.releaseFTPClient(ftpcli);	
							}
							// The corrupted lists are cleaned only when at least one delete
							// succeeded; then the dialog closes and Refresh gets its normal action
							// back.
							if(analyze) dataMgr.cleanCorruptedLists();
							dp.setVisible(false);
							refreshbtn.setAction(refreshCompleteAction);
							
						}});
					if(source.getText().equals("Close")) { 
						dp.setVisible(false);
						dataMgr.cleanCorruptedLists();
						refreshbtn.setAction(refreshCompleteAction);
					} else { 
						t.start();
					}
					
				}});
			bp.add(agree);
			// Stops at the first checked box. If none is checked the delete button is relabelled
			// "Close", otherwise "Delete Selected".
			jlst.addPropertyChangeListener("checkBoxSelectChange", new java.beans.PropertyChangeListener() {
				 public void propertyChange(java.beans.PropertyChangeEvent pce) {
					 boolean changed = false;
					 for(int i=0; i<jlm.getSize() && !changed; i++) {
						 JCheckBox jc = (JCheckBox)jlm.getElementAt(i);
						 changed = jc.isSelected();
					 }
					 if(!changed) agree.setText("Close");
					 else agree.setText("Delete Selected");
				 }});
			
			dp.add(bp,BorderLayout.SOUTH);
			
			
			Vector<String> items = new Vector<String>();
			List<String> badclips = dataMgr.getCorruptedClipLists();
			List<String> badsegments = dataMgr.getCorruptedClips();
			List<String> badimages = dataMgr.getCorruptedVideoEssences();
			List<String> badwaveform = dataMgr.getCorruptedAudioEssences();

			for(String clp : badclips) {
				items.add(clp);			
			}

			for(String clp : badsegments) {
				items.add(clp);			
			}
			
			for(String clp : badimages) {
				items.add("video/"+clp);			
			}

			for(String clp : badwaveform) {
					items.add("audio/"+clp);			
			}
			
			for(String item : items) {
				jlm.addElement(new JCheckBox(item, true));
			}
			dp.pack();
			dp.setLocationRelativeTo(HMPUtility.this);
			dp.setVisible(true);
		}
	};
	
	/**
	 * Resolves the file as an absolute classpath resource under this application's package folder.
	 */
	public ImageIcon loadImageResource(String filename) {
		URL imgURL = getClass().getResource("/com/briberia/apps/hmp/" + filename);
		ImageIcon ii = new ImageIcon(imgURL);
		return ii;
	}

/*************************************************************************
 * Get/Set
 */

   
   public MediaBrowserPanel getMediaBrowserPanel() {
	   return mediaBrowserPanel;
   }
   
   public CardSummaryPanel getCardSummaryPanel() {
	   return cardSummaryPanel;
   }
   
   public ImportPanel getImportPanel() {
	   return importPanel;
   }
   
   public int getCardMode() {
	   return cardMode;
   }
   
   public int getPlaybackStatus() {
	   return playbackStatus;
   }

      
   public void enableRecordButton(boolean enableState) {
	   recordbtn.setEnabled(enableState);
   }

   public void enablePlaybackButton(boolean enableState) {
	   playbackbtn.setEnabled(enableState);
   }
   
   /**
    * Passing true disables every tab button except Backup itself, plus Refresh; false enables them
    * again.
    */
   public void disableButtonForBackupProcess(boolean disableState) {
	   recordbtn.setEnabled(!disableState);
	   playbackbtn.setEnabled(!disableState);
	   librarybtn.setEnabled(!disableState);
	   refreshbtn.setEnabled(!disableState);
	   queuebtn.setEnabled(!disableState);   
   }
   
   public static HMPUtility getInstance() {
	   return app;
   }
	
   public static void main(String[] args) {
		newLookAndFeel(UIManager.getSystemLookAndFeelClassName());		
		
	    System.setProperty("jj2000.j2k.entropy.encoder.StdEntropyCoder.nthreads", "0");

    	System.out.println("#################################");
    	System.out.println("*** Version " + version+ " build "+build+" ***");
    	System.out.println("#################################");

		// The first command-line argument, when given, is the card's host.
		Card card = new Card(args.length > 0 ? args[0] : "10.0.12.155");
		final DataManager dataManager = DataManager.getInstance();
		dataManager.setCard(card);
		
		//Initializing application
		try {
					
			// invokeAndWait builds and shows the frame on the event thread and blocks until it is
			// done, so app is set before startDensite and initRefreshThread run.
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					long startUpTimeStart = System.currentTimeMillis();
					app = new HMPUtility(dataManager);
					app.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
					app.pack();
					app.setVisible(true);				
					long startUpTimeFinish = System.currentTimeMillis();
					if (log.isDebugEnabled()) log.debug("main - Initializing HMPUtility took "+(startUpTimeFinish-startUpTimeStart)+" ms");
				}
			});
			
			log.debug("main - Starting Densite");
			card.startDensite();			
			
			log.debug("main - Starting initial refresh thread");
			app.initRefreshThread();
			
		} catch (InterruptedException ie) {
			log.fatal("main", ie);
		} catch (InvocationTargetException ite) {
			log.fatal("main", ite);
		} catch (NoClassDefFoundError ncdfe) {
			log.fatal("main", ncdfe);
		} catch (UnsatisfiedLinkError ule) {
			log.fatal("main", ule);
		}
	}
   
   /**
    * Directories are always accepted so the user can browse. Files match the extension in any
    * case, so "CLIP.MHV" is accepted.
    */
   public static class VideoEssenceFileFilter extends FileFilter {
		public boolean accept(File f) {
			if (f.isDirectory()) return true;
			String s = f.getName().toLowerCase();
			return s.endsWith(".mhv");
		}
		public String getDescription() {
			return "HMP-18xx video essences (*.mhv)";
		}
	};

	public static class AudioEssenceFileFilter extends FileFilter {
		public boolean accept(File f) {
			if (f.isDirectory()) return true;
			String s = f.getName().toLowerCase();
			return s.endsWith(".mha");
		}
		public String getDescription() {
			return "HMP-18xx audio essences (*.mha)";
		}
	};
   
	/**
	 * color is reassigned by the status bar listener before a repaint, so the same icon changes
	 * colour in place.
	 */
	public static class ColoredCircleIcon implements Icon {
		private Color color;
		private int size;
		
		public ColoredCircleIcon(Color color, int size) {
			this.color = color;
			this.size = size;
		}
		
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			// The gradient runs from the darker shade at the bottom (y = size) to the brighter
			// shade near the top (y = size / 8).
			g2.setPaint(new GradientPaint(0, size, color.darker(), 0, size / 8, color.brighter()));
			g2.fillOval(0, 0, size, size);
			g2.setColor(Color.BLACK);
			g2.drawOval(0, 0, size, size);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		}
		
		/**
		 * The black outline from drawOval(0, 0, size, size) reaches pixel size, so a 12-pixel
		 * circle needs 13 pixels.
		 */
		public int getIconWidth() {
			return size + 1;
		}
		
		public int getIconHeight() {
			return size + 1;
		}
	}
}
