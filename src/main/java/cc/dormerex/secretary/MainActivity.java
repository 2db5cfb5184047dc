/*
 * Hosts the web app inside a bridge activity. Creation continues only with privacy consent and a
 * usable web kernel. It then sets up SDKs, the printer and scale managers, the status bar, a
 * one-second splash overlay, the bridge with its plugins, a JavaScript interface and a download
 * listener, in that order. Page URLs are static fields built from baseUrl; a saved server address
 * replaces it, and a hidden key sequence saves a new one. Intent URLs load only when their host
 * passes the allow list, and back presses go to the page before native navigation.
 */
package cc.dormerex.secretary;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import cc.dormerex.lib_album.AlbumCapPlugin;
import cc.dormerex.lib_album.VideoSaver;
import cc.dormerex.lib_alipay.AliPayCapPlugin;
import cc.dormerex.lib_app.bright.BrightCapPlugin;
import cc.dormerex.lib_app.clipboard.ClipboardCapPlugin;
import cc.dormerex.lib_app.contact.ContactsCapPlugins;
import cc.dormerex.lib_app.download.DownloadCapPlugin;
import cc.dormerex.lib_app.haptics.HapticsCapPlugin;
import cc.dormerex.lib_app.hid.HidCapPlugin;
import cc.dormerex.lib_app.keyboard.KeyboardCapPlugin;
import cc.dormerex.lib_app.screenshot.ScreenShotCapPlugin;
import cc.dormerex.lib_app.sqlite.CapacitorSQLitePlugin;
import cc.dormerex.lib_app.websetting.WebSettingCapPlugin;
import cc.dormerex.lib_app.webview.WebViewUtilsCapPlugin;
import cc.dormerex.lib_app.wifi.WifiCapPlugin;
import cc.dormerex.lib_audio.AudioCapPlugin;
import cc.dormerex.lib_auth.AuthCapPlugin;
import cc.dormerex.lib_filesystem.FilesystemCapPlugin;
import cc.dormerex.lib_jg.JiGuangCapPlugin;
import cc.dormerex.lib_local_print.LocalPrinterCapPlugin;
import cc.dormerex.lib_location.LocationCapPlugin;
import cc.dormerex.lib_print.PrinterCapPlugin;
import cc.dormerex.lib_print.PrinterManager;
import cc.dormerex.lib_share.ShareCapPlugin;
import cc.dormerex.lib_webview.BridgeActivity;
import cc.dormerex.lib_webview.WebViewConfig;
import cc.dormerex.lib_wechat.WxCapPlugin;
import cc.dormerex.lib_weight.WeightCapPlugin;
import cc.dormerex.lib_weight.WeightManager;
import cc.dormerex.secretary.global.App;
import cc.dormerex.secretary.lib.EMASPushCapPlugin;
import cc.dormerex.secretary.lib.QrCaptureCapPlugin;
import cc.dormerex.secretary.lib.special.AppCapPlugin;
import cc.dormerex.secretary.lib.special.NewBrowserOverrideCapPlugin;
import cc.dormerex.secretary.lib.special.NotificationCapPlugin;
import cc.dormerex.secretary.service.NotificationService;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.Scope;
import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.update.EnvUtils;
import app.update.KeySequence;
import app.update.UpdatePrefs;
import app.update.WebViewKernel;
import api.ApiClient;
import ui.SystemBarsUtil;
import utils.ToastUtil;

public class MainActivity extends BridgeActivity {
    public ImageView splashView;
    /**
     * Set on the first onResume and never cleared, so onNewIntent ignores only intents that arrive
     * before the activity has first resumed.
     */
    public boolean resumed = false;
    public boolean jsInterfaceAdded = false; // 标记是否已添加JavaScript接口，避免重复调用addJavascriptInterface

    /**
     * Default origin; resolveHomeUrl can overwrite it with the saved address. The four URL fields
     * below are derived from it and only follow a change once initUrls runs again.
     */
    public static String baseUrl = "https://www.company.example";
    public static String homePath = "/easy/private/home";
    public static String dataPath = "/easy/private/data";
    public static String loginPath = "/easy/login";
    public static String oauthPath = "/login/oauth?mode=mboss";

    /**
     * Empty until initUrls joins baseUrl with the matching path, e.g. homeUrl becomes baseUrl
     * followed by "/easy/private/home".
     */
    public static String homeUrl = "";
    public static String loginUrl = "";
    public static String dataUrl = "";
    public static String oauthUrl = "";

