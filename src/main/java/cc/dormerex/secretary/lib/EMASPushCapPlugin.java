/*
 * Exposes push-notification operations to the web layer as plugin methods, forwarding each call to
 * the cloud push service from PushServiceFactory and answering the PluginCall with a JsonParams
 * result or an error code. An AmsPushManager created in the constructor follows the plugin's
 * lifecycle: load initialises it, handleOnResume forwards resume, addListener reports each new JS
 * listener, and handleOnDestroy releases it and clears the field. The public notifyListenersPublic
 * overloads give code outside the plugin a way to send events to JS listeners. Notification
 * permission goes through the POST_NOTIFICATIONS alias: getPermissions asks for it and
 * getPermissionsPermissionsCallback reports the outcome.
 */
package cc.dormerex.secretary.lib;

import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import app.notification.AmsPushManager;

/**
 * EMAS 推送插件
 */
@CapacitorPlugin(
    name = "EMASPush",
    permissions = {
        @Permission(
            alias = EMASPushCapPlugin.POST_NOTIFICATIONS,
            description = "为了实现应用内通知功能，我们需要设备通知权限。",
            perm = "通知",
            strings = {"android.permission.POST_NOTIFICATIONS"}
        )
    }
)
@Keep
public class EMASPushCapPlugin extends Plugin {
    public static final String POST_NOTIFICATIONS = "POST_NOTIFICATIONS";
    // Created once per plugin instance and set to null in handleOnDestroy; addListener checks it
    // for null before use.
    private AmsPushManager amsPushInstance;

    public EMASPushCapPlugin() {
        // The manager receives this plugin instance, and the static release in handleOnDestroy is
        // given the same instance.
        amsPushInstance = new AmsPushManager(this);
    }

    @Override
    @Keep
    @PluginMethod(returnType = "none")
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        // The listener is registered before the manager is told, so any event the manager sends in
        // response to onListenerAdded can already reach it.
        super.addListener(call);
        if (amsPushInstance != null) {
            amsPushInstance.onListenerAdded(getContext(), eventName);
        }
    }

    @Keep
    @PluginMethod
    public void areNotificationEnabled(PluginCall call) {
        JsonParams result = new JsonParams();
        // Both conditions in hasPermission must hold, so this reports false when the runtime
        // permission is granted but notifications are switched off for the app.
        result.put("isEnabled", hasPermission());
        call.successWithData(result);
    }

    @Keep
    @PluginMethod
    public void checkPushStatus(PluginCall call) {
        // The call is answered later, from whichever callback the push service invokes.
        PushServiceFactory.getCloudPushService().checkPushChannelStatus(
            new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    JsonParams result = new JsonParams();
                    result.putString("response", response);
                    call.successWithData(result);
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    // Only the error code reaches JS. The message is dropped.
                    call.sendError(errorCode);
                }
            });
    }

    @Keep
    @PluginMethod(returnType = "none")
    public void clearNotifications(PluginCall call) {
        // Declared with returnType none, so the call is never resolved or rejected here.
        PushServiceFactory.getCloudPushService().clearNotifications();
    }

    @Keep
    @PluginMethod
    public void getDeviceId(PluginCall call) {
        // Read synchronously and returned unchanged under value.
        String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
        JsonParams jsObject = new JsonParams();
        jsObject.putString("value", deviceId);
        call.successWithData(jsObject);
    }

    @Keep
    @PluginMethod
    public void getPermissions(PluginCall call) {
        // Only a missing grant triggers the request; an existing grant answers at once with
        // granted true.
        if (getPermissionState(POST_NOTIFICATIONS) != PermissionState.GRANTED) {
            // The string must match the @PermissionCallback method name below, which is looked up
            // by name when the request finishes.
            requestPermissionForAlias(POST_NOTIFICATIONS, call, "getPermissionsPermissionsCallback");
        } else {
            JsonParams jsObject = new JsonParams();
            jsObject.put("granted", true);
            call.successWithData(jsObject);
        }
    }

    @Keep
    @PermissionCallback
    private void getPermissionsPermissionsCallback(PluginCall call) {
        JsonParams jsObject = new JsonParams();
        // The state is read again after the request, so a denial still resolves successfully, with
        // granted false instead of an error.
        jsObject.put("granted", getPermissionState(POST_NOTIFICATIONS) == PermissionState.GRANTED);
        call.successWithData(jsObject);
    }

    private boolean hasPermission() {
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Example: permission GRANTED but the user has disabled notifications in system settings,
        // so areNotificationsEnabled is false and the result is false.
        boolean enabled = getPermissionState(POST_NOTIFICATIONS) == PermissionState.GRANTED && notificationManager.areNotificationsEnabled();
        return enabled;
    }

    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
        // Release is handed this instance before the field is dropped.
        AmsPushManager.release(this);
        amsPushInstance = null;
    }

    @Override
    public void handleOnResume() {
        super.handleOnResume();
        amsPushInstance.onResume(getContext());
    }

    @Override
    public void load() {
        super.load();
        // Runs after super.load so the plugin context is available to init.
        amsPushInstance.init(getContext());
    }

    public boolean notifyListenersPublic(String eventName, JsonParams data) {
        // 使用public的回调
        return notifyListenersPublic(eventName, data, true);
    }

    // Returns whether a listener existed before the event was sent; the two-argument overload
    // passes retainUntilConsumed as true.
    public boolean notifyListenersPublic(String eventName, JsonParams data, boolean retainUntilConsumed) {
        // 使用public的回调
        boolean hadListeners = hasListeners(eventName);
        // hasListeners is read first, so the returned value reflects the state before this
        // notification.
        notifyListeners(eventName, data, retainUntilConsumed);
        return hadListeners;
    }

    @Keep
    @PluginMethod
    public void setBadgeNumber(PluginCall call) {
        // A missing badgeNumb rejects the call with a fixed message and leaves the badge
        // unchanged.
        Integer badgeNum = call.getInteger("badgeNumb");
        if (badgeNum == null) {
            call.sendError("error badgeNumb");
            return;
        }
        PushServiceFactory.getCloudPushService().setBadgeNum(getContext(), badgeNum);
        call.success();
    }

    @PluginMethod
    @Keep
    public void startPush(PluginCall call) {
        // The success response string from the push service is returned under response; a failure
        // passes only the error code to JS.
        PushServiceFactory.getCloudPushService().turnOnPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                JsonParams result = new JsonParams();
                result.putString("response", response);
                call.successWithData(result);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                call.sendError(errorCode);
            }
        });
    }

    @PluginMethod
    @Keep
    public void stopPush(PluginCall call) {
        // Mirrors startPush: the response goes back under response and a failure sends only the
        // error code.
        PushServiceFactory.getCloudPushService().turnOffPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                JsonParams result = new JsonParams();
                result.putString("response", response);
                call.successWithData(result);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                call.sendError(errorCode);
            }
        });
    }

}
