package com.briberia.apps.hmp;

import com.briberia.apps.hmp.work.tools.JP2Tools;
import com.briberia.apps.hmp.work.validation.CodeblockValidator;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;

import org.apache.log4j.Logger;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.DSequence;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MediaSample;
import quicktime.util.QTUtils;
import quicktime.util.RawEncodedImage;

/**
 * Description:
 * Class for extracting frames from movies. Requires QuickTime for Java.
 *
 */
public class MovieFrameExtractor implements CodeblockValidator {
	private static Logger	log 	= 
		Logger.getLogger(MovieFrameExtractor.class);
		
	private boolean QTSessionOpenned = false;
	private OpenMovieFile MovOF = null;
	private Movie Mov = null;
	private Track MTrack = null;
	private Media TMedia = null;
	private QDGraphics QDG = null;
	private DSequence DSeq = null;
	private int MSampCount = 0;
	private int MediaDuration = 0;
	private int SampIdx = 0;
	private MediaSample MSamp = null;
	private int Width = 0;
	private int Height = 0;
	private int RowInts = 0;
	private int[] PixData = null;
	private BufferedImage Img = null;
	private byte[] codeblock;
	
	/**
	 * Constructor. The file is assumed to point to a movie.
	 * @param file
	 * @throws Exception
	 */
	public MovieFrameExtractor(File file) throws Exception {
		open(file.getAbsolutePath());
	}

	/**
	 * Constructor. The filename is assumed to point to a movie.
	 * @param filename
	 * @throws Exception
	 */
	public MovieFrameExtractor(String filename) throws Exception {
		open(filename);
	}
	
	/**
	 * Opens a movie for extracting frames.
	 * The movie file is assumed to be a QT-supported format.
	 * Any previously opened movie is closed first.
	 * @param filename
	 * @throws Exception
	 * @throws ClassNotFoundException
	 */
	public void open(String filename) throws Exception, ClassNotFoundException {
		// Drops any movie, session and buffers left from an earlier open, so one instance can be
		// reopened; close only acts on non-null fields and a set flag, so it does nothing on a
		// fresh instance.
		this.close(); // aggressively clean up
		boolean isLogDebugEnabled = log.isDebugEnabled();
		try{
			// Attempt to open the QT session
			QTSession.open();
			// Set right after the session opens, so the close in the catch block ends the session
			// only if it was actually opened.
			QTSessionOpenned = true;
			// Open the movie file and get a movie
			MovOF = OpenMovieFile.asRead(new QTFile(filename));
			Mov = Movie.fromFile(MovOF);
			Mov.setPlayHints(256, 256);
			// Get the video track ('vide' media type)
			MTrack = Mov.getIndTrackType(1,
																	 1986618469,
																	 1);
			TMedia = MTrack.getMedia();
			// Set sampling parameters
			MSampCount = TMedia.getSampleCount();
			MediaDuration = TMedia.getDuration();
			// Frame indices are 1-based; the first frame is read here only to get its image
			// description (size and compressor) for the decoder and buffers.
			SampIdx = 1;
			MSamp = TMedia.getSample(0, TMedia.sampleNumToMediaTime(SampIdx).time, 1);
			// Set some movie dimension variables
			ImageDescription mSampDesc = (ImageDescription) MSamp.description;
			Width = mSampDesc.getWidth();
			Height = mSampDesc.getHeight();
			// Log some information
			if(isLogDebugEnabled){
				log.debug("Image compressor type: " + QTUtils.fromOSType(mSampDesc.getCType()));
				log.debug("Image description dimensions: " + mSampDesc.getWidth()+"x"+mSampDesc.getHeight());
			}
			// Obtain image decompressor
			QDG = new QDGraphics(mSampDesc.getBounds());
			DSeq = new DSequence(mSampDesc, QDG, mSampDesc.getBounds(), null, null,
  										 1,
  										 1024,
  										 CodecComponent.bestFidelityCodec);
			// Rows of the pixel map may be padded, so keep the row length in ints
			// to copy each row separately when it differs from the image width.
			RowInts = QDG.getPixMap().getRowBytes() >>> 2;
			// Sized with the padded row length so a whole padded pixel map fits.
			PixData = new int[RowInts*Height];
			// Set up the final image and tile
			Img = new BufferedImage(Width, Height, BufferedImage.TYPE_INT_RGB);
		}catch(Exception e){
			// Something went wrong... close the movie
			this.close();
			// Re-throw the exception
			throw e;
		}
	}
	
