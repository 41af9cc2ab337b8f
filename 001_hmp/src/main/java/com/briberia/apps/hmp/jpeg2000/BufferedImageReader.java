package com.briberia.apps.hmp.jpeg2000;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;

import jj2000.j2k.image.DataBlk;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.input.ImgReader;

import org.apache.log4j.Logger;

/**
 * Supplies an RGB image to the JJ2000 encoder as three components: Y at full width, then Cb and Cr
 * at half width. All three are on a 10-bit nominal scale.
 */
public class BufferedImageReader extends ImgReader {
	private static final Logger log = Logger.getLogger(BufferedImageReader.class);

	private BufferedImage image;
	private Raster raster;
	private boolean interlaced;
	private boolean odd;
	private boolean isStudioRGB;
	private transient int[][] Y;
	private transient int[][] Cb;
	private transient int[][] Cr;
	private transient int[] subsampledChroma;

	public BufferedImageReader(BufferedImage image, boolean interlaced, boolean odd, boolean isStudioRGB) {
		this.image = image;
		this.raster = image.getData();
		this.w = image.getWidth();
		// When interlaced, each component holds one field, so the height is half the frame.
		// Integer division drops the last line of an odd-height frame, e.g. 1081 gives 540.
		this.h = image.getHeight() / (interlaced ? 2 : 1);
		this.nc = 3;
		this.interlaced = interlaced;
		this.odd = odd;
		this.isStudioRGB = isStudioRGB;
	}

	/** Releases the image and its raster. */
	@Override
	public void close() throws IOException {
		image = null;
		raster = null;
	}

	/**
	 * Returns true if the component 'c' contains signed sample values; false
	 * otherwise.
	 * 
	 * @param c The component, in the range 0 to N-1.
	 * 
	 * @return true if 'c' contains signed sample values; false otherwise.
	 */
	@Override
	public boolean isOrigSigned(int c) {
		// Unsigned and raw
		return false;
	}

	/**
	 * Returns the component subsampling factor in the horizontal direction, for
	 * the specified component.
	 * 
	 * @param c The component for which the subsampling factor is returned.
	 * 
	 * @return The component subsampling factor in the horizontal direction.
	 */
	public int getCompSubsX(int c) {
		// Components 1 and 2 (Cb, Cr) are halved horizontally by subsample(); component 0 (Y)
		// keeps full width.
		if (c > 0) {
			return 2;
		} else {
			return 1;
		}
	}

	public DataBlk getCompData(DataBlk blk, int c) {
		log.warn("getCompData(" + blk + ", " + c + ") - NOT IMPLEMENTED!");

		blk.getDataType();
		return blk;
	}

	/**
	 * Returns the number of fractional bits in the original component data.
	 * 
	 * @param c The component for which the number of fractional bits in the
	 *          original data is returned.
	 * 
	 * @return The number of fractional bits in the original image data.
	 */
	public int getFixedPoint(int c) {
		return 0;
	}

	/**
	 * Converts every field row once and caches the result in Y, Cb and Cr. The coefficients scale
	 * 8-bit samples by 4, matching getNomRangeBits. With a 720-wide image, white (255,255,255)
	 * gives 3436000*255/1000000 = 876, minus 448 = 428; black gives -448.
	 */
	private void convertRGBToYCbCr() {
		Y = new int[h][];
		Cb = new int[h][];
		Cr = new int[h][];

		int w = image.getWidth();
		// One chroma output per two input columns, so an odd width drops the last column. This one
		// buffer is reused for every row and for both Cb and Cr.
		subsampledChroma = new int[w >> 1];

		int Y_R;
		int Y_G;
		int Y_B;
		int C_R;
		int C_G;
		int C_B;
		int D_R;
		int D_G;
		int D_B;

		// Conversion coefficients in fixed point, scaled by 4 * 1000000
		if (w == 720) {
			Y_R = 1028000;
			Y_G = 2016000;
			Y_B = 392000;
			C_R = -592000;
			C_G = -1164000;
			C_B = 1756000;
			D_R = 1756000;
			D_G = -1472000;
			D_B = -284000;
		} else {
			Y_R = 732000;
			Y_G = 2456000;
			Y_B = 248000;
			C_R = -404000;
			C_G = -1352000;
			C_B = 1756000;
			D_R = 1756000;
			D_G = -1596000;
			D_B = -160000;
		}

		// With interlacing, field row y reads raster row 2y when odd is set and row 2y+1
		// otherwise.
		for (int y = h - 1; y >= 0; y--) {
			int row;
			if (interlaced) {
				if (odd) {
					row = y << 1;
				} else {
					row = (y << 1) + 1;
				}
			} else {
				row = y;
			}
			// Bands 0, 1 and 2 are taken as R, G and B. A null buffer makes getSamples allocate a
			// new array for each row and band.
			int[] R = raster.getSamples(0, row, w, 1, 0, (int[]) null);
			int[] G = raster.getSamples(0, row, w, 1, 1, (int[]) null);
			int[] B = raster.getSamples(0, row, w, 1, 2, (int[]) null);

			Y[y] = new int[w];
			Cb[y] = new int[w];
			Cr[y] = new int[w];

			for (int x = w - 1; x >= 0; x--) {
				int r = R[x];
				int g = G[x];
				int b = B[x];

				// This assumes 8-bit samples: at 255 the largest sum, 1,020,000,000 in the studio
				// matrices, still fits in an int. Integer division truncates toward zero.
				Y[y][x] = ((Y_R * r + Y_G * g + Y_B * b) / 1000000) - 512 + 64;

				Cb[y][x] = (C_R * r + C_G * g + C_B * b) / 1000000;

				Cr[y][x] = (D_R * r + D_G * g + D_B * b) / 1000000;
			}
		}
	}

