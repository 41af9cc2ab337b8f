/*
 * Stand-in for the HMP-1801 card (a device this machine lacks): FTP server on 127.0.0.1:21 and Densite control link
 * on 127.0.0.1:5200, serving a local folder as the card's /media.
 * Written from the program's callers (comm.DensiteManager, comm.Card, comm.FTPManager, comm.ConnectionManager,
 * data.DataManager) and card-protocol.md.
 *
 * Usage: java -cp <classpath> standin.card.HMPCardStandIn <folder>/media
 *   The argument is the folder that stands for the card's /media; it must be named "media". Its parent folder is the
 *   FTP home, so the FTP root lists the parent's entries and /media/... names the given folder; each FTP session
 *   starts in /media. The subfolders video, audio, ext and drop are created in it if absent; no file is moved.
 *   An upload of drop/<name>.mxf is ingested from ext/<name>.mj2 (and .wav) into a new clip list, then announced
 *   with 0x1151 CLIP_ADDED (MediaLibrary.ingestMxf).
 *   The FTP password is -DFTP_PASSWORD=... as for the program (default "<ftp-password>"); the user is media.
 *   The card reports no licensed option: only a test's own call to setOptions(int) sets option bits.
 */
package standin.card;

import java.io.File;
import java.io.IOException;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class HMPCardStandIn {

	private static final Logger log = Logger.getLogger(HMPCardStandIn.class);

	private final File media;
	private final MediaLibrary library;
	private final ControlServer control;
	private FtpServer ftp;

	/**
	 * @param media the folder standing for the card's /media, named media
	 */
	public HMPCardStandIn(File media) {
		this.media = media.getAbsoluteFile();
		if (!"media".equals(this.media.getName())) {
			throw new IllegalArgumentException("The card's folder must be named media: " + media);
		}
		this.library = new MediaLibrary(this.media);
		this.control = new ControlServer(library);
	}

	/**
	 * Sets the licensed option bits reported in 0x1154 (0x01 audio, 0x02 fill&amp;key, 0x04 record). For tests only.
	 */
	public void setOptions(int bits) {
		control.setOptions(bits);
	}

	public void start() throws IOException, FtpException {
		for (String folder : new String[] { "video", "audio", "ext", "drop" }) {
			new File(media, folder).mkdirs();
		}
		ftp = CardFtpServer.create(media.getParentFile(), this::uploaded);
		ftp.start();
		control.start();
		log.info("HMP-1801 stand-in serving " + media);
	}

	public void stop() throws IOException {
		control.stop();
		ftp.stop();
	}

	/**
	 * Ingests an MXF uploaded into drop/ and announces its clip list on the control link.
	 */
	private void uploaded(File file) {
		if (file.getParentFile().equals(new File(media, "drop")) && file.getName().endsWith(".mxf")) {
			try {
				control.clipAdded(library.ingestMxf(file.getName().substring(0, file.getName().length() - 4)));
			}
			catch (IOException e) {
				log.warn("Cannot ingest " + file, e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: java standin.card.HMPCardStandIn <folder named media>");
			System.exit(2);
		}
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
		new HMPCardStandIn(new File(args[0])).start();
		System.out.println("HMP-1801 stand-in running: FTP 127.0.0.1:" + CardFtpServer.PORT + ", control 127.0.0.1:" + ControlServer.PORT);
	}
}
