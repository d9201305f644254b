package com.oracle.rts;

/**
 * Holds only the name; each subclass's build() decides how its SchedulingClass is made.
 */
public abstract class SchedulingClassBuilder {

    protected SchedulingClassBuilder(String name) {
        this.name = name;
    }

    /**
     * Returns the name of this scheduling class.
     */
    public String getName() {
        return name;
    }

    /**
     * Makes a SchedulingClass based on the particular type of builder.
     */
    public abstract SchedulingClass build();

    protected String name;

}
