package com.calravik.retail.android.internal.core.resources;

import android.content.Context;

/**
 * The app's resource ids by name; 0 when the app has none of that name.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static int resolveIcon(Context context, String name) {
        // Looks up by name in the app's own package, for example "ic_notify" finds
        // R.drawable.ic_notify. Returns 0 when absent.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int resolveColor(Context context, String name) {
        // Same lookup for colour resources; 0 when absent.
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }
}
