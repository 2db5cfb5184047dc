/*
 * Wraps the WeChat OpenSDK IWXAPI to share text, web pages, images, files and mini-program cards,
 * and to launch mini programs, open customer-service chat, log in and pay. The constructor runs
 * initApi, which creates the api and the response handler. Each sending method first passes
 * ensureRegistered, then builds a request tagged by buildTransaction and hands it to api.sendReq,
 * and most then post a toast. Login and pay store their callback in a field that onResp reads when
 * the reply arrives, so a second call made before that reply replaces the first callback.
 */
package cc.dormerex.lib_wechat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.ILog;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import app.files.FileHelper;
import image.ImageUtils;

public class WxApiUtils {

    public final String appId;
    public final Context context;
    /**
     * Becomes true once registerApp succeeds, either in initApi or in a later ensureRegistered.
     * The OR there stops registerApp from being called again, so the flag never goes back to
     * false.
     */
    public boolean registered = false;
    /**
     * Bound to the main looper so toasts can be posted from whatever thread calls a share method,
     * for example after loading a bitmap from a URL.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned in initApi during construction. ensureRegistered still checks it for null before
     * any request is sent.
     */
    public IWXAPI api;
    /**
     * Built in initApi and exposed by WxApiHelper.getEventHandler, so replies from the app reach
     * onResp, which drives the stored callbacks.
     */
    public IWXAPIEventHandler eventHandler;

    /**
     * Overwritten by every pay call and read only in onResp for COMMAND_PAY_BY_WX replies.
     */
    public PayCallback payCallback;
    /**
     * Overwritten by every loginWithState call and read only in onResp for COMMAND_SENDAUTH
     * replies.
     */
    public LoginCallback loginCallback;
    /**
     * Why the last ensureRegistered refused, as its toast says.
     */
    public String refusal;

    /**
     * The fields must be set before initApi runs, because initApi passes context and appId to
     * createWXAPI and registerApp.
     */
    public WxApiUtils(Context context, String appId) {
        this.context = context;
        this.appId = appId;
        initApi();
    }

    /**
     * Receives the raw errCode from the pay reply, with no mapping applied.
     */
    public interface PayCallback {
        void onResult(int errCode);
    }

    /**
     * onLogin gets the auth code and the isNext flag read back from the request state. onFail gets
     * the reply's errStr.
     */
    public interface LoginCallback {
        void onLogin(String code, boolean isNext);

        void onFail(String message);
    }

    /**
     * 分享文本
     *
     * @param text  分享内容
     * @param scene 分享目的地：（0：聊天界面，1：朋友圈）
     */
    public void shareText(String text, int scene) {
        // Registration is checked before the text, so an uninstalled app shows the install toast
        // even when the text is empty.
        if (!ensureRegistered()) {
            return;
        }
        SentryLogcatAdapter.i("WxApiUtils", "start share text");
        if (TextUtils.isEmpty(text)) {
            showToast("您分享的文本为空，请稍后重试");
            return;
        }
        WXTextObject textObj = new WXTextObject();
        // The content is capped at 10240 characters and the description at 1024. A 2000-character
        // text is sent whole, but its description keeps only the first 1024 characters.
        textObj.text = truncateContent(text);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = truncateDescription(text);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
        showToast("拉起微信中...");
    }

    /**
     * 分享文本到微信联系人
     *
     * @param text 分享内容
     */
    public void shareTextSession(String text) {
        shareText(text, SendMessageToWX.Req.WXSceneSession);
    }

    /**
     * 分享小程序
     *
     * @param userName    小程序原始id
     * @param path        用户进入小程序后的页面地址
     * @param title       title
     * @param description 封面图片
     * @param webpageUrl  网页页面地址
     */
    public void shareMiniProgram(String userName, String path, String title, String description, String webpageUrl) {
        // Passes 0 as miniprogramType. Callers that need another type must use
        // shareMiniProgramWithType.
        shareMiniProgramWithType(userName, path, title, description, webpageUrl, 0);
    }

