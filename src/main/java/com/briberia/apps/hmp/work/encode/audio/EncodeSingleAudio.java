/*
 * Converts one 48 kHz WAV file into an eight-channel, 24-bit audio essence file plus a properties
 * file that describes it, with onStart driving the steps. A validator parses the RIFF header and
 * fills the _S fields with format code, channel count, bytes per sample, data offset and sample
 * count; encode reads only those fields, so a validation must succeed before it runs. encode
 * writes the header arrays with sizes patched in, converts the sample data chunk by chunk, then
 * records size, duration and description in the essence and optionally saves and publishes it. The
 * streams live in fields so encode's finally block can close whichever were opened.
 */
package com.briberia.apps.hmp.work.encode.audio;

import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.work.validation.AudioValidator;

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
 * Two validators fill the same fields with the same checks: validateSingleMultichannelFile is the
 * one importSingleFile uses, and validateFiles is the override of the inherited validation entry
 * point.
 */
public class EncodeSingleAudio extends AbstractEncodeAudio 
{
	private static final Logger log = Logger.getLogger(EncodeSingleAudio.class);
		
	private static final long serialVersionUID = 320L;
	/**
	 * Frames converted per read-write pass; 24000 frames are half a second at the 48 kHz rate the
	 * validators require.
	 */
	private static final int WORK_NBR_SAMPLE = 24000;

	/**
	 * Shared by encode's body and its finally block, which closes each of the three streams that
	 * is non-null.
	 */
	private InputStream in = null;
	private OutputStream out_wav = null;
	private OutputStream out_aat = null;
	private AudioEssence essence = null;
	private File selectedFile = null;
	/**
	 * Result of the last validation check; encode also sets it to false when the input ends before
	 * the expected sample count has been read.
	 */
	private boolean isSingleValid = true;
	
	/**
	 * Set by validation from bits per sample: 2, 3 or 4 for 16, 24 or 32 bits.
	 */
	private int nrBytesPerSample_S = 0;
	/**
	 * WAV format code from the fmt chunk: 1 for integer PCM, 3 for IEEE float, or 65534 for
	 * extensible, whose actual code is kept in channelTypeSubFormat_S.
	 */
	private int channelType_S = 0;
	/**
	 * Byte offset in the file of the first sample, just past the data tag and its 4-byte size
	 * field.
	 */
	private int dataPointer_S = 0;
	private long dataSize_S = 0;
	/**
	 * Samples over all channels, dataSize_S divided by bytes per sample; e.g. 960000 data bytes at
	 * 16 bits give 480000, which for stereo is 240000 frames.
	 */
	private long maxNrOfSamples_S=0;
	/**
	 * Only the low byte of the fmt chunk size; exactly 40 is required for the extensible format.
	 */
	private int fmt_chunk_size_S;
	
	/**
	 * Bytes written to the output WAV, header included, reported as the essence file size.
	 */
	private int fileSize_S;
	private int nrOfChannels_S = 0;
	private int channelTypeSubFormat_S = 0;
	/**
	 * Speaker mask from an extensible header; validation logs it and encode does not read it.
	 */
	private long channelMask_S = 0;
		
	public EncodeSingleAudio(File selectedFile) 
	{
		this.selectedFile = selectedFile;
		// The absolute path goes into the inherited filename field; selectedFile must be non-null
		// or getAbsolutePath throws a NullPointerException.
		this.filename = selectedFile.getAbsolutePath();
	}

	/**
	 * Runs import and encode, then always cleans up and resets progress; the status messages
	 * around cleanup appear only when the run was stopped.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		try {
			importSingleFile(selectedFile);
			
		} catch (Exception e1) {
			// Exceptions are logged here and not propagated, so the finally block runs cleanup and
			// the progress reset in every case.
			log.error("onStart - Error encoding audio files ", e1);
		}finally{
			
			if(forceStop)
			{
				setStatusMessage("Cleaning up temporary files.");
			}
			
			cleanup();
			
			if(forceStop)
			{
				setStatusMessage("Encode interrupted by the user.");
			}
			
			resetProgress();
			// done is set only for a run that was not stopped, so an interrupted run never reports
			// completion even though cleanup ran.
			if(!forceStop) done = true;
		}		
	}

	/**
	 * Encodes only when the file exists, AudioValidator.isWAV returns true and the header
	 * validation passes; otherwise it returns with nothing written.
	 */
	private void importSingleFile(File selectedFile) throws Exception 
	{
		File all[] = new File[1];
		all[0] = selectedFile;

		if(!all[0].exists())
		{
			return;
		}
			
		if(AudioValidator.isWAV(all[0]))
		{
			setStatusMessage("Validating");
			if(validateSingleMultichannelFile(all[0]))
			{	
				setStatusMessage("Encoding");
				encode();
			}
		}
	}
	
