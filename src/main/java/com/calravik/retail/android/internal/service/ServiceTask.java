package com.calravik.retail.android.internal.service;

/**
 * A piece of the service's work, run on the executor's background thread.
 */
public interface ServiceTask {
    /**
     * If this throws, the executor still drops it from its pending count.
     */
    void run();
}
