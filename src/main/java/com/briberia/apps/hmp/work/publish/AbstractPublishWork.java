/*
 * Uploads chosen entries of a ZIP archive to the card's /media/ folder over FTP, then registers
 * the uploaded media in the DataManager. onStart opens the archive and buildUploadItemsList
 * selects entries by extension in a fixed order. transferFilesToCard checks free space and streams
 * each entry through transfertFile, and updateDataManager registers the parsed objects. Entry UIDs
 * are remapped to IDs free in the DataManager and saved in a per-archive resume properties file,
 * which the filter methods read to rewrite cross-references. The transferred lists and thumbnail
 * map are shared state filled during transfer and emptied by cleanup.
 */
package com.briberia.apps.hmp.work.publish;

import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.comm.FTPManager;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.work.encode.video.EncodeTool;
import com.briberia.apps.hmp.work.model.AbstractIOWork;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Base class to publish the file(s) of a ZIP archive to the card.
 *
 */
public abstract class AbstractPublishWork extends AbstractIOWork  {
	private static final long	serialVersionUID	= -703757591199938619L;
	
	/** LOGGER instance */
    private static final Logger log = Logger.getLogger(AbstractPublishWork.class);

    /**
     * Import-type codes read by buildUploadItemsList: CLIPLIST gathers audio, video, clip and
     * clist entries, while the other two select only their own media.
     */
    public static final int IMPORT_TYPE_CLIPLIST = 0;
    public static final int IMPORT_TYPE_VIDEOESSENCE = 1;
    public static final int IMPORT_TYPE_AUDIOESSENCE = 2;

    protected DataManager dataMgr;
    
    /** this the type of import (set by child class)
     * <li>IMPORT_TYPE_CLIPLIST</li>
     * <li>IMPORT_TYPE_VIDEOESSENCE</li>
     * <li>IMPORT_TYPE_AUDIOESSENCE</li> 
     */
    protected int importType = IMPORT_TYPE_CLIPLIST;
    
	/** filenames to upload (inside the ZIP file) */
	protected Vector<String> filesToUpload;

	/** ZIP file to download, reference to be closed after work completed */
	protected Zip64File zipfile = null;
	
	/** input zipped file to read, reference to be closed after work completed */
	protected File inputFile = null;
	
	/** indicate if the data transfer is complete */
	private boolean isTransferDone = false; 
	
	/**
	 * total bytes transfered including intermediate bytes transfered (in
	 * currentFileBytesTransferred)
	 */
	protected long totalBytesTransferred = 0L;
	
	/**
	 * for the current file being transfered, the number of bytes transfered so
	 * far
	 */
	protected long currentFileBytesTransferred = 0L;

	/**
	 * Objects parsed from metadata entries in transfertFile; updateDataManager pushes them into
	 * the DataManager and cleanup empties them, so they only live for one run.
	 */
	private List<AudioEssence> audioTransferred = new ArrayList<AudioEssence>();
	private List<VideoEssence> videoTransferred = new ArrayList<VideoEssence>();
	private List<Clip> clipTransferred = new ArrayList<Clip>();
	private List<ClipList> clipListTransferred = new ArrayList<ClipList>();

	/**
	 * Thumbnails decoded from .jpg entries, keyed by the numeric UID of the remote name, so the
	 * .vat with the same UID can attach one; the video ordering puts JPEGs before .vat files for
	 * this reason.
	 */
	private Map<Integer,ImageCache.SmartImage> thumbnailImagesMap=new HashMap<Integer,ImageCache.SmartImage>();
	
	/** Represents any exception thrown by the file transfert thread. */
	protected Exception transferException=null;
	
	/**
	 * Set by the watchdog thread when no FTP client can be obtained; onStart and
	 * transferFilesToCard then skip marking the work done or successful.
	 */
	protected boolean isInterruptedByWatchdog=false;
	protected static final String INTERRUPTED_BY_USER = "Transfer interrupted by the user.";
	


	/**
	 * Constructor
	 */
	public AbstractPublishWork() {
		// The filename field must be assigned before onStart runs, because it opens the archive
		// and names the resume config.
		this(null);
	}
	
