/*
 * A blocker job holds the single worker while four jobs in low, default and high classes queue up;
 * the blocker is then released and the run order checked. High is made the default class, so the
 * expected order puts the classless job first, ahead of high1 submitted after it, with the two low
 * jobs last in submission order.
 */
package com.oracle.rts;

import static com.oracle.rts.SchedulingTest.await;
import static com.oracle.rts.SchedulingTest.job;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** One worker, so that the jobs run one at a time in the order the queue gives. */
class PriorityTest {
    @Test
    void higherPriorityAndTheDefaultClassRunFirst() throws Exception {
        Configuration.setPThreadPoolSize(1);
        CountDownLatch gate = new CountDownLatch(1);
        job("blocker", null, await(gate));
        CPUSchedulingClass low = new CPUSchedulingClassBuilder("low").setPriority(CPUSchedulingClass.LOWEST_PRIORITY).build();
        CPUSchedulingClass high = new CPUSchedulingClassBuilder("high").setPriority(CPUSchedulingClass.HIGHEST_PRIORITY).build();
        RTS.setDefaultSchedulingClass(high);
        List<String> order = new CopyOnWriteArrayList<>();
        for (String name : List.of("low1", "plain", "low2", "high1"))
            job(name, name.startsWith("low") ? low : name.equals("high1") ? high : null, () -> order.add(name));
        // Waits until the blocker occupies the worker, so the other four jobs stay queued behind
        // it.
        while (RTS.getBusySlots() < 1)
            Thread.sleep(1);
        // The worker is still busy, so waitUntilIdle must time out after 20 ms and return false.
        assertFalse(RTS.waitUntilIdle(20, TimeUnit.MILLISECONDS));
        gate.countDown();
        RTS.waitUntilIdle();
        assertEquals(0, RTS.getBusySlots());
        assertEquals(List.of("plain", "high1", "low1", "low2"), order);
    }
}
