/*
 * Stand-in for the HMP-1801 card (a device this machine lacks): the card's /media folder as its control side sees it.
 * Written from the program's callers (comm.Card, data.DataManager and the data classes that parse the attribute files)
 * and card-protocol.md §1.2, §1.4, §2.5 and §3.
 */
package standin.card;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;

import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;

import org.apache.log4j.Logger;

/**
 * Reads and writes the attribute files under /media (&lt;uid&gt;.clist, &lt;uid&gt;.clip, video/&lt;uid&gt;.vat,
 * audio/&lt;uid&gt;.aat) and answers the card's disk questions from the real folder and its file system.
 */
public class MediaLibrary {

	private static final Logger log = Logger.getLogger(MediaLibrary.class);

	/** Video format of recorded clips: 1080i50 (§1.4 FORMAT). */
	static final int RECORD_FORMAT = 3;

	private static final int MAX_UID = 9999;
	private static final int AUDIO_RATE = 48000;
	private static final int AUDIO_CHANNELS = 2;

	private final File media;
	private final File video;
	private final File audio;

	public MediaLibrary(File media) {
		this.media = media;
		this.video = new File(media, "video");
		this.audio = new File(media, "audio");
	}

	/**
	 * @return the folder standing for /media
	 */
	public File folder() {
		return media;
	}

	public Properties clipList(int uid) {
		return load(new File(media, uid + ".clist"));
	}

	public Properties clip(int uid) {
		return load(new File(media, uid + ".clip"));
	}

	public Properties video(int uid) {
		return load(new File(video, uid + ".vat"));
	}

	public Properties audio(int uid) {
		return load(new File(audio, uid + ".aat"));
	}

	/**
	 * @return the uids of the files &lt;uid&gt;&lt;extension&gt; in /media (.clist, .clip), in order
	 */
	public int[] uids(String extension) {
		File[] files = media.listFiles((d, name) -> name.matches("\\d+\\" + extension));
		int[] uids = new int[(files == null) ? 0 : files.length];
		for (int i = 0; i < uids.length; i++) {
			uids[i] = Integer.parseInt(files[i].getName().substring(0, files[i].getName().length() - extension.length()));
		}
		Arrays.sort(uids);
		return uids;
	}

	/**
	 * @return the partition size in KiB, as an unsigned 32-bit value
	 */
	public long partitionKiB() {
		return Math.min(media.getTotalSpace() / 1024, 0xFFFFFFFFL);
	}

	/**
	 * @return the counts of clip lists, video essences and audio essences
	 */
	public int[] fileCounts() {
		return new int[] { count(media, ".clist"), count(video, ".vat"), count(audio, ".aat") };
	}

	/**
	 * @return free bytes of the file system, then the bytes of the clips and clip lists, of video/ and of audio/
	 */
	public long[] diskUsage() {
		return new long[] { media.getUsableSpace(), size(media, ".clip") + size(media, ".clist"), size(video, ""), size(audio, "") };
	}

	/**
	 * File markers of a clip: its VIDEO_FILL_* and VIDEO_KEY_* values, or 0 and the essence's last frame.
	 * @return fill start, fill stop, key start, key stop (all 0 for an unknown clip)
	 */
	public long[] fileMarkers(int clipUid) {
		long[] markers = new long[4];
		Properties clip = clip(clipUid);
		if (clip != null) {
			markers[0] = number(clip, "VIDEO_FILL_START_POSITION", 0);
			markers[1] = number(clip, "VIDEO_FILL_STOP_POSITION", 0);
			markers[2] = number(clip, "VIDEO_KEY_START_POSITION", 0);
			markers[3] = number(clip, "VIDEO_KEY_STOP_POSITION", 0);
			if (markers[1] <= 0) {
				markers[1] = Math.max(0, duration((int) number(clip, "VIDEO_BODY", -1)) - 1);
			}
			if (markers[3] <= 0) {
				markers[3] = Math.max(0, duration((int) number(clip, "KEY_BODY", -1)) - 1);
			}
		}
		return markers;
	}

	/**
	 * Duration in frames of a video essence, 0 if it is unknown.
	 */
	public long duration(int videoUid) {
		Properties vat = video(videoUid);
		return (vat == null) ? 0 : number(vat, "DURATION", 0);
	}

