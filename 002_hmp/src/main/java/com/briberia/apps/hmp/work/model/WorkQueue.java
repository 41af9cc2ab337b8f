package com.briberia.apps.hmp.work.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A queue of work items to be processed by a pool of worker threads.
 */
public class WorkQueue {

  /**
   * Reference to the logger
   */
  private static final Logger log = Logger.getLogger(WorkQueue.class);

  // ////////////////////////////////////////////////////////////////////////
  // Constants
  // ////////////////////////////////////////////////////////////////////////
  /**
   * The queue is running.
   */
  public static final int RUNNING = 0xA0;

  /**
   * The queue is stopped.
   */
  public static final int STOPPED = 0xA1;

  /**
   * Queue related property change events
   */
  public final static String PCE_QUEUE_STARTED = "QueueStarted";
  public final static String PCE_QUEUE_STOPPED = "QueueStopped";
  public final static String PCE_QUEUE_WAITING = "QueueWaiting";
  public final static String PCE_QUEUE_WORKING = "QueueWorking";
  public final static String PCE_QUEUE_STATUS = "QueueStatus";
  public final static String PCE_QUEUE_PRIORITY = "WorkPriority";
  public final static String PCE_WORK_ADDED = "WorkAdded";
  public final static String PCE_WORK_REMOVED = "WorkRemoved";
  public final static String PCE_WORK_STARTING = "WorkStarting";
  public final static String PCE_WORK_STOPPED = "WorkStopped";
  public final static String PCE_WORK_DESTROYED = "WorkDestroyed";
  public final static String PCE_WORK_STATUS = "WorkStatus";
  public final static String PCE_WORK_UPDATE = "WorkUpdated";

  // ////////////////////////////////////////////////////////////////////////////
  // Variables
  // ////////////////////////////////////////////////////////////////////////////
  /** Thread pool size. */
  private int threadCount;
  /** Pool of worker threads. */
  private Thread[] threads;
  /** List to hold the jobs in the queue. */
  private List<Work> workQueue;

  /**
   * Sub-list of actual work items scheduled for execution when queue is running
   */
  private LinkedList<Work> readyQueue;
  /** Last status message from the processing queue */
  private String statusMessage;
  /** Flag to determine if queue is to shut down or not */
  private volatile boolean done = false;
  /** Running or stopped state of this queue */
  private volatile int state = STOPPED;
  /** Property change support for reporting property change events */
  private PropertyChangeSupport pcs;

  // ////////////////////////////////////////////////////////////////////////////
  // C o n s t r u c t o r s
  // ////////////////////////////////////////////////////////////////////////////
  /**
   * Default constructor. Creates a queue with one single thread.
   */
  public WorkQueue() {
    this(1);
  }

  /**
   * Constructor takes thread pool size as a parameter.
   * 
   * @param ts
   *          the number of worker threads
   */
  public WorkQueue(int ts) {
    // Fewer than one worker would leave queued work never run.
    if (ts < 1)
      throw new IllegalArgumentException("Can't have less than one thread!");

    workQueue = new ArrayList<>();
    readyQueue = new LinkedList<>();
    threadCount = ts;
    threads = new WorkThread[threadCount];
    pcs = new PropertyChangeSupport(this);

    // Create and start the pool of threads that will be processing the work
    for (int i = 0; i < threadCount; i++) {
      threads[i] = new WorkThread();
      threads[i].setName("WorkQueue-" + getClass().hashCode() + "-" + i);
      // Workers start at once but block in getNextPrioritizedWork until doRun, because the state
      // is STOPPED.
      threads[i].start();
    }
  }