	private void convertStudioRGBToYCbCr() {
		Y = new int[h][];
		Cb = new int[h][];
		Cr = new int[h][];

		int w = image.getWidth();
		subsampledChroma = new int[w >> 1];

		int Y_R;
		int Y_G;
		int Y_B;
		int C_R;
		int C_G;
		int C_B;
		int D_R;
		int D_G;
		int D_B;

		// Conversion coefficients in fixed point, scaled by 4 * 1000000
		if (w == 720) {
			Y_R = 1196000;
			Y_G = 2348000;
			Y_B = 456000;
			C_R = -688000;
			C_G = -1356000;
			C_B = 2044000;
			D_R = 2044000;
			D_G = -1712000;
			D_B = -332000;
		} else {
			Y_R = 852000;
			Y_G = 2860000;
			Y_B = 288000;
			C_R = -468000;
			C_G = -1576000;
			C_B = 2044000;
			D_R = 2044000;
			D_G = -1856000;
			D_B = -188000;
		}

		for (int y = h - 1; y >= 0; y--) {
			int row;
			if (interlaced) {
				if (odd) {
					row = y << 1;
				} else {
					row = (y << 1) + 1;
				}
			} else {
				row = y;
			}
			int[] R = raster.getSamples(0, row, w, 1, 0, (int[]) null);
			int[] G = raster.getSamples(0, row, w, 1, 1, (int[]) null);
			int[] B = raster.getSamples(0, row, w, 1, 2, (int[]) null);

			Y[y] = new int[w];
			Cb[y] = new int[w];
			Cr[y] = new int[w];

			for (int x = w - 1; x >= 0; x--) {
				int r = R[x];
				int g = G[x];
				int b = B[x];

				// The studio Y coefficients sum to 4000000, so 255 maps to 1020 - 512 = 508.
				Y[y][x] = ((Y_R * r + Y_G * g + Y_B * b) / 1000000) - 512;

				Cb[y][x] = (C_R * r + C_G * g + C_B * b) / 1000000;

				Cr[y][x] = (D_R * r + D_G * g + D_B * b) / 1000000;
			}
		}
	}

	/**
	 * Fills the block with the row 'uly' of component 'c' (Y, or subsampled
	 * Cb / Cr). The whole image is converted to YCbCr on first access.
	 * 
	 * @param blk The block to fill; only DataBlkInt is supported.
	 * @param c   The component index.
	 * 
	 * @return The given block.
	 */
	public DataBlk getInternCompData(DataBlk blk, int c) {
		// Conversion runs only on the first DataBlkInt request. Later calls reuse the cached rows,
		// so raster changes after that are not seen.
		if (blk instanceof DataBlkInt) {
			if (Y == null) {
				if (isStudioRGB) {
					convertStudioRGBToYCbCr();
				} else {
					convertRGBToYCbCr();
				}
			}
			DataBlkInt ib = (DataBlkInt) blk;
			// Only ib.uly is used. The Y row is handed out as the cached array itself. Cb and Cr
			// share subsampledChroma, so the next chroma request overwrites the data returned
			// here. A component above 2 leaves ib.data unchanged.
			ib.data = (c == 0 ? Y[ib.uly] : (c == 1 ? subsample(Cb[ib.uly]) : (c == 2 ? subsample(Cr[ib.uly]) : ib.data)));
		} else {
			log.warn("getInternCompData - unsupported type!");
		}
		return blk;
	}

