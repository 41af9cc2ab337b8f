/*
 * Feeds a BufferedImage to the JJ2000 encoder as three 10-bit integer components: full-width luma,
 * and Cb and Cr halved across. On the first getInternCompData call, RGBToYCbCrConverter converts
 * the whole image into per-row arrays kept in Y, Cb and Cr. When the input is interlaced, only one
 * field is converted. Later calls hand out row db.uly of the requested component. Chroma rows pass
 * through subsample, which writes into the single shared subsampledChroma buffer.
 * OLD_getInternCompData computes rows straight from the raster with floating-point weights
 * instead.
 */
package com.briberia.apps.hmp.jpeg2000;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;

import jj2000.j2k.image.DataBlk;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.input.ImgReader;

import org.apache.log4j.Logger;

public class BufferedImageReader extends ImgReader {

	private static final Logger log = Logger.getLogger(BufferedImageReader.class);
	private BufferedImage image;
	private Raster raster;
	private boolean interlaced, odd;
	private boolean isStudioRGB;
	private transient int Y[][], Cb[][], Cr[][];
	
	/**
	 * Output buffer for subsample, sized to half the image width. Every chroma row handed out is
	 * this same array, so its contents are replaced by the next Cb or Cr call.
	 */
	private transient int subsampledChroma[];

	
	public BufferedImageReader(BufferedImage img, boolean interlaced, boolean odd, boolean isStudioRGB) {
		this.image = img;
		this.raster = image.getData();
		this.w = img.getWidth();
		// An interlaced frame is encoded as one field, so h counts field rows: a 1080-row frame
		// gives 540.
		this.h = img.getHeight() / (interlaced ? 2 : 1);
		this.nc = 3;
		this.interlaced = interlaced;
		this.odd = odd;
		this.isStudioRGB = isStudioRGB;
	}

	@Override
	public void close() throws IOException {
		this.image = null;
		this.raster = null;		
	}

	@Override
	public boolean isOrigSigned(int arg0) {
		return false;
	}

	@Override
	public int getCompSubsX(int arg0) {
		// Component 0 is full width, while components 1 and 2 are halved across, matching the
		// half-width rows produced by subsample.
		return (arg0 > 0 ? 2 : 1);
	}

	@Override
	public DataBlk getCompData(DataBlk db, int c) {
		log.warn("getCompData(" + db + ", " + c + ") - NOT IMPLEMENTED!");
		db.getDataType();
		
		return db;
	}

	@Override
	public int getFixedPoint(int arg0) {
		return 0;
	}
	
    private void convertRGBToYCbCr(boolean studio) {
    	
    	// Sized from the full image width, e.g. 1920 gives 960 chroma samples per row.
    	subsampledChroma = new int[image.getWidth() >> 1];
    	
    	final RGBToYCbCrConverter.YCbCrObject o = new RGBToYCbCrConverter(image, studio, h, interlaced, odd).convert();
    	
    	this.Y = o.Y;
    	this.Cb = o.Cb;
    	this.Cr = o.Cr;
    }
	
