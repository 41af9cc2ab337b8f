/*
 * Dialog wizard for importing a ClipList package, a file ending in .mhc. The browse action picks a
 * file through a chooser restricted by ClipListPkgFileFilter, then calls setStep(1). BuildStep2
 * reads the package through setDescriptionAndThumbnail to show its name, clip count, format and
 * thumbnail, and lists its contents in a table from buildJTable. It also installs an Import button
 * that creates a clip-list ImportTask and hides the dialog. Bad input at any stage returns the
 * wizard to step 0 with an error message.
 */
package com.briberia.apps.hmp.Import;

import ch.enterag.utils.zip.Zip64File;

import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.ui.renderer.JThumbPanel;
import com.briberia.apps.hmp.xImport.ImportTask;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

public class ImportClipListWizard extends ImportWizard {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(ImportClipListWizard.class);

	private JLabel fname = new JLabel("");
	private JLabel fnamedesc = new JLabel("");

	public ImportClipListWizard(Frame parent) {
		super(parent);
		browseBtn.setAction(browseAction);

    	// The chooser is built later on the event thread, so fileChooser is null until then and
    	// the browse action does nothing if clicked before it exists.
    	EventQueue.invokeLater(new Runnable() {
    		public void run() {
    			fileChooser = new JFileChooser() {
					private static final long serialVersionUID = 1541813407103968847L;
					public void updateUI() {
						super.updateUI();
					}
				};
				fileChooser.setFileFilter(new ClipListPkgFileFilter());
				fileChooser.setMultiSelectionEnabled(false);

    		}
        });

		titleLbl.setText("Import ClipList");
		setTitle(titleLbl.getText());
	}

	@Override
	public void BuildStep2() {
		JPanel panel = panels.get(1);
		panel.removeAll();
		panel.setLayout(new BorderLayout());
		/** button */
        nextBtn = new JButton(new AbstractAction("Import") {
    		private static final long serialVersionUID = 1L;
    		public void actionPerformed(ActionEvent ae) {
    			String sourceFile = U.abbreviateFilename(selectedFile, 11);
    			// The extension is checked again at click time, case-insensitively, since
    			// selectedFile can be set without going through the chooser filter.
    			if (selectedFile.toString().toLowerCase().endsWith(".mhc")) {
    				String title = "Uploading package " + sourceFile;
    				/* 0 as import type for ClipList */
    				importTask = new ImportTask(title, selectedFile, ImportTask.IMPORT_TYPE_CLIPLIST);
    				if (importTask != null) {
    				}
    				setVisible(false);
    			} else {
    				U.errmsg(ImportClipListWizard.this, "Can't import file, format not supported.");
    				setStep(0);
    			}
    		}
    	});
		/* step2panel = 2 thumbnail with desc. */
		JPanel step2panel = new JPanel(new BorderLayout());
		/* just for notice */
		JPanel desc = new JPanel();
		desc.setLayout(new BoxLayout(desc, BoxLayout.Y_AXIS));
		JPanel step2lastpanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		/** top sub panel **/
		JThumbPanel thumb = new JThumbPanel(126, 95, false);
		ClipList cl = null;
		try {
			// With no file selected, setDescriptionAndThumbnail throws NullPointerException on
			// sourceFile, so the wizard shows an error and goes back to step 0 without building
			// the panel.
			cl= setDescriptionAndThumbnail(thumb, selectedFile);
		} catch (NullPointerException e) {
			log.error("BuildStep2 - Exception setting description and thumbnail", e);
			U.errmsg(this, "Must select file first");
			setStep(0);
			return;
		}

		step2panel.add(thumb, BorderLayout.WEST);

		JPanel desc2 = new JPanel();
		desc2.setLayout(new BoxLayout(desc2, BoxLayout.PAGE_AXIS));
		fname.setFont(boldFont);
		fnamedesc.setFont(bodyFont);

		desc2.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		desc2.add(fname);
		desc2.add(fnamedesc);
		desc2.setPreferredSize(new Dimension(250, 75));
		desc2.setMinimumSize(desc2.getPreferredSize());

		step2panel.add(desc2, BorderLayout.CENTER);

		// The overwrite notice and content table appear only when the package parsed into a
		// ClipList; otherwise desc stays empty.
		if (cl != null) {
			JLabel notice = new JLabel("<html>Importing this ClipList will overwrite<br>any existing Video/Audio Essences as well as Clip Lists");
			notice.setForeground(new Color(0x99, 0x09, 0x00));
			notice.setFont(boldFont);
			JTable table = buildJTable(cl);
			JScrollPane scrollPane = new JScrollPane(table);
			scrollPane.setPreferredSize(new Dimension(400, 100));

			desc.add(notice);
			desc.add(scrollPane);
			desc.setPreferredSize(new Dimension(200, 200));
		}

		/* Building main panel */
		panel.add(step2panel, BorderLayout.NORTH);
		panel.add(desc, BorderLayout.CENTER);
		panel.add(step2lastpanel, BorderLayout.SOUTH);

	}

