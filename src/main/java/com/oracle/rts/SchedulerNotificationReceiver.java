package com.oracle.rts;

import java.util.Collection;

/**
 * The <code>SchedulerNotificationReceiver</code> notifies the application about the state of the RTS scheduler. 
 * These notifications can serve for visualization, profiling, etc. Because notifications may pile up, 
 * outstanding notifications are combined and the receiver is informed with the most 
 * recent ones. In this sense, the scheduler notifications do not provide a complete history of scheduler states.
 * In order to use a scheduler notification receiver, extend this class and implement the <code>deliver()</code> method.
 * 
 */
public abstract class SchedulerNotificationReceiver {

    /**
     * Executed when a scheduler notification is received. 
     */
    public abstract void deliver(Collection<JobInfo> infos);

    /**
     * Hands the latest job list to the delivery thread, starting it if needed.
     */
    synchronized void doDeliver(Collection<JobInfo> currentSchedulerList) {
        // The delivery thread is created on the first call. Only the latest list is kept, so a
        // list that arrives before the thread takes the previous one replaces it, and the earlier
        // list is never delivered.
        if (!threadStarted) {

            // Start the delivery thread.
            Thread reportingThread = new Thread(() -> {
                try {
                    // The thread locks the receiver itself, and deliver() runs while holding that
                    // lock. doDeliver and stopDelivery therefore block until deliver returns.
                    synchronized (this) {

                        // Wait for work.
                        while (true) {

                            // Wait for work to deliver.
                            while (mostRecentJobs == null && (!threadShouldExit)) {
                                wait();
                            }
                            // If we have new work pull it off the queue.      
                            if (!threadShouldExit) {
                                Collection<JobInfo> jobs = mostRecentJobs;
                                mostRecentJobs = null;
                                deliver(jobs);
                            } else {
                                // Thread is exiting. We are done.
                                return;
                            }

                        }

                    }
                } catch (InterruptedException e) {
                    // Only interruption clears threadStarted. After a normal exit it stays true,
                    // so a stopped receiver never starts another thread.
                    threadStarted = false;
                }
            });
            reportingThread.setName("Scheduler notification receiver");
            // Daemon, so a pending delivery never keeps the JVM alive.
            reportingThread.setDaemon(true);

            reportingThread.start();

            threadStarted = true;

        }

        this.mostRecentJobs = currentSchedulerList;
        notifyAll();
    }

    synchronized void stopDelivery() {
        threadShouldExit = true;
        notifyAll();
    }

    boolean threadStarted = false;
    boolean threadShouldExit = false;

    Collection<JobInfo> mostRecentJobs = null;

}
