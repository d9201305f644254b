/*
 * Maps segments given as step counts back to the caller's index space, then forwards them and the
 * per-thread hooks to the wrapped consumer.
 */
package com.oracle.rts;

class LongPairScaler<T> implements LongPairConsumer<T> {
   long appStart;
   long appEnd;
   long appDelta;
   LongPairConsumer<T> base;

   LongPairScaler(long appStart, long appEnd, long appDelta, LongPairConsumer<T> base) {
      this.appStart = appStart;
      this.appEnd = appEnd;
      this.appDelta = appDelta;
      this.base = base;
   }

   LongPairScaler(ForEachGeneric<T> base) {
      this.appStart = base.getAppStart();
      this.appEnd = base.getAppEnd();
      this.appDelta = base.getAppStep();
      this.base = base;
   }

   long getAppStart() {
      return appStart;
   }

   long getAppEnd() {
      return appEnd;
   }

   long getAppStep() {
      return appDelta;
   }

   @Override
   public T threadInit() {
      return base.threadInit();
   }

   @Override
   public void threadEnd(T t) {
      base.threadEnd(t);
   }

   @Override
   public void doSegment(long start, long end) {
      // Step count k maps to appStart + k*appDelta, and the end is clamped to appEnd. With start
      // 10, end 25 and step 4, counts 0..4 map to 10 up to min(26, 25) = 25.
      base.doSegment(getAppStart() + start * getAppStep(), Math.min(getAppStart() + end * getAppStep(), getAppEnd()));
   }

   public void doSegment(long start, long end, T t) {
      base.doSegment(getAppStart() + start * getAppStep(), Math.min(getAppStart() + end * getAppStep(), getAppEnd()), t);
   }
};
