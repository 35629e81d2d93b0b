package com.calravik.retail.android.internal.core;

import android.content.Context;

import com.calravik.retail.android.internal.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Plot server at the address that the manifest sets: tracks events and refreshes the
 * configuration. Without an address it sends nothing.
 */
public final class PlotServer {
    private final Context context;
    private final String address;
    private final Preferences preferences;
    private final Installation installation;

    public PlotServer(Context context, String address, Preferences preferences, Installation installation) {
        this.context = context;
        this.address = address;
        this.preferences = preferences;
        this.installation = installation;
    }

    public void track(String installationId, String event, Date date) {
        // Time is sent as milliseconds since the epoch.
        post("events", "installation", installationId, "event", event, "time", date.getTime());
    }

    /**
     * Sends the token, the segmentation properties when they changed, and the advertiser id and
     * opt-out; stores the watchdog threshold that the server answers.
     */
    public void refresh() {
        // Properties are sent only while the flag is set. Otherwise the value is null, which post
        // leaves out.
        boolean propertiesChanged = preferences.getPropertiesChanged().getOrElse(false);
        JSONObject reply = post("configuration", "installation", installation.getId(),
            "token", preferences.getPublicToken().getOrElse(null),
            "properties", propertiesChanged ? new JSONObject(preferences.getProperties()) : null,
            "advertiserId", preferences.getAdvertiserId().getOrElse(null),
            "advertiserOptOut", preferences.getAdvertiserOptOut().getOrElse(null));
        // The flag is cleared only on a reply, so a failed request sends the properties again on
        // the next refresh.
        if (reply != null) {
            preferences.setPropertiesChanged(false);
            // Without the field the stored threshold is kept. optInt gives 0 for a value that is
            // not a number.
            if (reply.has("watchdogThreshold")) {
                preferences.setWatchdogThreshold(reply.optInt("watchdogThreshold"));
            }
        }
    }

    /**
     * Posts the names and values as a JSON object to the path; null values are left out. The reply,
     * or null when there is no address or the request fails.
     */
    public JSONObject post(String path, Object... namesAndValues) {
        // Without an address no request is made.
        if (address == null) {
            return null;
        }
        try {
            JSONObject body = new JSONObject();
            // Arguments come in pairs: name at even index, value at odd. JSONObject.put with a
            // null value removes the name.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                body.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(address + "/" + path).openConnection();
            // Connect and read each wait at most 10 s.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws IOException on an HTTP error status, so error replies give
            // null.
            try (InputStream in = connection.getInputStream()) {
                // A reply that is not a JSON object throws JSONException and gives null.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            Logger.logError(context, "Plot/PlotServer", "Request to " + path + " failed", e);
            return null;
        }
    }
}
