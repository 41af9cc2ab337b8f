/*
 * Base class for audio encode jobs. It holds the error text appended to a file name when a WAV
 * file fails validation. It holds the header byte templates that a subclass patches and writes
 * before its converted samples, and the output files and result of an encode. It also provides a
 * user-stop check. Subclasses supply validation and duration, and EncodeSingleAudio shows the
 * order: validate, patch the size fields, write the headers, then stream the samples.
 */
package com.briberia.apps.hmp.work.encode.audio;

import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.HMPObjectInterface;
import com.briberia.apps.hmp.work.encode.video.AbstractEncodeWork;

import java.io.File;

public abstract class AbstractEncodeAudio extends AbstractEncodeWork {

	private static final long serialVersionUID = -703757591199938619L;

	protected static final String ERR_MSG_RIFF = " - is not a RIFF file.";
	protected static final String ERR_MSG_WAVE = " - is not a WAVE file.";
	protected static final String ERR_MSG_FMT = " - does not have a <fmt> chunk.";
	protected static final String ERR_MSG_FORMATS = " - wave format is not PCM, IEEE_FLOAT or EXTENSIBLE.";
	protected static final String ERR_MSG_SINGLECHANNEL = " - is not a single channel file.";
	protected static final String ERR_MSG_NOCHANNEL = " - has no channel.";
	protected static final String ERR_MSG_RATE = " - the sample rate is not 48kHz.";
	protected static final String ERR_MSG_BITSPERSAMPLE = " - has not 16, 24 or 32 bits/sample.";
	protected static final String ERR_MSG_EXTENSIBLE = " - wrong <fmt> chunk size.";
	protected static final String ERR_MSG_DATA = " - the <data> chunk is missing.";
	protected static final String ERR_MSG_EXTFORMATS = " - extended format is not PCM, or IEEE_FLOAT";
	protected static final String ERR_MSG_BADFILENAME = " - incorrect file name.";
	protected static final String ERR_MSG_FILENOTFOUND = " - file not found.";

	/**
	 * Bytes 4 to 7 are a placeholder for the RIFF size, filled in little-endian by the encoder
	 * before the header is written.
	 */
	protected byte waveFileHeader[] = new byte[] { 'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E' };
	protected byte fmt_chunk[] = new byte[] { 'f', 'm', 't', ' ', 40, 0, 0, 0, (byte) 0xfe, (byte) 0xff, 8, 0,
			(byte) 0x80, (byte) 0xbb, 0, 0, 0, (byte) 0x94, 17, 0, 24, 0, 24, 0, 22, 0, 24, 0, 0, 0, 0, 0, 1, 0, 0, 0,
			0, 0, 16, 0, (byte) 0x80, 0, 0, (byte) 0xaa, 0, 0x38, (byte) 0x9b, 0x71 };
	/**
	 * Bytes 8 to 11 receive the per-channel sample count at encode time.
	 */
	protected byte fact_chunk[] = new byte[] { 'f', 'a', 'c', 't', 4, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Bytes 4 to 7 receive the data size in bytes before the chunk is written.
	 */
	protected byte data_chunk[] = new byte[] { 'd', 'a', 't', 'a', 0, 0, 0, 0 };

	/**
	 * These are set by the encoder and added to filesToDelete as soon as each is created.
	 */
	protected File outFile_wav = null, outFile_aat = null;

	/**
	 * Stays -1, like encodedEssence stays null, until an encode writes both output files.
	 */
	protected int encodedUid = -1;

	protected HMPObjectInterface encodedEssence = null;

	/**
	 * When false, encode builds the files but skips saveEssence.
	 */
	protected boolean saveResult = true;

	public abstract boolean validateFiles();

	public abstract double getDuration();
	
	/**
	 * Joins baseDir, the separator, the essence's toString() and ".mha"; nothing checks that
	 * baseDir exists.
	 */
	protected static File getOutputFile(File baseDir, AudioEssence audio){
		StringBuilder sb = new StringBuilder();
		sb.append(baseDir);
		sb.append(File.separator);
		sb.append(audio.toString());
		sb.append(".mha");
		return new File(sb.toString());
	}

	protected Card getCard() { return ConnectionManager.getInstance().getCard(); }

	/**
	 * After calling this method, calling thread is expected to stop execution.
	 * @throws Exception
	 */
	protected void checkForceStop() throws Exception {
		if (forceStop) {
			throw new Exception("Encode interrupted by the user.");
		}
	}

}
