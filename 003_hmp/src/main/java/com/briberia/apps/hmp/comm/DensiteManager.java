/*
 * Drives a card over TCP port 5200 by queuing framed byte commands and decoding the framed replies
 * into property-change events. Each command builder fills a frame of 0x02, two ID bytes, a length,
 * a two-byte opcode, a payload and a trailing sum checksum, then hands it to a shared queue. A
 * connection thread connects, learns the ID bytes from the card's first message and queues five
 * queries. It then repeatedly writes at most one queued frame and reads, and decode passes
 * recognised opcodes to underscore-named handlers that fire events. A second thread, started by
 * the constructor, advances the frame count between playback replies; no traffic flows until
 * startDensite is called.
 */
package com.briberia.apps.hmp.comm;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.data.CardOption;
import com.briberia.apps.hmp.data.ClipFileMarker;
import com.briberia.apps.hmp.data.DensiteStatus;
import com.briberia.apps.hmp.data.DiskUsage;
import com.briberia.apps.hmp.data.PlaybackStatus;
import com.briberia.apps.hmp.tools.MTQueue;

import java.awt.Color;
import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 * Frames built before the card's first message carry ID bytes of -1, because sourceID and
 * destinationID keep their initial values until then.
 */
public class DensiteManager  {
	private static final Logger log = Logger.getLogger(DensiteManager.class);

	/**
	 * State codes produced by _111F; each value indexes CLIP_STATUS and CLIP_DETAILED_STATUS, so
	 * CLIP_RECORD 4 gives "Recording...".
	 */
	public final static int CLIP_STOPPED=0;
	public final static int CLIP_PAUSED=1;
	public final static int CLIP_PLAYING=2;
	public final static int CLIP_CUED=3;
	public final static int CLIP_RECORD=4;
	public final static int CLIP_POST_RECORD=5;
	/**
	 * Times in milliseconds: MSG_TIMEOUT is the read timeout after a frame is written,
	 * QUEUE_TIMEOUT how long the connection loop waits for a queued frame, and SOCKET_TIMEOUT the
	 * read timeout when nothing was sent.
	 */
	public final static int MSG_TIMEOUT = 3000;
	public final static int QUEUE_TIMEOUT = 100;
	public final static int SOCKET_TIMEOUT = 900;
	
	/**
	 * Property names for events fired through pcs; a listener passes one of these to
	 * addPropertyChangeListener to receive only that kind of update.
	 */
	static final String DENSITE_PROPERTY_DISK_USAGE = "DiskUsage";
	static final String DENSITE_PROPERTY_CLIP_MARKERS = "ClipFileMarkers";
	static final String DENSITE_PROPERTY_VDCP_STATUS = "vdcpConnectionStatus";
	static final String DENSITE_PROPERTY_CARD_MODE = "CardMode";
	static final String DENSITE_PROPERTY_LOW_DISK_SPACE = "LowDiskSpaceAlarm";
	static final String DENSITE_PROPERTY_NO_DISK_SPACE = "NoDiskSpaceAlarm";
	static final String DENSITE_PROPERTY_PLAYBACK_STATUS = "playbackStatus";
	static final String DENSITE_PROPERTY_CROP_DONE = "cropDone";
	static final String DENSITE_PROPERTY_CROP_PROGRESS = "cropProgress";
	static final String DENSITE_PROPERTY_POST_RECORD_PROGRESS = "PostRecordProgress";
	static final String DENSITE_PROPERTY_CARD_OPTION = "CardOption";
	static final String DENSITE_PROPERTY_RECORD_NAME_TAG = "RecordNameTag";
	static final String DENSITE_PROPERTY_PLAYBACK_ERROR = "playbackError";
	static final String DENSITE_PROPERTY_PLAYBACK_STATUS_EXTENDED = "playbackStatusExtended";


	/**
	 * Indexed by the error word of a playback-mode reply; _111F maps any value outside 0 to 26
	 * onto the last of these 27 entries.
	 */
	public static final String[] PLAYBACK_ERROR = {"No error.", "ERROR: Invalid command.", "ERROR: Unknown command.",
		"ERROR: Received other command than STOP during the cueing of the clip.", 
		"ERROR: Invalid clip.","ERROR: Can't PAUSE while in CUE.", "ERROR: Can't cue clip of different format than currently playing clip.",
		"ERROR: Card already playing.", "ERROR: Card already paused.",	"ERROR: A Clip must be cued first.",
		"ERROR: Reference mismatch.", "ERROR: Genlock glitch.", "ERROR: No reference.", "ERROR: Codec programing failed.",
		"ERROR: Couldn't read video essence file.","ERROR: Audio Error.", "ERROR: Card already recording.", 
		"ERROR: Received a command other than Record while in Stop.",
		"ERROR: Error during Record setup.", "ERROR: Received a Stop command while previous record clean up not completed.", 
		"ERROR: No signal at input.",
		"ERROR: Initialization of video record failed.", "ERROR: Initialization of audio record failed.", "ERROR: Initialization of metadata record failed.", 
		"ERROR: Out of memory (no space left on the Compact Flash).", "ERROR: Record stopped because the Compact Flash was busy.", "ERROR: Unknown error type." };

	public static final String CLIP_STATUS[] = 	{ "Stopped", "Paused", "Playing...", "Cued", "Recording...", "Post Record..." };
	public static final String CLIP_DETAILED_STATUS[] = 	{ "Stopped", "Clip Paused", "Now Playing...", "Now Cued", "Now Recording...", "Post Record..." };

	/**
	 * Both loops of the connection thread test this flag, so clearing it ends them after the
	 * current read, the socket close and the 6666 ms pause.
	 */
	protected boolean densiteRunning = true;  // may be set to false if we end the app and want it to shut down properly.
	/**
	 * Outgoing frames; every command builder sends here and only the connection thread takes from
	 * it, one frame per read cycle.
	 */
	private MTQueue densiteQueue = new MTQueue();
	private DensiteStatus densiteStatus = new DensiteStatus("DENSITE",Color.GRAY);

	/**
	 * Receive buffer of 1440 bytes; the bytes of an incomplete frame are kept at its start between
	 * reads.
	 */
	private byte readBuffer[] =new byte[4*360];
	private int byteCount = 0;
	/**
	 * Number of leftover bytes of a partial frame at the start of readBuffer; decode sets it, and
	 * it is cleared on each reconnect and at the start of each decode.
	 */
	private int pendingCount = 0;
	private String address;
	/**
	 * Taken from the card's DEV_ID message: sourceID from its byte 1 and destinationID from its
	 * byte 2, and builders write destinationID first, so the pair goes back swapped.
	 */
	private byte sourceID = (byte)-1;
	private byte destinationID = (byte)-1;
	public String recordNameTag = "";

	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	private int lowMem = 0;
	private int outOfMem = 0;
	/**
	 * -1 until known; setCardMode sets mode before the card replies and _116B overwrites it, while
	 * slot changes only through setSlot.
	 */
	private int mode = -1;
	private int slot=-1;
	/**
	 * Last state code from _111F, read by the frame thread to decide whether to advance the frame
	 * count.
	 */
	private int playbackStatus = -1;
	/**
	 * -2 until the first playback-mode reply, then the clip-list IDs from it, or -1 while stopped.
	 */
	private int currentClipListUid=-2;
	private int cuedClipListUid=-2;
	private int currentClipUid=-2;
	/**
	 * Most recent status built by _111F; the frame thread increments its posFrame between replies.
	 */
	private PlaybackStatus lastPlaybackStatus = null;
	/**
	 * -1 before any reply, so the first error word, even 0, differs and fires a playbackError
	 * event.
	 */
	private int lastError = -1;
	
