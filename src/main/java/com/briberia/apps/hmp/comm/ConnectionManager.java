package com.briberia.apps.hmp.comm;

import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.DensiteStatus;
import com.briberia.apps.hmp.data.DiskUsage;
import com.briberia.apps.hmp.data.MediaFileCount;
import com.briberia.apps.hmp.data.Version;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.apache.log4j.Logger;

/***
 * <p>
 * The ConnectionManager manages the connection to the card.
 * </p>
 */
public class ConnectionManager {

	private static final Logger log = Logger.getLogger(ConnectionManager.class);

	/** Property fired by {@link ConnectionManager} when the connection state of the card changes */
	public static String CARD_CONNECTED = "cardConnected";

	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	/* Instance of the card */
	private Card card;

	private boolean isConnected;
	private String currentIP;
	/**
	 * Created lazily by getInstance. The Densite connection thread also reaches this same instance
	 * when it checks a card's version.
	 */
	private static ConnectionManager instance;

	/** Keeps the owner's current version */
	private Version ownerVersion;

	private ConnectionManager() {
		// A placeholder card with no address keeps card non-null, so disconnect and
		// isDensiteConnected can be called before the first connect.
		this.card = new Card(null);
		this.isConnected = false;
	}

	/**
	 * Returns an instance of this singleton
	 * 
	 * @return an instance of the connection manager
	 */
	public synchronized static ConnectionManager getInstance() {
		// getInstance is synchronized, so concurrent first calls still build only one instance.
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	/**
	 * <p>
	 * Connects to the card at ipAddress.
	 * </p>
	 * <p>
	 * Note: if the card is already connected this method will throw an
	 * <code>Exception</code>
	 * </p>
	 * 
	 * @param ipAddress
	 *            the address of the card (in dot . format)
	 * @throws Exception
	 *             , thrown if a card is already connected
	 * 
	 */
	public synchronized void connect(String ipAddress) throws Exception {

		if (this.isConnected == false) {

			// connect and disconnect are synchronized, so a second connect sees this flag and
			// throws until disconnect clears it.
			this.isConnected = true;
			this.currentIP = ipAddress;

			/* Release the previous card */
			if (this.card != null) {
				// On the first connect this releases the placeholder card made by the constructor.
				// Later it releases the card that disconnect left in place.
				this.card.releaseCard();
			}

			this.card = new Card(ipAddress);

			card.startDensite();

			// PropertyChangeSupport calls listeners on the caller's thread. A failing listener is
			// logged here, and the connection stays made. The event fires as soon as startDensite
			// returns; use isDensiteConnected for the state of the card link.
			try {
				/* Inform the UI that the connection has been made */
				pcs.firePropertyChange(CARD_CONNECTED, false, true);
			} catch (Exception e) {
				log.error("connect", e);
			}
			

		} else {
			throw new Exception("connect - already connected to ip address : " + ipAddress);
		}
	}

	/***
	 * Closes the connection to the card
	 */
	public synchronized void disconnect() {

		// Neither the card nor currentIP is cleared here; the next connect releases the card.
		// Calling disconnect while not connected still resets the data and fires the event.
		this.isConnected = false;

		this.card.stopDensite();
		this.card.stopFTP();

		DataManager dataMgr = DataManager.getInstance();
		dataMgr.cleanAllTable();

		/* Reset the main data structures for the UI */
		this.card.setDiskSize(0L);
		// Zeroed objects, not null, so readers of the card get empty figures instead of a null.
		this.card.setDiskUsage(new DiskUsage(0L, 0L, 0L, 0L));
		this.card.setMediaFileCount(new MediaFileCount(0, 0, 0));

		try {
			/* Notify connection state change */
			pcs.firePropertyChange(CARD_CONNECTED, true, false);

		} catch (Exception e) {
			log.error("disconnect", e);
		}
	}

	/**
	 * Returns <code>true</code> is this is connected
	 * 
	 * @return <code>true</code> if connected, otherwise returns <code>false</code>
	 */
	public boolean isConnected() {
		// True from connect until disconnect, whether or not the card link itself is up.
		return isConnected;
	}

	/**
	 * Returns the current card instance
	 * 
	 * @return the card instance
	 */
	public Card getCard() {
		return card;
	}

	/**
	 * Returns the current IP address
	 * 
	 * @return the current IP address
	 */
	public String getCurrentIP() {
		return currentIP;
	}

	/**
	 * Compares the owner `supported` version with that of the card.
	 * 
	 * @param cardversion
	 * 
	 * @return <code>true</code> if owner version has the same major and minor numbers as that of the card
	 */
	public boolean isCardVersionCompatible(Version cardversion) {
		/* Compare the version */
		return ownerVersion.getMajor() == cardversion.getMajor() && ownerVersion.getMinor() == cardversion.getMinor();
	}

	/**
	 * Returns the `supported` version
	 * 
	 * @return owner version
	 */
	public Version getOwnerVersion() {
		return ownerVersion;
	}

	/**
	 * @param ownerVersion
	 *            the ownerVersion to set
	 */
	public void setOwnerVersion(Version ownerVersion) {
		// Must be set before connecting, because the connection thread calls
		// isCardVersionCompatible on every DEV_ID, and that method reads this value without a null
		// check. Only major and minor are compared, so a 2.3 card matches a 2.3 owner version and
		// a 2.4 card does not.
		this.ownerVersion = ownerVersion;
	}

	/**
	 * @return <code>true</code> if the Densite connection state of the card is connected (state 2)
	 */
	public boolean isDensiteConnected() {
		// This is separate from isConnected: it reflects the socket state published by the card's
		// Densite link.
		return (this.card.getDensiteConnectionState() == DensiteStatus.STATE_CONNECTED);
	}

	/***
	 * <p>
	 * Adds a <code>PropertyChangeListener</code> to this <code>ConnectionManager</code> for a specific properties.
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
	 * Removes <code>PropertyChangeListener</code> for a specific property from the <code>ConnectionManager</code>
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
	 * Adds a <code>PropertyChangeListener</code> to this <code>ConnectionManager</code> (listens for any property).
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
	 * Removes <code>PropertyChangeListener</code> from the <code>ConnectionManager</code> (the listener will stop
	 * listening for any property).
	 * </p>
	 * <p>
	 * If the listener is <code>null</code> no exception is thrown
	 * </p>
	 * 
	 * @param listener
	 *            the listener to remove from this <code>ConnectionManager</code>
	 * 
	 * @see java.beans.PropertyChangeSupport#removePropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}
}
