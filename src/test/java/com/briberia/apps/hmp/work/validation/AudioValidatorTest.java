/*
 * Builds WAV files in a temporary folder, either whole with MediaFixture.wav or from separate
 * RIFF, fmt and data chunks, and runs each through a FileEntry holding an AudioValidator in single
 * or multi channel mode. Accepted files must leave the entry valid. Each refused file must produce
 * exactly one message, compared as a one-element array.
 */
package com.briberia.apps.hmp.work.validation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briberia.apps.hmp.ui.panel.FileEntry;
import com.briberia.apps.hmp.work.MediaFixture;

/**
 * The WAV header checks of the Audio encode dialog, each refusal with its message.
 */
public class AudioValidatorTest {

	/**
	 * The form type placed after the RIFF header; ISO-8859-1 gives one byte per character.
	 */
	private static final byte[] WAVE = "WAVE".getBytes(StandardCharsets.ISO_8859_1);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void acceptsPcmFloatAndExtensibleWaves() throws Exception {
		File stereo16 = tmp.newFile("stereo16.wav"), mono24 = tmp.newFile("mono24.wav");
		MediaFixture.wav(stereo16, 2, 16, 480);
		MediaFixture.wav(mono24, 1, 24, 480);
		// Format 3, one channel at 48 kHz and 32 bits: the 1920 data bytes are 480 samples of 4
		// bytes each.
		File float32 = wave("float32.wav", MediaFixture.fmt(3, 1, 48000, 32), new byte[1920]);
		// The 960 data bytes are 480 mono samples of 16 bits.
		File extensible = wave("extensible.wav", extensible(1), new byte[960]);
		// a length whose size bytes read as a character in UTF-8 (0xC4 0xA8): the chunks are found by byte
		File utf8Size = tmp.newFile("long.wav");
		MediaFixture.wav(utf8Size, 1, 16, 54352);
		for (File file : new File[] { stereo16, mono24, float32, extensible, utf8Size }) {
			// Every file must pass in single channel mode, stereo included; on failure, the
			// tooltip explains the refusal.
			FileEntry entry = validate(file, AudioValidator.SINGLE_CHANNEL_VALIDATION);
			assertTrue(file.getName() + " " + entry.getTooltip(), entry.isValid());
		}
	}

	@Test
	public void refusesOtherFilesWithTheirMessage() throws Exception {
		// A WAV body under an .aif name is refused by its name alone.
		File aiff = tmp.newFile("tone.aif");
		MediaFixture.wav(aiff, 1, 16, 480);
		assertRefused("incorrect file name.", aiff);
		// Each of these refusals changes one thing in a header that is otherwise accepted: RIFX
		// instead of RIFF, AVI instead of WAVE, format 2, zero channels, 44100 Hz, or 8 bits.
		assertRefused("is not a RIFF file.", file("rifx.wav", MediaFixture.chunk("RIFX", WAVE)));
		assertRefused("is not a WAVE file.", file("avi.wav", MediaFixture.chunk("RIFF", "AVI ".getBytes(StandardCharsets.ISO_8859_1))));
		assertRefused("wave format is not PCM, IEEE_FLOAT or EXTENSIBLE.", wave("adpcm.wav", MediaFixture.fmt(2, 1, 48000, 16), new byte[960]));
		assertRefused("has no channel.", wave("none.wav", MediaFixture.fmt(1, 0, 48000, 16), new byte[960]));
		assertRefused("the sample rate is not 48kHz.", wave("cd.wav", MediaFixture.fmt(1, 2, 44100, 16), new byte[960]));
		assertRefused("has not 16, 24 or 32 bits/sample.", wave("8bit.wav", MediaFixture.fmt(1, 1, 48000, 8), new byte[960]));
		// Format 0xFFFE with only the 16-byte fmt body lacks the extension, so the chunk size is
		// refused.
		byte[] shortExtensible = MediaFixture.fmt(0xFFFE, 1, 48000, 16);
		assertRefused("wrong <fmt> chunk size.", wave("ext16.wav", shortExtensible, new byte[960]));
		assertRefused("extended format is not PCM, or IEEE_FLOAT", wave("extadpcm.wav", extensible(2), new byte[960]));
		// A RIFF WAVE with a fmt chunk and no data chunk.
		assertRefused("the <data> chunk is missing.", file("nodata.wav", MediaFixture.chunk("RIFF", WAVE,
				MediaFixture.chunk("fmt ", MediaFixture.fmt(1, 1, 48000, 16)))));
	}

	@Test
	public void multiChannelModeRefusesFilesOfMoreThanOneChannel() throws Exception {
		File mono = tmp.newFile("mono.wav"), stereo = tmp.newFile("stereo.wav");
		MediaFixture.wav(mono, 1, 16, 480);
		MediaFixture.wav(stereo, 2, 16, 480);
		// Multi channel mode accepts a mono file and refuses a stereo one with the single channel
		// message.
		assertTrue(validate(mono, AudioValidator.MULTI_CHANNEL_VALIDATION).isValid());
		FileEntry entry = validate(stereo, AudioValidator.MULTI_CHANNEL_VALIDATION);
		assertArrayEquals(new String[] { "is not a single channel file." }, entry.getMessages());
	}

	/** A 40 byte 'fmt ' chunk of WAVE_FORMAT_EXTENSIBLE, mono 16 bit, with the given sub-format. */
	private static byte[] extensible(int subFormat) {
		// The fmt body's 16 bytes are followed by cbSize 22, 16 valid bits, channel mask 4, the
		// 2-byte sub-format and 14 fixed bytes; 16 + 2 + 2 + 4 + 2 + 14 = 40 fills the buffer.
		ByteBuffer b = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
		b.put(MediaFixture.fmt(0xFFFE, 1, 48000, 16)).putShort((short) 22).putShort((short) 16).putInt(4).putShort((short) subFormat)
				.put(new byte[] { 0, 0, 0, 0, 0x10, 0, (byte) 0x80, 0, 0, (byte) 0xAA, 0, 0x38, (byte) 0x9B, 0x71 });
		return b.array();
	}

	private File wave(String name, byte[] fmt, byte[] data) throws Exception {
		// A RIFF WAVE file with one fmt chunk and one data chunk, in that order.
		return file(name, MediaFixture.chunk("RIFF", WAVE, MediaFixture.chunk("fmt ", fmt), MediaFixture.chunk("data", data)));
	}

	private File file(String name, byte[] content) throws Exception {
		File file = tmp.newFile(name);
		MediaFixture.write(file, content);
		return file;
	}

	private static void assertRefused(String message, File file) {
		// The array must hold exactly the one expected message; the file name labels any failure.
		assertArrayEquals(file.getName(), new String[] { message }, validate(file, AudioValidator.SINGLE_CHANNEL_VALIDATION).getMessages());
	}

	private static FileEntry validate(File file, int mode) {
		// Runs the validation right away, so callers can read isValid, getMessages or getTooltip.
		FileEntry entry = new FileEntry(file, new AudioValidator(mode));
		entry.validate();
		return entry;
	}
}
