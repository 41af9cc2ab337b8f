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

/**
 * A card folder holding the small library of card-protocol.md 1.5 (clip list 401,
 * clip 301, video 101, audio 201), served by the stand-in card on 127.0.0.1.
 */
public class CardFixture {

	public final File media;
	public final HMPCardStandIn card;

	public CardFixture() throws Exception {
		media = new File(Files.createTempDirectory("card").toFile(), "media");
		new File(media, "video").mkdirs();
		new File(media, "audio").mkdirs();
		byte[] mj2 = new byte[4096];
		mj2[77] = 5;
		mj2[78] = 3;
		write("video/101.mj2", mj2);
		ImageIO.write(new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB), "jpg", new File(media, "video/101.jpg"));
		text("video/101.vat", "NAME=101.mj2\nFILE_SIZE=4096\nDURATION=150\nFORMAT=3\nRASTER_SIZE_H=1920\n"
				+ "RASTER_SIZE_V=1080\nDATE=1700000000\nDESCRIPTION=Test video\nAFD_CODE=0\nMETADATA=\nLINKED_ESSENCE=\nVALIDITY=0\n");
		write("audio/201.wav", new byte[1024]);
		text("audio/201.aat", "NAME=201.wav\nVERSION=100\nFILE_SIZE=1024\nDURATION=6.0\nNB_CHANNELS=2\nDATE=1700000000\n"
				+ "DESCRIPTION=Test audio\nPCM_CONFIG=0\nLINKED_ESSENCE=\n");
		text("301.clip", "NAME=Clip 301\nDATE=1700000000\nVIDEO_BODY=101\nVIDEO_BODY_START=0\nVIDEO_BODY_STOP=149\n"
				+ "BODY_LOOP=1\nBODY_HOLD_FIRST=0\nBODY_HOLD_LAST=0\nBODY_FADE_IN=0\nBODY_FADE_OUT=0\n"
				+ "AUDIO=201\nAUDIO_VIDEO_LENGTH_MISMATCH=0\n");
		text("401.clist", "NAME=Test list\nDATE=1700000000\nLOOP_COUNT=0\nAUTO_PLAY=0\nEND_CLIP_BEHAVIOR=1\nCLIP1=301\n");
		card = new HMPCardStandIn(media);
	}

	public void text(String path, String content) throws IOException {
		write(path, content.getBytes(StandardCharsets.ISO_8859_1));
	}

	public void write(String path, byte[] content) throws IOException {
		OutputStream out = new FileOutputStream(new File(media, path));
		try {
			out.write(content);
		}
		finally {
			out.close();
		}
	}
}