	/**
	 * Constructor
	 */
	public AbstractPublishWork(String filename) {		
		this.filename = filename;		
		this.filesToUpload = new Vector<String>();
		// getMappedUID uses this to test and allocate free IDs.
		this.dataMgr = DataManager.getInstance();
	}	
	
	
	/**
	 * onStart method, called to start the thread and dispatch to concrete
	 * method.
	 * <li>build the filesToUpload list depending on the child class.</li>
	 * <li>call transferFilesToCard, call resetProgress at the end.</li>
	 * <li>updateDataManager</li>
	 */
	@Override
	public void onStart(){
		super.onStart();
		
		try {
			// Reset at each start so a previous watchdog interrupt or writer error does not carry
			// over into this run.
			isInterruptedByWatchdog=false;
			transferException=null;
			
			inputFile = new File(filename);
			// Used by buildUploadItemsList to list entries; transferFilesToCard opens its own
			// Zip64File on the same file to read entry data.
			zipfile = new Zip64File(inputFile);
			// Cleared so that running again does not append the same entries a second time.
			filesToUpload.clear();
			buildUploadItemsList(importType);
			transferFilesToCard();
			updateDataManager();
			
			// done is set only for a run that was neither stopped by the user nor interrupted by
			// the watchdog.
			if(!forceStop && !isInterruptedByWatchdog) 
					done=true;
			
		}catch(FTPException fe){	
			// Includes the "FTP connection timeout" raised by transfertFile; only the message is
			// shown and done stays unset.
			setStatusMessage(fe.getMessage());
		}catch(Exception e){
			if(!forceStop && !isInterruptedByWatchdog){
				log.error("Error: ", e);
				setStatusMessage("Error: " +e.getMessage());
				done=true;
			}
		}		
		finally 
		{
			// Runs after success and failure alike, so the archive is closed and progress reset
			// whatever happened.
			doFinalCleanup();			
		}		
	}	
	
	/**
	 * Messages are written in sequence, so the last one applies: a watchdog interrupt overrides
	 * the user-stop message when both flags are set.
	 */
	private void doFinalCleanup() {
		if(forceStop)
			setStatusMessage("Cleaning up temporary files.");
		cleanup();
		if(forceStop)
			setStatusMessage(INTERRUPTED_BY_USER);
		if(isInterruptedByWatchdog)
			setStatusMessage("FTP not available");
		resetProgress();

	}
	
	
	/**
	 * Build the filesToUpload list, to modify the list do it in child class.
	 * @param type the import type (subclass dependent!)
	 */
	public void buildUploadItemsList(int type) {
		// CLIPLIST recurses into the AUDIO and VIDEO branches, so everything is appended to one
		// list in a fixed order.
		log.debug("Building upload list (type = " + type + ")...");
		
		// Organize the media files inside the ZIP first
		if (type == IMPORT_TYPE_VIDEOESSENCE)
		{
			// 1: VIDEO thumbnail JPEG's
			for (FileEntry entry : zipfile.getListFileEntries())
				if (entry.getName().toLowerCase().matches(".*(\\.jpg)"))
					filesToUpload.add(entry.getName());
		
			// 2: VIDEO
			for (FileEntry entry : zipfile.getListFileEntries())
				if (entry.getName().toLowerCase().matches(".*(\\.mj2)|.*(\\.meta)|.*(\\.vat)"))
					filesToUpload.add(entry.getName());				
		}
		else if (type == IMPORT_TYPE_AUDIOESSENCE)
		{
			// 3: AUDIO
			for (FileEntry entry : zipfile.getListFileEntries())
				if (entry.getName().toLowerCase().matches(".*(\\.wav)|.*(\\.aat)"))
					filesToUpload.add(entry.getName());				
		}
		else if (type == IMPORT_TYPE_CLIPLIST)
		{
			// build in order if it's a clip list type:
			// audio + video first
			buildUploadItemsList(IMPORT_TYPE_AUDIOESSENCE);
			// Order is audio, video JPEGs, video mj2/meta/vat, clip, clist, so each .jpg is cached
			// before the .vat that uses it, and clips and lists are uploaded after the media they
			// reference.
			buildUploadItemsList(IMPORT_TYPE_VIDEOESSENCE);
			
			// 4: CLIP .clip
			for (FileEntry entry : zipfile.getListFileEntries())
				if (entry.getName().toLowerCase().matches(".*(\\.clip)"))
					filesToUpload.add(entry.getName());
			
			// 5: CLIPS .clist
			for (FileEntry entry : zipfile.getListFileEntries())
				if (entry.getName().toLowerCase().matches(".*(\\.clist)"))
					filesToUpload.add(entry.getName());
		}
	}
	
