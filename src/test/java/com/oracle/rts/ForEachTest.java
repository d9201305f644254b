/*
 * Runs ForEachInt and ForEachLong loops on a two-thread pool. One test keeps a partial sum per
 * thread in doSegment, adds each into a total at threadEnd and compares the result with the
 * arithmetic series. The other runs a stepped loop, then a list of loops in one foreach call, and
 * checks that every expected value was counted exactly once.
 */
package com.oracle.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ForEachTest {
    @BeforeAll
    static void pool() {
        Configuration.setPThreadPoolSize(2);
    }

    @Test
    void perThreadStateIsSummedAtThreadEnd() {
        AtomicLong total = new AtomicLong();
        ParallelFor.foreach(new ForEachInt(100000) {
            public Object threadInit() {
                return new long[1];
            }

            public void doSegment(int start, int end, Object partial) {
                for (int i = start; i < end; i++)
                    ((long[]) partial)[0] += i;
            }

            public void threadEnd(Object partial) {
                total.addAndGet(((long[]) partial)[0]);
            }
        });
        // The sum of 0..99999 is 99999*100000/2 = 4999950000; the first factor is a long because
        // the product overflows int.
        assertEquals(99999L * 100000 / 2, total.get());
    }

    /** A ForEachLong over [start, end) with step that counts its values in hits. */
    static ForEachLong counting(AtomicIntegerArray hits, long start, long end, long step) {
        return new ForEachLong(start, end, step) {
            public void doSegment(long s, long e) {
                // Advances by the loop's step, so counting(hits, 2, 1000, 3) hits 2, 5, 8, ...
                // provided each segment starts on that grid, which assertHitOnce checks.
                for (long i = s; i < e; i += getStep())
                    hits.incrementAndGet((int) i);
            }
        };
    }

    @Test
    void steppedAndListedLoopsCoverEveryValueOnce() {
        AtomicIntegerArray hits = new AtomicIntegerArray(1000);
        ParallelFor.foreach(counting(hits, 2, 1000, 3));
        LoopTest.assertHitOnce(hits, 2, 1000, 3);

        AtomicIntegerArray first = new AtomicIntegerArray(1000), second = new AtomicIntegerArray(1000);
        // The loop from 7 to 7 is empty and writes nothing, so second must hold exactly the values
        // 100..999 from the third loop.
        ParallelFor.foreach(List.of(counting(first, 1, 500, 2), counting(second, 7, 7, 1), counting(second, 100, 1000, 1)));
        LoopTest.assertHitOnce(first, 1, 500, 2);
        LoopTest.assertHitOnce(second, 100, 1000, 1);
    }
}
