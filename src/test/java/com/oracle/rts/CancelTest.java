/*
 * Checks where a cancelled job stops and which message its CancellationException carries. The pool
 * has one worker, so a second submitted job stays queued while the first runs. The cases are a
 * queued job, a running job that polls for its cancel, a cancel issued inside a no-cancellation
 * region, and a parallel loop cancelled part way.
 */
package com.oracle.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CancelTest {
    @BeforeAll
    static void oneWorker() {
        Configuration.setPThreadPoolSize(1);
    }

    static Job job(Runnable body) {
        return new Job() {
            public void run() {
                body.run();
            }
        };
    }

    /**
     * Waits for the job to end, asserts it was cancelled into EXCEPTION with a
     * CancellationException, and returns that exception's message for the caller to compare.
     */
    static String cancellation(Job job) throws InterruptedException {
        job.waitForJob();
        assertTrue(job.isCancelled());
        assertEquals(JobState.EXCEPTION, job.getCurrentState());
        return assertInstanceOf(CancellationException.class, job.getThrowable()).getMessage();
    }

    @Test
    void queuedAndRunningJobsAreCancelled() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        Job running = job(() -> {
            started.countDown();
            // The loop ends only when the job sees its own cancel, so running never finishes
            // unless it is cancelled.
            while (!Job.currentJobIsCancelled())
                Thread.onSpinWait();
        }).submit();
        AtomicBoolean ran = new AtomicBoolean();
        Job queued = job(() -> ran.set(true)).submit();
        // Once started has counted down, the only worker is busy in running, so queued has not
        // begun when it is cancelled and ran must stay false.
        started.await();
        queued.cancel();
        assertEquals("Cancelled before starting", cancellation(queued));
        running.cancel();
        assertEquals("Cancelled at end of job", cancellation(running));
        assertFalse(ran.get());
    }

    @Test
    void aCancelInsideRunWithoutCancellationArrivesOnExit() throws Exception {
        AtomicBoolean finishedRegion = new AtomicBoolean();
        // The cancel comes from inside the region, yet the test expects the region to finish and
        // the cancellation to arrive only on leaving it.
        Job job = job(() -> Job.runWithoutCancellation(() -> {
            Job.getCurrentJob().get().cancel();
            finishedRegion.set(true);
        })).submit();
        assertEquals("Cancelled exiting no-cancellation region", cancellation(job));
        assertTrue(finishedRegion.get());
    }

    @Test
    void aCancelledJobsLoopStopsEarly() throws Exception {
        AtomicLong count = new AtomicLong();
        CountDownLatch looping = new CountDownLatch(1);
        // A batch size of one splits the range into many small pieces, so the loop can stop long
        // before all ten million indices run.
        Job job = job(() -> Tags.batchSize(1).parallelFor(0L, 10_000_000L, (long i) -> {
            if (count.incrementAndGet() == 100)
                looping.countDown();
        })).submit();
        looping.await();
        job.cancel();
        assertEquals("Cancelled at end of loop", cancellation(job));
        // Only checks that the loop stopped short; the number of indices run before the cancel is
        // not fixed.
        assertTrue(count.get() < 10_000_000L);
    }
}
