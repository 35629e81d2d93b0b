package com.calravik.retail.android.internal.util;

/**
 * An optional value: empty, or holding one value.
 */
public interface Observable<T> {
    boolean isEmpty();
    /**
     * Check isEmpty first, or use getOrElse.
     */
    T get();
    T getOrElse(T other);
}
