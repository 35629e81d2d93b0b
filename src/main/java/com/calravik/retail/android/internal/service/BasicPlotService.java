/*
 * Turns each plugin call into an Intent started on PlotBackgroundService, so most settings travel
 * as extras on the shared init action and the service applies them. Start and stop use their own
 * actions and also set a local enabled flag, which isEnabled prefers over what LocationService
 * reports. The two list calls send a request and block on a CaptureReceiver for the reply, so they
 * must run off the main thread; any failure becomes an empty list. sendDebugLog checks debug mode,
 * a content provider and a log file before handing the log to an email app.
 */
package com.calravik.retail.android.internal.service;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.NotificationTrigger;
import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.internal.core.LocationService;
import com.calravik.retail.android.internal.core.LogFileProvider;
import com.calravik.retail.android.internal.core.resources.ResourceIds;
import com.calravik.retail.android.internal.util.ConstantObservable;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Observable;
import com.calravik.retail.android.internal.util.Observables;
import com.calravik.retail.android.internal.util.PlotEnvironment;
import com.calravik.retail.android.internal.util.StringResources;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

public final class BasicPlotService implements PlotApi {

    private final LocationService locationService;
    private final LogFileProvider logFileProvider;
    private final Context context;

    /**
     * Empty until start, stop or a first-run configure sets it; while it is empty, isEnabled falls
     * back to the value held by LocationService.
     */
    private Observable<Boolean> enabled = Observables.empty();

    public BasicPlotService(LocationService locationService,
        LogFileProvider logFileProvider,
        Context context) {

        // All three dependencies are required, so a null fails here at construction rather than at
        // the first call that uses it.
        if (locationService == null || logFileProvider == null || context == null) {
            throw new IllegalArgumentException();
        }

        this.locationService = locationService;
        this.logFileProvider = logFileProvider;
        this.context = context;
    }

    @Override
    public final void start() {
        // The action string is read from resources, and the explicit class names the target
        // component, so the service is reached even though it only matches the action by value.
        final String action = StringResources.getString(context, "plot.internal.start_service");
        final Intent intent = new Intent(action, null, context, PlotBackgroundService.class);
        context.startService(intent);

        // Set right after the request is sent, so isEnabled reports true at once, before the
        // service has acted on it.
        enabled = new ConstantObservable<>(true);
    }

    @Override
    public final void setSmallIcon(String icon) {

        // A null name sends 0 rather than leaving the extra out, so the key is always present on
        // the intent.
        int iconValue = icon != null ? ResourceIds.resolveIcon(context, icon) : 0;

        final Intent intent = newServiceIntent();
        intent.putExtra("small_icon", iconValue);
        context.startService(intent);
    }

    @Override
    public final void setAccentColor(String accentColor) {

        int colorValue = accentColor != null ? ResourceIds.resolveColor(context, accentColor) : 0;

        final Intent intent = newServiceIntent();
        intent.putExtra("accent_color", colorValue);
        context.startService(intent);
    }

    @Override
    public final void configure(PlotConfiguration config) {
        final Intent intent = newServiceIntent();
        // A null config still sends a bare init intent with no extras.
        if (config != null) {
            final String publicToken = config.getPublicToken();
            if (publicToken != null) {
                intent.putExtra("public_token", publicToken);
            }
            // The first-run flag and cooldown are sent for every non-null config, while the token
            // is only added when it is set.
            intent.putExtra("enable_on_first_run", config.getEnableOnFirstRun());
            intent.putExtra("cooldown_period", config.getCooldownPeriod());

            // When LocationService holds no enabled value yet, the first-run setting becomes the
            // local flag and replaces anything start or stop set; once a value exists, the flag is
            // left alone.
            if (locationService.getEnabled().isEmpty()) {
                enabled = new ConstantObservable<>(config.getEnableOnFirstRun());
            }
        }
        context.startService(intent);
    }

    @Override
    public final void setPublicToken(String token) {
        // A null token is dropped with no log, unlike the advertiser id and segmentation calls
        // below.
        if (token != null) {
            final Intent intent = newServiceIntent();
            intent.putExtra("public_token", token);
            context.startService(intent);
        }
    }

    @Override
    public final void setAdvertiserId(String advertiserId, boolean isOptOut) {
        if (advertiserId == null) {
            Logger.log(context, "Plot", "Advertising id cannot be null");
        } else {
            final Intent intent = newServiceIntent();
            intent.putExtra("advertiser_id", advertiserId);
            intent.putExtra("advertiser_opt_out", isOptOut);
            context.startService(intent);
        }
    }

