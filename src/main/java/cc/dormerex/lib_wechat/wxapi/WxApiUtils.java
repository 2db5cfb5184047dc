/*
 * Wraps the WeChat OpenSDK for login, sharing to chats, moments and mini programs, and opening
 * mini programs or customer service chat. The constructor must run first: it creates and registers
 * the IWXAPI and stores it in the static api, which every request method uses. It also builds the
 * static eventHandler, which handles login responses passed to it. login stores the caller's
 * callback in the static mLoginCallback and encodes the bind flag in the request state. The
 * handler decodes that state and reports the result to the same callback. The share methods check
 * that WeChat is available, turn an image into a compressed thumbnail, and send a SendMessageToWX
 * request.
 */
package cc.dormerex.lib_wechat.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cc.dormerex.lib_utils.image.ImageHelper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@SuppressWarnings("unused")
public class WxApiUtils {

    private static final String TAG = "WxApiUtils";
    private final Context mContext;

    /**
     * Static, so only the callback from the most recent login call receives a response, whichever
     * instance sent the request.
     */
    private static LoginCallback mLoginCallback;

    /**
     * Static and reassigned by each constructor, so all instances send through the api created
     * most recently.
     */
    public static IWXAPI api;
    /**
     * Also static: each new WxApiUtils replaces the handler, and every instance shares the same
     * mLoginCallback.
     */
    public static IWXAPIEventHandler eventHandler;


