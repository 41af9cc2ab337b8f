/*
 * Keeps one running byte total over successive transfers, treating each callback count as a
 * running total for the current transfer.
 */
package com.briberia.apps.hmp.tools;

import com.enterprisedt.net.ftp.FTPProgressMonitor;

public class MyFTPProgressMonitor implements FTPProgressMonitor{
	
	private volatile long bytesTransfered;
	private long currentTransfered;
	private long currentChunk;
	
	public MyFTPProgressMonitor(){
		bytesTransfered = 0;
		currentTransfered = 0;
		currentChunk = 0;
	}

	public void bytesTransferred(long count) {
	
		// A count below the previous one starts a new transfer, so the previous count joins the
		// base: 100, 200, then 50 gives 250.
		if(count<currentChunk){
			currentTransfered+=currentChunk;
		}
		
		currentChunk = count;
		bytesTransfered = currentTransfered + currentChunk;

	}
	
	public long getBytesTransfered(){
		return this.bytesTransfered;
	}

	
	public void reset(){
		this.bytesTransfered = 0;
		this.currentTransfered = 0;
		this.currentChunk = 0;
		
	}

}
