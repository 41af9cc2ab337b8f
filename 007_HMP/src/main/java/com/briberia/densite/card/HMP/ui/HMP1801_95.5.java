package com.briberia.densite.card.HMP.ui;

import com.briberia.densite.card.HMP.data.RootNode;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.tools.streaming.ui.AlmPlayer;
import com.briberia.densite.tools.streaming.ui.AudioScaleControlParent;
import com.briberia.densite.tools.streaming.ui.ThumbnailPlayer;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.beans.view.CheckBox2;
import com.briberia.icontrol.beans.view.CustomizedRadio;
import com.briberia.icontrol.panel.MTGenericPanel;
import com.briberia.icontrol.panel.MultiMenuCollapsablePanel;
import com.briberia.icontrol.panel.tools.OptionPanel;
import com.briberia.icontrol.panel.tools.OptionPanelListener;
import com.briberia.icontrol.service.MTParameter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeSelectionListener;

import org.apache.log4j.Logger;

public class HMP1801_95 extends MultiMenuCollapsablePanel implements
        HMP1801_0095Interface, ActionListener, AudioScaleControlParent,
        OptionPanelListener, TreeSelectionListener {

    private static Logger log = Logger.getLogger(HMP1801_95.class);

    private static DecimalFormat decimalTimingFormat;

    private JButton applyButton;

    private JButton mBtnCue;

    private JButton mBtnCueAndPlay;

    private JButton mBtnLoadApplet;

    private JButton mBtnPause;

    private JButton mBtnPlay;

    private JButton mBtnRefresh;

    private JButton mBtnProp;

    private JButton mBtnRefreshCPUStatus;

    private JButton[] mBtnReset;

    private JButton mBtnSwitchSort;

    private JButton mBtnResetIpConfig;

    private JButton mBtnStopPlay;

    private JButton mBtnStopRec;

    private CheckBox2 chkTakeControl;

    private JLabel cpuUsage;

    private JLabel hc_cfSize;

    private JLabel hc_ramSize;

    private Process jnlpProcess;

    private JLabel la_1_min;

    private JLabel la_15_min;

    private JLabel la_5_min;

    private int mediaPartitionSize;

    private boolean mediaPlayerStarted;

    private int mediaUsage;

    private JLabel memUsage;

    private JLabel memUsageCF_Boot0;

    private JLabel memUsageCF_FileSystem;

    private int[] meterStatus;

    private int[] mmAlmDisplay;

    private CustomizedRadio[] mmAlmRadio;

    private int mmDisplay;

    private CustomizedRadio mmRadio;

    private ThumbnailPlayer mPlayer;

    private Map<Integer, RootNode> mRootNodeList = new HashMap<Integer, RootNode>();

    private JButton mBtnStartRec;

    private JButton mCancelButton;

    private JTextField txtCued;

    private JTextField txtCurrentAction;

    private JTextArea txtPlaybackStatus;

    private JTextArea txtRecordStatus;

    private JTextField txtGateway;

    private JTextField txtHostname;

    private JTextField txtIPAddress;

    private JTextField txtIPMask;

    private int[] vdcpCmd;

    private AlmPlayer[] vuMeters;

    private Properties mClipListProp = null;

    private int mCardMode = -1; // -1 no msg received from server, 0 Player, 1 Recorder

    private JButton mPlayBackButton;

    private JButton mRecordButton;

    private OptionPanel mOppRecord;

    private OptionPanel oppAudioProcamp;

    private OptionPanel oppFillKey;

    private OptionPanel opp3D;

    private Timer mPlayBackButtonTimer;

    private Timer mRecordButtonTimer;

    /**
     * To display the auto play info
     */
    private void displayAutoPlayInfo(JPanel panel) {
        String title = "Auto play";
        String key = "AUTO_PLAY";
        String[] autoPlay = {"Off", "On"};

        int line = 4;

        JLabel lbl = new JLabel(title);
        Font fnt = new Font("Default", Font.BOLD, 12);
        lbl.setFont(fnt);
        lbl.setForeground(new Color(125, 125, 125));
        panel.add(lbl, new MTGridLayoutConstraint(line, 1, 2, 6));

        String value = ": Not used";
        if (mClipListProp.containsKey(key)) {
            int idx = Integer.parseInt(mClipListProp.getProperty(key));
            value = ": " + autoPlay[idx];
        }

        JLabel valueLbl = new JLabel(value);
        valueLbl.setFont(MTBeanConstants.fnt12);
        panel.add(valueLbl, new MTGridLayoutConstraint(line, 6, 2, 6));
    }

    /**
     * To display the loop count info
     */
    private void displayLoopCountInfo(JPanel panel) {

        String title = "Loop Count";
        String key = "LOOP_COUNT";

        int line = 6;

        JLabel lbl = new JLabel(title);
        Font fnt = new Font("Default", Font.BOLD, 12);
        lbl.setFont(fnt);
        lbl.setForeground(new Color(125, 125, 125));
        panel.add(lbl, new MTGridLayoutConstraint(line, 1, 2, 6));

        String value = ": Not used";
        if (mClipListProp.containsKey(key)) {
            int idx = Integer.parseInt(mClipListProp.getProperty(key));
            value = ": ";
            value += (idx == 0) ? "Infinite" : new Integer(idx).toString();
        }

        JLabel valueLbl = new JLabel(value);
        valueLbl.setFont(MTBeanConstants.fnt12);
        panel.add(valueLbl, new MTGridLayoutConstraint(line, 6, 2, 6));
    }

    /**
     * Change panel title setting
     */
    private void changePanelTitleSetting(MTGenericPanel.InsetBorderedPanel panel) {

        Font fnt = new Font("DEFAULT", Font.BOLD, 12);
        panel.border.setTitleFont(fnt);
        panel.setBorder(panel.border);
    }

    /**
     * Cancel button is pressed
     */
    public void cancelOption(OptionPanel source) {
    }

    private String parse_afdcode(int code) {
        String ret = "Not used";

        // If Code is 0 or (Code >> 3) is 0 then the AFD code is not used ..
        if (code == 0 || ((code >> 3) == 0))
            return ret;

        // Otheriwse, if we have a valid AFD code, then process ..

        // Bit 2 says if the video is 4:3 (0) or 16:9 (1)
        if ((code & 0x4) == 0) {
            ret = "4:3_";
        } else {
            ret = "16:9_";
        }

        // Bits 3,4,5 say what is the real AFD code, (see SMPTE_RP0186
        // recommendations for details) and publish that code.
        if ((code >> 3) > 0) {
            ret += String.valueOf(code >> 3);
        }
        return ret;
    }

    public void refreshScale() {

        for (int i = 0; i < 4; i++) {
            vuMeters[i].refreshScale();
        }
    }

    @Override
    public void removeConfigPanel() {

        super.removeConfigPanel();

        if (mPlayer != null) {
            mPlayer.cleanUp();
            mPlayer = null;
        }

        if (chkTakeControl != null) {
            chkTakeControl.killIt();
            chkTakeControl = null;
        }

        if (mmRadio != null) {
            mmRadio.killIt();
            mmRadio = null;
        }

        if (jnlpProcess != null) {
            jnlpProcess.destroy();
            jnlpProcess.exitValue();
            jnlpProcess = null;
        }

        if (mBtnLoadApplet != null)
            mBtnLoadApplet.removeActionListener(this);
        if (mBtnCue != null)
            mBtnCue.removeActionListener(this);
        if (mBtnCueAndPlay != null)
            mBtnCueAndPlay.removeActionListener(this);
        if (mBtnPlay != null)
            mBtnPlay.removeActionListener(this);
        if (mBtnStopPlay != null)
            mBtnStopPlay.removeActionListener(this);
        if (mBtnPause != null)
            mBtnPause.removeActionListener(this);
        if (mBtnProp != null)
            mBtnProp.removeActionListener(this);
        if (mBtnRefresh != null)
            mBtnRefresh.removeActionListener(this);
        if (mCancelButton != null)
            mCancelButton.removeActionListener(this);

        if (applyButton != null)
            applyButton.removeActionListener(this);
        if (mBtnSwitchSort != null)
            mBtnSwitchSort.removeActionListener(this);
        if (mBtnResetIpConfig != null)
            mBtnResetIpConfig.removeActionListener(this);
        if (mBtnRefreshCPUStatus != null)
            mBtnRefreshCPUStatus.removeActionListener(this);
        if (mPlayBackButton != null)
            mPlayBackButton.removeActionListener(this);
        if (mRecordButton != null)
            mRecordButton.removeActionListener(this);
        if (mBtnStartRec != null)
            mBtnStartRec.removeActionListener(this);
        if (mBtnStopRec != null)
            mBtnStopRec.removeActionListener(this);

        for (int i = 0; i < vuMeters.length; i++) {
            if (vuMeters[i] != null) {
                vuMeters[i].cleanUp();
            }
            vuMeters[i] = null;
        }

        if (mmAlmRadio != null) {
            for (int i = 0; i < mmAlmRadio.length; i++) {
                if (mmAlmRadio[i] != null) {
                    mmAlmRadio[i].killIt();
                    mmAlmRadio[i] = null;
                }
            }
        }
        for (int i = 0; i < mBtnReset.length; i++)
            mBtnReset[i].removeActionListener(this);

        if (mRecordButtonTimer != null) {
            mRecordButtonTimer.removeActionListener(this);
            mRecordButtonTimer = null;
        }
        if (mPlayBackButtonTimer != null) {
            mPlayBackButtonTimer.removeActionListener(this);
            mPlayBackButtonTimer = null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.briberia.icontrol.panel.tools.OptionPanelListener#sendOptionKeyMessage(com.briberia.icontrol.panel.tools.OptionPanel,
     *      java.lang.String)
     */
    public void sendOptionKeyMessage(OptionPanel source, String key) {

        if (source == oppAudioProcamp) {
            try {
                setParameter("dAudOptionKeys", "SET", key);
            } catch (Exception ex) {
                log.error("sendOptionKeyMessage", ex);
            }
        } else if (source == oppFillKey) {
            try {
                setParameter("dFillKeyOptionKeys", "SET", key);
            } catch (Exception ex) {
                log.error("sendOptionKeyMessage", ex);
            }
        } else if (source == mOppRecord) {

            try {

                setParameter("dRecOptionKeys", "SET", key);
            } catch (Exception ex) {

                log.error("sendOptionKeyMessage", ex);
            }
        } else if (source == opp3D) {

            try {

                setParameter("d3DOptionKeys", "SET", key);
            } catch (Exception ex) {

                log.error("sendOptionKeyMessage", ex);
            }
        }
    }

    public void setAudioScaleIndex(int scaleIdx) {

        vuMeters[0].setAudioScaleIndex(scaleIdx);
        for (int i = 1; i < 4; i++) {
            vuMeters[i].setAudioScaleIndex(scaleIdx);
        }
    }

    private JLabel addLabel(JPanel p, int line, String txt) {

        JLabel lbl = new JLabel(txt);
        lbl.setFont(MTBeanConstants.fnt10);
        p.add(lbl, new MTGridLayoutConstraint(line, 3, 2, 9));

        lbl = new JLabel();
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        lbl.setFont(MTBeanConstants.fnt10);
        lbl.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        p.add(lbl, new MTGridLayoutConstraint(line, 12, 2, 5));

        return lbl;
    }

    private void applySettings() {

        try {

            String txt = txtHostname.getText();
            if (!isHostnameValid(txt)) {
                JOptionPane
                        .showMessageDialog(
                                this,
                                "Only hyphens, letters and numbers are allowed in the 'Hostname' field. Hyphens are not allowed at the start or the end of the host name",
                                "Invalid Hostname", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (txt.length() > 16)
                txt = txt.substring(0, 16);
            setParameter("dHostName", "SET", txt);
            applyIPSetting();

        } catch (Exception ex) {
            log.error("applyHostnameSetting", ex);
        }
    }

    private void applyIPSetting() {

        boolean valid = isIPValid(txtIPAddress.getText());
        if (valid) {

            valid = isIPValid(txtGateway.getText());
            if (valid) {

                StringBuffer buf = new StringBuffer();
                buf
                        .append("<HTML>Changing IP settings will reboot the card. Any playing clip will be stopped.<BR>");
                buf.append("The new parameters are:<BR>");
                buf.append("Host name: ");
                buf.append(txtHostname.getText());
                buf.append("<BR>IP address: ");
                buf.append(txtIPAddress.getText());
                buf.append("<BR>Mask: ");
                buf.append(txtIPMask.getText());
                buf.append("<BR>Gateway: ");
                buf.append(txtGateway.getText());
                buf.append("<BR><BR>Do you want to continue?<BR></HTML>");

                if (JOptionPane.showConfirmDialog(this, buf.toString()) == 0) {

                    sendIP();
                }
            } else {

                JOptionPane.showMessageDialog(this, "Gateway address is invalid.");
            }
        } else {

            JOptionPane.showMessageDialog(this, "IP address is invalid.");
        }
    }

    private JButton createButton(ImageIcon img) {

        JButton btn = new JButton();
        btn.setIcon(img);
        btn.addActionListener(this);
        btn.setMargin(new Insets(0, 0, 0, 0));

        return btn;
    }

    private JButton createButton(String str) {

        JButton btn = new JButton(str);
        btn.setFont(MTBeanConstants.fnt10);
        btn.addActionListener(this);
        btn.setMargin(new Insets(0, 0, 0, 0));

        return btn;
    }

    private JLabel createLabel(String title) {

        JLabel lbl = new JLabel(title);
        lbl.setFont(MTBeanConstants.fnt10);

        return lbl;
    }

    private RootNode findClip(int clipID) {

        Collection<RootNode> col = mRootNodeList.values();
        for (RootNode clip : col) {
            if (clipID == clip.mID) {
                return clip;
            }
        }

        return null;
    }

    private byte[] getIPAddress(String text) {
        StringTokenizer stToken = new StringTokenizer(text, ".");
        if (stToken.countTokens() == 4) {
            try {
                byte[] toSendIP = new byte[4];
                int i = 0;
                while (stToken.hasMoreTokens())
                    toSendIP[i++] = (byte) Integer.parseInt(stToken
                            .nextToken());
                return toSendIP;
            } catch (Exception ex) {
                log.error("selectText", ex);
                return null;
            }
        } else {
            return null;
        }
    }

    private int getValue(String key) {
        try {
            MTParameter param = (MTParameter) proxy.getParameter(key);
            if (param == null)
                return -1;
            else
                return ((Integer) param.getValue()).intValue();
        } catch (Exception eX) {
            return -1;
        }
    }

    private boolean isIPValid(String txt) {

        if (txt != null) {
            return txt.matches("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
        } else {
            return false;
        }
    }

    /**
     * Check the validity of the Hostname against Hyphens, letters and numbers
     * and validate it
     *
     * @param txt the string to check
     * @return boolean
     */
    private boolean isHostnameValid(String txt) {
        if (txt != null) {
            return txt.matches("\\b([a-zA-Z0-9]|[a-zA-Z0-9-]*[a-zA-Z0-9])\\b");
        } else {
            return false;
        }
    }

    private void processAlmMMClick(int i) {

        mmAlmRadio[i].updateValue(new int[]{mmAlmDisplay[i]});
        if (mmAlmDisplay[i] == 0) {
            vuMeters[i].stop();
        } else if (mmAlmDisplay[i] == 1) {
            vuMeters[i].start();
        }

    }

    private void processAudio(int idx) {

        if (meterStatus[idx] != -1) { // First message was already received.

            if (meterStatus[idx] == 0) {
                mmAlmDisplay[idx] = 0;
                processAlmMMClick(idx);
                refreshAlmMMRadio(idx);
            } else if (meterStatus[idx] > 0) {
                refreshAlmMMRadio(idx);
            }
        }
    }

    private void processCpuMsg(byte[] m) {

        int tmp = (((int) m[0]) & 0xff);
        tmp = checkRange(tmp, 0, 100);
        cpuUsage.setText(String.valueOf(tmp) + " %");

        tmp = get2BytesUnsigned(m[1], m[2]);
        la_1_min.setText(decimalTimingFormat.format(tmp / 100.0));

        tmp = get2BytesUnsigned(m[3], m[4]);
        la_5_min.setText(decimalTimingFormat.format(tmp / 100.0));

        tmp = get2BytesUnsigned(m[5], m[6]);
        la_15_min.setText(decimalTimingFormat.format(tmp / 100.0));

        // Memory usage
        tmp = (((int) m[7]) & 0xff);
        tmp = checkRange(tmp, 0, 100);
        memUsage.setText(String.valueOf(tmp) + " %");

        tmp = (((int) m[8]) & 0xff);
        tmp = checkRange(tmp, 0, 100);
        memUsageCF_FileSystem.setText(String.valueOf(tmp) + " %");

        tmp = (((int) m[9]) & 0xff);
        tmp = checkRange(tmp, 0, 100);
        mediaUsage = tmp;
        updateMemUsageMedia(mediaPartitionSize, mediaUsage);

        tmp = (((int) m[11]) & 0xff);
        tmp = checkRange(tmp, 0, 100);
        memUsageCF_Boot0.setText(String.valueOf(tmp) + " %");
    }

    private void processHardwareMsg(byte[] m) {

        int tmp = get2BytesUnsigned(m[0], m[1]);
        hc_ramSize.setText(String.valueOf(tmp) + " MB");

        tmp = get2BytesUnsigned(m[2], m[3]);
        boolean isCFSizeInGB = (m.length >= 15 && m[14] == 1);
        if (!isCFSizeInGB)
            tmp /= 1024;
        hc_cfSize.setText(String.valueOf(tmp) + " GB");

        tmp = get2BytesUnsigned(m[6], m[7]);
        if (isCFSizeInGB)
            tmp *= 1024;
        mediaPartitionSize = tmp;
        updateMemUsageMedia(mediaPartitionSize, mediaUsage);
    }

    private void processMMClick() {

        if (isSolo)
            return;

        mmRadio.updateValue(new int[]{mmDisplay});
        if (mmDisplay == 0) {
            mPlayer.stop();
            mediaPlayerStarted = false;
        } else if ((mmDisplay == 1 || mmDisplay == 2) && !mediaPlayerStarted) {
            mediaPlayerStarted = true;
            mPlayer.start();
        }
    }

    private void processPlayVDCP() {

        if (vdcpCmd == null || mRootNodeList.size() <= 0)
            return;

        if (vdcpCmd[0] == 1) { // Cued clip
            RootNode clip = findClip(vdcpCmd[7]);
            if (clip != null) {
                txtCued.setText("Next Cued : " + clip.mID + " - "
                        + clip.mName);
            } else {
                txtCued.setText("Next Cued : Cued clip not found. Click \"Refresh List\".");
            }
        } else {
            txtCued.setText("Next Cued : Empty");
        }

        if (vdcpCmd[1] == 1 || vdcpCmd[2] == 1) { // Clip is playing or paused
            RootNode clip = findClip(vdcpCmd[6]);
            if (clip != null) {
                String txt;
                if (vdcpCmd[1] == 1) {
                    txt = "PLAYING...";
                } else {
                    txt = "PAUSED...";
                }
                txt += " " + clip.mID + " - " + clip.mName;
                txtCurrentAction.setText(txt);
            } else {
                txtCurrentAction.setText("ERROR..... Clip not found!");
            }
        } else {
            if (vdcpCmd[0] == 1) { // Cued
                txtCurrentAction.setText("READY...");
            } else {
                txtCurrentAction.setText("");
            }
        }
        if (vdcpCmd[3] == 1) { // Stopped
            txtCurrentAction.setText("");
        }

        if (vdcpCmd[8] < MSG_STATUSES.length) {
            if (mCardMode == 0) {
                txtPlaybackStatus.setText("Status: " + MSG_STATUSES[vdcpCmd[8]]);
            } else if (mCardMode == 1) {
                txtRecordStatus.setText("Status: " + MSG_STATUSES[vdcpCmd[8]]);
            }
        }
    }

}
