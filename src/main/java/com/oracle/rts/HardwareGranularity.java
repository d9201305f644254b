package com.oracle.rts;

/**
 * Enumeration of hardware granularities supported by this runtime
 */
public enum HardwareGranularity
{
    /**
     * Values rise with the size of the unit, from a hardware context (0) to a whole machine (3).
     */
    CONTEXT(0), // Hardware context
    CORE(1),    // Core
    SOCKET(2),  // Socket
    MACHINE(3); // Some shared memory machine

    private HardwareGranularity(int value)
    {
	this.value = value;
    }

    private int value;

    public int getValue() { return value; }
}
