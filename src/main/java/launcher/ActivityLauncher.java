package launcher;

import android.content.Intent;

import androidx.activity.ComponentActivity;

/**
 * lib_utils' ActivityLauncher under the name and calls the weight code uses. Like it, it
 * registers in the constructor, so make it before the activity is started.
 */
public class ActivityLauncher extends cc.dormerex.lib_utils.launch.ActivityLauncher {

    public interface ActivityResultCallback extends ActivityResultListener {
    }

    public ActivityLauncher(ComponentActivity activity) {
        super(activity);
    }

    public void start(Intent intent) {
        launch(intent);
    }

    public void startForResult(Intent intent, ActivityResultCallback callback) {
        launch(intent, callback);
    }

    public void launchForResult(Intent intent, ActivityResultCallback callback) {
        launch(intent, callback);
    }
}
