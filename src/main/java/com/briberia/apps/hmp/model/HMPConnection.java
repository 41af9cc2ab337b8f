package com.briberia.apps.hmp.model;

/**
 * A saved connection to a card: a name and the card's address.
 * A copy is equal to the connection it was made from, whatever its address
 * becomes, so that editing a saved connection replaces it.
 */
public class HMPConnection {

	private static int nextId = 0;

	private final int id;
	private String name;
	private String address;

	public HMPConnection() {
		super();
		synchronized (HMPConnection.class) {
			id = nextId++;
		}
	}

	public HMPConnection(HMPConnection copy) {
		super();
		id = copy.id;
		name = copy.name;
		address = copy.address;
	}

	public HMPConnection(String name, String address) {
		this();
		this.name = name;
		this.address = address;
	}

	/**
	 * @return the name, or the address when no name was given
	 */
	public String getName() {
		return (name != null) ? name : address;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof HMPConnection) && ((HMPConnection) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return getName() + " - " + address;
	}
}
