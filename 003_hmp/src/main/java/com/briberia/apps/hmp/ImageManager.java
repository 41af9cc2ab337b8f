/*
 * Loads the shared icons and images once, as static fields set when the class is first used, so
 * every caller reuses the same objects. Each resource is found through getResource, relative to
 * this class's package, under the images folder. Most are loaded through ImageCache as SmartImage
 * objects. The tree-node icons and one more icon are plain ImageIcon objects.
 */
package com.briberia.apps.hmp;

import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.tools.ImageCache.SmartImage;

import javax.swing.ImageIcon;

/**
 * This class holds reusable image cache instances. 
 *
 */

public class ImageManager {

	
	/**
	 * Must stay declared above the image fields, because static initializers run in text order and
	 * each image reads this path while the class initializes.
	 */
	private static String imagePath = "images/";
	
	public final static SmartImage nopreviewThumb = ImageCache.getImage(ImageManager.class.getResource(
	imagePath + "nopreview.png"));
	
	public final static SmartImage audioThumb = ImageCache.getImage(ImageManager.class.getResource(
			imagePath + "audio.png"));

	public final static SmartImage mainThrobber = ImageCache.getImage(ImageManager.class.getResource(
			imagePath + "throbber.gif"));

	public final static SmartImage largeThrobber = ImageCache.getImage(ImageManager.class.getResource(
			imagePath + "throbber_large.gif"));
	
	public final static SmartImage smallThrobber = ImageCache.getImage(ImageManager.class.getResource
	(imagePath + "throbber_small.gif"));

	public final static SmartImage smallThrobber2 = ImageCache.getImage(ImageManager.class.getResource(
			imagePath + "throbber_small2.gif"));

	public final static SmartImage refreshSmall = ImageCache.getImage(ImageManager.class.getResource(
			imagePath + "refresh_small.png"));
	
	
	public final static SmartImage cueSmall = ImageCache.getImage(ImageManager.class.getResource(
			imagePath + "queue_small.png"));
	
	
	public final static SmartImage recSmall = ImageCache.getImage(ImageManager.class.getResource(
			imagePath + "rec_small.png"));
	
	
	/**
	 * Unlike the SmartImage fields, these ImageIcon objects are built straight from the resource
	 * URL and do not go through ImageCache.
	 */
	public final static ImageIcon mirandaIcon  = new ImageIcon(ImageManager.class.getResource(
			imagePath + "Miranda.gif"));
	
	public final static ImageIcon iconClosedTreeNode  = new ImageIcon(ImageManager.class.getResource(
			imagePath + "treenodeClosed.png"));
	
	public final static ImageIcon iconOpennedTreeNode  = new ImageIcon(ImageManager.class.getResource(
			imagePath +  "treenodeOpenned.png"));
	

	public final static SmartImage windowsInfo = ImageCache.getImage(ImageManager.class.getResource(
			imagePath + "windows-info.png"));
	
	


}
