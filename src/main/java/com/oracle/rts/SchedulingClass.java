package com.oracle.rts;

/**
 *
 * The <code>SchedulingClass</code> class is a type of scheduling policy that
 * can be associated with jobs and computations.
 */
public abstract class SchedulingClass {

    /**
     * Returns the name of this scheduling class.
     */
    public String getName() {
        return name;
    }

    protected SchedulingClass() {
    }

    /**
     * Returns the ID of this scheduling class.
     */
    public int getId() {
        return id;
    }

    protected String name;
    /**
     * Subclasses set name and id; until then they are null and 0. id is what
     * setDefaultSchedulingClass passes to the RTS.
     */
    protected int id;

}
