/*
 * Stand-in for edtFTPj 2.x: replaces com.enterprisedt.net.ftp.FTPProgressMonitor.
 * FTPClient calls bytesTransferred with the count reached so far in the current
 * transfer (for a resumed put, counted from the resume offset).
 */
package com.enterprisedt.net.ftp;

public interface FTPProgressMonitor {

	public void bytesTransferred(long count);
}
