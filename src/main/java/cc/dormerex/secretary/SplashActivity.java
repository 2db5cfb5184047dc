/*
 * Runs the launch screen: it gets privacy consent, picks the WebView kernel (the X5 SDK via QbSdk,
 * or the system WebView), and then opens MainActivity. onCreate either goes straight to initX5
 * when consent is already stored, or shows PrivacyDialog, whose agree callback takes the same
 * path. initX5 starts Sentry, arms a 20-second timeout check, and waits for both X5 callbacks;
 * startMainIfReady launches MainActivity only when both flags are set. If neither callback arrives
 * in time, captureKernelTimeout sends one warning event with cookie and kernel details. The
 * mainStarted and timeoutChecked flags keep the launch and the report to at most once each.
 */
package cc.dormerex.secretary;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_webview.PendingReportHelper;
import cc.dormerex.secretary.global.App;

import com.amap.api.location.AMapLocationClient;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.QbSdk;

import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.notify.PrivacyDialog;
import app.update.EnvUtils;
import app.update.UpdatePrefs;
import app.update.WebViewKernel;

/**
 * APP启动页，初始化腾讯X5内核，展示隐私协议弹窗
 */

public class SplashActivity extends AppCompatActivity {

    public PrivacyDialog privacyDialog;

    // 等待X5引擎初始化回调
    public Boolean coreInitialized = false;
    /**
     * Set by onViewInitFinished; startMainIfReady needs this and coreInitialized both true.
     */
    public Boolean viewInitialized = false;

    /**
     * Set on the first call to startMainActivity, which can be reached from initX5 directly or
     * from either X5 callback, so the main screen opens only once.
     */
    public boolean mainStarted = false;
    /**
     * Keeps the timeout warning to at most one per activity instance.
     */
    public boolean timeoutChecked = false;

    /**
     * Every Throwable from the logger itself is swallowed, so monitoring failures never break
     * startup; a null message is logged as an empty suffix.
     */
    private void logMonitor(String message, Throwable throwable) {
        try {
            SentryLogcatAdapter.e("SplashActivity", "WebView monitor " + (message == null ? "" : message), throwable);
        } catch (Throwable ignored) {
        }
    }

    private void addBreadcrumb(String message) {
        try {
            // Breadcrumbs are dropped until consent is stored, because Sentry is only started from
            // initX5.
            if (!isPrivacyAgreed()) {
                return;
            }
            Sentry.addBreadcrumb(message == null ? "" : message);
        } catch (Throwable throwable) {
            logMonitor("add breadcrumb failed", throwable);
        }
    }

    public final void initSentry() {
        App.initSentry(getApplication());
    }

    public final void checkKernelTimeout() {
        try {
            if (!isPrivacyAgreed()) {
                return;
            }

            // No report is sent if the main screen already opened, both X5 callbacks finished, or
            // a report was already made.
            if (mainStarted || (coreInitialized && viewInitialized) || timeoutChecked) {
                return;
            }

            timeoutChecked = true;
            captureKernelTimeout();
        } catch (Throwable throwable) {
            logMonitor("kernel init timeout check failed", throwable);
        }
    }

    public final void reportPending(final boolean privacyAvailable) {
        // initSentry is passed as a callback rather than run here; any failure is logged and
        // startup continues.
        try {
            PendingReportHelper.reportPendingRecords(
                    this,
                    privacyAvailable,
                    this::initSentry
            );
        } catch (Throwable throwable) {
            SentryLogcatAdapter.e("SplashActivity", "report pending webview monitor records failed", throwable);
        }
    }

    public final String canLoadX5() {
        // The getters below all return a String and fall back to "" on any Throwable, so
        // captureKernelTimeout can fill every extra even when a query fails.
        try {
            return String.valueOf(QbSdk.canLoadX5(this));
        } catch (Throwable throwable) {
            logMonitor("check can load x5 failed", throwable);
            return "";
        }
    }

