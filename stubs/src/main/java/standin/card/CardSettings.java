/*
 * Stand-in for the HMP-1801 card (a device this machine lacks): the settings the card's Densite/iControl plug-in reads
 * and writes on port 5200 (reference and timing, default clip, audio routing, output 2, ANC insertion, freeze, thumbnail
 * and meter configuration, alarm LEDs, GPI, record settings, serial protocol, network, host name), its five user presets
 * and its factory settings.
 * Written from the plug-in's handlers and setters (MTDensiteService_95: _1007, _1013, _104E, _10A1, _1116, _1119,
 * _111C, _1125, _1128, _1141, _1149, _114C, _1159, _1165, _1168, _1170 ... _11A8, setParam, loadFactory, loadConfig,
 * saveConfig, getReceptionOpcode) and densite-plugin.md §3.
 */
package standin.card;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Each setting is read with one opcode, reported with another and written with a third (GET, value, SET); a GET is
 * answered with the stored value, a SET is stored and answered with ACK and the new value (the plug-in builds its next
 * SET from the last value reported). An indexed setting (per output format, alarm, GPI, ...) has one value per index,
 * its first byte being the index. Loading a preset or the factory settings reports every value.
 */
public class CardSettings {

	private static final Logger log = Logger.getLogger(CardSettings.class);

	/** GET opcode, value opcode, SET opcode, number of indexes (0: not indexed), default value */
	private static final Object[][] SETTINGS = {
			{ 0x1124, 0x1125, 0x1126, 0, new byte[] { 0 } }, // reference source
			{ 0x1127, 0x1128, 0x1129, 0, new byte[] { 0 } }, // URS format
			{ 0x1118, 0x1119, 0x111A, 0, frameTimings() }, // frame sync timing of each output format
			{ 0x1115, 0x1116, 0x1117, 0, new byte[] { -1, -1 } }, // default clip list: none
			{ 0x114B, 0x114C, 0x114D, 0, new byte[4] }, // audio group enables
			{ 0x1148, 0x1149, 0x114A, 0, new byte[16] }, // audio source of each output channel
			{ 0x1158, 0x1159, 0x115A, 6, new byte[5] }, // key offsets of each output format
			{ 0x1167, 0x1168, 0x1169, 0, new byte[] { 0 } }, // output 2 source
			{ 0x1164, 0x1165, 0x1166, 0, new byte[] { 0 } }, // AFD insertion
			{ 0x1190, 0x1191, 0x1192, 2, videoMetadata() }, // ANC insertion: flags and lines
			{ 0x118D, 0x118E, 0x118F, 0, new byte[] { 0 } }, // freeze mode
			{ 0x1000, 0x1001, 0x1002, 0, new byte[5] }, // thumbnail configuration
			{ 0x10A0, 0x10A1, 0x10A2, 0, new byte[5] }, // audio meter configuration
			{ 0x111B, 0x111C, 0x111D, 5, new byte[3] }, // LED level of each alarm
			{ 0x1012, 0x1013, 0x1014, 6, new byte[5] }, // GPI inputs: command and clip list
			{ 0x116F, 0x1170, 0x1171, 0, new byte[] { 1, 1 } }, // SD and HD record bit rates (from 1)
			{ 0x1172, 0x1173, 0x1174, 0, new byte[9] }, // audio capture and record audio sources
			{ 0x1175, 0x1176, 0x1177, 0, new byte[] { 0, 1 } }, // Dolby metadata extraction and its SDID (from 1)
			{ 0x1178, 0x1179, 0x117A, 0, new byte[] { 0 } }, // closed captions extraction
			{ 0x117B, 0x117C, 0x117D, 0, new byte[] { 0 } }, // timecode extraction
			{ 0x117E, 0x117F, 0x1180, 0, new byte[] { 0 } }, // AFD extraction
			{ 0x1181, 0x1182, 0x1183, 0, new byte[] { 0 } }, // low memory threshold (% free)
			{ 0x119F, 0x11A0, 0x11A1, 0, new byte[] { 0 } }, // name dropper extraction
			{ 0x11A7, 0x11A8, 0x11A9, 0, new byte[] { 0 } }, // serial protocol: 0 Oxtel, 1 VDCP
			{ 0x104D, 0x104E, 0x104F, 0, new byte[] { 0 } }, // Ethernet speed: 0 autonegotiate
			{ 0x1006, 0x1007, 0x1008, 0, loopback() }, // IP address, mask, gateway, MAC
			{ 0x1140, 0x1141, 0x1142, 0, hostName() }, // host name
	};

