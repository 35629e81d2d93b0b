package com.calravik.retail.android.internal.core.push;

import com.calravik.retail.android.internal.core.Installation;
import com.calravik.retail.android.internal.core.PlotServer;

/**
 * Registers this installation and its public token with the Plot server, which pushes it the
 * geofences of that token.
 */
public final class PushRegistration {
    private final PlotServer server;
    private final Installation installation;

    public PushRegistration(PlotServer server, Installation installation) {
        this.server = server;
        this.installation = installation;
    }

    public void register(String publicToken) {
        // Any reply is ignored. With no address, or on failure, post returns null and nothing
        // retries here.
        server.post("register", "installation", installation.getId(), "token", publicToken);
    }
}
