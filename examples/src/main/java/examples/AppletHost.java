/*
 * Example that does the part of a browser's applet host for FTPUploadApplet, which a browser
 * can no longer load: it hands the applet its parameters through an AppletStub, calls init()
 * and start(), and shows it in a window.
 *
 * Usage: java -DFTP_PASSWORD=<password> examples.AppletHost [card address] [redirect URL]
 * The card address defaults to 127.0.0.1, where the stand-in card serves FTP.
 */
package examples;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

import com.briberia.apps.hmp.FTPUploadApplet;

public class AppletHost implements AppletStub, AppletContext {

	private static final Logger log = Logger.getLogger(AppletHost.class);

	private final Map<String, String> parameters = new HashMap<String, String>();

	public AppletHost(String host, String redirect) {
		parameters.put("HOST", host);
		parameters.put("USERNAME", System.getProperty("FTP_USER", "media"));
		parameters.put("PASSWORD", System.getProperty("FTP_PASSWORD", "<ftp-password>"));
		parameters.put("REDIRECT", redirect);
	}

	/**
	 * Hands the applet this host, then initializes and starts it.
	 */
	public FTPUploadApplet load() {
		FTPUploadApplet applet = new FTPUploadApplet();
		applet.setStub(this);
		applet.init();
		applet.start();
		return applet;
	}

	public static void main(String[] args) {
		String host = (args.length > 0) ? args[0] : "127.0.0.1";
		String redirect = (args.length > 1) ? args[1] : null;
		JFrame frame = new JFrame("FTP Upload");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(new AppletHost(host, redirect).load());
		frame.setSize(400, 200);
		frame.setVisible(true);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url) {
		showDocument(url, null);
	}

	public void showDocument(URL url, String target) {
		log.info("The page would now show " + url);
	}

	public void showStatus(String status) {
		log.info(status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String> emptyList().iterator();
	}
}
