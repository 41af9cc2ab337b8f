/*
 * Runnable that deletes each name in filesToDelete through an FTP client borrowed via
 * HMPUtility.access$3. Afterwards it returns that client, hides the popup and sets
 * refreshCompleteAction on the object from access$35. A failure on one file is logged and the loop
 * goes on to the next name.
 */
package com.briberia.apps.hmp;

import com.enterprisedt.net.ftp.FTPClient;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;

/**
 * Deletes the given files over FTP, hides the popup and restores the refresh action.
 */
class HMPUtilityClosure16x3x1 implements Runnable
{
  private final HMPUtility$16$3 outer;
  private final JButton button;
  private final Vector filesToDelete;
  private final JDialogAnimated pop;

  HMPUtilityClosure16x3x1(final HMPUtility$16$3 outer,
      final JButton jButton,
      final Vector filesToDelete,
      final JDialogAnimated pop)
  {
    this.outer = outer;
    this.button = jButton;
    this.filesToDelete = filesToDelete;
    this.pop = pop;
  }

  /**
   * Synchronized on this instance, so two threads running the same closure delete one after the
   * other.
   */
  public synchronized void run()
  {
    button.setIcon(HMPUtility.access$34());
    button.setText("Deleting...");

    FTPClient ftpClient = null;
    // Declared outside the loop so the warning in the catch can name the file whose delete failed.
    String file = "";
    // Turns true on the first successful delete.
    boolean wasDeletion = false;
    try
    {
      ftpClient = HMPUtility.access$3(HMPUtility$16.access$0(outer.this$1))
          .getFTPClient(1);

      for (final Iterator it = filesToDelete.iterator(); it.hasNext();)
      {
        try
        {
          file = (String) it.next();
          ftpClient.delete(file);
          HMPUtility.access$0().info("deleted file: "+file);
          wasDeletion = true;
        }
        catch (final Exception e5)
        {
          HMPUtility.access$0().warn("deleteThread.run - failed to delete file " + file + ", its ok... continuing.",
              e5);
        }
      }
    }
    catch (final Exception e6)
    {
      HMPUtility.access$0().error("deleteThread.run - ", e6);
    }
    finally
    {
      // Released in finally so the client is handed back even when getFTPClient or the loop
      // throws.
      HMPUtility.access$3(HMPUtility$16.access$0(outer.this$1)).releaseFTPClient(ftpClient);
    }

    // Skipped when the vector is empty or every delete failed.
    if (wasDeletion)
      HMPUtility.access$1(HMPUtility$16.access$0(outer.this$1)).cleanCorruptedLists();

    pop.setVisible(false);

    HMPUtility.access$35(HMPUtility$16.access$0(outer.this$1))
        .setAction(HMPUtility$16.access$0(outer.this$1).refreshCompleteAction);
  }
}
