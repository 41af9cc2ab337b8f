package com.briberia.densite.card.HMP.ui;

import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.tools.streaming.ui.AlmPlayer;
import com.briberia.densite.tools.streaming.ui.AudioScaleControlParent;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.panel.MultiMenuCollapsablePanel;
import com.briberia.icontrol.panel.tools.OptionPanelListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.log4j.Logger;

public class HMP1801_95 extends MultiMenuCollapsablePanel implements HMP1801_0095Interface, ActionListener, AudioScaleControlParent, OptionPanelListener, TreeSelectionListener {

    ///////////////////////////////////////////////////////////////////
    // Log4J Logger
    private static Logger log = Logger.getLogger(HMP1801_95.class);
    ///////////////////////////////////////////////////////////////////
    // UI controls
    private JButton applyButton;
    // Main tab buttons
    private JButton mBtnCue, mBtnCueAndPlay, mBtnLoadApplet, mBtnPause, mBtnPlay, mBtnRefresh, mBtnProp, mBtnRefreshCPUStatus;
    private JButton[] mBtnReset;
    private JButton mBtnSwitchSort;
    private boolean isClipSortedByName = true;
    private JButton mBtnResetIpConfig, mBtnStopPlay, mBtnStopRec, mBtnStartRec, mCancelButton;
    private boolean mRecordOption = false;
    // Applet attributes
    private String jnlpAppletURL;
    private String txtGate;
    private JTextField txtGateway;
    private String txtHostN;
    private JTextField txtHostname;
    private String txtIP;
    private JTextField txtIPAddress;
    private JTextField txtIPMask;
    private JLabel txtIPStatus;
    private String txtMask;
    private AlmPlayer[] vuMeters;
    // Cliplist
    private Properties mClipProp = null;
    private Properties mClipListProp = null;
    private Properties mVideoProp = null;
    private Properties mVideoKeyProp = null;
    private Properties mAudioProp = null;
    private int mMaximumAudioGroups = 4;

    private class TreeNode extends DefaultMutableTreeNode {

        private static final long serialVersionUID = 1L;
        private String mToString;
        private int mNodeType;

