package com.briberia.apps.hmp.xImport;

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

/**
 * Thread that encodes images into .p2ko / .p2ke files.
 */

public class EncoderThread
	extends Thread
{
    private static final Logger log = Logger.getLogger(EncoderThread.class);
    
	/**
	 * The type of file we are encoding
	 */
	public static final int FILETYPE_TGA = 0;
	/**
	 * The file we are encoding is a buffered image
	 */
	public static final int FILETYPE_IMGBUFF = 1; 

	/**
	 * What status we are in
	 */
	public static final int STATUS_INIT = 0,
							STATUS_WORKING = 1,
							STATUS_DONE = 2,
							STATUS_ERROR = 3;
	
	//	The encoder we are using
	private MirandaHMPEncoder enc = null;
	
	//	The input file name and bit rate
	private String inFileName,
					bitRate = "";
	private int fileType;

	//	The listener to be notified
	private EncoderListener listener = null;
	
	//	The image number of the new clip
	private int imageNumber = 0;
	
	//	The interlaced flag
	private boolean interlaced = false;
	
	//	File size
	private long filesize = 0;
	
	//	File names
	private String[]	outFileName = new String[2];
	
	//	The image buffer
	private BufferedImage image = null;
	
	//	The input file.
	private File inFile;
	
	//	The status of the encoder
	private int status = STATUS_INIT;
	
	//	The change parameter flag
	private boolean newParams = true;
	
	//	What action we should take
	private boolean terminate = false;
	
	//	Failed encode
	public Exception exception = null;
	
	//	Done
	public boolean done = false;
	
	/**
	 * Get the file size generated
	 * @return	The file size
	 */
	
	public long getEncodedSize()
	{
	    return filesize;
	}
	
	/**
	 * Get the image number generated
	 * @return	The image number
	 */
	
	public long getImageNumber()
	{
	    return imageNumber;
	}
	
	/**
	 * Get the file names generated
	 * @return	The file names
	 */
	
	public String[] getOutFileName()
	{
	    // This is the live array; the next setParams overwrites its entries.
	    return outFileName;
	}
	
	/**
	 * Get the input file name
	 * @return	The input file name
	 */
	
	public String getInFileName()
	{
	    return inFileName;
	}
	
	/**
	 * Set the terminate flag for the encoder.
	 * @param flag
	 */

	public synchronized void setTerminate(boolean flag)
	{
		terminate = flag;
		notifyAll();
	}
	
	/**
	 * Add an EncoderListener
	 * @param newListener	The listener to add
	 */
	
	public synchronized void addEncoderListener(EncoderListener newListener) 
	{
		// Only one listener is held; adding replaces the previous one.
		listener = newListener;
	}
	
	/** 
	 * Remove an Encoder Listener
	 * @param newListener	The listener to remove.
	 */
	
	public synchronized void removeEncoderListener(EncoderListener newListener) 
	{
		// Clears only if the same instance is passed.
		if (listener == newListener) listener = null;
    }
	
	/**
	 * The Encoder Event notifies objects implementing the <code>EncoderListener</code> interface 
	 * that the encoder has finished.  There is usually only one listener in place for an Encoder Thread.
	 */
	
	public class EncoderEvent 
		extends AWTEvent 
	{
		private static final long serialVersionUID = 3304047705968162717L;

		/**
		 * AWT reserves event ids up to 1999, so ours start at 2000. Only DONE is sent by this
		 * class; failures show up through exception and STATUS_ERROR instead.
		 */
		public static final int ENCODER_FIRST = 2000, DONE = ENCODER_FIRST, FAILED = ENCODER_FIRST + 1, ENCODER_LAST = FAILED;
		
		public EncoderEvent(EncoderThread c, int id) 
		{
			super(c, id);
		}
	}


	/**
	 * The Encoder listener interface.
	 */
	
	public interface EncoderListener
		extends EventListener		
	{
	    public void encoderDone(EncoderEvent e);		
	}

	/**
	 * Create an Encoder Thread with default parameters.
	 */
	
	public EncoderThread() 
	{
		setParams(null, 0, "0", 0, false);
	}
	
	/**
	 * Create an Encoder Thread 
	 */
	
	public EncoderThread(String inFileName, int fileType, String bitRate, int imageNumber, boolean interlaced)
	{
		setParams(inFileName, fileType, bitRate, imageNumber, interlaced);
	}
	
	/**
	 * Set the parameters for this encoder.
	 * @param inFileName	The input file name.
	 * @param fileType		The type of the input
	 * @param bitRate		The bitRate of the new file
	 * @param imageNumber	The imageNumber of the new clip
	 * @param interlaced	Whether or not we are dealing with interlaced stuff
	 */
	
	public void setParams(String inFileName, int fileType, String bitRate, int imageNumber, boolean interlaced)
	{
		this.inFileName = inFileName;
		this.fileType = fileType;
		this.imageNumber = imageNumber;
		this.interlaced = interlaced;
		exception = null;
		done = false;
		filesize = 0;
		
		if (this.inFileName != null)
		{
			if (interlaced)
			{
				// The match is case-insensitive. A name with none of these extensions keeps its
				// text and gets the suffix appended below.
				outFileName[0] = this.inFileName.replaceAll("(?i)((\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2))", ".p2ko");
				outFileName[1] = this.inFileName.replaceAll("(?i)((\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2))", ".p2ke");
			}
			else
			{
				// Without interlacing both names are the same .p2ko file; only outFileName[0] is
				// opened.
				outFileName[0] = this.inFileName.replaceAll("(?i)((\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2))", ".p2ko");
				outFileName[1] = this.inFileName.replaceAll("(?i)((\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2))", ".p2ko");
			}	
			if (outFileName[0].equals(this.inFileName)) outFileName[0] += ".p2ko";
			if (outFileName[1].equals(this.inFileName)) outFileName[1] += interlaced ? ".p2ke" : ".p2ko";
			
			inFile = new File(this.inFileName);
			
			try
			{
				// The flag is reset on both paths so a failed load does not leave forced cache
				// updates switched on.
				ImageCache.setForceCacheUpdate(true);
				ImageCache.SmartImage image = ImageCache.getImage(inFile.toURI().toURL());
				ImageCache.setForceCacheUpdate(false);
				if (image != null)		
					this.image = image.getImage();
				else
					this.image = null;
			}
			catch(Exception e)
			{
			    log.warn("EncoderThread.setParams - Thread couldn't preload image from file: " + inFile);
			    this.image = null;
			    ImageCache.setForceCacheUpdate(false);
			}
			
			// The encoder is rebuilt only when the bit rate changes or none exists yet, so
			// repeated jobs at one bit rate reuse it.
			if (!this.bitRate.equals(bitRate)) 
			{
				this.bitRate = bitRate;
				enc = new MirandaHMPEncoder(this.bitRate);
			}
			if (enc == null)
			{
				this.bitRate = bitRate;
				enc = new MirandaHMPEncoder(this.bitRate);
			}
			
			setStatus(STATUS_INIT);
		}
		else
		{
			outFileName[0] = null;
			outFileName[1] = null;
			// With no input name no encoder is created, and run() treats the thread as finished.
			setStatus(STATUS_DONE);
		}
		
		// Also clears any earlier terminate request; its notifyAll wakes run() from its wait.
		setTerminate(false);
		newParams = true;
	}
	
	/**
	 * Set the parameters for this encoder (using a BufferedImage).
	 * @param inFileName	The input file name.
	 * @param image			The image to encode
	 * @param bitRate		The bitRate of the new file
	 * @param interlaced	Whether or not we are dealing with interlaced stuff
	 */
	
	public void setParams(String inFileName, BufferedImage image, String bitRate, boolean interlaced)
	{
		this.inFileName = inFileName;
		this.fileType = FILETYPE_IMGBUFF;
		this.interlaced = interlaced;
		this.image = image;
		exception = null;
		done = false;
		
		if (this.inFileName != null)
		{
			if (interlaced)
			{
				outFileName[0] = this.inFileName.replaceAll("(?i)((\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2))", ".p2ko");
				outFileName[1] = this.inFileName.replaceAll("(?i)((\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2))", ".p2ke");
			}
			else
			{
				outFileName[0] = this.inFileName.replaceAll("(?i)((\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2))", ".p2ko");
				outFileName[1] = this.inFileName.replaceAll("(?i)((\\.tga)|(\\.bmp)|(\\.jpg)|(\\.jp2))", ".p2ko");
			}	
			if (outFileName[0].equals(this.inFileName)) outFileName[0] += ".p2ko";
			if (outFileName[1].equals(this.inFileName)) outFileName[1] += interlaced ? ".p2ke" : ".p2ko";
				
			if (!this.bitRate.equals(bitRate)) 
			{
				this.bitRate = bitRate;
				enc = new MirandaHMPEncoder(this.bitRate);
			}
			if (enc == null)
			{
				this.bitRate = bitRate;
				enc = new MirandaHMPEncoder(this.bitRate);
			}
			
			setStatus(STATUS_INIT);
		}
		else
		{
			outFileName[0] = null;
			outFileName[1] = null;
			setStatus(STATUS_DONE);
		}
		
		setTerminate(false);
		newParams = true;
	}
	

	/**
	 * Set the current status of the encoder
	 * @param status	The new status
	 */
	
	private void setStatus(int status)
	{
		this.status = status;
	}
	
	/**
	 * Get the current status of the Encoder
	 * @return	The current status:
	 * 			<br>
	 * 				<code>STATUS_INIT</code> (Waiting for encoding to begin -- or ready for encoding to begin)<br>
	 * 				<code>STATUS_WORKING</code> (Encoding in progress)<br>
	 * 				<code>STATUS_DONE</code> (Encoding finished, or no input file set)<br>
	 * 				<code>STATUS_ERROR</code> (An error occurred - check the exception member of the Encoder)
	 */
	
	public int getStatus()
	{
		return status;
	}
	
	/**
	 * The run method for the thread
	 */
	
	public synchronized void run() 
	{
	    while (true)
		{
	    	// Pending parameters are checked before terminate, so a job queued before a terminate
	    	// request is still encoded before the thread quits.
	    	if (newParams)
			{
	    		newParams = false;			//	We set this so we don't have our params changed in the midst of encoding...

	    		setStatus(STATUS_WORKING);
	    		
		    	//	File encoding
	    		if (fileType == FILETYPE_TGA)
		    		encodeFile();
		    	
		    	//	Buffered Image Encoding
		    	else if (fileType == FILETYPE_IMGBUFF)
		    		encodeBufferedImage();
		    	
		    	
		    	if (exception != null)
				{
					setStatus(STATUS_ERROR);
				}
				else
				{
					setStatus(STATUS_DONE);
				}
			}
			else if (terminate)				//	So the thread can quit -- application close, etc...
			{
			    break;
			}
			
			try
			{
			    // Releases the lock so setParams/setTerminate can get in. The timeout bounds how
			    // long a change can go unnoticed when no notifyAll arrives.
			    wait(2000);						//	Wait for someone else to notify us...
			}
			catch(Exception e)
			{
			    //	Do nothing
			}
		}
	}
	
	/**
	 * Encode a BufferedImage and then notify any listeners.
	 *
	 */
	
	private void encodeBufferedImage()
	{
		DataOutputStream output = null;		//	Buffer for the encoded image.
		DataOutputStream output1 = null;	//	For the first output file (.p2ko).
		DataOutputStream output2 = null;	//	For the second output file (.p2ke).
		
		try
		{
	    	File inputFile = null;
	    	File	
	    		outputFile1 = new File(outFileName[0]),			//	This file will always be used for fields->frames (P2MJ) & frames (P2CI)
	    		outputFile2 = null;								//	This file will be used for fields (P2MJ)
	    	if (interlaced) outputFile2 = new File(outFileName[1]);

			try
			{
				//	Create a byte array for use with lengths later.
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    output = new DataOutputStream(baos);
				// Opening the file creates or truncates it before encoding starts, so a failed
				// encode can leave it empty.
				output1 = new DataOutputStream(new FileOutputStream(outputFile1));
							
				if (outputFile2 != null)
				{
					output2 = new DataOutputStream(new FileOutputStream(outputFile2));
				}	//	Second output file exists
				
				filesize = writeImage(enc,
									  output,
									  image,
									   interlaced,
									   true,
									   imageNumber);
				
				baos.writeTo(output1);
				
				if (interlaced && output2 != null)
				{
				    //	Create a byte array for use with lengths later.
				    ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
				    output = new DataOutputStream(baos2);
					
				    // filesize totals both fields. The second field carries imageNumber + 1 and
				    // the 0xF1 marker.
				    filesize += writeImage(enc,
							  output,
							  image,
							   interlaced,
							   false,
							   imageNumber + 1);
					    
					baos2.writeTo(output2);
				}
				
				// The listener runs before done is set and while the output files are still open.
				if (listener != null) listener.encoderDone(new EncoderEvent(this, EncoderEvent.DONE));
				done = true;
				
				if (output2 != null) output1.close();
				if (output2 != null) output2.close();
				output.close();
				Thread.yield();			//	Give up CPU time
			}
			catch(Exception e)
			{
			    log.error("EncoderThread.run - Encoding file: " + inFileName + " failed", e);
				exception = e;
			}
		}
		finally
		{
			//	Clean/close streams
			try
			{
				if (output1 != null) output1.close();
				if (output2 != null) output2.close();
				if (output != null) output.close();
			}
			catch(Exception e_)
			{
				
			}
		}
	}
	
	/**
	 * Use the existing parameters to encode the image into the output files.
	 */
	
	private void encodeFile()
	{
		// No output name means no input was set; status still ends as STATUS_DONE.
		if (outFileName[0] == null) return;
		File inputFile = null;
		File	
			outputFile1 = new File(outFileName[0]),			//	This file will always be used for fields->frames (P2MJ) & frames (P2CI)
			outputFile2 = null;								//	This file will be used for fields (P2MJ)
		if (interlaced) outputFile2 = new File(outFileName[1]);
				
		
		//	Streams to write data to...
		DataOutputStream output = null;		//	Buffer for the encoded image.
		DataOutputStream output1 = null;	//	For the first output file (.p2ko).
		DataOutputStream output2 = null;	//	For the second output file (.p2ke).
		
		try
		{
			//	Create a byte array for use with lengths later.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			output = new DataOutputStream(baos);
			output1 = new DataOutputStream(new FileOutputStream(outputFile1));
		
			if (outputFile2 != null)
			{
				output2 = new DataOutputStream(new FileOutputStream(outputFile2));
			}		
			
			// image was preloaded in setParams. If that load failed it is null here, this call
			// fails, and run() reports STATUS_ERROR.
			filesize = writeImage(enc,
								  output,
								  image,
								  interlaced,
								  true,
								  imageNumber);
			
			baos.writeTo(output1);
			
			if (interlaced && output2 != null)
			{								
			    //	Create a byte array for use with lengths later.
			    ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			    output = new DataOutputStream(baos2);
				
				
			    filesize += writeImage(enc,
						  output,
						  image,
						  interlaced,
						  false,
						  imageNumber + 1);
				    
				baos2.writeTo(output2);		
			}
		
			// The listener is called while the files are still open; they are closed in the
			// finally block.
			if (listener != null)
			{
				listener.encoderDone(new EncoderEvent(this, EncoderEvent.DONE));
			}
			
			done = true;
		}
		catch(Exception e)
		{
		    // inFile is the file set by the last setParams with a non-null name.
		    log.error("EncoderThread.run - Encoding file: " + inFile.getName() + " failed", e);
			exception = e;
		}
		finally
		{
			if (output1 != null)
			{
				try { output1.close(); } catch(Exception e) {}
			}
			
			if (output2 != null)
			{
				try { output2.close(); } catch(Exception e) {}
			}
			
			if (output != null)
			{
				try { output.close(); } catch(Exception e) {}
			}
			Thread.yield();
		}
	}
	
	/**
	 *  Writes the data for the single image to the DataOutputStream and returns the number of bytes written.
	 * @param enc				The Encoder object
	 * @param dos				The DataOutputStream to be written to
	 * @param image1			The BufferedImage for this frame
	 * @param interlaced		Whether or not the image is interlaced
	 * @param isFirstField		Is this field 1
	 * @param imageNumber		The number of the image for this clip
	 * @return					The number of bytes written (header, image data and padding)
	 * @throws IOException
	 */
	
		private long writeImage(MirandaHMPEncoder enc, DataOutputStream dos, BufferedImage image1, boolean interlaced, boolean isFirstField, int imageNumber)
			throws IOException
		{
			// Each packet is a 16-byte header (4 marker bytes, the image number, 4 bytes, the
			// dword length), then the frame, then zero padding.
			long length = 16; //	Packet header length
			byte[] frame = enc.run(image1, interlaced, isFirstField, false);
			int blankBufferLen = 0;
			int frameBlockLen = 0;
			int frameLen = frame.length;
			int blocking_factor = 32;
			
			//	Before packing up the essence, make sure it is on a 32-byte boundary
			int modLen = (frameLen + 16) % blocking_factor; 
			if (modLen > 0)
			{
				blankBufferLen = blocking_factor - modLen;
			}
			else
			{
				blankBufferLen = 0;			//	No padding if already aligned
			}
			
			// The length excludes the header. Padding makes frame plus padding 16 short of a
			// multiple of 32, so this always divides by 4 exactly. Example: (1000 + 8) / 4 = 252.
			frameBlockLen = (frameLen + blankBufferLen) / 4;			//	Frame dword length
			
			int ilaceVal = 0x02;		//	Default value
			int height = image1.getHeight();
			
			// Heights other than these four keep the 0x02 default.
			switch(height)
			{
				case 1080:
					ilaceVal = 0x02;
					break;
				case 720:
					ilaceVal = 0x05;
					break;
				case 576:
					ilaceVal = 0x01;
					break;
				case 480:
					ilaceVal = 0x00;
					break;
			}
			
			//	Write out essence data
			dos.write(new byte[]{(byte) 0xFF,
								 (byte) 0xFF,
								 (byte) 0xFF,
								 (byte) (isFirstField ? 0xF0 : 0xF1)});		//	0xF0 for Field 1.  0xF1 for Field 2
			dos.writeInt(imageNumber);
			
			dos.write(new byte[]{(byte) 0x01,
								 (byte) ilaceVal,
								 (byte) 0x00,
								 (byte) 0x02});
			
			dos.writeInt((frameBlockLen));
			
			dos.write(frame);
			
			dos.write(new byte[blankBufferLen]);
			
			// Matches the bytes written to dos: 16 + 1000 + 8 = 1024 in the example above.
			return length + frameLen + blankBufferLen;
		}
}
