/*
 * Uses two workers and a receiver that records scheduler state. The first part submits four jobs
 * in a class capped at one running job, with at least two slots each. It tracks the most jobs
 * running together and the most slots allocated, and checks that a weight set inside a job is
 * logged. The second part fills both workers with blocked jobs and shows that a job in an IO class
 * still runs.
 */
package com.oracle.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SchedulingTest {
    static List<String> log = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void twoWorkers() {
        Configuration.setLoggingReceiver((kind, us, ms, text) -> log.add(kind + " " + text));
        Configuration.showSchedulerState(true);
        Configuration.setPThreadPoolSize(2);
    }

    /**
     * Submits a named job that runs body, in class sc when sc is not null; PriorityTest reuses
     * this helper.
     */
    static Job job(String name, SchedulingClass sc, Runnable body) {
        Job job = new Job() {
            public void run() {
                body.run();
            }
        }.setJobName(name);
        return sc == null ? job.submit() : job.setSchedulingClass(sc).submit();
    }

    /**
     * A body that blocks until latch opens; an interrupt just ends the wait.
     */
    static Runnable await(CountDownLatch latch) {
        return () -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
            }
        };
    }

    @Test
    void capsMinSlotsWeightsAndIOClasses() throws Exception {
        SchedulingCap cap = new SchedulingCap("single", 1);
        CPUSchedulingClass capped = new CPUSchedulingClassBuilder("capped").setSchedulingCap(cap).setMinSlotsPerJob(2).build();
        AtomicInteger now = new AtomicInteger(), most = new AtomicInteger(), allocated = new AtomicInteger();
        for (int i = 0; i < 4; i++)
            job("capped" + i, capped, () -> {
                // now counts the jobs inside the body at once, and most keeps its peak; with the
                // cap of one, the peak must be 1.
                most.accumulateAndGet(now.incrementAndGet(), Math::max);
                // The expected peak is 2, the class's minimum slots per job, which is the whole
                // pool of two.
                allocated.accumulateAndGet(RTS.getAllocatedSlots(), Math::max);
                Job.setMyWeight(5);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                now.decrementAndGet();
            });
        RTS.waitUntilIdle();
        assertEquals(1, most.get());
        assertEquals(2, allocated.get());
        assertTrue(log.contains("STATE job capped0 weight 5"));

        CountDownLatch gate = new CountDownLatch(1), io = new CountDownLatch(1);
        job("b1", null, await(gate));
        job("b2", null, await(gate));
        IOSchedulingClass ioClass = new IOSchedulingClassBuilder("io").setThreadsPerJob(1).build();
        job("io", ioClass, io::countDown);
        // b1 and b2 hold both workers, yet the io job is expected to finish, and idle slots stay
        // at 0 meanwhile.
        assertTrue(io.await(5, TimeUnit.SECONDS));
        assertEquals(0, RTS.getIdleSlots());
        gate.countDown();
        RTS.waitUntilIdle();
    }
}
