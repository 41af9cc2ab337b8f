/*
 * Builds a dialog showing one VideoEssence: its thumbnail on the left, and on the right its ID, an
 * editable description, its AFD code with a button to change it, a coloured validity indicator and
 * a Close button. Description and AFD edits are written into the essence and committed at once; a
 * failed commit is logged and reported through U.errmsg. The dialog listens to the AFD selection
 * dialog it opens, and a received "AFDvalue" updates the essence, the AFD panel and the thumbnail.
 * The thumbnail panel is built before the parameter panel.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.FireButtonClickAction;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.JDialogAnimated;
import com.briberia.apps.hmp.JEditableLabel;
import com.briberia.apps.hmp.JThumbPanel;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.afd.AFDSelectionPanelSMPTE;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.tools.RegexFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class VideoPropertiesPanel extends JDialogAnimated implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;
	
	private static final Logger log = Logger.getLogger(VideoPropertiesPanel.class);	
	
	/**
	 * Created in getVideoThumbnailPanel; setThumbnail does nothing while this is still null.
	 */
	private JThumbPanel thumb;
	private VideoEssence selectedVideoEssence = null;
	/**
	 * Assigned in getVideoParamPanel and refreshed in propertyChange after each AFD change.
	 */
	private JAFDPanel afdPan;

	/**
	 * The essence must be non-null, since every builder below reads it. pack() sizes the dialog
	 * from the panels' preferred sizes, including the 460x390 thumbnail area.
	 */
	public VideoPropertiesPanel(VideoEssence  selectedVideoEssence)
	{
		this.selectedVideoEssence = selectedVideoEssence;
		
		setLayout(new BorderLayout());
		add(getVideoThumbnailPanel(), BorderLayout.WEST);

		JPanel infosPanel = new JPanel(new BorderLayout());
		infosPanel.add(getEssencePanel(), BorderLayout.NORTH);
		infosPanel.add(getVideoParamPanel(), BorderLayout.CENTER);
		infosPanel.add(getCloseButtonPanel(), BorderLayout.SOUTH);	
		infosPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		add(infosPanel, BorderLayout.CENTER);
		validate();
		pack();		
	}

	private JPanel getEssencePanel()
	{
		JPanel essencePanel = new JPanel(new FlowLayout());

		JLabel VideoEssenceName = new JLabel();
		VideoEssenceName.setFont(new Font("Arial", Font.BOLD, 16));
		VideoEssenceName.setText("Essence ID: " + String.valueOf(selectedVideoEssence.getUID())); 
		VideoEssenceName.setAlignmentX(Component.CENTER_ALIGNMENT);
		essencePanel.add(VideoEssenceName);

		return essencePanel;
	}

	private JPanel getCloseButtonPanel()
	{
		JPanel closeButtonPanel = new JPanel(new FlowLayout());
		javax.swing.AbstractAction closeAction = new javax.swing.AbstractAction("Close") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Hides the dialog and does not dispose it.
				VideoPropertiesPanel.this.setVisible(false);
			}
		}; 		JButton closeButton = new JButton( closeAction );
		closeButton.setHorizontalAlignment(SwingConstants.RIGHT);
		// Escape, in any focused part of this window, runs the "Cancel" action, which clicks the
		// Close button, so Escape also only hides the dialog.
		getRootPane().getActionMap().put("Cancel", new FireButtonClickAction(closeButton));
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put( KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0) , "Cancel");

		closeButtonPanel.add(closeButton);
		return closeButtonPanel;
	}

	private JPanel getVideoParamPanel()
	{
		JPanel VideoParamPanel = new JPanel(new GridLayout(0,1));
		
		String description=this.selectedVideoEssence.getDescription();
		
		// Rejected input is handled by the RegexFormatter built on
		// U.REGEX_WINDOWS_INVALID_FILENAME; the error tooltip set below is the message shown for
		// it.
		JFormattedTextField descField = new JFormattedTextField(
				new RegexFormatter(U.REGEX_WINDOWS_INVALID_FILENAME, true));
		descField.setText(description);

		JEditableLabel VideoEssenceDescParam = new JEditableLabel("Description:", description, new DefaultCellEditor(
				descField));
		VideoEssenceDescParam.setErrorTooltipText("You entered one ore more invalid character * | \\ / : \" < > ?");
		VideoEssenceDescParam.addPropertyChangeListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt)
					{
						// Swing fires many property changes on a component; only "value" is
						// treated as a committed description edit.
						if (evt.getPropertyName().equals("value"))
						{ 
							// The new value is stored before commit, so the essence keeps it in
							// memory even when commit throws.
							VideoPropertiesPanel.this.selectedVideoEssence.setDescription(evt.getNewValue().toString());
							try
							{
								VideoPropertiesPanel.this.selectedVideoEssence.commit();
							}
							catch (Exception e1)
							{
								log.error("JEditableLabel(Description).propertyChange - Exception changing description", e1);
								U.errmsg("Couldn't update VideoEssence Description\nPlease try again.");					
							}
						}
					}
				});

		afdPan = new JAFDPanel();
		afdPan.setAFD(this.selectedVideoEssence.getAfdCode());
		JPanel afdBtnPan = new JPanel();
		afdBtnPan.add(afdPan);

		javax.swing.AbstractAction changeAfdAction = new javax.swing.AbstractAction("Change AFD") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent arg0) {

				// This dialog registers itself as listener, so the chosen code arrives in
				// propertyChange; the current code is passed as the initial selection.
				AFDSelectionPanelSMPTE afdSel = new AFDSelectionPanelSMPTE(true);
				afdSel.addPropertyChangeListener(VideoPropertiesPanel.this);
				afdSel.showDialog(VideoPropertiesPanel.this, "Select AFD", VideoPropertiesPanel.this.selectedVideoEssence.getAfdCode(), 500, 560);

			}
		}; 		JButton changeAfdButton = new JButton( changeAfdAction );
		afdBtnPan.add(changeAfdButton);

		JPanel validityPan = new JPanel(new FlowLayout());
		JLabel labe = new JLabel("Essence Validity :  ");
		labe.setFont(new Font("Arial", Font.PLAIN, 12));
		// Validity 0 gives "Ok" with a green circle. Every other value gives a red circle: 1 means
		// an integrity problem, 2 a bit rate problem, and any other value, for example 3, both.
		int validity = this.selectedVideoEssence.getValidity();
		boolean okValidity = (validity == 0);
		Color validityColor = Color.RED;
		if (okValidity)
			validityColor = Color.GREEN;
		HMPUtility.ColoredCircleIcon circleIcon  = new HMPUtility.ColoredCircleIcon(validityColor, 16);
		
		JLabel validityJlabel;
		if (okValidity)
		{
			validityJlabel = new JLabel("Ok",circleIcon, SwingConstants.LEFT);
		}
		else
		{
			if (validity == 1)
				validityJlabel = new JLabel("Integrity problem",circleIcon, SwingConstants.LEFT);
			else if (validity == 2)
				validityJlabel = new JLabel("Bit rate problem",circleIcon, SwingConstants.LEFT);
			else
				validityJlabel = new JLabel("Integrity and bit rate problem",circleIcon, SwingConstants.LEFT);
		}

		validityPan.add(labe);
		validityPan.add(validityJlabel);

		afdBtnPan.setAlignmentX(JComponent.LEFT_ALIGNMENT);		
		VideoParamPanel.add(VideoEssenceDescParam);
		VideoParamPanel.add(afdBtnPan);
		VideoParamPanel.add(validityPan);
		VideoParamPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

		return VideoParamPanel;
	}

	/**
	 * Prepare and add the thumbnailPanel
	 */
	private JPanel getVideoThumbnailPanel()
	{
		JPanel videoThumbnailPanel = new JPanel(new BorderLayout());
		thumb = new JThumbPanel(350, 263, true);
		// The thumb is centred in its cell rather than using its default alignment.
		thumb.setAlignmentX(Component.CENTER_ALIGNMENT); // override default setting
		setThumbnail(selectedVideoEssence);

		JPanel centralPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		// gridx 0 and gridy 1 put the thumb in the single cell of the grid. GridBagLayout centres
		// it there by default, so it sits in the middle of the black area.
		gbc.gridy = 1;
		gbc.ipadx = 10;

		centralPanel.setBackground(Color.black);
		centralPanel.setOpaque(true);
		centralPanel.add(thumb, gbc);

		// The minimum size is pinned to the preferred 460x390, so the black area around the
		// 350x263 thumb keeps its size when the dialog shrinks.
		centralPanel.setPreferredSize(new Dimension(460, 390));
		centralPanel.setMinimumSize(centralPanel.getPreferredSize());
		videoThumbnailPanel.add(centralPanel, BorderLayout.CENTER);
		return videoThumbnailPanel;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt)	{
		// The new value is cast to Integer. The code is set before commit, so the AFD panel and
		// the thumbnail show the new code even when commit fails.
		if ("AFDvalue".equals (evt.getPropertyName())) {
			this.selectedVideoEssence.setAfdCode((Integer)evt.getNewValue());
			try{
				this.selectedVideoEssence.commit();
			}catch (Exception e){
				log.error("propertyChange - Exception changing AFD", e);
				U.errmsg("Couldn't update VideoEssence AFD\nPlease try again.");
			}
			afdPan.setAFD(selectedVideoEssence.getAfdCode());
			setThumbnail (selectedVideoEssence);
		}
	}
	
	/**
	 * Passes the essence's thumbnail image and AFD code to the thumb panel. It relies on
	 * getThumbnail() returning a non-null image holder.
	 */
	private void setThumbnail (VideoEssence vid) {
		if (thumb !=null) {
			thumb.setThumb(vid.getThumbnail().getImage());
			thumb.setAFD(vid.getAfdCode());
		}
	}
}
