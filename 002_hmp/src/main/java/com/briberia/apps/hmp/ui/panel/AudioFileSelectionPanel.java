/*
 * Extends the file-selection panel with two views swapped by a card layout: the inherited
 * file-list table, and a grid of eight rows where each row holds one audio file for one channel. A
 * checkbox in the side options panel drives setView, which records the mode and swaps the
 * validator between single-channel and multi-channel audio validation. In the channel grid, each
 * row's browse button opens the shared file chooser for that row. The chosen file is wrapped in a
 * FileEntry and validated, then the row's icon, text, highlight and the status line are refreshed.
 * getFileEntries returns either the table's entries or the per-channel array, depending on the
 * mode.
 */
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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

public class AudioFileSelectionPanel
        extends FileSelectionPanel {

    private static final long serialVersionUID = -4959445634356708903L;

    private static final Logger log = Logger.getLogger(AudioFileSelectionPanel.class);

    /**
     * Background of the highlighted channel row; every other row's text field gets
     * UNSELECTED_COLOR.
     */
    private static final Color SELECTED_COLOR = new Color(200, 200, 222);
    private static final Color UNSELECTED_COLOR = new Color(200, 200, 200);

    /**
     * Values held in mode and returned by getMode: MULTI_FILE while the table card is shown,
     * MULTI_CHANNEL while the channel grid is shown.
     */
    public final static int MULTI_FILE = 0;
    public final static int MULTI_CHANNEL = 1;

    /**
     * Card names serve both as CardLayout keys and as the strings setView compares against, so a
     * card registered under another name would not change the mode.
     */
    protected final String CARD1 = "File List";
    protected final String CARD2 = "Multi-Selection";
    /**
     * Number of grid rows and the length of the three parallel arrays below.
     */
    protected final int CHANNELS = 8;

    protected JPanel cardPanel;

    protected JComponent multiSelectionPanel;
    /**
     * Parallel arrays indexed by channel, built in getMultiSelectionPanel; a null fileEntry slot
     * means that channel has no file chosen.
     */
    protected JTextField[] textField;
    protected JLabel[] validationIcon;
    protected FileEntry[] fileEntry;

    /**
     * Starts in file-list mode, which matches the single-channel validator given in the
     * constructor and the first card added to the card layout.
     */
    protected int mode = MULTI_FILE;

    public AudioFileSelectionPanel() {
        super(new AudioValidator(AudioValidator.SINGLE_CHANNEL_VALIDATION));
    }

    /**
     * Adds an all-files filter and a .wav filter and turns off the chooser's own accept-all
     * filter, so only these two filters are offered; multiSelection decides whether the table
     * browse may pick several files at once.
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

    @Override
    protected JComponent getSidePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // Audio accessory is disabled
        if (false) {
            detailsPanel = new AudioAccessory();
            panel.add(detailsPanel);
        }
        else {
            panel.add(new JPanel()); // placeholder
        }
        panel.add(Box.createVerticalStrut(15));
        // The options panel's action listener is the checkbox handler that switches between the
        // table and the channel grid.
        optionsPanel = new AudioFormatPanel();
        ((AudioFormatPanel) optionsPanel).setActionListener(this.getCheckActionListener());

        panel.add(optionsPanel);
        panel.add(Box.createVerticalGlue());

        return panel;
    }

    /**
     * Shows the named card, then sets mode and validator to match; a name other than CARD1 or
     * CARD2 leaves mode and validator unchanged. cardPanel must already exist, so getFileListPanel
     * has to run before this is called.
     */
    protected void setView(String view) {
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, view);
        
        if (view.equals(CARD1)) {
            mode = MULTI_FILE;
        	setValidator(new AudioValidator(AudioValidator.SINGLE_CHANNEL_VALIDATION));
        }
        else if (view.equals(CARD2)) {
            mode = MULTI_CHANNEL;
        	setValidator(new AudioValidator(AudioValidator.MULTI_CHANNEL_VALIDATION));        	
        }
    }

    /**
     * @return Returns the mode.
     */
    public int getMode() {
        return mode;
    }

    /**
     * @return Returns <code>true</code> if file list mode is selected
     */
    public boolean isMultiFileMode() {
        return (mode == MULTI_FILE);
    }

    /**
     * @return Returns <code>true</code> if multi-channel mode is selected
     */
    public boolean isMultiChannelMode() {
        return (mode == MULTI_CHANNEL);
    }

    @Override
    protected synchronized JComponent getFileListPanel() {

        cardPanel = new JPanel();
        cardPanel.setLayout(new CardLayout());

        JComponent mainPanel = super.getFileListPanel();

        Component[] component = mainPanel.getComponents();
        for (int i = 0; i < component.length; i++) {
            if (component[i] instanceof JScrollPane) {
                // Replace scroll panel
                mainPanel.remove(component[i]);
                mainPanel.add(cardPanel,BorderLayout.CENTER);
                cardPanel.add(component[i], CARD1);
                break;
            }
        }

        cardPanel.add(getMultiSelectionPanel(), CARD2);

        return mainPanel;
    }

    /**
     * Grid columns are: 0 channel label, 1 validation icon, 2 text field, 3 browse button, 4 clear
     * button. Only the field column has weightx 1.0, so it takes all extra width.
     */
    private GridBagConstraints getLabelConstraint(int y) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = y;
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0.0;
        return gridBagConstraints;
    }

    private GridBagConstraints getIconConstraint(int y) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = y;
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0.0;
        return gridBagConstraints;
    }

    private GridBagConstraints getFieldConstraint(int y) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = y;
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.insets = new Insets(0, 9, 0, 9);
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.0;
        return gridBagConstraints;
    }

    private GridBagConstraints getButtonConstraint(int x, int y) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = x;
        gridBagConstraints.gridy = y;
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0.0;
        return gridBagConstraints;
    }

    /**
     * Builds one row per channel and replaces the three arrays, so calling it again discards every
     * earlier channel selection. Text fields are read-only, so a file can only enter a slot
     * through its browse button.
     */
    protected JComponent getMultiSelectionPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        final int WIDTH = 22;
        final int HEIGHT = 22;

        textField = new JTextField[CHANNELS];
        validationIcon = new JLabel[CHANNELS];
        fileEntry = new FileEntry[CHANNELS];

        Dimension dim = new Dimension(WIDTH, HEIGHT);

        for (int i = 0; i < CHANNELS; i++) {
            // WIDTH is used twice: as the field's column count here, and as the 22-pixel size of
            // the square buttons.
            textField[i] = new JTextField(WIDTH);
            textField[i].addActionListener(getTextFieldActionListener(i));
            textField[i].addMouseListener(getMouseListener(i));
            textField[i].setEditable(false);
            textField[i].setOpaque(true);
            textField[i].setBackground(UNSELECTED_COLOR);

            JButton browseButton = new JButton("...");
            browseButton.addActionListener(getBrowseActionListener(i));
            browseButton.setPreferredSize(dim);
            browseButton.setMaximumSize(dim);

            JButton clearButton = new JButton(WorkQueuePanel.loadIcon("images/x-clear.png"));
            clearButton.addActionListener(getClearActionListener(i));
            clearButton.setPreferredSize(dim);
            clearButton.setMaximumSize(dim);

            validationIcon[i] = new JLabel(WorkQueuePanel.loadIcon("images/x-empty.png"));
            fileEntry[i] = null;

            panel.add(getChannelLabel(i), getLabelConstraint(i));
            panel.add(validationIcon[i], getIconConstraint(i));
            panel.add(textField[i], getFieldConstraint(i));
            panel.add(browseButton, getButtonConstraint(3, i));
            panel.add(clearButton, getButtonConstraint(4, i));
        }

        return panel;
    }

    /**
     * Empty slots count as neither valid nor invalid; for example, with three valid files, one
     * invalid file and four empty slots, this returns 3 and countInvalidFiles returns 1.
     */
    private int countValidFiles() {
        int count = 0;
        for (int i = 0; i < CHANNELS; i++) {
            if ((fileEntry[i] != null) && (fileEntry[i].isValid())) {
                count++;
            }
        }
        return count;
    }

    private int countInvalidFiles() {
        int count = 0;
        for (int i = 0; i < CHANNELS; i++) {
            if ((fileEntry[i] != null) && (!fileEntry[i].isValid())) {
                count++;
            }
        }
        return count;
    }

    private JLabel getChannelLabel(int i) {
        return new JLabel("Channel " + (i + 1) + " :");
    }

    /**
     * Replaces the slot's entry with a new FileEntry checked by the current validator, shows the
     * valid or invalid icon, and puts the path and the entry's tooltip on the field. It then
     * highlights the row and recomputes the status line.
     */
    protected boolean validateSelectedFile(File file, int index) {
        boolean valid = true;

        fileEntry[index] = new FileEntry(file, validator);
        fileEntry[index].validate();

        if (fileEntry[index].isValid()) {
            validationIcon[index].setIcon(WorkQueuePanel.loadIcon("images/x-valid.png"));
        }
        else {
            validationIcon[index].setIcon(WorkQueuePanel.loadIcon("images/x-invalid.png"));
        }

        textField[index].setText(file.toString());
        textField[index].setToolTipText(fileEntry[index].getTooltip());

        setTextFieldFocus(index);

        updateState();

        return valid;
    }

    /**
     * Counts only the channel slots. Accept is enabled only when at least two channel files are
     * valid: with one valid and one invalid file, valid is 1 and the button stays disabled.
     */
    private void updateState() {
        int valid = countValidFiles();
        int errors = countInvalidFiles();
        int total = valid + errors;

        setStatus("You have " + getValidMessage(total) + getErrorString(errors));

        acceptButton.setEnabled(valid > 1);
    }

    /**
     * Preselects the row's current path only if it still names an existing regular file. It forces
     * single selection for this dialog, then turns multi-selection back on afterwards whatever the
     * dialog returned. The last path is saved under "encode.audio" on approve and cancel alike.
     */
    public void startSingleFileBrowsing(Component parent, int index) {

        JFileChooser fc = getFileChooser();

        String preselectedFile = textField[index].getText();
        File preselectedFileObject = null;
        if ((preselectedFile != null) && (preselectedFile.length() > 0)) {
            preselectedFileObject = new File(preselectedFile);
        }
        if ((preselectedFileObject != null) && (preselectedFileObject.exists()) && (preselectedFileObject.isFile())) {
            fc.setSelectedFile(preselectedFileObject);
        }
        fc.setMultiSelectionEnabled(false);

        int returnVal = fc.showOpenDialog(parent);
        log.debug("Returned: " + returnVal);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            validateSelectedFile(fc.getSelectedFile(), index);
        }
        else if (returnVal == JFileChooser.CANCEL_OPTION) {
            log.debug("JFileChooser.CANCEL_OPTION");
        }

        saveLastPath("encode.audio");

        fc.setMultiSelectionEnabled(true);
    }

    private ActionListener getTextFieldActionListener(int i) {

        ActionListener actionListener = new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {

                log.debug("TODO: ");
            }
        };

        return actionListener;
    }

    /**
     * Requests focus for row i, gives it the selected background and resets every other row. The
     * details accessory receives the file only when the slot holds a valid entry; an empty or
     * invalid slot clears the accessory instead.
     */
    private void setTextFieldFocus(int i) {
        File file = null;
        textField[i].requestFocus();
        for (int j = 0; j < CHANNELS; j++) {
            if (j == i) {
                textField[i].setBackground(SELECTED_COLOR);
            }
            else {
                textField[j].setBackground(UNSELECTED_COLOR);
            }
        }
        if ((fileEntry[i] != null) && (fileEntry[i].isValid())) {
            file = fileEntry[i].getFile();
        }
        log.debug("File is: " + file);

        if (detailsPanel instanceof FileSelectionAccessory) {
            FileSelectionAccessory acc = (FileSelectionAccessory) detailsPanel;
            if (file != null) {
                acc.setFile(file);
            }
            else {
                acc.clearSelection();
            }
        }
    }

    /**
     * A click anywhere on a channel's text field selects that row; the other mouse events are
     * ignored.
     */
    private MouseListener getMouseListener(final int idx) {

        MouseListener mouseListener = new MouseListener() {

            public void mouseClicked(MouseEvent e) {
                setTextFieldFocus(idx);
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }
        };

        return mouseListener;
    }

    /**
     * The clicked button is passed as the chooser dialog's parent.
     */
    private ActionListener getBrowseActionListener(final int idx) {

        ActionListener actionListener = new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {

                Component parent = (Component) actionEvent.getSource();

                startSingleFileBrowsing(parent, idx);
            }
        };

        return actionListener;
    }

    /**
     * Empties one channel slot, restores the empty icon, recounts the status and accept state, and
     * clears the accessory's selection.
     */
    private ActionListener getClearActionListener(final int idx) {

        ActionListener actionListener = new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                textField[idx].setText("");
                fileEntry[idx] = null;
                validationIcon[idx].setIcon(WorkQueuePanel.loadIcon("images/x-empty.png"));
                updateState();

                if (detailsPanel instanceof FileSelectionAccessory) {
                    FileSelectionAccessory acc = (FileSelectionAccessory) detailsPanel;
                    acc.clearSelection();
                }
            }
        };

        return actionListener;
    }

    /**
     * Checked switches to the channel grid; unchecked switches to the table and also empties every
     * channel slot. In both cases the table rows are removed and the accessory and status are
     * reset. The parent's path label and browse and clear controls are hidden or disabled while
     * the grid is shown.
     */
    private ActionListener getCheckActionListener() {
        ActionListener actionListener = new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {

                JCheckBox checkBox = (JCheckBox) actionEvent.getSource();

                log.debug("Single multi-channel selected: " + checkBox.isSelected());

                if (checkBox.isSelected()) {
                    setView(CARD2);
                }
                else {
                    setView(CARD1);
                    for (int i = 0; i < CHANNELS; i++) {
                        textField[i].setText("");
                        fileEntry[i] = null;
                        validationIcon[i].setIcon(WorkQueuePanel.loadIcon("images/x-empty.png"));
                    }
                }

                if (fileList != null) {
                    ((DefaultTableModel) fileList.getModel()).getDataVector().removeAllElements();
                }
                clearAccessorySelection();
                updateState();

                pathLabel.setVisible(!checkBox.isSelected());
                browse.setEnabled(!checkBox.isSelected());
                clear.setEnabled(!checkBox.isSelected());
            }
        };

        return actionListener;
    }

    @Override
    public FileEntry[] getFileEntries() {
        FileEntry[] entries = null;
        if (isMultiFileMode()) {
            entries = super.getFileEntries();
        }
        else if (isMultiChannelMode()) {
            entries = fileEntry;
        }

        return entries;
    }

}
