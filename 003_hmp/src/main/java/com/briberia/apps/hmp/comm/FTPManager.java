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
 * Helper class to manage the FTP Connections to the card.
 *
 */
public class FTPManager {
	/** A log4j Logger */
	private static final Logger log = Logger.getLogger(FTPManager.class);

	/* FTP properties */
	/** FTP username */
	public static final String USERNAME = System.getProperty( "FTP_USER", "media" );
	/** FTP user password */
	public static final String PASSWORD = System.getProperty( "FTP_PASSWORD", "<ftp-password>" );

    /** Property name for ftpConnectionStatus */
    public static final String FTP_PROPERTY_CONNECTION_STATUS = "ftpConnectionStatus";

    /** Param to tell a Monitor should be for reading FTP activity, see getFTPClient */
	public static final int READ = 0;
	/** Param to tell a Monitor should be for writing FTP activity, see getFTPClient */
	public static final int WRITE = 1;

	/** Vector containing all currently reserved FTPClients */
	private Vector<FTPClient> ftpConnections = new Vector<FTPClient>();

	/** Java Beans property change support */
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /** String containing full FTP status string */
    private String ftpConnectionStatus = "";

    /** The FTP commands issued in the last command */
   	private String ftpLastCommand = "";
   	
   	/** The FTP reply text of the last command */
   	private String ftpLastReply = "";

   	/** The number of active FTP connections */
   	private int ftpConnectionCount = 0;
   	
   	// some vars for holding stats
    /** The ip address of the card */
    private String address;
    /** Number of bytes received from ftp */
    private long bytesReceived = 0;
    /** Number of bytes sent to ftp */
    private long bytesSent = 0;
    
    /** "Rate Cap Feature": off, rate in bytes per second */ 
    private boolean capTransfer = false;
    private int     capRateBps =  10485760;

    /** keep tabs on the FTP download */
	public FTPProgressMonitor recvProgress = new FTPProgressMonitor() {
		public void bytesTransferred( final long count ) {
			bytesReceived += count;
			updateConnectionStatus();
		}
	};

	/** keep tabs on the FTP upload */
	public FTPProgressMonitor sendProgress = new FTPProgressMonitor() {
		public void bytesTransferred( final long count ) {
			bytesSent += count;
			updateConnectionStatus();
		}
	};

    /**
     * Constuctor
     *
     * @param address - The ip address of the card
     */
    public FTPManager(String address)
    {
        this.address = address;
        this.ftpConnections.clear(); // empty the vector
    }

    /**
     * Return the address of the FTPClient
     * @return the address of the FTPClient
     */
    public String getAddress()
    {
    	return this.address;
    }

    /**
	 * Return a FTP Client connected to the device.
	 *
	 * There is no way to ensure the client will be "given back" by the caller so
	 * releaseFTPClient() must be called in ALL cases of valid or error controlled caller.
	 *
	 * @param state - READ of WRITE, you get to send to card (put) or fetch files from card (get), or do both.
	 * @return a FTPClient connected to Card.
	 * @throws FTPException - When something wrong happened during login.
	 * @throws IOException - When the card could not be reached.
	 */
	public synchronized FTPClient getFTPClient( final int state ) throws IOException, FTPException
    {
        if(this.address == null)
        {
        	log.fatal("getFTPClient - The host ip address is not set");
        	throw new FTPException("The host ip address is not set");
        }
        
        updateConnectionStatus();
        FTPClient ftp = new FTPClient();

        // keep a pointer to this client ONLY when it's to write, so that
        // releaseAllFTPClients() can halt the transfer
        if( state == WRITE ) {
        	ftpConnections.add( ftp );
        }

        log.debug("getFTPClient - new FTP connection created, ftpConnections =#"+ftpConnections.size());

        // Create a listener to refresh the status on every FTP command issued
        ftp.setMessageListener( new FTPMessageListener() {
        	@Override
			public void logCommand( final String command ) {
                updateConnectionStatus();
            } //end logCommand
			@Override
			public void logReply( final String reply ) {
                updateConnectionStatus();
            }
        });

        boolean ready = false;
        try {
        ftp.setRemoteHost( address );
   		ftp.setTimeout( 10000 );

   		ftp.connect();

		// an FTPException thrown here is passed on to the caller
		ftp.login( USERNAME, PASSWORD );

		ftp.setType( FTPTransferType.BINARY );
		ready = true;
        } finally {
        	if( !ready ) {
        		ftpConnections.remove( ftp );
        		try {
        			if( ftp.connected() )
        				ftp.quit();
        		} catch( Exception x ) {
        			log.warn("getFTPClient - could not close connection after failed setup");
        		}
        	}
        }

		ftpConnectionCount++;
        updateConnectionStatus();

        return ftp;
    } //end getFTPClient

