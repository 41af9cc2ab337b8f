package com.briberia.apps.hmp.comm;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.briberia.apps.hmp.HMPUtility;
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
 * Each call to getFTPClient opens a new connection to the host at address. The manager counts open
 * connections and bytes moved, and publishes a status text under FTP_PROPERTY_CONNECTION_STATUS.
 */
public class FTPManager {

	private static final Logger log = Logger.getLogger(FTPManager.class);

	public static final String USERNAME = System.getProperty("FTP_USER", "media");

	public static final String PASSWORD = System.getProperty("FTP_PASSWORD", "<ftp-password>");

	public static final String FTP_PROPERTY_CONNECTION_STATUS = "ftpConnectionStatus";

	public static final int READ = 0;

	public static final int WRITE = 1;

	private Vector<FTPClient> ftpConnections = new Vector<FTPClient>();

	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public static final String FTP_LOG4J = "log4j.ftp.level";

	private String ftpConnectionStatus = "";

	private String ftpLastCommand = "";

	private String ftpLastReply = "";

	private int ftpConnectionCount = 0;

	private String address;

	private long bytesReceived = 0;

	private long bytesSent = 0;

	/**
	 * These totals add up for the whole life of the manager and are never reset. Every chunk also
	 * refreshes the status text.
	 */
	public FTPProgressMonitor recvProgress = new FTPProgressMonitor() {
		public void bytesTransferred(long bytes) {
			bytesReceived += bytes;
			updateConnectionStatus();
		}
	};

	public FTPProgressMonitor sendProgress = new FTPProgressMonitor() {
		public void bytesTransferred(long bytes) {
			bytesSent += bytes;
			updateConnectionStatus();
		}
	};

