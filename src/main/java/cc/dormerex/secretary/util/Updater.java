/*
 * Checks a server for a newer app build and offers to download it. checkUpdate posts the current
 * version code to the checkupdate endpoint on an IO thread and parses the "Android" entry of the
 * JSON reply into a Version. Back on the main thread, it decides from the urgency level and from
 * whether the user started the check whether to show a dialog. The dialog buttons can record an
 * ignored version in preferences, exit the process, or pass the download URL to DownloadHelper.
 */
package cc.dormerex.secretary.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import cc.dormerex.lib_utils.download.DownloadHelper;
import cc.dormerex.lib_utils.simpleRequest.SimpleRequest;
import cc.dormerex.secretary.MainActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppInfoUtil;
import util.PrefsUtil;
import utils.ToastUtil;

public class Updater {

    private final Context context;
    /**
     * Holds the highest versionCode the user chose to ignore; SUGGESTED updates at or below it are
     * skipped.
     */
    private static final String PREFS_KEY_IGNORE_UNTIL = "PREFS_KEY_IGNORE_UNTIL";

    /**
     * This is built from MainActivity.baseUrl only once, when Updater is first loaded.
     */
    private static String URL = MainActivity.baseUrl + "/boss/checkupdate";

    public Updater(Context context) {
        this.context = context;
    }

    /**
     * A manual check shows toasts for progress, for "already up to date" and for errors. An
     * automatic check stays silent except for SUGGESTED or FORCED prompts.
     */
    public void checkUpdate(boolean manually) {
        checkNewVersion(AppInfoUtil.getVersionCode(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    if (manually) {
                        ToastUtil.show(context, "正在检查更新，请稍候……");
                    }
                })
                .subscribe(version -> {
                    if (isNewer(version)) {   // 新版本
                        if (!manually) {
                            // During an automatic check, a level-0 (NORMAL) update is never shown.
                            if (version.emergency == Emergency.NORMAL) return;  // 不打扰
                        }
                        if (version.emergency == Emergency.SUGGESTED) {
                            // For example, after the user ignores 42, a suggested 42 is skipped
                            // but 43 is shown. FORCED updates skip this check entirely.
                            int ignoredVersionCode = PrefsUtil.get(context, PREFS_KEY_IGNORE_UNTIL, 0);
                            if (version.versionCode <= ignoredVersionCode) return;  // 忽略
                        }
                        promptNewVersion(version);
                    } else {
                        if (manually) ToastUtil.show(context, "当前版本已经是最新的了");
                    }
                }, e -> {
                    e.printStackTrace();
                    if (manually)   ToastUtil.show(context, "检查更新出错");
                });
    }

    /**
     * A parsed code of 0 or a current code of -1 never counts as newer. For example, current 10
     * with server 12 gives true, and server 10 gives false.
     */
    private boolean isNewer(Version newVersion) {
        long currentVerCode = AppInfoUtil.getVersionCode(context);
        return newVersion.versionCode != 0 &&
                currentVerCode != -1 &&
                newVersion.versionCode > currentVerCode;
    }

    private Observable<Version> checkNewVersion(int currentVersion) {
        return Observable.create(emitter -> {
            Version version = new Version();
            // This yields a body such as {"current_version": 37}.
            String body = String.format(Locale.getDefault(), "{\"current_version\": %s}", currentVersion);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);
            SimpleRequest.post(URL, requestBody, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    emitter.onError(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // If the body is empty, nothing is emitted and the stream never ends, so even
                    // a manual check shows no result toast.
                    String json = response.body().string();
                    try {
                        if (!TextUtils.isEmpty(json)) {
                            JSONObject obj = new JSONObject(json);
                            // The verCode, verName, log and url fields are required; a missing one
                            // throws JSONException, which reaches the subscriber as the "更新失败"
                            // error. The level field is optional.
                            JSONObject androidInfo = obj.getJSONObject("Android");
                            version.versionCode = androidInfo.getLong("verCode");
                            version.versionName = androidInfo.getString("verName");
                            version.summary = androidInfo.getString("log");
                            version.url = androidInfo.getString("url");
                            if (androidInfo.has("level")) {
                                int level = androidInfo.getInt("level");
                                version.emergency = Emergency.ofLevel(level);
                            } else {
                                version.emergency = Emergency.NORMAL;
                            }

                            emitter.onNext(version);
                            emitter.onComplete();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        emitter.onError(new Exception("更新失败"));
                    }

                }
            });
        });
    }

    /**
     * Each urgency level gets its own title and dismiss choice, and all of them share the download
     * button. The FORCED dialog cannot be cancelled, so the user can only download or exit.
     */
    private void promptNewVersion(Version version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        switch (version.emergency) {
            case NORMAL: {
                builder = builder
                        .setTitle("检查到新版本: " + version.versionName)
                        .setNegativeButton("取消", null);
                break;
            }
            case SUGGESTED: {
                builder = builder
                        .setTitle("检查到重要版本，建议更新: " + version.versionName)
                        .setNegativeButton("下次再说", null)
                        .setNeutralButton("忽略此版本", (di, i) -> PrefsUtil.put(context, PREFS_KEY_IGNORE_UNTIL, (int) version.versionCode));
                break;
            }
            case FORCED: {
                builder = builder
                        .setTitle("检查到重大版本，请更新后继续使用: " + version.versionName)
                        .setNegativeButton("退出", (di, i) -> System.exit(0))
                        .setCancelable(false);
                break;
            }
        }
        builder.setMessage(version.summary)
                .setPositiveButton("下载并更新", (di, i) -> update(version))
                .show();
    }

    /**
     * This is public, so a caller can also download directly with a Version built from just a URL.
     */
    public void update(Version version) {
        DownloadHelper.getInstance()
                .downloadAndInstall(version.url, getFileNameFromUrl(version.url));
    }

    /**
     * Takes the last path segment. For example, ".../app-1.2.apk" gives "app-1.2.apk"; split drops
     * trailing empty strings, so "a/b/" gives "b". Any query string stays attached.
     */
    private String getFileNameFromUrl(String url) {
        String[] splits = url.split("/");
        return splits[splits.length - 1];
    }

    public static class Version {
        public long versionCode;
        public String versionName;
        public String summary;
        public String url;
        public Emergency emergency;

        public Version() {
        }

        public Version(String url) {
            this.url = url;
        }
    }

    public enum Emergency {
        NORMAL, SUGGESTED, FORCED;

        /**
         * Levels 0, 1 and 2 map in order. Any other value, such as 5 or -1, falls back to NORMAL.
         */
        public static Emergency ofLevel(int level) {
            switch (level) {
                case 0:
                    return NORMAL;
                case 1:
                    return SUGGESTED;
                case 2:
                    return FORCED;
                default:
                    return NORMAL;
            }
        }
    }
}
