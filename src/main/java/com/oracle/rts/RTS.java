/*
 * Loads the native runtime library once, when the class is initialized, and exposes it through
 * static native entry points plus a few Java wrappers. initialize first tries the library path,
 * then falls back to copying a platform-specific library out of the class path into a temporary
 * file; the outcome is kept in initialized and ule for isSupported and getUnsatisfiedLinkError. A
 * shutdown hook sets doneJVMShutdown and unloads the library, after which the lifecycle wrappers,
 * all synchronized on the class, skip or assert instead of calling native code. Native code calls
 * back into the private static methods to build and deliver scheduler job lists, forward log
 * messages and name attached pool threads.
 */
package com.oracle.rts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import sun.misc.Unsafe;

public class RTS {

    private RTS() {
        // This class has static methods only.
    }

    /**
     * The static native methods below are bound to the library that initialize loads; calling one
     * when that load failed throws UnsatisfiedLinkError.
     */
    static native void readEnvironmentJNI(boolean val);

    static native void setThreadPoolJNI(int n);

    static native void setThreadSchedulingPolicyJNI(String policy);

    static native void setPThreadPoolSizeJNI(int n);

    static native void setIOThreadsPerJobJNI(int n);

    static native void overrideCoresPerSocketJNI(int n);

    static native void overrideMemoryPlacementJNI(boolean val);

    static native void showWarningsJNI(boolean val);

    static native void showLoggingJNI(boolean val);

    static native void showDebugJNI(boolean val);

    static native void showEnvironmentJNI(boolean val);

    static native void showProfilingJNI(int val);

    static native void markLoopForProfilingJNI(String val);

    static native void showAllocationsJNI(boolean val);

    //------------------------------------------------------------------------
    // Options and environment variables for performance counters
    static native void selectPerformanceCountersJNI(String selector);

    static native void selectRegionPerformanceCountersJNI(String selector);

    static native void selectPerformanceCountersLibraryJNI(int n);

    static native void selectPerformanceCountersPCMShowCodesJNI(int n);

    static native void selectPerformanceCountersJobRegionsJNI(int n);

    static native void selectPerformanceCountersShowStatsJNI(int n);

    static native void showSchedulerStateJNI(boolean val);

    static native void showDeterministicOutputJNI(boolean val);

    static native void spinOnExitJNI(boolean val);

    static native void enableDebugSignalJNI(boolean val);

    static native void fixThreadsUsedFromMainJNI(boolean val);

    static native void checkUnusedEnvironmentJNI(boolean val);

    static native boolean isConfigurationFinalJNI();

    static public native int getThreadID();

    static public native int getThreadIDBound();

    public static native void disableIterationDistributionHeuristics();

    static native boolean showDeterministicOutputJNI();

    static native void parallelRegionJNI(Runnable body);

    static native void parallelLoopJNI(long start, long end, Runnable body);

    static native long getTagNameJNI(String name);

    static native long getThreadPlacementSpecOnePerJNI(int n, int depth);

    static native long getThreadPlacementSpecNPerJNI(int n, int depth);

    static native long getThreadPlacementSpecUnconstrainedJNI();

    static native String threadPlacementRepToStringJNI(long tts);

    static native void checkNumTagNames(int n);

    static native void addLongTagJNI(long tag, long data);

    static native void addStringTagJNI(long tag, String data);

    static native void removeLongTagJNI(long tag);

    static native void removeStringTagJNI(long tag);

    static native void internalProfilingStartTaskJNI(String name);

    static native void internalProfilingStopTaskJNI();

    static native void internalProfilingStartFrameJNI();

    static native void internalProfilingStopFrameJNI();

    static native void internalProfilingPauseJNI();

    static native void internalProfilingResumeJNI();

    static native void internalProfilingDetachJNI();

    static native long bulkAllocatorNewJNI();

    static native void bulkAllocatorDeleteJNI(long allocator);

    static native long bulkAllocatorAllocateBytesJNI(long allocator, long size, int alignment);

    static native void bulkAllocatorDeallocateJNI(long allocator, long ptr);

    static native void bulkAllocatorDeallocateAllJNI(long allocator);

    static native void profileResetJNI();