  // ////////////////////////////////////////////////////////////////////////////
  // M e t h o d s
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Starts the queue.
   */
  public synchronized void doRun() {
    log.debug("Starting queue...");

    if (state == STOPPED) {
      state = RUNNING;
      // Add work to ready queue
      synchronized (workQueue) {
        synchronized (readyQueue) {
          int count = 0;
          log.debug("Scheduling work...");
          // The ready list is rebuilt from workQueue in priority order. Items requeued by workers
          // while stopped are dropped here and re-added in their list order.
          readyQueue.clear();
          // Add work to ready queue
          for (Work w : workQueue) {
            // Schedule work that is not finished
            if (!w.isDone()) {
              count++;
              readyQueue.addLast(w);
            }
          }
          // Signal any waiting threads
          if (count > 0) {
            log.debug("Notifying work pool");
            // Wakes every worker. Those that find the list empty go back to waiting.
            readyQueue.notifyAll();
          }
        }
      }

      pcs.firePropertyChange(PCE_QUEUE_STARTED, STOPPED, state);
    }
  }

  /**
   * Checks whether the queue is running.
   */
  public synchronized boolean isRunning() {
    return state == RUNNING;
  }

  /**
   * Stops the queue and the running work, if any.
   */
  public synchronized void doStop() {
    if (state == RUNNING) {
      // Check for running tasks
      Work w = getRunningWork();

      if (w != null)
        w.onStop();

      // Not-yet-started items stay in readyQueue, but workers keep waiting while STOPPED.
      state = STOPPED;

      pcs.firePropertyChange(PCE_QUEUE_STOPPED, RUNNING, state);
    }
  }

  /**
   * Checks whether the queue is stopped.
   */
  public synchronized boolean isStopped() {
    return state == STOPPED;
  }

  /**
   * Gets the running task, if any.
   * 
   * @return the running task, otherwise <code>null</code>
   */
  private Work getRunningWork() {
    synchronized (workQueue) {
      for (Work w : workQueue) {
        if (w.isWorking())
          return w;
      }
    }

    return null;
  }

  /**
   * Gets the work item specified by the index number.
   * 
   * @param idx
   *          the index of the work item in the queue.
   * @return the work item (job or task to execute).
   */
  public Work getWork(int idx) {
    Work w = null;

    synchronized (workQueue) {
      try {
        // An out-of-range index returns null instead of throwing.
        w = workQueue.get(idx);
      } catch (Exception e) {
      }
    }

    return w;
  }

  /**
   * Gets the total amount of work in queue
   * 
   * @return the total amount of work in queue
   */
  public int getSize() {
    return workQueue != null ? workQueue.size() : 0;
  }

  /**
   * Adds new work to the queue.
   * 
   * @param w
   *          the work item (job or task to execute).
   */
  public void addWork(Work w) {
    log.debug("Adding work: " + w);

    // Add to list of all tasks
    synchronized (workQueue) {
      workQueue.add(w);
    }

    // Schedule work to be run
    if (isRunning()) {
      synchronized (readyQueue) {
        log.debug("Scheduling work...");
        // Add work to ready queue
        readyQueue.addLast(w);
        // Signal any waiting threads
        log.debug("Notifying one pool thread");
        // One new item needs only one worker.
        readyQueue.notify();
      }
    }

    int sz = workQueue.size();

    pcs.firePropertyChange(PCE_WORK_ADDED, sz - 1, sz);
  }

  /**
   * Removes the specified work item from the queue (scheduler).
   * 
   * @param idx
   *          the work items index into the scheduler list.
   * @return the removed work item from the queue.
   */
  public Work removeWork(int idx) {
    Work w = null;
    int old = 0;
    int sz = 0;

    synchronized (workQueue) {
      // An index out of range, including -1 from an unknown item, makes the list throw. Removing
      // the running item does not stop it.
      w = workQueue.remove(idx);
      sz = workQueue.size();
      synchronized (readyQueue) {
        readyQueue.remove(w);
      }
    }

    pcs.firePropertyChange(PCE_WORK_REMOVED, sz + 1, sz);

    return w;
  }

  /**
   * Removes the specified work item from the queue (scheduler).
   * 
   * @param w
   *          the work item to remove.
   * @return the removed work item.
   */
  public Work removeWork(Work w) {
    return removeWork(getWorkIndex(w));
  }

  /**
   * Gets the index of the specified work item in the queue.
   * 
   * @param w
   *          the work item.
   * @return the index of the work item, or -1 if not found.
   */
  public int getWorkIndex(Work w) {
    int idx = -1;

    synchronized (workQueue) {
      idx = workQueue.indexOf(w);
    }

    return idx;
  }

