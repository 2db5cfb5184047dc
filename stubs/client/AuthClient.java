// Stand-in for the Douyin OpenSDK's OpenApi (not served), under the package and name the code
// gives it (auth.AuthManager.createClient): authorize sends a request to the Douyin app,
// handleIntent reads what the Douyin app sends back.
package client;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;

public interface AuthClient {
    boolean authorize(Authorization.Request request);

    boolean handleIntent(Intent intent, IApiEventHandler handler);
}
