/*
 * Makes a new BaiduCore for the activity on every call, typed as the BaiduMap interface.
 */
package cc.dormerex.lib_map;

import android.app.Activity;

import cc.dormerex.lib_map.core.BaiduCore;
import cc.dormerex.lib_map.core.BaiduMap;

public class BaiduMapHelper {

    public static BaiduMap getBaiduMap(Activity activity) {
        return new BaiduCore(activity);
    }
}