	/**
	 * Refreshes disk usage synchronously before comparing; equal space passes. Example: 100 MB
	 * free against 150 MB required returns false and reports both sizes.
	 */
	protected boolean checkDiskSpace(long requiredSpace){
		
		// Operation cancelled if free space (on is not enough)
		getCard().commandGetDiskUsageAndWait();
		long freeSpace = getCard().getDiskUsage().getFreeSpace();
		
		if (freeSpace < requiredSpace)
		{
			setStatusMessage("Operation cancelled (not enough free space) " +
					"file size = " + U.formatDiskSize(requiredSpace) + ", " +
					"free space = " + U.formatDiskSize(freeSpace));
			return false;
		}
		return true;
	}
	
	
	/**
	 * Used as an IN parameter: zipfile had to be set The WORK instance
	 * "filename" field, used as an IN parameter, must contain the input zipped
	 * filename to create on the card, once completed, the zipped file is
	 * uninzipped by the hardware.
	 */
	public void transferFilesToCard() throws FTPException, Exception {
		// Cached once so the debug check is not repeated for every file.
		boolean debugged = log.isDebugEnabled();
		
		// Make sure we're connected
		if (!ConnectionManager.getInstance().isConnected())
		{
			setStatusMessage("No access to card, stopping!");
			return;
		}

		FTPClient ftp = null;
		totalBytesTransferred = 0L;
		currentFileBytesTransferred = 0L;
		InputStream inputstream = null;
		Zip64File zipfile1 = null;
		try {		
			ftp = getCard().getFTPClient(FTPManager.WRITE);
			zipfile1 = new Zip64File(inputFile);

			// totalSize sums the uncompressed sizes of the selected entries; currentTransfer sums
			// the sizes of target files already present on the card, whether complete or partial.
			long totalSize = 0L;
			long initialTransfer=0L;
			long currentTransfer=0L;

			// check disk space to store the file(s).
			for (String fileName:filesToUpload) { 
				// overideTargetName is called here for every entry, so all UID mappings are
				// created and saved before any filter reads the resume config.
				totalSize += zipfile1.getFileEntry(fileName).getSize();				
				String renamedfile=overideTargetName(filename, fileName);
				String filePath = "/media/"+renamedfile;
				if(ftp.exists(filePath))
				{
					long size = ftp.size(filePath);
					currentTransfer += size;
					if(debugged) log.debug("File " + filePath + " already on card, remote size = " + size);
				}
			}
			// Example: entries of 300 and 200 bytes, with the 300-byte target already fully on the
			// card, require 200 bytes.
			long requiredSpace = totalSize-currentTransfer;
			
			if(currentTransfer == 0L)
			{
				log.info("This archive is a new transfer, the disk space required is " + requiredSpace +" bytes");
			}else
			{
				log.info("The archive is partly on card(" + currentTransfer +" bytes), the disk space required is " + requiredSpace);	
			}			
			// On too little space this returns normally; onStart then registers nothing new and
			// still sets done.
			if(!checkDiskSpace(requiredSpace)) 
				return;
			
			// Set the progress bar		
			setMaxProgress(0, totalSize);

			for (String fileName:filesToUpload) { 
	
					// Checked only between files; an upload in progress is stopped by the watchdog
					// thread instead.
					if (forceStop || isInterruptedByWatchdog)
						break;
					String targetPath="/media/";
					inputstream = zipfile1.openEntryInputStream(fileName);
					
					String renamedfile=overideTargetName(filename, fileName);
					String remoteTargetName = targetPath + renamedfile;
					
					// thumbnails are read once for the cache, then reopened for the upload
					if(remoteTargetName.endsWith(".jpg")){
						// Decoding consumes the entry stream, so it is closed and reopened below
						// so the upload starts again from the first byte.
						ImageCache.SmartImage intermediateBuffer = ImageCache.readImage(ImageIO.createImageInputStream(inputstream), remoteTargetName);
						thumbnailImagesMap.put(getUid(remoteTargetName),intermediateBuffer);
						try{
							inputstream.close();
						}catch(Exception e){
							log.error(e);
						}
						inputstream = zipfile1.openEntryInputStream(fileName);
					}
					
					setStatusMessage("Uploading file " + renamedfile);
					// No local name is passed, so getCard().putFile receives null for it.
					transfertFile(inputstream, remoteTargetName, null, ftp);
				
				
			}

			log.debug("Completed file uploads!");
			
			// Always finish reloading the disk usage
			getCard().commandGetDiskUsage();
			
			if (!forceStop && !isInterruptedByWatchdog) 
			{
					setStatusMessage("Publish completed successfully!");
					// The resume mapping is deleted only after a complete publish, so an
					// interrupted run reuses the same target names.
					cleanConfFile(filename);				
			}		
			
		} catch (Exception e) {
			// Rethrown so onStart decides how to report it; the finally block releases the FTP
			// client, closes the last stream and the second archive, and resets progress.
			throw e;
		} finally {
			if(ftp != null)
				getCard().releaseFTPClient(ftp);
			try {
				if (inputstream != null) {
					inputstream.close();
				}
			} catch (Exception e1) {
			}
			try {
				if (zipfile1 != null) {
					zipfile1.close();
				}
			} catch (Exception e2) {
			}
			
			resetProgress();			
		}
	}
	