	/**
	 * Caller gives back the FTPClient. The connection is closed on a separate thread.
	 *
	 * @param ftp - The FTPClient aquired with getFTPClient().
	 */
	public synchronized void releaseFTPClient( final FTPClient ftp )
    {
		if( ftp != null ) {
        	new Thread(
        	new Runnable() {
        		@Override
				public void run() {
        			try {
        				if( ftp.connected() )
        					ftp.quit();
        			} catch( IOException x ) {
        				log.warn("releaseFTPClient - IOException, not harmful we were releasing");
        			} catch( FTPException x ) { //if we get here, there's a catastrophe
        				log.warn("releaseFTPClient - FTPException",x);
        			}
        		}
        	}, "FTP Connection Killer").start();

        	ftpConnectionCount--;
        	// protect against ever going negative
        	if (ftpConnectionCount < 0) {
				log.warn("releaseFTPClient - Ftp Connection went to"
						+ ftpConnectionCount + ", resetting to 0");
        		ftpConnectionCount = 0;
        	} //end if ftpConnectionCount < 0

        	// clean up any reference to this client
			if( ftpConnections.contains( ftp ) ) {
				log.debug("releaseFTPClient ftpConnections BEFORE=#"+ftpConnections.size());
				ftpConnections.remove( ftp );
				log.debug("releaseFTPClient ftpConnections AFTER =#"+ftpConnections.size());

			}
            updateConnectionStatus();
		}
    }

    /**
     * Release all writing clients: their transfers are cancelled and they are released.
     *
     * @param state - READ or WRITE, where READ does NOT do anything.
     */
    public void releaseAllFTPClients( final int state ) {

    	if( state == FTPManager.READ /* only read connections */ ) {
    		return; // do nothing
    	}

    	if( ftpConnections.isEmpty() )
    		return;

		log.info("releaseAllFTPClients EXECUTING for state #"+state);

		// kill all connections kept for writing
		Enumeration<FTPClient> ftpEnum = new Vector<FTPClient>( ftpConnections ).elements();
		while( ftpEnum.hasMoreElements() )
		{
			FTPClient client = ftpEnum.nextElement();
			if( client != null )
			{
				if(client.connected())
				{
					client.cancelTransfer();
				}
				releaseFTPClient( client );
			}
		}
    }

    /** Update the FTP connection status string based on number connects, bytes
     * uploaded, and bytes downloaded.
     */
    private void updateConnectionStatus() {
        String oldVal = ftpConnectionStatus;

        // if last command was a quit acknowledged by the server,
        // keep the previous status
        boolean killButton = true;
        if (ftpLastCommand != null
                && ftpLastReply != null
                && ftpLastCommand.endsWith("QUIT")
                && ftpLastReply.startsWith("221")) {
            killButton = false;
        } //end if quit command

        if (killButton) {
            StringBuffer buf = new StringBuffer();
            buf.append("FTP: ");
            buf.append(ftpConnectionCount);
            buf.append(" active connections, ");

            // no need to display -
            buf.append( Math.abs( bytesSent) );
            buf.append("B sent, ");
            buf.append( Math.abs( bytesReceived) );
            buf.append("B received");
            ftpConnectionStatus = buf.toString();
        } //end if killButton
        
        pcs.firePropertyChange( FTP_PROPERTY_CONNECTION_STATUS, oldVal, ftpConnectionStatus );
    } //end updateConnectionStatus()

