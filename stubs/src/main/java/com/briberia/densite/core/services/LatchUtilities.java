/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Keeps each card's persistent settings in a properties file, <java.io.tmpdir>/hmp-standin/<token>/persistent.properties
 * (the folder can be changed with the system property hmp.standin.dir).
 */
package com.briberia.densite.core.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LatchUtilities {
	private static final Logger log = Logger.getLogger(LatchUtilities.class);

	private static File cardDir(String token) {
		String base = System.getProperty("hmp.standin.dir", new File(System.getProperty("java.io.tmpdir"), "hmp-standin").getPath());
		return new File(base, token);
	}

	private static File dataFile(String token) {
		return new File(cardDir(token), "persistent.properties");
	}

	public static void createDirectoryForCard(String token) {
		File dir = cardDir(token);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			log.error("createDirectoryForCard - cannot create " + dir);
		}
	}

	/** The saved values of the card, or null when none were saved or they cannot be read. */
	public static Map<String, Integer> readPersistentData(String token) {
		File f = dataFile(token);
		if (!f.isFile()) {
			return null;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		catch (IOException e) {
			log.error("readPersistentData - " + f, e);
			return null;
		}
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (String key : p.stringPropertyNames()) {
			try {
				map.put(key, Integer.valueOf(p.getProperty(key).trim()));
			}
			catch (NumberFormatException e) {
				log.warn("readPersistentData - not a number: " + key + "=" + p.getProperty(key));
			}
		}
		return map;
	}

	public static void writePersistentData(String token, Map<String, Integer> data) {
		createDirectoryForCard(token);
		Properties p = new Properties();
		for (Map.Entry<String, Integer> e : data.entrySet()) {
			p.setProperty(e.getKey(), String.valueOf(e.getValue()));
		}
		File f = dataFile(token);
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, "HMP-1801 stand-in host: persistent data of " + token);
		}
		catch (IOException e) {
			log.error("writePersistentData - " + f, e);
		}
	}
}
