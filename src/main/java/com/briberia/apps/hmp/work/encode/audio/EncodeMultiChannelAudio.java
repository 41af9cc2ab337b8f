/*
 * Combines up to eight mono 48 kHz WAVE files into one eight-channel, 24-bit WAVE essence plus a
 * properties file describing it. onStart first runs validateSingleChannelFiles, which walks the
 * eight input slots, parses each RIFF header and records per-slot sample width, format tag, data
 * offset and sample count in shared arrays, then closes its streams. encode then works from those
 * arrays. It writes the header pieces held by AbstractEncodeAudio, reopens each accepted file at
 * its data offset and interleaves half-second blocks into the output, widening or narrowing every
 * sample to 24 bits. Slot i of the input array becomes channel i of the output, and empty slots
 * are written as silence.
 */
package com.briberia.apps.hmp.work.encode.audio;

import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.ui.panel.FileEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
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
 * Fills the header byte arrays, output file fields, stop flag and progress state it inherits from
 * AbstractEncodeAudio.
 */
public class EncodeMultiChannelAudio extends AbstractEncodeAudio {
	private static final long serialVersionUID = 320L;
	private static final Logger log = Logger.getLogger(EncodeMultiChannelAudio.class);
	/**
	 * 24000 samples, half a second at 48 kHz, are processed per channel in each pass of the encode
	 * loop.
	 */
	private final static int WORK_NBR_SAMPLE = 48000 / 2;
	/**
	 * Large enough for one block of the widest input format, 4 bytes × 24000 = 96000 bytes; it is
	 * reused for every channel in turn.
	 */
	private final byte inBuffer[] = new byte[4 * WORK_NBR_SAMPLE];
	/**
	 * One block of interleaved output frames: 24000 frames × 8 channels × 3 bytes = 576000 bytes.
	 */
	private final byte outBuffer[] = new byte[3 * 8 * WORK_NBR_SAMPLE];
	/**
	 * Input streams opened by encode, one per channel, each positioned at its file's first sample
	 * byte.
	 */
	private InputStream[] in = new InputStream[8];
	private AudioEssence essence = null;
	/**
	 * Input slots; index i supplies output channel i and may be null. validateSingleChannelFiles
	 * reads indexes 0 to 7, so the array needs at least eight entries.
	 */
	private File[] files;
	/**
	 * Per slot, the file that passed the name and existence checks, or null.
	 */
	private File[] multiFile = new File[8];
	/**
	 * Per channel, true while the file has passed every header check and, during encode, until its
	 * first short or empty read.
	 */
	private boolean[] isValid = { true, true, true, true, true, true, true, true };
	/**
	 * Set when at least one slot holds a file, whether or not that file is accepted.
	 */
	private boolean hasMultiFile = false;

	/**
	 * 2, 3 or 4 bytes per sample, taken from the bits-per-sample field of the fmt chunk.
	 */
	private int[] nrBytesPerSample = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Format tag of each file's fmt chunk; only 0x01, 0x03 and 0xfffe pass validation.
	 */
	private int[] channelType = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * For files tagged 0xfffe, the first two bytes of the subformat, which must again be 0x01 or
	 * 0x03.
	 */
	private int[] channelTypeSubFormat = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Absolute byte offset of each file's first sample, just past the data chunk's tag and size
	 * fields.
	 */
	private int[] dataPointer = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Sample count of each data chunk: its byte size divided by nrBytesPerSample.
	 */
	private long[] dataSize = { 0l, 0l, 0l, 0l, 0l, 0l, 0l, 0l };
	/**
	 * Largest sample count seen by validation; it sets the header sizes, the loop bound and the
	 * duration.
	 */
	private long maxNrOfSamples = 0;
	/**
	 * Low byte of the fmt chunk size of the file checked last.
	 */
	private int fmt_chunk_size;
	/**
	 * Running total of bytes written to the WAVE output, header included.
	 */
	private int fileSize;
	/**
	 * Name of the first opened input file, used for the essence description; the value "temp.wav"
	 * marks that none has been taken yet.
	 */
	private String firstValidFileMame = "temp.wav";
	/**
	 * Per slot, the rejected file's name in column 0 and the reason appended to it in column 1.
	 */
	private String[][] multipleInvalidFiles = new String[8][2];

	/**
	 * Keeps the given array as it is, so its positions map straight to output channels.
	 */
	public EncodeMultiChannelAudio(File[] ff) {
		super();
		files = ff;
		initFilename();
	}

