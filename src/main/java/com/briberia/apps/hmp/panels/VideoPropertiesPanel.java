/*
 * Builds a dialog for one video essence, with the thumbnail on the left and, to its right, the
 * essence ID, an editable description, the AFD display with a change button, a validity indicator
 * and a close button. Edits are written straight onto the essence and committed. When a commit
 * fails, the error is logged, an error message is shown, and the dialog stays open. The dialog
 * itself listens to the AFD selection dialog it opens: an "AFDvalue" event stores and commits the
 * new code, then refreshes the AFD panel and the thumbnail. Every builder reads
 * selectedVideoEssence, so the constructor assigns it before building anything.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.FireButtonClickAction;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.JDialogAnimated;
import com.briberia.apps.hmp.JEditableLabel;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.afd.AFDSelectionPanelSMPTE;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.tools.RegexFormatter;
import com.briberia.apps.hmp.ui.renderer.JAFDPanel;
import com.briberia.apps.hmp.ui.renderer.JThumbPanel;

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

public class VideoPropertiesPanel extends JDialogAnimated implements PropertyChangeListener {
  
  private static final long serialVersionUID = 1L;
  private static final Logger log = Logger.getLogger(VideoPropertiesPanel.class);
  
	private JThumbPanel thumb;
	private JAFDPanel afdPan;
	private JButton closebtn;
  
  public VideoPropertiesPanel(Frame parent, VideoEssence p) {
    super(parent, "");
    selectedVideoEssence = p;
    setLayout(new BorderLayout());
    add( getVideoThumbnailPanel(), BorderLayout.WEST);
    JPanel mainPanel = new JPanel( new BorderLayout() );
    mainPanel.add( getEssencePanel(), BorderLayout.NORTH);
    mainPanel.add( getVideoParamPanel(), BorderLayout.CENTER);
    mainPanel.add( getCloseButtonPanel(), BorderLayout.SOUTH);
    mainPanel.setBorder( BorderFactory.createEmptyBorder(0,10,0,10) );
    add( mainPanel, BorderLayout.CENTER);
    validate();
    pack();
    // closebtn exists only after getCloseButtonPanel has run above, so this focus request must
    // stay after the panels are built.
    closebtn.requestFocusInWindow();
  }

  private JPanel getEssencePanel() {
    JPanel panel = new JPanel( new FlowLayout());
    JLabel info = new JLabel();
    info.setFont( new Font( "Arial", Font.BOLD, 16 ) );
    info.setText("Essence ID: " + selectedVideoEssence.getUID() );
    info.setAlignmentX( Component.CENTER_ALIGNMENT);
    panel.add( info );
    return panel;
  }

  /**
   * Returns the close button panel
   * @return the panel holding the close button
   */
	private JPanel getCloseButtonPanel() {
	  JPanel panel = new JPanel( new FlowLayout());
	  closebtn = new JButton( new AbstractAction("Close") {
      private static final long serialVersionUID = 1L;
      public void actionPerformed(ActionEvent e) {
        // Close only hides the dialog; it does not dispose it.
        setVisible( false );
      }
    });
    closebtn.setHorizontalAlignment( SwingConstants.RIGHT);
    
  	// OVERRIDE DEFAULT BUTTON KEYS-ACTIONS LINK
    getRootPane().getActionMap().put( "Cancel", new FireButtonClickAction(closebtn));
    // Escape pressed anywhere in the focused window maps to the "Cancel" key, whose action is
    // built around closebtn.
    getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0), "Cancel" );
    
    panel.add( closebtn );
    return panel;
  }
  
  private JPanel getVideoParamPanel() {
    // Zero rows means one column with as many rows as components, so the description, AFD and
    // validity rows get equal heights.
    JPanel panel = new JPanel( new GridLayout(0, 1) );
    JEditableLabel description = null;
    
    String desc = selectedVideoEssence.getDescription();
    JFormattedTextField ftf = new JFormattedTextField( new RegexFormatter( U.REGEX_WINDOWS_INVALID_FILENAME, true ) );
    ftf.setText( desc );
    DefaultCellEditor ce = new DefaultCellEditor( ftf );
    description = new JEditableLabel( "Description:", desc, ce);
    if(selectedVideoEssence.isReadOnly())
    	description.setEnabled(false);
    description.setErrorTooltipText("You entered one ore more invalid character * | \\ / : \" < > ?");
    description.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        // Only the "value" property carries an edited description; any other property change the
        // label fires is ignored.
        if( evt.getPropertyName().equals( "value" )) {
          selectedVideoEssence.setDescription(evt.getNewValue().toString());
          try {
            selectedVideoEssence.commit();
          } catch(Exception e) {
            log.error("JEditableLabel(Description).propertyChange - Exception changing description", e);
            U.errmsg(VideoPropertiesPanel.this, "Couldn't update VideoEssence Description\nPlease try again." );
          }
        }
      }
    });
    
    afdPan = new JAFDPanel();
    afdPan.setAFD(selectedVideoEssence.getAfdCode());
    JPanel afdPanel = new JPanel();
    afdPanel.add( afdPan );
    afdPanel.add( 
        new JButton( new AbstractAction("Change AFD") {
          private static final long serialVersionUID = 1L;
          public void actionPerformed(ActionEvent e) {
            // A new selection dialog is made on each click, opened at 500 by 560 with the current
            // AFD code, and this dialog's propertyChange receives its result.
            AFDSelectionPanelSMPTE afdPanel = new AFDSelectionPanelSMPTE( true );
            afdPanel.addPropertyChangeListener( VideoPropertiesPanel.this );
            afdPanel.showDialog(VideoPropertiesPanel.this, "Select AFD", selectedVideoEssence.getAfdCode(), 500, 560);
          }
        })
    );

    JPanel validityPanel = new JPanel( new FlowLayout() );
    JLabel errl = new JLabel("Essence Validity :  ");
    errl.setFont( new Font( "Arial", Font.PLAIN, 12 ) );
    JLabel l = null;
    byte val = selectedVideoEssence.getValidity();
    boolean ok = val == VideoEssence.VALIDITY_OK;
    Color c = ok? Color.GREEN:Color.RED;
    HMPUtility.ColoredCircleIcon icon = new HMPUtility.ColoredCircleIcon( c, 16 );
    // A green circle with "Ok" when the validity equals VALIDITY_OK; otherwise a red circle with
    // the message at index val of VALIDITY_MESSAGE.
    l = new JLabel( ok?"Ok":VideoEssence.VALIDITY_MESSAGE[val], icon, SwingConstants.LEFT );
    validityPanel.add( errl );
    validityPanel.add( l );
    
    afdPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
    panel.add( description );
    panel.add( afdPanel );
    panel.add( validityPanel );
    
    panel.setAlignmentX( Component.LEFT_ALIGNMENT );
    return panel;
  }
  

	private JPanel getVideoThumbnailPanel() {
    JPanel panel = new JPanel( new BorderLayout() );
    thumb = new JThumbPanel(350, 263, true );
    thumb.setAlignmentX( Component.CENTER_ALIGNMENT);
    
    // thumb is assigned on the line above, so setThumbnail passes its null guard here.
    setThumbnail( selectedVideoEssence );
   
    JPanel p = new JPanel( new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();
    // The single cell is centered in the black area, whose preferred and minimum size are both 460
    // by 390; ipadx adds 10 pixels to the thumbnail's width.
    gc.gridx = 0; gc.gridy = 1;
    gc.ipadx = 10;
    p.setBackground( Color.BLACK );
    p.setOpaque(true);
    p.add( thumb, gc);
    p.setPreferredSize( new Dimension( 460, 390));
    p.setMinimumSize( p.getPreferredSize() );
    panel.add( p, BorderLayout.CENTER );
	    return panel;
	}
	
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if("AFDvalue".equals(evt.getPropertyName())) {
      // The new value must be an Integer for this cast. The AFD panel and the thumbnail are
      // refreshed from the essence even when the commit fails.
      selectedVideoEssence.setAfdCode((Integer)evt.getNewValue());
      try {
        selectedVideoEssence.commit();
      } catch(Exception e) {
        log.error("propertyChange - Exception changing AFD", e);
        U.errmsg(VideoPropertiesPanel.this, "Couldn't update VideoEssence AFD\nPlease try again." );
      }
      afdPan.setAFD(selectedVideoEssence.getAfdCode());
      setThumbnail( selectedVideoEssence );
    }
  }

	private void setThumbnail(VideoEssence v) {
		if(thumb!=null) {
			thumb.setThumb(v.getThumbnail().getImage());
			thumb.setAFD(v.getAfdCode());
		}
	}

	/**
	 * This null initializer runs after the superclass constructor but before the constructor body,
	 * so the essence assigned there is not overwritten.
	 */
	private VideoEssence selectedVideoEssence = null;
  
}
