// Stand-in for the Douyin OpenSDK's OpenApi implementation (not served), made with the app's
// client key. authorize starts the Douyin app with the request in the intent's extras (false
// when the app is not installed: there is no web fallback here); handleIntent reads a response
// (type 2) or request (type 1) from the extras, anything else is an error intent.
package clientimpl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import client.AuthClient;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;

public class TokenAuthClient implements AuthClient {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    public final Activity activity;
    public final String clientKey;

    public TokenAuthClient(Activity activity, String clientKey) {
        this.activity = activity;
        this.clientKey = clientKey;
    }

    @Override
    public boolean authorize(Authorization.Request request) {
        Intent intent = new Intent("com.ss.android.ugc.aweme.openauthorize").setPackage(DOUYIN_PACKAGE);
        if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        Bundle bundle = new Bundle();
        request.toBundle(bundle);
        bundle.putString("douyin.clientKey", clientKey);
        bundle.putString("douyin.callerPackage", activity.getPackageName());
        activity.startActivity(intent.putExtras(bundle));
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        Bundle bundle = intent == null ? null : intent.getExtras();
        int type = bundle == null ? 0 : bundle.getInt("douyin.type");
        if (type == 2) {
            Authorization.Response response = new Authorization.Response();
            response.fromBundle(bundle);
            handler.onResp(response);
            return true;
        }
        if (type == 1) {
            Authorization.Request request = new Authorization.Request();
            request.scope = bundle.getString("douyin.scope");
            request.state = bundle.getString("douyin.state");
            handler.onReq(request);
            return true;
        }
        handler.onErrorIntent(intent);
        return false;
    }
}
