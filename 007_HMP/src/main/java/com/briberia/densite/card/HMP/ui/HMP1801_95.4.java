package com.briberia.densite.card.HMP.ui;

import com.briberia.densite.card.HMP.data.ClipMetadata;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.coreconstants.VideoResolution;
import com.briberia.densite.tools.streaming.ui.AudioScaleControlParent;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.panel.MTGenericPanel;
import com.briberia.icontrol.panel.MultiMenuCollapsablePanel;
import com.briberia.icontrol.panel.tools.OptionPanelListener;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class HMP1801_95 extends MultiMenuCollapsablePanel implements HMP1801_0095Interface, ActionListener, AudioScaleControlParent, OptionPanelListener, TreeSelectionListener {
	private static Logger log = Logger.getLogger(HMP1801_95.class);
	private static int SEC_PER_HOUR = 60 * 60;
	private static int SEC_PER_MIN = 60;

	// This value is used for frame duration calculation from the frame count.
	private static final double[] FRAME_DURATION = { 0.033366700033366704, 0.04, 0.033366700033366704, 0.04,
			0.033366700033366704, 0.04 };

	private int serviceVersion;

	private JDialog mClipPropertiesFrame = null;
	private JDialog mClipListPropertiesFrame = null;
	private Properties mClipProp = null;
	private Properties mClipListProp = null;
	private Properties mVideoProp = null;
	private Properties mVideoKeyProp = null;
	private Properties mAudioProp = null;
	private JTree mTreeView;

	// Holds clip list informations.
	private Map<Integer, Properties> mClipListInfoTable = new HashMap<Integer, Properties>();
	// Holds selected clip list ID.
	private int mSelectedClipListID = -1;
	// Holds selected clip ID.
	private int mSelectedClipID = -1;
	// Holds clip informations.
	private Map<Integer, Properties> mClipInformationMap = new HashMap<Integer, Properties>();
	// Holds video informations.
	private Map<Integer, Properties> mVideoInformationMap = new HashMap<Integer, Properties>();
	// Holds audio informations.
	private Map<Integer, Properties> mAudioInformationMap = new HashMap<Integer, Properties>();

	private Map<Integer, ClipMetadata> mClipMetaInformationMap = new HashMap<Integer, ClipMetadata>();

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

	private void displayClipInfo(int uid) {
		try {
			String[][] clipPropLbl = { { "AFD Insertion", "" } };
			String[][] clipPropKey = { { "AFD_CODE", "video" } };

			String[][] positionPropLbl = { { "X Offset", "pixels" }, { "Y Offset", "lines" } };

			String[][] positionPropKey = { { "FILL_POSITION_X", "clip" }, { "FILL_POSITION_Y", "clip" } };

			String[][] bodyPropLbl;
			String[][] bodyPropKey;

			int startIndex = 0;
			if (serviceVersion >= 300) {
				bodyPropLbl = new String[8][2];
				bodyPropKey = new String[8][2];
				bodyPropLbl[startIndex][0] = "Video Essence Output#1";
				bodyPropLbl[startIndex][1] = "";
				bodyPropKey[startIndex][0] = "DESCRIPTION";
				bodyPropKey[startIndex++][1] = "video";

				bodyPropLbl[startIndex][0] = "Video Essence Output#2";
				bodyPropLbl[startIndex][1] = "";
				bodyPropKey[startIndex][0] = "DESCRIPTION";
				bodyPropKey[startIndex++][1] = "videoKey";
			} else {
				bodyPropLbl = new String[6][2];
				bodyPropKey = new String[6][2];
			}
			bodyPropLbl[startIndex][0] = "Hold First Duration";
			bodyPropLbl[startIndex][1] = "frames";
			bodyPropKey[startIndex][0] = "BODY_HOLD_FIRST";
			bodyPropKey[startIndex++][1] = "clip";

			bodyPropLbl[startIndex][0] = "Fade-In Duration";
			bodyPropLbl[startIndex][1] = "frames";
			bodyPropKey[startIndex][0] = "BODY_FADE_IN";
			bodyPropKey[startIndex++][1] = "clip";

			bodyPropLbl[startIndex][0] = "Hold Last Duration";
			bodyPropLbl[startIndex][1] = "frames";
			bodyPropKey[startIndex][0] = "BODY_HOLD_LAST";
			bodyPropKey[startIndex++][1] = "clip";

			bodyPropLbl[startIndex][0] = "Fade-Out Duration";
			bodyPropLbl[startIndex][1] = "frames";
			bodyPropKey[startIndex][0] = "BODY_FADE_OUT";
			bodyPropKey[startIndex++][1] = "clip";

			bodyPropLbl[startIndex][0] = "V Joint";
			bodyPropLbl[startIndex][1] = "frames";
			bodyPropKey[startIndex][0] = "BODY_V_JOINT";
			bodyPropKey[startIndex++][1] = "clip";

			bodyPropLbl[startIndex][0] = "Play Loop";
			bodyPropLbl[startIndex][1] = "times";
			bodyPropKey[startIndex][0] = "BODY_LOOP";
			bodyPropKey[startIndex++][1] = "clip";

			String[][] audPropLbl = { { "Audio Essence", "" } };
			String[][] audPropKey = { { "DESCRIPTION", "audio" } };

			String videoBodyKey = "VIDEO_BODY";
			String audioKey = "AUDIO";

			Integer tmpUid = new Integer(uid);
			Properties ci = mClipInformationMap.get(tmpUid);
			if (ci == null)
				return;
			mClipProp = ci;

			mVideoProp = new Properties();
			String strVideoUid = (String) mClipProp.get(videoBodyKey);
			try {
				Integer videoUid = Integer.valueOf(strVideoUid);
				Properties tmpProp = mVideoInformationMap.get(videoUid);
				if (tmpProp != null)
					mVideoProp = tmpProp;
			} catch (NumberFormatException ne) {
			}

			mVideoKeyProp = new Properties();
			String strVideoKeyUid = (String) mClipProp.get("KEY_BODY");
			try {
				Integer videoUid = Integer.valueOf(strVideoKeyUid);
				Properties tmpProp = mVideoInformationMap.get(videoUid);
				if (tmpProp != null)
					mVideoKeyProp = tmpProp;
			} catch (NumberFormatException ne) {
			}

			mAudioProp = new Properties();
			String strAudioUid = (String) mClipProp.get(audioKey);
			try {
				Integer audioUid = Integer.valueOf(strAudioUid);
				Properties tmpProp = mAudioInformationMap.get(audioUid);
				if (tmpProp != null)
					mAudioProp = tmpProp;
			} catch (NumberFormatException ne) {
			}

			if (mClipPropertiesFrame != null) {
				ClipMetadata cm = mClipMetaInformationMap.get(tmpUid);
				boolean isMetadataInfoAvailable = (cm != null);

				Container container = mClipPropertiesFrame.getContentPane();
				container.removeAll();

				JPanel panel = new JPanel();
				Dimension dim = mClipPropertiesFrame.getSize();
				if (isMetadataInfoAvailable) {
					panel.setLayout(new MTGridLayout(44, 12));
					mClipPropertiesFrame.setSize(dim.width, 600);
				} else {
					panel.setLayout(new MTGridLayout(34, 12));
					mClipPropertiesFrame.setSize(dim.width, 500);
				}

				int line = 0;
				int rowCount;

				rowCount = 4;

				MTGenericPanel.InsetBorderedPanel clipPanel = createGroupPane(panel, "Clip", rowCount, 12, line, 0,
						rowCount, 12);
				changePanelTitleSetting(clipPanel);
				displayClipNameInfo(clipPanel);
				displayGenericInfo(clipPropLbl, clipPropKey, clipPanel); // AFD
				line += rowCount;

				MTGenericPanel.InsetBorderedPanel imgPosPanel = createGroupPane(panel, "Image Position", rowCount,
						12, line, 0, rowCount, 12);
				changePanelTitleSetting(imgPosPanel);
				displayGenericInfo(positionPropLbl, positionPropKey, imgPosPanel);
				line += rowCount;

				if (serviceVersion >= 300) {
					rowCount = 8 + 6 + 3 + 3;
				} else {
					rowCount = 8 + 4 + 3 + 1;
				}
				MTGenericPanel.InsetBorderedPanel bodyPanel = createGroupPane(panel, "Body", rowCount, 12, line, 0,
						rowCount, 12);
				changePanelTitleSetting(bodyPanel);

				displayGenericInfo(bodyPropLbl, bodyPropKey, bodyPanel);
				int tmpLine = (serviceVersion >= 300) ? 16 : 12;
				// for Video Format (Resolution)
				displayVideoFormatInfo(bodyPanel, tmpLine);

				// for Duration
				tmpLine += 2;
				displayDurationInfo(bodyPanel, tmpLine);

				line += rowCount;

				rowCount = 4;
				MTGenericPanel.InsetBorderedPanel audioPanel = createGroupPane(panel, "Audio", rowCount, 12, line, 0,
						rowCount, 12);
				changePanelTitleSetting(audioPanel);

				if (serviceVersion >= 300) {
					displayGenericInfo(audPropLbl, audPropKey, audioPanel);
				}

				int tmpLineAudio = 0;
				if (serviceVersion >= 300) {
					tmpLineAudio = 2;
				}
				// for Audio End Behavior
				displayAudioEndBehaviorInfo(audioPanel, tmpLineAudio);

				if (isMetadataInfoAvailable) {
					line += rowCount;
					rowCount = 11;

					MTGenericPanel.InsetBorderedPanel metadataPanel = createGroupPane(panel, "Metadata", rowCount,
							12, line, 0, rowCount, 12);
					changePanelTitleSetting(metadataPanel);

					displayVideoMetadata(cm, metadataPanel);
				}

				container.add(panel, "Center");
				mClipPropertiesFrame.validate();
			}
		} catch (Exception e) {
			log.error("displayClipInfo - Error displaying information for clip " + uid, e);
		}
	}

	private void displayVideoMetadata(ClipMetadata cm, JPanel panel) {
		JLabel lblAfd = new JLabel("AFD Presence");
		JLabel lblDolby = new JLabel("Dolby Metadata Presence");
		JLabel lblTc = new JLabel("Timecode Presence");
		JLabel lblCc = new JLabel("Closed Caption Presence");
		JLabel lblNd = new JLabel("Name Dropper Presence");
		Font fnt = new Font("Default", Font.BOLD, 12);
		lblAfd.setFont(fnt);
		lblDolby.setFont(fnt);
		lblTc.setFont(fnt);
		lblCc.setFont(fnt);
		lblNd.setFont(fnt);

		lblAfd.setForeground(new Color(125, 125, 125));
		lblDolby.setForeground(new Color(125, 125, 125));
		lblTc.setForeground(new Color(125, 125, 125));
		lblCc.setForeground(new Color(125, 125, 125));
		lblNd.setForeground(new Color(125, 125, 125));

		String value = ": " + (cm.isAfdPresence() ? "Yes" : "No");
		JLabel valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);

		panel.add(lblAfd, new MTGridLayoutConstraint(1, 1, 2, 6));
		panel.add(valueLbl, new MTGridLayoutConstraint(1, 6, 2, 6));

		value = ": " + (cm.isDolbyMetadataPresence() ? "Yes" : "No");
		valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);

		panel.add(lblDolby, new MTGridLayoutConstraint(3, 1, 2, 6));
		panel.add(valueLbl, new MTGridLayoutConstraint(3, 6, 2, 6));

		value = ": " + (cm.isTimecodePresence() ? "Yes" : "No");
		valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);

		panel.add(lblTc, new MTGridLayoutConstraint(5, 1, 2, 6));
		panel.add(valueLbl, new MTGridLayoutConstraint(5, 6, 2, 6));

		value = ": " + (cm.isClosedCapPresence() ? "Yes" : "No");
		valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);

		panel.add(lblCc, new MTGridLayoutConstraint(7, 1, 2, 6));
		panel.add(valueLbl, new MTGridLayoutConstraint(7, 6, 2, 6));

		value = ": " + (cm.isNameDropperPresence() ? "Yes" : "No");
		valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);

		panel.add(lblNd, new MTGridLayoutConstraint(9, 1, 2, 6));
		panel.add(valueLbl, new MTGridLayoutConstraint(9, 6, 2, 6));
	}

	private void displayVideoFormatInfo(JPanel panel, int line) {
		String title = "Video Format";
		String key = "VIDEO_FORMAT";

		JLabel lbl = new JLabel(title);
		Font fnt = new Font("Default", Font.BOLD, 12);
		lbl.setFont(fnt);
		lbl.setForeground(new Color(125, 125, 125));
		panel.add(lbl, new MTGridLayoutConstraint(line, 1, 2, 6));

		String value = ": Not used";
		if (mClipProp != null && mClipProp.containsKey(key)) {
			int index = Integer.parseInt(mClipProp.getProperty(key));
			value = ": " + VideoResolution.VIDEO_RESOLUTION_NAME[index];
		}
		JLabel valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);
		panel.add(valueLbl, new MTGridLayoutConstraint(line, 6, 2, 6));
	}

	private void displayDurationInfo(JPanel panel, int line) {
		String title = "Duration";
		String key1 = "VIDEO_BODY_START";
		String key2 = "VIDEO_BODY_STOP";

		JLabel lbl = new JLabel(title);
		Font fnt = new Font("Default", Font.BOLD, 12);
		lbl.setFont(fnt);
		lbl.setForeground(new Color(125, 125, 125));
		panel.add(lbl, new MTGridLayoutConstraint(line, 1, 2, 6));

		String value = ": Not used";
		if (mClipProp != null && mClipProp.containsKey(key1) && mClipProp.containsKey(key2)) {
			int duration = Integer.parseInt(mClipProp.getProperty(key2)) - Integer.parseInt(mClipProp.getProperty(key1));
			int format = Integer.parseInt(mClipProp.getProperty("VIDEO_FORMAT"));

			// duration in hundredths of a second
			duration = (int) (FRAME_DURATION[format] * duration * 100);

			value = ": " + formatTime(duration);
		}
		JLabel valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);
		panel.add(valueLbl, new MTGridLayoutConstraint(line, 6, 2, 6));
	}

	private void displayAudioEndBehaviorInfo(JPanel panel, int line) {
		String title = "Audio End Behavior";
		String key = "AUDIO_VIDEO_LENGTH_MISMATCH";

		String[] audioEndBehavior = { "Audio follows video", "Video holds until audio ends" };

		JLabel lbl = new JLabel(title);
		Font fnt = new Font("Default", Font.BOLD, 12);
		lbl.setFont(fnt);
		lbl.setForeground(new Color(125, 125, 125));
		panel.add(lbl, new MTGridLayoutConstraint(line, 1, 2, 6));

		String value = ": Not used";
		if (mClipProp != null && mClipProp.containsKey(key)) {
			try {
				int index = Integer.parseInt(mClipProp.getProperty(key));
				value = ": " + audioEndBehavior[index];
			} catch (Exception e) {
			}
		}
		JLabel valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);
		panel.add(valueLbl, new MTGridLayoutConstraint(line, 6, 2, 6));
	}

	private void displayClipNameInfo(JPanel panel) {
		String title = "Name";
		String key = "NAME";
		int line = 2;

		JLabel lbl = new JLabel(title);
		Font fnt = new Font("Default", Font.BOLD, 12);
		lbl.setFont(fnt);
		lbl.setForeground(new Color(125, 125, 125));
		panel.add(lbl, new MTGridLayoutConstraint(line, 1, 2, 6));

		String value = ": Not used";
		if (mClipProp != null && mClipProp.containsKey(key)) {
			value = ": [" + mSelectedClipID + "] " + mClipProp.getProperty(key);
		}
		JLabel valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);
		panel.add(valueLbl, new MTGridLayoutConstraint(line, 6, 2, 6));
	}

	private String formatTime(long time) {
		NumberFormat format = new DecimalFormat("00");
		int hour = (int) (time / 100 / SEC_PER_HOUR);
		int min = (int) (((time / 100) % SEC_PER_HOUR) / SEC_PER_MIN);
		int sec = (int) (((time / 100) % SEC_PER_HOUR) % SEC_PER_MIN);
		int frac = (int) (time % 100);

		return format.format(hour) + ":" + format.format(min) + ":" + format.format(sec) + "." + format.format(frac);
	}

	private void displayClipListInfo() {
		try {
			String[][] clipListPropLbl = { { "Number of clips", "" } };
			String[][] clipListPropKey = { { "CLIP_NUM", "cliplist" } };

			mClipListProp = new Properties();
			Properties tmpProp = mClipListInfoTable.get(new Integer(mSelectedClipListID));
			if (tmpProp != null)
				mClipListProp = tmpProp;

			TreePath path = mTreeView.getSelectionPath();
			if (path != null) {
				Object[] obj = path.getPath();
				TreeNode selectedNode = (TreeNode) obj[obj.length - 1];
				String name = selectedNode.getFirstChild().toString();
				mSelectedClipID = Integer.parseInt(name.substring(1, 5));
			}

			mClipProp = new Properties();
			tmpProp = mClipInformationMap.get(new Integer(mSelectedClipID));
			if (tmpProp != null)
				mClipProp = tmpProp;

			Container container = mClipListPropertiesFrame.getContentPane();
			JPanel panel = new JPanel();

			panel.setLayout(new MTGridLayout(10, 12));

			MTGenericPanel.InsetBorderedPanel clipListPanel = createGroupPane(panel, "Clip List", 10, 12, 0, 0, 10, 12);
			changePanelTitleSetting(clipListPanel);

			displayGenericInfo(clipListPropLbl, clipListPropKey, clipListPanel);

			displayEndClipBehaviorInfo(clipListPanel);

			displayAutoPlayInfo(clipListPanel);

			displayLoopCountInfo(clipListPanel);

			displayVideoFormatInfo(clipListPanel, 8);

			container.add(panel, "Center");
			mClipListPropertiesFrame.validate();
		} catch (Exception e) {
			log.error("displayClipListInfo - ", e);
		}
	}

	private void displayEndClipBehaviorInfo(JPanel panel) {
		String title = "End Clip Behavior";
		String key = "END_CLIP_BEHAVIOR";

		String[] endClipBehavior = { "Black", "Hold last frame", "Cue first frame" };

		int line = 2;

		JLabel lbl = new JLabel(title);
		Font fnt = new Font("Default", Font.BOLD, 12);
		lbl.setFont(fnt);
		lbl.setForeground(new Color(125, 125, 125));
		panel.add(lbl, new MTGridLayoutConstraint(line, 1, 2, 6));

		String value = ": Not used";
		if (mClipListProp.containsKey(key)) {
			int idx = Integer.parseInt(mClipListProp.getProperty(key));
			value = ": " + endClipBehavior[idx];
		}
		JLabel valueLbl = new JLabel(value);
		valueLbl.setFont(MTBeanConstants.fnt12);
		panel.add(valueLbl, new MTGridLayoutConstraint(line, 6, 2, 6));
	}

}
