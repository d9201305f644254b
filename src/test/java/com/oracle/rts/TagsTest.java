/*
 * Builds a tag context with many tags, reads each value back, checks which tags are defined, and
 * captures the text dump of a small context. It then checks that maxThreads(1) keeps a loop on one
 * thread and that a batch size of 5 caps every segment of 1003 iterations. With distribution
 * heuristics disabled, every segment of a 100-iteration loop is expected to hold one iteration.
 */
package com.oracle.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class TagsTest {
    @Test
    void contextsKeepTheirValuesAndShapeLoops() {
        Configuration.setPThreadPoolSize(2);
        // The Allocation lambda only returns a fixed address; nothing is read or written there.
        Allocation block = () -> 4096L;
        TagContext tc = Tags.batchSize(5).loopName("l").maxThreads(2).allocateAs(block).near(block)
                .scheduleIterations(ScheduleIterations.WITH_DATA).maxThreadsPer(ThreadPlacementSpec.onePerSocket);
        assertEquals(4096L, tc.getAllocateAs().get().toLong());
        assertEquals(4096L, tc.getNear().get().toLong());
        assertEquals(4096L, Tags.allocateWith(block).getAllocateWith().get().toLong());
        assertEquals(5, tc.getBatchSize().getAsLong());
        assertEquals("l", tc.getLoopName().get());
        assertEquals(ThreadPlacementSpec.onePerSocket, tc.getMaxThreadsPer().get());
        assertTrue(tc.getJobName().isEmpty());
        assertTrue(tc.isDefined(Tags.tagMaxThreads));
        assertFalse(tc.isDefined(Tags.tagAllocateWith));
        assertEquals(ScheduleIterations.WITH_DATA, tc.get(Tags.tagScheduleIterations).original_value);

        PrintStream out = System.out;
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        // System.out is swapped so that dump's output can be compared, and it is restored before
        // the assertion.
        System.setOut(new PrintStream(dump));
        Tags.batchSize(5).loopName("l").dump();
        System.setOut(out);
        assertEquals("1 Tag(batch_size)->5(5)\n2 Tag(loop_name)->l\n\n", dump.toString());

        assertEquals(1, LoopTest.threadsOf(Tags.maxThreads(1)).size());

        Tags.batchSize(5).foreach(new ForEachInt(1003) {
            public void doSegment(int start, int end) {
                assertTrue(end - start <= 5 && end > start);
            }
        });

        RTS.disableIterationDistributionHeuristics();
        ParallelFor.foreach(new ForEachInt(100) {
            public void doSegment(int start, int end) {
                assertEquals(1, end - start);
            }
        });
    }
}
