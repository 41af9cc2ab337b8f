/*
 * Converts an RGB BufferedImage into three integer planes Y, Cb and Cr, using fixed-point matrices
 * chosen by the studio flag and the image width. The constructor captures the raster and colour
 * model and picks the coefficients. convert then allocates a YCbCrObject of h rows by the image
 * width and fills it on the calling thread through RunnableConverter. When interlaced, each output
 * row reads every other source row, so h is the field height and the odd flag selects the starting
 * line.
 */
package com.briberia.apps.hmp.jpeg2000;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

import org.apache.log4j.Logger;

/**
 * Class used to convert an image from RGB to YCbCr.
 */
public class RGBToYCbCrConverter 
{	
	private static final Logger log = Logger.getLogger(RGBToYCbCrConverter.class);
	
	private final BufferedImage img;
	private Raster raster;
	private ColorModel cm;
	
	private boolean isStudio;
	
	private int h;
	private int w;
	
	private boolean interlaced;
	private boolean odd;

	private int rY;
	private int rCb;
	private int rCr;
	private int gY;
	private int gCb;
	private int gCr;
	private int bY;
	private int bCb;
	private int bCr;
	
	public RGBToYCbCrConverter(BufferedImage img, boolean isStudio, int h, boolean interlaced, boolean odd)
	{
		this.img = img;
		// Raster and colour model are read once here, and every pixel lookup in run goes through
		// them.
		raster = img.getData();
		cm = img.getColorModel();

		this.isStudio = isStudio;
		this.h = h;
		this.w = img.getWidth();
		
		this.interlaced = interlaced;
		this.odd = odd;

		applyCoefficient();
	}

	public YCbCrObject convert()
	{
		long start = System.currentTimeMillis();
		
		YCbCrObject data = new YCbCrObject(h, w);
		// One range covering all h rows, run directly on the current thread rather than on a new
		// one.
		new RunnableConverter(0, h - 1, data).run();
		
		long end = System.currentTimeMillis();
		
		if(log.isDebugEnabled())
			log.debug("convert - done in " + (end - start) + " ms");
		
		return data;
	}
	
	/**
	 * Coefficients are scaled by 1,000,000. The SD set is used only when the width is exactly 720;
	 * any other width takes the HD set. Each Cb and Cr triple sums to zero, so a grey pixel gives
	 * chroma 0.
	 */
	private void applyCoefficient()
	{
		if (!isStudio)
		{
			if (img.getWidth() == 720) // SD
			{
				rY = 	1028000;
				gY = 	2016000;
				bY = 	392000;

				rCb = 	-592000;
				gCb = 	-1164000;
				bCb = 	1756000;

				rCr = 	1756000;
				gCr = 	-1472000;
				bCr = 	-284000;
			}
			else // HD
			{
				rY = 	732000;		
				gY = 	2456000;
				bY = 	248000;

				rCb = 	-404000;
				gCb = 	-1352000;
				bCb = 	1756000;

				rCr = 	1756000;		
				gCr = 	-1596000;
				bCr = 	-160000;
			}
		}
		else // isStudio
		{
			if (img.getWidth() == 720) // SD
			{
				rY = 	1196000;	
				gY = 	2348000;	
				bY = 	456000;

				rCb = 	-688000;	
				gCb = 	-1356000;	
				bCb = 	2044000;

				rCr = 	2044000;	
				gCr = 	-1712000;	
				bCr = 	-332000;
			}
			else // HD
			{
				rY = 	852000;
				gY = 	2860000;
				bY = 	288000;

				rCb = 	-468000;
				gCb = 	-1576000;
				bCb = 	2044000;

				rCr = 	2044000;
				gCr = 	-1856000;
				bCr = 	-188000;
			}
		}		
	}

	public class YCbCrObject
	{
		public int[][]	Y;
		public int[][]	Cb;
		public int[][]	Cr;

		public YCbCrObject(int h, int w)
		{
			Y = new int[h][w];
			Cb = new int[h][w];
			Cr = new int[h][w];
		}
	}

	private class RunnableConverter implements Runnable 
	{
		private int minY;
		private int maxY;		

		/**
		 * Volatile so that another thread polling isTaskDone sees the flag once run has finished.
		 */
		private volatile boolean taskDone = false;
		private final YCbCrObject data;
		
		public RunnableConverter(int minY, int maxY, YCbCrObject data) 
		{			
			this.minY = minY;
			this.maxY = maxY;
			this.data = data;
		}
		
		public boolean isTaskDone() 
		{
			return taskDone;
		}

		public void run() 
		{
			Object pixel;
			int r;
			int g;
			int b;

			// Each cell is written exactly once, so iterating backwards does not change the
			// result.
			for (int y = maxY; y >= minY; y--)
			{
				int j;

				if (interlaced)
				{
					// Example: y = 3 reads source row 6 when odd is set, and row 7 otherwise.
					if (odd)
						j = y << 1;	
					else
						j = (y << 1) + 1;
				}
				else
				{
					j = y;
				}

				for (int x = w - 1; x >= 0; x--)
				{
					pixel = raster.getDataElements(x, j, null);

					r = cm.getRed(pixel);
					g = cm.getGreen(pixel);
					b = cm.getBlue(pixel);

					// Example, non-studio SD white (255,255,255): 3436000 × 255 = 876180000,
					// divided by 1e6 gives 876, minus 448 gives 428. The largest sum, 4,000,000 ×
					// 255, still fits in an int. Integer division truncates toward zero, including
					// for negative chroma.
					data.Y[y][x] = (rY * r + gY * g + bY * b)/1000000 - 512 + 64;
					data.Cb[y][x] = (rCb * r + gCb * g + bCb * b)/1000000;
					data.Cr[y][x] = (rCr * r + gCr * g + bCr * b)/1000000;
				}
			}
			taskDone = true;
		}
	}
}
