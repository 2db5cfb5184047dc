/*
 * Each helper posts the clearing call to the WebView's queue, so the helper returns before
 * anything has been cleared and the work runs later on the view's thread.
 */
package webutils;

import com.tencent.smtt.sdk.WebView;

/**
 * Clears a WebView's stored data on its own thread, whichever thread asks.
 */
public class WebViewHelper {

    public static void clearCache(WebView webView) {
        webView.post(() -> webView.clearCache(true));
    }

    public static void clearFormData(WebView webView) {
        webView.post(webView::clearFormData);
    }

    public static void clearHistory(WebView webView) {
        webView.post(webView::clearHistory);
    }
}
