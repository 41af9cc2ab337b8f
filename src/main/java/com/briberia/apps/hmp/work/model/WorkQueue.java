package com.briberia.apps.hmp.work.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * WorkQueue class. Provides a fixed-thread work queue (actual number of 
 * threads created by default is '1').
 * 
 * For an object to be queued, it must implement the Work interface
 * which should be called by the work queue and its thread(s) to (if necessary)  
 * setup, start and run the task, and perform all cleanup operations.
 */
public class WorkQueue 
{
    /** Log4J Logger */
    private static final Logger log = Logger.getLogger(WorkQueue.class);
    /**
     * The work queue is currently running all work being assigned to it.
     */
    public  static final int RUNNING = 160;
    /**
     * The work queue is stopped and only idle work queue threads exist.
     * When the work queue is in this state newly assigned work will
     * not be scheduled. To actually schedule work for executed the
     * work queue must be in the running state.
     */
    public  static final int STOPPED = 161;

    /** Event: Work queue running */
    public static final String PCE_QUEUE_STARTED    = "QueueStarted";
    /** Event: Work queue stopped */
    public static final String PCE_QUEUE_STOPPED    = "QueueStopped";
    /** Event: Work queue waiting */
    public static final String PCE_QUEUE_WAITING    = "QueueWaiting";
    /** Event: Work queue working */
    public static final String PCE_QUEUE_WORKING    = "QueueWorking";
    /** Event: Work queue status update */
    public static final String PCE_QUEUE_STATUS     = "QueueStatus";
    /** Event: Work priority update */
    public static final String PCE_QUEUE_PRIORITY   = "WorkPriority";
    /** Event: Work added */
    public static final String PCE_WORK_ADDED       = "WorkAdded";
    /** Event: Work deleted */
    public static final String PCE_WORK_REMOVED     = "WorkRemoved";
    /** Event: Work starting */
    public static final String PCE_WORK_STARTING    = "WorkStarting";
    /** Event: Work stopped */
    public static final String PCE_WORK_STOPPED     = "WorkStopped";
    /** Event: Work completed */
    public static final String PCE_WORK_DESTROYED    = "WorkDestroyed";
    /** Event: Work status update */
    public static final String PCE_WORK_STATUS      = "WorkStatus"; 
    /** Event: Work update */
    public static final String PCE_WORK_UPDATE      = "WorkUpdated";

    /** The number of threads to use to process work submitted to the queue */
    private int threadCount; // Set at construction time
    /** List of threads available for this queue */
    private Thread [] threads;
    /** List of all assigned work */
    private List<Work> workQueue;
    /**
     * This is a list of ready work pending assignment to an available thread.
     * It may only be accessed if the work queue object lock is obtained.
     */
    private LinkedList<Work> readyQueue;
    /** Work queue status message */
    @SuppressWarnings("unused")
    private String statusMessage;
    /** Work queue completed flag */
    private volatile boolean done = false;
    /**
     * The queue running (RUNNING) or stopped (STOPPED) state. The initial 
     * state when a new queue is created is shown below.
     */
    private volatile int state = STOPPED;
    /** Property change support object for work updates */
    private PropertyChangeSupport pcs;

    /**
     * Constructs a work queue with a one work thread.
     */
    public WorkQueue ()
    {
       this(1);
    }

    /**
     * Constructor for the work queue.
     * @param threadCount The number of threads for processing the work queue.
     *            One or more threads must be allocated up front at construction 
     *            time before work can be assigned to the queue.
     */
    public WorkQueue (final int threadCount)
    {
        // At least one worker thread is required.
        if (threadCount < 1) {
           throw new IllegalArgumentException("Can't have less than one thread!");
        }

        workQueue   = new ArrayList<Work>();
        readyQueue  = new LinkedList<Work>();
        this.threadCount = threadCount;
        threads     = new WorkThread[this.threadCount];
        pcs         = new PropertyChangeSupport(this);
        
        for (int i=0; i<this.threadCount; i++)
        {
            threads[i] = new WorkThread();
            threads[i].setName("WorkQueue-" + getClass().hashCode() + "-" + i);
            // Threads start at once but block in getNextPrioritizedWork until doRun sets RUNNING.
            threads[i].start();
        }
    }

