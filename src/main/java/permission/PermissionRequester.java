/*
 * Thin adapter over PermissionLauncher. Every with and set method funnels into withReason, which
 * only sets the refusal message from the permission name. Every request overload forwards to
 * requestPermission with the same arguments. The constructor casts the activity to
 * AppCompatActivity, so a ComponentActivity that is not one fails with ClassCastException at
 * construction.
 */
package permission;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_utils.permisson.PermissionLauncher;

/**
 * lib_utils' PermissionLauncher under the name and calls its later callers use. Like it, it
 * registers in the constructor, so make it before the activity is started.
 */
public class PermissionRequester extends PermissionLauncher {

    /**
     * Both callback interfaces add no methods to OnPermissionResult; the array overloads of
     * request differ only in which of the two they accept.
     */
    public interface PermissionCallback extends OnPermissionResult {
    }

    public interface PermissionCallback2 extends OnPermissionResult {
    }

    public PermissionRequester(ComponentActivity activity) {
        super((AppCompatActivity) activity);
    }

    /** The permission's name goes into the hint shown after a refusal. */
    public PermissionRequester withReason(String permission, String feature) {
        setPermissionMessage(permission);
        // Returns this so the setup calls can be chained before request.
        return this;
    }

    public PermissionRequester withRationale(String permissionName, String reason) {
        return withReason(permissionName, reason);
    }

    public PermissionRequester withTitle(String permissionName, String feature) {
        return withReason(permissionName, feature);
    }

    public PermissionRequester setRationale(String permissionName, String reason) {
        return withReason(permissionName, reason);
    }

    public void request(String permission, OnPermissionResult callback) {
        requestPermission(permission, callback);
    }

    /**
     * Both array overloads end in the same requestPermission call, so either callback type gets
     * the same result.
     */
    public void request(String[] permissions, PermissionCallback2 callback) {
        requestPermission(permissions, callback);
    }

    public void requestPermissions(String[] permissions, PermissionCallback2 callback) {
        requestPermission(permissions, callback);
    }

    public void request(String[] permissions, PermissionCallback callback) {
        requestPermission(permissions, callback);
    }
}
