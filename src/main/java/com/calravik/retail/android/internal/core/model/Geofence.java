/*
 * Holds one circular area and its content, and tells whether a location lies inside it by the
 * distance that Location.distanceBetween computes from the centre.
 */
package com.calravik.retail.android.internal.core.model;

import android.location.Location;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;

import java.util.List;

/**
 * A circle, its centre and radius in metres, with the notifications and geotriggers that it holds.
 */
public final class Geofence {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final double radius;
    private final List<FilterableNotification> notifications;
    private final List<Geotrigger> geotriggers;

    public Geofence(String id, double latitude, double longitude, double radius,
        List<FilterableNotification> notifications, List<Geotrigger> geotriggers) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        // The lists are kept as given, so later changes to them show through the getters.
        this.notifications = notifications;
        this.geotriggers = geotriggers;
    }

    public String getId() {
        return id;
    }

    public List<FilterableNotification> getNotifications() {
        return notifications;
    }

    public List<Geotrigger> getGeotriggers() {
        return geotriggers;
    }

    public boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        // The edge counts as inside: with radius 100, a point 100.0 m from the centre is contained
        // and a point 100.5 m away is not.
        return distance[0] <= radius;
    }
}