	/**
	 * Halves a row with the symmetric taps 2, -9, 39, 64, 39, -9, 2, whose sum is 128, so the >>7
	 * keeps flat areas flat. For example, a row of 100s gives 12800 >> 7 = 100. Output i is
	 * centred on input 2i. The first three and last three outputs drop the taps that fall outside
	 * the row. The row needs at least 12 samples, otherwise indexing fails.
	 */
	public int[] subsample(int[] samples) {
		final int size = 2 * (subsampledChroma.length - 1);
		int s_x_5, s_x_3, s_x_1, s_x, s_x1, s_x3, s_x5;

		// Edges of the row are filtered separately
		subsampledChroma[0] = ((samples[5] << 1) - 9 * samples[3] + 39 * (samples[1]) + (samples[0] << 6)) >> 7;
		subsampledChroma[1] = ((samples[7] << 1) - 9 * samples[5] + 39 * (samples[1] + samples[3]) + (samples[2] << 6)) >> 7;
		subsampledChroma[2] = ((samples[9] << 1) - 9 * (samples[1] + samples[7]) + 39 * (samples[3] + samples[5]) + (samples[4] << 6)) >> 7;
		subsampledChroma[size / 2 - 2] = (((samples[size - 9] + samples[size + 1]) << 1) - 9 * (samples[size - 7] + samples[size - 1]) + 39 * (samples[size - 5] + samples[size - 3]) + (samples[size - 4] << 6)) >> 7;
		subsampledChroma[size / 2 - 1] = ((samples[size - 7] << 1) - 9 * (samples[size - 5] + samples[size + 1]) + 39 * (samples[size - 3] + samples[size - 1]) + (samples[size - 2] << 6)) >> 7;
		subsampledChroma[size / 2] = ((samples[size - 5] << 1) - 9 * samples[size - 3] + 39 * (samples[size - 1] + samples[size + 1]) + (samples[size] << 6)) >> 7;

		// Interior outputs 3 to length-4. Indices 0-2 and length-3 to length-1 are set above.
		for (int i = subsampledChroma.length - 4; i >= 3; i--) {
			s_x_5 = samples[(i << 1) - 5];
			s_x_3 = samples[(i << 1) - 3];
			s_x_1 = samples[(i << 1) - 1];
			s_x = samples[(i << 1)];
			s_x1 = samples[(i << 1) + 1];
			s_x3 = samples[(i << 1) + 3];
			s_x5 = samples[(i << 1) + 5];
			subsampledChroma[i] = (((s_x_5 + s_x5) << 1) - 9 * (s_x_3 + s_x3) + 39 * (s_x_1 + s_x1) + (s_x << 6)) >> 7;
		}

		return subsampledChroma;
	}

	/**
	 * Former conversion: fills the block with component 'c' computed directly
	 * from the raster rows starting at 'uly'.
	 * 
	 * @param blk The block to fill; only DataBlkInt is supported.
	 * @param c   The component index.
	 * 
	 * @return The given block.
	 */
	public DataBlk OLD_getInternCompData(DataBlk blk, int c) {
		// Converts on every call in floating point and keeps nothing. Chroma uses the sum of each
		// pixel pair, so it needs no separate filter.
		if (blk instanceof DataBlkInt) {
			DataBlkInt ib = (DataBlkInt) blk;
			int row;
			if (interlaced) {
				if (odd) {
					row = (blk.uly * 2) + 1;
				} else {
					row = blk.uly * 2;
				}
			} else {
				row = blk.uly;
			}
			int w = image.getWidth();
			int w_sub = w / 2;
			int[] R = raster.getSamples(blk.ulx, row, w, blk.h, 0, (int[]) null);
			int[] G = raster.getSamples(blk.ulx, row, w, blk.h, 1, (int[]) null);
			int[] B = raster.getSamples(blk.ulx, row, w, blk.h, 2, (int[]) null);

			int[] yData;
			int[] cbData;
			int[] crData;

			if (c == 0) {
				yData = new int[w];
				cbData = null;
				crData = null;
			} else {
				yData = null;
				if (c == 1) {
					cbData = new int[w_sub];
					crData = null;
				} else {
					cbData = null;
					crData = (c == 2 ? new int[w_sub] : null);
				}
			}

			int r, g, b;
			for (int x = w_sub - 1; x >= 0; x--) {
				int xx = x << 1;
				int xx1 = xx + 1;
				if (c == 0) {
					r = R[xx];
					g = G[xx];
					b = B[xx];

					yData[xx] = (int) (4.0 * (0.299 * r + 0.587 * g + 0.114 * b)) - 512;

					r = R[xx1];
					g = G[xx1];
					b = B[xx1];
					yData[xx1] = (int) (4.0 * (0.299 * r + 0.587 * g + 0.114 * b)) - 512;
				}
				if (c == 1) {
					cbData[x] = (int) (2.0 * (-0.168736 * (R[xx] + R[xx1]) - 0.331264 * (G[xx] + G[xx1]) + 0.5 * (B[xx] + B[xx1])));
				}
				if (c == 2) {
					crData[x] = (int) (2.0 * (0.5 * (R[xx] + R[xx1]) - 0.418688 * (G[xx] + G[xx1]) - 0.081312 * (B[xx] + B[xx1])));
				}
			}
			ib.data = (c == 0 ? yData : (c == 1 ? cbData : crData));
		} else {
			log.warn("getInternCompData - unsupported type!");
		}
		return blk;
	}

	/**
	 * Returns the nominal bit-range of data for the specified component.
	 * 
	 * @param c The index of the component in the picture.
	 * 
	 * @return The nominal bit range of component 'c' (always 10).
	 */
	@Override
	public int getNomRangeBits(int c) {
		// 10 bits matches the 4x scale applied to 8-bit RGB samples.
		return 10;
	}
}
