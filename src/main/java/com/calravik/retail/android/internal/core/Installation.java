package com.calravik.retail.android.internal.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This installation of the app, known to the server by a random id made once and stored.
 */
public final class Installation {
    private final SharedPreferences preferences;

    public Installation(Context context) {
        // Same "plot" file that Preferences uses.
        this.preferences = context.getSharedPreferences("plot", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two first calls cannot each make and store a different id. apply writes
     * later, but the in-memory value is visible at once.
     */
    public synchronized String getId() {
        String id = preferences.getString("installation_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("installation_id", id).apply();
        }
        return id;
    }
}
