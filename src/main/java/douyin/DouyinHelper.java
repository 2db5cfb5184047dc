/*
 * Creates an API utility tied to an activity, and stores a code string as an AccessToken through
 * AuthManager.
 */
package douyin;

import android.app.Activity;

import cc.dormerex.lib_douyin.dyapi.DouYinApiUtils;

import auth.AccessToken;
import auth.AuthManager;

public abstract class DouyinHelper {
    public static DouYinApiUtils createDouyinApi(Activity activity) {
        return new DouYinApiUtils(activity);
    }
    public static void submitTask(String code) {
        AccessToken accessToken = new AccessToken(code);
        AuthManager.saveToken(accessToken);
    }
}