	/**
	 * Copies each entry's file into the same position; null entries stay null so the channel order
	 * is preserved.
	 */
	public EncodeMultiChannelAudio(FileEntry[] ff) {
		super();
		files = new File[ff.length];
		for (int i = 0; i < ff.length; i++) {
			if (ff[i] != null) {
				files[i] = ff[i].getFile();
			}
		}
		initFilename();
	}

	/**
	 * Returns the parent directory of the first non-null input, or null if every slot is empty; a
	 * null parent makes the File(File, String) calls in encode resolve names like the one-argument
	 * constructor.
	 */
	private File getWorkingDirectory() {
		for (File f : files) {
			if (f != null) {
				return f.getParentFile();
			}
		}

		return null;
	}

	/**
	 * Sets the inherited filename to the first non-null input's name; when all slots are empty it
	 * is left unchanged.
	 */
	private void initFilename() {
		for (File f : files) {
			if (f != null) {
				filename = f.getName();
				return;
			}
		}
	}

	/**
	 * Runs validation and, only if it passes, encode; any exception is logged and not rethrown.
	 * The finally block always runs cleanup and resetProgress, and sets done unless the user
	 * forced a stop, so a failed validation or failed encode still ends with done set.
	 */
	@Override
	public void onStart() {
		super.onStart();
		try {
			setStatusMessage("Validating");
			if (validateSingleChannelFiles(files)) {
				setStatusMessage("Encoding");
				encode();
			}
		} catch (Exception e) {
			log.error("onStart - Error encoding audio files ", e);
		} finally {
			if (forceStop) {
				setStatusMessage("Cleaning up temporary files.");
			}

			cleanup();

			if (forceStop) {
				setStatusMessage("Encode interrupted by the user.");
			}

			resetProgress();

			if (!forceStop) {
				done = true;
			}
		}
	}

	@Override
	public boolean validateFiles() {
		return validateSingleChannelFiles(files);
	}

	/**
	 * Seconds of the longest input: for example 480000 samples give 10.0.
	 */
	@Override
	public double getDuration() {
		return maxNrOfSamples / 48000.0;
	}

