/*
 * Converts WAV audio into a new eight-channel, 24-bit WAVE file plus a properties file and, when a
 * card is present, sends both to it over FTP. run picks one of two paths: a single file is
 * validated by validateSingleMultichannelFile and re-encoded by ImportSingleFileRunnable, while a
 * vector of per-channel mono files is validated by validateSingleChannelFiles and interleaved by
 * ImportMultiFilesRunnable. Validation must come first because it fills the shared header fields
 * (data offsets, sample sizes, format tags, sample counts) that the encoders read. The encoders
 * leave their outputs in outFile_wav and outFile_aat for transferFilesToCard, and cleanup deletes
 * both once run stops waiting.
 */
package com.briberia.apps.hmp.Import;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.xImport.QueueTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Queue task holding the state shared between validation and encoding; each validation overwrites
 * the header fields, so they describe only the most recent one.
 */
public class EncodeAudioTask extends QueueTask {

    /**
     * Log4j logger shared by the task and both inner runnables.
     */
    private static final Logger log = Logger.getLogger(EncodeAudioTask.class);

    /**
     * Input files in channel order; null makes run only idle, a single entry selects the
     * multichannel path, and any other size selects the per-channel path, which reads indices 0 to
     * 7.
     */
    Vector<File> files = null;

    /**
     * Reason suffixes appended to a file name when a check fails; validateSingleChannelFiles
     * stores them in multipleInvalidFiles and joins them into the status message.
     */
    private static final String ERR_MSG_RIFF = " - is not a RIFF file.";
    private static final String ERR_MSG_WAVE = " - is not a WAVE file.";
    private static final String ERR_MSG_FMT = " - does not have a <fmt> chunk.";
    private static final String ERR_MSG_FORMATS = " - wave format is not PCM, IEEE_FLOAT or EXTENSIBLE.";
    private static final String ERR_MSG_SINGLECHANNEL = " - is not a single channel file.";
    private static final String ERR_MSG_NOCHANNEL = " - has no channel.";
    private static final String ERR_MSG_RATE = " - the sample rate is not 48kHz.";
    private static final String ERR_MSG_BITSPERSAMPLE = " - has not 16, 24 or 32 bits/sample.";
    private static final String ERR_MSG_EXTENSIBLE = " - wrong <fmt> chunk size.";
    private static final String ERR_MSG_DATA = " - the <data> chunk is missing.";
    private static final String ERR_MSG_EXTFORMATS = " - extended format is not PCM, or IEEE_FLOAT";
    private static final String ERR_MSG_BADFILENAME = " - incorrect file name.";
    private static final String ERR_MSG_FILENOTFOUND = " - file not found.";

    boolean isSingleFile = false;
    /**
     * Result of the last single-file validation; each check ANDs into it, and the single-file
     * encoder clears it when a read returns no bytes.
     */
    boolean isSingleValid = true;

    /**
     * Fields ending in _S describe the single multichannel file; validateSingleMultichannelFile
     * writes them and ImportSingleFileRunnable reads them.
     */
    private int nrBytesPerSample_S = 0;
    private int channelType_S = 0;
    private int dataPointer_S = 0;
    /**
     * Size in bytes of the single file's data chunk, taken from the four bytes after the data
     * marker.
     */
    private long dataSize_S = 0;
    /**
     * Total samples over all channels, dataSize_S divided by bytes per sample; two 24-bit channels
     * with 288000 data bytes give 96000 samples, which is 48000 frames.
     */
    private long maxNrOfSamples_S;
    private int fmt_chunk_size_S;
    private int fileSize_S;
    /**
     * Channel count from the fmt chunk; any value above zero passes, and the encoder keeps at most
     * the first eight.
     */
    private int nrOfChannels_S = 0;
    private int channelTypeSubFormat_S = 0;
    private long channelMask_S = 0;
    /**
     * Per-slot arrays for the per-channel path, indexed 0 to 7 like the input vector;
     * validateSingleChannelFiles fills them and ImportMultiFilesRunnable consumes them.
     */
    private File multiFile[] = new File[8];
    /**
     * True while a slot's file passed validation; the encoder reuses it and clears a slot once its
     * file runs out of samples, so after encoding these flags no longer show validity.
     */
    private boolean isValid[] = {true, true, true, true, true, true, true, true};
    /**
     * Set when at least one slot holds a non-null file; if none does, validation fails with a
     * no-valid-file status.
     */
    private boolean hasMultiFile = false;
    private int nrBytesPerSample[] = {0, 0, 0, 0, 0, 0, 0, 0};
    private int channelType[] = {0, 0, 0, 0, 0, 0, 0, 0};
    private int channelTypeSubFormat[] = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * File offset of each slot's first audio sample, which the encoder skips to before reading.
     */
    private int dataPointer[] = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Sample count per slot, the data chunk bytes divided by that slot's bytes per sample.
     */
    private long dataSize[] = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Longest slot's sample count; it sets the output length, so shorter inputs end in zeros.
     */
    private long maxNrOfSamples = 0;
    private int fmt_chunk_size;
    private int fileSize;
    /**
     * Description for the per-channel essence; the literal works as an unset marker that the
     * encoder replaces with the first valid file's name.
     */
    private String firstValidFileMame = "temp.wav";

    static final int BUFFERSIZE = 2048;
    /**
     * Temporary outputs written beside the source files; transferFilesToCard sends them and
     * cleanup deletes them.
     */
    private File outFile_wav = null;
    private File outFile_aat = null;
    /**
     * Rows of file name and reason suffix for slots that failed validation;
     * getMultipleInvalidFiles hands them to callers.
     */
    private String[][] multipleInvalidFiles = new String[8][2];

    //=====================
    // CONSTRUCTORS
    //
    //=====================

