/*
 * Shows a small dialog for renaming one audio essence, fetched from the shared DataManager by the
 * index given to the constructor. The constructor builds a Close button and binds Escape to it
 * through the root pane's input and action maps. It then wraps a regex-checked text field in an
 * editable "Name:" label. When that label fires a "value" change, the listener writes the new
 * description into the essence, commits it and retitles the dialog. If any of that throws, the
 * error is logged and shown in a message box instead.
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

public class AudioPropertiesPanel extends JDialogAnimated implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	private final static Logger log = Logger.getLogger(AudioPropertiesPanel.class);
	
	/**
	 * Set once in the constructor; both the name listener and the dialog title read the
	 * description from it.
	 */
	AudioEssence selectedAudioEssence = null;
	/**
	 * Lets the anonymous listeners reach the dialog itself, because inside them `this` means the
	 * listener object.
	 */
	final AudioPropertiesPanel dialog = this;
	
	public AudioPropertiesPanel(Frame parent, int essenceIndex) {
		super(parent, "");
		
		selectedAudioEssence = DataManager.getInstance().getAudioEssence(essenceIndex);
		
		// this is called when ESC is actioned
		final JButton cancelButton = 
			new JButton(new AbstractAction("Close") {
						private static final long serialVersionUID = 1L;
						public void actionPerformed(ActionEvent arg0) {
							dialog.setVisible(false);
						}
					});
		// Escape travels through the "Cancel" key. The input map turns the keystroke into that
		// key, and the action map fires a click on the Close button. Escape and Close therefore
		// run the same code, which hides the dialog.
		getRootPane().getActionMap().put("Cancel", new FireButtonClickAction(cancelButton));
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
		
		String val = selectedAudioEssence.getDescription();
		// The formatter is built from U.REGEX_WINDOWS_INVALID_FILENAME, so typed names are checked
		// against that pattern; the tooltip set below is the text shown when the check fails.
		JFormattedTextField ftf = new JFormattedTextField(new RegexFormatter(U.REGEX_WINDOWS_INVALID_FILENAME, true));
		ftf.setText(val);
		JEditableLabel labName = new JEditableLabel("Name:", val, new DefaultCellEditor(ftf));
		labName.setErrorTooltipText("You entered one ore more invalid character * | \\ / : \" < > ?");
		labName.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Only "value" events carry an edited name; any other property change from the
				// label is ignored.
				if (evt.getPropertyName().equals("value")) {
					try{
						selectedAudioEssence.setDescription(evt.getNewValue().toString());
						// commit runs after setDescription, so the committed record holds the new
						// name; the title changes only if both calls succeed.
						selectedAudioEssence.commit();

						dialog.setTitle("Editing Audio Essence: " + selectedAudioEssence.getDescription());
					}catch (Exception e) {
						log.error("JEditableLabel(Name).propertyChange - ", e);
						e.printStackTrace();
						U.errmsg(dialog, "Couldn't update AudioEssence Description\nPlease try again.");
					}
				}
			}
		});

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		p.add(labName);
		p.add(cancelButton);
		
		// The minimum size is set equal to the preferred size, so the dialog cannot shrink below
		// 350 by 100 pixels.
		this.setPreferredSize(new Dimension(350, 100));
		this.setMinimumSize(this.getPreferredSize());

		add(p);
		setTitle("Editing Audio Essence: "+selectedAudioEssence.getDescription());
		this.pack();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}

}
