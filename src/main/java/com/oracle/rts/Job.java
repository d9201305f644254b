package com.oracle.rts;

import java.lang.ref.WeakReference;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An asynchronous unit of work that is created with a thread pool and
 * submitted to run. The job is a monitor (internally through the native impl) which
 * allows the user to wait for the work to be terminated.
 */
public abstract class Job implements Runnable {
    
  /** Set the weight associated to the current job. */
  public static void setMyWeight(int weight) {
    RTS.setCurrentJobWeightJNI(weight);
  }
  
  /** Retrieve the job that was previously set as current job.
   *  The job will be empty if none has been set by a thread pool yet
   */
    public static Optional<Job> getCurrentJob() {
	// A zero native handle means there is no current job. A missing or already collected Java
	// object also gives empty; the asserts catch that case when enabled.
	long nativeJob = RTS.getCurrentJobJNI();
	if (nativeJob == 0) {
	    return Optional.empty();
	}
	// The map holds weak references so that it does not keep Job objects alive. finalize() removes
	// the entry.
	WeakReference<Job> ref = nativeJobs.get(nativeJob);
	assert(ref != null);
	if (ref == null) {
	    return Optional.empty();
	}
	Job job = ref.get();
	assert(job != null);
	if (job == null) {
	    return Optional.empty();
	}
	return Optional.of(job);
    }

  /** Converts a raw native job pointer to a job **/
  static Job fromNativeJob(long nativeJob) {
    WeakReference<Job> ref = nativeJobs.get(nativeJob);
    if (ref == null) {
        return null;
    } else {
        return ref.get();
    }
  }

    /**
     * The field initializer has already created nativeJob before this body runs, so the map key is
     * the new native handle.
     */
    public Job() {
      nativeJobs.put(nativeJob, new WeakReference<Job>(this));
    }

    /**
     * Removes the map entry before disposing the native job, then sets the handle to 0 so a
     * repeated call does nothing.
     */
    protected void finalize() {
	if (nativeJob != 0) {
	    nativeJobs.remove(nativeJob);
	    RTS.disposeJobJNI(nativeJob);
	    nativeJob = 0;
	}
    }

    /**
     * A native CANCELLED state with no stored throwable is recorded as a CancellationException.
     * Any stored throwable then reports as EXCEPTION, overriding the native state.
     */
    public JobState getCurrentState() {
	JobState stateResult;
	if (nativeJob == 0) {
	    assert(throwable == null);
	    stateResult = JobState.IDLE;
	} else {
	    JobState state = JobState.getByValue(RTS.getJobStateJNI(nativeJob));
	    if (throwable == null && state == JobState.CANCELLED) {
		assert(throwable == null);
		throwable = getCancellationException("Cancelled before starting");
	    }
	    if (throwable != null) {
		assert(state == JobState.SUCCEEDED || state == JobState.CANCELLED);
		state = JobState.EXCEPTION;
	    }
	    stateResult = state;
	}
	return stateResult;
    }

    public boolean isComplete() {
	JobState state = getCurrentState();
	return (state == JobState.SUCCEEDED || state == JobState.CANCELLED ||
		state == JobState.EXCEPTION);
    }

    /**
     * The Java body waits on this object until readyToStart is set after submitJobJNI returns, so
     * it never runs before submission completes. Exceptions are stored, not thrown.
     * javaJobComplete is set in finally, so waitForJob() always wakes.
     */
    public Job submit() {
	tags.run(() -> {
		RTS.submitJobJNI(nativeJob, new Runnable() {
			public void run() {
			    try {
			    synchronized(Job.this) {
				while(!readyToStart) {
				    Job.this.wait();
				}
				Job.this.javaJobStarted = true;
			    }
			    Job.this.run();
			    // A cancel that arrived while the body ran surfaces here as a
			    // CancellationException. It is stored like any other RuntimeException.
			    cancellationPoint("Cancelled at end of job");
			    } catch (InterruptedException e) {
			        Job.this.setThrowable(e);
			    } catch (Error e) {
				Job.this.setThrowable(e);
			    } catch (RuntimeException e) {
				Job.this.setThrowable(e);
			    } finally {
				synchronized(Job.this) {
				    javaJobComplete = true;
				    Job.this.notifyAll();
				}
			    }
			}
		    });
	     synchronized(this) {
		 assert(nativeJob != 0);
		 readyToStart = true;
		 this.notifyAll();
	     }
	    });
      return this;
    }

