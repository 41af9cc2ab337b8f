/*
 * Swing panel that drives a BackupModel through two processes: exporting the card's content to a
 * local .mhb archive and importing such an archive back onto the card. Two toggle buttons swap
 * which of two grid-bag forms sits in the centre; each form has a file field, a Browse button,
 * Start and Stop buttons, a column of numbered step rows and a final result banner. Button
 * listeners check the chosen file and call the model's start and stop methods. A single
 * property-change listener on the model routes each named event to a setter, which marks a step
 * OK, failed or running and reveals the next row. The required-space hint and the free-space check
 * both use twice the used space of the card object inherited from the parent panel.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.backup.BackupModel;
import com.briberia.apps.hmp.data.DiskUsage;
import com.briberia.apps.hmp.ui.Chart;
import com.briberia.apps.hmp.ui.ChartElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileSystemUtils;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;

public class BackupPanel extends ConnectionDependentPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(BackupPanel.class);

	/**
	 * Owns the export and import work; the panel only starts and stops it and reacts to its
	 * property-change events.
	 */
	private BackupModel backupModel;
	/**
	 * Formats a fraction as a percentage with two decimals, so 0.375 becomes 37.50%; progress
	 * values are therefore expected as fractions between 0 and 1.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.00%");
	private static final Font titleFont = new Font("Arial", Font.BOLD, 16);
	private static final Font normalFont = new Font("Arial", Font.BOLD, 12);
	/**
	 * Colours shared by step results, chart bars and result banners: green for success, dark red
	 * for failure, grey for a running step, orange for a user cancel.
	 */
	private static final Color colorSuccess = new Color(57, 163, 59);
	private static final Color colorError = new Color(155, 0, 0);
	private static final Color colorInProgress = new Color(150, 150, 150);
	private static final Color colorWarning = new Color(226, 123, 20);
	/**
	 * Text shown on whichever step result label is currently running.
	 */
	private static final String IN_PROGRESS = "In progress...";
	/**
	 * The two toggles act as a tab bar; they are not grouped, so their listeners keep exactly one
	 * selected by hand.
	 */
	private JToggleButton menuBackup = new JToggleButton("Export");
	private JToggleButton menuImport = new JToggleButton("Import");
	/**
	 * The export and import forms; only one of them is a child of mainPanel at a time.
	 */
	private JPanel mainBackupPanel = new JPanel();
	private JPanel mainImportPanel = new JPanel();
	// Backup (export) components
	private JLabel exportTitle = new JLabel("Export HMP-1801 content to your hard disk");
	private JLabel exportSelectFile = new JLabel("Select output file :");
	/**
	 * Centre container whose single child is swapped by the toggle listeners.
	 */
	private JPanel mainPanel = new JPanel();
	/**
	 * Filled by the card listener with twice the card's used space.
	 */
	private JLabel exportRequiredSpace = new JLabel();
	// Import
	private JButton startImportBtn = new JButton("Start Import Process");
	// Export
	private JButton startBackupBtn = new JButton("Start Export Process");
	/**
	 * Created in initBackupPanel and initImportPanel rather than here, so init must run before
	 * initListeners or registering their listeners would hit null.
	 */
	private JButton browseOutputArchiveBtn;
	private JButton browseInputArchiveBtn;
	private JTextField browsedOutputFile;
	private JTextField browsedInputFile;
	/**
	 * Each Stop button sits in its own JXPanel inside the button row; it stays disabled until its
	 * process starts and is disabled again when the done event arrives.
	 */
	private JButton exportStop = new JButton("Stop");
	private JXPanel exportStopPnl = new JXPanel();
	private JButton importStop = new JButton("Stop");
	private JXPanel importStopPnl = new JXPanel();

	// Export progress
	private JLabel[] exportStepLbl = new JLabel[5];
	/**
	 * Indexed by export step 0 to 4; labels at slots 2 and 4 are created, but the step panels at
	 * those slots show charts instead.
	 */
	private JLabel[] exportStepResult = new JLabel[5];
	/**
	 * One fading panel per step row; a row's result is visible only after its panel is dissolved
	 * in.
	 */
	private JXPanel[] exportStepResultPnl = new JXPanel[5];

	// Import components
	private JLabel importTitle = new JLabel("Import archive to the HMP-1801 card");
	/**
	 * Shown in the confirmation dialog before an import, which only starts on Yes.
	 */
	private String importWarning = "The HMP-1801 content will be erased and replaced by the content of the archive.\n"
			+ "Do you want to continue?";
	private JLabel importSelectFile = new JLabel("Select input file :");

	// Import progress
	private JLabel[] importStepLbl = new JLabel[4];
	/**
	 * Indexed by import step 0 to 3; slot 2's panel shows the upload chart and size label instead
	 * of a text result.
	 */
	private JLabel[] importStepResult = new JLabel[4];
	private JXPanel[] importStepResultPnl = new JXPanel[4];

	/**
	 * Stay true until the first run starts; on later runs the previous run's step rows and banner
	 * are faded out before the new run begins.
	 */
	private boolean isFirstBackup = true;
	private boolean isFirstImport = true;

	// Download Progress
	private JLabel downloadProgress = new JLabel();
	/**
	 * Progress bar made of two elements, done and remaining, measured on a fixed 1000-unit scale
	 * by updateDownloadChart.
	 */
	private Chart downloadChart = new Chart();
	/**
	 * Element 0 is the done part and element 1 the remaining part; the vector holds the same two
	 * objects and is what the chart is given.
	 */
	private ChartElement[] downloadChartElements = new ChartElement[2];
	private Vector<ChartElement> vectorDownloadChartElements = new Vector<ChartElement>();

	// Archive Progress
	private JLabel archiveProgress = new JLabel();
	private Chart archiveChart = new Chart();
	private ChartElement[] archiveChartElements = new ChartElement[2];
	private Vector<ChartElement> vectorArchiveChartElements = new Vector<ChartElement>();

	// Upload Progress
	private JLabel uploadProgress = new JLabel();
	private Chart uploadChart = new Chart();
	private ChartElement[] uploadChartElements = new ChartElement[2];
	private Vector<ChartElement> vectorUploadChartElements = new Vector<ChartElement>();

	/**
	 * Result banner under the export steps; its border and text colour show success, failure or
	 * cancel.
	 */
	private JXPanel backupDonePanel = new JXPanel();
	private JLabel lblBackupDone = new JLabel();

	private JXPanel importDonePanel = new JXPanel();
	private JLabel lblImportDone = new JLabel();

	/**
	 * Order matters: the model must exist before listeners are added to it, and init creates the
	 * browse buttons that initListeners wires.
	 */
	public BackupPanel() {
		super();
		backupModel = new BackupModel();
		init();
		initListeners();
	}

	private void init() {

		this.setLayout(new BorderLayout());
		setBorder(BorderFactory.createEtchedBorder());

		JPanel menuPanel = new JPanel();
		menuPanel.add(menuBackup);
		menuPanel.add(menuImport);
		// Export is the starting view, matching mainBackupPanel being the panel added below.
		menuBackup.setSelected(true);
		menuImport.setSelected(false);

		// Both forms are built up front, so switching views only re-parents an existing panel.
		initBackupPanel();
		initImportPanel();

		mainPanel.add(mainBackupPanel);

		this.add(menuPanel, BorderLayout.NORTH);
		this.add(mainPanel, BorderLayout.CENTER);
	}

	/**
	 * Focus goes to the Export toggle, the first control of the panel.
	 */
	@Override
	public boolean requestFocusInWindow() {
		return menuBackup.requestFocusInWindow();
	}

	private void initListeners() {

		// Clicking an already selected JToggleButton would deselect it, so the listener forces its
		// own toggle back on and the other off before swapping the centre panel.
		menuBackup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				menuBackup.setSelected(true);
				menuImport.setSelected(false);
				// validate and repaint are needed after removeAll and add so the new child is laid
				// out and drawn.
				mainPanel.removeAll();
				mainPanel.add(mainBackupPanel);
				mainPanel.validate();
				mainPanel.repaint();
			}
		});
		menuImport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				menuImport.setSelected(true);
				menuBackup.setSelected(false);
				mainPanel.removeAll();
				mainPanel.add(mainImportPanel);
				mainPanel.validate();
				mainPanel.repaint();
			}
		});

		// Save dialog for the export target; the chosen file is normalised and checked for space
		// and for overwrite before it is stored in the model and enables Start.
		browseOutputArchiveBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fileChooser.setFileFilter(new ArchiveFileFilter());
				if (fileChooser.showSaveDialog(BackupPanel.this) == JFileChooser.APPROVE_OPTION) {
					File selectedOutputFile = fileChooser.getSelectedFile();
					// Appends the extension when it is missing, e.g. /home/u/card becomes
					// /home/u/card.mhb, while a name already ending in .mhb is kept; this test is
					// case-sensitive, unlike the filter.
					if (!selectedOutputFile.getAbsolutePath().endsWith(".mhb"))
						selectedOutputFile = new File(
								selectedOutputFile.getAbsolutePath() + ".mhb");

					// Space is checked before the overwrite prompt, so a drive without room
					// rejects the file without asking about overwriting.
					if (!validateDiskSpace(selectedOutputFile))
						return;

					if (selectedOutputFile.exists()) {
						if (JOptionPane.showConfirmDialog(fileChooser,
								"File already exist and will be overwritten. Do you want to continue?",
								"File already exist", JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE) == JOptionPane.CANCEL_OPTION)
							return;
					}
					// Field, model and Start button are updated together, and only after every
					// check passes.
					browsedOutputFile.setText(selectedOutputFile.toString());
					backupModel.setOutputArchive(selectedOutputFile);
					startBackupBtn.setEnabled(true);
				}
			}
		});

		// Open dialog for the import archive; a typed name that does not exist is refused with an
		// error and leaves the previous selection unchanged.
		browseInputArchiveBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fileChooser.setFileFilter(new ArchiveFileFilter());
				fileChooser.setMultiSelectionEnabled(false);
				if (fileChooser.showOpenDialog(BackupPanel.this) == JFileChooser.APPROVE_OPTION) {
					File selectedInputFile = fileChooser.getSelectedFile();
					if (!selectedInputFile.exists()) {
						JOptionPane.showMessageDialog(BackupPanel.this,
								"Please select an existing file", "Invalid file", JOptionPane.ERROR_MESSAGE);
						return;
					}
					browsedInputFile.setText(selectedInputFile.getAbsolutePath());
					// The model keeps the archive for the later startImport call.
					backupModel.selectImportArchive(selectedInputFile);
					startImportBtn.setEnabled(true);
				}
			}
		});

		// Import erases the card, so nothing happens unless the user answers Yes.
		startImportBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (JOptionPane.showConfirmDialog(BackupPanel.this, importWarning,
						"Card will be erased", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
					// Controls are locked before the model starts, blocking view switching and a
					// second start while the import runs.
					disableButtonForImport(true);
					// Fades out the previous run's four step rows and banner so the new run starts
					// from blank rows.
					if (!isFirstImport) {
						importDonePanel.disolveOut();
						for (int i = 0; i < 4; i++) {
							importStepResultPnl[i].disolveOut();
						}
					}
					isFirstImport = false;
					// Step 1 is shown as running at once; later steps are revealed by the model's
					// events.
					importStepResult[0].setForeground(colorInProgress);
					importStepResult[0].setText(IN_PROGRESS);
					importStepResultPnl[0].disolveIn();
					importStop.setEnabled(true);
					backupModel.startImport();
				}
			}
		});

		// Disk space is checked again at start, reading card usage and free space afresh, since
		// either may have changed after the file was chosen.
		startBackupBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (!validateDiskSpace(backupModel.getOutputArchive()))
					return;

				if (!isFirstBackup) {
					backupDonePanel.disolveOut();
					for (int i = 0; i < 5; i++) {
						exportStepResultPnl[i].disolveOut();
					}
				}
				isFirstBackup = false;
				disableButtonForExport(true);
				exportStepResult[0].setForeground(colorInProgress);
				exportStepResult[0].setText(IN_PROGRESS);
				exportStepResultPnl[0].disolveIn();
				exportStop.setEnabled(true);
				backupModel.startBackup();
			}
		});

		// Stopping an export asks no confirmation; controls are unlocked only when the model's
		// exportBackupDone event arrives.
		exportStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				backupModel.stopBackup();
			}
		});

		// Stopping an import asks first, since the message warns the card is left empty;
		// stopImport runs only on Yes.
		importStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				String message = "Stopping an import will result in an empty compact flash since the "
						+ "files beeing transfered will be corrupted.\nDo you want to stop the import?";
				if (JOptionPane.showConfirmDialog(BackupPanel.this, message,
						"Stop importation",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
					backupModel.stopImport();
				}

			}
		});

		// Each model event is matched by property name, and its new value is cast to the type its
		// setter expects; an unmatched name is ignored, and a value of another type would throw
		// ClassCastException.
		backupModel.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				if (event.getPropertyName().equals("downloadProgress")) {
					setDownloadProgress(((Double) event.getNewValue()).doubleValue());
				} else if (event.getPropertyName().equals("downloadProgressSize")) {
					setDownloadProgressSize(((Long) event.getNewValue()).longValue());
				} else if (event.getPropertyName().equals("archiveProgress")) {
					setArchiveProgress(((Double) event.getNewValue()).doubleValue());
				} else if (event.getPropertyName().equals("exportListRemoteFilesDone")) {
					// Boolean events carry a failure flag: true means the step failed, false that
					// it succeeded.
					setExportListRemoteFileDone(((Boolean) event.getNewValue()).booleanValue());
				} else if (event.getPropertyName().equals("exportCalculateSizeDone")) {
					setExportCalculateSizeDone(((Boolean) event.getNewValue()).booleanValue());
				} else if (event.getPropertyName().equals("exportDownloadDone")) {
					setExportDownloadFileDone(((Boolean) event.getNewValue()).booleanValue());
				} else if (event.getPropertyName().equals("exportValidateSizeDone")) {
					setExportValidateDownloadDone(((Boolean) event.getNewValue()).booleanValue());
				} else if (event.getPropertyName().equals("exportArchiveDone")) {
					setExportArchiveDone(((Boolean) event.getNewValue()).booleanValue());
				} else if (event.getPropertyName().equals("exportBackupDone")) {
					// exportBackupDone and importDone carry an Integer result code instead of a
					// flag.
					setExportBackupDone(((Integer) event.getNewValue()).intValue());
				} else if (event.getPropertyName().equals("importValidateDone")) {
					setImportValidateDone(((Boolean) event.getNewValue()).booleanValue());
				} else if (event.getPropertyName().equals("importArchiveTooBig")) {
					// importArchiveTooBig carries the archive size, shown against the card's
					// capacity.
					setImportArchiveTooBig(((Long) event.getNewValue()).longValue());
				} else if (event.getPropertyName().equals("importDeleteDone")) {
					setImportDeleteDone(((Boolean) event.getNewValue()).booleanValue());
				} else if (event.getPropertyName().equals("importUploadDone")) {
					setImportUploadDone(((Boolean) event.getNewValue()).booleanValue());
				} else if (event.getPropertyName().equals("importUploadProgress")) {
					setUploadProgress(((Double) event.getNewValue()).doubleValue());
				} else if (event.getPropertyName().equals("importUploadProgressSize")) {
					setUploadProgressSize(((Long) event.getNewValue()).longValue());
				} else if (event.getPropertyName().equals("importRefreshDone")) {
					setRefreshDone(((Boolean) event.getNewValue()).booleanValue());
				} else if (event.getPropertyName().equals("importDone")) {
					setImportDone(((Integer) event.getNewValue()).intValue());
				}
			}

		});

	}

	/**
	 * Keeps the required-space hint current: each DiskUsage event shows twice the used space, e.g.
	 * 3 GB used asks for at least 6 GB, the same factor validateDiskSpace enforces.
	 */
	@Override
	protected void initCardListener() {
		card.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				if (event.getPropertyName().equals("DiskUsage")) {
					DiskUsage newDiskUsage = (DiskUsage) event.getNewValue();
					exportRequiredSpace.setText("Ensure you have at least "
							+ U.formatDiskSize(2L * newDiskUsage.getUsedSpace())
							+ " available on your hard disk for the Export Process.");
				}
			}

		});
	}

	/**
	 * Builds the export widgets, seeds the charts at zero and hides every step row and the banner
	 * before laying them out.
	 */
	private void initBackupPanel() {
		exportTitle.setFont(titleFont);
		exportRequiredSpace.setFont(normalFont);

		exportSelectFile.setFont(normalFont);

		browsedOutputFile = new JTextField();
		browsedOutputFile.setPreferredSize(new Dimension(500, 25));
		browsedOutputFile.setEditable(false);

		browseOutputArchiveBtn = new JButton("Browse");

		// Start stays disabled until the browse listener accepts an output file.
		startBackupBtn.setEnabled(false);
		startBackupBtn.setFont(titleFont);

		exportStop.setFont(titleFont);
		exportStop.setForeground(colorError);
		exportStop.setEnabled(false);
		exportStopPnl.add(exportStop);


		// Both bars start as 0 done and 100 remaining; the setDownloadProgress(0) call below
		// rescales them at once to 0 and 1000.
		downloadChartElements[0] = new ChartElement("Progress", 0, new Color(57, 163, 59));
		downloadChartElements[1] = new ChartElement("ToDo", 100, Color.BLACK);
		vectorDownloadChartElements.add(downloadChartElements[0]);
		vectorDownloadChartElements.add(downloadChartElements[1]);
		downloadChart.setMinimumWidth(0);

		downloadProgress.setPreferredSize(new Dimension(80, 25));
		downloadProgress.setFont(normalFont);
		setDownloadProgress(0);

		archiveChartElements[0] = new ChartElement("Progress", 0, new Color(57, 163, 59));
		archiveChartElements[1] = new ChartElement("ToDo", 100, Color.BLACK);
		vectorArchiveChartElements.add(archiveChartElements[0]);
		vectorArchiveChartElements.add(archiveChartElements[1]);
		archiveChart.setMinimumWidth(0);

		archiveProgress.setPreferredSize(new Dimension(80, 25));
		archiveProgress.setFont(normalFont);
		setArchiveProgress(0);

		lblBackupDone.setFont(titleFont);
		lblBackupDone.setForeground(colorSuccess);

		// Generate export step label and result label, hide every result label
		exportStepLbl[0] = new JLabel("1 - Build file list");
		exportStepLbl[1] = new JLabel("2 - Calculate total size");
		exportStepLbl[2] = new JLabel("3 - Download files");
		exportStepLbl[3] = new JLabel("4 - Validate download");
		exportStepLbl[4] = new JLabel("5 - Build archive file");

		for (int i = 0; i < 5; i++) {
			exportStepLbl[i].setFont(normalFont);
			exportStepResult[i] = new JLabel();
			exportStepResult[i].setFont(normalFont);
			exportStepResultPnl[i] = new JXPanel();
		}
		// Row 3 (index 2) holds the download chart and size label, row 5 (index 4) the archive
		// chart; the other rows hold a text result label.
		exportStepResultPnl[0].add(exportStepResult[0]);
		exportStepResultPnl[1].add(exportStepResult[1]);
		exportStepResultPnl[2].add(downloadChart);
		exportStepResultPnl[2].add(downloadProgress);
		exportStepResultPnl[3].add(exportStepResult[3]);
		exportStepResultPnl[4].add(archiveChart);

		// All rows start hidden and are faded in one by one as the model reports each step.
		for (int i = 0; i < 5; i++) {
			exportStepResultPnl[i].disolveOut();
		}
		backupDonePanel.disolveOut();

		createBackupLayout();
	}

	/**
	 * Grid with three columns: header rows span all three, each step row puts its label in column
	 * 0 and its result panel across columns 1 and 2, and the banner takes the last row.
	 */
	private void createBackupLayout() {

		mainBackupPanel.setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(10, 3, 10, 0);
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.gridwidth = 3;

		// Top panel (titles)
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.CENTER;
		mainBackupPanel.add(exportTitle, constraints);
		// gridy is only ever incremented, so the order of the adds below is the top-to-bottom row
		// order.
		constraints.gridy++;
		mainBackupPanel.add(exportRequiredSpace, constraints);

		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridwidth = 1;
		constraints.gridy++;
		mainBackupPanel.add(exportSelectFile, constraints);
		constraints.gridx = 1;
		mainBackupPanel.add(browsedOutputFile, constraints);
		constraints.gridx = 2;
		mainBackupPanel.add(browseOutputArchiveBtn, constraints);

		JPanel boutonPanel = new JPanel();
		boutonPanel.add(startBackupBtn);
		boutonPanel.add(exportStopPnl);

		constraints.gridwidth = 3;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.anchor = GridBagConstraints.CENTER;
		mainBackupPanel.add(boutonPanel, constraints);

		constraints.anchor = GridBagConstraints.WEST;
		// Tighter insets for the step rows than for the header rows.
		constraints.insets = new Insets(2, 3, 2, 0);

		for (int i = 0; i < 5; i++) {
			// Label of the step
			constraints.gridwidth = 1;
			constraints.gridx = 0;
			constraints.gridy++;
			mainBackupPanel.add(exportStepLbl[i], constraints);
			// Result of the step
			constraints.gridx = 1;
			constraints.gridwidth = 2;
			mainBackupPanel.add(exportStepResultPnl[i], constraints);
		}

		backupDonePanel.add(lblBackupDone);
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.gridwidth = 3;
		constraints.gridx = 0;
		constraints.gridy++;
		mainBackupPanel.add(backupDonePanel, constraints);
	}

	/**
	 * Mirrors initBackupPanel for the four import steps and the upload chart.
	 */
	private void initImportPanel() {
		importTitle.setFont(titleFont);
		JLabel mainLbl = new JLabel("Select input file :");
		mainLbl.setFont(normalFont);
		browsedInputFile = new JTextField();
		browsedInputFile.setPreferredSize(new Dimension(500, 25));
		browsedInputFile.setEditable(false);
		browseInputArchiveBtn = new JButton("Browse Archive");

		importSelectFile.setFont(normalFont);
		startImportBtn = new JButton("Start Import Process");
		startImportBtn.setEnabled(false);
		startImportBtn.setFont(titleFont);
		importStop.setFont(titleFont);
		importStop.setForeground(colorError);

		importStepLbl[0] = new JLabel("1 - Validate size and video codeblock");
		importStepLbl[1] = new JLabel("2 - Delete remote files");
		importStepLbl[2] = new JLabel("3 - Upload files");
		importStepLbl[3] = new JLabel("4 - Refresh card content");

		for (int i = 0; i < 4; i++) {
			importStepLbl[i].setFont(normalFont);
			importStepResult[i] = new JLabel();
			importStepResult[i].setFont(normalFont);
			importStepResultPnl[i] = new JXPanel();
		}

		importStepResultPnl[0].add(importStepResult[0]);
		importStepResultPnl[1].add(importStepResult[1]);
		importStepResultPnl[2].add(uploadChart);
		importStepResultPnl[2].add(uploadProgress);
		importStepResultPnl[3].add(importStepResult[3]);

		lblImportDone.setFont(titleFont);
		lblImportDone.setForeground(colorSuccess);

		for (int i = 0; i < 4; i++) {
			importStepResultPnl[i].disolveOut();
		}

		uploadChartElements[0] = new ChartElement("Progress", 0, new Color(57, 163, 59));
		uploadChartElements[1] = new ChartElement("ToDo", 100, Color.BLACK);
		vectorUploadChartElements.add(uploadChartElements[0]);
		vectorUploadChartElements.add(uploadChartElements[1]);
		uploadChart.setMinimumWidth(0);

		uploadProgress.setFont(normalFont);
		uploadProgress.setPreferredSize(new Dimension(80, 25));

		// Draws the empty upload bar: 0 done and 1000 remaining.
		setUploadProgress(0);

		importDonePanel.disolveOut();

		importStopPnl.add(importStop);
		importStop.setEnabled(false);

		createImportLayout();
	}

	/**
	 * Same three-column grid as the export form; the anchor keeps its default centre for the
	 * header rows and switches to west for the step rows.
	 */
	private void createImportLayout() {
		// Now we start to add all components to the main panels
		mainImportPanel.setLayout(new GridBagLayout());

		importDonePanel.add(lblImportDone);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(10, 3, 10, 0);
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.gridwidth = 3;

		// Top panel (titles)
		constraints.gridy = 0;
		mainImportPanel.add(importTitle, constraints);
		constraints.gridy++;
		constraints.gridwidth = 1;
		mainImportPanel.add(importSelectFile, constraints);
		constraints.gridx = 1;
		mainImportPanel.add(browsedInputFile, constraints);
		constraints.gridx = 2;
		mainImportPanel.add(browseInputArchiveBtn, constraints);

		JPanel boutonPanel = new JPanel();
		boutonPanel.add(startImportBtn);
		boutonPanel.add(importStopPnl);
		constraints.gridwidth = 3;
		constraints.gridx = 0;
		constraints.gridy++;
		mainImportPanel.add(boutonPanel, constraints);

		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(2, 3, 2, 0);

		for (int i = 0; i < 4; i++) {
			// Label of the step
			constraints.gridwidth = 1;
			constraints.gridx = 0;
			constraints.gridy++;
			mainImportPanel.add(importStepLbl[i], constraints);
			// Result of the step
			constraints.gridx = 1;
			constraints.gridwidth = 2;
			mainImportPanel.add(importStepResultPnl[i], constraints);
		}
        importDonePanel.add(lblImportDone);
        importDonePanel.disolveIn();
        constraints.anchor = GridBagConstraints.CENTER;
		constraints.gridwidth = 3;
		constraints.gridx = 0;
		constraints.gridy++;
		mainImportPanel.add(importDonePanel, constraints);
	}

	/**
	 * Turns a progress fraction into bar sizes on a fixed 1000-unit total: 0.375 gives 375 done
	 * and 625 remaining, and the cast truncates, so 0.9999 gives 999. The same element objects are
	 * changed in place, then the vector is passed back to the chart and repainted.
	 */
	private void updateDownloadChart(double progress) {
		long totalSize = 1000;
		long downloadSize = (long) (totalSize * progress);
		// Update progress chart

		downloadChartElements[0].size = downloadSize;
		downloadChartElements[1].size = totalSize - downloadSize;
		downloadChart.setChartElements(vectorDownloadChartElements);
		downloadChart.repaint();
	}

	/**
	 * Same 1000-unit scaling as updateDownloadChart, applied to the archive bar.
	 */
	private void updateArchiveChart(double progress) {
		long totalSize = 1000;
		long downloadSize = (long) (totalSize * progress);
		// Update progress chart
		archiveChartElements[0].size = downloadSize;
		archiveChartElements[1].size = totalSize - downloadSize;
		archiveChart.setChartElements(vectorArchiveChartElements);

		archiveChart.repaint();
	}

	/**
	 * Same 1000-unit scaling, applied to the upload bar.
	 */
	private void updateUploadChart(double progress) {
		long totalSize = 1000;
		long downloadSize = (long) (totalSize * progress);
		// Update progress chart

		uploadChartElements[0].size = downloadSize;
		uploadChartElements[1].size = totalSize - downloadSize;
		uploadChart.setChartElements(vectorUploadChartElements);
		uploadChart.repaint();
	}

	// Controller method
	private void setDownloadProgress(double progress) {
		updateDownloadChart(progress);
	}

	/**
	 * Size text shown next to the download bar in row 3.
	 */
	private void setDownloadProgressSize(long size) {
		downloadProgress.setText(U.formatDiskSize(size));
	}

	private void setUploadProgress(double progress) {
		updateUploadChart(progress);
	}

	private void setUploadProgressSize(long size) {
		uploadProgress.setText(U.formatDiskSize(size));
	}

	/**
	 * Produces text such as Archive Progress : 37.50% from 0.375 and updates the bar with the same
	 * fraction.
	 */
	private void setArchiveProgress(double progress) {
		archiveProgress.setText("Archive Progress : " + decimalFormat.format(progress));

		updateArchiveChart(progress);
	}

	/**
	 * Export step 1: a failure marks it Not completed and reveals nothing further, while success
	 * marks it OK and shows step 2 as running; the same pattern repeats for later steps.
	 */
	private void setExportListRemoteFileDone(boolean is_failed) {
		if (is_failed) {
			exportStepResult[0].setForeground(colorError);
			exportStepResult[0].setText("Not completed");
		} else {
			exportStepResult[0].setForeground(colorSuccess);
			exportStepResult[0].setText("OK");
		}
		exportStepResultPnl[0].disolveIn();

		if (!is_failed) {
			exportStepResult[1].setForeground(colorInProgress);
			exportStepResult[1].setText(IN_PROGRESS);
			exportStepResultPnl[1].disolveIn();
		}
	}

	/**
	 * On success the download row is revealed with the done part of its bar in green, ready for
	 * the progress events that follow.
	 */
	private void setExportCalculateSizeDone(boolean is_failed) {
		if (is_failed) {
			exportStepResult[1].setForeground(colorError);
			exportStepResult[1].setText("Not completed");
		} else {
			exportStepResult[1].setForeground(colorSuccess);
			exportStepResult[1].setText("OK");
		}
		exportStepResultPnl[1].disolveIn();

		if (!is_failed) {
			downloadChartElements[0].color = colorSuccess;
			downloadChart.setChartElements(vectorDownloadChartElements);
			downloadChart.repaint();
			exportStepResultPnl[2].disolveIn();
		}
	}

	/**
	 * The download row has no text result: failure only turns the done part of the bar red, while
	 * success reveals step 4 as running.
	 */
	private void setExportDownloadFileDone(boolean is_failed) {
		if (is_failed) {
			downloadChartElements[0].color = colorError;
			downloadChart.setChartElements(vectorDownloadChartElements);
			downloadChart.repaint();
		} else {
			exportStepResult[3].setForeground(colorInProgress);
			exportStepResult[3].setText(IN_PROGRESS);
			exportStepResultPnl[3].disolveIn();
		}
	}

	/**
	 * Success reveals the archive row with the done part of its bar in green.
	 */
	private void setExportValidateDownloadDone(boolean is_failed) {
		if (is_failed) {
			exportStepResult[3].setForeground(colorError);
			exportStepResult[3].setText("Not completed");
		} else {
			exportStepResult[3].setForeground(colorSuccess);
			exportStepResult[3].setText("OK");
		}
		exportStepResultPnl[3].disolveIn();

		if (!is_failed) {
			archiveChartElements[0].color = colorSuccess;

			archiveChart.setChartElements(vectorArchiveChartElements);

			archiveChart.repaint();
			exportStepResultPnl[4].disolveIn();

		}
	}

	/**
	 * Only failure changes anything here, by turning the archive bar red; success is shown by the
	 * final banner.
	 */
	private void setExportArchiveDone(boolean is_failed) {
		if (is_failed) {
			archiveChartElements[0].color = colorError;
			archiveChart.setChartElements(vectorArchiveChartElements);
			archiveChart.repaint();
		}
	}

	/**
	 * Result codes: 0 success, 1 failure, 2 user cancel; any other value leaves the banner's
	 * previous text and colour. In every case the banner is shown, Stop is disabled and the
	 * controls are unlocked.
	 */
	private void setExportBackupDone(int result) {
		if (result == 1) {
			lblBackupDone.setForeground(colorError);
			lblBackupDone.setText("Not completed");
			backupDonePanel.setBorder(BorderFactory.createLineBorder(colorError, 5));
		} else if (result == 0) {
			lblBackupDone.setForeground(colorSuccess);
			lblBackupDone.setText("Export completed");
			backupDonePanel.setBorder(BorderFactory.createLineBorder(colorSuccess, 5));

		} else if (result == 2) {
			lblBackupDone.setForeground(colorWarning);
			lblBackupDone.setText("Export cancelled by the user");
			backupDonePanel.setBorder(BorderFactory.createLineBorder(colorWarning, 5));
		}
		backupDonePanel.disolveIn();
		exportStop.setEnabled(false);
		disableButtonForExport(false);
	}

	/**
	 * Import step 1; success shows step 2 as running.
	 */
	private void setImportValidateDone(boolean is_failed) {
		if (is_failed) {
			importStepResult[0].setForeground(colorError);
			importStepResult[0].setText("Not completed");
		} else {
			importStepResult[0].setForeground(colorSuccess);
			importStepResult[0].setText("OK");
		}
		importStepResultPnl[0].disolveIn();

		if (!is_failed) {
			importStepResult[1].setForeground(colorInProgress);
			importStepResult[1].setText(IN_PROGRESS);
			importStepResultPnl[1].disolveIn();
		}
	}

	/**
	 * Reports an oversized archive on step 1, next to the card's disk size; it does not reveal
	 * step 2, and the controls stay locked until importDone arrives.
	 */
	private void setImportArchiveTooBig(long archiveSize) {
		importStepResult[0].setForeground(colorError);
		importStepResult[0].setText("Archive too big : " + U.formatDiskSize(archiveSize)
				+ " while card can hold " + U.formatDiskSize(card.getDiskSize()));
		importStepResultPnl[0].disolveIn();
	}

	/**
	 * Success reveals the upload row with the done part of its bar set to green.
	 */
	private void setImportDeleteDone(boolean is_failed) {
		if (is_failed) {
			importStepResult[1].setForeground(colorError);
			importStepResult[1].setText("Not completed");
		} else {
			importStepResult[1].setForeground(colorSuccess);
			importStepResult[1].setText("OK");
		}
		importStepResultPnl[1].disolveIn();

		if (!is_failed) {
			uploadChartElements[0].color = colorSuccess;
			uploadChart.setChartElements(vectorUploadChartElements);
			importStepResultPnl[2].disolveIn();
		}
	}

	/**
	 * As with the download row, failure only turns the bar red and success shows the refresh step
	 * as running.
	 */
	private void setImportUploadDone(boolean is_failed) {
		if (is_failed) {
			uploadChartElements[0].color = colorError;
			uploadChart.setChartElements(vectorUploadChartElements);
			uploadChart.repaint();
		}

		if (!is_failed) {
			importStepResult[3].setForeground(colorInProgress);
			importStepResult[3].setText(IN_PROGRESS);
			importStepResultPnl[3].disolveIn();
		}
	}
	
	/**
	 * Last import step; the banner is shown separately by setImportDone.
	 */
	private void setRefreshDone(boolean is_failed) {
		if (is_failed) {
			importStepResult[3].setForeground(colorError);
			importStepResult[3].setText("Not completed");
		} else {
			importStepResult[3].setForeground(colorSuccess);
			importStepResult[3].setText("OK");
		}
		importStepResultPnl[3].disolveIn();
	}

	/**
	 * Result codes: 0 success, 1 failure; any other value is treated as a user cancel. Only on
	 * success is the media browser asked to re-sort its video, audio and clip lists.
	 */
	private void setImportDone(int result) {
		if (result == 1) {
			lblImportDone.setForeground(colorError);
			lblImportDone.setText("Not completed");
			importDonePanel.setBorder(BorderFactory.createLineBorder(colorError, 5));
		} else if (result == 0) {
			lblImportDone.setForeground(colorSuccess);
			lblImportDone.setText("Import completed");
			importDonePanel.setBorder(BorderFactory.createLineBorder(colorSuccess, 5));
			
			//refresh list of files
			HMPUtility.getInstance().getMediaBrowserPanel().callSortVideoFunction();
			HMPUtility.getInstance().getMediaBrowserPanel().callSortAudioFunction();		
			HMPUtility.getInstance().getMediaBrowserPanel().callSortClipListFunction();		
		} else {
			lblImportDone.setForeground(colorWarning);
			lblImportDone.setText("Import cancelled by the user");
			importDonePanel.setBorder(BorderFactory.createLineBorder(colorWarning, 5));
		}
		importStop.setEnabled(false);
		importDonePanel.disolveIn();
		disableButtonForImport(false);

	}

	/**
	 * Locks or unlocks controls through HMPUtility.getInstance() and, on this panel, the Import
	 * toggle, Browse and Start; the Export toggle stays usable, since it selects the current view.
	 */
	private void disableButtonForExport(boolean isBusy) {
		HMPUtility.getInstance().disableButtonForBackupProcess(isBusy);
		menuImport.setEnabled(!isBusy);
		browseOutputArchiveBtn.setEnabled(!isBusy);
		startBackupBtn.setEnabled(!isBusy);
	}

	/**
	 * Import counterpart: locks the Export toggle, the archive Browse button and Start.
	 */
	private void disableButtonForImport(boolean isBusy) {
		HMPUtility.getInstance().disableButtonForBackupProcess(isBusy);
		menuBackup.setEnabled(!isBusy);
		browseInputArchiveBtn.setEnabled(!isBusy);
		startImportBtn.setEnabled(!isBusy);
	}

	/**
	 * Returns false only after telling the user that free space is below twice the card's used
	 * space. The root is the path up to and including the first separator, so C:\x\a.mhb gives C:\
	 * and /home/u/a.mhb gives /. Free space comes in kilobytes and is multiplied by 1024 to
	 * compare in bytes; e.g. 4 GB used needs 8 GB, so 5 GB free fails. If any step throws, the
	 * error is logged and the check passes.
	 */
	private boolean validateDiskSpace(File destinationFile) {
		String fullPath = destinationFile.getAbsolutePath();
		String driveLetter = fullPath.substring(0, fullPath.indexOf(File.separator) + 1);
		try {
			long freespaceInBytes = 1024L * FileSystemUtils.freeSpaceKb(driveLetter);

			long requiredSpace = 2L * card.getDiskUsage().getUsedSpace();
			if (requiredSpace > freespaceInBytes) {
				String message = "Not enough free space.\n\nExport requires " + U.formatDiskSize(requiredSpace)
						+ " while there is " + U.formatDiskSize(freespaceInBytes)
						+ " of free space on drive " + driveLetter + ".\n"
						+ "Do some cleanup or select an other drive.";
				JOptionPane.showMessageDialog(this, message, "No enough free space", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			log.info("validateDiskSpace - Selected file: " + fullPath + " there is " + freespaceInBytes
					+ " kb of freespace on drive " + driveLetter);
		} catch (Exception e) {
			log.error("validateDiskSpace - Unable to determine freespace on drive " + driveLetter);
		}
		return true;
	}

	/**
	 * Directories pass so the chooser can navigate into them; files pass only if the name ends in
	 * .mhb in any letter case.
	 */
	public static class ArchiveFileFilter extends FileFilter {
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			} else {
				return f.getName().toLowerCase().endsWith(".mhb");
			}
		}

		/**
		 * Text shown in the chooser's file-type list.
		 */
		public String getDescription() {
			return "HMP-1801 Backup file (*.mhb)";
		}
	}

}
