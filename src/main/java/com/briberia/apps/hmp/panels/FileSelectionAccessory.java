/*
 * Interface for a component that is handed a File and can clear its selection.
 */
package com.briberia.apps.hmp.panels;

import java.io.File;

public interface FileSelectionAccessory {
	void setFile(File ffile);

	void clearSelection();
}
