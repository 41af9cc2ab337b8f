package com.briberia.densite.card.HMP.ui;

import com.briberia.densite.card.HMP.data.ClipMetadata;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.tools.streaming.ui.AlmPlayer;
import com.briberia.densite.tools.streaming.ui.AudioScaleControlParent;
import com.briberia.densite.tools.streaming.ui.ThumbnailPlayer;
import com.briberia.icontrol.beans.ProxyProcessorListener;
import com.briberia.icontrol.beans.view.CheckBox2;
import com.briberia.icontrol.beans.view.CustomizedRadio;
import com.briberia.icontrol.beans.view.SelectableObject;
import com.briberia.icontrol.beans.view.SelectionListener;
import com.briberia.icontrol.panel.MultiMenuCollapsablePanel;
import com.briberia.icontrol.panel.tools.OptionPanel;
import com.briberia.icontrol.panel.tools.OptionPanelListener;
import com.briberia.icontrol.service.IC_StringKeys;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import org.apache.log4j.Logger;

public class HMP1801_95 extends MultiMenuCollapsablePanel implements HMP1801_0095Interface, ActionListener, 
AudioScaleControlParent, OptionPanelListener, TreeSelectionListener
{
	private static Logger log = Logger.getLogger(HMP1801_95.class);
	private boolean audioOption;
	private JButton mBtnRefresh;
	private CheckBox2 chkTakeControl;
	private boolean fillkeyOption;
	private boolean	mRecordOption = false;
	private boolean _3DOption;
	private String jnlpAppletURL;	
	private int[] meterStatus;
	private int []mmAlmDisplay;
	private CustomizedRadio[] mmAlmRadio;
	private int mmDisplay;
	private CustomizedRadio mmRadio;	
	private JTabbedPane mSettingTab;
	private JPanel pnlAudioOutput;	
	private int streamEnableVal;
	private ThumbnailPlayer mPlayer;
	private int thumbSize;
	private String txtGate;
	private JTextField txtGateway;
	private String txtHostN;
	private JTextField txtHostname;
	private String txtIP;
	private JTextField txtIPAddress;
	private JTextField txtIPMask;
	private String txtMask;
	private int[] vdcpCmd;
	private int videoFormat;
	private AlmPlayer[] vuMeters;
	private int mMaximumAudioChannels = 16;
	
	private int mCardMode = -1;
	private JTabbedPane mPlaybackTab;
	private JButton mRecordButton;
	private JTabbedPane mRecordTab;
	private JTabbedPane mGeneralTab;
	
	private Map<Integer, Properties> mClipListInfoTable = new HashMap<Integer, Properties>();
	private int mSelectedClipID = -1; 
	
	private JLabel mAncMessage;
	private boolean isSD525MetadataLineConflict = false;
	private boolean isSD625MetadataLineConflict = false;

	private OptionPanel mOppRecord;
	private OptionPanel oppAudioProcamp;
	private OptionPanel oppFillKey;
	private OptionPanel opp3D;
	
	private Map<Integer, String> mClipNameTable = new HashMap<Integer, String>();
	private boolean mIsClipList = false;
	private Map<Integer, Properties> mClipInformationMap = new HashMap<Integer, Properties>();
	private Map<Integer, Properties> mVideoInformationMap = new HashMap<Integer, Properties>();
	private Map<Integer, Properties> mAudioInformationMap = new HashMap<Integer, Properties>();
	private Map<Integer, ClipMetadata> mClipMetaInformationMap = new HashMap<Integer, ClipMetadata>();
	
	private class InnerTextField extends JTextField {
		private static final long serialVersionUID = 1L;
		
		protected Document createDefaultModel() {
			return new SrcDestChannelDocument();
		}  	
	}	
	
	private void refreshClipListStatus(boolean isRefreshing) 
	{
		if (isRefreshing) 
		{
			mBtnRefresh.setEnabled(false);
			mBtnRefresh.setText("Refreshing...");
		} 
		else 
		{
			mBtnRefresh.setEnabled(true);
			mBtnRefresh.setText("Refresh Clip List");
		}
	}
	
	private class ProxyProcessorImpl implements ProxyProcessorListener 
	{
		public void newInfo(String newInf, Object newVal) 
		{}
		
		@SuppressWarnings("unchecked")
		public void newVal(String newInf, Object newVal) 
		{
			if (newInf != null)
			{
				if (newInf.equals("dCpMsg")) 
				{
					processCpuMsg((byte[])newVal);
				}
				else if (newInf.equals("dHardConfig")) 
				{
					processHardwareMsg((byte[])newVal);
				}
				else if (newInf.equals("vdcpCmd")) 
				{
					vdcpCmd = (int[])newVal;
					if (mCardMode == 0)
					{
						processPlayVDCP();
					}
					else if (mCardMode == 1)
					{
						processRecordVDCP();
					}
				}
				else if (newInf.equals("dMediaAudioQuery")) 
				{
					if (mCardMode == 0)
					{
						processPlayVDCP();
					}
					else if (mCardMode == 1)
					{
						processRecordVDCP();
					}
				}
				else if (newInf.equals("dVatInf")) 
				{
					log.debug("ProxyProcessorImpl.newVal - VIDEO_INFO_LABEL");
					
					if(newVal instanceof java.util.HashMap)
					{
						mVideoInformationMap = (java.util.HashMap<Integer, Properties>)newVal;
						
						displayClipInfo(mSelectedClipID);					
					}
				}
				else if (newInf.equals("dAatInf")) 
				{
					log.debug("ProxyProcessorImpl.newVal - AUDIO_INFO_LABEL");
					
					if(newVal instanceof java.util.HashMap)
					{
						mAudioInformationMap = (java.util.HashMap<Integer, Properties>)newVal;
						
						displayClipInfo(mSelectedClipID);					
					}
				}
				else if (newInf.equals("cardMode")) 
				{
					if(newVal instanceof Integer)
					{
						int v = ((Integer)newVal).intValue();

						if (mCardMode != v)
						{
							mCardMode = v;
							updateCardMode();
						}

						if (log.isDebugEnabled())
							log.debug("ProxyProcessorImpl.newVal - CARD_MODE_LABEL, mode=" + v);
					}
				}
				else if (newInf.equals("clipLstInf")) 
				{
					if(newVal instanceof java.util.HashMap)
					{
						mClipListInfoTable = (java.util.HashMap<Integer, Properties>)newVal;
						
						if (mIsClipList)
							displayClipListInfo();
					}
				}
				else if (newInf.equals("dClipInf_")) 
				{
					if(newVal instanceof java.util.HashMap)
					{
						mClipInformationMap = (java.util.HashMap<Integer, Properties>)newVal;

						if (mIsClipList)
						{
							displayClipListInfo();
						}
						else 
						{
							displayClipInfo(mSelectedClipID);
							queryAudioVideoInfo(mSelectedClipID);							
						}
					}
				}
				else if (newInf.equals("dMetaPresInf")) 
				{
					if(newVal instanceof java.util.HashMap)
					{
						mClipMetaInformationMap = (java.util.HashMap<Integer, ClipMetadata>)newVal;
						
						if (!mIsClipList)
						{
							displayClipInfo(mSelectedClipID);
						}
					}
				}
				else if (newInf.equals("dIPAddress")) 
				{
					txtIP = newVal.toString();
					txtIPAddress.setText(txtIP);

					jnlpAppletURL = "http://" + txtIP + "/applet/HMPUtility.jnlp";
				}
				else if (newInf.equals("dIPMask")) 
				{
					txtMask = newVal.toString();
					txtIPMask.setText(txtMask);
				}
				else if (newInf.equals("dIPGateway")) 
				{
					txtGate = newVal.toString();
					txtGateway.setText(txtGate);
				}
				else if (newInf.equals("dHostName")) 
				{
					txtHostN = newVal.toString();
					txtHostname.setText(txtHostN);
				}
				else if (newInf.equals("vThumb_F")) 
				{
					int v = ((Integer)newVal).intValue();

					if (thumbSize != v) {
						thumbSize = v;
						resizePlayer();
					}
				}
				else if (newInf.equals("vOutFormat")) 
				{
					int v = ((Integer)newVal).intValue();

					if (videoFormat != v) {
						videoFormat = v;
						resizePlayer();
					}
				}
				else if (newInf.equals("vThumb_M")) 
				{
					int value = ((Integer)newVal).intValue();

					if (streamEnableVal != value) {
						streamEnableVal = value;
						processVideo();
					}
				}
				else if (newInf.equals("dRearType")) 
				{
					updateRear(((Integer)newVal).intValue());
				}
				else if (newInf.equals("serialNumber")) 
				{
					String serial = (String)newVal;

					oppAudioProcamp.setSerialNumber(serial);
					oppFillKey.setSerialNumber(serial);
					mOppRecord.setSerialNumber(serial);
					opp3D.setSerialNumber(serial);
				}
				else if (newInf.equals("dAudOptionStatus")) 
				{
					audioOption = ((Integer)newVal).intValue() != 0;
					oppAudioProcamp.setOptionEnabled(audioOption);
					if (pnlAudioOutput != null)
						pnlTabs[9].setEnabled(audioOption);
					if (!isSolo) pnlTabs[9].setEnabled(audioOption);
					if (mCardMode == 0)
						mPlaybackTab.setEnabledAt(1, audioOption);
					else
						mRecordTab.setEnabledAt(1, audioOption);
				}
				else if (newInf.equals("dFillKeyOptionStatus")) 
				{
					fillkeyOption = ((Integer)newVal).intValue() != 0;
					oppFillKey.setOptionEnabled(fillkeyOption);
				}
				else if (newInf.equals("dRecOptionStatus")) 
				{
					mRecordOption = ((Integer)newVal).intValue() != 0;
					mOppRecord.setOptionEnabled(mRecordOption);	
					
					pnlTabs[4].setEnabled(mRecordOption);
					if (pnlTabs[4].isSelected() && !mRecordOption)
					{
						pnlTabs[0].setSelected(true);
					}
					if (mRecordButton != null)
						mRecordButton.setEnabled(mRecordOption);
					mSettingTab.setEnabledAt (mSettingTab.indexOfTab("Record"), mRecordOption && (mCardMode == 1));
					mGeneralTab.setEnabledAt(mGeneralTab.indexOfTab("Storage"), mRecordOption && (mCardMode == 1));
					if (mRecordOption && (mCardMode == 1))
						mSettingTab.setSelectedIndex(mSettingTab.indexOfTab("Record"));
					else
						mSettingTab.setSelectedIndex(mSettingTab.indexOfTab("Playback"));
				}
				else if (newInf.equals("d3DOptionStatus")) 
				{
					_3DOption = ((Integer)newVal).intValue() != 0;
					opp3D.setOptionEnabled(_3DOption);
				}
				else if (newInf.equals("dTakeStreamCtrlSlot")) 
				{
					int x = ((Integer)newVal).intValue();
					chkTakeControl.setCheckBoxText("Take Control From Slot [ " + (x == 0 ? "NONE":String.valueOf(x)) + " ]");
				}
				else if (newInf.equals("dTakeStreamCtrl")) 
				{
					chkTakeControl.updateValue(new int[] {((Integer)newVal).intValue()});
				}
				else if (newInf.equals("rtspURL_Thumb")) 
				{
					mPlayer.setURL((String)newVal);
				}
				else if (newInf.equals("clipNameInfo")) 
				{
					log.debug("ProxyProcessorImpl.newVal - CLIP_NAME_INFO_LABEL");
					
					mClipNameTable = (HashMap<Integer, String>)newVal;

					populateTreeView();
				}
				else if (newInf.equals("dSD525InsertionConflict")) 
				{
					// update the line conflict[SD525] message
					Boolean isConflict = (Boolean)newVal;
					isSD525MetadataLineConflict = (boolean)isConflict;
					displayMetadataLineConflict();
				}
				else if (newInf.equals("dSD625InsertionConflict")) 
				{
					// update the line conflict[SD625] message
					Boolean isConflict =  (Boolean)newVal;
					isSD625MetadataLineConflict = (boolean)isConflict;
					displayMetadataLineConflict();
				}
				else if (newInf.equals("dRefreshInProgress")) 
				{
					if (mBtnRefresh != null)
					{
						boolean isRefreshing = ((Integer)newVal).intValue() != 0;
						refreshClipListStatus(isRefreshing);
					}
				}
				else 
				{
					for (int i = 0; i < 4; i++)	
					{
						if (newInf.equals(IC_StringKeys.METER_ENABLED[i])) 
						{
							int value = ((Integer)newVal).intValue();

							if (meterStatus[i] != value)
							{
								meterStatus[i] = value;
								processAudio(i);
							}
							return;
						}
					}

					if (newInf.equals("rtspURL_Audio")) 
					{
						String v[] = (String[])newVal;
						for(int i = 0; i < 4; i++)	
						{
							vuMeters[i].setURL(v[i]);
						}
						return;
					}
				}

			}	
		}							
	}	

	private void displayMetadataLineConflict() 
	{
		String msg = "";
		if (isSD525MetadataLineConflict || isSD625MetadataLineConflict)
		{
			if (isSD525MetadataLineConflict && !isSD625MetadataLineConflict)
			{
				msg = "SD525";
			}
			else if (!isSD525MetadataLineConflict && isSD625MetadataLineConflict)
			{
				msg = "SD625";
			}
			else 
			{
				msg = "SD525 and SD625";
			}
			msg += " metadata conflict, please consult the user manual.";
		}
		mAncMessage.setText(msg);
	}

	private class SelectionListenerImpl implements SelectionListener 
	{	

		public void select(SelectableObject source, int selectedIndex) 
		{
			if(source == mmRadio) 
			{
				mmDisplay = selectedIndex;
				processMMClick();
				return;
			}

			if (source == chkTakeControl) 
			{
				try 
				{
					setParameter("dTakeStreamCtrl", "SET", new Integer(selectedIndex));
				} 
				catch (Exception ex) 
				{
					log.error("SelectionListenerImpl.select TAKE_STREAMING_CONTROL", ex);
				}	
				return;
			}

			if(source == mmRadio) 
			{
				mmDisplay = selectedIndex;
				processMMClick();
				return;	
			}

			int idx = -1;

			for (int i = 0; i < 4; i++)	
			{
				if(source == mmAlmRadio[i]) 
				{
					idx = i;
				}
			}

			if (idx == -1)
				return;

			mmAlmDisplay[idx] = selectedIndex;
			processAlmMMClick(idx);
		}					
	}					

	// Document that accepts at most 16 characters
	private class SrcDestChannelDocument extends PlainDocument 
	{
		private static final long serialVersionUID = 1L;

		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException 
		{
			// the given string is null
			if (str == null) return; 

			int len = getLength();

			if ((len > 16) || (len + str.length() > 16))
				return;

			super.insertString(offs, str, a);
		}
	}	

	private class EmbOutputToAudioFile extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;
		private String[] columnNames = new String[mMaximumAudioChannels];
		private Object[][] data = new Object[9][mMaximumAudioChannels];
		private int mMaxChNum = mMaximumAudioChannels;
		
		public EmbOutputToAudioFile(int maxChannelNum)
		{
			columnNames = new String[maxChannelNum];
			data = new Object[9][maxChannelNum];
			mMaxChNum = maxChannelNum;

			for (int i = 0; i < mMaxChNum; i++)
			{
				columnNames[i] = new Integer(i + 1).toString();
			}

			for (int i = 0; i <= 8; i++) {
				for (int j = 0; j < mMaxChNum; j++)
				{
					data[i][j] = new Boolean(false);	
				}
			}
		}

		public int getColumnCount() 
		{
			return columnNames.length;
		}

		public int getRowCount() 
		{
			return data.length;
		}

		public String getColumnName(int col) 
		{
			return columnNames[col];
		}

		public Object getValueAt(int row, int col) 
		{
			return data[row][col];
		}

		public Class<?> getColumnClass(int c) 
		{
			return getValueAt(0, c).getClass();
		}

		public boolean isCellEditable(int row, int col) 
		{
			return true;
		}

		public void setValueAt(int row, int col) 
		{
			data[row][col] = new Boolean(true);

			for (int i = 0; i <= 8; i++) {
				if (i != row)
					data[i][col] = new Boolean(false);	
			}

			repaint();
		}

		public void setValueAt(Object value, int row, int col) 
		{	
			try
			{
				setParameter("aBusSelSrcACH-" + col, "SET", new Integer(row));
			}
			catch (Exception e)
			{
				log.error("sendOptionKeyMessage AUD_ABUS_SEL_SRC_A_LABEL" + col, e);
			}
		}
	}
}
