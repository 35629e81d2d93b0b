/*
 * Registers network-provider location updates, delivered through a PendingIntent that starts
 * PlotBackgroundService. An existing registration is reused unless a restart is asked for, and the
 * LocationRequest is signalled when done.
 */
package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.core.PendingIntentFactory;
import com.calravik.retail.android.internal.core.Preferences;
import com.calravik.retail.android.internal.util.LocationRequest;
import com.calravik.retail.android.internal.util.StringResources;

/**
 * Registers location updates with the LocationManager; each update starts the service with the
 * location_request action.
 */
public final class LocationRequester {
    static final String PROVIDER = LocationManager.NETWORK_PROVIDER;
    /**
     * Five minutes in milliseconds, 300000, used when no interval is stored.
     */
    private static final long DEFAULT_INTERVAL = 5 * 60 * 1000L;

    private final Context context;
    private final Preferences preferences;
    private final PendingIntentFactory pendingIntentFactory;
    private final LocationManager locationManager;

    public LocationRequester(Context context, Preferences preferences, PendingIntentFactory pendingIntentFactory) {
        this.context = context;
        this.preferences = preferences;
        this.pendingIntentFactory = pendingIntentFactory;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Requests updates with the stored interval when restart is set or none are requested yet.
     */
    public void requestLocationUpdates(LocationRequest locationRequest, boolean restart) {
        Intent intent = new Intent(StringResources.qualify(context, "plot.internal.location_request"), null, context, PlotBackgroundService.class);
        // FLAG_NO_CREATE only looks up a PendingIntent with request code 0 and an equal intent;
        // null means none exists yet, so updates are requested. With restart set, the lookup is
        // skipped.
        if (restart || pendingIntentFactory.create(0, intent, PendingIntent.FLAG_NO_CREATE) == null) {
            long interval = preferences.getLocationInterval().getOrElse(DEFAULT_INTERVAL);
            // A minimum distance of 0 delivers updates by time alone. FLAG_UPDATE_CURRENT reuses
            // the same PendingIntent, so LocationManager replaces the earlier request instead of
            // adding a second one.
            locationManager.requestLocationUpdates(PROVIDER, interval, 0,
                pendingIntentFactory.create(0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Called in both branches, even when nothing was requested.
        locationRequest.onComplete();
    }
}
