package com.oracle.rts;

/**
 * Enumeration of allocation access patterns supported by the runtime.
 *
 * This is used in conjunction with machine.newMemory(...) to specify an access pattern to allocate memory with.
 */
public enum AllocationAccesses {
  /**
   * Codes 200 to 203 are the values handed to the runtime. They stay in their own hundred, apart
   * from placement (100s) and distribution (300s).
   */
  DEFAULT_ACCESSES(200),
  SEQUENTIAL_ACCESSES(201),
  RANDOM_UNIFORM_ACCESSES(202),
  RANDOM_SKEWED_ACCESSES(203);

  private int value;

  AllocationAccesses(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }
}