    /**
     * Starts the work in the work queue. Schedules all pending work from 
     * the work queue on the ready queue so that the worker threads 
     * can wake up and take the pending work assignments and begin executing 
     * their tasks.
     */
    public synchronized void doRun() {
        // Nested locks are taken in the order this, workQueue, readyQueue; code that nests them
        // must keep this order to avoid deadlock.
        log.debug("Starting queue...");
        if (state == STOPPED) {
            state = RUNNING;
            
            synchronized (workQueue) { 
                synchronized (readyQueue) {
                    int workCount = 0;
                    log.debug("Scheduling work...");
                    // The ready queue is rebuilt from workQueue order, so unfinished work,
                    // including items a thread put back with addFirst, is scheduled exactly in
                    // list order.
                    readyQueue.clear();
                    
                    for (Work work : workQueue) {
                        if (!work.isDone()) {
                            workCount++;
                            readyQueue.addLast(work);
                        }
                    }
                    if (workCount > 0) {
                        log.debug("Notifying work pool");
                        // notifyAll because several items may be ready; threads that find the
                        // queue empty go back to waiting.
                        readyQueue.notifyAll();
                    }
                }
            }  

            pcs.firePropertyChange(PCE_QUEUE_STARTED, STOPPED, state);
        } 
    }
    
 
    /**
     * Returns true if the state of the work queue is the running
     * state (RUNNING). In this case when work items are assigned to queue
     * they will be actively processed.
     * @return <code>true</code> if the queue state is RUNNING, 
     * <code>false</code> if otherwise
     */
    public synchronized boolean isRunning() { 
        return (state == RUNNING);
    }

    
    /**
     * In the stop case, the state of the work queue is changed to STOPPED and 
     * any work that is currently executing is abnormally terminated. This
     * is done by calling the <code>onStop</code> method on the work,
     * and is typically implemented by the client work object.
     * Any work pending assignment to work queue, but not yet assigned, will
     * remain in the work queue and execute next time they become unstopped.
     */
    public synchronized void doStop() {
        // Only the first work reporting isWorking is told to stop. The ready queue is kept, but
        // nothing is handed out while STOPPED.
        if (state == RUNNING) {
            Work runningWork = getRunningWork();
            if (runningWork != null) {
                runningWork.onStop();
            }
            
            state = STOPPED;
            pcs.firePropertyChange(PCE_QUEUE_STOPPED, RUNNING, state);
        }
    }

    
    /**
     * Returns true if the state of the work queue is the stopped
     * state (STOPPED). In this case work items assigned to
     * the queue will not be scheduled.
     * @return <code>true</code> if the state is STOPPED, 
     * <code>false</code> if otherwise
     */
    public synchronized boolean isStopped() {
        return (state == STOPPED);
    } 

    
    /**
     * Returns the currently running work (if any).
     * @return The work currently running
     */
    private Work getRunningWork() {
        // Just loop through our pending work and see if anything's running
        synchronized (workQueue) {
            for(Work work : workQueue) {
                if (work.isWorking()) {
                    return work;
                }
            } 
        }
        // Nope, nothing
        return null;
    }
    
    
    /**
     * Gets a work object from the work queue by (zero-based) index. 
     * @param index the index of the work object
     * @return The work object or <code>null</code> if none
     */
    public Work getWork(final int index) {
        Work work = null;
        synchronized (workQueue) {
            try {
                work = workQueue.get(index);
            } catch (Exception ex) {}
        }
        return work; 
    }
    
    
    /**
     * Returns the total number of work objects in the work queue.
     * @return The number of work objects in the work queue
     */
    public int getSize() {
        // Read without the workQueue lock, so the value can lag concurrent changes.
        return workQueue != null ? workQueue.size() : 0;
    }

    
    /**
     * Assigns a work item to the queue. If the work queue is
     * in the running state, the work will be scheduled immediately.
     * If the queue is in the unstarted or stopped state, then the work
     * item will be added to the work queue, but not scheduled to run.
     * In that case, the work will be scheduled to run when the
     * work queue state is changed to the running state.
     * @param work the work to add
     */
    public void addWork(final Work work) {
        log.debug("Adding work: " + work);
        
        synchronized (workQueue) {
            workQueue.add(work);
        }

        // When stopped, the work is only listed; doRun schedules it later.
        if (isRunning()) {
            synchronized (readyQueue) { 
                // Add work to ready queue only if queue is running
                log.debug("Scheduling work...");
                readyQueue.addLast(work);
                // Notify only one thread since we just added work
                log.debug("Notifying one pool thread");
                // One item was added, so waking one thread is enough.
                readyQueue.notify();
            }
        }   
        
        int size = workQueue.size();
        pcs.firePropertyChange(PCE_WORK_ADDED, size-1, size);
    }


