import android.content.pm.ActivityInfo;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that sets the hosting Activity's requested orientation. It handles three actions
 * and reads no arguments.
 */
public class RotateManager extends CordovaPlugin {

	public static final String TAG = "RotateManager";
	
	/**
	 * Constructor.
	 */
	public RotateManager() {
	}

	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 * 
	 * @param cordova
	 *            The context of the main Activity.
	 * @param webView
	 *            The CordovaWebView Cordova is running in.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

	}

	/**
	 * Executes the request and returns PluginResult.
	 * 
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            JSONArray of arguments for the plugin.
	 * @param callbackContext
	 *            The callback id used when calling back into JavaScript.
	 * @return True if the action was valid, or false if not.
	 * @throws JSONException
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		boolean ret = true;
		// Each lock uses a sensor variant. The device sensor still chooses between the two
		// portrait, or the two landscape, directions.
		if (action.equals("enableRotation")) {
			
			Log.v(TAG, "Enable rotation");
			this.cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (action.equals("lockPortrait")) {
			
			Log.v(TAG, "Lock to portrait");
			this.cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else if (action.equals("lockLandscape")) {
			
			Log.v(TAG, "Lock to landscape");
			this.cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			// Returning false tells Cordova that the action is unknown. The callback context is
			// not used on any path.
			ret = false;
		}

		return ret;
	}
}
