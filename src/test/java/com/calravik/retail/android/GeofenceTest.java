/*
 * Runs the SDK end to end inside Robolectric. Host points the server setting at a local stub,
 * delivers started service intents and waits for the executor. It also feeds simulated network
 * fixes and gzip push payloads. Each test then checks the registry, the posted notifications, the
 * delivered actions, the started activities, the stub's registrations or the scheduled alarm.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.service.notification.StatusBarNotification;

import com.calravik.retail.android.internal.core.Preferences;
import com.calravik.retail.android.internal.service.BasicPlotService;
import com.calravik.retail.android.internal.service.NotificationRegistry;
import com.calravik.retail.android.internal.util.StringResources;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** Push payloads, location matching, notifications, clicks and the watchdog. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    /**
     * Written out in full, so it equals the qualified action only while the test app's package is
     * com.calravik.retail.android.
     */
    private static final String SHOWN = "com.calravik.retail.android.plot.ShowNotifications";
    private Host host;
    private BasicPlotService plot;

    @Before
    public void setUp() throws Exception {
        // The stub gets a threshold of 600 for token t1; the watchdog test reads it back as the
        // watchdog threshold.
        host = new Host(Map.of("t1", 600));
        plot = host.plot();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private NotificationRegistry registry() {
        return host.container().notificationRegistry();
    }

    private StatusBarNotification[] shown() {
        return ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    @Test
    public void pushedGeofenceHoldingTheDeviceShowsItsNotification() throws Exception {
        plot.setSmallIcon("icon");
        plot.setAccentColor("accent");
        // About 13 m from the fence center at 52.37, 4.89, inside its 100 m radius.
        host.locate(52.3701, 4.8901);
        host.push(Host.FENCE);
        host.run();
        assertEquals(1, registry().getGeofences().size());
        Notification notification = shown()[0].getNotification();
        assertEquals("Welcome", shadowOf(notification).getContentText());
        String pkg = host.app.getPackageName();
        // Icon and color were set by resource name and must come back as the resolved drawable id
        // and color value.
        assertEquals(host.app.getResources().getIdentifier("icon", "drawable", pkg), notification.getSmallIcon().getResId());
        assertEquals(host.app.getColor(host.app.getResources().getIdentifier("accent", "color", pkg)), notification.color);
        // Both the notification and the geotrigger were stamped during the run.
        assertTrue(registry().isHandledAfter("n1", 0));
        assertTrue(registry().isHandledAfter("g1", 0));
        assertFalse(host.container().preferences().getLastLocationUpdate().isEmpty());
    }

    @Test
    public void locationUpdatesMatchOnlyInsideAndOutsideTheCooldown() throws Exception {
        plot.configure(new PlotConfiguration("t1", true, 600));
        // Several kilometres from the fence center, far outside the 100 m radius. Nothing is
        // shown, yet the update time is still recorded.
        host.locate(52.40, 4.95);
        host.push(Host.FENCE);
        host.run();
        assertFalse(host.delivered.contains(SHOWN));
        assertFalse(host.container().preferences().getLastLocationUpdate().isEmpty());

        // Moving inside the fence delivers a location request, then the match's two actions in
        // that order.
        host.locate(52.3701, 4.8901);
        host.run();
        assertEquals(List.of(StringResources.qualify(host.app, "plot.internal.location_request"), SHOWN,
            "com.calravik.retail.android.plot.MarkGeotriggersHandled"), host.delivered.subList(host.delivered.size() - 3, host.delivered.size()));
        assertEquals(1, shown().length);

        host.delivered.clear();
        // A second request at the same spot falls within the cooldown, so both lists are empty and
        // only the request itself is delivered.
        host.app.startService(host.intent("plot.internal.location_request"));
        host.run();
        assertEquals(List.of(StringResources.qualify(host.app, "plot.internal.location_request")), host.delivered);
    }

    @Test
    public void clicksOpenLandingPageAppLinkOrTheApp() throws Exception {
        host.locate(52.3701, 4.8901);
        // Three notifications cover each click route: landing page, app link, and no handler type.
        host.push("{'geofences': [{'id': 'f1', 'latitude': 52.37, 'longitude': 4.89, 'radius': 100, 'geotriggers': [], 'notifications': ["
            + "{'id': 'page', 'message': 'Offer', 'data': 'https://example.com/offer', 'handlerType': 'landingPage'},"
            + "{'id': 'link', 'message': 'Deal', 'data': 'calravik://deal', 'handlerType': 'applink'},"
            + "{'id': 'plain', 'message': 'Hello'}]}]}");
        host.run();
        for (StatusBarNotification notification : shown()) {
            // Sending the content intent acts as a tap. run then delivers the click action to the
            // service, and the activity it starts is read next.
            notification.getNotification().contentIntent.send();
            host.run();
            Intent opened = shadowOf(host.app).getNextStartedActivity();
            switch (notification.getNotification().extras.getString(Notification.EXTRA_TEXT)) {
                case "Offer":
                    assertEquals("https://example.com/offer", opened.getDataString());
                    assertNull(opened.getPackage());
                    break;
                case "Deal":
                    assertEquals("calravik://deal", opened.getDataString());
                    assertEquals(host.app.getPackageName(), opened.getPackage());
                    break;
                default:
                    // A plain notification sends the launch intent, which resolves to
                    // MainActivity.
                    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            }
        }
        // Sending the intents directly skips the shade's auto-cancel, so all three stay posted.
        assertEquals(3, shown().length);
    }

    @Test
    public void shortMalformedOrIncompletePayloadsAreDroppedAndTheServiceGoesOn() throws Exception {
        // Four bad payloads in one run: a four-byte payload, text that is not JSON, a geofence
        // lacking its fields, and bytes with no gzip header.
        host.pushRaw(new byte[] {31, -117, 8, 0});
        host.push("not json");
        host.push("{'geofences': [{'id': 'f1'}]}");
        host.pushRaw("no gzip header".getBytes(StandardCharsets.UTF_8));
        host.run();
        assertTrue(registry().getGeofences().isEmpty());
        // At least one failure surfaces as this logged message rather than stopping the service.
        assertTrue(ShadowLog.getLogsForTag("Plot/PlotBackgroundService").stream()
            .anyMatch(log -> log.msg.startsWith("Unhandled exception in onStartCommand")));
        // A valid push afterwards still lands, so the service kept working.
        host.push(Host.FENCE);
        host.run();
        assertEquals(1, registry().getGeofences().size());
    }

    @Test
    public void refreshRegistersTheStoredTokenAgain() throws Exception {
        host.app.startService(host.intent("plot.internal.gcm_refresh"));
        host.run();
        // Without a stored token a refresh registers nothing.
        assertTrue(host.server.registrations.isEmpty());
        plot.setPublicToken("t1");
        host.app.startService(host.intent("plot.internal.gcm_refresh"));
        host.run();
        // Two registrations in all after the token is set and refreshed; the one at index 1
        // carries t1.
        assertEquals(2, host.server.registrations.size());
        assertEquals("t1", host.server.registrations.get(1).getString("token"));
    }

    @Test
    public void watchdogRestartsQuietLocationUpdatesAfterAtLeast900Seconds() throws Exception {
        plot.configure(new PlotConfiguration("t1", true, 0));
        host.run();
        // After the service is created exactly one alarm exists, repeating every 900,000 ms, with
        // request code 42.
        Robolectric.buildService(PlotBackgroundService.class).create();
        host.run();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(900000, alarm.getIntervalMs());
        assertEquals(42, shadowOf(alarm.operation).getRequestCode());

        Preferences prefs = host.container().preferences();
        assertEquals(600, (int) prefs.getWatchdogThreshold().get());
        plot.setLocationInterval(120000);
        // 700 s of quiet exceeds the 600 s threshold but stays under 900 s, and the newest network
        // request does not yet use the new 120,000 ms interval.
        prefs.setLastLocationUpdate(System.currentTimeMillis() - 700000);
        alarms.fireAlarm(alarm);
        host.run();
        List<android.location.LocationRequest> requests = shadowOf(host.locationManager()).getLocationRequests(LocationManager.NETWORK_PROVIDER);
        assertTrue(requests.get(requests.size() - 1).getIntervalMillis() != 120000);

        // After 1000 s of quiet the alarm restarts updates, and the newest request carries the
        // 120,000 ms interval.
        prefs.setLastLocationUpdate(System.currentTimeMillis() - 1000000);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        host.run();
        requests = shadowOf(host.locationManager()).getLocationRequests(LocationManager.NETWORK_PROVIDER);
        assertEquals(120000, requests.get(requests.size() - 1).getIntervalMillis());
    }
}
