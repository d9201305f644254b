/*
 * Registers a scheduler notification receiver, runs an empty job, and polls for up to five seconds
 * for a JobInfo showing that job SUCCEEDED, which allows for delivery arriving after waitForJob
 * returns. Every delivered info is then expected to report one thread while RUNNING and none in
 * any other state.
 */
package com.oracle.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class NotificationTest {
    @Test
    void aReceiverSeesAJobReachSucceeded() throws Exception {
        List<JobInfo> seen = new CopyOnWriteArrayList<>();
        RTS.setSchedulerNotificationReceiver(new SchedulerNotificationReceiver() {
            public void deliver(Collection<JobInfo> infos) {
                seen.addAll(infos);
            }
        });
        Job job = new Job() {
            public void run() {
            }
        }.submit();
        job.waitForJob();
        long until = System.currentTimeMillis() + 5000;
        while (seen.stream().noneMatch(i -> i.getJob() == job && i.getJobState() == JobState.SUCCEEDED)
                && System.currentTimeMillis() < until)
            Thread.sleep(5);
        assertTrue(seen.stream().anyMatch(i -> i.getJob() == job && i.getJobState() == JobState.SUCCEEDED), seen.toString());
        assertTrue(seen.stream().allMatch(i -> i.getNumThreads() == (i.getJobState() == JobState.RUNNING ? 1 : 0)));
    }
}
