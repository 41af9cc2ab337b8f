/*
 * Shows a two-step Swing dialog whose center area displays one panel from panels at a time,
 * indexed by selectedPanel. The Prev and Next actions route through showPrevScreen and
 * showNextScreen into setStep. setStep swaps the panel, enables the navigation buttons by
 * position, rebuilds the button row and repacks the dialog. Escape and Enter are bound at the root
 * pane to actions built around the Cancel and Next buttons. setSelectedFile only keeps a file it
 * can open, and the two nested classes adjust listing and approval for paths beginning with two
 * backslashes.
 */
package com.briberia.apps.hmp.Import;

import com.briberia.apps.hmp.FireButtonClickAction;
import com.briberia.apps.hmp.JDialogAnimated;
import com.briberia.apps.hmp.xImport.QueueTask;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileSystemView;

import org.apache.log4j.Logger;

public class ImportWizard extends JDialogAnimated {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(ImportWizard.class);

	private Font titleFont = new Font("Arial", Font.BOLD, 16);
	private Font instructionFont = new Font("Arial", Font.PLAIN, 12);
	/**
	 * Step panels in display order; setStep's range check and its button enabling both depend on
	 * the size of this list.
	 */
	protected Vector<JPanel> panels = new Vector<JPanel>();

	protected JPanel north = new JPanel(new FlowLayout(FlowLayout.RIGHT));

