/*
 * Stand-in for jwrapper.jwutils.JWSystem of the JWrapper launcher: replaces the one member the
 * program calls, getAppFolder(), with the user's home folder (HMPUtility.getConfigPath adds
 * "HMP-Utility" to it).
 */
package jwrapper.jwutils;

import java.io.File;

public class JWSystem {

	private JWSystem() {
	}

	/**
	 * @return The folder the application keeps its files under: the user's home folder.
	 */
	public static File getAppFolder() {
		return new File(System.getProperty("user.home"));
	}
}
