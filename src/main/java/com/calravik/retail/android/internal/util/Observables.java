/*
 * Empty observables are ConstantObservables of null, equal to each other.
 */
package com.calravik.retail.android.internal.util;

public final class Observables {
    private Observables() {
    }

    public static <T> Observable<T> empty() {
        return new ConstantObservable<>(null);
    }
}
