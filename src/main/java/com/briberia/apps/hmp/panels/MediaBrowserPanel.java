/*
 * Presents the media library as three tabs (video essences, audio essences and clip lists), each a
 * JXTable over a table model obtained from DataManager, with a count label, edit, delete and
 * export buttons, and sort popups. Selecting a row records that item's UID, moves a
 * property-change listener from the previous item onto it, and rebuilds a detail pane on the tab's
 * east side listing the clip lists that use it or the clips it holds. DataManager count events and
 * the sort popups both reorder the model's own row vector in place. Deletions run on a ThreadPool
 * thread, confirm through a dialog, call DataManager, and then ask the card for its disk usage.
 */
package com.briberia.apps.hmp.panels;

import com.enterprisedt.net.ftp.FTPException;
import com.briberia.apps.hmp.AudioEssenceHelper;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.VideoEssenceHelper;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.HMPObjectInterface;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.model.AudioEssenceTableModel;
import com.briberia.apps.hmp.model.ClipListTableModel;
import com.briberia.apps.hmp.model.VideoEssenceTableModel;
import com.briberia.apps.hmp.tools.ErrorDialog;
import com.briberia.apps.hmp.tools.HMPObjectSorter;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.tools.ThreadPool;
import com.briberia.apps.hmp.ui.renderer.ClipCountRenderer;
import com.briberia.apps.hmp.ui.renderer.DateRenderer;
import com.briberia.apps.hmp.ui.renderer.DetailRenderer;
import com.briberia.apps.hmp.ui.renderer.FileSizeRenderer;
import com.briberia.apps.hmp.ui.renderer.JAFDPanel;
import com.briberia.apps.hmp.ui.renderer.JThumbPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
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
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * This is the panel that shows the library,
 * allows to view videos, audios, clip lists; plus some details of them.
 *
 */
public class MediaBrowserPanel extends JXPanel {

    private static final long serialVersionUID = 320L;
    /**
     * Used for timing messages, guarded by isDebugEnabled so no strings are built otherwise, and
     * for errors during edit and delete.
     */
    private static Logger log = Logger.getLogger(MediaBrowserPanel.class);
 
    /**
     * Each tab panel uses BorderLayout: sort buttons NORTH, table CENTER, count label and action
     * buttons SOUTH, and the detail scroll pane EAST only while a selected item has something to
     * show.
     */
    public JXPanel tabVideoPan;
    public JXPanel tabAudioPan;
    public JXPanel tabClipListPan;
    
    /**
     * Assigned by the three init methods; the constructor must call each init before wrapping its
     * table in a scroll pane, because the field is null until then.
     */
    public JXTable tableVideo ;
    public JXTable tableAudio;
    public JXTable tableClipList;
    public JList videoUsedInList;
    public JList audioUsedInList;
    
    /**
     * The panel is emptied and refilled by updateClipListDetailPan; it is the scroll pane around
     * it that is added to or removed from the clip list tab's EAST region.
     */
    public JPanel clipusedinlistPan;
    public JScrollPane clipusedinlistPanJs;
    public Vector<ClipList> clipusedinlistVector = new Vector<ClipList>();
    
    /**
     * Filled with the owning clip list of each clip that uses the selected audio, and cleared at
     * the start of every rebuild of the audio detail pane.
     */
    public JPanel audiousedinlistPan ;
    public JScrollPane audiousedinlistPanJs;
    public Vector<ClipList> audiousedinlistVector = new Vector<ClipList>();
    
    /**
     * Holds each owning clip list of the selected video once, because updateVideoDetailPan checks
     * contains before adding; cleared at every rebuild.
     */
    public JPanel videousedinlistPan;
    public JScrollPane videousedinlistPanJs;
    public Vector<ClipList> videousedinlistVector = new Vector<ClipList>();
    
    /**
     * Texts are written by pclData when DataManager reports a new count and by the selection
     * listeners when rows are picked; all three are also repainted on each throbber frame.
     */
    public JLabel videoListCnt = new JLabel() ;
    public JLabel clipListCnt = new JLabel() ;
    public JLabel audioListCnt = new JLabel();
    

    /**
     * Sort key per table, one of the HMPObjectSorter constants. The sort popups change it, and
     * every re-sort builds a new sorter from it, so a later count event keeps the user's choice.
     */
    private int selectedVideoSort = HMPObjectSorter.SORT_BY_UID;
	private int selectedAudioSort = HMPObjectSorter.SORT_BY_UID;
	private int selectedClipListSort = HMPObjectSorter.SORT_BY_UID;

	/**
	 * Direction per table, true for ascending; passed with the key to HMPObjectSorter.
	 */
	private boolean selectedVideoSortOrderAscending = true; 	
	private boolean selectedAudioSortOrderAscending = true;
	private boolean selectedClipListSortOrderAscending = true;

	/**
	 * pclData stays on DataManager; the other three are moved from item to item as the selection
	 * changes, so only the shown item can trigger a detail rebuild.
	 */
	private PropertyChangeListener pclClipList;
	private PropertyChangeListener pclAudio;
	private PropertyChangeListener pclVideo;
	private PropertyChangeListener pclData;
	
	/**
	 * UID of the item that currently carries the matching pcl listener, -1 until a first
	 * selection. Each selection listener reads it to detach that listener from the old item before
	 * attaching it to the new one; without this, listeners would pile up on every item ever
	 * selected.
	 */
	private int currentSelectedClipListUid = -1;
	private int currentSelectedAudioUid = -1;
	private int currentSelectedVideoUid = -1;
	
	/**
	 * Pixel widths shared by the column loops; a column given one of these gets it as both minimum
	 * and maximum, so its width is fixed.
	 */
	private int columnDateWidth = 150;
	private int columnSizeWidth = 100;
	private int columnAFDWidth = 110;
	private int columnThumbnailWidth = 120;
	/**
	 * Tabs are added in the order video, audio, clip lists, and index 0, 1 and 2 are relied on by
	 * requestFocusInWindow, updateLibraryButtons (disabling tab 1) and selectClipListFromLib
	 * (selecting tab 2).
	 */
	private JTabbedPane mediaBrowserTabs;
	
	/**
	 * Main window: supplies the bold font, the shared import and export Actions, the playback
	 * status, the library button, and the playback and record buttons that deletions disable.
	 */
	private final HMPUtility hmp;