    static native void profileOutputJNI(String prefix);

    static native long profileSytemProfileRegionNewJNI(String name);

    static native void profileSytemProfileRegionDeleteJNI(long ptr);

    /**
     * The returned long is the handle that SchedulingCap stores in capNative.
     */
    static native long defineSchedulingCapJNI(String name, int numSlots);

    static native int defineIOSchedulingClassJNI(String name, int weight);

    static native int defineCPUSchedulingClassJNI(String name, int weight, int priority, int quantum, long cap);

    static native void setDefaultSchedulingClassJNI(int n);

    static native void setCurrentJobWeightJNI(int weight);

    static native long getCurrentJobJNI();

    static native long newJobJNI();

    static native void submitJobJNI(long job, Runnable body);

    static native void setSchedulingClassJNI(long job, long n);

    static native void setJobNameJNI(long job, String name);

    static native void waitForJobJNI(long job);

    static native void cancelJobJNI(long job);

    static native void disposeJobJNI(long job);

    static native boolean jobIsCancelledJNI(long job);

    static native boolean currentJobIsCancelledJNI();

    static native void disableCancellationJNI();

    static native void enableCancellationJNI();

    static native boolean cancellationDisabledJNI();

    static native void shutdownJNI();

    static native void waitUntilIdleJNI();

    static native void restartJNI();

    static native boolean isAvailableJNI();

    /**
     * Takes a timeout in milliseconds; waitUntilIdle(long, TimeUnit) converts to this unit before
     * calling it.
     */
    static native boolean waitUntilIdleJNI(long millis);

    static native int getJobStateJNI(long job);

    /**
     * Called only from unloadOnJVMShutdown, after doneJVMShutdown has been set.
     */
    static native void unloadJNI();

    public static void setDefaultSchedulingClass(SchedulingClass sc) {
        // Only the integer id of the class crosses to native code.
        setDefaultSchedulingClassJNI(sc.getId());
    }

    //========================================================================

    public static boolean isSupported() {
        // Exactly one of the two holds: a successful initialize clears ule, and a failed one
        // stores the error and leaves initialized false. The check runs only when assertions are
        // enabled.
        assert (ule == null && initialized) || (ule != null && !initialized);
        return initialized;
    }

    public static UnsatisfiedLinkError getUnsatisfiedLinkError() {
        // Null when the library loaded.
        assert (ule == null && initialized) || (ule != null && !initialized);
        return ule;
    }

    /**
     * Restarts the RTS and threads in it.
     */
    public static synchronized void restart() {
        // With assertions disabled, a call after the shutdown hook has run still reaches
        // restartJNI.
        assert !doneJVMShutdown;
        restartJNI();
    }

    /**
     * Shuts down the RTS entirely, unless the JVM is already shutting down.
     */
    public static synchronized void shutdown() {
        // Once the hook has unloaded the library, this is a no-op rather than a native call.
        if (!doneJVMShutdown) {
            shutdownJNI();
        }
    }

    /**
     * Checks if the RTS is available.
     *
     * @return true if the RTS is available
     */
    public static synchronized boolean isAvailable() {
        assert !doneJVMShutdown;
        return (isAvailableJNI());
    }

    /**
     * Written only by the shutdown hook, and read under the class lock by every lifecycle wrapper.
     */
    private static boolean doneJVMShutdown = false;

    /**
     * Holds the class lock, so it cannot interleave with a wrapper already in native code; the
     * flag is set before unloading, so callers that acquire the lock afterwards skip the native
     * calls.
     */
    private static synchronized void unloadOnJVMShutdown() {
        doneJVMShutdown = true;
        unloadJNI();
    }

    public static synchronized void waitUntilIdle() {
        if (!doneJVMShutdown) {
            waitUntilIdleJNI();
        }
    }

    public static synchronized boolean waitUntilIdle(long timeout, TimeUnit unit) throws InterruptedException {
        if (!doneJVMShutdown) {
            // TimeUnit.convert truncates: 1500 microseconds becomes 1 ms and 2 seconds becomes
            // 2000 ms. Values too large for a long are clamped to Long.MAX_VALUE.
            return waitUntilIdleJNI(TimeUnit.MILLISECONDS.convert(timeout, unit));
        }
        // After JVM shutdown the runtime counts as idle, so this returns true without waiting.
        return true;
    }

