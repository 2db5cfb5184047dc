/*
 * Renames DeviceInfo's app facts for the page: the app version is the version code, the version
 * name is the version string, and the system info is the toJsonParams map.
 */
package device;

import android.app.Activity;

import cc.dormerex.lib_webview.JsonParams;

/**
 * The app facts window.Assistant answers: those the App plugin answers (DeviceInfo).
 */
public class AppInfo extends DeviceInfo {
    public AppInfo(Activity activity) {
        super(activity);
    }

    public String getAppVersion() {
        return getVersionCode();
    }

    public String getAppVersionName() {
        return getVersion();
    }

    public JsonParams getSystemInfo() {
        return toJsonParams();
    }
}
