/*
 * Shows a thumbnail and a resolution or format line for the file picked in a file chooser, and
 * works out which video import format that file maps to. A selection arrives either through
 * propertyChange, when the panel is registered with a JFileChooser, or through setFile and
 * clearSelection; both paths branch on the lowercased extension into still images, movie
 * containers, AVI files, MHV archives and everything else. Still images, AVIs and MHV archives are
 * read on the calling thread, while movie files are read on a worker thread whose result is posted
 * back to the Swing event thread and dropped if the selection has moved on. setOptions turns a
 * frame height into a format and, for some heights, offers a combo of alternatives.
 * getSelectedFormat and overwriteDestination expose the outcome to the caller.
 */
package com.briberia.apps.hmp.panels;

import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.MovieFrameExtractor;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.ui.renderer.JThumbPanel;
import com.briberia.apps.hmp.xImport.MorganAviFile;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * The movie worker threads touch no field directly; every field read or write they cause runs
 * inside runnables posted to the event thread.
 */
public class ExtraDetailsAccessory extends JPanel implements PropertyChangeListener, FileSelectionAccessory {
	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(ExtraDetailsAccessory.class);

	/**
	 * Cleared to null at the start of each load so an earlier file's picture never sits beside a
	 * new file's status text.
	 */
	private JThumbPanel thumb = new JThumbPanel(80, 60, true);

	/**
	 * Doubles as the status line: "Please wait..." with the throbber icon while loading, then
	 * dimensions, a format name or an error message.
	 */
	private JLabel resolutionLbl = new JLabel("", JLabel.CENTER);
	/**
	 * setOptions replaces this with a new instance for heights 720 and 1080, so alignment and the
	 * item listener are set up again on each new instance there.
	 */
	private JComboBox combBitRate = new JComboBox();
	/**
	 * Made visible only for MHV files and hidden again if the archive fails to parse;
	 * overwriteDestination reports its state.
	 */
	private JCheckBox chkOverwrite = new JCheckBox("<html>Overwrite UID if exists<br>on card");

	/**
	 * Set by setOptions from the frame height, by the MHV branch from the archive's essence data,
	 * or by the combo listener; index -1 is the same value setOptions picks for heights it does
	 * not know.
	 */
	private VideoFormat selectedImportFormat = VideoFormat.getVideoFormat(-1); // unsupported

	private File selectedFile; // the file chosen last: a movie's frame shows only while it is

	/**
	 * Registers itself on the chooser, so every chooser property change reaches propertyChange.
	 */
	public ExtraDetailsAccessory(JFileChooser chooser) {
		chooser.addPropertyChangeListener(this);
		setPreferredSize(new Dimension(160, 250));
		setLayout(new FlowLayout());
		setBorder(BorderFactory.createTitledBorder("Import Parameters"));

		// Align the components
		thumb.setAlignmentX(Component.CENTER_ALIGNMENT);
		combBitRate.setAlignmentX(Component.CENTER_ALIGNMENT);

		resolutionLbl.setPreferredSize(new Dimension(150, 20));

		add(thumb);
		add(resolutionLbl);
	}