    public final String getCookie(String url) {
        try {
            if (!isPrivacyAgreed()) {
                return "";
            }
            // A null or empty url returns "" without calling CookieManager.
            if (url == null || url.isEmpty()) {
                return "";
            }

            return CookieManager.getInstance().getCookie(url);
        } catch (Throwable throwable) {
            logMonitor("get cookie failed", throwable);
            return "";
        }
    }

    public final String getKernelName() {
        try {
            return String.valueOf(UpdatePrefs.getKernelType(this));
        } catch (Throwable throwable) {
            logMonitor("get kernel failed", throwable);
            return "";
        }
    }

    public final String getSystemWebViewVersion() {
        try {
            return String.valueOf(EnvUtils.getChromeVersion(this));
        } catch (Throwable throwable) {
            logMonitor("get system webview version failed", throwable);
            return "";
        }
    }

    public final String getTbsVersion() {
        try {
            return String.valueOf(QbSdk.getTbsVersion(this));
        } catch (Throwable throwable) {
            logMonitor("get tbs version failed", throwable);
            return "";
        }
    }

    public final void scheduleKernelTimeout() {
        try {
            if (!isPrivacyAgreed()) {
                return;
            }

            // The 20000 ms delay is also reported as timeout_ms in captureKernelTimeout, so both
            // values must change together; the check runs on the main thread, where the X5
            // callbacks also update the flags.
            new Handler(Looper.getMainLooper()).postDelayed(
                    this::checkKernelTimeout,
                    20000L
            );
        } catch (Throwable throwable) {
            logMonitor("schedule kernel init timeout check failed", throwable);
        }
    }

    // 跳转主界面
    public final void startMainActivity() {
        SentryLogcatAdapter.i("SplashActivity","start main activity");

        // Guards against a second launch when both X5 callbacks arrive after initX5 already
        // launched MainActivity.
        if (mainStarted) {
            return;
        }
        mainStarted = true;

        Intent inputIntent = getIntent();
        Intent outputIntent = new Intent(SplashActivity.this, MainActivity.class);
        outputIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Extras of the launching intent are copied onto the MainActivity intent, so data passed
        // to this screen reaches the main screen.
        if (inputIntent != null && inputIntent.getExtras() != null) {
            outputIntent.putExtras(inputIntent.getExtras());
        }

        startActivity(outputIntent);
        // Zero animation resources turn off the transition, so the splash screen is swapped out
        // without visible motion.
        overridePendingTransition(0, 0);
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The stored consent flag decides the path; on a later launch after agreeing, the dialog
        // is skipped.
        if (UpdatePrefs.getPrivacyLocation(this)) {
            reportPending(true);
            initX5();
        } else {
            showPrivacyDialog();
        }
    }

    public final void captureKernelTimeout() {
        try {
            if (!isPrivacyAgreed()) {
                return;
            }

            // Tags and extras are set on this scope only, so they apply to the one captured
            // message and not to later events.
            Sentry.withScope(event -> {
                String shopId = parseCookie(getCookie(MainActivity.baseUrl), "sp_id");
                event.setLevel(SentryLevel.WARNING);
                event.setTag("webview_monitor", "true");
                event.setTag("webview_monitor_key", "pfboss_webview_monitor");
                event.setTag("webview_event", "[PFBoss-WebView-Monitor] kernel-init-timeout");
                event.setTag("webview_event_type", "kernel_init_timeout");
                // The shop tags are added only when the cookie has sp_id, but the extra is always
                // sent, empty if missing.
                if (!shopId.isEmpty())
                {
                    event.setTag("shop_id", shopId);
                    event.setTag("cookie_shop_id", shopId);
                }
                event.setExtra("cookie_shop_id", shopId);
                event.setExtra("timeout_ms", String.valueOf(20000L));
                event.setExtra("core_init_finished", String.valueOf(coreInitialized));
                event.setExtra("view_init_finished", String.valueOf(viewInitialized));
                event.setExtra("selected_kernel", getKernelName());
                event.setExtra("tbs_version", getTbsVersion());
                event.setExtra("can_load_x5", canLoadX5());
                event.setExtra("system_webview_version", getSystemWebViewVersion());
                event.setExtra("android_version", Build.VERSION.RELEASE);
                Sentry.captureMessage("[PFBoss-WebView-Monitor] kernel-init-timeout", SentryLevel.WARNING);
            });
        } catch (Throwable throwable) {
            logMonitor("capture kernel init timeout failed", throwable);
        }
    }

