/*
 * Checks a WAV file's header: PCM, IEEE float or extensible format, 48000 Hz, 16, 24 or 32 bits
 * per sample, and a data chunk, with an optional limit of one channel. doValidation first requires
 * a .wav name, then calls validateSingleMultichannelFile. That method reads a 1024-byte window,
 * checks the RIFF and WAVE ids, scans the stream for the "fmt " tag, and decodes little-endian
 * fields at fixed offsets from it. It then scans on for "data". Each failed check adds a message
 * to the FileEntry, logs it and returns false at once, so the entry holds only the first failure.
 */
package com.briberia.apps.hmp.work.validation;

import com.briberia.apps.hmp.ui.panel.FileEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class AudioValidator extends Validator {

	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger
			.getLogger(AudioValidator.class);
	public static int SINGLE_CHANNEL_VALIDATION = 0;
	public static int MULTI_CHANNEL_VALIDATION = 1;

	// error messages
	private static final String ERR_MSG_RIFF = "is not a RIFF file.";
	/**
	 * These texts are added to the FileEntry as they are; the log lines put the file name directly
	 * in front of them, with no space between.
	 */
	private static final String ERR_MSG_WAVE = "is not a WAVE file.";
	private static final String ERR_MSG_FMT = "does not have a <fmt> chunk.";
	private static final String ERR_MSG_FORMATS = "wave format is not PCM, IEEE_FLOAT or EXTENSIBLE.";
	private static final String ERR_MSG_SINGLECHANNEL = "is not a single channel file.";
	private static final String ERR_MSG_NOCHANNEL = "has no channel.";
	private static final String ERR_MSG_RATE = "the sample rate is not 48kHz.";
	private static final String ERR_MSG_BITSPERSAMPLE = "has not 16, 24 or 32 bits/sample.";
	private static final String ERR_MSG_EXTENSIBLE = "wrong <fmt> chunk size.";
	private static final String ERR_MSG_DATA = "the <data> chunk is missing.";
	private static final String ERR_MSG_EXTFORMATS = "extended format is not PCM, or IEEE_FLOAT";
	private static final String ERR_MSG_BADFILENAME = "incorrect file name.";

	private boolean isSingleChannel = true; // single channel by default

	/**
	 * Any mode other than MULTI_CHANNEL_VALIDATION leaves isSingleChannel true.
	 */
	public AudioValidator(int validationMode) {

		isSingleChannel = true;

		if (MULTI_CHANNEL_VALIDATION == validationMode)
			isSingleChannel = false;
	}

	@Override
	public boolean doValidation(FileEntry fileEntry) {

		File audioFile = fileEntry.getFile();
		boolean res = false;

		log.debug("validate - " + fileEntry);

		if (!isWAV(audioFile)) {
			// audio file must have .WAV extension
			fileEntry.addMessage(ERR_MSG_BADFILENAME);
			return false;
		} else {
			res = validateSingleMultichannelFile(fileEntry, !isSingleChannel);
		}

		return res;
	}

	public static boolean isWAV(File file) {

		boolean res = false;

		// The whole path is lower-cased, so "TAKE.WAV" matches; only the ending is checked.
		String fileName0 = file.toString().toLowerCase();

		if (fileName0.endsWith(".wav")) {
			res = true;
		}

		return res;
	}

	private static void setErrorMessage(String errorMsg, FileEntry fileEntry) {
		fileEntry.addMessage(errorMsg);
	};

	private static boolean validateSingleMultichannelFile(FileEntry fileEntry,
			boolean singleChannelOnly) {

		File file = fileEntry.getFile();
		boolean res = false, bOk0 = true;
		InputStream bis0 = null;
		byte[] buffer0 = new byte[1024];
		int idx = 0;
		int totalBytesRead = 0;

		int nrOfChannels_S = 0;
		int nrBytesPerSample_S = 0;
		int fmt_chunk_size_S = 0;
		long dataSize_S = 0;
		int dataPointer_S = 0;
		int bytesRead = -1;
		long channelMask = 0L;
		long maxNrOfSamples = 0L;

		try {
			// A null or missing file returns false without adding a message.
			if (file == null || !file.exists()) {
				return false;
			}

			bis0 = new BufferedInputStream(new FileInputStream(file));

			// locate and check if the RIFF id is in the first 4 bytes
			try {
				// One read fills up to 1024 bytes; RIFF must be at offset 0 and WAVE at offset 8,
				// after the 4-byte chunk size.
				totalBytesRead = bis0.read(buffer0);
			} catch (IOException e1) {
				// cannot read from file, something is wrong here
				try {
					bis0.close();
				} catch (IOException e) {
					log.error("validateSingleMultichannelFile - ", e);
				}
				bis0 = null;
				return false;
			}

			if (totalBytesRead == -1 || !"RIFF".equals(new String(buffer0, 0, 4)
					.toString())) {
				setErrorMessage(ERR_MSG_RIFF, fileEntry);
				log.error("validateSingleMultichannelFile - file "
						+ file.getName() + ERR_MSG_RIFF);
				return false;
			}

			// check if the WAVE id is in the first 4 bytes after the chunk size
			idx = 8;

			if (totalBytesRead == -1 || !"WAVE".equals(new String(buffer0,
					idx, 4).toString())) {
				setErrorMessage(ERR_MSG_WAVE, fileEntry);
				log.error("validateSingleMultichannelFile - file "
						+ file.getName() + ERR_MSG_WAVE);
				return false;
			}

			int fmtIndex = -1;

			do {

				// ISO-8859-1 maps each byte to exactly one char, so the index found is also the
				// byte offset in buffer0.
				fmtIndex = new String(buffer0, StandardCharsets.ISO_8859_1).indexOf("fmt ");

				if (fmtIndex < 0) {

					try {
						// Before each refill the last 3 bytes are moved to the front, so a tag
						// split across two reads is still found, e.g. "fmt" at the end of one read
						// and " " at the start of the next.
						buffer0[0] = buffer0[buffer0.length - 3];
						buffer0[1] = buffer0[buffer0.length - 2];
						buffer0[2] = buffer0[buffer0.length - 1];
						bytesRead = bis0.read(buffer0, 3, buffer0.length - 3);
					} catch (IOException e) {
						setErrorMessage(" - Cannot read from file", fileEntry);
						log
								.error("validateSingleMultichannelFile - Can't read from file "
										+ file.getName());
						return false;
					}
				} // fmt is not found within buffer0

			} while (bytesRead > -1 && fmtIndex < 0);

			// if the <fmt> chunk does not start at least 40 bytes before the
			// end of buffer0,
			// it probably is at it s end. we will have to shift its contents at
			// the very beginning of
			// buffer0, and then read the next amount of bytes available
			if (fmtIndex > buffer0.length - 40) {

				// Example: fmtIndex 1000 moves bytes 1000..1023 to 0..23, then reads up to 1000
				// new bytes into 24..1023 and resets fmtIndex to 0. The 40-byte margin keeps every
				// field read below, up to offset +33, inside the buffer.
				System.arraycopy(buffer0, fmtIndex, buffer0, 0, buffer0.length
						- fmtIndex);

				// fill the freed end of buffer0 with the next bytes
				try {
					bytesRead = bis0.read(buffer0, buffer0.length - fmtIndex,
							fmtIndex);

				} catch (IOException e) {
					setErrorMessage(" - Cannot be read from file", fileEntry);
					log
							.error("validateSingleChannelFiles - Can not be read from file "
									+ file.getName());
					return false;
				}

				fmtIndex = 0;

			} // if fmtIndex

			// fmtIndex can be negative here only when the stream ended without a "fmt " tag.
			boolean allValid = (fmtIndex >= 0);

			if (!allValid) {
				setErrorMessage(ERR_MSG_FMT, fileEntry);
				log
						.error("validateSingleMultichannelFile - file "
								+ file.getName() + ERR_MSG_FMT);
				return false;
			}

			// checking the channelTypeSubformat - PCM (0x01), IEEE_FLOAT (0x03)
			// or EXTENSIBLE (0xFFFE)
			int channelType_S = ((buffer0[fmtIndex + 8] & 0x000000FF) | (buffer0[fmtIndex + 9] & 0x000000FF) << 8);

			// Offsets are counted from the "f" of the tag. The 4-byte tag and the 4-byte chunk
			// size come first, so the format code is at +8 and +9, low byte first.
			boolean checkOk = (channelType_S == 0x01 || channelType_S == 0x03 || channelType_S == 0xFFFE);
			allValid = allValid && checkOk;

			log.info("channelType_S=" + (channelType_S));

			if (!checkOk) {
				setErrorMessage(ERR_MSG_FORMATS, fileEntry);
				log
						.error("validateSingleMultichannelFile - file "
								+ file.getName() + ERR_MSG_FORMATS);
				return false;
			}

			// Channel count is at +10..+11, low byte first; bytes 02 00 give 2.
			nrOfChannels_S = ((buffer0[fmtIndex + 10] & 0x000000FF) | (buffer0[fmtIndex + 11] & 0x000000FF) << 8);

			log.info("nrOfChannels_S=" + (nrOfChannels_S));

			checkOk = nrOfChannels_S > 0;
			allValid = allValid && checkOk;

			if (!checkOk) {
				setErrorMessage(ERR_MSG_NOCHANNEL, fileEntry);
				log.error("validateSingleMultichannelFile - file "
						+ file.getName() + ERR_MSG_NOCHANNEL);
				return false;
			}

			// With singleChannelOnly set, any count above 1 fails.
			if (singleChannelOnly) {
				checkOk = nrOfChannels_S <= 1;

				if (!checkOk) {
					setErrorMessage(ERR_MSG_SINGLECHANNEL, fileEntry);
					log.error("validateSingleMultichannelFile - file "
							+ file.getName() + ERR_MSG_SINGLECHANNEL);
					return false;
				}
			}

			// Sample rate is the 4 bytes at +12..+15, low byte first; 48000 is stored as 80 BB 00
			// 00. Each byte is widened to long before shifting, so a high bit in +15 cannot make
			// the value negative.
			long sampleRate_S = (((long) buffer0[fmtIndex + 15] & 0x00000000000000FF) << 24
					| ((long) buffer0[fmtIndex + 14] & 0x00000000000000FF) << 16
					| ((long) buffer0[fmtIndex + 13] & 0x00000000000000FF) << 8 | ((long) buffer0[fmtIndex + 12] & 0x00000000000000FF));

			checkOk = sampleRate_S == 48000;
			allValid = allValid && checkOk;

			if (!checkOk) {
				setErrorMessage(ERR_MSG_RATE, fileEntry);
				log.error("validateSingleMultichannelFile - file "
						+ file.getName() + ERR_MSG_RATE);
				return false;
			}

			// Bits per sample are at +22..+23; the byte width chosen here is used later for
			// maxNrOfSamples.
			int bitsPerSample_S = (buffer0[fmtIndex + 22] & 0x000000FF)
					| (buffer0[fmtIndex + 23] & 0x000000FF) << 8;

			if (bitsPerSample_S == 16) {
				checkOk = true;
				nrBytesPerSample_S = 2;
			} else if (bitsPerSample_S == 24) {
				checkOk = true;
				nrBytesPerSample_S = 3;
			} else if (bitsPerSample_S == 32) {
				checkOk = true;
				nrBytesPerSample_S = 4;
			} else {
				checkOk = false;
			}

			log.info("nrBytesPerSample_S=" + (nrBytesPerSample_S));

			allValid = allValid && checkOk;

			if (!checkOk) {
				setErrorMessage(ERR_MSG_BITSPERSAMPLE, fileEntry);
				log.error("validateSingleMultichannelFile - file "
						+ file.getName() + ERR_MSG_BITSPERSAMPLE);
				return false;
			}

			// Only the low byte of the 4-byte chunk size at +4 is read.
			fmt_chunk_size_S = (buffer0[fmtIndex + 4] & 0x000000FF);

			log.info("fmt_chunk_size_S[bytes]=" + (fmt_chunk_size_S));

			// This reduces to one rule: the extensible format (0xFFFE) needs a size of 40, and
			// other formats pass with any size. PCM with 16 passes; 0xFFFE with 18 fails.
			checkOk = (fmt_chunk_size_S == 40 || (fmt_chunk_size_S != 40 && channelType_S != 0xFFFE));

			allValid = allValid && checkOk;

			if (!checkOk) {
				setErrorMessage(ERR_MSG_EXTENSIBLE, fileEntry);
				log.error("validateSingleMultichannelFile - file "
						+ file.getName() + ERR_MSG_EXTENSIBLE);
				return false;
			}

			// wave file is WAVE_FORMAT_EXTENSIBLE
			if (fmt_chunk_size_S == 40 && channelType_S == 0xFFFE) {
				// For the extensible format the byte at +24 must be 22. The first two bytes of the
				// sub-format at +32..+33 must be PCM or float, and the mask at +28..+31 is only
				// logged.
				if ((buffer0[fmtIndex + 24] & 0x000000FF) == 22) {
					// checking extended channel type
					int channelTypeSubFormat_S2 = (buffer0[fmtIndex + 32] & 0x000000FF)
							| (buffer0[fmtIndex + 33] & 0x000000FF) << 8;

					log.info("channelTypeSubFormat_S=" + (channelTypeSubFormat_S2));

					checkOk = (channelTypeSubFormat_S2 == 0x01 || channelTypeSubFormat_S2 == 0x03);
					allValid = allValid && checkOk;

					if (!checkOk) {
						setErrorMessage(ERR_MSG_EXTFORMATS, fileEntry);
						log
								.error("validateSingleMultichannelFile - WAVE_FORMAT_EXTENSIBLE file subformat"
										+ file.getName()
										+ ERR_MSG_EXTFORMATS);
						return false;
					}

					channelMask = ((buffer0[fmtIndex + 31] & 0x00000000000000FF)
							<< 24
							| (buffer0[fmtIndex + 30] & 0x00000000000000FF) << 16
							| (buffer0[fmtIndex + 29] & 0x00000000000000FF) << 8 | (buffer0[fmtIndex + 28] & 0x00000000000000FF));
					log.info("channelMask=" + (channelMask));
				} else {
					checkOk = false;
					allValid = allValid && checkOk;

					if (!checkOk) {
						setErrorMessage(ERR_MSG_EXTENSIBLE, fileEntry);
						log
								.error("validateSingleMultichannelFile - WAVE_FORMAT_EXTENSIBLE file subformat"
										+ file.getName() + ERR_MSG_EXTENSIBLE);
						return false;
					}
				}

			} // if fmt_chunk_size_S

			// find the data chunk
			boolean dataFound = false;

			int dataIndex = -1;

			// The search starts on the window left by the fmt step, so a "data" tag already in it
			// is found without another read. If an earlier read reached end of stream, bytesRead
			// is -1 and only that window is searched.
			do {

				dataIndex = new String(buffer0, StandardCharsets.ISO_8859_1).indexOf("data");

				if (dataIndex < 0) {

					try {
						buffer0[0] = buffer0[buffer0.length - 3];
						buffer0[1] = buffer0[buffer0.length - 2];
						buffer0[2] = buffer0[buffer0.length - 1];
						bytesRead = bis0.read(buffer0, 3, buffer0.length - 3);

					} catch (IOException e) {
						setErrorMessage(" - Can't read the file", fileEntry);
						log
								.error("validateSingleMultichannelFile - Can not be read from file "
										+ file.getName());
						return false;
					}

				} // data is not found within buffer0

			} while (bytesRead > -1 && dataIndex < 0);

			dataFound = (dataIndex >= 0);

			if (!dataFound) {
				res = false;
				setErrorMessage(ERR_MSG_DATA, fileEntry);
				log.error("validateSingleMultichannelFile - file "
						+ file.getName() + ERR_MSG_DATA);
				return false;
			}

			// Samples start 8 bytes after the tag: 4 bytes for "data" and 4 for the size read at
			// +4.
			dataPointer_S = dataIndex + 8;

			idx = dataIndex + 4;
			dataSize_S = ((buffer0[idx + 3] & 0x00000000000000FF) << 24
					| (buffer0[idx + 2] & 0x00000000000000FF) << 16
					| (buffer0[idx + 1] & 0x00000000000000FF) << 8 | (buffer0[idx] & 0x00000000000000FF));

			if (nrBytesPerSample_S > 0) {
				// Divides the byte count by the sample width only; 96000 bytes at 3 bytes per
				// sample gives 32000. The value is only logged.
				maxNrOfSamples = dataSize_S / nrBytesPerSample_S;
			}

			log.info("dataPointer_S=" + dataPointer_S + "\ndataSize_S="
					+ dataSize_S + "\n" + "maxNrOfSamples_S="
					+ maxNrOfSamples);

			// A channel count other than 8 is logged and does not fail the file.
			if (nrOfChannels_S > 8) {
				log.info("validateSingleMultichannelFile - file "
						+ file.getName() + " has " + nrOfChannels_S
						+ " which is MOER than 8 channels.");
			} else if (nrOfChannels_S < 8) {
				log.info("validateSingleMultichannelFile - file "
						+ file.getName() + " has " + nrOfChannels_S
						+ " which is LESS than 8 channels.");
			}

			// Each failing check has already returned, so both flags are true here and the method
			// returns true.
			if (allValid) {
				res = dataFound;
			}

			// validate the wave and channel returning the result
			return res;

		} catch (Exception e) {
			// Any other exception, such as a field index past the buffer, is logged and falls
			// through to return false.
			log.error("validateSingleMultichannelFile - ", e);
		} finally {

			// Closes the stream on every path, early returns included.
			if (bis0 != null) {
				try {
					bis0.close();
					bis0 = null;
				} catch (IOException e) {
					log.error("validateSingleMultichannelFile - ", e);
				}
			}

			if (!bOk0)
				JOptionPane.showMessageDialog(null, "\nThe following file "
						+ "is not supported:" + "" + "\n\n"
						+ "The import will be aborted.", "Import error",
						JOptionPane.ERROR_MESSAGE);

		}

		return false;
	}

}
