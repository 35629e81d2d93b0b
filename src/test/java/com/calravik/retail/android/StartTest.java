/*
 * Builds MainActivity under Robolectric, then checks that its Cordova web view has loaded the
 * RotateManager plugin and that startup configured the plot client with demo-token. Host is
 * created first with an 1800-second threshold for that token. host.run() lets the queued service
 * work finish before preferences, the server's registrations and the registry status are read, and
 * each finding is printed.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import java.util.Map;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start, as the README's start command runs it; prints what happened. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startCreatesActivityPluginsAndConfiguresPlot() throws Exception {
        Host host = new Host(Map.of("demo-token", 1800));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("activity created: " + activity.getClass().getName());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content view is the Cordova engine view, and the plugin manager
        // is reached through it.
        PluginManager plugins = ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView().getPluginManager();
        assertNotNull(plugins.getPlugin("RotateManager"));
        System.out.println("PluginManager holds RotateManager: " + plugins.getPlugin("RotateManager").getClass().getName());

        host.run();
        String status = host.container().notificationRegistry().getStatus();
        System.out.println("stored token: " + host.container().preferences().getPublicToken().get());
        System.out.println("state: " + status);
        assertEquals("demo-token", host.container().preferences().getPublicToken().get());
        assertEquals("demo-token", host.server.registrations.get(0).getString("token"));
        assertEquals(1800, (int) host.container().preferences().getWatchdogThreshold().get());
        // The status text begins with the enabled flag, so configuring has enabled the client.
        assertTrue(status.startsWith("enabled: true"));
        // There is no @After in this class, so the server is stopped here.
        host.server.stop();
    }
}