	/**
	 * Rows go in a fixed order: the clip list itself, then its clips, then video and audio
	 * essences.
	 */
	private JTable buildJTable(ClipList cl) {
		Vector<String> columnNames = new Vector<String>(Arrays.asList(new String[] {"UID","Type","Description"}));
		Vector<Vector<String>> data = new Vector<Vector<String>>();
		data.add(new Vector<String>(Arrays.asList(new String[] {
				String.valueOf(cl.getUID()), "Clip List", cl.getDescription()})));

		// Clips
		Iterator<Integer> it = cl.getClips().iterator();
		while(it.hasNext()) {
			// Clips are looked up by uid in the DataManager rather than read from the package, so
			// clips it does not know are left out of the table.
			Clip clip = DataManager.getInstance().getClip(it.next());
			if (clip != null) {
				data.add(new Vector<String>(Arrays.asList(new String[] {
						String.valueOf(clip.getUID()), "Clip", clip.getDescription()})));
			}
		}

		// Video
		Iterator<VideoEssence> itJ2k = cl.getZipVideoEssences().iterator();
		while(itJ2k.hasNext()) {
			// Video and audio rows come from the essences read out of the zip, with null entries
			// skipped.
			VideoEssence im = itJ2k.next();
			if (im != null) {
				data.add(new Vector<String>(Arrays.asList(new String[] {
						String.valueOf(im.getUID()), "Video", im.getDescription()})));
			}
		}

		// Audio
		Iterator<AudioEssence> itWav = cl.getZipAudioEssences().iterator();
		while(itWav.hasNext()) {
			AudioEssence im = itWav.next();
			if (im != null) {
				data.add(new Vector<String>(Arrays.asList(new String[] {
						String.valueOf(im.getUID()), "Audio", im.getDescription()})));
			}
		}


		return new JTable(data, columnNames);
	}

	Action browseAction = new AbstractAction("Browse") {
		private static final long serialVersionUID = 1L;
		public void actionPerformed(ActionEvent ae) {
			// Returns quietly while the chooser is still being created on the event thread.
			if (fileChooser == null) return;
			fileChooser.setMultiSelectionEnabled(false);
			setBrowseStartDirectory(lastDirectorySelected);
			int returnVal = fileChooser.showOpenDialog(ImportClipListWizard.this);
	        if (returnVal == JFileChooser.APPROVE_OPTION) {
	        	try {
	        		// An exception from setSelectedFile or setStep(1), such as an unreadable file,
	        		// shows a permission message and resets to step 0.
	        		setSelectedFile(fileChooser.getSelectedFile());
	        		setStep(1);
				} catch (Exception e) {
					log.error("JFileChooser.actionPerformed - ", e);
					U.errmsg(ImportClipListWizard.this, "Unable to read the file, check permission");
					setStep(0);
				}
	        } else if (returnVal == JFileChooser.CANCEL_OPTION) {
	        	log.debug("JFileChooser.CANCEL_OPTION");
	        }
		}
	};

	/**
	 * define a FileFilter for ClipList Packages.
	 */
	public static class ClipListPkgFileFilter extends FileFilter {
		/**
		 * Directories are accepted so the user can still browse into folders; files pass only with
		 * a case-insensitive .mhc ending.
		 */
		public boolean accept(File f) {
			if (f.isDirectory())
				return true;
			String fileName = f.getName().toLowerCase();
			if (fileName.endsWith(".mhc"))
				return true;
			else
				return false;
		}

		public String getDescription() {
			return "ClipList package (*.mhc)";
		}
	}

	/**
	 * Fills fname and fnamedesc, sets the thumbnail and enables nextBtn only for a readable
	 * package; it returns the parsed ClipList, or null when the file is not usable.
	 */
	public ClipList setDescriptionAndThumbnail(JThumbPanel thumbinputpanel,
			File sourceFile) {
		String path = sourceFile.getAbsolutePath();
		String formatString;

		ClipList cl = null;
		if (path.toLowerCase().endsWith(".mhc")) {
			fname.setText(sourceFile.getName());
			Zip64File z64 = null;
			try {
				z64 = new Zip64File(path);
				cl = new ClipList(z64);
				// Only the first clip is used for the format string and thumbnail: with 3 clips
				// and no essence on the first, the text reads "Contains: 3 clips @Not Specified".
				Clip rep = cl.getZipClips().firstElement();
				if (rep != null) {
					VideoEssence ve = rep.getZipEssence();
					formatString = (ve != null) ? ve.getFormatString() : "Not Specified";
					if (ve != null) {
						ImageCache.SmartImage thumb = ve.getThumbnail();
						if (thumb != null) {
							thumbinputpanel.setThumb(thumb.getImage());
						}
					}
					String pluralS = (cl.getZipClips().size() == 1) ? " clip" : " clips";
					fnamedesc.setText("Contains: " + cl.getZipClips().size() + pluralS + " @" + formatString);
					nextBtn.setEnabled(true);
				} else {
					thumbinputpanel.setThumb((BufferedImage)null);
					fnamedesc.setText("Not a valid ClipList file");
					nextBtn.setEnabled(false);
					cl = null;
				}
			} catch (Exception e) {
				thumbinputpanel.setThumb((BufferedImage)null);
				fnamedesc.setText("Not a valid ClipList file");
				nextBtn.setEnabled(false);
				cl = null;
				log.error("setDescriptionAndThumbnail - ", e);
			} finally {
				// The zip is closed here even on success, so the ClipList returned is used after
				// its package is closed.
				if (z64 != null) {
					try {
						z64.close();
					} catch (Exception e) {
						log.error("setDescriptionAndThumbnail - Unable to close zip file", e);
					}
				}

			}
		} else {
			// A non-.mhc path only sets the message and clears the thumbnail; nextBtn keeps
			// whatever state it had.
			thumbinputpanel.setThumb((BufferedImage)null);
			fnamedesc.setText("Not a valid ClipList file");
		}
		return cl;
	}
}