  /**
   * Increases the priority of the specified work item.
   * 
   * @param w
   *          the work item.
   * @throws Exception
   *           if the queue is running.
   */
  public void incrementPriority(Work w) throws Exception {
    incrementPriority(w, false);
  }

  /**
   * Increases the priority of the specified work item.
   * 
   * @param w
   *          the work item to increase priority of.
   * @param flag
   *          specifies if priority to be raised one step or to the front of the
   *          queue.
   * @throws Exception
   *           if the queue is running.
   */
  public void incrementPriority(Work w, boolean flag) throws Exception {
    // Reordering is allowed only while stopped, since doRun rebuilds the ready order from this
    // list.
    if (isRunning()) {
      String msg = "Can't increment priority while work is running!";

      setStatusMessage(msg);

      throw new Exception(msg);
    }

    synchronized (workQueue) {
      int idx = workQueue.indexOf(w);
      int newIdx = 0;
      Work oldw = null;

      // The first item or an unknown item (-1) is left unchanged. Example: index 3 moves to 2, or
      // to 0 when flag is true.
      if (idx > 0) {
        oldw = workQueue.remove(idx);
        newIdx = flag ? 0 : idx - 1;
        // Add it back at a new location
        workQueue.add(newIdx, oldw);

        pcs.firePropertyChange(PCE_QUEUE_PRIORITY, idx, newIdx);
      }
    }
  }

  /**
   * Decrements the priority of the specified work item.
   * 
   * @param w
   *          the work item.
   * @throws Exception
   *           if the queue is running.
   */
  public void decrementPriority(Work w) throws Exception {
    decrementPriority(w, false);
  }

  /**
   * Decrements the priority of the specified work item.
   * 
   * @param w
   *          the work item.
   * @param flag
   *          specifies if priority should be decremented one step or move to
   *          the end of the queue.
   * @throws Exception
   *           if the queue is running.
   */
  public void decrementPriority(Work w, boolean flag) throws Exception {
    if (isRunning()) {
      String msg = "Can't decrement priority while work is running!";

      setStatusMessage(msg);

      throw new Exception(msg);
    }

    synchronized (workQueue) {
      int idx = workQueue.indexOf(w);
      int oldIdx = 0;
      int sz = workQueue.size();
      int newIdx = 0;
      Work oldw = null;

      if (idx < (sz - 1)) {
        oldw = workQueue.remove(idx);
        // After the removal the list holds sz - 1 items, so index sz - 1 appends at the end.
        // Example: with sz 5, index 1 moves to 2, or to 4 when flag is true.
        newIdx = flag ? sz - 1 : idx + 1;

        // Add it back at a new location
        workQueue.add(newIdx, oldw);

        pcs.firePropertyChange(PCE_QUEUE_PRIORITY, idx, newIdx);
      }
    }
  }

  /**
   * Sets the queue status message.
   * 
   * @param msg
   *          the new queue status message.
   */
  private synchronized void setStatusMessage(String msg) {
    String old = statusMessage;
    statusMessage = msg;

    pcs.firePropertyChange(PCE_QUEUE_STATUS, old, statusMessage);
  }

  /**
   * Gets the next work item in the queue. Returns the next available work item
   * from the queue. If no work is available, blocks the calling thread until a
   * work item becomes available.
   * 
   * @return the next available work item from the queue.
   */
  private Work getNextPrioritizedWork() {
    Work wrk = null;
    boolean debug = log.isDebugEnabled();

    log.debug("Dequeueing work...");
    if (debug) {
      synchronized (workQueue) {
        log.debug(" > Have " + workQueue.size() + " total work items");
      }
    }

    // Get work from the queue head
    synchronized (readyQueue) {
      if (debug)
        log.debug(" > Have " + readyQueue.size() + " work scheduled");

      // The loop re-checks after every wake-up because notifyAll wakes all workers and a stop can
      // happen meanwhile. Events here fire while the readyQueue lock is held.
      while (!done && (readyQueue.isEmpty() || state == STOPPED)) {
        try {
          pcs.firePropertyChange(PCE_QUEUE_WAITING, this, null);

          // Wait for more work
          readyQueue.wait(); // STOP status, etc

          pcs.firePropertyChange(PCE_QUEUE_WORKING, this, null);
        } catch (InterruptedException ignored) {
        }
      }

      // Returns null only on shutdown. Otherwise the list is non-empty here.
      wrk = done ? null : readyQueue.removeFirst();

      if (debug)
        log.debug("Dequeued work: " + wrk);
    }

    return wrk;
  }

