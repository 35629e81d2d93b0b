/*
 * Keeps location updates going: schedule sets a repeating alarm that sends the watchdog action to
 * PlotBackgroundService, and check asks LocationRequester to restart updates when the last stored
 * update is older than a threshold. The PendingIntent with request code 42 also serves as the
 * marker of a scheduled alarm, so its action and request code must stay the same on every call.
 */
package com.calravik.retail.android.internal.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.core.AlarmScheduler;
import com.calravik.retail.android.internal.core.PendingIntentFactory;
import com.calravik.retail.android.internal.core.Preferences;
import com.calravik.retail.android.internal.core.SystemClock;
import com.calravik.retail.android.internal.util.LocationRequest;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.StringResources;

import java.util.Calendar;

public final class WatchdogScheduler implements Watchdog {

    private final Context context;
    private final Preferences preferences;
    private final PendingIntentFactory pendingIntentFactory;
    private final AlarmScheduler alarmScheduler;
    private final LocationRequester locationRequester;
    private final SystemClock clock;
    private final int minWatchdogInterval;
    private final int watchdogInterval;


    public WatchdogScheduler(SystemClock clock, Preferences preferences, PendingIntentFactory pendingIntentFactory,
        AlarmScheduler alarmScheduler, LocationRequester locationRequester, Context context) {

        this.clock = clock;
        this.preferences = preferences;
        this.pendingIntentFactory = pendingIntentFactory;
        this.alarmScheduler = alarmScheduler;
        this.locationRequester = locationRequester;
        this.context = context;
        // 15 * 60 = 900; getThresholdSeconds treats the minimum as seconds.
        this.minWatchdogInterval = 15 * 60;
        this.watchdogInterval = 15 * 60;
    }

    private PendingIntent createWatchdogIntent(boolean noCreate) {
        // With FLAG_NO_CREATE no PendingIntent is made when none matches, so null means nothing is
        // scheduled; FLAG_UPDATE_CURRENT creates one or refreshes an existing one.
        final int flags = noCreate ? PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_UPDATE_CURRENT;

        final String action = StringResources.getString(context, "plot.internal.watchdog");
        Intent intent = new Intent(action, null, context, PlotBackgroundService.class);
        return pendingIntentFactory.create(42, intent, flags);
    }

    private boolean isScheduled() {
        return createWatchdogIntent(true) != null;
    }

    private int getThresholdSeconds() {
        // The stored threshold is raised to at least the minimum: a stored 300 gives 900, 3600
        // stays 3600, and nothing stored gives 900.
        return Math.max(minWatchdogInterval, preferences.getWatchdogThreshold().getOrElse(0));
    }

    @Override
    public final void schedule() {
        // Schedules only when no matching intent exists, so repeated calls do not reset the alarm.
        if (!isScheduled()) {
            final PendingIntent pendingIntent = createWatchdogIntent(false);
            this.alarmScheduler.scheduleRepeating(this.watchdogInterval, pendingIntent);
        }
    }

    @Override
    public final void check(LocationRequest locationRequest) {
        // With no stored value the default false skips the check, so it runs only when an enabled
        // value is stored and is not false.
        if (!Boolean.FALSE.equals(preferences.getEnabled().getOrElse(false))) {
            Calendar now = clock.now();
            long currentTime = now.getTimeInMillis();
            // The calendar is moved back by the threshold to form the cutoff, while currentTime
            // keeps the real time for the log. Example: threshold 900 s and last update 1200 s
            // ago, so lastUpdate is before the cutoff and updates are restarted.
            now.add(Calendar.SECOND, -1 * getThresholdSeconds());

            // No stored update gives 0, which is always before the cutoff, so updates are
            // restarted.
            long lastUpdate = preferences.getLastLocationUpdate().getOrElse(0L);

            if (lastUpdate < now.getTimeInMillis()) {
                Logger.log(context, "Plot/BasicWatchdogService", "Watchdog restarted location updates since last update was %d seconds ago.", Math.round((currentTime - lastUpdate) / 1000));
                locationRequester.requestLocationUpdates(locationRequest, true);
            }
        }
    }

    @Override
    public final void cancel() {
        // A PendingIntent is created if needed so there is always one to cancel; cancelling both
        // it and the alarm makes isScheduled return false afterwards.
        final PendingIntent pendingIntent = createWatchdogIntent(false);

        pendingIntent.cancel();
        alarmScheduler.cancel(pendingIntent);
    }
}
