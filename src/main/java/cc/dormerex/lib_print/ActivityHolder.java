/*
 * Bundles one ComponentActivity with a PermissionRequester and an ActivityLauncher built from it,
 * so printer code can receive the activity and its helpers as a single object; getContext hands
 * out the application context rather than the activity itself.
 */
package cc.dormerex.lib_print;

import android.content.Context;

import androidx.activity.ComponentActivity;

import permission.PermissionRequester;

import launcher.ActivityLauncher;

/**
 * Activity管理器（一个ActivityHolder只会有一个Activity）
 *
 */
public class ActivityHolder {
    /**
     * 用户的活动
     */
    public final ComponentActivity activity;

    /**
     * 用户活动的权限请求器
     */
    public final PermissionRequester permissionRequester;
    /**
     * 活动启动器
     */

    public final ActivityLauncher activityLauncher;

    public ActivityHolder(ComponentActivity activity) {
        this.activity = activity;
        // Both helpers are created eagerly, once per holder, and are bound to the same activity;
        // the fields are final, so they never change after construction.
        permissionRequester = new PermissionRequester(activity);
        activityLauncher = new ActivityLauncher(activity);
    }

    public ComponentActivity getActivity() {
        return this.activity;
    }

    public ActivityLauncher getActivityLauncher() {
        return this.activityLauncher;
    }

    /**
     * @return Activity的ApplicationContext
     */
    public Context getContext() {
        return activity.getApplicationContext();
    }

    /**
     * @return 提供权限获取接口
     */
    public PermissionRequester getPermissionRequester() {
        return this.permissionRequester;
    }
}
