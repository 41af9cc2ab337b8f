/*
 * Builds a two-step Swing wizard for importing audio. Step one picks either one multichannel .wav
 * or .mha file, or up to eight per-channel .wav files. Step two checks that choice and shows a
 * summary with an Import action. The radio buttons swap the first page's panel through
 * updateComponentsAccess, and the file buttons and text fields go through actionPerformed into
 * openFile or validateFileName. Those methods fill singleFile, multiFile and the inherited
 * selectedFile, which BuildStep2 and validateSupportedFormat later read. On Import, the extension
 * of selectedFile picks between an ImportTask for .mha and an EncodeAudioTask for .wav.
 */
package com.briberia.apps.hmp.Import;

import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.tools.ErrorDialog;
import com.briberia.apps.hmp.xImport.ImportTask;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

/**
 * Dialog that reuses the base wizard's page panels, the file chooser and the selectedFile field,
 * and handles its own radio, button and text-field events.
 */
public class ImportAudioWizard extends ImportWizard implements ActionListener {
	private static final long serialVersionUID = 1L;
	private final static Logger log = Logger.getLogger(ImportAudioWizard.class);

	// Short labels of the eight audio channels
	private final static String[] CHANNEL_LAYOUT = { "FL", "FR", "FC", "LF", "BL", "BR", "FLC", "FRC" };

	/**
	 * fileTypePanel holds the two radio buttons; only one of singleFilePanel and multiFilePanel
	 * sits in the first page's centre at a time.
	 */
	private JPanel fileTypePanel, singleFilePanel, multiFilePanel;
	private JRadioButton singleRadio, multipleRadio;

	private JButton cancelButton, importButton;
	private JLabel singleLabel;
	private JTextField singleFileLocation;
	private JButton singleFileButton;
	private File singleFile = null;

	/**
	 * Mirrors singleRadio; it is set in the constructor and again on every radio event.
	 */
	private boolean isSingleFile = false;

	/**
	 * Index i in these four arrays is channel i + 1 and matches CHANNEL_LAYOUT[i]; a multiFile
	 * slot stays null until a file is chosen for that channel.
	 */
	private JLabel[] multiLabel = new JLabel[8];
	private JTextField[] multiFileLocation = new JTextField[8];
	private JButton[] multiFileButton = new JButton[8];
	private File[] multiFile = new File[8];
	/**
	 * One row per channel, with the file name in column 0 and the error text in column 1. It is
	 * reset to null on each validation and is only filled in multi-file mode.
	 */
	private String[][] multiChannelErrors = null;

	/**
	 * Shows the chosen single file's name on step two; setOptions also reads its text to decide
	 * which checkbox to show.
	 */
	private JLabel fname = new JLabel("");
	private JLabel fnamedesc = new JLabel("");

	/**
	 * Bound to the inherited browse button: it opens the chooser with whatever filter it last had,
	 * and on approval stores the file and moves to step 1. A read failure is logged and sends the
	 * wizard back to step 0.
	 */
	private Action browseAction = new AbstractAction("Browse") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			// The chooser is only assigned by the runnable queued in the constructor, so until
			// then a click does nothing.
			if (fileChooser == null)
				return;

			fileChooser.setMultiSelectionEnabled(false);
			setBrowseStartDirectory(lastDirectorySelected);

			int rtCode = fileChooser.showOpenDialog(ImportAudioWizard.this);

