package com.briberia.densite.card.HMP.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briberia.apps.hmp.CardFixture;
import com.briberia.densite.card.HMP.data.ClipMetadata;
import com.briberia.densite.card.HMP.data.RootNode;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTServiceProxy;
import com.briberia.icontrol.service.MTStatusInfo;

import examples.PluginHost;

/**
 * The plug-in's jobs against the stand-in card, its service joined to the card as the example PluginHost does the
 * host's part: what the service publishes is what the panel shows, its setParameter is what the panel asks.
 */
public class PluginHostJobsTest {

	/**
	 * Upper bound in milliseconds for each await; until then await keeps calling host.exchange().
	 */
	private static final long TIMEOUT = 15000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CardFixture card;
	private MTServiceProxy proxy;
	private PluginHost host;

	@Before
	public void connect() throws Exception {
		System.setProperty("hmp.standin.dir", tmp.getRoot().getPath());
		card = new CardFixture();
		card.card.start();
		reconnect();
	}

	@After
	public void disconnect() throws Exception {
		host.close();
		card.card.stop();
		// Cleared so the folder of this test does not carry over to later tests in the same JVM.
		System.clearProperty("hmp.standin.dir");
	}

	@Test
	public void cardStatusIsShownAndOptionKeysAreRefused() throws Exception {
		assertEquals(0, value("dRearType"));
		// Four hex digits, a dash, four hex digits.
		assertTrue(((String) value("serialNumber")).matches("\\p{XDigit}{4}-\\p{XDigit}{4}"));
		byte[] cpu = (byte[]) value("dCpMsg");
		long total = card.media.getTotalSpace();
		// Byte 9 is the used share of the media in percent, checked to within 1: 100 GiB total
		// with 75 usable gives 25.
		assertEquals(100.0 * (total - card.media.getUsableSpace()) / total, cpu[9], 1.0);
		byte[] hardware = (byte[]) value("dHardConfig");
		// Bytes 6 and 7 hold the total size in GiB, big-endian: 500 GiB gives 0x01, 0xF4.
		assertEquals(total >> 30, ((hardware[6] & 0xFF) << 8) | (hardware[7] & 0xFF));

		set("dRecOptionKeys", "0123ABCD");
		// A new host shows what the card kept rather than what was last sent; a refused key leaves
		// the status at 0.
		reconnect();
		assertEquals(0, value("dRecOptionStatus"));
	}

	@Test
	public void networkSettingsStayOnTheCard() throws Exception {
		assertEquals("127.0.0.1", value("dIPAddress"));
		assertEquals("255.0.0.0", value("dIPMask"));
		assertEquals(InetAddress.getLocalHost().getHostName(), value("dHostName"));
		assertEquals(1, value("dEthPortStatus2"));

		set("dHostName", "hmp-studio-2");
		set("dIPAddress", new byte[][] { { 10, 1, 2, 3 }, { (byte) 255, (byte) 255, 0, 0 }, { 10, 1, 2, (byte) 254 } });
		set("dEthSpeed", 3);
		reconnect();
		assertEquals("hmp-studio-2", value("dHostName"));
		assertEquals("10.1.2.3", value("dIPAddress"));
		assertEquals("10.1.2.254", value("dIPGateway"));
		assertEquals(3, value("dEthPortStatus2"));
	}

