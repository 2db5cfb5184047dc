/*
 * Every method hands the intent to the base launcher except startActivity, which starts it
 * directly on the activity with no result. The two callback interfaces add nothing, and
 * ActivityResultCallback extends ResultCallback, so one launch with a callback serves both names.
 */
package launcher;

import android.content.Intent;

import androidx.activity.ComponentActivity;

/**
 * lib_utils' ActivityLauncher under the name and calls the printer and weight code use. Like it,
 * it registers in the constructor, so make it before the activity is started.
 */
public class ActivityLauncher extends cc.dormerex.lib_utils.launch.ActivityLauncher {

    public interface ResultCallback extends ActivityResultListener {
    }

    public interface ActivityResultCallback extends ResultCallback {
    }

    private final ComponentActivity activity;

    public ActivityLauncher(ComponentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    public void startActivity(Intent intent) {
        // Bypasses the base launcher, so no callback is ever called for this start.
        activity.startActivity(intent);
    }

    public void start(Intent intent) {
        launch(intent);
    }

    public void startForResult(Intent intent, ActivityResultCallback callback) {
        launch(intent, callback);
    }

    public void launchForResult(Intent intent, ResultCallback callback) {
        launch(intent, callback);
    }
}