	/**
	 * Delete the config file generated by the work thread (if it exists)
	 */
	private void cleanConfFile(String fileName)
	{
		// The resume config name is derived from the archive filename, the same way
		// overideTargetName and the filters derive it.
		File configFile = new File(HMPUtility.getConfigPath(EncodeTool.getResumeFilename(fileName)));
		log.debug("Trying to delete temporary config file: " + configFile);		
		if (configFile.exists())
		{
			if (configFile.delete())
				log.debug(" >> Deleted file " + configFile);
			else log.error("Unable to delete temporary file " + configFile);
		}		
	}

	
	/**
	 * Build the target file name on the card for an entry of the archive,
	 * mapping the entry UID to an available one (the mapping is kept in the
	 * resume config file).
	 */
	private String overideTargetName(String fileName, String entryName)
	{
		boolean debugged = log.isDebugEnabled();
		// Rejects entry names with ".." segments, so the returned path stays under the "/media/"
		// prefix callers add.
		checkEntryPath(entryName);
		File file = new File(entryName);
		int resDbID = 0;
		String configfile_id = EncodeTool.getResumeFilename(fileName);

		Properties config = HMPUtility.loadProperties(configfile_id);
		if(config == null)
			config = new Properties();

		String path = file.getParent();
		String name = EncodeTool.getName(entryName);
		String ext = EncodeTool.getExtension(entryName);
		// The mapping key is "<parent folder>.<base name>", or "uid.<base name>" for entries at
		// the archive root.
		String pathKey = (path != null) ? path : "uid";
		String pathSlash = (path == null ? "" : path+"/");

		if(debugged)
		{
			log.debug("Overiding archive properties...");
			log.debug(" >> Archive = " + fileName);
			log.debug(" >> Config  = " + configfile_id);
			log.debug(" >> Name    = " + entryName);
			log.debug(" >> Path    = " + pathSlash);
			log.debug(" >> UID     = " + name);
			log.debug(" >> Ext     = " + ext);
		}
		
		String value = config.getProperty(pathKey+"."+name);
		// Example: "video/12.vat" with no "video.12" key and UID 12 taken gets the next available
		// UID, say 57, saves "video.12=57" and returns "video/57.vat". The .jpg, .mj2 and .meta
		// entries with name 12 share the key and reuse 57.
		if(value == null)
		{
			// get the extension to figure out the type of media
			String low = ext.toLowerCase();
			log.debug("Mapping doesn't exist, creating one!");
			// A base name that is not an integer throws NumberFormatException, which aborts the
			// whole transfer.
			int id = Integer.parseInt(name);
			if(low.equals("aat") || low.equals("wav"))
				resDbID = getMappedUID(DataManager.AUDIO, id);
			else if(low.equals("mj2") || low.equals("meta") || low.equals("vat") || low.equals("jpg"))
				resDbID = getMappedUID(DataManager.VIDEO, id);
			else if(low.equals("clip"))
				resDbID = getMappedUID(DataManager.CLIP, id);
			else if(low.equals("clist"))
				resDbID = getMappedUID(DataManager.CLIPLIST, id);
			config.setProperty(pathKey+"."+name, ""+resDbID);
			value = ""+resDbID;
			
			// save the configuration file
			log.debug("Saving our config...");
			HMPUtility.saveProperties(config, configfile_id);
		}
		// resDbID stays 0 when the mapping came from the config, so the log shows n/a.
		if(debugged)
			log.debug(" >> UID map = " + (resDbID == 0 ? "n/a" : resDbID));
		String output = pathSlash + value+"."+ext;
		if(debugged)
			log.debug(" >> Mapping = " + output);
		return output;
	}
	
