package com.calravik.retail.android.internal.messaging.push;

import com.calravik.retail.android.internal.core.model.Geofence;

import java.util.List;

/**
 * A push from the Plot server: the installation's geofences, and the JSON they were read from.
 */
public final class PushMessage {
    private final List<Geofence> geofences;
    private final String json;

    public PushMessage(List<Geofence> geofences, String json) {
        this.geofences = geofences;
        this.json = json;
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public String getJson() {
        // The text PushMessageParser made from the payload.
        return json;
    }
}
