/*
 * Loads images from URLs or streams through the ImageIO readers, wraps them as Swing icons and
 * keeps them in a shared cache keyed by URL. getImage looks in the cache first; on a miss it opens
 * the connection and passes the stream to readImage. readImage returns a SimpleSmartImage for a
 * single frame, or an AnimatedGifImage over AnimatedGifData for several frames. Each
 * AnimatedGifImage runs its own thread that steps through the pre-composed frames and calls the
 * registered ImageListeners so views can repaint. optimizeImage and toBufferedImage convert pixel
 * data into forms suited to the default screen.
 */
package com.briberia.apps.hmp.tools;

import com.sun.imageio.plugins.gif.GIFImageMetadata;
import com.sun.imageio.plugins.gif.GIFImageReader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.log4j.Logger;

public class ImageCache {

	private static final Logger log = Logger.getLogger(ImageCache.class);

	static {
		// Makes ImageIO buffer input streams in memory instead of in temporary disk files.
		ImageIO.setUseCache(false);
	}

	/**
	 * URL keys are held strongly and image values softly, so the garbage collector may drop
	 * decoded images under memory pressure. A dropped entry reads as null and getImage then
	 * downloads it again.
	 */
	private static final Map map = Collections.synchronizedMap(new ReferenceMap(ReferenceMap.HARD, ReferenceMap.SOFT));

	/**
	 * When true, getImage ignores cache hits and reloads every URL, replacing the cached entry.
	 */
	private static boolean forceCacheUpdate = false;

	public static SmartImage getImage(URL url) {
		return getImage(url, null);
	}

	public interface ImageListener {
		public void imageChanged(SmartImage image);
	}

	/**
	 * Icon that also carries the source's last-modified time, can be drawn scaled into a box, and
	 * tells listeners when its picture changes.
	 */
	public interface SmartImage extends Icon {
		public long getLastModified();

		public void setLastModified(long l);

		public void addImageListener(ImageListener listener);

		public void removeImageListener(ImageListener listener);

		/**
		 * The implementations here stretch the image to exactly maxWidth by maxHeight without
		 * keeping the aspect ratio.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y, int maxWidth, int maxHeight);

		public void paintIcon(Component c, Graphics g, int x, int y, int maxWidth, int maxHeight, Color fillBColor);

		public BufferedImage getImage();

		/**
		 * In the implementations here, this ends an animation after its current pass and does
		 * nothing for still images.
		 */
		public void release();

	}

	private static abstract class AbstractSmartImage implements SmartImage {

		private long lastModified;

		private List listeners = new ArrayList();

		public long getLastModified() {
			return lastModified;
		}

		public void setLastModified(long lastModified) {
			this.lastModified = lastModified;
		}

		public void addImageListener(ImageListener listener) {
			if (listener != null)
				synchronized (listeners) {
					listeners.add(listener);
				}
		}

		public void removeImageListener(ImageListener listener) {
			if (listener != null)
				synchronized (listeners) {
					listeners.remove(listener);
				}
		}

		/**
		 * Calls each listener on the current thread while holding the list lock, so adds and
		 * removes from other threads wait until the round ends. For animations this is the
		 * animator thread, not the Swing event thread.
		 */
		protected void notifyListeners() {
			synchronized (listeners) {
				for (Iterator it = listeners.iterator(); it.hasNext();)
					((ImageListener) it.next()).imageChanged(this);
			}
		}

		protected abstract void flush();

	}

	static class AnimatedGifImage extends AbstractSmartImage {

		/**
		 * The frames are shared with every other AnimatedGifImage made from the same data; only
		 * the frame index and the loop flag belong to this instance.
		 */
		AnimatedGifData data;

		/**
		 * Stays 0 until the animator advances it, so an image that has not started paints its
		 * first frame.
		 */
		int currentImageIndex;

		boolean loopForever;

		boolean animationStarted = false;

		public AnimatedGifImage(AnimatedGifData data) {
			this.data = data;
			loopForever = data.loop;
		}

		/**
		 * The first call starts the animator thread even when listener is null, because the start
		 * does not depend on the add succeeding. Later calls only register, so each instance runs
		 * at most one thread.
		 */
		public void addImageListener(ImageListener listener) {
			super.addImageListener(listener);
			if (!animationStarted) {
				startAnimation();
				animationStarted = true;
			}
		}

