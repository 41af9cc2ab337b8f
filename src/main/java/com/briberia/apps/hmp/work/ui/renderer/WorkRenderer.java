package com.briberia.apps.hmp.work.ui.renderer;

import javax.swing.ListCellRenderer;

/**
 * Generic interface to incorporate known renders for work types.
 */
public interface WorkRenderer extends ListCellRenderer {

	/**
	 * Set the name of the renderer  
	 */
	public void setName(String name);
 
	/**
	 * Retrieve the name of the renderer
	 */
	public String getName();

}
