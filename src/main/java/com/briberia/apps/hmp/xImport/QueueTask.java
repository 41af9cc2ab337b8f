package com.briberia.apps.hmp.xImport;

import ch.enterag.utils.zip.EntryOutputStream;
import ch.enterag.utils.zip.Zip64File;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.HMPObjectInterface;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.tools.MTQueue;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.ZipException;

import org.apache.log4j.Logger;

/**
 * Base thread for import tasks. Status, progress, ETA and size changes are published through pcs,
 * and subclasses override run and transferFilesToCard.
 */
public class QueueTask extends Thread {

	//Observable properties
		public static final String PROP_STATUS_CODE = "StatusCodeValue"; //property to listen for status code changes of this class
		public static final String PROP_STATUS_MESSAGE = "StatusMessage"; //property to listen for status message changes of this class
		public static final String PROP_TASK_PROGRESS = "ProgressValue"; //property to listen for progress change of this class
		public static final String PROP_TASK_ETA = "EtaValue"; //property to listen for ETA change of this class


	//Status codes for queue
protected static final int STATUS_INIT = 0;
protected static final int STATUS_READING = 1;
protected static final int STATUS_ENCODING = 2;
protected static final int STATUS_BUILDING_MHV = 3;
protected static final int STATUS_SAVING_MHV = 4;
protected static final int STATUS_ENCODE_DONE = 5;
protected static final int STATUS_TRANSFER = 6;
/**
 * The numeric values do not follow declaration order: WAIT_TRANSFER is 8 and TRANSFER_DONE is 7.
 * XEncodeTask passes these codes as literals, so changing a value means updating those calls as
 * well.
 */
protected static final int STATUS_WAIT_TRANSFER = 8;
protected static final int STATUS_TRANSFER_DONE = 7;
protected static final int STATUS_ERROR = 9;


protected static final int ERROR_NONE = 0;
protected static final int ERROR_CANCELLED_BY_USER = 1;
protected static final int ERROR_READ = 2;
protected static final int ERROR_ENCODE = 3;
protected static final int ERROR_DISK_SPACE = 4;
protected static final int ERROR_UNKNOWN = 99;

protected static final int QUEUE_TIMEOUT = 100;
	private static final Logger log = Logger.getLogger(QueueTask.class);


	//general private fields
	private static final int iBUFFER_SIZE = 8192;
	/**
	 * Set by stopTask. The encode loops, the zip copy and the FTP progress monitor poll it.
	 */
	public boolean forceStop = false;
	public PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	protected long overallTotal = 0;
	
	protected boolean saveResult = false; //Set to true if we must save the result


	protected long progress = 0;
	protected boolean taskDone = false;             // set to true if the job is completely done.
	protected long startTimestamp=0;  //timestamp at start
	
	protected DataManager dataMgr;
	protected MTQueue queue = new MTQueue(); //The queue that holds add/delete actions
	protected int encodedUid = -1;
	protected HMPObjectInterface encodedEssence = null;
	protected Clip createdClip = null;
	protected ClipList createdClipList = null;
	
	protected long encodedEssenceApproxSize = 0; //bytesize of encoded essence - (approx) total of recorded chunks.
	
	protected boolean quit = false;

	private boolean overWriteDestinationUID = false;
	
	private boolean createClipList = false;


	private String StatusMessage;
	private int status = STATUS_INIT;

	private int errorCode = ERROR_NONE;
	
	private long maxProgress = 100;

	private boolean canTransferFiles = false;

	private long lastTimestamp = 0, eta_ms = 0;
	/**
	 * Ring buffer of the last ten ETA samples. freerun counts all samples taken and selects the
	 * slot.
	 */
	private long [] eta_a = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // ten last values
	private int freerun = 0;
	private long oldProgress = 0;

	
	private double progressPercent = 0;
	protected ConnectionManager connectionManager = ConnectionManager.getInstance();
	private File[] encodingDirectories;

	
	/**
	 * Contructor
	 */
	public QueueTask(String name) {
		super();
		dataMgr = DataManager.getInstance();
		setName(name);
				
		//Clear the queue to prepare for new entries
		queue.clear();

	}

	

	/**
	 * Returns a reference to the encoded essence.
	 * @return	a reference to the encoded essence
	 */
	public HMPObjectInterface getEncodedEssence() {
		return encodedEssence;
	}

	/**
	 * Returns a reference to the clip that was created after encoding was finished
	 * @return a reference to the clip that was created
	 */
	public Clip getCreatedClip() {
		return createdClip;
	}

