/*
 * Each image is resolved as a classpath resource under the images folder and loaded once, when
 * ImageManager is first used, because all fields are static initialisers. Most go through
 * ImageCache and come back as SmartImage. The icon and tree-node images are plain ImageIcon
 * objects. Callers share these fields instead of loading the files themselves.
 */
package com.briberia.apps.hmp;

import com.briberia.apps.hmp.tools.ImageCache;

import javax.swing.ImageIcon;

/**
 * Loads all of the HMPUtility images.
 * 
 * 
 */
public class ImageManager {

	/**
	 * Has no leading slash, so Class.getResource resolves it against the package of ImageManager
	 * rather than the classpath root.
	 */
	private static String imagePath = "images/";

	// default no preview available image icon
	public static final ImageCache.SmartImage nopreviewThumb =
		ImageCache.getImage(ImageManager.class.getResource(imagePath + "nopreview.png"));

	public static final ImageCache.SmartImage audioThumb =
		ImageCache.getImage(ImageManager.class.getResource(imagePath + "audio.png"));

	public static final ImageCache.SmartImage mainThrobber =
		ImageCache.getImage(ImageManager.class.getResource(imagePath + "throbber.gif"));

	public static final ImageCache.SmartImage largeThrobber =
		ImageCache.getImage(ImageManager.class.getResource(imagePath + "throbber_large.gif"));

	public static final ImageCache.SmartImage smallThrobber =
		ImageCache.getImage(ImageManager.class.getResource(imagePath + "throbber_small.gif"));

	public static final ImageCache.SmartImage smallThrobber2 =
		ImageCache.getImage(ImageManager.class.getResource(imagePath + "throbber_small2.gif"));

	public static final ImageCache.SmartImage refreshSmall =
		ImageCache.getImage(ImageManager.class.getResource(imagePath + "refresh_small.png"));

	public static final ImageCache.SmartImage cueSmall =
		ImageCache.getImage(ImageManager.class.getResource(imagePath + "queue_small.png"));
	public static final ImageCache.SmartImage recSmall =
		ImageCache.getImage(ImageManager.class.getResource(imagePath + "rec_small.png"));
	
	/**
	 * ImageIcon built from a URL loads the image at once; JFrameAnimated takes its window icon
	 * from this field. A missing resource gives a null URL, which makes the ImageIcon constructor
	 * throw and class initialisation fail.
	 */
	public static final ImageIcon mirandaIcon =
		new ImageIcon(ImageManager.class.getResource(imagePath + "Miranda.gif"));

	/**
	 * The closed and open tree-node icons are built the same way and carry the same missing-file
	 * behaviour.
	 */
	public static final ImageIcon iconClosedTreeNode  =
		new ImageIcon(ImageManager.class.getResource(imagePath + "treenodeClosed.png"));
	public static final ImageIcon iconOpennedTreeNode =
		new ImageIcon(ImageManager.class.getResource(imagePath + "treenodeOpenned.png"));


} // ImageManager
