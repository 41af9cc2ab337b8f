package com.briberia.apps.hmp.work.model;

/**
 * This class is used to store Work state objects.
 */
public class WorkState {
    
    /**
     * Constructor.
     */
    public WorkState() {
        // Only Object's constructor runs; WorkState declares no fields of its own.
        super();
    }
}