	/** Make sure an archive entry name stays below the target folder */
	private static void checkEntryPath(String entryName)
	{
		// Splits on both slash and backslash, so either separator style is checked.
		for (String segment : entryName.split("[/\\\\]"))
			if (segment.equals(".."))
				throw new IllegalArgumentException("Invalid archive entry name: " + entryName);
	}

	/** Get the next MAPPED UID */
	private int getMappedUID(int idType, int resDbID)
	{
		// Keeps the archive's own ID when still free, otherwise asks the DataManager for another.
		return (dataMgr.isIDAvailable(idType, resDbID) ? resDbID : dataMgr.getAvailableUID(idType));
	}

	public void transfertFile(final InputStream inputLocalStream, final String remoteFilename, 
			final String name, final FTPClient ftp) throws FTPException, IOException {
		
		// Adds the previous file's final count before resetting, so progress is cumulative; on the
		// first file this adds 0 because transferFilesToCard zeroed both fields.
		totalBytesTransferred += currentFileBytesTransferred;
		currentFileBytesTransferred=0L;
				
		if (inputLocalStream == null || ftp ==null)
			return;

		// Reports bytes of the current file only; adding totalBytesTransferred turns it into
		// overall progress.
		final FTPProgressMonitor progressMonitor = new FTPProgressMonitor() {
			@Override
			public void bytesTransferred(long bytes) {
				currentFileBytesTransferred = bytes;
				setProgress(totalBytesTransferred+currentFileBytesTransferred);
			}
		};

		InputStream in = inputLocalStream;

		// Filters
		try
		{
			// Metadata entries are parsed into data objects and re-serialized through
			// Properties.store, so the uploaded text gains a date comment. Any exception here is
			// only logged and whatever stream in holds is uploaded.
			if (remoteFilename.endsWith(".aat"))
			{
				Properties prp=loadProp(inputLocalStream);
				AudioEssence audioEssence=new AudioEssence(prp,getUid(remoteFilename));
				audioTransferred.add(audioEssence);
				in = getInputStreamFromProperties(prp);	
			
			} else if (remoteFilename.endsWith(".vat")) {
				
				in = filterVAT(remoteFilename, inputLocalStream);
				Properties prp=loadProp(in);
				int uid=getUid(remoteFilename);
				VideoEssence vid = new VideoEssence(prp,getUid(remoteFilename));
				// Attaches the thumbnail cached from the .jpg with the same UID, or null if none
				// was uploaded.
				vid.setThumbnail(thumbnailImagesMap.get(uid));
				videoTransferred.add(vid);
				in = getInputStreamFromProperties(prp);
	
			} else if (remoteFilename.endsWith(".clip")) {
				
				in = filterClip(remoteFilename, inputLocalStream);
				Properties prp=loadProp(in);
				Clip clip = new Clip(prp,getUid(remoteFilename));
				clip.refreshThumbnail();
				clipTransferred.add(clip);
				in = getInputStreamFromProperties(prp);		
			
			} else if (remoteFilename.endsWith(".clist")) {
				
				in = filterClipList(remoteFilename, inputLocalStream);
				Properties prp=loadProp(in);
				ClipList clips = new ClipList(prp,getUid(remoteFilename));
				clipListTransferred.add(clips);
				in = getInputStreamFromProperties(prp);
			}
		}
		catch(Exception e)
		{
			log.error("Error: ", e);
		}

		final InputStream finalStream=in;
		log.debug("Transfering file: " + remoteFilename);
		// The master thread starts an inner writer and polls isTransferDone every 500 ms;
		// interrupting the master, as the watchdog does, also interrupts the writer. The writer
		// stores any failure in transferException and always sets isTransferDone.
		Thread threadWrite=new Thread("FTP Master Write Thread"){
			
			public void run()
			{
				Thread threadWrite=new Thread("FTP Write Thread")
				{
					public void run()
					{
						try
						{
							getCard().putFile(name, remoteFilename,finalStream,ftp, progressMonitor);
						}catch(Exception e){
							log.error(e);
							transferException=e;
							return;
						}finally{
							try{
								finalStream.close();
							}catch(Exception e){
								log.warn("Unable to close inputstream");
							};
							
							isTransferDone=true;
						}
					}
				};
				threadWrite.start();
				
				try {
					while(!isTransferDone)
						sleep(500);;
				} catch (InterruptedException e) {
					log.warn(e);
					threadWrite.interrupt();
				}
				
			}
		};
		// Every 500 ms the watchdog either reacts to forceStop by quitting the FTP session and
		// interrupting the master, or probes the card by borrowing a write client. A failed probe
		// sets isInterruptedByWatchdog and interrupts the master.
		Thread timeOutDetectionThread=new Thread("FTPTransferWatchdog"){
				
			public boolean stop=false;
			
			public void run()
			{
				while(!stop)
				{					
					if(forceStop){
						log.debug("Transfer cancel requested!");
						try{
							ftp.quitImmediately();		
							threadWrite.interrupt();							
						}catch(Exception e1){
							log.error(e1);
						}finally{
							stop=true;
						}
						continue;
					}
					
					//Check if card is still reachable.
					FTPClient ftp=null;
					try {
						//Still reachable.
						ftp=getCard().getFTPClient(FTPManager.WRITE);
					} catch (Exception e1) {
						try {
							//No longer reachable.
							isInterruptedByWatchdog=true;
							threadWrite.interrupt();							
						} catch (Exception e2) {
							log.error("Unable to quit ftp",e2);
						}finally{
							stop=true;
						}
					}finally{
						if(ftp!=null)
							getCard().releaseFTPClient(ftp);	
					}
					
					try {
						if(!stop)
							sleep(500);
					} catch (InterruptedException e) {
						stop=true;
					}
				}
			}
		};
		
		// Reset before the threads start, so the master's poll waits for this file rather than
		// seeing the previous file's flag.
		isTransferDone=false;
		timeOutDetectionThread.start();
		
		
		threadWrite.start();
		
		try {
			// The master returns once the writer reports done or once it is interrupted.
			threadWrite.join();
		} catch (Exception e) {
		}			
		
		// Interrupting its sleep sets stop, ending the watchdog for this file.
		timeOutDetectionThread.interrupt();
		// Any writer failure is cleared and surfaces as a generic FTPException, which onStart
		// catches and reports.
		if(transferException!=null){
			transferException=null;
			throw new FTPException("FTP connection timeout");
		}
		
	}

