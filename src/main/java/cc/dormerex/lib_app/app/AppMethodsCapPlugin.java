/*
 * Exposes app-level controls and device facts to JavaScript and forwards app lifecycle and
 * back-button events to it. load creates the DeviceInfo and registers the app-state listeners and
 * a back-press callback. handleOnDestroy drops the DeviceInfo and clears the listeners. Most
 * getters read from the DeviceInfo and send an error while it is null, that is, before load or
 * after destroy. exitApp, the back-press exit path and destroy all clear the app-state listeners
 * before the activity goes away.
 */
package cc.dormerex.lib_app.app;

import android.text.TextUtils;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import androidx.annotation.Keep;

import device.BluetoothHelper;
import device.DeviceInfo;

@Keep
@CapacitorPlugin(name = "App")
public class AppMethodsCapPlugin extends Plugin {

    /**
     * These are the event names that JavaScript listeners subscribe to through notifyListeners.
     */
    private static final String EVENT_STATE_CHANGE = "appStateChange";
    private static final String EVENT_RESTORED_RESULT = "appRestoredResult";
    private static final String EVENT_BACK_BUTTON = "backButton";

    /**
     * Null before load and after handleOnDestroy; every getter that reads it checks for null and
     * fails the call with a message instead.
     */
    private DeviceInfo deviceInfo;

