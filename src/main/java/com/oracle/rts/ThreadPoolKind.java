/*
 * Thread pool kinds with fixed integer codes for the runtime.
 */
package com.oracle.rts;

public enum ThreadPoolKind {
  OPENMP(0),
  PTHREAD(1)
  ;

  private int value;

  ThreadPoolKind(int value) { this.value = value; }
  public int getValue() { return value; }
}
