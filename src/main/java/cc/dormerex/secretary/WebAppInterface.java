/*
 * Exposes native features to pages in the X5 WebView through @JavascriptInterface methods, and
 * turns each page call into a call on a native helper: WeChat, Douyin and Jg login, sharing and
 * payment, album saving, printers, scales, speech synthesis and recognition, face and document
 * capture, scanning and app updates. The constructor builds these helpers once from the activity
 * and the WebViewHost, and every later call reuses them. Results go back to the page by loading
 * "javascript:" URLs that call a function name the page supplied. Those loads are posted to the
 * WebView, because the helper callbacks can arrive on other threads. Failures are mostly sent to
 * Sentry and sometimes shown as toasts on the main thread through runSafely.
 */
package cc.dormerex.secretary;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cc.dormerex.lib_audio.Audio;

import app.window.WindowBrightness;

import cc.dormerex.lib_audio.AudioCapPlugin;
import cc.dormerex.lib_audio.asr.Asr;
import cc.dormerex.lib_audio.asr.SpeechRecognizer;
import cc.dormerex.lib_audio.speak.Speak;
import cc.dormerex.lib_auth.card.CardCapture;
import cc.dormerex.lib_auth.face.FaceLiveness;
import cc.dormerex.lib_auth.face.FaceLivenessHelper;
import cc.dormerex.lib_auth.normal.NormalCapture;
import cc.dormerex.lib_douyin.dyapi.DouYinApiUtils;
import cc.dormerex.lib_jg.JgLoginHelper;
import cc.dormerex.lib_print.PrinterHolder;
import cc.dormerex.lib_print.PrinterManager;
import cc.dormerex.lib_webview.BridgeRequestHandler;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginEntry;
import cc.dormerex.lib_webview.ResultBuilder;
import cc.dormerex.lib_webview.WebViewHost;
import cc.dormerex.lib_wechat.WxApiHelper;
import cc.dormerex.lib_wechat.WxApiUtils;
import cc.dormerex.lib_weight.WeightManager;
import cc.dormerex.lib_weight.WeightSessionHolder;
import cc.dormerex.secretary.global.App;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebView;
import com.umeng.analytics.MobclickAgent;

import device.AppInfo;
import deviceid.DeviceIdProvider;

import douyin.DouyinHelper;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.Scope;
import io.sentry.protocol.User;

import java.util.HashMap;
import java.util.Locale;

import login.OneClickLogin;

import org.json.JSONArray;
import org.json.JSONObject;

import permission.PermissionRequester;

import app.printer.ConnectionType;
import app.printer.PrinterType;

import printer.PrintJob;

import scale.ScaleType;

import app.tallavia.CameraScanHelper;

import screenshot.WebViewScreenshot;

import utils.ToastUtil;

import app.update.UpdateChecker;
import app.update.UpdatePrefs;

import vibration.VibratorHelper;

import device.DeviceController;

/**
 * JavaScript 和 android 交互接口
 */

public class WebAppInterface {

    /**
     * Host activity: the context for every helper, the target of toasts, and the activity that
     * exitApp finishes.
     */
    private MainActivity activity;
    private WebView webView;
    private WebViewHost bridge;
    private NormalCapture normalCapture;
    private CardCapture cardCapture;
    private WebViewScreenshot imageLoader;
    private OneClickLogin jgAuth;
    private WeightSessionHolder weightManager;
    private PrinterHolder printerManager;
    private AppInfo appInfo;
    private Audio audioManager;


    // 扫描二维码帮助类
    private PermissionRequester scanHelper;

    /** 人脸识别接口 */
    private FaceLiveness faceLiveness;

    /**
     * Set true only when the legacy Audio plugin reports that a proxy start succeeded. It is
     * cleared by cancelAsrProxy and by the start, cancel and stop calls for Baidu recognition.
     */
    private boolean asrRunning = false;

    /**
     * Created once in the constructor and used by every getDouyinLoginCode call.
     */
    private final DouYinApiUtils douyinApi;

