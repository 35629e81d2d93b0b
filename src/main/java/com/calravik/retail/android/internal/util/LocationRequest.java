package com.calravik.retail.android.internal.util;

/**
 * Called back once a location request, location update or watchdog check is complete.
 */
public interface LocationRequest {
    /**
     * Called once the work it was passed to has finished.
     */
    void onComplete();
}
