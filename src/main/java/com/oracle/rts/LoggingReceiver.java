/*
 * Callback that is handed a logging kind, two long values and a message text.
 */
package com.oracle.rts;

public interface LoggingReceiver {

  void deliver(LoggingKind kind, long us, long ms, String message);

}
