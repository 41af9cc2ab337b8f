package com.briberia.apps.hmp.Import;

import com.briberia.apps.hmp.jpeg2000.MirandaHMPEncoder;
import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.AWTEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EventListener;

import org.apache.log4j.Logger;

public class EncoderThread extends Thread {

	// Log
	protected static final Logger log = Logger.getLogger(EncoderThread.class);

	// File Types
	public static final int FILETYPE_TGA = 0;
	public static final int FILETYPE_IMGBUFF = 1;

	// Status
	public static final int STATUS_INIT = 0;
	public static final int STATUS_WORKING = 1;
	public static final int STATUS_DONE = 2;

	// Encoder
	private MirandaHMPEncoder enc = null;

	// Params
	private String inFileName;
	private int fileType;
	private String bitRate = "";
	private EncoderListener listener = null;
	private int imageNumber = 0;
	private boolean interlaced = false;
	private long filesize = 0;
	private String[] outFileName = new String[2];
	private BufferedImage image = null;

	// File
	private File inFile;
	private int status = STATUS_INIT;

	// Thread
	private boolean newParams = true;
	private boolean terminate = false;

	// Exception
	public Exception exception = null;
	public boolean done = false;

	public long getEncodedSize() {
		return filesize;
	}

	public long getImageNumber() {
		return imageNumber;
	}

	public String[] getOutFileName() {
		return outFileName;
	}

	public String getInFileName() {
		return inFileName;
	}

	public synchronized void setTerminate(boolean terminate) {
		this.terminate = terminate;
		notifyAll();
	}

	public synchronized void addEncoderListener(EncoderListener listener) {
		this.listener = listener;
	}

	public synchronized void removeEncoderListener(EncoderListener listener) {
		if (this.listener == listener)
			this.listener = null;
	}

	public EncoderThread() {
		setParams(null, 0, "0", 0, false);
	}

	public EncoderThread(String inFileName, int fileType, String bitRate,
			int imageNumber, boolean interlaced) {
		setParams(inFileName, fileType, bitRate, imageNumber, interlaced);
	}

	// params for type file
	public void setParams(String inFileName, int fileType, String bitRate,
			int imageNumber, boolean interlaced) {
		this.inFileName = inFileName;
		this.fileType = fileType;
		String prevBitRate = this.bitRate;
		this.bitRate = bitRate;
		this.imageNumber = imageNumber;
		this.interlaced = interlaced;
		exception = null;
		done = false;
		filesize = 0;

		if (this.inFileName != null) {
			if (interlaced) {
				outFileName[0] = this.inFileName.replaceAll(
						"(?i)(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ko");
				outFileName[1] = this.inFileName.replaceAll(
						"(?i)(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ke");
			} else {
				outFileName[0] = this.inFileName.replaceAll(
						"(?i)(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ko");
				outFileName[1] = this.inFileName.replaceAll(
						"(?i)(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ko");
			}
			if (outFileName[0].equals(this.inFileName))
				outFileName[0] += ".p2ko";
			if (outFileName[1].equals(this.inFileName))
				outFileName[1] += interlaced ? ".p2ke" : ".p2ko";

			inFile = new File(this.inFileName);

			try {
				ImageCache.SmartImage image = ImageCache
						.getImage(inFile.toURI().toURL());
				if (image != null)
					this.image = image.getImage();
				else
					this.image = null;
			} catch (Exception e) {
				log.warn("EncoderThread.setParams - Thread couldn't preload image from file: "
						+ inFile);
				this.image = null;
			}

			if (!prevBitRate.equals(bitRate)) {
				this.bitRate = bitRate;
				enc = new MirandaHMPEncoder(this.bitRate);
			}

			if (enc == null) {
				this.bitRate = bitRate;
				enc = new MirandaHMPEncoder(this.bitRate);
			}

			setStatus(STATUS_INIT);
		} else {
			outFileName[0] = null;
			outFileName[1] = null;
			setStatus(STATUS_DONE);
		}

		setTerminate(false);
		newParams = true;
	}

