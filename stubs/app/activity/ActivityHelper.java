// AndroidX ActivityCompat under the name the code calls; hands on to the real
// androidx.core.app.ActivityCompat.
package app.activity;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public class ActivityHelper {
    public static boolean shouldShowPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
