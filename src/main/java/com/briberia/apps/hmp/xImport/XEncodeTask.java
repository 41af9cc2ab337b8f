/*
 * Imports a movie file or a numbered image sequence into a new video essence. Frames are handed to
 * a small pool of encoder threads, each of which writes intermediate per-frame .p2ko and .p2ke
 * files. These are then concatenated, in frame order, into the essence file, next to a JPEG
 * thumbnail and a properties-based .vat attribute file, all in the source's own folder. run
 * chooses the import path by file extension, then idles until quit or forceStop is set; cleanup
 * deletes whatever outputs and intermediates are recorded and marks the task done.
 * transferFilesToCard later sends the three outputs to the card over FTP, so the outFile fields
 * and filesToDelete are the state shared by import, cleanup and transfer.
 */
package com.briberia.apps.hmp.xImport;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.MovieFrameExtractor;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.tools.ErrorDialog;
import com.briberia.apps.hmp.tools.ImageCache;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Imports a movie file or an image sequence as a new video essence
 * and transfers the resulting files to the card.
 */
public class XEncodeTask extends QueueTask {
	private static final Logger log  = Logger.getLogger(XEncodeTask.class);

	/**
	 * The movie file, or the image the user picked from a sequence; its parent folder receives
	 * every output and intermediate file, and it is passed on to saveEssence.
	 */
	protected File firstFile = null;
	/**
	 * Replaced by the constructor argument; it is applied to the new essence only when that
	 * essence reports an unknown format.
	 */
	private VideoFormat format = VideoFormat.getVideoFormat(-1);
	/**
	 * Output files of the current import, each assigned as the import creates it; cleanup deletes
	 * and transferFilesToCard sends whichever of them are set.
	 */
	protected File outFile_mj2 = null;
	protected File outFile_jpg = null;
	protected File outFile_vat = null;
	/**
	 * Intermediate per-frame files, registered before each frame is encoded so that cleanup can
	 * remove them after a failure or a cancel.
	 */
	protected Vector<File> filesToDelete = new Vector<File>();

	/**
	 * @param name
	 * @param firstFile movie file or first image of the sequence
	 * @param format video format of the new essence
	 */
	public XEncodeTask(String name, File firstFile, VideoFormat format) {
		super(name);

		this.firstFile = firstFile;
		this.format = format;
		// The encoding directory is the source's own folder, so an import needs write access
		// there; that is the case the "Access is denied" handling reports.
		setEncodingDirectories(new File[] { firstFile.getParentFile() });
		setStatus("Initialized", 0);
	}

	/**
	 * Synchronized so that wait can release the monitor; while the task idles, cleanup, also
	 * synchronized, can run on another thread and set quit, which ends the idle loop.
	 */
	public synchronized void run() {
		try {
			if (firstFile != null) {
				startTimestamp = System.currentTimeMillis();
				// check if file extension is mov
				if (firstFile.getName().toLowerCase().matches(".*(\\.mov)|.*(\\.mp4)")) {
					// Lowercasing the name makes "CLIP.MP4" match as well as ".mov"; every other
					// extension, .jp2 included, goes the image-sequence path.
					importMovFile(firstFile);
				} else {
					// Only the image path clears the list before importing; the movie path adds to
					// whatever is already there.
					filesToDelete.removeAllElements();
					importImageSequence(firstFile);
				}
				// Keeps the task alive after the import until a transfer or a cancel sets quit or
				// forceStop; the one-second wait bounds how long a flag change goes unnoticed.
				do {
					wait(1000);
				} while (!quit && !forceStop);		
			} else {
				// With no source file, the task waits up to five seconds and returns without
				// importing.
				wait(5000);
			}
		} catch (Exception ex) {
			log.error("run - Exception in Encode Task", ex);
			String msg;
			// The file-system message text decides which status the user sees; any other exception
			// gets the generic message, and both cases end in cleanup.
			if (ex.getMessage() != null && ex.getMessage().contains("(Access is denied)")) {
				msg = "Operation cancelled (no write access on source directory)";
			} else {
				msg = "Error encountered...";
			}
			setStatus(msg, 9);
			cleanup();
		}
	}

	/**
	 * Best effort: results are ignored for the three outputs and only logged for intermediates, so
	 * a file that is already gone never makes cleanup throw.
	 */
	public synchronized void cleanup() {
		if (outFile_mj2 != null) {
			outFile_mj2.delete();
		}
		if (outFile_jpg != null) {
		  outFile_jpg.delete();
		}
		if (outFile_vat != null) {
		  outFile_vat.delete();
		}
		for (File f : filesToDelete) {
			if (!f.delete()) {
				log.error("Cleanup - Unable to delete file " + f);
			}
		}
		// quit releases run's idle loop, and taskDone marks the task finished.
		quit = true;
		setETA();
		taskDone = true;
	}