    public static native int getTotalSlots();

    public static native int getAllocatedSlots();

    public static native int getBusySlots();

    public static native int getIdleSlots();

    public static native int getLowestPriority();

    public static native int getHighestPriority();

    static native void setSchedulerNotificationReceiverJNI(boolean on);

    /**
     * The old receiver is told to stop before the field is replaced, which ends its delivery
     * thread. Native notifications are then switched on or off to match; passing null turns them
     * off.
     */
    public static void setSchedulerNotificationReceiver(SchedulerNotificationReceiver receiver) {
        if (schedulerNotificationReceiver != null) {
            schedulerNotificationReceiver.stopDelivery();
        }
        schedulerNotificationReceiver = receiver;
        setSchedulerNotificationReceiverJNI(receiver != null);
    }

    private static SchedulerNotificationReceiver schedulerNotificationReceiver;

    /**
     * Rebuilt for each notification. schedListClear allocates a fresh list, so a list already
     * handed to a receiver is not changed by later updates.
     */
    private static ArrayList<JobInfo> currentSchedulerList = null;

    /* Called back from native code to clear the table. */
    private static void schedListClear(int max) {
        // max only sizes the initial capacity; more entries still fit.
        currentSchedulerList = new ArrayList<>(max);
    }

    /* Called back from native code to add an entry to the table. */
    private static void schedListAdd(long job, int state, int numThreads) {
        // Needs schedListClear to have run first, since currentSchedulerList starts out null.
        JobInfo info = new JobInfo(Job.fromNativeJob(job), JobState.getByValue(state), numThreads);
        currentSchedulerList.add(info);
    }

    /* Called back from native code after the table is updated. */
    private static void schedListDone() {
        // With no receiver registered, the list that was built is simply dropped.
        if (schedulerNotificationReceiver != null) {
            schedulerNotificationReceiver.doDeliver(currentSchedulerList);
        }
    }

    //------------------------------------------------------------------------
    // LoggingReceiver
    //
    // Implements the call back from native code to the application supplied receiver.
    //------------------------------------------------------------------------

    private static LoggingReceiver applicationLoggingReceiver;

    static native void setLoggingReceiverJNI(boolean on);

    /**
     * A null receiver turns the native logging callback off.
     */
    static void setLoggingReceiver(LoggingReceiver receiver) {
        applicationLoggingReceiver = receiver;
        setLoggingReceiverJNI(receiver != null);
    }

    /**
     * kind is mapped through LoggingKind.getByValue; us and ms are passed on unchanged.
     */
    private static void logMessageUpcall(int kind, long us, long ms, String msg) {
        // The receiver is read once: one cleared while this upcall was under way drops the message.
        LoggingReceiver receiver = applicationLoggingReceiver;
        if (receiver != null) {
            receiver.deliver(LoggingKind.getByValue(kind), us, ms, msg);
        }
    }

    //========================================================================

    private static void attachThread(long poolId) {
        // Called from native code with the pool's id; for example, poolId 3 names the thread
        // "Thread pool #3".
        Thread self = Thread.currentThread();
        // Give a thread attached from native code this library's class loader and a pool name.
        self.setContextClassLoader(RTS.class.getClassLoader());
        self.setName("Thread pool #" + poolId);
    }

    /**
     * Set by initialize through reflection, and left null if loading fails before that step.
     */
    static Unsafe unsafe = null;

    /**
     * System.loadLibrary maps this name to the platform file name, such as librts.so on Linux or
     * librts.dylib on macOS.
     */
    static String RTSLibraryName = "rts";

    static boolean _usingJNI = true;

    public static boolean usingJNI() {
        return _usingJNI;
    }

    /**
     * Only the exact os.name "Mac OS X" gives dylib; every other OS gives so.
     */
    private static String getPlatformSuffix() {
        String platformSuffix;

        if (System.getProperty("os.name").equals("Mac OS X")) {
            platformSuffix = "dylib";
        } else {
            platformSuffix = "so";
        }
        return platformSuffix;
    }

