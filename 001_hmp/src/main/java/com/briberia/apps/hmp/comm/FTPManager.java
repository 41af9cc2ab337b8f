package com.briberia.apps.hmp.comm;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.briberia.apps.hmp.U;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Manages the different threads connected on the HMP0 FTP
 * 
 */
public class FTPManager {
    private static final Logger log = Logger.getLogger(FTPManager.class);

    /**
     * username used for all ftp connections, can be overridden with the
     * FTP_USER system property
     */
    public static final String USERNAME = System.getProperty("FTP_USER",
					"media");

    /**
     * password used for all ftp connections, can be overridden with the
     * FTP_PASSWORD system property
     */
    public static final String PASSWORD = System.getProperty("FTP_PASSWORD",
	    "<ftp-password>");

    
    /**
     * Property name
     */
    public static final String FTP_PROPERTY_CONNECTION_STATUS = "ftpConnectionStatus";
    
    public static final int READ = 0;
    public static final int WRITE = 1;
    
    private Vector<FTPClient> ftpConnections = new Vector<FTPClient>();

    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    
    private String ftpConnectionStatus = "";
    private String ftpLastCommand = "";
    private String ftpLastReply = "";
    private int ftpConnectionCount = 0;
    private String address;
    private long bytesReceived = 0;
    private long bytesSent = 0;
    private boolean capTransfer = false;
    // Only used when capTransfer = true
    private int capRateBps = 10485760;

    /**
     * A FTPProgressMonitor dedicated to listen to data reception
     */
    public FTPProgressMonitor recvProgress = new FTPProgressMonitor() {
	public void bytesTransferred(long count) {
	    bytesReceived += count;
	    updateConnectionStatus();
	}
    };

    /**
     * A FTPProgressMonitor dedicated to listen to data sent progress
     */    
    public FTPProgressMonitor sendProgress = new FTPProgressMonitor() {
	public void bytesTransferred(long count) {
	    bytesSent += count;
	    updateConnectionStatus();
	}
    };


    /**
     * Constructor
     * @param address ip address of the HMPO where the FTP requests are sent
     */
    public FTPManager(String address) {
	this.address = address;
	ftpConnections.clear();
    }

    
    /**
     * Returns the ip address of the HMP0 
     * @return the ip address of the HMP0
     */
    public String getAddress() {
	return address;
    }

    public FTPClient getFTPClient(int mode) throws IOException, FTPException {
	if (address == null) {
	    log.fatal("getFTPClient - The host ip address is not set");
	    throw new FTPException("The host ip address is not set");
	}

	ftpConnectionCount++;
	updateConnectionStatus();

	FTPClient ftp = new FTPClient();
	if (mode == 1) { // Write mode
	    ftpConnections.add(ftp);
	}
	
	log.debug("getFTPClient - new FTP connection created, ftpConnections ="
		+ "#" + ftpConnections.size());

	ftp.setMessageListener(new FTPMessageListener() {
	    public void logCommand(String message) {
		updateConnectionStatus();
	    }

	    public void logReply(String message) {
		updateConnectionStatus();
	    }
	});
	
	boolean ready = false;
	try {
	ftp.setRemoteHost(address);
	ftp.setTimeout(10000); // 10 second timeout
	ftp.connect();

	ftp.login(USERNAME, PASSWORD);
	ftp.setType(FTPTransferType.BINARY);
	ready = true;
	} finally {
	    if (!ready) {
		releaseFTPClient(ftp);
	    }
	}
	                                             
	return ftp;
    }

    public void releaseFTPClient(final FTPClient ftp) {
	if (ftp == null) {
	    return;
	}
	
	// arranges for the connection to be closed in the background...we
	// don't care what happens with it
	new Thread(new Runnable() {
	    public void run() {
		try {
		    if (ftp.connected()) {
			ftp.quit();
		    }
		} catch (IOException e) {
		    log.warn("releaseFTPClient - IOException, not harmful we"
			    + " were releasing");
		} catch (FTPException e) {
		    log.warn("releaseFTPClient - FTPException", e);
		}
	    }
	}, "FTP Connection Killer").start();

	ftpConnectionCount--;
	if (ftpConnectionCount < 0) {
	    log.warn("releaseFTPClient - Ftp Connection went to" +
		ftpConnectionCount + ", resetting to 0");
	    ftpConnectionCount = 0;
	}
	if (ftpConnections.contains(ftp)) {
	    log.debug("releaseFTPClient ftpConnections BEFORE=#" +
				    ftpConnections.size());
	    ftpConnections.remove(ftp);
	    log.debug("releaseFTPClient ftpConnections AFTER =#" +
				    ftpConnections.size());
	}
	updateConnectionStatus();
    }