	/**
	 * Builds the eight-channel WAVE file and its .aat properties file from the state
	 * validateSingleChannelFiles left behind, so validation must run first. Failures are logged
	 * (unless a stop was forced) and rethrown; every stream it opened is closed in the finally
	 * block.
	 */
	public void encode() throws Exception {
		OutputStream outStream_wav = null;
		OutputStream outStream_aat = null;
		long millis = System.currentTimeMillis();
		// Reset per call because it accumulates across the header and every block.
		fileSize = 0;
		File workingDirectory = getWorkingDirectory();

		try {
			long dataLen = 0;
			// RIFF chunk size
			long dataLen64 = (72 + ((3 * 8) * maxNrOfSamples));
			log.info("============ RIFF CHUNK SIZE =" + dataLen64);
			dataLen = dataLen64;
			// When the card lacks room the method returns without writing anything and without
			// throwing, so onStart still sets done.
			if (getCard().getDiskUsage().getFreeSpace() < dataLen64) {
				JOptionPane
						.showMessageDialog(
								null,
								"There is no more free disk space on the card.\nThe import of the essence will be aborted.",
								"Import audio essence", JOptionPane.WARNING_MESSAGE);
				log.warn("No more free disk space on the card, "
						+ "the import of the essence will be aborted");
				return;
			}
			checkForceStop();
			// The essence takes a new audio UID; its filename names the WAVE output in the working
			// directory.
			essence = new AudioEssence(dataMgr.getAvailableUID(DataManager.AUDIO));
			long dataSizeInBytes = 0l;
			outFile_wav = new File(workingDirectory, essence.getFilename());
			// Registered in filesToDelete as soon as it is named, before its stream is opened.
			filesToDelete.add(outFile_wav);

			outStream_wav = new BufferedOutputStream(new FileOutputStream(outFile_wav));
			// The RIFF size goes little-endian into bytes 4 to 7 of the header; only its low 32
			// bits are stored.
			waveFileHeader[4] = (byte) (((dataLen) >> (0 * 8)) & 0xff);
			waveFileHeader[5] = (byte) (((dataLen) >> (1 * 8)) & 0xff);
			waveFileHeader[6] = (byte) (((dataLen) >> (2 * 8)) & 0xff);
			waveFileHeader[7] = (byte) (((dataLen) >> (3 * 8)) & 0xff);

			// The fact chunk holds the per-channel sample count, which equals the output frame
			// count.
			fact_chunk[8] = (byte) ((maxNrOfSamples >> (0 * 8)) & 0xff);
			fact_chunk[9] = (byte) ((maxNrOfSamples >> (1 * 8)) & 0xff);
			fact_chunk[10] = (byte) ((maxNrOfSamples >> (2 * 8)) & 0xff);
			fact_chunk[11] = (byte) ((maxNrOfSamples >> (3 * 8)) & 0xff);

			dataSizeInBytes = (3 * 8) * maxNrOfSamples; // 24 bit(3bytes) 8
														// channels
			data_chunk[4] = (byte) ((dataSizeInBytes >> (0 * 8)) & 0xff);
			data_chunk[5] = (byte) ((dataSizeInBytes >> (1 * 8)) & 0xff);
			data_chunk[6] = (byte) ((dataSizeInBytes >> (2 * 8)) & 0xff);
			data_chunk[7] = (byte) ((dataSizeInBytes >> (3 * 8)) & 0xff);

			// The header pieces are written in the order RIFF, fmt, fact, data, before any sample
			// bytes.
			outStream_wav.write(waveFileHeader, 0, waveFileHeader.length);
			outStream_wav.write(fmt_chunk, 0, fmt_chunk.length);
			outStream_wav.write(fact_chunk, 0, fact_chunk.length);
			outStream_wav.write(data_chunk, 0, data_chunk.length);

			fileSize += waveFileHeader.length;
			fileSize += fmt_chunk.length;
			fileSize += fact_chunk.length;
			fileSize += data_chunk.length;
			log.info("finished writing header chunks");

			checkForceStop();
			// here we are opening all the files
			for (int i = 0; i < 8; i++) {
				// Only slots with an accepted file are opened; skip moves past the header to the
				// first sample byte, and a short skip is only logged.
				if ((multiFile[i] != null) && isValid[i]) {
					in[i] = new BufferedInputStream(new FileInputStream(multiFile[i]));
					if (in[i].skip(dataPointer[i]) != (long) dataPointer[i]) {
						log.error("could not point to the beginning of DATA ckunk");
					}
					// The name is taken only while the field still holds its initial value, so the
					// lowest opened slot wins.
					if (firstValidFileMame.equalsIgnoreCase("temp.wav")) {
						firstValidFileMame = multiFile[i].getName();
					}
				}
			}

			checkForceStop();
			// check and write the body
			int outBytes = 0;
			int samplesRead = 0;
			int actual_work_nbr = 0;
			int x_read;

			// One progress step per block: 480000 samples give a maximum of 480000 / 24000 + 1 =
			// 21.
			setMaxProgress((maxNrOfSamples / (long) WORK_NBR_SAMPLE) + 1);
			long p = 0;
			// Each pass writes one block of frames and advances n by the frames written, stopping
			// at maxNrOfSamples or when no channel yields data.
			for (long n = 0; n < maxNrOfSamples; n += actual_work_nbr) {
				// reset all zeros...
				Arrays.fill(outBuffer, (byte) 0);
				// Zero-filling the whole block is what leaves empty, exhausted or unconverted
				// channels silent; outBytes then tracks the longest channel of this pass.
				outBytes = 0;
				for (int k = 0; k < 8; k++) {
					if (isValid[k]) {
						// Reads up to one block of this channel's samples into the shared
						// inBuffer, which is converted before the next channel overwrites it.
						x_read = in[k].read(inBuffer, 0, WORK_NBR_SAMPLE
								* nrBytesPerSample[k]);
						if (x_read > 0) {
							// Fewer bytes than a full block means the file has run out, so the
							// channel is dropped from later passes after this partial block is
							// converted.
							if (x_read < WORK_NBR_SAMPLE * nrBytesPerSample[k]) {
								isValid[k] = false;
							}
							samplesRead = x_read
									/ nrBytesPerSample[k];
							for (int j = 0; j < samplesRead; j++) {
								checkForceStop();
								// Byte offset of sample j within inBuffer.
								int sample = (nrBytesPerSample[k]) * j;
								// 16-bit PCM becomes 24-bit by placing a zero low byte under the
								// two input bytes, a left shift by 8.
								if (nrBytesPerSample[k] == 2) {
									if ((channelType[k] == 0x01)
											|| ((channelType[k] == 0xfffe) && (channelTypeSubFormat[k] == 0x01))) {
										// Output frame j holds channel k at byte 24 × j + 3 × k,
										// little-endian; for j = 2 and k = 5 that is bytes 63 to
										// 65.
										outBuffer[k * 3 + 3 * 8 * j + 0] = 0;
										outBuffer[k * 3 + 3 * 8 * j + 1] = inBuffer[sample + 0];
										outBuffer[k * 3 + 3 * 8 * j + 2] = inBuffer[sample + 1];
									}
								} else if (nrBytesPerSample[k] == 3) {
									// 24-bit PCM already matches the output width and is copied
									// byte for byte.
									if ((channelType[k] == 0x01)
											|| ((channelType[k] == 0xfffe) && (channelTypeSubFormat[k] == 0x01))) {
										outBuffer[k * 3 + 3 * 8 * j + 0] = inBuffer[sample + 0];
										outBuffer[k * 3 + 3 * 8 * j + 1] = inBuffer[sample + 1];
										outBuffer[k * 3 + 3 * 8 * j + 2] = inBuffer[sample + 2];
									}
								} else if (nrBytesPerSample[k] == 4) {
									// 32-bit float: the four little-endian bytes are decoded to a
									// float, then scaled to 24 bits.
									if ((channelType[k] == 0x03)
											|| ((channelType[k] == 0xfffe) && (channelTypeSubFormat[k] == 0x03))) {
										int sat_sample;
										float fval = Float
												.intBitsToFloat(((0xff & inBuffer[sample + 0]) << 0)
														| ((0xff & inBuffer[sample + 1]) << 8)
														| ((0xff & inBuffer[sample + 2]) << 16)
														| ((0xff & inBuffer[sample + 3]) << 24));
										// Values at or beyond ±1.0 clamp to the 24-bit limits
										// 8388607 and -8388608.
										if (fval >= 1.0) {
											sat_sample = 8388608 - 1;
										} else if (fval <= -1.0) {
											sat_sample = -8388608;
										} else {
											// Otherwise the value is scaled by 2^23 and rounded
											// down: 0.5 gives 4194304 (bytes 00 00 40) and -0.25
											// gives -2097152.
											double dVal = fval * (8388608);
											sat_sample = (int) Math.floor(dVal);
										}
										outBuffer[k * 3 + 3 * 8 * j + 0] = (byte) ((sat_sample >> (0 * 8)) & 0xff);
										outBuffer[k * 3 + 3 * 8 * j + 1] = (byte) ((sat_sample >> (1 * 8)) & 0xff);
										outBuffer[k * 3 + 3 * 8 * j + 2] = (byte) ((sat_sample >> (2 * 8)) & 0xff);
									} else if ((channelType[k] == 0x01)
											|| ((channelType[k] == 0xfffe) && (channelTypeSubFormat[k] == 0x01))) {
										// 32-bit integer PCM keeps its three most significant
										// bytes and drops the lowest.
										outBuffer[k * 3 + 3 * 8 * j + 0] = inBuffer[sample + 1];
										outBuffer[k * 3 + 3 * 8 * j + 1] = inBuffer[sample + 2];
										outBuffer[k * 3 + 3 * 8 * j + 2] = inBuffer[sample + 3];
									}
								}
							}
							// The block length is set by the channel that read the most samples;
							// shorter channels are padded by the zeros already in outBuffer.
							if (outBytes < samplesRead * 3 * 8) {
								outBytes = samplesRead * 3 * 8;
							}
						} else {
							// End of file or an empty read drops the channel from later passes.
							isValid[k] = false;
						}
					}
				}

				outStream_wav.write(outBuffer, 0, outBytes);
				// Frames written in this pass; a full block gives 576000 / 24 = 24000.
				actual_work_nbr = outBytes / (3 * 8);

				setProgress(++p);
				fileSize += outBytes;
				// Zero frames ends the loop even when n has not yet reached maxNrOfSamples.
				if (actual_work_nbr == 0) {
					// every input file is exhausted
					break;
				}
			}

			outStream_wav.flush();
			millis = System.currentTimeMillis() - millis;
			log.info("=============== create temp audio essence duration[sec]="
					+ (millis / 1000));

			checkForceStop();

			essence.setChannelCount(8);

			log.info("================== audio essence FILE SIZE length="
					+ fileSize);
			essence.setFileSize(fileSize);

			// Duration comes from the longest input's sample count, not from the frames actually
			// written.
			essence.setDuration((float) (maxNrOfSamples / 48000.0));
			essence.setDescription(getDescription(firstValidFileMame));

			// The properties file is named by UID with an .aat extension and is also registered in
			// filesToDelete.
			outFile_aat = new File(workingDirectory, essence.getUID() + ".aat");
			filesToDelete.add(outFile_aat);

			outStream_aat = new BufferedOutputStream(new FileOutputStream(outFile_aat));
			// The essence's properties are stored with a timestamp comment line.
			essence.getNewProperties().store(outStream_aat, " Last updated " + new Date());
			checkForceStop();

			// encodedUid and encodedEssence are set only after both output files are written.
			encodedUid = essence.getUID();
			encodedEssence = essence;

			// This local Vector shadows the files field for the rest of the try block; it lists
			// the WAVE and .aat outputs.
			Vector<File> files = new Vector<File>(Arrays.asList(outFile_wav, outFile_aat));
			if (saveResult) {
				saveEssence(getOutputFile(workingDirectory, essence), files, essence);
			}

			if (autoPublish) {
				autoPublish(workingDirectory, essence);
			}
		} catch (Exception e) {
			// A forced stop is not logged as an error, but the exception still reaches onStart.
			if (!forceStop) {
				log.error("ImportSingleFile.<Runnable>.run", e);
			}
			throw e;
		} finally {
			// close all the files
			for (int i = 0; i < 8; i++) {
				// Input streams are closed before the outputs; each close failure is logged so the
				// remaining closes still run.
				if (in[i] != null) {
					try {
						in[i].close();
					} catch (Exception e) {
						log.error("encode - Unable to close input file " + i, e);
					}
				}
			}
			if (outStream_wav != null) {
				try {
					outStream_wav.close();
				} catch (Exception e) {
					log.error("encode - Unable to close wav output file", e);
				}
			}
			if (outStream_aat != null) {
				try {
					outStream_aat.close();
				} catch (Exception e) {
					log.error("encode - Unable to close aat output file", e);
				}
			}
		}
	}

