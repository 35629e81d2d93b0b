/*
 * Checks, under Robolectric, that the plot service lists the notifications and geotriggers the
 * registry holds after a fence push, answers with empty lists on the main thread or when no reply
 * comes, sends the status reply to a named receiver, and mails a gzipped debug log through a
 * content provider only when a log, the provider and debug metadata are all present. Each test
 * builds a fresh Host with no token thresholds, takes the service from it, and stops its server
 * afterwards. Calls that wait on a reply go through offMainThread.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import com.calravik.retail.android.internal.service.BasicPlotService;
import com.calravik.retail.android.internal.util.StringResources;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Listing the loaded notifications and geotriggers, the status reply and the debug log. */
@RunWith(RobolectricTestRunner.class)
public class ListStatusLogTest {
    private Host host;
    private BasicPlotService plot;

    @Before
    public void setUp() throws Exception {
        // Map.of() gives the Host no per-token watchdog thresholds.
        host = new Host(Map.of());
        plot = host.plot();
    }

    @After
    public void tearDown() {
        // Stopping the server after every test frees its socket, so the next test's Host can start
        // its own server.
        host.server.stop();
    }

    /** Calls off the main thread, as an app must, while Android runs the service and broadcasts. */
    private <T> T offMainThread(Callable<T> call) throws Exception {
        // The worker thread blocks inside the call while this thread keeps calling host.run(), so
        // the queued work that produces the reply can run.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Polls every 10 ms until the call finishes. If the call throws, get() rethrows the
        // exception wrapped in ExecutionException.
        while (!task.isDone()) {
            host.run();
            Thread.sleep(10);
        }
        return task.get();
    }

    @Test
    public void listsReturnWhatTheRegistryHolds() throws Exception {
        // Nothing has been pushed yet, so the first list is empty.
        assertTrue(offMainThread(plot::listNotifications).isEmpty());
        // Pushing Host.FENCE and running the queue fills the registry with one notification and
        // one geotrigger.
        host.push(Host.FENCE);
        host.run();
        List<String> items = new ArrayList<>();
        for (NotificationTrigger notification : offMainThread(plot::listNotifications)) {
            items.add(notification.getId() + ":" + notification.getMessage());
        }
        for (Geotrigger geotrigger : offMainThread(plot::listGeotriggers)) {
            items.add(geotrigger.getId() + ":" + geotrigger.getName());
        }
        // The order follows the calls: the notification's entry comes first, then the
        // geotrigger's.
        assertEquals(List.of("n1:Welcome", "g1:entrance"), items);
    }

    @Test
    public void listsOnTheMainThreadOrWithoutReplyAreEmpty() throws Exception {
        host.push(Host.FENCE);
        host.run();
        // The test thread is the main thread, so the list comes back empty at once, and one line
        // is logged under the service's tag.
        assertTrue(plot.listGeotriggers().isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("Plot/BasicPlotService").size());
        // No host.run() is called here, so no reply can arrive. The worker must still finish with
        // an empty collection, or get() would hang.
        FutureTask<Collection<NotificationTrigger>> unanswered = new FutureTask<>(plot::listNotifications);
        new Thread(unanswered).start();
        assertTrue(unanswered.get().isEmpty());
    }

    @Test
    public void statusReachesTheNamedComponent() throws Exception {
        // The replyToClass extra names the class the status broadcast must be addressed to.
        host.app.startService(host.intent("plot.internal.get_status").putExtra("replyToClass", "com.calravik.retail.android.StatusReceiver"));
        host.run();
        Intent reply = shadowOf(host.app).getBroadcastIntents().get(0);
        // The reply's action is the response action name qualified through StringResources.
        assertEquals(StringResources.qualify(host.app, "plot.internal.get_status_response"), reply.getAction());
        assertEquals(new ComponentName(host.app, "com.calravik.retail.android.StatusReceiver"), reply.getComponent());
        // The status extra must match what the registry reports when asked directly.
        assertEquals(host.container().notificationRegistry().getStatus(), reply.getStringExtra("status"));
    }

    @Test
    public void debugLogIsMailedAsGzipThroughTheProvider() throws Exception {
        // Starting the service writes the "Enabling Plot plugin." line that the mailed log must
        // contain.
        plot.start();
        host.run();
        plot.sendDebugLog();
        // sendDebugLog starts an activity whose EXTRA_STREAM is the provider's gzip URI.
        Uri stream = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.calravik.retail.android.plot.log/gzip/plot-debug.log.gz", stream.toString());
        // Reading through the content resolver and unzipping shows that the provider serves gzip
        // data.
        try (InputStream in = new GZIPInputStream(host.app.getContentResolver().openInputStream(stream))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Enabling Plot plugin."));
        }
    }

    @Test
    public void debugLogIsRefusedWithoutLogProviderOrDebug() throws Exception {
        // Without start() no log file exists, so the first refusal is about the missing file.
        plot.sendDebugLog();
        assertEquals("No log file is available.", ShadowToast.getTextOfLatestToast());
        PackageInfo info = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName());
        // Clearing the package's providers makes the provider lookup fail, which gives the
        // missing-provider toast.
        info.providers = null;
        plot.sendDebugLog();
        assertEquals("Missing provider:com.calravik.retail.android.plot.log", ShadowToast.getTextOfLatestToast());
        // Setting debug to false in every service's metadata gives the third refusal.
        for (ServiceInfo service : info.services) {
            service.metaData.putBoolean("debug", false);
        }
        plot.sendDebugLog();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This feature is only available when debug"));
        // None of the three refusals starts an activity.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
