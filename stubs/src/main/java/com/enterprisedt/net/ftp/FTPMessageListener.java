/*
 * Stand-in for edtFTPj 2.x: replaces com.enterprisedt.net.ftp.FTPMessageListener.
 * FTPClient hands it every command it sends and every reply it receives.
 */
package com.enterprisedt.net.ftp;

public interface FTPMessageListener {

	public void logCommand(String cmd);

	public void logReply(String reply);
}