	/**
	 * Crops the essences of a clip to the frames start..stop: the essences' DURATION becomes stop-start+1 and the
	 * clip's body then covers all of it.
	 * @return the error code of CROP_DONE, 0 = done
	 */
	public int cut(int clipUid, int start, int stop) {
		File clipFile = new File(media, clipUid + ".clip");
		Properties clip = load(clipFile);
		if (clip == null || stop < start) {
			log.warn("CUT of clip " + clipUid + " [" + start + "," + stop + "] refused");
			return 1;
		}
		int frames = stop - start + 1;
		int format = RECORD_FORMAT;
		for (String key : new String[] { "VIDEO_BODY", "KEY_BODY" }) {
			File vatFile = new File(video, number(clip, key, -1) + ".vat");
			Properties vat = load(vatFile);
			if (vat != null) {
				format = (int) number(vat, "FORMAT", format);
				vat.setProperty("DURATION", String.valueOf(frames));
				store(vatFile, vat);
			}
		}
		File aatFile = new File(audio, number(clip, "AUDIO", -1) + ".aat");
		Properties aat = load(aatFile);
		if (aat != null) {
			aat.setProperty("DURATION", String.valueOf(frames / PlayerState.frameRate(format)));
			store(aatFile, aat);
		}
		clip.setProperty("VIDEO_BODY_START", "0");
		clip.setProperty("VIDEO_BODY_STOP", String.valueOf(frames - 1));
		store(clipFile, clip);
		log.info("CUT clip " + clipUid + " to " + frames + " frames");
		return 0;
	}

	/**
	 * @return the lowest uid from 2 up (0 and 1 are the factory clips) not used by any clip list, clip or essence,
	 *         -1 if none is left
	 */
	public int freeUid() {
		for (int uid = 2; uid <= MAX_UID; uid++) {
			if (!new File(media, uid + ".clist").exists() && !new File(media, uid + ".clip").exists()
					&& !new File(video, uid + ".vat").exists() && !new File(video, uid + ".mj2").exists()
					&& !new File(audio, uid + ".aat").exists() && !new File(audio, uid + ".wav").exists()) {
				return uid;
			}
		}
		return -1;
	}

	/**
	 * Writes what a recording leaves on the card: clip list, clip, video essence (.vat, .mj2, .jpg) and audio
	 * essence (.aat, .wav), all with the same uid.
	 */
	public void writeRecording(int uid, int frames, String name) throws IOException {
		double seconds = frames / PlayerState.frameRate(RECORD_FORMAT);

		writeBytes(new File(video, uid + ".mj2"), mj2Bytes());
		BufferedImage thumb = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.setColor(new Color(153, 9, 0));
		g.fillRect(0, 0, thumb.getWidth(), thumb.getHeight());
		g.dispose();
		ImageIO.write(thumb, "jpg", new File(video, uid + ".jpg"));
		writeVideo(uid, frames, RECORD_FORMAT, 1920, 1080, name, String.valueOf(uid));

		writeBytes(new File(audio, uid + ".wav"), wavBytes((int) Math.round(seconds * AUDIO_RATE)));
		writeAudio(uid, seconds, AUDIO_CHANNELS, name);

		writeClipAndList(uid, frames, String.valueOf(uid), name);
		log.info("Recording written as clip list, clip and essences " + uid + " (" + frames + " frames)");
	}

