/*
 * Stand-in for the HMP-1801 card (a device this machine lacks): builds and cuts the port 5200 frames.
 * Written from the program's callers (comm.DensiteManager) and card-protocol.md §2.1.
 */
package standin.card;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Port 5200 frame format: STX, destination id, source id, LEN (opcode + params), opcode (2 bytes, big-endian),
 * params, checksum = plain sum of all previous bytes & 0xFF.
 */
public class FrameCodec {

	public static final int OP_ACK = 0x0000;
	public static final int OP_NACK = 0x0001;

	/** Ids written in bytes 1 and 2 of every frame the card sends; byte 2 is the slot the program shows. */
	private static final byte DESTINATION_ID = 0x00;
	private static final byte SOURCE_ID = 0x05;

	/**
	 * Builds a frame.
	 * @param opcode the 16-bit opcode
	 * @param params the parameter bytes (at most 61)
	 * @return the frame with its checksum
	 */
	public static byte[] frame(int opcode, byte[] params) {
		byte[] f = new byte[params.length + 7];
		f[0] = 0x02;
		f[1] = DESTINATION_ID;
		f[2] = SOURCE_ID;
		f[3] = (byte) (params.length + 2);
		f[4] = (byte) (opcode >> 8);
		f[5] = (byte) opcode;
		System.arraycopy(params, 0, f, 6, params.length);
		int sum = 0;
		for (int i = 0; i < f.length - 1; i++) {
			sum += f[i] & 0xFF;
		}
		f[f.length - 1] = (byte) sum;
		return f;
	}

	public static byte[] ack() {
		return frame(OP_ACK, new byte[0]);
	}

	/**
	 * @param reason 0 checksum, 1 busy, 2 unknown command
	 */
	public static byte[] nack(int reason) {
		return frame(OP_NACK, new byte[] { (byte) reason });
	}

	/**
	 * A frame carrying an ASCII string followed by its 0x00 terminator.
	 */
	public static byte[] stringFrame(int opcode, String text) {
		byte[] ascii = text.getBytes(StandardCharsets.ISO_8859_1);
		byte[] params = new byte[ascii.length + 1];
		System.arraycopy(ascii, 0, params, 0, ascii.length);
		return frame(opcode, params);
	}

	/**
	 * A frame whose params are the bytes written into a big-endian buffer.
	 */
	public static byte[] frame(int opcode, ByteBuffer params) {
		return frame(opcode, params.array());
	}

	/**
	 * Length of the whole frame starting at buf[0], or -1 while fewer bytes than that are buffered.
	 */
	public static int completeLength(byte[] buf, int count) {
		if (count < 4) {
			return -1;
		}
		int total = (buf[3] & 0x3F) + 5;
		return (count >= total) ? total : -1;
	}

	public static int opcode(byte[] frame) {
		return ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
	}

	/**
	 * The params of a frame (between the opcode and the checksum).
	 */
	public static byte[] params(byte[] frame) {
		byte[] p = new byte[frame.length - 7];
		System.arraycopy(frame, 6, p, 0, p.length);
		return p;
	}

	/**
	 * Hex text of some bytes, for the log.
	 */
	public static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X ", b & 0xFF));
		}
		return sb.toString().trim();
	}
}
