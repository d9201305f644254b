/*
 * Copies the builder's name and threads per job, then registers them with the native runtime and
 * keeps the returned id.
 */
package com.oracle.rts;

public class IOSchedulingClass extends SchedulingClass {

    public IOSchedulingClass(IOSchedulingClassBuilder builder) {
	name = builder.getName();
	threadsPerJob = builder.getThreadsPerJob();
	
	id = RTS.defineIOSchedulingClassJNI(name, threadsPerJob);
    }
    
    public int getThreadsPerJob() {
	return threadsPerJob;
    }

    
    private int threadsPerJob;

}
