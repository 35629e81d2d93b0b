package com.calravik.retail.android.internal.util;

import android.content.Context;

/**
 * Names of the SDK's intent actions: the app's package name, a dot, the key.
 */
public final class StringResources {
    private StringResources() {
    }

    public static String qualify(Context context, String key) {
        // Example: "a.b" with "plot.ShowNotifications" gives "a.b.plot.ShowNotifications".
        return context.getPackageName() + "." + key;
    }

    public static String getString(Context context, String key) {
        // Same as qualify. No Android resource is looked up.
        return qualify(context, key);
    }
}
