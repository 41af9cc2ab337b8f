/*
 * Base for file validators. Callers use startValidation, which delegates to the subclass's
 * doValidation; isExtension gives a case-insensitive suffix match.
 */
package com.briberia.apps.hmp.work.validation;

import com.briberia.apps.hmp.ui.panel.FileEntry;

public abstract class Validator {

	protected abstract boolean doValidation(FileEntry fileEntry);

	public boolean startValidation(FileEntry fileEntry) {
		return doValidation(fileEntry);
	}

	protected static boolean isExtension(String fileName, String extension) {
		String tmp = fileName.toLowerCase();
		return  tmp.endsWith(extension);
	}
}
