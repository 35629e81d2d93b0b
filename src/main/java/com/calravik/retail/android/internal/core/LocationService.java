package com.calravik.retail.android.internal.core;

import android.content.Context;

import com.calravik.retail.android.internal.util.Observable;

/**
 * The client's view of the stored enabled state and location interval.
 */
public final class LocationService {
    private final Preferences preferences;

    public LocationService(Context context) {
        // Its own Preferences over the same "plot" file, so the service sees the values set here.
        this.preferences = new Preferences(context);
    }

    public Observable<Boolean> getEnabled() {
        // Empty when enabled was never stored.
        return preferences.getEnabled();
    }

    /**
     * Milliseconds; location updates are requested with it.
     */
    public void setLocationInterval(long interval) {
        preferences.setLocationInterval(interval);
    }

    public Observable<Long> getLocationInterval() {
        return preferences.getLocationInterval();
    }
}
