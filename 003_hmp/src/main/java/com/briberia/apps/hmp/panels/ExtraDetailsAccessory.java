/*
 * Acts as a JFileChooser accessory that previews the selected file and works out which video
 * format an import should use. The constructor registers the panel with the chooser, so every
 * selection change runs propertyChange, which picks a branch by file extension: still images and
 * AVI files are read on the event thread, MOV/MP4/JP2 movies on a background thread, and MHV files
 * are opened as zip archives. The image, movie and AVI branches pass a frame height to setOptions,
 * which maps it to a format and, for 720 and 1080, builds a combo box of choices; the MHV branch
 * instead takes its format from the archive's metadata. selectedImportFormat is state shared by
 * these branches, setOptions and the combo listeners, and callers read it back through
 * getSelectedFormat, along with the checkbox state through overwriteDestination.
 */
package com.briberia.apps.hmp.panels;

import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.Import.MorganAviFile;
import com.briberia.apps.hmp.JThumbPanel;
import com.briberia.apps.hmp.MovieFrameExtractor;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.tools.ImageCache;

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
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Implements PropertyChangeListener so that it receives the chooser's selection events.
 */
public class ExtraDetailsAccessory extends JPanel implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(ExtraDetailsAccessory.class);
	
	/**
	 * Thumbnail area of 80 by 60; each extension branch sets it to null first, so no preview from
	 * the previous file stays visible.
	 */
	private JThumbPanel thumb = new JThumbPanel(80, 60, true);
	private JLabel resolutionLbl = new JLabel("", JLabel.CENTER);
	/**
	 * setOptions replaces this field with a newly built combo box for 720- and 1080-line material;
	 * in every other case it is only hidden.
	 */
	private JComboBox combBitRate = new JComboBox();
	/**
	 * Made visible only by the MHV branch; its catch block hides it again when the archive cannot
	 * be read.
	 */
	private JCheckBox chkOverwrite = new JCheckBox("<html>Overwrite UID if exists<br>on card");

     /**
      * Starts at format -1, the same value setOptions falls back to for heights it does not
      * recognise.
      */
     private VideoFormat selectedImportFormat = VideoFormat.getVideoFormat(-1);

	private File selectedFile; // the file chosen last: a movie's frame is shown only while it is
	
	/**
	 * Registers with the chooser before building the layout, then places the thumbnail above the
	 * resolution label in a flow layout on a panel sized 160 by 250.
	 */
	public ExtraDetailsAccessory(JFileChooser importChooser) {
	    importChooser.addPropertyChangeListener(this);

	    setPreferredSize(new Dimension(160, 250));
	    setLayout(new FlowLayout());
	    setBorder(BorderFactory.createTitledBorder("Import Parameters"));

	    thumb.setAlignmentX(Component.CENTER_ALIGNMENT);
	    combBitRate.setAlignmentX(Component.CENTER_ALIGNMENT);
	    resolutionLbl.setPreferredSize(new Dimension(150,20));

	    add(thumb);
	    add(resolutionLbl);

	  }

	  /**
	   * Ignores every property except the selected-file change; the lower-cased name picks how the
	   * file is read.
	   */
	  public void propertyChange(PropertyChangeEvent e) {
	    String propertyName = e.getPropertyName();
	    // Loaded from the HMPUtility class resources on every event, including events that are not
	    // file selections.
	    ImageIcon throbber = new ImageIcon(HMPUtility.class.getResource("images/throbber_small.gif"));

	      if (propertyName.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
	      File file = (File) e.getNewValue();
	      // Recorded before any work, so the background movie reader can check when it finishes
	      // whether another file has since been picked.
	      selectedFile = file;
	      if (file != null) {
	          String fileName = file.getName().toLowerCase();
	    	  if(fileName.endsWith(".tga") || fileName.endsWith(".jpg") || fileName.endsWith(".bmp")) {
	    		  this.chkOverwrite.setVisible(false);
		          try {
		        	  thumb.setThumb((BufferedImage) null);
		        	  resolutionLbl.setIcon(throbber);
		        	  resolutionLbl.setText("Please wait...");
		        	  // A null result skips both the thumbnail and the format update.
		        	  ImageCache.SmartImage image = ImageCache.getImage(file.toURI().toURL());
		        	  if(image != null) {
		        		  thumb.setThumb(image.getImage());
		        		  // The image height drives the format choice; passing true gives a
		        		  // 1920x1080 JPEG four combo entries instead of two.
		        		  setOptions(image.getIconHeight(), true);

				          // Read after setOptions, because that call replaces the format according
				          // to the height.
				          if(!getSelectedFormat().isUnknownFormat())
				        	  resolutionLbl.setText(image.getIconWidth()+"x"+image.getIconHeight());
				          else
				        	  resolutionLbl.setText("Unsupported: "+image.getIconWidth()+"x"+image.getIconHeight());
		        	  }
				resolutionLbl.setIcon(null);
	    	  	} catch (Exception ex) {
	    	  		ex.printStackTrace();
	    	  	}
	    	  	}
	    	  	else if(fileName.endsWith(".mov") || fileName.endsWith(".mp4") || fileName.endsWith(".jp2")) {
	    	  		this.chkOverwrite.setVisible(false);
	    	  		thumb.setThumb((BufferedImage) null);
	    	  		resolutionLbl.setIcon(throbber);
		        	resolutionLbl.setText("Please wait...");
	    	  		// Frame extraction runs on a thread named "Mov Properties" so the chooser
	    	  		// stays responsive; each UI update is posted back to the event thread.
	    	  		Thread t = new Thread(new Runnable() {
					    public void run() {
						    	try {
									final BufferedImage previewFrame;
						    		final MovieFrameExtractor mfe = new MovieFrameExtractor(file);
						    		// Requests a frame from the middle of the movie: for 100
						    		// frames, 100/2+1 = 51.
						    		previewFrame = mfe.getFrame((mfe.getFrameCount() / 2)+1);
						    		
							// invokeAndWait holds this worker until the event thread has applied
							// the result.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									// The reference comparison drops results for a file that is no
									// longer the selection.
									if(file != selectedFile)
										return;
									thumb.setThumb(previewFrame);
									// Only names ending in ".jp2" get the four-entry format list.
									setOptions(previewFrame.getHeight(), 
											(file.toString().endsWith(".jp2")));
									if(!getSelectedFormat().isUnknownFormat())
										resolutionLbl.setText("<html><center>"+getSelectedFormat().toString()+" ["+mfe.getFrameCount() +" frames]</center>"); 	
									else
										resolutionLbl.setText("Unsupported: "+previewFrame.getWidth()+"x"+previewFrame.getHeight()); 
									resolutionLbl.setIcon(null);
								}
							});
					    	} catch (final Exception e) {
							// Failures are posted asynchronously and again only shown while the
							// file is still selected; the combo box is hidden so that no format
							// can be picked.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if(file != selectedFile)
										return;
									resolutionLbl.setText("Unsupported file"); 
									System.out.println(e);
									resolutionLbl.setIcon(null);
									combBitRate.setVisible(false);
								}
							});
					    	}
					   }
	    	  			}
	    	  			,"Mov Properties");
	    	  		t.start();
	    	  	}
	    	  	else if(fileName.endsWith(".avi") ) {	// Morgan Support
	    	  		this.chkOverwrite.setVisible(false);
	    	  		try {
	    	  			thumb.setThumb((BufferedImage) null);
	    	  			resolutionLbl.setIcon(throbber);
			        	resolutionLbl.setText("Please wait...");
	    	  			// Parsed on the event thread from the absolute path; no frame is
	    	  			// extracted, so the thumbnail shows the shared no-preview image.
	    	  			MorganAviFile ma = new MorganAviFile(file.getAbsoluteFile().toString());
	    	  			thumb.setThumb(ImageManager.nopreviewThumb.getImage());
	    	  			// false: AVI material at 720 or 1080 lines gets only the first two format
	    	  			// choices.
	    	  			setOptions(ma.getRasterHeight(),false);
		    			if(!getSelectedFormat().isUnknownFormat())
		    				resolutionLbl.setText("<html><center>"+ma.getRasterWidth()+"x"+ma.getRasterHeight()+" ["+ma.getFrameCount() +" frames]</center>");
		    			else
		    				resolutionLbl.setText("Unsupported: "+ma.getRasterWidth()+"x"+ma.getRasterHeight()); 
	    	  		}
	    	  		catch (Exception ex) {
	    	  			resolutionLbl.setText("Problem parsing file"); 
	    	  			log.error("Error parsing file for attributes",ex);
	    	  		} finally {
				    	// Runs whether parsing succeeded or failed, so the throbber never stays on
				    	// the label.
				    	resolutionLbl.setIcon(null);
	    	  		}
	    	  	}
	    	  	else if(fileName.endsWith(".mhv")) {
			    this.chkOverwrite.setVisible(true);
			    thumb.setThumb((BufferedImage) null);
			    resolutionLbl.setIcon(throbber);
     	  		resolutionLbl.setText("Please wait...");

     	  		String imageFilename = null;
     	  		String vatFilename = null;
     	  		// Declared outside the try so that the finally block can close whichever of them
     	  		// was opened.
     	  		Zip64File mhvZip = null;
     	  		InputStream vatInput = null;

     	  		try {
 					mhvZip = new Zip64File(file);
					List<FileEntry> fileEntries = mhvZip.getListFileEntries();
					// the UID is the base name of the .vat file
					int uid = -1;
					for(Iterator<FileEntry> it=fileEntries.iterator(); it.hasNext(); ) {
						FileEntry fe = it.next();
						if(fe.getName().endsWith(".vat") && fe.getName().startsWith("video/")) {
							vatFilename = fe.getName();
							uid = Integer.valueOf(vatFilename.substring(vatFilename.lastIndexOf("/") + 1, vatFilename.lastIndexOf(".")));
							break;
						}
					}// FOR: vat

					if(vatFilename == null) {
						thumb.setThumb((BufferedImage) null);
						
						resolutionLbl.setText("Can't import selected file");

						// Thrown so that the shared catch logs the error and hides the combo box
						// and the checkbox.
						throw new Exception("bad MHV file: doesn't have VAT file.");
					}

	     	  		vatInput = mhvZip.openEntryInputStream(vatFilename);
	     	  		Properties vatProps = new Properties();
	     	  		// The .vat entry is read as a Java properties file; together with the UID it
	     	  		// builds the VideoEssence.
	     	  		vatProps.load(vatInput);

	     	  		VideoEssence videoEssence = new VideoEssence(vatProps, uid);

	     	  		// The format comes from the archive metadata, so setOptions and the combo box
	     	  		// are bypassed.
	     	  		this.selectedImportFormat = videoEssence.getFormat();

	     	  		// Find any key images
	     			for(Iterator<FileEntry> it=fileEntries.iterator(); it.hasNext(); ) {
	     				FileEntry fe = it.next();
	     				// This match ignores case, unlike the .vat search above, which needs an
	     				// exact lower-case "video/" and ".vat".
	     				if(fe.getName().toLowerCase().endsWith(".jpg") && fe.getName().toLowerCase().startsWith("video/")) {
	     					imageFilename = fe.getName();
	     					break;
	     				}
	     			}// FOR:
	     			
	     			if(imageFilename != null) {
		     			// extract
		     			BufferedImage previewImage = ImageIO.read(mhvZip.openEntryInputStream(imageFilename));
		     			
		     			thumb.setThumb(previewImage);
						resolutionLbl.setText("Preview MHV");
		     		} else  {
		     			// display "no preview" image
		     			thumb.setThumb(ImageManager.nopreviewThumb.getImage());
						resolutionLbl.setText("Preview MHV");
		     		}
	     			
	     			// The label ends up showing the essence's format string.
	     			resolutionLbl.setText(videoEssence.getFormatString());
     				resolutionLbl.setIcon(null);
     				combBitRate.setVisible(false);

     			} catch (Exception mhvXcpt) {
     				log.error("propertyChange - Error processing .mhv", mhvXcpt);
     				thumb.setThumb((BufferedImage) null);
					// bad MHV, do not import
					resolutionLbl.setText("Can't import selected file");
					resolutionLbl.setIcon(null);
					combBitRate.setVisible(false);
			    	this.chkOverwrite.setVisible(false);
    			} finally {
 					// Close failures are ignored, so they never escape propertyChange.
 					try {
 						if(vatInput != null)
							vatInput.close();
						if(mhvZip != null)
							mhvZip.close();	
					} catch (IOException e1) {}

     	  		}
	    	  	}
	    	  	else {
	    	      // Any other extension, for example ".png", gets no preview and no format choice;
	    	      // selectedImportFormat keeps its previous value.
	    	      thumb.setThumb((BufferedImage) null);
			      resolutionLbl.setText("Can't import selected file");
			      resolutionLbl.setIcon(null);
			      combBitRate.setVisible(false);		    	  		
	    	  	}
	      }
	    }
	}

	
	  /**
	   * Maps a frame height to a format: 486 and 576 set formats 0 and 1 with no choice offered,
	   * 720 and 1080 offer choices defaulting to 5 and 3, and any other height sets -1. For
	   * example, height 720 with isJ2Kurwa true lists FORMAT_STRINGS 5, 4, 9 and 8 in that order.
	   */
	  private void setOptions(int height, boolean isJ2Kurwa) {
		  if(log.isDebugEnabled()) {
			  log.debug("setOptions - height:"+height+" includKeys:"+isJ2Kurwa);
		  }
			Vector formats = new Vector();
			switch(height) {
			case 486 :
				this.selectedImportFormat = VideoFormat.getVideoFormat(0);
				this.combBitRate.setVisible(false);
				break;
			case 576 :
				this.selectedImportFormat = VideoFormat.getVideoFormat(1);
				this.combBitRate.setVisible(false);
				break;
			case 720 :
				formats.add(VideoFormat.FORMAT_STRINGS[5]);
				formats.add(VideoFormat.FORMAT_STRINGS[4]);
				if(isJ2Kurwa) {
					formats.add(VideoFormat.FORMAT_STRINGS[9]);
					formats.add(VideoFormat.FORMAT_STRINGS[8]);
				}
				// The listener maps the selected label back to its index by comparing it against
				// the same FORMAT_STRINGS entries that filled the list.
				combBitRate = new JComboBox(formats);
				combBitRate.setAlignmentX(Component.CENTER_ALIGNMENT);
				combBitRate.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
					    if(e.getStateChange() == ItemEvent.SELECTED && e.getItem() instanceof String) {
					    	final String format = (String)e.getItem();
					    	if(format.equals(VideoFormat.FORMAT_STRINGS[5]))
					    		selectedImportFormat = VideoFormat.getVideoFormat(5);
					    	else if(format.equals(VideoFormat.FORMAT_STRINGS[4]))
					    		selectedImportFormat = VideoFormat.getVideoFormat(4);
					    	else if(format.equals(VideoFormat.FORMAT_STRINGS[9]))
					    		selectedImportFormat = VideoFormat.getVideoFormat(9);
					    	else if(format.equals(VideoFormat.FORMAT_STRINGS[8]))
					    		selectedImportFormat = VideoFormat.getVideoFormat(8);

					    	// Refreshes the label after every new selection.
					    	resolutionLbl.setText(selectedImportFormat.toString());
					    } 
					}
				});
				// Matches the first listed entry, which the new combo box shows as selected
				// without firing the listener, since the listener is attached after the items are
				// added.
				selectedImportFormat = VideoFormat.getVideoFormat(5);
				doLayout();
				combBitRate.setVisible(true);
				break;
			case 1080 :
				formats.add(VideoFormat.FORMAT_STRINGS[3]);
				formats.add(VideoFormat.FORMAT_STRINGS[2]);
				if(isJ2Kurwa) {
					formats.add(VideoFormat.FORMAT_STRINGS[7]);
					formats.add(VideoFormat.FORMAT_STRINGS[6]);
				}
				combBitRate = new JComboBox(formats);
				combBitRate.setAlignmentX(Component.CENTER_ALIGNMENT);
				combBitRate.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
					    if(e.getStateChange() == ItemEvent.SELECTED && e.getItem() instanceof String) {
					    	final String format = (String)e.getItem();
					    	if(format.equals(VideoFormat.FORMAT_STRINGS[3]))
					    		selectedImportFormat = VideoFormat.getVideoFormat(3);
					    	else if(format.equals(VideoFormat.FORMAT_STRINGS[2]))
					    		selectedImportFormat = VideoFormat.getVideoFormat(2); 
					    	else if(format.equals(VideoFormat.FORMAT_STRINGS[7]))
					    		selectedImportFormat = VideoFormat.getVideoFormat(7);
					    	else if(format.equals(VideoFormat.FORMAT_STRINGS[6]))
					    		selectedImportFormat = VideoFormat.getVideoFormat(6);
					    	resolutionLbl.setText(selectedImportFormat.toString());
					    } 
					}
				});
				// Same scheme as 720: format 3 matches the first listed label.
				selectedImportFormat = VideoFormat.getVideoFormat(3);
				doLayout();
				combBitRate.setVisible(true);
				break;
			default :
				// Unrecognised heights fall back to format -1 and hide the combo box.
				this.selectedImportFormat = VideoFormat.getVideoFormat(-1);
				combBitRate.setVisible(false);
			}
	  }
	
	
	/**
	 * Returns whichever of the branches, setOptions or a combo selection wrote last; while a movie
	 * is still being read in the background, it can still hold the previous file's format.
	 */
	public VideoFormat getSelectedFormat() {
		return selectedImportFormat;
	}

	/**
	 * True when the overwrite checkbox is ticked.
	 */
	public boolean overwriteDestination() {
		return chkOverwrite.isSelected(); 
	}
	
}