	/**
	 * Replaced by a new panel in the constructor; this first instance is only read for its
	 * preferred size when the first step is sized.
	 */
	protected JPanel center = new JPanel(new FlowLayout(FlowLayout.CENTER));
	protected JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));

	protected Font boldFont = new Font("Arial", Font.BOLD, 13);	
	protected Font bodyFont = new Font("Arial", Font.PLAIN, 12);

	protected JButton cancelBtn = null;
	protected JButton prevBtn = null;
	protected JButton nextBtn = null;
	protected JButton browseBtn = new JButton("Browse");

	protected JLabel titleLbl = new JLabel("Import");

	protected JCheckBox chkboxSave = new JCheckBox("Save generated Essence to source directory after import");
	protected JCheckBox chkboxOverwrite = new JCheckBox("Overwrite UID if exists on card");

	protected JFileChooser fileChooser = new JFileChooser();

	/**
	 * Index into panels of the step on screen; setStep only stores values from 0 to panels.size()
	 * - 1.
	 */
	protected int selectedPanel = 0;

	protected File selectedFile = null;
	protected File lastDirectorySelected = null;
	
	protected QueueTask importTask = null;
	
	/**
	 * Buttons built from this Action share its enabled state, so disabling it affects every such
	 * button.
	 */
	Action PrevAction = new AbstractAction("Prev") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			showPrevScreen();
		}
	};
	
	Action NextAction = new AbstractAction("Next") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			showNextScreen();
		}
	};
	
	Action CancelAction = new AbstractAction("Cancel") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	};

	/**
	 * createNewFolder delegates to the platform default view returned by getFileSystemView, while
	 * getFiles adds a direct directory listing for paths starting with two backslashes.
	 */
	class UncFileSystemView extends FileSystemView {
	    public File createNewFolder(File containingDir) throws IOException {
	        return getFileSystemView().createNewFolder(containingDir);
	    }
	    
	    public File[] getFiles(File d, boolean f) {
	        File[] files = super.getFiles(d, f);
	        // For UNC paths the default listing may come back empty, so list the directory directly
	        if (d == null || ((files != null) && (files.length != 0))) {
	    		return files;
	    	}

	    	String currentPath = d.getPath();
	    	if (!currentPath.startsWith("\\\\")) {
	    		 return files;
	    	}

	    	// listFiles returns null when the directory cannot be read, so this method can hand
	    	// null back to its caller.
	    	files = new File(d.getAbsolutePath()).listFiles();
	    	
	        return files;
	    }
	}


	public ImportWizard(Frame owner) {
		super(owner, "");

		setLayout(new BorderLayout());
		titleLbl.setFont(titleFont);
		this.north.add(titleLbl);
		this.panels.removeAllElements();

		this.panels.add(new JPanel());
		this.panels.add(new JPanel());

		File f = null;
		
		this.selectedPanel = 0;
		JPanel panel = this.panels.get(0);
		panel.setPreferredSize(new Dimension(420, 250));
		// Copies the preferred size of the initial center panel, which is still empty here because
		// center is replaced a few lines further down.
		panel.setMinimumSize(this.center.getPreferredSize());

		
		JLabel selectFileLbl = new JLabel("Select file");
		selectFileLbl.setFont(instructionFont);
		panel.add(selectFileLbl);
		
		panel.add(browseBtn);


		this.panels.get(1).add(new JLabel("Step 2"));
		this.center = new JPanel(new FlowLayout());
		this.center.add(this.panels.get(this.selectedPanel));

		// The buttons must exist before the key bindings and buildSouthButtons, since both use
		// these references.
		this.cancelBtn = new JButton(CancelAction);
		this.prevBtn = new JButton(PrevAction);
		this.nextBtn = new JButton(NextAction); 

		// WHEN_IN_FOCUSED_WINDOW makes Escape and Enter act whichever child component holds focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
		getRootPane().getActionMap().put("Cancel", new FireButtonClickAction(cancelBtn));
		
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Next");
		getRootPane().getActionMap().put("Next", new FireButtonClickAction(nextBtn));

		// The dialog opens on the first step, so there is nothing to go back to yet.
		this.PrevAction.setEnabled(false);
		this.NextAction.setEnabled(true);

		buildSouthButtons();

		add(this.north, BorderLayout.NORTH);
		add(this.center, BorderLayout.CENTER);
		add(this.south, BorderLayout.SOUTH);
	}

	/**
	 * A regular file is replaced by its parent, so a path to a clip inside a folder makes the
	 * chooser open in that folder; null leaves the chooser unchanged.
	 */
	public void setBrowseStartDirectory(File file) {
		if (file == null) {
			return;
		}

		if (file.isFile()) {
			file = file.getParentFile();
		}
		
		this.fileChooser.setCurrentDirectory(file);
		
		this.lastDirectorySelected = file;
	}
	
	protected void buildSouthButtons() {
		// Clearing first keeps repeated calls, one per step change, from stacking duplicate
		// buttons in the row.
		this.south.removeAll();

		this.south.add(this.prevBtn);
		this.south.add(this.nextBtn);
		this.south.add(Box.createHorizontalStrut(15));
		this.south.add(this.cancelBtn);

		validate();
		repaint();
	}

	public void showPrevScreen() {
		// getStep is never negative, so this always calls setStep; at step 0 the target -1 fails
		// setStep's range check, and only the buttons are refreshed.
		if (getStep() >= 0) {
			setStep(getStep() - 1);
		}
	}

	public void showNextScreen() {
		if (getStep() < this.panels.size() - 1) {
			setStep(getStep() + 1);
		}
	}

	public void setSelectedFile(File file) throws Exception {
		FileInputStream fis = null;
		try {
			// Opening the stream acts as a readability check: a missing or unreadable file throws
			// before either field changes, and the finally block closes the stream right after.
			fis = new FileInputStream(file);
	
			this.selectedFile = file;
			this.lastDirectorySelected = file;
	
			log.debug("setSelectedFile - Selected file to import: " + this.selectedFile);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	public File getSelectedFile() {
		return this.selectedFile;
	}	

	/**
	 * Empty hook that setStep runs on entering step 1; a subclass can override it to fill the
	 * second panel.
	 */
	public void BuildStep2() {
	}

	public void setStep(int step) {
		// Out-of-range steps leave the shown panel as it is, but the button updates below still
		// run.
		if ((step < this.panels.size()) && (step >= 0)) {
			this.center.remove(this.panels.get(this.selectedPanel));
			this.center.add(this.panels.get(step), BorderLayout.CENTER);
			this.center.validate();
			this.center.repaint();

			this.selectedPanel = step;
		}

		// With two panels, step 0 disables Prev and step 1 disables Next.
		if (this.selectedPanel == this.panels.size() - 1) {
			this.nextBtn.setEnabled(false);
		} else {
			this.nextBtn.setEnabled(true);
		}

		if (this.selectedPanel == 0) {
			this.prevBtn.setEnabled(false);
		} else
			this.prevBtn.setEnabled(true);

		// Any step other than 1 gets a fresh Next button from NextAction before the row is
		// rebuilt.
		if (step == 1) {
			BuildStep2();
			buildSouthButtons();
		} else {
			this.nextBtn = new JButton(NextAction); 
			buildSouthButtons();
		}

		// Resizes the dialog to fit the newly shown panel.
		pack();
	}

	public int getStep() {
		return this.selectedPanel;
	}

	public QueueTask getTask() {
		return this.importTask;
	}
	
	/**
	 * Changes approval only when the separator is a backslash, the mode is files-only and the path
	 * starts with two backslashes. A directory there is opened instead of approved, and any
	 * exception while checking is ignored so approval still proceeds.
	 */
	public class LinkChooser extends JFileChooser {
		private static final long serialVersionUID = 1L;

		public void approveSelection() {

			if (File.separatorChar == '\\' && getFileSelectionMode() == JFileChooser.FILES_ONLY) {
				File file = getSelectedFile();
				if (file.getPath().startsWith("\\\\")) {
					if (file.getPath().endsWith("\\")) {
						// A path ending in a backslash gets a second one appended before it is
						// resolved to an absolute file.
						file = new File(file.getPath() + "\\");
					} 
					try {
						file = file.getAbsoluteFile();
						if (file.isDirectory()) {
							setCurrentDirectory(file);
							return;
						}
						if (file.isFile() && file.exists()) {
							setSelectedFile(file);
						}
					} catch (Exception e) {
					}
				} 
			}
			super.approveSelection();
		}
	}
	
	/**
	 * Opens the dialog with no owner, centred on screen, so it can be run on its own.
	 */
	public static void main(String args[]) {
		ImportWizard importWizard = new ImportWizard(null);
		importWizard.setLocationRelativeTo(null);
		importWizard.setVisible(true);
		importWizard.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		importWizard.pack();
	}

}
