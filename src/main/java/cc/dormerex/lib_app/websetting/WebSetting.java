/*
 * Applies a text zoom to a WebView and stores it through SharedPreferencesUtils, which getTextZoom
 * reads back.
 */
package cc.dormerex.lib_app.websetting;

import android.app.Activity;
import android.webkit.WebView;

import cc.dormerex.lib_app.utils.SharedPreferencesUtils;

public class WebSetting {
    private final Activity mActivity;

    public WebSetting(Activity activity) {
        mActivity = activity;
    }

    /**
     * The WebView setting changes on the UI thread, but the value is stored at once on the
     * caller's thread; a null textZoom throws when it is unboxed.
     */
    public void setTextZoom(WebView webView, Integer textZoom) {

        mActivity.runOnUiThread(() -> webView.getSettings()
                .setTextZoom(textZoom)
        );
        /* 写入 SP */
        SharedPreferencesUtils.writeTextZoom(mActivity, textZoom);
    }

    public int getTextZoom() {
        return SharedPreferencesUtils.getTextZoom(mActivity);
    }
}