	public void transferFilesToCard() throws FTPException, IOException {
		// When the card is not connected, nothing is sent, but the status still reports the
		// transfer as completed.
		if (!connectionManager.isConnected()) {
			setStatus("Transfer completed", 7);
			return;
		}
		FTPClient c = null;
		try {
			// The client taken here is handed back in the finally block, even when a transfer
			// throws.
			c = getCard().getFTPClient(1);
			// count number of bytes to transfer
			long totalBytes = 0;
			overallTotal = 0;
			if (outFile_jpg != null) {
				totalBytes += outFile_jpg.length();
			}
			if (outFile_mj2 != null) {
				totalBytes += outFile_mj2.length();
			}
			if (outFile_vat != null) {
				long withVat = totalBytes + outFile_vat.length();
			}
			// send files one by one...
			setMaxProgress(outFile_vat.length());
			setProgress(0);
			if (outFile_vat.exists()) {
				setStatus("Transferring description file...", 6);
				transferFile(outFile_vat, "video", c);
			}
			setMaxProgress(outFile_jpg.length());
			setProgress(0);
			if (outFile_jpg.exists()) {
				setStatus("Transferring thumbnail...", 6);
				transferFile(outFile_jpg, "video", c);
			}
			setMaxProgress(outFile_mj2.length());
			setProgress(0);
			if (outFile_mj2.exists()) {
				setStatus("Transferring essence file...", 6);
				transferFile(outFile_mj2, "video", c);
			}
			// An encodedUid of -1 leaves the UID out of the completion message.
			if (encodedUid == -1) {
				setStatus("Transfer completed", 7);
			} else {
				setStatus("Transfer of UID " + encodedUid + " completed", 7);
			}
			// Asks the card for its disk usage once all three transfers have run.
			getCard().commandGetDiskUsage();
		}
		finally {
			setETA();
			getCard().releaseFTPClient(c);
		}
	}

