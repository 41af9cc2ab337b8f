package com.briberia.apps.hmp.work.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * This work object can be implemented by all essential work classes.
 */
public abstract class AbstractWork implements Work {    
    private static final long serialVersionUID = 2677773457675564226L;
    /** Logger */
    private static final Logger log = Logger.getLogger(AbstractWork.class);
    /** Minimum update threshold */
    public static final long PROGRESS_UPDATE_MINIMUM = 100L;
    /** Default update threshold */
    public static final long PROGRESS_UPDATE_DEFAULT = 1000L;
    
     /** The work state */
    protected WorkState state;
    /** Work done flag */
    protected boolean done = false;
    /** Work status flag */
    protected boolean working = false;
    /** Work progress counter */
    protected long progress = 0;
    /** Work max progress */
    private long maxProgress = 100L;
    /** Update timestamp */
    private long lastTimestamp = 0L;
    /** Work progress update event threshold */
    private long progressUpdtateThreshold = PROGRESS_UPDATE_DEFAULT;
    /** Work stop flag */
    protected boolean forceStop = false;
    /** Work start time */
    private long startTime = 0L;
    /** Work running time */
    private long elapsedTime = 0L;
    /** Work status message */
    protected String statusMessage;
    /** Property change support */
    private PropertyChangeSupport pcs;
    /// ETA calculation data
    /** seconds remaining (ETA) */
    private long       eta_s   = 0;      // this stores seconds remaining (ETA)
    /** remaining time average array */
    private long[]     eta_a   = new long[10];
    /** remaining time average data count */
    private int        freerun = 0;
    /** previous progress */
    private long       oldProgress = 0;
    /** previous ETA calculation time */
    private long       lastProgressTM = 0;
    
    /**
     * Constructor.
     */
    public AbstractWork() { 
        super();
        pcs = new PropertyChangeSupport(this);
    }


    /**
     * Checks if the task is completed.
     * @return <code>true</code> if completed, <code>false</code> otherwise
     */
    public boolean isDone() {
        log.debug("Is done: " + done);
        return done;
    }
    

    /**
     * Sets the work 'completed' status.
     * @param done The work 'completed status
     */
    public void setDone(boolean done) {
        this.done = done;
    }
 
 
    public void onCreate() {
        log.debug("On create...");
    }


    public void onStart() {
        log.debug("Starting...");
        // Clears the stop flag so a previously stopped work can run again; subclasses must call
        // this before their own work.
        forceStop = false;
    }


    public void onRestart() {
        log.debug("On restart...");
        forceStop = false;
    }


    public void onResume() {
        log.debug("On resume...");
    }


    public void onPause() {
        log.debug("On pause...");
    }


    public void onStop() {
        log.debug("On stop...");
        setStatusMessage("Stopping the task...");
        // Only raises the flag; running code must poll forceStop to actually stop.
        forceStop = true;
    }

    public void onDestroy() {
        log.debug("On destroy...");
    }


    /**
     * Sets the work state.
     * @param state The work state
     */
    public void setState(final WorkState state) {
        log.debug("Getting state: " + state);
        this.state = state;
    }

    /**
     * Gets the work state.
     * @return The work state
     */
    public WorkState getState() {
        return state;
    }
   

    /**
     * Gets the work max progress count.
     * @return The work max progress count
     */
    public long getMaxProgress() {
        return maxProgress;
    }
    
    
    /**
     * Gets the work progress count.
     * @return The work progress count
     */
    public long getProgress() {
        return progress;
    }
    
    
    /**
     * Sets the work max progress count.
     * @param maxProgress The work max progress count
     */
    public void setMaxProgress(final long maxProgress)
    {
        this.maxProgress = maxProgress;
        // A new maximum discards the speed history, so estimates for a new phase are not averaged
        // with old ones.
        setETA();
        // The old value is null, so PropertyChangeSupport always delivers the event.
        firePropertyChange(UPDATE, maxProgress);
    }


