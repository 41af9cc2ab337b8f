package com.briberia.densite.card.HMP.ui;
import com.briberia.densite.card.HMP.data.RootNode;
import com.briberia.densite.card.HMP.interfaces.HMP1801_0095Interface;
import com.briberia.densite.tools.streaming.ui.AudioScaleControlParent;
import com.briberia.densite.tools.streaming.ui.ThumbnailPlayer;
import com.briberia.icontrol.beans.DashItemInfo;
import com.briberia.icontrol.beans.DashItemInterface;
import com.briberia.icontrol.beans.DashItemStatus;
import com.briberia.icontrol.beans.MTBChoice;
import com.briberia.icontrol.beans.MTComboBox;
import com.briberia.icontrol.beans.MTDashBoard3;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import com.briberia.icontrol.beans.MTSliderH;
import com.briberia.icontrol.beans.view.CustomizedRadio;
import com.briberia.icontrol.panel.MTGenericPanel;
import com.briberia.icontrol.panel.MultiMenuCollapsablePanel;
import com.briberia.icontrol.panel.tools.OptionPanelListener;
import com.briberia.icontrol.service.MTParameter;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class HMP1801_95 extends MultiMenuCollapsablePanel implements
		HMP1801_0095Interface, ActionListener, AudioScaleControlParent,
		OptionPanelListener, TreeSelectionListener {

	private static Logger log = Logger.getLogger( HMP1801_95.class );
	private static final int CUE_FIRST_INDEX = MSG_STATUSES.length - 1;

	private boolean mEnterName = false;

	private JButton mBtnCueAndPlay;

	private JPanel framePresets ;
	
    private Process jnlpProcess;

	private CustomizedRadio[] mmAlmRadio ;
	private int mmDisplay;
	
	private MTComboBox mmThumbnailSource ;
	private JTabbedPane mSettingTab;
    private int serviceVersion;

	private JLabel tabName;
	private ThumbnailPlayer mPlayer;
	private Map<Integer, RootNode> mRootNodeList = new HashMap<Integer, RootNode>();
	private JTextField txtCurrentAction;
	private JTextArea txtPlaybackStatus;
	private JTextField txtPlaybackDuration;
	private JPanel mVideoPlaybackTab;
	private MTBChoice mSettingOutputConfig;
	private AudioFileToEmbOutput mRecordAudioData;

	private void updatePlayBackAudio(){


    	try{
    		for(int i = 0; i < mMaximumAudioChannels; i++){
    			MTParameter p = (MTParameter)proxy.getParameter("aBusSelSrcACH-" + i);
    			if(p != null){
    				int col = i;
    				int row = ((Integer)p.getValue()).intValue();
    				mPlaybackAudioData.setValueAt(row, col);
    			}
    		}

    		for(int i = 0; i < mMaximumAudioGroups; i++){
    			MTParameter p = (MTParameter)proxy.getParameter("aGrpEnable-" + i);
    			if(p != null){
    				boolean val = ((Boolean)p.getValue()).booleanValue();
    				mGrpTableData.setValueAt(new Boolean(val), i);
    			}
    		}
    	} catch (RemoteException e) {
    		log.error( "updatePlayBackAudio - ", e );
    	} //catch

    }


	private void updateRecordAudio(){

    	try{
    		for(int i = 0; i < 9; i++){
    			MTParameter p = (MTParameter)proxy.getParameter("aBusSelSrcEmdCH-" + i);
    			if(p != null){
    				int col = i;
    				int row = ((Integer)p.getValue()).intValue();
    				mRecordAudioData.setValueAt(row, col);
    			}
    		}



    	} catch (RemoteException e) {
    		log.error( "updateRecordAudio - ", e );
    	}
    }

    private void updatePostRecordProgress(){
    	try{
    		MTParameter p = (MTParameter)proxy.getParameter("postRecProg");
    		if(p != null && mRecordState == 6){ // Recording is stopping
    			int progress = ((Integer)p.getValue()).intValue();
    			mTxtCurrentRecordAction.setText("STOPPING; PLEASE WAIT..." + progress + "%");
    		}
    	} catch (RemoteException e) {
    		log.error( "updatePostRecordProgress - ", e );
    	}
    }
    
    private void updatePanelWithServiceVersion(){
    	try{
    		MTParameter p = (MTParameter)proxy.getParameter("dServiceVersion");
    		if(p != null){
    			serviceVersion = ((Integer)p.getValue()).intValue();

    			if(serviceVersion >= 500){
    				mGeneralTab.setEnabledAt(mGeneralTab.indexOfTab("Protocol"), (serviceVersion >= 510));
    			}

    			if(serviceVersion < 400){
    				mCardMode = 0;
    				dashBoard.setCategories(new DashItemInterface[] {lc,refStatus,ou1Mismatch,cue,out1});
	    			dashBoard.processAllData();
	    			mNDPane.setVisible(false);
    			}
    			else {
    				dashBoard.setCategories(new DashItemInterface[] {lc,refStatus,ou1Mismatch,cue,out1, in, lowMem});
    				dashBoard.processAllData();
     			}

    			setupClips();
    			if(mCardMode == 0){
    				populateTreeView();
    				processPlayVDCP();
    			} else if(mCardMode == 1){
    				processRecordVDCP();
    			}

    			if(serviceVersion < 400){
    				paneOptions.remove(mOppRecordTab);
    				mSettingTab.removeTabAt(mSettingTab.indexOfTab("Record"));
    				removeTabWithoutReordering(4) ;
    				mSettingTab.validate();

    				 // Remove duration and update status box

    				 txtPlaybackDuration.setVisible(false);
    				 mPlaybackGroupPanel.remove(txtCurrentAction);
    				 mPlaybackGroupPanel.add(txtCurrentAction,new MTGridLayoutConstraint(29,0,2,22));
    				 mPlaybackGroupPanel.validate();
    				 mPlaybackGroupPanel.repaint();

    			 	mmThumbnailSource.setVisible(false);
    			 	mGeneralTab.remove(mGeneralTab.indexOfTab("Storage"));
	    			framePresets.setVisible(false);
	    			String[] channels = {"CH 1&2", "CH 3&4", "CH 5&6", "CH 7&8"};
	    			for(int i = 0; i < mmAlmRadio.length; i++){
	    				mmAlmRadio[i].updateTitle(channels[i]);
	    			}
	    			mBtnCueAndPlay.setVisible(false);
	    			mANCTab.remove(mTCLineRangePane);
	    			mANCTab.remove(mCCPane);
	    			mANCTab.remove(mDMLineRangePane);
    			}


    			if(serviceVersion < 300){
    				paneOptions.remove(oppFillKeyTab);
    				if(pnlTabs[4]!= null) pnlTabs[4].setEnabled(false);
    				if(mSettingTab.indexOfTab("Record")!= -1) mSettingTab.remove(mSettingTab.indexOfTab("Record"));
    				mVideoPlaybackTab.remove(mSettingOutputConfig);
			   		mMaximumAudioChannels = 8;
			   		mPlaybackAudioData = new EmbOutputToAudioFile(mMaximumAudioChannels);
			   		mAudioChSelTable.setModel(mPlaybackAudioData);

			   		mMaximumAudioGroups = 2;
			   		mGrpTableData = new EnableChannels(mMaximumAudioGroups);
			   		mAudioGrpEnTable.setModel(mGrpTableData);
			   		mSettingOutputConfig.setVisible(false);
			   		mPlaybackTab.remove(mPlaybackTab.indexOfTab("ANC"));
			   		keyOffsetPane.remove(mKeyOffsetVerSlider);
			   		keyOffsetPane.remove(mKeyOffsetHorSlider);
			   		timingPane.remove(keyOffsetPane);

    			}


    			if(serviceVersion > 100){


    				JPanel pnlA=new JPanel();
    				pnlA.setLayout (new MTGridLayout(40,13));
    				JLabel lbl = createLabel(" Audio essence");
    				pnlA.add(lbl,new MTGridLayoutConstraint(0,0,2,13));
    				lbl = createLabel(" Audio End Behavior");
    				pnlA.add(lbl,new MTGridLayoutConstraint(5,0,2,13));
    				if(isSolo){
    					pnlTabs[9].setEnabled(false);
    				}
    			}
    			else {
    				pnlTabs[9].setEnabled(false);
    				pnlTabs[12].setEnabled(false);
    			}
    			pnlTabs[1].setEnabled(true);
    		}//if p
    	}//try
    	catch (Exception e) {
    		log.error( "updatePanelWithServiceVersion - ", e );
    	} //catch
    }

    @Override
    protected void notifyUpdateDataArrived(){
    	super.notifyUpdateDataArrived();
    	updatePlayBackAudio();
	    updateDuration();
	    updateRecordAudio();
	    updateTreeView();
	    updateTreeViewOld();
	    updateClipListInfo();
	    updatePostRecordProgress();

	}    

	protected void tabSelected(MultiMenuCollapsablePanel.Toggle t){
		tabName.setText(t.getText());
		if((mCardMode == 1)&&(!isSolo)){
			if(t.getText().equals("Thumbnail")){
				if((mThumbnailPanel != null) && (mPlayer != null)){
					mThumbnailPanel.add(mPlayer,new MTGridLayoutConstraint(0,0,25,3));
					mmDisplay = 1;
					mThumbnailPanel.validate();
					mThumbnailPanel.invalidate();
					mThumbnailPanel.repaint();
					processMMClick();
				}
			}
			else {
				if(t.getText().equals("Record")){
		    		if((mRecordGroupPanel != null)&&(mPlayer != null)){
		    			mRecordGroupPanel.add(mPlayer,new MTGridLayoutConstraint(1,0,23,22));
		    			mmDisplay = 1;
			    		mRecordGroupPanel.validate();
			    		mRecordGroupPanel.invalidate();
			    		mRecordGroupPanel.repaint();
			    		processMMClick() ;
		    		}
    			}
			}
		}
	}

    private class TreeNode extends DefaultMutableTreeNode{
    	private static final long serialVersionUID = 1L;
    	private String mToString;
    	private int mNodeType;

    	public TreeNode (Object userObject, String name, int nodeType){
    		super(userObject);
    		mToString = name;
    		mNodeType = nodeType;
    	}

    	@Override
    	public String toString(){
    		return mToString;
    	}

    	public int getNodeType(){
    		return mNodeType;
    	}
    }


    private JTabbedPane mPlaybackTab;
  private TreeNode mRootNode;
    private JTree mTreeView;

    /**
     * Get the clip list id to cue or play. If the selected node is not a list it displays "To cue or play select a List"
     *
     * @return clip list id or -1 if no list is selected
     */
    private int getSelectedClipListID(){
    	int clipID = -1;
    	TreePath path = mTreeView.getSelectionPath();
        if (path != null) { //path is null when nothing is selected
            Object[] obj = path.getPath();
            TreeNode selectedNode = (TreeNode)obj[obj.length - 1];

        	if(selectedNode.getParent() == mRootNode){

        		if(selectedNode.getUserObject().getClass() == Integer.class){
        			clipID = ((Integer)selectedNode.getUserObject()).intValue();
        		} else {
        			clipID = ((int[])selectedNode.getUserObject())[0];
        		}
        	} else {
        		txtPlaybackStatus.setText("Status: " + "To cue or play select a List");
        	}
        }

    	return clipID;
    }

    private void doCue(){
    	int clipID = getSelectedClipListID();
        if (clipID != -1) {
	        String valToSend = new Integer(clipID).toString();
	        sendVDCP("vdcpCmdCue", valToSend);
        } else {
        	txtPlaybackStatus.setText( MSG_STATUSES[CUE_FIRST_INDEX]);
        }
    }

    private void doCueAndPlay(){
		int clipID = getSelectedClipListID();
	   	if (clipID != -1) {
		   	String valToSend = new Integer(clipID).toString();
		   	sendVDCP("vdcpCmdCue&Play", valToSend);
		} else {
			txtPlaybackStatus.setText(MSG_STATUSES[CUE_FIRST_INDEX]);
		}
    }

    private void doPause(){

        sendVDCP("vdcpCmdPause", null);
    }

    private void doPlay(){

        sendVDCP("vdcpCmdPlay", null);
    }

    private void doStop(){

        sendVDCP("vdcpCmdStop", null);
    }

    private void doRecord(){

        sendVDCP("startRecord", null);
        mEnterName = true;
    }

    private void getAatInfo(Integer audioUid){
    	try {
    		if(audioUid.intValue() >= 0){
    			setParameter("dAatInf","SET",audioUid);
    		}
    	} catch (Exception ex){
    		log.error( "getAatInfo", ex);
    	}
    }

    private void getVatInfo(Integer videoUid){
    	try {
    		if(videoUid.intValue() >= 0){
    			setParameter("dVatInf","SET",videoUid);
    		}
    	} catch (Exception ex){
    		log.error( "getVatInfo", ex);
    	}
    }

    private void getClipMetaInfo(){
    	try {
    		if(mSelectedClipID >= 0){
    			setParameter("dMetaPresInf","SET",new Integer(mSelectedClipID));
    		}
    	} catch (Exception ex){
    		log.error( "getClipMetaInfo", ex);
    	}
    }

    private void getClipInfo(){
    	try {
    		if(mSelectedClipID >= 0){
    			setParameter("dClipInf_","SET",new Integer(mSelectedClipID));
    		}
    	} catch (Exception ex){
    		log.error( "getClipInfo", ex);
    	}
    }

    private void getClipListInfo(){
    	try {
    		if(mSelectedClipListID >= 0){
    			setParameter("clipLstInf","SET",new Integer(mSelectedClipListID));
    		}
    	} catch (Exception ex){
    		log.error( "getClipInfo", ex);
    	}
    }

    void loadApplet(String x) {
    	if(x!= null){
    		try{
    			// the location is passed as a single argument so it cannot add options to the command
        		jnlpProcess=Runtime.getRuntime().exec(new String[] {"javaws", x});
    		} catch(Exception ex) {
    			log.error( "loadApplet", ex);
    			JOptionPane.showMessageDialog(this,"Unable to load HMP-1801 Applet\n "+ ex.toString());
    		}
    	} else {
    		JOptionPane.showMessageDialog(this,"Unable to load HMP-1801 Applet, check the card's IP configuration.");
    	}
    }
    
    void refreshList(){
    	try {
    		mRootNodeList.clear();
    		mRootNode.removeAllChildren();
    		mClipListInfoTable.clear();
    		mClipNameTable.clear();
    		setParameter("dMediaQuery","SET", null);
    		setParameter("dClipQuery","SET", null);
    		setParameter("dMediaAudioQuery","SET", null);
    		if((mClipPropertiesFrame != null) && (mClipPropertiesFrame.isShowing())) displayClipProperties();
    		if((mClipListPropertiesFrame != null) && (mClipListPropertiesFrame.isShowing())) displayClipListInfo();
    	} catch (Exception ex){
    		log.error("refreshList", ex );
    	}
    }

    private void refreshTreeView(){
        for (int row = mTreeView.getRowCount() - 1; row >= 0; --row) {
            mTreeView.collapseRow(row);
        }
    }

    private void sendVDCP(String cmd, Object val){
    	try{


    		txtPlaybackStatus.setText("");


    	    setParameter(cmd, "SET", val);


    	} catch (Exception ex){
    		log.error( "doPlay", ex );
    	} //catch

    }

    /**=================================================================*/
	/**=======================C L I P   P R O P E R T I E S=============*/
	/**=================================================================*/

    /*========== clip and clip list information frame ==========*/
    private JDialog mClipPropertiesFrame = null;
	private JTable mAudioChSelTable;
	private JTable mAudioGrpEnTable;
	private JDialog mClipListPropertiesFrame = null;
	private EmbOutputToAudioFile mPlaybackAudioData;
	private int mMaximumAudioChannels = 16;
	private int mMaximumAudioGroups = 4;
	private EnableChannels mGrpTableData;
	private MTGenericPanel.InsetBorderedPanel timingPane;
	private MTGenericPanel.InsetBorderedPanel keyOffsetPane;
	private MTSliderH mKeyOffsetVerSlider;
	private MTSliderH mKeyOffsetHorSlider;
	private int mCardMode = -1;
	private JTabbedPane mGeneralTab;
	private JPanel mRecordGroupPanel;
	private MTGenericPanel.InsetBorderedPanel mPlaybackGroupPanel;
	private Map<Integer, Properties> mClipListInfoTable = new HashMap<Integer, Properties>();
	private int mSelectedClipListID = -1;
	private int mSelectedClipID = -1;

	private void displayClipProperties(){
    	TreePath path = mTreeView.getSelectionPath();
        if (path != null) { //path is null when nothing is selected
            Object[] obj = path.getPath();
            TreeNode selectedNode = (TreeNode)obj[obj.length - 1];

            int nodeType = selectedNode.getNodeType();
            switch(nodeType){
            case 1: // clip list node
            	mSelectedClipListID = ((Integer)selectedNode.getUserObject()).intValue();
            	if(mSelectedClipListID >= 0){
            		mIsClipList = true;
            		if(mClipListPropertiesFrame != null) mClipListPropertiesFrame.dispose();
            		mClipListPropertiesFrame = new JDialog(JOptionPane.getFrameForComponent(this),"Clip List Properties",false);
            		mClipListPropertiesFrame.setSize(300,150);
	        		mClipListPropertiesFrame.setResizable(false);
	        		//No location, put it in the center
            		mClipListPropertiesFrame.setLocationRelativeTo(null);
            		getClipListInfo();
            		getClipInfo();
            		displayClipListInfo();
            		mClipListPropertiesFrame.setVisible(true);
            	}
            	break;
            case 2: // clip node
            	mSelectedClipListID = ((Integer)((TreeNode)selectedNode.getParent()).getUserObject()).intValue();
            	mSelectedClipID = ((Integer)selectedNode.getUserObject()).intValue();
            	if(mSelectedClipID >= 0){
            		mIsClipList = false;
            		if(mClipPropertiesFrame != null) mClipPropertiesFrame.dispose();
            		mClipPropertiesFrame = new JDialog(JOptionPane.getFrameForComponent(this),"Clip Properties",false);
            		mClipPropertiesFrame.setSize(500,500);
	        		mClipPropertiesFrame.setResizable(false);
	        		//No location, put it in the center
            		mClipPropertiesFrame.setLocationRelativeTo(null);
            		getClipMetaInfo();
            		getClipInfo();
            		displayClipInfo(mSelectedClipID);
            		mClipPropertiesFrame.setVisible(true);
            	}
            	break;
            default:
            	break;
            }
        }
    }

	private int mRecordState;

	/*****************************************************************/
	/*=================== HMP-1801 Dashboard Errors ==================*/
	/*****************************************************************/

	private DashItemStatus refStatus;
	private DashItemStatus lc;
	private DashItemStatus ou1Mismatch;
	private DashItemStatus out1;
	private DashItemStatus in;
	private DashItemStatus lowMem;
	private DashItemInfo cue;
	private MTDashBoard3 dashBoard;

	private MTGenericPanel.InsetBorderedPanel mTCLineRangePane;
	private JPanel mOppRecordTab;

	private JPanel oppFillKeyTab;

	private JTabbedPane paneOptions;
	private MTGenericPanel.InsetBorderedPanel mCCPane;
	private MTGenericPanel.InsetBorderedPanel mNDPane;

	private JPanel mANCTab;
	private MTGenericPanel.InsetBorderedPanel mDMLineRangePane;

	private JTextField mTxtCurrentRecordAction;

	private Map<Integer, String> mClipNameTable = new HashMap<Integer, String>();
	private boolean mIsClipList = false;
	private JPanel mThumbnailPanel;

    public void valueChanged(TreeSelectionEvent event){}

    /**
     * Refreshes the presets panel when the "Factory/Presets" toggle changes state.
     */
    @Override
    public void itemStateChanged(ItemEvent itemEvent){
    	if(itemEvent.getSource().getClass() == MultiMenuCollapsablePanel.Toggle.class){
    		MultiMenuCollapsablePanel.Toggle tgSource = (MultiMenuCollapsablePanel.Toggle)itemEvent.getSource();
    		if(tgSource.getText().compareTo("Factory/Presets") == 0){
    			setPresetsPanelState();
    		}
    	}
    	super.itemStateChanged(itemEvent);
    }

}
