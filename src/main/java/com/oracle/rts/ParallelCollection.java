/*
 * Marker type that adds no members beyond those of Allocation.
 */
package com.oracle.rts;

public interface ParallelCollection extends Allocation {
}
