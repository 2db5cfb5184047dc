/*
 * Lets the web layer update or stop a status notification showing today's order totals, asking for
 * POST_NOTIFICATIONS first where Android needs it at runtime. todayTransactionNotification either
 * calls sendNotification directly or requests the permission, with
 * sendNotificationPermissionCallback continuing once the user answers. load must have run so that
 * NotificationHelper is initialised with the activity before any update. sendNotification does
 * nothing until App.faceInitialized is true.
 */
package cc.dormerex.secretary.lib.special;

import android.Manifest;
import android.os.Build;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;
import cc.dormerex.secretary.global.App;

import androidx.annotation.Keep;

import io.sentry.android.core.SentryLogcatAdapter;

import app.notify.NotificationHelper;

@CapacitorPlugin(
        name = "Notification",
        permissions = {
                @Permission(
                        alias = NotificationCapPlugin.POST_NOTIFICATIONS,
                        description = "为了实现应用内通知功能，我们需要设备通知权限。",
                        perm = "通知",
                        strings = { Manifest.permission.POST_NOTIFICATIONS }
                )
        }
)
@Keep
public class NotificationCapPlugin extends Plugin {
    public static final String POST_NOTIFICATIONS = "POST_NOTIFICATIONS";


    private void sendNotification(PluginCall call) {
        SentryLogcatAdapter.i("abc", "sendNotification");

        if (!App.faceInitialized) {
            return;
        }

        // The figures arrive as numbers and are passed on via Double.toString, so 1200 becomes
        // "1200.0".
        Double todayOrderCent = call.getDouble("today_order_cent");
        Double todayOrderCount = call.getDouble("today_order_count");
        Double receivablesCent = call.getDouble("receivables_cent");

        // A missing has_permission counts as false, which stops the status service instead of
        // updating the notification.
        Boolean hasPermission = Boolean.TRUE.equals(call.getBoolean("has_permission"));

        if (hasPermission) {
            NotificationHelper.getInstance().updateNotification(
                    todayOrderCent.toString(),
                    todayOrderCount.toString(),
                    receivablesCent.toString()
            );
        } else {
            NotificationHelper.getInstance().stopStatusService();
        }
    }

    // Called by the permission flow named in requestPermissionForAlias, once the user has answered
    // the request; a denial rejects the call with an error.
    @PermissionCallback
    @Keep
    private void sendNotificationPermissionCallback(PluginCall call) {
        if (getPermissionState(POST_NOTIFICATIONS) == PermissionState.GRANTED) {
            sendNotification(call);
        } else {
            call.sendError("User denied permission");
        }
    }

    @Override
    public void load() {
        super.load();
        NotificationHelper.getInstance().init(getActivity());
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void todayTransactionNotification(PluginCall call) {
        // Below API 33 the notification permission is not a runtime permission, so the request
        // step is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            sendNotification(call);
            return;
        }

        // 获取通知权限
        if (getPermissionState(POST_NOTIFICATIONS) == PermissionState.GRANTED) {
            sendNotification(call);
            return;
        }

        // The callback is found by its method name as a string, so renaming
        // sendNotificationPermissionCallback breaks this link.
        requestPermissionForAlias(POST_NOTIFICATIONS, call, "sendNotificationPermissionCallback");
    }

}
