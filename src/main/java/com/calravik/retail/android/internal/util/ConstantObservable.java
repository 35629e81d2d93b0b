package com.calravik.retail.android.internal.util;

import java.util.Objects;

/**
 * An Observable of a value that never changes; a null value is empty. Equal by value.
 */
public final class ConstantObservable<T> implements Observable<T> {
    private final T value;

    public ConstantObservable(T value) {
        // A null value makes this empty, and getOrElse then returns other.
        this.value = value;
    }

    @Override
    public boolean isEmpty() {
        return value == null;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public T getOrElse(T other) {
        return value == null ? other : value;
    }

    @Override
    public boolean equals(Object other) {
        // Two empty instances are equal.
        return other instanceof ConstantObservable && Objects.equals(value, ((ConstantObservable<?>) other).value);
    }

    @Override
    public int hashCode() {
        // This matches equals. An empty one hashes to 0.
        return Objects.hashCode(value);
    }
}
