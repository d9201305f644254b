/*
 * Receives segments of a long index range. Implementors need only the two-argument doSegment; the
 * other hooks default to no per-thread state, and the object variants pass untyped state through
 * an unchecked cast.
 */
package com.oracle.rts;

@SuppressWarnings("unchecked")
interface LongPairConsumer<T> { 
default T threadInit() {
   return null;
}
   void doSegment(long start, long end);
   default void doSegment(long start, long end, T t) {
     doSegment(start,end);
   };
   default void threadEnd(T t){};

   default void doSegmentWithObject(long start, long end, Object t){
     doSegment(start,end,(T)t);
   }
   default void threadEndWithObject(Object t){
     threadEnd((T)t);
   }

}