	/**
	 * Does not listen to any chooser; the owner must drive it through setFile and clearSelection.
	 * The maximum size equal to the preferred size keeps BoxLayout from stretching the panel.
	 */
	public ExtraDetailsAccessory() {
		Dimension size = new Dimension(200, 200);
		setPreferredSize(size);
		setMaximumSize(size);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(9, 9, 9, 22), BorderFactory
				.createTitledBorder(" File Info ")));

		// Align the components
		thumb.setAlignmentX(Component.CENTER_ALIGNMENT);
		combBitRate.setAlignmentX(Component.CENTER_ALIGNMENT);
		resolutionLbl.setAlignmentX(Component.CENTER_ALIGNMENT);

		add(Box.createVerticalStrut(10));
		add(thumb);
		add(Box.createVerticalStrut(10));
		add(resolutionLbl);
		// The glue takes up leftover height so the thumbnail and label stay at the top.
		add(Box.createVerticalGlue());

		// Starts in the empty state, with the label reading "No file is selected!".
		clearSelection();
	}

	/**
	 * Setting the selection to null also makes any movie worker still running discard its result.
	 */
	public void clearSelection() {
		setFile(null);
	}

	/**
	 * Stores the file as the current selection before anything else, so workers started by earlier
	 * calls see a mismatch and drop their results. Extensions are matched lowercased and in order
	 * image, movie, AVI, MHV: "Clip.MP4" becomes "clip.mp4" and takes the movie branch.
	 */
	public void setFile(File ffile) {

		selectedFile = ffile;
		// Loaded from HMPUtility's class resources on each call; every branch removes it from the
		// label once its work ends.
		final ImageIcon icon = new ImageIcon(HMPUtility.class.getResource("images/throbber_small.gif"));

		if (ffile != null) {
			if (ffile.getName().toLowerCase().endsWith(".tga")
					|| ffile.getName().toLowerCase().endsWith(".jpg")
					|| ffile.getName().toLowerCase().endsWith(".bmp")) {
				// handle an image file as the selected file
				chkOverwrite.setVisible(false);
				ImageCache.SmartImage image = null;
				try {
					thumb.setThumb((BufferedImage) null);
					resolutionLbl.setIcon(icon);
					resolutionLbl.setText("Please wait...");

					ImageCache.setForceCacheUpdate(true);

					image = ImageCache.getImage(ffile.toURI().toURL());

					ImageCache.setForceCacheUpdate(false);

					// When the cache returns null, the thumbnail stays empty and only the throbber
					// is removed.
					if (image != null) {
						thumb.setThumb(image.getImage());
						// Still images pass includeKeys true, so heights 720 and 1080 get four
						// combo entries instead of two.
						setOptions(image.getIconHeight(), true);

						// setOptions has just chosen the format from the height: an image 640 wide
						// and 486 high selects format 0 and shows "640x486", while a height of 500
						// falls to the default and shows "Unsupported: 640x500".
						if (!selectedImportFormat.isUnknownFormat()) {
							resolutionLbl.setText(image.getIconWidth() + "x" + image.getIconHeight());
						} else {
							resolutionLbl.setText("Unsupported: " + image.getIconWidth() + "x" + image.getIconHeight());
						}
					}
					resolutionLbl.setIcon(null);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (ffile.getName().toLowerCase().endsWith(".mov")
					|| ffile.getName().toLowerCase().endsWith(".mp4")
					|| ffile.getName().toLowerCase().endsWith(".jp2")) {
				// handle a *.mov, *.mp4 or *.jp2 file as the selected file
				chkOverwrite.setVisible(false);
				// Only the waiting state is set here; setFile returns at once and the label keeps
				// reading "Please wait..." until the worker posts its outcome.
				thumb.setThumb((BufferedImage) null);
				resolutionLbl.setIcon(icon);
				resolutionLbl.setText("Please wait...");

				// Create movie frame extractor on a new thread so that no delay
				// slows UI
				new Thread(new Runnable() {
					public void run() {
						try {
							MovieFrameExtractor movieFrameExtractor = new MovieFrameExtractor(ffile);

							// Grab the middle frame of the movie
							int middleFrame = movieFrameExtractor.getFrameCount() / 2 + 1;
							final BufferedImage theImage = movieFrameExtractor.getFrame(middleFrame);

							// invokeAndWait blocks the worker until the update has run on the
							// event thread; if the update itself throws, the
							// InvocationTargetException it raises lands in the catch below.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									// Reference comparison: any later setFile or clearSelection
									// call has replaced selectedFile, so this result belongs to an
									// abandoned selection.
									if (ffile != selectedFile) {
										return;
									}
									// Update UI with image
									thumb.setThumb(theImage);
									// Only .jp2 files get the extra combo entries; .mov and .mp4
									// get two at most.
									setOptions(theImage.getHeight(), ffile.toString().endsWith(".jp2"));

									if (!selectedImportFormat.isUnknownFormat()) {
										resolutionLbl.setText(theImage.getWidth() + "x" + theImage.getHeight());
									} else {
										resolutionLbl.setText("Unsupported: " + theImage.getWidth() + "x"
												+ theImage.getHeight());
									}

									resolutionLbl.setIcon(null);
								}
							});
						} catch (final Exception e2) {
							// invokeLater suffices because the worker ends right after posting and
							// has nothing to wait for.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (ffile != selectedFile) {
										return;
									}
									resolutionLbl.setText("Unsupported file");
									System.out.println(e2);
									resolutionLbl.setIcon(null);
									// Hides whichever combo instance combBitRate refers to at this
									// moment.
									combBitRate.setVisible(false);
								}
							});
						}
					}
				}, "Mov Properties").start();
			} else if (ffile.getName().toLowerCase().endsWith(".avi")) {
				chkOverwrite.setVisible(false);
				try {
					thumb.setThumb((BufferedImage) null);
					resolutionLbl.setIcon(icon);
					resolutionLbl.setText("Please wait...");
					// The AVI is parsed synchronously from its absolute path; no frame is decoded,
					// so the fixed no-preview thumbnail stands in.
					MorganAviFile sel = new MorganAviFile(ffile.getAbsoluteFile().toString());
					thumb.setThumb(ImageManager.nopreviewThumb.getImage());
					// AVIs pass includeKeys false, so at most two combo entries appear.
					setOptions(sel.getRasterHeight(), false);
					if (!selectedImportFormat.isUnknownFormat()) {
						// The html wrapper lets the label center both parts, for example "1280x720
						// [300 frames]".
						resolutionLbl.setText("<html><center>" + sel.getRasterWidth() + "x" + sel.getRasterHeight()
								+ " [" + sel.getFrameCount() + " frames]</center>");
					} else {
						resolutionLbl.setText("Unsupported: " + sel.getRasterWidth() + "x" + sel.getRasterHeight());
					}
				} catch (Exception e) {
					resolutionLbl.setText("Problem parsing file");
					log.error("Error parsing file for attributes", e);
				} finally {
					resolutionLbl.setIcon(null);
				}
			} else if (ffile.getName().toLowerCase().endsWith(".mhv")) {
				chkOverwrite.setVisible(true);
				// handle a *.mhv file as the selected file
				thumb.setThumb((BufferedImage) null);
				resolutionLbl.setIcon(icon);
				resolutionLbl.setText("Please wait...");

				Zip64File zip64File = null;
				InputStream vatIS = null;
				String jpgName = null;
				String vatName = null;
				int idx;
				try {
					// The MHV file is opened as a ZIP64 archive; only entries under "video/" are
					// looked at.
					zip64File = new Zip64File(ffile);
					List<FileEntry> flr = zip64File.getListFileEntries();

					// look for vat file
					idx = -1;
					// The first entry whose name starts with "video/" and ends with ".vat" wins,
					// matched case-sensitively, and its base name must be an integer:
					// "video/3.vat" gives idx 3. A name such as "video/a.vat" throws
					// NumberFormatException, which the catch below turns into "Can't import
					// selected file".
					for (FileEntry fe : flr) {
						if (fe.getName().endsWith(".vat") && fe.getName().startsWith("video/")) {
							vatName = fe.getName();
							idx = Integer.valueOf(vatName.substring(vatName.lastIndexOf("/") + 1, vatName
									.lastIndexOf(".")));
							break;
						}
					}
					if (vatName != null) {
						vatIS = zip64File.openEntryInputStream(vatName);
						Properties props = new Properties();

						// The .vat entry is read as a Java properties file; its format becomes the
						// selection directly, without setOptions, so no combo is offered for MHV
						// files.
						props.load(vatIS);
						VideoEssence ve = new VideoEssence(props, idx);
						selectedImportFormat = ve.getFormat();

						// look for jpg file
						for (FileEntry fe : flr) {
							if (fe.getName().toLowerCase().endsWith(".jpg")
									&& fe.getName().toLowerCase().startsWith("video/")) {
								jpgName = fe.getName();
								break;
							}
						}

						if (jpgName != null) {
							BufferedImage img = ImageIO.read(zip64File.openEntryInputStream(jpgName));
							thumb.setThumb(img);
							resolutionLbl.setText("Preview MHV");
						} else {
							thumb.setThumb(ImageManager.nopreviewThumb.getImage());
							resolutionLbl.setText("Preview MHV");
						}
						// This is the text left visible; the "Preview MHV" text set just above is
						// replaced at once.
						resolutionLbl.setText(ve.getFormatString());
					} else {
						thumb.setThumb((BufferedImage) null);
						resolutionLbl.setText("Can't import selected file");
						// Throwing sends the missing-.vat case into the same catch as parse
						// errors, which also hides the overwrite checkbox.
						throw new Exception("bad MHV file: doesn't have VAT file.");
					}
				} catch (Exception e) {
					log.error("propertyChange - Error processing .mhv", e);
					thumb.setThumb((BufferedImage) null);
					resolutionLbl.setText("Can't import selected file");
					chkOverwrite.setVisible(false);
				} finally {
					resolutionLbl.setIcon(null);
					// The combo is hidden for every MHV outcome, and a failed close is swallowed
					// so it cannot replace the message already shown.
					combBitRate.setVisible(false);
					try {
						if (vatIS != null)
							vatIS.close();
						if (zip64File != null)
							zip64File.close();
					} catch (IOException ignored) {
					}
				}
			} else {// unsupported file extension
				thumb.setThumb((BufferedImage) null);
				resolutionLbl.setText("Can't import selected file");
				resolutionLbl.setIcon(null);
				combBitRate.setVisible(false);
			}
		} else {// no files selected
			// Empty selection: blank thumbnail, explanatory text and no combo.
			thumb.setThumb((BufferedImage) null);
			resolutionLbl.setText("No file is selected!");
			resolutionLbl.setIcon(null);
			combBitRate.setVisible(false);
		}
	}

	/**
	 * Reacts only to SELECTED_FILE_CHANGED_PROPERTY and ignores every other chooser event. It
	 * follows setFile branch for branch with two differences: a null new value only clears
	 * selectedFile, which discards pending movie results but leaves the previous display, and the
	 * movie branch labels with the format name and frame count.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();
		final ImageIcon icon = new ImageIcon(HMPUtility.class.getResource("images/throbber_small.gif"));
		if (prop.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
			// For this property the new value is the newly selected File, or null.
			final File ffile = (File) e.getNewValue();
			selectedFile = ffile;

			if (ffile != null) {
				if (ffile.getName().toLowerCase().endsWith(".tga")
						|| ffile.getName().toLowerCase().endsWith(".jpg")
						|| ffile.getName().toLowerCase().endsWith(".bmp")) {
					// handle an image file as the selected file
					chkOverwrite.setVisible(false);
					ImageCache.SmartImage image = null;
					try {
						thumb.setThumb((BufferedImage) null);
						resolutionLbl.setIcon(icon);
						resolutionLbl.setText("Please wait...");
						ImageCache.setForceCacheUpdate(true);
						image = ImageCache.getImage(ffile.toURI().toURL());
						ImageCache.setForceCacheUpdate(false);

						if (image != null) {
							thumb.setThumb(image.getImage());
							// As in setFile, includeKeys true lets still images of height 720 or
							// 1080 offer four formats.
							setOptions(image.getIconHeight(), true);

							if (!selectedImportFormat.isUnknownFormat()) {
								resolutionLbl.setText(image.getIconWidth() + "x" + image.getIconHeight());
							} else {
								resolutionLbl.setText("Unsupported: " + image.getIconWidth() + "x"
										+ image.getIconHeight());
							}
						}
						resolutionLbl.setIcon(null);
					} catch (Exception e2) {
						e2.printStackTrace();
					}

				} else if (ffile.getName().toLowerCase().endsWith(".mov")
						|| ffile.getName().toLowerCase().endsWith(".mp4")
						|| ffile.getName().toLowerCase().endsWith(".jp2")) {
					// handle a *.mov, *.mp4 or *.jp2 file as the selected file
					chkOverwrite.setVisible(false);
					thumb.setThumb((BufferedImage) null);
					resolutionLbl.setIcon(icon);
					resolutionLbl.setText("Please wait...");

					// Create movie frame extractor on a new thread so that no delay
					// slows UI
					new Thread(new Runnable() {
						public void run() {
							try {
								MovieFrameExtractor movieFrameExtractor = new MovieFrameExtractor(ffile);

								// Grab the middle frame of the movie
								int middleFrame = movieFrameExtractor.getFrameCount() / 2 + 1;
								final BufferedImage theImage = movieFrameExtractor.getFrame(middleFrame);

								SwingUtilities.invokeAndWait(new Runnable() {
									public void run() {
										// Drops results for a file the user has already moved away
										// from.
										if (ffile != selectedFile) {
											return;
										}
										// Update UI with image
										thumb.setThumb(theImage);
										setOptions(theImage.getHeight(), ffile.toString().endsWith(".jp2"));
										if (!selectedImportFormat.isUnknownFormat()) {
											// The extractor is read again on the event thread for
											// the frame count, giving for example "<format name>
											// [300 frames]" instead of the dimensions setFile
											// shows.
											resolutionLbl.setText("<html><center>" + selectedImportFormat.toString() + " ["
													+ movieFrameExtractor.getFrameCount() + " frames]</center>");
										} else {
											resolutionLbl.setText("Unsupported: " + theImage.getWidth() + "x"
													+ theImage.getHeight());
										}

										resolutionLbl.setIcon(null);
									}
								});
							} catch (final Exception e2) {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										if (ffile != selectedFile) {
											return;
										}
										resolutionLbl.setText("Unsupported file");
										System.out.println(e2);
										resolutionLbl.setIcon(null);
										combBitRate.setVisible(false);
									}
								});
							}
						}
					}, "Mov Properties").start();
				} else if (ffile.getName().toLowerCase().endsWith(".avi")) {
					chkOverwrite.setVisible(false);
					try {
						thumb.setThumb((BufferedImage) null);
						resolutionLbl.setIcon(icon);
						resolutionLbl.setText("Please wait...");
						MorganAviFile sel = new MorganAviFile(ffile.getAbsoluteFile().toString());
						thumb.setThumb(ImageManager.nopreviewThumb.getImage());
						// AVIs get no extra combo entries here either.
						setOptions(sel.getRasterHeight(), false);
						if (!selectedImportFormat.isUnknownFormat()) {
							resolutionLbl.setText("<html><center>" + sel.getRasterWidth() + "x"
									+ sel.getRasterHeight() + " [" + sel.getFrameCount() + " frames]</center>");
						} else {
							resolutionLbl.setText("Unsupported: " + sel.getRasterWidth() + "x" + sel.getRasterHeight());
						}
					} catch (Exception e2) {
						resolutionLbl.setText("Problem parsing file");
						log.error("Error parsing file for attributes", e2);
					} finally {
						resolutionLbl.setIcon(null);
					}
				} else if (ffile.getName().toLowerCase().endsWith(".mhv")) {
					chkOverwrite.setVisible(true);
					// handle a *.mhv file as the selected file
					thumb.setThumb((BufferedImage) null);
					resolutionLbl.setIcon(icon);
					resolutionLbl.setText("Please wait...");

					Zip64File zip64File = null;
					InputStream vatIS = null;
					String jpgName = null;
					String vatName = null;
					int idx;
					try {
						zip64File = new Zip64File(ffile);
						List<FileEntry> flr = zip64File.getListFileEntries();

						// look for vat file
						idx = -1;
						for (FileEntry fe : flr) {
							if (fe.getName().endsWith(".vat") && fe.getName().startsWith("video/")) {
								vatName = fe.getName();
								// Same integer rule as in setFile: "video/3.vat" gives 3, and a
								// non-numeric name ends in the catch below.
								idx = Integer.valueOf(vatName.substring(vatName.lastIndexOf("/") + 1, vatName
										.lastIndexOf(".")));
								break;
							}
						}
						if (vatName != null) {
							vatIS = zip64File.openEntryInputStream(vatName);
							Properties props = new Properties();

							props.load(vatIS);
							VideoEssence ve = new VideoEssence(props, idx);
							// The archive's own format wins here; the frame height is never
							// consulted for MHV files.
							selectedImportFormat = ve.getFormat();

							// look for jpg file
							for (FileEntry fe : flr) {
								if (fe.getName().toLowerCase().endsWith(".jpg")
										&& fe.getName().toLowerCase().startsWith("video/")) {
									jpgName = fe.getName();
									break;
								}
							}

							if (jpgName != null) {
								BufferedImage img = ImageIO.read(zip64File.openEntryInputStream(jpgName));
								thumb.setThumb(img);
								resolutionLbl.setText("Preview MHV");
							} else {
								thumb.setThumb(ImageManager.nopreviewThumb.getImage());
								resolutionLbl.setText("Preview MHV");
							}
							// The format string replaces the "Preview MHV" text just set, so it is
							// what the user sees.
							resolutionLbl.setText(ve.getFormatString());
						} else {
							thumb.setThumb((BufferedImage) null);
							resolutionLbl.setText("Can't import selected file");
							throw new Exception("bad MHV file: doesn't have VAT file.");
						}
					} catch (Exception e2) {
						log.error("propertyChange - Error processing .mhv", e2);
						thumb.setThumb((BufferedImage) null);
						resolutionLbl.setText("Can't import selected file");
						chkOverwrite.setVisible(false);
					} finally {
						resolutionLbl.setIcon(null);
						// Cleanup mirrors setFile: no combo for MHV, and close errors are ignored.
						combBitRate.setVisible(false);
						try {
							if (vatIS != null)
								vatIS.close();
							if (zip64File != null)
								zip64File.close();
						} catch (IOException ignored) {
						}
					}
				} else {// unsupported file extension
					thumb.setThumb((BufferedImage) null);
					resolutionLbl.setText("Can't import selected file");
					resolutionLbl.setIcon(null);
					combBitRate.setVisible(false);
				}
			}
		}
	}

	/**
	 * Matches exact heights only: 486 picks format 0, 576 picks 1, 720 offers 5 and 4 (plus 9 and
	 * 8 with includeKeys), 1080 offers 3 and 2 (plus 7 and 6), and anything else, 1088 for
	 * instance, picks -1 and hides the combo.
	 */
	private void setOptions(int imageHeight, boolean includeKeys) {
		if (log.isDebugEnabled()) {
			log.debug("setOptions - height:" + imageHeight + " includKeys:" + includeKeys);
		}

		// The order of additions is the order shown, and the combo starts with the first item
		// selected.
		Vector vector = new Vector();

		switch (imageHeight) {
			case 486:
				selectedImportFormat = VideoFormat.getVideoFormat(0);
				combBitRate.setVisible(false);
				break;
			case 576:
				selectedImportFormat = VideoFormat.getVideoFormat(1);
				combBitRate.setVisible(false);
				break;
			case 720:
				vector.add(VideoFormat.FORMAT_STRINGS[5]);
				vector.add(VideoFormat.FORMAT_STRINGS[4]);
				if (includeKeys) {
					vector.add(VideoFormat.FORMAT_STRINGS[9]);
					vector.add(VideoFormat.FORMAT_STRINGS[8]);
				}
				combBitRate = new JComboBox(vector);
				// Align the components
				combBitRate.setAlignmentX(Component.CENTER_ALIGNMENT);
				// Maps the chosen string back to its index by equality against FORMAT_STRINGS and
				// echoes the format in the label. Handling only SELECTED events means a change
				// acts once, not again for the DESELECTED event of the previous item.
				combBitRate.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent evt) {
						if (evt.getStateChange() == ItemEvent.SELECTED) {
							Object item = evt.getItem();
							if (item instanceof String) {
								String string = (String) item;
								if (string.equals(VideoFormat.FORMAT_STRINGS[5])) {
									selectedImportFormat = VideoFormat.getVideoFormat(5);
								} else if (string.equals(VideoFormat.FORMAT_STRINGS[4])) {
									selectedImportFormat = VideoFormat.getVideoFormat(4);
								} else if (string.equals(VideoFormat.FORMAT_STRINGS[9])) {
									selectedImportFormat = VideoFormat.getVideoFormat(9);
								} else if (string.equals(VideoFormat.FORMAT_STRINGS[8])) {
									selectedImportFormat = VideoFormat.getVideoFormat(8);
								}

								resolutionLbl.setText(selectedImportFormat.toString());
							}
						}
					}
				});

				// The constructor selects the first entry before this listener exists, so no event
				// fires for it; the default is set here to match that first entry, index 5.
				selectedImportFormat = VideoFormat.getVideoFormat(5);
				// Lays out this panel's children again after the combo instance changed.
				doLayout();
				combBitRate.setVisible(true);
				break;
			case 1080:
				vector.add(VideoFormat.FORMAT_STRINGS[3]);
				vector.add(VideoFormat.FORMAT_STRINGS[2]);
				if (includeKeys) {
					vector.add(VideoFormat.FORMAT_STRINGS[7]);
					vector.add(VideoFormat.FORMAT_STRINGS[6]);
				}
				combBitRate = new JComboBox(vector);
				// Align the components
				combBitRate.setAlignmentX(Component.CENTER_ALIGNMENT);
				combBitRate.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent evt) {
						if (evt.getStateChange() == ItemEvent.SELECTED) {
							Object item = evt.getItem();
							if (item instanceof String) {
								String string = (String) item;
								if (string.equals(VideoFormat.FORMAT_STRINGS[3])) {
									selectedImportFormat = VideoFormat.getVideoFormat(3);
								} else if (string.equals(VideoFormat.FORMAT_STRINGS[2])) {
									selectedImportFormat = VideoFormat.getVideoFormat(2);
								} else if (string.equals(VideoFormat.FORMAT_STRINGS[7])) {
									selectedImportFormat = VideoFormat.getVideoFormat(7);
								} else if (string.equals(VideoFormat.FORMAT_STRINGS[6])) {
									selectedImportFormat = VideoFormat.getVideoFormat(6);
								}

								resolutionLbl.setText(selectedImportFormat.toString());
							}
						}
					}
				});

				// Matches the first 1080 entry, index 3, for the same reason as the 720 default.
				selectedImportFormat = VideoFormat.getVideoFormat(3);
				doLayout();
				combBitRate.setVisible(true);
				break;
			default:
				// The same index -1 the field starts with.
				selectedImportFormat = VideoFormat.getVideoFormat(-1);
				combBitRate.setVisible(false);
				break;
		}
	}

	/**
	 * Returns whatever the last assignment left: from setOptions, the MHV essence or the combo
	 * listener.
	 */
	public VideoFormat getSelectedFormat() {
		return selectedImportFormat;
	}

	/**
	 * Meaningful only for MHV files, the one case where the checkbox is made visible.
	 */
	public boolean overwriteDestination() {
		return chkOverwrite.isSelected();
	}

}
