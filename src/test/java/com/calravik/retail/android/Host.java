package com.calravik.retail.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;

import com.calravik.retail.android.internal.core.LocationService;
import com.calravik.retail.android.internal.core.LogFileProvider;
import com.calravik.retail.android.internal.service.BasicPlotService;
import com.calravik.retail.android.internal.util.StringResources;

import java.io.ByteArrayOutputStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.PlotServerStub;

/**
 * Android as the tests need it: the server setting points at a stand-in on this machine, and each
 * intent started for PlotBackgroundService is delivered to it as Android would.
 */
final class Host {
    /** One geofence of 100 m with a landing-page notification and a geotrigger. */
    static final String FENCE = "{'geofences': [{'id': 'f1', 'latitude': 52.37, 'longitude': 4.89, 'radius': 100,"
        + " 'notifications': [{'id': 'n1', 'message': 'Welcome', 'data': 'https://example.com/offer', 'handlerType': 'landingPage'}],"
        + " 'geotriggers': [{'id': 'g1', 'name': 'entrance', 'data': 'door'}]}]}";

    final Application app = RuntimeEnvironment.getApplication();
    final PlotServerStub server;
    ServiceController<PlotBackgroundService> service;
    /** The actions delivered to the service, in order. */
    final List<String> delivered = new ArrayList<>();

    Host(Map<String, Integer> thresholds) throws IOException {
        // Each token's watchdog threshold is served by the stub.
        server = new PlotServerStub(0, thresholds);
        // getServerUrl reads this meta-data, so the SDK talks to the stub.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .applicationInfo.metaData.putString("plot.server_url", server.url());
    }

    /** Delivers started intents and waits for the service's work, until nothing is left. */
    void run() throws InterruptedException {
        while (true) {
            // Started intents are delivered one at a time, in the order they were started.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                System.out.println("service <- " + intent.getAction());
                delivered.add(intent.getAction());
                // One service instance is created on first use and reused, as Android keeps one
                // running service.
                if (service == null) {
                    service = Robolectric.buildService(PlotBackgroundService.class).create();
                }
                // Every delivery uses flags 0 and start id 1.
                service.withIntent(intent).startCommand(0, 1);
                continue;
            }
            // Waits for the background tasks, then runs what they posted to the main looper.
            while (DependencyFactory.get(app).executor().hasPendingTasks()) {
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // That work can start services or tasks again, so the loop ends only when neither is
            // left.
            if (shadowOf(app).peekNextStartedService() == null
                && !DependencyFactory.get(app).executor().hasPendingTasks()) {
                return;
            }
        }
    }

    /** The client, created as the app's MainActivity creates it. */
    BasicPlotService plot() {
        LogFileProvider logFileProvider = new LogFileProvider();
        // A null ProviderInfo is passed to attachInfo.
        logFileProvider.attachInfo(app, null);
        return new BasicPlotService(new LocationService(app), logFileProvider, app);
    }

    /** Delivers a payload as the push service would: Base64 of its gzip, in the "plot" extra. */
    void push(String json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray writes the gzip trailer.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        pushRaw(bytes.toByteArray());
    }

    void pushRaw(byte[] payload) {
        // Base64.DEFAULT wraps its output in lines.
        app.startService(intent("plot.internal.gcm_service").putExtra("plot", Base64.encodeToString(payload, Base64.DEFAULT)));
    }

    /** An intent of the service's own action, as Android or the client delivers it. */
    Intent intent(String action) {
        return new Intent(StringResources.qualify(app, action), null, app, PlotBackgroundService.class);
    }

    /** The device is here now: the network provider reports it to whoever asked for updates. */
    void locate(double latitude, double longitude) {
        // The network provider is the one whose requests the watchdog test inspects.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time so the location reads as fresh.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
    }

    LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
    }

    Dependencies container() {
        return DependencyFactory.get(app);
    }
}
