// Stand-in for the WeChat OpenSDK (served as com.tencent.mm.opensdk:wechat-sdk-android:6.8.0, but
// sign-in and WeChat pay get a plain stand-in here): it answers as the SDK does on a device without
// WeChat. WeChat counts as installed when the package manager knows com.tencent.mm, and its
// supported API level is that app's meta-data com.tencent.mm.BuildInfo.OPEN_SDK_VERSION. Requests
// handed to an installed WeChat are kept in SENT; handleIntent turns what WeChat sends back (the
// extras BaseResp.toBundle writes) into a response for the handler.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.utils.ILog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final List<BaseReq> SENT = new CopyOnWriteArrayList<>();

    /**
     * appId is dropped here, whereas the SDK keeps it for its requests; no answer of this stub
     * depends on it.
     */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context.getApplicationContext() == null ? context : context.getApplicationContext());
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private ILog log;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return isWXAppInstalled();
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public int getWXAppSupportAPI() {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(WECHAT_PACKAGE, PackageManager.GET_META_DATA);
                return info.metaData == null ? 0 : info.metaData.getInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0);
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }

        /**
         * Unlike the SDK, which checks the request's arguments and starts WeChat, this stub checks
         * nothing and opens no app; the request only lands in SENT.
         */
        @Override
        public boolean sendReq(BaseReq req) {
            if (!isWXAppInstalled()) {
                return false;
            }
            if (log != null) {
                log.i("MicroMsg.SDK", "sendReq, type = " + req.getType());
            }
            SENT.add(req);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || !extras.containsKey(BaseResp.COMMAND_TYPE)) {
                return false;
            }
            BaseResp resp;
            switch (extras.getInt(BaseResp.COMMAND_TYPE)) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    resp = new SendAuth.Resp();
                    break;
                case ConstantsAPI.COMMAND_PAY_BY_WX:
                    resp = new PayResp();
                    break;
                // Share and mini program responses, which the SDK turns into their own response
                // types, return false here and never reach the handler.
                default:
                    return false;
            }
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }

        @Override
        public void setLogImpl(ILog log) {
            this.log = log;
        }
    }
}