	/**
	 * Ingests a published MXF as the card does, from the essences the program sent with it: ext/&lt;name&gt;.mj2
	 * becomes video essence &lt;uid&gt; (duration, format and raster read from its fields, thumbnail decoded from
	 * its first codestream), ext/&lt;name&gt;.wav, if there, audio essence &lt;uid&gt;, and clip &lt;uid&gt; in the
	 * new clip list &lt;uid&gt; named &lt;name&gt;.
	 * @return the uid of the new clip list
	 */
	public int ingestMxf(String name) throws IOException {
		File ext = new File(media, "ext");
		File mj2 = new File(ext, name + ".mj2");
		File wav = new File(ext, name + ".wav");
		int uid = freeUid();

		// The .mj2 as the program writes it (AbstractEncodeImage, EncodeAVI): per field (per frame for 720p) a
		// 16-byte header FF FF FF F0|F1, field number, 01 format 00 02, size in 4-byte words of the codestream
		// and its padding, then the JPEG 2000 codestream.
		int fields = 0;
		byte[] first = null;
		try (RandomAccessFile in = new RandomAccessFile(mj2, "r")) {
			byte[] header = new byte[16];
			while (in.getFilePointer() + header.length <= in.length()) {
				in.readFully(header);
				ByteBuffer h = ByteBuffer.wrap(header);
				if ((h.getInt(0) & 0xFFFFFFFE) != 0xFFFFFFF0) {
					throw new IOException(mj2 + " has no field header at " + (in.getFilePointer() - header.length));
				}
				int size = h.getInt(12) * 4;
				if (first == null) {
					first = new byte[size];
					in.readFully(first);
				}
				else {
					in.seek(in.getFilePointer() + size);
				}
				fields++;
			}
		}
		if (first == null) {
			throw new IOException(mj2 + " holds no field");
		}
		// SIZ marker after SOC: Xsiz and Ysiz are the raster of a field (a frame for 720p). The .mj2 holds no
		// frame rate: the format is the image format code EncodeAVI gives that field height.
		ByteBuffer siz = ByteBuffer.wrap(first);
		int width = siz.getInt(8);
		int lines = siz.getInt(12);
		int format = (lines == 243) ? 0 : (lines == 288) ? 1 : (lines == 720) ? 5 : 2;
		int perFrame = (lines == 720) ? 1 : 2;
		int frames = fields / perFrame;
		int height = lines * perFrame;

		ParameterList defaults = new ParameterList();
		for (String[] param : Decoder.getAllParameters()) {
			if (param[3] != null) {
				defaults.put(param[0], param[3]);
			}
		}
		Decoder decoder = new Decoder(new ParameterList(defaults), new ISRandomAccessIO(new ByteArrayInputStream(first)));
		decoder.run();
		decoder.closeInputStream();
		if (decoder.getImage() == null) {
			throw new IOException("Cannot decode the first field of " + mj2);
		}
		BufferedImage thumb = new BufferedImage(250, 250 * height / width, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.drawImage(decoder.getImage(), 0, 0, thumb.getWidth(), thumb.getHeight(), null);
		g.dispose();

		String audioUid = "";
		if (wav.isFile()) {
			// RIFF, size, WAVE, then chunks: "fmt " gives channels, rate and block size, "data" the samples
			int channels = 0;
			int rate = 0;
			int block = 0;
			long data = 0;
			try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
				in.seek(12);
				while (in.getFilePointer() + 8 <= in.length()) {
					byte[] id = new byte[4];
					in.readFully(id);
					long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
					long next = in.getFilePointer() + size + (size & 1);
					if ("fmt ".equals(new String(id, StandardCharsets.ISO_8859_1))) {
						in.skipBytes(2);
						channels = Short.reverseBytes(in.readShort());
						rate = Integer.reverseBytes(in.readInt());
						in.skipBytes(4);
						block = Short.reverseBytes(in.readShort());
					}
					else if ("data".equals(new String(id, StandardCharsets.ISO_8859_1))) {
						data = size;
					}
					in.seek(next);
				}
			}
			double seconds = (double) data / rate / block;
			Files.move(wav.toPath(), new File(audio, uid + ".wav").toPath());
			writeAudio(uid, seconds, channels, name);
			audioUid = String.valueOf(uid);
		}

		Files.move(mj2.toPath(), new File(video, uid + ".mj2").toPath());
		ImageIO.write(thumb, "jpg", new File(video, uid + ".jpg"));
		writeVideo(uid, frames, format, width, height, name, audioUid);
		writeClipAndList(uid, frames, audioUid, name);
		log.info("MXF " + name + " ingested as clip list, clip and essences " + uid + " (" + frames + " frames, " + width + "x" + height
				+ (audioUid.isEmpty() ? "" : ", audio") + ")");
		return uid;
	}

	private void writeVideo(int uid, int frames, int format, int width, int height, String name, String linked) {
		Properties vat = new Properties();
		vat.setProperty("VERSION", "100");
		vat.setProperty("NAME", uid + ".mj2");
		vat.setProperty("FILE_SIZE", String.valueOf(new File(video, uid + ".mj2").length()));
		vat.setProperty("DURATION", String.valueOf(frames));
		vat.setProperty("FORMAT", String.valueOf(format));
		vat.setProperty("RASTER_SIZE_H", String.valueOf(width));
		vat.setProperty("RASTER_SIZE_V", String.valueOf(height));
		vat.setProperty("DATE", now());
		vat.setProperty("DESCRIPTION", name);
		vat.setProperty("AFD_CODE", "0");
		vat.setProperty("METADATA", "");
		vat.setProperty("LINKED_ESSENCE", linked);
		vat.setProperty("VALIDITY", "0");
		store(new File(video, uid + ".vat"), vat);
	}

