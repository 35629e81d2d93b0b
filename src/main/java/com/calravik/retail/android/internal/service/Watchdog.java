package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.util.LocationRequest;

/**
 * Restarts location updates that went quiet.
 */
public interface Watchdog {
    void schedule();
    /**
     * locationRequest is called back once the check is done.
     */
    void check(LocationRequest locationRequest);
    void cancel();
}
