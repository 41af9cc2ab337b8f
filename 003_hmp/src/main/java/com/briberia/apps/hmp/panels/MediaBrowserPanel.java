/*
 * Builds a three-tab Swing browser for video essences, audio essences and clip lists, each tab
 * showing a table backed by a model from the DataManager singleton. Each tab pairs its table with
 * a detail side panel listing the clip lists that use the selected item, a row of edit, delete,
 * import and export buttons, and two popup buttons that pick a sort key and direction. The chosen
 * key and direction are kept in fields and applied by sorting the model's rows in place with an
 * HMPObjectSorter. Edits open modal property dialogs; deletes run on a ThreadPool thread, confirm
 * with a message built from the referenced-clip and linked-essence counts, call DataManager, and
 * then ask the card for fresh disk usage. updateLibraryButtons ties the enabled state of every
 * action to the playback status, the table selections and the card's audio option.
 */
package com.briberia.apps.hmp.panels;

import com.enterprisedt.net.ftp.FTPException;
import com.briberia.apps.hmp.AudioEssenceHelper;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.JThumbPanel;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.VideoEssenceHelper;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.HMPObjectInterface;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.tools.ErrorDialog;
import com.briberia.apps.hmp.tools.HMPObjectSorter;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.tools.ThreadPool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Lays out a single JTabbedPane top to bottom. Tab indexes 0, 1 and 2 are video, audio and clip
 * lists, and updateLibraryButtons and selectClipListFromLib address the tabs by those fixed
 * indexes.
 */
public class MediaBrowserPanel extends JXPanel {

	private static final long serialVersionUID = 320L;
	private static Logger log = Logger.getLogger(MediaBrowserPanel.class);

	/**
	 * Each tab panel uses a BorderLayout: the table's scroll pane sits in the centre, the sort
	 * buttons in the north, the action buttons in the south, and the detail scroll pane in the
	 * east once an update*DetailPan method adds it.
	 */
	public JXPanel tabVideoPan;
	public JXPanel tabAudioPan;
	public JXPanel tabClipListPan;

	public JXTable tableVideo;
	public JXTable tableAudio;
	public JXTable tableClipList;

	public JList videoUsedInList;
	public JList audioUsedInList;

	public JPanel clipusedinlistPan;
	public JScrollPane clipusedinlistPanJs;
	public Vector<ClipList> clipusedinlistVector = new Vector<ClipList>();

	public JPanel audiousedinlistPan;
	public JScrollPane audiousedinlistPanJs;
	/**
	 * Rebuilt from scratch on every updateAudioDetailPan call with the owning clip list of each
	 * clip of the shown essence; null owners may be stored and are skipped when labels are drawn.
	 */
	public Vector<ClipList> audiousedinlistVector = new Vector<ClipList>();

	public JPanel videousedinlistPan;
	public JScrollPane videousedinlistPanJs;
	/**
	 * Rebuilt on every updateVideoDetailPan call, with each owning clip list stored once even when
	 * several of its clips use the essence.
	 */
	public Vector<ClipList> videousedinlistVector = new Vector<ClipList>();
	
	/**
	 * Placed in the south button rows of the three tabs and repainted by
	 * smallThrobberImageListener whenever the small throbber image changes.
	 */
	public JLabel videoListCnt = new JLabel();
	public JLabel clipListCnt = new JLabel();
	public JLabel audioListCnt = new JLabel();

	/**
	 * Used only by the delete methods, to count the clips that reference an essence and to find
	 * the essence of the other kind linked to it.
	 */
	private VideoEssenceHelper videoEssenceHelper;
	private AudioEssenceHelper audioEssenceHelper;
	
	/**
	 * Sort keys handed to HMPObjectSorter: 0 is set by "By UID", 1 by "By Name" and 3 by "By SDI
	 * Output Format". The audio menu offers only 0 and 1.
	 */
	private int selectedVideoSort = 0;
	private int selectedAudioSort = 0;
	private int selectedClipListSort = 0;
	
	/**
	 * Direction flags paired with the keys above; true means ascending, which is also the default
	 * shown on the order buttons.
	 */
	private boolean selectedVideoSortOrderAscending = true;
	private boolean selectedAudioSortOrderAscending = true;
	private boolean selectedClipListSortOrderAscending = true;

	/**
	 * pclVideo and pclAudio are assigned in the constructor. pclClipList attaches itself to each
	 * clip it receives through a "ClipAdded" event, and pclData is registered with DataManager in
	 * the constructor.
	 */
	PropertyChangeListener pclClipList;
	PropertyChangeListener pclAudio;
	PropertyChangeListener pclVideo;
	private PropertyChangeListener pclData;

	/**
	 * A value of -1 means nothing is selected. pclClipList reads currentSelectedClipListUid to
	 * decide which clip list to redraw in the detail panel.
	 */
	int currentSelectedClipListUid = -1;
	int currentSelectedAudioUid = -1;
	int currentSelectedVideoUid = -1;

	private JTabbedPane mediaBrowserTabs;

	/**
	 * Main application object. It supplies the bold font, the shared import and export actions,
	 * the playback and record button toggles, the playback status and the card summary panel.
	 */
	private final HMPUtility hmp;
	private final Card card;

	DataManager dataMgr;

