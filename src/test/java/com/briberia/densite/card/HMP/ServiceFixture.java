package com.briberia.densite.card.HMP;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.briberia.densite.card.HMP.service.MTDensiteService_95;
import com.briberia.densite.core.common.MTDensiteCommand;
import com.briberia.icontrol.service.MTParameter;

/**
 * The HMP-1801 service run as the host runs it (card token, firmware 5.1.0, persistence in its own folder), with the
 * parameters it publishes and a card that answers its clip-library requests with multi-part transfers.
 */
public class ServiceFixture {

	public final MTDensiteService_95 service;
	/** the last value published for each parameter */
	public final Map<String, Object> published = new HashMap<String, Object>();

	private final String token;
	private final Map<Integer, String> clipLists = new LinkedHashMap<Integer, String>();
	private final Map<Integer, String> clipListInfos = new HashMap<Integer, String>();
	private final Map<Integer, String> clipInfos = new HashMap<Integer, String>();

	/** A service of the card token that keeps its persistent data under dir. */
	public ServiceFixture(File dir, String token) throws Exception {
		System.setProperty("hmp.standin.dir", dir.getPath());
		this.token = token;
		service = new MTDensiteService_95();
		service.addStateListener(m -> {
			synchronized (published) {
				published.putAll(m);
			}
		});
	}

	public void start() {
		service.setCardData(token, 3);
		service.setFirmwareVersion("5.1.0");
		service.startService();
	}

	/** Starts the service and answers its card-mode request with playback mode, dropping the commands that follow. */
	public void startInPlayback() {
		start();
		reply(0x116B, 0);
		service.takePendingCommands();
	}

	public void stop() {
		service.stopService();
		System.clearProperty("hmp.standin.dir");
	}

	public Object value(String key) {
		synchronized (published) {
			MTParameter p = (MTParameter) published.get(key);
			return p == null ? null : p.getValue();
		}
	}

	/** Hands the service a card reply with the given payload. */
	public void reply(int opcode, int... payload) {
		byte[] msg = new byte[payload.length];
		for (int i = 0; i < payload.length; i++) {
			msg[i] = (byte) payload[i];
		}
		service.receiveMessage(new MTDensiteCommand(opcode, msg, 10));
	}

	/** A clip list of the card's library, in the order the media query lists it. */
	public void addClipList(int uid, String name, int... clips) {
		clipLists.put(uid, name);
		StringBuilder sb = new StringBuilder("CLIP_LIST_ID=" + uid + "\0NAME=" + name + "\0");
		for (int i = 0; i < clips.length; i++) {
			sb.append("CLIP").append(i + 1).append('=').append(clips[i]).append('\0');
		}
		clipListInfos.put(uid, sb.toString());
	}

	/** A clip of the card's library; durations in frames. */
	public void addClip(int uid, String name, int bodyFrames, int overallFrames, int bodyLoop, int videoFormat) {
		clipInfos.put(uid, "CLIP_ID=" + uid + "\0NAME=" + name + "\0VIDEO_BODY_DURATION=" + bodyFrames + "\0OVERALL_DURATION="
				+ overallFrames + "\0BODY_LOOP=" + bodyLoop + "\0VIDEO_FORMAT=" + videoFormat + "\0");
	}

	/**
	 * Plays the card through a library refresh: answers the media query, then every clip-list and clip info request,
	 * each in two parts and a completion message; a clip of a list that was not added is not answered.
	 * @return the commands the service sent after each answer, in order
	 */
	public List<List<MTDensiteCommand>> loadLibrary() {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<Integer, String> e : clipLists.entrySet()) {
			query.append(e.getValue()).append(String.format("%04d", e.getKey())).append('\0');
		}
		List<List<MTDensiteCommand>> sent = new ArrayList<List<MTDensiteCommand>>();
		transfer(0x1131, 0x1132, query.toString());
		List<MTDensiteCommand> cmds = service.takePendingCommands();
		while (!cmds.isEmpty()) {
			sent.add(cmds);
			for (MTDensiteCommand cmd : cmds) {
				int uid = ((cmd.message[2] & 0xff) << 8) | (cmd.message[3] & 0xff);
				if (cmd.opcode == 0x118A) {
					transfer(0x118B, 0x118C, clipListInfos.get(uid));
				}
				else if (cmd.opcode == 0x1145 && clipInfos.containsKey(uid)) {
					transfer(0x1146, 0x1147, clipInfos.get(uid));
				}
			}
			cmds = service.takePendingCommands();
		}
		return sent;
	}

	private void transfer(int partOpcode, int doneOpcode, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		int half = bytes.length / 2;
		byte[][] parts = { Arrays.copyOfRange(bytes, 0, half), Arrays.copyOfRange(bytes, half, bytes.length) };
		for (int seq = 0; seq < parts.length; seq++) {
			byte[] msg = new byte[parts[seq].length + 2];
			msg[1] = (byte) seq;
			System.arraycopy(parts[seq], 0, msg, 2, parts[seq].length);
			service.receiveMessage(new MTDensiteCommand(partOpcode, msg, 10));
		}
		reply(doneOpcode, 0, parts.length);
	}
}
