package com.briberia.apps.hmp.work.model;

import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 * This is the base interface for all work objects.
 */
public interface Work extends Serializable { 
    /** Status update event */
    public static final String UPDATE = "Update";


    /**
     * Checks work status.
     * @return <code>true</code> if work is completed, <code>false</code> otherwise
     */
    public boolean isDone();
    
    
    /**
     * Checks if work is in progress.
     * @return <code>true</code> if work is in progress, <code>false</code> otherwise
     */
    public boolean isWorking();
    
    
    /**
     * Sets work completed status.
     * @param done The completed status
     */
    public void setDone(boolean done);
  
    
    /**
     * Sets the work progress status.
     * @param workProgress The work progress status
     */
    public void setWorking(boolean workProgress);  
  
    
    /**
     * Callback for work creation.
     */
    public void onCreate();
    
    
    /**
     * Callback for starting the work execution.
     */
    public void onStart();
    
    
    /**
     * Callback for re-starting the work execution.
     */
    public void onRestart();
    
    
    /**
     * Callback for resuming work execution.
     */
    public void onResume();
    
    
    /**
     * Callback for suspending work execution.
     */
    public void onPause();
    
    
    /**
     * Callback for stopping work execution.
     */
    public void onStop();
 
    
    /**
     * Callback for work destruction
     */
    public void onDestroy();
    
    
    /**
     * Sets the work state.
     * @param workState The work state
     */
    public void setState(WorkState workState);
    
    
    /**
     * Gets the work state.
     * @return The work state
     */
    public WorkState getState();
    
    
    /**
     * Updates work progress counter
     * @param progress The work progress counter
     */
    public void setProgress(long progress);
    
    
    /**
     * Gets work progress counter
     * @return The work progress counter
     */
    public long getProgress();

    
    /**
     * Sets maximum work progress count (100% work completed).
     * @param maxProgress The maximum work progress
     */
    public void setMaxProgress(long maxProgress);
    
    
    /**
     * Gets maximum work progress count (100% work completed).
     * @return The maximum work progress
     */
    public long getMaxProgress();
    
    
    /**
     * Sets work status message.
     * @param statusMessage The status message
     */
    public void setStatusMessage(String statusMessage);
    
    
    /**
     * Gets work status message.
     * @return The status message
     */
    public String getStatusMessage();

    
    /**
     * Sets work start time (used to calculate how long it took to finish the work).
     * @param startTime The start time
     */
    public void setStartTime(long startTime);
    
    
    /**
     * Gets work start time 
     * @return The work start time 
     */
    public long getStartTime();
    
    
    /**
     * Sets work elapsed time
     * @param elapsedTime The work elapsed time
     */
    public void setElapsedTime(long elapsedTime);
    
    
    /**
     * Gets work elapsed time
     * @return The work elapsed time
     */
    public long getElapsedTime();
    /**
     * Returns the time remaining before work completion.
     * 
     * @return ETA
     */
    public long getETA();
    
    /**
     * Resets the ETA calculation.
     */
    public void setETA();
    /**
     * Fires a specific property change (initialized by the new value).
     * @param propertyName The property name
     * @param value The property change value
     */
    public void firePropertyChange(String propertyName, Object value);
 
    
    /**
     * Adds an event listener to the work object.
     * @param listener The Event Listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);
    

    /**
     * Removes an event listener from the work object.
     * @param listener The Event Listener
     */
    public void unregisterPropertyChangeListener(PropertyChangeListener listener);

}
