/*
 * Exposes WeChat actions such as payment, login, mini-program launch and sharing as plugin
 * methods, each of which reads its arguments from a PluginCall and hands them to the WxApiHelper
 * singleton. Every method except getImageFromHtml first runs refused, which answers the call with
 * an error and stops the method when WeChat is not initialised or not registered. Most methods
 * answer success as soon as the request is handed over. Payment, login and HTML capture answer
 * only from their callbacks or subscribers. The image methods and getImageFromHtml use the
 * screenshot helper that load creates, so load must run before any of them.
 */
package cc.dormerex.lib_wechat;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.JsonParams;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;

import androidx.annotation.Keep;
import screenshot.WebViewScreenshot;
import image.ImageUtils;

/**
 * 微信api JavaScript Interface Capacitor封装
 */
@CapacitorPlugin(name = "WeChat")
@Keep
public class WxCapPlugin extends Plugin {

    /**
     * Null until load runs, so isValidHtml and captureUrl calls made before load would throw
     * NullPointerException.
     */
    private WebViewScreenshot webViewScreenShot;

    /**
     * 调用微信支付
     */
    @PluginMethod
    @Keep
    public void weChatPay(PluginCall call) {
        // refused has already sent the error reply, so returning here keeps the call from being
        // answered twice.
        if (refused(call)) return;
        String partnerId = call.getString("partnerId");
        String prepayId = call.getString("prepayId");
        String nonceStr = call.getString("nonceStr");
        String timeStamp = call.getString("timeStamp");
        String sign = call.getString("sign");

        // The call is answered only inside this callback, with whatever payWithPartner reports
        // placed under "value".
        WxApiHelper.getInstance().payWithPartner(partnerId, prepayId, nonceStr, timeStamp, sign, result -> {
            JsonParams jsonParams = new JsonParams();
            jsonParams.put("value", result);
            call.successWithData(jsonParams);
        });
    }

    /**
     * 登录获取Code
     */
    @PluginMethod
    @Keep
    public void login(PluginCall call) {
        if (refused(call)) return;
        // On success the code is returned under "value" and the isInstall flag is not passed on;
        // on failure errTrace becomes the error message.
        WxApiHelper.getInstance().login(new WxApiUtils.LoginCallback() {
            @Override
            public void onLogin(String code, boolean isInstall) {
                JsonParams jsonParams = new JsonParams();
                jsonParams.put("value", code);
                call.successWithData(jsonParams);
            }

            @Override
            public void onFail(String errTrace) {
                call.sendError(errTrace);
            }
        });
    }

    /**
     * 分享小程序到微信会话
     */
    @PluginMethod
    @Keep
    public void shareToApplet(PluginCall call) {
        if (refused(call)) return;
        String userName = call.getString("userName");
        String path = call.getString("path");
        String title = call.getString("title");
        String imageUrl = call.getString("imageUrl");
        String webUrl = call.getString("webUrl");
        // The result is a boxed Integer, so the ternary below turns a null into 0 before unboxing,
        // where a null would otherwise throw NullPointerException.
        Integer miniProgramType = call.getInteger("miniProgramType", 0);
        WxApiHelper.getInstance().shareMiniProgramWithType(userName, path, title, imageUrl, webUrl, miniProgramType != null ? miniProgramType : 0);
        // Success is sent right after the share is handed off, not after WeChat responds, so it
        // only confirms that the request was issued.
        call.success();
    }

    @PluginMethod
    @Keep
    public void goToApplet(PluginCall call) {
        if (refused(call)) return;
        String userName = call.getString("userName");
        String path = call.getString("path");
        Integer miniProgramType = call.getInteger("miniProgramType", 0);
        // Same null-to-0 handling of miniProgramType as in shareToApplet.
        WxApiHelper.getInstance().launchMiniProgram(userName, path, miniProgramType != null ? miniProgramType : 0);
        call.success();
    }

    /**
     * 分享网页到微信会话
     */
    @PluginMethod
    @Keep
    public void shareUrlToSession(PluginCall call) {
        if (refused(call)) return;
        String url = call.getString("url");
        String title = call.getString("title");
        String imageUrl = call.getString("imageUrl");
        String description = call.getString("description");
        // The helper takes description before imageUrl, unlike the order in which they are read
        // above.
        WxApiHelper.getInstance().shareWebpageSession(url, title, description,imageUrl);
        call.success();
    }

    @PluginMethod
    @Keep
    public void shareUrlToTimeline(PluginCall call) {
        if (refused(call)) return;
        String url = call.getString("url");
        String title = call.getString("title");
        String imageUrl = call.getString("imageUrl");
        String description = call.getString("description");
        WxApiHelper.getInstance().shareWebpageTimeline(url, title, description,imageUrl);
        call.success();
    }

