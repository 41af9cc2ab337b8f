/*
 * Loads images from URLs or streams through ImageIO and keeps them in a shared map keyed by URL,
 * whose values are held softly so the garbage collector may drop them under memory pressure.
 * getImage looks in the map first, otherwise opens a connection, passes the stream to readImage
 * and stores the result. readImage tries each matching reader and yields a SimpleSmartImage for a
 * single frame, or, for several frames, an AnimatedGifImage backed by an AnimatedGifData that may
 * be shared. Every SmartImage is an Icon with ImageListener callbacks; an animated image starts a
 * frame-stepping thread on its first addImageListener call and notifies listeners at each frame.
 * The static helpers turn any Image into a BufferedImage and redraw some alpha images into a
 * screen-compatible format.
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

    /** key = URL, value = SmartImage */
    private static final Map map;

    /**
     * When true, getImage reopens the connection even for a cached URL and reloads only if the
     * server's last-modified time differs from the stored one; the flag is static, so it applies
     * to every caller until reset.
     */
    private static boolean forceCacheUpdate = false;

    static {
        // Turns off ImageIO's disk-backed stream cache, so createImageInputStream buffers in
        // memory instead of writing temporary files.
        ImageIO.setUseCache(false);
        // Keys are held strongly and values softly, so a cached image can disappear and a later
        // lookup then returns null and triggers a reload. The synchronized wrapper covers remove,
        // containsImage and clearCache, which do not take the class lock that getImage uses.
        map = Collections.synchronizedMap(new ReferenceMap(ReferenceMap.HARD, ReferenceMap.SOFT));
    }

    public static SmartImage getImage(URL url)
    {
        return getImage(url, null);
    }

    /**
     * Takes the same class lock as getImage, so only one image is decoded at a time. The key only
     * appears in log messages inside readImage.
     */
    public static synchronized SmartImage readImageFromInputStream(InputStream input, String key) throws IOException
    {
        ImageInputStream stream = ImageIO.createImageInputStream(input);
        return readImage(stream, key);
    }

    /**
     * Returns null for a null URL or when loading fails, and load errors are logged rather than
     * thrown. The listener is registered on whatever image is returned, cached or new.
     */
    public static synchronized SmartImage getImage(URL url, ImageListener l)
    {
        if (url == null)
            return null;
        String urlString = url.toString();
        URLConnection con = null;
        SmartImage image = (SmartImage) map.get(url);
        if (image == null || forceCacheUpdate)
        {
            try
            {
                con = url.openConnection();
                try
                {
                    // Asks the connection not to answer from a protocol-level cache, so a reload
                    // sees current data. A failure here is only logged, and loading goes on.
                    con.setUseCaches(false);
                }
                catch (Exception e)
                {
                    log.error("getImage - could not disable caching: " + e);
                }
                // URLConnection reports 0 when the server sends no last-modified header. In that
                // case a forced update compares 0 with the stored value.
                long lastMod = con.getLastModified();
                // With forceCacheUpdate false this branch was entered only because image is null,
                // so the condition holds. With it true, a cached image stamped 1000 against a
                // server value of 2000 is reloaded, while equal stamps keep the cached object.
                if (false == forceCacheUpdate || image == null || image.getLastModified() != lastMod)
                {
                    InputStream input = con.getInputStream();
                    image = readImageFromInputStream(input, urlString);
                    input.close();
                    if (image != null)
                    {
                        image.setLastModified(lastMod);
                    }
                }
                // Also re-puts a cached image kept after a forced check, which refreshes its entry
                // in the map.
                if (image != null)
                {
                    map.put(url, image);
                }
            }
            catch (FileNotFoundException e)
            {
                log.error("getImage - image not found: " + url, e);
            }
            catch (Exception e)
            {
                log.error("getImage - ImageIO loading failed " + url, e);
            }
            finally
            {
                // Only HTTP connections are explicitly disconnected to free the socket; other
                // protocols are left to the connection itself.
                if (con != null && con instanceof HttpURLConnection)
                {
                    ((HttpURLConnection) con).disconnect();
                }
            }
        }
        else if (image instanceof AnimatedGifImage)
        {
            // Each caller of a cached animated GIF gets a new AnimatedGifImage over the same
            // decoded frames. That view has its own frame index, listener list and animation
            // thread.
            image = ((AnimatedGifImage) image).data.getImage();
        }
        if (image != null)
        {
            // AbstractSmartImage ignores a null listener, but AnimatedGifImage starts its
            // animation on the first call even when l is null.
            image.addImageListener(l);
        }
        return image;
    }

    /**
     * Tries every ImageReader that claims the stream, one after another, and the first one that
     * produces a frame decides the result. Returns null when no reader matches or every reader
     * fails.
     */
    public static SmartImage readImage(ImageInputStream stream, String urlString) throws IOException
    {
        boolean debug = log.isDebugEnabled();
        // create an image reader
        Iterator readers = ImageIO.getImageReaders(stream);
        if (readers.hasNext() == false)
        {
            log.warn("readImage - no image reader, image format probably not supported: " + urlString);
        }
        else
        {
            while (readers.hasNext())
            {
                ImageReader reader = (ImageReader) readers.next();

                ImageReadParam param = reader.getDefaultReadParam();
                // Rewinds because the reader lookup or a previous failed reader may have moved the
                // stream position.
                stream.seek(0);

                // determine number of images
                boolean gif = reader instanceof GIFImageReader;
                // seekForwardOnly false keeps earlier positions reachable, so frames can be read
                // by index in any order.
                reader.setInput(stream, false, false);
                int numImages = reader.getNumImages(gif);
                if (debug)
                {
                    log.debug("readImage - " + numImages + " image(s)");
                }

                // Every frame is decoded up front by AnimatedGifData before the view is returned.
                if (numImages > 1)
                {
                    // create animated GIF image
                    return (new AnimatedGifData(reader, param, numImages)).getImage();
                }
                else
                {
                    if (gif == false)
                    {
                        // For non-GIF readers the input is set again as seek-forward-only, with
                        // metadata ignored, since only frame 0 is read.
                        reader.setInput(stream, true, true);
                    }
                    BufferedImage bufferedImage = null;
                    try
                    {
                        bufferedImage = reader.read(0, param);
                    }
                    catch (IllegalArgumentException e)
                    {
                        // An exception whose message is "Empty region!" is skipped silently and
                        // any other is logged. In both cases the loop moves on to the next reader.
                        if (e.getMessage().equals("Empty region!") == false)
                        {
                            log.error("readImage - exception: " + e);
                        }
                        continue;
                    }
                    // Once a frame has been read, the stream is closed and the reader disposed, so
                    // the stream is finished after this point.
                    stream.close();
                    reader.dispose();
                    if (bufferedImage == null)
                    {
                        continue;
                    }
                    if (debug)
                    {
                        log.debug("readImage - type=" + bufferedImage.getType());
                    }
                    return new SimpleSmartImage(bufferedImage);
                }
            }
        }
        return null;
    }

    public static void setForceCacheUpdate( boolean forceUpdate )
    {
    	forceCacheUpdate = forceUpdate;
    }

    public static SmartImage remove(URL url)
    {
        return (SmartImage) map.remove(url);
    }

    public static boolean containsImage(URL url)
    {
        return map.containsKey(url);
    }

    /**
     * Clears the cache.
     */
    public static void clearCache()
    {
        map.clear();
        log.debug("clearCache - cache cleared");
    }

    /**
     * Wraps one still image. Nothing in this class calls notifyListeners, so its listeners are
     * stored but never called back.
     */
    public static class SimpleSmartImage extends AbstractSmartImage
    {
        private Image image;

        public SimpleSmartImage(Image image)
        {
            super();
            this.image = image;
            // Only BufferedImages go through optimizeImage. Other Image types are stored as given
            // and converted again on every getImage call.
            if (image instanceof BufferedImage)
            {
                this.image = optimizeImage((BufferedImage) image);
            }
        }

        public void paintIcon(Component c, Graphics g, int x, int y, int w, int h)
        {
            g.drawImage(image, x, y, w, h, c);
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.drawImage(image, x, y, c);
        }

        @Override
        public int getIconWidth()
        {
            // Passing a null observer means a non-BufferedImage that has not finished loading may
            // report -1.
            return image.getWidth(null);
        }

        @Override
        public int getIconHeight()
        {
            return image.getHeight(null);
        }

        @Override
        public void paintIcon(Component arg0, Graphics arg1, int arg2, int arg3, int arg4, int arg5, Color arg6)
        {
            // The colour argument fills transparent pixels, and the image is scaled to the given
            // width and height.
            arg1.drawImage(this.image, arg2, arg3, arg4, arg5, arg6, arg0);
        }

        @Override
        public BufferedImage getImage()
        {
            // A BufferedImage comes back as the same instance, so drawing on it changes what this
            // icon paints.
            return toBufferedImage(image);
        }

        @Override
        public void flush()
        {
            image.flush();
        }

        public void release()
        {
        }
    }

    /**
     * An Icon with extra paint variants for scaling and a background colour, a last-modified stamp
     * compared by the cache, and listeners told when the picture changes.
     */
    public static interface SmartImage extends Icon
    {
        public long getLastModified();

        public void setLastModified(long lastModified);

        public void addImageListener(ImageListener l);

        public void removeImageListener(ImageListener l);

        public abstract void paintIcon(Component c, Graphics g, int x, int y, int w, int h);

        public abstract void paintIcon(Component arg0, Graphics arg1, int arg2, int arg3, int arg4, int arg5, Color arg6);

        public abstract BufferedImage getImage();

        /**
         * Call only if you no longer use this image in any component!
         */
        public abstract void release();
    }

    /**
     * Decodes every frame of a GIF into a full canvas, composing each frame over the earlier ones
     * according to the previous frame's disposal method. It also records each frame's delay in
     * milliseconds and whether the animation loops.
     */
    static class AnimatedGifData
    {
        /**
         * These values follow the disposal method field of the GIF graphic control extension.
         */
        public static final int DISPOSAL_UNSPECIFIED = 0;
        public static final int DISPOSAL_DO_NOT_DISPOSE = 1;
        public static final int DISPOSAL_RESTORE_BACKGROUND_COLOR = 2;
        public static final int DISPOSAL_RESTORE_PREVIOUS = 3;

        /**
         * images[i] holds the composed canvas for frame i, and every entry has frame 0's width and
         * height.
         */
        private BufferedImage[] images;
        private int[] delays;
        private int width, height;

        /**
         * Set when the NETSCAPE application extension's first data byte equals 1.
         */
        private boolean loop = false;

        public AnimatedGifData(ImageReader gifReader, ImageReadParam irp, int numImages) throws IOException
        {
            // The first frame's size becomes the canvas size for every composed frame.
            BufferedImage image0 = gifReader.read(0, irp);
            width = image0.getWidth();
            height = image0.getHeight();
            images = new BufferedImage[numImages];
            delays = new int[numImages];
            BufferedImage currentImage = image0;
            images[0] = optimizeImage(image0);
            GIFImageMetadata metadata = (GIFImageMetadata) gifReader.getImageMetadata(0);
            // GIF delays are in hundredths of a second, so multiplying by 10 gives milliseconds;
            // for example, 5 becomes 50 ms.
            delays[0] = metadata.delayTime * 10;
            int prevDisposalMethod = metadata.disposalMethod;
            // Holds the frame to restore from, and is only set after a frame whose disposal is
            // do-not-dispose.
            BufferedImage previousImage = prevDisposalMethod == DISPOSAL_DO_NOT_DISPOSE ? image0 : null;
            if (metadata.applicationIDs != null)
            {
                // Scans the application extensions from last to first and stops at the first
                // NETSCAPE one.
                for (int i = metadata.applicationIDs.size() - 1; i >= 0; i--)
                {
                    if ("NETSCAPE".equals(new String((byte[]) metadata.applicationIDs.get(i))))
                    {
                        if (((byte[]) metadata.applicationData.get(i))[0] == 1)
                        {
                            loop = true;
                        }
                        break;
                    }
                }
            }
            for (int i = 1; i < numImages; i++)
            {
                BufferedImage image = gifReader.read(i, irp);
                // currentImage is never reassigned, so every canvas reuses frame 0's image type
                // and indexed palette.
                images[i] = new BufferedImage(width, height, currentImage.getType(), (IndexColorModel) currentImage.getColorModel());
                metadata = (GIFImageMetadata) gifReader.getImageMetadata(i);
                // A zero or negative delay falls back to frame 0's delay; for example, frame 0 at
                // 100 ms and frame 3 with delay 0 gives frame 3 100 ms.
                delays[i] = metadata.delayTime <= 0 ? delays[0] : metadata.delayTime * 10;
                // For do-not-dispose and restore-previous, the canvas starts from previousImage,
                // the last frame kept by do-not-dispose. For the other methods it starts blank.
                switch (prevDisposalMethod)
                {
                    case DISPOSAL_DO_NOT_DISPOSE:
                    case DISPOSAL_RESTORE_PREVIOUS:
                        if (previousImage != null)
                        {
                            images[i].getRaster().setRect(previousImage.getData());
                        }
                        break;
                    case DISPOSAL_UNSPECIFIED:
                    case DISPOSAL_RESTORE_BACKGROUND_COLOR:
                }
                if (prevDisposalMethod == DISPOSAL_RESTORE_BACKGROUND_COLOR)
                {
                    // Restore-background starts from frame 0 and then overwrites the frame's
                    // rectangle with the raw frame raster, transparent entries included.
                    images[i].getRaster().setRect(currentImage.getData());
                    images[i].getRaster().setRect(metadata.imageLeftPosition, metadata.imageTopPosition, image.getData());
                }
                else
                {
                    // Any other disposal draws the frame through a composite that copies only
                    // fully opaque pixels, so the frame's transparent pixels leave the canvas
                    // underneath visible.
                    Graphics2D g2d = images[i].createGraphics();
                    g2d.setComposite(new Composite()
                    {
                        @Override
                        @SuppressWarnings("all")
                        public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints)
                        {
                            return new CompositeContext()
                            {
                                @Override
                                public void dispose()
                                {
                                }

                                @Override
                                public void compose(Raster src, Raster dstIn, WritableRaster dstOut)
                                {
                                    // When the input and output rasters differ, the output first
                                    // gets the existing canvas, so pixels that are skipped keep
                                    // their old value.
                                    if (dstIn != dstOut)
                                    {
                                        dstOut.setDataElements(0, 0, dstIn);
                                    }
                                    int[] pix = new int[src.getNumBands()];
                                    int minX = src.getMinX();
                                    int maxX = minX + src.getWidth();
                                    int minY = src.getMinY();
                                    int maxY = minY + src.getHeight();
                                    // copy only fully opaque source pixels
                                    for (int x = minX; x < maxX; x++)
                                    {
                                        for (int y = minY; y < maxY; y++)
                                        {
                                            src.getPixel(x, y, pix);
                                            // src is treated as one indexed band, so pix[0] is a
                                            // palette index and its alpha tells whether the pixel
                                            // is the transparent colour.
                                            if (srcColorModel.getAlpha(pix[0]) >= 255)
                                            {
                                                dstOut.setPixel(x, y, pix);
                                            }
                                        }
                                    }
                                }
                            };
                        }
                    });

                    // Draws the frame at its offset within the canvas.
                    g2d.drawImage(image, null, metadata.imageLeftPosition, metadata.imageTopPosition);
                    g2d.dispose();
                }
                // The optimized copy replaces the canvas, so previousImage below refers to that
                // copy.
                images[i] = optimizeImage(images[i]);
                // This frame's disposal method decides how the next canvas starts.
                prevDisposalMethod = metadata.disposalMethod;
                if (prevDisposalMethod == DISPOSAL_DO_NOT_DISPOSE)
                {
                    previousImage = images[i];
                }
            }
        }

        /**
         * Every call creates an independent view over the same frames.
         */
        public SmartImage getImage()
        {
            return new AnimatedGifImage(this);
        }

        /**
         * Flushes the shared frames, which affects every view built from this data.
         */
        protected void flush()
        {
            for (int i = 0; i < images.length; i++)
            {
                images[i].flush();
            }
        }
    }

    /**
     * A view over AnimatedGifData that advances currentImageIndex on its own thread and notifies
     * listeners at each frame so components can repaint.
     */
    static class AnimatedGifImage extends AbstractSmartImage
    {
        AnimatedGifData data;
        /**
         * Starts at 0, so painting before the animation thread runs shows frame 0.
         */
        int currentImageIndex;
        boolean loopForever;
        /**
         * Ensures each view starts only one animation thread.
         */
        boolean animationStarted = false;

        public AnimatedGifImage(AnimatedGifData data)
        {
            super();
            this.data = data;
            loopForever = data.loop;
        }

        @Override
        public void addImageListener(ImageListener l)
        {
            super.addImageListener(l);
            if (animationStarted == false)
            {
                startAnimation();
                animationStarted = true;
            }
        }

        /**
         * Each call starts another thread; addImageListener guards against repeats with
         * animationStarted.
         */
        public void startAnimation()
        {
            Thread t = new Thread(new Runnable()
            {
                @Override
                public synchronized void run()
                {
                    try
                    {
                        while (true)
                        {
                            // Example with 3 frames: the index goes 0, 1, 2, and for each one
                            // listeners are notified and the thread sleeps for that frame's delay.
                            // After frame 2 the thread either ends or restarts at 0.
                            currentImageIndex = -1;
                            while (true)
                            {
                                currentImageIndex++;
                                notifyListeners();
                                if (currentImageIndex < data.delays.length && currentImageIndex >= 0)
                                {
                                    Thread.sleep(data.delays[currentImageIndex]);
                                    // Every frame except the last continues straight to the next
                                    // one.
                                    if (currentImageIndex < data.images.length - 1)
                                    {
                                        continue;
                                    }
                                }
                                else
                                {
                                    currentImageIndex = 0;
                                    Thread.sleep(data.delays[currentImageIndex]);
                                }
                                // release clears loopForever, so the thread ends after the current
                                // pass and leaves the last frame showing.
                                if (!loopForever)
                                {
                                    return;
                                }
                                break;
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt ends the animation with a console message; any other
                        // exception ends it silently.
                        System.out.println("AnimatedGifImage.startAnimation.<Runnable>.run: " + e);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }, "GIF Animator");
            t.start();
        }

        public int getWidth(ImageObserver observer)
        {
            return data.width;
        }

        public int getHeight(ImageObserver observer)
        {
            return data.height;
        }

        public void paintIcon(Component c, Graphics g, int x, int y, int w, int h)
        {
            g.drawImage(getImage(), x, y, w, h, c);
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y, int w, int h, Color background)
        {
            g.drawImage(getImage(), x, y, w, h, background, c);
        }

        @Override
        public BufferedImage getImage()
        {
            // Returns the shared frame object, not a copy.
            return data.images[currentImageIndex];
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.drawImage(getImage(), x, y, c);
        }

        @Override
        public int getIconWidth()
        {
            return data.width;
        }

        @Override
        public int getIconHeight()
        {
            return data.height;
        }

        @Override
        protected void flush()
        {
            // Stops looping, then flushes the frame images shared with other views of the same
            // data.
            release();
            data.flush();
        }

        public void release()
        {
            // The thread does not stop at once; it finishes the current pass before ending.
            loopForever = false;
        }
    }

    /** This interface defines a callback method, which is called if the image changes over time. */
    public static interface ImageListener
    {
        /**
         * Called on the GIF Animator thread while the image's listener list is locked, so Swing
         * work belongs on the event dispatch thread.
         */
        public void imageChanged(SmartImage image);
    }

    /**
     * Holds the last-modified stamp and listener list used by both implementations; the list is
     * guarded by its own monitor.
     */
    private static abstract class AbstractSmartImage implements SmartImage
    {
        private long lastModified;
        private List listeners = new java.util.ArrayList();

        public long getLastModified()
        {
            return lastModified;
        }

        public void setLastModified(long lastModified)
        {
            this.lastModified = lastModified;
        }

        public void addImageListener(ImageListener l)
        {
            if (l != null)
            {
                synchronized (listeners)
                {
                    listeners.add(l);
                }
            }
        }

        public void removeImageListener(ImageListener l)
        {
            if (l != null)
            {
                synchronized (listeners)
                {
                    listeners.remove(l);
                }
            }
        }

        /**
         * Runs every listener while holding the list lock, so add and remove from other threads
         * wait. A listener that changes this list from inside imageChanged makes the ArrayList
         * iterator throw ConcurrentModificationException.
         */
        protected void notifyListeners()
        {
            synchronized (listeners)
            {
                for (Iterator it = listeners.iterator(); it.hasNext();)
                {
                    ((ImageListener) it.next()).imageChanged(this);
                }
            }
        }

        protected abstract void flush();
    }

    /**
     * A BufferedImage is returned as is. Any other image is fully loaded, painted into a
     * screen-compatible image or, with no screen, into an INT_RGB or INT_ARGB image.
     */
    public static BufferedImage toBufferedImage(Image image)
    {
        if (image instanceof BufferedImage)
        {
            return (BufferedImage) image;
        }

        // This code ensures that all the pixels in the image are loaded
        image = (new ImageIcon(image)).getImage();

        // Determine if the image has transparent pixels
        boolean hasAlpha = ImageCache.hasAlpha(image);

        // Create a buffered image with a format that's compatible with the
        // screen
        BufferedImage bimage = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        try
        {
            // Determine the type of transparency of the new buffered image
            int transparency = Transparency.OPAQUE;
            if (hasAlpha)
            {
                // BITMASK keeps only fully opaque or fully transparent pixels, so partial alpha is
                // lost.
                transparency = Transparency.BITMASK;
            }

            // Create the buffered image
            GraphicsDevice gs = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();
            bimage = gc.createCompatibleImage(image.getWidth(null), image.getHeight(null), transparency);
        }
        catch (HeadlessException e)
        {
        } // No screen

        // bimage is still null here when there is no screen and the HeadlessException was caught.
        if (bimage == null)
        {
            // Create a buffered image using the default color model
            int type = BufferedImage.TYPE_INT_RGB;
            if (hasAlpha)
            {
                type = BufferedImage.TYPE_INT_ARGB;
            }
            bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        }

        // Copy image to buffered image
        Graphics g = bimage.createGraphics();

        // Paint the image onto the buffered image
        g.drawImage(image, 0, 0, null);
        g.dispose();

        return bimage;
    }

    /**
     * Only images with alpha whose colour model does not use int transfer are redrawn. An indexed
     * GIF with a transparent entry (byte transfer) is converted, while an INT_ARGB image is
     * returned unchanged.
     */
    public static BufferedImage optimizeImage(BufferedImage bufferedImage)
    {
        BufferedImage buffImage = bufferedImage;
        if (buffImage.getColorModel().hasAlpha() && buffImage.getColorModel().getTransferType() != DataBuffer.TYPE_INT)
        {
            buffImage = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
                    .createCompatibleImage(buffImage.getWidth(), buffImage.getHeight(), buffImage.getColorModel().getTransparency());
            Graphics2D g2d = (Graphics2D) buffImage.getGraphics();
            // Src copies pixels together with their alpha instead of blending them onto the new
            // image's initial contents.
            g2d.setComposite(AlphaComposite.Src);
            g2d.drawImage(bufferedImage, 0, 0, null);
            g2d.dispose();
        }
        return buffImage;
    }

    public static boolean hasAlpha(Image image)
    {
        // If buffered image, the color model is readily available
        if (image instanceof BufferedImage)
        {
            BufferedImage bimage = (BufferedImage) image;
            return bimage.getColorModel().hasAlpha();
        }

        // Use a pixel grabber to retrieve the image's color model;
        // grabbing a single pixel is usually sufficient
        PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
        try
        {
            // An interrupt is ignored and the colour model is read anyway.
            pg.grabPixels();
        }
        catch (InterruptedException e)
        {
        }

        // Get the image's color model
        ColorModel cm = pg.getColorModel();
        return cm.hasAlpha();
    }

}