    private static String getPlatform() {
        // Configuration.platformName wins when it is set to other than "default". Otherwise the name
        // is arch_os: amd64 on Linux gives "x86_64_Linux", and sparcv9 becomes "sparc" followed by
        // "_" and the OS name.
        String platformName = Configuration.platformName;

        if (platformName == null || platformName.equals("default")) {
            String arch = System.getProperty("os.arch");
            if (arch.equals("amd64")) {
                arch = "x86_64";
            }
            if (arch.equals("sparcv9")) {
                arch = "sparc";
            }
            String os = System.getProperty("os.name");
            if (os.equals("Mac OS X")) {
                os = "Darwin";
            }
            platformName = arch + "_" + os;
        }
        return platformName;
    }

    /**
     * The library path is tried first. On failure the resource /native/<platform>/librts.<suffix>
     * is used instead; on amd64 Linux that is /native/x86_64_Linux/librts.so. It is copied to a
     * temporary file and loaded by absolute path.
     */
    private static void loadNativeLibrary() {
        try {
            System.loadLibrary(RTSLibraryName);
        } catch (UnsatisfiedLinkError ule) {
            try {
                String path = "/native/" + getPlatform() + "/librts." + getPlatformSuffix();

                InputStream in = RTS.class.getResourceAsStream(path);
                if (in == null) {
                    // The message carries both the missing resource path and the original link
                    // error.
                    throw new UnsatisfiedLinkError("Failed to load resource " + path + " or " + ule);
                } else {
                    File tmp = null;
                    OutputStream out = null;
                    try {
                        tmp = File.createTempFile("librts", ".so");
                        // Only the file is removed at exit; a library already loaded from it stays
                        // in use for the rest of the run.
                        tmp.deleteOnExit();
                        out = new FileOutputStream(tmp);
                        byte[] buffer = new byte[16 * 1024];
                        // Copies in 16 KiB chunks until read returns -1 at end of stream.
                        for (int len; (len = in.read(buffer)) != -1;) {
                            out.write(buffer, 0, len);
                        }
                    } finally {
                        // Both streams are closed in finally, so the copy is complete and flushed
                        // before System.load reads the file.
                        in.close();
                        if (out != null) {
                            out.close();
                        }
                    }

                    System.load(tmp.getAbsolutePath());
                }
            } catch (java.io.IOException e) {
                // I/O failures are rethrown as UnsatisfiedLinkError, so the single catch in
                // initialize records them the same way as link failures.
                throw new UnsatisfiedLinkError("Failed loading from JAR (" + e + ") or " + ule);
            }
        }
    }

    private static boolean initialized = false;

    private static UnsatisfiedLinkError ule;

    /**
     * Synchronized and guarded by initialized: repeated calls after a successful load do nothing,
     * while calls after a failure retry the whole load.
     */
    static synchronized void initialize() {

        //
        // Loads the native library unless already initialized; a failure
        // is recorded in ule.
        //

        if (!initialized) {

            try {

                // If this throws, the shutdown hook is not registered and no Unsafe lookup
                // happens.
                loadNativeLibrary();

                /* Unloads the RTS library when the JVM exits. After that, no further
                 * RTS activity is allowed.
                 */
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        unloadOnJVMShutdown();
                    }
                });

                try {
                    // theUnsafe is the private static singleton field of Unsafe; reading it by
                    // reflection needs setAccessible.
                    Field f = Unsafe.class.getDeclaredField("theUnsafe");
                    f.setAccessible(true);
                    unsafe = (Unsafe) f.get(null);
                } catch (NoSuchFieldException | SecurityException |
                        IllegalArgumentException | IllegalAccessException e) {
                    throw new UnsatisfiedLinkError("Could not access sun.misc.unsafe " + unsafe);
                }

                // Set only after every step has succeeded.
                initialized = true;
                ule = null;

            } catch (UnsatisfiedLinkError uleLocal) {
                // The error is stored rather than thrown, so class initialization still completes;
                // callers check isSupported or getUnsatisfiedLinkError.
                initialized = false;
                ule = uleLocal;
            }
        }
    }

    // Initialize at class load
    static {
        // Runs once, when RTS is first initialized, before any of its static methods can be used.
        initialize();
    }

}
