/*
 * Stand-in for the HMP-1801 card (a device this machine lacks): the card's playback and record state.
 * Written from the program's callers (comm.DensiteManager._111F, comm.Card, panels.PlaybackPanel, panels.RecordPanel)
 * and card-protocol.md §2.4, §2.5 (0x111F) and §3.4-3.5.
 */
package standin.card;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * State model of the card's single output: status (cued, playing, paused, stopped, recording, post-record), current
 * and cued clip list, current clip, position (advancing with the clock while playing or recording), loop counts and
 * the error code of the last command. It answers with 0x111F PLAYBACK_MODE frames.
 */
public class PlayerState {

	private static final Logger log = Logger.getLogger(PlayerState.class);

	public static final int CUED = 0x01;
	public static final int PLAYING = 0x02;
	public static final int PAUSED = 0x04;
	public static final int STOPPED = 0x08;
	public static final int RECORDING = 0x40;
	public static final int POST_RECORD = 0x80;

	// Error codes of 0x111F, as DensiteManager.PLAYBACK_ERROR names them
	public static final int ERR_NONE = 0;
	public static final int ERR_INVALID_COMMAND = 1;
	public static final int ERR_UNKNOWN_COMMAND = 2;
	public static final int ERR_INVALID_CLIP = 4;
	public static final int ERR_NOT_CUED = 9;
	public static final int ERR_ALREADY_RECORDING = 16;
	public static final int ERR_RECORD_SETUP = 18;
	public static final int ERR_OUT_OF_MEMORY = 24;

	private static final int OP_PLAYBACK_MODE = 0x111F;

	/** End behaviours of a clip list (END_CLIP_BEHAVIOR) */
	private static final int END_BLACK = 0;
	private static final int END_CUE_FIRST = 2;

	/** One clip of the cued clip list */
	private static class Entry {
		int uid;
		int frames;
		int loops;
		int format;
	}

	private final MediaLibrary library;

	private int state = STOPPED;
	private int error = ERR_NONE;
	private int clipListUid = -1;
	private List<Entry> clips = new ArrayList<Entry>();
	private int listLoops;
	private int endBehavior;
	private int clipIndex;
	private int clipLoop;
	private int listLoop;
	/** frames into the current clip, or recorded so far */
	private double position;
	private long lastUpdate = System.currentTimeMillis();
	private int recordUid = -1;
	private String recordName;
	private int recordedFrames;

	public PlayerState(MediaLibrary library) {
		this.library = library;
	}

	/**
	 * @return true while the position advances by itself
	 */
	public synchronized boolean isMoving() {
		return state == PLAYING || state == RECORDING;
	}

	public synchronized boolean isRecording() {
		return state == RECORDING;
	}

	/**
	 * VDCP CUE WITH DATA / CUE &amp; PLAY: loads /media/&lt;uid&gt;.clist and its clips.
	 */
	public synchronized void cue(int uid, boolean play) {
		update();
		if (state == RECORDING) {
			error = ERR_INVALID_COMMAND;
			return;
		}
		Properties list = library.clipList(uid);
		List<Entry> entries = (list == null) ? null : entries(list);
		if (entries == null || entries.isEmpty()) {
			log.info("CUE of clip list " + uid + ": invalid clip");
			clear();
			error = ERR_INVALID_CLIP;
			return;
		}
		clips = entries;
		clipListUid = uid;
		listLoops = (int) MediaLibrary.number(list, "LOOP_COUNT", 0);
		endBehavior = (int) MediaLibrary.number(list, "END_CLIP_BEHAVIOR", 1);
		clipIndex = 0;
		clipLoop = 0;
		listLoop = 0;
		position = 0;
		state = play ? PLAYING : CUED;
		error = ERR_NONE;
	}

	public synchronized void play() {
		update();
		if (state == CUED || state == PAUSED || state == PLAYING) {
			state = PLAYING;
			error = ERR_NONE;
		}
		else {
			error = (state == STOPPED) ? ERR_NOT_CUED : ERR_INVALID_COMMAND;
		}
	}

