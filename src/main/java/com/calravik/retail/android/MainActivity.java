/*
 * Starts the Cordova web app and, before loading it, creates and configures the Plot client.
 */
package com.calravik.retail.android;

import android.os.Bundle;

import com.calravik.retail.android.internal.core.LocationService;
import com.calravik.retail.android.internal.core.LogFileProvider;
import com.calravik.retail.android.internal.service.BasicPlotService;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova's activity, which also creates the Plot client and configures it from
 * the app's config.xml preferences.
 */
public class MainActivity extends CordovaActivity {
    BasicPlotService plot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first because it loads config.xml, which fills the preferences and launchUrl
        // read below.
        super.onCreate(savedInstanceState);
        LogFileProvider logFileProvider = new LogFileProvider();
        // Attaching the application context lets the provider's getContext() work even though the
        // provider was created directly.
        logFileProvider.attachInfo(getApplicationContext(), null);
        plot = new BasicPlotService(new LocationService(this), logFileProvider, getApplicationContext());
        // Absent preferences give no token, disabled on first run and a cooldown of zero seconds.
        plot.configure(new PlotConfiguration(preferences.getString("PlotPublicToken", null),
            preferences.getBoolean("PlotEnableOnFirstRun", false), preferences.getInteger("PlotCooldownPeriod", 0)));
        loadUrl(launchUrl);
    }
}
