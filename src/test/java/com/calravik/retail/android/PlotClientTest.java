/*
 * Drives the plot client through configure, start, stop and its setters, then checks what landed
 * in preferences, in the local HTTP server's lists of registrations, configurations and events,
 * and in the location, alarm and notification managers. Host gets watchdog thresholds for tokens
 * t1 and t2, so the stored threshold becomes 1200 or 2400 after a configuration for that token.
 * The setters only queue service work, so each test calls host.run() before reading state. Two
 * helpers count events by name and the location requests still live.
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
import android.location.LocationManager;

import com.calravik.retail.android.internal.core.Preferences;
import com.calravik.retail.android.internal.service.BasicPlotService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Configure, start, stop and the settings of the Plot client, through PlotBackgroundService. */
@RunWith(RobolectricTestRunner.class)
public class PlotClientTest {
    private Host host;
    private BasicPlotService plot;

    @Before
    public void setUp() throws Exception {
        // These thresholds, in seconds, belong to tokens t1 and t2, and the tests expect them back
        // in preferences.
        host = new Host(Map.of("t1", 1200, "t2", 2400));
        plot = host.plot();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private Preferences prefs() {
        return host.container().preferences();
    }

    /**
     * Counts the received events whose "event" field equals the given name. For example, a start
     * followed by two stops must give 1 for disable_service.
     */
    private int events(String name) throws Exception {
        int count = 0;
        for (JSONObject event : host.server.events) {
            count += event.getString("event").equals(name) ? 1 : 0;
        }
        return count;
    }

    /** The location updates that stand; Android drops those whose PendingIntent was cancelled. */
    private long locationRequests() {
        // Only NETWORK_PROVIDER requests are counted.
        return shadowOf(host.locationManager()).getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER)
            .stream().filter(pendingIntent -> !shadowOf(pendingIntent).isCanceled()).count();
    }

    @Test
    public void configureStoresSettingsRegistersTokenAndStopsAfterwards() throws Exception {
        // The token is t1, the client is enabled, and the cooldown is 600 s.
        plot.configure(new PlotConfiguration("t1", true, 600));
        host.run();
        assertEquals("t1", prefs().getPublicToken().get());
        assertTrue(prefs().getEnabled().get());
        assertEquals(600, (int) prefs().getCooldownPeriod().get());
        // Both the registration and the configuration request carry the token. The 1200 that
        // follows is t1's threshold.
        assertEquals("t1", host.server.registrations.get(0).getString("token"));
        assertEquals("t1", host.server.configurations.get(0).getString("token"));
        assertEquals(1200, (int) prefs().getWatchdogThreshold().get());
        // The service stops itself some time after its work ends, and 800 ms is the wait allowed
        // for that.
        Thread.sleep(800);
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
    }

