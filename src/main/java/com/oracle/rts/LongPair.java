/*
 * Plain mutable holder for two long fields, with no methods of its own.
 */
package com.oracle.rts;

class LongPair {
  long batchStart;
  long batchEnd;
}