	public synchronized void pause() {
		update();
		if (state == CUED || state == PAUSED || state == PLAYING) {
			state = PAUSED;
			error = ERR_NONE;
		}
		else {
			error = (state == STOPPED) ? ERR_NOT_CUED : ERR_INVALID_COMMAND;
		}
	}

	/**
	 * VDCP JOG ABSOLUTE: pauses on a frame of the current clip.
	 */
	public synchronized void jog(int frame) {
		update();
		if (state == CUED || state == PAUSED || state == PLAYING) {
			state = PAUSED;
			position = Math.max(0, Math.min(frame, current().frames - 1));
			error = ERR_NONE;
		}
		else {
			error = (state == STOPPED) ? ERR_NOT_CUED : ERR_INVALID_COMMAND;
		}
	}

	/**
	 * VDCP JOG: pauses the given number of frames from the current position (backwards when negative).
	 */
	public synchronized void jogBy(int frames) {
		update();
		jog((int) position + frames);
	}

	/**
	 * VDCP STOP outside a recording (a recording ends with {@link #postRecord()} and {@link #finishRecording()}).
	 */
	public synchronized void stop() {
		update();
		clear();
		error = ERR_NONE;
	}

	/**
	 * VDCP RECORD: starts a recording whose clip list, clip and essences all get the lowest free uid.
	 * @param name the record name tag, used as the recorded names
	 * @param allowed false unless the card is in record mode with the record option
	 */
	public synchronized void record(String name, boolean allowed) {
		update();
		if (state == RECORDING) {
			error = ERR_ALREADY_RECORDING;
			return;
		}
		if (!allowed || state != STOPPED) {
			error = ERR_INVALID_COMMAND;
			return;
		}
		int uid = library.freeUid();
		if (uid < 0) {
			error = ERR_OUT_OF_MEMORY;
			return;
		}
		recordUid = uid;
		recordName = name;
		position = 0;
		state = RECORDING;
		error = ERR_NONE;
		log.info("Recording clip list " + uid);
	}

	/**
	 * Ends a recording: the card goes to post-record.
	 * @return the 0x111F post-record status
	 */
	public synchronized byte[] postRecord() {
		update();
		recordedFrames = Math.max(1, (int) position);
		position = 0;
		state = POST_RECORD;
		error = ERR_NONE;
		return statusFrame();
	}

	/**
	 * Writes the recorded clip list, clip and essences, then stops.
	 */
	public synchronized void finishRecording() {
		try {
			library.writeRecording(recordUid, recordedFrames, recordName);
			error = ERR_NONE;
		}
		catch (IOException e) {
			log.error("Cannot write the recording " + recordUid, e);
			error = ERR_RECORD_SETUP;
		}
		int e = error;
		clear();
		error = e;
	}

	/**
	 * Sets the error code of a refused or unknown command; the state stays.
	 */
	public synchronized void refuse(int errorCode) {
		update();
		error = errorCode;
	}

	/**
	 * @return the 0x111F PLAYBACK_MODE frame (LEN 0x17, with the clip-list loop field) of the current state
	 */
	public synchronized byte[] statusFrame() {
		update();
		ByteBuffer p = ByteBuffer.allocate(21);
		p.put((byte) state);
		if (state == STOPPED) {
			p.putShort((short) -1).putShort((short) -1).putShort((short) error).putShort((short) -1);
			p.putInt(0).putInt(0).putInt(0);
		}
		else {
			boolean recorder = state == RECORDING || state == POST_RECORD;
			int format = recorder ? MediaLibrary.RECORD_FORMAT : current().format;
			p.putShort((short) (recorder ? recordUid : clipListUid));
			p.putShort((short) (state == CUED ? clipListUid : -1));
			p.putShort((short) error);
			p.putShort((short) (recorder ? recordUid : current().uid));
			p.putInt(recorder ? 0 : clipLoop);
			putTimecode(p, position, format);
			p.putInt(recorder ? 0 : listLoop);
		}
		return FrameCodec.frame(OP_PLAYBACK_MODE, p);
	}

