package com.briberia.apps.hmp;

import java.awt.Component;
import java.io.File;
import java.text.NumberFormat;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Static helpers for dialogs, file-name checks, digit parsing and disk-size formatting.
 */
public class U {
	
	public static final int YES_OPTION = JOptionPane.YES_OPTION;
	public static final int NO_OPTION  = JOptionPane.NO_OPTION;
	/**
	 * validateWindowsFileName compiles this pattern on every call. It matches any one of * | \ / :
	 * " < > ?.
	 */
	public static String REGEX_WINDOWS_INVALID_FILENAME = "\\*|\\||\\\\|/|:|\"|<|>|\\?" ;
	
		
	/**
	 * Error dialog message. Accepts Strings with line breaks.
	 * 
	 * @param c
	 *            container from which originates this error
	 * @param error
	 *            error message
	 */
	public static void errmsg(Component c, String error) {
		// Passing an array makes JOptionPane show each element on its own line.
		JOptionPane.showMessageDialog(c, error.split("\n"), "ERROR",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * @param c
	 *            container from which originates this error
	 * @param msg
	 *            informative message
	 */
	public static void note(Component c, String msg) {
		JOptionPane.showMessageDialog(c, msg, "INFO",
				JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * @param c
	 *            container from which originates this warning
	 * @param msg
	 *            warning message
	 */
	public static void warnmsg(Component c, String msg) {
		JOptionPane.showMessageDialog(c, msg, "WARNING",
				JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * General yes/no question method.
	 * 
	 * @param c
	 * @param question
	 *            The question
	 * @return JOptionPane.YES_OPTION for yes, JOptionPane.NO_OPTION for no.
	 */
	public static int ask(Component c, String question) {
		// The "<html>" prefix makes Swing render the question as HTML. The check ignores case, so
		// an existing "<HTML>" or "<html>" is not doubled.
		if (!question.toUpperCase().startsWith("<HTML>")) {
			question = "<html>" + question;
		}
		return JOptionPane.showConfirmDialog(c, question, "Question",
				JOptionPane.YES_NO_OPTION);
	}
	
	/**
	 * General multi-option question method.
	 * 
	 * @param c
	 * @param question
	 *            The question
	 * @return JOptionPane.YES_OPTION for yes, JOptionPane.NO_OPTION for no.
	 */
	public static int ask(Component c, String question, String yesOrReplace, String no){
		if (!question.toUpperCase().startsWith("<HTML>")) {
			question = "<html>" + question;
		}
    Object[] options = {yesOrReplace, no};
    // The return value is the index of the chosen button: 0 for yesOrReplace, 1 for no, and
    // JOptionPane.CLOSED_OPTION if the dialog is closed. options[1] is the initial value, so "no"
    // is focused by default.
    int n = JOptionPane.showOptionDialog(c,
      question,
      "Question",
      JOptionPane.YES_NO_OPTION,
      JOptionPane.QUESTION_MESSAGE,
      null,
      options,
      options[1]);
    return n;
	}
	
	/**
	 * Create an abbreviated filename String.
	 * If the parent path is longer than maxlen, it is cut off
	 * after maxlen characters and "..." is appended before the file name.
	 * @param file
	 * @param maxlen
	 * @return
	 */
  public static String abbreviateFilename(File file, int maxlen) {
  	if(file == null)
  		return "null";
  	// A path with no parent gives just the name. Example: parent "C:\data\projects" with maxlen 7
  	// gives "C:\data...\" followed by the name.
  	if(file.getParent() == null)
  		return file.getName();
  	int filenameLength = file.getParent().length();
  	String dotdot = "";
  	if(filenameLength > maxlen) {
      filenameLength = maxlen;
      dotdot = "...";
    }
    return file.getParent().substring(0, filenameLength) + dotdot
        + File.separator + file.getName();
  }
  
  /**
   * Parses the leading decimal digits of the given string, stopping at the first non-digit.
   * @param str
   * @return
   */
	public static Integer getCharDec(String str) {
		int result = 0;
		
		// Null, empty or non-digit-leading input all give 0. Example: "12ab" gives 12.
		if (str == null) return new Integer(0);
		
		// works only for single-byte characters
		byte[] flc = str.getBytes();
		for (int index = 0; index < flc.length; index++) {
			if (flc[index] < '0' || flc[index] > '9')
				break;
			// legible version of: result *= 10; result += c - '0';
			result = (result * 10) + (flc[index] - '0');
		}
		return new Integer(result);
	}
	
	/**
	 * This variable is used by the {@link #formatDiskSize(long)} method.
	 * It specifies that the number should be formatted in such a way
	 * that there is no fraction portion in the output.
	 */
	private static NumberFormat formatBytes = NumberFormat.getNumberInstance();
	/**
	 * This variable is used by the {@link #formatDiskSize(long)} method.
	 * It specifies that the number should be formatted in such a way
	 * that there is one digit in the fractional part of the output.
	 */
	private static NumberFormat format = NumberFormat.getNumberInstance();
	/**
	 * This variable is used by the {@link #formatDiskSize(long)} method.
	 * It specifies that the number should be formatted in such a way
	 * that there are always two digits in the fractional part of the output.
	 * This format is intended to be used for values in units of GB and over.
	 */
	private static NumberFormat formatGBAndOver = NumberFormat.getNumberInstance();
	static{
		formatBytes.setMinimumFractionDigits(0);
		formatBytes.setMaximumFractionDigits(0);
		format.setMinimumFractionDigits(1);
		format.setMaximumFractionDigits(1);
		formatGBAndOver.setMinimumFractionDigits(2);
		formatGBAndOver.setMaximumFractionDigits(2);
	}
	/**
	 * Formats a disk measurement into human-readable format, using powers of 1024.  <b>Example:</b> 2048 returns "2.0 KB", and 2147483648 returns "2.00 GB". Negative values will be returned in a negative form, retaining the negative sign.
	 * @param value
	 * @return
	 */
	public static String formatDiskSize(long value){
		// The thresholds compare the absolute value, but the signed value is divided, so the sign
		// is kept. Example: -1536 gives "-1.5 KB". The decimal separator follows the default
		// locale.
		long valueAbs = Math.abs(value);
		if(valueAbs<1024)//value is less than 1 KB
			return formatBytes.format(value)+" bytes";
		else if(valueAbs<1048576)//value is less than 1 MB
			return format.format(value/1024.0)+" KB";
		else if(valueAbs<1073741824)//value is less than 1 GB
			return format.format(value/1048576.0)+" MB";
		else if(valueAbs<1099511627776L)//value is less than 1 TB
			return formatGBAndOver.format(value/1073741824.0)+" GB";
		else 
			return formatGBAndOver.format(value/1099511627776.0)+" TB";
	}
	
	/**
	 * Returns true if the string contains none of the characters invalid in Windows file names, false otherwise.
	 * @param name
	 * @return
	 */
	public static boolean validateWindowsFileName(String name){
		// An empty name has no match, so it is reported as valid.
		return !Pattern.compile(REGEX_WINDOWS_INVALID_FILENAME).matcher(name).find();
	}
}
