package com.briberia.densite.card.HMP.ui;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.tools.streaming.ui.AudioScaleControlParent;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTComboBox;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.panel.MultiMenuCollapsablePanel;
import com.briberia.icontrol.panel.tools.OptionPanel;
import com.briberia.icontrol.panel.tools.OptionPanelListener;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.text.Document;

public class HMP1801_95 extends MultiMenuCollapsablePanel
	implements HMP1801_0095Interface, ActionListener, AudioScaleControlParent, OptionPanelListener, TreeSelectionListener {

	private JTabbedPane mSettingTab;

	private JTextField txtHostname;
	private JTextField txtIPAddress, txtIPMask, txtGateway;
	private JLabel txtIPStatus;
	private JButton mBtnResetIpConfig;
	private JButton mCancelButton, applyButton;
	
	/**
	 * Emb. Audio output to Audio File table structure
	 */
	private EmbOutputToAudioFile mPlaybackAudioData;
	private JTable mAudioChSelTable;
	/*
	 * Audio channel group enable
	 */
	private EnableChannels mGrpTableData;
	private JTable mAudioGrpEnTable;
	/*
	 * Number of available inputs
	 */
	private int mMaximumAudioChannels = 16;
	private int mMaximumAudioGroups = 4;

	// Playback panel
	private JPanel mPlaybackPanel;
	private JTabbedPane mPlaybackTab;
	
	private JButton mPlayBackButton, mRecordButton;
	private JLabel mModeChangeWarningRecord, mModeChangeWarningPlayback;
	
	// Record panel variables
	private boolean mRecordOption = false;

	private JTabbedPane mRecordTab;
	private JTabbedPane mGeneralTab;

	private JPanel mRecordPanel;

	private JPanel mOppRecordTab, oppFillKeyTab;
	private OptionPanel mOppRecord, oppAudioProcamp, oppFillKey, opp3D;
	private JTabbedPane paneOptions;
	
	private class InnerTextField extends JTextField {
		/**
		 * Serial version ID
		 */
		private static final long serialVersionUID = 1L;

		protected Document createDefaultModel() {
			return new SrcDestChannelDocument();
		}
	}

	private class RowHeaderRenderer extends JLabel implements ListCellRenderer {

		/**
		 * Serial version ID
		 */
		private static final long serialVersionUID = 1L;

		RowHeaderRenderer(JTable table) {
			JTableHeader header = table.getTableHeader();
			setOpaque(true);
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			setHorizontalAlignment(CENTER);
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			setFont(header.getFont());
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			setText((value == null) ? "" : value.toString());
			return this;
		}

	}

	private class JVerticalLabel extends JLabel {
		/**
		 * Serial version ID
		 */
		private static final long serialVersionUID = 1L;

		public JVerticalLabel(String s) {
			super(s);
			setPreferredSize(super.getPreferredSize());
		}

		public void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.translate(12, 150);
			g2d.rotate(Math.toRadians(-90));
			g2d.drawString(super.getText(), 0, 0);
		}

	}

	private void setupOptionPanel() {
		JPanel pnlOptions = insertTab(12, "Options", 1, 1);
		paneOptions = new JTabbedPane();
		pnlOptions.add(paneOptions, new MTGridLayoutConstraint(0, 0, 1, 1));
		JPanel option3 = createTab(paneOptions, "Audio", 13, 1);
		oppAudioProcamp = new OptionPanel(10, 4, "Audio activation",
				"HMP-1801-OPT-AUD8(8 channels audio playback option).\n"
				+ "HMP-1801-OPT-AUD8 is a software option that enables the playback and embedding of 8 channels audio for the HMP-1801 card.\n"
				+ "For additional details, please consult our Web site at http://www.vendor.example.\n\n"
				+ "To activate the option on this card, please contact Acme Systems Customer Service at "
				+ "+1-555-0100, and specify card serial number: ",
				"Warning: If you disable the Audio option, you will need to enter the license key again to reactivate it.",
				"Audio Option is Activated", "Audio Option is not Activated");
		oppAudioProcamp.setOptionPanelListener(this);
		option3.add(oppAudioProcamp, new MTGridLayoutConstraint(0, 0, 8, 1));

		oppFillKeyTab = createTab(paneOptions, "Fill & Key", 13, 1);
		oppFillKey = new OptionPanel(10, 4, "Fill & Key activation",
				"HMP-1801-OPT-KEY(Fill & Key playback option).\n"
				+ "HMP-1801-OPT-KEY is a software option that enables the playback of fill & key on the outputs of the HMP-1801 card.\n"
				+ "For additional details, please consult our Web site at http://www.vendor.example.\n\n"
				+ "To activate the option on this card, please contact Acme Systems Customer Service at "
				+ "+1-555-0100, and specify card serial number: ",
				"Warning: If you disable the Fill & Key option, you will need to enter the license key again to reactivate it.",
				"Fill & Key Option is Activated", "Fill & Key Option is not Activated");
		oppFillKey.setOptionPanelListener(this);
		oppFillKeyTab.add(oppFillKey, new MTGridLayoutConstraint(0, 0, 8, 1));
		
		mOppRecordTab = createTab(paneOptions, "Record", 13, 1);
		mOppRecord = new OptionPanel(10, 4, "Record activation",
				"HMP-1801-OPT-INPUT(Record option).\n"
				+ "HMP-1801-OPT-INPUT is a software option that enables recording in the HMP-1801 card.\n"
				+ "For additional details, please consult our Web site at http://www.vendor.example.\n\n"
				+ "To activate the option on this card, please contact Acme Systems Customer Service at "
				+ "+1-555-0100, and specify card serial number: ",
				"Warning: If you disable the Record option, you will need to enter the license key again to reactivate it.",
				"Record Option is Activated", "Record Option is not Activated");
		mOppRecord.setOptionPanelListener(this);
		mOppRecordTab.add(mOppRecord, new MTGridLayoutConstraint(0, 0, 8, 1));

		opp3D = new OptionPanel(10, 4, "3D activation",
				"HMP-1801-OPT-3D(Stereoscopic Playback Option).\n"
				+ "HMP-1801-OPT-3D is a software option that enables the playback of stereoscopic clips on the outputs of the HMP-1801 card.\n"
				+ "For additional details, please consult our Web site at http://www.vendor.example.\n\n"
				+ "To activate the option on this card, please contact Acme Systems Customer Service at "
				+ "+1-555-0100, and specify card serial number: ",
				"Warning: If you disable the 3D option, you will need to enter the license key again to reactivate it.",
				"3D Option is Activated", "3D Option is not Activated");
		opp3D.setOptionPanelListener(this);
	}

	private void setupPlayBack() {
		JPanel tab = new JPanel();
		mSettingTab.addTab("Playback", tab);
		tab.setLayout(new MTGridLayout(46, 24));

		mPlaybackTab = new JTabbedPane();
		tab.add(mPlaybackTab, new MTGridLayoutConstraint(0, 0, 46, 24));
		mPlaybackTab.setFont(MTBeanConstants.fnt10);

		setupPlaybackVideo(mPlaybackTab);
		setupPlaybackAudio(mPlaybackTab);
		setupPlayBackANC(mPlaybackTab);
		setupPlayBackGPI(mPlaybackTab);
	}

	private void addCardModeButton(int mode) {
		if (mPlayBackButton != null) {
			mPlayBackButton.setVisible(false);
		}
		if (mRecordButton != null) {
			mRecordButton.setVisible(false);
		}
		mModeChangeWarningPlayback.setVisible(false);
		mModeChangeWarningRecord.setVisible(false);
		MTGridLayoutConstraint buttonConstraint = new MTGridLayoutConstraint(19, 7, 2, 8);
		MTGridLayoutConstraint warningConstraint = new MTGridLayoutConstraint(16, 1, 1, 25);
		// 1 = playback mode, 0 = record mode
		if (mode == 1) {

			mPlayBackButton.setFont(MTBeanConstants.fnt10);
			mPlaybackPanel.add(mModeChangeWarningPlayback, warningConstraint);
			mPlaybackPanel.add(mPlayBackButton, buttonConstraint);

			mPlayBackButton.setVisible(true);
			mModeChangeWarningPlayback.setVisible(true);
		} else if (mode == 0) {

			mRecordButton.setFont(MTBeanConstants.fnt10);
			mRecordPanel.add(mModeChangeWarningRecord, warningConstraint);
			mRecordPanel.add(mRecordButton, buttonConstraint);

			mRecordButton.setEnabled(mRecordOption);
			mRecordButton.setVisible(true);
			mModeChangeWarningRecord.setVisible(true);

		}
	}
	
	private void setupRecord() {
		JPanel tab = new JPanel();
		mSettingTab.addTab("Record", tab);

		tab.setLayout(new MTGridLayout(46, 24));

		mRecordTab = new JTabbedPane();
		tab.add(mRecordTab, new MTGridLayoutConstraint(0, 0, 46, 24));
		mRecordTab.setFont(MTBeanConstants.fnt10);

		setupRecordVideo(mRecordTab);
		setupRecordAudio(mRecordTab);
		setupRecordAnc(mRecordTab);
		setupRecordGPI(mRecordTab);
	}

	private void setupGeneral() {
		JPanel tab = new JPanel();
		mSettingTab.addTab("General", tab);

		tab.setLayout(new MTGridLayout(24, 10));

		mGeneralTab = new JTabbedPane();
		tab.add(mGeneralTab, new MTGridLayoutConstraint(0, 0, 24, 10));
		mGeneralTab.setFont(MTBeanConstants.fnt10);

		setupGeneralNetwork(mGeneralTab);
		setupGeneralStorage(mGeneralTab);
		setupGeneralProtocol(mGeneralTab);

	}

	private void setupGeneralStorage(JTabbedPane tab) {
		JPanel networkTab = new JPanel();
		tab.addTab("Storage", networkTab);

		networkTab.setLayout(new MTGridLayout(24, 10));

		/*
		 * Memory threshold
		 */
		insertItem(networkTab, "memThresh", "memThresh_INFO", 0, 0, 4, 10, 5);
	}

	private void setupGeneralProtocol(JTabbedPane tab) {
		JPanel panel = new JPanel();
		tab.addTab("Protocol", panel);

		panel.setLayout(new MTGridLayout(30, 10));

		JPanel protoPanel = createGroupPane(panel, "Protocol", 30, 10, 0, 0, 4, 10);
	
		/*
		 * Select the protocol to be used by the card
		 */
		MTComboBox cbx= (MTComboBox) (Object) insertItem(protoPanel, "dProtocolSelect", "dProtocolSelect_INFO", 0, 0, 30, 10, 7);
		cbx.setFramed(false);
		cbx.setCellsForComponents(4, 20);
	}

	private void setupGeneralNetwork(JTabbedPane tab) {
		JPanel networkTab = new JPanel();
		tab.addTab("Network", networkTab);

		networkTab.setLayout(new MTGridLayout(24, 10));

		JLabel lbl = new JLabel("Hostname");
		lbl.setFont(MTBeanConstants.fnt10);
		networkTab.add(lbl, new MTGridLayoutConstraint(4, 2, 1, 3));
		txtHostname = new InnerTextField();
		txtHostname.setFont(MTBeanConstants.fnt10);
		networkTab.add(txtHostname, new MTGridLayoutConstraint(4, 5, 1, 3));

		lbl = new JLabel("IP Address");
		lbl.setFont(MTBeanConstants.fnt10);
		networkTab.add(lbl, new MTGridLayoutConstraint(5, 2, 1, 3));
		txtIPAddress = new JTextField();
		txtIPAddress.setFont(MTBeanConstants.fnt10);
		networkTab.add(txtIPAddress, new MTGridLayoutConstraint(5, 5, 1, 3));

		lbl = new JLabel("Mask");
		lbl.setFont(MTBeanConstants.fnt10);
		networkTab.add(lbl, new MTGridLayoutConstraint(6, 2, 1, 3));
		txtIPMask = new JTextField();
		txtIPMask.setFont(MTBeanConstants.fnt10);
		networkTab.add(txtIPMask, new MTGridLayoutConstraint(6, 5, 1, 3));

		lbl = new JLabel("Gateway");
		lbl.setFont(MTBeanConstants.fnt10);
		networkTab.add(lbl, new MTGridLayoutConstraint(7, 2, 1, 3));
		txtGateway = new JTextField();
		txtGateway.setFont(MTBeanConstants.fnt10);
		networkTab.add(txtGateway, new MTGridLayoutConstraint(7, 5, 1, 3));

		mCancelButton = new JButton("Cancel");
		mCancelButton.setFont(MTBeanConstants.fnt10);
		networkTab.add(mCancelButton, new MTGridLayoutConstraint(9, 2, 1, 3));
		mCancelButton.addActionListener(this);

		applyButton = new JButton("Apply");
		applyButton.setFont(MTBeanConstants.fnt10);
		networkTab.add(applyButton, new MTGridLayoutConstraint(9, 5, 1, 3));
		applyButton.addActionListener(this);

		mBtnResetIpConfig = new JButton("Reset IP configuration to factory defaults...");
		mBtnResetIpConfig.setFont(MTBeanConstants.fnt10);
		networkTab.add(mBtnResetIpConfig, new MTGridLayoutConstraint(11, 2, 1, 6));
		mBtnResetIpConfig.addActionListener(this);
		
		MTComboBox cmb= (MTComboBox) (Object) insertItem(networkTab, "dEthSpeed", "dEthSpeed_INFO", 13, 2, 1, 6, 7);
		cmb.setFramed(false);
		cmb.setUseInset(false);

		txtIPStatus = new JLabel();
		txtIPStatus.setHorizontalAlignment(JLabel.CENTER);
		txtIPStatus.setFont(MTBeanConstants.fnt10);
		networkTab.add(txtIPStatus, new MTGridLayoutConstraint(15, 2, 1, 6));
	}

	private void setupPlaybackAudio(JTabbedPane tab) {
		JPanel audioTab = new JPanel();
		tab.addTab("Audio", audioTab);

		audioTab.setLayout(new MTGridLayout(50, 24));
		mMaximumAudioChannels = 16;
		mPlaybackAudioData = new EmbOutputToAudioFile(mMaximumAudioChannels);
		mAudioChSelTable = new JTable(mPlaybackAudioData);
		mAudioChSelTable.getTableHeader().setReorderingAllowed(false);
		mAudioChSelTable.setRowSelectionAllowed(false);
		mAudioChSelTable.getTableHeader().setResizingAllowed(false);

		JScrollPane scrollChSel = new JScrollPane(mAudioChSelTable);

		ListModel lm1 = new AbstractListModel() {
			/**
			 * Serial version ID
			 */
			private static final long serialVersionUID = 1L;
			String[] headers = { "Off", "1", "2", "3", "4", "5", "6", "7", "8" };

			public int getSize() {
				return headers.length;
			}

			public Object getElementAt(int index) {
				return headers[index];
			}
		};

		JList rowHeader = new JList(lm1);
		rowHeader.setFixedCellWidth(31);
		rowHeader.setFixedCellHeight(mAudioChSelTable.getRowHeight());
		rowHeader.setCellRenderer(new RowHeaderRenderer(mAudioChSelTable));
		scrollChSel.setRowHeaderView(rowHeader);

		audioTab.add(scrollChSel, new MTGridLayoutConstraint(10, 1, 20, 22));

		// adding some text for source and destination
		JLabel inputCh = new JLabel("Destination Audio Channels");
		audioTab.add(inputCh, new MTGridLayoutConstraint(3, 8, 2, 10));

		JVerticalLabel fileCh = new JVerticalLabel("Audio Input Channels");
		audioTab.add(fileCh, new MTGridLayoutConstraint(10, 0, 20, 4));

		mMaximumAudioGroups = 4;
		mGrpTableData = new EnableChannels(mMaximumAudioGroups);
		mAudioGrpEnTable = new JTable(mGrpTableData);
		mAudioGrpEnTable.getTableHeader().setReorderingAllowed(false);
		mAudioGrpEnTable.setRowSelectionAllowed(false);
		mAudioGrpEnTable.getTableHeader().setResizingAllowed(false);

		JScrollPane scrollGrpEn = new JScrollPane(mAudioGrpEnTable,
				JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		ListModel lm2 = new AbstractListModel() {
			/**
			 * Serial version ID
			 */
			private static final long serialVersionUID = 1L;
			String[] headers = { "En" };

			public int getSize() {
				return headers.length;
			}

			public Object getElementAt(int index) {
				return headers[index];
			}
		};

		JList rowHeader1 = new JList(lm2);
		rowHeader1.setFixedCellWidth(31);
		rowHeader1.setFixedCellHeight(mAudioChSelTable.getRowHeight());
		rowHeader1.setCellRenderer(new RowHeaderRenderer(mAudioChSelTable));
		scrollGrpEn.setRowHeaderView(rowHeader1);
		
		scrollGrpEn.setAutoscrolls(false);
		audioTab.add(scrollGrpEn, new MTGridLayoutConstraint(6, 1, 4, 22));
	}

	private void setupPlayBackGPI(JTabbedPane tab) {
		JPanel gpiTab = new JPanel();
		tab.addTab("GPI", gpiTab);
		gpiTab.setLayout(new MTGridLayout(75, 22));

		// Label
		JLabel lbl = createLabel("GPI ID");
		gpiTab.add(lbl, new MTGridLayoutConstraint(0, 0, 4, 2));

		// GPI 1
		lbl = createLabel("GPI 1");
		gpiTab.add(lbl, new MTGridLayoutConstraint(5, 0, 4, 2));

		// GPI 2
		lbl = createLabel("GPI 2");
		gpiTab.add(lbl, new MTGridLayoutConstraint(10, 0, 4, 2));

		// GPI 3
		lbl = createLabel("GPI 3");
		gpiTab.add(lbl, new MTGridLayoutConstraint(15, 0, 4, 2));

		// GPI 4
		lbl = createLabel("GPI 4");
		gpiTab.add(lbl, new MTGridLayoutConstraint(20, 0, 4, 2));

		// GPI 5
		lbl = createLabel("GPI 5");
		gpiTab.add(lbl, new MTGridLayoutConstraint(25, 0, 4, 2));

		// GPI 6
		lbl = createLabel("GPI 6");
		gpiTab.add(lbl, new MTGridLayoutConstraint(30, 0, 4, 2));

		// GPI IN Function
		lbl = createLabel("GPI IN Function");
		gpiTab.add(lbl, new MTGridLayoutConstraint(0, 2, 4, 5));

		// Clip to cue
		lbl = createLabel("Clip to CUE");
		gpiTab.add(lbl, new MTGridLayoutConstraint(0, 7, 4, 6));

		// Command
		MTComboBox cmb;
		for (int i = 0; i < 6; i++) {
			cmb = (MTComboBox) (Object) insertItem(gpiTab, "gpiCmd-" + i, "gpiCmd-" + i +"_INFO", (1 + i) * 5, 2, 4, 9, 7);
			cmb.setUseInset(false);
			cmb.setFramed(false);
			cmb.setCellsForComponents(0, 1);
			
			/*
			 * Clip id
			 */
			cmb = (MTComboBox) (Object) insertItem(gpiTab, "gpiClip-" + i, "gpiClip-" + i +"_INFO", (1 + i) * 5, 11, 4, 10, 7);
			cmb.setUseInset(false);
			cmb.setFramed(false);
			cmb.setCellsForComponents(0, 1);
			cmb.setSendString(true);
		}
	}

}