    /**
     * The local api shadows the static field until the assignment through this below stores it.
     */
    public WxApiUtils(Context context,String appId){
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId);
        api.registerApp(appId);
        mContext = context;
        this.api = api;
        initWXAPIEventHandler();
    }

    /**
     * {@link IWXAPIEventHandler} 实现类
     */
    private void initWXAPIEventHandler() {
        eventHandler = new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {}
            @Override
            public void onResp(BaseResp resp) {
                int type = resp.getType();
                // Only type 1 is handled, as the login response; every other response type is
                // ignored.
                switch (type){
                    case 1:
                        //登录
                        if (resp.errCode == BaseResp.ErrCode.ERR_OK) { //允许
                            SendAuth.Resp resp1 = (SendAuth.Resp) resp;
                            boolean isBindFlag = false;
                            if (!TextUtils.isEmpty(resp1.state)) {
                                // The state echoes the login request's "true" or "false".
                                // parseBoolean yields true only for "true", ignoring case, so an
                                // empty or any other state means not a bind.
                                if (Boolean.parseBoolean(resp1.state))
                                    isBindFlag = true;
                            }
                            // mLoginCallback must already have been set by login before a response
                            // reaches this handler.
                            mLoginCallback.onSuccess(resp1.code, isBindFlag);
                        } else {
                            mLoginCallback.onFail(resp.errStr);
                        }
                        break;
                }
            }
        };
    }


    /**
     * 微信登录
     *
     * @param callback 登录回调
     */
    public void login(boolean isForBind, LoginCallback callback) {
        if (checkApiNotAvailable()) return;
        Log.i("WXEntryActivity", "发送请求");
        mLoginCallback = callback;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The bind flag makes a round trip as the text state and is read back in onResp.
        req.state = String.valueOf(isForBind);
        req.transaction = buildTransaction("login");
        api.sendReq(req);
    }

    /**
     * 微信登录
     *
     * @param callback 登录回调
     */
    public void login(LoginCallback callback) {
        if (checkApiNotAvailable()) return;
        Log.i("WXEntryActivity", "发送请求");
        mLoginCallback = callback;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // Same request as login(false, callback): the state is always "false", so onSuccess
        // reports isBind as false.
        req.state = String.valueOf(false);
        req.transaction = buildTransaction("login");
        api.sendReq(req);
    }

    /**
     * 分享到小程序
     */
    public void shareToApplet(String userName, String path, String title, String imageUrl, String weburl) {
        if (checkApiNotAvailable()) return;
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = weburl; // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = 0;// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = userName;     // 小程序原始id
        miniProgramObj.path = path;            //小程序页面路径
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;

        //分享主体
        Bitmap thumb;
        // Only strings starting with "https:" are fetched as images. Anything else is decoded as
        // base64, and a null imageUrl throws NullPointerException.
        if (imageUrl.startsWith("https:")) {
            thumb = ImageHelper.getBitmap(imageUrl);

        } else {
            thumb = ImageHelper.base64ToBitmap(imageUrl);
        }
        // A missing thumbnail stops the share. The toast is posted to the main looper so it
        // appears on the UI thread whichever thread called.
        if (thumb == null){
            executeOnMainThread(() -> Toast.makeText(mContext, "您分享的图片不存在，请稍后重试", Toast.LENGTH_SHORT).show());
            return;
        }

        //重新获得分享的Bitmap(适配微信分享大小)
        Bitmap bitmap = ImageHelper.compressThumb550128(thumb);
        msg.setThumbImage(bitmap);
        // Both bitmaps are recycled once setThumbImage has taken the thumbnail, freeing their
        // pixel memory before the request is sent.
        thumb.recycle();
        bitmap.recycle();


        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("miniProgram");
        req.message = msg;
        // Mini program cards always go to a chat session; there is no scene parameter.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // The type prefix plus the current millis gives the id; for "img" at millis 1234 it is
        // "img1234", and a null type gives "1234".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    //分享URL到微信对话
    public void shareUrlToSession(String url, String title, String description, String imageUrl) {
        shareUrl(url, title, description, imageUrl, SendMessageToWX.Req.WXSceneSession);
    }

    //分享URL到微信朋友圈
    public void shareUrlToTimeline(String url, String title, String description, String imageUrl) {
        shareUrl(url, title, description, imageUrl, SendMessageToWX.Req.WXSceneTimeline);
    }

    //分享图片到微信对话
    public void shareImageToSession(String imageUrl) {
        shareImage(imageUrl, SendMessageToWX.Req.WXSceneSession);
    }

    //分享图片到微信朋友圈
    public void shareImageToTimeline(String imageUrl) {
        shareImage(imageUrl, SendMessageToWX.Req.WXSceneTimeline);
    }


    //分享 URL
    public void shareUrl(String url, String title, String description, String imageUrl, @Scene int scene) {
        if (checkApiNotAvailable()) return;
        WXWebpageObject webpage = new WXWebpageObject(url);
        WXMediaMessage msg = new WXMediaMessage();


        Bitmap thumb;
        if (imageUrl.startsWith("https:")) {
            thumb = ImageHelper.getBitmap(imageUrl);
        } else {
            thumb = ImageHelper.base64ToBitmap(imageUrl);
        }

        if (thumb == null){
            executeOnMainThread(() -> Toast.makeText(mContext, "您分享的图片不存在，请稍后重试", Toast.LENGTH_SHORT).show());
            return;
        }
        // Web page thumbnails use the smaller compressThumb15032 helper, while mini program cards
        // use compressThumb550128.
        Bitmap bitmap = ImageHelper.compressThumb15032(thumb);
        msg.setThumbImage(bitmap);
        thumb.recycle();
        bitmap.recycle();

        msg.title = title;
        msg.description = description;
        msg.mediaObject = webpage;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    //分享图片
    public void shareImage(String imageUrl, @Scene int scene) {
        if (checkApiNotAvailable()) return;
        // Unlike shareUrl, the image always goes through getBitmap, with no base64 branch.
        Bitmap bitmap = ImageHelper.getBitmap(imageUrl);
        if (bitmap == null){
            executeOnMainThread(() -> Toast.makeText(mContext, "您分享的图片不存在，请稍后重试", Toast.LENGTH_SHORT).show());
            return;
        }
        WXImageObject imgObj = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        Bitmap thumb = ImageHelper.compressThumb15032(bitmap);
        msg.setThumbImage(thumb);
        // The full image is recycled right after it is used to build both the WXImageObject and
        // the thumbnail.
        bitmap.recycle();
        thumb.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }


    /**
     * 前往小程序
     *
     * @param userName 小程序原始id
     * @param path 小程序页面路径
     * @param MiniProgramType 0=正式版，1=测试版，2=体验版
     */
    public void goToApplet(String userName, String path, int MiniProgramType) {
        if (checkApiNotAvailable()) return;
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName; //小程序原始id
        req.path = path;         //拉起小程序页面的可带参路径
        req.miniprogramType = MiniProgramType;
        api.sendReq(req);
    }

    /**
     * 用于打开客服聊天界面，仅在微信版本支持时发送请求
     *
     * @param corpID 企业id
     * @param url    跳转页面路径
     */
    public void openCustomerServiceChat(String corpID, String url) {
        // There is no availability check here, so this needs a constructed instance. If WeChat
        // reports a lower supported API level, nothing is sent and no message is shown.
        if (WxApiUtils.api.getWXAppSupportAPI() >= 671090490) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = corpID;
            req.url = url;
            WxApiUtils.api.sendReq(req);
        }
    }






    /**
     * 检查Api是否可用<br/>
     * <br/>
     * {@code false} 微信可用 <br/>
     *<br/>
     * {@code true} 微信不可用
     */
    private boolean checkApiNotAvailable(){
        // A missing api returns true silently, while a missing WeChat app also shows a toast;
        // either way the caller skips its request.
        if (api == null){
            return true;
        } else if (!api.isWXAppInstalled()) {
            executeOnMainThread(() -> Toast.makeText(mContext, "您还没有安装微信，请安装合适版本的微信", Toast.LENGTH_SHORT).show());
            return true;
        } else {
            return false;
        }
    }



    /**
     * A new main-looper Handler is created for each call, so it can be called from any thread.
     */
    private void executeOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * 分享场景
     */
    public @interface Scene{}


    /**
     * onSuccess receives the auth code and the decoded bind flag. onFail receives the response's
     * errStr.
     */
    public interface LoginCallback {
        void onSuccess(String code, boolean isBind);

        void onFail(String errMsg);
    }


}