        public TreeNode(Object userObject, String name, int nodeType) {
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
    // Card mode
    private JPanel mPlaybackPanel;
    private JButton mPlayBackButton;
    private JButton mRecordButton;
    private JLabel mModeChangeWarningRecord, mModeChangeWarningPlayback;
    private JLabel mPleaseWait = new JLabel("Please wait while the card switches mode...");
    private TreeNode mRootNode;
    private DefaultTreeModel mTreeModel;
    private JPanel mRecordPanel;
    private JProgressBar mProgressBar = new JProgressBar(0, 100);
    private Map<Integer, Properties> mClipInformationMap = new HashMap<Integer, Properties>();
    private Timer mPlayBackButtonTimer;
    private Timer mRecordButtonTimer;

    private class AudioFileToEmbOutput extends AbstractTableModel {

        private static final long serialVersionUID = 1L;
        private String[] columnNames = new String[8];
        private Object[][] data = new Object[17][8];

        public AudioFileToEmbOutput() {
            for (int i = 0; i < 8; i++) {
                columnNames[i] = new Integer(i + 1).toString();
            }

            for (int i = 0; i <= 16; i++) {
                for (int j = 0; j < 8; j++) {
                    data[i][j] = new Boolean(false);
                }
            }
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public int getRowCount() {
            return data.length;
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @Override
        public Object getValueAt(int row, int col) {
            return data[row][col];
        }

        @Override
        public Class<?> getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return true;
        }

        public void setValueAt(int row, int col) {
            data[row][col] = new Boolean(true);
            for (int i = 0; i <= 16; i++) {
                if (i != row) {
                    data[i][col] = new Boolean(false);
                }
            }
            repaint();
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            try {
                setParameter("aBusSelSrcEmdCH-" + col, "SET", new Integer(row));
            } catch (Exception ex) {
                log.error("sendOptionKeyMessage AUD_ABUS_SEL_SRC_EMB_LABEL" + col, ex);
            }
        }
    }

    private class EnableChannels extends AbstractTableModel {

        private static final long serialVersionUID = 1L;
        private String[] columnNames = new String[mMaximumAudioGroups];
        private Object[] data = new Object[mMaximumAudioGroups];
        private int mMaxAudioGroups = mMaximumAudioGroups;

        public EnableChannels(int maxGrp) {
            mMaxAudioGroups = maxGrp;
            for (int i = 0; i < mMaxAudioGroups; i++) {
                columnNames[i] = "Group " + new Integer(i + 1).toString();
            }

            for (int i = 0; i < mMaxAudioGroups; i++) {
                data[i] = new Boolean(false);
            }
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public int getRowCount() {
            return data.length;
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @Override
        public Object getValueAt(int row, int col) {
            return data[col];
        }

        @Override
        public Class<?> getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return true;
        }

        public void setValueAt(boolean val, int col) {
            data[col] = new Boolean(val);
            repaint();
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            try {
                setParameter("aGrpEnable-" + col, "SET", value);
            } catch (Exception ex) {
                log.error("sendOptionKeyMessage GRP_ENABLE_LABEL" + col, ex);
            }
        }
    }

    private class RowHeaderRenderer extends JLabel implements ListCellRenderer {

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

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            setText((value == null) ? "" : value.toString());
            return this;
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Implement actionPerformed for local player
    @Override
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == mBtnCue) {
            doCue();
        } else if (ae.getSource() == mBtnCueAndPlay) {
            doCueAndPlay();
        } else if (ae.getSource() == mBtnPlay) {
            doPlay();
        } else if (ae.getSource() == mBtnStopPlay || ae.getSource() == mBtnStopRec) {
            mBtnStartRec.setEnabled(false);
            doStop();
        } else if (ae.getSource() == mBtnPause) {
            doPause();
        } else if (ae.getSource() == mBtnStartRec) {
            doRecord();
        } else if (ae.getSource() == mBtnLoadApplet) {
            loadApplet(jnlpAppletURL);
        } else if (ae.getSource() == mBtnRefresh) {
            refreshList();
        } else if (ae.getSource() == mBtnProp) {
            displayClipProperties();
        } else if (ae.getSource() == mBtnSwitchSort) {
            switchClipsSort();
        } else if (ae.getSource() == applyButton) {
            applySettings();
        } else if (ae.getSource() == mPlayBackButton) {
            try {
                setCardMode(0);
            } catch (Exception ex) {
                log.error("sendIP", ex);
            }
        } else if (ae.getSource() == mRecordButton) {
            setCardMode(1);
        } else if (ae.getSource() == mCancelButton) {
            txtIPAddress.setText(txtIP);
            txtIPMask.setText(txtMask);
            txtGateway.setText(txtGate);
            txtHostname.setText(txtHostN);
        } else if (ae.getSource() == mBtnResetIpConfig) {
            if (JOptionPane.showConfirmDialog(this,
                    " <HTML>Changing IP settings will reboot the card, any playing clip will be stopped.<BR>"
                    + "The new parameters are:<BR>Host name: HMP1801<BR>IP address: 192.168.3.2<BR>Mask: 255.255.0.0<BR>Gateway: 0.0.0.0<BR><BR>"
                    + "Do you want to continue?<BR><HTML>") == JOptionPane.YES_OPTION) {
                try {
                    setParameter("dResetIPConfig", "SET", null);
                    txtIPStatus.setText("The card will reboot shortly...");
                } catch (Exception ex) {
                    log.error("sendIP", ex);
                }
            }
        } else if (ae.getSource() == mBtnRefreshCPUStatus) {
            try {
                setParameter("dCpMsg", "SET", null);
                refreshList();
            } catch (Exception ex) {
                log.error("sendIP", ex);
            }
        } else if (ae.getSource() == mPlayBackButtonTimer) {
            restoreCardModeTimeout(0);
        } else if (ae.getSource() == mRecordButtonTimer) {
            restoreCardModeTimeout(1);
        } else {
            int idx = -1;
            for (int i = 0; i < 4; i++) {
                if (ae.getSource() == mBtnReset[i]) {
                    idx = i;
                }
            }
            if (idx != -1) {
                vuMeters[idx].resetCounter();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Reorders the clip tree nodes by name or by ID
    private void switchClipsSort() {
        isClipSortedByName = !isClipSortedByName;
        if (isClipSortedByName) {
            mBtnSwitchSort.setText("Sort by ID");
        } else {
            mBtnSwitchSort.setText("Sort by name");
        }

        mBtnSwitchSort.setEnabled(false);
        int childCount = mRootNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TreeNode movingNode = (TreeNode) mRootNode.getChildAt(i);
            for (int j = i + 1; j < childCount; j++) {
                TreeNode currentNode = (TreeNode) mRootNode.getChildAt(j);
                if (isClipSortedByName) {
                    String currentnameWithoutID = currentNode.mToString
                            .substring(currentNode.mToString.indexOf(' ') + 1);
                    String currentnameWithoutIDLower = currentnameWithoutID
                            .toLowerCase();
                    String movingnodeNameLower = movingNode.mToString.substring(
                            movingNode.mToString.indexOf(' ') + 1)
                            .toLowerCase();
                    if (movingnodeNameLower.compareTo(currentnameWithoutIDLower) > 0) {
                        mRootNode.remove(currentNode);
                        mTreeModel.insertNodeInto(currentNode, mRootNode, i);
                        mRootNode.remove(movingNode);
                        mTreeModel.insertNodeInto(movingNode, mRootNode, j);
                        movingNode = currentNode;
                    }
                } else {
                    Integer id = (Integer) currentNode.getUserObject();
                    if (((Integer) movingNode.getUserObject()).intValue() > id.intValue()) {
                        mRootNode.remove(currentNode);
                        mTreeModel.insertNodeInto(currentNode, mRootNode, i);
                        mRootNode.remove(movingNode);
                        mTreeModel.insertNodeInto(movingNode, mRootNode, j);
                        movingNode = currentNode;
                    }
                }
            }
        }
        mBtnSwitchSort.setEnabled(true);
        mTreeModel.reload();
    }

    ////////////////////////////////////////////////////////////////////
    // Restores the mode buttons when a card mode change timed out
    private void restoreCardModeTimeout(int failedCardMode) {
        if (mProgressBar != null) {
            mProgressBar.setVisible(false);
        }
        if (mPleaseWait != null) {
            mPleaseWait.setVisible(false);
        }

        if (failedCardMode == 1) {
            if (mRecordButton != null) {
                mRecordButton.setEnabled(mRecordOption);
                mRecordButton.setVisible(true);
            }
            mModeChangeWarningRecord.setVisible(true);
        } else if (failedCardMode == 0) {
            if (mPlayBackButton != null) {
                mPlayBackButton.setVisible(true);
            }
            mModeChangeWarningPlayback.setVisible(true);
        }
    }

    // 0 for playback mode, 1 for record mode
    private void setCardMode(int mode) {
        mProgressBar.setIndeterminate(true);
        mPleaseWait.setFont(MTBeanConstants.fnt12);

        if (mode == 0) {
            mPlaybackPanel.add(mProgressBar, new MTGridLayoutConstraint(19, 7,
                    2, 8));
            mPlaybackPanel.add(mPleaseWait, new MTGridLayoutConstraint(17, 4, 2,
                    16));
            if (mPlayBackButton != null) {
                mPlayBackButton.setVisible(false);
            }
            mModeChangeWarningPlayback.setVisible(false);
        } else if (mode == 1) {
            mRecordPanel.add(mProgressBar,
                    new MTGridLayoutConstraint(19, 7, 2, 8));
            mRecordPanel.add(mPleaseWait, new MTGridLayoutConstraint(17, 4, 2,
                    16));
            if (mRecordButton != null) {
                mRecordButton.setVisible(false);
            }
            mModeChangeWarningRecord.setVisible(false);
        }
        mProgressBar.setVisible(true);
        mPleaseWait.setVisible(true);

        try {
            if (mode == 0) {
                if (mPlayBackButtonTimer.isRunning()) {
                    mPlayBackButtonTimer.stop();
                }
                mPlayBackButtonTimer.start();
            } else {
                if (mRecordButtonTimer.isRunning()) {
                    mRecordButtonTimer.stop();
                }
                mRecordButtonTimer.start();
            }
            setParameter("cardMode", "SET", new Integer(mode));

            log.warn("setCardMode - mode=" + mode);
        } catch (Exception ex) {
            log.error("Failed to set card mode to " + mode + " mode", ex);
        }
    }

    private void displayGenericInfo(String[][] propLbl, String[][] propKey, JPanel panel) {
        for (int i = 0; i < propLbl.length; i++) {
            JLabel lbl = new JLabel(propLbl[i][0]);
            Font fnt = new Font("Default", Font.BOLD, 12);
            lbl.setFont(fnt);
            lbl.setForeground(new Color(125, 125, 125));
            panel.add(lbl, new MTGridLayoutConstraint(i * 2, 1, 2, 6));
            String value = ": " + "Not used";
            if (propKey[i][1].equals("clip")) {
                if (mClipProp != null) {
                    if (mClipProp.containsKey(propKey[i][0])) {
                        if (propKey[i][0].equals("BODY_LOOP")) {
                            if (mClipProp.getProperty(propKey[i][0]).equals("0")) {
                                value = ": " + "Continuous loop";
                            } else {
                                value = ": " + mClipProp.getProperty(propKey[i][0]) + " " + propLbl[i][1];
                            }
                        } else {
                            value = ": " + mClipProp.getProperty(propKey[i][0]) + " " + propLbl[i][1];
                        }
                    }
                }
            } else if (propKey[i][1].equals("audio")) {
                if (mAudioProp != null) {
                    if (mAudioProp.containsKey(propKey[i][0])) {
                        value = ": " + mAudioProp.getProperty(propKey[i][0]) + " " + propLbl[i][1];
                    }
                }
            } else if (propKey[i][1].equals("video")) {
                if (mVideoProp != null) {
                    if (mVideoProp.containsKey(propKey[i][0])) {
                        if (propKey[i][0].equals("AFD_CODE")) {
                            String afdStr = "Not used";
                            try {
                                String prop = mVideoProp.getProperty(propKey[i][0]);
                                int afdCode = Integer.parseInt(prop);
                                afdStr = parse_afdcode(afdCode);
                            } catch (NumberFormatException e) {
                                log.warn("displayGenericInfo - Unable to parse property AFD_CODE", e);
                            }
                            value = ": " + afdStr + propLbl[i][1];
                        } else if (propKey[i][0].equals("DESCRIPTION")) {
                            value = ": [" + mVideoProp.getProperty("VIDEO_ID") + "] "
                                    + mVideoProp.getProperty(propKey[i][0]) + " " + propLbl[i][1];
                        } else {
                            value = ": " + mVideoProp.getProperty(propKey[i][0]) + " " + propLbl[i][1];
                        }
                    }
                }
            } else if (propKey[i][1].equals("videoKey")) {
                if (mVideoKeyProp != null) {
                    if (mVideoKeyProp.containsKey(propKey[i][0])) {
                        if (propKey[i][0].equals("DESCRIPTION")) {
                            value = ": [" + mVideoKeyProp.getProperty("VIDEO_ID") + "] "
                                    + mVideoKeyProp.getProperty(propKey[i][0]) + " " + propLbl[i][1];
                        } else {
                            value = ": " + mVideoKeyProp.getProperty(propKey[i][0]) + " "
                                    + propLbl[i][1];
                        }
                    }
                }
            } else if (propKey[i][1].equals("cliplist")) {
                if (mClipListProp != null) {
                    if (mClipListProp.containsKey(propKey[i][0])) {
                        value = ": " + mClipListProp.getProperty(propKey[i][0]) + " " + propLbl[i][1];
                    }
                }
            }
            JLabel valueLbl = new JLabel(value);
            valueLbl.setFont(MTBeanConstants.fnt12);
            panel.add(valueLbl, new MTGridLayoutConstraint(i * 2, 6, 2, 6));

        }
    }

    // Queries audio and video info of selected clip
    private void queryAudioVideoInfo(int clipUid) {
        String VIDEO_ID_PROP = "VIDEO_BODY";
        String VIDEO_KEY_ID_PROP = "KEY_BODY";
        String AUDIO_ID_PROP = "AUDIO";

        Properties clipProp = new Properties();
        Properties ci = mClipInformationMap
                .get(new Integer(clipUid));
        if (ci != null) {
            clipProp = ci;
        }

        if (clipProp.containsKey(VIDEO_ID_PROP)
                && clipProp.getProperty(VIDEO_ID_PROP).length() > 0) {
            Integer videoUid = Integer.valueOf(clipProp
                    .getProperty(VIDEO_ID_PROP));
            getVatInfo(videoUid);
        }
        if (clipProp.containsKey(VIDEO_KEY_ID_PROP)
                && clipProp.getProperty(VIDEO_KEY_ID_PROP).length() > 0) {
            Integer videoUid = Integer.valueOf(clipProp
                    .getProperty(VIDEO_KEY_ID_PROP));
            getVatInfo(videoUid);
        }
        if (clipProp.containsKey(AUDIO_ID_PROP)
                && clipProp.getProperty(AUDIO_ID_PROP).length() > 0) {
            Integer audioUid = Integer.valueOf(clipProp
                    .getProperty(AUDIO_ID_PROP));
            getAatInfo(audioUid);
        }
    }
}
