/*
 * Holds the state of one connection to the density server and turns it into a status line for
 * display. The state moves among disconnected, connecting and connected through
 * setConnectionState, which accepts only those three values, while address, slot and the retry
 * count are stored as given. getConnectionMessage builds its text from the state unless
 * useDefaultMessage is false, in which case it shows the custom connectionMessage instead; every
 * call to setConnectionState turns that flag back on.
 */
package com.briberia.apps.hmp.data;

import org.apache.log4j.Logger;

/**
 * Connection status to the density server. A slot is used to organize connection,
 * but there is no data associated to a given slot. It 
 * is a mean of identification for a given connection.
 * 
 *
 */
public class DensiteStatus {

    private static Logger log = Logger.getLogger(DensiteStatus.class);
    /** Undefined state */
    public static final int STATE_INITIALIZATION = -1;
    /** Disconnected state */
    public static final int STATE_DISCONNECTED = 0;
    /** Connecting... (retrying) */
    public static final int STATE_CONNECTING = 1;
    /** Connected and socket in a working state */
    public static final int STATE_CONNECTED = 2;
    
    /** Current connection state */
    private int connectionState = STATE_INITIALIZATION;
    /** Address we are connecting to */
    private String address = "";
    /** Slot used in our connection */
    private int slot = -1;

    /** Indicator of connection tries */
    private int connectionTries = 0;

    /**
     * Custom text shown by getConnectionMessage only while useDefaultMessage is false; the
     * no-argument constructor sets it to "DENSITE".
     */
    private String connectionMessage;
    private boolean useDefaultMessage = true;

    public int getConnectionTries() {
        return connectionTries;
    }

    public void setConnectionTries(int connectionTries) {
        this.connectionTries = connectionTries;
    }

    /**
     * Runs the no-argument constructor first so the custom message is set, then passes the state
     * through validation; an invalid state is logged and leaves the status in
     * STATE_INITIALIZATION.
     */
    public DensiteStatus(int connectionState, String address, int slot) {
        this();
        this.setConnectionState(connectionState);
        this.address = address;
        this.slot = slot;
    }
       
    public DensiteStatus(){
        
        connectionMessage = "DENSITE";
    }
    
    public boolean isUseDefaultMessage() {
        return useDefaultMessage;
    }

    public void setUseDefaultMessage(boolean useDefaultMessage) {
        this.useDefaultMessage = useDefaultMessage;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        // The flag is reset before validation, so any call, valid or not, returns to the generated
        // message and a custom message must be re-enabled after each state change.
        this.useDefaultMessage=true;
        if(isStateValid(connectionState)){
            this.connectionState = connectionState;
        }else{
            log.error("setConnectionState - Invalid state " + connectionState);
        }
    }
    
    /**
     * The flag is written after the state so that it overrides the reset done by the one-argument
     * setter.
     */
    public void setConnectionState(int connectionState, boolean useDefaultMessage){
    	setConnectionState(connectionState);
    	this.useDefaultMessage = useDefaultMessage;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getSlot() {
        return slot;
    }
    public void setSlot(int slot) {
        this.slot = slot;
    }
    public void setConnectionMessage(String connectionMessage) {
        this.connectionMessage = connectionMessage;
    }
    
    /**
     * Example: connected to address a at slot 3 gives "DENSITE: Connected to a slot 3", and
     * connecting after 2 tries gives "DENSITE: Attempting to connect (2) [a]", with the count left
     * out when tries is 0. In STATE_INITIALIZATION with the default message, only "DENSITE: " is
     * returned.
     */
    public String getConnectionMessage() {
        
        StringBuilder sb = new StringBuilder();
        sb.append("DENSITE: ");
        
        if(useDefaultMessage){
            
            if(isConnected()){
                sb.append("Connected to ");
                sb.append(address);
                sb.append(" slot ");
                sb.append(slot);
            }
            else if(isConnecting()){
                sb.append("Attempting to connect");
                sb.append(connectionTries>0?" ("+connectionTries+")":"");
                sb.append(" [");
                sb.append(address);
                sb.append(']');
            }
            else if(isDisconnected()){
                sb.append("Stopped");
            }
        }
        else{
            
            sb.append(connectionMessage);
        }
        return sb.toString();
    }
    
    /**
     * STATE_INITIALIZATION is not accepted, so once a valid state is set the status cannot be
     * returned to it through the setters.
     */
    private boolean isStateValid(int connectionState){
        
        return connectionState == STATE_DISCONNECTED
            || connectionState == STATE_CONNECTING
            || connectionState == STATE_CONNECTED;
    }

    public boolean isDisconnected(){
        return connectionState == STATE_DISCONNECTED;
    }
    
    public boolean isConnecting(){
        return connectionState == STATE_CONNECTING;
    }
    
    public boolean isConnected(){
        return connectionState == STATE_CONNECTED;
    }

    /**
     * connectionTries is not part of hashCode or equals, so two statuses that differ only in retry
     * count compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        result = prime * result + ((connectionMessage == null) ? 0 : connectionMessage.hashCode());
        result = prime * result + connectionState;
        result = prime * result + slot;
        result = prime * result + (useDefaultMessage ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DensiteStatus other = (DensiteStatus) obj;
        if (address == null) {
            if (other.address != null)
                return false;
        } else if (!address.equals(other.address))
            return false;
        if (connectionMessage == null) {
            if (other.connectionMessage != null)
                return false;
        } else if (!connectionMessage.equals(other.connectionMessage))
            return false;
        if (connectionState != other.connectionState)
            return false;
        if (slot != other.slot)
            return false;
        if (useDefaultMessage != other.useDefaultMessage)
            return false;
        return true;
    }

}
