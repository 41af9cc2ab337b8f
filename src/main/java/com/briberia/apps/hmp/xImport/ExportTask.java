package com.briberia.apps.hmp.xImport;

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

/**
 * Class to implement an export task. Will try to connect to a Card and download binary and media files after which it will put those files in a zip archive.
 */
public class ExportTask extends QueueTask {
	
	private static final Logger log = Logger.getLogger(ExportTask.class);
	
	File outDirectory = null;
	File outFilename = null;
	Object objToExport = null;
	
	Vector<File> filesToDelete = new Vector<File>();
	Vector<String> filesToDownload = new Vector<String>();
	Vector<File> filesToZip = new Vector<File>();
	
	/**
	 * Create the ExportTask and set status and taskDone. Nothing else happens.
	 * @param name The Text display name of this task
	 * @param outDirectory The directory where to save the file 
	 * @param outFileName The final name of the zip file
	 * @param cardIO The reference to the card used to download
	 * @param objToExport The object to be downloaded and exported
	 */
	public ExportTask(String name, File outDirectory, String outFileName, Card cardIO, Object objToExport) {
		super(name);
		this.outDirectory = outDirectory;
		this.objToExport = objToExport;
		outFilename = new File(this.outDirectory.toString()+ File.separator +  outFileName);
		setStatus ("Initialized.", 0);
		taskDone = false;
	}
	
	
	public synchronized void run() {
		try {
			filesToDownload.removeAllElements();
			setStatus ("Building file list to download...", 1);
			buildDownloadItemsList(objToExport);
			downloadFiles();
			saveCompressedFile();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			cleanup();
		}
		
	}
	
	/**
	 * Clean up temporary files, set taskDone and ETA.
	 */
	public void cleanup(){
		// clean up.
		for (File f : filesToDelete) {
			f.delete();
		}
		setETA();
		taskDone = true;
	}
	
	/**
	 * Download all listed files into temporary files in the output directory.
	 */
	private void downloadFiles() throws Exception {
		log.info("downloading files");
		Iterator itFilesToDownload = filesToDownload.iterator();
		overallTotal = 0;
		long total = 0;
		long current = 0;
		FTPClient ftp = null;
		
		try { ftp = getCard().getFTPClient(0);	} catch(Exception e) {log.info("Couldn't connect: "+e); throw e;	}
		setStatus ("Predownload checks...", 1);
		
		//compute total number of bytes to be downloaded
		while(itFilesToDownload.hasNext()) {
			try {
				String s = (String) itFilesToDownload.next();
				total+= getFileSize(s,ftp);
				log.info("downloading file: "+s);
			} catch(Exception e) { log.info("Couldn't get file sizes: "+e);
			}
		}
		
		log.info("total to download: "+total+" bytes");
		
		setMaxProgress(total);
		setProgress(0);
		
		try {
			File f = null;
			FileOutputStream fos = null;
			
			itFilesToDownload = filesToDownload.iterator();
			FTPProgressMonitor monitor = new FTPProgressMonitor(){ public void bytesTransferred(long nBytes) { setProgress (nBytes); } };		
			ftp.setProgressMonitor(monitor);
			while (itFilesToDownload.hasNext()) {
				String s = (String)itFilesToDownload.next();
				String[] ss = s.split("/");
				//	pick unique names for the temporary files
				f = new File(outDirectory.toString() + File.separator + Math.random() + ss[ss.length-1]);
				fos = new FileOutputStream(f);
				filesToDelete.add(f);
				filesToZip.add(f);
				System.out.println(s);
				setStatus ("Downloading file "+s, 1);
				try{
					getCard().getFile(null,s, fos,ftp,monitor);
				} catch(Exception e) {log.info("Couldnt get file, reason: "+e); if (f.length() > 0) {fos.close(); throw e;}}
				fos.close();
				if (forceStop) throw new Exception ("Cancelled by user");
					
			}
		} catch(Exception e) {
			log.info("failed to download files: "+e);
			throw e;
		}finally {
			getCard().releaseFTPClient(ftp);
		}
	}
	

	
	/**
	 * Retrieve file size by name using an FTPClient. If the FTPClient object is null, this method will try to open one.
	 * @param name File name.
	 * @param ftp The FTPClient object that will be used to retrieve file size.
	 * @return The file size.
	 */
	public long getFileSize(String name, FTPClient ftp) throws FTPException, IOException{
		if (ftp==null) ftp = getCard().getFTPClient(0);
		return ftp.size(name);
	}
	
	/**
	 * Add names of the files that must be downloaded to the files array.
	 * @param object The audio or video essence, or the clip list
	 */
	public void buildDownloadItemsList(Object object){
		if (object instanceof VideoEssence){
			VideoEssence ve = (VideoEssence)object;
			filesToDownload.add("video/"+ve.getUID()+".mj2");
			filesToDownload.add("video/"+ve.getUID()+".jpg");
			filesToDownload.add("video/"+ve.getUID()+".vat");
			filesToDownload.add("video/"+ve.getUID()+".meta");
		} else if (object instanceof AudioEssence){
			AudioEssence ae = (AudioEssence)object;
			filesToDownload.add("audio/"+ae.getUID()+".wav");
			filesToDownload.add("audio/"+ae.getUID()+".aat");
		} else if (object instanceof ClipList){
			ClipList cl = (ClipList)object;
			filesToDownload.add(cl.getUID()+".clist");
			Iterator it = cl.getClips().iterator();
			Clip clip = null;
			while (it.hasNext()){
				clip = DataManager.getInstance().getClip((Integer)it.next());
				filesToDownload.add(clip.getUID()+".clip");
				if (clip.getAudioBodyEssence()!=null)
					buildDownloadItemsList(clip.getAudioBodyEssence());
				if (clip.getVideoBody().getFillEssence()!=null)
					buildDownloadItemsList(clip.getVideoBody().getFillEssence());
				if (clip.getVideoBody().getKeyEssence()!=null)
					buildDownloadItemsList(clip.getVideoBody().getKeyEssence());
			}
		}
	}
	
	/**
	 * Zipping utility
	 */
	public void saveCompressedFile(){
		log.info("saving zip file");
		setStatus ("Saving compressed file: "+outFilename.toString(), 4);
		Iterator itZip = filesToZip.iterator();
		Iterator itDown = filesToDownload.iterator();
		
		if (outFilename.exists())
			outFilename.delete();
		
		File f = null;
		String name = "";
		try {
			Zip64File zipfile = new Zip64File(outFilename.toString());
			while (itZip.hasNext()) {
				f = (File)itZip.next();
				name = (String)itDown.next();
				//	blank files do not go to zip file
				if(f.length()>0){
					//	clear the linked essence before packing the essence.
					if(f.getName().endsWith(".aat") || f.getName().endsWith(".vat")){
						FileInputStream fis = new FileInputStream(f);
						Properties p = new Properties();
						p.load(fis);
						fis.close();
						
						if (p.getProperty("LINKED_ESSENCE","").length()!=0)
						{
							FileOutputStream fos = new FileOutputStream(f);
							p.setProperty("LINKED_ESSENCE","");
							p.store(fos, "");
							fos.close();
						}
					}
					
					
					setStatus ("Compressing "+f.toString(), 4);
					setMaxProgress(f.length());
					appendtoZipFile(zipfile, name, new FileInputStream(f), 0);
				}
			}
			zipfile.close();
		} catch(Exception e) {
			log.error("Couldn't open Zip file: "+e);
			throw new RuntimeException(e);
		}
		setStatus ("Exporting done. "+outFilename.toString(), 7);
	}

}