	/**
	 * Set to 0 or 1 from bits 0, 1 and 2 of the card-options byte by _1154; -1 until that reply.
	 */
	public int audioOption=-1;
	public int fillkeyOption=-1;
	public int recordOption=-1;
	private CardOption cardOption;
	
	private Thread fakeFrameIncrementThread = null;


	/**
	 * Connects to the card, sends the queued messages and decodes the replies.
	 */
	public Thread densiteConnectionHandler = new Thread("DENSITE connection") {
		// Each outer pass opens a fresh socket and connects with a 500 ms timeout. On failure it
		// closes the socket, reports the error and sleeps 6666 ms before retrying. attemptNum
		// counts consecutive timeouts, and after the fourth the user is asked whether to retry or
		// exit.
		public void run() {

			int attemptNum = 0;
			while (densiteRunning) {
				Socket socket = new Socket();
				// A partial frame from a previous connection must not be joined to the new stream.
				pendingCount = 0;
				try {
					log.info("DENSITE THREAD starting");
					// tell the UI (status bar) that we are trying to connect.
					DensiteStatus oldStatus = densiteStatus;
					// Listeners receive the old and new DensiteStatus objects; YELLOW marks a
					// pending or doubtful link, GREEN a connection and RED an error.
					densiteStatus = new DensiteStatus("DENSITE: Attempting to connect" +
									(attemptNum > 0 ? " (" + attemptNum + ")" : "") +
								" [" + address + "]",	Color.YELLOW);
					pcs.firePropertyChange(DENSITE_PROPERTY_VDCP_STATUS, oldStatus, densiteStatus);

					// try the connection
					socket.connect(new InetSocketAddress(address, 5200), 500);
					
					// Applies to the first read below, so a card that stays silent for 900 ms
					// raises SocketTimeoutException, which the outer catch handles.
					socket.setSoTimeout(DensiteManager.SOCKET_TIMEOUT);

					OutputStream output = socket.getOutputStream();
					InputStream input = socket.getInputStream();
					
					attemptNum = 0; // we obviously got a connection so reset this for next time.

					// the card announces itself with a DEV_ID message
					byteCount = input.read(readBuffer);
					// The first read must start with the DEV_ID frame: byte 0 is 0x02 and bytes 4
					// and 5 hold opcode 0x00 0x13. Otherwise the IDs keep their old values and no
					// queries are queued, but the loop below still runs.
					if (readBuffer[0]==0x02 && readBuffer[4]==0x00 && readBuffer[5]==0x13){
						log.info("DENSITE - DEV_ID received");
						log.info("DENSITE: CONNECTED");
						DensiteStatus oldVStatus = densiteStatus;
						densiteStatus = new DensiteStatus("DENSITE: Connected to " + address + " slot "+ slot, Color.GREEN);
						pcs.firePropertyChange(DENSITE_PROPERTY_VDCP_STATUS, oldVStatus, densiteStatus);

						sourceID = (byte)readBuffer[1];
						destinationID =(byte) readBuffer[2];
						
						// These five queries only enter the queue here; they go out one per pass
						// of the loop below, each followed by a read.
						getCardOptions();
						getCardMode();
						getCardStatus();
						getRecordNameTag();
						getPlaybackMode();
					}
					
					while (densiteRunning) {

						// Waits at most 100 ms, so the read below still happens when nothing is
						// queued and unsolicited frames such as keep-alives get decoded.
						byte[] message = (byte[]) densiteQueue.get(QUEUE_TIMEOUT);
						if (message == null) {
							// a time out means there's nothing to write, which is ok.
							if (socket.isClosed()) {
								throw new IOException("Socket was closed");
							}
							socket.setSoTimeout(SOCKET_TIMEOUT); // just go back to waiting
						} else {
							socket.setSoTimeout(MSG_TIMEOUT); // set longer timeout for awaiting accknowledgement
							output.write(message);
							output.flush();
						}

						// Zeroing everything past the kept partial frame makes bytes beyond the
						// received data read as 0 in decode instead of stale values.
						for (int i = pendingCount; i < readBuffer.length; i++) {
							readBuffer[i] = 0;
						}

						// This read blocks until data arrives or the socket timeout expires.
						try {
							// New bytes are appended after the kept partial frame, so decode is
							// given the combined count of pendingCount plus byteCount.
							byteCount = input.read(readBuffer, pendingCount, readBuffer.length - pendingCount);
							if (byteCount < 0) {
								throw new IOException("Connection closed by card");
							}
							// Compared by reference, which matches because every status colour
							// here is set from the Color constants.
							if (densiteStatus.getDensiteConnected() == Color.YELLOW) {
								// data received again, so set color to green and message
								log.info("DENSITE: CONNECTED");
								DensiteStatus oldVStatus = densiteStatus;
								densiteStatus = new DensiteStatus("DENSITE: Connected to " +
										address + " slot "+ slot, Color.GREEN);
								pcs.firePropertyChange(DENSITE_PROPERTY_VDCP_STATUS, oldVStatus, densiteStatus);
							}
							decode(readBuffer, pendingCount + byteCount);
						} catch (SocketTimeoutException e) {
							// The timeout shows whether a reply was expected: MSG_TIMEOUT is set
							// only after a write, so quiet periods at SOCKET_TIMEOUT are ignored.
							if (socket.getSoTimeout() == MSG_TIMEOUT) {
								// only if we had set the longer timeout since
								// we were expecting a response after sending a message.
								log.error("vdcpConnectionHandler.run - timeout, no response", e);
								// tell the UI
								DensiteStatus oldSStatus = densiteStatus;
								densiteStatus = new DensiteStatus("DENSITE: Warning: " + e.getMessage() + " [" + address + "]", Color.YELLOW);
								pcs.firePropertyChange(DENSITE_PROPERTY_VDCP_STATUS, oldSStatus, densiteStatus);
								attemptNum++;
								// more than 3 failures in a row, so display a msg and ask for help.
								if (attemptNum > 3) {
									if ( U.ask(HMPUtility.getInstance(),
											"Communication lost with card [" + address + "].\nRetry to reconnect or Close application?",
											"Retry", "Close") == 0) {
										attemptNum = 0; // and will try to reconnect
									} else {
										System.exit(0);
									}
								}
							}
						} catch (SocketException ex) {
							// connection reset by the card
							if (ex.getMessage().contains("Connection reset")) {
								log.error("vdcpConnectionHandler.run - Connection closed by card.", ex);
								DensiteStatus oldSSStatus = densiteStatus;
								densiteStatus = new DensiteStatus("DENSITE: Connection reset by card", Color.YELLOW);
								pcs.firePropertyChange("vdcpConnectionStatus", oldSSStatus, densiteStatus);
								// Leaving the inner loop closes the socket and retries after the
								// pause; any other SocketException is swallowed and the loop
								// continues on the same socket.
								break; // breaks out of inner while loop to try to reconnect
							}
						}
					}
				} catch (SocketTimeoutException e) {
					// Reached on a connect timeout or a silent first read; unlike the general
					// catch below, this counts toward the four-failure prompt.
					log.error("vdcpConnectionHandler.run - timeout", e);

					DensiteStatus oldStatus1 = densiteStatus;
					densiteStatus = new DensiteStatus("DENSITE: Error: " + e.getMessage(), Color.RED);
					pcs.firePropertyChange(DENSITE_PROPERTY_VDCP_STATUS, oldStatus1, densiteStatus);
					attemptNum++;

					// more than 3 failures in a row, so display a msg and ask for help.
					if (attemptNum > 3) {
						if ( U.ask(HMPUtility.getInstance(), "Communication lost with card [" + address + "].\nRetry to reconnect or close application?", "Retry", "Close") == 0) {
							attemptNum = 0; // and will attempt to reconnect
						} else {
							System.exit(0);
						}
					}
				} catch (Exception e) {
					// Any other failure, including the IOException for a closed socket or end of
					// stream, is reported in red and retried without counting attempts.
					log.error("vdcpConnectionHandler.run", e);
					DensiteStatus oldStatus1 = densiteStatus;
					densiteStatus = new DensiteStatus("DENSITE: Error: " + e.getMessage(), Color.RED);
					pcs.firePropertyChange(DENSITE_PROPERTY_VDCP_STATUS, oldStatus1, densiteStatus);					
				}
				try {
					// Closed on every path out of the try, so each retry starts from a new socket.
					socket.close();
				} catch (IOException ex) {
					log.error("vdcpConnectionHandler.run", ex);
				}
				if (!densiteRunning) { // we're shutting down
					DensiteStatus oldStatus = densiteStatus;
					densiteStatus = new DensiteStatus("DENSITE: Stopping",Color.RED);
					pcs.firePropertyChange(DENSITE_PROPERTY_VDCP_STATUS, oldStatus, densiteStatus);
				}
				try {
					// An interrupt during this pause ends the thread for good.
					Thread.sleep(6666); // wait before retrying
				} catch (InterruptedException ex) {
					log.error("vdcpConnectionHandler.run", ex);
					return;
				}
			}
		}



		// Walks the buffer frame by frame. Each frame has 4 header bytes, msgLength payload bytes
		// taken from the low 6 bits of byte 3, and 1 checksum byte, so it spans msgLength+5 bytes.
		// Returns false when a frame is cut off, after moving its bytes to the buffer start, or
		// when an exception occurs, and true when every byte was consumed. The checksum byte is
		// not checked.
		protected boolean decode(byte[] bu, int size) {
			int ofs = 0;
			// Cleared first, so a fully consumed buffer leaves nothing pending for the next read.
			pendingCount = 0;
			try {
				while (ofs<size ){

					// Byte 3 = 0x07, for instance, gives a 12-byte frame; the mask drops the top
					// two bits, so lengths run from 0 to 63.
					int msgLength=(bu[ofs+3] & 0x3F) ;
					if (bu[ofs]==0x2){
						// Example: with size 20, ofs 14 and msgLength 7 the frame needs 26 bytes,
						// so the 6 bytes from index 14 move to index 0 and pendingCount becomes 6
						// for the next read.
						if (ofs + msgLength + 5 > size){
							log.error("DENSITE - decode: missing bytes in received message");
							System.arraycopy(bu, ofs, bu, 0, size - ofs);
							pendingCount = size - ofs;
							return false;
						}
						else if (bu[ofs + 4]==0x0 && bu[ofs + 5]==0x0) {

							// Opcode 0x0000 acknowledges a sent frame and needs no further action.
							log.debug("DENSITE - decode: ACK received");
							ofs += msgLength + 5;
						}
						else if (bu[ofs + 4]==0x0 && bu[ofs + 5]==0x1 ) {
							// Byte 6, the first payload byte, carries the NACK reason; the frame
							// is skipped whatever the reason.
							switch (bu[ofs+ 6]) {
								case 0:
									log.error("DENSITE - decode: NACK 0 received - CKS error");
									break;
								case 1:
									log.error("DENSITE - decode: NACK 1 received - BUSY");
									break;
								case 2:
									log.error("DENSITE - decode: NACK 2 received - UNKNOWN cmd");
									break;
								default:
									log.error("DENSITE - decode: NACK " + bu[ofs + 6] + " received");
							}
							ofs += msgLength +5;
						}
						else if (bu[ofs+4]==(byte)0x11 && bu[ofs+5]==(byte)0x1F &&
								msgLength>=8){ /* PLAYBACK MODE */

							log.info("DENSITE - decode: PLAYBACK_MODE message received");
							// Each handler gets a copy of the msgLength bytes that start at the
							// opcode, so its indexes 0 and 1 hold the opcode and its payload
							// starts at index 2.
							byte[] tab = new byte[msgLength];
							System.arraycopy(bu, ofs+4, tab,0, msgLength);
							_111F(tab);

							ofs += msgLength + 5;
						}
						else if (bu[ofs+4]==(byte)0x11 && bu[ofs+5]==(byte)0x93 &&
								msgLength>=3){ /* POST RECORD PROGRESS */

							log.info("DENSITE - decode: POST_RECORD_PROGRESS message received");
							byte[] tab = new byte[msgLength];
							System.arraycopy(bu, ofs+4, tab,0, msgLength);
							_1193(tab);

							ofs += msgLength + 5;
						}
						else if (bu[ofs+4]==(byte)0x11 && bu[ofs+5]==(byte)0x97 &&
								msgLength>=3){ /* CROP PROGRESS */

							log.info("DENSITE - decode: CROP_ESSENCE_PROGRESS message received");
							byte[] tab = new byte[msgLength];
							System.arraycopy(bu, ofs+4, tab,0, msgLength);
							_1197(tab);

							ofs += msgLength + 5;
						}
						else if (bu[ofs+4]==(byte)0x11 && bu[ofs+5]==(byte)0x6E &&
								msgLength>=6){ /* CROP DONE*/

							log.info("DENSITE - decode: CROP_ESSENCE_DONE message received");
							byte[] tab = new byte[msgLength];
							System.arraycopy(bu, ofs+4, tab,0, msgLength);
							_116E(tab);
							ofs += msgLength + 5;
						}
						else if (bu[ofs+4]==(byte)0x11 && bu[ofs+5]==(byte)0x95 &&
								msgLength>=3){ /* RECORD NAME TAG */

							log.info("DENSITE - decode: RECORD_NAME_TAG message received");
							byte[] tab = new byte[msgLength];
							System.arraycopy(bu, ofs+4, tab,0, msgLength);
							_1195(tab);

							ofs += msgLength + 5;
						}
						else if (bu[ofs+4]==(byte)0x11 && bu[ofs+5]==(byte)0x54 &&
								msgLength>=3){ /* CARD OPTIONS */

							log.info("DENSITE - decode: CARD_OPTIONS message received");
							byte[] tab = new byte[msgLength];
							System.arraycopy(bu, ofs+4, tab,0, msgLength);
							_1154(tab);

							ofs += msgLength + 5;
						}

						else if (bu[ofs+4]==(byte)0x11 && bu[ofs+5]==(byte)0x9c &&
								msgLength>=32){ /* MEDIA PARTITION USAGE */
							log.info("DENSITE - decode: MEDIA_PARTITION_USAGE message received");
							byte[] tab = new byte[msgLength];
							System.arraycopy(bu, ofs+4, tab,0, msgLength);
							_119C(tab);

							ofs += msgLength + 5;

						}
						else if (bu[ofs+4]==(byte)0x11 && bu[ofs+5]==(byte)0x9e &&
								msgLength>=32){ /* FILE MARKERS */
							log.info("DENSITE - decode: FILE_MARKERS message received");
							byte[] tab = new byte[msgLength];
							System.arraycopy(bu, ofs+4, tab,0, msgLength);
							_119E(tab);

							ofs += msgLength + 5;

						}
						else if (bu[ofs+4]==(byte)0x10 && bu[ofs+5]==(byte)0x28 &&
								msgLength>=14){
							log.info("DENSITE - decode: CPU_STATUS message received");
							byte[] tab = new byte[msgLength];
							System.arraycopy(bu, ofs+4, tab,0, msgLength);
							_1028(tab);

							ofs += msgLength + 5;

						}
						else if (bu[ofs+4]==(byte)0x11 && bu[ofs+5]==(byte)0x6b &&
								msgLength>=2){ /* CARD MODE */
							log.info("DENSITE - decode: CARD_MODE message received");
							byte[] tab = new byte[msgLength];
							System.arraycopy(bu, ofs+4, tab,0, msgLength);
							_116B(tab);
							ofs += msgLength + 5;
						}
						else if (bu[ofs+4]==(byte)0x0 && bu[ofs+5]==(byte)0x10 &&
								msgLength>=2){
							// Keep-alives carry opcode 0x0010, the same opcode doCommTest sends,
							// and need no action.
							log.debug("DENSITE - decode: KEEP_ALIVE message received");
							ofs += msgLength + 5;
						}
						else{
							// Unknown opcodes are logged and then skipped by their length, so the
							// walk moves on to the next frame.
							log.info("DENSITE - decode: unused message received: " 
									+Integer.toHexString(bu[ofs+4])
									+Integer.toHexString(bu[ofs+5]));
							ofs += msgLength + 5;
						}
					} 
					else{ 
						/*
						 * message with bad header
						 */
						log.info("DENSITE - decode: message with bad header received - source=" 
								+ Integer.toHexString(bu[ofs + 2])+
								" opcode=" + Integer.toHexString(bu[ofs + 4])
								+ Integer.toHexString(bu[ofs + 5])
						);
						// A frame not starting with 0x02 is still skipped using the length in its
						// byte 3, rather than by searching for the next 0x02.
						ofs += msgLength + 5;
					}

				}
			} catch(Exception e) {
				// Any exception while walking discards the remaining bytes, since pendingCount
				// stays 0.
				log.error("DENSITE - decode -",e);
				return false;
			}

			return true;
		}
	};

