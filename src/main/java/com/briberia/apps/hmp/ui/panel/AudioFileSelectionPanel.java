package com.briberia.apps.hmp.ui.panel;

import com.briberia.apps.hmp.panels.AudioAccessory;
import com.briberia.apps.hmp.panels.FileSelectionAccessory;
import com.briberia.apps.hmp.work.ui.panel.WorkQueuePanel;
import com.briberia.apps.hmp.work.validation.AudioValidator;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * The Audio File Selection Panel is used to allow the end user to specify the
 * source audio files that will be plugged into the appropriate encoding slots.
 * Specifically, this panel provides two (2) modes of operation.
 * 
 * <ul>
 * <li>
 * Multiple Source Files</li> This first mode is the default behavior of the
 * File Selection Panel, that allows the end-user to select any number of
 * audio files.
 * 
 * 
 * <br><li>Single Multi-Channel Selection</li> The second mode is entered when
 * the end-user checks a selection box within the options panel.
 * <br><br>
 * Once checked, the view displayed by the File Selection Panel will
 * toggle to the "multi-channel" display, which displays a row for
 * each of the 8 channels. Each row contains a read-only text field,
 * a browse button, which, when triggered, will launch the File Browser
 * dialog, and a clear button.  Also, when multi-channel mode is enabled,
 * the file path label is hidden and the Browse and Clear buttons of the
 * File List panel are disabled, as their functionality is not required.
 * 
 * <br><br>
 * On validating that file, an icon is placed to the left of the text
 * field to provide visual feedback to the end-user.
 * </ul>
 */
public class AudioFileSelectionPanel extends FileSelectionPanel {
	/** Serialization ID */
	private static final long serialVersionUID = -4959445634356708903L;
	
	private static final Logger log = Logger.getLogger(AudioFileSelectionPanel.class);

	/** The File Preview panel is not shown. */
	private boolean includePreview = false;

	/**
	 * The selected color is used to provide visual feedback on which text field
	 * within the multi-channel panel had been clicked.
	 */ 
	private static final Color SELECTED_COLOR = new Color(200,200,222);
	
	/**
	 * The unselected color is used to restore the text field within the
	 * multi-channel panel back to its unselected appearance.
	 */
	private static final Color UNSELECTED_COLOR = new Color(200,200,200);
	
	/**
	 * Default mode for the file selection panel.
	 */
	public static final int MULTI_FILE     = 0;
	
	/**
	 * Mode for the file selection panel that specifies multi-channel audio
	 * files.
	 */
	public static final int MULTI_CHANNEL  = 1;
     
	/**
	 * Identifier for the first card within the card layout panel.
	 */
    protected final String CARD1 = "File List";
    
    /**
	 * Identifier for the second card within the card layout panel.
     */
    protected final String CARD2 = "Multi-Selection";
    
    /**
     * Default number of audio channels (8)
     */
    protected final int CHANNELS = 8;
    
    /**
     * The card layout panel used to toggle between the default file selection
     * panel and the 8 audio channel file selection mode.
     */
    protected JPanel   cardPanel;
    
    /**
     * Panel containing the 8 channel text fields.
     */
    protected JComponent multiSelectionPanel;
    
    /** The text fields used to display the selected file path. */
    protected JTextField[] textField;
    
    /** The labels containing the valid or invalid icon. */
    protected JLabel[]    validationIcon;
    
    /** File entries, one per channel. */
    protected FileEntry[] fileEntry;
    
    /**
     * The default mode is set to "Multi-File Mode".  The check box must
     * be checked by the end-user to switch over to "Multi-Channel Mode".
     */
    protected int mode = MULTI_FILE;

    /**
     * Default constructor initializes the Audio File Selection Panel to 
     * multi-file mode.
     */
    public AudioFileSelectionPanel() {
        // Starts with the single-channel rule to match the default MULTI_FILE mode; setView swaps
        // the validator whenever the card changes.
        super(new AudioValidator(AudioValidator.SINGLE_CHANNEL_VALIDATION));
    }