    /**
     * Try to terminate all remaining FTP connections
     * 
     * We proceed only for write/push fsm state.
     * @param state fsm state
     */
    public void releaseAllFTPClients(int state){
        
    if(state == 0)
          return;
    if(ftpConnections.isEmpty())
          return;
        
        log.info("releaseAllFTPClients EXECUTING for state #" + state);

        FTPClient fc = null;
        // iterate over a copy, releaseFTPClient removes from ftpConnections
        Enumeration e = new Vector<FTPClient>(ftpConnections).elements();
        while(e.hasMoreElements()){
            fc = (FTPClient)e.nextElement();
            if(fc != null){
                if(fc.connected()){
                    fc.cancelTransfer();
                }
                releaseFTPClient(fc);
            }
        }
    }

    private void updateConnectionStatus() {
	// We construct new status message
	String old = ftpConnectionStatus;
	
	if ((ftpLastCommand == null) || (ftpLastReply == null) ||
			(ftpLastCommand.endsWith("QUIT") == false) ||
			(ftpLastReply.startsWith("221") == false)) {
			ftpConnectionStatus = "FTP: " + ftpConnectionCount + " active connections, " +
			Math.abs( bytesSent ) + "B sent, " + Math.abs( bytesReceived ) + "B received";
	}
	
	pcs.firePropertyChange(FTP_PROPERTY_CONNECTION_STATUS, old,
	        ftpConnectionStatus);
    }

    public void limitTransfer(boolean on) {
    }

	/**
	 * Sends a file to the HMP0 via FTP
	 * @param filePath dirpath where the file is located
	 * @param filename name of the file to send
	 * @param is stream containing the data to send
	 * @param ftp 
	 * @throws FTPException
	 * @throws IOException
	 */
    public void putFile(String filePath, String filename,
				InputStream is, FTPClient ftp) throws FTPException, IOException {
	putFile(filePath, filename, is, ftp, sendProgress);
    }

    /**
     * Generic method to send file to the host via FTP
     * @param filePath
     * @param filename
     * @param is input stream that will hold data to be sent
     * @param ftp FTP client
     * @param sendMonitor FTPProgressMonitor that will handle the progress 
     *  of the data transmission
     * @throws FTPException
     * @throws IOException
     */
    public void putFile(String filePath, String filename,
				InputStream is, FTPClient ftp, FTPProgressMonitor sendMonitor)
				throws FTPException, IOException {

	byte[] buffer = new byte[10240]; // 10k at a time

	int bytesRead = 0; // to be sent to ftp client at once
	long transactionTime = 0; // Time spent in byte transaction
	long timeTo1sec = 1000;	  // Time to wait between buffer write
	long minWaitingInterval = 0;    // Minimal time that has to be spend to
									// wait between two buffer writes

	FTPClient ftpLocal = ftp;
	boolean appendMode = false;

	try {
	    if (ftpLocal == null) {
		ftpLocal = getFTPClient(WRITE);
	    }

	    ftpLocal.setProgressMonitor(sendMonitor);

	    if (filePath != null) {
		ftpLocal.chdir(filePath);
	    }

            while (!capTransfer || is.available() > 0) {
        	if (!capTransfer) {
        	    ftpLocal.put(is, filename, appendMode);
        	    break;
        	}
		else {
		    while(bytesRead < capRateBps && is.available() > 0) {
			
			long startTime = System.currentTimeMillis();
			// fill up buffer
			bytesRead += is.read(buffer);
			
			// Resize buffer
			if (bytesRead < buffer.length) {
			    byte[] tmpBuf = buffer; 
			    buffer = new byte[bytesRead];
			    System.arraycopy(tmpBuf, 0, buffer, 0, bytesRead);
			}
    			
    			ftpLocal.put(buffer, filename, appendMode);
    			appendMode = true;
			    
			// buffer processed : reset
			transactionTime += (System.currentTimeMillis() - startTime);
		    	buffer = new byte[10240];
		    }

		    // Calculating time to wait between transactions
		    minWaitingInterval = (timeTo1sec > transactionTime) ?
			    timeTo1sec - transactionTime : 0;
	    	
		    // Wait before sending next buffers
		    if (minWaitingInterval > 0) {
			try {
			    Thread.sleep(minWaitingInterval);
			} catch (InterruptedException e) {
			}
		    }

		    log.debug("putFile - transfered " + bytesRead + 
		    	" in " + transactionTime + "secs");
		}
		// Reset bytesRead number and transaction time
	    bytesRead = 0;
	    transactionTime = 0;
	    }

	} catch (IOException e) {
	    log.error("putFile(" + filePath + ", " + filename + ")", e);

	    if (e.getMessage() != null && e.getMessage().startsWith(
					"FTP connection is not allowed in playback mode")) {
		U
			.errmsg("Can't update Clip List while in playback mode");
	    }

	    throw e;
	} catch (FTPException e) {
	    log.error("putFile(" + filePath + ", " + filename + ") - "
			+ e.getReplyCode(), e);

	    try {
		byte[] buf = new byte[4096];
		while (is.read(buf) > -1) {
		    // nothing, just emptying stream
		}
	    } catch (IOException e2) {
		log.error("putFile - while emptying input stream", e2);
	    }

	    throw e;
	} finally {
	    // need to cdup regardless...this ensures even
	    // thrown FTP chdir failures in putFile are
	    // recovered from
	    try {
		if (filePath != null) {
		    if (ftpLocal != null) {
			ftpLocal.cdup();
		    }
		}
	    } catch (Exception ignored) {
		;
	    }

	    if (ftp == null) {
		releaseFTPClient(ftpLocal);
	    }
	}
    }

