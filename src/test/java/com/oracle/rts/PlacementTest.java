/*
 * Checks the printed form of several thread placement specs, and that placement limits cap the
 * threads a slow loop uses on a two-thread pool. The test expects one thread under one and
 * onePerSocket, and both threads under two per socket.
 */
package com.oracle.rts;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PlacementTest {
    @Test
    void specsPrintAndLimitLoops() {
        Configuration.setPThreadPoolSize(2);
        assertEquals("one thread per CORE (limit 1)", ThreadPlacementSpec.onePerCore.toString());
        assertEquals("one thread per SOCKET (limit 4)", ThreadPlacementSpec.oneThreadPer(HardwareGranularity.SOCKET, 4).toString());
        assertEquals("3 threads per SOCKET", ThreadPlacementSpec.nThreadsPer(HardwareGranularity.SOCKET, 3).toString());
        assertEquals("unconstrained", ThreadPlacementSpec.unconstrained.toString());

        assertEquals(1, LoopTest.threadsOf(Tags.maxThreadsPer(ThreadPlacementSpec.one)).size());
        assertEquals(1, LoopTest.threadsOf(Tags.defaultMaxThreadsPer(ThreadPlacementSpec.onePerSocket)).size());
        assertEquals(2, LoopTest.threadsOf(Tags.maxThreadsPer(ThreadPlacementSpec.nThreadsPer(HardwareGranularity.SOCKET, 2))).size());
    }
}