	/**
	 * Needs the _S fields from a successful validation, since a zero nrOfChannels_S makes the
	 * frame count division throw. Writes the header, streams the data chunk through the conversion
	 * loop, then builds the essence and its properties file; any exception is rethrown after the
	 * streams are closed.
	 */
	public void encode() throws Exception
	{
		// room for up to 4 bytes per sample
		byte[] inData = new byte[WORK_NBR_SAMPLE * 4 * nrOfChannels_S];
		// Holds exactly one chunk of output: 24000 frames of 8 channels at 3 bytes each, 576000
		// bytes.
		byte[] outData = new byte[3 /*bytes*/ * 8 /*channels*/ * WORK_NBR_SAMPLE];

		forceStop = false;
		
		long start = System.currentTimeMillis();
		// Reset so a repeated call counts only this file's bytes.
		fileSize_S=0;
		try
		{				
			final long nrMonoSamples = maxNrOfSamples_S;
			// Frames per channel; e.g. 480000 samples in stereo give 240000 frames.
			final long nrMultiSamples = nrMonoSamples / nrOfChannels_S;
				
			// 72 header bytes after the RIFF size field plus 8 channels of 24-bit samples
			long dwSize = 72 + 24 * nrMultiSamples;
			// For 240000 frames the RIFF size is 72 + 24 * 240000 = 5760072.
			log.info("============ RIFF CHUNK SIZE ="+dwSize);
			checkForceStop();
			
			//create an empty essence with a available UID
			essence = new AudioEssence(dataMgr.getAvailableUID(DataManager.AUDIO));
			//create an empty output wave file
			outFile_wav = new File(selectedFile.getParent(), essence.getFilename());
			// The output WAV goes next to the source file, named after the essence.
			out_wav = new BufferedOutputStream(new FileOutputStream(outFile_wav));
			
			//add the essence file to the delete list
			filesToDelete.add(outFile_wav);
			
			// RIFF-chunk size, little endian
			waveFileHeader[4] = (byte)((dwSize>>0) & 0xFF);
			waveFileHeader[5] = (byte)((dwSize>>8) & 0xFF);
			waveFileHeader[6] = (byte)((dwSize>>16) & 0xFF);
			waveFileHeader[7] = (byte)((dwSize>>24) & 0xFF);

			// FACT-chunk, little endian
			fact_chunk[8] = (byte)((nrMultiSamples>>0) & 0xFF);
			fact_chunk[9] = (byte)((nrMultiSamples>>8) & 0xFF);
			fact_chunk[10] = (byte)((nrMultiSamples>>16) & 0xFF);
			fact_chunk[11] = (byte)((nrMultiSamples>>24) & 0xFF);
			
			// DATA-chunk size, little endian
			int data_size = 8*3* (int)nrMultiSamples;
			
			// The data size is 24 bytes per output frame whatever the input layout; 240000 frames
			// give 5760000.
			data_chunk[4] = (byte)((data_size>>0) & 0xFF);
			data_chunk[5] = (byte)((data_size>>8) & 0xFF);
			data_chunk[6] = (byte)((data_size>>16) & 0xFF);
			data_chunk[7] = (byte)((data_size>>24) & 0xFF);
			
			// The four header arrays are written in this order and their lengths added to
			// fileSize_S, so the reported essence size includes the header.
			out_wav.write(waveFileHeader);
			out_wav.write(fmt_chunk);
			out_wav.write(fact_chunk);
			out_wav.write(data_chunk);
			
			fileSize_S+=waveFileHeader.length;
			fileSize_S+=fmt_chunk.length;
			fileSize_S+=fact_chunk.length;
			fileSize_S+=data_chunk.length;
			
			log.info("finished writing header chunks");
				
			checkForceStop();
			
			// The source is opened as a separate stream and skipped to dataPointer_S; a short skip
			// is only logged, and conversion starts from wherever the stream then stands.
			if(selectedFile != null)
			{
				in = new BufferedInputStream(new FileInputStream(selectedFile));
				//select data chunk
				if(in.skip(dataPointer_S) != dataPointer_S)
				{
					log.error("could not point to the beginning of DATA ckunk");
				}
			}
			checkForceStop();
			int total=0;
			int fill=0;
			int inToRead=0;
	        
	        //read WORK_NBR_SAMPLE frames with all the channels of the file at once
	        inToRead=WORK_NBR_SAMPLE * nrBytesPerSample_S * nrOfChannels_S;	        
	        
	        // Channels past the eighth are dropped; with fewer than eight, the remaining output
	        // slots stay zero from the per-chunk reset.
	        int channelsOnFile=nrOfChannels_S > 8 ? 8 : nrOfChannels_S;
	        
	        // One progress step per chunk plus one; e.g. 480000 samples in stereo give 480000 /
	        // 48000 + 1 = 11.
	        setMaxProgress(nrMonoSamples/(nrOfChannels_S*WORK_NBR_SAMPLE)+1);

			long a=0;
			fill=0;
			total=0;
			
			// total counts samples of all channels, the same unit as maxNrOfSamples_S, so the loop
			// ends once the data chunk's sample count has been read.
			while(total < nrMonoSamples)
			{
				int i;
				// Zeroed on every pass, so unconverted channels and unsupported format and depth
				// combinations come out silent.
				for(i = 0; i < outData.length; i++)
					outData[i] = 0;
				
				// Asks for a full chunk; a read may return fewer bytes, and the frame loop and
				// writeOutCnt work from cnt.
				int cnt = in.read(inData, 0, inToRead);

				// End of stream before the expected count stops the loop and clears isSingleValid;
				// the rest of the method still finishes the essence.
				if(cnt <= 0)
				{
					log.info("reading <=0 nr bytes from file");
					isSingleValid=false;
					break;
				}

				int posBuffIn=0;
				
				// Walks the buffer frame by frame: posBuffIn steps by one input frame and fill by
				// one 24-byte output frame.
				while(posBuffIn < cnt)
				{				
					for(i=0; i<channelsOnFile; i++)
					{
						checkForceStop();
						
						// 16-bit input gets a zero low byte in front, moving the sample into the
						// top of 24 bits; e.g. bytes 34 12 become 00 34 12, which is 0x1234 times
						// 256.
						if(nrBytesPerSample_S == 2)//16bits/sample
						{
							if((channelType_S == 1)
									 || (channelType_S == 65534 && channelTypeSubFormat_S == 1))
							{
								outData[fill+3*i+0] = (byte)0;
								outData[fill+3*i+1] = inData[posBuffIn+nrBytesPerSample_S*i+0];
								outData[fill+3*i+2] = inData[posBuffIn+nrBytesPerSample_S*i+1];
							}
						}
						else if(nrBytesPerSample_S == 3)//24bits/sample
						{
							// 24-bit integer input is copied byte for byte.
							if((channelType_S == 1)
									 || (channelType_S == 65534 && channelTypeSubFormat_S == 1))
							{
								outData[fill+3*i+0] = inData[posBuffIn+3*i+0];
								outData[fill+3*i+1] = inData[posBuffIn+3*i+1];
								outData[fill+3*i+2] = inData[posBuffIn+3*i+2];		
							}
						}			
						else if(nrBytesPerSample_S == 4)//32bits/sample
						{
							// 32-bit float input is clamped and scaled by 2^23; e.g. 0.5 gives
							// 4194304 = 0x400000, written as 00 00 40.
							if((channelType_S == 3)
									|| (channelType_S == 65534 && channelTypeSubFormat_S == 3))
							{
								// The four float bytes are assembled little-endian before being
								// reinterpreted as a float.
								int iFloatBits = ((0xFF&inData[posBuffIn+4*i+0])
											| ((0xFF&inData[posBuffIn+4*i+1])<<8)
											| ((0xFF&inData[posBuffIn+4*i+2])<<16)
											| ((0xFF&inData[posBuffIn+4*i+3])<<24));
								
								float fPCM = Float.intBitsToFloat(iFloatBits);
								int iPCM;
								// Values at or beyond full scale are pinned to the 24-bit
								// extremes, 0x7FFFFF and, in its low three bytes, 0x800000.
								if (fPCM>=1.0) iPCM = 0x007FFFFF;
								else 
									if (fPCM<=-1.0) iPCM = 0xFF800000;
								else iPCM = (int)Math.floor(fPCM * 8388608.0);
	
								outData[fill+3*i+0] = (byte)((iPCM>>0) & 0xFF);
								outData[fill+3*i+1] = (byte)((iPCM>>8) & 0xFF);
								outData[fill+3*i+2] = (byte)((iPCM>>16) & 0xFF);
							}
							else if((channelType_S == 1)
									|| (channelType_S == 65534 && channelTypeSubFormat_S == 1))
							{
								// 32-bit integer input keeps its top three bytes and drops the
								// least significant one.
								outData[fill+3*i+0] = inData[posBuffIn+4*i+1];
								outData[fill+3*i+1] = inData[posBuffIn+4*i+2];
								outData[fill+3*i+2] = inData[posBuffIn+4*i+3];
							}
						}
						
					}
					
					// Advances by the full input frame, including any channels beyond eight that
					// were not converted.
					posBuffIn+=(nrBytesPerSample_S * nrOfChannels_S);
					//each output frame holds 8 channels of 24-bit samples (24 bytes)
					fill+=24;
				}
	
				//only complete input frames are written, 8 channels x 3 bytes each
				int writeOutCnt = cnt / (nrBytesPerSample_S * nrOfChannels_S) * 3 * 8;
				// E.g. 96000 bytes of 16-bit stereo are 24000 frames, written as 576000 bytes.
				out_wav.write(outData, 0, writeOutCnt);
				
				a++;
				total+=cnt/nrBytesPerSample_S;//samples of all channels read so far
				setProgress(a);
				// fill returns to the buffer start for the next chunk.
				fill=0;
				fileSize_S+=writeOutCnt;
			}
			
			out_wav.flush();
			// a is reused here for the elapsed milliseconds.
			a = System.currentTimeMillis() - start;
			
			log.info("=============== create temp audio essence duration[sec]="+a/1000);
			
			checkForceStop();
			
			// The output always has eight channels, whatever the source count.
			essence.setChannelCount(8);
						
			log.info("================== audio essence FILE SIZE length="+fileSize_S);
			
			//add the audio file size to the essence structure
			essence.setFileSize(fileSize_S);
			
			//compute the duration of the wave in seconds (sample rate of 48kHz)
			float duration = (float)(nrMultiSamples / 48000.0);
			//add the duration to the audio essence structure
			essence.setDuration(duration);
			
			//very important to add the actual file name
			essence.setDescription(getDescription(selectedFile.getName()));
			
			//create a .aat audio essence file
			outFile_aat = new File(selectedFile.getParent(), essence.getUID() + ".aat");
			
			//add the aat audio essence file to the list of temporary files
			filesToDelete.add(outFile_aat);
			
			// The essence properties go into a .aat file next to the output WAV; both files were
			// added to filesToDelete.
			out_aat = new BufferedOutputStream(new FileOutputStream(outFile_aat));

			//store the audio essence to the AAT file
			essence.getNewProperties().store(out_aat, " Last updated " + new Date());
			
			checkForceStop();
			
			// Set before saving and publishing, so they hold this essence even when saveResult and
			// autoPublish are both off.
			encodedUid = essence.getUID();
			encodedEssence = essence;
			// The WAV and its .aat file are passed together to saveEssence.
			Vector<File> files = new Vector<File>(Arrays.asList(new File[] {outFile_wav, outFile_aat}));
			if (saveResult)
				saveEssence(getOutputFile(selectedFile.getParentFile(), essence), files, essence);
			
            //Publish the MHA
			if(autoPublish)
				autoPublish(selectedFile.getParentFile(), essence);
						
			return;
		}
		catch(Exception ex)
		{
			// An exception raised while forceStop is set goes unlogged; every exception is
			// rethrown to onStart.
			if(!forceStop)
				log.error("ImportSingleFile.<Runnable>.run", ex);

			throw ex;
		}
		finally
		{
			// Each stream is closed in its own try, so a failing close does not leave the others
			// open.
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(Exception ex)
				{
					log.error("encode - Error closing input file", ex);
				}
			}
							
			if(out_aat != null)
			{
				try
				{
					out_aat.close();
				}
				catch (Exception ex) 
				{
					log.error("encode - Error closing output aat file", ex);
				}
			}

			if(out_wav != null)
			{
				try
				{
					out_wav.close();
				}
				catch (Exception ex) 
				{
					log.error("encode - Error closing output wav file", ex);
				}
			}
		}
	}

	/**
	 * Reads the RIFF header and stores its format fields in the _S fields, returning false at the
	 * first failed check with a logged reason. Only the fmt and data tags are searched for; other
	 * chunks are passed over by the text search.
	 */
	protected boolean validateSingleMultichannelFile(File file)
	{
		InputStream in = null;
		byte[] data = new byte[1024];
		int p = 0;
		long dataOffset = 0;
		int nrOfChannelsInDir=1;
		boolean error=false;
		
		File audioFile=file;
		
		try
		{
			if(null!=audioFile && audioFile.exists())
			{
				in = new BufferedInputStream(new FileInputStream(audioFile));
			}
			else
			{
				return false;
			}
			
			try{
				// The first 1024 bytes must hold the RIFF and WAVE tags at offsets 0 and 8.
				in.read(data);
			}
			catch(IOException ex)
			{
				try
				{
					in.close();
					in = null;
				}
				catch (IOException ex2)
				{
					log.error("validateSingleMultichannelFile - ", ex2);
				}
				
				in = null;
				
				return false;
			}						
			
			isSingleValid = "RIFF".equals(new String(data, 0, 4));
			
			if(!isSingleValid)
			{			
				log.error("validateSingleMultichannelFile - file " + audioFile.getName() + ERR_MSG_RIFF);
				return false;
			}
			
			isSingleValid = "WAVE".equals(new String(data, 8, 4));
			if(!isSingleValid)
			{			
				log.error("validateSingleMultichannelFile - file " + audioFile.getName() + ERR_MSG_WAVE);
				return false;
			}
			
			int cnt = 0;
			
			// Find fmt-chunk
			while(cnt > -1)
			{
				// Keep the last bytes of the buffer and read on until "fmt " is found
				p = new String(data, StandardCharsets.ISO_8859_1).indexOf("fmt ");
				// ISO-8859-1 maps each byte to one char, so the index found is a byte index into
				// data.
				if(p >= 0)
					break;
				// Each refill keeps 3 bytes and adds 1021 new ones, so dataOffset stays the file
				// offset of data[0] and a tag split across reads is still found; e.g. a tag
				// starting at file offset 1022 shows up at index 1 with dataOffset 1021.
				dataOffset += data.length - 3;

				data[0] = data[data.length - 3];
				data[1] = data[data.length - 2];
				data[2] = data[data.length - 1];

				try
				{
					// At end of stream cnt is -1 and the loop ends with p still negative, which
					// fails the fmt check below.
					cnt = in.read(data, 3, data.length - 3);
				}
				catch (IOException e) 
				{
					log.error("validateSingleMultichannelFile - Can't read from file "+audioFile.getName());
					error=true;
					break;
				}				
			}
			
			if(error)
				return false;
			
			// Move the fmt chunk to the beginning of the buffer when it lies near the end
			if(p > (data.length - 40))
			{
				// A tag at index 984 or less leaves 40 bytes in the buffer, enough for the fields
				// read below, which reach 33 bytes past the tag.
				System.arraycopy(data, p, data, 0, data.length - p);
				
				p = 0;
				
				try
				{
					in.read(data, data.length - p, p - 1);
				}
				catch(IOException ex)
				{
					log.error("validateSingleChannelFiles - Can not be read from file "+audioFile.getName());
					error=true;
				}				
			}
			if(error)
				return false;
			
			isSingleValid = (p >= 0);
			if(!isSingleValid)
			{
				log.error("validateSingleMultichannelFile - file " + audioFile.getName() + ERR_MSG_FMT);
				return false;
			}
			
			// p now points at the format code, 8 bytes past the tag; the fields follow the WAV fmt
			// layout, with channels at +2, sample rate at +4 and bits per sample at +14.
			p += 8;
			
			// Check wave format
			int nr = (data[p+0] & 0xff) | ((data[p+1] & 0xff)<<8);
			channelType_S = nr;
			isSingleValid &= (channelType_S == 1 || channelType_S == 3 || channelType_S == 65534);
			
			log.info("channelType_S="+channelType_S);
			
			if(!isSingleValid)
			{
				log.error("validateSingleMultichannelFile - file " + audioFile.getName() + ERR_MSG_FORMATS);
				return false;
			}
			
			// Check num_channels
			nr = (data[p+2] & 0xff) | ((data[p+3] & 0xff)<<8);
			nrOfChannels_S=nr;
			log.info("nrOfChannels_S="+nrOfChannels_S);
			isSingleValid &= (nr > 0);
			if(!isSingleValid)
			{
				log.error("validateSingleMultichannelFile - file " + audioFile.getName() + ERR_MSG_NOCHANNEL);
				return false;
				
			}
			
			// Check sample rate
			nr = ((data[p+7] & 0xff)<<24) | ((data[p+6] & 0xff)<<16) | ((data[p+5] & 0xff)<<8) | (data[p+4] & 0xff);
			
			isSingleValid &= (nr == 48000);
			if(!isSingleValid)
			{
				log.error("validateSingleMultichannelFile - file " + audioFile.getName() + ERR_MSG_RATE);
				return false;
			}
			
			// Check bits per sample
			nr = (data[p+14] & 0xff) | ((data[p+15] & 0xff)<<8);
			if(nr == 16)
				nrBytesPerSample_S = 2;
			else if(nr == 24)
				nrBytesPerSample_S = 3;
			else if(nr == 32)
				nrBytesPerSample_S = 4;
			else
				isSingleValid = false;
		
			log.info("nrBytesPerSample_S="+nrBytesPerSample_S);
			
			if(!isSingleValid)
			{
				log.error("validateSingleMultichannelFile - file " + audioFile.getName() + ERR_MSG_BITSPERSAMPLE);
				return false;
			}
			
			// Check fmt chunk size
			p -= 4;
			// p is back at the size field, 4 bytes past the tag, and only its low byte is read.
			nr = (data[p+0] & 0xff);
			fmt_chunk_size_S=nr;
			log.info("fmt_chunk_size_S[bytes]="+fmt_chunk_size_S);
			// Non-extensible formats pass whatever their size; only code 65534 needs exactly 40.
			isSingleValid = !(nr != 40 && channelType_S == 65534);
			if(!isSingleValid)
			{
				log.error("validateSingleMultichannelFile - file " + audioFile.getName() + ERR_MSG_EXTENSIBLE);
				return false;
			}
			
			if(nr == 40 && channelType_S == 65534)
			{
				// p moves to tag + 12, so p + 12 is the extension size byte at tag + 24, which
				// must be 22.
				p += 8;
				if((data[p+12] & 0xff) != 22)
				{
					isSingleValid = false;
					log.error("validateSingleMultichannelFile - WAVE_FORMAT_EXTENSIBLE file subformat" + audioFile.getName() + ERR_MSG_EXTENSIBLE);
					return false;
				}
				
				// p is now tag + 28: the channel mask lies at p to p + 3, and the first two bytes
				// of the subformat GUID at p + 4 and p + 5 give code 1 or 3.
				p += 16;

				// Save wave format sub type
				nr = (((int)data[p+4]) & 0xFF) | (((int)data[p+5] & 0xFF)<<8);
				channelTypeSubFormat_S=nr;
				log.info("channelTypeSubFormat_S="+channelTypeSubFormat_S);
				isSingleValid = nr == 1 || nr == 3;
				
				if(!isSingleValid)
				{
					log.error("validateSingleMultichannelFile - WAVE_FORMAT_EXTENSIBLE file subformat" + audioFile.getName() + ERR_MSG_EXTFORMATS);
					return false;
				}
				
				// Save channel mask
				channelMask_S = (data[p+3] & 0XFF) << 24;
				channelMask_S |= (data[p+2] & 0xFF) << 16;
				channelMask_S |= (data[p+1] & 0xFF) << 8;
				channelMask_S |= (data[p+0] & 0xFF);
				
				log.info("channelMask="+channelMask_S);
			}

			cnt = 0;
			// Find DATA-chunk
			while(cnt > -1)
			{
				// The data search rescans the current buffer first, since the data tag may sit in
				// the same 1024 bytes as the fmt chunk.
				p = new String(data, StandardCharsets.ISO_8859_1).indexOf("data");
				if(p >= 0)
					break;
				dataOffset += data.length - 3;

				data[0] = data[data.length - 3];
				data[1] = data[data.length - 2];
				data[2] = data[data.length - 1];

				try
				{
					cnt = in.read(data, 3, data.length - 3);
				}
				catch (IOException ex) 
				{
					log.error("validateSingleMultichannelFile - Can not be read from file "+audioFile.getName());
					error=true;
					break;
				}				
			}
			
			if(error)
				return false;
			
			isSingleValid = p >= 0;
			if(!isSingleValid)
			{
				log.error("validateSingleMultichannelFile - file " + audioFile.getName() + ERR_MSG_DATA);
				return false;
			}
			
			//save the pointer to the beginning of DATA chunk
			dataPointer_S = (int)(dataOffset + p + 8);
			// For a 44-byte canonical header the data tag is at index 36 with dataOffset 0, so
			// dataPointer_S is 44 and the size field starts at index 40.
			int dataChunkSize_pos=p+4;
			
			dataSize_S = ((long)(data[dataChunkSize_pos+3] & 0xff) << 24)
					| ((data[dataChunkSize_pos+2] & 0xff) << 16)
					| ((data[dataChunkSize_pos+1] & 0xff) << 8)
					| (data[dataChunkSize_pos] & 0xff);
			
			// Validation reaches this point only with 2, 3 or 4 bytes per sample.
			if (nrBytesPerSample_S > 0) 
				maxNrOfSamples_S=dataSize_S/nrBytesPerSample_S;
				
			log.info("dataPointer_S="+dataPointer_S+"\ndataSize_S="+dataSize_S+"\nmaxNrOfSamples_S="+maxNrOfSamples_S);
			
			// More or fewer than eight channels is only logged; encode drops or zero-fills the
			// difference.
			if(nrOfChannels_S > 8)
			{
				log.info("validateSingleMultichannelFile - file " + audioFile.getName() + " has "+nrOfChannels_S + " which is MOER than 8 channels.");
			}
			else if(nrOfChannels_S < 8)
				log.info("validateSingleMultichannelFile - file "+audioFile.getName()+" has "+nrOfChannels_S + " which is LESS than 8 channels.");

			return isSingleValid;
		
		}
		catch (Exception e) 
		{
			log.error("validateSingleMultichannelFile - ", e);
			// Any other exception, such as an index past the buffer for a header that is cut
			// short, ends validation with false.
			return false;
		} 
		finally
		{
			
			if(in != null)
			{
				try
				{					
					in.close();
				} 
				catch (IOException e) 
				{
					log.error("validateSingleMultichannelFile - ", e);
				}
			}
			
			if(nrOfChannelsInDir == 0)
			{
				JOptionPane.showMessageDialog	(
						null, 
						"\nThe following file is not supported:"+"\n\nThe import will be aborted.",
						"Import error", 
						JOptionPane.ERROR_MESSAGE
						);
				
			}
		}
	}

	/**
	 * Runs the same header checks on selectedFile as validateSingleMultichannelFile and fills the
	 * same _S fields, but reads each field at a fixed offset from the fmt tag instead of moving p.
	 * Returns false at the first failed check or exception.
	 */
	@Override
	public boolean validateFiles(){
		InputStream in = null;
		int bufferLen = 1024;
		byte buffer[] = new byte[bufferLen];
		int readLen = 0, pos = -1, exitCond = 0;
		long dataOffset = 0;

		try{
			File f = this.selectedFile;
			if(f == null || !f.exists())
				return false;
			in = new BufferedInputStream(new FileInputStream(f));
			try{
				// readLen from this first read seeds the end condition of the fmt search loop.
				readLen = in.read(buffer);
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

			// Same three-byte carry-over search as in validateSingleMultichannelFile; dataOffset
			// is added after the refill, which gives the same offset.
			do{
				pos = new String(buffer, StandardCharsets.ISO_8859_1).indexOf("fmt ");
				if ((pos < 0)){
					try{
						buffer[0] = buffer[buffer.length - 3];
						buffer[1] = buffer[buffer.length - 2];
						buffer[2] = buffer[buffer.length - 1];
						readLen = in.read(buffer, 3, buffer.length - 3);
						dataOffset += buffer.length - 3;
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

			// Offsets from the tag follow the WAV fmt layout: +4 size, +8 format, +10 channels,
			// +12 sample rate, +22 bits per sample, +24 extension size, +28 channel mask, +32
			// subformat.
			channelType_S = (buffer[pos + 8] & 0xFF) | ((buffer[pos + 9] & 0xFF) << 8);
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

			// Assembled as a long from four little-endian bytes; it must equal 48000.
			long sampleRate = ((buffer[pos + 15] & 0xFFL) << 24) | ((buffer[pos + 14] & 0xFFL) << 16)
					| ((buffer[pos + 13] & 0xFFL) << 8) | (buffer[pos + 12] & 0xFFL);
			isSingleValid = 48000 == sampleRate;
			if (!isSingleValid){
				log.error("validateSingleMultichannelFile" + " - file " + f.getName() + ERR_MSG_RATE);
				return false;
			}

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
				// 0x16 is 22, the extension size that a 40-byte extensible fmt chunk carries.
				if ((buffer[pos + 24] & 0xFF) == 0x16){
					channelTypeSubFormat_S = (buffer[pos + 32] & 0xFF) | ((buffer[pos + 33] & 0xFF) << 8);
					log.info("channelTypeSubFormat_S="+channelTypeSubFormat_S);
					isSingleValid &= (channelTypeSubFormat_S == 0x0001) || (channelTypeSubFormat_S == 0x0003);
					if (!isSingleValid){
						log.error("validateSingleMultichannelFile" + " - WAVE_FORMAT_EXTENSIBLE file subformat" + f.getName() + ERR_MSG_EXTFORMATS);
						return false;
					}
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

			// readLen is reset so a value left by the fmt search cannot end this loop before a
			// refill.
			readLen = 0;
			do{
				pos = new String(buffer, StandardCharsets.ISO_8859_1).indexOf("data");
				if ((pos < 0)){
					try{
						buffer[0] = buffer[buffer.length - 3];
						buffer[1] = buffer[buffer.length - 2];
						buffer[2] = buffer[buffer.length - 1];
						readLen = in.read(buffer, 3, buffer.length - 3);
						dataOffset += buffer.length - 3;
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

			// Same offset rule as in the other validator: file offset of buffer[0] plus the tag
			// index plus 8.
			dataPointer_S = (int)(dataOffset + pos + 8);
			// The size field is read little-endian, 4 to 7 bytes past the data tag.
			dataSize_S = ((buffer[pos + 7] & 0xFFL) << 24) | ((buffer[pos + 6] & 0xFF) << 16)
					| ((buffer[pos + 5] & 0xFF) << 8) | (buffer[pos + 4] & 0xFF);

			if (nrBytesPerSample_S > 0) maxNrOfSamples_S = dataSize_S / nrBytesPerSample_S;

			log.info("dataPointer_S="+dataPointer_S +"\ndataSize_S="+dataSize_S+"\nmaxNrOfSamples_S="+maxNrOfSamples_S);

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
		// Every failed check returns false earlier, so reaching this line returns true.
		return isSingleValid;
	}

	@Override
	public double getDuration(){
		// Frames divided by the 48 kHz rate; e.g. 480000 samples in stereo give 240000 / 48000.0 =
		// 5.0 seconds. Needs a prior validation, since the initial channel count of 0 makes the
		// long division throw ArithmeticException.
		return maxNrOfSamples_S / nrOfChannels_S / 48000.0;
	}
}
