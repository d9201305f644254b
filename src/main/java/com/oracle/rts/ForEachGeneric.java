/*
 * Loop base whose start, end and step are read back as longs.
 */
package com.oracle.rts;

public abstract class ForEachGeneric<T> implements LongPairConsumer<T> {
    abstract long getAppStart();
    abstract long getAppEnd();
    abstract long getAppStep();
}
