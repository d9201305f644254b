package com.oracle.rts;

/**
 * Memory allocation interface. Base class for any class that represents a memory block.
 */
public interface Allocation {
  /** Obtain the address of this memory block */
  long toLong();
}