	@Test
	public void recordModeShowsTheRecordSettingsTheCardKeeps() throws Exception {
		set("cardMode", 1);
		// Waits for more exchanges than set() makes; memThresh at 0 shows the record settings have
		// arrived as well as the mode.
		await("record mode and its settings", () -> Objects.equals(1, value("cardMode")) && Objects.equals(0, value("memThresh")));
		assertEquals("Recorded By HMP", value("fnamelbl"));
		set("memThresh", 20);
		reconnect();
		assertEquals(1, value("cardMode"));
		assertEquals(20, value("memThresh"));
		set("cardMode", 0);
		// Waits until playback mode is confirmed before the card is stopped.
		await("playback mode", () -> Objects.equals(0, value("cardMode")));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void clipListsAndTheirPropertiesAreShown() throws Exception {
		// Clip lists are keyed by list ID, and list 401 holds clip 301.
		RootNode list = ((Map<Integer, RootNode>) value("clipLst")).get(401);
		assertEquals("Test list", list.mName);
		assertEquals(301, (int) list.mElement.get(0));
		assertEquals("Clip 301", ((Map<Integer, String>) value("clipNameInfo")).get(301));
		assertEquals("1", ((Map<Integer, Properties>) value("clipLstInf")).get(401).getProperty("CLIP_NUM"));
		Properties clip = ((Map<Integer, Properties>) value("dClipInf_")).get(301);
		assertEquals("3", clip.getProperty("VIDEO_FORMAT"));
		assertEquals("150", clip.getProperty("OVERALL_DURATION"));

		set("dVatInf", 101);
		set("dAatInf", 201);
		set("dMetaPresInf", 301);
		assertEquals("Test video", ((Map<Integer, Properties>) value("dVatInf")).get(101).getProperty("DESCRIPTION"));
		assertEquals("Test audio", ((Map<Integer, Properties>) value("dAatInf")).get(201).getProperty("DESCRIPTION"));
		assertFalse(((Map<Integer, ClipMetadata>) value("dMetaPresInf")).get(301).isAfdPresence());
	}

	@Test
	public void playbackCommandsReachTheCard() throws Exception {
		set("vdcpCmdCue", "401");
		// Flag 0 is cued, and index 7, the cued clip list, must read 401.
		awaitStatus("cued", 0, 7, 401);
		set("jogRecord", 25);
		awaitStatus("paused after the jog", 2);
		assertEquals("00:00:01.00", value("vPlaybackDura"));
		set("vdcpCmdPlay", null);
		awaitStatus("playing", 1, 6, 401);
		assertEquals("Test list", value("dLoadedClipListName"));
		set("vdcpCmdPause", null);
		awaitStatus("paused", 2);
		set("vdcpCmdStop", null);
		awaitStatus("stopped", 3);
		set("vdcpCmdCue&Play", "401");
		awaitStatus("cued and playing", 1, 6, 401);
	}

	@Test
	public void statusTextsShowTheCardsAnswer() throws Exception {
		set("vdcpCmdCue", "999");
		// Clip 999 is not on the card, so it stays stopped (flag 3) with status code 4 at index 8.
		awaitStatus("stopped: invalid clip", 3, 8, 4);
		assertEquals("Clip Stopped", statusText("vCueStatus"));
		set("vdcpCmdCue", "401");
		awaitStatus("cued", 0, 8, 0);
		assertEquals("Clip Cued", statusText("vCueStatus"));
	}

	@Test
	public void playbackSettingsStayOnTheCard() throws Exception {
		set("vAfdInsertion", 1);
		set("tcInsert", 1);
		set("aBusSelSrcACH-2", 4);
		set("aGrpEnable-1", true);
		set("avRefOrigin", 3);
		set("vVOutTiming0", 100);
		set("gpiCmd-0", 3);
		set("dDefaultClip", "[0401]Test list");
		set("dProtocolSelect", 1);
		reconnect();
		assertEquals("ANC: AFD insertion", 1, value("vAfdInsertion"));
		assertEquals("ANC: timecode insertion", 1, value("tcInsert"));
		assertEquals("audio: channel 3 from input 4", 4, value("aBusSelSrcACH-2"));
		assertEquals("audio: group 2", true, value("aGrpEnable-1"));
		assertEquals("reference: internal", 3, value("avRefOrigin"));
		assertEquals("timing", 100, value("vVOutTiming0"));
		assertEquals("GPI 1: play", 3, value("gpiCmd-0"));
		assertEquals("[0401]Test list", value("dDefaultClip"));
		assertEquals("serial protocol: VDCP", 1, value("dProtocolSelect"));
	}

	@Test
	public void presetsAndFactorySettingsComeBack() throws Exception {
		set("avRefOrigin", 3);
		set("dUserMode", 1);
		set("dSaveConfig", 1);
		set("avRefOrigin", 1);
		set("dLoadConfig", 1);
		// dUserMode 1 is preset 2. The saved avRefOrigin of 3 must replace the 1 set after saving.
		await("user preset 2 loaded", () -> Objects.equals(3, value("avRefOrigin")));
		set("dLoadFactory", 1);
		await("factory settings loaded", () -> Objects.equals(0, value("avRefOrigin")));
	}

	/**
	 * A new host and service for the card, as when the panel is opened again; returns once the library is loaded.
	 */
	private void reconnect() throws IOException {
		// Null only on the first call from connect().
		if (host != null) {
			host.close();
		}
		proxy = new MTServiceProxy();
		host = new PluginHost("127.0.0.1", proxy);
		// The clip name table being published is taken as the sign that the library has loaded.
		await("the library", () -> value("clipNameInfo") != null);
	}

	/**
	 * A request of the panel, carried to the card, and the card's answer back.
	 */
	private void set(String key, Object value) throws Exception {
		proxy.setParameter(key, "SET", value);
		// The first exchange carries the request to the card and the second brings its answer
		// back; requests that need more rounds need await.
		host.exchange();
		host.exchange();
	}

	private void await(String what, BooleanSupplier condition) throws IOException {
		long end = System.currentTimeMillis() + TIMEOUT;
		// The condition is checked before the first exchange, so a condition that already holds
		// costs no exchange.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			host.exchange();
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/**
	 * Waits until the playback status (vdcpCmd: cued, playing, paused, stopped, recording, post-record, clip list,
	 * cued clip list, status code) has 1 at flag and, when given, expected at index.
	 */
	private void awaitStatus(String what, int flag, int... indexAndExpected) throws IOException {
		await(what, () -> {
			int[] status = (int[]) value("vdcpCmd");
			// Null until vdcpCmd is first published. With no index only the flag is checked, and
			// any values after the first pair are ignored.
			return status != null && status[flag] == 1 && (indexAndExpected.length == 0 || status[indexAndExpected[0]] == indexAndExpected[1]);
		});
	}

	private String statusText(String key) {
		// The parameter's current value indexes the status table of its "_INFO" parameter.
		return ((MTStatusInfo) value(key + "_INFO")).status[(Integer) value(key)].message;
	}

	private Object value(String key) {
		try {
			MTParameter p = (MTParameter) proxy.getParameter(key);
			// A key not yet published gives null. The IOException is rethrown unchecked so that
			// value() can be used inside BooleanSupplier lambdas.
			return (p == null) ? null : p.getValue();
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