	/*
	 * Checks that every given file is a mono 48 kHz PCM or IEEE float WAVE
	 * file and records where its samples start and how many there are.
	 */
	private boolean validateSingleChannelFiles(File[] fileArray) {
		// Returns true only when each of the eight slots is either empty or passes every check,
		// and at least one holds a file. Each accepted slot leaves nrBytesPerSample, channelType,
		// channelTypeSubFormat, dataPointer and dataSize filled in and may raise maxNrOfSamples,
		// all of which encode relies on.
		int i;
		InputStream[] bufRead = new InputStream[8];
		// 1024-byte window onto the file header, refilled as the chunk searches move forward.
		byte[] buffer = new byte[1024];
		int j = 0;
		String multipleInvalidFilesMsg = "";
		boolean notDone;
		int x_read = 0;
		int lastFileIndex = 0;

		// Every call starts with all slots marked valid and no files recorded.
		for (i = 0; i < 8; ++i) {
			isValid[i] = true;
			multiFile[i] = null;
		}
		boolean isGoodFormat = false;
		boolean allFilesValid = true;

		hasMultiFile = false;
		try { // checking if there are names for all files
			// First pass: each slot is classified by name and existence, and a bad name or a
			// missing file is recorded as a rejection.
			for (i = 0; i < 8; ++i) {
				log.warn("validateSingleChannelFiles - testing file #" + i);
				lastFileIndex = i;
				File f = fileArray[i];
				if (f == null) {
					bufRead[i] = null;
					multiFile[i] = null;
				} else if (!f.getName().endsWith(".wav")) {
					bufRead[i] = null;
					multiFile[i] = null;
					multipleInvalidFiles[i][0] = f.getName();
					multipleInvalidFiles[i][1] = " - incorrect file name.";
					allFilesValid = false;
					hasMultiFile = true;
				} else {
					multiFile[i] = f;
					if (multiFile[i].exists()) {
						bufRead[i] = new BufferedInputStream(new FileInputStream(multiFile[i]));
					} else {
						multipleInvalidFiles[i][0] = multiFile[i].getName();
						multipleInvalidFiles[i][1] = " - file not found.";
						allFilesValid = false;
						bufRead[i] = null;
						multiFile[i] = null;
					}
					// Set even when the file is missing, so a missing file yields false through
					// allFilesValid rather than through the no-file check.
					hasMultiFile = true;
				}
			}
		} catch (Exception e) {
			log.error("validateSingleChannelFiles - File "
					+ multiFile[lastFileIndex].getName(), e);
			if (bufRead[lastFileIndex] != null) {
				try {
					bufRead[lastFileIndex].close();
				} catch (IOException e1) {
					log.error("validateSingleChannelFiles - ", e1);
				}
				bufRead[lastFileIndex] = null;
				multiFile[lastFileIndex] = null;
			}
			return false;
		}

		if (!hasMultiFile) {
			log.error("validateSingleChannelFiles - No valid file selected");
			return false;
		}

		try {
			for (i = 0; i < 8; ++i) { // check if we have mono 48KHz wave files
				if (bufRead[i] == null) {
					log.warn("validateSingleChannelFiles - FileInputStream #" + i
							+ " is null, will skip it.");
					isValid[i] = false;
					continue;
				}
				log.warn("validateSingleChannelFiles - testing header for file #" + i
						+ ":" + multiFile[i].getName());
				try {
					// A single read fills at most 1024 bytes; the RIFF and WAVE tags are checked
					// at offsets 0 and 8 of it.
					bufRead[i].read(buffer);
				} catch (IOException e) {
					log.error("validateSingleChannelFiles - Can not be read from file #" + i
							+ ":" + multiFile[i].getName());
					isValid[i] = false;
					return false;
				}
				// check if it is a RIFF FILE
				isGoodFormat = new String(buffer, 0, 4).equals("RIFF");
				isValid[i] &= isGoodFormat;
				if (!isGoodFormat) {
					log.error("validateSingleChannelFiles - file #" + i + ":"
							+ multiFile[i].getName() + " - is not a RIFF file.");
					multipleInvalidFiles[i][0] = multiFile[i].getName();
					multipleInvalidFiles[i][1] = " - is not a RIFF file.";
					allFilesValid = false;
					continue;
				}
				// check if it is a wave file
				isGoodFormat = new String(buffer, 8, 4).equals("WAVE");
				isValid[i] &= isGoodFormat;
				if (!isGoodFormat) {
					log.error("validateSingleChannelFiles - file #" + i + ":"
							+ multiFile[i].getName() + " - is not a WAVE file.");
					multipleInvalidFiles[i][0] = multiFile[i].getName();
					multipleInvalidFiles[i][1] = " - is not a WAVE file.";
					allFilesValid = false;
					continue;
				}
				// ========= LET'S READ THE FMT CHUNCK NOW =========
				notDone = true;
				x_read = 0;
				int pointer = -1;
				int bufferOffset = 0;
				while (notDone) {
					// Decoding as ISO-8859-1 maps each byte to one char, so the index found is a
					// byte offset into buffer.
					pointer = (new String(buffer, StandardCharsets.ISO_8859_1)).indexOf("fmt ");
					if (pointer < 0) {
						try {
							for (j = 0; j < 3; ++j) {
								// Keeping the last three bytes at the front lets a tag split
								// across two reads still be found; bufferOffset stays the file
								// offset of buffer[0], e.g. 1021 after the first refill.
								buffer[j] = buffer[buffer.length - 3 + j];
							}
							x_read = bufRead[i].read(buffer, 3, (buffer.length - 3));
							bufferOffset += buffer.length - 3;
						} catch (IOException e) {
							log.error("validateSingleChannelFiles - Can not be read from file #"
									+ i + ":" + multiFile[i].getName());
							isValid[i] = false;
							return false;
						}
					}
					// Stops when the tag is found or the stream reports end of file.
					notDone = ((x_read) > -1) && ((pointer) < 0);
				}
				// The fields read below reach up to 40 bytes past the tag, so a tag after byte 984
				// is moved to the front and the rest refilled; a tag at 1000 moves 24 bytes down
				// and reads 1000 more behind them.
				if (pointer > (buffer.length - 40)) { // I need 40 bytes !!!!
					try {
						System.arraycopy(buffer, pointer, buffer, 0, (buffer.length - pointer));
						bufRead[i].read(buffer, (buffer.length - pointer), pointer);
						bufferOffset += pointer;
						pointer = 0;
					} catch (IOException e) {
						log.error("validateSingleChannelFiles - Can not be read from file #"
								+ i + ":" + multiFile[i].getName());
						isValid[i] = false;
						return false;
					}
				}
				isGoodFormat = ((pointer) > -1);
				isValid[i] &= isGoodFormat;
				if (!isGoodFormat) {
					log.error("validateSingleChannelFiles - file #" + i + ":"
							+ multiFile[i].getName() + " - does not have a <fmt> chunk.");
					multipleInvalidFiles[i][0] = multiFile[i].getName();
					multipleInvalidFiles[i][1] = " - does not have a <fmt> chunk.";
					allFilesValid = false;
					continue;
				}
				// Offsets from the tag: chunk size at +4, format tag at +8, channels at +10,
				// sample rate at +12, bits per sample at +22, all little-endian.
				channelType[i] = ((buffer[(pointer) + 8 + 0] & 0xff) << 0)
						| ((buffer[(pointer) + 8 + 1] & 0xff) << 8);
				// check if extended
				isGoodFormat = ((channelType[i] == 0x01) || (channelType[i] == 0x03)
						|| channelType[i] == 0xfffe);
				isValid[i] &= isGoodFormat;
				if (!isGoodFormat) {
					log.error("validateSingleChannelFiles - file #" + i + ":"
							+ multiFile[i].getName()
							+ " - wave format is not PCM, IEEE_FLOAT or EXTENSIBLE.");
					multipleInvalidFiles[i][0] = multiFile[i].getName();
					multipleInvalidFiles[i][1] = " - wave format is not PCM, IEEE_FLOAT or EXTENSIBLE.";
					allFilesValid = false;
					continue;
				}
				int nrChannel = ((buffer[(pointer) + 8 + 2] & 0xff) << 0)
						| ((buffer[(pointer) + 8 + 3] & 0xff) << 8);
				isGoodFormat = (nrChannel == 1);

				isValid[i] &= isGoodFormat;
				if (!isGoodFormat) {
					setStatusMessage("File #" + i + ":" + multiFile[i].getName()
							+ ", stopping audio encode!");
					log.error("validateSingleChannelFiles - file #" + i + ":"
							+ multiFile[i].getName() + " - is not a single channel file.");
					multipleInvalidFiles[i][0] = multiFile[i].getName();
					multipleInvalidFiles[i][1] = " - is not a single channel file.";
					allFilesValid = false;
					continue;
				}
				// Read from bytes +12 to +15 of the tag.
				long sampleRate = ((buffer[(pointer) + 8 + 7] & 0xff) << 24)
						| ((buffer[(pointer) + 8 + 6] & 0xff) << 16)
						| ((buffer[(pointer) + 8 + 5] & 0xff) << 8)
						| ((buffer[(pointer) + 8 + 4] & 0xff) << 0); // should
																		// be
																		// 0xbb80
				isGoodFormat = (sampleRate == 48000);
				isValid[i] &= isGoodFormat;

				if (!isGoodFormat) {
					log.error("validateSingleChannelFiles - file #" + i + ":"
							+ multiFile[i].getName()
							+ " - the sample rate is not 48kHz.");
					multipleInvalidFiles[i][0] = multiFile[i].getName();
					multipleInvalidFiles[i][1] = " - the sample rate is not 48kHz.";
					allFilesValid = false;
					continue;
				}
				int sample_bit_nbr = ((buffer[(pointer) + 8 + 14] & 0xff) << 0)
						| ((buffer[(pointer) + 8 + 15] & 0xff) << 8);
				isGoodFormat = true;
				if (sample_bit_nbr == 16) {
					nrBytesPerSample[i] = 2;
				} else if (sample_bit_nbr == 24) {
					nrBytesPerSample[i] = 3;
				} else if (sample_bit_nbr == 32) { // 32bit FLOAT or PCM
					nrBytesPerSample[i] = 4;
				} else {
					isGoodFormat = false;
				}
				isValid[i] &= isGoodFormat;
				if (!isGoodFormat) {
					log.error("validateSingleChannelFiles - file #" + i + ":"
							+ multiFile[i].getName()
							+ " - has not 16, 24 or 32 bits/sample.");
					multipleInvalidFiles[i][0] = multiFile[i].getName();
					multipleInvalidFiles[i][1] = " - the sample rate is not 48kHz.";
					allFilesValid = false;
					continue;
				}

				// Only the low byte of the 4-byte chunk size is read; files tagged 0xfffe must
				// report 40.
				fmt_chunk_size = (buffer[(pointer) + 4] & 0xff);
				log.info("fmt_chunk_size[bytes]=" + fmt_chunk_size);
				if ((fmt_chunk_size != 40) && (channelType[i] == 0xfffe)) {
					isGoodFormat = false; // INVALID
					isValid[i] &= isGoodFormat;
					if (!isGoodFormat) {
						log.error("validateSingleChannelFiles - file #" + i + ":"
								+ multiFile[i].getName() + " - wrong <fmt> chunk size.");
						multipleInvalidFiles[i][0] = multiFile[i].getName();
						multipleInvalidFiles[i][1] = " - wrong <fmt> chunk size.";
						allFilesValid = false;
						continue;
					}
				}
				if ((fmt_chunk_size == 40) && (channelType[i] == 0xfffe)) {
					// Byte +24 is the extension size, which must be 22 for the subformat at +32 to
					// be read.
					int extra_info = (buffer[(pointer) + 24] & 0xff);
					if (extra_info != 22) {
						isGoodFormat = false; // INVALID
						isValid[i] &= isGoodFormat;
						multipleInvalidFiles[i][0] = multiFile[i].getName();
						multipleInvalidFiles[i][1] = " - wrong <fmt> chunk size.";
						allFilesValid = false;
						log.error("validateSingleChannelFiles - WAVE_FORMAT_EXTENSIBLE subformat file #"
								+ i + ":" + multiFile[i].getName()
								+ " - wrong <fmt> chunk size.");
						continue;
					}
					// the subformat follows when the extension size is 22
					channelTypeSubFormat[i] = ((buffer[(pointer) + 8 + 2 + 22 + 0] & 0xff) << 0)
							| ((buffer[(pointer) + 8 + 2 + 22 + 1] & 0xff) << 8);
					log.info("channelTypeSubFormat=" + channelTypeSubFormat[i]);
					isGoodFormat = ((channelTypeSubFormat[i] == 0x01) || (channelTypeSubFormat[i] == 0x03));
					isValid[i] &= isGoodFormat;
					if (!isGoodFormat) {
						log.error("validateSingleChannelFiles - WAVE_FORMAT_EXTENSIBLE subformat file #"
								+ i
								+ ":"
								+ multiFile[i].getName()
								+ " - extended format is not PCM, or IEEE_FLOAT");
						multipleInvalidFiles[i][0] = multiFile[i].getName();
						multipleInvalidFiles[i][1] = " - extended format is not PCM, or IEEE_FLOAT";
						allFilesValid = false;
						continue;
					}
				}
				// ========= LET'S READ THE DATA CHUNCK NOW =========
				notDone = true;
				x_read = 0;
				pointer = -1;
				while (notDone) {
					// Searches the window that already holds the fmt chunk first, then refills it
					// with the same three-byte overlap.
					pointer = ((new String(buffer, StandardCharsets.ISO_8859_1)).indexOf("data"));
					if (pointer < 0) {
						try {
							for (j = 0; j < 3; ++j) {
								buffer[j] = buffer[buffer.length - 3 + j];
							}
							x_read = bufRead[i].read(buffer, 3, (buffer.length - 3));
							bufferOffset += buffer.length - 3;
						} catch (IOException e) {
							log.error("validateSingleChannelFiles - Can not be read from file #"
									+ i + ":" + multiFile[i].getName());
							isValid[i] = false;
							return false;
						}
					}
					notDone = ((x_read) > -1) && ((pointer) < 0);
				}
				isGoodFormat = (pointer) > -1;
				isValid[i] &= isGoodFormat;
				if (!isGoodFormat) {
					log.error("validateSingleChannelFiles - file #" + i + ":"
							+ multiFile[i].getName() + " - the <data> chunk is missing.");
					multipleInvalidFiles[i][0] = multiFile[i].getName();
					multipleInvalidFiles[i][1] = " - the <data> chunk is missing.";
					allFilesValid = false;
					continue;
				}
				// Window start plus tag position plus 8 bytes of tag and size; bufferOffset 0 and
				// a tag at 36 give 44.
				dataPointer[i] = (bufferOffset + (pointer) + 8);
				// Little-endian 32-bit byte count; the top byte is masked as a long so the value
				// stays non-negative.
				dataSize[i] = ((buffer[(pointer) + 7] & 0xffL) << 24)
						| ((buffer[(pointer) + 6] & 0xff) << 16)
						| ((buffer[(pointer) + 5] & 0xff) << 8)
						| ((buffer[(pointer) + 4] & 0xff) << 0);
				if (nrBytesPerSample[i] > 0) {
					// Bytes become samples: 960000 bytes of 16-bit audio give 480000.
					dataSize[i] = dataSize[i] / nrBytesPerSample[i];
				}
				// select the max num of samples !
				if (dataSize[i] > maxNrOfSamples) {
					// The longest file sets the output length; encode pads shorter channels with
					// silence.
					maxNrOfSamples = dataSize[i];
				}
				log.info("dataPointer[i]=" + dataPointer[i] + " dataSize[i]="
						+ dataSize[i] + " maxNrOfSamples=" + maxNrOfSamples);
				// at this point we know it is good
			}
			// Any recorded rejection makes the result false; the stored reasons are first joined
			// one per line.
			if (!allFilesValid) {
				multipleInvalidFilesMsg = "";
				for (i = 0; i < 8; ++i) {
					if ((multipleInvalidFiles[i][0] != null)
							&& (multipleInvalidFiles[i][1] != null)) {
						multipleInvalidFilesMsg = multipleInvalidFilesMsg + "\n"
								+ multipleInvalidFiles[i][0] + multipleInvalidFiles[i][1];
					}
				}
				return false;
			}
			return true;

		} finally {
			// All validation streams are closed whatever the outcome, since encode opens its own.
			for (i = 0; i < 8; ++i) {
				if (bufRead[i] != null) {
					try {
						bufRead[i].close();
						bufRead[i] = null;
					} catch (IOException e) {
						log.error("validateMultipleSingleChannelFiles - ", e);
					}
				}
			}
		}
	}
}