    public EncodeAudioTask(String name, Vector<File> files) {
        super(name);
        this.files = files;

        // Records each input's parent folder as an encoding directory; a null entry leaves a null
        // slot so the indices still match the channel order.
        File[] inputDirs = new File[files.size()];
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            if (f != null) {
                inputDirs[i] = f.getParentFile();
            }
        }
        setEncodingDirectories(inputDirs);
        setStatus("Initialized.", 0);
    }

    //==================
    // METHODS
    //==================

    @Override
    public void transferFilesToCard() throws IOException, FTPException {
        /*
         * No card: nothing to transfer.
         */
        if (getCard() == null) {
            // Without a card the task only reports completion; the temporary files remain until
            // cleanup removes them.
            setStatus("Transfer Done.", 7);
            return;
        }

        FTPClient ftp = null;
        try {
            // Borrows an FTP client from the card; the finally block gives it back even when a
            // transfer throws.
            ftp = getCard().getFTPClient(1);

            long total = 0;
            overallTotal = 0;
            if (outFile_wav != null) {
                total += outFile_wav.length();
            }
            if (outFile_aat != null) {
                total += outFile_aat.length();
            }

            // Progress restarts for each file with that file's length as the maximum, so the bar
            // follows one file at a time.
            setProgress(0);
            setMaxProgress(outFile_aat.length());
            if (outFile_aat.exists()) {
                // The .aat properties file goes first, then the essence .wav, both into the card's
                // audio folder.
                setStatus("Transferring thumbnail...", 6);
                transferFile(outFile_aat, "audio", ftp);
            }

            setProgress(0);
            setMaxProgress(outFile_wav.length());
            if (outFile_wav.exists()) {
                setStatus("Transferring essence file...", 6);
                transferFile(outFile_wav, "audio", ftp);
            }

            // encodedUid is set only after an encoder finished both files; -1 here gives the
            // status without a UID.
            if (encodedUid == -1) {
                setStatus("Transfer Done.", 7);
            } else {
                setStatus("Transfer of UID " + encodedUid + " Done.",
                        7);
            }
        } finally {
            // Runs after success or failure alike: refreshes the ETA and the card's disk usage,
            // then returns the FTP client.
            setETA();
            getCard().commandGetDiskUsage();
            getCard().releaseFTPClient(ftp);
        }
    }

    //====================================================================
    // Runnable interface
    //
    //====================================================================
    @Override
    public synchronized void run() {
        // run is synchronized so wait can release the monitor; encoding happens on this same
        // thread because the runnables are called through run() directly rather than started as
        // threads.
        try {
            if (files == null) {
                // With no files the task waits five seconds and then goes straight to cleanup.
                wait(5000);
            } else {
                startTimestamp = System.currentTimeMillis();

                if (files.size() == 1) {
                    importSingleFile(files.get(0));
                } else {
                    importMultipleFiles(files);
                }

                // After encoding, the thread polls once a second until quit or forceStop is set,
                // keeping the temporary files in place for the transfer; a failed encoding also
                // ends up waiting here.
                do {
                    wait(1000);
                } while (!quit && !forceStop);
            }
        } catch (InterruptedException err) {
            err.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Deletes the temporary files and marks the task done whatever happened above,
            // including after an exception.
            cleanup();
        }
    }

    //==============================================================
    // PRIVATE METHODS
    //
    //==============================================================
    private void importMultipleFiles(Vector<File> files) {
        // Encodes only if every slot passed; a single bad slot leaves an error status and produces
        // no output.
        if (validateSingleChannelFiles(files)) {
            new ImportMultiFilesRunnable(files).run();
        }
    }

    private void importSingleFile(File file) {
        // A missing file gives an error status; an existing file whose name does not end in .wav
        // is skipped with no status.
        if (!file.exists()) {
            String message = null;
            message = "File not found " + file.getAbsolutePath();
            setStatus(message, 9);
            setErrorCode(2);
        } else {
            // The suffix test is case-sensitive, so a name ending in .WAV does not reach the
            // encoder.
            if (file.getName().endsWith(".wav") && validateSingleMultichannelFile(file)) {
                new ImportSingleFileRunnable(file).run();
            }
        }
    }

    /**
     * Runs the same validation as run, with the same side effects on the shared header fields,
     * per-slot flags and status; a single file without the .wav suffix returns false.
     */
    public boolean isFileValid() {
        if (files.size() == 1) {
            File file = files.get(0);
            if (file.getName().endsWith(".wav")) {
                return validateSingleMultichannelFile(file);
            }
        } else {
            return validateSingleChannelFiles(files);
        }
        return false;
    }

    public String[][] getMultipleInvalidFiles() {
        // Returns the task's own array, not a copy, so callers see rows written by later
        // validations too.
        return multipleInvalidFiles;
    }

    private boolean validateSingleChannelFiles(Vector<File> files) {
        // One stream per slot, used only to read headers; the finally block of the second pass
        // closes every one still open.
        InputStream[] din = new InputStream[8];
        // A 1024-byte window; the chunk searches slide it through the file.
        byte byteBuff[] = new byte[1024];
        // Overall result; the field this.isValid holds the per-slot results the encoder reads.
        boolean isValid = true;
        String message = null;

        // Slot in progress, declared outside the loops so the catch blocks report and close the
        // right file.
        int idx = 0;

        // Resets per-slot state left by any earlier validation before it is rebuilt.
        for (int i = 0; i < 8; i++) {
            this.isValid[i] = true;
            multiFile[i] = null;
        }
        hasMultiFile = false;

        try {
            // First pass opens a stream for each slot holding an existing .wav file; the loop
            // reads indices 0 to 7, so the vector needs eight entries with null for an unused
            // slot, and a bad name or missing file is recorded without stopping so every problem
            // gets listed.
            for (int i = 0; i < 8; i++) {
                log.warn("validateSingleChannelFiles - testing file #" + i);
                idx = i;
                //extract the name of the requested file from the selected file

                File tmp = files.get(i);

                // A null slot is simply unused and does not make the set invalid.
                if (tmp == null) {
                    din[i] = null;
                    multiFile[i] = null;
                } else {

                    if (!tmp.getName().endsWith(".wav")) {
                        din[i] = null;
                        multiFile[i] = null;
                        multipleInvalidFiles[i][0] = tmp.getName();
                        multipleInvalidFiles[i][1] = ERR_MSG_BADFILENAME;
                        isValid = false;
                        hasMultiFile = true;
                        continue;
                    }

                    multiFile[i] = tmp;
                    if (multiFile[i].exists()) {
                        din[i] = new BufferedInputStream(new FileInputStream(multiFile[i]));
                    } else {
                        multipleInvalidFiles[i][0] = multiFile[i].getName();
                        multipleInvalidFiles[i][1] = ERR_MSG_FILENOTFOUND;
                        isValid = false;
                        din[i] = null;
                        multiFile[i] = null;

                    }
                    // Marks that some file was supplied, even one that then proved missing.
                    hasMultiFile = true;
                }
            }
        } catch (Exception e) {
            log.error("validateSingleChannelFiles - File " + multiFile[idx].getName(), e);
            message = "An error has occured while importing file " + multiFile[idx];
            setStatus(message, 9);
            setErrorCode(2);
            if (din[idx] != null) {
                try {
                    din[idx].close();
                } catch (IOException e2) {
                    log.error("validateSingleChannelFiles - ", e2);
                }
                din[idx] = null;
                multiFile[idx] = null;
            }
            return false;
        }

        // Reached when all eight slots were null.
        if (!hasMultiFile) {
            message = "No valid file in selected list of files";
            log.error("validateSingleChannelFiles - No valid file selected");
            setStatus(message, 9);
            setErrorCode(2);
            return false;
        }


        try {

            //read the header of each file
            for (idx = 0; idx < 8; idx++) {

                // Second pass parses each open slot's header; a slot without a stream is flagged
                // invalid for the encoder, but does not fail validation by itself because a bad
                // name or missing file was already recorded in the first pass.
                if (din[idx] == null) {
                    log.warn("validateSingleChannelFiles - FileInputStream #" + idx + " is null, will skip it.");
                    this.isValid[idx] = false;
                    continue;
                }
                log.warn("validateSingleChannelFiles - testing header for file #" + idx + ":" + multiFile[idx].getName());
                try {
                    // Reads the first block; the RIFF and WAVE tags sit at offsets 0 and 8, with
                    // the size field between them not checked.
                    din[idx].read(byteBuff);
                } catch (IOException e) {
                    message = "An error has occured while importing file " + multiFile[idx];
                    setStatus(message, 9);
                    setErrorCode(2);
                    log.error("validateSingleChannelFiles - Can not be read from file #" + idx + ":" + multiFile[idx].getName());
                    this.isValid[idx] = false;
                    return false;
                }

                // check RIFF
                this.isValid[idx] &= "RIFF".equals(new String(byteBuff, 0, 4));
                // Each check ANDs into the slot flag; on failure it records the reason, clears the
                // overall result and moves on to the next slot with continue.
                if (!this.isValid[idx]) {
                    log.error("validateSingleChannelFiles - file #" + idx + ":" + multiFile[idx].getName() + ERR_MSG_RIFF);
                    multipleInvalidFiles[idx][0] = multiFile[idx].getName();
                    multipleInvalidFiles[idx][1] = ERR_MSG_RIFF;
                    isValid = false;
                    continue;
                }

                // check WAVE
                this.isValid[idx] &= "WAVE".equals(new String(byteBuff, 8, 4));
                if (!this.isValid[idx]) {
                    log.error("validateSingleChannelFiles - file #" + idx + ":" + multiFile[idx].getName() + ERR_MSG_WAVE);
                    multipleInvalidFiles[idx][0] = multiFile[idx].getName();
                    multipleInvalidFiles[idx][1] = ERR_MSG_WAVE;
                    isValid = false;
                    continue;
                }

                //search the fmt chunk
                int fmt_idx = -1;
                // Scans for the fmt marker; ISO-8859-1 maps every byte to exactly one char, so the
                // index found equals the byte offset in the buffer.
                int nrBytesRead = 0;
                int bufferStart = 0;    //file offset of byteBuff[0]
                do {
                    fmt_idx = (new String(byteBuff, StandardCharsets.ISO_8859_1)).indexOf("fmt ");
                    if (fmt_idx < 0) {
                        //not found yet: keep the tail and read the next block
                        try {
                            // Keeps the last three bytes at the front before refilling, so a
                            // four-byte marker split across two blocks is still found; the window
                            // therefore advances 1021 bytes per refill, which bufferStart adds up.
                            byteBuff[0] = byteBuff[byteBuff.length - 3];
                            byteBuff[1] = byteBuff[byteBuff.length - 2];
                            byteBuff[2] = byteBuff[byteBuff.length - 1];
                            // read returns -1 at end of file, which ends the loop with fmt_idx
                            // still -1.
                            nrBytesRead = din[idx].read(byteBuff, 3, byteBuff.length - 3);
                            bufferStart += byteBuff.length - 3;
                        } catch (IOException e) {
                            message = "An error has occured while importing file " + multiFile[idx];
                            setStatus(message, 9);
                            setErrorCode(2);
                            log.error("validateSingleChannelFiles - Can not be read from file #" + idx + ":" + multiFile[idx].getName());
                            this.isValid[idx] = false;
                            return false;
                        }
                    }
                }
                while (nrBytesRead > -1 && fmt_idx < 0);


                // When the marker lies in the last 40 bytes, the chunk is moved to the front so
                // the fmt fields read below, reaching 33 bytes past the marker, fall inside the
                // buffer.
                if (fmt_idx > byteBuff.length - 40) {
                    //move all the rest of the buff to the beginning of buff[]
                    System.arraycopy(byteBuff, fmt_idx, byteBuff, 0, byteBuff.length - fmt_idx);
                    fmt_idx = 0;

                    //update the rest of the buffer
                    try {
                        din[idx].read(byteBuff, byteBuff.length - fmt_idx, fmt_idx - 1);
                    } catch (IOException e) {
                        message = "An error has occured while importing file " + multiFile[idx];
                        setStatus(message, 9);
                        setErrorCode(2);
                        log.error("validateSingleChannelFiles - Can not be read from file #" + idx + ":" + multiFile[idx].getName());
                        this.isValid[idx] = false;
                        return false;
                    }
                }

                // fmt_idx is still -1 here only if the file ended without a fmt marker. Fields
                // below are read little-endian at offsets from the marker: +8 format tag, +10
                // channel count, +12 sample rate, +22 bits per sample.
                if (this.isValid[idx] &= fmt_idx >= 0) {

                    //check the type of the file (PCM, Float)
                    int isPCMvalue = (byteBuff[fmt_idx + 8 + 0] & 0xff) | ((byteBuff[fmt_idx + 8 + 1] & 0xff) << 8);
                    // Kept for the encoder, which copies PCM bytes for tag 1, converts floats for
                    // tag 3, and uses the sub-format when the tag is 0xfffe.
                    channelType[idx] = isPCMvalue;

                    // The if has an empty body on purpose: the &= both updates the slot flag and
                    // supplies the test, and only the else branch acts.
                    if (this.isValid[idx] &= (isPCMvalue == 1 || isPCMvalue == 3 || isPCMvalue == 0xfffe)) {
                    } else {
                        log.error("validateSingleChannelFiles - file #" + idx + ":" + multiFile[idx].getName() + ERR_MSG_FORMATS);
                        multipleInvalidFiles[idx][0] = multiFile[idx].getName();
                        multipleInvalidFiles[idx][1] = ERR_MSG_FORMATS;
                        isValid = false;
                        continue;
                    }

                    //check if number of channels is 1 (mono)
                    int nchannels = (byteBuff[fmt_idx + 8 + 2] & 0xff) | ((byteBuff[fmt_idx + 8 + 3] & 0xff) << 8);
                    // Per-channel inputs must be mono, since each slot fills exactly one output
                    // channel.
                    if (this.isValid[idx] &= (nchannels == 1)) {
                    } else {
                        log.error("validateSingleChannelFiles - file #" + idx + ":" + multiFile[idx].getName() + ERR_MSG_SINGLECHANNEL);
                        multipleInvalidFiles[idx][0] = multiFile[idx].getName();
                        multipleInvalidFiles[idx][1] = ERR_MSG_SINGLECHANNEL;
                        isValid = false;
                        continue;
                    }

                    //check the sample rate
                    long samplerate =
                            ((long) (byteBuff[fmt_idx + 8 + 7] & 0xff) << 24) | ((long) (byteBuff[fmt_idx + 8 + 6] & 0xff) << 16) | ((long) (byteBuff[fmt_idx + 8 + 5] & 0xff) << 8) | ((long) (byteBuff[fmt_idx + 8 + 4] & 0xff));
                    // The rate is assembled little-endian into a long; no resampling is done, so
                    // only exactly 48000 passes.
                    if (this.isValid[idx] &= (samplerate == 48000)) {
                    } else {
                        log.error("validateSingleChannelFiles - file #" + idx + ":" + multiFile[idx].getName() + ERR_MSG_RATE);
                        multipleInvalidFiles[idx][0] = multiFile[idx].getName();
                        multipleInvalidFiles[idx][1] = ERR_MSG_RATE;
                        isValid = false;
                        continue;
                    }

                    int nrOfBitsPerSample = (byteBuff[fmt_idx + 8 + 14] & 0xff) | ((byteBuff[fmt_idx + 8 + 15] & 0xff) << 8);
                    boolean isBitFormatValid = true;
                    // Bytes per sample drive both the block read size and the conversion branch in
                    // the encoder; 16, 24 and 32 bits give 2, 3 and 4.
                    if (nrOfBitsPerSample == 16) {
                        nrBytesPerSample[idx] = 2;
                    } else if (nrOfBitsPerSample == 24) {
                        nrBytesPerSample[idx] = 3;
                    } else if (nrOfBitsPerSample == 32) {
                        nrBytesPerSample[idx] = 4;
                    } else {
                        isBitFormatValid = false;
                    }

                    if (this.isValid[idx] &= (isBitFormatValid)) {
                    } else {
                        log.error("validateSingleChannelFiles - file #" + idx + ":" + multiFile[idx].getName() + ERR_MSG_BITSPERSAMPLE);
                        multipleInvalidFiles[idx][0] = multiFile[idx].getName();
                        multipleInvalidFiles[idx][1] = ERR_MSG_BITSPERSAMPLE;
                        isValid = false;
                        continue;
                    }


                    //check the extensible chunk
                    fmt_chunk_size = (byteBuff[fmt_idx + 4] & 0xff);
                    log.info("fmt_chunk_size[bytes]=" + fmt_chunk_size);
                    // Only the low byte of the chunk size is read; an extensible header must be
                    // exactly 40 bytes to hold the sub-format fields read next.
                    if (fmt_chunk_size != 40 && channelType[idx] == 0xfffe) {
                        // ANDing with false always yields false, so this always takes the else
                        // branch and rejects the slot.
                        if (this.isValid[idx] &= false) {
                        } else {
                            log.error("validateSingleChannelFiles - file #" + idx + ":" + multiFile[idx].getName() + ERR_MSG_EXTENSIBLE);
                            multipleInvalidFiles[idx][0] = multiFile[idx].getName();
                            multipleInvalidFiles[idx][1] = ERR_MSG_EXTENSIBLE;
                            isValid = false;
                            continue;
                        }

                    }

                    //additional info needed for EXTENSIBLE type
                    if (fmt_chunk_size == 40 && channelType[idx] == 0xfffe) {

                        //check the size of the size extension part
                        int extensionSize = (byteBuff[fmt_idx + 24] & 0xff);
                        // Offset +24 is the extension size, which must be 22 for an extensible
                        // header.
                        if (extensionSize != 22) {
                            this.isValid[idx] &= false;
                            multipleInvalidFiles[idx][0] = multiFile[idx].getName();
                            multipleInvalidFiles[idx][1] = ERR_MSG_EXTENSIBLE;
                            isValid = false;
                            log.error("validateSingleChannelFiles - WAVE_FORMAT_EXTENSIBLE subformat file #" + idx + ":" + multiFile[idx].getName() + ERR_MSG_EXTENSIBLE);
                            continue;
                        }

                        // The first two bytes of the sub-format GUID at +32 carry the real format
                        // code, 1 or 3, which the encoder then tests together with the 0xfffe tag.
                        int subtype = (byteBuff[fmt_idx + 32] & 0xff) | ((byteBuff[fmt_idx + 33] & 0xff) << 8);
                        channelTypeSubFormat[idx] = subtype;
                        log.info("channelTypeSubFormat=" + channelTypeSubFormat[idx]);
                        if (this.isValid[idx] &= (subtype == 1 || subtype == 3)) {
                        } else {
                            log.error("validateSingleChannelFiles - WAVE_FORMAT_EXTENSIBLE subformat file #" + idx + ":" + multiFile[idx].getName() + ERR_MSG_EXTFORMATS);
                            multipleInvalidFiles[idx][0] = multiFile[idx].getName();
                            multipleInvalidFiles[idx][1] = ERR_MSG_EXTFORMATS;
                            isValid = false;
                            continue;
                        }

                    }

                } else {
                    // No fmt marker was found anywhere in the file.
                    log.error("validateSingleChannelFiles - file #" + idx + ":" + multiFile[idx].getName() + ERR_MSG_FMT);
                    multipleInvalidFiles[idx][0] = multiFile[idx].getName();
                    multipleInvalidFiles[idx][1] = ERR_MSG_FMT;
                    isValid = false;
                    continue;
                }

                //search <data> chunk

                int data_idx = -1;
                // Scans for the data marker from the buffer that held fmt, with the same
                // three-byte carry-over while bufferStart keeps counting; it matches the four
                // bytes anywhere instead of walking the chunk list.
                int nrBytesReadData = 0;
                do {
                    data_idx = (new String(byteBuff, StandardCharsets.ISO_8859_1)).indexOf("data");
                    if (data_idx < 0) {

                        //not found yet: keep the tail and read the next block
                        try {
                            byteBuff[0] = byteBuff[byteBuff.length - 3];
                            byteBuff[1] = byteBuff[byteBuff.length - 2];
                            byteBuff[2] = byteBuff[byteBuff.length - 1];
                            nrBytesReadData = din[idx].read(byteBuff, 3, byteBuff.length - 3);
                            bufferStart += byteBuff.length - 3;
                        } catch (IOException e) {
                            message = "An error has occured while importing file " + multiFile[idx];
                            setStatus(message, 9);
                            setErrorCode(2);
                            log.error("validateSingleChannelFiles - Can not be read from file #" + idx + ":" + multiFile[idx].getName());
                            this.isValid[idx] = false;
                            return false;
                        }

                    }

                }
                while (nrBytesReadData > -1 && data_idx < 0);

                if (this.isValid[idx] &= (data_idx >= 0)) {
                } else {
                    log.error("validateSingleChannelFiles - file #" + idx + ":" + multiFile[idx].getName() + ERR_MSG_DATA);
                    multipleInvalidFiles[idx][0] = multiFile[idx].getName();
                    multipleInvalidFiles[idx][1] = ERR_MSG_DATA;
                    isValid = false;
                    continue;
                }

                // Example: if the marker is at index 10 after one refill, bufferStart is 1021 and
                // the samples begin at file offset 1021 + 10 + 8 = 1039.
                dataPointer[idx] = bufferStart + data_idx + 4 + 4;       //data_idx is the <d> of <data in the byteBuff array, 8 bytes from <data chunk is the begining of the audio samples
                // Chunk size read little-endian; the top byte is masked as a long so a size of
                // 2^31 bytes or more stays positive.
                dataSize[idx] =
                        ((byteBuff[data_idx + 4 + 3] & 0xffL) << 24) | ((byteBuff[data_idx + 4 + 2] & 0xff) << 16) | ((byteBuff[data_idx + 4 + 1] & 0xff) << 8) | (byteBuff[data_idx + 4] & 0xff);

                // Bytes become samples; a mono 24-bit file with 144000 data bytes gives 48000.
                if (nrBytesPerSample[idx] > 0) {
                    dataSize[idx] = dataSize[idx] / nrBytesPerSample[idx];
                }

                // The longest input sets the output length; shorter ones are padded with zeros by
                // the encoder.
                if (dataSize[idx] > maxNrOfSamples) {
                    maxNrOfSamples = dataSize[idx];
                }
                log.info("dataPointer[i]=" + dataPointer[idx] + " dataSize[i]=" + dataSize[idx] + " maxNrOfSamples=" + maxNrOfSamples);
            }
            // Builds one status listing each recorded file with its reason, then reports failure.
            if (!isValid) {
                message = "";
                for (int i = 0; i < 8; i++) {
                    if (multipleInvalidFiles[i][0] != null
                            && multipleInvalidFiles[i][1] != null) {
                        message = message + "\n" + multipleInvalidFiles[i][0] + multipleInvalidFiles[i][1];
                    }
                }
                message = "Some files are not valid for import " + message;
                setStatus(message, 9);
                setErrorCode(2);
                return false;
            } else {
                return true;
            }
        } catch (Throwable e) {
            //close the multiInputFiles
            for (int i = 0; i < 8; i++) {
                // On an unexpected error every stream is closed before rethrowing; each is nulled,
                // so the finally block skips them.
                if (din[i] != null) {
                    try {
                        din[i].close();
                        din[i] = null;
                    } catch (IOException e1) {
                        log.error("validateMultipleSingleChannelFiles - ", e1);
                    }
                }
            }

            throw e;

        }

        finally {

            //close the multiInputFiles
            for (int i = 0; i < 8; i++) {
                // Closes the streams left open after a normal return; nulling each keeps a second
                // close from happening.
                if (din[i] != null) {
                    try {
                        din[i].close();
                        din[i] = null;
                    } catch (IOException e1) {
                        log.error("validateMultipleSingleChannelFiles - ", e1);
                    }
                }
            }

        }
    }

    /**
     * Parses one WAV header into the _S fields with the same checks as the per-channel path,
     * except that any positive channel count passes and the channel mask is also read; the first
     * failed check returns false and isSingleValid holds the outcome.
     */
    private boolean validateSingleMultichannelFile(File selectedFile) {
        InputStream in = null;
        byte byteBuff[] = new byte[1024];
        boolean isValid = true;

        File inputWavFile = null;
        inputWavFile = selectedFile;

        try {
            // A null or missing file returns false without setting a status.
            if (inputWavFile != null && inputWavFile.exists()) {

                in = new BufferedInputStream(new FileInputStream(inputWavFile));
                try {
                    // A failed first read closes the stream here and returns false.
                    in.read(byteBuff);
                } catch (IOException e) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                        log.error("validateSingleMultichannelFile - ", e1);
                    }
                    in = null;
                    return false;
                }

                // check RIFF
                isSingleValid = "RIFF".equals(new String(byteBuff, 0, 4));
                if (!isSingleValid) {
                    log.error("validateSingleMultichannelFile - file " + inputWavFile.getName() +
                            ERR_MSG_RIFF);
                    return false;
                }

                // check WAVE
                isSingleValid = "WAVE".equals(new String(byteBuff, 8, 4));

                if (!isSingleValid) {
                    log.error("validateSingleMultichannelFile - file " + inputWavFile.getName() + ERR_MSG_WAVE);
                    return false;
                }

                //search the fmt chunk
                int fmt_idx = -1;
                int nrBytesRead = 0;
                int bufferStart = 0;    //file offset of byteBuff[0]
                do {
                    // Same three-byte carry-over search as the per-channel path; bufferStart
                    // tracks the file offset of byteBuff[0].
                    fmt_idx = (new String(byteBuff, StandardCharsets.ISO_8859_1)).indexOf("fmt ");
                    if (fmt_idx < 0) {
                        try {
                            byteBuff[0] = byteBuff[byteBuff.length - 3];
                            byteBuff[1] = byteBuff[byteBuff.length - 2];
                            byteBuff[2] = byteBuff[byteBuff.length - 1];
                            nrBytesRead = in.read(byteBuff, 3, byteBuff.length - 3);
                            bufferStart += byteBuff.length - 3;
                        } catch (IOException e) {
                            log.error("validateSingleMultichannelFile - Can't read from file " + inputWavFile.getName());
                            return false;
                        }
                    }
                }
                while (nrBytesRead > -1 && fmt_idx < 0);

                // Same shift as the per-channel path, bringing a fmt chunk found near the buffer
                // end to the front.
                if (fmt_idx > byteBuff.length - 40) {
                    //move all the rest of the buff to the beginning of buff[]
                    System.arraycopy(byteBuff, fmt_idx, byteBuff, 0, byteBuff.length - fmt_idx);
                    fmt_idx = 0;
                    //update the rest of the buffer
                    try {
                        in.read(byteBuff, byteBuff.length - fmt_idx, fmt_idx - 1);
                    } catch (IOException e) {
                        log.error("validateSingleChannelFiles - Can not be read from file " + inputWavFile.getName());
                        return false;
                    }
                }

                if (isSingleValid &= fmt_idx >= 0) {
                } else {
                    log.error("validateSingleMultichannelFile - file " + inputWavFile.getName() + ERR_MSG_FMT);
                    return false;
                }

                //check the type of the file (PCM, Float)
                int isPCMvalue = (byteBuff[fmt_idx + 8 + 0] & 0xff) | ((byteBuff[fmt_idx + 8 + 1] & 0xff) << 8);
                // Format tag kept for the encoder; it decides between copying PCM bytes and
                // converting floats.
                channelType_S = isPCMvalue;

                boolean isFormatValid = isPCMvalue == 1 || isPCMvalue == 3 || isPCMvalue == 0xfffe;
                isSingleValid &= isFormatValid;
                log.info("channelType_S=" + channelType_S);
                if (!isFormatValid) {
                    log.error("validateSingleMultichannelFile - file " + inputWavFile.getName() + ERR_MSG_FORMATS);
                    return false;
                }

                //check the number of channels
                int nchannels = (byteBuff[fmt_idx + 8 + 2] & 0xff) | ((byteBuff[fmt_idx + 8 + 3] & 0xff) << 8);
                // Besides the check, this count sets the input frame size and, when
                // ImportSingleFileRunnable is constructed, its input buffer size.
                nrOfChannels_S = nchannels;
                log.info("nrOfChannels_S=" + nrOfChannels_S);

                if (isSingleValid &= (nchannels > 0)) {
                } else {
                    log.error("validateSingleMultichannelFile - file " + inputWavFile.getName() + ERR_MSG_NOCHANNEL);
                    return false;
                }

                //check the sample rate
                long samplerate =
                        ((long) (byteBuff[fmt_idx + 8 + 7] & 0xff) << 24) | ((long) (byteBuff[fmt_idx + 8 + 6] & 0xff) << 16) | ((long) (byteBuff[fmt_idx + 8 + 5] & 0xff) << 8) | ((long) (byteBuff[fmt_idx + 8 + 4] & 0xff));
                if (isSingleValid &= (samplerate == 48000)) {
                } else {
                    log.error("validateSingleMultichannelFile - file " + inputWavFile.getName() + ERR_MSG_RATE);
                    return false;
                }

                int nrOfBitsPerSample = (byteBuff[fmt_idx + 8 + 14] & 0xff) | ((byteBuff[fmt_idx + 8 + 15] & 0xff) << 8);
                boolean isBitFormatValid = true;
                // Bytes per sample of one channel; one input frame is this times nrOfChannels_S.
                if (nrOfBitsPerSample == 16) {
                    nrBytesPerSample_S = 2;
                } else if (nrOfBitsPerSample == 24) {
                    nrBytesPerSample_S = 3;
                } else if (nrOfBitsPerSample == 32) {
                    nrBytesPerSample_S = 4;
                } else {
                    isBitFormatValid = false;
                }

                log.info("nrBytesPerSample_S=" + nrBytesPerSample_S);

                if (isSingleValid &= (isBitFormatValid)) {
                } else {
                    log.error("validateSingleMultichannelFile - file " + inputWavFile.getName() + ERR_MSG_BITSPERSAMPLE);
                    return false;
                }

                //check the extensible chunk
                fmt_chunk_size_S = (byteBuff[fmt_idx + 4] & 0xff);
                log.info("fmt_chunk_size_S[bytes]=" + fmt_chunk_size_S);
                if (fmt_chunk_size_S != 40 && channelType_S == 0xfffe) {
                    if (isSingleValid &= false) {
                    } else {
                        log.error("validateSingleMultichannelFile - file " + inputWavFile.getName() + ERR_MSG_EXTENSIBLE);
                        return false;
                    }
                }

                //additional info needed for EXTENSIBLE type
                if (fmt_chunk_size_S == 40 && channelType_S == 0xfffe) {
                    //check the size of the size extension part
                    int extensionSize = (byteBuff[fmt_idx + 24] & 0xff);
                    if (extensionSize != 22) {
                        isSingleValid &= false;
                        log.error("validateSingleMultichannelFile - " +
                                "WAVE_FORMAT_EXTENSIBLE file subformat" + inputWavFile.getName() +
                                ERR_MSG_EXTENSIBLE);
                        return false;
                    } else {
                        int subtype = (byteBuff[fmt_idx + 32] & 0xff) | ((byteBuff[fmt_idx + 33] & 0xff) << 8);
                        channelTypeSubFormat_S = subtype;
                        log.info("channelTypeSubFormat_S=" + channelTypeSubFormat_S);
                        if (isSingleValid &= (subtype == 1 || subtype == 3)) {
                        } else {
                            log.error("validateSingleMultichannelFile - " +
                                    "WAVE_FORMAT_EXTENSIBLE file subformat" + inputWavFile.getName() +
                                    ERR_MSG_EXTFORMATS);
                            return false;
                        }

                        // Channel mask at +28, read little-endian; it is only logged and does not
                        // change which input channel lands in which output slot.
                        channelMask_S =
                                ((byteBuff[fmt_idx + 31] & 0xff) << 24) | ((byteBuff[fmt_idx + 30] & 0xff) << 16) | ((byteBuff[fmt_idx + 29] & 0xff) << 8) | (byteBuff[fmt_idx + 28] & 0xff);
                        log.info("channelMask=" + channelMask_S);
                    }

                }

                //search <data> chunk
                int data_idx = -1;
                int nrBytesReadData = 0;
                // Same data-marker scan as the per-channel path, continuing from the buffer that
                // held fmt.
                do {
                    data_idx = (new String(byteBuff, StandardCharsets.ISO_8859_1)).indexOf("data");
                    if (data_idx < 0) {
                        try {
                            byteBuff[0] = byteBuff[byteBuff.length - 3];
                            byteBuff[1] = byteBuff[byteBuff.length - 2];
                            byteBuff[2] = byteBuff[byteBuff.length - 1];
                            nrBytesReadData = in.read(byteBuff, 3, byteBuff.length - 3);
                            bufferStart += byteBuff.length - 3;
                        } catch (IOException e) {
                            log.error("validateSingleMultichannelFile - Can not be read from file " + inputWavFile.getName());
                            return false;
                        }
                    }
                }
                while (nrBytesReadData > -1 && data_idx < 0);

                if (isSingleValid = (data_idx >= 0)) {
                } else {
                    log.error("validateSingleMultichannelFile - file " + inputWavFile.getName() + ERR_MSG_DATA);
                    return false;
                }
                // Same offset rule as the per-channel path: samples start 8 bytes after the
                // marker, counted from the file start through bufferStart.
                dataPointer_S = bufferStart + data_idx + 4 + 4;       //data_idx is the <d> of <data in the byteBuff array, 8 bytes from <data chunk is the begining of the audio samples
                // Little-endian chunk size in bytes, with the top byte masked as a long so large
                // sizes stay positive.
                dataSize_S =
                        ((byteBuff[data_idx + 4 + 3] & 0xffL) << 24) | ((byteBuff[data_idx + 4 + 2] & 0xff) << 16) | ((byteBuff[data_idx + 4 + 1] & 0xff) << 8) | (byteBuff[data_idx + 4] & 0xff);
                if (nrBytesPerSample_S > 0) {
                    // Total samples over all channels; frames are this divided by nrOfChannels_S.
                    maxNrOfSamples_S = dataSize_S / nrBytesPerSample_S;
                }

                log.info("dataPointer_S=" + dataPointer_S +
                        "\ndataSize_S=" + dataSize_S +
                        "\nmaxNrOfSamples_S=" + maxNrOfSamples_S);

            } else {
                return false;
            }

            // A count other than eight is only logged: the encoder keeps the first eight channels
            // and leaves missing ones silent.
            if (nrOfChannels_S > 8) {
                log.info("validateSingleMultichannelFile - file " + inputWavFile.getName() + " has " + nrOfChannels_S + " which is MOER than 8 channels.");
            } else if (nrOfChannels_S < 8) {
                log.info("validateSingleMultichannelFile - file " + inputWavFile.getName() + " has " + nrOfChannels_S + " which is LESS than 8 channels.");
            }

            return isSingleValid;

        } catch (Exception e) {
            // Any unexpected exception during parsing is logged and reported as not valid.
            log.error("validateSingleMultichannelFile - ", e);
            return false;
        } finally {
            // The stream is closed on every exit, since validation reads only the header.
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {
                    log.error("validateSingleMultichannelFile - ", e);
                }
            }
            if (isValid == false) {
                //more info error
                String message = "\nThe following file is not supported:" + "" + "\n\n" + "The import will be aborted.";
                JOptionPane.showMessageDialog(null, message, "Import error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Deletes the temporary .wav and .aat files, sets quit so run's polling loop ends, and marks
     * the task done; run calls it from its finally block.
     */
    @Override
    public void cleanup() {
        // remove the temporary encoded files from disk
        if (outFile_wav != null && outFile_wav.exists()) {
            outFile_wav.delete();
        }

        if (outFile_aat != null && outFile_aat.exists()) {
            outFile_aat.delete();
        }

        quit = true;
        setETA();
        taskDone = true;
    }

    //===========================================================================================
    // INTERNAL classes
    class ImportMultiFilesRunnable implements Runnable {

        /**
         * Interleaves up to eight mono WAV inputs into one eight-channel 24-bit file, input slot n
         * becoming output channel n, using the per-slot fields set by validateSingleChannelFiles.
         */
        private static final long serialVersionUID = 320L;

        //number of samples per channel read/written per block
        private static final int WORK_NBR_SAMPLE = 24000;
        /**
         * The input buffer holds one block of one slot at the largest sample size, 4 bytes; the
         * output buffer holds the same 24000 frames at 8 channels × 3 bytes, 576000 bytes.
         */
        private final byte[] inBuffer = new byte[WORK_NBR_SAMPLE * 4],
                outBuffer = new byte[WORK_NBR_SAMPLE * 3 * 8];

        private Vector<File> allfiles = null;
        /**
         * First non-null input; its folder receives the temporary outputs and its name appears in
         * the not-found message.
         */
        private File selectedFile = null;

        /**
         * One stream per slot, opened only for slots that passed validation and positioned at
         * their data start.
         */
        private FileInputStream fin[] = new FileInputStream[8];
        private InputStream in[] = new InputStream[8];
        private OutputStream out_wav = null;
        private OutputStream out_aat = null;
        private AudioEssence essence = null;

        //WAVE HEADER chunks
        private byte waveFileHeader[] =
                {
                        'R', 'I', 'F', 'F',  //chunkID;
                        0, 0, 0, 0,  //chunkDataSize;
                        'W', 'A', 'V', 'E'}; //format;
        /**
         * Fixed 48-byte extensible fmt chunk whose field comments describe eight 24-bit channels;
         * only the size fields of the RIFF, fact and data chunks are patched at run time.
         */
        private byte fmt_chunk[] =
                {
                        'f', 'm', 't', ' ', //chunkID;
                        0x28, 0, 0, 0,  //chunkDataSize;
                        (byte) 0xfe, (byte) 0xFF,  //wFormatTag;
                        8 * 1, 0,    //n number of channels
                        (byte) 0x80, (byte) 0xBB, 0, 0, //FS
                        0, (byte) 0x94, 0x11, 0, //bytes per sec
                        8 * 3, 0,    //nBlockAlign
                        8 * 3, 0,    // bits per sample
                        0x16, 0,                 //cbSize
                        8 * 3, 0,     //wReserved, no of bits that are used in extensible
                        0, 0, 0, 0,    //dwChannelMask
                        1, 0, 0, 0,     //SubFormatGUID
                        0, 0, 0x10, 0,    //SubFormatGUID
                        (byte) 0x80, 0, 0, (byte) 0xAA,     //SubFormatGUID
                        0,    //SubFormatGUID
                        0x38,    //SubFormatGUID
                        (byte) 0x9B,     //SubFormatGUID
                        0x71,     //SubFormatGUID
                };
        /**
         * Bytes 8 to 11 receive the per-channel frame count.
         */
        private byte fact_chunk[] =
                {
                        'f', 'a', 'c', 't', //chunkID;
                        4, 0, 0, 0,  //chunkIDSize;
                        0, 0, 0, 0                 //Number of samples
                };
        /**
         * Bytes 4 to 7 receive the data size in bytes, 24 per frame.
         */
        private byte data_chunk[] =
                {
                        'd', 'a', 't', 'a',  //chunkID;
                        0, 0, 0, 0         //Number of samples
                };

        /**
         * Chooses the first non-null entry as selectedFile, skipping unused leading slots.
         */
        public ImportMultiFilesRunnable(Vector<File> allfiles) {
            this.allfiles = allfiles;
            for (File file : this.allfiles) {
                if (file != null) {
                    selectedFile = file;
                    break;
                }
            }

        }

        /**
         * Closes the streams this runnable opened; unlike the task's cleanup it deletes no files,
         * so the outputs survive for the transfer.
         */
        void cleanup() {
            try {
                if (out_wav != null) {
                    out_wav.close();
                }
            } catch (IOException e1) {
                log.error("importAudioEssenceSingleFile - ", e1);
            }

            try {
                if (out_aat != null) {
                    out_aat.close();
                }
            } catch (IOException e1) {
                log.error("importAudioEssenceSingleFile - ", e1);
            }

            for (int idx = 0; idx < 8; idx++) {
                try {
                    if (in[idx] != null) {
                        in[idx].close();
                    }
                } catch (IOException e1) {
                    log.error("importAudioEssenceSingleFile - ", e1);
                }
            }
        }

        /**
         * The encoder runs in order: space check, new UID, header, open inputs, interleave blocks,
         * then the properties file.
         */
        public void run() {
            long time = 0L;
            // Clears any earlier stop request; each later forceStop check returns without a
            // status, leaving the partial files for the task's cleanup.
            forceStop = false;
            time = System.currentTimeMillis();
            fileSize = 0;
            try {
                byte[] temp = null;
                // The RIFF size is the file size minus 8; the headers total 12 + 48 + 12 + 8 = 80
                // bytes, so it is 72 plus 24 bytes per frame, e.g. 48000 frames give 72 + 1152000
                // = 1152072.
                long length = 72 + 24 * maxNrOfSamples;
                log.info("============ RIFF CHUNK SIZE =" + length);

                // Aborts before writing anything when the card reports less free space than that
                // size.
                long freeSpace = getCard().getDiskUsage().getFreeSpace();
                if (freeSpace < length) {
                    JOptionPane.showMessageDialog(
                            null,
                            "There is no more free disk space on the card.\nThe import of the essence will be aborted.",
                            "Import audio essence",
                            JOptionPane.WARNING_MESSAGE);
                    log.warn("No more free disk space on the card, the import of the essence will be aborted");
                    setStatus("Operation Cancelled. Not enough free space.", 9);
                    return;
                }

                if (forceStop) {
                    return;
                }

                // A new audio UID from the data manager names both the essence file and the .aat
                // file.
                essence = new AudioEssence(dataMgr.getAvailableUID(DataManager.AUDIO));
                setStatus("Encoding audio file...", 2);

                //create a new temporary file based on NEW generated UID
                outFile_wav = new File(selectedFile.getParent(), essence.getFilename());
                out_wav = new BufferedOutputStream(new FileOutputStream(outFile_wav));

                //RIFF CHUNK SIZE
                temp = waveFileHeader;
                // Size fields are written little-endian, low byte first; only the low 32 bits of
                // the long are kept.
                temp[4] = (byte) ((length) & 0xff);
                temp[5] = (byte) ((length >> 8) & 0xff);
                temp[6] = (byte) ((length >> 16) & 0xff);
                temp[7] = (byte) ((length >> 24) & 0xff);

                // The fact chunk carries the frame count, which is the longest input's sample
                // count.
                length = maxNrOfSamples;
                //number of samples
                temp = fact_chunk;
                temp[8] = (byte) ((length) & 0xff);
                temp[9] = (byte) ((length >> 8) & 0xff);
                temp[10] = (byte) ((length >> 16) & 0xff);
                temp[11] = (byte) ((length >> 24) & 0xff);

                //data CHUNK SIZE
                length = 3 * 8 * maxNrOfSamples;
                //number of BYTES
                temp = data_chunk;
                // 48000 frames give 1152000 here.
                temp[4] = (byte) ((length) & 0xff);
                temp[5] = (byte) ((length >> 8) & 0xff);
                temp[6] = (byte) ((length >> 16) & 0xff);
                temp[7] = (byte) ((length >> 24) & 0xff);

                // Header order is RIFF, fmt, fact, data; fileSize starts at their 80 bytes and
                // then grows by each written block.
                out_wav.write(waveFileHeader);
                out_wav.write(fmt_chunk);
                out_wav.write(fact_chunk);
                out_wav.write(data_chunk);
                fileSize += waveFileHeader.length;
                fileSize += fmt_chunk.length;
                fileSize += fact_chunk.length;
                fileSize += data_chunk.length;

                log.info("finished writing header chunks");

                if (forceStop) {
                    return;
                }

                //open all in files
                int idx = 0;
                try {
                    // Opens each valid slot and skips to its data; skip may move fewer bytes than
                    // asked, which is only logged.
                    for (int i = 0; i < 8; i++) {
                        idx = i;
                        if (multiFile[i] != null && isValid[i]) {
                            fin[i] = new FileInputStream(multiFile[i]);
                            in[i] = new BufferedInputStream(fin[i]);
                            if (in[i].skip(dataPointer[i]) != dataPointer[i]) {
                                log.error("could not point to the beginning of DATA ckunk");
                            }
                            //first valid file in the list should be used as essence description
                            if (firstValidFileMame.equalsIgnoreCase("temp.wav")) {
                                // Only the first valid slot replaces the marker; after that the
                                // name no longer equals it, so later slots leave it alone.
                                firstValidFileMame = multiFile[i].getName();
                            }
                        }
                    }
                } catch (FileNotFoundException err) {
                    // Closes only the slot that failed to open; slots opened before it are closed
                    // by this runnable's cleanup in finally.
                    if (fin[idx] != null) {
                        try {
                            fin[idx].close();
                        } catch (IOException e2) {
                            log.error("validateSingleChannelFiles - ", e2);
                        }
                        fin[idx] = null;
                        isValid[idx] &= false;
                    }
                    String message = "File " + selectedFile.getName() + " not found.\nThe import will be aborted.";
                    log.error("exportAudioEssenceSingleFile - File " + selectedFile.getName() + " not found.");
                    setStatus(message, 9);
                    setErrorCode(2);
                    return;
                }

                if (forceStop) {
                    return;
                }

                // done counts frames written; the progress maximum gives one step per block, so
                // 100000 samples give 100000 / 24000 + 1 = 5 steps.
                int nrByte = 0;
                int nrWrote = 0;
                int nrInterCh = 0, nrSamples = 0;

                //one progress step per block
                setMaxProgress(maxNrOfSamples / WORK_NBR_SAMPLE + 1);
                //encode the whole file (covert from FLOAT to PCM24)
                for (int done = 0; done < maxNrOfSamples; ) {

                    //erase the output buffer with nulls
                    Arrays.fill(outBuffer, (byte) 0);
                    //read from all in files
                    nrInterCh = 0;
                    // Reads one block from each still-active slot and places its samples into that
                    // slot's 3-byte column of every 24-byte output frame.
                    for (int idxInChan = 0; idxInChan < 8; idxInChan++) {
                        if (isValid[idxInChan]) {

                            // Asks for 24000 samples at the slot's sample size, e.g. 72000 bytes
                            // for 24-bit.
                            nrByte = in[idxInChan].read(inBuffer, 0,
                                    WORK_NBR_SAMPLE * nrBytesPerSample[idxInChan]);
                            //nothing read
                            if (nrByte <= 0) {
                                //stop reading from this channel
                                isValid[idxInChan] = false;
                                continue;
                            }
                            //  read OK
                            if (nrByte < WORK_NBR_SAMPLE * nrBytesPerSample[idxInChan]) {
                                //mark end of this file
                                isValid[idxInChan] = false;
                            }

                            // Whole samples in this block; a short read has already cleared the
                            // slot, so its column stays zero in later blocks.
                            nrSamples = nrByte / nrBytesPerSample[idxInChan];
                            for (int idxSample = 0; idxSample < nrSamples; idxSample++) {
                                // Checked for every sample so a stop request ends encoding
                                // quickly; the partial file is deleted later by the task's
                                // cleanup.
                                if (forceStop) {
                                    return;
                                }

                                // Output offset is slot × 3 + sample × 24; slot 2 and sample 5
                                // give 6 + 120 = 126.
                                int idxByte = nrBytesPerSample[idxInChan] * idxSample;

                                // 16-bit PCM is widened to 24 bits by a zero low byte under the
                                // two input bytes, which multiplies each value by 256.
                                if (nrBytesPerSample[idxInChan] == 2) {
                                    //                WAVE_FORMAT_PCM
                                    if (channelType[idxInChan] == 1 || (channelType[idxInChan] == 0xfffe && channelTypeSubFormat[idxInChan] == 1)) {
                                        outBuffer[idxInChan * 3 + 24 * idxSample + 0] = 0;
                                        outBuffer[idxInChan * 3 + 24 * idxSample + 1] = inBuffer[idxByte + 0];
                                        outBuffer[idxInChan * 3 + 24 * idxSample + 2] = inBuffer[idxByte + 1];
                                    }

                                } else if (nrBytesPerSample[idxInChan] == 3) {
                                    //                WAVE_FORMAT_PCM
                                    if (channelType[idxInChan] == 1 || (channelType[idxInChan] == 0xfffe && channelTypeSubFormat[idxInChan] == 1)) {

                                        // 24-bit PCM bytes are copied unchanged.
                                        outBuffer[idxInChan * 3 + 24 * idxSample + 0] = inBuffer[idxByte + 0];
                                        outBuffer[idxInChan * 3 + 24 * idxSample + 1] = inBuffer[idxByte + 1];
                                        outBuffer[idxInChan * 3 + 24 * idxSample + 2] = inBuffer[idxByte + 2];
                                    }

                                } else if (nrBytesPerSample[idxInChan] == 4) {
                                    //                WAVE_FORMAT_IEEE_FLOAT
                                    if (channelType[idxInChan] == 3 || (channelType[idxInChan] == 0xfffe && channelTypeSubFormat[idxInChan] == 3)) {
                                        // 32-bit samples are decoded as little-endian IEEE floats
                                        // when the tag or sub-format is 3.
                                        float channelSample = Float.intBitsToFloat(
                                                (((int) inBuffer[idxByte + 0]) & 0xff) |
                                                        ((((int) inBuffer[idxByte + 1]) & 0xff) << 8) |
                                                        ((((int) inBuffer[idxByte + 2]) & 0xff) << 16) |
                                                        ((((int) inBuffer[idxByte + 3]) & 0xff) << 24));

                                        // Values at or above 1.0 or at or below -1.0 are clamped
                                        // to the 24-bit limits; others are scaled by 2^23 and
                                        // floored, so 0.5 gives 4194304 (0x400000) and -0.25 gives
                                        // -2097152.
                                        int pcm24 = 0;
                                        if (channelSample >= 1.0) {
                                            pcm24 = 0x007FFFFF; //max value of 24-bit signed
                                        } else if (channelSample <= -1.0) {
                                            pcm24 = 0xFF800000; //min value of 24-bit signed
                                        } else {
                                            pcm24 = (int) Math.floor(channelSample * 8388608.0);
                                        }

                                        // Only the low three bytes are stored, little-endian; the
                                        // third holds the sign, so -1.0, clamped to 0xFF800000,
                                        // stores 00 00 80.
                                        outBuffer[idxInChan * 3 + 24 * idxSample + 0] = (byte) ((pcm24 >> 0) & 0xff);
                                        outBuffer[idxInChan * 3 + 24 * idxSample + 1] = (byte) ((pcm24 >> 8) & 0xff);
                                        outBuffer[idxInChan * 3 + 24 * idxSample + 2] = (byte) ((pcm24 >> 16) & 0xff);    //SIGN BIT

                                    }
                                }

                            }
                            // The block length is the longest slot's sample count in this block
                            // times 24 bytes.
                            if (nrInterCh < nrSamples * 3 * 8) {
                                nrInterCh = nrSamples * 3 * 8;
                            }
                        }

                    }
                    nrWrote = nrInterCh;    //multichannel limited by the maximum number of samples from input files
                    // Zero means every slot has ended, so encoding stops even if done has not
                    // reached maxNrOfSamples.
                    if (nrWrote == 0) {
                        break;
                    }
                    out_wav.write(outBuffer, 0, nrWrote);

                    //compute status for the next loop cycle
                    done += nrWrote / (3 * 8);
                    // progress is the inherited counter, raised by one per block; done has just
                    // grown by the frames written, e.g. 576000 / 24 = 24000.
                    setProgress(progress += 1);
                    fileSize += nrWrote;
                }

                out_wav.flush();
                out_wav.close();

                long duration = System.currentTimeMillis() - time;
                log.info("=============== create temp audio essence duration[sec]=" +
                        (duration / 1000));

                if (forceStop) {
                    return;
                }

                //create AUDIO related meta data
                essence.setChannelCount(8);
                // The output always has eight channels; fileSize is the 80 header bytes plus every
                // written block, and the duration is samples over 48000, e.g. 96000 samples give
                // 2.0 seconds.
                log.info("================== audio essence FILE SIZE length=" + fileSize);
                essence.setFileSize(fileSize);
                essence.setDuration((float) (maxNrOfSamples / 48000.0));
                //store the essence properties file on the disk
                essence.setDescription(firstValidFileMame);
                // The .aat file is named from the UID and receives the essence's properties,
                // stored with a dated comment.
                outFile_aat = new File(selectedFile.getParent(), essence.getUID() + ".aat");

                out_aat = new BufferedOutputStream(new FileOutputStream(outFile_aat));
                essence.getNewProperties().store(out_aat, " Last updated " + new Date());
                out_aat.flush();
                out_aat.close();
                if (forceStop) {
                    return;
                }

                // The UID and essence are published only after both files are complete;
                // transferFilesToCard then names this UID in its status.
                encodedUid = essence.getUID();
                encodedEssence = essence;

                setStatus("Waiting to transfer...", 8);

                Vector<File> filesToSave = new Vector(Arrays.asList(outFile_wav,
                        outFile_aat));

                // The inherited saveResult flag also hands both files and the source file to
                // saveEssence.
                if (saveResult) {
                    saveEssence(selectedFile, filesToSave, essence);
                }

            } catch (Exception e) {
                log.error("ImportSingleFile.<Runnable>.run", e);
                String message = null;
                // The exception text is searched for an access-denied marker to report a source
                // folder without write access; other failures get a generic status.
                if (e.getMessage() != null && e.getMessage().contains("(Access is denied)")) {
                    message = "Operation Cancelled. No write access on source directory.";
                } else {
                    message = "Error encountered...";
                }
                setStatus(message, 9);
            } finally {
                // Closes this runnable's streams only; the files stay for the transfer.
                cleanup();
            }
        }
    }

    /**
     * Re-encodes one interleaved WAV file into the same eight-channel 24-bit layout from the _S
     * fields set by validateSingleMultichannelFile; input channels 0 to 7 map to output channels 0
     * to 7.
     */
    class ImportSingleFileRunnable implements Runnable {

        private static final long serialVersionUID = 320L;

        //number of samples per channel read/written per block
        private static final int WORK_NBR_SAMPLE = 24000;

        private FileInputStream fin = null;
        private InputStream in = null;
        private OutputStream out_wav = null;
        private OutputStream out_aat = null;
        private FTPClient ftp = null;
        private AudioEssence essence = null;
        private File selectedFile = null;

        //WAVE HEADER chunks
        private byte waveFileHeader[] =
                {
                        'R', 'I', 'F', 'F',  //chunkID;
                        0, 0, 0, 0,  //chunkDataSize;
                        'W', 'A', 'V', 'E'}; //format;
        /**
         * Same fixed header chunks as the per-channel encoder; each instance has its own arrays,
         * so patching the size fields affects only this run.
         */
        private byte fmt_chunk[] =
                {
                        'f', 'm', 't', ' ', //chunkID;
                        0x28, 0, 0, 0,  //chunkDataSize;
                        (byte) 0xfe, (byte) 0xFF,  //wFormatTag;
                        8 * 1, 0,    //n number of channels
                        (byte) 0x80, (byte) 0xBB, 0, 0, //FS
                        0, (byte) 0x94, 0x11, 0, //bytes per sec
                        8 * 3, 0,    //nBlockAlign
                        8 * 3, 0,    // bits per sample
                        0x16, 0,                 //cbSize
                        8 * 3, 0,     //wReserved, no of bits that are used in extensible
                        0, 0, 0, 0,    //dwChannelMask
                        1, 0, 0, 0,     //SubFormatGUID
                        0, 0, 0x10, 0,    //SubFormatGUID
                        (byte) 0x80, 0, 0, (byte) 0xAA,     //SubFormatGUID
                        0,    //SubFormatGUID
                        0x38,    //SubFormatGUID
                        (byte) 0x9B,     //SubFormatGUID
                        0x71,     //SubFormatGUID
                };
        private byte fact_chunk[] =
                {
                        'f', 'a', 'c', 't', //chunkID;
                        4, 0, 0, 0,  //chunkIDSize;
                        0, 0, 0, 0                 //Number of samples
                };
        private byte data_chunk[] =
                {
                        'd', 'a', 't', 'a',  //chunkID;
                        0, 0, 0, 0         //Number of samples
                };

        /**
         * Sized when the runnable is constructed, so validation must already have set
         * nrOfChannels_S; it holds 24000 frames at the largest sample size, e.g. 24000 × 4 × 4 =
         * 384000 bytes for four channels.
         */
        final byte[] inBuffer = new byte[WORK_NBR_SAMPLE * 4 * nrOfChannels_S],
                outBuffer = new byte[WORK_NBR_SAMPLE * 3 * 8];


        public ImportSingleFileRunnable(File selectedFile) {
            this.selectedFile = selectedFile;
        }

        public void run() {
            long time = 0L;
            forceStop = false;
            time = System.currentTimeMillis();
            fileSize_S = 0;

            try {
                byte[] temp = null;
                // Frames per channel: total samples over channels, e.g. 96000 / 2 = 48000; this
                // sets the fact count, the data size and the duration.
                long nrOfSamples = maxNrOfSamples_S / nrOfChannels_S;
                // Same RIFF size rule as the per-channel encoder: 72 bytes of header after the
                // first 8, plus 24 bytes per frame.
                long length = 72 + 24 * nrOfSamples;
                log.info("============ RIFF CHUNK SIZE =" + length);

                // Aborts before writing anything when the card reports less free space than the
                // RIFF size.
                long freeSpace = getCard().getDiskUsage().getFreeSpace();
                if (freeSpace < length) {
                    JOptionPane.showMessageDialog(
                            null,
                            "There is no more free disk space on the card.\nThe import of the essence will be aborted.",
                            "Import audio essence",
                            JOptionPane.WARNING_MESSAGE);
                    log.warn("No more free disk space on the card, the import of the essence will be aborted");
                    setStatus("Operation Cancelled. Not enough free space.", 9);
                    return;
                }

                if (forceStop) {
                    return;
                }

                // New audio UID for the output names; the .wav is written beside the source file.
                essence = new AudioEssence(dataMgr.getAvailableUID(DataManager.AUDIO));
                setStatus("Encoding audio file...", 2);

                //create a new temporary file based on NEW generated UID
                outFile_wav = new File(selectedFile.getParent(), essence.getFilename());
                out_wav = new BufferedOutputStream(new FileOutputStream(outFile_wav));

                //RIFF CHUNK SIZE
                temp = waveFileHeader;
                temp[4] = (byte) ((length) & 0xff);
                temp[5] = (byte) ((length >> 8) & 0xff);
                temp[6] = (byte) ((length >> 16) & 0xff);
                temp[7] = (byte) ((length >> 24) & 0xff);

                // The fact chunk gets the frame count; length is then reused for the data size in
                // bytes.
                length = nrOfSamples;
                //number of samples
                temp = fact_chunk;
                temp[8] = (byte) ((length) & 0xff);
                temp[9] = (byte) ((length >> 8) & 0xff);
                temp[10] = (byte) ((length >> 16) & 0xff);
                temp[11] = (byte) ((length >> 24) & 0xff);

                //data CHUNK SIZE
                length = 3 * 8 * length;
                //number of BYTES
                temp = data_chunk;
                temp[4] = (byte) ((length) & 0xff);
                temp[5] = (byte) ((length >> 8) & 0xff);
                temp[6] = (byte) ((length >> 16) & 0xff);
                temp[7] = (byte) ((length >> 24) & 0xff);

                out_wav.write(waveFileHeader);
                out_wav.write(fmt_chunk);
                out_wav.write(fact_chunk);
                out_wav.write(data_chunk);

                fileSize_S += waveFileHeader.length;
                fileSize_S += fmt_chunk.length;
                fileSize_S += fact_chunk.length;
                fileSize_S += data_chunk.length;

                log.info("finished writing header chunks");

                // Unlike the per-channel encoder, every stop check here sets a cancelled status
                // and error code 1 before returning.
                if (forceStop) {
                    setStatus("Operation Cancelled by user", 9);
                    setErrorCode(1);
                    return;
                }

                //open in files
                try {
                    if (selectedFile != null) {
                        fin = new FileInputStream(selectedFile);
                        in = new BufferedInputStream(fin);
                        // Skips the header so reading starts at the first sample; a short skip is
                        // only logged.
                        if (in.skip(dataPointer_S) != dataPointer_S) {
                            log.error("could not point to the beginning of DATA ckunk");
                        }
                    }
                } catch (FileNotFoundException err) {
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException e2) {
                            log.error("validateSingleChannelFiles - ", e2);
                        }
                        fin = null;
                        isSingleValid &= false;
                    }
                    String message = "File " + selectedFile.getName() + " not found.\nThe import will be aborted.";
                    log.error("exportAudioEssenceSingleFile - File " + selectedFile.getName() + " not found.");
                    setStatus(message, 9);
                    setErrorCode(2);
                    return;
                }

                if (forceStop) {
                    setStatus("Operation Cancelled by user", 9);
                    setErrorCode(1);
                    return;
                }

                int nrByte = 0;
                int nrWrote = 0;
                int nrInterCh = 0, nrSamples = 0;
                int nrBytesToRead = 0, nrBytesToWrite = 0;
                int nChannelsToWrite = 0;

                // Bytes per block are 24000 whole frames, e.g. 24000 × 2 × 2 = 96000 for 16-bit
                // stereo; the progress maximum gives one step per such block.
                nrBytesToRead = WORK_NBR_SAMPLE * nrBytesPerSample_S * nrOfChannels_S; //no of bytes
                // Channels beyond eight are dropped; missing ones stay zero from the buffer fill.
                nChannelsToWrite = (nrOfChannels_S > 8) ? 8 : nrOfChannels_S; //deal with samples

                //one progress step per block
                setMaxProgress((maxNrOfSamples_S / (WORK_NBR_SAMPLE * nrOfChannels_S)) + 1);

                //encode the whole file (covert from FLOAT to PCM24)
                for (int done = 0; done < maxNrOfSamples_S; ) {

                    //erase the output buffer with nulls
                    Arrays.fill(outBuffer, (byte) 0);
                    // Tracks no length here; the block size is derived from nrByte after
                    // conversion.
                    nrInterCh = 0;

                    //read the next block
                    nrByte = in.read(inBuffer, 0, nrBytesToRead);
                    // End of input ends the loop and clears isSingleValid, even if done has not
                    // reached the expected count.
                    if (nrByte <= 0) {
                        log.info("reading <=0 nr bytes from file");
                        isSingleValid = false;
                        break;
                    }


                    // pInBuffer walks input frames and pOutBuffer the matching 24-byte output
                    // frames; nrSamples holds the byte count here, not samples.
                    int pInBuffer = 0;
                    int pOutBuffer = 0;
                    nrSamples = nrByte;
                    // Each pass converts one input frame into one output frame.
                    while (pInBuffer < nrSamples) {
                        //copy the first 8 channels
                        for (int chan = 0; chan < nChannelsToWrite; chan++) {

                            if (forceStop) {
                                setStatus("Operation Cancelled by user", 9);
                                setErrorCode(1);
                                return;
                            }

                            // Conversion matches the per-channel encoder: 16-bit gets a zero low
                            // byte, 24-bit is copied, and float is clamped and scaled by 2^23.
                            if (nrBytesPerSample_S == 2) {
                                //                WAVE_FORMAT_PCM
                                if (channelType_S == 1 || (channelType_S == 0xfffe && channelTypeSubFormat_S == 1)) {
                                    outBuffer[pOutBuffer + 3 * chan + 0] = 0;
                                    outBuffer[pOutBuffer + 3 * chan + 1] = inBuffer[pInBuffer + 2 * chan + 0];
                                    outBuffer[pOutBuffer + 3 * chan + 2] = inBuffer[pInBuffer + 2 * chan + 1];
                                }

                            } else if (nrBytesPerSample_S == 3) {
                                //                WAVE_FORMAT_PCM
                                if (channelType_S == 1 || (channelType_S == 0xfffe && channelTypeSubFormat_S == 1)) {
                                    outBuffer[pOutBuffer + 3 * chan + 0] = inBuffer[pInBuffer + 3 * chan + 0];
                                    outBuffer[pOutBuffer + 3 * chan + 1] = inBuffer[pInBuffer + 3 * chan + 1];
                                    outBuffer[pOutBuffer + 3 * chan + 2] = inBuffer[pInBuffer + 3 * chan + 2];
                                }

                            } else if (nrBytesPerSample_S == 4) {
                                //                WAVE_FORMAT_IEEE_FLOAT
                                if (channelType_S == 3 || (channelType_S == 0xfffe && channelTypeSubFormat_S == 3)) {
                                    float fsample = Float.intBitsToFloat(
                                            (((int) inBuffer[pInBuffer + 4 * chan + 0]) & 0xff) |
                                                    ((((int) inBuffer[pInBuffer + 4 * chan + 1]) & 0xff) << 8) |
                                                    ((((int) inBuffer[pInBuffer + 4 * chan + 2]) & 0xff) << 16) |
                                                    ((((int) inBuffer[pInBuffer + 4 * chan + 3]) & 0xff) << 24));

                                    int pcm24 = 0;
                                    if (fsample >= 1.0) {
                                        pcm24 = 0x007FFFFF; //max value of 24-bit signed
                                    } else if (fsample <= -1.0) {
                                        pcm24 = 0xFF800000; //min value of 24-bit signed
                                    } else {
                                        pcm24 = (int) Math.floor(fsample * 8388608.0);
                                    }

                                    outBuffer[pOutBuffer + 3 * chan + 0] = (byte) ((pcm24 >> 0) & 0xff);
                                    outBuffer[pOutBuffer + 3 * chan + 1] = (byte) ((pcm24 >> 8) & 0xff);
                                    outBuffer[pOutBuffer + 3 * chan + 2] = (byte) ((pcm24 >> 16) & 0xff);    //SIGN BIT
                                }
                            }
                        }
                        //next input frame
                        pInBuffer += nrBytesPerSample_S * nrOfChannels_S;
                        //next output frame (8 channels x 3 bytes)
                        pOutBuffer += 8 * 3;
                    }

                    // Bytes written are whole input frames × 24; 96000 bytes of 16-bit stereo are
                    // 24000 frames, so 576000 bytes, and a trailing partial frame is not counted.
                    nrBytesToWrite = (nrByte / (nrBytesPerSample_S * nrOfChannels_S)) * 3 * 8;
                    out_wav.write(outBuffer, 0, nrBytesToWrite);

                    //compute status for the next loop cycle
                    nrSamples = nrByte / (nrBytesPerSample_S);
                    // done counts samples over all channels, the same unit as maxNrOfSamples_S in
                    // the loop test.
                    done += nrSamples;
                    setProgress(progress += 1);
                    fileSize_S += nrBytesToWrite;
                }

                out_wav.flush();
                out_wav.close();

                long duration = System.currentTimeMillis() - time;
                log.info("=============== create temp audio essence duration[sec]=" +
                        (duration / 1000));

                if (forceStop) {
                    setStatus("Operation Cancelled by user", 9);
                    setErrorCode(1);
                    return;
                }

                //create AUDIO related meta data
                essence.setChannelCount(8);
                // Eight output channels whatever the input count; the duration is frames over
                // 48000 seconds.
                log.info("================== audio essence FILE SIZE length=" +
                        fileSize_S);
                essence.setFileSize(fileSize_S);
                essence.setDuration((float) (nrOfSamples / 48000.0));
                //store the essence properties file on the disk
                essence.setDescription(selectedFile.getName());
                // The .aat file is named from the UID and receives the essence properties with a
                // dated comment.
                outFile_aat = new File(selectedFile.getParent(), essence.getUID() + ".aat");
                out_aat = new BufferedOutputStream(new FileOutputStream(outFile_aat));

                essence.getNewProperties().store(out_aat, " Last updated " + new Date());
                out_aat.flush();
                out_aat.close();

                if (forceStop) {
                    setStatus("Operation Cancelled by user", 9);
                    setErrorCode(1);
                    return;
                }

                encodedUid = essence.getUID();
                encodedEssence = essence;

                setStatus("Waiting to transfer...", 8);

                Vector<File> filesToSave = new Vector(Arrays.asList(outFile_wav, outFile_aat));

                if (saveResult) {
                    saveEssence(selectedFile, filesToSave, essence);
                }

            } catch (Exception e) {
                // Any failure, including an I/O error in the middle of the file, leaves a generic
                // error status.
                setStatus("Error encoding file", 9);
                log.error("ImportSingleFile.<Runnable>.run", e);
            } finally {
                cleanup();
            }
        }

        /**
         * Closes the output and input streams; on a stop request it also asks the data manager to
         * delete the essence, but only when both essence and ftp are non-null.
         */
        public void cleanup() {

            if (forceStop) {
                log.info("cleanup and forceStop == true");

                if (essence != null && ftp != null) {

                    //delete temp essence
                    dataMgr.deleteAudio(essence);

                }
            }

            try {
                if (out_wav != null) {
                    out_wav.close();
                }
            } catch (IOException e1) {
                log.error("importAudioEssenceSingleFile - ", e1);
            }

            try {
                if (out_aat != null) {
                    out_aat.close();
                }
            } catch (IOException e1) {
                log.error("importAudioEssenceSingleFile - ", e1);
            }

            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e1) {
                log.error("importAudioEssenceSingleFile - ", e1);
            }
        }
    }
}
