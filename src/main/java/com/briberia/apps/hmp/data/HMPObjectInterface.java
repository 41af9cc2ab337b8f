package com.briberia.apps.hmp.data;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * 
 * Interface common to CLIp data
 * 
 *
 */
public interface HMPObjectInterface {
	
	/**
	 * Get Unique object id.
	 * @return
	 */
    public int getUID();
    
    /**
     * Get human name of the Object.
     * @return
     */
    public String getName();
    
    /**
     * Get a readble description of the object.
     * @return
     */
    public String getDescription();

    
    /**
     * Get format number (format-style).
     * @return
     */
    public int getFormatNumber();
    

    /**
     * Get Format style as string. (ex.1080i_60)
     * @return
     */
    public String getFormatString();
	
    
	/**
	 * Get the time-stamp for the list in ms. Note that the precision 
	 * is determined by OS.
	 * @return time in ms since Jan 1 1970 GMT, or 0 if list does not exists
	 */
	public long getLastModified();
	
	
	
	/**
	 * The file list is returned as a Vector, not a List. Each Vector call is synchronized on its
	 * own, but iterating over it is not.
	 */
	public Vector<String> getFileList();
	
	
	/**
	 * Returns a java.util.Properties for this object.
	 */
	public Properties getNewProperties();
	
	
	/**
	 * Get the file extension for the attribute file.
	 * 
	 * @return
	 */
	public String getAttributeFileExtension();
	

	/**
	 * Get the list of all files extensions that are associated with a given HMP Object.
	 * This is usually <tt>attributeFileExtension</tt> plus vocabularies.
	 * 
	 * @return a <code>List</code> of all extensions
	 */
	public List<String> getAllFileExtensionAssociated();
	
	
	/**
	 * Get folder of attribute.
	 * @return
	 */
	public String getFolder();
}
