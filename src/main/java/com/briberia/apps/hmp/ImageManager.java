/*
 * Loads the shared images and icons once, as static constants, when the class is first used, so
 * all screens reuse the same objects. Most are SmartImage objects from ImageCache; the Miranda
 * logo and the two tree node icons are plain ImageIcons.
 */
package com.briberia.apps.hmp;

import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.tools.ImageCache.SmartImage;

import javax.swing.ImageIcon;

public class  ImageManager
{
	// Here we created a class for holding shared images for the application all
	// images in this class are singleton cached images
	
	private static String	imagePath				= "images/";
	
	/**
	 * imagePath is declared above these constants, so it is already set when they are initialized;
	 * moving it below them would make each path start with "null". The relative path is resolved
	 * from this class's package on the classpath.
	 */
	public static final SmartImage nopreviewThumb = ImageCache
			.getImage(ImageManager.class.getResource(imagePath + "nopreview.png"));
	
	public static final SmartImage audioThumb = ImageCache.getImage(ImageManager.class
			.getResource(imagePath + "audio.png"));
	
	public static final SmartImage mainThrobber  = ImageCache.getImage(ImageManager.class 
			.getResource(imagePath + "throbber.gif"));
	
	public static final SmartImage largeThrobber  = ImageCache.getImage(ImageManager.class 
			.getResource(imagePath + "throbber_large.gif"));
	
	public static final SmartImage smallThrobber  = ImageCache.getImage(ImageManager.class 
			.getResource(imagePath + "throbber_small.gif"));
	
	public static final SmartImage smallThrobber2  = ImageCache.getImage(ImageManager.class 
			.getResource(imagePath + "throbber_small2.gif"));
	
	public static final SmartImage refreshSmall  = ImageCache.getImage(ImageManager.class 
			.getResource(imagePath + "refresh_small.png"));
	
	public static final SmartImage cueSmall  = ImageCache.getImage(ImageManager.class 
			.getResource(imagePath + "queue_small.png"));
	
	public static final SmartImage recSmall  = ImageCache.getImage(ImageManager.class 
			.getResource(imagePath + "rec_small.png"));
	
	/**
	 * A plain ImageIcon, used by JFrameAnimated as the window icon.
	 */
	public static final ImageIcon mirandaIcon  = new ImageIcon(ImageManager.class 
			.getResource(imagePath + "Miranda.gif"));
	
	public static final ImageIcon iconClosedTreeNode  = new ImageIcon(ImageManager.class 
			.getResource(imagePath + "treenodeClosed.png"));
	
	public static final ImageIcon iconOpennedTreeNode  = new ImageIcon(ImageManager.class 
			.getResource(imagePath + "treenodeOpenned.png"));
	
	public static final SmartImage windowsInfo = ImageCache.getImage(ImageManager.class 
			.getResource(imagePath + "windows-info.png"));
	
	public static final SmartImage sliderThumb = ImageCache.getImage(ImageManager.class
			.getResource(imagePath + "sliderthumb.png"));
	
	public static final SmartImage toneStatusImage = ImageCache.getImage(ImageManager.class
			.getResource(imagePath + "ToneStatus_OK.png"));
}
