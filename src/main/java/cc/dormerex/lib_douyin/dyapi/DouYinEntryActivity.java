/*
 * Receives the SDK's reply intent, has a fresh client parse it, and forwards each event to the
 * eventHandler of the DouYinApiUtils held in the static field. The activity finishes after a
 * response or an error. That field must be set through DouYinApiUtils.getOpenApi before this
 * activity starts, or forwarding throws a NullPointerException.
 */
package cc.dormerex.lib_douyin.dyapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

import auth.AuthManager;
import client.AuthClient;

@Keep
public class DouYinEntryActivity extends Activity implements IApiEventHandler {

    public static DouYinApiUtils douYinApiUtils;
    AuthClient douYinOpenApi;

    public static void setDouYinApiUtils(DouYinApiUtils douYinApiUtils) {
        DouYinEntryActivity.douYinApiUtils = douYinApiUtils;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.douYinOpenApi = AuthManager.createClient(this);
        douYinOpenApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onErrorIntent(Intent intent) {
        douYinApiUtils.eventHandler.onErrorIntent(intent);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // A request leaves the activity open, unlike a response or an error.
        douYinApiUtils.eventHandler.onReq(baseReq);

    }

    @Override
    public void onResp(BaseResp baseResp) {
        douYinApiUtils.eventHandler.onResp(baseResp);
        finish();
    }
}
