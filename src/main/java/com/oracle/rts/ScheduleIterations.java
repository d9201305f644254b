package com.oracle.rts;

/**
 * The <code>ScheduleIterations</code> enum specifies how a parallel region is to pay attention to the
 * data being touched by threads. This can help avoid repeatedly moving data around in a NUMA machine and
 * thus offer performance benefits.
 * 
 */
public enum ScheduleIterations {

    /**
     * Distribute iterations without regard to what data is being touched.
     */
    UNCONSTRAINED(0),

    /**
     * Assign iterations to threads so that iteration <code>i</code> runs on the same thread over different
     * repetitions in a parallel region.
     */
    WITH_DATA(1);

    /**
     * getValue supplies the number that TagContext.scheduleIterations passes to the RTS:
     * UNCONSTRAINED is 0 and WITH_DATA is 1.
     */
    ScheduleIterations(int value) {
        this.value = value;
    }

    private int value;

    public int getValue() {
        return value;
    }
}
