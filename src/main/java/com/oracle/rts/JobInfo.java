package com.oracle.rts;

/** Class to aggregate information about jobs **/
public class JobInfo {
    /**
     * Values are fixed at construction; no method in this class changes them.
     */
    JobInfo(Job job, JobState jobState, int numThreads) {
	this.job = job;
	this.jobState = jobState;
	this.numThreads = numThreads;
    }

    /** Job associated with this information */
    public Job getJob() { return job; }

    /** Job state associated with this information */
    public JobState getJobState() { return jobState; }

    /** Number of threads associated with this information */
    public int getNumThreads() { return numThreads; }

    @Override
    public String toString() {
	return "job=" + job + " state=" + jobState + " num_threads=" + numThreads; 
    }

    Job job;
    JobState jobState;
    int numThreads;
}
