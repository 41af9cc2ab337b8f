package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

/**
 * A panel to show and edit the properties of a clip
 *
 */
public class ClipPropertiesPanel extends JXPanel
{
    private static final long serialVersionUID = 320L;
    private static Logger log = Logger.getLogger( ClipPropertiesPanel.class );
    /** the clip currently being tracked */    
    private Clip clip;
    /** common property change listener */ 
    private PropertyChangeListener pcl;
    /** The main panel for editing clip details */ 
    private ClipEditPanel clipEditPanel;
    /** The panel for single frame mode */ 
    private SingleFrameModePanel singleFrameModePanel;
    /** the main controller for the application */
    private final HMPUtility hmp;
    private JPanel core;

    /**
     * Constructor for the panel
     */
    public ClipPropertiesPanel( HMPUtility hmp, ClipList clipList )
    {
        this.hmp = hmp;
        // The listener has to exist before any clip can be selected, since selecting a clip
        // registers it on that clip.
        initPropertyChangeListener();
        clipEditPanel = new ClipEditPanel();

        core = new JPanel( new BorderLayout() );
        core.add( clipEditPanel, BorderLayout.CENTER );

        singleFrameModePanel = new SingleFrameModePanel( clipList );
        core.add( singleFrameModePanel, BorderLayout.SOUTH );

        setLayout( new BorderLayout() );
        add( core, BorderLayout.CENTER );
    }

    /**
     * set's the selected clip
     * 
     * @param clip the clip to be displayed
     */
    private void setClip( Clip clip )
    {
        log.info( "setClip - clip: " + clip );
        // The previous clip is kept so the listener only moves when the clip really changes.
        // Passing the same clip again leaves exactly one registration in place.
        Clip temp = this.clip;
        if (temp != clip && this.clip != null)
            this.clip.removePropertyChangeListener( pcl );
        
        this.clip = clip;
        
        if (temp != clip && this.clip != null)
            this.clip.addPropertyChangeListener( pcl );
        
        // The sub panels are refreshed even when the clip is unchanged. This is how property
        // events make the same clip re-render.
        clipEditPanel.setClip( clip );
        singleFrameModePanel.setClip( clip );
    }
    
    /**
     * Specifies which format of essence to display for Single Frame mode
     * 
     * @param format the format as specified in VideoEssence.java
     */
    public void setFormatFilter( int format )
    {
        clipEditPanel.setFormatFilter( format );
    }


    /**
     * Select a clip in a multi-clip scenario
     * @param clip the clip to be selected
     */
    public void selectClip( Clip clip )
    {
        log.info( "selectClip - clip: " + clip );
        Clip temp = this.clip;
        if (temp != clip && this.clip != null)
            this.clip.removePropertyChangeListener( pcl );

        this.clip = clip;
        if (temp != clip && this.clip != null)
            this.clip.addPropertyChangeListener( pcl );
        
        clipEditPanel.setClip( clip );
        singleFrameModePanel.setClip( clip );
    }

    /**
     * Tracks the given clip for property changes without updating the sub panels
     * 
     * @param clip the clip to select
     */
    public void selectClipRow( Clip clip )
    {
        // Only the listener moves here. The edit panels keep their current clip until a tracked
        // property event on the new clip calls setClip.
        log.info( "selectClipRow - clip: " + clip );
        Clip temp = this.clip;
        if (temp != clip && this.clip != null)
            this.clip.removePropertyChangeListener( pcl );
        
        this.clip = clip;
        
        if (temp != clip && this.clip != null)
            this.clip.addPropertyChangeListener( pcl );
    }

    /**
     * Initialises the Property Change Listener to apply to 
     * the Clip being edited
     */
    private void initPropertyChangeListener()
    {
        pcl = new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                // Events whose source is not a Clip are ignored.
                if (evt.getSource() instanceof Clip)
                {
                    Clip clip = (Clip) evt.getSource();
                    String propertyName = evt.getPropertyName();
                    log.warn( "propertyChange - propertyName = " + propertyName );
                    // Essence changes only refresh the sub panels. The timing and naming
                    // properties below also invalidate the three media browser tables so they
                    // redraw with the new values.
                    if (("videoEssenceBody").equals( propertyName ))
                    {
                        setClip( clip );
                    }
                    else if ("audioEssenceBody".equals( propertyName ))
                    {
                        setClip( clip );
                    }
                    else if (("name").equals( propertyName )
                            || ("stop").equals( propertyName )
                            || ("start").equals( propertyName )
                            || ("bodyLoop").equals( propertyName )
                            || ("fadeIn").equals( propertyName )
                            || ("fadeOut").equals( propertyName )
                            || ("holdFirst").equals( propertyName )
                            || ("holdLast").equals( propertyName )
                            || ("bodyVJoint").equals( propertyName ))
                    {
                        setClip( clip );
                        hmp.getMediaBrowserPanel().tableVideo.invalidate();
                        hmp.getMediaBrowserPanel().tableAudio.invalidate();
                        hmp.getMediaBrowserPanel().tableClipList.invalidate();
                    }
                }
            }
        };
    }

    /**
     * cleans up any resources
     */
    public void clean() 
    {
        // Detach from the tracked clip so it stops calling back into this panel.
        if (clip!=null)
            clip.removePropertyChangeListener( pcl );
        
        // The single frame panel releases its own resources.
        if (singleFrameModePanel!=null)
            singleFrameModePanel.clean();
    }
}
