/*
 * Base handler whose methods do nothing, report not connected and return an empty weight; platform
 * handlers override the ones they support and share the two launchers passed in.
 */
package cc.dormerex.lib_weight.core;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_utils.launch.ActivityLauncher;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;

public class WeightHandler {

    protected PermissionLauncher permissionLauncher;
    protected ActivityLauncher activityLauncher;

    public WeightHandler(PermissionLauncher permissionLauncher, ActivityLauncher activityLauncher) {
        this.permissionLauncher = permissionLauncher;
        this.activityLauncher = activityLauncher;
    }

    public void scan() {
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return false;
    }

    /**
     * Reads without auto-connect by passing false to the overload that subclasses override.
     */
    public String weight() {
        return weight(false);
    }

    public String weight(Boolean isAutoConnect) {
        return "";
    }

    /**
     * The activity comes from the permission launcher, so subclass field initializers that call
     * this need it set by the constructor.
     */
    protected AppCompatActivity getActivity() {
        return permissionLauncher.getActivity();
    }
}
