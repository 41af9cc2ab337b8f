package com.briberia.densite.card.HMP.ui;

import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.tools.streaming.ui.AudioScaleControlParent;
import com.briberia.densite.tools.streaming.ui.ThumbnailPlayer;
import com.briberia.icontrol.beans.GenericProxyProcessor;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTColorBoxStatus;
import com.briberia.icontrol.beans.MTComboBox;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.beans.MTSliderH;
import com.briberia.icontrol.beans.MTStatusLabel;
import com.briberia.icontrol.beans.MTText;
import com.briberia.icontrol.beans.view.CheckBox2;
import com.briberia.icontrol.beans.view.CustomizedRadio;
import com.briberia.icontrol.panel.MTGenericPanel;
import com.briberia.icontrol.panel.MultiMenuCollapsablePanel;
import com.briberia.icontrol.panel.tools.OptionPanelListener;
import com.briberia.icontrol.service.IC_StringKeys;
import java.awt.event.ActionListener;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionListener;

import org.apache.log4j.Logger;

public class HMP1801_95 extends MultiMenuCollapsablePanel
	implements HMP1801_0095Interface, ActionListener, AudioScaleControlParent, OptionPanelListener, TreeSelectionListener {

	private static Logger log = Logger.getLogger(HMP1801_95.class);
	
	private static final String[] mmRadioLabels = {"OFF", "Thumbnail"};

	private JButton mBtnRefreshCPUStatus;
	private JButton mBtnStopRec;
	private JButton mBtnStartRec;
	private CheckBox2 chkTakeControl;
	private JLabel cpuUsage;
	private JLabel hc_cfSize;
	private JLabel hc_ramSize;
	private ImageIcon mImgStop;
	private ImageIcon mImgRec;
	private JLabel la_1_min;
	private JLabel la_15_min;
	private JLabel la_5_min;
	private JLabel memUsage;
	private JLabel memUsageCF_Boot0;
	private JLabel memUsageCF_FileSystem;
	private JLabel memUsageCF_Media;
	private CustomizedRadio mmRadio;
	
	private MTComboBox mmThumbnailSource;
	private boolean[] mmRadioStates;
	private JLabel nrOfClips;
	private JPanel pnlTake;
	
	// Proxy Processors stuff
	private ProxyProcessorImpl ppImpl;
	private SelectionListenerImpl selListener;
	
	private int thumbSize;
	private int streamEnableVal;

	
	private ThumbnailPlayer mPlayer;
	private JTextArea txtRecordStatus;
	private JTextField txtRecordDuration;

	private JTabbedPane mRefTabPane;

	private MTGenericPanel.InsetBorderedPanel timingPane;
	private MTGenericPanel.InsetBorderedPanel keyOffsetPane;
	private MTSliderH mKeyOffsetVerSlider;
	private MTSliderH mKeyOffsetHorSlider;
	private JPanel mRecordPanel;
	private JPanel mRecordGroupPanel;
	private JTextField mTxtCurrentRecordAction;
	private JPanel mThumbnailPanel;
	
	private void setupProxyProcessors()
	{
		GenericProxyProcessor pp;
		pp = new GenericProxyProcessor("rtspURL_Thumb", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("dRearType", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("vThumb_F", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("vThumb_M", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("dTakeStreamCtrlSlot", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("dTakeStreamCtrl", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dIPAddress", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dIPMask", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dIPGateway", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dMACAddress", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dMediaQuery", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dMediaAudioQuery", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("vdcpCmd", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("dHostName", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("dCpMsg", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("dHardConfig", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("vOutFormat", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dClipInf_", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dMetaPresInf", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("clipLstInf", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dVatInf", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dAatInf", ppImpl);
		super.components.add(pp);

		pp = new GenericProxyProcessor("rtspURL_Audio", ppImpl);
		super.components.add(pp);

		for (int i=0; i<4; i++)
		{
			pp = new GenericProxyProcessor(IC_StringKeys.METER_ENABLED[i], ppImpl);
			super.components.add(pp);
		}
		
		pp = new GenericProxyProcessor("serialNumber", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dAudOptionStatus", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dFillKeyOptionStatus", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dRecOptionStatus", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("d3DOptionStatus", ppImpl);
		super.components.add(pp);
		pp = new GenericProxyProcessor("clipNameInfo", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("cardMode", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dSD525InsertionConflict", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dSD625InsertionConflict", ppImpl);
		super.components.add(pp);
		
		pp = new GenericProxyProcessor("dRefreshInProgress", ppImpl);
		super.components.add(pp);
	}
	
	private void setupRefPanel() throws Exception
	{
		JPanel refPnl = insertTab(7, "Reference", 40, 23);
		mRefTabPane = new JTabbedPane();
		refPnl.add(mRefTabPane, new MTGridLayoutConstraint(0,0,40,23));
		mRefTabPane.setFont(MTBeanConstants.fnt10);
		MTGenericPanel.InsetBorderedPanel refPane;
		JPanel tab1 = new JPanel();
		mRefTabPane.addTab("Reference", tab1);
		tab1.setLayout(new MTGridLayout(15,10));
		refPane = createGroupPane(tab1, "Reference", 15, 10, 0, 0, 15, 10);
		{
			MTGenericPanel.InsetBorderedPanel refStatusPane = createGroupPane(refPane, "Reference Presence", 2, 5, 1, 2, 2, 5);
			{
				insertItem(refStatusPane, "dRefExtPres", "dRefExtPres_INFO", 0, 0, 1, 5, 0);
				insertItem(refStatusPane, "dRefURSPres", "dRefURSPres_INFO", 1, 0, 1, 5, 0);
			}
			insertItem(refPane, "avRefOrigin", "avRefOrigin_INFO", 3, 2, 4, 5, 4);
			insertItem(refPane, "dUrsType", "dUrsType_INFO", 7, 2, 3, 5, 4);
		}

		JPanel tab2 = new JPanel();
		mRefTabPane.addTab("Timing", tab2);
		tab2.setLayout(new MTGridLayout(17,10));
		timingPane = createGroupPane(tab2, "Timing", 20, 10, 0, 0, 17, 10);
		{
			MTGenericPanel.InsetBorderedPanel fillOutPane = createGroupPane(timingPane, "Fill Output", 7, 10, 1, 0, 7, 10);
			{
				insertItem(fillOutPane, "vVOutTiming0", "vVOutTiming0_INFO", 0, 0, 3, 10, 5);
				insertItem(fillOutPane, "vHOutTiming0", "vHOutTiming0_INFO", 3, 0, 3, 10, 5);
			}
			keyOffsetPane = createGroupPane(timingPane, "Key Offset", 7, 10, 8, 0, 7, 10);
			{
				mKeyOffsetVerSlider = (MTSliderH) insertItem(keyOffsetPane, "vVKeyTiming", "vVKeyTiming_INFO", 0, 0,
								3, 10, 5);
				mKeyOffsetHorSlider = (MTSliderH) insertItem(keyOffsetPane, "vHKeyTiming", "vHKeyTiming_INFO", 3, 0, 3,
								10, 5);
			}
			JLabel txt = new JLabel("<html><font size=3 color=#0000FF>Note:</font>"+
					"<br><font size=2 color=#0000FF>Timing values can only be changed while in stop state.</font></HTML>");
			timingPane.add(txt, new MTGridLayoutConstraint(16, 0, 2, 10));
		}

	}

	private void setupStatusPanel()
	{
		JPanel pnlX = insertTab(0, "Status", 1, 1);
		JTabbedPane pane = new JTabbedPane();
		pnlX.add(pane, new MTGridLayoutConstraint(0, 0, 1, 1));
		pane.setFont(MTBeanConstants.fnt10); 
		JPanel pnl;
		MTStatusLabel lbl;
		
		pnl = new JPanel();
		pane.addTab("Ethernet", pnl);
		pnl.setLayout(new MTGridLayout(14, 10));
		lbl = (MTStatusLabel) insertItem(pnl, "dEthPortStatus2", "dEthPortStatus2_INFO", 1, 2, 1, 6, 11);
		lbl.setCellsForComponents(1, 2);
		
		pnl = new JPanel();
		pane.addTab("Hardware", pnl);
		pnl.setLayout(new MTGridLayout(36, 20));
		cpuUsage = addLabel(pnl, 2, "CPU Usage");
		la_1_min = addLabel(pnl, 4, "Load Average 1 min");
		la_5_min = addLabel(pnl, 6, "Load Average 5 min");
		la_15_min = addLabel(pnl, 8, "Load Average 15 min");
		memUsage = addLabel(pnl, 10, "Memory usage");
		memUsageCF_FileSystem = addLabel(pnl, 12, "CompactFlash File System Usage");
		memUsageCF_Media = addLabel(pnl, 14, "CompactFlash Media Usage");
		memUsageCF_Boot0 = addLabel(pnl, 16, "User Memory Parameters Usage");
		nrOfClips = addLabel(pnl, 18, "Number of clip lists present on CF");
		
		mBtnRefreshCPUStatus = new JButton("Refresh CPU Status");
		mBtnRefreshCPUStatus.setFont(MTBeanConstants.fnt10);
		pnl.add(mBtnRefreshCPUStatus, new MTGridLayoutConstraint(21, 6, 2, 8));
		mBtnRefreshCPUStatus.addActionListener(this);
		
		hc_ramSize = addLabel(pnl, 25, "RAM Size");
		hc_cfSize = addLabel(pnl, 27, "CompactFlash Size");
	}

	

	private void setupThumbnailPanel()
	{
		thumbSize = -1;
		streamEnableVal = -1;
		mThumbnailPanel = insertTab(8, "Thumbnail", 36, 3);
		pnlTabs[8].setEnabled(!isSolo);
		mPlayer = new ThumbnailPlayer("HMP1801");
		mThumbnailPanel.add(mPlayer, new MTGridLayoutConstraint(0, 0, 25, 3));
		insertItem(mThumbnailPanel, "vThumb_M", "vThumb_M_INFO", 25, 0, 5, 1, 4);
		insertItem(mThumbnailPanel, "vThumb_F", "vThumb_F_INFO", 25, 1, 5, 1, 4);
		
		MTComboBox cmb;
		cmb = (MTComboBox) insertItem(mThumbnailPanel, "vThumb_Q", "vThumb_Q_INFO", 30, 0, 2, 1, 7);
		try {
			cmb.setFramed(false);
			cmb.setCellsForComponents(3, 5);	//move label
			cmb.setTitle("Quality");
		} catch (Exception e) {
			log.error("setupThumbnailPanel - Error on ComboBox vThumb_Q", e);
		}
		cmb = (MTComboBox) insertItem(mThumbnailPanel, "vThumb_R", "vThumb_R_INFO", 30, 1, 2, 1, 7);
		try {
			cmb.setFramed(false);
			cmb.setCellsForComponents(3, 5);	//move label
			cmb.setTitle("Refresh Rate");
		} catch (Exception e) {
			log.error("setupThumbnailPanel - Unable to initialize Thumbnail Rate combobox", e);
		}
		mmThumbnailSource = (MTComboBox) insertItem(mThumbnailPanel, "vThumb_S", "vThumb_S_INFO", 30, 2, 2, 1, 7);
		try {
			mmThumbnailSource.setFramed(false);
			mmThumbnailSource.setCellsForComponents(3, 5);	//move label
			mmThumbnailSource.setTitle("Thumbnail Source");
		} catch (Exception e) {
			log.error("setupThumbnailPanel - Unable to initialize Thumbnail Source combobox", e);
		}
		
		// 2-way player selector
		mmRadio = new CustomizedRadio("Player", 2, 1, new int[][] 
		{
				{ 0, 0 }, { 1, 0 }
		});
		mmRadioStates = new boolean[] 
		{
				true, true
		};
		mmRadio.updateGui(mmRadioLabels, mmRadioStates, true);
		mmRadio.updateValue(new int[] { 0 });
		mmRadio.addSelectionListener(selListener);
		mThumbnailPanel.add(mmRadio, new MTGridLayoutConstraint(25, 2, 5, 1));
		
		pnlTake = new JPanel();
		pnlTake.setLayout(new BoxLayout(pnlTake, BoxLayout.X_AXIS));
		TitledBorder takeBorder = BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                "Streaming priority control",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                MTBeanConstants.fnt10);
		pnlTake.setBorder(takeBorder);
		mThumbnailPanel.add(pnlTake, new MTGridLayoutConstraint(32, 0, 4, 3));
		chkTakeControl = new CheckBox2("Take control from slot [N/A]", 1, 1, 0, 0, false, null);
		chkTakeControl.addSelectionListener(selListener);
		pnlTake.add(chkTakeControl);
	}
	
	private void setupRecordPanel() {
		thumbSize = -1;
		streamEnableVal = -1;
		mRecordPanel = insertTab(4, "Record", 40, 22);		

		mRecordGroupPanel = createGroupPane(mRecordPanel, "Record", 44, 22, 0, 0, 40, 22);
		{
			mRecordGroupPanel.add(mPlayer, new MTGridLayoutConstraint(1, 0, 23, 22));
			MTText text = (MTText) insertItem(mRecordGroupPanel, "fnamelbl", "fnamelbl_INFO", 26, 0, 2, 22, 9);
			text.setCharNumber(32);
			text.setCellsForComponents(6, 16);
			txtRecordDuration = new JTextField();
			txtRecordDuration.setEditable(false);	//only for display
			txtRecordDuration.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			txtRecordDuration.setHorizontalAlignment(JTextField.CENTER);
			mRecordGroupPanel.add(txtRecordDuration, new MTGridLayoutConstraint(28, 0, 2, 6));
			mTxtCurrentRecordAction = new JTextField();
			mTxtCurrentRecordAction.setEditable(false);	//only for display
			mTxtCurrentRecordAction.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			mTxtCurrentRecordAction.setHorizontalAlignment(JTextField.CENTER);
			mRecordGroupPanel.add(mTxtCurrentRecordAction, new MTGridLayoutConstraint(28, 6, 2, 16));
			mBtnStartRec = createButton(mImgRec);
			mRecordGroupPanel.add(mBtnStartRec, new MTGridLayoutConstraint(24, 6, 2, 4));
			mBtnStopRec = createButton(mImgStop);
			mRecordGroupPanel.add(mBtnStopRec, new MTGridLayoutConstraint(24, 10, 2, 4));
			
			txtRecordStatus = new JTextArea();
			txtRecordStatus.setOpaque(false);
			txtRecordStatus.setEditable(false);
			txtRecordStatus.setWrapStyleWord(true);
			txtRecordStatus.setLineWrap(true);
			txtRecordStatus.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			mRecordGroupPanel.add(txtRecordStatus, new MTGridLayoutConstraint(30, 0, 4, 22));
			
			MTGenericPanel.InsetBorderedPanel status = createGroupPane(mRecordGroupPanel, "Status", 10, 22, 34, 0, 10, 22);
			{
				insertItem(status, "afdPres", "afdPres_INFO", 0, 0, 2, 7, 0);
				insertItem(status, "dlyMetaPres", "dlyMetaPres_INFO", 2, 0, 2, 7, 0);
				insertItem(status, "TCPres", "TCPres_INFO", 4, 0, 2, 7, 0);
				insertItem(status, "ccPres", "ccPres_INFO", 6, 0, 2, 7, 0);
				insertItem(status, "ndPres", "ndPres_INFO", 8, 0, 2, 7, 0);
				
				int len=16;
				MTColorBoxStatus[] aess = new MTColorBoxStatus[16];			
				try {
					for(int i=0;i<len;i++)
					{
						aess[i]= new MTColorBoxStatus();
						aess[i].setParamID(AUDIO_TYPE_PRES[i]);
						aess[i].setParamIDInfo(AUDIO_TYPE_PRES[i]+"_INFO");
						aess[i].setLabel(String.valueOf(i+1));
					}
				} catch (Exception e) {
					log.error("setupRecordPanel - ", e);
				}
				JPanel grid = new JPanel();
				grid.setLayout(new MTGridLayout(4, 20));
				{
					try {
						for(int i=0;i<16;i+=4)
						{
							MTColorBoxStatus box;
							box=(MTColorBoxStatus) insertItem(grid, AUDIO_TYPE_PRES[i+0], AUDIO_TYPE_PRES[i+0]+"_INFO", i/4, 9, 1, 2, 12);
							box.setLabel(String.valueOf(i+1));
							box=(MTColorBoxStatus) insertItem(grid, AUDIO_TYPE_PRES[i+1], AUDIO_TYPE_PRES[i+1]+"_INFO", i/4, 12, 1, 2, 12);
							box.setLabel(String.valueOf(i+2));
							box=(MTColorBoxStatus) insertItem(grid, AUDIO_TYPE_PRES[i+2], AUDIO_TYPE_PRES[i+2]+"_INFO", i/4, 15, 1, 2, 12);
							box.setLabel(String.valueOf(i+3));
							box=(MTColorBoxStatus) insertItem(grid, AUDIO_TYPE_PRES[i+3], AUDIO_TYPE_PRES[i+3]+"_INFO", i/4, 18, 1, 2, 12);
							box.setLabel(String.valueOf(i+4));
						}
					} catch (Exception e) {
						log.error("setupRecordPanel - ", e);
					}
				}
				String[] titles = new String[] {"Audio (CH 1-4)", "Audio (CH 5-8)", "Audio (CH 9-12)", "Audio (CH 13-16)"};				
				for (int i = 0; i < 4; i++) {
					grid.add(createLabel(titles[i]),
							new MTGridLayoutConstraint(
									i, 0, 1, 8));
				}
				status.add(grid, new MTGridLayoutConstraint(0, 9, 10, 13));
			}
		}
	}
}
