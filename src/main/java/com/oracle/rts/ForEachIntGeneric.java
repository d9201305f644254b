package com.oracle.rts;

/** Class defining a parallel loop over a range of integers.
 *
 * Extend this class to define your loop body in the (executorMethod)()
 * method. You can use getStart(), getEnd() and getStep() in your filter methods to get the range the corresponding filtered
 * executor method needs to work on
 */
public abstract class ForEachIntGeneric<T> extends ForEachGeneric<T> {
    /**
     * Constructs a field loop for the range [start,end) with the given step.
     */    
    public ForEachIntGeneric(int start, int end, int step) {
	this.start = start;
	this.end = end;
	this.step = step;
	// Checked after the fields are set. A zero or negative step throws. An empty range such as [5,
	// 3) is not rejected.
	if (this.step <= 0) {
	    throw new ArithmeticException("Step needs to be positive.");
	}
    }

    /**
     * Constructs a field loop for the range [start,end) with the step 1.
     */    
    public ForEachIntGeneric(int start, int end) {
	this(start, end, 1);
    }

    /**
     * Constructs a field loop for the range [0,end) with the step 1.
     */    
    public ForEachIntGeneric(int end) {
	this(0, end, 1);
    }

    /** This method is the entry point into each segment of work for the parallel loop.
     */
    public void doSegment(int start, int end) {};
    
    /** Do not override doSegment(long start, long end).
     * It forwards to doSegment(int, int). */
    public final void doSegment(long start, long end) {
	// The narrowing cast keeps only the low 32 bits, so 2^31 would become -2^31. Making this final
	// guarantees that long-based calls reach the int overloads.
	doSegment((int) start, (int) end);
    }
    
    /** This method is the entry point into each segment of work for the parallel loop.
     * By default it forwards to doSegment(int, int).
     */
    public void doSegment(int start, int end, T data) {
	doSegment(start, end);
    };
    
    /** Do not override doSegment(long start, long end, T data).
     * It forwards to doSegment(int, int, T). */
    public final void doSegment(long start, long end, T data) {
	// The same 32-bit narrowing applies here before data is passed on.
	doSegment((int) start, (int) end, data);
    }
    
    /** Returns the start index of the overall loop. */
    public int getStart() {
	return start;
    }      

    /** Returns the end index of the overall loop. */
    public int getEnd() {
	return end;
    }      
    
    /** Returns the step of the loop. */
    public int getStep() {
	return step;
    }

    /**
     * These widen the int bounds to long for ForEachGeneric; getStep() stays positive after
     * widening.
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
    
    int start;
    int end;
    int step;
}
