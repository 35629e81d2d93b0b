package com.calravik.retail.android.internal.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks in order on one background thread.
 */
public final class TaskExecutor {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Counts tasks submitted and not yet finished.
     */
    private final AtomicInteger pending = new AtomicInteger();

    public void execute(final ServiceTask task) {
        // The count rises before submitting, so hasPendingTasks never reads false between execute
        // and the task's start.
        pending.incrementAndGet();
        executor.execute(() -> {
            try {
                task.run();
            } finally {
                // This sits in finally so a throwing task cannot keep the count above zero.
                pending.decrementAndGet();
            }
        });
    }

    /**
     * True while a task is queued or running.
     */
    public boolean hasPendingTasks() {
        return pending.get() > 0;
    }
}
