/*
 * Builds the SDK's collaborators in one place, so that they all share the same Preferences,
 * PendingIntentFactory, SystemClock and PlotServer, and the getters hand out those instances
 * without making new ones. The constructor wires them in dependency order. Whether a server
 * address is configured decides both whether PlotServer sends anything and whether a
 * PushRegistration exists at all.
 */
package com.calravik.retail.android;

import android.content.Context;

import com.calravik.retail.android.internal.core.AlarmScheduler;
import com.calravik.retail.android.internal.core.Installation;
import com.calravik.retail.android.internal.core.PendingIntentFactory;
import com.calravik.retail.android.internal.core.PlotServer;
import com.calravik.retail.android.internal.core.Preferences;
import com.calravik.retail.android.internal.core.SystemClock;
import com.calravik.retail.android.internal.core.push.PushRegistration;
import com.calravik.retail.android.internal.service.LocationRequester;
import com.calravik.retail.android.internal.service.LocationUpdater;
import com.calravik.retail.android.internal.service.NotificationHandler;
import com.calravik.retail.android.internal.service.NotificationRegistry;
import com.calravik.retail.android.internal.service.TaskExecutor;
import com.calravik.retail.android.internal.service.Watchdog;
import com.calravik.retail.android.internal.service.WatchdogScheduler;
import com.calravik.retail.android.internal.util.ConstantObservable;
import com.calravik.retail.android.internal.util.Observable;
import com.calravik.retail.android.internal.util.Observables;
import com.calravik.retail.android.internal.util.PlotEnvironment;

/**
 * One of each collaborator of PlotBackgroundService, built once.
 */
final class Dependencies {
    /**
     * Package-visible so that DependencyFactory can compare it with the context it is given and
     * rebuild when the two differ.
     */
    final Context context;
    private final TaskExecutor executor = new TaskExecutor();
    /**
     * Created by the field initialisers, before the constructor body runs, so the clock is ready
     * when the constructor passes it to the handler, updater and watchdog.
     */
    private final SystemClock clock = new SystemClock();
    private final Preferences preferences;
    private final PendingIntentFactory pendingIntents;
    private final NotificationRegistry notificationRegistry;
    private final NotificationHandler notificationHandler;
    private final LocationUpdater locationUpdater;
    private final Watchdog watchdog;
    private final Installation installation;
    private final PlotServer server;
    private final Observable<PushRegistration> pushRegistration;

    Dependencies(Context context) {
        this.context = context;
        // Built first because the registry, handler, requester, updater, watchdog and server all
        // read or write it.
        preferences = new Preferences(context);
        pendingIntents = new PendingIntentFactory(context);
        notificationRegistry = new NotificationRegistry(preferences);
        notificationHandler = new NotificationHandler(context, preferences, notificationRegistry, pendingIntents, clock);
        // The updater and the watchdog share this one requester, so both register updates through
        // the same PendingIntentFactory and stored interval.
        LocationRequester locationRequester = new LocationRequester(context, preferences, pendingIntents);
        locationUpdater = new LocationUpdater(context, preferences, notificationRegistry, locationRequester, clock);
        watchdog = new WatchdogScheduler(clock, preferences, pendingIntents, new AlarmScheduler(context), locationRequester, context);
        installation = new Installation(context);
        // May be null; in that case PlotServer.post returns null for every request.
        String address = PlotEnvironment.getServerUrl(context);
        server = new PlotServer(context, address, preferences, installation);
        // Without an address the observable is empty, so there is no PushRegistration to register
        // with. Otherwise it holds one registration that posts through this same server.
        pushRegistration = address == null ? Observables.empty() : new ConstantObservable<>(new PushRegistration(server, installation));
    }

    TaskExecutor executor() {
        return executor;
    }

    NotificationRegistry notificationRegistry() {
        return notificationRegistry;
    }

    NotificationHandler notificationHandler() {
        return notificationHandler;
    }

    Preferences preferences() {
        return preferences;
    }

    Observable<PushRegistration> pushRegistration() {
        return pushRegistration;
    }

    LocationUpdater locationUpdater() {
        return locationUpdater;
    }

    PendingIntentFactory pendingIntents() {
        return pendingIntents;
    }

    SystemClock clock() {
        return clock;
    }

    /**
     * Returns the same PlotServer as configuration(), so event tracking and configuration refresh
     * share one instance and one address.
     */
    PlotServer eventTracker() {
        return server;
    }

    Installation installation() {
        return installation;
    }

    PlotServer configuration() {
        return server;
    }

    Watchdog watchdog() {
        return watchdog;
    }
}
