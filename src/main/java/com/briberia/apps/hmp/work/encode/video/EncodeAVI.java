package com.briberia.apps.hmp.work.encode.video;

import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.HMPObjectInterface;
import com.briberia.apps.hmp.data.VideoEssence;
import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.tools.ErrorDialog;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.tools.ThreadPool;
import com.briberia.apps.hmp.work.publish.PublishMHC;
import com.briberia.apps.hmp.work.ui.panel.WorkQueuePanel;
import com.briberia.apps.hmp.xImport.MorganAviFile;
import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.util.StringFormatException;

import org.apache.log4j.Logger;

public class EncodeAVI extends AbstractEncodeWork {
  //
  // PRIVATE MEMBERS
  //
  private static final long serialVersionUID = -703757591199938619L;
  private static final Logger log = Logger.getLogger(EncodeAVI.class);
  private static final int BUF_SIZE = 8192; // 8 Kb

  protected boolean saveResult = false; // true=automatically store generated files locally

  private VideoFormat img_format = VideoFormat.getUnknownFormat();

  private int img_number = 0;
  private ByteBuffer buffer = null;
  private ByteBuffer outBuf = null;

  private VideoEssence essence = null;

  // Temporary files
  protected File outFile_mj2 = null; // mj2 file
  protected File outFile_jpg = null; // jpg file
  protected File outFile_vat = null; // vat file
  private File outFile_jpeg2k = null; // jpeg2000 frame extracted from the avi file
  protected Vector<File> filesToDelete = new Vector<File>(); // any other temporary files

  // Streams I/O
  private FileInputStream fin_avi = null; // input file containing the avi source
  private FileChannel fChannel_avi = null;
  private FileChannel fChannel_mj2 = null; // output file containing the converted mj2
  private FileOutputStream fout_mj2 = null;
  private FileOutputStream dos_vat = null; // destination file containing the essence attributes
  // output files for the extracted JPEG2000 individual frames converted to jpeg
  private FileOutputStream fout_jpeg = null;
  private FileChannel fChannel_jpeg = null;

  // If this work is later added to the publish queue the uid
  // it was encoded under and the ess descriptor are needed.
  // The ess descriptor is needed because the file 'live' on a
  // temporary directory.
  protected int encodedUid = -1;
  protected HMPObjectInterface encodedEssence = null;

  // When encoding more then one file this ts indicates when the work really started.
  // That is the ts when the first file started encoding.
  protected long startTimestamp = 0;

