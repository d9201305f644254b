/*
 * Checks parallel loops over int and long ranges, with and without a step and through tags: every
 * index in range runs exactly once and an empty range runs nothing. It also shows that an
 * unrestricted loop spreads over both pool threads and that exceptions from two segments return as
 * one ParallelError. Other tests in the package reuse assertHitOnce and threadsOf.
 */
package com.oracle.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoopTest {
    @BeforeAll
    static void pool() {
        Configuration.setPThreadPoolSize(2);
    }

    /** Asserts that exactly the values start, start + step, ... below end were hit, once each. */
    static void assertHitOnce(AtomicIntegerArray hits, int start, int end, int step) {
        for (int i = 0; i < hits.length(); i++) {
            // Worked case with start 3, step 7 and end 1000: index 10 is expected because (10 - 3)
            // % 7 == 0, index 11 is not, and every index below start or from end on must stay 0.
            boolean expected = i >= start && i < end && (i - start) % step == 0;
            assertEquals(expected ? 1 : 0, hits.get(i), "index " + i);
        }
    }

    @Test
    void everyIndexRunsOnce() {
        AtomicIntegerArray a = new AtomicIntegerArray(1000), b = new AtomicIntegerArray(1000),
                c = new AtomicIntegerArray(1000), d = new AtomicIntegerArray(1000), e = new AtomicIntegerArray(1000);
        ParallelFor.parallelFor(0, 1000, (int i) -> a.incrementAndGet(i));
        ParallelFor.parallelFor(10L, 990L, (long i) -> b.incrementAndGet((int) i));
        ParallelFor.parallelFor(3, 1000, 7, (int i) -> c.incrementAndGet(i));
        ParallelFor.parallelFor(5L, 998L, 4L, (long i) -> d.incrementAndGet((int) i));
        Tags.loopName("tagged").parallelFor(1, 999, 2, (int i) -> e.incrementAndGet(i));
        // Start equals end, so the body must not run at all; fail would throw if it did.
        ParallelFor.parallelFor(5, 5, (int i) -> fail("empty range"));
        assertHitOnce(a, 0, 1000, 1);
        assertHitOnce(b, 10, 990, 1);
        assertHitOnce(c, 3, 1000, 7);
        assertHitOnce(d, 5, 998, 4);
        assertHitOnce(e, 1, 999, 2);
    }

    /** The ids of the threads that run a slow loop of 40 batches of one value in tc. */
    static Set<Integer> threadsOf(TagContext tc) {
        Set<Integer> ids = ConcurrentHashMap.newKeySet();
        // Batches of one value with a 2 ms sleep each keep the loop busy long enough for more than
        // one thread to join when the tags allow it.
        tc.batchSize(1).parallelFor(0, 40, (int i) -> {
            ids.add(RTS.getThreadID());
            try {
                Thread.sleep(2);
            } catch (InterruptedException x) {
            }
        });
        return ids;
    }

    @Test
    void anUnlimitedLoopUsesSeveralThreads() {
        // The pool has two threads, so 2 is all the threads the loop can get.
        assertEquals(2, threadsOf(new TagContext()).size());
    }

    @Test
    void exceptionsOfSeveralSegmentsComeBackAsOneParallelError() {
        CountDownLatch both = new CountDownLatch(2);
        // Batch size 5 over 0..9 makes two segments, starting at 0 and 5. The latch holds each
        // body until both have started, so both throw, and the expected message gives the count
        // and both messages in order of segment start.
        ParallelError pe = assertThrows(ParallelError.class, () -> Tags.batchSize(5).parallelFor(0, 10, (int i) -> {
            both.countDown();
            try {
                both.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException x) {
            }
            throw new IllegalStateException("at " + i);
        }));
        assertEquals("ParallelError of 2 at 0 at 5", pe.getMessage());
    }
}
