/*
 * Stand-in for the HMP-1801 card (a device this machine lacks): the Densite control link on TCP 5200.
 * Written from the program's callers (comm.DensiteManager, comm.Card, comm.ConnectionManager)
 * and card-protocol.md §2 (frames, test vectors, suggested logic), §3 and §4.
 */
package standin.card;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Serves one control connection at a time on 127.0.0.1:5200 (a new connection replaces the previous one, as the
 * program reconnects without closing). On accept it sends DEV_ID alone, then answers every complete frame with one
 * write holding all the reply frames. While playing or recording it pushes a 0x111F status every 500 ms.
 */
public class ControlServer {

	private static final Logger log = Logger.getLogger(ControlServer.class);

	public static final int PORT = 5200;

	private static final long PUSH_PERIOD = 500;

	/** Firmware version sent in DEV_ID: the program accepts only its own major.minor, 5.0 */
	private static final int VERSION_MAJOR = 5;
	private static final int VERSION_MINOR = 0;
	/** Device type of the HMP-1801 in DEV_ID */
	private static final int DEVICE_TYPE = 0x0095;

	/** Option bit of the record option in 0x1154 */
	private static final int OPTION_RECORD = 0x04;

	private final MediaLibrary library;
	private final PlayerState player;
	private final CardSettings settings = new CardSettings();
	private final CardInfo info;
	private final MediaQueries queries;

	private volatile int options = 0;
	private int cardMode = 0;
	private String recordNameTag = "Recorded By HMP";

	private ServerSocket serverSocket;
	private volatile Socket connection;

	public ControlServer(MediaLibrary library) {
		this.library = library;
		this.player = new PlayerState(library);
		this.info = new CardInfo(library.folder(), settings);
		this.queries = new MediaQueries(library);
	}

