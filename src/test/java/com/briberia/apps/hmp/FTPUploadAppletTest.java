/*
 * Checks that a file uploaded through the applet arrives byte for byte in the card's media folder;
 * before each test a new card folder is built and its card started, and after each test the card
 * is stopped.
 */
package com.briberia.apps.hmp;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import examples.AppletHost;

/**
 * The applet, hosted by the example, uploads a file to the card.
 */
public class FTPUploadAppletTest {

	private CardFixture fixture;

	@Before
	public void startCard() throws Exception {
		fixture = new CardFixture();
		fixture.card.start();
	}

	@After
	public void stopCard() throws Exception {
		fixture.card.stop();
	}

	@Test(timeout = 30000)
	public void uploadReachesTheCard() throws Exception {
		File file = File.createTempFile("upload", ".mxf");
		// The cast wraps every 256 bytes, so the 100000 bytes repeat 0..255 and any shifted,
		// dropped or truncated block fails the comparison.
		byte[] content = new byte[100000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		Files.write(file.toPath(), content);

		FTPUploadApplet applet = new AppletHost("127.0.0.1", null).load();
		applet.upload(file);

		// The upload is expected under the file's own temp name, directly in the media folder.
		assertArrayEquals(content, Files.readAllBytes(new File(fixture.media, file.getName()).toPath()));
	}
}
