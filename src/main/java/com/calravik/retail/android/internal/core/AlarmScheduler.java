/*
 * Wraps AlarmManager to repeat a PendingIntent on elapsed time, waking the device, and to cancel
 * it.
 */
package com.calravik.retail.android.internal.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

public final class AlarmScheduler {
    private final AlarmManager alarmManager;

    public AlarmScheduler(Context context) {
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void scheduleRepeating(int seconds, PendingIntent pendingIntent) {
        // The long multiply avoids int overflow: 300 seconds gives 300000 ms, so the first alarm
        // comes about 300000 ms from now and then repeats about every 300000 ms.
        long interval = seconds * 1000L;
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            android.os.SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
    }

    public void cancel(PendingIntent pendingIntent) {
        alarmManager.cancel(pendingIntent);
    }
}