	public static final int OP_ETH_SPEED = 0x104E;
	public static final int OP_LOW_MEMORY_THRESHOLD = 0x1182;
	private static final int OP_NETWORK = 0x1007;
	private static final int OP_HOST_NAME = 0x1141;
	private static final int OP_FRAME_TIMING = 0x1119;

	private static final int OP_RESET_NETWORK = 0x1009;
	private static final int OP_LOAD_FACTORY = 0x001C;
	private static final int OP_LOAD_PRESET = 0x1133;
	private static final int OP_SAVE_PRESET = 0x1134;
	private static final int PRESETS = 5;

	/** Values by value opcode and index */
	private final Map<Integer, byte[][]> values = new HashMap<Integer, byte[][]>();
	private final Map<Integer, Map<Integer, byte[][]>> presets = new HashMap<Integer, Map<Integer, byte[][]>>();

	public CardSettings() {
		for (Object[] s : SETTINGS) {
			values.put((Integer) s[1], initial(s));
		}
	}

	/**
	 * The first byte of a setting (not indexed), by its value opcode.
	 */
	public synchronized int value(int valueOpcode) {
		return values.get(valueOpcode)[0][0];
	}

	/**
	 * @return the frames answering a GET or SET of a setting, a preset or factory load or save, or a network reset;
	 *         null for any other opcode
	 */
	public synchronized byte[] answer(int opcode, byte[] p) throws IOException {
		for (Object[] s : SETTINGS) {
			int valueOpcode = (Integer) s[1];
			byte[][] value = values.get(valueOpcode);
			if (opcode == (Integer) s[0]) {
				return FrameCodec.frame(valueOpcode, value[(value.length > 1) ? p[0] : 0]);
			}
			if (opcode == (Integer) s[2]) {
				int index = (value.length > 1) ? p[0] : 0;
				set(valueOpcode, value, index, p);
				return acknowledge(valueOpcode, value[index]);
			}
		}
		switch (opcode) {
		case OP_RESET_NETWORK:
			values.put(OP_NETWORK, new byte[][] { loopback() });
			log.info("Network settings reset");
			return acknowledge(OP_NETWORK, values.get(OP_NETWORK)[0]);
		case OP_SAVE_PRESET:
			presets.put(p[0] % PRESETS, copy(values));
			log.info("User preset " + p[0] + " saved");
			return FrameCodec.ack();
		case OP_LOAD_PRESET:
			return load(presets.get(p[0] % PRESETS), "user preset " + p[0]);
		case OP_LOAD_FACTORY:
			Map<Integer, byte[][]> factory = new HashMap<Integer, byte[][]>();
			for (Object[] s : SETTINGS) {
				factory.put((Integer) s[1], initial(s));
			}
			return load(factory, "factory settings");
		default:
			return null;
		}
	}

	/**
	 * Stores the params of a SET: the value of one index (a shorter SET leaves the rest), the timing of one format,
	 * the address, mask and gateway, or the whole value.
	 */
	private void set(int valueOpcode, byte[][] value, int index, byte[] p) {
		if (value.length > 1) {
			System.arraycopy(p, 0, value[index], 0, Math.min(p.length, value[index].length));
		}
		else if (valueOpcode == OP_FRAME_TIMING) { // LUT index, format, vertical, horizontal
			System.arraycopy(p, 2, value[0], 2 + 4 * p[1], 4);
		}
		else if (valueOpcode == OP_NETWORK) { // address, mask, gateway, then a flag
			System.arraycopy(p, 0, value[0], 0, 12);
		}
		else {
			value[0] = p.clone();
		}
		log.info("Setting " + Integer.toHexString(valueOpcode) + " = " + FrameCodec.hex(p));
	}