    /**
	 * Sends a file to card, keeping track of transfer progress with sendProgress.
	 *
	 * WARNING: YOU MUST HAVE SOMETHING THAT RELEASES THE CONNECTION otherwise
	 * you will EVENTUALLY be unable to use FTPCLient.
	 *
	 * @param in - The InputStream that holds the data to transfer.
	 * @param fileName - The name this file should take on the mod.
	 */
	public void putFile( final String dir, final String fileName, InputStream in, FTPClient ftp )
        throws FTPException, IOException {

		putFile( dir, fileName, in, ftp, sendProgress );
	}

    /**
     * Sends a file to card. Use this method when you want to keep track
     * of transfer progress.
     *
     * WARNING: YOU MUST HAVE SOMETHING THAT RELEASES THE CONNECTION otherwise
     * you will EVENTUALLY be unable to use FTPCLient.
     *
     * @param in
     *            The InputStream that holds the data to transfer.
     * @param fileName
     *            The name this file should take on the mod.
     * @param ftp
     *            optional extant ftp client to use
     * @param monitor
     * 			  progress monitor to use
     */
    public void putFile( final String dir, final String fileName, InputStream in, FTPClient ftp, FTPProgressMonitor monitor )
        throws FTPException, IOException {
        // we need the stream to determine if more is available
        byte[] buf = new byte[10 * 1024]; // about a sector worth

        int availableRighNow = 0; // do the math to keep rate at the bay
        long interval = 1000; // max number of milliseconds to download the amount of data we want
        boolean resume = false; // default is don't resume, put only does so is true
        long elapsedTime = 0; // keep track of elapsed time sending
        
        boolean startedExternally = (ftp != null);
        try {
            if( ftp == null ) {
                ftp = getFTPClient( WRITE );
            }

            ftp.setProgressMonitor( monitor );

            if( dir != null ) {
                ftp.chdir( dir );
            }
            
            while( !capTransfer || in.available() > 0 ) {
                if( !capTransfer ) { // Do it the old way
                		ftp.put( in, fileName, resume );
                		// and break out of loop since it's all finished
                		break;
                } 
                // Do it like its hot
                while ((availableRighNow < capRateBps) && (in.available() > 0)) {
                		long startTime = System.currentTimeMillis();
                		availableRighNow += in.read( buf );
                		// truncate buf to limit what hits the wire
                		if (availableRighNow < buf.length) {
                			byte[] newbuf = new byte[ availableRighNow ];
                			System.arraycopy(buf, 0, newbuf, 0, availableRighNow);
                			buf = newbuf;
                		}
                		ftp.put( buf, fileName, resume );

                		resume = true;
                		elapsedTime += System.currentTimeMillis() - startTime;
                		buf = new byte[10 * 1024]; // Reset sector worth data buffer
                } // Have now reached rate cap, got to wait...

                if (interval > elapsedTime) {
                		try { Thread.sleep (interval - elapsedTime);	} catch (InterruptedException e) { }
                }
                log.debug("putFile - transfered " + availableRighNow + " in " + elapsedTime + "secs"); 
                // reset counters
                availableRighNow = 0;
                elapsedTime = 0;
 
            } //end while
            
        } catch( IOException e ) {
            // Send the message to the normal usage log.
            log.error( "putFile(" + dir + ", " + fileName + ")", e );
            if (e.getMessage() != null && e.getMessage().startsWith("FTP connection is not allowed in playback mode")) {
            	U.errmsg(HMPUtility.getInstance(), "Can't update Clip List while in playback mode");
            }
            throw e;
        }
        catch( FTPException ex )
        {
            // Send the message to the normal usage log. //
            log.error( "putFile(" + dir + ", " + fileName + ") - " + ex.getReplyCode(), ex );

	        // drain what's still in the input stream
	        try{
	            byte[] tmp = new byte[4096];
	            while( in.read( tmp ) > -1 );
	        }
	        catch( IOException iox ) {
	            log.error( "putFile - while emptying input stream", iox );
	        }
	        throw ex;
        } //end catch
        finally {
            try {
            	if( dir != null && ftp != null )
            		ftp.cdup();
            } catch( Exception cdupEx ) {
            	// going back up is best effort only
            }

            if( !startedExternally ) {
            	// If we're handling the ftp connection, then release it.
                releaseFTPClient( ftp );
            }
        } //end finally
    } //end putFile

