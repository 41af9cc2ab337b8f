package com.briberia.apps.hmp.work.encode.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import com.briberia.apps.hmp.CardFixture;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.data.AudioEssence;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.work.MediaFixture;
import com.briberia.apps.hmp.work.model.AbstractIOWork;
import com.briberia.apps.hmp.work.model.Work;
import com.briberia.apps.hmp.work.model.WorkQueue;
import com.briberia.apps.hmp.work.publish.PublishMHA;
import com.briberia.apps.hmp.work.ui.panel.WorkQueuePanel;
import com.briberia.apps.hmp.work.validation.AudioValidator;

/**
 * The audio encode jobs of the Jobs tab, run by the encode queue as WorkQueuePanel runs them: one WAV, or
 * one mono WAV per channel, becomes an .mha holding an 8 channel 24 bit WAV, which the transfer queue
 * publishes to the stand-in card and the library then lists.
 */
public class EncodeAudioJobsTest {

	/**
	 * Shared by all tests; every work goes through the same two queues on one connection.
	 */
	private static CardFixture card;
	private static WorkQueuePanel encodePanel;
	private static WorkQueuePanel publishPanel;
	private static DataManager dataMgr;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void goOnline() throws Exception {
		card = new CardFixture();
		card.card.start();
		dataMgr = card.connect();
		dataMgr.doFullRefresh();
		// the card summary of the main window asks for the disk usage, which the multichannel job reads
		ConnectionManager.getInstance().getCard().commandGetDiskUsageAndWait();

		encodePanel = WorkQueuePanel.getEncodeWorkQueuePanel("Encode Tasks", null);
		publishPanel = WorkQueuePanel.getPublishWorkQueuePanel("Transfer Tasks", null);
		// The encode job queues its transfer in publishPanel's queue, where encodeAndPublish looks
		// for it.
		WorkQueuePanel.setWorkQueuePanelLookup("encode", encodePanel);
		WorkQueuePanel.setWorkQueuePanelLookup("publish", publishPanel);
		// Both queues run before any work is added.
		encodePanel.getWorkQueue().doRun();
		publishPanel.getWorkQueue().doRun();
	}

	@AfterClass
	public static void goOffline() throws Exception {
		ConnectionManager.getInstance().disconnect();
		card.card.stop();
	}

	@Test(timeout = 120000)
	public void waveIsEncodedAndPublished() throws Exception {
		// 24015 samples: one whole block of 24000 and 15 more, held back by the output buffer until it is flushed;
		// the RIFF size bytes (0xC2 0xBB) read as one character in UTF-8, the chunks are found by byte
		File wav = tmp.newFile("tone.wav");
		MediaFixture.wav(wav, 1, 16, 24015);

		byte[] card8 = encodeAndPublish(new EncodeSingleAudio(wav), 24015);

		// each 16 bit sample becomes the top two bytes of a 24 bit sample; channels 2 to 8 are silent
		byte[] source = MediaFixture.tone(1, 16, 24015);
		// Checks every 977th sample from the last one down. Frames on the card are 24 bytes (8
		// channels of 3) after an 80 byte header, so sample 1 channel 0 is at byte 104.
		for (int s = 24015 - 1; s >= 0; s -= 977) {
			for (int c = 0; c < 8; c++) {
				// The low byte is zero, then the two source bytes, little endian.
				byte[] expected = c < 1 ? new byte[] { 0, source[2 * s], source[2 * s + 1] } : new byte[3];
				assertArrayEquals("sample " + s + " channel " + c, expected, Arrays.copyOfRange(card8, 80 + 24 * s + 3 * c, 80 + 24 * s + 3 * c + 3));
			}
		}
	}