    @Override
    public final void addSegmentationProperty(String name, String value) {
        if (name == null || value == null) {
            Logger.log(context, "Plot", "Segmentation property and/or value is set to null");
        } else {
            // Name and value travel together as one two-element String array under a single key.
            final String[] args = new String[]{name, value};
            final Intent intent = newServiceIntent();
            intent.putExtra("property", args);
            context.startService(intent);
        }
    }

    private void sendLogByEmail(File emailAttachment) {
        try {
            final String provider = PlotEnvironment.getProviderAuthority(context);
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", ""));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Debug log PlotPlugin");
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                "Hi,\nThis email contains the debug log from your Android device.\n\nKind Regards,\nExample Labs");
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + provider + "/gzip/" +
                emailAttachment.getName()));
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "Found no application to send mail with.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void sendDebugLog() {
        // Three checks run in order: debug mode, then the provider, then an existing log file;
        // each failure shows its own toast and nothing is sent.
        if (!PlotEnvironment.isDebugEnabled(context)) {
            Toast.makeText(context, "This feature is only available when debug set on the PlotBackgroundService.",
                Toast.LENGTH_LONG).show();
        } else if (!PlotEnvironment.isProviderAvailable(context)) {
            final String provider = PlotEnvironment.getProviderAuthority(context);
            Toast.makeText(context, "Missing provider:" + provider, Toast.LENGTH_LONG).show();
        } else {
            File logFile = logFileProvider.getLogFile();
            if (logFile == null) {
                Toast.makeText(context, "No log file is available.", Toast.LENGTH_LONG).show();
            } else {
                sendLogByEmail(logFile);
            }
        }
    }

    @Override
    public final void stop() {
        final String action = StringResources.getString(context, "plot.internal.stop_service");
        final Intent intent = new Intent(action, null, context, PlotBackgroundService.class);
        context.startService(intent);

        enabled = new ConstantObservable<>(false);
    }

    @Override
    public final boolean isEnabled() {
        // The local flag wins; with it empty, the LocationService value is used, and with both
        // empty the result is false. For example, after stop this returns false even if
        // LocationService holds true.
        return enabled.getOrElse(locationService.getEnabled().getOrElse(false));
    }

    @Override
    public final void setLocationInterval(long interval) {
        // Unlike the other setters, the interval goes straight to LocationService instead of
        // through an intent.
        this.locationService.setLocationInterval(interval);
    }

    @Override
    public final Observable<Long> observeLocationInterval() {
        return locationService.getLocationInterval();
    }

    @Override
    public final void setCooldownPeriod(int cooldownPeriod) {
        final Intent intent = newServiceIntent();
        intent.putExtra("cooldown_period", cooldownPeriod);
        context.startService(intent);
    }

    /**
     * Every settings call starts from this intent; the list calls then replace its action with
     * their own.
     */
    private Intent newServiceIntent() {
        final String action = StringResources.getString(context, "plot.internal.init_service");
        return new Intent(action, null, context, PlotBackgroundService.class);
    }

    /**
     * Waits up to two seconds for the service's broadcast reply through CaptureReceiver; a timeout
     * gives an empty list. A call on the main thread throws inside awaitResult, and the catch
     * turns that into a logged error and an empty list.
     */
    @Override
    public final Collection<NotificationTrigger> listNotifications() {
        try {
            final String requestAction = StringResources.getString(context, "plot.internal.list_notifications");
            final Intent request = newServiceIntent();
            request.setAction(requestAction);

            final String responseAction = StringResources.getString(context,
                "plot.internal.list_notifications_response");
            final CaptureReceiver receiver = new CaptureReceiver(context, responseAction, request);

            // The cast is unchecked because of erasure, so elements of another type would only
            // fail later, when the caller reads them.
            final Collection<NotificationTrigger> notifications = (Collection<NotificationTrigger>)
                receiver.awaitResult();

            return notifications;
        } catch (Exception ex) {
            Logger.logError(context, "Plot/BasicPlotService", "Failed to retrieve loaded notifications", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Follows the same request and reply pattern as listNotifications, with its own request and
     * response actions.
     */
    @Override
    public final Collection<Geotrigger> listGeotriggers() {
        try {
            final String requestAction = StringResources.getString(context, "plot.internal.list_geotriggers");
            final Intent request = newServiceIntent();
            request.setAction(requestAction);

            final String responseAction = StringResources.getString(context,
                "plot.internal.list_notifications_geotriggers");
            final CaptureReceiver receiver = new CaptureReceiver(context, responseAction, request);

            final Collection<Geotrigger> geotriggers = (Collection<Geotrigger>)
                receiver.awaitResult();

            return geotriggers;
        } catch (Exception ex) {
            Logger.logError(context, "Plot/BasicPlotService", "Failed to retrieve loaded geotriggers", ex);
            return Collections.emptyList();
        }
    }
}
