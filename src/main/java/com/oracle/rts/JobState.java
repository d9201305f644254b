package com.oracle.rts;

import java.util.HashMap;
import java.util.Map;

/** List of different states a job can be in with the runtime */
public enum JobState {
    /** The job has not been submitted */
    IDLE(0),
    /** The job is waiting to execute (finding free hardware contexts for job) */
    SUBMITTED(1),
    /** The job is currently executing */
    RUNNING(2),
    /** The job has terminated successfully */
    SUCCEEDED(3),
    /** A request for cancellation of the job has been made */
    CANCEL_REQUESTED(4),
    /** The job has terminated because it was cancelled. */
    CANCELLED(5),
    /** The job threw an exception and terminated. */
    EXCEPTION(6);

    /** Gets the value for a given enum value */
    public int getValue() { return value; }

    private JobState(int value) {
        this.value = value;
    }

    /** Gets the enum value for a given int value. */
    static JobState getByValue(int value) {
        return map.get(value);
    }

    private int value;
    private static Map<Integer, JobState> map = new HashMap<>();
    
    static {
        // Fills the lookup once, at class load, after all constants exist. Values must stay
        // unique, or a later constant replaces an earlier one in the map.
        for (JobState j : JobState.class.getEnumConstants()) {
            map.put(j.getValue(), j);
        }
    }
}
