/*
 * Drives a two-step Swing wizard for importing one video source: a single image, a movie or JPEG
 * 2000 file, an AVI, or an .mhv zip package. The Browse action stores the chosen file and moves to
 * step 1, where BuildStep2 rebuilds the panel and calls setDescriptionAndThumbnail to show a
 * preview and a description. For image, movie and AVI files, setOptions maps the raster size to a
 * VideoFormat and, for 1280x720 or 1920x1080, offers a combo of variants. The shared field
 * selectedImportFormat is written by these steps and by the combo listeners, and the Import button
 * reads it to pick which task to create.
 */
package com.briberia.apps.hmp.Import;

import ch.enterag.utils.zip.EntryInputStream;
import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.MovieFrameExtractor;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.panels.BitrateInformationDialog;
import com.briberia.apps.hmp.panels.ExtraDetailsAccessory;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.ui.renderer.JThumbPanel;
import com.briberia.apps.hmp.xImport.EncodeAviTask;
import com.briberia.apps.hmp.xImport.ImportTask;
import com.briberia.apps.hmp.xImport.MorganAviFile;
import com.briberia.apps.hmp.xImport.XEncodeTask;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

public class ImportVideoWizard extends ImportWizard
{
	private static final long serialVersionUID = 1L;
	private final static Logger log = Logger.getLogger(ImportVideoWizard.class);
	
	/**
	 * Holds the encode-format label, combo and info button; setOptions shows it only for the
	 * 1280x720 and 1920x1080 rasters.
	 */
	private JPanel bitratePan = new JPanel(new FlowLayout(FlowLayout.LEFT));
	/**
	 * setOptions refills this combo for each HD raster, and its listeners copy the chosen item
	 * into selectedImportFormat.
	 */
	private JComboBox combBitRate = new JComboBox();
	private JCheckBox chkboxCreateClipList = new JCheckBox("Create a Clip List for this essence", true);
	private JLabel fname = new JLabel(""); 
	private JLabel fnamedesc = new JLabel("");
	/**
	 * Starts as the format returned for -1, which the code treats as unknown until a file is
	 * examined; setOptions, the combo listeners, the AVI frame-rate check and the .mhv essence all
	 * overwrite it.
	 */
	private VideoFormat selectedImportFormat = VideoFormat.getVideoFormat(-1); 

