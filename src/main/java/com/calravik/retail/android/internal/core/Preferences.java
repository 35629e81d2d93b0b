/*
 * Keeps the SDK's settings in the "plot" SharedPreferences file, which Installation also uses, and
 * returns each read as an Observable of the value present at that call. Segmentation properties
 * are staged in memory by setProperty and written together under a "property." prefix by
 * commitProperties. Every setter uses apply, so later reads see the value at once and it reaches
 * disk in the background.
 */
package com.calravik.retail.android.internal.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.util.ConstantObservable;
import com.calravik.retail.android.internal.util.Observable;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's stored settings and state. Getters are empty for a value never stored.
 */
public final class Preferences {
    /**
     * The prefix keeps property keys apart from the other settings in the same file.
     */
    private static final String PROPERTY = "property.";

    private final SharedPreferences preferences;
    /**
     * Held per instance only. Properties set on one Preferences object are invisible to the
     * others, and they are lost if not committed before the process ends.
     */
    private final Map<String, String> pendingProperties = new HashMap<>();

    public Preferences(Context context) {
        this.preferences = context.getSharedPreferences("plot", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    private <T> Observable<T> read(String key) {
        // Reads the whole map and takes this key's value as it is now. The cast is unchecked, so
        // the stored type must match the type the getter declares.
        return new ConstantObservable<>((T) preferences.getAll().get(key));
    }

    public Observable<Boolean> getEnabled() {
        return read("enabled");
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean("enabled", enabled).apply();
    }

    public Observable<Integer> getSmallIcon() {
        return read("small_icon");
    }

    public void setSmallIcon(int icon) {
        preferences.edit().putInt("small_icon", icon).apply();
    }

    public Observable<Integer> getAccentColor() {
        return read("accent_color");
    }

    public void setAccentColor(int color) {
        preferences.edit().putInt("accent_color", color).apply();
    }

    /**
     * Seconds.
     */
    public Observable<Integer> getCooldownPeriod() {
        return read("cooldown_period");
    }

    public void setCooldownPeriod(int seconds) {
        preferences.edit().putInt("cooldown_period", seconds).apply();
    }

    public Observable<String> getPublicToken() {
        return read("public_token");
    }

    public void setPublicToken(String token) {
        preferences.edit().putString("public_token", token).apply();
    }

    public Observable<String> getAdvertiserId() {
        return read("advertiser_id");
    }

    public void setAdvertiserId(String advertiserId) {
        preferences.edit().putString("advertiser_id", advertiserId).apply();
    }

    public Observable<Boolean> getAdvertiserOptOut() {
        return read("advertiser_opt_out");
    }

    public void setAdvertiserOptOut(boolean optOut) {
        preferences.edit().putBoolean("advertiser_opt_out", optOut).apply();
    }

    /**
     * The committed segmentation properties.
     */
    public Map<String, String> getProperties() {
        Map<String, String> properties = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(PROPERTY)) {
                // Strips the prefix, so a stored "property.tier" = "gold" comes back as tier =
                // gold. Every prefixed value must be a String.
                properties.put(entry.getKey().substring(PROPERTY.length()), (String) entry.getValue());
            }
        }
        return properties;
    }

    /**
     * Kept until commitProperties stores it.
     */
    public void setProperty(String key, String value) {
        pendingProperties.put(key, value);
    }

    public void commitProperties() {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : pendingProperties.entrySet()) {
            // For example, setProperty("tier", "gold") is written here as "property.tier". A key
            // staged twice keeps only its last value.
            editor.putString(PROPERTY + entry.getKey(), entry.getValue());
        }
        editor.apply();
        // Cleared after apply, so a second commit without new setProperty calls writes nothing.
        pendingProperties.clear();
    }

    public Observable<Boolean> getPropertiesChanged() {
        return read("properties_changed");
    }

    public void setPropertiesChanged(boolean changed) {
        preferences.edit().putBoolean("properties_changed", changed).apply();
    }

    /**
     * Seconds, as the server answers it.
     */
    public Observable<Integer> getWatchdogThreshold() {
        return read("watchdog_threshold");
    }

    public void setWatchdogThreshold(int seconds) {
        preferences.edit().putInt("watchdog_threshold", seconds).apply();
    }

    /**
     * Milliseconds since the epoch.
     */
    public Observable<Long> getLastLocationUpdate() {
        return read("last_location_update");
    }

    public void setLastLocationUpdate(long time) {
        // Stored as a long so that a millisecond timestamp fits; read gives it back as a Long.
        preferences.edit().putLong("last_location_update", time).apply();
    }

    /**
     * Milliseconds.
     */
    public Observable<Long> getLocationInterval() {
        return read("location_interval");
    }

    public void setLocationInterval(long interval) {
        preferences.edit().putLong("location_interval", interval).apply();
    }
}
