/*
 * Sums the values of a ForEachLong from 3 up to but not including 30 in steps of 4, written in
 * another package so that it reads its range through getStart, getEnd and getStep; the expected
 * total is 3+7+11+15+19+23+27 = 105.
 */
package com.oracle.rts.caller;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.rts.ForEachLong;
import com.oracle.rts.ParallelFor;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;

/** A loop written outside the library's package reads its range through the getters. */
class ForEachLongCallerTest {
    @Test
    void aSubclassElsewhereReadsItsRange() {
        AtomicLong sum = new AtomicLong();
        ParallelFor.foreach(new ForEachLong(3, 30, 4) {
            public void doSegment(long start, long end) {
                // Each segment must lie inside the loop's own range.
                assertTrue(getStart() <= start && end <= getEnd());
                for (long i = start; i < end; i += getStep())
                    sum.addAndGet(i);
            }
        });
        assertEquals(3 + 7 + 11 + 15 + 19 + 23 + 27, sum.get());
    }
}