	// params for BufferedImage type
	public void setParams(String inFileName, BufferedImage image,
			String bitRate, int imageNumber, boolean interlaced) {
		this.inFileName = inFileName;
		this.fileType = EncoderThread.FILETYPE_IMGBUFF;
		this.interlaced = interlaced;
		this.image = image;
		exception = null;
		done = false;
		filesize = 0;

		if (this.inFileName != null) {
			if (interlaced) {
				outFileName[0] = this.inFileName.replaceAll(
						"(?i)(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ko");
				outFileName[1] = this.inFileName.replaceAll(
						"(?i)(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ke");
			} else {
				outFileName[0] = this.inFileName.replaceAll(
						"(?i)(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ko");
				outFileName[1] = this.inFileName.replaceAll(
						"(?i)(\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2)", ".p2ko");
			}
			if (outFileName[0].equals(this.inFileName))
				outFileName[0] += ".p2ko";
			if (outFileName[1].equals(this.inFileName))
				outFileName[1] += interlaced ? ".p2ke" : ".p2ko";

			if (!this.bitRate.equals(bitRate)) {
				this.bitRate = bitRate;
				enc = new MirandaHMPEncoder(this.bitRate);
			}

			if (enc == null) {
				this.bitRate = bitRate;
				enc = new MirandaHMPEncoder(this.bitRate);
			}

			setStatus(STATUS_INIT);
		} else {
			outFileName[0] = null;
			outFileName[1] = null;
			setStatus(STATUS_DONE);
		}

		setTerminate(false);
		newParams = true;
	}

	private void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	synchronized public void run() {

		while (true) {

			// check for new params
			if (newParams) {
				newParams = false;
				setStatus(STATUS_WORKING);

				// do the encoding
				if (fileType == FILETYPE_TGA) {
					encodeFile();

				} else if (fileType == FILETYPE_IMGBUFF) {
					encodeBufferedImage();

				}

				setStatus(STATUS_DONE);
			} else {
				if (terminate)
					break;
			}

			try {
				this.wait(1000);
			} catch (Exception e) {
			}

		}

	}

	private void encodeBufferedImage() {

		File interlacedFile = null;
		File mainFile = new File(outFileName[0]);
		if (interlaced)
			interlacedFile = new File(outFileName[1]);
		DataOutputStream dataOut = null, outFileOut = null, interlacedFileOut = null;

		try {
			try {

				// open up our data output stream and our file
				// output streams
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				dataOut = new DataOutputStream(buffer);
				outFileOut = new DataOutputStream(new FileOutputStream(mainFile));
				if (interlacedFile != null)
					interlacedFileOut = new DataOutputStream(
							new FileOutputStream(interlacedFile));

				// write number of bytes written total
				filesize = 0; // start out with a size of zero for the first file

				// go encode
				filesize += writeImage(enc, dataOut, image, interlaced, true,
						imageNumber);

				// copy what we got out to the main output file
				buffer.writeTo(outFileOut);

				if (interlaced && interlacedFileOut != null) { // go encode the
																// second field

					ByteArrayOutputStream interlacedBuffer = new ByteArrayOutputStream();
					dataOut = new DataOutputStream(interlacedBuffer);

					filesize += writeImage(enc, dataOut, image, interlaced, false,
							imageNumber + 1);

					// write what we have to the interlaced output file
					interlacedBuffer.writeTo(interlacedFileOut);

				}

				if (listener != null) {
					listener.encoderDone(new EncoderEvent(this,
							EncoderEvent.DONE));
				}

				done = true;

				// close files in order to finalize data
				outFileOut.close();
				if (interlacedFileOut != null)
					interlacedFileOut.close();
				dataOut.close();

				Thread.yield();

			} catch (Exception e) {
				log.error("EncoderThread.run - Encoding file: "
						+ inFileName + " failed", e);

				// make sure anybody who cares knows we failed
				exception = e;
			}

		} finally {
			try {
				if (outFileOut != null)
					outFileOut.close();
				if (interlacedFileOut != null)
					interlacedFileOut.close();
				dataOut.close();
			} catch (Exception e) {
			}
		}

	}

