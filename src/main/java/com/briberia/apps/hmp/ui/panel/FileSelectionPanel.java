/*
 * Lets the user pick files through a file chooser, wraps each one as a FileEntry tied to a
 * Validator, and lists them with icons and a status line that follow validation progress. A
 * background thread validates one pending entry per pass and then asks the event thread to run
 * updateFileList. updateFileList rebuilds the list model, counts valid, erroneous and pending
 * entries, and enables Accept only when there is at least one entry and none is pending. Selecting
 * a row passes that file to the details accessory. The last used directory for each type is kept
 * in a properties file.
 */
package com.briberia.apps.hmp.ui.panel;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.panels.ExtraDetailsAccessory;
import com.briberia.apps.hmp.panels.FileSelectionAccessory;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.work.ui.panel.WorkQueuePanel;
import com.briberia.apps.hmp.work.validation.Validator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class FileSelectionPanel extends JPanel {

	private static final long serialVersionUID = -4959445634356708903L;

	private static final Logger log = Logger.getLogger(FileSelectionPanel.class);

	/**
	 * Resolved through HMPUtility.getConfigPath; it holds one key per type, written as type +
	 * ".path".
	 */
	private static final String CONFIG_FILE = "hmp-fs.conf";

	private static final Border inner = new EmptyBorder(2, 2, 2, 2);
	private static final Border outer1 = new LineBorder(Color.DARK_GRAY, 1);
	private static final Border outer2 = new LineBorder(Color.WHITE, 1);

	/**
	 * Both cell borders are a 1-pixel line plus 2 pixels of padding, so a cell keeps its size when
	 * it is selected or deselected.
	 */
	private static final Border SELECTED_BORDER = BorderFactory.createCompoundBorder(outer1, inner);
	private static final Border UNSELECTED_BORDER = BorderFactory.createCompoundBorder(outer2, inner);

	public static final Color SELECTED_COLOR = new Color(200, 200, 210);
	public static final Color UNSELECTED_COLOR = Color.WHITE;

	/**
	 * Stays null until setFileRenderer is called; getFileRenderer then falls back to the default
	 * renderer.
	 */
	private ListCellRenderer cellRenderer;

	protected JList fileList;
	private JFileChooser fileChooser;

	/**
	 * The chooser's last approved selection, which startFileBrowsing preselects when the dialog
	 * opens again.
	 */
	private File[] files;
	private JLabel statusLabel;
	protected JLabel pathLabel;
	protected JButton acceptButton;
	private JButton cancelButton;

	/**
	 * Read by both the event thread and the validator thread; the thread takes one snapshot of the
	 * reference per pass.
	 */
	private FileEntry[] entries;

	protected JButton browse;
	protected JButton clear;

	protected JComponent detailsPanel;
	protected JComponent optionsPanel;

	protected Validator validator = null;

	/**
	 * Cleared only by cleanup, which then joins the thread.
	 */
	private boolean validatorRunning = true;
	// validates one pending entry per pass, idling longer once all entries are validated
	private Thread validatorThread = new Thread(null, null, "File Selection Validator Thread") {
		public void run() {
			try {
				while (validatorRunning) {
					boolean sleep = true;
					int count = 0;

					// Reading the field once means that if processSelectedFiles or cleanup
					// replaces the array, the pass in progress is not affected; a null array just
					// idles.
					final FileEntry[] current = entries;
					if (current != null) {
						for (int i = 0; i < current.length; i++) {
							count++;

							if (!current[i].isValidated()) {
								// Validation runs here on the background thread so that a slow
								// check does not block the UI.
								current[i].validate();

								// The refresh reads the entries field when it runs, not the
								// snapshot, so it shows whatever list is current at that moment.
								EventQueue.invokeLater(new Runnable() {
									public void run() {
										// enabled/disable stuff as necessary
										updateFileList(entries);
									}
								});

								sleep = false;
								break;
							}
						}
						if (count == current.length) {
							sleep = true;
						}
					}
					// When sleep is false the next pending entry is taken after 50 ms; otherwise
					// the thread waits a full second.
					sleep(sleep ? 1000 : 50);
				}
			} catch (Exception e) {
				// Any exception, including an InterruptedException from sleep, ends the loop and
				// the thread for good.
				log.error(e);
			}
			log.debug("File Selection Validator Thread - STOPPING");
		}
	};

	/**
	 * Repaints on every throbber frame so that the animated icon of unvalidated rows moves; it is
	 * registered in the constructor.
	 */
	private ImageCache.ImageListener throbberListener = new ImageCache.ImageListener() {
		public void imageChanged(ImageCache.SmartImage image) {
			if (fileList != null)
				fileList.repaint();
		}
	};

	/**
	 * The order matters: the validator is set before the components are built, and the components
	 * exist before the thread starts, so updateFileList calls from the thread find fileList and
	 * acceptButton.
	 */
	public FileSelectionPanel(Validator validator) {
		setValidator(validator);
		initComponent();
		ImageManager.smallThrobber2.addImageListener(throbberListener);
		validatorThread.start();
	}

	protected void setValidator(Validator validator) {
		this.validator = validator;
	}

	/**
	 * clearFileList installs an empty model, which disables Accept and sets the status to "You
	 * have not selected any files." (getValidMessage(0) followed by getErrorString(0) = ".").
	 */
	protected void initComponent() {
		setLayout(new BorderLayout());
		add(getBrowsePanel(), BorderLayout.NORTH);
		add(getFileListPanel(), BorderLayout.CENTER);
		add(getSidePanel(), BorderLayout.EAST);
		add(getButtonPanel(), BorderLayout.SOUTH);

		clearFileList();
		setPath("");
	}

	protected JComponent getFileListPanel() {
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());

		// Single selection lets the listener work from one selected index.
		fileList = new JList();
		fileList.setEnabled(true);
		fileList.setCellRenderer(getFileRenderer());
		fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fileList.setLayoutOrientation(JList.VERTICAL);
		fileList.addListSelectionListener(getListSelectionListener());

		JScrollPane scrollPane = new JScrollPane(fileList);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		pathLabel = new JLabel();
		pathLabel.setBorder(new EmptyBorder(9, 0, 9, 0));
		p.add(pathLabel, BorderLayout.NORTH);
		p.add(scrollPane, BorderLayout.CENTER);
		p.add(getStatusPanel(), BorderLayout.SOUTH);

		p.setBorder(new EmptyBorder(9, 22, 9, 22));

		return p;
	}

	private ListSelectionListener getListSelectionListener() {
		return new ListSelectionListener() { // Listen for changes in the selection
			public void valueChanged(ListSelectionEvent e) {

				int selectedIndex = -1;

				boolean adjusting = e.getValueIsAdjusting();

				// Events fired while the selection is still being adjusted are skipped; only the
				// final one is handled.
				if (!adjusting) {
					selectedIndex = fileList.getSelectedIndex();

					// The index is -1 when the model is replaced or emptied, so the accessory is
					// cleared as well.
					if (selectedIndex < 0) {
						log.debug("No items are selected!");
						if (detailsPanel instanceof FileSelectionAccessory) {
							((FileSelectionAccessory) detailsPanel).clearSelection();
						}
					}
					else {
						log.debug("File " + selectedIndex + " is selected!");
						FileEntry selectedEntry = (FileEntry) fileList.getSelectedValue();
						if (selectedEntry != null && detailsPanel instanceof FileSelectionAccessory) {
							((FileSelectionAccessory) detailsPanel).setFile(selectedEntry.getFile());
						}
					}
				}
			}
		};
	}

	/**
	 * Returns the live array, not a copy; it is null before any selection and after cleanup.
	 */
	public FileEntry[] getFileEntries() {
		return entries;
	}

	protected JComponent getStatusPanel() {
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());

		statusLabel = new JLabel();
		p.add(statusLabel, BorderLayout.NORTH);
		p.setBorder(new EmptyBorder(9, 0, 6, 0));
		return p;
	}

	protected JComponent getSidePanel() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

		// Selection updates reach this panel only through the FileSelectionAccessory instanceof
		// checks.
		detailsPanel = new ExtraDetailsAccessory();
		p.add(detailsPanel);
		p.add(Box.createVerticalStrut(15));
		// Both getVideoFormat methods delegate here, and only while it is a VideoFormatPanel.
		optionsPanel = new VideoFormatPanel();
		p.add(optionsPanel);
		p.add(Box.createVerticalGlue());

		return p;
	}

	protected JComponent getButtonPanel() {
		JPanel bu = new JPanel();
		bu.setLayout(new BoxLayout(bu, BoxLayout.X_AXIS));

		acceptButton = new JButton("Accept");
		cancelButton = new JButton("Cancel");

		// Both buttons share the same 140x30 preferred and minimum size.
		Dimension d = new Dimension(140, 30);

		acceptButton.setPreferredSize(d);
		acceptButton.setMinimumSize(d);
		acceptButton.setIcon(WorkQueuePanel.loadIcon("images/x-accept.png"));

		cancelButton.setPreferredSize(d);
		cancelButton.setMinimumSize(d);
		cancelButton.setIcon(WorkQueuePanel.loadIcon("images/x-cancel.png"));

		bu.add(Box.createHorizontalGlue());
		bu.add(acceptButton);
		bu.add(Box.createHorizontalStrut(3));
		bu.add(cancelButton);
		bu.setBorder(new EmptyBorder(20, 9, 9, 9));

		return bu;
	}

	/**
	 * Adds a listener rather than replacing one, so calling this twice registers two listeners.
	 */
	public void setAcceptActionListener(ActionListener al) {
		acceptButton.addActionListener(al);
	}

	public void setCancelActionListener(ActionListener al) {
		cancelButton.addActionListener(al);
	}

	/**
	 * Walks the chooser's component tree recursively and disables any button whose icon is the
	 * same object as the look and feel's new-folder icon; the match is by identity, not by
	 * equality.
	 */
	private void disableNewFolderButton(Container c) {
		int len = c.getComponentCount();
		for (int i = 0; i < len; i++) {
			Component comp = c.getComponent(i);
			if (comp instanceof JButton) {
				JButton b = (JButton) comp;
				Icon icon = b.getIcon();
				if (icon != null && icon == UIManager.getIcon("FileChooser.newFolderIcon"))
					b.setEnabled(false);
			} else if (comp instanceof Container)
				disableNewFolderButton((Container) comp);
		}
	}

	/**
	 * Takes effect at once if the list already exists; otherwise it is stored for getFileListPanel
	 * to pick up.
	 */
	public void setFileRenderer(ListCellRenderer listRenderer) {
		cellRenderer = listRenderer;
		if (fileList != null)
			fileList.setCellRenderer(listRenderer);
	}

	public ListCellRenderer getFileRenderer() {
		return cellRenderer != null ? cellRenderer : getDefaultFileRenderer();
	}

	private ListCellRenderer getDefaultFileRenderer() {
		return new ListCellRenderer() {
			// Builds a new label for each call: a valid or invalid icon once the entry is
			// validated, the animated throbber before that.
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel lab = new JLabel();
				FileEntry fe = (FileEntry) value;

				lab.setText(fe.getFilename());

				if (fe.isValidated()) {
					if (fe.isValid())
						lab.setIcon(WorkQueuePanel.loadIcon("images/x-valid.png"));
					else
						lab.setIcon(WorkQueuePanel.loadIcon("images/x-invalid.png"));
				} else {
					lab.setIcon(ImageManager.smallThrobber2);
				}

				lab.setToolTipText(fe.getTooltip());
				lab.setOpaque(true);

				if (isSelected) {
					lab.setBackground(SELECTED_COLOR);
					lab.setBorder(SELECTED_BORDER);
				} else {
					lab.setBackground(UNSELECTED_COLOR);
					lab.setBorder(UNSELECTED_BORDER);
				}

				return lab;
			}
		};
	}

	/**
	 * Created lazily on first use. A chooser supplied through setFileChooser is used as it is,
	 * without the new-folder button being disabled.
	 */
	public JFileChooser getFileChooser() {
		if (fileChooser == null)
			fileChooser = getDefaultFileChooser();
		return fileChooser;
	}

	public void setFileChooser(JFileChooser fileChooser) {
		this.fileChooser = fileChooser;
	}

	private JFileChooser getDefaultFileChooser() {
		JFileChooser fc = new JFileChooser();
		// The new-folder button is disabled before the chooser is ever shown.
		disableNewFolderButton(fc);
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setFileHidingEnabled(true);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Multi-selection is the default; processSelectedFiles checks the mode before reading the
		// selection.
		fc.setMultiSelectionEnabled(true);
		fc.setSize(600, 400);
		return fc;
	}

	protected ActionListener getBrowseButtonListener() {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startFileBrowsing(FileSelectionPanel.this);
			}
		};
	}

	protected ActionListener getClearButtonListener() {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearFileList();

				if (detailsPanel instanceof ExtraDetailsAccessory) {
					((ExtraDetailsAccessory) detailsPanel).clearSelection();
				}
			}
		};
	}

	protected JComponent getBrowsePanel() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));

		browse = new JButton("Select Files");
		clear = new JButton("Clear All");

		browse.addActionListener(getBrowseButtonListener());
		browse.setIcon(WorkQueuePanel.loadIcon("images/x-browse.png"));

		clear.addActionListener(getClearButtonListener());
		clear.setIcon(WorkQueuePanel.loadIcon("images/x-clear-all.png"));

		p.add(browse);
		p.add(Box.createHorizontalStrut(15));
		p.add(clear);
		p.setBorder(new EmptyBorder(9, 22, 9, 9));

		return p;
	}

	/**
	 * In single-selection mode the one selected file is wrapped in an array. A non-empty selection
	 * replaces entries with fresh FileEntry objects, all shown as pending until the thread
	 * validates them. An empty selection disables Accept, clears the list and drops entries.
	 * Errors are only logged.
	 */
	private void processSelectedFiles(JFileChooser fc) {
		try {
			if (!fc.isMultiSelectionEnabled()) {
				files = new File[]{ fc.getSelectedFile() };
			}
			else {
				files = fc.getSelectedFiles();
			}

			if (files != null && files.length > 0) {
				log.debug("Received file(s)...");

				// The new entries replace the old ones; the validator thread picks them up on its
				// next pass.
				entries = FileEntry.getEntries(files, validator);

				// Only the first file's parent is shown; for example, selecting dir/a.avi and
				// dir/b.avi shows dir.
				setPath(files[0].getParent());

				if (files.length == 1) {
					log.debug("Single file selection: " + files[0]);
				} else {
					log.debug("Multiple selection: " + files.length + " files");
					for (int i = 0; i < files.length; i++)
						log.debug(" > File: " + files[i]);
				}

				updateFileList(entries);

			} else {
				acceptButton.setEnabled(false);
				clearFileList();
				entries = null;
			}
		} catch (Exception e) {
			log.error("Error: ", e);
		}
	}

	/**
	 * Returns null when optionsPanel is not a VideoFormatPanel.
	 */
	public VideoFormat getVideoFormat(File file) {
		VideoFormat vf = null;
		if (optionsPanel instanceof VideoFormatPanel) {
			vf = ((VideoFormatPanel) optionsPanel).getVideoFormat(file);
		}

		return vf;
	}

	public VideoFormat getVideoFormat() {
		VideoFormat vf = null;
		if (optionsPanel instanceof VideoFormatPanel) {
			vf = ((VideoFormatPanel) optionsPanel).getVideoFormat();
		}

		return vf;
	}

	/**
	 * Only APPROVE_OPTION changes the panel; cancelling leaves the current list and entries as
	 * they are.
	 */
	public void startFileBrowsing(Component comp) {
		JFileChooser fc = getFileChooser();

		if (files != null) {
			fc.setSelectedFiles(files);
		}

		int returnVal = fc.showOpenDialog(comp);

		log.debug("Returned: " + returnVal);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			processSelectedFiles(fc);
		} else if (returnVal == JFileChooser.CANCEL_OPTION) {
			log.debug("JFileChooser.CANCEL_OPTION");
		}
	}

	protected void clearFileList() {
		updateFileList(null);
	}

	/**
	 * The parameter shadows the field. For example, with 3 entries where 1 is valid, 1 is invalid
	 * and 1 is pending: Accept is disabled and the status is "Validating... 2/3 files (1 file is
	 * erroneous)."
	 */
	protected void updateFileList(FileEntry[] entries) {
		DefaultListModel dlm = null;

		int i, validEntries = 0, errorEntries = 0, notValidatedEntries = 0;

		if (entries != null) {
			dlm = new DefaultListModel();

			for (i = 0; i < entries.length; i++) {
				if (entries[i].isValidated()) {
					if (entries[i].isValid())
						validEntries++;
					else
						errorEntries++;
				} else {
					notValidatedEntries++;
				}
				dlm.addElement(entries[i]);
			}
			fileList.setModel(dlm);
		} else {
			fileList.setModel(new DefaultListModel());
		}
		// Erroneous entries do not block Accept; only pending entries or an empty list do.
		acceptButton.setEnabled(validEntries + errorEntries > 0 && notValidatedEntries == 0);

		if (notValidatedEntries > 0) {
			setStatus(getNotValidatedString(notValidatedEntries, validEntries + errorEntries + notValidatedEntries) + getErrorString(errorEntries));
		} else {
			// For example, 2 validated entries with no errors give "You have selected 2 files."
			setStatus("You have " + getValidMessage(validEntries + errorEntries) + getErrorString(errorEntries));
		}
	}

	/**
	 * Does nothing until getFileListPanel has created the label.
	 */
	protected void setPath(String path) {
		if (pathLabel != null) {
			pathLabel.setText("<html><b>Path:</b> " + path + "</html>");
		}
	}

	protected void clearStatus() {
		setStatus("");
	}

	protected void setStatus(String status) {
		if (statusLabel != null) {
			statusLabel.setText("<html><b>Status:</b> " + status + "</html>");
		}
	}

	protected String getValidMessage(int entries) {
		String status = null;

		if (entries == 0) {
			status = "not selected any files";
		} else if (entries == 1) {
			status = "selected 1 file";
		} else
			status = "selected " + entries + " files";

		return status;
	}

	protected String getErrorString(int errorEntries) {
		String errorMsg = ".";
		if (errorEntries == 1)
			errorMsg = " (" + errorEntries + " file is erroneous).";
		else if (errorEntries > 1)
			errorMsg = " (" + errorEntries + " files are erroneous).";

		return errorMsg;
	}

	/**
	 * entries is the total count, so the first number shown is how many entries are already
	 * validated.
	 */
	protected String getNotValidatedString(int notValidatedEntries, int entries) {
		String notValidated = null;

		if (entries == 1)
			notValidated = "Validating... " + (entries - notValidatedEntries) + "/" + entries + " file";
		else {
			notValidated = "Validating... " + (entries - notValidatedEntries) + "/" + entries + " files";
		}

		return notValidated;
	}

	/**
	 * A null type or a missing key leaves the chooser's current directory unchanged.
	 */
	public void loadLastPath(String type) {
		String path = null;
		File file = null;

		if (type != null)
			path = loadPathProperty(type);

		if (path != null) {
			file = new File(path);
			getFileChooser().setCurrentDirectory(file);
		}
	}

	/**
	 * Stores the parent directory of the chooser's selected file under the given type.
	 */
	public void saveLastPath(String type) {
		File file = null;

		if (type != null)
			file = fileChooser.getSelectedFile();

		if (file != null) {
			savePathProperty(type, file.getParent());
		}
	}

	/**
	 * Reads the whole config file on each call. If the file is missing or cannot be read, the
	 * error is logged and null is returned. For example, type "video" looks up "video.path".
	 */
	public String loadPathProperty(String type) {

		Properties hmpFsProperties = new Properties();
		InputStream is = null;
		String path = null;

		try {
			String filename = HMPUtility.getConfigPath(CONFIG_FILE);

			is = new FileInputStream(filename);
			hmpFsProperties.load(is);
			is.close();

			path = hmpFsProperties.getProperty(type + ".path");

		} catch (IOException e) {
			log.error("Error: ", e);
		}

		log.debug("Loading path: " + type + ", '" + path + "'");

		return path;
	}

	public void clearAccessorySelection() {
		if (detailsPanel instanceof FileSelectionAccessory) {
			((FileSelectionAccessory) detailsPanel).clearSelection();
		}
	}

	/**
	 * A read-modify-write cycle. It creates the file if it does not exist so that load succeeds on
	 * the first save, then changes one key and rewrites every key, which keeps the paths stored
	 * for other types.
	 */
	public void savePathProperty(String type, String path) {

		Properties hmpFsProperties = new Properties();
		InputStream is = null;
		OutputStream os = null;
		File filePath = null;

		log.debug("Saving path: " + type + ", '" + path + "'");

		try {
			String filename = HMPUtility.getConfigPath(CONFIG_FILE);
			filePath = new File(filename);

			if (!filePath.exists()) {
				filePath.createNewFile();
			}

			is = new FileInputStream(filePath);

			hmpFsProperties.load(is);
			is.close();

			hmpFsProperties.setProperty(type + ".path", path);

			os = new FileOutputStream(filename);
			// The current date is written as the header comment of the properties file.
			hmpFsProperties.store(os, new Date().toString());
			os.close();

		} catch (IOException e) {
			log.error("Error: ", e);
		}
	}

	/**
	 * Stops the thread and waits for it before clearing anything, so no validation or scheduled
	 * refresh runs against entries that are being torn down; it then detaches the validator from
	 * every entry.
	 */
	public void cleanup() {
		if (validatorThread.isAlive()) {
			validatorRunning = false;
			try {
				validatorThread.join();
			} catch (Exception e) {
				log.error(e);
			}
		}

		if (fileList != null) {
			// The cast holds because updateFileList always installs a DefaultListModel.
			DefaultListModel dlm = (DefaultListModel) fileList.getModel();

			dlm.clear();
		}

		validator = null;

		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				entries[i].setValidator(null);
			}
		}
		entries = null;
	}
}
