package com.oracle.rts;

/**
 * Enumeration of allocation placement sites supported by the runtime.
 *
 * This is used in conjunction with MachineWrapper.newMemory(...) to specify a placement
 * site to associate the newly allocated memory with.
 */
public enum AllocationPlacement {
  /** Allow the allocator to pick whatever placement is best */
  DEFAULT_PLACEMENT(100),
  /** Set the affinity to the current caller */
  CALLER_PLACEMENT(101),
  /** Set the affinity to the current job */
  JOB_PLACEMENT(102),
  /** Set the affinity to the machine */
  MACHINE_PLACEMENT(104);

  /**
   * There is no 103 because MACHINE_PLACEMENT is 104. Treat these as fixed codes, never as
   * ordinals or as a contiguous range.
   */
  private int value;

  AllocationPlacement(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }
}