  /**
   * Adds listener to receive property change events that occur to this queue.
   * 
   * @param listener
   *          the property change listener.
   */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    log.debug("Adding a property change listener");

    pcs.addPropertyChangeListener(listener);
  }

  /**
   * Removes the specified listener from the list of listeners receiving
   * property change events.
   * 
   * @param listener
   *          the property change listener.
   */
  public void unregisterPropertyChangeListener(PropertyChangeListener listener) {
    log.debug("Removing a property change listener");

    pcs.removePropertyChangeListener(listener);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("WorkQueue@");
    sb.append(hashCode());
    sb.append(", State = ");
    sb.append(state);
    sb.append(", IsDone = ");
    sb.append(done);
    sb.append(", Threads = ");
    sb.append(threadCount);
    sb.append(", Work = ");
    sb.append(workQueue.size());

    return sb.toString();
  }

  // ////////////////////////////////////////////////////////////////////////
  // Inner classes
  // ////////////////////////////////////////////////////////////////////////

  /**
   * A thread delegate for running work items. This thread is part of the
   * pool of threads processing the jobs.
   */
  private class WorkThread extends Thread {
    private PropertyChangeListener listener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if (e != null) {
          log.debug("Event: Work status update!");

          Object oldValue = e.getOldValue();
          Work targetWork = (Work) e.getSource();

          // Relays a job's events as PCE_WORK_UPDATE. The job goes in the old-value slot and the
          // event's old value in the new-value slot.
          pcs.firePropertyChange(PCE_WORK_UPDATE, targetWork, oldValue);
        }
      }
    };

    // ///////////////////////////////////////////////////////////////////////
    // M e t h o d s
    // ///////////////////////////////////////////////////////////////////////
    /**
     * Thread entry method.
     */
    @Override
    public void run() {
      Work currentJob = null;
      Thread ct = Thread.currentThread();

      log.debug("Starting thread: '" + ct.getName() + "'" + ", ID= "
          + ct.getId());

      // Let's get down to business
      while (!done) {
        try {
          currentJob = getNextPrioritizedWork();

          // If we have a job lets do some work.
          if (currentJob != null) {
            // Add the listener
            currentJob.addPropertyChangeListener(listener);

            // Start the work
            currentJob.onCreate();
            currentJob.setStartTime(System.currentTimeMillis());

            currentJob.setWorking(true);
            try {
              currentJob.onStart();
            } finally {
              // Cleared even if onStart throws, so getRunningWork never reports a dead job.
              currentJob.setWorking(false);
            }

            currentJob.onDestroy();

            // If the works not finished return it to the available work
            // queue
            if (!currentJob.isDone()) {
              synchronized (readyQueue) {
                readyQueue.addFirst(currentJob);
              }
            }
          }

          // Pause before looking for more work
          Thread.sleep(1500L);
        } catch (Exception e) {
          log.error("Error: ", e);
          pcs.firePropertyChange(PCE_WORK_STATUS, null, "Error: "
              + e.getMessage());
        } finally {
          // Runs after every job, including failed ones, so a job never keeps this worker's
          // listener.
          if (currentJob != null)
            currentJob.unregisterPropertyChangeListener(listener);
        }
      }
    }
  }

  /**
   * Signals the worker threads to shut down.
   */
  public void cleanup() {
    // done is volatile. notifyAll releases workers from wait so they return null and exit. A
    // worker already running a job finishes that job first.
    done = true;
    synchronized (readyQueue) {
      readyQueue.notifyAll();
    }
  }
}
