/*
 * Wraps a runtime-side thread placement descriptor held as a long handle. Every instance gets its
 * handle from an RTS native call, and toString asks the runtime to render that handle.
 */
package com.oracle.rts;

public class ThreadPlacementSpec {
  private ThreadPlacementSpec(long rep) { this.rep = rep; }

  public static ThreadPlacementSpec oneThreadPer(HardwareGranularity g) {
    // Uses a logLimit of 1.
    return oneThreadPer(g, 1);
  }
  public static ThreadPlacementSpec oneThreadPer(HardwareGranularity g, int logLimit) {
    long rep = RTS.getThreadPlacementSpecOnePerJNI(g.getValue(), logLimit);
    return new ThreadPlacementSpec(rep);
  } 
  public static ThreadPlacementSpec nThreadsPer(HardwareGranularity g, int n) {
    long rep = RTS.getThreadPlacementSpecNPerJNI(g.getValue(), n);
    return new ThreadPlacementSpec(rep);
  }

  /**
   * These constants call into RTS during class initialization, so RTS must be ready before this
   * class is first used.
   */
  public static ThreadPlacementSpec onePerCore = oneThreadPer(HardwareGranularity.CORE);
  public static ThreadPlacementSpec onePerSocket = oneThreadPer(HardwareGranularity.SOCKET);
  public static ThreadPlacementSpec one = oneThreadPer(HardwareGranularity.MACHINE);
  public static ThreadPlacementSpec unconstrained = new ThreadPlacementSpec(RTS.getThreadPlacementSpecUnconstrainedJNI());

  @Override
  public String toString() {
    return RTS.threadPlacementRepToStringJNI(this.rep);
  }

  /**
   * Package-private, so the raw handle reaches RTS without being exposed to callers.
   */
  long getValue() { return this.rep; }

  long rep;
}
