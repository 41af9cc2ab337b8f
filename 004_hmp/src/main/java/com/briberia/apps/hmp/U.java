package com.briberia.apps.hmp;

import java.awt.Component;
import java.io.File;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Static helpers for message dialogs, file name display and size formatting.
 */
public class U
{

  public static final int YES_OPTION = JOptionPane.YES_OPTION;
  public static final int NO_OPTION  = JOptionPane.NO_OPTION;

  /** Regex for finding invalid characters on the Windows file naming system */
  public static String REGEX_WINDOWS_INVALID_FILENAME = "\\*|\\||\\\\|/|:|\"|<|>|\\?";

	  // Number format instances to be used in the UI
  private static NumberFormat formatBytes = NumberFormat.getNumberInstance();
  private static NumberFormat format = NumberFormat.getNumberInstance();
  private static NumberFormat formatGBAndOver = NumberFormat.getNumberInstance();
  static
  {
    formatBytes.setMinimumFractionDigits(0);
    formatBytes.setMaximumFractionDigits(0);
    format.setMinimumFractionDigits(1);
    format.setMaximumFractionDigits(1);
    formatGBAndOver.setMinimumFractionDigits(2);
    formatGBAndOver.setMaximumFractionDigits(2);
  }

  /**
   * @param parent Just a parent (usually, an UI component), can be "null"
   * @param message The message (can contain "\n")
   */
  public static void note(Component parent, String message)
  {
    JOptionPane.showMessageDialog(parent, message, "INFO", JOptionPane.INFORMATION_MESSAGE);
  }

  public static void warnmsg(Component parent, String message)
  {
    JOptionPane.showMessageDialog(parent, message, "WARNING", JOptionPane.WARNING_MESSAGE);
  }

  public static void errmsg(Component parent, String message)
  {
    // Each line becomes its own array element, which the dialog shows on a separate line.
    String[] messages = message.split("\n");
    JOptionPane.showMessageDialog(parent, messages, "ERROR", JOptionPane.ERROR_MESSAGE);
  }

  public static int ask(Component parent, String message)
  {
    // The check ignores case, so a message already starting with "<html>" or "<HTML>" is not
    // prefixed twice.
    if (!message.toUpperCase().startsWith("<HTML>")) message = "<html>"+ message;
    return JOptionPane.showConfirmDialog(parent, message, "Question", JOptionPane.YES_NO_OPTION);
  }

  public static int ask(Component parent, String message, String yesLabel, String noLabel)
  {
    if (!message.toUpperCase().startsWith("<HTML>")) message = "<html>"+ message;
    String[] options = new String[] { yesLabel, noLabel };
    // The initial selection is the second option, the "no" label.
    return JOptionPane.showOptionDialog(parent, message, "Question", JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
  }

  /**
   * Create a filename to be used when showing a GUI to the user. The parent path is cut to at most the given number
   * of characters (followed by "..." when cut), then the name of the file is appended.
   * 
   * @param filename
   * @return
   */
  public static String abbreviateFilename(File filename, int maxLenght)
  {
    if (filename == null) return "null";
    if (filename.getParent() == null) return filename.getName();
    String abbreviation = "";

    // Only the parent path is cut; the "..." and the name are added after, so the result can
    // exceed maxLenght. With parent "C:\media\clips" and 5, it starts "C:\me..." followed by the
    // separator and the name.
    int maxLength = (filename.getParent().length() > maxLenght) ? maxLenght : filename.getParent().length();

    String extra = (filename.getParent().length() > maxLenght) ? "..." : "";

    abbreviation = filename.getParent().substring(0, maxLength) + extra + File.separator + filename.getName();

    return abbreviation;
  }

  public static Integer getCharDec(String value)
  {
    if (value == null) return new Integer(0);

    int r = 0;
    byte[] abyte1 = value.getBytes();
    // Parses only leading ASCII digits and stops at the first other byte: "12ab" gives 12, while
    // "-5" and "" give 0.
    for (int j = 0; (j < abyte1.length) && (abyte1[j] >= '0') && (abyte1[j] <= '9'); j++)
      r = (r * 10) + (abyte1[j] - '0');

    return new Integer(r);
  }

  /**
   * @param bytes
   */
  public static String formatDiskSize(long bytes)
  {
    // The unit is picked from the absolute value, but the sign is kept in the output.
    long abs = Math.abs(bytes);

    // Values below 10000 stay in bytes, so 10000 is shown as 9.8 KB (10000 / 1024 = 9.77, one
    // decimal).
    if (abs < 10000)
      return formatBytes.format(bytes) + " bytes";
    else if (abs < 1048576)
      return format.format(bytes / 1024.0) + " KB";
    else if (abs < 1073741824)
      return format.format(bytes / 1048576.0) + " MB";
    else if (abs < 1099511627776l)
      return formatGBAndOver.format(bytes / 1073741824.0) + " GB";

    return formatGBAndOver.format(bytes / 1099511627776.0) + " TB";
  }

  /**
   * Checks if the filename given represents a valid file name on windows.
   * <br>
   * Note: The test is not 100% complete, we are only testing for some invalid characters, but there can be others to be
   * found.
   * 
   * @param filename A file name which would be used on the local Windows filesystem
   * @return TRUE if the name is OK and FALSE if not
   */
  public static boolean validateWindowsFileName(String filename)
  {
    Pattern p = Pattern.compile(REGEX_WINDOWS_INVALID_FILENAME);
    Matcher m = p.matcher(filename);
    // Any single listed character makes the name invalid; an empty name counts as valid.
    return !m.find();
  }

}
