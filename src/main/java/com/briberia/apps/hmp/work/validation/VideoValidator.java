/*
 * Validates image and video files by reading a representative frame or the AVI header, then
 * accepting only four raster sizes. doValidation chooses a path by file extension. JPEG 2000
 * images are read through MovieFrameExtractor with a codeblock check, other images through
 * ImageCache, AVI files through MorganAviFile, which must be MJ2 with a valid codeblock, and MOV
 * files through MovieFrameExtractor. Any exception on these paths adds a read-error message and
 * fails. Otherwise the width and height go to validateImageDimension, which adds messages to the
 * FileEntry when the size is not accepted.
 */
package com.briberia.apps.hmp.work.validation;

import com.briberia.apps.hmp.MovieFrameExtractor;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.ui.panel.FileEntry;
import com.briberia.apps.hmp.xImport.MorganAviFile;

import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.log4j.Logger;

public class VideoValidator extends Validator {

	private static Logger log = Logger.getLogger(VideoValidator.class);

	private static String INVALID_DIMENSION = "Invalid Dimension [w,h] = [%s,%s]";
	private static String SUPPORTED_DIMENSION = "Supported Dimension: [720,486], [720,576], [1280,720], [1920,1080]";
	private static String READ_ERROR = "Unable to read file";
	private static String UNSUPORTED_FILE = "Unsupported file";
	private static String AVI_NOT_MJ2 = "The Avi doesn't use MJ2 codec";
	private static String WRONG_CODEBLOCK = "Unsupported JPEG2000 codeblock size";
	
	public boolean doValidation(FileEntry fileEntry) {

		File videoFile = fileEntry.getFile();
		int h;
		int w;

		try {
			
			// The image test comes first, and JPEG 2000 names count as images, so they take the
			// frame-extractor branch rather than the AVI or MOV ones.
			if (isImageFile(videoFile)) {
				
				BufferedImage image;
				
				if (isJPEG2000(videoFile)) {
					MovieFrameExtractor extractor = new MovieFrameExtractor(videoFile);
					// Takes the frame after the midpoint: a 10-frame file gives 10/2+1 = 6. The
					// codeblock result is checked after this frame is read.
					image = extractor.getFrame((extractor.getFrameCount() / 2) + 1);
					if (!extractor.isCodeblockValid()) {
						fileEntry.addMessage(WRONG_CODEBLOCK);
						return false;
					}
				} else {
					// The force-update flag is set only around this one getImage call and cleared
					// right after it.
					ImageCache.setForceCacheUpdate(true);
			        image = ImageCache.getImage(videoFile.toURI().toURL()).getImage();
			        ImageCache.setForceCacheUpdate(false);
				}
				
				h = image.getHeight();
				w = image.getWidth();
				
			} else if (isAVI(videoFile)) {
				MorganAviFile morganAviFile = new MorganAviFile(videoFile.getAbsoluteFile().toString());

				if (!morganAviFile.isMJ2()) {
					fileEntry.addMessage(AVI_NOT_MJ2);
					return false;
				}
				
				if (!morganAviFile.isCodeblockValid()) {
					fileEntry.addMessage(WRONG_CODEBLOCK);
					return false;
				}

				h = morganAviFile.getRasterHeight();
				w = morganAviFile.getRasterWidth();

			} else if (isMOV(videoFile)) {
				MovieFrameExtractor extractor = new MovieFrameExtractor(videoFile);
				BufferedImage image = extractor.getFrame((extractor.getFrameCount() / 2) + 1);
				h = image.getHeight();
				w = image.getWidth();
			} else {
				fileEntry.addMessage(UNSUPORTED_FILE);
				return false;
			}
			
		} catch (Exception e) {
			// The exception text is appended directly to READ_ERROR, with no separator.
			fileEntry.addMessage(READ_ERROR + e.getMessage());
			log.error("validate - " + READ_ERROR, e);
			return false;
		}

		

		return validateImageDimension(h, w, fileEntry);
	}

	private static boolean validateImageDimension(int h, int w, FileEntry fileEntry){

		// The three cases are joined with non-short-circuit |. Only exact pairs pass: 720x576
		// passes, 720x480 fails.
		boolean supported = 
		(w == 720  && (h == 486 || h == 576)) |      // PAL, NTSC
		(w == 1280 &&  h == 720)              |      // HD720
		(w == 1920 &&  h == 1080)             ;      // HD1080
		
		if (!supported) {
			// The message gives width first, e.g. "[640,480]" for a 640-wide, 480-high image.
			fileEntry.addMessage(String.format(INVALID_DIMENSION, w, h));
			fileEntry.addMessage(SUPPORTED_DIMENSION);
		}
		
		return supported;
	}
	
	public static boolean isImageFile(File file) {
		// Unlike ArchiveValidator, these suffixes include the dot, so ".png" must follow a dot;
		// the match ignores case.
		return (isBMP(file) || 
				isTarga(file) || 
				isJPEG(file) ||
				isJPEG2000(file) || isExtension(file.toString(), ".png"));
	}
	
	public static boolean isVideoFile(File file) {
		return isAVI(file) || isMOV(file);
	}
	
	public static boolean isAVI(File file) {
		return isAVI(file.toString()); 
	}

	public static boolean isAVI(String fileName) {
		return isExtension(fileName, ".avi");
	}

	public static boolean isMOV(File file) {		
		return isMOV(file.toString());
	}

	public static boolean isMOV(String fileName) {
		return isExtension(fileName, ".mov");
	}

	public static boolean isBMP(File file) {
		return isBMP(file.toString()); 
	}
	
	public static boolean isBMP(String fileName) {
		return isExtension(fileName, ".bmp");
	}

	public static boolean isTarga(File file) {
		return isTarga(file.toString()); 
	}
	
	public static boolean isTarga(String fileName) {
		return isExtension(fileName, ".tga");
	}
	
	public static boolean isJPEG(File file) {
		return isJPEG(file.toString()); 
	}

	public static boolean isJPEG(String fileName) {
		// ".jpf" counts as JPEG here, not as JPEG 2000, so such files are read through ImageCache.
		return  isExtension(fileName, ".jpg") ||  
				isExtension(fileName, ".jpeg") ||
				isExtension(fileName, ".jpf");
	}
	
	public static boolean isJPEG2000(File file) {
		return isJPEG2000(file.toString()); 
	}

	public static boolean isJPEG2000(String fileName) {
		return  isExtension(fileName, ".jp2") ||  
				isExtension(fileName, ".jpx");
	}
}
