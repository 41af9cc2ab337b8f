package com.briberia.apps.hmp.ui.panel;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A chooser filter that accepts directories and files whose path ends in one of a list of
 * extensions, or every file when built as the all-files filter.
 */
public class ExtensionFilter extends FileFilter
{
	/**
	 * All files file filter.
	 */
	public static final ExtensionFilter	ALL_FILES				= getAllFileFilter();

	private String						extensions[];	
	private String						description;
	private boolean						showExtensions			= true;
	private boolean						showAll					= false;

	/**
	 * Constructs a file filter for one extensions.
	 * 
	 * @param description
	 *            File type description.
	 * @param extension
	 *            File extension.
	 */
	public ExtensionFilter(String description, String extension)
	{
		this(description, new String[] { extension });
	}

	/**
	 * Constructs a file filter for several extensions.
	 * 
	 * @param description
	 *            File type description.
	 * @param extensions
	 *            File extensions.
	 */
	public ExtensionFilter(String description, String extensions[])
	{
		this.description = description;
		// The array is copied so later changes to the caller's array do not alter the filter.
		this.extensions = extensions.clone();
	}

	private ExtensionFilter(String description, boolean showAll)
	{
		this.description = description;
		this.showAll = showAll;
		// extensions stays null here. accept returns before reading it, and getDescription leaves
		// it alone only while showExtensions stays false.
		this.showExtensions = false;
	}

	/**
	 * Constructs a ExtensionFilter from a list of other ExtensionFilters.
	 * 
	 * @param description
	 *            File type description.
	 * @param filters
	 *            ExtensionFilters used to construct overall list of file extensions
	 *            supported.
	 */
	public ExtensionFilter(String description, ExtensionFilter... filters)
	{
		String[] extensions = null;
		String[] extensionCollection = null;
		int count = 0;

		// Works in two passes: count, then copy. Filters with no extension list, such as
		// ALL_FILES, add nothing. {".wav"} and {".aif", ".aiff"} give three entries, and
		// duplicates are kept.
		for (int i = 0; i < filters.length; i++)
		{
			extensions = filters[i].getExtensions();
			if (extensions != null)
			{
				count += extensions.length;
			}
		}

		extensionCollection = new String[count];
		count = 0;

		for (int i = 0; i < filters.length; i++)
		{
			extensions = filters[i].getExtensions();
			if (extensions != null)
			{
				for (int j = 0; j < extensions.length; j++)
				{
					extensionCollection[count++] = extensions[j];
				}
			}
		}

		this.description = description;
		this.extensions = extensionCollection;
	}

	/**
	 * Return true if this file should be shown in the directory pane, false if it shouldn't.
	 * 
	 * @see FileFilter#accept
	 */
	@Override
	public boolean accept(File f)
	{
		// Directories always pass so the user can move through folders.
		if (showAll || f.isDirectory())
			return true;

		final int extLength = this.extensions.length;
		final String abspath = f.getAbsolutePath();

		// Matching is case-sensitive. With "wav", "song.wav" passes and "songwav" fails; with
		// ".wav", the checked character is the extension's own leading dot.
		for (int i = 0; i < extLength; i++)
		{
			final String extension = this.extensions[i];

			// must not only end with extension (HA!!!), but the character before must be the dot separator.
			if (abspath.endsWith(extension) && abspath.charAt(abspath.length() - extension.length()) == '.')
				return true;
		}

		return false;
	}

	/**
	 * Return the file extensions supported by this file filter.
	 * 
	 * @return
	 */
	public String[] getExtensions()
	{
		// Returns the internal array, not a copy.
		return this.extensions;
	}

	/**
	 * Determine whether or not the extensions for this file filter should be added to the
	 * description of the filter.
	 * 
	 * @param b
	 */
	public void setShowExtensionInDescription(boolean b)
	{
		this.showExtensions = b;
	}

	/**
	 * Create and return a description of the extensions handled by this file filter.
	 * 
	 * @return
	 */
	public String getExtensionDescription()
	{
		// Leading dots are dropped: {".wav", "aiff"} gives "wav, aiff".
		StringBuilder buf = new StringBuilder();
		int n = this.extensions.length;
		for (int i = 0; i < n; i++)
		{
			// add extension text without the leading "."
			if (this.extensions[i].startsWith("."))
			{
				buf.append(this.extensions[i].substring(1));
			}
			else
				buf.append(this.extensions[i]);

			if (i < (n - 1))
			{
				buf.append(", ");
			}
		}

		return buf.toString();
	}

	/**
	 * Returns the human readable description of this filter. For example: "JPEG file" or "Java
	 * and JPEG source files"
	 * 
	 * @see #getExtensionDescription()
	 * @see #setShowExtensionInDescription
	 * @see FileFilter#getDescription
	 */
	@Override
	public String getDescription()
	{
		String desc;

		// A null description falls back to the extension list. With showExtensions on, "Waveform
		// Audio Files" and ".wav" give "Waveform Audio Files (wav)".
		desc = ((this.description != null) ? this.description : getExtensionDescription());

		if (this.showExtensions)
		{
			desc += " (" + getExtensionDescription() + ")";
		}
		return desc;
	}

	// ==================================
	// Static
	// ==================================

	/**
	 * Return a file filter that supports the handling of all file types and extensions.
	 * 
	 * @return
	 */
	public final static ExtensionFilter getAllFileFilter()
	{
		return new ExtensionFilter("All Files", true);
	}
}