		public void startAnimation() {

			// Each pass sets the index to 0 through images.length-1 in turn, notifies listeners,
			// then sleeps for that frame's delay. Example: three frames with delays 100, 100 and
			// 200 ms give a 400 ms pass. Another pass starts only while loopForever is set. An
			// interruption ends the thread with a console message; any other exception ends it
			// silently.
			Thread animator = new Thread(new Runnable() {
				public synchronized void run() {
					try {
						while (true) {
							currentImageIndex = -1;
							do {
								currentImageIndex++;
								notifyListeners();
								if (currentImageIndex >= data.delays.length || currentImageIndex < 0) {
									currentImageIndex = 0;
									Thread.sleep(data.delays[currentImageIndex]);
									break;
								}
								Thread.sleep(data.delays[currentImageIndex]);
							} while (currentImageIndex < data.images.length - 1);

							if (!loopForever)
								break;
						}
					} catch (InterruptedException e) {
						System.out.println("AnimatedGifImage.startAnimation.<Runnable>.run: " + e);
					} catch (Exception ignore) {
					}
				}
			}, "GIF Animator");

			animator.start();
		}

		public int getWidth(ImageObserver observer) {
			return data.width;
		}

		public int getHeight(ImageObserver observer) {
			return data.height;
		}

		public void paintIcon(Component c, Graphics g, int x, int y, int maxWidth, int maxHeight) {
			g.drawImage(getImage(), x, y, maxWidth, maxHeight, c);
		}

		public void paintIcon(Component c, Graphics g, int x, int y, int maxWidth, int maxHeight, Color fillBColor) {
			g.drawImage(getImage(), x, y, maxWidth, maxHeight, fillBColor, c);
		}

		public BufferedImage getImage() {
			return data.images[currentImageIndex];
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.drawImage(getImage(), x, y, c);
		}

		public int getIconWidth() {
			return data.width;
		}

		public int getIconHeight() {
			return data.height;
		}

		/**
		 * Stops the loop, then flushes the shared frames, which affects every other image built
		 * from the same data.
		 */
		protected void flush() {
			release();
			data.flush();
		}

		/**
		 * Only clears the flag, so the thread finishes its current pass and exits; the listeners
		 * stay registered.
		 */
		public void release() {
			loopForever = false;
		}

	}

	/**
	 * Decodes every frame of a multi-frame GIF once and composes each onto a full canvas the size
	 * of the first frame. The frames can then be painted directly, with no further disposal
	 * handling.
	 */
	static class AnimatedGifData {

		public static final int DISPOSAL_UNSPECIFIED = 0;

		public static final int DISPOSAL_DO_NOT_DISPOSE = 1;

		public static final int DISPOSAL_RESTORE_BACKGROUND_COLOR = 2;

		public static final int DISPOSAL_RESTORE_PREVIOUS = 3;

		private BufferedImage[] images;

		/**
		 * Per-frame display time in milliseconds, parallel to images.
		 */
		private int[] delays;

		private int width;

		private int height;

		private boolean loop = false;

