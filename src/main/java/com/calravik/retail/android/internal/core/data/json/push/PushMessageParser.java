/*
 * Turns a push payload into a PushMessage. For each geofence it reads the notifications and
 * geotriggers first, then the geofence's own id, centre and radius, keeping the order of the
 * arrays. A missing required field stops the whole parse with JSONException, so no partial message
 * is returned.
 */
package com.calravik.retail.android.internal.core.data.json.push;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.core.model.Geofence;
import com.calravik.retail.android.internal.messaging.push.PushMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a push payload: {"geofences": [{"id", "latitude", "longitude", "radius" (metres),
 * "notifications": [{"id", "message", "data"?, "handlerType"?}], "geotriggers": [{"id", "name"?,
 * "data"?}]}]}. A missing required field throws JSONException.
 */
public final class PushMessageParser {
    private PushMessageParser() {
    }

    public static PushMessage parse(JSONObject json) throws JSONException {
        JSONArray geofences = json.getJSONArray("geofences");
        List<Geofence> result = new ArrayList<>();
        for (int i = 0; i < geofences.length(); i++) {
            JSONObject geofence = geofences.getJSONObject(i);
            // Both arrays are required even when empty; a geofence without "notifications" or
            // "geotriggers" fails the parse.
            JSONArray notifications = geofence.getJSONArray("notifications");
            List<FilterableNotification> notificationList = new ArrayList<>();
            for (int j = 0; j < notifications.length(); j++) {
                JSONObject notification = notifications.getJSONObject(j);
                // An absent data or handlerType becomes null rather than an empty string.
                notificationList.add(new FilterableNotification(notification.getString("id"), notification.getString("message"),
                    notification.optString("data", null), notification.optString("handlerType", null)));
            }
            JSONArray geotriggers = geofence.getJSONArray("geotriggers");
            List<Geotrigger> geotriggerList = new ArrayList<>();
            for (int j = 0; j < geotriggers.length(); j++) {
                JSONObject geotrigger = geotriggers.getJSONObject(j);
                geotriggerList.add(new Geotrigger(geotrigger.getString("id"), geotrigger.optString("name", null),
                    geotrigger.optString("data", null)));
            }
            result.add(new Geofence(geofence.getString("id"), geofence.getDouble("latitude"), geofence.getDouble("longitude"),
                geofence.getDouble("radius"), notificationList, geotriggerList));
        }
        // The JSON is serialised again from the parsed object, so key order and spacing may differ
        // from the bytes received. An empty geofences array gives a message with no geofences.
        return new PushMessage(result, json.toString());
    }
}
