package com.oracle.rts;

/**
 * The <code>SchedulingCap</code> class is used to define a scheduling cap 
 * by giving it a name and fixing the number of slots that it contains. 
 * 
 */
public class SchedulingCap {

    // Package-visible fields.
    String name;
    int numSlots;
    long capNative;

    /**
     * Constructs a SchedulingCap by passing it a name and a number of slots. 
     */
    public SchedulingCap(String name, int numSlots) {
        this.name = name;
        this.numSlots = numSlots;
        // Each construction calls into the RTS, so the library must be loaded. capNative keeps the
        // handle it returns.
        capNative = RTS.defineSchedulingCapJNI(this.name, this.numSlots);
    }

    /**
     * Accesses and returns the number of slots in a given SchedulingCap.
     */
    public int getNumSlots() {
        return numSlots;
    }
    

}