    /**
     * The popup is rebuilt on every click, so each menu item's check mark reflects the flag's
     * current value and no ButtonGroup is needed to keep the two items exclusive.
     */
    Action sortVideoOrderAction = new AbstractAction("Order: Ascending") {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent e) {
            JPopupMenu popupMenuVideoOrder = new JPopupMenu();

            JCheckBoxMenuItem chechBoxMenuItemAscending = null;
            JCheckBoxMenuItem chechBoxMenuItemDescending = null;

			chechBoxMenuItemAscending = new JCheckBoxMenuItem(new AbstractAction("Ascending") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
	            	selectedVideoSortOrderAscending = true;
					// Inside the anonymous item action, this refers to the item's own action, so
					// getValue returns "Ascending". putValue on the outer action fires a property
					// change that updates the bound JButton's text to "Order: Ascending".
					sortVideoOrderAction.putValue(Action.NAME, "Order: " + this.getValue(Action.NAME));
	                callSortVideoFunction();
	            }
			});
			
			if(selectedVideoSortOrderAscending)
				chechBoxMenuItemAscending.setSelected(true);
			popupMenuVideoOrder.add(chechBoxMenuItemAscending);
			
			chechBoxMenuItemDescending = new JCheckBoxMenuItem(new AbstractAction("Descending") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
	            	selectedVideoSortOrderAscending = false;
					sortVideoOrderAction.putValue(Action.NAME, "Order: " + this.getValue(Action.NAME));
	                callSortVideoFunction();
	            }
			});
			
			if(! selectedVideoSortOrderAscending)
				chechBoxMenuItemDescending.setSelected(true);
			popupMenuVideoOrder.add(chechBoxMenuItemDescending);

			// The event source must be a JButton, or the cast throws; the popup opens flush under
			// the button's lower edge, at y equal to the button height.
			JButton b = (JButton) e.getSource();
			popupMenuVideoOrder.show(b, 0, b.getHeight());
        }
    };

	/**
	 * Follows the same rebuild-on-click pattern for the sort key. Choosing "By Name", for example,
	 * sets selectedVideoSort to 1, renames the button to "Sort: By Name" and re-sorts the video
	 * table.
	 */
	Action sortVideoAction = new AbstractAction("Sort: By UID") {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent e) {
            JPopupMenu popupMenuVideo = new JPopupMenu();
            JCheckBoxMenuItem chechBoxMenuItemVideoSortByUID = null;
            JCheckBoxMenuItem chechBoxMenuItemVideoSortByName = null;
            JCheckBoxMenuItem chechBoxMenuItemVideoSortByOutputFormat = null;

			chechBoxMenuItemVideoSortByUID = new JCheckBoxMenuItem(new AbstractAction("By UID") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
	            	selectedVideoSort = 0;
					sortVideoAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
	                callSortVideoFunction();
	            }
			});
			
			if(selectedVideoSort == 0)
				chechBoxMenuItemVideoSortByUID.setSelected(true);
			popupMenuVideo.add(chechBoxMenuItemVideoSortByUID);
			
			chechBoxMenuItemVideoSortByName = new JCheckBoxMenuItem(new AbstractAction("By Name") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
	            	selectedVideoSort = 1;
					sortVideoAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
	                callSortVideoFunction();
	            }
			});
			
			if(selectedVideoSort == 1)
				chechBoxMenuItemVideoSortByName.setSelected(true);
			popupMenuVideo.add(chechBoxMenuItemVideoSortByName);
			

			chechBoxMenuItemVideoSortByOutputFormat = new JCheckBoxMenuItem(new AbstractAction("By SDI Output Format") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
	            	// Code 3, not 2, is what this label stores; the value goes to HMPObjectSorter
	            	// unchanged, and the check at the next test compares against the same 3.
	            	selectedVideoSort = 3;
					sortVideoAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
	                callSortVideoFunction();
	            }
			});
			
			if(selectedVideoSort == 3)
				chechBoxMenuItemVideoSortByOutputFormat.setSelected(true);
			popupMenuVideo.add(chechBoxMenuItemVideoSortByOutputFormat);

			JButton b = (JButton) e.getSource();
			popupMenuVideo.show(b, 0, b.getHeight());
        }
    };
	
    /**
     * Mirrors the video order popup, but it drives selectedAudioSortOrderAscending and re-sorts
     * the audio table.
     */
    Action sortAudioOrderAction = new AbstractAction("Order: Ascending") {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent e) {
            JPopupMenu popupMenuAudioOrder = new JPopupMenu();

            JCheckBoxMenuItem chechBoxMenuItemAscending = null;
            JCheckBoxMenuItem chechBoxMenuItemDescending = null;

			chechBoxMenuItemAscending = new JCheckBoxMenuItem(new AbstractAction("Ascending") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
	            	selectedAudioSortOrderAscending = true;
					sortAudioOrderAction.putValue(Action.NAME, "Order: " + this.getValue(Action.NAME));
	                callSortAudioFunction();
	            }
			});
			
			if(selectedAudioSortOrderAscending)
				chechBoxMenuItemAscending.setSelected(true);
			popupMenuAudioOrder.add(chechBoxMenuItemAscending);
			
			chechBoxMenuItemDescending = new JCheckBoxMenuItem(new AbstractAction("Descending") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
	            	selectedAudioSortOrderAscending = false;
					sortAudioOrderAction.putValue(Action.NAME, "Order: " + this.getValue(Action.NAME));
	                callSortAudioFunction();
	            }
			});
			
			if(! selectedAudioSortOrderAscending)
				chechBoxMenuItemDescending.setSelected(true);
			popupMenuAudioOrder.add(chechBoxMenuItemDescending);

			JButton b = (JButton) e.getSource();
			popupMenuAudioOrder.show(b, 0, b.getHeight());
        }
    };

	/**
	 * The audio sort popup offers only the UID (0) and name (1) keys, so selectedAudioSort never
	 * takes the value 3.
	 */
	Action sortAudioAction = new AbstractAction("Sort: By UID") {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent e) {
            JPopupMenu popupMenuAudio = new JPopupMenu();
            JCheckBoxMenuItem chechBoxMenuItemAudioSortByUID = null;
            JCheckBoxMenuItem chechBoxMenuItemAudioSortByName = null;

			chechBoxMenuItemAudioSortByUID = new JCheckBoxMenuItem(new AbstractAction("By UID") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
	            	selectedAudioSort = 0;
					sortAudioAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
	                callSortAudioFunction();
	            }
			});
			
			if(selectedAudioSort == 0)
				chechBoxMenuItemAudioSortByUID.setSelected(true);
			popupMenuAudio.add(chechBoxMenuItemAudioSortByUID);
			
			chechBoxMenuItemAudioSortByName = new JCheckBoxMenuItem(new AbstractAction("By Name") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
	            	selectedAudioSort = 1;
					sortAudioAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
	                callSortAudioFunction();
	            }
			});
			
			if(selectedAudioSort == 1)
				chechBoxMenuItemAudioSortByName.setSelected(true);
			popupMenuAudio.add(chechBoxMenuItemAudioSortByName);
			
			JButton b = (JButton) e.getSource();
			popupMenuAudio.show(b, 0, b.getHeight());
        }
    };
    
    /**
     * Mirrors the video order popup for the clip list table, renaming sortClipListOrderAction and
     * calling callSortClipListFunction.
     */
    Action sortClipListOrderAction = new AbstractAction("Order: Ascending") {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent e) {
            JPopupMenu popupMenuAudioOrder = new JPopupMenu();

            JCheckBoxMenuItem chechBoxMenuItemAscending = null;
            JCheckBoxMenuItem chechBoxMenuItemDescending = null;

			chechBoxMenuItemAscending = new JCheckBoxMenuItem(new AbstractAction("Ascending") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
	            	selectedClipListSortOrderAscending = true;
					sortClipListOrderAction.putValue(Action.NAME, "Order: " + this.getValue(Action.NAME));
	                callSortClipListFunction();
	            }
			});
			
			if(selectedClipListSortOrderAscending)
				chechBoxMenuItemAscending.setSelected(true);
			popupMenuAudioOrder.add(chechBoxMenuItemAscending);
			
			chechBoxMenuItemDescending = new JCheckBoxMenuItem(new AbstractAction("Descending") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
	            	selectedClipListSortOrderAscending = false;
					sortClipListOrderAction.putValue(Action.NAME, "Order: " + this.getValue(Action.NAME));
	                callSortClipListFunction();
	            }
			});
			
			if(! selectedClipListSortOrderAscending)
				chechBoxMenuItemDescending.setSelected(true);
			popupMenuAudioOrder.add(chechBoxMenuItemDescending);

			JButton b = (JButton) e.getSource();
			popupMenuAudioOrder.show(b, 0, b.getHeight());
        }
    };

	/**
	 * Offers the same three keys as the video popup (0, 1 and 3) and stores the choice in
	 * selectedClipListSort.
	 */
	Action sortClipListAction = new AbstractAction("Sort: By UID") {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent e) {
            JPopupMenu popupMenuSlot = new JPopupMenu();
            JCheckBoxMenuItem chechBoxMenuItemSlotSortByUID = null;
            JCheckBoxMenuItem chechBoxMenuItemSlotSortByName = null;
            JCheckBoxMenuItem chechBoxMenuItemSlotSortByOutputFormat = null;

			chechBoxMenuItemSlotSortByUID = new JCheckBoxMenuItem(new AbstractAction("By UID") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
	            	selectedClipListSort = 0;
					sortClipListAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
	                callSortClipListFunction();
	            }
			});
			
			if(selectedClipListSort == 0)
				chechBoxMenuItemSlotSortByUID.setSelected(true);
			popupMenuSlot.add(chechBoxMenuItemSlotSortByUID);
			
			chechBoxMenuItemSlotSortByName = new JCheckBoxMenuItem(new AbstractAction("By Name") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
	            	selectedClipListSort = 1;
					sortClipListAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
	                callSortClipListFunction();
	            }
			});
			
			if(selectedClipListSort == 1)
				chechBoxMenuItemSlotSortByName.setSelected(true);
			popupMenuSlot.add(chechBoxMenuItemSlotSortByName);


			chechBoxMenuItemSlotSortByOutputFormat = new JCheckBoxMenuItem(new AbstractAction("By SDI Output Format") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
	            	selectedClipListSort = 3;
					sortClipListAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
	                callSortClipListFunction();
	            }
			});
			
			if(selectedClipListSort == 3)
				chechBoxMenuItemSlotSortByOutputFormat.setSelected(true);
			popupMenuSlot.add(chechBoxMenuItemSlotSortByOutputFormat);
			
			JButton b = (JButton) e.getSource();
			popupMenuSlot.show(b, 0, b.getHeight());
        }
    };
    
    /**
     * Shows one menu item per video format. Picking an enabled item creates a new clip list that
     * holds a single empty clip, stores and commits both, and then opens the clip list editor for
     * that format.
     */
    private Action newClipListAction = new AbstractAction("New") {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(final ActionEvent e) {
			JButton theSource = (JButton) e.getSource();
			JPopupMenu popupMenuSlot = new JPopupMenu();
			// Each code equals its index, so formats_available[n] and
			// FORMAT_STRINGS[formatCodes[n]] always address the same format.
			int[] formatCodes = {0, 1, 2, 3, 4, 5};
			JMenuItem chechBoxMenuItemSlotSortByName = null;
			for (int n = 0; n < formatCodes.length; n++) {
				chechBoxMenuItemSlotSortByName = new JCheckBoxMenuItem(
						new AbstractAction(
								VideoFormat.FORMAT_STRINGS[formatCodes[n]]) {
							private static final long serialVersionUID = 1L;

							public void actionPerformed(ActionEvent e) {
								JMenuItem clickedItem = ((JMenuItem) e
										.getSource());
								try {
									// The format comes back from the action command set below the
									// item; the third item, for example, carries "2" and yields 2.
									int formatCode = Integer.valueOf(clickedItem.getActionCommand());

									log.info("New ClipList format: "+formatCode);
									ClipList list;
									list = new ClipList();
									// New UIDs are requested under the keys "clist" and "CLIP";
									// the clip is attached to the list before either one is handed
									// to DataManager.
									list.setUID(dataMgr.getAvailableUID("clist"));

									Clip clip = new Clip(dataMgr.getAvailableUID("CLIP"));
									list.addClip(clip);

									dataMgr.add(list);
									dataMgr.add(clip);

									// The clip is committed before the list that contains it.
									clip.commit();
									list.commit();
									
									// The editor opens only after both objects are stored and
									// committed, and the disk-usage request is sent once the modal
									// dialog has closed.
									editClipList(list, formatCode);
									card.commandGetDiskUsage();
								} catch (Exception e1) {
									// Any exception raised while creating, committing or editing
									// ends up here. Objects already added to DataManager before
									// the failure are not removed by this handler.
									ErrorDialog.showErrorDialog(hmp, "I/O error", "An error has occured while editing ClipList.", e1);
								}

							}
						});
				chechBoxMenuItemSlotSortByName
						.setActionCommand(String.valueOf(formatCodes[n]));
				// An item whose format has no essences stays in the menu disabled, with " (No
				// Essences available)" appended to its label.
				if (!dataMgr.formats_available[n]) {
					chechBoxMenuItemSlotSortByName.setEnabled(false);
					chechBoxMenuItemSlotSortByName.setText(chechBoxMenuItemSlotSortByName.getText()+" (No Essences available)");
				}
				popupMenuSlot.add(chechBoxMenuItemSlotSortByName);
			}
			popupMenuSlot.show(theSource, 0, theSource.getHeight());
		}
	};

	/**
	 * Checks isEnabled itself because actionPerformed can be called directly, bypassing the
	 * button's enabled state. Only the first selected row is edited.
	 */
	Action editVideoEssenceAction = new AbstractAction("Edit") {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent e) {
			if (!editVideoEssenceAction.isEnabled())
				return;
			try {
				int[] selectedRows = tableVideo.getSelectedRows();
				if (selectedRows.length <= 0)
					return;
				// The code treats the value at column -1 as the row's UID, here and in every other
				// getValueAt(..., -1) call in this panel.
				Integer uid = (Integer) tableVideo.getValueAt(selectedRows[0], -1);
				// UIDs 0 and 1 are refused for editing and produce an error message instead of the
				// dialog.
				if (uid.intValue() != 0 && uid.intValue() != 1) {
					editVideoEssence(tableVideo);
					return;
				}
				U.errmsg(MediaBrowserPanel.this, "Video Essence with UID " + uid + " is a default Essence and cannot be edited.");
			} catch (Exception e1) {
				ErrorDialog.showErrorDialog(hmp, "I/O error", "An error has occured while editing VideoEssence.", e1);
			}
		}
	};

	/**
	 * The clip list table's double-click handler calls this with a null event, which works because
	 * the event is never read.
	 */
	private Action editClipListAction = new AbstractAction("Edit") {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent e) {
			if (!editClipListAction.isEnabled())
				return;
			try {
				int[] selectedRows = tableClipList.getSelectedRows();
				if (selectedRows.length <= 0)
					return;
				Integer uid = (Integer) tableClipList.getValueAt(selectedRows[0], -1);
				if (uid.intValue() != 0 && uid.intValue() != 1) {
					ClipList clipList = dataMgr.getClipList(uid);
					// An existing list is reopened with its own stored format number, whereas a
					// new list takes the format chosen in the New popup.
					editClipList(clipList, clipList.getFormatNumber());
					return;
				}
				U.errmsg(MediaBrowserPanel.this, "ClipList with UID " + uid + " is a default clip and cannot be edited.");
			} catch (Exception e1) {
				ErrorDialog.showErrorDialog(hmp, "I/O error", "An error has occured while editing ClipList.", e1);
			}
		}
	};

	private Action refreshClipListAction = new AbstractAction("Refresh") {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent e) {
		}
	};

	/**
	 * Runs deleteClipLists on a ThreadPool thread; that method restores the cursor and re-enables
	 * the buttons in its own finally block.
	 */
	private Action deleteClipListAction = new AbstractAction("Delete") {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent e) {
			ThreadPool.start(new Runnable() {
				public void run() {
					deleteClipLists();
				}
			}, "Delete clip list action");
		}
	};

	/**
	 * The deletion runs on a ThreadPool thread. The finally block restores the cursor and
	 * re-enables playback and record on every path, including an abort or a declined confirmation.
	 */
	public Action deleteVideoEssenceAction = new AbstractAction("Delete") {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent e) {
			ThreadPool.start(new Runnable() {
				public void run() {
					try {
						deleteVideoEssences(tableVideo);
						// The old and new values differ, so PropertyChangeSupport delivers the
						// event. It is sent whenever deleteVideoEssences returns normally, even if
						// the user answered No.
						card.pcs.firePropertyChange("loadVideoEssences", "false", "true");
					} catch (Exception e1) {
						ErrorDialog.showErrorDialog(hmp, "I/O error", "An error has occured while deleting.", e1);
					} finally {
						MediaBrowserPanel.this.setCursor(Cursor.getDefaultCursor());
						hmp.enablePlaybackButton(true);
						hmp.enableRecordButton(true);
					}
				}
			}, "Delete Video Essence Action");
		}
	};

	/**
	 * Same flow as the video delete action, but it reloads through the "loadAudioEssences"
	 * property.
	 */
	public Action deleteAudioEssenceAction = new AbstractAction("Delete") {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent e) {
			ThreadPool.start(new Runnable() {
				public void run() {
					try {
						deleteAudioEssences(tableAudio);
						card.pcs.firePropertyChange("loadAudioEssences", "false", "true");
					} catch (Exception e1) {
						ErrorDialog.showErrorDialog(hmp, "I/O error", "An error has occured while deleting.", e1);
					} finally {
						MediaBrowserPanel.this.setCursor(Cursor.getDefaultCursor());
						hmp.enablePlaybackButton(true);
						hmp.enableRecordButton(true);
					}
				}
			}, "Delete audio essence action");
		}
	};

	Action editAudioEssenceAction = new AbstractAction("Edit") {
		private static final long serialVersionUID = 320L;

		public void actionPerformed(ActionEvent e) {
			if (!editAudioEssenceAction.isEnabled())
				return;
			try {
				int[] selectedRows = tableAudio.getSelectedRows();
				if (selectedRows.length <= 0)
					return;
				Integer uid = (Integer) tableAudio.getValueAt(selectedRows[0], -1);
				// Only UID 0 is refused for audio, whereas video and clip list editing also refuse
				// UID 1.
				if (uid.intValue() != 0) {
					editAudioEssence(tableAudio);
					return;
				}
				U.errmsg(MediaBrowserPanel.this, "Audio Essence with UID " + uid + " is a default Essence and cannot be edited.");
			} catch (Exception e1) {
				ErrorDialog.showErrorDialog(hmp, "I/O error", "An error has occured while editing AudioEssence.", e1);
			}
		}
	};
    
    /**
     * Clears the clip list detail panel and refills it with the title, a summary label and one
     * thumbnail label per clip. The list must be non-null, since its clip vector is read first.
     */
    final void updateClipListDetailPan(ClipList list) {
    	Vector<Clip> clips = list.getClipsVector();
		clipusedinlistPan.removeAll();
		JLabel title = new JLabel("ClipList Details");
		title.setFont(hmp.defaultBoldFont);
		clipusedinlistPan.add(title);
		
		int num = clips.size();

		// The plural "s" is added only when num > 1, so 1 gives "1 clip" and 3 give "3 clips"; 0
		// gives "0 clip", followed by the empty-list label.
		JLabel numcliplistlbl = new JLabel("<html>"+ list.toLongString() + "<br>Contains " + num + " clip" + (num > 1 ? "s" : "") + ":");

		String clipsTxt = "";
		boolean autoplay = list.isAutoPlay();
		clipusedinlistPan.add(numcliplistlbl);
		if (num == 0) {
			clipusedinlistPan.add(new JLabel("Clip List is Empty"));
		}
		else
		{
			for (Clip clip: clips) {
				// Null entries in the clip vector are skipped without a label.
				if (clip == null) continue;
				Border border = BorderFactory.createEmptyBorder(2, 2, 2, 2);
				Image image0 = ImageManager.nopreviewThumb.getImage().getScaledInstance(96, 54,
						java.awt.Image.SCALE_SMOOTH);
				ImageIcon thumb = new ImageIcon(image0);

				// Every thumbnail is scaled to 96 by 54 pixels with smooth scaling, whatever its
				// source size.
				Image image1 = clip.getThumbnail().getImage().getScaledInstance(96, 54,
						java.awt.Image.SCALE_SMOOTH);
				thumb = new ImageIcon(image1);
				clipsTxt = clip.getDescriptionHTML(); 

				JLabel relatedcliplbl = new JLabel(clipsTxt, thumb,
						SwingConstants.RIGHT);
				relatedcliplbl.setBorder(border);
			
				clipusedinlistPan.add(relatedcliplbl);
			}
		}

		clipusedinlistPan.repaint();
    }
    
    /**
     * Rebuilds the audio detail panel for one essence and shows or hides its scroll pane in the
     * audio tab depending on whether any clip uses the essence.
     */
    @SuppressWarnings("unchecked")
    final void updateAudioDetailPan(AudioEssence aes)
	{
    	Set<Clip> clips = aes.getClips();
		audiousedinlistPan.removeAll();
		audiousedinlistVector.removeAllElements();
		JLabel title = new JLabel("Audio Details");
		title.setFont(hmp.defaultBoldFont);
		audiousedinlistPan.add(title);
		
		int num = clips.size();

		JLabel numcliplistlbl = new JLabel("<html>"+ aes.toString() + "<br>Contained in " + num + " cliplist"+ (num > 1 ? "s" : "") + ":");

		audiousedinlistPan.add(numcliplistlbl);
		if (num == 0) {
			audiousedinlistPan.add(new JLabel("Audio Essence not used."));
			// An unused essence takes the detail scroll pane out of the tab's east region.
			tabAudioPan.remove(audiousedinlistPanJs);
		}
		else
		{
			// getComponentZOrder returns -1 when the scroll pane is not a child of the tab, so it
			// is re-added only when missing and never added twice.
			if(tabAudioPan.getComponentZOrder(audiousedinlistPanJs)==-1)
			 tabAudioPan.add(audiousedinlistPanJs, BorderLayout.EAST);

			// One entry is appended per clip, holding that clip's owning clip list.
			for (Clip clip: clips) {
				audiousedinlistVector.add(clip.clipListOwner);
			}
			// The loop walks a clone, so changes to the public vector during the loop do not
			// disturb the iteration.
			for (ClipList clist: (Vector<ClipList>) audiousedinlistVector.clone()) {			
				if(clist!=null){
					Border border = BorderFactory.createEmptyBorder(2, 2, 2, 2);
					Image image1 = clist.getThumbnail().getImage().getScaledInstance(96, 54,java.awt.Image.SCALE_SMOOTH);
					ImageIcon thumb = new ImageIcon(image1);
					String autoplaytxt = clist.getDescriptionHTML();
		
					JLabel relatedcliplbl = new JLabel(autoplaytxt, thumb,
							SwingConstants.RIGHT);
					relatedcliplbl.setBorder(border);
					
					// the clip list UID is read back from the accessible name when the label is clicked
					relatedcliplbl.getAccessibleContext().setAccessibleName(String.valueOf(clist.getUID()));
					
					relatedcliplbl.addMouseListener(new MediaBrowserPanelClosure12(this));

					audiousedinlistPan.add(relatedcliplbl);
				}
			}
		}

		audiousedinlistPan.repaint();
	}
    
    /**
     * Video counterpart of updateAudioDetailPan; it differs in storing each owning clip list once.
     */
    @SuppressWarnings("unchecked")
    final void updateVideoDetailPan(VideoEssence ves)
	{
    	Set<Clip> clips = ves.getClips();
		videousedinlistPan.removeAll();
		videousedinlistVector.removeAllElements();
		JLabel title = new JLabel("Video Details");
		title.setFont(hmp.defaultBoldFont);
		videousedinlistPan.add(title);
		
		int num = ves.getClips().size();

		JLabel numcliplistlbl = new JLabel("<html>"+ ves.toString() + "<br>Contained in " + num + " cliplist"+ (num > 1 ? "s" : "") + ":");
		videousedinlistPan.add(numcliplistlbl);
		String clipsTxt = "";
		if (clips.size() == 0) {
			videousedinlistPan.add(new JLabel("Video Essence not used."));
			tabVideoPan.remove(videousedinlistPanJs);
		}
		else
		{			
			if(tabVideoPan.getComponentZOrder(videousedinlistPanJs)==-1)
					 tabVideoPan.add(videousedinlistPanJs, BorderLayout.EAST);
			
			// Deduplicates with contains: three clips, two owned by list A and one by list B,
			// leave the vector as [A, B].
			for (Clip clip: clips) {
				ClipList currentSlotClip = clip.clipListOwner;
				if (!videousedinlistVector.contains(currentSlotClip))
					videousedinlistVector.add(currentSlotClip);
		
			}
			
			for (ClipList clist: (Vector<ClipList>) videousedinlistVector.clone()) {			
				if(clist != null)
				{
					Border border = BorderFactory.createEmptyBorder(2, 2, 2, 2);
					Image image1 = clist.getThumbnail().getImage().getScaledInstance(96, 54,java.awt.Image.SCALE_SMOOTH);
					ImageIcon thumb = new ImageIcon(image1);
					String autoplaytxt = clist.getDescriptionHTML();
		
					JLabel relatedcliplbl = new JLabel(autoplaytxt, thumb,
							SwingConstants.RIGHT);
					relatedcliplbl.setBorder(border);
					
					// the clip list UID is read back from the accessible name when the label is clicked
					relatedcliplbl.getAccessibleContext().setAccessibleName(String.valueOf(clist.getUID()));
					relatedcliplbl.addMouseListener(new MediaBrowserPanelClosure13(this));
		
					videousedinlistPan.add(relatedcliplbl);
				}
			}
		}

		videousedinlistPan.repaint();
	}
    

    /**
     * A new sorter is built on each call, so it always uses the current key and direction fields.
     * The table model must be a DefaultTableModel, or the cast throws.
     */
    @SuppressWarnings({ "rawtypes", "unchecked"})
	public void callSortVideoFunction()
    {
    	sortAllRowsBy(((DefaultTableModel) tableVideo.getModel()), new HMPObjectSorter(selectedVideoSort, selectedVideoSortOrderAscending));
    	tableVideo.repaint();
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked"})
	public void callSortAudioFunction()
    {
    	sortAllRowsBy(((DefaultTableModel) tableAudio.getModel()), new HMPObjectSorter(selectedAudioSort, selectedAudioSortOrderAscending));
    	tableAudio.repaint();
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked"})
	public void callSortClipListFunction()
    {
    	sortAllRowsBy(((DefaultTableModel) tableClipList.getModel()), new HMPObjectSorter(selectedClipListSort, selectedClipListSortOrderAscending));
    	tableClipList.repaint();
    }
    
    /**
     * Sorts the model's own data vector in place and then fires a row-update event so the table
     * redraws in the new order. The comparator receives the data vector's elements directly, so
     * each row must be an HMPObjectInterface.
     */
    private void sortAllRowsBy(DefaultTableModel model, Comparator<HMPObjectInterface> comparator) {
    	List<HMPObjectInterface> data;
    	data = model.getDataVector();
        Collections.sort(data, comparator);
        model.fireTableRowsUpdated(0, model.getRowCount());
    }

	/**
	 * Builds all three tabs in order (video, audio, clip lists), so the tab indexes match those
	 * used elsewhere, and registers the panel's listeners with DataManager and the throbber image.
	 */
	public MediaBrowserPanel(HMPUtility hmp) {
		this.hmp = hmp;
		this.dataMgr = DataManager.getInstance();
		this.card = dataMgr.getCard();
		videoEssenceHelper = new VideoEssenceHelper();
		audioEssenceHelper = new AudioEssenceHelper();

		// The count labels this listener repaints are field initializers, so they already exist
		// when it is registered.
		ImageManager.smallThrobber.addImageListener(smallThrobberImageListener);

		setBorder(BorderFactory.createTitledBorder("Media browser"));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		GridBagConstraints gbc = new GridBagConstraints();

		pclData = new MediaBrowserPanelClosure(this);

		dataMgr.addPropertyChangeListener(pclData);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		mediaBrowserTabs = new JTabbedPane();

		// All three tables display the models owned by DataManager, so changes made through
		// DataManager appear here without copying.
		tableVideo = new JXTable(dataMgr.getVideoEssencesTableModel());
		tableVideo.setHighlighters(HMPUtility.TABLE_HIGHLIGHTER);
		tableVideo.setShowHorizontalLines(false);
		tableVideo.setShowVerticalLines(false);
		tableVideo.getTableHeader().setReorderingAllowed(false);
		tableVideo.addMouseListener(new MediaBrowserPanelClosure2(this));
		
		pclVideo = new MediaBrowserPanelClosure3(this);
		tableVideo.getSelectionModel().addListSelectionListener(new MediaBrowserPanelClosure4(this));
		// A row height of 80 matches the 80-pixel height of the column 0 thumbnail renderer.
		tableVideo.setRowHeight(80);
		// This client property makes JTable stop or cancel a cell edit when the table loses focus.
		tableVideo.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		
		DefaultTableCellRenderer leftRender = new DefaultTableCellRenderer() ;
		leftRender.setHorizontalAlignment(SwingConstants.RIGHT);
		DefaultTableCellRenderer centerRender = new DefaultTableCellRenderer() ;
		centerRender.setHorizontalAlignment(SwingConstants.CENTER);
		
		// A single CustomUnitsRenderer instance serves the size columns of all three tables; it
		// branches on the table it is given.
		CustomUnitsRenderer rightRender = new CustomUnitsRenderer() ;
		rightRender.setHorizontalAlignment(SwingConstants.RIGHT);
		DefaultTableCellRenderer titleRender = new DefaultTableCellRenderer() ;
		titleRender.setHorizontalAlignment(SwingConstants.LEFT);
		titleRender.setVerticalAlignment(SwingConstants.TOP);
		
		int col = 0;
		JAFDPanel drop =null;
		TableColumnExt uid = tableVideo.getColumnExt(col++);
		// The 105-pixel thumbnail sits in a column fixed at 120 pixels, leaving a margin.
		uid.setCellRenderer(new JThumbPanel(120-15, 80, false));
		uid.setWidth(120);
		uid.setMinWidth(120);
		uid.setMaxWidth(120);
		uid.setResizable(false);
		uid.setSorterClass("Null");
		
		TableColumnExt title = tableVideo.getColumnExt(col++);
		title.setPrototypeValue("8888");
		title.setCellRenderer(titleRender);
		title.setWidth(160);
		title.setMinWidth(160);
		title.setSorterClass("Null");
		
		TableColumnExt format = tableVideo.getColumnExt(col++);
		drop = new JAFDPanel();
		format.setCellRenderer(drop);
		format.setEditable(false);
		format.setWidth(110);
		format.setMinWidth(110);
		format.setMaxWidth(110);
		format.setResizable(false);
		format.setSorterClass("Null");
		
		// The size column is view index 3 in the video table, which is the index
		// CustomUnitsRenderer checks for video; header reordering is off, so the index stays put.
		TableColumnExt size = tableVideo.getColumnExt(col++);
		size.setPrototypeValue("888.88MB");
		size.setCellRenderer(rightRender);
		size.setWidth(110);
		size.setMinWidth(110);
		size.setMaxWidth(110);
		size.setResizable(false);
		size.setSorterClass("Null");

		tabVideoPan = new JXPanel(new BorderLayout());
		tabVideoPan.setOpaque(true);

		JScrollPane videoScrollPan = new JScrollPane(tableVideo);
		videoScrollPan.getHorizontalScrollBar().setUnitIncrement(10);
		videoScrollPan.getHorizontalScrollBar().setBlockIncrement(20);

		tabVideoPan.add(videoScrollPan, BorderLayout.CENTER);


		// The detail panel is built here but not placed in the tab; updateVideoDetailPan adds its
		// scroll pane when a selected essence is used by clips.
		videousedinlistPan = new JPanel();
		videousedinlistPanJs = new JScrollPane(videousedinlistPan);
		videousedinlistPanJs.setBorder(null);
		videousedinlistPan.setPreferredSize(new Dimension(200,100));
		videousedinlistPan.setLayout(new BoxLayout(videousedinlistPan, BoxLayout.PAGE_AXIS));
		JLabel videousedinlblTitle = new JLabel("Video Details");
		videousedinlblTitle.setFont(hmp.defaultBoldFont);
		videousedinlistPan.add(videousedinlblTitle);
		videousedinlistPan.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
	
		JPanel videoControlPan = new JPanel();
		videoControlPan.add(videoListCnt);
		videoControlPan.add(new JButton(editVideoEssenceAction));
		videoControlPan.add(new JButton(deleteVideoEssenceAction));
		// Reuses the application's import action, with only the button text overridden to
		// "Import".
		JButton importVideoButton = new JButton( this.hmp.importVideoAction);
		importVideoButton.setText("Import");
		videoControlPan.add(importVideoButton);
		videoControlPan.add(new JButton( this.hmp.exportVideoAction));
		
		tabVideoPan.add(videoControlPan,BorderLayout.SOUTH);
		JPanel videoLibFooterPan = new JPanel(new FlowLayout(FlowLayout.LEFT));
		videoLibFooterPan.add(new JButton(sortVideoAction));
		videoLibFooterPan.add(new JButton(sortVideoOrderAction));
		tabVideoPan.add(videoLibFooterPan, BorderLayout.NORTH);
		
		mediaBrowserTabs.addTab("  Video  ", tabVideoPan);
		
		add(mediaBrowserTabs, gbc);
		
		tableAudio = new JXTable(dataMgr.getAudioEssencesTableModel());
		tableAudio.setHighlighters(HMPUtility.TABLE_HIGHLIGHTER);
		tableAudio.setShowHorizontalLines(false);
		tableAudio.setShowVerticalLines(false);
		tableAudio.setVisibleRowCount(4);
		tableAudio.getTableHeader().setReorderingAllowed(false);
		tableAudio.addMouseListener(new MediaBrowserPanelClosure5(this));
		
		pclAudio = new MediaBrowserPanelClosure6(this);
		
		tableAudio.getSelectionModel().addListSelectionListener(new MediaBrowserPanelClosure7(this));
		
		// A row height of 56 matches the fixed 56-pixel thumbnail column holding a 48 by 48
		// renderer.
		tableAudio.setRowHeight(56);
		tableAudio.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);


		tabAudioPan = new JXPanel(new BorderLayout());
		tabAudioPan.setOpaque(true);

		JScrollPane audioScrollPan = new JScrollPane(tableAudio);

		tabAudioPan.add(audioScrollPan, BorderLayout.CENTER);
		

		audiousedinlistPan = new JPanel();
		audiousedinlistPanJs = new JScrollPane(audiousedinlistPan);
		audiousedinlistPanJs.setBorder(null);
		audiousedinlistPan.setPreferredSize(new Dimension(200,100));
		audiousedinlistPan.setLayout(new BoxLayout(audiousedinlistPan, BoxLayout.PAGE_AXIS));
		JLabel audiousedinlblTitle = new JLabel("Audio Details");
		audiousedinlblTitle.setFont(hmp.defaultBoldFont);
		audiousedinlistPan.add(audiousedinlblTitle);
		audiousedinlistPan.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));

		JPanel audioControlPan = new JPanel();
		audioControlPan.add(audioListCnt);
		audioControlPan.add(new JButton(editAudioEssenceAction));
		audioControlPan.add(new JButton(deleteAudioEssenceAction));
		JButton importAudioButton = new JButton( this.hmp.importAudioAction);
		importAudioButton.setText("Import");
		audioControlPan.add(importAudioButton);		
		audioControlPan.add(new JButton( this.hmp.exportAudioAction));

		tabAudioPan.add(audioControlPan,BorderLayout.SOUTH);
		JPanel audioLibFooterPan = new JPanel(new FlowLayout(FlowLayout.LEFT));
		audioLibFooterPan.add(new JButton(sortAudioAction));
		audioLibFooterPan.add(new JButton(sortAudioOrderAction));
		tabAudioPan.add(audioLibFooterPan, BorderLayout.NORTH);
		mediaBrowserTabs.addTab("  Audio  ", tabAudioPan);
	
		col = 0;
		TableColumnExt thumb = tableAudio.getColumnExt(col++);
		thumb.setCellRenderer(new JThumbPanel(48, 48, false));
		
		thumb.setWidth(56);
		thumb.setMinWidth(56);
		thumb.setMaxWidth(56);
		thumb.setResizable(false);
		thumb.setSorterClass("Null");
		
		TableColumnExt uidCol = tableAudio.getColumnExt(col++);
		uidCol.setPrototypeValue("8888");
		uidCol.setCellRenderer(titleRender);
		uidCol.setWidth(160);
		uidCol.setMinWidth(160);
		uidCol.setSorterClass("Null");
		
		// The audio size column is index 2, matching the column CustomUnitsRenderer checks for the
		// audio table.
		TableColumnExt sizeCol = tableAudio.getColumnExt(col++);
		sizeCol.setPrototypeValue("888.88MB");
		sizeCol.setCellRenderer(rightRender);
		sizeCol.setWidth(110);
		sizeCol.setMinWidth(110);
		sizeCol.setMaxWidth(110);
		sizeCol.setResizable(false);
		sizeCol.setSorterClass("Null");

		tableClipList = new JXTable(dataMgr.getClipListTableModel());

		tableClipList.setHighlighters(HMPUtility.TABLE_HIGHLIGHTER);
		
		tableClipList.setShowHorizontalLines(false);
		tableClipList.setShowVerticalLines(false);
		tableClipList.getTableHeader().setReorderingAllowed(false);
		tableClipList.getTableHeader().addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
			}
			
		});
		tableClipList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click or more runs the edit action directly, with a null event;
				// validate runs after the modal dialog has closed.
				if(e.getClickCount() >= 2){
					editClipListAction.actionPerformed(null);
					tableClipList.validate();
				}
			}
			
		});
		
		// Redraws the clip list detail panel for the currently selected UID when the list's name,
		// loop setting, clip membership or thumbnail changes.
		pclClipList = new PropertyChangeListener() {
			
			public void propertyChange(PropertyChangeEvent arg0) {
				if ("refreshThumbnailDone".equals(arg0.getPropertyName())) {
					updateClipListDetailPan(dataMgr.getClipList(currentSelectedClipListUid));
				}
				else if ("name".equals(arg0.getPropertyName())||
						"bodyLoop".equals(arg0.getPropertyName())||
						"ClipListName".equals(arg0.getPropertyName()))
				{
					updateClipListDetailPan(dataMgr.getClipList(currentSelectedClipListUid));
				}
				else if ("ClipAdded".equals(arg0.getPropertyName()))
				{
					((Clip)arg0.getNewValue()).addPropertyChangeListener(pclClipList);
					updateClipListDetailPan(dataMgr.getClipList(currentSelectedClipListUid));
				}
				else if ("ClipRemoved".equals(arg0.getPropertyName()))
				{
					((Clip)arg0.getNewValue()).removePropertyChangeListener(pclClipList);
					updateClipListDetailPan(dataMgr.getClipList(currentSelectedClipListUid));
				}
			}
		};
		
		tableClipList.getSelectionModel().addListSelectionListener(new MediaBrowserPanelClosure11(this));
		
		tableClipList.setRowHeight(80);
		tableClipList.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		col = 0;
		TableColumnExt thumbColumn = tableClipList.getColumnExt(col++);
		JThumbPanel thumbPanel = new JThumbPanel(100, 75, false);
		thumbColumn.setCellRenderer(thumbPanel);
		thumbColumn.setWidth(110);
		thumbColumn.setMinWidth(110);
		thumbColumn.setMaxWidth(110);
		thumbColumn.setResizable(false);
		thumbColumn.setSorterClass("Null");
		
		TableColumnExt title2 = tableClipList.getColumnExt(col++);
		title2.setPrototypeValue("8888");
		title2.setCellRenderer(titleRender);
		title2.setWidth(160);
		title2.setMinWidth(160);
		title2.setSorterClass("Null");
		
		// In the clip list table, column 2 holds a Long clip count, which CustomUnitsRenderer
		// formats.
		TableColumnExt size2 = tableClipList.getColumnExt(col++);
		size2.setPrototypeValue("888.88MB");
		size2.setCellRenderer(rightRender);
		size2.setWidth(110);
		size2.setMinWidth(110);
		size2.setMaxWidth(110);
		size2.setResizable(false);
		size2.setSorterClass("Null");

		// hiding a column shifts the next one into index 3
		int num = tableClipList.getColumnCount();
		// With six columns, for example, the loop runs three times and each pass hides whatever
		// sits at index 3, leaving three visible.
		for (int i=3; i < num; i++) {
			TableColumnExt column = tableClipList.getColumnExt(3);
			column.setVisible(false);
		}

		tabClipListPan = new JXPanel();
		tabClipListPan.setLayout(new BorderLayout());
		tabClipListPan.add(new JScrollPane(tableClipList),BorderLayout.CENTER);
		
		// With auto-creation on, a structure change from the model rebuilds the columns and drops
		// the widths, renderers and hidden states set above.
		tableClipList.setAutoCreateColumnsFromModel(true);
		clipusedinlistPan = new JPanel();
		clipusedinlistPanJs = new JScrollPane(clipusedinlistPan);
		clipusedinlistPanJs.setBorder(null);
		clipusedinlistPan.setPreferredSize(new Dimension(200,100));
		clipusedinlistPan.setLayout(new BoxLayout(clipusedinlistPan, BoxLayout.PAGE_AXIS));
		JLabel clipusedinLblTitle = new JLabel("ClipList Details");
		clipusedinLblTitle.setFont(hmp.defaultBoldFont);
		clipusedinlistPan.add(clipusedinLblTitle);
		clipusedinlistPan.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));

		JPanel clipListControlPan = new JPanel();

		clipListControlPan.add(clipListCnt);
		clipListControlPan.add(new JButton( this.newClipListAction));
		clipListControlPan.add(new JButton( this.editClipListAction));
		clipListControlPan.add(new JButton( this.deleteClipListAction));
		clipListControlPan.add(new JButton( this.hmp.importClipListAction));
		clipListControlPan.add(new JButton( this.hmp.exportClipListAction));

		tabClipListPan.add(clipListControlPan, BorderLayout.SOUTH);
		JPanel clipListLibFooterPan = new JPanel(new FlowLayout(FlowLayout.LEFT));
		clipListLibFooterPan.add(new JButton(sortClipListAction));
		clipListLibFooterPan.add(new JButton(sortClipListOrderAction));
		tabClipListPan.add(clipListLibFooterPan, BorderLayout.NORTH);
		mediaBrowserTabs.addTab("  Clip Lists  ", tabClipListPan);
	}

	/**
	 * Recomputes the enabled state of every library action from the playback status, the three
	 * table selections and the card's audio option.
	 */
	public void updateLibraryButtons() {
		// editing is only allowed while playback is idle
		boolean idle = hmp.getPlaybackStatus() == 0;
		boolean audioOption = card.getCardOption().getAudioOption();
		boolean videoSelected = tableVideo.getSelectedRowCount() > 0;
		boolean audioSelected = tableAudio.getSelectedRowCount() > 0;
		boolean clipListSelected = tableClipList.getSelectedRowCount() > 0;
		editVideoEssenceAction.setEnabled(idle && videoSelected);
		deleteVideoEssenceAction.setEnabled(idle && videoSelected);
		hmp.importVideoMediaAction.setEnabled(true);
		hmp.exportVideoAction.setEnabled(videoSelected);
		editAudioEssenceAction.setEnabled(idle && audioSelected);
		// Audio deletion and export also need the audio option. When the option is off, the audio
		// tab is disabled too, even if a row is selected.
		deleteAudioEssenceAction.setEnabled(idle && audioOption && audioSelected);
		hmp.exportAudioAction.setEnabled(audioOption && audioSelected);
		newClipListAction.setEnabled(idle);
		editClipListAction.setEnabled(idle && clipListSelected);
		deleteClipListAction.setEnabled(idle && clipListSelected);
		hmp.importClipListAction.setEnabled(true);
		hmp.exportClipListAction.setEnabled(clipListSelected);
		refreshClipListAction.setEnabled(idle);
		// Passes the same idle flag to the card, so editing permission there follows playback
		// state.
		card.setAllowEditing(idle);
		card.setAllowAudioEditing(audioOption);
		// Index 1 is the audio tab, the second one the constructor adds.
		mediaBrowserTabs.setEnabledAt(1, audioOption);
	}

	/**
	 * The modal dialog blocks until closed. Every exception is caught and logged here, and a
	 * "Corrupted ClipList" message also shows an explanation, so callers never receive these
	 * failures.
	 */
	private void editClipList(ClipList list, int formatCode) throws Exception {
		try {
			JDialog dialog = new ClipListPropertiesPanel(hmp, list, formatCode);
			dialog.pack();
			dialog.setLocationRelativeTo(hmp);
			dialog.setModal(true);
			dialog.setVisible(true);
		} catch (Exception e) {
			log.error("error editing ClipList", e);
			if ("Corrupted ClipList".equals(e.getMessage())) {
				U.errmsg(this, "This clip list seems corrupted, it contains no inner clips.");
			}
		}
	}

	/**
	 * Opens the modal audio properties dialog for the first selected row's UID; it does nothing
	 * when no row is selected.
	 */
	private void editAudioEssence(JXTable table) throws Exception {
		int[] selectedRows = table.getSelectedRows();
		if (selectedRows.length > 0) {
			Integer uid = (Integer) table.getValueAt(selectedRows[0], -1);
			JDialog dialog = new AudioPropertiesPanel(hmp, uid);
			dialog.pack();
			dialog.setLocationRelativeTo(hmp);
			dialog.setModal(true);
			dialog.setVisible(true);
		}
	}

	/**
	 * Looks up the essence for the first selected row and opens the modal video properties dialog
	 * with that object.
	 */
	private void editVideoEssence(JXTable table) {
		int[] selectedRows = table.getSelectedRows();
		if (selectedRows.length > 0) {
			Integer uid = (Integer) table.getValueAt(selectedRows[0], -1);
			VideoEssence videoEssence = dataMgr.getVideoEssence(uid);
			JDialog dialog = new VideoPropertiesPanel(hmp, videoEssence);
			dialog.setLocationRelativeTo(hmp);
			dialog.setModal(true);
			dialog.setVisible(true);
		}
	}

	/**
	 * Synchronized, so two delete runs on pool threads cannot interleave their dialogs and
	 * deletions. The method validates the selection, confirms with a tailored message, deletes
	 * through DataManager, and refreshes disk data.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked"})
	private synchronized void deleteVideoEssences(JXTable table) throws Exception {
		boolean deleted = false;
		try {
			int[] selectedRows = table.getSelectedRows();
			Integer[] uids = new Integer[selectedRows.length];
			int referencedClips = 0;
			int linkedAudioCount = 0;
			int linkedAudioReferencedClips = 0;
			boolean hasLinkedAudio = false;
			for (int n = 0; n < selectedRows.length; n++) {
				uids[n] = (Integer) table.getValueAt(selectedRows[n], -1);
				Integer uid = uids[n];
				// Any selected UID of 5 or lower aborts the whole request before the confirmation.
				// This early return also skips the disk-usage request at the end of the method.
				if (uid.intValue() <= 5) {
					U.errmsg(this, "Video Essence with UID " + uid + " is a default essence and cannot be deleted.\nDelete Aborted");
					return;
				}
				// Totals are summed over the whole selection, for example two essences referenced
				// by 3 and 2 clips give referencedClips of 5.
				referencedClips += videoEssenceHelper.getReferencedClipsSize(uids[n]);
				AudioEssence linkedAudio = videoEssenceHelper.getLinkedAudioEssences(uids[n]);
				if (linkedAudio != null) {
					linkedAudioCount++;
					linkedAudioReferencedClips += audioEssenceHelper.getReferencedClipsSize(linkedAudio.getUID());
					hasLinkedAudio = true;
				}
			}
			if (uids.length > 0) {
				String title;
				if (referencedClips > 0)
					title = "Deleting referenced media";
				else
					title = "Deleting unreferenced media";
				String message;
				// The message is chosen by linked audio, count and references. Two essences with 6
				// referencing clips, one linked to audio used by 1 clip, give the first format
				// with 2, 1, 6 and 1.
				if (hasLinkedAudio) {
					if (uids.length > 1) {
						if (referencedClips > 0) {
							message = String.format("The %1$s selected video essences contains %2$s linked audio essences that will be removed. The %1$s selected video essences are referenced by %3$s clip(s) and the %2$s linked audio essences are referenced by %4$s clip(s)\nIf you decide to delete these essences, the video and linked audio reference to these clips will be removed.\nDo you still want to delete these essences?",
									uids.length, linkedAudioCount, referencedClips, linkedAudioReferencedClips);
						} else {
							message = "The selected video essences are linked to audio essences.\nAre you sure you want to delete the selected video essences and linked audio essences?";
						}
					} else {
						AudioEssence audioEssence = dataMgr.getAudioEssence(uids[0]);
						VideoEssence videoEssence = dataMgr.getVideoEssence(uids[0]);
						if (referencedClips > 0) {
							message = String.format("The video essence '%s' is referenced by %s clip(s) and linked to the audio essence '%s' referenced by %s clip(s).\nIf you decide to delete this essence, all the referenced clips and cliplists will also be erased and the linked audio reference will be removed.\nDo you still want to delete the essence?",
									videoEssence, referencedClips, audioEssence, linkedAudioReferencedClips);
						} else {
							message = String.format("Are you sure you want to delete the video essence '%s' and the linked audio essence '%s'?",
									videoEssence, audioEssence);
						}
					}
				} else if (uids.length > 1) {
					if (referencedClips > 0) {
						message = String.format("The %s selected video essences are referenced by %s clip(s)\nIf you decide to delete these essences, all the referenced clips and cliplists will also be erased.\nDo you still want to delete these essences?",
								uids.length, referencedClips);
					} else {
						message = "Are you sure you want to delete the selected video essences?";
					}
				} else {
					VideoEssence videoEssence = dataMgr.getVideoEssence(uids[0]);
					if (referencedClips > 0) {
						message = String.format("The video essence '%s' is referenced by %s clip(s)\nIf you decide to delete this essence, all the referenced clips will also be erased.\nDo you still want to delete the essence?",
								videoEssence, referencedClips);
					} else {
						message = String.format("Are you sure you want to delete the video essence '%s'?", videoEssence);
					}
				}
				// Yes deletes the essences; No returns at once; closing the dialog takes the
				// default branch and deletes nothing.
				switch (JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION)) {
				case JOptionPane.YES_OPTION:
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					hmp.enablePlaybackButton(false);
					hmp.enableRecordButton(false);
					try {
						List list = new ArrayList();
						for (int n = 0; n < uids.length; n++) {
							VideoEssence videoEssence = dataMgr.getVideoEssence(uids[n]);
							// UIDs that no longer resolve to an essence are left out of the list
							// passed to deleteVideo.
							if (videoEssence != null)
								list.add(videoEssence);
						}
						dataMgr.deleteVideo(list);
						deleted = true;
					} catch (Exception e) {
						log.error("deleteEssenceAction.actionPerformed", e);
						// The message adds the FTP reply code when the failure is an FTPException.
						ErrorDialog.showErrorDialog(hmp, "Error deleting media",
								"An error has occurred while deleting the media. " + (e instanceof FTPException
								? "FTP reply code: " + ((FTPException) e).getReplyCode() : ""), e);
					}
					break;
				case JOptionPane.NO_OPTION:
					return;
				default:
					break;
				}
			}
		} finally {
			// The card summary refresh runs only after a successful deleteVideo; the finally block
			// covers the No path and exceptions as well.
			if (deleted)
				hmp.getCardSummaryPanel().refreshDiskData();
		}
		// Reached after a Yes, a closed dialog or an empty selection, but not after the No branch
		// or the default-UID abort.
		card.commandGetDiskUsage();
	}

	/**
	 * Finds the clip list's row, scanning from the bottom, then switches to the library view,
	 * opens the clip list tab, selects the row and scrolls it into view. It does nothing when no
	 * row matches.
	 */
	public void selectClipListFromLib(ClipList list) {
		for (int row = tableClipList.getRowCount() - 1; row >= 0; row--) {
			if (((Integer) tableClipList.getValueAt(row, -1)).intValue() == list.getUID()) {
				hmp.librarybtn.doClick();
				mediaBrowserTabs.setSelectedIndex(2);
				tableClipList.setRowSelectionInterval(row, row);
				tableClipList.scrollRectToVisible(tableClipList.getCellRect(row, 0, true));
				return;
			}
		}
	}

	/**
	 * Same structure as deleteVideoEssences, but only UID 0 is protected, and the disk-usage
	 * request sits in finally so it runs on every exit.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked"})
	private synchronized void deleteAudioEssences(JXTable table) throws Exception {
		try {
			int[] selectedRows = table.getSelectedRows();
			Integer[] uids = new Integer[selectedRows.length];
			int referencedClips = 0;
			int linkedVideoCount = 0;
			int linkedVideoReferencedClips = 0;
			boolean hasLinkedVideo = false;
			for (int n = 0; n < selectedRows.length; n++) {
				uids[n] = (Integer) table.getValueAt(selectedRows[n], -1);
				Integer uid = uids[n];
				if (uid.intValue() == 0) {
					U.errmsg(this, "Audio Essence with UID " + uid + " is a default essence and cannot be deleted.\nDelete Aborted");
					return;
				}
				referencedClips += audioEssenceHelper.getReferencedClipsSize(uid);
				VideoEssence linkedVideo = audioEssenceHelper.getLinkedVideoEssences(uids[n]);
				if (linkedVideo != null) {
					linkedVideoCount++;
					linkedVideoReferencedClips += videoEssenceHelper.getReferencedClipsSize(linkedVideo.getUID());
					hasLinkedVideo = true;
				}
			}
			if (uids.length > 0) {
				String title;
				if (referencedClips > 0)
					title = "Deleting referenced media";
				else
					title = "Deleting unreferenced media";
				String message;
				if (hasLinkedVideo) {
					if (uids.length > 1) {
						if (referencedClips > 0) {
							message = String.format("The %1$s selected audio essences contains %2$s linked video essences that will be removed. The %1$s selected audio essences are referenced by %3$s clip(s) and the %2$s linked video essences are referenced by %4$s clip(s)\nIf you decide to delete these essences, the audio and linked video reference to these clips will be removed.\nDo you still want to delete these essences?",
									uids.length, linkedVideoCount, referencedClips, linkedVideoReferencedClips);
						} else {
							message = "The selected audio essences are linked to video essences.\nAre you sure you want to delete the selected audio essences and linked video essences?";
						}
					} else {
						AudioEssence audioEssence = dataMgr.getAudioEssence(uids[0]);
						VideoEssence videoEssence = dataMgr.getVideoEssence(uids[0]);
						if (referencedClips > 0) {
							message = String.format("The audio essence '%s' is referenced by %s clip(s) and linked to the video essence '%s' referenced by %s clip(s).\nIf you decide to delete this essence, the audio reference to these clips and the linked video referenced will be removed.\nDo you still want to delete the essence?",
									audioEssence, referencedClips, videoEssence, linkedVideoReferencedClips);
						} else {
							message = String.format("Are you sure you want to delete the audio essence '%s' and the linked video essence '%s'?",
									audioEssence, videoEssence);
						}
					}
				} else if (uids.length > 1) {
					if (referencedClips > 0) {
						message = String.format("The %s selected audio essences are referenced by %s clip(s)\nIf you decide to delete these essences, the audio reference to these clips will be removed.\nDo you still want to delete these essences?",
								uids.length, referencedClips);
					} else {
						message = "Are you sure you want to delete the selected audio essences?";
					}
				} else {
					AudioEssence audioEssence = dataMgr.getAudioEssence(uids[0]);
					if (referencedClips > 0) {
						message = String.format("The audio essence '%s' is referenced by %s clip(s)\nIf you decide to delete this essence, the audio reference to these clips will be removed.\nDo you still want to delete the essence?",
								audioEssence, referencedClips);
					} else {
						message = String.format("Are you sure you want to delete the audio essence '%s'?", audioEssence);
					}
				}
				switch (JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION)) {
				case JOptionPane.YES_OPTION:
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					hmp.enablePlaybackButton(false);
					hmp.enableRecordButton(false);
					try {
						List list = new ArrayList();
						for (int n = 0; n < uids.length; n++) {
							AudioEssence audioEssence = dataMgr.getAudioEssence(uids[n]);
							if (audioEssence != null)
								list.add(audioEssence);
						}
						dataMgr.deleteAudio(list);
					} catch (Exception e) {
						log.error("deleteEssenceAction.actionPerformed", e);
						ErrorDialog.showErrorDialog(hmp, "Error deleting media",
								"An error has occurred while deleting the media. " + (e instanceof FTPException
								? "FTP reply code: " + ((FTPException) e).getReplyCode() : ""), e);
					}
					break;
				case JOptionPane.NO_OPTION:
					return;
				default:
					break;
				}
			}
		} finally {
			// Runs on every exit, including the UID 0 abort and a No answer. Cursor and buttons
			// are restored by the calling action's finally block.
			card.commandGetDiskUsage();
		}
	}

	/**
	 * Synchronized like the essence deletes. It lists the selection, confirms, refuses default
	 * lists, deletes, and signals a clip list reload; the finally block restores the UI on every
	 * path.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked"})
	private synchronized void deleteClipLists() {
		try {
			int[] selectedRows = tableClipList.getSelectedRows();
			Integer[] uids = new Integer[selectedRows.length];
			for (int n = 0; n < selectedRows.length; n++) {
				uids[n] = (Integer) tableClipList.getValueAt(selectedRows[n], -1);
			}
			String title = "Deleting Clip Lists";
			String message = "Are you sure you want to delete the following Clip Lists: ";
			// At most ten lists are named; thirteen selected, for example, give ten lines plus
			// "(plus 3 more)".
			int maxListed = 10;
			for (int n = 0; n < uids.length && n < maxListed; n++) {
				ClipList clipList = dataMgr.getClipList(uids[n]);
				message = message + "\n" + clipList.getUID() + " - " + clipList.getDescription();
			}
			if (uids.length > maxListed) {
				message = message + "\n(plus " + (uids.length - maxListed) + " more)";
			}
			switch (JOptionPane.showConfirmDialog(hmp, message, title, JOptionPane.YES_NO_OPTION)) {
			case JOptionPane.YES_OPTION:
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				hmp.enablePlaybackButton(false);
				hmp.enableRecordButton(false);
				List list = new ArrayList();
				for (int n = 0; n < uids.length; n++) {
					Integer uid = uids[n];
					// UIDs up to 3 are checked only after Yes but before any deletion, so one
					// default list in the selection cancels the entire batch.
					if (uid.intValue() <= 3) {
						U.errmsg(this, "ClipList with UID " + uid + " is a default clip and cannot be deleted." + "\nDelete Aborted");
						return;
					}
					list.add(dataMgr.getClipList(uid.intValue()));
				}
				dataMgr.deleteClipList(list);
				TableModel model = tableClipList.getModel();
				// A TableModelEvent with no row range tells the table that all of its data may
				// have changed.
				tableClipList.tableChanged(new TableModelEvent(model));
				card.pcs.firePropertyChange("loadCliplists", "false", "true");
				return;
			case JOptionPane.NO_OPTION:
				return;
			default:
				return;
			}
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(hmp, "I/O error", "An error has occured while editing ClipList.", e);
		} finally {
			setCursor(Cursor.getDefaultCursor());
			hmp.enablePlaybackButton(true);
			hmp.enableRecordButton(true);
			card.commandGetDiskUsage();
		}
	}

	/**
	 * Replaces the raw size cell text with a formatted disk size for audio and video rows, and
	 * with a clip count for clip lists, in bold 16-point Arial.
	 */
	private class CustomUnitsRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 320L;
		
		public CustomUnitsRenderer() {
            super();
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component cellComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (cellComponent instanceof JLabel) {
                Integer uid = 0;
                // The table identity picks the lookup, and the column test restricts it to the
                // size column each table installed it on: 2 for audio, 3 for video, 2 for clip
                // lists.
                if (table.equals(tableAudio)) {
                	uid = (Integer)table.getValueAt(row, -1);
                	if (uid != null){
	                	AudioEssence aes = dataMgr.getAudioEssence(uid);
	                	if (aes != null && column == 2)
	                	{
	                		setText(U.formatDiskSize(aes.getFileSize()));
	                		setFont(new Font("Arial", Font.BOLD, 16));
	                	}
                	}
                }
                else if (table.equals(tableVideo)) {
                	uid = (Integer)table.getValueAt(row, -1);
                	if (uid != null) {
	                	VideoEssence ves = dataMgr.getVideoEssence(uid);
	                	if (ves != null && column == 3)
	                	{
	                		setText(U.formatDiskSize(ves.getFileSize()));
	                		setFont(new Font("Arial", Font.BOLD, 16));
	                	}
                	}
                }
                else if (table.equals(tableClipList) && column == 2) {
                	// The cell value must be a Long, or the cast throws; 1 gives "1 clip", 0 gives
                	// "0 clip", and 5 give "5 clips".
                	long clipsize = (Long)value;
                	if (clipsize > 1)
                		setText(clipsize+" clips");
                	else setText(clipsize+" clip");
                	setHorizontalTextPosition(SwingConstants.CENTER);
                	setFont(new Font("Arial", Font.BOLD, 16));
                }
            }
              return cellComponent;	
        }
    }

	/**
	 * Repaints the three count labels each time the small throbber image reports a change.
	 */
	ImageCache.ImageListener smallThrobberImageListener = new ImageCache.ImageListener() {

		@Override
		public void imageChanged(ImageCache.SmartImage image) {
			if (audioListCnt == null) return;
			audioListCnt.repaint();
			videoListCnt.repaint();
			clipListCnt.repaint();
		}
	};
}
