package com.briberia.densite.card.HMP.ui;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.tools.streaming.ui.AlmPlayer;
import com.briberia.densite.tools.streaming.ui.AudioScaleControl;
import com.briberia.densite.tools.streaming.ui.AudioScaleControlParent;
import com.briberia.densite.tools.streaming.ui.ThumbnailPlayer;
import com.briberia.icontrol.beans.DashItemInfo;
import com.briberia.icontrol.beans.DashItemInterface;
import com.briberia.icontrol.beans.DashItemStatus;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTComboBox;
import com.briberia.icontrol.beans.MTDashBoard3;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.beans.view.CustomizedRadio;
import com.briberia.icontrol.panel.MTGenericPanel;
import com.briberia.icontrol.panel.MultiMenuCollapsablePanel;
import com.briberia.icontrol.panel.tools.OptionPanelListener;
import com.briberia.icontrol.service.IC_StringKeys;
import com.briberia.icontrol.service.MTParameter;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

public class HMP1801_95 extends MultiMenuCollapsablePanel implements
		HMP1801_0095Interface, ActionListener, AudioScaleControlParent, OptionPanelListener,
		TreeSelectionListener {
	
	private static Logger log = Logger.getLogger(HMP1801_95.class);
	private static final String[] ALM_PLAYER_TXT = {"OFF", "RALM"};
			
	private int[] 				vdcpCmd;
	private int        streamEnableVal;
	private int[]      meterStatus;
	private AlmPlayer[] vuMeters;
	private AudioScaleControl asc;
	private JButton[]  mBtnReset;
	private SelectionListenerImpl selListener;
	
	// rows: video format group, columns: thumbnail size
	private static final int[][] HEIGHT_PLAYER = {
		{60, 120, 240},
		{60, 120, 216},
		{67, 135, 216},
		{60, 120, 216}
	};
	
	private static final int[][] WIDTH_PLAYER = {
		{80, 160, 320},
		{106, 213, 384},
		{120, 240, 384},
		{106, 213, 384}
	};
	
	private static final String[]         mmRadioLabels          = { "OFF", "Thumbnail"};
	private        ThumbnailPlayer        mPlayer;
	private        int                    videoFormat;
	private        int                    thumbSize;
	private        boolean                mediaPlayerStarted;
	
	private        CustomizedRadio        mmRadio;
	private        int                    mmDisplay;
	private        int[]					  mmAlmDisplay;
	private        CustomizedRadio[]      mmAlmRadio;
	private        boolean[]              mmRadioStates;
	
	// Playback 
    private        JPanel                 mPlaybackPanel;
    private        MTGenericPanel.InsetBorderedPanel mPlaybackGroupPanel ;
    private        JScrollPane 			 mScrollClipPane = null;
    private        TreeNode 			 mRootNode;
    private   JTree						 mTreeView;
    private   DefaultTreeModel 			 mTreeModel;
    private   JButton                    mBtnCue;
    private   JButton                    mBtnCueAndPlay;
    private   JButton                    mBtnRefresh;
    private   JButton                    mBtnSwitchSort;
    private   JButton                    mBtnProp;
    private   ImageIcon			 		 mImgPlay;
    private   ImageIcon 				 mImgPause;
    private   ImageIcon 				 mImgStop;
    private   JButton                    mBtnPlay;
    private   JButton                    mBtnPause;
    private   JButton                    mBtnStopPlay;
    private   JButton                    mBtnStartRec;
    private   JTextField                 mTxtCurrentRecordAction;
    private   int                        mRecordState;
    private   boolean                    mEnterName = false;
    private   JTextField                 txtPlaybackDuration;
    private   JTextField                 txtCurrentAction;
    private   JTextArea                  txtPlaybackStatus;
    private   JTextArea                  txtRecordStatus;
    private   JTextField                 txtCued;
    
    // IP settings
    private   JTextField                 txtIPAddress;
    private   JTextField                 txtIPMask;
    private   JTextField                 txtGateway;
    private   JLabel                     txtIPStatus;
    
    // Info tab
    private   JPanel                     pnlInfoTab;
    private   JTextField                 lblRearType;
    
    // status fields
    private   JPanel                     pnlDB_Title;
    private   DashItemStatus refStatus;
    private   DashItemStatus lc;
    private   DashItemStatus ou1Mismatch;
    private   DashItemStatus out1;
    private   DashItemStatus in;
    private   DashItemStatus lowMem;
    
    private   DashItemInfo cue;
    
    private   MTDashBoard3 dashBoard;
    
    // -----------------------------------------------------
    
    // Tree node
    private class TreeNode extends DefaultMutableTreeNode
    {
      private static final long serialVersionUID = 1L;
      private String mToString;
      private int mNodeType;

      public TreeNode(Object userObject, String name, int nodeType)  {
        super(userObject);
        mToString = name;
        mNodeType = nodeType;
      }

      @Override
      public String toString() {
        return mToString;
      }
      
      public int getNodeType() {
    	  return mNodeType;
      }
    }
   
    private void processRecordVDCP() {
    	if (vdcpCmd != null) {
    		// Process recording
    		if (vdcpCmd[4] == 1) {
    			mRecordState = 5;
    			mTxtCurrentRecordAction.setText("RECORDING...");
    			if (mEnterName) {
    				mEnterName = false;
    			} 
    		} else {
    			if (vdcpCmd[5] == 1) {
    				mRecordState = 6;
    			} else {
    				mRecordState = 4;
    				mBtnStartRec.setEnabled(true);
    				mTxtCurrentRecordAction.setText("READY...");
    			}
    		}
    		if (vdcpCmd[8] < MSG_STATUSES.length && vdcpCmd[8] > -1) {
    			txtRecordStatus.setText("Status: " + MSG_STATUSES[vdcpCmd[8]]);
    		}
    	}
    }
    
    private void processVideo() {
    	// streamEnable 
    	if (streamEnableVal != -1){
    		if (streamEnableVal == 0) {
    			// disable
    			if (mmDisplay != 0) {
    				mmDisplay = 0;
    				mPlayer.stop();
    				mediaPlayerStarted = false;
    			}
    			this.refreshMMRadio();
    		}	
    		else if (streamEnableVal != 0) {
    			this.refreshMMRadio();
    		}
    	}
    }
    
    private void refreshAlmMMRadio(int idx) {
    	boolean[] b =  {true, (meterStatus[idx]==0) ? false : true};
   	    mmAlmRadio[idx].updateGui(ALM_PLAYER_TXT, b, true);
    }
    
    private void refreshMMRadio() {
		mmRadioStates = new boolean[]{true, 
			(streamEnableVal == 0) ? false : true};
		mmRadio.updateGui(mmRadioLabels, mmRadioStates, true);
		mmRadio.updateValue(new int[]{
				mmDisplay});
    }
    
    private void resizePlayer() {
    	if (thumbSize != -1 && videoFormat != -1){
    		if (videoFormat == 6) {
    			return;
    		}
    		// pick the size row for the video format
    		int tmp = -1;
    		if (videoFormat == 0 || videoFormat == 1) {
    			tmp = 0;
    		} else if (videoFormat == 2 || videoFormat == 3) {
    			tmp = 2;
    		} else {
    			tmp = 3;
    		}
				
			if (tmp != -1) {
				mPlayer.setPlayerSize(WIDTH_PLAYER[tmp][thumbSize],HEIGHT_PLAYER[tmp][thumbSize]);
				mPlayer.repaint();
			}
    	}
    }  
    
    private void sendIP()
    {
    	byte[] ip = getIPAddress(txtIPAddress.getText());
    	byte[] mask = getIPAddress(txtIPMask.getText());
    	byte[] gateway = getIPAddress(txtGateway.getText());
    	try {
    		setParameter("dIPAddress", 
    				"SET",
    				new byte[][]{ip, mask, gateway });
    		txtIPStatus.setText("The card will reboot shortly...");
    	} catch (Exception ex) {
    		log.error("sendIP", ex);
    	}
    }
       

	private void setupALM() {
		JPanel pnlALM = insertTab(9, 
				"RALM", 12, 4);
		meterStatus = new int[] { -1, -1, -1, -1 };
		// ALM Player
		this.mmAlmDisplay = new int[] { -1, -1, -1, -1 };
		this.mmAlmRadio = new CustomizedRadio[4];
		
		this.mBtnReset = new JButton[4];
		
		JPanel pnlMeters = new JPanel();
		pnlMeters.setLayout(new GridLayout(1,4));
		pnlALM.add(pnlMeters, new MTGridLayoutConstraint(0, 0, 7, 4));
		
		// init vuMeters
		vuMeters = new AlmPlayer[4];
		vuMeters[0] = new AlmPlayer("HMP1801_0");
		vuMeters[0].setPlayerSize(100, 267);
		vuMeters[0].setHorizontalRendererAlignment(SwingConstants.CENTER);
		pnlMeters.add(vuMeters[0]);
		for (int i=1; i<4; i++) {
			vuMeters[i] = new AlmPlayer("HMP1801_" + i, vuMeters[0].getAudioScale());
			vuMeters[i].setPlayerSize(100, 267);
			vuMeters[i].setHorizontalRendererAlignment(SwingConstants.CENTER);
			pnlMeters.add(vuMeters[i]);
		}
		
		String[] channels = new String[]{
				"RALM 1", "RALM 2", "RALM 3", "RALM 4"
		};
		
		JPanel pnlClient = new JPanel();
		pnlClient.setLayout(new BoxLayout(pnlClient, BoxLayout.X_AXIS));
		
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setFont(MTBeanConstants.fnt10);
		pnlClient.add(tabbedPane);
		
		JPanel pnlActivation = new JPanel();
		tabbedPane.addTab("RALM Connections", pnlActivation);
		pnlActivation.setLayout(new MTGridLayout(1,4));
		
		for (int i=0; i<4; i++) {
			this.mmAlmRadio[i] = new CustomizedRadio(channels[i], 4, 1, 
		      	  new int[][]{
		      		  {	0, 0 },
		      		  {	1, 0 }
		      	  });
			String[] lbls = 
				new String[]{
					"OFF", "RALM"
			};
		    boolean[] stats =
		    	  new boolean[]{
				      true,
					  true
			};
		    
		    mmAlmRadio[i].updateGui(lbls, stats, true);
		    mmAlmRadio[i].updateValue(new int[]{
		    		0,
			  });
		      
		    mmAlmRadio[i].addSelectionListener(selListener);
		    mBtnReset[i] = new JButton("Reset counter");
			mBtnReset[i].setMargin(new Insets(0,0,0,0));
			mBtnReset[i].setFont(MTBeanConstants.fnt10);
			mBtnReset[i].addActionListener(this);
		    mmAlmRadio[i].getInsidePanel().add(mBtnReset[i], new MTGridLayoutConstraint(3, 0, 1, 1));
			pnlActivation.add(mmAlmRadio[i],new MTGridLayoutConstraint(0,i,1,1));
		}
		
		asc = new AudioScaleControl(vuMeters[0].getAudioScale(), this, true);
		JPanel ppnl = new JPanel();
		ppnl.setLayout(new MTGridLayout(6, 1));
		ppnl.add(asc, new MTGridLayoutConstraint(0, 0, 5, 1));
		tabbedPane.addTab("Meter Ballistics Config", ppnl);
		
		
		// ALM Card Control
		pnlALM.add(pnlClient, new MTGridLayoutConstraint(7, 0, 3, 4));
		
		String groupTitle = "RALM Remote Control";
		JPanel pnlCardControl = createGroupPane(pnlALM, groupTitle, 3,21, 10, 0, 2, 4);
		try {
			MTComboBox cmb;
			cmb = (MTComboBox)(Object)insertItem(
				 pnlCardControl,
				 IC_StringKeys.METER_ENABLED[0],
				 IC_StringKeys.METER_ENABLED_INFO[0],
				 0, 0, 1, 10, 7
			);
			cmb.setFramed(false);

			cmb.setUseInset(false);
			cmb.setCellsForComponents(1, 3);
			cmb.setTimeoutMillis(4000);
			
			cmb = (MTComboBox)(Object)insertItem(
					 pnlCardControl,
					 IC_StringKeys.METER_ENABLED[1],
					 IC_StringKeys.METER_ENABLED_INFO[1],
					 1, 0, 1, 10, 7
				);
			cmb.setFramed(false);

			cmb.setUseInset(false);
			cmb.setCellsForComponents(1, 3);
			cmb.setTimeoutMillis(4000);
			
			cmb = (MTComboBox)(Object)insertItem(
					pnlCardControl,
					IC_StringKeys.METER_ENABLED[2],
					IC_StringKeys.METER_ENABLED_INFO[2],
					0, 11, 1, 10, 7
			   );
			cmb.setFramed(false);
			
			cmb.setUseInset(false);
			cmb.setCellsForComponents(1, 3);
			cmb.setTimeoutMillis(4000);
			
			cmb = (MTComboBox)(Object)insertItem(
					pnlCardControl,
					IC_StringKeys.METER_ENABLED[3],
					IC_StringKeys.METER_ENABLED_INFO[3],
					1, 11, 1, 10, 7
				);
			cmb.setFramed(false);

			cmb.setUseInset(false);
			cmb.setCellsForComponents(1, 3);
			cmb.setTimeoutMillis(4000);
			
			cmb = (MTComboBox)(Object)insertItem(
					pnlCardControl,
					"aMeter_freq",
					"aMeter_freq_INFO",
					2, 0, 1, 10, 7
				);
			cmb.setFramed(false);

			cmb.setUseInset(false);
			cmb.setCellsForComponents(1, 3);
		} catch (Exception e) {
			log.error("setupALM - ", e);
		}
	}

    private void setupClips() {
        mPlaybackPanel = insertTab(3, "Playback",
        			40, 22);
        mPlaybackGroupPanel = createGroupPane(mPlaybackPanel, "Playback",
				40, 22,
				0, 0, 
				40, 22);
       
        mRootNode = new TreeNode((Integer)(-1), "Clips", 0);
        mTreeModel = new DefaultTreeModel(mRootNode);
        mTreeView = new JTree(mTreeModel);
        mTreeView.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        MouseListener ml = new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent me) {
            if (me.getClickCount() > 1) {
              displayClipProperties();
            }
          }
        };
        mTreeView.addMouseListener(ml);
        
        mScrollClipPane = new JScrollPane(mTreeView);      
        mPlaybackGroupPanel.add(mScrollClipPane, 
           new MTGridLayoutConstraint(2, 0, 18, 22));
        
        mBtnCue = createButton("Cue");
        mBtnCueAndPlay = createButton("Cue & Play");
        mBtnPlay = createButton(mImgPlay);
        mBtnStopPlay = createButton(mImgStop);
        mBtnPause = createButton(mImgPause);
        
        mBtnRefresh = createButton("Refresh Clip List");
        mBtnSwitchSort = createButton("Sort by IDs");
        boolean isRefreshing = false;
        try {
          isRefreshing = ((MTParameter)getProxy().getParameter("dRefreshInProgress")).getIntValue() != 0;
        } catch(Exception e) {
        	log.error("setupClips - ", e);
        }
        refreshClipListStatus(isRefreshing);
        
        mBtnProp = createButton("Properties");
        

        mPlaybackGroupPanel.add(mBtnRefresh, 
           new MTGridLayoutConstraint(0, 0, 2, 6));
        mPlaybackGroupPanel.add(mBtnProp, 
           new MTGridLayoutConstraint(0, 6, 2, 6));
        mPlaybackGroupPanel.add(mBtnSwitchSort, 
           new MTGridLayoutConstraint(0, 12, 2, 4));
        
        mPlaybackGroupPanel.add(mBtnCue, 
           new MTGridLayoutConstraint(20, 0, 2, 4));
        mPlaybackGroupPanel.add(mBtnCueAndPlay, 
           new MTGridLayoutConstraint(20, 4, 2, 5));
        mPlaybackGroupPanel.add(mBtnPlay, 
           new MTGridLayoutConstraint(22, 0, 2, 3));        
        mPlaybackGroupPanel.add(mBtnPause, 
           new MTGridLayoutConstraint(22, 3, 2, 3));
        mPlaybackGroupPanel.add(mBtnStopPlay, 
           new MTGridLayoutConstraint(22, 6, 2, 3));
        // Cued
        txtCued = new JTextField();
        txtCued.setEditable(false);
        txtCued.setBorder(
              BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        mPlaybackGroupPanel.add(txtCued, 
           new MTGridLayoutConstraint(31, 0, 2, 22));
        
        // Playback duration
        txtPlaybackDuration = new JTextField();
        txtPlaybackDuration.setEditable(false);
        txtPlaybackDuration.setBorder(
              BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        mPlaybackGroupPanel.add(txtPlaybackDuration, 
           new MTGridLayoutConstraint(29, 0, 2, 6));   

        // The name of the clip playing
        txtCurrentAction = new JTextField();
        txtCurrentAction.setEditable(false);
        txtCurrentAction.setBorder(
        	  BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        mPlaybackGroupPanel.add(txtCurrentAction, 
           new MTGridLayoutConstraint(29, 6, 2, 16));
        
        txtPlaybackStatus = new JTextArea();
        txtPlaybackStatus.setOpaque(false);
        txtPlaybackStatus.setEditable(false);
        txtPlaybackStatus.setWrapStyleWord(true);
        txtPlaybackStatus.setLineWrap(true);
        txtPlaybackStatus.setBorder(
              BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        mPlaybackGroupPanel.add(txtPlaybackStatus, 
           new MTGridLayoutConstraint(33, 0, 6, 22));
    }


	private void setupDB() {
		try {
			dashBoard = new MTDashBoard3();
						
			refStatus   = new DashItemStatus("avRefPres", "avRefPres_INFO", 13);			
			lc          = new DashItemStatus("dLocalConfig", "dLocalConfig_INFO", 69);
			ou1Mismatch = new DashItemStatus("vRefMismatch", "vRefMismatch_INFO", 12);
			out1        = new DashItemStatus("vOutFormat", "vOutFormat_INFO", 12);
			in          = new DashItemStatus("inputFormat", "inputFormat_INFO", 0);
			lowMem      = new DashItemStatus("lowmem", "lowmem_INFO", 88);
			
			int[] icons =
				new int[]{79, 81, 78, 80, 79, 86, 87};
			cue = new DashItemInfo("vCueStatus", "vCueStatus_INFO", icons);
		
			super.components.add(refStatus);
			super.components.add(lc);
			super.components.add(ou1Mismatch);
			super.components.add(out1);
			super.components.add(in);
			super.components.add(lowMem);
			super.components.add(cue);
			
			dashBoard.setCategories(new DashItemInterface[]{
					lc, refStatus, ou1Mismatch, cue, out1});
			pnlDB_Title.add(dashBoard, new MTGridLayoutConstraint(0, 0, 7, 1));
			super.components.add(dashBoard);		
		} catch (Exception e) {
			log.error("setupDB - ", e);
		}
	}
	
	private void setupInfoTab() {
		final String groupTitle = "Info";
		pnlInfoTab = insertTab(14, groupTitle,
				23, 36);
		
		JLabel lbl = new JLabel("Rear Type:");
		lbl.setHorizontalAlignment(SwingConstants.LEADING);
		pnlInfoTab.add(lbl,
				new MTGridLayoutConstraint(1, 0, 1, 10));
		lblRearType = new JTextField();
		lblRearType.setFont(MTBeanConstants.fnt10);
		lblRearType.setEditable(false);
		pnlInfoTab.add(lblRearType,
				new MTGridLayoutConstraint(1, 14, 1, 22));
	}

	public void addInfoTab(JPanel pnl, String tabName) {
		pnlInfoTab.add(pnl, new MTGridLayoutConstraint(2, 0, 12, 
				36));		
	}	
		
	public void showInfoTab() {
		pnlTabs[14].setSelected(true);
	}
}
