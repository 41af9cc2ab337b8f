/*
 * Static helpers for encode work. They handle file-name and extension strings, find the existing
 * frames of a numbered image sequence from one frame, and rename an output file to a numeric UID
 * in its own folder. renameMJ2 chains replaceExtension into renameToUID. No state is kept between
 * calls.
 */
package com.briberia.apps.hmp.work.encode.video;

import com.briberia.apps.hmp.comm.ConnectionManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This is a tool class to assist with the encode work.
 */
public class EncodeTool {

	// --------------------------------------
	// Static : Variables
	// --------------------------------------

	private static final Logger log = Logger.getLogger(EncodeTool.class);

	/**
	 * Drops the folder and the last extension, so "/in/shot.0042.png" gives "shot.0042". A dot at
	 * position 0 does not start an extension, so ".hidden" stays whole.
	 */
	public static String getName(String filename) {
		int index = 0;
		String newFilename = new File(filename).getName();
		index = newFilename.lastIndexOf(".");
		if (index > 0) {
			newFilename = newFilename.substring(0, index);
		}
		return newFilename;
	}

	/**
	 * Built from the bare name, a dot, the current IP from ConnectionManager and ".resume".
	 */
	public static String getResumeFilename(String filename) {
		StringBuilder sb = new StringBuilder();

		sb.append(EncodeTool.getName(filename));
		sb.append('.');
		sb.append(ConnectionManager.getInstance().getCurrentIP());
		sb.append(".resume");

		return sb.toString();
	}

	/**
	 * Returns the text after the last dot, without the dot, or null when there is no dot or the
	 * only dot comes first.
	 */
	public static String getExtension(String filename) {
		String extension = null;
		int index = 0;
		index = filename.lastIndexOf(".");
		if (index > 0) {
			extension = filename.substring(index + 1, filename.length());
		}
		return extension;
	}

	public static String replaceExtension(String filename, String newExtension) {
		if (filename == null || newExtension == null)
			return filename;

		int index = 0;
		index = filename.lastIndexOf(".");
		StringBuilder result = null;
		// With no dot the input comes back unchanged, and the leading dot of newExtension is
		// optional, so "a.png" with either "mj2" or ".mj2" gives "a.mj2".
		if (index >= 0) {
			result = new StringBuilder();
			result.append(filename.substring(0, index));
			if (!newExtension.startsWith(".")) {
				result.append(".");
			}
			result.append(newExtension);
		}

		return result != null ? result.toString() : filename;
	}

	public static String getRandomFilename(String folder, int length) {

		Random rnd = new Random(System.currentTimeMillis());
		StringBuilder builder = new StringBuilder(folder);

		if (!folder.endsWith(File.separator)) {
			builder.append(File.separator);
		}

		// 97 is 'a', so each character is a lowercase letter, and the seed is the current time in
		// milliseconds.
		for (int index = 0; index < length; index++)
			builder.append((char) (97 + rnd.nextInt(26)));

		return builder.toString();
	}

	// --------------------------------------
	// Get the File Collection
	// --------------------------------------

	public static String[] getFilenameList(String filename) {
		return getFilenameList(filename, 0, Integer.MAX_VALUE, 0);
	}

	public static String[] getFilenameList(String filename, int maxMissingFrames) {
		return getFilenameList(filename, 0, Integer.MAX_VALUE, maxMissingFrames);
	}

