/*
 * Sets up the process and exposes static entry points that start third-party SDKs only after
 * privacy consent. onCreate checks the app signature and ends the process on failure, then turns
 * off TBS identifier collection and starts local services that need no consent. After consent, the
 * entry points run initCore and initFaceAndPush through onPrivacyAgreed. initCore starts helpers,
 * push, Sentry and Umeng, then the remaining SDKs. Static flags keep each step to one run per
 * process; most of the init methods are synchronized, but initFaceAndPush is not.
 */
package cc.dormerex.secretary.global;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_auth.face.FaceLivenessHelper;
import cc.dormerex.lib_auth.face.config.DeviceType;
import cc.dormerex.lib_jg.JgHelper;
import cc.dormerex.lib_utils.download.DownloadClient;
import cc.dormerex.lib_webview.BridgeActivity;
import cc.dormerex.lib_wechat.WxApiHelper;
import cc.dormerex.lib_weight.WeightManager;
import cc.dormerex.secretary.security.SignatureVerifier;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.HonorRegister;
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.alibaba.sdk.android.push.register.OppoRegister;
import com.alibaba.sdk.android.push.register.VivoRegister;
import com.tencent.smtt.sdk.TbsPrivacyAccess;
import com.umeng.commonsdk.UMConfigure;

import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.core.SentryLogcatAdapter;

import bluetooth.BluetoothClient;
import app.channel.ChannelUtils;
import app.notification.AmsPushManager;
import deviceid.DeviceIdProvider;
import douyin.DouyinHelper;
import app.files.FileHelper;
import image.ImageUtils;
import login.BrandInfo;
import app.notify.NotificationHelper;
import privacy.PrivacyState;
import app.update.UpdateChecker;
import vibration.VibratorHelper;

public class App extends Application
{
    // 初始化状态标记，保证各初始化方法只执行一次
    public static boolean sentryInitialized = false;
    /**
     * These flags live for the whole process, so a second activity calling the entry points does
     * not start any SDK twice.
     */
    public static Boolean coreInitialized = false;
    public static Boolean pushInitialized = false;
    public static Boolean umengInitialized = false;
    public static Boolean helpersInitialized = false;
    public static Boolean faceInitialized = false;

    /**
     * Example: channel "huawei" ends the tag with "dormerex:huaweiapp". The result begins with ";".
     */
    public static String buildSentryTag(Application application) {
        return ";dormerex:app, dormerex:pfbossapp, dormerex:androidpfbossapp, dormerex:" + ChannelUtils.getChannel(application) + "app";
    }

