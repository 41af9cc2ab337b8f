/*
 * Wraps one file with a validator, a list of posted messages and two flags, so a UI can show
 * validation results per file. getEntries builds one entry per file, all sharing the same
 * validator. validate() runs the validator only when the file exists and is a regular file,
 * passing the entry itself so the validator can post messages through addMessage. getTooltip then
 * renders those messages as an HTML list. The messages list is guarded by the instance lock; the
 * flags and other fields are not.
 */
package com.briberia.apps.hmp.ui.panel;

import com.briberia.apps.hmp.work.validation.Validator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FileEntry
{
	private static final Logger	log			= Logger.getLogger(FileEntry.class);

	/**
	 * Null until the first addMessage creates it.
	 */
	private List<String>		messages;

	/**
	 * Get an array of file entries represented by an array of files.
	 * 
	 * The same validator is used for all files.
	 * 
	 * @param files
	 *            An array of Files.
	 * @param validator
	 * @return
	 */
	public static FileEntry[] getEntries(File[] files, Validator validator)
	{
		// The result has the same length and order as the input; null elements are passed to the
		// constructor unchanged.
		FileEntry[] entries = new FileEntry[files.length];
		for (int i = 0; i < files.length; i++)
		{
			entries[i] = new FileEntry(files[i], validator);
		}
		return entries;
	}

	private File file;
	protected boolean valid = false;
	protected boolean validated = false;
	private Validator validator;
	private FileEntry[] embeddedEntry;

	/**
	 * Constructor takes no arguments.
	 * 
	 * Invoke setFile().
	 */
	public FileEntry()
	{
	}

	public FileEntry(File file, Validator validator)
	{
		this.validator = validator;
		setFile(file);
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	public File getFile()
	{
		return this.file;
	}

	public String getPath()
	{
		return (this.file != null ? this.file.getAbsolutePath() : "Path is not known!");
	}

	public String getFilename()
	{
		return (this.file != null ? this.file.getName() : "n/a");
	}

	/**
	 * Get messages posted for this file entry.
	 * 
	 * @return
	 */
	public synchronized String[] getMessages()
	{
		// Null is returned, not an empty array, when nothing was posted; getTooltip checks for
		// both cases.
		String[] messages = null;
		if (this.messages != null)
		{
			// toArray gives a new array, so callers don't see later additions.
			messages = this.messages.toArray(new String[0]);
		}
		return messages;
	}

	/**
	 * Add a message to the collection of messages associated with this file entry.
	 * 
	 * @param message
	 */
	public synchronized void addMessage(String message)
	{
		if (this.messages == null)
		{
			this.messages = new ArrayList<String>();
		}
		this.messages.add(message);
	}

	public Validator getValidator()
	{
		return this.validator;
	}

	public void setValidator(Validator validator)
	{
		this.validator = validator;
	}

	public FileEntry[] getEmbeddedEntry()
	{
		return this.embeddedEntry;
	}

	public void setEmbeddedEntry(FileEntry[] embeddedEntry)
	{
		this.embeddedEntry = embeddedEntry;
	}

	public String getTooltip()
	{
		StringBuilder buf = new StringBuilder();
		String[] messages = null;

		messages = getMessages();

		buf.append("<html>");
		if (messages != null && messages.length > 0)
		{
			buf.append("<b>Validation results...</b>");
			buf.append("<ul>");
			for (int i = 0; i < messages.length; i++)
			{
				buf.append("<li>");
				buf.append(messages[i]);
				buf.append("</li>");
			}
			buf.append("</ul>");
		}
		else
		{
			buf.append("<b>No errors were encountered during validation!</b>");
		}
		buf.append("</html>");

		return buf.toString();
	}

	public boolean isValidated()
	{
		return this.validated;
	}

	public boolean isValid()
	{
		return valid;
	}

	public void validate()
	{
		// A null, missing or non-regular file skips the validator and leaves valid at its prior
		// value.
		if (isFileValid())
		{
			if (this.validator != null)
			{
				log.debug("validate - Using validator");
				// The validator receives this entry, so it can post messages onto it during the
				// run.
				this.valid = this.validator.startValidation(this);
				log.debug("Validating file '" + this.file + "', valid = " + this.valid);
			}
			else
			{
				log.error("No validator found for file " + getFile());
				this.valid = false;
			}
		}
		// Set on every call whatever the outcome, so it means "attempted", not "passed".
		validated = true;
	}

	protected boolean isFileValid()
	{
		return (this.file != null && this.file.exists() && this.file.isFile());
	}
}
