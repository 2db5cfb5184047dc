/*
 * Asks the server for a newer app version, decides whether to show it and leads the user to ignore
 * the version, exit or download. checkUpdate builds an Observable whose fetchVersionInfo passes
 * the emitter to a VersionInfoCallback. The parsed VersionInfo reaches handleVersionInfo on the
 * main thread. That method compares it with the installed version and the ignored code in
 * UpdatePrefs, then may call showUpdateDialog. showToast reports progress and results by toast,
 * and fromUser makes any available update forced.
 */
package app.update;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import cc.dormerex.secretary.MainActivity;
import cc.dormerex.secretary.R;

import com.github.zafarkhaja.semver.Version;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;

import api.ApiClient;

import util.AppInfoUtil;
import utils.ToastUtil;

public class UpdateChecker {
    public enum UpdateLevel {
        NORMAL, SUGGESTED, FORCED;

        /**
         * Any other code, including 0 and negatives, maps to NORMAL.
         */
        public static UpdateLevel fromCode(int code) {
            switch (code) {
                case 1:
                    return SUGGESTED;
                case 2:
                    return FORCED;
                default:
                    return NORMAL;
            }
        }
    }

    /**
     * Filled in place by VersionInfoCallback; handleVersionInfo may later raise level to FORCED.
     */
    public static class VersionInfo {
        public String url;
        public String versionName;
        public String changelog;
        public long versionCode;
        public UpdateLevel level;

        public VersionInfo() {
        }

        public VersionInfo(String url) {
            this.url = url;
        }
    }

    /**
     * Relative path passed to ApiClient.request. It is static and mutable, so changing it affects
     * every checker.
     */
    public static String checkUrl = "/boss/checkupdate";
    public final Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void checkUpdate(boolean showToast, boolean fromUser) {

        // Subscribing on the io scheduler starts the request off the main thread. Results and
        // errors are observed on the main thread, where toasts and dialogs can be shown. The
        // Disposable is not kept, so the check cannot be cancelled from here.
        createSource().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(d -> showChecking(showToast, (Disposable) d))
                .subscribe(info -> handleVersionInfo(fromUser, showToast, (VersionInfo) info), error -> handleError(showToast, (Throwable) error));
    }

    public final String fileNameFromUrl(String url) {
        // Keeps the last path segment when it ends in .apk, so "a/b/app-1.2.apk" gives
        // "app-1.2.apk". Otherwise the name is the current time in milliseconds plus .apk.
        String[] parts = url.split("/");
        int len = parts.length;
        if (len > 0 && parts[len - 1].endsWith(".apk")) {
            return parts[len - 1];
        }
        return System.currentTimeMillis() + ".apk";
    }

    public final Observable createSource() {
        return Observable.create(this::fetchVersionInfo);
    }

    public final boolean isNewerVersion(VersionInfo info) {
        int local = AppInfoUtil.getVersionCode(activity);
        // A remote versionCode of 0 or a local code of -1 means no update. Otherwise the remote
        // code must be strictly greater, so equal codes are not newer.
        return info.versionCode != 0 && local != -1 && info.versionCode > local;
    }

    public final void showChecking(boolean showToast, Disposable d) {
        if (showToast) {
            ToastUtil.show(activity, "正在检查更新，请稍候……");
        }
    }

    public final void handleVersionInfo(boolean fromUser, boolean showToast, VersionInfo info) {
        // Both names are parsed as semantic versions. A higher remote major number, for example
        // 3.0.0 against 2.5.1, forces the update whatever level the server sent.
        Version current = Version.parse(AppInfoUtil.getVersionName(activity));
        Version remote = Version.parse(info.versionName);

        if (fromUser || remote.majorVersion() > current.majorVersion()) {
            info.level = UpdateLevel.FORCED;
        }

        if (isNewerVersion(info)) {
            long ignoredVersion = UpdatePrefs.getIgnoreUntil(activity);
            // Only silent automatic checks are filtered. FORCED always shows and NORMAL never
            // shows. SUGGESTED shows unless its code is at or below the ignored code, so with 42
            // ignored, code 42 stays hidden and 43 is shown.
            if (!showToast && !fromUser) {
                if (info.level == UpdateLevel.FORCED) {
                    // 强制更新总是提示
                } else if (info.level == UpdateLevel.NORMAL) {
                    return;
                } else if (ignoredVersion >= info.versionCode) {
                    return;
                }
            }
            showUpdateDialog(info);
        } else if (showToast) {
            ToastUtil.show(activity, "当前版本已经是最新的了");
        }
    }

    public final void handleError(boolean showToast, Throwable error) {
        error.printStackTrace();
        if (showToast) {
            ToastUtil.show(activity, "检查更新出错");
        }
    }

    public final void fetchVersionInfo(ObservableEmitter e) {
        VersionInfo info = new VersionInfo();
        // The empty VersionInfo is filled and emitted by the callback when the response arrives.
        // Nothing is emitted here directly.
        ApiClient.request(checkUrl, new VersionInfoCallback(this,e,info));
    }

    public final void ignoreVersion(VersionInfo info, DialogInterface d, int id) {
        // Stores this versionCode as the ignore threshold that handleVersionInfo checks, so later
        // SUGGESTED releases with higher codes still appear.
        UpdatePrefs.setIgnoreUntil(activity, info.versionCode);
    }

    public static void exitApp(DialogInterface d, int id) {
        // Ends the process with status 0. It backs the forced dialog's only other button besides
        // download.
        System.exit(0);
    }

    public final void startDownload(VersionInfo info, DialogInterface d, int id) {
        downloadApk(info);
    }

    public final void showUpdateDialog(VersionInfo info) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        switch (info.level) {
            case SUGGESTED:
                dialog.setTitle("检查到重要版本，建议更新: " + info.versionName)
                        .setNegativeButton("下次再说", null)
                        .setNeutralButton("忽略此版本", (d, w) -> ignoreVersion(info, d, w));
                break;
            // A forced dialog cannot be cancelled, which leaves only exit or download.
            case FORCED:
                dialog.setTitle("检查到重大版本，请更新后继续使用: " + info.versionName)
                        .setNegativeButton("退出", (d, w) -> exitApp(d, w))
                        .setCancelable(false);
                break;
            default:
                dialog.setTitle("检查到新版本: " + info.versionName)
                        .setNegativeButton("取消", null);
        }
        dialog.setMessage(info.changelog)
                .setPositiveButton("下载并更新", (d, w) -> startDownload(info, d, w))
                .show();
    }


    public void downloadApk(VersionInfo info) {
        String fileName = fileNameFromUrl(info.url);

        // The download is marked forced exactly when the level is FORCED. The listener methods are
        // empty, so progress, completion and errors get no handling here.
        j4.a_2.Builder builder = new j4.a_2.Builder(activity)
                .apkUrl(info.url)                // 下载地址
                .apkName(fileName)   // APK文件名
                .smallIcon(R.mipmap.logo)
                .apkVersionName("v" + info.versionName)
                .apkDescription(info.changelog)
                .forcedUpgrade(info.level == UpdateLevel.FORCED)
                .onDownloadListener(new i4.c_2() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void downloading(int current, int total) {
                    }

                    @Override
                    public void done(File file) {
                    }

                    @Override
                    public void error(Throwable e) {
                    }

                    @Override
                    public void cancel() {
                    }
                });
        builder.build().g();
    }
}
