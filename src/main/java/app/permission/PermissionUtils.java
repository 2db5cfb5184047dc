/*
 * Compares permission lists against the manifest and against the current grant state.
 * getRequestedPermissions reads the permissions the package declares and returns null when the
 * lookup fails. The other manifest checks build on it and treat a null or empty result as nothing
 * requested. allPermissionsGranted asks the runtime instead and does not consult the manifest.
 */
package app.permission;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class PermissionUtils {
    /**
     * 获取应用总共请求的权限列表
     */
    public static String[] getRequestedPermissions(Context context) {
        // Stays null if the package lookup throws, because every exception is swallowed.
        String[] perms = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info != null) {
                perms = info.requestedPermissions;
            }
        } catch (Exception ignored) {
        }
        return perms;
    }

    /**
     * 获取待请求的权限列表
     *
     * @param permissions 需要的全部权限
     * @return 未请求的权限列表
     */
    public static String[] getUnrequestedPermissions(Context context, String[] permissions) {
        List<String> unRequestedPermissions = new ArrayList<>();
        String[] requested = getRequestedPermissions(context);
        // With no manifest data, the input array is returned as it is, so every permission counts
        // as unrequested.
        if (requested != null && requested.length > 0) {
            List<String> session = new ArrayList<>(Arrays.asList(requested));
            for (String required : permissions) {
                // Example: required {CAMERA, RECORD_AUDIO} with only CAMERA declared yields
                // {RECORD_AUDIO}; input order and duplicates are kept.
                if (!session.contains(required)) {
                    unRequestedPermissions.add(required);
                }
            }
            String[] arr = new String[unRequestedPermissions.size()];
            return unRequestedPermissions.toArray(arr);
        }
        return permissions;
    }

    /**
     * 检查权限是否已经请求过
     */
    public static boolean isPermissionRequested(Context context, String permission) {
        // Reads the package info again on each call, so allPermissionsRequested performs one
        // lookup per permission.
        String[] requested = getRequestedPermissions(context);
        if (requested != null && requested.length > 0) {
            List<String> session = new ArrayList<>(Arrays.asList(requested));
            if (session.contains(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查所有权限是否已经请求过
     */
    public static boolean allPermissionsRequested(Context context, String[] permissions) {
        // An empty array gives true.
        for (String permission : permissions) {
            if (!isPermissionRequested(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查所有权限是否已经获取
     */
    public static boolean allPermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first permission not currently granted; an empty array gives true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
