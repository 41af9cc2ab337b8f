/*
 * Turns each pixel of an RGB BufferedImage, or of one field of it, into integer Y, Cb and Cr
 * values. It uses fixed-point coefficients chosen once in the constructor. convert walks every row
 * and column, reads each pixel's colour through the image's ColorModel, and fills a freshly
 * allocated YCbCrObject with full-resolution arrays. Chroma subsampling is left to the caller.
 */
package com.briberia.apps.hmp.jpeg2000;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

import org.apache.log4j.Logger;

/**
 * This class is responsible for converting RGB BufferedImage's to the YCbCr components
 * handed to the JPEG2000 encoder.
 * 
 * The luma values are shifted down by 512 so that they are centred around 0.
 */
public class RGBToYCbCrConverter {
	
	private static final Logger log = Logger.getLogger(RGBToYCbCrConverter.class);

	private final BufferedImage img;
	
	private Raster raster;
	private ColorModel cm;
	
	private boolean isStudio;
	private int h;
	private int w;
	private boolean interlaced;
	private boolean odd;

	// Conversion coefficients multiplied by 1M
	private int rY;
	private int rCb;
	private int rCr;
	private int gY;
	private int gCb;
	private int gCr;
	private int bY;
	private int bCb;
	private int bCr;

	public RGBToYCbCrConverter(BufferedImage img, boolean isStudio, int h, boolean interlaced, boolean odd) {
		this.img = img;
		this.raster = img.getData();
		this.cm = img.getColorModel();
		this.isStudio = isStudio;
		this.h = h ;
		this.w = img.getWidth();
		this.interlaced = interlaced;
		this.odd = odd;
		applyCoefficient();
	}
	
	
	
	public YCbCrObject convert() {
		long start = System.currentTimeMillis();
    	// YCbCrObject is an inner class, so it is created through this converter instance.
    	YCbCrObject co = new YCbCrObject(h, w);
        
        int r, g, b, y, x;
        
        // Luma is shifted by 512 - 64 = 448 overall. Example: white (255,255,255) with the
        // non-studio coefficients at width 720 gives 3436000*255/1000000 = 876, and 876 - 448 =
        // 428.
        final int offset = 64;
        
    	for (y = h-1; y >= 0; y--) {

            // for interlaced images only every second source row belongs to this field
            final int rIndex = interlaced ? odd ? y << 1 : (y << 1) + 1 : y;

    		for (x=w-1; x >= 0; x--) {
                final Object raster_pixel = this.raster.getDataElements(x, rIndex, null);
                r = this.cm.getRed(raster_pixel);
                g = this.cm.getGreen(raster_pixel);
                b = this.cm.getBlue(raster_pixel);
    			// With 8-bit channels the largest weighted sum, 4000000*255 = 1020000000, stays
    			// below the int limit.
    			co.Y [y][x] = (rY*r+gY*g+bY*b)/1000000 -512 + offset;
    			// Chroma is signed and centred on zero: in each coefficient set the three chroma
    			// weights sum to zero, so any grey pixel gives Cb = Cr = 0. Integer division
    			// truncates toward zero.
    			co.Cb[y][x] = (rCb*r+gCb*g+bCb*b)/1000000;
    			co.Cr [y][x] = (rCr*r+gCr*g+bCr*b)/1000000;
    		}    	
    	}
    	
		long finish = System.currentTimeMillis();

    	if (log.isDebugEnabled()) 
    		log.debug("convert - done in " + (finish-start) + " ms");

    	return co;
    }
    


	/**
	 * Selects the coefficients by studio range and image width.
	 */
	private void applyCoefficient() {

		// Four coefficient sets are chosen by two tests: isStudio, and whether the width is
		// exactly 720.
		if(!isStudio){
			if (img.getWidth()==720){
				rY  = 1028000;
				gY  = 2016000;
				bY  =  392000;
				rCb = -592000;
				gCb =-1164000;
				bCb = 1756000;
				rCr = 1756000;
				gCr =-1472000;
				bCr = -284000;
			} else {
				rY  = 732000;
				gY  = 2456000;
				bY  =  248000;
				rCb = -404000;
				gCb =-1352000;
				bCb = 1756000;
				rCr = 1756000;
				gCr =-1596000;
				bCr = -160000;
			}
		}else{
			if (img.getWidth()==720){
				rY =1196000;
				gY =2348000;
				bY = 456000;
				rCb = -688000;
				gCb =-1356000;
				bCb = 2044000;
				rCr = 2044000;
				gCr =-1712000;
				bCr = -332000;
			}else {
				rY = 852000;
				gY = 2860000;
				bY = 288000;
				rCb = -468000;
				gCb = -1576000;
				bCb = 2044000;
				rCr = 2044000;
				gCr = -1856000;
				bCr = -188000;
			}
		}

    }


/**
 * Holds the three converted planes, each indexed [row][column] with h rows and w columns.
 */
public class YCbCrObject {
	
	public int[][] Y;
	public int[][] Cb;
	public int[][] Cr;

public YCbCrObject (final int h, final int w) {
    	Y = new int[h][w];
    	Cb = new int[h][w];
    	Cr = new int[h][w];       
 }

}
}
