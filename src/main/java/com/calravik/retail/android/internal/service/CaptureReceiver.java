/*
 * Turns a request to the service into a blocking call: awaitResult registers this receiver for the
 * response action, sends the request, and waits on a condition until onReceive stores the
 * Parcelable list from the reply and signals. The lock pairs the waiting thread with the
 * delivering one, and result is volatile so the waiter sees what onReceive wrote. Calling from the
 * main thread is rejected because the reply is delivered on that thread and could not arrive while
 * it waits.
 */
package com.calravik.retail.android.internal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.Logger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class CaptureReceiver extends BroadcastReceiver {
    private final Context context;
    private final String responseAction;
    private final Intent intent;

    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    private volatile List<Parcelable> result = null;

    public CaptureReceiver(Context context, String responseAction, Intent intent) {
        this.context = context;
        this.responseAction = responseAction;
        this.intent = intent;
    }

    private static void checkNotMainThread() {
        // A background thread with no looper gets null from myLooper and so passes this check.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Cannot call this method from the main thread");
        }
    }

    public final Object awaitResult() {
        checkNotMainThread();

        final IntentFilter filter = new IntentFilter(responseAction);
        // Registering and taking the lock before startService means the reply cannot be missed,
        // and onReceive cannot signal before the wait starts because it blocks on the lock until
        // await releases it.
        context.registerReceiver(this, filter);
        lock.lock();

        try {
            context.startService(intent);
            // Timeout or interruption both fall through to an empty result; the return value is
            // not checked. An interruption is kept on the thread for the caller to see.
            condition.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
            // Unregistered on every path, including timeout and a failed start; a late reply
            // after this is dropped.
            context.unregisterReceiver(this);
        }

        final List<Parcelable> captured = result;
        // A timeout, or a reply without a "value" extra, both give an empty list.
        return captured == null ? Collections.emptyList() : captured;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        lock.lock();

        try {
            // The extras are read with this class's loader so the Parcelable elements can be
            // unmarshalled.
            ClassLoader cl = getClass().getClassLoader();
            intent.setExtrasClassLoader(cl);
            result = intent.getParcelableArrayListExtra("value");
            condition.signalAll();
        } catch (Exception ex) {
            Logger.logError(context, "Plot/CaptureReceiver", "Unhandled exception", ex);
        } finally {
            lock.unlock();
        }
    }
}
