/*
 * Drives recording on the card through a Record button, a thumbnail whose colour and text follow
 * the playback state, an editable recording name and the current position. Card events reach pcl,
 * which refreshes the display and swaps the button between recordAction and the application's stop
 * action. Record is enabled only while both the post-record flag and the import-transfer flag
 * allow it. The uid captured while recording is used to load the new clip list once the card
 * reports stopped.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.JEditableLabel;
import com.briberia.apps.hmp.JThumbPanel;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.PlaybackStatus;
import com.briberia.apps.hmp.tools.RegexFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

public class RecordPanel extends JXPanel
{
    private static final long serialVersionUID = 1L;
    
    private static final Logger log = Logger.getLogger(RecordPanel.class);

    private JThumbPanel thumb = null;
    public JButton recordBtn;
    public JEditableLabel jNameTag = null;
    private JLabel currTime = new JLabel();
    private JLabel lblTitle = new JLabel();
    
    /**
     * The host application supplies the stop action, the import panel whose transfers block
     * recording, and the main panel to revalidate.
     */
    private final HMPUtility hmp;   
    private final Card card;
    private PropertyChangeListener pcl;
    private PropertyChangeListener pclImport;
    /**
     * Name attached to new recordings. It follows both the card's RecordNameTag events and user
     * edits in jNameTag.
     */
    private String mRecordNameTag = "Recorded By HMP";
    /**
     * Two independent blocks on recording: an import transfer and post-record processing. Each
     * listener that changes one flag recomputes recordAction's enabled state from both.
     */
    private volatile boolean isRecordEnabledTransfer = true;
    private volatile boolean isRecordEnabledPostRecord = true;
    /**
     * Uid of the clip being recorded, or -1 when there is none. It is set on each recording status
     * and used once when the card reports stopped.
     */
    private int lastRecordedUid = -1;

    private Action recordAction = new AbstractAction("Record", ImageManager.recSmall)
    {            
        private static final long serialVersionUID = 320L;

        // Only sends the record command. The button changes later, when the card reports a new
        // playback status through pcl.
        public void actionPerformed(ActionEvent e)
        { 
            log.info("recordAction - Button Record Pressed");
            
            card.commandRecord(0);
        }
    };
    
    public RecordPanel(final HMPUtility hmp)
    {
        this.hmp = hmp;        
        this.card = DataManager.getInstance().getCard();
        
        //record cliplist listener
        pcl = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent pce)
            {
                String property = pce.getPropertyName();                
                               
                if ("PostRecordProgress".equals(property))
                {
                    log.debug("pcl.propertyChange - PostRecordProgress = "+pce.getNewValue());
                    setThumbnailText("Please wait... " + pce.getNewValue().toString() + "%", SwingConstants.CENTER);                
                }
                else if ("RecordNameTag".equals(property))
                {
                    log.debug("pcl - RecordNameTag = "+pce.getNewValue());
                    mRecordNameTag = pce.getNewValue().toString();
                    // This listener is attached before jNameTag is built, so an earlier name event
                    // only updates mRecordNameTag, which later seeds the editor.
                    if(jNameTag != null)
                    {
                        jNameTag.setValue(mRecordNameTag);
                    }                    
                }
                else if ("playbackStatusExtended".equals(property))
                {
                    // Updates the display first, then the button. While recording (4) the button
                    // carries the stop action. In post-recording (5) it shows Record, disabled. In
                    // any other status Record is re-enabled unless an import transfer is running.
                    setCurrPlaybackStatus((PlaybackStatus)pce.getNewValue());
                    // 4 = recording
                    if(card.getPlaybackStatus() == 4)
                    {
                        recordBtn.setAction(hmp.stopAction);
                    }
                    // 5 = post-recording
                    else if(card.getPlaybackStatus() == 5)
                    {
                        recordBtn.setAction(recordAction);
                        isRecordEnabledPostRecord = false;
                        recordAction.setEnabled(isRecordEnabledPostRecord && isRecordEnabledTransfer);                  
                    }
                    else
                    {
                        recordBtn.setAction(recordAction);
                        isRecordEnabledPostRecord = true;
                        recordAction.setEnabled(isRecordEnabledPostRecord && isRecordEnabledTransfer);
                    }
                }
            }
        };
        card.addPropertyChangeListener(pcl);

        //import clips listener
        pclImport = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent pce)
            {
                if ("transferingFiles".equals(pce.getPropertyName()))
                {
                    // While a transfer runs, Record stays disabled. It becomes usable again only
                    // when the transfer ends and no post-recording is under way.
                    boolean isTransfer = (Boolean)pce.getNewValue();
                    isRecordEnabledTransfer = !isTransfer;
                    recordAction.setEnabled(isRecordEnabledPostRecord && isRecordEnabledTransfer);                  
                }
            }
        };
        this.hmp.getImportPanel().addPropertyChangeListener(pclImport);

        this.recordBtn = new JButton(recordAction);
        
        thumb = new JThumbPanel(350, 263, true);
        thumb.setTextColor(Color.white);

        // Define Default icon for record panel
        setThumbnail(new BufferedImage(250,140, BufferedImage.TYPE_INT_ARGB));
        
        setThumbnailText("Not Recording", SwingConstants.CENTER);
        JPanel thumbnailPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        thumbnailPanel.add(thumb);
        
        //
        // Name Tag Editable Component in South Panel
        //
        JFormattedTextField jFormattedTextField = new JFormattedTextField(new RegexFormatter( U.REGEX_WINDOWS_INVALID_FILENAME, true ));
        jFormattedTextField.setColumns(32);
        jNameTag = new JEditableLabel("Recording Name:", new String(mRecordNameTag), new DefaultCellEditor(jFormattedTextField));
        jNameTag.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                // Only "value" changes are committed. The new name is stored locally and sent to
                // the card.
                if( evt.getPropertyName().equals("value") )
                {
                    mRecordNameTag = evt.getNewValue().toString();
                    card.commandSetRecordNameTag(mRecordNameTag);
                }
            }
        });
        jNameTag.setErrorTooltipText("You entered one ore more invalid character * | \\ / : \" < > ?");
        // Listens to the plain "playbackStatus" property, not the extended one. The name can be
        // edited only while the card is stopped (0).
        card.addPropertyChangeListener("playbackStatus", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                int status =(Integer) evt.getNewValue();
                // name is only editable while stopped (0)
                jNameTag.setEnabled(status == 0);                            
            }
        });
        // That listener fires only on later changes, so the starting enabled state is taken from
        // the card's current status here.
        jNameTag.setEnabled(card.getPlaybackStatus() == 0);
        JPanel nameTagPanel = new JPanel();
        nameTagPanel.setLayout(new FlowLayout());
        nameTagPanel.setPreferredSize(new Dimension(250,50));
        jNameTag.setPreferredSize(new Dimension(300,50));
        jNameTag.setColors(Color.WHITE, Color.BLACK);
        nameTagPanel.add(jNameTag);

        //
        // South Panel
        //
        JPanel southPanel = new JPanel();
        southPanel.setLayout(new BoxLayout(southPanel,BoxLayout.PAGE_AXIS));
                
        JPanel currTimeRecPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        currTime = new JLabel("Current position (" + "HH:MM:SS" + ")");
        currTime.setFont(new Font("Arial", Font.PLAIN, 12));
        currTimeRecPanel.add(currTime);
        currTimeRecPanel.add(recordBtn);

        southPanel.setPreferredSize(new Dimension(150,50));
        southPanel.add(currTimeRecPanel);
        
        // Layout: the title sits on a black strip at the top, the thumbnail and the name editor in
        // the centre, and the position label with the Record button at the bottom.
        this.setLayout(new BorderLayout());

        lblTitle.setFont(new Font("Arial", Font.BOLD, 24));
        lblTitle.setForeground(Color.white);
        JPanel northPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        this.setTitle("Record Panel");
        northPanel.add(lblTitle);
        northPanel.setOpaque(true);
        northPanel.setBackground(Color.BLACK);

        thumbnailPanel.setOpaque(true);
        thumbnailPanel.setBackground(Color.BLACK);
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(thumbnailPanel, BorderLayout.CENTER);
        JPanel centerSouthPanel = new JPanel(new FlowLayout());
        centerSouthPanel.add(jNameTag);
        centerSouthPanel.setOpaque(true);
        centerSouthPanel.setBackground(Color.BLACK);
        centerPanel.add(centerSouthPanel, BorderLayout.SOUTH);
        
        JPanel allPanel = new JPanel(new BorderLayout());
        allPanel.add(northPanel, BorderLayout.NORTH);
        allPanel.add(centerPanel, BorderLayout.CENTER);
        allPanel.add(southPanel, BorderLayout.SOUTH);
        
        this.add(allPanel, BorderLayout.CENTER);
    }

    public String getTitle()
    {
        return lblTitle.getText();
    }

    public void setTitle(String title)
    {
        lblTitle.setText(title);
    }

    /**
     * Each call resets the text colour to white and revalidates this panel and the main panel when
     * it exists. A caller wanting another colour must set it afterwards.
     */
    private void setThumbnail(BufferedImage img)
    {
        if(thumb == null)
        {
            thumb = new JThumbPanel(400, 300, true);            
        }
        thumb.setTextColor(Color.white);
        thumb.setAlignmentX(0.5f);
        thumb.setAlignmentY(0.5f);
        thumb.setThumb(img);
        thumb.invalidate();

        this.validate();

        if (hmp.mainPanel != null)
        {
            hmp.mainPanel.validate();
        }
    }

    /**
     * Null statuses are ignored. The branch comes from the card's integer status, not from ps. ps
     * only supplies the position text and, while recording, the clip uid.
     */
    private void setCurrPlaybackStatus(PlaybackStatus ps)
    {
        if(ps != null)
        {
            currTime.setText("Current position (" + ps.toString() + ")");

            // stopped
            if (card.getPlaybackStatus() == 0)
            {                
                // A uid other than -1 means a recording was seen since the last stop, so its clip
                // list is loaded now. A failure is logged and shown to the user, and the uid is
                // reset either way, so the load is tried only once.
                if(lastRecordedUid!=-1)
                {
                    setThumbnailText("Updating clip...", SwingConstants.CENTER);
                    try
                    {
                        DataManager.getInstance().loadNewCliplist(lastRecordedUid);                        
                    }
                    catch (Exception e)
                    {
                        log.error("setCurrPlaybackStatus - Unable to retrieve newly recorded clip "+lastRecordedUid, e);
                        U.warnmsg("Unable to load the newly recorded clip from card.\nIt won't appear in the lists.\nTry Refresh all.");
                    }
                    lastRecordedUid = -1;                    
                    setTitle("Record Panel");
                }
                //Programmatically generate icon for record panel
                setThumbnail(new BufferedImage(250,140,BufferedImage.TYPE_INT_ARGB));                 
                setThumbnailText("Not Recording", SwingConstants.CENTER);
                recordBtn.setEnabled(true);
            }
            // recording
            else if(card.getPlaybackStatus() == 4)
            {
                //update red background
                BufferedImage bg = new BufferedImage(250,140,BufferedImage.TYPE_INT_ARGB);  
                Graphics2D bGr = (Graphics2D)bg.getGraphics();
                bGr.setColor(new Color(153,9,0));
                bGr.fillRect(0, 0, bg.getWidth(), bg.getHeight());
                bGr.dispose();

                setThumbnail(bg);                   
                // Each recording event overwrites the uid, so the last one reported is loaded. For
                // example, uid 12 with name "Take" gives the title "Recording  [12] Take".
                lastRecordedUid = ps.getRcvdCurrUid();
                setThumbnailText("Recording", SwingConstants.CENTER);                        
                setTitle("Recording  ["+lastRecordedUid+"] "+mRecordNameTag);               
            }
            // post-recording
            else if(card.getPlaybackStatus() == 5)
            {
                //update yellow background
                BufferedImage bg = new BufferedImage(250,140,BufferedImage.TYPE_INT_ARGB);  
                Graphics2D bGr = (Graphics2D)bg.getGraphics();                
                bGr.setColor(new Color(255,215,0));
                bGr.fillRect(0, 0, bg.getWidth(), bg.getHeight());                
                bGr.dispose();
                setThumbnail(bg);  
                // Makes the text black on the yellow background. This must follow setThumbnail,
                // which resets the colour to white.
                thumb.setTextColor(Color.BLACK);
                setThumbnailText("Please wait...", SwingConstants.CENTER);
                recordBtn.setEnabled(false);   
            }
        }
    }

    /**
     * The single-argument form right-aligns the text.
     */
    public void setThumbnailText(String txt)
    {
        setThumbnailText(txt, SwingConstants.RIGHT);
    }

    /**
     * Sets a bold 36-point font on every call before writing the text, then validates the
     * thumbnail.
     */
    public void setThumbnailText(String txt, int alignment)
    {
        thumb.setFont(new Font("Arial", Font.BOLD, 36));
        thumb.setText(txt, alignment);
        thumb.validate();
    }
}
