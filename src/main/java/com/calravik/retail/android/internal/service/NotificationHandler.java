/*
 * Drives the user-facing side of a match. show posts one system notification per filtered item and
 * stamps every item of the second list in the registry. Each notification's content intent routes
 * the click back to PlotBackgroundService. handleClick later receives the extras stored in that
 * intent and opens the landing page, the app link or the app. markHandled stamps geotriggers the
 * same way, and LocationUpdater checks these stamps against its cooldown.
 */
package com.calravik.retail.android.internal.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.core.PendingIntentFactory;
import com.calravik.retail.android.internal.core.Preferences;
import com.calravik.retail.android.internal.core.SystemClock;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.StringResources;

import java.util.List;

/**
 * Shows matched notifications, opens what a clicked one points to, and marks what was handled.
 */
public final class NotificationHandler {
    private static final String CHANNEL = "plot";

    private final Context context;
    private final Preferences preferences;
    private final NotificationRegistry registry;
    private final PendingIntentFactory pendingIntentFactory;
    private final SystemClock clock;
    private final NotificationManager notificationManager;

    public NotificationHandler(Context context, Preferences preferences, NotificationRegistry registry,
        PendingIntentFactory pendingIntentFactory, SystemClock clock) {
        this.context = context;
        this.preferences = preferences;
        this.registry = registry;
        this.pendingIntentFactory = pendingIntentFactory;
        this.clock = clock;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists adds no second channel, so each construction
        // may repeat this.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, "Plot", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * A click starts the service with the clicked_notification action; its pending intent opens
     * the app.
     */
    public void show(List<FilterableNotification> filtered, List<FilterableNotification> all) {
        // Zero means unset: the icon then falls back to the app's own icon, and no accent color is
        // set.
        int icon = preferences.getSmallIcon().getOrElse(0);
        int color = preferences.getAccentColor().getOrElse(0);
        // One launch pending intent with request code 0 is built per call and rides along in every
        // click intent; handleClick sends it for notifications that are neither landing pages nor
        // app links.
        PendingIntent openApp = PendingIntent.getActivity(context, 0,
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        for (FilterableNotification notification : filtered) {
            Intent click = new Intent(StringResources.qualify(context, "plot.internal.clicked_notification"), null, context, PlotBackgroundService.class)
                .putExtra("notification", notification)
                .putExtra("pendingIntent", openApp)
                .putExtra("landingPage", FilterableNotification.LANDING_PAGE.equals(notification.getHandlerType()))
                .putExtra("applink", FilterableNotification.APPLINK.equals(notification.getHandlerType()));
            // The id's hash is both the request code and the notification id. Showing the same id
            // again replaces its notification, and FLAG_UPDATE_CURRENT refreshes the stored
            // extras; different ids with equal hashes share one slot.
            Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(notification.getMessage())
                .setAutoCancel(true)
                .setContentIntent(pendingIntentFactory.create(notification.getId().hashCode(), click, PendingIntent.FLAG_UPDATE_CURRENT));
            if (color != 0) {
                // The stored color is a resource id, resolved here to the color value.
                builder.setColor(context.getColor(color));
            }
            notificationManager.notify(notification.getId().hashCode(), builder.build());
        }
        for (FilterableNotification notification : all) {
            // Every item of all is stamped, filtered or not, each with its own reading of the
            // clock.
            registry.markHandled(notification.getId(), clock.now().getTimeInMillis());
        }
    }

    /**
     * A landing page opens the data as a URL, an app link opens it in this app; otherwise the
     * pending intent is sent.
     */
    public void handleClick(FilterableNotification notification, PendingIntent pendingIntent, boolean landingPage, boolean applink) {
        try {
            if (landingPage || applink) {
                // NEW_TASK is required because this starts an activity from a non-activity context
                // such as the service.
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.getData())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (applink) {
                    // Restricting the package keeps the app link from resolving to another app.
                    view.setPackage(context.getPackageName());
                }
                context.startActivity(view);
            } else {
                pendingIntent.send();
            }
        } catch (PendingIntent.CanceledException | ActivityNotFoundException e) {
            // Failures are logged and swallowed, so a link that cannot be opened does not reach
            // the service's caller.
            Logger.logError(context, "Plot/NotificationHandler", "Cannot open notification " + notification.getId(), e);
        }
    }

    public void markHandled(List<Geotrigger> handled, List<Geotrigger> all) {
        for (Geotrigger geotrigger : handled) {
            // Each stamp starts a new cooldown for that geotrigger in LocationUpdater.match.
            registry.markHandled(geotrigger.getId(), clock.now().getTimeInMillis());
        }
    }

    public void reset() {
        // Removes every notification this app has posted, including those posted by show.
        notificationManager.cancelAll();
    }
}
