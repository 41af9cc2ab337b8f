package com.briberia.apps.hmp.data;

import org.apache.log4j.Logger;

/**
 * Version of the Media Manager or of the firmware of a card:
 * major.minor.revision and a build number.
 */
public class Version {

	private static final Logger log = Logger.getLogger(Version.class);

	private int major;
	private int minor;
	private int revision;
	private int build;

	public Version(int major, int minor, int revision, int build) {
		super();
		this.major = major;
		this.minor = minor;
		this.revision = revision;
		this.build = build;
	}

	/**
	 * Reads the version written in version.properties.
	 * 
	 * @param version
	 *            "major.minor.revision"
	 * @param build
	 *            the build number
	 */
	public static Version getVersionFromResourceFile(String version, String build) {
		String[] parts = version.trim().split("\\.");
		int[] numbers = new int[3];
		for (int i = 0; i < parts.length && i < numbers.length; i++) {
			numbers[i] = Integer.parseInt(parts[i]);
		}
		int buildNumber = (build == null || build.trim().length() == 0) ? 0 : Integer.parseInt(build.trim());
		return new Version(numbers[0], numbers[1], numbers[2], buildNumber);
	}

	/**
	 * Reads the version bytes of the card's DEV_ID message.
	 * 
	 * @param major
	 *            the major number of the firmware
	 * @param minor
	 *            the minor number of the firmware
	 */
	public static Version getVersionFromDensite(byte major, byte minor) {
		Version version = new Version(major & 0xFF, minor & 0xFF, 0, 0);
		log.debug("Card version: " + version);
		return version;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public String toStringFull() {
		return major + "." + minor + "." + revision + " build " + build;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + revision;
	}
}
