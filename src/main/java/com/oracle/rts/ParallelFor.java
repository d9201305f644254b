/*
 * Static entry points that run loops over long or int ranges, with an optional step, in parallel
 * through the native runtime. Each form turns the range into step counts 0..n, wraps the work in a
 * LongPairScaler and an UpcallHandler, and passes that to RTS.parallelLoopJNI, inside
 * TagContext.run when a context is given. It then calls raiseExceptions on the handler. The list
 * form joins several loops into one range.
 */
package com.oracle.rts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

public class ParallelFor {

  public static <T> void foreach(ForEachLongGeneric<T> feg) {
    foreach(feg, null);
  }

  public static <T> void foreach(ForEachIntGeneric<T> feg) {
    foreach(feg, null);
  }

  public static <T> void foreach(ForEachIntGeneric<T> feg, TagContext tc) {
    int appStart = feg.getStart();
    int appEnd = feg.getEnd();
    int appStep = feg.getStep();
    LongPairScaler<T> scaler = new LongPairScaler<>(appStart, appEnd, appStep, feg);

    UpcallHandler<T> uch = new UpcallHandler<>(scaler);
    long start = 0;
    // Number of steps, rounded up: start 0, end 10, step 3 gives (10 + 2) / 3 = 4 steps, for
    // indices 0, 3, 6 and 9.
    long end = (appEnd + appStep - 1 - appStart) / appStep;


    if (tc != null)
      tc.run(() -> {
        RTS.parallelLoopJNI(start, end, uch);
      });

    else
      RTS.parallelLoopJNI(start, end, uch);
    // Must follow the native call, so the handler's exception step runs on the calling thread once
    // the loop has returned.
    uch.raiseExceptions();

  }

  public static <T> void foreach(ForEachLongGeneric<T> feg, TagContext tc) {

    long appStart = feg.getStart();
    long appEnd = feg.getEnd();
    long appStep = feg.getStep();
    LongPairScaler<T> scaler = new LongPairScaler<>(appStart, appEnd, appStep, feg);

    UpcallHandler<T> uch = new UpcallHandler<>(scaler);
    long start = 0;
    long end = (appEnd + appStep - 1 - appStart) / appStep;

    if (tc != null)
      tc.run(() -> {
        RTS.parallelLoopJNI(start, end, uch);
      });

    else
      RTS.parallelLoopJNI(start, end, uch);
    uch.raiseExceptions();
  }

  /**
   * Binary search over the ascending start offsets. It returns the index of target if present,
   * else the index of the largest offset below target, or -1 when target precedes them all.
   * Offsets 0, 5, 12 with target 7 end with start = 2, end = 1, and the search returns 1.
   */
  private static int searchLessOrEqualUnifiedIndex(long target, ArrayList<Long> unifiedIndex) {
    int start = 0;
    int end = unifiedIndex.size() - 1;
    while (start <= end) {
      int mid = start + (end - start) / 2;
      if (unifiedIndex.get(mid) < target)
        start = mid + 1;
      else if (unifiedIndex.get(mid) > target)
        end = mid - 1;
      else
        return mid;
    }
    if (end < 0)
      return -1;
    assert (start > end);
    return end;
  }

  /**
   * Places the step ranges of all loops one after another in one range of length unifiedLength.
   * unifiedIndex holds each non-empty loop's start offset, at the same position as its scaler in
   * unifiedForEachList.
   */
  public static void foreach(List<? extends ForEachGeneric<?>> fegList, TagContext tc) {
    ArrayList<Long> unifiedIndex = new ArrayList<>(fegList.size());
    ArrayList<LongPairScaler<?>> unifiedForEachList = new ArrayList<>(fegList.size());
    Long unifiedLength = 0L;

    for (int i = 0; i < fegList.size(); i++) {

      ForEachGeneric<?> feg = fegList.get(i);
      long appStart = feg.getAppStart();
      long appEnd = feg.getAppEnd();
      long appStep = feg.getAppStep();
      LongPairScaler<?> scaler = new LongPairScaler<>(appStart, appEnd, appStep, feg);
      // A loop whose appEnd is not above appStart gets no entry, so it never sees threadInit or
      // threadEnd.
      if (appEnd > appStart) {
        long start = 0;
        long end = (appEnd + appStep - 1 - appStart) / appStep;
        unifiedForEachList.add(scaler);
        unifiedIndex.add(unifiedLength);
        // Checked before adding, so the running total raises ArithmeticException instead of
        // wrapping past Long.MAX_VALUE.
        if (Long.MAX_VALUE - unifiedLength < end - start)
          throw new ArithmeticException("Unified length of foreach list is over the maximum value " + Long.MAX_VALUE + ".");
        unifiedLength += end - start;
      }
    }

    // The state from threadInit is a map from each scaler to the state that scaler's own
    // threadInit returned, created on first use.
    ForEachLongGeneric<HashMap<LongPairScaler<?>, Object>> unifiedForEach = new ForEachLongGeneric<HashMap<LongPairScaler<?>, Object>>(unifiedLength) {

      @Override
      public HashMap<LongPairScaler<?>, Object> threadInit() {
        return new HashMap<>();
      }

      @Override
      public void doSegment(long start, long end, HashMap<LongPairScaler<?>, Object> t) {
        // A segment [start, end) may span several loops; its first and last loops are found from
        // start and end - 1. Offsets 0, 5, 12 with segment [3, 14) give loops 0 through 2.
        int startIndex = ParallelFor.searchLessOrEqualUnifiedIndex(start, unifiedIndex);
        int endIndex = ParallelFor.searchLessOrEqualUnifiedIndex(end - 1, unifiedIndex);
        for (int i = startIndex; i <= endIndex; i++) {
          LongPairScaler<?> scaler = unifiedForEachList.get(i);
          Object t2;
          if (t.containsKey(scaler)) {
            t2 = t.get(scaler);
          } else {
            t2 = scaler.threadInit();
            t.put(scaler, t2);
          }
          long localStart = 0;
          // Bounds are relative to loop i's offset, and only the first loop's start is raised.
          // localEnd may run past the loop's length, which the scaler's clamp to appEnd absorbs.
          // In the example, loop 0 gets [3, 14), loop 1 [0, 9) and loop 2 [0, 2).
          long localEnd = end - unifiedIndex.get(i);
          if (i == startIndex)
            localStart += start - unifiedIndex.get(i);
          scaler.doSegmentWithObject(localStart, localEnd, t2);
        }
      }

      @Override
      public void threadEnd(HashMap<LongPairScaler<?>, Object> t) {
        // Ends only the states this map created, so loops this state object never touched get no
        // threadEnd call.
        for (Map.Entry<LongPairScaler<?>, Object> e : t.entrySet())
          e.getKey().threadEndWithObject(e.getValue());
      }

    };

    if (tc != null) {
      foreach(unifiedForEach, tc);
    } else {
      foreach(unifiedForEach);
    }

  }

