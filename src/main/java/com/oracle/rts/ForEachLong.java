package com.oracle.rts;

/** Class defining a parallel loop over a range of longs.
 *
 * Extend this class to define your loop body in the (executorMethod)()
 * method. You can use getStart(), getEnd() and getStep() in your filter methods to get the range the corresponding filtered
 * executor method needs to work on
 */
public abstract class ForEachLong extends ForEachLongGeneric<Object> {
    /**
     * Constructs a field loop for the range [start,end) with the given step.
     */    
    public ForEachLong(long start, long end, long step) {
	// The same rule as the int loop applies: a step of zero or less throws ArithmeticException.
	// ForEachLong(10) covers 0 through 9 with step 1.
	super(start, end, step);
    }

    /**
     * Constructs a field loop for the range [start,end) with the step 1.
     */    
    public ForEachLong(long start, long end) {
	this(start, end, 1L);
    }

    /**
     * Constructs a field loop for the range [0,end) with the step 1.
     */    
    public ForEachLong(long end) {
	this(0L, end, 1L);
    }


}
