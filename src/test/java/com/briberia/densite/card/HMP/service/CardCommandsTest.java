package com.briberia.densite.card.HMP.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briberia.densite.card.HMP.ServiceFixture;
import com.briberia.densite.core.common.MTDensiteCommand;

/**
 * The bytes the service sends the card for a parameter request (SET through the host's setParameter).
 */
public class CardCommandsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServiceFixture host;

	@Before
	public void startService() throws Exception {
		host = new ServiceFixture(tmp.getRoot(), "hmp-slot3");
		host.startInPlayback();
	}

	@After
	public void stopService() {
		host.stop();
	}

	@Test
	public void vdcpCommandsEndWithTheirTwosComplementChecksum() {
		// cue with data: 8 ASCII bytes of the clip-list UID, space padded; checksum -(CMD1 + CMD2 + data)
		assertSent("vdcpCmdCue", 1234, 0x1120, 0x11, 0x20, 0x02, 0x0A, 0x20, 0x24, '1', '2', '3', '4', ' ', ' ', ' ', ' ', 0x72);
		assertSent("vdcpCmdCue&Play", 77, 0x1120, 0x11, 0x20, 0x02, 0x0A, 0x20, 0x53, '7', '7', ' ', ' ', ' ', ' ', ' ', ' ', 0x5F);
		// jog by 300 frames: 4-byte offset, then the checksum
		assertSent("jogRecord", 300, 0x1120, 0x11, 0x20, 0x02, 0x06, 0x10, 0x07, 0x00, 0x00, 0x01, 0x2C, 0xBC);
		assertVdcpState("vdcpCmdPlay", 0x01, 0xEF);
		assertVdcpState("vdcpCmdPause", 0x04, 0xEC);
		assertVdcpState("vdcpCmdStop", 0x00, 0xF0);
	}

	@Test
	public void optionKeyIsSentOnlyForEightHexDigits() {
		assertSent("dAudOptionKeys", "0A1B2C3D", 0x0108, 0x01, 0x08, 0, 0x0A, 0x1B, 0x2C, 0x3D);
		assertSent("dRecOptionKeys", "ff00e1d2", 0x0108, 0x01, 0x08, 2, 0xFF, 0x00, 0xE1, 0xD2);
		host.service.setParameter("dFillKeyOptionKeys", "SET", "0A1B2C3");
		host.service.setParameter("d3DOptionKeys", "SET", "0A1B2C3D4");
		assertTrue(host.service.takePendingCommands().isEmpty());
	}

	@Test
	public void audioGroupEnableSendsTheAudioConfigWithTheOtherGroupsKept() {
		host.reply(0x114C, 1, 0, 0, 1);
		assertEquals(Boolean.TRUE, host.value("aGrpEnable-0"));
		assertEquals(Boolean.TRUE, host.value("aGrpEnable-3"));

		assertSent("aGrpEnable-1", Boolean.TRUE, 0x114D, 0x11, 0x4D, 1, 1, 0, 1);
	}

	private void assertVdcpState(String key, int cmd2, int checksum) {
		host.service.setParameter(key, "SET", 1);
		List<MTDensiteCommand> sent = host.service.takePendingCommands();
		assertEquals(1, sent.size());
		assertEquals(0x1120, sent.get(0).opcode);
		// the VDCP frame; the service pads the message with zeros to 15 bytes
		assertArrayEquals(key, bytes(0x11, 0x20, 0x02, 0x02, 0x10, cmd2, checksum), Arrays.copyOf(sent.get(0).message, 7));
	}

	private void assertSent(String key, Object value, int opcode, int... message) {
		host.service.setParameter(key, "SET", value);
		List<MTDensiteCommand> sent = host.service.takePendingCommands();
		assertEquals(key, 1, sent.size());
		assertEquals(key, opcode, sent.get(0).opcode);
		assertArrayEquals(key, bytes(message), sent.get(0).message);
	}

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}
}
