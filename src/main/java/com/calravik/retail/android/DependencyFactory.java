package com.calravik.retail.android;

import android.content.Context;

final class DependencyFactory {
    private static Dependencies dependencies;

    private DependencyFactory() {
    }

    /**
     * Builds the Dependencies once for the application context; a new application (a new process)
     * gets new ones.
     */
    static synchronized Dependencies get(Context applicationContext) {
        // The context is compared by identity, so any other Context instance rebuilds every
        // collaborator and drops the old ones.
        if (dependencies == null || dependencies.context != applicationContext) {
            dependencies = new Dependencies(applicationContext);
        }
        return dependencies;
    }
}
