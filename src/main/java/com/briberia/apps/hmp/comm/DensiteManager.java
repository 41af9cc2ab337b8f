/*
 * Exchanges framed messages with one card over a TCP connection on port 5200, then turns its
 * replies into property change events. The public request methods build checksummed frames and put
 * them on densiteQueue; the connection thread takes at most one frame per loop pass, writes it,
 * reads what arrives and hands the bytes to decode. decode splits the bytes into frames and calls
 * the _XXXX handler matching each opcode. Handlers update fields and pass old/new pairs to
 * queueProperty, which puts them on a second queue that a dispatcher thread drains into
 * PropertyChangeSupport, so listeners never run on the socket thread. The constructor starts the
 * dispatcher, and startDensite must then be called once to begin connecting.
 */
package com.briberia.apps.hmp.comm;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.data.CardOption;
import com.briberia.apps.hmp.data.ClipFileMarker;
import com.briberia.apps.hmp.data.DensiteStatus;
import com.briberia.apps.hmp.data.DiskUsage;
import com.briberia.apps.hmp.data.MediaFileCount;
import com.briberia.apps.hmp.data.PlaybackStatus;
import com.briberia.apps.hmp.data.Version;
import com.briberia.apps.hmp.tools.MTQueue;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class DensiteManager {

	private static final Logger log = Logger.getLogger(DensiteManager.class);

	// Playback status constants:
	public static final int CLIP_STOPPED 		= 0;
	public static final int CLIP_PAUSED 		= 1;
	public static final int CLIP_PLAYING 		= 2;
	public static final int CLIP_CUED	 		= 3;
	public static final int CLIP_RECORD 		= 4;
	public static final int CLIP_POST_RECORD 	= 5;
	
	/**
	 * Read timeout set right after a frame is sent. The connection loop also compares the socket's
	 * current timeout with this value to decide whether a timeout is fatal, so it must differ from
	 * SOCKET_TIMEOUT.
	 */
	public static final int MSG_TIMEOUT 		= 3000; // in msec
	/**
	 * How long each pass waits on densiteQueue for an outgoing frame; together with SOCKET_TIMEOUT
	 * this makes an idle pass last roughly one second.
	 */
	public static final int QUEUE_TIMEOUT 		= 100; // in msec
	/**
	 * Read timeout when nothing was sent; an expiry here is ignored and the loop simply polls
	 * again.
	 */
	public static final int SOCKET_TIMEOUT 		= 900; // in msec

	
	
	//
	// Property names used for the queued property change events
	//
	static final String DENSITE_PROPERTY_DISK_USAGE 		= "DiskUsage"; 
	static final String DENSITE_PROPERTY_PARTITION_SIZE 	= "PartitionSize";
	static final String DENSITE_PROPERTY_MEDIA_FILE_COUNT 	= "MediaFileCount";
	static final String DENSITE_PROPERTY_CLIP_MARKERS 		= "ClipFileMarkers";
	static final String DENSITE_PROPERTY_VDCP_STATUS 		= "vdcpConnectionStatus";
	static final String DENSITE_PROPERTY_RUNNING_STATUS 	= "densiteRunningStatus";
	static final String DENSITE_PROPERTY_CARD_MODE 			= "CardMode";
	static final String DENSITE_PROPERTY_LOW_DISK_SPACE		= "LowDiskSpaceAlarm";
	static final String DENSITE_PROPERTY_NO_DISK_SPACE		= "NoDiskSpaceAlarm";
	static final String DENSITE_PROPERTY_PLAYBACK_STATUS	= "playbackStatus";
	static final String DENSITE_PROPERTY_CROP_DONE			= "cropDone";
	static final String DENSITE_PROPERTY_CROP_PROGRESS		= "cropProgress";
	static final String DENSITE_PROPERTY_POST_RECORD_PROGRESS		= "PostRecordProgress";
	
	static final String DENSITE_PROPERTY_CARD_OPTION		= "CardOption";
	static final String DENSITE_PROPERTY_RECORD_NAME_TAG	= "RecordNameTag";
	static final String DENSITE_PROPERTY_PLAYBACK_ERROR		= "playbackError";
    static final String DENSITE_PROPERTY_PLAYBACK_STATUS_EXTENDED = "playbackStatusExtended";

    static final String DENSITE_PROPERTY_HOSTNAME           = "hostname";

    static final String DENSITE_PROPERTY_CLIP_ADDED         = "clipAdded";

    /**
     * Indexed by the 16-bit error code of a 0x111F frame; _111F clamps any negative or too-large
     * code to the last entry, so that entry must stay the catch-all.
     */
    public static final String PLAYBACK_ERROR[] = { 
        "No error.",                                                                                            // 0
        "ERROR: Invalid command.",                                                                              // 1
        "ERROR: Unknown command.",                                                                              // 2
        "ERROR: Received other command than STOP during the cueing of the clip.",                               // 3                    
        "ERROR: Invalid clip.",                                                                                 // 4
        "ERROR: Can't PAUSE while in CUE.",                                                                     // 5
        "ERROR: Can't cue clip of different format than currently playing clip.",                               // 6
        "ERROR: Card already playing.",                                                                         // 7
        "ERROR: Card already paused.",                                                                          // 8
        "ERROR: A Clip must be cued first.",                                                                    // 9
        "ERROR: Reference mismatch.",                                                                           // 10
        "ERROR: Genlock glitch.",                                                                               // 11
        "ERROR: No reference.",                                                                                 // 12
        "ERROR: Codec programing failed.",                                                                      // 13
        "ERROR: Couldn't read video essence file.",                                                             // 14
        "ERROR: Audio Error.",                                                                                  // 15
        "ERROR: Card already recording.",                                                                       // 16
        "ERROR: Received a command other than Record while in Stop.",                                           // 17
        "ERROR: Error during Record setup.",                                                                    // 18
        "ERROR: Received a Stop command while previous record clean up not completed.",                         // 19
        "ERROR: No signal at input.",                                                                           // 20
        "ERROR: Initialization of video record failed.",                                                        // 21
        "ERROR: Initialization of audio record failed.",                                                        // 22
        "ERROR: Initialization of metadata record failed.",                                                     // 23
        "ERROR: Out of memory (no space left on the Compact Flash).",                                           // 24
        "ERROR: Record stopped because the Compact Flash was busy.",                                            // 25
        "ERROR: Unknown error type." };
    
    /**
     * Indexed by the CLIP_* playback constants 0 to 5, so both status arrays must keep six entries
     * in that order.
     */
    public static final String[] CLIP_STATUS = { "Stopped","Paused","Playing...","Cued","Recording...","Post Record..." };

    public static final String[] CLIP_DETAILED_STATUS = { "Stopped","Clip Paused","Now Playing...","Now Cued","Now Recording...","Post Record..." };

	
	/**
	 * Loop condition of both connection loops; cleared through setDensiteRunning by stopDensite,
	 * by a version mismatch or when the user chooses Offline.
	 */
	protected boolean 	densiteRunning 		= true;
	/**
	 * Last value reported for the running-status property, sent as the old value of the next
	 * report.
	 */
	private boolean 	densiteRunningOld 	= false;
	/**
	 * Outgoing frames, filled by the request methods from any thread and taken one per pass by the
	 * connection thread.
	 */
	private MTQueue 	densiteQueue 		= new MTQueue(); 
	/**
	 * Single status object handed to listeners; it is changed in place and queued again after each
	 * change, so a listener reads its state at dispatch time, not at queue time.
	 */
	private DensiteStatus	densiteStatus 	= new DensiteStatus();
	/**
	 * Receive buffer of 1440 bytes; a partial frame kept by decode sits at its start and the next
	 * read appends behind it.
	 */
	private byte[] 		readBuffer			= new byte[6*240];
	private int    		byteCount			= 0;
	/**
	 * Number of bytes of an incomplete frame held at the start of readBuffer; decode resets it to
	 * zero and sets it again only when a frame is cut off.
	 */
	private int    		pendingCount		= 0;
	private String		address				= null;
	/**
	 * Both IDs start as -1 and are taken from the DEV_ID frame the card sends on connect; every
	 * outgoing frame writes them at offsets 1 and 2, so requests built before that frame carry -1.
	 */
	private byte    	sourceID 			= (byte)-1;
	private byte    	destinationID		= (byte)-1;

	/**
	 * Last tag decoded by _1195, empty until one arrives.
	 */
	public  String		recordNameTag		= "";
	
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);	 


	/**
	 * Alarm bytes from the last CPU_STATUS frame, kept to supply the old values of the alarm
	 * properties.
	 */
	private int		    lowMem				= 0;
	private int		    outOfMem			= 0;
	
    private String      hostname            = "";

	/**
	 * Stays -1 until a CARD_MODE reply or setCardMode sets it.
	 */
	private int			mode				= -1;
	private int			slot				= -1;
	private int			playbackStatus		= -1; 
	
	/**
	 * Identifiers from the last 0x111F frame: -2 before any frame arrives, -1 after a stopped
	 * status.
	 */
	private int			currentClipListUid	= -2;
	private int			cuedClipListUid		= -2;
	private int			currentClipUid		= -2; // -2 until received, -1 while stopped
	
	/**
	 * Previous extended status and error code, sent as old values; lastError starts at -1 so the
	 * first error report never equals it and is always fired.
	 */
	private PlaybackStatus lastPlaybackStatus  = null;
	private int          lastError          = -1;

	// Card options
	public int 			audioOption 	= -1;
	/**
	 * Option flags decoded from the 0x1154 bitmask: -1 until the first reply, then 0 or 1.
	 */
	public int  		fillkeyOption 	= -1;
	public int  		recordOption 	= -1;
	private CardOption	cardOption;
	

	//
	// Property change notifications are queued here and fired from the dispatcher thread, not from the DENSITE thread.
	//
	private MTQueue densitePropertyQueue = new MTQueue();
	
	/**
	 * processes queued property change events
	 */
	private Thread densitePropertyDispatcherThread = new Thread("Densite Property Dispatcher") {
		// Takes one queued event at a time and fires it, so listeners get events in queue order.
		// An interrupted wait ends the thread; any other exception, including one thrown by a
		// listener, is logged and the loop goes on.
		public void run() {
			while(true) {
				try {
					((DensitePropertyClass) densitePropertyQueue.get()).dispatch();
				} catch (InterruptedException e) {
					log.warn(e);
					return;
				} catch (Exception e) {
					log.warn(e);
				}
			}			
		}
	};

	
	/**
	 * handles all the Densite i/o
	 */
	private Thread densiteConnectionHandler = new Thread("DENSITE connection") {
		
		// Owns the socket for its whole life: it connects, checks the card version, then
		// alternates between sending one queued frame and reading replies. Any exception drops
		// back to the outer loop, which closes the old socket and connects again.
		public void run() {
			Socket      socket	     	= null;
			OutputStream outputStream   = null;
			InputStream inputStream 	= null;
			// Consecutive failed attempts; reset after a successful connect and when the user
			// chooses Retry.
			int         failCount       = 0;

			while (densiteRunning) {
				log.info("---[ Top of while loop ]----------");
				try {
					log.info("DENSITE THREAD starting");
					// Reported before each attempt so listeners can show how many tries have
					// failed.
					densiteStatus.setConnectionTries(failCount);
					densiteStatus.setConnectionState(DensiteStatus.STATE_CONNECTING); // connecting
					queueProperty( DENSITE_PROPERTY_VDCP_STATUS, null, densiteStatus );
					// Closes the socket of the previous attempt, if any, and drops any partial
					// frame left from it.
					closeSocket(socket);
					pendingCount = 0;
					socket = new Socket();
					// The connect attempt gives up after 500 ms, and the exception counts as a
					// failure.
					socket.connect( new InetSocketAddress(address, 5200), 500);
					
					socket.setSoTimeout(SOCKET_TIMEOUT);
					outputStream  = socket.getOutputStream();
					inputStream  = socket.getInputStream();
					failCount = 0;

					// This first read runs under SOCKET_TIMEOUT outside the inner try, so a card
					// that sends nothing within 900 ms counts as a failed attempt.
					byteCount = inputStream.read(readBuffer); 

					// STX, then opcode 0x00 0x13 (DEV_ID)
					if (readBuffer[0] == 0x02 && readBuffer[4] == 0x00 && readBuffer[5] == 0x13) 
					{
						// If the first frame is anything other than DEV_ID this block is skipped,
						// and the state stays connecting until a later read succeeds in the inner
						// loop.
						log.info("DENSITE - DEV_ID received");
						// Byte 1 becomes destinationID and byte 2 sourceID, and outgoing frames
						// write them back at the same offsets; the slot number is also taken from
						// byte 2.
						destinationID  = readBuffer[1];
						sourceID  = readBuffer[2];
						setSlot(sourceID);
						// The card version comes from bytes 10 and 11 of the DEV_ID frame.
						Version cardVersion = Version.getVersionFromDensite(readBuffer[10], readBuffer[11]);

						// Only connect to a card whose version is compatible with this Media Manager
						ConnectionManager connectionManager = ConnectionManager.getInstance();
						log.info("Trying to connect to card with version " + cardVersion);
						if (connectionManager.isCardVersionCompatible(cardVersion)==false)
						{
							// On an incompatible version the thread ends for good: it goes
							// offline, clears the running flag, reports disconnected with a
							// message, tells the user and returns without retrying.
							HMPUtility.setOffline(true);
							setDensiteRunning(false);
							densiteStatus.setConnectionState(DensiteStatus.STATE_DISCONNECTED, false); // disconnected
							densiteStatus.setConnectionMessage("Version compatibility error");
							queueProperty( DENSITE_PROPERTY_VDCP_STATUS, null, densiteStatus );
							
							U.errmsg( HMPUtility.getInstance(), "The version of the card at the address " + address + " is not compatible with the Media Manager." + "\n" + "This Media Manager only accept to connect to version "+connectionManager.getOwnerVersion()+".");
							
							closeSocket(socket);
							return;
						}

						// The requests below are only queued here. The inner loop sends them one
						// per pass, each needing some reply within MSG_TIMEOUT, and their answers
						// come back later through decode.
						log.info("DENSITE: CONNECTED");
						densiteStatus.setConnectionState(DensiteStatus.STATE_CONNECTED); // connected
						queueProperty( DENSITE_PROPERTY_VDCP_STATUS, null, densiteStatus );
						
						//
						// Request the initial card state
						//
						getCardOptions();
						getCardMode();
						getCardStatus();
						getRecordNameTag();
						getPlaybackMode();
                        getHostName();
						getPartitionSize();
						
						getMediaFileCount();
					}
					
					// Leaves only when the running flag is cleared; every error leaves by
					// exception instead.
					while (densiteRunning) 
					{
						log.debug("---[ Inner while loop ]----------");
						//
						// Poll the queue so a closed socket is noticed even when there is nothing to send
						//
						byte[] uri = (byte[]) densiteQueue.get(QUEUE_TIMEOUT);
						// Null means nothing was queued within QUEUE_TIMEOUT; the read below then
						// runs under the short timeout, and its expiry is ignored.
						if (uri == null)
						{
							if (socket.isClosed()) 
							{
								throw new IOException( "Socket was closed" );
							}
							socket.setSoTimeout(SOCKET_TIMEOUT);
						}
						else
						{
							//
							// A reply is expected, so a timeout on this read is an error
							//
							socket.setSoTimeout(MSG_TIMEOUT);

							// Exactly one frame is written per pass, so queued requests go out one
							// at a time, each followed by a read.
							outputStream.write(uri);	// got a URI to send 

							outputStream.flush();

					} // if uri = null

						// Clearing starts at pendingCount so that the bytes of a partial frame
						// kept by decode survive.
						for (int i=pendingCount; i<readBuffer.length; i++) // clear the buffer before each read
						{
							readBuffer[i] = 0;
						} 

						
						// A socket timeout only matters when a reply to a sent URI was expected
						try { 
							// Reads into the free space behind any pending bytes, so decode sees
							// the old fragment followed by the new data.
							byteCount = inputStream.read(readBuffer, pendingCount, readBuffer.length - pendingCount);
							// -1 means the card closed the stream; raising an IOException sends
							// control to the reconnect path.
							if (byteCount < 0)
							{
								throw new IOException( "Socket was closed" );
							}
	
							// if still marked as connecting, switch to connected

							if (densiteStatus.isConnecting()) {
								// Covers the case where the first frame was not DEV_ID: the first
								// successful read here marks the link connected and asks for the
								// hostname.
								log.info("DENSITE: CONNECTED");
								densiteStatus.setConnectionState(DensiteStatus.STATE_CONNECTED); // connected
								queueProperty( DENSITE_PROPERTY_VDCP_STATUS, null, densiteStatus );
								
								getHostName();
							}

							// decode gets the pending and new bytes together; the empty branch
							// means its result changes nothing here, because a cut-off frame has
							// already been saved for the next read.
							if (decode(readBuffer,pendingCount + byteCount) == false) {
							}
							
						} catch (SocketTimeoutException e) {
							// The timeout still set on the socket shows which read expired.
							// MSG_TIMEOUT means a sent frame got no reply in 3 s, and the
							// exception is rethrown to force a reconnect. SOCKET_TIMEOUT means an
							// idle read, which is ignored.
							if (socket.getSoTimeout() == MSG_TIMEOUT)
							{
								throw e;		
							}
						}
					}
						
				 } catch (Exception e) {
					// Connect errors, a closed socket and a missing reply all end here and count
					// toward failCount.
					log.error("Error occured in Densite Communication", e);
					failCount++;

					// after repeated failures ask the user whether to keep retrying
					if (failCount > 3) 
					{		
						// The user is asked on the fourth consecutive failure, and again after
						// every four more if Retry keeps being chosen, since Retry resets the
						// count.
						if (U.ask(HMPUtility.getInstance(), "Communication lost with card ["+address+"].\nRetry to reconnect or close application?", "Retry", "Offline") == U.YES_OPTION) 
						{
							failCount = 0;
						} 
						else // Offline was selected, disconnect and terminate
						{
							HMPUtility.setOffline(true);
							setDensiteRunning(false);
							densiteStatus.setConnectionState(DensiteStatus.STATE_DISCONNECTED, false); // disconnected
							densiteStatus.setConnectionMessage("Error: " + e.getMessage());
							queueProperty( DENSITE_PROPERTY_VDCP_STATUS, null, densiteStatus );
							closeSocket(socket);
							return;
						}
					}
					
				}

				// Reached when the running flag was cleared, whether by the inner loop ending or
				// during a failure; the socket is closed and the thread ends.
				if (!densiteRunning) {
					densiteStatus.setConnectionState(DensiteStatus.STATE_DISCONNECTED); // disconnected
					queueProperty( DENSITE_PROPERTY_VDCP_STATUS, null, densiteStatus );
					closeSocket(socket);
					return; // nothing to do
				}

				try {
					log.debug("Going to sleep!");
					// Waits 6666 ms only after a failure; after Retry the count is zero, so the
					// next attempt starts at once.
					if (failCount != 0) 
					{
						Thread.sleep(6666L);
					}
				} catch (InterruptedException e) {
					log.error("vdcpConnectionHandler.run", e);				
					closeSocket(socket);
					return;
				}
				
			}
			
		}
		
		// Walks the buffer frame by frame. A frame is STX, two ID bytes, a length byte whose low 6
		// bits count the opcode and parameter bytes, the 2-byte opcode, the parameters and one
		// checksum byte, so it spans length + 5 bytes. For a known opcode, the opcode and
		// parameters, without the checksum, are copied to a new array for the handler, which
		// therefore finds the opcode at 0 and 1 and its first parameter at 2. Returns false on a
		// cut-off frame or any exception.
		protected boolean decode (byte[] aoBuffer, int aiLength)
		{
			int i = 0;
			int msgLength = 0;
			pendingCount = 0;

			try
			{
				while (i < aiLength) 
				{
					// Masking with 0x3F keeps the low 6 bits, so one frame has a length of at most
					// 63 and spans at most 68 bytes.
					msgLength = 0x3F & (0xFF & aoBuffer[i+3]);

					if (aoBuffer[i] == 0x02) // STX
					{
						// check if msg is complete
						if ((i + msgLength + 5) > aiLength)
						{
							// Example: 20 bytes arrive, holding a 7-byte frame at 0 and a frame
							// with length 12 at 7. Since 7 + 12 + 5 = 24 > 20, the 13 bytes from 7
							// are moved to the front, pendingCount becomes 13, and the next read
							// appends behind them.
							log.error("DENSITE - decode: missing bytes in received message");
							System.arraycopy(aoBuffer, i, aoBuffer, 0, aiLength - i);
							pendingCount = aiLength - i;
							return false;
						}
						else if (aoBuffer[i+4] == 0x00 && aoBuffer[i+5] == 0x00) 
						{
							log.debug("DENSITE - decode: ACK received");
							i = i + msgLength + 5;
						}
						else if (aoBuffer[i+4] == 0x00 && aoBuffer[i+5] == 0x01) 
						{

							// The NACK reason is the first parameter byte; it is only logged, and
							// the frame is skipped.
							if (aoBuffer[i+6] == 0)
							{
								log.error("DENSITE - decode: NACK 0 received - CKS error");
							}
							else if (aoBuffer[i+6] == 1)
							{
								log.error("DENSITE - decode: NACK 1 received - BUSY");
							}
							else if (aoBuffer[i+6] == 2)
							{
								log.error("DENSITE - decode: NACK 2 received - UNKNOWN cmd");
							}
							else
							{
								log.error("DENSITE - decode: NACK " + aoBuffer[i+6] + " received");
							}
							i = i + msgLength + 5;
						}
						else if (aoBuffer[i+4] == 0x11 && aoBuffer[i+5] == 0x1F && msgLength >= 8 )
						{
							// This branch and several below also check a minimum length for the
							// fixed offsets their handler reads. An unmatched opcode, or a known
							// one that is too short, falls through to the unused-message branch
							// and is skipped by its length.
							log.debug("DENSITE - decode: PLAYBACK_MODE message received");
							byte[] lpBuffer = new byte[msgLength];
							System.arraycopy(aoBuffer, i+4, lpBuffer, 0, msgLength);
							_111F(lpBuffer);
							i = i + msgLength + 5;
						}
						else if (aoBuffer[i+4] == 0x11 && aoBuffer[i+5] == (byte) 0x93 && msgLength >= 3 )
						{
							log.debug("DENSITE - decode: POST_RECORD_PROGRESS message received");
							byte[] lpBuffer = new byte[msgLength];
							System.arraycopy(aoBuffer, i+4, lpBuffer, 0, msgLength);
							_1193(lpBuffer);
							i = i + msgLength + 5;
						}

						else if (aoBuffer[i+4] == 0x11 && aoBuffer[i+5] == (byte) 0x97 && msgLength >= 3 )
						{
							log.debug("DENSITE - decode: CROP_ESSENCE_PROGRESS message received");
							byte[] lpBuffer = new byte[msgLength];
							System.arraycopy(aoBuffer, i+4, lpBuffer, 0, msgLength);
							_1197(lpBuffer);
							i = i + msgLength + 5;
						}
						else if (aoBuffer[i+4] == 0x11 && aoBuffer[i+5] == 0x6E && msgLength >= 6)
						{
							log.info("DENSITE - decode: CROP_ESSENCE_DONE message received");
							byte[] lpBuffer = new byte[msgLength];
							System.arraycopy(aoBuffer, i+4, lpBuffer, 0, msgLength);
							_116E(lpBuffer);
							i = i + msgLength + 5;
						}
						else if (aoBuffer[i+4] == 0x11 && aoBuffer[i+5] == (byte) 0x95 && msgLength >= 3 )
						{
							log.info("DENSITE - decode: RECORD_NAME_TAG message received");
							byte[] lpBuffer = new byte[msgLength];
							System.arraycopy(aoBuffer, i+4, lpBuffer, 0, msgLength);
							_1195(lpBuffer);
							i = i + msgLength + 5;
						}
						else if (aoBuffer[i+4] == 0x11 && aoBuffer[i+5] == 0x54 && msgLength >= 3 )
						{
							log.info("DENSITE - decode: CARD_OPTIONS message received");
							byte[] lpBuffer = new byte[msgLength];
							System.arraycopy(aoBuffer, i+4, lpBuffer, 0, msgLength);
							_1154(lpBuffer);
							i = i + msgLength + 5;
						}

						else if (aoBuffer[i+4] == 0x11 && aoBuffer[i+5] == (byte) 0x9C && msgLength >= 32)
						{
							log.debug("DENSITE - decode: MEDIA_PARTITION_USAGE message received");
							byte[] lpBuffer = new byte[msgLength];
							System.arraycopy(aoBuffer, i+4, lpBuffer, 0, msgLength);
							_119C(lpBuffer);
							i = i + msgLength + 5;
						}

						else if (aoBuffer[i+4] == 0x11 && aoBuffer[i+5] == (byte) 0x9E && msgLength >= 32)
						{
							log.info("DENSITE - decode: FILE_MARKERS message received");
							byte[] lpBuffer = new byte[msgLength];
							System.arraycopy(aoBuffer, i+4, lpBuffer, 0, msgLength);
							_119E(lpBuffer);
							i = i + msgLength + 5;
						}
						else if (aoBuffer[i+4] == 0x10 && aoBuffer[i+5] == 0x28 && msgLength >= 14)
						{
							log.info("DENSITE - decode: CPU_STATUS message received");
							byte[] lpBuffer = new byte[msgLength];
							System.arraycopy(aoBuffer, i+4, lpBuffer, 0, msgLength);
							_1028(lpBuffer);
							i = i + msgLength + 5;
						}
						else if (aoBuffer[i+4] == 0x11 && aoBuffer[i+5] == 0x6B && msgLength >= 2)
						{
							log.info("DENSITE - decode: CARD_MODE message received");
							byte[] lpBuffer = new byte[msgLength];
							System.arraycopy(aoBuffer, i+4, lpBuffer, 0, msgLength);
							_116B(lpBuffer);
							i = i + msgLength + 5;
						}

						else if (aoBuffer[i+4] == 0x11 && aoBuffer[i+5] == 0x41)
                        {
                            log.debug("DENSITE - decode: HOSTNAME message received");
                            byte[] lpBuffer = new byte[msgLength];
                            System.arraycopy(aoBuffer, i+4, lpBuffer, 0, msgLength);
                            _1141(lpBuffer);
                            i = i + msgLength + 5;
                        }

						else if (aoBuffer[i+4] == 0x11 && aoBuffer[i+5] == 0x51 )
                        {
                            log.debug("DENSITE - decode: CLIP_ADDED message received");
                            byte[] lpBuffer = new byte[msgLength];
                            System.arraycopy(aoBuffer, i+4, lpBuffer, 0, msgLength);
                            _1151(lpBuffer);
                            i = i + msgLength + 5;
                        }

						else if (aoBuffer[i+4] == 0x11 && aoBuffer[i+5] == (byte) 0xB1)
						{
							log.debug("DENSITE - decode: MEDIA_PARTITION_USAGE message received");
							byte[] lpBuffer = new byte[msgLength];
							System.arraycopy(aoBuffer, i+4, lpBuffer, 0, msgLength);
							_11B1(lpBuffer);
							i = i + msgLength + 5;
						}

						else if (aoBuffer[i+4] == 0x11 && aoBuffer[i+5] == (byte) 0xB3)
						{
							log.debug("DENSITE - decode: MEDIA_FILE_COUNT message received");
							byte[] lpBuffer = new byte[msgLength];
							System.arraycopy(aoBuffer, i+4, lpBuffer, 0, msgLength);
							_11B3(lpBuffer);
							i = i + msgLength + 5;
						}

						else if (aoBuffer[i+4] == 0x00 && aoBuffer[i+5] == 0x10 && msgLength >= 2)
						{
							// Shares opcode 0x0010 with the frame doCommTest sends; it is only
							// skipped.
							log.debug("DENSITE - decode: KEEP_ALIVE message received");
							i = i + msgLength + 5;
						}
						else {
							log.info("DENSITE - decode: unused message received: " + Integer.toHexString(aoBuffer[i+4]) +Integer.toHexString(aoBuffer[i+5]));
							i = i + msgLength + 5;
						}

					}
					else {
						// Without STX, the byte at offset 3 is still used as the length to skip
						// ahead.
						log.info("DENSITE - decode: message with bad header received - source=" +  Integer.toHexString(aoBuffer[i+2]) + " opcode=" + Integer.toHexString(aoBuffer[i+4]) +Integer.toHexString(aoBuffer[i+5]) );
						
						i = i + msgLength + 5;
					}

				}
				
				return true;
			}

			catch (Exception fe)
			{
				log.error("DENSITE - decode -", fe);
				return false;

			}

		}

	};

	
	/** 
	 * constructor
	 * @param ipAddress address of the card
	 */
	DensiteManager(String ipAddress) {
		// Only the dispatcher starts here, so events queued before startDensite are still
		// delivered; both threads are daemons and do not keep the JVM alive.
		this.address = ipAddress;
		densiteStatus.setAddress(address);
		
		densitePropertyDispatcherThread.setDaemon(true);
		densitePropertyDispatcherThread.start();
	}
	
	void startDensite() 
	{
		// A Thread can be started only once, so a second call throws IllegalThreadStateException.
		densiteConnectionHandler.setDaemon(true);
		densiteConnectionHandler.start();													
	}
	
	void stopDensite() 
	{
		// Only clears the flag; the connection thread notices it at its next loop check, after the
		// current queue wait and read.
		setDensiteRunning(false);
	}

	/**
	 * Close helper that accepts null, used on every exit path; a failure to close is only logged.
	 */
	private static void closeSocket(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				log.warn(e);
			}
		}
	}


	public int getSlot() {
		log.debug("getSlot - " + slot);
		return slot;
	}

	public void setSlot(final int slot) {
		log.info("setSlot - " + slot);

		final int oldSlot = this.slot;
		this.slot = slot;
		
		// The field changes at once on the calling thread, while the status update, both events
		// and the hostname request run later on the AWT event thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {			
				densiteStatus.setSlot(slot);

				queueProperty( DENSITE_PROPERTY_VDCP_STATUS, null, densiteStatus );
				queueProperty( "slot", oldSlot, slot );														

				getHostName();
			}
		});
	}

	
	/**
	 * Requests file markers for a clip to be sent to the UI for displaying.
	 * @param index
	 */
	public void getFileMarkersForClip(int index) 
	{
		 
		if (log.isDebugEnabled())
		{
			log.debug("Recalculate File Markers for clip " +  index);
		}
		
		// Length 4 covers the opcode and a 16-bit clip index sent high byte first; for example,
		// index 300 becomes 0x01 0x2C. The reply is decoded by _119E.
		byte odMessage[] = new byte[9];
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =(byte) (1*0x01 + 0x03);
		odMessage[4] = 0x11;
		odMessage[5] = (byte) 0x9D;
		odMessage[6] =(byte) (index >> 8 & 0xFF);
		odMessage[7] =(byte) (index & 0xFF);
		odMessage[8] = (byte) 0x00; 

		generateDensiteChecksum(odMessage); 
		densiteQueue.send(odMessage); 

	}
	

	
	/**
	 * Requests the current record name tag
	 */
	public void getRecordNameTag()
	{
		// A request with no parameters: length 2 counts only the opcode, giving 2 + 5 = 7 bytes,
		// and the last byte is filled by the checksum. The 0x1195 reply is decoded by _1195.
		byte odMessage[] = new byte[7];
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =2;
		odMessage[4] = 0x11;
		odMessage[5] = (byte) 0x94;
		odMessage[6] = (byte) 0x00; 

		generateDensiteChecksum(odMessage); 
		densiteQueue.send(odMessage);
	}

	/**
	 * Requests the disk usage of the card
	 */
	public void getDiskUsage()
	{
		// Same 7-byte request shape; the 0x119C reply is decoded by _119C.
		byte odMessage[] = new byte[7];
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =2;
		odMessage[4] = 0x11;
		odMessage[5] = (byte) 0x9B;
		odMessage[6] = (byte) 0x00; 

		generateDensiteChecksum(odMessage); 
		densiteQueue.send(odMessage);
	}
	

	/**
	 * Requests the partition size of the card
	 */
	public void getPartitionSize()
	{
		// The 0x11B1 reply is decoded by _11B1.
		byte odMessage[] = new byte[7];
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =2;
		odMessage[4] = 0x11;
		odMessage[5] = (byte) 0xB0;
		odMessage[6] = (byte) 0x00; 

		generateDensiteChecksum(odMessage); 
		densiteQueue.send(odMessage);
	}

	/**
	 * Requests the number of clips on the card
	 */
	public void getMediaFileCount()
	{
		// The 0x11B3 reply, carrying three counts, is decoded by _11B3.
		byte odMessage[] = new byte[7];
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =2;
		odMessage[4] = 0x11;
		odMessage[5] = (byte) 0xB2;
		odMessage[6] = (byte) 0x00; 

		generateDensiteChecksum(odMessage); 
		densiteQueue.send(odMessage);
	}
	

    /**
     * Requests the hostname of the connected device
     */
    public void getHostName()
    {
        // The 0x1141 reply is decoded by _1141; this request is also sent after each slot change
        // and on the late switch to connected.
        byte odMessage[] = new byte[7];
        odMessage[0] = 0x02; // STX
        odMessage[1] = destinationID;
        odMessage[2] = sourceID;
        odMessage[3] =2;
        odMessage[4] = 0x11;
        odMessage[5] = 0x40;
        odMessage[6] = (byte) 0x00;

        generateDensiteChecksum(odMessage);
        densiteQueue.send(odMessage);
    }


	/**
	 * Instructs the VDCP device to assign a name 
	 * @param gsName
	 */
	public void setRecordNameTag(String gsName)
	{
		// A longer name is cut to its first 32 characters. Example: "News" gives nameLen 4, a
		// 12-byte frame and a length byte of 3 + 4 = 7, because the 0x00 after the name is counted
		// too.
		int nameLen = 32;				// at most 32 characters are sent
		
		if (gsName.length() < 32)
		{
			nameLen = gsName.length();
		}
		
		byte odMessage[] = new byte[6+nameLen+2];
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =(byte) (3+nameLen);
		odMessage[4] = 0x11;
		odMessage[5] = (byte) 0x96;
		byte[] bytes = gsName.getBytes();
		 
		for (int i=0; i<nameLen; i++)
		{
			odMessage[6+i] = bytes[i];
		}
		
		odMessage[6+nameLen] = (byte) 0x00; 
		generateDensiteChecksum(odMessage); 
		densiteQueue.send(odMessage); 

	}
	
	
	public void cut(int clip, int startTC, int stopTC)
	{
		// A 17-byte frame: a 16-bit clip number, then start and stop timecodes as 32-bit values,
		// all high byte first; length 12 = 2 opcode + 2 + 4 + 4.
		byte odMessage[] = new byte[17];

		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =(byte) 12;
		odMessage[4] = 0x11;
		odMessage[5] = 0x6D;
		odMessage[6] =(byte) ((clip & 0xFF00) >> 8);
		odMessage[7] =(byte) ((clip & 0x00FF) >> 0);
		odMessage[8] =(byte) ((startTC & 0xFF000000) >> 24);
		odMessage[9] =(byte) ((startTC & 0x00FF0000) >> 16);
		odMessage[10]=(byte) ((startTC & 0x0000FF00) >> 8);
		odMessage[11]=(byte) ((startTC & 0x000000FF) >> 0);
		odMessage[12]=(byte) ((stopTC & 0xFF000000) >> 24);
		odMessage[13]=(byte) ((stopTC & 0x00FF0000) >> 16);
		odMessage[14]=(byte) ((stopTC & 0x0000FF00) >> 8);
		odMessage[15]=(byte) ((stopTC & 0x000000FF) >> 0);
		odMessage[16]= (byte) 0x00; // checksum
		
		generateDensiteChecksum(odMessage); 
		densiteQueue.send(odMessage);
		log.info("CUT command sent [start,stop] = [" + startTC + ","+ stopTC +"]");
	}

	/**
	 * CUE the clip with the given id on the given port
	 * @param port
	 * @param id
	 */
	public void cue(int port, int id) 
	{
		// Java assertions run only when enabled; otherwise the port is just masked to its low 4
		// bits.
		assert(port < 16);

		// The id is written in decimal, left-aligned in a field of eight spaces at 10 to 17; for
		// example, 42 becomes '4', '2' and six spaces. Ids of up to eight characters fit the
		// field.
		String s = String.valueOf(id);

		// create message
		byte odMessage[] = new byte[20];

		// A VDCP message is carried from offset 6: its STX, byte count 10, command bytes at 8 and
		// 9, the id field, and its own checksum at 18.
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =15;
		odMessage[4] = 0x11;
		odMessage[5] = 0x20;
		odMessage[6] =2;
		odMessage[7] =10;
		odMessage[8] = (byte) (0x20 |  (port & 0xF));
		odMessage[9] =0x24; 
		odMessage[10] = 0x20;
		odMessage[11] = 0x20;
		odMessage[12] = 0x20;
		odMessage[13] = 0x20;
		odMessage[14] = 0x20;
		odMessage[15] = 0x20;
		odMessage[16] = 0x20;
		odMessage[17] = 0x20;
		odMessage[18] = (byte) 0x00;
	
		// add ID to msg cstring
		System.arraycopy(s.getBytes(), 0, odMessage, 10, s.length());
		
		// add checksum
		generateVDCPChecksum(odMessage); // must do VDCP first
		// The frame checksum sums every byte before the last one, including the VDCP checksum at
		// 18, so it must be computed after that byte is set or it would be stale.
		generateDensiteChecksum(odMessage);
		densiteQueue.send(odMessage);
		
		log.info("CUE command sent to the card with ID " + id);

	}
	
	 
	/**
	 * PLAY Device <Port> command
	 * PLAY
	 */
	public void play(int port) 
	{
		assert(port < 16);

		// create message
		byte odMessage[] = new byte[12];

		// Same layout as pause, stop and record: VDCP byte count 2, command byte at 8 with the
		// port in its low 4 bits, action byte 1 at 9, VDCP checksum at 10. For port 0, 0x10 + 0x01
		// = 17, so the VDCP checksum is -17 & 0xFF = 0xEF.
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =7;
		odMessage[4] = 0x11;
		odMessage[5] = 0x20;
		odMessage[6] =2;
		odMessage[7] =2;
		odMessage[8] = (byte) (0x10 | (port & 0x0F)); 
		odMessage[9] =1; 
		odMessage[10] = (byte) 0x00;

		// add checksum
		generateVDCPChecksum(odMessage); // must do VDCP first
		generateDensiteChecksum(odMessage);
		densiteQueue.send(odMessage);
		
		log.info("PLAY command sent to the card");

	}

	/**
	 * PAUSE Device <Port> command
	 * PAUSE
	 */
	public void pause(int port) 
	{
		assert(port < 16);

		// create message
		byte odMessage[] = new byte[12];

		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =7;
		odMessage[4] = 0x11;
		odMessage[5] = 0x20;
		odMessage[6] =2;
		odMessage[7] =2;
		odMessage[8] = (byte) (0x10 | (port & 0x0F)); 
		// Action byte 4; otherwise the same frame as play.
		odMessage[9] =4; 
		odMessage[10] = (byte) 0x00;

		// add checksum
		generateVDCPChecksum(odMessage); // must do VDCP first
		generateDensiteChecksum(odMessage);
		densiteQueue.send(odMessage);
		
		log.info("PAUSE command sent to the card");

	}

	/**
	 * STOP Device <Port> command
	 * STOP
	 */
	public void stop(int port) 
	{
		assert(port < 16);
		byte odMessage[] = new byte[12];

		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =7;
		odMessage[4] = 0x11;
		odMessage[5] = 0x20;
		odMessage[6] =2;
		odMessage[7] =2;
		odMessage[8] = (byte) (0x10 | (port & 0xF));
		// Action byte 0; otherwise the same frame as play.
		odMessage[9] = 0x0; 
		odMessage[10]= (byte) 0x00;

		// add checksum
		generateVDCPChecksum(odMessage); // must do VDCP first
		generateDensiteChecksum(odMessage);
		densiteQueue.send(odMessage);
		
		log.info("STOP command sent to the card");
	}

	/**
	 * RECORD Device <Port> command
	 * RECORD
	 */
	public void record(int port) 
	{
		assert(port < 16);
		byte odMessage[] = new byte[12];

		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =7;
		odMessage[4] = 0x11;
		odMessage[5] = 0x20;
		odMessage[6] =2;
		odMessage[7] =2;
		odMessage[8] = (byte) (0x10 | (port & 0xF)); 
		// Action byte 2; otherwise the same frame as play.
		odMessage[9] = 2; 
		odMessage[10]= (byte) 0x00;

		
		// add checksum
		generateVDCPChecksum(odMessage); // must do VDCP first
		generateDensiteChecksum(odMessage);
		densiteQueue.send(odMessage);
		
		log.info("RECORD command sent to the card");

	}

	/**
	 * Jog Absolute command
	 * JOG 
	 * @param timeCode position sent as four bytes, most significant first
	 */
	public void jogAbsolute(long timeCode) 
	{
		// create message
		byte odMessage[] = new byte[16];

		// Only the low 32 bits of the timecode are sent, high byte first; for example, 0x01020304
		// goes out as 01 02 03 04. Bytes 8 and 9 are fixed.
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =11;
		odMessage[4] = 0x11;
		odMessage[5] = 0x20;
		odMessage[6] =2;
		odMessage[7] =6;
		odMessage[8] = (byte) 0x10; // mr
		odMessage[9] =11;   // mpd
		odMessage[10] = (byte) (timeCode >> 24);
		odMessage[11] = (byte) (timeCode >> 16);
		odMessage[12] = (byte) (timeCode >> 8);
		odMessage[13] = (byte) (timeCode >> 0);
		odMessage[14]= 0x00;	

		// add checksum
		generateVDCPChecksum(odMessage); // must do VDCP first
		generateDensiteChecksum(odMessage);
		densiteQueue.send(odMessage);
		
		log.debug("JOG sent to the card " + timeCode);

	}

	

	
	/**
	 * Command CUEPLAY <tapeplay> <id>
	 * CUE PLAY
	 * @param tapeplay
	 * @param id
	 */
	public void cueplay(int tapeplay,  int id) 
	{
		assert(tapeplay < 16);

		// Same frame as cue except that the second command byte is 0x53; the id is space-padded
		// the same way.
		String s = String.valueOf(id);

		// create message
		byte odMessage[] = new byte[20];

		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =15;
		odMessage[4] = 0x11;
		odMessage[5] = 0x20;
		odMessage[6] =2;
		odMessage[7] =10;
		odMessage[8] = (byte) (0x20 |  (tapeplay & 0xF));
		odMessage[9] =0x53; 
		odMessage[10] = 0x20;
		odMessage[11] = 0x20;
		odMessage[12] = 0x20;
		odMessage[13] = 0x20;
		odMessage[14] = 0x20;
		odMessage[15] = 0x20;
		odMessage[16] = 0x20;
		odMessage[17] = 0x20;
		odMessage[18] = (byte) 0x00;
	
		// add ID to msg cstring
		System.arraycopy(s.getBytes(), 0, odMessage, 10, s.length());
		
		// add checksum
		generateVDCPChecksum(odMessage); // must do VDCP first
		generateDensiteChecksum(odMessage);
		densiteQueue.send(odMessage);
	}
	
	/**
	 * Notify that a clip has been added
	 * @param clipNumber
	 */
	public void clip_added(int clipNumber)
	{
		// Same 9-byte frame as clip_deleted, which differs only in opcode 0x1152; the clip number
		// goes high byte first, so only its low 16 bits are sent.
		byte odMessage[] = new byte[9];
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =4;
		odMessage[4] = 0x11;
		odMessage[5] = 0x51;
		odMessage[6] = (byte)((clipNumber >> 8) & 0xFF);	// clipnum HI
		odMessage[7] = (byte)(clipNumber & 0xFF);			// clipnum LO
		odMessage[8] = (byte) 0x00; // checksum

		generateDensiteChecksum(odMessage); 
		densiteQueue.send(odMessage); 
	}

	public void clip_deleted(int clipNumber)
	{
		byte odMessage[] = new byte[9];
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =4;
		odMessage[4] = 0x11;
		odMessage[5] = 0x52;
		odMessage[6] = (byte)((clipNumber >> 8) & 0xFF);	// clipnum HI
		odMessage[7] = (byte)(clipNumber & 0xFF);			// clipnum LO
		odMessage[8] = (byte) 0x00; // checksum

		generateDensiteChecksum(odMessage); 
		densiteQueue.send(odMessage); 
	}


	


	/**
	 * Requests the current card mode as being either Run or Console
	 */
	public void getCardMode()
	{
		// The 0x116B reply is decoded by _116B.
		byte odMessage[] = new byte[7];
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =2;
		odMessage[4] = 0x11;
		odMessage[5] = 0x6A;
		odMessage[6] = (byte) 0x00; 

		generateDensiteChecksum(odMessage); 
		densiteQueue.send(odMessage);
	}


	/**
	 * Requests VDCP card status
	 */
	public void getCardStatus()
	{
		// Opcode 0x1027, sent once per connect among the initial requests.
		byte odMessage[] = new byte[7];
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =2;
		odMessage[4] = 0x10;
		odMessage[5] = 0x27;
		odMessage[6] = (byte) 0x00; 

		generateDensiteChecksum(odMessage); 
		densiteQueue.send(odMessage);
	}

	


	
	/**
	 * Issues a connection test
	 */
	public void doCommTest()
	{
		// Opcode 0x0010, which decode logs as KEEP_ALIVE when a frame with it is received.
		byte odMessage[] = new byte[7];
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =(byte) 2; // + number of parameters 
		odMessage[4] = 0x00;		// opcode
		odMessage[5] = 0x10;		// opcode
		odMessage[6] = (byte) 0x00; 

		generateDensiteChecksum(odMessage); 
		densiteQueue.send(odMessage);

	}
	

	/**
	 * Command density to go in the requested mode 1= CONSOLE mode, 0=RUN mode
	 * @param mode
	 */
	public void setCardMode(int mode)
	{
		// mode is cast to one byte and stored locally at once, without waiting for the card; a
		// later CARD_MODE reply overwrites it.
		byte odMessage[] = new byte[8];
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =(byte) (1*0x01 + 0x02); // + number of parameters 
		odMessage[4] = 0x11;
		odMessage[5] = 0x6C;
		odMessage[6] = (byte) mode;   
		odMessage[7] = (byte) 0x00; 


		generateDensiteChecksum(odMessage); 
		densiteQueue.send(odMessage);
	
		this.mode = mode;
	}

	

	/**
	 * Requests the current playback mode 
	 */
	public void getPlaybackMode()
	{
		// The 0x111F reply is decoded by _111F.
		byte odMessage[] = new byte[7];
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =2;
		odMessage[4] = 0x11;
		odMessage[5] = 0x1E;
		odMessage[6] = (byte) 0x00; 

		generateDensiteChecksum(odMessage); 
		densiteQueue.send(odMessage);
	}

	/**
	 * Requests the card options setting
	 */
	public void getCardOptions()
	{
		// The 0x1154 reply is decoded by _1154.
		byte odMessage[] = new byte[7];
		odMessage[0] = 0x02; // STX
		odMessage[1] = destinationID;
		odMessage[2] = sourceID; 
		odMessage[3] =2;
		odMessage[4] = 0x11;
		odMessage[5] = 0x53;
		odMessage[6] = (byte) 0x00; 

		generateDensiteChecksum(odMessage); 
		densiteQueue.send(odMessage);
	}


	
	
	
	public int getDensiteConnectionState() {
		return densiteStatus.getConnectionState();
	}
	public String getDensiteConnectionMessage() {
		return densiteStatus.getConnectionMessage();
	}

	/**
	 * Returns the live shared object, the same one passed in status events.
	 */
	public DensiteStatus getDensiteStatus() {
		return densiteStatus;
	}

	/**
	 * Generates the VDCP checksum over the bytes from index 8 and places the result in the second to last byte
	 * @param odMessage	the message to be sent to VDCP device
	 */
	
	public static void generateVDCPChecksum(byte odMessage[]) 
	{
		// Sums bytes 8 to length - 3, the VDCP command and data bytes, and stores the negation, so
		// those bytes plus the checksum add up to 0 modulo 256. Only the low 8 bits are kept, so
		// signed byte values give the same result.
		int sum = 0;
		for (int i=8; i<odMessage.length-2; i++)
			sum += odMessage[i];

		odMessage[odMessage.length-2] = (byte) (0xFF & -sum);

	}

	/**
	 * Generates the Densite checksum for the passed in byte array and places the result in the last byte
	 * @param odMessage	the message to be sent to the card
	 */
	public static void generateDensiteChecksum(byte odMessage[])
	{
		// Byte arithmetic wraps, so the sum stays modulo 256; for example, bytes adding up to
		// 0x1F3 give 0xF3 in the last position. Every byte but the last is summed.
		byte sum = 0;

		for (int i=0; i<odMessage.length - 1; i++) {
			sum += odMessage[i];
			sum &= 0xFF;
		}

		odMessage[odMessage.length-1] = (byte) (sum & 0xFF);
	}

	///////////
	//	Individual decodes
	///////////

	public boolean _119C(byte[] aoBuffer)
	{
		// Reads four 64-bit values from offsets 2, 10, 18 and 26, each high byte first. Each byte
		// is masked to 0..255 before being ORed in, and the value is shifted after every byte but
		// the last; 00 00 00 00 00 00 01 00 gives 256.
		int ident	 			= 2;		// skip  ( message ID )
		int counter				= 0;

		// four 8 byte values, most significant byte first
		long freeSpace		= 0; 	// # 8
		long clipSize			= 0; 	// # 8
		long videoSize		= 0; 	// # 8
		long audioSize			= 0; 	// # 8


        counter = ident; for (int i=0; i<8; i++) {
			freeSpace	|= (0x00000000000000FF & aoBuffer[counter++]); if (i < 7) freeSpace		<<= 8;
		}

        counter = ident + (8*1); for (int i=0; i<8; i++) {
			clipSize		|= (0x00000000000000FF & aoBuffer[counter++]); if (i < 7) clipSize		<<= 8;
		}

        counter = ident + (8*2); for (int i=0; i<8; i++) {
			videoSize		|= (0x00000000000000FF & aoBuffer[counter++]); if (i < 7) videoSize		<<= 8;
		}

		counter = ident + (8*3); for (int i=0; i<8; i++) {		
			audioSize	|= (0x00000000000000FF & aoBuffer[counter++]); if (i < 7) audioSize		<<= 8;
		}

		DiskUsage d = new DiskUsage(freeSpace, clipSize, videoSize, audioSize);
		// The old value is null, so every disk-usage report is fired.
		queueProperty(DENSITE_PROPERTY_DISK_USAGE, null, d);

		return true;
	}

	/**
	 * Receives the partition size in bytes
	 * @param aoBuffer
	 * @return
	 */
	public boolean _11B1(byte[] aoBuffer)
	{
		long partitionSize		= 0; 	// # long

		// Four bytes from offset 2, high first, into a long; masking keeps the result between 0
		// and 4294967295. For example, 00 10 00 00 gives 1048576.
		for (int counter = 0; counter < 4; counter++) { 
			partitionSize	|= (0xFF & aoBuffer[2+counter]); if (counter < 3) partitionSize		<<= 8;
		}

		queueProperty(DENSITE_PROPERTY_PARTITION_SIZE, null, partitionSize);

		return true;
	}

	/**
	 * Receives the number of clips on the card
	 * @param aoBuffer
	 * @return
	 */
	public boolean _11B3(byte[] aoBuffer)
	{
		// Three unsigned 16-bit counts at offsets 2, 4 and 6.
		int cliplistCount	 			= ((aoBuffer[2] & 0xFF) << 8) 	|  (aoBuffer[3] & 0xFF);		
		int videoEssenceCount	 			= ((aoBuffer[4] & 0xFF) << 8) 	|  (aoBuffer[5] & 0xFF);
		int audioEssenceCount	 			= ((aoBuffer[6] & 0xFF) << 8) 	|  (aoBuffer[7] & 0xFF);

		queueProperty(DENSITE_PROPERTY_MEDIA_FILE_COUNT, null, new MediaFileCount(cliplistCount, videoEssenceCount, audioEssenceCount));

		return true;
	}

	
	
	public boolean _119E(byte[] aoBuffer)
	{

		// After the opcode: a 16-bit clip id at 2, then four 64-bit markers at 4, 12, 20 and 28,
		// each high byte first. The id is passed on so listeners can tell which clip the markers
		// belong to.
		int pos = 2;

		int id				= (0xFF & aoBuffer[pos++]) << 8; 
		id				   |= (0xFF & aoBuffer[pos++]);
		long markerA		= 0; 	//#8
		long markerB		= 0; 	//#8
		long markerC		= 0; 	//#8
		long markerD		= 0; 	//#8

		markerA	|= (0xFF & aoBuffer[pos++]); markerA <<= 8;
		markerA	|= (0xFF & aoBuffer[pos++]); markerA <<= 8;
		markerA	|= (0xFF & aoBuffer[pos++]); markerA <<= 8;
		markerA	|= (0xFF & aoBuffer[pos++]); markerA <<= 8;
		markerA	|= (0xFF & aoBuffer[pos++]); markerA <<= 8;
		markerA	|= (0xFF & aoBuffer[pos++]); markerA <<= 8;
		markerA	|= (0xFF & aoBuffer[pos++]); markerA <<= 8;
		markerA	|= (0xFF & aoBuffer[pos++]);

		markerB	|= (0xFF & aoBuffer[pos++]); markerB <<= 8;
		markerB	|= (0xFF & aoBuffer[pos++]); markerB <<= 8;
		markerB	|= (0xFF & aoBuffer[pos++]); markerB <<= 8;
		markerB	|= (0xFF & aoBuffer[pos++]); markerB <<= 8;
		markerB	|= (0xFF & aoBuffer[pos++]); markerB <<= 8;
		markerB	|= (0xFF & aoBuffer[pos++]); markerB <<= 8;
		markerB	|= (0xFF & aoBuffer[pos++]); markerB <<= 8;
		markerB	|= (0xFF & aoBuffer[pos++]);
		
		markerC	|= (0xFF & aoBuffer[pos++]); markerC <<= 8;
		markerC	|= (0xFF & aoBuffer[pos++]); markerC <<= 8;
		markerC	|= (0xFF & aoBuffer[pos++]); markerC <<= 8;
		markerC	|= (0xFF & aoBuffer[pos++]); markerC <<= 8;
		markerC	|= (0xFF & aoBuffer[pos++]); markerC <<= 8;
		markerC	|= (0xFF & aoBuffer[pos++]); markerC <<= 8;
		markerC	|= (0xFF & aoBuffer[pos++]); markerC <<= 8;
		markerC	|= (0xFF & aoBuffer[pos++]);
		
		markerD	|= (0xFF & aoBuffer[pos++]); markerD <<= 8;
		markerD	|= (0xFF & aoBuffer[pos++]); markerD <<= 8;
		markerD	|= (0xFF & aoBuffer[pos++]); markerD <<= 8;
		markerD	|= (0xFF & aoBuffer[pos++]); markerD <<= 8;
		markerD	|= (0xFF & aoBuffer[pos++]); markerD <<= 8;
		markerD	|= (0xFF & aoBuffer[pos++]); markerD <<= 8;
		markerD	|= (0xFF & aoBuffer[pos++]); markerD <<= 8;
		markerD	|= (0xFF & aoBuffer[pos++]);

		ClipFileMarker newFileMarkerModel = new ClipFileMarker(id, markerA, markerB, markerC, markerD);
		
		if (log.isDebugEnabled())
		{
			log.debug("Received File Markers for clip " + id);
		}
		queueProperty(DENSITE_PROPERTY_CLIP_MARKERS, null, newFileMarkerModel);
			
		return true;
	}
	
	public void _1028(byte[] aoBuffer)
	{
		// The alarm bytes at 14 and 15 are taken as signed values. Each alarm is queued with its
		// old value, so PropertyChangeSupport fires it only when the value changed.
		int lowMemOld = lowMem, outOfMemOld = outOfMem;
		lowMem = (int) aoBuffer[14];
		outOfMem = (int) aoBuffer[15];
		queueProperty(DENSITE_PROPERTY_LOW_DISK_SPACE, lowMemOld, lowMem);
		queueProperty(DENSITE_PROPERTY_NO_DISK_SPACE, outOfMemOld, outOfMem);
	}

	public void _116B(byte[] aoBuffer)
	{
		// Only a byte of exactly 1 gives mode 1; every other value maps to 0.
		if (aoBuffer[2] == 1) {
			mode = 0x01;
		}
		else {
			mode = 0x00;
		}
		
		// Queued with a null old value, so the mode is reported on every reply.
		queueProperty(DENSITE_PROPERTY_CARD_MODE, null, mode);
	}


    public void _1141(byte[] aoBuffer)
    {
        String hostnameOld = hostname;
        // Takes length - 3 bytes starting after the opcode, leaving out the final byte of the
        // slice; the String uses the platform default charset.
        hostname = new String(aoBuffer, 2, aoBuffer.length-3 /* buffer length - 2 byte opcode - cksum byte*/);
        queueProperty(DENSITE_PROPERTY_HOSTNAME, hostnameOld, hostname);
    }

    public void _1151(byte[] aoBuffer)
    {
        // Fires the 16-bit clip number from offsets 2 and 3 with a null old value.
        queueProperty(DENSITE_PROPERTY_CLIP_ADDED, null, (aoBuffer[2] & 0xFF) << 8 | (aoBuffer[3] & 0xFF));
    }

    /**
	 * message ID 0x111F
	 * @param aoBuffer
	 * @return
	 */
	public boolean _111F(byte[] aoBuffer)
	{
		int playback_status = 0;

		// The status byte at offset 2 maps onto the CLIP_* constants: 0x01 cued, 0x02 or 0x03
		// playing, 0x04 or 0x05 paused, 0x08 stopped, 0x40 recording, 0x80 post-record; any other
		// value counts as stopped.
		if ((0xFF & aoBuffer[2]) == 0x01) {
			playback_status = CLIP_CUED;
		}
		else if (((0xFF & aoBuffer[2]) == 0x02) ||  ((0xFF & aoBuffer[2]) == 0x03)) 
		{
			playback_status = CLIP_PLAYING;
		}
		else if (((0xFF & aoBuffer[2]) == 0x04) ||  ((0xFF & aoBuffer[2]) == 0x05))
		{
			playback_status = CLIP_PAUSED;
		}
		else if ((0xFF & aoBuffer[2]) == 0x08) {
			playback_status = CLIP_STOPPED;
		}

		else if ((0xFF & aoBuffer[2]) == 0x40) {
			playback_status = CLIP_RECORD;
		}
		else if ((0xFF & aoBuffer[2]) == 0x80) {
			playback_status = CLIP_POST_RECORD;
		}

		else {
			playback_status = CLIP_STOPPED;
		}
		
		// the high byte is signed, so 0xFFFF reads as -1
		currentClipListUid = aoBuffer[3] << 8; 
        currentClipListUid |= (0xFF & aoBuffer[4]);
        
		cuedClipListUid = aoBuffer[5] << 8; 
		cuedClipListUid |= (0xFF & aoBuffer[6]);
        
		// Example: 0x00 0x1E gives 30, beyond the last index 26, so it becomes the unknown-error
		// entry; 0xFF 0xFF gives -1 through the signed high byte and is clamped the same way.
		int pbError = aoBuffer[7] << 8; 
		pbError |= (0xFF & aoBuffer[8]);

		if (pbError >= PLAYBACK_ERROR.length || pbError < 0)
		{
		    pbError = PLAYBACK_ERROR.length-1;       // "ERROR: Unknown error type."
		}
		int oldPbError = lastError;
		lastError = pbError;
		// Fired only when the code changes, since equal old and new Integer values are not fired.
		queueProperty( DENSITE_PROPERTY_PLAYBACK_ERROR, oldPbError, lastError );
		
		currentClipUid = aoBuffer[9] << 8; 
        currentClipUid |= (0xFF & aoBuffer[10]);

		// The clip loop is a 32-bit value at 11 to 14, high byte first; the position follows as
		// frame, second, minute and hour at 15 to 18.
		int clipLoop = (0xFF & aoBuffer[11]) << 24; 
        clipLoop |= (0xFF & aoBuffer[12]) << 16;
        clipLoop |= (0xFF & aoBuffer[13]) << 8;
		clipLoop |= (0xFF & aoBuffer[14]);

		int posFrame = (0xFF & aoBuffer[15]); 
		int posSecond = (0xFF & aoBuffer[16]); 
		int posMinute = (0xFF & aoBuffer[17]); 
		int posHour = (0xFF & aoBuffer[18]);
		
		int clipListLoop;
			
        // The clip-list loop is read only from slices longer than 19 bytes; shorter frames report
        // 0.
        if (aoBuffer.length > 19)
        {
            clipListLoop = (0xFF & aoBuffer[19]) << 24; 
            clipListLoop |= (0xFF & aoBuffer[20]) << 16;
            clipListLoop |= (0xFF & aoBuffer[21]) << 8;
            clipListLoop |= (0xFF & aoBuffer[22]);
        }
        else {
            clipListLoop = 0;
        }
        
		playbackStatus = playback_status;


		// playbackStatus always holds one of the six constants here, so the CLIP_STATUS index is
		// in range.
		log.info("PLAYBACK STATUS = " + CLIP_STATUS[playbackStatus] + "[" + playbackStatus + "]");
		
		queueProperty(DENSITE_PROPERTY_PLAYBACK_STATUS, null, playbackStatus);
		
		// A stopped card has no current clip, so the identifiers and loop counters are reported as
		// -1, whatever the frame carried.
		if (playbackStatus == CLIP_STOPPED)
		{
	        currentClipListUid = -1;
	        cuedClipListUid = -1;
	        currentClipUid = -1;
	        clipLoop = -1; // no clip loop while stopped
	        clipListLoop = -1;
		}
		
		PlaybackStatus oldPlaybackStatus = lastPlaybackStatus;
		// The previous object is sent as the old value so listeners can compare the two reports.
		lastPlaybackStatus   = new PlaybackStatus(currentClipListUid, cuedClipListUid, currentClipUid,  
		        clipLoop, posHour, posMinute, posSecond, posFrame, clipListLoop, playbackStatus);
		lastPlaybackStatus.setRcvdCurrUid(currentClipListUid); 
		lastPlaybackStatus.setClipListLoop(clipListLoop);             

		queueProperty( DENSITE_PROPERTY_PLAYBACK_STATUS_EXTENDED, oldPlaybackStatus, lastPlaybackStatus );

		return true;
	}

	/**
	 * message ID 0x116E
	 * @param aoBuffer
	 * @return
	 */
	public boolean _116E(byte[] aoBuffer)
	{
		// The result is read from offsets 4 and 5, and bytes 2 and 3 are skipped; with old value
		// -1, any other result is fired.
		int done = (0xFF & aoBuffer[4]) << 8; 
		done |=  (0xFF & aoBuffer[5]);
			
		queueProperty( DENSITE_PROPERTY_CROP_DONE, -1, done);
		
		return true;
	}

	public boolean _1197(byte[] aoBuffer)
	{
		// Progress is the signed byte at offset 2, so it ranges from -128 to 127; with old value
		// -1, a report of -1 is not fired.
		queueProperty( DENSITE_PROPERTY_CROP_PROGRESS, -1, (int) aoBuffer[2]);
		
		return true;
	}

	public boolean _1193(byte[] aoBuffer)
		{
			// Same encoding as the crop progress, for post-record progress.
			queueProperty( DENSITE_PROPERTY_POST_RECORD_PROGRESS, -1, (int) aoBuffer[2]);
			
			return true;
		}
	
	/**
	 * Decodes the card options including audio enable/disable and fill and key
	 * @param aoBuffer
	 * @return
	 */
	public boolean _1154(byte[] aoBuffer)
	{
		byte options =aoBuffer[2]; // lsb indicates audio enabled, lsb+1 fill/key enabled, lsb+2 record enabled

		// Bit 0 sets audioOption, bit 1 fillkeyOption and bit 2 recordOption; for example, 0x05
		// gives audio 1, fill/key 0 and record 1. The raw byte is also wrapped in a CardOption for
		// listeners.
		if ( (options & 0x01) > 0 )
		{
			audioOption = 1;
		}
		else {
			audioOption = 0;
		}

		if ( (options & 0x02) > 0 )
		{
			fillkeyOption = 1;
		}
		else {
			fillkeyOption = 0;
		}
		
		if ( (options & 0x04) > 0 )
		{
			recordOption = 1;
		}
		else {
			recordOption = 0;
		}
		
		CardOption oldCardOption = cardOption;
		cardOption = new CardOption(options);
		
		queueProperty( DENSITE_PROPERTY_CARD_OPTION, oldCardOption, cardOption );
		
		return true;
	}
	
	
	/**
	 * message ID 0x1195: record name tag
	 * @param aoBuffer
	 * @return
	 */
	public boolean _1195(byte[] aoBuffer)
	{
		// A 3-byte slice holds only the opcode and one byte, so it is read as an empty tag;
		// otherwise the tag is length - 3 bytes from offset 2 in the default charset.
		if (aoBuffer.length == 3)
		{
			recordNameTag = "";
		}
		else {

			recordNameTag = new String(aoBuffer, 2, aoBuffer.length-3 /* 2 byte opcode, plus CKS */);
		}
		
		queueProperty( DENSITE_PROPERTY_RECORD_NAME_TAG, null, recordNameTag);
		
		return true;
	}

	
	


	protected void showMessage(String message, byte m_buffer[], int pDataOffset, int messageSize) 
	{
		// messageSize serves as the loop's end index, not as a count from pDataOffset; the method
		// returns early when fewer than messageSize bytes lie past the offset. Each byte is logged
		// in hex, as a signed value and in binary.
		if (m_buffer.length - pDataOffset < messageSize) return;

		for (int i=pDataOffset; i<messageSize; i++) {
			log.info("\t " + message + "[ " + i + " ] " + Integer.toHexString(m_buffer[i]&0xFF) + " \t intValue "+ m_buffer[i] +" bits " + Integer.toBinaryString(m_buffer[i]&0xFF));
		}
    }
	
    // standard listener methods
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener newListener) {
        // Listeners are called on the dispatcher thread, not the AWT event thread, so Swing
        // listeners must hand UI work to the event thread themselves.
        pcs.addPropertyChangeListener(propertyName, newListener);
    }
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener newListener) {
        pcs.removePropertyChangeListener(propertyName, newListener);
    }
    public void addPropertyChangeListener(PropertyChangeListener newListener) {
        pcs.addPropertyChangeListener(newListener);
    }
    public void removePropertyChangeListener(PropertyChangeListener newListener) {
        pcs.removePropertyChangeListener(newListener);
    }

    public int getPlaybackStatus() {
    	// Last status decoded by _111F, or -1 before the first status frame.
    	return playbackStatus;
    }


	/**
	 * Permits the sending of a property to interested listeners without blocking code 
	 */
    private class DensitePropertyClass {

		/**
		 * Holds one event until the dispatcher fires it; values are stored as given, so a mutable
		 * value such as densiteStatus is read at dispatch time.
		 */
		private String propertyName;
		private Object oldValue;
		private Object newValue;

		public DensitePropertyClass(String propName, Object iOldValue, Object iNewValue) {
			propertyName = propName;
			oldValue	 = iOldValue;
			newValue	 = iNewValue;
		}
		
		public void dispatch() {
			pcs.firePropertyChange(propertyName, oldValue,newValue);
		}
		
	};


	/**
	 * pushes a message to the queue to be processed by the dispatcher
	 */
	private void queueProperty(String propertyName, Object oldValue, Object newValue) 
	{
		// Returns without waiting for listeners; it is called from the socket thread, from the AWT
		// thread in setSlot and from whichever thread calls setDensiteRunning.
		densitePropertyQueue.send(new DensitePropertyClass(propertyName,oldValue,newValue));
	}


	/**
	 * updates the running flag and queues the message  
	 */
	private void setDensiteRunning(boolean running)
	{
		// The flag changes before the event is queued, so the connection loop can stop before
		// listeners hear of it.
		densiteRunning = running; 

		queueProperty( DENSITE_PROPERTY_RUNNING_STATUS, densiteRunningOld, densiteRunning);
		densiteRunningOld = densiteRunning;
	}


	public void cleanup() {
		// Interrupts only the dispatcher; the connection thread is ended through stopDensite.
		if (densitePropertyDispatcherThread.isAlive())
			densitePropertyDispatcherThread.interrupt();
	}




}