	public static String[] getFilenameList(String filename, int rangeMin,
			int rangeMax, int maxMissingFrames) {

		String[] result = null;

		boolean isDebug = log.isDebugEnabled();

		// Parse the filename.
		File file = new File(filename);
		File path = file.getParentFile();

		String rootname = file.getName();

		if (isDebug)
			log.debug("Creating list of files...");
		if (isDebug)
			log.debug(" >> Template       : " + filename);
		if (isDebug)
			log.debug(" >> Folder         : " + path);
		if (isDebug)
			log.debug(" >> Filename       : " + rootname);

		// Group 1 runs up to a non-digit, group 2 is the digit run, and group 3 is the dot and the
		// rest, so "shot_0042.png" splits into "shot_", "0042" and ".png". A name that does not
		// match, such as one with no digits, yields only the input.
		String REGEX = "(.*\\D)(\\d+)(\\..*)";
		Pattern pattern = Pattern.compile(REGEX);
		Matcher matcher = pattern.matcher(rootname);
		boolean useBaseFile = !matcher.matches();
		if (useBaseFile) {
			result = new String[] { filename };
		} else {
			String imageBase = useBaseFile ? rootname : matcher.group(1);
			int imageIndex = Integer.valueOf(matcher.group(2).replaceFirst(
					"^0+(?!$)", ""));
			int imagePad = useBaseFile ? 0 : matcher.group(2).length();
			String imageExt = useBaseFile ? "" : matcher.group(3);

			if (isDebug)
				log.debug(" >> Index          : " + imageIndex);
			if (isDebug)
				log.debug(" >> Rebase         : "
						+ (rangeMin > imageIndex ? "true" : "false"));
			if (isDebug)
				log.debug(" >> Prefix         : " + imageBase);
			if (isDebug)
				log.debug(" >> Length         : " + imagePad);
			if (isDebug)
				log.debug(" >> Extension      : " + imageExt);

			// Number formatter
			StringBuilder builder = new StringBuilder();
			// The zero pattern is trimmed to the width of the digit run, so "0042" gives "0000"
			// and frame 7 prints as "0007".
			builder.append("00000000000000");
			builder.delete(0, builder.length() - imagePad);

			String decPattern = builder.toString();
			DecimalFormat formatter = new DecimalFormat(decPattern);
			if (isDebug)
				log.debug(" >> Dec. Pattern   : " + decPattern);
			if (isDebug)
				log.debug(" >> Number Format  : " + formatter.toString());

			List<String> list = null;
			// An empty or inverted range leaves list null, so the result is null.
			if (rangeMax - rangeMin > 0) {
				list = new ArrayList<String>();
				boolean hit = false;
				int fail = 0;

				// Stop once more than maxMissingFrames consecutive frames are
				// missing after the first hit.
				for (int fileIndex = rangeMin; fileIndex < rangeMax; fileIndex++) {
					File child = new File(path, imageBase
							+ formatter.format(fileIndex) + imageExt);

					if (child.exists() && child.isFile()) {
						hit = true;
						list.add(child.toString());
						fail = 0;
					} else if (!hit || fail != maxMissingFrames) {
						fail++;
					} else {
						break;
					}

				}
			}

			if (list != null) {
				// Finding no frames also gives null rather than an empty array.
				if (list.isEmpty()) {
					list = null;
				}
			}

			if (list != null) {
				result = new String[list.size()];
				int index = 0;
				for (String currentFilename : list) {
					result[index++] = currentFilename;
				}
			}

		}
		return result;
	}

	// --------------------------------------
	// Utilities
	// --------------------------------------

	public static String renameMJ2(String filename, int renameId) {
		// "/in/shot_0001.png" with 57 looks for "/in/shot_0001.mj2" and renames it to
		// "/in/57.mj2".
		return renameToUID(replaceExtension(filename, ".mj2"), renameId,
				".mj2");
	}

	public static String renameToUID(String filename, int uid,
			String newExtension) {
		File origFile = new File(filename);
		File destFile = null;
		log.debug("Renaming file: " + filename);
		if (origFile.exists() && origFile.isFile()) {
			if (!newExtension.startsWith(".")) {
				newExtension = "." + newExtension;
			}
			destFile = new File(origFile.getParent() + File.separator + uid
					+ newExtension);
		} else {
			log.warn("Could not rename file (missing or not a file)!");
		}
		if (destFile != null) {
			// An existing target with the same UID name is deleted first. The result of renameTo
			// is not checked, and null is returned only when the source was missing.
			if (destFile.exists()) {
				destFile.delete();
			}
			log.debug("      To file: " + destFile.toString());
			origFile.renameTo(destFile);
		}
		return destFile != null ? destFile.toString() : null;
	}
}
