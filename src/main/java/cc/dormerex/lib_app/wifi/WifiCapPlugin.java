/*
 * Answers the web page's Wi-Fi questions: whether Wi-Fi is on and its state, and the name and
 * BSSID of the network the device is joined to. getWifiState answers at once, with no permission
 * check. getSSID first checks the permission set chosen for this Android version. If it is
 * missing, it asks for it and resumes in getSSIDPermissionCallback, which checks again. Both paths
 * end in answerSSID, which answers an error when no network is known and removes the quotes
 * Android puts around the name.
 */
package cc.dormerex.lib_app.wifi;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.Keep;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;

/**
 * The Wi-Fi state and the connected network's SSID. The SSID needs the permissions the Wi-Fi
 * printer asks for (WifiPermissionTask.WIFI_PERMISSIONS).
 */
@CapacitorPlugin(
        name = "Wifi",
        permissions = {
                @Permission(
                        alias = WifiCapPlugin.WIFI_NEARBY,
                        strings = {
                                Manifest.permission.CHANGE_WIFI_STATE,
                                Manifest.permission.ACCESS_WIFI_STATE,
                                Manifest.permission.NEARBY_WIFI_DEVICES,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        },
                        perm = "访问WLAN信息",
                        description = "为了获取您当前连接的WLAN名称，我们需要访问WLAN和位置信息。"
                ),
                @Permission(
                        alias = WifiCapPlugin.WIFI_LOCATION,
                        strings = {
                                Manifest.permission.CHANGE_WIFI_STATE,
                                Manifest.permission.ACCESS_WIFI_STATE,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        },
                        perm = "访问WLAN信息",
                        description = "为了获取您当前连接的WLAN名称，我们需要访问WLAN和位置信息。"
                )
        }
)
@Keep
public class WifiCapPlugin extends Plugin {
    // Each alias must match an alias in the @Permission list above; WIFI picks one of the two at
    // class load.
    public static final String WIFI_NEARBY = "WIFI_NEARBY";
    public static final String WIFI_LOCATION = "WIFI_LOCATION";
    // NEARBY_WIFI_DEVICES exists from API 33 (Android 13).
    public static final String WIFI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? WIFI_NEARBY : WIFI_LOCATION;

    @Keep
    @PluginMethod
    public void getWifiState(PluginCall call) {
        // Reads the live values on every call; nothing is cached between calls.
        WifiManager wifi = getWifiManager();
        JsonParams data = new JsonParams();
        data.put("enabled", wifi.isWifiEnabled());
        // The raw integer from WifiManager.getWifiState is passed on as is, with no mapping to
        // names.
        data.put("state", wifi.getWifiState());
        call.successWithData(data);
    }

    @Keep
    @PluginMethod
    public void getSSID(PluginCall call) {
        if (getPermissionState(WIFI) != PermissionState.GRANTED) {
            // The string must match the name of the @PermissionCallback method exactly, or the
            // answer to the prompt has nowhere to go.
            requestPermissionForAlias(WIFI, call, "getSSIDPermissionCallback");
        } else {
            answerSSID(call);
        }
    }

    @Keep
    @PermissionCallback
    public void getSSIDPermissionCallback(PluginCall call) {
        // The prompt may have been refused, so the state is read again instead of being assumed.
        if (getPermissionState(WIFI) == PermissionState.GRANTED) {
            answerSSID(call);
        } else {
            call.sendError("缺少WLAN权限");
        }
    }

    private void answerSSID(PluginCall call) {
        // Shared by both paths, so its caller must already hold the WIFI permission set.
        WifiInfo info = getWifiManager().getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // Android quotes a UTF-8 name and answers WifiManager.UNKNOWN_SSID when there is none.
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            call.sendError("未连接WLAN");
            return;
        }
        // The length guard matters: a lone quote both starts and ends with a quote, and
        // substring(1, 0) would throw. For example, "\"Home\"" becomes Home, while an unquoted
        // name is kept as given.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        JsonParams data = new JsonParams();
        data.putString("ssid", ssid);
        // The BSSID is passed through unchecked; only the SSID is tested for the unknown value.
        data.putString("bssid", info.getBSSID());
        call.successWithData(data);
    }

    // The service comes from the application context, so the manager is not tied to the plugin's
    // activity context.
    private WifiManager getWifiManager() {
        return (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
