package com.briberia.apps.hmp.work;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import jj2000.j2k.encoder.Encoder;
import jj2000.j2k.util.ParameterList;

import com.briberia.apps.hmp.data.VideoFormat;
import com.briberia.apps.hmp.jpeg2000.MirandaHMPEncoder;

/**
 * Small inputs for the encode jobs, written by the tests: pictures, an AVI of Motion JPEG 2000
 * fields as EncodeAVI and MorganAviFile read it, and RIFF WAVE files.
 */
public class MediaFixture {

	/** A colour gradient of the given size; n changes its blue. */
	public static BufferedImage picture(int w, int h, int n) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Red follows x and green follows y, each 0 to 254; blue is n*60 kept to 8 bits,
				// so n=5 gives 300 & 0xFF = 44.
				img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | (n * 60 & 0xFF));
			}
		}
		return img;
	}

	/**
	 * An AVI whose video stream header is 'vids' with the given handler ('mj2c' for Motion JPEG 2000)
	 * and whose frames hold the fields (or the frame, for 720p) coded by MirandaHMPEncoder.
	 */
	public static void avi(File file, VideoFormat format, int frames, String handler) throws IOException {
		int w = format.getWidth(), h = format.getHeight();
		// Only 720 line pictures are progressive; any other height is coded as two fields per
		// frame.
		boolean interlaced = h != 720;
		boolean hz50 = format.getFieldRate() == VideoFormat.FIELD_RATE_50HZ;
		// The stream rate is rate/scale frames per second: 50 Hz interlaced gives 25/1, 60 Hz
		// interlaced gives 30000/1001 (29.97), and 720p gives 50 or 60000/1001.
		int scale = hz50 ? 1 : 1001;
		int rate = (hz50 ? 50 : 60000) / (interlaced ? 2 : 1);
		MirandaHMPEncoder encoder = new MirandaHMPEncoder(format.getEncoderRate());
		ByteArrayOutputStream movi = new ByteArrayOutputStream();
		for (int i = 0; i < frames; i++) {
			BufferedImage img = picture(w, h, i);
			if (interlaced)
				movi.write(chunk("00dc", encoder.run(img, true, true, false), encoder.run(img, true, false, false)));
			else
				movi.write(chunk("00dc", encoder.run(img, false, true, false)));
		}
		ByteBuffer strh = le(56);
		// 56 bytes, so the handler must be exactly four ISO-8859-1 characters. The int after the
		// handler fills the flags, and the next one fills the two short fields that follow it.
		strh.put(("vids" + handler).getBytes(StandardCharsets.ISO_8859_1)).putInt(0).putInt(0).putInt(0).putInt(scale).putInt(rate)
				.putInt(0).putInt(frames).putInt(0).putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0)
				.putShort((short) w).putShort((short) h);
		ByteBuffer strf = le(40);
		// A 40 byte bitmap header: the upper-cased handler is the compression code and w*h*2 the
		// image size; the last 16 bytes stay zero.
		strf.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).put(handler.toUpperCase().getBytes(StandardCharsets.ISO_8859_1))
				.putInt(w * h * 2);
		ByteBuffer avih = le(56);
		// Microseconds per frame: 1000000 * 1 / 25 = 40000, and 1000000 * 1001 / 30000 = 33366.
		avih.putInt((int) (1000000L * scale / rate)).putInt(0).putInt(0).putInt(0x10).putInt(frames).putInt(0).putInt(1).putInt(0)
				.putInt(w).putInt(h);
		// RIFF 'AVI ' holding LIST hdrl (avih, then LIST strl with strh and strf), then LIST movi.
		write(file, chunk("RIFF", "AVI ".getBytes(StandardCharsets.ISO_8859_1),
				list("hdrl", chunk("avih", avih.array()), list("strl", chunk("strh", strh.array()), chunk("strf", strf.array()))),
				list("movi", movi.toByteArray())));
	}

	/**
	 * A JP2 file of the picture coded by jj2000 with the given code block size ("128 32" is the card's).
	 */
	public static void jp2(File file, BufferedImage img, String codeBlocks) throws IOException {
		// jj2000 reads its input from a file, so the picture is first written as a binary PPM
		// beside the output.
		File ppm = new File(file.getPath() + ".ppm");
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		pixels.write(("P6\n" + img.getWidth() + " " + img.getHeight() + "\n255\n").getBytes(StandardCharsets.ISO_8859_1));
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y);
				pixels.write(rgb >> 16 & 0xFF);
				pixels.write(rgb >> 8 & 0xFF);
				pixels.write(rgb & 0xFF);
			}
		}
		write(ppm, pixels.toByteArray());
		ParameterList defaults = new ParameterList();
		// Parameters that have a default (column 3) become the defaults the ParameterList falls
		// back on.
		for (String[] param : Encoder.getAllParameters()) {
			if (param[3] != null)
				defaults.put(param[0], param[3]);
		}
		ParameterList pl = new ParameterList(defaults);
		pl.put("i", ppm.getPath());
		pl.put("o", file.getPath());
		pl.put("rate", "2");
		pl.put("file_format", "on");
		pl.put("Cblksiz", codeBlocks);
		Encoder encoder = new Encoder(pl);
		encoder.run();
		ppm.delete();
		// Failure is read from the exit code; the PPM has already been deleted by this point.
		if (encoder.getExitCode() != 0)
			throw new IOException("jj2000 could not write " + file);
	}

	/** The body of a 16 byte 'fmt ' chunk. */
	public static byte[] fmt(int formatTag, int channels, int sampleRate, int bits) {
		ByteBuffer b = le(16);
		// Byte rate and block align follow from the rest: 48000 Hz, 2 channels, 16 bits gives
		// 192000 bytes/s and a block of 4.
		b.putShort((short) formatTag).putShort((short) channels).putInt(sampleRate).putInt(sampleRate * channels * bits / 8)
				.putShort((short) (channels * bits / 8)).putShort((short) bits);
		return b.array();
	}

	/** Samples of a tone, interleaved, little endian, as integers of the given size. */
	public static byte[] tone(int channels, int bits, int samples) {
		ByteBuffer b = le(samples * channels * bits / 8);
		for (int s = 0; s < samples; s++) {
			for (int c = 0; c < channels; c++) {
				// The tone is 440 Hz times the channel number at 48 kHz, with half of full scale
				// as amplitude (16384 for 16 bits). bits must be a multiple of 8; bytes go low
				// first.
				int v = (int) (Math.sin(2 * Math.PI * 440 * (c + 1) * s / 48000.0) * (1 << (bits - 2)));
				for (int k = 0; k < bits / 8; k++) {
					b.put((byte) (v >> (8 * k)));
				}
			}
		}
		return b.array();
	}

	/** A 48 kHz PCM WAVE file. */
	public static void wav(File file, int channels, int bits, int samples) throws IOException {
		write(file, chunk("RIFF", "WAVE".getBytes(StandardCharsets.ISO_8859_1), chunk("fmt ", fmt(1, channels, 48000, bits)),
				chunk("data", tone(channels, bits, samples))));
	}

	/** A RIFF chunk: id, little endian size, the parts, a pad byte when the size is odd. */
	public static byte[] chunk(String id, byte[]... parts) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			body.write(part);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(id.getBytes(StandardCharsets.ISO_8859_1));
		out.write(le(4).putInt(body.size()).array());
		body.writeTo(out);
		// The pad byte is not counted in the chunk size.
		if (body.size() % 2 == 1) {
			out.write(0);
		}
		return out.toByteArray();
	}

	public static void write(File file, byte[] content) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(content);
		}
		finally {
			out.close();
		}
	}

	private static byte[] list(String type, byte[]... parts) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(type.getBytes(StandardCharsets.ISO_8859_1));
		for (byte[] part : parts) {
			body.write(part);
		}
		return chunk("LIST", body.toByteArray());
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}
}
