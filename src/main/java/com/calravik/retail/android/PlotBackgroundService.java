/*
 * Runs as a started Android service that takes commands as intent actions and does the work for
 * each one. onStartCommand matches the action against strings qualified by StringResources and
 * calls a private handler, and most handlers put a ServiceTask on the shared container's executor.
 * Handlers change preferences, drive the location updater and watchdog, pass work to the
 * notification handler and registry, or send results back as broadcasts. Many paths end in
 * scheduleStopSelf, which stops the service once the executor is idle. The lock guards the stop
 * timer and task, which both scheduleStopSelf and onStartCommand use.
 */
package com.calravik.retail.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Base64;

import com.calravik.retail.android.internal.core.PendingIntentFactory;
import com.calravik.retail.android.internal.core.Preferences;
import com.calravik.retail.android.internal.core.data.json.push.PushMessageParser;
import com.calravik.retail.android.internal.core.push.PushRegistration;
import com.calravik.retail.android.internal.messaging.push.PushMessage;
import com.calravik.retail.android.internal.service.NotificationRegistry;
import com.calravik.retail.android.internal.service.ServiceTask;
import com.calravik.retail.android.internal.util.ConstantObservable;
import com.calravik.retail.android.internal.util.LocationRequest;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Observable;
import com.calravik.retail.android.internal.util.Observables;
import com.calravik.retail.android.internal.util.StringResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlotBackgroundService extends Service {
    /**
     * Set in onCreate from the application context. Every handler reads it, so no command can run
     * before onCreate has set it.
     */
    private Dependencies container;
    /**
     * Holds the service itself, which is a Context. It is used to qualify action strings, send
     * broadcasts and build pending intents.
     */
    private Context context;
    /**
     * Passed to the location updater and the watchdog. When either one calls onComplete, the
     * service schedules its own delayed stop.
     */
    private final LocationRequest idleCallback;
    /**
     * Created only when needed and thrown away after its task runs. A Timer that has been
     * cancelled cannot schedule again, so a fresh one is needed each time.
     */
    private Timer stopTimer;
    private TimerTask stopTask;
    /**
     * Guards stopTimer and stopTask. The service's own threads and the Timer thread both touch
     * them.
     */
    private final Object lock;

    public PlotBackgroundService() {
        this.context = this;
        this.idleCallback = new LocationRequest() {
            public final void onComplete() {
                PlotBackgroundService.this.scheduleStopSelf();
            }
        };
        this.stopTimer = null;
        this.stopTask = null;
        this.lock = new Object();
    }

    /**
     * Clears the registry first. Only when the clear listener fires does it reset the registry and
     * notification handler and then recompute the service state, so the reset always follows the
     * clear.
     */
    private void resyncState() {
        this.container.executor().execute(new ServiceTask() {
            public final void run() {
                NotificationRegistry registry = PlotBackgroundService.this.container.notificationRegistry();
                registry.clear(new NotificationRegistry.ClearListener() {
                    public final void onCleared(boolean completed) {
                        registry.resetState();
                        PlotBackgroundService.this.container.notificationHandler().reset();
                        PlotBackgroundService.this.updateServiceState();
                    }
                });
            }
        });
    }

    /**
     * Reads each optional extra of an init intent and writes to preferences only what differs from
     * the stored value. stateChanged records whether the service state must be recomputed at the
     * end.
     */
    private void applyConfig(Intent intent) {
        this.container.executor().execute(new ServiceTask() {
            public final void run() {
                Preferences prefs = PlotBackgroundService.this.container.preferences();
                // This only applies while no enabled value has been stored, so an earlier explicit
                // enable or disable takes priority.
                if (prefs.getEnabled().isEmpty() && intent.getBooleanExtra("enable_on_first_run", false)) {
                    prefs.setEnabled(true);
                }

                if (intent.hasExtra("small_icon")) {
                    prefs.setSmallIcon(intent.getIntExtra("small_icon", 0));
                }

                if (intent.hasExtra("accent_color")) {
                    prefs.setAccentColor(intent.getIntExtra("accent_color", 0));
                }

                boolean stateChanged = false;
                if (intent.hasExtra("cooldown_period")) {
                    // This is true only when a stored cooldown exists and the new one is shorter.
                    // A stored 600 with an extra of 300 gives true. A stored 300 with 600, or no
                    // stored value, gives false.
                    stateChanged |= !prefs.getCooldownPeriod().isEmpty() && prefs.getCooldownPeriod().get() > intent.getIntExtra("cooldown_period", 0);
                    prefs.setCooldownPeriod(intent.getIntExtra("cooldown_period", 0));
                }

                if (intent.hasExtra("public_token")) {
                    Observable<String> storedToken = prefs.getPublicToken();
                    String token = intent.getStringExtra("public_token");
                    // If the same token is already stored, nothing happens and no registration is
                    // made.
                    if (!storedToken.isEmpty() && storedToken.get().equals(token)) {

                    } else {
                        // Replacing an existing token triggers resyncState, which ends with its
                        // own updateServiceState. The flag is reset here, which also drops a
                        // cooldown change flagged above, because the resync's update covers it.
                        if (!storedToken.isEmpty()) {
                            PlotBackgroundService.this.resyncState();
                            stateChanged = false;
                        } else {
                            stateChanged = true;
                        }

                        // The token is stored first and registered only if a push registration is
                        // present. Without one, the stored token can be registered later through
                        // refreshPushToken.
                        prefs.setPublicToken(token);
                        Observable<PushRegistration> pushRegistration = PlotBackgroundService.this.container.pushRegistration();
                        if (!pushRegistration.isEmpty()) {
                            pushRegistration.get().register(token);
                        }
                    }
                }

                if (intent.hasExtra("advertiser_id")) {
                    Observable<String> storedAdId = prefs.getAdvertiserId();
                    String adId = intent.getStringExtra("advertiser_id");
                    // The advertiser id and opt-out are only written when missing or different.
                    // They never set stateChanged.
                    if (storedAdId.isEmpty() || !storedAdId.get().equals(adId)) {
                        prefs.setAdvertiserId(adId);
                    }
                }

                if (intent.hasExtra("advertiser_opt_out")) {
                    Observable<Boolean> storedOptOut = prefs.getAdvertiserOptOut();
                    Boolean optOut = intent.getBooleanExtra("advertiser_opt_out", false);
                    if (storedOptOut.isEmpty() || !storedOptOut.get().equals(optOut)) {
                        prefs.setAdvertiserOptOut(optOut.booleanValue());
                    }
                }

                if (intent.hasExtra("property")) {
                    Map<String, String> properties = prefs.getProperties();
                    // The extra is an array with the key at index 0 and the value at index 1. A
                    // shorter array, or a null value, throws inside this task.
                    String[] keyValue = intent.getStringArrayExtra("property");
                    String key = keyValue[0];
                    String value = keyValue[1];
                    if (!properties.containsKey(key) || !value.equals(properties.get(key))) {
                        // The property is committed before the loaded notifications are queued for
                        // removal and the change is flagged.
                        prefs.setProperty(key, value);
                        prefs.commitProperties();
                        // Properties changed. Clear the stored notifications
                        // as they were possibly segmented by the previous properties only.
                        PlotBackgroundService.this.clearLoadedNotifications();
                        prefs.setPropertiesChanged(true);
                        stateChanged = true;
                    }
                }

                if (stateChanged) {
                    PlotBackgroundService.this.updateServiceState();
                }
            }
        });
    }

    private void handleClick(final FilterableNotification notification, final PendingIntent pendingIntent, final boolean landingPage, final boolean applink) {
        (new Object[1])[0] = notification.getId();
        // The click is handed to the notification handler on the executor, together with its
        // pending intent and flags.
        this.container.executor().execute(new ServiceTask() {
            public final void run() {
                PlotBackgroundService.this.container.notificationHandler().handleClick(notification, pendingIntent, landingPage, applink);
            }
        });
    }

    private void processEvent(final PushMessage event) {
        this.container.executor().execute(new ServiceTask() {
            public final void run() {
                // A location update is triggered only when the registry reports that the push
                // message changed something.
                if (PlotBackgroundService.this.container.notificationRegistry().handlePushMessage(event)) {
                    PlotBackgroundService.this.container.locationUpdater().update();
                }
            }
        });
    }

    /**
     * The status reply is addressed to the class named in replyToClass within this package, not
     * sent as an open broadcast.
     */
    private void replyStatus(final String replyToClass) {
        this.container.executor().execute(new ServiceTask() {
            public final void run() {
                String status = PlotBackgroundService.this.container.notificationRegistry().getStatus();
                Intent intent = new Intent(StringResources.qualify(PlotBackgroundService.this.context, "plot.internal.get_status_response"));
                intent.setComponent(new ComponentName(PlotBackgroundService.this.context, replyToClass));
                intent.putExtra("status", status);
                PlotBackgroundService.this.context.sendBroadcast(intent);
            }
        });
    }

    private void showNotifications(final List<FilterableNotification> filtered, final List<FilterableNotification> all) {
        this.container.executor().execute(new ServiceTask() {
            public final void run() {
                // Both lists are passed to the handler. filtered holds the notifications to show,
                // and all holds the full set they were chosen from.
                PlotBackgroundService.this.container.notificationHandler().show(filtered, all);
            }
        });
    }

    private void clearLoadedNotifications() {
        // Queued as its own task instead of running inline inside the applyConfig task.
        container.executor().execute(new ServiceTask() {
            public final void run() {
                Logger.log(PlotBackgroundService.this.context, "Plot/PlotBackgroundService", "Removing all loaded notifications because a segmentation property has changed.");
                PlotBackgroundService.this.container.notificationRegistry().removeLoadedNotifications();
            }
        });
    }

    private void cancelPendingIntent(String action) {
        PendingIntentFactory pendingIntentFactory = container.pendingIntents();
        // FLAG_UPDATE_CURRENT creates the pending intent if none exists. It is built like the one
        // that is probed, with this service as its component, and is then cancelled both through
        // the factory and directly.
        PendingIntent pendingIntent = pendingIntentFactory.create(0, new Intent(action, null, context, PlotBackgroundService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // A null result skips both cancels.
        if (pendingIntent != null) {
            pendingIntentFactory.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    private void markGeotriggersHandled(final List<Geotrigger> handled, final List<Geotrigger> all) {
        this.container.executor().execute(new ServiceTask() {
            public final void run() {
                PlotBackgroundService.this.container.notificationHandler().markHandled(handled, all);
            }
        });
    }

    /**
     * Malformed JSON, including an empty string, gives an empty Observable instead of throwing.
     * Callers must check isEmpty before get.
     */
    private static Observable<PushMessage> parseEventJson(String payload) {
        Observable<PushMessage> event;
        try {
            JSONObject json = new JSONObject(payload);
            event = new ConstantObservable<>(PushMessageParser.parse(json));
        } catch (JSONException e) {
            event = Observables.empty();
        }

        return event;
    }

    private void replyNotifications() {
        container.executor().execute(new ServiceTask() {
            public final void run() {
                ArrayList<FilterableNotification> notifications = PlotBackgroundService.this.container.notificationRegistry().getNotifications();
                Intent intent = new Intent(StringResources.qualify(PlotBackgroundService.this.context, "plot.internal.list_notifications_response"));
                // setPackage limits delivery of the reply to receivers in this app.
                intent.setPackage(PlotBackgroundService.this.context.getPackageName());
                intent.putExtra("value", notifications);
                PlotBackgroundService.this.context.sendBroadcast(intent);
            }
        });
    }

    /**
     * The payload is Base64 wrapping gzip. Four decoded bytes or fewer
     * give an empty string without any gzip read. A longer payload without a gzip header throws
     * IOException.
     */
    private static String decompressBase64(String notificationContent) throws IOException {
        // Invalid Base64 throws IllegalArgumentException, which reaches the catch in
        // onStartCommand.
        byte[] compressed = Base64.decode(notificationContent, Base64.DEFAULT);
        String content;
        if (compressed.length > 4) {
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed));
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            int length = 0;
            try {
                // read returns one byte as 0 to 255, or -1 at the end. Only real bytes are
                // written, so the loop stops on -1 without storing it.
                for (; length != -1; ) {
                    length = gis.read();
                    if (length != -1) {
                        byteArrayOutputStream.write(length);
                    }
                }
            } finally {
                // The gzip stream is closed even when a read throws on corrupt data.
                gis.close();
            }
            byteArrayOutputStream.close();

            byte uncompressed[] = byteArrayOutputStream.toByteArray();
            content = new String(uncompressed, "UTF-8");
        } else {
            content = "";
        }
        return content;
    }

    private void replyGeotriggers() {
        container.executor().execute(new ServiceTask() {
            public final void run() {
                ArrayList<Geotrigger> geotriggers = PlotBackgroundService.this.container.notificationRegistry().getGeotriggers();
                // The reply action here is not the same string as the list_geotriggers request
                // action.
                Intent intent = new Intent(StringResources.qualify(PlotBackgroundService.this.context, "plot.internal.list_notifications_geotriggers"));
                intent.setPackage(PlotBackgroundService.this.context.getPackageName());
                intent.putExtra("value", geotriggers);
                PlotBackgroundService.this.context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Registers the stored token again. Nothing happens when no token is stored or no push
     * registration exists.
     */
    private void refreshPushToken() {
        container.executor().execute(new ServiceTask() {
            public final void run() {
                Observable<String> storedToken = PlotBackgroundService.this.container.preferences().getPublicToken();
                Observable<PushRegistration> pushRegistration = PlotBackgroundService.this.container.pushRegistration();
                if (!storedToken.isEmpty() && !pushRegistration.isEmpty()) {
                    pushRegistration.get().register(storedToken.get());
                }
            }
        });
    }

    private void cancelLocationRequest() {
        cancelPendingIntent(StringResources.qualify(context, "plot.internal.location_request"));
    }

    /**
     * The location request intent is recreated first. The executor task then disables the plugin
     * and clears the registry, and only after the clear does finishDisable cancel that intent and
     * the watchdog and schedule the stop.
     */
    private void disablePlugin() {
        scheduleLocationRequest();

        container.executor().execute(new ServiceTask() {
            public final void run() {
                // An unset value counts as disabled, so disable_service is tracked only on a real
                // change from enabled to disabled. Repeated stop commands do not track it again.
                if (PlotBackgroundService.this.container.preferences().getEnabled().getOrElse(false)) {
                    Date date = PlotBackgroundService.this.container.clock().now().getTime();
                    PlotBackgroundService.this.container.eventTracker().track(PlotBackgroundService.this.container.installation().getId(), "disable_service", date);
                }
                Logger.log(PlotBackgroundService.this.context, "Plot/PlotBackgroundService", "Disabling Plot plugin.");
                PlotBackgroundService.this.container.preferences().setEnabled(false);
                PlotBackgroundService.this.container.notificationRegistry().clear(new NotificationRegistry.ClearListener() {
                    public final void onCleared(boolean completed) {
                        PlotBackgroundService.this.finishDisable();
                    }
                });
            }
        });
    }

    private void enablePlugin() {
        container.executor().execute(new ServiceTask() {
            public final void run() {
                // The check is the reverse of the one in disablePlugin: enable_service is tracked
                // when the stored value is false or unset, so the first enable is recorded.
                if (!PlotBackgroundService.this.container.preferences().getEnabled().getOrElse(false)) {
                    Date date = PlotBackgroundService.this.container.clock().now().getTime();
                    PlotBackgroundService.this.container.eventTracker().track(PlotBackgroundService.this.container.installation().getId(), "enable_service", date);
                }
                Logger.log(PlotBackgroundService.this.context, "Plot/PlotBackgroundService", "Enabling Plot plugin.");
                PlotBackgroundService.this.container.preferences().setEnabled(true);
            }
        });
    }

    private boolean isLocationRequestScheduled() {
        PendingIntentFactory pendingIntentFactory = container.pendingIntents();
        String action = StringResources.qualify(context, "plot.internal.location_request");
        // FLAG_NO_CREATE returns null when no matching pending intent exists. It is built exactly
        // like the one in scheduleLocationRequest, so this answers whether that one is live.
        PendingIntent pendingIntent = pendingIntentFactory.create(0, new Intent(action, null, context, PlotBackgroundService.class), PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }

    private void scheduleLocationRequest() {
        PendingIntentFactory pendingIntentFactory = container.pendingIntents();
        String action = StringResources.qualify(context, "plot.internal.location_request");
        // FLAG_CANCEL_CURRENT cancels any matching pending intent and creates a new one. The
        // returned intent is not used here.
        pendingIntentFactory.create(0, new Intent(action, null, context, PlotBackgroundService.class), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void updateServiceState() {
        container.executor().execute(new ServiceTask() {
            public final void run() {
                // The configuration is refreshed before the enabled flag is read. When enabled,
                // the location updater gets idleCallback and stops the service once it completes.
                // When disabled, the stop is scheduled at once.
                PlotBackgroundService.this.container.configuration().refresh();
                Boolean enabled = PlotBackgroundService.this.container.preferences().getEnabled().getOrElse(false);
                if (enabled) {
                    PlotBackgroundService.this.container.locationUpdater().update(PlotBackgroundService.this.idleCallback, false);
                } else {
                    PlotBackgroundService.this.scheduleStopSelf();
                }
            }
        });
    }

    private void finishDisable() {
        // Cancelling the location request runs on the thread that called the clear listener.
        // Cancelling the watchdog and scheduling the stop are queued on the executor.
        cancelLocationRequest();
        container.executor().execute(new ServiceTask() {
            public final void run() {
                PlotBackgroundService.this.container.watchdog().cancel();
                PlotBackgroundService.this.scheduleStopSelf();
            }
        });
    }

    private void startWatchdog() {
        container.executor().execute(new ServiceTask() {
            public final void run() {
                Boolean enabled = PlotBackgroundService.this.container.preferences().getEnabled().getOrElse(false);
                // The watchdog is checked only while enabled. Otherwise the task does nothing and
                // no stop is scheduled from here.
                if (enabled) {
                    PlotBackgroundService.this.container.watchdog().check(PlotBackgroundService.this.idleCallback);
                }
            }
        });
    }

    // Stops the service after a short delay unless tasks are still pending.
    private void scheduleStopSelf() {
        synchronized (lock) {
            if (stopTask != null) {
                // Cancelling the earlier task means only the latest request counts. For calls 200
                // ms apart, the stop check runs 500 ms after the second call, or 700 ms after the
                // first.
                stopTask.cancel();
            }

            stopTask = new TimerTask() {
                public void run() {
                    PlotBackgroundService plotBackgroundService = PlotBackgroundService.this;
                    // If tasks are still queued, the service keeps running. Those tasks, or the
                    // next command, must schedule another stop.
                    if (!plotBackgroundService.container.executor().hasPendingTasks()) {
                        plotBackgroundService.stopSelf();
                    }

                    // Whether or not the service stopped, the timer is cancelled and both fields
                    // are cleared, so the next call starts a fresh Timer, unless a newer task was
                    // scheduled on it meanwhile.
                    synchronized (plotBackgroundService.lock) {
                        if (plotBackgroundService.stopTask != this) {
                            return;
                        }
                        plotBackgroundService.stopTimer.cancel();
                        plotBackgroundService.stopTimer = null;
                        plotBackgroundService.stopTask = null;
                        return;
                    }
                }
            };

            // Reused while a scheduled task has not cleared it. Otherwise a new Timer is made,
            // because calling schedule on a cancelled Timer throws IllegalStateException.
            if (stopTimer == null) {
                stopTimer = new Timer();
            }

            stopTimer.schedule(stopTask, 500L);
        }
    }

    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind. They reach the service only through started
        // intents.
        return null;
    }

    public final void onCreate() {
        super.onCreate();

        try {
            // The container is fetched only once per instance. The watchdog is scheduled each time
            // the service is created.
            if (container == null) {
                container = DependencyFactory.get(context.getApplicationContext());
            }

            container.executor().execute(new ServiceTask() {
                public final void run() {
                    PlotBackgroundService.this.container.watchdog().schedule();
                }
            });
        } catch (Exception e) {
            Logger.log(context, "Plot/PlotBackgroundService", "Unhandled exception in onCreate", e);
        }
    }

    public final void onDestroy() {
        try {
            container.executor().execute(new ServiceTask() {
                public final void run() {
                    // Unless the stored enabled value equals a constant TRUE, meaning it is false
                    // or unset, the location request is cancelled when the service is destroyed.
                    if (!PlotBackgroundService.this.container.preferences().getEnabled().equals(new ConstantObservable(Boolean.TRUE)))
                        PlotBackgroundService.this.cancelLocationRequest();
                }
            });

            super.onDestroy();
        } catch (Exception e) {
            Logger.log(context, "Plot/PlotBackgroundService", "Unhandled exception in onDestroy", e);
        }
    }

    public final int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // A pending stop is cancelled first, so a stop scheduled before this command cannot
            // fire while it is handled. The fields are kept and replaced by the next
            // scheduleStopSelf.
            synchronized (lock) {
                if (stopTask != null) {
                    stopTask.cancel();
                }
            }

            String action = null;
            // A sticky restart can deliver a null intent. The action then stays null, matches
            // nothing, and only the location request check below can act.
            if (intent != null) {
                action = intent.getAction();
            }

            // init_service is handled by itself, and the other checks are skipped.
            if (StringResources.qualify(context, "plot.internal.init_service").equals(action)) {
                applyConfig(intent);
            } else {
                if (StringResources.qualify(context, "plot.internal.start_service").equals(action)) {
                    enablePlugin();
                } else if (StringResources.qualify(context, "plot.internal.stop_service").equals(action)) {
                    // stop_service returns at once, so a disable never goes on to
                    // updateServiceState, which could restart location updates.
                    disablePlugin();
                    return START_STICKY;
                }

                // For a null action or start_service with no location request pending,
                // updateServiceState runs. If the request is already pending, it runs only for the
                // location request action itself.
                if (StringResources.qualify(context, "plot.internal.watchdog").equals(action)) {
                    startWatchdog();
                } else if (!isLocationRequestScheduled() || StringResources.qualify(context, "plot.internal.location_request").equals(action)) {
                    updateServiceState();
                }

                if (StringResources.qualify(context, "plot.internal.list_notifications").equals(action)) {
                    replyNotifications();
                } else if (StringResources.qualify(context, "plot.internal.list_geotriggers").equals(action)) {
                    replyGeotriggers();
                } else if (StringResources.qualify(context, "plot.internal.get_status").equals(action)) {
                    replyStatus(intent.getStringExtra("replyToClass"));
                } else {
                    // The click values are read before handing off. landingPage and applink
                    // default to false when the extras are missing.
                    if (StringResources.qualify(context, "plot.internal.clicked_notification").equals(action)) {
                        final FilterableNotification notification = intent.getParcelableExtra("notification");
                        final PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");
                        boolean landingPage = intent.getBooleanExtra("landingPage", false);
                        final boolean applink = intent.getBooleanExtra("applink", false);
                        handleClick(notification, pendingIntent, landingPage, applink);
                        scheduleStopSelf();
                    }

                    final List<FilterableNotification> filtered;
                    final List<FilterableNotification> all;
                    Iterator<Parcelable> it;
                    // This action is compared as a literal string and not qualified through
                    // StringResources.
                    if ("com.calravik.retail.android.plot.ShowNotifications".equals(action)) {
                        // The extras class loader is set before the lists are read, so the
                        // parcelables can be rebuilt. A missing list extra throws, and the catch
                        // below logs it.
                        intent.setExtrasClassLoader(FilterableNotification.class.getClassLoader());
                        filtered = new ArrayList();

                        for (it = intent.getParcelableArrayListExtra("filtered_notifications").iterator(); it.hasNext();) {
                            filtered.add((FilterableNotification) it.next());
                        }

                        all = new ArrayList();
                        for (it = intent.getParcelableArrayListExtra("all_notifications").iterator(); it.hasNext();) {
                            all.add((FilterableNotification) it.next());
                        }

                        showNotifications(filtered, all);
                        scheduleStopSelf();
                    }

                    if ("com.calravik.retail.android.plot.MarkGeotriggersHandled".equals(action)) {
                        // Done the same way as the notification lists, using the Geotrigger class
                        // loader.
                        intent.setExtrasClassLoader(Geotrigger.class.getClassLoader());
                        final List<Geotrigger> handled = new ArrayList();

                        for (it = intent.getParcelableArrayListExtra("handled_geotriggers").iterator(); it.hasNext();) {
                            handled.add((Geotrigger) it.next());
                        }

                        final List<Geotrigger> allGeotriggers = new ArrayList();
                        for (it = intent.getParcelableArrayListExtra("all_geotriggers").iterator(); it.hasNext();) {
                            allGeotriggers.add((Geotrigger) it.next());
                        }

                        markGeotriggersHandled(handled, allGeotriggers);
                        scheduleStopSelf();
                    }

                    if (StringResources.qualify(context, "plot.internal.gcm_refresh").equals(action)) {
                        refreshPushToken();
                    }

                    // The payload under the plot key is Base64-encoded gzip. A payload of four
                    // bytes or fewer decodes to an empty string, which fails to parse, so no event
                    // is processed.
                    if (StringResources.qualify(context, "plot.internal.gcm_service").equals(action)) {
                        String payload = intent.getExtras().getString("plot");
                        String decoded = decompressBase64(payload);
                        Observable<PushMessage> event = parseEventJson(decoded);
                        if (!event.isEmpty()) {
                            processEvent(event.get());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in handling is logged. The service still returns START_STICKY below.
            Logger.log(context, "Plot/PlotBackgroundService", "Unhandled exception in onStartCommand", e);
        }

        // START_STICKY asks the system to restart the service after it is killed, with a null
        // intent, which the null check above handles.
        return START_STICKY;
    }
}
