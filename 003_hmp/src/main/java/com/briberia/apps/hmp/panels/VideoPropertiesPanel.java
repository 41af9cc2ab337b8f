/*
 * Shows a dialog for one VideoEssence. On the left is its thumbnail with the AFD overlay. On the
 * right are its UID, an editable description, its AFD code with a button to change it, and a
 * validity indicator. Description and AFD changes are written to the essence and committed at
 * once, and a failed commit is logged and shown in an error message. The dialog registers itself
 * on each AFD selection panel it opens, and handles "AFDvalue" events by updating the essence, the
 * AFD panel and the thumbnail.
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
import java.awt.Frame;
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

/**
 * This panel is used to show the properties of a VideoEssence
 */
public class VideoPropertiesPanel extends JDialogAnimated implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(VideoPropertiesPanel.class);
	
	private JThumbPanel thumb;
	private JAFDPanel afdPan;
	private VideoEssence selectedVideoEssence = null;
	
	/**
	 * selectedVideoEssence must be set before the builder methods run, since each reads it. The
	 * thumbnail builder also creates thumb before setThumbnail uses it.
	 */
	public VideoPropertiesPanel(Frame parent, VideoEssence selectedVideoEssence)
	{
		super(parent, "");
		this.selectedVideoEssence = selectedVideoEssence;
		setLayout(new BorderLayout());
		
		JPanel videoThumbPanel = getVideoThumbnailPanel();
		add(videoThumbPanel, BorderLayout.WEST);
		
		JPanel rightSidePanel = new JPanel( new BorderLayout() );
		JPanel essencePanel = getEssencePanel();
		rightSidePanel.add( essencePanel, BorderLayout.NORTH);
		
		JPanel videoParamPanel = getVideoParamPanel();
		rightSidePanel.add( videoParamPanel, BorderLayout.CENTER);
		
		JPanel closeButtonPanel = getCloseButtonPanel();
		rightSidePanel.add( closeButtonPanel, BorderLayout.SOUTH);
		rightSidePanel.setBorder( BorderFactory.createEmptyBorder(0, 10, 0, 10) );
		add(rightSidePanel, BorderLayout.CENTER);
		validate();
		pack();
	}

	private JPanel getEssencePanel() {
		JPanel essencePanel = new JPanel(new FlowLayout());
		JLabel jEssenceID = new JLabel();
		jEssenceID.setFont(new Font("Arial", Font.BOLD, 16));
		jEssenceID.setText("Essence ID: " + String.valueOf( selectedVideoEssence.getUID()));
		jEssenceID.setAlignmentX( Component.CENTER_ALIGNMENT );
		essencePanel.add(jEssenceID);
		return essencePanel;
	}
	
	private JPanel getCloseButtonPanel()
	{
		JPanel closeButtonPanel = new JPanel(new FlowLayout());
		JButton close = new JButton(new AbstractAction("Close"){

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Close only hides the dialog; it is not disposed.
				VideoPropertiesPanel.this.setVisible(false);
			}

			
			
		});
		close.setHorizontalAlignment(SwingConstants.RIGHT);

		// Register for Esc key
		getRootPane().getActionMap().put("Cancel", new FireButtonClickAction(close));
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");

		
		closeButtonPanel.add(close);
		return closeButtonPanel;
	}
	
	private JPanel getVideoParamPanel()
	{
		JPanel videoParamPanel = new JPanel( new GridLayout(0, 1));

		String title = selectedVideoEssence.getDescription();
		// Uses the same invalid-filename regex formatter as the record name tag, and the error
		// tooltip below lists the rejected characters.
		JFormattedTextField jTitleTag = new JFormattedTextField(new RegexFormatter(U.REGEX_WINDOWS_INVALID_FILENAME, true));
		jTitleTag.setText(title);
		JEditableLabel jTitle = new JEditableLabel("Description:", title, new DefaultCellEditor(jTitleTag));
		jTitle.setErrorTooltipText("You entered one ore more invalid character * | \\ / : \" < > ?");
		jTitle.addPropertyChangeListener(new PropertyChangeListener() {
			 
		    public void propertyChange(PropertyChangeEvent evt) {
		        // Only a committed "value" change saves. setDescription runs before commit, so the
		        // essence object holds the new text even if commit throws.
		        if (evt.getPropertyName().equals("value")){
		        	selectedVideoEssence.setDescription(evt.getNewValue().toString());
		        	try {
		        		selectedVideoEssence.commit();
		        	}
		        	catch(Exception e)
		        	{
		        		log.error("JEditableLabel(Description).propertyChange - Exception changing description", e);
		        		U.errmsg(VideoPropertiesPanel.this, "Couldn't update VideoEssence Description\nPlease try again.");
		        	}
		        }
		    }
		    
		});

		afdPan = new JAFDPanel();
		afdPan.setAFD(selectedVideoEssence.getAfdCode());
		JPanel afdBtnPanel = new JPanel();
		
		afdBtnPanel.add(afdPan);
		afdBtnPanel.add(new JButton(new AbstractAction("Change AFD"){

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Each click builds a new selection panel with this dialog as its listener,
				// preselected with the current AFD code. Its "AFDvalue" event is handled in
				// propertyChange.
				AFDSelectionPanelSMPTE panel = new AFDSelectionPanelSMPTE(true);
				
				panel.addPropertyChangeListener(VideoPropertiesPanel.this);
				
				panel.showDialog(VideoPropertiesPanel.this, "Select AFD", selectedVideoEssence.getAfdCode() , 500, 560);
			}}));
		
		JPanel integrityPanel = new JPanel( new FlowLayout() );
		JLabel lbl = new JLabel("Essence Validity :  ");
		lbl.setFont(new Font("Arial", Font.PLAIN, 12));
		JLabel lbl2 = null;
		// Validity codes: 0 shows a green "Ok", 1 shows an integrity problem, 2 shows a bit rate
		// problem, and any other value, such as 3, shows the combined message. Every non-zero code
		// uses a red icon.
		int checkValid = selectedVideoEssence.getValidity();
		boolean integrityCheckOk = (checkValid == 0);
		Color integrityColour = integrityCheckOk ? Color.GREEN : Color.RED;
		HMPUtility.ColoredCircleIcon icn = new HMPUtility.ColoredCircleIcon(integrityColour, 16);
		
		if(integrityCheckOk)
		{
			lbl2 = new JLabel("Ok", icn, SwingConstants.LEFT);
		}
		else
		if(checkValid == 1) //integrity issue
			lbl2 = new JLabel("Integrity problem", icn, SwingConstants.LEFT);
		else
			if(checkValid == 2) //bit rate issue
				lbl2 = new JLabel("Bit rate problem", icn, SwingConstants.LEFT);
			else
				lbl2 = new JLabel("Integrity and bit rate problem", icn, SwingConstants.LEFT);
		

		integrityPanel.add(lbl);		
		integrityPanel.add(lbl2);

		afdBtnPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		videoParamPanel.add(jTitle);
		videoParamPanel.add(afdBtnPanel);
		videoParamPanel.add(integrityPanel);
		videoParamPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		return videoParamPanel;
	}
	
	private JPanel getVideoThumbnailPanel()
	{
		JPanel thumbPanel = new JPanel(new BorderLayout());
		thumb = new JThumbPanel(350, 263, true);
		thumb.setAlignmentX(Component.CENTER_ALIGNMENT);
		setThumbnail(selectedVideoEssence);
		// A one-cell GridBagLayout centres the thumbnail in a black 460x390 area. Setting the
		// minimum size to the preferred size keeps that area from shrinking.
		JPanel pnlTmp = new JPanel(new GridBagLayout());
		GridBagConstraints rc = new GridBagConstraints();  
		rc.gridx = 0;
		rc.gridy = 1;  
		rc.ipadx = 10;
		pnlTmp.setBackground( Color.black );
		pnlTmp.setOpaque(true);
		pnlTmp.add(thumb, rc);
		pnlTmp.setPreferredSize(new Dimension(460, 390));
		pnlTmp.setMinimumSize(pnlTmp.getPreferredSize());
		thumbPanel.add(pnlTmp, BorderLayout.CENTER);

		return thumbPanel;
	}

	/**
	 * Only "AFDvalue" is handled; its new value must be an Integer. The AFD panel and thumbnail
	 * are reread from the essence whether or not the commit succeeded.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		final String propertyName = evt.getPropertyName();
		if("AFDvalue".equals(propertyName))
		{
			selectedVideoEssence.setAfdCode((Integer) evt.getNewValue());
			try {
				selectedVideoEssence.commit();
			} catch (Exception e) {
				log.error("propertyChange - Exception changing AFD", e);
				U.errmsg(VideoPropertiesPanel.this, "Couldn't update VideoEssence AFD\nPlease try again.");
			}
			afdPan.setAFD(selectedVideoEssence.getAfdCode());
			setThumbnail(selectedVideoEssence);
		}
	}
	
	/**
	 * Does nothing until thumb exists. The essence's thumbnail must be non-null, since its image
	 * is read directly.
	 */
	private void setThumbnail(VideoEssence ve)
	{
		if(thumb != null)
		{
			thumb.setThumb(ve.getThumbnail().getImage());
			thumb.setAFD(ve.getAfdCode());
		}
	}
	
}
