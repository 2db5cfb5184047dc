/*
 * Registers the Douyin open API with a client key, and builds a new DouYinApiUtils for each
 * Activity it is given.
 */
package cc.dormerex.lib_douyin;

import android.app.Activity;

import cc.dormerex.lib_douyin.dyapi.DouYinApiUtils;

import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;

public class DyApiHelper {
    private static DyApiHelper instance;


    /**
     * Initialises DouYinOpenApiFactory with the given client key, before the API is used.
     */
    public static void register(String clientKey){
        //注册api
        DouYinOpenApiFactory.init(new DouYinOpenConfig(clientKey));
    }

    public static DouYinApiUtils createDouYinApiUtils(Activity activity){
        return new DouYinApiUtils(activity);
    }
}