		/**
		 * Precondition: the reader already has its input set and numImages is at least 1.
		 */
		public AnimatedGifData(ImageReader reader, ImageReadParam param, int numImages) throws IOException {

			BufferedImage firstImage = reader.read(0, param);
			width = firstImage.getWidth();
			height = firstImage.getHeight();
			images = new BufferedImage[numImages];
			delays = new int[numImages];

			images[0] = optimizeImage(firstImage);
			GIFImageMetadata metadata = (GIFImageMetadata) reader.getImageMetadata(0);
			// GIF delays count hundredths of a second, so multiplying by 10 gives milliseconds: 5
			// becomes 50 ms.
			delays[0] = metadata.delayTime * 10;

			// When frame i is composed, disposal holds the previous frame's method; it is
			// refreshed at the end of each iteration.
			int disposal = metadata.disposalMethod;
			BufferedImage last = null;

			if (disposal == DISPOSAL_DO_NOT_DISPOSE)
				last = firstImage;

			// Scans the application extensions from the end. The first one found with the matching
			// ID decides looping (first data byte 1) and ends the scan; with none, the animation
			// plays once.
			if (metadata.applicationIDs != null)
				for (int i = metadata.applicationIDs.size() - 1; i >= 0; i--) {
					String appId = new String((byte[]) metadata.applicationIDs.get(i));
					if ("NETSCAPE".equals(appId)) {
						byte[] data = (byte[]) metadata.applicationData.get(i);
						if (data[0] == 1)
							loop = true;
						break;
					}
				}

			for (int i = 1; i < numImages; i++) {
				BufferedImage image = reader.read(i, param);
				// The cast means the first frame must use an indexed colour model.
				images[i] = new BufferedImage(width, height, firstImage.getType(),
						(IndexColorModel) firstImage.getColorModel());
				metadata = (GIFImageMetadata) reader.getImageMetadata(i);
				// A frame with zero delay reuses the first frame's delay: stored delays 8, 0, 12
				// give 80, 80 and 120 ms.
				delays[i] = metadata.delayTime > 0 ? metadata.delayTime * 10 : delays[0];
				switch (disposal) {
					case DISPOSAL_DO_NOT_DISPOSE:
					case DISPOSAL_RESTORE_PREVIOUS:
						// last is set only after do-not-dispose frames, so the canvas starts from
						// the latest such frame or stays empty when there is none.
						if (last != null)
							images[i].getRaster().setRect(last.getData());
						break;
					case DISPOSAL_UNSPECIFIED:
					case DISPOSAL_RESTORE_BACKGROUND_COLOR:
					default:
						break;
				}
				// For background restore, the canvas starts as a copy of the first frame and the
				// new frame's raw pixels overwrite their rectangle, transparent ones included.
				if (disposal == DISPOSAL_RESTORE_BACKGROUND_COLOR) {
					images[i].getRaster().setRect(firstImage.getData());
					images[i].getRaster().setRect(metadata.imageLeftPosition, metadata.imageTopPosition,
							image.getData());
				}
				else {
					// Otherwise the frame is drawn at its offset through the composite below, so
					// its transparent pixels leave the canvas underneath visible.
					Graphics2D g2 = images[i].createGraphics();
					// copies only fully opaque source pixels onto the frame
					g2.setComposite(new Composite() {
						public CompositeContext createContext(final ColorModel srcColorModel,
								final ColorModel dstColorModel, final RenderingHints hints) {
							return new CompositeContext() {
								public void dispose() {
								}

								public void compose(final Raster src0, final Raster dstIn,
										final WritableRaster dstOut) {
									// dstIn is copied first so that the pixels the loop skips keep
									// the canvas underneath.
									if (dstIn != dstOut)
										dstOut.setDataElements(0, 0, dstIn);

									final int[] pixel = new int[src0.getNumBands()];

									final int startX = src0.getMinX();
									final int endX = startX + src0.getWidth();
									final int startY = src0.getMinY();
									final int endY = startY + src0.getHeight();

									for (int x = startX; x < endX; x++)
										for (int y = startY; y < endY; y++) {
											src0.getPixel(x, y, pixel);
											// The alpha comes from the first band read through the
											// source colour model, which for an indexed frame is
											// the palette index.
											final int alpha = srcColorModel.getAlpha(pixel[0]);
											if (alpha >= 255)
												dstOut.setPixel(x, y, pixel);
										}
								}
							};
						}
					});
					g2.drawImage(image, null, metadata.imageLeftPosition, metadata.imageTopPosition);
					g2.dispose();
				}
				// The optimized frame is the one a later frame copies as last.
				images[i] = optimizeImage(images[i]);
				disposal = metadata.disposalMethod;
				if (disposal == DISPOSAL_DO_NOT_DISPOSE)
					last = images[i];
			}
		}

		/**
		 * Each call makes a new view with its own frame index and thread over the same decoded
		 * frames.
		 */
		public SmartImage getImage() {
			return new AnimatedGifImage(this);
		}

		protected void flush() {
			for (int i = 0; i < images.length; i++)
				images[i].flush();
		}

	}