	/**
	 * The licensed option bits reported in 0x1154 (0x01 audio, 0x02 fill&amp;key, 0x04 record); 0 unless a test sets them.
	 */
	public void setOptions(int bits) {
		options = bits;
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this::acceptConnections, "Card control accept").start();
		new Thread(this::pushStatus, "Card status push").start();
		log.info("Control link listening on 127.0.0.1:" + PORT);
	}

	public void stop() throws IOException {
		serverSocket.close();
		Socket s = connection;
		if (s != null) {
			s.close();
		}
	}

	/**
	 * Announces a new clip list with an unsolicited 0x1151 CLIP_ADDED on the control connection, if there is one.
	 */
	public void clipAdded(int clipListUid) throws IOException {
		Socket s = connection;
		synchronized (this) {
			if (s != null) {
				send(s, FrameCodec.frame(0x1151, ByteBuffer.allocate(2).putShort((short) clipListUid)));
			}
		}
	}

	private void acceptConnections() {
		while (!serverSocket.isClosed()) {
			try {
				Socket s = serverSocket.accept();
				Socket previous = connection;
				connection = s;
				if (previous != null) {
					previous.close();
				}
				log.info("Control connection from " + s.getRemoteSocketAddress());
				new Thread(() -> serve(s), "Card control connection").start();
			}
			catch (IOException e) {
				if (!serverSocket.isClosed()) {
					log.warn("Accept failed", e);
				}
			}
		}
	}

	/**
	 * Reads whole frames (buffering partial reads) and answers each one.
	 */
	private void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			synchronized (this) {
				send(s, FrameCodec.frame(0x0013, new byte[] { (byte) (DEVICE_TYPE >> 8), (byte) DEVICE_TYPE, 0, 0, VERSION_MAJOR, VERSION_MINOR }));
			}
			byte[] buf = new byte[4096];
			int count = 0;
			int n;
			while ((n = in.read(buf, count, buf.length - count)) >= 0) {
				count += n;
				while (count > 0) {
					int length = 1; // a byte that does not start a frame is skipped
					if (buf[0] == 0x02) {
						length = FrameCodec.completeLength(buf, count);
						if (length < 0) {
							break;
						}
					}
					byte[] frame = Arrays.copyOf(buf, length);
					System.arraycopy(buf, length, buf, 0, count - length);
					count -= length;
					if (length > 1) {
						synchronized (this) {
							send(s, answer(frame));
						}
					}
				}
			}
		}
		catch (IOException e) {
			log.info("Control connection ended: " + e.getMessage());
		}
		finally {
			try {
				s.close();
			}
			catch (IOException e) {
				log.debug(e);
			}
			if (connection == s) {
				connection = null;
			}
		}
	}

	private void pushStatus() {
		while (!serverSocket.isClosed()) {
			try {
				Thread.sleep(PUSH_PERIOD);
				Socket s = connection;
				synchronized (this) {
					if (s != null && player.isMoving()) {
						send(s, player.statusFrame());
					}
				}
			}
			catch (InterruptedException e) {
				return;
			}
			catch (IOException e) {
				log.debug("Status push failed: " + e.getMessage());
			}
		}
	}

	private void send(Socket s, byte[] bytes) throws IOException {
		log.debug("-> " + FrameCodec.hex(bytes));
		OutputStream out = s.getOutputStream();
		out.write(bytes);
		out.flush();
	}

	/**
	 * @return all the frames that answer one received frame
	 */
	private byte[] answer(byte[] frame) throws IOException {
		int opcode = FrameCodec.opcode(frame);
		byte[] p = FrameCodec.params(frame);
		log.debug("<- " + FrameCodec.hex(frame));
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		switch (opcode) {
		case 0x1153:
			reply.write(FrameCodec.frame(0x1154, new byte[] { (byte) options }));
			break;
		case 0x116A:
			reply.write(FrameCodec.frame(0x116B, new byte[] { (byte) cardMode }));
			break;
		case 0x116C:
			cardMode = (p[0] == 1) ? 1 : 0;
			log.info("Card mode " + (cardMode == 1 ? "record" : "playback"));
			reply.write(FrameCodec.ack());
			reply.write(FrameCodec.frame(0x116B, new byte[] { (byte) cardMode }));
			break;
		case 0x111E:
			reply.write(player.statusFrame());
			break;
		case 0x1194:
			reply.write(FrameCodec.stringFrame(0x1195, recordNameTag));
			break;
		case 0x1196:
			int end = 0;
			while (end < p.length && p[end] != 0) {
				end++;
			}
			recordNameTag = new String(p, 0, end, StandardCharsets.ISO_8859_1);
			reply.write(FrameCodec.ack());
			reply.write(FrameCodec.stringFrame(0x1195, recordNameTag));
			break;
		case 0x11B0:
			reply.write(FrameCodec.frame(0x11B1, ByteBuffer.allocate(4).putInt((int) library.partitionKiB())));
			break;
		case 0x11B2:
			int[] counts = library.fileCounts();
			reply.write(FrameCodec.frame(0x11B3, ByteBuffer.allocate(6).putShort((short) counts[0]).putShort((short) counts[1]).putShort((short) counts[2])));
			break;
		case 0x119B:
			ByteBuffer usage = ByteBuffer.allocate(32);
			for (long value : library.diskUsage()) {
				usage.putLong(value);
			}
			reply.write(FrameCodec.frame(0x119C, usage));
			break;
		case 0x119D:
			int clipUid = ByteBuffer.wrap(p).getShort() & 0xFFFF;
			ByteBuffer markers = ByteBuffer.allocate(34).putShort((short) clipUid);
			for (long value : library.fileMarkers(clipUid)) {
				markers.putLong(value);
			}
			reply.write(FrameCodec.frame(0x119E, markers));
			break;
		case 0x116D:
			ByteBuffer cut = ByteBuffer.wrap(p);
			int cutUid = cut.getShort() & 0xFFFF;
			int error = library.cut(cutUid, cut.getInt(), cut.getInt());
			reply.write(FrameCodec.ack());
			reply.write(FrameCodec.frame(0x1197, new byte[] { 100 }));
			reply.write(FrameCodec.frame(0x116E, ByteBuffer.allocate(4).putShort((short) cutUid).putShort((short) error)));
			break;
		case 0x1120:
			reply.write(FrameCodec.ack());
			vdcp(p, reply);
			break;
		case 0x0108: // option key: licensed options are never enabled by the stand-in
			log.warn("Option key refused for option " + p[0]);
			reply.write(FrameCodec.nack(2));
			break;
		default: // the plug-in's settings and questions; ACK for the 0x0010 comm test and anything else
			byte[] answer = settings.answer(opcode, p);
			if (answer == null) {
				answer = info.answer(opcode, p);
			}
			if (answer == null) {
				answer = queries.answer(opcode, p);
			}
			reply.write((answer != null) ? answer : FrameCodec.ack());
			break;
		}
		return reply.toByteArray();
	}

	/**
	 * Carries out a VDCP command (params of 0x1120: STX, byte count, CMD1, CMD2, data, checksum) and adds the
	 * resulting status. The port in CMD1's low nibble is ignored.
	 */
	private void vdcp(byte[] p, ByteArrayOutputStream reply) throws IOException {
		int command = ((p[2] & 0xF0) << 8) | (p[3] & 0xFF);
		switch (command) {
		case 0x1000: // stop
			if (player.isRecording()) {
				reply.write(player.postRecord());
				reply.write(FrameCodec.frame(0x1193, new byte[] { 100 }));
				player.finishRecording();
			}
			else {
				player.stop();
			}
			break;
		case 0x1001:
			player.play();
			break;
		case 0x1002:
			player.record(recordNameTag, cardMode == 1 && (options & OPTION_RECORD) != 0);
			break;
		case 0x1004: // still
			player.pause();
			break;
		case 0x1007: // jog by a number of frames
			player.jogBy(ByteBuffer.wrap(p, 4, 4).getInt());
			break;
		case 0x100B: // jog absolute
			player.jog(ByteBuffer.wrap(p, 4, 4).getInt());
			break;
		case 0x2024: // cue with data
			player.cue(clipListUid(p), false);
			break;
		case 0x2053: // cue and play
			player.cue(clipListUid(p), true);
			break;
		default:
			log.info("Unknown VDCP command " + Integer.toHexString(command));
			player.refuse(PlayerState.ERR_UNKNOWN_COMMAND);
			break;
		}
		reply.write(player.statusFrame());
	}

	/**
	 * The clip-list uid of a cue: 8 ASCII bytes, left-justified and space-padded; -1 if they are not a number.
	 */
	private static int clipListUid(byte[] p) {
		try {
			return Integer.parseInt(new String(p, 4, 8, StandardCharsets.ISO_8859_1).trim());
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}
}
