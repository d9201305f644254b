package com.oracle.rts;

/**
 * Enumeration of allocation distribution types supported by the runtime.
 *
 * This is used in conjunction with MachineWrapper.newMemory(...) to specify a distribution
 * to allocate memory with.
 */
public enum AllocationDistribution {
  /** Allow the allocator to pick whatever distribution is best */
  DEFAULT_DISTRIBUTION(300),
  /** Allocate using all of a single level of the memory hierarchy */
  CLUSTER_DISTRIBUTION(301),
  /** Scatter the memory over multiple levels of the memory hierarchy */
  SCATTER_DISTRIBUTION(302);

  /**
   * getValue() returns this code, 300 to 302. The hundreds digit keeps distribution codes apart
   * from placement (100s) and access (200s) codes.
   */
  private int value;

  AllocationDistribution(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }
}
