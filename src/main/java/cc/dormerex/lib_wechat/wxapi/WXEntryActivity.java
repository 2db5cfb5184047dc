/*
 * Receives intents that the WeChat open SDK sends to the app, passes them to the shared IWXAPI
 * from WxApiHelper, and forwards each request or response to the helper's event handler. The
 * activity closes itself after every callback, or at once if handling the launch intent throws.
 */
package cc.dormerex.lib_wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cc.dormerex.lib_wechat.WxApiHelper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	public IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxApi = WxApiHelper.getInstance().getApi();
		try {
			Intent intent = getIntent();
			wxApi.handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}


	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the stored intent makes later getIntent calls return this newest intent rather
		// than the one that first launched the activity.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		WxApiHelper.getInstance().getEventHandler().onReq(baseReq);
		finish();
	}

	@Override
	public void onResp(BaseResp baseResp) {
		WxApiHelper.getInstance().getEventHandler().onResp(baseResp);
		finish();
	}
}
