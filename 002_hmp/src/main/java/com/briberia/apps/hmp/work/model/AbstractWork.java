package com.briberia.apps.hmp.work.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Abstract implementation of a Job to be processed in a worker thread.
 */
public abstract class AbstractWork implements Work {

  private static final long serialVersionUID = 2677773457675564226L;
  private static final Logger log = Logger.getLogger(AbstractWork.class);
  /**
   * The most frequently progress bars can be updated (milliseconds).
   */
  public final static long PROGRESS_UPDATE_MINIMUM = 100L;
  /**
   * The default minimum delay between the progress UI updates (milliseconds).
   */
  public final static long PROGRESS_UPDATE_DEFAULT = 1000L;
  /**
   * The state of the work
   */
  protected WorkState state;
  /**
   * Flag to make sure it is safe to terminate
   */
  protected boolean done = false;
  /**
   * Flag if work is currently running
   */
  protected boolean working = false;
  /**
   * The progress (value of maxProgress is considered 100%).
   */
  protected long progress = 0;
  /**
   * The progress max value.
   */
  private long maxProgress = 100;
  /**
   * Last progress timestamp
   */
  private long lastTimestamp = 0L;
  /**
   * Minimal time interval between consecutive progress updates
   */
  private long progressUpdtateThreshold = PROGRESS_UPDATE_DEFAULT;
  /**
   * Flag to force work to stop immediately.
   */
  protected boolean forceStop = false;
  /**
   * Start timestamp.
   */
  private long startTime = 0;
  /**
   * Elapsed time in milliseconds to this point.
   */
  private long elapsedTime = 0;
  /**
   * Current status
   */
  protected String statusMessage;
  private PropertyChangeSupport pcs;
  /** Estimated time of arrival. */
  private long eta_s = 0; // Seconds
  /** Trailing estimated times of arrival */
  private long[] eta_a = new long[10];
  /** Iterations */
  private int freerun = 0;
  /** The old progress. */
  private long oldProgress = 0;
  /** Last progress timestamp. */
  private long lastProgressTM = 0;

  // ////////////////////////////////////////////////////////////////////////////
  // C o n s t r u c t o r s
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Default constructor
   */
  public AbstractWork() {
    pcs = new PropertyChangeSupport(this);
  }

  // ////////////////////////////////////////////////////////////////////////////
  // M e t h o d s (Work interface implementation)
  // ////////////////////////////////////////////////////////////////////////////
  @Override
  public boolean isDone() {
    log.debug("Is done: " + done);

    return done;
  }

  /**
   * Sets the done indicator.
   * 
   * @param value
   *          <code>true</code> to set it to done, <code>false</code>
   *          otherwise.
   */
  public void setDone(boolean value) {
    done = value;
  }

  @Override
  public void onCreate() {
    log.debug("On create...");
  }

  @Override
  public void onStart() {
    log.debug("Starting...");
    // Cleared so a job that was stopped earlier can run again.
    forceStop = false;
  }

  @Override
  public void onRestart() {
    log.debug("On restart...");
    forceStop = false;
  }

  @Override
  public void onResume() {
    log.debug("On resume...");
  }

  @Override
  public void onPause() {
    log.debug("On pause...");
  }

  @Override
  public void onStop() {
    log.debug("On stop...");
    setStatusMessage("Stopping the task...");
    // Only raises the flag. The subclass's onStart must poll forceStop to actually halt.
    forceStop = true;
  }