	/**
	 * Sets the newly created clip
	 * @param createdClip
	 */
	public void setCreatedClip(Clip createdClip) {
		this.createdClip = createdClip;
	}

	/**
	 * Returns a reference to the clip list that was created after encoding was finished
	 * @return a reference to the clip list that was created
	 */
	public ClipList getCreatedClipList() {
		return createdClipList;
	}

	/**
	 * Sets the newly created clip list
	 * @param createdClipList
	 */
	public void setCreatedClipList(ClipList createdClipList) {
		this.createdClipList = createdClipList;
	}

	public long getEncodedEssenceApproxSize() {
		return encodedEssenceApproxSize;
	}

	public void setEncodedEssenceApproxSize(long encodedEssenceApproxSize) {
		this.encodedEssenceApproxSize = encodedEssenceApproxSize;
		//Fire event to listeners
		int oldValue = 0;
		// The old value is always an Integer 0 and the new one a Long. These never compare equal,
		// so this event fires on every call.
		pcs.firePropertyChange("encodedSize",
				(Object)oldValue,
				(Object)encodedEssenceApproxSize);
		
	}

	/**
	 * @return the encodedUid
	 */
	public int getEncodedUID() {
		return encodedUid;
	}



	public boolean isTransferEnabled() { return canTransferFiles;	}
	public void setTransferEnabled(boolean flag) {
		canTransferFiles = flag;
	}

	/**
	 * @param currentError the currentError to set
	 */
	public void setErrorCode(int currentError) {
		this.errorCode = currentError;
	}



	/**
	 * @return the currentError
	 */
	public int getErrorCode() {
		return errorCode;
	}


	/**
	 * @param queueStatus the queueStatus to set
	 */
	public void setStatus(String message, int queueStatus) {
		// Error and transfer-done are the terminal states. taskDone is set before the events fire,
		// so listeners already see isTaskComplete() true.
		if (queueStatus == STATUS_ERROR || queueStatus == STATUS_TRANSFER_DONE)
			taskDone = true;
		setStatusMessage(message);
		setStatusCode(queueStatus);
	}

	
	/**
	 * @param message the StatusMessage to set
	 */
	public void setStatusMessage(String message) {
		String oldVal = StatusMessage;
		StatusMessage = message;
		//Fire event to listeners
		pcs.firePropertyChange(PROP_STATUS_MESSAGE,
				oldVal,
				StatusMessage);
	}

	/**
	 * @return string containing current status message
	 */
	public String getStatusMessage() {
		return StatusMessage;
	}
	