    // X5两个初始化回调均完成后跳转主页面
    public final void startMainIfReady() {
        // Called from each X5 callback; the first callback finds the other flag false and does
        // nothing, and the second one launches.
        if (coreInitialized && viewInitialized) {
            startMainActivity();
        }
    }

    // 将assets中的文件拷贝到缓存目录
    public String copyAssetToCache(String fileName) {
        // The asset is copied under the same name into the cache directory, overwriting any
        // earlier copy.
        File f = new File(getCacheDir(), fileName);
        try
        {
            InputStream is = getAssets().open(fileName);
            try
            {
                FileOutputStream os = SentryFileOutputStream.Factory.create(new FileOutputStream(f), f);
                byte[] buffer = new byte[1024];
                int count = 0;
                try
                {
                    // read returns -1 at end of stream, which ends the loop; chunks are at most
                    // 1024 bytes.
                    while ((count = is.read(buffer)) > 0) {
                        os.write(buffer, 0, count);
                    }
                } finally
                {
                    os.close();
                }
            } finally
            {
                is.close();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // The path is returned whether or not the copy succeeded; an IOException is only printed.
        return f.getAbsolutePath();
    }

    public final String parseCookie(String cookie, String key)
    {
        if (cookie == null || cookie.isEmpty())
        {
            return "";
        }

        // Example: "a=1; sp_id=42" splits into "a=1" and " sp_id=42"; the trimmed second pair
        // gives key "sp_id" and value "42".
        String[] pairs = cookie.split(";");
        for (String pair : pairs)
        {
            // The limit of 2 keeps any "=" inside the value, so "k=x=y" yields "x=y"; a pair
            // without "=" has length 1 and is skipped.
            String[] item = pair.trim().split("=", 2);
            if (item.length == 2 && key.equals(item[0]))
            {
                return item[1];
            }
        }

        return "";
    }

    public final boolean isPrivacyAgreed() {
        try {
            // A failing read counts as not agreed, which turns off breadcrumbs, timeout checks and
            // cookie reads.
            return UpdatePrefs.getPrivacyLocation(this);
        } catch (Throwable throwable) {
            logMonitor("get privacy status failed", throwable);
            return false;
        }
    }

    /**
     * 隐私协议弹窗
     */
    public final void showPrivacyDialog() {
        SentryLogcatAdapter.i("SplashActivity","start privacy dialog");

        privacyDialog = new PrivacyDialog(this);
        // Tells the map location SDK that the privacy notice is being shown, before the user
        // answers.
        AMapLocationClient.updatePrivacyShow(this, true, true);
        privacyDialog.setListener(new PrivacyDialog.PrivacyCallback()
        {
            @Override
            public void onDisagree() {
                SentryLogcatAdapter.i("SplashActivity","privacy exit");
                // Refusing closes the launch screen without initializing any SDK.
                finish();
            }

            @Override
            public void onAgree() {
                SentryLogcatAdapter.i("SplashActivity","privacy agree");
                // Consent is stored before initX5 runs, so isPrivacyAgreed already returns true
                // for scheduleKernelTimeout and the breadcrumbs.
                UpdatePrefs.setPrivacyLocation(SplashActivity.this, true);
                reportPending(true);
                initX5();
            }
        });
        privacyDialog.show();
    }

    // 初始化X5内核
    public final void initX5() {
        // 设置高德地图隐私权限协议已同意
        AMapLocationClient.updatePrivacyAgree(this, true);

        // Sentry must be started before the timeout is armed, because captureKernelTimeout reports
        // through it.
        initSentry();
        scheduleKernelTimeout();
        // Kernel choice: old devices always use X5, installing a bundled core when none is
        // present. Other devices use X5 unless isSunmiDevice or isZhiqDevice is true. When the
        // stored kernel is UNKNOWN, X5 is picked if the system WebView version is below 80 or
        // canLoadX5 is true. Otherwise X5 is picked only when the stored kernel is not WEBKIT.
        // Example: UNKNOWN with version 75 picks X5; UNKNOWN with version 100 and canLoadX5 false
        // falls through to the system WebView.
        if (EnvUtils.isOldDevice())     //老设备，强制本地
        {
            SentryLogcatAdapter.i("SplashActivity","choose TBS");

            // 如果x5内核没被安装，则安装本地包
            if (QbSdk.getTbsVersion(this) == 0)
            {
                SentryLogcatAdapter.i("SplashActivity","install TBS");
                QbSdk.reset(this);
                // The bundled core matches the CPU ABI; devices that are neither arm64 nor armv7
                // get no local install.
                if (EnvUtils.isArm64()) {
                    QbSdk.installLocalTbsCore(this, 46295, copyAssetToCache("tbs_core_046295_20250103195349_nolog_fs_obfs_arm64-v8a_release.tbs"));
                }
                else if (EnvUtils.isArmV7()) {
                    QbSdk.installLocalTbsCore(this, 46270, copyAssetToCache("tbs_core_046270_20230713164840_nolog_fs_obfs_armeabi-v7a_release.tbs"));
                }
            }
            QbSdk.setDownloadWithoutWifi(true); // 非WiFi环境下允许下载内核。
            QbSdk.setNeedInitX5FirstTime(true);
        }
        else if (!EnvUtils.isSunmiDevice() && !EnvUtils.isZhiqDevice() && (UpdatePrefs.getKernelType(this) == WebViewKernel.UNKNOWN ? (EnvUtils.getChromeVersion(this) < 80 || QbSdk.canLoadX5(this)) : UpdatePrefs.getKernelType(this) != WebViewKernel.WEBKIT)) //默认使用X5
        {
            SentryLogcatAdapter.i("SplashActivity","choose download tbs");
            QbSdk.setDownloadWithoutWifi(true); // 非WiFi环境下允许下载内核。
            QbSdk.setNeedInitX5FirstTime(true);
        }
        else
        {
            SentryLogcatAdapter.i("SplashActivity","choose system");
            QbSdk.forceSysWebView();
            QbSdk.disAllowThirdAppDownload();   // 屏蔽X5内核下载
            // Storing WEBKIT makes later launches fail the X5 condition and take this branch
            // directly.
            UpdatePrefs.setKernelType(this, WebViewKernel.WEBKIT);
        }
        // X5环境已初始化则直接跳转主页面
        if (QbSdk.getIsInitX5Environment()) {
            // No callbacks will arrive here, so the main screen is opened at once and the flags
            // stay false.
            startMainActivity();
        } else {
            // onViewInitFinished：true为X5内核，false为系统内核
            QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback()
            {
                @Override
                public void onCoreInitFinished() {
                    SentryLogcatAdapter.i("SplashActivity","onCoreInitFinished");
                    addBreadcrumb("X5 onCoreInitFinished");
                    // This flag and viewInitialized can be set in either order.
                    coreInitialized = true;
                    startMainIfReady();
                }

                @Override
                public void onViewInitFinished(boolean b) {
                    SentryLogcatAdapter.i("SplashActivity","onViewInitFinished " + b);
                    addBreadcrumb("X5 onViewInitFinished: " + b);
                    // The reported kernel is stored and drives the kernel choice on the next
                    // launch.
                    if (b)
                    {
                        UpdatePrefs.setKernelType(SplashActivity.this, WebViewKernel.TBS);
                    }
                    else
                    {
                        UpdatePrefs.setKernelType(SplashActivity.this, WebViewKernel.WEBKIT);
                    }

                    viewInitialized = true;
                    startMainIfReady();
                }
            });
        }
    }
}