    public boolean isFilePresent(String filename, FTPClient ftp) {
	
	boolean debugEnabled = log.isDebugEnabled();

	FTPClient ftpLocal = ftp;
	try {
	    if (ftpLocal == null) {
		ftpLocal = getFTPClient(READ);
	    }

	    ftpLocal.setProgressMonitor(recvProgress);

	    return ftpLocal.exists(filename);
	} catch (IOException e) {
	    log.error("isFilePresent(" + filename + ")", e);
	} catch (FTPException e) {
	    log.error("isFilePresent(" + filename + ") - " + e.getReplyCode(),
		    e);
	} finally {
	    if ((ftp == null) && (ftpLocal != null)) {
		releaseFTPClient(ftpLocal);
	    }

	}
	
	if (debugEnabled) {
	    log.debug("isFilePresent - " + filename + " does NOT exist");
	}

	return false;
    }
    
    public void getFile(String filePath, String filename, OutputStream os,
				FTPClient ftp) throws IOException, FTPException {
	
	getFile(filePath, filename, os, ftp, recvProgress);
    }

    
    /**
     * Generic method to get file from the host via FTP
     * @param filePath
     * @param filename
     * @param os output stream that will receive the data
     * @param ftp FTP client
     * @param recvMonitor FTPProgressMonitor that will handle the progress 
     *  of the data transmission
     * @throws IOException
     * @throws FTPException
     */
    public void getFile(String filePath, String filename, OutputStream os,
	    FTPClient ftp, FTPProgressMonitor recvMonitor) 
	    throws IOException, FTPException {

	FTPClient ftpLocal = ftp;

	try {
	    if (ftpLocal == null) {
		ftpLocal = getFTPClient(READ);
	    	ftpLocal.setProgressMonitor(recvMonitor);
	    }

	    	if (filePath != null) {
	    		ftpLocal.chdir(filePath);
	    	}

	    	ftpLocal.get(new Card.NoCloseOutputStream(os), filename);

	    	if (filePath != null) {
	    		ftpLocal.cdup();
	    	}
	} finally {
	    	if ((ftp == null) && (ftpLocal != null)) {
	    		releaseFTPClient(ftpLocal);
	    	}
	}
    }
    
    public String getFTPConnectionStatus() {
	return ftpConnectionStatus;
    }

    public int getFTPConnectionCount() {
	return ftpConnectionCount;
    }

    /**
     * Adds a PropertyChangeListener
     * @param propertyName property name
     * @param listener
     */
    public void addPropertyChangeListener(String propertyName, 
    		PropertyChangeListener listener) {
	pcs.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Removes a PropertyChangeListener
     * @param propertyName property name
     * @param listener
     */
    public void removePropertyChangeListener(String propertyName,
					PropertyChangeListener listener) {
	pcs.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Adds a PropertyChangeListener
     * @param l
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
	pcs.addPropertyChangeListener(l);
    }

    /**
     * Removes a PropertyChangeListener
     * @param l
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
	pcs.removePropertyChangeListener(l);
    }
}
