/*
 * Classifies files by lower-cased name suffix as archives (mhv, mha, mhc) or mxf, and checks .mj2
 * entries inside a zip archive by looking at fixed bytes in each entry's header. doValidation uses
 * only the suffix tests and never reads file contents. validateCodeblock opens the file as a Zip64
 * archive and hands each .mj2 entry's stream to validateCodeblockFromStream, stopping at the first
 * entry that fails.
 */
package com.briberia.apps.hmp.work.validation;

import ch.enterag.utils.zip.Zip64File;

import com.enterprisedt.util.debug.Logger;
import com.briberia.apps.hmp.ui.panel.FileEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class ArchiveValidator extends Validator {

	private static Logger log = Logger.getLogger(ArchiveValidator.class);

	/**
	 * A file passes when its name ends in one of the three archive suffixes or in mxf.
	 */
	public boolean doValidation(FileEntry fileEntry) {
		return ArchiveValidator.isArchive(fileEntry.getFile())
				|| ArchiveValidator.isMXF(fileEntry.getFile());
	}

	public static boolean isMHV(File file) {
		return isMHV(file.toString());
	}

	public static boolean isMHV(String fileName) {
		// The name is lower-cased before matching, so "CLIP.MHV" counts; the suffix has no dot, so
		// any name ending in these three letters matches.
		return isExtension(fileName, "mhv");
	}

	public static boolean isMHA(File file) {
		return isMHA(file.toString());
	}

	public static boolean isMHA(String fileName) {
		return isExtension(fileName, "mha");
	}

	public static boolean isMHC(File file) {
		return isMHC(file.toString());
	}

	public static boolean isMHC(String fileName) {
		return isExtension(fileName, "mhc");
	}

	public static boolean isArchive(File file) {
		return isMHV(file) || isMHA(file) || isMHC(file);
	}

	public static boolean isArchive(String fileName) {
		return isMHV(fileName) || isMHA(fileName) || isMHC(fileName);
	}

	public static boolean isMXF(File file) {
		return isMXF(file.toString());
	}

	public static boolean isMXF(String fileName) {
		return isExtension(fileName, "mxf");
	}

	/**
	 * Returns false when the archive cannot be opened or listed, or at the first .mj2 entry whose
	 * header fails; an archive with no .mj2 entries returns true.
	 */
	public static boolean validateCodeblock(File file) {

		ch.enterag.utils.zip.Zip64File zipFile = null;
		// Starts true so that an archive with no .mj2 entries passes.
		boolean found = true;

		// Open the file zip archive
		try {
			zipFile = new ch.enterag.utils.zip.Zip64File(file);

			// Get its list of internal files
			List<ch.enterag.utils.zip.FileEntry> localFileHeaders = zipFile
					.getListFileEntries();

			// Check each internal file if it is an mj2 and in that case, that it
			// has the proper codeblock
			Iterator<ch.enterag.utils.zip.FileEntry> iterator = localFileHeaders
					.iterator();

			while (iterator.hasNext()) {

				ch.enterag.utils.zip.FileEntry currentFileEntry = iterator
						.next();
				InputStream inputStream = null;

				try {

					if (currentFileEntry.getName().endsWith(".mj2")) {
						inputStream = zipFile
								.openEntryInputStream(currentFileEntry
										.getName());
						found = validateCodeblockFromStream(inputStream);

						if (!found)
							break;
					}

				} catch (Exception e) {
					// An exception on one entry is only logged; found keeps the value it had
					// before that entry and the scan continues.
					log.error(
							"Error while parsing file entry "
									+ currentFileEntry.getName(), e);
				}

			}

		} catch (Exception e) {
			log.error("Error opening zip file", e);
			found = false;

		} finally {

			// Runs on every path, including the break and the open failure; an exception from
			// close is ignored and does not change the result.
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception ex) {
				}
			}
		}

		return found;

	}

	/**
	 * Reads up to 84 bytes from the start of the stream and requires two fixed values at offsets
	 * 77 and 78; a difference in either byte fails.
	 */
	public static boolean validateCodeblockFromStream(InputStream in)
			throws IOException {
		byte[] buf = new byte[84];

		in.read(buf);

		if (buf[77] != 0x05 || buf[78] != 0x03) {
			return false;
		}

		return true;
	}

}
