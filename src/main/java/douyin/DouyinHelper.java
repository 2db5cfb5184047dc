package douyin;

import android.app.Activity;

import cc.dormerex.lib_douyin.dyapi.DouYinApiUtils;

import auth.a_2;
import auth.d_2;

public abstract class DouyinHelper {
    /**
     * Each call builds a new DouYinApiUtils bound to the given activity.
     */
    public static DouYinApiUtils createDouyinApi(Activity activity) {
        return new DouYinApiUtils(activity);
    }
    public static void submitTask(String code) {
        a_2 accessToken = new a_2(code);
        d_2.b(accessToken);
    }
}
