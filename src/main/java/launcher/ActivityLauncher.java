package launcher;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AppCompatActivity;

/**
 * lib_utils' ActivityLauncher under the name the printer code uses. Like it, it registers in the
 * constructor, so make it before the activity is started.
 */
public class ActivityLauncher extends cc.dormerex.lib_utils.launch.ActivityLauncher {
    public interface ResultCallback extends ActivityResultListener {
    }

    private final ComponentActivity activity;

    public ActivityLauncher(ComponentActivity activity) {
        super((AppCompatActivity) activity);
        this.activity = activity;
    }

    public void launchForResult(Intent intent, ResultCallback callback) {
        launch(intent, callback);
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }
}