	/**
	 * Closes the movie.
	 */
	public void close(){
		Img = null;
		PixData = null;
		RowInts = 0;
		Height = 0;
		Width = 0;
		if(MSamp!=null){
			// MSamp still holds the first sample after open until getFrame runs, so its handle is
			// freed here.
			try{ MSamp.data.disposeQTObject(); } catch(QTException suppressed){ suppressed.printStackTrace(); }finally{ MSamp = null; }
		}
		SampIdx = 0;
		MSampCount = 0;
		if(DSeq!=null){
			try{ DSeq.flush(); DSeq.disposeQTObject(); } catch(QTException suppressed){ suppressed.printStackTrace(); }finally{ DSeq = null; }
		}
		if(QDG!=null){
			try{ QDG.disposeQTObject(); } catch(QTException suppressed){ suppressed.printStackTrace(); }finally{ QDG = null; }
		}
		TMedia = null;
		MTrack = null;
		if(Mov!=null){
			try{ Mov.disposeQTObject(); } catch(QTException suppressed){ suppressed.printStackTrace(); }finally{ Mov = null; }
		}
		if(MovOF!=null){
			try{MovOF.close(); MovOF.disposeQTObject();} catch(QTException suppressed){ suppressed.printStackTrace(); }finally{ MovOF = null; }
		}
		// The session ends last because the objects disposed above are created inside it.
		if(QTSessionOpenned){
			QTSession.close();
			QTSessionOpenned = false;
		}
	}

	/**
	 * Gets the total number of frames in the movie.
	 * This can also be interpreted as the largest
	 * frameIndex value for retrieving a frame.
	 * @return number of frames in the movie
	 */
	public int getFrameCount(){
		return MSampCount;
	}
	
	/**
	 * Gets the duration of the movie's video media, in media time units.
	 * @return duration of the video media
	 */
	public int getDuration(){
		return MediaDuration;
	}
	
	/**
	 * Retrieves an extracted frame from the movie.
	 * Valid frame indices go from 1 to the return value of
	 * getFrameCount() inclusive.
	 * @param frameIndex
	 * @return BufferedImage of the frame
	 */
	public BufferedImage getFrame(int frameIndex) throws Exception {
		// Check for invalid frame index
		if(frameIndex > MSampCount){
			// Only indices above the frame count are rejected here.
			throw new ArrayIndexOutOfBoundsException("The range of valid frame indices for this movie is 1-"+MSampCount+" (inclusive), therefore "+frameIndex+" is not a valid frame index.");
		}
		// Extract the specified frame
		MSamp = TMedia.getSample(0, TMedia.sampleNumToMediaTime(frameIndex).time, 1);
		// The handle stays locked while its bytes are read and decoded.
		MSamp.data.lock();  // Keeps the QT handle in place while processing
		RawEncodedImage mSampData = RawEncodedImage.fromQTHandle(MSamp.data);
    // The codeblock is taken from each fetched frame before decoding, so isCodeblockValid reports
    // on the most recent frame; it is null until the first getFrame.
    codeblock = JP2Tools.findCodeblock(mSampData.getBytes());
		DSeq.decompressFrameS(mSampData, 0);
		mSampData.disposeQTObject();
		// MSamp is cleared after disposal so close does not dispose the same handle again.
		MSamp.data.disposeQTObject();
		MSamp = null;
		// Extract the image buffer
		int[] ImgPixData = ((DataBufferInt)(Img.getWritableTile(0,0).getDataBuffer())).getData();
		// Read the decompressed pixels from the graphics world
	  RawEncodedImage pixData = QDG.getPixMap().getPixelData();
		if(RowInts!=Width){
			// Copy row by row, skipping the padding at the end of each row
			pixData.copyToArray(0, PixData, 0, PixData.length);
			// Source moves by RowInts per row and destination by Width, e.g. with Width 100 and
			// RowInts 104, row 1 reads from 104 and writes at 100.
			for(int si=0, di=0, y=0; y<Height; y++, si+=RowInts){
				for(int x = si, li = si+Width; x<li; x++)
					ImgPixData[di++] = PixData[x];
			}
		}else{
			// Copy contents from QDG pixels into the tile
			pixData.copyToArray(0, ImgPixData, 0, Width*Height);
		}
		// The same image object is returned on every call and overwritten by the next getFrame, so
		// callers must copy any frame they keep.
		Img.releaseWritableTile(0,0);
		return Img;
	}
  /**
   * Determines if the current codeblock is a valid one or not.
   */
	@Override
  public boolean isCodeblockValid() {
	  return JP2Tools.isCodeblockValid(this.codeblock);
  }
}
