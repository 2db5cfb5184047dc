/*
 * Wraps the androidx.webkit force-dark settings of a WebView behind feature checks. Setters do
 * nothing when the feature is unsupported; otherwise they post the change to the activity's UI
 * thread and return at once. Getters read on the caller's thread and return FORCE_NO_VALID when
 * the feature is missing.
 */
package cc.dormerex.lib_app.forcedark;

import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

public class ForceDark {
    private AppCompatActivity mActivity;
    /**
     * Returned by both getters in place of a setting when the feature is unsupported, so callers
     * receive -1 rather than an exception.
     */
    public final static int FORCE_NO_VALID = -1;

    public ForceDark(AppCompatActivity activity) {
        mActivity = activity;
    }
    public Boolean isSupportForceDark() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK);
    }
    public Boolean isSupportForceDarkStrategy() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY);
    }
    public void setForceDark(WebView webView, int forceDark) {
        if(isSupportForceDark()) {
            // The change is applied later on the UI thread, so this method returns before the
            // setting takes effect.
            mActivity.runOnUiThread(() -> {
                WebSettingsCompat.setForceDark(webView.getSettings(), forceDark);
            });
        }
    }
    public void setForceDarkStrategy(WebView webView, int forceDarkStrategy) {
        if(isSupportForceDarkStrategy()) {
            mActivity.runOnUiThread(() -> {
                WebSettingsCompat.setForceDarkStrategy(webView.getSettings(), forceDarkStrategy);
            });
        }
    }

    /**
     * Reads on the calling thread; the plugin invokes it from executeOnMainThread.
     */
    public int getForceDark(WebView webView) {
        if(isSupportForceDark()) {
            return WebSettingsCompat.getForceDark(webView.getSettings());
        } else {
            return FORCE_NO_VALID;
        }
    }

    public int getForceDarkStrategy(WebView webView) {
        if(isSupportForceDarkStrategy()) {
            return WebSettingsCompat.getForceDarkStrategy(webView.getSettings());
        } else {
            return FORCE_NO_VALID;
        }
    }
}
