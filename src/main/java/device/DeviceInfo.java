package device;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import cc.dormerex.lib_app.app.AppMethods;
import cc.dormerex.lib_webview.JsonParams;

/**
 * The phone and app facts the App plugin answers with; sizes in pixels.
 */
public class DeviceInfo {
    public final Context context;
    public final AppMethods.AppInfoData app;

    public DeviceInfo(Context context) {
        this.context = context;
        this.app = AppMethods.getInfo((Application) context.getApplicationContext());
    }

    public JsonParams toJsonParams() {
        return new JsonParams().putString("name", app.name).putString("id", app.packName)
                .putString("version", app.version).putString("versionCode", app.versionCode)
                .putString("brand", app.brand).putString("model", app.model)
                .putString("platform", app.platform).putString("sn", app.sn);
    }

    public String getVersion() {
        return app.version;
    }

    public String getVersionCode() {
        return app.versionCode;
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }

    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    public int getScreenHeight() {
        return metrics().heightPixels;
    }

    public int dimension(String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public int getStatusBarHeight() {
        return dimension("status_bar_height");
    }

    public int getNavigationBarHeight() {
        return dimension("navigation_bar_height");
    }

    public int getWebViewAvailableHeight() {
        return getScreenHeight() - getStatusBarHeight() - getNavigationBarHeight();
    }
}