    /**
     * Configures the file selection panel with ".wav" appropriate file filters.
     */
    public void configureForAudioEncode() {
        // Turning off Swing's built-in accept-all filter leaves ALL_FILES as the only catch-all
        // entry beside the .wav filter. This overload leaves the chooser's multi-selection setting
        // as it already is.
        JFileChooser fc = getFileChooser();
        ExtensionFilter all  = ExtensionFilter.ALL_FILES;
        ExtensionFilter wave = new ExtensionFilter("Waveform Audio Files", ".wav");
        fc.setDialogTitle("Audio Files");
        fc.addChoosableFileFilter(all);
        fc.addChoosableFileFilter(wave);
        fc.setFileHidingEnabled(true);
        fc.setAcceptAllFileFilterUsed(false);
    }
    
    /**
     * Uses the same filters as the no-argument form and also sets the chooser's multi-selection
     * flag. startSingleFileBrowsing sets that flag back to true after each per-channel dialog,
     * whatever was passed here.
     */
    public void configureForAudioEncode(boolean multiSelection) {

        JFileChooser fc = getFileChooser();

        ExtensionFilter all = ExtensionFilter.ALL_FILES;
        ExtensionFilter wav = new ExtensionFilter("Waveform Audio Files", ".wav");

        fc.setDialogTitle("Audio Files");
        fc.addChoosableFileFilter(all);
        fc.addChoosableFileFilter(wav);

        fc.setMultiSelectionEnabled(multiSelection);
        fc.setFileHidingEnabled(true);
        fc.setAcceptAllFileFilterUsed(false);

    }

	/**
	 * Override that adds the audio format panel to the right-hand side.
	 * Optionally adds a File Preview panel if the includePreview
	 * flag is set to true. 
	 * 
	 * @return The side panel used for the Audio File Selection Panel.
	 */
	protected JComponent getSidePanel() {
		// Without a preview, an empty panel takes the top slot, so the options panel keeps its
		// place below the strut. detailsPanel is not assigned in that case, which is why later
		// code tests it with instanceof.
		JPanel sp = new JPanel();
		sp.setLayout(new BoxLayout(sp,BoxLayout.Y_AXIS));
		if (includePreview) {
			detailsPanel = new AudioAccessory();
			sp.add(detailsPanel);
		}else {
			sp.add(new JPanel());
		}

		sp.add(Box.createVerticalStrut(15));
		optionsPanel = new AudioFormatPanel();
		((AudioFormatPanel)optionsPanel).setActionListener(getCheckActionListener());
		sp.add(optionsPanel);
		sp.add(Box.createVerticalGlue());
		
		return sp;
	}

	/**
	 * @param cardName is either the first card (default panel)
	 * or the second card (multi-channel panel)
	 */
	protected void setView(String cardName) {
		((CardLayout)cardPanel.getLayout()).show(cardPanel, cardName);
		// The validator follows the card, so entries created afterwards are checked under the
		// matching rule. A name other than CARD1 or CARD2 leaves mode and validator unchanged.
		if(cardName.equals(CARD1)){
			mode = MULTI_FILE;
			this.setValidator(new AudioValidator(AudioValidator.SINGLE_CHANNEL_VALIDATION));
		}else if(cardName.equals(CARD2)){
			mode = MULTI_CHANNEL;
			this.setValidator(new AudioValidator(AudioValidator.MULTI_CHANNEL_VALIDATION));
		}
	} 
	
	public int getMode(){
		return mode;
	}
	
	public boolean isMultiFileMode(){
		return (mode == MULTI_FILE);
	}
	
	public boolean isMultiChannelMode(){
		return (mode == MULTI_CHANNEL);
	}
	
