/*
 * Logging categories, each with a fixed int code; a table built when the class loads maps a code
 * back to its constant, and getByValue returns null for unknown codes.
 */
package com.oracle.rts;

import java.util.HashMap;
import java.util.Map;

public enum LoggingKind {

  DEBUG(0),
  LOG(1),
  STATE(2),
  CONFIGURATION(3),
  PROFILING(4),
  ALLOCATION(5),
  WARN(6),
  ERROR(7);

  private int value;
  private static Map<Integer, LoggingKind> map = new HashMap<Integer, LoggingKind>();

  static {
    for (LoggingKind t : LoggingKind.class.getEnumConstants())
      map.put(t.getValue(), t);
  }

  LoggingKind(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  static LoggingKind getByValue(int t) {
    return map.get(t);
  }
}
