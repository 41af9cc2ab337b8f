package com.briberia.apps.hmp.xImport;

import com.briberia.apps.hmp.work.tools.JP2Tools;
import com.briberia.apps.hmp.work.validation.CodeblockValidator;

import java.io.File;
import java.io.FileInputStream;

/**
 * The MorganAviFile parses the header of an imported AVI file for validation.
 */
public class MorganAviFile extends File implements CodeblockValidator {

    private static final long serialVersionUID = 1L;
    private int raster_H=0;
    private int raster_W=0;
    private double frameRate=0.0;
    private int frameCount = 0;
    private boolean isMJ2 = false;
    private byte[] codeblock = new byte[]{0,0};

    public MorganAviFile (String pathname) throws Exception {
        super(pathname);
        parseHeader();
    }
    /**
     * Parses only what the import check needs. On any early return the fields keep their zero
     * defaults and isMJ2 stays false.
     */
    private void parseHeader() throws Exception {
        int dataRead = 0;

        FileInputStream aviFile = new FileInputStream(this);
        try {
            byte[] info = new byte[4];
            if (aviFile.read(info) != 4) {
                return;
            }
            // Only files starting with the RIFF tag are examined; any other file keeps all
            // defaults.
            if (info[0] == 'R' && info[1] == 'I' && info[2] == 'F' && info[3] == 'F') {

                byte[] fdata = new byte[16184]; // Enough data to make sure we get vids header and part of strf header
                int bytesRead = aviFile.read(fdata);

                // Search for:
                //      vids = 0x76, 0x69, 0x64, 0x73
                //      mj2c = 0x6d, 0x6a, 0x32, 0x63
                int i = 0;
                boolean notfound = true;
                // Each comparison advances i, including the failing one, so scanning resumes just
                // after the first mismatching byte. The i + 8 bound keeps all eight reads inside
                // the bytes actually read.
                while (notfound && i + 8 <= bytesRead) {
                    if (fdata[i++] == 0x76) {
                        if (fdata[i++] == 0x69) {
                            if (fdata[i++] == 0x64) {
                                if (fdata[i++] == 0x73) {
                                    if (fdata[i++] == 0x6D) {
                                        if (fdata[i++] == 0x6A) {
                                            if (fdata[i++] == 0x32) {
                                                if (fdata[i++] == 0x63) {
                                                    notfound = false;
                                                    isMJ2=true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // didn't find vids / mj2c
                if (notfound || i >= bytesRead) {
                    return;
                }

                // Stream header values following 'vids' and the handler:
                //   flags, priority/language, initial frames (12 bytes, skipped)
                //   scale, rate, start, length
                //   suggested buffer size, quality, sample size (12 bytes, skipped)
                //   frame rectangle: left, top, right, bottom (16 bits each)
                i+=12;

                // Little-endian 32-bit values: the bytes 19 00 00 00 give 25.
                int scale = (fdata[i++]&0xFF) | ((fdata[i++]&0xFF)<<8) | ((fdata[i++]&0xFF)<<16) | ((fdata[i++]&0xFF)<<24);
                int rate = (fdata[i++]&0xFF) | ((fdata[i++]&0xFF)<<8) | ((fdata[i++]&0xFF)<<16) | ((fdata[i++]&0xFF)<<24);
                int start = (fdata[i++]&0xFF) | ((fdata[i++]&0xFF)<<8) | ((fdata[i++]&0xFF)<<16) | ((fdata[i++]&0xFF)<<24);
                int length = (fdata[i++]&0xFF) | ((fdata[i++]&0xFF)<<8) | ((fdata[i++]&0xFF)<<16) | ((fdata[i++]&0xFF)<<24);

                // Jump to the frame rectangle
                i+=12;
                int frameLeft = ((fdata[i++]&0xFF) | ((fdata[i++]&0xFF)<<8));
                int frameTop = ((fdata[i++]&0xFF) | ((fdata[i++]&0xFF)<<8));
                int frameRight = ((fdata[i++]&0xFF) | ((fdata[i++]&0xFF)<<8));
                int frameBottom = ((fdata[i++]&0xFF) | ((fdata[i++]&0xFF)<<8));

                notfound=true;
                // If 'strf' is not found, frameWidth and frameHeight stay 0, so the fallback below
                // cannot replace a non-positive rectangle size.
                while (notfound && i < bytesRead) {
                    if (fdata[i++] == 0x73) {
                        if (fdata[i++] == 0x74) {
                            if (fdata[i++] == 0x72) {
                                if (fdata[i++] == 0x66) {
                                    notfound=false;
                                    i+=4; // skip forward 4 for unimportant value
                                }
                            }
                        }
                    }
                }

                int frameWidth=0, frameHeight=0;
                if (!notfound) {
                    // Now fetch frame size from the bitmap header
                    int headerSize = (fdata[i++]&0xFF) | ((fdata[i++]&0xFF)<<8) | ((fdata[i++]&0xFF)<<16) | ((fdata[i++]&0xFF)<<24);// Not interested
                    frameWidth = (fdata[i++]&0xFF) | ((fdata[i++]&0xFF)<<8) | ((fdata[i++]&0xFF)<<16) | ((fdata[i++]&0xFF)<<24);
                    frameHeight = (fdata[i++]&0xFF) | ((fdata[i++]&0xFF)<<8) | ((fdata[i++]&0xFF)<<16) | ((fdata[i++]&0xFF)<<24);
                }

                // Raster from the frame rectangle, falling back to the bitmap header size
                raster_H = frameBottom - frameTop;
                raster_W = frameRight - frameLeft;
                // Example: the rectangle 0,0,720,576 gives 720 x 576. An all-zero rectangle falls
                // back to the bitmap header size.
                if (raster_H<=0) raster_H = frameHeight;
                if (raster_W<=0) raster_W = frameWidth;

                // This is a double division. Rate 25 over scale 1 gives 25.0 frames per second,
                // and a scale of 0 yields Infinity or NaN rather than an exception.
                frameRate = ((double) rate / scale);
                frameCount = length;

                // Now find codeblock
                codeblock = JP2Tools.findCodeblock(fdata);

            }
        } finally {
            // Closes the stream on every path, including the early returns.
            aviFile.close();
        }
    }

    public int getRasterWidth () {
        return raster_W;
    }
    public int getRasterHeight () {
        return raster_H;
    }

    public int getFrameCount () {
        return frameCount;
    }
    public double getFrameRate () {
        return frameRate;
    }
    public boolean isMJ2 () {
        return isMJ2;
    }

    @Override
    public boolean isCodeblockValid() {
        return JP2Tools.isCodeblockValid(codeblock);
    }
}