	/**
	 * Override as we will add a wrapper panel with a card layout for the extra
	 * panel to show the per-channel selection rows.
	 * 
	 * @return Component panel that contains the original content and the multi-selection panel.
	 */
	synchronized protected JComponent getFileListPanel() {
		// Each call builds a new card panel and new channel arrays, so any earlier channel state
		// is dropped. The first JScrollPane of the inherited panel becomes card one, and the card
		// panel takes its place in the CENTER region, which assumes the inherited panel uses
		// BorderLayout. If no scroll pane is found, the card panel is never added to the view.
		cardPanel = new JPanel();
		cardPanel.setLayout(new CardLayout());
		JComponent fileListPanel = super.getFileListPanel();
		Component components[] = fileListPanel.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof JScrollPane) {
				JScrollPane newComp = (JScrollPane) components[i];
				fileListPanel.remove(components[i]);
				fileListPanel.add(cardPanel,  BorderLayout.CENTER);
				cardPanel.add(newComp,  CARD1);
				// Only the first scroll pane is moved. Stopping here keeps the loop from walking
				// the rest of a snapshot taken before the panel changed.
				break;
			}
		}

		cardPanel.add(getMultiSelectionPanel(), CARD2);
		return fileListPanel;
	}

	
	/**
	 * Each row uses these grid columns: 0 channel label, 1 validation icon, 2 path field, 3
	 * browse, 4 clear. The row is the channel index.
	 */
	private GridBagConstraints getLabelConstraint(int position) {
		GridBagConstraints gridCons = new GridBagConstraints();
		gridCons.gridx   = 0;
		gridCons.gridy   = position;
		gridCons.ipadx   = 0;
		gridCons.ipady   = 0;
		gridCons.anchor  = GridBagConstraints.WEST;
		gridCons.fill    = GridBagConstraints.NONE;
		gridCons.weightx = 0;
		gridCons.weighty = 0;
		return gridCons;
	}
	
	private GridBagConstraints getIconConstraint(int position) {
		GridBagConstraints gridCons = new GridBagConstraints();
		gridCons.gridx   = 1;
		gridCons.gridy   = position;
		gridCons.ipadx   = 0;
		gridCons.ipady   = 0;
		gridCons.insets  = new Insets(0, 2, 0, 2);  // top, left, bottom, right
		gridCons.anchor  = GridBagConstraints.CENTER;
		gridCons.fill    = GridBagConstraints.NONE;
		gridCons.weightx = 0;
		gridCons.weighty = 0;
		return gridCons;
	}
	
	private GridBagConstraints getFieldConstraint(int position) {
		GridBagConstraints gridCons = new GridBagConstraints();
		gridCons.gridx   = 2;
		gridCons.gridy   = position;
		gridCons.ipadx   = 0;
		gridCons.ipady   = 0;
		gridCons.insets  = new Insets(0, 9, 0, 9);  // top, left, bottom, right
		gridCons.anchor  = GridBagConstraints.CENTER;
		gridCons.fill    = GridBagConstraints.HORIZONTAL;
		// Only the path field has horizontal weight, so it alone absorbs extra width.
		gridCons.weightx = 1;
		gridCons.weighty = 0;
		return gridCons;
	}
	
	private GridBagConstraints getButtonConstraint(int xPosition, int yPosition) {
		GridBagConstraints gridCons = new GridBagConstraints();
		gridCons.gridx   = xPosition;
		gridCons.gridy   = yPosition;
		gridCons.ipadx   = 0;
		gridCons.ipady   = 0;
		gridCons.anchor  = GridBagConstraints.CENTER;
		gridCons.fill    = GridBagConstraints.NONE;
		gridCons.weightx = 0;
		gridCons.weighty = 0;
		return gridCons;
	}
	
	protected JComponent getMultiSelectionPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		// This is used both as the text field's column count and as the pixel size of the square
		// row buttons, 22 by 22.
		int columns = 22;
		JButton browse  = null;
		JButton clear   = null;
		textField       = new JTextField[CHANNELS];
		validationIcon  = new JLabel[CHANNELS];
		fileEntry       = new FileEntry[CHANNELS];
		Dimension dim = new Dimension(columns, columns);
		
		for(int i = 0; i < CHANNELS; i++){
			textField[i] = new JTextField(columns);
			textField[i].addActionListener(getTextFieldActionListener(i));
			textField[i].addMouseListener(getMouseListener(i));
			textField[i].setEditable(false);
			textField[i].setOpaque(true);
			textField[i].setBackground(UNSELECTED_COLOR);
			
			// The row buttons are not kept in fields; each listener captures its channel index i
			// instead.
			browse  = new JButton("...");
			browse.addActionListener(getBrowseActionListener(i));
			browse.setPreferredSize(dim);
			browse.setMaximumSize(dim);
			
			clear = new JButton(WorkQueuePanel.loadIcon("images/x-clear.png"));
			clear.addActionListener(getClearActionListener(i));
			clear.setPreferredSize(dim);
			clear.setMaximumSize(dim);
			
			validationIcon[i] = new JLabel(WorkQueuePanel.loadIcon("images/x-empty.png"));
			// A null entry marks an empty channel; both counters and getFileEntries rely on it.
			fileEntry[i]      = null;
			
			panel.add(getChannelLabel(i),     getLabelConstraint(i));
			panel.add(validationIcon[i],      getIconConstraint(i));
			panel.add(textField[i],           getFieldConstraint(i));
			panel.add(browse,                 getButtonConstraint(3,i));
			panel.add(clear,                  getButtonConstraint(4,i));
			
		}
		return panel;
	}
	
	/**
	 * Valid plus invalid gives the number of channels holding a file; empty channels count in
	 * neither.
	 */
	private int countValidFiles() {
		int count = 0;
		for(int i=0; i<CHANNELS; i++){
			if(fileEntry[i] != null && fileEntry[i].isValid()){
				count++;
			}
		}
		return count;
	}
	
	private int countInvalidFiles() {
		int count = 0;
		for(int i=0; i<CHANNELS; i++){
			if(fileEntry[i] != null && !fileEntry[i].isValid()){
				count++;
			}
		}
		return count;
	}
	
	private JLabel getChannelLabel(int index) {
		// Labels are 1-based: index 0 reads "Channel 1 :".
		return new JLabel("Channel " + (index+1) + " :");
	}

	
	/**
	 * In multi-channel mode one file is selected per channel, so the
	 * file is validated individually and its channel row is updated.
	 * Always returns true.
	 */
	protected boolean validateSelectedFile(File file, int index) {
		
		boolean passed = true;
		
		// Replaces any earlier entry for this channel, using whichever validator setView last
		// installed.
		fileEntry[index] = new FileEntry(file, validator);
		fileEntry[index].validate();

		if(fileEntry[index].isValid()){
			validationIcon[index].setIcon(WorkQueuePanel.loadIcon("images/x-valid.png"));
		}else{
			validationIcon[index].setIcon(WorkQueuePanel.loadIcon("images/x-invalid.png"));
		}
			
		textField[index].setText(file.toString());
		textField[index].setToolTipText(fileEntry[index].getTooltip());
		setTextFieldFocus(index);
		// Recomputes the status and accept state from all eight channels, not only this one.
		updateState();
		return passed;
	}
	
	private void updateState() {
		int valid = countValidFiles();
		int invalid = countInvalidFiles();
		// Invalid files are reported but do not block acceptance: 2 valid and 1 invalid give a
		// count of 3 and an enabled accept button.
		setStatus("You have " + 
				getValidMessage(valid+invalid) + 
				getErrorString(invalid));
		
		// You must have at least two valid files to accept this panel.
		acceptButton.setEnabled(valid > 1);
	}

	/**
	 * Opens the file chooser in single-selection mode for the given channel.
	 */
	public void startSingleFileBrowsing(Component component, int index) {
		JFileChooser fc = getFileChooser();
		String fileString = textField[index].getText();
		File selectedFile = null;
		// The field's current path is preselected only while it still names an existing regular
		// file.
		if(fileString != null && fileString.length() > 0){
			selectedFile = new File(fileString);
		}
		
		if (selectedFile != null && selectedFile.exists() && selectedFile.isFile()) {
			fc.setSelectedFile(selectedFile);
		}
		
		fc.setMultiSelectionEnabled(false);
		int returnVal = fc.showOpenDialog(component);
		log.debug("Returned: " + returnVal);
		// Any other result, such as an error, is ignored apart from the debug log.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			validateSelectedFile(fc.getSelectedFile(), index);
		} else if (returnVal == JFileChooser.CANCEL_OPTION) {
			log.debug("JFileChooser.CANCEL_OPTION");
		}
		// The last path is saved and multi-selection is restored on every outcome, including
		// cancel.
		this.saveLastPath("encode.audio");
		fc.setMultiSelectionEnabled(true);
	}

	private ActionListener getTextFieldActionListener(final int index) {
		return new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				log.debug("TODO: ");
			}
		};
	}
	
	/**
	 * Highlights only the chosen row. The accessory shows the file only when the entry exists and
	 * is valid; an empty or invalid channel clears it.
	 */
	private void setTextFieldFocus(int index) {
		File file = null;
		textField[index].requestFocus();
		for(int i = 0; i < CHANNELS; i++){
			if(i == index){
				textField[index].setBackground(SELECTED_COLOR);
			}else{
				textField[i].setBackground(UNSELECTED_COLOR);
			}
		}
		if(fileEntry[index] != null && fileEntry[index].isValid()){
			file = fileEntry[index].getFile();
		}
		log.debug("File is: " + file);
		if(detailsPanel instanceof FileSelectionAccessory){
			FileSelectionAccessory acc = (FileSelectionAccessory) detailsPanel;
			if(file != null){
				acc.setFile(file);
			}else{
				acc.clearSelection();
			}
		}
	}
	
	private MouseListener getMouseListener(final int idx) {
		return new MouseListener() {
			
			public void mouseReleased(MouseEvent event) {}
			
			public void mousePressed(MouseEvent event) {}
			
			public void mouseExited(MouseEvent event) {}
			
			public void mouseEntered(MouseEvent event) {}
			
			// Only a click selects a row; the other mouse events are ignored.
			public void mouseClicked(MouseEvent event) {
				setTextFieldFocus(idx);
			}
		};
	}
	
	private ActionListener getBrowseActionListener(final int idx) {
		return new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				// The dialog is parented to the button that was pressed.
				Component comp = (Component) event.getSource(); 
				startSingleFileBrowsing(comp, idx);
			}
		};
	}
	
	private ActionListener getClearActionListener(final int idx) {
		return new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				// Empties the row and recomputes the accept state, since this channel may have
				// been one of the required valid files.
				textField[idx].setText("");
				fileEntry[idx] = null;
				validationIcon[idx].setIcon(WorkQueuePanel.loadIcon("images/x-empty.png"));
				updateState();
				if(detailsPanel instanceof FileSelectionAccessory){
					((FileSelectionAccessory)detailsPanel).clearSelection();
				}
			}
		};
	}

	
	
	private ActionListener getCheckActionListener() {
		return new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				// The source must be a JCheckBox; the cast fails for any other component. Leaving
				// multi-channel mode empties every row, so each return to that mode starts with
				// blank channels. The file list is emptied in both directions.
				JCheckBox box = (JCheckBox) event.getSource();
				log.debug("Single multi-channel selected: " + box.isSelected());

				if(box.isSelected()){
					setView(CARD2);
				}else{
					setView(CARD1);
					for(int i = 0; i < CHANNELS; i++){
						textField[i].setText("");
						textField[i].setToolTipText(null);
						fileEntry[i] = null;
						validationIcon[i].setIcon(WorkQueuePanel.loadIcon("images/x-empty.png"));
					}
				}
				// fileList may not exist yet, and its model must be a DefaultListModel for the
				// cast.
				if(fileList != null){
					((DefaultListModel)fileList.getModel()).clear();
				}
				clearAccessorySelection();
				updateState();
				
				// These are the list panel's own path label, Browse and Clear controls, not the
				// per-row buttons, and they are usable only in multi-file mode.
				pathLabel.setVisible(!box.isSelected());
				browse.setEnabled(!box.isSelected());
				clear.setEnabled(!box.isSelected());
			}
		};
	}
	
	/**
	 * Returns the file list entries in multi-file mode, or the per-channel
	 * entries in multi-channel mode.
	 */
	public FileEntry[] getFileEntries() {
		// In multi-channel mode this is the panel's own eight-element array, with null for empty
		// channels, so callers must skip nulls and any write changes the panel. If mode holds
		// neither constant, null is returned.
		FileEntry[] entries = null;
		if(isMultiFileMode()){
			entries = super.getFileEntries(); 
		}else if(isMultiChannelMode()){
			entries = fileEntry;
		}
		return entries;
	}
	

}
