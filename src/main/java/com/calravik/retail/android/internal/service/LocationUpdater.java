/*
 * Turns a location fix into service requests. update asks the LocationRequester for updates and
 * gives a LocationResultHolder two things: the last known fix, read in the requester's callback,
 * and the registry's geofences. The holder's callback runs match and then completes the caller's
 * LocationRequest. For each geofence containing the fix, match keeps the notifications and
 * geotriggers the registry has not seen handled since the cooldown began. It then starts
 * PlotBackgroundService with each non-empty list. The registry's handled times are the shared
 * state that holds back repeats.
 */
package com.calravik.retail.android.internal.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.core.Preferences;
import com.calravik.retail.android.internal.core.SystemClock;
import com.calravik.retail.android.internal.core.model.Geofence;
import com.calravik.retail.android.internal.util.ConstantObservable;
import com.calravik.retail.android.internal.util.LocationRequest;
import com.calravik.retail.android.internal.util.Observable;
import com.calravik.retail.android.internal.util.StringResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches the current location against the stored geofences. For each geofence that holds it, the
 * notifications and geotriggers not handled within the cooldown period go back to the service.
 */
public final class LocationUpdater {
    private final Context context;
    private final Preferences preferences;
    private final NotificationRegistry registry;
    private final LocationRequester locationRequester;
    private final SystemClock clock;
    private final LocationManager locationManager;

    public LocationUpdater(Context context, Preferences preferences, NotificationRegistry registry,
        LocationRequester locationRequester, SystemClock clock) {
        this.context = context;
        this.preferences = preferences;
        this.registry = registry;
        this.locationRequester = locationRequester;
        this.clock = clock;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void update() {
        // Uses a no-op completion and does not restart the location updates.
        update(() -> { }, false);
    }

    public void update(final LocationRequest locationRequest, boolean restart) {
        final LocationResultHolder holder = new LocationResultHolder((location, geofences) -> {
            match(location, geofences);
            locationRequest.onComplete();
        });
        // The requester's callback reads the provider's last known fix when it is called; a null
        // fix becomes an empty observable, which match ignores.
        locationRequester.requestLocationUpdates(() -> holder.setLocation(
            new ConstantObservable<>(locationManager.getLastKnownLocation(LocationRequester.PROVIDER))), restart);
        // The geofences passed are the registry's live list, not a copy.
        holder.setGeofences(registry.getGeofences());
    }

    private void match(Observable<Location> location, List<Geofence> geofences) {
        if (location.isEmpty()) {
            return;
        }
        long now = clock.now().getTimeInMillis();
        // The cooldown is taken in seconds. Example: now 1,000,000 ms and a cooldown of 600 give
        // 400,000, so an item handled at 500,000 is skipped. One handled at exactly 400,000 is
        // sent again because isHandledAfter is strict. With no cooldown set the start is now, so
        // only items stamped later than now are skipped.
        long cooldownStart = now - preferences.getCooldownPeriod().getOrElse(0) * 1000L;
        for (Geofence geofence : geofences) {
            // A fix inside several geofences sends a separate pair of intents for each of them.
            if (geofence.contains(location.get())) {
                ArrayList<FilterableNotification> notifications = new ArrayList<>();
                for (FilterableNotification notification : geofence.getNotifications()) {
                    if (!registry.isHandledAfter(notification.getId(), cooldownStart)) {
                        notifications.add(notification);
                    }
                }
                ArrayList<Geotrigger> geotriggers = new ArrayList<>();
                for (Geotrigger geotrigger : geofence.getGeotriggers()) {
                    if (!registry.isHandledAfter(geotrigger.getId(), cooldownStart)) {
                        geotriggers.add(geotrigger);
                    }
                }
                // There is no filter in the app, so every match is both filtered and all.
                send("plot.ShowNotifications", "filtered_notifications", "all_notifications", notifications);
                send("plot.MarkGeotriggersHandled", "handled_geotriggers", "all_geotriggers", geotriggers);
            }
        }
        // Stored for every non-empty fix, whether or not any geofence matched; an empty fix
        // returns before this and keeps the old time.
        preferences.setLastLocationUpdate(now);
    }

    private void send(String action, String filteredKey, String allKey, ArrayList<? extends Parcelable> items) {
        // Empty lists start nothing, so a fix whose items are all in cooldown causes no service
        // call.
        if (!items.isEmpty()) {
            context.startService(new Intent(StringResources.qualify(context, action), null, context, PlotBackgroundService.class)
                .putParcelableArrayListExtra(filteredKey, items).putParcelableArrayListExtra(allKey, items));
        }
    }
}
