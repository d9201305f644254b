/*
 * Installs a receiver with logging on but debug and scheduler-state output off, then runs a job
 * and a small loop. Only LOG and WARN kinds are expected to arrive, each with non-negative
 * microseconds and a millisecond time no earlier than the start of the test.
 */
package com.oracle.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.jupiter.api.Test;

class LoggingTest {
    @Test
    void aReceiverGetsOnlyTheKindsSwitchedOn() throws Exception {
        Set<LoggingKind> kinds = ConcurrentHashMap.newKeySet();
        long before = System.currentTimeMillis();
        Configuration.setLoggingReceiver((kind, us, ms, text) -> {
            assertTrue(us >= 0 && ms >= before);
            kinds.add(kind);
        });
        Configuration.showLogging(true);
        Configuration.showDebug(false);
        Configuration.showSchedulerState(false);
        new Job() {
            public void run() {
            }
        }.submit().waitForJob();
        ParallelFor.parallelFor(0, 10, (int i) -> { });
        // Debug output is switched on only after the work is done, so no DEBUG entries are
        // expected in the set.
        Configuration.showDebug(true);
        assertEquals(Set.of(LoggingKind.LOG, LoggingKind.WARN), kinds);
    }
}
