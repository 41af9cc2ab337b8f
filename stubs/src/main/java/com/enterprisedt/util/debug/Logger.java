/*
 * Stand-in for edtFTPj 2.x: replaces the called members of
 * com.enterprisedt.util.debug.Logger, handing on to a log4j 1.2 logger of the same name.
 */
package com.enterprisedt.util.debug;

public class Logger {

	private final org.apache.log4j.Logger log;

	private Logger(org.apache.log4j.Logger log) {
		this.log = log;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.apache.log4j.Logger.getLogger(clazz));
	}

	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public void debug(String message) {
		log.debug(message);
	}

	public void error(String message, Throwable t) {
		log.error(message, t);
	}
}
