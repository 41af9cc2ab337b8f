/*
 * Stand-in for edtFTPj 2.x: replaces the called member of
 * com.enterprisedt.net.ftp.FTPTransferType (BINARY, i.e. TYPE I).
 */
package com.enterprisedt.net.ftp;

public final class FTPTransferType {

	/**
	 * edtFTPj also has an ASCII type; only BINARY exists in this stub.
	 */
	public static final FTPTransferType BINARY = new FTPTransferType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);

	final int fileType;

	private FTPTransferType(int fileType) {
		this.fileType = fileType;
	}
}