    /**
     * Removes a work item from the work queue by index.
     * @param index the index of the work object to be removed
     * @return The removed item
     */
    public Work removeWork(final int index) {
        Work removed = null;
        int size = 0;
        synchronized (workQueue) {
            // Throws IndexOutOfBoundsException for a bad index, including -1 from removeWork(Work)
            // when the work is absent. Only workQueue changes, so an item already in readyQueue is
            // still handed to a thread.
            removed = workQueue.remove(index);
            size = workQueue.size();
        }
        pcs.firePropertyChange(PCE_WORK_REMOVED, size+1, size);
        return removed;
    }
    
    
    /**
     * Removes a work item from the work queue.
     * @param work The work to be removed
     * @return The removed work
     */
    public Work removeWork(final Work work) {
        return removeWork(getWorkIndex(work));
    }
    
    
    /**
     * Returns the work index in the work queue
     * @param work The work object to be removed
     * @return The index of the work object
     */
    public int getWorkIndex(final Work work) { 
        int i = -1;
        synchronized (workQueue) {
            i = workQueue.indexOf(work);
        }
        return i;
    }

    
    /**
     * Moves a work object up in the list (increasing priority).
     * @param work The work object to be moved
     * @throws Exception If queue is running
     */
    public void incrementPriority(final Work work) throws Exception {
        incrementPriority(work, false);
    }
    
    
    /**
     * Moves a work object up in the list (increasing priority).
     * @param work The work object
     * @param toTop Set to <code>true</code> if move to top
     * @throws Exception If queue is running
     */
    public void incrementPriority(final Work work, final boolean toTop) throws Exception {
        // Reordering is allowed only while stopped, because readyQueue order is fixed at doRun;
        // the new order takes effect at the next doRun.
        if (isRunning()) {
            String msg = "Can't increment priority while work is running!";
            setStatusMessage(msg);
            throw new Exception(msg);
        }
        
        synchronized (workQueue) {
            int index = workQueue.indexOf(work);
            int toIndex = 0; 
            // An item already at the top (index 0) or absent (-1) is left as is.
            if (index > 0) {
                Work removed = workQueue.remove(index);
                // No need to check if the work was actually removed
                toIndex = toTop ? 0 : (index-1);
                workQueue.add(toIndex, removed);
                
                // Send an notification of a priority change
                pcs.firePropertyChange(PCE_QUEUE_PRIORITY, index, toIndex);
            } 
        }
    }
    
    
    /**
     * Moves a work object down in the list (decreasing priority).
     * @param work The work object to be moved
     * @throws Exception If queue is running
     */
    public void decrementPriority(final Work work) throws Exception {
        decrementPriority(work, false);
    }
    
    
    /**
     * Moves a work object down in the list (decreasing priority).
     * @param work The work object to be moved
     * @param toBottom Set to <code>true</code> if move to bottom
     * @throws Exception If queue is running
     */
    public void decrementPriority(final Work work, final boolean toBottom) throws Exception {
        if (isRunning()) {
            String msg = "Can't decrement priority while work is running!";
            setStatusMessage(msg);
            throw new Exception(msg);
        }
        
        synchronized (workQueue) {
            int index = workQueue.indexOf(work);
            int toIndex = 0;
            int size = workQueue.size();
            // The last item stays put. For toBottom, size-1 is the end of the list after removal;
            // for example, size 5 and index 1 reinsert at 4.
            if (index < size-1) {
                Work removed = workQueue.remove(index);
                // No need to check if the work was actually removed
                toIndex = toBottom ? (size-1) : (index+1);
                workQueue.add(toIndex, removed);
                
                // Send an notification of a priority change
                pcs.firePropertyChange(PCE_QUEUE_PRIORITY, index, toIndex);                
            }
        }
    }
    
    
    /**
     * for debugging and monitoring make it possible to show status
     * message in the GUI to indicate the work queue status.
     * @param status The status String of the work queue.
     */
    private synchronized void setStatusMessage(final String status) {
        String oldStatus = statusMessage;
        statusMessage = status;
        // We might need to propagate the message to UI
        pcs.firePropertyChange(PCE_QUEUE_STATUS, oldStatus, statusMessage);
    }

    
    /**
     * Removes the highest priority work from the ready queue.
     * All work dispatched by the work queue call passes through
     * this method to translate from the work queue to the thread
     * pool. 
     * 
     * This method is called by the work queue threads to
     * get the next work to execute. The calling threads
     * block until some work is available to process.
     * @return  Highest priority work pending execution.
     */
    private Work getNextPrioritizedWork() {
        Work nextWork = null;
        
        boolean isDebugEnabled = log.isDebugEnabled();
        
        log.debug("Dequeueing work...");
        
        if (isDebugEnabled) {
            synchronized (workQueue) { 
                log.debug(" > Have " + workQueue.size() + " total work items");                
            }
        }    
        
        synchronized (readyQueue) {  
            if (isDebugEnabled) {
                log.debug(" > Have " + readyQueue.size() + " work scheduled");
            } 
           
            // Try to acquire a Work object to be processed
            // Wait here until there are work objects to be 
            // processed from queue and if not wait until 
            // notifyed that there is a new work item 
            // ready to work on
            while (!done && (readyQueue.isEmpty() || state == STOPPED)) {   
                try {
                    // Listeners run on the worker thread while it holds the readyQueue lock.
                    pcs.firePropertyChange(PCE_QUEUE_WAITING, this, nextWork);
                    readyQueue.wait();
                    pcs.firePropertyChange(PCE_QUEUE_WORKING, this, nextWork);
                } catch (InterruptedException ex) {}
            }
            if (done) {
                return null;
            }
            // Reached only with a non-empty queue, since the check and the removal happen under
            // the same lock.
            nextWork = readyQueue.removeFirst();    
            
            if (isDebugEnabled) {
                log.debug("Dequeued work: " + nextWork);  
            }
        }
        
        return nextWork;
    }

    
    /**
     * Adds a property change listener to the work queue.
     * @param listener The listener
     */
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        log.debug("Adding a property change listener");
        pcs.addPropertyChangeListener(listener);
    }
    

    /**
     * Removes a property change listener from the work queue.
     * @param listener The listener
     */
    public void unregisterPropertyChangeListener(final PropertyChangeListener listener) {
        log.debug("Removing a property change listener");
        pcs.removePropertyChangeListener(listener);
    }
    
    
    /** {@inheritDoc} */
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

    
    /**
     * Important methods for clean-up, on exit 
     */
    public void cleanup() {
        // Threads busy with a work finish it first and then exit their loop; waiting threads are
        // woken to see done.
        done = true;
        synchronized (readyQueue) {
            readyQueue.notifyAll();
        }
    }

    
    ////////////////////////////////////////////////////////////////////////////
    /**
     * WorkThread class represents the threads created to work on (or wait 
     * for) the work submitted to the work queue. There are <strong>threadCount</strong> 
     * threads pre-started and ready and 'wait' state when an 'add work' is
     * called on the queue. When not processing a work and no work exists 
     * to be assigned to them they are simply sitting in the 'wait' state.
     * The work queue calls <strong>notifyAll</strong> or <strong>notify</strong>
     * to wake up the threads.
     */
    private class  WorkThread extends Thread {
     
        /** Work event listener for work object */
        private PropertyChangeListener listener = new PropertyChangeListener() { 
            public void propertyChange(final PropertyChangeEvent evt) {    
                if (evt != null) {
                    log.debug("Event: Work status update!");
                    // Gotta reverse the oldValue and source
                    Object oldValue = evt.getOldValue();
                    // Valid because this listener is only registered on Work objects.
                    Work work = ((Work) evt.getSource());

                    pcs.firePropertyChange(PCE_WORK_UPDATE, work, oldValue);
                }
            }
        };
        
        
        /**
         * Run a work object.
         */
        public void run() {      
            
            Work work = null;
            Thread currentThread = Thread.currentThread();

            log.debug("Starting thread: '" + currentThread.getName() + "'" + ", ID= " + currentThread.getId());

            while (!done) {    
                try {          
                    // This call might block if work not scheduled
                    // for execution 
                    work = getNextPrioritizedWork();
                    
                    if (work != null) {
                        // Listen for events that occur during work execution
                        // and might affect the user experience
                        work.addPropertyChangeListener(listener);
                        
                        work.onCreate();    
                        work.setStartTime(System.currentTimeMillis());
                        // isWorking is true only during onStart and is reset even if it throws, so
                        // getRunningWork and doStop see only the executing work.
                        work.setWorking(true);
                        try {
                            work.onStart();
                        } finally {
                            work.setWorking(false);
                        }
                        work.onDestroy();

                        // Unfinished or stopped work goes to the front so it runs next. While
                        // STOPPED it waits, and doRun rebuilds the queue anyway.
                        if (!work.isDone()) {
                            // Work not done, so reschedule.
                            synchronized (readyQueue) {
                                // Place item back at the front of the ready queue
                                readyQueue.addFirst(work);
                            }
                        }
                    }
                    
                    // Give it a sec
                    this.sleep(1500);    
                    
                } catch (Exception ex) {
                    log.error("Error: ", ex);
                    pcs.firePropertyChange(PCE_WORK_STATUS, null, "Error: " + ex.getMessage());
                }  finally {
                    // Removed on every path, so work that throws or is re-run does not accumulate
                    // listeners.
                    if (work != null) {
                        // Unregister from this work object
                        work.unregisterPropertyChangeListener(listener);
                    }
                }
            }   
        }
    }
    
}
