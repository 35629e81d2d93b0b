/*
 * Drives the RotateManager plugin through Cordova's PluginManager inside a MainActivity subclass
 * built by Robolectric. It checks the requested orientation after each action and the result
 * Cordova would return for an unknown action.
 */
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static org.junit.Assert.assertEquals;

import com.calravik.retail.android.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** RotateManager reached as Cordova's JavaScript bridge reaches it, in the app's own activity. */
@RunWith(RobolectricTestRunner.class)
public class RotateManagerTest {
    /** The app's activity, keeping the plugin results that Cordova would hand to JavaScript. */
    public static class App extends MainActivity {
        /**
         * Filled by sendPluginResult instead of anything reaching a web view.
         */
        final List<PluginResult> results = new ArrayList<>();

        @Override
        protected CordovaWebView makeWebView() {
            // The anonymous subclass catches results so the test can read their status.
            return new CordovaWebViewImpl(makeWebViewEngine()) {
                @Override
                public void sendPluginResult(PluginResult result, String callbackId) {
                    results.add(result);
                }
            };
        }

        PluginManager plugins() {
            return appView.getPluginManager();
        }
    }

    @Test
    public void actionsSetOrientationAndUnknownActionIsRefused() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        PluginManager plugins = app.plugins();
        // Portrait comes last, so the refused action must leave that value unchanged.
        String[] steps = {"lockLandscape", "lockPortrait", "enableRotation", "lockPortrait"};
        int[] expected = {SCREEN_ORIENTATION_SENSOR_LANDSCAPE, SCREEN_ORIENTATION_SENSOR_PORTRAIT, SCREEN_ORIENTATION_SENSOR, SCREEN_ORIENTATION_SENSOR_PORTRAIT};
        for (int i = 0; i < steps.length; i++) {
            // Each call passes an empty JSON argument array and a distinct callback id. The
            // orientation is checked right after, so the action must take effect before exec
            // returns.
            plugins.exec("RotateManager", steps[i], "cb" + i, "[]");
            assertEquals(expected[i], app.getRequestedOrientation());
        }
        // Cleared so the refused action's result is the first one, at index 0.
        app.results.clear();
        plugins.exec("RotateManager", "spin", "cb9", "[]");
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, app.getRequestedOrientation());
        // getStatus returns the status as its int ordinal.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), app.results.get(0).getStatus());
    }
}
