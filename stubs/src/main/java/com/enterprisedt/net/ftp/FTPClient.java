/*
 * Stand-in for edtFTPj 2.x: replaces the called members of
 * com.enterprisedt.net.ftp.FTPClient, handing the protocol on to Apache Commons Net's
 * org.apache.commons.net.ftp.FTPClient (port 21, passive mode, socket timeouts).
 * Server refusals raise FTPException with the reply code and text, broken
 * connections raise IOException. put/get close the stream they are given and
 * report progress to the FTPProgressMonitor; resume() makes the next put send
 * REST <remote SIZE> before STOR; dir() is NLST (bare names); exists() is SIZE.
 */
package com.enterprisedt.net.ftp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public class FTPClient {

	private static final Logger log = Logger.getLogger(FTPClient.class);

	private static final int[] VERSION = { 2, 0, 0 };

	private static final String BUILD_TIMESTAMP = "stand-in over Apache Commons Net";

	private static final int CONTROL_PORT = 21;

	private static final int BUFFER_SIZE = 16384;

	/** bytes between two progress reports */
	private static final long MONITOR_INTERVAL = 65535;

	/** reply texts of a 5xx to SIZE that mean the file is not there */
	private static final String[] FILE_NOT_FOUND_TEXTS = { "NOT FOUND", "NO SUCH FILE", "CANNOT FIND", "DOES NOT EXIST",
			"FAILED TO OPEN FILE", "COULD NOT GET FILE", "NOT A REGULAR FILE" };

	/** reply texts of a 450/550 to NLST that mean an empty listing */
	private static final String[] EMPTY_DIR_TEXTS = { "NO FILES", "NO SUCH FILE OR DIRECTORY", "EMPTY", "NO DATA SETS FOUND" };

	private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();

	private String remoteHost;

	private int timeout = 0;

	private volatile FTPMessageListener messageListener;

	private FTPProgressMonitor progressMonitor;

	private boolean resume = false;

	private volatile boolean cancelled = false;

	/** data stream of the transfer in progress, closed by quitImmediately() */
	private volatile Closeable dataStream;

	public FTPClient() {
		client.addProtocolCommandListener(new ProtocolCommandListener() {

			public void protocolCommandSent(ProtocolCommandEvent event) {
				FTPMessageListener listener = messageListener;
				if (listener != null) {
					listener.logCommand(event.getMessage().trim());
				}
			}

			public void protocolReplyReceived(ProtocolCommandEvent event) {
				FTPMessageListener listener = messageListener;
				if (listener != null) {
					listener.logReply(event.getMessage().trim());
				}
			}
		});
	}

	public static int[] getVersion() {
		return VERSION.clone();
	}

	public static String getBuildTimestamp() {
		return BUILD_TIMESTAMP;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	/** socket timeout in milliseconds for the control and data connections, 0 for none */
	public void setTimeout(int millis) {
		this.timeout = millis;
	}

	public void setMessageListener(FTPMessageListener listener) {
		this.messageListener = listener;
	}

	public void setProgressMonitor(FTPProgressMonitor monitor) {
		this.progressMonitor = monitor;
	}

	public void connect() throws IOException, FTPException {
		client.setConnectTimeout(timeout);
		client.setDefaultTimeout(timeout);
		client.setDataTimeout(Duration.ofMillis(timeout));
		client.connect(remoteHost, CONTROL_PORT);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			FTPException e = replyException();
			client.disconnect();
			throw e;
		}
		client.enterLocalPassiveMode();
	}

	public boolean connected() {
		return client.isConnected();
	}

	public void login(String user, String password) throws IOException, FTPException {
		if (!client.login(user, password)) {
			throw replyException();
		}
	}

	public void setType(FTPTransferType type) throws IOException, FTPException {
		if (!client.setFileType(type.fileType)) {
			throw replyException();
		}
	}

	/** the next put starts at the size of the remote file (REST before STOR) */
	public void resume() {
		resume = true;
	}

	public void cancelResume() {
		resume = false;
	}

	/** stops the transfer in progress (or the next one), which then fails with an FTPException */
	public void cancelTransfer() {
		cancelled = true;
	}

	public void chdir(String dir) throws IOException, FTPException {
		if (!client.changeWorkingDirectory(dir)) {
			throw replyException();
		}
	}

	public void cdup() throws IOException, FTPException {
		if (!client.changeToParentDirectory()) {
			throw replyException();
		}
	}

	public void delete(String remoteFile) throws IOException, FTPException {
		if (!client.deleteFile(remoteFile)) {
			throw replyException();
		}
	}

	public void rename(String from, String to) throws IOException, FTPException {
		if (!client.rename(from, to)) {
			throw replyException();
		}
	}

	public long size(String remoteFile) throws IOException, FTPException {
		if (client.sendCommand("SIZE", remoteFile) != FTPReply.FILE_STATUS) {
			throw replyException();
		}
		return Long.parseLong(replyText());
	}

	/** SIZE: 2xx means there, 550 or a 5xx saying "not found" means not there */
	public boolean exists(String remoteFile) throws IOException, FTPException {
		int code = client.sendCommand("SIZE", remoteFile);
		if (FTPReply.isPositiveCompletion(code)) {
			return true;
		}
		if (code == FTPReply.FILE_UNAVAILABLE || (code >= 500 && replyContains(FILE_NOT_FOUND_TEXTS))) {
			return false;
		}
		throw replyException();
	}

	/** NLST of the current directory: bare file names */
	public String[] dir() throws IOException, FTPException {
		return dir(null);
	}

	/** NLST of a directory or pattern (e.g. "*.clip"): bare file names */
	public String[] dir(String dirname) throws IOException, FTPException {
		String[] names = client.listNames(dirname);
		if (names != null) {
			return names;
		}
		int code = client.getReplyCode();
		if ((code == FTPReply.FILE_ACTION_NOT_TAKEN || code == FTPReply.FILE_UNAVAILABLE) && replyContains(EMPTY_DIR_TEXTS)) {
			return new String[0];
		}
		throw replyException();
	}

	public void put(InputStream srcStream, String remoteFile) throws IOException, FTPException {
		put(srcStream, remoteFile, false);
	}

	/** STOR (APPE if append) of the stream, which is closed afterwards */
	public void put(InputStream srcStream, String remoteFile, boolean append) throws IOException, FTPException {
		try {
			long offset = 0;
			if (resume) {
				resume = false;
				if (client.sendCommand("SIZE", remoteFile) == FTPReply.FILE_STATUS) {
					offset = Long.parseLong(replyText());
					srcStream.skipNBytes(offset);
				}
			}
			client.setRestartOffset(offset);
			OutputStream out = append ? client.appendFileStream(remoteFile) : client.storeFileStream(remoteFile);
			if (out == null) {
				throw replyException();
			}
			transfer(srcStream, out, out, offset);
		}
		finally {
			srcStream.close();
		}
	}

	/** RETR into the stream, which is closed afterwards */
	public void get(OutputStream destStream, String remoteFile) throws IOException, FTPException {
		try {
			InputStream in = client.retrieveFileStream(remoteFile);
			if (in == null) {
				throw replyException();
			}
			transfer(in, destStream, in, 0);
		}
		finally {
			destStream.close();
		}
	}

	public byte[] get(String remoteFile) throws IOException, FTPException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		get(out, remoteFile);
		return out.toByteArray();
	}

	/** QUIT and close the connection */
	public void quit() throws IOException, FTPException {
		try {
			if (!client.logout()) {
				throw replyException();
			}
		}
		finally {
			client.disconnect();
		}
	}

	/** breaks off the transfer in progress and closes the connection without a word to the server */
	public void quitImmediately() throws IOException {
		cancelled = true;
		Closeable data = dataStream;
		if (data != null) {
			try {
				data.close();
			}
			catch (IOException e) {
				log.debug("quitImmediately - closing the data connection", e);
			}
		}
		client.disconnect();
	}

	/**
	 * Copies the data of an open transfer (data is in or out, the data connection),
	 * then reads the server's final reply.
	 */
	private void transfer(InputStream in, OutputStream out, Closeable data, long count) throws IOException, FTPException {
		dataStream = data;
		boolean wasCancelled = false;
		try {
			byte[] buf = new byte[BUFFER_SIZE];
			long reported = count;
			int n;
			while (!(wasCancelled = cancelled) && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				count += n;
				if (progressMonitor != null && count - reported >= MONITOR_INTERVAL) {
					progressMonitor.bytesTransferred(count);
					reported = count;
				}
			}
			if (progressMonitor != null && !wasCancelled) {
				progressMonitor.bytesTransferred(count);
			}
		}
		catch (IOException e) {
			closeAndSkipReply(data);
			throw e;
		}
		finally {
			dataStream = null;
		}
		if (wasCancelled) {
			cancelled = false;
			closeAndSkipReply(data);
			log.debug("transfer cancelled");
			throw new FTPException("Transfer cancelled");
		}
		data.close();
		if (!client.completePendingCommand()) {
			throw replyException();
		}
	}

	/** after a broken transfer: closes the data connection and reads the reply, if the control connection still works */
	private void closeAndSkipReply(Closeable data) {
		try {
			data.close();
			if (client.isConnected()) {
				client.completePendingCommand();
			}
		}
		catch (Exception e) {
			log.debug("no final reply after a broken transfer", e);
		}
	}

	/** the text of the last reply, without its code */
	private String replyText() {
		String reply = client.getReplyString().trim();
		return reply.length() > 4 ? reply.substring(4).trim() : reply;
	}

	private boolean replyContains(String[] texts) {
		String reply = replyText().toUpperCase();
		for (String text : texts) {
			if (reply.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private FTPException replyException() {
		return new FTPException(replyText(), client.getReplyCode());
	}
}
