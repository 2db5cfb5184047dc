package cc.dormerex.lib_wechat;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Process-wide holder for a single WxApiUtils. Until init runs, every action logs its start and
 * then returns silently, with no toast and no callback.
 */
public class WxApiHelper {
    public static WxApiHelper instance;

    public volatile WxApiUtils utils;

    /**
     * Double-checked creation, so concurrent first calls still share one instance.
     */
    public static WxApiHelper getInstance() {
        if (instance == null) {
            synchronized (WxApiHelper.class) {
                if (instance == null) {
                    instance = new WxApiHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 获取 IWXAPI 实例
     */
    public IWXAPI getApi() {
        // Requires init first: utils is not null-checked here, so a call before init throws
        // NullPointerException.
        return utils.api;
    }

    /**
     * 获取 IWXAPIEventHandler 实例
     */
    public IWXAPIEventHandler getEventHandler() {
        // Same precondition as getApi: init must have run.
        return utils.eventHandler;
    }

    /**
     * 打开微信小程序
     *
     * @param userName        小程序原始 id
     * @param path            小程序页面路径
     * @param miniprogramType 小程序类型
     */
    public void launchMiniProgram(String userName, String path, int miniprogramType) {
        // The start is logged even when the call is then dropped for missing init.
        SentryLogcatAdapter.i("WxApiHelper", "start go applet");
        if (utils == null) {
            return;
        }
        utils.launchMiniProgram(userName, path, miniprogramType);
    }

    /**
     * 发起登录
     */
    public void login(WxApiUtils.LoginCallback callback) {
        SentryLogcatAdapter.i("WxApiHelper", "start login");
        if (utils == null) {
            return;
        }
        utils.login(callback);
    }

    /**
     * 发起带状态的登录
     *
     * @param isNext 是否发起下一步操作
     */
    public void loginWithState(boolean isNext, WxApiUtils.LoginCallback callback) {
        SentryLogcatAdapter.i("WxApiHelper", "start login");
        if (utils == null) {
            return;
        }
        utils.loginWithState(isNext, callback);
    }

    /**
     * 发起客服会话
     *
     * @param corpId 企业 ID
     * @param url    客服链接
     */
    public void openCustomerServiceChat(String corpId, String url) {
        SentryLogcatAdapter.i("WxApiHelper", "start open customer service chat");
        if (utils == null) {
            return;
        }
        utils.openCustomerServiceChat(corpId, url);
    }

    /**
     * 初始化 WxApiUtils
     *
     * @param context Context
     * @param appId   应用 appId
     */
    public void init(Context context, String appId) {
        // Only the first call takes effect. Later calls with another context or appId are ignored
        // and keep the first WxApiUtils.
        if (utils != null) {
            return;
        }
        // utils is volatile, so other threads see the fully built WxApiUtils once it is assigned.
        utils = new WxApiUtils(context, appId);
    }

    /**
     * 分享文件到微信联系人
     *
     * @param path 文件路径
     * @param name 文件名
     */
    public void shareFileSession(String path, String name) {
        SentryLogcatAdapter.i("WxApiHelper", "start share file session");
        if (utils == null) {
            return;
        }
        utils.shareFileSession(path, name);
    }

    /**
     * 分享文件到微信朋友圈
     *
     * @param path 文件路径
     * @param name 文件名
     */
    public void shareFileTimeline(String path, String name) {
        SentryLogcatAdapter.i("WxApiHelper", "start share file timeline");
        if (utils == null) {
            return;
        }
        utils.shareFileTimeline(path, name);
    }

    /**
     * 分享图片到微信联系人
     *
     * @param bitmap 图片
     */
    public void shareImageSession(Bitmap bitmap) {
        SentryLogcatAdapter.i("WxApiHelper", "start share image session");
        if (utils == null) {
            return;
        }
        utils.shareImageSession(bitmap);
    }

    /**
     * 分享图片路径到微信联系人
     *
     * @param path 图片路径
     */
    public void shareImagePathSession(String path) {
        SentryLogcatAdapter.i("WxApiHelper", "start share image session");
        if (utils == null) {
            return;
        }
        utils.shareImagePathSession(path);
    }

    /**
     * 分享图片到微信朋友圈
     *
     * @param bitmap 图片
     */
    public void shareImageTimeline(Bitmap bitmap) {
        SentryLogcatAdapter.i("WxApiHelper", "start share image timeline");
        if (utils == null) {
            return;
        }
        utils.shareImageTimeline(bitmap);
    }

    /**
     * 分享图片路径到微信朋友圈
     *
     * @param path 图片路径
     */
    public void shareImagePathTimeline(String path) {
        SentryLogcatAdapter.i("WxApiHelper", "start share image timeline");
        if (utils == null) {
            return;
        }
        utils.shareImagePathTimeline(path);
    }

    /**
     * 分享文本到微信联系人
     *
     * @param text 文本
     */
    public void shareTextSession(String text) {
        SentryLogcatAdapter.i("WxApiHelper", "start share text session");
        if (utils == null) {
            return;
        }
        utils.shareTextSession(text);
    }

    /**
     * 分享小程序
     *
     * @param userName    小程序原始 ID
     * @param path        小程序页面路径
     * @param title       小程序页面标题
     * @param description 封面图片
     * @param webpageUrl  网页链接
     */
    public void shareMiniProgram(String userName, String path, String title, String description, String webpageUrl) {
        SentryLogcatAdapter.i("WxApiHelper", "start share applet");
        if (utils == null) {
            return;
        }
        utils.shareMiniProgram(userName, path, title, description, webpageUrl);
    }

    /**
     * 分享小程序
     *
     * @param userName    小程序原始 ID
     * @param path        小程序页面路径
     * @param title       小程序页面标题
     * @param description 封面图片
     * @param webpageUrl  网页链接
     * @param type        小程序类型
     */
    public void shareMiniProgramWithType(String userName, String path, String title, String description, String webpageUrl, int type) {
        SentryLogcatAdapter.i("WxApiHelper", "start share applet");
        if (utils == null) {
            return;
        }
        utils.shareMiniProgramWithType(userName, path, title, description, webpageUrl, type);
    }

    /**
     * 分享网页到微信联系人
     *
     * @param url         网页 url
     * @param title       网页页面标题
     * @param description 网页页面描述
     * @param image       网页页面图片
     */
    public void shareWebpageSession(String url, String title, String description, String image) {
        SentryLogcatAdapter.i("WxApiHelper", "start share url session");
        if (utils == null) {
            return;
        }
        utils.shareWebpageSession(url, title, description, image);
    }

    /**
     * 分享网页到微信朋友圈
     *
     * @param url         网页 url
     * @param title       网页页面标题
     * @param description 网页页面描述
     * @param image       网页页面图片
     */
    public void shareWebpageTimeline(String url, String title, String description, String image) {
        SentryLogcatAdapter.i("WxApiHelper", "start share url timeline");
        if (utils == null) {
            return;
        }
        utils.shareWebpageTimeline(url, title, description, image);
    }

    /**
     * 发起支付
     * <p>
     * 使用默认的 partnerId 发起支付
     *
     * @param prepayId  预支付交易会话 ID
     * @param nonceStr  随机字符串
     * @param timeStamp 时间戳
     * @param sign      签名
     */
    public void pay(String prepayId, String nonceStr, String timeStamp, String sign, WxApiUtils.PayCallback callback) {
        SentryLogcatAdapter.i("WxApiHelper", "start wechat pay");
        if (utils == null) {
            return;
        }
        // Always sends the fixed default partner id. WxApiUtils also uses that default when given
        // a null or empty id.
        utils.pay("YOUR_PARTNER_ID", prepayId, nonceStr, timeStamp, sign, callback);
    }

    /**
     * 发起支付
     *
     * @param partnerId 商户号
     * @param prepayId  预支付交易会话 ID
     * @param nonceStr  随机字符串
     * @param timeStamp 时间戳
     * @param sign      签名
     */
    public void payWithPartner(String partnerId, String prepayId, String nonceStr, String timeStamp, String sign, WxApiUtils.PayCallback callback) {
        SentryLogcatAdapter.i("WxApiHelper", "start wechat pay");
        if (utils == null) {
            return;
        }
        // A null or empty partnerId falls back to the same default that pay sends.
        utils.pay(partnerId, prepayId, nonceStr, timeStamp, sign, callback);
    }
}
