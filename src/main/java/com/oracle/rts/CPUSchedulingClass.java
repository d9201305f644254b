/*
 * Copies a builder's settings and registers them with the native runtime, storing the returned id
 * in the inherited field.
 */
package com.oracle.rts;

public class CPUSchedulingClass extends SchedulingClass {

    /**
     * Both bounds are fetched from the runtime once, when the class is initialized.
     */
    public static int LOWEST_PRIORITY = RTS.getLowestPriority();
    public static int HIGHEST_PRIORITY = RTS.getHighestPriority();

    public CPUSchedulingClass(CPUSchedulingClassBuilder builder) {
	name = builder.getName();
	weight = builder.getWeight();
	priority = builder.getPriority();
	minSlotsPerJob = builder.getMinSlotsPerJob();
	cap = builder.getSchedulingCap();

	long capAddress = 0;
	// A null cap is passed to the runtime as address 0.
	if (cap != null) {
	    capAddress = cap.capNative;
	}
	
	id = RTS.defineCPUSchedulingClassJNI(name, weight, priority, minSlotsPerJob, capAddress);
    }

    public SchedulingCap getSchedulingCap() {
	return cap;
    }
    
    public int getWeight() {
	return weight;
    }

    public int getPriority() {
	return priority;
    }
    
    public int getMinSlotsPerJob() {
	return minSlotsPerJob;
    }
    
    private SchedulingCap cap;
    private int weight;
    private int priority;
    private int minSlotsPerJob;
}