	/**
	 * Synchronized on the class, so reads are serialized with getImage.
	 */
	public static synchronized SmartImage readImageFromInputStream(InputStream in, String src) throws IOException {
		return readImage(ImageIO.createImageInputStream(in), src);
	}

	/**
	 * Returns null for a null URL or for any load failure, which is logged. Because the method is
	 * synchronized on the class, concurrent callers wait for each other's downloads.
	 */
	public static synchronized SmartImage getImage(URL url, ImageListener listener) {

		URLConnection conn = null;
		if (url == null)
			return null;
		String src = url.toString();

		// On a cache hit, an animation is returned as a fresh view, so that each caller animates
		// and releases separately.
		SmartImage image = (SmartImage) map.get(url);
		if (image == null || forceCacheUpdate) {

			try {
				conn = url.openConnection();

				try {
					// Bypasses the connection cache so a changed image is fetched again; a failure
					// here is only logged.
					conn.setUseCaches(false);
				}
				catch (Exception e) {
					log.error("getImage - could not disable caching: " + e);
				}

				// Zero when the server sends no last-modified value.
				long lastModified = conn.getLastModified();

				if (forceCacheUpdate) {

				}

				InputStream in = conn.getInputStream();
				image = readImageFromInputStream(in, src);
				in.close();
				if (image != null)
					image.setLastModified(lastModified);
				// A failed decode (null) is not cached, so the next call tries again.
				if (image != null)
					map.put(url, image);
			}
			catch (FileNotFoundException e) {
				log.error("getImage - image not found: " + url, e);
			}
			catch (Exception e) {
				log.error("getImage - ImageIO loading failed " + url, e);
			}
			finally {
				// Frees an HTTP connection whatever happened; other connection types are left as
				// they are.
				if (conn != null && conn instanceof HttpURLConnection)
					((HttpURLConnection) conn).disconnect();
			}

		}
		else if (image instanceof AnimatedGifImage)
			image = ((AnimatedGifImage) image).data.getImage();

		// The listener is added on both hit and miss; for an animation, this also starts its
		// thread.
		if (image != null)
			image.addImageListener(listener);

		return image;

	}

	/**
	 * Tries each reader ImageIO offers for the stream until one produces an image. Returns null
	 * when the format is unknown or no reader succeeds.
	 */
	public static SmartImage readImage(ImageInputStream in, String src) throws IOException {

		boolean isDebugEnabled = log.isDebugEnabled();

		Iterator iterator = ImageIO.getImageReaders(in);
		if (!iterator.hasNext()) {
			log.warn("readImage - no image reader, image format probably not supported: " + src);
			return null;
		}

		while (iterator.hasNext()) {
			ImageReader reader = (ImageReader) iterator.next();
			ImageReadParam param = reader.getDefaultReadParam();
			// Rewinds because an earlier reader may have consumed the stream. The input is not
			// forward-only, so getNumImages can search.
			in.seek(0);
			reader.setInput(in, false, false);

			// Only GIF readers may scan the whole stream to count frames. Other readers may answer
			// -1, which takes the single-image path.
			int numImages = reader.getNumImages(reader instanceof GIFImageReader);
			if (isDebugEnabled)
				log.debug("readImage - " + numImages + " image(s)");

			// Any multi-frame result goes to AnimatedGifData, which reads GIF metadata, so this
			// path expects a GIF reader.
			if (numImages > 1)
				return new AnimatedGifData(reader, param, numImages).getImage();
			else {

				// Non-GIF readers are bound again as forward-only and ignoring metadata, which is
				// all a single read of frame 0 needs.
				if (!(reader instanceof GIFImageReader))
					reader.setInput(in, true, true);

				BufferedImage image = null;
				try {
					image = reader.read(0, param);
				}
				catch (IllegalArgumentException e) {
					// A failed read moves on to the next reader, and only messages other than this
					// one are logged.
					if (!e.getMessage().equals("Empty region!")) {
						log.error("readImage - exception: " + e);
					}
					continue;
				}

				in.close();
				reader.dispose();

				if (image == null)
					continue;

				if (isDebugEnabled)
					log.debug("readImage - type=" + image.getType());
				return new SimpleSmartImage(image);
			}

		}

		return null;

	}

