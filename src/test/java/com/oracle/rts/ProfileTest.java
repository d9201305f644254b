/*
 * Profiles two runs of a loop marked hot, one named job and a region, then writes the profile to a
 * temporary folder. It checks the profile lines with their times stripped and the PROFILING log
 * lines. It also checks for an empty profile after reset and for a warning when the target folder
 * does not exist.
 */
package com.oracle.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileTest {
    @TempDir
    Path dir;

    /** The profile file's lines, each without its time: "<kind> <name> count <n>". */
    List<String> profile(String prefix) throws Exception {
        // Profile.output takes a path prefix and writes prefix + "profile.txt"; each line's
        // trailing " total_us <digits>" is removed because timings vary between runs.
        Profile.output(dir.resolve(prefix).toString());
        return Files.readAllLines(dir.resolve(prefix + "profile.txt")).stream()
                .map(line -> line.replaceAll(" total_us \\d+$", "")).toList();
    }

    @Test
    void loopsJobsAndRegionsAreProfiled() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        Configuration.setLoggingReceiver((kind, us, ms, text) -> log.add(kind + " " + text));
        Configuration.showProfiling(ProfilingKind.TXT);
        Configuration.markLoopForProfiling("hot");
        SystemProfileRegion region = new SystemProfileRegion("phase");
        for (int k = 0; k < 2; k++)
            Tags.loopName("hot").parallelFor(0, 1000, (int i) -> { });
        new Job() {
            public void run() {
            }
        }.setJobName("worker").submit().waitForJob();
        region.dispose();

        // The marked loop ran twice, so its count is 2; the job and the region each count once.
        assertEquals(List.of("loop hot count 2", "job worker count 1", "region phase count 1"), profile("run-"));
        assertTrue(log.contains("PROFILING loop hot start"));
        assertTrue(log.stream().anyMatch(line -> line.matches("PROFILING loop hot end after \\d+ us")));
        RTS.shutdown();
        // The job's profile line with its total time is expected in the log after shutdown.
        assertTrue(log.stream().anyMatch(line -> line.matches("PROFILING job worker count 1 total_us \\d+")));

        Profile.reset();
        assertEquals(List.of(), profile("empty-"));
        // The folder "missing" is never created, so writing fails and a WARN naming the full file
        // path is expected instead of an exception.
        Profile.output(dir.resolve("missing/x-").toString());
        assertTrue(log.contains("WARN cannot write profile " + dir.resolve("missing/x-profile.txt")));
    }
}
