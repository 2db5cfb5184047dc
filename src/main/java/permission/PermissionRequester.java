package permission;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_utils.permisson.PermissionLauncher;

/**
 * PermissionLauncher under the name and calls the capture screens use: withRationale names the
 * permission in the dialog shown after a refusal, request asks for it.
 */
public class PermissionRequester extends PermissionLauncher {

    public interface PermissionCallback extends OnPermissionResult {
    }

    public interface PermissionCallback2 extends OnPermissionResult {
    }

    public PermissionRequester(ComponentActivity activity) {
        super((AppCompatActivity) activity);
    }

    public PermissionRequester withRationale(String permissionName, String reason) {
        setPermissionMessage(permissionName);
        return this;
    }

    public void request(String permission, OnPermissionResult callback) {
        requestPermission(permission, callback);
    }
}