	private static Properties loadProp(InputStream input) throws Exception{
		Properties prp = new Properties();
		
		prp.load(input);
		return prp;
	}
	/**
	 * Serializes in memory with the current date as the header comment.
	 */
	private static InputStream getInputStreamFromProperties(Properties prp) throws IOException {
		ByteArrayOutputStream output=new ByteArrayOutputStream();
		prp.store(output, new Date().toString());
		return new ByteArrayInputStream(output.toByteArray());
	}
	
	/** Helper method to extract UID from a VAT file name */
	private static int getUid(String filename)
	{
		// Takes the text between the last '/' and the first '.', e.g. "/media/video/42.vat" gives
		// 42; a non-numeric name throws NumberFormatException.
		return Integer.parseInt(filename.substring(filename.lastIndexOf('/')+1,filename.indexOf('.')));		
	}

	
	protected InputStream filterClip(String path, InputStream stream)
	{
		log.debug("Filtering: " + path);
		Properties prop = new Properties();
		try {
			prop.load(stream);
			stream.close();
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		String fileName = EncodeTool.getResumeFilename(filename);
		log.debug("Opening config: " + fileName);
		Properties ext = HMPUtility.loadProperties(fileName);
		String name = EncodeTool.getName(path);
		
		String value = null;
		String low = null;
		
		// KEY_BODY and VIDEO_BODY hold video UIDs remapped through "video." keys, and AUDIO is
		// remapped through "audio." keys. NAME has the original clip UID replaced by the mapped
		// one, e.g. with "uid.3=57" the name "Clip 3" becomes "Clip 57".
		String map = prop.getProperty("KEY_BODY");
		value = ext.getProperty("video." + map);
		if(value!=null)
			prop.setProperty("KEY_BODY", value);
		
		map = prop.getProperty("VIDEO_BODY");
		value = ext.getProperty("video." + map);
		if(value!=null)
			prop.setProperty("VIDEO_BODY", value);
		
		low = prop.getProperty("NAME");
		value=searchUIDValue(ext,name);
		if(value!=null)
			prop.setProperty("NAME", low.replaceAll(value, name));
		
		map = prop.getProperty("AUDIO");
		value = ext.getProperty("audio." + map);
		if(value!=null)
			prop.setProperty("AUDIO", value);
		
		InputStream bis = null;
		try {
			bis = getInputStreamFromProperties(prop);
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		return bis;
	}
	
	
	/**
	 * Keeps the last key in iteration order whose value equals name and drops its first four
	 * characters, the length of "uid.".
	 */
	protected String searchUIDValue(Properties ext, String name)
	{
		Iterator<Object> it = ext.keySet().iterator();
		String value=null;
		while(it.hasNext())
		{
			String i = (String) it.next();
			if(name.equals(ext.getProperty(i)))
			{
				value = i.substring("uid.".length());
			}
		}
		log.debug("Found UID: " + value);
		return value;
	}
	
	protected InputStream filterClipList(String path, InputStream stream)
	{
		log.debug("Filtering: " + path);
		Properties prop = new Properties();
		try {
			prop.load(stream);
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		String fileName = EncodeTool.getResumeFilename(filename);
		Properties ext = HMPUtility.loadProperties(fileName);
		int num = 1;
		String map = null;
		String value = null;
		// Walks CLIP1, CLIP2, … until the first missing index. Example: CLIP1=3 and CLIP2=4 with
		// only "uid.3=57" saved gives CLIP1=57 and leaves CLIP2 as 4.
		while((map=prop.getProperty("CLIP"+(num)))!=null)
		{
			value = ext.getProperty("uid."+map);
			if(value!=null)
				prop.setProperty("CLIP"+(num), value);
			num++;
		}
		InputStream bis = null;
		try {
			bis = getInputStreamFromProperties(prop);
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		return bis;
	}
	
	protected InputStream filterVAT(String path, InputStream stream) {
		log.debug("Filtering: " + path);
		Properties prop = new Properties();
		try {
			prop.load(stream);
		} catch (IOException e) {
			log.error("Error: ", e);
		} finally
		{
			try{
				stream.close();
			}catch(Exception e)
			{}
		}
		String fileName = EncodeTool.getResumeFilename(filename);
		Properties ext = HMPUtility.loadProperties(fileName);
		
		String value = null;
		// NAME holds the video file name, and its base name is looked up under "video.". Example:
		// NAME=12.mj2 with "video.12=57" becomes NAME=57.mj2 and METADATA=57.
		String name = prop.getProperty("NAME");
		value = ext.getProperty("video." + EncodeTool.getName(name));
		if(value!=null)
		{
			prop.setProperty("NAME", value+".mj2");
			prop.setProperty("METADATA", value);
		}
		
		InputStream bis = null;
		try {
			bis = getInputStreamFromProperties(prop);
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		return bis;
	}
	
	@Override
	public void cleanup(){
		// Runs after updateDataManager in onStart, so the transferred lists have already been
		// consumed when they are cleared below.
		super.cleanup();
		// Close the zipfile	
		try {
			if (zipfile != null) 
			{
				zipfile.close();
			}
		} catch (Exception e) 
		{
			log.error("cleanup - Error closing zip file",e);
		}
		
		setETA();
		
		audioTransferred.clear();
		videoTransferred.clear();
		clipListTransferred.clear();
		clipTransferred.clear();		
		
		thumbnailImagesMap.clear();	
	}
	
	/**
	 * Audio and video are added first, then clip lists, then clips. Before adding a list, each
	 * transferred clip whose UID is in it gets that list as clipListOwner, so the owner is set
	 * before the clip is added.
	 */
	private void updateDataManager(){
		DataManager dataManager = DataManager.getInstance();
		for(AudioEssence audio:audioTransferred){
			dataManager.add(audio);
		}	
		for(VideoEssence video:videoTransferred){
			dataManager.add(video);
		}
		
		for(ClipList clipList:clipListTransferred){
			for(Integer clipUID : clipList.getClips()){
				for(Clip clip:clipTransferred){
					if(clipUID == clip.getUID()){
						clip.clipListOwner = clipList;
						break;
					}
				}	
			}
			dataManager.add(clipList);
		}
		
		for(Clip clip:clipTransferred){
			// Refreshed a second time now that the essences and lists have been added to the
			// DataManager.
			clip.refreshThumbnail();
			dataManager.add(clip);
		}
	}
	
	/**
	 * Looked up on every call, so the card currently held by the ConnectionManager is used.
	 */
	protected Card getCard(){
		return ConnectionManager.getInstance().getCard();
	}
}