    /**
     * 分享小程序
     *
     * @param userName    小程序原始id
     * @param path        用户进入小程序后的页面地址
     * @param title       title
     * @param description 封面图片
     * @param webpageUrl  网页页面地址
     * @param type        小程序类型
     */
    public void shareMiniProgramWithType(String userName, String path, String title, String description, String webpageUrl, int type) {
        if (!ensureRegistered()) {
            return;
        }

        SentryLogcatAdapter.i("WxApiUtils", "start share to applet");
        SentryLogcatAdapter.i("WxApiUtils", String.format("params: %s, %s, %s, %s, %s", userName, path, title, description, webpageUrl));
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = webpageUrl;
        miniProgramObj.miniprogramType = type;
        // 小程序原始id
        miniProgramObj.userName = userName;
        // 小程序页面路径
        miniProgramObj.path = path;
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        // 小程序消息 title
        msg.title = title;
        Bitmap thumb;
        // description holds the cover image source. A value starting with "https:" is fetched with
        // getBitmapFromUrl, and anything else, including an "http:" URL, is treated as a local
        // path.
        if (description.startsWith("https:")) {
            thumb = ImageUtils.getBitmapFromUrl(description);
        } else {
            thumb = ImageUtils.getBitmapFromPath(description);
        }
        // Without a cover bitmap the request is never sent, and the user only sees the toast.
        if (thumb == null) {
            showToast("您分享的图片不存在，请稍后重试");
            return;
        }
        // Only the scaled copy is recycled, right after setThumbImage. It must not be touched
        // after that line.
        Bitmap thumbScaled = ImageUtils.compressMiniProgramThumb(thumb);
        // 小程序消息封面图片
        msg.setThumbImage(thumbScaled);
        thumbScaled.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("miniProgram");
        req.message = msg;
        // Mini-program cards always go to the chat scene, whichever wrapper called this.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
        showToast("拉起微信中...");
    }

    /**
     * 分享网页
     *
     * @param url         网页 url
     * @param title       网页标题
     * @param description 网页描述
     * @param image       网页缩略图
     * @param scene       分享目的地：（0：聊天界面，1：朋友圈）
     */
    public void shareWebpage(String url, String title, String description, String image, int scene) {
        if (!ensureRegistered()) {
            return;
        }
        SentryLogcatAdapter.i("WxApiUtils", "start share url");
        WXMediaMessage msg = new WXMediaMessage();
        Bitmap thumb;
        // The same "https:" rule picks URL or local-path loading for the thumbnail.
        if (image.startsWith("https:")) {
            thumb = ImageUtils.getBitmapFromUrl(image);
        } else {
            thumb = ImageUtils.getBitmapFromPath(image);
        }
        if (thumb == null) {
            showToast("您分享的图片不存在，请稍后重试");
            return;
        }
        // Web pages use compressThumb, while mini-program cards use compressMiniProgramThumb.
        Bitmap thumbScaled = ImageUtils.compressThumb(thumb);
        msg.setThumbImage(thumbScaled);
        thumbScaled.recycle();
        msg.title = title;
        msg.description = description;
        WXWebpageObject webpageObj = new WXWebpageObject(url);
        msg.mediaObject = webpageObj;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
        showToast("拉起微信中...");
    }

    /**
     * 分享网页到微信联系人
     *
     * @param url         网页 url
     * @param title       网页标题
     * @param description 网页描述
     * @param image       网页缩略图
     */
    public void shareWebpageSession(String url, String title, String description, String image) {
        shareWebpage(url, title, description, image, SendMessageToWX.Req.WXSceneSession);
    }

