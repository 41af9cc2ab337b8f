/*
 * Shows a black loading screen with an animated throbber, one bold headline and up to five smaller
 * status rows, and keeps those rows in step with data loading. One listener is registered on both
 * the DataManager and its card. It turns each "...Loading" or "...Loaded" event, and each
 * clip-conversion event, into a flag. updatePleaseWaitPanel then rebuilds the rows from all flags
 * at once. Callers can also write rows directly through the setStatus overloads, but the next
 * property event overwrites the rows the rebuild uses.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.data.CardOption;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

public class PleaseWaitPanel extends JXPanel
{
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(PleaseWaitPanel.class);

    private JLabel bigStatus;
    /**
     * Both arrays have five slots and are filled in step, so each label sits inside the panel with
     * the same index. The length 5 caps how many rows setStatus and updatePleaseWaitPanel can use.
     */
    private JLabel[] smallStatus = new JLabel[5];
    private JXPanel[] smallStatusPanel = new JXPanel[5];
    
    /**
     * Per-stage completion flags. The listener sets a flag false after a "Loading" event and true
     * after the matching "Loaded" event, and updatePleaseWaitPanel reads them together.
     */
    private boolean audioLoadStatus = false;
    private boolean videoLoadStatus = false;
    private boolean cliplistLoadStatus = false;
    private boolean thumbnailLoadStatus = false;
    /**
     * isUpgradingVersion decides whether a conversion row is shown at all, and nothing here sets
     * it back to false. upgradeVersionStatus picks between the in-progress and completed text.
     */
    private boolean isUpgradingVersion = false;
    private boolean upgradeVersionStatus = false;
    
    
    private PropertyChangeListener densitePcl;

    public JLabel throbber;
    /**
     * Repaints the throbber whenever the shared animated image reports a change, so the label
     * shows each new frame. As a field initializer it exists before the constructor registers it,
     * and throbber is only read once an event arrives.
     */
    private ImageCache.ImageListener mainThrobberImageListener = new ImageCache.ImageListener()
    {
        public void imageChanged(ImageCache.SmartImage image)
        {
            throbber.repaint();
        }
    };

    public PleaseWaitPanel()
    {
        throbber = new JLabel("", ImageManager.mainThrobber, SwingConstants.RIGHT);
        ImageManager.mainThrobber.addImageListener(mainThrobberImageListener);
        throbber.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        throbber.setAlignmentY(0.5f);
        throbber.setAlignmentX(0.5f);
        
        bigStatus = new JLabel("", SwingConstants.LEFT);
        bigStatus.setFont(new Font("Arial", Font.BOLD, 16));
        bigStatus.setAlignmentY(0.5f);
        bigStatus.setAlignmentX(0.5f);
        bigStatus.setForeground(Color.white);
        
        // Each small row is a transparent BorderLayout panel holding its label at LINE_START, so
        // the text stays left-aligned while the panel stretches.
        for(int i=0; i<smallStatus.length; i++)
        {
            smallStatus[i] = new JLabel("", SwingConstants.LEFT);
            smallStatus[i].setFont(new Font("Arial", Font.PLAIN, 12));
            smallStatus[i].setForeground(Color.white);
            smallStatus[i].setAlignmentY(0.5f);
            smallStatus[i].setAlignmentX(0);
            
            smallStatusPanel[i] = new JXPanel();
            smallStatusPanel[i].setAlignmentY(0.5f);
            smallStatusPanel[i].setAlignmentX(0);
            smallStatusPanel[i].setOpaque(false);
            smallStatusPanel[i].setLayout(new BorderLayout());
            smallStatusPanel[i].add(smallStatus[i],BorderLayout.LINE_START);
        }

        this.setLayout(new GridBagLayout());

        // the same constraints object is reused, so ipadx and fill carry over
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.ipadx = 10;
        this.add(throbber, gbc);

        gbc.gridx = 1;
        gbc.gridy = 1;
        this.add(bigStatus, gbc);

        // Puts a blank label in column 0 on the first status row. The carried-over ipadx of 10
        // gives that column some width to the left of column 1, which holds everything else.
        gbc.gridx = 0;
        gbc.gridy = 2;
        this.add(new JLabel(""), gbc);
        
        // Rows start at gridy 2, directly after the headline, so row i sits at gridy 2+i.
        // HORIZONTAL fill lets each row panel take the full width of column 1.
        for(int i=0; i<smallStatus.length; i++)
        {
            gbc.gridx = 1;
            gbc.gridy = 2 + i;    
            gbc.fill = GridBagConstraints.HORIZONTAL;
            this.add(smallStatusPanel[i], gbc);
        }
        this.setOpaque(true);
        this.setBackground(Color.black);
        
        initListeners();
    }

    /**
     * Empties all five rows before writing, so a new headline never shows next to leftover text.
     * The small message goes into row 0.
     */
    public void setStatus(String bigmsg, String smallmsg)
    {
        clearStatus();
        bigStatus.setText(bigmsg);
        setStatus(0,smallmsg);
    }    

    public void setStatus(String smallmsg)
    {
        setStatus(0,smallmsg);
    }

    public void clearStatus()
    {
        for(int i=0; i<smallStatus.length; i++)
            setStatus(i, "");
    }    
    
    /**
     * Positions past the array end are ignored. msg must not be null because equals is called on
     * it. Unchanged text does nothing, so a rebuild only replays disolveIn on rows whose text
     * differs.
     */
    public void setStatus(int position, String msg)
    {
        if (position >= smallStatus.length)
            return;
        
        //skip same message
        if (!msg.equals(smallStatus[position].getText()))
        {
            smallStatus[position].setText(msg);
            smallStatusPanel[position].validate();
            smallStatusPanel[position].disolveIn();
        }
    }

    private void initListeners()
    {
        densitePcl = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent pce)
            {
                String property = pce.getPropertyName();
                
                // A "Loading" event marks its stage unfinished and the matching "Loaded" event
                // marks it finished. The event's new value is only logged and never decides the
                // state.
                if ("AudioEssencesLoading".equals(property))
                {
                    log.debug("dataPcl.propertyChange - loadingAudioEssences = "+pce.getNewValue());
                    audioLoadStatus = false;
                    updatePleaseWaitPanel();   
                }
                else if ("VideoEssencesLoading".equals(property))
                {
                    log.debug("dataPcl - loadingVideoEssences = "+pce.getNewValue());
                    videoLoadStatus = false;
                    updatePleaseWaitPanel();   
                }
                else if ("ClipsLoading".equals(property))
                {
                    // clip loading is not shown on this panel
                }
                else if ("CliplistsLoading".equals(property))
                {
                    log.debug("dataPcl.propertyChange - loadingCliplists = "+pce.getNewValue());
                    cliplistLoadStatus = false;
                    updatePleaseWaitPanel();   
                }
                else if ("ThumbnailsLoading".equals(property))
                {
                    log.debug("dataPcl.propertyChange - loadingThumbnails = "+pce.getNewValue());
                    thumbnailLoadStatus = false;
                    updatePleaseWaitPanel();   
                }
                else if ("ConvertClipsStarted".equals(property))
                {
                    log.debug("dataPcl.propertyChange - ConvertClipsStarted = "+pce.getNewValue());
                    isUpgradingVersion = true;                    
                    upgradeVersionStatus = false;   
                    updatePleaseWaitPanel();   
                }
                else if ("AudioEssencesLoaded".equals(property))
                {
                    log.debug("dataPcl.propertyChange - loadAudioEssences = "+pce.getNewValue());
                    audioLoadStatus = true;                    
                    updatePleaseWaitPanel();   
                } 
                else if ("VideoEssencesLoaded".equals(property))
                {
                    log.debug("dataPcl.propertyChange - loadedVideoEssences = "+pce.getNewValue());
                    videoLoadStatus = true;                    
                    updatePleaseWaitPanel();   
                } 
                else if ("CliplistsLoaded".equals(property))
                {
                    log.debug("dataPcl - loadCliplists = "+pce.getNewValue());
                    cliplistLoadStatus = true;                    
                    updatePleaseWaitPanel();   
                } 
                else if ("ThumbnailsLoaded".equals(property))
                {
                    log.debug("dataPcl.propertyChange - loadedThumbnails = "+pce.getNewValue());
                    thumbnailLoadStatus = true;                    
                    updatePleaseWaitPanel();   
                }     
                else if ("ConvertClipsCompleted".equals(property))
                {
                    log.debug("dataPcl.propertyChange - ConvertClipsCompleted = "+pce.getNewValue());
                    isUpgradingVersion = true;                    
                    upgradeVersionStatus = true;   
                    updatePleaseWaitPanel();
                }                
                else if ("CardOption".equals(property))
                {
                    CardOption cardOption = (CardOption)pce.getNewValue();
                    log.debug("cardPropertyChangeListener.propertyChange - " + cardOption);
                    updatePleaseWaitPanel();
                }           
            }            
        };
        // The same listener serves both sources: card events such as CardOption and DataManager
        // loading events go through one property-name dispatch.
        DataManager.getInstance().getCard().addPropertyChangeListener(densitePcl);
        DataManager.getInstance().addPropertyChangeListener(densitePcl);
    }
    
    /**
     * Fills rows from 0 upward in a fixed order, skipping stages that are not shown, so row
     * numbers shift. With audio on and a conversion running, audio, video, clip lists, thumbnails
     * and conversion take rows 0 to 4. With audio off, video lands in row 0 and conversion in row
     * 3. At most five rows are written.
     */
    private void updatePleaseWaitPanel()
    {
        log.debug("updatePleaseWaitPanel");
        String msg ="";
        int field=0;
        if (DataManager.getInstance().getCard().getCardOption().getAudioOption())
        {           
            if(audioLoadStatus)
                msg = "Loading Audio Essences. Completed.";
            else
                msg = "Loading Audio Essences...";
            setStatus(field++,msg);
        }
        
        if(videoLoadStatus)
            msg = "Loading Video Essences. Completed.";
        else
            msg = "Loading Video Essences...";
        setStatus(field++,msg);
        
        if(cliplistLoadStatus)
            msg = "Loading Clip Lists. Completed.";
        else
            msg = "Loading Clip Lists...";
        setStatus(field++,msg);
        
        
        if(thumbnailLoadStatus)
            msg = "Loading Thumbnails. Completed.";
        else
            msg = "Loading Thumbnails...";
        setStatus(field++,msg);
        
        // The conversion row appears only after a conversion event has been seen, and it takes the
        // next free row.
        if (isUpgradingVersion)
        {
            if(upgradeVersionStatus)
                msg = "Converting files from previous version. Completed.";
            else
                msg = "Converting files from previous version...";            
            setStatus(field++,msg);
        }
            
    }
}
