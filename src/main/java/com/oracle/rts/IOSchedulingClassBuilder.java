/*
 * Collects a name and a threads-per-job count, which defaults to 0, through a chaining setter.
 * build passes the builder to the IOSchedulingClass constructor.
 */
package com.oracle.rts;

public class IOSchedulingClassBuilder extends SchedulingClassBuilder {

    public IOSchedulingClass build() {
        return new IOSchedulingClass(this);
    }

    public IOSchedulingClassBuilder(String n) {
	super(n);
    }
    
    public IOSchedulingClassBuilder setThreadsPerJob(int tpj) {
	threadsPerJob = tpj;
	return this;
    }
    
    public int getThreadsPerJob() {
	return threadsPerJob;
    }
    
    private static final int DEFAULT_THREADS_PER_JOB = 0;
    
    private int threadsPerJob = DEFAULT_THREADS_PER_JOB;
}