	/**
	 * Encodes all frames of a movie file into a new essence.
	 * @param file
	 * @throws Exception
	 */
	private void importMovFile(File file) throws Exception {
		// The outer handler logs the failure and shows the QuickTime message for
		// ClassNotFoundException. It then rethrows, so run sets the error status and calls
		// cleanup.
		try{
			MovieFrameExtractor me = new MovieFrameExtractor(file.getAbsolutePath());

			// Up to three encoder threads, created lazily as frames need them and reused
			// afterwards.
			EncoderThread[] threads = new EncoderThread[3];
			DataOutputStream out_mj2 = null;

			// Reset so that files from an earlier attempt are neither deleted nor sent by this
			// one.
			outFile_mj2 = null;
			outFile_jpg = null;
			outFile_vat = null;

			if (forceStop) {
				setStatus("Operation cancelled by user", 9);
				setErrorCode(1);
				return;
			}
			log.info("importMovFile - Creating new essence...");
			setStatus("Creating new essence...", 1);
			// The new essence takes the next free video UID; its filename names the essence file,
			// placed in the source folder.
			VideoEssence mj2 = new VideoEssence(dataMgr.getAvailableUID(DataManager.VIDEO));

			outFile_mj2 = new File(file.getParentFile(), mj2.getFilename());

			long size = 0;
			int frameNumber = 1;
			int total = me.getFrameCount();
			int pendingFields = 0;
			try{
				setMaxProgress(total);
				// ---- STEP 1 - extract all frames and store into new p2ko/p2ke files (1 per frame)
				
				if (forceStop) {
					setStatus("Operation Cancelled by user", 9);
					setErrorCode(1);
					return;
				}

				// generate intermediary files
				long t1 = System.currentTimeMillis();
				// Frame numbers start at 1. Frame 1 is read here for its size and for the
				// thumbnail, and the dispatch loop below reads it again as its first frame.
				BufferedImage currentImage = me.getFrame(frameNumber);
				int imgHeight = currentImage.getHeight();

				if (mj2.getFormat().isUnknownFormat()) {
					// update format in mj2 essence
					mj2.setFormat(format);

					// do a size approximation to detect if there is enough free space left to encode the essence
					setStatus("Checking available space...", 1);
					// Worst-case size: 25 for a first frame 720 pixels wide, otherwise 100, times
					// 1 MiB times the duration times 1.01, divided by eight times the frame rate.
					// For example, 250 frames at 25 per second with width 720 give 25 × 1048576 ×
					// 250 × 1.01 / 200 = 33,095,680 bytes.
					mj2.setDuration(me.getFrameCount());
					// NOTE this is a worst case approximation
					this.encodedEssenceApproxSize = (long)((currentImage.getWidth() == 720 ? 25L : 100L)
							* 1024L * 1024L * mj2.getDuration() * 1.01 / (8.0 * mj2.getFrameRate()));
					if (getCard().getDiskUsage().getFreeSpace() < encodedEssenceApproxSize) {
						// Only an explicit No cancels the import; Yes, or closing the dialog,
						// falls into default and continues.
						switch (JOptionPane.showConfirmDialog(HMPUtility.getInstance(), 
								"You may not have enough disk space to import this essence.\n\n" +
								"\tWorst case final size of this essence: " + U.formatDiskSize(encodedEssenceApproxSize) + "\n" + 
								"\tFree space left on disk: " + U.formatDiskSize(getCard().getDiskUsage().getFreeSpace()) + "\n\n" +
								"If you are importing an essence that has a low level of details (constant\n" +
								"colors across the screen, recurrent blocs in the image, etc.) the compressor\n" +
								"might be able to fit the essence in the free space left.  If you continue with\n" +
								"the import process, there is a possibility that it will fail.  Do you want to continue?\n",
								"Low disk space on the card",
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
						case JOptionPane.NO_OPTION:
							setStatus("Operation Cancelled. Not enough free space.", 9);
							setErrorCode(1);
							return;
						default:
							break;
						}
					}
				}						
				// The essence file is created only after the space check, so a No in that dialog
				// leaves no essence file on disk.
				out_mj2 = new DataOutputStream(new FileOutputStream(outFile_mj2));

				if (forceStop) {
					setStatus("Operation Cancelled by user", 9);
					setErrorCode(1);
					out_mj2.close();
					return;
				}
				// heights other than 720 are encoded as two fields
				boolean simulateInterlace = imgHeight != 720;

				// data to store the thumbnail
				outFile_jpg = new File(file.getParentFile(), mj2.getUID() + ".jpg");
				// The thumbnail is written on its own thread from the first frame while encoding
				// starts. Scaling keeps the aspect ratio with the longer side set to 250, using
				// integer division: 1920×1080 becomes 250×140, and 480×640 becomes 187×250.
				final DataOutputStream dos_jpeg = new DataOutputStream(new FileOutputStream(outFile_jpg));
				final BufferedImage thumbnailImage = currentImage;
				Thread t = new Thread() {
					public void run() {
						JPEGImageEncoder jpgEncoder = JPEGCodec.createJPEGEncoder(dos_jpeg);
						int nw = thumbnailImage.getWidth(), nh = thumbnailImage.getHeight();
						if (nw >= nh) {
							nw = 250;
							nh = nh * 250 / thumbnailImage.getWidth();
						} else {
							nh = 250;
							nw = nw * 250 / thumbnailImage.getHeight();
						}
						Image img = thumbnailImage.getScaledInstance(nw, nh, 0);
						// getScaledInstance need not return a BufferedImage, which the JPEG
						// encoder requires, so the scaled image is drawn into an RGB buffer first.
						if (!(img instanceof BufferedImage)) {
							BufferedImage temp = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
							temp.getGraphics().drawImage(img, 0, 0, null);
							img = temp;
						}
						try {
							jpgEncoder.encode((BufferedImage)img);
							dos_jpeg.flush();
							dos_jpeg.close();
						} catch (IOException e) {
							log.error("importMovFile.<Runnable>.run", e);
						}
					}
				};
				t.setName("Saving thumbnail");
				t.start();

				// General sequence - extract the image, send required parameters to the encoder thread and start/notify it.
				for (int i = 0; i < total; i++) {
					if (forceStop) {
						setStatus("Operation Cancelled by user", 9);
						setErrorCode(1);
						return;
					}
					setStatus("Importing frame " + i + "...", 2);
					setProgress(i + 1);
					// Remember the p2ko/p2ke files that will be generated so they can be deleted
					filesToDelete.add(new File(file.toString() + "_" + i + ".p2ko"));
					// Names are the source path plus "_" plus the frame index, such as
					// clip.mov_0.p2ko, the same names the merge step reads back. The .p2ke name is
					// registered whether or not interlacing is on.
					filesToDelete.add(new File(file.toString() + "_" + i + ".p2ke"));
					// look for an available encoder thread
					EncoderThread currentThread = null;
					// Scans the slots in order. An empty slot gets a new thread; a thread with
					// status 0 is reused as is; status 2 adds its encoded size first, then is
					// reused. The scan repeats until some thread is picked.
					while (currentThread == null) {
						for (int j = 0; j < threads.length; j++) {
							if (threads[j] == null) {
								threads[j] = new EncoderThread();
								currentThread = threads[j];
								break;
							} else {
								switch(threads[j].getStatus()) {
								case 0:
									currentThread = threads[j];
									break;
								case 2:
									size += threads[j].getEncodedSize();
									currentThread = threads[j];
									break;
								case 3:
									// A thread with status 3 aborts the whole movie import, with
									// that thread's exception as the cause.
									throw new Exception("Encoder thread failed", threads[j].exception);
								}
								if (currentThread != null) {
									break;
								}
							}     
						}
						// The sleep runs after every scan, including the one that found a thread,
						// so each frame dispatch takes at least 200 ms.
						try {
							Thread.sleep(200);
						} catch (Exception ex) {}
					}

					// notify needs the thread's monitor. The first use starts the thread; later
					// uses wake it after setParams has given it the next frame.
					synchronized (currentThread) {
						currentThread.setName("Encoding frame " + i);
						BufferedImage image = me.getFrame(frameNumber++);
						currentThread.setParams(file.toString() + "_" + i + ".tga", image, mj2.getEncoderRateFactor(), simulateInterlace);
						if (currentThread.getState() != Thread.State.NEW) {
							currentThread.notify();
						} else {
							currentThread.start();
						}
					}
					pendingFields++;
					if (simulateInterlace) {
						pendingFields++;
					}
				}
				// Every thread is flagged before any is joined, so merging starts only after all
				// encoders have ended.
				for (int i = 0; i < threads.length; i++) {
					if (threads[i] != null) {
						threads[i].setTerminate(true);
					}
				}
				for (int i = 0; i < threads.length; i++) {
					if (threads[i] != null) {
						try {
							threads[i].join();
						} catch (InterruptedException e) {
							log.error("run - interrupted in join", e);
						}
					}
				}

				long t2 = System.currentTimeMillis();
				log.debug("Encoded all frames in " + (t2 - t1) + "ms");

				long start = System.currentTimeMillis();
				int k = 0;
				// The size is recounted from the bytes actually merged; the per-thread totals
				// gathered during dispatch are dropped.
				size = 0;
				try {
					DataInputStream din = null;
					FileInputStream fin = null;
					byte[] buffer = null;
					// Merges in frame order, each .p2ko before its .p2ke, deleting each
					// intermediate right after reading it. Three interlaced frames give _0.p2ko,
					// _0.p2ke, _1.p2ko, _1.p2ke, _2.p2ko, _2.p2ke.
					for (k = 0; k < total; k++) {
						final String out_j2k2 = file.getAbsolutePath() + "_" + String.valueOf(k) + ".p2ko";
						fin = new FileInputStream(out_j2k2);
						din = new DataInputStream(fin);
						// available() sizes the buffer for the whole file, and readFully then
						// reads exactly that many bytes.
						buffer = new byte[din.available()];
						din.readFully(buffer);
						size += buffer.length;
						din.close();
						fin.close();
						new File(out_j2k2).delete();
						out_mj2.write(buffer);
						if (simulateInterlace) {
							final String out_j2k3 = file.getAbsolutePath() + "_" + String.valueOf(k) + ".p2ke";
							fin = new FileInputStream(out_j2k3);
							din = new DataInputStream(fin);
							buffer = new byte[din.available()];
							din.readFully(buffer);
							size += buffer.length;
							din.close();
							fin.close();
							new File(out_j2k3).delete();
							out_mj2.write(buffer);
						}
					}
					long stop = System.currentTimeMillis();
					log.debug("Merged all frames in " + (stop - start) + "ms");
				} catch (Exception ex) {
					log.error("Couldn't merge files for frame " + k, ex);
					throw ex;
				}

				// The attribute file stores the essence's properties, with the source file name as
				// its description and a timestamp comment.
				outFile_vat = new File(file.getParentFile(), mj2.getUID() + ".vat");
				// Generate vat file.
				final FileOutputStream out_vat = new FileOutputStream(outFile_vat);
				mj2.setDescription(file.getName());

				mj2.getNewProperties().store(out_vat, " Last updated " + new Date());
				try {
					out_vat.flush();
					out_vat.close();
				} catch (IOException e) {
					log.error("importMovFile.<Runnable>.run", e);
				}

				Vector<File> outputFiles = new Vector<File>(Arrays.asList(outFile_mj2, outFile_jpg, outFile_vat));

				if (saveResult) {
					setStatus("Saving imported Essence locally...", 5);
					setErrorCode(0);
					saveEssence(firstFile, outputFiles, mj2);
				}
				// File was encoded so mark this data to be transfered
				encodedUid = mj2.getUID();
				// Setting encodedUid and encodedEssence marks the essence as ready to transfer;
				// transferFilesToCard reads encodedUid for its completion message.
				encodedEssence = mj2;
				setStatus("Waiting to transfer...", 8);
			} catch (Exception ex) {
				log.error("Exception while importing MOV file", ex);
				throw ex;
			}
			finally {
				// Runs on every exit, cancel returns included: it closes the essence stream,
				// ignoring close errors, and flags all threads to terminate.
				if (out_mj2 != null) {
					try {
						out_mj2.flush();
						out_mj2.close();
					} catch (Exception e) {
					}
				}

				for (int i = 0; i < threads.length; i++) {
					if (threads[i] != null) {
						threads[i].setTerminate(true);
					}
				}
			}
		} catch (Exception ex) {
			log.error("importMovFile - Exception encountered", ex);
			if (ex instanceof ClassNotFoundException) {
				U.errmsg(HMPUtility.getInstance(), "Cannot find QuickTime Library.\nThe selected file (" + file.getName() + ") requires QuickTime to be installed.");
			}
			throw ex;
		}
	}

	/**
	 * Encodes a single image or a numbered image sequence into a new essence.
	 * @param file
	 * @throws Exception
	 */
	private void importImageSequence(File file) throws Exception {

		// Boolean.getBoolean is true only when the system property equals "true", ignoring case;
		// in this method the flag is only logged.
		boolean evenFieldFirst = Boolean.getBoolean("hmp.j2kencoder.evenFirst"); 
		if (evenFieldFirst) {
			log.info("importImageSequence - encoding even field first");
		}
		// Up to four encoder threads for image sequences, created lazily and reused as in the
		// movie path.
		EncoderThread[] threads = new EncoderThread[4];
		// Set only by the final free-space check; the outer finally then removes the essence
		// through dataMgr.
		boolean deleteEssence = false;
		VideoEssence mj2 = null;
		DataOutputStream out2 = null;
		FileOutputStream out = null;
		DataOutputStream out_mj2 = null;
		try {
			if (forceStop) {
				setStatus("Operation Cancelled by user", 9);
				setErrorCode(1);
				return;
			}
			setStatus("Detecting filename pattern...", 1);
			File imgDir = file.getParentFile();
			// Splits a name into prefix, last digit run and extension. "shot_0042.tga" gives
			// "shot_", "0042" and ".tga"; a name with no digits just before its extension does not
			// match.
			Pattern p = Pattern.compile("(.*\\D)(\\d+)(\\..*)");
			String fileStr = file.getName();
			Matcher m = p.matcher(fileStr);
			// A non-matching name is imported as a single image under its own name.
			boolean isSingleFrame = !m.matches();
			
			if (isSingleFrame) {
				log.info("importImageSequence - Filename pattern not matched in '" + fileStr + "', importing as single frame");
			}
			String basename = isSingleFrame ? fileStr : m.group(1);
			int numberLength = isSingleFrame ? 0 : m.group(2).length();
			String suffix = isSingleFrame ? "" : m.group(3);
			log.info("prefix=" + basename + " numberLength=" + numberLength + " extension=" + suffix);
			// The zero pattern has the width of the digit run, so with "0042" it is "0000", and df
			// formats 7 as "0007".
			String numberStr = "00000000000000".substring(0, numberLength);
			DecimalFormat df = new DecimalFormat(numberStr);
			if (forceStop) {
				setStatus("Operation Cancelled by user", 9);
				setErrorCode(1);
				return;
			}
			log.info("importImageSequence - Creating new essence...");
			setStatus("Creating new essence...", 1);
			mj2 = new VideoEssence(dataMgr.getAvailableUID(DataManager.VIDEO));

			// number of the current image; the sequence starts at 1, or at 0 when such an image exists
			int imageNumber = 1;
			// Counts fields handed to the encoders and is passed to them as the frame number; it
			// advances by two per image when interlacing.
			int frameNumber = 0;
			long size = 0;
			// The number of images dispatched; it becomes the essence duration.
			int importedFrames = 0;
			outFile_mj2 = new File(file.getParentFile(), mj2.getFilename());
			int fileIndex = 0;

			try {
				setStatus("Counting number of images in sequence...", 1);
				// A sequence starts at index 0 when the all-zero name, such as "shot_0000.tga",
				// exists; otherwise it starts at 1.
				if (!isSingleFrame && new File(imgDir, basename + numberStr + suffix).exists()) {
					log.info("imageFileNumber = 0");
					imageNumber = 0;
				}
				// detect if this image sequence really has more than one image
				if (imageNumber != 0 && !isSingleFrame && !new File(imgDir, basename + df.format(imageNumber) + suffix).exists()) {
					log.info("importImageSequence - Filename '" + fileStr + "' matched pattern, but still treating as single file because there are no images at indices 0 or 1");
					isSingleFrame = true;
				}
				// If neither index 0 nor index 1 exists, the matched name is still imported as a
				// single file. A sequence therefore always starts at 0 or 1, whichever image the
				// user picked.
				int firstFrameNumber = imageNumber;
				int maxindex = imageNumber;
				if (!isSingleFrame) {  
					// search for the last image of the sequence
					while (true) {
						// Walks upward until a name is missing, then steps back one. With files
						// 0001 to 0120, the walk stops at 0121, and maxindex becomes 120.
						File f = new File(imgDir, isSingleFrame ? fileStr : basename + df.format(maxindex) + suffix);
						log.info("importImageSequence - looking for: " + f);
						if (!f.exists()) {
							log.info("importImageSequence - Stopping as file does not exist: " + f);
							maxindex--;
							log.info("importImageSequence - Last Targa: " +  maxindex);
							break;
						}
						maxindex++;
					}
				}
				// Only one image was found, so it is handled as a single frame.
				if (firstFrameNumber == maxindex) {
					isSingleFrame = true;
				}
				// Image count: 0001 to 0120 gives 120 - 1 + 1 = 120.
				setMaxProgress(maxindex - firstFrameNumber + 1);

				// keep track of the files that we are going to work on
				File[] imgFiles = new File[maxindex - firstFrameNumber + 1];

				if (forceStop) {
					setStatus("Operation Cancelled by user", 9);
					setErrorCode(1);
					return;
				}
				long t0 = System.currentTimeMillis();

				// ---- STEP 1 - encode all frames into new p2ko and p2ke files (1 per frame)
				File currFile = new File(imgDir, isSingleFrame ? fileStr : basename + df.format(imageNumber) + suffix);
				// The forced cache update is switched on only around this one lookup.
				ImageCache.setForceCacheUpdate(true);
				ImageCache.SmartImage sFirstImage = ImageCache.getImage(currFile.toURI().toURL());
				ImageCache.setForceCacheUpdate(false);
				Icon iFirstImage = sFirstImage;
				
				// Images the cache cannot provide are decoded through the frame extractor's first
				// frame; a failure there is only logged.
				if (iFirstImage == null) {
					try {
						iFirstImage = new ImageIcon(new MovieFrameExtractor(currFile.getAbsolutePath()).getFrame(1));
					} catch (Exception ex) {
						log.info(ex);
					}
				}
				int imgHeight = iFirstImage.getIconHeight();
				        
				if (mj2.getFormat().isUnknownFormat()) {
					// update format in mj2 essence
					mj2.setFormat(format);

					// do a size approximation to detect if there is enough free space left to encode the essence
					setStatus("Checking available space...", 1);
					// Duration for the estimate is the image count; the size formula is the same
					// as in the movie path.
					mj2.setDuration(maxindex - firstFrameNumber + 1);
					// NOTE this is a worst case approximation
					this.encodedEssenceApproxSize = (long)((iFirstImage.getIconWidth() == 720 ? 25L : 100L)
							* 1024L * 1024L * mj2.getDuration() * 1.01 / (8.0 * mj2.getFrameRate()));
					if (getCard().getDiskUsage().getFreeSpace() < encodedEssenceApproxSize) {
						switch (JOptionPane.showConfirmDialog(null, 
								"You may not have enough disk space to import this essence.\n\n" +
								"\tWorst case final size of this essence: " + U.formatDiskSize(encodedEssenceApproxSize) + "\n" + 
								"\tFree space left on disk: " + U.formatDiskSize(getCard().getDiskUsage().getFreeSpace()) + "\n\n" +
								"If you are importing an essence that has a low level of details (constant\n" +
								"colors across the screen, recurrent blocs in the image, etc.) the compressor\n" +
								"might be able to fit the essence in the free space left.  If you continue with\n" +
								"the import process, there is a possibility that it will fail.  Do you want to continue?\n",
								"Low disk space on the card",
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
						case JOptionPane.NO_OPTION:
							setStatus("Operation Cancelled. Not enough free space.", 9);
							setErrorCode(1);
							return;
						default:
							break;
						}
					}
				}						

				// Open output file and get ready to receive MJ2 data
				out_mj2 = new DataOutputStream(new FileOutputStream(outFile_mj2));
				// Returning here still closes the new essence stream in the finally block below.
				if (forceStop) {
					setStatus("Operation Cancelled by user", 9);
					setErrorCode(1);
					return;
				}

				// heights other than 720 are encoded as two fields
				boolean simulateInterlace = imgHeight != 720;

				// General sequence - extract the image, send required parameters to the encoder thread and start/notify it.
				Exception encodeError = null;
				// Stops once fileIndex passes the last slot of imgFiles, so exactly one image per
				// slot is dispatched, or sooner on an encoder error, a cancel or a single frame.
				while (true) {
					if (forceStop) {
						setStatus("Operation Cancelled by user", 9);
						setErrorCode(1);
						return;
					}
					// With images 1 to 120, fileIndex runs 0 to 119, and the loop breaks when it
					// reaches 120.
					if (fileIndex > maxindex - firstFrameNumber) {
						break;
					}
					File frameFile = new File(imgDir, isSingleFrame ? fileStr : basename + df.format(imageNumber) + suffix);

					imgFiles[fileIndex] = frameFile;
					fileIndex++;
					setStatus("Importing " + frameFile + "...", 2);
					setProgress(imageNumber);
					// Swaps a known extension, in any case, for the intermediate suffix:
					// "a_0001.TGA" becomes "a_0001.p2ko"; "a_0001.png" is unchanged here and
					// becomes "a_0001.png.p2ko" below.
					String ko = frameFile.toString().replaceAll("(?i)(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ko");
					String ke = frameFile.toString().replaceAll("(?i)(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ke");
					// append the suffix when the extension wasn't one of the known ones
					if (ko.toLowerCase().equals(frameFile.toString().toLowerCase())) {
						ko += ".p2ko";
					}
					if (ke.toLowerCase().equals(frameFile.toString().toLowerCase())) {
						ke += ".p2ke";
					}
					filesToDelete.add(new File(ko));
					filesToDelete.add(new File(ke));
					// look for an available encoder thread
					EncoderThread currentThread = null;
					while (currentThread == null) {
						for (int j = 0; j < threads.length; j++) {
							if (threads[j] == null) {
								threads[j] = new EncoderThread();
								currentThread = threads[j];
								break;
							} else {
								switch(threads[j].getStatus()) {
								case 0:
									currentThread = threads[j];
									break;
								case 2:
									size += threads[j].getEncodedSize();
									currentThread = threads[j];
									break;
								case 3:
									// A thread with status 3 records its exception and is picked
									// so that the scan stops; the check after the wait loop then
									// ends dispatching.
									encodeError = threads[j].exception;
									currentThread = threads[j];
									break;
								}
								if (currentThread != null) {
									break;
								}
							}
						}
						try {
							Thread.sleep(200);
						} catch (Exception ex) {}
					}
					// Leaves before handing this image to any thread; the error is reported once
					// all threads have been joined.
					if (encodeError != null) {
						break;
					}
					synchronized (currentThread) {
						currentThread.setName("Encoding " + (simulateInterlace ? "interlaced" : "progressive") + " frame " + frameNumber);
						// Only names ending in lowercase ".jp2" are decoded here and passed as an
						// image; all other files are passed by path.
						if (frameFile.toString().endsWith(".jp2")) {
							try {
								BufferedImage image = new MovieFrameExtractor(frameFile.getAbsolutePath()).getFrame(1);
								currentThread.setParams(frameFile.toString(), image, mj2.getEncoderRateFactor(), simulateInterlace);
							} catch (Exception ex) {
								// A .jp2 that cannot be decoded ends the import with an error
								// code; the finally blocks still close streams and flag the
								// threads.
								log.info("unrecoverable error for encode task: " + ex);
								setStatus("Unrecoverable error", 5);
								setErrorCode(3);
								return;
							}
						} else {
							try {
								// Other formats are passed by absolute path together with the
								// field number; a failure here is only logged, and the thread is
								// still started or woken.
								currentThread.setParams(frameFile.getAbsolutePath(), 0, mj2.getEncoderRateFactor(), frameNumber, simulateInterlace);
							} catch (Exception ex) {
								log.error("importImageSequence - ", ex);
							}
						}
						if (currentThread.getState() != Thread.State.NEW) {
							currentThread.notify();
						} else {
							currentThread.start();
						}
					}
					// Advances by two when interlacing, because each image yields two fields.
					frameNumber++;
					if (simulateInterlace) {
						frameNumber++;
					}
					importedFrames++;
					// A single image stops after its one dispatch.
					if (isSingleFrame) {
						break;
					}
					imageNumber++;
				}
				for (int i = 0; i < threads.length; i++) {
					if (threads[i] != null) {
						threads[i].setTerminate(true);
					}
				}

				for (int i = 0; i < threads.length; i++) {
					if (threads[i] != null) {
						try {
							threads[i].join();
						} catch (InterruptedException e) {
							log.error("run - interrupted in join", e);
						}
					}
				}

				// Joined threads leave no further writers, so the error can be reported. Only an
				// IOException with exactly the disk-full message gets error code 4; any other
				// error gets 3.
				if (encodeError != null) {
					log.error("importImageSequence - Error catched while encoding ", encodeError);
					if (encodeError instanceof IOException && encodeError.getMessage().equals("There is not enough space on the disk")) {
						setStatus("Missing disk space. Please do some cleanup.", 9);
						setErrorCode(4);
					} else {
						setStatus("Error while encoding image sequence", 9);
						setErrorCode(3);
					}
					try {
						out_mj2.close();
					} catch (Exception exx) {}
					// cleanup deletes the output and intermediate files recorded so far and ends
					// the task.
					cleanup();
					return;
				}             	

				long t2 = System.currentTimeMillis();
				System.out.println("Encoded all frames in " + (t2 - t0) + "ms");

				long start = System.currentTimeMillis();
				int mergeIndex = 0;
				// The recount of merged bytes becomes the essence's file size.
				size = 0;
				try {
					byte[] buffer = null;
					// Reads slots in fill order and stops at the first empty one; each image
					// contributes its .p2ko and, when interlaced, its .p2ke.
					for (mergeIndex = 0; mergeIndex < imgFiles.length && imgFiles[mergeIndex] != null; mergeIndex++) {
						String ko = imgFiles[mergeIndex].toString().replaceAll("(?i)(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ko");
						FileInputStream fis_j2k = new FileInputStream(ko);
						DataInputStream dis_j2k = new DataInputStream(fis_j2k);
						buffer = new byte[dis_j2k.available()];
						dis_j2k.readFully(buffer);
						size += buffer.length;
						dis_j2k.close();
						fis_j2k.close();
						new File(ko).delete();
						out_mj2.write(buffer);
						if (simulateInterlace) {
							String ke = imgFiles[mergeIndex].toString().replaceAll("(?i)(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ke");
							fis_j2k = new FileInputStream(ke);
							dis_j2k = new DataInputStream(fis_j2k);
							buffer = new byte[dis_j2k.available()];
							dis_j2k.readFully(buffer);
							size += buffer.length;
							dis_j2k.close();
							fis_j2k.close();
							new File(ke).delete();
							out_mj2.write(buffer);
						}
					}
					long stop = System.currentTimeMillis();
					// time it out to know the slowest part in our system.
					System.out.println("Merged all frames in " + (stop - start) + "ms");
				} catch (Exception ex) {
					System.out.print("Couldn't merge files for frame " + mergeIndex);
					ex.printStackTrace();
					throw ex;
				}
			} finally {
				if (out_mj2 != null) {
					out_mj2.flush();
					out_mj2.close();
				}
				for (int i = 0; i < threads.length; i++) {
					if (threads[i] != null) {
						threads[i].setTerminate(true);
					}
				}
			}
			// A cancel here also removes the essence through dataMgr in the outer finally.
			if (forceStop) {
				setStatus("Operation Cancelled by user", 9);
				setErrorCode(1);
				return;
			}

			log.info("importImageSequence - Generating thumbnail");

			// For a sequence, the thumbnail name uses (imageNumber - 1) / 2 with the same zero
			// padding. After images 1 to 120, imageNumber is 121, so the name uses 60.
			File currFile = new File(imgDir, isSingleFrame ? fileStr : basename + df.format((imageNumber - 1) / 2) + suffix);

			setStatus("Generating thumbnail from " + currFile + "...", 2);

			// Thumbnail generation
			ImageIcon toConvert = null;
			
			ImageCache.setForceCacheUpdate(true);
			ImageCache.SmartImage img = ImageCache.getImage(currFile.toURI().toURL());
			ImageCache.setForceCacheUpdate(false);
	
			// On a cache miss, the frame extractor's first frame is used; a failure there is only
			// logged.
			if (img == null) {
				// fall back to the frame extractor for non-cached images
				try {
					toConvert = new ImageIcon(new MovieFrameExtractor(currFile.getAbsolutePath()).getFrame(1));
				} catch (Exception ex) {
					log.info(ex);
				}
			} else {
				toConvert = new ImageIcon(img.getImage());
			}
			
			final ImageIcon image = toConvert;
			
			log.info("importImageSequence - Basing thumbnail (" + imageNumber + ") on " + currFile.toURI().toURL());

			outFile_jpg = new File(currFile.getParentFile(), mj2.getUID() + ".jpg");
			// The JPEG is encoded into memory first, so the same bytes go to the .jpg file and
			// become the essence's thumbnail.
			final ByteArrayOutputStream jpegBytes = new ByteArrayOutputStream();
			out2 = new DataOutputStream(new FileOutputStream(outFile_jpg));
			final DataOutputStream dos_jpeg = out2;
			final VideoEssence newEssence = mj2;
			Thread t = new Thread() {
				public void run() {
					JPEGImageEncoder jpgEncoder = JPEGCodec.createJPEGEncoder(jpegBytes);
					int nw = image.getIconWidth(), nh = image.getIconHeight();
					if (nw >= nh) {
						nw = 250;
						nh = nh * 250 / image.getIconWidth();
					} else {
						nh = 250;
						nw = nw * 250 / image.getIconHeight();
					}
					Image theImage = image.getImage().getScaledInstance(nw, nh, 0);
					if (!(theImage instanceof BufferedImage)) {
						BufferedImage temp = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
						temp.getGraphics().drawImage(theImage, 0, 0, null);
						theImage = temp;
					}
					try {
						jpgEncoder.encode((BufferedImage)theImage);
						dos_jpeg.write(jpegBytes.toByteArray());
						dos_jpeg.close();
						// reuse the encoded bytes to create the thumbnail image of the essence
						ImageCache.SmartImage thumb = ImageCache.readImageFromInputStream(new ByteArrayInputStream(jpegBytes.toByteArray()), newEssence.getUID() + ".jpg");
						newEssence.setThumbnail(thumb);
					} catch (IOException e) {
						log.error("importImageSequence.<Runnable>.run", e);
					}
				}
			};
			t.setName("Saving thumbnail");
			t.start();

			if (forceStop) {
				setStatus("Operation Cancelled by user", 9);
				setErrorCode(1);
				return;
			}

			// Generate vat file.
			setStatus("Generating essence attribute file...", 2);
			// The file size comes from the merged bytes and the duration from the images
			// dispatched. A sequence's description is its zero-index name, such as
			// "shot_0000.tga", not the picked file.
			mj2.setFileSize(size);
			mj2.setDuration(importedFrames);
			mj2.setDescription(isSingleFrame ? fileStr : basename + numberStr + suffix);

			outFile_vat = new File(currFile.getParentFile(), mj2.getUID() + ".vat");

			out = new FileOutputStream(outFile_vat);
			mj2.getNewProperties().store(out, " Last updated " + new Date());
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				log.error("importImageSequence.<Runnable>.run", e);
			}

			if (forceStop) {
				setStatus("Operation cancelled by user", 9);
				setErrorCode(1);
				return;
			}

			// Checks that the card can hold the merged essence plus the thumbnail and attribute
			// files; if not, the user is warned and the essence is dropped.
			if (getCard().getDiskUsage().getFreeSpace() < size + outFile_jpg.length() + outFile_vat.length()) {
				// Warn that there isn't enough space left on the disk
				JOptionPane.showMessageDialog(null, "There is no more free disk space on the card.\nThe import of the essence will be aborted.", "Low disk space on the card", JOptionPane.WARNING_MESSAGE);
				log.warn("No more free disk space on the card, the import of the essence will be aborted");
				// Makes the outer finally delete the essence through dataMgr.
				deleteEssence = true;
				setStatus("Operation cancelled (not enough free space)", 9);
				setErrorCode(4);
				return;
			}

			if (forceStop) {
				setStatus("Operation cancelled by user", 9);
				setErrorCode(1);
				return;
			}

			// wait for thumbnail thread to end...
			try {
				// Joining before dataMgr.add means the thumbnail thread has finished before the
				// essence is registered.
				t.join();
			} catch (Exception ex) {}

			// The essence is registered only after every cancel and space check has passed.
			dataMgr.add(mj2);

			log.info("importImageSequence.<Runnable>.run - Done!");

			Vector<File> outputFiles = new Vector<File>(Arrays.asList(new File[] { outFile_mj2, outFile_jpg, outFile_vat }));

			if (saveResult) {
				setStatus("Saving imported Essence locally...", 5);
				setErrorCode(0);
				try {
					saveEssence(firstFile, outputFiles, mj2);
				} catch (Exception e) {
					setStatus("Unable to save file locally", 9);
					setErrorCode(1);
					return;
				}
			}

			// File was encoded so mark this data to be transfered
			encodedUid = mj2.getUID();
			encodedEssence = mj2;
			setStatus("Waiting to transfer...", 8);
		} catch (IOException e) {
			// An access-denied message sets only the status; any other read error also sets error
			// code 2.
			if (e.getMessage().contains("(Access is denied)")) {
				setStatus("Operation cancelled (no write access on source directory)", 9);
			} else {
				setStatus("Operation cancelled (read error)", 9);
				setErrorCode(2);
			}
			log.error("importImageSequence.<Runnable>.run", e);
		} finally {
			// Each stream is closed in its own try, so one failed close does not stop the others.
			try {
				if (out2 != null) {
					out2.close();
				}} catch (IOException e) {
					log.error("importImageSequence.<Runnable>.run", e);
				}

			try {
				if (out != null) {
					out.close();
				}} catch (IOException e) {
					log.error("importImageSequence.<Runnable>.run", e);
				}

			try {
				if (out_mj2 != null) {
					out_mj2.close();
				}} catch (IOException e) {
					log.error("importImageSequence.<Runnable>.run", e);
				}

			// the import failed or was cancelled, remove the essence from the card
			if (deleteEssence || forceStop) {
				try {
					dataMgr.deleteVideo(mj2);
				} catch (Exception exx) {
					log.error("deleteEssenceAction.actionPerformed", exx);
	        		// A failed deletion is shown to the user, with the FTP reply code when the
	        		// error is an FTPException.
	        		ErrorDialog.showErrorDialog((JFrame) null, "Error deleting media", 
	        				"An error has occurred while deleting the media. " + 
	        				(exx instanceof FTPException ? "FTP reply code: " + ((FTPException)exx).getReplyCode() : ""), exx);
				}
			}

			// Fired on every exit from this method, including cancels and errors.
			getCard().pcs.firePropertyChange("loadVideoEssences", "false", "true");
		} 
	}
}