    /**
     * Clears both app-state listeners so no state-change or restore events are forwarded once the
     * app is shutting down.
     */
    private void unsetAppListeners() {
        getBridge().getAppState().setRestoredResultListener(null);
        getBridge().getAppState().setStateChangeListener(null);
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void exitApp(PluginCall call) {
        // The listeners are cleared before finish, so state changes during teardown no longer
        // reach JavaScript; the call itself is never resolved.
        unsetAppListeners();
        getActivity().finish();
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void exitAppWithDialog(PluginCall call) {
        // The dialog is built and shown on the main thread. The positive button runs exitApp with
        // the same call, while the null negative listener only dismisses the dialog.
        getBridge().runOnMainThread(() -> {
            AlertDialog alertDialog = new AlertDialog.Builder(getBridge().getContext())
                    .setMessage("确定要退出吗？")
                    .setPositiveButton("退出", (dialog, which) -> exitApp(call))
                    .setNegativeButton("取消", null)
                    .create();
            alertDialog.show();
        });
    }

    @PluginMethod
    @Keep
    public void getDeviceID(PluginCall call) {
        JsonParams data = new JsonParams();
        data.putString("deviceID", BluetoothHelper.getDeviceId());
        call.successWithData(data);
    }

    @PluginMethod
    @Keep
    public void getInfo(PluginCall call) {
        if (deviceInfo == null) {
            call.sendError("Unable to get App Info");
            return;
        }

        JsonParams data = deviceInfo.toJsonParams();

        // An empty versionCode counts as failure even when deviceInfo exists; on success, the
        // device id is added to the DeviceInfo data.
        if (TextUtils.isEmpty(data.getString("versionCode"))) {
            call.sendError("Unable to get App Info");
        } else {
            data.putString("deviceID", BluetoothHelper.getDeviceId());
            call.successWithData(data);
        }
    }

    @PluginMethod
    @Keep
    public void getNavigationBarHeight(PluginCall call) {
        if (deviceInfo == null) {
            call.sendError("Unable to get navigation bar height");
            return;
        }
        JsonParams data = new JsonParams();
        data.put("navigationBarHeight", deviceInfo.getNavigationBarHeight());
        call.successWithData(data);
    }

    @PluginMethod
    @Keep
    public void getScreenDimensions(PluginCall call) {
        if (deviceInfo == null) {
            call.sendError("Unable to get screen dimensions");
            return;
        }
        // This returns all five layout measures in one response, under the same keys the
        // single-value getters use.
        JsonParams data = new JsonParams();
        data.put("statusBarHeight", deviceInfo.getStatusBarHeight());
        data.put("navigationBarHeight", deviceInfo.getNavigationBarHeight());
        data.put("screenWidth", deviceInfo.getScreenWidth());
        data.put("screenHeight", deviceInfo.getScreenHeight());
        data.put("webViewAvailableHeight", deviceInfo.getWebViewAvailableHeight());
        call.successWithData(data);
    }

    @PluginMethod
    @Keep
    public void getScreenHeight(PluginCall call) {
        if (deviceInfo == null) {
            call.sendError("Unable to get screen height");
            return;
        }
        JsonParams data = new JsonParams();
        data.put("screenHeight", deviceInfo.getScreenHeight());
        call.successWithData(data);
    }

    @PluginMethod
    @Keep
    public void getScreenWidth(PluginCall call) {
        if (deviceInfo == null) {
            call.sendError("Unable to get screen width");
            return;
        }
        JsonParams data = new JsonParams();
        data.put("screenWidth", deviceInfo.getScreenWidth());
        call.successWithData(data);
    }

    @PluginMethod
    @Keep
    public void getSdkVersion(PluginCall call) {
        if (deviceInfo == null) {
            call.sendError("Unable to get sdk version");
            return;
        }
        JsonParams data = new JsonParams();
        data.put("sdkVersion", deviceInfo.getSdkVersion());
        call.successWithData(data);
    }

    @PluginMethod
    @Keep
    public void getState(PluginCall call) {
        JsonParams data = new JsonParams();
        // Reads the bridge's app state directly, so it works even when deviceInfo is null.
        data.put("isActive", bridge.getAppState().isActive());
        call.successWithData(data);
    }

    @PluginMethod
    @Keep
    public void getStatusBarHeight(PluginCall call) {
        if (deviceInfo == null) {
            call.sendError("Unable to get status bar height");
            return;
        }
        JsonParams data = new JsonParams();
        data.put("statusBarHeight", deviceInfo.getStatusBarHeight());
        call.successWithData(data);
    }

    @PluginMethod
    @Keep
    public void getVersion(PluginCall call) {
        if (deviceInfo == null) {
            call.sendError("Unable to get version");
            return;
        }
        JsonParams data = new JsonParams();
        // Version and versionCode are stored as strings, while the measures elsewhere use put.
        data.putString("version", deviceInfo.getVersion());
        call.successWithData(data);
    }

    @PluginMethod
    @Keep
    public void getVersionCode(PluginCall call) {
        if (deviceInfo == null) {
            call.sendError("Unable to get version code");
            return;
        }
        JsonParams data = new JsonParams();
        data.putString("versionCode", deviceInfo.getVersionCode());
        call.successWithData(data);
    }

    @PluginMethod
    @Keep
    public void getWebViewAvailableHeight(PluginCall call) {
        if (deviceInfo == null) {
            call.sendError("Unable to get webView available height");
            return;
        }
        JsonParams data = new JsonParams();
        data.put("webViewAvailableHeight", deviceInfo.getWebViewAvailableHeight());
        call.successWithData(data);
    }

    @Override
    public void handleOnDestroy() {
        // deviceInfo is cleared first, so any getter called afterwards fails instead of using
        // stale data; the listeners are removed before super runs.
        deviceInfo = null;
        unsetAppListeners();
        super.handleOnDestroy();
    }

    @Override
    public void load() {
        super.load();
        // DeviceInfo is created only after super.load(), from the plugin's context.
        deviceInfo = new DeviceInfo(getContext());
        // Each state change reaches JavaScript as an isActive flag.
        getBridge().getAppState().setStateChangeListener(isActive -> {
            JsonParams data = new JsonParams();
            data.put("isActive", isActive);
            notifyListeners(EVENT_STATE_CHANGE, data, false);
        });
        getBridge().getAppState().setRestoredResultListener(result -> notifyListeners(EVENT_RESTORED_RESULT, result.buildResult(), true));
        // The callback is created enabled, so the dispatcher sends every back press here and the
        // default close does not happen unless this code finishes the activity.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // In "auto" launch mode, WebView history is used first; with no history left, the
                // listeners are cleared and the activity finishes.
                if (getBridge().getAppLaunchMode().equals("auto")) {
                    if (bridge.getWebView().canGoBack()) {
                        bridge.getWebView().goBack();
                    } else {
                        unsetAppListeners();
                        getActivity().finish();
                    }
                    return;
                }
                // In other modes with no JavaScript listener, back goes back only if history
                // exists; otherwise the press is consumed and nothing happens.
                if (!hasListeners(EVENT_BACK_BUTTON)) {
                    if (bridge.getWebView().canGoBack()) {
                        bridge.getWebView().goBack();
                    }
                } else {
                    // With listeners present, JavaScript decides what to do; it gets canGoBack
                    // plus a DOM "backbutton" event fired on document.
                    JsonParams data = new JsonParams();
                    data.put("canGoBack", bridge.getWebView().canGoBack());
                    notifyListeners(EVENT_BACK_BUTTON, data, true);
                    bridge.triggerJSEvent("backbutton", "document");
                }
            }
        };
        // Registering with the activity as lifecycle owner lets the dispatcher remove the callback
        // when the activity is destroyed.
        getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), onBackPressedCallback);
    }
}