    /**
     * A "*." entry matches its bare suffix or any subdomain of it. An entry containing a colon is
     * compared with host:port instead of the bare host. The same array is given to the web view
     * config as its paths.
     */
    private static final String[] WEBVIEW_HOSTS = {"*.company.example", "*.company-test.example", "*.alipay.com", "*.company-test.example:3009"};

    // 音量键组合加返回键，弹出切换服务器地址的隐藏弹窗
    public final KeySequence.KeySequenceMatcher keyHandler = KeySequence.newMatcher(
            new ArrayList<>(Arrays.asList(
                    KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_BACK
            )),
            () -> showServerModeDialog()
    );

    @Override
    public void onExtraSetup() {
        App.setupExtras(getApplication());
    }

    /**
     * Returning false stops creation after handing over to SplashActivity;
     * overridePendingTransition(0, 0) removes the transition animation so the switch is not
     * visible.
     */
    @Override
    public boolean shouldContinueCreate(Bundle savedInstanceState) {
        // 检测隐私政策状态
        if (!UpdatePrefs.getPrivacyLocation(this)) {
            // 跳转到SplashActivity处理隐私协议
            startActivity(new Intent(this, SplashActivity.class));
            overridePendingTransition(0, 0);
            finish();
            return false;
        }
        return true;
    }