    private synchronized void waitForStartupSignal() throws InterruptedException {
      assert(nativeJob != 0);
      System.out.println("Wait " + nativeJob);
      while (!nativeJobs.contains(nativeJob)) {
        wait();
      }
    }
    
    private synchronized void sendStartupSignal() {
      notifyAll();
      System.out.println("Signalled " + nativeJob);
    }

    private void setThrowable(Throwable throwable) {
	this.throwable = throwable;
    }

    public Throwable getThrowable() {
	return throwable;
    }

    /**
     * Only legal once the job is complete. Error and RuntimeException are rethrown as they are.
     * InterruptedException, or any other type, is wrapped in an Error.
     */
    public void rethrow() {
	if (!isComplete()) {
	    throw new JobStateError("rethrow in state " + getCurrentState());
	}
	if (throwable != null) {
	    if (throwable instanceof Error) {
		throw (Error) throwable;
	    }
	    if (throwable instanceof RuntimeException) {
		throw (RuntimeException) throwable;
	    }
	    throw (new Error("Unexpected throwable " + throwable));
	}
    }
    
    /**
     * Cancelling the job running on this thread throws CancellationException at once, unless
     * cancellation is disabled.
     */
    public void cancel() {
	if (nativeJob == 0) {
	    throw(new Error("Cancelling job that was not submitted"));
	}
	RTS.cancelJobJNI(nativeJob);
	Optional<Job> currentJob = getCurrentJob();
	if (currentJob.isPresent() && currentJob.get() == this) {
	    cancellationPoint("Self-cancellation");
	}
    }
    
    public boolean isCancelled() {
	if (nativeJob != 0) {
	    return RTS.jobIsCancelledJNI(nativeJob);
	}
	return false;
    }

    public static boolean currentJobIsCancelled() {
	return RTS.currentJobIsCancelledJNI();
    }

    /**
     * Cancellation is re-enabled even if r throws, and one check follows, so a cancel requested
     * inside the region is delivered on exit. If r threw and the job is cancelled, the
     * CancellationException replaces r's exception.
     */
    public static void runWithoutCancellation(Runnable r) {
	try {
	    RTS.disableCancellationJNI();
	    r.run();
	} finally {
	    RTS.enableCancellationJNI();
	    cancellationPoint("Cancelled exiting no-cancellation region");
	}
    }

    static CancellationException getCancellationException(String msg) {
	return new CancellationException(msg);
    }
    
    static void cancellationPoint(String msg) {
	if (currentJobIsCancelled() && !RTS.cancellationDisabledJNI()) {
	    throw getCancellationException(msg);
	}
    }

    /** Waits for this job to complete. Once the native job is done, also waits on the Java object
	associated with the job until its Java body has finished. */
    public void waitForJob() throws InterruptedException {
	// Native completion can come before the Java finally block runs, so this also waits for
	// javaJobComplete. If the Java body never started, it does not wait.
	if (nativeJob == 0) {
	    throw new Error("Waiting for job that was not submitted");
	}
	RTS.waitForJobJNI(nativeJob);
	synchronized(this) {
	    if (javaJobStarted) {
		while (!javaJobComplete) {
		    this.wait();
		}
	    }
	}
    }
    
  /** Sets the scheduling class for the job.
   *  The scheduling class defines the scheduling domain for the job and how to schedule it
   */
    public Job setSchedulingClass(SchedulingClass sc) {
	// The same id goes to tags, which wraps submit(), and to the native job.
	tags.schedulingClass(sc.getId());
	RTS.setSchedulingClassJNI(nativeJob, sc.getId());
	return this;
    }

  /** Sets the name for the job.
   *  This is used for performance analysis and understading bottlenecks
   */
    public Job setJobName(String name) {
	tags.jobName(name);
	RTS.setJobNameJNI(nativeJob, name);
	return this;
    }
    
    TagContext tags = new TagContext();
    
    private volatile Throwable throwable;
    /**
     * Created together with the object, before the constructor body runs. It is 0 only after
     * finalize().
     */
    private long nativeJob = RTS.newJobJNI();
    /**
     * These three flags are read and written only while holding this Job's monitor.
     */
    private boolean readyToStart;
    private boolean javaJobStarted;
    private boolean javaJobComplete;
    
    private static ConcurrentHashMap<Long, WeakReference<Job>> nativeJobs = new ConcurrentHashMap<Long, WeakReference<Job>>();
}