    /**
     * Resets work progress to default values (both progress and max progress 
     * set to zero). 
     */
    public void resetProgress() {
        // Sets both progress and maximum to 0 and fires one update.
        setMaxProgress(0L, 0L);
    }
    
    
    /**
     * Sets the work progress and the maximum progress count.
     * @param progress The work progress count
     * @param maxProgress The work max progress count
     */
    public void setMaxProgress(final long progress, final long maxProgress) {
        // Set progress first so the change is fired within a single firePropertyChange call
        this.progress = progress;
        setMaxProgress(maxProgress);
    }
    
    
    /**
     * Sets the work progress count.
     * @param progress The work progress count
     */
    public void setProgress(final long progress) {
        // Since progress updates could be really frequent, we'll throttle 
        // it a bit and only fire events every N seconds
        long now = System.currentTimeMillis();
        // Let's see if we're above the threshold
        if ((now - lastTimestamp) > progressUpdtateThreshold && this.progress != progress) {
            firePropertyChange(UPDATE, progress);
            lastTimestamp = now;
        }            
        this.progress = progress;
        
        calculateETA();
    }
    
    
    /**
     * Update progress threshold (internal property). <code>ProgressUpdate</code> 
     * events will be fired if and only if previous event occurred more than 
     * <code>threshold</code> milliseconds ago. 
     * </br>
     * </br>
     * <strong>NOTE:</strong> Minimum accepted value is 100ms!
     * 
     * @param threshold The new update threshold
     */
    public void setProgressUpdateThreashold(final long threshold) {
        // Values below 100 ms are raised to 100; for example, 50 becomes 100.
        progressUpdtateThreshold = (threshold < PROGRESS_UPDATE_MINIMUM) ? PROGRESS_UPDATE_MINIMUM : threshold;
    }
    
    
    /**
     * Returns the work update interval in milliseconds.
     * 
     * @return Update interval
     */
    public long getProgressUpdateThreashold() {
        return progressUpdtateThreshold;
    }
    
    
    /**
     * Sets the status message (internal property).
     * @param statusMessage The status message
     */
    public void setStatusMessage(final String statusMessage) {
        this.statusMessage = statusMessage;
        firePropertyChange(UPDATE, this.statusMessage);
    }

    /**
     * Gets the status message.
     * @return The status message
     */
    public String getStatusMessage() {
        return statusMessage;
    }
 
 
    /**
     * Runs a work object with simulated workload.
     */
    protected void simulateWorkload() {
        simulateWorkload(0, 0);
    }
    
    
    /**
     * Runs a work object with simulated workload.
     * 
     * @param loopCount Total loop count
     * @param sleepTime Sleep time (between loops)
     */
    protected void simulateWorkload(final int loopCount, final int sleepTime) {
        Random generator = new Random(System.currentTimeMillis());
        int iterationCount = 1;    // We start here
        // With no loop count, 1 to 1000 iterations are chosen. The count starts at 1, so N
        // iterations take N-1 sleeps (one sleep when N is 1).
        int totalIterations = loopCount > 0 ? loopCount : generator.nextInt(1000) + 1; // Take some random amount of work to do
        int delay = sleepTime > 0 ? sleepTime : 0;
        
        // Let's pretend we're actually doing work
        log.debug("Starting work...");
        log.debug(" >> Loops         = " + totalIterations);
        
        setMaxProgress(0L, totalIterations);
        long sleepDelay;
        while (!done) {
            try {
                log.debug("Working (" + iterationCount + " of " + totalIterations + ")...");

                // With no sleep time, each step sleeps 250 to 60249 ms. An interrupt is only
                // logged and the loop continues.
                sleepDelay = delay > 0 ? delay : generator.nextInt(60000) + 250;
                Thread.sleep(sleepDelay);
                iterationCount++;
                
                setProgress(iterationCount);
                if (iterationCount >= totalIterations) {
                    done = true;
                }
            } catch (InterruptedException e) {
                log.error("Error: ", e);
            }
        }
        
        // Work is done
        log.debug("Completed work!");  
    }
    
    
    /** {@inheritDoc} */
    public void setWorking(final boolean working) {
        this.working = working;
    }
   

