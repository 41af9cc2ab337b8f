/*
 * Stand-in for edtFTPj 2.x: replaces the called members of
 * com.enterprisedt.net.ftp.FTPException, an FTP failure that carries the
 * server's reply code (-1 when the failure is not a server reply).
 */
package com.enterprisedt.net.ftp;

public class FTPException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int replyCode;

	public FTPException(String msg) {
		this(msg, -1);
	}

	FTPException(String msg, int replyCode) {
		super(msg);
		this.replyCode = replyCode;
	}

	public int getReplyCode() {
		return replyCode;
	}
}
