package com.briberia.apps.hmp.work.encode.video;

import com.briberia.apps.hmp.MovieFrameExtractor;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.ui.panel.FileEntry;
import com.briberia.apps.hmp.work.encode.audio.AbstractEncodeAudio;
import com.briberia.apps.hmp.work.encode.audio.EncodeMultiChannelAudio;
import com.briberia.apps.hmp.work.encode.audio.EncodeSingleAudio;
import com.briberia.apps.hmp.work.publish.PublishMHC;
import com.briberia.apps.hmp.work.ui.panel.WorkQueuePanel;
import com.briberia.apps.hmp.work.validation.VideoValidator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class AudioVideoEncoder extends AbstractEncodeImage {
  /**
   * Logs under the AbstractEncodeImage category, so output appears together with the parent class.
   */
  private static final Logger log = Logger.getLogger(AbstractEncodeImage.class);

  private static final long serialVersionUID = 1L;

  private AbstractEncodeAudio encodeAudio = null;

  // temporary BAOS reused when overriding the header in frame buffers
  private ByteArrayOutputStream tmpBaos;

  public AudioVideoEncoder(String imageName, String audioName) {
    super(imageName);
    encodeAudio = new EncodeSingleAudio(new File(audioName));
  }

  public AudioVideoEncoder(String imageName, FileEntry fileEntry) {
    super(imageName);
    encodeAudio = new EncodeMultiChannelAudio(fileEntry.getEmbeddedEntry());
  }

  @Override
  public void onStart() {
    super.onStart();
    int clipUid = -1;
    int clipListUid = -1;
    int videoUid = -1;
    int keyUid = -1;

    try {
      // determine how many video frames should be created to match the
      // duration of the audio.
      // includes creating a filled and key file if requested.
      VideoFormat vFmt = getVideoFormat();
      int frameCount = 1;
      double duration = 0.0;

      // video UID
      videoUid = dataMgr.getAvailableUID(DataManager.VIDEO);

      // get target directory
      String base = "" + getDir(filename) + File.separator;

      if (encodeAudio != null && encodeAudio.validateFiles()) {
        duration = encodeAudio.getDuration();
        // Frames needed to cover the audio, truncated toward zero: field rate 59.94 interlaced
        // over 10.0 s gives 29.97 * 10 = 299.7, so 299 frames. Without valid audio the clip stays
        // at one frame.
        frameCount = (int) (vFmt.getFieldRate()
            / (vFmt.isInterlaced() ? 2 : 1) * duration);
      }

      // generate video images

      encodeImageToMJ2(this.filename, getVideoFormat(), frameCount);
      // The movie is renamed to videoUid, reserved above, once encoding finishes.
      EncodeTool.renameMJ2(this.filename, videoUid);

      // create VAT file
      createVAT(filename, videoUid, getVideoFormat(), frameCount);

      // create thumbnail
      createThumbnail(filename, base, videoUid);

      // create clip and clip list UIDs
      clipUid = dataMgr.getAvailableUID(DataManager.CLIP);
      clipListUid = dataMgr.getAvailableUID(DataManager.CLIPLIST);

      // keyUid stays -1 when no key file is requested and is passed that way to createClip.
      if (hasKeyFile()) {
        // create key UID
        keyUid = dataMgr.getAvailableUID(DataManager.VIDEO);

        processFillAndKey(vFmt, keyUid, frameCount);
      }

      // create clip
      createClip(clipUid, videoUid, keyUid, vFmt, frameCount);

      String newItemName = EncodeTool.getName(filename);

      createClipList(clipListUid, clipUid, newItemName, 1, 0, 0);

      // create MHC file
      List<File> mhcFileList = getFileList(base, videoUid, keyUid, clipUid, clipListUid);

      // With clip list UID 42 and filename ".../intro.png" this gives base + "[42] intro.mhc".
      String mhcName = base + "[" + clipListUid + "] "
          + new File(EncodeTool.replaceExtension(filename, ".mhc")).getName();

      try {
        saveMHC(mhcName, mhcFileList);
      } catch (Exception e) {
        log.error("Error ", e);
        // The possibly partial MHC is queued for deletion before rethrowing.
        filesToDelete.add(new File(mhcName));
        throw e;
      }

      // push file list to delete files by the GUI after the encode is completed
      filesToDelete.addAll(mhcFileList);

      // publish package
      WorkQueuePanel.addWork("publish", new PublishMHC(mhcName));

      // set progress bar and notify
      setStatusMessage("Auto published: " + newItemName + " (UID " + clipListUid + ")");

      resetProgress();

    } catch (Exception e) {
      // After a user stop, errors from the interruption are expected and not reported.
      if (!forceStop) {
        log.error("Error: ", e);
        setStatusMessage("Error: " + e);
      }
      return;
    } finally {
      if (forceStop) {
        setStatusMessage("Cleaning up temporary files.");
      }
      // Runs on success, failure and stop alike; done is set only when the user did not stop.
      cleanup();
      if (forceStop) {
        setStatusMessage("Encode interrupted by the user.");
      }
      resetProgress();

      // if the user did not ask to stop the encode, set to done
      if (!forceStop) {
        this.done = true;
      }
    }

  }

  public void encodeImageToMJ2(String image, VideoFormat vf, int numFrames) throws Exception {
    boolean debug = log.isDebugEnabled();
    FileOutputStream mj2Out = null;
    FileOutputStream mj2OutKey = null;
    FileInputStream fis = null;
    BufferedImage bi = null;
    File imgFile = null;

    boolean copyAlpha = false;
    boolean doneKeyFrame = true;
    int frameNum = 1;
    int total = 0;
    int framePos = 0;

    // start the process
    if (debug) {
      log.debug("Encoding 'mj2' image...");
      log.debug(" >> Image name    : " + image);
    }
    String mj2Name = EncodeTool.replaceExtension(image, ".mj2");
    ByteArrayOutputStream imgBB = new ByteArrayOutputStream(300000);
    ByteArrayOutputStream imgBBY = new ByteArrayOutputStream(300000);

    // determine if the numFrames need to be doubled (interlaced)
    boolean doubleFrame = vf.getHeight() != 720;

    // Any height other than 720 counts as two fields per frame. Progress steps: 300 frames at
    // height 1080 give 600 writes, and 1200 once an alpha channel doubles it below.
    total = numFrames * (doubleFrame ? 2 : 1);

    try {
      log.debug(" >> Opening 'mj2' for write...");
      mj2Out = new FileOutputStream(mj2Name);
    } catch (FileNotFoundException fnfe) {
      log.error("encodeImagesToMJ2 - ", fnfe);
      throw fnfe;
    }
    try {

      try {
        // check for J2K extension
        if (VideoValidator.isJPEG2000(image)) {
          // read J2K file
          bi = new MovieFrameExtractor(image).getFrame(1);
        } else {
          // read image file
          imgFile = new File(image);
          fis = new FileInputStream(imgFile);
          ImageCache.SmartImage temp = ImageCache
              .readImage(ImageIO.createImageInputStream(fis), imgFile.toString());
          if (temp != null) {
            bi = temp.getImage();
          }
        }
        if (bi == null) {
          throw new Exception("Image is null");
        }
      } catch (Exception e) {
        log.error("Could not generate image buffer from file: '" + imgFile + "'", e);
        throw e;
      } finally {
        if (fis != null) {
          try {
            fis.close();
          } catch (Exception e) {
            log.error("Unable to close file");
          }
        }
      }

      // determine if source image is tga and has alpha
      if (doneKeyFrame) {
        // Alpha decides whether a key movie is written. Max progress is set once, before any frame
        // is written.
        copyAlpha = doesTGAHaveAlphaChannel(image);

        if (debug) {
          log.debug("Image has alpha raster = " + bi.getAlphaRaster());
          log.debug("Image raster type      = " + bi.getType());
        }

        if (copyAlpha) {
          // double the numFrames
          total *= 2;
        }

        setMaxProgress(total);
        framePos = 0;
      }

      if (debug) {
        log.debug(" >> Encoding file: " + image);
      }

      setStatusMessage("Processing frame " + frameNum + " of " + numFrames);

      // copy this image into all necessary fill file buffers
      encodeBufferedImage(bi, vf, imgBB, imgBBY, framePos);

      // write this frame and duplicate to clip
      for (int i = 0; i < numFrames; i++) {
        // The source image was encoded once above; every frame reuses those bytes and only the
        // header is rewritten. The loop pauses 100 ms every 500 frames, starting with the first.
        if ((i % 500) == 0) {
          Thread.sleep(100);
        }

        // Checked before each frame; throwing lets the catch below queue the partial movie for
        // deletion.
        if (forceStop) {
          throw new Exception("Interrupted by the user");
        }

        setStatusMessage("Processing frame " + (i + 1) + " of " + numFrames);

        // Override header and write buffer to output
        overrideHeader(imgBB, framePos, true).writeTo(mj2Out);
        incProgress();

        // increment the position
        framePos++;

        // With doubled frames, frame i occupies positions 2i and 2i+1.
        if (doubleFrame) {
          overrideHeader(imgBBY, framePos, false).writeTo(mj2Out);
          incProgress();
          framePos++;
        }
      }

      // clean up the buffers
      imgBB.reset();
      imgBBY.reset();

      // The buffers were cleared above because processFillAndKeyCopy encodes the key image into
      // the same two buffers.
      if (copyAlpha) {
        try {
          log.debug(" >> Opening keyed 'mj2k' for write...");
          // open the key file
          keyFile = mj2Name + 'k';
          // The key movie is named after the fill movie with a trailing 'k', e.g. "clip.mj2"
          // becomes "clip.mj2k".
          mj2OutKey = new FileOutputStream(keyFile);
        } catch (FileNotFoundException fnfek) {
          log.error("Error: ", fnfek);
        }
        // encode the image and any transparency channels it might have
        processFillAndKeyCopy(bi, mj2OutKey, imgBB, imgBBY, doubleFrame, vf, numFrames);

        // clean up the buffers
        imgBB.reset();
        imgBBY.reset();
      }
    } catch (Exception e) {

      // add files to delete
      filesToDelete.add(new File(mj2Name));

      // Partial outputs are queued for deletion, and the error is rethrown so onStart reports it.
      if (keyFile != null) {
        filesToDelete.add(new File(keyFile));
      }
      log.error("Error: ", e);
      throw e;
    } finally {
      try {
        log.debug(" >> Closing 'mj2' file!");
        // mj2Out cannot be null here: the open above either succeeded or rethrew before this try.
        mj2Out.close();
      } catch (IOException ioe) {
        log.error("Error closing mj2 output stream: ", ioe);
      }

      try {
        if (mj2OutKey != null) {
          log.debug(" >> Closing keyed 'mj2' file!");
          mj2OutKey.close();
        }
      } catch (IOException ioe) {
        log.error("Error closing mj2 output stream: ", ioe);
      }
    }

    log.debug("Completed image encoding!");
  }

  /**
   * Writes the key version of a single source image to the key MJ2 stream,
   * once per frame (twice when interlaced). Key frame positions start at 0.
   */
  protected void processFillAndKeyCopy(BufferedImage bi, FileOutputStream mj2KeyFos,
      ByteArrayOutputStream imgBB, ByteArrayOutputStream imgBBY, boolean doubleFrame, VideoFormat vf,
      int numFrames) throws Exception {
    // create the key buffer image
    BufferedImage keyBI = createKeyBuffer(bi);

    // encode buffered images to the key buffers
    log.debug(" >> Encoding keyed frame!");
    // Encoded once with the key format at position 0; the loop below only rewrites headers.
    encodeBufferedImage(keyBI, vf.getKeyFormat(), imgBB, imgBBY, 0);

    // frame position in the key file
    int pos = 0;

    try {

      log.debug(" >> Writting keyed frame!");
      // write this frame to the key mj2
      for (int i = 0; i < numFrames; i++) {
        if ((i % 1000) == 0) {
          Thread.sleep(100);
        }

        if (forceStop) {
          throw new Exception("Interrupted by the user");
        }

        // Key positions start at 0 like the fill positions, so field n in both movies carries the
        // same number.
        overrideHeader(imgBB, pos++, true).writeTo(mj2KeyFos);
        incProgress();

        if (doubleFrame) {
          log.debug(" >> Writting interlaced keyed frame!");
          overrideHeader(imgBBY, pos++, false).writeTo(mj2KeyFos);
          incProgress();
        }
      }

    } catch (IOException ioe) {
      log.error("Error: ", ioe);
      throw ioe;
    }
  }

  /**
   * Gets the reusable bytearrayoutputstream. Does a reset before handing it
   * off.
   * 
   * @return the reset reusable stream
   */
  private ByteArrayOutputStream getReusableBAOS() {
    // The same stream is handed out on every call, so a result of overrideHeader stays valid only
    // until the next call. Callers write it out at once.
    if (tmpBaos == null) {
      tmpBaos = new ByteArrayOutputStream();
    }
    tmpBaos.reset();
    return tmpBaos;
  }
  
  /**
   * Overrides the header of an encoded frame.
   * 
   * Byte 3 is set to the frame type (0xF0 for the first buffer, 0xF1 for the
   * second one), bytes 4 to 7 hold the frame position (32-bit, network order).
   * 
   * @param f
   *        encoded frame data
   * @param ndx
   *        frame position in the movie file
   * @param isTopField
   *        true for the top field (0xF0), false for the bottom field (0xF1)
   * 
   * @return reusable stream containing the modified frame data
   * 
   * @throws IOException
   */
  private ByteArrayOutputStream overrideHeader(ByteArrayOutputStream f, int ndx, boolean isTopField)
      throws IOException {
    ByteArrayOutputStream bfrBAOS = getReusableBAOS();

    // get bytes of the byte stream
    byte[] bfr = f.toByteArray();

    byte[] seqByte = new byte[4]; // sequence number
    // Frame position in big-endian order, e.g. 300 becomes 00 00 01 2C. The source buffer must
    // hold at least 8 bytes.
    seqByte[0] = (byte) (ndx >>> 24);
    seqByte[1] = (byte) (ndx >>> 16);
    seqByte[2] = (byte) (ndx >>> 8);
    seqByte[3] = (byte) ndx;

    // bfr is a copy from toByteArray, so f keeps its own header and can be stamped again for every
    // frame.
    bfr[3] = (byte) (isTopField ? 0xF0 : 0xF1);
    bfr[4] = seqByte[0];
    bfr[5] = seqByte[1];
    bfr[6] = seqByte[2];
    bfr[7] = seqByte[3];

    // write buffer to output
    bfrBAOS.write(bfr);

    // return the buffer to the calling function
    return bfrBAOS;
  }
}
