/*
 * Lets the user rename one audio essence from DataManager, looked up by its index. The constructor
 * reads the description into an editable "Name:" label whose editor uses a RegexFormatter built
 * from U.REGEX_WINDOWS_INVALID_FILENAME. Each committed "value" change from that label is written
 * to the essence, committed through DataManager, and shown in the dialog title. A Close button
 * hides the dialog, and Escape is routed to that same button. The class-level propertyChange has
 * an empty body, so edits are handled only by the label's anonymous listener.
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
 * Panel that provides audio essence properties
 */
public class AudioPropertiesPanel extends JDialogAnimated implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(AudioPropertiesPanel.class);
    AudioEssence selectedAudioEssence = null;
    /**
     * Self reference that the anonymous Close action and the label listener use to reach the
     * dialog; it is the same object as AudioPropertiesPanel.this.
     */
    final AudioPropertiesPanel fthis = this;

    /**
     * Creates a dialog for editing the description of an audio essence.
     *
     * @param id index of the audio essence in the DataManager
     */
    public AudioPropertiesPanel(final int id) {
        // Fetched first because the label text, the label listener and the title all read this
        // essence.
        selectedAudioEssence = DataManager.getInstance().getAudioEssence(id);
        final JButton b = new JButton(new AbstractAction("Close") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                fthis.setVisible(false);
            }
        });
        // Binds the "Cancel" action key to a FireButtonClickAction wrapping b, so the Escape
        // binding on the next line goes through the Close button rather than a separate hide call.
        getRootPane().getActionMap().put("Cancel", new FireButtonClickAction(b));
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component inside the dialog holds the
        // focus, including the label's text editor.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
        String description = selectedAudioEssence.getDescription();
        JFormattedTextField ftf = new JFormattedTextField(new RegexFormatter(U.REGEX_WINDOWS_INVALID_FILENAME, true));
        ftf.setText(description);
        final JEditableLabel jEditableDescription = new JEditableLabel("Name:", description, new DefaultCellEditor(ftf));
        jEditableDescription.setErrorTooltipText("You entered one ore more invalid character * | \\ / : \" < > ?");
        jEditableDescription.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {                
                // Only "value" events carry the edited text; any other bound property the label
                // fires passes through untouched.
                if (e.getPropertyName().equals("value")) {
                    try {
                        // The description is set before commit, so commit persists the new text;
                        // the title is rebuilt only after commit returns, so a throwing commit
                        // leaves the old title while the in-memory essence already holds the new
                        // description.
                        selectedAudioEssence.setDescription(e.getNewValue().toString());
                        DataManager.getInstance().commit(selectedAudioEssence);
                        fthis.setTitle("Editing Audio Essence: " + selectedAudioEssence.getDescription());
                    } catch (Exception e1) {
                        log.error("JEditableLabel(Name).propertyChange - ", e1);
                        e1.printStackTrace();
                        U.errmsg("Couldn't update AudioEssence Description\nPlease try again.");
                    }
                }
            }
        });
        JPanel dpanel = new JPanel();
        dpanel.setLayout(new BoxLayout(dpanel, BoxLayout.PAGE_AXIS));
        dpanel.add(jEditableDescription);

        dpanel.add(b);
        // The minimum is pinned to the same 350x100 as the preferred size, so the dialog cannot be
        // resized smaller than it opens.
        setPreferredSize(new Dimension(350, 100));
        setMinimumSize(getPreferredSize());
        add(dpanel);
        setTitle("Editing Audio Essence: " + selectedAudioEssence.getDescription());
        // pack runs last so the window size accounts for every component added above.
        pack();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }
}
