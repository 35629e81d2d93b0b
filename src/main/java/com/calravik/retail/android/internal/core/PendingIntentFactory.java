package com.calravik.retail.android.internal.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

/**
 * PendingIntents that start the service.
 */
public final class PendingIntentFactory {
    private final Context context;

    public PendingIntentFactory(Context context) {
        this.context = context;
    }

    /**
     * With FLAG_NO_CREATE, null when no matching PendingIntent exists. Mutable, so that the
     * LocationManager can add the location.
     */
    public PendingIntent create(int requestCode, Intent intent, int flags) {
        // The same requestCode with an Intent equal in action, data and component gives the same
        // PendingIntent; extras are not compared. FLAG_MUTABLE is added to every caller's flags.
        return PendingIntent.getService(context, requestCode, intent, flags | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Drops the alarms and location updates registered with the PendingIntent.
     */
    public void cancel(PendingIntent pendingIntent) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(pendingIntent);
    }
}
