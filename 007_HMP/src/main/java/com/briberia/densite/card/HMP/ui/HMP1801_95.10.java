package com.briberia.densite.card.HMP.ui;
import com.briberia.densite.card.HMP.data.RootNode;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.tools.streaming.ui.AudioScaleControlParent;
import com.briberia.densite.tools.streaming.ui.ThumbnailPlayer;
import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTComboBox;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.panel.MTGenericPanel;
import com.briberia.icontrol.panel.MultiMenuCollapsablePanel;
import com.briberia.icontrol.panel.tools.OptionPanelListener;
import com.briberia.icontrol.service.MTParameter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.MediaTracker;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.Position;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class HMP1801_95 extends MultiMenuCollapsablePanel implements HMP1801_0095Interface, ActionListener,
		AudioScaleControlParent, OptionPanelListener, TreeSelectionListener
{
	private static Logger log = Logger.getLogger(HMP1801_95.class);
	
	private static DecimalFormat decimalTimingFormat;
	private static DecimalFormat decimalTimingFormat2;

	// Set while the superclass processes all arrived data
	private boolean allDataInProgress = false;
	private boolean isClipSortedByName = true;

	private JTextField    lblRearType;
	
	private JLabel  memUsageCF_Media;
	private int mmDisplay;
	private ThumbnailPlayer mPlayer;

	private ProxyProcessorImpl ppImpl;
	private SelectionListenerImpl selListener;

	private MTComboBox mmThumbnailSource;

	private JPanel mSettingPane;
	private JTabbedPane mSettingTab;
	private JLabel nrOfClips;
	private JPanel pnlDB_Title;
	private JPanel pnlTake;
	private JLabel tabName;
	
	private Map<Integer, RootNode> mRootNodeList = new HashMap<Integer, RootNode>();

	private JTextField txtPlaybackDuration;
	private JTextField txtRecordDuration;

	// -1 until the card mode is known
	private int mCardMode = -1;
	
	private JPanel mRecordGroupPanel;
	private MTGenericPanel.InsetBorderedPanel mPlaybackGroupPanel;
	
	// Images
	
	private ImageIcon mImgJogFor, mImgJogBack;

	
	private JProgressBar mProgressBar = new JProgressBar(0, 100);
	
	private int mRecordState;
	
	
	private void updateMemUsageMedia(int aMediaPartitionSize, int aMediaUsage)
	{
		double size_Mb;
		StringBuilder sb;

		size_Mb = (aMediaUsage * aMediaPartitionSize) / 100.0;
		
		sb = new StringBuilder();
		
		sb.append(String.valueOf(aMediaUsage));
		sb.append("% (");

		if (size_Mb <= 1024.0)
		{
			sb.append(decimalTimingFormat.format(size_Mb));
			
			sb.append(" MB)");
		}
		else
		{
			sb.append(decimalTimingFormat2.format(size_Mb/1024.0));
			
			sb.append(" GB)");
		}
		
		memUsageCF_Media.setText(sb.toString());
	}
	
	private void updateNrOfClips()
	{
		if (mRootNodeList != null && nrOfClips != null)
		{
			log.debug("updateNrOfClips - mRootNodeList not null");
			
			nrOfClips.setText(String.valueOf(mRootNodeList.size()));
		}
	}
	
	private void updateRear(int x)
	{
		lblRearType.setText(HMP_REARS[x]);
		
		if ((x == 3) || (x == 4))
			lblRearType.setForeground(Color.RED);
		else
			lblRearType.setForeground(MTBeanConstants.TEXTFIELD_FORECOLOR);
	}
	

	private ImageIcon mImgPlay, mImgStop, mImgPause, mImgRec;
	
	private void initButtonIcons()
	{
		MediaTracker m = new MediaTracker(this);  //loads the button icons
	          
        String imgpathname;

        Class<?> _cl = getClass();
                  
        imgpathname = "/com/briberia/icontrol/images/png/general/play_small.png";
                  
        mImgPlay = new ImageIcon(_cl.getResource(imgpathname));
        m.addImage(mImgPlay.getImage(), 0);
       
        imgpathname = "/com/briberia/icontrol/images/png/general/pause_small.png";
        mImgPause = new ImageIcon(_cl.getResource(imgpathname));
        m.addImage(mImgPause.getImage(), 0);	
	                  
        imgpathname = "/com/briberia/icontrol/images/png/general/stop_small.png";
        mImgStop = new ImageIcon(_cl.getResource(imgpathname));
        m.addImage(mImgStop.getImage(), 0);
       
        imgpathname = "/com/briberia/icontrol/images/png/general/rec_small.png";
        mImgRec = new ImageIcon(_cl.getResource(imgpathname));
        m.addImage(mImgRec.getImage(), 0);		

        imgpathname = "/com/briberia/icontrol/images/png/general/jogForward.png";
        mImgJogFor = new ImageIcon(_cl.getResource(imgpathname));
        m.addImage(mImgJogFor.getImage(), 0);

        imgpathname = "/com/briberia/icontrol/images/png/general/jogBack.png";
        mImgJogBack = new ImageIcon(_cl.getResource(imgpathname));
        m.addImage(mImgJogBack.getImage(), 0);
	}
	
	protected void initComponents() 
	{
		initButtonIcons();

		// initialise objects used when notifications are received
		selListener = new SelectionListenerImpl();
		ppImpl = new ProxyProcessorImpl();
		
		thumbSize = -1;
		videoFormat = -1;

		setupProxyProcessors();
		
		try
		{
			int column = 46;
	
			initCollapseableLayout(20, 25, 1, 3, 0, 14, new double[] {15.0, 20.0, 5.0, 80.0}, new boolean[] {true, false, true, false});
	
			pnlDB_Title = new JPanel();
			pnlDB_Title.setLayout(new MTGridLayout(9,1));
			
			tabName = new JLabel();
			pnlDB_Title.add(tabName, new MTGridLayoutConstraint(7,0,2,1));
			tabName.setHorizontalAlignment(SwingConstants.CENTER);
						
			addInsideRightPanel(pnlDB_Title, new MTGridLayoutConstraint(0,0,3,1));

			mSettingPane = insertTab(1, "Setting", column, 23);
			
			mSettingTab = new JTabbedPane();

			mSettingPane.add(mSettingTab, new MTGridLayoutConstraint(0, 0, column, 23));
			
			mSettingTab.setFont(MTBeanConstants.fnt10);
			
			mPlayBackButton = new JButton("Enable Playback");
			
			mPlayBackButton.addActionListener(this);
			
			mRecordButton = new JButton("Enable Record");
			
			mRecordButton.addActionListener(this);
			
			String msg = "This operation will interrupt the card's output for a few seconds...";
			
			mModeChangeWarningRecord = new JLabel(msg);
			mModeChangeWarningRecord.setFont(new Font("Default", Font.BOLD, 12));
			mModeChangeWarningRecord.setForeground(Color.BLUE);
			
			mModeChangeWarningPlayback = new JLabel(msg);
			mModeChangeWarningPlayback.setFont(new Font("Default", Font.BOLD, 12));
			mModeChangeWarningPlayback.setForeground(Color.BLUE);
			
			setupDB();

			setupRefPanel();
			
			setupThumbnailPanel();
			
			
			setupALM();

			
			setupOptionPanel();
			
			setupStatusPanel();
			
			setupInfoTab();
			
			
			setupPlayBack();
			setupGeneral();
			
			setupRecordPanel();
			setupRecord();
			
			setupPresetsPanel();
			
			setupApplet();
			
			addAlarmControl(tabsPanel, 13, 0, 1, 1, "HMP1801_95", 10, true);
			
			setSize(530, 530);
			
			mPlayBackButtonTimer = new Timer(20000, this);
			
			mPlayBackButtonTimer.setRepeats(false);
			
			mRecordButtonTimer = new Timer(20000, this);
			
			mRecordButtonTimer.setRepeats(false);
		}
		catch (Exception ex)
		{
			log.error("initComponents", ex);
		}
	}
	
	private void updateCardMode()
	{
		try
		{
			if (allDataInProgress)
			{
				return;
			}
			if (mCardMode == -1)
			{
				log.warn("updateCardMode - mCardMode= -1");
				
				return;
			}
			
			if (mCardMode == 0)
			{
				if (mPlayBackButtonTimer.isRunning())
				{
					mPlayBackButtonTimer.stop();
				}
			}
			else
			{
				if (mRecordButtonTimer.isRunning())
				{
					mRecordButtonTimer.stop();
				}
			}
			
			addCardModeButton(mCardMode);
			
			mSettingTab.setEnabledAt(mSettingTab.indexOfTab("Playback"), mCardMode == 0);
			
			if (mSettingTab.indexOfTab("Record") != -1)
			{
				mSettingTab.setEnabledAt(mSettingTab.indexOfTab("Record"), mCardMode == 1);
			}
			
			if (mGeneralTab.indexOfTab("Storage") != -1)
			{
				mGeneralTab.setEnabledAt(mGeneralTab.indexOfTab("Storage"), mCardMode == 1);
			}
			
			mProgressBar.setVisible(false);
			
			mPleaseWait.setVisible(false);

			if (mCardMode == 1)
			{
				mmThumbnailSource.setVisible(false);
				
				mRecordState = 4;

				if (mPlaybackGroupPanel != null)
				{
					mPlaybackPanel.remove(mPlaybackGroupPanel);
				}
				
				mPlaybackPanel.add(mPlaybackGroupPanel, new MTGridLayoutConstraint(0, 0, 0, 0));
				
				if (mRecordGroupPanel != null)
				{
					mRecordPanel.remove(mRecordGroupPanel);
				}
				
				mRecordPanel.add(mRecordGroupPanel, new MTGridLayoutConstraint(0, 0, 40, 22));
				
				mSettingTab.setSelectedIndex(mSettingTab.indexOfTab("Record"));
				
				mRecordGroupPanel.add(mPlayer, new MTGridLayoutConstraint(1, 0, 23, 22));
				
				mmDisplay = 1;
				
				processMMClick();
				
				if (mClipPropertiesFrame != null)
				{
					mClipPropertiesFrame.dispose();
					
					mClipPropertiesFrame = null;
				}
				
				if (mClipListPropertiesFrame != null)
				{
					mClipListPropertiesFrame.dispose();
					
					mClipListPropertiesFrame = null;
				}
			}
			else
			{
				mmThumbnailSource.setVisible(true);
				
				mRecordState = -1;

				if (mPlaybackGroupPanel != null)
				{
					mPlaybackPanel.remove(mPlaybackGroupPanel);
				}
				
				mPlaybackPanel.add(mPlaybackGroupPanel, new MTGridLayoutConstraint(0, 0, 40, 22));
				
				if (mRecordGroupPanel != null)
				{
					mRecordPanel.remove(mRecordGroupPanel);
				}
				
				mRecordPanel.add(mRecordGroupPanel, new MTGridLayoutConstraint(0, 0, 0, 0));
				
				mSettingTab.setSelectedIndex(mSettingTab.indexOfTab("Playback"));
				
				mGeneralTab.setSelectedIndex(mGeneralTab.indexOfTab("Network"));
				
				mThumbnailPanel.add(mPlayer, new MTGridLayoutConstraint(0, 0, 25, 3));
				
				processMMClick();
			
				populateTreeView();
				
				processPlayVDCP();
			}
			
			if (pnlTabs[7] != null)
			{
				pnlTabs[7].setEnabled((mCardMode == 0));
			}
			
			Graphics g = this.getGraphics();
			
			if (g != null)
			{
				this.paintComponent(g);
			}
		}
		catch (Exception e)
		{
			log.error("updateCardMode-", e);
		}

	}
	
	private void updateTakeAccess()
	{
		try
		{
			MTParameter p =  (MTParameter)proxy.getParameter("dTakeAccess");
			
			if (p != null)
			{
				pnlTake.setVisible((Integer)p.getValue() == 1);
			}
		}
		catch (RemoteException e)
		{
			log.error("updateTakeAccess - Problem retrieving parameter dTakeAccess", e);
		}
	}
	private void updateTreeView()
	{
		try
		{
			MTParameter p =  (MTParameter)proxy.getParameter("clipLst");
			
			if (p != null)
			{
				mRootNodeList = (HashMap)p.getValue();

				populateTreeView();
				updateNrOfClips();

			}
		
			processPlayVDCP();
	
		}
		catch (RemoteException e)
		{
			log.error("updateTreeView - Problem retrieving parameter clipLst", e);
		}	
	}
	
	private void updateTreeViewOld()
	{ 
		try
		{
			MTParameter p =  (MTParameter)proxy.getParameter("dMediaQuery");
			
			if (p != null)
			{
				mRootNodeList = (HashMap)p.getValue();
				
				if (mRootNodeList.size() > 0)
				{
					Collection<Integer> keySet = mRootNodeList.keySet();
					
					for (Integer clipId : keySet)
					{
						RootNode node = mRootNodeList.get(clipId);
					
						addClipToTreeView(node);
					}
				}
				
				updateNrOfClips();
			}
		}
		catch (RemoteException e)
		{
			log.error("updateTreeViewOld - Problem retrieving parameter dMediaQuery", e);
		}
	}
	
	private void populateTreeView()
	{
		if (mRootNodeList.size() > 0)
		{
			Set<Integer> keySet = mRootNodeList.keySet();
			
			for (Integer clipId : keySet)
			{
				RootNode node = mRootNodeList.get(clipId);
				
				addNodeToTreeView(node);
			}
		}
	}
	
	private void updateClipListInfo()
	{
		try
		{
			MTParameter p =  (MTParameter)proxy.getParameter("clipLstInf");

			if (p != null)
			{
				mClipListInfoTable = (HashMap)p.getValue();

			}
		}
		catch (RemoteException e)
		{
			log.error("updateClipListInfo - Problem retrieving parameter clipLstInf", e);
		}
	}
	
	private static String formatClipName(int id, String name)
	{
		// Use clipIdFormat to format id
		StringBuilder sb = new StringBuilder();
		
		sb.append('[');
		sb.append(clipIdFormat.format(id));
		sb.append("] ");
		sb.append(name);
		
		return sb.toString();
	}
	
	private void addNodeToTreeView(RootNode node)
	{
		NumberFormat format = new DecimalFormat("0000");
		
		StringBuilder formattedId = new StringBuilder();
		
		formattedId.append('[');
		formattedId.append(format.format(node.mID));
		formattedId.append(']');
		
		if (isNodeChildOfRoot(formattedId.toString()))
		{
			TreeNode clipListNode = new TreeNode(new Integer(node.mID),
					formatClipName(node.mID, node.mName), 1);
			
			if (node.mElement.size() > 0)
			{
				Collection<Integer> elements = node.mElement;
				
				for (Integer clipId : elements)
				{
					if (mClipNameTable.containsKey(clipId))
					{
						String name = (String) mClipNameTable.get(clipId);
						
						TreeNode clipNode = new TreeNode(clipId, formatClipName(clipId, name), 2);
						
						clipListNode.add(clipNode);
					}
					else
					{
						log.error("name of " + clipId + " was not found");
					}
				}
			}
			if (!isClipSortedByName)
			{
				if (clipListNode.getChildCount() > 0)
				{
					Enumeration e = mRootNode.children();
					
					int index = 0;
					
					while (e.hasMoreElements())
					{
						TreeNode tmpNode = (TreeNode) e.nextElement();
						
						Integer id = (Integer) tmpNode.getUserObject();
						
						if (node.mID > id.intValue())
						{
							index++;	
						}
						else
						{
							break;
						}
					}
					mTreeModel.insertNodeInto(clipListNode, mRootNode, index);
					
					mTreeModel.reload();
				}
				else
				{
					log.debug("root node " + clipListNode.toString() + " does not have any leaves");
				}
			}
			else
			{
				if (clipListNode.getChildCount() > 0)
				{
					Enumeration e = mRootNode.children();
					int index = 0;
					while (e.hasMoreElements())
					{
						TreeNode tmpNode = (TreeNode) e.nextElement();
						String nameWithoutID = tmpNode.mToString.substring(tmpNode.mToString.indexOf(' ') + 1);
						String nameWithoutIDLower = nameWithoutID.toLowerCase();
						String nodeNameLower = node.mName.toLowerCase();
						if (nodeNameLower.compareTo(nameWithoutIDLower) > 0)
						{
							index++;	
						}
						else
						{
							break;
						}
					}
					mTreeModel.insertNodeInto(clipListNode, mRootNode, index);
					
					mTreeModel.reload();
				}
				else
				{
					log.debug("root node " + clipListNode.toString() + " does not have any leaves");
				}
			}
		}
	}
	
	// Returns true when no child of the root starts with the given prefix
	private boolean isNodeChildOfRoot(String prefix)
	{
		Enumeration enumeration = mRootNode.children();
		
		while (enumeration.hasMoreElements())
		{
			TreeNode node = (TreeNode) enumeration.nextElement();

			if (node.toString().startsWith(prefix))
			{
				return false;
			}
		}
		return true;
	}
	
	private void addClipToTreeView(RootNode node)
	{
		NumberFormat format = new DecimalFormat("0000");
		TreePath path = mTreeView.getNextMatch("[" + format.format(node.mID) + "]", 0, Position.Bias.Forward);
		
		if (path == null)
		{
			TreeNode root = new TreeNode(new Integer(node.mID),
					"[" + format.format(node.mID) + "] " + node.mName, 2);

			mRootNode.add(root);
			
			((DefaultTreeModel)mTreeView.getModel()).reload();
		}
	}
	
	@Override
	protected void notifyAllDataArrived()
	{
		try
		{
			try
			{
				allDataInProgress = true;

				super.notifyAllDataArrived();
			
				allDataInProgress = false;
			} 
			catch (Exception e)
			{
				log.error("notifyAllDataArrived", e);
			}
			
			updateTakeAccess();

			updatePanelWithServiceVersion();
			
			updatePlayBackAudio();
			
			updateDuration();
			
			updateCardMode();
			
			updateRecordAudio();
			
			updateTreeView();
			
			updateTreeViewOld();
			
			updateClipListInfo();
			
			updatePostRecordProgress();
		} 
		catch (Exception e)
		{
			log.error("notifyAllDataArrived", e);
		}
		
		//set visibility of take button
		try
		{
			MTParameter p =  (MTParameter)proxy.getParameter("dTakeAccess");
			
			if (p != null)
			{
				pnlTake.setVisible((Integer)p.getValue() == 1);
			}
		}
		catch (Exception e)
		{
			log.error("notifyAllDataArrived", e);
		}
	}
	
	
	private void updateDuration()
	{
		try
		{
			MTParameter p =  (MTParameter)proxy.getParameter("vPlaybackDura");
			
			if (p != null)
			{
				if (txtPlaybackDuration != null)
				{
					txtPlaybackDuration.setText((String)p.getValue());
				}
				
				if (txtRecordDuration != null)
				{
					txtRecordDuration.setText((String)p.getValue());
				}
			}
		}
		catch (RemoteException e)
		{
			log.error("updateDuration - ", e);
		}
	}
	
	private JDialog mClipPropertiesFrame = null;
	private JDialog mClipListPropertiesFrame = null;
	
	private JPanel mPlaybackPanel;
	
	private JButton mPlayBackButton;

	private JButton mRecordButton;

	private JLabel mModeChangeWarningRecord;
	private JLabel mModeChangeWarningPlayback;

	private JLabel mPleaseWait = new JLabel("Please wait while the card switches mode...");

	private Timer mPlayBackButtonTimer;

	private Timer mRecordButtonTimer;
	
	
	private TreeNode mRootNode;
	private JTree mTreeView;
	private DefaultTreeModel mTreeModel;

	private JTabbedPane mGeneralTab;
	private JPanel mRecordPanel;
	
	private Map<Integer, Properties> mClipListInfoTable = new HashMap<Integer, Properties>();
	
	private Map<Integer, String> mClipNameTable = new HashMap<Integer, String>();
	
	private JPanel mThumbnailPanel;
	
	private static NumberFormat clipIdFormat = new DecimalFormat("0000");

	private class TreeNode extends DefaultMutableTreeNode
	{
		private static final long serialVersionUID = 1L;

		private String mToString;
		
		private int mNodeType;

		public TreeNode(Object userObject, String name, int nodeType)
		{
			super(userObject);

			mToString = name;

			mNodeType = nodeType;
		}

		@Override
		public String toString()
		{
			return mToString;
		}
		
		public int getNodeType()
		{
			return mNodeType;
		}
	}
	
	private int thumbSize;
	private int videoFormat;
}