    /**
     * The WebView is taken from the bridge, so every script load targets the host's view. All
     * helpers are built here, before the page can call in, so the bridge methods never find them
     * unset.
     */
    public WebAppInterface(MainActivity activity, WebViewHost bridge) {
        this.activity = activity;
        scanHelper = new PermissionRequester(activity);
        this.webView = bridge.getWebView();
        this.bridge = bridge;
        audioManager = new Audio(activity);
        faceLiveness = cc.dormerex.lib_auth.face.FaceLivenessHelper.getFaceLiveness(activity);
        normalCapture = new NormalCapture(activity);
        cardCapture = new CardCapture(activity);
        douyinApi = DouyinHelper.createDouyinApi(activity);
        jgAuth = JgLoginHelper.create(activity);
        imageLoader = WebViewScreenshot.getInstance(activity);
        appInfo = new AppInfo(activity);
        // Gets a weight session bound to this activity. The scale methods then pick a controller
        // per ScaleType from it through getOrCreateSession.
        weightManager = WeightManager.getInstance().obtainSession(activity);
        printerManager = PrinterManager.getInstance().getPrinter(activity);
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Hands the task to the host's main-thread runner. An exception thrown while doing so is
     * reported and printed instead of travelling back into the JavaScript bridge call.
     */
    private void runSafely(Runnable task) {
        try {
            bridge.runOnMainThread(task);
        } catch (Exception ex) {
            Sentry.captureException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Sends a recognition phase to the page as {"state", "elapsedMs", optional "message"}; for
     * example, onStart after 350 ms gives {"state":"ready","elapsedMs":350}. An empty or null
     * callback name sends nothing, which is how the one-argument startBaiDuAsr stays silent. JSON
     * errors are only reported to Sentry.
     */
    private void postStateResult(String callback, String phase, String message, long elapsedMs) {
        if (TextUtils.isEmpty(callback)) return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("state", phase);
            payload.put("elapsedMs", elapsedMs);
            if (!TextUtils.isEmpty(message)) {
                payload.put("message", message);
            }
            callJsFunction(callback, payload.toString());
        } catch (Exception ex) {
            Sentry.captureException(ex);
        }
    }

    /**
     * Returns the text unchanged. It is the single place each recognition fragment passes through
     * before it is buffered.
     */
    private String formatAsrText(String value) {
        return value;
    }

    /**
     * Looks up the plugin registered under "Audio" and returns it only if it is an AudioCapPlugin.
     * A missing entry, a different type or a failing lookup (which is logged) all give null, so
     * every caller checks for null.
     */
    private AudioCapPlugin getAudioCapPlugin() {
        try {
            PluginEntry entry = bridge.getPlugin("Audio");
            if (entry == null) {
                return null;
            }
            Plugin loaded = entry.getInstance();
            if (loaded instanceof AudioCapPlugin) {
                return (AudioCapPlugin) loaded;
            }
        } catch (Exception ex) {
            SentryLogcatAdapter.e("WebAppInterface", "getAudioCapPlugin failed", ex);
        }
        return null;
    }

    /**
     * Both the function name and the payload pass through JSONObject.quote and become JS string
     * literals. The script calls window[name] only when that value is a function, so an unknown
     * name does nothing. The page receives the payload as a string, not an object; for example,
     * name onAsr with json {"a":1} calls onAsr("{\"a\":1}"). A null json is sent as an empty
     * string.
     */
    private void callJsFunction(String function, String json) {
        if (TextUtils.isEmpty(function)) return;
        String payload = json == null ? "" : json;
        final String script = String.format(Locale.getDefault(),
                "javascript:(function(){var fn=window[%s];if(typeof fn==='function'){fn(%s);}})()",
                JSONObject.quote(function),
                JSONObject.quote(payload)
        );
        // Posts the load to the view, since recognition callbacks reach this method from the
        // speech engine rather than from the page.
        webView.post(() -> {
            webView.loadUrl(script);
        });
    }

    @JavascriptInterface
    public String appVersion() {
        return appInfo.getAppVersion();
    }

    @JavascriptInterface
    public String appVersionName() {
        return appInfo.getAppVersionName();
    }
    /**
     * 启动微信小程序
     *
     * @param username 小程序原始id
     * @param path     拉起小程序页面的路径
     * @param miniType 小程序类型
     */
    @JavascriptInterface
    public void goToApplet(String username, String path, int miniType) {
        // A launch failure is reported and then shown as a toast on the main thread; the page gets
        // no callback either way.
        try {
            cc.dormerex.lib_wechat.WxApiHelper.getInstance().launchMiniProgram(username, path, miniType);
        } catch (Exception ex) {
            Sentry.captureException(ex);
            runSafely(() -> ToastUtil.show(activity, "拉起小程序失败:" + ex));
        }
    }

    /** 获取system info, 如版本号 */
    @JavascriptInterface
    public void getSystemInfo(final String function) {
        // Takes the system-info params, copies "version" into "systemVersion" and adds the device
        // ID. The page function then receives the params' string form as its literal argument.
        try {
            final JsonParams params = appInfo.getSystemInfo();
            params.put("systemVersion", params.getString("version"));
            params.put("deviceID", DeviceIdProvider.getDeviceId());
            // runSafely puts the script load on the main thread.
            runSafely(() -> evalJsWithJson(function, params));
        } catch (Exception ex) {
            Sentry.captureException(ex);
            ex.printStackTrace();

        }
    }

    /** 获取微信登录code，回调 wxLoginCallback */
    @JavascriptInterface
    public void getWxLoginCode(String function) {
        // The result always goes to the global wxLoginCallback, together with the response text.
        // onFail sends nothing back to the page.
        cc.dormerex.lib_wechat.WxApiHelper.getInstance().login(new cc.dormerex.lib_wechat.WxApiUtils.LoginCallback(){
            @Override
            public void onLogin(String response, boolean isWxApplet) {
                webView.post(() -> {
                    evalJsQuoted("wxLoginCallback", response);
                });
            }
            @Override
            public void onFail(String errMsg) {

            }
        });
    }


    /**
     * 微信分享到会话
     *
     * @param title 分享文章的标题
     * @param description 标题下面的描述
     * @param url 文章的地址
     * @param thumbnail 文章的缩略图
     */
    @JavascriptInterface
    public void shareUrlToSession(String title, String description, String url, String thumbnail) {
        try {
            // The helper takes the URL first, so the arguments are reordered from the page's
            // title, description, url order.
            cc.dormerex.lib_wechat.WxApiHelper.getInstance().shareWebpageSession(url, title, description, thumbnail);
        } catch (Exception ex) {
            Sentry.captureException(ex);
            runSafely(() -> reportShareUrlSessionError(ex));

        }
    }

    /**
     * 微信分享到朋友圈
     *
     * @param title 分享文章的标题
     * @param description 标题下面的描述
     * @param url 文章的地址
     * @param thumbnail 文章的缩略图
     */
    @JavascriptInterface
    public void shareUrlToTimeline(String title, String description, String url, String thumbnail) {
        try {
                cc.dormerex.lib_wechat.WxApiHelper.getInstance().shareWebpageTimeline(url, title, description, thumbnail);
        } catch (Exception ex) {
            Sentry.captureException(ex);
            runSafely(() -> reportShareUrlTimelineError(ex));
        }
    }

    /**
     * 保存图片的base64文件到相册
     *
     * @param base64  base64的图片文件数据
     */
    @JavascriptInterface
    public void saveImage(String base64, String function) {
        // Sends the picture to the "Album" plugin's saveAlbum method. handle receives a non-null
        // errorBuilder only on failure, and replies {"status":"success"} or
        // {"status":"fail","message":...}.
        BridgeRequestHandler handler = new BridgeRequestHandler(bridge) {
            @Override
            public void handle(PluginCall call, ResultBuilder resultBuilder, ResultBuilder errorBuilder) {
                boolean hasErr = errorBuilder != null;
                JSONObject resultJson = new JSONObject();
                try {
                    // If building the JSON throws, the partly built object is still sent, so the
                    // page always gets a callback once handle runs.
                    if (hasErr) {
                        resultJson.put("status", "fail");
                        resultJson.put("message", errorBuilder.buildResult().get("message"));
                    } else {
                        resultJson.put("status", "success");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Sentry.captureException(ex);
                }
                webView.post(() -> {
                    notifyResult(function, resultJson);
                });
            }

            private void notifyResult(String function, JSONObject resultJson) {
                // resultJson's string form is inserted as an object literal, so the page receives
                // an object rather than a string.
                String callback = String.format("javascript:%s(%s)", function, resultJson);
                webView.loadUrl(callback);
            }
        };
        JsonParams params = new JsonParams();
        params.put("base64", base64);
        // The caller's function name is also passed to send along with the plugin name, the method
        // and the params.
        handler.send(function, "Album", "saveAlbum", params);
    }

    /**
     * 微信分享图片到朋友圈
     *
     * @param localUrl  生成图片的url
     */
    @JavascriptInterface
    public void shareImageToTimeline(String localUrl) {
        try {
            // When isValidHtml accepts the value, the page at that URL is captured to a bitmap
            // asynchronously and that bitmap is shared. Otherwise the value is shared as an image
            // path. Capture errors go to a toast; exceptions thrown synchronously land in the
            // catch below.
            if (imageLoader.isValidHtml(localUrl)) {
                imageLoader.captureUrl(localUrl).subscribe(
                        value -> WxApiHelper.getInstance().shareImageTimeline((Bitmap) value),
                        error -> postShareImageTimelineFailure(error)
                );
            } else {
                WxApiHelper.getInstance().shareImagePathTimeline(localUrl);
            }
        } catch (Exception ex) {
            Sentry.captureException(ex);
            runSafely(() -> reportShareImageTimelineError(ex));
        }
    }

    /**
     * 微信分享图片到会话
     *
     * @param localUrl  生成图片的url
     */
    @JavascriptInterface
    public void shareImageToSession(String localUrl) {
        try {
            // Same flow as shareImageToTimeline, but the bitmap or path is shared to a WeChat chat
            // instead of the timeline.
            if (imageLoader.isValidHtml(localUrl)) {
                imageLoader.captureUrl(localUrl).subscribe(
                        bitmap -> WxApiHelper.getInstance().shareImageSession((Bitmap) bitmap),
                        error -> postShareImageSessionFailure(error)
                );
            } else {
                WxApiHelper.getInstance().shareImagePathSession(localUrl);
            }
        } catch (Exception ex) {
            Sentry.captureException(ex);
            runSafely(() -> reportShareImageSessionError(ex));
        }
    }

    /**
     * 保存视频文件到相册
     *
     * @param url       视频地址
     * @param movieName 保存的文件名字
     * @param function  保存完成后回调函数
     */
    @JavascriptInterface
    public void saveVideo(String url, String movieName, String function) {
        // Same reply shape as saveImage, but the request goes to the "Album" plugin's
        // saveVideoAlbum method.
        BridgeRequestHandler handler = new BridgeRequestHandler(bridge) {
            private void notifyResult(String function, JSONObject resultJson) {
                webView.loadUrl(String.format("javascript:%s(%s)", function, resultJson));
            }

            @Override
            public void handle(PluginCall call, ResultBuilder resultBuilder, ResultBuilder errorBuilder) {
                boolean hasErr = errorBuilder != null;
                JSONObject resultJson = new JSONObject();
                try {
                    if (hasErr) {
                        resultJson.put("status", "fail");
                        resultJson.put("message", errorBuilder.buildResult().get("message"));
                    } else {
                        resultJson.put("status", "success");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Sentry.captureException(ex);
                }
                webView.post(() -> {
                    notifyResult(function, resultJson);
                });
            }
        };
        JsonParams extra = new JsonParams();
        extra.put("videoUrl", url);
        extra.put("name", movieName);
        // Besides the URL and the file name, the request carries the page's user agent and the
        // cookies stored for that URL.
        extra.put("userAgent", webView.getSettings().getUserAgentString());
        extra.put("cookie", com.tencent.smtt.sdk.CookieManager.getInstance().getCookie(url));
        handler.send(function, "Album", "saveVideoAlbum", extra);
    }

    /**
     * 启动微信客服
     *
     * @param cropId  连接客服ID
     * @param url     发送会话卡片url
     */
    @JavascriptInterface
    public void launchCustomerService(String cropId, String url) {
        try {
            // Failures are only reported and printed; the page receives no callback or toast.
            cc.dormerex.lib_wechat.WxApiHelper.getInstance().openCustomerServiceChat(cropId, url);
        } catch (Exception ex) {
            Sentry.captureException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * 登录后初始化插件
     */
    @JavascriptInterface
    public void initPluginAfterLogin() {
        // Delegates to App for the plugins that start after login; nothing is returned to the
        // page.
        App.pushInitialized(activity);
    }

    /**
     * 初始化隐私相关插件
     */
    @JavascriptInterface
    public void initPrivacyPlugins(){
        // Delegates to App for the SDKs tied to privacy consent.
        App.coreSdkInitialized(activity);
    }


    /**
     * 从web层传入统计账号并设置 Sentry 用户
     *
     * @param app_id  商家id
     * @param account 用户id
     */
    @JavascriptInterface
    public void configUser(String app_id, String account){
            // toString is called on both arguments, so a null app_id or account throws here and
            // the Sentry scope is never set.
            MobclickAgent.onProfileSignIn(app_id.toString(), account.toString());
            // Sentry user id becomes account and the shop_id tag becomes app_id; argument order
            // matters because configureSentryUser takes the user first.
            Sentry.configureScope(scope -> configureSentryUser(account, app_id, scope));
    }

    /**
     * Sets the Sentry user for the scope and adds the shop_id tag to it, so later events such as
     * the uploadLog message carry both.
     */
    private static void configureSentryUser(String userId, String bizId, Scope scope) {
        User sentryUser = new User();
        sentryUser.setId(userId);
        scope.setUser(sentryUser);
        scope.setTag("shop_id", bizId);
    }

    /**
     * 打印
     * @param params  打印参数 JSON字符串
     */
    @JavascriptInterface
    public String print(String params) {
        // Always prints over the SUNMI connection with PrinterType.SUNMI. The returned "success"
        // is given synchronously before the job's observable finishes, whatever the print outcome.
        PrinterManager.getInstance().getPrinter(this.activity).getPrinter(ConnectionType.SUNMI)
                .print(new PrintJob(params, PrinterType.SUNMI, true))
                .subscribe(WebAppInterface::onPrintSuccess, WebAppInterface::onPrintError);
        return "success";
    }


    private static void onPrintSuccess(Boolean v) { }

    private static void onPrintError(Throwable t) { }



    @JavascriptInterface
    public void getJgLoginToken(final String function) {
        // On success the page function gets the token as a quoted string, and on onFail it gets
        // the literal 'JGERROR'. onError does not call the function; it fires the window event
        // jVerifyAction with {"action": msg} instead.
        jgAuth.requestLogin(new OneClickLogin.LoginCallback() {
            @Override
            public void onSuccess(String token) {
                webView.post(() -> {
                    evalJsQuoted(function, token);
                });
            }

            @Override
            public void onFail(String code) {
                webView.post(() -> {
                    evalJsQuoted(function, "JGERROR");
                });
            }

            @Override
            public void onError(String msg) {
                JsonParams params = new JsonParams();
                params.put("action", msg);
                bridge.triggerWindowJsEvent("jVerifyAction", params.toString());
            }
        });
    }

    /**
     * 微信登录
     */
    @JavascriptInterface
    public void wxLogin(boolean isMiniprogram) {
        // On success the WebView navigates to MainActivity.loginUrl with the code,
        // state=STATE_LOGIN and the bind flag. For example, code abc and false give
        // loginUrl?code=abc&state=STATE_LOGIN&bind=false. onFail does nothing.
        WxApiHelper.getInstance().loginWithState(isMiniprogram, new WxApiUtils.LoginCallback() {

            @Override
            public void onLogin(String response, boolean isMiniprogram) {
                final String url = MainActivity.loginUrl + "?code=" + response + "&state=STATE_LOGIN&bind=" + isMiniprogram;
                webView.post(() -> {
                    webView.loadUrl(url);
                });
            }

            @Override
            public void onFail(String errMsg) {

            }
        });
    }

    /**
     * 回调 function()
     *
     * @param function 回调函数
     */
    @JavascriptInterface
    public void getJPushID(final String function) {
        // Calls the page function with no arguments; no ID is looked up here.
        webView.post(() -> {
            evalJsNoArg(function);
        });
    }

    /**
     * 获取阿里云推送id 回调function(id)即可
     *
     * @param function 回调函数
     */
    @JavascriptInterface
    public void getEMASPushId(final String function) {
        // The push device ID is read on the calling thread, and only the script load is posted.
        String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
        webView.post(() -> {
            evalJsQuoted(function, deviceId);
        });
    }

    /**
     * 活体检测，回调图片数据
     */
    @JavascriptInterface
    public void getLivenessImage(final String function) {
        // Configures the helper with 1f before every start and then starts liveness with false. On
        // success the page gets the image string; on failure it gets an empty string ''.
        FaceLivenessHelper.setRandomLivenessList((float) 1);
        faceLiveness.start(new FaceLiveness.FaceLivenessback() {
            @Override
            public void onSuccess(final String str) {
                webView.post(() -> {
                    notifySuccess(function, str);
                });
            }

            private void notifySuccess(String function, String str) {
                webView.loadUrl(String.format("javascript:%s('%s')", function, str));
            }

            @Override
            public void onFail() {
                webView.post(() -> {
                    notifyFailed(function);
                });
            }

            private void notifyFailed(String function) {
                webView.loadUrl(String.format("javascript:%s('%s')", function, ""));
            }
        }, false);
    }

    /**
     * 拉起身份证采集
     */
    @JavascriptInterface
    public void captureIdCard(final String function) {
        // On success the page function receives the front and back images as two quoted string
        // arguments. onFail sends nothing.
        cardCapture.start(new CardCapture.CardCaptureCallback() {
            @Override
            public void onSuccess(final String frontImg, final String backImg) {
                webView.post(() -> sendToPage(function, frontImg, backImg));
            }

            private void sendToPage(String function, String frontImg, String backImg) {
                webView.loadUrl(String.format(Locale.getDefault(), "javascript:%s('%s', '%s')", function, frontImg, backImg));
            }

            @Override
            public void onFail(String msg) {

            }
        });
    }


    /**
     * 拉起证件采集，回调base64格式图片数据
     */
    @JavascriptInterface
    public void captureBusinessLicense() {
        // The result always goes to the fixed global getBase64ImgFromAndroidCharter. capturePhotos
        // runs the same capture but lets the page name the callback.
        normalCapture.start(new NormalCapture.ResultCallback() {
            @Override
            public void onSuccess(final String base64) {
                webView.post(() -> sendBase64(base64));
            }

            private void sendBase64(String contents) {
                webView.loadUrl(String.format(Locale.getDefault(), "javascript:getBase64ImgFromAndroidCharter('%s')", contents));
            }

            @Override
            public void onFail(String msg) {

            }
        });
    }
    /**
     * 拉起证件采集，回调base64格式图片数据
     */
    @JavascriptInterface
    public void capturePhotos(String function) {
        // Same NormalCapture flow as captureBusinessLicense, but the base64 image goes to the
        // function name the page passed in; failures send nothing.
        normalCapture.start(new NormalCapture.ResultCallback() {
            @Override
            public void onSuccess(final String base64) {
                webView.post(() -> sendBase64(base64));
            }

            private void sendBase64(String contents) {
                webView.loadUrl(String.format(Locale.getDefault(), "javascript:%s('%s')", function, contents));
            }

            @Override
            public void onFail(String msg) {

            }
        });
    }


    /**
     * 退出 app
     */
    @JavascriptInterface
    public void exitApp() {
        // finish is run on the UI thread because bridge calls are not guaranteed to arrive there.
        activity.runOnUiThread(activity::finish);
    }


    /**
     * 打开扫码
     * @param function 扫描回调函数名
     */
    @JavascriptInterface
    @SuppressLint("CheckResult")
    public void scanQrString(final String function) {
        // Asks for camera permission through the shared PermissionRequester and then scans. The
        // result is sent JSON-quoted; any error, including a refused permission, calls the
        // function with ''.
        PermissionRequester helper = scanHelper;
        CameraScanHelper.scanWithPermission(activity, helper)
                .subscribe(
                        result -> postEvalJsFormatted(function, (String) result),
                        error -> postEvalJsEmpty(function, error)
                );
    }

    /**
     * 开始蓝牙读取重量，结果回调 getWeightBack。
     */
    @JavascriptInterface
    public void beginGetWeight() {
        // Reads the Bluetooth scale's current status synchronously, formatted with true, and sends
        // that snapshot to the fixed getWeightBack. Later weight changes are not pushed by this
        // call.
        String weightState = weightManager.getOrCreateSession(ScaleType.BLUETOOTH).formatStatus(true);
        webView.post(() -> {
                notifyWeight(weightState);

        });
    }

    /**
     * 获取蓝牙连接的设备。
     */
    @JavascriptInterface
    public void setBluetoothBalance() {
        // Requests the Bluetooth scale's devices with a null argument. The success handler ignores
        // the list and errors are only printed.
        weightManager.getOrCreateSession(ScaleType.BLUETOOTH).getDevicesFor(null).subscribe(
                WebAppInterface::onBluetoothBalanceSuccess,
                Throwable::printStackTrace
        );
    }

    /**
     * 开始智秤蓝牙读取重量。
     *
     * @param function 回调函数名
     */
    @JavascriptInterface
    public void beginZqebGetWeight(final String function) {
        // Returns without any callback when no ZQEB session is available.
        DeviceController scaleHelper = weightManager.getOrCreateSession(ScaleType.ZQEB);
        if (scaleHelper == null) {
            return;
        }
        // The status is formatted before posting, so the page receives the state as it was at call
        // time, JSON-quoted.
        String weightState = scaleHelper.formatStatus(true);
        webView.post(() -> {
                evalJsFormatted(function, weightState);

        });
    }

    /**
     * 获取智秤蓝牙连接的设备。
     */
    @JavascriptInterface
    public void setZqebBalance() {
        // Requests the ZQEB device list only when a controller exists; the list is ignored and
        // errors are printed.
        DeviceController controller = weightManager.getOrCreateSession(ScaleType.ZQEB);
        if (controller != null) {
            controller.getDevices().subscribe(
                    WebAppInterface::onZqebBalanceSuccess,
                    Throwable::printStackTrace
            );
        }
    }

    /**
     * 断开打印机连接。
     */
    @JavascriptInterface
    public void bluetoothCutDown() {
        // Disconnects every printer connection held for this activity.
        PrinterManager.getInstance().getPrinter(this.activity).disconnectAll();
    }

    /**
     * 打开蓝牙打印机设置。
     *
     * @param printer 打印机的类型
     */
    @JavascriptInterface
    @SuppressLint("CheckResult")
    public void bluetoothPrinterSet(String printer) {
        // "HM_PRINTER" selects LOWER_BLUETOOTH; any other value, null included, selects
        // CLASSIC_BLUETOOTH, and the literal-first equals keeps null from throwing.
        ConnectionType bluetoothType = "HM_PRINTER".equals(printer) ? ConnectionType.LOWER_BLUETOOTH : ConnectionType.CLASSIC_BLUETOOTH;
        PrinterManager.getInstance().getPrinter(this.activity).getPrinter(bluetoothType).openSettings().subscribe(
                WebAppInterface::onPrinterSettingsSuccess,
                WebAppInterface::onPrinterSettingsError
        );
    }

    private static void onPrinterSettingsSuccess(HashMap result) {}

    private static void onPrinterSettingsError(Throwable t) {}

    /**
     * 蓝牙打印功能，指定打印类型。
     *
     * @param json 打印参数 JSON 字符串
     * @param printer 打印机的类型
     */
    @JavascriptInterface
    @SuppressLint("CheckResult")
    public void bluetoothPrint(String json, String printer) {
        ConnectionType bluetoothType = "HM_PRINTER".equals(printer) ? ConnectionType.LOWER_BLUETOOTH : ConnectionType.CLASSIC_BLUETOOTH;
        // Sends an ESC job over the chosen Bluetooth link. A false result or an error shows the
        // same long toast, while true is silent.
        PrinterManager.getInstance().getPrinter(this.activity).getPrinter(bluetoothType).print(new PrintJob(json, PrinterType.ESC, true))
                .subscribe(v -> notifyBluetoothConnection((Boolean) v), t -> showBluetoothConnectError(t));
    }

    private static void onBluetoothBalanceSuccess(HashMap result) {}

    private static void onZqebBalanceSuccess(HashMap result) {}

    private static void onWirelessSettingsSuccess(HashMap result) {}

    private static void onWirelessSettingsError(Throwable t) {}

    /**
     * 启动微信支付
     *
     * @param appId  应用id
     * @param noncestr  随机字符串
     * @param packageVal 商家描述
     * @param partnerid 商家ID
     * @param prepayid  预付款id
     * @param function  回调函数
     */
    @JavascriptInterface
    public void weChatPay(String appId, String noncestr, String packageVal, String partnerid, String prepayid, final String function) {
        // The two weChatPay overloads differ in argument count. This six-argument form forwards
        // partnerid, prepayid and noncestr with null for the other two, and sends errCode as a
        // quoted string; for example, 0 calls function('0').
        WxApiHelper.getInstance().payWithPartner(partnerid, prepayid, noncestr, null, null, new WxApiUtils.PayCallback() {
            @Override
            public void onResult(final int errCode) {
                webView.post(() -> {
                    notifyPayResult(function, errCode);
                });
            }

            private void notifyPayResult(String function, int errCode) {
                webView.loadUrl(String.format("javascript:%s('%s')", function, errCode));
            }
        });
    }

    /**
     * 启动微信支付
     *
     * @param function  回调函数
     */
    @JavascriptInterface
    public void weChatPay(String appId, String noncestr, String packageVal, String partnerid, final String function) {
        // The five-argument form forwards appId, noncestr, packageVal and partnerid to pay and
        // replies with errCode in the same way.
        WxApiHelper.getInstance().pay(appId, noncestr, packageVal, partnerid, new WxApiUtils.PayCallback() {
            @Override
            public void onResult(final int errCode) {
                webView.post(() -> {
                    notifyPayResult(function, errCode);
                });
            }

            private void notifyPayResult(String function, int errCode) {
                webView.loadUrl(String.format("javascript:%s('%s')", function, errCode));
            }
        });
    }

    /**
     * 设置当前窗口亮度
     * @param brightness  "1" 为最亮，其他值恢复默认亮度
     */
    @JavascriptInterface
    public void setWindowBrightness(String brightness) {
        // Only the exact string "1" sets full brightness, 1.0. Anything else, null included, uses
        // -1, which Android's window brightness treats as "use the system preference".
        if ("1".equals(brightness)) {
            WindowBrightness.setScreenBrightnessOnUiThread(activity, 1.0F);
        } else {
            WindowBrightness.setScreenBrightnessOnUiThread(activity, -1.0F);
        }
    }

    /**
     * 开启无线打印机设置
     */
    @JavascriptInterface
    @SuppressLint("CheckResult")
    public void wirelessPrinterSettings() {
        // Opens settings for the WIFI printer connection; both result handlers do nothing.
        PrinterManager.getInstance().getPrinter(this.activity).getPrinter(ConnectionType.WIFI).openSettings().subscribe(
                WebAppInterface::onWirelessSettingsSuccess,
                WebAppInterface::onWirelessSettingsError
        );
    }

    /**
     * 检查对应语音状态
     */
    @JavascriptInterface
    public boolean checkSpeakType(String type) {
        // Speak.SpeakType.valueOf throws for null or for a name that is not an enum constant, so
        // the page must pass an exact constant name.
        return audioManager.speak.isReady(Speak.SpeakType.valueOf(type));
    }

    /**
     * 开始提取语音
     */
    @JavascriptInterface
    public void startAsrProxy(String type, String callbackName) {
        // Uses the legacy proxy of the registered Audio plugin, which delivers results to
        // callbackName through the WebView. Without the plugin nothing happens and asrRunning
        // stays unchanged.
        AudioCapPlugin plugin = getAudioCapPlugin();
        if (plugin != null && plugin.startAsrProxyLegacy(callbackName, webView)) {
            asrRunning = true;
        }
    }

    /**
     * 停止提取语音
     */
    @JavascriptInterface
    public void stopAsrProxy() {
        // Stops the proxy without clearing asrRunning, whereas cancelAsrProxy clears it.
        AudioCapPlugin plugin = getAudioCapPlugin();
        if (plugin != null) {
            plugin.stopAsrProxyLegacy();
        }
    }

    /**
     * 取消获取语音文本
     */
    @JavascriptInterface
    public void cancelAsrProxy() {
        // Cancels through the Audio plugin when it is registered. asrRunning is cleared even when
        // there is no plugin to cancel.
        AudioCapPlugin plugin = getAudioCapPlugin();
        if (plugin != null) {
            plugin.cancelAsrProxyLegacy();
        }
        asrRunning = false;
    }

    /**
     * 震动
     */
    @JavascriptInterface
    public void mobileShake() {
        // Vibrates with the fixed value 20 through the shared VibratorHelper.
        VibratorHelper.getInstance().vibrate(20);
    }

    /**
     * 合成语音(数字减少误差版本)
     */
    @JavascriptInterface
    public void speak(String json) {
        // speak, synthesize and speakNative differ only in the SpeakType: NUMBER, BAIDU and TTS.
        audioManager.speak.speak(json, Speak.SpeakType.NUMBER);
    }

    /**
     * 合成语音
     */
    @JavascriptInterface
    public void synthesize(String json) {
        // Passes the page's text through unchanged with the BAIDU engine type.
        audioManager.speak.speak(json, Speak.SpeakType.BAIDU);
    }

    /**
     * 合成语音
     */
    @JavascriptInterface
    public void speakNative(String json) {
        // Passes the page's text through unchanged with the TTS engine type.
        audioManager.speak.speak(json, Speak.SpeakType.TTS);
    }

    /**
     * 开始百度语音识别
     *
     * @param function 返回识别结果的回调
     */
    @JavascriptInterface
    public void startBaiDuAsr(String function) {
        // Passes a null state callback, so postStateResult skips every phase report.
        startBaiDuAsr(function, null);
    }

    /**
     * 开始百度语音识别
     *
     * @param function 返回识别结果的回调
     * @param stateFunction 返回阶段状态和耗时的回调
     */
    @JavascriptInterface
    public void startBaiDuAsr(String function, String stateFunction) {
        // elapsedRealtime is monotonic, so the elapsedMs values are not affected by changes to the
        // wall clock.
        long startedAt = SystemClock.elapsedRealtime();
        // Every fragment from onResult is appended, and the whole buffer is sent when isFinal
        // arrives. For example, onResult("ab", false) then onResult("c", true) sends ["abc"]. The
        // buffer is never cleared, so another final result in the same session would repeat the
        // earlier text.
        final StringBuffer sb = new StringBuffer();
        asrRunning = false;
        // "starting" is reported with 0 before the engine starts, so it always comes before ready,
        // end or error.
        postStateResult(stateFunction, "starting", null, 0);
        audioManager.asr.start(Asr.AsrType.BAIDU, new SpeechRecognizer.RecognizeListener() {
            @Override
            public void onResult(String json, boolean isFinal) {
                json = formatAsrText(json);
                sb.append(json);
                if (isFinal) {
                    try {
                        // Builds {"origin_result":{"err_no":0},"results_recognition":[text]};
                        // err_no is always 0 because only successful results reach this point.
                        JSONObject jsonObject = new JSONObject();
                        JSONObject originResult = new JSONObject();
                        originResult.put("err_no", 0);
                        JSONArray results = new JSONArray();
                        results.put(sb.toString());
                        jsonObject.put("origin_result", originResult);
                        jsonObject.put("results_recognition", results);
                        callJsFunction(function, jsonObject.toString());
                    } catch (Exception ex) {
                        Sentry.captureException(ex);
                    }
                }
            }

            @Override
            public void onError(Exception ex) {
                // Reports "error" with the exception's message, or with no message when the
                // exception is null.
                postStateResult(stateFunction, "error", ex == null ? null : ex.getMessage(), SystemClock.elapsedRealtime() - startedAt);
            }

            @Override
            public void onStart() {
                postStateResult(stateFunction, "ready", null, SystemClock.elapsedRealtime() - startedAt);
            }

            @Override
            public void onEnd() {
                postStateResult(stateFunction, "end", null, SystemClock.elapsedRealtime() - startedAt);
            }
        });
    }


    /**
     * 取消百度语音识别
     */
    @JavascriptInterface
    public void cancelBaiDuAsr() {
        // Clears the flag and cancels Baidu recognition. Whether a final result still arrives
        // depends on the Asr helper.
        asrRunning = false;
        audioManager.asr.cancelRecognition(Asr.AsrType.BAIDU);
    }

    /**
     * 停止百度语音识别(语音结束识别)
     */
    @JavascriptInterface
    public void stopBaiDuAsr() {
        // Asks Baidu recognition to finish; results that are still pending are delivered through
        // the listener set in startBaiDuAsr.
        asrRunning = false;
        audioManager.asr.stopRecognition(Asr.AsrType.BAIDU);
    }

    /**
     * 检查更新
     */
    @JavascriptInterface
    public void checkUpdate() {
        // Runs a fresh UpdateChecker each time with the flags true and false.
        new UpdateChecker(activity).checkUpdate(true, false);
    }

    /**
     * 通过地址更新app，文件名取自地址最后一段
     *
     * @param downloadUrl apk下载地址
     */
    @JavascriptInterface
    public void updateApkByUrl(String downloadUrl) {
        // Only the empty string is rejected here; null would fail at split.
        if ("".equals(downloadUrl)) {
            return;
        }
        // The file name is the last path segment; for example, "a/b/app-2.apk" gives "app-2.apk".
        // A string of only slashes splits into an empty array and is skipped.
        String[] split = downloadUrl.split("/");
        if (split.length > 0) {
            String fileName = split[split.length - 1];
            // Builds a forced-upgrade download with the app logo as the small icon.
            new j4.a_2.Builder(activity).apkUrl(downloadUrl).apkName(fileName)
                    .smallIcon(R.mipmap.logo).forcedUpgrade(true).G(true).build().g();
        }
    }

    /**
     * 通过地址更新app
     *
     * @param downloadUrl apk下载地址
     * @param versionStr 保存的apk文件名
     */
    @JavascriptInterface
    public void updateApkByUrl(String downloadUrl, String versionStr) {
        // Same as the one-argument form, except the saved file is named by versionStr instead of
        // the last URL segment.
        if ("".equals(downloadUrl)) {
            return;
        }
        if (downloadUrl.split("/").length > 0) {
            new j4.a_2.Builder(activity).apkUrl(downloadUrl).apkName(versionStr)
                    .smallIcon(R.mipmap.logo).forcedUpgrade(true).G(true).build().g();
        }
    }

    /**
     * 同步cookie
     */
    @JavascriptInterface
    public void updateCookie() {
        // Writes the X5 cookie store to storage so cookies the page set are kept.
        com.tencent.smtt.sdk.CookieManager.getInstance().flush();
    }

    /**
     * 上报日志
     */
    @JavascriptInterface
    public void uploadLog() {
        // Sends the fixed message "CustomLog", which carries the user and tag from configUser.
        Sentry.captureMessage("CustomLog");
    }

    /**
     * 撤销隐私授权
     */
    @JavascriptInterface
    public void revokePrivacy() {
        // Only writes the privacy flag as false; SDKs that are already running are not stopped
        // here.
        UpdatePrefs.setPrivacyLocation(activity, false);
    }

    /**
     * 抖音登录
     * @param callbackName   回调函数名，回传authCode
     */
    @JavascriptInterface
    public void getDouyinLoginCode(final String callbackName) {
        // On success the page gets the auth code as a quoted string; on failure it gets no
        // callback.
        douyinApi.authorize(new DouYinApiUtils.AuthCallback() {

            @Override
            public void onAuthSuccess(final String authCode, boolean newAuth) {
                webView.post(() -> notifyAuthCode(callbackName, authCode));
            }

            @Override
            public void onAuthFailure(int i, String s) {

            }

            private void notifyAuthCode(String callbackName, String authCode) {
                webView.loadUrl(String.format("javascript:%s('%s')", callbackName, authCode));
            }

        });
    }

    /**
     * Posts a JSON-quoted call so it can be used straight from a scan callback.
     */
    private void postEvalJsFormatted(String function, String data) {
        webView.post(() -> evalJsFormatted(function, data));
    }

    /**
     * The error is dropped; the page only sees an empty-string argument.
     */
    private void postEvalJsEmpty(String function, Throwable error) {
        webView.post(() -> notifyEvalEmpty(function));
    }

    private void notifyEvalEmpty(String function) {
        webView.loadUrl(String.format("javascript:%s('%s')", function, ""));
    }

    /**
     * Only data is quoted; the function name is inserted as written. For example, data say "hi"
     * arrives as "say \"hi\"".
     */
    private void evalJsFormatted(String function, String data) {
        // 数据作为 JS 字符串字面量转义，避免内容被当作脚本执行
        webView.loadUrl(String.format("javascript:%s(%s)", function, JSONObject.quote(data)));
    }

    /**
     * Builds function('data') by concatenation; it is used for the WeChat login code, Jg tokens
     * and push IDs.
     */
    private void evalJsQuoted(String function, String data) {
        webView.loadUrl("javascript:" + function + "('" + data + "')");
    }

    /**
     * Calls the function with no arguments; only getJPushID uses it.
     */
    private void evalJsNoArg(String function) {
        webView.loadUrl("javascript:" + function + "()");
    }

    /**
     * The params are inserted through their string form as a literal argument, not quoted as a
     * string.
     */
    private void evalJsWithJson(String function, JsonParams params) {
        webView.loadUrl(String.format("javascript:%s(%s)", function, params));
    }

    /**
     * The weight state is passed to the fixed global getWeightBack, so the page must define that
     * name.
     */
    private void notifyWeight(String weightState) {
        webView.loadUrl("javascript:getWeightBack('" + weightState + "')");
    }

    /**
     * Only false shows the toast; true needs no message.
     */
    private void notifyBluetoothConnection(Boolean isConnected) {
        if (!isConnected) {
            showToast("蓝牙设备连接失败，请重新连接蓝牙设备");
        }
    }

    /**
     * Any print error gets the same toast as a false result, so both cases look alike to the user.
     */
    private void showBluetoothConnectError(Throwable t) {
        showToast("蓝牙设备连接失败，请重新连接蓝牙设备");
    }

    /**
     * The share failure comes from the capture observable, so the toast is routed to the main
     * thread through runSafely.
     */
    private void postShareImageSessionFailure(Throwable t) {
        runSafely(() -> ToastUtil.show(activity, "分享图片至微信会话失败:" + t.toString()));
    }

    /**
     * Timeline counterpart of postShareImageSessionFailure; it also shows its toast through
     * runSafely.
     */
    private void postShareImageTimelineFailure(Throwable t) {
        runSafely(() -> ToastUtil.show(activity, "分享图片至微信朋友圈失败:" + t.toString()));
    }

    /**
     * Shows the session share failure with the exception's text; callers already invoke it through
     * runSafely.
     */
    private void reportShareImageSessionError(Exception ex) {
        ToastUtil.show(activity, "分享图片至微信会话失败:" + ex);
    }

    /**
     * Timeline counterpart of reportShareImageSessionError; callers also run it through runSafely.
     */
    private void reportShareImageTimelineError(Exception ex) {
        ToastUtil.show(activity, "分享图片至微信朋友圈失败:" + ex);
    }

    /**
     * Shows the URL-to-chat share failure; callers run it through runSafely after reporting to
     * Sentry.
     */
    private void reportShareUrlSessionError(Exception ex) {
        ToastUtil.show(activity, "分享URL至微信会话失败:" + ex);
    }

    /**
     * Shows the URL-to-timeline share failure; callers run it through runSafely after reporting to
     * Sentry.
     */
    private void reportShareUrlTimelineError(Exception ex) {
        ToastUtil.show(activity, "分享URL至微信朋友圈失败:" + ex);
    }

    /**
     * Used by the five-argument shareToApplet; the text matches reportShareAppletFailure, so users
     * cannot tell which overload failed.
     */
    private void reportShareAppletError(Exception ex) {
        ToastUtil.show(activity, "分享小程序失败:" + ex);
    }

    /**
     * Used by the six-argument shareToApplet, which passes miniType.
     */
    private void reportShareAppletFailure(Exception ex) {
        ToastUtil.show(activity, "分享小程序失败:" + ex);
    }

    /**
     * 微信分享到小程序
     *
     * @param title 标题
     * @param description  描述
     * @param path      路径
     * @param thumbnail 封面
     */
    @JavascriptInterface
    public void shareToApplet(String miniId, String title, String description, String path, String thumbnail, int miniType) {
        // The helper takes path before title and thumbnail before description, so the page's order
        // is rearranged here; miniType is forwarded unchanged.
        try {
            SentryLogcatAdapter.i("WebAppInterface", "start share applet");
            cc.dormerex.lib_wechat.WxApiHelper.getInstance().shareMiniProgramWithType(miniId, path, title, thumbnail, description, miniType);
        } catch (Exception ex) {
            Sentry.captureException(ex);
            runSafely(() -> reportShareAppletFailure(ex));
        }
    }

    /**
     * 微信分享到小程序
     *
     * @param title 标题
     * @param description  描述
     * @param path      路径
     * @param thumbnail 封面
     */
    @JavascriptInterface
    public void shareToApplet(String miniId, String title, String description, String path, String thumbnail) {
        // Same rearranged order as the six-argument form, but calls shareMiniProgram without a
        // program type.
        try {
            SentryLogcatAdapter.i("WebAppInterface", "start share applet");
            WxApiHelper.getInstance().shareMiniProgram(miniId, path, title, thumbnail, description);
        } catch (Exception ex) {
            Sentry.captureException(ex);
            runSafely(() -> reportShareAppletError(ex));
        }
    }

}