	public DataBlk getInternCompData(DataBlk db, int c) {
		
		if (!(db instanceof DataBlkInt)) {
			log.warn("getInternCompData - unsupported type!");
			return db;
		}

		// Conversion is deferred to the first request and then reused for every row and component.
		if (null == Y)
			convertRGBToYCbCr(isStudioRGB);
		
		DataBlkInt idb = ((DataBlkInt)db);
		
		// Only the block's top row selects the data; the whole row array is assigned without using
		// ulx, w or h.
		int ofs = db.uly;
		
		switch (c) {
			case 0: idb.data = Y[ofs]; break;
			case 1: idb.data = subsample(Cb[ofs]); break;
			case 2: idb.data = subsample(Cr[ofs]); break;
		}
		
		return db;
	}
	
	
	/**
	 * Halves a line of chroma samples with a 7-tap filter (weights 2, -9, 39, 64, scaled by 128).
	 * Near the ends of the line only the taps that fall inside the line are used.
	 */
	public int[] subsample(int[] in) {
		int i;
		// stop is the input index centred under the last output, e.g. 960 outputs give stop 1918,
		// and in[stop+1] is the line's final sample.
		int stop = 2 * (subsampledChroma.length - 1);
		int t1, t2, t3, t4, t5, t6, t7;
		t1 = 0; t2 = 0; t3 = 0; t4 = 0; t5 = 0; t6 = 0; t7 = 0;


		i = 0;

		// The first three and last three outputs sit too close to an end for all seven taps, so
		// each keeps only the taps inside the line. Output 0 keeps weights 2, -9, 39 and 64, which
		// sum to 96 instead of 128.
		subsampledChroma[i++] = ((in[5]<<1) - in[3]*9 + in[1]*39 + in[0]*64
				) >> 7;
		
		subsampledChroma[i++] = ((in[7]<<1) - in[5]*9 + (in[1] + in[3])*39 + in[2]*64
				) >> 7;
		
		subsampledChroma[i++] = ((in[9]<<1) - (in[1] + in[7])*9 + (in[3] + in[5])*39 + in[4]*64
				) >> 7;

		subsampledChroma[i = (stop/2) - 2] = (((in[stop-9] + in[stop+1])<<1) - (in[stop-7] + in[stop-1])*9 + (in[stop-5] + in[stop-3])*39 + in[stop-4]*64
				) >> 7;
		
		subsampledChroma[i = (stop/2) - 1] = ((in[stop-7]<<1) - (in[stop-5] + in[stop+1])*9 + (in[stop-3] + in[stop-1])*39 + in[stop-2]*64
				) >> 7;
		
		subsampledChroma[i = (stop/2)] = ((in[stop-5]<<1) - in[stop-3]*9 + (in[stop-1] + in[stop+1])*39 + in[stop]*64
				) >> 7;
		
		// Interior outputs use all seven taps centred on in[2i], and their weights
		// 2+2-9-9+39+39+64 sum to 128, so the shift by 7 keeps a flat signal's level. The
		// arithmetic shift rounds negative chroma toward negative infinity.
		for (i = subsampledChroma.length - 4; i >= 3; i--) {
			// i is doubled to address input samples and halved back before storing, so the loop
			// counter is unchanged at the end of each pass.
			i <<= 1;
			t1 = in[i - 5]; t2 = in[i - 3]; t3 = in[i - 1];
			t4 = in[i];
			t5 = in[i + 1]; t6 = in[i + 3]; t7 = in[i + 5];
			i >>= 1;
			
			subsampledChroma[i] = (((t1 + t7)<<1) - (t2 + t6)*9 + (t3 + t5)*39 + t4*64
					) >> 7;
		}

		return subsampledChroma;
	}

public DataBlk OLD_getInternCompData(DataBlk db, int c) {
		if (db instanceof DataBlkInt) {
			DataBlkInt dbi = (DataBlkInt)db;
			
			// For interlaced input, the odd field reads source row 2*uly+1 and the even field
			// reads 2*uly.
			final int yy = interlaced ? odd ? db.uly*2+1 : db.uly*2 : db.uly;
			final int width = image.getWidth();
			final int widthOffset = width / 2;
			
			final int[] raster_row_r = raster.getSamples(db.ulx, yy, width, db.h, 0, (int[])null);
			final int[] raster_row_g = raster.getSamples(db.ulx, yy, width, db.h, 1, (int[])null);
			final int[] raster_row_b = raster.getSamples(db.ulx, yy, width, db.h, 2, (int[])null);
			
			int[] y = null;
			int[] cb = null;
			int[] cr = null;
			 
			switch (c) {
				case 0: y = new int[width]; break;
				case 1: cb = new int[widthOffset]; break;
				case 2: cr = new int[widthOffset]; break;
			}
			
			double v1, v2, v3, v4;
		
			for(int i=widthOffset-1; i>=0; i--) {
		
				int i2 = 2*i;
		
				if (c == 0) {
					v1 = raster_row_r[i2]; v2 = raster_row_g[i2]; v3 = raster_row_b[i2];
					// The three weights sum to one, so luma is scaled by 4 and shifted by 512, and
					// black becomes -512.
					y[i2] = (int)(4 * (0.299 * v1 + 0.587 * v2 + 0.114 * v3)) - 512;
					v1 = raster_row_r[i2+1]; v2 = raster_row_g[i2+1]; v3 = raster_row_b[i2+1];
					y[i2+1] = (int)(4 * (0.299 * v1 + 0.587 * v2 + 0.114 * v3)) - 512;
				} 
		
				 if (c == 1) {
					v1 = raster_row_r[i2]; v2 = raster_row_r[i2+1]; v3 = raster_row_g[i2]; v4 = raster_row_g[i2+1];
					double v5 = raster_row_b[i2]; double v6 = raster_row_b[i2+1];
					// Each chroma sample combines two neighbouring pixels, and summing them then
					// doubling scales a single-pixel value by 4, like luma.
					cb[i] = (int)(2 * (-0.168736*(v1 + v2) - 0.331264*(v3 + v4) + 0.5*(v5 + v6)));
				}

				 if (c == 2) {
					 v1 = raster_row_r[i2]; v2 = raster_row_r[i2+1]; v3 = raster_row_g[i2]; v4 = raster_row_g[i2+1];
					 double v5 = raster_row_b[i2]; double v6 = raster_row_b[i2+1];
					 cr[i] = (int)(2 * (0.5*(v1 + v2) - 0.418688*(v3 + v4) - 0.081312*(v5 + v6)));
				 }
			}
		
			dbi.data = (c == 0 ? y : (c == 1 ? cb : cr));
			
		} else {
			log.warn("getInternCompData - unsupported type!");
		}
		
		return db;
	}
	
	@Override
	public int getNomRangeBits(int c) {
		// Every component is reported with a nominal range of 10 bits.
		return 10;
	}

}
