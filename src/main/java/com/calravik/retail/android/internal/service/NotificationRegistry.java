/*
 * Keeps in memory the geofences of the latest push and a map from item id to the time it was last
 * handled. handlePushMessage replaces the geofences and reports whether the payload text changed.
 * The getters flatten the current geofences, and markHandled with isHandledAfter implement the
 * cooldown check used when matching locations. Preferences is only read, for the status line.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.core.Preferences;
import com.calravik.retail.android.internal.core.model.Geofence;
import com.calravik.retail.android.internal.messaging.push.PushMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The geofences that the last push delivered, and when each notification or geotrigger was last
 * handled. One per process, so it survives the service stopping itself.
 */
public final class NotificationRegistry {

    public interface ClearListener {
        void onCleared(boolean completed);
    }

    private final Preferences preferences;
    /**
     * Replaced on each push, not merged; getGeofences hands out this list itself.
     */
    private List<Geofence> geofences = new ArrayList<>();
    private String lastPush;
    private Date lastUpdate;
    /**
     * Notification and geotrigger ids share this map, so equal ids share one time.
     */
    private final Map<String, Long> handled = new HashMap<>();

    public NotificationRegistry(Preferences preferences) {
        this.preferences = preferences;
    }

    /**
     * lastUpdate survives a clear; the listener is called at once with true.
     */
    public void clear(ClearListener listener) {
        geofences = new ArrayList<>();
        lastPush = null;
        handled.clear();
        listener.onCleared(true);
    }

    /**
     * Forgets when geofences last arrived.
     */
    public void resetState() {
        lastUpdate = null;
    }

    /**
     * Stores the message's geofences; true when they differ from the stored ones.
     */
    public boolean handlePushMessage(PushMessage message) {
        // On the first push lastPush is null, so any payload counts as changed; the geofences are
        // replaced even when the text is equal.
        boolean changed = !message.getJson().equals(lastPush);
        lastPush = message.getJson();
        geofences = message.getGeofences();
        lastUpdate = new Date();
        return changed;
    }

    public String getStatus() {
        return "enabled: " + preferences.getEnabled().getOrElse(false) + ", geofences: " + geofences.size()
            + ", notifications: " + getNotifications().size() + ", geotriggers: " + getGeotriggers().size()
            + ", last update: " + (lastUpdate == null ? "never" : lastUpdate);
    }

    public void removeLoadedNotifications() {
        for (Geofence geofence : geofences) {
            // Empties the notification lists inside the stored geofences in place, so later
            // getNotifications calls and matches see none until the next push.
            geofence.getNotifications().clear();
        }
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public ArrayList<FilterableNotification> getNotifications() {
        ArrayList<FilterableNotification> notifications = new ArrayList<>();
        for (Geofence geofence : geofences) {
            // Items in several geofences appear once per geofence.
            notifications.addAll(geofence.getNotifications());
        }
        return notifications;
    }

    public ArrayList<Geotrigger> getGeotriggers() {
        ArrayList<Geotrigger> geotriggers = new ArrayList<>();
        for (Geofence geofence : geofences) {
            geotriggers.addAll(geofence.getGeotriggers());
        }
        return geotriggers;
    }

    public void markHandled(String id, long time) {
        handled.put(id, time);
    }

    /**
     * True when the notification or geotrigger of that id was handled after the time.
     */
    public boolean isHandledAfter(String id, long time) {
        Long handledAt = handled.get(id);
        // Strictly later: an item handled exactly at the given time, or never handled, gives
        // false.
        return handledAt != null && handledAt > time;
    }
}
