package permission;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_utils.permisson.PermissionLauncher;

/**
 * The permission launcher under the name the scanner code calls: withReason names the
 * permission in the dialog shown after a refusal.
 */
public class PermissionRequester extends PermissionLauncher {
    public interface PermissionCallback2 extends OnPermissionResult {
    }

    public PermissionRequester(AppCompatActivity activity) {
        super(activity);
    }

    public PermissionRequester withReason(String permission, String feature) {
        setPermissionMessage(permission);
        return this;
    }
}