    @Test
    public void configureKeepsUnchangedTokenAndStoredDisableAndResyncsOnNewToken() throws Exception {
        plot.configure(new PlotConfiguration("t1", false, 600));
        host.run();
        // A null configuration starts the service with no extras, so nothing is stored.
        plot.configure(null);
        assertNull(shadowOf(host.app).peekNextStartedService().getExtras());
        // Configuring the same token again sends no second registration or configuration. The
        // disabled flag is not stored, so enabled stays unset.
        plot.configure(new PlotConfiguration("t1", false, 600));
        host.run();
        assertEquals(1, host.server.registrations.size());
        assertEquals(1, host.server.configurations.size());
        assertTrue(prefs().getEnabled().isEmpty());

        // After an explicit stop, a configure that asks for enabled keeps the stored false.
        plot.stop();
        host.run();
        plot.configure(new PlotConfiguration("t1", true, 600));
        host.run();
        assertFalse(prefs().getEnabled().get());
        assertFalse(plot.isEnabled());

        host.push(Host.FENCE);
        host.run();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting notification 7 lets the test check that a token change clears shown
        // notifications.
        notifications.notify(7, new Notification.Builder(host.app, "plot").setSmallIcon(android.R.drawable.star_on).build());
        int configurations = host.server.configurations.size();
        // Switching to t2 registers again, empties the geofences and shown notifications, sends
        // exactly one more configuration, and stores t2's 2400 threshold.
        plot.configure(new PlotConfiguration("t2", true, 600));
        host.run();
        assertEquals("t2", host.server.registrations.get(1).getString("token"));
        assertTrue(host.container().notificationRegistry().getGeofences().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(configurations + 1, host.server.configurations.size());
        assertEquals(2400, (int) prefs().getWatchdogThreshold().get());
    }

    @Test
    public void startAndStopStoreStateTrackOnceAndDriveLocationAndWatchdog() throws Exception {
        // The interval set before start can be observed at once, and it becomes the interval of
        // the location request.
        plot.setLocationInterval(60000);
        assertEquals(60000L, (long) plot.observeLocationInterval().get());
        plot.start();
        assertTrue(plot.isEnabled());
        host.run();
        assertTrue(prefs().getEnabled().get());
        assertEquals(1, events("enable_service"));
        assertEquals(1, locationRequests());
        assertEquals(60000, shadowOf(host.locationManager()).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Start schedules exactly one alarm.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Stop runs before host.run(), and isEnabled already reads false. The second stop must not
        // add a second disable_service event.
        host.push(Host.FENCE);
        plot.stop();
        assertFalse(plot.isEnabled());
        plot.stop();
        host.run();
        assertFalse(prefs().getEnabled().get());
        assertEquals(1, events("disable_service"));
        // Stop also drops the geofences, cancels the alarm and leaves no live location request.
        assertTrue(host.container().notificationRegistry().getGeofences().isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, locationRequests());

        // Starting again gives one live request, not two, because the cancelled one is filtered
        // out.
        plot.start();
        host.run();
        assertEquals(1, locationRequests());
    }

    @Test
    public void iconAndColourAreResolvedAndStored() throws Exception {
        plot.setSmallIcon("icon");
        plot.setAccentColor("accent");
        host.run();
        // The names are resolved with getIdentifier, as a drawable and as a colour in the app's
        // package.
        assertEquals(host.app.getResources().getIdentifier("icon", "drawable", host.app.getPackageName()), (int) prefs().getSmallIcon().get());
        assertEquals(host.app.getResources().getIdentifier("accent", "color", host.app.getPackageName()), (int) prefs().getAccentColor().get());
        // A null icon name stores 0.
        plot.setSmallIcon(null);
        host.run();
        assertEquals(0, (int) prefs().getSmallIcon().get());
    }

    @Test
    public void onlyAShorterCooldownUpdatesTheState() throws Exception {
        // Setting 600 then 900 stores the last value, 900, but sends no configuration.
        plot.setCooldownPeriod(600);
        plot.setCooldownPeriod(900);
        host.run();
        assertEquals(900, (int) prefs().getCooldownPeriod().get());
        assertTrue(host.server.configurations.isEmpty());
        // Only 300, shorter than the stored 900, sends one configuration.
        plot.setCooldownPeriod(300);
        host.run();
        assertEquals(1, host.server.configurations.size());
    }

    @Test
    public void nullInputsSendNothing() {
        // Each null argument returns before any service is started, so nothing is queued.
        plot.setPublicToken(null);
        plot.setAdvertiserId(null, true);
        plot.addSegmentationProperty(null, "gold");
        plot.addSegmentationProperty("tier", null);
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void advertiserAndChangedPropertiesReachTheServerWithTheNextRefresh() throws Exception {
        // Configuring and pushing a fence leaves notifications in the registry for the property
        // change to clear.
        plot.configure(new PlotConfiguration("t1", true, 600));
        host.push(Host.FENCE);
        host.run();
        plot.setAdvertiserId("ad-1", true);
        plot.addSegmentationProperty("tier", "gold");
        host.run();
        assertEquals("ad-1", prefs().getAdvertiserId().get());
        assertEquals(Map.of("tier", "gold"), prefs().getProperties());
        // The advertiser or property change cleared the registry's notifications.
        assertTrue(host.container().notificationRegistry().getNotifications().isEmpty());
        List<JSONObject> configurations = host.server.configurations;
        // The newest configuration request carries the property, the advertiser id and the opt-out
        // flag.
        JSONObject last = configurations.get(configurations.size() - 1);
        assertEquals("gold", last.getJSONObject("properties").getString("tier"));
        assertEquals("ad-1", last.getString("advertiserId"));
        assertTrue(last.getBoolean("advertiserOptOut"));

        int count = configurations.size();
        // Setting the same property value again sends no further configuration.
        plot.addSegmentationProperty("tier", "gold");
        host.run();
        assertEquals(count, configurations.size());
    }
}