	private void writeAudio(int uid, double seconds, int channels, String name) {
		Properties aat = new Properties();
		aat.setProperty("VERSION", "100");
		aat.setProperty("NAME", uid + ".wav");
		aat.setProperty("FILE_SIZE", String.valueOf(new File(audio, uid + ".wav").length()));
		aat.setProperty("DURATION", String.valueOf(seconds));
		aat.setProperty("NB_CHANNELS", String.valueOf(channels));
		aat.setProperty("DATE", now());
		aat.setProperty("DESCRIPTION", name);
		aat.setProperty("PCM_CONFIG", "0");
		aat.setProperty("LINKED_ESSENCE", String.valueOf(uid));
		store(new File(audio, uid + ".aat"), aat);
	}

	/**
	 * Writes clip uid, whose body is video uid and whose audio is the given uid or empty, and clip list uid
	 * holding it.
	 */
	private void writeClipAndList(int uid, int frames, String audioUid, String name) {
		Properties clip = new Properties();
		clip.setProperty("VERSION", "100");
		clip.setProperty("NAME", name);
		clip.setProperty("DATE", now());
		clip.setProperty("VIDEO_BODY", String.valueOf(uid));
		clip.setProperty("VIDEO_BODY_START", "0");
		clip.setProperty("VIDEO_BODY_STOP", String.valueOf(frames - 1));
		clip.setProperty("BODY_LOOP", "1");
		clip.setProperty("BODY_HOLD_FIRST", "0");
		clip.setProperty("BODY_HOLD_LAST", "0");
		clip.setProperty("BODY_FADE_IN", "0");
		clip.setProperty("BODY_FADE_OUT", "0");
		clip.setProperty("AUDIO", audioUid);
		clip.setProperty("AUDIO_VIDEO_LENGTH_MISMATCH", "0");
		store(new File(media, uid + ".clip"), clip);

		Properties clipList = new Properties();
		clipList.setProperty("VERSION", "100");
		clipList.setProperty("NAME", name);
		clipList.setProperty("DATE", now());
		clipList.setProperty("LOOP_COUNT", "0");
		clipList.setProperty("AUTO_PLAY", "0");
		clipList.setProperty("END_CLIP_BEHAVIOR", "1");
		clipList.setProperty("CLIP1", String.valueOf(uid));
		store(new File(media, uid + ".clist"), clipList);
	}

	/**
	 * @return the time now in Unix seconds, as the attribute files' DATE
	 */
	private static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * A small Motion-JPEG2000 file: signature box, file type box 'mjp2', then a media data box. The program
	 * reads only its size and, in archives, bytes 77 and 78 (code-block size 5 / 3).
	 */
	private static byte[] mj2Bytes() {
		ByteBuffer b = ByteBuffer.allocate(128);
		b.putInt(12).put("jP  ".getBytes()).putInt(0x0D0A870A);
		b.putInt(20).put("ftyp".getBytes()).put("mjp2".getBytes()).putInt(0).put("mjp2".getBytes());
		b.putInt(96).put("mdat".getBytes());
		b.put(77, (byte) 5).put(78, (byte) 3);
		return b.array();
	}

	/**
	 * A PCM WAV file of silence.
	 */
	private static byte[] wavBytes(int samples) {
		int dataSize = samples * AUDIO_CHANNELS * 2;
		ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) AUDIO_CHANNELS).putInt(AUDIO_RATE)
				.putInt(AUDIO_RATE * AUDIO_CHANNELS * 2).putShort((short) (AUDIO_CHANNELS * 2)).putShort((short) 16);
		b.put("data".getBytes()).putInt(dataSize);
		return b.array();
	}

	/**
	 * A numeric attribute, or def when it is missing or not a number.
	 */
	static long number(Properties p, String key, long def) {
		try {
			return Long.parseLong(p.getProperty(key, "").trim());
		}
		catch (NumberFormatException e) {
			return def;
		}
	}

	private static Properties load(File f) {
		if (!f.isFile()) {
			return null;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
			return p;
		}
		catch (IOException e) {
			log.warn("Cannot read " + f, e);
			return null;
		}
	}

	private static void store(File f, Properties p) {
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, "Written by the HMP-1801 stand-in");
		}
		catch (IOException e) {
			log.warn("Cannot write " + f, e);
		}
	}

	private static void writeBytes(File f, byte[] bytes) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
	}

	private static int count(File dir, String extension) {
		File[] files = dir.listFiles((d, name) -> name.endsWith(extension));
		return (files == null) ? 0 : files.length;
	}

	private static long size(File dir, String extension) {
		long total = 0;
		File[] files = dir.listFiles((d, name) -> name.endsWith(extension));
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					total += f.length();
				}
			}
		}
		return total;
	}
}