	/**
	 * Frames per second of a video format (§1.4 FORMAT).
	 */
	static double frameRate(int format) {
		switch (format) {
		case 0:
		case 2:
		case 6:
			return 29.97;
		case 4:
		case 8:
			return 59.94;
		case 5:
		case 9:
			return 50;
		default:
			return 25;
		}
	}

	private static boolean isInterlaced(int format) {
		return format <= 3 || format == 6 || format == 7;
	}

	/**
	 * Writes [15] the count within the second (fields for interlaced formats, frames otherwise, as the program
	 * divides it by the field rate), [16] seconds, [17] minutes, [18] hours.
	 */
	private static void putTimecode(ByteBuffer p, double frames, int format) {
		int perFrame = isInterlaced(format) ? 2 : 1;
		long perSecond = Math.round(frameRate(format) * perFrame);
		long units = (long) frames * perFrame;
		long seconds = units / perSecond;
		p.put((byte) (units % perSecond)).put((byte) (seconds % 60)).put((byte) (seconds / 60 % 60)).put((byte) (seconds / 3600));
	}

	/**
	 * The clips of a clip list, or null if one of them or its video essence is missing.
	 */
	private List<Entry> entries(Properties list) {
		List<Entry> entries = new ArrayList<Entry>();
		for (int i = 1; list.getProperty("CLIP" + i) != null; i++) {
			Entry e = new Entry();
			e.uid = (int) MediaLibrary.number(list, "CLIP" + i, -1);
			Properties clip = library.clip(e.uid);
			Properties vat = (clip == null) ? null : library.video((int) MediaLibrary.number(clip, "VIDEO_BODY", -1));
			if (vat == null) {
				return null;
			}
			long duration = MediaLibrary.number(vat, "DURATION", 0);
			long start = MediaLibrary.number(clip, "VIDEO_BODY_START", 0);
			long stop = MediaLibrary.number(clip, "VIDEO_BODY_STOP", duration - 1);
			e.frames = (int) Math.max(1, stop - start + 1);
			e.loops = (int) Math.max(1, MediaLibrary.number(clip, "BODY_LOOP", 1));
			e.format = (int) MediaLibrary.number(vat, "FORMAT", MediaLibrary.RECORD_FORMAT);
			entries.add(e);
		}
		return entries;
	}

	private Entry current() {
		return clips.get(clipIndex);
	}

	private void clear() {
		state = STOPPED;
		clipListUid = -1;
		clips = new ArrayList<Entry>();
		clipIndex = 0;
		clipLoop = 0;
		listLoop = 0;
		position = 0;
	}

	/**
	 * Advances the position by the time gone since the last update, moving on through clip loops, clips and
	 * clip-list loops, and applies the list's end behaviour after the last loop.
	 */
	private void update() {
		long now = System.currentTimeMillis();
		if (state == RECORDING) {
			position += (now - lastUpdate) * frameRate(MediaLibrary.RECORD_FORMAT) / 1000.0;
		}
		else if (state == PLAYING) {
			position += (now - lastUpdate) * frameRate(current().format) / 1000.0;
			while (state == PLAYING && position >= current().frames) {
				position -= current().frames;
				if (++clipLoop < current().loops) {
					continue;
				}
				clipLoop = 0;
				if (++clipIndex < clips.size()) {
					continue;
				}
				clipIndex = 0;
				if (++listLoop < listLoops || listLoops == 0) {
					continue;
				}
				listLoop = 0;
				if (endBehavior == END_BLACK) {
					clear();
				}
				else if (endBehavior == END_CUE_FIRST) {
					state = CUED;
					position = 0;
				}
				else {
					state = PAUSED;
					clipIndex = clips.size() - 1;
					clipLoop = current().loops - 1;
					listLoop = listLoops - 1;
					position = current().frames - 1;
				}
			}
		}
		lastUpdate = now;
	}
}