			if (rtCode == JFileChooser.APPROVE_OPTION) {
				try {
					setSelectedFile(fileChooser.getSelectedFile());
					setStep(1);
				} catch (Exception ex) {
					log.error("JFileChooser.actionPerformed - ", ex);
					U.errmsg(ImportAudioWizard.this, "Unable to read the file, check permission");
					setStep(0);
				}
			} else if (rtCode == JFileChooser.CANCEL_OPTION) {
				log.debug("JFileChooser.CANCEL_OPTION");
			}
		}
	};

	/**
	 * Replaces the contents of the first page with the radio choice and both file panels, then
	 * keeps only the panel that matches the selected radio.
	 */
	public ImportAudioWizard(Frame mainframe) {
		super(mainframe);

		browseBtn.setAction(browseAction);
		// Runs later on the event thread; the chooser starts with the filter that accepts both
		// .mha and .wav.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFileChooser fileChooser = new JFileChooser() {
					private static final long serialVersionUID = 1541813407103968847L;

					@Override
					public void updateUI() {
						super.updateUI();
					}
				};
				fileChooser.setFileFilter(new AudioEssenceFileFilter());
				ImportAudioWizard.this.fileChooser = fileChooser;
			}
		});

		titleLbl.setText("Import Audio");
		setTitle(titleLbl.getText());

		JPanel importPanel = panels.get(0);
		importPanel.removeAll();

		importPanel.setLayout(new BorderLayout());
		importPanel.setPreferredSize(new Dimension(400, 250));
		fileTypePanel = new JPanel();
		fileTypePanel.setPreferredSize(new Dimension(400, 50));
		importPanel.add(fileTypePanel, BorderLayout.NORTH);

		singleRadio = new JRadioButton("Single Multi-Channel .wav or .mha file");
		singleRadio.setSelected(true);
		singleRadio.addActionListener(this);

		multipleRadio = new JRadioButton("Multiple .Wav Files");
		multipleRadio.addActionListener(this);
		multipleRadio.setSelected(false);

		ButtonGroup radioGroup = new ButtonGroup();
		radioGroup.add(singleRadio);
		radioGroup.add(multipleRadio);

		fileTypePanel.setLayout(new GridLayout(2, 1));
		fileTypePanel.add(singleRadio);
		fileTypePanel.add(multipleRadio);

		singleFilePanel = new JPanel();
		singleFilePanel.setPreferredSize(new Dimension(400, 75));
		singleFilePanel.setMinimumSize(singleFilePanel.getPreferredSize());
		singleFilePanel.setBorder(BorderFactory.createTitledBorder("Single Multi-Channel File"));

		// Add the single wav file panel
		importPanel.add(singleFilePanel, BorderLayout.CENTER);
		// Label
		singleLabel = new JLabel("Audio File");
		singleFilePanel.add(singleLabel);
		// Text Fields
		singleFileLocation = new JTextField("");
		singleFileLocation.setEditable(true);
		singleFileLocation.addActionListener(this);
		singleFileLocation.setColumns(25);
		singleFileLocation.setBackground(Color.WHITE);
		singleFilePanel.add(singleFileLocation);
		// Buttons
		singleFileButton = new JButton("...");
		singleFileButton.addActionListener(this);
		singleFilePanel.add(singleFileButton);

		multiFilePanel = new JPanel();
		multiFilePanel.setBorder(BorderFactory.createTitledBorder("Multiple .Wav File"));
		multiFilePanel.setPreferredSize(new Dimension(400, 250));
		multiFilePanel.setMinimumSize(multiFilePanel.getPreferredSize());
		multiFilePanel.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;

		// Each row puts the label in column 0, the text field in column 1 with weightx 1 so it
		// takes extra width, and the button in column 2 with weightx back to 0. The same
		// constraints object is reused, so each field is reset per cell. For example, i = 2 gives
		// "Channel #3 (FC)".
		for (int i = 0; i < 8; i++) {
			// Labels
			multiLabel[i] = new JLabel("Channel #" + (i + 1) + " (" + CHANNEL_LAYOUT[i] + ")");
			// Text fields
			multiFileLocation[i] = new JTextField(25);
			multiFileLocation[i].setEditable(true);
			multiFileLocation[i].addActionListener(this);
			multiFileLocation[i].setBackground(Color.WHITE);
			// Buttons
			multiFileButton[i] = new JButton("...");
			multiFileButton[i].addActionListener(this);
			// Layout
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.BOTH;
			c.gridx = 0;
			c.gridy = i;
			c.insets = new Insets(1, 5, 1, 0);
			multiFilePanel.add(multiLabel[i], c);
			c.fill = GridBagConstraints.BOTH;
			c.gridx = 1;
			c.gridy = i;
			c.weightx = 1.0;
			c.insets = new Insets(1, 5, 1, 0);
			multiFilePanel.add(multiFileLocation[i], c);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 2;
			c.gridy = i;
			c.weightx = 0.0;
			c.insets = new Insets(1, 5, 1, 5);
			multiFilePanel.add(multiFileButton[i], c);
		}

		// Singles mode is the default, so this removes multiFilePanel from the page and sizes the
		// dialog for the single panel.
		isSingleFile = singleRadio.isSelected();
		updateComponentsAccess(isSingleFile);
	}

	/**
	 * Rebuilds the second page each time it is shown. If no file is chosen, it returns to step 0
	 * without adding components. Otherwise it validates the format, enables Import only when that
	 * passes, and lists the files or their format errors.
	 */
	@Override
	public void BuildStep2() {
		final JPanel importPanel = panels.get(1);
		importPanel.removeAll();

		importPanel.setLayout(new BorderLayout());
		Action action = new AbstractAction("Import") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				log.debug("nextBtn.actionPerformed - Import starting");

				Vector<File> files = new Vector<>(); // list of file to
														// import/encode
				String abbrFName = U.abbreviateFilename(selectedFile, 11);

				// This extension test is case-sensitive, unlike validateFileName, so "song.WAV"
				// falls to the unsupported branch.
				if (selectedFile.toString().endsWith(".mha")) {
					importTask = new ImportTask("Uploading package " + abbrFName, selectedFile, 2);
					importTask.setOverWriteUID(chkboxOverwrite.isSelected());
				} else if (selectedFile.toString().endsWith(".wav")) {
					if (isSingleFile) {
						// EncodeAudioTask
						files.add(selectedFile);
						importTask = new EncodeAudioTask("Encoding file " + abbrFName, files);
					} else {
						// Create multi-file encoding tasks
						for (int i = 0; i < multiFile.length; i++)
							files.add(multiFile[i]);
						importTask = new EncodeAudioTask("Encoding Mutlifile Audio", files);
					}
				} else {
					U.errmsg(ImportAudioWizard.this, "Can't import file, format not supported.");
					setStep(0);
					return;
				}

				if (importTask != null) {
				}
				// Hiding the dialog ends the wizard with importTask holding the task built above.
				setVisible(false);
			}
		};
		nextBtn = new JButton(action);

		JPanel btnPanel = new JPanel(new BorderLayout());
		JPanel optPanel = new JPanel();
		optPanel.setLayout(new BoxLayout(optPanel, BoxLayout.Y_AXIS));
		JPanel leftPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		boolean isValidFile = false;

		// Single mode needs selectedFile; multi mode needs at least one chosen channel, by OR-ing
		// over the slots. For example, only channel 3 set gives true.
		if (isSingleFile)
			isValidFile = (selectedFile != null);
		else
			for (File item : multiFile)
				isValidFile |= (item != null);

		if (!isValidFile) {
			U.errmsg(this, "Must select file first");
			setStep(0);
			return;
		}

		// Enable the "Import" button only for a supported format
		isValidFile = validateSupportedFormat();
		nextBtn.setEnabled(isValidFile);
		setOptions();

		JPanel captionPanel = new JPanel();

		captionPanel.setLayout(new BoxLayout(captionPanel, BoxLayout.PAGE_AXIS));

		if (isSingleFile) {
			if (isValidFile) {
				setDescription(selectedFile);

				fname.setFont(boldFont);
				captionPanel.add(fname);
				captionPanel.add(fnamedesc);
			}
		} else {
			boolean listedFiles = false;

			// A file whose name appears in column 0 of multiChannelErrors is left out of the bold
			// list. listedFiles becomes true only if at least one name remains, and only then is
			// the "Audio Files" caption added.
			if (multiChannelErrors != null) {
				// List selected files
				for (File item : multiFile) {
					if (item != null) {
						boolean isListed = true;

						for (int i = 0; i < 8; i++) {
							if (multiChannelErrors[i][0] != null) {
								if (multiChannelErrors[i][0].equals(item.getName()))
									isListed = false;
							}
						}

						if (isListed) {
							listedFiles = true;

							JLabel label = new JLabel(item.getName());
							label.setFont(boldFont);
							captionPanel.add(label);
						}
					}
				}
			} else
				for (File item : multiFile)
					if (item != null)
						captionPanel.add(new JLabel(item.getName()));

			if (listedFiles) {
				fnamedesc.setText("Audio Files");
				captionPanel.add(fnamedesc);
			}
		}

		fnamedesc.setFont(bodyFont);

		// Display the description for an unsupported format
		if (!isValidFile) {
			JLabel label = new JLabel("Unsupported Audio Format : ");
			label.setFont(boldFont);
			captionPanel.add(label);

			if (isSingleFile) {
				label = new JLabel("  - " + selectedFile.getName());
				label.setFont(bodyFont);
				captionPanel.add(label);
			} else if (multiChannelErrors != null) {
				for (int i = 0; i < 8; i++) {
					String fname = multiChannelErrors[i][0];
					String err = multiChannelErrors[i][1];

					if (fname != null && err != null) {
						label = new JLabel("  - " + fname + err);
						label.setFont(bodyFont);
						captionPanel.add(label);
					}
				}
			}
		}

		captionPanel.setPreferredSize(new java.awt.Dimension(300, 150));
		captionPanel.setMinimumSize(captionPanel.getPreferredSize());
		btnPanel.add(captionPanel, BorderLayout.CENTER);

		JLabel optionsLbl = new JLabel("<html>Importing this ClipList will overwrite<br>"
				+ "any existing Video/Audio Essences as well as Clip Lists");
		optionsLbl.setForeground(new java.awt.Color(153, 9, 0));
		optionsLbl.setFont(boldFont);

		// Both checkboxes are added to the page; setOptions, called earlier, decides which one is
		// visible.
		JPanel chkSPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		chkSPanel.add(chkboxSave);
		optPanel.add(chkSPanel);

		JPanel chkOPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		chkOPanel.add(chkboxOverwrite);
		optPanel.add(chkOPanel);
		// Add the Panels for the 2nd Wizard page
		importPanel.add(btnPanel, BorderLayout.NORTH);
		importPanel.add(optPanel, BorderLayout.CENTER);
		importPanel.add(leftPane, BorderLayout.SOUTH);
	}

	/**
	 * Validate that the selected audio files are in a supported format. For
	 * multiple files, the invalid ones are stored in multiChannelErrors.
	 * 
	 * @return true if the format is supported
	 */
	private boolean validateSupportedFormat() {
		// Clearing multiChannelErrors first stops rows from an earlier run from hiding names on
		// the new page.
		boolean isSupported = false;
		multiChannelErrors = null;

		// In multi mode selectedFile holds the most recently chosen channel file, so this guard
		// and the .mha test below apply to that file.
		if (selectedFile == null) {
			return false;
		}

		String abbrFName = U.abbreviateFilename(selectedFile, 11);

		// An .mha file is accepted on its extension alone, without being opened.
		if (selectedFile.toString().endsWith(".mha")) {
			isSupported = true;
		} else {
			Vector<File> files = new Vector<>(); // list of file to
			// import/encode

			if (isSingleFile) {
				// EncodeAudioTask
				files.add(selectedFile);

				// A temporary EncodeAudioTask is built only to ask isFileValid; it is not kept.
				EncodeAudioTask tmpTask = new EncodeAudioTask("Encoding file " + abbrFName, files);
				isSupported = tmpTask.isFileValid();
			} else {
				// Create multi-file encoding tasks
				for (int i = 0; i < multiFile.length; i++)
					files.add(multiFile[i]);

				EncodeAudioTask tmpTask = new EncodeAudioTask("Encoding Mutlifile Audio", files);
				isSupported = tmpTask.isFileValid();

				// Getting invalid files
				multiChannelErrors = tmpTask.getMultipleInvalidFiles();
			}
		}

		return isSupported;
	}

	/**
	 * The parameter shadows the label field, hence this.fname.
	 */
	public void setDescription(File fname) {
		this.fname.setText(fname.getName());
		fnamedesc.setText("Audio File");
	}

	/**
	 * Exactly one checkbox ends up visible: overwrite for a name ending in .mha, save for anything
	 * else.
	 */
	public void setOptions() {
		chkboxSave.setVisible(true);
		chkboxOverwrite.setVisible(false);

		if (fname.getText().endsWith(".mha")) {
			chkboxSave.setVisible(false);
			chkboxOverwrite.setVisible(true);
		}
	}

	/**
	 * Dispatches on the event source; text fields fire when Enter is pressed. Every file event
	 * overwrites selectedFile, with null when a pick is cancelled or fails.
	 */
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();

		if (o == cancelButton) {

		} else if (o == importButton) {
			if (isSingleFile) {
			}
		} else if ((o == singleRadio) || (o == multipleRadio)) {
			isSingleFile = singleRadio.isSelected();
			updateComponentsAccess(isSingleFile);
		} else if (o == singleFileButton) {
			singleFile = openFile(singleFileLocation, new AudioEssenceFileFilter());
			// Store the information
			selectedFile = singleFile;
		} else if (o == singleFileLocation) {
			// Get the filename from the text field
			singleFile = validateFileName(singleFileLocation, true);
			// Store the information
			selectedFile = singleFile;
		} else {
			// Multi-file buttons and text fields
			for (int i = 0; i < 8; i++) {
				// The loop stops at the first channel whose button or field raised the event.
				if (o == multiFileButton[i]) {
					multiFile[i] = openFile(multiFileLocation[i], new WavFileFilter());
					// Store the information
					selectedFile = multiFile[i];

					break;
				} else if (o == multiFileLocation[i]) {
					multiFile[i] = validateFileName(multiFileLocation[i], false);
					// Store the information
					selectedFile = multiFile[i];

					break;
				}
			}
		}
	}

	/**
	 * Replaces the chooser's filters on each call, so a later Browse click keeps the filter set
	 * here. It returns null on cancel, on a missing file or on an exception.
	 */
	private File openFile(JTextField f, FileFilter p) {
		File file = null;
		String text = "";

		try {
			// Filter the files that we open
			fileChooser.resetChoosableFileFilters();
			fileChooser.setFileFilter(p);

			setBrowseStartDirectory(lastDirectorySelected);

			int rtCode = fileChooser.showOpenDialog(ImportAudioWizard.this);

			if (rtCode == JFileChooser.APPROVE_OPTION) {
				// Set the active file
				setSelectedFile(fileChooser.getSelectedFile());
				file = fileChooser.getSelectedFile();
				text = file.getPath();

				if (!file.exists()) {
					text += "\nFile not found.\nPlease verify the correct file name.";
					file = null;
					JOptionPane.showMessageDialog(ImportAudioWizard.this, text, "Open file error",
							JOptionPane.ERROR_MESSAGE);
				} else {
					// The text field and last directory change only when the file exists.
					f.setText(text);
					// Store the last directory selected
					lastDirectorySelected = fileChooser.getCurrentDirectory();
				}
			}
		} catch (Exception e) {
			file = null;

			ErrorDialog.showErrorDialog(ImportAudioWizard.this, "I/O error",
					"An error has occured while opening audio file.", e);
		}

		return file;
	}

	/**
	 * Empty text returns null without a message. The extension test is case-insensitive: with
	 * mhaAllowed false only .wav passes, with true .wav or .mha. For example, "a.MHA" with false
	 * shows an error and returns null; the field text is left as typed.
	 */
	private File validateFileName(JTextField f, boolean mhaAllowed) {
		File file = null;
		try {
			String text = f.getText();

			if ((text != null) && (!text.equalsIgnoreCase(""))) {
				if (!mhaAllowed && !text.toLowerCase().endsWith(".wav")) {
					text += "\nFile extension is not .wav.\nPlease verify the correct file name.";
					JOptionPane.showMessageDialog(ImportAudioWizard.this, text, "Open file error",
							JOptionPane.ERROR_MESSAGE);
				} else if (mhaAllowed && !text.toLowerCase().endsWith(".wav") && !text.toLowerCase().endsWith(".mha")) {
					text += "\nFile extension is not .wav or .mha.\nPlease verify the correct file name.";
					JOptionPane.showMessageDialog(ImportAudioWizard.this, text, "Open file error",
							JOptionPane.ERROR_MESSAGE);
				} else {
					file = new File(text);

					// A File object is made for any name, so existence is checked separately.
					if (!file.exists()) {
						file = null;
						text += "\nFile not found.\nPlease verify the correct file name.";

						JOptionPane.showMessageDialog(ImportAudioWizard.this, text, "Open file error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		} catch (Exception e) {
			file = null;

			ErrorDialog.showErrorDialog(ImportAudioWizard.this, "I/O error",
					"An error has occured while opening audio file.", e);
		}

		return file;
	}

	/**
	 * Swaps the page's centre panel and sizes the page to the inner panel plus the radio panel.
	 * From the constructor's sizes that is 400 by 75 + 50 = 125 in single mode and 400 by 250 + 50
	 * = 300 in multi mode; pack then resizes the dialog to fit.
	 */
	private void updateComponentsAccess(boolean singleMode) {
		Container importPanel = panels.get(0);

		if (singleMode) {
			importPanel.remove(multiFilePanel);
			importPanel.add(singleFilePanel, BorderLayout.CENTER);
			double width = singleFilePanel.getPreferredSize().getWidth();
			double height = singleFilePanel.getPreferredSize().getHeight() + fileTypePanel.getPreferredSize().getHeight();
			importPanel.setPreferredSize(new Dimension((int) width, (int) height));
			importPanel.setMinimumSize(singleFilePanel.getPreferredSize());
			importPanel.setSize(importPanel.getPreferredSize());
		} else {
			importPanel.remove(singleFilePanel);
			importPanel.add(multiFilePanel, BorderLayout.CENTER);
			double width = multiFilePanel.getPreferredSize().getWidth();
			double height = multiFilePanel.getPreferredSize().getHeight() + fileTypePanel.getPreferredSize().getHeight();
			importPanel.setPreferredSize(new Dimension((int) width, (int) height));
			importPanel.setMinimumSize(multiFilePanel.getPreferredSize());
			importPanel.setSize(importPanel.getPreferredSize());
		}

		importPanel.doLayout();
		pack();
	}

	/**
	 * Directories are accepted so the user can move through folders. Other names are lowercased
	 * and must match the whole pattern, so "Mix.WAV" passes but "a.wav.bak" does not.
	 */
	public static class AudioEssenceFileFilter extends FileFilter {
		@Override
		public boolean accept(File f) {

			if (f.isDirectory()) {
				return true;
			}

			return f.getName().toLowerCase().matches(".*\\.mha|.*\\.wav");
		}

		@Override
		public String getDescription() {
			return "Audio Essence files (*.mha, *.wav)";
		}
	}

	/**
	 * File filter class for only wave files (*.wav)
	 */
	public static class WavFileFilter extends FileFilter {
		/**
		 * Same rule as AudioEssenceFileFilter without .mha, so an .mha file is hidden from the
		 * chooser.
		 */
		@Override
		public boolean accept(File f) {

			if (f.isDirectory()) {
				return true;
			}

			return f.getName().toLowerCase().matches(".*\\.wav");
		}

		@Override
		public String getDescription() {
			return "Audio Wave files (*.wav)";
		}
	}

}
