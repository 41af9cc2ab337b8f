/*
 * Stand-in for the HMP-1801 card (a device this machine lacks): what the card's Densite/iControl plug-in asks on
 * port 5200 about the card itself (card status and rear, serial number, CPU, memory and storage, hardware, Ethernet
 * link, reference and output status, record input), computed from this machine, the card's /media folder and settings.
 * Written from the plug-in's handlers (MTDensiteService_95: _0009, _0104, _1028, _102A, _1051, _1111, processInputStatus,
 * _1185, _1187, _1189; HMP1801_95: processCpuMsg, processHardwareMsg) and densite-plugin.md §3.
 */
package standin.card;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

import com.sun.management.OperatingSystemMXBean;

public class CardInfo {

	private static final Logger log = Logger.getLogger(CardInfo.class);

	/** Rear module code in the card status: 0, the card's DRP rear */
	private static final int REAR = 0;
	/** Ethernet link status: link down, 100BASE-T full duplex */
	private static final int LINK_DOWN = 0;
	private static final int LINK_100_FULL = 1;
	/** Input format reported when no video comes in */
	private static final int NO_INPUT = -1;
	private static final long MIB = 1024 * 1024;
	private static final long GIB = 1024 * MIB;

	private final File media;
	private final CardSettings settings;
	private final String serialNumber;

	public CardInfo(File media, CardSettings settings) {
		this.media = media;
		this.settings = settings;
		this.serialNumber = String.format("%08X", media.getAbsolutePath().hashCode());
	}

	/**
	 * @return the frame answering a question about the card, null if the opcode is not one of these questions
	 */
	public byte[] answer(int opcode, byte[] p) throws IOException {
		switch (opcode) {
		case 0x0008: // card status: LED (bits 3-4) all right, rear type (bits 0-2)
			return FrameCodec.frame(0x0009, new byte[] { REAR });
		case 0x0103:
			return FrameCodec.stringFrame(0x0104, serialNumber);
		case 0x1027:
			return FrameCodec.frame(0x1028, cpuStatus());
		case 0x1029:
			return FrameCodec.frame(0x102A, new byte[] { (byte) linkStatus() });
		case 0x1050:
			return FrameCodec.frame(0x1051, hardware());
		case 0x1110: // reference input (none), external reference and URS (absent), output format, reference mismatch (none)
			return FrameCodec.frame(0x1111, new byte[] { 0, 0, 0, MediaLibrary.RECORD_FORMAT, 0 });
		case 0x1184: // record input format
			return FrameCodec.frame(0x1185, new byte[] { NO_INPUT });
		case 0x1186: // audio group presence (4) and non-PCM channels (2 bytes) of the input: none
			return FrameCodec.frame(0x1187, new byte[6]);
		case 0x1188: // AFD, Dolby, timecode (2), CC (2), name dropper (2) in the input: none
			return FrameCodec.frame(0x1189, new byte[8]);
		default:
			return null;
		}
	}

	/**
	 * CPU load (%), load averages over 1, 5 and 15 minutes (x100), memory used (%), system storage used (%), media
	 * storage used (%), 0, boot storage used (%), low memory (free media space under the threshold), out of memory.
	 */
	private byte[] cpuStatus() {
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		ByteBuffer b = ByteBuffer.allocate(14);
		b.put((byte) percent(Math.max(0, os.getCpuLoad())));
		for (double load : loadAverages(os)) {
			b.putShort((short) Math.min(0xFFFF, Math.round(load * 100)));
		}
		b.put((byte) percent(1 - (double) os.getFreeMemorySize() / os.getTotalMemorySize()));
		File system = new File("/");
		b.put((byte) used(system));
		b.put((byte) used(media));
		b.put((byte) 0);
		b.put((byte) used(system));
		int free = 100 - used(media);
		b.put((byte) ((free < settings.value(CardSettings.OP_LOW_MEMORY_THRESHOLD)) ? 1 : 0));
		b.put((byte) ((media.getUsableSpace() == 0) ? 1 : 0));
		return b.array();
	}

	/**
	 * RAM (MiB), system storage (GiB), 0, media partition (GiB), 0..., and the flag saying the sizes are in GiB.
	 */
	private byte[] hardware() {
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		ByteBuffer b = ByteBuffer.allocate(15);
		b.putShort((short) Math.min(0xFFFF, os.getTotalMemorySize() / MIB));
		b.putShort((short) Math.min(0xFFFF, new File("/").getTotalSpace() / GIB));
		b.putShort((short) 0);
		b.putShort((short) Math.min(0xFFFF, media.getTotalSpace() / GIB));
		b.put(14, (byte) 1);
		return b.array();
	}

	/**
	 * The link of this machine's loopback interface: down, or up at the speed set (autonegotiation: 100 Mb/s full).
	 */
	private int linkStatus() {
		try {
			NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
			if (lo == null || !lo.isUp()) {
				return LINK_DOWN;
			}
		}
		catch (IOException e) {
			log.warn("Cannot read the loopback interface", e);
			return LINK_DOWN;
		}
		int speed = settings.value(CardSettings.OP_ETH_SPEED);
		return (speed == 0) ? LINK_100_FULL : speed;
	}

	/**
	 * The load averages of /proc/loadavg, or the JVM's one-minute average three times.
	 */
	private static double[] loadAverages(OperatingSystemMXBean os) {
		try {
			String[] f = new String(Files.readAllBytes(Paths.get("/proc/loadavg")), StandardCharsets.US_ASCII).trim().split("\\s+");
			return new double[] { Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]) };
		}
		catch (IOException e) {
			double load = Math.max(0, os.getSystemLoadAverage());
			return new double[] { load, load, load };
		}
	}

	private static int used(File f) {
		long total = f.getTotalSpace();
		return (total == 0) ? 0 : percent(1 - (double) f.getUsableSpace() / total);
	}

	private static int percent(double fraction) {
		return (int) Math.round(Math.max(0, Math.min(1, fraction)) * 100);
	}
}
