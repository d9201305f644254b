package com.oracle.rts;

/** Configuration class to set additional options for the runtime.
 * Most methods are only additive flags. Calling method with either true or false enable or disable them in the runtime.
 * All options have to be set before starting any work in the the runtime
 */
public class Configuration {
    /**
     * This class holds only static settings and cannot be instantiated. Most setters forward
     * straight to the runtime and must be called before any work starts.
     */
    private Configuration() {
    }

    /** Override the Java platform when starting up the runtime.
     * Some improvements that required to run scalably become available only on supporting platforms.
     * On an unsupported platform (for example non-Linux platforms), by overriding the platform, they can be made available.
     * This may cause severe or unpredictable performance degradations.
     * @param p Platform identifier:
     * linux, win32, sunos5, solaris, mac, darwin, unknown, default.
     *	       
     * overrideJavaPlatform("default") restores the behavior to the default behavior based on the host platform.
     */
    public static void overrideJavaPlatform(String p) {
	// The name is only stored in platformName; this call itself passes nothing to the runtime.
	platformName = p;
    }

    /** Use a thread pool of this kind.
     *  If not set, use the default thread pool.
     */
    public static void setThreadPool(ThreadPoolKind kind) { RTS.setThreadPoolJNI(kind.getValue()); }

    /** The policy by which jobs are scheduled to the available hardware by default.
     */
    public static void setThreadSchedulingPolicy(String policy) { RTS.setThreadSchedulingPolicyJNI(policy); }

    /** Number of threads of the PThreadPool.
     *  If this is not set in the default thread pool kind, it will default to the number of HPUS in the machine.
     */
    public static void setPThreadPoolSize(int size) { RTS.setPThreadPoolSizeJNI(size); }
    
    /** Number of threads per job for the IO scheduling class for the ThreadPerJobThreadPool.
     *  Defaults to zero which will cause a fallback to thread-per-task
     */
    public static void setIOThreadsPerJob(int threadsPerJob) { RTS.setIOThreadsPerJobJNI(threadsPerJob); }

    /** Override the number of cores per socket.
     * This is particularly useful on virtual machines where the actual number of cores per socket
     * sometimes does not reflect the underlying hardware.
     */
    public static void overrideCoresPerSocket(int cores) { RTS.overrideCoresPerSocketJNI(cores); };
    
    /** Override initial memory placement policies, synchronizing with thread affinity policies, and using first-touch.
     * On some JVMs, using this could cause severe performance slowdowns.
     * Also, on some JVMs, by not overriding, memory placement policies need to be set manually prior to invoking the JVM.
     */
    public static void overrideMemoryPlacement(boolean flag) { RTS.overrideMemoryPlacementJNI(flag); }

    /** Show warnings */
    public static void showWarnings(boolean flag) { RTS.showWarningsJNI(flag); }

    /** Show logging messages */
    public static void showLogging(boolean flag) { RTS.showLoggingJNI(flag); }

    /** Show debugging messages */
    public static void showDebug(boolean flag) { RTS.showDebugJNI(flag); }

    /** Show hints about valid environment variables at the end of the execution */
    public static void showEnvironment(boolean flag) {  RTS.showEnvironmentJNI(flag); }

    /** Show timers (never, always, standalone, frames only, etc.)
     */
    public static void showProfiling(ProfilingKind kind) { RTS.showProfilingJNI(kind.getValue()); }

    /** Log the start and end of the named loop */
    public static void markLoopForProfiling(String name) { RTS.markLoopForProfilingJNI(name); }

    /** Show the number of allocations performed by the runtime by the different modules. */
    public static void showAllocations(boolean flag) { RTS.showAllocationsJNI(flag); }

    /** Select the performance counters, if supported. */
    public static void selectPerformanceCounters(String name) { RTS.selectPerformanceCountersJNI(name); }

    /** Select the region performance counters */
    public static void selectRegionPerformanceCounters(String name) { RTS.selectRegionPerformanceCountersJNI(name); }

    /** Select the native library to support perfcounters
     * 0 = JNI, 1 = PAPI, 2 = PCM, Others?
     */
    public static void selectPerformanceCountersLibrary(int lib) { RTS.selectPerformanceCountersLibraryJNI(lib); }
    
    /** Select the PCM perfcounter codes to show
     * 0 = none, 1 = L2 cache miss codes, Others?
     */
    public static void selectPerformanceCountersPCMShowCodes(int codes) { RTS.selectPerformanceCountersPCMShowCodesJNI(codes); }
    
    /** Select the perf counters events for job regions to be triggers for flipping
     * For PCM, the options are:
     * 0 = sample every second the performance counters
     * 1 = sample on parallel loops of the perf counters
     * 2 = sample on job ends of the perf counters
     */
    public static void selectPerformanceCountersJobRegions(int regions) { RTS.selectPerformanceCountersJobRegionsJNI(regions); }
    
    /** Select showing all stats for performance counters
     * 0 = show aggregates
     * 1 = show socket stats
     * 2 = show core stats
     * 3 = show all stats
     */
    public static void selectPerformanceCountersShowStats(int stats) { RTS.selectPerformanceCountersShowStatsJNI(stats); }

    /** Show the scheduler state for timing the execution */
    public static void showSchedulerState(boolean flag) { RTS.showSchedulerStateJNI(flag); }

    /** Make an optimistic effort to help get repeatable execution in the runtime.
     * The output can be made, in theory, deterministic but profiling and debugging should be used wisely **/
    public static void showDeterministicOutput(boolean flag) { RTS.showDeterministicOutputJNI(flag); }
    /**
     * The runtime is asked on every call. BulkAllocation.toString() uses this to choose between
     * the sequence-number form and the hex address.
     */
    public static boolean showDeterministicOutput() { return RTS.showDeterministicOutputJNI(); }

    /** Set a logging receiver to process the logged messages.
     * Must be called before the configuration is final.
     * The logging receiver must support be thread safe */
    public static void setLoggingReceiver(LoggingReceiver receiver) {
	// The check runs only with assertions enabled. Without them, a receiver set after the
	// configuration is final is passed on unchecked.
	assert(RTS.isConfigurationFinalJNI() == false);
	RTS.setLoggingReceiver(receiver);
    }

    /** Enables a debug handler to dump the state of the current program */
    public static void enableDebugSignal(boolean flag) { RTS.enableDebugSignalJNI(flag); }

    /** Forces the program to wait indefinitely on exit.  Useful for debugging */
    public static void spinOnExit(boolean flag) { RTS.spinOnExitJNI(flag); }
    
    /** Fixes the threads used to run work from a Java main thread to the awake threads started by PThreadPool at startup */
    public static void fixThreadsUsedFromMain(boolean flag) { RTS.fixThreadsUsedFromMainJNI(flag); }

    /** Enables checks for invalidly set environment variables. */
    public static void checkUnusedEnvironment(boolean flag) { RTS.checkUnusedEnvironmentJNI(flag); }

    /** Parse environment variables at start up. */
    public static void readEnvironment(boolean flag) { RTS.readEnvironmentJNI(flag); }

    /** Returns true if the configuration is now final (and if setLoggingReceiver is invalid).
     */
    public static boolean isFinal() { return RTS.isConfigurationFinalJNI(); }

    /**
     * Package-private and null until overrideJavaPlatform is called.
     */
    static String platformName;
}
