/*
 * Builds the playback screen: a horizontal split pane whose left side shows the current clip list
 * name, a thumbnail with loop counts, the next clip list, a status line, a position slider and
 * transport buttons, and whose right side holds a ClipListLibPanel with Cue and Cue & Play
 * buttons. It listens to the DataManager for load events and to the card for playback errors,
 * status codes and extended status objects. Extended status updates flow into
 * setCurrPlaybackStatus, which compares each update with the previous one to decide which labels,
 * thumbnail, slider and loop text to redraw. Those updates are dropped until an "AllDataLoaded"
 * event arrives with true, and the current status is then fetched once from the card.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.JThumbPanel;
import com.briberia.apps.hmp.MyBasicSliderUI;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.DensiteManager;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.PlaybackStatus;
import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

public class PlaybackPanel extends JXPanel implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(PlaybackPanel.class);

	public ClipListLibPanel clipListLibPanel; // right

	private JXPanel playbackView = null; // left
	private JXPanel playbackCtrl = null;
	private JThumbPanel thumb;
	private Clip selectedClip = null; // the current clip to play / clip from
										// selected CLP
	private JLabel currTime = new JLabel();
	private JLabel currClipListNameLabel = new JLabel();
	private JLabel nextNameLabel = new JLabel("", SwingConstants.RIGHT);
	private JXPanel nextName = new JXPanel();
	private JXPanel currName = new JXPanel();
	private JXPanel statusPanel = new JXPanel();
	private JLabel statusText = new JLabel("");

	/**
	 * Written from the DataManager listener and read by setCurrPlaybackStatus, which returns early
	 * while it is false.
	 */
	private volatile boolean isAllDataLoaded = false;
	/**
	 * The last status applied; each new status is compared against it to detect changes, and it is
	 * null until the first status after loading.
	 */
	private PlaybackStatus currentPlaybackStatus = null;
	private JSlider slider = null;
	private JButton playBtn;
	private JButton pauseBtn;
	private JButton stopBtn;
	/**
	 * The slider maximum the current model was built with; -1 means no model has been built yet,
	 * so the first refresh always builds one.
	 */
	private int oldSlidermax = -1;

	private final Card card;
	private final HMPUtility hmp;
	private DataManager dataMgr;

	private PropertyChangeListener dataPcl;
	private PropertyChangeListener densitePcl;

	/**
	 * Sends a cue for the clip list selected in the library panel, and does nothing when none is
	 * selected.
	 */
	public Action cueClipAction = new AbstractAction("Cue", ImageManager.cueSmall) {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent evt) {
			if (clipListLibPanel.selectedClipList != null) {
				card.commandCue(0, clipListLibPanel.selectedClipList.getUID());
			}
		}
	};
	private Action cueplayClipAction = new AbstractAction("Cue & Play", ImageManager.cueSmall) {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent evt) {
			if (clipListLibPanel.selectedClipList != null) {
				card.commandCueplay(0, clipListLibPanel.selectedClipList.getUID());
			}
		}
	};

	public PlaybackPanel(HMPUtility hmp) {
		this.hmp = hmp;
		dataMgr = DataManager.getInstance();
		card = dataMgr.getCard();

		// Data PCL
		dataPcl = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent pce) {

				String propName = pce.getPropertyName();
				// Clip-list loading alone triggers no UI work here.
				if ("CliplistsLoaded".equals(propName)) { //$NON-NLS-1$
					// nothing to do
				} else if ("VideoEssencesLoaded".equals(propName)) { //$NON-NLS-1$
					// Calls the library panel's selection handler with a null event once video
					// essences are loaded.
					clipListLibPanel.valueChanged(null);
				} else if ("AllDataLoaded".equals(propName)) { //$NON-NLS-1$
					// Unboxing assumes the new value is a non-null Boolean.
					isAllDataLoaded = ((Boolean) pce.getNewValue()).booleanValue();
					if (isAllDataLoaded) {
						// Status events that arrived before loading finished were dropped, so the
						// current status is pulled from the card directly.
						setCurrPlaybackStatus(card.getPlaybackStatusExtended());
					}
				}

			}
		};

		// Densite PCL
		densitePcl = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent pce) {
				String propertyName = pce.getPropertyName();
				if ("playbackError".equals(propertyName)) { //$NON-NLS-1$
					int playbackError = ((Integer) pce.getNewValue()).intValue();
					log.info("PLAYBACK_MODE message - playbackError: " + playbackError); //$NON-NLS-1$

					if (playbackError == 0) {
						setStatusText("Command Succeeded");
					} else {
						// A nonzero code is used directly as an index into
						// DensiteManager.PLAYBACK_ERROR, so it must lie within that array.
						setStatusText(DensiteManager.PLAYBACK_ERROR[playbackError]);
					}

				} else if ("playbackStatusExtended".equals(propertyName)) { //$NON-NLS-1$
					log.debug("densitePcl.propertyChange - playbackPositionStatus = " + pce.getNewValue()); //$NON-NLS-1$
					setCurrPlaybackStatus((PlaybackStatus) pce.getNewValue());

				} else if ("playbackStatus".equals(propertyName)) { //$NON-NLS-1$
					// Button states per code: 0 enables only refresh; 1 and 3 enable play and
					// stop; 2 enables play, stop and pause; negative codes disable play, stop and
					// pause.
					int newValue = ((Integer) pce.getNewValue()).intValue();

					// 0 = stopped
					if (newValue == 0) {
						hmp.refreshCompleteAction.setEnabled(true);
					} else {
						hmp.refreshCompleteAction.setEnabled(false);
					}

					// 2 = playing
					if (newValue == 2) {
						hmp.pauseAction.setEnabled(true);
					} else {
						hmp.pauseAction.setEnabled(false);
					}

					if (newValue > 0) {
						hmp.playAction.setEnabled(true);
						hmp.stopAction.setEnabled(true);
					} else {
						hmp.playAction.setEnabled(false);
						hmp.stopAction.setEnabled(false);
					}
				}
			}
		};

		dataMgr.addPropertyChangeListener(dataPcl);
		card.addPropertyChangeListener(densitePcl);

		clipListLibPanel = new ClipListLibPanel(hmp);

		setLayout(new BorderLayout());

		// Init playbackViewPanel
		playbackView = new JXPanel(new BorderLayout());
		currName = new JXPanel();
		currClipListNameLabel.setText(" ");
		currClipListNameLabel.setForeground(Color.white);
		currClipListNameLabel.setFont(new Font("Arial", Font.BOLD, 16));
		currName.add(currClipListNameLabel);
		currName.setBackground(Color.black);
		// add to playbackView
		playbackView.add(currName, BorderLayout.NORTH);

		JPanel totalView = new JXPanel();
		totalView.setOpaque(false);
		totalView.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		// Must run after playbackView exists, because setThumbnail validates it, and before thumb
		// is added below, because setThumbnail creates thumb.
		setThumbnail("images/nopreview.png");
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.ipadx = 10;
		totalView.add(thumb, gbc);

		nextName = new JXPanel();
		nextNameLabel.setText(" ");
		nextNameLabel.setForeground(Color.white);
		nextNameLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 16));
		nextNameLabel.setAlignmentX(1.0f);
		nextName.add(nextNameLabel);
		nextName.setBackground(Color.black);
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.ipadx = 10;
		totalView.add(nextName, gbc);

		statusPanel = new JXPanel();
		statusText.setText(" ");
		statusPanel.add(statusText);
		statusPanel.setOpaque(false);
		statusText.setForeground(Color.white);
		statusText.setFont(new Font("Arial", Font.BOLD, 12));
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.ipadx = 10;
		totalView.add(statusPanel, gbc);

		playbackView.setBackground(Color.black);
		playbackView.setOpaque(true);

		playbackView.add(totalView, BorderLayout.CENTER);
		playbackView.setMinimumSize(new Dimension(450, 410));

		// Init controller panel
		playbackCtrl = new JXPanel(new BorderLayout());
		playbackCtrl.setOpaque(true);
		playbackCtrl.setBackground(Color.black);

		// No clip is selected yet, so refreshSlider computes a maximum of 0 and the slider starts
		// hidden.
		JXPanel sliderPanel = this.initSlider();
		playbackCtrl.add(sliderPanel, BorderLayout.NORTH);

		JPanel controlPanel = new JXPanel();
		currTime = new JLabel("Current position (HH:MM:SS)");
		currTime.setFont(new Font("Arial", Font.PLAIN, 12));

		controlPanel.add(currTime);
		playBtn = new JButton(hmp.playAction);
		pauseBtn = new JButton(hmp.pauseAction);
		stopBtn = new JButton(hmp.stopAction);
		controlPanel.add(playBtn);
		controlPanel.add(pauseBtn);
		controlPanel.add(stopBtn);

		playbackCtrl.add(controlPanel, BorderLayout.CENTER);

		// Add the controller to playback panel
		playbackView.add(playbackCtrl, BorderLayout.SOUTH);

		JPanel clipListPanel = new JPanel();
		clipListPanel.setLayout(new BorderLayout());
		clipListPanel.add(clipListLibPanel, BorderLayout.CENTER);
		// Receives "refreshThumbnailDone" events so the thumbnail can be swapped when the selected
		// clip's image is regenerated.
		clipListLibPanel.addPropertyChangeListener(this);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(new JButton(cueClipAction));
		buttonPanel.add(new JButton(cueplayClipAction));
		clipListPanel.add(buttonPanel, BorderLayout.SOUTH);

		JSplitPane msp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, playbackView, clipListPanel);
		msp.setUI(new BasicSplitPaneUI() {
			@Override
			public BasicSplitPaneDivider createDefaultDivider() {
				return new PlaybackPanelClosure5x1(this);
			}
		});
		msp.setDividerSize(1);
		msp.setBorder(BorderFactory.createEmptyBorder());
		// A weight of 1.0 gives all extra width from resizing to the left playback view; the clip
		// list panel keeps its size.
		msp.setResizeWeight(1.0) ;
		
		add(msp, BorderLayout.CENTER);

		validate();
	}

	private JXPanel initSlider() {
		JXPanel sliderPanel = new JXPanel(new BorderLayout());
		// The panel is created just above and is always empty, so this removal finds nothing to
		// remove.
		if (null != slider) {
			sliderPanel.remove(slider);
		}
		slider = new JSlider();
		slider.setOpaque(true);
		sliderPanel.add(slider, BorderLayout.NORTH);
		slider.setValue(0);
		slider.setUI(new MyBasicSliderUI(slider));
		refreshSlider();
		sliderPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		return sliderPanel;
	}

	private void refreshSlider() {

		if (null != slider) {
			try {
				int max = 0;

				if (null != selectedClip) {
					// The overall duration is scaled by 100 to give the slider finer steps, e.g. a
					// duration of 90 gives a maximum of 9000.
					max = selectedClip.getOverallDuration() * 100;
				}

				if (0 == max) {
					slider.setVisible(false);
				} else {
					slider.setVisible(true);
				}

				MyBoundedRangeModel newModel = null;
				// Replaces the default JSlider model the first time, because the code below casts
				// the model to MyBoundedRangeModel.
				if (!(slider.getModel() instanceof MyBoundedRangeModel)) {
					newModel = new MyBoundedRangeModel(0, 0, max, 0, max);
					slider.setModel(newModel);
				}
				MyBoundedRangeModel model = (MyBoundedRangeModel) slider.getModel();

				// A new model is built only when the maximum changes; otherwise the existing model
				// and its state are reused.
				if (oldSlidermax != max) { // start is 0 always, max can change
					newModel = new MyBoundedRangeModel(0, 0, max, 0, max);
					oldSlidermax = max;
					model = newModel;
				}
				model.setDrawThumb(false); // = setting to non-selectable
				// must reset model to slider
				slider.setModel(model);

				// Ticks follow the maximum: 9000 gives major ticks every 900 and minor ticks every
				// 90, while a maximum of 0 gives spacing 0.
				int major = max / 10;
				int minor = major / 10;

				slider.setMinorTickSpacing(minor);
				slider.setMajorTickSpacing(major);
				slider.setPaintTicks(true);

				// Labels sit at 0, the midpoint and the end; the midpoint text uses half the
				// clip's total seconds, not half of max.
				Hashtable sliderLabels = new Hashtable();
				sliderLabels.put(new Integer(0), new JLabel("00:00:00.0"));
				if (null != selectedClip) {
					sliderLabels.put(new Integer(max / 2), new JLabel(
							Clip.getSecondsInString(new Double(
									selectedClip.getTotalDurationInSeconds() / 2.0))));
					sliderLabels.put(new Integer(max), new JLabel(
							Clip.getSecondsInString(new Double(
									selectedClip.getTotalDurationInSeconds()))));
				}

				slider.setLabelTable(sliderLabels);
				slider.setPaintLabels(true);
				slider.repaint();

			} catch (Exception e) {
				log.warn("caught an error in refreshSlider, nothing major :) " + e); //$NON-NLS-1$
			}
		}
	}

	public void setSliderPos(double framePos) {

		// Positions are scaled by 100 and truncated to match the slider's scale, e.g. 12.345
		// becomes 1234.
		int sliderPos = (int) (framePos * 100.0);

		if (slider.getModel() instanceof MyBoundedRangeModel) {
			MyBoundedRangeModel newModel = (MyBoundedRangeModel) slider.getModel();
			// The custom model keeps a second value besides the standard slider value, and both
			// are set to the same position.
			newModel.setInnerValue2(sliderPos);
		}
		slider.setValue(sliderPos);
	}

	// ---------------------------------------------------------------------------------------------------------
	private void setCurrPlaybackStatus(PlaybackStatus mci) {
		if (!isAllDataLoaded)
			return;

		// A null status is ignored and the previous status stays current.
		if (null != mci) {
			PlaybackStatus prevMci = currentPlaybackStatus;
			currentPlaybackStatus = mci;

			boolean isCurrClipListChanged = false;
			boolean isNextClipListChanged = false;
			boolean isCurrClipChanged = false;
			boolean isStatusChanged = false;
			boolean isThumbChanged = false;

			// On the first status after loading, every section except the thumbnail flag is
			// treated as changed so all labels are drawn.
			if (null == prevMci) { // was empty, now is set
				isCurrClipListChanged = true;
				isNextClipListChanged = true;
				isCurrClipChanged = true;
				isStatusChanged = true;
			} else {
				// check if something has changed...
				isCurrClipListChanged = (prevMci.getCurrClipListUid() != mci
						.getCurrClipListUid()) ? true : false;
				isNextClipListChanged = (prevMci.getNextClipListUid() != mci
						.getNextClipListUid()) ? true : false;
				isCurrClipChanged = (prevMci.getCurrClipUid() != mci.getCurrClipUid()) ? true
						: false;
				isStatusChanged = (prevMci.getPlaybackStatus() != mci
						.getPlaybackStatus()) ? true : false;
			}
			// is clip list changed? update
			ClipList currClipList = null;

			// The next-up label changes only when the next clip list differs; if that list cannot
			// be found, the label is cleared and faded out.
			if (isNextClipListChanged) {
				ClipList nextClipList = dataMgr.getClipList(mci.getNextClipListUid());
				if (null == nextClipList) {
					nextNameLabel.setText(""); //$NON-NLS-1$
					nextName.disolveOut();
				} else {
					nextNameLabel.setText("Up Next: " + nextClipList.toLongString()); //$NON-NLS-1$
					nextName.disolveIn();
				}
			}
			// Display current clip position in absolute clock time
			currTime.setText("Current position (" + mci.toString() + ")"); //$NON-NLS-1$
			// draw text for playback mode
			currClipList = dataMgr.getClipList(mci.getCurrClipListUid());

			// update UI if something changed
			if (isStatusChanged || isCurrClipListChanged) {
				// The name label and stopped view are updated only when the status code or the
				// current clip list changes, so repeated position updates skip this switch.
				switch (mci.getPlaybackStatus()) {
				case 2: // playing
					handlePlaying(currClipList);
					break;
				case 1: // paused
					handlePaused(currClipList);
					break;
				case 3: // cued
					handleCued(currClipList);
					break;
				default: // stop
					handleStopped();
					break;
				}
			}

			// set current clip to play
			if (mci.getPlaybackStatus() != 0) {
				if (isCurrClipChanged) {
					selectedClip = dataMgr.getClip(mci.getCurrClipUid());
					if (null != selectedClip) {
						this.refreshSlider();
						// This position is overwritten at the end of this method by the live frame
						// position.
						this.setSliderPos(selectedClip.getTotalDurationInFrames());
					}
				}
			}

			// check if clip has changed (loop/clip), change thumb automatically
			if (isStatusChanged || isCurrClipChanged) {
				// The result tells the loop-text check below whether a new image was set, so the
				// counts are redrawn on top of it.
				isThumbChanged = handleChangeThumbnail(selectedClip);
			}

			// set looping text for clips
			if (null != selectedClip) {
				// Restores a slider hidden by a stop once a clip with a nonzero maximum is
				// selected again.
				if (0 != slider.getMaximum())
					slider.setVisible(true);

				// Loop counters from the status are zero-based and shown one-based, e.g. clip list
				// loop 0 is displayed as 1.
				int plc /* currLoop */= mci.getClipListLoop() + 1;
				int ptlc /* totLoop */= selectedClip.clipListOwner.getLoopCount();
				int pcl /* bodyLoop */= mci.getClipLoop() + 1;
				int ptcl /* clipLoops */= selectedClip.getBodyLoop();

				// The prevMci null test comes before the comparisons that dereference prevMci, so
				// it must stay in this position.
				if (isThumbChanged // force redraw numbers on thumb
						|| isCurrClipChanged // draw numbers on new position
						|| (null == prevMci) // avoid NPE when we have the play
												// status at start up
						|| (plc != prevMci.getClipListLoop() + 1)// new clip list
																	// loop
																	// coming
						|| (pcl != prevMci.getClipLoop() + 1)) { // new clip
																	// loop
																	// coming
					// draw loop status over thumb
					drawLoopsCounts(selectedClip.getName(), pcl, ptcl, plc, ptlc);
				}

			}
			double pframeNow = mci.getTotalInFrames();
			if ((null != selectedClip) && (null != selectedClip.getVideoBody())) {
				// Interlaced video halves the frame count before scaling, e.g. 500 frames become
				// 250, which setSliderPos turns into slider position 25000.
				pframeNow /= (selectedClip.getVideoBody().isInterlaced() ? 2 : 1);
			}
			this.setSliderPos(pframeNow);
		}
	}

	/**
	 * Each state handler leaves the name label unchanged when the clip list is not found.
	 */
	private void handleCued(ClipList clipList) {
		if (null == clipList)
			return;

		currClipListNameLabel.setText("Cued ClipList: " + clipList.toLongString()); //$NON-NLS-1$
		this.currName.disolveIn();

	}

	/**
	 * Replaces the thumbnail with a blank transparent 250x140 image, clears the loop-text styling
	 * and hides the slider. Clearing selectedClip stops later updates from drawing loop counts for
	 * a clip that is no longer playing.
	 */
	private void handleStopped() {
		currName.disolveOut();
		nextName.disolveOut();
		setThumbnail(new BufferedImage(250, 140, BufferedImage.TYPE_INT_ARGB));
		this.setTextBackground(null);
		this.setTextBackgroundBorder(null);
		setThumbnailText("Playback Stopped", SwingConstants.CENTER);
		setThumbnailText2(null, SwingConstants.CENTER);
		this.slider.setVisible(false);
		this.selectedClip = null;
	}

	private void handlePaused(ClipList clipList) {
		if (null == clipList)
			return;

		currClipListNameLabel.setText("Pausing ClipList: " + clipList.toLongString()); //$NON-NLS-1$
		this.currName.disolveIn();
	}

	private void handlePlaying(ClipList clipList) {
		if (null == clipList)
			return;

		currClipListNameLabel.setText("Playing ClipList: " + clipList.toLongString()); //$NON-NLS-1$
		this.currName.disolveIn();
	}

	// change thumbnail when clip has changed
	private boolean handleChangeThumbnail(Clip clip) {

		if (clip != null && clip.getThumbnail() != null) {
			setThumbnail(clip.getThumbnail());
			return true;
		}
		return false;
	}

	/**
	 * Builds the two overlay lines, e.g. " Clip list:2/inf" when the total loop count is 0, and "
	 * MyClip:1/3" for the clip. Names of 20 or more characters are cut to 20 followed by "...".
	 * The clip's own total loop count is shown as given, with no special case for 0.
	 */
	private void drawLoopsCounts(String clipName, int pcl, int ptcl, int plc, int ptlc) {

		StringBuffer clcl = new StringBuffer();
		clcl.append(" Clip list:"); //$NON-NLS-1$
		clcl.append(plc);
		clcl.append('/');
		clcl.append((ptlc == 0) ? "inf" : ptlc); //$NON-NLS-1$

		StringBuffer clloops = new StringBuffer();
		clloops.append(' ');

		if (clipName.length() < 20) {
			clloops.append(clipName);
		} else {
			clloops.append(clipName.substring(0, 20));
			clloops.append("..."); //$NON-NLS-1$
		}
		clloops.append(':');
		clloops.append(pcl);
		clloops.append('/');
		clloops.append(ptcl);

		setTextBackground(new Color(50, 50, 50, 200));
		setTextBackgroundBorder(new Color(153, 153, 153, 200));
		setThumbnailText(clcl.toString());
		setThumbnailText2(clloops.toString());

	}

	/**
	 * Acts only when the event source is the currently selected clip object. After the new image
	 * is set, the texts already held by the thumbnail are set again.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// capture here events from the panel ClipListLibPanel
		// set thumbnail if changed

		if (evt.getSource() == selectedClip
				&& "refreshThumbnailDone".equals(evt .getPropertyName())) {

			this.setThumbnail(selectedClip.getThumbnail());
			this.setThumbnailText(thumb.getText());
			this.setThumbnailText2(thumb.getText2());
		}
	}

	// ---------------------------------------------------------------------------------------------------------
	public void setThumbnail(String uri) {
		// The path is resolved as a class-path resource relative to HMPUtility.
		URL url = HMPUtility.class.getResource(uri);
		ImageCache.SmartImage smImage = ImageCache.getImage(url);
		setThumbnail(smImage.getImage());
	}

	public void setThumbnail(ImageCache.SmartImage smImage) {
		setThumbnail(smImage.getImage());
	}

	// center the image
	public void setThumbnail(BufferedImage image) {
		// The thumbnail component is created on first use; every later call reuses it and only
		// swaps the image.
		if (null == thumb) {
			thumb = new JThumbPanel(400, 300, true);
		}
		thumb.setAlignmentX(0.5f);
		thumb.setAlignmentY(.5f);
		thumb.setThumb(image);
		thumb.validate();
		playbackView.validate();
	}

	/**
	 * Passing null, as handleStopped does, is used to clear the text background.
	 */
	public void setTextBackground(Color color) {
		thumb.setTextBackground(color);
	}

	public void setTextBackgroundBorder(Color color) {
		thumb.setTextBackgroundBorder(color);
	}

	/**
	 * Single-argument text setters use left alignment for the first line and right alignment for
	 * the second.
	 */
	public void setThumbnailText(String txt) {
		setThumbnailText(txt, SwingConstants.LEFT);
	}

	public void setThumbnailText2(String txt) {
		setThumbnailText2(txt, SwingConstants.RIGHT);
	}

	/**
	 * 
	 * @param txt
	 * @param position
	 *            text alignment, a SwingConstants value
	 */
	public void setThumbnailText(String txt, int position) {
		// Every text update also resets the thumbnail font to 24-point bold Arial.
		thumb.setFont(new Font("Arial", Font.BOLD, 24));
		thumb.setText(txt, position);
		thumb.validate();
	}

	public void setThumbnailText2(String txt, int position) {
		thumb.setFont(new Font("Arial", Font.BOLD, 24));
		thumb.setText2(txt, position);
		thumb.validate();
	}

	public void setStatusText(String newText) {
		statusText.setText(newText);
	}
}
