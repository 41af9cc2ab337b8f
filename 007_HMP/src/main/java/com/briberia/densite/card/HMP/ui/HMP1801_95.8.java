package com.briberia.densite.card.HMP.ui;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.tools.streaming.ui.AudioScaleControlParent;
import com.briberia.icontrol.beans.BeanConfirmationListener;
import com.briberia.icontrol.beans.MTBChoice;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTButtonChoice;
import com.briberia.icontrol.beans.MTCheckBox;
import com.briberia.icontrol.beans.MTComboBox;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.beans.ProxyProcessor;
import com.briberia.icontrol.panel.MTGenericPanel;
import com.briberia.icontrol.panel.MultiMenuCollapsablePanel;
import com.briberia.icontrol.panel.tools.OptionPanelListener;
import com.briberia.icontrol.service.LEX;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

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

import org.apache.log4j.Logger;

public class HMP1801_95 extends MultiMenuCollapsablePanel implements HMP1801_0095Interface, ActionListener, AudioScaleControlParent, OptionPanelListener, TreeSelectionListener {

	private static Logger log = Logger.getLogger(HMP1801_95.class);

    private JLabel presetsWarningLabel;

    private JButton mBtnLoadApplet;

    //Factory Settings
    private MTButtonChoice btnLoadFact;

    //User Presets
    private JPanel framePresets;
    private JPanel presetsPanel;
    private MTGenericPanel.InsetBorderedPanel afdGroupPane;
    private MTComboBox cmbUserConfig;
    private MTButtonChoice btnUserLoad;
    private MTButtonChoice btnUserSave;
    private BeanConfirmationListenerImpl confirmatonListener;
    private JTextField txtCurrentAction;

    private JPanel mVideoPlaybackTab;
    private MTBChoice mSettingOutputConfig;
    private AudioFileToEmbOutput mRecordAudioData;
    private MTGenericPanel.InsetBorderedPanel mDMLineRangePane;
    private MTGenericPanel.InsetBorderedPanel mNDPane;
    private MTGenericPanel.InsetBorderedPanel mTCLineRangePane;
    private JLabel mAncMessage;
    private MTGenericPanel.InsetBorderedPanel mCCPane;
    private JPanel mAFDLineRangePane;
    private JPanel mANCTab;

    private class BeanConfirmationListenerImpl implements BeanConfirmationListener
    {
        public String[] getConfirmationMessage(ProxyProcessor source, Object valueToSend)
        {
            if(source == btnLoadFact)
            {
                return  new String[] { "Load Factory Settings Confirmation", LEX.LOAD_FACTORY_WARNING_MSG };
            }
            else if(source == btnUserLoad)
            {
                int x = getValue("dUserMode");
                return new String[]{"Load User Settings Confirmation", LEX.LOAD_USERS_WARNING_MSG[x]};
            }
            else if(source == btnUserSave)
            {
                int x = getValue("dUserMode");
                return new String[]{"Save User Settings Confirmation", LEX.SAVE_USERS_WARNING_MSG[x]};
            }
            return null;
        }
    }

    private class RowHeaderRenderer extends JLabel implements ListCellRenderer
    {
        private static final long serialVersionUID = 1L;

        RowHeaderRenderer(JTable table)
        {
            JTableHeader header = table.getTableHeader();
            setOpaque(true);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setHorizontalAlignment(CENTER);
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            setFont(header.getFont());
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            setText((value == null) ? "" : value.toString());
            return this;
        }
    }
    