	@Test(timeout = 120000)
	public void monoWavesAreEncodedIntoOneMultichannelWave() throws Exception {
		com.briberia.apps.hmp.ui.panel.FileEntry[] channels = new com.briberia.apps.hmp.ui.panel.FileEntry[8];
		byte[][] sources = new byte[3][];
		// the first is 120202 samples long, five whole blocks of 24000 and 202 more, held back by the output
		// buffer until it is flushed; its RIFF size bytes (0xC2 0x80) read as one character in UTF-8
		for (int c = 0; c < 3; c++) {
			File wav = tmp.newFile("channel" + (c + 1) + ".wav");
			// The lengths are 120202, 119202 and 118202; channels 4 to 8 have no file.
			MediaFixture.wav(wav, 1, 24, 120202 - 1000 * c);
			sources[c] = MediaFixture.tone(1, 24, 120202 - 1000 * c);
			channels[c] = new com.briberia.apps.hmp.ui.panel.FileEntry(wav, new AudioValidator(AudioValidator.MULTI_CHANNEL_VALIDATION));
		}

		byte[] card8 = encodeAndPublish(new EncodeMultiChannelAudio(channels), 120202);

		// file c fills channel c, until its end
		for (int s = 120202 - 1; s >= 0; s -= 5999) {
			for (int c = 0; c < 8; c++) {
				// After a shorter file ends, its channel is silent.
				byte[] expected = c < 3 && s < 120202 - 1000 * c ? Arrays.copyOfRange(sources[c], 3 * s, 3 * s + 3) : new byte[3];
				assertArrayEquals("sample " + s + " channel " + c, expected, Arrays.copyOfRange(card8, 80 + 24 * s + 3 * c, 80 + 24 * s + 3 * c + 3));
			}
		}
	}

	@Test(timeout = 120000)
	public void floatWaveWithItsDataAfterAListChunkIsScaledToFullRange() throws Exception {
		// the data chunk starts past the first block of 1024 bytes read; the samples cycle through 0.75, -1, 1, -0.25
		float[] values = { 0.75f, -1f, 1f, -0.25f };
		ByteBuffer samples = ByteBuffer.allocate(4 * 4800).order(ByteOrder.LITTLE_ENDIAN);
		for (int s = 0; s < 4800; s++) {
			samples.putFloat(values[s % 4]);
		}
		File wav = tmp.newFile("float.wav");
		// Format tag 3 is IEEE float. The data chunk header lands at byte 2044: 12 for RIFF, 24
		// for fmt, 2008 for LIST.
		MediaFixture.write(wav, MediaFixture.chunk("RIFF", "WAVE".getBytes("ISO-8859-1"), MediaFixture.chunk("fmt ", MediaFixture.fmt(3, 1, 48000, 32)),
				MediaFixture.chunk("LIST", new byte[2000]), MediaFixture.chunk("data", samples.array())));

		byte[] card8 = encodeAndPublish(new EncodeSingleAudio(wav), 4800);

		// 24 bit full range: 0x600000, the clamps 0x800000 and 0x7FFFFF, then 0xE00000
		byte[][] expected = { { 0, 0, 0x60 }, { 0, 0, (byte) 0x80 }, { (byte) 0xFF, (byte) 0xFF, 0x7F }, { 0, 0, (byte) 0xE0 } };
		// The step 1201 is 1 more than a multiple of 4, so samples 0, 1201, 2402 and 3603 check
		// each of the four values.
		for (int s = 0; s < 4800; s += 1201) {
			assertArrayEquals("sample " + s, expected[s % 4], Arrays.copyOfRange(card8, 80 + 24 * s, 80 + 24 * s + 3));
		}
	}

