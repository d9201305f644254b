/*
 * Checks that the caller's thread id is below the bound, that the runtime becomes unavailable on
 * shutdown and available again on restart, and that the caller keeps its id across the restart.
 */
package com.oracle.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class LifecycleTest {
    @Test
    void shutdownRestartAndIdle() throws Exception {
        Configuration.setPThreadPoolSize(2);
        int id = RTS.getThreadID();
        assertTrue(id < RTS.getThreadIDBound());
        assertTrue(RTS.isAvailable());
        assertTrue(RTS.waitUntilIdle(1, TimeUnit.SECONDS));
        RTS.shutdown();
        assertFalse(RTS.isAvailable());
        RTS.restart();
        assertTrue(RTS.isAvailable());
        assertEquals(id, RTS.getThreadID());
        assertTrue(RTS.getThreadIDBound() >= 5);
    }
}
