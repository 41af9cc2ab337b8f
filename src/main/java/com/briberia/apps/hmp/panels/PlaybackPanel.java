/*
 * Shows a playback card's live state and lets the user cue or play clip lists from a library tree
 * beside it. Card events reach densitePcl and data-loading events reach dataPcl, and both funnel
 * status objects into setCurrPlaybackStatus. That method compares each status with the previous
 * one and refreshes only the labels, thumbnail, loop-count overlay and position slider whose
 * inputs changed. A CardMode event swaps the whole content between the playback view and a panel
 * offering to enable playback mode. densitePcl only takes effect once initCardListener registers
 * it on the inherited card.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.DensiteManager;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.PlaybackStatus;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.ui.MyBasicSliderUI;
import com.briberia.apps.hmp.ui.renderer.JThumbPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

public class PlaybackPanel extends ConnectionDependentPanel implements PropertyChangeListener {
    private static final long serialVersionUID = 1L;
    private final static Logger log = Logger.getLogger(PlaybackPanel.class);

    public ClipListLibPanel clipListLibPanel;
    private JPanel mainPlaybackWindow;
    private JPanel switchToPlaybackPanel;
    private JButton switchToPlaybackButton;
    /**
     * Chooses which content is shown and where requestFocusInWindow sends focus; starts in
     * playback mode and is replaced by each CardMode event.
     */
    private int cardMode = Card.MODE_PLAYBACK;

    private JXPanel playbackView = null;
    private JXPanel playbackCtrl = null;
    private JThumbPanel thumb;
    /**
     * The clip the card last reported as current. It sets the slider range and the interlace
     * divisor, and it filters propertyChange. handleStopped resets it to null.
     */
    private Clip selectedClip = null;
    private JLabel currTime = new JLabel();
    private JLabel currClipListNameLabel = new JLabel();

    private JLabel nextClipListNameLabel = new JLabel("", SwingConstants.RIGHT);

    private JXPanel nextName = new JXPanel();
    private JXPanel currName = new JXPanel();
    private JXPanel statusPanel = new JXPanel();
    private JLabel statusText = new JLabel("");

    /**
     * Written by dataPcl and read by setCurrPlaybackStatus, so it is volatile. Until it becomes
     * true, every status update is dropped.
     */
    private volatile boolean isAllDataLoaded = false;

    /**
     * The last status applied. While it is null, the next status is treated as changing every
     * section, so the whole view gets drawn.
     */
    private PlaybackStatus currentPlaybackStatus = null;
    private JSlider slider = null;

    //control buttons:
    private JButton playBtn, pauseBtn, stopBtn;
    private JButton cueClipButton, cuePlayClipButton;

    /**
     * The slider maximum from the last refresh. A maximum is always a duration times 100, so it
     * can never equal -1, and the first refresh always builds a new range model.
     */
    private int oldSlidermax = -1;

    private final HMPUtility hmp;

    private DataManager dataMgr;
    private PropertyChangeListener dataPcl;

    private PropertyChangeListener densitePcl;

    /**
     * Constructor
     */
    public PlaybackPanel(HMPUtility hmp) {
        this.hmp = hmp;
        //dataMgr
        dataMgr = DataManager.getInstance();
        dataPcl = new PropertyChangeListener() {

            public void propertyChange(final PropertyChangeEvent evt) {
                final String propertyName = evt.getPropertyName();
                if ("CliplistsLoaded".equals(propertyName)) {
                } else if ("VideoEssencesLoaded".equals(propertyName)) {
                    // Re-runs the library panel's selection handler with no event so it can pick
                    // up the newly loaded essences.
                    clipListLibPanel.valueChanged(null);
                } else if ("AllDataLoaded".equals(propertyName)) {
                    isAllDataLoaded = (Boolean) evt.getNewValue();
                    // Statuses that arrived before loading finished were dropped, so the card is
                    // asked for its current status to fill the view straight away.
                    if (isAllDataLoaded) {
                        // refresh the data
                        setCurrPlaybackStatus(card.getPlaybackStatusExtended());
                    }
                }
            }
        };
        dataMgr.addPropertyChangeListener(dataPcl);

        densitePcl = new PropertyChangeListener() {

            public void propertyChange(final PropertyChangeEvent evt) {
                final String propertyName = evt.getPropertyName();
                if ("playbackError".equals(propertyName)) {
                    final int errorCode = ((Integer) evt.getNewValue()).intValue();
                    log.info("PLAYBACK_MODE message - playbackError: " + errorCode);
                    // Zero means success. Any other code is used as an index into
                    // DensiteManager.PLAYBACK_ERROR to get the message shown under the preview.
                    if (errorCode == 0) {
                        setStatusText("Command Succeeded");
                    } else {
                        setStatusText(DensiteManager.PLAYBACK_ERROR[errorCode]);
                    }
                } else if ("playbackStatusExtended".equals(propertyName)) {
                    log.debug("densitePcl.propertyChange - playbackPositionStatus = " + evt.getNewValue());
                    setCurrPlaybackStatus((PlaybackStatus) evt.getNewValue());
                } else if ("playbackStatus".equals(propertyName)) {
                    final int playbackStatus = ((Integer) evt.getNewValue());
                    // These checks depend on the numeric order of the DensiteManager constants.
                    // Refresh-all is allowed only when stopped, pause only while playing, and play
                    // and stop for any status above CLIP_STOPPED. The buttons share these actions,
                    // so they follow along.
                    if (playbackStatus == DensiteManager.CLIP_STOPPED) {
                        hmp.setRefreshAllEnabled(true);
                    } else {
                        hmp.setRefreshAllEnabled(false);
                    }

                    if (playbackStatus == DensiteManager.CLIP_PLAYING) {
                        hmp.pauseAction.setEnabled(true);
                    } else {
                        hmp.pauseAction.setEnabled(false);
                    }
                    if (playbackStatus > DensiteManager.CLIP_STOPPED) {
                        hmp.playAction.setEnabled(true);
                        hmp.stopAction.setEnabled(true);
                    } else {
                        hmp.playAction.setEnabled(false);
                        hmp.stopAction.setEnabled(false);
                    }
                } else if ("CardMode".equals(propertyName)) {
                    // Replaces all content with either the playback window or the switch panel.
                    // Validate and repaint are needed because children were removed and added
                    // after the panel was shown.
                    cardMode = (Integer) evt.getNewValue();

                    removeAll();
                    if (cardMode == Card.MODE_PLAYBACK) {
                        add(mainPlaybackWindow, BorderLayout.CENTER);
                    } else {
                        add(switchToPlaybackPanel, BorderLayout.CENTER);
                    }
                    // Goes through the override below, so focus lands on the library tree in
                    // playback mode and on the enable button otherwise.
                    requestFocusInWindow();
                    validate();
                    repaint();
                }
            }
        };


        //init gui:
        setLayout(new BorderLayout());

        //MIDDLE PANEL (PLAYBACK VIEW):
        playbackView = new JXPanel(new BorderLayout());
        //Title of the playback panel: current clipList.
        currName = new JXPanel();
        // A single space rather than empty text keeps the label's height, so the title bar does
        // not collapse before the first status arrives.
        currClipListNameLabel.setText(" ");
        currClipListNameLabel.setForeground(Color.white);
        currClipListNameLabel.setFont(new Font("Arial", Font.BOLD, 16));
        currName.add(currClipListNameLabel);
        currName.setBackground(Color.black);
        playbackView.add(currName, BorderLayout.NORTH);

        JPanel previewPanel = new JXPanel();
        previewPanel.setOpaque(false);
        previewPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // Must run before thumb is added just below, because setThumbnail creates thumb on first
        // use. It also validates playbackView, so that panel has to exist first.
        setThumbnail("images/nopreview.png");
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.ipadx = 10;
        previewPanel.add(thumb, gbc);

        nextName = new JXPanel();
        nextClipListNameLabel.setText(" ");
        nextClipListNameLabel.setForeground(Color.white);
        nextClipListNameLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 16));
        nextClipListNameLabel.setAlignmentX(1.0f);
        nextName.add(nextClipListNameLabel);
        nextName.setBackground(Color.black);
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.ipadx = 10;
        previewPanel.add(nextName, gbc);

        statusPanel = new JXPanel();
        statusText.setText(" ");
        statusPanel.add(statusText);
        statusPanel.setOpaque(false);
        statusText.setForeground(Color.white);
        statusText.setFont(new Font("Arial", Font.BOLD, 12));
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.ipadx = 10;
        previewPanel.add(statusPanel, gbc);

        playbackView.setBackground(Color.black);
        playbackView.setOpaque(true);
        playbackView.add(previewPanel, BorderLayout.CENTER);
        // Keeps the preview and controls usable when the split divider is dragged toward the left.
        playbackView.setMinimumSize(new Dimension(450, 410));

        //BOTTOM PANEL (PLAYBACK controls):
        playbackCtrl = new JXPanel(new BorderLayout());
        playbackCtrl.setOpaque(true);
        playbackCtrl.setBackground(Color.black);
        // Builds the slider while selectedClip is still null, so it starts hidden with just the
        // zero label.
        JXPanel slider1 = initSlider();
        playbackCtrl.add(slider1, BorderLayout.NORTH);

        JPanel buttonPanel = new JXPanel();
        currTime = new JLabel("Current position (HH:MM:SS)");
        currTime.setFont(new Font("Arial", Font.PLAIN, 12));
        buttonPanel.add(currTime);


        //control buttons
        playBtn = new JButton(hmp.playAction); //play
        // Buttons built from the shared hmp actions, so the enabled flags that densitePcl sets
        // appear here without further code.
        pauseBtn = new JButton(hmp.pauseAction); //pause
        stopBtn = new JButton(hmp.stopAction); //stop
        buttonPanel.add(playBtn);
        buttonPanel.add(pauseBtn);
        buttonPanel.add(stopBtn);
        playbackCtrl.add(buttonPanel, BorderLayout.CENTER);
        playbackView.add(playbackCtrl, BorderLayout.SOUTH);

        //RIGHT PANEL (PLAYBACK MOUSE):
        cuePlayClipButton = new JButton(cueplayClipAction);
        // The action fields are initialised before the constructor body runs, so both actions
        // already exist at this point.
        cueClipButton = new JButton(cueClipAction);
        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());
        // The panel is also registered for this library panel's property events. propertyChange
        // below acts only on events whose source is the selected clip.
        clipListLibPanel = new ClipListLibPanel(hmp);
        rightPanel.add(clipListLibPanel, BorderLayout.CENTER);
        JPanel buttonPan = new JPanel();
        buttonPan.add(cueClipButton);
        buttonPan.add(cuePlayClipButton);
        rightPanel.add(buttonPan, BorderLayout.SOUTH);

        //Main Panel:
        clipListLibPanel.addPropertyChangeListener(this);
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, playbackView, rightPanel);
        // The divider ignores every border it is given, so together with the 1-pixel size and the
        // empty split-pane border the two sides meet with no visible frame.
        splitPane.setUI(new BasicSplitPaneUI() {
            @Override
            public BasicSplitPaneDivider createDefaultDivider() {
                return new BasicSplitPaneDivider(this) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void setBorder(Border b) {
                    }
                };
            }
        });
        splitPane.setDividerSize(1);
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        // Weight 1.0 gives all extra width to the playback view when the window grows; the library
        // side keeps its preferred width.
        splitPane.setResizeWeight(1.0d);
        mainPlaybackWindow = new JPanel();
        mainPlaybackWindow.setLayout(new BorderLayout());
        mainPlaybackWindow.add(splitPane, BorderLayout.CENTER);

        add(mainPlaybackWindow, BorderLayout.CENTER);
        validate();
        // The switch panel must exist before the first CardMode event, and the shortcut setup
        // needs the tree and the buttons created above.
        initSwitchToPlaybackPanel();
        initShortcutKey();
    }

    @Override
    protected void initCardListener() {
        // Hooks densitePcl to the card held by ConnectionDependentPanel. Without this call, error,
        // status and card-mode events never reach this panel.
        card.addPropertyChangeListener(densitePcl);
    }

    private void initSwitchToPlaybackPanel() {
        final String msgFitty = "This operation will interrupt the card's output for a few seconds...";
        final JLabel info = new JLabel(msgFitty);
        info.setForeground(Color.YELLOW);
        info.setFont(new Font("Arial", Font.BOLD, 16));
        switchToPlaybackPanel = new JXPanel(new GridBagLayout());
        switchToPlaybackPanel.setBackground(Color.BLACK);
        switchToPlaybackPanel.setOpaque(true);
        switchToPlaybackButton = new JButton(new AbstractAction("Enable Playback Mode") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // Sends the mode change and shows a waiting panel in place of everything. The real
                // content comes back only when the card's CardMode event reaches densitePcl.
                card.commandSetCardMode(Card.MODE_PLAYBACK);
                removeAll();
                PleaseWaitPanel pw = new PleaseWaitPanel();
                pw.setStatus("Changing Card Mode", "Switching to Playback mode. Please Wait...");
                add(pw, BorderLayout.CENTER);
                validate();
                repaint();
            }
        });
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 15, 0);
        switchToPlaybackPanel.add(info, gbc);
        gbc.gridy++;
        switchToPlaybackPanel.add(switchToPlaybackButton, gbc);
    }

    @SuppressWarnings("serial")
	private void initShortcutKey() {
        // Tree shortcuts: numpad 5 cues, Enter cues and plays, and numpad + plays. Each one clicks
        // the matching button so its action and enabled state apply.
        clipListLibPanel.tree.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                final int keyCode = e.getKeyCode();
                switch (keyCode) {
                    case KeyEvent.VK_NUMPAD5:
                        cueClipButton.doClick();
                        break;
                    case KeyEvent.VK_ENTER:
                        cuePlayClipButton.doClick();
                        break;
                    case KeyEvent.VK_ADD:
                        playBtn.doClick();
                        break;
                    default:
                        break;
                }
                // Runs after every key, so focus returns to the tree in playback mode or to the
                // enable button otherwise.
                requestFocusInWindow();
            }
        });

        // Bound with WHEN_IN_FOCUSED_WINDOW, so numpad 0, + and . reach stop, play and pause
        // wherever focus sits in the window.
        getActionMap().put("STOP", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                stopBtn.doClick();
            }
        });
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, 0), "STOP");

        getActionMap().put("PLAY", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                playBtn.doClick();
            }
        });
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), "PLAY");

        getActionMap().put("PAUSE", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                pauseBtn.doClick();
            }
        });
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DECIMAL, 0), "PAUSE");
    }

    /**
     * Sends focus to the part that is visible for the current mode instead of to the panel itself.
     */
    public boolean requestFocusInWindow() {
        if (cardMode == Card.MODE_PLAYBACK) {
            return clipListLibPanel.tree.requestFocusInWindow();
        }
        return switchToPlaybackButton.requestFocusInWindow();
    }

    /**
     * Wraps a fresh slider with a 3-pixel margin and applies the custom UI before refreshSlider
     * sets its range and labels.
     */
    private JXPanel initSlider() {
        JXPanel panel = new JXPanel(new BorderLayout());
        if (slider != null) {
            panel.remove(slider);
        }
        slider = new JSlider();
        slider.setOpaque(true);
        panel.add(slider, BorderLayout.NORTH);
        slider.setValue(0);
        slider.setUI(new MyBasicSliderUI(slider));
        refreshSlider();
        panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        return panel;
    }

    /**
     * Sets the range from the selected clip's overall duration times 100. For example, a duration
     * of 120 gives a maximum of 12000, major ticks every 1200, minor ticks every 120, and labels
     * at 0, 6000 and 12000. Any exception is logged and leaves the slider as it was.
     */
    private void refreshSlider() {
        if (slider == null) {
            return;
        }
        try {
            int vmax = 0;
            if (selectedClip != null) {
                vmax = selectedClip.getOverallDuration() * 100;
            }

            // With no clip or a zero duration there is nothing to scale, so the slider is hidden.
            if (vmax == 0) {
                slider.setVisible(false);
            } else {
                slider.setVisible(true);
            }
            MyBoundedRangeModel boundedRangeModel = null;
            // The first time, the default Swing model is replaced. After that the existing custom
            // model is reused unless the maximum has changed.
            if (!(slider.getModel() instanceof MyBoundedRangeModel)) {
                boundedRangeModel = new MyBoundedRangeModel(0, 0, vmax, 0, vmax);
                slider.setModel(boundedRangeModel);
            }
            boundedRangeModel = (MyBoundedRangeModel) slider.getModel();
            if (oldSlidermax != vmax) {
                oldSlidermax = vmax;
                boundedRangeModel = new MyBoundedRangeModel(0, 0, vmax, 0, vmax);
            }
            // The thumb is never drawn; position is shown through the model's inner value set in
            // setSliderPos.
            boundedRangeModel.setDrawThumb(false);
            slider.setModel(boundedRangeModel);
            // Integer division: a maximum under 100 gives minor spacing 0, and one under 10 also
            // gives major spacing 0.
            int vInc = vmax / 10;
            slider.setMinorTickSpacing(vInc / 10); //divide each major tick by 10
            slider.setMajorTickSpacing(vInc);
            slider.setPaintTicks(true);
            Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
            labelTable.put(new Integer(0), new JLabel("00:00:00.0"));
            if (selectedClip != null) {
                labelTable.put(new Integer(vmax / 2), new JLabel(Clip.getSecondsInString(selectedClip.getTotalDurationInSeconds() / 2d)));
                labelTable.put(new Integer(vmax), new JLabel(Clip.getSecondsInString(selectedClip.getTotalDurationInSeconds())));
            }
            slider.setLabelTable(labelTable);
            slider.setPaintLabels(true);
            slider.repaint();
        } catch (Exception e) {
            log.warn("caught an error in refreshSlider, nothing major :) " + e);
        }
    }

    /**
     * position is the total position expressed in frames (not counting the
     * fields)
     */
    public void setSliderPos(double position) {
        // Scaled by 100 to match the range refreshSlider built. For example, 250.5 becomes 25050
        // and the fraction below 0.01 is cut off. The inner value is set before the ordinary
        // slider value.
        int value = (int) (position * 100);
        if (slider.getModel() instanceof MyBoundedRangeModel) {
            ((MyBoundedRangeModel) slider.getModel()).setInnerValue2(value);
        }
        slider.setValue(value);
    }

    /**
     * Works out which parts of the status differ from the last one, updates only those sections,
     * and always updates the time text and slider position. Null statuses are ignored.
     */
    private void setCurrPlaybackStatus(final PlaybackStatus psts) {
        if (!isAllDataLoaded) {
            return;
        }
        if (psts != null) {
            final PlaybackStatus oldPsts = currentPlaybackStatus;
            currentPlaybackStatus = psts;
            boolean clipListChanged = false;
            boolean nextClipListChanged = false;
            boolean currClipChanged = false;
            boolean playbackStatusListChanged = false;
            boolean thumbnailChanged = false;

            if (oldPsts == null) {
                clipListChanged = true;
                nextClipListChanged = true;
                currClipChanged = true;
                playbackStatusListChanged = true;
            } else {
                // Compares the list UIDs, clip UID and playback state with !=. The thumbnail flag
                // is worked out later from the clip.
                clipListChanged = oldPsts.getCurrClipListUid() != psts.getCurrClipListUid();
                nextClipListChanged = oldPsts.getNextClipListUid() != psts.getNextClipListUid();
                currClipChanged = oldPsts.getCurrClipUid() != psts.getCurrClipUid();
                playbackStatusListChanged = oldPsts.getPlaybackStatus() != psts.getPlaybackStatus();
            }

            ClipList currCl = null;
            // The next list's name fades in when the data manager knows that list, and the label
            // clears and fades out when it does not.
            if (nextClipListChanged) {
                final ClipList next = dataMgr.getClipList(psts.getNextClipListUid());
                if (next == null) {
                    nextClipListNameLabel.setText("");
                    nextName.disolveOut();
                } else {
                    nextClipListNameLabel.setText("Up Next: " + next.toLongString());
                    nextName.disolveIn();
                }
            }
            currTime.setText("Current position (" + psts.toString() + ")");
            currCl = dataMgr.getClipList(psts.getCurrClipListUid());
            // The state handlers run only on a change of playback state or current list.
            // CLIP_CUED, CLIP_PLAYING and CLIP_PAUSED get their own title; any other value is
            // treated as stopped.
            if ((playbackStatusListChanged || clipListChanged) == true) {
                switch (psts.getPlaybackStatus()) {
                    case DensiteManager.CLIP_CUED:
                        handleCued(currCl);
                        break;
                    case DensiteManager.CLIP_PLAYING:
                        handlePlaying(currCl);
                        break;
                    case DensiteManager.CLIP_PAUSED:
                        handlePaused(currCl);
                        break;
                    default:
                        handleStopped();
                        break;
                }
            }

            //If we are playing a clip, maintain the reference to the clip.
            if (psts.getPlaybackStatus() != DensiteManager.CLIP_STOPPED) {
                // For any status other than stopped, a new clip UID loads that clip and rebuilds
                // the slider range. The position set here is replaced by the current position at
                // the end of this method.
                if (currClipChanged) {
                    selectedClip = dataMgr.getClip(psts.getCurrClipUid());
                    if (selectedClip != null) {
                        refreshSlider();
                        setSliderPos(selectedClip.getTotalDurationInFrames());
                    }
                }
            }
            // The thumbnail changes only when the clip has a thumbnail. The result later decides
            // whether the loop overlay must be redrawn.
            if ((playbackStatusListChanged || currClipChanged) == true) {
                thumbnailChanged = handleChangeThumbnail(selectedClip);
            }
            if (selectedClip != null) { //refresh thumb position & text
                if (slider.getMaximum() != 0) {
                    slider.setVisible(true);
                }
                // Counters arrive zero-based and are shown one-based; for example, clip loop 0 is
                // shown as 1.
                int clipListLoop = psts.getClipListLoop() + 1; //we want it as 'first is 1' not as 'first is 0'
                int totClipListLoop = selectedClip.clipListOwner.getLoopCount();
                int clipLoop = psts.getClipLoop() + 1;
                int totClipLoop = selectedClip.getBodyLoop();
                // The overlay is skipped only when the thumbnail and clip are unchanged and both
                // loop counters equal the previous status's counters.
                if (!thumbnailChanged && !currClipChanged && oldPsts != null && clipLoop == oldPsts.getClipLoop() + 1 && clipListLoop == oldPsts.getClipListLoop() + 1 ) {
                	//all ok! Nothing has changed.
                } else {
                	drawLoopsCounts(selectedClip.getName(), clipLoop, totClipLoop, clipListLoop, totClipListLoop);
                }
            }
            // For an interlaced clip the frame total is halved; for example, 500 becomes 250. It
            // stays unchanged with no clip or no video body.
            double totInFrames = psts.getTotalInFrames();
            //NOTE: we are not calculating the 'fields', so we are loosing one lower digit of the timeCode (the (frames/2) one)
            totInFrames /= ((selectedClip != null && selectedClip.getVideoBody() != null) ? (selectedClip.getVideoBody().isInterlaced() ? 2 : 1) : 1);
            setSliderPos(totInFrames);
        }
    }

    /**
     * Does nothing when the data manager has no list for the current UID, so the previous title
     * stays.
     */
    private void handleCued(ClipList currCl) {
        if (currCl == null) {
            return;
        }
        currClipListNameLabel.setText("Cued ClipList: " + currCl.toLongString());
        currName.disolveIn();
    }

    /**
     * Puts a blank 250x140 transparent image with centred "Playback Stopped" text and hides the
     * slider. Clearing selectedClip makes the next non-stopped status with a different clip UID
     * load that clip again.
     */
    private void handleStopped() {
        currName.disolveOut();
        nextName.disolveOut();
        setThumbnail(new BufferedImage(250, 140, BufferedImage.TYPE_INT_ARGB));
        setTextBackground(null);
        setTextBackgroundBorder(null);
        setThumbnailText("Playback Stopped", SwingConstants.CENTER);
        setThumbnailText2(null, SwingConstants.CENTER);
        slider.setVisible(false);
        selectedClip = null;
    }

    private void handlePaused(ClipList currCl) {
        if (currCl == null) {
            return;
        }
        currClipListNameLabel.setText("Pausing ClipList: " + currCl.toLongString());
        currName.disolveIn();
    }

    private void handlePlaying(ClipList currCl) {
        if (currCl == null) {
            return;
        }
        currClipListNameLabel.setText("Playing ClipList: " + currCl.toLongString());
        currName.disolveIn();
    }

    /**
     * Returns true only when an image was actually set, which is what forces the loop overlay to
     * be redrawn.
     */
    private boolean handleChangeThumbnail(Clip currSel) {
        if (currSel != null) {
            if (currSel.getThumbnail() != null) {
                setThumbnail(currSel.getThumbnail());
                return true;
            }
        }
        return false;
    }

    /**
     * Builds both overlay lines. For example, list loop 2 with a total of 0, and clip loop 1 of 3
     * for a 25-character name, gives " Clip list:2/inf" and the first 20 characters followed by
     * "...:1/3". A name of exactly 20 characters is also cut and gets "...".
     */
    private void drawLoopsCounts(String clipName, int clipLoop, int totClipLoop, int clipListLoop, int totClipListLoop) {
        StringBuilder clipListStr = new StringBuilder();
        clipListStr.append(" Clip list:");
        clipListStr.append(clipListLoop);
        clipListStr.append('/');
        clipListStr.append(totClipListLoop == 0 ? "inf" : (Object) Integer.valueOf(totClipListLoop));

        StringBuilder clipStr = new StringBuilder();
        clipStr.append(' ');
        if (clipName.length() < 20) {
            clipStr.append(clipName);
        } else {
            clipStr.append(clipName.substring(0, 20)).append("...");
        }
        clipStr.append(':');
        clipStr.append(clipLoop);
        clipStr.append('/');
        clipStr.append(totClipLoop);
        setTextBackground(new Color(50, 50, 50, 200));
        setTextBackgroundBorder(new Color(153, 153, 153, 200));

        setThumbnailText(clipListStr.toString());
        setThumbnailText2(clipStr.toString());
    }

    /**
     * Reacts only to events from the currently selected clip. When its thumbnail refresh finishes,
     * the new image is shown.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == selectedClip) {
            final String propertyName = evt.getPropertyName();
            if ("refreshThumbnailDone".equals(propertyName)) {
                setThumbnail(selectedClip.getThumbnail());
                // Re-applies the overlay texts already on the thumbnail; the single-argument
                // setters align the first line left and the second right.
                setThumbnailText(thumb.getText());
                setThumbnailText2(thumb.getText2());
            }
        }
    }

    /**
     * The path is resolved as a resource relative to the HMPUtility class.
     */
    public void setThumbnail(String resPath) {
        setThumbnail(ImageCache.getImage(HMPUtility.class.getResource(resPath)).getImage());
    }

    public void setThumbnail(ImageCache.SmartImage si) {
        setThumbnail(si.getImage());
    }

    /**
     * Creates the 400x300 thumbnail panel on first use, which is why the constructor calls this
     * before adding thumb.
     */
    public void setThumbnail(BufferedImage bufImg) {
        if (thumb == null) {
            thumb = new JThumbPanel(400, 300, true);
        }
        thumb.setAlignmentX(0.5f);
        thumb.setAlignmentY(0.5f);
        thumb.setThumb(bufImg);
        thumb.validate();
        playbackView.validate();
    }

    public void setTextBackground(Color backColor) {
        thumb.setTextBackground(backColor);
    }

    public void setTextBackgroundBorder(Color borderColor) {
        thumb.setTextBackgroundBorder(borderColor);
    }

    /**
     * First-line text defaults to left alignment and, like the second line, is drawn in 24-point
     * bold Arial.
     */
    public void setThumbnailText(String msg) {
        setThumbnailText(msg, SwingConstants.LEFT);
    }

    public void setThumbnailText2(String msg) {
        setThumbnailText2(msg, SwingConstants.RIGHT);
    }

    public void setThumbnailText(String msg, int alignment) {
        thumb.setFont(new Font("Arial", Font.BOLD, 24));
        thumb.setText(msg, alignment);
        thumb.validate();
    }

    public void setThumbnailText2(String msg, int alignment) {
        thumb.setFont(new Font("Arial", Font.BOLD, 24));
        thumb.setText2(msg, alignment);
        thumb.validate();
    }

    public void setStatusText(String msg) {
        statusText.setText(msg);
    }

    /**
     * Clears the library panel and returns the preview to the no-preview image with both overlay
     * lines empty.
     */
    public void clean() {
        clipListLibPanel.clean();
        setThumbnail(ImageManager.nopreviewThumb);
        setThumbnailText(null, SwingConstants.CENTER);
        setThumbnailText2(null, SwingConstants.CENTER);
    }
    
	/** Cue&Play action */
	private Action cueplayClipAction = new AbstractAction("Cue & Play", ImageManager.cueSmall) {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(final ActionEvent evt) {
			// Does nothing when no clip list is selected; otherwise the selected list's UID is
			// sent to the card with the cue-and-play command.
			if (clipListLibPanel.selectedClipList != null) {
				// Send the selected clipList to the card.
				card.commandCueplay(0, clipListLibPanel.selectedClipList.getUID());
			}
		}
	};

	/** Cue action */
	public Action cueClipAction = new AbstractAction("Cue", ImageManager.cueSmall) {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(final ActionEvent evt) {
			// Same guard as cue and play, but it sends the card's cue-and-wait command so the list
			// is cued without starting.
			if (clipListLibPanel.selectedClipList != null) {
				// Send the selected clipList to the card.
				card.commandCueAndWait(0, clipListLibPanel.selectedClipList.getUID());
			}
		}
	};
	    
}
