package com.oracle.rts;

/** Class defining a parallel loop over a range of longs.
 *
 * Extend this class to define your loop body in the (executorMethod)()
 * method. You can use getStart(), getEnd() and getStep() in your filter methods to get the range the corresponding filtered
 * executor method needs to work on
 */
public abstract class ForEachLongGeneric<T> extends ForEachGeneric<T> {

    /**
     * Constructs a field loop for the range [start,end) with the given step.
     */    
    public ForEachLongGeneric(long start, long end, long step) {
	this.start = start;
	this.end = end;
	this.step = step;
	// A zero or negative step throws, after the fields are assigned. An empty or reversed range is
	// not rejected.
	if (this.step <= 0) {
	    throw new ArithmeticException("Step needs to be positive.");
	}
    }

    /**
     * Constructs a field loop for the range [start,end) with the step 1.
     */    
    public ForEachLongGeneric(long start, long end) {
	this(start, end, 1L);
    }

    /**
     * Constructs a field loop for the range [0,end) with the step 1.
     */    
    public ForEachLongGeneric(long end) {
	this(0L, end, 1L);
    }

    /** This method is the entry point into each segment of work for the parallel loop.
     */
    public void doSegment(long start, long end) {};
    
    /** Returns the start index of the overall loop. */
    public long getStart() {
	return start;
    }      

    /** Returns the end index of the overall loop. */
    public long getEnd() {
	return end;
    }      
    
    /** Returns the step of the loop. */
    public long getStep() {
	return step;
    }

    /**
     * These forward the long bounds unchanged. Unlike the int variant, no widening is needed.
     */
    long getAppStart() {
	return getStart();
    }

    long getAppEnd() {
	return getEnd();
    }

    long getAppStep() {
	return getStep();
    }
    
    long start;
    long end;
    long step;
}
