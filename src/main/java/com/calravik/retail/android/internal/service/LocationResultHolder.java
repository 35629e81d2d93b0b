/*
 * Collects a location and a geofence list that may arrive on different threads and in either
 * order, and calls the callback once, when both are non-null. Both setters share one lock, so
 * storing a value, checking and calling happen as one step.
 */
package com.calravik.retail.android.internal.service;

import android.location.Location;

import com.calravik.retail.android.internal.core.model.Geofence;
import com.calravik.retail.android.internal.util.Observable;

import java.util.List;

class LocationResultHolder {

    interface Callback {
        void onReady(Observable<Location> location, List<Geofence> geofences);
    }

    private final Object lock = new Object();
    private final Callback callback;
    private boolean called = false;

    private Observable<Location> location;
    private List<Geofence> geofences;

    public LocationResultHolder(Callback callback) {
        this.callback = callback;
    }

    private void notifyIfReady() {
        // Any set after the callback has fired throws, so each holder serves one round; a null
        // value only leaves that slot waiting.
        if (called) {
            throw new IllegalStateException("Callback already called");
        } else if (location != null && geofences != null) {
            called = true;
            // The callback runs while the lock is held, on the thread of whichever setter
            // completed the pair.
            callback.onReady(location, geofences);
        }
    }

    public final void setLocation(final Observable<Location> location) {
        synchronized (lock) {
            this.location = location;
            notifyIfReady();
        }
    }

    public final void setGeofences(final List<Geofence> geofences) {
        synchronized (lock) {
            this.geofences = geofences;
            notifyIfReady();
        }
    }
}