	private void encodeFile() {

		if (outFileName[0] == null)
			return;
		File interlacedFile = null;
		File mainFile = new File(outFileName[0]);
		if (interlaced)
			interlacedFile = new File(outFileName[1]);
		DataOutputStream dataOut = null, fileOut = null, interlacedFileOut = null;

		try {

			// open up our data output stream and our file
			// output streams
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(buffer);
			fileOut = new DataOutputStream(new FileOutputStream(mainFile));
			if (interlacedFile != null)
				interlacedFileOut = new DataOutputStream(
						new FileOutputStream(interlacedFile));

			// write number of bytes written total
			filesize = 0; // start out with a size of zero for the first file

			// go encode
			filesize += writeImage(enc, dataOut, image, interlaced, true,
					imageNumber);

			// copy what we got out to the main output file
			buffer.writeTo(fileOut);

			if (interlaced && interlacedFileOut != null) { // go encode the
															// second field

				ByteArrayOutputStream interlacedBuffer = new ByteArrayOutputStream();
				dataOut = new DataOutputStream(interlacedBuffer);

				filesize += writeImage(enc, dataOut, image, interlaced, false,
						imageNumber + 1);

				// write what we have to the interlaced output file
				interlacedBuffer.writeTo(interlacedFileOut);

			}

			if (listener != null) {
				listener.encoderDone(new EncoderEvent(this,
						EncoderEvent.DONE));
			}

			done = true;

			// close files in order to finalize data
			fileOut.close();
			if (interlacedFileOut != null)
				interlacedFileOut.close();
			dataOut.close();

			Thread.yield();

		} catch (Exception e) {
			log.error("EncoderThread.run - Encoding file: "
					+ inFile.getName() + " failed", e);

			// make sure anybody who cares knows we failed
			exception = e;
		}

	}

	private long writeImage(MirandaHMPEncoder enc, DataOutputStream stream,
			ImageCache.SmartImage image, boolean interlaced, boolean firstField,
			int imageNumber) throws IOException {
		return writeImage(enc, stream, image.getImage(), interlaced,
				firstField, imageNumber);
	}

	// write the header and the above
	// data for this image to the stream
	private long writeImage(MirandaHMPEncoder enc, DataOutputStream stream,
			BufferedImage image, boolean interlaced, boolean firstField,
			int imageNumber) throws IOException {

		// encode the image
		byte[] encodedData = enc.run(image, interlaced, firstField, false);

		int encodedSize = encodedData.length;
		int realEncodedSize = encodedSize + 16;

		// pad header plus data out to the next 32 byte boundary
		int padding;
		if ((realEncodedSize) % 32 > 0) { // pad
			padding = 32 - ((realEncodedSize) % 32);
		} else { // already at a multiple of 32
			padding = 0;
		}

		byte[] bStuff = new byte[padding]; // allocate a buffer for the stuff
		int intSize = (encodedSize + bStuff.length) / 4;

		// create format code
		int formatCode = 2; // 1080 default
		switch (image.getHeight()) {
		case 1080:
			formatCode = 2;
			break;
		case 720:
			formatCode = 5;
			break;
		case 576:
			formatCode = 1;
			break;
		case 480:
			formatCode = 0;
			break;
		}

		// magic number
		stream.write(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) (firstField ? 0xF0 : 0xF1) }); // 0xF1 for second field,
														// 0xF0 for first

		// image number
		stream.writeInt(imageNumber);

		// fixed bytes around the format code
		stream.write(new byte[] { 0x01, (byte) formatCode, 0x00, 0x02 });

		// size of data plus padding in 32 bit words
		stream.writeInt(intSize);

		// write the data to the stream
		stream.write(encodedData);
		stream.write(bStuff);

		// return the number of bytes written
		return 16 + encodedSize + bStuff.length;
	}

	public interface EncoderListener extends EventListener {
		public void encoderDone(EncoderEvent e);
	}

	public class EncoderEvent extends AWTEvent {
		private static final long serialVersionUID = 3304047705968162717L;

		public static final int ENCODER_FIRST = 2000;

		public static final int DONE = 2000;
		public static final int FAILED = 2001;

		public static final int ENCODER_LAST = 2001;

		public EncoderEvent(EncoderThread src, int id) {
			super(src, id);
		}
	}

}
