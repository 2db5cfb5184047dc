/*
 * Exposes native app functions to the web layer under the plugin name "App": update checks, forced
 * APK download, a probe for a fixed list of installed packages, analytics sign-in and sign-off,
 * privacy initialisation and revoking the location-privacy flag. Each method reads its arguments
 * from the PluginCall, and most end by resolving it. Every update-related method builds a fresh
 * UpdateChecker bound to the current activity, so no checker state is kept between calls.
 * initLogin also starts a non-forced update check, so a login from the web side triggers one.
 */
package cc.dormerex.secretary.lib.special;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import cc.dormerex.lib_app.app.AppMethodsCapPlugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.TypedJsonArray;
import cc.dormerex.secretary.global.App;

import app.update.UpdateChecker;
import app.update.UpdatePrefs;

import com.umeng.analytics.MobclickAgent;

import androidx.annotation.Keep;

import org.json.JSONArray;

@CapacitorPlugin(name = "App")
@Keep
public class AppCapPlugin extends AppMethodsCapPlugin {

    /**
     * Package names probed by getInstalledCompetitorApps; the result keeps this order and only
     * lists the entries found installed.
     */
    private static final String[] COMPETITOR_APP_PACKAGES = {
            "com.zhiyi.multiportapp",
            "com.zhiyi.cxm.caixm",
            "com.zhimadi.saas",
            "cn.zhimadi.android.saas.sales",
            "com.btob_online_mall_app",
            "com.xmgj.xmxxpad",
            "com.sjyd.mm",
            "com.qingqiaotablet.mm",
            "com.nhsoft.whsapp"
    };

    /**
     * Treats a package as installed when getPackageInfo returns without throwing; an unknown
     * package (NameNotFoundException) or a denied lookup (SecurityException) both yield false. The
     * value returned by getPackageInfo is not used.
     */
    private boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        try {
            // API 33 and later take the PackageInfoFlags overload, while older releases take the
            // int-flags overload; both pass no flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
            } else {
                packageManager.getPackageInfo(packageName, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    @PluginMethod
    @Keep
    public void checkUpdate(PluginCall call) {
        // Boolean.TRUE.equals turns a null result into false, so only an explicit or defaulted
        // true counts; with no arguments this gives forceCheck=true and forceUpdate=false.
        boolean forceCheck = Boolean.TRUE.equals(call.getBoolean("forceCheck", true));
        boolean forceUpdate = Boolean.TRUE.equals(call.getBoolean("forceUpdate", false));

        UpdateChecker updateChecker = new UpdateChecker(getActivity());
        updateChecker.checkUpdate(forceCheck, forceUpdate);

        call.success();
    }

    @PluginMethod
    @Keep
    public void downloadApp(PluginCall call) {
        // A missing or empty apkUrl makes the method return at once, before any download starts
        // and without resolving the call.
        String apkUrl = call.getString("apkUrl", "");
        if (TextUtils.isEmpty(apkUrl)) {
            return;
        }

        UpdateChecker.VersionInfo versionInfo = new UpdateChecker.VersionInfo(apkUrl);
        // The level is set to FORCED before the download starts, so the download is handled as a
        // forced update.
        versionInfo.level = UpdateChecker.UpdateLevel.FORCED;

        UpdateChecker updateChecker = new UpdateChecker(getActivity());
        updateChecker.downloadApk(versionInfo);

        call.success();
    }

    @PluginMethod
    @Keep
    public void getInstalledCompetitorApps(PluginCall call) {
        PackageManager packageManager = getContext().getPackageManager();
        // Collects the matching names into a JSON array that is returned to the caller under the
        // key "packages".
        JSONArray packages = new TypedJsonArray();

        for (String packageName : COMPETITOR_APP_PACKAGES) {
            if (isPackageInstalled(packageManager, packageName)) {
                packages.put(packageName);
            }
        }

        JsonParams params = new JsonParams();
        params.put("packages", packages);
        call.successWithData(params);
    }

    /**
     * Declared with returnType "none", so it never resolves the call.
     */
    @PluginMethod(returnType = "none")
    @Keep
    public void initLogin(PluginCall call) {

        String webVersion = call.getString("webVersion", "0.0.0");
        // Both ids default to 0, which the check below treats as "not logged in".
        Integer shopId = call.getInteger("shopId", 0);
        Integer userId = call.getInteger("userId", 0);

        // Analytics sign-in only happens when both ids are positive; for example, shopId=12 with
        // userId=0 skips it, but the update check below still runs.
        if (null != shopId && null != userId && shopId > 0 && userId > 0) {
            MobclickAgent.onProfileSignIn(shopId.toString(), userId.toString());
            MobclickAgent.userProfile("webVersion", webVersion);
        }

        UpdateChecker updateChecker = new UpdateChecker(getActivity());
        // A quiet check: neither forced to check nor forced to update.
        updateChecker.checkUpdate(false, false);
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void initLogout(PluginCall call) {
        MobclickAgent.onProfileSignOff();
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void initPrivacy(PluginCall call) {
        // Runs the app-wide initialisation that App.init performs, with the current activity
        // passed in.
        App.init(getActivity());
    }

    @PluginMethod
    @Keep
    public void revokePrivacy(PluginCall call) {
        // Stores false for the location privacy preference before resolving the call.
        UpdatePrefs.setPrivacyLocation(getActivity(), false);
        call.success();
    }

}