    /**
     * Method yields info on the prsence of a file on card.
     *
     * @param fileName - The name of the file to look for.
     * @param ftp - an extant ftp client to use, if it can be used, then use it.
     *
     * @return true if file is present on card, false if it is not or the check failed.
     */
    public boolean isFilePresent( final String fileName, FTPClient ftp ) {
        boolean isDebugEnabled = log.isDebugEnabled();
        boolean ourOwnClient = false;
        
        try {
            if( ftp == null ) {
                ftp = getFTPClient( READ );
                ourOwnClient = true;
            }

            ftp.setProgressMonitor( recvProgress );
            
            return ftp.exists( fileName );
        } catch (IOException e) {
            log.error( "isFilePresent(" + fileName + ")", e );
        } catch (FTPException e) {
            log.error( "isFilePresent(" + fileName + ") - " + e.getReplyCode(), e );
        }
        finally {
            if( ourOwnClient && ftp != null ) {
                releaseFTPClient( ftp );
            }
        }

        if( isDebugEnabled ) {
            log.debug( "isFilePresent - " + fileName +  " does NOT exist" );
        }

        return false;
    } //end isFilePresent

    /**
     * Helper method to fetch a file from card and send to sink
     *
     * @param fileName - The name of the file in the source directory
     * @param out - The OutputStream to put file to
     * @param ftp - An optional extant ftp client.
     * @throws IOException - If there is an I/O error.
     * @throws FTPException - If FTP error occur
     */
    public void getFile( final String dir, final String fileName, OutputStream out, FTPClient ftp ) throws IOException, FTPException {

    	getFile( dir, fileName, out, ftp, recvProgress );

    }

    /**
     * Helper method to fetch a file from card and send to sink
     *
     * @param fileName - The name of the file in the source dir.
     * @param out - The OutputStream to put file to
     * @param ftp - An optional extant ftp client.
     * @param monitor
     * 			  progress monitor to use
     * @throws IOException - If there is an I/O error.
     * @throws FTPException - If FTP error occur
     */
    public void getFile( final String dir, final String fileName, OutputStream out, FTPClient ftp, FTPProgressMonitor monitor ) throws IOException, FTPException {

    	boolean startedLocally = ( ftp == null );

    	try {
            if( ftp == null ) {
                ftp = getFTPClient( READ );
                ftp.setProgressMonitor( monitor );
            }

            if( dir != null ) {
            	ftp.chdir( dir );
            }
            ftp.get( new Card.NoCloseOutputStream( out ), fileName );

            if( dir != null ) {
            	ftp.cdup();
            }
        } finally {
        	if( startedLocally )
        		releaseFTPClient( ftp );
        } //end finally
    } //end getFile

    /** Return the current connection staus string */
    public String getFTPConnectionStatus() {
        return ftpConnectionStatus;
    } //end getFTPConnectionStatus

    /** Return the count of active conections */
    public int getFTPConnectionCount() {
        return ftpConnectionCount;
    } //end getFTPConnectionCount

    /**
    * Add PropertyChangeListener.
    *
    * @param listener
    */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(propertyName, listener);
	} //end addPropertyChangeListener

	/**
	* Remove PropertyChangeListener.
	*
	* @param listener
	*/
	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(propertyName, listener);
	} //end removePropertyChangeListener

	/**
	* Add PropertyChangeListener.
	*
	* @param listener
	*/
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	} //end addPropertyChangeListener

	/**
	* Remove PropertyChangeListener.
	*
	* @param listener
	*/
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	} //end removePropertyChangeListener

} //end class FTPManager
