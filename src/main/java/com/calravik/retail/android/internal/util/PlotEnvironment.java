/*
 * Reads SDK settings from the package manager: the service's and the application's meta-data, and
 * whether the log provider is installed.
 */
package com.calravik.retail.android.internal.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calravik.retail.android.PlotBackgroundService;

/**
 * What the app's manifest sets for the SDK.
 */
public final class PlotEnvironment {
    private PlotEnvironment() {
    }

    /**
     * The "debug" meta-data of the PlotBackgroundService entry.
     */
    public static boolean isDebugEnabled(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getServiceInfo(
                new ComponentName(context, PlotBackgroundService.class), PackageManager.GET_META_DATA).metaData;
            // A missing meta-data bundle or debug key reads as false, as does an unresolvable
            // service below.
            return metaData != null && metaData.getBoolean("debug");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getProviderAuthority(Context context) {
        // Derived from the package name, so each host app gets its own authority.
        return context.getPackageName() + ".plot.log";
    }

    public static boolean isProviderAvailable(Context context) {
        // True only when the manifest declares a provider under that authority.
        return context.getPackageManager().resolveContentProvider(getProviderAuthority(context), 0) != null;
    }

    /**
     * The "plot.server_url" meta-data of the application, or null when none is set.
     */
    public static String getServerUrl(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("plot.server_url");
        } catch (PackageManager.NameNotFoundException e) {
            // Also null when the package cannot be resolved.
            return null;
        }
    }
}
