/*
 * Stand-in for the HMP-1801 card (a device this machine lacks): the library questions the card's Densite/iControl
 * plug-in asks on port 5200 (names of the clip lists and clips, attributes of a clip list, clip, video or audio
 * essence, clips with audio, metadata presence), all answered from the card's /media folder.
 * Written from the plug-in's handlers (MTDensiteService_95: _1131/_1132, _118B/_118C, _1146/_1147, _115C/_115D,
 * _115F/_1160, _1162/_1163, _1199/_119A, _11A3, getReceptionOpcode) and densite-plugin.md §3.
 */
package standin.card;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A long answer goes as numbered chunks (0x..: sequence number, then up to {@link #CHUNK} bytes) followed by a
 * completion frame carrying the number of chunks. Lists are NUL-separated entries "name" + 4-digit uid; attributes
 * are java.util.Properties text.
 */
public class MediaQueries {

	private static final Logger log = Logger.getLogger(MediaQueries.class);

	/** Data bytes of one chunk: 61 param bytes at most, less the sequence number */
	private static final int CHUNK = 59;
	/** Uids the plug-in takes (4 digits; 10000 is the Media Manager's preview list) */
	private static final int MAX_UID = 9999;

	private final MediaLibrary library;

	public MediaQueries(MediaLibrary library) {
		this.library = library;
	}

	/**
	 * @return the frames answering a query, null if the opcode is not one of these queries
	 */
	public byte[] answer(int opcode, byte[] p) throws IOException {
		switch (opcode) {
		case 0x1130: // media query: the clip lists
			return chunks(0x1131, 0x1132, names(".clist"));
		case 0x1198: // clip media query: the clips
			return chunks(0x1199, 0x119A, names(".clip"));
		case 0x118A:
			return properties(0x118B, 0x118C, library.clipList(uid(p)), "CLIP_LIST_ID", uid(p));
		case 0x1145:
			return properties(0x1146, 0x1147, clipInfo(uid(p)), "CLIP_ID", uid(p));
		case 0x115B:
			return properties(0x115C, 0x115D, library.video(uid(p)), "VIDEO_ID", uid(p));
		case 0x115E:
			return properties(0x115F, 0x1160, library.audio(uid(p)), "AUDIO_ID", uid(p));
		case 0x1161: // clips with audio: their uids, 2 bytes each
			ByteArrayOutputStream uids = new ByteArrayOutputStream();
			for (int uid : library.uids(".clip")) {
				Properties clip = library.clip(uid);
				if (clip != null && library.audio((int) MediaLibrary.number(clip, "AUDIO", -1)) != null) {
					uids.write(uid >> 8);
					uids.write(uid);
				}
			}
			return chunks(0x1162, 0x1163, uids.toByteArray());
		case 0x11A2: // metadata presence of a clip: uid, AFD, Dolby, timecode, closed captions, name dropper
			int clipUid = uid(p);
			Properties clip = library.clip(clipUid);
			Properties vat = (clip == null) ? null : library.video((int) MediaLibrary.number(clip, "VIDEO_BODY", -1));
			boolean afd = vat != null && MediaLibrary.number(vat, "AFD_CODE", 0) != 0;
			// Only AFD presence is worked out, from the clip's video essence; this stub always
			// reports Dolby, timecode, closed captions and name dropper as absent, whatever the
			// clip holds, where the card reports each one it finds.
			return FrameCodec.frame(0x11A3, new byte[] { (byte) (clipUid >> 8), (byte) clipUid, (byte) (afd ? 1 : 0), 0, 0, 0, 0 });
		default:
			return null;
		}
	}

	/**
	 * The attributes of a clip as the card reports them: those of its file, and its video format and durations
	 * (from its video essence and body markers) where the file lacks them.
	 */
	private Properties clipInfo(int uid) {
		Properties clip = library.clip(uid);
		if (clip == null) {
			return null;
		}
		Properties vat = library.video((int) MediaLibrary.number(clip, "VIDEO_BODY", -1));
		long duration = (vat == null) ? 0 : MediaLibrary.number(vat, "DURATION", 0);
		long body = MediaLibrary.number(clip, "VIDEO_BODY_STOP", duration - 1) - MediaLibrary.number(clip, "VIDEO_BODY_START", 0) + 1;
		long loops = Math.max(1, MediaLibrary.number(clip, "BODY_LOOP", 1));
		if (vat != null && !clip.containsKey("VIDEO_FORMAT")) {
			clip.setProperty("VIDEO_FORMAT", vat.getProperty("FORMAT", String.valueOf(MediaLibrary.RECORD_FORMAT)));
		}
		if (!clip.containsKey("VIDEO_BODY_DURATION")) {
			clip.setProperty("VIDEO_BODY_DURATION", String.valueOf(Math.max(0, body)));
		}
		if (!clip.containsKey("OVERALL_DURATION")) {
			clip.setProperty("OVERALL_DURATION", String.valueOf(Math.max(0, body) * loops));
		}
		return clip;
	}

	/**
	 * NUL-separated entries name + 4-digit uid of the clip lists or clips in the folder, by uid.
	 */
	private byte[] names(String extension) {
		StringBuilder sb = new StringBuilder();
		for (int uid : library.uids(extension)) {
			Properties p = ".clist".equals(extension) ? library.clipList(uid) : library.clip(uid);
			if (uid <= MAX_UID && p != null) {
				sb.append(p.getProperty("NAME", "")).append(String.format("%04d", uid)).append('\0');
			}
		}
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * The attributes and their uid as Properties text in chunks; a NACK when there is no such file.
	 */
	private static byte[] properties(int chunkOpcode, int doneOpcode, Properties p, String uidKey, int uid) throws IOException {
		if (p == null) {
			log.info(uidKey + " " + uid + ": no such file");
			return FrameCodec.nack(2);
		}
		p.setProperty(uidKey, String.valueOf(uid));
		StringWriter text = new StringWriter();
		p.store(text, null);
		return chunks(chunkOpcode, doneOpcode, text.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static byte[] chunks(int chunkOpcode, int doneOpcode, byte[] data) throws IOException {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		int count = 0;
		for (int offset = 0; offset < data.length; offset += CHUNK) {
			int n = Math.min(CHUNK, data.length - offset);
			ByteBuffer chunk = ByteBuffer.allocate(n + 2).putShort((short) count++).put(data, offset, n);
			frames.write(FrameCodec.frame(chunkOpcode, chunk));
		}
		frames.write(FrameCodec.frame(doneOpcode, ByteBuffer.allocate(2).putShort((short) count)));
		return frames.toByteArray();
	}

	private static int uid(byte[] p) {
		return ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
	}
}