	private Action browseAction = new AbstractAction("Browse")
	{
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e)
		{
			// The chooser is created later on the event thread by the constructor, so a press
			// before that happens does nothing.
			if (fileChooser == null) return;
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setAccessory(new ExtraDetailsAccessory( fileChooser));
			// Reopens the dialog in the directory remembered from the last selection.
			setBrowseStartDirectory(lastDirectorySelected);
	        int returnVal = fileChooser.showOpenDialog(ImportVideoWizard.this);
	        if (returnVal == JFileChooser.APPROVE_OPTION)
	        {
	            try
	            {
	                // Any failure while storing the file or building the next step sends the
	                // wizard back to the first step with an error message.
	                ImportVideoWizard.this.setSelectedFile(fileChooser.getSelectedFile());
	                ImportVideoWizard.this.setStep(1);
	            }
	            catch (Exception e2)
	            {
	            	log.error("JFileChooser.actionPerformed - ", e2);
	            	U.errmsg(ImportVideoWizard.this, "Unable to read the file, check permission"); 
	            	ImportVideoWizard.this.setStep(0);
	            }
	        }
	        else if (returnVal == JFileChooser.CANCEL_OPTION)
	        {
	        	log.debug("JFileChooser.CANCEL_OPTION");
	        }
		}
	};
	
	/**
	 * The owner frame is also used as the parent of the bitrate information dialog; main passes
	 * null to run the wizard on its own.
	 */
	public ImportVideoWizard(final Frame owner)
	{
		super(owner);
		browseBtn.setAction(this.browseAction);
		
		// Creates the chooser on the event dispatch thread after construction; until then
		// fileChooser is null and browseAction ignores presses.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				fileChooser = new JFileChooser()
				{
					private static final long serialVersionUID = 1541813407103968847L;

					public void updateUI()
					{
						super.updateUI();
					}
				};
		        // Filters by extension so the dialog lists only directories and files this wizard
		        // can import.
		        fileChooser.setFileFilter(new ImageSequenceFileFilter());
		        fileChooser.setMultiSelectionEnabled(false);
			}
		});

		titleLbl.setText("Import Video");
		setTitle(titleLbl.getText());
		
		this.bitratePan.add(new JLabel("Select Encode Format: "));
		
		this.bitratePan.add(this.combBitRate);
		
		JButton bitrateInfoButton = new JButton();
		bitrateInfoButton.setIcon(ImageManager.windowsInfo);
		// The empty left border of 20 pixels spaces the info icon away from the combo.
		bitrateInfoButton.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
		bitrateInfoButton.setFocusable(false);
		bitrateInfoButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				BitrateInformationDialog infoDlg = new BitrateInformationDialog(owner);
				infoDlg.setModal(true);
				infoDlg.setLocationRelativeTo(ImportVideoWizard.this);
				infoDlg.setVisible(true);
			}
		});
		this.bitratePan.add(bitrateInfoButton);
	}

	/**
	 * Fills the thumbnail and the fname and fnamedesc labels for ffile, choosing a branch by
	 * lower-cased extension. The .tga, .jpg and .bmp images load through ImageCache, .mov, .mp4
	 * and .jp2 are read on a background thread, .avi is read through its header, and .mhv is
	 * opened as a zip package. Most branches reset the Import button through setOptions; on an
	 * unreadable or unknown file they disable nextBtn. A null ffile throws NullPointerException at
	 * getName, which BuildStep2 catches.
	 */
	private void setDescriptionAndThumbnail(final JThumbPanel thumb, final File ffile)
	{
		File finalFile = null;
		String testLowerCase = ffile.getName().toLowerCase();
		// The throbber icon is loaded only if its resource resolves; otherwise ii stays null and
		// the wait message shows without an icon.
		URL urlSmall = getClass().getResource("../images/throbber_small.gif");
		ImageIcon ii = null;
		if (urlSmall != null)
		{
			ii = new ImageIcon(getClass().getResource("../images/throbber_small.gif"));
		}
		ImageCache.SmartImage nopreview  = null;
		// Placeholder image used when an AVI or a package without a .jpg entry gives no preview
		// frame.
		nopreview = ImageCache.getImage(HMPUtility.class.getResource("images/nopreview.png"));
	    this.fname.setText(ffile.getName());
		// Still images go to the final else branch; everything else is sorted here by container
		// extension.
		if (!testLowerCase.endsWith(".tga") && !testLowerCase.endsWith(".jpg") && !testLowerCase.endsWith(".bmp"))
		{
			if (testLowerCase.endsWith(".mov") || testLowerCase.endsWith(".mp4") || testLowerCase.endsWith(".jp2"))
			{
			    thumb.setThumb((BufferedImage)null);
			    this.fnamedesc.setIcon(ii);
			    this.fnamedesc.setText("Please wait...");
				
			    // Frame extraction runs off the calling thread so the dialog stays responsive; the
			    // wait message and throbber stay until the thread replaces them.
			    new Thread (new Runnable(){
			    	public void run()
			    	{
						try 
						{
							MovieFrameExtractor movieFrameExtractor = new MovieFrameExtractor(ffile);
							// Takes a frame near the middle as the preview: with 100 frames this
							// is frame 100/2+1 = 51.
							BufferedImage frame = movieFrameExtractor.getFrame(movieFrameExtractor.getFrameCount()/2 +1);

							thumb.setThumb(frame);
							setOptions(frame.getWidth(), frame.getHeight(), true);
							// A .jp2 file is shown with its raster size only; movie files also
							// show the frame count.
							if(!ffile.getName().endsWith(".jp2"))
							{
							   fnamedesc.setText(frame.getWidth() + "x" + frame.getHeight() + " [" + movieFrameExtractor.getFrameCount() + " frames]");
							}
							else
							{
							   fnamedesc.setText(frame.getWidth() + "x" + frame.getHeight()); 	
							}
			                fnamedesc.setIcon(null);							
						}
						catch (Exception uoe)
						{
							fnamedesc.setText("Unsupported file");
							System.out.println(uoe);		
			                fnamedesc.setIcon(null);							
						}
			    	}
			    }, "Mov Properties").start();
			}
			else if (testLowerCase.endsWith(".avi"))
			{
				try
				{
				    thumb.setThumb((BufferedImage)null);
				    this.fnamedesc.setIcon(ii);
				    this.fnamedesc.setText("Please wait...");
				    
					// Only the AVI header is read here; no frame is decoded, so the placeholder
					// image is shown instead of a thumbnail.
					MorganAviFile aviFile = new MorganAviFile(ffile.getAbsoluteFile().toString());
			    	thumb.setThumb(nopreview.getImage());
					setOptions(aviFile.getRasterWidth(), aviFile.getRasterHeight(), true);
					// AVI imports do not offer the combo; the 720 or 1080 variant is picked from
					// the frame rate below instead.
					bitratePan.setVisible(false);
					
					// the frame rate of the file decides between the two 720 / 1080 variants
					double frameRate = 0;
					// setOptions sets format 5 as the default for 1280x720 and 3 for 1920x1080, so
					// a matching AVI always enters one of these checks. For example, a 1280x720
					// file at 50 fps keeps 5, while any other rate gives 4; a 1920x1080 file at 25
					// fps keeps 3, any other rate gives 2.
					if (selectedImportFormat.getFormat() == 5 || 
						selectedImportFormat.getFormat() == 4) 
					{
						if ((frameRate=aviFile.getFrameRate()) == 50)
						{
							selectedImportFormat = VideoFormat.getVideoFormat(5);
						}
						else
						{
							selectedImportFormat = VideoFormat.getVideoFormat(4);							
						}
					}
					if (selectedImportFormat.getFormat() == 3 || 
						selectedImportFormat.getFormat() == 2) 
					{
						if ((frameRate=aviFile.getFrameRate()) == 25)
						{
							selectedImportFormat = VideoFormat.getVideoFormat(3);
						}
						else
						{
							selectedImportFormat = VideoFormat.getVideoFormat(2);
						}						
					}
			        String formatDescription = null;
					// Rasters that setOptions does not recognise leave the unknown format, and
					// setOptions has already disabled Import for them.
					if (selectedImportFormat.isUnknownFormat())
					{
						formatDescription = "Unknown format";
					}
					else
					{
						formatDescription = selectedImportFormat.toString();
					}
				    fnamedesc.setText("<html><center>" + formatDescription + " [" + aviFile.getFrameCount() + " frames]</center>");
	                fnamedesc.setIcon(null);							
				}
				catch (Exception e)
				{
					log.error("setDescriptionAndThumbnail - Error importing .avi", e);
					thumb.setThumb((BufferedImage)null);
					fnamedesc.setText("Can't import selected file");
	                fnamedesc.setIcon(null);							
					nextBtn.setEnabled(false);
				}
			}
			else if (testLowerCase.endsWith(".mhv"))
			{
				// A package carries its own essence description, so no encode format is chosen:
				// the save option and combo are hidden, and the clip-list and overwrite options
				// are shown.
				chkboxSave.setVisible(false);
				chkboxCreateClipList.setVisible(true);       
				chkboxOverwrite.setVisible(true);
				bitratePan.setVisible(false);
		        thumb.setThumb((BufferedImage)null);
			    this.fnamedesc.setIcon(ii);
			    this.fnamedesc.setText("Please wait...");
			    
				String vatFileName = null;
				String thumbFileName = null;
				finalFile = ffile;
				Zip64File z64file = null;
				Iterator it = null;
				try
				{
					// The .mhv file is read as a Zip64 archive; the finally block closes it on
					// every path.
					z64file = new Zip64File(finalFile);
					List<FileEntry> feList = z64file.getListFileEntries();
					it = feList.iterator();
					FileEntry fe = null;
					int idx = -1;
					// the first VAT entry under video/ describes the essence
					while (it.hasNext())
					{
						fe = (FileEntry)it.next();
						if (fe.getName().endsWith(".vat") && fe.getName().startsWith("video/"))
						{
							vatFileName = fe.getName();
							// The essence index is the numeric base name of the entry, so
							// "video/2.vat" gives 2; a non-numeric name throws
							// NumberFormatException and ends in the catch below.
							idx = Integer.valueOf(vatFileName.substring(vatFileName.lastIndexOf("/")+1, vatFileName.lastIndexOf(".")));
							break;
						}
					}
					if (vatFileName == null)
					{
					    thumb.setThumb((BufferedImage)null);
						fnamedesc.setText("Can't import selected file");
						// Raised so that the common catch below clears the thumbnail, sets the
						// error text and disables Import.
						throw new Exception("bad MHV file: doesn't have VAT file.");
					}
					EntryInputStream is2 = z64file.openEntryInputStream(vatFileName);
					Properties p = new Properties();
					// The VAT entry is parsed as a Java properties file, and VideoEssence builds
					// the format from those keys and the index.
					p.load(is2);
					VideoEssence ve = new VideoEssence(p, idx);
					this.selectedImportFormat = ve.getFormat();
					// A second pass over the same entry list looks for the first .jpg under video/
					// to use as the preview.
					it = feList.iterator();
					while (it.hasNext())
					{
						fe = (FileEntry)it.next();
						if (fe.getName().endsWith(".jpg") && fe.getName().startsWith("video/"))
						{
							thumbFileName = fe.getName();	
							break;
						}		
					}
					if (thumbFileName != null)
	                {
						thumb.setThumb(ImageIO.read(z64file.openEntryInputStream(thumbFileName)));
	                }
					else
	                {
						thumb.setThumb(nopreview.getImage());
	                }
					// setOptions is not called for packages, so the Import button created in
					// BuildStep2 keeps its default enabled state unless the catch below disables
					// it.
					fnamedesc.setText(ve.getFormatString());
	                fnamedesc.setIcon(null);							
				}
				catch (Exception e)
				{
					thumb.setThumb((BufferedImage)null);
					fnamedesc.setText("Can't import selected file");
	                fnamedesc.setIcon(null);							
					nextBtn.setEnabled(false);
				}
				finally
				{
					if (z64file != null) try {z64file.close();} catch(Exception e) {log.error("setDescriptionAndThumbnail - Unable to close the zip file", e);}
				
				}
			}
			else
			{
				thumb.setThumb((BufferedImage)null);
				this.fnamedesc.setText("Can't import selected file");
                fnamedesc.setIcon(null);							
				nextBtn.setEnabled(false);
			}
		}
		else
		{
			try
			{
			    thumb.setThumb((BufferedImage)null);
			    this.fnamedesc.setIcon(ii);
			    this.fnamedesc.setText("Please wait...");
			    
			    // The image is loaded through ImageCache from the file URL; if it returns null,
			    // only the throbber is cleared and the description keeps the wait text.
			    ImageCache.SmartImage si = ImageCache.getImage(ffile.toURI().toURL());
			    
			    if (si != null)
			    {
			    	thumb.setThumb(si.getImage());
			    	
					setOptions(si.getIconWidth(), si.getIconHeight(), true);
					
			    	// An image whose size matches none of the raster cases in setOptions shows its
			    	// size as unsupported and keeps Import disabled.
			    	if (selectedImportFormat.isUnknownFormat())
			    	{
				    	fnamedesc.setText("unsupported format: " + si.getIconWidth() + "x" + si.getIconHeight());   
						nextBtn.setEnabled(false);  
						chkboxSave.setVisible(true);
			    	}
			    	else
			    	{
				    	fnamedesc.setText(si.getIconWidth() + "x" + si.getIconHeight());   	
			    	}
			    }
			    fnamedesc.setIcon(null);
			}
			catch (Exception ex)
			{
				log.error("setDescriptionAndThumbnail - ", ex);
			}
		}
	}
	
	/**
	 * Builds step 2: shows the thumbnail and description of the selected
	 * file together with the import options.
	 */
	public void BuildStep2()
	{
		// Panel key 1 is the second page of the wizard; it is emptied and rebuilt each time this
		// method runs, so repeated visits do not stack components.
		JPanel step2 = panels.get(new Integer(1));
		step2.removeAll();
		step2.setLayout(new BorderLayout());
		
        // The Import button is recreated on every build, so any later setEnabled calls in
        // setDescriptionAndThumbnail and setOptions act on this new instance.
        this.nextBtn = new JButton(new AbstractAction("Import")
        {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e)
            {
				
				// Shortens the file name to 11 characters for the task label.
				String shortenedLabelText = U.abbreviateFilename(selectedFile, 11);
				// Extensions are tested in this order: .avi encodes with EncodeAviTask, .mhv
				// uploads the package with ImportTask, and stills, movies and .jp2 encode with
				// XEncodeTask. Any other extension goes back to step 0 without creating a task.
				if (selectedFile.toString().toLowerCase().endsWith(".avi"))
				{
					importTask = new EncodeAviTask("Encoding to " + selectedImportFormat.toString() + " File " + shortenedLabelText, selectedFile, selectedImportFormat);
				}
				else if (selectedFile.toString().toLowerCase().endsWith(".mhv"))
				{
					importTask = new ImportTask("Uploading package " + shortenedLabelText, selectedFile, 1); 
				}
				else if (selectedFile.toString().toLowerCase().matches(".*(\\.tga)|.*(\\.bmp)|.*(\\.jpg)|.*(\\.jp2)|.*(\\.mov)|.*(\\.mp4)") )
				{
					importTask = new XEncodeTask("Encoding to " + selectedImportFormat.toString() + " File(s) " + shortenedLabelText, selectedFile, selectedImportFormat);
				} 
				else
				{
					U.errmsg(ImportVideoWizard.this, "Can't import file, format not supported.");
					ImportVideoWizard.this.setStep(0);
					return;
				}
                if (importTask != null)
                {
                	// Copies the three option checkboxes into the task, so their state when Import
                	// is pressed is what the task uses.
                	importTask.setOverWriteUID(chkboxOverwrite.isSelected());
                	importTask.setSaveResult(chkboxSave.isSelected());
                	importTask.setCreateClipList(chkboxCreateClipList.isSelected());
                }
                
                // Hiding the wizard ends it; the task is left in importTask rather than started
                // here.
                setVisible(false);
            }
        });
		
		JPanel catpan = new JPanel(new BorderLayout());
		JPanel catcentpan = new JPanel();
		catcentpan.setLayout(new BoxLayout(catcentpan, BoxLayout.Y_AXIS));
		JPanel catBotPan = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		// A null file passes this check and is caught below as the NullPointerException from
		// setDescriptionAndThumbnail.
		if (selectedFile != null && !selectedFile.canRead())
		{
			U.errmsg(this, "The file cannot be read, check permission");
			this.setStep(0);
			return;
		}

		// A 126 by 95 pixel preview panel, placed to the left of the name and description.
		JThumbPanel jtp = new JThumbPanel(126, 95, false);
        
		try
		{
		    this.setDescriptionAndThumbnail(jtp, selectedFile);
		}
		catch (NullPointerException npe)
        {
		    npe.printStackTrace();
            U.errmsg(this, "Must select file first");
            this.setStep(0);
            return;
        }
		
		catpan.add(jtp, BorderLayout.WEST);
		JPanel fnameandsize = new JPanel();
		fnameandsize.setLayout(new BoxLayout(fnameandsize, BoxLayout.PAGE_AXIS));
		this.fname.setFont(boldFont);
		this.fnamedesc.setFont(bodyFont);
		fnameandsize.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		fnameandsize.add(this.fname);
		fnameandsize.add(fnamedesc);
		// A fixed preferred and minimum size keeps the layout steady when the description text
		// changes length.
		fnameandsize.setPreferredSize(new Dimension(250,75));
		fnameandsize.setMinimumSize(fnameandsize.getPreferredSize());
		catpan.add(fnameandsize, BorderLayout.CENTER);
		
		catcentpan.add(this.bitratePan);
		JPanel catTopPan = new JPanel(new FlowLayout(FlowLayout.LEFT));
		catTopPan.add(this.chkboxCreateClipList);
		catcentpan.add(catTopPan);
	        
		catTopPan = new JPanel(new FlowLayout(FlowLayout.LEFT));
		catTopPan.add(chkboxOverwrite);
		catcentpan.add(catTopPan);
		
		catTopPan = new JPanel(new FlowLayout(FlowLayout.LEFT));
		catTopPan.add(chkboxSave);
		catcentpan.add(catTopPan);
        
		step2.add(catpan, BorderLayout.NORTH);
		step2.add(catcentpan, BorderLayout.CENTER);
		step2.add(catBotPan, BorderLayout.SOUTH);
	}
	
	/**
	 * Resets the options, then picks a format from the exact raster size: 720x486 gives 0, 720x576
	 * gives 1, 1280x720 offers 5 and 4 in the combo, and 1920x1080 offers 3 and 2. When
	 * includeKeys is true, 9 and 8 or 7 and 6 are added. Any other size, such as 1024x768, keeps
	 * the unknown format and leaves Import disabled.
	 */
	private void setOptions(int rasterWidth, int rasterHeight, boolean includeKeys)
	{
		Vector listOfItems = new Vector();
    	// Resets options to the image and movie defaults; the .mhv branch sets its own visibility
    	// afterwards.
    	this.chkboxSave.setVisible(true);	
    	this.chkboxCreateClipList.setVisible(true);
    	this.chkboxOverwrite.setVisible(false);
        nextBtn.setEnabled(false);  
        selectedImportFormat = VideoFormat.getVideoFormat(-1);
        this.bitratePan.setVisible(false);
		switch (rasterHeight)
		{
		case 486:
			if (rasterWidth == 720)
			{
				selectedImportFormat = VideoFormat.getVideoFormat(0);
				this.bitratePan.setVisible(false);
			}
			break;
		case 576:
			if (rasterWidth == 720)
			{
				selectedImportFormat = VideoFormat.getVideoFormat(1);
				this.bitratePan.setVisible(false);
			}
			break;
		case 720:
			if (rasterWidth == 1280)
			{
				listOfItems.add(VideoFormat.FORMAT_STRINGS_COMBO[5]);
				listOfItems.add(VideoFormat.FORMAT_STRINGS_COMBO[4]);
				if (includeKeys)
				{
					listOfItems.add(VideoFormat.FORMAT_STRINGS_COMBO[9]);
					listOfItems.add(VideoFormat.FORMAT_STRINGS_COMBO[8]);
				}
				// The list is rebuilt from scratch so items from an earlier file do not remain.
				this.combBitRate.removeAllItems();				
				Iterator it = listOfItems.iterator();
				while (it.hasNext())
				{
					this.combBitRate.addItem(it.next());
				}				
				this.combBitRate.setAlignmentX(JComboBox.CENTER_ALIGNMENT);
				this.combBitRate.addItemListener(new ItemListener()
	        	{
					public void itemStateChanged(ItemEvent e)
					{
						if (e.getStateChange() == ItemEvent.SELECTED)
						{
							if (e.getItem() instanceof String)
							{								
								String s = ((String)e.getItem());
								if (s.equals(VideoFormat.FORMAT_STRINGS_COMBO[5]))
								{
									selectedImportFormat = VideoFormat.getVideoFormat(5);
								}
								else if (s.equals(VideoFormat.FORMAT_STRINGS_COMBO[4]))
								{
									selectedImportFormat = VideoFormat.getVideoFormat(4);
								}
								else if (s.equals(VideoFormat.FORMAT_STRINGS_COMBO[9]))
								{
									selectedImportFormat = VideoFormat.getVideoFormat(9);
								}
								else if (s.equals(VideoFormat.FORMAT_STRINGS_COMBO[8]))
								{
									selectedImportFormat = VideoFormat.getVideoFormat(8);
								}
							}
						}
					}	        		
	        	});				
				// The default matches the first combo item, so the format and the shown selection
				// agree before the user changes anything.
				selectedImportFormat = VideoFormat.getVideoFormat(5);
				this.bitratePan.doLayout();
				this.bitratePan.setVisible(true);
			}
			break;
		case 1080:
			if (rasterWidth == 1920)
			{
				listOfItems.add(VideoFormat.FORMAT_STRINGS_COMBO[3]);
				listOfItems.add(VideoFormat.FORMAT_STRINGS_COMBO[2]);
				if (includeKeys)
				{
					listOfItems.add(VideoFormat.FORMAT_STRINGS_COMBO[7]);
					listOfItems.add(VideoFormat.FORMAT_STRINGS_COMBO[6]);
				}
				this.combBitRate.removeAllItems();				
				Iterator it = listOfItems.iterator();
				while (it.hasNext())
				{
					this.combBitRate.addItem(it.next());
				}
				
				this.combBitRate.setAlignmentX(JComboBox.CENTER_ALIGNMENT);
				this.combBitRate.addItemListener(new ItemListener()
	        	{
					public void itemStateChanged(ItemEvent e)
					{
						if (e.getStateChange() == ItemEvent.SELECTED)
						{
							if (e.getItem() instanceof String)
							{								
								String s = ((String)e.getItem());
								if (s.equals(VideoFormat.FORMAT_STRINGS_COMBO[3]))
								{
									selectedImportFormat = VideoFormat.getVideoFormat(3);
								}
								else if (s.equals(VideoFormat.FORMAT_STRINGS_COMBO[2]))
								{
									selectedImportFormat = VideoFormat.getVideoFormat(2);
								}
								else if (s.equals(VideoFormat.FORMAT_STRINGS_COMBO[7]))
								{
									selectedImportFormat = VideoFormat.getVideoFormat(7);
								}
								else if (s.equals(VideoFormat.FORMAT_STRINGS_COMBO[6]))
								{
									selectedImportFormat = VideoFormat.getVideoFormat(6);
								}
							}
						}
					}	        		
	        	});				
				// As in the 720 case, the default is the first entry in the combo.
				selectedImportFormat = VideoFormat.getVideoFormat(3);
				this.bitratePan.doLayout();
				this.bitratePan.setVisible(true);
			}
			break;
		default:
			selectedImportFormat = VideoFormat.getVideoFormat(-1);
			this.bitratePan.setVisible(false);
		}
		// Import is enabled only when one of the cases above replaced the format with a known one.
		if (selectedImportFormat != VideoFormat.getVideoFormat(-1)) nextBtn.setEnabled(true);  
	}
	
	/**
	 * Opens the wizard on its own with no owner frame, centred on the screen.
	 */
	public static void main(String[] args)
	{
		ImportVideoWizard ivw = new ImportVideoWizard(null);
		ivw.setLocationRelativeTo(null);
		ivw.setVisible(true);
		ivw.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		ivw.pack();
	}
	
    /**
     * Accepts directories and the extensions the wizard handles, matched case-insensitively
     * through the lower-cased name.
     */
    public static class ImageSequenceFileFilter extends FileFilter
    {
        public boolean accept(File f)
        {
            if (f.isDirectory())
            { 
                // Directories are always accepted so the user can move through folders in the
                // chooser.
                return true;
            }

            String name;
                
            name = f.getName().toLowerCase();
            return
            	name.endsWith(".tga") || name.endsWith(".jpg")|| name.endsWith(".bmp") || name.endsWith(".mhv") || name.endsWith("avi") ||name.endsWith(".mov")||name.endsWith(".mp4")|| name.endsWith(".jp2");
  
        }
        
        public String getDescription()
        {
            return "All supported files (*.tga, *.jpg, *.bmp, *.mhv, *avi, *.jp2)";
        }
    }      
}