    // 人脸、下载、检查更新与推送注册初始化，仅执行一次
    public static void initFaceAndPush(AppCompatActivity activity) {
        // The flag is set before any work, so an exception partway through is not retried by a
        // later call.
        if (faceInitialized) return;
        faceInitialized = true;
        Application application = activity.getApplication();

        // 人脸
        FaceLivenessHelper.initLicense(application, "YOUR_FACE_LICENSE_ID", "idl-license.face-android", new FaceLivenessHelper.InitCallback()
        {
            @Override
            public void initSuccess()
            {
                SentryLogcatAdapter.i("abc", "人脸识别初始化成功");
            }

            @Override
            public void initFailure(int errorCode, String msg)
            {
                SentryLogcatAdapter.i("abc", "人脸识别初始化失败" + msg);
            }
        });
        FaceLivenessHelper.setFaceConfig(3);
        FaceLivenessHelper.setDeviceType(DeviceType.Mobile);

        PrivacyState.Options options = new PrivacyState.Options();
        options.appId = "YOUR_APP_ID";
        options.appKey = "YOUR_APP_KEY";
        options.appSecret = "YOUR_APP_SECRET";
        PrivacyState.init(application, new PrivacyState.Config(new PrivacyState.Config.Builder().options(options).build()));

        // 下载
        DownloadClient.getInstance().bind(application);

        // 检查更新
        UpdateChecker checker = new UpdateChecker(activity);
        // The update check is tied to the activity passed in, unlike the other SDKs, which receive
        // the Application.
        checker.checkUpdate(false, false);

        // 推送注册
        PushServiceFactory.getCloudPushService().register(application, new CommonCallback()
        {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
            }
        });
    }

    // 初始化辅助组件、推送、Sentry、友盟及其他第三方SDK，仅执行一次
    public static synchronized void initCore(Application application) {
        // The flag is checked before the null test, and a null application returns without setting
        // it, so a later call with a real Application still runs.
        if (coreInitialized) return;
        if (application == null) return;
        coreInitialized = true;

        // Sentry comes after helpers and push, so failures in those two steps happen before error
        // reporting is up.
        initHelpers(application);
        initPush(application);
        initSentry(application);
        initUmeng(application);

        JgHelper.init(application, new BrandInfo("批发易"));

        WxApiHelper.getInstance().init(application, "YOUR_WECHAT_APP_ID");

        DouyinHelper.submitTask("YOUR_CLIENT_KEY");

        // 提供友盟UMID
        DeviceIdProvider.setSource(new DeviceIdProvider.Source()
        {
            @Override
            public String getId() {
                // The UMID is read each time getId is called, not captured once, so it reflects
                // Umeng's state after initUmeng.
                return UMConfigure.getUMIDString(application);
            }
        });
    }

    // MainActivity starts the SDKs once consent is stored.
    public static void initSdk(Application application) {
        initCore(application);
    }

    // BridgeActivity's extra setup: error reporting.
    public static void setupExtras(Application application) {
        initSentry(application);
    }

    public static String getAppName(Application application) {
        return application.getApplicationInfo().loadLabel(application.getPackageManager()).toString();
    }

    // The page's consent call (App plugin's initPrivacy).
    public static void init(AppCompatActivity activity) {
        onPrivacyAgreed(activity);
    }

    // window.Assistant's initPrivacyPlugins.
    public static void coreSdkInitialized(AppCompatActivity activity) {
        onPrivacyAgreed(activity);
    }

    // window.Assistant's initPluginAfterLogin.
    public static void pushInitialized(AppCompatActivity activity) {
        initFaceAndPush(activity);
    }

    public static void onPrivacyAgreed(AppCompatActivity activity) {
        // Core SDKs start before the face, update and push steps, which use the push service set
        // up by initPush.
        initCore(activity.getApplication());
        initFaceAndPush(activity);
        // Only BridgeActivity has a monitor to flush; other activities skip this step.
        if (activity instanceof BridgeActivity) { ((BridgeActivity) activity).flushMonitor(); }
        SentryLogcatAdapter.i("abc", "初始化隐私协议");
    }

    // 蓝牙与通知辅助初始化
    public static synchronized void initHelpers(Application application) {
        if (helpersInitialized) return;
        if (application == null) return;
        helpersInitialized = true;

        BluetoothClient.getInstance().init(application);

        NotificationHelper.getInstance().init(application);
    }

    // 初始化阿里推送
    public static synchronized void initPush(Application application) {
        if (pushInitialized) return;
        if (application == null) return;
        // Unlike initSentry and initUmeng, the flag is set before registration, so a failing
        // vendor register is not retried.
        pushInitialized = true;

        // 阿里云消息推送
        PushServiceFactory.init(application);

        // 小米推送
        MiPushRegister.register(application, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");

        // 华为推送
        HuaWeiRegister.register(application);

        // 荣耀推送
        HonorRegister.register(application);

        // VIVO推送
        VivoRegister.register(application);

        // OPPO推送
        OppoRegister.register(application, "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET");
    }

    public static synchronized void initSentry(Application application) {
        if (sentryInitialized) return;
        if (application == null) return;

        try {
            SentryAndroid.init(application, options ->
            {
                configureSentry(options);
            });
            // The flag is set only after init returns, so a failed init lets a later call try
            // again.
            sentryInitialized = true;
        } catch (Throwable throwable) {
            SentryLogcatAdapter.e("App", "init sentry failed", throwable);
        }
    }

    // 初始化友盟
    public static synchronized void initUmeng(Application application) {
        if (umengInitialized) return;
        if (application == null) return;

        UMConfigure.setLogEnabled(false);
        UMConfigure.init(application, "YOUR_UMENG_APP_KEY", ChannelUtils.getChannel(application), UMConfigure.DEVICE_TYPE_PHONE, "");
        // Set after UMConfigure.init, so an exception there leaves the flag false for a retry.
        umengInitialized = true;
    }

    public static void configureSentry(SentryAndroidOptions options) {
        options.setEnvironment("production");
        // 150 leaves room for the X5 init breadcrumbs from the launch screen next to the other
        // breadcrumbs.
        options.setMaxBreadcrumbs(150);
        options.setAttachViewHierarchy(false);
        options.setAttachScreenshot(false);
        options.setEnableNdk(false);
        options.setAttachAnrThreadDump(true);
        options.setEnableAppLifecycleBreadcrumbs(false);
    }

    public final void initServices() {
        VibratorHelper.getInstance().init(this);
        WeightManager.getInstance().init(this);
        ImageUtils.init(this);
        // These services are started in onCreate before any consent, unlike the SDKs in initCore.
        FileHelper.init(this);
        // A push tap may come before any screen or plugin starts (cold start).
        AmsPushManager.appContext = this;
    }

    public final void disableTbsPrivacy() {
        // Runs in onCreate, before any activity calls QbSdk, so the X5 SDK starts with these
        // identifier reads turned off.
        TbsPrivacyAccess.DeviceId.setEnabled(false);
        TbsPrivacyAccess.Imsi.setEnabled(false);
        TbsPrivacyAccess.AndroidId.setEnabled(false);
        TbsPrivacyAccess.AndroidVersion.setEnabled(false);
        TbsPrivacyAccess.MacAddress.setEnabled(false);
        TbsPrivacyAccess.AppList.setEnabled(false);
        TbsPrivacyAccess.DeviceModel.setEnabled(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Any Throwable from the verifier is swallowed and startup continues; only an explicit
            // false result ends the process.
            if (!SignatureVerifier.verifyAppSignature(this)) {
                // 签名校验失败，结束进程
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                return;
            }
        } catch (Throwable ignored) { }
        // Runs only after the signature check passes or throws.
        disableTbsPrivacy();
        initServices();
    }
}