  @Override
  public void onDestroy() {
    log.debug("On destroy...");
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Accessors
  // ////////////////////////////////////////////////////////////////////////////
  public void setState(WorkState state) {
    log.debug("Getting state: " + state);
    this.state = state;
  }

  public WorkState getState() {
    return state;
  }

  /**
   * Gets the maximum progress value.
   * 
   * @return the maximum progress value.
   */
  public long getMaxProgress() {
    return maxProgress;
  }

  /**
   * Gets the current progress value.
   * 
   * @return the current progress value.
   */
  public long getProgress() {
    return progress;
  }

  /**
   * Sets the maximum progress.
   * 
   * @param maxProgress
   *          new maximum progress.
   */
  public void setMaxProgress(long maxProgress) {
    this.maxProgress = maxProgress;
    // Earlier ETA samples were measured against the old maximum, so they are discarded. This
    // update event bypasses the throttle.
    setETA();
    firePropertyChange("Update", new Long(maxProgress));
  }

  /**
   * Sets the progress to zero and reset the maximum progress to zero.
   */
  public void resetProgress() {
    // Sets both progress and maximum to 0 and fires an unthrottled update.
    setMaxProgress(0, 0);
  }

  /**
   * This methods sets the new progress and the maximum progress values in a
   * single call.
   * 
   * @param currentProgress
   *          the new progress value.
   * @param maximumProgress
   *          the new maximum progress value.
   */
  public void setMaxProgress(long currentProgress, long maximumProgress) {
    // Assigned directly, so the throttle in setProgress is skipped. The event comes from
    // setMaxProgress instead.
    progress = currentProgress;
    setMaxProgress(maximumProgress);
  }

  /**
   * Sets the current progress value. Triggers a progress update event if the
   * progress update time threshold is reached and the progress has changed.
   * 
   * @param progress
   *          new progress value.
   */
  public void setProgress(long progress) {
    long currTimestamp = System.currentTimeMillis();

    // Get the current progress and the time
    if (((currTimestamp - lastTimestamp) > progressUpdtateThreshold)
        && (this.progress != progress)) {
      firePropertyChange("Update", new Long(progress));
      lastTimestamp = currTimestamp;
    }

    // Save the current progress value
    this.progress = progress;
    // Update the ETA
    calculateETA();
  }

  /**
   * Sets the period of times between consecutive progress updates
   * (milliseconds).
   * 
   * @param millis
   *          milliseconds.
   */
  public void setProgressUpdateThreashold(long millis) {
    // Clamped to at least 100 ms; for example, 20 becomes 100.
    progressUpdtateThreshold = millis < PROGRESS_UPDATE_MINIMUM ? PROGRESS_UPDATE_MINIMUM
        : millis;
  }

  /**
   * Gets the period of times between consecutive progress updates
   * (milliseconds).
   * 
   * @return milliseconds between progress updates.
   */
  public long getProgressUpdateThreashold() {
    return progressUpdtateThreshold;
  }

  /**
   * Sets the current status message.
   * 
   * @param msg
   *          new status message.
   */
  public void setStatusMessage(String msg) {
    statusMessage = msg;
    // Status changes are never throttled.
    firePropertyChange("Update", statusMessage);
  }

  /**
   * Gets the current status message.
   * 
   * @return the current status message.
   */
  public String getStatusMessage() {
    return statusMessage;
  }

  /**
   * Simulated workload (blocks for random time - between 250ms and 1min for a
   * random number of loops between 1 and 1000)
   */
  protected void simulateWorkload() {
    simulateWorkload(0, 0);
  }

  /**
   * Simulated workload
   * 
   * @param loops
   * @param delay
   */
  protected void simulateWorkload(int loops, int delay) {
    // A progress of 1 is shown before the first sleep. With loops = 3 the body sleeps twice (i
    // becomes 2, then 3). With loops = 1 it sleeps once.
    int i = 1;
    Random r = new Random(System.currentTimeMillis());

    if (loops < 1)
      loops = r.nextInt(1000) + 1;

    if (delay < 1)
      delay = 0;

    // Simulate working
    log.debug("Starting work...");
    log.debug(" >> Loops         = " + loops);

    setMaxProgress(0, loops);

    while (!done) {
      try {
        log.debug("Working (" + i + " of " + loops + ")...");

        // A delay of 0 means a random sleep of 250 to 60249 ms on each pass.
        Thread.sleep((delay > 0 ? delay : r.nextInt(60000) + 250));

        i++;

        setProgress(i);

        if (i >= loops) {
          done = true;
        }
      } catch (InterruptedException e) {
        // An interrupt only skips the rest of this pass; the loop continues until done.
        log.error("Error: ", e);
      }

    }

    log.debug("Completed work!");
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Timers
  // ////////////////////////////////////////////////////////////////////////////

  public void setWorking(boolean working) {
    this.working = working;
  }

  /**
   * Gets whether the work is currently running
   * 
   * @return <code>true</code> if the work is running
   */
  public boolean isWorking() {
    return working;
  }

  public void setStartTime(long ts) {
    startTime = ts;
  }

  public long getStartTime() {
    return startTime;
  }

  /**
   * Sets the current elapsed time in milliseconds.
   * 
   * @param elapsed
   *          time in milliseconds.
   */
  public void setElapsedTime(long elapsed) {
    // Negative values are stored as 0.
    elapsedTime = elapsed > 0 ? elapsed : 0;
    long currTimestamp = System.currentTimeMillis();

    // Uses the same lastTimestamp as setProgress, so one event here can delay a progress event,
    // and the reverse.
    if ((currTimestamp - lastTimestamp) > progressUpdtateThreshold) {
      firePropertyChange("Update", new Long(elapsedTime));
      lastTimestamp = currTimestamp;
    }
  }

  /**
   * Gets the current elapsed time in milliseconds.
   * 
   * @return elapsed time in milliseconds.
   */
  public long getElapsedTime() {
    // Recomputed only while running. Afterwards the last stored value is returned.
    if (isWorking())
      setElapsedTime(System.currentTimeMillis() - startTime);

    return elapsedTime;
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Progress bars
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Estimated time to completion
   * 
   * @return ETA in seconds
   */
  public long getETA() {
    // With no samples yet, this returns eta_s, which is 0 after a reset.
    if (freerun == 0)
      return eta_s;
    else {
      // Averages at most the 10 ring slots. After 3 samples the divisor is 3; after 15 it is 10.
      int denom = (freerun > eta_a.length) ? eta_a.length : freerun;
      long sum = 0;
      long avg;

      for (int i = 0; i < denom; i++)
        sum += eta_a[i];

      avg = sum / denom;

      // Ignore the average if it deviates more than 90 minutes
      if (Math.abs(eta_s - avg) > 5400)
        return eta_s;

      return avg;
    }

  }

  /**
   * Resets the estimated time to completion
   */
  public void setETA() {
    eta_s = 0;
    freerun = 0;

    for (int i = 0; i < eta_a.length; i++)
      eta_a[i] = 0;

  }

  /**
   * Secondary routine used by setProgress to calculate the ETA.
   */
  protected void calculateETA() {
    long c_cur = System.currentTimeMillis();

    // The first call only seeds the timestamp, so the first sample measures from here.
    if (lastProgressTM == 0)
      lastProgressTM = c_cur;

    if (progress > 0) {
      // The added 1 ms keeps the divisor above zero.
      double ela = (double) ((c_cur - lastProgressTM) + 1);
      // Only update once more than a second has passed
      if (ela > 1000) {
        // Compute the delta
        long delta = (progress - oldProgress) + 1;
        // Check for negative delta
        if (delta < 0)
          delta = progress + 1;
        // Save old progress value
        oldProgress = progress;

        double elaSec = ela / 1000.0;
        // The rate
        double rate = ((double) delta) / elaSec;

        // Compensate for '0' values (if any)
        rate += 0.0001;

        // Last progress value change timestamp (allows to ignore fast updates)
        lastProgressTM = c_cur;

        // ETA in seconds
        eta_s = (long) (((double) (maxProgress - progress)) / rate);

        // Check for negative ETA
        if (eta_s < 0)
          eta_s = 0;

        // Ring buffer: sample 11 overwrites slot 0.
        eta_a[freerun % eta_a.length] = eta_s;
        freerun++;
      }
    }
  }

  // ////////////////////////////////////////////////////////////////////////////
  // E v e n t s
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Fires property change event
   * 
   * @param propertyName
   * @param newValue
   */
  public void firePropertyChange(String propertyName, Object newValue) {
    try {
      log.debug("Fire property change for " + hashCode());

      // The old value is null, so PropertyChangeSupport never drops the event as unchanged.
      // Listener exceptions are caught so reporting cannot abort the job.
      pcs.firePropertyChange(propertyName, null, newValue);
    } catch (Exception e) {
      log.error("Error: ", e);
    }
  }

  /**
   * Adds a property change listener
   * 
   * @param listener
   *          the event listener
   */

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    log.debug("Adding a property change listener for " + hashCode());

    pcs.addPropertyChangeListener(listener);
  }

  /**
   * Unregister the property change listener
   * 
   * @param listener
   *          the listener
   */
  public void unregisterPropertyChangeListener(PropertyChangeListener listener) {
    log.debug("Removing a property change listener for " + hashCode());

    pcs.removePropertyChangeListener(listener);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("Work@");
    sb.append(hashCode());
    sb.append(", Done = ");
    sb.append(done);
    sb.append(", State = ");
    sb.append((state != null ? state : "<n/a>"));

    return sb.toString();
  }
}
