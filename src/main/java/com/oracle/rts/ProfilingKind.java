/*
 * Profiling output modes, each with a fixed int code.
 */
package com.oracle.rts;

public enum ProfilingKind {
   NONE(0),
   TXT(1);
   
   private int value;
   
   ProfilingKind(int value) {
      this.value = value;
   }
   
   public int getValue() {
      return value;
   }
}