    /**
     * The page's bridgeCallback_backHandler decides first and its result arrives asynchronously in
     * onBackResult. Without a web view the default back behaviour applies.
     */
    @Override
    public void onBackPressed() {
        WebView webView = getBridge().getWebView();
        if (webView != null) {
            // 调用js方法bridgeCallback_backHandler
            webView.evaluateJavascript("javascript:bridgeCallback_backHandler()",
                    this::onBackResult);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without privacy consent nothing below is initialised; shouldContinueCreate is where the
        // redirect to SplashActivity happens.
        if (!UpdatePrefs.getPrivacyLocation(this)) return;

        // If the X5 environment is not initialised, startup continues only when the saved kernel
        // choice is WEBKIT, which forces the system web view. Any other choice sends the user back
        // to SplashActivity.
        if (!QbSdk.getIsInitX5Environment()) {
            // X5未初始化时，检测是否有设置使用系统kernel,有的话走系统kernel
            WebViewKernel kernel = UpdatePrefs.getKernelType(this);
            if (kernel != WebViewKernel.WEBKIT) {
                startActivity(new Intent(this, SplashActivity.class));
                overridePendingTransition(0, 0);
                finish();
                return;
            } else {
                // 使用系统内核，禁止三方app下载
                QbSdk.forceSysWebView();
                QbSdk.disAllowThirdAppDownload();
            }
        }
        // Order matters below: configureSystemBars fills the URL fields before setupWebView reads
        // homeUrl. addJsBridge, setupDownloadListener and the Sentry scope (which reads the user
        // agent) all use the web view that setupWebView creates. ApiClient gets baseUrl after
        // resolveHomeUrl may have replaced it with the saved address.
        App.initSdk(getApplication());
        // 初始化打印任务
        PrinterManager.getInstance().attach(this);
        // 初始化电子称任务
        WeightManager.getInstance().bindActivity(this);

        // 初始化url和沉浸式状态栏
        configureSystemBars();
        // 初始化闪屏页面
        showSplash();
        // 初始化webview
        setupWebView();
        // 初始化js
        addJsBridge();
        // 添加下载
        setupDownloadListener();

        // 上报内核类型和UA
        Sentry.configureScope(scope -> configureSentryScope(scope));
        // 登记服务器地址和应用信息
        ApiClient.setBaseUrl(baseUrl);
        ApiClient.setAppName(App.getAppName(this.getApplication()));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Lifecycle steps are logged through SentryLogcatAdapter so they reach logcat and are also
        // recorded for Sentry.
        SentryLogcatAdapter.i("MainActivity", "mainActivity 恢复");
        super.onResume();
        resumed = true;
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Intents before the first resume are skipped here; the launch intent is handled at the
        // end of setupWebView instead.
        if (!resumed) return;
        handleIntentUrl(intent);
    }

    @Override
    public void onPause() {
        SentryLogcatAdapter.i("MainActivity", "mainActivity 暂停");
        super.onPause();
    }

    @Override
    public void onStop() {
        SentryLogcatAdapter.i("MainActivity", "mainActivity 停止");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        SentryLogcatAdapter.i("MainActivity", "mainActivity 卸载");
        super.onDestroy();
        // 停止通知服务
        NotificationService.stop(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key sequence matcher sees every key first; when handleKey returns true the event is
        // consumed and default handling, including back, is skipped.
        if (keyHandler.handleKey(keyCode, event)) return true;
        return super.onKeyDown(keyCode, event);
    }

    // 初始化各页面URL的地址
    public final void initUrls() {
        homeUrl = baseUrl + homePath;
        loginUrl = baseUrl + loginPath;
        dataUrl = baseUrl + dataPath;
        oauthUrl = baseUrl + oauthPath;
    }

    // 配置沉浸式状态栏
    public final void configureSystemBars() {
        // Runs initUrls first so the URL fields hold values before setupWebView and the back
        // handling read them.
        initUrls();

        // 设置状态栏
        SystemBarsUtil.getInstance().setStatusBarColor(this.getWindow(), Color.WHITE);
        // 设置深色图标
        SystemBarsUtil.getInstance().setStatusBarDarkFont(this.getWindow(), true);
    }

    // 获取隐私协议状态
    @Override
    public boolean isPrivacyAgreed() {
        // Any error while reading the preference is treated as not agreed.
        try {
           return UpdatePrefs.getPrivacyLocation(this);
        }catch (Throwable ignored){}
        return false;
    }

    public final void configureSentryScope(Scope scope) {
        // The kernel tag reflects which engine is active. The user agent is read from the bridge's
        // web view, so this must run after setupWebView.
        scope.setTag("kernel", QbSdk.isX5Core() ? "TBS" : "WEBKIT");
        scope.setExtra("user-agent", getBridge().getWebView().getSettings().getUserAgentString());
    }

    public final void handleIntentUrl(Intent intent){
        String url = extractUrlFromIntent(intent);
        SentryLogcatAdapter.i("abc", "url: " + url);
        WebView webView = getBridge().getWebView();
        String currentUrl = webView.getUrl();
        if (url != null && !url.isEmpty() && isWebViewHost(url) && (currentUrl == null || !currentUrl.startsWith(url)) && !url.equalsIgnoreCase(getBridge().getWebView().getUrl()) && getBridge() != null) {
            getBridge().getWebView().loadUrl(url);
        }
    }

    private boolean isWebViewHost(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) return false;
        host = host.toLowerCase(Locale.ROOT);
        if (host.equalsIgnoreCase(Uri.parse(baseUrl).getHost())) return true;
        // getPort returns -1 when the URL has no explicit port, so the authority is then the host
        // alone and cannot match a pattern that names a port.
        String authority = uri.getPort() == -1 ? host : host + ":" + uri.getPort();
        for (String pattern : WEBVIEW_HOSTS) {
            String candidate = pattern.contains(":") ? authority : host;
            String p = pattern.toLowerCase(Locale.ROOT);
            if (p.startsWith("*.")) {
                String suffix = p.substring(2);
                if (candidate.equals(suffix) || candidate.endsWith("." + suffix)) return true;
            } else if (candidate.equals(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The home URL comes from resolveHomeUrl, which may switch baseUrl first. The bridge is
     * created with the config and plugin list. Only then is the launch intent checked for a link,
     * because handleIntentUrl needs the bridge's web view.
     */
    public final void setupWebView() {
        // 获取首页地址（优先使用保存的地址）
        String url = resolveHomeUrl();
        // 配置WebView
        WebViewConfig config = new WebViewConfig.Builder(this)
                .setBaseUrl(url)
                .setPaths(WEBVIEW_HOSTS)
                .setAssetRoot(App.getAppName(this.getApplication()))
                .setDebuggable(false)
                .setEnabled(false)
                .build();
        initializeBridge(Arrays.asList(
                JiGuangCapPlugin.class,
                CapacitorSQLitePlugin.class,
                AppCapPlugin.class,
                AlbumCapPlugin.class,
                BrightCapPlugin.class,
                ClipboardCapPlugin.class,
                HapticsCapPlugin.class,
                WebSettingCapPlugin.class,
                ScreenShotCapPlugin.class,
                ContactsCapPlugins.class,
                KeyboardCapPlugin.class,
                WebViewUtilsCapPlugin.class,
                DownloadCapPlugin.class,
                WifiCapPlugin.class,
                AuthCapPlugin.class,
                AudioCapPlugin.class,
                QrCaptureCapPlugin.class,
                PrinterCapPlugin.class,
                LocalPrinterCapPlugin.class,
                WxCapPlugin.class,
                AliPayCapPlugin.class,
                WeightCapPlugin.class,
                LocationCapPlugin.class,
                NewBrowserOverrideCapPlugin.class,
                NotificationCapPlugin.class,
                ShareCapPlugin.class,
                FilesystemCapPlugin.class,
                HidCapPlugin.class,
                EMASPushCapPlugin.class
        ), config);
        handleIntentUrl(this.getIntent());
    }

    public final void setupDownloadListener() {
        // Downloads that VideoSaver judges to be video by URL, MIME type or content disposition
        // are saved to the album. Any other download is handed to an external app through
        // openExternalUrl.
        WebView view = getBridge().getWebView();
        if (view == null) return;
        // 设置下载监听
        view.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                if (!VideoSaver.isVideo(url, mimeType, contentDisposition)) {
                    dispatchOpenUrl(MainActivity.this, url);
                    return;
                }
                String fileName = VideoSaver.resolveFileName(url, contentDisposition);
                dispatchSaveVideo(MainActivity.this, url, fileName, userAgent);
            }
        });
    }

    /**
     * Both static helpers only forward to the matching instance method of the given activity.
     */
    public static void dispatchOpenUrl(MainActivity activity, String url) {
        activity.openExternalUrl(url);
    }

    public static void dispatchSaveVideo(MainActivity activity, String url, String fileName, String userAgent) {
        activity.saveVideo(url, fileName, userAgent);
    }

    public final void saveVideo(String url, String fileName, String userAgent) {
        // Below Android 10 (Q) only a toast is shown and nothing is downloaded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ToastUtil.show(this, "当前系统版本暂不支持下载视频");
            return;
        }
        saveVideoToAlbum(url, fileName, userAgent);
    }

    public final void saveVideoToAlbum(String url, String fileName, String userAgent) {
        // The web view cookie for the URL is read here and passed to VideoSaver with the user
        // agent. The save runs on a new thread, and VideoSaveCallback brings the outcome back to
        // the UI thread.
        String cookie = CookieManager.getInstance().getCookie(url);
        ToastUtil.show(this, "正在保存视频到相册");
        new Thread(() -> downloadVideoToAlbum(url, fileName, userAgent, cookie)).start();
    }

    public final void downloadVideoToAlbum(String url, String fileName, String userAgent, String cookie) {
        VideoSaver.saveVideo(this, url, fileName, userAgent, cookie,
                new VideoSaveCallback(this));
    }

    public final void addJsBridge() {
        if (jsInterfaceAdded) return; // 避免重复添加
        jsInterfaceAdded = true;
        // Page scripts reach this interface under the name "Assistant".
        getBridge().getWebView().addJavascriptInterface(
                new WebAppInterface(this, getBridge()),
                "Assistant"
        );
    }

    /**
     * A non-empty saved address replaces baseUrl and rebuilds every URL field as a side effect
     * that ApiClient and the back handling later see. For example, after onTestServerSelected has
     * saved its address, homeUrl becomes that address followed by homePath.
     */
    public final String resolveHomeUrl() {
        String url = homeUrl;
        // 如果有保存的地址，使用保存地址
        String savedAddress = UpdatePrefs.getServerAddress(this);
        if (!TextUtils.isEmpty(savedAddress)) {
            // 需重置URL
            baseUrl = savedAddress;
            initUrls();
            url = homeUrl;
        }
        return url;
    }

    /**
     * Full-screen image laid over the content. Force dark is turned off on Q and later so dark
     * mode does not recolour the image, and it is removed after 1000 ms on the main looper.
     */
    public final void showSplash() {
        // 设置启动界面
        splashView = new ImageView(this);
        splashView.setImageResource(R.drawable.drawable_splash);
        splashView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            splashView.setForceDarkAllowed(false);
        }
        // The WindowManager params are used only as plain ViewGroup params with both sides set to
        // MATCH_PARENT.
        ViewGroup.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        MainActivity.this.addContentView(splashView, layoutParams);
        // 隐藏闪屏界面
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            removeSplash();
        }, 1000);
    }

    /**
     * The field is prefilled with the current baseUrl. Each of the three buttons saves an address
     * and finishes the activity, so the new address takes effect on the next creation through
     * resolveHomeUrl. If building or showing the dialog throws, the error is only logged.
     */
    public final void showServerModeDialog() {
        try {
            EditText editText = new EditText(this);
            editText.setText(baseUrl);
            new AlertDialog.Builder(this)
                    .setTitle("更改服务器地址")
                    .setView(editText)
                    .setNeutralButton("确认",(dialog, which) -> onServerAddressConfirmed(editText, dialog, which))
                    .setPositiveButton("正式服",(dialog, which) -> onProdServerSelected(dialog, which))
                    .setNegativeButton("测试服",(dialog, which) -> onTestServerSelected(dialog, which))
                    .create()
                    .show();
        } catch (Exception e) {
            SentryLogcatAdapter.e("MainActivity", "changeServerMode dialog failed", e);
        }
    }

    public final void onServerAddressConfirmed(EditText editText, DialogInterface dialog, int which) {
        // The text is saved as typed; if it reads back empty, resolveHomeUrl keeps the default
        // baseUrl.
        String newServerUrl = editText.getText().toString();
        UpdatePrefs.setServerAddress(this, newServerUrl);
        finish();
    }

    public final void onProdServerSelected(DialogInterface dialog, int which) {
        String newProduceServerUrl = "https://www.company.example";
        UpdatePrefs.setServerAddress(this, newProduceServerUrl);
        finish();
    }

    public final void onTestServerSelected(DialogInterface dialog, int which) {
        String newTestServerUrl = "https://test.company-test.example";
        UpdatePrefs.setServerAddress(this, newTestServerUrl);
        finish();
    }

    public final void removeSplash() {
        // Setting splashView to null after removal makes later calls no-ops. The finishing and
        // destroyed checks stop the delayed callback from touching the views of an activity that
        // is going away.
        if (splashView == null) return;
        if (isFinishing()) return;
        if (isDestroyed()) return;
        ((ViewGroup) splashView.getParent()).removeView(splashView);
        splashView = null;
    }

    public final void onBackResult(String result) {
        // Only the exact result "true" means the page handled back; null or any other value falls
        // through to native handling.
        if (!"true".equals(result)) {
            // 执行原生返回逻辑
            handleBackPress();
        }
    }

    // android 返回按钮重写
    public final void handleBackPress() {
        // A null URL, the home page or the login page asks before exiting, and if that dialog
        // cannot be shown the activity finishes at once. The data page with no history loads
        // homeUrl. Any other page goes back in the web view history.
        WebView webView = getBridge().getWebView();
        if (webView == null) return;

        String currentUrl = webView.getUrl();

        // 检查当前URL是否为空、是否是首页或登录页
        if (currentUrl == null || isSameHostAndPath(homeUrl, currentUrl) || isSameHostAndPath(loginUrl, currentUrl)) {
            // 弹窗确认退出
            try {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("确定要退出吗？")
                        .setPositiveButton("退出",(dialog, which) -> onExitConfirmed(dialog, which))
                        .setNegativeButton("取消",null)
                        .create()
                        .show();
            } catch (Exception e) {
                MainActivity.this.finish();
            }
        } else {
            // 如果访问的是经营数据页面，默认跳转原生首页
            if (isSameHostAndPath(dataUrl, currentUrl) && !webView.canGoBack()) {
                // 跳转原生首页
                webView.loadUrl(homeUrl);
            } else {
                // 执行WebView返回
                webView.goBack();
            }
        }
    }

    public final void onExitConfirmed(DialogInterface dialog, int which) {
        MainActivity.this.finish();
    }

    public final boolean isSameHostAndPath(String target, String targetOrigin) {
        Uri targetUri = Uri.parse(target);
        Uri originUri = Uri.parse(targetOrigin);
        return Objects.equals(targetUri.getHost(), originUri.getHost()) && Objects.equals(targetUri.getPath(), originUri.getPath());
    }

    public final void openExternalUrl(String url) {
        // A null or empty URL is dropped silently. If no app can open the URL and startActivity
        // throws, a toast is shown instead.
        if (TextUtils.isEmpty(url)) return;
        try {
            // 交给能够处理该URL的应用打开
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return;
        } catch (Exception ignored) {
        }
        ToastUtil.show(this, "无法打开");
    }

    public final String parseWebviewUrl(Uri url) {
        if (url == null) {
            return null;
        }
        String host = url.getHost();
        if ("webview".equals(host)) {
            String query = url.getQuery();
            Map<String, String> params = EnvUtils.parseQuery(query);
            return params.get("origin") + params.get("path");
        }
        return null;
    }

    /**
     * When both the EXTRA_KEY_URL extra and a webview data URI give a value, the data URI wins.
     * Empty strings count as absent, so null is returned when neither gives a value.
     */
    public final String extractUrlFromIntent(Intent intent) {
        String url = null;
        if (intent == null) return url;
        String initialUrl = intent.getStringExtra("EXTRA_KEY_URL");
        if (!"".equals(initialUrl) && initialUrl != null) {
            url = initialUrl;
        }

        String weChatUrl = parseWebviewUrl(intent.getData());
        if (!"".equals(weChatUrl) && weChatUrl != null) {
            url = weChatUrl;
        }
        return url;
    }
}