	/**
	 * DataManager singleton, fetched once in the constructor; source of the three table models and
	 * of every lookup by UID.
	 */
	private DataManager dataMgr;

     
     /**
      * Field initializers, including every Action and the throbber listener, run before this body,
      * so the buttons built below and the image-listener registration never see null Actions. Each
      * tab is then assembled in the same order: init the table, create its item listener, wrap the
      * table in a scroll pane, build the empty detail pane, add the SOUTH and NORTH button bars.
      */
     public MediaBrowserPanel(HMPUtility hmp) {
    	 this.hmp = hmp;

    	 this.dataMgr = DataManager.getInstance();
    	 
         // Each change of the shared small throbber image repaints the count labels; the count
         // handlers below drop any icon with setIcon(null) as soon as a real count arrives.
         ImageManager.smallThrobber.addImageListener(smallThrobberImageListener);

    	 setBorder(BorderFactory.createTitledBorder("Media browser"));
         setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
         
         GridBagConstraints gbc = new GridBagConstraints();

         // Reacts only to the three count properties DataManager fires. It writes the count with a
         // singular or plural word (1 gives "1 item", 4 gives "4 items"), then re-sorts that table
         // so newly loaded rows follow the chosen key and direction. The new value must be a
         // non-null Integer, since it is cast and unboxed.
         pclData = new PropertyChangeListener() {
                     
 			@Override
 	        public void propertyChange(PropertyChangeEvent pce) {
 				String property = pce.getPropertyName();
 				
 				if ("AudioEssenceCount".equals(property)) {
 			        int audioCount = (Integer) pce.getNewValue();
 			        audioListCnt.setIcon(null);
 					if (audioCount == 1 ) 
 						audioListCnt.setText(audioCount + " item");
 			        else 
 			        	audioListCnt.setText(audioCount + " items"); 					
 					callSortAudioFunction(); //resort
 				} 
 				else if ("ClipListCount".equals(property)) {
 					int clipCount = (Integer) pce.getNewValue();
 					clipListCnt.setIcon(null);
 					if (clipCount == 1 )
 						clipListCnt.setText(clipCount + " item");
 					else
 						clipListCnt.setText(clipCount + " items");
 					callSortClipListFunction(); //resort
 				} 				
 				else if ("VideoEssenceCount".equals(property)) {
 					int videoCount = (Integer) pce.getNewValue();
 					videoListCnt.setIcon(null);
 					if (videoCount == 1)
 						videoListCnt.setText(videoCount + " item");
 					else
 						videoListCnt.setText(videoCount + " items");
 					callSortVideoFunction(); //resort
 				}
 			}
 		};
 		dataMgr.addPropertyChangeListener(pclData);
 		
         // Both-way fill with full weight; these constraints are passed with the tab pane to add
         // below.
         gbc.fill = GridBagConstraints.BOTH;
         gbc.gridx = 0; 
         gbc.gridy = 0; 
 		gbc.weightx = 1.f;
 		gbc.weighty = 1.f;
 		mediaBrowserTabs = new JTabbedPane();

 		// Must come before the scroll pane below, which wraps tableVideo.
 		initVideoTable();
 		
    	 // Attached only to the selected video essence. On a videoDescription change it fetches
    	 // the essence again by the remembered UID, not from the event, and rebuilds the detail
    	 // pane; if DataManager no longer knows that UID, nothing happens.
    	 pclVideo = new PropertyChangeListener() {
			 //Called when the videoDescription has changed
			 public void propertyChange(PropertyChangeEvent pce) {
				 if ("videoDescription".equals(pce.getPropertyName())) {
					 if (currentSelectedVideoUid !=- 1) {
						 VideoEssence video = dataMgr.getVideoEssence(currentSelectedVideoUid);
						 if (video != null) {										
							 updateVideoDetailPan(video);
						 }
					 }
				 }
			 }
		 };
         
         DefaultTableCellRenderer   _tableCellRendererRight =new DefaultTableCellRenderer(); 
         _tableCellRendererRight.setHorizontalAlignment(SwingConstants.RIGHT); 
         DefaultTableCellRenderer   _tableCellRendererCenter =new DefaultTableCellRenderer(); 
         _tableCellRendererCenter.setHorizontalAlignment(SwingConstants.CENTER); 
         DefaultTableCellRenderer   _r =new DefaultTableCellRenderer(); 
         _r.setHorizontalAlignment(SwingConstants.LEFT);         
         _r.setVerticalAlignment(SwingConstants.TOP); 
	 	
         tabVideoPan = new JXPanel(new BorderLayout());
         tabVideoPan.setOpaque(true);
         
         // Horizontal scrolling moves 10 pixels per arrow click and 20 per block click.
         JScrollPane scrollPane3 = new JScrollPane(tableVideo);
         scrollPane3.getHorizontalScrollBar().setUnitIncrement(10);
         scrollPane3.getHorizontalScrollBar().setBlockIncrement(20);
         tabVideoPan.add(scrollPane3,BorderLayout.CENTER);
         
         // Built here with only its header label and an empty border of 5 pixels each side.
         // updateVideoDetailPan refills it, and adds the scroll pane to the tab only when the
         // selected video is used by at least one clip.
         videousedinlistPan = new JPanel();
         videousedinlistPanJs = new JScrollPane(videousedinlistPan);
         videousedinlistPanJs.setBorder(null);
         videousedinlistPan.setPreferredSize(new Dimension(200,100));
         videousedinlistPan.setLayout(new BoxLayout(videousedinlistPan, BoxLayout.PAGE_AXIS));
         JLabel pe = new JLabel("Video Details");
         pe.setFont(hmp.defaultBoldFont);
         videousedinlistPan.add(pe);
         videousedinlistPan.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
         
         // The buttons take their text and enabled state from the Actions, so updateLibraryButtons
         // enables or disables them without touching the buttons themselves.
         JPanel h = new JPanel();
         h.add(videoListCnt);
         h.add(new JButton(editVideoEssenceAction));
         h.add(new JButton(deleteVideoEssenceAction));
         h.add(new JButton(hmp.exportVideoAction));
         tabVideoPan.add(h, BorderLayout.SOUTH);
         // Both popup buttons show their Action's NAME, which the popup items rewrite, e.g. "Sort:
         // By Name" after that item is chosen.
         JPanel hh = new JPanel(new FlowLayout(FlowLayout.LEFT));
         hh.add(new JButton(sortVideoAction));
         hh.add(new JButton(sortVideoOrderAction));
         tabVideoPan.add(hh, BorderLayout.NORTH);

         // VIDEO TAB
        mediaBrowserTabs.addTab("  Video  ", tabVideoPan);      
            
        // The tab pane is added to this panel once; the audio and clip list tabs are appended to
        // it later.
        add(mediaBrowserTabs,gbc);


        // AUDIO TAB
        
		initAudioTable();
         
	     // Same pattern as pclVideo: on audioDescription it looks the audio up again by
	     // currentSelectedAudioUid and rebuilds the audio detail pane only if it still exists.
	     pclAudio = new PropertyChangeListener() {
			//Called when the audioDescription has changed
			 public void propertyChange(PropertyChangeEvent pce) {
				 if ("audioDescription".equals(pce.getPropertyName())) {
					 if (currentSelectedAudioUid != -1) {
						 AudioEssence audio = dataMgr.getAudioEssence(currentSelectedAudioUid);
						 if (audio != null) {
							 updateAudioDetailPan(audio);
						 }
					 }
				 }
			 }
		 };
		 	
         // Same layout as the video tab, but the table's scroll pane keeps the default scroll
         // increments.
         tabAudioPan = new JXPanel(new BorderLayout());
         tabAudioPan.setOpaque(true);
         tabAudioPan.add(new JScrollPane(tableAudio),BorderLayout.CENTER);
         audiousedinlistPan = new JPanel();
         audiousedinlistPanJs = new JScrollPane(audiousedinlistPan);
         audiousedinlistPanJs.setBorder(null);
         audiousedinlistPan.setPreferredSize(new Dimension(200,100));
         audiousedinlistPan.setLayout(new BoxLayout(audiousedinlistPan, BoxLayout.PAGE_AXIS));
         JLabel pe2 = new JLabel("Audio Details");
         pe2.setFont(hmp.defaultBoldFont);
         audiousedinlistPan.add(pe2);
         audiousedinlistPan.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
         
         JPanel h2 = new JPanel();
         h2.add(audioListCnt);
         h2.add(new JButton(editAudioEssenceAction));
         h2.add(new JButton(deleteAudioEssenceAction));
         h2.add(new JButton(hmp.exportAudioAction));
         tabAudioPan.add(h2, BorderLayout.SOUTH);
         
         JPanel hh2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
         hh2.add(new JButton(sortAudioAction));
         hh2.add(new JButton(sortAudioOrderAction));
         tabAudioPan.add(hh2, BorderLayout.NORTH);
         
        mediaBrowserTabs.addTab("  Audio  ", tabAudioPan);
                
        //CLIP TAB
        
	    initCliplistTable();
        
	    // Registered on the selected clip list and on each of its clips. Name, loop and thumbnail
	    // changes rebuild the detail pane; ClipAdded also attaches this listener to the new clip
	    // and ClipRemoved detaches it, so the watched clips follow the list's contents. It
	    // rebuilds from currentSelectedClipListUid, not from the event source.
	    pclClipList = new PropertyChangeListener() {
            //Called when the clipList Description has changed
        	public void propertyChange(PropertyChangeEvent pce) {
                    String prop = pce.getPropertyName();
                    if ("refreshThumbnailDone".equals(prop) || 
                    		"name".equals(prop) ||
        					"bodyLoop".equals(prop) || 
        					"ClipListName".equals(prop)) {
                    	updateClipListDetailPan(dataMgr.getClipList(currentSelectedClipListUid));
                    } else if ("ClipAdded".equals(prop)) {
                		Clip c = (Clip) pce.getNewValue();
                		c.addPropertyChangeListener(pclClipList);
            			updateClipListDetailPan(dataMgr.getClipList(currentSelectedClipListUid));
                    } else if ("ClipRemoved".equals(prop)) {
                		Clip c = (Clip) pce.getNewValue();
                		c.removePropertyChangeListener(pclClipList);
            			updateClipListDetailPan(dataMgr.getClipList(currentSelectedClipListUid));
                    }
            }                  
        };

		// The clip list tab gets an explicit BorderLayout here; the other two tabs receive theirs
		// through the JXPanel constructor.
		tabClipListPan = new JXPanel();
	    tabClipListPan.setLayout(new BorderLayout());
	    tabClipListPan.add(new JScrollPane(tableClipList),BorderLayout.CENTER);
	   
	    tableClipList.setAutoCreateColumnsFromModel(true);

        // Built empty like the other detail panes; the clip list selection listener adds the
        // scroll pane to the tab when a clip list is found.
        clipusedinlistPan = new JPanel();
        clipusedinlistPanJs = new JScrollPane(clipusedinlistPan );
        clipusedinlistPanJs.setBorder(null);
        clipusedinlistPan.setPreferredSize(new Dimension(200,100));
        clipusedinlistPan.setLayout(new BoxLayout(clipusedinlistPan, BoxLayout.PAGE_AXIS));
        JLabel pe3 = new JLabel("ClipList Details");
        pe3.setFont(hmp.defaultBoldFont);
        clipusedinlistPan.add(pe3);
        clipusedinlistPan.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));


        // Only the clip list bar has New, since clip lists are created here while essences come
        // from import.
        JPanel h3 = new JPanel();
        h3.add(clipListCnt);
        h3.add(new JButton(newClipListAction));
        h3.add(new JButton(editClipListAction));
        h3.add(new JButton(deleteClipListAction));
        h3.add(new JButton(hmp.exportClipListAction));
        tabClipListPan.add(h3, BorderLayout.SOUTH);
         
        // Clip lists offer the same three sort keys as videos; audio offers two.
        JPanel hh3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        hh3.add(new JButton(sortClipListAction));
        hh3.add(new JButton(sortClipListOrderAction));
        tabClipListPan.add(hh3, BorderLayout.NORTH);
        
        

 		mediaBrowserTabs.addTab("  Clip Lists  ", tabClipListPan);
        
 		// Each tab panel is a focus cycle root whose default component is its table, so focus
 		// entering a tab lands on the table and its ENTER and DELETE bindings, which are
 		// registered for the focused table, work without a click first.
 		tabClipListPan.setFocusCycleRoot(true);
 		tabClipListPan.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
 			private static final long serialVersionUID = 1L;

 			@Override
 			public Component getDefaultComponent(Container focusCycleRoot) {
 				return tableClipList;
 			}
 		});
 		
 		tabVideoPan.setFocusCycleRoot(true);
 		tabVideoPan.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
 			private static final long serialVersionUID = 1L;

 			@Override
 			public Component getDefaultComponent(Container focusCycleRoot) {
 				return tableVideo;
 			}
 		});
 		
 		tabAudioPan.setFocusCycleRoot(true);
 		tabAudioPan.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
 			private static final long serialVersionUID = 1L;

 			@Override
 			public Component getDefaultComponent(Container focusCycleRoot) {
 				return tableAudio;
 			}
 		});
         
     }

    /**
     * Initialize the video table
     */
    private void initVideoTable() {
    	// Builds tableVideo over DataManager's video model, binds double-click, ENTER and DELETE
    	// to the edit and delete Actions, installs the selection listener that drives the detail
    	// pane, then fixes each column's renderer and width by header text.
    	tableVideo = new org.jdesktop.swingx.JXTable(dataMgr.getVideoEssencesTableModel());
        tableVideo.setHighlighters(HMPUtility.TABLE_HIGHLIGHTER);
        tableVideo.setShowHorizontalLines(false);
        tableVideo.setShowVerticalLines(false);
        tableVideo.getTableHeader().setReorderingAllowed(false);            	
        // A double-click calls the edit Action directly with a null event, bypassing any disabled
        // button; the Action checks its own isEnabled for that reason and ignores the event.
        tableVideo.addMouseListener(new MouseAdapter(){
  		  public void mouseClicked(MouseEvent e){
  	              if (e.getClickCount()>= 2) {
  	            	  editVideoEssenceAction.actionPerformed(null);
  	            	  tableVideo.validate();
  	              }
  	          }
  	    });
        
        // getInputMap() with no argument is the focused-component map, so ENTER and DELETE act
        // only while the table has focus; the false flag makes them fire on key press.
        tableVideo.getActionMap().put("EDIT", editVideoEssenceAction);
        tableVideo.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "EDIT");
        tableVideo.getActionMap().put("DELETE", deleteVideoEssenceAction);
        tableVideo.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, false), "DELETE");
        tableVideo.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				
			// Runs on every selection change, including during drag-selection, and times itself
			// for the debug log.
			public void valueChanged(ListSelectionEvent e) {
				long te = System.currentTimeMillis();
				int selectedRow = 0;
				// The view row is converted to a model row before reading the UID. With no
				// selection, model row 0 is read instead of returning.
				if (tableVideo.getSelectedRow()!= -1) selectedRow = tableVideo.convertRowIndexToModel(tableVideo.getSelectedRow());

                // The listener is always removed from the previous essence first, even if the new
                // row turns out to have no usable essence.
                if (currentSelectedVideoUid != -1) { // remove the old listener
                    VideoEssence lastVideo = dataMgr.getVideoEssence(currentSelectedVideoUid);
                    if (lastVideo != null)
                        lastVideo.removePropertyChangeListener(pclVideo);
                }
                VideoEssenceTableModel vm = (VideoEssenceTableModel) tableVideo.getModel();
                // Column index -1 is the convention used throughout this class for reading a row's
                // UID from the models, cast to Integer.
                Integer uid = (Integer) vm.getValueAt(selectedRow, -1); 
               

                VideoEssence video = null;
                if (uid!= null) {
                    video = dataMgr.getVideoEssence(uid);
                }
                // An essence with a null clip set is handled like a missing one: no listener is
                // attached, the selection is not recorded, and the detail pane is taken off the
                // tab.
                if (video != null && video.getClips()!= null) {
                    currentSelectedVideoUid = uid; // keep track of selection
                    
                    video.addPropertyChangeListener(pclVideo); // add a new listener
                    // Set status bar text
                    int sltRowCnt = tableVideo.getSelectedRowCount();
                    int rowCnt = tableVideo.getRowCount();
                    
                    // With 12 rows and 3 selected the label reads "12 items (3 selected)"; a
                    // single selected row in a 1-row table reads "1 item".
                    if (sltRowCnt > 1) {
                        videoListCnt.setText(rowCnt + " items (" + sltRowCnt + " selected)");     
                    } else { 
                        videoListCnt.setText(rowCnt + " item" + (rowCnt > 1 ? "s" : ""));
                    }
                    // Selection decides which Actions are enabled, so the buttons are refreshed on
                    // every change.
                    updateLibraryButtons(); // Enable buttons
                    updateVideoDetailPan(video);
                    // Validation is needed because updateVideoDetailPan may have just added or
                    // removed the EAST component, which changes the BorderLayout.
                    videousedinlistPanJs.validate();
                    tabVideoPan.validate();

                    long te2 = System.currentTimeMillis();
                    if (log.isDebugEnabled()) log.debug("tableVideo.valueChanged - Took " + (te2 - te) + " ms");
                } else {
                    // Container.remove does nothing when the pane is not a child, so this is
                    // harmless when no detail was shown.
                    tabVideoPan.remove(videousedinlistPanJs);
                }
            }
        });


        // 80-pixel rows match the 105x80 thumbnails drawn in the Essence column.
        tableVideo.setRowHeight(80);
        
        // Swing client property that stops any cell edit when the table loses focus, rather than
        // leaving the editor open.
        tableVideo.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        Object headerValue = "";
        int width = 0;
        boolean variableWidth = false;

        // Columns are matched by header text. A fixed column gets its width as minimum and
        // maximum. Details gets only a 160-pixel minimum, so it alone can grow and is the only
        // user-resizable column. Header-click sorting is turned off on every column because order
        // comes from the sort popups reordering the model itself.
        for (int i = 0; i < tableVideo.getColumnCount(); i++) {

                variableWidth = false;
                TableColumnExt col = tableVideo.getColumnExt(i);
                headerValue = col.getHeaderValue();

                // 120 pixels leaves a margin around the 105-pixel-wide thumbnail.
                if (headerValue.equals("Essence")) {
                        width = columnThumbnailWidth;
                        col.setCellRenderer(new JThumbPanel(105, 80, false));
                } else if (headerValue.equals("Details")) {
                        width = 160;
                        col.setCellRenderer(new DetailRenderer());
                        variableWidth = true;
                } else if (headerValue.equals("AFD Code")) {
                        width = columnAFDWidth;
                        col.setCellRenderer(new JAFDPanel());
                } else if (headerValue.equals("Last Modified Date")) {
                        width = columnDateWidth;
                        col.setCellRenderer(new DateRenderer());
                } else if (headerValue.equals("Size")) {
                        width = columnSizeWidth;
                        col.setCellRenderer(new FileSizeRenderer());
                }
                col.setWidth(width);
                col.setMinWidth(width);
                if (!variableWidth) {
                        col.setMaxWidth(width);
                }
                col.setResizable(variableWidth);
                col.setSortable(false);         
        }
    }
 
    /**
     * Initialize the audio table
     */
	private void initAudioTable() {
		// Same structure as initVideoTable, but with 4 visible rows, 56-pixel rows for 48x48
		// thumbnails, and no AFD column.
		tableAudio = new org.jdesktop.swingx.JXTable(dataMgr.getAudioEssencesTableModel());
        tableAudio.setHighlighters(HMPUtility.TABLE_HIGHLIGHTER);
        tableAudio.setShowHorizontalLines(false);
        tableAudio.setShowVerticalLines(false);
        tableAudio.setVisibleRowCount(4);
        tableAudio.getTableHeader().setReorderingAllowed(false);
        
        // As for videos, the edit Action is invoked directly, so its own isEnabled check is what
        // blocks editing during playback.
        tableAudio.addMouseListener(new MouseAdapter(){
    			public void mouseClicked(MouseEvent e){
    				if (e.getClickCount()>= 2) {
    					editAudioEssenceAction.actionPerformed(null);
    					tableAudio.validate();
    				}
    			}
        });
        
        tableAudio.getActionMap().put("EDIT", editAudioEssenceAction);
        tableAudio.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "EDIT");
        tableAudio.getActionMap().put("DELETE", deleteAudioEssenceAction);
        tableAudio.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, false), "DELETE");
        tableAudio.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
            
                // Unlike the video listener, a negative model row ends the handler at once,
                // leaving the listeners, the recorded UID and the detail pane unchanged.
                int selectedRow = tableAudio.convertRowIndexToModel(tableAudio.getSelectedRow());
                if (selectedRow < 0) {
                	return;
                }
                // The old listener is removed before the new row is checked, so an unusable new
                // row leaves no audio watched while currentSelectedAudioUid still names the old
                // one.
                if (currentSelectedAudioUid != -1) { // remove the old listener
                    AudioEssence lastAudio = dataMgr.getAudioEssence(currentSelectedAudioUid);
                    if (lastAudio != null)
                    	lastAudio.removePropertyChangeListener(pclAudio);
                }
                AudioEssenceTableModel vm = (AudioEssenceTableModel) tableAudio.getModel();
                Integer uid = (Integer) vm.getValueAt(selectedRow, -1);
                AudioEssence audio = dataMgr.getAudioEssence(uid);
                // Only an essence with a non-null clip set is recorded and shown; otherwise the
                // detail pane is taken off the tab.
                if (audio != null && audio.getClips()!= null) {
                    currentSelectedAudioUid = uid; // keep track of selection

                    audio.addPropertyChangeListener(pclAudio); // add a new listener
                    int sltRowCnt = tableAudio.getSelectedRowCount();
                    int rowCnt = tableAudio.getRowCount();
                    
                    // Same count text rule as the video table: "N items (M selected)" with several
                    // rows selected.
                    if (sltRowCnt > 1) {
                        audioListCnt.setText(rowCnt + " items (" + sltRowCnt + " selected)");     
                    } else { 
                        audioListCnt.setText(rowCnt + " item" + (rowCnt > 1 ? "s" : ""));
                    }
                    
                    updateLibraryButtons(); // Enable buttons
                    updateAudioDetailPan(audio);
                    audiousedinlistPanJs.validate();
                    tabAudioPan.validate();
                } else {
                    tabAudioPan.remove(audiousedinlistPanJs);
                }

            }
        });

    	// 56-pixel rows fit the 48x48 thumbnail with a few pixels to spare.
    	tableAudio.setRowHeight(56);
    	
        tableAudio.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        
		Object headerValue = "";
		int width = 0;
		boolean variableWidth = false;

		for (int i = 0; i < tableAudio.getColumnCount(); i++) {

			// Width is reset for each column here, so a header matching no case gets a minimum and
			// maximum of 0.
			width = 0;
			variableWidth = false;
			TableColumnExt col = tableAudio.getColumnExt(i);
			headerValue = col.getHeaderValue();

			if (headerValue.equals("Essence")) {
				width = 56;
				col.setCellRenderer(new JThumbPanel(48, 48, false));
			} else if (headerValue.equals("Details")) {
				width = 160;
				col.setCellRenderer(new DetailRenderer());
				variableWidth = true;
			} else if (headerValue.equals("Last Modified Date")) {
				width = columnDateWidth;
				col.setCellRenderer(new DateRenderer());
			} else if (headerValue.equals("Size")) {
				width = columnSizeWidth;
				col.setCellRenderer(new FileSizeRenderer());
			}
			col.setWidth(width);
			col.setMinWidth(width);
			if (!variableWidth) {
				col.setMaxWidth(width);
			}
			// No audio column is user-resizable, Details included; Details still has no maximum,
			// so the table's own layout can widen it.
			col.setResizable(false);
			col.setSortable(false);         
		}
	}

	/**
	 * Initialize the clip list table
	 */
	private void initCliplistTable() {
		// Builds tableClipList over DataManager's clip list model with the same bindings as the
		// essence tables, plus a selection listener that watches the chosen list and each of its
		// clips.
		tableClipList = new org.jdesktop.swingx.JXTable(dataMgr.getClipListTableModel());
        tableClipList.setHighlighters(HMPUtility.TABLE_HIGHLIGHTER);
        tableClipList.setShowHorizontalLines(false);
        tableClipList.setShowVerticalLines(false);
        tableClipList.getTableHeader().setReorderingAllowed(false);
        tableClipList.getTableHeader().addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e){
            }
        });
        // Double-click goes straight to the edit Action, whose isEnabled check applies the
        // playback and selection rules.
        tableClipList.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e){
                if (e.getClickCount()>= 2) {
                	editClipListAction.actionPerformed(null);
                	tableClipList.validate();
                }
            }
        });
        tableClipList.getActionMap().put("EDIT", editClipListAction);
        tableClipList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "EDIT");
        tableClipList.getActionMap().put("DELETE", deleteClipListAction);
        tableClipList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, false), "DELETE");

        tableClipList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {

                // With nothing selected only the detail pane is removed; the listeners stay on the
                // last clip list and its clips, and currentSelectedClipListUid keeps its value.
                if (tableClipList.getSelectedRow() == -1) {
                     tabClipListPan.remove(clipusedinlistPanJs);
                } else {
                    // The listener was added to the list and to each of its clips, so all of them
                    // are detached here before switching.
                    if (currentSelectedClipListUid != -1) { // remove the old listener
                    	ClipList lastClip = dataMgr.getClipList(currentSelectedClipListUid);
                        if (lastClip != null) {
                            lastClip.removePropertyChangeListener(pclClipList);
                            Vector<Clip> clips = lastClip.getClipsVector();
                            //remove a listener to each clip
                            for (Clip c : clips) {
                                c.removePropertyChangeListener(pclClipList);
                            }
                        }
                    }
                    // Conversion is needed because the UID is read from the model by model row,
                    // while getSelectedRow gives a view row.
                    int selectedRow = tableClipList.convertRowIndexToModel(tableClipList.getSelectedRow());
                    ClipListTableModel vm = (ClipListTableModel) tableClipList.getModel();
                    Integer uid = (Integer) vm.getValueAt(selectedRow, -1);
                    ClipList  clipList = dataMgr.getClipList(uid);
                    // The UID is recorded even when DataManager has no clip list for it, unlike
                    // the essence tables, which record only a UID whose item exists.
                    currentSelectedClipListUid = uid; //

                    int sltRowCnt = tableClipList.getSelectedRowCount();
                    int rowCnt = tableClipList.getRowCount();
                    
                    if (sltRowCnt > 1) {
                        clipListCnt.setText(rowCnt + " items (" + sltRowCnt + " selected)");     
                    } else { 
                        clipListCnt.setText(rowCnt + " item" + (rowCnt > 1 ? "s" : ""));
                    }
                    updateLibraryButtons();

                    // When the lookup fails, no listener is attached and the detail pane keeps its
                    // previous contents.
                    if (clipList != null) {  
                        clipList.addPropertyChangeListener(pclClipList);
                        Vector<Clip> clips = clipList.getClipsVector();
                        //add a listener to each clip
                        for (Clip c : clips) {
                        	// Null entries in the clip vector are skipped here, and also in
                        	// updateClipListDetailPan.
                        	if (c != null)
                                c.addPropertyChangeListener(pclClipList);
                        }
                        // update the detail pan
                        if (tabClipListPan.getComponentZOrder(clipusedinlistPanJs) == -1)
                            tabClipListPan.add(clipusedinlistPanJs, BorderLayout.EAST);
                        updateClipListDetailPan(clipList);
                    }
                    clipusedinlistPanJs.validate();
                    tabClipListPan.validate();
                }
            }
        });


        // 80-pixel rows hold the 100x75 thumbnails in the Thumbnail column.
        tableClipList.setRowHeight(80);
        
        tableClipList.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
       
    

        Object headerValue = "";
        int width = 0;
        boolean variableWidth = false;

        // Same rules as the video loop: Details has only a minimum and is the only resizable
        // column, the others are fixed, and header sorting is off.
        for (int i = 0; i < tableClipList.getColumnCount(); i++) {
                variableWidth = false;
                TableColumnExt col = tableClipList.getColumnExt(i);
                headerValue = col.getHeaderValue();
                
                // A 110-pixel column around a 100x75 thumbnail.
                if (headerValue.equals("Thumbnail")) {
                        width = 110;
                        col.setCellRenderer(new JThumbPanel(100, 75, false));
                } else if (headerValue.equals("Details")) {
                        width = 160;
                        col.setCellRenderer(new DetailRenderer());
                        variableWidth = true;
                } else if (headerValue.equals("Last Modified Date")) {
                        width = columnDateWidth;
                        col.setCellRenderer(new DateRenderer());
                } else if (headerValue.equals("Clip Count")) {
                        width = 110;
                        col.setCellRenderer(new ClipCountRenderer());
                }
                col.setWidth(width);
                col.setMinWidth(width);
                if (!variableWidth) {
                        col.setMaxWidth(width);                        
                }
                col.setResizable(variableWidth);
                col.setSortable(false);         
        }   

	}
        
       
   	/**
   	 * When the clip list tab is selected, the table should be
   	 * able to receive the keyboard inputs (ENTER, DELETE, ...).
   	 */
   	@Override
   	public boolean requestFocusInWindow() {
   		// Overridden so a focus request on this panel goes to the table of the visible tab. Index
   		// 0 is video, 1 audio, and any other value, including -1 when no tab is selected, goes to
   		// the clip list table.
   		switch (mediaBrowserTabs.getSelectedIndex()) {
	   		case 0: return tableVideo.requestFocusInWindow();
	   		case 1: return tableAudio.requestFocusInWindow();
	   		default: return tableClipList.requestFocusInWindow();
   		}
   	}

     
     /**
      * Rebuilds the clip list pane from scratch: removeAll, then the bold header, an HTML label
      * with the list's long text and clip count, then one label per non-null clip with its
      * thumbnail scaled to 96x54 beside its HTML description. clipList must be non-null, since it
      * is dereferenced at once.
      */
     private void updateClipListDetailPan(ClipList clipList) {
  		Vector<Clip> clips = clipList.getClipsVector();
         clipusedinlistPan.removeAll();
         JLabel pe = new JLabel("ClipList Details");
         pe.setFont(hmp.defaultBoldFont);
         clipusedinlistPan.add(pe);
         // The count includes any null entries in the vector, which the loop below skips without a
         // label.
         int clipCount = clips.size();
        
         StringBuilder sb = new StringBuilder();
         sb.append("<html>");
         sb.append(clipList.toLongString());
         // A list of 3 clips gives "Contains 3 clips:", a list of 1 gives "Contains 1 clip:".
         sb.append("<br>Contains ");
         sb.append(clipCount);
         sb.append(" clip");
         sb.append(clipCount > 1 ? "s" : "");
         sb.append(':');
         
         JLabel obj = new JLabel(sb.toString());
         clipList.isAutoPlay();

         clipusedinlistPan.add(obj);
         String descriptionHTML = "";
      
         // An empty list gets a single text label instead of thumbnails; the pane stays on the tab
         // either way.
         if (clipCount == 0) {
                 clipusedinlistPan.add(new JLabel("Clip List is Empty"));
         } else {
             for (Clip o : clips) {
                 if (o == null) {
                         continue;
                 }
                 Border overLabelBrdr = BorderFactory.createEmptyBorder(2,2,2,2);
                 ImageIcon noPreviewIcon = new ImageIcon(ImageManager.nopreviewThumb.getImage().getScaledInstance(96, 54, Image.SCALE_SMOOTH));
                
                 // Scaled anew on every rebuild with SCALE_SMOOTH to 96x54; every non-null clip
                 // must return a thumbnail icon.
                 Image  qImage = o.getThumbnail().getImage().getScaledInstance(96, 54, Image.SCALE_SMOOTH);
                	
                 descriptionHTML =  o.getDescriptionHTML();
                 
                 JLabel overLabel = new JLabel(descriptionHTML, new ImageIcon(qImage), JLabel.RIGHT);
                 
                 overLabel.setBorder(overLabelBrdr);

                 clipusedinlistPan.add(overLabel);
             }
         }

         // Only a repaint; the selection listener validates the scroll pane and tab after calling
         // this.
         clipusedinlistPan.repaint();
     }

     /**
      * Rebuilds the audio pane: header, HTML summary with how many clips use this audio, then one
      * clickable label per owning clip list. When no clip uses it, the pane is also removed from
      * the tab; otherwise it is added EAST if it is not already there.
      */
     private void updateAudioDetailPan(AudioEssence audio  ) {    	 
         Set<Clip> clips = audio.getClips();
         audiousedinlistPan.removeAll();
         audiousedinlistVector.removeAllElements();
         JLabel pe = new JLabel("Audio Details");
         pe.setFont(hmp.defaultBoldFont);
         audiousedinlistPan.add(pe);
        
         int cpl = clips.size();
         StringBuilder sb = new StringBuilder();
         sb.append("<html>");
         sb.append(audio.toString());
         // The number shown is the count of clips, so 2 clips in one list give "Contained in 2
         // cliplists:".
         sb.append("<br>Contained in ");
         sb.append(cpl);
         sb.append(" cliplist");
         sb.append(cpl > 1 ? "s" : "");
         sb.append(':');
         
         JLabel obj = new JLabel(sb.toString());  
        
         audiousedinlistPan.add(obj);
        
         if (clips.size() == 0) {
                 audiousedinlistPan.add(new JLabel("Audio Essence not used."));
                 tabAudioPan.remove(audiousedinlistPanJs);
         } else {
                 // getComponentZOrder returns -1 when the pane is not a child, which prevents
                 // adding it twice.
                 if ( tabAudioPan.getComponentZOrder(audiousedinlistPanJs) == -1)
                     tabAudioPan.add( audiousedinlistPanJs, BorderLayout.EAST);
                 for (Clip o: clips) {
                     // Owners are added once per clip with no duplicate check, so a clip list
                     // holding two clips that use this audio gets two labels.
                     ClipList clipListOwner = o.clipListOwner;
                     audiousedinlistVector.add(clipListOwner);
                 }

                 // The loop walks a clone, so adding labels is independent of later changes to the
                 // shared vector; null owners are skipped.
                 Vector<ClipList> clipLists = (Vector<ClipList>) audiousedinlistVector.clone();
                 for (ClipList clipList : clipLists) {
                         if (clipList == null) {
                                 continue;
                         }
                         Border overLabelBrdr = BorderFactory.createEmptyBorder(2,2,2,2);
                         
                         Image  qImage = clipList.getThumbnail().getImage().getScaledInstance(96, 54, Image.SCALE_SMOOTH);
                 
                         String descriptionHTML = clipList.getDescriptionHTML();
                 
                         JLabel overLabel = new JLabel(descriptionHTML, new ImageIcon(qImage), JLabel.RIGHT);
                         overLabel.setBorder(overLabelBrdr);
                         // The clip list UID is stored as the label's accessible name, the only
                         // link the click handler has back to the list, so it must stay a decimal
                         // integer string for Integer.valueOf.
                         overLabel.getAccessibleContext().setAccessibleName(String.valueOf(clipList.getUID()));
                         overLabel.addMouseListener(new MouseAdapter() {
                             public void mouseClicked(MouseEvent e) {

                                 JLabel source = (JLabel) e.getSource();

                                 // Double-click looks the list up again by UID and jumps to it in
                                 // the clip list tab; single clicks do nothing.
                                 if (e.getClickCount()>= 2) {
                                     ClipList clipList = dataMgr.getClipList(Integer.valueOf(source.getAccessibleContext().getAccessibleName()));
                                     selectClipListFromLib(clipList);
                                 }
                             }
                         });
                         audiousedinlistPan.add(overLabel);
                 }

         }

         // Only repaints; the audio selection listener validates the pane and tab afterwards.
         audiousedinlistPan.repaint();

     }

     /**
      * Same rebuild as updateAudioDetailPan, but each owning clip list is listed once, and the
      * time taken goes to the debug log.
      */
     private void updateVideoDetailPan(VideoEssence video ) {
    	 long t1 = System.currentTimeMillis();
    	 
         Set<Clip> clips = video.getClips();
         videousedinlistPan.removeAll();
         videousedinlistVector.removeAllElements();
         JLabel pe = new JLabel("Video Details");
         pe.setFont(hmp.defaultBoldFont);
         videousedinlistPan.add(pe);
 		
         // Same value as clipCount below: the number of clips, not of distinct lists.
         int cpl = video.getClips().size();
         StringBuilder sb = new StringBuilder();
         sb.append("<html>");
         sb.append(video.toString());
         sb.append("<br>Contained in ");
         sb.append(cpl);
         sb.append(" cliplist");
         sb.append(cpl > 1 ? "s" : "");
         sb.append(':');
         
         JLabel obj = new JLabel(sb.toString());
         videousedinlistPan.add(obj);
         String descriptionHTML = "";
      
         int clipCount = clips.size();
         // With no using clips the pane is emptied to a notice and removed from the tab, so the
         // notice itself is not seen.
         if (clipCount == 0) {
        	 videousedinlistPan.add(new JLabel("Video Essence not used."));
        	 tabVideoPan.remove(videousedinlistPanJs);
         } else {
         	 if ( tabVideoPan.getComponentZOrder(videousedinlistPanJs) == -1)
         		 tabVideoPan.add(videousedinlistPanJs, BorderLayout.EAST);
     		 for (Clip o: clips) {
     			 ClipList clipOwner = o.clipListOwner;
     			 // The contains check keeps one label per list: clips A and B in list 7 plus clip
     			 // C in list 9 give "Contained in 3 cliplists:" (the clip count) and two labels,
     			 // for 7 and 9.
     			 if (!videousedinlistVector.contains(clipOwner)) {
     				 videousedinlistVector.add(clipOwner);
     			 }
     		 }

     		 // Iterating a clone decouples the label loop from the shared field; null owners
     		 // produce no label.
     		 Vector<ClipList> clipLists = (Vector<ClipList>) videousedinlistVector.clone();
     		 for (ClipList clipList : clipLists) {
     			 if (clipList == null) {
                         continue;
                 }
                 Border overLabelBrdr = BorderFactory.createEmptyBorder(2,2,2,2);

                 Image  qImage = clipList.getThumbnail().getImage().getScaledInstance(96, 54, Image.SCALE_SMOOTH);
                 
                 descriptionHTML =  clipList.getDescriptionHTML();
                 
                 JLabel overLabel = new JLabel(descriptionHTML, new ImageIcon(qImage), JLabel.RIGHT);
                 overLabel.setBorder(overLabelBrdr);
                 // The UID travels in the accessible name for the double-click handler below.
                 overLabel.getAccessibleContext().setAccessibleName(String.valueOf(clipList.getUID()));
                 overLabel.addMouseListener(new MouseAdapter() {
                          public void mouseClicked(MouseEvent e) {
                                  
                                  JLabel source = (JLabel) e.getSource();
                                  
                                  // Double-click jumps to the owning list in the clip list tab via
                                  // selectClipListFromLib.
                                  if (e.getClickCount()>= 2) {
                                          ClipList clipList = dataMgr.getClipList(Integer.valueOf(source.getAccessibleContext().getAccessibleName()));
                                          selectClipListFromLib(clipList);
                                  }
                          }
                 });
                 videousedinlistPan.add(overLabel);
         }
         }

         videousedinlistPan.repaint();
         
         if (log.isDebugEnabled()) {
        	 long t2 = System.currentTimeMillis();
        	 log.debug("updateVideoDetailPan - Took " + (t2 - t1) + " ms");
         }
     }
     
     /*** Actions **/

     Action sortVideoOrderAction = new AbstractAction("Order: " + "Ascending") {
         private static final long serialVersionUID = 320L;

         // Shows a popup with Ascending and Descending check items, ticking the current one.
         // Choosing one stores the direction, renames this button and re-sorts the video model.
         // The event source must be the JButton, since the popup opens just below it.
         public void actionPerformed(ActionEvent e) {
             JPopupMenu popup = new JPopupMenu();
             JMenuItem menuItem = null;
            
             JCheckBoxMenuItem ctm = new JCheckBoxMenuItem(new AbstractAction("Ascending") {
                 private static final long serialVersionUID = 1L;

                 public void actionPerformed(ActionEvent e) {
                         selectedVideoSortOrderAscending = true; 
                         // Inside the item's Action, this refers to that item Action, whose NAME
                         // is "Ascending", so the button reads "Order: Ascending".
                         sortVideoOrderAction.putValue(Action.NAME, "Order: " + this.getValue(Action.NAME));
                         callSortVideoFunction();
                 }
                 });
                 if (selectedVideoSortOrderAscending) {
                         ctm.setSelected(true);
                 } 
                 popup.add(ctm);
                 
                 ctm = new JCheckBoxMenuItem(new AbstractAction("Descending") {
                 private static final long serialVersionUID = 1L;

                 public void actionPerformed(ActionEvent e) {
                         selectedVideoSortOrderAscending = false; 
                         sortVideoOrderAction.putValue(Action.NAME, "Order: " + this.getValue(Action.NAME));
                         callSortVideoFunction();
                 }
                 });
                 if (!selectedVideoSortOrderAscending) {
                         ctm.setSelected(true);
                 }            
                 popup.add(ctm);
                 
             JButton smnu = (JButton) e.getSource();
             popup.show(smnu, 0, smnu.getHeight());
         }
     };
        
     Action sortVideoAction = new AbstractAction("Sort: " + "By UID") {
         private static final long serialVersionUID = 320L;

         // Same popup pattern as the order button, with three keys: UID, name and SDI output
         // format. The chosen key is stored, shown as e.g. "Sort: By SDI Output Format", and
         // applied at once.
         public void actionPerformed(ActionEvent e) {
             JPopupMenu popup = new JPopupMenu();
             JMenuItem menuItem = null;
            
             JCheckBoxMenuItem ctm = new JCheckBoxMenuItem(new AbstractAction("By UID") {
                 private static final long serialVersionUID = 1L;

                 public void actionPerformed(ActionEvent e) {
                         selectedVideoSort = HMPObjectSorter.SORT_BY_UID; 
                         sortVideoAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
                         callSortVideoFunction();
                 }
                 });
                 if (selectedVideoSort == HMPObjectSorter.SORT_BY_UID ) {
                         ctm.setSelected(true);
                 } 
                 popup.add(ctm);
                 
                 ctm = new JCheckBoxMenuItem(new AbstractAction("By Name") {
                 private static final long serialVersionUID = 1L;

                 public void actionPerformed(ActionEvent e) {
                         selectedVideoSort = HMPObjectSorter.SORT_BY_NAME; 
                         sortVideoAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
                         callSortVideoFunction();
                 }
                 });
                 if (selectedVideoSort == HMPObjectSorter.SORT_BY_NAME ) {
                         ctm.setSelected(true);
                 }         
                 popup.add(ctm);
                 
                 ctm = new JCheckBoxMenuItem(new AbstractAction("By SDI Output Format") {
                 private static final long serialVersionUID = 1L;

                 public void actionPerformed(ActionEvent e) {
                         selectedVideoSort = HMPObjectSorter.SORT_BY_FORMAT; 
                         sortVideoAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
                         callSortVideoFunction();
                 }
                 });
                 if (selectedVideoSort == HMPObjectSorter.SORT_BY_FORMAT ) {
                         ctm.setSelected(true);
                 }         
                 popup.add(ctm);
             
             JButton smnu = (JButton) e.getSource();
             popup.show(smnu, 0, smnu.getHeight());
         }
     };
     Action sortAudioOrderAction = new AbstractAction("Order: " + "Ascending") {
         private static final long serialVersionUID = 320L;

         // Direction popup for the audio table; same rules as the video one, writing
         // selectedAudioSortOrderAscending.
         public void actionPerformed(ActionEvent e) {
             JPopupMenu popup = new JPopupMenu();
             JMenuItem menuItem = null;
            
             JCheckBoxMenuItem ctm = new JCheckBoxMenuItem(new AbstractAction("Ascending") {
                 private static final long serialVersionUID = 1L;

                 public void actionPerformed(ActionEvent e) {
                         selectedAudioSortOrderAscending = true; 
                         sortAudioOrderAction.putValue(Action.NAME, "Order: " + this.getValue(Action.NAME));
                         callSortAudioFunction();
                 }
                 });
                 if (selectedAudioSortOrderAscending) {
                         ctm.setSelected(true);
                 } 
                 popup.add(ctm);
                 
                 ctm = new JCheckBoxMenuItem(new AbstractAction("Descending") {
                 private static final long serialVersionUID = 1L;

                 public void actionPerformed(ActionEvent e) {
                         selectedAudioSortOrderAscending = false; 
                         sortAudioOrderAction.putValue(Action.NAME, "Order: " + this.getValue(Action.NAME));
                         callSortAudioFunction();
                 }
                 });
                 if (!selectedAudioSortOrderAscending) {
                         ctm.setSelected(true);
                 }            
                 popup.add(ctm);
                 
             JButton smnu = (JButton) e.getSource();
             popup.show(smnu, 0, smnu.getHeight());
         }
     };
        
     Action sortAudioAction = new AbstractAction("Sort: " + "By UID") {
         private static final long serialVersionUID = 320L;

         // Audio offers only UID and name as sort keys; there is no format item.
         public void actionPerformed(ActionEvent e) {
             JPopupMenu popup = new JPopupMenu();
             JMenuItem menuItem = null;
            
             JCheckBoxMenuItem ctm = new JCheckBoxMenuItem(new AbstractAction("By UID") {
                 private static final long serialVersionUID = 1L;

                 public void actionPerformed(ActionEvent e) {
                         selectedAudioSort = HMPObjectSorter.SORT_BY_UID; 
                         sortAudioAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
                         callSortAudioFunction();
                 }
                 });
                 if (selectedAudioSort == HMPObjectSorter.SORT_BY_UID ) {
                         ctm.setSelected(true);
                 } 
                 popup.add(ctm);
                 
                 ctm = new JCheckBoxMenuItem(new AbstractAction("By Name") {
                 private static final long serialVersionUID = 1L;

                 public void actionPerformed(ActionEvent e) {
                         selectedAudioSort = HMPObjectSorter.SORT_BY_NAME; 
                         sortAudioAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
                         callSortAudioFunction();
                 }
                 });
                 if (selectedAudioSort == HMPObjectSorter.SORT_BY_NAME ) {
                         ctm.setSelected(true);
                 }         
                 popup.add(ctm);
               
             JButton smnu = (JButton) e.getSource();
             popup.show(smnu, 0, smnu.getHeight());
         }
     };
     Action sortClipListOrderAction = new AbstractAction("Order: " + "Ascending") {
         private static final long serialVersionUID = 320L;

         // Direction popup for clip lists, writing selectedClipListSortOrderAscending and
         // re-sorting that table.
         public void actionPerformed(ActionEvent e) {
             JPopupMenu popup = new JPopupMenu();
             JMenuItem menuItem = null;
            
             JCheckBoxMenuItem ctm = new JCheckBoxMenuItem(new AbstractAction("Ascending") {
                 private static final long serialVersionUID = 1L;

                 public void actionPerformed(ActionEvent e) {
                         selectedClipListSortOrderAscending = true; 
                         sortClipListOrderAction.putValue(Action.NAME, "Order: " + this.getValue(Action.NAME));
                         callSortClipListFunction();
                 }
                 });
                 if (selectedClipListSortOrderAscending) {
                         ctm.setSelected(true);
                 } 
                 popup.add(ctm);
                 
                 ctm = new JCheckBoxMenuItem(new AbstractAction("Descending") {
                 private static final long serialVersionUID = 1L;

                 public void actionPerformed(ActionEvent e) {
                         selectedClipListSortOrderAscending = false; 
                         sortClipListOrderAction.putValue(Action.NAME, "Order: " + this.getValue(Action.NAME));
                         callSortClipListFunction();
                 }
                 });
                 if (!selectedClipListSortOrderAscending) {
                         ctm.setSelected(true);
                 }            
                 popup.add(ctm);
                 
             JButton smnu = (JButton) e.getSource();
             popup.show(smnu, 0, smnu.getHeight());
         }
     };
        
     Action sortClipListAction = new AbstractAction("Sort: " + "By UID") {
         private static final long serialVersionUID = 320L;

         // Three keys for clip lists, as for videos; choosing one stores the key, renames the
         // button and re-sorts.
         public void actionPerformed(ActionEvent e) {
             JPopupMenu popup = new JPopupMenu();
             JMenuItem menuItem = null;
            
             JCheckBoxMenuItem ctm = new JCheckBoxMenuItem(new AbstractAction("By UID") {
                 private static final long serialVersionUID = 1L;

                 public void actionPerformed(ActionEvent e) {
                         selectedClipListSort = HMPObjectSorter.SORT_BY_UID; 
                         sortClipListAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
                         callSortClipListFunction();
                 }
                 });
                 if (selectedClipListSort == HMPObjectSorter.SORT_BY_UID ) {
                         ctm.setSelected(true);
                 } 
                 popup.add(ctm);
                 
                 ctm = new JCheckBoxMenuItem(new AbstractAction("By Name") {
                 private static final long serialVersionUID = 1L;

                 public void actionPerformed(ActionEvent e) {
                         selectedClipListSort = HMPObjectSorter.SORT_BY_NAME; 
                         sortClipListAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
                         callSortClipListFunction();
                 }
                 });
                 if (selectedClipListSort == HMPObjectSorter.SORT_BY_NAME ) {
                         ctm.setSelected(true);
                 }         
                 popup.add(ctm);
                 
                 ctm = new JCheckBoxMenuItem(new AbstractAction("By SDI Output Format") {
                 private static final long serialVersionUID = 1L;

                 public void actionPerformed(ActionEvent e) {
                         selectedClipListSort = HMPObjectSorter.SORT_BY_FORMAT; 
                         sortClipListAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
                         callSortClipListFunction();
                 }
                 });
                 if (selectedClipListSort == HMPObjectSorter.SORT_BY_FORMAT ) {
                         ctm.setSelected(true);
                 }         
                 popup.add(ctm);
             
             JButton smnu = (JButton) e.getSource();
             popup.show(smnu, 0, smnu.getHeight());
         }
     };


     /**
      * new clip list submenu choices
      */
    private Action newClipListAction = new AbstractAction("New") {
        private static final long serialVersionUID = 320L;
        // Shows one check item per format index 0 to 5, labelled from VideoFormat.FORMAT_STRINGS.
        // Formats that DataManager marks unavailable are disabled and suffixed " (No Essences
        // available)". FORMAT_STRINGS and formats_available must both have at least six entries.
        public void actionPerformed(ActionEvent e) {
			JButton smnu = (JButton) e.getSource();
			JPopupMenu popup = new JPopupMenu();
			int n[] = {0, 1, 2, 3, 4, 5};
			JMenuItem ctm = null;            
			for (int i : n) {
				ctm = new JCheckBoxMenuItem(new AbstractAction(VideoFormat.FORMAT_STRINGS[i]) {
					private static final long serialVersionUID = 1L;
					public void actionPerformed(ActionEvent e) {
						JMenuItem mi = (JMenuItem) e.getSource();
						try {
							// The format index reaches this handler through the item's action
							// command, set once the item is built, and is parsed back here.
							int format = Integer.valueOf(mi.getActionCommand());
							log.info("New ClipList format: " + format);
							// A clip list with free UIDs for itself and one clip is built,
							// registered, and committed clip first, then opened in the modal
							// editor with the chosen format; picking index 2 edits a new list in
							// format 2. Card disk usage is requested after the editor closes.
							ClipList cl = new ClipList();

							cl.setUID(dataMgr.getAvailableUID(DataManager.CLIPLIST));
							Clip c = new Clip(dataMgr.getAvailableUID(DataManager.CLIP));
							cl.addClip(c);
							dataMgr.add(cl);
							dataMgr.add(c);
							c.commit();
							cl.commit();
							editClipList(cl, format);
							getCard().commandGetDiskUsage();
						} catch (Exception ex) {
							ErrorDialog.showErrorDialog(hmp,
								"I/O error", 
								"An error has occured while editing ClipList.",	
								ex);
						}
					}
				});
				// The loop index becomes the action command that the item's handler parses back
				// into the format.
				ctm.setActionCommand(String.valueOf(i));
				if (!dataMgr.formats_available[i]) {
					ctm.setEnabled(false);
					ctm.setText(ctm.getText() + " (No Essences available)");
				}
				popup.add(ctm);
			}
			popup.show(smnu, 0, smnu.getHeight());
        }
    };

    /**
     * Opens the 'VideoEssence properties' dialog.
     */
    private Action editVideoEssenceAction = new AbstractAction("Edit") {
        private static final long serialVersionUID = 320L;

        public void actionPerformed(ActionEvent e) {
        	// The isEnabled check matters because double-click and ENTER call this Action
        	// directly, not through the button, so during playback or with no selected row those
        	// gestures do nothing.
        	if(!editVideoEssenceAction.isEnabled()) return;
			try {
				// Editing uses only the first selected row, even when several are selected.
				if (tableVideo.getSelectedRows().length > 0) {
					editVideoEssence(tableVideo);
				}
			} catch (Exception ex) {
				ErrorDialog.showErrorDialog(hmp,
						"I/O error",
						"An error has occured while editing VideoEssence.",
						ex);
			}
        }
    };

    /**
     * Opens the 'ClipList properties' dialog.
     */
    private Action editClipListAction = new AbstractAction("Edit") {
        private static final long serialVersionUID = 320L;

        public void actionPerformed(ActionEvent e) {
        	// Same guard as the video edit: keyboard and mouse paths reach here even while the
        	// button is disabled.
        	if(!editClipListAction.isEnabled()) return;
			try {
				int[] selection = tableClipList.getSelectedRows();
				if (selection.length > 0) {
					// Read through the table, so the view row is mapped to the model row before
					// the UID at column -1 is taken; only the first selected row is edited.
					Integer v = (Integer) tableClipList.getValueAt(
							selection[0],
							-1);
					ClipList clipList = dataMgr.getClipList(v);
					// The list is reopened in its own stored format, unlike New, which passes the
					// format chosen in the popup.
					editClipList(clipList, clipList.getFormatNumber());
				}
			} catch (Exception ex) {
				ErrorDialog.showErrorDialog(hmp,
						"I/O error",
						"An error has occured while editing ClipList.",
						ex);
			}
        }
    };

    /**
     * Deletes the selected clip list(s) from the library.
     */
    private Action deleteClipListAction = new AbstractAction("Delete") {
        private static final long serialVersionUID = 320L;

        public void actionPerformed(ActionEvent e) {
			// The delete and its confirm dialog run on a pool thread; deleteClipLists restores the
			// cursor and buttons in its own finally.
			ThreadPool.start(new Runnable() {
				public void run() {
					deleteClipLists();
				}
			}, "Delete clip list action");
        }
    };

    /**
     * Deletes the selected Video Essence from the database.
     */
    public Action deleteVideoEssenceAction = new AbstractAction("Delete") {
        private static final long serialVersionUID = 320L;

        public void actionPerformed(ActionEvent e) {
			// Runs on a pool thread. After a delete, "loadVideoEssences" is fired on the card's
			// change support with old "false" and new "true"; the values differ, so listeners are
			// notified. The finally restores the cursor and re-enables playback and record after
			// any answer or failure.
			ThreadPool.start(new Runnable() {
				public void run() {					
					try {
						deleteVideoEssences(tableVideo);
                        getCard().pcs.firePropertyChange("loadVideoEssences", "false", "true");						
					} catch (Exception ex) {
						ErrorDialog.showErrorDialog(hmp,
								"I/O error", 
								"An error has occured while deleting.",	
								ex);
					} finally {
						setCursor(Cursor.getDefaultCursor());						
						hmp.enablePlaybackButton(true);
						hmp.enableRecordButton(true);
					}
				}
			}, "Delete Video Essence Action");          
        }
    };

    /**
     * Deletes the selected Audio Essence from the database.
     */
    public Action deleteAudioEssenceAction = new AbstractAction("Delete") {
        private static final long serialVersionUID = 320L;

        public void actionPerformed(ActionEvent e) {
        	// Same flow as the video delete, firing "loadAudioEssences"; its finally also undoes
        	// the wait cursor and disabled buttons set inside deleteAudioEssences.
        	ThreadPool.start(new Runnable() {
				public void run() {					
					try {
						deleteAudioEssences(tableAudio);
                        getCard().pcs.firePropertyChange("loadAudioEssences", "false", "true");						
					} catch (Exception ex) {
						ErrorDialog.showErrorDialog(hmp,
								"I/O error", 
								"An error has occured while deleting.",	
								ex);
					} finally {
						setCursor(Cursor.getDefaultCursor());						
						hmp.enablePlaybackButton(true);
						hmp.enableRecordButton(true);
					}
				}
			}, "Delete audio essence action");          
        }
    };

    /**
     * Opens the 'Audio properties' dialog.
     */
    private Action editAudioEssenceAction = new AbstractAction("Edit") {
        private static final long serialVersionUID = 320L;

        public void actionPerformed(ActionEvent e) {
        	// As with the other edit Actions, double-click and ENTER invoke this directly, so the
        	// enabled check enforces the stopped-playback rule.
        	if(!editAudioEssenceAction.isEnabled()) return;
			try {
				if (tableAudio.getSelectedRows().length > 0) {
					// Only the first selected row is edited.
					editAudioEssence(tableAudio);
				}
			} catch (Exception ex) {
				ErrorDialog.showErrorDialog(hmp,
						"I/O error",
						"An error has occured while editing AudioEssence.",
						ex);
			}
        }
    };


	/**
	 * This listener fires a repaint on all the text Labels containing the rollover image.
	 * Thus animating them.
	 */
	ImageCache.ImageListener smallThrobberImageListener = new ImageCache.ImageListener() {
        public void imageChanged(ImageCache.SmartImage image) {
            
            // Returns early if the labels are not yet set; otherwise repaints all three count
            // labels on each image change.
            if (audioListCnt == null) {
                return;
            }
            audioListCnt.repaint();
            videoListCnt.repaint();
            clipListCnt.repaint();
        }
    };
    
    /**
     * Sorts the video list panel based on the
     * sort and order parameters.
     */
    public void callSortVideoFunction() {
    	// Builds a fresh HMPObjectSorter from the current video key and direction and reorders the
    	// model's rows. The model must be a DefaultTableModel, as the cast requires.
    	sortAllRowsBy(
    			(DefaultTableModel) tableVideo.getModel(),
    			new HMPObjectSorter(selectedVideoSort, selectedVideoSortOrderAscending));
    	tableVideo.repaint();
    }

    /**
     * Sorts the audio list panel based on the
     * sort and order parameters.
     */
    public void callSortAudioFunction() {
    	// Same as the video sort, using the audio key and direction.
    	sortAllRowsBy(
    			(DefaultTableModel) tableAudio.getModel(),
    			new HMPObjectSorter(selectedAudioSort, selectedAudioSortOrderAscending));
    	tableAudio.repaint();
    }

    /**
     * Sorts the ClipList list panel based on the
     * sort and order parameters.
     */
    public void callSortClipListFunction() {
    	// Same as the video sort, using the clip list key and direction.
    	sortAllRowsBy(
    			(DefaultTableModel) tableClipList.getModel(),
    			new HMPObjectSorter(selectedClipListSort, selectedClipListSortOrderAscending));
    	tableClipList.repaint();
    }
    
    /**
     * @param dtm the table model to sort
     * @param comparator the comparator to be used to sort the data
     */
    private void sortAllRowsBy(final DefaultTableModel dtm, final Comparator<HMPObjectInterface> comparator) {
		// Sorts the model's own data vector, so the model is reordered rather than a view; every
		// element of that vector must be an HMPObjectInterface for the comparator, which the raw
		// cast does not check. Only an update event follows, so selected row indices stay where
		// they were while their contents change.
		Collections.sort((Vector) dtm.getDataVector(), comparator);
		final int rowCount = dtm.getRowCount();
		// Signals that rows 0 through rowCount have new contents, so the table repaints them
		// without a structure change.
		dtm.fireTableRowsUpdated(0, rowCount);
	}

    /**
     * Enables or disables the library actions according to the playback
     * status, the card's audio option and the selections in the three
     * library tables. Called when the selection of these tables changes.
     */
    public void updateLibraryButtons() {
        // The edit and delete rules share three facts: playback stopped (status 0), the card's
        // audio option, and a selected row per table. With playback running and a video selected,
        // edit and delete video are off while export video stays on. Import video is enabled on
        // every call. getCard() must return a card here.
        long t1 = System.currentTimeMillis();

        //get requires 1) playback stopped
        //             2) card has audio option
        //             3) row is selected
        boolean stopped = hmp.getPlaybackStatus() == 0;	  
        boolean cardHasAudio = getCard().getCardOption().getAudioOption();
        boolean haveVideoRowSelected = (tableVideo.getSelectedRowCount() > 0);
        boolean haveAudioRowSelected = (tableAudio.getSelectedRowCount() > 0);
        boolean haveClipListRowSelected = (tableClipList.getSelectedRowCount() > 0);
       
        // video
        this.editVideoEssenceAction.setEnabled(stopped && haveVideoRowSelected);
        this.deleteVideoEssenceAction.setEnabled(stopped && haveVideoRowSelected);
        hmp.importVideoMediaAction.setEnabled(true);
        hmp.exportVideoAction.setEnabled(haveVideoRowSelected);
        
        // audio
        this.editAudioEssenceAction.setEnabled(stopped && haveAudioRowSelected);
        // Deleting audio also needs the card's audio option, unlike editing audio.
        this.deleteAudioEssenceAction.setEnabled(stopped
    			&& cardHasAudio
    			&&	haveAudioRowSelected);
        hmp.exportAudioAction.setEnabled(cardHasAudio
    			&&	haveAudioRowSelected);
        
        // clip list
        this.newClipListAction.setEnabled(stopped);
        this.editClipListAction.setEnabled(stopped && haveClipListRowSelected);
        this.deleteClipListAction.setEnabled(stopped && haveClipListRowSelected);
        hmp.exportClipListAction.setEnabled(haveClipListRowSelected);
        
        // library panel
        getCard().setAllowEditing(stopped);
        getCard().setAllowAudioEditing(cardHasAudio);
        
        // audio tab is always displayed, but may be disabled
        this.mediaBrowserTabs.setEnabledAt(1, cardHasAudio);
        
        long t2 = System.currentTimeMillis();
        if (log.isDebugEnabled()) log.debug("updateLibraryButtons - Took " + (t2 - t1) + " ms");
    
    }

    /**
     * 
     * @param c the clip list 
     * @param format the video format of the clip list
     * @throws Exception 
     */
    private void editClipList(ClipList c, int format) throws Exception {
    	// The modal dialog blocks until closed. Every Exception from building or showing it is
    	// caught and logged here, so callers receive none from this method; one whose message is
    	// exactly "Corrupted ClipList" is also passed with a notice text to U.errmsg.
    	try {
	        JDialog dlg = new ClipListPropertiesPanel(hmp, c, format) ;
	        dlg.setLocationRelativeTo(hmp);
	        dlg.setModal(true);
	        dlg.setVisible(true);

    	}
    	catch (Exception e) {
    		log.error("error editing ClipList", e);
    		if ("Corrupted ClipList".equals(e.getMessage())) {
    			U.errmsg(MediaBrowserPanel.this, "This clip list seems corrupted, it contains no inner clips.");
    		}
    	}
    }
    
    /**
     * 
     * @param table the audio table 
     * @throws Exception 
     */
    private void editAudioEssence(JXTable table) throws Exception {
		// Only the first selected row is used; the audio dialog receives the UID itself rather
		// than a looked-up essence.
		int[] selection = table.getSelectedRows();
		if (selection.length > 0) {
			Integer aeUID = (Integer) table.getValueAt(selection[0], -1);

			JDialog dlg = new AudioPropertiesPanel(hmp, aeUID);
			dlg.setLocationRelativeTo(hmp);
			dlg.setModal(true);
			dlg.setVisible(true);
		}
    }
    
    /**
     * 
     * @param table the video table 
     */
    private void editVideoEssence(JTable table) {
        // Looks the essence up by the first selected row's UID and opens the modal properties
        // dialog for it.
        int[] selection = table.getSelectedRows();
        if (selection.length > 0) {
        	Integer uid = (Integer) table.getValueAt(selection[0], -1);
        	
            VideoEssence v = dataMgr.getVideoEssence(uid);
            
            JDialog dlg = new VideoPropertiesPanel(hmp, v);
            dlg.setLocationRelativeTo(hmp);
            dlg.setModal(true);
            dlg.setVisible(true);
        }
    }

    /**
     * Deletes the selected Video Essence from the database.
     * This method is synchronized to make sure only one delete thread is called at the time.
     * @throws Exception 
     */
    private synchronized void deleteVideoEssences(JTable table) throws Exception {

		// synchronized on the panel, so deletes started on several pool threads run one at a time.
		// onDiskMedia becomes true only after deleteVideo returns, and only then does the finally
		// refresh the card summary's disk data.
		boolean onDiskMedia = false;
		
		try {
			String title, message;
	        
	        int[] selection = table.getSelectedRows();
	        Integer[] list = new Integer[selection.length];
	        int referencedClipCount = 0;
	        int referencedAudioCount = 0;
	        int referencedAudioClipCount = 0;
	        boolean linkedAudio = false;
	        
	        // For each selected row: read the UID, add its referencing clip count, and, if a
	        // linked audio essence exists, count it and add that audio's referencing clips. Two
	        // videos, one with 2 clips and linked audio used by 1 clip, one unlinked with 3 clips,
	        // give 5, 1 and 1 with linkedAudio true.
	        for (int i=0; i<selection.length; i++) {
	        	list[i] = (Integer)table.getValueAt(selection[i],-1);
	        	referencedClipCount += VideoEssenceHelper.getReferencedClipsSize(list[i]);
				AudioEssence linkedAudioEssence = VideoEssenceHelper.getLinkedAudioEssences(list[i]);
				if (linkedAudioEssence != null) {
					referencedAudioCount++;
					referencedAudioClipCount += AudioEssenceHelper.getReferencedClipsSize(linkedAudioEssence.getUID());
					linkedAudio = true;
				}
	        }
	        if (list.length > 0) {
	        	if (referencedClipCount > 0) {
	        		title = "Deleting referenced media";
	        	} else {
	        		title = "Deleting unreferenced media";
	        	}
	        	// The message is chosen by three facts: any linked audio, more than one selected,
	        	// any referencing clip.
	        	if (linkedAudio) {
		        	if (list.length > 1) {
		        		if (referencedClipCount > 0) {
		        			// %1$s is reused so the selection count appears twice; with the
		        			// example above the text begins "The 2 selected video essences
		        			// contains 1 linked audio essences".
		        			message = String.format("The %1$s selected video essences contains %2$s linked audio essences that will be removed. " +
		        					"The %1$s selected video essences are referenced by %3$s clip(s) and the %2$s linked audio essences are referenced by %4$s clip(s)\n" +
		        					"If you decide to delete these essences, the video and linked audio reference to these clips will be removed.\n" +
		        					"Do you still want to delete these essences?", 
		        					list.length,
		        					referencedAudioCount,
		        					referencedClipCount,
		        					referencedAudioClipCount );
		        		} else {
		        			message = "The selected video essences are linked to audio essences.\n" +
		        					"Are you sure you want to delete the selected video essences and linked audio essences?";
		        		}
		        	} else {
		        			AudioEssence a = dataMgr.getAudioEssence(list[0]);
		        			VideoEssence v = dataMgr.getVideoEssence(list[0]);
		        			if (referencedClipCount > 0) {
			        			message = String.format("The video essence \'%s\' is referenced by %s clip(s) and linked to the audio essence \'%s\' referenced by %s clip(s).\n" +
			        					"If you decide to delete this essence, all the referenced clips and cliplists will also be erased and" +
			        					" the linked audio reference will be removed.\n" +
			        					"Do you still want to delete the essence?",
			        					v,
			        					referencedClipCount, 
			        					a,
			        					referencedAudioClipCount);
		        			} else {
			        			message = String.format("Are you sure you want to delete the video essence \'%s\' and the linked audio essence \'%s\'?",
			        					v,
			        					a);
		        			}
					}
	        	} else if (list.length > 1) {
	        		if (referencedClipCount > 0) {
	        			message = String.format("The %s selected video essences are referenced by %s clip(s)\n" +
	        					"If you decide to delete these essences, all the referenced clips and cliplists will also be erased.\n" +
	        					"Do you still want to delete these essences?", 
	        					list.length,
	        					referencedClipCount);
	        		} else {
	        			message = "Are you sure you want to delete the selected video essences?";
	        		}
	        	} else {
	        		VideoEssence v = dataMgr.getVideoEssence(list[0]);
	        		if (referencedClipCount > 0) {
	        			message = String.format("The video essence \'%s\' is referenced by %s clip(s)\n" +
	        					"If you decide to delete this essence, all the referenced clips will also be erased.\n" +
	        					"Do you still want to delete the essence?", 
	        					v,
	        					referencedClipCount);
	        		} else {
	        			message = String.format("Are you sure you want to delete the video essence \'%s\'?",
	        					v);
	        		}
	        	}
	        	// The dialog is shown from the pool thread and blocks it until answered.
	        	switch (JOptionPane.showConfirmDialog(MediaBrowserPanel.this, message, title, JOptionPane.YES_NO_OPTION)) {
					case JOptionPane.YES_OPTION:
				        // The wait cursor and disabled buttons are undone by
				        // deleteVideoEssenceAction's finally, not here.
				        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));						
						hmp.enablePlaybackButton(false);
						hmp.enableRecordButton(false);

						try {
			            	List<VideoEssence> l = new ArrayList<VideoEssence>();
			            	VideoEssence v;
							// UIDs no longer known to DataManager are skipped, so the list may be
							// shorter than the selection.
							for (int i = 0; i < list.length; i++) {
								v = dataMgr.getVideoEssence(list[i]);
								if (v != null) {
									l.add(v);
								}
							}
							dataMgr.deleteVideo(l);
							onDiskMedia = true;
						} catch (Exception ex) {
							log.error("deleteEssenceAction.actionPerformed", ex);
							// An FTP reply code from the enterprisedt library is appended only
							// when the failure is an FTPException.
							ErrorDialog.showErrorDialog(
									hmp,
									"Error deleting media",
									"An error has occurred while deleting the media. " + 
									((ex instanceof FTPException) ?	("FTP reply code: " + ((FTPException) ex).getReplyCode()) : ""), 
									ex);
						}
						break;
					// No returns before the disk-usage request, though the finally still runs with
					// onDiskMedia false; closing the dialog (CLOSED_OPTION) takes the default
					// branch and does reach the request.
					case JOptionPane.NO_OPTION:
						// nothing deleted, the disk usage is not requested
						return;
					default:
						break;
				}
	        }
		} finally {
			// Refreshes the summary only after a successful deleteVideo.
			if (onDiskMedia) {
				hmp.getCardSummaryPanel().refreshDiskData();
			}
		}

		// Reached after Yes, after a closed dialog, and when the selection was empty.
		getCard().commandGetDiskUsage();
    }

    /**
     * Selects the given clip list in the clip list table and shows it.
     * @param c the clip list to select
     */
	public void selectClipListFromLib(ClipList c) {    	
    	// Scans the clip list table from the last view row upward and acts on the first match
    	// found from the bottom: shows the library via hmp.librarybtn, switches to tab 2, selects
    	// the row, which fires the clip list selection listener and rebuilds its detail pane, and
    	// scrolls the row into view. With no match nothing changes.
    	for (int i= tableClipList.getRowCount()-1; i >= 0; i--) {
    		if (((Integer) tableClipList.getValueAt(i, -1)) == c.getUID()) {
    			hmp.librarybtn.doClick();
    			mediaBrowserTabs.setSelectedIndex(2);
    			tableClipList.setRowSelectionInterval(i, i);

    			// Scroll to the line found
    			tableClipList.scrollRectToVisible(tableClipList.getCellRect(i, 0, true));
    			return;
    		}
    	}
    }
	
    /**
     * Deletes the selected Audio Essence from the database.
     * @throws Exception 
     */
    private synchronized void deleteAudioEssences(JXTable table) throws Exception {
		// Same confirm-then-delete flow as deleteVideoEssences, counting linked video essences
		// instead. The finally asks for disk usage after every outcome, No and failures included,
		// and there is no summary refresh on this path.
		try {
			String title, message;
	        
	        int[] selection = table.getSelectedRows();
	        Integer[] list = new Integer[selection.length];
	        int referencedClipCount = 0;
	        int referencedVideoCount = 0;
	        int referencedVideoClipCount = 0;
	        boolean linkedVideo = false;
	        // Per selected row: UID, clips referencing the audio, and, for a linked video, a count
	        // of it plus its referencing clips.
	        for (int i=0; i<selection.length; i++) {
	        	list[i] = (Integer)table.getValueAt(selection[i],-1);
	        	referencedClipCount += AudioEssenceHelper.getReferencedClipsSize(list[i]);
				VideoEssence linkedVideoEssence = AudioEssenceHelper.getLinkedVideoEssences(list[i]);
				if (linkedVideoEssence != null) {
					referencedVideoCount++;
					referencedVideoClipCount += VideoEssenceHelper.getReferencedClipsSize(linkedVideoEssence.getUID());
					linkedVideo = true;
				}
	        }
	        if (list.length > 0) {
	        	if (referencedClipCount > 0) {
	        		title = "Deleting referenced media";
	        	} else {
	        		title = "Deleting unreferenced media";
	        	}
	        	// Six messages, chosen by linked video, more than one selected, and any
	        	// referencing clip.
	        	if (linkedVideo) {
		        	if (list.length > 1) {
		        		if (referencedClipCount > 0) {
		        			message = String.format("The %1$s selected audio essences contains %2$s linked video essences that will be removed. " +
		        					"The %1$s selected audio essences are referenced by %3$s clip(s) and the %2$s linked video essences are referenced by %4$s clip(s)\n" +
		        					"If you decide to delete these essences, the audio and linked video reference to these clips will be removed.\n" +
		        					"Do you still want to delete these essences?", 
		        					list.length,
		        					referencedVideoCount,
		        					referencedClipCount,
		        					referencedVideoClipCount );
		        		} else {
		        			message = "The selected audio essences are linked to video essences.\n" +
		        					"Are you sure you want to delete the selected audio essences and linked video essences?";
		        		}
		        	} else {
		        			AudioEssence a = dataMgr.getAudioEssence(list[0]);
		        			VideoEssence v = dataMgr.getVideoEssence(list[0]);
		        			if (referencedClipCount > 0) {
			        			message = String.format("The audio essence \'%s\' is referenced by %s clip(s) and linked to the video essence \'%s\' referenced by %s clip(s).\n" +
			        					"If you decide to delete this essence, " +
			        					"the audio reference to these clips and the linked video referenced will be removed.\n" +
			        					"Do you still want to delete the essence?",
			        					a,
			        					referencedClipCount, 
			        					v,
			        					referencedVideoClipCount);
		        			} else {
			        			message = String.format("Are you sure you want to delete the audio essence \'%s\' and the linked video essence \'%s\'?",
			        					a,
			        					v);
		        			}
					}
	        	} else if (list.length > 1) {
	        		if (referencedClipCount > 0) {
	        			message = String.format("The %s selected audio essences are referenced by %s clip(s)\n" +
	        					"If you decide to delete these essences, the audio reference to these clips will be removed.\n" +
	        					"Do you still want to delete these essences?", 
	        					list.length,
	        					referencedClipCount);
	        		} else {
	        			message = "Are you sure you want to delete the selected audio essences?";
	        		}
	        	} else {
	        		AudioEssence a = dataMgr.getAudioEssence(list[0]);
	        		if (referencedClipCount > 0) {
	        			message = String.format("The audio essence \'%s\' is referenced by %s clip(s)\n" +
	        					"If you decide to delete this essence, the audio reference to these clips will be removed.\n" +
	        					"Do you still want to delete the essence?", 
	        					a,
	        					referencedClipCount);
	        		} else {
	        			message = String.format("Are you sure you want to delete the audio essence \'%s\'?",
	        					a);
	        		}
	        	}
	        	// CLOSED_OPTION matches no case, so closing the dialog deletes nothing, as No and
	        	// Cancel do.
	        	switch (JOptionPane.showConfirmDialog(MediaBrowserPanel.this, message, title, JOptionPane.YES_NO_OPTION)) {
					case JOptionPane.YES_OPTION:
				        // The cursor and buttons changed here are restored by
				        // deleteAudioEssenceAction's finally.
				        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));						

						hmp.enablePlaybackButton(false);
						hmp.enableRecordButton(false);
						
						try {
			            	List<AudioEssence> l = new ArrayList<AudioEssence>();
			            	AudioEssence v;
							// Essences missing from DataManager are left out of the delete list.
							for (int i = 0; i < list.length; i++) {
								v = dataMgr.getAudioEssence(list[i]);
								if (v != null) {
									l.add(v);
								}
							}
							dataMgr.deleteAudio(l);
						} catch (Exception ex) {
							log.error("deleteEssenceAction.actionPerformed", ex);
							ErrorDialog.showErrorDialog(
									hmp,
									"Error deleting media",
									"An error has occurred while deleting the media. " + 
									((ex instanceof FTPException) ?	("FTP reply code: " + ((FTPException) ex).getReplyCode()) : ""), 
									ex);
						}
						break;
					case JOptionPane.NO_OPTION:
					case JOptionPane.CANCEL_OPTION:
						break;
				}
	        }
		} finally {
			getCard().commandGetDiskUsage();
		}
    }

    /**
     * Unlike the essence deletes, there are no reference checks: one confirmation names the
     * selected lists and Yes deletes them all. Its finally restores the cursor and buttons itself,
     * since the calling Action has no finally of its own.
     */
    private synchronized void deleteClipLists() {
		ClipList p;
		try {
            String title, message;
            
            int[] selection = tableClipList.getSelectedRows();
            Integer[] list = new Integer[selection.length];
            // UIDs are read through the table, so each view row is mapped to its model row.
            for (int i=0; i<selection.length; i++) {
            	list[i] = (Integer)tableClipList.getValueAt(selection[i],-1);
            }
            title = "Deleting Clip Lists";

            message = "Are you sure you want to delete the following Clip Lists: ";
            // With 13 lists selected the message shows the first 10 as "UID - description" lines,
            // followed by "(plus 3 more)".
            final int maxListLimit = 10; // limit the number of clip lists listed in the dialog
			for (int i = 0 ; i < list.length && i < maxListLimit ; i++) {
				// Each looked-up list is dereferenced, so every selected UID must exist in
				// DataManager.
				p = dataMgr.getClipList(list[i]);
				message += ("\n" + p.getUID() + " - " + p.getDescription()); 
			}			
			if (list.length > maxListLimit) {
				message += ("\n(plus " + (list.length - maxListLimit) + " more)");
			}
			
            // Parented to the main window rather than this panel, unlike the essence delete
            // dialogs.
            switch (JOptionPane.showConfirmDialog(hmp, message, title, JOptionPane.YES_NO_OPTION)) {
                case JOptionPane.YES_OPTION:
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    hmp.enablePlaybackButton(false);
                    hmp.enableRecordButton(false);

                    List<ClipList> l = new ArrayList<ClipList>();
                    // Lists are collected in selection order and handed to DataManager in one
                    // call.
                    for (int i = 0; i < list.length; i++) {
                    	Integer uid = list[i];
                    	l.add(dataMgr.getClipList(uid.intValue()));
                    }
                    dataMgr.deleteClipList(l);
					// A TableModelEvent carrying only the source means every row may have changed;
					// JTable then clears its selection and re-reads the model.
					TableModel m = tableClipList.getModel();
					tableClipList.tableChanged(new TableModelEvent(m));

                    // Old and new values differ, so "loadCliplists" is delivered to the card's
                    // listeners.
                    getCard().pcs.firePropertyChange("loadCliplists", "false", "true");
                
                    break;

                // No and Cancel fall out of the switch with nothing deleted; the finally still
                // runs.
                case JOptionPane.NO_OPTION:
                case JOptionPane.CANCEL_OPTION:
            }

        } catch (Exception ex) {
            ErrorDialog.showErrorDialog(hmp, "I/O error", "An error has occured while editing ClipList.", ex);
        } finally {
            // Runs after every outcome: cursor and buttons are restored and the card is asked for
            // disk usage, even when nothing was deleted.
            setCursor(Cursor.getDefaultCursor());

            hmp.enablePlaybackButton(true);
            hmp.enableRecordButton(true);

            getCard().commandGetDiskUsage();
        }
    }
    
    /**
     * Fetches the card from the ConnectionManager singleton on every call instead of caching it in
     * a field.
     */
    private Card getCard() {
    	return ConnectionManager.getInstance().getCard();
    }

}
