/*
 * A Swing wizard that imports one video-related file. The Browse action stores the chosen file and
 * moves to step 1. BuildStep2 then rebuilds the second panel and calls setDescriptionAndThumbnail,
 * which picks a branch from the file extension, shows a preview and text, and, through setOptions
 * or an MHV package's properties, sets selectedImportFormat and whether Next is enabled.
 * selectedImportFormat is shared state: it is written by setOptions, the combo listeners, the MHV
 * branch and the AVI frame-rate check, and read by the Import button. That button builds an encode
 * or upload task from the extension and format, then hides the wizard.
 */
package com.briberia.apps.hmp.Import;

import ch.enterag.utils.zip.EntryInputStream;
import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.JThumbPanel;
import com.briberia.apps.hmp.MovieFrameExtractor;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.panels.ExtraDetailsAccessory;
import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

public class ImportVideoWizard extends ImportWizard{
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(ImportVideoWizard.class);
	/**
	 * Holds the "Select Encode Format" label and combo; setOptions shows it only for the 1920x1080
	 * and 1280x720 sizes, which offer more than one format.
	 */
	private JPanel bitratePan = new JPanel(new FlowLayout(FlowLayout.LEFT)); 
	private JComboBox combBitRate = new JComboBox();
	private JCheckBox chkboxCreateClipList = new JCheckBox("Create a Clip List for this essence", true);
	private JLabel fname = new JLabel("");
	private JLabel fnamedesc = new JLabel("");
	/**
	 * Index into VideoEssence.FORMAT_STRINGS, or -1 when the file matches no supported format; the
	 * Import action uses it both for the task title and as the encode target.
	 */
	private int selectedImportFormat = -1;
	
		
	private Action browseAction = new AbstractAction("Browse"){
		private static final long serialVersionUID = 1L;
		@Override
		public void actionPerformed(ActionEvent ae) {
			
			// The chooser is created later on the event queue, so a click before that runs does
			// nothing.
			if (fileChooser == null) return;
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setAccessory(new ExtraDetailsAccessory(fileChooser));
			setBrowseStartDirectory(lastDirectorySelected);
			int returnVal = fileChooser.showOpenDialog(ImportVideoWizard.this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				try{
					// Advancing to step 1 happens only after the file is stored, so the next panel
					// sees the new selection.
					setSelectedFile(fileChooser.getSelectedFile());
					setStep(1);
				}
				catch(Exception e){
					log.error("JFileChooser.actionPerformed - ", e);
					U.errmsg("Unable to read the file, check permission");
					setStep(0);
				}
			}else if (returnVal == JFileChooser.CANCEL_OPTION) {
				log.debug("JFileChooser.CANCEL_OPTION");
			}
		}
	};
	
	
	public ImportVideoWizard(){
		super();
		browseBtn.setAction(browseAction);
		
		// Built through invokeLater, so fileChooser stays null until the event queue runs this;
		// browseAction checks for that.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				fileChooser = new JFileChooser(){
					private static final long serialVersionUID = 1541813407103968847L;

					@Override 
					public void updateUI() {
						super.updateUI(); 
					} 
				};
				fileChooser.setFileFilter(new ImageSequenceFileFilter());
				fileChooser.setMultiSelectionEnabled(false);
			}
		});
		titleLbl.setText("Import Video");
		setTitle(titleLbl.getText());
		
		// The label and combo are added once here; later code only refills the combo and toggles
		// the panel's visibility.
		bitratePan.add(new JLabel("Select Encode Format: "));
		bitratePan.add(combBitRate);
		
	}
	
	/**
	 * Fills the thumbnail and the two labels for the chosen file. For .tga, .jpg, .bmp, .mov,
	 * .mp4, .jp2 and .avi it calls setOptions, which resets the format and the Next button.
	 * Because it touches nextBtn, it must run after BuildStep2 has created that button.
	 */
	private void setDescriptionAndThumbnail(final JThumbPanel thumb, final File file){
		String filename = file.getName().toLowerCase();
		// The throbber is looked up relative to this class's package; if it is absent, thobber
		// stays null and the labels show text with no icon.
		URL tmp = this.getClass().getResource("../images/throbber_small.gif");
		ImageIcon thobber = null;
		if(tmp!=null){
			thobber = new ImageIcon(this.getClass().getResource("../images/throbber_small.gif"));
		}
		
		// Default "no preview" image, used by the MHV branch when the package has no thumbnail and
		// always by the AVI branch.
		ImageCache.SmartImage si = ImageCache.getImage(HMPUtility.class.getResource("images/nopreview.png"));
	
		fname.setText(file.getName());
		// Still images are loaded on the calling thread through ImageCache before the method
		// returns.
		if(filename.endsWith(".tga") || filename.endsWith(".jpg") || filename.endsWith(".bmp")){
			
			ImageCache.SmartImage image = null;
			try {
				//Empty the Import panel thumb.
				thumb.setThumb((BufferedImage) null);
				fnamedesc.setIcon(thobber);
				fnamedesc.setText("Please wait...");
				image = ImageCache.getImage(file.toURI().toURL());
				if (image != null) {
						thumb.setThumb(image.getImage());
						// The size decides the format. For example, a 1920x1080 jpg gets format 3
						// and enables Next, while a 640x480 jpg leaves -1 and falls into the
						// branch below.
						setOptions(image.getIconWidth(), image.getIconHeight(), true);
						if(selectedImportFormat==-1){
							fnamedesc.setText("unsupported format: " + image.getIconWidth() + "x" + image.getIconHeight());
							nextBtn.setEnabled(false);
							chkboxSave.setVisible(true);
						}else{
							fnamedesc.setText(image.getIconWidth() + "x" + image.getIconHeight());
						}
				}
				fnamedesc.setIcon(null);
				
			} catch (Exception e) {
				log.error("setDescriptionAndThumbnail - ", e);
			}
		}else if(filename.endsWith(".mov") || filename.endsWith(".mp4") || filename.endsWith(".jp2")){
			thumb.setThumb((BufferedImage) null);
			fnamedesc.setIcon(thobber);
			fnamedesc.setText("Please wait...");
			
			//read the movie in a separate thread
			Thread th = new Thread(new Runnable() {
				public void run(){
					try{
						MovieFrameExtractor mfe = new MovieFrameExtractor(file);
						//get a frame from the middle of the movie
						BufferedImage bufImage = mfe.getFrame(mfe.getFrameCount()/2 + 1); 
						thumb.setThumb(bufImage);
						
						setOptions(bufImage.getWidth(), bufImage.getHeight(), true);
						// For .jp2 files the frame count is left out of the description.
						if(!file.getName().endsWith(".jp2")){
							fnamedesc.setText(bufImage.getWidth() + "x" + bufImage.getHeight() + " [" + mfe.getFrameCount() + " frames]");
						}else{
							fnamedesc.setText(bufImage.getWidth() + "x" + bufImage.getHeight());
						}
						fnamedesc.setIcon(null);
						
					} catch (Exception ex) {
						// On failure only the label and icon change here; setOptions is not
						// reached.
						fnamedesc.setText("Unsupported file");
						System.out.println(ex);
						fnamedesc.setIcon(null);
					}
				}
			},"Mov Properties");
			th.start();
			
		}else if(filename.endsWith(".mhv")){
			//clear existing
			chkboxSave.setVisible(false);
			chkboxCreateClipList.setVisible(true);
			chkboxOverwrite.setVisible(true);
			bitratePan.setVisible(false);
			
			thumb.setThumb((BufferedImage) null);
			fnamedesc.setIcon(thobber);
			fnamedesc.setText("Please wait...");

			String thumbEntryName = null; 
			String vatEntryName = null;
			int uid = -1;
			
 			Zip64File zipFile = null;
 			try {
				zipFile = new Zip64File(file);
	 
				List<FileEntry> files = zipFile.getListFileEntries();
			
				//figure out the UID
				for(FileEntry entry: files){
					if(entry.getName().endsWith(".vat") && entry.getName().startsWith("video/")){
						vatEntryName = entry.getName();
						uid = Integer.valueOf(vatEntryName.substring(vatEntryName.lastIndexOf("/")+1, vatEntryName.lastIndexOf(".")));
						break;
					}
				}
				
				if (vatEntryName == null){
					thumb.setThumb((BufferedImage) null);
					fnamedesc.setText("Can't import selected file");
					// Thrown so that the shared catch below also disables Next.
					throw new Exception("bad MHV file: doesn't have VAT file.");
				}

				//read the essence properties
				EntryInputStream stream = zipFile.openEntryInputStream(vatEntryName);
				Properties prop = new Properties();
				prop.load(stream);
				VideoEssence e = new VideoEssence(prop, uid);
				selectedImportFormat = e.getFormat();
				
				
				//get thumbnail
				for(FileEntry entry: files){
					if(entry.getName().endsWith(".jpg") && entry.getName().startsWith("video/")){
						thumbEntryName = entry.getName();
						break;
					}
				}
			
				if(thumbEntryName != null){
					EntryInputStream in = zipFile.openEntryInputStream(thumbEntryName);
					BufferedImage img2 = ImageIO.read(in);
					thumb.setThumb(img2);
				}else{
					thumb.setThumb(si.getImage()); //no thumbnail found, use default.
				}

				fnamedesc.setText(e.getFormatString());
				fnamedesc.setIcon(null);
				
			} catch (Exception e1) {
				thumb.setThumb((BufferedImage) null);
				fnamedesc.setText("Can't import selected file");
				fnamedesc.setIcon(null);
				nextBtn.setEnabled(false);
			}finally{
				if(zipFile!=null){
					try {
						zipFile.close();
					} catch (Exception e1) {
						log.error("setDescriptionAndThumbnail - Unable to close the zip file", e1);
					} 
				}
			}
		}else if(filename.endsWith(".avi")){
			try {
				thumb.setThumb((BufferedImage) null);
				fnamedesc.setIcon(thobber);
				fnamedesc.setText("Please wait...");
				// Only the AVI header is read here: its raster size feeds setOptions, and its
				// frame rate and frame count are used below.
				MorganAviFile mAviFile = new MorganAviFile(file.getAbsoluteFile().toString());
				thumb.setThumb(si.getImage()); //default preview image
				setOptions(mAviFile.getRasterWidth(), mAviFile.getRasterHeight(), true);
				// The combo is hidden again after setOptions because for AVI the format is derived
				// from the frame rate.
				bitratePan.setVisible(false);

				double frameRate = 0;
				
				// setOptions left 5 for 1280x720, so the frame rate picks between 5 and 4. For
				// example, 50 fps keeps 5, while 59.94 fps gives 4.
				if(selectedImportFormat == 5 || selectedImportFormat == 4){
					//what frame rate?
					frameRate = mAviFile.getFrameRate();
					if(frameRate == 50){
						selectedImportFormat = 5;
					}else{
						selectedImportFormat = 4;
					}
				}
				
				// For 1920x1080 setOptions left 3: 25 fps keeps 3, and any other rate gives 2.
				if(selectedImportFormat == 3 || selectedImportFormat == 2){
					//what frame rate?
					frameRate = mAviFile.getFrameRate();
					if(frameRate == 25){
						selectedImportFormat = 3;
					}else{
						selectedImportFormat = 2;
					}
				}

				String fdesc = "";
				// -1 here means setOptions matched no size, and it has already left Next disabled.
				if(selectedImportFormat == -1){
					fdesc = "Unknown format";
				}else{
					fdesc = VideoEssence.FORMAT_STRINGS[selectedImportFormat];
				}
				
				// The HTML wrapper lets the JLabel center the text.
				fnamedesc.setText("<html><center>" + fdesc + " [" + mAviFile.getFrameCount() + " frames]</center>");
				fnamedesc.setIcon(null);

			} catch (Exception e2) {
				log.error("setDescriptionAndThumbnail - Error importing .avi", e2);
				thumb.setThumb((BufferedImage) null);
				fnamedesc.setText("Can't import selected file");
				fnamedesc.setIcon(null);
				nextBtn.setEnabled(false);
			}
		}else{
			// Extensions not handled above get no preview, and Next is disabled.
			thumb.setThumb((BufferedImage) null);
			fnamedesc.setText("Can't import selected file");
			fnamedesc.setIcon(null);
			nextBtn.setEnabled(false);
		}
		
	}
	
	@Override
	public void BuildStep2() {
		JPanel pan = panels.get(1);
		pan.removeAll();
		pan.setLayout(new BorderLayout());
		
		nextBtn = new JButton(new AbstractAction("Import") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent ae) {
				
				// A shortened file name, used only in the task titles.
				String fname = U.abbreviateFilename(selectedFile,11); 
				
				// The task type follows the lowercase extension: .avi gives EncodeAviTask, .mhv
				// gives ImportTask, and the listed image and movie types give EncodeTask. The
				// encode tasks take selectedImportFormat as it stands when Import is clicked.
				if(selectedFile.toString().toLowerCase().endsWith(".avi")){
					importTask = new EncodeAviTask("Encoding to " + VideoEssence.FORMAT_STRINGS[selectedImportFormat] + " File " + fname, selectedFile, selectedImportFormat, null);
				}else if(selectedFile.toString().toLowerCase().endsWith(".mhv")){
					importTask = new ImportTask("Uploading package " + fname, selectedFile, 1);
				}else if(selectedFile.toString().toLowerCase().matches(".*(\\.tga)|.*(\\.bmp)|.*(\\.jpg)|.*(\\.jp2)|.*(\\.mov)|.*(\\.mp4)")){
					importTask = new EncodeTask("Encoding to " + VideoEssence.FORMAT_STRINGS[selectedImportFormat] + " File(s) " + fname, selectedFile, selectedImportFormat);
				}else{
					U.errmsg("Can't import file, format not supported.");
					setStep(0);
					return;
				}
				
				// The checkbox states are copied into the task at click time, so later changes to
				// the boxes do not affect it.
				if(importTask!=null){
					importTask.setOverWriteUID(chkboxOverwrite.isSelected());
					importTask.setSaveResult(chkboxSave.isSelected());
					importTask.setCreateClipList(chkboxCreateClipList.isSelected());
				}
				
				// Hides the wizard, leaving importTask set.
				setVisible(false);
			}
		});
		
		
		JPanel top = new JPanel(new BorderLayout());
		
		JPanel left = new JPanel();
		left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
		
		
		JPanel bot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		// A null selectedFile passes this check and is caught below as a NullPointerException.
		if(selectedFile!=null && !selectedFile.canRead()){
			U.errmsg("The file cannot be read, check permission");
			setStep(0);
			return;
		}
		
		//create image component

		JThumbPanel thumb = new JThumbPanel(126, 95, false);
		try{
			setDescriptionAndThumbnail(thumb, selectedFile);
		}
		catch (NullPointerException e){
			e.printStackTrace();
			U.errmsg("Must select file first");
			setStep(0);
			return;
		}
		top.add(thumb, BorderLayout.WEST);
		
		JPanel pan2 = new JPanel();
		pan2.setLayout(new BoxLayout(pan2, BoxLayout.PAGE_AXIS));
		
		fname.setFont(boldFont);
		fnamedesc.setFont(bodyFont);
		
		pan2.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		pan2.add(fname);
		pan2.add(fnamedesc);
		
		pan2.setPreferredSize(new Dimension(250, 75));
		pan2.setMinimumSize(pan2.getPreferredSize());

		top.add(pan2,BorderLayout.CENTER);

		left.add(bitratePan);

		
		JPanel tmp3 = new JPanel(new FlowLayout(FlowLayout.LEFT));  
		tmp3.add(chkboxCreateClipList);
		left.add(tmp3);

		JPanel tmp = new JPanel(new FlowLayout(FlowLayout.LEFT));  
		tmp.add(chkboxOverwrite);
		left.add(tmp);
		
		JPanel tmp2 = new JPanel(new FlowLayout(FlowLayout.LEFT));  
		tmp2.add(chkboxSave);
		left.add(tmp2);
		
		pan.add(top,BorderLayout.NORTH);
		pan.add(left,BorderLayout.CENTER);
		pan.add(bot,BorderLayout.SOUTH);

	}

	
	/**
	 * Resets the state first: format to -1, Next disabled, combo hidden. Then it matches height
	 * and width: 1920x1080 offers formats 3 and 2 (plus 7 and 6 when advancedOptions), 1280x720
	 * offers 5 and 4 (plus 9 and 8), 720x576 gives 1, 720x486 gives 0, and any other size stays
	 * -1.
	 */
	private void setOptions(int width, int height, boolean advancedOptions) {
		Vector<String> items = new Vector<String>();
		Iterator<String> it = null;
		
		chkboxSave.setVisible(true);
		chkboxCreateClipList.setVisible(true);
		// Overwrite applies to package uploads; the .mhv branch shows it again.
		chkboxOverwrite.setVisible(false);
		nextBtn.setEnabled(false);
		selectedImportFormat = -1;
		bitratePan.setVisible(false);
		
		switch(height){
			// A height of 1080 with any width other than 1920 matches no inner case, so the format
			// stays -1.
			case 1080: //check width
				switch(width){
					case 1920: //HD
						items.add(VideoEssence.FORMAT_STRINGS[3]);
						items.add(VideoEssence.FORMAT_STRINGS[2]);
						if (advancedOptions){
							items.add(VideoEssence.FORMAT_STRINGS[7]);
							items.add(VideoEssence.FORMAT_STRINGS[6]);
						}
						combBitRate.removeAllItems();
						it = items.iterator();
						while(it.hasNext()){
							combBitRate.addItem(it.next());
						}
						combBitRate.setAlignmentX((float) 0.5);
						// Maps the chosen combo text back to its FORMAT_STRINGS index so the
						// Import action encodes to the user's choice.
						combBitRate.addItemListener(new ItemListener() {
							public void itemStateChanged(ItemEvent item) {
								if (item.getStateChange() == ItemEvent.SELECTED) {
									if(item.getItem() instanceof String){
										String selectedTxt = (String)item.getItem();
										if(selectedTxt.equals(VideoEssence.FORMAT_STRINGS[3])){
											selectedImportFormat = 3;
										}else if(selectedTxt.equals(VideoEssence.FORMAT_STRINGS[2])){
											selectedImportFormat = 2;
										}else if(selectedTxt.equals(VideoEssence.FORMAT_STRINGS[7])){
											selectedImportFormat = 7;
										}else if(selectedTxt.equals(VideoEssence.FORMAT_STRINGS[6])){
											selectedImportFormat = 6;
										}
									}
								}
							}
						});
						// The default is the first combo entry, so the format matches the item
						// shown before any user selection.
						selectedImportFormat = 3;
						bitratePan.doLayout();
						bitratePan.setVisible(true);
						break;
				}
				break;
			case 720: //check width
				switch(width){
					case 1280:
						items.add(VideoEssence.FORMAT_STRINGS[5]);
						items.add(VideoEssence.FORMAT_STRINGS[4]);
						if (advancedOptions){
							items.add(VideoEssence.FORMAT_STRINGS[9]);
							items.add(VideoEssence.FORMAT_STRINGS[8]);
						}
						combBitRate.removeAllItems();
						it = items.iterator();
						while(it.hasNext()){
							combBitRate.addItem(it.next());
						}
						combBitRate.setAlignmentX((float) 0.5);
						combBitRate.addItemListener(new ItemListener() {
							public void itemStateChanged(ItemEvent item) {
								if (item.getStateChange() == ItemEvent.SELECTED) {
									if(item.getItem() instanceof String){
										String selectedTxt = (String)item.getItem();
										if(selectedTxt.equals(VideoEssence.FORMAT_STRINGS[5])){
											selectedImportFormat = 5;
										}else if(selectedTxt.equals(VideoEssence.FORMAT_STRINGS[4])){
											selectedImportFormat = 4;
										}else if(selectedTxt.equals(VideoEssence.FORMAT_STRINGS[9])){
											selectedImportFormat = 9;
										}else if(selectedTxt.equals(VideoEssence.FORMAT_STRINGS[8])){
											selectedImportFormat = 8;
										}
									}
								}
							}
						});
						// Defaults to 5, the first 720p entry; for AVI files the frame-rate check
						// may then change it to 4.
						selectedImportFormat = 5;
						bitratePan.doLayout();
						bitratePan.setVisible(true);
						break;
				}
				break;
			case 576: //check width
				switch(width){
					case 720:
						// SD sizes have a single format, so no combo is shown.
						selectedImportFormat = 1;
						bitratePan.setVisible(false);
						break;
				}
				break;
			case 486: //check width
				switch(width){
					case 720:
						selectedImportFormat = 0;
						bitratePan.setVisible(false);
						break;
				}
				break;
			default: //Some other file, turn this button off because it isn't supported
					selectedImportFormat = -1;
					bitratePan.setVisible(false);
		} 

		// Next is enabled only when a size matched; a failed match leaves it disabled.
		if(selectedImportFormat!=-1){
			nextBtn.setEnabled(true);
		}
	}

	/**
	 * A fileFilter that accepts directories and the file types this wizard
	 * can import.
	 */
	public static class ImageSequenceFileFilter extends FileFilter {
		/**
		 * Directories are accepted so the user can navigate into them in the chooser.
		 */
		public boolean accept(File f) {

			if (f.isDirectory())
				return true;

			String name = f.getName().toLowerCase();

			// Only the lowercase name is tested, so ".JPG" and ".jpg" are both accepted.
			if (name.endsWith(".tga") || name.endsWith(".jpg")
					|| name.endsWith(".bmp") || name.endsWith(".mhv")
					|| name.endsWith("avi") || name.endsWith(".mov")
					|| name.endsWith(".mp4") || name.endsWith(".jp2")) {
				return true;
			}

			return false;
		}

		public String getDescription() {
			return "All supported files (*.tga, *.jpg, *.bmp, *.mhv, *avi, *.jp2)";
		}
	}
	
	
	/**
	 * Starts the wizard on its own as a dialog centered on the screen.
	 */
	public static void main(String[] args){
		ImportVideoWizard guiUsage = new ImportVideoWizard();

		guiUsage.setLocationRelativeTo(null);
		guiUsage.setVisible(true);
		guiUsage.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		guiUsage.pack();
	}
	
}