    /**
     * 分享图片到会话，HTML内容先异步截图成位图再分享
     */
    @PluginMethod
    @Keep
    public void shareImageToSession(PluginCall call) {
        if (refused(call)) return;
        String imageUrl = call.getString("imageUrl");
        // isValidHtml picks the path: HTML content is rendered to a bitmap asynchronously, and any
        // other string is shared directly as an image path.
        if (webViewScreenShot.isValidHtml(imageUrl)){
            // The reply comes only from the subscriber, either success after sharing the bitmap or
            // the throwable's message as the error.
            webViewScreenShot.captureUrl(imageUrl)
                    .subscribe(bitmap -> {
                                WxApiHelper.getInstance().shareImageSession((Bitmap) bitmap);
                                call.success();
                            },
                            throwable -> call.sendError(throwable.getMessage()));
            // Without this return the synchronous path below would also run and answer the call a
            // second time.
            return;
        }
        WxApiHelper.getInstance().shareImagePathSession(imageUrl);
        call.success();
    }

    /**
     * 分享图片到朋友圈
     */
    @PluginMethod
    @Keep
    public void shareImageToTimeline(PluginCall call) {
        if (refused(call)) return;
        String imageUrl = call.getString("imageUrl");
        // Same HTML-or-path branching as shareImageToSession, but the result is sent to the
        // timeline.
        if (webViewScreenShot.isValidHtml(imageUrl)){
            webViewScreenShot.captureUrl(imageUrl)
                    .subscribe(bitmap -> {
                                WxApiHelper.getInstance().shareImageTimeline((Bitmap) bitmap);
                                call.success();
                            },
                            throwable -> call.sendError(throwable.getMessage()));
            return;
        }
        WxApiHelper.getInstance().shareImagePathTimeline(imageUrl);
        call.success();
    }

    /**
     * 分享文本到会话
     */
    @PluginMethod
    @Keep
    public void shareTextToSession(PluginCall call) {
        if (refused(call)) return;
        String text = call.getString("text");
        WxApiHelper.getInstance().shareTextSession(text);
        call.success();
    }

    /**
     * 分享文件到会话
     */
    @PluginMethod
    @Keep
    public void shareFileToSession(PluginCall call) {
        if (refused(call)) return;
        String fileUrl = call.getString("fileUrl");
        // A missing fileName becomes an empty string, while fileUrl has no default and may be
        // null.
        String fileName = call.getString("fileName", "");
        WxApiHelper.getInstance().shareFileSession(fileUrl, fileName);
        call.success();
    }

    /**
     * 分享文件到朋友圈
     */
    @PluginMethod
    @Keep
    public void shareFileToTimeline(PluginCall call) {
        if (refused(call)) return;
        String fileUrl = call.getString("fileUrl");
        String fileName = call.getString("fileName", "");
        WxApiHelper.getInstance().shareFileTimeline(fileUrl, fileName);
        call.success();
    }

    /**
     * 打开客服会话
     */
    @PluginMethod
    @Keep
    public void openCustomerServiceChat(PluginCall call) {
        if (refused(call)) return;
        String corpId = call.getString("corpId");
        String url = call.getString("url");
        WxApiHelper.getInstance().openCustomerServiceChat(corpId, url);
        call.success();
    }

    /**
     * 将HTML截图并以base64数据URL返回
     */
    @SuppressLint("CheckResult")
    @PluginMethod
    @Keep
    public void getImageFromHtml(PluginCall call){
        // There is no refused check here because this method only renders HTML and returns it,
        // without calling any WeChat API; a missing html becomes an empty string.
        String html = call.getString("html", "");
        webViewScreenShot.captureUrl(html)
                .subscribe(bitmap -> {
                            JsonParams jsonParams = new JsonParams();
                            // The encoded bitmap is prefixed as a PNG data URL, so the page can
                            // use the value directly as an image source.
                            jsonParams.put("base64", "data:image/png;base64," + ImageUtils.toBase64((Bitmap) bitmap));
                            call.successWithData(jsonParams);
                        },
                        throwable -> call.sendError(throwable.getMessage()));
    }

    /**
     * Answers the call with the reason WeChat can't take a request now (not initialised, not
     * installed, not registered), as WxApiUtils.ensureRegistered finds it.
     */
    private boolean refused(PluginCall call) {
        // utils is null until the helper has been initialised, which refused reports as a separate
        // message.
        WxApiUtils utils = WxApiHelper.getInstance().utils;
        // The null check comes first, so ensureRegistered is never called on a null utils; a true
        // result means the call may proceed.
        if (utils != null && utils.ensureRegistered()) {
            return false;
        }
        // When utils exists but is not registered, its refusal text is sent as the error reply.
        call.sendError(utils == null ? "尚未完成初始化" : utils.refusal);
        return true;
    }

    @Override
    public void load() {
        // The parent's load runs first, and only then is the screenshot helper obtained for the
        // current activity.
        super.load();
        webViewScreenShot = WebViewScreenshot.getInstance(getActivity());
    }
}