	/**
	 * ACK, then the new value, as the card reports a change.
	 */
	private static byte[] acknowledge(int valueOpcode, byte[] value) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(FrameCodec.ack());
		reply.write(FrameCodec.frame(valueOpcode, value));
		return reply.toByteArray();
	}

	/**
	 * Puts a preset (every setting but the network ones) into effect and reports every value.
	 */
	private byte[] load(Map<Integer, byte[][]> preset, String name) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(FrameCodec.ack());
		if (preset == null) {
			log.info("No " + name + " saved");
			return reply.toByteArray();
		}
		for (Map.Entry<Integer, byte[][]> e : preset.entrySet()) {
			if (e.getKey() != OP_NETWORK && e.getKey() != OP_HOST_NAME) {
				values.put(e.getKey(), copy(e.getValue()));
				for (byte[] v : e.getValue()) {
					reply.write(FrameCodec.frame(e.getKey(), v));
				}
			}
		}
		log.info("Loaded " + name);
		return reply.toByteArray();
	}

	private static byte[][] initial(Object[] s) {
		byte[] value = (byte[]) s[4];
		int count = Math.max(1, (Integer) s[3]);
		byte[][] values = new byte[count][];
		for (int i = 0; i < count; i++) {
			values[i] = value.clone();
			if ((Integer) s[3] > 0) {
				values[i][0] = (byte) i;
			}
		}
		return values;
	}

	private static Map<Integer, byte[][]> copy(Map<Integer, byte[][]> values) {
		Map<Integer, byte[][]> copy = new HashMap<Integer, byte[][]>();
		for (Map.Entry<Integer, byte[][]> e : values.entrySet()) {
			copy.put(e.getKey(), copy(e.getValue()));
		}
		return copy;
	}

	private static byte[][] copy(byte[][] value) {
		byte[][] copy = new byte[value.length][];
		for (int i = 0; i < value.length; i++) {
			copy[i] = value[i].clone();
		}
		return copy;
	}

	/**
	 * Frame sync timing as reported for all formats: 0, 0xFF, then vertical and horizontal delay (2 bytes each) of
	 * each of the 6 output formats.
	 */
	private static byte[] frameTimings() {
		byte[] b = new byte[2 + 6 * 4];
		b[1] = -1;
		return b;
	}

	/**
	 * ANC insertion of one output: index, insertion flags (AFD mode, Dolby, timecode, CC, name dropper: all off), the
	 * AFD and Dolby lines of the 6 formats, the Dolby packet SDID, the timecode lines (525, 625, HD) and the timecode
	 * duplicate, at the card's default lines.
	 */
	private static byte[] videoMetadata() {
		return new byte[] { 0, 0, 12, 10, 11, 11, 11, 11, 12, 8, 10, 10, 10, 10, 1, 14, 19, 9, 0 };
	}

	/**
	 * Address, mask, gateway (none) and MAC address of this machine's loopback interface.
	 */
	private static byte[] loopback() {
		byte[] b = new byte[18];
		try {
			// The card reports its own address, mask, gateway and MAC; this stub reports this
			// machine's loopback address instead, with no gateway, and leaves zeros where the
			// loopback interface gives no mask or no 6-byte MAC.
			InetAddress address = InetAddress.getLoopbackAddress();
			NetworkInterface lo = NetworkInterface.getByInetAddress(address);
			System.arraycopy(address.getAddress(), 0, b, 0, 4);
			for (InterfaceAddress a : (lo == null) ? Arrays.<InterfaceAddress> asList() : lo.getInterfaceAddresses()) {
				if (a.getAddress().equals(address)) {
					int mask = (a.getNetworkPrefixLength() == 0) ? 0 : -1 << (32 - a.getNetworkPrefixLength());
					b[4] = (byte) (mask >> 24);
					b[5] = (byte) (mask >> 16);
					b[6] = (byte) (mask >> 8);
					b[7] = (byte) mask;
				}
			}
			byte[] mac = (lo == null) ? null : lo.getHardwareAddress();
			if (mac != null && mac.length == 6) {
				System.arraycopy(mac, 0, b, 12, 6);
			}
		}
		catch (IOException e) {
			log.warn("Cannot read the loopback interface", e);
		}
		return b;
	}

	/**
	 * This machine's host name (at most 60 characters) and its 0x00 terminator.
	 */
	private static byte[] hostName() {
		String name;
		try {
			// The card reports its own host name; this stub reports this machine's name, or the
			// fixed fallback when it cannot be resolved.
			name = InetAddress.getLocalHost().getHostName();
		}
		catch (IOException e) {
			name = "hmp-standin";
		}
		byte[] ascii = ((name.length() > 60) ? name.substring(0, 60) : name).getBytes(StandardCharsets.ISO_8859_1);
		return Arrays.copyOf(ascii, ascii.length + 1);
	}
}
