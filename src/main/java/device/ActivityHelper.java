/*
 * Wraps one ComponentActivity for the scale code. It keeps only a weak reference, so it does not
 * hold the activity alive. Its key joins the class name and the identity hash, so two live
 * instances of one activity class get different keys.
 */
package device;

import android.app.Activity;
import android.content.Context;

import androidx.activity.ComponentActivity;

import java.lang.ref.WeakReference;

import launcher.ActivityLauncher;

import permission.PermissionRequester;

/**
 * One activity as the scale code sees it: its launchers (registered here, so make this before
 * the activity is started) and the key its listeners are kept under.
 */
public class ActivityHelper {
    public final WeakReference<ComponentActivity> activity;
    public final String key;
    public final ActivityLauncher activityLauncher;
    public final PermissionRequester permissionRequester;

    public ActivityHelper(ComponentActivity activity) {
        this.activity = new WeakReference<>(activity);
        this.key = activity.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(activity));
        this.activityLauncher = new ActivityLauncher(activity);
        this.permissionRequester = new PermissionRequester(activity);
    }

    public Activity getActivity() {
        // Null once the activity has been garbage collected; getContext returns the same object.
        return activity.get();
    }

    public Context getContext() {
        return activity.get();
    }

    public String describe() {
        return key;
    }

    public ActivityLauncher getActivityLauncher() {
        return activityLauncher;
    }

    /**
     * Returns the same launcher as getActivityLauncher, under a second name.
     */
    public ActivityLauncher getHelper() {
        return activityLauncher;
    }

    public PermissionRequester getPermissionRequester() {
        return permissionRequester;
    }
}