  public static void foreach(List<? extends ForEachGeneric<?>> fegList) {
    foreach(fegList, null);
  }

  public static void parallelFor(long start, long end, LongConsumer action, TagContext tc) {
    // With a unit step no scaler is needed, since the segment bounds already are the caller's
    // indices.
    UpcallHandler<Void> uch = new UpcallHandler<Void>((long start1, long end1) -> {
      for (long i = start1; i < end1; i++) {
        action.accept(i);
      }
    });
    if (tc != null) {
      tc.run(() -> {
        RTS.parallelLoopJNI(start, end, uch);
      });
    } else
      RTS.parallelLoopJNI(start, end, uch);
    uch.raiseExceptions();
  }

  public static void parallelFor(int start, int end, IntConsumer action, TagContext tc) {
    UpcallHandler<Void> uch = new UpcallHandler<Void>((long start1, long end1) -> {
      for (int i = (int) start1; i < (int) end1; i++) {
        action.accept(i);
      }
    });
    if (tc != null) {
      tc.run(() -> {
        RTS.parallelLoopJNI(start, end, uch);
      });
    } else
      RTS.parallelLoopJNI(start, end, uch);
    uch.raiseExceptions();
  }
  public static void parallelFor(long start, long end, LongConsumer action) {
    parallelFor(start, end, action, null);
  }

  public static void parallelFor(int start, int end, IntConsumer action) {
    parallelFor(start, end, action, null);
  }

  public static void parallelFor(long start, long end, long step, LongConsumer action, TagContext tc) {
    // The scaler has already mapped the counts onto step-aligned indices, so this walks each
    // segment by step; [10, 22) with step 4 visits 10, 14 and 18.
    LongPairConsumer<Void> doSegmentStep=new LongPairConsumer<Void>(){@Override public void doSegment(
        long start1,long end1)  {
      for (long i = start1; i < end1; i += step) {
        action.accept(i);
       
      }
    }};
    LongPairScaler<Void> ps=new LongPairScaler<Void>(start,end,step,doSegmentStep);
    UpcallHandler<Void> uch = new UpcallHandler<Void>(ps);

    long start1 = 0;
    // Steps rounded up: start 2, end 11, step 3 gives (11 + 3 - 1 - 2) / 3 = 3 counts, for indices
    // 2, 5 and 8.
    long end1 = (end + step - 1 - start) / step;
    if (tc != null) {
      tc.run(() -> {
        RTS.parallelLoopJNI(start1, end1, uch);
      });
    } else
      RTS.parallelLoopJNI(start1, end1, uch);
    uch.raiseExceptions();
  }

  public static void parallelFor(int start, int end, int step, IntConsumer action, TagContext tc) {
    LongPairConsumer<Void> doSegmentStep=new LongPairConsumer<Void>(){@Override public void doSegment(
        long start1,long end1)  {
      for (int i = (int) start1; i < (int) end1; i += step) {
        action.accept(i);
       
      }
    }};
    LongPairScaler<Void> ps=new LongPairScaler<Void>(start,end,step,doSegmentStep);
    UpcallHandler<Void> uch = new UpcallHandler<Void>(ps);
    long start1 = 0;
    long end1 = (end + step - 1 - start) / step;
    if (tc != null) {
      tc.run(() -> {
        RTS.parallelLoopJNI(start1, end1, uch);
      });
    } else
      RTS.parallelLoopJNI(start1, end1, uch);
    uch.raiseExceptions();
  }

  public static void parallelFor(long start, long end, long step, LongConsumer action) {
    parallelFor(start, end, step, action, null);
  }

  public static void parallelFor(int start, int end, int step, IntConsumer action) {
    parallelFor(start, end, step, action, null);
  }
}
