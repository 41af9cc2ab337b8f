/*
 * Encodes one image file into a single-frame MJ2 clip and packages it for auto-publishing. onStart
 * reserves UIDs from dataMgr, encodes and renames the MJ2, then builds the VAT, thumbnail,
 * optional fill-and-key asset, clip and clip list. It bundles the generated files into an .mhc
 * file and queues a PublishMHC job. Every path ends in cleanup(), and done is set only when the
 * user did not stop the work.
 */
package com.briberia.apps.hmp.work.encode.video;

import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.work.publish.PublishMHC;
import com.briberia.apps.hmp.work.ui.panel.WorkQueuePanel;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class EncodeSingleImage extends AbstractEncodeImage {
  private static final long serialVersionUID = -248602701837067394L;
  private static final Logger log = Logger
      .getLogger(EncodeSingleImage.class);

  @Override
  public void onStart() {
    super.onStart();

    try {
      VideoFormat vfmt = getVideoFormat();

      int uidVAT = dataMgr.getAvailableUID(1);
      // Stays -1 when there is no key file, and that -1 is passed on to createClip and
      // getFileList.
      int uidKEY = -1;
      String outputDir = getDir(filename) + File.separator;

      encodeImageToMJ2(filename, getVideoFormat());

      EncodeTool.renameMJ2(filename, uidVAT);

      createVAT(filename, uidVAT, getVideoFormat(), 1);

      createThumbnail(filename, outputDir, uidVAT);

      int uidCLP = dataMgr.getAvailableUID(2);
      int uidCLS = dataMgr.getAvailableUID(3);

      if (hasKeyFile()) {
        uidKEY = dataMgr.getAvailableUID(1);
        processFillAndKey(vfmt, uidKEY, 1);
      }

      createClip(uidCLP, uidVAT, uidKEY, vfmt, 1);

      String name = EncodeTool.getName(filename);

      createClipList(uidCLS, uidCLP, name, 1, 0, 0);

      List<File> files = getFileList(outputDir, uidVAT, uidKEY, uidCLP,
          uidCLS);

      // The name is the clip-list UID in brackets plus the input name with a .mhc extension, e.g.
      // uidCLS 42 and logo.png give "[42] logo.mhc".
      String mhcPath = outputDir + '[' + uidCLS + "] "
          + new File(EncodeTool.replaceExtension(filename, ".mhc")).getName();
      try {
        saveMHC(mhcPath, files);
      } catch (Exception e) {
        log.error("Error ", e);
        // A partly written MHC is marked for deletion before the exception is rethrown to the
        // outer handler.
        filesToDelete.add(new File(mhcPath));
        throw e;
      }

      // The generated pieces are queued for deletion only after saveMHC succeeds, because they are
      // bundled into the MHC.
      filesToDelete.addAll(files);

      // Submit the MHC file for auto-publish
      WorkQueuePanel.addWork("publish", new PublishMHC(mhcPath));
      setStatusMessage("Auto published: " + name + " (UID " + uidCLS + ")");

      resetProgress();
    } catch (Exception e) {
      // After a user stop, the exception is not reported, since onStop already set a status
      // message.
      if (!forceStop) {
        log.error("Error: ", e);
        setStatusMessage("Error: " + e);
      }
    } finally {
      if (forceStop)
        setStatusMessage("Cleaning up temporary files.");

      cleanup();

      if (forceStop)
        setStatusMessage("Encode interrupted by the user.");

      resetProgress();

      // After a stop, done stays false, so the queue's worker thread puts the job back at the
      // front of the ready queue.
      if (!forceStop) {
        done = true;
      }
    }
  }

  // ////////////////////////////////////////////////////////////////////////
  // Constructors
  // ////////////////////////////////////////////////////////////////////////

  /**
   * Default no-arg constructor
   */
  public EncodeSingleImage() {
    super();
  }

  /**
   * Initialize with selected file and default format
   * 
   * @param pathname
   */
  public EncodeSingleImage(String pathname) {
    super(pathname);
  }

  /**
   * Initialize with selected file and format
   * 
   * @param pathname
   * @param format
   *          video format
   */
  public EncodeSingleImage(String pathname, VideoFormat format) {
    super(pathname, format);
  }

  // ////////////////////////////////////////////////////////////////////////
  // Methods
  // ////////////////////////////////////////////////////////////////////////

  /**
   * Encodes a single image to MJ2 format
   * 
   * @param input
   *          the input image
   * @param videoFormat
   *          video format to use for encoding
   * @throws Exception
   */
  public void encodeImageToMJ2(String input, VideoFormat videoFormat)
      throws Exception {
    // Reuses the multi-image encoder with a one-element array.
    encodeImagesToMJ2(new String[] { input }, videoFormat);
  }

}