    private void setupPlayBackANC(JTabbedPane tab)
    {
        mANCTab = new JPanel();
        tab.addTab("ANC", mANCTab);
        mANCTab.setLayout(new MTGridLayout(54, 22));

        mAFDLineRangePane = createGroupPane(mANCTab, "AFD", 11, 22, 0, 0, 11, 22);
        MTComboBox cmb = (MTComboBox) insertItem(mAFDLineRangePane, "vAfdInsertion", "vAfdInsertion_INFO", 0, 0, 4, 14, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);
        cmb = (MTComboBox)insertItem(mAFDLineRangePane, "AFDVideoFormat", "AFDVideoFormat_INFO", 4, 0, 4, 14, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);
        cmb = (MTComboBox)insertItem(mAFDLineRangePane, "afdLine-", "afdLine-_INFO", 4, 14, 4, 4, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(0, 4);

        mTCLineRangePane = createGroupPane(mANCTab, "Time Code", 12, 22, 11, 0, 12, 22);
        cmb = (MTComboBox)insertItem(mTCLineRangePane, "tcInsert", "tcInsert_INFO", 0, 0, 4, 14, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);
        cmb = (MTComboBox)insertItem(mTCLineRangePane, "TCVideoFormat", "TCVideoFormat_INFO", 4, 0, 4, 14, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);
        cmb = (MTComboBox)insertItem(mTCLineRangePane, "tcLine-", "tcLine-_INFO", 4, 14, 4, 4, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(0, 4);
        MTCheckBox cb = (MTCheckBox)insertItem(mTCLineRangePane, "tcDuplicate", "tcDuplicate_INFO", 8, 0, 4, 14, 2);
        try 
        {
			cb.setFramed(false);
		} 
        catch (PropertyVetoException e) 
        {
        	log.error("setupPlayBackANC - Error on Checkbox tcDuplicate", e);
		}

        mCCPane = createGroupPane(mANCTab, "Closed Captions", 8, 22, 23, 0, 8, 22);
        cmb = (MTComboBox)insertItem(mCCPane, "ccInsert", "ccInsert_INFO", 0, 0, 4, 14, 7);
        cmb.setFramed(false); 
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);

        mDMLineRangePane = createGroupPane(mANCTab, "Dolby Metadata", 12, 22, 31, 0, 12, 22);
        cmb = (MTComboBox) insertItem(mDMLineRangePane, "dmInsert", "dmInsert_INFO", 0, 0, 4, 14, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);
        cmb = (MTComboBox)insertItem(mDMLineRangePane, "DMVideoFormat", "DMVideoFormat_INFO", 4, 0, 4, 14, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);
        cmb = (MTComboBox)insertItem(mDMLineRangePane, "dmLine-", "dmLine-_INFO", 4, 14, 4, 4, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(0, 4);
        cmb = (MTComboBox)insertItem(mDMLineRangePane, "dmPacketsdid", "dmPacketsdid_INFO", 8, 0, 4, 14, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(8, 6);

        mNDPane = createGroupPane(mANCTab, "Name Dropper", 8, 22, 43, 0, 8, 22);
        cmb = (MTComboBox) insertItem(mNDPane, "ndInsert", "ndInsert_INFO", 0, 0, 4, 14, 7);
		cmb.setFramed(false);
		cmb.setUseInset(false);
		cmb.setCellsForComponents(8, 6);

        mAncMessage = new JLabel();
        mAncMessage.setFont(MTBeanConstants.fnt12);
        mAncMessage.setForeground(Color.RED);
		mANCTab.add(mAncMessage, new MTGridLayoutConstraint(51, 0, 2, 22));
    }

    private class JVerticalLabel extends JLabel
    {
        private static final long serialVersionUID = 1L;

        public JVerticalLabel(String s)
        {
            super(s);
            setPreferredSize(super.getPreferredSize());
        }

        @Override
        public void paintComponent(Graphics g)
        {
            // Draws the text rotated by -90 degrees
            Graphics2D g2d = (Graphics2D)g;
            g2d.translate(12, 150);
            g2d.rotate(Math.toRadians(-90));
            g2d.drawString(super.getText(), 0, 0);
        }
    }

    private void setupPlaybackVideo(JTabbedPane tab)
    {
        mVideoPlaybackTab = new JPanel();
        tab.addTab("Video", mVideoPlaybackTab);
        mVideoPlaybackTab.setLayout(new MTGridLayout(46, 24));

        JPanel playbackPane = createGroupPane(mVideoPlaybackTab, "Playback", 6, 24, 0, 0, 6, 24);
        MTComboBox cmb = (MTComboBox)insertItem(playbackPane, "dDefaultClip", "dDefaultClip_INFO", 0, 0, 5, 24, 7);
        cmb.setFramed(false);
        cmb.setCellsForComponents(4, 20);
        cmb.setSendString(true);

        mSettingOutputConfig = (MTBChoice)insertItem(mVideoPlaybackTab, "vOutputConfig", "vOutputConfig_INFO", 6, 0, 8, 24, 4);
    }

    private void setupRecordVideo(JTabbedPane tab)
    {
        JPanel videoTab = new JPanel();
        tab.addTab("Video", videoTab);
        videoTab.setLayout(new MTGridLayout(46, 24));

        insertItem(videoTab, "recbitrateSD", "recbitrateSD_INFO", 0, 0, 6, 24, 5);
        insertItem(videoTab, "recbitrateHD", "recbitrateHD_INFO", 6, 0, 6, 24, 5);
    }

    private void setupRecordAudio(JTabbedPane tab)
    {
        try
        {
            JPanel audioTab = new JPanel();
            tab.addTab("Audio", audioTab);
            audioTab.setLayout(new MTGridLayout(35, 24));

            MTCheckBox cb = (MTCheckBox)insertItem(audioTab, "audioCap", "audioCap_INFO", 1,8,2,10,2);
            cb.setFramed(false);

            mRecordAudioData = new AudioFileToEmbOutput();
            JTable chSelTable = new JTable(mRecordAudioData);
            chSelTable.getTableHeader().setReorderingAllowed(false);
            chSelTable.setRowSelectionAllowed(false);
            chSelTable.getTableHeader().setResizingAllowed(false);

            JScrollPane scrollChSel = new JScrollPane(chSelTable);
            ListModel lm1 = new AbstractListModel()
            {
				private static final long serialVersionUID = 1L;
				String[] headers = { "Off","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16"};
                public int getSize() { return headers.length; }
                public Object getElementAt(int index) { return headers[index]; }
            };

            JList rowHeader1 = new JList(lm1);
            rowHeader1.setFixedCellWidth(31);
            rowHeader1.setFixedCellHeight(chSelTable.getRowHeight());
            rowHeader1.setCellRenderer(new RowHeaderRenderer(chSelTable));
            scrollChSel.setRowHeaderView(rowHeader1);

            audioTab.add(scrollChSel, new MTGridLayoutConstraint(7, 6, 25, 12));

            JLabel inputCh = new JLabel("Destination Audio Channels");
            audioTab.add(inputCh, new MTGridLayoutConstraint(4, 8, 2, 10));

            JVerticalLabel fileCh = new JVerticalLabel("Audio Input Channels");
            audioTab.add(fileCh, new MTGridLayoutConstraint(12, 4, 20, 4));
        }
        catch (PropertyVetoException e)
        {
            log.error("setupRecordAudio - ", e);
        }
    }

    private void setupRecordGPI(JTabbedPane tab)
    {
        JPanel gpiTab = new JPanel();
        tab.addTab("GPI", gpiTab);
        gpiTab.setLayout(new MTGridLayout(75, 22));

        JLabel lbl = createLabel("GPI ID");
        gpiTab.add(lbl, new MTGridLayoutConstraint(0, 6, 4, 2));
        lbl = createLabel("GPI 1");
        gpiTab.add(lbl, new MTGridLayoutConstraint(5, 6, 4, 2));
        lbl = createLabel("GPI 2");
        gpiTab.add(lbl, new MTGridLayoutConstraint(10, 6, 4, 2));
        lbl = createLabel("GPI 3");
        gpiTab.add(lbl, new MTGridLayoutConstraint(15, 6, 4, 2));
        lbl = createLabel("GPI 4");
        gpiTab.add(lbl, new MTGridLayoutConstraint(20, 6, 4, 2));
        lbl = createLabel("GPI 5");
        gpiTab.add(lbl, new MTGridLayoutConstraint(25, 6, 4, 2));
        lbl = createLabel("GPI 6");
        gpiTab.add(lbl, new MTGridLayoutConstraint(30, 6, 4, 2));

        lbl = createLabel("GPI IN Function");
        gpiTab.add(lbl, new MTGridLayoutConstraint(0, 10, 4, 5));
        for(int i = 0 ; i < 6; i++)
        {
            MTComboBox cmb = (MTComboBox)insertItem(gpiTab, "recGpiCmd-"+i, "recGpiCmd-"+i+"_INFO", (1+i)*5,10,4,5,7);
            cmb.setUseInset(false);
            cmb.setFramed(false);
            cmb.setCellsForComponents(0,1);
        }
    }

    private void setupRecordAnc(JTabbedPane tab)
    {
        JPanel ancTab = new JPanel();
        tab.addTab("ANC", ancTab);
        ancTab.setLayout(new MTGridLayout(54, 22));

        // AFD
        afdGroupPane = createGroupPane(ancTab, "AFD", 10, 22, 0, 0, 10, 22);
        MTComboBox cmb = (MTComboBox)insertItem(afdGroupPane, "afdInsertRec", "afdInsertRec_INFO", 0, 0, 4, 10, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(6, 4);

        // Time Code
        JPanel tc = createGroupPane(ancTab, "Time Code", 10, 22, 10, 0, 10, 22);
        cmb = (MTComboBox)insertItem(tc, "timeCode", "timeCode_INFO", 0, 0, 4, 10, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(6, 4);

        // Closed Captions
        JPanel cc = createGroupPane(ancTab, "Closed Captions", 10, 22, 20, 0, 10, 22);
        cmb = (MTComboBox)insertItem(cc, "closeCap", "closeCap_INFO", 0, 0, 4, 10, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(6, 4);

        // Dolby Metadata
        JPanel dolby = createGroupPane(ancTab, "Dolby Metadata (SMPTE2020)", 12, 22, 30, 0, 12, 22);
        cmb = (MTComboBox)insertItem(dolby, "dolbyEn", "dolbyEn_INFO", 0, 0, 4, 10, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(6, 4);
        cmb = (MTComboBox)insertItem(dolby, "dolbyInSel", "dolbyInSel_INFO", 4, 0, 4, 10, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(6, 4);

        // Name Dropper
        JPanel nd = createGroupPane(ancTab, "Name Dropper", 10, 22, 42, 0, 10, 22);
        cmb = (MTComboBox)insertItem(nd, "namedrop", "namedrop_INFO", 0, 0, 4, 10, 7);
        cmb.setFramed(false);
        cmb.setUseInset(false);
        cmb.setCellsForComponents(6, 4);
    }

    private void setupPresetsPanel() throws Exception
    {
        presetsPanel = insertTab(11, "Factory/Presets", 15, 6);
        JPanel pnl = presetsPanel;

        confirmatonListener = new BeanConfirmationListenerImpl();
        btnLoadFact = (MTButtonChoice) insertItem(pnl, "dLoadFactory", "dLoadFactory_INFO", 1, 2, 2, 2, 18);
        btnLoadFact.setBeanConfirmationListener(confirmatonListener);

        framePresets = createGroupPane(pnl, "User Presets", 10, 10, 4, 1, 3, 4);
        cmbUserConfig = (MTComboBox)insertItem(framePresets, "dUserMode", "dUserMode_INFO", 1, 2, 4, 6, 7);
        cmbUserConfig.setUseInset(false);
        cmbUserConfig.setFramed(false);
        cmbUserConfig.setCellsForComponents(0, 1);
        btnUserLoad = (MTButtonChoice)insertItem(framePresets, "dLoadConfig", "dLoadConfig_INFO", 5,0,6,5,18);
        btnUserLoad.setOpaque(false);
        btnUserLoad.setBeanConfirmationListener(confirmatonListener);
        btnUserSave = (MTButtonChoice)insertItem(framePresets, "dSaveConfig", "dSaveConfig_INFO",5,5,6,5,18);
        btnUserSave.setOpaque(false);
        btnUserSave.setBeanConfirmationListener(confirmatonListener);
        
        presetsWarningLabel = new JLabel("Warning: Presets cannot be changed while in playback.");
        presetsWarningLabel.setFont(MTBeanConstants.fnt10);
        presetsWarningLabel.setForeground(Color.YELLOW);
        presetsWarningLabel.setVisible(false);

        pnl.add(presetsWarningLabel, new MTGridLayoutConstraint(8, 1, 1, 9));
    }

    // Loading presets is blocked while the current action shows playback
    private void setPresetsPanelState()
    {
        boolean isInPlayBack = this.txtCurrentAction.getText().contains("PLAYING...") ||
                this.txtCurrentAction.getText().contains("PAUSED...") ||
                this.txtCurrentAction.getText().contains("READY...");

        if(isInPlayBack)
        {
            this.btnLoadFact.setEnable(false);
            this.btnUserLoad.setEnable(false);
            presetsWarningLabel.setVisible(true);
        }
        else
        {
            this.btnLoadFact.setEnable(true);
            this.btnUserLoad.setEnable(true);
            presetsWarningLabel.setVisible(false);
        }
    }

    private void setupApplet() throws Exception
    {
        JPanel appletPnl = insertTab(5, "Media Manager", 40, 23);
        mBtnLoadApplet = new JButton("Load Media Management Utility...");
        mBtnLoadApplet.setFont(MTBeanConstants.fnt10);
        appletPnl.add(mBtnLoadApplet, new MTGridLayoutConstraint(19, 5, 2, 12));
        mBtnLoadApplet.addActionListener(this);
        mBtnLoadApplet.setEnabled(true);
        mBtnLoadApplet.setVisible(true);
    }
}