	FTPManager(String address) {
		this.address = address;
		// make sure ftpConnections is empty
		ftpConnections.clear();
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Every call opens a new connection, and the caller must hand it back through
	 * releaseFTPClient. It fails before connecting if the card is not connected or no address is
	 * set. Only WRITE clients are kept in ftpConnections, so only they can be cancelled by
	 * releaseAllFTPClients.
	 */
	public synchronized FTPClient getFTPClient(int purpose) throws FTPException {

		FTPException ftpException;

		if (!ConnectionManager.getInstance().isDensiteConnected()) {
			throw new FTPException("The card is not connected");
		}

		if (address == null) {
			log.fatal("getFTPClient - The host ip address is not set");
			throw new FTPException("The host ip address is not set");
		}

		updateConnectionStatus();

		FTPClient ftp = null;
		try {

			ftp = new FTPClient();

			// The client is registered before connect, so the catch block must remove it again
			// when connect or login fails.
			if (purpose == WRITE) {
				// only write clients are tracked
				ftpConnections.add(ftp);
			}
			
			log.debug("getFTPClient - new FTP connection created, ftpConnections =#" + ftpConnections.size());

			ftp.setMessageListener(new FTPMessageListener() {

				@Override
				public void logCommand(String command) {
					updateConnectionStatus();
				}

				@Override
				public void logReply(String reply) {
					updateConnectionStatus();
				}
			});

			ftp.setRemoteHost(address);
			// Timeout in milliseconds, so 10000 is 10 s.
			ftp.setTimeout(10000);
			ftp.connect();
			ftp.login(USERNAME, PASSWORD);
			ftp.setType(FTPTransferType.BINARY);

			// The count rises only after login and binary mode both succeed, so failed attempts
			// are never counted.
			++ftpConnectionCount;
			updateConnectionStatus();

			return ftp;
		} catch (Exception e) {
			log.error(e);
			if (ftp != null) {
				ftpConnections.remove(ftp);
				try {
					ftp.quitImmediately();
				} catch (IOException x) {
					log.warn("getFTPClient - IOException, not harmful we were releasing");
				}
			}
			ftpException = new FTPException("Unable to connect to FTP");
			ftpException.initCause(e);
			throw ftpException;
		}
	}

	/**
	 * QUIT runs on its own thread, so neither the caller nor this lock waits for the server's
	 * reply. A null client is ignored. The count never goes below zero: an extra release logs a
	 * warning and resets it.
	 */
	public synchronized void releaseFTPClient(final FTPClient ftp) {

		if (ftp != null) {

			new Thread(new Runnable() {

				public void run() {

					try {
						if (ftp.connected()) {
							ftp.quit();
						}
					} catch (IOException e) {
						log.warn("releaseFTPClient - IOException, not harmful we were releasing");
					} catch (FTPException e) {
						log.warn("releaseFTPClient - FTPException", e);
					}

				}

			}, "FTP Connection Killer").start();

			ftpConnectionCount--;

			if (ftpConnectionCount < 0) {
				log.warn("releaseFTPClient - Ftp Connection went to" + ftpConnectionCount + ", resetting to 0");
				ftpConnectionCount = 0;
			}

			if (ftpConnections.contains(ftp)) {
				log.debug("releaseFTPClient ftpConnections BEFORE=#" + ftpConnections.size());
				ftpConnections.remove(ftp);
				log.debug("releaseFTPClient ftpConnections AFTER =#" + ftpConnections.size());
			}

			updateConnectionStatus();
		}

	}

	/**
	 * A READ call is a no-op. For WRITE, each tracked client has its transfer cancelled first and
	 * is then released.
	 */
	public void releaseAllFTPClients(int purpose) {

		if (purpose == READ) {
			return;
		}

		if (ftpConnections.isEmpty()) {
			return;
		}

		log.info("releaseAllFTPClients EXECUTING for state #" + purpose);
		// iterate over a copy, releaseFTPClient removes clients from ftpConnections
		for (Enumeration<FTPClient> e = new Vector<FTPClient>(ftpConnections).elements(); e.hasMoreElements();) {

			FTPClient ftp = e.nextElement();

			if (ftp != null) {

				if (ftp.connected()) {
					ftp.cancelTransfer();
				}

				releaseFTPClient(ftp);
			}

		}

	}

	/**
	 * Builds text such as "FTP: 2 active connections, 1024B sent, 0B received".
	 * PropertyChangeSupport drops the event when old and new text are equal, so listeners see only
	 * real changes.
	 */
	private void updateConnectionStatus() {

		String oldStatus = ftpConnectionStatus;

		// if the last command was QUIT and the reply indicates success, don't update status

		if (!(ftpLastCommand != null && ftpLastReply != null && ftpLastCommand.endsWith("QUIT") && ftpLastReply
				.startsWith("221"))) {

			StringBuilder sb = new StringBuilder();
			sb.append("FTP: ").append(ftpConnectionCount).append(" active connections, ").append(Math.abs(bytesSent))
					.append("B sent, ").append(Math.abs(bytesReceived)).append("B received");
			ftpConnectionStatus = sb.toString();

		}

		pcs.firePropertyChange(FTP_PROPERTY_CONNECTION_STATUS, oldStatus, ftpConnectionStatus);

	}

	public void putFile(String remotePath, String file, InputStream fileInput, FTPClient ftp) throws FTPException,
			IOException {
		putFile(remotePath, file, fileInput, ftp, sendProgress);

	}

	/**
	 * When ftp is null, a WRITE client is opened here and released in finally; a client passed in
	 * stays open. cdup goes up one level only, so the start directory is restored only when
	 * remotePath is one level deep.
	 */
	public void putFile(String remotePath, String file, InputStream fileInput, FTPClient ftp, final FTPProgressMonitor pMonitor) throws FTPException, IOException {

		FTPClient client = ftp;

		try {

			if (client == null) {
				client = getFTPClient(WRITE);
			}

			client.setProgressMonitor(pMonitor);

			if (remotePath != null) {
				client.chdir(remotePath);
			}

			// Resume is disabled for .vat, .aat, .clip and .clist files

			if (isResumeEnabled(file)) {
				log.debug("Enabling FTP resume for '" + file + "'!");
				client.resume();
			} else {
				log.debug("Disabling FTP resume for '" + file + "'!");
				client.cancelResume();
			}

			client.put(fileInput, file, false);

		} catch (IOException e) {
			log.error("putFile(" + remotePath + ", " + file + ")", e);
			// For this reply the user is also shown a message, then the exception is rethrown as
			// usual.
			if (e.getMessage() != null && e.getMessage().startsWith("FTP connection is not allowed in playback mode")) {
				U.errmsg(HMPUtility.getInstance(), "Can't update Clip List while in playback mode");
			}
			throw e;
		} catch (FTPException e) {
			log.error("putFile(" + remotePath + ", " + file + ") - Reply code : " + e.getReplyCode(), e);
			throw e;
		} finally {
			if (remotePath != null) {
				try {
					if (client != null) {
						client.cdup();
					}
				} catch (Exception e) {
					log.error("Could not change remote working directory (cdup)!");
				}
			}

			if (ftp == null) {
				releaseFTPClient(client);
			}
		}
	}
	
	/**
	 * Resume is on for every name except these four endings, and on for null. The match is case
	 * sensitive, so ".VAT" still resumes.
	 */
	protected boolean isResumeEnabled(String file) {
		boolean isResumeEnabled = true;
		
		if (file != null) {
			if (file.endsWith(".vat")) {
				isResumeEnabled = false; 
			} 
			else if (file.endsWith(".aat")) {
				isResumeEnabled = false;
			} 
			else if (file.endsWith(".clip")) {
				isResumeEnabled = false;
			}
			else if (file.endsWith(".clist")) {
				isResumeEnabled = false;
			}
		}

		return isResumeEnabled;
		}

	/**
	 * Returns false both when the file is missing and when any IO or FTP error occurs. A client
	 * passed in is never released here.
	 */
	public boolean isFilePresent(String file, FTPClient ftp) {

		FTPClient client = ftp;

		boolean debugEnabled = log.isDebugEnabled();

		try {

			if (client == null) {
				client = getFTPClient(READ);
			}

			client.setProgressMonitor(recvProgress);

			return client.exists(file);
		} catch (IOException e) {
			log.error("isFilePresent(" + file + ")", e);
		} catch (FTPException e) {
			log.error("isFilePresent(" + file + ") - " + e.getReplyCode(), e);

		} finally {
			if (ftp == null && client != null) {
				releaseFTPClient(client);
			}
		}

		if (debugEnabled) {
			log.debug("isFilePresent - " + file + " does NOT exist");
		}

		return false;

	}

	public void getFile(String remotePath, String file, OutputStream output, FTPClient ftp) throws IOException,
			FTPException {
		getFile(remotePath, file, output, ftp, recvProgress);
	}

	/**
	 * The progress monitor is set only on a client opened here; a client passed in keeps its own.
	 * cdup is not in finally, so after a failure a passed client stays in remotePath.
	 */
	public void getFile(String remotePath, String file, OutputStream output, FTPClient ftp, FTPProgressMonitor pMonitor)
			throws IOException, FTPException {

		FTPClient client = ftp;

		try {

			if (client == null) {
				client = getFTPClient(READ);
				client.setProgressMonitor(pMonitor);
			}

			if (remotePath != null) {
				client.chdir(remotePath);
			}

			client.get(new Card.NoCloseOutputStream(output), file);

			if (remotePath != null) {
				client.cdup();
			}

		} finally {

			if (ftp == null) {
				releaseFTPClient(client);
			}

		}

	}

	public String getFTPConnectionStatus() {
		return ftpConnectionStatus;
	}

	public int getFTPConnectionCount() {
		return ftpConnectionCount;
	}

	/***
	 * <p>
	 * Adds a <code>PropertyChangeListener</code> to this <code>FTPManager</code> for a specific properties.
	 * </p>
	 * <p>
	 * The listener will receive a <code>PropertyChangeEvent</code> only when a specific property changes. <br>
	 * Adding a <code>PropertyChangeListener</code> more than once will lead to the listener receiving two
	 * notifications; <code>removePropertyChangeListener</code> must be calls twice.
	 * </p>
	 * <p>
	 * If the property name parameter or the listener is <code>null</code> no exception is thrown
	 * </p>
	 * 
	 * @param propertyName
	 *            the property to be listened for
	 * @param listener
	 *            the <code>PropertyChangeListener</code> to be added
	 * 
	 * @see java.beans.PropertyChangeSupport#addPropertyChangeListener(java.lang.String,
	 *      java.beans.PropertyChangeListener)
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * <p>
	 * Removes <code>PropertyChangeListener</code> for a specific property from the <code>FTPManager</code>
	 * </p>
	 * <p>
	 * If the property name parameter or the listener is <code>null</code> no exception is thrown
	 * </p>
	 * 
	 * If the listener has been added more than once, its removal must be called an equal
	 * number of times
	 * 
	 * @param propertyName
	 *            the property the listener is interested with
	 * @param listener
	 *            the <code>PropertyChangeListener</code> to be removed
	 * 
	 * @see java.beans.PropertyChangeSupport#removePropertyChangeListener(java.lang.String,
	 *      java.beans.PropertyChangeListener)
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * <p>
	 * Adds a <code>PropertyChangeListener</code> to this <code>FTPManager</code> (listens for any property).
	 * </p>
	 * <p>
	 * The listener will receive a <code>PropertyChangeEvent</code> for any property that changes. <br>
	 * Adding a <code>PropertyChangeListener</code> more than once will lead to the listener receiving two notifications;
	 * <code>removePropertyChangeListener</code> must be calls twice.
	 * </p>
	 * 
	 * 
	 * If the listener is <code>null</code> no exception is thrown
	 * 
	 * @param listener
	 *            the <code>PropertyChangeListener</code> to be added
	 * 
	 * @see java.beans.PropertyChangeSupport#addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	/**
	 * <p>
	 * Removes <code>PropertyChangeListener</code> from the <code>FTPManager</code> (the listener will stop
	 * listening for any property).
	 * </p>
	 * <p>
	 * If the listener is <code>null</code> no exception is thrown
	 * </p>
	 * 
	 * @param listener
	 *            the listener to remove from this <code>FTPManager</code>
	 * 
	 * @see java.beans.PropertyChangeSupport#removePropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	/**
	 * Dumps every byte of buf on one line whatever bytes says, e.g. {0x0A, (byte) 0xFF} gives "\t
	 * 0A FF". An empty buf logs an empty line.
	 */
	public static void logPacket(long bytes, byte[] buf) {

		StringBuilder dump = new StringBuilder();

		log.debug("Packet size=" + bytes);

		for (int j = 0; j < buf.length; j++) {
			if (j == 0) {
				dump.append("\t");
			}
			dump.append(" ").append(toHex(buf[j]));

		}

		log.debug(dump.toString());
	}

	/**
	 * Masking with 0xFF maps negative bytes to 0..255, so -1 gives "FF". One digit is padded, so 5
	 * gives "05".
	 */
	private static String toHex(byte b) {
		String s = (Integer.toHexString(b & 0x00FF)).toUpperCase();
		return s.length() == 1 ? "0" + s : s;

	}

}
