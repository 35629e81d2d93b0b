package com.calravik.retail.android;

/**
 * A notification that a geofence holds, as the client lists it.
 */
public interface NotificationTrigger {
    String getId();
    String getMessage();
    /**
     * Null when the payload has no data.
     */
    String getData();
}