    /** {@inheritDoc} */
    public boolean isWorking() {
        return working;
    }   
    
    
    /**
     * Sets the work start time.
     * @param startTime The start time
     */
    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }
    
    
    /**
     * Gets the work start time.
     * @return The work start time
     */
    public long getStartTime() {
        return startTime;
    }

    
    /**
     * Sets total elapsed time (property for internal use).
     * @param elapsed The total elapsed time
     */
    public void setElapsedTime(long elapsed) {
        // Negative values become 0. This shares the throttle timestamp with setProgress, so the
        // two throttle each other.
        elapsedTime = elapsed > 0 ? elapsed : 0;
        
        long now = System.currentTimeMillis();
        // Let's see if we're above the threshold
        if ((now - lastTimestamp) > progressUpdtateThreshold) {
            firePropertyChange(UPDATE, elapsedTime);
            lastTimestamp = now;
        }            
    }
    
    
    /**
     * Gets the work elapsed time (in milliseconds).
     * @return The elapsed time
     */
    public long getElapsedTime() {
        // Recomputed only while working; afterwards the last value is kept.
        if (isWorking()) {
            setElapsedTime(System.currentTimeMillis() - startTime);
        }   
        return elapsedTime;
    }
    
    
    /** {@inheritDoc} */    
    public long getETA() {
        // Takes the average of the last n observations for better accuracy.
        if (freerun == 0) {
            // Before the first sample this is 0, the value after setETA.
            return eta_s;
        }
       
        long sumForMean = 0;
        // eta_a is a 10-slot ring, so at most the last 10 estimates are averaged; for example, 30,
        // 40 and 50 give 40.
        long denominator = (freerun > 10) ? 10 : freerun;
        for (int i = 0; i < denominator; i++) {
            sumForMean += eta_a[i];
        }
        
        long average = sumForMean / denominator; 
        
        // Stick to the original estimate if we're too far off target...
        if (Math.abs(eta_s - average) > (90 * 60)) {
            return eta_s;
        }
     
        return average;
    }
    
    /**
     * Resets the ETA calculation data.
     */
    public void setETA() {
        // oldProgress and lastProgressTM are kept, so the next sample is measured from the last
        // one taken.
        eta_s = 0;
        freerun = 0;
        
        // Clear the stored estimates
        for (int i = 0; i < eta_a.length;  i++) { 
            eta_a[i] = 0;
        }
    }

    
    /**
     * Calculates ETA (estimated time of arrival).
     */
    protected void calculateETA() {
        // Takes the average of the last n projections for better accuracy
        // Calculate the ETA
        long curTime     = System.currentTimeMillis();
        // A zero timestamp means no sample has been taken yet; the first call only records the
        // time.
        if (lastProgressTM == 0) {
            lastProgressTM = curTime;
        }
        
        if (progress > 0) {
            // Calculates (and averages) the remaining time based on current speed
            double timeDiff  = (curTime-lastProgressTM+1);       
            // Samples at most about once a second. For example, progress 500 to 800 over 2000 ms
            // gives timeDiff 2001 and numFrames 301, about 150.4 per second; with max 1000 the ETA
            // is 1 s.
            if (timeDiff > 1000.0) {
                long numFrames   = (progress-oldProgress+1); 
            
                // Progress went backwards, count from zero
                if (numFrames < 0) {
                    numFrames = progress + 1;
                }
                oldProgress = progress;

                // Average the numbers for a better ETA calc
                double curSpeed = (double)numFrames/(timeDiff/1000) + 0.0001; // Frames per sec.
                lastProgressTM = curTime;
                eta_s = (long)((maxProgress-progress)/curSpeed);

                // Some error proofing
                if (eta_s < 0) {
                    eta_s = 0;
                }
                // freerun keeps counting past 10; the modulo selects the ring slot.
                eta_a[freerun % 10] = eta_s;
                freerun++;
            }
        }
        
    }
    
 
    /** {@inheritDoc} */
    public void firePropertyChange(final String propertyName, final Object value) {
        try {   
            log.debug("Fire property change for " + hashCode());
            // Listener exceptions are logged and swallowed, so a failing listener cannot abort the
            // work.
            pcs.firePropertyChange(propertyName, null, value);
        } catch (Exception ex) {
            log.error("Error: ", ex);
        }
    }
    
     
    /** {@inheritDoc} */
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        log.debug("Adding a property change listener for " + hashCode());
        pcs.addPropertyChangeListener(listener);
    }
    

    /** {@inheritDoc} */
    public void unregisterPropertyChangeListener(final PropertyChangeListener listener) {
        log.debug("Removing a property change listener for " + hashCode());
        pcs.removePropertyChangeListener(listener);
    }
    
    
    /** {@inheritDoc} */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Work@");
        sb.append(hashCode());
        sb.append(", Done = ");
        sb.append(done);
        sb.append(", State = ");
        sb.append(state != null ? state : "<n/a>");
        
        return sb.toString();
    }
    
    
}
