/*
 * Imports a zipped package, either one video or audio essence or a clip list, onto a card in two
 * phases. run opens the package and collects entry names by extension. uploadFiles then validates
 * the package: it takes the uid from the first video/<n>.vat or audio/<n>.aat entry and checks the
 * card's free space against the package's total size. For a single-essence import it also builds
 * the in-memory essence, moving it to a new uid when the old one is taken. transferFilesToCard
 * later sends each collected entry over FTP under /media/, renaming entries when outputUid was
 * set, and cleanup closes the zip that run opened.
 */
package com.briberia.apps.hmp.Import;

import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.tools.ImageCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ImportTask extends QueueTask {
	private static final Logger log = Logger.getLogger(ImportTask.class);
	private File inputFile = null;
	/**
	 * Entry names picked by buildUploadItemsList; run clears it first so a second run does not
	 * list entries twice.
	 */
	private Vector<String> filesToUpload = new Vector<String>();
	/**
	 * Opened by run, read by uploadFiles and closed only by cleanup; transferFilesToCard reopens
	 * inputFile on its own instead of using this.
	 */
	private Zip64File zipfile = null;
	private int importType = 0;
	/**
	 * -1 means entries keep their package names; uploadFiles sets a new uid here only when a
	 * single essence's uid is already taken and overwrite is off.
	 */
	private int outputUid = -1;

	/**
	 * Values passed as importType to pick which extensions buildUploadItemsList collects.
	 */
	static final int IMPORT_TYPE_CLIPLIST		= 0;
	static final int IMPORT_TYPE_VIDEOESSENCE	= 1;
	static final int IMPORT_TYPE_AUDIOESSENCE	= 2;

	public ImportTask(String description, File sourceFile, int importType) {
		super(description);
		inputFile = sourceFile;
		setEncodingDirectories(null);

		this.importType = importType;
		setStatus("Initialized.", 0);
	}
	
	/**
	 * Any exception from opening the zip, listing entries or validating ends here with status code
	 * 9; the early returns in uploadFiles instead set their own status and error code.
	 */
	public synchronized void run() {
		String errorMessage;
		try {
			filesToUpload.removeAllElements();
			setStatus("Preparing to upload...", 1);
			zipfile = new Zip64File(inputFile);
			buildUploadItemsList(importType);

			uploadFiles();

		} catch (Exception e) {
			log.error("run - ", e);
			// A message containing "(Access is denied)" gets its own cancellation text; every
			// other failure shows the generic one.
			errorMessage = (e.getMessage() != null && e.getMessage().contains("(Access is denied)")) ?
					("Operation Cancelled. No write access on source directory.") :
						"Error encountered...";
			setStatus(errorMessage, 9);
		}
	}

	public void cleanup() {
		try {
			if (zipfile != null) {
				zipfile.close();
			}
		} catch (Exception e) {
			log.error("cleanup - Error closing zip file", e);
		}
		setETA(0);
		taskDone = true;
	}

	/**
	 * Appends to filesToUpload without clearing it, so callers other than run must clear the list
	 * themselves to avoid duplicates.
	 */
	public void buildUploadItemsList(int importtype) {
		if (importtype == IMPORT_TYPE_VIDEOESSENCE) {
			for (FileEntry fe : zipfile.getListFileEntries()) {
				// Names are lowercased first, so "CLIP.MJ2" matches; matches() needs the whole
				// name to fit one alternative, so a file ending ".mj2.bak" is skipped.
				if (fe.getName().toLowerCase().matches(".*(\\.mj2)|.*(\\.meta)|.*(\\.vat)|.*(\\.jpg)"))
					filesToUpload.add(fe.getName());
			}
		} else if (importtype == IMPORT_TYPE_AUDIOESSENCE) {
			for (FileEntry fe : zipfile.getListFileEntries()) {
				if (fe.getName().toLowerCase().matches(".*(\\.wav)|.*(\\.aat)"))
					filesToUpload.add(fe.getName());
			}
		} else if (importtype == IMPORT_TYPE_CLIPLIST) {
			for (FileEntry fe : zipfile.getListFileEntries()) {
				if (fe.getName().toLowerCase().matches(".*((\\.clist)|(\\.clip))"))
					filesToUpload.add(fe.getName());
			}
			// A clip-list package also carries its essences, so both essence lists are appended
			// after the .clist and .clip entries.
			buildUploadItemsList(IMPORT_TYPE_AUDIOESSENCE);
			buildUploadItemsList(IMPORT_TYPE_VIDEOESSENCE);
		}
	}

	public void uploadFiles() throws Exception {
		log.info("Uploading files");
		long overallTotal = 0;
		long size = 0;
		String itemToUpload = "";
		boolean isVideoUpload = false;
		boolean isAudioUpload = false;

		ClipList cl;
		if (importType == IMPORT_TYPE_CLIPLIST) {
			try {
				// A ClipList that cannot be read, or one that reads with uid -1, stops the import
				// with status 5 and error code 2 without throwing.
				cl = new ClipList(zipfile);
			} catch (IOException ioe) {
				setStatus("Invalid ClipList package file", 5);
				setErrorCode(2);
				return;
			}
			if (cl.getUID() == -1) {
				setStatus("Invalid ClipList package file", 5);
				setErrorCode(2);
				return;
			}
			encodedEssence = cl;
		}

		setStatus("Preupload checks...", 1);
		int uid = -1;
		// get uid of the video or audio essence and the total size of the package
		for (FileEntry fe : zipfile.getListFileEntries()) {
			log.info("importVideoEssence - " + fe);
			itemToUpload = fe.getName();
			// Only the first matching entry sets the uid: "video/123.vat" gives substring(6, 13-4)
			// = "123", so uid 123 and a video upload; a non-numeric middle throws
			// NumberFormatException.
			if (uid == -1) {
				if (itemToUpload.length() > 6) {
					if (itemToUpload.startsWith("video/") && itemToUpload.endsWith(".vat")) {
						isVideoUpload = true;
						uid = Integer.parseInt(itemToUpload.substring(6, itemToUpload.length()-4));
					} else if (itemToUpload.startsWith("audio/") && itemToUpload.endsWith(".aat")) {
						isAudioUpload = true;
						uid = Integer.parseInt(itemToUpload.substring(6, itemToUpload.length()-4));
					}
				}
			}
			// Sums every entry in the zip, not just the ones in filesToUpload, so the free-space
			// check covers the whole package.
			size += fe.getSize();
		}
		
		// check uid
		if (uid == -1) {
			// Clip-list packages need such an entry too; this exception reaches run's catch and
			// shows the generic error.
			throw new Exception("Import file doesn't contain a VAT or AAT file.");
		}

		if (uid != -1) {
			// check available space on the card
			setStatus("Checking available space...", 1);
			// A warning dialog opens, and the task stops with error code 1 when the package is
			// larger than the card's free space.
			if (card.getDiskUsage().getFreeSpace() < size) { 
				JOptionPane.showMessageDialog((JFrame)null,
						"The essence is " + U.formatDiskSize(size)
						+ ", which is more than the remaining space on the card ("
						+ U.formatDiskSize(card.getDiskUsage().getFreeSpace()) + ").\n"
								+ "The import of the essence will be aborted.",
								"Low disk space on the card",
								JOptionPane.WARNING_MESSAGE);
				setStatus("Operation Cancelled. Not enough free space", 9);
				setErrorCode(1);
				return;
			}
		}

		// Clip-list imports skip uid conflict handling, so their entries keep their own uids and
		// outputUid stays -1.
		if (uid != -1 && importType != IMPORT_TYPE_CLIPLIST) {
			// Keeps the uid from the package, because entries must still be read under their
			// original names after uid is replaced.
			int vat_uid = uid;
			setStatus("Looking for UID conflicts...", 1);
			// fill the in-memory data with new values, picking a new uid on conflict
			if (isVideoUpload) {
				VideoEssence tmpJ2K = DataManager.getInstance().getVideoEssence(uid); 
				// if uid is taken (single essence import only!)
				if (tmpJ2K != null && !getOverWriteUID()) {
					uid = dataMgr.getAvailableUID("video");
					outputUid = uid;
				}
				setStatus("Creating essence...", 1);
				tmpJ2K = new VideoEssence(uid);
				Properties prop = new Properties();
				prop.load(zipfile.openEntryInputStream("video/" + vat_uid + ".vat"));
				Object metadataName = prop.get("METADATA");
				// A non-empty METADATA value is rewritten to the new uid, and NAME always becomes
				// "<uid>.mj2", so the essence matches the renamed files.
				if (metadataName != null && metadataName.toString().length() > 0)
					prop.setProperty("METADATA",new Integer(uid).toString());
				prop.setProperty("NAME",uid +".mj2");
				tmpJ2K.loadProperties(prop, false);
				// The thumbnail is optional: a missing or unreadable .jpg entry is only logged and
				// the import continues.
				try {
					tmpJ2K.setThumbnail(ImageCache.readImageFromInputStream(zipfile.openEntryInputStream("video/" + vat_uid + ".jpg"),
							vat_uid + ".jpg"));
				} catch (Exception e) {
					log.warn("uploadFiles - Unable to load thumbnail from zip file", e);
				}

				encodedEssence = tmpJ2K;
			} else if (isAudioUpload) {
				AudioEssence tmpWav = dataMgr.getAudioEssence(uid);
				// if uid is taken (single essence import only!)
				if (tmpWav != null && !getOverWriteUID()) {
					uid = dataMgr.getAvailableUID("audio");
					outputUid = uid;
				}
				setStatus("Creating essence...", 1);
				tmpWav = new AudioEssence(uid);
				Properties prop = new Properties();
				prop.load(zipfile.openEntryInputStream("audio/" + vat_uid + ".aat"));
				prop.setProperty("NAME",uid +".wav");
				tmpWav.loadProperties(prop);
				encodedEssence = tmpWav;
			}
			// Holds the final uid, the reassigned one when there was a conflict.
			encodedUid = uid;
		}
		setStatus("Uploading files", 8);
		log.info("total to upload: " + overallTotal + " bytes");
		setMaxProgress(overallTotal);
		setProgress(0);
	}

	/** 
	 * Transfers the files listed in filesToUpload from the import package to the card.
	 */
	public void transferFilesToCard() throws FTPException, Exception {
		// With no card there is nothing to send, so the task reports done (status 7).
		if (card == null) {
			setStatus("Transfer Done.", 7);
			return;
		}
		FTPClient client = null;
		overallTotal = 0;
		InputStream is = null;
		Zip64File zipFile = null;
		try {
			client = card.getFTPClient(1);
			zipFile = new Zip64File(inputFile);

			String path = "/media/";

			for (String itemToUpload : filesToUpload)	{
				String outputName = null;
				long size = zipFile.getFileEntry(itemToUpload).getSize();
				is = zipFile.openEntryInputStream(itemToUpload);
				outputName = itemToUpload;
				
				if (outputUid != -1) {
					// change UID if it is necessary
					String currentUid = itemToUpload;
					int extIndex = currentUid.indexOf('.');
					// Keeps the 6-character folder prefix and everything from the first dot:
					// "video/123.vat" with outputUid 456 becomes "video/456.vat".
					outputName = currentUid.substring(0, 6) + outputUid + currentUid.substring(extIndex, currentUid.length());
					
					// Attribute files are rewritten so NAME (and METADATA for video) name the new
					// uid; the stream and size are replaced by the re-stored bytes, which include
					// a fresh date comment.
					if (itemToUpload.endsWith(".vat") || itemToUpload.endsWith(".aat")) {
						Properties prop = new Properties();
						prop.load(is);
						if (itemToUpload.endsWith(".vat")) {
							prop.setProperty("NAME",outputUid +".mj2");
							Object metadataName = prop.get("METADATA");
							if (metadataName != null && metadataName.toString().length() > 0)
								prop.setProperty("METADATA",new Integer(outputUid).toString());
						}else {
							prop.setProperty("NAME",outputUid +".wav");
						}
						
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						prop.store(bout, " Last updated " + new Date());
						byte[] rep = bout.toByteArray();
						is = new ByteArrayInputStream(rep);
						size = rep.length;
					}
				}
				
				// Rejects entry names that are absolute or climb out of the folder before they are
				// joined onto /media/, aborting the whole transfer.
				if (!isRelativeEntryPath(outputName)) {
					throw new Exception("Invalid entry name in import package: " + itemToUpload);
				}
				setMaxProgress(size);
				setProgress(0);
				String remotePath = path.concat(outputName);
				setStatus("Uploading file " + outputName, 6);
				transfertFile(is, remotePath, null, client);
			}	
			card.commandGetDiskUsage();
			setStatus("Import done. ", 7);
		} finally {
			// The FTP client goes back to the card, and the last stream and the zip are closed,
			// whether the loop finished or threw.
			if ((client != null) && (card != null)) {
				card.releaseFTPClient(client);
			}
			if (is != null) {
				is.close();
			}
			if (zipFile != null) 
			zipFile.close();
		}
	}

	/**
	 * Checks that an entry name is a relative path that does not leave its base folder.
	 */
	private static boolean isRelativeEntryPath(String name) {
		// "video/1.vat" passes, while "/x", "C:x" and "video/../x" fail; a ".." segment is caught
		// whichever separator is used.
		if (name == null || name.length() == 0 || name.startsWith("/") || name.startsWith("\\")
				|| name.indexOf(':') >= 0) {
			return false;
		}
		for (String segment : name.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	public long getFileSize(String cardFileLocation, FTPClient cl) throws FTPException, Exception {
		long size = 0;
		// With no client passed in, one is borrowed from the card with argument 0 and asked for
		// the file's remote size.
		if (cl == null) {
			cl = card.getFTPClient(0);
		}
		size = cl.size(cardFileLocation);
		return size;
	}

}
