/*
 * Follows jobs through their life. A successful job sees itself through getCurrentJob and is
 * logged as submitted and finished. A failing job's exception comes back from rethrow as the same
 * object. A job blocked on a latch makes rethrow fail with JobStateError until the job has
 * finished.
 */
package com.oracle.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import org.junit.jupiter.api.Test;

class JobTest {
    @Test
    void jobsRunReportAndRethrow() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        Configuration.setLoggingReceiver((kind, us, ms, text) -> log.add(text));
        Configuration.showLogging(true);
        long[] answer = new long[1];
        Job[] inside = new Job[1];
        Job job = new Job() {
            public void run() {
                // Stored so the test can compare the job seen from inside run with the handle that
                // submit returned.
                inside[0] = Job.getCurrentJob().get();
                answer[0] = 6 * 7;
            }
        }.setJobName("answer").submit();
        job.waitForJob();
        assertEquals(42, answer[0]);
        assertSame(job, inside[0]);
        assertEquals(JobState.SUCCEEDED, job.getCurrentState());
        assertTrue(job.isComplete());
        // Called on the test thread, which is not running a job, so no current job is expected.
        assertEquals(Optional.empty(), Job.getCurrentJob());
        assertTrue(log.containsAll(List.of("job answer submitted", "job answer finished SUCCEEDED")));

        Job failing = new Job() {
            public void run() {
                throw new IllegalArgumentException("bad");
            }
        }.submit();
        failing.waitForJob();
        assertEquals(JobState.EXCEPTION, failing.getCurrentState());
        assertEquals("bad", assertThrows(IllegalArgumentException.class, failing::rethrow).getMessage());
        // rethrow raises the stored throwable itself, not a wrapper or a copy.
        assertSame(failing.getThrowable(), assertThrows(IllegalArgumentException.class, failing::rethrow));

        CountDownLatch gate = new CountDownLatch(1);
        Job waiting = new Job() {
            public void run() {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                }
            }
        };
        assertEquals(JobState.IDLE, waiting.getCurrentState());
        waiting.submit();
        // The job is still blocked on gate, so rethrow is rejected as a state error; after the job
        // succeeds, the later rethrow returns without throwing.
        assertThrows(JobStateError.class, waiting::rethrow);
        gate.countDown();
        waiting.waitForJob();
        waiting.rethrow();
    }
}