	/**
	 * Stores the address and starts the frame thread at once; the connection thread waits until
	 * startDensite is called.
	 */
	public DensiteManager(String address) {
		this.address = address;
		
		fakeFrameIncrementThread = new Thread(new Runnable(){

			@Override
			public void run() {
				// Loops with no exit condition and does not test densiteRunning.
				while(true){
					if (playbackStatus == 2 || playbackStatus == 4){
						if (lastPlaybackStatus != null){
							// Example: at 25 frames per second the interval is 40 ms, and posFrame
							// climbs by one per pass until it reaches 25. It stays there until the
							// next playback-mode reply replaces the status object.
							int interval = (int)(1000.0 / lastPlaybackStatus.getFrameRate());
							// advance the frame counter within the current second
							if (lastPlaybackStatus.posFrame < (int) lastPlaybackStatus.getFrameRate()){
								lastPlaybackStatus.posFrame++;
							}
							// While recording, the pace is fixed at 100 ms whatever the frame
							// rate.
							if (playbackStatus == 4)
								interval = 100;
							//Send out new frame Status
							synchronized(this){
								try {
									// The clone is fired with a null old value, so every pass
									// notifies listeners of the name
									// DENSITE_PROPERTY_PLAYBACK_STATUS_EXTENDED holds; the wait is
									// capped at 1000 ms for rates below 1 frame per second.
									pcs.firePropertyChange("playbackStatusExtended", null, lastPlaybackStatus.clone());
									this.wait(((interval)>1000 ? 1000 : interval));
								} catch (Exception e) {
								}
							}
						}
					}else{
						//Wait 2.5 seconds
						synchronized(this){
							try {
								// Polls every 2.5 s while neither playing nor recording.
								this.wait(2500);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				
			}}, "Sim frame increment");
		fakeFrameIncrementThread.start();
	}

	
	public void startDensite() {
		// As a daemon, the connection thread does not keep the JVM alive; call this only once,
		// since starting a Thread twice throws IllegalThreadStateException.
		densiteConnectionHandler.setDaemon(true);
		densiteConnectionHandler.start();
	}

	public int getSlot() {
		log.debug("getSlot - "+ slot);
		return slot;
	}

	/**
	 * Stores the slot at once but fires the status and slot events later on the AWT event thread,
	 * keeping the current connection colour. The slot appears only in status text and is never put
	 * into a frame.
	 */
	public void setSlot(final int i) {
		log.info("setSlot - "+i);
		final int oldSlot = slot;
		slot = i;
		EventQueue.invokeLater(new Runnable(){

			@Override
			public void run() {
				DensiteStatus oldStatus = densiteStatus;
				densiteStatus = new DensiteStatus("DENSITE: Connected to "+ address + " slot "+i, oldStatus.getDensiteConnected());
				pcs.firePropertyChange(DENSITE_PROPERTY_VDCP_STATUS, oldStatus, densiteStatus);
				pcs.firePropertyChange("slot", oldSlot,i);				
			}});

	}

	/**
	 * Only the low 16 bits of uid are sent, high byte first: uid 300 (0x012C) becomes 0x01 0x2C.
	 */
	public void getFileMarkersForClip(int uid) {
		if (log.isDebugEnabled()){
			log.debug("Recalculate File Markers for clip "+uid);
		}
		byte[] data = new byte[9];

		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0x4; /* message length */
		data[4]=(byte)0x11;
		data[5]=(byte)0x9d;
		data[6]=(byte)(( uid >> 8) & 0xFF);
		data[7]=(byte)(( uid) & 0xFF);
		data[8]=(byte)0x0; /* checksum */

		// generateDensiteChecksum overwrites the last byte, so it must run after every other byte
		// is set.
		generateDensiteChecksum(data);
		densiteQueue.send(data);
	}


	public void getRecordNameTag() {
		byte[] data = new byte[7];

		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0x2; /* message length */
		data[4]=(byte)0x11;
		data[5]=(byte)0x94;
		data[6]=(byte)0x0; /* checksum */

		generateDensiteChecksum(data);
		densiteQueue.send(data);
	}

	public void getDiskUsage(){
		byte[] data = new byte[7];

		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0x2; /* message length */
		data[4]=(byte)0x11;
		data[5]=(byte)0x9b;
		data[6]=(byte)0x0; /* checksum */

		generateDensiteChecksum(data);
		densiteQueue.send(data);
	}

	/**
	 * Sends at most 32 characters followed by a 0 byte, and the length byte counts the opcode, the
	 * text and that 0. For example, "Studio" gives a 14-byte frame with byte 3 = 9. Characters are
	 * counted but bytes come from the default charset, so with multi-byte characters only the
	 * first length bytes are copied.
	 */
	public void setRecordNameTag(String tag) {
		int length = 32; /* maximum tag length */
		if (tag.length() < 32)
			length = tag.length();

		byte[] data = new byte[6+length+2];

		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)(length+3); /* message length */
		data[4]=(byte)0x11;
		data[5]=(byte)0x96;
		byte[] message = tag.getBytes();
		for (int i = 0; i < length; i++) {
			data[6+i]=(byte)message[i];
		}
		data[6+length]=(byte)0x0;
		data[6+length+1]=(byte)0x0; /* checksum */

		generateDensiteChecksum(data);
		densiteQueue.send(data);
	}


	/**
	 * Sends inPoint as 16 bits and outPoint and clipNum as 32 bits, each high byte first. inPoint
	 * 0x1234 gives bytes 6 and 7 of 0x12 0x34, and any higher bits of inPoint are dropped.
	 */
	public void cut(int inPoint, int outPoint, int clipNum){
		byte[] data = new byte[17];

		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0x0C; /* message length */
		data[4]=(byte)0x11;
		data[5]=(byte)0x6D;

		data[6]=(byte)((inPoint & 0xff00) >> 8);
		data[7]=(byte)(inPoint & 0xff);

		data[8]=(byte)((outPoint & 0xFF000000) >> 24);
		data[9]=(byte)((outPoint & 0xFF0000) >> 16);
		data[10]=(byte)((outPoint & 0x0000FF00) >> 8);
		data[11]=(byte)((outPoint & 0x000000FF) >> 0);

		data[12]=(byte)((clipNum & 0xFF000000) >> 24);
		data[13]=(byte)((clipNum & 0xFF0000) >> 16);
		data[14]=(byte)((clipNum & 0x0000FF00) >> 8);
		data[15]=(byte)((clipNum & 0x000000FF) >> 0);
		data[16] = 0;


		generateDensiteChecksum(data);
		densiteQueue.send(data);
	}

	/**
	 * Wraps an inner command in opcode 0x1120. Byte 6 is 0x02 and byte 7 the inner length; byte 8
	 * is 0x20 plus port and byte 9 the command. Bytes 10 to 17 hold the clip number in decimal
	 * padded with spaces, followed by the inner and outer checksums. Example: port 3, clip 42
	 * gives byte 8 = 0x23 and bytes 10 to 17 = "42" plus six spaces.
	 */
	public void cue(int port, int clip){
		// Checked only when assertions are enabled; otherwise the mask below keeps just the low 4
		// bits of port.
		assert (port<0x10): "too high port number";
		String str = String.valueOf(clip);
		byte[] data = new byte[20];
		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0xF; /* message length */
		data[4]=(byte)0x11;
		data[5]=(byte)0x20;
		data[6]=(byte)0x2;
		data[7]=10; /* vdcp message length */
		data[8]=(byte)(0x20 + (port & 0xf));
		data[9]=0x24; /* vdcp command cue  */
		for (int i = 10; i < 18; i++) {
			data[i]=0x20; /* clip id padded with spaces */
		}
		// Copies only the digits over the spaces; the decimal text of clip must be at most 8
		// characters to stay out of the checksum slots.
		System.arraycopy(str.getBytes(), 0, data, 10, str.length());
		data[18]=(byte)0; //VDCP checksum
		data[19]=(byte)0; //Densite checksum

		// The inner checksum must come first, because the outer one sums over it.
		generateVDCPChecksum(data);
		generateDensiteChecksum(data);
		densiteQueue.send(data);
	}

	/**
	 * Two-byte inner command: byte 8 is 0x10 plus port and byte 9 the command code, and play,
	 * pause, stop and record differ only in byte 9. For port 0 the bytes are 0x10 0x01, so the
	 * inner checksum is -0x11, stored as 0xEF.
	 */
	public void play(int port){
		assert (port<0x10): "too high port number";
		byte[] data = new byte[12];

		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0x7; /* message length */
		data[4]=(byte)0x11;
		data[5]=(byte)0x20;
		data[6]=(byte)0x2;
		data[7]=(byte)0x2; /* vdcp message length */
		data[8]=(byte)(0x10 + (port & 0xf));
		data[9]=(byte)0x1; /* vdcp command play  */
		data[10]=(byte)0; //VDCP checksum
		data[11]=(byte)0; //Densite checksum

		generateVDCPChecksum(data);
		generateDensiteChecksum(data);
		densiteQueue.send(data);
	}

	public void pause(int port){
		assert (port<0x10): "too high port number";
		byte[] data = new byte[12];

		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0x7; /* message length */
		data[4]=(byte)0x11;
		data[5]=(byte)0x20;
		data[6]=(byte)0x2;
		data[7]=(byte)0x2; /* vdcp message length */
		data[8]=(byte)(0x10 + (port & 0xf));
		data[9]=(byte)0x4; /* vdcp command pause  */
		data[10]=(byte)0; //VDCP checksum
		data[11]=(byte)0; //Densite checksum

		generateVDCPChecksum(data);
		generateDensiteChecksum(data);
		densiteQueue.send(data);
	}

	public void stop(int port){
		assert (port<0x10): "too high port number";
		byte[] data = new byte[12];

		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0x7; /* message length */
		data[4]=(byte)0x11;
		data[5]=(byte)0x20;
		data[6]=(byte)0x2;
		data[7]=(byte)0x2; /* vdcp message length */
		data[8]=(byte)(0x10 + (port & 0xf));
		data[9]=(byte)0x0; /* vdcp command stop  */
		data[10]=(byte)0; //VDCP checksum
		data[11]=(byte)0; //Densite checksum

		generateVDCPChecksum(data);
		generateDensiteChecksum(data);
		densiteQueue.send(data);
	}

	public void record(int port){
		assert (port<0x10): "too high port number";
		byte[] mess = new byte[12];

		mess[0]=0x2;
		mess[1]=(byte)destinationID;
		mess[2]=(byte)sourceID;
		mess[3]=(byte)0x7; /* message length */
		mess[4]=(byte)0x11;
		mess[5]=(byte)0x20;
		mess[6]=(byte)0x2;
		mess[7]=(byte)0x2; /* vdcp message length */
		mess[8]=(byte)(0x10 + (port & 0xf));
		mess[9]=(byte)0x2; /* Record  */
		mess[10]=(byte)0; //VDCP checksum
		mess[11]=(byte)0; //Densite checksum


		generateVDCPChecksum(mess);
		generateDensiteChecksum(mess);
		densiteQueue.send(mess);
	}

	/**
	 * Sends the low 32 bits of the frame number, high byte first, with byte 8 fixed at 0x10, so
	 * the caller picks no port.
	 */
	public void jogAbsolute(long absoluteFrameStart) {
		byte[] data = new byte[16];
		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0xB; /* message length */
		data[4]=(byte)0x11;
		data[5]=(byte)0x20;
		data[6]=(byte)0x2;
		data[7]=(byte)0x6; /* vdcp message length */
		data[8]=(byte)0x10;
		data[9]=(byte)0x0B; /* vtr command jog absolute  */
		data[10]=(byte)(absoluteFrameStart >> 24);
		data[11]=(byte)(absoluteFrameStart >> 16);
		data[12]=(byte)(absoluteFrameStart >> 8);
		data[13]=(byte)(absoluteFrameStart >> 0);
		data[14]=(byte)0; //VDCP checksum
		data[15]=(byte)0; //Densite checksum

		generateVDCPChecksum(data);
		generateDensiteChecksum(data);
		densiteQueue.send(data);
	}

	/**
	 * Same layout as cue; only the command byte, 0x53, differs.
	 */
	public void cueplay(int port, int clip){
		assert (port<0x10): "too high port number";
		String str = String.valueOf(clip);
		byte[] data = new byte[20];
		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0xF; /* message length */
		data[4]=(byte)0x11;
		data[5]=(byte)0x20;
		data[6]=(byte)0x2;
		data[7]=10; /* vdcp message length */
		data[8]=(byte)(0x20 + (port & 0xf));
		data[9]=(byte)0x53; /* vdcp code cue and play  */
		for (int i = 10; i < 18; i++) {
			data[i]=0x20; /* clip id padded with spaces */
		}
		System.arraycopy(str.getBytes(), 0, data, 10, str.length());
		data[18]=(byte)0; //VDCP checksum
		data[19]=(byte)0; //Densite checksum

		generateVDCPChecksum(data);
		generateDensiteChecksum(data);
		densiteQueue.send(data);
	}


	/**
	 * Sends the low 16 bits of uid, high byte first, just like clip_deleted, which differs only in
	 * opcode byte 0x52.
	 */
	public void clip_added(int uid){
		byte[] mess = new byte[9];

		mess[0]=0x2;
		mess[1]=(byte)destinationID;
		mess[2]=(byte)sourceID;
		mess[3]=(byte)0x4; /* message length */
		mess[4]=(byte)0x11;
		mess[5]=(byte)0x51;
		mess[6]=(byte)((uid >> 8) & 0xff);
		mess[7]=(byte)(uid & 0xff);
		mess[8]=(byte)0x0;

		generateDensiteChecksum(mess);
		densiteQueue.send(mess);

	}

	public void clip_deleted(int uid){
		byte[] mess = new byte[9];

		mess[0]=0x2;
		mess[1]=(byte)destinationID;
		mess[2]=(byte)sourceID;
		mess[3]=(byte)0x4; /* message length */
		mess[4]=(byte)0x11;
		mess[5]=(byte)0x52;
		mess[6]=(byte)((uid >> 8) & 0xff);
		mess[7]=(byte)(uid & 0xff);
		mess[8]=(byte)0x0;

		generateDensiteChecksum(mess);
		densiteQueue.send(mess);

	}

	public void getCardMode() {
		byte[] data = new byte[7];

		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0x2; /* message length */
		data[4]=(byte)0x11;
		data[5]=(byte)0x6a;
		data[6]=(byte)0x0; /* checksum */

		generateDensiteChecksum(data);
		densiteQueue.send(data);

	}

	public void getCardStatus() {
		byte[] data = new byte[7];

		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0x2; /* message length */
		data[4]=(byte)0x10;
		data[5]=(byte)0x27;
		data[6]=(byte)0x0; /* checksum */

		generateDensiteChecksum(data);
		densiteQueue.send(data);

	}
	
	/**
	 * Sends the empty 0x0010 frame, the opcode decode treats as a keep-alive.
	 */
	public void doCommTest(){
		byte[] data = new byte[7];

		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0x2; /* message length */
		data[4]=(byte)0x0;
		data[5]=(byte)0x10;
		data[6]=(byte)0x0; /* checksum */

		generateDensiteChecksum(data);
		densiteQueue.send(data);
	}

	/**
	 * mode changes as soon as the frame is queued, before the card confirms; a later card-mode
	 * reply handled by _116B replaces it.
	 */
	public void setCardMode(int cardMode) {
		byte[] data = new byte[8];

		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0x3; /* message length */
		data[4]=(byte)0x11;
		data[5]=(byte)0x6c;
		data[6]=(byte)cardMode;
		data[7]=(byte)0x0; /* checksum */

		generateDensiteChecksum(data);
		densiteQueue.send(data);
		mode = cardMode;
	}

	public void getPlaybackMode() {
		byte[] data = new byte[7];

		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0x2; /* message length */
		data[4]=(byte)0x11;
		data[5]=(byte)0x1e;
		data[6]=(byte)0x0; /* checksum */

		generateDensiteChecksum(data);
		densiteQueue.send(data);
	}

	public void getCardOptions() {
		byte[] data = new byte[7];

		data[0]=0x2;
		data[1]=(byte)destinationID;
		data[2]=(byte)sourceID;
		data[3]=(byte)0x2; /* message length */
		data[4]=(byte)0x11;
		data[5]=(byte)0x53;
		data[6]=(byte)0x0; /* checksum */

		generateDensiteChecksum(data);
		densiteQueue.send(data);
	}

	public Color getVDCPConnected() {
		return densiteStatus.getDensiteConnected();
	}

	public String getVDCPConnectionStatus() {
		return densiteStatus.getConnectionStatus();
	}

	public DensiteStatus getDensiteStatus() {
		return densiteStatus;
	}


	/**
	 * Sums the bytes from index 8 up to but not including the last two, and stores the negation
	 * one before the last, so the inner bytes plus checksum add to 0 modulo 256.
	 */
	public static void generateVDCPChecksum(byte[] mess){
		int cks=0;
		for (int i = 8; i < mess.length-2 ; i++)
			cks+=mess[i];

		mess[mess.length-2]=(byte)(-cks);
	}

	/**
	 * Stores the sum of every byte except the last, modulo 256, in the last byte. With IDs 0x01
	 * and 0x02, getCardMode gives 0x02+0x01+0x02+0x02+0x11+0x6A = 0x82.
	 */
	public static void generateDensiteChecksum(byte[] mess){
		byte cks=0;
		for (int i=0; i<mess.length-1; i++)
		{
			cks +=mess[i];
			cks &=0xFF;
		}
		mess[mess.length-1]=(byte)(cks & 0xFF);
	}


	/**
	 * Reads four unsigned 64-bit big-endian values from index 2 onward, into sysKb, usrKb, probKb
	 * and totKb in that order. It fires them as one DiskUsage with a null old value, so every
	 * reply reaches listeners.
	 */
	public boolean _119C(byte[] bu){
		int ofs = 2;
		long sysKb = 0;
		long usrKb = 0;
		long probKb = 0;
		long totKb = 0;

		// Masking each byte with 0xff stops sign extension; without it, a byte of 0x80 would set
		// all the higher bits.
		sysKb =   (0xff & (long)bu[ofs++]);
		sysKb = (sysKb << 8) | (0xff & (long)bu[ofs++]);
		sysKb = (sysKb << 8) | (0xff & (long)bu[ofs++]);
		sysKb = (sysKb << 8) | (0xff & (long)bu[ofs++]);
		sysKb = (sysKb << 8) | (0xff & (long)bu[ofs++]);
		sysKb = (sysKb << 8) | (0xff & (long)bu[ofs++]);
		sysKb = (sysKb << 8) | (0xff & (long)bu[ofs++]);
		sysKb = (sysKb << 8) | (0xff & (long)bu[ofs++]);

		usrKb =   (0xff & (long)bu[ofs++]);
		usrKb = (usrKb << 8) | (0xff & (long)bu[ofs++]);
		usrKb = (usrKb << 8) | (0xff & (long)bu[ofs++]);
		usrKb = (usrKb << 8) | (0xff & (long)bu[ofs++]);
		usrKb = (usrKb << 8) | (0xff & (long)bu[ofs++]);
		usrKb = (usrKb << 8) | (0xff & (long)bu[ofs++]);
		usrKb = (usrKb << 8) | (0xff & (long)bu[ofs++]);
		usrKb = (usrKb << 8) | (0xff & (long)bu[ofs++]);

		probKb =   (0xff & (long)bu[ofs++]);
		probKb = (probKb << 8) | (0xff & (long)bu[ofs++]);
		probKb = (probKb << 8) | (0xff & (long)bu[ofs++]);
		probKb = (probKb << 8) | (0xff & (long)bu[ofs++]);
		probKb = (probKb << 8) | (0xff & (long)bu[ofs++]);
		probKb = (probKb << 8) | (0xff & (long)bu[ofs++]);
		probKb = (probKb << 8) | (0xff & (long)bu[ofs++]);
		probKb = (probKb << 8) | (0xff & (long)bu[ofs++]);

		totKb =   (0xff & (long)bu[ofs++]);
		totKb = (totKb << 8) | (0xff & (long)bu[ofs++]);
		totKb = (totKb << 8) | (0xff & (long)bu[ofs++]);
		totKb = (totKb << 8) | (0xff & (long)bu[ofs++]);
		totKb = (totKb << 8) | (0xff & (long)bu[ofs++]);
		totKb = (totKb << 8) | (0xff & (long)bu[ofs++]);
		totKb = (totKb << 8) | (0xff & (long)bu[ofs++]);
		totKb = (totKb << 8) | (0xff & (long)bu[ofs++]);

		DiskUsage du = new DiskUsage(sysKb,usrKb,probKb,totKb);
		pcs.firePropertyChange(DENSITE_PROPERTY_DISK_USAGE, null, du);
		return true;
	}

	/**
	 * Reads a 16-bit uid and then four 64-bit big-endian values from index 2. For uid 0 or 1 it
	 * returns false with no event; otherwise it fires a ClipFileMarker with a null old value.
	 */
	public boolean _119E(byte[] bu){
		int ofs=2;
		int uid= (0xff & bu[ofs++]);
		uid = (uid << 8) | (0xff & bu[ofs++]);

		// uids below 2 are not valid
		if (uid < 2)
			return false;

		long in =   (0xff & (long)bu[ofs++]);
		in = (in << 8) | (0xff & (long)bu[ofs++]);
		in = (in << 8) | (0xff & (long)bu[ofs++]);
		in = (in << 8) | (0xff & (long)bu[ofs++]);
		in = (in << 8) | (0xff & (long)bu[ofs++]);
		in = (in << 8) | (0xff & (long)bu[ofs++]);
		in = (in << 8) | (0xff & (long)bu[ofs++]);
		in = (in << 8) | (0xff & (long)bu[ofs++]);

		long out =   (0xff & (long)bu[ofs++]);
		out = (out << 8) | (0xff & (long)bu[ofs++]);
		out = (out << 8) | (0xff & (long)bu[ofs++]);
		out = (out << 8) | (0xff & (long)bu[ofs++]);
		out = (out << 8) | (0xff & (long)bu[ofs++]);
		out = (out << 8) | (0xff & (long)bu[ofs++]);
		out = (out << 8) | (0xff & (long)bu[ofs++]);
		out = (out << 8) | (0xff & (long)bu[ofs++]);

		long ifd =   (0xff & (long)bu[ofs++]);
		ifd = (ifd << 8) | (0xff & (long)bu[ofs++]);
		ifd = (ifd << 8) | (0xff & (long)bu[ofs++]);
		ifd = (ifd << 8) | (0xff & (long)bu[ofs++]);
		ifd = (ifd << 8) | (0xff & (long)bu[ofs++]);
		ifd = (ifd << 8) | (0xff & (long)bu[ofs++]);
		ifd = (ifd << 8) | (0xff & (long)bu[ofs++]);
		ifd = (ifd << 8) | (0xff & (long)bu[ofs++]);

		long ofd =   (0xff & (long)bu[ofs++]);
		ofd = (ofd << 8) | (0xff & (long)bu[ofs++]);
		ofd = (ofd << 8) | (0xff & (long)bu[ofs++]);
		ofd = (ofd << 8) | (0xff & (long)bu[ofs++]);
		ofd = (ofd << 8) | (0xff & (long)bu[ofs++]);
		ofd = (ofd << 8) | (0xff & (long)bu[ofs++]);
		ofd = (ofd << 8) | (0xff & (long)bu[ofs++]);
		ofd = (ofd << 8) | (0xff & (long)bu[ofs++]);

		ClipFileMarker fm = new ClipFileMarker(uid, in, out, ifd, ofd);
		if (log.isDebugEnabled()){
			log.debug("Received File Markers for clip "+uid);
		}
		pcs.firePropertyChange(DENSITE_PROPERTY_CLIP_MARKERS, null, fm);
		return true;
	}

	/**
	 * Takes two flag bytes at indexes 14 and 15; the int form of firePropertyChange skips equal
	 * values, so each alarm fires only when its flag changes.
	 */
	public void _1028(byte[] bu){
		final int mlowMem = lowMem;
		final int moutOfMem = outOfMem;

		lowMem= bu[14];
		outOfMem= bu[15];
		pcs.firePropertyChange(DENSITE_PROPERTY_LOW_DISK_SPACE, mlowMem, lowMem);
		pcs.firePropertyChange(DENSITE_PROPERTY_NO_DISK_SPACE, moutOfMem, outOfMem);

	}

	/**
	 * Any byte other than 1 at index 2 gives mode 0; the null old value makes the event fire on
	 * every reply.
	 */
	public void _116B(byte[] bu){
		if (bu[2]==0x1)
			mode=1;
		else
			mode=0;
		pcs.firePropertyChange(DENSITE_PROPERTY_CARD_MODE, null, mode);
	}

	/**
	 * Maps the state byte to a CLIP_ code: 0x40 record, 0x80 post record, 4 or 5 paused, 1 cued, 2
	 * or 3 playing, 8 stopped. Any other value leaves 0, stopped. For example, 0x40 gives 4, shown
	 * as "Recording...".
	 */
	public boolean _111F(byte[] bu){
		int statusT = 0;
		switch(0xff & bu[2]){
		case 64: 
			statusT = 4;
			break; //"Record";
		case 128: 
			statusT = 5;
			break; //"Post Record";
		case 4: 
		case 5: 
		{
			statusT = 1;
		}
		break; //"Paused";
		case 1: 
			statusT = 3;
			break; //"CUE";
		case 2: 
		case 3: 
			statusT = 2;
			break; //"PLAYING";
		case 8:
			statusT = 0;
			break; //STOPPED
		}
		/* number of current clip listed */
		currentClipListUid = bu[3] << 8 | (bu[4] & 0xff);
		// The high byte of each 16-bit ID is not masked, so it sign-extends: 0xFF 0xFF yields -1,
		// while 0x01 0x2C yields 300.
		cuedClipListUid = bu[5] << 8 | (bu[6] & 0xff);

		int rcvdError = bu[7] << 8 | (bu[8] & 0xff);
		// Example: error word 30 becomes 26, the "Unknown error type." entry.
		if ( rcvdError >= PLAYBACK_ERROR.length || rcvdError < 0){
			rcvdError = PLAYBACK_ERROR.length - 1;
		}
		int lastErrorT = lastError;
		lastError = rcvdError;
		// Fires only when the error differs from the previous one, since equal ints are skipped.
		pcs.firePropertyChange(DENSITE_PROPERTY_PLAYBACK_ERROR, lastErrorT, lastError);

		currentClipUid = bu[9] << 8 | (bu[10] & 0xff);				

		// The current frame is a 32-bit big-endian value at indexes 11 to 14, while start, end,
		// duration and loop are single unsigned bytes.
		int rcvdCurrFrame = ((bu[11] & 0xff) << 24) | ((bu[12] & 0xff) << 16) | ((bu[13] & 0xff) << 8) | (bu[14] & 0xff);

		int rcvdStartFrame = bu[15] & 0xff;

		int rcvdEndFrame = bu[16] & 0xff;
		int rcvdCurrDuration = bu[17] & 0xff;
		int rcvdCurrLoop = bu[18] & 0xff;
		
		int clipListLoop=0;
		// The clip-list loop field is read only when the payload extends past index 19.
		if (bu.length>19)
			clipListLoop=(bu[19] << 24) | (bu[20] << 16) | (bu[21] << 8) | (bu[22] & 0xff);
		
		playbackStatus = statusT;
		
		// The null old value makes every reply fire playbackStatus, even when it has not changed.
		pcs.firePropertyChange(DENSITE_PROPERTY_PLAYBACK_STATUS, null, playbackStatus);
		// While stopped, the IDs, frame and loop count are reported as -1 whatever the card sent.
		if (playbackStatus==CLIP_STOPPED){
			 currentClipListUid = -1;
			 cuedClipListUid = -1;
			 currentClipUid = -1;
			 rcvdCurrFrame = -1;
			 clipListLoop = -1;
		}
		final PlaybackStatus oldst = lastPlaybackStatus;
		lastPlaybackStatus = new PlaybackStatus(currentClipListUid,
				cuedClipListUid, currentClipUid, rcvdCurrFrame, rcvdCurrLoop,
				rcvdCurrDuration, rcvdEndFrame, rcvdStartFrame,
				clipListLoop, statusT);
		lastPlaybackStatus.setRcvdCurrUid(currentClipListUid);
		lastPlaybackStatus.setClipListLoop(clipListLoop);
		pcs.firePropertyChange(DENSITE_PROPERTY_PLAYBACK_STATUS_EXTENDED, oldst, lastPlaybackStatus);
		
		synchronized(fakeFrameIncrementThread){
			fakeFrameIncrementThread.notifyAll();
		}
			
		return true;
	}

	/**
	 * The crop uid is the two bytes at indexes 4 and 5, high byte first; it is 0 to 65535 and
	 * never equals the fixed old value -1, so every reply fires.
	 */
	public boolean _116E(byte[] bu){
		int cropUid=0xff & bu[4];
		cropUid = ( cropUid << 8) | (0xff & bu[5]);
		pcs.firePropertyChange(DENSITE_PROPERTY_CROP_DONE, -1, cropUid);
		return true;
	}

	/**
	 * Progress is the signed byte at index 2; it fires unless it equals the fixed old value -1,
	 * which a byte of 0xFF produces.
	 */
	public boolean _1197(byte[] bu){
		int progress=bu[2];

		pcs.firePropertyChange(DENSITE_PROPERTY_CROP_PROGRESS, -1,progress);

		return true;
	}


	/**
	 * Works like _1197, but fires the post-record progress property.
	 */
	public boolean _1193(byte[] bu){
		int progress=bu[2];

		pcs.firePropertyChange(DENSITE_PROPERTY_POST_RECORD_PROGRESS, -1,progress);

		return true;
	}

	/**
	 * Bits 0, 1 and 2 of the options byte set audioOption, fillkeyOption and recordOption, so 0x05
	 * gives 1, 0, 1. The whole byte is also wrapped in a CardOption and fired.
	 */
	public boolean _1154(byte[] bu){
		byte opt= bu[2];
		if((opt&0x1)>0) //LSB
			audioOption=1;
		else
			audioOption=0;

		if((opt&0x2)>0) 
			fillkeyOption=1;
		else
			fillkeyOption=0;

		if((opt&0x4)>0) 
			recordOption=1;
		else
			recordOption=0;
		
		CardOption oldOption = cardOption;
		cardOption = new CardOption(opt);
		pcs.firePropertyChange(DENSITE_PROPERTY_CARD_OPTION, oldOption, cardOption);

		return true;
	}

	/**
	 * The tag is the text between the opcode and the final byte, which is dropped: the 5-byte
	 * payload 0x11 0x95 'A' 'B' 0 gives "AB". A 3-byte payload means an empty tag, and decoding
	 * uses the default charset.
	 */
	public boolean _1195(byte[] bu){
		if (bu.length == 3){ // if no record name tag
			recordNameTag = "";
		} else {
			recordNameTag =new String(bu,2,bu.length - 3);
		}
		pcs.firePropertyChange(DENSITE_PROPERTY_RECORD_NAME_TAG, null, recordNameTag);

		return true;
	}

	/**
	 * Logs the bytes from start up to but not including stop as hex, signed int and binary, one
	 * line each. It logs nothing when stop exceeds message.length minus start, as with length 10,
	 * start 2 and stop 9.
	 */
	protected void showMessage(String title,byte[] message,int start,int stop){
		if ((message.length - start) < stop)
			return;
		
		for (int i = start; i < stop ; i++){
			log.info("\t "+title + "[ "+i+" ] " + Integer.toHexString(message[i] & 0xff) + " \t intValue "+ message[i]+" bits "+Integer.toBinaryString(message[i] & 0xff));
		}
	}
	
	/**
	 * Registers for a single property name, such as one of the DENSITE_PROPERTY_ constants.
	 */
	public void addPropertyChangeListener(String Property,
			PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(Property, listener);

	}

	public void removePropertyChangeListener(String prop,
			PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(prop, listener);
	}

	/**
	 * Registers for every property this class fires.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	/**
	 * Returns the CLIP_ code from the last playback-mode reply, or -1 before any has arrived.
	 */
	public int getPlaybackStatus() {
		return playbackStatus;
	}
}
