/*
 * Exports a video essence, an audio essence or a clip list from a card into one zip archive. run
 * first collects the remote relative paths, then downloads each over a single FTP client into
 * temporary files in the output directory, then zips those files under their remote paths. cleanup
 * deletes the temporary files and marks the task done. filesToDownload and filesToZip grow in step
 * during the download, and saveCompressedFile pairs them by position.
 */
package com.briberia.apps.hmp.Import;

import ch.enterag.utils.zip.Zip64File;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ExportTask extends QueueTask {
	private static final Logger log = Logger.getLogger(ExportTask.class);
	File outDirectory = null;
	File outFilename = null;
	Object objToExport = null;
	/**
	 * Every downloaded temporary file is added here and deleted by cleanup.
	 */
	Vector<File> filesToDelete = new Vector<File>();
	Vector<String> filesToDownload = new Vector<String>();
	Vector<File> filesToZip = new Vector<File>();

	
	public ExportTask(String taskName, File outDirectory, String outFilename, Card card, Object objToExport) { 
		super(taskName);
		this.outDirectory = outDirectory;
		this.card = card;
		this.objToExport = objToExport;
		// The archive path is built inside outDirectory, so outFilename is taken as a bare file
		// name.
		this.outFilename = new File(this.outDirectory.toString()+File.separator+outFilename);
		setStatus("Initialized.", 0);
		taskDone = false;
		
	}
	
	
	public synchronized void run() {
		try {
			// Clearing the path list keeps a second run from downloading each path twice.
			filesToDownload.removeAllElements();
			setStatus("Building file list to download...", 1);	
			buildDownloadItemsList(objToExport);
			
			downloadFiles(filesToDownload);
			saveCompressedFile(outDirectory);
		} catch (Exception e) {
			e.printStackTrace();
		} finally { 
			// cleanup runs in finally, so temporary files are removed after a failure or
			// cancellation too.
			cleanup();
		}
	}

	@Override
	public void cleanup() {

		for (File f : filesToDelete) {
			f.delete();
		}
		setETA(0);
		taskDone = true;
	}
	
	private void downloadFiles(Vector<String> files) throws Exception {
	
		log.info("downloading files");
		Iterator<String> itr = filesToDownload.iterator();
		long totalToDownload;
		overallTotal = totalToDownload = 0;
		FTPProgressMonitor m;
		FTPClient ftp = null;
		
		try {
			ftp = card.getFTPClient(0);
		} catch (Exception e) {
			log.info("Couldn't connect: "+e);
			throw e;
			
		} 		
		
		setStatus("Predownload checks...", 1);
		
		// A path whose size lookup fails is logged and adds nothing, so the progress maximum can
		// be smaller than what is actually downloaded.
		while (itr.hasNext()) {
			try {
			String currentItem = itr.next();
				totalToDownload+=getFileSize(currentItem, ftp);
				log.info("downloading file: "+currentItem);
			} catch (Exception e) {
				log.info("Couldn't get file sizes: "+ e);
			}
		}	
		
		log.info("total to download: " + totalToDownload + " bytes");
		
		setMaxProgress(totalToDownload);
		setProgress(0);
				
		try {
			File f = null;
			FileOutputStream fout = null;
		
			itr = filesToDownload.iterator();
			// The monitor passes the transferred count reported by the FTP library straight to
			// setProgress.
			m = new FTPProgressMonitor() {
				public void bytesTransferred(long totalTransferred) {
					long newBytes = totalTransferred;
					setProgress(newBytes);
					
				}
			};
			
			ftp.setProgressMonitor(m);
			
			while (itr.hasNext()) {
				String currentItem = itr.next();
				String[] p = currentItem.split("/");
				
				// The random prefix keeps local names distinct when two remote paths end in the
				// same segment, e.g. "video/x.jpg" and "audio/x.jpg".
				f = new File(outDirectory.toString()+File.separator+Math.random()+p[p.length-1]);
				fout = new FileOutputStream(f);
				filesToDelete.add(f);
				filesToZip.add(f);
				System.out.println(currentItem);
				
				setStatus("Downloading file "+currentItem, 1);
				try {
					// A failed download is only logged, leaving an empty or partial temporary file
					// that still goes into filesToZip.
					card.getFile(null, currentItem, fout, ftp, m);
				} catch (Exception e) {
					log.info("Couldnt get file, reason: "+e);
				}
				fout.close();
				// Cancellation is checked only after each file finishes, so the current transfer
				// always completes first.
				if (forceStop) {
					throw new Exception("Cancelled by user");
				} 
			}
			
		} catch (Exception e) {
			log.info("failed to download files: "+e);
			throw e;
		} finally {
			// The client is released whether the downloads succeed or fail.
			card.releaseFTPClient(ftp);
		}
	}
	
	public long getFileSize(String path, FTPClient ftp) throws FTPException, IOException {
		long fileSize = 0;
		if (ftp == null) {
			ftp = card.getFTPClient(0);
		}
		
		fileSize = ftp.size(path);		
		
		return fileSize;
	}
	
	/**
	 * A clip list adds its own file, then one ".clip" file per clip, and recurses into each clip's
	 * audio, fill and key essences; an essence used by several clips is listed once per clip.
	 */
	public void buildDownloadItemsList(Object objToSend) {
		if (objToSend instanceof VideoEssence) {
			VideoEssence essence = (VideoEssence) objToSend;
			filesToDownload.add("video/"+essence.getUID()+".mj2");
			filesToDownload.add("video/"+essence.getUID()+".jpg");
			filesToDownload.add("video/"+essence.getUID()+".vat");
			filesToDownload.add("video/"+essence.getUID()+".meta");

		} else if (objToSend instanceof AudioEssence) {
			AudioEssence essence = (AudioEssence) objToSend;
			filesToDownload.add("audio/"+essence.getUID()+".wav");
			filesToDownload.add("audio/"+essence.getUID()+".aat");
			
		} else if (objToSend instanceof ClipList) {
			ClipList clip = (ClipList) objToSend;
			filesToDownload.add(clip.getUID()+".clist");
			Iterator<Integer> clips = clip.getClips().iterator();
			Clip thisClip = null;
			while (clips.hasNext()) {
				Integer clipId = clips.next();
				thisClip = DataManager.getInstance().getClip(clipId);
				filesToDownload.add(thisClip.getUID()+".clip");
				if (thisClip.getAudioBodyEssence() != null) {
					buildDownloadItemsList(thisClip.getAudioBodyEssence());
				}
				if (thisClip.getVideoBody().getFillEssence() != null) {
					buildDownloadItemsList(thisClip.getVideoBody().getFillEssence());
				}
				
				if (thisClip.getVideoBody().getKeyEssence() != null) {
					buildDownloadItemsList(thisClip.getVideoBody().getKeyEssence());
				}
				
				
			}
		}
	}
	
	public void saveCompressedFile(File projectDir) {
		log.info("saving zip file");
		setStatus("Saving compressed file: "+outFilename.toString(), 4);
		// Both iterators advance together, so the nth temporary file is stored under the nth
		// remote path.
		Iterator<File> fItr = filesToZip.iterator();
		Iterator<String> sItr = filesToDownload.iterator();
		if (outFilename.exists()) {
			outFilename.delete();
		}

		try {
			Zip64File zipFile = new Zip64File(outFilename.toString());
			while (fItr.hasNext()) {
				File f = fItr.next();
				String name = sItr.next();

				// Zero-length files are skipped, but the name iterator has already advanced, so
				// the pairing stays aligned.
				if (f.length() > 0) {
					// strip linked essence references from attribute files
					if (f.getName().endsWith(".aat") || f.getName().endsWith(".vat")) {
						FileInputStream is = new FileInputStream(f);
						Properties props = new Properties();
						props.load(is);
						is.close();
						// The file is rewritten only when LINKED_ESSENCE is set, so the archived
						// attribute file carries an empty LINKED_ESSENCE value.
						if (props.getProperty("LINKED_ESSENCE","").length() != 0) { // write out entry without props
							FileOutputStream os = new FileOutputStream(f);
							props.setProperty("LINKED_ESSENCE","");
							props.store(os, "");
							os.close();						
						}
					}
					setStatus("Compressing "+f.toString(), 4);
					setMaxProgress(f.length());

					appendtoZipFile(zipFile, name, new FileInputStream(f), 0);
				}
			}
			zipFile.close();
		} catch (Exception e) { 
			log.error("Couldn't open Zip file: "+e);
			// On any error the method returns early, so the "Exporting done" status is not set.
			return;
		}
		setStatus("Exporting done. "+outFilename.toString(), 7);
	}
}
