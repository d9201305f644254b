/*
 * Sets every configuration option before any runtime work. It then checks that the first runtime
 * call makes the configuration final, that each value appears in a CONFIGURATION log line, and
 * that the pool size took effect. Setters called afterwards are expected to be ignored with a
 * warning. The receiver is installed first so that it also catches the warning logged while
 * performance counters are selected.
 */
package com.oracle.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class ConfigurationTest {
    @Test
    void settersReachTheRuntimeUntilTheFirstWork() {
        List<String> log = new CopyOnWriteArrayList<>();
        Configuration.setLoggingReceiver((kind, us, ms, text) -> log.add(kind + " " + text));
        Configuration.setThreadPool(ThreadPoolKind.OPENMP);
        Configuration.setThreadSchedulingPolicy("spread");
        Configuration.setPThreadPoolSize(3);
        Configuration.setIOThreadsPerJob(2);
        Configuration.overrideCoresPerSocket(1);
        Configuration.overrideMemoryPlacement(true);
        Configuration.showEnvironment(true);
        Configuration.markLoopForProfiling("hot");
        Configuration.selectPerformanceCounters("cycles");
        Configuration.selectPerformanceCountersShowStats(3);
        Configuration.showDeterministicOutput(true);
        Configuration.readEnvironment(true);
        // This warning is expected as the counters are selected, while the configuration is still
        // open.
        assertTrue(log.contains("WARN performance counters are not supported here: performance_counters recorded only"));
        assertFalse(Configuration.isFinal());

        // This is the first runtime query, and the test expects it to freeze the configuration, so
        // every setter above must come before it.
        RTS.getThreadIDBound();
        assertTrue(Configuration.isFinal());
        assertEquals(3, RTS.getTotalSlots());
        for (String line : List.of("thread_pool=OPENMP", "thread_scheduling_policy=spread", "pthread_pool_size=3",
                "io_threads_per_job=2", "cores_per_socket=1", "memory_placement=true", "mark_loop_for_profiling=hot",
                "performance_counters=cycles", "performance_counters_show_stats=3", "deterministic_output=true",
                "read_environment=true", "show_warnings=true", "show_profiling=NONE")) {
            assertTrue(log.contains("CONFIGURATION " + line), line);
        }

        // Both setters come after freezing: the slot count stays 3, deterministic output stays
        // true, and the pool size change is reported as ignored.
        Configuration.setPThreadPoolSize(5);
        Configuration.showDeterministicOutput(false);
        assertTrue(log.contains("WARN configuration is final: pthread_pool_size ignored"));
        assertEquals(3, RTS.getTotalSlots());
        assertTrue(Configuration.showDeterministicOutput());
    }
}
