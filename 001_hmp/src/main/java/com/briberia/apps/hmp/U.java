/*
 * Static helpers used across the application: console logging, modal JOptionPane messages and
 * questions, shortening and checking file names, reading leading digits from a string and
 * formatting byte counts. Three NumberFormat instances are set up once in the static block and
 * shared by formatDiskSize. The main method runs validateWindowsFileName over sample names and
 * prints each result.
 */
package com.briberia.apps.hmp;

import java.io.File;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class U {
	
	//==========================================
	//  CLASS DECLARATIONS
	//==========================================
	public static final int YES_OPTION = 0;
	/**
	 * Same values as JOptionPane.YES_OPTION and NO_OPTION, so the results of ask can be compared
	 * with either pair.
	 */
	public static final int NO_OPTION = 1;
	
	/**
	 * Matches any one of the characters * | \ / : " < > ?
	 */
	public static String REGEX_WINDOWS_INVALID_FILENAME = "\\*|\\||\\\\|/|:|\"|<|>|\\?";
	
	private static NumberFormat formatBytes = NumberFormat.getNumberInstance();
	private static NumberFormat format = NumberFormat.getNumberInstance();
	private static NumberFormat formatGBAndOver = NumberFormat.getNumberInstance();
	static {
		formatBytes.setMinimumFractionDigits(0);
		formatBytes.setMaximumFractionDigits(0);
		format.setMinimumFractionDigits( 1 );
		format.setMaximumFractionDigits( 1 );
		formatGBAndOver.setMinimumFractionDigits( 2 );
		formatGBAndOver.setMaximumFractionDigits( 2 );
	}
	
	public static void log(String sMsg) {
		System.out.println(sMsg);
	}

	public static void note(String sMsg) {
		JOptionPane.showMessageDialog(null, sMsg, "INFO", JOptionPane.INFORMATION_MESSAGE);
	}
	
	public static void warnmsg(String sMsg) {
		JOptionPane.showMessageDialog(null, sMsg, "WARNING", JOptionPane.WARNING_MESSAGE);
	}

	public static void errmsg(String sMsg) {
		// Passing the lines as an array makes the dialog show each line as its own row.
		JOptionPane.showMessageDialog(null, sMsg.split("\n"), "ERROR", JOptionPane.ERROR_MESSAGE);
	}

	public static int ask(String sMsg) {
		// The "<html>" prefix makes the dialog render the text as HTML. The check is
		// case-insensitive so that text already starting with a tag is not prefixed twice.
		if (!sMsg.toUpperCase().startsWith("<HTML>"))
			sMsg = "<html>" + sMsg;
		return JOptionPane.showConfirmDialog(null, sMsg, "Question", JOptionPane.YES_NO_OPTION);
	}
	
	public static int ask(String sMsg, String answer1, String answer2) {
		if (!sMsg.toUpperCase().startsWith("<HTML>"))
			sMsg = "<html>" + sMsg;
		String[] options = new String[] { answer1, answer2 };
		// Returns 0 for answer1, 1 for answer2 or -1 if the dialog is closed; answer2 is
		// preselected.
		return JOptionPane.showOptionDialog(null, 
				sMsg, "Question",
		        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
		        null, options, options[1]);
	}

	public static String abbreviateFilename(File f, int maxChar) {
		if (f == null) return "null";
		if (f.getParent() == null) return f.getName();
		
		// Only the parent path is cut. A parent of "/home/user/music" with maxChar 5 gives
		// "/home..." plus the separator and the name.
		int maxLen = f.getParent().length(); 
		String padding = "";
		if (maxLen > maxChar) {
			maxLen = maxChar;
			padding = "...";
		}
		return f.getParent().substring(0, maxLen) + padding + File.separator + f.getName();
	}
	
	public static Integer getCharDec(Integer intValue) {
		return intValue;
	}
	
	public static Integer getCharDec(String sKeyPressed) {
		int val = 0;
		if (sKeyPressed == null) {
			return new Integer(0);
		}
		
		// Uses the platform default charset and stops at the first byte outside ASCII 0–9. For
		// example, "42abc" gives 42, while "abc" and "" give 0. Long digit runs overflow int and
		// wrap.
		byte[] key = sKeyPressed.getBytes();
		int len = key.length;
		for (int i = 0; i < len; i++) {
			if (key[i] >= 48 && key[i] <= 57) {
				val = val * 10 + ((int)key[i] - 48);
			} else {
				break;
			}
		}
		
		return new Integer(val);
	}
	
    public static String formatDiskSize(long diskSize) {
    		long absSize = Math.abs(diskSize);
            // Values stay in plain bytes up to 9,999 rather than 1,023. The sign is kept in the
            // output, so a negative size is formatted with its sign but picks its unit from the
            // absolute value. For example, 1,536,000 bytes falls in the MB branch: 1536000 /
            // 1048576 is about 1.46, giving "1.5 MB".
            if (absSize < 10000) {
            		return U.formatBytes.format((double)diskSize) + " bytes";
            } else if (absSize < 1024 * 1024) {
                return U.format.format((double)diskSize / 1024) + " KB";
            } else if (absSize < 1024 * 1024 * 1024) {
                return U.format.format((double)diskSize / (1024 * 1024)) + " MB";
            } else if (absSize < 1024 * 1024 * 1024 * 1024L) {
                return U.formatGBAndOver.format((double)diskSize / (1024 * 1024 * 1024)) + " GB";
            } else {
                return U.formatGBAndOver.format((double)diskSize / (1024 * 1024 * 1024 * 1024L)) + " TB";
            }
        } 
    
	public static boolean validateWindowsFileName(String fileName) {
		// The pattern is compiled again on every call. find() reports an invalid character
		// anywhere in the name, and a null name throws NullPointerException.
		Pattern pattern = Pattern.compile(REGEX_WINDOWS_INVALID_FILENAME);
		Matcher matcher = pattern.matcher(fileName);
		return !matcher.find();
	}
	
	public static void main(String[] args) {
		String[] fileNames = new String[]{
				"test231123",
				"test231123*",
				"test231123|",
				"test231123\\",
				"test231123/",
				"test231123:",
				"test231123\"",
				"test231123<",
				"test231123>",
				"test231123?"
		};
		
		int i=0;
		for(String fileName: fileNames) {
			boolean valid = U.validateWindowsFileName(fileName);
			System.out.println((valid?"OK      : ":"INVALID : ")+fileName);
			i++;
		}
	}
}
