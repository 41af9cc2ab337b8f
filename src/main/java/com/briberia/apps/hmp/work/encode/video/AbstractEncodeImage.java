package com.briberia.apps.hmp.work.encode.video;

import com.briberia.apps.hmp.MovieFrameExtractor;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.jpeg2000.MirandaHMPEncoder;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.work.validation.VideoValidator;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Class for encoding a list of files to an MJ2 file
 * 
 */
public class AbstractEncodeImage extends AbstractEncodeWork
{
    // Serialize 
    private static final long serialVersionUID = -6132873975266343343L;

    // A logging device
    private static final Logger log = Logger.getLogger(AbstractEncodeImage.class);
    
    // Capacity estimate for used buffered output streams
    private final int DEFAULT_CAPACITY = 300000; 
    
    // Transcoder instance
    private MirandaHMPEncoder encoder = null;
    
    // The location of a keyfile (may be null)
    protected String keyFile;
    
    /**
     * Default constructor
     */
    public AbstractEncodeImage()
    {
        super();
    }
    
    /**
     * Constructor with target file name, using the default video format
     */
    public AbstractEncodeImage (String targetFile)
    {
        super(targetFile, DEFAULT_VIDEO_FORMAT);
    }
    
    /**
     * Constructor with target file name and video format
     */
    public AbstractEncodeImage (String targetFile, VideoFormat format)
    {
        super(targetFile, format);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Runs encoding process to convert a batch of image files 
     * to a single MJ2 file
     * 
     * @param imageFileNames The names of the image files in order from first to last
     * @param videoFormat The type of video to use in the encoding process
     */
    public void encodeImagesToMJ2(String[] imageFileNames, VideoFormat videoFormat) throws Exception
    {
        final boolean debug = log.isDebugEnabled();
        
        FileOutputStream mj2FileOutputStream = null;
        FileOutputStream mj2kFileOutputStream = null;
        BufferedImage bufferedImage = null;
        File imageFile = null;
        boolean first = true;
        boolean keyed = false;
        int frameNumberOffset = 1;
        int frameIndexOffset = 0;
        int maxProgress = 0;

        if (debug)
        {
            log.debug("Encoding 'mj2' image...");
            log.debug(" >> Image name    : " + imageFileNames[0]);
            log.debug(" >> Image count   : " + imageFileNames.length);
        }
        
        // Initialize constants
        String targetFile = EncodeTool.replaceExtension(imageFileNames[0], ".mj2");
        int frameNumber = 1;
        int frameCount = imageFileNames.length;

        // Initialize frame stream buffers with default capacity
        ByteArrayOutputStream frameOS = new ByteArrayOutputStream(DEFAULT_CAPACITY); 
        ByteArrayOutputStream frameInterlacedOS = new ByteArrayOutputStream(DEFAULT_CAPACITY); 
        
        // Get interlace information
        boolean interlaced = videoFormat.getHeight() != 720 ? true : false;

        // Calculate maximum progress count
        maxProgress = imageFileNames.length * (interlaced ? 4 : 2);
        // Open target file streams
        try
        {
            log.debug(" >> Opening 'mj2' for write...");
            mj2FileOutputStream = new FileOutputStream(targetFile);
        } catch (FileNotFoundException e)
        {
            log.error("encodeImagesToMJ2 - ", e);
            throw e;
        }
        // Cycle through the frames
        frameNumber = 1;
        frameCount = imageFileNames.length;
        try
        {
            for (int i = 0; i < imageFileNames.length; i++)
            {
                FileInputStream fis = null;
                try
                {
                    // Read from file
                    if (VideoValidator.isJPEG2000(imageFileNames[i]))
                    {
                        bufferedImage = new MovieFrameExtractor(imageFileNames[i]).getFrame(1);
                    } else
                    {
                        imageFile = new File(imageFileNames[i]);
                        fis = new FileInputStream(imageFile);
                        ImageCache.SmartImage image = ImageCache.readImage(ImageIO.createImageInputStream(fis), imageFile.toString());
                        if (image != null)
                            bufferedImage = image.getImage();
                        else
                            bufferedImage = null;
                    }
                    if (bufferedImage == null)
                        throw new Exception("Image is null");
                } catch (Exception e)
                {
                    log.error("Could not generate image buffer from file: '" + imageFile + "'", e);
                    throw e;
                } finally
                {
                    if (fis != null)
                        try
                        {
                            fis.close();
                        } catch (Exception e1)
                        {
                            log.error("Unable to close file");
                        }
                }

                // Determine fill / key handling
                if (first)
                {
                    // Get alpha channel usage from TGA file
                    keyed = doesTGAHaveAlphaChannel(imageFileNames[0]);
                    if (debug)
                    {
                        log.debug("Image has alpha raster = " + bufferedImage.getAlphaRaster());
                        log.debug("Image raster type      = " + bufferedImage.getType());
                    }
                    // Determine keyed progress
                    if (keyed)
                        maxProgress *= 2;
                    // Set the maximum progress
                    setMaxProgress(maxProgress);
                    // Done with first time processing
                    first = false;
                }

                if (debug)
                {
                    log.debug(" >> Encoding file: " + imageFileNames[i]);
                }

                // Message for status listener
                setStatusMessage("Processing frame " + frameNumber + " of " + frameCount);

                // Encode fill buffers to current frame stream buffers
                if (keyed)
                {
                    encodeBufferedImage(bufferedImage, videoFormat, frameOS, frameInterlacedOS, frameIndexOffset);
                } else
                {
                    encodeBufferedImage(bufferedImage, videoFormat, frameOS, frameInterlacedOS, frameIndexOffset);
                }

                // Write the non-keyed frame to the mj2 fill stream & clear stream buffers
                frameOS.writeTo(mj2FileOutputStream);
                incProgress();
                if (interlaced)
                {
                    frameInterlacedOS.writeTo(mj2FileOutputStream);
                    incProgress();
                }

                // Reset the fill stream buffers
                frameOS.reset();
                frameInterlacedOS.reset();

                // Process key data if necessary
                if (keyed)
                {
                    // Open the key stream after we have the first buffer
                    if (mj2kFileOutputStream == null)
                    {
                        try
                        {
                            log.debug(" >> Opening keyed 'mj2k' for write...");
                            // The key stream sits next to the fill stream as "<name>.mj2k". A
                            // failure to open it is only logged.
                            keyFile = targetFile + 'k';
                            mj2kFileOutputStream = new FileOutputStream(keyFile);
                        } catch (FileNotFoundException e)
                        {
                            log.error("Error: ", e);
                        }
                    }
                    // Process data
                    processFillAndKey(bufferedImage, mj2kFileOutputStream, frameOS, frameInterlacedOS, interlaced, videoFormat, frameIndexOffset);
                    // Reset counters
                    frameOS.reset();
                    frameInterlacedOS.reset();
                }

                // Bump frame count
                frameNumber += 1;
                // Each field carries its own index, so frame n gets 2n (top) and 2n+1 (bottom)
                // when interlaced. The key stream reuses the same indexes as the fill.
                frameIndexOffset += interlaced ? 2 : 1;
            }
        } catch (Exception e)
        {
            // Partial outputs are queued for deletion rather than removed here, then the error is
            // rethrown.
            filesToDelete.add(new File(targetFile));
            if (keyFile != null)
                filesToDelete.add(new File(keyFile));
            log.error("Error: ", e);
            throw e;

        } finally
        {
            try
            {
                log.debug(" >> Closing 'mj2' file!");
                // Never null here, because a failed open rethrows before the loop.
                mj2FileOutputStream.close();
            } catch (IOException e)
            {
                log.error("Error closing mj2 output stream: ", e);
            }
            try
            {
                if (mj2kFileOutputStream != null)
                {
                    log.debug(" >> Closing keyed 'mj2' file!");
                    mj2kFileOutputStream.close();
                }
            } catch (IOException e)
            {
                log.error("Error closing mj2 output stream: ", e);
            }
        }

        log.debug("Completed image encoding!");
    }
    
    /**
     * Encodes a buffered image using the video format settings
     * 
     * @param bufferedImage A reference to the source frame
     * @param videoFormat A reference to the current video format object
     * @param outputStream The stream to write progressive frames of the picture to
     * @param interlacedOutputStream The stream to write interlaced frames of the picture to, may be null if not interlaced
     * @param frameIndex The index of the passed in image
     */
    protected void encodeBufferedImage(BufferedImage bufferedImage, final VideoFormat videoFormat,
            OutputStream outputStream, OutputStream interlacedOutputStream, int frameIndex) throws Exception
    {
        // Check for interrupt
        if (forceStop)
            throw new Exception("Interrupted by the user");

        // Assign some local variables
        boolean interlace = (videoFormat.getHeight() != 720);
        int byteCount = 0;
        String encoderRate = videoFormat.getEncoderRate();

        // Recreate the encoder if the rate changed
        if ((encoder == null) || (!encoderRate.equals(encoder.getBitRate())))
        {
            encoder = new MirandaHMPEncoder(encoderRate);
        }

        // Handle progressive write
        byteCount += writeImageToStream(encoder, outputStream, bufferedImage, interlace, true, frameIndex);
        incProgress();

        // Handle interlaced
        if (interlace)
        {
            byteCount += writeImageToStream(encoder, interlacedOutputStream, bufferedImage, interlace, false, frameIndex+1);
            incProgress();
        }

        // Log value
        if (log.isDebugEnabled())
        {
            log.debug(" >> Wrote " + byteCount + " bytes to streams");
        }
    }

    /**
     * Inspects a targa for alpha
     */
    protected static boolean doesTGAHaveAlphaChannel(String tgaFileName)
    { 
    	final boolean debug = log.isDebugEnabled();
    	
    	if(!VideoValidator.isTarga(tgaFileName))
    	{
    		// Non-Targa files are always reported as having no alpha.
    		return false;
    	}
    	FileInputStream fIn = null; 
    	DataInputStream dIn = null; 
    	File f = null; 
    	byte[] header = null; 
    	int depthBitsPerPixel = 0; 
    	int alphaBitsPerPixel = 0; 
    	boolean isAlphaPresent = false;
    	
    	log.debug("Scanning TGA header for alpha-channel..."); 
    	
    	if(tgaFileName != null) 
    	{
    		log.debug(" > Opening filename : " + tgaFileName); 
    		f = new File(tgaFileName); 
    	}
    	
    	if (f != null && f.exists()) 
    	{ 
    		try { 
    			fIn = new FileInputStream(f); 
    			dIn = new DataInputStream(fIn); 
    			header = new byte[32]; 
    			if(debug) 
    			{
    				log.debug(" > Reading header   : 32 bytes");
    			}
    			// A file shorter than 32 bytes throws here. The error is logged, header stays
    			// non-null but zeroed, and the result is false.
    			dIn.readFully(header, 0, header.length); 
    			dIn.close(); 
    		} 
    			catch (FileNotFoundException e) { 
    			log.error("Error: ", e); 
    		} catch (IOException e) { 
    			log.error("Error: ", e); 
    		} 
    	} 
    	if(header != null) 
    	{ 
    		// Per TGA specification: 
    		// - byte 17 is pixel depth (bits). 
    		// - byte 18 encodes several things, but the lower 4 bits are the number of bits per pixel 
    		//   used to represent an alpha channel 
    		depthBitsPerPixel = header[16]; 
    		// Only the 32-bit depth decides alpha; the alpha bit count is read for the debug log
    		// alone.
    		alphaBitsPerPixel = (header[17] & 0x0F); 
    		

    		if( depthBitsPerPixel == 32) 
    			isAlphaPresent = true; 
    		if(debug) 
    		{ 
    			log.debug(" > Pixel depth      : " + depthBitsPerPixel); 
    			log.debug(" > Alpha bits/pix   : " + alphaBitsPerPixel); 
    			log.debug(" > Alpha-channel    : " + isAlphaPresent);
    		} 
    	} 
    	return isAlphaPresent; 
    }
    
    /**
     * Encodes the key of a frame and writes it to the key stream
     * 
     * @param bufferedImage A reference to the most recent image
     * @param keyOutputStream The open stream for writing to the key portion of the file all ready writing data
     * @param frameStream Buffer receiving the encoded key frame
     * @param frameInterlacedStream Buffer receiving the encoded interlaced key frame
     * @param interlace True if the data is interlaced
     * @param videoFormat A reference to the current active video format
     * @param frameIndexOffset The index offset for the passed in file's images
     */
    private void processFillAndKey(BufferedImage bufferedImage, FileOutputStream keyOutputStream,
            ByteArrayOutputStream frameStream, ByteArrayOutputStream frameInterlacedStream,
            boolean interlace, VideoFormat videoFormat, int frameIndexOffset) throws Exception
    {
        // Key pixels carry the alpha as gray, so the key is encoded with the format's key settings
        // into the same buffers as the fill.
        BufferedImage keyBuffer = createKeyBuffer(bufferedImage);
        log.debug(" >> Encoding keyed frame!");
        encodeBufferedImage(keyBuffer, videoFormat.getKeyFormat(), frameStream, frameInterlacedStream, frameIndexOffset);

        try
        {
            log.debug(" >> Writting keyed frame!");
            frameStream.writeTo(keyOutputStream);
            incProgress();
            if (interlace)
            {
                log.debug(" >> Writting interlaced keyed frame!");
                frameInterlacedStream.writeTo(keyOutputStream);
                incProgress();
            }
        } catch (IOException e)
        {
        	log.error("Error: ", e);
            throw e;
        }
    }
    
    /**
     * Creates the key buffer for a frame with an alpha channel
     * 
     * @param bufferedImage
     * @return BufferedImage The buffered image for use in writing to the key file, or null if no key present
     */
    protected static BufferedImage createKeyBuffer(BufferedImage bufferedImage)
    {
        BufferedImage newBufferedImage = null;
        DataBuffer keyBuffer = null;
        DataBuffer alphaBuffer = null;
        int size = 0;
        int alpha = 0;

        log.debug("Creating keyed buffer from iamge!");
        
        // Returns null when the image has no alpha raster, since no key pixels can be built.
        final WritableRaster alphaRaster = bufferedImage.getAlphaRaster();
        if (alphaRaster != null)
        {
            // Create a new buffered image
            final int width = bufferedImage.getWidth();
            final int height = bufferedImage.getHeight();
            newBufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            // Get the data buffers
            alphaBuffer = alphaRaster.getDataBuffer();
            keyBuffer = newBufferedImage.getRaster().getDataBuffer();
            // Cycle through the buffers
            for (int i = 0; i < alphaBuffer.getSize(); i++)
            {
                // Need to grab the unsigned integer BITS of the alpha value... toss the sign.
                alpha = alphaBuffer.getElem(i);
                // Assumes each data buffer element is a packed int with alpha in bits 24 to 31.
                // For example, 0x80FF0000 gives alpha 0x80 and key pixel 0x80808080, a gray level
                // equal to the alpha, itself fully as opaque as that alpha.
                alpha = (alpha >>> 24) & 0xff;
                size = ((alpha << 24) | (alpha << 16) | (alpha << 8) | alpha);
                keyBuffer.setElem(i, size);
            }
        }
        
        return newBufferedImage;
    }
    
    /**
     * Encodes an image and writes it, with a 16 byte header and padding, to a stream
     * 
     * @param encoder The encoder used to encode the image
     * @param stream The stream to write to
     * @param bufferedImage A reference to the image to write to this stream
     * @param interlaced True if the image is encoded as interlaced fields
     * @param isTopField True for the top field, false for the bottom field
     * @param frameIndex The frame index written to the header
     * @return Returns the number of bytes written to the stream for this image
     */
    private long writeImageToStream(MirandaHMPEncoder encoder, OutputStream stream, BufferedImage bufferedImage, 
            boolean interlaced, boolean isTopField, int frameIndex) throws IOException
    {
        // Encode and pad the frame 
        byte[] data = encoder.run(bufferedImage, interlaced, isTopField, false); 
        // Pads so header, data and padding end on a 32-byte boundary. For example, 1000 data bytes
        // give (1000+16) % 32 = 24, so 8 padding bytes and 1024 bytes in all.
        int paddingByteCount = (data.length+16) % 32;
        byte[] paddingBytes = new byte[paddingByteCount > 0 ? 32-paddingByteCount : 0];
        
        // Create byte values
        int frameSize = (data.length + paddingBytes.length) / 4;
        // Written big-endian, most significant byte first; frameIndexBytes below uses the same
        // layout.
        byte[] frameSizeBytes  = new byte[] { (byte)(frameSize >>> 24), (byte)(frameSize >>> 16), (byte)(frameSize >>> 8), (byte)frameSize };
        byte[] frameIndexBytes  = new byte[] { (byte)(frameIndex >>> 24), (byte)(frameIndex >>> 16), (byte)(frameIndex >>> 8), (byte)frameIndex };    
        
        // Format id derived from the image height
        int format = 0x02;
        switch (bufferedImage.getHeight())
        {
            case 480:
                format = 0x00;
            break;
            case 576:
                format = 0x01;
            break;
            case 720:
                format = 0x05;
            break;
            case 1080:
                format = 0x02;
            break;        
        }
        
        byte[] extendedSignature  = new byte[] { 
                (byte)0xFF, 
                (byte)0xFF, 
                (byte)0xFF, 
                isTopField ? (byte)0xF0 : (byte)0xF1};  // Last byte marks top (0xF0) or bottom (0xF1) field
        byte[] configuration = new byte[] {
                0x01,
                (byte)format, // Format id
                (byte)0x00,
                (byte)0x02
    };
        
        // The total amount of bytes in this data
        int headerSize = 16; // extended signature, frame index, frame size, and the config are 32 bits each, or 16 bytes total
        long byteCount = headerSize + data.length + paddingBytes.length;

        // Write mdpm header
        stream.write(extendedSignature);
        stream.write(frameIndexBytes);
        stream.write(configuration);
        stream.write(frameSizeBytes);

        // Write frame data
        stream.write(data);

        // Write padding
        stream.write(paddingBytes);

        log.debug("Completed write!");
        
        return byteCount;
    }
    
    protected void processFillAndKey(VideoFormat videoFormat, int id, int frameCount)
	{
		// Needs keyFile set by a keyed encode. createVAT reads the size of "<dir>/<id>.mj2", so
		// that file must exist when it runs.
		String targetTGA = EncodeTool.replaceExtension(keyFile, ".tga");
		String parent = new File(targetTGA).getParent();

		EncodeTool.renameToUID(keyFile, id, ".mj2");

		createVAT(targetTGA, id, videoFormat, frameCount);
		
		createThumbnail(targetTGA, parent, id);
	}
    
	/**
	 * Advances the progress by one step
	 */
	protected synchronized void incProgress()
	{	
		// Synchronized so concurrent callers never lose a step of the pre-increment.
		setProgress(++progress);
	}	
	
	/**
	 * Gets whether or not we have a key file
	 * 
	 * @return True if the hasKeyFile
	 */
	protected boolean hasKeyFile()
	{
		// True once a keyed encode has assigned a key stream name.
		return keyFile != null;
	}
}
