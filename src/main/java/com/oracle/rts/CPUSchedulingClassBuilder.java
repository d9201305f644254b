/*
 * Collects settings for a CPU scheduling class through chained setters. build hands the builder
 * itself to the CPUSchedulingClass constructor, which reads every value back through the getters.
 */
package com.oracle.rts;

public class CPUSchedulingClassBuilder extends SchedulingClassBuilder {

    
    public CPUSchedulingClass build() {
        return new CPUSchedulingClass(this);
    }

    public CPUSchedulingClassBuilder(String n) {
	super(n);
    }

    public SchedulingCap getSchedulingCap() {
	return cap;
    }
    
    public CPUSchedulingClassBuilder setSchedulingCap(SchedulingCap schedulingCap) {
	cap = schedulingCap;
	return this;
    }
    
    public int getWeight() {
	return weight;
    }
    
    public CPUSchedulingClassBuilder setWeight(int w) {
	weight = w;
	return this;
    }

    public int getPriority() {
	return priority;
    }
    
    public CPUSchedulingClassBuilder setPriority(int p) {
	priority = p;
	return this;
    }

    public int getMinSlotsPerJob() {
	return minSlotsPerJob;
    }
    
    public CPUSchedulingClassBuilder setMinSlotsPerJob(int minSlots) {
	minSlotsPerJob = minSlots;
	return this;
    }
    
    /**
     * Fields left unset keep these defaults, so build() with no setters yields weight 1, priority
     * 1, one minimum slot per job and no cap.
     */
    private static final int DEFAULT_WEIGHT = 1;
    private static final int DEFAULT_PRIORITY = 1;
    private static final int DEFAULT_MIN_SLOTS_PER_JOB = 1;
    
    private int weight = DEFAULT_WEIGHT;
    private int priority = DEFAULT_PRIORITY;
    private int minSlotsPerJob = DEFAULT_MIN_SLOTS_PER_JOB;
    private SchedulingCap cap = null;

}
