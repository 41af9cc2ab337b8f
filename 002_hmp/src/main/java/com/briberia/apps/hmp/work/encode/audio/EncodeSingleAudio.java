/*
 * Converts one WAV file into an 8-channel, 24-bit sample file plus a properties file, then hands
 * both to saveEssence and optionally to autoPublish. onStart drives the job. importSingleFile
 * checks that the file exists and is a WAV file, and validateFiles parses the fmt and data chunks
 * into the _S fields. encode relies on those fields to size its buffers, patch and write the
 * header templates, and stream converted sample blocks. Only 48 kHz input with 16, 24 or 32 bits
 * per sample passes validation; channels past the eighth are dropped and missing ones are written
 * as zero. A user stop surfaces as an exception from checkForceStop at many steps.
 */
package com.briberia.apps.hmp.work.encode.audio;

import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.work.validation.AudioValidator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class EncodeSingleAudio extends AbstractEncodeAudio {
	
	private static final long serialVersionUID = 320L;
	private static final Logger log = Logger.getLogger(EncodeSingleAudio.class);
	/**
	 * This is the number of input frames handled per read: 24000 frames, half a second at 48 kHz.
	 */
	private static final int WORK_NBR_SAMPLE = 2 * 12000;

	private InputStream in = null;
	private OutputStream out_wav = null, out_aat = null;

	private AudioEssence essence = null;
	
	private File selectedFile = null;
	
	/**
	 * encode also clears this when the input ends before the declared data size has been read.
	 */
	private boolean isSingleValid = true; // result of validating the selected file

	/**
	 * The _S fields are filled by validateFiles and read by encode and getDuration, so validation
	 * must run first.
	 */
	private int nrBytesPerSample_S = 0;
	private int channelType_S = 0;
	/**
	 * This is the file offset of the first sample byte, just past the data tag and its size field.
	 */
	private int dataPointer_S = 0;
	/**
	 * dataSize_S is the data chunk size in bytes; maxNrOfSamples_S divides it by bytes per sample,
	 * so it counts samples over all channels.
	 */
	private long dataSize_S = 0, maxNrOfSamples_S;
	private int fmt_chunk_size_S;
	private int fileSize_S;
	private int nrOfChannels_S = 0;
	private int channelTypeSubFormat_S = 0;
	private long channelMask_S = 0L;

	public EncodeSingleAudio(File inFile){
		super();
		selectedFile = inFile;
		// filename is an inherited field and gets the absolute input path.
		filename = selectedFile.getAbsolutePath();
	}

	@Override
	public void onStart() {
		// Import errors are logged and not rethrown. The finally block always runs cleanup and
		// resets progress, and marks the work done only if the user did not stop it.
		super.onStart();
		try{
			importSingleFile();
		}catch(Exception e){
			log.error("onStart - Error encoding audio files ", e);
		}finally{
			if (forceStop) setStatusMessage("Cleaning up temporary files.");
			cleanup();
			if (forceStop) setStatusMessage("Encode interrupted by the user.");
			resetProgress();
			if (!forceStop) done = true; // force stop means we're not done
		}
	}

	/**
	 * A missing or non-WAV file returns quietly, so onStart still marks the job done; encode runs
	 * only when validateFiles accepts the file.
	 */
	private void importSingleFile() throws Exception{
		final File f = this.selectedFile;
		if(!f.exists())
			return;
		if(!AudioValidator.isWAV(f)) return;

		setStatusMessage("Validating");
		if(validateFiles()){
			setStatusMessage("Encoding");
			encode();
		}
	}

	public void encode()throws Exception{
		// The buffer is sized for the widest accepted sample, 4 bytes, times the input channel
		// count.
		byte buf[] = new byte[WORK_NBR_SAMPLE * 4 * nrOfChannels_S];
		// Each input frame becomes one output frame of 8 channels times 3 bytes, which is 24
		// bytes.
		byte workBuffer[] = new byte[WORK_NBR_SAMPLE * 3 * 8];
		forceStop = false;
		long startTime = System.currentTimeMillis();
		fileSize_S = 0;
		try{
			// Example: a 2-channel 16-bit file with a 192000-byte data chunk has maxNrOfSamples_S
			// 96000, so channelSamples is 48000.
			long channelSamples = maxNrOfSamples_S / nrOfChannels_S;
			// header chunks after the RIFF size field plus 8 channels of 24 bit samples
			long fileSize = 72 + channelSamples * 3 * 8;
			log.info("============ RIFF CHUNK SIZE ="+fileSize);
			checkForceStop();
			// The UID is taken before any file is created; the essence's filename names the WAV
			// output, which goes next to the input.
			essence = new AudioEssence(dataMgr.getAvailableUID(0));
			outFile_wav = new File(selectedFile.getParent(), essence.getFilename());
			out_wav = new BufferedOutputStream(new FileOutputStream(outFile_wav));
			// The file is listed right after creation, so it is already registered if a later step
			// throws.
			filesToDelete.add(outFile_wav);

			// The size is stored little-endian: 1152072 is 0x119448, which gives the bytes 48 94
			// 11 00.
			waveFileHeader[4] = (byte)(fileSize & 0xFF);
			waveFileHeader[5] = (byte)((fileSize >> 8) & 0xFF);
			waveFileHeader[6] = (byte)((fileSize >> 16) & 0xFF);
			waveFileHeader[7] = (byte)((fileSize >> 24) & 0xFF);
			
			fact_chunk[8] = (byte)(channelSamples & 0xFF);
			fact_chunk[9] = (byte)((channelSamples >> 8) & 0xFF);
			fact_chunk[10] = (byte)((channelSamples >> 16) & 0xFF);
			fact_chunk[11] = (byte)((channelSamples >> 24) & 0xFF);

			long dataSize = channelSamples * 3 * 8;
			data_chunk[4] = (byte)(dataSize & 0xFF);
			data_chunk[5] = (byte)((dataSize >> 8) & 0xFF);
			data_chunk[6] = (byte)((dataSize >> 16) & 0xFF);
			data_chunk[7] = (byte)((dataSize >> 24) & 0xFF);

			// The sizes must be patched before this point because the header comes before the
			// samples and the stream is never rewound.
			out_wav.write(waveFileHeader);
			out_wav.write(fmt_chunk);
			out_wav.write(fact_chunk);
			out_wav.write(data_chunk);

			fileSize_S += waveFileHeader.length;
			fileSize_S += fmt_chunk.length;
			fileSize_S += fact_chunk.length;
			fileSize_S += data_chunk.length;

			log.info("finished writing header chunks");

			checkForceStop();
			if (selectedFile != null){
				in = new BufferedInputStream(new FileInputStream(selectedFile));
				// Skipping the input header makes reading start at the first sample.
				if (in.skip(dataPointer_S) != dataPointer_S) log.error("could not point to the beginning of DATA ckunk");
			}

			checkForceStop();
			int nrBytesRead = 0, nrBytesRead_S = 0;

			// only the first 8 channels are encoded
			int bufferLength_S = WORK_NBR_SAMPLE * nrBytesPerSample_S * nrOfChannels_S;
			// With fewer than 8 input channels, the higher slots keep the zero written by
			// Arrays.fill.
			int channels = (nrOfChannels_S > 8 ? 8 : nrOfChannels_S);
			// There is one progress step per read; in the example, 96000 / (24000 * 2) + 1 = 3.
			setMaxProgress(maxNrOfSamples_S / (WORK_NBR_SAMPLE * nrOfChannels_S) + 1);
			long count = 0;
			//main loop reading and writing buffer lengths of data
			while (nrBytesRead_S < maxNrOfSamples_S)
			{
				// Zeroing on each pass leaves silence in unused channel slots and in slots whose
				// format branch does not match.
				Arrays.fill(workBuffer, (byte) 0);
				int sampleOffset = 0;

				nrBytesRead = in.read(buf, 0, bufferLength_S);
				// If a read returns no bytes before maxNrOfSamples_S is reached, the file is
				// marked invalid and the loop ends.
				if (nrBytesRead <= 0) {
                    log.info("reading <=0 nr bytes from file");
                    isSingleValid = false;
					break;
				}

				int bufferIdx = 0, normalizedBufferIdx = 0;

				// map the input samples into the 24bit/8 channel output buffer
				for (; bufferIdx < nrBytesRead; bufferIdx += nrBytesPerSample_S * nrOfChannels_S)
				{
					for (int chnl = 0; chnl < channels; ++chnl)
					{
						checkForceStop();
						// For 16-bit input the low output byte is 0, so the sample bytes 34 12
						// become 00 34 12, the same value scaled to 24 bits.
						if (nrBytesPerSample_S == 2)
						{
							if ((channelType_S == 0x0001) || ((channelType_S == 0xfffe) && (channelTypeSubFormat_S == 1)))
							{
								workBuffer[normalizedBufferIdx + chnl * 3 + 0] = 0;
								workBuffer[normalizedBufferIdx + chnl * 3 + 1] = buf[bufferIdx + chnl * 2 + 0];
								workBuffer[normalizedBufferIdx + chnl * 3 + 2] = buf[bufferIdx + chnl * 2 + 1];
							}
						}
						else if (nrBytesPerSample_S == 3)
						{
							if ((channelType_S == 0x0001) || ((channelType_S == 0xfffe) && (channelTypeSubFormat_S == 1)))
							{
								// 24-bit samples are copied unchanged.
								workBuffer[normalizedBufferIdx + chnl * 3 + 0] = buf[bufferIdx + chnl * 3 + 0];
								workBuffer[normalizedBufferIdx + chnl * 3 + 1] = buf[bufferIdx + chnl * 3 + 1];
								workBuffer[normalizedBufferIdx + chnl * 3 + 2] = buf[bufferIdx + chnl * 3 + 2];
							}
						}
						else if (nrBytesPerSample_S == 4)
						{
							// For 32-bit float input, values at or above 1.0 clamp to 0x7fffff.
							// Values at or below -1.0 clamp to the minimum, whose low three bytes
							// are 00 00 80. Other values are scaled by 2^23, so 0.5 becomes
							// 0x400000, written as 00 00 40.
							if ((channelType_S == 0x0003) || ((channelType_S == 0xfffe) && (channelTypeSubFormat_S == 3)))
							{
								int dataValue = (0 & 0xFF)
										| ((buf[bufferIdx + chnl * 4 + 0] & 0xFF) << 0)
										| ((buf[bufferIdx + chnl * 4 + 1] & 0xFF) << 8)
										| ((buf[bufferIdx + chnl * 4 + 2] & 0xFF) << 16)
										| ((buf[bufferIdx + chnl * 4 + 3] & 0xFF) << 24);
								float value = Float.intBitsToFloat(dataValue);
								int value24;
								if (value >= 1.0)
									value24 = 0x7fffff;
								else if (value <= -1.0)
									value24 = 0xff800000;
								else
									value24 = (int) Math.floor(8388608.0 * value);
								workBuffer[normalizedBufferIdx + chnl * 3 + 0] = (byte) ((value24 >> 0) & 0xFF);
								workBuffer[normalizedBufferIdx + chnl * 3 + 1] = (byte) ((value24 >> 8) & 0xFF);
								workBuffer[normalizedBufferIdx + chnl * 3 + 2] = (byte) ((value24 >> 16) & 0xFF);
							}
							else if ((channelType_S == 0x0001) || ((channelType_S == 0xfffe) && (channelTypeSubFormat_S == 1)))
							{
								// For 32-bit integer PCM the upper three bytes are kept and the
								// least significant byte is dropped.
								workBuffer[normalizedBufferIdx + chnl * 3 + 0] = buf[bufferIdx + chnl * 4 + 1];
								workBuffer[normalizedBufferIdx + chnl * 3 + 1] = buf[bufferIdx + chnl * 4 + 2];
								workBuffer[normalizedBufferIdx + chnl * 3 + 2] = buf[bufferIdx + chnl * 4 + 3];
							}
						}
					}

					// The index advances by one output frame, 8 channels times 3 bytes.
					normalizedBufferIdx = normalizedBufferIdx + 24;
				}

				// Only whole input frames are counted: a 1000-byte read of 2-channel 16-bit data
				// gives 250 frames and 6000 output bytes.
				int nrOutputBytes = ((nrBytesRead / (nrBytesPerSample_S * nrOfChannels_S)) * 3 * 8);
				out_wav.write(workBuffer, 0, nrOutputBytes);

				// This counts samples across all channels, the same unit as maxNrOfSamples_S.
				nrBytesRead_S += (nrBytesRead / nrBytesPerSample_S);
				setProgress(++count);
				fileSize_S += nrOutputBytes;
			}
			long stopTime = System.currentTimeMillis();
			long fileTime = stopTime - startTime;
			log.info("=============== create temp audio essence duration[sec]="+fileTime / 1000);
			checkForceStop();

			// The output always carries 8 channels, whatever the input count.
			essence.setChannelCount(8);

			log.info("================== audio essence FILE SIZE length="+fileSize_S);

			essence.setFileSize(fileSize_S);
			
			// Duration is the per-channel sample count at 48 kHz, so 48000 samples give 1.0
			// second.
			essence.setDuration((float)(channelSamples / 48000.0));
			essence.setDescription(getDescription(selectedFile.getName()));

			outFile_aat = new File(selectedFile.getParent(), essence.getUID() + ".aat");
			filesToDelete.add(outFile_aat);

			out_aat = new BufferedOutputStream(new FileOutputStream(outFile_aat));
			// The essence's properties are written into the .aat file.
			essence.getNewProperties().store(out_aat, " Last updated " + new Date());

			checkForceStop();

			// The result fields are set only after both files are written, so they keep their
			// defaults when an earlier step throws.
			encodedUid = essence.getUID();
			encodedEssence = essence;
			Vector<File> files = new Vector<File>(Arrays.asList((new File[]{ outFile_wav, outFile_aat })));
			// The WAV and .aat files are saved under the .mha path in the input's folder.
			if(saveResult)
				saveEssence(getOutputFile(selectedFile.getParentFile(),essence), files,  essence);
			// Try to auto publish
			File baseFolder = selectedFile.getParentFile();
			if (autoPublish) autoPublish(baseFolder, essence);
		}catch (Exception e){
			// User stops are not logged as errors, and every exception is rethrown so that
			// onStart's finally block still runs cleanup.
			if (!forceStop) log.error("ImportSingleFile.<Runnable>.run", e);
			throw e;
		}finally{
			// Each stream is closed in its own try, so one failing close does not leave the others
			// open.
			if ( in != null ){
				try{
					in.close();
				}catch(Exception e){
					log.error("encode - Error closing input file", e);
				}
			}

			if (out_aat != null) {
				try{
					out_aat.close();
				}catch (Exception e) {
					log.error("encode - Error closing output aat file", e);
				}
			}

			if (out_wav != null) {
				try {
					out_wav.close();
				}catch (Exception e){
					log.error("encode - Error closing output wav file", e);
				}
			}
		}
	}

	@Override
	public boolean validateFiles(){
		// This local stream is separate from the field that encode uses.
		InputStream in = null;
		int bufferLen = 1024;
		byte buffer[] = new byte[bufferLen];
		int readLen = 0, pos = -1, exitCond = 0;
		int bufferOffset = 0, filePos = 0;

		try{
			File f = this.selectedFile;
			if(f == null || !f.exists())
				return false;
			in = new BufferedInputStream(new FileInputStream(f));
			try{
				// The first 1024 bytes are read; RIFF must be at offset 0 and WAVE at offset 8.
				readLen = in.read(buffer);
				filePos = readLen;
			}catch (IOException e){
				try{
					in.close();
				}catch (IOException e2){
					log.error("validateSingleMultichannelFile - ", e2);
				}
				in = null;
				return false;
			}

			isSingleValid = "RIFF".equals(new String(buffer, 0, 4));
			if (!isSingleValid){ // file does not start with RIFF
				log.error("validateSingleMultichannelFile" + " - file " + f.getName() + ERR_MSG_RIFF);
				return false;
			}
			isSingleValid = "WAVE".equals(new String(buffer, 8, 4));
			if (!isSingleValid){ // at 8, WAVE is missing
				log.error("validateSingleMultichannelFile" + " - file " + f.getName() + ERR_MSG_WAVE);
				return false;
			}

			do{
				// Decoding as ISO-8859-1 keeps one character per byte, so the index equals the
				// byte position. On a miss, the last 3 bytes move to the front before the refill,
				// so a tag split across two reads is still found.
				pos = new String(buffer, "ISO-8859-1").indexOf("fmt ");
				if ((pos < 0)){
					try{
						buffer[0] = buffer[buffer.length - 3];
						buffer[1] = buffer[buffer.length - 2];
						buffer[2] = buffer[buffer.length - 1];
						readLen = in.read(buffer, 3, buffer.length - 3);
						// bufferOffset is the file position of buffer[0]; after the first refill
						// it is 1024 - 3 = 1021.
						bufferOffset = filePos - 3;
						if (readLen > 0) filePos += readLen;
					}catch (IOException e){
						log.error("validateSingleMultichannelFile" + " - Can't read from file " + f.getName());
						return false;
					}
				}
			} while ((readLen > -1) && (pos < 0));

			if (pos > buffer.length - 40)
			{
				System.arraycopy(buffer, pos, buffer, 0, buffer.length - pos);
				pos = 0;

				try{
					in.read(buffer, buffer.length - pos, pos - 1);
				}catch (IOException e){
					log.error("validateSingleChannelFiles" + " - Can not be read from file " + f.getName());
					return false;
				}
			}

			isSingleValid = pos >= 0; // check if the "fmt " is found
			if (!isSingleValid){
				log.error("validateSingleMultichannelFile" + " - file " + f.getName() + ERR_MSG_FMT);
				return false;
			}

			// Fields are read little-endian at fixed offsets from the tag: the format code at +8,
			// channel count at +10, sample rate at +12 and bits per sample at +22.
			channelType_S = (buffer[pos + 8] & 0xFF) | ((buffer[pos + 9] & 0xFF) << 8);
			// 0x0001, 0x0003 and 0xfffe are the PCM, IEEE float and extensible codes named in
			// ERR_MSG_FORMATS.
			isSingleValid &= (channelType_S == 0x0001) || (channelType_S == 0x0003) || (channelType_S == 0xfffe);
			log.info("channelType_S="+channelType_S);
			if (!isSingleValid){ // channelType must be 0x0001, 0x0003 or 0xfffe
				log.error("validateSingleMultichannelFile" + " - file " + f.getName() + ERR_MSG_FORMATS);
				return false;
			}
			nrOfChannels_S = (buffer[pos + 10] & 0xFF) | ((buffer[pos + 11] & 0xFF) << 8);
			log.info("nrOfChannels_S="+nrOfChannels_S);
			isSingleValid &= nrOfChannels_S > 0;
			if (!isSingleValid){
				log.error("validateSingleMultichannelFile" + " - file " + f.getName() + ERR_MSG_NOCHANNEL);
				return false;
			}

			long sampleRate = ((buffer[pos + 15] & 0xFFL) << 24) | ((buffer[pos + 14] & 0xFFL) << 16)
					| ((buffer[pos + 13] & 0xFFL) << 8) | (buffer[pos + 12] & 0xFFL);
			isSingleValid = 48000 == sampleRate;
			if (!isSingleValid){
				log.error("validateSingleMultichannelFile" + " - file " + f.getName() + ERR_MSG_RATE);
				return false;
			}

			// The bit depth sets the byte width that encode steps through; any other width fails.
			int bits = (buffer[pos + 22] & 0xFF) | ((buffer[pos + 23] & 0xFF) << 8);
			isSingleValid = true;
			if (bits == 16)
				nrBytesPerSample_S = 2;
			else if (bits == 24)
				nrBytesPerSample_S = 3;
			else if (bits == 32)
				nrBytesPerSample_S = 4;
			else
				isSingleValid = false;
			log.info("nrBytesPerSample_S="+nrBytesPerSample_S);
			if (!isSingleValid){
				log.error("validateSingleMultichannelFile" + " - file " + f.getName() + ERR_MSG_BITSPERSAMPLE);
				return false;
			}
			// Only the low byte of the chunk size is read, which is enough to compare with 40.
			fmt_chunk_size_S = buffer[pos + 4] & 0xFF;
			log.info("fmt_chunk_size_S[bytes]="+fmt_chunk_size_S);
			if ((fmt_chunk_size_S != 40) && (channelType_S == 0xfffe)){
				isSingleValid &= false;
				if (!isSingleValid){
					log.error("validateSingleMultichannelFile" + " - file " + f.getName() + ERR_MSG_EXTENSIBLE);
					return false;
				}
			}

			if ((fmt_chunk_size_S == 40) && (channelType_S == 0xfffe)){
				// The extension size byte at +24 must be 0x16. The subformat at +32 must then be
				// PCM or float, and encode checks it in place of the 0xfffe code.
				if ((buffer[pos + 24] & 0xFF) == 0x16){
					channelTypeSubFormat_S = (buffer[pos + 32] & 0xFF) | ((buffer[pos + 33] & 0xFF) << 8);
					log.info("channelTypeSubFormat_S="+channelTypeSubFormat_S);
					isSingleValid &= (channelTypeSubFormat_S == 0x0001) || (channelTypeSubFormat_S == 0x0003);
					if (!isSingleValid){
						log.error("validateSingleMultichannelFile" + " - WAVE_FORMAT_EXTENSIBLE file subformat" + f.getName() + ERR_MSG_EXTFORMATS);
						return false;
					}
					// The channel mask is only logged.
					channelMask_S = ((buffer[pos + 31] & 0xFF) << 24) | ((buffer[pos + 30] & 0xFF) << 16)
							| ((buffer[pos + 29] & 0xFF) << 8) | ((buffer[pos + 28] & 0xFF));
					log.info("channelMask="+channelMask_S);
				}else{
					isSingleValid &= false;
					if (!isSingleValid){
						log.error("validateSingleMultichannelFile" + " - WAVE_FORMAT_EXTENSIBLE file subformat" + f.getName() + ERR_MSG_EXTENSIBLE);
						return false;
					}
				}
			}

			readLen = 0;
			do{
				// The data tag is found with the same carry-over search used for the fmt tag.
				pos = new String(buffer, "ISO-8859-1").indexOf("data");
				if ((pos < 0)){
					try{
						buffer[0] = buffer[buffer.length - 3];
						buffer[1] = buffer[buffer.length - 2];
						buffer[2] = buffer[buffer.length - 1];
						readLen = in.read(buffer, 3, buffer.length - 3);
						bufferOffset = filePos - 3;
						if (readLen > 0) filePos += readLen;
					}catch (IOException e){
						log.error("validateSingleMultichannelFile" + " - Can not be read from file " + f.getName());
						return false;
					}
				}
			} while ((readLen > -1) && (pos < 0));

			isSingleValid = pos >= 0;
			if (!isSingleValid)
			{
				log.error("validateSingleMultichannelFile" + " - file " + f.getName() + ERR_MSG_DATA);
				return false;
			}

			// Adding 8 skips the tag and its 4-byte size; a data tag at byte 36 of the first
			// buffer gives dataPointer_S 44.
			dataPointer_S = bufferOffset + pos + 8;
			// The data size in bytes is read little-endian from the 4 bytes after the tag.
			dataSize_S = ((buffer[pos + 7] & 0xFFL) << 24) | ((buffer[pos + 6] & 0xFFL) << 16)
					| ((buffer[pos + 5] & 0xFFL) << 8) | (buffer[pos + 4] & 0xFFL);

			if (nrBytesPerSample_S > 0) maxNrOfSamples_S = dataSize_S / nrBytesPerSample_S;

			log.info("dataPointer_S="+dataPointer_S +"\ndataSize_S="+dataSize_S+"\nmaxNrOfSamples_S="+maxNrOfSamples_S);

			// Channel counts other than 8 are accepted and only logged.
			if (nrOfChannels_S > 8) {
				log.info("validateSingleMultichannelFile" + " - file " + f.getName() + " has " + nrOfChannels_S + " which is " + "MOER" + " than 8 channels.");
			} else if (nrOfChannels_S < 8){
				log.info("validateSingleMultichannelFile" + " - file " + f.getName() + " has " + nrOfChannels_S + " which is " + "LESS" + " than 8 channels.");
			}
		}catch (Exception e){
			log.error("validateSingleMultichannelFile - ", e);
			return false;
		}finally{
			try
			{
				if (in != null){
					in.close();
					in = null;
				}
			}catch (IOException e){
				log.error("validateSingleMultichannelFile - ", e);
			}

			// tell the user if there was something wrong with the files
			if (exitCond != 0){
				StringBuilder msg = new StringBuilder();
				msg.append("\nThe following file is not supported:");
				msg.append("");
				msg.append("\n\nThe import will be aborted.");
				JOptionPane.showMessageDialog(null, msg.toString(), "Import error", JOptionPane.ERROR_MESSAGE);
			}
		}
		// This line is reached only when every check has passed, so isSingleValid is true here.
		return isSingleValid;
	}

	@Override
	public double getDuration(){
		double duration = -1f;
		// The long division drops partial frames before dividing by 48000.0; 96000 samples on 2
		// channels give 1.0 second.
		duration = maxNrOfSamples_S / nrOfChannels_S / 48000.0;
		return duration;
	}
}
