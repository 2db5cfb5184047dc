/*
 * Starts an authorization request through the open-platform SDK client and turns the asynchronous
 * reply into AuthCallback calls. authorizeWithState stores the callback and builds a user_info
 * request carrying the boolean state as a string. That request names DouYinEntryActivity as the
 * entry that receives the reply. getOpenApi lazily creates the client and registers this instance
 * in DouYinEntryActivity's static field, and that activity forwards its SDK events to
 * eventHandler. Only the most recent instance to call getOpenApi receives replies.
 */
package cc.dormerex.lib_douyin.dyapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

import auth.AuthManager;
import client.AuthClient;

public class DouYinApiUtils {

    public AuthCallback callback;
    public AuthClient openApi;
    public Activity activity;
    /**
     * The state string comes back through Boolean.parseBoolean, so "true" becomes true and any
     * other non-empty text becomes false; an empty state stays false.
     */
    public IApiEventHandler eventHandler = new IApiEventHandler() {
        @Override
        public void onReq(BaseReq baseReq) {
        }

        @Override
        public void onResp(BaseResp baseResp) {
            // 授权响应
            if (baseResp.getType() == 2) {
                Authorization.Response response = (Authorization.Response) baseResp;
                if (baseResp.isSuccess()) {  //授权成功
                    String authCode = response.authCode;
                    boolean state = false;
                    if (!TextUtils.isEmpty(response.state)) {
                        state = Boolean.parseBoolean(response.state);
                    }
                    if (callback != null) {
                        callback.onAuthSuccess(authCode, state);
                    }
                } else {  //授权失败，
                    if (callback != null) {
                        callback.onAuthFailure(baseResp.errorCode, baseResp.errorMsg);
                    }
                }
            }
        }

        @Override
        public void onErrorIntent(Intent intent) {
            //异常错误处理
            if (callback != null) {
                // A reply intent the SDK cannot handle is reported as a failure with code -1.
                callback.onAuthFailure(-1, "intent出错啦");
            }
        }
    };

    public DouYinApiUtils(Activity activity) {
        this.activity = activity;
    }

    public void authorize(AuthCallback callback) {
        authorizeWithState(callback, false);
    }

    public final AuthClient getOpenApi() {
        if (this.openApi == null) {
            this.openApi = AuthManager.createClient(activity);
        }
        // Registered on every call, not only when the client is first created.
        DouYinEntryActivity.setDouYinApiUtils(this);
        return this.openApi;
    }

    public void authorizeWithState(AuthCallback callback, Boolean state) {
        this.callback = callback;
        Authorization.Request request = new Authorization.Request();
        request.scope = "user_info";
        // String.valueOf on a null Boolean gives "null", which parses back to false in the reply
        // handler.
        request.state = String.valueOf(state);
        // Must match this entry activity's fully qualified class name, since the reply is sent
        // there.
        request.callerLocalEntry = "cc.dormerex.lib_douyin.dyapi.DouYinEntryActivity";
        this.getOpenApi().authorize(request);
    }

    public interface AuthCallback {
        void onAuthSuccess(String authCode, boolean state);

        void onAuthFailure(int errorCode, String errorMessage);
    }
}
