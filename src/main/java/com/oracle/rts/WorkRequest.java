/*
 * Owns a 16-byte native buffer whose two 8-byte words hold the current batch's start and end. The
 * offsets are passed to allocateNative so that native code and UpcallHandler agree on the layout.
 */
package com.oracle.rts;

class WorkRequest {
  final static int batchStartOffset = 0;
  final static int batchEndOffset = 8;
  final static int nativeWorkRequestBytes = 16;

  WorkRequest() {
    this.nativeWorkRequest = allocateNative(batchStartOffset, batchEndOffset, nativeWorkRequestBytes);
  }

  void deallocate() {
    this.deallocateNative(this.nativeWorkRequest);
    // Zeroed after freeing so the field holds no stale native address.
    this.nativeWorkRequest = 0;
  }

  long nativeWorkRequest;

  native long allocateNative(int batchStartOffset, int batchEndOffset, int nativeWorkRequestBytes);
  native void deallocateNative(long nativeWorkRequest);

  static native boolean getNextBatch(long nativeWorkRequest);
}
