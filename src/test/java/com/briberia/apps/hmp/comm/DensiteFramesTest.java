/*
 * Builds a DensiteManager and sets its private destination and source IDs by reflection, so its
 * frames carry the card's identity. The private densiteQueue is taken the same way, and each
 * command's frame is read back from it as spaced upper-case hex. A separate check fills both
 * checksum bytes of a bare frame.
 */
package com.briberia.apps.hmp.comm;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import com.briberia.apps.hmp.tools.MTQueue;

/**
 * The frames DensiteManager builds for the commands of the Playback and Record tabs and the clip list editor
 * (VDCP pass-through and Densite requests), byte for byte as card-protocol.md 2.4 gives them for a card that
 * introduced itself as 00 05, with both checksums.
 */
public class DensiteFramesTest {

	private DensiteManager densite;
	private MTQueue sent;

	@Before
	public void identifyAsTheCard() throws Exception {
		densite = new DensiteManager("127.0.0.1");
		set("destinationID", (byte) 0x00);
		set("sourceID", (byte) 0x05);
		// Read after the IDs are set; every command below puts its frame on this queue.
		sent = (MTQueue) field("densiteQueue").get(densite);
	}

	@Test
	public void vdcpCommandsCarryTheirBytesAndBothChecksums() throws Exception {
		// Each command is followed by its own assertFrame, so every frame is read in the order it
		// was sent.
		densite.cue(0, 1234);
		assertFrame("02 00 05 0F 11 20 02 0A 20 24 31 32 33 34 20 20 20 20 72 53");
		densite.cueplay(0, 77);
		assertFrame("02 00 05 0F 11 20 02 0A 20 53 37 37 20 20 20 20 20 20 5F 53");
		densite.play(0);
		assertFrame("02 00 05 07 11 20 02 02 10 01 EF 43");
		densite.pause(0);
		assertFrame("02 00 05 07 11 20 02 02 10 04 EC 43");
		densite.stop(0);
		assertFrame("02 00 05 07 11 20 02 02 10 00 F0 43");
		densite.record(0);
		assertFrame("02 00 05 07 11 20 02 02 10 02 EE 43");
		densite.jogAbsolute(300);
		assertFrame("02 00 05 0B 11 20 02 06 10 0B 00 00 01 2C B8 4B");
	}

	@Test
	public void cardRequestsCarryTheirParameters() throws Exception {
		densite.setCardMode(1);
		assertFrame("02 00 05 03 11 6C 01 88");
		densite.setRecordNameTag("CLIP_A");
		assertFrame("02 00 05 09 11 96 43 4C 49 50 5F 41 00 7F");
		densite.getFileMarkersForClip(0x1234);
		assertFrame("02 00 05 04 11 9D 12 34 FF");
		densite.cut(42, 10, 200);
		assertFrame("02 00 05 0C 11 6D 00 2A 00 00 00 0A 00 00 00 C8 8D");
	}

	@Test
	public void checksumsAreComputedOverTheirOwnBytes() {
		// The last two bytes are empty slots for the checksums; the other bytes are those of the
		// jogAbsolute frame above.
		byte[] frame = bytes("02 00 05 0B 11 20 02 06 10 0B 00 00 01 2C 00 00");
		// The VDCP checksum is written first, so the Densite checksum taken next sees it in place,
		// as in the full frame.
		DensiteManager.generateVDCPChecksum(frame);
		assertEquals((byte) 0xB8, frame[frame.length - 2]);
		DensiteManager.generateDensiteChecksum(frame);
		assertEquals((byte) 0x4B, frame[frame.length - 1]);
	}

	private void assertFrame(String expected) throws Exception {
		assertEquals(expected, hex((byte[]) sent.get(1000)));
	}

	private void set(String name, byte value) throws Exception {
		field(name).setByte(densite, value);
	}

	/**
	 * getDeclaredField finds fields declared on DensiteManager itself, private ones included;
	 * setAccessible lifts the access check.
	 */
	private static Field field(String name) throws Exception {
		Field f = DensiteManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * "0B" gives 11; pairs above 7F wrap, so "EF" gives the byte -17.
	 */
	static byte[] bytes(String hex) {
		String[] parts = hex.split(" ");
		byte[] b = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			b[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return b;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			// The mask stops sign extension, so byte -17 prints as "EF" rather than "FFFFFFEF".
			s.append(s.length() > 0 ? " " : "").append(String.format("%02X", x & 0xFF));
		}
		return s.toString();
	}
}