	@Test(timeout = 120000)
	public void channelWavesWithTheirDataAfterAListChunkAreEncoded() throws Exception {
		com.briberia.apps.hmp.ui.panel.FileEntry[] channels = new com.briberia.apps.hmp.ui.panel.FileEntry[8];
		byte[] source = MediaFixture.tone(1, 24, 24000);
		for (int c = 0; c < 2; c++) {
			File wav = tmp.newFile("listed" + (c + 1) + ".wav");
			MediaFixture.write(wav, MediaFixture.chunk("RIFF", "WAVE".getBytes("ISO-8859-1"), MediaFixture.chunk("fmt ", MediaFixture.fmt(1, 1, 48000, 24)),
					MediaFixture.chunk("LIST", new byte[2000]), MediaFixture.chunk("data", source)));
			channels[c] = new com.briberia.apps.hmp.ui.panel.FileEntry(wav, new AudioValidator(AudioValidator.MULTI_CHANNEL_VALIDATION));
		}

		byte[] card8 = encodeAndPublish(new EncodeMultiChannelAudio(channels), 24000);

		for (int s = 24000 - 1; s >= 0; s -= 2999) {
			for (int c = 0; c < 2; c++) {
				assertArrayEquals("sample " + s + " channel " + c, Arrays.copyOfRange(source, 3 * s, 3 * s + 3), Arrays.copyOfRange(card8, 80 + 24 * s + 3 * c, 80 + 24 * s + 3 * c + 3));
			}
		}
	}

	/**
	 * Runs the work in the encode queue, checks its archive, waits for the transfer the work queued, checks
	 * that the library lists the essence and returns the WAV published to the card.
	 */
	private byte[] encodeAndPublish(AbstractEncodeAudio work, int samples) throws Exception {
		WorkQueue transfers = publishPanel.getWorkQueue();
		// The new transfer is expected at this index, so nothing else may queue a transfer while
		// the work runs.
		int queued = transfers.getSize();
		encodePanel.addWork(work);
		// These polls have no bound of their own; the test's timeout ends them.
		while (!work.isDone()) {
			Thread.sleep(100);
		}
		assertEquals("the encode job queued no transfer: " + work.getStatusMessage(), queued + 1, transfers.getSize());
		Work transfer = transfers.getWork(queued);
		assertTrue(transfer instanceof PublishMHA);

		File archive = new File(((AbstractIOWork) transfer).getFilename());
		// A name such as "[12] tone.mha" gives uid 12.
		Matcher name = Pattern.compile("\\[(\\d+)\\] .*\\.mha").matcher(archive.getName());
		assertTrue(archive.getName(), name.matches());
		int uid = Integer.parseInt(name.group(1));
		Zip64File zip = new Zip64File(archive);
		try {
			StringBuilder names = new StringBuilder();
			for (FileEntry entry : zip.getListFileEntries()) {
				names.append(entry.getName()).append(' ');
			}
			// Exactly two entries, in this order: the WAV, then the .aat.
			assertEquals("audio/" + uid + ".wav audio/" + uid + ".aat ", names.toString());
		}
		finally {
			zip.close();
		}

		while (!transfer.isDone()) {
			Thread.sleep(100);
		}
		assertEquals("Publish completed successfully!", transfer.getStatusMessage());
		AudioEssence audio = dataMgr.getAudioEssence(uid);
		assertNotNull(audio);
		assertTrue(dataMgr.getAudioEssencesTableModel().getDataVector().contains(audio));
		assertEquals(8, audio.getChannelCount());
		// Duration is samples / 48000, for example 24015 gives 0.5003 s.
		assertEquals(samples / 48000f, audio.getDuration(), 0.001f);

		// the card's WAV: extensible header of 8 channels, 24 bit, 48 kHz, then the samples
		byte[] wav = Files.readAllBytes(new File(card.media, "audio/" + uid + ".wav").toPath());
		// Bytes 22 and 34 are the channel count and bits per sample of the fmt chunk; 24015
		// samples give a data size of 576360.
		assertEquals(80 + 24 * samples, wav.length);
		assertEquals("RIFF", new String(wav, 0, 4, "ISO-8859-1"));
		assertEquals(8, wav[22]);
		assertEquals(24, wav[34]);
		assertEquals("data", new String(wav, 72, 4, "ISO-8859-1"));
		assertEquals("data chunk size", 24 * samples, ByteBuffer.wrap(wav, 76, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		return wav;
	}
}
