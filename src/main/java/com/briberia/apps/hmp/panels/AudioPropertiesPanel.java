/*
 * Opens a dialog for renaming one audio essence, which is looked up by its uid in the DataManager
 * singleton. The name is edited through a JEditableLabel whose cell editor is a formatted text
 * field validated by a RegexFormatter built from REGEX_WINDOWS_INVALID_FILENAME. When the label
 * reports a new "value", the anonymous listener writes it into the essence, commits it and updates
 * the title. The Close button and the Escape key both hide the dialog.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.FireButtonClickAction;
import com.briberia.apps.hmp.JDialogAnimated;
import com.briberia.apps.hmp.JEditableLabel;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.tools.RegexFormatter;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * Dialog to edit the name of an audio essence
 */
public class AudioPropertiesPanel extends JDialogAnimated implements PropertyChangeListener
{
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(AudioPropertiesPanel.class);
    
    /**
     * 
     *  Attributes
     * 
     */
    AudioEssence selectedAudioEssence = null;
    /**
     * Lets the anonymous action and listener below reach the dialog, because inside them `this` is
     * the inner object.
     */
    final AudioPropertiesPanel fthis = this;

    /**
     * Constructor
     * 
     * @param frame
     * @param audioEssenceUid
     */
    public AudioPropertiesPanel (java.awt.Frame frame, int audioEssenceUid)
    {
        super (frame, "");
        
        // The uid must match an existing essence, because its description is read further down
        // with no null check and the title also depends on it.
        selectedAudioEssence = DataManager.getInstance ().getAudioEssence (audioEssenceUid);
        
        // Create the cancel action
        JButton closeButton = new JButton (new AbstractAction ("Close")
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed (ActionEvent e)
            {
                // The dialog is only hidden, not disposed, so the caller keeps a usable instance.
                fthis.setVisible (false);
            }
        });

        // Associate the fire action with key stroke escape so that hitting a
        // cancel button by default
        getRootPane ().getActionMap ().put ("Cancel", new FireButtonClickAction (closeButton));
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus. It maps to the
        // "Cancel" action, which clicks closeButton.
        getRootPane ().getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW).put (
                KeyStroke.getKeyStroke (KeyEvent.VK_ESCAPE, 0), "Cancel");
        
        
        String fileName = selectedAudioEssence.getDescription ();
        JFormattedTextField formattedTF = new JFormattedTextField (new RegexFormatter (U.REGEX_WINDOWS_INVALID_FILENAME, true));
        // The editor starts out holding the current name, so an edit begins from the stored value
        // and not from an empty field.
        formattedTF.setText (fileName);
        
        JEditableLabel descLabel = new JEditableLabel ("Name:", fileName, new DefaultCellEditor (formattedTF));
        descLabel.setErrorTooltipText ("You entered one ore more invalid character * | \\ / : \" < > ?");
        descLabel.addPropertyChangeListener (new PropertyChangeListener ()
        {
            public void propertyChange (PropertyChangeEvent evt)
            {
                // Labels fire other property changes too, such as UI and layout ones, so only
                // "value" is treated as a rename.
                if (evt.getPropertyName ().equals ("value"))
                {
                    try
                    {
                        // The new name is set before commit, so a failing commit leaves the
                        // in-memory essence already renamed while the title still shows the old
                        // name.
                        selectedAudioEssence.setDescription (evt.getNewValue ().toString ());
                        selectedAudioEssence.commit ();

                        // The title is read back from the essence and not from the event, so it
                        // shows whatever setDescription actually stored.
                        fthis.setTitle ("Editing Audio Essence: " + selectedAudioEssence.getDescription ());
                        
                    }
                    catch (Exception ex)
                    {
                        log.error ("JEditableLabel(Name).propertyChange - ", ex);
                        
                        ex.printStackTrace ();
                        // Any failure in setDescription, commit or setTitle ends up here and is
                        // logged and printed first.
                        U.errmsg (fthis, "Couldn't update AudioEssence Description\nPlease try again.");
                    }
                }
            }
        });
        
        JPanel panel = new JPanel ();
        panel.setLayout (new BoxLayout (panel, BoxLayout.PAGE_AXIS));
        panel.add (descLabel);
        panel.add (closeButton);
        
        setPreferredSize (new Dimension (350, 100));
        // The minimum size equals the preferred 350x100, so the dialog cannot be shrunk below it.
        setMinimumSize (getPreferredSize ());

        // Build the whole UI
        add (panel);
        
        // Set the title and size the dialog
        setTitle ("Editing Audio Essence: " + selectedAudioEssence.getDescription ());
        pack ();

        // Give the initial focus to the close button
        closeButton.requestFocusInWindow ();
    }

    public void propertyChange (PropertyChangeEvent evt)
    {
    }
}
