/*
 * Provides the shared base for audio encode work: subclasses supply file validation and duration,
 * while this class holds the error-message suffixes for WAVE checks, the byte templates for the
 * RIFF/WAVE header chunks, and the output files and result fields an encode fills in.
 * getOutputFile builds an .mha path from a parent directory and an essence's string form. getCard
 * fetches the card from the ConnectionManager singleton. checkForceStop turns the inherited
 * forceStop flag into an exception, so callers can abort between steps.
 */
package com.briberia.apps.hmp.work.encode.audio;

import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.HMPObjectInterface;
import com.briberia.apps.hmp.work.encode.video.AbstractEncodeWork;

import java.io.File;

public abstract class AbstractEncodeAudio extends AbstractEncodeWork 
{
	private static final long serialVersionUID = -703757591199938619L;
	
	/**
	 * Each message is a suffix starting with " - ", so it reads naturally after a file name placed
	 * in front of it.
	 */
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
	
	
	//					   R    I    F    F      size        W    A    V    E
	protected byte[] waveFileHeader = {0x52, 0x49, 0x46, 0x46, 0, 0, 0, 0, 0x57, 0x41, 0x56, 0x45};
	//                  f    m    t    ' '    size    type      channels     sample rate       byte rate     block sz     bits
	protected byte[] fmt_chunk = {0x66, 0x6d, 0x74, 0x20,   0x28, 0, 0, 0, (byte)0xfe, (byte)0xff,   8, 0, (byte)0x80, (byte)0xbb, 0, 0,
	//                                                    cbSz    validSz
	                           0, (byte)0x94, 0x11, 0,     0x18, 0,      0x18, 0,    0x16, 0,      0x18, 0,  0, 0, 0, 0,
	                           0x01, 0, 0, 0,  0, 0, 0x10, 0, (byte)0x80, 0, 0, (byte)0xaa, 0, 0x38, (byte)0x9b, 0x71};
	//                 f    a    c    t     size
	protected byte[] fact_chunk = {0x66, 0x61, 0x63, 0x74,  4, 0, 0, 0,  0, 0, 0, 0};
	//                 d    a    t   'a'    size
	protected byte[] data_chunk = {0x64, 0x61, 0x74, 0x61, 0, 0, 0, 0};

	protected File outFile_wav = null;			// wav file with DATA chunk, 24 bits/sample
	
	protected File outFile_aat = null;			//aat essence with audio essence meta data
	
	protected int encodedUid = -1;
	protected HMPObjectInterface encodedEssence = null;
	protected boolean saveResult = true;

	/**
	 * Implemented by subclasses; the ERR_MSG_* suffixes above describe the WAVE checks such a
	 * validation can report.
	 */
	public abstract boolean validateFiles();

	public abstract double getDuration();

	/**
	 * Joins parent, the platform separator, essence.toString() and ".mha", so a parent of /tmp and
	 * an essence whose string is A1 give /tmp/A1.mha. A null parent appends the text "null", and a
	 * null essence throws.
	 */
	protected static File getOutputFile(File parent, AudioEssence essence) 
	{
		StringBuilder sb = new StringBuilder();
		sb.append(parent).append(File.separator).append(essence.toString()).append(".mha");
		
		File result = new File(sb.toString());
		return result;
	}

	/**
	 * Looks the card up on each call instead of caching it, so the connection manager's current
	 * card is returned.
	 */
	protected Card getCard() {return ConnectionManager.getInstance().getCard();}
	
	protected void checkForceStop() throws Exception
	{
		// While the inherited forceStop flag is set, each call throws a plain Exception with a
		// fixed message, which unwinds the calling encode.
		if(forceStop)
			throw new Exception("Encode interrupted by the user.");
	}
}
