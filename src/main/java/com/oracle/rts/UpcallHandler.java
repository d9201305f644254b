/*
 * A Runnable that drives one thread's share of a loop. It gets per-thread state from threadInit
 * and asks the runtime for batches until none remain. Each batch's start and end go to doSegment,
 * and threadEnd follows. Errors and runtime exceptions are stored in a lazily created,
 * synchronized collection rather than escaping run, and raiseExceptions rethrows them later.
 */
package com.oracle.rts;

class UpcallHandler<T> implements Runnable {
  private ExceptionCollection exceptions;
  private LongPairConsumer<T> body;

  UpcallHandler(LongPairConsumer<T> body) {
    this.body = body;
  }

  @Override
  public void run() {
    try {
      T ts = this.body.threadInit();
      WorkRequest request = new WorkRequest();

      // Batch-bound addresses are computed once, then reread with Unsafe after each getNextBatch
      // fills them.
      long start_addr = request.nativeWorkRequest + WorkRequest.batchStartOffset;
      long end_addr =   request.nativeWorkRequest + WorkRequest.batchEndOffset;
      try {
        while (WorkRequest.getNextBatch(request.nativeWorkRequest)) {
          long start = RTS.unsafe.getLong(start_addr);
          long end =   RTS.unsafe.getLong(end_addr);
          this.body.doSegment(start, end, ts);
        }
      } finally {
        request.deallocate();
      }
      this.body.threadEnd(ts);
    } catch (Error e) {
      addException(e);
    } catch (RuntimeException e) {
      addException(e);
    }
  }

  private synchronized void addException(RuntimeException e) {
    if (null == this.exceptions) this.exceptions = new ExceptionCollection();
    this.exceptions.addException(e);
  }

  private synchronized void addException(Error e) {
    if (null == this.exceptions) this.exceptions = new ExceptionCollection();
    this.exceptions.addException(e);
  }

  void raiseExceptions() {
    if (null != this.exceptions) exceptions.rethrow();
    // Cancellation is checked even when no exception was collected.
    Job.cancellationPoint("Cancelled at end of loop");
  }
}
