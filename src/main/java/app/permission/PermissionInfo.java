/*
 * Pairs a display label with explanation text for a group of permissions. The annotation
 * constructor joins the non-null perm values with "、" and the descriptions with newlines. If no
 * description is given, it uses a generic sentence that names the joined permissions.
 */
package app.permission;

import android.text.TextUtils;

import cc.dormerex.lib_webview.annotation.Permission;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 权限信息
 */
public class PermissionInfo {
    public String names;
    public String description;

    public PermissionInfo(String names, String description) {
        this.names = names;
        this.description = description;
    }

    public PermissionInfo(cc.dormerex.lib_webview.annotation.Permission[] permissions) {
        names = Arrays.stream(permissions).map(Permission::perm).filter(Objects::nonNull).collect(Collectors.joining("、"));
        description = Arrays.stream(permissions).map(Permission::description).filter(Objects::nonNull).collect(Collectors.joining("\n"));
        if (TextUtils.isEmpty(description)) {
            description = String.format("为了实现该功能，我们需要获取您的%s权限，请您授权。", names);
        }
    }
}