  // MJ2 header template
  private byte[] header_buf = {
    (byte)0xFF, (byte)0xFF, (byte)0xFF,
    /* 33 Field Base ( first = 0xF0, second = 0xF1) */
    (byte)0x00,
    /* 34:37 Frame Number */
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    /* 38 Down Stream Frame Number Offset (negative value) */
    (byte)0x01,
    /* 39 Image Format Code */
    (byte)0x02,
    /* 40 Layer Code */
    (byte)0x00,
    /* 41 Video Field */
    (byte)0x02,
    /* 42:45 Down Stream Offset (negative value) to next FCI packet */
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

  public EncodeAVI() { }
  public EncodeAVI(String filename) {
  	this(filename, DEFAULT_VIDEO_FORMAT);
  }

  public EncodeAVI(String filename, VideoFormat format) {
		super(filename, format);
	}

  @Override
  public void onStart() {
  	super.onStart();
		try {
			img_number = 0;
			encodedEssence = null;
			log.debug("Starting AVI encoding...");
			encode(filename);
			// encode reports its own failures and returns without an essence, so a null
			// encodedEssence below means there is nothing to package.
			log.debug("Completed AVI encoding...");

			// Generate MHC
			if (!forceStop && encodedEssence != null) createMHC();

		} catch (Exception ex) {
			if (!forceStop) {
				log.error("Error: ", ex);
				setStatusMessage("Error: " + ex);
			}
		} finally {
			if (forceStop)
				setStatusMessage("Cleaning up temporary files.");

			cleanup();

			if (forceStop)
				setStatusMessage("Encode interrupted by the user.");

			if (!forceStop)
				done = true;
		}
	}

  /**
   * Creates the MHC file associated with this avi file and queues it
   * for publishing.
   */
	private void createMHC() throws Exception {
		// Get UIDs for the clip and the clip list
		int clipUid  = dataMgr.getAvailableUID(DataManager.CLIP);
		int clipListUid = dataMgr.getAvailableUID(DataManager.CLIPLIST);

		// Create clip
    log.debug("Creating MHC for UID " + essence.getUID());
    createClip(clipUid, essence.getUID(), -1, img_format, essence.getDuration());

    // Generate clip list
    String name = EncodeTool.getName(filename);
    createClipList(clipListUid, clipUid, name, 1, 0, 0);

    // Save metadata to hard disk
    String fileDir = getDir(filename) + File.separator;
    List<File> dependencies = getFileList(fileDir, essence.getUID(), 0, clipUid, clipListUid);
    String mhcFilename = fileDir + "[" + clipListUid + "] " + new File(EncodeTool.replaceExtension(filename, ".mhc")).getName();
    try {
      // Dependencies are queued before saving so they are deleted even if saving fails.
      filesToDelete.addAll(dependencies);
      saveMHC(mhcFilename, dependencies);
    } catch (Exception ex) {
    	filesToDelete.add(new File(mhcFilename));
      log.error("Error: ", ex);
      throw ex;
    }

    // Remember to also delete the J2K frame we extracted from the AVI
    filesToDelete.add(new File(fileDir + essence.getUID() + ".j2k"));
    
    // Publish MHC
    WorkQueuePanel.addWork("publish", new PublishMHC(mhcFilename));

    // Update progress bar
    setStatusMessage("Auto published: " + name + " (UID " + clipListUid + ")");
    resetProgress();		// notify we are done so that the UI shows a 100%.
	}

  private void encode(String pathname) {
    File src = new File(pathname);
    long image_begin = 0;
    long image_end = 0;

    int fieldParity = 0;
    long sof_position = 0;
    long soi_position = 0;
    long file_initial_position = 0;
    long position_update = 0; // total size of the extracted frames
    long wr_file_size = 0; // total size written to the mj2 file

    img_format = VideoFormat.getUnknownFormat();
    img_number =0;
    boolean first_image = true;
    long img_H = 0;
    long img_V = 0;
    boolean isInterlaced = true;

    try {
      // Set some progress feedback
      MorganAviFile aviFile = new MorganAviFile(src.getAbsolutePath());
      setMaxProgress(aviFile.getFrameCount());
      setStatusMessage("Creating temporary video esence file...");

      buffer = ByteBuffer.allocateDirect(BUF_SIZE);//todo: see what is the optimal size for the buffer
      // INPUT STREAMS
      fin_avi = new FileInputStream(src);
      fChannel_avi = fin_avi.getChannel();
      // OUTPUT STREAMS
      essence = new VideoEssence(dataMgr.getAvailableUID(DataManager.VIDEO));
      outFile_mj2 = new File(src.getParent(), essence.getFilename());
      fout_mj2 = new FileOutputStream(outFile_mj2);
      fChannel_mj2 = fout_mj2.getChannel();

      long startTime = System.currentTimeMillis();
      buffer.clear();

      // An empty file returns with no essence and no error.
      if (fChannel_avi.read(buffer) == -1) {
        log.info("Could not read data from file!");
        setStatusMessage("Could not read data from file");
        return;
      }
      buffer.flip();

      if (first_image) { // for the first image in file check if the file is valid AVI file TODO: rename VALIDATE variable. it practical means proceed or not
        boolean VALIDATE = true;
        // The file must start with the four bytes "RIFF"; otherwise the user is told and nothing
        // is produced.
        if (!((buffer.get() == 'R') && (buffer.get() == 'I') && (buffer.get() == 'F') && (buffer.get() == 'F'))) {
          VALIDATE = false;
        }
        if (!VALIDATE) { //TODO: it would be more transparent if the validation message will be made in a separate method
          log.error("validateSingleFile - file " + src.getName() + " BAD FILE");
          JOptionPane.showMessageDialog(null, "File " + src.getName() + " is not a valid AVI file." + "\n" + "The import will be aborted.",
           "Import error", JOptionPane.ERROR_MESSAGE);
          setStatusMessage("Operation cancelled (invalid AVI file)");
          return;
        }
        // TODO: wrap this in a method and reuse it
        //reset position data to the beginning of the file
        fChannel_avi.position(0);
        // Rewound to offset 0 because the check consumed four bytes, so the codestream search
        // starts at the beginning of the file.
        buffer.clear();
        // read the first chunk of data from file
        if (fChannel_avi.read(buffer) == -1) {
          log.info("COULD READ NO DATA FROM THIS FILE!");
          JOptionPane.showMessageDialog(null, "Can not read data from file " + src.getName() + "\n" + "The import will be aborted.",
           "Import error", JOptionPane.ERROR_MESSAGE);
          setStatusMessage("Operation cancelled (can not read data from file");
          return;
        }
        buffer.flip();
      }

      boolean stillLookingForSOIs = true;
      // Each pass finds one codestream: FF 4F (SOC) directly followed by FF 51 (SIZ), then
      // everything up to and including FF D9. Every get is preceded by isEmptyBuffer, so the scan
      // runs across buffer refills; end of file ends the loop.
      while (stillLookingForSOIs) {
        if (forceStop)
          return;

        // Search for the first byte of a marker (0xFF)
        do {
          if (isEmptyBuffer()) { // if end of buffer, refill
            stillLookingForSOIs = false;
            break;
          }
        } while ((buffer.get() & 0xff) != 0xff);
        if (isEmptyBuffer()) { // verify again for the case when we reach end of buffer
          stillLookingForSOIs = false;
          break;
        }
        //search for SOC marker (0xFF 0x4F)
        if ((buffer.get() & 0xff) != 0x4f) {
          continue;
        }
        if (isEmptyBuffer()) { // verify again for the case when we reach end of buffer
          stillLookingForSOIs = false;
          break;
        }
        //search for SIZ marker (0xFF 0x51)
        if ((buffer.get() & 0xff) != 0xff) {
          continue;
        }
        if (isEmptyBuffer()) { // verify again for the case when we reach end of buffer
          stillLookingForSOIs = false;
          break;
        }
        // Once FF 51 is read, the buffer sits 4 bytes past the codestream start. The absolute
        // offset of the next unread byte is channel position - limit + buffer position, so minus 4
        // lands on the FF of SOC. With the channel at 8192, a full 8192-byte buffer and buffer
        // position 104, the codestream starts at 100.
        if ((buffer.get() & 0xff) != 0x51) {
          continue;
        }
        // JPEG 2000 codestream start marker found
        sof_position = fChannel_avi.position() - buffer.limit() + buffer.position() - 4;
        if (isEmptyBuffer()) {
          stillLookingForSOIs = false;
          break;
        }
        // search for EOC marker (0xFFD9)
        long eoc_marker = buffer.get() & 0xff;
        // Rolling 16-bit window over the last two bytes read, compared against the
        // end-of-codestream marker.
        while (eoc_marker != 0xffd9) {
          long shifted = eoc_marker << 8;
          if (isEmptyBuffer()) {
            stillLookingForSOIs = false;
            break;
          }
          eoc_marker = (shifted | (buffer.get() & 0xff)) & 0xffff;
        } // if reached here then it means EOC (end of codestream) has been found
        if (!stillLookingForSOIs) {
          break;
        }
        //soi_position is now at the end of the EOC marker
        soi_position = fChannel_avi.position() - buffer.limit() + buffer.position();
        // at this point the image has been identified from AVI file
        // The image position is defined by (image_begin,image_end)
        
        long image_size = soi_position - sof_position;
        // soi_position is just past the D9 byte, so image_size covers both markers: start 100 and
        // end 5100 give 5000 bytes.
        image_begin = sof_position;
        image_end = soi_position;
        if (image_end < image_begin) {
          log.error("ERROR: image_size<0, file position="+fChannel_avi.position()+" image_begin="+image_begin+" image_end="+image_end+
          	" buffer.capacity="+buffer.capacity() +" buffer.position="+buffer.position());
        }

        if (first_image) {
          first_image = false;
          // The SIZ fields read below need a codestream of at least 50 bytes.
          if (image_size < 50) {
            log.error("first image size <50 bytes, can not extract SIZ properties");
            ErrorDialog.showErrorDialog( (Frame) null, "Invalid AVI file.",
            "The first frame in file is invalid.", "Frame size < 50 bytes.");
            stillLookingForSOIs = false;
            setStatusMessage("Operation cancelled (invalid AVI file)");
            return;
          }
          ByteBuffer localbuffer= ByteBuffer.allocate(50);
          // Positional read of 50 bytes starting at the SIZ marker; it does not move the channel
          // position used by the scan. Offsets follow the JPEG 2000 SIZ layout: 6-9 width, 10-13
          // height, 38-39 component count, then three bytes per component from 40.
          int localBufReadBytes = fChannel_avi.read(localbuffer,sof_position+2);
          // The check at offset 47 below needs bytes 0 to 48, so at least 49 must have been read.
          if (localBufReadBytes < 49) {
            log.error("can not read SIZ properties from first image"); //TODO: write a log message in the error_dialog and the in status bar
            ErrorDialog.showErrorDialog( (Frame) null, "Invalid AVI file.",
            "The first frame in file is invalid.", "Can not extract SIZ properties from frame header.");
            stillLookingForSOIs = false;
            setStatusMessage("Operation cancelled (invalid AVI file)");
            return;
          }
          
          // TODO: refactor extracting nextImge so that it can be called from here
          file_initial_position = fChannel_avi.position();
          // The scan position is saved and restored around reading the whole first codestream, so
          // the search continues where it stopped.
          fChannel_avi.position(sof_position);
          ByteBuffer[] bArray = new ByteBuffer[1];
          byte[] temp = new byte[(int)image_size];
          bArray[0] = ByteBuffer.wrap(temp);
          fChannel_avi.read(bArray, 0,1);
          fChannel_avi.position(file_initial_position);
          
          // Extract j2k frame
          outFile_jpeg2k = new File(src.getParentFile(), essence.getUID() + ".j2k");
          filesToDelete.add(outFile_jpeg2k);
          DataOutputStream out = new DataOutputStream(new FileOutputStream(outFile_jpeg2k));
          out.write(temp);
          out.close();

          // Get decoded image (for thumbnail)
          Decoder decoder = getDecoderJ2KImage(outFile_jpeg2k);
          Image decodedImage = decoder.getImage();

          // Only a 1280x720 raster counts as progressive. getInt reads big-endian, the ByteBuffer
          // default.
          final boolean finterlaced= isInterlaced && !(localbuffer.getInt(6)==1280 && localbuffer.getInt(10)==720);
          // Generate thumbnail
          outFile_jpg = new File(src.getParentFile(), essence.getUID() + ".jpg");
          final ByteArrayOutputStream baos = new ByteArrayOutputStream();
          final DataOutputStream fos = new DataOutputStream(new FileOutputStream(outFile_jpg));
          // The thumbnail is built on a pool thread while the scan continues. The essence
          // thumbnail is set some time after this call, and the decoder's input stream is closed
          // there.
          ThreadPool.start(new Runnable() {
            public void run() {
              JPEGImageEncoder jenc = JPEGCodec.createJPEGEncoder(baos);

              // Work out the best size for a thumbnail
              int h = decodedImage.getHeight(null);
              int w = decodedImage.getWidth(null);
              // The thumbnail is at most 250 on its longer side, with interlaced height doubled: a
              // 1920x540 field gives 250 x (540 * 2 * 250 / 1920) = 250 x 140.
              int sh = (h >= w) ? 250 : (h * (finterlaced ? 2 : 1) * 250 / w); // take care about the interlaced image that need doubling the hight
              int sw = (w >= h) ? 250 : (w * 250 / h * (finterlaced ? 2 : 1)); // take care about the interlaced image that need doubling the hight 
              
              // Create a thumbnail of the decoded j2k file and save it to disk
              Image im_scaled = decodedImage.getScaledInstance(sw, sh, Image.SCALE_DEFAULT);

              // getScaledInstance need not return a BufferedImage, which the JPEG encoder takes,
              // so it is drawn into one.
              if (!(im_scaled instanceof BufferedImage)) {
                BufferedImage bi = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
                bi.getGraphics().drawImage(im_scaled, 0, 0, null);
                im_scaled = bi;
              }

              try {
                jenc.encode((BufferedImage)im_scaled);
                fos.write(baos.toByteArray());
                fos.close();

                ImageCache.SmartImage image = ImageCache.readImageFromInputStream(
                    new ByteArrayInputStream(baos.toByteArray()), essence.getUID() + ".jpg");
                essence.setThumbnail(image);

              } catch (ImageFormatException ex) {
                log.error("importTargaSequence.<Runnable>.run", ex);

                // TODO: interrupt the conversion of the entier directory.

              } catch (IOException ex) {
                log.error("importTargaSequence.<Runnable>.run", ex);
                // TODO: interrupt the conversion of the whole directory
              } finally {
                // Close the decoder's input stream
                decoder.closeInputStream();
              }
            }
          }, "Saving thumbnail");

          //Raster H= 32bit (byte[6] , byte[7] , byte[8] , byte[9] )
          img_H = (((long)(localbuffer.get(6) & 0xff) << 24)|((long)(localbuffer.get(7) & 0xff) << 16)
          |((long)(localbuffer.get(8) & 0xff) << 8)|(long)(localbuffer.get(9) & 0xff));
          //Raster V= 32bit (byte[10] , byte[11] , byte[12] , byte[13] )
          img_V= (((long)(localbuffer.get(10) & 0xff) << 24)|((long)(localbuffer.get(11) & 0xff) << 16)
          |((long)(localbuffer.get(12) & 0xff) << 8)|(long)(localbuffer.get(13) & 0xff));
          log.info("img_Raster_H="+img_H+" img_Raster_V="+img_V);

          // Print some parameters
          long img_components=((localbuffer.get(38) << 8)|localbuffer.get(39));
          // Bytes 41, 44 and 47 below are the horizontal subsampling of components 0, 1 and 2.
          // Requiring 1, 2, 2 over three components accepts only 4:2:2.
          log.info("img_components="+img_components);

          // Check if the file is an accepted format in order to apply the correct MJ2 desctriptor to every frame
          if ( (img_components!=3)
            ||(localbuffer.get(41)!=1)||(localbuffer.get(44)!=2)||(localbuffer.get(47)!=2)) {
            log.error("Error! Input file is not supported!  Images subsampling is not 4:2:2. \n");
            ErrorDialog.showErrorDialog((Frame) null, "Format not supported",
            "The format of the selected image(s) is not supported.", "Images subsampling must be 4:2:2");
            setStatusMessage("Operation cancelled (format not supported)");
            return;
          }
          // Heights are per codestream. Interlaced sources hold one field per codestream, so 243,
          // 288 and 540 lines stand for 486, 576 and 1080. 720p holds a full frame.
          if (img_H==720 && img_V==243){ //SDTV:
            img_format = VideoFormat.getVideoFormat(VideoFormat.FORMAT_SD_525);
            log.info("525 (Format 0): 720x486 \n");
          }
          else if(img_H==720 && img_V==288){ //SDTV:
            img_format = VideoFormat.getVideoFormat(VideoFormat.FORMAT_SD_625);
            log.info("625 (Format 1): 720x576 \n");
          }
          else if (img_H==1920 && img_V==540){ //HDTV:
            // Exact comparison: only 25.0 selects 50i, and any other reported rate yields 59.94i.
            if (aviFile.getFrameRate() == 25.0){
              img_format = VideoFormat.getVideoFormat(VideoFormat.FORMAT_1080_50i);
              log.info("1080i50 (Format 3): 1920x1080\n");
            }
            else{
              img_format = VideoFormat.getVideoFormat(VideoFormat.FORMAT_1080_59_94i);
              log.info("1080i59.94 (Format 2): 1920x1080\n");
            }
          }
          else if(img_H==1280 && img_V == 720){ //HDTV:
            // Only exactly 50.0 selects 720p50; every other rate yields 59.94p.
            if (aviFile.getFrameRate() == 50.0){
              img_format = VideoFormat.getVideoFormat(VideoFormat.FORMAT_720_50p);
              log.info("720p50 (Format 5): 1280x720\n");
            }
            else{
              img_format = VideoFormat.getVideoFormat(VideoFormat.FORMAT_720_59_94p);
              log.info("720p59.94 (Format 4): 1280x720\n");
            }
            isInterlaced = false;
          }
          else { // Unknow frame size
            log.error("Error! Input file is not supported!  Images raster not supported.");
            ErrorDialog.showErrorDialog( (Frame) null, "Format not supported", "The format of the selected image(s) is not supported.",
             "Image format must be 1920x1080, 1280x720, 720x486 or 720x576");
            setStatusMessage("Operation cancelled (format not supported)");
            return;
          }
        }// END if(first_image)

        // img_number counts codestreams, two per frame when interlaced: img_number 5 reports frame
        // 3.
        setStatusMessage("Extracting frame " + ( (img_number/(isInterlaced?2:1))+1) + " from file...");
        setProgress( (img_number/(isInterlaced?2:1)) + 1);

        if (image_size < 1) {
          log.error("Error! Frame size is zero.");
          ErrorDialog.showErrorDialog((Frame) null, "Invalid frame size.",
          "A frame size too small was detected.", "Bitrate must be <=100 Mbits for HD formats and <=25 Mbits for SD formats.");
          setStatusMessage("Operation cancelled (invalid frame size)");
          return;
        }

        // Extract frame data from clip and write to mj2 file

        // calculate the padding number
        int pad = (((int) image_size + 16) % 32);
        // Padding makes 16-byte header + image + pad a multiple of 32. For image_size 5000: 5016 %
        // 32 = 24, pad 8, total 5024.
        pad = pad > 0 ? 32 - pad : 0;

        byte padding[] = new byte[pad];

        // Image plus padding in 4-byte words. This is exact because that sum is a multiple of 16:
        // (5000 + 8) / 4 = 1252.
        int field_node_size = ((int) image_size + padding.length) / 4;

        // Check that the frame fits in the bitrate of the selected format
        long frame_size = image_size + 16 + padding.length;
        double rate = img_format.getRate();
        double fieldRate = img_format.getFieldRate();
        // Treats rate as megabits per second and gives bytes per field: rate 100 at field rate
        // 59.94 allows about 218,672 bytes.
        double max_frame_size = rate / 8.0 * 1024.0 * 1024.0 / fieldRate;
        if (log.isDebugEnabled()) {
          log.debug("Image [size, maximum] = [" + frame_size + ", " + (int) max_frame_size + "] rate = " + rate
          + ", fieldrate = " + fieldRate);
        }
        // Written as a negation so a NaN limit also rejects the frame.
        if (!(frame_size <= max_frame_size)) {
          log.error("Error! Input file is not supported! Frame size too big.");
          String details = "Found a frame of size " + frame_size + " the maximum is " + (int) max_frame_size
          + " for selected Bitrate = " + rate + " and frequency " + fieldRate + " Hz";
          ErrorDialog.showErrorDialog((Frame) null, "Format not supported",
          "A frame size too big was detected.", details);
          setStatusMessage("Large frame found that exceed the selected Bitrate");
          return;
        }

        int video_format = 2;
        // Image format code from the codestream height; any height not listed maps to 2.
        switch ((int)img_V) {
          case 720 : { video_format = 5;
                   break;
                   }
          case 243 : { video_format = 0;
                   break;
                   }
          case 288 : { video_format = 1;
                   break;
                   }
          case 540: {             
                                video_format = 2;
                                break;
                 		}
           default : { video_format = 2; }
        };
        // Constant Header for Frame :
        header_buf[3] = (byte) ( (0 == fieldParity) ? 0xf0 : 0xf1); // field base: first field=0xf0, second field=0xf1
        // The frame number is img_number in big-endian order, counting codestreams, not frames.
        header_buf[4] = (byte) ( (img_number >>> 24) & 0xff); // frame number
        header_buf[5] = (byte) ( (img_number >>> 16) & 0xff); // frame number
        header_buf[6] = (byte) ( (img_number >>> 8) & 0xff); // frame number
        header_buf[7] = (byte) ( (img_number >>> 0) & 0xff); // frame number
        header_buf[8] = (byte) (1); // FCIrefference - constant sse (Mj2:I)
        header_buf[9] = (byte) video_format;// image format code
        header_buf[10] = (byte) (0); // levelid MSB constant sse (Mj2:I)
        header_buf[11] = (byte) (2); // levelid LSB constant sse (Mj2:I)
        header_buf[12] = (byte) ( (field_node_size >>> 24) & 0xff); // fieldnode size
        header_buf[13] = (byte) ( (field_node_size >>> 16) & 0xff); // fieldnode size
        header_buf[14] = (byte) ( (field_node_size >>> 8) & 0xff); // fieldnode size
        header_buf[15] = (byte) ( (field_node_size >>> 0) & 0xff); // fieldnode size
        // wrap gives position 0 and limit 16, so the whole header is written.
        outBuf = ByteBuffer.wrap(header_buf); // create pointer for description block
        fChannel_mj2.write(outBuf); // write description block
        wr_file_size += outBuf.limit();

        long image_to_write = image_size;
        file_initial_position = fChannel_avi.position();
        fChannel_avi.position(sof_position);
        long mj2Position = fChannel_mj2.position();
        long written_bytes = 0;
        long total_written_bytes = 0;
        // transferFrom may move fewer bytes than requested, so this loops until the whole
        // codestream is copied. It reads from the AVI channel's current position, which is why
        // that was just set to sof_position.
        while(total_written_bytes < image_to_write){
          written_bytes = fChannel_mj2.transferFrom(fChannel_avi,mj2Position,  image_to_write);
          total_written_bytes += written_bytes;
          image_to_write -= written_bytes;
          mj2Position+=written_bytes;
        }

        // restore the read position and continue writing after the transferred frame
        fChannel_avi.position(file_initial_position );
        // transferFrom does not move the MJ2 channel's position, so it is set past the copied
        // bytes before the padding is written.
        fChannel_mj2.position(mj2Position );
        wr_file_size += image_size;
        position_update += image_size;

        outBuf = ByteBuffer.wrap(padding);
        fChannel_mj2.write(outBuf); // write paddding block
        // Flushes each codestream to disk before the scan continues.
        fChannel_mj2.force(false);  // force a flush to disk
        wr_file_size += outBuf.limit();

        img_number++;
        // Field base alternates F0/F1 per codestream, starting at F0, also for progressive
        // sources.
        fieldParity = (fieldParity == 1 ? 0 : 1);
      }// end while (stillLookingForSOIs)
      log.info("FINISHED PARSING AVI file");
      log.info("nr_frames="+img_number+" "+"all_frame_size[bytes]="+position_update+" mj2_size[bytes]="+wr_file_size+" file_reported size[bytes]="+fChannel_mj2.size());
      long endTime = System.currentTimeMillis(); // TODO: REMOVE
      log.info("COPY NIO BUFFER time[ms]=" +(endTime-startTime));

      // Closed before the descriptor is written so the file length read below is final. The second
      // close in finally has no effect on an already closed stream.
      if (fChannel_mj2 != null)
        fChannel_mj2.close();
      if (fout_mj2 != null)
        fout_mj2.close();
      if (fChannel_jpeg != null)
        fChannel_jpeg.close();
      if (fout_jpeg != null)
        fout_jpeg.close();

      if (forceStop)
        return;

      // Write ess descriptor
      setStatusMessage("Generating essence attribute file...");
      essence.setFileSize(outFile_mj2.length());
      // progressive formats (4 and 5) store one field per frame, interlaced formats two
      essence.setDuration(img_format.getFormat() == VideoFormat.FORMAT_720_59_94p || img_format.getFormat() == VideoFormat.FORMAT_720_50p ? img_number : img_number / 2);
      essence.setDescription(src.getName());
      essence.setFormat(img_format);

      // Store the ess descriptor to disk
      outFile_vat = new File(src.getParentFile(), essence.getUID() + ".vat");
      dos_vat = new FileOutputStream(outFile_vat);
      essence.getNewProperties().store(dos_vat, " Last updated " + new Date());
      try {
        if (dos_vat != null) {
          dos_vat.flush();
          dos_vat.close();
        }
      } catch (IOException ex) {
        log.error("importTargaSequence.<Runnable>.run", ex);
      }
      
      // Save essence to temp dir
      Vector<File> files = new Vector<File>(Arrays.asList(new File[] {outFile_mj2, outFile_jpg, outFile_vat}));
      if (saveResult) {
        setStatusMessage("Saving imported Essence locally...");
        saveEssence(src.getParentFile(), files, essence);
      }

      // Set only after everything succeeded; onStart uses encodedEssence to decide whether to
      // build the MHC.
      encodedUid = essence.getUID();
      encodedEssence = essence;

    } catch (Exception ex) {
      // Errors end here and are not rethrown, so onStart only sees that no essence was produced.
      log.error("doWork - ", ex);
      setStatusMessage("Error: " + ex);
    } finally {
      buffer = null;
      outBuf = null;
      try {
        if (fin_avi != null)
          fin_avi.close();
      } catch (IOException ex) {
        log.error("importAvi.<Runnable>.run", ex);
      }
      try {
        if (fChannel_avi != null)
          fChannel_avi.close();
      } catch (IOException ex) {
        log.error("importAvi.<Runnable>.run", ex);
      }
      try {
        if (fout_mj2 != null)
          fout_mj2.close();
      } catch (IOException ex) {
        log.error("importAvi.<Runnable>.run", ex);
      }
      try {
        if (fChannel_mj2 != null)
          fChannel_mj2.close();
      } catch (IOException ex) {
        log.error("importAvi.<Runnable>.run", ex);
      }
      try {
        if (dos_vat != null) {
          dos_vat.close();
          dos_vat = null;
        }
      } catch (IOException ex) {
        log.error("importTargaSequence.<Runnable>.run", ex);
      }

      // Garbage collection, get the memory usage right
      System.gc();
    }
  }

  /**
   * Deletes the generated MJ2, JPG, and VAT files and any other temporary files.
   */
  @Override
  public synchronized void cleanup() {
    if (outFile_mj2 != null) outFile_mj2.delete();
    if (outFile_jpg != null) outFile_jpg.delete();
    if (outFile_vat != null) outFile_vat.delete();
    // Files that cannot be deleted are logged and skipped.
    for (File f : filesToDelete) {
      if (!f.delete())
        log.error("Unable to delete file " + f);
    }
  }

  /**
   * Reads an file into the buffer and checks if EOF was reached. Note that when the buffer
   * is at the last byte there is no difference between an EOF or no data.
   * @return true if EOF was reached false otherwise
   * @throws IOException
   */
  private boolean isEmptyBuffer() throws IOException {
    // Refills only when the buffer is fully consumed and returns true only at end of file, so
    // callers can call get() right after a false result.
    if (buffer.remaining() <= 0) { // Reached end of buffer
      buffer.clear(); // if end of buffer, refill
      if (fChannel_avi.read(buffer) == -1) { // End of file
        log.info("REACHED END OF FILE !");
        return true;
      }
      buffer.flip();
    }
    return false;
  }

  public Decoder getDecoderJ2KImage(File file) {
    ParameterList defaults = new ParameterList();
    // Defaults come from column 3 of the decoder's parameter table, keyed by the name in column 0;
    // entries without a default are skipped.
    for (int i = Decoder.getAllParameters().length - 1; i >= 0; i--)
      if (Decoder.getAllParameters()[i][3] != null)
        defaults.put(Decoder.getAllParameters()[i][0], Decoder.getAllParameters()[i][3]);

    // The file to decode is passed as the -i argument.
    String[] args = new String[] {"-i", file.toString()};

    // Note: ParameterList.parseArgs() can be destructing to the passed-in
    // ParameterList (its Vector argv field can be cleared). Therefore, keep
    // the given default ParameterList (defaults) intact and work only with
    // copies of it.
    ParameterList doptions = new ParameterList(defaults);

    // Returns null when the arguments cannot be parsed or the decoder fails to initialise. A
    // failure during run is only logged, and the decoder is still returned.
    try {
      doptions.parseArgs(args);
    }
    catch (StringFormatException e) {
      log.error("getJ2KImage - An error occured while parsing the arguments", e);
      return null;
    }

    // Instantiate decoder and run it.
    Decoder dec = new Decoder(doptions);
    if(dec.getExitCode()!= 0){
      log.error("getJ2KImage - decoder initialisation failed, exit code " + dec.getExitCode());
      return null;
    }
    try{
      dec.run();
      if(dec.getExitCode()!= 0){
      }
    } catch (Throwable ex) {
      log.error("getJ2KImage",ex);
      if(dec.getExitCode()!= 0){
      }
    }

    // Store j2k decoder
    return dec;
  }

}
