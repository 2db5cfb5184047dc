/*
 * Persists the WebView text zoom percentage through PrefsUtil under the TEXT_ZOOM key; reads pass
 * DEFAULT_TEXT_ZOOM (100) as the fallback for when nothing was stored.
 */
package cc.dormerex.lib_app.utils;

import android.content.Context;

import util.PrefsUtil;

public class SharedPreferencesUtils {
    private static final String STORAGE_KEY = "SP"; // SP文件名称

    private static final String TEXT_ZOOM = "TEXT_ZOOM"; // 字体比例键值
    public static int DEFAULT_TEXT_ZOOM = 100;// 默认字体显示比例

    public static void writeTextZoom(Context context, int textZoom) {
        PrefsUtil.put(context, TEXT_ZOOM, textZoom);
    }

    public static int getTextZoom(Context context) {
        return PrefsUtil.get(context, TEXT_ZOOM, DEFAULT_TEXT_ZOOM);
    }
}