	/**
	 * @param queueStatus the status code to set
	 */
	public void setStatusCode(int queueStatus) {
		// The int overload of firePropertyChange skips the event when the code is unchanged. The
		// message event is fired separately.
		int oldVal = this.status;
		this.status = queueStatus;
		//Fire event to listeners
		pcs.firePropertyChange(PROP_STATUS_CODE,
				oldVal,
				status);
	}

	
	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}
	
	
	public boolean isTaskComplete() {
		return taskDone;
	}
	
	public long getOverallTaskTime() {
		long elapsed = 0;
		elapsed = System.currentTimeMillis() - startTimestamp; //store the result in ms
		return elapsed;
	}




	/**
	 * Adjust progressbar to new value and call for recalculation of ETA.
	 *
	 * @param progress the processed value
	 */
	public void setProgress(long progress) {

		long now = System.currentTimeMillis();
		this.progress = progress;

		// Progress 0 restarts the measurement. This call then only records the time, and the next
		// call at least a second later yields the first rate.
		if(this.progress==0)
			lastTimestamp=0;
		if(lastTimestamp!=0) {
			// The +1 on both deltas keeps the rate finite and positive. Example: progress 200 to
			// 700 over 2000 ms gives 501 / 2001 * 1000 ≈ 250.4 per second, and with maxProgress
			// 1200 the remaining 500 give (long)(500 / 250.4) = 1.
			long delta_t = (now - lastTimestamp) + 1;
			if (delta_t > 1000) {
				long delta_position = (this.progress - oldProgress ) + 1;
				// If progress moved backwards, the absolute position is used as the delta.
				if(delta_position<0)
					delta_position = this.progress + 1;

				oldProgress = this.progress;
				double pS = ((1000.0 * delta_position / delta_t) + 0.0001);
				boolean fire = (now - lastTimestamp > 1000)? true : false;
				lastTimestamp = now;
				eta_ms = (long) ((maxProgress - this.progress) / pS);

				// Correction for initial wrong values "overreacting" to serious
				// errors in initial ETA, so we adjust time for Operation (if occurs)
				if (eta_ms < 0) {
					// Progress beyond maxProgress gives a negative ETA. It is clamped to 0, and
					// the start time moves to now, which also restarts getOverallTaskTime.
					startTimestamp = now;
					eta_ms = 0;
				}

				// average for display (smoothes the ticker), ring-buffer 10 values
				eta_a[ (freerun % 10) ] = eta_ms;
				freerun++;

				//Fire event to subscribers, if we changed calculated our eta this time
				if (fire) {
					pcs.firePropertyChange("EtaValue", null, eta_ms);
				}

			}
		} else {
			lastTimestamp = now;
		}

		setProgressPercent(this.progress);
	}

	/**
	 * @return the progress
	 */
	public long getProgress() {
		return progress;
	}

	/**
	 * @param maxProgress the maxProgress to set
	 */
	public void setMaxProgress(long maxProgress) {
		long oldVal = this.maxProgress;
		this.maxProgress = maxProgress;
		//Fire event to listeners
		pcs.firePropertyChange("MaxProgressValue",
				oldVal,
				this.maxProgress);

		log.info("Changed max progress to : "+maxProgress);
		// A new maximum makes earlier rate samples meaningless, so the ETA history is cleared.
		setETA();
	}

	/**
	 * @return the progress
	 */
	public long getMaxProgress() {
		return maxProgress;
	}

	/**
	 * Updates progress percent and fires an event for the new progress
	 * @param progress the processed value
	 */
	private void setProgressPercent(long progress) {
		double oldVal = this.progressPercent;
		// This is a double division, so maxProgress 0 yields Infinity or NaN instead of throwing;
		// 30 of 120 gives 25.0. The event below carries the raw progress value, not the
		// percentage.
		this.progressPercent = (double)progress * 100 / maxProgress;
		
		//Fire event to listeners
		pcs.firePropertyChange(PROP_TASK_PROGRESS,
				oldVal,
				progress);
	}
	
	/**
	 * @return the progress percent 0.00 - 100.00
	 */
	public double getProgressPercent() {
		return progressPercent;
	}
	
	/**
	 * @return current value of ETA
	 */
	public long getETA() {
		long s=0, _eta = 0;

		// Averages only the filled slots. After 4 samples it divides the first four by 4, and from
		// the tenth sample on all ten are averaged. With no samples it returns eta_ms.
		if (freerun > 10) {
			for(int i = 0; i < 10; i++)
				s	+= eta_a[i];
			_eta = s / 10;
		} else if (freerun > 0) {
			for(int i = 0; i < freerun; i++)
				s	+= eta_a[i];
			_eta = s / freerun;
		} else
			_eta = eta_ms;

		return _eta;
	} 

	/**
	 * Reset the ETA value.
	 */
	public void setETA() {
		// Passing null as the old value makes the reset event fire even when the ETA was already
		// 0.
		eta_ms = 0; freerun = 0;
		for(int i = 0; i < eta_a.length; i++)
			eta_a[i] = 0;
	
		//Fire event to subscribers
		pcs.firePropertyChange("EtaValue", null, eta_ms);

	} 

	

	public void setOverWriteUID(boolean overwrite) {
		overWriteDestinationUID = overwrite;
	}

	public boolean getOverWriteUID() {
		return overWriteDestinationUID;
	}



	public void setSaveResult(boolean saveResult) {
		this.saveResult = saveResult;
	}

	public boolean getSaveResult() {
		return saveResult;
	}

	public void setCreateClipList(boolean createClipList) {
		this.createClipList = createClipList;
	}

	public boolean getCreateClipList() {
		return createClipList;
	}

	
	/**
	 * Sets a flag that instructs the thread to stop
	 */
	public void stopTask() {
		forceStop = true;
	}



	

	//Add a listener that should be notified when there is a property change
	public void addPropertyChangeListener(String property, PropertyChangeListener pcl) {
		//Add the listener to the propertyChangeSupport object
		pcs.addPropertyChangeListener(property, pcl);
	}
	//Remove a listener that should be notified when there is a property change
	public void removePropertyChangeListener(String property, PropertyChangeListener pcl) {
		//Remove the listener from the propertyChangeSupport object
		pcs.removePropertyChangeListener(property, pcl);
	}

	//Add a listener (without property selection) that should be notified when there is a property change
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		//Add the listener to the propertyChangeSupport object
		if(pcl!=null) {
			pcs.addPropertyChangeListener(pcl);
		}
	}
	//Remove a listener that should be notified when there is a property change
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		//Remove the listener from the propertyChangeSupport object
		pcs.removePropertyChangeListener(pcl);
	}

	/**
	 * Default for tasks with nothing to send: it reports transfer-done at once. It uses
	 * setStatusCode, not setStatus, so taskDone is not set here.
	 */
	public void transferFilesToCard() throws Exception {
		//Override this method to transfer file to Card
			setStatusCode(STATUS_TRANSFER_DONE);			
	}
	
	public void cleanup() {
		taskDone = true;		
	}
	
	/**
	 * Method that saves an encoded essence to a zip file locally.
	 * @param outputDirectory
	 * @param fileList: the files to add to the zip
	 * @param data: the AudioEssence or VideoEssence the files belong to
	 * @throws Exception
	 */
	protected void saveEssence(File outputDirectory, Vector<File> fileList, Object data) throws Exception, IOException {
		InputStream source = null;
		OutputStream target = null;
		byte[] buf = null;
		String tmpFileName="";
		//Make sure we have a valid directory
		if(outputDirectory.isDirectory() == false) {
			// A file path is accepted too; its parent directory then receives the archive.
			outputDirectory = outputDirectory.getParentFile();
		}
		
		
		// A null fileList throws here, before the empty check.
		log.info("saveEssence - nr of files to add to zip:"+fileList.size());
		String zipEntryPath = "";
		Zip64File zip = null;
		if(fileList.size()==0) {
			log.error("saveEssence ABORTED - fileList == null || fileList.length == 0");
			return;
		}
		String filename;
		String ext;
		if (data instanceof AudioEssence) {
			AudioEssence ae = (AudioEssence) data;
			ext = ".mha";
			zipEntryPath = "audio/";
			filename = outputDirectory.getAbsolutePath() + File.separator + "[" + ae.getUID() + "]" + ae.getDescription() + ext;
		} else if (data instanceof VideoEssence) {
			VideoEssence ve = (VideoEssence) data;
			ext = ".mhv";
			zipEntryPath = "video/";
			filename = outputDirectory.getAbsolutePath() + File.separator + "[" + ve.getUID() + "]" + ve.getDescription() + ext;
		} else {
			log.error("saveEssence - ABORTED: essence not instanceof AudioEssence or VideoEssence");
			return;
		}
			
		try {
//			Determine the size of the vault
			log.info("saveEssence - estimate max limit for the progressbar");
			int maxProgressValue = 0;
			for (File chunk:fileList) {
				if (chunk != null) {
					maxProgressValue += chunk.length();
				}
			}
			// This total is only an initial range. Each file's own length replaces it before that
			// file is compressed, so progress runs from 0 to the file size per entry.
			setMaxProgress(maxProgressValue);

			
			File outputFile = new File(filename);
			if (!outputFile.getName().endsWith(ext))
				outputFile = new File(filename);
			
			// An existing archive of the same name is deleted so entries go into a fresh zip.
			if (outputFile.exists())
				outputFile.delete();

			setStatus("Saving essence...", STATUS_SAVING_MHV);
			try {
				zip = new Zip64File(filename.toString());
				for (File source2:fileList) {
					if (source2 != null) {
						String zipEntryFilename = zipEntryPath+source2.getName();
						
						// Empty or missing files (length 0) are skipped and get no entry.
						if(source2.length()>0) {
							setStatus("Compressing "+source2.toString(), STATUS_SAVING_MHV);
							setMaxProgress(source2.length());
							// 8 = deflated
							appendtoZipFile(zip, zipEntryFilename, new FileInputStream(source2), 8);
						}
					}
				}
				zip.close();
			} catch (Exception ze) {
				log.error("Couldn't open Zip file: "+ze);
				throw(ze);
			}
			
			log.info("saveEssence - Finished local saving of essence "+outputFile.getName());
		} catch (Throwable e) {
			throw e;
		}
		
	}
	
	
	/**
	 * Method that transfers a file to the card.
	 * @param sourceFile: the local file to transfer
	 * @param targetDirectoryAndFile: directory on the card to store the file
	 * @param ftpClient: the client used for the transfer
	 * @throws FileNotFoundException, FTPException, IOException
	 */
	public void transferFile(File sourceFile, String targetDirectoryAndFile, FTPClient ftpClient) throws FileNotFoundException, FTPException, IOException {

		//Only work if the file to transfer does exist.
		if(sourceFile.exists()) {
			// A missing source file is skipped without error. The remote file takes the local
			// name, and the second argument is used as the card directory.
			transfertFile(new FileInputStream(sourceFile), sourceFile.getName(), targetDirectoryAndFile, ftpClient);
		}
	}
	
	/**
	 * Transfers a local file to the card.
	 * @param sourceFile: the stream of the file to transfer
	 * @param targetFile: the name of the file on the card
	 * @param targetDirectory: directory on the card to store the file
	 *
	 * @throws FTPException, IOException
	 *
	 */
	public void transfertFile(InputStream sourceFile, String targetFile, String targetDirectory, FTPClient ftpClient) throws FTPException, IOException {

		//Some checks
		if(sourceFile==null || ftpClient==null)
			return;

		// The FTP client calls this with the running byte count of the current file. A stop
		// request cancels the transfer in flight, and the count drives setProgress.
		FTPProgressMonitor pm = new FTPProgressMonitor() {
			@Override
			public void bytesTransferred(long total) {   
				//If forcestop is set, we should break after this
				
				if(forceStop) {
					log.info("============== CATCHED forceStop during ftp transfer");
					if(ftpClient.connected()) {
						ftpClient.cancelTransfer();
						log.info("========= CANCEL ftp transfer");
					}

				}
				overallTotal = total;
				setProgress(overallTotal);
		   }
		};

		//Verify we are still connected.
		if(connectionManager.isConnected()==true)
			getCard().putFile(targetDirectory,targetFile,sourceFile,ftpClient,pm);
	}
	
	
	/**
	 * Appends a given fileInputStream to a zip archive
	 * @param zip: the zip archive
	 * @param entryname: how to name the file inside the zip
	 * @param in: the file's inputstream
	 * @param method: the compression method
	 * @throws Exception
	 */
	protected void appendtoZipFile(Zip64File zip, String entryname, InputStream in, int method) throws Exception {
		byte[] tmp = new byte[iBUFFER_SIZE];			
		EntryOutputStream output = null;
		// This local total shadows the field, so zip progress does not disturb the FTP byte count.
		long overallTotal = 0;
		int len = 0;
		try {
			output = zip.openEntryOutputStream(entryname, method, null);
			while((len=in.read(tmp))>=0) {
				output.write(tmp, 0, len);
				
				//we read a part - update progress
				overallTotal+=len;
				setProgress(overallTotal);
				
				//If forcestop is set, we should break after this
				if(forceStop)
					throw new Exception("Cancelled by user");
				
			}
			// Both streams are closed again in finally, and errors from that second close are
			// ignored.
			in.close();
			output.close();
			
			
		} catch (ZipException ze) {
			log.error("appendtoZipFile - "+ze.getClass().getName()+": "+ze.getMessage(), ze);
			throw ze;
		} catch (FileNotFoundException fnf) {
			log.error("appendtoZipFile - "+fnf.getClass().getName()+": "+fnf.getMessage(), fnf);
			throw fnf;
		} catch (IOException ioe) {
			log.error("appendtoZipFile - "+ioe.getClass().getName()+": "+ioe.getMessage(), ioe);
			throw ioe;
		} finally {
			try {
				in.close();
				if (output != null)
					output.close();
			} catch (Exception e2) {
				//Ignore close exception
			}
		}
	}

	

	public File[] getEncodingDirectories() {
		return encodingDirectories;
	}



	public void setEncodingDirectories(File[] encodingDirectories) {
		this.encodingDirectories = encodingDirectories;
	}



	/**
	 * Returns true if another task conflicts
	 * @param other
	 * @return
	 */
	public boolean isWorkInterfering(QueueTask other) {
		// Two tasks interfere when they share any encoding directory; File.equals compares
		// abstract paths. A null task or a null directory array never interferes.
		if (other == null) return false;
		File[] otherMtUser = other.getEncodingDirectories();
		if (encodingDirectories == null || otherMtUser == null)
			return false;
		File[] mtUser = this.encodingDirectories;
		//Check all our user directories for interfering
		for (File file:mtUser) {
			if (file != null) {
				//Compare with all mtUser of the 'other' for a match.
				for (File otherFile:otherMtUser) {
					if (file.equals(otherFile))
						return true;
				}
			}
		}
		//We are done. We found no match
		return false;		
	}

	protected Card getCard() {
		return connectionManager.getCard();
	}
}