	public static void setForceCacheUpdate(boolean update) {
		forceCacheUpdate = update;
	}

	public static SmartImage remove(URL url) {
		return (SmartImage) map.remove(url);
	}

	public static boolean containsImage(URL url) {
		return map.containsKey(url);
	}

	public static void clearCache() {
		map.clear();
		log.debug("clearCache - cache cleared");
	}

	/**
	 * Returns a BufferedImage unchanged. Any other image is fully loaded through ImageIcon, then
	 * drawn into a new image of the same size.
	 */
	public static BufferedImage toBufferedImage(Image image) {

		if (image instanceof BufferedImage)
			return (BufferedImage) image;

		image = new ImageIcon(image).getImage();
		boolean hasAlpha = hasAlpha(image);

		BufferedImage bimage = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		try {
			// Screen-compatible images use bitmask transparency when alpha is present. In a
			// headless environment the exception is swallowed and a plain ARGB or RGB image is
			// made instead.
			int transparency = Transparency.OPAQUE;
			if (hasAlpha)
				transparency = Transparency.BITMASK;

			GraphicsDevice gs = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gs.getDefaultConfiguration();
			bimage = gc.createCompatibleImage(image.getWidth(null),
					image.getHeight(null), transparency);
		}
		catch (HeadlessException e) {
		}

		if (bimage == null) {
			int type = BufferedImage.TYPE_INT_RGB;
			if (hasAlpha)
				type = BufferedImage.TYPE_INT_ARGB;
			bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
		}

		Graphics g = bimage.createGraphics();

		// A null observer is enough because ImageIcon has already waited for loading.
		g.drawImage(image, 0, 0, null);
		g.dispose();

		return bimage;

	}

	/**
	 * Images with alpha whose pixels are not stored as ints, such as indexed frames, are redrawn
	 * into a screen-compatible image with the same transparency. All others are returned as they
	 * are.
	 */
	public static BufferedImage optimizeImage(BufferedImage image) {

		BufferedImage cooked = image;
		if (cooked.getColorModel().hasAlpha() && cooked.getColorModel().getTransferType() != DataBuffer.TYPE_INT) {
			GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
					.getDefaultConfiguration();

			cooked = gc.createCompatibleImage(cooked.getWidth(), cooked.getHeight(),
					image.getColorModel().getTransparency());
			Graphics2D g2d = (Graphics2D) cooked.getGraphics();
			// Src copies the alpha values instead of blending them onto the empty target.
			g2d.setComposite(AlphaComposite.Src);
			g2d.drawImage(image, 0, 0, null);
			g2d.dispose();
			return cooked;
		}
		return image;
	}


	public static boolean hasAlpha(Image image) {

		if (image instanceof BufferedImage)
			return ((BufferedImage) image).getColorModel().hasAlpha();

		// Grabs a single pixel without forcing RGB, so the grabber reports the image's own colour
		// model.
		PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
		try {
			pg.grabPixels();
		}
		catch (InterruptedException e) {
		}

		return pg.getColorModel().hasAlpha();

	}

	public static class SimpleSmartImage extends AbstractSmartImage {

		private Image image;

		public SimpleSmartImage(Image image) {
			if (image instanceof BufferedImage)
				image = optimizeImage((BufferedImage) image);
			this.image = image;
		}

		public void paintIcon(Component c, Graphics g, int x, int y, int maxWidth, int maxHeight) {
			g.drawImage(image, x, y, maxWidth, maxHeight, c);
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.drawImage(image, x, y, c);
		}

		public int getIconWidth() {
			return image.getWidth(null);
		}

		public int getIconHeight() {
			return image.getHeight(null);
		}

		public void paintIcon(Component c, Graphics g, int x, int y, int maxWidth, int maxHeight, Color fillBColor) {
			g.drawImage(image, x, y, maxWidth, maxHeight, fillBColor, c);
		}

		/**
		 * Returns the stored image itself when it is buffered; otherwise each call makes a new
		 * converted copy.
		 */
		public BufferedImage getImage() {
			return toBufferedImage(image);
		}

		public void flush() {
			image.flush();
		}

		/**
		 * Still images run no thread, and this class never notifies its listeners.
		 */
		public void release() {
		}

	}

}