    /**
     * 分享网页到微信朋友圈
     *
     * @param url         网页 url
     * @param title       网页标题
     * @param description 网页描述
     * @param image       网页缩略图
     */
    public void shareWebpageTimeline(String url, String title, String description, String image) {
        shareWebpage(url, title, description, image, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * Posting through mainHandler lets share methods running off the main thread show toasts.
     */
    public final void showToast(String message) {
        runOnMainThread(() -> makeToast(message));
    }

    /**
     * 发起支付
     * <p>
     * 商户号为空时使用默认的 partnerId 发起支付
     *
     * @param appId     商户号 partnerId
     * @param prepayId  预支付交易会话 ID
     * @param nonceStr  随机字符串
     * @param timeStamp 时间戳
     * @param sign      签名
     */
    public void pay(String appId, String prepayId, String nonceStr, String timeStamp, String sign, PayCallback callback) {
        if (!ensureRegistered()) {
            return;
        }
        SentryLogcatAdapter.i("WxApiUtils", "start wechat pay");
        // The parameter named appId is really the partner id. An empty or null value falls back to
        // this literal, and WxApiHelper.pay always passes the same literal, so payWithPartner is
        // the only way to use another partner. request.appId below uses the field from the
        // constructor instead.
        String partnerId = "YOUR_PARTNER_ID";
        if (!(appId == null || TextUtils.isEmpty(appId))) {
            partnerId = appId;
        }
        SentryLogcatAdapter.i("wechatPay", "wechatPay开始执行");
        // The callback is stored before sendReq so it is already in place when onResp handles the
        // reply.
        WxApiUtils.this.payCallback = callback;
        PayReq request = new PayReq();
        request.appId = this.appId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        // packageValue is fixed, and only the ids, nonce, timestamp and sign vary per order.
        request.packageValue = "Sign=WXPay";
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.sign = sign;
        api.sendReq(request);
        showToast("拉起微信中...");
    }

    /**
     * 发起登录
     */
    public void login(LoginCallback callback) {
        loginWithState(false, callback);
    }

    /**
     * 发起带状态的登录
     *
     * @param isNext 是否发起下一步操作
     */
    public void loginWithState(boolean isNext, LoginCallback callback) {
        if (!ensureRegistered()) {
            return;
        }
        SentryLogcatAdapter.i("WxApiUtils", "start login");
        WxApiUtils.this.loginCallback = callback;
        SendAuth.Req req = new SendAuth.Req();
        // The scope is fixed, so every login requests the same permission.
        req.scope = "snsapi_userinfo";
        // isNext travels as "true" or "false" in state and is parsed back in onResp.
        req.state = String.valueOf(isNext);
        req.transaction = buildTransaction("login");
        api.sendReq(req);
        showToast("拉起微信中...");
    }

    /**
     * 打开微信客服
     *
     * @param corpId 企业 ID
     * @param url    客服链接
     */
    public void openCustomerServiceChat(String corpId, String url) {
        if (!ensureRegistered()) {
            return;
        }
        SentryLogcatAdapter.i("WxApiUtils", "start open customer service chat");

        // Compares the installed app's supported API level with this threshold. Below it, only a
        // toast is shown and no request is sent. Neither branch shows the "拉起微信中" toast.
        if (api.getWXAppSupportAPI() >= 0x2800073A) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            // 企业 ID
            req.corpId = corpId;
            // 客服链接
            req.url = url;
            api.sendReq(req);
        } else {
            showToast("暂不支持客服会话，请升级微信后重试");
        }
    }

    /**
     * 分享文件
     *
     * @param path  文件路径
     * @param name  文件名
     * @param scene 分享目的地：（0：聊天界面，1：朋友圈）
     */
    public void shareFile(String path, String name, int scene) {
        if (!ensureRegistered()) {
            return;
        }
        SentryLogcatAdapter.i("WxApiUtils", "start share file");
        if (TextUtils.isEmpty(path)) {
            showToast("您分享的文件不存在，请稍后重试");
            return;
        }
        WXFileObject fileObject = new WXFileObject();
        // FileHelper.convertToFile turns the path and name into a File. A null result stops the
        // share with a save-failure toast.
        File file = FileHelper.convertToFile(path, name);
        if (file == null) {
            showToast("您分享的文件保存失败，请稍后重试");
            return;
        }
        // The SDK receives a FileProvider content URI string, not the raw path, after read access
        // has been granted in getFileUri.
        fileObject.setFilePath(getFileUri(context, file));

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = fileObject;
        // The title comes from the resulting File's name rather than straight from the name
        // argument.
        msg.title = file.getName();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("file");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
        showToast("拉起微信中...");
    }

    /**
     * 分享文件到微信联系人
     *
     * @param path 文件路径
     * @param name 文件名
     */
    public void shareFileSession(String path, String name) {
        shareFile(path, name, SendMessageToWX.Req.WXSceneSession);
    }

    /**
     * 分享文件到微信朋友圈
     *
     * @param path 文件路径
     * @param name 文件名
     */
    public void shareFileTimeline(String path, String name) {
        shareFile(path, name, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * 分享图片
     *
     * @param bitmap 图片
     * @param scene  分享目的地：（0：聊天界面，1：朋友圈）
     */
    public void shareImage(Bitmap bitmap, int scene) {
        if (!ensureRegistered()) {
            return;
        }
        SentryLogcatAdapter.i("WxApiUtils", "start share image");
        if (bitmap == null) {
            showToast("您分享的图片不存在，请稍后重试");
            return;
        }
        WXImageObject imgObj = new WXImageObject();
        // Size in KB is getByteCount / 1024. A 300×300 ARGB_8888 bitmap is 360000 bytes, or 351
        // KB, and is passed directly. A 1080×1920 one is 8294400 bytes, or 8100 KB, and takes the
        // file route when the app supports it.
        int size = bitmap.getByteCount() / 1024;
        if (size < 450) {
            // 小于 450KB 时直接传入位图
            imgObj = new WXImageObject(bitmap);
        } else if (supportsFileShare()) {
            // 较大的图片先保存为文件再分享
            imgObj = new WXImageObject();
            // The file name is the current millis plus ".jpg". A null result stops the share with
            // a toast.
            File file = ImageUtils.saveBitmap(context, bitmap, System.currentTimeMillis() + ".jpg");
            if (file == null) {
                showToast("您分享的图片保存失败，请稍后重试");
                return;
            }
            imgObj.setImagePath(getFileUri(context, file));
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // The thumbnail is always made from the caller's bitmap, whichever route was taken. Only
        // the scaled copy is recycled, and the caller's bitmap is left alone.
        Bitmap thumbScaled = ImageUtils.compressThumb(bitmap);
        msg.setThumbImage(thumbScaled);
        thumbScaled.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
        showToast("拉起微信中...");
    }

    /**
     * 分享图片路径
     *
     * @param path  图片路径
     * @param scene 分享目的地：（0：聊天界面，1：朋友圈）
     */
    public void shareImagePath(String path, int scene) {
        if (!ensureRegistered()) {
            return;
        }
        SentryLogcatAdapter.i("WxApiUtils", "start share image");
        Bitmap bitmap;
        // A bitmap that fails to load arrives in shareImage as null, which shows the missing-image
        // toast there. shareImage also repeats the registration check.
        if (path.startsWith("https:")) {
            bitmap = ImageUtils.getBitmapFromUrl(path);
        } else {
            bitmap = ImageUtils.getBitmapFromPath(path);
        }
        shareImage(bitmap, scene);
    }

    /**
     * 分享图片到微信联系人
     *
     * @param bitmap 图片
     */
    public void shareImageSession(Bitmap bitmap) {
        shareImage(bitmap, SendMessageToWX.Req.WXSceneSession);
    }

    /**
     * 分享图片路径到微信联系人
     *
     * @param path 图片路径
     */
    public void shareImagePathSession(String path) {
        shareImagePath(path, SendMessageToWX.Req.WXSceneSession);
    }

    /**
     * 分享图片到微信朋友圈
     *
     * @param bitmap 图片
     */
    public void shareImageTimeline(Bitmap bitmap) {
        shareImage(bitmap, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * 分享图片路径到微信朋友圈
     *
     * @param path 图片路径
     */
    public void shareImagePathTimeline(String path) {
        shareImagePath(path, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * TextUtils.isEmpty covers null, so null and empty strings come back unchanged. Longer text
     * keeps its first 1024 characters.
     */
    public final String truncateDescription(String text) {
        if (!TextUtils.isEmpty(text) && text.length() > 1024) {
            return text.substring(0, 1024);
        }
        return text;
    }

    /**
     * Same rule as truncateDescription, with a cap of 10240 characters.
     */
    public final String truncateContent(String text) {
        if (!TextUtils.isEmpty(text) && text.length() > 10240) {
            return text.substring(0, 10240);
        }
        return text;
    }

    /**
     * The result is the name followed by the current millis, for example "img" plus the millis. A
     * null name yields just the millis.
     */
    public final String buildTransaction(String name) {
        return (name == null ? String.valueOf(System.currentTimeMillis()) : name + System.currentTimeMillis());
    }

    /**
     * Checks run in order: api present, app installed, then registration. Each refusal stores its
     * message in refusal, shows it as a toast and returns false, so the caller returns without
     * sending.
     */
    public final boolean ensureRegistered() {
        if (api == null) {
            SentryLogcatAdapter.i("WxApiUtils", "not init wechat api");
            showToast(refusal = "尚未完成初始化");
            return false;
        }
        if (!api.isWXAppInstalled()) {
            SentryLogcatAdapter.i("WxApiUtils", "not install wechat");
            showToast(refusal = "您还没有安装微信，请安装合适版本的微信");
            return false;
        }
        // The short circuit means registerApp is only tried while registration has not yet
        // succeeded.
        registered = registered || api.registerApp(appId);
        if (!registered) {
            SentryLogcatAdapter.i("WxApiUtils", "not register wechat");
            showToast(refusal = "尚未完成初始化");
            return false;
        }
        return true;
    }

    /**
     * Gates the file route for large images in shareImage by comparing the app's supported API
     * level with this threshold.
     */
    public final boolean supportsFileShare() {
        return api.getWXAppSupportAPI() >= 0x27000D00;
    }

    public final void runOnMainThread(Runnable r) {
        mainHandler.post(r);
    }

    public final void makeToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns null when the file is missing or null. The authority is the package name plus
     * ".fileprovider", which must match a FileProvider declared for this app, or getUriForFile
     * throws.
     */
    public final String getFileUri(Context context, File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        Uri uri = FileProvider.getUriForFile(context, this.context.getPackageName() + ".fileprovider", file);
        // Read access is granted to the com.tencent.mm package so that app can open the content
        // URI.
        context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri.toString();
    }

    /**
     * 跳转小程序
     *
     * @param userName        小程序原始 ID
     * @param path            小程序页面路径
     * @param miniprogramType 小程序类型
     */
    public void launchMiniProgram(String userName, String path, int miniprogramType) {
        if (!ensureRegistered()) {
            return;
        }
        SentryLogcatAdapter.i("WxApiUtils", "start go applet");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        req.miniprogramType = miniprogramType;
        api.sendReq(req);
        showToast("拉起微信中...");
    }

    /**
     * Runs once, from the constructor. It creates the api, routes SDK logs, tries to register and
     * builds the response handler.
     */
    public final void initApi() {
        SentryLogcatAdapter.i("WxApiUtils", "init wechat api");
        api = WXAPIFactory.createWXAPI(context, appId);
        // 将日志桥接到 sentry
        api.setLogImpl(new ILog() {
            @Override
            public void v(String tag, String msg) {
                SentryLogcatAdapter.v("WxApiUtils", tag + ";" + msg);
            }

            @Override
            public void d(String tag, String msg) {
                SentryLogcatAdapter.d("WxApiUtils", tag + ";" + msg);
            }

            @Override
            public void i(String tag, String msg) {
                SentryLogcatAdapter.i("WxApiUtils", tag + ";" + msg);
            }

            @Override
            public void w(String tag, String msg) {
                SentryLogcatAdapter.w("WxApiUtils", tag + ";" + msg);
            }

            @Override
            public void e(String tag, String msg) {
                SentryLogcatAdapter.e("WxApiUtils", tag + ";" + msg);
            }
        });
        // 立即尝试注册应用，失败时在每次调用前再次尝试
        registered = api.registerApp(appId);
        // This handler is the only place the stored login and pay callbacks are invoked.
        eventHandler = new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {
                SentryLogcatAdapter.i("WxApiUtils", String.format("onReq: %s", baseReq.getType()));
            }

            @Override
            public void onResp(BaseResp baseResp) {
                SentryLogcatAdapter.i("WxApiUtils", String.format("onResp: %s, %s, %s", baseResp.getType(), baseResp.errCode, baseResp.errStr));
                // errCode 0 means success, so the reply is cast to SendAuth.Resp to read the code
                // and state. Any other code goes to onFail with errStr.
                if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    if (baseResp.errCode == 0) {
                        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                        // isNext is true only when state is non-empty and Boolean.parseBoolean
                        // accepts it, as with "true" or "TRUE". A null, empty or "false" state
                        // gives false.
                        boolean isNext = !(TextUtils.isEmpty(resp.state) || !Boolean.parseBoolean(resp.state));
                        loginCallback.onLogin(resp.code, isNext);
                    } else {
                        loginCallback.onFail(baseResp.errStr);
                    }
                } else if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                    // The pay callback receives errCode whatever its value.
                    payCallback.onResult(baseResp.errCode);
                }

                // Runs after any callback, for every reply type, so a failure with an error string
                // also produces a toast.
                if (baseResp.errStr != null && !TextUtils.isEmpty(baseResp.errStr)) {
                    showToast("微信报错：" + baseResp.errStr);
                }
            }
        };
    }
}
