package com.oracle.rts;

/** Class defining a parallel loop over a range of integers.
 *
 * Extend this class to define your loop body in the (executorMethod)()
 * method. You can use getStart(), getEnd() and getStep() in your filter methods to get the range the corresponding filtered
 * executor method needs to work on
 */
public abstract class ForEachInt extends ForEachIntGeneric<Object> {

    /**
     * Constructs a field loop for the range [start,end) with the given step.
     */    
    public ForEachInt(int start, int end, int step) {
	// A step of zero or less makes the superclass throw ArithmeticException. The range is
	// half-open, so ForEachInt(5) covers 0 through 4.
	super(start, end, step);
    }

    /**
     * Constructs a field loop for the range [start,end) with the step 1.
     */    
    public ForEachInt(int start, int end) {
	this(start, end, 1);
    }

    /**
     * Constructs a field loop for the range [0,end) with the step 1.
     */    
    public ForEachInt(int end) {
	this(0, end, 1);
    }
}
