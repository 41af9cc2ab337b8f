package com.briberia.apps.hmp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import standin.card.HMPCardStandIn;

import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.Version;

/**
 * A card folder holding the small library of card-protocol.md 1.5 (clip list 401,
 * clip 301, video 101, audio 201), served by the stand-in card on 127.0.0.1.
 */
public class CardFixture {

	public final File media;
	public final HMPCardStandIn card;

	public CardFixture() throws Exception {
		// The temporary folder is never deleted by this fixture.
		media = new File(Files.createTempDirectory("card").toFile(), "media");
		new File(media, "video").mkdirs();
		new File(media, "audio").mkdirs();
		byte[] mj2 = new byte[4096];
		// Bytes 77 and 78 are set in every .mj2 written here. video() sets them too, so its size
		// must exceed 78 or the array store throws.
		mj2[77] = 5;
		mj2[78] = 3;
		write("video/101.mj2", mj2);
		ImageIO.write(new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB), "jpg", new File(media, "video/101.jpg"));
		// FILE_SIZE matches the 4096-byte array, and DURATION=150 covers frames 0..149, which clip
		// 301 uses in full through VIDEO_BODY_STOP=149.
		text("video/101.vat", "NAME=101.mj2\nFILE_SIZE=4096\nDURATION=150\nFORMAT=3\nRASTER_SIZE_H=1920\n"
				+ "RASTER_SIZE_V=1080\nDATE=1700000000\nDESCRIPTION=Test video\nAFD_CODE=0\nMETADATA=\nLINKED_ESSENCE=\nVALIDITY=0\n");
		write("audio/201.wav", new byte[1024]);
		text("audio/201.aat", "NAME=201.wav\nVERSION=100\nFILE_SIZE=1024\nDURATION=6.0\nNB_CHANNELS=2\nDATE=1700000000\n"
				+ "DESCRIPTION=Test audio\nPCM_CONFIG=0\nLINKED_ESSENCE=\n");
		text("301.clip", "NAME=Clip 301\nDATE=1700000000\nVIDEO_BODY=101\nVIDEO_BODY_START=0\nVIDEO_BODY_STOP=149\n"
				+ "BODY_LOOP=1\nBODY_HOLD_FIRST=0\nBODY_HOLD_LAST=0\nBODY_FADE_IN=0\nBODY_FADE_OUT=0\n"
				+ "AUDIO=201\nAUDIO_VIDEO_LENGTH_MISMATCH=0\n");
		text("401.clist", "NAME=Test list\nDATE=1700000000\nLOOP_COUNT=0\nAUTO_PLAY=0\nEND_CLIP_BEHAVIOR=1\nCLIP1=301\n");
		// Built only once every file of the library is in place.
		card = new HMPCardStandIn(media);
	}

	/**
	 * Writes a video essence (.vat and a .mj2 of size bytes, at least 84) of the given SDI format (0..5).
	 */
	public void video(int uid, int format, String description, int size) throws IOException {
		int[][] raster = { { 720, 486 }, { 720, 576 }, { 1920, 1080 }, { 1920, 1080 }, { 1280, 720 }, { 1280, 720 } };
		byte[] mj2 = new byte[size];
		mj2[77] = 5;
		mj2[78] = 3;
		write("video/" + uid + ".mj2", mj2);
		// A format outside 0..5 throws here, after the .mj2 is already written, leaving it without
		// its .vat.
		text("video/" + uid + ".vat", "NAME=" + uid + ".mj2\nFILE_SIZE=" + size + "\nDURATION=150\nFORMAT=" + format
				+ "\nRASTER_SIZE_H=" + raster[format][0] + "\nRASTER_SIZE_V=" + raster[format][1] + "\nDATE=1700000000\nDESCRIPTION="
				+ description + "\nAFD_CODE=0\nMETADATA=\nLINKED_ESSENCE=\nVALIDITY=0\n");
	}

	/**
	 * Writes corrupted items: video/555.vat without its .mj2, audio/666.wav without its .aat, and clip 302, whose
	 * video 777 is missing, in clip list 402.
	 */
	public void corruptedItems() throws IOException {
		text("video/555.vat", "NAME=555.mj2\nDURATION=10\nFORMAT=3\nRASTER_SIZE_H=1920\nRASTER_SIZE_V=1080\n");
		write("audio/666.wav", new byte[16]);
		text("302.clip", "NAME=Clip 302\nVIDEO_BODY=777\nBODY_LOOP=1\nAUDIO=\n");
		text("402.clist", "NAME=Bad list\nCLIP1=302\n");
	}

	/**
	 * Joins the program's classes to the stand-in card as the main window does: the library's table models,
	 * then ConnectionManager.connect, until the control link is up and the card has reported its status.
	 */
	public DataManager connect() throws Exception {
		ConnectionManager.getInstance().setOwnerVersion(new Version(5, 0, 3, 0));
		DataManager dataMgr = DataManager.getInstance();
		dataMgr.getVideoEssencesTableModel();
		dataMgr.getAudioEssencesTableModel();
		dataMgr.getClipListTableModel();
		dataMgr.getTreeModel();
		ConnectionManager.getInstance().connect("127.0.0.1");
		// There is no timeout: a card that never connects or never reports status 0 hangs the
		// test.
		while (!ConnectionManager.getInstance().isDensiteConnected()
				|| ConnectionManager.getInstance().getCard().getPlaybackStatus() != 0) {
			Thread.sleep(100);
		}
		return dataMgr;
	}

	public void text(String path, String content) throws IOException {
		// ISO-8859-1 gives one byte per character, and characters outside it are written as '?'.
		write(path, content.getBytes(StandardCharsets.ISO_8859_1));
	}

	public void write(String path, byte[] content) throws IOException {
		// Overwrites any existing file. The parent folder must already exist, which the
		// constructor ensures for video and audio.
		OutputStream out = new FileOutputStream(new File(media, path));
		try {
			out.write(content);
		}
		finally {
			out.close();
		}
	}
}
